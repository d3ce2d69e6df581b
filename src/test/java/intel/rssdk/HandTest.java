/*
 * Tests the hand tracking module by feeding it synthetic depth frames and checking the hands it
 * reports, their order and ids, alerts, joints, segmentation and gestures. The constructor binds a
 * hand module to a session and takes its configuration and output. frame() writes one depth image,
 * pushes it through the module's video interface and calls output.Update(), and hand() then reads
 * one hand from that output. Configuration changes reach the output only after ApplyChanges, so
 * tests that change settings call it before feeding frames.
 */
package intel.rssdk;

import static intel.rssdk.PXCMHandData.AccessOrderType.*;
import static intel.rssdk.PXCMHandData.AlertType.*;
import static intel.rssdk.pxcmStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import intel.rssdk.PXCMHandData.*;

public class HandTest {
	/**
	 * Size of every synthetic depth frame; pixel (x, y) sits at index y * W + x in the depth
	 * array.
	 */
	static final int W = 64, H = 48;

	/**
	 * JUnit 5 creates a new instance for each test method, so every test starts with its own
	 * session, module, configuration and output.
	 */
	PXCMSession session = PXCMSession.CreateInstance();
	PXCMHandModule hand = new PXCMHandModule(0, false);
	PXCMHandConfiguration config;
	PXCMHandData output;

	HandTest() {
		// The module is bound to the session first; the configuration and output are then taken
		// from that bound module.
		session.CreateImpl(PXCMHandModule.CUID, hand);
		config = hand.CreateActiveConfiguration();
		output = hand.CreateOutput();
	}

	/* Processes a depth image of a far background and boxes (x, y, w, h, depth each), then updates the output */
	void frame(int... boxes) {
		short[] depth = new short[W * H];
		// Every pixel not covered by a box reads 1500, the far background.
		Arrays.fill(depth, (short) 1500);
		// Boxes are read five ints at a time as x, y, w, h, depth. For example (40, 10, 10, 10,
		// 700) fills rows 10 to 19, and in each row indexes y * W + 40 up to y * W + 50, with 700.
		// A later box overwrites an earlier one where they overlap.
		for (int b = 0; b < boxes.length; b += 5)
			for (int y = boxes[b + 1]; y < boxes[b + 1] + boxes[b + 3]; y++)
				Arrays.fill(depth, y * W + boxes[b], y * W + boxes[b] + boxes[b + 2], (short) boxes[b + 4]);
		PXCMImage.ImageInfo info = new PXCMImage.ImageInfo();
		info.width = W;
		info.height = H;
		info.format = PXCMImage.PixelFormat.PIXEL_FORMAT_DEPTH;
		PXCMCapture.Sample sample = new PXCMCapture.Sample();
		sample.depth = session.CreateImage(info);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		// Pixels are written only between AcquireAccess and ReleaseAccess, and the release happens
		// before the image is processed.
		sample.depth.AcquireAccess(PXCMImage.Access.ACCESS_WRITE, data);
		data.FromShortArray(0, depth);
		sample.depth.ReleaseAccess(data);
		// The raw sample enters through the module's video interface, and both calls must return
		// NO_ERROR. Update is what makes this frame's results readable through output.
		PXCMVideoModule module = (PXCMVideoModule) hand.QueryInstance(PXCMVideoModule.CUID);
		assertEquals(PXCM_STATUS_NO_ERROR, module.ProcessImageAsync(sample, new PXCMSyncPoint()));
		assertEquals(PXCM_STATUS_NO_ERROR, output.Update());
	}

	/**
	 * Reads the hand at index in the given order, and fails the test unless the query returns
	 * NO_ERROR.
	 */
	IHand hand(AccessOrderType order, int index) {
		IHand data = new IHand();
		assertEquals(PXCM_STATUS_NO_ERROR, output.QueryHandData(order, index, data));
		return data;
	}

