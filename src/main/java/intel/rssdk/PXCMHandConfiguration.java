/*
 * Wraps a native hand-tracking configuration object, identified by the handle held in the
 * inherited instance field. Each public method passes that handle and its own arguments to a
 * matching static native method and returns the result unchanged. Setters and Enable/Disable calls
 * return a pxcmStatus, and queries return plain values. QueryTrackingBounds is the exception: it
 * copies boxed results into arrays the caller supplies. The two Subscribe methods hand a listener,
 * plus a freshly allocated data object, to the native side, and the Unsubscribe methods later pass
 * the same listener reference back.
 */
package intel.rssdk;

public class PXCMHandConfiguration extends PXCMBase {
	/**
	 * Class-wide identifier for this interface type, public and static so callers can compare
	 * against it without an instance; its value is not computed here, so keep it exactly as
	 * written.
	 */
	public static final int CUID = 0x47434148;

	/**
	 * Callback for alerts: the object given to SubscribeAlert receives AlertData through
	 * OnFiredAlert, and the same reference must be passed to UnsubscribeAlert to detach it.
	 */
	public interface AlertHandler {
		public void OnFiredAlert(PXCMHandData.AlertData current);
	}
	
	/**
	 * Callback for gestures, used like AlertHandler through SubscribeGesture and
	 * UnsubscribeGesture and receiving GestureData.
	 */
	public interface GestureHandler {
		public void OnFiredGesture(PXCMHandData.GestureData data);
	}
	
	/**
	 * Every native entry point is static and takes the object's handle explicitly as its first
	 * parameter, which is why each wrapper forwards instance rather than relying on the receiver.
	 */
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_ApplyChanges(long nativeImpl);
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_RestoreDefaults(long nativeImpl);
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_Update(long nativeImpl);

	/**
	 * The status is returned without being inspected here, so callers of this and every other
	 * pxcmStatus method must check it themselves; no exception is raised on failure.
	 */
	public pxcmStatus ApplyChanges() {
		return PXCMHandConfiguration_ApplyChanges(instance);
	}
	
	public pxcmStatus RestoreDefaults() {
		return PXCMHandConfiguration_RestoreDefaults(instance);
	}
	
	public pxcmStatus Update() {
		return PXCMHandConfiguration_Update(instance);
	}

	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_ResetTracking(long nativeImpl);

