/*
 * Tests the face module: detection, landmarks, pose, configuration, user recognition and alerts,
 * run on depth frames with disks drawn at chosen places. Each run passes a 160x120 depth and
 * 320x240 color sample to the module's video interface and then updates the shared output, so
 * results follow the most recently processed sample. Configuration changes reach the module only
 * through ApplyChanges. RestoreDefaults and Update act on the configuration's local values.
 */
package intel.rssdk;

import static intel.rssdk.PXCMFaceData.AlertData.AlertType.*;
import static intel.rssdk.pxcmStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import intel.rssdk.PXCMFaceConfiguration.*;
import intel.rssdk.PXCMFaceConfiguration.RecognitionConfiguration.*;
import intel.rssdk.PXCMFaceData.*;

public class FaceTest {
	static final pxcmStatus OK = PXCM_STATUS_NO_ERROR;
	final PXCMSession session = PXCMSession.CreateInstance();
	final PXCMFaceModule face = module();
	final PXCMFaceConfiguration config = face.CreateActiveConfiguration();
	final PXCMFaceData output = face.CreateOutput();

	/**
	 * Creates the module through the session and queries it for its face interface; a failed
	 * creation stops the test at the status check.
	 */
	PXCMFaceModule module() {
		PXCMBase base = new PXCMBase();
		assertEquals(OK, session.CreateImpl(PXCMFaceModule.CUID, base));
		return (PXCMFaceModule) base.QueryInstance(PXCMFaceModule.CUID);
	}

	/* Runs the module on 160x120 depth, 320x240 color: a disk of radius 10 at each (x, y), nearest first */
	void process(int... centres) {
		// Each disk covers the pixels within 10 of its centre, since the squared distance is at
		// most 100. The i-th value pair gets 500 + 50i mm, so the first disk lies at 500 and the
		// second at 600.
		short[] depth = new short[160 * 120];
		for (int i = 0; i < centres.length; i += 2)
			for (int y = 0; y < 120; y++)
				for (int x = 0; x < 160; x++)
					if ((x - centres[i]) * (x - centres[i]) + (y - centres[i + 1]) * (y - centres[i + 1]) <= 100)
						depth[y * 160 + x] = (short) (500 + 50 * i);
		PXCMCapture.Sample sample = new PXCMCapture.Sample();
		PXCMImage.ImageInfo info = new PXCMImage.ImageInfo();
		info.width = 320;
		info.height = 240;
		sample.color = session.CreateImage(info);
		info.width = 160;
		info.height = 120;
		info.format = PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH;
		sample.depth = session.CreateImage(info);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		sample.depth.AcquireAccess(PXCMImage.Access.ACCESS_WRITE, data);
		data.FromShortArray(0, depth);
		sample.depth.ReleaseAccess(data);
		// The null sync point is passed straight through, and Update then makes the faces visible;
		// this order is needed before any query.
		assertEquals(OK, ((PXCMVideoModule) face.QueryInstance(PXCMVideoModule.CUID)).ProcessImageAsync(sample, null));
		assertEquals(OK, output.Update());
	}

