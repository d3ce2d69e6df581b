/*
 * Wraps a native face-tracking configuration, with each Java method forwarding to a static native
 * function together with a long handle. Detection, landmarks and pose settings live in plain Java
 * field objects that reach native code only when ApplyChanges, RestoreDefaults or Update passes
 * all three of them. Expressions, recognition and pulse settings are reached through separate
 * wrapper objects returned by the Query methods. Each wrapper keeps its own handle and a cached
 * properties object that is refreshed after its enable, disable and set calls. Alerts are toggled
 * per type or all at once, and handlers are registered through SubscribeAlert.
 */
package intel.rssdk;

public class PXCMFaceConfiguration extends PXCMBase
{
    public static final int CUID = 1195787078;
    public enum SmoothingLevelType
    {
        /**
         * All three configuration field objects below start at SMOOTHING_DISABLED until a caller
         * or a native call changes their smoothingLevel.
         */
        SMOOTHING_DISABLED,
        SMOOTHING_MEDIUM,
        SMOOTHING_HIGH,
    }
    /**
     * Static nested class whose constructor is package-private, so code outside the package edits
     * the single instance held in the detection field rather than creating new ones.
     */
    public static class DetectionConfiguration
    {
        /**
         * isEnabled starts false and maxTrackedFaces starts 0 by Java default, until a caller sets
         * them or the object is handed to a native call.
         */
        public boolean isEnabled;
        public int maxTrackedFaces;
        public SmoothingLevelType smoothingLevel = SmoothingLevelType.SMOOTHING_DISABLED;

        DetectionConfiguration()
        {
        }
    }
    /**
     * Created once per configuration and passed by reference to ApplyChanges, RestoreDefaults and
     * Update, so field edits made here are what those calls send. The field is public and not
     * final, so it can be swapped for another instance.
     */
    public DetectionConfiguration detection = new DetectionConfiguration();
    
    /**
     * Unlike DetectionConfiguration this is an inner class, so each instance is bound to the
     * enclosing PXCMFaceConfiguration that created it through the field initializer below.
     */
    public class LandmarksConfiguration
    {
        public boolean isEnabled;
        public int numLandmarks;
        public int maxTrackedFaces;
        public SmoothingLevelType smoothingLevel = SmoothingLevelType.SMOOTHING_DISABLED;

        LandmarksConfiguration()
        {
        }
    }
    public LandmarksConfiguration landmarks = new LandmarksConfiguration();
    
    /**
     * Also an inner class; its fields reach native code only together with detection and landmarks
     * in the three batch calls.
     */
    public class PoseConfiguration
    {
        public boolean isEnabled;
        public int maxTrackedFaces;
        public SmoothingLevelType smoothingLevel = SmoothingLevelType.SMOOTHING_DISABLED;

        PoseConfiguration()
        {
        }
    }
    public PoseConfiguration pose = new PoseConfiguration();
    
    public static class ExpressionsConfiguration
    {
        /**
         * The constructor sets false and 0 explicitly, which match the Java defaults the fields
         * would have anyway.
         */
        public static class ExpressionsProperties
        {
            public ExpressionsProperties()
            {
                this.isEnabled = false;
                this.maxTrackedFaces = 0;
            }
            public boolean isEnabled; 
            public int maxTrackedFaces;
        }
        /**
         * Cached snapshot of the native state, null until the wrapper's constructor allocates it
         * and fills it from native code.
         */
        public ExpressionsProperties properties;

        private static native void PXCMFaceConfiguration_ExpressionsConfiguration_Enable(long instance);
        /**
         * After enabling, the cache is re-read so properties.isEnabled reflects the native state
         * without a separate IsEnabled call.
         */
        public void Enable()
        {
            PXCMFaceConfiguration_ExpressionsConfiguration_Enable(this.instance);
            PXCMFaceConfiguration_ExpressionsConfiguration_GetExpressionsProperties(this.instance, this.properties);
        }
        
        private static native void PXCMFaceConfiguration_ExpressionsConfiguration_Disable(long instance);
        public void Disable()
        {
            PXCMFaceConfiguration_ExpressionsConfiguration_Disable(this.instance);
            PXCMFaceConfiguration_ExpressionsConfiguration_GetExpressionsProperties(this.instance, this.properties);
        }

        /**
         * Refreshes the cache on every call, so the result follows the native state even if it was
         * changed through another wrapper; properties.maxTrackedFaces is updated as a side effect.
         */
        public boolean IsEnabled()
        {
            PXCMFaceConfiguration_ExpressionsConfiguration_GetExpressionsProperties(this.instance, this.properties);
            return this.properties.isEnabled;
        }

