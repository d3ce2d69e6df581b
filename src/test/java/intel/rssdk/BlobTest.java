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

	/* A 64x48 image: in DEPTH, squares given as x, y, side, mm; in Y8, squares given as x, y, side, value */
	PXCMImage image(PXCMImage.PixelFormat format, int... squares) {
		PXCMImage image = ImageTest.image(session, 64, 48, format);
		short[] pixels = new short[64 * 48];
		for (int s = 0; s < squares.length; s += 4)
			for (int y = squares[s + 1]; y < squares[s + 1] + squares[s + 2]; y++)
				for (int x = squares[s]; x < squares[s] + squares[s + 2]; x++)
					pixels[y * 64 + x] = (short)squares[s + 3];
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		image.AcquireAccess(PXCMImage.Access.ACCESS_WRITE, data);
		if (format == PIXEL_FORMAT_DEPTH)
			data.FromShortArray(0, pixels);
		else {
			byte[] bytes = new byte[pixels.length];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte)pixels[i];
			data.FromByteArray(0, bytes);
		}
		image.ReleaseAccess(data);
		return image;
	}

	PXCMImage depth(int... squares) {
		return image(PIXEL_FORMAT_DEPTH, squares);
	}

	int count255(PXCMImage y8) {
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		y8.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		int n = 0;
		for (byte b : data.ToByteArray(0, 64 * 48))
			n += b == (byte)255 ? 1 : 0;
		y8.ReleaseAccess(data);
		return n;
	}

	<T extends PXCMBase> T create(int cuid) {
		PXCMBase base = new PXCMBase();
		assertEquals(OK, session.CreateImpl(cuid, base));
		return base.DynamicCastG(cuid);
	}

	PXCMBlobExtractor extractor(PXCMImage depth) {
		PXCMBlobExtractor extractor = create(PXCMBlobExtractor.CUID);
		extractor.Init(depth.QueryInfo());
		return extractor;
	}

	@Test
	public void extractsBlobsNearestFirst() {
		PXCMImage depth = depth(5, 5, 10, 600, 40, 30, 6, 800);
		PXCMBlobExtractor extractor = extractor(depth);
		assertEquals(OK, extractor.ProcessImage(depth));
		assertEquals(2, extractor.QueryNumberOfBlobs());
		PXCMImage mask = image(PIXEL_FORMAT_Y8);
		PXCMBlobExtractor.BlobData blob = new PXCMBlobExtractor.BlobData();
		assertEquals(OK, extractor.QueryBlobData(0, mask, blob));
		assertEquals(100, count255(mask));
		assertEquals("100 (5,5) (5,5) (14,5) (5,5) (5,14) (9.5,9.5)", blob.pixelCount + " " + blob.closestPoint + " " + blob.leftPoint + " "
				+ blob.rightPoint + " " + blob.topPoint + " " + blob.bottomPoint + " " + blob.centerPoint);
		assertEquals(OK, extractor.QueryBlobData(1, mask, blob));
		assertEquals("36 (40,30) (40,35)", blob.pixelCount + " " + blob.leftPoint + " " + blob.bottomPoint);
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, extractor.QueryBlobData(2, mask, blob));

		depth = depth(5, 5, 10, 610, 7, 8, 1, 600, 14, 7, 1, 600); // closest ties go to the top, then the left
		process(extractor, depth, blob);
		assertEquals("(14,7)", blob.closestPoint.toString());
	}

	int process(PXCMBlobExtractor extractor, PXCMImage depth, PXCMBlobExtractor.BlobData first) {
		assertEquals(OK, extractor.ProcessImage(depth));
		extractor.QueryBlobData(0, image(PIXEL_FORMAT_Y8), first);
		return extractor.QueryNumberOfBlobs();
	}

	@Test
	public void extractorSettingsTakeEffect() {
		PXCMImage depth = depth(5, 5, 10, 600, 10, 5, 5, 650, 40, 30, 6, 800);
		PXCMBlobExtractor extractor = extractor(depth);
		PXCMBlobExtractor.BlobData first = new PXCMBlobExtractor.BlobData();
		assertEquals(OK, extractor.SetMaxObjectDepth(20));
		assertEquals(2, process(extractor, depth, first));
		assertEquals(75, first.pixelCount);
		assertEquals(OK, extractor.SetMaxDistance(700));
		assertEquals(1, process(extractor, depth, first));
		extractor.SetMaxDistance(1000);
		assertEquals(OK, extractor.SetClearMinBlobSize(50));
		assertEquals(1, process(extractor, depth, first));
		extractor.SetClearMinBlobSize(0);
		assertEquals(OK, extractor.SetMaxBlobs(1));
		assertEquals(1, process(extractor, depth, first));
		assertEquals(OK, extractor.SetSmoothing(0.5f));
		process(extractor, depth(5, 5, 10, 600), first);
		assertEquals(96, first.pixelCount);

		assertEquals(UNSUPPORTED, extractor.SetMaxBlobs(5));
		assertEquals(UNSUPPORTED, extractor.SetSmoothing(2));
		assertEquals(UNSUPPORTED, extractor.ProcessImage(image(PIXEL_FORMAT_Y8)));
		assertEquals(PXCM_STATUS_DATA_NOT_INITIALIZED, ((PXCMBlobExtractor)create(PXCMBlobExtractor.CUID)).ProcessImage(depth));
	}

	@Test
	public void tracesOuterAndInnerContours() {
		PXCMImage ring = image(PIXEL_FORMAT_Y8, 10, 10, 10, 255, 13, 13, 4, 0);
		PXCMContourExtractor extractor = create(PXCMContourExtractor.CUID);
		extractor.Init(ring.QueryInfo());
		assertEquals(OK, extractor.ProcessImage(ring));
		assertEquals(2, extractor.QueryNumberOfContours());
		assertTrue(extractor.IsContourOuter(0));
		assertFalse(extractor.IsContourOuter(1));
		assertEquals(36, extractor.QueryContourSize(0));
		PXCMPointI32[] points = new PXCMPointI32[36];
		assertEquals(OK, extractor.QueryContourData(0, points));
		assertEquals("(10,10) (11,10)", points[0] + " " + points[1]);
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, extractor.QueryContourData(2, points));

		assertEquals(OK, extractor.SetSmoothing(1));
		extractor.ProcessImage(ring);
		extractor.QueryContourData(0, points);
		assertEquals("(11,11)", points[0].toString());
	}

	PXCMBlobModule module() {
		PXCMBase base = new PXCMBase();
		assertEquals(OK, session.CreateImpl(PXCMBlobModule.CUID, base));
		return (PXCMBlobModule)base.QueryInstance(PXCMBlobModule.CUID);
	}

	/* Runs the module on a sample of a depth image (and a color image) and updates the output */
	PXCMBlobData run(PXCMBlobModule module, PXCMBlobData output, PXCMImage depth, PXCMImage color) {
		PXCMCapture.Sample sample = new PXCMCapture.Sample();
		sample.depth = depth;
		sample.color = color;
		PXCMSyncPoint sp = new PXCMSyncPoint();
		assertEquals(OK, ((PXCMVideoModule)module.QueryInstance(PXCMVideoModule.CUID)).ProcessImageAsync(sample, sp));
		assertEquals(OK, sp.Synchronize());
		assertEquals(OK, output.Update());
		return output;
	}

	int[] pixelCounts(PXCMBlobData output, PXCMBlobData.AccessOrderType order) {
		int[] counts = new int[output.QueryNumberOfBlobs()];
		PXCMBlobData.IBlob blob = output.new IBlob();
		for (int i = 0; i < counts.length; i++) {
			assertEquals(OK, output.QueryBlobByAccessOrder(i, order, blob));
			counts[i] = blob.QueryPixelCount();
		}
		return counts;
	}

	@Test
	public void moduleFindsBlobsInASample() {
		PXCMBlobModule module = module();
		PXCMBlobData output = module.CreateOutput();
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, output.Update());
		run(module, output, depth(5, 5, 10, 800, 25, 20, 6, 600, 55, 5, 4, 900), null);
		assertArrayEquals(new int[] { 36, 100, 16 }, pixelCounts(output, ACCESS_ORDER_NEAR_TO_FAR));
		assertArrayEquals(new int[] { 100, 36, 16 }, pixelCounts(output, ACCESS_ORDER_LARGE_TO_SMALL));
		assertArrayEquals(new int[] { 16, 36, 100 }, pixelCounts(output, ACCESS_ORDER_RIGHT_TO_LEFT));

		PXCMBlobData.IBlob blob = output.new IBlob();
		assertEquals(OK, output.QueryBlob(1, SEGMENTATION_IMAGE_DEPTH, ACCESS_ORDER_NEAR_TO_FAR, blob));
		assertEquals("(14.0,5.0) (9.5,9.5)", blob.QueryExtremityPoint(EXTREMITY_RIGHT_MOST) + " "
				+ blob.QueryExtremityPoint(EXTREMITY_CENTER));
		assertEquals("(5,5) 10x10", blob.QueryBoundingBoxImage().toString());
		PXCMBox3DF32 world = blob.QueryBoundingBoxWorld();
		assertEquals(800, world.centerOffset.z);
		assertEquals(9 * 800 / (32 / Math.tan(Math.PI / 6)), world.dimension.x, 0.01);
		assertEquals(0, world.dimension.z);
		PXCMImage mask = image(PIXEL_FORMAT_Y8);
		assertEquals(OK, blob.QuerySegmentationImage(mask));
		assertEquals(100, count255(mask));
		assertEquals(1, blob.QueryNumberOfContours());
		PXCMBlobData.IContour contour = output.new IContour();
		assertEquals(OK, blob.QueryContour(0, contour));
		assertTrue(contour.IsOuter());
		assertEquals(36, contour.QuerySize(0));
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, output.QueryBlobByAccessOrder(3, ACCESS_ORDER_NEAR_TO_FAR, blob));
	}

	@Test
	public void moduleConfigurationTakesEffectOnApply() {
		PXCMBlobModule module = module();
		PXCMBlobConfiguration config = module.CreateActiveConfiguration();
		PXCMBlobData output = module.CreateOutput();
		PXCMImage depth = depth(5, 5, 10, 800, 25, 20, 6, 600, 55, 5, 4, 900);
		assertEquals(OK, config.SetMaxDistance(700));
		assertEquals(3, run(module, output, depth, null).QueryNumberOfBlobs());
		assertEquals(OK, config.ApplyChanges());
		assertEquals(1, run(module, output, depth, null).QueryNumberOfBlobs());
		assertEquals(OK, config.RestoreDefaults());
		assertEquals(1000, config.QueryMaxDistance());
		assertEquals(OK, config.Update());
		assertEquals(700, config.QueryMaxDistance());

		config.RestoreDefaults();
		assertEquals(OK, config.SetMinPixelCount(20));
		assertEquals(OK, config.SetMaxPixelCount(50));
		config.ApplyChanges();
		assertArrayEquals(new int[] { 36 }, pixelCounts(run(module, output, depth, null), ACCESS_ORDER_NEAR_TO_FAR));
		assertEquals(OK, config.SetMaxBlobArea(0.0001f));
		config.ApplyChanges();
		assertEquals(0, run(module, output, depth, null).QueryNumberOfBlobs());
		assertEquals(UNSUPPORTED, config.SetMaxBlobs(0));
	}

	@Test
	public void moduleReportsHolesMasksColorAndSteadiedPoints() {
		PXCMBlobModule module = module();
		PXCMBlobConfiguration config = module.CreateActiveConfiguration();
		PXCMBlobData output = module.CreateOutput();
		PXCMBlobData.IBlob blob = output.new IBlob();
		PXCMImage ring = depth(5, 5, 10, 800, 8, 8, 4, 0), color = ImageTest.image(session, 128, 96, PIXEL_FORMAT_RGB32);
		run(module, output, ring, color).QueryBlobByAccessOrder(0, ACCESS_ORDER_NEAR_TO_FAR, blob);
		assertEquals(2, blob.QueryNumberOfContours());
		assertFalse(blob.IsContourOuter(1));
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, output.QueryBlob(0, SEGMENTATION_IMAGE_COLOR, ACCESS_ORDER_NEAR_TO_FAR, blob));

		config.SetMinContourSize(20);
		config.EnableSegmentationImage(false);
		config.EnableColorMapping(true);
		config.ApplyChanges();
		run(module, output, ring, color).QueryBlob(0, SEGMENTATION_IMAGE_COLOR, ACCESS_ORDER_NEAR_TO_FAR, blob);
		assertEquals(1, blob.QueryNumberOfContours());
		assertEquals("(10,10) 20x20", blob.QueryBoundingBoxImage().toString());
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, blob.QuerySegmentationImage(image(PIXEL_FORMAT_Y8)));

		config.EnableContourExtraction(false);
		config.EnableColorMapping(false);
		assertEquals(OK, config.SetBlobSmoothing(0.5f));
		assertTrue(config.IsStabilizerEnabled());
		config.ApplyChanges();
		run(module, output, depth(9, 5, 10, 800), null).QueryBlobByAccessOrder(0, ACCESS_ORDER_NEAR_TO_FAR, blob);
		assertEquals(0, blob.QueryNumberOfContours());
		assertEquals(7, blob.QueryExtremityPoint(EXTREMITY_LEFT_MOST).x);
	}

	@Test
	public void everyModuleHasCaptureProfiles() {
		PXCMVideoModule video = (PXCMVideoModule)module().QueryInstance(PXCMVideoModule.CUID);
		PXCMVideoModule.DataDesc profile = new PXCMVideoModule.DataDesc();
		assertEquals(OK, video.QueryCaptureProfile(profile));
		assertEquals("640x480 30.0~30.0 0x0", profile.streams.depth.sizeMax + " " + profile.streams.depth.frameRate + " "
				+ profile.streams.color.sizeMax);
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, video.QueryCaptureProfile(1, profile));
		profile.streams.depth.sizeMin = profile.streams.depth.sizeMax = new PXCMSizeI32(320, 240);
		assertEquals(OK, video.SetCaptureProfile(profile));
		PXCMVideoModule.DataDesc current = new PXCMVideoModule.DataDesc();
		video.QueryCaptureProfile(-1, current);
		assertEquals("320x240", current.streams.depth.sizeMin.toString());
		assertEquals(UNSUPPORTED, video.SetCaptureProfile(new PXCMVideoModule.DataDesc()));
	}

	@Test
	public void moduleRunsOnASampleOfTheStandInCamera() {
		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		assertEquals(OK, sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_DEPTH));
		assertEquals(OK, sm.Init());
		assertEquals(OK, sm.AcquireFrame(true));
		PXCMBlobModule module = module();
		PXCMBlobData output = run(module, module.CreateOutput(), sm.QuerySample().depth, null);
		PXCMBlobData.IBlob blob = output.new IBlob();
		assertEquals(1, output.QueryNumberOfBlobs());
		output.QueryBlobByAccessOrder(0, ACCESS_ORDER_NEAR_TO_FAR, blob);
		assertEquals("(81,161) 159x159", blob.QueryBoundingBoxImage().toString()); // the pixels nearer than 80 to (160, 240)
		sm.ReleaseFrame();
		sm.Close();
	}
}
