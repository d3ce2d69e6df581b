/*
 * Wraps a native sense manager handle behind Java methods that pass that handle to static native
 * functions and turn the handles they return into Java wrappers. Objects obtained by query, such
 * as the session, capture manager, images and modules, are wrapped with ownership false, while
 * CreateInstance wraps its new handle with ownership true. Streams and modules are requested
 * through EnableStream, EnableStreams and the Enable methods, each of which builds a descriptor
 * for the native side. Init gives the native side an optional SMHandler, which turns raw handles
 * and image arrays back into wrappers before calling the application's Handler.
 */
package intel.rssdk;

import java.util.EnumSet;

public class PXCMSenseManager extends PXCMBase
{
    private static native long PXCMSenseManager_QuerySession(long session);

    private static native long PXCMSenseManager_QueryCaptureManager(long sm);

    /**
     * Fills the caller's array with raw image handles by position; QuerySample allocates eight
     * slots and reads each one back.
     */
    private static native void PXCMSenseManager_QuerySample(long sm, int labels, long[] images);

    private static native long PXCMSenseManager_QueryModule(long sm, int mid);

    private static native boolean PXCMSenseManager_IsConnected(long sm);

    private static native pxcmStatus PXCMSenseManager_AcquireFrame(long sm, boolean sync, int wait);

    private static native void PXCMSenseManager_FlushFrame(long sm);

    private static native void PXCMSenseManager_ReleaseFrame(long sm);

    private static native void PXCMSenseManager_Close(long sm);

    private static native pxcmStatus PXCMSenseManager_EnableStreams(long sm, PXCMVideoModule.DataDesc idesc);

    private static native pxcmStatus PXCMSenseManager_EnableModule(long sm, int mid, PXCMSession.ImplDesc desc);

    private static native void PXCMSenseManager_PauseModule(long sm, int mid, boolean pause);

    private static native long PXCMSenseManager_CreateInstance();

    private static native pxcmStatus PXCMSenseManager_StreamFrames(long sm, boolean sync);

    private static native pxcmStatus PXCMSenseManager_Init(long sm, SMHandler shandler);

    public PXCMSenseManager()
    {
        // Starts from a zero handle; CreateInstance and PXCMSession.CreateSenseManager are the
        // shown ways to attach a native one.
        super(0, true);
    }

    PXCMSenseManager(long instance, boolean ownsInstance)
    {
        super(instance, ownsInstance);
    }

    public PXCMSession QuerySession()
    {
        long session = PXCMSenseManager_QuerySession(instance);
        // A zero handle yields null; otherwise the wrapper is marked non-owning, unlike the one
        // CreateInstance returns.
        return session==0?null:new PXCMSession(session, false);
    }

    public PXCMCaptureManager QueryCaptureManager()
    {
        long capture = PXCMSenseManager_QueryCaptureManager(instance);
        return capture==0?null:new PXCMCaptureManager(capture, false);
    }

    public PXCMCapture.Sample QuerySample(int source)
    {
        // Slots map by index: 0 color, 1 depth, 2 ir, 3 left, 4 right, and 5 to 7 the three
        // reserved images; the native call fills them for the labels in source.
        long[] images = new long[8];
        PXCMSenseManager_QuerySample(instance, source, images);

        PXCMCapture.Sample sample = new PXCMCapture.Sample();

        // A zero slot leaves its Sample field as the Sample constructor set it, so images {0, h,
        // 0, 0, 0, 0, 0, 0} fill only sample.depth.
        if (images[0] != 0)
            sample.color = new PXCMImage(images[0], false);
        if (images[1] != 0)
            sample.depth = new PXCMImage(images[1], false);
        if (images[2] != 0)
            sample.ir = new PXCMImage(images[2], false);
        if (images[3] != 0)
            sample.left = new PXCMImage(images[3], false);
        if (images[4] != 0)
            sample.right = new PXCMImage(images[4], false);
        for (int i = 0; i < 3; i++)
            if (images[5+i] != 0)
                sample.reserved[i] = new PXCMImage(images[5+i], false);
        return sample;
    }

    public PXCMCapture.Sample QuerySample()
    {
        // Passes 0 as the source label.
        return QuerySample(0);
    }

    // Module ids below are the face, 3D segmentation, hand, tracker and 3D scan module CUIDs.
    public PXCMCapture.Sample QueryFaceSample()
    {
        // Reuses the face module id as the source label for QuerySample.
        return QuerySample(1144209734);
    }

    public PXCMCapture.Sample QueryHandSample()
    {
        return QuerySample(1313751368);
    }

