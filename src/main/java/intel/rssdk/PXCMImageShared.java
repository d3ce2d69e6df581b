package intel.rssdk;

import java.util.EnumSet;

public class PXCMImageShared extends PXCMBase
{	
	// #defines
	public static final int CUID = 611585910;
	
	// Enums
	public static enum Access 
	{
		/**
		 * Read-access.
		 */
		ACCESS_READ,		
		/**
		 * Write-access.
		 */
		ACCESS_WRITE,	
		/**
		 * Read/write-access.
		 */
		ACCESS_READ_WRITE
	};

	public static enum Option 
	{
		/**
		 * Automatically select options.
		 */
		OPTION_ANY(0);
		
		public final int value;
		Option(int value) {
			this.value = value;
		}
	};

	/**
	 * Supported color formats.
	 */
	public static enum PixelFormat 
	{
		/**
		 * Use format of input data unmodified.
		 */
		PIXEL_FORMAT_ANY			(0,			"Unknown"),		
		/**
		 * YUY2 or YUV 4:2:2 format.
		 */
		PIXEL_FORMAT_YUY2			(1<<16,		"YUY2"),
		/**
		 * NV12.
		 */
		PIXEL_FORMAT_NV12			(1<<16 | 1,	"NV12"),
		/**
		 * RGB with 32 bits per pixel (8 bits reserved).
		 */
		PIXEL_FORMAT_RGB32			(1<<16 | 2, "RGB32"),
		/**
		 * RGB with 24 bits per pixel.
		 */
		PIXEL_FORMAT_RGB24			(1<<16 | 3, "RGB24"),
		/**
		 * Single channel 8 bit luminance (Y).
		 */
		PIXEL_FORMAT_Y8				(1<<16 | 4, "Y8"),
		PIXEL_FORMAT_DEPTH			(2<<16,		"Depth"),
		PIXEL_FORMAT_DEPTH_RAW		(2<<16 | 1,	"Depth(native)"),
		PIXEL_FORMAT_DEPTH_F32		(2<<16 | 2,	"Depth(float)"),
		PIXEL_FORMAT_Y16			(1 << 18,	"Y16"),
		PIXEL_FORMAT_Y8_IR_RELATIVE	(1 << 19,	"Y8IR");

		public final int value;
		public final String name;
		public String toString()
		{
			return name;
		}
		PixelFormat(int value, String name)
		{
			this.value = value;
			this.name = name;
		}
		
	}	
	
	public static final int NUM_OF_PLANES = 4;

	
	public static class ImageInfo 
	{
		/**
		 * The width of the image, if applicable.
		 */	
		public int width = 0;
		/**
		 * The height of the image, if applicable.
		 */	
		public int height = 0;
		
		public PixelFormat format = PixelFormat.PIXEL_FORMAT_RGB32;
	}

	
	public static class ImageDataShared
	{			
		/**
	     * Format of the image as a bitmask of pixel formats.
		 */
		public PixelFormat					format	= PixelFormat.PIXEL_FORMAT_RGB32;

		public int[]                       pitches = new int[NUM_OF_PLANES];
		private long[]                     planes  = new long[NUM_OF_PLANES];
		
		public long                         nativeRef;

		private static native byte[] PXCMImage_ImageData_ToByteArray(long instance, int plane, byte[] data);
		private static native short[] PXCMImage_ImageData_ToShortArray(long instance, int plane, short[] data);
		private static native int[] PXCMImage_ImageData_ToIntArray(long instance, int plane, int[] data);
		private static native float[] PXCMImage_ImageData_ToFloatArray(long instance, int plane, float[] data);

		private static native void PXCMImage_ImageData_FromByteArray(long instance, int plane, byte[] data);
		private static native void PXCMImage_ImageData_FromShortArray(long instance, int plane, short[] data);
		private static native void PXCMImage_ImageData_FromIntArray(long instance, int plane, int[] data);
		private static native void PXCMImage_ImageData_FromFloatArray(long instance, int plane, float[] data);

		public byte[] ToByteArray(int plane, byte[] data)
		{
			return PXCMImage_ImageData_ToByteArray(nativeRef, plane, data);
		}
		public byte[] ToByteArray(int plane, int size)
		{
            byte[] result = new byte[size];

            PXCMImage_ImageData_ToByteArray(nativeRef, plane, result);

            return result;
		}

		public short[] ToShortArray(int plane, short[] data)
		{
			return PXCMImage_ImageData_ToShortArray(nativeRef, plane, data);
		}
		public short[] ToShortArray(int plane, int size)
		{
            short[] result = new short[size];

            PXCMImage_ImageData_ToShortArray(nativeRef, plane, result);

            return result;
		}

