/*
 * Creates the configuration and output wrappers of a native hand module: each factory asks native
 * code for an address through a PXCMBoxedData holder and wraps it with owner false, returning null
 * when the address is 0.
 */
package intel.rssdk;

public class PXCMHandModule extends PXCMBase
{
	public static final int CUID = 1313751368;
	
	private static native void PXCMHandModule_CreateActiveConfiguration(long instance, PXCMBoxedData data);
	private static native void PXCMHandModule_CreateOutput(long instance, PXCMBoxedData data); 
	
	public PXCMHandConfiguration CreateActiveConfiguration()
	{
		PXCMBoxedData data = new PXCMBoxedData();
		PXCMHandModule_CreateActiveConfiguration(instance, data);
		if (data.longValue != 0)
			return new PXCMHandConfiguration(data.longValue, false);
		return null;
    }
	
	public PXCMHandData CreateOutput()
	{
		PXCMBoxedData data = new PXCMBoxedData();
		PXCMHandModule_CreateOutput(instance, data);
		if (data.longValue != 0)
			return new PXCMHandData(data.longValue, false);
		return null;
	}
	
	/**
	 * Public constructor, unlike PXCMHandData's package-private one; the owner flag is forwarded
	 * to PXCMBase.
	 */
	public PXCMHandModule(long address_, boolean owner) { super(address_, owner); }
}