        private static native void PXCMFaceConfiguration_ExpressionsConfiguration_EnableAllExpressions(long instance);
        /**
         * Does not refresh properties, since ExpressionsProperties holds no per-expression state
         * to update.
         */
        public void EnableAllExpressions()
        {
            PXCMFaceConfiguration_ExpressionsConfiguration_EnableAllExpressions(this.instance);
        }

        private static native void PXCMFaceConfiguration_ExpressionsConfiguration_DisableAllExpressions(long instance);
        public void DisableAllExpressions()
        {
            PXCMFaceConfiguration_ExpressionsConfiguration_DisableAllExpressions(this.instance);
        }

        private static native pxcmStatus PXCMFaceConfiguration_ExpressionsConfiguration_EnableExpression(long instance, PXCMFaceData.ExpressionsData.FaceExpression expression);
        /**
         * Returns the native status, whereas DisableExpression returns nothing, so only a failed
         * enable can be seen by the caller.
         */
        public pxcmStatus EnableExpression(PXCMFaceData.ExpressionsData.FaceExpression expression)
        {
            return PXCMFaceConfiguration_ExpressionsConfiguration_EnableExpression(this.instance, expression);
        }

        private static native void PXCMFaceConfiguration_ExpressionsConfiguration_DisableExpression(long instance,PXCMFaceData.ExpressionsData.FaceExpression expression);
        public void DisableExpression(PXCMFaceData.ExpressionsData.FaceExpression expression)
        {
            PXCMFaceConfiguration_ExpressionsConfiguration_DisableExpression(this.instance, expression);
        }

        private static native boolean PXCMFaceConfiguration_ExpressionsConfiguration_IsExpressionEnabled(long instance, PXCMFaceData.ExpressionsData.FaceExpression expression);
        public boolean IsExpressionEnabled(PXCMFaceData.ExpressionsData.FaceExpression label)
        {
            return PXCMFaceConfiguration_ExpressionsConfiguration_IsExpressionEnabled(this.instance, label);
        }
        
        private static native void PXCMFaceConfiguration_ExpressionsConfiguration_GetExpressionsProperties(long instance, ExpressionsProperties properties);

        /* the constructor */
        protected ExpressionsConfiguration(long instance)
        {
            // The field initializer for instance runs before this body even though it is declared
            // below, so this assignment replaces the initial 0. properties has no initializer, so
            // it is null here, the check creates a new object, and the native call then fills it.
            this.instance = instance;
            if(this.properties == null)
            {
                this.properties = new ExpressionsProperties();
            }
            PXCMFaceConfiguration_ExpressionsConfiguration_GetExpressionsProperties(this.instance, this.properties);
        }
        /**
         * Handle for the expressions section, separate from the outer configuration's handle, and
         * the value passed to every native call in this class.
         */
        private long instance = 0;
    }

    private static native long PXCMFaceConfiguration_QueryExpressions(long instance);
    public ExpressionsConfiguration QueryExpressions()
    {
        // A zero handle means the native side returned no expressions section, and the method
        // returns null. Each call builds a new wrapper with its own cache, so two wrappers'
        // properties can differ until one of them is refreshed.
        long q = PXCMFaceConfiguration_QueryExpressions(instance);
        return ((q != 0) ? new ExpressionsConfiguration(q) : null);
    }
 
    public static class RecognitionConfiguration
    {
        public enum RecognitionRegistrationMode
        {
            REGISTRATION_MODE_CONTINUOUS,
            REGISTRATION_MODE_ON_DEMAND,
        }
        public static class RecognitionStorageDesc
        {
            public int maxUsers;
            public boolean isPersistent;
        }
        public RecognitionStorageDesc storageDesc;

        public static class RecognitionProperties
        {
            public boolean isEnabled;
            public int accuracyThreshold;
            public RecognitionRegistrationMode registrationMode;
        }
        /**
         * Cached the same way as the expressions properties, and refreshed after Enable, Disable,
         * SetAccuracyThreshold and SetRegistrationMode.
         */
        public RecognitionProperties properties;
        
        private static native void PXCMFaceConfiguration_RecognitionConfiguration_Enable(long instance);
        public void Enable()
        {
            PXCMFaceConfiguration_RecognitionConfiguration_Enable(this.instance);
            PXCMFaceConfiguration_RecognitionConfiguration_GetRecognitionProperties(this.instance, this.properties);
        }
    
