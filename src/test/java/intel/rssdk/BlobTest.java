/*
 * Tests blob finding in depth images at two levels: the standalone blob and contour extractors,
 * and the blob module fed samples through its video interface. The 64x48 depth images are painted
 * as squares of constant millimetre values, so pixel counts, extreme points and orderings follow
 * from simple arithmetic. The fields share one session, extractor, module, configuration and
 * output. Tests depend on call order: configuration changes reach the module only after
 * ApplyChanges, and the output reflects a processed sample only after Update.
 */
package intel.rssdk;

import static intel.rssdk.PXCMBlobData.AccessOrderType.*;
import static intel.rssdk.PXCMBlobData.ExtremityType.*;
import static intel.rssdk.PXCMBlobData.SegmentationImageType.*;
import static intel.rssdk.PXCMImage.PixelFormat.*;
import static intel.rssdk.pxcmStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class BlobTest {
	static final pxcmStatus OK = PXCM_STATUS_NO_ERROR, UNSUPPORTED = PXCM_STATUS_PARAM_UNSUPPORTED;
	final PXCMSession session = PXCMSession.CreateInstance();
	final PXCMImage mask = ImageTest.image(session, 64, 48, PIXEL_FORMAT_Y8);
	/**
	 * Each implementation is created through the session by CUID and cast to the field's type by
	 * create; a failed creation stops the test at the status check.
	 */
	final PXCMBlobExtractor extractor = create(PXCMBlobExtractor.CUID);
	final PXCMBlobExtractor.BlobData first = new PXCMBlobExtractor.BlobData();
	final PXCMBlobModule module = create(PXCMBlobModule.CUID);
	final PXCMVideoModule video = (PXCMVideoModule)module.QueryInstance(PXCMVideoModule.CUID);
	final PXCMBlobConfiguration config = module.CreateActiveConfiguration();
	final PXCMBlobData output = module.CreateOutput();
	/**
	 * One blob view is reused for every query, so it always holds the blob queried last.
	 */
	final PXCMBlobData.IBlob blob = output.new IBlob();

	<T extends PXCMBase> T create(int cuid) {
		PXCMBase base = new PXCMBase();
		assertEquals(OK, session.CreateImpl(cuid, base));
		return base.DynamicCastG(cuid);
	}

	/* A 64x48 depth image with squares given as x, y, side, mm */
	PXCMImage depth(int... squares) {
		PXCMImage image = ImageTest.image(session, 64, 48, PIXEL_FORMAT_DEPTH);
		short[] pixels = new short[64 * 48];
		// Each square takes four values. Later squares overwrite earlier ones where they overlap,
		// and unpainted pixels stay 0; the ring tests paint 0 to cut holes.
		for (int s = 0; s < squares.length; s += 4)
			for (int y = squares[s + 1]; y < squares[s + 1] + squares[s + 2]; y++)
				for (int x = squares[s]; x < squares[s] + squares[s + 2]; x++)
					pixels[y * 64 + x] = (short)squares[s + 3];
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		image.AcquireAccess(PXCMImage.Access.ACCESS_WRITE, data);
		data.FromShortArray(0, pixels);
		image.ReleaseAccess(data);
		return image;
	}

	/* The number of blobs in a depth image; the first one's data goes to first, its mask to mask */
	int extract(PXCMImage depth) {
		// Initialises from the image's own info before each run, then fetches the first blob's
		// data and mask before counting, so callers can read first right after.
		extractor.Init(depth.QueryInfo());
		assertEquals(OK, extractor.ProcessImage(depth));
		extractor.QueryBlobData(0, mask, first);
		return extractor.QueryNumberOfBlobs();
	}

	@Test
	public void extractsBlobsNearestFirst() {
		// The 10-pixel square at (5,5) gives 100 pixels, left and top (5,5), right (14,5), bottom
		// (5,14) and centre (9.5,9.5). It is nearer (600 mm) than the 36-pixel square at 800 mm,
		// so it is blob 0.
		assertEquals(2, extract(depth(5, 5, 10, 600, 40, 30, 6, 800)));
		assertEquals("100 (5,5) (5,5) (14,5) (5,5) (5,14) (9.5,9.5)", first.pixelCount + " " + first.closestPoint + " "
				+ first.leftPoint + " " + first.rightPoint + " " + first.topPoint + " " + first.bottomPoint + " " + first.centerPoint);
		assertEquals(OK, extractor.QueryBlobData(1, mask, first));
		assertEquals("36 (40,30) (40,35)", first.pixelCount + " " + first.leftPoint + " " + first.bottomPoint);
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, extractor.QueryBlobData(2, mask, first));

		// The one-pixel squares at (7,8) and (14,7) are both at 600 mm; (14,7) wins because its
		// row 7 is above row 8.
		extract(depth(5, 5, 10, 610, 7, 8, 1, 600, 14, 7, 1, 600)); // closest ties go to the top, then the left
		assertEquals("(14,7)", first.closestPoint.toString());
	}

	@Test
	public void extractorSettingsTakeEffect() {
		// The second square covers the first's columns 10 to 14 and rows 5 to 9, so 75 pixels stay
		// at 600 mm and 25 become 650 mm; the other squares have 64 and 36 pixels.
		PXCMImage depth = depth(5, 5, 10, 600, 10, 5, 5, 650, 25, 25, 8, 700, 40, 30, 6, 800);
		assertEquals(OK, extractor.SetMaxBlobs(2));
		assertEquals(2, extract(depth));
		extractor.SetMaxObjectDepth(20);
		extract(depth);
		// With a depth span of 20 mm, the 650 mm part no longer joins the 600 mm part, leaving the
		// 75-pixel blob.
		assertEquals(75, first.pixelCount);
		extractor.SetClearMinBlobSize(70);
		// A minimum size of 70 drops the 25, 36 and 64 pixel blobs and leaves only the 75-pixel
		// one.
		assertEquals(1, extract(depth));
		extractor.SetSmoothing(0.5f);
		extract(depth = depth(5, 5, 10, 600));
		// With smoothing 0.5 the lone 10x10 square gives 96 pixels, four fewer than its 100.
		assertEquals(96, first.pixelCount);
		extractor.SetMaxDistance(600);
		// With a maximum distance of 600, the square lying exactly at 600 mm yields no blob.
		assertEquals(0, extract(depth));

		assertEquals(UNSUPPORTED, extractor.SetMaxBlobs(5));
		// Five blobs are refused, and the Y8 mask is refused as input to the depth extractor.
		assertEquals(UNSUPPORTED, extractor.ProcessImage(mask));
	}

	@Test
	public void tracesOuterAndInnerContours() {
		// Punching a 4x4 hole at (13,13) into the 10x10 square leaves a ring in the Y8 mask, which
		// has an outer and an inner contour.
		extract(depth(10, 10, 10, 600, 13, 13, 4, 0)); // the mask: a Y8 ring
		PXCMContourExtractor contours = create(PXCMContourExtractor.CUID);
		contours.Init(mask.QueryInfo());
		assertEquals(OK, contours.ProcessImage(mask));
		// The outer contour follows the square's border pixels: 4 times 10 minus the 4 shared
		// corners is 36 points, starting at (10,10).
		assertEquals("2 true false 36", contours.QueryNumberOfContours() + " " + contours.IsContourOuter(0) + " "
				+ contours.IsContourOuter(1) + " " + contours.QueryContourSize(0));
		PXCMPointI32[] points = new PXCMPointI32[36];
		assertEquals(OK, contours.QueryContourData(0, points));
		assertEquals("(10,10) (11,10)", points[0] + " " + points[1]);
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, contours.QueryContourData(2, points));

		contours.SetSmoothing(1);
		contours.ProcessImage(mask);
		contours.QueryContourData(0, points);
		// With smoothing 1 the traced contour starts one pixel inward, at (11,11).
		assertEquals("(11,11)", points[0].toString());
	}

	/* Runs the module on a sample: the number of blobs; the nearest goes to blob */
	int run(PXCMImage depth, PXCMImage color) {
		PXCMCapture.Sample sample = new PXCMCapture.Sample();
		sample.depth = depth;
		sample.color = color;
		PXCMSyncPoint sp = new PXCMSyncPoint();
		// Processing is asynchronous: Synchronize waits for it, and only the Update after it makes
		// the blobs visible in the output.
		assertEquals(OK, video.ProcessImageAsync(sample, sp));
		assertEquals(OK, sp.Synchronize());
		assertEquals(OK, output.Update());
		output.QueryBlobByAccessOrder(0, ACCESS_ORDER_NEAR_TO_FAR, blob);
		return output.QueryNumberOfBlobs();
	}

	String pixelCounts(PXCMBlobData.AccessOrderType order) {
		String counts = "";
		for (int i = 0; i < output.QueryNumberOfBlobs(); i++) {
			assertEquals(OK, output.QueryBlobByAccessOrder(i, order, blob));
			counts += blob.QueryPixelCount() + " ";
		}
		return counts;
	}

	@Test
	public void moduleFindsBlobsInASample() {
		// Before any sample is processed, Update has no data.
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, output.Update());
		run(depth(5, 5, 10, 800, 25, 20, 6, 600, 55, 5, 4, 900), null);
		// The squares hold 100 pixels at 800 mm and x 5, 36 pixels at 600 mm and x 25, and 16
		// pixels at 900 mm and x 55. Each order sorts by depth, by size or by descending x.
		assertEquals("36 100 16 ", pixelCounts(ACCESS_ORDER_NEAR_TO_FAR));
		assertEquals("100 36 16 ", pixelCounts(ACCESS_ORDER_LARGE_TO_SMALL));
		assertEquals("16 36 100 ", pixelCounts(ACCESS_ORDER_RIGHT_TO_LEFT)); // blob: the last one
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, output.QueryBlobByAccessOrder(3, ACCESS_ORDER_NEAR_TO_FAR, blob));
		// After the right-to-left loop, blob holds the 100-pixel square, so its right-most point
		// is (14,5) and its box is 10x10 at (5,5).
		assertEquals("(14.0,5.0) (9.5,9.5) (5,5) 10x10", blob.QueryExtremityPoint(EXTREMITY_RIGHT_MOST) + " "
				+ blob.QueryExtremityPoint(EXTREMITY_CENTER) + " " + blob.QueryBoundingBoxImage());
		PXCMBox3DF32 world = blob.QueryBoundingBoxWorld();
		assertEquals(800, world.centerOffset.z);
		// The expected world width maps the 9-pixel span between columns 5 and 14 at 800 mm
		// through a focal length of 32/tan(30°), about 55.4 pixels, which gives about 129.9 mm.
		assertEquals(9 * 800 / (32 / Math.tan(Math.PI / 6)), world.dimension.x, 0.01);
		assertEquals(OK, blob.QuerySegmentationImage(mask));
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		mask.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		int n = 0;
		// The segmentation mask marks the blob's pixels with 255, so exactly the 100 pixels of the
		// square are counted.
		for (byte b : data.ToByteArray(0, 64 * 48))
			n += b == (byte)255 ? 1 : 0;
		mask.ReleaseAccess(data);
		assertEquals(100, n);
	}

	@Test
	public void moduleConfigurationTakesEffectOnApply() {
		PXCMImage depth = depth(5, 5, 10, 800, 25, 20, 6, 600, 55, 5, 4, 900);
		config.SetMinPixelCount(20);
		config.SetMaxPixelCount(50);
		// Pixel limits set but not applied leave all three blobs. After ApplyChanges only the
		// 36-pixel blob lies between 20 and 50.
		assertEquals(3, run(depth, null));
		assertEquals(OK, config.ApplyChanges());
		assertEquals(1, run(depth, null));
		// RestoreDefaults resets only the local values (minimum 10); Update reloads the applied
		// minimum of 20.
		assertEquals(OK, config.RestoreDefaults());
		assertEquals(10, config.QueryMinPixelCount());
		assertEquals(OK, config.Update());
		assertEquals(20, config.QueryMinPixelCount());

		config.SetMaxBlobArea(0.0001f);
		config.ApplyChanges();
		// A maximum blob area of 0.0001 leaves no blob, and a maximum blob count of 0 is refused.
		assertEquals(0, run(depth, null));
		assertEquals(UNSUPPORTED, config.SetMaxBlobs(0));
	}

	@Test
	public void moduleReportsHolesMasksColorAndSteadiedPoints() {
		PXCMImage ring = depth(5, 5, 10, 800, 8, 8, 4, 0), color = ImageTest.image(session, 128, 96, PIXEL_FORMAT_RGB32);
		run(ring, color);
		PXCMBlobData.IContour contour = output.new IContour();
		// Contour 1 of the ring is the inner edge of its hole. The color segmentation image is
		// unavailable until color mapping is enabled.
		assertEquals(OK, blob.QueryContour(1, contour));
		assertFalse(contour.IsOuter());
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, output.QueryBlob(0, SEGMENTATION_IMAGE_COLOR, ACCESS_ORDER_NEAR_TO_FAR, blob));

		config.SetMinContourSize(20);
		config.EnableSegmentationImage(false);
		config.EnableColorMapping(true);
		config.ApplyChanges();
		run(ring, color);
		output.QueryBlob(0, SEGMENTATION_IMAGE_COLOR, ACCESS_ORDER_NEAR_TO_FAR, blob);
		// With color mapping on, the box is given in the 128x96 color image, twice the depth size,
		// so (5,5) 10x10 becomes (10,10) 20x20. The hole's 12-point contour falls below the
		// minimum of 20, leaving one contour.
		assertEquals("1 (10,10) 20x20", blob.QueryNumberOfContours() + " " + blob.QueryBoundingBoxImage());
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, blob.QuerySegmentationImage(mask));

		config.EnableContourExtraction(false);
		config.SetBlobSmoothing(0.5f);
		config.ApplyChanges();
		run(depth(9, 5, 10, 800), null);
		assertEquals(0, blob.QueryNumberOfContours());
		// With contour extraction off there are no contours, and with smoothing 0.5 the square
		// starting at column 9 reports a left-most x of 7.
		assertEquals(7, blob.QueryExtremityPoint(EXTREMITY_LEFT_MOST).x);
	}

	@Test
	public void moduleRunsOnTheStandInCameraInItsCaptureProfile() {
		PXCMVideoModule.DataDesc profile = new PXCMVideoModule.DataDesc();
		// The module offers one capture profile, at index 0: 640x480 depth at 30 fps with no
		// color. Index 1 is unavailable.
		assertEquals(OK, video.QueryCaptureProfile(profile));
		assertEquals("640x480 30.0~30.0 0x0", profile.streams.depth.sizeMax + " " + profile.streams.depth.frameRate + " "
				+ profile.streams.color.sizeMax);
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, video.QueryCaptureProfile(1, profile));
		assertEquals(UNSUPPORTED, video.SetCaptureProfile(new PXCMVideoModule.DataDesc()));
		// An empty profile is refused, while the depth-only profile narrowed to 320x240 is
		// accepted.
		profile.streams.depth.sizeMin = profile.streams.depth.sizeMax = new PXCMSizeI32(320, 240);
		assertEquals(OK, video.SetCaptureProfile(profile));

		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		// Index -1 returns the profile now set, and the sense manager enables its streams from it.
		video.QueryCaptureProfile(-1, profile = new PXCMVideoModule.DataDesc());
		assertEquals(OK, sm.EnableStreams(profile));
		assertEquals(OK, sm.Init());
		assertEquals(OK, sm.AcquireFrame(true));
		assertEquals(1, run(sm.QuerySample().depth, null));
		// The 320x240 depth frame holds one blob: the pixels nearer than 40 to (80,120), whose box
		// spans 79 pixels from column 41 and row 81.
		assertEquals("(41,81) 79x79", blob.QueryBoundingBoxImage().toString()); // the pixels nearer than 40 to (80, 120)
		sm.ReleaseFrame();
		sm.Close();
	}
}
