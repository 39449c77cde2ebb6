/*
 * Runs the simplification workshop from the element-set menu on flat triangulated grids. It checks
 * the element count reached for a target and the topology, area and orientation that remain, and
 * it checks that a target equal to the current count keeps the mesh.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Simplification: the PwSimplify workshop. */
public class PwSimplifyTest {
	@Test
	public void simplifyFlatSquareToTarget() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.grid(8);
		PwSimplify work = (PwSimplify) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_SIMPLIFY]);
		// The target starts at 80 percent of the grid's 8*8*2 = 128 triangles, which in integer
		// arithmetic is 128*80/100 = 102.
		assertEquals(128 * 80 / 100, work.m_targetNumber.getValue());
		work.setEnabledKeepBoundary(true);
		work.m_targetNumber.setValue(40);
		work.update(work.m_targetNumber);
		// simplify returns the new element count, which must match the geometry and land at most 2
		// below the target of 40.
		int num = work.simplify();
		work.update(work);
		assertEquals(num, g.getNumElements());
		assertTrue("" + num, num <= 40 && num >= 38);
		// a disk with the 32 boundary edges kept: V - E + F = 1 and 3F = 2E - 32
		assertEquals(1 + (num + 32) / 2, g.getNumVertices());
		// the square stays: area and orientation of every triangle
		assertEquals(1., g.getArea(), 1e-9);
		for (int i = 0; i < g.getNumElements(); i++) {
			PdVector[] v = g.getElementVertices(i);
			// The z component of (v1-v0)x(v2-v0) is positive when the triangle runs
			// counter-clockwise seen from +z, as every triangle of the grid does.
			assertTrue(PdVector.crossNew(PdVector.subNew(v[1], v[0]), PdVector.subNew(v[2], v[0])).m_data[2] > 0.);
		}
		assertTrue(g.checkNeighbour(true));
		viewer.getFrame().dispose();
	}

	@Test
	public void simplifyToTheCurrentCountKeepsTheMesh() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.grid(4);
		PwSimplify work = (PwSimplify) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_SIMPLIFY]);
		// grid(4) has 2*4*4 = 32 triangles, so a target of 32 calls for no collapse.
		work.m_targetNumber.setValue(32);
		work.update(work.m_targetNumber);
		assertEquals(32, work.simplify());
		assertEquals(32, g.getNumElements());
		viewer.getFrame().dispose();
	}
}
