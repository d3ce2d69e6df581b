package intel.rssdk;

/**
 * Provides smoothing function for 1D, 2D and 3D data stream. 
 * Use PXCMSession::CreateImpl with the UID to create an instance of this object.
 */
public class PXCMDataSmoothing extends PXCMBase {
    
    public static final int CUID = 1330467652;
    
    /**
     * 1D Smoother
     */
    public static class Smoother1D extends PXCMBase {
        
        public static final int CUID = 21844804;
        
         /**
         * Adds an sample. 
         * @param sample the sample
         * @param timestamp timestamp (0, if not specified)
         * @return the operation status.
         */
        public pxcmStatus AddSample(float sample, long timestamp) {
            return PXCMDataSmoothing_Smoother1D_AddSample(instance, sample, timestamp);
        }
        /**
         * Adds an sample. 
         * @param sample the sample
         * @return the operation status.
         */
        public pxcmStatus AddSample(float sample) {
            return AddSample(sample, 0);
        }
        
        /**
         * Gets the smoothed sample. 
         * @param timestamp (0 if not specified)
         * @return the smoothed sample
         */
        public float GetSample(long timestamp) {
            return PXCMDataSmoothing_Smoother1D_GetSample(instance, timestamp);
        }
        /**
         * Gets the smoothed sample. 
         * @return the smoothed sample
         */
        public float GetSample() {
            return GetSample(0);
        }
        
        Smoother1D(long nativeRef, boolean active) {
            super(nativeRef, active);
        }
       
        private static native pxcmStatus PXCMDataSmoothing_Smoother1D_AddSample(long inst, float sample, long timestamp) ;
        private static native float PXCMDataSmoothing_Smoother1D_GetSample(long inst, long timestamp);


    }
    
    /**
     * 2D Smoother
     */
    public static class Smoother2D extends PXCMBase {
          
        public static final int CUID = 38622020;
          
        /**
         * Adds an sample. 
         * @param sample the sample
         * @param timestamp (0 if not specified)
         * @return the operation status.
         */
        public pxcmStatus AddSample(PXCMPointF32 sample, long timestamp) {
            return PXCMDataSmoothing_Smoother2D_AddSample(instance, sample, timestamp);
        }
          
        /**
         * Adds an sample. 
         * @param sample the sample
         * @return the operation status.
         */
        public pxcmStatus AddSample(PXCMPointF32 sample) {
            return AddSample(sample, 0);
        }
        
        /**
         * Gets the smoothed sample. 
         * @param timestamp (value is 0 if not specified)
         * @return the smoothed sample
         */
        public PXCMPointF32 GetSample(long timestamp) {
            PXCMPointF32 v = new PXCMPointF32();
            PXCMDataSmoothing_Smoother2D_GetSample(instance, timestamp, v);
            return v;
        }
        
        /**
         * Gets the smoothed sample. 
         * @return the smoothed sample
         */
        public PXCMPointF32 GetSample() {
            return GetSample(0);
        }
 
        Smoother2D(long nativeRef, boolean active) {
            super(nativeRef, active);
        }
        
        private static native pxcmStatus PXCMDataSmoothing_Smoother2D_AddSample(long inst, PXCMPointF32 sample, long timestamp);
        private static native void PXCMDataSmoothing_Smoother2D_GetSample(long inst, long timestamp, PXCMPointF32 sample);

    }

    /**
     * 3D Smoother
     */
    public static class Smoother3D extends PXCMBase {
          
         public static final int CUID = 55399236;
        
         /**
         * Adds an sample. 
         * @param sample the sample
         * @param timestamp (0 if not specified)
         * @return the operation status.
         */
        public pxcmStatus AddSample(PXCMPoint3DF32 sample, long timestamp) {
            return PXCMDataSmoothing_Smoother3D_AddSample(instance, sample, timestamp);
        }
         
