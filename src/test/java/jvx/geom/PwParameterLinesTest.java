package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.project.PgGeometryIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Parameter Lines: the PwParameterLines workshop. */
public class PwParameterLinesTest {
	static String line(PgPolygonSet ps, int i) {
		StringBuilder s = new StringBuilder();
		PiVector p = ps.getPolygon(i);
		for (int k = 0; k < p.getSize(); k++) {
			PdVector v = ps.getVertex(p.m_data[k]);
			s.append("(" + (int) v.m_data[0] + "," + (int) v.m_data[1] + ")");
		}
		return s.toString();
	}

	@Test
	public void parameterLinesOfQuadGrid() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.quads(2);
		PwParameterLines plWork = (PwParameterLines) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_PARAMETER_LINES]);
		PwParameterLines_IP ip = (PwParameterLines_IP) plWork.getInspector("_IP");

		// with its boundary made, the grid has the boundary loop and the two middle lines
		ip.actionPerformed(new ActionEvent(ip.m_bGenerateBoundary, ActionEvent.ACTION_PERFORMED, ""));
		ip.actionPerformed(new ActionEvent(ip.m_bGetPolygonSet, ActionEvent.ACTION_PERFORMED, ""));
		PgGeometryIf[] shown = viewer.getDisplay().getGeometries();
		assertEquals(2, shown.length);
		PgPolygonSet lines = (PgPolygonSet) shown[1];
		assertEquals(3, lines.getNumPolygons());
		assertEquals("(0,0)(0,1)(0,2)(1,2)(2,2)(2,1)(2,0)(1,0)(0,0)", line(lines, 0));
		assertEquals("(1,0)(1,1)(1,2)", line(lines, 1));
		assertEquals("(0,1)(1,1)(2,1)", line(lines, 2));
		assertEquals(9, lines.getNumVertices());

		// refining once (it starts again from the grid as it came, without boundary polygons) puts a
		// new vertex into each of the 12 edges, the quads get eight vertices
		ip.actionPerformed(new ActionEvent(ip.m_bRefine, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(21, g.getNumVertices());
		assertEquals(4, g.getNumElements());
		for (int i = 0; i < 4; i++)
			assertEquals(8, g.getElement(i).getSize());
		// the element 0 runs through the new vertices of its edges in order
		PiVector e = g.getElement(0);
		assertEquals(new PdVector(1, 0, 0).toString(), g.getVertex(e.m_data[2]).toString());
		assertEquals(1., g.getVertex(e.m_data[3]).m_data[0], 1e-12);
		assertTrue(g.getVertex(e.m_data[3]).m_data[1] > 0. && g.getVertex(e.m_data[3]).m_data[1] < 1.);
		assertEquals(new PdVector(1, 1, 0).toString(), g.getVertex(e.m_data[4]).toString());
		// elements 0 and 1 share the new vertex of their common edge
		assertTrue(g.getElement(1).getIndexOf(e.m_data[3]) >= 0);
		// a boundary edge is a line of its own: its new vertex is the midpoint
		assertEquals(new PdVector(0.5, 0, 0).toString(), g.getVertex(e.m_data[1]).toString());

		// reset brings back the grid
		plWork.reset();
		assertEquals(9, g.getNumVertices());
		assertEquals(4, g.getElement(0).getSize());
		viewer.getFrame().dispose();
	}
}
