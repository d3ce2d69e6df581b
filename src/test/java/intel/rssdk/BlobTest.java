package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class BlobTest {
	static final pxcmStatus OK = pxcmStatus.PXCM_STATUS_NO_ERROR, UNSUPPORTED = pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED;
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
		if (format == PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH)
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
		return image(PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH, squares);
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
		PXCMImage mask = image(PXCMImage.PixelFormat.PIXEL_FORMAT_Y8);
		PXCMBlobExtractor.BlobData blob = new PXCMBlobExtractor.BlobData();
		assertEquals(OK, extractor.QueryBlobData(0, mask, blob));
		assertEquals(100, blob.pixelCount);
		assertEquals(100, count255(mask));
		assertEquals("(5,5) (5,5) (14,5) (5,5) (5,14) (9.5,9.5)", blob.closestPoint + " " + blob.leftPoint + " "
				+ blob.rightPoint + " " + blob.topPoint + " " + blob.bottomPoint + " " + blob.centerPoint);
		assertEquals(OK, extractor.QueryBlobData(1, mask, blob));
		assertEquals(36, blob.pixelCount);
		assertEquals("(40,30) (40,35)", blob.leftPoint + " " + blob.bottomPoint);
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, extractor.QueryBlobData(2, mask, blob));
	}

	int process(PXCMBlobExtractor extractor, PXCMImage depth, PXCMBlobExtractor.BlobData first) {
		assertEquals(OK, extractor.ProcessImage(depth));
		extractor.QueryBlobData(0, image(PXCMImage.PixelFormat.PIXEL_FORMAT_Y8), first);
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
		assertEquals(700, extractor.QueryMaxDistance());
		assertEquals(1, process(extractor, depth, first));
		extractor.SetMaxDistance(1000);
		assertEquals(OK, extractor.SetClearMinBlobSize(50));
		assertEquals(1, process(extractor, depth, first));
		extractor.SetClearMinBlobSize(0);
		assertEquals(OK, extractor.SetMaxBlobs(1));
		assertEquals(1, process(extractor, depth, first));
		assertEquals(OK, extractor.SetSmoothing(0.5f));
		assertEquals(0.5f, extractor.QuerySmoothing());
		process(extractor, depth(5, 5, 10, 600), first);
		assertEquals(96, first.pixelCount);

		assertEquals(UNSUPPORTED, extractor.SetMaxBlobs(5));
		assertEquals(UNSUPPORTED, extractor.SetSmoothing(2));
		assertEquals(UNSUPPORTED, extractor.SetMaxDistance(0));
		assertEquals(UNSUPPORTED, extractor.ProcessImage(image(PXCMImage.PixelFormat.PIXEL_FORMAT_Y8)));
		assertEquals(pxcmStatus.PXCM_STATUS_DATA_NOT_INITIALIZED,
				((PXCMBlobExtractor)create(PXCMBlobExtractor.CUID)).ProcessImage(depth));
	}

	@Test
	public void tracesOuterAndInnerContours() {
		PXCMImage ring = image(PXCMImage.PixelFormat.PIXEL_FORMAT_Y8, 10, 10, 10, 255, 13, 13, 4, 0);
		PXCMContourExtractor extractor = create(PXCMContourExtractor.CUID);
		extractor.Init(ring.QueryInfo());
		assertEquals(OK, extractor.ProcessImage(ring));
		assertEquals(2, extractor.QueryNumberOfContours());
		assertTrue(extractor.IsContourOuter(0));
		assertFalse(extractor.IsContourOuter(1));
		assertEquals(36, extractor.QueryContourSize(0));
		PXCMPointI32[] points = new PXCMPointI32[36];
		for (int i = 0; i < points.length; i++)
			points[i] = new PXCMPointI32();
		assertEquals(OK, extractor.QueryContourData(0, points));
		assertEquals("(10,10) (11,10)", points[0] + " " + points[1]);
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, extractor.QueryContourData(2, points));

		assertEquals(OK, extractor.SetSmoothing(1));
		assertEquals(UNSUPPORTED, extractor.SetSmoothing(-1));
		extractor.ProcessImage(ring);
		extractor.QueryContourData(0, points);
		assertEquals("(11,11)", points[0].toString());
	}
}
