/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMSpeechSynthesis (a tone per word) and PXCMSpeechRecognition (of the sentences that the
 * Java system property rssdk.standin.speech gives the stand-in microphone).
 */
#include <ctype.h>
#include <math.h>
#include "pxc.h"

#define LETTER_MS 60 /* the time a letter takes at the normal rate */
#define CONFIDENCE 100

/* Whether a byte belongs to a word: letters and digits, and every byte of a UTF-8 sequence */
static int in_word(unsigned char ch)
{
	return isalnum(ch) || ch >= 0x80;
}

static int letters(const char *s)
{
	int n = 0;
	for (; *s; s++)
		n += in_word(*s);
	return n;
}

/* ---- Speech synthesis ---- */

/* PXCMSpeechSynthesis.LanguageType values: one profile each */
static const int SYNTH_LANGUAGES[] = { 0x53556e65, 0x42476e65, 0x45446564, 0x53557365, 0x414c7365, 0x52467266,
	0x54497469, 0x504a616a, 0x4e43687a, 0x52427470 };
#define SYNTH_PROFILES (int)(sizeof SYNTH_LANGUAGES / sizeof SYNTH_LANGUAGES[0])

typedef struct SynthProfile {
	AudioInfo out; /* size: samples a buffer, 0 for the whole sentence in one */
	int language, volume, pitch, pause;
	float rate;
} SynthProfile;

typedef struct Sentence {
	int id, n, samples;
	Audio **buffers;
	struct Sentence *next;
} Sentence;

typedef struct Synthesis {
	Obj h;
	SynthProfile profile;
	Sentence *sentences;
} Synthesis;

static SynthProfile synth_profile(int index)
{
	SynthProfile p = { { AF_PCM, 1, 0, 16000, 0 }, SYNTH_LANGUAGES[index], 80, 100, 1, 100 };
	return p;
}

static void sentence_free(Sentence *s)
{
	for (int i = 0; i < s->n; i++)
		obj_release(&s->buffers[i]->h);
	free(s->buffers);
	free(s);
}

/* Takes the sentence of an id out of the list */
static Sentence *sentence_take(Synthesis *sy, int id)
{
	for (Sentence **p = &sy->sentences; *p; p = &(*p)->next)
		if ((*p)->id == id) {
			Sentence *s = *p;
			*p = s->next;
			return s;
		}
	return 0;
}

static Sentence *sentence_of(jlong instance, int id)
{
	Sentence *s = PTR(Synthesis, instance)->sentences;
	while (s && s->id != id)
		s = s->next;
	return s;
}

static void synthesis_destroy(Obj *o)
{
	Synthesis *sy = (Synthesis *)o;
	while (sy->sentences)
		sentence_free(sentence_take(sy, sy->sentences->id));
}

Obj *speech_synthesis_create(Obj *session)
{
	Synthesis *sy = (Synthesis *)obj_new(CUID_SPEECH_SYNTHESIS, sizeof(Synthesis), synthesis_destroy);
	sy->profile = synth_profile(0);
	return &sy->h;
}

JF(jobject, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1QueryProfile)(JNIEnv *env, jclass c, jlong instance, jint index,
		jobject info)
{
	if (index < -1 || index >= SYNTH_PROFILES)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	SynthProfile p = index < 0 ? PTR(Synthesis, instance)->profile : synth_profile(index);
	set_audio_info(env, GET_O(info, "outputs", "Lintel/rssdk/PXCMAudio$AudioInfo;"), &p.out);
	SET_O(info, "language", "Lintel/rssdk/PXCMSpeechSynthesis$LanguageType;",
			j_enum(env, "intel/rssdk/PXCMSpeechSynthesis$LanguageType", p.language));
	SET_O(info, "voice", "Lintel/rssdk/PXCMSpeechSynthesis$VoiceType;", j_enum(env, "intel/rssdk/PXCMSpeechSynthesis$VoiceType", 0));
	SET_F(info, "rate", p.rate);
	SET_I(info, "volume", p.volume);
	SET_I(info, "pitch", p.pitch);
	SET_I(info, "eosPauseDuration", p.pause);
	return j_status(env, STS_NO_ERROR);
}

