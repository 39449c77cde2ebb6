package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Reeb Graph: the PwReeb workshop. */
public class PwReebTest {
	@Test
	public void reebGraphOfLyingTorus() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.torus(8, 6);
		PwReeb reeb = (PwReeb) MenuJob.run(viewer, g, new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_REEB]);
		PwReeb_IP ip = (PwReeb_IP) reeb.getInspector("_IP");
		// the panel starts with the edge distance from vertex 1: its values 0..4 on this torus
		assertEquals(0., reeb.m_val.getMin(), 0.);
		assertEquals(4., reeb.m_val.getMax(), 0.);

		// a height function in the plane of the torus, slightly tilted to part equal values
		reeb.m_function.setExpression("u+0.01*v+0.001*w");
		reeb.m_function.update(reeb.m_function);
		// minimum, two saddles, maximum
		assertEquals(4, reeb.intervalPartition.length);
		assertEquals(-3., reeb.intervalPartition[0], 1e-12);
		assertEquals(3., reeb.intervalPartition[3], 1e-12);
		ip.actionPerformed(new ActionEvent(ip.m_bReebPolygon, ActionEvent.ACTION_PERFORMED, ""));
		PgPolygonSet graph = reeb.m_graph;
		assertTrue(Arrays.asList(viewer.getDisplay().getGeometries()).contains(graph));
		// one node at each critical level and between them, two between the saddles: a graph with one loop
		assertEquals(8, graph.getNumVertices());
		assertEquals(8, graph.getNumPolygons());
		// the level set at 0.5 cuts the torus in two circles
		reeb.m_val.setValue(0.5);
		reeb.update(reeb.m_val);
		assertEquals(2, reeb.m_isoCurves.getNumPolygons());
		reeb.cancel();
		assertEquals(1, viewer.getDisplay().getGeometries().length);
		viewer.getFrame().dispose();
	}

	@Test
	public void isocurveSpacingFollowsTheRangeOfANegativeFunction() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.torus(8, 6);
		PwReeb reeb = (PwReeb) MenuJob.run(viewer, g, new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_REEB]);
		// values -13..-7, all below zero
		reeb.m_function.setExpression("u-10+0.01*v+0.001*w");
		reeb.m_function.update(reeb.m_function);
		// all isocurves, half a unit apart
		reeb.m_showCurves = 3;
		reeb.update(reeb.m_discr);
		assertTrue(reeb.m_isoCurves.getNumPolygons() > 10);
		reeb.cancel();
		viewer.getFrame().dispose();
	}
}
