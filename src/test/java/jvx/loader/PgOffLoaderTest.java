/*
 * Checks the .off loader through the generic loader, and the viewer loading such files. The tests
 * cover plain files with a color on each face and homogeneous coordinates. They also cover LIST
 * and INST wrappers, a face color given by index, and three bad files that each give null. The
 * last test loads two files into one viewer and checks which geometry is selected.
 */
package jvx.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.loader.PgLoader;
import jv.project.PgGeometry;
import jv.viewer.PvViewer;

/** OFF files read by name through the loader of their extension. */
public class PgOffLoaderTest {
	@Rule
	public TestFolder m_folder = new TestFolder();

	/**
	 * Header, then counts of 4 vertices, 2 faces and 0 edges. Each face line gives its corner
	 * count, its indices and an optional color. The color of the first face is written as 1 0 0
	 * and that of the second as 0 0 255; the test expects red and blue.
	 */
	static final String SQUARE = "OFF\n4 2 0\n0 0 0\n1 0 0\n1 1 0\n0 1 0\n3 0 1 2 1 0 0\n3 0 2 3 0 0 255\n";

	@Test
	public void readsVerticesElementsAndFaceColors() throws IOException {
		PgGeometry[] geoms = new PgLoader().loadGeometry(m_folder.file("square.off", SQUARE));
		assertEquals(1, geoms.length);
		PgElementSet square = (PgElementSet) geoms[0];
		// With no name in the file, the geometry is named after the file without its extension.
		assertEquals("square", square.getName());
		assertEquals(4, square.getNumVertices());
		assertEquals(2, square.getNumElements());
		assertEquals(1., square.getVertex(2).m_data[1], 0.);
		assertEquals(3, square.getElement(1).m_data[2]);
		assertEquals(Color.red, square.getElementColors()[0]);
		assertEquals(Color.blue, square.getElementColors()[1]);
	}

	@Test
	public void homogeneousVerticesAreDividedByW() throws IOException {
		// In 4OFF each vertex has a fourth coordinate that divides the other three. So (2, 2, 0,
		// 2) becomes (1, 1, 0), leaving vertices of dimension 3.
		String off = "4OFF\n4 2 0\n0 0 0 2\n2 0 0 2\n2 2 0 2\n0 2 0 2\n3 0 1 2\n3 0 2 3\n";
		PgElementSet square = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("w.off", off))[0];
		assertEquals(4, square.getNumVertices());
		assertEquals(3, square.getDimOfVertices());
		assertEquals(1., square.getVertex(2).m_data[0], 0.);
		assertEquals(1., square.getVertex(2).m_data[1], 0.);
		assertEquals(0., square.getVertex(2).m_data[2], 0.);
	}

	@Test
	public void listGivesAllItsParts() throws IOException {
		String part = "{ OFF\n3 1 0\n0 0 0\n1 0 0\n0 1 0\n3 0 1 2\n}\n";
		// The parts of a LIST merge into one set. The indices of the second triangle are shifted
		// by the first part's 3 vertices, so its corner 2 becomes 5.
		PgElementSet list = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("two.off", "LIST\n" + part + part))[0];
		assertEquals(6, list.getNumVertices());
		assertEquals(2, list.getNumElements());
		assertEquals(5, list.getElement(1).m_data[2]);
	}

	@Test
	public void instReadsItsGeometry() throws IOException {
		// An INST with an identity transform, whose geom is the square file itself.
		String inst = "INST\ntransform 1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1\ngeom " + SQUARE;
		PgElementSet square = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("inst.off", inst))[0];
		assertEquals(4, square.getNumVertices());
		assertEquals(2, square.getNumElements());
	}

	@Test
	public void instWithoutTransformReadsItsGeometry() throws IOException {
		PgElementSet square = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("inst.off", "INST\ngeom " + SQUARE))[0];
		assertEquals(2, square.getNumElements());
	}

	@Test
	public void faceWithColorIndexAfterRgbFaceGetsAColor() throws IOException {
		// The second face ends in the single number 7 instead of three color values. It follows a
		// face given in red and is still expected to be white.
		String off = "OFF\n4 2 0\n0 0 0\n1 0 0\n1 1 0\n0 1 0\n3 0 1 2 1 0 0\n3 0 2 3 7\n";
		PgElementSet square = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("map.off", off))[0];
		assertEquals(Color.red, square.getElementColors()[0]);
		assertEquals(Color.white, square.getElementColors()[1]);
	}

	@Test
	public void badFilesGiveNoGeometry() throws IOException {
		assertNull(new PgLoader().loadGeometry(m_folder.getRoot() + "/missing.off"));
		assertNull(new PgLoader().loadGeometry(m_folder.file("text.off", "this is no geometry\n")));
		// A missing file, text with no OFF header, and a header whose vertex list ends early each
		// give null.
		assertNull(new PgLoader().loadGeometry(m_folder.file("short.off", "OFF\n4 2 0\n0 0 0\n")));
	}

	@Test
	public void viewerShowsTheFileAndSelectsIt() throws IOException {
		PvViewer viewer = new PvViewer();
		assertTrue(viewer.load(m_folder.file("square.off", SQUARE)));
		assertTrue(viewer.load(m_folder.file("cube.off", "OFF\n8 6 0\n0 0 0\n1 0 0\n1 1 0\n0 1 0\n0 0 1\n1 0 1\n1 1 1\n0 1 1\n"
			+ "4 0 3 2 1\n4 4 5 6 7\n4 0 1 5 4\n4 1 2 6 5\n4 2 3 7 6\n4 3 0 4 7\n")));
		assertEquals(2, viewer.getDisplay().getGeometries().length);
		// The file loaded last is the one selected.
		assertEquals("cube", viewer.getDisplay().getSelectedGeometry().getName());
		viewer.selectGeometry(viewer.getDisplay().getGeometries()[0]);
		assertEquals("square", viewer.getDisplay().getSelectedGeometry().getName());
		viewer.getFrame().dispose();
	}
}
