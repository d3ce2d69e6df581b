package intel.rssdk;

import java.util.ArrayList;

/**
* Provides access to video, audio, and other sensor streams. It offers an abstracted,
* asynchronous interface to access multiple streams (color, depth, left/right, etc.)
* of the various video/sensor modules (2D capture, 3D capture, etc.) on a single device, 
* or multiple devices. It supports related operations such as stream configuration, frame rate control, 
* temporal synchronization, etc. 
* 
* A capture instance (PXCMCapture) provides access (live or from a file) to one or more types
* of streams (video, audio, etc.) of a single device.
* A capture instance can be used to access multiple device simultaneously as long as they
* are distinct device types, e.g., color and depth. Otherwise, it will work with the first one
* accessed.
* 
* A capture manager instance (PXCMCaptureManager) gives access to one or more types of streams
* from one or more capture instances. It delegates the data copying (from the driver to data buffers)
* to one thread for each device, which is created in a streaming state to ensure live frames are
* available. It caches the latest frame for each capture device to facilitate frame reuse. 
*/
public class PXCMCaptureManager extends PXCMBase {
    
    public static final int CUID = -661576891;
    
    private static native void PXCMCaptureManager_FilterByDeviceInfo(long inst, PXCMCapture.DeviceInfo deviceinfo);
    private static native void PXCMCaptureManager_FilterByStreamProfiles(long inst, PXCMCapture.Device.StreamProfileSet profiles);
    private static native pxcmStatus PXCMCaptureManager_RequestStreams(long inst, int label, PXCMVideoModule.DataDesc sdesc);
    private static native pxcmStatus PXCMCaptureManager_LocateStreams(long inst, CMHandler eventhandler, ArrayList<PXCMVideoModule.DataDesc> sdesc, PXCMSession.ImplDesc info);
    private static native void PXCMCaptureManager_CloseStreams(long inst);
    private static native long PXCMCaptureManager_QueryCapture(long inst);
    private static native long PXCMCaptureManager_QueryDevice(long inst);    
    private static native void PXCMCaptureManager_QueryImageSize(long inst, PXCMCapture.StreamType stype, PXCMSizeI32 size);
    private static native pxcmStatus PXCMCaptureManager_ReadModuleStreamsAsync(long inst, int nstreams, long[] streams, PXCMBoxedData boxedsync);
    private static native pxcmStatus PXCMCaptureManager_SetFileName(long inst, String name, boolean record);
    private static native void PXCMCaptureManager_SetMask(long inst, PXCMCapture.StreamType stype);
    private static native void PXCMCaptureManager_SetPause(long inst, boolean pause);
    private static native void PXCMCaptureManager_SetRealtime(long inst, boolean realtime);
    private static native void PXCMCaptureManager_SetFrameByIndex(long inst, int fidx);
    private static native int PXCMCaptureManager_QueryFrameIndex(long inst);
    private static native void PXCMCaptureManager_SetFrameByTimeStamp(long inst, long ts);
    private static native long PXCMCaptureManager_QueryFrameTimeStamp(long inst);
    private static native int PXCMCaptureManager_QueryNumberOfFrames(long inst);
    private static native pxcmStatus PXCMCaptureManager_EnableDeviceRotation(long inst, boolean rotate);
    private static native boolean PXCMCaptureManager_IsDeviceRotationEnabled(long inst);
    private static native void PXCMCaptureManager_FreeNativeReferences(long inst, long[] nativeRefs);
    
