/*
 * Checks the .stl loader and writer with ascii and binary files of one tetrahedron. ascii() and
 * binary() build both forms from TETRA, and assertTetra() checks the corners of every face against
 * it. The tests cover the solid name, face normals, a color in the binary header, and a write and
 * read back. They also cover a stream that hands out few bytes per read, and two bad files that
 * each give null.
 */
package jvx.loader;

import jv.project.PgJvxSrc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.loader.PgLoader;
import jv.project.PgGeometry;

/** STL files, ascii and binary, read and written by name through the loader of their extension. */
public class PgStlLoaderTest {
	@Rule
	public TestFolder m_folder = new TestFolder();

	/** Corners of the four faces of a tetrahedron, with the faces' normals. */
	static final double[][][] TETRA = {
		{{0, 0, -1}, {0, 0, 0}, {0, 1, 0}, {1, 0, 0}},
		{{0, -1, 0}, {0, 0, 0}, {1, 0, 0}, {0, 0, 1}},
		{{-1, 0, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 0}},
		{{1, 1, 1}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}},
	};

	/**
	 * The name after solid and endsolid becomes the geometry's name.
	 */
	static String ascii(String name) {
		StringBuilder sb = new StringBuilder("solid " + name + "\n");
		for (double[][] f : TETRA) {
			sb.append(" facet normal " + f[0][0] + " " + f[0][1] + " " + f[0][2] + "\n  outer loop\n");
			for (int i = 1; i < 4; i++)
				sb.append("   vertex " + f[i][0] + " " + f[i][1] + " " + f[i][2] + "\n");
			sb.append("  endloop\n endfacet\n");
		}
		return sb.append("endsolid " + name + "\n").toString();
	}
	/**
	 * 80 header bytes and a 4-byte facet count, then 50 bytes per facet: 12 little-endian floats
	 * for the normal and three corners, plus a 2-byte attribute. The buffer holds exactly
	 * TETRA.length facets whatever numFacets claims.
	 */
	static byte[] binary(String header, int numFacets) {
		ByteBuffer b = ByteBuffer.allocate(84 + 50 * TETRA.length).order(ByteOrder.LITTLE_ENDIAN);
		byte[] head = new byte[80];
		// The header is copied into a zero-filled 80-byte block. It copies header.length() bytes,
		// which matches the byte count only for one-byte characters.
		System.arraycopy(header.getBytes(), 0, head, 0, header.length());
		b.put(head).putInt(numFacets);
		for (double[][] f : TETRA) {
			for (double[] v : f)
				for (double c : v)
					b.putFloat((float) c);
			b.putShort((short) 0);
		}
		return b.array();
	}
	/** The corners of each face as in TETRA. */
	static void assertTetra(PgElementSet tetra) {
		assertEquals(4, tetra.getNumElements());
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 3; j++)
				assertArrayEquals(TETRA[i][j + 1], tetra.getVertex(tetra.getElement(i).m_data[j]).m_data, 1e-6);
	}

	@Test
	public void readsAsciiTetrahedron() throws IOException {
		PgGeometry[] geoms = new PgLoader().loadGeometry(m_folder.file("a.stl", ascii("tetra")));
		assertEquals(1, geoms.length);
		PgElementSet tetra = (PgElementSet) geoms[0];
		assertEquals("tetra", tetra.getName());
		assertTetra(tetra);
		double s = 1 / Math.sqrt(3);
		// Face 3's normal (1, 1, 1) is stored normalized, with each component 1/sqrt(3), about
		// 0.577.
		assertArrayEquals(new double[] {s, s, s}, tetra.getElementNormals()[3].m_data, 1e-9);
	}

	@Test
	public void readsBinaryTetrahedronAndHeaderColor() throws IOException {
		byte[] data = binary("COLOR=", 4);
		// Byte 6 is the first byte after the six characters of the COLOR= tag. The other bytes
		// stay zero, and the test expects red.
		data[6] = (byte) 255;
		PgElementSet tetra = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("b.stl", data))[0];
		// A binary file has no solid name, so the name comes from the file name.
		assertEquals("b", tetra.getName());
		assertTetra(tetra);
		assertArrayEquals(TETRA[1][0], tetra.getElementNormals()[1].m_data, 1e-6);
		assertEquals(Color.red, tetra.getGlobalElementColor());
	}

	@Test
	public void writesAndReadsBack() throws IOException {
		PgGeometry[] tetra = new PgLoader().loadGeometry(m_folder.file("a.stl", ascii("tetra")));
		String out = m_folder.getRoot() + "/out.stl";
		assertTrue(new PgLoader().saveGeometry(tetra, out));
		PgElementSet back = (PgElementSet) new PgLoader().loadGeometry(out)[0];
		assertEquals("tetra", back.getName());
		assertTetra(back);
	}

	@Test
	public void readsBinaryFromStreamGivingFewBytesAtOnce() {
		java.io.InputStream chunks = new java.io.ByteArrayInputStream(binary("chunks", 4)) {
			public synchronized int read(byte[] b, int off, int len) {
				// Each read returns at most 16 bytes, so the loader must keep reading until its
				// buffers are full, not take one short read as the end.
				return super.read(b, off, Math.min(len, 16));
			}
		};
		PgJvxSrc[] src = new PgStlLoader().read(new java.io.DataInputStream(chunks));
		assertTetra((PgElementSet) src[0].toGeometry());
	}

	@Test
	public void badFilesGiveNoGeometry() throws IOException {
		assertNull(new PgLoader().loadGeometry(m_folder.file("word.stl", ascii("t").replace("endloop", "endlop"))));
		// The header claims 5 facets but the data holds only 4, so the load returns null. A
		// misspelled endloop gives null too.
		assertNull(new PgLoader().loadGeometry(m_folder.file("short.stl", binary("short", 5))));
	}
}
