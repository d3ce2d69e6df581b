/*
 * Part of the stand-in for the SDK's native runtime (libpxcclr.jni64), not the runtime itself:
 * PXCMSpeechSynthesis (a tone per word) and PXCMSpeechRecognition (of rssdk.standin.speech).
 */
#include <ctype.h>
#include <math.h>
#include "pxc.h"

#define LETTER_MS 60 /* the time a letter takes at the normal rate */

static int in_word(unsigned char ch)
{
	return isalnum(ch) || ch >= 0x80;
}

static char *trim(char *s)
{
	char *e = s + strlen(s);
	while (e > s && isspace((unsigned char)e[-1]))
		*--e = 0;
	return s + strspn(s, " \t\r\n");
}

static FILE *open_file(JNIEnv *env, jstring file)
{
	if (!file)
		return 0;
	const char *name = (*env)->GetStringUTFChars(env, file, 0);
	FILE *f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, file, name);
	return f;
}

/* A sentence or grammar in a list */
typedef struct Item {
	struct Item *next;
	int id;
} Item;

/* The link to the item of an id, else the end */
static Item **item_at(void *list, int id)
{
	Item **p = list;
	while (*p && (*p)->id != id)
		p = &(*p)->next;
	return p;
}

static void *item_take(void *list, int id)
{
	Item **p = item_at(list, id), *it = *p;
	if (it)
		*p = it->next;
	return it;
}

/* ---- Speech synthesis ---- */

#define SYNTH_PROFILES 10 /* PXCMSpeechSynthesis.LanguageType values, a profile each */
static const int SYNTH_LANGUAGES[SYNTH_PROFILES] = { 0x53556e65, 0x42476e65, 0x45446564, 0x53557365, 0x414c7365,
	0x52467266, 0x54497469, 0x504a616a, 0x4e43687a, 0x52427470 };

typedef struct SynthProfile {
	AudioInfo out; /* size: samples a buffer, 0: all in one */
	int language, volume, pitch, pause;
	float rate;
} SynthProfile;

typedef struct Sentence {
	Item h;
	int n, samples;
	Audio **buffers;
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
	if (!s)
		return;
	for (int i = 0; i < s->n; i++)
		obj_release(&s->buffers[i]->h);
	free(s->buffers);
	free(s);
}

/* The sentence of an id, else none */
static Sentence *sentence_of(jlong instance, int id)
{
	static Sentence none;
	Sentence *s = (Sentence *)*item_at(&PTR(Synthesis, instance)->sentences, id);
	return s ? s : &none;
}

static void synthesis_destroy(Obj *o)
{
	Synthesis *sy = (Synthesis *)o;
	while (sy->sentences)
		sentence_free(item_take(&sy->sentences, sy->sentences->h.id));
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
	get_audio_info(env, GET_O(info, "outputs", "Lintel/rssdk/PXCMAudio$AudioInfo;"), &p.out);
	p.out.format = p.out.format ? p.out.format : AF_PCM;
	p.out.channels = p.out.channels ? p.out.channels : 1;
	p.out.sampleRate = p.out.sampleRate ? p.out.sampleRate : 16000;
	p.language = c_enum(env, GET_O(info, "language", "Lintel/rssdk/PXCMSpeechSynthesis$LanguageType;"));
	p.rate = GET_F(info, "rate");
	p.volume = GET_I(info, "volume");
	p.pitch = GET_I(info, "pitch");
	p.pause = GET_I(info, "eosPauseDuration");
	if (!(p.rate > 0) || p.volume < 0 || p.volume > 100)
		return j_status(env, STS_PARAM_UNSUPPORTED);
	PTR(Synthesis, instance)->profile = p;
	return j_status(env, STS_NO_ERROR);
}

/*
 * A word: a tone of LETTER_MS a letter after a letter's silence, or after eosPauseDuration tenths of a
 * second past '.', '!' or '?', all divided by the rate; in buffers of the profile's size and format.
 */
