/*
 * Java-side wrappers over face-tracking results held in native memory. PXCMFaceData carries a
 * native handle inherited from PXCMBase, and its lookup methods turn further native handles into
 * Face wrappers. A Face hands out its per-feature data wrappers the same way. Each such wrapper
 * stores only its handle and forwards every call to a static native method, passing the handle
 * first. Results come back either as return values or through caller-supplied holder objects and
 * arrays that the native side writes into, which is the role of the plain classes with public
 * fields.
 */
package intel.rssdk;

public class PXCMFaceData extends PXCMBase {
	public static final int CUID = 0x54414446;
	/**
	 * LANDMARK_NOT_NAMED is the alias a new LandmarkPointSource starts with, so a point whose
	 * alias was never filled in reads as unnamed.
	 */
	public enum LandmarkType {
		LANDMARK_NOT_NAMED,
		
		LANDMARK_EYE_RIGHT_CENTER,
		LANDMARK_EYE_LEFT_CENTER,
		
		LANDMARK_EYELID_RIGHT_TOP,
		LANDMARK_EYELID_RIGHT_BOTTOM,
		LANDMARK_EYELID_RIGHT_RIGHT,
		LANDMARK_EYELID_RIGHT_LEFT,
		
		LANDMARK_EYELID_LEFT_TOP,
		LANDMARK_EYELID_LEFT_BOTTOM,
		LANDMARK_EYELID_LEFT_RIGHT,
		LANDMARK_EYELID_LEFT_LEFT,
		
		LANDMARK_EYEBROW_RIGHT_CENTER,
		LANDMARK_EYEBROW_RIGHT_RIGHT,
		LANDMARK_EYEBROW_RIGHT_LEFT,
		
		LANDMARK_EYEBROW_LEFT_CENTER,
		LANDMARK_EYEBROW_LEFT_RIGHT,
		LANDMARK_EYEBROW_LEFT_LEFT,
		
		LANDMARK_NOSE_TIP,
		LANDMARK_NOSE_TOP,
		LANDMARK_NOSE_BOTTOM,
		LANDMARK_NOSE_RIGHT,
		LANDMARK_NOSE_LEFT,	
		
		LANDMARK_LIP_RIGHT,
		LANDMARK_LIP_LEFT,
		
		LANDMARK_UPPER_LIP_CENTER,
		LANDMARK_UPPER_LIP_RIGHT,
		LANDMARK_UPPER_LIP_LEFT,		
	
		LANDMARK_LOWER_LIP_CENTER,	
		LANDMARK_LOWER_LIP_RIGHT,
		LANDMARK_LOWER_LIP_LEFT,	
		
		LANDMARK_FACE_BORDER_TOP_RIGHT,	
		
		LANDMARK_FACE_BORDER_TOP_LEFT,
		LANDMARK_CHIN
	};
	
	/**
	 * Each constant carries a distinct single-bit value, e.g. LANDMARK_GROUP_NOSE is 0x10 (bit 4)
	 * and LANDMARK_GROUP_JAW is 0x40 (bit 6). The group methods in LandmarksData pass the enum
	 * constant itself to native code, not this int.
	 */
	public enum LandmarksGroupType {
		LANDMARK_GROUP_LEFT_EYE(0x00000001),
		LANDMARK_GROUP_RIGHT_EYE(0x00000002),
		LANDMARK_GROUP_RIGHT_EYEBROW(0x00000004),
		LANDMARK_GROUP_LEFT_EYEBROW(0x00000008),
		LANDMARK_GROUP_NOSE(0x00000010),
		LANDMARK_GROUP_MOUTH(0x00000020),
		LANDMARK_GROUP_JAW(0x00000040);
		public int value;
		LandmarksGroupType(int i) {
			value = i;
		}
	};
	
