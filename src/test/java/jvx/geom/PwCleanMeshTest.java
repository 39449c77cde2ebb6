package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PuCleanMesh;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;
import jvx.project.PjWorkshop_Dialog;

/** Cleaning jobs of the element set's method menu: PwCleanMesh statics, its workshop, and PuCleanMesh. */
public class PwCleanMeshTest {
	/** Unit square of two triangles; the second one is flipped if bFlip. */
	static PgElementSet square(boolean bFlip) {
		return PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}},
			new int[][] {{0, 1, 2}, bFlip ? new int[] {0, 3, 2} : new int[] {0, 2, 3}});
	}
	/** Two triangles touching at vertex 0 only. */
	static PgElementSet bowtie() {
		return PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {-1, 0, 0}, {-1, -1, 0}},
			new int[][] {{0, 1, 2}, {0, 3, 4}});
	}
	/** Whether every inner edge is run through in opposite directions by its two elements. */
	static boolean consistent(PgElementSet g) {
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
		return true;
	}

	@Test
	public void removeDegeneratedElements() {
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}},
			new int[][] {{0, 1, 2}, {0, 2, 2}, {0, 2, 3}});
		PuCleanMesh.removeDegenerateElements(g);
		assertEquals(2, g.getNumElements());
		assertTrue(PwCleanMesh.checkManifold(g, true));
	}

	@Test
	public void makeOrientationFlipsTheOddTriangle() {
		PgElementSet g = square(true);
		assertFalse(consistent(g));
		PwCleanMesh.makeOrientation(g);
		assertTrue(consistent(g));
		assertEquals(0, g.getElement(0).m_data[0]);	// the first element keeps its orientation
		assertEquals(1, g.getElement(0).m_data[1]);
		assertTrue(g.checkNeighbour(true));

		PgElementSet t = PwTestMeshes.tetra();
		t.getElement(2).invert();
		t.getElement(3).invert();
		t.makeNeighbour();
		PwCleanMesh.makeOrientation(t);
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
		assertEquals(0, PwCleanMesh.getNumNonManifoldEdges(m));
		assertFalse(PwCleanMesh.isOrientatable(m));
	}

	@Test
	public void splitToComponents() {
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {5, 0, 0}, {6, 0, 0}, {5, 1, 0}, {6, 1, 0}},
			new int[][] {{0, 1, 2}, {3, 4, 5}, {4, 6, 5}});
		assertEquals(2, PwCleanMesh.getNumComponents(g));
		PgElementSet[] parts = PwCleanMesh.splitIntoComponents(g);
		assertEquals(2, parts.length);
		assertEquals(1, parts[0].getNumElements());
		assertEquals(2, parts[1].getNumElements());
		assertEquals(5., parts[1].getVertex(parts[1].getElement(0).m_data[0]).m_data[0], 0.);
		assertEquals(1, PwCleanMesh.splitIntoComponents(PwTestMeshes.tetra()).length);
	}

	@Test
	public void removeDuplicateElements() {
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}},
			new int[][] {{0, 1, 2}, {1, 2, 0}, {0, 2, 3}, {2, 1, 0}, {3, 2, 0}});
		PwCleanMesh.identifyEqualElements(g);
		assertEquals(2, g.getNumElements());
		assertTrue(g.checkNeighbour(true));
		assertEquals(1, g.getNeighbour(0).m_data[1]);
	}

	@Test
	public void splitNonManifoldVertices() {
		PgElementSet g = bowtie();
		assertEquals(1, PwCleanMesh.getNumNonManifoldVertices(g));
		assertFalse(PwCleanMesh.checkManifold(g, true));
		PiVector head = PwCleanMesh.splitNonManifoldVertices(g);
		assertEquals(6, g.getNumVertices());
		assertEquals(0, head.getEntry(5));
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
		PwCleanMesh.makeManifold(g);
		assertEquals(0, PwCleanMesh.getNumNonManifoldEdges(g));
		assertTrue(PwCleanMesh.checkManifold(g, true));
	}

	@Test
	public void closeHolesOfOpenTetrahedron() {
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}},
			new int[][] {{0, 1, 3}, {1, 2, 3}, {0, 3, 2}});
		PwCleanMesh.closeHoles(g);
		assertEquals(4, g.getNumElements());
		assertTrue(g.checkNeighbour(true));
		for (int i = 0; i < 4; i++)
			for (int k = 0; k < 3; k++)
				assertTrue(g.getNeighbour(i).m_data[k] >= 0);
		assertTrue(consistent(g));
		assertTrue(PwCleanMesh.checkManifold(g, true));
	}

	@Test
	public void cleanMeshWorkshop() {
		PvViewer viewer = new PvViewer();
		// two squares lying apart, one having its vertices twice and a duplicated triangle
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {1, 0, 0}, {1, 1, 0},
				{5, 0, 0}, {6, 0, 0}, {6, 1, 0}, {5, 1, 0}},
			new int[][] {{0, 1, 2}, {0, 5, 3}, {0, 4, 2}, {6, 7, 8, 9}});
		viewer.addGeometry(g);
		PwCleanMesh work = new PwCleanMesh("Mesh Cleaner");
		work.setDisplay(viewer.getDisplay());
		work.setGeometry(g);
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(work);
		dialog.update(work);
		work.start();
		assertEquals(2, viewer.getDisplay().getGeometries().length);
		PgElementSet a = (PgElementSet) viewer.getDisplay().getGeometries()[0];
		PgElementSet b = (PgElementSet) viewer.getDisplay().getGeometries()[1];
		assertEquals(2, a.getNumElements());
		assertEquals(4, a.getNumVertices());
		assertEquals(2, b.getNumElements());
		assertEquals(3, b.getDimOfElements());
		dialog.dispose();
		viewer.getFrame().dispose();
	}
}