		public int[] ToIntArray(int plane, int[] data)
		{
			PXCMImage_ImageData_ToIntArray(nativeRef, plane, data);
            return data;
		}
		public int[] ToIntArray(int plane, int size)
		{
            int[] result = new int[size];

            PXCMImage_ImageData_ToIntArray(nativeRef, plane, result);

            return result;
		}

		public float[] ToFloatArray(int plane, float[] data)
		{
			return PXCMImage_ImageData_ToFloatArray(nativeRef, plane, data);
		}
		public float[] ToFloatArray(int plane, int size)
		{
            float[] result = new float[size];

            PXCMImage_ImageData_ToFloatArray(nativeRef, plane, result);

            return result;
		}

		public void FromByteArray(int plane, byte[] data)
		{
			if (plane < 0 || plane >= NUM_OF_PLANES) 
			{
				return;
			}

			PXCMImage_ImageData_FromByteArray(nativeRef, plane, data);
		}

		public void FromShortArray(int plane, short[] data)
		{
			if (plane < 0 || plane >= NUM_OF_PLANES) 
			{
				return;
			}

			PXCMImage_ImageData_FromShortArray(nativeRef, plane, data);
		}

		public void FromIntArray(int plane, int[] data)
		{
			if (plane < 0 || plane >= NUM_OF_PLANES) 
			{
				return;
			}

			PXCMImage_ImageData_FromIntArray(nativeRef, plane, data);
		}

		public void FromFloatArray(int plane, float[] data)
		{
			if (plane < 0 || plane >= NUM_OF_PLANES) 
			{
				return;
			}

			PXCMImage_ImageData_FromFloatArray(nativeRef, plane, data);
		}
	}
	// Native functions	
	private static native pxcmStatus PXCMImage_QueryInfo(long instance, ImageInfo iinfo);
	private static native long PXCMImage_QueryTimeStamp(long instance);	
	private static native PXCMCapture.StreamType PXCMImage_QueryStreamType(long instance);	
	private static native void PXCMImage_SetTimeStamp(long instance, long timeStamp);
	private static native void PXCMImage_SetStreamType(long instance, PXCMCapture.StreamType type);
	
	private static native EnumSet<Option> PXCMImage_QueryOptions(long instance);
	private static native void PXCMImage_SetOptions(long instance, EnumSet<Option> options);
	
	private static native pxcmStatus PXCMImage_CopyImage(long instance, PXCMImage	outImage);	
	private static native pxcmStatus PXCMImage_ExportData(long instance, ImageDataShared data, int flags);
	private static native pxcmStatus PXCMImage_ImportData(long instance, ImageDataShared data, int flags);	

	private static native pxcmStatus PXCMImage_AcquireAccess(long instance, Access access, int format, int option, ImageDataShared data);
	private static native pxcmStatus PXCMImage_ReleaseAccess(long instance, ImageDataShared data);
	
	private static native void	PXCMImage_Release(long instance);
	
	public static String PixelFormatToString(PixelFormat format)
	{
		switch(format)
		{
		case PIXEL_FORMAT_YUY2: return "YUY2";
		case PIXEL_FORMAT_NV12:	return "NV12";
		case PIXEL_FORMAT_Y8: return "Y8";
		case PIXEL_FORMAT_Y16: return "Y16";
		case PIXEL_FORMAT_DEPTH: return "Depth";
		case PIXEL_FORMAT_DEPTH_F32: return "Depth(float)";
		case PIXEL_FORMAT_DEPTH_RAW: return "Depth(native)";
		case PIXEL_FORMAT_RGB32: return "RGB32";
		case PIXEL_FORMAT_RGB24: return "RGB24";
		case PIXEL_FORMAT_Y8_IR_RELATIVE: return "Y8IR";
		}
		return "Unknown";
	}

	/**
	 * Queries the image instance information and fill the iinfo structure. 
	 * The application must preallocate the iinfo structure.
	 * @param iinfo			A pointer to the application preallocated pxcImageInfo structure.
	 * @return PXCM_STATUS_NO_ERROR for successful execution or an error code.
	 */
	public pxcmStatus QueryInfo(ImageInfo iinfo)
	{
		return PXCMImage_QueryInfo(instance, iinfo);
	}
	
