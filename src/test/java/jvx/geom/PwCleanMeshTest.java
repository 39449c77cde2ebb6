/*
 * Tests the cleaning jobs of the element set's method menu, the static checks of PwCleanMesh and
 * the clean mesh workshop. Each test builds a small mesh with PwTestMeshes and runs an item
 * through menu(). menu() asserts that the job opens no workshop and disposes the viewer frame. The
 * test then checks counts, neighbours, orientation and manifoldness with PwCleanMesh's statics and
 * the local consistent(). The orientability test captures printed output by swapping System.out.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Menu;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.project.PgGeometryIf;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Cleaning jobs of the element set's method menu: PwCleanMesh statics, its workshop, and PuCleanMesh. */
public class PwCleanMeshTest {
	/** Unit square of two triangles; the second one is flipped if bFlip. */
	static PgElementSet square(boolean bFlip) {
		// Element 0 runs the diagonal as 2 to 0. The flipped second triangle 0-3-2 also runs 2 to
		// 0, which makes the square inconsistent; 0-2-3 runs it 0 to 2.
		return PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}},
			new int[][] {{0, 1, 2}, bFlip ? new int[] {0, 3, 2} : new int[] {0, 2, 3}});
	}
	/** Two triangles touching at vertex 0 only. */
	static PgElementSet bowtie() {
		// The only vertex the two triangles share is vertex 0, so it is a non-manifold vertex.
		return PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {-1, 0, 0}, {-1, -1, 0}},
			new int[][] {{0, 1, 2}, {0, 3, 4}});
	}
	/** Whether every inner edge is run through in opposite directions by its two elements. */
	static boolean consistent(PgElementSet g) {
		// Any directed edge found in two different elements makes the mesh inconsistent. For
		// square(true), a=2 in element 0 gives 2 to 0 and b=2 in element 1 gives 2 to 0 as well,
		// so the result is false.
		for (int i = 0; i < g.getNumElements(); i++) {
			int[] e = g.getElement(i).m_data;
			for (int j = 0; j < g.getNumElements(); j++) {
				if (j == i)
					continue;
				int[] f = g.getElement(j).m_data;
				for (int a = 0; a < e.length; a++)
					for (int b = 0; b < f.length; b++)
						if (e[a] == f[b] && e[(a + 1) % e.length] == f[(b + 1) % f.length])
							return false;
			}
		}
		// Also true for an empty mesh or a single element, since no pair is compared.
		return true;
	}

	/** Choose the item of the element set's method menu for the geometry in a viewer; the viewer it was shown in. */
	static PvViewer menu(PgElementSet g, int item) {
		PvViewer viewer = new PvViewer();
		// The frame is disposed here, but the returned viewer still holds its display and menu
		// bar, which splitToComponents inspects.
		assertNull(MenuJob.run(viewer, g, new PgElementSet_Menu().m_elementSetMethod[item]));
		viewer.getFrame().dispose();
		return viewer;
	}

	@Test
	public void removeDegeneratedElements() {
		// Element {0,2,2} names vertex 2 twice and is the degenerate one; the two others remain.
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}},
			new int[][] {{0, 1, 2}, {0, 2, 2}, {0, 2, 3}});
		menu(g, PgElementSet_Menu.MTHD_REMOVE_DEGENERATE_ELEMENTS);
		assertEquals(2, g.getNumElements());
		assertTrue(PwCleanMesh.checkManifold(g, true));
	}

	@Test
	public void makeOrientationFlipsTheOddTriangle() {
		PgElementSet g = square(true);
		assertFalse(consistent(g));
		menu(g, PgElementSet_Menu.MTHD_MAKE_ORIENTATION);
		assertTrue(consistent(g));
		// Element 0 still starts 0, 1, so the second triangle is the one that was turned.
		assertEquals(0, g.getElement(0).m_data[0]);	// the first element keeps its orientation
		assertEquals(1, g.getElement(0).m_data[1]);
		assertTrue(g.checkNeighbour(true));

		// Two faces of the closed tetrahedron are inverted and the neighbours are rebuilt before
		// the job runs.
		PgElementSet t = PwTestMeshes.tetra();
		t.getElement(2).invert();
		t.getElement(3).invert();
		t.makeNeighbour();
		menu(t, PgElementSet_Menu.MTHD_MAKE_ORIENTATION);
		assertTrue(consistent(t));
		assertTrue(t.getVolume() != 0.);
	}

	@Test
	public void checkOrientability() {
		PgElementSet g = square(true);
		assertTrue(PwCleanMesh.isOrientatable(g));
		assertTrue(PwCleanMesh.isOrientatable(PwTestMeshes.tetra()));
		// Moebius strip of six triangles: a strip of three quads glued with a twist
		PgElementSet m = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {0, 1, 0}, {1, 1, 1}, {2, 1, 0}},
			new int[][] {{0, 1, 4}, {0, 4, 3}, {1, 2, 5}, {1, 5, 4}, {2, 3, 0}, {2, 0, 5}});
		// Each edge lies in at most two triangles, so the strip is a manifold that still fails the
		// orientability check.
		assertEquals(0, PwCleanMesh.getNumNonManifoldEdges(m));
		assertFalse(PwCleanMesh.isOrientatable(m));
		// the menu item tells it
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			menu(m, PgElementSet_Menu.MTHD_CHECK_ORIENTABILITY);
		} finally {
			// Restored in finally, so later output reaches the console even if the job throws.
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("Geometry is not orientable"));
	}

	@Test
	public void splitToComponents() {
		// One triangle near the origin and a square of two triangles at x 5 to 6 share no vertex.
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {5, 0, 0}, {6, 0, 0}, {5, 1, 0}, {6, 1, 0}},
			new int[][] {{0, 1, 2}, {3, 4, 5}, {4, 6, 5}});
		assertEquals(2, PwCleanMesh.getNumComponents(g));
		// the geometry keeps the first component, the second is shown beside it and listed in the Geometry menu
		PvViewer viewer = menu(g, PgElementSet_Menu.MTHD_SPLIT_TO_COMPONENTS);
		PgGeometryIf[] parts = viewer.getDisplay().getGeometries();
		assertEquals(2, parts.length);
		// Menu 1 of the menu bar is the Geometry menu; its second item carries the new geometry's
		// name.
		Menu geometries = viewer.getFrame().getMenuBar().getMenu(1);
		assertEquals(2, geometries.getItemCount());
		assertEquals(parts[1].getName(), geometries.getItem(1).getLabel());
		assertSame(g, parts[0]);
		assertEquals(1, g.getNumElements());
		PgElementSet second = (PgElementSet) parts[1];
		assertEquals(2, second.getNumElements());
		// The second part's first vertex has x=5, so the square, not the triangle, went to the new
		// geometry.
		assertEquals(5., second.getVertex(second.getElement(0).m_data[0]).m_data[0], 0.);
		assertEquals(1, PwCleanMesh.splitIntoComponents(PwTestMeshes.tetra()).length);
	}

	@Test
	public void removeDuplicateElements() {
		// {1,2,0} repeats {0,1,2} cyclically, and {2,1,0} and {3,2,0} are reversed copies, so only
		// two triangles survive.
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}},
			new int[][] {{0, 1, 2}, {1, 2, 0}, {0, 2, 3}, {2, 1, 0}, {3, 2, 0}});
		menu(g, PgElementSet_Menu.MTHD_REMOVE_MULTIPLE_ELEMENTS);
		assertEquals(2, g.getNumElements());
		assertTrue(g.checkNeighbour(true));
		// The two kept triangles are neighbours across the diagonal 0-2.
		assertEquals(1, g.getNeighbour(0).m_data[1]);
	}

	@Test
	public void splitNonManifoldVertices() {
		PgElementSet g = bowtie();
		assertEquals(1, PwCleanMesh.getNumNonManifoldVertices(g));
		assertFalse(PwCleanMesh.checkManifold(g, true));
		menu(g, PgElementSet_Menu.MTHD_MAKE_MANIFOLD);
		// The copy of vertex 0 is appended as vertex 5, so the two triangles become separate
		// components.
		assertEquals(6, g.getNumVertices());
		assertEquals(0., g.getVertex(5).dist(g.getVertex(0)), 0.);	// a copy of the split vertex
		assertEquals(0, PwCleanMesh.getNumNonManifoldVertices(g));
		assertEquals(2, PwCleanMesh.getNumComponents(g));
	}

	@Test
	public void makeManifoldSplitsEdgesOfThreeTriangles() {
		// three triangles on the edge 0-1
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}},
			new int[][] {{0, 1, 2}, {1, 0, 3}, {0, 1, 4}});
		assertEquals(1, PwCleanMesh.getNumNonManifoldEdges(g));
		assertFalse(PwCleanMesh.checkManifold(g, false));
		menu(g, PgElementSet_Menu.MTHD_MAKE_MANIFOLD2);
		assertEquals(0, PwCleanMesh.getNumNonManifoldEdges(g));
		assertTrue(PwCleanMesh.checkManifold(g, true));
	}

	@Test
	public void closeHolesOfOpenTetrahedron() {
		// The face 0-1-2 is missing, so closing the hole must add exactly one triangle, oriented
		// like the others.
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}},
			new int[][] {{0, 1, 3}, {1, 2, 3}, {0, 3, 2}});
		menu(g, PgElementSet_Menu.MTHD_CLOSE_HOLES);
		assertEquals(4, g.getNumElements());
		assertTrue(g.checkNeighbour(true));
		for (int i = 0; i < 4; i++)
			for (int k = 0; k < 3; k++)
				assertTrue(g.getNeighbour(i).m_data[k] >= 0);
		assertTrue(consistent(g));
		assertTrue(PwCleanMesh.checkManifold(g, true));
		// a closed mesh stays as it is
		PgElementSet t = PwTestMeshes.tetra();
		menu(t, PgElementSet_Menu.MTHD_CLOSE_HOLES);
		assertEquals(4, t.getNumElements());
	}

	@Test
	public void cleanMeshWorkshop() {
		PvViewer viewer = new PvViewer();
		// two squares lying apart, one having its vertices twice and a duplicated triangle
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {1, 0, 0}, {1, 1, 0},
				{5, 0, 0}, {6, 0, 0}, {6, 1, 0}, {5, 1, 0}},
			new int[][] {{0, 1, 2}, {0, 5, 3}, {0, 4, 2}, {6, 7, 8, 9}});
		PwCleanMesh work = (PwCleanMesh) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_CLEAN_MESH]);
		work.start();
		assertEquals(2, viewer.getDisplay().getGeometries().length);
		PgElementSet a = (PgElementSet) viewer.getDisplay().getGeometries()[0];
		PgElementSet b = (PgElementSet) viewer.getDisplay().getGeometries()[1];
		assertEquals(2, a.getNumElements());
		assertEquals(4, a.getNumVertices());
		assertEquals(2, b.getNumElements());
		assertEquals(3, b.getDimOfElements());
		SwingUtilities.getWindowAncestor(work.getInspector("_IP")).dispose();
		viewer.getFrame().dispose();
	}
}
