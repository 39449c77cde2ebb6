/*
 * Checks the polygon refine and coarsen schemes, called as statics on single polygons and on
 * polygon sets, and the workshop's control-set replay as its panel drives it. Helpers build a
 * twisted wave polygon and read one polygon of a set back as a vertex or normal array without its
 * repeated closing index. A third helper compares two arrays entry by entry within a distance
 * tolerance. The replay test refines, shows the control set and edits one of its vertices, then
 * expects the set to equal a fresh DFH refinement of the edited control. It then coarsens, hides
 * the control set and resets.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.ItemEvent;

import org.junit.Test;

import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;
import jvx.project.PjWorkshop_Dialog;

/** Refine/Coarsen Polygon(s): the PwRefinePolygon workshop and its schemes. */
public class PwRefinePolygonTest {
	/** Polygon through n points of a wave in space. */
	static PgPolygon wave(int n, boolean closed) {
		// Vertex i lies at (cos i, sin 2i, 0.3 i), so z grows strictly with i and no two vertices
		// coincide.
		PgPolygon p = new PgPolygon(3);
		p.setNumVertices(n);
		for (int i = 0; i < n; i++)
			p.setVertex(i, Math.cos(i), Math.sin(2. * i), 0.3 * i);
		p.setClosed(closed);
		return p;
	}
	/** Vertices (or normals) of polygon k of the set in its order, the closing repetition left out. */
	static PdVector[] along(PgPolygonSet set, int k, boolean normals) {
		PiVector p = set.getPolygon(k);
		// A closed polygon of a set repeats its first index at the end, so that entry is dropped;
		// for example, a closed triangle stored as 0,1,2,0 yields three vectors.
		int n = set.isClosed(k) ? p.getSize() - 1 : p.getSize();
		PdVector[] v = new PdVector[n];
		for (int i = 0; i < n; i++)
			v[i] = normals ? set.getVertexNormal(p.m_data[i]) : set.getVertex(p.m_data[i]);
		return v;
	}
	static void assertSameVectors(PdVector[] a, int na, PdVector[] b) {
		// The second array must hold exactly na entries, while only the first na entries of the
		// first array are read, so the first may be longer.
		assertEquals(na, b.length);
		for (int i = 0; i < na; i++)
			assertEquals("entry " + i, 0., PdVector.dist(a[i], b[i]), 1e-12);
	}

	@Test
	public void dfhRefinesPolygonsOfSetLikeSinglePolygons() {
		// The same wave is refined once as a polygon and once as a one-polygon set made from it,
		// for both the closed and the open case.
		for (boolean closed : new boolean[] {true, false}) {
			PgPolygon p = wave(6, closed);
			p.makeVertexNormals();
			PgPolygonSet set = PgPolygonSet.convert(p);
			PwRefinePolygon.refineDFH(p, PwRefinePolygon.getFourPointMask());
			PwRefinePolygon.refineDFH(set, PwRefinePolygon.getFourPointMask());
			// The closed wave of 6 gains one vertex on each of its 6 edges, 12 in all; the open
			// one ends with 10.
			assertEquals(closed ? 12 : 10, p.getNumVertices());
			assertEquals(p.getNumVertices(), set.getNumVertices());
			// across the closing vertex too, and with the normals of the new vertices in their order
			assertSameVectors(p.getVertices(), p.getNumVertices(), along(set, 0, false));
			assertSameVectors(p.getVertexNormals(), p.getNumVertices(), along(set, 0, true));
		}
		// a mask of odd length is ignored
		PgPolygon p = wave(5, false);
		PwRefinePolygon.refineDFH(p, new PdVector(.25, .5, .25));
		assertEquals(5, p.getNumVertices());
	}

	@Test
	public void chaikinCoarseningRestoresVertexColors() {
		Color[] col = {Color.red, Color.green, Color.blue, Color.yellow, Color.cyan};
		for (boolean closed : new boolean[] {true, false}) {
			PgPolygon p = wave(5, closed);
			// The clone is taken before any refinement so the coarsened positions can be compared
			// against it.
			PgPolygon orig = (PgPolygon) p.clone();
			p.setVertexColors(col);
			PwRefinePolygon.refineChaikin(p);
			// Chaikin doubles the closed polygon from 5 to 10 vertices and gives 8 for the open
			// one; coarsening must then bring back the 5 original positions and colours.
			assertEquals(closed ? 10 : 8, p.getNumVertices());
			PwRefinePolygon.coarsenChaikin(p);
			assertEquals(5, p.getNumVertices());
			assertSameVectors(orig.getVertices(), 5, java.util.Arrays.copyOf(p.getVertices(), 5));
			for (int i = 0; i < 5; i++)
				assertEquals(col[i].getRGB(), p.getVertexColor(i).getRGB());
		}
	}

