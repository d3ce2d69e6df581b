/*
 * Wraps a face module handle and creates configuration and output wrappers from it. Each factory
 * receives a handle through a boxed long. It returns null when that handle is zero and otherwise
 * wraps it with managed set to false.
 */
package intel.rssdk;

public class PXCMFaceModule extends PXCMBase {
	public static final int CUID = 0x44334146;
	
	private static native void PXCMFaceModule_CreateActiveConfiguration(long instance,PXCMBoxedData result);
	public PXCMFaceConfiguration CreateActiveConfiguration() {
		PXCMBoxedData result = new PXCMBoxedData();
		PXCMFaceModule_CreateActiveConfiguration(instance,result);
		return result.longValue != 0 ? new PXCMFaceConfiguration(result.longValue,false) : null;
	}
	
	private static native void PXCMFaceModule_CreateOutput(long instance,PXCMBoxedData result);
	public PXCMFaceData CreateOutput() {
		PXCMBoxedData result = new PXCMBoxedData();
		PXCMFaceModule_CreateOutput(instance,result);
		return result.longValue != 0 ? new PXCMFaceData(result.longValue,false) : null;
	}	
	
	public PXCMFaceModule(long instance,boolean managed) {
		super(instance,managed);
	}
}
