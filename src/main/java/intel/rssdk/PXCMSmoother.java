/*
 * Wraps a native smoothing service. A PXCMSmoother holds a native handle and acts as a factory for
 * 1D, 2D and 3D smoothers of four kinds: stabilizer, weighted, quadratic and spring. Each factory
 * passes its own handle, the tuning values and a dimension count of 1, 2 or 3 to a shared native
 * creator. Each returned Smoother1D, Smoother2D or Smoother3D holds its own handle, sends one
 * sample per SmoothValue call to native code, and has Reset call the native reset for its
 * dimension. A factory returns null when the native creator returns a zero handle.
 */
package intel.rssdk;

// ===========================================================
// Smoother
// ===========================================================
public class PXCMSmoother extends PXCMBase {
	/**
	 * The three SmoothValue natives share one name and are chosen by argument types; the point
	 * overloads write their result into pout instead of returning it.
	 */
	private native static float PXCMSmoother_SmoothValue(long instance,float value);
	private native static void PXCMSmoother_SmoothValue(long instance,PXCMPointF32 pin,PXCMPointF32 pout);
	private native static void PXCMSmoother_SmoothValue(long instance,PXCMPoint3DF32 pin,PXCMPoint3DF32 pout);
	/**
	 * Each creator takes the factory's handle plus a final dimension argument of 1, 2 or 3 and
	 * returns the new smoother's handle, or 0 when creation fails.
	 */
	private native static long PXCMSmoother_CreateStabilizer(long instance,float sensitivity,float strength,int di);
	private native static long PXCMSmoother_CreateWeighted(long instance,float[] weights,int di);
	private native static long PXCMSmoother_CreateQuadratic(long instance,float strength,int di);
	private native static long PXCMSmoother_CreateSpring(long instance,float strength,int di);
	/**
	 * Reset has a separate native per dimension, and each nested class calls only its own.
	 */
	private native static void PXCMSmoother_Smoother1D_Reset(long instance);
	private native static void PXCMSmoother_Smoother2D_Reset(long instance);
	private native static void PXCMSmoother_Smoother3D_Reset(long instance);
	/**
	 * Starts with a zero handle and enableOwn set to true.
	 */
	public PXCMSmoother() {	super(0,true);	}
	/**
	 * Package-private, so only code in this package can wrap an existing native handle this way.
	 */
	PXCMSmoother(long instance,boolean enableOwn) { super(instance,enableOwn); }
	public static final int CUID=0x4F4D5553;

	public static class Smoother1D extends PXCMBase {
		public static final int CUID=0x014D5553;

		/**
		 * Smooth the value.
		- Input Parameters:
		[value] The input value.
		- Return Value:
		The smoothed value.
		 */
		public float SmoothValue(float value) {return PXCMSmoother_SmoothValue(instance,value);}
		/**
		 * Package-private, so callers outside the package get Smoother1D instances from the
		 * factory methods.
		 */
		Smoother1D(long instance,boolean enableOwn) { super(instance,enableOwn); }
		/**
		 * Reset the smoothing process.
		 */
		public void Reset() {PXCMSmoother_Smoother1D_Reset(instance);}
	}
	public static class Smoother2D extends PXCMBase {
		public static final int CUID=0x024D5553;

		/**
		 *Smooth the value.
		- Input Parameters:
		[value] The input value.
		- Return Value:
		The smoothed value.
		 */
		public PXCMPointF32 SmoothValue(PXCMPointF32 value) {
			// A new output point is allocated on every call and filled by the native, so each
			// returned point is a distinct object from earlier results.
			PXCMPointF32 pout=new PXCMPointF32();
			PXCMSmoother_SmoothValue(instance,value,pout);
			return pout;
		}
		Smoother2D(long instance,boolean enableOwn) { super(instance,enableOwn); }
		/**
		 * Reset the smoothing process.
		 */
		public void Reset() {PXCMSmoother_Smoother2D_Reset(instance);}
	}
	public static class Smoother3D extends PXCMBase {
		public static final int CUID=0x034D5553;

