package intel.rssdk;

/**
* The 2D size in signed 32-bit integers.
*/
public class PXCMSizeI32 {
	/**
	* The width and the height.
	*/
	public int width, height;

	public PXCMSizeI32() {
	}

	public PXCMSizeI32(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	* Obtains a string representation of the size value.
	*
	* @return A String representation of the size value.
	*/
	@Override
	public String toString() {
		return width + "x" + height;
	}
}
