/*
 * Runs the segmentation and scanning modules on small synthetic frames and checks what they
 * produce. depth() builds an 8x6 depth frame and color() a 16x12 color frame whose values equal
 * their own index, so any output pixel can be traced to its source. module() creates an
 * implementation by CUID through the shared session, and process() wraps the images in a sample
 * and passes it to that module's video interface. Each test reads its results straight after
 * process() returns, without waiting on the sync point.
 */
package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ThreeDTest {
	/**
	 * Depth frame size; color frames are 2W by 2H, so each depth pixel covers a 2x2 block of color
	 * pixels.
	 */
	static final int W = 8, H = 6;
	PXCMSession session = PXCMSession.CreateInstance();

	/* An 8x6 depth image, 1500 mm but for a 4x3 block at (2, 1) at near and a 12 pixel L (right and bottom edges) at far */
	PXCMImage depth(int near, int far, long timeStamp) {
		short[] d = new short[W * H];
		for (int i = 0; i < d.length; i++) {
			int x = i % W, y = i / W;
			// The block covers columns 2..5 and rows 1..3, and the L covers row 5 (8 pixels) plus
			// column 7 in rows 1..4 (4 pixels), 12 in all; (7, 0) stays at 1500 because y > 0
			// excludes it.
			d[i] = (short)(x >= 2 && x < 6 && y >= 1 && y < 4 ? near : (y == 5 || x == 7 && y > 0) ? far : 1500);
		}
		PXCMImage image = create(W, H, PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		// Access is acquired for writing and released around the copy, and the same pairing is
		// used for every read in these tests.
		image.AcquireAccess(PXCMImage.Access.ACCESS_WRITE, data);
		data.FromShortArray(0, d);
		image.ReleaseAccess(data);
		// The time stamp comes back in alert data, which the alert test checks.
		image.SetTimeStamp(timeStamp);
		return image;
	}

	/* A 16x12 color image (twice the depth size), pixel i holding i */
	PXCMImage color() {
		// 4 * W * H is 192 entries, one for each of the 16x12 color pixels.
		int[] c = new int[4 * W * H];
		for (int i = 0; i < c.length; i++)
			c[i] = i;
		PXCMImage image = create(2 * W, 2 * H, PXCMImage.PixelFormat.PIXEL_FORMAT_RGB32);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		image.AcquireAccess(PXCMImage.Access.ACCESS_WRITE, data);
		data.FromIntArray(0, c);
		image.ReleaseAccess(data);
		return image;
	}

	PXCMImage create(int width, int height, PXCMImage.PixelFormat format) {
		PXCMImage.ImageInfo info = new PXCMImage.ImageInfo();
		info.width = width;
		info.height = height;
		info.format = format;
		return session.CreateImage(info);
	}

	PXCMBase module(int cuid) {
		PXCMBase base = new PXCMBase();
		// The test fails here if the session cannot create an implementation for the CUID.
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, session.CreateImpl(cuid, base));
		return base;
	}

	static void process(PXCMBase module, PXCMImage color, PXCMImage depth) {
		PXCMCapture.Sample sample = new PXCMCapture.Sample();
		sample.color = color;
		sample.depth = depth;
		PXCMVideoModule video = (PXCMVideoModule)module.QueryInstance(PXCMVideoModule.CUID);
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, video.ProcessImageAsync(sample, new PXCMSyncPoint()));
	}

	@Test
	public void segmentsTheColorPixelsOfTheNearestRegion() {
		PXCMBase module = module(PXCM3DSeg.CUID);
		PXCM3DSeg seg = (PXCM3DSeg)module.QueryInstance(PXCM3DSeg.CUID);
		// Before any frame has been processed, no segmented image is available.
		assertNull(seg.AcquireSegmentedImage());
		process(module, color(), depth(600, 900, 0));
		PXCMImage image = seg.AcquireSegmentedImage();
		assertEquals(2 * W, image.QueryInfo().width);
		assertEquals(PXCMImage.PixelFormat.PIXEL_FORMAT_RGB32, image.QueryInfo().format);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		image.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		int[] pixels = data.ToIntArray(0, 4 * W * H);
		image.ReleaseAccess(data);
		for (int i = 0; i < pixels.length; i++) {
			// A color index maps to its depth pixel by halving its column and row; for i = 37 that
			// is column 5 and row 2, so depth (2, 1), which is inside the block.
			int x = i % (2 * W) / 2, y = i / (2 * W) / 2;
			// Pixels over the near block keep their index with the alpha byte forced to 0xFF, and
			// all others, including the 1500 background and the far L, become 0.
			assertEquals(x >= 2 && x < 6 && y >= 1 && y < 4 ? 0xFF000000 | i : 0, pixels[i]);
		}
		image.close();
	}

	@Test
	public void alertsOnlyWhenTheRangeChanges() {
		PXCMBase module = module(PXCM3DSeg.CUID);
		List<PXCM3DSeg.AlertData.AlertEvent> heard = new ArrayList<>();
		List<Long> times = new ArrayList<>();
		((PXCM3DSeg)module.QueryInstance(PXCM3DSeg.CUID)).Subscribe(a -> {
			heard.add(a.label);
			times.add(a.timeStamp);
		});
		// Alerts need only depth, so color is null; the expected sequence is in range at stamp 1,
		// too far at 3 (no near region), and too close at 4, while the repeats at 2 and 5 raise
		// nothing.
		process(module, null, depth(600, 900, 1));
		process(module, null, depth(600, 900, 2));
		process(module, null, depth(1500, 1500, 3));
		process(module, null, depth(250, 900, 4));
		process(module, null, depth(250, 900, 5));
		assertEquals(List.of(PXCM3DSeg.AlertData.AlertEvent.ALERT_USER_IN_RANGE, PXCM3DSeg.AlertData.AlertEvent.ALERT_USER_TOO_FAR,
				PXCM3DSeg.AlertData.AlertEvent.ALERT_USER_TOO_CLOSE), heard);
		assertEquals(List.of(1L, 3L, 4L), times);
	}

	@Test
	public void scansAndWritesEachMeshFormat(@TempDir Path dir) throws Exception {
		PXCMBase module = module(PXCM3DScan.CUID);
		PXCM3DScan scan = (PXCM3DScan)module.QueryInstance(PXCM3DScan.CUID);
		PXCMImage color = color();
		// Two frames match the default of 2 for min_frames_before_scan_start, which the next test
		// asserts.
		for (int i = 0; i < 2; i++)
			process(module, color, depth(600, 900, i));
		assertTrue(scan.IsScanning());
		assertEquals(2 * W, scan.AcquirePreviewImage().QueryInfo().width);

		/* the 4x3 block: 12 vertices, 3x2 cells of two triangles, facing the camera */
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, scan.Reconstruct(PXCM3DScan.FileFormat.OBJ, dir + "/a.obj"));
		List<String> obj = Files.readAllLines(dir.resolve("a.obj"));
		// The 4x3 pixel block gives 12 vertices and 3x2 cells of two triangles each, that is 12
		// faces.
		assertEquals(12, obj.stream().filter(l -> l.startsWith("v ")).count());
		assertEquals(12, obj.stream().filter(l -> l.startsWith("f ")).count());
		assertTrue(obj.stream().filter(l -> l.startsWith("v ")).allMatch(l -> l.endsWith(" 600")));
		// OBJ indices start at 1, so vertex 1 and vertex 5, one row of 4 below it, are the same
		// triangle that PLY writes with 0-based indices as "3 0 4 1".
		assertTrue(obj.contains("f 1 5 2"));

		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, scan.Reconstruct(PXCM3DScan.FileFormat.PLY, dir + "/a.ply"));
		List<String> ply = Files.readAllLines(dir.resolve("a.ply"));
		assertEquals(List.of("ply", "format ascii 1.0", "element vertex 12"), ply.subList(0, 3));
		assertTrue(ply.contains("element face 12"));
		// Exactly 24 lines follow end_header: 12 vertex lines and 12 face lines.
		assertEquals(ply.indexOf("end_header") + 25, ply.size());
		assertTrue(ply.contains("3 0 4 1"));

		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, scan.Reconstruct(PXCM3DScan.FileFormat.STL, dir + "/a.stl"));
		List<String> stl = Files.readAllLines(dir.resolve("a.stl"));
		assertEquals("solid scan", stl.get(0));
		assertEquals("endsolid scan", stl.get(stl.size() - 1));
		// Each of the 12 triangles has a normal along -z, and each facet lists 3 vertices, so
		// there are 36 vertex lines.
		assertEquals(12, stl.stream().filter(l -> l.equals("facet normal 0 0 -1")).count());
		assertEquals(36, stl.stream().filter(l -> l.startsWith("  vertex ")).count());

		// The subdirectory "no" does not exist, so writing fails and reports a file error.
		assertEquals(pxcmStatus.PXCM_STATUS_FILE_WRITE_FAILED, scan.Reconstruct(PXCM3DScan.FileFormat.OBJ, dir + "/no/a.obj"));
	}

	@Test
	public void scansOnlyAfterTheConfiguredFramesWithARegion(@TempDir Path dir) {
		PXCMBase module = module(PXCM3DScan.CUID);
		PXCM3DScan scan = (PXCM3DScan)module.QueryInstance(PXCM3DScan.CUID);
		PXCM3DScan.Configuration config = scan.QueryConfiguration();
		assertEquals(2, config.min_frames_before_scan_start);
		config.min_frames_before_scan_start = 3;
		config.mode = PXCM3DScan.ScanningMode.FACE;
		config.targetTriangles = 100;
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, scan.SetConfiguration(config));
		config = scan.QueryConfiguration();
		assertEquals(3, config.min_frames_before_scan_start);
		assertEquals(PXCM3DScan.ScanningMode.FACE, config.mode);
		assertEquals(100, config.targetTriangles);
		// A negative frame count is rejected with PARAM_UNSUPPORTED.
		config.min_frames_before_scan_start = -1;
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, scan.SetConfiguration(config));

		// Only the frames at stamps 0, 2 and 3 have a region; the empty frame at 1 neither counts
		// (scanning is off after three frames) nor resets the count (scanning starts at the third
		// frame with a region).
		process(module, null, depth(600, 900, 0));
		process(module, null, depth(1500, 1500, 1));
		process(module, null, depth(600, 900, 2));
		assertFalse(scan.IsScanning());
		// Reconstruction before scanning has started reports that no data is available.
		assertEquals(pxcmStatus.PXCM_STATUS_DATA_UNAVAILABLE, scan.Reconstruct(PXCM3DScan.FileFormat.OBJ, dir + "/a.obj"));
		process(module, null, depth(600, 900, 3));
		assertTrue(scan.IsScanning());
	}

	@Test
	public void segmentsAndScansTheCameraSubject() {
		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		sm.Enable3DSeg();
		sm.Enable3DScan();
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, sm.Init());
		// The first frame is released and a second acquired, which reaches the default threshold
		// of two frames for scanning.
		sm.AcquireFrame(true);
		sm.ReleaseFrame();
		sm.AcquireFrame(true);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		PXCMImage color = sm.QuerySample().color, seg = sm.Query3DSeg().AcquireSegmentedImage();
		color.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		// Camera frames are 640x480, one int per pixel.
		int[] c = data.ToIntArray(0, 640 * 480);
		color.ReleaseAccess(data);
		seg.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		int[] s = data.ToIntArray(0, 640 * 480);
		seg.ReleaseAccess(data);
		for (int i = 0; i < c.length; i++)
			assertEquals(c[i] == 0xFFE0B090 ? c[i] : 0, s[i]);
		assertTrue(sm.Query3DScan().IsScanning());
		sm.Close();
	}
}
