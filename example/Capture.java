import intel.rssdk.*;

/**
 * Streams color and depth from the camera and prints, for a few frames, the size and time stamp of
 * each image and the depth at the centre of the subject (the pixels nearer than a metre).
 */
public class Capture {
	public static void main(String[] args) {
		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_COLOR, 320, 240);
		sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_DEPTH, 160, 120);
		pxcmStatus sts = sm.Init();
		if (sts != pxcmStatus.PXCM_STATUS_NO_ERROR) {
			System.out.println("Init failed: " + sts);
			return;
		}
		for (int frame = 0; frame < 5 && sm.AcquireFrame(true).isSuccessful(); frame++) {
			PXCMCapture.Sample sample = sm.QuerySample();
			PXCMImage.ImageInfo color = sample.color.QueryInfo(), depth = sample.depth.QueryInfo();
			PXCMImage.ImageData data = new PXCMImage.ImageData();
			sample.depth.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
			short[] mm = data.ToShortArray(0, null);
			sample.depth.ReleaseAccess(data);
			long sx = 0, sy = 0, n = 0;
			for (int i = 0; i < mm.length; i++)
				if (mm[i] > 0 && mm[i] < 1000) {
					sx += i % depth.width;
					sy += i / depth.width;
					n++;
				}
			String subject = n == 0 ? "no subject" : "subject at (" + sx / n + "," + sy / n + "), "
					+ mm[(int)(sy / n) * depth.width + (int)(sx / n)] + " mm";
			System.out.printf("frame %d: color %dx%d at %d, depth %dx%d at %d, %s%n", frame, color.width, color.height,
					sample.color.QueryTimeStamp(), depth.width, depth.height, sample.depth.QueryTimeStamp(), subject);
			sm.ReleaseFrame();
		}
		sm.Close();
		sm.close();
	}
}
