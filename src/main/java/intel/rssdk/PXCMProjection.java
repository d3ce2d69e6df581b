package intel.rssdk;

/**
* The interface for projection functionalities between (X, Y, Z), depth (x,y) and image (u, v) spaces.
* The (X, Y, Z) is the global 3D coordinate system with the origin on the middle of the perceptual camera:
* X is horizontal with positive direction to the right; Y is vertical with positive direction to the down; Z is depth with positive direction to the front.
* The unit is millimeter. Note that right and down are defined as facing the camera.
* The origin of the depth image is at the upper left corner; x is to the right and y is down. The unit of x and y is pixel(s).
* The origin of the color image is the same as the depth image; u is to right and v is down. The unit of u and v is pixel(s).
*/
public class PXCMProjection extends PXCMBase {

	public static final int CUID = 1229620535;

	private native static pxcmStatus PXCMProjection_MapDepthToColor(long instance, int depthpoints, PXCMPoint3DF32[] depths, PXCMPointF32[] colors);
	private native static pxcmStatus PXCMProjection_MapColorToDepth(long instance, long color, int depthpoints, PXCMPointF32[] colors, PXCMPointF32[] depths);
	private native static pxcmStatus PXCMProjection_ProjectDepthToCamera(long instance, int points, PXCMPoint3DF32[] depthpoints, PXCMPoint3DF32[] worldpoints);
	private native static pxcmStatus PXCMProjection_ProjectColorToCamera(long instance, int points, PXCMPoint3DF32[] colors, PXCMPoint3DF32[] worlds);
	private native static pxcmStatus PXCMProjection_ProjectCameraToDepth(long instance, int points, PXCMPoint3DF32[] world, PXCMPointF32[] depthpoints);
	private native static pxcmStatus PXCMProjection_ProjectCameraToColor(long instance, int points, PXCMPoint3DF32[] world, PXCMPointF32[] color);
	private native static pxcmStatus PXCMProjection_QueryUVMap(long instance, long image, PXCMPointF32[] uvmap);
	private native static pxcmStatus PXCMProjection_QueryInvUVMap(long instance, long image, PXCMPointF32[] invuvmap);
	private native static pxcmStatus PXCMProjection_QueryVertices(long instance, long depth, PXCMPoint3DF32[] vertices);

	private native static long PXCMProjection_CreateColorImageMappedToDepth(long instance, long depth, long color);
	private native static long PXCMProjection_CreateDepthImageMappedToColor(long instance, long depth, long color);

	/**
	* Retrieves a list of mapped color pixels for provide depth coordinates.
	*
	* @param depthpoints The number of depth pixels to be mapped.
	* @param depths The input depth pixel coordinates.
	* @param colors The output color pixel coordinates. The color pixel is specified by its location (x,y) in the image.
	* Note: The array depths and colors must be pre-alloated.
	*
	* @return pxcmStatus
	*/
	public pxcmStatus MapDepthToColor(int depthpoints, PXCMPoint3DF32[] depths, PXCMPointF32[] colors) {
		return PXCMProjection_MapDepthToColor(this.instance, depthpoints, depths, colors);
	}
	/**
	* Retrieves a list of unmapped depth pixels for the provided color coordinates. 
	*
	* @param color The color image that is mapped.
	* @param depthpoints The number of color pixels to be mapped.
	* @param colors The input color pixel coordinates.
	* @param depths The output depth pixel coordinates and depth values.
	*
	* @return pxcmStatus
	*/
	public pxcmStatus MapColorToDepth(PXCMImage color, int depthpoints, PXCMPointF32[] colors, PXCMPointF32[] depths) {
		return PXCMProjection_MapColorToDepth(this.instance, color.instance, depthpoints, colors, depths);
	}
	/**
	* Projects a list of depth coordinates (x,y) from the depth image into points (X, Y, Z) in the 3D space.
	* Note: The array depthpoints and worldpoints must be pre-alloated.
	*
	* @param points The points size.
	* @param depthpoints The input coordinates in the depth image.
	* @param worldpoints The output points in the 3D space.
	*
	* @return pxcmStatus
	*/
	public pxcmStatus ProjectDepthToCamera(int points, PXCMPoint3DF32[] depthpoints, PXCMPoint3DF32[] worldpoints) {
		return PXCMProjection_ProjectDepthToCamera(this.instance, points, depthpoints, worldpoints);
	}