/* An output format left 0 is 16,000 Hz mono 16-bit PCM */
JF(jobject, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1SetProfile)(JNIEnv *env, jclass c, jlong instance, jobject info)
{
	SynthProfile p;
	int known = 0;
	jobject outputs = GET_O(info, "outputs", "Lintel/rssdk/PXCMAudio$AudioInfo;");
	if (outputs)
		get_audio_info(env, outputs, &p.out);
	else
		p.out = synth_profile(0).out;
	p.out.format = p.out.format ? p.out.format : AF_PCM;
	p.out.channels = p.out.channels ? p.out.channels : 1;
	p.out.sampleRate = p.out.sampleRate ? p.out.sampleRate : 16000;
	p.language = c_enum(env, GET_O(info, "language", "Lintel/rssdk/PXCMSpeechSynthesis$LanguageType;"));
	p.rate = GET_F(info, "rate");
	p.volume = GET_I(info, "volume");
	p.pitch = GET_I(info, "pitch");
	p.pause = GET_I(info, "eosPauseDuration");
	for (int i = 0; i < SYNTH_PROFILES; i++)
		known |= p.language == SYNTH_LANGUAGES[i];
	if (!known || !sample_size(p.out.format) || p.out.channels < 0 || p.out.sampleRate < 0 || p.out.size < 0
			|| !(p.rate > 0) || p.volume < 0 || p.volume > 100 || p.pitch <= 0 || p.pause < 0)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	PTR(Synthesis, instance)->profile = p;
	return j_status(env, STS_NO_ERROR);
}

/*
 * The mono samples of a text, in [-1, 1], into *out (malloc'd); returns their count. Each word is a
 * tone of LETTER_MS a letter, followed by a letter's silence; '.', '!' or '?' ends a sentence, and the
 * next one follows after eosPauseDuration tenths of a second. The rate divides every duration.
 */
static int synthesize(const char *text, const SynthProfile *p, float **out)
{
	double letter = p->out.sampleRate * LETTER_MS / 1000.0 * 100 / p->rate;
	double pause = p->out.sampleRate * p->pause / 10.0 * 100 / p->rate;
	double freq = 2.2 * p->pitch, amp = p->volume / 100.0;
	int n = 0, cap = 0, end = 0;
	float *s = 0;
	for (const char *t = text; *t;) {
		if (!in_word(*t)) {
			end |= *t == '.' || *t == '!' || *t == '?';
			t++;
			continue;
		}
		int len = 0;
		while (in_word(t[len]))
			len++;
		int silence = n == 0 ? 0 : end ? (int)pause : (int)letter, tone = (int)(len * letter);
		if (n + silence + tone + (int)letter > cap) {
			cap = 2 * (n + silence + tone + (int)letter);
			s = realloc(s, cap * sizeof(float));
		}
		memset(s + n, 0, silence * sizeof(float));
		n += silence;
		for (int i = 0; i < tone; i++)
			s[n + i] = (float)(amp * sin(2 * M_PI * freq * i / p->out.sampleRate));
		n += tone;
		t += len;
		end = 0;
	}
	*out = s;
	return n;
}

