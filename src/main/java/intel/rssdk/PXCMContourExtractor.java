package intel.rssdk;

/**
 * The instance gives access to a Contour Extractor
 * Use the CreateInstance member functions of PXCMSession 
 */
public class PXCMContourExtractor extends PXCMBase {
    public static final int CUID = -1728306093;
    
    private static native void PXCMContourExtractor_Init(long inst, PXCMImage.ImageInfo image);
    private static native pxcmStatus PXCMContourExtractor_ProcessImage(long inst, PXCMImage image);
    private static native pxcmStatus PXCMContourExtractor_QueryContourData(long inst, int cid, PXCMPointI32[] pts);
    private static native int PXCMContourExtractor_QueryContourSize(long inst, int cid);
    private static native boolean PXCMContourExtractor_IsContourOuter(long inst, int cid);
    private static native int PXCMContourExtractor_QueryNumberOfContours(long inst);
    private static native pxcmStatus PXCMContourExtractor_SetSmoothing(long inst, float smoothing);
    private static native float PXCMContourExtractor_QuerySmoothing(long inst);
    
    /**
     * Initializes the contour extractor from image information.
     * @param img the image information to initialize from.
     */
    public void Init(PXCMImage.ImageInfo img) {
        PXCMContourExtractor_Init(instance, img);
    }
    
    /**
     * Processes the image data and extracts contour information.
     * Call QueryContourSize and QueryContourData to get contour data
     * @param img 
     * @return the operation status
     */
    public pxcmStatus ProcessImage(PXCMImage img) {
        return PXCMContourExtractor_ProcessImage(instance, img);
    }

    /**
     * Queries the contour data.
     * @param cid the contour id.
     * @param contour an array of the contour data
     * @return the operation status 
     */
    public pxcmStatus QueryContourData(int cid, PXCMPointI32[] contour) {
        return PXCMContourExtractor_QueryContourData(instance, cid, contour);
    }

  
    /**
     * Queries the contour size.
     * @param cid the contour id.
     * @return the size of the contour
     */
    public int QueryContourSize(int cid) {
        return PXCMContourExtractor_QueryContourSize(instance, cid);
    }
    
    /**
     * Queries contour details.
     * @param cid the contour id.
     * @return true if the contour is an outline; false otherwise.
     */
    public boolean IsContourOuter(int cid) {
        return PXCMContourExtractor_IsContourOuter(instance, cid);
    }


    /**
     * Queries the number of contours.
     * @return the number of contours.
     */
    public int QueryNumberOfContours() {
        return PXCMContourExtractor_QueryNumberOfContours(instance);
    }
    /**
     * Sets the vertex smoothing amount to smooth contours.
     * @param s the smoothing value:
     *   0 for no smoothing, or 
     *   1 for maxiumn smoothing (0 and 1 are valid values)
     * @return the operation status
     */
    public pxcmStatus SetSmoothing(float s) {
        return PXCMContourExtractor_SetSmoothing(instance, s);
    }
    
    /**
     * Gets the vertex smoothing amount.
     * @return the smoothing amount
     */
    public float QuerySmoothing() {
        return PXCMContourExtractor_QuerySmoothing(instance);
    }

    /**
     * Constructs a PXCMContourExtractor instance.
     * @param nativeRef the native PXCMContourExtractor memory pointer
     * @param active the flag indicating the instance is active or not
     */
    PXCMContourExtractor(long nativeRef, boolean active) {
        super(nativeRef, active);
    }
}
