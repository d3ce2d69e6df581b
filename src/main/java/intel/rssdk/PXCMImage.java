package intel.rssdk;

import java.util.EnumSet;

/**
* The interface for accessing image data.
*/
public class PXCMImage extends PXCMBase {

	public static final int CUID = 611585910;
	/**
	* The predefined metadata for device properties.
	*/
	public static final int METADATA_DEVICE_PROPERTIES = 1632724787;
	/**
	* The predefined metadata for device projection parameters.
	*/
	public static final int METADATA_DEVICE_PROJECTION = 893810778;
	/**
	* The constants.
	*/
	public static final int NUM_OF_PLANES = 4;

	/**
	* Defines the image format.
	*/
	public static enum PixelFormat {
		/**
		* Unknown.
		*/
		PIXEL_FORMAT_ANY(0, "Unknown"),
		/**
		* Output from color sensor.
		*/
		PIXEL_FORMAT_YUY2(1 << 16, "YUY2"),
		PIXEL_FORMAT_NV12(1 << 16 | 1, "NV12"),
		PIXEL_FORMAT_RGB32(1 << 16 | 2, "RGB32"),
		PIXEL_FORMAT_RGB24(1 << 16 | 3, "RGB24"),
		PIXEL_FORMAT_Y8(1 << 16 | 4, "Y8"),
		PIXEL_FORMAT_DEPTH(2 << 16, "Depth"),
		/**
		* The raw depth map in 16-bit unsigned integer.
		*/
		PIXEL_FORMAT_DEPTH_RAW(2 << 16 | 1, "Depth(native)"),
		/**
		* The depth map F32 format. Depth pixel is represented by 32-bit float, which is the depth value in meters.
		*/
		PIXEL_FORMAT_DEPTH_F32(2 << 16 | 2, "Depth(float)"),
		/**
		* The per pixel confidence map in 8-bit unsigned integer. Available confidence value range is 0-255. 
		* The higher the value is, the more confidence the depth value of this pixel is.
		*/
		PIXEL_FORMAT_DEPTH_CONFIDENCE(0x4000 << 16 | 4, "DEPTH_CONFIDENCE"),
		PIXEL_FORMAT_Y16(4 << 16, "Y16"),
		PIXEL_FORMAT_Y8_IR_RELATIVE(8 << 16, "Y8IR");

		public final int value;
		public final String name;