	/**
	 * Identifies a landmark both by a numeric index and by a named alias; a new instance starts at
	 * index 0 with the unnamed alias.
	 */
	public static class LandmarkPointSource {
		public int   index;
		public LandmarkType alias;
		public LandmarkPointSource() {
			index = 0;
			alias = LandmarkType.LANDMARK_NOT_NAMED;
		}
	}
	/**
	 * Holder for the landmark queries. The constructor allocates source, world and image so that
	 * every object field of a fresh point is non-null; the two confidence ints stay 0 until a
	 * query writes them.
	 */
	public static class LandmarkPoint {
		public LandmarkPointSource source;
		public int confidenceImage;
		public int confidenceWorld;
		public PXCMPoint3DF32  world;
		public PXCMPointF32  image;
		public LandmarkPoint() {
			source = new LandmarkPointSource();
			world = new PXCMPoint3DF32();
			image = new PXCMPointF32();
		}
	}
	public static class HeadPosition {
		public PXCMPoint3DF32  headCenter;
		public int confidence;
		public HeadPosition() {
			headCenter = new PXCMPoint3DF32();
		}
	}
	public static class PoseEulerAngles {
		public float yaw;
		public float pitch;
		public float roll;
	}
	public static class PoseQuaternion {
		public float x;
		public float y;
		public float z;
		public float w;
	}
	/**
	 * Built by Face.QueryDetection only when the native handle is non-zero.
	 */
	public static class DetectionData {
		private long instance;
		private static native boolean  PXCMFaceData_DetectionData_QueryFaceAverageDepth(long instance,PXCMBoxedData r);
		/**
		 * The native call reports success and the depth separately, the depth through a boxed
		 * value. Only on true is the float copied into average_depth[0], so the caller must pass
		 * an array of length at least one and must ignore its contents on false.
		 */
		public boolean  QueryFaceAverageDepth(float[] average_depth) {
			PXCMBoxedData r = new PXCMBoxedData();
			boolean  res = PXCMFaceData_DetectionData_QueryFaceAverageDepth(instance,r);
			if (res) 
			{
				average_depth[0] = r.floatValue;
				return true;
			}
			return false;
		}
		private static native boolean PXCMFaceData_DetectionData_QueryBoundingRect(long instance,PXCMRectI32 rect32dpoint);
		/**
		 * The caller-owned rectangle is passed straight to the native side to write into, and the
		 * boolean result is returned unchanged.
		 */
		public boolean QueryBoundingRect(PXCMRectI32 pxcmRectI32) {
			return PXCMFaceData_DetectionData_QueryBoundingRect(instance,pxcmRectI32);
		}
		public DetectionData(long instance) {
			this.instance = instance;
		}
	}
	/**
	 * QueryNumPoints and QueryNumPointsByGroup return the native int counts. QueryPoints and
	 * QueryPointsByGroup write into caller-supplied LandmarkPoint arrays, which are passed through
	 * unchanged along with their elements.
	 */
	public static class LandmarksData {
		private long instance;
		private static native int  PXCMFaceData_LandmarksData_QueryNumPoints(long instance);
		public int  QueryNumPoints() {
			return PXCMFaceData_LandmarksData_QueryNumPoints(instance);
		}
		private static native boolean PXCMFaceData_LandmarksData_QueryPoints(long instance,LandmarkPoint [] example);
		public boolean QueryPoints(LandmarkPoint [] example) {
			return PXCMFaceData_LandmarksData_QueryPoints(instance, example);
		}
		private static native boolean PXCMFaceData_LandmarksData_QueryPoint(long instance,int index, LandmarkPoint pt);
		public boolean QueryPoint(int index, LandmarkPoint pt) {
			return PXCMFaceData_LandmarksData_QueryPoint(instance, index, pt);
		}
		
		private static native int PXCMFaceData_LandmarksData_QueryNumPointsByGroup(long instance, LandmarksGroupType group);
		public int QueryNumPointsByGroup(LandmarksGroupType group) {
			return PXCMFaceData_LandmarksData_QueryNumPointsByGroup(instance, group);
		}
		private static native boolean PXCMFaceData_LandmarksData_QueryPointsByGroup(long instance, LandmarksGroupType group,LandmarkPoint [] pts);
		public boolean QueryPointsByGroup(LandmarksGroupType group,LandmarkPoint [] pts) {
			return PXCMFaceData_LandmarksData_QueryPointsByGroup(instance, group,pts);
		}
		private static native int PXCMFaceData_LandmarksData_QueryPointIndex(long instance,LandmarkType alias);
		public int QueryPointIndex(LandmarkType alias) {
			return PXCMFaceData_LandmarksData_QueryPointIndex(instance, alias);
		}
		