        /**
         * Adds an sample. 
         * @param sample 
         * @return the operation status.
         */
        public pxcmStatus AddSample(PXCMPoint3DF32 sample) {
            return AddSample(sample, 0);
        }
        
        /**
         * Gets the smoothed sample. 
         * @param timestamp (0 if not specified)
         * @return the smoothed sample
         */
        public PXCMPoint3DF32 GetSample(long timestamp) {
            PXCMPoint3DF32 v = new PXCMPoint3DF32();
            PXCMDataSmoothing_Smoother3D_GetSample(instance, timestamp, v);
            return v;
        }
        
        /**
         * Gets the smoothed sample. 
         * @return the smoothed sample
         */
        public PXCMPoint3DF32 GetSample() {
            return GetSample(0);
        }
 
        Smoother3D(long nativeRef, boolean active) {
            super(nativeRef, active);
        }
        
        private static native pxcmStatus PXCMDataSmoothing_Smoother3D_AddSample(long inst, PXCMPoint3DF32 sample, long timestamp);
        private static native void PXCMDataSmoothing_Smoother3D_GetSample(long inst, long timestamp, PXCMPoint3DF32 sample);

    }
    
       
       
    private static native long PXCMDataSmoothing_Create1DStabilizer(long inst, float influence, float threshold);
    private static native long PXCMDataSmoothing_Create1DWeighted(long inst, int size, float[] weights);
    private static native long PXCMDataSmoothing_Create1DWeighted(long inst, int size);
    private static native long PXCMDataSmoothing_Create1DQuadratic(long inst, float smoothing);
    private static native long PXCMDataSmoothing_Create1DSpring(long inst, float inertia);   
  
    private static native long PXCMDataSmoothing_Create2DStabilizer(long inst, float influence, float threshold);
    private static native long PXCMDataSmoothing_Create2DWeighted(long inst, int size, float[] weights);
    private static native long PXCMDataSmoothing_Create2DWeighted(long inst, int size);
    private static native long PXCMDataSmoothing_Create2DQuadratic(long inst, float smoothing);
    private static native long PXCMDataSmoothing_Create2DSpring(long inst, float inertia);
    
    private static native long PXCMDataSmoothing_Create3DStabilizer(long inst, float influence, float threshold);
    private static native long PXCMDataSmoothing_Create3DWeighted(long inst, int size, float[] weights);
    private static native long PXCMDataSmoothing_Create3DWeighted(long inst, int size);
    private static native long PXCMDataSmoothing_Create3DQuadratic(long inst, float smoothing);
    private static native long PXCMDataSmoothing_Create3DSpring(long inst, float inertia);
    
    /**
    * Creates a 1D smoother using a stabilization algorithm.
    * @param influence Coefficient to manage sensitivity to noise. One indicates no smoothing effect.
    * @param threshold Threshold (in pixels) to determine whether the input coordinate is part of jittering.
    * @return the smoother instance. 
    */
    public Smoother1D Create1DStabilizer(float influence, float threshold) {
        long n = PXCMDataSmoothing_Create1DStabilizer(instance, influence, threshold);
        if (n == 0)
            return null;        
        return new Smoother1D(n, true);
    }
    /**
    * Creates a 1D smoother using a stabilization algorithm.
    * @return the smoother instance. 
    */
    public Smoother1D Create1DStabilizer() {
        return Create1DStabilizer(0.5f, 40.f);
    }
    
    /**
    * Creates a 1D smoother using a weighting algorithm.
    * @param weights The weight for each sample
    * @return the smoother instance. 
    */
    public Smoother1D Create1DWeighted(float[] weights) {
         long n = PXCMDataSmoothing_Create1DWeighted(instance, weights.length, weights);
        if (n == 0)
            return null;        
        return new Smoother1D(n, true);
    }
    /**
    * Creates a 1D smoother using a weighting algorithm.
    * @param size The number of weights
    * @return the smoother instance. 
    */
    public Smoother1D Create1DWeighted(int size) {
        long n = PXCMDataSmoothing_Create1DWeighted(instance, size, null);
        if (n == 0)
            return null;        
        return new Smoother1D(n, true);
    }
    
