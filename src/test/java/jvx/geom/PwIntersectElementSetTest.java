package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Boolean Intersection: the PwIntersectElementSet workshop. */
public class PwIntersectElementSetTest {
	/** Press a button of the panel. */
	private static void press(PwIntersectElementSet_IP ip, Object button) {
		ip.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
	}
	/** Sum of the lengths of the edges of the polygons. */
	private static double length(PgPolygonSet ps) {
		double len = 0.;
		for (int p = 0; p < ps.getNumPolygons(); p++) {
			int[] poly = ps.getPolygon(p).m_data;
			for (int i = 0; i + 1 < poly.length; i++)
				len += ps.getVertex(poly[i]).dist(ps.getVertex(poly[i + 1]));
		}
		return len;
	}

	@Test
	public void squareWithPlane() {
		PvViewer viewer = new PvViewer();
		PvDisplayIf display = viewer.getDisplay();
		// the square [-1,1]^2 in the plane x=0, alone in the display
		PgElementSet square = PwTestMeshes.mesh(new double[][] {{0, -1, -1}, {0, 1, -1}, {0, 1, 1}, {0, -1, 1}},
			new int[][] {{0, 1, 2}, {0, 2, 3}});
		square.setName("square");
		// a plane z=0 is offered as knife
		PwIntersectElementSet work = (PwIntersectElementSet) MenuJob.run(viewer, square,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_BOOLEAN_INTERSECTION]);
		assertEquals(2, display.getGeometries().length);
		PwIntersectElementSet_IP ip = (PwIntersectElementSet_IP) work.getInspector("_IP");
		assertEquals(2, ip.m_listPassive.getItemCount());
		assertEquals("square", ip.m_listPassive.getItem(0));
		ip.m_listPassive.select(0);
		ip.m_listActive.select(1);

		// show the intersection: the segment from (0,-1,0) to (0,1,0)
		ip.m_bGetPolygonSet2.setState(true);
		press(ip, ip.m_bIntersect);
		assertEquals(2, square.getNumElements());
		PgPolygonSet ps = null;
		for (PgGeometryIf g : display.getGeometries())
			if (g instanceof PgPolygonSet && g.getName().startsWith(PsConfig.getMessage(45018)))
				ps = (PgPolygonSet) g;
		assertNotNull(ps);
		assertEquals(2., length(ps), 1e-12);
		for (int i = 0; i < ps.getNumVertices(); i++) {
			assertEquals(0., ps.getVertex(i).m_data[0], 1e-12);
			assertEquals(0., ps.getVertex(i).m_data[2], 1e-12);
		}

		// cut the square apart along the plane: six triangles, none crossing z=0
		ip.m_bGetPolygonSet2.setState(false);
		press(ip, ip.m_bIntersect);
		assertEquals(6, square.getNumElements());
		assertEquals(10, square.getNumVertices());
		assertEquals(4., square.getArea(), 1e-12);
		for (int e = 0; e < 6; e++) {
			double lo = 0., hi = 0.;
			for (int v : square.getElement(e).m_data) {
				lo = Math.min(lo, square.getVertex(v).m_data[2]);
				hi = Math.max(hi, square.getVertex(v).m_data[2]);
			}
			assertTrue(lo >= 0. || hi <= 0.);
		}
		// the intersection edges of the working copy lie on the plane
		for (int i = 0; i < work.m_polygonSetXEdges[0].size(); i++) {
			PiVector edge = (PiVector) work.m_polygonSetXEdges[0].elementAt(i);
			for (int v : edge.m_data)
				assertEquals(0., ((PdVector) work.m_vertices[0].elementAt(v)).m_data[2], 1e-12);
		}
		press(ip, ip.m_bSplitToComponents);
		assertEquals(2., square.getArea(), 1e-12);
		assertEquals(4, display.getGeometries().length);

		// cancel brings back the square and removes plane, intersection and component
		Window dialog = SwingUtilities.getWindowAncestor(ip);
		ip.actionPerformed(new ActionEvent(dialog, 1, "cancel"));
		assertEquals(2, square.getNumElements());
		assertEquals(4., square.getArea(), 1e-12);
		assertEquals(1, display.getGeometries().length);
		dialog.dispose();
		viewer.getFrame().dispose();
	}
}
