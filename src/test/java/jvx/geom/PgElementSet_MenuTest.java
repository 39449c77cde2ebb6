package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.loader.PgLoader;
import jv.number.PdColor;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.curve.PgTube;
import jvx.loader.TestFolder;
import jvx.project.MenuJob;
import jvx.surface.PgDomainDescr;
import jvx.surface.PgParmSurface;

/** Element-set items of the Method menu that act at once: curvature, conjugate meshes, thick edges, boundary, UV texture. */
public class PgElementSet_MenuTest {
	PvViewer viewer = new PvViewer();
	@Rule
	public TestFolder m_folder = new TestFolder();

	@After
	public void dispose() {
		viewer.getFrame().dispose();
	}
	/** Run the item with index mthd of the element-set menu on the geometry; it opens no dialog. */
	void run(PgElementSet geom, int mthd) {
		assertNull(MenuJob.run(viewer, geom, new PgElementSet_Menu().m_elementSetMethod[mthd]));
	}
	/** Grid of 2*2 cells in [0,1]^2 whose middle vertex 4 is lifted to height h. */
	static PgElementSet bump(double h) {
		PgElementSet g = PwTestMeshes.grid(2);
		g.getVertex(4).m_data[2] = h;
		return g;
	}
	/** Area of the triangles of the mesh. */
	static double area(PgElementSet g) {
		double a = 0.;
		for (int i = 0; i < g.getNumElements(); i++) {
			int[] e = g.getElement(i).m_data;
			PdVector u = PdVector.subNew(g.getVertex(e[1]), g.getVertex(e[0]));
			PdVector w = PdVector.subNew(g.getVertex(e[2]), g.getVertex(e[0]));
			a += 0.5 * PdVector.crossNew(u, w).length();
		}
		return a;
	}

	@Test
	public void colorFromGaussCurvature() {
		// flat: no curvature anywhere, one colour
		PgElementSet flat = PwTestMeshes.grid(2);
		run(flat, PgElementSet_Menu.MTHD_COLOR_FROM_GAUSS_CURVATURE);
		for (int i = 0; i < 9; i++)
			assertEquals(flat.getVertexColor(0), flat.getVertexColor(i));
		// bump: the boundary counts as 0 (lowest hue), the lifted cone vertex has 2pi minus its angles > 0 (highest)
		PgElementSet g = bump(0.5);
		run(g, PgElementSet_Menu.MTHD_COLOR_FROM_GAUSS_CURVATURE);
		for (int i = 0; i < 9; i++)
			assertEquals(PdColor.hsv2rgb(i == 4 ? 255 : 0, 255, 255), g.getVertexColor(i));
		assertTrue(g.isShowingVertexColors());
		assertTrue(g.isShowingElementColors());
		assertTrue(g.getElementColor(0) != null);
	}

	@Test
	public void meanCurvatureNormals() {
		// a plane: cotangent weights cancel inside, the boundary is reset: all zero
		PgElementSet flat = PwTestMeshes.grid(2);
		run(flat, PgElementSet_Menu.MTHD_MEAN_CURVATURE_NORMALS);
		for (int i = 0; i < 9; i++)
			assertEquals(0., flat.getVertexNormal(i).length(), 1e-12);
		assertTrue(flat.isShowingVertexNormals());
		// bump: the normal at the lifted vertex is the gradient of the area in that vertex
		double h = 0.3, d = 1e-6;
		PgElementSet g = bump(h);
		run(g, PgElementSet_Menu.MTHD_MEAN_CURVATURE_NORMALS);
		PdVector n = g.getVertexNormal(4);
		assertEquals(0., n.m_data[0], 1e-12);
		assertEquals(0., n.m_data[1], 1e-12);
		double dArea = (area(bump(h + d)) - area(bump(h - d))) / (2 * d);
		assertTrue(dArea > 0.);
		assertEquals(dArea, n.m_data[2], 1e-6);
		assertEquals(0., g.getVertexNormal(0).length(), 0.);
	}

