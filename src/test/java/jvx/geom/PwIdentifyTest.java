package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Identify Vertices and Identify Elements: the PwIdentify workshop with its two panels. */
public class PwIdentifyTest {
	@Test
	public void identifyVertices() {
		// two triangles side by side that do not share their edge: 1~3 and 2~4 coincide
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 0, 0}, {0, 1.001, 0}, {1, 1, 0}},
			new int[][] {{0, 1, 2}, {3, 5, 4}});
		PvViewer viewer = new PvViewer();
		PwIdentify identify = (PwIdentify) MenuJob.run(viewer, g,
			new PgPointSet_Menu().m_pointSetMethod[PgPointSet_Menu.MTHD_IDENTIFY_VERTICES]);
		PwIdentifyVertices_IP ip = (PwIdentifyVertices_IP) identify.getInspector("Vertex Identifier");

		// the default tolerance (0.01 percent of the diameter) marks only the exact pair
		for (int i = 0; i < 6; i++)
			assertEquals("vertex " + i, i == 1 || i == 3, g.hasTagVertex(i, 1));
		// a wider absolute tolerance marks the near pair too
		ip.itemStateChanged(new java.awt.event.ItemEvent(ip.m_cAbsolute, 0, ip.m_cAbsolute, java.awt.event.ItemEvent.SELECTED));
		ip.m_cAbsolute.setState(true);
		ip.m_eps.setValue(0.01);
		ip.m_eps.update(ip.m_eps);
		assertTrue(g.hasTagVertex(2, 1) && g.hasTagVertex(4, 1));
		assertFalse(g.hasTagVertex(0, 1) || g.hasTagVertex(5, 1));

		// the button welds them and removes the marks
		ip.actionPerformed(new ActionEvent(ip.m_bIdentify, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(4, g.getNumVertices());
		assertEquals(2, g.getNumElements());
		for (int i = 0; i < 4; i++)
			assertFalse(g.hasTagVertex(i, 1));
		PiVector a = g.getElement(0), b = g.getElement(1);
		int shared = 0;
		for (int k = 0; k < 3; k++)
			if (b.getIndexOf(a.getEntry(k)) >= 0)
				shared++;
		assertEquals(2, shared);
		// reset brings back the six vertices
		identify.reset();
		assertEquals(6, g.getNumVertices());
		SwingUtilities.getWindowAncestor(ip).dispose();
		viewer.getFrame().dispose();
	}

	@Test
	public void identifyElements() {
		PgElementSet g = PwTestMeshes.flatGrid();
		PvViewer viewer = new PvViewer();
		PwIdentify identify = (PwIdentify) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_IDENTIFY_ELEMENTS]);
		PwIdentifyElements_IP ip = (PwIdentifyElements_IP) identify.getInspector("Element Identifier");

		// the flat star of the centre is marked: the centre vertex and the elements around it
		assertTrue(g.hasTagVertex(4, 1));
		// vertex star mode: the six triangles around the centre become one hexagon
		ip.actionPerformed(new ActionEvent(ip.m_bIdentify, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(3, g.getNumElements());
		int hexagons = 0;
		for (int i = 0; i < 3; i++)
			if (g.getElement(i).getSize() == 6) {
				hexagons++;
				assertTrue(g.getElement(i).getIndexOf(4) < 0);
			}
		assertEquals(1, hexagons);
		assertEquals(4., g.getArea(), 1e-12);

		// edge mode on a fresh grid: each triangle is joined to its first coplanar neighbour not yet
		// taken: 0+3, 1+4, 6+7 become quads, 2 and 5 find none left
		identify.reset();
		assertEquals(8, g.getNumElements());
		ip.m_cEdge.setState(true);
		ip.itemStateChanged(new java.awt.event.ItemEvent(ip.m_cEdge, 0, ip.m_cEdge, java.awt.event.ItemEvent.SELECTED));
		ip.actionPerformed(new ActionEvent(ip.m_bIdentify, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(5, g.getNumElements());
		int[] sizes = new int[5];
		for (int i = 0; i < 5; i++)
			sizes[i] = g.getElement(i).getSize();
		assertEquals("[4, 4, 3, 3, 4]", java.util.Arrays.toString(sizes));
		assertEquals(new PiVector(4, 0, 1, 5).toString(), g.getElement(0).toString());
		// the joined quads keep their neighbours: quad 0 borders triangle 2 and quads 1 and 4
		assertEquals(new PiVector(-1, 2, 4, 1).toString(), g.getNeighbour(0).toString());
		assertEquals(4., g.getArea(), 1e-12);
		SwingUtilities.getWindowAncestor(ip).dispose();
		viewer.getFrame().dispose();
	}

	@Test
	public void bentStarIsNotFlat() {
		// lift the centre: the Gauss curvature there exceeds a small tolerance, nothing is joined
		PgElementSet g = PwTestMeshes.flatGrid();
		g.getVertex(4).m_data[2] = 0.5;
		assertEquals(0, PwIdentify.markFlatRegions(g, 1e-3));
		assertFalse(g.hasTagVertex(4, 1));
		assertEquals(0, PwIdentify.identifyFlatRegions(g, 1e-3));
		assertEquals(8, g.getNumElements());
	}
}