/* The sentence's samples in buffers of the profile's size and format, each channel alike */
JF(jobject, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1BuildSentence)(JNIEnv *env, jclass c, jlong instance,
		jint id, jstring text)
{
	Synthesis *sy = PTR(Synthesis, instance);
	SynthProfile *p = &sy->profile;
	float *mono;
	if (!text)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	const char *t = (*env)->GetStringUTFChars(env, text, 0);
	int frames = synthesize(t, p, &mono);
	(*env)->ReleaseStringUTFChars(env, text, t);
	if (!frames)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	Sentence *old = sentence_take(sy, id);
	if (old)
		sentence_free(old);
	int channels = p->out.channels, per = p->out.size >= channels ? p->out.size / channels : frames;
	Sentence *s = calloc(1, sizeof(Sentence));
	s->id = id;
	s->samples = frames * channels;
	s->n = (frames + per - 1) / per;
	s->buffers = calloc(s->n, sizeof(Audio *));
	for (int b = 0; b < s->n; b++) {
		int first = b * per, count = frames - first < per ? frames - first : per;
		AudioInfo info = p->out;
		info.size = count * channels;
		float *f = malloc(info.size * sizeof(float));
		for (int i = 0; i < info.size; i++)
			f[i] = mono[first + i / channels];
		Audio *a = s->buffers[b] = audio_new(&info);
		a->timeStamp = (jlong)first * 10000000 / info.sampleRate;
		for (int i = 0; i < info.size; i++)
			if (info.format == AF_FLOAT)
				((float *)a->data)[i] = f[i];
			else
				((int16_t *)a->data)[i] = (int16_t)(f[i] * 32767);
		free(f);
	}
	free(mono);
	s->next = sy->sentences;
	sy->sentences = s;
	return j_status(env, STS_NO_ERROR);
}

/* The synthesis keeps the buffer: the caller gets no reference of its own */
JF(jlong, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1QueryBuffer)(JNIEnv *env, jclass c, jlong instance, jint id,
		jint index)
{
	Sentence *s = sentence_of(instance, id);
	return s && index >= 0 && index < s->n ? J(s->buffers[index]) : 0;
}

JF(jint, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1QueryBufferNum)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	Sentence *s = sentence_of(instance, id);
	return s ? s->n : 0;
}

JF(jint, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1QuerySampleNum)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	Sentence *s = sentence_of(instance, id);
	return s ? s->samples : 0;
}

JF(void, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1ReleaseSentence)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	Sentence *s = sentence_take(PTR(Synthesis, instance), id);
	if (s)
		sentence_free(s);
}

/* ---- Speech recognition ---- */

#define REC_LANGUAGES 11 /* PXCMSpeechRecognition.LanguageType, one profile each */
enum { GFT_LIST = 1 };
enum { VFT_LIST = 1 };

typedef struct Grammar {
	int id, n;
	char **entries;
	int *labels;
	char *errors; /* why the last build failed, else 0 */
	struct Grammar *next;
} Grammar;

typedef struct Recognition {
	Obj h;
	int language, endOfSentence, threshold;
	char *speaker;
	int grammar; /* the current grammar, 0 for dictation */
	Grammar *grammars;
} Recognition;

static void grammar_free(Grammar *g)
{
	for (int i = 0; i < g->n; i++)
		free(g->entries[i]);
	free(g->entries);
	free(g->labels);
	free(g->errors);
	free(g);
}

static Grammar *grammar_take(Recognition *r, int id)
{
	for (Grammar **p = &r->grammars; *p; p = &(*p)->next)
		if ((*p)->id == id) {
			Grammar *g = *p;
			*p = g->next;
			return g;
		}
	return 0;
}

static Grammar *grammar_of(Recognition *r, int id)
{
	Grammar *g = r->grammars;
	while (g && g->id != id)
		g = g->next;
	return g;
}

static void recognition_destroy(Obj *o)
{
	Recognition *r = (Recognition *)o;
	while (r->grammars)
		grammar_free(grammar_take(r, r->grammars->id));
	free(r->speaker);
}