    /**
     * 	Filters out non-matching devices from the following LocateStreams call.
	 *	Use a non-null or non-zero member to only allow devices matching the member value.
	 *	Call this function before LocateStreams() if needed as follows.
	 *	<ul>
	 *	<li> This function has no effect after LocateStreams is called.
     *	<li> This function should be called again during error handling in OnNextDevice(), and OnStreamError() callbacks. 
     *			 In the case of OnNextDevice() the result {@link pxcmStatus#PXCM_STATUS_NO_ERROR} should be returned.
     * @param deviceinfo An instance of PXCMCapture.DeviceInfo used as a template to locate the device
     * @see #LocateStreams(Handler) 
     * @see #FilterByDeviceInfo(String, String, int)
     * @see #FilterByStreamProfiles(Device.StreamProfileSet)
     * @see #FilterByStreamProfiles(StreamType, int, int, float) 
     */
    public void FilterByDeviceInfo(PXCMCapture.DeviceInfo deviceinfo) {
      PXCMCaptureManager_FilterByDeviceInfo(instance, deviceinfo);  
    }
    /**
     * 	Filters out non-matching devices from the following LocateStreams call.
	 *	Use NULL or zero to match anything or any order.
     * @param name The name of the capture instance as enumerated in the PXCMSession.ImplDesc
     * @param did The capture device identifier, or NULL/zero for wildcard
     * @param didx The capture device index, or zero/negative for wildcard
     * @see #LocateStreams(Handler)
     * @see #FilterByDeviceInfo(PXCMCapture.DeviceInfo)
     * @see #FilterByStreamProfiles(Device.StreamProfileSet)
     * @see #FilterByStreamProfiles(StreamType, int, int, float) 
     */
    public void FilterByDeviceInfo(String name, String did, int didx) {
        PXCMCapture.DeviceInfo info = new PXCMCapture.DeviceInfo();
        if (name != null)
            info.name = name;
        if (did != null)
            info.did = did;
        info.didx = didx;
        FilterByDeviceInfo(info);
    }
    
    /**
     * 	Inform the capture manager of the desired stream profiles for the module. 
	 *	Used as a hint for resolving the capture instance(s).  
	 *	Call this function before LocateStreams as follows.
	 *	<ul>
	 *	<li> Must be called for each module, regardless of whether or not any fields are being set.
	 *	<li> The following call (LocateStreams) will attempt to match the stream profiles, but may return
	 *	an incompatible stream profile if none is found.  If not matched, the caller should 
	 *	enforce the stream profile in AcquireFrame or it may face unexpected behaviors. For example, 
	 *	<pre>
	 *	sdesc[0].streams[i].frameRate.min = sdesc[0].streams[i].frameRame.max = profiles[0].color.frameRate.min.
     *  </pre>
     * @param profiles The reference stream profiles
     * @see #FilterByDeviceInfo(PXCMCapture.DeviceInfo)
     * @see #FilterByDeviceInfo(String, String, int)
     * @see #LocateStreams(Handler) 
     * @see #FilterByStreamProfiles(StreamType, int, int, float) 
     */
    public void FilterByStreamProfiles(PXCMCapture.Device.StreamProfileSet profiles) {
        PXCMCaptureManager_FilterByStreamProfiles(instance, profiles);
    }
    
