/*
 * Wraps a native blob extractor that works on single images. Init takes image info, ProcessImage
 * takes an image, QueryNumberOfBlobs reports a count, and QueryBlobData fills a caller-supplied
 * output image and BlobData for one index. The remaining methods get and set extractor limits
 * through the same handle inherited from PXCMBase, forwarding values and statuses unchanged.
 */
package intel.rssdk;

public class PXCMBlobExtractor extends PXCMBase {

	/**
	 * Output holder that the native code writes into. Every point field is allocated up front so
	 * it can be filled in place, and one object can be reused for each index. The center point is
	 * float, while the other extremity points are int.
	 */
	public static class BlobData {
		public PXCMPointI32 closestPoint = new PXCMPointI32();
		public PXCMPointI32 leftPoint = new PXCMPointI32();
		public PXCMPointI32 rightPoint = new PXCMPointI32();
		public PXCMPointI32 topPoint = new PXCMPointI32();
		public PXCMPointI32 bottomPoint = new PXCMPointI32();
		public PXCMPointF32 centerPoint = new PXCMPointF32();
		public int pixelCount;
	}
	
	public static final int CUID = 0xA52305BC;

	/**
	 * ProcessImage passes the PXCMImage object itself, while QueryBlobData passes image.instance,
	 * so a null image fails in Java only in QueryBlobData.
	 */
	private static native void PXCMBlobExtractor_Init(long instance, PXCMImage.ImageInfo info);
	private static native pxcmStatus PXCMBlobExtractor_ProcessImage(long instance, PXCMImage image);
	private static native pxcmStatus PXCMBlobExtractor_QueryBlobData(long instance, int index, long blobImage, BlobData blobData);
	private static native pxcmStatus PXCMBlobExtractor_SetMaxBlobs(long instance, int value);
	private static native int PXCMBlobExtractor_QueryMaxBlobs(long instance);
	private static native int PXCMBlobExtractor_QueryNumberOfBlobs(long instance);
	private static native pxcmStatus PXCMBlobExtractor_SetMaxDistance(long instance, float value);
	private static native float PXCMBlobExtractor_QueryMaxDistance(long instance);
	private static native pxcmStatus PXCMBlobExtractor_SetMaxObjectDepth(long instance, float value);
	private static native float PXCMBlobExtractor_QueryMaxObjectDepth(long instance);
	private static native pxcmStatus PXCMBlobExtractor_SetSmoothing(long instance, float value);
	private static native float PXCMBlobExtractor_QuerySmoothing(long instance);
	private static native pxcmStatus PXCMBlobExtractor_SetClearMinBlobSize(long instance, int value);
	private static native int PXCMBlobExtractor_QueryClearMinBlobSize(long instance);
	
	/**
	 * Returns void, so a failed initialization gives no status in Java.
	 */
	public void Init(PXCMImage.ImageInfo info) {
		PXCMBlobExtractor_Init(instance, info);
	}

	public pxcmStatus ProcessImage(PXCMImage image) {
		return PXCMBlobExtractor_ProcessImage(instance, image);
	}
	
	/**
	 * Reading image.instance throws NullPointerException if image is null; blobData must also be
	 * allocated by the caller.
	 */
	public pxcmStatus QueryBlobData(int index, PXCMImage image, BlobData blobData) {
		return PXCMBlobExtractor_QueryBlobData(instance, index, image.instance, blobData);
	}
	
	public pxcmStatus SetMaxBlobs(int value) {
		return PXCMBlobExtractor_SetMaxBlobs(instance, value);
	}
	
	public int QueryMaxBlobs() {
		return PXCMBlobExtractor_QueryMaxBlobs(instance);
	}
	
	public int QueryNumberOfBlobs() {
		return PXCMBlobExtractor_QueryNumberOfBlobs(instance);
	}
	
	public pxcmStatus SetMaxDistance(float value) {
		return PXCMBlobExtractor_SetMaxDistance(instance, value);
	}
	
	public float QueryMaxDistance() {
		return PXCMBlobExtractor_QueryMaxDistance(instance);
	}
	
	public pxcmStatus SetMaxObjectDepth(float value) {
		return PXCMBlobExtractor_SetMaxObjectDepth(instance, value);
	}
	
	public float QueryMaxObjectDepth() {
		return PXCMBlobExtractor_QueryMaxObjectDepth(instance);
	}
	
	public pxcmStatus SetSmoothing(float value) {
		return PXCMBlobExtractor_SetSmoothing(instance, value);
	}
	
	public float QuerySmoothing() {
		return PXCMBlobExtractor_QuerySmoothing(instance);
	}
	
	/**
	 * Integer size threshold forwarded unchecked, like the other setters here.
	 */
	public pxcmStatus SetClearMinBlobSize(int value) {
		return PXCMBlobExtractor_SetClearMinBlobSize(instance, value);
	}

	public int QueryClearMinBlobSize() {
		return PXCMBlobExtractor_QueryClearMinBlobSize(instance);
	}
	
	PXCMBlobExtractor(long instance, boolean trackingStatus) {
		super(instance, trackingStatus);
	}
	
}