	@Test
	public void tracksTheSubjectOfTheStandInCamera() {
		// This test uses a sense manager with hand tracking enabled instead of the module built in
		// the constructor, so config and output are replaced by ones taken from sm.QueryHand().
		// The alert is enabled and applied before Init.
		PXCMSenseManager sm = PXCMSenseManager.CreateInstance();
		sm.EnableHand(null);
		config = sm.QueryHand().CreateActiveConfiguration();
		config.EnableAlert(ALERT_HAND_DETECTED);
		config.ApplyChanges();
		output = sm.QueryHand().CreateOutput();
		assertEquals(PXCM_STATUS_NO_ERROR, sm.Init());
		sm.AcquireFrame(true);
		output.Update();
		assertEquals(1, output.QueryNumberOfHands());
		assertTrue(output.IsAlertFired(ALERT_HAND_DETECTED, new AlertData()));
		IHand h = hand(ACCESS_ORDER_BY_ID, 0);
		assertEquals(BodySideType.BODY_SIDE_LEFT, h.QueryBodySide());
		assertEquals("(160.0,240.0)", h.QueryMassCenterImage().toString());
		assertEquals(0.467f, h.QueryMassCenterWorld().z, 1e-3);
		assertEquals("(81,161) 159x159", h.QueryBoundingBoxImage().toString());
		ExtremityData e = new ExtremityData();
		h.QueryExtremityPoint(ExtremityType.EXTREMITY_TOPMOST, e);
		assertEquals("(148.0,161.0,498.0)", e.pointImage.toString());
		JointData j = new JointData();
		for (JointType t : JointType.values()) {
			h.QueryTrackedJoint(t, j);
			// The bounding box starts at (81, 161) and is 159 wide, so its last column is 81 + 159
			// - 1 = 239 and its last row is 319. Every joint must fall inside it, edges included.
			assertTrue(j.positionImage.x >= 81 && j.positionImage.x <= 239 && j.positionImage.y >= 161 && j.positionImage.y <= 319);
		}
		// IContour is an inner class of the hand data, so it is created through the output
		// instance.
		IContour contour = output.new IContour();
		h.QueryContour(0, contour);
		// The array is sized from the contour's own point count before QueryPoints fills it.
		PXCMPointI32[] points = new PXCMPointI32[contour.QuerySize(0)];
		contour.QueryPoints(points);
		assertTrue(contour.IsOuter());
		// The contour's first point has the same x and y as the topmost extremity.
		assertEquals("(148,161)", points[0].toString());
		assertEquals(79, h.QueryPalmRadiusImage());
		sm.Close();
	}