		public LandmarksData(long instance) {
			this.instance = instance;
		}
	}
	/**
	 * Each query passes a caller-owned holder or array to native code and returns the boolean
	 * result unchanged; QueryConfidence alone returns its value directly.
	 */
	public static class PoseData {
		private long instance;
		private static native boolean PXCMFaceData_PoseData_QueryPoseAngles(long instance,PoseEulerAngles angles);
		public boolean QueryPoseAngles(PoseEulerAngles angles) {
			return PXCMFaceData_PoseData_QueryPoseAngles(instance, angles);
		}
		private static native boolean PXCMFaceData_PoseData_QueryPoseQuaternion(long instance,PoseQuaternion quaternion);
		public boolean QueryPoseQuaternion(PoseQuaternion q) {
			return PXCMFaceData_PoseData_QueryPoseQuaternion(instance, q);
		}
		private static native boolean PXCMFaceData_PoseData_QueryHeadPosition(long instance,PXCMPoint3DF32 point);
		public boolean QueryHeadPosition(PXCMPoint3DF32 pos) {
			return PXCMFaceData_PoseData_QueryHeadPosition(instance, pos); 
		}
		private static native boolean PXCMFaceData_PoseData_QueryRotationMatrix(long instance,double [] p_matrix);
		public boolean QueryRotationMatrix(double [] p_matrix) {
			return PXCMFaceData_PoseData_QueryRotationMatrix(instance, p_matrix );
		}
		private static native int PXCMFaceData_PoseData_QueryConfidence(long instance);
		public int QueryConfidence() {
			return PXCMFaceData_PoseData_QueryConfidence(instance);
		}
		
		public PoseData(long instance) {
			this.instance = instance;
		}
	}
	/**
	 * Both the FaceExpression constant and a caller-owned FaceExpressionResult go to native code.
	 * The intensity in a new result is 0 until a query writes it.
	 */
	public static class ExpressionsData {
		private long instance;
		public enum FaceExpression {
			EXPRESSION_BROW_RAISER_LEFT,
			EXPRESSION_BROW_RAISER_RIGHT,
			EXPRESSION_BROW_LOWERER_LEFT,
			EXPRESSION_BROW_LOWERER_RIGHT,
			EXPRESSION_SMILE,
			EXPRESSION_KISS,
			EXPRESSION_MOUTH_OPEN,
			EXPRESSION_EYES_CLOSED_LEFT,
			EXPRESSION_EYES_CLOSED_RIGHT,
			EXPRESSION_HEAD_TURN_LEFT,
			EXPRESSION_HEAD_TURN_RIGHT,
			EXPRESSION_HEAD_UP,
			EXPRESSION_HEAD_DOWN,
			EXPRESSION_HEAD_TILT_LEFT,
			EXPRESSION_HEAD_TILT_RIGHT,
			EXPRESSION_EYES_TURN_LEFT,
			EXPRESSION_EYES_TURN_RIGHT,
			EXPRESSION_EYES_UP,
			EXPRESSION_EYES_DOWN,
			EXPRESSION_TONGUE_OUT,
			EXPRESSION_PUFF_RIGHT,
			EXPRESSION_PUFF_LEFT;
		}
		public static class FaceExpressionResult {
			public int intensity;
		}
		private static native boolean PXCMFaceData_ExpressionsData_QueryExpression(long instance,FaceExpression expression,FaceExpressionResult result);
		public boolean QueryExpression(FaceExpression expression,FaceExpressionResult result) {
			return PXCMFaceData_ExpressionsData_QueryExpression(instance, expression, result);
		}
		public ExpressionsData(long instance) {
			this.instance = instance;
		}
	}
	/**
	 * The heart rate comes back as a plain float, with no separate success flag in this wrapper.
	 */
	public static class PulseData {
		private long instance;
		private static native float PXCMFaceData_PulseData_QueryHeartRate(long instance);
		public float QueryHeartRate() {
			return PXCMFaceData_PulseData_QueryHeartRate(instance);
		}	
		public PulseData(long instance) {
			this.instance = instance;
		}
	}
	/**
	 * Every method forwards to native code using only this wrapper's handle, so registration state
	 * is read and changed per face handle rather than by an id passed in from Java.
	 */
	public static class RecognitionData {
		private long instance;
		private static native int PXCMFaceData_RecognitionData_RegisterUser(long instance);
		public int RegisterUser() {
			return PXCMFaceData_RecognitionData_RegisterUser(instance);
		}
		private static native void PXCMFaceData_RecognitionData_UnregisterUser(long instance);
		public void UnregisterUser() {
			PXCMFaceData_RecognitionData_UnregisterUser(instance);
		}
		private static native boolean PXCMFaceData_RecognitionData_IsRegistered(long instance);
		public  boolean IsRegistered() {
			return PXCMFaceData_RecognitionData_IsRegistered(instance);
		}
		private static native int PXCMFaceData_RecognitionData_QueryUserID(long instance);
		public int QueryUserID() {
			return PXCMFaceData_RecognitionData_QueryUserID(instance);
		}
		