	@Test
	public void tracksFacesWithLandmarksAndPose() {
		config.detection.isEnabled = config.landmarks.isEnabled = config.pose.isEnabled = true;
		config.ApplyChanges();
		process(40, 60);
		assertEquals(1, output.QueryNumberOfDetectedFaces());
		Face f = output.QueryFaceByIndex(0);
		PXCMRectI32 rect = new PXCMRectI32();
		assertTrue(f.QueryDetection().QueryBoundingRect(rect));
		// The rect is in 320x240 color coordinates, around twice the disk centre (80,120); every
		// landmark must fall inside it at the disk's 500 mm.
		assertEquals("(58,98) 45x45", rect.toString());
		float[] depth = new float[1];
		assertTrue(f.QueryDetection().QueryFaceAverageDepth(depth));
		assertEquals(500, depth[0]);

		LandmarksData marks = f.QueryLandmarks();
		LandmarkPoint[] points = new LandmarkPoint[marks.QueryNumPoints()];
		assertTrue(marks.QueryPoints(points));
		for (LandmarkPoint p : points) {
			assertTrue(p.image.x > 58 && p.image.x < 103 && p.image.y > 98 && p.image.y < 143);
			assertEquals(500, p.world.z);
		}
		assertEquals(LandmarkType.LANDMARK_NOSE_TIP, points[marks.QueryPointIndex(LandmarkType.LANDMARK_NOSE_TIP)].source.alias);
		assertEquals(5, marks.QueryNumPointsByGroup(LandmarksGroupType.LANDMARK_GROUP_NOSE));

		PoseEulerAngles angles = new PoseEulerAngles();
		assertTrue(f.QueryPose().QueryPoseAngles(angles));
		// Yaw follows the face's horizontal offset from the 160-wide image's centre: the disk at x
		// 40 gives -16.1° and the one at x 120 gives +16.1°.
		assertEquals(-16.1, angles.yaw, 0.1);
		process(120, 60);
		// The face is found again by its user id, which carries over between the two runs.
		f = output.QueryFaceByID(f.QueryUserID());
		f.QueryPose().QueryPoseAngles(angles);
		assertEquals(16.1, angles.yaw, 0.1);
		double[] matrix = new double[9];
		assertTrue(f.QueryPose().QueryRotationMatrix(matrix));
		// Entry 2 of the row-major 3x3 rotation matrix equals the sine of the yaw.
		assertEquals(Math.sin(Math.toRadians(angles.yaw)), matrix[2], 1e-6);
	}

	@Test
	public void givesOnlyThePartsThatAreEnabled() {
		// Before any processing, Update has no data.
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, output.Update());
		config.detection.isEnabled = config.landmarks.isEnabled = true;
		config.landmarks.maxTrackedFaces = 1;
		config.QueryExpressions().Enable();
		assertEquals(OK, config.ApplyChanges());
		process(40, 60, 120, 60);
		Face[] faces = output.QueryFaces(new int[1]);
		assertNotNull(faces[0].QueryLandmarks());
		// Only one face gets landmarks. Pose and recognition were not enabled, and expressions
		// enabled without results give no smile.
		assertNull(faces[1].QueryLandmarks());
		assertNull(faces[0].QueryPose());
		assertNull(output.QueryRecognitionModule());
		assertFalse(faces[0].QueryExpressions().QueryExpression(ExpressionsData.FaceExpression.EXPRESSION_SMILE,
				new ExpressionsData.FaceExpressionResult()));

