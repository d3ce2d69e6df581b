/*
 * AddRef first raises the Java count, on this object if it is its own origin and otherwise on
 * orig, then raises the native count.
 */
package intel.rssdk;

public class PXCMAddRef extends PXCMBase {
	static final public int CUID = 0x53534142;
	
	private native int PXCMAddRef_AddRef(long instance);

	@Override
	public int AddRef() {
		if (orig == this)
			super.AddRef();
		else
			orig.AddRef();
		return PXCMAddRef_AddRef(instance);
	}
	
	public PXCMAddRef()	{
		super(0, true);
	}
	
	PXCMAddRef(long instance, PXCMBase orig) {
		super(instance, false);
		this.orig = orig;
	}
}
