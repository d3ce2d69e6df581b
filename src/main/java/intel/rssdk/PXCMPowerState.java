package intel.rssdk;

/**
* The interface provides the control on the power state of the imaging device.
*/
public class PXCMPowerState extends PXCMBase {
	public static final int CUID = 1196250960;
	/**
	* Defines the power state of the imaging device.
	*/
	public static enum State {
		/**
		* The device is in the high performance state.
		*/
		PERFORMANCE,
		/**
		* The device is in the low power state.
		*/
		BATTERY
	};

	private native static State PXCMPowerState_QueryState(long instance);
	private native static pxcmStatus PXCMPowerState_SetState(long instance, State state);
	private native static pxcmStatus PXCMPowerState_SetInactivityInterval(long instance, int interval);
	private native static int PXCMPowerState_QueryInactivityInterval(long instance);

	/**
	* Returns the current power state.
	*
	* @return The PXCMPowerState.State.
	*/
	public State QueryState() {
		return PXCMPowerState_QueryState(this.instance);
	}

	/**
	* Sets the state.
	*/
	public pxcmStatus SetState(State state) {
		return PXCMPowerState_SetState(this.instance, state);
	}
	/**
	* Returns the camera inactive time (ms).
	*
	* @return The inactivity interval
	*/
	public int QueryInactivityInterval() {
		return PXCMPowerState_QueryInactivityInterval(this.instance);
	}
	/**
	* Sets the camera inactivity time interval in milliseconds.
	*
	* @param interval The interval time (ms).
	*
	* @return pxcmStatus
	*/
	public pxcmStatus SetInactivityInterval(int interval) {
		return PXCMPowerState_SetInactivityInterval(this.instance, interval);
	}
	
	public PXCMPowerState() {
		super(0L, true);
	}
	
	PXCMPowerState(long instance, boolean autoDispose) {
		super(instance, autoDispose);
	}
}