        private static native void PXCMFaceConfiguration_RecognitionConfiguration_Disable(long instance);
        public void Disable()
        {
            PXCMFaceConfiguration_RecognitionConfiguration_Disable(this.instance);
            PXCMFaceConfiguration_RecognitionConfiguration_GetRecognitionProperties(this.instance, this.properties);
        }

        private static native void PXCMFaceConfiguration_RecognitionConfiguration_SetAccuracyThreshold(long instance, int threshold);
        /**
         * After the set, the cache is re-read, so properties.accuracyThreshold and
         * GetAccuracyThreshold, which asks native code directly, agree for changes made through
         * this wrapper.
         */
        public void SetAccuracyThreshold(int accuracy)
        {
            PXCMFaceConfiguration_RecognitionConfiguration_SetAccuracyThreshold(this.instance, accuracy);
            PXCMFaceConfiguration_RecognitionConfiguration_GetRecognitionProperties(this.instance, this.properties);
        }

        private static native int PXCMFaceConfiguration_RecognitionConfiguration_GetAccuracyThreshold(long instance);
        public int GetAccuracyThreshold()
        {
            return PXCMFaceConfiguration_RecognitionConfiguration_GetAccuracyThreshold(this.instance);
        }
        
        private static native void PXCMFaceConfiguration_RecognitionConfiguration_SetRegistrationMode(long instance, RecognitionRegistrationMode mode);
        /**
         * The cache is refreshed here as well, so properties.registrationMode matches what
         * GetRegistrationMode returns from native code.
         */
        public void SetRegistrationMode(RecognitionRegistrationMode mode)
        {
            PXCMFaceConfiguration_RecognitionConfiguration_SetRegistrationMode(this.instance, mode);
            PXCMFaceConfiguration_RecognitionConfiguration_GetRecognitionProperties(this.instance, this.properties);
        }
        
        private static native RecognitionRegistrationMode PXCMFaceConfiguration_RecognitionConfiguration_GetRegistrationMode(long instance);
        public RecognitionRegistrationMode GetRegistrationMode()
        {
            return PXCMFaceConfiguration_RecognitionConfiguration_GetRegistrationMode(this.instance);
        }

        private static native pxcmStatus PXCMFaceConfiguration_RecognitionConfiguration_UseStorage(long instance, String storage);
        /**
         * The storage name is passed unchanged, and the outcome is reported only through the
         * returned status.
         */
        public pxcmStatus UseStorage(String storage)
        {
            return PXCMFaceConfiguration_RecognitionConfiguration_UseStorage(this.instance, storage);
        }
        
        private static native pxcmStatus PXCMFaceConfiguration_RecognitionConfiguration_QueryActiveStorage(long instance, RecognitionStorageDesc desc);
        /**
         * The caller supplies and allocates the descriptor object; this method creates none and
         * simply passes it to native code with the handle.
         */
        public pxcmStatus QueryActiveStorage(RecognitionStorageDesc desc)
        {
            return PXCMFaceConfiguration_RecognitionConfiguration_QueryActiveStorage(this.instance, desc);
        }
        
        private static native pxcmStatus PXCMFaceConfiguration_RecognitionConfiguration_CreateStorage(long instance, String storageName, RecognitionStorageDesc desc);
        public pxcmStatus CreateStorage(String storeName, RecognitionStorageDesc storeDesc)
        {
            return PXCMFaceConfiguration_RecognitionConfiguration_CreateStorage(this.instance, storeName, storeDesc);
        }
    
        private static native pxcmStatus PXCMFaceConfiguration_RecognitionConfiguration_SetStorage(long instance, String storageName, RecognitionStorageDesc desc);
        /**
         * Forwards to the native SetStorage function with the same name-and-descriptor pair that
         * CreateStorage takes.
         */
        public pxcmStatus SetStorageDesc(String storageName, RecognitionStorageDesc desc)
        {
            return PXCMFaceConfiguration_RecognitionConfiguration_SetStorage(this.instance, storageName, desc);
        }
    
        private static native pxcmStatus PXCMFaceConfiguration_RecognitionConfiguration_DeleteStorage(long instance, String storageName);
        public pxcmStatus DeleteStorage(String storageName)
        {
            return PXCMFaceConfiguration_RecognitionConfiguration_DeleteStorage(this.instance, storageName);
        }
        
