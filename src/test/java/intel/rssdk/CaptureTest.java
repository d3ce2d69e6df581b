/*
 * Tests capture through the sense manager and the capture manager: stream setup, frame acquisition
 * and release, handler callbacks, and module sample routing. A frame's images are valid only
 * between AcquireFrame and ReleaseFrame. Handler results steer streaming: an error from
 * OnNewSample ends StreamFrames, and a declined device makes the capture manager move on. Failure
 * cases check the statuses returned before Init, without streams, or with no matching device.
 */
package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class CaptureTest {
	static final pxcmStatus OK = pxcmStatus.PXCM_STATUS_NO_ERROR;

	/**
	 * Copies a depth image's 16-bit millimetre values out under read access, releasing the access
	 * before returning.
	 */
	static short[] depth(PXCMImage image) {
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		image.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		short[] mm = data.ToShortArray(0, null);
		image.ReleaseAccess(data);
		return mm;
	}

	/** Records the handler's calls, and answers an error from OnNewSample after a number of samples. */
	static class Handler implements PXCMSenseManager.Handler {
		/**
		 * Each callback appends a line to calls, and samples counts OnNewSample calls, so the
		 * tests can check both what was called and in what order.
		 */
		List<String> calls = new ArrayList<>();
		int samples, stopAfter;

		public pxcmStatus OnConnect(PXCMCapture.Device device, boolean connected) {
			calls.add("connect " + connected);
			return OK;
		}
		public pxcmStatus OnModuleSetProfile(int mid, PXCMBase module) {
			calls.add("profile " + mid);
			return OK;
		}
		public pxcmStatus OnModuleProcessedFrame(int mid, PXCMBase module, PXCMCapture.Sample sample) {
			calls.add("processed " + mid + " " + sample.color.QueryInfo().width);
			return OK;
		}
		/**
		 * Synchronized because, in the non-blocking StreamFrames run, samples advances while the
		 * test thread polls it.
		 */
		public synchronized pxcmStatus OnNewSample(int mid, PXCMCapture.Sample sample) {
			assertEquals(PXCMCapture.CUID, mid);
			// Returns EXEC_ABORTED on the sample numbered stopAfter. With a stopAfter of 0,
			// samples is already past 0 after the first run, so no abort follows.
			return ++samples == stopAfter ? pxcmStatus.PXCM_STATUS_EXEC_ABORTED : OK;
		}
		public void OnStatus(int mid, pxcmStatus status) {
			calls.add("status " + status);
		}
	}

	/** Records the capture manager's handler calls. */
	static class DeviceHandler implements PXCMCaptureManager.Handler {
		List<String> calls = new ArrayList<>();
		/**
		 * The status OnCreateDevice returns. A test sets an error here to decline the device.
		 */
		pxcmStatus create = OK;

		public pxcmStatus OnCreateDevice(PXCMSession.ImplDesc info, PXCMCapture.Device device) {
			calls.add(info.friendlyName);
			return create;
		}
		public pxcmStatus OnSetupStreams(PXCMCapture.Device device, PXCMCapture.StreamType type) {
			calls.add(type.toString());
			return OK;
		}
		public pxcmStatus OnNextDevice(PXCMCapture.Device device) {
			calls.add("next");
			return OK;
		}
	}

	@Test
	public void streamsTheSceneInEachStreamsSize() {
		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		assertNotNull(sm.QuerySession());
		assertEquals(OK, sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_COLOR, 320, 240, 60));
		assertEquals(OK, sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_DEPTH, 160, 120));
		assertEquals(OK, sm.Init());
		assertTrue(sm.IsConnected());
		for (int n = 0; n < 3; n++) {
			assertEquals(OK, sm.AcquireFrame(true));
			PXCMCapture.Sample sample = sm.QuerySample();
			assertNull(sample.ir);
			PXCMImage.ImageInfo info = sample.color.QueryInfo();
			assertEquals(320, info.width);
			assertEquals(PXCMImage.PixelFormat.PIXEL_FORMAT_RGB32, info.format);
			// Time stamps count 10,000,000 per second, so frame n of the 60 fps color stream is
			// due at n*10000000/60 (frame 2 at 333333), and depth at its 30 fps default.
			assertEquals(n * 10000000L / 60, sample.color.QueryTimeStamp(), 1);
			assertEquals(n * 10000000L / 30, sample.depth.QueryTimeStamp(), 1);
			assertEquals(PXCMCapture.StreamType.STREAM_TYPE_DEPTH, sample.depth.QueryStreamType());
			// the dome's centre moves a hundredth of the width a frame
			short[] mm = depth(sample.depth);
			// Row 60 of the 160x120 depth holds 450 mm at column 40 + 160n/100, which is columns
			// 40, 41 and 43 for frames 0 to 2.
			assertEquals(450, mm[60 * 160 + 40 + 160 * n / 100]);
			assertEquals(1500, mm[5 * 160 + 150]);
			sm.ReleaseFrame();
			// After ReleaseFrame the sample no longer holds images.
			assertNull(sm.QuerySample().depth);
		}
		sm.Close();
		assertFalse(sm.IsConnected());
		sm.close();
	}

	@Test
	public void callsTheHandlerAndTheModulesUntilAnError() throws Exception {
		PXCMSenseManager sm = PXCMSession.CreateInstance().CreateSenseManager();
		sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_DEPTH, 160, 120);
		assertEquals(OK, sm.Enable3DSeg());
		assertNotNull(sm.Query3DSeg());
		Handler handler = new Handler();
		handler.stopAfter = 3;
		assertEquals(OK, sm.Init(handler));
		// Streaming blocks until the third OnNewSample returns an error, and that error becomes
		// the result.
		assertEquals(pxcmStatus.PXCM_STATUS_EXEC_ABORTED, sm.StreamFrames(true));
		assertEquals(3, handler.samples);
		String seg = " " + PXCM3DSeg.CUID;
		// Only the first two samples reach the module, since the third is aborted, and the error
		// is reported through OnStatus.
		assertEquals(List.of("connect true", "profile" + seg, "processed" + seg + " 640", "processed" + seg + " 640",
				"status PXCM_STATUS_EXEC_ABORTED"), handler.calls);

		// a paused module skips frames
		sm.PauseSegmentation(true);
		assertEquals(OK, sm.AcquireFrame(true));
		// While segmentation is paused its sample has no depth. After resuming, one more processed
		// call brings the log to 6 lines.
		assertNull(sm.QuerySample(PXCM3DSeg.CUID).depth);
		sm.ReleaseFrame();
		sm.PauseSegmentation(false);
		assertEquals(OK, sm.AcquireFrame(true));
		assertEquals(160, sm.QuerySample(PXCM3DSeg.CUID).depth.QueryInfo().width);
		sm.ReleaseFrame();
		assertEquals(6, handler.calls.size());

		handler.stopAfter = 0;
		// With false, StreamFrames returns at once and streams in the background; the loop waits
		// for ten samples.
		assertEquals(OK, sm.StreamFrames(false));
		while (handler.samples < 10)
			Thread.sleep(1);
		sm.Close();
		// Close stops the background streaming: the count no longer grows after it, and the module
		// is gone.
		int samples = handler.samples;
		Thread.sleep(20);
		assertEquals(samples, handler.samples);
		assertEquals(0, sm.QueryModule(PXCM3DSeg.CUID));
		sm.close();
	}

	@Test
	public void locatesAndReadsStreamsThroughTheCaptureManager() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMCaptureManager cm = session.CreateCaptureManager();
		// Restricts the device search by name and the IR stream to 80x60. The request then asks
		// module 1 for depth at 32x24 plus IR.
		cm.FilterByDeviceInfo("Stand-in Camera", "0", 0);
		cm.FilterByStreamProfiles(PXCMCapture.StreamType.STREAM_TYPE_IR, 80, 60, 0);
		PXCMVideoModule.DataDesc desc = new PXCMVideoModule.DataDesc();
		desc.streams.depth.sizeMax = new PXCMSizeI32(32, 24);
		desc.deviceInfo.streams = java.util.EnumSet.of(PXCMCapture.StreamType.STREAM_TYPE_IR);
		assertEquals(OK, cm.RequestStreams(1, desc));
		DeviceHandler handler = new DeviceHandler();
		assertEquals(OK, cm.LocateStreams(handler));
		// Locating creates the one matching device, then sets up its depth and IR streams in that
		// order.
		assertEquals(List.of("Stand-in Camera", "STREAM_TYPE_DEPTH", "STREAM_TYPE_IR"), handler.calls);
		assertEquals(80, cm.QueryImageSize(PXCMCapture.StreamType.STREAM_TYPE_IR).width);
		assertNotNull(cm.QueryCapture());

		cm.SetMask(PXCMCapture.StreamType.STREAM_TYPE_DEPTH);
		PXCMCapture.Sample sample = new PXCMCapture.Sample();
		sample.depth = new PXCMImage();
		sample.ir = new PXCMImage();
		PXCMSyncPoint sp = new PXCMSyncPoint();
		// With the mask limited to depth, reading fills only sample.depth, and sample.ir keeps a
		// zero instance. No streams were requested for module 2.
		assertEquals(OK, cm.ReadModuleStreamsAsync(1, sample, sp));
		assertEquals(OK, sp.Synchronize());
		assertEquals(0, sample.ir.instance);
		assertEquals(32 * 24, depth(sample.depth).length);
		sample.depth.close();
		sp.close();
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, cm.ReadModuleStreamsAsync(2, sample, sp));
		assertEquals(OK, cm.EnableDeviceRotation(true));
		assertTrue(cm.IsDeviceRotationEnabled());
		cm.CloseStreams();
		assertNull(cm.QueryDevice());
		// After CloseStreams there is no device, and reading reports DATA_NOT_INITIALIZED.
		assertEquals(pxcmStatus.PXCM_STATUS_DATA_NOT_INITIALIZED, cm.ReadModuleStreamsAsync(0, sample, sp));

		// the one device declined: there is no next one
		handler.create = pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE;
		handler.calls.clear();
		// With no other device, the search calls OnNextDevice once and fails with
		// ITEM_UNAVAILABLE.
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, cm.LocateStreams(handler));
		assertEquals(List.of("Stand-in Camera", "next"), handler.calls);
		assertNull(cm.QueryDevice());
		cm.close();
		session.close();
	}

	@Test
	public void failsWithoutTheDeviceTheStreamsOrTheModule() {
		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		// Init without any enabled stream fails, and AcquireFrame before a successful Init reports
		// DATA_NOT_INITIALIZED. An unknown module id is refused.
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, sm.Init());
		sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_DEPTH);
		assertEquals(pxcmStatus.PXCM_STATUS_DATA_NOT_INITIALIZED, sm.AcquireFrame(true));
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, sm.EnableModule(12345, new PXCMSession.ImplDesc()));
		assertNull(sm.QuerySample(12345).depth);
		sm.QueryCaptureManager().FilterByDeviceInfo("no such camera", null, 0);
		// A device filter that matches nothing makes Init fail and leaves the manager
		// disconnected.
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, sm.Init());
		assertFalse(sm.IsConnected());
		sm.close();
	}
}
