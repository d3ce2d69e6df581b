package intel.rssdk;

/**
* The data range signed 32-bit integer.
*/
public class PXCMRangeI32 {
	/**
	* The maximum and minimum value.
	*/
	public int min, max;

	/**
	* Obtains a string representation of the range value.
	*
	* @return A String representation of the range value.
	*/
	@Override
	public String toString() {
		return min + "~" + max;
	}
}
