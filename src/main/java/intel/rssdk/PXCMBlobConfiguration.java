/*
 * Exposes the blob-tracking settings of a native object as Java getter and setter pairs. Each
 * public method passes the handle `instance`, inherited from PXCMBase and set by the
 * package-private constructor, to a private static native function and returns that function's
 * result unchanged. The Java side keeps no settings of its own, so every read and write goes
 * through that handle. Callers get an object from PXCMBlobModule.CreateActiveConfiguration,
 * because the class has no public constructor.
 */
package intel.rssdk;

public class PXCMBlobConfiguration extends PXCMBase {

	/**
	 * Class identifier constant; nothing in this class reads it.
	 */
	public static final int CUID = 0x47434D42;
	/**
	 * The natives are static and take the handle as an argument, so the Java layer passes whatever
	 * handle it holds, including 0, without checking it first.
	 */
	private static native pxcmStatus PXCMBlobConfiguration_ApplyChanges(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_RestoreDefaults(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_Update(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_SetSegmentationSmoothing(long instance, float value);
	private static native float PXCMBlobConfiguration_QuerySegmentationSmoothing(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_SetContourSmoothing(long instance, float value);
	private static native float PXCMBlobConfiguration_QueryContourSmoothing(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_SetMaxBlobs(long instance, int value);
	private static native int PXCMBlobConfiguration_QueryMaxBlobs(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_SetMaxDistance(long instance, float value);
	private static native float PXCMBlobConfiguration_QueryMaxDistance(long instance);	
	private static native pxcmStatus PXCMBlobConfiguration_SetMaxObjectDepth(long instance, float value);
	private static native float PXCMBlobConfiguration_QueryMaxObjectDepth(long instance);	
	private static native pxcmStatus PXCMBlobConfiguration_SetMinPixelCount(long instance, int value);
	private static native int PXCMBlobConfiguration_QueryMinPixelCount(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_EnableSegmentationImage(long instance, boolean value);
	private static native boolean PXCMBlobConfiguration_IsSegmentationImageEnabled(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_EnableContourExtraction(long instance, boolean value);
	private static native boolean PXCMBlobConfiguration_IsContourExtractionEnabled(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_SetMinContourSize(long instance, int value);	
	private static native int PXCMBlobConfiguration_QueryMinContourSize(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_EnableStabilizer(long instance, boolean value);
	private static native boolean PXCMBlobConfiguration_IsStabilizerEnabled(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_SetMaxPixelCount(long instance, int value);
	private static native int PXCMBlobConfiguration_QueryMaxPixelCount(long instance);	
	private static native pxcmStatus PXCMBlobConfiguration_SetMaxBlobArea(long instance, float value);
	private static native float PXCMBlobConfiguration_QueryMaxBlobArea(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_SetMinBlobArea(long instance, float value);
	private static native float PXCMBlobConfiguration_QueryMinBlobArea(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_SetBlobSmoothing(long instance, float value);	
	private static native float PXCMBlobConfiguration_QueryBlobSmoothing(long instance);
	private static native pxcmStatus PXCMBlobConfiguration_EnableColorMapping(long instance, boolean value);
	private static native boolean PXCMBlobConfiguration_IsColorMappingEnabled(long instance);

	/**
	 * Returns the native status without inspecting it; callers detect failure by comparing it with
	 * pxcmStatus.PXCM_STATUS_NO_ERROR, as PXCMBlobData does.
	 */
	public pxcmStatus ApplyChanges() {
		return PXCMBlobConfiguration_ApplyChanges(instance);
	}
	
	public pxcmStatus RestoreDefaults() {
		return PXCMBlobConfiguration_RestoreDefaults(instance);
	}
	
	/**
	 * Like ApplyChanges and RestoreDefaults, this only forwards the handle; what the call changes
	 * is decided in native code.
	 */
	public pxcmStatus Update() {
		return PXCMBlobConfiguration_Update(instance);
	}
	
	/**
	 * Float setters pass the value through with no clamping and no NaN check, so any range rule is
	 * left to native code and shows up only in the returned status.
	 */
	public pxcmStatus SetSegmentationSmoothing(float value) {
		return PXCMBlobConfiguration_SetSegmentationSmoothing(instance, value);
	}
	
	/**
	 * Query methods return a bare primitive with no status, so in Java a failed native read cannot
	 * be told apart from a real value.
	 */
	public float QuerySegmentationSmoothing() {
		return PXCMBlobConfiguration_QuerySegmentationSmoothing(instance);
	}
	
	public pxcmStatus SetContourSmoothing(float value) {
		return PXCMBlobConfiguration_SetContourSmoothing(instance, value);
	}
	
	public float QueryContourSmoothing() {
		return PXCMBlobConfiguration_QueryContourSmoothing(instance);
	}
	
	/**
	 * Integer limits are forwarded as plain ints, so a zero or negative count reaches native code
	 * unchanged.
	 */
	public pxcmStatus SetMaxBlobs(int value) {
		return PXCMBlobConfiguration_SetMaxBlobs(instance, value);
	}
	
	public int QueryMaxBlobs() {
		return PXCMBlobConfiguration_QueryMaxBlobs(instance);
	}
	
	public pxcmStatus SetMaxDistance(float value) {
		return PXCMBlobConfiguration_SetMaxDistance(instance, value);
	}
	
	public float QueryMaxDistance() {
		return PXCMBlobConfiguration_QueryMaxDistance(instance);
	}
	
	public pxcmStatus SetMaxObjectDepth(float value) {
		return PXCMBlobConfiguration_SetMaxObjectDepth(instance, value);
	}
	
	public float QueryMaxObjectDepth() {
		return PXCMBlobConfiguration_QueryMaxObjectDepth(instance);
	}
	
	/**
	 * The minimum and maximum pixel counts are set by separate calls, and Java does not check that
	 * the minimum stays at or below the maximum; setting min 500 and max 100 is passed on as
	 * given.
	 */
	public pxcmStatus SetMinPixelCount(int value) {
		return PXCMBlobConfiguration_SetMinPixelCount(instance, value);
	}
	
	public int QueryMinPixelCount() {
		return PXCMBlobConfiguration_QueryMinPixelCount(instance);
	}
	
	/**
	 * Boolean toggles send true or false straight to the native flag, and the paired Is method
	 * reads the flag through the same handle.
	 */
	public pxcmStatus EnableSegmentationImage(boolean value) {
		return PXCMBlobConfiguration_EnableSegmentationImage(instance, value);
	}
	
	public boolean IsSegmentationImageEnabled() {
		return PXCMBlobConfiguration_IsSegmentationImageEnabled(instance);
	}
	
	public pxcmStatus EnableContourExtraction(boolean value) {
		return PXCMBlobConfiguration_EnableContourExtraction(instance, value);
	}
	
	public boolean IsContourExtractionEnabled() {
		return PXCMBlobConfiguration_IsContourExtractionEnabled(instance);
	}
	
	public pxcmStatus SetMinContourSize(int value) {
		return PXCMBlobConfiguration_SetMinContourSize(instance, value);
	}

	public int QueryMinContourSize() {
		return PXCMBlobConfiguration_QueryMinContourSize(instance);
	}
	
	public pxcmStatus EnableStabilizer(boolean value) {
		return PXCMBlobConfiguration_EnableStabilizer(instance, value);
	}
	
	public boolean IsStabilizerEnabled() {
		return PXCMBlobConfiguration_IsStabilizerEnabled(instance);
	}
	
	public pxcmStatus SetMaxPixelCount(int value) {
		return PXCMBlobConfiguration_SetMaxPixelCount(instance, value);
	}

	public int QueryMaxPixelCount() {
		return PXCMBlobConfiguration_QueryMaxPixelCount(instance);
	}
	
	/**
	 * Like the pixel counts, the maximum and minimum blob areas are set independently, with no
	 * ordering check in Java.
	 */
	public pxcmStatus SetMaxBlobArea(float value) {
		return PXCMBlobConfiguration_SetMaxBlobArea(instance, value);
	}

	public float QueryMaxBlobArea() {
		return PXCMBlobConfiguration_QueryMaxBlobArea(instance);
	}
	
	public pxcmStatus SetMinBlobArea(float value) {
		return PXCMBlobConfiguration_SetMinBlobArea(instance, value);
	}
	
	public float QueryMinBlobArea() {
		return PXCMBlobConfiguration_QueryMinBlobArea(instance);
	}
	
	public pxcmStatus SetBlobSmoothing(float value) {
		return PXCMBlobConfiguration_SetBlobSmoothing(instance, value);
	}
	
	public float QueryBlobSmoothing() {
		return PXCMBlobConfiguration_QueryBlobSmoothing(instance);
	}
	
	public pxcmStatus EnableColorMapping(boolean value) {
		return PXCMBlobConfiguration_EnableColorMapping(instance, value);
	}

	public boolean IsColorMappingEnabled() {
		return PXCMBlobConfiguration_IsColorMappingEnabled(instance);
	}
	

	/**
	 * Package-private, so only code in intel.rssdk can wrap a native handle; PXCMBlobModule does
	 * this and passes false for the tracking flag.
	 */
	PXCMBlobConfiguration(long instance, boolean trackingStatus) {
		super(instance, trackingStatus);
	}

}
