package intel.rssdk;

/**
* The rectangle in signed 32-bit integers.
*/
public class PXCMRectI32 {
	/**
	* The top left corner, the width and the height.
	*/
	public int x, y, w, h;

	/**
	* Obtains a string representation of the rectangle value.
	*
	* @return A String representation of the rectangle value.
	*/
	@Override
	public String toString() {
		return "(" + x + "," + y + ") " + w + "x" + h;
	}
}
