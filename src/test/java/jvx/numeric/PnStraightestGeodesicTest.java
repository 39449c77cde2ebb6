package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PgPolygonOnElementSet;
import jvx.geom.PwBary;
import jvx.geom.PwTestMeshes;

/** Straightest geodesics walked on a flat grid and on a cube. */
public class PnStraightestGeodesicTest {
	static final double EPS = 1.e-9;

	/** Unit cube [0,1]^3, vertex x+2y+4z, two triangles per face, outward oriented. */
	static PgElementSet cube() {
		int[][] quads = {{0, 2, 3, 1}, {5, 7, 6, 4}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
		PgElementSet g = new PgElementSet(3);
		g.setDimOfElements(3);
		g.setNumVertices(8);
		for (int v = 0; v < 8; v++)
			g.setVertex(v, new PdVector(v & 1, (v >> 1) & 1, (v >> 2) & 1));
		g.setNumElements(12);
		for (int f = 0; f < 6; f++) {
			int[] q = quads[f];
			g.setElement(2 * f, new PiVector(q[0], q[1], q[2]));
			g.setElement(2 * f + 1, new PiVector(q[0], q[2], q[3]));
		}
		g.makeNeighbour();
		return g;
	}

	/** Barycentric direction in element e of the vector (x, y, z). */
	static PdBaryDir dir(PgElementSet g, int e, double x, double y, double z) {
		PdBaryDir d = new PdBaryDir(3);
		PwBary.projectOntoElement(g, e, new PdVector(x, y, z), d);
		return d;
	}
	/** Barycentric point of (x, y, z) in element e. */
	static PdBary at(PgElementSet g, int e, double x, double y, double z) {
		PdVector p = PdVector.subNew(new PdVector(x, y, z), g.getVertex(g.getElement(e).m_data[0]));
		PdBaryDir d = dir(g, e, p.m_data[0], p.m_data[1], p.m_data[2]);
		PdBary b = new PdBary(1. + d.m_data[0], d.m_data[1], d.m_data[2]);
		b.m_elementInd = e;
		return b;
	}
	/** An element containing (x, y, z). */
	static int elementAt(PgElementSet g, double x, double y, double z) {
		for (int e = 0; e < g.getNumElements(); e++) {
			PdBary b = at(g, e, x, y, z);
			PdVector p = PwBary.getVertex(null, g, b);
			if (b.isInside() && p.dist(new PdVector(x, y, z)) < EPS)
				return e;
		}
		return -1;
	}
	static void assertPoint(double x, double y, double z, PdVector p) {
		assertEquals(x, p.m_data[0], EPS);
		assertEquals(y, p.m_data[1], EPS);
		assertEquals(z, p.m_data[2], EPS);
	}

	@Test
	public void flatGeodesicIsStraightSegmentOfAskedLength() {
		PgElementSet g = PwTestMeshes.grid(4);
		int e = elementAt(g, .1, .3, 0.);
		double n = Math.sqrt(1.25), len = .8;
		PgPolygonOnElementSet geod = new PgPolygonOnElementSet(g);
		PgPolygon out = new PgPolygon(3);
		// The direction (1, .5) passes the grid vertex (.5, .5).
		PdBaryDir end = geod.exp(e, at(g, e, .1, .3, 0.), dir(g, e, 1. / n, .5 / n, 0.), len, out);

		// start, two edge crossings, the vertex and the end
		int num = out.getNumVertices();
		assertEquals(5, num);
		assertPoint(.1, .3, 0., out.getVertex(0));
		assertPoint(.5, .5, 0., out.getVertex(2));
		assertPoint(.1 + len / n, .3 + .5 * len / n, 0., out.getVertex(num - 1));
		double sum = 0.;
		for (int i = 1; i < num; i++) {
			PdVector p = out.getVertex(i);
			assertEquals(.3 + .5 * (p.m_data[0] - .1), p.m_data[1], EPS);
			assertTrue(p.m_data[0] >= out.getVertex(i - 1).m_data[0] - EPS);
			sum += p.dist(out.getVertex(i - 1));
		}
		assertEquals(len, sum, EPS);
		assertPoint(len / n, .5 * len / n, 0., PwBary.getVector(null, g, end));
	}

	@Test
	public void cubeGeodesicCrossesEdgesKeepingItsAngle() {
		PgElementSet g = cube();
		int e = elementAt(g, .6, .5, 1.);
		double n = Math.hypot(1., .2), len = .8;
		PdBary pos = at(g, e, .6, .5, 1.);
		PdBaryDir vel = dir(g, e, len / n, .2 * len / n, 0.);
		// Used as by the geodesic flow: position and velocity are updated in place.
		int code = new PnStraightestGeodesic(g).eval(pos, vel, pos, vel);

		assertEquals(1, code);
		double rest = len - .4 * n;
		assertPoint(1., .58 + .2 * rest / n, 1. - rest / n, PwBary.getVertex(null, g, pos));
		assertPoint(0., .2 * len / n, -len / n, PwBary.getVector(null, g, vel));
	}

	@Test
	public void cubeCornerIsLeftWithEqualAnglesOnBothSides() {
		PgElementSet g = cube();
		int e = elementAt(g, .4, .4, 1.);
		double len = .6 * Math.sqrt(2.) + .3;
		PdBary res = new PdBary(3);
		PdBaryDir resDir = new PdBaryDir(3);
		// Towards the corner (1,1,1) of total angle 3pi/2: 3pi/4 on each side is the edge going down.
		int code = new PnStraightestGeodesic(g, true).eval(at(g, e, .4, .4, 1.), dir(g, e, len / Math.sqrt(2.), len / Math.sqrt(2.), 0.), res, resDir);

		assertEquals(1, code);
		assertPoint(1., 1., .7, PwBary.getVertex(null, g, res));
		assertPoint(0., 0., -len, PwBary.getVector(null, g, resDir));
	}

	@Test
	public void startOnVertexKeepsDirectionOutsideItsElement() {
		PgElementSet g = PwTestMeshes.grid(4);
		int e = elementAt(g, .55, .52, 0.);
		PdBary vertex = at(g, e, .5, .5, 0.);
		PdBary res = new PdBary(3);
		// The direction points into the cells left below the vertex, away from element e.
		int code = new PnStraightestGeodesic(g).eval(vertex, dir(g, e, -.3, -.1, 0.), res);

		assertEquals(1, code);
		assertTrue(res.m_elementInd != e);
		assertPoint(.2, .4, 0., PwBary.getVertex(null, g, res));
	}

	@Test
	public void reachingTheBoundaryStopsOnIt() {
		PgElementSet g = PwTestMeshes.grid(4);
		PnStraightestGeodesic exp = new PnStraightestGeodesic(g);
		int e = elementAt(g, .5, .4, 0.);
		PgPolygonOnElementSet path = new PgPolygonOnElementSet(g);
		PdBaryDir end = new PdBaryDir(3);
		assertEquals(0, exp.eval(at(g, e, .5, .4, 0.), dir(g, e, 2., 1., 0.), path, end));
		PgPolygon out = path.getPolygon();
		assertPoint(1., .65, 0., out.getVertex(out.getNumVertices() - 1));
		assertPoint(2., 1., 0., PwBary.getVector(null, g, end));

		// At the corner vertex a direction leaving the square does not move.
		int c = elementAt(g, 1., 1., 0.);
		PdBary res = new PdBary(3);
		assertEquals(0, exp.eval(at(g, c, 1., 1., 0.), dir(g, c, .1, .1, 0.), res));
		assertPoint(1., 1., 0., PwBary.getVertex(null, g, res));

		// An invalid start element is refused, the result is left untouched.
		PdBary bad = new PdBary(1. / 3., 1. / 3., 1. / 3.);
		bad.m_elementInd = g.getNumElements();
		res.m_elementInd = 7;
		assertEquals(-1, exp.eval(bad, dir(g, 0, .1, 0., 0.), res));
		assertEquals(7, res.m_elementInd);
	}
}
