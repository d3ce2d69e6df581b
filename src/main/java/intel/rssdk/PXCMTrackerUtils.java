/*
 * Java-side wrapper for a native tracker utility object: every public method forwards its
 * arguments, together with the native handle `instance` inherited from PXCMBase, to a matching
 * static native method and returns that method's result unchanged. The methods cover starting and
 * cancelling 3D map creation, extension and alignment, loading and saving maps, reading feature
 * points, and running camera calibration. No state is kept in Java beyond the inherited handle.
 */
package intel.rssdk;

public class PXCMTrackerUtils extends PXCMBase {

	/**
	 * Size hint that Start3DMapCreation passes straight to native code.
	 */
	public enum ObjectSize {
		/** the object is very small */
		VERY_SMALL,
		/** the object is small */
		SMALL,
		/** the object is of average size */
		MEDIUM,
		/** the object is large */
		LARGE;
	};

	public enum UtilityCosID {
		CALIBRATION_MARKER,
		ALIGNMENT_MARKER,
		IN_PROGRESS_MAP
	};

	static public final int CUID = 0x554B5254;       
    
	/**
	 * Each native method is static and takes the handle as an explicit long, so each public
	 * wrapper supplies the inherited `instance` field and does no checking of its own.
	 */
	public static native pxcmStatus PXCMTrackerUtils_Start3DMapCreation(long instance, ObjectSize size);
	public pxcmStatus Start3DMapCreation(ObjectSize size) {
		return PXCMTrackerUtils_Start3DMapCreation(instance, size);
	}

	public static native pxcmStatus PXCMTrackerUtils_Cancel3DMapCreation(long instance);
	public pxcmStatus Cancel3DMapCreation() {
		return PXCMTrackerUtils_Cancel3DMapCreation(instance);
	}

	public static native pxcmStatus PXCMTrackerUtils_Start3DMapExtension(long instance);
	public pxcmStatus Start3DMapExtension() {
		return PXCMTrackerUtils_Start3DMapExtension(instance);
	}

	public static native pxcmStatus PXCMTrackerUtils_Cancel3DMapExtension(long instance);
	public pxcmStatus Cancel3DMapExtension() {
		return PXCMTrackerUtils_Cancel3DMapExtension(instance);
	}

	public static native pxcmStatus PXCMTrackerUtils_Load3DMap(long instance, String dataFile);
	public pxcmStatus Load3DMap(String dataFile) {
		return PXCMTrackerUtils_Load3DMap(instance, dataFile);
	}

	public static native pxcmStatus PXCMTrackerUtils_Save3DMap(long instance, String dataFile);
	public pxcmStatus Save3DMap(String dataFile) {
		return PXCMTrackerUtils_Save3DMap(instance, dataFile);
	}

	/**
	 * Returns whatever int the native call reports; no caching happens here, so each call goes
	 * back to native code.
	 */
	public static native int PXCMTrackerUtils_QueryNumberFeaturePoints(long instance);
	public int QueryNumberFeaturePoints() {
		return PXCMTrackerUtils_QueryNumberFeaturePoints(instance);
	}

	/**
	 * The caller-supplied array and both flags go to native code as given, and the int it returns
	 * is passed back untouched.
	 */
	public static native int PXCMTrackerUtils_QueryFeaturePoints(long instance, PXCMPoint3DF32[] voundry, boolean voundryPublish, boolean allFeature);
	public int QueryFeaturePoints(PXCMPoint3DF32[] voundry, boolean voundryPublish, boolean allFeature) {
		return PXCMTrackerUtils_QueryFeaturePoints(instance, voundry, voundryPublish, allFeature);
	}

	public static native pxcmStatus PXCMTrackerUtils_Start3DMapAlignment(long instance, int sourceID, int targetID);
	public pxcmStatus Start3DMapAlignment(int sourceID, int targetID) {
		return PXCMTrackerUtils_Start3DMapAlignment(instance, sourceID, targetID);
	}

	public static native pxcmStatus PXCMTrackerUtils_Cancel3DMapAlignment(long instance);
	public pxcmStatus Cancel3DMapAlignment() {
		return PXCMTrackerUtils_Cancel3DMapAlignment(instance);
	}

	/**
	 * Polls native code on every call, so a caller can check this repeatedly after
	 * Start3DMapAlignment.
	 */
	public static native boolean PXCMTrackerUtils_Is3DMapAlignmentComplete(long instance);
	public boolean Is3DMapAlignmentComplete() {
		return PXCMTrackerUtils_Is3DMapAlignmentComplete(instance);
	}

	public static native pxcmStatus PXCMTrackerUtils_StartCameraCalibration(long instance, int expectedSize, int exposureMode);
	public pxcmStatus StartCameraCalibration(int expectedSize, int exposureMode) {
		return PXCMTrackerUtils_StartCameraCalibration(instance, expectedSize, exposureMode);
	}

	public static native pxcmStatus PXCMTrackerUtils_CancelCameraCalibration(long instance);
	public pxcmStatus CancelCameraCalibration() {
		return PXCMTrackerUtils_CancelCameraCalibration(instance);
	}

	/**
	 * Returns the native int directly; no range is enforced on the Java side.
	 */
	public static native int PXCMTrackerUtils_QueryCalibrationProgress(long instance);
	public int QueryCalibrationProgress() {
		return PXCMTrackerUtils_QueryCalibrationProgress(instance);
	}

	public static native pxcmStatus PXCMTrackerUtils_SaveCameraParametersToFile(long instance, String parameterFileRef);
	/**
	 * The Java parameter name differs from the native declaration, but the same string is
	 * forwarded.
	 */
	public pxcmStatus SaveCameraParametersToFile(String parameterFile) {
		return PXCMTrackerUtils_SaveCameraParametersToFile(instance, parameterFile);
	}

    /**
     * Package-private, so only code in this package can wrap a native handle; PXCMBase stores
     * `cInstance` and `autoRelease`.
     */
    PXCMTrackerUtils (long cInstance, boolean autoRelease) {
        super(cInstance, autoRelease);
    }
};