    /**
     * Inform the capture manager of the desired stream profiles for the module. 
	 *	Used as a hint for resolving the capture instance(s).  
	 *	Call this function before LocateStreams as follows.
	 *	<ul>
	 *	<li> Must be called for each stream, regardless of whether or not any fields are being set.
	 *	<li> The following call (LocateStreams) will attempt to match the stream profiles, but may return
	 *	an incompatible stream profile if none is found.  If not matched, the caller should
	 *	enforce the stream profile in AcquireFrame or it may face unexpected behaviors. For example,
	 *	<pre> 
	 *	sdesc[0].streams[i].frameRate.min = sdesc[0].streams[i].frameRame.max = profiles[0].color.frameRate.min.
	 *  </pre>
     * @param label The stream type
     * @param width  The image width, or 0/-1 for wildcard
     * @param height The image height, or 0/-1 for wildcard
     * @param fps The frame rate (in FPS), or 0/-1.0 for wildcard
     * @see #FilterByDeviceInfo(PXCMCapture.DeviceInfo)
     * @see #FilterByDeviceInfo(String, String, int)
     * @see #FilterByStreamProfiles(Device.StreamProfileSet)
     * @see #LocateStreams(Handler) 
     */
    public void FilterByStreamProfiles(PXCMCapture.StreamType label, int width, int height, float fps) {
        PXCMCapture.Device.StreamProfileSet profiles = new PXCMCapture.Device.StreamProfileSet();
        switch (label) {
            case STREAM_TYPE_COLOR:
                profiles.color.imageInfo.width = width;
                profiles.color.imageInfo.height = height;
                profiles.color.frameRate.min =  fps;
                profiles.color.frameRate.max =  fps;
                break;		
            case  STREAM_TYPE_DEPTH:
                profiles.depth.imageInfo.width = width;
                profiles.depth.imageInfo.height = height;
                profiles.depth.frameRate.min =  fps;
                profiles.depth.frameRate.max =  fps;
                break;		
            case  STREAM_TYPE_IR:
                profiles.ir.imageInfo.width = width;
                profiles.ir.imageInfo.height = height;
                profiles.ir.frameRate.min =  fps;
                profiles.ir.frameRate.max =  fps;
                break;
            case STREAM_TYPE_LEFT:
                profiles.left.imageInfo.width = width;
                profiles.left.imageInfo.height = height;
                profiles.left.frameRate.min =  fps;
                profiles.left.frameRate.max =  fps;
                break;
            case STREAM_TYPE_RIGHT:
                profiles.right.imageInfo.width = width;
                profiles.right.imageInfo.height = height;
                profiles.right.frameRate.min =  fps;
                profiles.right.frameRate.max =  fps;
                break;
            default:
                break;
        }
        FilterByStreamProfiles(profiles);
    }
    
    /**
     * Register the streams requested by the module.
	 **	<ul>
	 *	<li> Each requested stream must be registered through this function to ensure the
	 *	right streams be returned by AcquireFrame.
	 *	<li> label is unique within sdesc. Its value is returned in
	 *	AcquireFrame(). It should start from 1 (0 reserved).
	 *	<li> If failed, the init() function should either fall back and use the default stream
	 *	resolution provided by the underlying implementation or return error.
     * @param label The stream identifier returned in AcquireFrame
     * @param sdesc The stream description
     * @return pxcmStatus The operation status
     */
    public pxcmStatus RequestStreams(int label, PXCMVideoModule.DataDesc sdesc) {
        listVideoRequests.add(sdesc);
        return PXCMCaptureManager_RequestStreams(instance, label, sdesc);
    }

    ArrayList<PXCMVideoModule.DataDesc> listVideoRequests = new ArrayList<PXCMVideoModule.DataDesc>();

    /**
     * Locate the streams requested by all modules based on their filters 
	 * and their StreamProfiles. This function is typically called right after
	 * all the modules are instantiated.
	 * <ul>
	 * <li> Returns PXCM_STATUS_NO_ERROR on success.
	 * <li> If success, also sets info to the matching stream profiles.
	 * <li> Typically, PXCM_STATUS_ITEM_UNAVAILABLE is returned if either the device
	 * is not connected, or its streams are being curtailed, or the stream profile are
	 * conflicting among the multiple modules. If failed, call the function again.
	 * </ul>
     * @param eventhandler The event handler (optional)
     * @return pxcmStatus The operation status. If the function failed, call FilterByStreamProfiles() again.
     * @see #FilterByDeviceInfo(PXCMCapture.DeviceInfo)
     * @see #FilterByDeviceInfo(String, String, int)
     * @see #CloseStreams()
     */
    public pxcmStatus LocateStreams(Handler eventhandler) {
        CMHandler jhandler = null;
        if (eventhandler != null)
            jhandler = new CMHandler(eventhandler);
        return PXCMCaptureManager_LocateStreams(instance, jhandler, listVideoRequests, new PXCMSession.ImplDesc());
    }
    
