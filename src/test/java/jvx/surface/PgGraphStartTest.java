package jvx.surface;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.viewer.PvViewer;

/** A graph started by its class name shows its domain and walls at once, as its panel says. */
public class PgGraphStartTest {
	@Test
	public void showsDomainAndWalls() {
		PvViewer viewer = new PvViewer();
		PgGraph graph = (PgGraph) viewer.create(PgGraph.class);
		assertTrue(viewer.getDisplay().containsGeometry(graph.m_domain));
		assertTrue(viewer.getDisplay().containsGeometry(graph.m_walls));
		assertTrue(graph.m_domain.isVisible() && graph.m_walls.isVisible());
		viewer.getFrame().dispose();
	}
}