Obj *speech_recognition_create(Obj *session)
{
	Recognition *r = (Recognition *)obj_new(CUID_SPEECH_RECOGNITION, sizeof(Recognition), recognition_destroy);
	r->endOfSentence = 200;
	r->speaker = strdup("");
	return &r->h;
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1QueryProfile)(JNIEnv *env, jclass c, jlong instance,
		jint index, jobject info)
{
	Recognition *r = PTR(Recognition, instance);
	if (index < -1 || index >= REC_LANGUAGES)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	set_str(env, info, "speaker", index < 0 ? r->speaker : "");
	SET_O(info, "language", "Lintel/rssdk/PXCMSpeechRecognition$LanguageType;",
			j_enum(env, "intel/rssdk/PXCMSpeechRecognition$LanguageType", index < 0 ? r->language : index));
	SET_I(info, "endOfSentence", index < 0 ? r->endOfSentence : 200);
	SET_I(info, "threshold", index < 0 ? r->threshold : 0);
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1SetProfile)(JNIEnv *env, jclass c, jlong instance,
		jobject info)
{
	Recognition *r = PTR(Recognition, instance);
	jobject language = GET_O(info, "language", "Lintel/rssdk/PXCMSpeechRecognition$LanguageType;");
	int endOfSentence = GET_I(info, "endOfSentence"), threshold = GET_I(info, "threshold");
	if (!language || endOfSentence < 0 || threshold < 0 || threshold > 100)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	free(r->speaker);
	r->speaker = get_str(env, info, "speaker");
	r->language = c_enum(env, language);
	r->endOfSentence = endOfSentence;
	r->threshold = threshold;
	return j_status(env, STS_NO_ERROR);
}

/* Puts a grammar in place of the one of its id; a grammar with errors answers the build with sts */
static jobject grammar_put(JNIEnv *env, Recognition *r, Grammar *g, int sts)
{
	Grammar *old = grammar_take(r, g->id);
	if (old)
		grammar_free(old);
	g->next = r->grammars;
	r->grammars = g;
	return j_status(env, g->errors ? sts : STS_NO_ERROR);
}

static void add_entry(Grammar *g, const char *text, int len, int label)
{
	while (len > 0 && isspace((unsigned char)*text))
		text++, len--;
	while (len > 0 && isspace((unsigned char)text[len - 1]))
		len--;
	if (!len)
		return;
	g->entries = realloc(g->entries, (g->n + 1) * sizeof(char *));
	g->labels = realloc(g->labels, (g->n + 1) * sizeof(int));
	g->entries[g->n] = strndup(text, len);
	g->labels[g->n++] = label;
}

/* A GFT_LIST grammar: one entry a line, labelled by its place in the list */
static jobject build_list(JNIEnv *env, Recognition *r, int id, int type, const char *text, int len)
{
	Grammar *g = calloc(1, sizeof(Grammar));
	g->id = id;
	if (type != GFT_LIST)
		g->errors = strdup("only GFT_LIST grammars are supported");
	else
		for (int start = 0, i = 0; i <= len; i++)
			if (i == len || text[i] == '\n') {
				add_entry(g, text + start, i - start, g->n);
				start = i + 1;
			}
	if (!g->errors && !g->n)
		g->errors = strdup("the grammar has no entries");
	return grammar_put(env, r, g, STS_PARAM_UNSUPPORTED);
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1BuildGrammarFromStringList)(JNIEnv *env, jclass c,
		jlong instance, jint id, jobjectArray words, jintArray labels, jint length)
{
	if (id <= 0 || !words || length <= 0 || length > (*env)->GetArrayLength(env, words)
			|| (labels && length > (*env)->GetArrayLength(env, labels)))
		return j_status(env, STS_PARAM_UNSUPPORTED);
	Grammar *g = calloc(1, sizeof(Grammar));
	g->id = id;
	for (int i = 0; i < length; i++) {
		jstring w = (*env)->GetObjectArrayElement(env, words, i);
		jint label = i;
		if (labels)
			(*env)->GetIntArrayRegion(env, labels, i, 1, &label);
		if (w) {
			const char *s = (*env)->GetStringUTFChars(env, w, 0);
			add_entry(g, s, strlen(s), label);
			(*env)->ReleaseStringUTFChars(env, w, s);
		}
	}
	if (!g->n)
		g->errors = strdup("the grammar has no entries");
	return grammar_put(env, PTR(Recognition, instance), g, STS_PARAM_UNSUPPORTED);
}

