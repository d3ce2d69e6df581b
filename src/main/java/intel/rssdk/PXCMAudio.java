package intel.rssdk;

import java.util.EnumSet;

public class PXCMAudio extends PXCMBase {
	static final public int CUID = 0x395A39C8;

	public enum AudioFormat {
		AUDIO_FORMAT_PCM(0x4D435010,"PCM"),			// Linear PCM samples
		AUDIO_FORMAT_IEEE_FLOAT(0x544C4620,"Float");	// Floating-point samples(32 bit)
		
		public final int value;
		public final String name;
		AudioFormat(int value, String name) {
			this.value = value;
			this.name = name;
		}
		public String toString() {
			return name;
		}
        /**
         * The low byte of value is the sample size in bits, and >> 3 turns it into bytes. For PCM
         * the low byte is 0x10, so 16 >> 3 = 2, and for Float it is 0x20, so 32 >> 3 = 4.
         */
        public int toSize() {
        	return (value & 0xFF) >> 3;
        }
	}

	/**
	 * Each value is one distinct bit, so a mask of several channels is the OR of their values;
	 * front left plus front right gives 0x3.
	 */
	public enum ChannelMask{
		CHANNEL_MASK_FRONT_LEFT			(0X00000001),
		CHANNEL_MASK_FRONT_RIGHT			(0X00000002),
		CHANNEL_MASK_FRONT_CENTER			(0X00000004),
		CHANNEL_MASK_LOW_FREQUENCY		(0X00000008),
		CHANNEL_MASK_BACK_LEFT			(0X00000010),
		CHANNEL_MASK_BACK_RIGHT			(0X00000020),
		CHANNEL_MASK_SIDE_LEFT			(0X00000200),
		CHANNEL_MASK_SIDE_RIGHT			(0X00000400);
		public final int value;
		ChannelMask(int value){
			this.value = value;
		}
	}

	public enum Option{
	    OPTION_ANY(0X00000000),
	    ;
		public final int value;
		Option(int value){
			this.value = value;
		}
	};

	/**
	 * Defaults are PCM with an empty channel set, and the int fields are 0 until QueryInfo fills
	 * them.
	 */
	static public class AudioInfo {
		public AudioFormat format;
		public int  nchannels;
		public EnumSet<ChannelMask> channelMask;
		public int  sampleRate;
		public int  bufferSize;
		
		public AudioInfo(){
			format = AudioFormat.AUDIO_FORMAT_PCM;
			channelMask = EnumSet.noneOf(ChannelMask.class);
		}
	};

	/**
	 * No Java code here sets nativeRef. Each conversion method passes it to native code as the
	 * handle, and the holder itself goes to AcquireAccess and ReleaseAccess.
	 */
	static public class AudioData {
		public AudioFormat format;
		public int          dataSize;
		public long         dataPtr;
		public long			nativeRef;
		
		private native static byte[] PXCMAudio_AudioData_ToByteArray(long instance,byte[] buffer);
		private native static short[] PXCMAudio_AudioData_ToShortArray(long instance,short[] buffer);
		private native static int[] PXCMAudio_AudioData_ToIntArray(long instance,int[] buffer);
		private native static float[] PXCMAudio_AudioData_ToFloatArray(long instance,float[] buffer);
		private native static void PXCMAudio_AudioData_FromByteArray(long instance,byte[] buffer);
		private native static void PXCMAudio_AudioData_FromShortArray(long instance,short[] buffer);
		private native static void PXCMAudio_AudioData_FromFloatArray(long instance,float[] buffer);
		
