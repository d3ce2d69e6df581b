package intel.rssdk;

/**
 * <!-- begin-UserGeneratedDoc -->
 * Represents the pxcmStatus. Values before PXCM_STATUS_NO_ERROR are errors, values after it are warnings.
 * <!-- end -->
 */
public enum pxcmStatus
{
    /** <!-- begin-UserGeneratedDoc -->
     * Feature not supported
     * <!-- end -->
     */
    PXCM_STATUS_FEATURE_UNSUPPORTED,
    PXCM_STATUS_PARAM_UNSUPPORTED,				/** Property not supported */
    PXCM_STATUS_ITEM_UNAVAILABLE,				/** Item not available */
    PXCM_STATUS_HANDLE_INVALID,					/** Invalid handle. */

    PXCM_STATUS_ALLOC_FAILED,					/** Memory allocation error */
    PXCM_STATUS_DEVICE_FAILED,					/** Unrecoverable Device Error */
    PXCM_STATUS_DEVICE_LOST,					/** Device disconnected. */
    PXCM_STATUS_DEVICE_BUSY,						/** Device or feature busy, and not able to queue the request */

    PXCM_STATUS_EXEC_ABORTED,					/** Pipeline execution aborted. */
    PXCM_STATUS_EXEC_INPROGRESS,					/** Previous submission has not been completed */
    PXCM_STATUS_EXEC_TIMEOUT,					/** Not completed within timeout */

    PXCM_STATUS_FILE_WRITE_FAILED,				/** The file open for writing failed */
    PXCM_STATUS_FILE_READ_FAILED,				/** The file open for reading failed */
    PXCM_STATUS_FILE_CLOSE_FAILED,				/** The file close failed */

    PXCM_STATUS_DATA_UNAVAILABLE,
    PXCM_STATUS_DATA_NOT_INITIALIZED,
    PXCM_STATUS_INIT_FAILED,						/** Module initializing failed */

    PXCM_STATUS_STREAM_CONFIG_CHANGED,			/** The stream configuration got changed */
    PXCM_STATUS_POWER_UID_ALREADY_REGISTERED,
    PXCM_STATUS_POWER_UID_NOT_REGISTERED,
    PXCM_STATUS_POWER_ILLEGAL_STATE,
    PXCM_STATUS_POWER_PROVIDER_NOT_EXISTS,

    PXCM_STATUS_CAPTURE_CONFIG_ALREADY_SET,
	PXCM_STATUS_COORDINATE_SYSTEM_CONFLICT,
	
	/** <!-- begin-UserGeneratedDoc -->
	 * No error; all following values are warnings
	 * <!-- end -->
	 */
	PXCM_STATUS_NO_ERROR,
    PXCM_STATUS_TIME_GAP,
    PXCM_STATUS_PARAM_INPLACE,					/** pipeline in-place processing is declared */
    PXCM_STATUS_DATA_NOT_CHANGED,				/** There is no change of data */

    PXCM_STATUS_PROCESS_FAILED,
    PXCM_STATUS_VALUE_OUT_OF_RANGE				/** Value out of range */;
    
    
    /** <!-- begin-UserGeneratedDoc -->
     * Returns true if the status represents an error
     * 
     * @return boolean
     * <!-- end -->
     */
    public boolean isError() {
    	return this.compareTo(PXCM_STATUS_NO_ERROR) < 0;
    }
    
    /** <!-- begin-UserGeneratedDoc -->
     * Returns true if the status represents a warning
     * 
     * @return boolean
     * <!-- end -->
     */
    public boolean isWarning() {
    	return this.compareTo(PXCM_STATUS_NO_ERROR) > 0;
    }
    
    /** <!-- begin-UserGeneratedDoc -->
     * Returns true if the status represents a successful operation
     * 
     * @return boolean
     * <!-- end -->
     */
    public boolean isSuccessful() {
    	return this.compareTo(PXCM_STATUS_NO_ERROR) >= 0;
    }    
}
