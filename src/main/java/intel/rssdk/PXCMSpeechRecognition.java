package intel.rssdk;

// ===========================================================
// SpeechRecognition
// ===========================================================
public class PXCMSpeechRecognition extends PXCMBase {
	private native static pxcmStatus PXCMSpeechRecognition_QueryProfile(long instance,int index,ProfileInfo pinfo);
	private native static pxcmStatus PXCMSpeechRecognition_SetProfile(long instance,ProfileInfo info);
	private native static pxcmStatus PXCMSpeechRecognition_BuildGrammarFromStringList(long instance,int gid,String[] words,int[] labels,int length);
	private native static pxcmStatus PXCMSpeechRecognition_BuildGrammarFromFile(long instance,int gid,GrammarFileType gtype,String file);
	private native static pxcmStatus PXCMSpeechRecognition_BuildGrammarFromMemory(long instance,int gid,GrammarFileType gtype,byte[] data);
	private native static pxcmStatus PXCMSpeechRecognition_ReleaseGrammar(long instance,int gid);
	private native static pxcmStatus PXCMSpeechRecognition_SetGrammar(long instance,int gid);
	private native static String PXCMSpeechRecognition_GetGrammarCompileErrors(long instance,int gid);
	private native static pxcmStatus PXCMSpeechRecognition_AddVocabToDictation(long instance,VocabFileType vtype,String file);
	private native static pxcmStatus PXCMSpeechRecognition_StartRec(long instance,long ainstance,Handler handler,RecognitionData rdata,AlertData adata);
	private native static void PXCMSpeechRecognition_StopRec(long instance);
	public PXCMSpeechRecognition() {	super(0,true);	}
	PXCMSpeechRecognition(long instance,boolean enableOwn) { super(instance,enableOwn); }
	public static final int CUID=0x8013C527;

	public interface Handler {
		void OnRecognition(RecognitionData result);
		void OnAlert(AlertData ainfo);
	}
	public static final int NBEST_SIZE=4;
	public static final int DICTATION_BUFFER_SIZE=1024;
	public static final int TAG_BUFFER_SIZE=1024;
	public static final int SENTENCE_BUFFER_SIZE=1024;
	public static class NBest {
		public int label;
		public int confidence;
		public String sentence="";
		public String tags="";
	}
	public static class RecognitionData {
	 	public long timeStamp;
	    public int grammar;
	    public int duration;
	    public NBest scores[]=new NBest[NBEST_SIZE];
	}
    public enum AlertType
    {
    	/*             0x00010000*/
    	ALERT_VOLUME_HIGH(0x00010000>>16),
    	/*             0x00020000*/
    	ALERT_VOLUME_LOW(0x00020000>>16),
    	/*             0x00040000*/
    	ALERT_SNR_LOW(0x00040000>>16),
    	/*             0x00080000*/
    	ALERT_SPEECH_UNRECOGNIZABLE(0x00080000>>16),
    	/*            0x00100000*/
    	ALERT_SPEECH_BEGIN(0x00100000>>16),
    	/*            0x00200000*/
    	ALERT_SPEECH_END(0x00200000>>16),
    	/*             0x00400000*/
    	ALERT_RECOGNITION_ABORTED(0x00400000>>16),
    	/*             0x00800000*/
    	ALERT_RECOGNITION_END(0x00800000>>16);
    	
    	AlertType(int value) {
    	    this.value = value;
    	}