	@Test
	public void ordersHandsAndKeepsTheirIds() {
		// Two boxes: one at x 40 with depth 700, and one at x 5 with depth 500. The box at depth
		// 500 is nearer; it is expected as index 0 near to far and as the left hand, and the box
		// at x 40 as the right hand.
		frame(40, 10, 10, 10, 700, 5, 10, 10, 10, 500);
		IHand near = hand(ACCESS_ORDER_NEAR_TO_FAR, 0);
		int nearId = near.QueryUniqueId(), farId = hand(ACCESS_ORDER_NEAR_TO_FAR, 1).QueryUniqueId();
		assertEquals(BodySideType.BODY_SIDE_LEFT, near.QueryBodySide());
		assertEquals(BodySideType.BODY_SIDE_RIGHT, hand(ACCESS_ORDER_RIGHT_HANDS, 0).QueryBodySide());
		assertEquals(nearId, hand(ACCESS_ORDER_LEFT_HANDS, 0).QueryUniqueId());
		int[] id = new int[1];
		// BY_ID order is ascending, so index 1 of the two hands holds the larger id. Index 2 is
		// past the end and gives ITEM_UNAVAILABLE.
		output.QueryHandId(ACCESS_ORDER_BY_ID, 1, id);
		assertEquals(Math.max(nearId, farId), id[0]);
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, output.QueryHandId(ACCESS_ORDER_BY_ID, 2, id));
		// Only one box at depth 500 remains, moved to x 30. It keeps the near hand's id, and the
		// far hand's id no longer resolves.
		frame(30, 10, 10, 10, 500);
		assertEquals(nearId, hand(ACCESS_ORDER_FIXED, 0).QueryUniqueId());
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, output.QueryHandDataById(farId, new IHand()));
	}

	@Test
	public void firesEnabledAlertsOnChanges() {
		List<String> heard = new ArrayList<>();
		// Each alert is recorded as its label, hand id and frame number.
		config.SubscribeAlert(a -> heard.add(a.label + " " + a.handId + " " + a.frameNumber));
		config.EnableAlert(ALERT_HAND_DETECTED);
		config.EnableAlert(ALERT_HAND_NOT_DETECTED);
		config.EnableAlert(ALERT_HAND_OUT_OF_BORDERS);
		// The alerts are enabled but not yet applied, so this frame fires nothing.
		frame(10, 10, 10, 10, 500);
		assertTrue(heard.isEmpty());
		config.ApplyChanges();
		// After ResetTracking the next frame is expected to be numbered 1, while the hand it finds
		// carries id 2.
		config.ResetTracking();
		// A box at x 0 touches the left edge. This first frame is expected to fire both DETECTED
		// and OUT_OF_BORDERS.
		frame(0, 10, 10, 10, 500);
		frame(10, 10, 10, 10, 500);
		// A frame with no boxes holds only background, so the hand is lost in frame 3.
		frame();
		assertEquals(List.of("ALERT_HAND_DETECTED 2 1", "ALERT_HAND_OUT_OF_BORDERS 2 1", "ALERT_HAND_NOT_DETECTED 2 3"), heard);
		AlertData data = new AlertData();
		assertTrue(output.IsAlertFiredByHand(ALERT_HAND_NOT_DETECTED, 2, data));
		// Fired alerts describe the latest frame only. Just NOT_DETECTED remains, so index 1 is
		// out of range.
		assertEquals(1, output.QueryFiredAlertsNumber());
		assertFalse(output.IsAlertFired(ALERT_HAND_DETECTED, data));
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, output.QueryFiredAlertData(1, data));
	}

	@Test
	public void givesOnlyTheJointsAndImagesThatAreEnabled() {
		// Joint tracking is turned off and segmentation on, and both are applied before the frame.
		config.EnableTrackedJoints(false);
		config.EnableSegmentationImage(true);
		config.ApplyChanges();
		frame(10, 10, 10, 10, 500);
		IHand h = hand(ACCESS_ORDER_BY_ID, 0);
		assertFalse(h.HasTrackedJoints() || h.HasNormalizedJoints());
		assertEquals(PXCM_STATUS_DATA_UNAVAILABLE, h.QueryTrackedJoint(JointType.JOINT_WRIST, new JointData()));
		PXCMImage segmentation = new PXCMImage();
		assertEquals(PXCM_STATUS_NO_ERROR, h.QuerySegmentationImage(segmentation));
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		segmentation.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		byte[] mask = data.ToByteArray(0, W * H);
		// -1 is the byte 0xFF as a signed Java byte, found inside the box at (10, 10). Column 20
		// lies just past the 10-wide box that covers columns 10 to 19.
		assertEquals(-1, mask[10 * W + 10]);
		assertEquals(0, mask[10 * W + 20]);
	}

	@Test
	public void configuresGesturesOfLoadedPacks() {
		config.EnableAllGestures();
		String[] name = new String[1];
		// Every gesture listed by index must be enabled. name[0] ends up holding the last name,
		// which is then disabled.
		for (int i = 0; i < config.QueryGesturesTotalNumber(); i++) {
			config.QueryGestureNameByIndex(i, name);
			assertTrue(config.IsGestureEnabled(name[0]));
		}
		config.DisableGesture(name[0]);
		assertFalse(config.IsGestureEnabled(name[0]));
		// Unknown gesture and pack names both give ITEM_UNAVAILABLE.
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, config.EnableGesture("juggle"));
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, config.LoadGesturePack("juggling"));
		// With no packs loaded the count is 0 and index 0 is unavailable, so a frame fires no
		// gestures.
		config.UnloadAllGesturesPacks();
		assertEquals(0, config.QueryGesturesTotalNumber());
		assertEquals(PXCM_STATUS_ITEM_UNAVAILABLE, config.QueryGestureNameByIndex(0, name));
		config.ApplyChanges();
		frame(10, 10, 10, 10, 500);
		assertEquals(0, output.QueryFiredGesturesNumber());
	}
}
