/*
 * Root of the wrappers; it holds a native handle, a Java reference count and `orig`, the object it
 * came from. close, also reached through finalize, makes one native release while refcount is
 * positive, and once the count is zero the next close only clears the handle. QueryInstance asks
 * native code to cast to another CUID and wraps the result with refcount 0.
 */
package intel.rssdk;

import java.lang.reflect.Field;

public class PXCMBase implements AutoCloseable {
	static final public int CUID = 0;
	static final public int WORKING_PROFILE = -1;
	
	long instance;
	/**
	 * Each construction with addRef adds 1 and each AddRef adds 1; each releasing close subtracts
	 * 1.
	 */
	int refcount;
	PXCMBase orig;
	
	private native static long PXCMBase_DynamicCast(long instance,int cuid);
	private native static void PXCMBase_Release(long instance);
	
	/**
	 * Setting refcount to 0 means a later close clears the new handle without a native release.
	 */
	void ResetInstance(long instance){
		this.instance = instance;
		this.refcount = 0;
	}
	
	public PXCMBase() {
		this.instance = 0;
		this.refcount = 0;
		this.orig = this;
	}
	
	PXCMBase(long instance, boolean addRef) {
		this.instance = instance;
		this.refcount = (addRef)?1:0;
		this.orig = this;
	}
	
	protected void finalize() throws Throwable {
		close();
	}
	
	@Override
	public void close() {
		int _refcount = 0;
		if (instance == 0)
			return;
		
		synchronized (this) {
			_refcount = refcount;
			if (refcount > 0)
				refcount--;
		}

		// The count is read and decremented under the lock, but the release runs outside it. With
		// refcount 2, two closes release and the third only zeroes instance.
		if (_refcount > 0) //refcount adjusted
			PXCMBase_Release(instance);
		else
			instance = 0;
	}

	int AddRef() {
		synchronized (this) {
			refcount++;
			return refcount;
		}
	}

	/**
	 * getField also finds an inherited public CUID. The assert checks the declaring class only
	 * when assertions are on, and reflection failures return 0.
	 */
	public int GetCUID() {
		try {
			Field field = getClass().getField("CUID");
			assert (field.getDeclaringClass().equals(getClass()));
			return field.getInt(this);
		} catch (NoSuchFieldException|IllegalArgumentException|IllegalAccessException e) {
			return 0;
		}
	}

	public PXCMBase QueryInstance(int cuid) {
		long refHi = PXCMBase_DynamicCast(instance, cuid);
		if (refHi == 0)
			return null;

		// Wrap the cast pointer in the class that owns the requested CUID
		switch (cuid) {
		case -661306591:
    		return new PXCMSenseManager(refHi,false);
    	case -661576891:
    		return new PXCMCaptureManager(refHi,false);
    	case -2080953776:
    		return new PXCMCapture(refHi,false);
    	case -1820065340:
    		return new PXCMCapture.Device(refHi,false);
    	case 611585910:
    		return new PXCMImage(refHi,false);
    	case 542328147:
    		return new PXCMSession(refHi,false);
    	case PXCMAudio.CUID:
    		return new PXCMAudio(refHi,false);
    	case PXCMAudioSource.CUID:
    		return new PXCMAudioSource(refHi,false);
    	case 1775611958:
    		return new PXCMVideoModule(refHi,false);
    	case 1380667988:
    		return new PXCMTracker(refHi,false);
    	case 1229620535:
    		return new PXCMProjection(refHi,false);
    	case -2146187993:
    		return new PXCMSpeechRecognition(refHi,false);
    	case 1398032726:
    		return new PXCMSpeechSynthesis(refHi,false);
    	case 1196250960:
    		return new PXCMPowerState(refHi,false);
    		
    	case 1313751368:
    		return new PXCMHandModule(refHi,false);
    	case 1144209734:
    		return new PXCMFaceModule(refHi,false);
    	case PXCMBlobModule.CUID:
    		return new PXCMBlobModule(refHi,false);
    	case PXCM3DSeg.CUID:
    		return new PXCM3DSeg(refHi,false);
    	case PXCM3DScan.CUID:
    		return new PXCM3DScan(refHi,false);
    	case -1524431428:
    		return new PXCMBlobExtractor(refHi,false);
    	case -1728306093:
    		return new PXCMContourExtractor(refHi,false);

    	case 1330467652:
    		return new PXCMDataSmoothing(refHi,false);
    	case 21844804:
    		return new PXCMDataSmoothing.Smoother1D(refHi,false);
    	case 38622020:
    		return new PXCMDataSmoothing.Smoother2D(refHi,false);
    	case 55399236:
    		return new PXCMDataSmoothing.Smoother3D(refHi,false);
    	case 1330468179:
    		return new PXCMSmoother(refHi,false);
    	case 21845331:
        	return new PXCMSmoother.Smoother1D(refHi, false);
    	case 38622547:
        	return new PXCMSmoother.Smoother2D(refHi, false);
    	case 55399763:
        	return new PXCMSmoother.Smoother3D(refHi, false);

    	// Any CUID not listed falls through to null, even when the native cast gave a nonzero
    	// handle.
    	case 0:
    		return new PXCMBase(refHi,false);
        case 1347635283:
        	return new PXCMSyncPoint(refHi,false);
        case 1647936547:
        	return new PXCMMetadata(refHi,false);
        case PXCMAddRef.CUID:
        	// Only this wrapper keeps this object's orig, so that its AddRef also counts on the
        	// original wrapper.
        	return new PXCMAddRef(refHi,orig);

		default:
			break;
		}
		return null;
	}
    
    /**
     * The unchecked cast means a TT that does not match the CUID fails with ClassCastException in
     * the caller.
     */
    public <TT extends PXCMBase> TT DynamicCastG(int cuid)
    {
        return (TT)QueryInstance(cuid);
    }
}
