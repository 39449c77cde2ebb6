/*
 * Checks that the smoothing workshop flattens a grid whose inner vertices alternate 0.02 up and
 * down, measuring noise as the sum of absolute heights. The run happens first through the
 * workshop's running loop and then through one implicit step, and the boundary row must stay in
 * place. A last test checks that scaling by volume reaches a target volume.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Smooth Surfaces: the PwSmooth workshop. */
public class PwSmoothTest {
	/** Grid whose inner vertices go up and down by 0.02. */
	static PgElementSet noisyGrid() {
		// grid(6) has 7 vertices per row, so vertex (i,j) has index 7j+i; only i and j in 1..5
		// change, and the border keeps z = 0.
		PgElementSet g = PwTestMeshes.grid(6);
		for (int j = 1; j < 6; j++)
			for (int i = 1; i < 6; i++)
				g.getVertex(7 * j + i).m_data[2] = (i + j) % 2 == 0 ? 0.02 : -0.02;
		return g;
	}
	/**
	 * For the noisy grid, 25 inner vertices each at height 0.02 in absolute value give a noise of
	 * 25 * 0.02 = 0.5.
	 */
	static double noise(PgElementSet g) {
		double s = 0.;
		for (int i = 0; i < g.getNumVertices(); i++)
			s += Math.abs(g.getVertex(i).m_data[2]);
		return s;
	}

	@Test
	public void smoothNoisySquare() throws InterruptedException {
		PvViewer viewer = new PvViewer();
		PgElementSet g = noisyGrid();
		PwSmooth smoother = (PwSmooth) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_SMOOTHING]);
		double before = noise(g);
		smoother.setMaxNumLoops(20);
		smoother.start();
		// Polls up to 200 times at 50 ms, about 10 seconds, until the run is no longer running and
		// has stopped.
		for (int t = 0; t < 200 && (smoother.isRunning() || !smoother.isStopped()); t++)
			Thread.sleep(50);
		assertTrue(smoother.isStopped());
		double after = noise(g);
		assertTrue(before + " -> " + after, after < 0.5 * before);
		for (int i = 0; i < 7; i++) {	// the boundary stays
			// Row j = 0 holds vertices 0..6 at x = i/6 and y = 0.
			assertEquals(i / 6., g.getVertex(i).m_data[0], 0.);
			assertEquals(0., g.getVertex(i).m_data[1], 0.);
		}
		// implicit steps smooth as well
		g = noisyGrid();
		smoother.setGeometry(g);
		smoother.useImplicit(true);
		smoother.smoothingStep();
		assertTrue(noise(g) < before);
		viewer.getFrame().dispose();
	}

	@Test
	public void scaleByVolumeShrinksTooLargeGeometry() {
		// volume 8/3
		PgElementSet g = PwModelTest.tetrahedron();
		// The tetrahedron's volume of 8/3 exceeds the target 2, and after scaling its volume must
		// be 2 within 0.1.
		assertTrue(PwSmooth.scaleGeomByVolume(g, 2., .1, 100));
		assertEquals(2., g.getVolume(), .1);
	}
}
