package intel.rssdk;

public class PXCMScheduler extends PXCMBase 
{
	public static class SyncPoint extends PXCMBase
	{
		// #defines
		public static final int CUID = 1347635283;
		public static final int TIMEOUT_INFINITE = -1; // 0xFFFFFFFF
		
		public static final int SYNCEX_LIMIT = 64;
		
		// Native functions		
		private static native pxcmStatus PXCMScheduler_SyncPoint_QueryPtr(long instance, PXCMBox.Data ptr);
		private static native pxcmStatus PXCMScheduler_SyncPoint_Synchronize(long instance, int timeout);
		private static native pxcmStatus PXCMScheduler_SyncPoint_SynchronizeEx(long instance, int nspv, long[] sps, int nspv_even, long[] sps_even, PXCMBox.Data outsp,  int timeout);
		private static native void		 PXCMScheduler_SyncPoint_Release(long instance);

		/**
		 * Queries an instance specific pointer. It is not guaranteed that the pointer is not null. 
		 * @return 	The pointer, or 0 if the query fails
		 */
		public long QueryPtr()
		{
			PXCMBox.Data data = new PXCMBox.Data();
			return PXCMScheduler_SyncPoint_QueryPtr(instance, data).compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR) >= 0 ?  data.longValue : 0;
		}
		
		/**
		 * Waits for synchronized task completion. After successful execution, sp is no longer valid.
		 * @param timeout 
		 * @return A status code
		 */
		public pxcmStatus Synchronize(int timeout)
		{
			if(timeout == 0)
			{
				timeout = TIMEOUT_INFINITE;
			}
			return PXCMScheduler_SyncPoint_Synchronize(instance, timeout);			
		}
				
		/**
		 * Waits for all or any synchronization points to complete.
		 * @param nspv Number of synchronization points in the array. If nspv equals zero, sps specifies 
		 * @param sps a pointer to an array of synchronization points.
		 * @param nspv_even Number of events in the event handle array. It is valid only when nspv equals zero.
		 * @param sps_even A pointer to an array of event handles. It is valid only when nspv equals zero.
		 * @param outsp The application allocated box.
		 * @param timeout See Synchronize.
		 * @return A status code
		 * When waiting for any of the synchronization points to complete, both nspv and nspv_even must be zero.		 
		 */
		public pxcmStatus SynchronizeEx(int nspv, SyncPoint[] sps, int nspv_even, long[] sps_even, PXCMBox<Integer> outsp, int timeout)
		{
			if(timeout == 0)
			{
				timeout = TIMEOUT_INFINITE;
			}	

			PXCMBox.Data outnspv = new PXCMBox.Data();			
			long[] spsNative = new long[nspv];
			
			for(int i = 0; i < nspv; ++i)
			{
				spsNative[i] = sps[i].instance;				
			}

			pxcmStatus result = PXCMScheduler_SyncPoint_SynchronizeEx(instance, nspv, spsNative, nspv_even, sps_even, outnspv, timeout);

			if(result.compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR) >= 0)
			{
				outsp.setValue(outnspv.intValue);
			}

			return result;

		}

		public pxcmStatus SynchronizeEx(int nspv, SyncPoint[] sps, PXCMBox<Integer> outsp)
		{
			return SynchronizeEx(nspv,sps,0,null,outsp, TIMEOUT_INFINITE);
		}		

		public static void ResetArray(SyncPoint[] syncPoints, int start, int end)
		{
			for(int i = start; i < end; ++i)
			{
				if(syncPoints[i] != null)
				{
					syncPoints[i].close();
				}
				else
				{
					syncPoints[i] = new SyncPoint();
				}
			}
		}
		
		public static void ResetArray(SyncPoint[] syncPoints)
		{
			ResetArray(syncPoints, 0, syncPoints.length);
		}

		public void Release()
		{
			super.close();
		}		

		public SyncPoint(long instance, boolean owner)
		{
			super(instance, owner);
		}
		public SyncPoint()
		{
			super(0, true);
		}
	}

	
	// Enums
	/**
	 * The enumerated list of priorities.
	 */
	static public enum Priority 
	{ 
	/**	Default priority. */
	PRIORITY_NORMAL,
	/**	Low priority: no need to have fast results.*/
	PRIORITY_LOW,	
	/**	High priority. Results are needed as soon as possible. */
	PRIORITY_HIGH	
		
	};

	// #defines
	public static final int CUID = 1145391187;

	// Native functions	
	private static native pxcmStatus PXCMScheduler_SetPriority(long instance, Priority prio);
	private static native Priority PXCMScheduler_QueryPriority(long instance);
	
	/**
	 * This provides a hint to the scheduler about the priority of the module.
	 * @param prio The priority of the module.
	 */
	public pxcmStatus SetPriority(Priority prio)
	{
		return PXCMScheduler_SetPriority(instance, prio);
	}
	/**
	 * This queries the current priority of the module.
	 * @return The priority of the module.
	 */
	public Priority QueryPriority()
	{
		return PXCMScheduler_QueryPriority(instance);
	}
	

	public PXCMScheduler()
	{
		super(0, true);
	}

	PXCMScheduler(long instance, boolean owner)
	{
		super(instance, owner);
	}
}
