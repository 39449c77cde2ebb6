package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ItemEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Modelling workshop as its panel drives it, and the dual grid. */
public class PwModelTest {
	/** Regular tetrahedron with outward oriented faces. */
	static PgElementSet tetrahedron() {
		PgElementSet set = new PgElementSet(3);
		set.setNumVertices(4);
		set.setVertex(0, 1., 1., 1.);
		set.setVertex(1, 1., -1., -1.);
		set.setVertex(2, -1., 1., -1.);
		set.setVertex(3, -1., -1., 1.);
		set.setNumElements(4);
		set.setDimOfElements(3);
		set.setElement(0, 0, 1, 2);
		set.setElement(1, 0, 3, 1);
		set.setElement(2, 0, 2, 3);
		set.setElement(3, 1, 3, 2);
		set.makeNeighbour();
		return set;
	}

	/** Choose a modelling type in the panel as a click on its checkbox does. */
	static void choose(PwModel_IP ip, java.awt.Checkbox box) {
		box.setState(true);
		ip.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
	}

	@Test
	public void panelAppliesShrinkThenTruncateToTheSavedGeometry() {
		PvViewer viewer = new PvViewer();
		PgElementSet set = tetrahedron();
		PwModel model = (PwModel) MenuJob.run(viewer, set,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_MODELING]);
		PwModel_IP ip = (PwModel_IP) model.getInspector("_IP");

		// shrink by 0.9: every face gets its own corners, pulled toward its centroid
		assertEquals(4, set.getNumElements());
		assertEquals(12, set.getNumVertices());
		PdVector c = new PdVector(1. / 3, 1. / 3, -1. / 3);
		PdVector corner = set.getVertex(set.getElement(0).m_data[0]);
		assertEquals(.9 * 1. + .1 * c.m_data[0], corner.m_data[0], 1e-12);
		assertEquals(.9 * 1. + .1 * c.m_data[2], corner.m_data[2], 1e-12);

		// truncate with caps, ratio 0.3, starts again from the tetrahedron
		choose(ip, ip.m_cTruncateFill);
		assertEquals(PwModel.TRUNCATEFILL, model.getModelingType());
		assertEquals(8, set.getNumElements());
		assertEquals(12, set.getNumVertices());
		int hexagons = 0;
		for (int e = 0; e < 8; e++)
			if (set.getElement(e).getSize() == 6)
				hexagons++;
		assertEquals(4, hexagons);
		// each new vertex sits 0.3 along an edge of the tetrahedron: 0.7*v + 0.3*w
		for (int v = 0; v < 12; v++) {
			PdVector p = set.getVertex(v);
			for (int k = 0; k < 3; k++)
				assertTrue(Math.abs(Math.abs(p.m_data[k]) - 1.) < 1e-12 || Math.abs(Math.abs(p.m_data[k]) - .4) < 1e-12);
		}
		viewer.getFrame().dispose();
	}

	@Test
	public void dualOfTetrahedronIsTetrahedronOfFaceCentroids() {
		PvViewer viewer = new PvViewer();
		PgElementSet set = tetrahedron();
		assertNull(MenuJob.run(viewer, set, new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_DUAL]));
		assertEquals(4, set.getNumVertices());
		assertEquals(4, set.getNumElements());
		for (int e = 0; e < 4; e++)
			assertEquals(3, set.getElement(e).getSize());
		// vertex e is the centroid of old face e; face 0 was (0,1,2)
		PdVector v = set.getVertex(0);
		assertEquals(1. / 3, v.m_data[0], 1e-12);
		assertEquals(1. / 3, v.m_data[1], 1e-12);
		assertEquals(-1. / 3, v.m_data[2], 1e-12);
		assertTrue(set.checkNeighbour(false));
		viewer.getFrame().dispose();
	}

	@Test
	public void snubTruncateGivesCornersTheColorOfTheVertexTheyMoveTo() {
		PgElementSet set = tetrahedron();
		java.awt.Color[] col = {java.awt.Color.red, java.awt.Color.green, java.awt.Color.blue, java.awt.Color.yellow};
		PdVector[] old = new PdVector[4];
		for (int v = 0; v < 4; v++) {
			old[v] = PdVector.copyNew(set.getVertex(v));
			set.setVertexColor(v, col[v]);
		}
		// depth 0, sharpness 1: corner k of a face moves onto the face's next vertex
		PwModel.snubTruncate(set, 0., 1.);
		int checked = 0;
		for (int n = 0; n < set.getNumVertices(); n++)
			for (int v = 0; v < 4; v++)
				if (PdVector.subNew(set.getVertex(n), old[v]).length() < 1e-12) {
					assertEquals(col[v], set.getVertexColor(n));
					checked++;
				}
		assertEquals(12, checked);
	}

	@Test
	public void rhombiTruncateColorsTheBoundaryCutPoints() {
		PgElementSet set = PwTestMeshes.quads(2);
		for (int v = 0; v < set.getNumVertices(); v++)
			set.setVertexColor(v, java.awt.Color.red);
		PwModel.rhombiTruncate(set, .5, .25);
		for (int n = 0; n < set.getNumVertices(); n++)
			assertEquals(java.awt.Color.red, set.getVertexColor(n));
	}
}
