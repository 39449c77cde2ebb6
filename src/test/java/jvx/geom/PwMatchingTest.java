/*
 * Runs the triangle pairing workshop through its panel on a 3x3 grid of 18 triangles. Match pairs
 * triangles and Quadrangulate merges each pair into a quad; the first run allows single triangles
 * on the boundary, the second, with that checkbox cleared on a fresh grid, must pair every
 * triangle.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Pairing of Triangles: the PwMatching workshop. */
public class PwMatchingTest {
	static void press(PwMatching_IP ip, Object button) {
		ip.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
	}

	@Test
	public void pairTrianglesToQuads() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.grid(3);
		PwMatching match = (PwMatching) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_MATCH_TRIANGLES]);
		PwMatching_IP ip = (PwMatching_IP) match.getInspector("_IP");
		// by default triangles at the boundary may stay single; the holes closed meanwhile are opened again
		PwBoundary.makeBoundary(g);
		press(ip, ip.m_bMatch);
		assertEquals(18, g.getNumElements());
		assertEquals(1, g.getNumBoundaries());
		assertEquals(13, g.getBoundaries()[0].getNumVertices());
		press(ip, ip.m_bQuadrangulate);
		int quads = 0;
		for (int i = 0; i < g.getNumElements(); i++) {
			if (g.getElement(i).getSize() == 4)
				quads++;
			else
				assertTrue(g.getNeighbour(i).getIndexOf(-1) >= 0);
		}
		// Each quad stands for two triangles and each single for one, so 2*quads + singles must
		// give back the 18 triangles.
		assertEquals(18, 2 * quads + g.getNumElements() - quads);
		assertEquals(1., g.getArea(), 1e-12);
		assertTrue(g.checkNeighbour(true));

		// pairing inside only: all 18 triangles become nine quads filling the square
		g = PwTestMeshes.grid(3);
		// The same workshop and panel are reused; setGeometry points them at the new grid.
		match.setGeometry(g);
		ip.m_cSingleToBoundary.setState(false);
		press(ip, ip.m_bMatch);
		press(ip, ip.m_bQuadrangulate);
		// All 18 triangles paired: 18/2 = 9 quads.
		assertEquals(9, g.getNumElements());
		assertEquals(4, g.getDimOfElements());
		assertEquals(1., g.getArea(), 1e-12);
		assertTrue(g.checkNeighbour(true));
		viewer.getFrame().dispose();
	}
}
