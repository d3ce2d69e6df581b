/*
 * Wraps a native session handle: it reports the version and the registered implementations,
 * creates implementation objects into Java wrappers, and makes image and audio buffers. CreateImpl
 * is the shared creation path: the native side returns a new handle in a boxed value, which is
 * installed into the caller's wrapper and then passed to AddRef. The helpers for the sense
 * manager, capture manager, audio source and power state all go through it. Image and audio
 * creation instead wrap the returned handle directly with ownership, and module files and the
 * coordinate system are handled by forwarding the session handle.
 */
package intel.rssdk;

import java.util.EnumSet;

public class PXCMSession extends PXCMBase
{
    private static native pxcmStatus PXCMSession_QueryVersion(long session, ImplVersion version);

    private static native pxcmStatus PXCMSession_QueryImpl(long session, ImplDesc fillter, int idx, ImplDesc dinfo);

    private static native pxcmStatus PXCMSession_CreateImpl(long session, ImplDesc desc, int cuid, int iuid, PXCMBoxedData data);

    private static native pxcmStatus PXCMSession_LoadImplFromFile(long session, String modules);

    private static native pxcmStatus PXCMSession_UnloadImplFromFile(long session, String modules);

    private static native pxcmStatus PXCMSession_QueryModuleDesc(long session, long mid, ImplDesc desc);

    private static native long PXCMSession_Create();

    private static native long PXCMSession_CreateImageWithData(long session, PXCMImage.ImageInfo info, PXCMImage.ImageData data);

    private static native long PXCMSession_CreateImage(long session, PXCMImage.ImageInfo info);

    private static native long PXCMSession_CreateAudioWithData(long session, PXCMAudio.AudioInfo info, PXCMAudio.AudioData data);

    private static native long PXCMSession_CreateAudio(long session, PXCMAudio.AudioInfo info);

    private static native pxcmStatus PXCMSession_SetCoordinateSystem(long handle, EnumSet<CoordinateSystem> os);

    private static native EnumSet<CoordinateSystem> PXCMSession_QueryCoordinateSystem(long handle);

    public PXCMSession()
    {
        super(0, true);
    }

    PXCMSession(long instance, boolean ownsInstance)
    {
        super(instance, ownsInstance);
    }

    public static class ImplVersion
    {
        /**
         * Filled by the native QueryVersion along with minor.
         */
        public short major;
        public short minor;

        @Override
        public String toString()
        {
            // The leading empty string makes + concatenate instead of adding shorts, so major 1
            // and minor 4 give "1.4" rather than 5.
            return ""+major+"."+minor;
        }
    }

    public enum ImplGroup 
    {
        IMPL_GROUP_ANY,
        IMPL_GROUP_OBJECT_RECOGNITION,
        IMPL_GROUP_SPEECH_RECOGNITION,
        IMPL_GROUP_SENSOR,
        IMPL_GROUP_PHOTOGRAPHY,
        IMPL_GROUP_UTILITIES,
        IMPL_GROUP_CORE,
        IMPL_GROUP_USER
    };

    public enum ImplSubgroup 
    {
        IMPL_SUBGROUP_ANY,
        IMPL_SUBGROUP_FACE_ANALYSIS,
        IMPL_SUBGROUP_GESTURE_RECOGNITION,
        IMPL_SUBGROUP_SEGMENTATION,
        IMPL_SUBGROUP_PULSE_ESTIMATION,
        IMPL_SUBGROUP_OBJECT_TRACKING,
        IMPL_SUBGROUP_EMOTION_RECOGNITION,
        IMPL_SUBGROUP_3DSEG,
        IMPL_SUBGROUP_3DSCAN,
        IMPL_SUBGROUP_SCENE_PERCEPTION,
        IMPL_SUBGROUP_ENHANCED_PHOTOGRAPHY,
        IMPL_SUBGROUP_AUDIO_CAPTURE,
        IMPL_SUBGROUP_VIDEO_CAPTURE,
        IMPL_SUBGROUP_SPEECH_RECOGNITION,
        IMPL_SUBGROUP_SPEECH_SYNTHESIS
    };

    public static class ImplDesc
    {
        /**
         * A new ImplDesc starts with empty sets, zeros, a zero version, four zero cuids and an
         * empty friendly name, so it carries only what callers assign; EnableFace, for example,
         * sets cuids[0] and possibly friendlyName.
         */
        public EnumSet<ImplGroup> group = EnumSet.noneOf(ImplGroup.class);
        public EnumSet<ImplSubgroup> subgroup = EnumSet.noneOf(ImplSubgroup.class);
        public int algorithm;
        public int iuid;
        public ImplVersion version = new ImplVersion();
        public int merit;
        public int vendor;
        public int[] cuids = new int[4];
        public String friendlyName = "";
    }

    public ImplVersion QueryVersion()
    {
        ImplVersion version = new ImplVersion();
        // The status is dropped, and any field the native call leaves unset reads 0, giving "0.0"
        // when neither is filled.
        PXCMSession_QueryVersion(instance, version);
        return version;
    }

    public pxcmStatus QueryImpl(ImplDesc desc, int idx, ImplDesc dinfo)
    {
        return PXCMSession_QueryImpl(instance, desc, idx, dinfo);
    }

