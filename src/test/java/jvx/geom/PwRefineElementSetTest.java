/*
 * Exercises the element-set subdivision workshop in two ways: through its panel, by choosing a
 * scheme checkbox and firing Refine or Undo, and through its static refine methods called directly
 * on small meshes. The panel helper builds a workshop around a geometry without any viewer. The
 * refine helper always delivers the item event for the chosen checkbox before it presses Refine.
 * Each test then checks the counts, positions, tags, textures or neighbour links of the refined
 * mesh.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Subdivision workshop as its panel drives it: choose a scheme, press Refine. */
public class PwRefineElementSetTest {
	/**
	 * Builds a workshop on the set with no viewer or menu and creates its panel with newInspector,
	 * so tests that need no display can drive the panel directly.
	 */
	static PwRefineElementSet_IP panel(PgElementSet set) {
		PwRefineElementSet work = new PwRefineElementSet();
		work.setGeometry(set);
		return (PwRefineElementSet_IP) work.newInspector("_IP");
	}

	/**
	 * Setting an AWT checkbox's state in code sends no item event, so the ItemEvent is handed to
	 * the panel by hand before the Refine button's ActionEvent.
	 */
	static void refine(PwRefineElementSet_IP ip, Checkbox scheme) {
		scheme.setState(true);
		ip.itemStateChanged(new ItemEvent(scheme, ItemEvent.ITEM_STATE_CHANGED, scheme, ItemEvent.SELECTED));
		ip.actionPerformed(new ActionEvent(ip.m_bRefine, ActionEvent.ACTION_PERFORMED, "refine"));
	}

	@Test
	public void loopSubdivisionOfTetrahedronAndUndo() {
		PvViewer viewer = new PvViewer();
		PgElementSet set = PwModelTest.tetrahedron();
		// Running the menu method opens the workshop on the set inside the viewer, and its panel
		// is then fetched under the same "_IP" key.
		PwRefineElementSet work = (PwRefineElementSet) MenuJob.run(viewer, set,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_REFINE]);
		PwRefineElementSet_IP ip = (PwRefineElementSet_IP) work.getInspector("_IP");
		refine(ip, ip.m_cLoop);
		// One Loop step on the tetrahedron: 4 old vertices plus one on each of its 6 edges gives
		// 10, and each of the 4 triangles splits into 4, giving 16.
		assertEquals(10, set.getNumVertices());
		assertEquals(16, set.getNumElements());
		// old vertex of valence 3: 7/16 of itself plus 3/16 of each neighbour
		PdVector v = set.getVertex(0);
		for (int k = 0; k < 3; k++)
			assertEquals(.25, v.m_data[k], 1e-12);
		// edge points: 3/8 of the edge ends plus 1/8 of the opposite corners, here (+-0.5,0,0) etc.
		for (int i = 4; i < 10; i++) {
			PdVector p = set.getVertex(i);
			// Summing the absolute coordinates to 0.5 lets one check cover every axis and sign the
			// six edge points can take.
			assertEquals(.5, Math.abs(p.m_data[0]) + Math.abs(p.m_data[1]) + Math.abs(p.m_data[2]), 1e-12);
		}
		// The panel's list holds one entry for the one refinement performed.
		assertEquals(1, ip.m_list.getItemCount());

		// Undo brings back the original tetrahedron: 4 vertices, 4 elements, and vertex 0 again at
		// x = 1.
		ip.actionPerformed(new ActionEvent(ip.m_bUndo, ActionEvent.ACTION_PERFORMED, "undo"));
		assertEquals(4, set.getNumVertices());
		assertEquals(4, set.getNumElements());
		assertEquals(1., set.getVertex(0).m_data[0], 0.);
		viewer.getFrame().dispose();
	}

	@Test
	public void rivaraBisectsTheEdgeOppositeTheFirstCornerOfMarkedTriangles() {
		PgElementSet set = PwLocalButterflyTest.fan();
		// centre first: the edge to bisect is the outer edge of each triangle
		for (int i = 0; i < 4; i++)
			set.setElement(i, 4, i, (i + 1) % 4);
		set.makeNeighbour();
		PwRefineElementSet_IP ip = panel(set);
		// Only triangle 0 is marked, so only its outer edge is bisected: one new vertex 5 and one
		// extra element, giving 6 vertices and 5 elements.
		set.setTagElement(0, 1);
		refine(ip, ip.m_cRivara);
		assertEquals(5, set.getNumElements());
		assertEquals(6, set.getNumVertices());
		assertEquals(.5, set.getVertex(5).m_data[0], 0.);
		assertEquals(0., set.getVertex(5).m_data[1], 0.);
		// both halves keep the mark, the unmarked neighbours stay whole and unmarked
		assertTrue(set.hasTagElement(0, 1) && set.hasTagElement(4, 1));
		assertTrue(!set.hasTagElement(1, 1));
		// The neighbour links must still agree after the split, and the element areas must still
		// sum to 1, since bisection only cuts triangles into pieces.
		assertTrue(set.checkNeighbour(false));
		double area = 0.;
		for (int e = 0; e < set.getNumElements(); e++)
			area += set.getAreaOfElement(e);
		assertEquals(1., area, 1e-12);
	}

	@Test
	public void barycentricRefinementCarriesElementTexturesToTheSons() {
		PgElementSet set = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}}, new int[][] {{0, 1, 2}});
		// texture coordinates of each corner equal its position
		set.setElementTexture(0, new PdVector[] {new PdVector(0., 0.), new PdVector(1., 0.), new PdVector(0., 1.)});
		// The corner textures equal the corner positions, so each son's corner texture must match
		// its vertex's x and y when the textures are carried along with the new vertices.
		PwRefineElementSet.refineBarycentric(set);
		assertEquals(6, set.getNumElements());
		for (int e = 0; e < 6; e++)
			for (int k = 0; k < 3; k++) {
				PdVector v = set.getVertex(set.getElement(e).m_data[k]);
				PdVector t = set.getElementTexture(e)[k];
				assertEquals(v.m_data[0], t.m_data[0], 1e-12);
				assertEquals(v.m_data[1], t.m_data[1], 1e-12);
			}
	}

	@Test
	public void sqrt2RefinementLinksThePiecesOfAnOppositelyOrientedPair() {
		// both triangles list the shared edge 1-2 opposite their vertex 0, in the same direction
		PgElementSet set = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 1, 0}},
			new int[][] {{0, 1, 2}, {3, 1, 2}});
		// The two triangles that share edge 1-2 become 4. Each neighbour entry that is not
		// negative must point to another element, and that element must list this one back.
		PwRefineElementSet.refineSqrt2(set);
		assertEquals(4, set.getNumElements());
		for (int e = 0; e < 4; e++)
			for (int k = 0; k < 3; k++) {
				int n = set.getNeighbour(e).m_data[k];
				if (n < 0)
					continue;
				assertTrue(n != e);
				boolean back = false;
				for (int m = 0; m < 3; m++)
					back |= set.getNeighbour(n).m_data[m] == e;
				assertTrue(back);
			}
	}
}
