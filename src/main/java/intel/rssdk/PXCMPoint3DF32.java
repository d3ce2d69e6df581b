package intel.rssdk;

/**
* The 3D point in 32-bit float numbers.
*/
public class PXCMPoint3DF32 {
	/**
	* The x, y and z coordinates.
	*/
	public float x, y, z;

	/**
	* Obtains a string representation of the point value.
	*
	* @return A String representation of the point value.
	*/
	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}
}