    /**
    * Creates a 1D smoother using a quadratic algorithm.
    * @param smoothing The smoothing procedure. 
    *  Smoothing < 1 induces more smoothing; smoothing > 1 induces less smoothing. For 0, there is no smoothing.
    * @return the smoother instance. 
    */
    
    public Smoother1D Create1DQuadratic(float smoothing) {
        long n = PXCMDataSmoothing_Create1DQuadratic(instance, smoothing);
        if (n == 0)
            return null;        
        return new Smoother1D(n, true);
    }
    /**
    * Creates a 1D smoother using a quadratic algorithm.
    * @return the smoother instance. 
    */
    public Smoother1D Create1DQuadratic() {
        return Create1DQuadratic(0.8f);
    }

    /**
    * Creates a 1D smoother using a spring algorithm.
    * @param inertia The inertia of the spring. Less elastic equates to less inertia. 
     * For 0, there is no smoothing. Values must be below 1.
    * @return the smoother instance. 
    */
    public Smoother1D Create1DSpring(float inertia) {
        long n = PXCMDataSmoothing_Create1DSpring(instance, inertia);
        if (n == 0)
            return null;        
        return new Smoother1D(n, true);
    }
    /**
    * Creates a 1D smoother using a spring algorithm.
    * @return the smoother instance. 
    */
    public Smoother1D Create1DSpring() {
        return Create1DSpring(0.5f);
    }

    /**
    * Creates a 2D smoother using a stabilization algorithm.
    * @param influence Coefficient to manage sensitivity to noise. One indicates no smoothing effect.
    * @param threshold Threshold (in pixels) to determine whether the input coordinate is part of jittering.
    * @return the smoother instance. 
    */
    public Smoother2D Create2DStabilizer(float influence, float threshold) {
         long n = PXCMDataSmoothing_Create2DStabilizer(instance,influence, threshold);
        if (n == 0)
            return null;        
        return new Smoother2D(n, true);
    }
    /**
    * Creates a 2D smoother using a stabilization algorithm.
    * @return the smoother instance. 
    */
    public Smoother2D Create2DStabilizer() {
        return  Create2DStabilizer(0.5f, 40.f);
    }
    /**
    * Creates a 2D smoother using a weighting algorithm.
    * @param weights The weight for each sample
    * @return the smoother instance. 
    */
    public Smoother2D Create2DWeighted(float[] weights) {
         long n = PXCMDataSmoothing_Create2DWeighted(instance, weights.length, weights);
        if (n == 0)
            return null;        
        return new Smoother2D(n, true);
    }
    /**
    * Creates a 2D smoother using a weighting algorithm.
    * @param size The number of weights
    * @return the smoother instance. 
    */
    public Smoother2D Create2DWeighted(int size) {
        long n = PXCMDataSmoothing_Create2DWeighted(instance, size, null);
        if (n == 0)
            return null;        
        return new Smoother2D(n, true);
    }
    /**
    * Creates a 2D smoother using a quadratic procedure.
    * @param smoothing The smoothing procedure. 
    *  Smoothing < 1 induces more smoothing; smoothing > 1 induces less smoothing. For 0, there is no smoothing.
    * @return the smoother instance. 
    */
    public Smoother2D Create2DQuadratic(float smoothing) {
        long n = PXCMDataSmoothing_Create2DQuadratic(instance, smoothing);
        if (n == 0)
            return null;        
        return new Smoother2D(n, true);
    }
    /**
    * Creates a 2D smoother using a quadratic procedure.
    * @return the smoother instance. 
    */
    public Smoother2D Create2DQuadratic() {
        return Create2DQuadratic(0.5f);
    }
    