JF(jobject, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1BuildSentence)(JNIEnv *env, jclass c, jlong instance,
		jint id, jstring text)
{
	Synthesis *sy = PTR(Synthesis, instance);
	SynthProfile *p = &sy->profile;
	int letter = p->out.sampleRate * LETTER_MS / 10 / p->rate;
	int pause = p->out.sampleRate * p->pause * 10 / p->rate;
	int frames = 0, end = 0;
	const char *chars = (*env)->GetStringUTFChars(env, text, 0);
	float *mono = calloc(strlen(chars) * (2 * letter + pause) + 1, sizeof(float));
	for (const char *t = chars; *t; t++) {
		if (!in_word(*t)) {
			end |= *t == '.' || *t == '!' || *t == '?';
			continue;
		}
		if (frames && !in_word(t[-1]))
			frames += end ? pause : letter;
		end = 0;
		for (int i = 0; i < letter; i++, frames++)
			mono[frames] = p->volume / 100.0 * sin(2 * M_PI * 2.2 * p->pitch * frames / p->out.sampleRate);
	}
	(*env)->ReleaseStringUTFChars(env, text, chars);
	if (!frames) {
		free(mono);
		return j_status(env, STS_PARAM_UNSUPPORTED);
	}
	sentence_free(item_take(&sy->sentences, id));
	int channels = p->out.channels, per = p->out.size >= channels ? p->out.size / channels : frames;
	Sentence *s = calloc(1, sizeof(Sentence));
	s->h.id = id;
	s->h.next = &sy->sentences->h;
	sy->sentences = s;
	s->samples = frames * channels;
	s->n = (frames + per - 1) / per;
	s->buffers = calloc(s->n, sizeof(Audio *));
	for (int b = 0; b < s->n; b++) {
		int first = b * per;
		AudioInfo info = p->out;
		info.size = (frames - first < per ? frames - first : per) * channels;
		Audio *a = s->buffers[b] = audio_new(&info);
		for (int i = 0; i < info.size; i++) {
			float f = mono[first + i / channels];
			if (info.format == AF_FLOAT)
				((float *)a->data)[i] = f;
			else
				((int16_t *)a->data)[i] = f * 32767;
		}
	}
	free(mono);
	return j_status(env, STS_NO_ERROR);
}

/* The caller gets no reference of its own */
JF(jlong, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1QueryBuffer)(JNIEnv *env, jclass c, jlong instance, jint id,
		jint index)
{
	Sentence *s = sentence_of(instance, id);
	return index >= 0 && index < s->n ? J(s->buffers[index]) : 0;
}

JF(jint, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1QueryBufferNum)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	return sentence_of(instance, id)->n;
}

JF(jint, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1QuerySampleNum)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	return sentence_of(instance, id)->samples;
}

JF(void, PXCMSpeechSynthesis_PXCMSpeechSynthesis_1ReleaseSentence)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	sentence_free(item_take(&PTR(Synthesis, instance)->sentences, id));
}

/* ---- Speech recognition ---- */

#define RECOGNITION "intel/rssdk/PXCMSpeechRecognition$"
enum { GFT_LIST = 1, VFT_LIST = 1 };

typedef struct Entry {
	char *text;
	int label;
} Entry;

typedef struct Grammar {
	Item h;
	int n;
	Entry *entries;
	const char *errors; /* why the build failed, else 0 */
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
	if (!g)
		return;
	for (int i = 0; i < g->n; i++)
		free(g->entries[i].text);
	free(g->entries);
	free(g);
}

static Grammar *grammar_of(jlong instance, int id)
{
	return (Grammar *)*item_at(&PTR(Recognition, instance)->grammars, id);
}

static void recognition_destroy(Obj *o)
{
	Recognition *r = (Recognition *)o;
	while (r->grammars)
		grammar_free(item_take(&r->grammars, r->grammars->h.id));
	free(r->speaker);
}

