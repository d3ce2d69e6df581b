/*
 * Tests speech synthesis and recognition modules, each created from its own new session. samples()
 * sets a profile, builds sentence 1 and returns its sample count, and each call rebuilds that same
 * sentence. hear() passes the speech text in a system property, runs StartRec then StopRec with a
 * Heard handler, and returns what the handler recorded in order. The tests use '|' in that text to
 * separate utterances.
 */
package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SpeechTest {
	static PXCMSpeechSynthesis synthesis() {
		PXCMSpeechSynthesis tts = new PXCMSpeechSynthesis();
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, PXCMSession.CreateInstance().CreateImpl(tts));
		return tts;
	}

	static int samples(PXCMSpeechSynthesis tts, PXCMSpeechSynthesis.ProfileInfo profile, String text) {
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, tts.SetProfile(profile));
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, tts.BuildSentence(1, text));
		return tts.QuerySampleNum(1);
	}

	@Test
	public void synthesizesPcmBuffers() {
		PXCMSpeechSynthesis tts = synthesis();
		PXCMSpeechSynthesis.ProfileInfo profile = new PXCMSpeechSynthesis.ProfileInfo();
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, tts.QueryProfile(profile));
		// The default profile outputs 16000 Hz.
		assertEquals(16000, profile.outputs.sampleRate);
		profile.outputs.bufferSize = 4000;
		int n = samples(tts, profile, "hello world");
		// Buffers hold 4000 samples, so the count is n / 4000 rounded up: for example, 9000
		// samples make 3 buffers, the last holding 1000.
		assertEquals((n + 3999) / 4000, tts.QueryBufferNum(1));
		PXCMAudio last = tts.QueryBuffer(1, tts.QueryBufferNum(1) - 1);
		PXCMAudio.AudioData data = new PXCMAudio.AudioData();
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, last.AcquireAccess(PXCMAudio.Access.ACCESS_READ, data));
		// The last buffer's dataSize equals the samples left after the full buffers.
		assertEquals(n - 4000 * (tts.QueryBufferNum(1) - 1), data.dataSize);
		short max = 0;
		for (short s : data.ToShortArray(null))
			max = (short) Math.max(max, s);
		// The loudest sample must exceed 20000 out of a 16-bit maximum of 32767.
		assertTrue(max > 20000);
		last.ReleaseAccess(data);
		// Once the sentence is released, it has no buffers and QueryBuffer returns null.
		tts.ReleaseSentence(1);
		assertEquals(0, tts.QueryBufferNum(1));
		assertNull(tts.QueryBuffer(1, 0));
	}

	@Test
	public void timesTheToneByTextAndRate() {
		PXCMSpeechSynthesis tts = synthesis();
		PXCMSpeechSynthesis.ProfileInfo profile = new PXCMSpeechSynthesis.ProfileInfo();
		// One profile is reused: an extra word lengthens the output, and so does a full stop.
		int hello = samples(tts, profile, "hello");
		int two = samples(tts, profile, "hello world");
		assertTrue(two > hello);
		assertTrue(samples(tts, profile, "hello. world") > two);
		// Rate 200 shortens the output, and a rate of 0 is refused.
		profile.rate = 200;
		assertTrue(samples(tts, profile, "hello world") < two);
		profile.rate = 0;
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, tts.SetProfile(profile));
		// Text with no words cannot be built, and profile index 10 does not exist.
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, tts.BuildSentence(2, " ... "));
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, tts.QueryProfile(10, profile));
	}

	/**
	 * Records the top score as label:sentence for each recognition, and the alert label for each
	 * alert.
	 */
	static class Heard implements PXCMSpeechRecognition.Handler {
		List<String> events = new ArrayList<>();

		public void OnRecognition(PXCMSpeechRecognition.RecognitionData data) {
			events.add(data.scores[0].label + ":" + data.scores[0].sentence);
		}

		public void OnAlert(PXCMSpeechRecognition.AlertData data) {
			events.add(data.label.toString());
		}
	}

	static List<String> hear(PXCMSpeechRecognition sr, String speech) {
		Heard heard = new Heard();
		System.setProperty("rssdk.standin.speech", speech);
		try {
			PXCMAudioSource source = PXCMSession.CreateInstance().CreateAudioSource();
			assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, sr.StartRec(source, heard));
			sr.StopRec();
		} finally {
			// Clearing in finally keeps the text away from later calls even when an assertion
			// fails.
			System.clearProperty("rssdk.standin.speech");
		}
		return heard.events;
	}

	static PXCMSpeechRecognition recognition() {
		PXCMSpeechRecognition sr = new PXCMSpeechRecognition();
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, PXCMSession.CreateInstance().CreateImpl(sr));
		return sr;
	}

	@Test
	public void recognisesGrammarEntriesAndDictation() {
		PXCMSpeechRecognition sr = recognition();
		sr.BuildGrammarFromStringList(1, new String[] { "turn left", "turn right" }, new int[] { 1, 2 }, 2);
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, sr.SetGrammar(1));
		// Labels 1 and 2 belong to the two entries, and matching ignores case. "jump" is not in
		// the grammar, so it raises the unrecognizable alert.
		assertEquals(List.of("1:turn left", "ALERT_SPEECH_UNRECOGNIZABLE"), hear(sr, "Turn Left|jump"));

		// Each list line is trimmed, so " go " matches "GO".
		sr.BuildGrammarFromMemory(2, PXCMSpeechRecognition.GrammarFileType.GFT_LIST, "stop\n go \n".getBytes());
		sr.SetGrammar(2);
		assertEquals(List.of("1:go"), hear(sr, "GO"));
		sr.ReleaseGrammar(2);

		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, sr.SetDictation());
		// Dictation reports every utterance with label 0, trimmed of the spaces around '|'.
		assertEquals(List.of("0:turn left", "0:jump"), hear(sr, "turn left | jump"));
	}

	@Test
	public void reportsGrammarsThatDoNotBuild() {
		PXCMSpeechRecognition sr = recognition();
		// A failed build still records compile errors under its id, and that id cannot then be
		// set.
		assertEquals(pxcmStatus.PXCM_STATUS_FILE_READ_FAILED,
				sr.BuildGrammarFromFile(3, PXCMSpeechRecognition.GrammarFileType.GFT_LIST, "/nonexistent/grammar.list"));
		assertFalse(sr.GetGrammarCompileErrors(3).isEmpty());
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, sr.SetGrammar(3));
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED,
				sr.BuildGrammarFromMemory(4, PXCMSpeechRecognition.GrammarFileType.GFT_JSGF, "go".getBytes()));
		assertFalse(sr.GetGrammarCompileErrors(4).isEmpty());
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, sr.ReleaseGrammar(5));
		assertEquals(pxcmStatus.PXCM_STATUS_FILE_READ_FAILED,
				sr.AddVocabToDictation(PXCMSpeechRecognition.VocabFileType.VFT_LIST, "/nonexistent/vocab.list"));
	}
}
