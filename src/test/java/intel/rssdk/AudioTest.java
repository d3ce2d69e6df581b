/*
 * Drives the audio buffer, microphone source, power manager and metadata objects that a session
 * creates through their public calls, and asserts the statuses and values they report. Buffers are
 * read or written only between AcquireAccess and ReleaseAccess, and several checks rely on that
 * order: a value written under one access is read back under the next. The metadata tests attach
 * and detach entries on an image and round-trip an audio buffer through serialization.
 */
package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class AudioTest {
	/**
	 * Builds a mono 16 kHz buffer whose bufferSize is the sample count. A count of 4 gives the
	 * dataSize of 4 checked below, and a count of 0 makes CreateAudio return null in the refusal
	 * test.
	 */
	static PXCMAudio audio(PXCMSession session, PXCMAudio.AudioFormat format, int samples) {
		PXCMAudio.AudioInfo info = new PXCMAudio.AudioInfo();
		info.format = format;
		info.nchannels = 1;
		info.sampleRate = 16000;
		info.bufferSize = samples;
		return session.CreateAudio(info);
	}

	@Test
	public void writesReadsAndConvertsSamples() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMAudio audio = audio(session, PXCMAudio.AudioFormat.AUDIO_FORMAT_PCM, 4);
		short[] samples = { 0, 16384, -16384, 32767 };
		PXCMAudio.AudioData data = new PXCMAudio.AudioData();
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, audio.AcquireAccess(PXCMAudio.Access.ACCESS_WRITE, data));
		assertEquals(4, data.dataSize);
		data.FromShortArray(samples);
		audio.ReleaseAccess(data);

		audio.AcquireAccess(PXCMAudio.Access.ACCESS_READ, data);
		assertArrayEquals(samples, data.ToShortArray(4));
		audio.ReleaseAccess(data);

		// Reading as IEEE float scales each 16-bit sample by 1/32768, so 16384 becomes 0.5, -16384
		// becomes -0.5 and 32767 becomes 32767/32768. The access is read-write, so the edited
		// floats are stored on release.
		audio.AcquireAccess(PXCMAudio.Access.ACCESS_READ_WRITE, PXCMAudio.AudioFormat.AUDIO_FORMAT_IEEE_FLOAT, data);
		assertEquals(PXCMAudio.AudioFormat.AUDIO_FORMAT_IEEE_FLOAT, data.format);
		float[] f = data.ToFloatArray(null);
		assertArrayEquals(new float[] { 0, 0.5f, -0.5f, 32767 / 32768f }, f);
		f[0] = -1;
		data.FromFloatArray(f);
		audio.ReleaseAccess(data);
		audio.AcquireAccess(PXCMAudio.Access.ACCESS_READ, data);
		// The float -1 written at index 0 comes back as -32768, the lowest 16-bit sample.
		assertEquals(-32768, data.ToShortArray(1)[0]);

		// Builds a new buffer from the data while the read access is still held, and releases it
		// only afterwards. Copying that buffer into a fresh 4-sample one yields the edited
		// samples.
		PXCMAudio made = session.CreateAudio(audio.QueryInfo(), data);
		audio.ReleaseAccess(data);
		PXCMAudio copy = audio(session, PXCMAudio.AudioFormat.AUDIO_FORMAT_PCM, 4);
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, copy.CopyAudio(made));
		copy.AcquireAccess(PXCMAudio.Access.ACCESS_READ, data);
		assertArrayEquals(new short[] { -32768, 16384, -16384, 32767 }, data.ToShortArray(4));
		copy.ReleaseAccess(data);

		audio.SetTimeStamp(1234);
		assertEquals(1234, audio.QueryTimeStamp());
		PXCMAudio.AudioInfo info = audio.QueryInfo();
		assertEquals(16000, info.sampleRate);
		assertEquals(4, info.bufferSize);
	}

	@Test
	public void refusesBuffersItCannotHoldOrCopy() {
		PXCMSession session = PXCMSession.CreateInstance();
		assertNull(audio(session, PXCMAudio.AudioFormat.AUDIO_FORMAT_PCM, 0));
		// Copying an 8-sample buffer into a 4-sample one is refused with PARAM_UNSUPPORTED.
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, audio(session, PXCMAudio.AudioFormat.AUDIO_FORMAT_PCM, 4)
				.CopyAudio(audio(session, PXCMAudio.AudioFormat.AUDIO_FORMAT_PCM, 8)));
	}

	@Test
	public void selectsTheMicrophone() {
		PXCMAudioSource source = PXCMSession.CreateInstance().CreateAudioSource();
		source.ScanDevices();
		assertEquals(1, source.QueryDeviceNum());
		PXCMAudioSource.DeviceInfo info = new PXCMAudioSource.DeviceInfo();
		// Before SetDevice there is no current device, so the form without an index reports
		// ITEM_UNAVAILABLE, while index 0 gives the one scanned device.
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, source.QueryDeviceInfo(info));
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, source.QueryDeviceInfo(0, info));
		assertEquals("Stand-in Microphone", info.name);
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, source.SetDevice(info));
		PXCMAudioSource.DeviceInfo current = new PXCMAudioSource.DeviceInfo();
		source.QueryDeviceInfo(current);
		assertEquals(info.did, current.did);
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, source.QueryDeviceInfo(1, info));

		info.did = "7";
		// A device identifier that no scanned device has is refused. A volume of 2 is out of
		// range, so the earlier 0.25 remains.
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, source.SetDevice(info));
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, source.SetVolume(0.25f));
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, source.SetVolume(2));
		assertEquals(0.25f, source.QueryVolume());
	}

	@Test
	public void keepsThePowerState() {
		PXCMPowerState power = PXCMSession.CreateInstance().CreatePowerManager();
		assertEquals(PXCMPowerState.State.PERFORMANCE, power.QueryState());
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, power.SetState(PXCMPowerState.State.BATTERY));
		assertEquals(PXCMPowerState.State.BATTERY, power.QueryState());
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, power.SetInactivityInterval(5000));
		// A negative interval is refused and leaves the 5000 set before.
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, power.SetInactivityInterval(-1));
		assertEquals(5000, power.QueryInactivityInterval());
	}

	@Test
	public void storesMetadataOfAnyObject() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMImage image = ImageTest.image(session, 2, 2, PXCMImage.PixelFormat.PIXEL_FORMAT_Y8);
		PXCMMetadata meta = (PXCMMetadata) image.QueryInstance(PXCMMetadata.CUID);
		// Each object carries its own metadata: the image's instance and the session's report
		// different UIDs.
		assertNotEquals(meta.QueryUID(),
				((PXCMMetadata) session.QueryInstance(PXCMMetadata.CUID)).QueryUID());
		meta.AttachBuffer(7, new byte[] { 1, 2, 3 });
		meta.AttachBuffer(9, new byte[] { 4 });
		// QueryMetadata takes an index in attach order and answers the identifier stored there, or
		// 0 past the end. Detaching 7 moves 9 to index 0.
		assertEquals(7, meta.QueryMetadata(0));
		assertEquals(9, meta.QueryMetadata(1));
		assertEquals(0, meta.QueryMetadata(2));
		assertEquals(3, meta.QueryBufferSize(7));
		byte[] buf = new byte[3];
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, meta.QueryBuffer(7, buf));
		assertArrayEquals(new byte[] { 1, 2, 3 }, buf);
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, meta.DetachMetadata(7));
		assertEquals(9, meta.QueryMetadata(0));

		PXCMAudio audio = audio(session, PXCMAudio.AudioFormat.AUDIO_FORMAT_PCM, 2);
		audio.SetTimeStamp(42);
		// The audio is serialized when it is attached, so closing it afterwards loses nothing. An
		// empty PXCMAudio recreated from entry 11 gets the time stamp 42, while recreating the
		// entry as an image is refused.
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, meta.AttachSerializable(11, audio));
		audio.close();
		PXCMAudio back = new PXCMAudio();
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, meta.CreateSerializable(11, back));
		assertEquals(42, back.QueryTimeStamp());
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, meta.CreateSerializable(11, new PXCMImage()));
	}

	@Test
	public void reportsUnknownMetadata() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMMetadata meta = (PXCMMetadata) session.QueryInstance(PXCMMetadata.CUID);
		// For an identifier never attached, the buffer size is 0, and each query, detach or
		// recreation reports ITEM_UNAVAILABLE.
		assertEquals(0, meta.QueryBufferSize(5));
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, meta.QueryBuffer(5, new byte[1]));
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, meta.DetachMetadata(5));
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, meta.CreateSerializable(5, new PXCMAudio()));
	}
}