	@Test
	public void principalCurvatureDirections() {
		// z = x^2 + y^2/4 over [-1,1]^2, a 4*4 grid: bends more along x than along y
		PgElementSet g = PwTestMeshes.grid(4);
		for (int i = 0; i < g.getNumVertices(); i++) {
			double[] p = g.getVertex(i).m_data;
			p[0] = 2 * p[0] - 1;
			p[1] = 2 * p[1] - 1;
			p[2] = p[0] * p[0] + p[1] * p[1] / 4;
		}
		// shaded as the viewer shows it: the shape operator projects on the tangent planes of the vertex normals
		g.makeVertexNormals();
		run(g, PgElementSet_Menu.MTHD_PRINCIPAL_CURVATURE);
		assertEquals(4, g.getNumVectorFields());
		// the opposite directions follow
		for (int i = 0; i < g.getNumVertices(); i++)
			for (int k = 0; k < 2; k++) {
				PdVector v = g.getVectorField(k).getVector(i), w = g.getVectorField(k + 2).getVector(i);
				assertEquals(0., PdVector.addNew(v, w).length(), 1e-12);
			}
		// at the middle vertex 12 the normal points up, so both curvatures are negative: the larger one
		// (first field) is along y, the other along x, four times as long as the coefficients 1 and 1/4
		PdVector a = g.getVectorField(0).getVector(12), b = g.getVectorField(1).getVector(12);
		assertTrue(a.length() > 0.);
		assertEquals(0., PdVector.dot(a, b), 1e-9 * a.length() * b.length());
		assertEquals(a.length(), Math.abs(a.m_data[1]), 1e-9);
		assertEquals(b.length(), Math.abs(b.m_data[0]), 1e-9);
		assertEquals(4., b.length() / a.length(), 1e-6);
	}

