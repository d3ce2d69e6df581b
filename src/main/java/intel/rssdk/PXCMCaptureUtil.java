package intel.rssdk;

/**
 * Provides util capture functions for multiple streams/devices. 
 * Consider using PXCMCapture or PXCMCaputureManager for simplicity.
 */
public class PXCMCaptureUtil extends PXCMBase {
    
    public static final int CUID = -661576891;
    
    PXCMCaptureUtil(long nativeRef, boolean active) {
        super(nativeRef, active);
    }
}