	@Test
	public void controlPolygonSetReplaysRefinement() {
		PvViewer viewer = new PvViewer();
		PgPolygonSet set = PgPolygonSet_MenuTest.lineAndSquare();
		PgPolygonSet orig = (PgPolygonSet) set.clone();
		viewer.addGeometry(set);
		PwRefinePolygon refine = new PwRefinePolygon();
		refine.setGeometry(set);
		refine.setDisplay(viewer.getDisplay());
		// A non-modal workshop dialog is parented to the workshop and updated from it before the
		// panel is taken from the workshop.
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(refine);
		dialog.update(refine);
		PwRefinePolygon_IP ip = (PwRefinePolygon_IP) refine.getInspector("_IP");

		ip.m_cDFH.setState(true);
		PgPolygon_MenuTest.press(ip, ip.m_bRefine);
		assertEquals(4 + 8, set.getNumVertices());
		// show the control set and move one of its vertices: the refinement is replayed on it
		ip.m_cShowControl.setState(true);
		// As with any AWT checkbox set in code, no item event is sent, so the SELECTED event is
		// passed to the panel by hand.
		ip.itemStateChanged(new ItemEvent(ip.m_cShowControl, ItemEvent.ITEM_STATE_CHANGED, ip.m_cShowControl, ItemEvent.SELECTED));
		PgPolygonSet control = refine.m_controlPolygonSet;
		assertTrue(viewer.getDisplay().containsGeometry(control));
		assertSame(control, viewer.getDisplay().getSelectedGeometry());
		// Raising control vertex 5 to z = 1 and updating the control set is expected to replay the
		// refinement into set.
		control.getVertex(5).m_data[2] = 1.;
		control.update(control);
		// The expected result is a fresh DFH refinement of a clone of the edited control set,
		// compared polygon by polygon for both polygons.
		PgPolygonSet expect = (PgPolygonSet) control.clone();
		PwRefinePolygon.refineDFH(expect, PwRefinePolygon.getFourPointMask());
		for (int k = 0; k < 2; k++)
			assertSameVectors(along(expect, k, false), along(expect, k, false).length, along(set, k, false));
		// The raised control vertex must lift the fourth vertex of the second refined polygon
		// above z = 0.
		assertTrue(along(set, 1, false)[3].m_data[2] > 0.);

		// a coarsening undoes the last refinement in the list
		PgPolygon_MenuTest.press(ip, ip.m_bCoarsen);
		// One coarsening after one refinement empties both the stored sequence and the panel list.
		assertEquals(0, refine.m_refinementSequence.getSize());
		assertEquals(0, ip.m_list.getItemCount());
		// hiding the control set removes it and stops the replay
		ip.m_cShowControl.setState(false);
		ip.itemStateChanged(new ItemEvent(ip.m_cShowControl, ItemEvent.ITEM_STATE_CHANGED, ip.m_cShowControl, ItemEvent.DESELECTED));
		assertFalse(viewer.getDisplay().containsGeometry(control));
		assertSame(set, viewer.getDisplay().getSelectedGeometry());
		// Hiding the control set takes it off the display, selects set again, and removes the
		// workshop as an update listener of the control set.
		assertFalse(control.hasUpdateListener(refine));
		// reset brings back the set and the control set
		refine.reset();
		assertEquals(7, set.getNumVertices());
		assertSameVectors(along(orig, 1, false), 4, along(set, 1, false));
		assertSameVectors(along(orig, 1, false), 4, along(control, 1, false));
		dialog.dispose();
		viewer.getFrame().dispose();
	}

	@Test
	public void chaikinCoarseningOfOneEdgeKeepsItsEndNormals() {
		// An open polygon of two vertices has a single edge, and coarsening must keep both
		// vertices and their normals as they were.
		PgPolygon p = wave(2, false);
		p.setVertexNormals(new PdVector[] {new PdVector(1., 0., 0.), new PdVector(0., 1., 0.)});
		PwRefinePolygon.coarsenChaikin(p);
		assertEquals(2, p.getNumVertices());
		assertSameVectors(new PdVector[] {new PdVector(1., 0., 0.), new PdVector(0., 1., 0.)}, 2, p.getVertexNormals());
	}
}
