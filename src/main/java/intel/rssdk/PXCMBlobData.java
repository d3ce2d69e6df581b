/*
 * Wraps the native result of blob tracking. The outer object holds the handle to the whole result
 * set, while each inner IBlob and IContour holds its own handle to one blob or one contour. A
 * caller creates an empty IBlob (handle 0) and passes it to QueryBlob or QueryBlobByAccessOrder,
 * which store a new handle into it only when the native call succeeds; a blob's contours are
 * fetched the same way through IBlob.QueryContour. Because IBlob and IContour are inner,
 * non-static classes, they must be created from a PXCMBlobData object, for example data.new
 * IBlob().
 */
package intel.rssdk;

public class PXCMBlobData extends PXCMBase{

	public static final int CUID = 0X54444D42;

	/**
	 * Public limit for callers; no method here checks blob indices against it, so an out-of-range
	 * index is passed to native code as is.
	 */
	public static final int MAX_NUMBER_OF_BLOBS = 4;
	
	/**
	 * Matches the six ExtremityType constants, whose values run from 0 to 5.
	 */
	public static final int NUMBER_OF_EXTREMITIES = 6;
	
	/**
	 * The enums carry explicit int values, but the natives declared below take the enum objects
	 * themselves rather than their value fields.
	 */
	public enum SegmentationImageType {
		SEGMENTATION_IMAGE_DEPTH(0), SEGMENTATION_IMAGE_COLOR(1);

		public int value;

		SegmentationImageType(int value) {
			this.value = value;
		}
	}

	public enum ExtremityType {
		EXTREMITY_CLOSEST(0), 
		EXTREMITY_LEFT_MOST(1), 
		EXTREMITY_RIGHT_MOST(2), 
		EXTREMITY_TOP_MOST(3), 
		EXTREMITY_BOTTOM_MOST(4),
		EXTREMITY_CENTER(5);

		public int value;

		ExtremityType(int value) {
			this.value = value;
		}
	}
	
	public enum AccessOrderType {
		ACCESS_ORDER_NEAR_TO_FAR(0),
		ACCESS_ORDER_LARGE_TO_SMALL(1),
		ACCESS_ORDER_RIGHT_TO_LEFT(2);

		public int value;

		AccessOrderType(int value) {
			this.value = value;
		}
	}
	
	public class IContour {
		
		/**
		 * Private, yet the outer class writes it directly when a contour query succeeds, which
		 * Java allows inside one top-level class.
		 */
		private long instance;
		
		IContour(long instance) {
			this.instance = instance;
		}
		
		/**
		 * Placeholder with handle 0, meant to be passed to IBlob.QueryContour, which replaces the
		 * handle on success.
		 */
		public IContour() {
			instance = 0;
		}
		
		public pxcmStatus QueryPoints(PXCMPointI32[] points) {
			return PXCMBlobData_IContour_QueryPoints(instance, points);
		}

		public boolean IsOuter() {
			return PXCMBlobData_IContour_IsOuter(instance);
		}
		
		public int QuerySize(int foo) {
			return PXCMBlobData_IContour_QuerySize(instance);
		}
		
	}
	
	public class IBlob {
		
		private long instance;
		
		IBlob(long instance) {
			this.instance = instance;
		}
		
		public IBlob() {
			instance = 0;
		}
		
		/**
		 * The image's handle is read in Java before the native call, so a null image throws
		 * NullPointerException.
		 */
		public pxcmStatus QuerySegmentationImage(PXCMImage image) {
			return PXCMBlobData_IBlob_QuerySegmentationImage(instance, image.instance);
		}
		
		/**
		 * Allocates a new point on each call, and the native code fills it in; no status is
		 * returned, so a failed lookup cannot be detected here.
		 */
		public PXCMPointF32 QueryExtremityPoint(ExtremityType extremityType) {
			PXCMPointF32 point = new PXCMPointF32();
			PXCMBlobData_IBlob_QueryExtremityPoint(instance, extremityType, point);
			return point;
		}
		
		public int QueryPixelCount() {
			return PXCMBlobData_IBlob_QueryPixelCount(instance);
		}
		
		public int QueryNumberOfContours() {
			return PXCMBlobData_IBlob_QueryNumberOfContours(instance);
		}

		/**
		 * The caller allocates and owns the array that the native code fills for the contour at
		 * this index.
		 */
		public pxcmStatus QueryContourPoints(int index, PXCMPointI32[] points) {
			return PXCMBlobData_IBlob_QueryContourPoints(instance, index, points);
		}

		public boolean IsContourOuter(int index) {
			return PXCMBlobData_IBlob_IsContourOuter(instance, index);
		}
		
		public int QueryContourSize(int index) {
			return PXCMBlobData_IBlob_QueryContourSize(instance, index);
		}
		
