package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Topology workshop and Split Along Marked Polygon: PwTopology. */
public class PwTopologyTest {
	/** Press a button of the panel. */
	static void press(PwTopology_IP ip, Object button) {
		ip.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
	}
	/** The item with the label in the menu or its submenus, null if there is none. */
	static MenuItem item(Menu menu, String label) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem mi = menu.getItem(i);
			MenuItem found = mi instanceof Menu ? item((Menu) mi, label) : label.equals(mi.getLabel()) ? mi : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void topologyOfTorus() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.torus(6, 5);
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_TOPOLOGY];
		PwTopology work = (PwTopology) MenuJob.run(viewer, g, label);
		// the Method menu shows its item
		assertNotNull(item(viewer.getMethodMenu().getMenu(), label));
		PwTopology_IP ip = (PwTopology_IP) work.getInspector("_IP");

		// the cut graph of a torus: two branch vertices joined by three polygons
		press(ip, ip.m_bGetLoopPolygonSet);
		assertEquals(2, viewer.getDisplay().getGeometries().length);
		PgPolygonSet loops = (PgPolygonSet) viewer.getDisplay().getGeometries()[1];
		assertEquals(3, loops.getNumPolygons());
		int a = loops.getPolygon(0).getFirstEntry(), b = loops.getPolygon(0).getLastEntry();
		for (int i = 0; i < 3; i++) {
			PiVector p = loops.getPolygon(i);
			assertTrue((p.getFirstEntry() == a && p.getLastEntry() == b) || (p.getFirstEntry() == b && p.getLastEntry() == a));
		}
		// strips between two tagged elements: one direct, two across each loop
		g.setTagElement(0, 1);
		g.setTagElement(31, 1);
		press(ip, ip.m_bTestElementStrips);
		PgPolygonSet strips = (PgPolygonSet) viewer.getDisplay().getGeometries()[2];
		assertEquals(7, strips.getNumPolygons());
		// the cut along the loops opens the torus to a disk bounded by each loop twice
		g = PwTestMeshes.torus(6, 5);
		work.setGeometry(g);
		press(ip, ip.m_bCut);
		assertEquals(6, g.getNumBoundaries());
		assertEquals(1, PwCleanMesh.getNumComponents(g));
		viewer.getFrame().dispose();
	}

	@Test
	public void splitAlongMarkedEdges() {
		PgElementSet g = PwTestMeshes.grid(2);
		for (int i = 3; i < 6; i++)
			g.setTagVertex(i, 1);
		PvViewer viewer = new PvViewer();
		assertNull(MenuJob.run(viewer, g, new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_SPLIT_ALONG_POLYGON]));
		assertEquals(12, g.getNumVertices());
		assertEquals(2, PwCleanMesh.getNumComponents(g));
		PgElementSet[] parts = PwCleanMesh.splitIntoComponents(g);
		assertEquals(4, parts[0].getNumElements());
		assertEquals(4, parts[1].getNumElements());
		assertEquals(0.5, parts[0].getArea(), 1e-12);
		assertFalse(PwCleanMesh.getNumNonManifoldVertices(g) > 0);
		viewer.getFrame().dispose();
	}
}
