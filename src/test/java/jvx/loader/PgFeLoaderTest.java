/*
 * Checks the .fe loader and writer through the generic loader, plus one direct read from a reader.
 * Faces are given as lists of signed edge numbers. The loader turns each face into a loop of
 * vertex indices, following a negative edge from its end to its start. A written tetrahedron reads
 * back with the same faces and vertices. A face naming an undefined edge gives null.
 */
package jvx.loader;

import static org.junit.Assert.assertNotEquals;
import java.awt.Color;
import jv.project.PgJvxSrc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.loader.PgLoader;
import jv.project.PgGeometry;

/** Surface Evolver files read and written by name through the loader of their extension. */
public class PgFeLoaderTest {
	@Rule
	public TestFolder m_folder = new TestFolder();

	/** A unit cube whose faces are given by signed edges. */
	static final String CUBE = "// cube\n"
		+ "vertices\n1 0 0 0\n2 1 0 0\n3 1 1 0\n4 0 1 0\n5 0 0 1\n6 1 0 1\n7 1 1 1\n8 0 1 1\n\n"
		+ "edges\n1 1 2\n2 2 3\n3 3 4\n4 4 1\n5 5 6\n6 6 7\n7 7 8\n8 8 5\n9 1 5\n10 2 6\n11 3 7\n12 4 8\n\n"
		+ "faces\n1 -4 -3 -2 -1\n2 5 6 7 8\n3 1 10 -5 -9\n4 2 11 -6 -10\n5 3 12 -7 -11\n6 4 9 -8 -12\n\n"
		+ "bodies\n1 1 2 3 4 5 6\n";

	@Test
	public void readsCubeWithSignedEdges() throws IOException {
		PgGeometry[] geoms = new PgLoader().loadGeometry(m_folder.file("d.fe", CUBE));
		assertEquals(1, geoms.length);
		PgElementSet cube = (PgElementSet) geoms[0];
		assertEquals(8, cube.getNumVertices());
		assertEquals(6, cube.getNumElements());
		// Face 1 is -4 -3 -2 -1. Reversed, edge 4 runs 1 to 4, edge 3 runs 4 to 3 and edge 2 runs
		// 3 to 2, so the loop 1, 4, 3, 2 becomes 0, 3, 2, 1 zero-based.
		assertArrayEquals(new int[] {0, 3, 2, 1}, cube.getElement(0).m_data);
		// Face 3 is 1 10 -5 -9: 1 to 2, 2 to 6, then reversed 6 to 5 and 5 to 1. That gives 1, 2,
		// 6, 5, or 0, 1, 5, 4.
		assertArrayEquals(new int[] {0, 1, 5, 4}, cube.getElement(2).m_data);
		assertArrayEquals(new double[] {1, 1, 1}, cube.getVertex(6).m_data, 0.);
	}

	@Test
	public void writesSimplicesAndReadsBack() throws IOException {
		PgElementSet tetra = new PgElementSet(3);
		tetra.setNumVertices(4);
		tetra.setVertex(1, 1., 0., 0.);
		tetra.setVertex(2, 0., 1., 0.);
		tetra.setVertex(3, 0., 0., -2.5);
		tetra.setNumElements(4);
		int[][] face = {{0, 2, 1}, {0, 1, 3}, {1, 2, 3}, {2, 0, 3}};
		for (int i = 0; i < 4; i++)
			tetra.setElement(i, new jv.vecmath.PiVector(face[i]));
		String out = m_folder.getRoot() + "/out.fe";
		assertTrue(new PgLoader().saveGeometry(new PgGeometry[] {tetra}, out));
		PgElementSet back = (PgElementSet) new PgLoader().loadGeometry(out)[0];
		assertEquals(4, back.getNumVertices());
		assertEquals(4, back.getNumElements());
		for (int i = 0; i < 4; i++) {
			// Writing and reading back keeps the order of elements and of corners within each
			// element, so the indices compare exactly.
			assertArrayEquals(face[i], back.getElement(i).m_data);
			assertArrayEquals(tetra.getVertex(i).m_data, back.getVertex(i).m_data, 1e-12);
		}
	}

	@Test
	public void colorAfterBoundaryGoesToItsEdge() {
		// A file with only vertices and edges. Edge 2 carries a boundary attribute before its
		// color, and the color must still reach that edge.
		String edges = "STRING\nvertices\n1 0 0 0\n2 1 0 0\n3 2 0 0\nedges\n1 1 2\n2 2 3 boundary 1 color red\n";
		// Reading from a reader skips the choice of loader by extension and returns the raw source
		// data instead of a geometry.
		PgJvxSrc src = new PgFeLoader().read(new java.io.BufferedReader(new java.io.StringReader(edges)))[0];
		assertEquals(Color.red, src.getPolygonColors()[1]);
		// Only edge 2 is red; edge 1 has no color given and must not take red from it.
		assertNotEquals(Color.red, src.getPolygonColors()[0]);
	}

	@Test
	public void faceOfMissingEdgeGivesNoGeometry() throws IOException {
		// Face 1 names edge 7, which is not defined, so the load returns null.
		assertNull(new PgLoader().loadGeometry(m_folder.file("bad.fe", "vertices\n1 0 0 0\n2 1 0 0\nedges\n1 1 2\nfaces\n1 1 7\n")));
	}
}