    public long QueryModule(int mid)
    {
        // Returns the raw handle unwrapped, zero when the module is absent; the typed Query
        // methods below build on it.
        return PXCMSenseManager_QueryModule(instance, mid);
    }

    public PXCMFaceModule QueryFace()
    {
        long face = QueryModule(1144209734);
        // The handle is wrapped non-owning only so that QueryInstance can be asked for the
        // interface of the same id, and the result is then cast to the face type; a zero handle
        // returns null before any wrapper is built.
        return face==0?null:(PXCMFaceModule)new PXCMBase(face, false).QueryInstance(1144209734);
    }

    public PXCM3DSeg Query3DSeg()
    {
        long seg = QueryModule(826885971);
        return seg==0?null:(PXCM3DSeg)new PXCMBase(seg, false).QueryInstance(826885971);
    }
    
    public PXCMHandModule QueryHand()
    {
        long hand = QueryModule(1313751368);
        return hand==0?null:(PXCMHandModule)new PXCMBase(hand, false).QueryInstance(1313751368);
    }

    public PXCMTracker QueryTracker()
    {
        long tracker = QueryModule(1380667988);
        return tracker == 0 ? null : (PXCMTracker) new PXCMBase(tracker, false).QueryInstance(1380667988);
    }

    public PXCM3DScan Query3DScan()
    {
        long scan = QueryModule(826884947);
        return scan == 0 ? null : (PXCM3DScan) new PXCMBase(scan, false).QueryInstance(826884947);
    }

    public pxcmStatus Init(Handler hanlder)
    {
        SMHandler smh = null;
        // With no handler, null goes to the native Init; otherwise the SMHandler adapter carries
        // the handler, and its methods convert raw handles before calling it.
        if (hanlder!=null) smh = new SMHandler(hanlder);
        return PXCMSenseManager_Init(instance, smh);
    }

    public pxcmStatus Init()
    {
        return Init(null);
    }

    public pxcmStatus StreamFrames(boolean sync)
    {
        return PXCMSenseManager_StreamFrames(instance, sync);
    }

    public pxcmStatus StreamFrames()
    {
        // Defaults sync to true.
        return StreamFrames(true);
    }

    public boolean IsConnected()
    {
        return PXCMSenseManager_IsConnected(instance);
    }

    public pxcmStatus AcquireFrame(boolean sync, int wait)
    {
        return PXCMSenseManager_AcquireFrame(instance, sync, wait);
    }

    /**
     * Wait value that AcquireFrame passes when the caller gives no timeout.
     */
    final public static int TIMEOUT_INFINITE = -1;

    public pxcmStatus AcquireFrame(boolean sync)
    {
        return AcquireFrame(sync, TIMEOUT_INFINITE);
    }

    public pxcmStatus AcquireFrame()
    {
        // Means sync true with TIMEOUT_INFINITE, which is a wait of -1.
        return AcquireFrame(true);
    }

    public void FlushFrame()
    {
        PXCMSenseManager_FlushFrame(instance);
    }

    public void ReleaseFrame()
    {
        PXCMSenseManager_ReleaseFrame(instance);
    }

    public void Close()
    {
        PXCMSenseManager_Close(instance);
    }

    public pxcmStatus EnableStreams(PXCMVideoModule.DataDesc ddesc)
    {
        return PXCMSenseManager_EnableStreams(instance, ddesc);
    }

    public pxcmStatus EnableStream(PXCMCapture.StreamType st, int w, int h, int fps, EnumSet<PXCMCapture.Device.StreamOption> options)
    {
        // Only the chosen stream type goes into deviceInfo.streams, and the minimum and maximum of
        // size and frame rate get the same value, so EnableStream(STREAM_TYPE_COLOR, 640, 480, 30)
        // pins color to exactly 640x480 at 30 in both bounds.
        PXCMVideoModule.DataDesc ddesc = new PXCMVideoModule.DataDesc();
        ddesc.deviceInfo.streams = EnumSet.of(st);
        // A stream type with no case here sends a descriptor with only deviceInfo.streams set.
        switch (st)
        {
        case STREAM_TYPE_COLOR: ddesc.streams.color.sizeMin.width = ddesc.streams.color.sizeMax.width = w; ddesc.streams.color.sizeMin.height = ddesc.streams.color.sizeMax.height = h; ddesc.streams.color.frameRate.min = ddesc.streams.color.frameRate.max = fps; ddesc.streams.color.options=options; break;
        case STREAM_TYPE_DEPTH: ddesc.streams.depth.sizeMin.width = ddesc.streams.depth.sizeMax.width = w; ddesc.streams.depth.sizeMin.height = ddesc.streams.depth.sizeMax.height = h; ddesc.streams.depth.frameRate.min = ddesc.streams.depth.frameRate.max = fps; ddesc.streams.depth.options=options; break;
        case STREAM_TYPE_IR: ddesc.streams.ir.sizeMin.width = ddesc.streams.ir.sizeMax.width = w; ddesc.streams.ir.sizeMin.height = ddesc.streams.ir.sizeMax.height = h; ddesc.streams.ir.frameRate.min = ddesc.streams.ir.frameRate.max = fps; ddesc.streams.ir.options=options; break;
        case STREAM_TYPE_LEFT: ddesc.streams.left.sizeMin.width = ddesc.streams.left.sizeMax.width = w; ddesc.streams.left.sizeMin.height = ddesc.streams.left.sizeMax.height = h; ddesc.streams.left.frameRate.min = ddesc.streams.left.frameRate.max = fps; ddesc.streams.left.options=options; break;
        case STREAM_TYPE_RIGHT: ddesc.streams.right.sizeMin.width = ddesc.streams.right.sizeMax.width = w; ddesc.streams.right.sizeMin.height = ddesc.streams.right.sizeMax.height = h; ddesc.streams.right.frameRate.min = ddesc.streams.right.frameRate.max = fps; ddesc.streams.right.options=options; break;
        }
        return EnableStreams(ddesc);
    }

