package intel.rssdk;

import static intel.rssdk.PXCMTracker.ETrackingState.*;
import static intel.rssdk.pxcmStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TrackerTest {
	static final pxcmStatus OK = PXCM_STATUS_NO_ERROR;
	PXCMSession session = PXCMSession.CreateInstance();
	@TempDir
	Path dir;

	PXCMTracker tracker() {
		PXCMTracker tracker = new PXCMTracker(0, false);
		assertEquals(OK, session.CreateImpl(tracker));
		return tracker;
	}

	/* Feeds a 64x48 depth frame with a disc of radius r at (x, y), about depth mm away (none when r is 0) */
	void frame(PXCMTracker tracker, int x, int y, int r, int depth) {
		PXCMCapture.Sample sample = new PXCMCapture.Sample();
		sample.depth = ImageTest.image(session, 64, 48, PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH);
		short[] pixels = new short[64 * 48];
		for (int i = 0; i < pixels.length; i++)
			if ((i % 64 - x) * (i % 64 - x) + (i / 64 - y) * (i / 64 - y) < r * r)
				pixels[i] = (short) (depth + i % 3);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		sample.depth.AcquireAccess(PXCMImage.Access.ACCESS_WRITE, data);
		data.FromShortArray(0, pixels);
		sample.depth.ReleaseAccess(data);
		PXCMVideoModule module = (PXCMVideoModule) tracker.QueryInstance(PXCMVideoModule.CUID);
		assertEquals(OK, module.ProcessImageAsync(sample, new PXCMSyncPoint(0, false)));
		sample.depth.close();
	}

	String file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	PXCMTracker.TrackingValues values(PXCMTracker tracker, int index) {
		PXCMTracker.TrackingValues values = new PXCMTracker.TrackingValues();
		assertEquals(OK, tracker.QueryTrackingValues(index, values));
		return values;
	}

	@Test
	public void tracksA2DTargetAsTheRegionComesAndGoes() throws Exception {
		PXCMTracker tracker = tracker();
		int[] ids = new int[1];
		assertEquals(OK, tracker.Set2DTrackFromFile(file("poster.txt", "target poster\n"), ids));
		assertEquals(ETS_NOT_TRACKING, values(tracker, 0).state);
		frame(tracker, 33, 20, 4, 600);
		PXCMTracker.TrackingValues found = values(tracker, 0);
		assertEquals("poster", found.targetName);
		assertEquals(ids[0], found.cosID);
		assertEquals(ETS_FOUND, found.state);
		assertTrue(tracker.IsTracking(found.state));
		assertEquals(601, found.translation.z, 1);
		assertEquals(33, found.translationImage.x, 0.01);
		assertTrue(found.translation.x > 0 && found.translation.y < 0);
		assertEquals(45 / 49f, found.quality, 1e-6);
		frame(tracker, 34, 20, 4, 600);
		assertEquals(ETS_TRACKING, values(tracker, 0).state);
		frame(tracker, 0, 0, 0, 0);
		assertEquals(ETS_LOST, values(tracker, 0).state);
		frame(tracker, 0, 0, 0, 0);
		assertEquals(ETS_NOT_TRACKING, values(tracker, 0).state);

		assertEquals(OK, tracker.RemoveTrackingID(ids[0]));
		assertEquals(0, tracker.QueryNumberTrackingValues());
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, tracker.RemoveTrackingID(ids[0]));
	}

	@Test
	public void tracksTheSubjectOfTheStandInCamera() throws Exception {
		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		assertEquals(OK, sm.EnableTracker());
		assertEquals(OK, sm.Init());
		PXCMTracker tracker = sm.QueryTracker();
		tracker.Set2DTrackFromFile(file("t", "target t"), new int[1]);
		assertEquals(OK, sm.AcquireFrame(true));
		PXCMTracker.TrackingValues values = values(tracker, 0);
		assertEquals(ETS_FOUND, values.state);
		assertTrue(values.translation.z > 450 && values.translation.z < 500);
		sm.ReleaseFrame();
		sm.Close();
	}

	@Test
	public void givesEachTargetItsIdAndValues() throws Exception {
		PXCMTracker tracker = tracker();
		int[] a = new int[1], b = new int[1];
		assertEquals(OK, tracker.Set2DTrackFromImage(ImageTest.image(session, 4, 4, PXCMImage.PixelFormat.PIXEL_FORMAT_Y8), a, 0, 0.95f, 0));
		assertEquals(OK, tracker.Set3DInstantTrack());
		assertEquals(PXCM_STATUS_PARAM_UNSUPPORTED, tracker.Set3DInstantTrack(true, a[0]));
		assertEquals(OK, tracker.Set3DTrack(file("cup.map", "map 5 1\n1 2 3\n"), b));
		assertEquals(3, tracker.QueryNumberTrackingValues());
		assertNotEquals(a[0], b[0]);
		frame(tracker, 10, 10, 4, 700);
		PXCMTracker.TrackingValues[] all = new PXCMTracker.TrackingValues[3];
		assertEquals(OK, tracker.QueryAllTrackingValues(all));
		/* the disc fills less of its box than the image target's minimum quality */
		assertEquals(ETS_NOT_TRACKING, all[0].state);
		assertEquals(ETS_FOUND, all[1].state);
		assertEquals("cup", all[2].targetName);
		assertEquals("3D", all[2].sensor);
		assertEquals(b[0], all[2].cosID);
		assertEquals(all[1].translation.z, all[2].translation.z);
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, tracker.QueryTrackingValues(3, all[0]));
		assertEquals(OK, tracker.RemoveAllTrackingIDs());
		assertEquals(0, tracker.QueryNumberTrackingValues());
	}

	@Test
	public void refusesMissingAndForeignFiles() throws Exception {
		PXCMTracker tracker = tracker();
		PXCMTrackerUtils utils = tracker.QueryTrackerUtils();
		String missing = dir.resolve("none").toString(), foreign = file("foreign.txt", "something else\n");
		int[] ids = { -1 };
		assertEquals(PXCM_STATUS_FILE_READ_FAILED, tracker.Set2DTrackFromFile(missing, ids));
		assertEquals(PXCM_STATUS_FILE_READ_FAILED, tracker.Set3DTrack(missing, ids));
		assertEquals(PXCM_STATUS_FILE_READ_FAILED, tracker.SetCameraParameters(missing));
		assertEquals(PXCM_STATUS_FILE_READ_FAILED, utils.Load3DMap(missing));
		assertEquals(PXCM_STATUS_PARAM_UNSUPPORTED, tracker.Set2DTrackFromFile(foreign, ids));
		assertEquals(PXCM_STATUS_PARAM_UNSUPPORTED, tracker.Set3DTrack(file("short.map", "map 5 2\n1 2 3\n"), ids));
		assertEquals(PXCM_STATUS_PARAM_UNSUPPORTED, tracker.SetCameraParameters(foreign));
		assertEquals(-1, ids[0]);
		assertEquals(0, tracker.QueryNumberTrackingValues());
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, utils.Save3DMap(dir.resolve("m").toString()));
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, utils.SaveCameraParametersToFile(missing));
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, utils.Start3DMapExtension());
	}

	@Test
	public void seesOnlyRegionsInsideTheRegionOfInterest() throws Exception {
		PXCMTracker tracker = tracker();
		tracker.Set2DTrackFromFile(file("t", "target t"), new int[1]);
		PXCMRectI32 roi = new PXCMRectI32();
		roi.x = 32;
		roi.w = 32;
		roi.h = 48;
		assertEquals(OK, tracker.SetRegionOfInterest(roi));
		frame(tracker, 8, 8, 4, 500);
		assertEquals(ETS_NOT_TRACKING, values(tracker, 0).state);
		assertEquals(OK, tracker.SetRegionOfInterest(null));
		frame(tracker, 8, 8, 4, 500);
		assertEquals(ETS_FOUND, values(tracker, 0).state);
		roi.w = 0;
		assertEquals(PXCM_STATUS_PARAM_UNSUPPORTED, tracker.SetRegionOfInterest(roi));
	}

	@Test
	public void calibratesSavesAndLoadsCameraParameters() throws Exception {
		PXCMTracker tracker = tracker();
		PXCMTrackerUtils utils = tracker.QueryTrackerUtils();
		assertEquals(OK, utils.StartCameraCalibration(0, 0));
		frame(tracker, 10, 10, 4, 700);
		frame(tracker, 0, 0, 0, 0);
		int progress = utils.QueryCalibrationProgress();
		frame(tracker, 10, 10, 4, 700);
		assertTrue(progress > 0 && utils.QueryCalibrationProgress() == 2 * progress);
		for (int i = 0; i < 100; i++)
			frame(tracker, 10, 10, 4, 700);
		assertEquals(100, utils.QueryCalibrationProgress());

		Path saved = dir.resolve("camera.txt"), again = dir.resolve("again.txt");
		assertEquals(OK, utils.SaveCameraParametersToFile(saved.toString()));
		assertTrue(Files.readString(saved).startsWith("camera 64 48 55.4256"));
		PXCMTracker other = tracker();
		assertEquals(OK, other.SetCameraParameters(saved.toString()));
		assertEquals(OK, other.QueryTrackerUtils().SaveCameraParametersToFile(again.toString()));
		assertEquals(Files.readString(saved), Files.readString(again));
		assertEquals(OK, utils.CancelCameraCalibration());
		assertEquals(0, utils.QueryCalibrationProgress());
	}

	@Test
	public void buildsSavesAndLoadsA3DMap() throws Exception {
		PXCMTracker tracker = tracker();
		PXCMTrackerUtils utils = tracker.QueryTrackerUtils();
		frame(tracker, 20, 20, 10, 600);
		assertEquals(0, utils.QueryNumberFeaturePoints());
		assertEquals(OK, utils.Start3DMapCreation(PXCMTrackerUtils.ObjectSize.VERY_SMALL));
		frame(tracker, 20, 20, 10, 600);
		int first = utils.QueryNumberFeaturePoints();
		frame(tracker, 20, 20, 10, 600);
		assertEquals(first, utils.QueryNumberFeaturePoints());
		frame(tracker, 30, 20, 10, 600);
		int n = utils.QueryNumberFeaturePoints();
		assertTrue(first > 4 && n > first);
		PXCMPoint3DF32[] seen = new PXCMPoint3DF32[n];
		int visible = utils.QueryFeaturePoints(seen, true, false);
		assertTrue(visible >= first && visible < n);
		assertEquals(600, seen[0].z, 3);

		String file = dir.resolve("object.map").toString();
		assertEquals(OK, utils.Save3DMap(file));
		PXCMTrackerUtils other = tracker().QueryTrackerUtils();
		assertEquals(OK, other.Load3DMap(file));
		PXCMPoint3DF32[] points = new PXCMPoint3DF32[n], loaded = new PXCMPoint3DF32[n];
		assertEquals(n, utils.QueryFeaturePoints(points, true, true));
		assertEquals(n, other.QueryFeaturePoints(loaded, true, true));
		for (int i = 0; i < n; i++)
			assertEquals(points[i].toString(), loaded[i].toString());

		assertEquals(OK, utils.Start3DMapExtension());
		frame(tracker, 40, 24, 10, 800);
		assertTrue(utils.QueryNumberFeaturePoints() > n);
		assertEquals(OK, utils.Cancel3DMapExtension());
		assertEquals(n, utils.QueryNumberFeaturePoints());
	}

	@Test
	public void alignsOnceBothTargetsAreTracked() throws Exception {
		PXCMTracker tracker = tracker();
		PXCMTrackerUtils utils = tracker.QueryTrackerUtils();
		int[] a = new int[1], b = new int[1];
		tracker.Set2DTrackFromFile(file("marker", "target marker"), a);
		tracker.Set3DTrack(file("room.map", "map 10 0\n"), b);
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, utils.Start3DMapAlignment(a[0], 99));
		assertEquals(OK, utils.Start3DMapAlignment(b[0], a[0]));
		frame(tracker, 0, 0, 0, 0);
		assertFalse(utils.Is3DMapAlignmentComplete());
		frame(tracker, 10, 10, 4, 700);
		assertTrue(utils.Is3DMapAlignmentComplete());
		assertEquals(OK, utils.Cancel3DMapAlignment());
		assertFalse(utils.Is3DMapAlignmentComplete());
	}
}