/* The whole of a file, malloc'd and NUL-terminated, else 0 */
static char *read_file(JNIEnv *env, jstring file, int *len)
{
	if (!file)
		return 0;
	const char *name = (*env)->GetStringUTFChars(env, file, 0);
	FILE *f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, file, name);
	if (!f)
		return 0;
	char *text = 0;
	int n = 0, got;
	do {
		text = realloc(text, n + 4097);
		got = fread(text + n, 1, 4096, f);
		n += got;
	} while (got == 4096);
	fclose(f);
	text[n] = 0;
	*len = n;
	return text;
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1BuildGrammarFromFile)(JNIEnv *env, jclass c,
		jlong instance, jint id, jobject type, jstring file)
{
	Recognition *r = PTR(Recognition, instance);
	int len;
	if (id <= 0)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	char *text = read_file(env, file, &len);
	if (!text) {
		char msg[512];
		const char *name = file ? (*env)->GetStringUTFChars(env, file, 0) : "";
		snprintf(msg, sizeof msg, "cannot read the grammar file %s", name);
		if (file)
			(*env)->ReleaseStringUTFChars(env, file, name);
		Grammar *g = calloc(1, sizeof(Grammar));
		g->id = id;
		g->errors = strdup(msg);
		return grammar_put(env, r, g, STS_FILE_READ_FAILED);
	}
	jobject sts = build_list(env, r, id, c_enum(env, type), text, len);
	free(text);
	return sts;
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1BuildGrammarFromMemory)(JNIEnv *env, jclass c,
		jlong instance, jint id, jobject type, jbyteArray data)
{
	if (id <= 0 || !data)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	int len = (*env)->GetArrayLength(env, data);
	char *text = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)text);
	jobject sts = build_list(env, PTR(Recognition, instance), id, c_enum(env, type), text, len);
	free(text);
	return sts;
}

JF(jstring, PXCMSpeechRecognition_PXCMSpeechRecognition_1GetGrammarCompileErrors)(JNIEnv *env, jclass c,
		jlong instance, jint id)
{
	Grammar *g = grammar_of(PTR(Recognition, instance), id);
	return (*env)->NewStringUTF(env, g && g->errors ? g->errors : "");
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1ReleaseGrammar)(JNIEnv *env, jclass c, jlong instance,
		jint id)
{
	Recognition *r = PTR(Recognition, instance);
	Grammar *g = grammar_take(r, id);
	if (!g)
		return j_status(env, STS_ITEM_UNAVAILABLE);
	grammar_free(g);
	if (r->grammar == id)
		r->grammar = 0;
	return j_status(env, STS_NO_ERROR);
}

/* Grammar 0 is dictation; a grammar whose build failed cannot be set */
JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1SetGrammar)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	Recognition *r = PTR(Recognition, instance);
	Grammar *g = grammar_of(r, id);
	if (id && (!g || g->errors))
		return j_status(env, STS_ITEM_UNAVAILABLE);
	r->grammar = id;
	return j_status(env, STS_NO_ERROR);
}

/* Dictation already gives back every sentence as heard: a vocabulary file is only checked */
JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1AddVocabToDictation)(JNIEnv *env, jclass c,
		jlong instance, jobject type, jstring file)
{
	int len;
	if (c_enum(env, type) != VFT_LIST)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	char *text = read_file(env, file, &len);
	if (!text)
		return j_status(env, STS_FILE_READ_FAILED);
	free(text);
	return j_status(env, STS_NO_ERROR);
}

