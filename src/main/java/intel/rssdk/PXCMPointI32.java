package intel.rssdk;

/**
* The 2D point in signed 32-bit integers.
*/
public class PXCMPointI32 {
	/**
	* The x and y coordinates.
	*/
	public int x, y;

	/**
	* Obtains a string representation of the point value.
	*
	* @return A String representation of the point value.
	*/
	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
