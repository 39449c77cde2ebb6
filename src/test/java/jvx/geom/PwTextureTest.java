/*
 * Checks the texture jobs on small meshes. The distance texture puts in each corner's second
 * coordinate that corner's edge distance minus the least distance in its element. The patch
 * texture gives fixed coordinates per element for triangles and quads. The burned texture lays out
 * each triangle at its true shape, scaled to pixels. The two jobs with no workshop return null
 * from the menu, while Burn Texture returns its workshop.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Texture jobs: Make Distance Texture, Texture per Element (PwTexture statics) and Burn Texture (workshop). */
public class PwTextureTest {
	@Test
	public void distanceTextureFollowsStripes() {
		// the distance from vertex 0 of the grid is max(i,j) edges, diagonals included
		PvViewer viewer = new PvViewer();
		// grid(3) has 4 vertices per row, so vertex v sits at column v%4 and row v/4, and the
		// larger of the two is its distance from vertex 0, since diagonals count as one edge.
		PgElementSet g = PwTestMeshes.grid(3);
		assertNull(MenuJob.run(viewer, g, new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_DIJKSTRA_STRIPES]));
		assertTrue(g.isShowingElementTexture());
		for (int e = 0; e < g.getNumElements(); e++) {
			int[] v = g.getElement(e).m_data;
			int min = Integer.MAX_VALUE;
			for (int k = 0; k < 3; k++)
				min = Math.min(min, Math.max(v[k] % 4, v[k] / 4));
			for (int k = 0; k < 3; k++)
				assertEquals(Math.max(v[k] % 4, v[k] / 4) - min, g.getElementTexture(e)[k].m_data[1], 0.);
		}
		// from a marked vertex, the centre of the grid(2)
		g = PwTestMeshes.grid(2);
		g.setTagVertex(4, 1);
		PwTexture.makeDijkstraTexture(g);
		int[] d = {1, 1, 2, 1, 0, 1, 2, 1, 1};	// the corners 2 and 6 are two edges away
		for (int e = 0; e < g.getNumElements(); e++) {
			int[] v = g.getElement(e).m_data;
			int min = Math.min(d[v[0]], Math.min(d[v[1]], d[v[2]]));
			for (int k = 0; k < 3; k++)
				assertEquals(d[v[k]] - min, g.getElementTexture(e)[k].m_data[1], 0.);
		}
		viewer.getFrame().dispose();
	}

	@Test
	public void texturePerElement() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.tetra();
		// On the tetrahedron, each triangle's third corner gets the texture coordinate (0.5, 1).
		assertNull(MenuJob.run(viewer, g, new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_TEXTURE_PATCH]));
		assertNotNull(g.getTexture());
		for (int e = 0; e < 4; e++) {
			assertEquals(0.5, g.getElementTexture(e)[2].m_data[0], 0.);
			assertEquals(1., g.getElementTexture(e)[2].m_data[1], 0.);
		}
		PgElementSet q = PwTestMeshes.annulus();
		PwTexture.makePatchTexture(q);
		assertTrue(q.isShowingElementTexture());
		for (int e = 0; e < 4; e++) {
			// Each quad of the annulus carries 4 texture coordinates, the fourth one at (1, 1).
			assertEquals(4, q.getElementTexture(e).length);
			assertEquals(1., q.getElementTexture(e)[3].m_data[0], 0.);
			assertEquals(1., q.getElementTexture(e)[3].m_data[1], 0.);
		}
		viewer.getFrame().dispose();
	}

	@Test
	public void burnTextureLaysOutTheTriangles() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.tetra();
		PwTexture work = (PwTexture) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_BURN_TEXTURE]);
		work.setLicSize(100);
		work.burn();
		assertNotNull(g.getTexture().getImage());
		assertTrue(g.isShowingElementTexture());
		// each element is drawn congruent, its longest edge sqrt(2) is 100 pixels
		double[] size = PwTexture.makeElementTextureCoords(g, 100);
		double factor = 100. / Math.sqrt(2.);
		assertEquals(factor, size[0], 1e-9);
		for (int e = 0; e < 4; e++) {
			PdVector[] v = g.getElementVertices(e);
			PdVector[] t = g.getElementTexture(e);
			for (int k = 0; k < 3; k++) {
				assertTrue(t[k].m_data[0] >= 0. && t[k].m_data[0] <= 1. && t[k].m_data[1] >= 0. && t[k].m_data[1] <= 1.);
				double dx = (t[k].m_data[0] - t[(k + 1) % 3].m_data[0]) * size[1];
				double dy = (t[k].m_data[1] - t[(k + 1) % 3].m_data[1]) * size[2];
				// Each edge's pixel length must equal its true length times the factor within 2
				// pixels; for example, a unit edge maps to about 70.7 pixels.
				assertEquals(PdVector.dist(v[k], v[(k + 1) % 3]) * factor, Math.sqrt(dx * dx + dy * dy), 2.);
			}
		}
		viewer.getFrame().dispose();
	}
}
