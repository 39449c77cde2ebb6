/*
 * Checks the .wrl loader and writer through the generic loader. Each Shape becomes an element set,
 * named by its DEF or else by the file name and an index. A Box becomes eight vertices and six
 * quadrilaterals, and a Transform goes into the geometry's model matrix. Further tests cover a
 * material color, a write and read back, and per-vertex normals and colors given without an index.
 * Files without the header line or with a stray brace give null.
 */
package jvx.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.loader.PgLoader;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;

/** VRML files read and written by name through the loader of their extension. */
public class PgWrlLoaderTest {
	@Rule
	public TestFolder m_folder = new TestFolder();

	/**
	 * Two shapes: a red pyramid as an indexed face set, and a box of size 2 by 4 by 6 under a
	 * translation of 3 in x.
	 */
	static final String SCENE = "#VRML V2.0 utf8\n"
		+ "Shape {\n"
		+ "  appearance Appearance { material Material { diffuseColor 1 0 0 } }\n"
		+ "  geometry DEF pyramid IndexedFaceSet {\n"
		+ "    coord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0, 0 1 0, 0.5 0.5 1 ] }\n"
		+ "    coordIndex [ 0 3 2 1 -1, 0 1 4 -1, 1 2 4 -1, 2 3 4 -1, 3 0 4 -1 ]\n"
		+ "  }\n"
		+ "}\n"
		+ "Transform {\n"
		+ "  translation 3 0 0\n"
		+ "  children [ Shape { geometry DEF box Box { size 2 4 6 } } ]\n"
		+ "}\n";

	/**
	 * Returns the first geometry of the given name, cast to an element set, or null when none
	 * matches.
	 */
	static PgElementSet named(PgGeometry[] geoms, String name) {
		for (PgGeometry g : geoms)
			if (name.equals(g.getName()))
				return (PgElementSet) g;
		return null;
	}

	@Test
	public void readsFaceSetAndBox() throws IOException {
		PgGeometry[] geoms = new PgLoader().loadGeometry(m_folder.file("c.wrl", SCENE));
		assertEquals(2, geoms.length);
		PgElementSet pyramid = named(geoms, "pyramid");
		assertEquals(5, pyramid.getNumVertices());
		assertEquals(5, pyramid.getNumElements());
		// In coordIndex, -1 closes a face, so the first face is the four-cornered base 0 3 2 1.
		assertArrayEquals(new int[] {0, 3, 2, 1}, pyramid.getElement(0).m_data);
		assertArrayEquals(new double[] {0.5, 0.5, 1}, pyramid.getVertex(4).m_data, 0.);
		assertEquals(Color.red, pyramid.getGlobalElementColor());

		PgElementSet box = named(geoms, "box");
		assertEquals(8, box.getNumVertices());
		assertEquals(6, box.getNumElements());
		assertEquals(4, box.getElement(0).getSize());
		PdVector[] bounds = box.getBounds();
		// The box's extents equal its size, measured as the difference of its bounds.
		assertArrayEquals(new double[] {2, 4, 6}, PdVector.subNew(bounds[1], bounds[0]).m_data, 1e-12);
		// The translation is kept in the model matrix, in row 0, column 3, instead of moving the
		// vertices.
		assertEquals(3., box.getModelMatrix().getEntry(0, 3), 0.);
	}

	@Test
	public void unnamedShapesAreAllRead() throws IOException {
		String shape = "Shape { geometry IndexedFaceSet {\n"
			+ " coord Coordinate { point [ 0 0 0, 1 0 0, 0 1 0 ] } coordIndex [ 0 1 2 -1 ] } }\n";
		// Shapes without DEF are named after the file with their index in brackets: two[0] and
		// two[1].
		PgGeometry[] geoms = new PgLoader().loadGeometry(m_folder.file("two.wrl", "#VRML V2.0 utf8\n" + shape + shape));
		assertEquals(2, geoms.length);
		assertNotNull(named(geoms, "two[0]"));
		assertNotNull(named(geoms, "two[1]"));
	}

	@Test
	public void writesAndReadsBack() throws IOException {
		PgElementSet pyramid = named(new PgLoader().loadGeometry(m_folder.file("c.wrl", SCENE)), "pyramid");
		String out = m_folder.getRoot() + "/out.wrl";
		assertTrue(new PgLoader().saveGeometry(new PgGeometry[] {pyramid}, out));
		PgElementSet back = (PgElementSet) new PgLoader().loadGeometry(out)[0];
		assertEquals(5, back.getNumElements());
		for (int i = 0; i < 5; i++) {
			// Written and read back, the pyramid keeps its element order, its vertex order and its
			// material color.
			assertArrayEquals(pyramid.getElement(i).m_data, back.getElement(i).m_data);
			assertArrayEquals(pyramid.getVertex(i).m_data, back.getVertex(i).m_data, 1e-6);
		}
		assertEquals(Color.red, back.getGlobalElementColor());
	}

	@Test
	public void badFilesGiveNoGeometry() throws IOException {
		// Without the header line the file is refused. A brace opening no node is refused too.
		// Both give null.
		assertNull(new PgLoader().loadGeometry(m_folder.file("nohead.wrl", SCENE.substring(SCENE.indexOf('\n') + 1))));
		assertNull(new PgLoader().loadGeometry(m_folder.file("brace.wrl", "#VRML V2.0 utf8\n{ Shape { } }\n")));
	}

	@Test
	public void perVertexDataWithoutIndexAndCentredTransform() throws IOException {
		String scene = "#VRML V2.0 utf8\n"
			+ "Transform { center 1 0 0 rotation 0 0 1 1.5707963267948966 children [\n"
			+ " Shape { geometry DEF face IndexedFaceSet { coord Coordinate { point [ 0 0 0, 1 0 0, 0 1 0 ] }\n"
			+ "  coordIndex [ 0 1 2 -1 ] normal Normal { vector [ 1 0 0, 0 1 0, 0 0 1 ] } } } ] }\n"
			+ "Shape { geometry DEF lines IndexedLineSet { coord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0 ] }\n"
			+ " coordIndex [ 0 1 2 -1 ] color Color { color [ 1 0 0, 0 1 0, 0 0 1 ] } } }\n";
		PgGeometry[] geoms = new PgLoader().loadGeometry(m_folder.file("v.wrl", scene));
		PgElementSet face = named(geoms, "face");
		// With no normalIndex, the normals go to the vertices in order, so vertex 1 gets (0, 1,
		// 0).
		assertArrayEquals(new double[] {0, 1, 0}, face.getVertexNormals()[1].m_data, 0.);
		// rotation about the centre (1,0,0) takes the origin to (1,-1,0)
		PdVector origin = new PdVector(0., 0., 0., 1.);
		origin.leftMultMatrix(face.getModelMatrix());
		assertArrayEquals(new double[] {1, -1, 0, 1}, origin.m_data, 1e-12);
		PgPointSet lines = null;
		for (PgGeometry g : geoms)
			if ("lines".equals(g.getName()))
				lines = (PgPointSet) g;
		// The line set's colors are likewise per vertex in order, so its third vertex is blue.
		assertEquals(Color.blue, lines.getVertexColors()[2]);
	}
}