		// RestoreDefaults resets the local values; Update brings back the applied ones:
		// expressions on, pose off, a landmark limit of 1.
		config.RestoreDefaults();
		assertFalse(config.QueryExpressions().IsEnabled());
		assertTrue(config.pose.isEnabled);
		assertEquals(0, config.landmarks.maxTrackedFaces);
		assertEquals(OK, config.Update());
		assertTrue(config.QueryExpressions().IsEnabled());
		assertFalse(config.pose.isEnabled);
		assertEquals(1, config.landmarks.maxTrackedFaces);
		config.detection.maxTrackedFaces = -1;
		// A negative face limit is refused. With a limit of 1, only one of the two disks is
		// detected.
		assertEquals(PXCM_STATUS_PARAM_UNSUPPORTED, config.ApplyChanges());
		config.detection.maxTrackedFaces = 1;
		assertEquals(OK, config.ApplyChanges());
		process(40, 60, 120, 60);
		assertEquals(1, output.QueryNumberOfDetectedFaces());
	}

	@Test
	public void registersUsersByFace() {
		RecognitionConfiguration recognition = config.QueryRecognition();
		recognition.Enable();
		config.ApplyChanges();
		process(40, 60, 120, 60);
		RecognitionData first = output.QueryFaceByIndex(0).QueryRecognition();
		// RegisterUser returns the new id, and the same face keeps it in the next run, while the
		// unregistered second face reports -1.
		int user = first.RegisterUser();
		assertEquals(user, first.QueryUserID());
		process(40, 60, 120, 60);
		assertEquals(user, output.QueryFaceByIndex(0).QueryRecognition().QueryUserID());
		assertEquals(-1, output.QueryFaceByIndex(1).QueryRecognition().QueryUserID());

		RecognitionModuleData database = output.QueryRecognitionModule();
		byte[] buffer = new byte[database.QueryDatabaseSize()];
		assertTrue(database.QueryDatabaseBuffer(buffer));
		database.UnregisterUserByID(user);
		assertFalse(first.IsRegistered());
		// Loading the saved database buffer brings back the user removed just before.
		recognition.SetDatabaseBuffer(buffer, buffer.length);
		assertEquals(user, first.QueryUserID());

		RecognitionStorageDesc desc = new RecognitionStorageDesc();
		desc.maxUsers = 1;
		assertEquals(OK, recognition.CreateStorage("one", desc));
		// Creating a storage name twice is refused, and an unknown name cannot be used.
		assertEquals(PXCM_STATUS_PARAM_UNSUPPORTED, recognition.CreateStorage("one", desc));
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, recognition.UseStorage("none"));
		assertEquals(OK, recognition.UseStorage("one"));
		// The second face is refused with -1 under the one-user storage; once that storage is
		// deleted, no active storage remains.
		assertEquals(-1, output.QueryFaceByIndex(1).QueryRecognition().RegisterUser());
		assertEquals(OK, recognition.DeleteStorage("one"));
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, recognition.QueryActiveStorage(desc));

		recognition.SetRegistrationMode(RecognitionRegistrationMode.REGISTRATION_MODE_CONTINUOUS);
		config.ApplyChanges();
		process(40, 60, 120, 60);
		// In continuous mode the second face is registered without calling RegisterUser.
		assertTrue(output.QueryFaceByIndex(1).QueryRecognition().IsRegistered());
	}

	@Test
	public void firesTheAlertsThatAreEnabled() {
		List<AlertData.AlertType> fired = new ArrayList<>();
		AlertHandler handler = alert -> fired.add(alert.label);
		assertEquals(OK, config.SubscribeAlert(handler));
		process(40, 60);
		// A subscribed handler hears nothing until alerts are enabled and applied.
		assertEquals(0, output.QueryFiredAlertsNumber());

		config.EnableAllAlerts();
		config.ApplyChanges();
		// The disk at x 150 crosses the 160-pixel edge, which fires the out-of-view alert for that
		// face. Dropping it in the next run fires the lost alert with its id.
		process(40, 60, 150, 60);
		int id = output.QueryFaceByIndex(1).QueryUserID();
		AlertData data = new AlertData();
		assertTrue(output.IsAlertFiredByFace(ALERT_FACE_OUT_OF_FOV, id, data));
		process(40, 60);
		assertTrue(output.IsAlertFired(ALERT_FACE_LOST, data));
		assertEquals(id, data.faceId);
		// The handler receives the alerts in firing order, with one new-face alert.
		assertEquals(List.of(ALERT_NEW_FACE_DETECTED, ALERT_FACE_OUT_OF_FOV, ALERT_FACE_LOST), fired);
		assertEquals("ALERT_FACE_LOST", output.QueryAlertNameByID(ALERT_FACE_LOST));

		assertEquals(OK, config.UnsubscribeAlert(handler));
		// Unsubscribing a handler that is not subscribed reports ITEM_UNAVAILABLE.
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, config.UnsubscribeAlert(handler));
		config.DisableAlert(ALERT_FACE_LOST);
		assertFalse(config.IsAlertEnabled(ALERT_FACE_LOST));
	}
}