		/**
		 *Smooth the value.
		- Input Parameters:
		[value] The input value.
		- Return Value:
		The smoothed value.
		 */
		public PXCMPoint3DF32 SmoothValue(PXCMPoint3DF32 value) {
			PXCMPoint3DF32 pout=new PXCMPoint3DF32();
			// As in Smoother2D, a fresh PXCMPoint3DF32 is filled by the native and returned.
			PXCMSmoother_SmoothValue(instance,value,pout);
			return pout;
		}
		Smoother3D(long instance,boolean enableOwn) { super(instance,enableOwn); }
		/**
		 * Reset the smoothing process.
		 */
		public void Reset() {PXCMSmoother_Smoother3D_Reset(instance);}
	}
	public Smoother1D Create1DStabilizer(float threshold,float sensitivity) {
		// Dimension 1 selects the scalar smoother; the 2D and 3D factories pass 2 and 3 to the
		// same native.
		long handle=PXCMSmoother_CreateStabilizer(instance,threshold,sensitivity,1);
		// A zero handle yields null; otherwise the handle is wrapped with enableOwn set to false.
		return (handle!=0)?new Smoother1D(handle,false):null;
	}
	public Smoother1D Create1DStabilizer(float sensitivity) {
		// Supplies 0.5f as the first argument.
		return Create1DStabilizer(0.5f,sensitivity);
	}
	public Smoother1D Create1DWeighted(float[] weights) {
		// A null array returns null before any native call.
		if (weights==null) return null;
		long handle=PXCMSmoother_CreateWeighted(instance,weights,1);
		return (handle!=0)?new Smoother1D(handle,false):null;
	}
	public Smoother1D Create1DWeighted(int length) {
		// Builds equal weights: for length 4 each weight is 1.0f/4 = 0.25, summing to 1. A
		// negative length throws NegativeArraySizeException from the allocation.
		float[] weights=new float[length];
		java.util.Arrays.fill(weights,1.0f/length);
		return Create1DWeighted(weights);
	}
	public Smoother1D Create1DQuadratic(float strength) {
		long handle=PXCMSmoother_CreateQuadratic(instance,strength,1);
		return (handle!=0)?new Smoother1D(handle,false):null;
	}
	public Smoother1D Create1DQuadratic() {
		// Default strength 0.5f.
		return Create1DQuadratic(0.5f);
	}
	public Smoother1D Create1DSpring(float damper) {
		long handle=PXCMSmoother_CreateSpring(instance,damper,1);
		return (handle!=0)?new Smoother1D(handle,false):null;
	}
	public Smoother1D Create1DSpring() {
		// Default damper 0.5f, which is passed to the native as its strength argument.
		return Create1DSpring(0.5f);
	}
	public Smoother2D Create2DStabilizer(float threshold,float sensitivity) {
		// Same path as the 1D stabilizer, with dimension 2 and a Smoother2D wrapper.
		long handle=PXCMSmoother_CreateStabilizer(instance,threshold,sensitivity,2);
		return (handle!=0)?new Smoother2D(handle,false):null;
	}
	public Smoother2D Create2DStabilizer(float sensitivity) {
		return Create2DStabilizer(0.5f,sensitivity);
	}
	public Smoother2D Create2DWeighted(float[] weights) {
		// Null weights return null here as well.
		if (weights==null) return null;
		long handle=PXCMSmoother_CreateWeighted(instance,weights,2);
		return (handle!=0)?new Smoother2D(handle,false):null;
	}
	public Smoother2D Create2DWeighted(int length) {
		float[] weights=new float[length];
		java.util.Arrays.fill(weights,1.0f/length);
		return Create2DWeighted(weights);
	}
	public Smoother2D Create2DQuadratic(float strength) {
		long handle=PXCMSmoother_CreateQuadratic(instance,strength,2);
		return (handle!=0)?new Smoother2D(handle,false):null;
	}
	public Smoother2D Create2DQuadratic() {
		return Create2DQuadratic(0.5f);
	}
	public Smoother2D Create2DSpring(float damper) {
		long handle=PXCMSmoother_CreateSpring(instance,damper,2);
		return (handle!=0)?new Smoother2D(handle,false):null;
	}
	public Smoother2D Create2DSpring() {
		return Create2DSpring(0.5f);
	}
	public Smoother3D Create3DStabilizer(float threshold,float sensitivity) {
		// Dimension 3 yields a Smoother3D, with null on a zero handle as in the other factories.
		long handle=PXCMSmoother_CreateStabilizer(instance,threshold,sensitivity,3);
		return (handle!=0)?new Smoother3D(handle,false):null;
	}
	public Smoother3D Create3DStabilizer(float sensitivity) {
		return Create3DStabilizer(0.5f,sensitivity);
	}
	public Smoother3D Create3DWeighted(float[] weights) {
		if (weights==null) return null;
		long handle=PXCMSmoother_CreateWeighted(instance,weights,3);
		return (handle!=0)?new Smoother3D(handle,false):null;
	}
	public Smoother3D Create3DWeighted(int length) {
		float[] weights=new float[length];
		// Each weight is 1.0f/length; for example, length 5 gives 0.2 each.
		java.util.Arrays.fill(weights,1.0f/length);
		return Create3DWeighted(weights);
	}
	public Smoother3D Create3DQuadratic(float strength) {
		long handle=PXCMSmoother_CreateQuadratic(instance,strength,3);
		return (handle!=0)?new Smoother3D(handle,false):null;
	}
	public Smoother3D Create3DQuadratic() {
		return Create3DQuadratic(0.5f);
	}
	public Smoother3D Create3DSpring(float damper) {
		// damper is passed through as the native strength value.
		long handle=PXCMSmoother_CreateSpring(instance,damper,3);
		return (handle!=0)?new Smoother3D(handle,false):null;
	}
	public Smoother3D Create3DSpring() {
		return Create3DSpring(0.5f);
	}
}
