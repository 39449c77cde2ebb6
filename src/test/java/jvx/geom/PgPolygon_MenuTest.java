package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgPolygon;
import jv.object.PsConfig;
import jv.project.PgGeometryIf;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.curve.PgTube;
import jvx.project.PjWorkshop_Dialog;

/** Method menu of a polygon: Make Tube, Refine/Coarsen Polygon. */
public class PgPolygon_MenuTest {
	/** Closed unit square. */
	static PgPolygon square() {
		PgPolygon p = new PgPolygon(3);
		p.setName("square");
		p.setNumVertices(4);
		p.setVertex(0, 0., 0., 0.);
		p.setVertex(1, 1., 0., 0.);
		p.setVertex(2, 1., 1., 0.);
		p.setVertex(3, 0., 1., 0.);
		p.setClosed(true);
		return p;
	}
	/** The visible workshop dialog the menu opened; it must not be modal. */
	static PjWorkshop_Dialog openDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof PjWorkshop_Dialog && w.isVisible()) {
				assertFalse(((PjWorkshop_Dialog) w).isModal());
				return (PjWorkshop_Dialog) w;
			}
		return null;
	}
	/** The refine panel inside the dialog. */
	static PwRefinePolygon_IP panel(PjWorkshop_Dialog dialog) {
		for (Component c : dialog.getComponents())
			if (c instanceof PwRefinePolygon_IP)
				return (PwRefinePolygon_IP) c;
		return null;
	}
	/** Press a button of the panel. */
	static void press(PwRefinePolygon_IP ip, Object button) {
		ip.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
	}

	@Test
	public void makeTube() {
		PvViewer viewer = new PvViewer();
		PgPolygon polygon = new PgPolygon(3);
		polygon.setNumVertices(3);
		polygon.setVertex(0, 0., 0., 0.);
		polygon.setVertex(1, 2., 0., 0.);
		polygon.setVertex(2, 2., 2., 0.);
		viewer.addGeometry(polygon);
		PgPolygon_Menu menu = new PgPolygon_Menu();
		menu.setViewer(viewer);
		menu.init(polygon);
		assertTrue(menu.applyMethod(PsConfig.getMessage(51061)));

		PgGeometryIf sel = viewer.getDisplay().getSelectedGeometry();
		assertTrue(sel instanceof PgTube);
		assertTrue(viewer.getDisplay().containsGeometry(sel));
		assertTrue(viewer.getDisplay().containsGeometry(polygon));
		PgTube tube = (PgTube) sel;
		int discr = tube.getDiscr().getValue();
		double thick = tube.getThickness().getValue();
		assertTrue(thick > 0.);
		assertEquals(3 * discr, tube.getNumVertices());
		// the end rings lie around the end vertices at the thickness
		for (int j = 0; j < discr; j++) {
			assertEquals(thick, PdVector.dist(tube.getVertex(j), polygon.getVertex(0)), 1e-9);
			assertEquals(thick, PdVector.dist(tube.getVertex(2 * discr + j), polygon.getVertex(2)), 1e-9);
		}
		viewer.getFrame().dispose();
	}

	@Test
	public void refineCoarsenPolygon() {
		PvViewer viewer = new PvViewer();
		PgPolygon polygon = square();
		viewer.addGeometry(polygon);
		PgPolygon_Menu menu = new PgPolygon_Menu();
		menu.setViewer(viewer);
		menu.init(polygon);
		assertTrue(menu.applyMethod(PsConfig.getMessage(51063)));
		PjWorkshop_Dialog dialog = openDialog();
		assertNotNull(dialog);
		PwRefinePolygon_IP ip = panel(dialog);
		assertSame(polygon, ip.m_wRefinePolygon.getGeometry());

		// Chaikin (the default) cuts the corners at a quarter of each edge
		press(ip, ip.m_bRefine);
		assertEquals(8, polygon.getNumVertices());
		assertEquals(0.25, polygon.getVertex(0).m_data[0], 1e-12);
		assertEquals(0.75, polygon.getVertex(1).m_data[0], 1e-12);
		assertEquals(1, ip.m_list.getItemCount());
		assertEquals(PsConfig.getMessage(54175), ip.m_list.getItem(0));
		// coarsening inverts it and takes the step off the list
		press(ip, ip.m_bCoarsen);
		assertEquals(4, polygon.getNumVertices());
		assertEquals(1., polygon.getVertex(2).m_data[0], 1e-12);
		assertEquals(1., polygon.getVertex(2).m_data[1], 1e-12);
		assertEquals(0, ip.m_list.getItemCount());

		// DLG keeps the old vertices and inserts four point vertices
		ip.m_cDLG.setState(true);
		press(ip, ip.m_bRefine);
		press(ip, ip.m_bRefine);
		assertEquals(16, polygon.getNumVertices());
		assertEquals(1., polygon.getVertex(8).m_data[0], 0.);
		assertEquals(1., polygon.getVertex(8).m_data[1], 0.);
		// the edge midpoint overshoots the square: (9*1+9*1-0-0)/16 in x
		assertEquals(1.125, polygon.getVertex(6).m_data[0], 1e-12);
		assertEquals(2, ip.m_list.getItemCount());

		// the dialog's Reset button brings back the square and clears the list
		ip.actionPerformed(new ActionEvent(dialog, 8, ""));
		assertEquals(4, polygon.getNumVertices());
		assertEquals(0., PdVector.dist(polygon.getVertex(3), square().getVertex(3)), 0.);
		assertEquals(0, ip.m_list.getItemCount());
		dialog.dispose();
		viewer.getFrame().dispose();
	}
}
