package intel.rssdk;

/**
* The data range 32-bit float number.
*/
public class PXCMRangeF32 {
	/**
	* The maximum and minimum values.
	*/
	public float min;
	public float max;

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
