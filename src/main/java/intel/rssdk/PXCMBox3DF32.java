/*
 * Axis-aligned 3D box stored as a center offset and a dimension point.
 */
package intel.rssdk;

public class PXCMBox3DF32 {
	
	public PXCMPoint3DF32 centerOffset, dimension;
	
	public PXCMBox3DF32() {
		centerOffset = new PXCMPoint3DF32();
		dimension = new PXCMPoint3DF32();
	}
	
	/**
	 * Stores the given point references without copying them, so later changes to those points
	 * also change this box.
	 */
	public PXCMBox3DF32(PXCMPoint3DF32 center, PXCMPoint3DF32 extent) {
		centerOffset = center;
		dimension = extent;
	}
	
	public String toString() {
		return "Center: " + centerOffset + " Dimension: " + dimension;
	}

}
