/*
 * Wraps a native audio input; each public method passes the inherited native handle to one static
 * native function and returns its result. DeviceInfo is a holder that QueryDeviceInfo hands to
 * native code and SetDevice sends back.
 */
package intel.rssdk;

public class PXCMAudioSource extends PXCMBase {
	static final public int CUID = 0xD8419523;
	
	static public class DeviceInfo{
		public String name;
		public String did;
		
		/**
		 * Both strings start as empty strings, not null.
		 */
		public DeviceInfo(){
			did = "";
			name ="";
		}
	};
	
	private native static void PXCMAudioSource_ScanDevices(long instance);
	private native static int PXCMAudioSource_QueryDeviceNum(long instance);
	private native static pxcmStatus PXCMAudioSource_QueryDeviceInfo(long instance,int index,DeviceInfo info);
	private native static pxcmStatus PXCMAudioSource_SetDevice(long instance,DeviceInfo info);
	private native static float PXCMAudioSource_QueryVolume(long instance);
	private native static pxcmStatus PXCMAudioSource_SetVolume(long instance, float volume);
	
    public void ScanDevices(){
    	PXCMAudioSource_ScanDevices(instance);
    }
    public int QueryDeviceNum(){
    	return PXCMAudioSource_QueryDeviceNum(instance);
    }
    public pxcmStatus QueryDeviceInfo(int index, DeviceInfo info){
    	return PXCMAudioSource_QueryDeviceInfo(instance,index,info);
    }
    public pxcmStatus QueryDeviceInfo(DeviceInfo info){
    	// This overload passes index -1 to the native query.
    	return QueryDeviceInfo(-1, info);
    }
    public pxcmStatus SetDevice(DeviceInfo info){
    	return PXCMAudioSource_SetDevice(instance,info);
    }
    public float QueryVolume(){
    	return PXCMAudioSource_QueryVolume(instance);
    }
    public pxcmStatus SetVolume(float volume){
    	return PXCMAudioSource_SetVolume(instance, volume);
    }
	
	/**
	 * A zero handle means close() has nothing to release.
	 */
	public PXCMAudioSource() {
		super(0,true);
	}
	
	PXCMAudioSource(long instance, boolean addRef) {
		super(instance,addRef);
	}

}
