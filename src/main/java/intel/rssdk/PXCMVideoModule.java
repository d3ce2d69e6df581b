package intel.rssdk;

import java.util.EnumSet;

/**
 * <!-- begin-UserGeneratedDoc -->
 * Represents a vision video module instance.
 * <!-- end -->
 */
public class PXCMVideoModule extends PXCMBase {

    static public final int CUID = 0x69D5B036;

    static public final int DEVCAP_LIMIT=120;

    /**
     * <!-- begin-UserGeneratedDoc -->
     * Class DeviceCap is a container class for a device capability
     * 
     * <!-- end -->
     */
    static public class DeviceCap  { 

        public PXCMCapture.Device.Property label;
        public float value;

        public DeviceCap() {
            label = PXCMCapture.Device.Property.PROPERTY_ANY;
            value = 0;            
        }
    };                 

    /**
     * <!-- begin-UserGeneratedDoc -->
     * Class for stream description.
     * 
     * <!-- end -->
     */
    static public class StreamDesc {

        /** Stream resolution min value */
        public PXCMSizeI32 sizeMin;                                               
        /** Stream resolution max value */
        public PXCMSizeI32 sizeMax;                                               
        /** Stream frame rate range */
        public PXCMRangeF32 frameRate;                                      
        /** Mask to indicate more options */
        public EnumSet<PXCMCapture.Device.StreamOption> options;                            

        /**
         * <!-- begin-UserGeneratedDoc -->
         * Stream property set.
         * <!-- end -->
         */
        public int propertySet;   

        public StreamDesc() {
            sizeMin = new PXCMSizeI32();
            sizeMax = new PXCMSizeI32();
            frameRate = new PXCMRangeF32();
            options = EnumSet.noneOf(PXCMCapture.Device.StreamOption.class);
        }
    };

    /**
     * <!-- begin-UserGeneratedDoc -->
     * Class of StreamDescSet consists of multiple groups of StreamDesc class. There are five different stream groups:
     * color, depth, ir, left and right.
     * <!-- end -->
     */
    static public class StreamDescSet {											
        /** Color stream description */
        public StreamDesc color;
        /** Depth stream description */
        public StreamDesc depth;
        /** IR stream description */
        public StreamDesc ir;
        /** Left stream description */
        public StreamDesc left;
        /** Right stream description */
        public StreamDesc right;

        public StreamDescSet() {
            color = new StreamDesc();
            depth = new StreamDesc();
            ir = new StreamDesc();
            left = new StreamDesc();
            right = new StreamDesc();
        }   
    };       

    /**
     * <!-- begin-UserGeneratedDoc -->
     * Class DataDesc, the main configuration description data type for capture. Device capabilities
     * are stored in the array devCaps.
     * <!-- end -->
     */
    static public class DataDesc {
        /** composed of multiple stream description groups */
        public StreamDescSet streams;
        /** device capabilities */
        public DeviceCap[] devCaps;
        private int[] nativeLabels;
        /** device information */
        public PXCMCapture.DeviceInfo deviceInfo;
        public long nativeRef;

        public DataDesc() {
            streams = new StreamDescSet();
            devCaps = new DeviceCap[DEVCAP_LIMIT];
            nativeLabels = new int[DEVCAP_LIMIT];
            for (int i=0;i<DEVCAP_LIMIT;i++) {
                devCaps[i] = new DeviceCap();
                nativeLabels[i] = 0;
            }
            deviceInfo = new PXCMCapture.DeviceInfo();
            nativeRef = (long)0;
        }
    };

    private static native pxcmStatus PXCMVideoModule_QueryCaptureProfile(long instance, int idx, DataDesc desc);

    /**
     * <!-- begin-UserGeneratedDoc -->
     * Query the capture profile
     * @param[in] idx the profile index
     * @param[out] profile the capture profile
     * @return pxcmStatus 
     * 
     * <!-- end -->
     */
    public pxcmStatus  QueryCaptureProfile (int idx, DataDesc profile) {
        return PXCMVideoModule_QueryCaptureProfile (instance, idx, profile);
    }

    /**
     * <!-- begin-UserGeneratedDoc -->
     * Query the current capture profile
     * @param[out] profile the capture profile
     * @return pxcmStatus 
     * 
     * <!-- end -->
     */
    public pxcmStatus  QueryCaptureProfile (DataDesc profile) {
        return QueryCaptureProfile(-1,profile);
    }

    private static native pxcmStatus PXCMVideoModule_SetCaptureProfile(long instance, DataDesc profile);

    /**
     * <!-- begin-UserGeneratedDoc -->
     * Set the capture profile
     * @param[in] profile the capture profile
     * @return pxcmStatus 
     * 
     * <!-- end -->
     */
    public pxcmStatus  SetCaptureProfile (DataDesc profile) {
        return PXCMVideoModule_SetCaptureProfile (instance, profile);
    }

    private static native pxcmStatus PXCMVideoModule_ProcessImageAsync(long instance, long[] images, PXCMBoxedData data);

    /**
     * <!-- begin-UserGeneratedDoc -->
     * Run processing asynchronously.
     * @param[in] sample input sample, provided by PXCMCapture
     * @param[out] sp the synchronization point, reset to the native result on success
     * @return pxcmStatus 
     * 
     * <!-- end -->
     */
    public pxcmStatus ProcessImageAsync (PXCMCapture.Sample sample, PXCMSyncPoint sp) {
        // five stream slots followed by three reserved slots
        long[] images = new long[8];
        for(int i = 0 ; i < 8 ; i++) {
            images[i] = 0L;
        }
        if(sample!=null) {
            if(sample.color!=null) {
                images[0] = sample.color.instance;  
            }
            if(sample.depth!=null) {
                images[1] = sample.depth.instance;  
            }
            if(sample.ir!=null) {
                images[2] = sample.ir.instance;    
            }
            if(sample.left!=null) {
                images[3] = sample.left.instance;
            }
            if(sample.right!=null) {
                images[4] = sample.right.instance;
            }
            for(int i = 0 ; i < 3 ; i++) {
                if(sample.reserved[i]!=null)
                    images[5+i] = sample.reserved[i].instance;  
            }
        }
        
        PXCMBoxedData o = new PXCMBoxedData();
        pxcmStatus sts = PXCMVideoModule_ProcessImageAsync(instance, images, o);
        if (sts.compareTo(pxcmStatus.PXCM_STATUS_NO_ERROR) >= 0) {
            if (sp!=null) {
                sp.ResetInstance (o.longValue);
                sp.AddRef();
            }
        }        
        return sts;
    }

    public PXCMVideoModule () {
        super(0L,true);
    }

    PXCMVideoModule (long cInstance, boolean autoRelease) {
        super(cInstance, autoRelease);
    }
}