		public RecognitionData(long instance) {
			this.instance = instance;
		}
	}
	/**
	 * Built by PXCMFaceData.QueryRecognitionModule. QueryDatabaseSize returns an int.
	 * QueryDatabaseBuffer writes into a caller-supplied byte array and returns the native boolean.
	 * UnregisterUserByID takes an explicit id instead of acting on a face handle.
	 */
	public static class RecognitionModuleData {
		private long instance;
		private static native int PXCMFaceData_RecognitionModuleData_QueryDatabaseSize(long instance);
		public int QueryDatabaseSize() {
			return PXCMFaceData_RecognitionModuleData_QueryDatabaseSize(instance);
		}
		private static native boolean PXCMFaceData_RecognitionModuleData_QueryDatabaseBuffer(long instance, byte [] buffer);
		public boolean QueryDatabaseBuffer(byte [] buffer) {
			return PXCMFaceData_RecognitionModuleData_QueryDatabaseBuffer(instance, buffer);
		}
		private static native void PXCMFaceData_RecognitionModuleData_UnregisterUserByID(long instance, int id);
		public void UnregisterUserByID(int id) {
			PXCMFaceData_RecognitionModuleData_UnregisterUserByID(instance, id);
		}
		
		public RecognitionModuleData(long instance) {
			this.instance = instance;
		}
	}
	/**
	 * Each Query method turns a native handle into the matching wrapper and maps handle 0 to null.
	 * Callers must therefore null-check the detection, landmark, pose, expression, recognition or
	 * pulse result before using it.
	 */
	public static class Face {
		private long instance;
		private static native int PXCMFaceData_Face_QueryUserID(long instance);
		public int QueryUserID() {
			return PXCMFaceData_Face_QueryUserID(instance);
		}
		private static native long PXCMFaceData_Face_QueryDetection(long instance);
		public DetectionData QueryDetection() {
			long result = PXCMFaceData_Face_QueryDetection(instance);
			return result == 0 ? null : new DetectionData(result);
		}
		private static native long PXCMFaceData_Face_QueryLandmarks(long instance);
		public LandmarksData QueryLandmarks() {
			long result = PXCMFaceData_Face_QueryLandmarks(instance);
			return result == 0 ? null : new LandmarksData(result);
		}
		private static native long PXCMFaceData_Face_QueryPose(long instance);
		public PoseData QueryPose() {
			long result = PXCMFaceData_Face_QueryPose(instance);
			return result == 0 ? null : new PoseData(result);
		}
		private static native long PXCMFaceData_Face_QueryExpressions(long instance);
		public ExpressionsData QueryExpressions() {
			long result = PXCMFaceData_Face_QueryExpressions(instance);
			return result == 0 ? null : new ExpressionsData(result);
		}
		private static native long PXCMFaceData_Face_QueryRecognition(long instance);
		public RecognitionData QueryRecognition() {
			long result = PXCMFaceData_Face_QueryRecognition(instance);
			return result == 0 ? null : new RecognitionData(result);
		}
		private static native long PXCMFaceData_Face_QueryPulse(long instance);
		public PulseData QueryPulse() {
			long result = PXCMFaceData_Face_QueryPulse(instance);
			return result == 0 ? null : new PulseData(result);
		}
		
