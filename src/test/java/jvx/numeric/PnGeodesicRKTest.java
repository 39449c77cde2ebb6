/*
 * Integrates vector fields on PwTestMeshes.grid(4) with PnVertexRK, whose field lives on vertices,
 * and PnElementRK, whose field lives on elements. rk.solve writes the integral line into a
 * PgPolygonOnElementSet, which is then read back as a plain polygon. The checks take the grid as
 * the unit square in the plane z = 0. A constant field must give the straight line through (.1,.3)
 * with slope .5, and a rotation field must give a circle. Other tests cover a missing vertex
 * vector, stopping at the boundary, and the inverted direction.
 */
package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;

import jvx.geom.PgPolygonOnElementSet;
import jvx.geom.PwTestMeshes;

/** Integral lines of vector fields stepped along straightest geodesics. */
public class PnGeodesicRKTest {
	static final double EPS = 1.e-9;

	/** Constant field (1, .5, 0) on the vertices (basedOn 0) or elements (1) of the grid. */
	static PgVectorField constantField(PgElementSet g, int basedOn) {
		PgVectorField vf = new PgVectorField(3, basedOn);
		vf.setGeometry(g);
		// Every vector is (1, .5, 0), on the vertices or on the elements depending on basedOn.
		for (int i = 0; i < vf.getNumVectors(); i++)
			vf.setVector(i, new PdVector(1., .5, 0.));
		return vf;
	}

	/** The line as the integral line workshop computes it, from (.1, .3) with the given step. */
	static PgPolygon line(PgElementSet g, PnGeodesicRK rk, double h, int numSteps) {
		// The start point is located by its element first; solve takes that element and the
		// position within it.
		int e = PnStraightestGeodesicTest.elementAt(g, .1, .3, 0.);
		PgPolygonOnElementSet linedep = new PgPolygonOnElementSet(g);
		rk.solve(linedep, e, PnStraightestGeodesicTest.at(g, e, .1, .3, 0.), h, numSteps);
		PgPolygon line = new PgPolygon(3);
		linedep.getPolygon(line);
		return line;
	}
	static void assertOnLine(PgPolygon line) {
		for (int i = 0; i < line.getNumVertices(); i++) {
			PdVector p = line.getVertex(i);
			// The direction (1, .5) has slope .5, so y = .3 + .5(x − .1).
			assertEquals(.3 + .5 * (p.m_data[0] - .1), p.m_data[1], EPS);
			assertEquals(0., p.m_data[2], EPS);
		}
	}

	@Test
	public void vertexAndElementFieldsGiveStraightLines() {
		PgElementSet g = PwTestMeshes.grid(4);
		PnVertexRK vrk = new PnVertexRK(g);
		vrk.setVectorField(constantField(g, 0));
		PnElementRK erk = new PnElementRK(g);
		erk.setVectorField(constantField(g, 1));
		erk.setFirstOrder(true);
		for (PnGeodesicRK rk : new PnGeodesicRK[] {vrk, erk}) {
			PgPolygon line = line(g, rk, .05, 10);
			assertOnLine(line);
			// Ten steps plus the start point give at least eleven vertices.
			assertTrue(line.getNumVertices() > 10);
			// ten steps of length .05*|(1, .5)|
			PdVector last = line.getVertex(line.getNumVertices() - 1);
			// Each step advances x by h = .05, so ten steps take x from .1 to .6. The step length
			// is .05·|(1,.5)| ≈ .0559.
			assertEquals(.6, last.m_data[0], EPS);
			assertEquals(.05 * Math.sqrt(1.25), rk.getStepLength(), EPS);
		}
	}

	@Test
	public void missingVertexVectorCountsAsZero() {
		PgElementSet g = PwTestMeshes.grid(4);
		PgVectorField vf = constantField(g, 0);
		int last = g.getNumVertices() - 1;
		// The vector count is cut to drop the last vertex's vector.
		vf.setNumVectors(last);
		PnVertexRK rk = new PnVertexRK(g);
		rk.setVectorField(vf);
		for (int e = 0; e < g.getNumElements(); e++)
			for (int j = 0; j < 3; j++)
				if (g.getElement(e).m_data[j] == last) {
					PdBary bary = new PdBary(3);
					// Barycentric weight 1 on corner j puts the point exactly on the last vertex.
					// The direction there must have length zero.
					bary.m_data[j] = 1.;
					PdBaryDir dir = new PdBaryDir(3);
					rk.eval(e, bary, dir);
					assertEquals(0., dir.length(), 0.);
				}
	}

	@Test
	public void lineStopsAtTheBoundary() {
		PgElementSet g = PwTestMeshes.grid(4);
		PnVertexRK rk = new PnVertexRK(g);
		rk.setVectorField(constantField(g, 0));
		// A hundred steps would reach x = 5.1; the line must end at the boundary x = 1 instead.
		PgPolygon line = line(g, rk, .05, 100);
		assertOnLine(line);
		assertEquals(1., line.getVertex(line.getNumVertices() - 1).m_data[0], EPS);

		// Inverted, the line runs backwards to the boundary x = 0.
		rk.setInvertDirection(true);
		line = line(g, rk, .05, 100);
		assertOnLine(line);
		assertEquals(0., line.getVertex(line.getNumVertices() - 1).m_data[0], EPS);
	}

	@Test
	public void fourthOrderFollowsACircle() {
		// Rotation around the middle, linear and so exact on the vertices: the lines are circles.
		PgElementSet g = PwTestMeshes.grid(4);
		PgVectorField vf = new PgVectorField(3, 0);
		vf.setGeometry(g);
		for (int i = 0; i < vf.getNumVectors(); i++) {
			PdVector p = g.getVertex(i);
			// The field (.5 − y, x − .5) rotates about (.5,.5) at unit angular speed. It is
			// linear, so interpolating it from the vertices is exact.
			vf.setVector(i, new PdVector(.5 - p.m_data[1], p.m_data[0] - .5, 0.));
		}
		PnVertexRK rk = new PnVertexRK(g);
		rk.setVectorField(vf);
		int e = PnStraightestGeodesicTest.elementAt(g, .8, .5, 0.);
		PgPolygonOnElementSet linedep = new PgPolygonOnElementSet(g);
		// The start (.8,.5) lies at radius .3. Eight steps of .25 give time 2, that is, two
		// radians.
		rk.solve(linedep, e, PnStraightestGeodesicTest.at(g, e, .8, .5, 0.), .25, 8);
		PgPolygon line = new PgPolygon(3);
		linedep.getPolygon(line);
		// two radians along the circle of radius .3
		PdVector last = line.getVertex(line.getNumVertices() - 1);
		// Expected end: (.5 + .3cos2, .5 + .3sin2) ≈ (.375, .773).
		assertEquals(0., last.dist(new PdVector(.5 + .3 * Math.cos(2.), .5 + .3 * Math.sin(2.), 0.)), 1.e-4);
	}
}
