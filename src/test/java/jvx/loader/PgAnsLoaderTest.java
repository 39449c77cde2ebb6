/*
 * Checks the .ans loader as the generic loader picks it by file extension. One file is a plain
 * node list. Others use a node block and a one-brick element block written by brick(). The tests
 * check the vertices read, the split of the brick into tetrahedra, a file whose element block is
 * not closed, and that a bad node number gives null instead of a geometry.
 */
package jvx.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.loader.PgLoader;
import jv.project.PgGeometry;

/** ANSYS files read by name through the loader of their extension. */
public class PgAnsLoaderTest {
	@Rule
	public TestFolder m_folder = new TestFolder();

	/** Block of a brick of eight nodes, each of its corners given in the coordinate columns. */
	static String brick(String firstNode) {
		double[][] node = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
		// Each node line follows the widths of the format line: three integer fields of 8
		// characters, then coordinates of 16. So firstNode fills the first 8 characters, and a
		// text such as "x1" lands where an integer is expected.
		StringBuilder sb = new StringBuilder("/COM,ANSYS RELEASE 12.0\n/PREP7\nNBLOCK,6,SOLID\n(3i8,6e16.9)\n");
		for (int i = 0; i < 8; i++)
			sb.append(String.format(java.util.Locale.ROOT, "%8s%8d%8d%16.9E%16.9E%16.9E\n",
				i == 0 ? firstNode : String.valueOf(i + 1), 0, 0, node[i][0], node[i][1], node[i][2]));
		sb.append("N,R5.3,LOC,-1,\nEBLOCK,19,SOLID\n(19i7)\n");
		// The element record has 19 fields of width 7, whose last eight are the node numbers 1 to
		// 8. The following line of eight zeros is written after it.
		int[] field = {1, 1, 1, 1, 0, 0, 0, 0, 8, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8};
		for (int f : field)
			sb.append(String.format("%7d", f));
		sb.append("\n");
		for (int i = 0; i < 8; i++)
			sb.append(String.format("%7d", 0));
		// The -1 line ends the element block; the third test strips it to leave the block open at
		// end of file.
		return sb.append("\n     -1\n").toString();
	}

	@Test
	public void readsNodeListAsPointSet() throws IOException {
		// Two header lines come before the node lines of number and x y z. Exponent notation is
		// accepted, so 1.5E+01 and 2.5E-01 read as 15 and 0.25.
		String nodes = "nodes of a square\nNODE X Y Z\n1 0.0 0.0 0.0\n2 1.0 0.0 0.0\n3 1.0 1.0 0.0\n4 1.5E+01 1.0 2.5E-01\n";
		PgGeometry[] geoms = new PgLoader().loadGeometry(m_folder.file("e.ans", nodes));
		assertEquals(1, geoms.length);
		PgPointSet square = (PgPointSet) geoms[0];
		assertEquals(PgGeometry.POINT_SET, square.getType());
		assertEquals(4, square.getNumVertices());
		assertArrayEquals(new double[] {1, 1, 0}, square.getVertex(2).m_data, 0.);
		assertArrayEquals(new double[] {15, 1, 0.25}, square.getVertex(3).m_data, 1e-12);
	}

	@Test
	public void splitsBrickIntoTetrahedra() throws IOException {
		PgElementSet brick = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("h.ans", brick("1")))[0];
		assertEquals(8, brick.getNumVertices());
		assertEquals(6, brick.getNumElements());
		assertEquals(4, brick.getDimOfElements());
		// The eight-node brick comes back as six tetrahedra with zero-based vertex indices; the
		// first is made of nodes 4, 1, 5 and 6 of the file.
		assertArrayEquals(new int[] {3, 0, 4, 5}, brick.getElement(0).m_data);
		assertArrayEquals(new double[] {1, 1, 1}, brick.getVertex(6).m_data, 0.);
	}

	@Test
	public void elementBlockEndingAtEndOfFileKeepsGeometry() throws IOException {
		String open = brick("1").replace("     -1\n", "");
		PgElementSet brick = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("open.ans", open))[0];
		assertEquals(8, brick.getNumVertices());
		assertEquals(6, brick.getNumElements());
	}

	@Test
	public void badNodeNumberGivesNoGeometry() throws IOException {
		// A node number that is no integer makes the whole load return null.
		assertNull(new PgLoader().loadGeometry(m_folder.file("bad.ans", brick("x1"))));
	}
}
