package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.project.PgGeometryIf;
import jv.project.PvPickEvent;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;
import jvx.project.PjWorkshop_Dialog;

/** Mark Items within a Sphere: the PwMarkWithSphere workshop. */
public class PwMarkWithSphereTest {
	static String marked(PgElementSet g) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < g.getNumVertices(); i++)
			if (g.hasTagVertex(i, 1))
				s.append(i);
		return s.toString();
	}
	static void radius(PwMarkWithSphere sphere, double r) {
		sphere.m_Radius.setValue(r);
		sphere.m_Radius.update(sphere.m_Radius);
	}
	static void check(PwMarkWithSphere_IP ip, java.awt.Checkbox box, boolean state) {
		box.setState(state);
		ip.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	@Test
	public void markWithSphere() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.flatGrid();	// square [-1,1]^2, centre vertex 4
		g.makeElementNormals();
		PwMarkWithSphere sphere = (PwMarkWithSphere) MenuJob.run(viewer, g,
			new PgPointSet_Menu().m_pointSetMethod[PgPointSet_Menu.MTHD_MARK_WITH_SPHERE]);
		PwMarkWithSphere_IP ip = (PwMarkWithSphere_IP) sphere.getInspector("_IP");
		PjWorkshop_Dialog dialog = (PjWorkshop_Dialog) ip.getParent();
		assertEquals(2, viewer.getDisplay().getGeometries().length);	// the sphere is shown

		// a pick at the centre (the display's pick has no normal) puts the sphere there; radius a
		// quarter of the diameter marks the centre
		sphere.pickInitial(new PvPickEvent(g, 0, 4, new PdVector(0, 0, 0), null, null));
		assertEquals("4", marked(g));
		// its three great circles lie on the sphere
		for (int i = 0; i < sphere.m_circle.getNumVertices(); i++)
			assertEquals(Math.sqrt(8.) / 4., sphere.m_circle.getVertex(i).length(), 1e-9);
		radius(sphere, 1.);
		assertEquals("13457", marked(g));
		// elements whose vertices are all marked: the two triangles 1-5-4 and 3-4-7, all with a larger sphere
		check(ip, ip.m_cMarkElements, true);
		for (int i = 0; i < 8; i++)
			assertEquals(i == 3 || i == 4, g.hasTagElement(i, 1));
		radius(sphere, 1.5);
		for (int i = 0; i < 8; i++)
			assertTrue(g.hasTagElement(i, 1));
		check(ip, ip.m_cMarkElements, false);
		assertFalse(g.hasTagElement(0, 1));
		// inverted: the outside is marked
		radius(sphere, 1.);
		check(ip, ip.m_cInvert, true);
		assertEquals("0268", marked(g));
		radius(sphere, 1.2);
		assertEquals("0268", marked(g));
		check(ip, ip.m_cInvert, false);
		assertEquals("13457", marked(g));
		// a second pick at a corner adds to the selection
		check(ip, ip.m_cAddToSelection, true);
		radius(sphere, 0.5);
		sphere.pickInitial(new PvPickEvent(g, 7, 8, new PdVector(1, 1, 0), null, null));
		assertEquals("134578", marked(g));

		// the split button cuts the mesh at the sphere: the outside part becomes a new geometry
		check(ip, ip.m_cAddToSelection, false);
		sphere.setCenter(new PdVector(0, 0, 0));
		ip.actionPerformed(new ActionEvent(ip.m_bSplit, ActionEvent.ACTION_PERFORMED, ""));
		PgGeometryIf[] shown = viewer.getDisplay().getGeometries();
		assertEquals(3, shown.length);
		PgElementSet outside = (PgElementSet) shown[2];
		assertEquals(4., outside.getArea() + g.getArea(), 1e-9);
		for (int i = 0; i < outside.getNumVertices(); i++)
			assertTrue(outside.getVertex(i).length() >= 0.5 - 1e-9);

		// ok closes: the marks stay, the sphere goes from the display and picks no longer reach it
		dialog.setVisible(false);
		sphere.ok();
		assertEquals(2, viewer.getDisplay().getGeometries().length);
		dialog.dispose();
		viewer.getFrame().dispose();
	}

	@Test
	public void clipAtSphere() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.flatGrid();
		viewer.addGeometry(g);
		PwMarkWithSphere sphere = new PwMarkWithSphere();
		sphere.setGeometry(g);
		sphere.setDisplay(viewer.getDisplay());
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(sphere);
		PwMarkWithSphere_IP ip = (PwMarkWithSphere_IP) sphere.getInspector("_IP");
		sphere.setCenter(new PdVector(0, 0, 0));
		radius(sphere, 0.5);
		// the clip button keeps the inside of the sphere
		ip.actionPerformed(new ActionEvent(ip.m_bClip, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(6, g.getNumElements());
		for (int i = 0; i < g.getNumVertices(); i++)
			assertTrue(g.getVertex(i).length() <= 0.5 + 1e-9);
		// the cancel button of the workshop removes all marks
		sphere.markVertices();
		assertTrue(g.hasTagVertex(0, 1));
		sphere.cancel();
		assertEquals("", marked(g));
		dialog.dispose();
		viewer.getFrame().dispose();
	}
}
