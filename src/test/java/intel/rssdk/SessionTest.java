/*
 * Tests session-level queries: the version, implementation lookup, the coordinate system, closing
 * created objects, and the statuses returned for requests that cannot be served. QueryImpl takes a
 * template and an index into its matches, and returns ITEM_UNAVAILABLE past the last one.
 */
package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

public class SessionTest {
	@Test
	public void listsAndCreatesImplementations() {
		PXCMSession session = PXCMSession.CreateInstance();
		assertEquals("10.0", session.QueryVersion().toString());

		PXCMSession.ImplDesc templ = new PXCMSession.ImplDesc();
		templ.group = EnumSet.of(PXCMSession.ImplGroup.IMPL_GROUP_OBJECT_RECOGNITION);
		templ.subgroup = EnumSet.of(PXCMSession.ImplSubgroup.IMPL_SUBGROUP_FACE_ANALYSIS);
		PXCMSession.ImplDesc desc = new PXCMSession.ImplDesc();
		// The template matches on group and subgroup. The only match, index 0, is the face module.
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, session.QueryImpl(templ, 0, desc));
		assertEquals(PXCMFaceModule.CUID, desc.cuids[0]);
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, session.QueryImpl(templ, 1, desc));

		int n = 0;
		// A null template matches every implementation. Counting up until the first failure
		// expects 17.
		while (session.QueryImpl(null, n, desc).isSuccessful())
			n++;
		assertEquals(17, n);

		// The default is the rear system, and setting the front system replaces it.
		assertEquals(EnumSet.of(PXCMSession.CoordinateSystem.COORDINATE_SYSTEM_REAR_DEFAULT), session.QueryCoordinateSystem());
		EnumSet<PXCMSession.CoordinateSystem> front = EnumSet.of(PXCMSession.CoordinateSystem.COORDINATE_SYSTEM_FRONT_DEFAULT);
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, session.SetCoordinateSystem(front));
		assertEquals(front, session.QueryCoordinateSystem());
		session.close();
	}

	@Test
	public void releasesWhatItCreatesOnce() {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMPowerState power = session.CreatePowerManager();
		assertNotNull(power.QueryInstance(PXCMPowerState.CUID));
		// Closing a second time must not throw.
		power.close();
		power.close();
		session.close();
	}

	@Test
	public void reportsWhatItCannotDo() throws Exception {
		PXCMSession session = PXCMSession.CreateInstance();
		PXCMSession.ImplDesc templ = new PXCMSession.ImplDesc();
		templ.friendlyName = "No Such Module";
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, session.QueryImpl(templ, 0, new PXCMSession.ImplDesc()));
		assertEquals(pxcmStatus.PXCM_STATUS_ITEM_UNAVAILABLE, session.CreateImpl(templ, PXCMImage.CUID, new PXCMBase()));
		assertEquals(pxcmStatus.PXCM_STATUS_FILE_READ_FAILED, session.LoadImplFromFile("no/such/module.so"));
		File module = File.createTempFile("module", ".so");
		// The temp file exists but is empty, and loading it still returns NO_ERROR.
		assertEquals(pxcmStatus.PXCM_STATUS_NO_ERROR, session.LoadImplFromFile(module.getPath()));
		// Asking for two rear coordinate systems at once is a conflict.
		assertEquals(pxcmStatus.PXCM_STATUS_COORDINATE_SYSTEM_CONFLICT, session.SetCoordinateSystem(EnumSet.of(
				PXCMSession.CoordinateSystem.COORDINATE_SYSTEM_REAR_DEFAULT, PXCMSession.CoordinateSystem.COORDINATE_SYSTEM_REAR_OPENCV)));
		module.delete();
		session.close();
	}
}
