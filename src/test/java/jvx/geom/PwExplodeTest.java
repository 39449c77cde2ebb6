/*
 * Tests the explode workshop, which splits each element of the flat grid into its own piece and
 * moves the pieces by an animation time. The first test opens it through the menu and compares
 * edge lengths and element centres at several times with the values at opening and with a clone of
 * the mesh. It then checks that cancel restores the shared vertices. The second test wires the
 * workshop to a viewer by hand and lets the animation run to the end of its interval.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Explode Geometry: the animated PwExplode workshop. */
public class PwExplodeTest {
	/**
	 * Edge length between two vertices, used to check that each piece stays rigid.
	 */
	static double dist(PgElementSet g, int a, int b) {
		return PdVector.subNew(g.getVertex(a), g.getVertex(b)).length();
	}
	/**
	 * Centroid as the mean of the element's vertices, e.g. the sum of three divided by 3 for a
	 * triangle.
	 */
	static PdVector centre(PgElementSet g, int el) {
		PiVector e = g.getElement(el);
		PdVector c = new PdVector(3);
		for (int k = 0; k < e.getSize(); k++)
			c.add(g.getVertex(e.m_data[k]));
		c.multScalar(1. / e.getSize());
		return c;
	}

	@Test
	public void explodeGeometry() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.flatGrid();
		// Cloned before the job runs, so it keeps the shared vertices and positions for
		// comparison.
		PgElementSet orig = (PgElementSet) g.clone();
		PwExplode explode = (PwExplode) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_EXPLODE_ELEMENTSET]);

		// the elements are pieces of their own
		assertEquals(8, g.getNumElements());
		// 8 triangles with 3 own vertices each give 24, so no vertex is shared any more.
		assertEquals(24, g.getNumVertices());
		// Edge lengths and centres at opening are the reference for the checks at later times.
		double[][] edges = new double[8][3];
		PdVector[] start = new PdVector[8];
		for (int i = 0; i < 8; i++) {
			PiVector e = g.getElement(i);
			for (int k = 0; k < 3; k++)
				edges[i][k] = dist(g, e.m_data[k], e.m_data[(k + 1) % 3]);
			start[i] = centre(g, i);
			assertEquals(PdVector.subNew(centre(orig, i), start[i]).length(), 0., 1e-12);
		}
		// the animation's time moves and turns each piece as a rigid body; gravity pulls down in y
		explode.getAnimation().setTime(50.);
		for (int i = 0; i < 8; i++) {
			PiVector e = g.getElement(i);
			for (int k = 0; k < 3; k++)
				assertEquals(edges[i][k], dist(g, e.m_data[k], e.m_data[(k + 1) % 3]), 1e-9);
			PdVector c = centre(g, i);
			// By time 50 each centre has dropped more than 1 in y.
			assertTrue(c.m_data[1] < start[i].m_data[1] - 1.);
			assertTrue(c.m_data[2] >= start[i].m_data[2]);	// thrown off along the upward normal
		}
		// back at time 0 the pieces are in place
		explode.getAnimation().setTime(0.);
		for (int i = 0; i < 8; i++)
			assertEquals(0., PdVector.subNew(centre(g, i), start[i]).length(), 1e-9);
		// cancel stops and brings back the geometry
		explode.getAnimation().setTime(20.);
		explode.cancel();
		// cancel returns to the grid's 9 shared vertices, with vertex 8 back at its original
		// place.
		assertEquals(9, g.getNumVertices());
		assertEquals(0., PdVector.subNew(g.getVertex(8), orig.getVertex(8)).length(), 0.);
		SwingUtilities.getWindowAncestor(explode.getInspector("_IP")).dispose();
		viewer.getFrame().dispose();
	}

	@Test
	public void runningAnimationEnds() throws InterruptedException {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.flatGrid();
		viewer.addGeometry(g);
		PwExplode explode = new PwExplode();
		explode.setGeometry(g);
		explode.setDisplay(viewer.getDisplay());
		explode.reset();
		// The time runs from 0 to 50; the loop waits up to 200 rounds of 20 ms for it to end.
		explode.getAnimation().setTimeInterval(0., 50., 10., 10.);
		explode.getAnimation().start();
		for (int t = 0; t < 200 && explode.getAnimation().isRunning(); t++)
			Thread.sleep(20);
		assertEquals(50., explode.getAnimation().getTime(), 0.);
		// At time 50 the first piece has fallen below y=-2.
		assertTrue(centre(g, 0).m_data[1] < -2.);
		explode.close();
		viewer.getFrame().dispose();
	}
}
