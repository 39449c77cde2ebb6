package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Conforming and non-conforming forms of a mesh: PnConjugate. */
public class PnConjugateTest {
	@Test
	public void nonConformingAfterConformingToFull() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.grid(1);	// unit square, elements {0,1,3} and {0,3,2}
		String[] item = new PgElementSet_Menu().m_elementSetMethod;
		assertNull(MenuJob.run(viewer, g, item[PgElementSet_Menu.MTHD_CONFORMING_TO_FULL]));
		assertEquals(6, g.getNumVertices());
		assertNull(MenuJob.run(viewer, g, item[PgElementSet_Menu.MTHD_NON_CONFORMING]));
		// one vertex per edge of the square; the diagonal is one vertex of both elements, at its midpoint
		assertFalse(g.isConforming());
		assertEquals(5, g.getNumVertices());
		int mid = g.getElement(0).m_data[1];
		assertEquals(mid, g.getElement(1).m_data[2]);
		assertEquals(0., PdVector.dist(g.getVertex(mid), new PdVector(0.5, 0.5, 0.)), 1e-12);
		viewer.getFrame().dispose();
	}
}