        private static native void PXCMFaceConfiguration_RecognitionConfiguration_SetDatabaseBuffer(long instance, byte[] database, int databaseSize);
        /**
         * The size is passed as given, not taken from buffer.length, so the array and the count
         * reach native code as two independent values.
         */
        public void SetDatabaseBuffer(byte[] buffer, int size)
        {
            PXCMFaceConfiguration_RecognitionConfiguration_SetDatabaseBuffer(this.instance, buffer, size);
        }

        private static native void PXCMFaceConfiguration_RecognitionConfiguration_GetRecognitionProperties(long instance, RecognitionProperties properties);
        
        /* the constructor */
        
        public RecognitionConfiguration(long instance)
        {
            // Same construction order as the expressions wrapper: the handle is stored, a fresh
            // properties object is made, and it is filled from native code. This constructor is
            // public, so any caller can wrap a raw handle.
            this.instance = instance;
            if (this.properties == null)
            {
                this.properties = new RecognitionProperties();
            }
            PXCMFaceConfiguration_RecognitionConfiguration_GetRecognitionProperties(this.instance, this.properties);
        }

        private long instance = 0;
    }
    
    private static native long PXCMFaceConfiguration_QueryRecognition(long instance);
    public RecognitionConfiguration QueryRecognition()
    {
        // A zero handle yields null; otherwise a new wrapper is built on every call, each with its
        // own cached properties.
        long q = PXCMFaceConfiguration_QueryRecognition(instance);
        return ((q != 0) ? new RecognitionConfiguration(q) : null);
    }

    /**
     * There is no IsEnabled method here, so properties.isEnabled is current only after
     * construction, Enable or Disable, the only points where the cache is refreshed.
     */
    public static class PulseConfiguration
    {
        public static class PulseProperties
        {
            public boolean isEnabled;
            public int maxTrackedFaces;
        }
        public PulseProperties properties;

        private static native void PXCMFaceConfiguration_PulseConfiguration_Enable(long instance);
        public void Enable()
        {
            PXCMFaceConfiguration_PulseConfiguration_Enable(this.instance);
            PXCMFaceConfiguration_PulseConfiguration_GetPulseProperties(this.instance, this.properties);
        }

        private static native void PXCMFaceConfiguration_PulseConfiguration_Disable(long instance);
        public void Disable()
        {
            PXCMFaceConfiguration_PulseConfiguration_Disable(this.instance);
            PXCMFaceConfiguration_PulseConfiguration_GetPulseProperties(this.instance, this.properties);
        }

        private static native void PXCMFaceConfiguration_PulseConfiguration_GetPulseProperties(long instance, PulseProperties properties);

        /* the constructor */
        public PulseConfiguration(long instance)
        {
            // The handle is assigned before the native read that uses it, and properties is
            // allocated first because the native call fills an existing object.
            this.instance = instance;
            if(this.properties == null)
            {
                this.properties = new PulseProperties();
            }
            PXCMFaceConfiguration_PulseConfiguration_GetPulseProperties(this.instance, this.properties);
        }
        private long instance = 0;
    }
 
    private static native long PXCMFaceConfiguration_QueryPulse(long instance);
    public PulseConfiguration QueryPulse()
    {
        // A zero handle yields null, as with the other Query methods.
        long q = PXCMFaceConfiguration_QueryPulse(instance);
        return ((q != 0) ? new PulseConfiguration(q) : null);
    }
    
    public enum TrackingModeType
    {
        FACE_MODE_COLOR,
        FACE_MODE_COLOR_PLUS_DEPTH,
        FACE_MODE_COLOR_STILL,
        FACE_MODE_IR,
    }
    
    private static native pxcmStatus PXCMFaceConfiguration_SetTrackingMode(long instance, TrackingModeType mode);
    /**
     * Takes effect through an immediate native call with the outer handle, not through the
     * ApplyChanges batch.
     */
    public pxcmStatus SetTrackingMode(TrackingModeType mode)
    {
        return PXCMFaceConfiguration_SetTrackingMode(this.instance, mode);    
    }

    private static native TrackingModeType PXCMFaceConfiguration_GetTrackingMode(long instance);
    public TrackingModeType GetTrackingMode()
    {
        return PXCMFaceConfiguration_GetTrackingMode(this.instance);    
    }
    
    public enum TrackingStrategyType
    {
        STRATEGY_CLOSEST_TO_FARTHEST,
        STRATEGY_FARTHEST_TO_CLOSEST,
        STRATEGY_APPEARANCE_TIME,
        STRATEGY_LEFT_TO_RIGHT,
        STRATEGY_RIGHT_TO_LEFT,
    }
    public TrackingStrategyType strategy = TrackingStrategyType.STRATEGY_CLOSEST_TO_FARTHEST;

