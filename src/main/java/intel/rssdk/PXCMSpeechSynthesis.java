package intel.rssdk;

// ===========================================================
// SpeechSynthesis
// ===========================================================
public class PXCMSpeechSynthesis extends PXCMBase {
	private native static pxcmStatus PXCMSpeechSynthesis_QueryProfile(long instance,int index,ProfileInfo pinfo);
	private native static pxcmStatus PXCMSpeechSynthesis_SetProfile(long instance,ProfileInfo info);
	private native static pxcmStatus PXCMSpeechSynthesis_BuildSentence(long instance,int sindex,String sentence);
	private native static long PXCMSpeechSynthesis_QueryBuffer(long instance,int sindex,int bindex);
	private native static int PXCMSpeechSynthesis_QueryBufferNum(long instance,int sindex);
	private native static int PXCMSpeechSynthesis_QuerySampleNum(long instance,int sindex);
	private native static void PXCMSpeechSynthesis_ReleaseSentence(long instance,int sindex);
	public PXCMSpeechSynthesis() {	super(0,true);	}
	PXCMSpeechSynthesis(long instance,boolean enableOwn) { super(instance,enableOwn); }
	public static final int CUID=0x53544956;

	/*!
        Supported languages.
    */
    public enum LanguageType
    {
        LANGUAGE_US_ENGLISH(0x53556e65),       /* US English*/
        LANGUAGE_GB_ENGLISH(0x42476e65),       /* GB English*/
        LANGUAGE_DE_GERMAN(0x45446564),        /* German*/
        LANGUAGE_US_SPANISH(0x53557365),       /* US Spanish*/
        LANGUAGE_LA_SPANISH(0x414c7365),       /* LA Spanish*/
        LANGUAGE_FR_FRENCH(0x52467266),        /* French*/
        LANGUAGE_IT_ITALIAN(0x54497469),       /* Italian*/
        LANGUAGE_JP_JAPANESE(0x504a616a),      /* Japanese*/
        LANGUAGE_CN_CHINESE(0x4e43687a),      /* Chinese*/
        LANGUAGE_BR_PORTUGUESE(0x52427470),    /* Portuguese*/
    	;
    	LanguageType(int value) {this.value=value;}
    	public int value;
    }
    public enum VoiceType
    {
        VOICE_ANY(0),       /* Default voice*/
        ;
        VoiceType(int value) {this.value=value;}
        public int value;
    }
	/*!
        Speech synthesis profile.
    */
	public static class ProfileInfo {
        public PXCMAudio.AudioInfo outputs;
        public LanguageType language;
        public VoiceType voice;
        public float rate;              /* speaking rate, default value is 100.0*/
        public int   volume;            /* output volume level, default value is 80*/
        public int   pitch;             /* frequency, default value is 100*/
        public int   eosPauseDuration;  /* pause duration between two sentences, default value is 1*/
        public ProfileInfo() {
        	outputs=new PXCMAudio.AudioInfo();
        	language=LanguageType.LANGUAGE_US_ENGLISH;
        	voice=VoiceType.VOICE_ANY;
        	rate=100;
        	volume=80;
        	pitch=100;
        	eosPauseDuration=1;
        }
    }
	/*! \brief
        Query a profile of the speech synthesis
        \param[in] index            index of the profile; -1 means the current profile
        \param[out] pinfo           profile data
        \return                     status
    */

	public pxcmStatus QueryProfile(int index, ProfileInfo pinfo) {
    	return PXCMSpeechSynthesis_QueryProfile(instance,index,pinfo);
    }

    public pxcmStatus QueryProfile(ProfileInfo pinfo) {
    	return QueryProfile(-1,pinfo);
    }


    /*! \brief
        Set current speech synthesis profile.
        \param[in] info            The profile to set.
        \return                     status
    */
	public pxcmStatus SetProfile(ProfileInfo info) {
      	return PXCMSpeechSynthesis_SetProfile(instance,info);
    }

	/*! \brief
        Build audio speech buffer.
        \param[in] sindex           The index of the built buffer.
        \param[in] text             The sentence to be synthesized to speech.
		\return                     status
    */
    public pxcmStatus BuildSentence(int sindex, String text) {
    	return PXCMSpeechSynthesis_BuildSentence(instance,sindex,text);
    }

	/*! \brief
        Get the speech sentence in audio buffer format
        \param[in] sindex           The index of the built buffer.
        \param[in] bindex           The index of the PXCMAudio buffer.
		\return                     the audio buffer, or null if not available
    */
	public PXCMAudio QueryBuffer(int sindex, int bindex) {
    	long handle=PXCMSpeechSynthesis_QueryBuffer(instance,sindex,bindex);
    	return (handle!=0)?new PXCMAudio(handle,false):null;
    }
 
	/*! \brief
        Query synthesized buffer number
        \param[in] sindex           The index of the built buffer.
		\return                     count synthesized buffer number
    */
    public int QueryBufferNum(int sindex) {
    	return PXCMSpeechSynthesis_QueryBufferNum(instance,sindex);
    }
 
	/*! \brief
        Query samples number of synthesized buffer
        \param[in] sindex           The index of the built buffer.
        \return                     count samples
    */
    public int QuerySampleNum(int sindex) {
    	return PXCMSpeechSynthesis_QuerySampleNum(instance,sindex);
    }

	/*! \brief
        Release synthesized buffer 
        \param[in] sindex           The index of the built buffer.
    */
    public void ReleaseSentence(int sindex) {
    	PXCMSpeechSynthesis_ReleaseSentence(instance,sindex);
    }

}