		public byte[] ToByteArray(byte[] buffer){
			return PXCMAudio_AudioData_ToByteArray(nativeRef, buffer);
		}
		/**
		 * Overloads that take a length allocate a new array of that many elements, let native code
		 * fill it and return that array.
		 */
		public byte[] ToByteArray(int size){
			byte[] result = new byte[size];
			PXCMAudio_AudioData_ToByteArray(nativeRef,result);
			return result;
		}
		public short[] ToShortArray(short[] buffer){
			return PXCMAudio_AudioData_ToShortArray(nativeRef, buffer);
		}
		public short[] ToShortArray(int size){
			short[] result = new short[size];
			PXCMAudio_AudioData_ToShortArray(nativeRef,result);
			return result;
		}
		public int[] ToIntArray(int[] buffer){
			PXCMAudio_AudioData_ToIntArray(nativeRef, buffer);
			return buffer;
		}
		public int[] ToIntArray(int size){
			int[] result = new int[size];
			PXCMAudio_AudioData_ToIntArray(nativeRef,result);
			return result;
		}
		public float[] ToFloatArray(float[] buffer){
			return PXCMAudio_AudioData_ToFloatArray(nativeRef, buffer);
		}
		/**
		 * ToByeArray is the float overload that takes a length; it fills size floats through the
		 * float native call.
		 */
		public float[] ToByeArray(int size){
			float[] result = new float[size];
			PXCMAudio_AudioData_ToFloatArray(nativeRef,result);
			return result;
		}	
		public void FromByteArray(byte[] buffer){
			PXCMAudio_AudioData_FromByteArray(nativeRef, buffer);
		};
		public void FromShortArray(short[] buffer){
			PXCMAudio_AudioData_FromShortArray(nativeRef, buffer);
		};
		public void FromFloatArray(float[] buffer){
			PXCMAudio_AudioData_FromFloatArray(nativeRef, buffer);
		};
	};

	public enum Access{
	    ACCESS_READ,
	    ACCESS_WRITE,
	    ACCESS_READ_WRITE,
	};

	private native static void PXCMAudio_QueryInfo(long instance,AudioInfo info);
	private native static EnumSet<Option> PXCMAudio_QueryOptions(long instance);
	private native static void PXCMAudio_SetOptions(long instance, EnumSet<Option> options);
	private native static long PXCMAudio_QueryTimeStamp(long instance);
	private native static void PXCMAudio_SetTimeStamp(long instance, long timeStamp);
	private native static pxcmStatus PXCMAudio_CopyAudio(long instance, PXCMAudio audio);
	private native static pxcmStatus PXCMAudio_AcquireAccess(long instance, Access access, int format, int option, AudioData data);
	private native static pxcmStatus PXCMAudio_ReleaseAccess(long instance,AudioData data);
	private native static void PXCMAudio_Release(long instance);
	
	public static String AudioFormatToString(AudioFormat format){
		switch (format){
		case AUDIO_FORMAT_PCM: return "PCM";
		case AUDIO_FORMAT_IEEE_FLOAT: return "Float";
		}
		return "Unknown";
	}
	
	/**
	 * This uses the same bits-to-bytes arithmetic as AudioFormat.toSize, giving 2 for PCM and 4
	 * for Float.
	 */
	public static int AudioFormatToSize(AudioFormat format){
		return (format.value & 0xFF) >> 3;
	}
    
    public AudioInfo QueryInfo(){
    	AudioInfo info = new AudioInfo();
    	PXCMAudio_QueryInfo(instance,info);
    	return info;
    }
    public EnumSet<Option> QueryOptions(){
    	return PXCMAudio_QueryOptions(instance);
    }
    public void SetOptions(EnumSet<Option> options){
    	PXCMAudio_SetOptions(instance, options);
    }
    public long QueryTimeStamp(){
    	return PXCMAudio_QueryTimeStamp(instance);
    }
    public void SetTimeStamp(long timeStamp){
    	PXCMAudio_SetTimeStamp(instance, timeStamp);
    }
    public pxcmStatus CopyAudio(PXCMAudio audio){
    	return PXCMAudio_CopyAudio(instance,audio);
    };
    /**
     * Format and option go to native code as their int values, while access goes as the enum
     * itself.
     */
    public pxcmStatus AcquireAccess(Access access, AudioFormat format, Option option, AudioData data){
    	return PXCMAudio_AcquireAccess(instance, access, format.value, option.value, data);
    }
    public pxcmStatus AcquireAccess(Access access, AudioFormat format, AudioData data){
        return AcquireAccess(access, format, Option.OPTION_ANY, data);
    }
    public pxcmStatus AcquireAccess(Access access, AudioData data){
        return AcquireAccess(access, AudioFormat.AUDIO_FORMAT_PCM, Option.OPTION_ANY, data);
    }
    public pxcmStatus ReleaseAccess(AudioData data){
    	return PXCMAudio_ReleaseAccess(instance,data);
    }
    /**
     * The native release, if any, happens in PXCMBase.close, and only while refcount is positive.
     */
    public void close(){
		super.close();
	}
	
	/**
	 * With a zero handle, close() returns at once.
	 */
	public PXCMAudio() {
		super(0,true);
	}
	
	public PXCMAudio(long instance, boolean addRef) {
		super(instance,addRef);
	}

}