	/**
	 * Queries the time stamp associated with the image.
	 * @return The timestamp of the image or 0 if time stamp is not available.
	 */
	public long QueryTimeStamp()
	{
		return PXCMImage_QueryTimeStamp(instance);
	}
	/**
	 * Queries the stream type of the image.
	 * @return A bit-ORed stream type from where the image is captured. If the image is not from a camera, the function returns StreamType.STREAM_TYPE_ANY.
	 */
	public PXCMCapture.StreamType QueryStreamType()
	{
		return PXCMImage_QueryStreamType(instance);
	}
	/**
	 * Queries the options associated with this image.
	 * @return	A bit-ORed options that might be used by other operations.
	 */
	public EnumSet<Option> QueryOptions()
	{
		return PXCMImage_QueryOptions(instance);
	}
	
	/**
	 * Sets the timestamp associated with the given native image. The timestamp should be set at the photon-to-application level.
	 * @param ref The native image reference.
	 * @param timeStamp
	 */
	public void SetTimeStamp(long ref, long timeStamp)
	{
		PXCMImage_SetTimeStamp(ref, timeStamp);
	}
	
	/**
	 * Sets a stream type that corresponds to this image. If the stream is not from a camera, stream type should be STREAM_TYPE_ANY. This function can be used by a sensor manager if the image
	 * is handed off from an application to a sensor manager.
	 * @param ref The native image reference.
	 * @param type	The stream type information.
	 */
	public void SetStreamType(long ref, PXCMCapture.StreamType type)
	{
		PXCMImage_SetStreamType(ref, type);
	}
	/**
	 * Sets properties used for accessing this image. This is usually only called when the image is created within modules. Because the image can be assigned flags indicating what 
	 * operations are optimized, this overrides those flags.
	 * @param options See Option.
	 */
	public void SetOptions(EnumSet<Option> options)
	{
		PXCMImage_SetOptions(instance, options);
	}
	
	/**
	 * Makes a deep copy of the image.
	 * @param decoy The application preallocated destination image.
	 * @return PXCM_STATUS_NO_ERROR for successful execution of the operation or error code.
	 */
	public pxcmStatus CopyImage(PXCMImage decoy)
	{
		return PXCMImage_CopyImage(instance, decoy);
	}

	/**
	 * Bulk transfer to obtain a copy of all or part of image context in the format of the provided ImageData object.
	 * @param data A data provider to export image context to. The ImageData.format must have individual layouts and not be marked ANY.
	 * @param flags A combination of ImageAccess flags used to indicate in what ways the data will be accessed.
	 */
	public pxcmStatus ExportData(ImageDataShared data, int flags)
	{
		return PXCMImage_ExportData(instance, data, flags);
	}
	/**
	 * Imports the image data into an instance.
	 * @param data A data provider to import image context from. The ImageData.format must have individual layouts and not be marked ANY.
	 * @param flags A combination of ImageAccess flags used to indicate in what ways the data is imported.
	 */
	public pxcmStatus ImportData(ImageDataShared data, int flags)
	{
		return PXCMImage_ImportData(instance, data, flags);
	}
	/**
	 * Acquires an access to the image.
	 * @param access			The access type
	 * @param pixelFormat			The user supplied pixel format.
	 * @param access_option		The access option.
	 * @param data		An application preallocated pxipImageData structure for data access.
	 */
	public pxcmStatus AcquireAccess(Access access, PixelFormat pixelFormat, Option access_option, ImageDataShared data)
	{
		return PXCMImage_AcquireAccess(instance, access, pixelFormat.value, access_option.value, data);
	}

	public pxcmStatus AcquireAccess(Access access, PixelFormat pixelFormat, ImageDataShared data)
	{
		return PXCMImage_AcquireAccess(instance, access, pixelFormat.value, 0, data);
	}

	public pxcmStatus AcquireAccess(Access access, ImageDataShared data)
	{
		return PXCMImage_AcquireAccess(instance, access, 0/*PixelFormat*/, 0/*Option*/, data);
	}
	/**
	 * Releases the access. This function must be called once after the AcquireAccess successfully returns.
	 * @param data A pointer to the pxcImageData structure previously acquired using AcquireAccess.
	 * @return detail status report of the operation
	 */
	public pxcmStatus ReleaseAccess(ImageDataShared data)
	{
		return PXCMImage_ReleaseAccess(instance, data);
	}	
	
	/**
	 * Zeroes image array beginning with start index up to end index.
	 */
	public static void ZeroArray(PXCMImage[] images, int start, int end)
	{
		for(int i = start; i < end; ++i)
		{
			if(images[i] != null)
			{				
				images[i].close();
				images[i] = null;
			}
				
		}
	}
	
	/**
	 * Zeroes the whole image array.
	 */
	public static void ZeroArray(PXCMImage[] images)
	{		
		ZeroArray(images, 0, images.length);
	}
	
	PXCMImageShared(long ref, boolean owner)
	{	
		super(ref, owner);
	}
}
