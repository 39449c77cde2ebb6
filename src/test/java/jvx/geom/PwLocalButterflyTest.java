/*
 * Runs adaptive subdivision through its panel on a four-triangle fan: one triangle is tagged,
 * Refine is pressed, and the test checks element and vertex counts, the position of the first new
 * vertex, neighbour consistency, total area and flatness.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Adaptive subdivision as its panel runs it: mark triangles, press Refine. */
public class PwLocalButterflyTest {
	/** Unit square split at its centre into four triangles. */
	static PgElementSet fan() {
		PgElementSet set = new PgElementSet(3);
		set.setNumVertices(5);
		set.setVertex(0, 0., 0., 0.);
		set.setVertex(1, 1., 0., 0.);
		set.setVertex(2, 1., 1., 0.);
		set.setVertex(3, 0., 1., 0.);
		set.setVertex(4, .5, .5, 0.);
		set.setNumElements(4);
		set.setDimOfElements(3);
		for (int i = 0; i < 4; i++)
			set.setElement(i, i, (i + 1) % 4, 4);
		// Neighbours are built here so the refined mesh can be checked with checkNeighbour
		// afterwards.
		set.makeNeighbour();
		return set;
	}

	@Test
	public void refineSplitsMarkedTrianglesAndKeepsTheMesh() {
		PvViewer viewer = new PvViewer();
		PgElementSet set = fan();
		PwLocalButterfly work = (PwLocalButterfly) MenuJob.run(viewer, set,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_LOCAL_BUTTERFLY]);
		PwLocalButterfly_IP ip = (PwLocalButterfly_IP) work.getInspector("_IP");
		// Only triangle (0, 1, 4) is tagged; the counts below show the split spreading to the
		// other triangles.
		set.setTagElement(0, 1);
		ip.actionPerformed(new ActionEvent(ip.m_bRefine, ActionEvent.ACTION_PERFORMED, "refine"));

		// the split spreads over the fan, each spoke gets its midpoint
		assertEquals(12, set.getNumElements());
		assertEquals(9, set.getNumVertices());
		// Vertex 5 is the midpoint of spoke 1-4: ((1+0.5)/2, (0+0.5)/2) = (0.75, 0.25).
		assertEquals(.75, set.getVertex(5).m_data[0], 1e-12);
		assertEquals(.25, set.getVertex(5).m_data[1], 1e-12);
		assertTrue(set.checkNeighbour(false));
		double area = 0.;
		for (int e = 0; e < set.getNumElements(); e++)
			area += set.getAreaOfElement(e);
		// The refined triangles must still tile the unit square, area 1.
		assertEquals(1., area, 1e-12);
		for (int v = 0; v < set.getNumVertices(); v++)
			assertEquals(0., set.getVertex(v).m_data[2], 1e-12);
		viewer.getFrame().dispose();
	}
}
