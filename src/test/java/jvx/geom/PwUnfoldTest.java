/*
 * Checks that the unfold job, started from the element-set menu, lays a tetrahedron flat and then
 * folds it back. The test drives the job's panel with action events for its Unfold and Refold
 * buttons, in that order. After each step it compares every face's edge lengths with a clone taken
 * before the run. It also compares face normals: all parallel when flat, and at the tetrahedron's
 * angle again after refolding.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Unfolding as its panel runs it: press Unfold, then Refold. */
public class PwUnfoldTest {
	/**
	 * Length of the k-th edge of element e, from corner k to the next corner; the modulo wraps the
	 * last corner back to corner 0, so a triangle gives edges 0-1, 1-2 and 2-0.
	 */
	static double edge(PgElementSet set, int e, int k) {
		int[] el = set.getElement(e).m_data;
		return PdVector.dist(set.getVertex(el[k]), set.getVertex(el[(k + 1) % el.length]));
	}

	@Test
	public void unfoldLaysTetrahedronFlatKeepingItsFaces() {
		PgElementSet set = PwModelTest.tetrahedron();
		// The clone keeps the starting edge lengths, because the job moves the vertices of set
		// itself.
		PgElementSet orig = (PgElementSet) set.clone();
		PvViewer viewer = new PvViewer();
		PwUnfold work = (PwUnfold) MenuJob.run(viewer, set,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_UNFOLD]);
		PwUnfold_IP ip = (PwUnfold_IP) work.getInspector("_IP");
		ip.actionPerformed(new ActionEvent(ip.m_bUnfold, ActionEvent.ACTION_PERFORMED, "unfold"));

		assertEquals(1, work.m_numOfParts);
		assertEquals(4, set.getNumElements());
		// every face keeps its edge lengths, and all of them lie in one plane
		for (int e = 0; e < 4; e++)
			for (int k = 0; k < 3; k++)
				assertEquals(edge(orig, e, k), edge(set, e, k), 1e-9);
		set.makeElementNormals();
		PdVector n = set.getElementNormal(0);
		for (int e = 1; e < 4; e++)
			assertEquals(1., Math.abs(PdVector.dot(n, set.getElementNormal(e))), 1e-9);

		ip.actionPerformed(new ActionEvent(ip.m_bRefold, ActionEvent.ACTION_PERFORMED, "refold"));
		for (int e = 0; e < 4; e++)
			for (int k = 0; k < 3; k++)
				assertEquals(edge(orig, e, k), edge(set, e, k), 1e-9);
		// folded back, the faces are no longer coplanar
		set.makeElementNormals();
		// Folded back, faces 0 and 1 meet again at an angle whose normals have dot product -1/3,
		// where the flat layout gave plus or minus 1.
		assertEquals(-1. / 3, PdVector.dot(set.getElementNormal(0), set.getElementNormal(1)), 1e-9);
		// Disposing the viewer's frame keeps the window from outliving the test.
		viewer.getFrame().dispose();
	}
}