	/**
	* Projects a list of color coordinates (u,v) into the 3D space.
	*
	* @param points The points size.
	* @param colors The input coordinates in the color image.
	* @param worlds The output points in the 3D space.
	*
	* @return pxcmStatus
	*/
	public pxcmStatus ProjectColorToCamera(int points, PXCMPoint3DF32[] colors, PXCMPoint3DF32[] worlds) {
		return PXCMProjection_ProjectColorToCamera(this.instance, points, colors, worlds);
	}

	/**
	* Projects a list of point cloud (X,Y,Z) into the 2D depth coordinates (x,y).
	* Note: The array world and depthpoins must be pre-alloated.
	*
	* @param points The points size.
	* @param world The input points in the 3D space.
	* @param depthpoints The output coordinates in the depth image.
	*
	* @return pxcmStatus
	*/
	public pxcmStatus ProjectCameraToDepth(int points, PXCMPoint3DF32[] world, PXCMPointF32[] depthpoints) {
		return PXCMProjection_ProjectCameraToDepth(this.instance, points, world, depthpoints);
	}
	/**
	* Projects a list of point cloud (X,Y,Z) into the 2D color coordinates (u,v).
	* Note: The array world and colorpoints must be pre-alloated.
	*
	* @param points The points size.
	* @param world The input points in the 3D space.
	* @param colors The output coordinates in the color image.
	*
	* @return pxcmStatus
	*/
	public pxcmStatus ProjectCameraToColor(int points, PXCMPoint3DF32[] world, PXCMPointF32[] colors) {
		return PXCMProjection_ProjectCameraToColor(this.instance, points, world, colors);
	}

	/**
	* Retrieves the UV map that maps a depth pixel with color pixel (Z->C).
	*
	* @param depth The predefined depth image instance.
	* @param uvmap The output depth UV map that maps a depth pixel to a color pixel.
	* Note: The array uvmap must be pre-alloated.
	*
	* @return pxcmStatus
	*/
	public pxcmStatus QueryUVMap(PXCMImage depth, PXCMPointF32[] uvmap) {
		return PXCMProjection_QueryUVMap(this.instance, depth.instance, uvmap);
	}
	/**
	* Retrieves the UV inverse map that maps a color pixel to a depth pixel (C->Z).
	*
	* @param depth The predefined depth image instance.
	* @param invuvmap The output color UV map that maps a color pixel to a depth pixel.
	* Note: The array invuvmap must be pre-alloated.
	*
	* @return pxcmStatus
	*/
	public pxcmStatus QueryInvUVMap(PXCMImage depth, PXCMPointF32[] invuvmap) {
		return PXCMProjection_QueryInvUVMap(this.instance, depth.instance, invuvmap);
	}
	/**
	* Retrieves 3D world coordinates for every pixel in the depth image.
	*
	* @param depth The predefined depth image instance.
	* @param vertices The output vertex data.
	* Note: The array vertices must be pre-alloated.
	*
	* @return pxcmStatus
	*/
	public pxcmStatus QueryVertices(PXCMImage depth, PXCMPoint3DF32[] vertices) {
		return PXCMProjection_QueryVertices(this.instance, depth.instance, vertices);
	}

	/**
	* The helper method to create a color image that only covers the covered depth region
	*
	* @param depth The PXCMImage instance of the depth image.
	* @param color The matching color image instance.
	*
	* @return The PXCMImage instance of the color image mapped to the depth image, or null on failure.
	*/
	public PXCMImage CreateColorImageMappedToDepth(PXCMImage depth, PXCMImage color) {
		long image = PXCMProjection_CreateColorImageMappedToDepth(this.instance, depth.instance, color.instance);
		if (image == 0)
			return null;
		else
			return new PXCMImage(image, false);
	}

	/**
	* The helper method to create a depth image that only covers the mapped depth region to color
	*
	* @param depth The PXCMImage instance of the depth image.
	* @param color The matching color image instance.
	*
	* @return The PXCMImage instance of the depth image mapped to the color image, or null on failure.
	*/
	public PXCMImage CreateDepthImageMappedToColor(PXCMImage depth, PXCMImage color) {
		long image = PXCMProjection_CreateDepthImageMappedToColor(this.instance, depth.instance, color.instance);
		if (image == 0)
			return null;
		else
			return new PXCMImage(image, false);
	}

	public PXCMProjection() {
		super(0L, true);
	}

	PXCMProjection(long instance, boolean autoDispose) {
		super(instance, autoDispose);
	}
}