/* The NBest list of a recognition: the one result first, the others empty */
static void set_scores(JNIEnv *env, jobject rdata, int label, const char *sentence)
{
	jclass cls = (*env)->FindClass(env, "intel/rssdk/PXCMSpeechRecognition$NBest");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jobjectArray scores = GET_O(rdata, "scores", "[Lintel/rssdk/PXCMSpeechRecognition$NBest;");
	int n = (*env)->GetArrayLength(env, scores);
	for (int i = 0; i < n; i++) {
		jobject best = (*env)->NewObject(env, cls, init);
		if (i == 0) {
			SET_I(best, "label", label);
			SET_I(best, "confidence", CONFIDENCE);
			set_str(env, best, "sentence", sentence);
		}
		(*env)->SetObjectArrayElement(env, scores, i, best);
	}
}

/* What the stand-in microphone hears: the system property rssdk.standin.speech, malloc'd, else 0 */
static char *heard(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jstring s = (*env)->CallStaticObjectMethod(env, sys,
			(*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
			(*env)->NewStringUTF(env, "rssdk.standin.speech"));
	if (!s)
		return 0;
	const char *c = (*env)->GetStringUTFChars(env, s, 0);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

/*
 * Hears each sentence in turn, before it returns: in dictation the sentence is the result; with a
 * grammar, the entry that it matches (ignoring case), else ALERT_SPEECH_UNRECOGNIZABLE. A sentence
 * lasts LETTER_MS a letter, and the next one starts endOfSentence ms after it.
 */
JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1StartRec)(JNIEnv *env, jclass c, jlong instance,
		jlong source, jobject handler, jobject rdata, jobject adata)
{
	Recognition *r = PTR(Recognition, instance);
	Grammar *g = grammar_of(r, r->grammar);
	if (!source)
		return j_status(env, STS_HANDLE_INVALID);
	char *all = heard(env);
	if (!all || !handler) {
		free(all);
		return j_status(env, STS_NO_ERROR);
	}
	jclass hc = (*env)->GetObjectClass(env, handler);
	jmethodID onRecognition = (*env)->GetMethodID(env, hc, "OnRecognition",
			"(Lintel/rssdk/PXCMSpeechRecognition$RecognitionData;)V");
	jmethodID onAlert = (*env)->GetMethodID(env, hc, "OnAlert", "(Lintel/rssdk/PXCMSpeechRecognition$AlertData;)V");
	jlong time = 0;
	for (char *next, *s = all; s && !(*env)->ExceptionCheck(env); s = next) {
		next = strchr(s, '|');
		if (next)
			*next++ = 0;
		while (isspace((unsigned char)*s))
			s++;
		for (char *e = s + strlen(s); e > s && isspace((unsigned char)e[-1]);)
			*--e = 0;
		if (!*s)
			continue;
		int duration = letters(s) * LETTER_MS, match = -1;
		for (int i = 0; g && i < g->n && match < 0; i++)
			if (!strcasecmp(s, g->entries[i]))
				match = i;
		if (g && match < 0) {
			SET_J(adata, "timeStamp", time);
			SET_O(adata, "label", "Lintel/rssdk/PXCMSpeechRecognition$AlertType;",
					j_enum(env, "intel/rssdk/PXCMSpeechRecognition$AlertType", 0x00080000 >> 16));
			(*env)->CallVoidMethod(env, handler, onAlert, adata);
		} else {
			SET_J(rdata, "timeStamp", time);
			SET_I(rdata, "grammar", r->grammar);
			SET_I(rdata, "duration", duration);
			set_scores(env, rdata, g ? g->labels[match] : 0, g ? g->entries[match] : s);
			(*env)->CallVoidMethod(env, handler, onRecognition, rdata);
		}
		time += (jlong)(duration + r->endOfSentence) * 10000;
	}
	free(all);
	return j_status(env, STS_NO_ERROR);
}

/* Recognition ends within StartRec: nothing is left to stop */
JF(void, PXCMSpeechRecognition_PXCMSpeechRecognition_1StopRec)(JNIEnv *env, jclass c, jlong instance)
{
}
