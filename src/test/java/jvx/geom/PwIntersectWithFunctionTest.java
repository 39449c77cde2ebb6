/*
 * Tests the function-level intersection workshop three ways: through the menu with its panel, and
 * twice on a bare workshop given a geometry with setGeometry. The first test moves the level
 * slider and presses Split, checking that the default function u*u+v*v+w*w cuts the flat grid
 * along a circle and that Split divides the mesh into a " -" inside part and a " +" outside part
 * without losing area. The other two call intersect with element cutting turned off, and clip at
 * the plane u = 0.5, without any viewer.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.project.PgGeometryIf;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Intersect with Function: the PwIntersectWithFunction workshop. */
public class PwIntersectWithFunctionTest {
	@Test
	public void intersectWithSphereAndSplit() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.flatGrid();	// square [-1,1]^2, centre vertex 4
		PwIntersectWithFunction iwf = (PwIntersectWithFunction) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_INTERSECT_WITH_FUNCTION]);
		PwIntersectWithFunction_IP ip = (PwIntersectWithFunction_IP) iwf.getInspector("_IP");
		assertEquals("u*u+v*v+w*w", iwf.getFunction());
		assertEquals(0., iwf.m_level.getMin(), 1e-12);
		assertEquals(2., iwf.m_level.getMax(), 1e-12);
		// on opening, the default level 0.2 already cuts the mesh around the centre
		assertEquals(0.2, iwf.m_level.getValue(), 1e-12);
		// The default level 0.2 already yields six intersection polygons when the workshop opens,
		// before any slider change.
		assertEquals(6, iwf.getIntersection().getNumPolygons());

		// the level slider at 0.25 cuts the mesh along the circle of radius 0.5
		iwf.m_level.setValue(0.25);
		// Passing the slider itself to update is what makes the workshop recompute the cut that
		// the following assertions inspect.
		iwf.m_level.update(iwf.m_level);
		// Cutting only subdivides elements, so the area of the square [-1,1]^2 stays 2*2 = 4.
		assertEquals(4., g.getArea(), 1e-12);
		PgPolygonSet cut = iwf.getIntersection();
		int onCircle = 0;
		for (int i = 0; i < cut.getNumPolygons(); i++)
			for (int k = 0; k < cut.getPolygon(i).getSize(); k++) {
				// On the plane w = 0 the level 0.25 means u*u+v*v = 0.25, so every cut vertex lies
				// at distance sqrt(0.25) = 0.5 from the centre.
				assertEquals(0.5, cut.getVertex(cut.getPolygon(i).getEntry(k)).length(), 1e-6);
				onCircle++;
			}
		// Each of the six segments contributes its two end vertices: 6*2 = 12.
		assertEquals(12, onCircle);	// six segments around the centre

		// the split button puts the part above the level into a new geometry of the display
		ip.actionPerformed(new ActionEvent(ip.m_bSplit, ActionEvent.ACTION_PERFORMED, ""));
		PgGeometryIf[] shown = viewer.getDisplay().getGeometries();
		assertEquals(2, shown.length);
		PgElementSet outside = (PgElementSet) shown[1];
		assertTrue(outside.getName().endsWith(" +"));
		assertTrue(g.getName().endsWith(" -"));
		// Inside and outside parts together must still cover the whole square.
		assertEquals(4., g.getArea() + outside.getArea(), 1e-9);
		assertEquals(6, g.getNumElements());
		for (int i = 0; i < outside.getNumVertices(); i++)
			assertTrue(outside.getVertex(i).length() >= 0.5 - 1e-9);
		for (int i = 0; i < g.getNumVertices(); i++)
			assertTrue(g.getVertex(i).length() <= 0.5 + 1e-9);
		SwingUtilities.getWindowAncestor(ip).dispose();
		viewer.getFrame().dispose();
	}

	@Test
	public void intersectWithoutCuttingElements() {
		PgElementSet g = PwTestMeshes.flatGrid();
		PwIntersectWithFunction iwf = new PwIntersectWithFunction();
		iwf.setGeometry(g);
		// With cutting off the mesh keeps its elements; the intersection is still six two-point
		// segments on the circle.
		iwf.m_bCutElements[0] = false;
		iwf.setLevel(0.25);
		iwf.intersect();
		PgPolygonSet cut = iwf.getIntersection();
		assertEquals(6, cut.getNumPolygons());
		for (int i = 0; i < cut.getNumPolygons(); i++) {
			assertEquals(2, cut.getPolygon(i).getSize());
			for (int k = 0; k < 2; k++)
				assertEquals(0.5, cut.getVertex(cut.getPolygon(i).getEntry(k)).length(), 1e-6);
		}
	}

	@Test
	public void clipAtPlane() {
		PgElementSet g = PwTestMeshes.flatGrid();
		PwIntersectWithFunction iwf = new PwIntersectWithFunction();
		iwf.setGeometry(g);
		// keep the part above the level x = 0.5
		iwf.setFunction("u");
		iwf.setLevel(0.5);
		// clip(true) keeps the side where u is at least 0.5: the strip 0.5 <= x <= 1 over -1 <= y
		// <= 1, area 0.5*2 = 1.
		iwf.clip(true);
		assertEquals(1., g.getArea(), 1e-9);
		for (int i = 0; i < g.getNumVertices(); i++)
			assertTrue(g.getVertex(i).m_data[0] >= 0.5 - 1e-9);
	}
}