    public pxcmStatus CreateImpl(ImplDesc desc, int cuid, PXCMBase base)
    {
        // A null base returns PXCM_STATUS_HANDLE_INVALID before any native call.
        if (base==null) return pxcmStatus.PXCM_STATUS_HANDLE_INVALID;
        PXCMBoxedData data = new PXCMBoxedData();
        // The base's own GetCUID value goes in the iuid position, and the new handle comes back
        // through data.
        pxcmStatus sts = PXCMSession_CreateImpl(instance, desc, cuid, base.GetCUID(), data);
        // Enum compareTo compares declaration order, so any status declared before
        // PXCM_STATUS_NO_ERROR counts as failure and leaves base untouched, while later constants
        // go on to reset the handle.
        if (sts.compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR)<0) return sts;
        // ResetInstance comes first so that the AddRef call that follows acts on the newly
        // installed handle.
        base.ResetInstance(data.longValue);
        base.AddRef();
        return sts;
    }

    public pxcmStatus CreateImpl(ImplDesc desc, PXCMBase base)
    {
        return CreateImpl(desc, 0, base);
    }

    public pxcmStatus CreateImpl(int cuid, PXCMBase base)
    {
        return CreateImpl(null, cuid, base);
    }

    public pxcmStatus CreateImpl(PXCMBase base)
    {
        return CreateImpl(null, 0, base);
    }

    public PXCMSenseManager CreateSenseManager()
    {
        // The wrapper starts at handle 0 without ownership, and the status from CreateImpl is
        // discarded, so after a failed creation the caller receives a wrapper still holding 0.
        PXCMSenseManager object = new PXCMSenseManager(0, false);
        CreateImpl(null, 0, object);
        return object;
    }

    public PXCMCaptureManager CreateCaptureManager()
    {
        PXCMCaptureManager object = new PXCMCaptureManager(0, false);
        CreateImpl(null, 0, object);
        return object;
    }

    public PXCMAudioSource CreateAudioSource()
    {
        PXCMAudioSource object = new PXCMAudioSource(0, false);
        CreateImpl(null, 0, object);
        return object;
    }

    public PXCMImage CreateImage(PXCMImage.ImageInfo info, PXCMImage.ImageData data)
    {
        long instance = PXCMSession_CreateImageWithData(this.instance, info, data);
        // A zero handle gives null; otherwise the image wrapper owns its handle, unlike images
        // from QuerySample.
        return instance==0?null:new PXCMImage(instance, true);
    }

    public PXCMImage CreateImage(PXCMImage.ImageInfo info)
    {
        long instance = PXCMSession_CreateImage(this.instance, info);
        return instance==0?null:new PXCMImage(instance, true);
    }

    public PXCMAudio CreateAudio(PXCMAudio.AudioInfo info, PXCMAudio.AudioData data)
    {
        long instance = PXCMSession_CreateAudioWithData(this.instance, info, data);
        // Same rule as images: zero gives null, otherwise the wrapper owns the handle.
        return instance == 0 ? null : new PXCMAudio(instance, true);
    }

    public PXCMAudio CreateAudio(PXCMAudio.AudioInfo info)
    {
        long instance = PXCMSession_CreateAudio(this.instance, info);
        return instance == 0 ? null : new PXCMAudio(instance, true);
    }

    public PXCMPowerState CreatePowerManager()
    {
        PXCMPowerState powerState = new PXCMPowerState();
        CreateImpl(null, 0, powerState);
        return powerState;
    }

    public pxcmStatus LoadImplFromFile(String modules)
    {
        return PXCMSession_LoadImplFromFile(instance, modules);
    }

    public pxcmStatus UnloadImplFromFile(String modules)
    {
        return PXCMSession_UnloadImplFromFile(instance, modules);
    }

    public pxcmStatus SetCoordinateSystem(EnumSet<CoordinateSystem> os)
    {
        return PXCMSession_SetCoordinateSystem(instance, os);
    }

    public EnumSet<CoordinateSystem> QueryCoordinateSystem()
    {
        return PXCMSession_QueryCoordinateSystem(instance);
    }

    public pxcmStatus QueryModuleDesc(PXCMBase instance, ImplDesc desc)
    {
        // The parameter shadows the field, so this.instance is the session and instance.instance
        // is the module's handle; a null module throws NullPointerException.
        return PXCMSession_QueryModuleDesc(this.instance, instance.instance, desc);
    }

    public static PXCMSession CreateInstance()
    {
        long instance = PXCMSession_Create();
        return instance==0?null:new PXCMSession(instance, true);
    }

    public static final int CUID = 0x20534553;

    public enum CoordinateSystem
    {
        COORDINATE_SYSTEM_REAR_DEFAULT,
        COORDINATE_SYSTEM_REAR_OPENCV,
        COORDINATE_SYSTEM_FRONT_DEFAULT
    };

    static {
        // Same library choice as PXCMSenseManager, so whichever of the two classes initializes
        // first loads it.
        if (System.getProperty("os.arch").equals("x86")) System.loadLibrary("libpxcclr.jni32");
        else System.loadLibrary("libpxcclr.jni64"); 
    }
}