	/**
	 * Forwards to native with no arguments beyond the handle.
	 */
	public pxcmStatus ResetTracking() {
		return PXCMHandConfiguration_ResetTracking(instance);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_SetUserName(long nativeImpl, String userName);

	/**
	 * The string goes to native as given; a null or empty name is not rejected on the Java side.
	 */
	public pxcmStatus SetUserName(String userName) {
		return PXCMHandConfiguration_SetUserName(instance, userName);
	}
	
	@SuppressWarnings("unused")
	private static native String PXCMHandConfiguration_QueryUserName(long nativeImpl);

	public String QueryUserName() {
		return PXCMHandConfiguration_QueryUserName(instance);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_EnableJointSpeed(
			long nativeImpl, PXCMHandData.JointType jointType, PXCMHandData.JointSpeedType jointSpeedType,
			int speedThreshold);

	/**
	 * Joint, speed type and integer threshold are forwarded with no Java-side range check, so any
	 * int, including zero or negative values, reaches native.
	 */
	public pxcmStatus EnableJointSpeed(PXCMHandData.JointType jointType, PXCMHandData.JointSpeedType jointSpeedType,
			   int speedThreshold){
		return PXCMHandConfiguration_EnableJointSpeed(instance, jointType, jointSpeedType, speedThreshold);
	}

	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_DisableJointSpeed(
			long nativeImpl, PXCMHandData.JointType jointType);

	/**
	 * Takes only the joint type, unlike EnableJointSpeed, which also needs a speed type and
	 * threshold.
	 */
	public pxcmStatus DisableJointSpeed(
			PXCMHandData.JointType jointType){
		return PXCMHandConfiguration_DisableJointSpeed(instance, jointType);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_SetTrackingBounds(long nativeImpl,
			float x, float y, float z, float radius);
	
	/**
	 * The centre coordinates and radius are forwarded unvalidated, and a negative or zero radius
	 * is not rejected here.
	 */
	public pxcmStatus SetTrackingBounds(float x, float y, float z, float radius) {
		return PXCMHandConfiguration_SetTrackingBounds(instance, x, y, z, radius);
	}

	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_QueryTrackingBounds(long nativeImpl,
			PXCMBoxedData x, PXCMBoxedData y, PXCMBoxedData z, PXCMBoxedData radius);
	
	/**
	 * Each array must be non-null with length at least 1; only index 0 is written, and a shorter
	 * array throws ArrayIndexOutOfBoundsException after the native call has already run.
	 */
	public pxcmStatus QueryTrackingBounds(float[] x, float[] y, float z[], float[] radius) {
		PXCMBoxedData x1, y1, z1, radius1;
		x1 = new PXCMBoxedData();
		y1 = new PXCMBoxedData();
		z1 = new PXCMBoxedData();
		radius1 = new PXCMBoxedData();
		
		// Native fills the four boxes; the copies below run whatever the status is, so on failure
		// the arrays still receive whatever the boxes hold, and status should be checked before
		// the values are trusted.
		pxcmStatus status = PXCMHandConfiguration_QueryTrackingBounds(instance, x1, y1, z1, radius1);
		
		x[0] = x1.floatValue;
		y[0] = y1.floatValue;
		z[0] = z1.floatValue;
		radius[0] = radius1.floatValue;
		
		return status;
	}

	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_SetTrackingMode(
			long nativeImpl, PXCMHandData.TrackingModeType trackingMode);

	/**
	 * Sets a mode, while QueryTrackingMode reads one back and IsTrackingModeEnabled tests a given
	 * mode.
	 */
	public pxcmStatus SetTrackingMode(PXCMHandData.TrackingModeType trackingMode){
		return PXCMHandConfiguration_SetTrackingMode(instance, trackingMode);
	}

	@SuppressWarnings("unused")
	private static native PXCMHandData.TrackingModeType PXCMHandConfiguration_QueryTrackingMode(
			long nativeImpl);

	public PXCMHandData.TrackingModeType QueryTrackingMode(){
		return PXCMHandConfiguration_QueryTrackingMode(instance);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_SetSmoothingValue(long nativeImpl,
			float smoothingValue);
	
	/**
	 * The float is passed through unchecked, so any range limit is left to the native side.
	 */
	public pxcmStatus SetSmoothingValue(float smoothingValue) {
		return PXCMHandConfiguration_SetSmoothingValue(instance, smoothingValue);
	}

	@SuppressWarnings("unused")
	private static native float PXCMHandConfiguration_QuerySmoothingValue(long nativeImpl);
	
	public float QuerySmoothingValue() {
		return PXCMHandConfiguration_QuerySmoothingValue(instance);
	}

	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_EnableStabilizer(long nativeImpl,
			boolean enable);
	
	/**
	 * This boolean setter and IsStabilizerEnabled form a pair; the other Enable/Is pairs below
	 * follow the same pattern.
	 */
	public pxcmStatus EnableStabilizer(boolean enable) {
		return PXCMHandConfiguration_EnableStabilizer(instance, enable);
	}

	@SuppressWarnings("unused")
	private static native boolean PXCMHandConfiguration_IsStabilizerEnabled(long nativeImpl);
	
	public boolean IsStabilizerEnabled() {
		return PXCMHandConfiguration_IsStabilizerEnabled(instance);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_EnableNormalizedJoints(long nativeImpl,
			boolean enable);
	
	public pxcmStatus EnableNormalizedJoints(boolean enable) {
		return PXCMHandConfiguration_EnableNormalizedJoints(instance, enable);
	}
	
	@SuppressWarnings("unused")
	private static native boolean PXCMHandConfiguration_IsNormalizedJointsEnabled(long nativeImpl);
	
	public boolean IsNormalizedJointsEnabled() {
		return PXCMHandConfiguration_IsNormalizedJointsEnabled(instance);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_EnableSegmentationImage(long nativeImpl,
			boolean enable);
	
	public pxcmStatus EnableSegmentationImage(boolean enable) {
		return PXCMHandConfiguration_EnableSegmentationImage(instance, enable);
	}
	
	@SuppressWarnings("unused")
	private static native boolean PXCMHandConfiguration_IsSegmentationImageEnabled(long nativeImpl);
	
	public boolean IsSegmentationImageEnabled() {
		return PXCMHandConfiguration_IsSegmentationImageEnabled(instance);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_SetDefaultAge(long nativeImpl, int age);
	
	/**
	 * The age is an int forwarded without bounds checking; QueryDefaultAge reads it back.
	 */
	public pxcmStatus SetDefaultAge(int age) {
		return PXCMHandConfiguration_SetDefaultAge(instance, age);
	}
	
	@SuppressWarnings("unused")
	private static native int PXCMHandConfiguration_QueryDefaultAge(long nativeImpl);
	
	public int QueryDefaultAge() {
		return PXCMHandConfiguration_QueryDefaultAge(instance);
	}
	
	@SuppressWarnings("unused")
	private static native boolean PXCMHandConfiguration_IsTrackingModeEnabled(
			long nativeImpl, PXCMHandData.TrackingModeType trackingMode);

	/**
	 * Unlike QueryTrackingMode, this takes the mode to test and returns a yes/no answer for that
	 * mode.
	 */
	public boolean IsTrackingModeEnabled(PXCMHandData.TrackingModeType trackingMode){
		return PXCMHandConfiguration_IsTrackingModeEnabled(instance,
				trackingMode);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_EnableTrackedJoints(long nativeImpl,
			boolean enable);
	
	public pxcmStatus EnableTrackedJoints(boolean enable) {
		return PXCMHandConfiguration_EnableTrackedJoints(instance, enable);
	}
	
	@SuppressWarnings("unused")
	private static native boolean PXCMHandConfiguration_IsTrackedJointsEnabled(long nativeImpl);
	
	public boolean IsTrackedJointsEnabled() {
		return PXCMHandConfiguration_IsTrackedJointsEnabled(instance);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_EnableAlert(long nativeImpl, PXCMHandData.AlertType alertType);
	
	/**
	 * Alert methods act either on one AlertType or, in the All variants, on every type at once.
	 */
	public pxcmStatus EnableAlert(PXCMHandData.AlertType alertType) {
		return PXCMHandConfiguration_EnableAlert(instance, alertType);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_EnableAllAlerts(long nativeImpl);
	
	public pxcmStatus EnableAllAlerts() {
		return PXCMHandConfiguration_EnableAllAlerts(instance);
	}
	
	@SuppressWarnings("unused")
	private static native boolean PXCMHandConfiguration_IsAlertEnabled(long nativeImpl, PXCMHandData.AlertType alertType);
	
	public boolean IsAlertEnabled(PXCMHandData.AlertType alertType) {
		return PXCMHandConfiguration_IsAlertEnabled(instance, alertType);
	}

	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_DisableAlert(long nativeImpl, PXCMHandData.AlertType alertType);
	
	public pxcmStatus DisableAlert(PXCMHandData.AlertType alertType) {
		return PXCMHandConfiguration_DisableAlert(instance, alertType);
	}

	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_DisableAllAlerts(long nativeImpl);
	
	public pxcmStatus DisableAllAlerts() {
		return PXCMHandConfiguration_DisableAllAlerts(instance);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_SubscribeAlert(long nativeImpl, AlertHandler handler,
			PXCMHandData.AlertData alertData);
	
	/**
	 * Each call allocates its own AlertData and passes it with the handler, so subscribing the
	 * same handler twice passes two separate data objects.
	 */
	public pxcmStatus SubscribeAlert(AlertHandler handler) {
		PXCMHandData.AlertData alertData = new PXCMHandData.AlertData();
		return PXCMHandConfiguration_SubscribeAlert(instance, handler, alertData);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_UnsubscribeAlert(long nativeImpl,
			AlertHandler handler);
	
	/**
	 * Only the handler reference is passed, so the caller must keep the instance it subscribed in
	 * order to remove it.
	 */
	public pxcmStatus UnsubscribeAlert(AlertHandler handler) {
		return PXCMHandConfiguration_UnsubscribeAlert(instance, handler);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_LoadGesturePack(long nativeImpl,
			String packName);
	
	/**
	 * The pack name goes to native unchecked; the result of loading is reported only through the
	 * status.
	 */
	public pxcmStatus LoadGesturePack(String packName){
		return PXCMHandConfiguration_LoadGesturePack(instance, packName);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_UnloadGesturePack(long nativeImpl,
			String packName);
	
	public pxcmStatus UnloadGesturePack(String packName) {
		return PXCMHandConfiguration_UnloadGesturePack(instance, packName);
	}

	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_UnloadAllGesturesPacks(long nativeImpl);
	
	/**
	 * Takes no name, so it needs no list of packs kept on the Java side.
	 */
	public pxcmStatus UnloadAllGesturesPacks() {
		return PXCMHandConfiguration_UnloadAllGesturesPacks(instance);
	}

	@SuppressWarnings("unused")
	private static native int PXCMHandConfiguration_QueryGesturesTotalNumber(long nativeImpl);
	
	/**
	 * Returns a plain int from native and can be used together with QueryGestureNameByIndex to
	 * walk gestures by index.
	 */
	public int QueryGesturesTotalNumber() {
		return PXCMHandConfiguration_QueryGesturesTotalNumber(instance);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_QueryGestureNameByIndex(long nativeImpl,
			int index, String[] gestureName);
	
	/**
	 * The caller supplies the output array, and this method neither allocates it nor checks its
	 * length; check the returned status before reading a name from it.
	 */
	public pxcmStatus QueryGestureNameByIndex(int index, String[] gestureName) {
		return PXCMHandConfiguration_QueryGestureNameByIndex(instance, index, gestureName);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_EnableGesture(long nativeImpl,
			String gestureName, boolean enableAll);
	
	/**
	 * Name and enableAll flag are forwarded as given; the single-argument overload below fixes the
	 * flag to false.
	 */
	public pxcmStatus EnableGesture(String gestureName, boolean enableAll) {
		return PXCMHandConfiguration_EnableGesture(instance, gestureName, enableAll);
	}
	
	/**
	 * Convenience overload that is equivalent to EnableGesture(gestureName, false).
	 */
	public pxcmStatus EnableGesture(String gestureName) {
		return EnableGesture(gestureName, false);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_EnableAllGestures(long nativeImpl,
			boolean enableAll);
	
	public pxcmStatus EnableAllGestures(boolean enableAll) {
		return PXCMHandConfiguration_EnableAllGestures(instance, enableAll);
	}
	
	/**
	 * Convenience overload that is equivalent to EnableAllGestures(false).
	 */
	public pxcmStatus EnableAllGestures() {
		return EnableAllGestures(false);
	}
	
	@SuppressWarnings("unused")
	private static native boolean PXCMHandConfiguration_IsGestureEnabled(long nativeImpl,
			String gestureName);
	
	/**
	 * Returns native's boolean directly, with no status, so a lookup failure cannot be told apart
	 * from a gesture that is disabled.
	 */
	public boolean IsGestureEnabled(String gestureName) {
		return PXCMHandConfiguration_IsGestureEnabled(instance, gestureName);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_DisableGesture(long nativeImpl,
			String gestureName);
	
	public pxcmStatus DisableGesture(String gestureName) {
		return PXCMHandConfiguration_DisableGesture(instance, gestureName);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_DisableAllGestures(long nativeImpl);
	
	public pxcmStatus DisableAllGestures() {
		return PXCMHandConfiguration_DisableAllGestures(instance);
	}

	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_SubscribeGesture(long nativeImpl, GestureHandler handler,
			PXCMHandData.GestureData data);
	
	/**
	 * Like SubscribeAlert, each call allocates a new GestureData that goes to native alongside the
	 * handler.
	 */
	public pxcmStatus SubscribeGesture(GestureHandler handler) {
		PXCMHandData.GestureData data = new PXCMHandData.GestureData();
		return PXCMHandConfiguration_SubscribeGesture(instance, handler, data);
	}
	
	@SuppressWarnings("unused")
	private static native pxcmStatus PXCMHandConfiguration_UnsubscribeGesture(long nativeImpl,
			GestureHandler handler);
	
	/**
	 * Pass the same handler reference that was given to SubscribeGesture.
	 */
	public pxcmStatus UnsubscribeGesture(GestureHandler handler) {
		return PXCMHandConfiguration_UnsubscribeGesture(instance, handler);
	}
	
	/**
	 * Package-private, so only code in intel.rssdk can build one; the handle and ownership flag go
	 * straight to PXCMBase.
	 */
	PXCMHandConfiguration(long instance, boolean is_owner) {
		super(instance, is_owner);
	}
}
