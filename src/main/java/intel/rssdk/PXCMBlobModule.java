/*
 * Creates the configuration and output wrappers for native blob tracking. Each factory asks native
 * code for a handle through a PXCMBoxedData and wraps it only when the handle is non-zero,
 * otherwise it returns null.
 */
package intel.rssdk;

public class PXCMBlobModule extends PXCMBase {

	public static final int CUID = 0x444D4D42;

	private static native void PXCMBlobModule_CreateActiveConfiguration(long instance, PXCMBoxedData data);
	private static native void PXCMBlobModule_CreateOutput(long instance, PXCMBoxedData data);
	
	/**
	 * Callers must check for null, which is returned whenever the native call leaves the boxed
	 * handle at 0.
	 */
	public PXCMBlobConfiguration CreateActiveConfiguration() {
		PXCMBoxedData data = new PXCMBoxedData();
		PXCMBlobModule_CreateActiveConfiguration(instance, data);
		if (data.longValue != 0) {
			return new PXCMBlobConfiguration(data.longValue, false);
		}
		return null;
	}
	
	public PXCMBlobData CreateOutput() {
		PXCMBoxedData data = new PXCMBoxedData();
		PXCMBlobModule_CreateOutput(instance, data);
		if (data.longValue != 0) {
			return new PXCMBlobData(data.longValue, false);
		}
		return null;
	}
	
	PXCMBlobModule(long instance, boolean trackingStatus) {
		super(instance, trackingStatus);
	}

}