	@Test
	public void principalCurvatureDirectionsOfFile() throws IOException {
		// an octahedron stretched to z=+-2, read without vertex normals
		String off = "OFF\n6 8 0\n1 0 0\n0 1 0\n-1 0 0\n0 -1 0\n0 0 2\n0 0 -2\n3 0 1 4\n3 1 2 4\n3 2 3 4\n"
			+ "3 3 0 4\n3 1 0 5\n3 2 1 5\n3 3 2 5\n3 0 3 5\n";
		PgElementSet g = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("octahedron.off", off))[0];
		run(g, PgElementSet_Menu.MTHD_PRINCIPAL_CURVATURE);
		// at the equator one direction runs along it, the other up the meridian
		for (int i = 0; i < 4; i++) {
			PdVector a = g.getVectorField(0).getVector(i), b = g.getVectorField(1).getVector(i);
			assertTrue(a.length() > 0. && b.length() > 0.);
			assertEquals(0., a.m_data[2], 1e-12);
			assertEquals(b.length(), Math.abs(b.m_data[2]), 1e-12);
		}
	}

	/** Two triangles 0-1-3, 3-2-0 of the unit square; only the first starts at the origin. */
	static PgElementSet square() {
		return PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 1, 0}},
			new int[][] {{0, 1, 3}, {3, 2, 0}});
	}
	/** Vertex of the mesh at local corner k of element i. */
	static double[] corner(PgElementSet g, int i, int k) {
		return g.getVertex(g.getElement(i).m_data[k]).m_data;
	}
	/** The corners of each element are those of the square again. */
	static void assertCorners(PgElementSet g) {
		PgElementSet orig = square();
		for (int i = 0; i < 2; i++)
			for (int k = 0; k < 3; k++)
				assertEquals(0., PdVector.dist(new PdVector(corner(g, i, k)), new PdVector(corner(orig, i, k))), 1e-12);
	}

	@Test
	public void nonConformingAndConforming() {
		PgElementSet g = square();
		run(g, PgElementSet_Menu.MTHD_NON_CONFORMING);
		assertFalse(g.isConforming());
		// one vertex per edge, at its midpoint; vertex k of an element sits on the edge opposite its corner k
		assertEquals(5, g.getNumVertices());
		PgElementSet orig = square();
		for (int i = 0; i < 2; i++)
			for (int k = 0; k < 3; k++) {
				PdVector mid = PdVector.blendNew(0.5, new PdVector(corner(orig, i, (k + 1) % 3)),
					0.5, new PdVector(corner(orig, i, (k + 2) % 3)));
				assertEquals(0., PdVector.dist(mid, new PdVector(corner(g, i, k))), 1e-12);
			}
		// the diagonal 0-3 is one vertex of both elements
		assertEquals(g.getElement(0).m_data[1], g.getElement(1).m_data[1]);

		run(g, PgElementSet_Menu.MTHD_CONFORMING);
		assertTrue(g.isConforming());
		assertEquals(4, g.getNumVertices());
		assertTrue(Arrays.equals(new int[] {3, 2, 0}, g.getElement(1).m_data));
		assertCorners(g);
	}

	@Test
	public void conformingToFull() {
		PgElementSet g = square();
		run(g, PgElementSet_Menu.MTHD_CONFORMING_TO_FULL);
		// three own vertices per element, at the corners: element 0 starts at the origin, element 1 is glued to it
		assertEquals(6, g.getNumVertices());
		for (int i = 0; i < 2; i++)
			for (int k = 0; k < 3; k++)
				assertEquals(3 * i + k, g.getElement(i).m_data[k]);
		assertCorners(g);
	}

	@Test
	public void nonConformingToFull() {
		PgElementSet g = square();
		run(g, PgElementSet_Menu.MTHD_NON_CONFORMING);
		run(g, PgElementSet_Menu.MTHD_NON_CONFORMING_TO_FULL);
		// the corners come back from the edge midpoints, each element with its own three vertices
		assertTrue(g.isConforming());
		assertEquals(6, g.getNumVertices());
		assertEquals(3, g.getElement(1).m_data[0]);
		assertCorners(g);
	}

	@Test
	public void nonConformingToQuarter() {
		PgElementSet g = square();
		run(g, PgElementSet_Menu.MTHD_NON_CONFORMING);
		run(g, PgElementSet_Menu.MTHD_NON_CONFORMING_TO_QUARTER);
		// the item rebuilds the conforming square from the edge midpoints, as Conforming does
		assertTrue(g.isConforming());
		assertCorners(g);
	}

	@Test
	public void thickEdges() {
		PgElementSet g = square();
		run(g, PgElementSet_Menu.MTHD_THICK_EDGES);
		assertTrue(viewer.getDisplay().getSelectedGeometry() instanceof PgTube);
		PgTube tube = (PgTube) viewer.getDisplay().getSelectedGeometry();
		int discr = tube.getDiscr().getValue();
		double thick = tube.getThickness().getValue();
		assertTrue(thick > 0.);
		// above and below each vertex, then discr vertices per element corner, one quad strip per edge
		assertEquals(2 * 4 + 6 * discr, tube.getNumVertices());
		assertEquals(6 * (discr + 1), tube.getNumElements());
		for (int k = 0; k < 4; k++) {
			assertEquals(thick, tube.getVertex(k).m_data[2] - g.getVertex(k).m_data[2], 1e-12);
			assertEquals(-thick, tube.getVertex(k + 4).m_data[2] - g.getVertex(k).m_data[2], 1e-12);
		}
		// each cross section lies at distance thick from both edges at its corner
		int ind = 8;
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 3; j++) {
				PdVector p0 = new PdVector(corner(g, i, j)), p1 = new PdVector(corner(g, i, (j + 1) % 3)),
					p2 = new PdVector(corner(g, i, (j + 2) % 3));
				for (int s = 0; s < discr; s++, ind++) {
					assertEquals(thick, lineDist(tube.getVertex(ind), p1, p0), 1e-9);
					assertEquals(thick, lineDist(tube.getVertex(ind), p1, p2), 1e-9);
				}
			}
	}
	/** Distance of p from the line through a and b. */
	static double lineDist(PdVector p, PdVector a, PdVector b) {
		PdVector u = PdVector.subNew(b, a);
		return PdVector.crossNew(PdVector.subNew(p, a), u).length() / u.length();
	}

	@Test
	public void fixBoundary() {
		// square annulus: outer square 0..3 and inner square 4..7 become two closed boundaries
		PgElementSet g = PwTestMeshes.annulus();
		assertFalse(g.hasBoundary());
		run(g, PgElementSet_Menu.MTHD_FIX_BOUNDARY);
		assertEquals(2, g.getNumBoundaries());
		int outer = 0;
		for (PgBndPolygon b : g.getBoundaries()) {
			int[] vi = b.getVertexInd().m_data;
			assertTrue(b.isClosed());
			assertEquals(5, b.getNumVertices());
			assertEquals(vi[0], vi[4]);
			int[] four = Arrays.copyOf(vi, 4);
			Arrays.sort(four);
			if (four[0] == 0)
				outer++;
			assertTrue(Arrays.equals(four[0] == 0 ? new int[] {0, 1, 2, 3} : new int[] {4, 5, 6, 7}, four));
		}
		assertEquals(1, outer);
	}

	@Test
	public void textureFromUV() {
		// graph over [-5,5]^2 of 20*20 lines: the texture is (u,v) scaled to [0,1]
		PgParmSurface surf = new PgParmSurface(3);
		surf.compute();
		run(surf, PgElementSet_Menu.MTHD_TEXTURE_FROM_UV);
		assertTrue(surf.isShowingVertexTexture());
		PgDomainDescr d = surf.getDomain();
		for (int i = 0; i < surf.getNumVertices(); i++) {
			double[] p = surf.getVertex(i).m_data, t = surf.getVertexTexture(i).m_data;
			assertEquals((p[0] - d.getUMin()) / (d.getUMax() - d.getUMin()), t[0], 1e-12);
			assertEquals((p[1] - d.getVMin()) / (d.getVMax() - d.getVMin()), t[1], 1e-12);
		}
		assertNotEquals(surf.getVertexTexture(0).m_data[0], surf.getVertexTexture(surf.getNumVertices() - 1).m_data[0], 0.5);
	}
}
