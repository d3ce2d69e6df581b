package intel.rssdk;

/**
* The interface provides a generic metadata container for image and audio.
*/
public class PXCMMetadata extends PXCMBase {

	public static final int CUID = 1647936547;

	private native static int PXCMMetadata_QueryUID(long instance);
	private native static int PXCMMetadata_QueryMetadata(long instance, int index);
	private native static pxcmStatus PXCMMetadata_DetachMetadata(long instance, int index);
	private native static pxcmStatus PXCMMetadata_AttachBuffer(long instance, int index, byte[] taligned);
	private native static int PXCMMetadata_QueryBufferSize(long instance, int index);
	private native static pxcmStatus PXCMMetadata_QueryBuffer(long instance, int index, byte[] buffer);
	private native static pxcmStatus PXCMMetadata_AttachSerializable(long instance, int index, long serializable);
	private native static pxcmStatus PXCMMetadata_CreateSerializable(long instance, int index, int cuid, PXCMBoxedData serializable);


	/**
	* Returns the unique ID of the IPXCMMetadata instance.
	*
	* @return The unique ID.
	*/
	public int QueryUID() {
		return PXCMMetadata_QueryUID(this.instance);
	}
	/**
	* Returns the metadata type at the given index.
	*
	* @return The metadata types.
	*/
	public int QueryMetadata(int taligned) {
		return PXCMMetadata_QueryMetadata(this.instance, taligned);
	}
	/**
	* Detaches the specified alligned metadata.
	*
	* @param taligned The PXCMMetadata.METADATA_XXX.
	*
	* @return The status pxcmStatus.
	*/
	public pxcmStatus DetachMetadata(int taligned) {
		return PXCMMetadata_DetachMetadata(this.instance, taligned);
	}
	/**
	* Attaches the binary data to this instance.
	*
	* @param taligned The PXCMMetadata.METADATA_XXX.
	* @param data The binary data.
	*
	* @return The status pxcmStatus.
	*/
	public pxcmStatus AttachBuffer(int taligned, byte[] data) {
		return PXCMMetadata_AttachBuffer(this.instance, taligned, data);
	}
	/**
	* Returns the binary data size for the specified metadata
	*
	* @param taligned The PXCMMetadata.METADATA_XXX.
	*
	* @return The binary data size
	*/
	public int QueryBufferSize(int taligned) {
		return PXCMMetadata_QueryBufferSize(this.instance, taligned);
	}
	/**
	* Copies the data from the binary buffer for the specified metadata to the given buffer.
	*
	* @param taligned The PXCMMetadata.METADATA_XXX.
	* @param data The given buffer.
	*
	* @return The status pxcmStatus.
	*/
	public pxcmStatus QueryBuffer(int taligned, byte [] data) {
		return PXCMMetadata_QueryBuffer(this.instance, taligned, data);
	}
	/**
	* Attaches serialized data to this instance.
	*
	* @param taligned The PXCMMetadata.METADATA_XXX. 
	* @param metadata The serialized data.
	*
	* @return The status pxcmStatus.
	*/
	public pxcmStatus AttachSerializable(int taligned, PXCMBase metadata) {
		return PXCMMetadata_AttachSerializable(this.instance, taligned, metadata.instance);
	}
	/**
	* Creates the specified serialized data that has been previously attached to the container.
	* On success the given instance is pointed at the serialized data and its reference count is increased.
	*
	* @param taligned The PXCMMetadata.METADATA_XXX.
	* @param cuid The CUID of the requested serialized data.
	* @param serialized The instance that receives the serialized data.
	*
	* @return The status pxcmStatus.
	*/
	public pxcmStatus CreateSerializable(int taligned, int cuid, PXCMBase serialized) {
		PXCMBoxedData data = new PXCMBoxedData();
		pxcmStatus sts = PXCMMetadata_CreateSerializable(this.instance, taligned, cuid, data);
		if (sts.compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR) >= 0) {
			if (serialized == null) {
				new PXCMBase(data.longValue, true).close(); // no instance receives it: its reference goes
				return sts;
			}
			serialized.ResetInstance(data.longValue);
			serialized.AddRef();
		} else {
			serialized = null;
		}
		return sts;
	}

	public <T extends PXCMBase> pxcmStatus CreateSerializable(int taligned, T serialized) {
		return CreateSerializable(taligned, serialized.GetCUID(), serialized);
	}


	public PXCMMetadata() {
		super(0L, true);
	}

	PXCMMetadata(long instance, boolean autoDispose) {
		super(instance, autoDispose);
	}
}