    /**
     * Locates live streams as requested explicitly by one or more modules, 
	 * without any additional filtering. 
     * @return The operation status.
     */
    public pxcmStatus LocateStreams() {
        return LocateStreams(null);
    }
    
    /**
     * Close the current streams and release any associated resources.
     * 
     * @see #LocateStreams()
     */
    public void CloseStreams() {
        PXCMCaptureManager_CloseStreams(instance);
    }
    
     /**
     * Access the PXCMCapture instance. This function exposes the capture ISession 
	 * instance the CaptureManager is using. All the streams it owns are derived from 
	 * this capture instance. To access the capture device or I/O settings, use
	 * QueryDevice() or file casting the instance.
     * @return The PXCMCapture instance.
     * @see #QueryDevice() 
     */
    public PXCMCapture QueryCapture() {
        long nativeRef = PXCMCaptureManager_QueryCapture(instance);
        if (nativeRef == 0)
            return null;
        return new PXCMCapture(nativeRef, false);
    }
    
    /**
     * Query the capture device from the underlying ICapture instance, either
	 * through capture acquisition or playback. The returned instance is only valid
	 * for device control and must not be used to access the streams. To access
	 * the streams, use AcquireFrame in one of the modules or call QueryCapture().
     * @return The capture device
     * @see #QueryCapture()
     */
    public PXCMCapture.Device QueryDevice() {
        long nativeRef = PXCMCaptureManager_QueryDevice(instance);
        if (nativeRef == 0)
            return null;
        return new PXCMCapture.Device(nativeRef, false);
    }
    
    /**
     * Query the image size of the stream mapped to a stream type
     * @param types The stream type
     * @return The image size
     */
    public PXCMSizeI32 QueryImageSize(PXCMCapture.StreamType types) {
        PXCMSizeI32 size = new PXCMSizeI32();
        PXCMCaptureManager_QueryImageSize(instance, types, size);
        return size;
    }
    
