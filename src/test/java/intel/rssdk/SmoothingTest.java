/*
 * Tests the one-, two- and three-dimensional smoothers and the older data smoothing interface by
 * feeding in sample sequences and checking each output. Every smoother keeps state between calls,
 * so outputs depend on the order of the samples until Reset clears it. Smoothers come from a
 * session through CreateImpl, and are closed before their session.
 */
package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class SmoothingTest {
	/**
	 * Feeds in[i] in order and compares each result with out[i], so the smoother's history carries
	 * across the loop.
	 */
	static void assertSmooths(PXCMSmoother.Smoother1D s, float[] in, float... out) {
		for (int i = 0; i < in.length; i++)
			assertEquals(out[i], s.SmoothValue(in[i]), 1e-5f, "sample " + i);
	}

	static PXCMSmoother smoother(PXCMSession session) {
		PXCMSmoother smoother = new PXCMSmoother();
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, session.CreateImpl(smoother));
		return smoother;
	}

	@Test
	public void smootherAveragesTheLastSamples() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMSmoother smoother = smoother(session);
		// Equal weights average up to the last three samples: 1, (1 + 2) / 2 = 1.5, 2, and then (2
		// + 3 + 4) / 3 = 3 once the oldest sample drops out.
		assertSmooths(smoother.Create1DWeighted(new float[] { 1, 1, 1 }), new float[] { 1, 2, 3, 4 }, 1, 1.5f, 2, 3);
		smoother.close();
		session.close();
	}

	@Test
	public void dataSmoothingAddsAndGetsSamples() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMBase base = new PXCMBase();
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, session.CreateImpl(PXCMDataSmoothing.CUID, base));
		PXCMDataSmoothing smoothing = (PXCMDataSmoothing)base.QueryInstance(PXCMDataSmoothing.CUID);
		// A window of 3, fed through AddSample and read through GetSample, gives the same outputs
		// as above.
		PXCMDataSmoothing.Smoother1D s = smoothing.Create1DWeighted(3);
		float[] out = { 1, 1.5f, 2, 3 };
		for (int i = 0; i < out.length; i++) {
			assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, s.AddSample(i + 1));
			assertEquals(out[i], s.GetSample(), 1e-5f);
		}
		// The smoother answers for its own interface but not for PXCMSmoother's.
		assertNotNull(s.QueryInstance(PXCMDataSmoothing.Smoother1D.CUID));
		assertNull(s.QueryInstance(PXCMSmoother.Smoother1D.CUID));
		s.close();
		base.close();
		session.close();
	}

	@Test
	public void eachKindFollowsItsFormula() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMSmoother smoother = smoother(session);
		float[] in = { 1, 2, 3, 10 };
		// the newest sample's weight first
		assertSmooths(smoother.Create1DWeighted(new float[] { 3, 1 }), in, 1, 1.75f, 2.75f, 8.25f);
		// changes up to 1.5 move the output by half, a larger one is taken whole
		assertSmooths(smoother.Create1DStabilizer(1.5f, 0.5f), in, 1, 1.5f, 2.25f, 10);
		// With 0.5 each output closes half the gap: 1.5, then 1.5 + 0.75 = 2.25, then 2.25 + 3.875
		// = 6.125.
		assertSmooths(smoother.Create1DQuadratic(0.5f), in, 1, 1.5f, 2.25f, 6.125f);
		// The spring matches the quadratic up to the second sample, then gives 2.5 rather than
		// 2.25.
		assertSmooths(smoother.Create1DSpring(0.5f), in, 1, 1.5f, 2.5f, 6.75f);
		smoother.close();
		session.close();
	}

	@Test
	public void resetForgetsTheHistory() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMSmoother smoother = smoother(session);
		PXCMSmoother.Smoother1D s = smoother.Create1DWeighted(2);
		// A window of 2 gives 1, then 2; after Reset, 7 and 9 give 7 and 8, with nothing left from
		// before.
		assertSmooths(s, new float[] { 1, 3 }, 1, 2);
		s.Reset();
		assertSmooths(s, new float[] { 7, 9 }, 7, 8);
		PXCMSmoother.Smoother1D spring = smoother.Create1DSpring(0.5f);
		assertSmooths(spring, new float[] { 0, 4 }, 0, 2);
		spring.Reset();
		// After Reset the spring starts again from its first sample, so 10 is output unchanged.
		assertSmooths(spring, new float[] { 10, 10 }, 10, 10);
		smoother.close();
		session.close();
	}

	@Test
	public void pointsAreSmoothedPerComponent() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMSmoother smoother = smoother(session);
		// Per component: x moves 0 to 1, within the threshold of 1, so it goes half way to 0.5; y
		// jumps 5 and is taken whole.
		PXCMSmoother.Smoother2D s2 = smoother.Create2DStabilizer(1, 0.5f);
		PXCMPointF32 p = new PXCMPointF32();
		s2.SmoothValue(p);
		p.x = 1;
		p.y = 5;
		PXCMPointF32 out = s2.SmoothValue(p);
		assertEquals(0.5f, out.x);
		assertEquals(5, out.y);

		// With 0.25 each component covers three quarters of the gap from 0: 4 gives 3, -8 gives
		// -6, 12 gives 9.
		PXCMSmoother.Smoother3D s3 = smoother.Create3DQuadratic(0.25f);
		PXCMPoint3DF32 q = new PXCMPoint3DF32();
		s3.SmoothValue(q);
		q.x = 4;
		q.y = -8;
		q.z = 12;
		PXCMPoint3DF32 out3 = s3.SmoothValue(q);
		assertArrayEquals(new float[] { 3, -6, 9 }, new float[] { out3.x, out3.y, out3.z });
		smoother.close();
		session.close();
	}

	@Test
	public void refusesWhatItCannotSmooth() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMSmoother smoother = smoother(session);
		// A zero window, a spring of 2, a negative stabilizer threshold and a null sample are all
		// refused.
		assertNull(smoother.Create1DWeighted(0));
		assertNull(smoother.Create2DSpring(2));
		assertNull(smoother.Create3DStabilizer(-1, 0.5f));
		PXCMBase base = new PXCMBase();
		session.CreateImpl(PXCMDataSmoothing.CUID, base);
		PXCMDataSmoothing.Smoother2D s = ((PXCMDataSmoothing)base.QueryInstance(PXCMDataSmoothing.CUID)).Create2DSpring();
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, s.AddSample(null));
		s.close();
		base.close();
		smoother.close();
		session.close();
	}
}
