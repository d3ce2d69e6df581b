package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import intel.rssdk.PXCMFaceData.AlertData.AlertType;

public class FaceTest {
	static final pxcmStatus OK = pxcmStatus.PXCM_STATUS_NO_ERROR;
	final PXCMSession session = PXCMSession.CreateInstance();
	final PXCMFaceModule face = module();
	final PXCMFaceConfiguration config = face.CreateActiveConfiguration();
	final PXCMFaceData output = face.CreateOutput();

	PXCMFaceModule module() {
		PXCMBase base = new PXCMBase();
		assertEquals(OK, session.CreateImpl(PXCMFaceModule.CUID, base));
		return (PXCMFaceModule) base.QueryInstance(PXCMFaceModule.CUID);
	}

	PXCMImage image(int width, int height, PXCMImage.PixelFormat format) {
		PXCMImage.ImageInfo info = new PXCMImage.ImageInfo();
		info.width = width;
		info.height = height;
		info.format = format;
		return session.CreateImage(info);
	}

	/* Runs the module on a 160x120 depth image, with a 320x240 color image, that holds a disk of radius 10
	 * at each (x, y) given, the first 500 mm away, each next one 100 mm further */
	void process(int... centres) {
		short[] depth = new short[160 * 120];
		for (int i = 0; i < centres.length; i += 2)
			for (int y = 0; y < 120; y++)
				for (int x = 0; x < 160; x++)
					if ((x - centres[i]) * (x - centres[i]) + (y - centres[i + 1]) * (y - centres[i + 1]) <= 100)
						depth[y * 160 + x] = (short) (500 + 50 * i);
		PXCMCapture.Sample sample = new PXCMCapture.Sample();
		sample.depth = image(160, 120, PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH);
		sample.color = image(320, 240, PXCMImage.PixelFormat.PIXEL_FORMAT_RGB32);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		sample.depth.AcquireAccess(PXCMImage.Access.ACCESS_WRITE, data);
		data.FromShortArray(0, depth);
		sample.depth.ReleaseAccess(data);
		PXCMVideoModule video = (PXCMVideoModule) face.QueryInstance(PXCMVideoModule.CUID);
		assertEquals(OK, video.ProcessImageAsync(sample, null));
		assertEquals(OK, output.Update());
	}

	@Test
	public void tracksFacesWithLandmarksAndPose() {
		config.detection.isEnabled = config.landmarks.isEnabled = config.pose.isEnabled = true;
		assertEquals(OK, config.ApplyChanges());
		process(40, 60);
		assertEquals(1, output.QueryNumberOfDetectedFaces());
		PXCMFaceData.Face f = output.QueryFaceByIndex(0);
		PXCMRectI32 rect = new PXCMRectI32();
		assertTrue(f.QueryDetection().QueryBoundingRect(rect));
		assertEquals("(58,98) 45x45", rect.toString());
		float[] depth = new float[1];
		assertTrue(f.QueryDetection().QueryFaceAverageDepth(depth));
		assertEquals(500, depth[0]);

		PXCMFaceData.LandmarksData marks = f.QueryLandmarks();
		PXCMFaceData.LandmarkPoint[] points = new PXCMFaceData.LandmarkPoint[marks.QueryNumPoints()];
		assertTrue(marks.QueryPoints(points));
		for (PXCMFaceData.LandmarkPoint p : points) {
			assertTrue(p.image.x > 58 && p.image.x < 103 && p.image.y > 98 && p.image.y < 143, p.image.toString());
			assertEquals(500, p.world.z);
		}
		PXCMFaceData.LandmarkPoint nose = points[marks.QueryPointIndex(PXCMFaceData.LandmarkType.LANDMARK_NOSE_TIP)];
		assertEquals(PXCMFaceData.LandmarkType.LANDMARK_NOSE_TIP, nose.source.alias);
		assertEquals(5, marks.QueryNumPointsByGroup(PXCMFaceData.LandmarksGroupType.LANDMARK_GROUP_NOSE));

		PXCMFaceData.PoseEulerAngles angles = new PXCMFaceData.PoseEulerAngles();
		assertTrue(f.QueryPose().QueryPoseAngles(angles));
		assertEquals(-16.1, angles.yaw, 0.1);
		assertEquals(0, angles.pitch);
		int id = f.QueryUserID();
		process(120, 60);
		f = output.QueryFaceByID(id);
		f.QueryPose().QueryPoseAngles(angles);
		assertEquals(16.1, angles.yaw, 0.1);
		double[] matrix = new double[9];
		assertTrue(f.QueryPose().QueryRotationMatrix(matrix));
		assertEquals(Math.sin(Math.toRadians(angles.yaw)), matrix[2], 1e-6);
	}