    /**
     * Asynchronously read the data of all streams in the filter mask (SetMask) and return
	 * a sample containing the new data which is not owned by the caller.
     * <ul>
	 * <li> It returns PXCM_STATUS_NO_ERROR when all the data is successfully read, ITEM_UNAVAILABLE
	 * at the end of file (when the file is paused), or an error if data cannot be read.		
	 * <li> sample references the new data acquired. The caller must NOT 
	 * release sample.depth and sample.color, as they are cached for reuse
	 * and their resources are automtically released on the next ReadStreams call.
	 * <li> If successful, sync points to a synchronization point that can be used in
	 * SynchronizeRead.
	 * </ul>
     * @param mask The operation mask 
     * @param sample The (optional) sample data
     * @param sync The (optional) synchronizaition point
     * @return The operation status
     */
    public pxcmStatus ReadModuleStreamsAsync(int mask, PXCMCapture.Sample sample, PXCMSyncPoint sync) {
        PXCMBoxedData boxedsync = new PXCMBoxedData();
        // slots: color, depth, ir, left, right, then three reserved streams
        long[] streams = new long[8];
        for (int i = 0; i < 8; i++)
            streams[i] = 0;
        pxcmStatus sts= PXCMCaptureManager_ReadModuleStreamsAsync(instance, mask, streams, boxedsync);
        if (sts.compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR) >= 0) {
            if (sync != null) {
                sync.ResetInstance(boxedsync.longValue);
                sync.AddRef();
            }
            if (sample != null) {
                if (streams[0] !=0 && sample.color != null) {
                    sample.color.ResetInstance(streams[0]);
                    sample.color.AddRef();
                }
                if (streams[1] != 0 && sample.depth != null) {
                    sample.depth.ResetInstance(streams[1]);
                    sample.depth.AddRef();
                }
                if (streams[2] != 0 && sample.ir != null) {
                    sample.ir.ResetInstance(streams[2]);
                    sample.ir.AddRef();
                }
                if (streams[3] != 0 && sample.left != null) {
                    sample.left.ResetInstance(streams[3]);
                    sample.left.AddRef();
                }
                if (streams[4] != 0 && sample.right != null) {
                    sample.right.ResetInstance(streams[4]);
                    sample.right.AddRef();
                }               

                for (int i = 0; i < 3; i++) 
                    if (streams[5+i] != 0 && sample.reserved[i] != null) {
                        sample.reserved[i].ResetInstance(streams[5+i]);
                        sample.reserved[i].AddRef();
                }               
            }
        }
        return sts;
    }
    
     /**
     * Set the file name. Must be called before LocateStreams.
     * @param name - The output file name. If NULL, disables the recording
     * @param eof if true, it pauses the recording at the end of stream, otherwise, it switches to grab live images.
     * @return 
     */
    public pxcmStatus SetFileName(String name, boolean eof) {
        return PXCMCaptureManager_SetFileName(instance, name, eof);
    }

    /**
     * Specifies the stream types to acquire from ReadModuleStreamsAsync, either for
	 * recording or playback.   
     * @param mask The streams types
     */
    public void SetMask(PXCMCapture.StreamType mask) {
        PXCMCaptureManager_SetMask(instance, mask);
    }
    
    /**
     * Toggle the pause state.
     * @param pause If true, pause. 
     */
    public void SetPause(boolean pause) {
        PXCMCaptureManager_SetPause(instance, pause);
    }
    /**
     * Toggle the real-time state. 
	 *	<li> If in pause state, calls to AcquireFrame() will be blocked till the new frame made available.
	 *	<li> If not in real-time mode (default), AcquireFrame will run at FPS as specified in PXCMVideoModule.DataDesc or the file recording.
	 *	In the case of file playback, AcquireFrame() may slow down the playing speed if the algoritham is slow. However,
	 *	Any modules that queries the streams need to be fast enough (e.g., within one frame period).
	 *	<li> If in real-time mode, AcquireFrame will block till the next natural frame and skip any missed frames.
     * @param real If true, switches to real-time playback
     */
    public void SetRealtime(boolean real) {
        PXCMCaptureManager_SetRealtime(instance, real);
    }
    /**
     * Instructs the capture manager to play a specific frame by index of an non-pause file.
	 * Only available for stored 2D-color/3D/5D streams.
     * @param fidx The frame index
     */
    public void SetFrameByIndex(int fidx) {
        PXCMCaptureManager_SetFrameByIndex(instance, fidx);
    }
    /**
     * Query the current frame index specified in SetFrame (0 for the first frame in the file),
	 * or the playing frame index if not specified in SetFrame.
     * @return The fram index
     */
    public int QueryFrameIndex() {
        return PXCMCaptureManager_QueryFrameIndex(instance);
    }
    
    /**
     * Instructs the capture manager to play a specific frame by timestamp of an non-pause file.
	 * Only available for stored 2D-color/3D/5D streams.
     * @param ts The time stamp
     */
    public void SetFrameByTimeStamp(long ts) {
        PXCMCaptureManager_SetFrameByTimeStamp(instance, ts);
    }
    /**
     * Query the current frame timestamp. 
     * @return The current frame time stamp
     */
    
    public long QueryFrameTimeStamp() {
        return PXCMCaptureManager_QueryFrameTimeStamp(instance);
    }
    /**
     * Query the number of frames stored in the file. 
     * @return The number of frames in the file.
     */
    public int QueryNumberOfFrames() {
        return PXCMCaptureManager_QueryNumberOfFrames(instance);
    }
    
    /*
     * Enables canning the rotating device.
     * @param start If true, start rotating
     * @return The opeartion status
    */
    public pxcmStatus EnableDeviceRotation(boolean start) {
        return PXCMCaptureManager_EnableDeviceRotation(instance, start);
    }
    /**
     * Returns whether device rotation is currently enabled.
     * @return Whether the device is in rotation.
     */
    public boolean IsDeviceRotationEnabled() {
        return PXCMCaptureManager_IsDeviceRotationEnabled(instance);
    }
    
    /**
     * Frees the native references of the requested stream descriptions, then closes the instance.
     */
    @Override
    public void close() {
        int size = listVideoRequests.size();
        if (size > 0) {
            long[] native_refs = new long[size];
            for (int idx = 0; idx < size; idx++)
                native_refs[idx] = listVideoRequests.get(idx).nativeRef;
            PXCMCaptureManager_FreeNativeReferences(instance, native_refs);
            listVideoRequests.clear();
        }
        super.close();
    }
    
    /**
     * Constructs a PXCMCaptureManager instance.
     */
    public PXCMCaptureManager() {
        super(0, true/*active*/);
    }
    
    PXCMCaptureManager(long nativeRef, boolean active) {
        super(nativeRef, active);
    }
     /**
     * The Handler callback functions.
     * 
     */
    public static interface Handler {
        /**
         * The handler to notify a new capture device is located. 
		 * <ul>
         * <li> PXCM_STATUS_NO_ERROR continues.
         * <li> PXCM_STATUS_ITEM_UNAVAILABLE not available. Keep the reference for handler->OnStatus.
         * </ul>
         * @param info The device information
         * @param instance The capture instance
         * @return 
         */
        public abstract pxcmStatus OnCreateDevice(PXCMSession.ImplDesc info, PXCMCapture.Device instance);
        /**
         * The handler to report the stream state.
         * The stream state is a composition of progress, status, and alert evants, which are OR'ed 
         * together and passed into the callback through the wParam argument. Conisder the 
         * following treatment.
        * <ul>
         * <li> If PXCM_STREAM_STATE_EOS is set, release all instances.
         * <li> If PXCM_STREAM_STATE_ERROR is set, check PXCMCapture.Device.GetStatus() to take appropriate actions.
         * </ul>
         * @param handle A handle to window or other notification methods
         * @param states The stream state
         * @return 
         */
        public abstract pxcmStatus OnSetupStreams(PXCMCapture.Device handle, PXCMCapture.StreamType states);
        /**
         * The handler to notify when no more capture device is found.
         * This handler is called only if the previous handler returned
         * PXCM_STATUS_ITEM_UNAVAILABLE. This is NOT an error condition.
         * However, the handler must return the error message.
         * <ul>
         * <li> PXCM_STATUS_NO_ERROR stops enumeration.
         * <li> PXCM_STATUS_ITEM_UNAVAILABLE continues enumeration.
         * @param instance The capture instance (optional). If it is the member function of PXCMSession, it should return.
         * @return 
        */
        public abstract pxcmStatus OnNextDevice(PXCMCapture.Device instance);
    }

    /**
     * Handle the capture manager events.
     */
    private class CMHandler {
        private Handler jhandler;
        
        public pxcmStatus OnCreateDevice(final PXCMSession.ImplDesc info, final long idevice) {
            if (jhandler != null) {
                PXCMCapture.Device device = new PXCMCapture.Device(idevice, false);
                return jhandler.OnCreateDevice(info, device);
            }
            return pxcmStatus.PXCM_STATUS_NO_ERROR;            
        }
        public pxcmStatus OnSetupStreams(final long state, final PXCMCapture.StreamType states) {
           if (jhandler != null) {
                PXCMCapture.Device device = new PXCMCapture.Device(state, false);
                return jhandler.OnSetupStreams(device, states);
            }
            return pxcmStatus.PXCM_STATUS_NO_ERROR;            
        }   
        
        public pxcmStatus OnNextDevice(final long idevice) {
           if (jhandler != null) {
                PXCMCapture.Device device = new PXCMCapture.Device(idevice, false);
                return jhandler.OnNextDevice(device);
            }
            return pxcmStatus.PXCM_STATUS_NO_ERROR;            
        }   
       public CMHandler(Handler handler) {
            jhandler = handler;
        }       
    }

}
