/*
 * Checks the .bd loader through the generic loader. A file gives a list of vertices followed by
 * patches of corner indices. Each patch is sampled into a grid, and all patches merge into one
 * element set named after the file. A number that fails to parse gives null.
 */
package jvx.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.loader.PgLoader;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;

/** Macro patch files read by name through the loader of their extension. */
public class PgBdLoaderTest {
	@Rule
	public TestFolder m_folder = new TestFolder();

	/**
	 * Five vertex lines of six numbers each; the bounds asserted below match the last three
	 * numbers as x y z, for example (2, 0.5, 0) for the last vertex.
	 */
	static final String VERTICES = "0 0 0  0 0 0\n0 0 0  1 0 0\n0 0 0  1 1 0\n0 0 0  0 1 0\n0 0 0  2 0.5 0\n";

	@Test
	public void readsSquarePatchAsGrid() throws IOException {
		// One patch over corners 0 to 3 with 5 by 5 samples gives 25 vertices and 4 by 4 = 16
		// quadrilaterals.
		String square = "# unit square\nsquare 0 0 0 0 1 5\n" + VERTICES + "0 0 4  0 1 2 3  5 5 0 0\n";
		PgGeometry[] geoms = new PgLoader().loadGeometry(m_folder.file("f.bd", square));
		assertEquals(1, geoms.length);
		PgElementSet grid = (PgElementSet) geoms[0];
		assertEquals("f", grid.getName());
		assertEquals(25, grid.getNumVertices());
		assertEquals(16, grid.getNumElements());
		PdVector[] bounds = grid.getBounds();
		assertArrayEquals(new double[] {0, 0, 0}, bounds[0].m_data, 1e-12);
		assertArrayEquals(new double[] {1, 1, 0}, bounds[1].m_data, 1e-12);
	}

	@Test
	public void mergesPatchesWithGivenEdgeShapes() throws IOException {
		// A four-corner patch and a three-corner patch over corners 1, 4 and 2 merge into 32
		// elements. The vertex (2, 0.5, 0) raises the upper bound in x to 2.
		String two = "two 0 0 0 0 2 5\n" + VERTICES + "0 0 4  0 1 2 3  5 5 0 0\n"
			+ "0 1 3  1 4 2  5 5 0 0\n220 0\n220 0\n220 0\n";
		PgElementSet both = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("g.bd", two))[0];
		assertEquals(32, both.getNumElements());
		assertArrayEquals(new double[] {2, 1, 0}, both.getBounds()[1].m_data, 1e-12);
	}

	@Test
	public void missingNumberGivesNoGeometry() throws IOException {
		// The word "one" where a number belongs makes the load return null.
		assertNull(new PgLoader().loadGeometry(m_folder.file("bad.bd", "square 0 0 0 0 one 5\n")));
	}
}
