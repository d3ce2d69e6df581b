/*
 * Drives the tracker and its utility interface with 64x48 depth frames that each hold at most one
 * disc, using a tracker created through the session or obtained from a sense manager. frame()
 * builds a frame and sends it through ThreeDTest.process, file() writes target, map and camera
 * files into the temporary directory for each test, and values() reads one target's tracking
 * values and asserts success. The tests cover state changes around a region of interest, target
 * ids and map alignment, error statuses for missing or malformed files, a camera parameter round
 * trip, and building, saving, loading and extending a 3D map.
 */
package intel.rssdk;

import static intel.rssdk.PXCMTracker.ETrackingState.*;
import static intel.rssdk.PXCMTrackerUtils.ObjectSize.*;
import static intel.rssdk.pxcmStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TrackerTest {
	static final pxcmStatus OK = PXCM_STATUS_NO_ERROR;
	PXCMSession session = PXCMSession.CreateInstance();
	/**
	 * JUnit injects a new temporary directory for each test, so files from one test never reach
	 * another.
	 */
	@TempDir
	Path dir;

	PXCMTracker tracker() {
		PXCMTracker tracker = new PXCMTracker(0, false);
		assertEquals(OK, session.CreateImpl(tracker));
		return tracker;
	}

	/* Feeds a 64x48 depth frame with a disc of radius r at (x, y), about depth mm away */
	void frame(PXCMTracker tracker, int x, int y, int r, int depth) {
		PXCMImage image = ImageTest.image(session, 64, 48, PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH);
		short[] pixels = new short[64 * 48];
		for (int i = 0; i < pixels.length; i++)
			if ((i % 64 - x) * (i % 64 - x) + (i / 64 - y) * (i / 64 - y) < r * r)
				pixels[i] = (short) (depth + i % 3);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		image.AcquireAccess(PXCMImage.Access.ACCESS_WRITE, data);
		data.FromShortArray(0, pixels);
		image.ReleaseAccess(data);
		ThreeDTest.process(tracker, null, image);
		image.close();
	}

	String file(String name, String text) throws Exception {
		// Files.writeString returns the path, and its string form is what the tracker loaders
		// take.
		return Files.writeString(dir.resolve(name), text).toString();
	}

	PXCMTracker.TrackingValues values(PXCMTracker tracker, int index) {
		PXCMTracker.TrackingValues values = new PXCMTracker.TrackingValues();
		assertEquals(OK, tracker.QueryTrackingValues(index, values));
		return values;
	}

	@Test
	public void tracksA2DTargetAsTheRegionComesAndGoesInTheRegionOfInterest() throws Exception {
		PXCMTracker tracker = tracker();
		int[] ids = new int[1];
		// An empty file is accepted as a 2D target, and its id is written into ids[0].
		assertEquals(OK, tracker.Set2DTrackFromFile(file("poster", ""), ids));
		PXCMRectI32 roi = new PXCMRectI32();
		roi.x = 32;
		roi.w = 32;
		roi.h = 48;
		assertEquals(OK, tracker.SetRegionOfInterest(roi));
		// A disc at column 8 lies outside the region starting at x = 32, so the target stays not
		// tracking.
		frame(tracker, 8, 8, 4, 500);
		assertEquals(ETS_NOT_TRACKING, values(tracker, 0).state);
		frame(tracker, 33, 20, 4, 600);
		PXCMTracker.TrackingValues found = values(tracker, 0);
		assertEquals(ETS_FOUND, found.state);
		assertTrue(tracker.IsTracking(found.state));
		assertEquals(601, found.translation.z, 1);
		assertEquals(33, found.translationImage.x, 0.01);
		// With r = 4, frame() marks 45 pixels, which span a 7 by 7 square.
		assertEquals(45 / 49f, found.quality, 1e-6);
		roi.w = 0;
		// A zero width is rejected.
		assertEquals(PXCM_STATUS_PARAM_UNSUPPORTED, tracker.SetRegionOfInterest(roi));
		frame(tracker, 8, 8, 4, 500);
		// Once found, the target reports tracking for the next frame with a disc; one empty frame
		// makes it lost, and a second makes it not tracking.
		assertEquals(ETS_TRACKING, values(tracker, 0).state);
		frame(tracker, 0, 0, 0, 0);
		assertEquals(ETS_LOST, values(tracker, 0).state);
		frame(tracker, 0, 0, 0, 0);
		assertEquals(ETS_NOT_TRACKING, values(tracker, 0).state);
		assertEquals(OK, tracker.RemoveTrackingID(ids[0]));
		// Removing the same id a second time reports the item as unavailable.
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, tracker.RemoveTrackingID(ids[0]));
	}

	@Test
	public void tracksTheSubjectOfTheStandInCamera() throws Exception {
		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		sm.EnableTracker();
		sm.Init();
		PXCMTracker tracker = sm.QueryTracker();
		tracker.Set2DTrackFromFile(file("t", ""), new int[1]);
		assertEquals(OK, sm.AcquireFrame(true));
		// The camera subject is expected at 475 mm, within 25.
		assertEquals(475, values(tracker, 0).translation.z, 25);
		sm.Close();
	}

	@Test
	public void givesEachTargetItsIdAndValuesAndAlignsTwo() throws Exception {
		PXCMTracker tracker = tracker();
		PXCMTrackerUtils utils = tracker.QueryTrackerUtils();
		int[] a = new int[1], b = new int[1];
		assertEquals(OK, tracker.Set2DTrackFromImage(ImageTest.image(session, 4, 4, PXCMImage.PixelFormat.PIXEL_FORMAT_Y8), a));
		assertEquals(OK, tracker.Set3DInstantTrack(false, 7));
		// Index 3 is unavailable below, so this second instant-track call does not add a fourth
		// target; the entries are the 2D image target, the instant target with cosID 7, and the
		// cup map.
		assertEquals(OK, tracker.Set3DInstantTrack(true));
		// This map file differs from the one rejected in refusesMissingAndForeignFiles only by the
		// 1 in its header, where that file has 2.
		String cup = file("cup", "map 5 1\n1 2 3\n");
		assertEquals(OK, tracker.Set3DTrack(cup, b));
		assertEquals(8, b[0]);
		PXCMTracker.TrackingValues[] all = new PXCMTracker.TrackingValues[3];
		assertEquals(OK, tracker.QueryAllTrackingValues(all));
		assertEquals(7, all[1].cosID);
		assertEquals(cup, all[2].targetName);
		assertEquals("3D", all[2].sensor);
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, tracker.QueryTrackingValues(3, all[0]));

		// Aligning to an id that no target has fails.
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, utils.Start3DMapAlignment(a[0], 99));
		assertEquals(OK, utils.Start3DMapAlignment(b[0], a[0]));
		// An empty frame does not finish the alignment, but a frame with a disc does.
		frame(tracker, 0, 0, 0, 0);
		assertFalse(utils.Is3DMapAlignmentComplete());
		frame(tracker, 10, 10, 4, 700);
		assertTrue(utils.Is3DMapAlignmentComplete());
		utils.Cancel3DMapAlignment();
		assertFalse(utils.Is3DMapAlignmentComplete());
		assertEquals(OK, tracker.RemoveAllTrackingIDs());
		assertEquals(0, tracker.QueryNumberTrackingValues());
	}

	@Test
	public void refusesMissingAndForeignFiles() throws Exception {
		PXCMTracker tracker = tracker();
		PXCMTrackerUtils utils = tracker.QueryTrackerUtils();
		String missing = dir.resolve("none").toString();
		// A null id array is passed because the load fails before any id is assigned.
		assertEquals(PXCM_STATUS_FILE_READ_FAILED, tracker.Set2DTrackFromFile(missing, null));
		assertEquals(PXCM_STATUS_FILE_READ_FAILED, utils.Load3DMap(missing));
		assertEquals(PXCM_STATUS_PARAM_UNSUPPORTED, tracker.Set3DTrack(file("short", "map 5 2\n1 2 3\n"), null));
		assertEquals(PXCM_STATUS_PARAM_UNSUPPORTED, tracker.SetCameraParameters(file("x", "x")));
		// Nothing has been built or calibrated yet, so saving and extending report that no data is
		// available.
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, utils.Save3DMap(missing));
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, utils.SaveCameraParametersToFile(missing));
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, utils.Start3DMapExtension());
	}

	@Test
	public void calibratesSavesAndLoadsCameraParameters() throws Exception {
		PXCMTracker tracker = tracker();
		PXCMTrackerUtils utils = tracker.QueryTrackerUtils();
		assertEquals(OK, utils.StartCameraCalibration(0, 0));
		for (int i = 0; i < 100; i++)
			frame(tracker, 10, 10, 4, 700);
		// After 100 frames, calibration progress reads 100.
		assertEquals(100, utils.QueryCalibrationProgress());

		Path saved = dir.resolve("camera"), again = dir.resolve("again");
		assertEquals(OK, utils.SaveCameraParametersToFile(saved.toString()));
		// The saved text begins with the 64x48 frame size of the calibration frames.
		assertTrue(Files.readString(saved).startsWith("camera 64 48 55.4256"));
		PXCMTracker other = tracker();
		assertEquals(OK, other.SetCameraParameters(saved.toString()));
		assertEquals(OK, other.QueryTrackerUtils().SaveCameraParametersToFile(again.toString()));
		// Loading the saved parameters into a second tracker and saving them again reproduces the
		// same text.
		assertEquals(Files.readString(saved), Files.readString(again));
		utils.CancelCameraCalibration();
		// Cancelling calibration resets progress to 0.
		assertEquals(0, utils.QueryCalibrationProgress());
	}

	@Test
	public void buildsSavesAndLoadsA3DMap() throws Exception {
		PXCMTracker tracker = tracker();
		PXCMTrackerUtils utils = tracker.QueryTrackerUtils();
		assertEquals(OK, utils.Start3DMapCreation(VERY_SMALL));
		frame(tracker, 20, 20, 10, 600);
		int first = utils.QueryNumberFeaturePoints();
		utils.Cancel3DMapCreation();
		// Cancelling creation discards the feature points collected so far.
		assertEquals(0, utils.QueryNumberFeaturePoints());
		utils.Start3DMapCreation(VERY_SMALL);
		frame(tracker, 20, 20, 10, 600);
		frame(tracker, 20, 20, 10, 600);
		// Repeating an identical frame adds no points, so the count matches the single-frame run,
		// while moving the disc to column 30 adds more.
		assertEquals(first, utils.QueryNumberFeaturePoints());
		frame(tracker, 30, 20, 10, 600);
		int n = utils.QueryNumberFeaturePoints();
		assertTrue(first > 4 && n > first);

		String file = dir.resolve("object").toString();
		assertEquals(OK, utils.Save3DMap(file));
		PXCMTrackerUtils other = tracker().QueryTrackerUtils();
		assertEquals(OK, other.Load3DMap(file));
		PXCMPoint3DF32[] points = new PXCMPoint3DF32[n], loaded = new PXCMPoint3DF32[n];
		assertEquals(n, utils.QueryFeaturePoints(points, true, false));
		// On the tracker that loaded the map, points are returned only when the third flag is
		// true, as the following line with it false returns 0.
		assertEquals(n, other.QueryFeaturePoints(loaded, true, true));
		// The first feature point lies at the disc's depth, within 3 mm.
		assertEquals(600, points[0].z, 3);
		assertEquals(Arrays.toString(points), Arrays.toString(loaded));
		assertEquals(0, other.QueryFeaturePoints(loaded, true, false));

		assertEquals(OK, utils.Start3DMapExtension());
		frame(tracker, 40, 24, 10, 800);
		// Extension adds points from a new disc position, and cancelling it restores the count of
		// n.
		assertTrue(utils.QueryNumberFeaturePoints() > n);
		utils.Cancel3DMapExtension();
		assertEquals(n, utils.QueryNumberFeaturePoints());
	}
}