Obj *speech_recognition_create(Obj *session)
{
	Recognition *r = (Recognition *)obj_new(CUID_SPEECH_RECOGNITION, sizeof(Recognition), recognition_destroy);
	r->endOfSentence = 200;
	return &r->h;
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1QueryProfile)(JNIEnv *env, jclass c, jlong instance,
		jint index, jobject info)
{
	Recognition *r = PTR(Recognition, instance);
	if (index < -1 || index > 10) /* a profile each LanguageType */
		return j_status(env, STS_ITEM_UNAVAILABLE);
	set_str(env, info, "speaker", index < 0 && r->speaker ? r->speaker : "");
	SET_O(info, "language", "L" RECOGNITION "LanguageType;",
			j_enum(env, RECOGNITION "LanguageType", index < 0 ? r->language : index));
	SET_I(info, "endOfSentence", index < 0 ? r->endOfSentence : 200);
	SET_I(info, "threshold", index < 0 ? r->threshold : 0);
	return j_status(env, STS_NO_ERROR);
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1SetProfile)(JNIEnv *env, jclass c, jlong instance,
		jobject info)
{
	Recognition *r = PTR(Recognition, instance);
	free(r->speaker);
	r->speaker = get_str(env, info, "speaker");
	r->language = c_enum(env, GET_O(info, "language", "L" RECOGNITION "LanguageType;"));
	r->endOfSentence = GET_I(info, "endOfSentence");
	r->threshold = GET_I(info, "threshold");
	return j_status(env, STS_NO_ERROR);
}

/* A new grammar in place of the one of its id */
static Grammar *grammar_new(jlong instance, int id)
{
	Recognition *r = PTR(Recognition, instance);
	grammar_free(item_take(&r->grammars, id));
	Grammar *g = calloc(1, sizeof(Grammar));
	g->h.id = id;
	g->h.next = &r->grammars->h;
	r->grammars = g;
	return g;
}

/* sts if the build failed or gave no entries */
static jobject grammar_built(JNIEnv *env, Grammar *g, int sts)
{
	if (!g->errors && !g->n)
		g->errors = "the grammar has no entries";
	return j_status(env, g->errors ? sts : STS_NO_ERROR);
}

static void add_entry(Grammar *g, const char *text, int label)
{
	char *copy = strdup(text), *t = trim(copy);
	if (*t) {
		g->entries = realloc(g->entries, (g->n + 1) * sizeof(Entry));
		g->entries[g->n].text = strdup(t);
		g->entries[g->n++].label = label;
	}
	free(copy);
}

/* A GFT_LIST grammar from a file (0: unreadable) that it closes: an entry a line, labelled 0, 1... */
static jobject build_list(JNIEnv *env, jlong instance, int id, jobject type, FILE *f)
{
	Grammar *g = grammar_new(instance, id);
	char *line = 0;
	size_t size = 0;
	if (!f)
		g->errors = "the grammar file cannot be read";
	else if (c_enum(env, type) != GFT_LIST)
		g->errors = "only GFT_LIST grammars are supported";
	while (!g->errors && getline(&line, &size, f) > 0)
		add_entry(g, line, g->n);
	free(line);
	if (f)
		fclose(f);
	return grammar_built(env, g, f ? STS_PARAM_UNSUPPORTED : STS_FILE_READ_FAILED);
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1BuildGrammarFromStringList)(JNIEnv *env, jclass c,
		jlong instance, jint id, jobjectArray words, jintArray labels, jint length)
{
	Grammar *g = grammar_new(instance, id);
	for (int i = 0; i < length; i++) {
		jstring w = (*env)->GetObjectArrayElement(env, words, i);
		jint label = i;
		if (labels)
			(*env)->GetIntArrayRegion(env, labels, i, 1, &label);
		const char *s = (*env)->GetStringUTFChars(env, w, 0);
		add_entry(g, s, label);
		(*env)->ReleaseStringUTFChars(env, w, s);
	}
	return grammar_built(env, g, STS_PARAM_UNSUPPORTED);
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1BuildGrammarFromFile)(JNIEnv *env, jclass c,
		jlong instance, jint id, jobject type, jstring file)
{
	return build_list(env, instance, id, type, open_file(env, file));
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1BuildGrammarFromMemory)(JNIEnv *env, jclass c,
		jlong instance, jint id, jobject type, jbyteArray data)
{
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, 0);
	jobject sts = build_list(env, instance, id, type, fmemopen(bytes, (*env)->GetArrayLength(env, data), "r"));
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return sts;
}

JF(jstring, PXCMSpeechRecognition_PXCMSpeechRecognition_1GetGrammarCompileErrors)(JNIEnv *env, jclass c,
		jlong instance, jint id)
{
	Grammar *g = grammar_of(instance, id);
	return (*env)->NewStringUTF(env, g && g->errors ? g->errors : "");
}

JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1ReleaseGrammar)(JNIEnv *env, jclass c, jlong instance,
		jint id)
{
	Recognition *r = PTR(Recognition, instance);
	Grammar *g = item_take(&r->grammars, id);
	int sts = g ? STS_NO_ERROR : STS_ITEM_UNAVAILABLE;
	grammar_free(g);
	if (r->grammar == id)
		r->grammar = 0;
	return j_status(env, sts);
}

/* Grammar 0 is dictation; a failed grammar cannot be set */
JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1SetGrammar)(JNIEnv *env, jclass c, jlong instance, jint id)
{
	Grammar *g = grammar_of(instance, id);
	if (id && (!g || g->errors))
		return j_status(env, STS_ITEM_UNAVAILABLE);
	PTR(Recognition, instance)->grammar = id;
	return j_status(env, STS_NO_ERROR);
}

/* Dictation gives back all it hears: the file is only checked */
JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1AddVocabToDictation)(JNIEnv *env, jclass c,
		jlong instance, jobject type, jstring file)
{
	FILE *f = open_file(env, file);
	if (f)
		fclose(f);
	return j_status(env, c_enum(env, type) != VFT_LIST ? STS_PARAM_UNSUPPORTED : f ? STS_NO_ERROR : STS_FILE_READ_FAILED);
}

/*
 * Hears each sentence of rssdk.standin.speech before it returns: in dictation the sentence is the
 * result; with a grammar, the entry it matches (ignoring case), else ALERT_SPEECH_UNRECOGNIZABLE.
 * The result heads the NBest list, the others are empty.
 */
JF(jobject, PXCMSpeechRecognition_PXCMSpeechRecognition_1StartRec)(JNIEnv *env, jclass c, jlong instance,
		jlong source, jobject handler, jobject rdata, jobject adata)
{
	Recognition *r = PTR(Recognition, instance);
	Grammar *g = r->grammar ? grammar_of(instance, r->grammar) : 0;
	jclass hc = (*env)->GetObjectClass(env, handler);
	jclass nbest = (*env)->FindClass(env, RECOGNITION "NBest");
	jobjectArray scores = GET_O(rdata, "scores", "[L" RECOGNITION "NBest;");
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jstring heard = (*env)->CallStaticObjectMethod(env, sys,
			(*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
			(*env)->NewStringUTF(env, "rssdk.standin.speech"));
	if (!heard)
		return j_status(env, STS_NO_ERROR);
	const char *chars = (*env)->GetStringUTFChars(env, heard, 0);
	char *all = strdup(chars), *save;
	(*env)->ReleaseStringUTFChars(env, heard, chars);
	for (char *s = strtok_r(all, "|", &save); s && !(*env)->ExceptionCheck(env); s = strtok_r(0, "|", &save)) {
		Entry *e = 0;
		s = trim(s);
		for (int i = 0; g && i < g->n && !e; i++)
			if (!strcasecmp(s, g->entries[i].text))
				e = &g->entries[i];
		if (!*s)
			continue;
		if (g && !e) {
			SET_O(adata, "label", "L" RECOGNITION "AlertType;", j_enum(env, RECOGNITION "AlertType", 8));
			(*env)->CallVoidMethod(env, handler, (*env)->GetMethodID(env, hc, "OnAlert",
					"(L" RECOGNITION "AlertData;)V"), adata);
			continue;
		}
		for (int i = (*env)->GetArrayLength(env, scores) - 1; i >= 0; i--)
			(*env)->SetObjectArrayElement(env, scores, i,
					(*env)->NewObject(env, nbest, (*env)->GetMethodID(env, nbest, "<init>", "()V")));
		jobject best = (*env)->GetObjectArrayElement(env, scores, 0);
		SET_I(best, "label", e ? e->label : 0);
		SET_I(best, "confidence", 100);
		set_str(env, best, "sentence", e ? e->text : s);
		SET_I(rdata, "grammar", r->grammar);
		(*env)->CallVoidMethod(env, handler, (*env)->GetMethodID(env, hc, "OnRecognition",
				"(L" RECOGNITION "RecognitionData;)V"), rdata);
	}
	free(all);
	return j_status(env, STS_NO_ERROR);
}

/* Recognition ends within StartRec */
JF(void, PXCMSpeechRecognition_PXCMSpeechRecognition_1StopRec)(JNIEnv *env, jclass c, jlong instance)
{
}