    private static native pxcmStatus PXCMFaceConfiguration_EnableAlert(long instance, PXCMFaceData.AlertData.AlertType alert);
    /**
     * Reports through a status value, while DisableAlert below returns a boolean, so callers check
     * the two results differently.
     */
    public pxcmStatus EnableAlert(PXCMFaceData.AlertData.AlertType alert)
    {        
        return  PXCMFaceConfiguration_EnableAlert(this.instance, alert);
    }
    
    private static native void PXCMFaceConfiguration_EnableAllAlerts(long instance);
    public void EnableAllAlerts()
    {
        PXCMFaceConfiguration_EnableAllAlerts(this.instance);
    }
    
    private static native boolean PXCMFaceConfiguration_IsAlertEnabled(long instance, PXCMFaceData.AlertData.AlertType alert);
    public boolean IsAlertEnabled(PXCMFaceData.AlertData.AlertType alert)
    {
        return PXCMFaceConfiguration_IsAlertEnabled(this.instance, alert);
    }
    
    private static native boolean PXCMFaceConfiguration_DisableAlert(long instance, PXCMFaceData.AlertData.AlertType alert);
    public boolean DisableAlert(PXCMFaceData.AlertData.AlertType alert)
    {        
        return PXCMFaceConfiguration_DisableAlert(this.instance, alert);
    }

    private static native void PXCMFaceConfiguration_DisableAllAlerts(long instance);
    public void DisableAllAlerts()
    {
        PXCMFaceConfiguration_DisableAllAlerts(this.instance);
    }
    
    /**
     * A single-method interface, so a lambda or method reference can serve as the handler passed
     * to SubscribeAlert.
     */
    public interface AlertHandler
    {
        void OnFiredAlert(PXCMFaceData.AlertData alertData);
    }

    private static native pxcmStatus PXCMFaceConfiguration_SubscribeAlert(long instance, AlertHandler handler, PXCMFaceData.AlertData data);
    public pxcmStatus SubscribeAlert(AlertHandler alert)
    {
        // A fresh AlertData is allocated on every subscribe call and passed to native code
        // together with the handler.
        PXCMFaceData.AlertData d = new PXCMFaceData.AlertData();
        return PXCMFaceConfiguration_SubscribeAlert(this.instance, alert, d);
    }
    
    private static native pxcmStatus PXCMFaceConfiguration_UnsubscribeAlert(long instance, AlertHandler handler);
    public pxcmStatus UnsubscribeAlert(AlertHandler alert)
    {
        // Passes the handler object and the outer handle to native code and returns the native
        // status.
        return PXCMFaceConfiguration_UnsubscribeAlert(this.instance, alert);
    }
    
    private static native pxcmStatus PXCMFaceConfiguration_ApplyChanges(long instance, DetectionConfiguration d, LandmarksConfiguration l, PoseConfiguration p);
    public pxcmStatus ApplyChanges()
    {
        // Sends the current detection, landmarks and pose objects in one call; expressions,
        // recognition and pulse are not arguments and are changed through their own wrappers.
        return PXCMFaceConfiguration_ApplyChanges(this.instance, this.detection, this.landmarks, this.pose);
    }
    
    private static native void PXCMFaceConfiguration_RestoreDefaults(long instance, DetectionConfiguration d, LandmarksConfiguration l, PoseConfiguration p);
    public void RestoreDefaults()
    {
        // Receives the same three objects as ApplyChanges but returns no status, so a failure
        // cannot be seen here.
        PXCMFaceConfiguration_RestoreDefaults(this.instance, this.detection, this.landmarks, this.pose);
    }
    
    private static native pxcmStatus PXCMFaceConfiguration_Update(long instance, DetectionConfiguration d, LandmarksConfiguration l, PoseConfiguration p);
    public pxcmStatus Update()
    {
        // Passes the same three field objects as ApplyChanges and RestoreDefaults, and returns the
        // native status.
        return PXCMFaceConfiguration_Update(this.instance, this.detection, this.landmarks, this.pose);
    }

    /* the constructor */
    PXCMFaceConfiguration(long instance, boolean grab)
    {
        // Package-private, so instances are created within the package. The handle and grab flag
        // go to PXCMBase unchanged, and no section wrappers are built here; the Query methods
        // create them on demand.
        super(instance, grab);
    }
}