		/**
		 * On failure the IContour keeps its previous handle: if a contour object is reused after
		 * loading index 0, a failed query for index 3 leaves it still pointing at contour 0.
		 */
		public pxcmStatus QueryContour(int index, IContour contour) {
			PXCMBoxedData data = new PXCMBoxedData();
			pxcmStatus status = PXCMBlobData_IBlob_QueryContour(instance, index, data);
			if (status == pxcmStatus.PXCM_STATUS_NO_ERROR) {
				contour.instance = data.longValue;
			}
			return status;
		}
		
		/**
		 * Both bounding-box queries return a fresh object that the native code filled in, so
		 * callers may keep it across calls.
		 */
		public PXCMRectI32 QueryBoundingBoxImage() {
			PXCMRectI32 rect = new PXCMRectI32();
			PXCMBlobData_IBlob_QueryBoundingBoxImage(instance, rect);
			return rect;
		}
		
		public PXCMBox3DF32 QueryBoundingBoxWorld() {
			PXCMBox3DF32 box = new PXCMBox3DF32();
			PXCMBlobData_IBlob_QueryBoundingBoxWorld(instance, box);
			return box;
		}

		
	}

	private static native pxcmStatus PXCMBlobData_Update(long instance);
	private static native int PXCMBlobData_QueryNumberOfBlobs(long instance);
	private static native pxcmStatus PXCMBlobData_QueryBlobByAccessOrder(long instance, int index, AccessOrderType order, PXCMBoxedData data);
	private static native pxcmStatus PXCMBlobData_QueryBlob(long instance, int index, SegmentationImageType type, AccessOrderType order, PXCMBoxedData data);
	
	private static native pxcmStatus PXCMBlobData_IBlob_QuerySegmentationImage(long instance, long image);
	private static native void PXCMBlobData_IBlob_QueryExtremityPoint(long instance, ExtremityType extremityType, PXCMPointF32 point);
	private static native int PXCMBlobData_IBlob_QueryPixelCount(long instance);
	private static native int PXCMBlobData_IBlob_QueryNumberOfContours(long instance);
	private static native pxcmStatus PXCMBlobData_IBlob_QueryContourPoints(long instance, int index, PXCMPointI32[] points);
	private static native boolean PXCMBlobData_IBlob_IsContourOuter(long instance, int index);
	private static native int PXCMBlobData_IBlob_QueryContourSize(long instance, int index);
	private static native pxcmStatus PXCMBlobData_IBlob_QueryContour(long instance, int index, PXCMBoxedData data);
	private static native void PXCMBlobData_IBlob_QueryBoundingBoxImage(long instance, PXCMRectI32 rect);
	private static native void PXCMBlobData_IBlob_QueryBoundingBoxWorld(long instance, PXCMBox3DF32 box);
	
	private static native pxcmStatus PXCMBlobData_IContour_QueryPoints(long instance, PXCMPointI32[] points);
	private static native boolean PXCMBlobData_IContour_IsOuter(long instance);
	private static native int PXCMBlobData_IContour_QuerySize(long instance);

	public pxcmStatus Update() {
		return PXCMBlobData_Update(instance);
	}
	
	public int QueryNumberOfBlobs() {
		return PXCMBlobData_QueryNumberOfBlobs(instance);
	}
	
	/**
	 * Blobs are picked by their position in the chosen ordering, for example index 0 with
	 * ACCESS_ORDER_NEAR_TO_FAR; if the status is not NO_ERROR, the IBlob is left unchanged, so a
	 * new placeholder still holds 0.
	 */
	public pxcmStatus QueryBlobByAccessOrder(int index, AccessOrderType order, IBlob blob) {
		PXCMBoxedData data = new PXCMBoxedData();
		pxcmStatus status =  PXCMBlobData_QueryBlobByAccessOrder(instance, index, order, data);
		if (status == pxcmStatus.PXCM_STATUS_NO_ERROR) {
			blob.instance = data.longValue;
		}
		return status;
	}

	/**
	 * Same success-only handle write as QueryBlobByAccessOrder, with the segmentation image type
	 * also passed to native code.
	 */
	public pxcmStatus QueryBlob(int index, SegmentationImageType segmentationImageType, AccessOrderType order, IBlob blob) {
		PXCMBoxedData data = new PXCMBoxedData();
		pxcmStatus status =  PXCMBlobData_QueryBlob(instance, index, segmentationImageType, order, data);
		if (status == pxcmStatus.PXCM_STATUS_NO_ERROR) {
			blob.instance = data.longValue;
		}
		return status;
	}
	
	/**
	 * Package-private; PXCMBlobModule.CreateOutput builds instances from a non-zero native handle.
	 */
	PXCMBlobData(long instance, boolean trackingStatus) {
		super(instance, trackingStatus);
	}

}
