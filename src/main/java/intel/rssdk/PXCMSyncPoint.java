package intel.rssdk;

// ===========================================================
// SyncPoint
// ===========================================================
public class PXCMSyncPoint extends PXCMBase {
	private native static pxcmStatus PXCMSyncPoint_Synchronize(long instance,int timeout);
	private native static pxcmStatus PXCMSyncPoint_SynchronizeEx(long instance,int count,long [] synceps,PXCMBoxedData body,int timeout);
	private native static void PXCMSyncPoint_Release(long instance);
	public PXCMSyncPoint() {	super(0,true);	}
	public PXCMSyncPoint(long instance,boolean enableOwn) { super(instance,enableOwn); }
	public static final int CUID=0x50534853;
	public static final int TIMEOUT_INFINITE=0xFFFFFFFF;
	public static final int SYNCEX_LIMIT=64;	

	/**
	 * Synchronize the instance.
	- Input Parameters:
	[timeout] The time period to wait in the unit of milliseconds for this operation to complete. TIMEOUT_INFINITE can be used to wait indefinitely.
	- Return Value:
	The operation status.
	*/
	public pxcmStatus Synchronize(int timeout) {return PXCMSyncPoint_Synchronize(instance,timeout);}
	public pxcmStatus Synchronize() {return PXCMSyncPoint_Synchronize(instance,TIMEOUT_INFINITE);}
	/**
	 * Synchronize an array of instances.
	- Input Parameters:
	[count] The number of synchronization points.
	[synceps] The array of synchronization points to synchronize.
	[timeout] The time period to wait in the unit of milliseconds for this operation to complete. 0 or TIMEOUT_INFINITE waits indefinitely.
	- Output Parameters:
	[firstSynceEp] If not null, receives the index reported by the synchronization in its first element.
	 */
	public pxcmStatus SynchronizeEx(int count,PXCMSyncPoint[] synceps,int[] firstSynceEp,int timeout) {
		if (timeout==0) timeout=TIMEOUT_INFINITE;
		PXCMBoxedData body=new PXCMBoxedData();
		long[] instances=new long[count];
		for (int i=0;i<count;i++) instances[i]=synceps[i].instance;
		pxcmStatus sts=PXCMSyncPoint_SynchronizeEx(instance,count,instances,body,timeout);
		if (sts.compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR)>=0 && firstSynceEp!=null) 
			firstSynceEp[0]=body.intValue;
		return sts;
	}
	public pxcmStatus SynchronizeEx(int count,PXCMSyncPoint[] synceps,int[] firstSynceEp) {
		return SynchronizeEx(count,synceps,firstSynceEp,TIMEOUT_INFINITE);
	}
	public pxcmStatus SynchronizeEx(int count,PXCMSyncPoint[] synceps) {
		return SynchronizeEx(count,synceps,null);
	}
	public static void ResetArray(PXCMSyncPoint[] syncEps,int offs,int count) {
		for (int i=offs;i<offs+count;i++)
			if (syncEps[i]==null) syncEps[i]=new PXCMSyncPoint();
			else syncEps[i].close();
	}
	public static void ResetArray(PXCMSyncPoint[] syncEps) {
		ResetArray(syncEps,0,syncEps.length);
	}
	public void Release() {
		super.close();
	}
}
