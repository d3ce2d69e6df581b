package intel.rssdk;

/**
* The 2D point in 32-bit float numbers.
*/
public class PXCMPointF32 {
	/**
	* The x and y coordinates.
	*/
	public float x, y;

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