		private PixelFormat(int value, String name) {
			this.value  = value;
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	/**
	* Defines the image options.
	*/
	public static enum Option {
		OPTION_ANY(0);

		public final int value;

		private Option(int value) {
			this.value = value;
		}
	}
	/**
	* Defines the Image rotation.
	*/
	public static enum Rotation {
		/**
		* No rotation.
		*/
		ROTATION_0_DEGREE(0),
		/**
		* Rotate 90 degree.
		*/
		ROTATION_90_DEGREE(90),
		/**
		* Rotate 180 degree.
		*/
		ROTATION_180_DEGREE(180),
		/**
		* Rotate 270 degree.
		*/
		ROTATION_270_DEGREE(270);

		public final int value;

		private Rotation(int value) {
			this.value = value;
		}
	}

	/**
	* This option specifies how the image is accessed.
	*/
	public static enum Access {
		/**
		* Reads the data from the image.
		*/
		ACCESS_READ,
		/**
		* Writes the data to the image.
		*/
		ACCESS_WRITE,
		/**
		* Reads/writes the data from/to the image.
		*/
		ACCESS_READ_WRITE
	};

	/**
	* This structure describes image information.
	*/
	public static class ImageInfo{
		/**
		* The image width.
		*/
		public int width = 0;
		/**
		* The image height.
		*/
		public int height = 0;
		/**
		* The image format.
		*/
		public PixelFormat format = PixelFormat.PIXEL_FORMAT_RGB32;

	};

	/**
	* Holds the image data.
	*/
	public static class ImageData {
		/**
		* The image format.
		*/
		public PixelFormat format = PixelFormat.PIXEL_FORMAT_RGB32;
		/**
		* The image pitches.
		*/
		public int[] pitches = new int[NUM_OF_PLANES];

		private native static byte [] PXCMImage_ImageData_ToByteArray(long nativeRef, int plane, byte[] image);
		private native static short [] PXCMImage_ImageData_ToShortArray(long nativeRef, int plane, short[] image);
		private native static int [] PXCMImage_ImageData_ToIntArray(long nativeRef, int plane, int[] image);
		private native static float [] PXCMImage_ImageData_ToFloatArray(long nativeRef, int plane, float[] image);

		private native static void PXCMImage_ImageData_FromByteArray(long nativeRef, int plane, byte[] img);
		private native static void PXCMImage_ImageData_FromShortArray(long nativeRef, int plane, short[] img);
		private native static void PXCMImage_ImageData_FromIntArray(long nativeRef, int plane, int[] img);
		private native static void PXCMImage_ImageData_FromFloatArray(long nativeRef, int plane, float[] img);

		public byte [] ToByteArray(int plane, byte[] image) {
			return PXCMImage_ImageData_ToByteArray(nativeRef, plane, image);
		}
		public byte [] ToByteArray(int plane, int size) {
			byte[] image = new byte[size];
			PXCMImage_ImageData_ToByteArray(nativeRef, plane, image);
			return image;
		}

		public short [] ToShortArray(int plane, short[] image) {
			return PXCMImage_ImageData_ToShortArray(nativeRef, plane, image);
		}
		public short [] ToShortArray(int plane, int size) {
			short[] image = new short[size];
			PXCMImage_ImageData_ToShortArray(nativeRef, plane, image);
			return image;
		}

		public int [] ToIntArray(int plane, int[] image) {
			return PXCMImage_ImageData_ToIntArray(nativeRef, plane, image);
		}
		public int [] ToIntArray(int plane, int size) {
			int[] image = new int[size];
			PXCMImage_ImageData_ToIntArray(nativeRef, plane, image);
			return image;
		}

		public float [] ToFloatArray(int plane, float[] image) {
			return PXCMImage_ImageData_ToFloatArray(nativeRef, plane, image);
		}
		public float [] ToFloatArray(int plane, int size) {
			float[] image = new float[size];
			PXCMImage_ImageData_ToFloatArray(nativeRef, plane, image);
			return image;
		}

		public void FromByteArray(int plane, byte[] img) {
			if (0 <= plane && plane < NUM_OF_PLANES)
				PXCMImage_ImageData_FromByteArray(nativeRef, plane, img);
		}
		public void FromShortArray(int plane, short[] img) {
			if (0 <= plane && plane < NUM_OF_PLANES)
				PXCMImage_ImageData_FromShortArray(nativeRef, plane, img);
		}
		public void FromIntArray(int plane, int []img) {
			if (0 <= plane && plane < NUM_OF_PLANES)
				PXCMImage_ImageData_FromIntArray(nativeRef, plane, img);
		}
		public void FromFloatArray(int plane, float[] img) {
			if (0 <= plane && plane < NUM_OF_PLANES)
				PXCMImage_ImageData_FromFloatArray(nativeRef, plane, img);
		}

		private long[] planes = new long[NUM_OF_PLANES];
		public long nativeRef;
	};

	private native static pxcmStatus PXCMImage_QueryInfo(long instance, ImageInfo iinfo);
	private native static long PXCMImage_QueryTimeStamp(long instance);
	private native static PXCMCapture.StreamType PXCMImage_QueryStreamType(long instance);
	private native static void PXCMImage_SetTimeStamp(long instance, long ftimeStamp);
	private native static void PXCMImage_SetStreamType(long instance, PXCMCapture.StreamType stype);
	private native static EnumSet<Option> PXCMImage_QueryOptions(long instance);
	private native static void PXCMImage_SetOptions(long instance, EnumSet<Option> options);
	private native static pxcmStatus PXCMImage_CopyImage(long instance, PXCMImage image);
	private native static pxcmStatus PXCMImage_ExportData(long instance, ImageData data, int flags);
	private native static pxcmStatus PXCMImage_ImportData(long instance, ImageData data, int flags);
	private native static pxcmStatus PXCMImage_AcquireAccess(long instance, Access access, int format, int options, ImageData data);
	private native static pxcmStatus PXCMImage_ReleaseAccess(long instance, ImageData data);
	private native static void PXCMImage_Release(long instance);
	private native static Rotation PXCMImage_QueryRotation(long instance);

	/**
	* Translate the pixel format to string.
	*
	* @param format The given PXCMImage.PixelFormat.
	*
	* @return The pixel format string.
	*/
	public static String PixelFormatToString(PXCMImage.PixelFormat format) {
		switch (format) {
		case PIXEL_FORMAT_RGB24: return "RGB24";
		case PIXEL_FORMAT_RGB32: return "RGB32";
		case PIXEL_FORMAT_YUY2: return "YUY2";
		case PIXEL_FORMAT_NV12: return "NV12";
		case PIXEL_FORMAT_Y8: return "Y8";
		case PIXEL_FORMAT_Y16: return "Y16"; 
		case PIXEL_FORMAT_DEPTH: return "Depth";
		case PIXEL_FORMAT_DEPTH_F32: return "Depth(float)";
		case PIXEL_FORMAT_DEPTH_RAW: return "Depth(native)";
		case PIXEL_FORMAT_DEPTH_CONFIDENCE: return "DEPTH_CONFIDENCE";
		case PIXEL_FORMAT_Y8_IR_RELATIVE: return "Y8IR";
		}
		return "Unknown";
	}

	/**
	* Returns the image information.
	*
	* @return The PXCMImage.ImageInfo instance.
	*/
	public ImageInfo QueryInfo() {
		ImageInfo info = new ImageInfo();
		PXCMImage_QueryInfo(this.instance, info);
		return info;
	}
	/**
	* Returns the timestamp.
	*
	* @return The timestamp.
	*/
	public long QueryTimeStamp() {
		return PXCMImage_QueryTimeStamp(this.instance);
	}
	/**
	* Returns the stream type.
	*
	* @return The stream type.
	*/
	public PXCMCapture.StreamType QueryStreamType() {
		return PXCMImage_QueryStreamType(this.instance);
	}
	/**
	* Returns the image options.
	*
	* @return options The image options.
	*/
	public EnumSet<Option> QueryOptions() {
		return PXCMImage_QueryOptions(this.instance);
	}
	/**
	* Sets the timestamp for the image.
	*
	* @param ftimeStamp The timestamp.
	*/
	public void SetTimeStamp(long ftimeStamp) {
		PXCMImage_SetTimeStamp(this.instance, ftimeStamp);
	}
	/**
	* Sets the stream type for this image.
	*
	* @param stype The stream type.
	*/
	public void SetStreamType(PXCMCapture.StreamType stype) {
		PXCMImage_SetStreamType(this.instance, stype);
	}
	/**
	* Sets the image options.
	*
	* @param options The image options.
	*/
	public void SetOptions(EnumSet<Option> options) {
		PXCMImage_SetOptions(this.instance, options);
	}
	/**
	* Copies the data from the given image into this image.
	*
	* @param image The given image.
	*
	* @return pxcmStatus
	*/
	public pxcmStatus CopyImage(PXCMImage image) {
		return PXCMImage_CopyImage(this.instance, image);
	}

	/**
	* Allocates and exports the image data.
	*
	* @param data The PXCMImage.ImageData.
	* @param flags The flags.
	*
	* @return pxcmStatus.
	*/
	public pxcmStatus ExportData(ImageData data, int flags) {
		return PXCMImage_ExportData(this.instance, data, flags);
	}

	/**
	* Exports the image data.
	*
	* @param data The PXCMImage.ImageData.
	*
	* @return pxcmStatus.
	*/
	public pxcmStatus ExportData(ImageData data) {
		return ExportData(data, 0);
	}
	/**
	* Imports the data into the image.
	*
	* @param data The PXCMImage.ImageData.
	* @param flags The flags.
	*
	* @return pxcmStatus.
	*/
	public pxcmStatus ImportData(ImageData data, int flags) {
		return PXCMImage_ImportData(this.instance, data, flags);
	}

	/**
	* Imports the data into the image.
	*
	* @param data The PXCMImage.ImageData.
	*
	* @return pxcmStatus.
	*/
	public pxcmStatus ImportData(ImageData data) {
		return ImportData(data, 0);
	}
	/**
	* Grants the access to this image to read or write its contents.
	*
	* @param access The PXCMImage.Access.
	* @param format The PXCMImage.PixelFormat.
	* @param options The PXCMImage.Option.
	* @param data The PXCMImage.ImageData.
	*
	* @return pxcmStatus.
	*/
	public pxcmStatus AcquireAccess(Access access, PixelFormat format, Option options, ImageData data) {
		return PXCMImage_AcquireAccess(this.instance, access, format.value, options.value, data);
	}
	public pxcmStatus AcquireAccess(Access access, PixelFormat format, ImageData data) {
		return PXCMImage_AcquireAccess(this.instance, access, format.value, 0, data);
	}
	public pxcmStatus AcquireAccess(Access access, ImageData data) {
		return PXCMImage_AcquireAccess(this.instance, access, 0, 0, data);
	}
	/**
	* Releases the access to this image.
	*
	* @param data The PXCMImage.ImageData.
	*
	* @return pxcmStatus.
	*/
	public pxcmStatus ReleaseAccess(ImageData data) {
		return PXCMImage_ReleaseAccess(this.instance, data);
	}
	/**
	* Returns the rotation information of the image.
	*
	* @return The Rotation.
	*/
	public Rotation QueryRotation() {
		return PXCMImage_QueryRotation(this.instance); 
	}

	public PXCMImage() {
		super(0L, true);
	}

	public PXCMImage(long instance, boolean autoDispose) {
		super(instance, autoDispose);
	}
}