    	public int value;
    }
	public static class AlertData {
		public long timeStamp;
		public AlertType label;
	}
	/*!
	    Supported languages.
	*/
    public enum LanguageType
    {
        LANGUAGE_US_ENGLISH,        /* US English */
        LANGUAGE_GB_ENGLISH,        /* GB English */
        LANGUAGE_DE_GERMAN,         /* German */
        LANGUAGE_US_SPANISH,        /* US Spanish */
        LANGUAGE_LA_SPANISH,        /* LA Spanish */
        LANGUAGE_FR_FRENCH,         /* French */
        LANGUAGE_IT_ITALIAN,        /* Italian */
        LANGUAGE_JP_JAPANESE,       /* Japanese */
        LANGUAGE_CN_CHINESE,        /* Chinese */
        LANGUAGE_BR_PORTUGUESE,     /* Portuguese */
        LANGUAGE_RU_RUSSIAN,        /* Russian */
    }
    /*!
	    Current profile of the speech recognition.
	*/
	public static class ProfileInfo {
	    public String       speaker;
	    public LanguageType   language;           /* Supported languages.*/
	    public int          endOfSentence;      /* End-of-sentence setting, default 200*/
	    public int          threshold;          /* Default 0*/
	    public ProfileInfo() {
	    	speaker="";
	    	language=LanguageType.LANGUAGE_US_ENGLISH;
	    	endOfSentence=200;
	    	threshold=0;
	    }
	}
	public static enum GrammarFileType
	{
	    GFT_NONE,               /* NONE grammar*/
	    GFT_LIST,               /* Word list grammar*/
	    GFT_JSGF,               /* JSGF grammar*/
	    GFT_COMPILED_CONTEXT,   /* Compiled context grammar*/
	}
	public enum VocabFileType
	{
	    VFT_NONE,
	    VFT_LIST,               /* Word list vocabulary*/
	}
    /*! \brief
        Query a profile.
        \param[in] index            index of the profile; -1 means the current profile
        \param[out] pinfo           profile data
        \return                     status, PXCM_STATUS_HANDLE_INVALID if pinfo is null
    */
    public pxcmStatus QueryProfile(int index, ProfileInfo pinfo) {
    	if (pinfo==null) return pxcmStatus.PXCM_STATUS_HANDLE_INVALID;
    	return PXCMSpeechRecognition_QueryProfile(instance,index,pinfo);
    }
    public pxcmStatus QueryProfile(ProfileInfo pinfo) {
    	return QueryProfile(-1,pinfo);
    }
   /*! \brief
        Set current speech recognition profile.
        \param[in] pinfo            The profile to set.
        \return                     status
    */
    public pxcmStatus SetProfile(ProfileInfo pinfo) {
    	return PXCMSpeechRecognition_SetProfile(instance,pinfo);
    }
    /*! \brief
        Build dynamic grammar from string list.
        \param[in] grammar          Grammar ID
        \param wlist                Word list
        \param llist                Label list
        \param totalnum             Length of the word list
        \return                     Status
    */
    public pxcmStatus BuildGrammarFromStringList(int grammar,String[] wlist,int[] llist,int totalnum) {
    	return PXCMSpeechRecognition_BuildGrammarFromStringList(instance,grammar,wlist,llist,totalnum);
    }
    /*! \brief
        Build dynamic grammar from file.
        \param[in] grammar          Grammar ID
        \param type                 File type
        \param filename             Filename for the grammar
        \return                     Status
    */
    public pxcmStatus BuildGrammarFromFile(int grammar, GrammarFileType type, String filename) {
    	return PXCMSpeechRecognition_BuildGrammarFromFile(instance,grammar,type,filename);
    }
    /*! \brief
        Build dynamic grammar from memory.
        \param[in] grammar          Grammar ID
        \param type                 Data type
        \param data                 Grammar data
        \return                     Status
	*/
	public pxcmStatus BuildGrammarFromMemory(int grammar, GrammarFileType type, byte[] data) {
		return PXCMSpeechRecognition_BuildGrammarFromMemory(instance,grammar,type,data);
	}
	/*! \brief
		Get the compile errors.
		\return                     list of compile errors
	*/
	public String GetGrammarCompileErrors(int grammar) {
    	return PXCMSpeechRecognition_GetGrammarCompileErrors(instance,grammar);
    }
	/*! \brief
		Add vocabulary into dictation grammar.
		\param type[in]                 Vocabulary type
		\param filename[in]             Filename of the vocabulary.
	*/
	public pxcmStatus AddVocabToDictation(VocabFileType vtype, String filename) {
		return PXCMSpeechRecognition_AddVocabToDictation(instance,vtype,filename);
	}
    /*! \brief
        Set the current grammar.
        \param[in] grammar          Grammar ID
        \return                     Status
    */
    public pxcmStatus SetGrammar(int grammar) {
    	return PXCMSpeechRecognition_SetGrammar(instance,grammar);
    }
    /*! \brief
        Set dictation as the current grammar (grammar ID 0).
        \return                     Status
    */
    public pxcmStatus SetDictation() {
    	return SetGrammar(0);
    }
   /*! \brief
        Release the grammar.
        \param[in] grammar          Grammar ID
        \return                     Status
    */
    public pxcmStatus ReleaseGrammar(int grammar) {
    	return PXCMSpeechRecognition_ReleaseGrammar(instance,grammar);
    }
    /*! \brief
        Start the speech recognition process.
        \param[in] ac               The audio source (microphone)
        \param[in] handler          User provided handler
        \return                     Status.
    */
    public pxcmStatus StartRec(PXCMAudioSource ac, Handler handler) {
		RecognitionData rdata=new RecognitionData();
		AlertData adata=new AlertData();
		return PXCMSpeechRecognition_StartRec(instance,ac.instance,handler,rdata,adata);
	}
    /*! \brief
        Stop the speech recognition process.
    */
    public void StopRec() {
        PXCMSpeechRecognition_StopRec(instance);
    }
}
