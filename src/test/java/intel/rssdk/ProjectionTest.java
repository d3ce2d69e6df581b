/*
 * Tests projection between depth pixels, colour pixels and camera space, using a 640x480 colour
 * stream and a 320x240 depth stream. Before each test, stream() starts a sense manager, takes the
 * projection from its device and acquires one frame; the whole-image queries use that frame's
 * sample. close() ends the manager after each test. One test checks every mapping direction and
 * the whole-image maps; the other checks the markers for missing depth and for points behind the
 * camera, and the arguments that are refused.
 */
package intel.rssdk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ProjectionTest {
	static final pxcmStatus OK = pxcmStatus.PXCM_STATUS_NO_ERROR;
	PXCMSenseManager sm;
	PXCMProjection projection;
	PXCMCapture.Sample sample;

	static PXCMPoint3DF32 point(float x, float y, float z) {
		PXCMPoint3DF32 p = new PXCMPoint3DF32();
		p.x = x;
		p.y = y;
		p.z = z;
		return p;
	}

	@BeforeEach
	void stream() {
		sm = PXCMSenseManager.CreateInstance();
		sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_COLOR, 640, 480);
		sm.EnableStream(PXCMCapture.StreamType.STREAM_TYPE_DEPTH, 320, 240);
		sm.Init();
		projection = (PXCMProjection)sm.QueryCaptureManager().QueryDevice().QueryInstance(PXCMProjection.CUID);
		sm.AcquireFrame(true);
		sample = sm.QuerySample();
	}

	@AfterEach
	void close() {
		sm.Close();
		sm.close();
	}

	@Test
	public void mapsBetweenDepthColorAndCamera() {
		// (160, 120) is the centre of the depth image, so it projects onto the camera axis, (0, 0,
		// 1000), keeping its depth.
		PXCMPoint3DF32[] depth = { point(160, 120, 1000), point(10, 20, 800) }, camera = new PXCMPoint3DF32[2];
		assertEquals(OK, projection.ProjectDepthToCamera(2, depth, camera));
		assertEquals("0.0 0.0 1000.0", camera[0].x + " " + camera[0].y + " " + camera[0].z);
		PXCMPointF32[] color = new PXCMPointF32[2], back = new PXCMPointF32[2];
		assertEquals(OK, projection.MapDepthToColor(2, depth, color));
		// Colour coordinates are double the depth coordinates here: the depth centre maps to the
		// colour centre (320, 240), and depth x 10 maps to colour x 20.
		assertEquals("(320.0,240.0)", color[0].toString());
		assertEquals(OK, projection.ProjectCameraToDepth(2, camera, back));
		assertEquals(10, back[1].x, 1e-3);
		assertEquals(20, back[1].y, 1e-3);
		assertEquals(OK, projection.ProjectCameraToColor(2, camera, back));
		assertEquals(20, back[1].x, 1e-3);
		PXCMPoint3DF32[] colorAt = { point(20, 40, 800) };
		// Colour (20, 40) at 800 is where depth (10, 20, 800) lands, so it gives the same camera
		// x. The result overwrites the depth array.
		assertEquals(OK, projection.ProjectColorToCamera(1, colorAt, depth));
		assertEquals(camera[1].x, depth[0].x, 1e-3);

		// the subject's centre is at (80, 120) in depth, 450 mm away
		PXCMPoint3DF32[] vertices = new PXCMPoint3DF32[320 * 240];
		assertEquals(OK, projection.QueryVertices(sample.depth, vertices));
		// Vertices are indexed y * 320 + x. The subject's centre is at depth 450, and the corner
		// holds the 1500 background.
		assertEquals(450, vertices[120 * 320 + 80].z);
		assertEquals(1500, vertices[0].z);
		PXCMPointF32[] uv = new PXCMPointF32[320 * 240], inv = new PXCMPointF32[640 * 480];
		assertEquals(OK, projection.QueryUVMap(sample.depth, uv));
		// UV values are normalised colour coordinates: depth (80, 120) maps to colour (160, 240),
		// which is (160 / 640, 240 / 480) = (0.25, 0.5). The inverse map at colour (160, 240)
		// gives (80 / 320, 120 / 240).
		assertEquals("(0.25,0.5)", uv[120 * 320 + 80].toString());
		assertEquals(OK, projection.QueryInvUVMap(sample.depth, inv));
		assertEquals("(0.25,0.5)", inv[240 * 640 + 160].toString());
		PXCMPointF32[] colorPoint = { new PXCMPointF32() }, depthPoint = new PXCMPointF32[1];
		colorPoint[0].x = 160;
		colorPoint[0].y = 240;
		assertEquals(OK, projection.MapColorToDepth(sample.depth, 1, colorPoint, depthPoint));
		assertEquals("(80.0,120.0)", depthPoint[0].toString());

		// A colour image mapped to depth has the depth width. At the subject's centre it holds the
		// colour pixel found there.
		PXCMImage mapped = projection.CreateColorImageMappedToDepth(sample.depth, sample.color);
		assertEquals(320, mapped.QueryInfo().width);
		PXCMImage.ImageData data = new PXCMImage.ImageData();
		mapped.AcquireAccess(PXCMImage.Access.ACCESS_READ, data);
		assertEquals(0xFFE0B090, data.ToIntArray(0, 320 * 240)[120 * 320 + 80]);
		mapped.ReleaseAccess(data);
		PXCMImage depthToColor = projection.CreateDepthImageMappedToColor(sample.depth, sample.color);
		assertEquals(480, depthToColor.QueryInfo().height);
		// A depth image mapped to colour is 480 high and holds the subject's 450 at the colour
		// point (160, 240).
		assertEquals(450, CaptureTest.depth(depthToColor)[240 * 640 + 160]);
	}

	@Test
	public void marksDepthZeroAndPointsBehindTheCamera() {
		// A depth of 0 means no measurement, and the colour result is (-1, -1). A point with
		// negative camera z gets the same marker.
		PXCMPoint3DF32[] depth = { point(10, 10, 0) };
		PXCMPointF32[] color = new PXCMPointF32[1];
		assertEquals(OK, projection.MapDepthToColor(1, depth, color));
		assertEquals("(-1.0,-1.0)", color[0].toString());
		PXCMPoint3DF32[] behind = { point(100, 100, -500) };
		assertEquals(OK, projection.ProjectCameraToColor(1, behind, color));
		assertEquals("(-1.0,-1.0)", color[0].toString());

		// A newly created image with the depth info has no depth written into it. Its vertices
		// come out all zero, and its UV entries are (-1, -1).
		PXCMImage hole = PXCMSession.CreateInstance().CreateImage(sample.depth.QueryInfo());
		PXCMPoint3DF32[] vertices = new PXCMPoint3DF32[320 * 240];
		assertEquals(OK, projection.QueryVertices(hole, vertices));
		assertEquals(0, Math.abs(vertices[0].x) + Math.abs(vertices[0].y) + vertices[0].z);
		PXCMPointF32[] uv = new PXCMPointF32[320 * 240];
		assertEquals(OK, projection.QueryUVMap(hole, uv));
		assertEquals("(-1.0,-1.0)", uv[5].toString());

		// Each of these is refused: a count of 2 for one-element arrays, a colour image where
		// depth is expected, a UV array of 10 entries, and colour passed as depth.
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, projection.MapDepthToColor(2, depth, color));
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, projection.QueryVertices(sample.color, vertices));
		assertEquals(pxcmStatus.PXCM_STATUS_PARAM_UNSUPPORTED, projection.QueryUVMap(sample.depth, new PXCMPointF32[10]));
		assertNull(projection.CreateColorImageMappedToDepth(sample.color, sample.color));
	}
}
