package intel.rssdk;

/**
* The 4D point (or quaternion) in 32-bit float numbers.
*/
public class PXCMPoint4DF32 {
	/**
	* The x, y, z and w components.
	*/
	public float x, y, z, w;

	/**
	* Obtains a string representation of the point value.
	*
	* @return A String representation of the point value.
	*/
	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + "," + w + ")";
	}
}
