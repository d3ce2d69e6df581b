package intel.rssdk;

/**
 * Provides face analysis functions, such as face detection, landmark detection,
 * and face recognition. A face analyzing instance can have multiple outputs: 
 * basic face data, landmark points, pose data, alerts, and recognition data.
 * 
 * Use PXCMSession::CreateImpl with the UID in order to create
 * an instance of this object.
 */
public class PXCMFaceAnalysis extends PXCMBase {
    
    public static final int CUID = 1397637446;
      
    /**
     * The face data detection class
     */
    public static class Detection extends PXCMBase {

        public static final int CUID = 1413694788;
        
        Detection(long nativeRef, boolean active) {
            super(nativeRef, active);
        }
    };
    
    /**
     * The landmark data class
     */
    public static class Landmark extends PXCMBase {

        public static final int CUID = 1380795468;
        
        Landmark(long nativeRef, boolean active) {
            super(nativeRef, active);
        }
    };
    
    /**
     * The face recognition module.
     */
    public static class Recognition extends PXCMBase {
        
        public static final int CUID = 1128616518;
        
        /**
         * The face recognition model information.
         */
        public static class Model extends PXCMBase {

            public static final int CUID = 1296257606;
            
            Model(long nativeRef, boolean active) {
                super(nativeRef, active);
            }
        };       
        
        Recognition(long nativeRef, boolean active) {
            super(nativeRef, active);
        }
    };       
    
    PXCMFaceAnalysis(long nativeRef, boolean active) {
        super(nativeRef, active);
    }
}