     /**
    * Creates a 2D smoother using a spring algorithm.
    * @param inertia The inertia of the spring. Less elastic equates to less inertia. 
     * For 0, there is no smoothing. Values must be below 1.
    * @return the smoother instance. 
    */
    public Smoother2D Create2DSpring(float inertia) {
        long n = PXCMDataSmoothing_Create2DSpring(instance, inertia);
        if (n == 0)
            return null;        
        return new Smoother2D(n, true);
    }
    /**
    * Creates a 2D smoother using a spring algorithm.
    * @return the smoother instance. 
    */
    public Smoother2D Create2DSpring() {
        return Create2DSpring(0.5f);
    }
    /**
    * Creates a 3D smoother using a stabilization algorithm.
    * @param influence Coefficient to manage sensitivity to noise. One indicates no smoothing effect.
    * @param threshold Threshold (in pixels) to determine whether the input coordinate is part of jittering.
    * @return the smoother instance. 
    */
    public Smoother3D Create3DStabilizer(float influence, float threshold) {
         long n = PXCMDataSmoothing_Create3DStabilizer(instance,influence, threshold);
        if (n == 0)
            return null;        
        return new Smoother3D(n, true);
    }
    /**
    * Creates a 3D smoother using a stabilization algorithm.
    * @return the smoother instance. 
    */
    public Smoother3D Create3DStabilizer() {
        return Create3DStabilizer(0.5f, 0.03f);
    }
    
    /**
    * Creates a 3D smoother using a weighting algorithm.
    * @param weights The weight for each sample
    * @return the smoother instance. 
    */
 
    public Smoother3D Create3DWeighted(float[] weights) {
         long n = PXCMDataSmoothing_Create3DWeighted(instance, weights.length, weights);
        if (n == 0)
            return null;        
        return new Smoother3D(n, true);
    }
    
    /**
    * Creates a 3D smoother using a weighting algorithm.
    * @param size The number of weights
    * @return the smoother instance. 
    */
    
    public Smoother3D Create3DWeighted(int size) {
        long n = PXCMDataSmoothing_Create3DWeighted(instance, size, null);
        if (n == 0)
            return null;        
        return new Smoother3D(n, true);
    }
    /**
    * Creates a 3D smoother using a quadratic procedure.
    * @param smoothing The smoothing procedure. 
    *  Smoothing < 1 induces more smoothing; smoothing > 1 induces less smoothing. 
     * For 0, there is no smoothing.
    * @return the smoother instance. 
    */
    
    public Smoother3D Create3DQuadratic(float smoothing) {
        long n = PXCMDataSmoothing_Create3DQuadratic(instance, smoothing);
        if (n == 0)
            return null;        
        return new Smoother3D(n, true);
    }
    
    /**
    * Creates a 3D smoother using a quadratic procedure.
    * @return the smoother instance. 
    */
    public Smoother3D Create3DQuadratic() {
        return Create3DQuadratic(0.3f);
    }
    /**
    * Creates a 3D smoother using a spring algorithm.
    * @param inertia The inertia of the spring. Less elastic equates to less inertia. 
    *   For 0, there is no smoothing.
    * @return the smoother instance. 
    */
    public Smoother3D Create3DSpring(float inertia) {
        long n = PXCMDataSmoothing_Create3DSpring(instance, inertia);
        if (n == 0)
            return null;        
        return new Smoother3D(n, true);
    }
    /**
    * Creates a 3D smoother using a spring algorithm.
    * @return the smoother instance. 
    */
    public Smoother3D Create3DSpring() {
       return Create3DSpring(0.3f);
    }
    
    /**
     * Constructs a PXCMDataSmoothing instance.
     * @param nativeRef the native PXCMDataSmoothing memory pointer
     * @param active the flag indicating the instance is active or not
     */
    PXCMDataSmoothing(long nativeRef, boolean active) {
        super(nativeRef, active);
    }

}
