package intel.rssdk;

public class PXCMTracker extends PXCMBase {

    public enum ETrackingState {
        ETS_UNKNOWN (0),
        ETS_NOT_TRACKING (1),
        ETS_TRACKING (2),
        ETS_LOST (3),
        ETS_FOUND (4),
        ETS_EXTRAPOLATED (5),
        ETS_INITIALIZED (6),
        ETS_REGISTERED (7),
        ETS_INIT_FAILED (8);

        public final int value;

        private ETrackingState(int value) {
            this.value = value;
        }
    };

    /** Represents the tracking values of a certain object of interest */
    public static class TrackingValues {
        public String targetName = "";
        public ETrackingState state;
        public PXCMPoint3DF32 translation;					//tracking results
        public PXCMPoint4DF32 rotation;
        public float quality;									//tracking quality
        public double timeElapsed;
        public String additionalValues = "";
        public double trackingTimeMs;
        public String sensor = "";
        public int cosID;
        public PXCMPointF32 translationImage;
    }

	static public final int CUID = 0x524B5254;       
    
    /**
     * Returns true if the state presents an active tracking state
     */
    public boolean IsTracking(ETrackingState state) {
    	return PXCMTracker_IsTracking(state);
    }
    
	private static native boolean PXCMTracker_IsTracking(ETrackingState state);
    
    /**
     * Defines camera parameters for use by the tracking module.
     * @param[in] parameterFile path to a file which stores the camera parameter values
     * @return pxcmStatus
     */
    public pxcmStatus SetCameraParameters(String parameterFile) {
    	return PXCMTracker_SetCameraParameters(instance, parameterFile);
    }
    
	private static native pxcmStatus PXCMTracker_SetCameraParameters(long instance, String parameterFile);
    
    /**
     * Defines a 2D tracking template from an image file.
     * @param[in] imgFiles the image file which defines the tracking input
     * @param[out] trackingIDfiles retrieves the resulting tracking IDs
     * @param[in] refScale scale factor to be taken into account by the tracker
     * @param[in] minQuality minimum tracking quality
     * @param[in] convergeAngle convergence angle
     * @param[in] alignPrior alignment flag
     * @return pxcmStatus
     */
    public pxcmStatus Set2DTrackFromFile(String imgFiles, int[]trackingIDfiles, float refScale, float minQuality, float convergeAngle, boolean alignPrior) {
    	return PXCMTracker_Set2DTrackFromFile(instance, imgFiles, trackingIDfiles, refScale, minQuality, convergeAngle, alignPrior);
    }
    
	private static native pxcmStatus PXCMTracker_Set2DTrackFromFile(long instance, String imgFiles, int[]trackingIDfiles, float refScale, float minQuality, float convergeAngle, boolean alignPrior);
   
	public pxcmStatus Set2DTrackFromFile(String imgFiles,int[]trackingIDfiles, float refScale, float minQuality, float convergeAngle) {
		return Set2DTrackFromFile(imgFiles, trackingIDfiles, refScale, minQuality, convergeAngle, false);
	}
	public pxcmStatus Set2DTrackFromFile(String imgFiles,int[]trackingIDfiles, boolean alignPrior) {
		return Set2DTrackFromFile(imgFiles, trackingIDfiles, 0, 0, 0.8f, alignPrior);
	}
	public pxcmStatus Set2DTrackFromFile(String imgFiles,int[]trackingIDfiles) {
		return Set2DTrackFromFile(imgFiles, trackingIDfiles, 0, 0, 0.8f, false);
	}
    
    
	/**
     * Defines a 2D tracking template from an image.
     * @param[in] imgFiles the image which defines the tracking input
     * @param[out] trackingIDfiles retrieves the resulting tracking IDs
     * @param[in] refScale scale factor to be taken into account by the tracker
     * @param[in] minQuality minimum tracking quality
     * @param[in] convergeAngle convergence angle
     * @param[in] alignPrior alignment flag
     * @return pxcmStatus, PXCM_STATUS_HANDLE_INVALID if imgFiles is null
     */
    public pxcmStatus Set2DTrackFromImage(PXCMImage imgFiles, int[]trackingIDfiles, float refScale, float minQuality, float convergeAngle, boolean alignPrior) {
    	if( imgFiles == null) {
    		return pxcmStatus.PXCM_STATUS_HANDLE_INVALID;
    	}
    	return PXCMTracker_Set2DTrackFromImage(instance, imgFiles.instance, trackingIDfiles, refScale, minQuality, convergeAngle, alignPrior);
    }
    
	private static native pxcmStatus PXCMTracker_Set2DTrackFromImage(long instance, long imgFiles,int[]trackingIDfiles, float refScale, float minQuality, float convergeAngle, boolean alignPrior);
  
	public pxcmStatus Set2DTrackFromImage(PXCMImage imgFiles,int[]trackingIDfiles, float refScale, float minQuality, float convergeAngle) {
		return Set2DTrackFromImage(imgFiles, trackingIDfiles, refScale, minQuality, convergeAngle, false);
	}
	
