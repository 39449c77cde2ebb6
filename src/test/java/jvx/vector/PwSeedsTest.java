/*
 * Tests the seeds workshop, opened from the element set menu on small grids with a constant field.
 * The first test finds the point set the workshop adds to the display and checks that every seed
 * lies inside an element of the unit square. It then takes one step and checks that every seed
 * moves only in x, to the right, and not past the boundary. The second test switches the workshop
 * to another grid and checks that the display then holds seeds only on the new one.
 */
package jvx.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.project.PgGeometryIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.geom.PgPointSetOnElementSet;
import jvx.geom.PgElementSet_Menu;
import jvx.geom.PwTestMeshes;
import jvx.project.MenuJob;

/** Seeds: particles spread over the surface and moved along the field. */
public class PwSeedsTest {
	static final double EPS = 1.e-9;

	@Test
	public void seedsFollowConstantField() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = Meshes.grid(4);
		Meshes.addField(g, 0, p -> new PdVector(1., 0., 0.));
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_SEEDS];
		PwSeeds seeds = (PwSeeds) MenuJob.run(viewer, g, label);
		PgPointSetOnElementSet points = null;
		// If the display lists more than one such point set, the last one listed is the one
		// checked.
		for (PgGeometryIf geom : viewer.getDisplay().getGeometries())
			if (geom instanceof PgPointSetOnElementSet)
				points = (PgPointSetOnElementSet) geom;
		assertNotNull(points);
		int n = points.getNumVertices();
		assertEquals(1000, n);
		// every seed lies on the square, inside its element
		PdVector[] before = new PdVector[n];
		for (int i = 0; i < n; i++) {
			PdBary b = points.getVertexBary(i);
			assertTrue(b.m_elementInd >= 0 && b.m_elementInd < g.getNumElements());
			for (int k = 0; k < 3; k++)
				assertTrue(b.m_data[k] >= -EPS);
			// The start position is cloned so that the comparison after the step does not depend
			// on whether the step moves the vertex objects in place.
			before[i] = (PdVector) points.getVertex(i).clone();
			assertTrue(before[i].m_data[0] >= -EPS && before[i].m_data[0] <= 1. + EPS);
			assertEquals(0., before[i].m_data[2], EPS);
		}
		// the Next Step button moves each seed to the right, up to the boundary
		seeds.setTime(null);
		double moved = 0.;
		for (int i = 0; i < n; i++) {
			PdVector p = points.getVertex(i);
			assertEquals(before[i].m_data[1], p.m_data[1], EPS);
			assertTrue(p.m_data[0] >= before[i].m_data[0] - EPS);
			assertTrue(p.m_data[0] <= 1. + EPS);
			moved += p.m_data[0] - before[i].m_data[0];
		}
		// Seeds already at the right edge cannot move, so the test checks the mean over all 1000
		// seeds rather than each seed.
		assertTrue(moved / n > .01);
		PwTestMeshes.close(seeds);
		viewer.getFrame().dispose();
	}

	@Test
	public void newGeometryShowsNewSeeds() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = Meshes.grid(4);
		Meshes.addField(g, 0, p -> new PdVector(1., 0., 0.));
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_SEEDS];
		PwSeeds seeds = (PwSeeds) MenuJob.run(viewer, g, label);
		PgElementSet h = Meshes.grid(3);
		Meshes.addField(h, 0, p -> new PdVector(0., 1., 0.));
		seeds.setGeometry(h);
		// the display shows the seeds on the new surface only
		int onG = 0, onH = 0;
		for (PgGeometryIf geom : viewer.getDisplay().getGeometries())
			if (geom instanceof PgPointSetOnElementSet) {
				// Point sets are matched by the identity of their surface, so a set still on g
				// means the old seeds stayed in the display.
				if (((PgPointSetOnElementSet) geom).getGeometry() == g)
					onG++;
				if (((PgPointSetOnElementSet) geom).getGeometry() == h)
					onH++;
			}
		assertEquals(0, onG);
		assertEquals(1, onH);
		PwTestMeshes.close(seeds);
		viewer.getFrame().dispose();
	}
}