		public Face(long instance) {
			this.instance = instance;
		}
	}
	private static native pxcmStatus PXCMFaceData_Update(long instance);
	public pxcmStatus Update() {
		return PXCMFaceData_Update(instance);
	}
	private static native long PXCMFaceData_QueryFrameTimestamp(long instance);
	public long QueryFrameTimestamp() {
		return PXCMFaceData_QueryFrameTimestamp(instance);
	}
	private static native int PXCMFaceData_QueryNumberOfDetectedFaces(long instance);
	public int QueryNumberOfDetectedFaces() {
		return PXCMFaceData_QueryNumberOfDetectedFaces(instance);
	}
	private static native long PXCMFaceData_QueryFaceByID(long instance,int id);
	/**
	 * QueryFaceByID and QueryFaceByIndex both map a zero handle to null rather than wrapping it.
	 */
	public Face QueryFaceByID(int id) {
		long result = PXCMFaceData_QueryFaceByID(instance, id);
		return result != 0 ? new Face(result) : null;
	}
	private static native long PXCMFaceData_QueryFaceByIndex(long instance, int index);
	public Face QueryFaceByIndex(int index) {
		long result = PXCMFaceData_QueryFaceByIndex(instance, index);
		return result != 0 ? new Face(result) : null;
	}
	private static native void PXCMFaceData_QueryFaces(long instance,long[] faces,PXCMBoxedData boxedData);
	/**
	 * Returns the faces as an array and their count through count[0], so count must have length at
	 * least one. The native call writes handles into a 128-slot buffer and the count into the
	 * boxed int. With a count of 0 this returns null and leaves count[0] at 0. Otherwise it wraps
	 * the first count handles, e.g. a count of 2 yields two Faces built from vec[0] and vec[1].
	 */
	public Face[] QueryFaces(int [] count) {
		PXCMBoxedData pxcmBoxedData = new PXCMBoxedData();
		long [] vec = new long[128];		
		PXCMFaceData_QueryFaces(instance,vec, pxcmBoxedData);
		count[0] = pxcmBoxedData.intValue;
		if(count[0] == 0) return null;
		Face[] faces = new Face[count[0]];
		for(int i = 0;i < count[0];i++)
			faces[i] = new Face(vec[i]); 
		return faces;
	}
	
	private static native long PXCMFaceData_QueryRecognitionModule(long instance);
	/**
	 * Null when native code returns a zero handle.
	 */
	public RecognitionModuleData QueryRecognitionModule() {
		long result = PXCMFaceData_QueryRecognitionModule(instance);
		return result == 0 ? null : new RecognitionModuleData(result);
	}
	/**
	 * Holder for the alert queries. The constructor zeroes timeStamp and faceId but leaves label
	 * null until a query fills it.
	 */
	public static class AlertData {
		public enum AlertType {
			ALERT_NEW_FACE_DETECTED,
			ALERT_FACE_OUT_OF_FOV,
			ALERT_FACE_BACK_TO_FOV,
			ALERT_FACE_OCCLUDED,
			ALERT_FACE_NO_LONGER_OCCLUDED,
			ALERT_FACE_LOST;
		}
		public AlertType label;
		public long timeStamp;	
		public int faceId;
		
		public AlertData() {
			timeStamp = 0;
			faceId = 0;
		}		
	}
	/**
	 * Pairs with QueryFiredAlertData, whose index is passed straight to native code along with the
	 * caller's AlertData to fill.
	 */
	private static native int PXCMFaceData_QueryFiredAlertsNumber(long instance);
	public int  QueryFiredAlertsNumber() {
		return PXCMFaceData_QueryFiredAlertsNumber(instance);
	}
	private static native pxcmStatus PXCMFaceData_QueryFiredAlertData(long instance,int index, AlertData pxcmAlertData);
	public pxcmStatus QueryFiredAlertData(int index, AlertData pxcmAlertData) {
		return PXCMFaceData_QueryFiredAlertData(instance,index, pxcmAlertData);
	}
	private static native String PXCMFaceData_QueryAlertNameByID(long instance,AlertData.AlertType alert);
	public String QueryAlertNameByID(AlertData.AlertType alert) {
		return PXCMFaceData_QueryAlertNameByID(instance, alert);
	}
	private static native boolean PXCMFaceData_IsAlertFired(long instance,AlertData.AlertType alert,AlertData pxcmAlertData);
	/**
	 * Both IsAlertFired variants hand the caller's AlertData to native code and return its
	 * boolean; the ByFace variant adds the face id to the lookup.
	 */
	public boolean IsAlertFired(AlertData.AlertType alert, AlertData pxcmAlertData) {
		return PXCMFaceData_IsAlertFired(instance, alert, pxcmAlertData);
	}
	private static native boolean PXCMFaceData_IsAlertFiredByFace(long instance,AlertData.AlertType alert,int faceId,AlertData pxcmAlertData);
	public boolean IsAlertFiredByFace(AlertData.AlertType alert, int faceId, AlertData pxcmAlertData) {
		return PXCMFaceData_IsAlertFiredByFace(instance, alert,faceId,pxcmAlertData);
	}
	/**
	 * The managed flag is forwarded to PXCMBase unchanged; PXCMFaceModule.CreateOutput builds
	 * instances with false.
	 */
	public PXCMFaceData(long instance,boolean managed) {
		super(instance,managed);
	}
}