    public pxcmStatus Set2DTrackFromImage(PXCMImage imgFiles,int[]trackingIDfiles, boolean alignPrior) {
		return Set2DTrackFromImage(imgFiles, trackingIDfiles, 0, 0, 0.8f, alignPrior);
	}
    
    public pxcmStatus Set2DTrackFromImage(PXCMImage imgFiles,int[]trackingIDfiles) {
		return Set2DTrackFromImage(imgFiles, trackingIDfiles, 0, 0, 0.8f, false);
	}
	
    
    /**
     * Defines a 3D tracking template.
     * @param[in] objFiles the file which defines the object of interest
     * @param[out] trackingIDfiles retrieves the resulting tracking IDs
     * @param[in] update update flag
     * @return pxcmStatus
     */
    public pxcmStatus Set3DTrack(String objFiles, int[]trackingIDfiles, boolean update) {
    	return PXCMTracker_Set3DTrack(instance, objFiles, trackingIDfiles, update);
    }
    
	private static native pxcmStatus PXCMTracker_Set3DTrack(long instance, String objFiles,int[]trackingIDfiles, boolean update);

	public pxcmStatus Set3DTrack(String objFiles,int[]trackingIDfiles) {
		return Set3DTrack(objFiles, trackingIDfiles, false);
	}

	
    /**
     * Removes the target setup identified by the trackingID.
     * @param[in] trackingID the id of the entry to be removed
     * @return pxcmStatus
     */
    public pxcmStatus RemoveTrackingID(int trackingID) {
    	return PXCMTracker_RemoveTrackingID(instance, trackingID);
    }
    
    private static native pxcmStatus PXCMTracker_RemoveTrackingID(long instance, int trackingID);
    
    /**
     * Removes all target setups.
     * @return pxcmStatus 
     */
    public pxcmStatus RemoveAllTrackingIDs() {
    	return PXCMTracker_RemoveAllTrackingIDs(instance);
    }
    
    private static native pxcmStatus PXCMTracker_RemoveAllTrackingIDs(long instance);

    
    /**
     * Defines an instant 3D tracking target.
     * @param[in] reset forces a new initialization
     * @param[in] trackingID the id of the entry to be associated with the instant track setup
     * @return pxcmStatus
     */
    public pxcmStatus Set3DInstantTrack(boolean reset, int trackingID) {
    	return PXCMTracker_Set3DInstantTrack(instance, reset, trackingID);
    }

    private static native pxcmStatus PXCMTracker_Set3DInstantTrack(long instance, boolean reset, int trackingID);
    
    public pxcmStatus Set3DInstantTrack(boolean reset) {
    	return Set3DInstantTrack(reset, 0);
    }
    
    public pxcmStatus Set3DInstantTrack() {
    	return Set3DInstantTrack(false, 0);
    }
    
    
    /* Query Group */
    /**
     * Get the current number of tracked values
     * @return int
     */
    public int QueryNumberTrackingValues() {
    	return PXCMTracker_QueryNumberTrackingValues(instance);
    }
    
    private static native int PXCMTracker_QueryNumberTrackingValues(long instance);

    
    /**
     * Get the tracking values of all current objects of interest
     * @param[out] trackingValues the tracking values of all tracked objects
     * @return pxcmStatus
     */
    public pxcmStatus QueryAllTrackingValues(TrackingValues [] trackingValues) {
    	return PXCMTracker_QueryAllTrackingValues(instance, trackingValues);
    }
    
    private static native pxcmStatus PXCMTracker_QueryAllTrackingValues(long instance, TrackingValues[] trackingValues);
    
    /**
     * Get tracking values according to index
     * @param[in] index the relevant index
     * @param[out] values the values
     * @return pxcmStatus 
     */
    public pxcmStatus QueryTrackingValues(int index, TrackingValues values) {
    	return PXCMTracker_QueryTrackingValues(instance, index, values);
    }
    
    private static native pxcmStatus PXCMTracker_QueryTrackingValues(long instance, int index, TrackingValues values);
    
    /**
     * Defines region of interest for the tracker.
     * @param[in] roi Region of interest.
     * @return pxcmStatus 
     */
    public pxcmStatus SetRegionOfInterest(PXCMRectI32 roi) {
    	return PXCMTracker_SetRegionOfInterest(instance, roi);
    }
    
    private static native pxcmStatus PXCMTracker_SetRegionOfInterest(long instance, PXCMRectI32 roi);
    
    public PXCMTrackerUtils QueryTrackerUtils() {
    	long instance = PXCMTracker_QueryTrackerUtils(this.instance);
    	return (instance != 0) ? new PXCMTrackerUtils(instance, false) : null;
    }
    
    private static native long PXCMTracker_QueryTrackerUtils(long instance);
    
    PXCMTracker (long cInstance, boolean autoRelease) {
        super(cInstance, autoRelease);
    }
};
