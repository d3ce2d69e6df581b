/*
 * Tests recording frames to a file and playing them back through a sense manager's capture
 * manager. SetFileName with true records and with false plays, and it is called before Init;
 * player() builds a playback manager for a file. The recording pass keeps each frame's depth so
 * playback can be compared frame by frame. The test then seeks by index and by time stamp, pauses,
 * plays in real time and masks out a stream.
 */
package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RecordTest {
	static final pxcmStatus OK = pxcmStatus.PXCM_STATUS_NO_ERROR;

	static PXCMSenseManager player(File file) {
		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		sm.QueryCaptureManager().SetFileName(file.getPath(), false);
		return sm;
	}

	@Test
	public void playsBackWhatItRecorded(@TempDir File dir) {
		File file = new File(dir, "frames.rec");
		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_COLOR, 32, 24);
		sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_DEPTH, 16, 12);
		assertEquals(OK, sm.QueryCaptureManager().SetFileName(file.getPath(), true));
		assertEquals(OK, sm.Init());
		List<short[]> depths = new ArrayList<>();
		// Each frame is released before the next one is acquired, both when recording and when
		// playing back.
		for (int n = 0; n < 5; n++) {
			sm.AcquireFrame(true);
			depths.add(CaptureTest.depth(sm.QuerySample().depth));
			sm.ReleaseFrame();
		}
		assertEquals(5, sm.QueryCaptureManager().QueryNumberOfFrames());
		sm.Close();

		sm = player(file);
		PXCMCaptureManager cm = sm.QueryCaptureManager();
		assertEquals(OK, sm.Init());
		assertEquals(5, cm.QueryNumberOfFrames());
		for (int n = 0; n < 5; n++) {
			assertEquals(OK, sm.AcquireFrame(true));
			PXCMCapture.Sample sample = sm.QuerySample();
			assertArrayEquals(depths.get(n), CaptureTest.depth(sample.depth));
			assertEquals(32, sample.color.QueryInfo().width);
			// Frame stamps are spaced 10,000,000 / 30 apart, so frame 3 expects 1,000,000, within
			// 1.
			assertEquals(n * 10000000L / 30, sample.color.QueryTimeStamp(), 1);
			assertEquals(n, cm.QueryFrameIndex());
			sm.ReleaseFrame();
		}
		// Past the fifth frame there is nothing left to acquire.
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, sm.AcquireFrame(true));

		cm.SetFrameByIndex(3);
		assertEquals(OK, sm.AcquireFrame(true));
		assertArrayEquals(depths.get(3), CaptureTest.depth(sm.QuerySample().depth));
		sm.ReleaseFrame();
		// While paused, acquiring again stays on frame 3.
		cm.SetPause(true);
		sm.AcquireFrame(true);
		assertEquals(3, cm.QueryFrameIndex());
		sm.ReleaseFrame();
		cm.SetPause(false);
		// Seeking one tick before frame 3's stamp lands on frame 2.
		cm.SetFrameByTimeStamp(cm.QueryFrameTimeStamp() - 1);
		assertEquals(2, cm.QueryFrameIndex());

		// realtime waits a frame period for the next frame
		cm.SetRealtime(true);
		long start = System.nanoTime();
		sm.AcquireFrame(true);
		sm.AcquireFrame(true);
		// One frame period at 30 fps is about 33 ms, so two acquires in real time must take more
		// than 30 ms.
		assertTrue(System.nanoTime() - start > 30_000_000L);
		sm.Close();

		sm = player(file);
		// The mask limits playback to depth, so the colour image is null.
		sm.QueryCaptureManager().SetMask(PXCMCapture.StreamType.STREAM_TYPE_DEPTH);
		assertEquals(OK, sm.Init());
		sm.AcquireFrame(true);
		assertNull(sm.QuerySample().color);
		assertArrayEquals(depths.get(0), CaptureTest.depth(sm.QuerySample().depth));
		sm.Close();
	}

	@Test
	public void failsWithoutARecording(@TempDir File dir) throws Exception {
		// A missing file and a file that is not a recording both fail to read, and a path in a
		// missing directory fails to write.
		assertEquals(pxcmStatus.PXCM_STATUS_FILE_READ_FAILED, player(new File(dir, "none.rec")).Init());
		Path text = Files.writeString(dir.toPath().resolve("text.rec"), "not a recording");
		assertEquals(pxcmStatus.PXCM_STATUS_FILE_READ_FAILED, player(text.toFile()).Init());

		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_DEPTH);
		sm.QueryCaptureManager().SetFileName(new File(dir, "no/such/dir.rec").getPath(), true);
		assertEquals(pxcmStatus.PXCM_STATUS_FILE_WRITE_FAILED, sm.Init());
	}
}
