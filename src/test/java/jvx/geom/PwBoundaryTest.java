/*
 * Tests a workshop that tags sharp boundary vertices of an element set and turns its boundary into
 * closed polygons with shape constraints. Each test takes the square annulus or the closed
 * tetrahedron from PwTestMeshes. It opens the workshop through the element set's method menu in a
 * viewer, or builds it directly, then checks vertex tag 1 on the annulus's eight corners, the
 * number of boundaries and each polygon's constraint shape. The GUI tests dispose the inspector
 * window and viewer frame they open.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Make Boundary Polygons: the PwBoundary workshop. */
public class PwBoundaryTest {
	@Test
	public void makeBoundaryPolygonsWithConstraints() {
		PgElementSet g = PwTestMeshes.annulus();
		PvViewer viewer = new PvViewer();
		PwBoundary work = (PwBoundary) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_MAKE_BOUNDARY]);
		// the corners of the outer square have 90 degrees, those of the inner 270: all are corners below 120
		for (int i = 0; i < 8; i++)
			assertTrue(g.hasTagVertex(i, 1));
		// A corner angle of 60 leaves none of the eight vertices tagged; update is passed the
		// angle field, as the panel would pass it.
		work.setCornerAngle(60.);
		work.update(work.m_cornerAngle);
		for (int i = 0; i < 8; i++)
			assertFalse(g.hasTagVertex(i, 1));

		work.ok();
		// Each square gives a closed polygon of 5 entries, because index 4 repeats the first of
		// the four corners.
		assertEquals(2, g.getNumBoundaries());
		for (PgBndPolygon b : g.getBoundaries()) {
			assertTrue(b.isClosed());
			assertEquals(5, b.getNumVertices());
			assertEquals(b.getVertexInd().getEntry(0), b.getVertexInd().getEntry(4));
			assertTrue(b.getBndConstraint().hasShape(5));	// plane
		}
		SwingUtilities.getWindowAncestor(work.getInspector("_IP")).dispose();
		viewer.getFrame().dispose();
	}

	@Test
	public void closeRemovesCornerMarks() {
		PgElementSet g = PwTestMeshes.annulus();
		PwBoundary work = new PwBoundary();
		work.setGeometry(g);
		// setGeometry alone, with no viewer, already tags the corners.
		assertTrue(g.hasTagVertex(0, 1));
		work.close();
		for (int i = 0; i < 8; i++)
			assertFalse(g.hasTagVertex(i, 1));
	}

	@Test
	public void bentBoundaryIsNoPlane() {
		PgElementSet g = PwTestMeshes.annulus();
		// Lifting vertex 2 to z=1 bends the boundary that holds it out of its plane.
		g.getVertex(2).m_data[2] = 1.;
		PwBoundary.makeBoundary(g);
		assertEquals(2, g.getNumBoundaries());
		PgBndPolygon[] b = g.getBoundaries();
		// The boundary that holds vertex 2 is found by lookup, so nothing rests on the order of
		// the boundary array.
		int outer = b[0].getVertexInd().getIndexOf(2) >= 0 ? 0 : 1;
		PwBoundary.makeBoundaryConstraint(g, outer, 0.001, 0.001);
		PwBoundary.makeBoundaryConstraint(g, 1 - outer, 0.001, 0.001);
		// With both tolerances at 0.001, the bent polygon gets shape 3 and the flat one keeps
		// shape 5.
		assertTrue(b[outer].getBndConstraint().hasShape(3));
		assertTrue(b[1 - outer].getBndConstraint().hasShape(5));
		PgElementSet t = PwTestMeshes.tetra();
		PwBoundary.makeBoundary(t);
		assertFalse(t.hasBoundary());
	}

	@Test
	public void closedMeshHasNoBoundaryPolygons() {
		PgElementSet t = PwTestMeshes.tetra();
		PvViewer viewer = new PvViewer();
		PwBoundary work = (PwBoundary) MenuJob.run(viewer, t,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_MAKE_BOUNDARY]);
		work.ok();
		assertEquals(0, t.getNumBoundaries());
		SwingUtilities.getWindowAncestor(work.getInspector("_IP")).dispose();
		viewer.getFrame().dispose();
	}
}