    public pxcmStatus EnableStream(PXCMCapture.StreamType st, int w, int h, int fps)
    {
        // The default option set holds only STREAM_OPTION_ANY.
        EnumSet<PXCMCapture.Device.StreamOption> options = EnumSet.of(PXCMCapture.Device.StreamOption.STREAM_OPTION_ANY);
        return EnableStream(st, w, h, fps, options);
    }

    public pxcmStatus EnableStream(PXCMCapture.StreamType st, int w, int h)
    {
        // A frame rate of 0 is forwarded as is, and the native side decides what it means.
        return EnableStream(st, w, h, 0);
    }

    public pxcmStatus EnableStream(PXCMCapture.StreamType st)
    {
        // Width, height and frame rate are all passed as 0.
        return EnableStream(st, 0, 0, 0);
    }

    public pxcmStatus EnableModule(int mid, PXCMSession.ImplDesc desc)
    {
        return PXCMSenseManager_EnableModule(instance, mid, desc);
    }

    public pxcmStatus EnableFace(String device)
    {
        // cuids[0] holds the requested module id, and the other three entries keep their zero
        // default.
        PXCMSession.ImplDesc desc = new PXCMSession.ImplDesc();
        desc.cuids[0] = 1144209734;
        // A null device leaves friendlyName at the value ImplDesc initializes.
        if (device != null) 
        {
            desc.friendlyName = device;
        }
        return EnableModule(1144209734, desc);
    }

    public pxcmStatus Enable3DSeg()
    {
        PXCMSession.ImplDesc desc = new PXCMSession.ImplDesc();
        desc.cuids[0] = 826885971;
        return EnableModule(826885971, desc);
    }

    public pxcmStatus EnableTracker()
    {
        PXCMSession.ImplDesc desc = new PXCMSession.ImplDesc();
        desc.cuids[0] = 1380667988;
        return EnableModule(1380667988, desc);
    }

    public pxcmStatus Enable3DScan()
    {
        PXCMSession.ImplDesc desc = new PXCMSession.ImplDesc();
        desc.cuids[0] = 826884947;
        return EnableModule(826884947, desc);
    }

    public pxcmStatus EnableHand(String device)
    {
        PXCMSession.ImplDesc desc = new PXCMSession.ImplDesc();
        desc.cuids[0] = 1313751368;
        if (device != null)
        {
            desc.friendlyName = device;
        }
        return EnableModule(1313751368, desc);
    }

    /**
     * Forwards the module id and flag without checking them; the Pause helpers below supply fixed
     * ids.
     */
    public void PauseModule(int mid, boolean pause)
    {
        PXCMSenseManager_PauseModule(instance, mid, pause);
    }

    public void PauseFace(boolean pause)
    {
        PauseModule(1144209734, pause);
    }

    public void PauseSegmentation(boolean pause)
    {
        PauseModule(826885971, pause);
    }

    public void PauseTracker(boolean pause)
    {
        PauseModule(1380667988, pause);
    }

    public void PauseHand(boolean pause)
    {
        PauseModule(1313751368, pause);
    }

    public static PXCMSenseManager CreateInstance()
    {
        long instance = PXCMSenseManager_CreateInstance();
        // Unlike the query wrappers, this one owns its handle; a zero handle from the native call
        // gives null.
        return instance!=0?new PXCMSenseManager(instance, true):null;
    }

    final public static int CUID = 0xD8954321;

