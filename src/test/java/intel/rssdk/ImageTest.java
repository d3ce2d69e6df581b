/*
 * Tests session-made images: pixel writes and reads, format conversion on read, copying, export,
 * metadata and reference counting. Pixel data is touched only between AcquireAccess and
 * ReleaseAccess, and one ImageData is reused across several such cycles. The image() helper fills
 * an ImageInfo and asks the session for the image, and every test builds its images through it.
 */
package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ImageTest {
	/**
	 * Returns whatever CreateImage gives back. One test expects null here for a zero width.
	 */
	static PXCMImage image(PXCMSession session, int width, int height, PXCMImage.PixelFormat format) {
		PXCMImage.ImageInfo info = new PXCMImage.ImageInfo();
		info.width = width;
		info.height = height;
		info.format = format;
		return session.CreateImage(info);
	}

	@Test
	public void writesReadsAndConvertsPixels() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMImage image = image(session, 4, 2, PXCMImage.PixelFormat.PIXEL_FORMAT_RGB32);
		// Eight ARGB ints, one for each pixel of the 4x2 image, row by row.
		int[] pixels = { 0xFF010203, 0xFF040506, 0xFF070809, 0xFF0A0B0C, 0xFF0D0E0F, 0xFF101112, 0xFF131415, 0xFF161718 };
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, image.AcquireAccess(PXCMImage.Access.ACCESS_WRITE, data));
		data.FromIntArray(0, pixels);
		image.ReleaseAccess(data);

		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, image.AcquireAccess(PXCMImage.Access.ACCESS_READ, data));
		// The RGB32 row pitch is 4 pixels × 4 bytes = 16.
		assertEquals(16, data.pitches[0]);
		// With null as the count, the read returns all eight pixels, compared against what was
		// written.
		assertArrayEquals(pixels, data.ToIntArray(0, null));
		image.ReleaseAccess(data);

		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR,
				image.AcquireAccess(PXCMImage.Access.ACCESS_READ, PXCMImage.PixelFormat.PIXEL_FORMAT_RGB24, data));
		assertEquals(PXCMImage.PixelFormat.PIXEL_FORMAT_RGB24, data.format);
		byte[] rgb = data.ToByteArray(0, 24);
		assertArrayEquals(new byte[] { 3, 2, 1, 6, 5, 4 }, java.util.Arrays.copyOf(rgb, 6));
		image.ReleaseAccess(data);

		PXCMImage copy = image(session, 4, 2, PXCMImage.PixelFormat.PIXEL_FORMAT_RGB32);
		// The copy has the same size and format, and afterwards it holds the same eight pixels.
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, copy.CopyImage(image));
		copy.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		assertArrayEquals(pixels, data.ToIntArray(0, 8));
		copy.ReleaseAccess(data);

		image.SetTimeStamp(1234);
		image.SetStreamType(PXCMCapture.StreamType.STREAM_TYPE_COLOR);
		assertEquals(1234, image.QueryTimeStamp());
		assertEquals(PXCMCapture.StreamType.STREAM_TYPE_COLOR, image.QueryStreamType());
		assertEquals(PXCMImage.PixelFormat.PIXEL_FORMAT_RGB32, image.QueryInfo().format);
		image.close();
		copy.close();
	}

	@Test
	public void convertsDepthToMetresAndBack() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMImage depth = image(session, 2, 1, PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		// Values written as DEPTH_F32 metres are read back as 16-bit millimetres: 0.5 gives 500
		// and 1.25 gives 1250.
		depth.AcquireAccess(PXCMImage.Access.ACCESS_READ_WRITE, PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH_F32, data);
		data.FromFloatArray(0, new float[] { 0.5f, 1.25f });
		depth.ReleaseAccess(data);
		depth.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		assertArrayEquals(new short[] { 500, 1250 }, data.ToShortArray(0, 2));
		depth.ReleaseAccess(data);

		PXCMImage.ImageData exported = new PXCMImage.ImageData();
		// The exported data is released only at the end, after the image built from it and from
		// the same info has been read.
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, depth.ExportData(exported));
		PXCMImage.ImageInfo info = depth.QueryInfo();
		PXCMImage created = session.CreateImage(info, exported);
		created.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		assertArrayEquals(new short[] { 500, 1250 }, data.ToShortArray(0, 2));
		created.ReleaseAccess(data);
		depth.ReleaseAccess(exported);
	}

	@Test
	public void refusesWhatItCannotConvertOrCopy() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMImage depth = image(session, 2, 2, PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		// Depth cannot be read as RGB32 or copied from a Y8 image of the same size, and a zero
		// width gives no image.
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED,
				depth.AcquireAccess(PXCMImage.Access.ACCESS_READ, PXCMImage.PixelFormat.PIXEL_FORMAT_RGB32, data));
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED,
				depth.CopyImage(image(session, 2, 2, PXCMImage.PixelFormat.PIXEL_FORMAT_Y8)));
		assertNull(image(session, 0, 2, PXCMImage.PixelFormat.PIXEL_FORMAT_Y8));
	}

	@Test
	public void sharesItsLifeThroughAddRef() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMImage image = image(session, 1, 1, PXCMImage.PixelFormat.PIXEL_FORMAT_Y8);
		// The cast yields the image's reference counter. AddRef returns 2 because the image
		// already holds one reference.
		PXCMAddRef ref = image.DynamicCastG(PXCMAddRef.CUID);
		assertEquals(2, ref.AddRef());
		image.close();
		// Closing the image drops one reference, so the instance is still reachable through ref.
		PXCMImage still = (PXCMImage) ref.QueryInstance(PXCMImage.CUID);
		assertEquals(1, still.QueryInfo().width);
		// An interface the image does not have gives null. A counter with nothing behind it
		// returns 0.
		assertNull(ref.QueryInstance(PXCMSession.CUID));
		assertEquals(0, new PXCMAddRef().AddRef());
	}
}
