/*
 * Wrapper for a native segmentation object. AcquireSegmentedImage turns a nonzero native handle
 * into an owning PXCMImage, or gives null for zero, and Subscribe hands a handler and an AlertData
 * to native code.
 */
package intel.rssdk;

public class PXCM3DSeg extends PXCMBase{
	static final public int CUID = 0x31494753;
	
	static public class AlertData {
		public enum AlertEvent {
			ALERT_USER_IN_RANGE,
		    ALERT_USER_TOO_CLOSE,
		    ALERT_USER_TOO_FAR
		};
		public AlertEvent label;
	    public long        timeStamp;
	    
	    public AlertData(){
	    	timeStamp = 0;
	    }
	};

	public interface AlertHandler{
	    public void OnAlert(AlertData data);
	};

	private native static long PXCM3DSeg_AcquireSegmentedImage(long instance);
	private native static void PXCM3DSeg_Subscribe(long instance,AlertHandler handler,AlertData data);

    public PXCMImage AcquireSegmentedImage(){
    	long refHi = PXCM3DSeg_AcquireSegmentedImage(instance);
    	if (refHi == 0) return null;
    	return new PXCMImage(refHi, true);
    }
    
    public void Subscribe(AlertHandler handler){
    	// A new AlertData is allocated on every Subscribe call.
    	AlertData data = new AlertData();
    	PXCM3DSeg_Subscribe(instance, handler, data);
    	return;
    }

	PXCM3DSeg(long instance, boolean addRef) {
		super(instance,addRef);
	}
}