	@Test
	public void givesOnlyThePartsThatAreEnabled() {
		assertEquals(pxcmStatus.PXCM_STATUS_DATA_UNAVAILABLE, output.Update());
		config.detection.isEnabled = config.landmarks.isEnabled = true;
		config.landmarks.maxTrackedFaces = 1;
		config.QueryExpressions().Enable();
		process(40, 60, 120, 60);
		PXCMFaceData.Face[] faces = output.QueryFaces(new int[1]);
		assertEquals(2, faces.length);
		assertNull(faces[0].QueryExpressions(), "not applied yet");

		assertEquals(OK, config.ApplyChanges());
		process(40, 60, 120, 60);
		faces = output.QueryFaces(new int[1]);
		assertNotNull(faces[0].QueryLandmarks());
		assertNull(faces[1].QueryLandmarks());
		assertNull(faces[0].QueryPose());
		assertNull(faces[0].QueryPulse());
		assertNull(faces[0].QueryRecognition());
		assertNull(output.QueryRecognitionModule());
		assertFalse(faces[0].QueryExpressions().QueryExpression(PXCMFaceData.ExpressionsData.FaceExpression.EXPRESSION_SMILE,
				new PXCMFaceData.ExpressionsData.FaceExpressionResult()));

		config.RestoreDefaults();
		assertFalse(config.QueryExpressions().IsEnabled());
		assertEquals(OK, config.Update());
		assertTrue(config.QueryExpressions().IsEnabled());
		config.detection.maxTrackedFaces = -1;
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, config.ApplyChanges());
		config.detection.maxTrackedFaces = 1;
		assertEquals(OK, config.ApplyChanges());
		process(40, 60, 120, 60);
		assertEquals(1, output.QueryNumberOfDetectedFaces());
	}

	@Test
	public void registersUsersByFace() {
		PXCMFaceConfiguration.RecognitionConfiguration recognition = config.QueryRecognition();
		recognition.Enable();
		config.ApplyChanges();
		process(40, 60, 120, 60);
		PXCMFaceData.RecognitionData first = output.QueryFaceByIndex(0).QueryRecognition();
		assertFalse(first.IsRegistered());
		int user = first.RegisterUser();
		assertEquals(user, first.QueryUserID());
		process(40, 60, 120, 60);
		assertEquals(user, output.QueryFaceByIndex(0).QueryRecognition().QueryUserID());
		assertEquals(-1, output.QueryFaceByIndex(1).QueryRecognition().QueryUserID());

		PXCMFaceData.RecognitionModuleData database = output.QueryRecognitionModule();
		byte[] buffer = new byte[database.QueryDatabaseSize()];
		assertTrue(database.QueryDatabaseBuffer(buffer));
		database.UnregisterUserByID(user);
		assertFalse(output.QueryFaceByIndex(0).QueryRecognition().IsRegistered());
		recognition.SetDatabaseBuffer(buffer, buffer.length);
		process(40, 60, 120, 60);
		assertEquals(user, output.QueryFaceByIndex(0).QueryRecognition().QueryUserID());

		PXCMFaceConfiguration.RecognitionConfiguration.RecognitionStorageDesc desc =
				new PXCMFaceConfiguration.RecognitionConfiguration.RecognitionStorageDesc();
		desc.maxUsers = 1;
		assertEquals(OK, recognition.CreateStorage("one", desc));
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, recognition.CreateStorage("one", desc));
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, recognition.UseStorage("none"));
		assertEquals(OK, recognition.UseStorage("one"));
		assertEquals(-1, output.QueryFaceByIndex(1).QueryRecognition().RegisterUser(), "the storage is full");
		assertEquals(OK, recognition.DeleteStorage("one"));
		assertEquals(pxcmStatus.PXCM_STATUS_DATA_UNAVAILABLE, recognition.QueryActiveStorage(desc));

		recognition.SetRegistrationMode(
				PXCMFaceConfiguration.RecognitionConfiguration.RecognitionRegistrationMode.REGISTRATION_MODE_CONTINUOUS);
		config.ApplyChanges();
		process(40, 60, 120, 60);
		assertTrue(output.QueryFaceByIndex(1).QueryRecognition().IsRegistered());
	}

	@Test
	public void firesTheAlertsThatAreEnabled() {
		List<AlertType> fired = new ArrayList<>();
		PXCMFaceConfiguration.AlertHandler handler = alert -> fired.add(alert.label);
		assertEquals(OK, config.SubscribeAlert(handler));
		process(40, 60);
		assertEquals(0, output.QueryFiredAlertsNumber());

		config.EnableAlert(AlertType.ALERT_NEW_FACE_DETECTED);
		config.EnableAlert(AlertType.ALERT_FACE_OUT_OF_FOV);
		config.EnableAlert(AlertType.ALERT_FACE_LOST);
		config.ApplyChanges();
		process(40, 60, 150, 60);
		int id = output.QueryFaceByIndex(1).QueryUserID();
		PXCMFaceData.AlertData data = new PXCMFaceData.AlertData();
		assertTrue(output.IsAlertFiredByFace(AlertType.ALERT_FACE_OUT_OF_FOV, id, data));
		process(40, 60);
		assertTrue(output.IsAlertFired(AlertType.ALERT_FACE_LOST, data));
		assertEquals(id, data.faceId);
		assertEquals(List.of(AlertType.ALERT_NEW_FACE_DETECTED, AlertType.ALERT_FACE_OUT_OF_FOV, AlertType.ALERT_FACE_LOST), fired);
		assertEquals("ALERT_FACE_LOST", output.QueryAlertNameByID(AlertType.ALERT_FACE_LOST));

		assertEquals(OK, config.UnsubscribeAlert(handler));
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, config.UnsubscribeAlert(handler));
		config.DisableAllAlerts();
		assertFalse(config.IsAlertEnabled(AlertType.ALERT_FACE_LOST));
	}
}
