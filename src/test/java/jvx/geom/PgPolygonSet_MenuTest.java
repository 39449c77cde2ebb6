/*
 * Tests three items of the polygon-set Method menu, reached through applyMethod with labels looked
 * up by message number. lineAndSquare gives an open three-vertex polyline at height 5 and a closed
 * square at height 0 whose index list repeats vertex 3 at its end. menu adds the set to the viewer
 * and binds a fresh menu to it. The refine test borrows PgPolygon_MenuTest's helpers to find the
 * non-modal dialog and its refine panel and to press the panel's buttons. One panel then runs
 * Chaikin refinement, coarsening and linear refinement in sequence on the same set.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.project.PgGeometryIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;
import jvx.curve.PgTube;
import jvx.project.PjWorkshop_Dialog;

/** Method menu of a polygon set: Refine/Coarsen Polygons, Make Tube, Join Edges. */
public class PgPolygonSet_MenuTest {
	/** An open polygon 0-1-2 and a closed square 3-4-5-6. */
	static PgPolygonSet lineAndSquare() {
		PgPolygonSet set = new PgPolygonSet(3);
		set.setName("set");
		set.setNumVertices(7);
		set.setVertex(0, 0., 0., 5.);
		set.setVertex(1, 1., 0., 5.);
		set.setVertex(2, 2., 1., 5.);
		set.setVertex(3, 0., 0., 0.);
		set.setVertex(4, 1., 0., 0.);
		set.setVertex(5, 1., 1., 0.);
		set.setVertex(6, 0., 1., 0.);
		set.addPolygon(new PiVector(0, 1, 2));
		// The closed polygon stores its first index again at the end, so it has size 5 for 4
		// distinct vertices.
		set.addPolygon(new PiVector(new int[] {3, 4, 5, 6, 3}));
		return set;
	}
	static PgPolygonSet_Menu menu(PvViewer viewer, PgPolygonSet set) {
		viewer.addGeometry(set);
		PgPolygonSet_Menu menu = new PgPolygonSet_Menu();
		menu.setViewer(viewer);
		menu.init(set);
		return menu;
	}

	@Test
	public void refineCoarsenPolygons() {
		PvViewer viewer = new PvViewer();
		PgPolygonSet set = lineAndSquare();
		// The clone keeps the original positions, which are compared with the coarsened ones
		// below.
		PgPolygonSet orig = (PgPolygonSet) set.clone();
		assertTrue(menu(viewer, set).applyMethod(PsConfig.getMessage(51060)));
		PjWorkshop_Dialog dialog = PgPolygon_MenuTest.openDialog();
		assertNotNull(dialog);
		PwRefinePolygon_IP ip = PgPolygon_MenuTest.panel(dialog);
		assertSame(set, ip.m_wRefinePolygon.getGeometry());

		// Chaikin: the open polygon keeps its ends, the closed one has twice its vertices
		PgPolygon_MenuTest.press(ip, ip.m_bRefine);
		assertEquals(2, set.getNumPolygons());
		// The open polyline grows from 3 to 4 entries. The square grows from 4 distinct vertices
		// to 8, which makes 9 entries with the repeated first.
		assertEquals(4, set.getPolygon(0).getSize());
		assertEquals(9, set.getPolygon(1).getSize());
		assertTrue(set.isClosed(1));
		// The vertex count is the 4 of the polyline plus the 8 distinct ones of the square, so no
		// vertex from before the refinement is left over.
		assertEquals(4 + 8, set.getNumVertices());
		PdVector corner = set.getVertex(set.getPolygon(1).m_data[0]);
		// The first new corner lies a quarter of the way along edge 3-4, from (0,0) towards (1,0),
		// so x = 0.25.
		assertEquals(0.25, corner.m_data[0], 1e-12);
		assertEquals(0., corner.m_data[1], 1e-12);
		// coarsening gives back the polygons
		PgPolygon_MenuTest.press(ip, ip.m_bCoarsen);
		assertEquals(7, set.getNumVertices());
		assertEquals(3, set.getPolygon(0).getSize());
		assertEquals(5, set.getPolygon(1).getSize());
		for (int p = 0; p < 2; p++)
			for (int i = 0; i < set.getPolygon(p).getSize(); i++)
				assertEquals(0., PdVector.dist(set.getVertex(set.getPolygon(p).m_data[i]),
					orig.getVertex(orig.getPolygon(p).m_data[i])), 1e-12);
		// linear refinement inserts the edge midpoints
		ip.m_cRefine.setState(true);
		PgPolygon_MenuTest.press(ip, ip.m_bRefine);
		// The polyline's 2 edges and the square's 4 edges each gain one midpoint: 7 + 2 + 4 = 13.
		assertEquals(7 + 2 + 4, set.getNumVertices());
		// Entry 3 of the refined polyline is the midpoint of (1,0,5) and (2,1,5), whose x is 1.5.
		assertEquals(1.5, set.getVertex(set.getPolygon(0).m_data[3]).m_data[0], 1e-12);
		dialog.dispose();
		viewer.getFrame().dispose();
	}

	@Test
	public void makeTube() {
		PvViewer viewer = new PvViewer();
		PgPolygonSet set = lineAndSquare();
		assertTrue(menu(viewer, set).applyMethod(PsConfig.getMessage(51061)));
		PgGeometryIf sel = viewer.getDisplay().getSelectedGeometry();
		assertTrue(sel instanceof PgTube);
		assertTrue(viewer.getDisplay().containsGeometry(sel));
		PgTube tube = (PgTube) sel;
		int discr = tube.getDiscr().getValue();
		double thick = tube.getThickness().getValue();
		// one ring per polygon entry (the closed square repeats its first), the first around the start
		assertEquals((3 + 5) * discr, tube.getNumVertices());
		for (int j = 0; j < discr; j++)
			assertEquals(thick, PdVector.dist(tube.getVertex(j), set.getVertex(0)), 1e-9);
		viewer.getFrame().dispose();
	}

	@Test
	public void joinEdges() {
		PvViewer viewer = new PvViewer();
		// 0-1-2 and 2-3-4 share vertex 2, 5-6 stands alone
		PgPolygonSet set = new PgPolygonSet(3);
		set.setNumVertices(7);
		for (int i = 0; i < 7; i++)
			set.setVertex(i, i, i % 2, 0.);
		set.addPolygon(new PiVector(0, 1, 2));
		set.addPolygon(new PiVector(2, 3, 4));
		set.addPolygon(new PiVector(5, 6));
		assertTrue(menu(viewer, set).applyMethod(PsConfig.getMessage(51062)));
		assertEquals(2, set.getNumPolygons());
		// The joined chain may be stored at either index, so it is picked by its size of 5.
		int joined = set.getPolygon(0).getSize() == 5 ? 0 : 1;
		PiVector p = set.getPolygon(joined);
		assertEquals(5, p.getSize());
		// a chain from one end to the other through the shared vertex
		int first = p.m_data[0];
		// Either direction of the chain is accepted, starting at 0 or at 4.
		assertTrue(first == 0 || first == 4);
		for (int i = 0; i < 5; i++)
			assertEquals(first == 0 ? i : 4 - i, p.m_data[i]);
		// The lone edge 5-6 shares no vertex with the others, so it stays a separate polygon of
		// size 2.
		assertEquals(2, set.getPolygon(1 - joined).getSize());
		viewer.getFrame().dispose();
	}
}
