/*
 * Java wrapper over a native 3D scanning object; each public method passes the inherited native
 * handle `instance` to one static native function and returns its result. Configuration is a plain
 * holder: QueryConfiguration builds a default one and lets native code fill it, and
 * SetConfiguration sends one back. AcquirePreviewImage wraps a nonzero native image handle in an
 * owning PXCMImage and gives null for a zero handle.
 */
package intel.rssdk;

public class PXCM3DScan extends PXCMBase {
	static final public int CUID = 0x31494353;
	
	public enum ScanningMode {
		VARIABLE,
	    OBJECT_ON_PLANAR_SURFACE_DETECTION,
	    FACE,
	    HEAD,
	    BODY;
	};
	public enum FileFormat {
		OBJ,
		PLY,			
		STL
	};
	public enum ReconstructionOption {
		NONE,
		SOLIDIFICATION,
		TEXTURE
	};

	/**
	 * Defaults are 2 frames, VARIABLE mode, no reconstruction option, a 2048x2048 texture and 0
	 * target triangles. The bounding-box array starts with two null entries and the resolution
	 * array with three zeros.
	 */
	static public class Configuration {
		public int     min_frames_before_scan_start;
		public ScanningMode mode;
		public ReconstructionOption options;
		public PXCMPoint3DF32 scanningVolumeBoundingBox[] = new PXCMPoint3DF32[2];
		public int  scanningVolumeResolution[] = new int[3];
		public PXCMSizeI32 textureResolution;
		public int  targetTriangles;
		
		public Configuration()	{
			min_frames_before_scan_start= 2;
			mode= ScanningMode.VARIABLE;
			options= ReconstructionOption.NONE;
			textureResolution = new PXCMSizeI32(2048,2048);
			targetTriangles = 0;
		}
	};

	private native static void  PXCM3DScan_QueryConfiguration(long instance,Configuration configuration);
	private native static pxcmStatus  PXCM3DScan_SetConfiguration(long instance,Configuration configuration);
	private native static long PXCM3DScan_AcquirePreviewImage(long instance);
	private native static pxcmStatus PXCM3DScan_Reconstruct(long instance,FileFormat name,String path);
    private native static boolean PXCM3DScan_IsScanning(long instance);
	
    public Configuration QueryConfiguration(){
    	Configuration config = new Configuration();
		PXCM3DScan_QueryConfiguration(instance, config);
		return config;
	};
	public pxcmStatus SetConfiguration(Configuration configuration){
		return PXCM3DScan_SetConfiguration(instance, configuration);
	}
	public PXCMImage AcquirePreviewImage(){
		long refHi = PXCM3DScan_AcquirePreviewImage(instance);
		if (refHi == 0) return null;
		// Passing true gives the image a refcount of 1, so its close() makes one native release.
		return new PXCMImage(refHi, true);
	}
	
	public boolean IsScanning(){
		return PXCM3DScan_IsScanning(instance);
	}

	public pxcmStatus Reconstruct(FileFormat name,String path){
		return PXCM3DScan_Reconstruct(instance,name,path);
	}
    public static String FileFormatToString(FileFormat format){
    	switch (format){
	    	case OBJ: return "obj";
	    	case PLY: return "ply";
	    	case STL: return "stl";
	    }
    	return "Unknown";
    }
    
	PXCM3DScan(long instance, boolean addRef) {
		super(instance, addRef);
	}
}