    /* Event Handler Interface */

    private class SMHandler {
        
        /**
         * May be null; in that case every callback returns PXCM_STATUS_NO_ERROR without building
         * wrappers, and OnStatus does nothing.
         */
        private Handler jhandler;

        public pxcmStatus OnConnect(long device, boolean connected)
        {
            // The device handle is wrapped non-owning before it reaches the Handler.
            return jhandler != null ? jhandler.OnConnect(new PXCMCapture.Device(device,false), connected) : pxcmStatus.PXCM_STATUS_NO_ERROR;
        }

        public pxcmStatus OnModuleSetProfile(int mid, long base)
        {
            return jhandler != null ? jhandler.OnModuleSetProfile(mid, new PXCMBase(base,false)) : pxcmStatus.PXCM_STATUS_NO_ERROR;
        }

        public pxcmStatus OnModuleProcessedFrame(int mid, long module, long[] images)
        {
            if (jhandler==null) return pxcmStatus.PXCM_STATUS_NO_ERROR;
            // A slot is read only when the array is long enough, so a three-element array {c, d,
            // 0} fills color and depth and leaves the rest unset; the index order matches
            // QuerySample.
            int length = images.length;
            PXCMCapture.Sample sample = new PXCMCapture.Sample();
            if (length >= 1 && images[0] != 0) sample.color    = new PXCMImage(images[0], false);
            if (length >= 2 && images[1] != 0) sample.depth    = new PXCMImage(images[1], false);
            if (length >= 3 && images[2] != 0) sample.ir       = new PXCMImage(images[2], false);
            if (length >= 4 && images[3] != 0) sample.left     = new PXCMImage(images[3], false);
            if (length >= 5 && images[4] != 0) sample.right    = new PXCMImage(images[4], false);
            
            for (int i = 0; i < 3; i++) {
                if (length >= 6 + i && images[5 + i] != 0) {
                    sample.reserved[i] = new PXCMImage(images[5 + i], false);
                }
            }

            // An empty array still reaches the Handler, as a Sample with no images set.
            return jhandler.OnModuleProcessedFrame(mid, new PXCMBase(module, false), sample);
        }

        public pxcmStatus OnNewSample(int mid, long[] images)
        {
            // An empty array or a missing handler skips the Handler and returns
            // PXCM_STATUS_NO_ERROR, whereas OnModuleProcessedFrame forwards an empty sample.
            if (jhandler!=null && images.length>0)
            {
                int length = images.length;
                PXCMCapture.Sample sample = new PXCMCapture.Sample();
                if (length >= 1 && images[0] != 0) sample.color    = new PXCMImage(images[0], false);
                if (length >= 2 && images[1] != 0) sample.depth    = new PXCMImage(images[1], false);
                if (length >= 3 && images[2] != 0) sample.ir       = new PXCMImage(images[2], false);
                if (length >= 4 && images[3] != 0) sample.left     = new PXCMImage(images[3], false);
                if (length >= 5 && images[4] != 0) sample.right    = new PXCMImage(images[4], false);
                
                for (int i = 0; i < 3; i++) {
                    if (length >= 6 + i && images[5 + i] != 0) {
                        sample.reserved[i] = new PXCMImage(images[5 + i], false);
                    }
                }

                return jhandler.OnNewSample(mid, sample);
            }
            return pxcmStatus.PXCM_STATUS_NO_ERROR;
        }

        public void OnStatus(int mid, pxcmStatus status)
        {
            // The only callback with no result, so with no handler it is dropped.
            if (jhandler != null) jhandler.OnStatus(mid, status);
        }

        public SMHandler(Handler hanlder)
        {
            jhandler = hanlder;
        }
    }

    /**
     * Implemented by the application and passed to Init; SMHandler returns the status from each
     * method except OnStatus unchanged.
     */
    public interface Handler {
        public pxcmStatus OnConnect(PXCMCapture.Device device, boolean connected);
        public pxcmStatus OnModuleSetProfile(int mid, PXCMBase module);
        public pxcmStatus OnModuleProcessedFrame(int mid, PXCMBase module, PXCMCapture.Sample sample);
        public pxcmStatus OnNewSample(int mid, PXCMCapture.Sample sample);
        public void OnStatus(int mid, pxcmStatus status);
    }

    static {
        // The 32-bit library loads only when os.arch is exactly "x86", and any other value, such
        // as "amd64", loads the 64-bit one; this runs once at class initialization, before any
        // native method here is called.
        if (System.getProperty("os.arch").equals("x86")) System.loadLibrary("libpxcclr.jni32");
        else System.loadLibrary("libpxcclr.jni64"); 
    }
}
