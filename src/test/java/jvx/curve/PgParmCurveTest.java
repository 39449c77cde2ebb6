/*
 * Checks that parametric curves, function graphs and Bezier curves are re-sampled from their
 * expressions, intervals, point counts and control points. Each change is set on the curve's own
 * fields, or typed into its expression panel with a helper from the surface tests, and the new
 * vertices are compared with values computed here.
 */
package jvx.curve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import jv.object.PsPanel;
import jv.vecmath.PdVector;
import jvx.surface.PgParmSurfaceTest;

/** Curves from expressions, changed as their control panels change them. */
public class PgParmCurveTest {
	@Test
	public void parmCurveFollowsExpressionsAndDiscretization() {
		PgParmCurve curve = new PgParmCurve(3);
		assertNotNull(curve.newInspector("_CP"));
		assertEquals(300, curve.getNumVertices());
		// The default curve has y = u*sin(u) and z = u/5 and starts at u = -25, so vertex 0 has z
		// = -5.
		PdVector v = curve.getVertex(0);
		assertEquals(-25. / 5, v.m_data[2], 1e-12);
		assertEquals(Math.sin(-25.) * -25., v.m_data[1], 1e-12);

		PsPanel funcPanel = curve.m_function.getInspector("_IP");
		PgParmSurfaceTest.type(funcPanel, 0, "cos(u)");
		PgParmSurfaceTest.type(funcPanel, 1, "sin(u)");
		// The value is set and then announced with update, as its control would do, so the curve
		// samples again.
		curve.m_numPoints.setValue(51);
		curve.m_numPoints.update(curve.m_numPoints);
		assertEquals(51, curve.getNumVertices());
		// With 51 points over -25..25 the step is exactly 1, so u = -25 + i; z keeps its default
		// u/5.
		for (int i = 0; i < 51; i++) {
			double u = -25. + i;
			v = curve.getVertex(i);
			assertEquals(Math.cos(u), v.m_data[0], 1e-9);
			assertEquals(Math.sin(u), v.m_data[1], 1e-9);
			assertEquals(u / 5, v.m_data[2], 1e-9);
		}
	}

	@Test
	public void functionGraphFollowsIntervalAndExpression() {
		PgFunction fun = new PgFunction();
		assertNotNull(fun.newInspector("_CP"));
		assertEquals(300, fun.getNumVertices());
		assertEquals(10., fun.getVertex(0).m_data[1] / Math.cos(-20.) / Math.exp(-8.), 1e-9);

		PgParmSurfaceTest.type(fun.m_function.getInspector("_IP"), 0, "u*u");
		fun.m_uMin.setValue(0.);
		fun.m_uMin.update(fun.m_uMin);
		fun.m_numPoints.setValue(5);
		fun.m_numPoints.update(fun.m_numPoints);
		// With uMin 0 and five points the samples are at 0, 5, 10, 15, 20, so the upper end stays
		// 20 and y = u*u = 25*i*i.
		for (int i = 0; i < 5; i++) {
			assertEquals(5. * i, fun.getVertex(i).m_data[0], 1e-9);
			assertEquals(25. * i * i, fun.getVertex(i).m_data[1], 1e-9);
		}
	}

	@Test
	public void bezierCurveEvaluatesControlPolygon() {
		PgBezierCurve curve = new PgBezierCurve(3);
		curve.addControlPoint(new PdVector(0., 0., 0.));
		curve.addControlPoint(new PdVector(1., 2., 0.));
		curve.addControlPoint(new PdVector(2., 0., 4.));
		curve.setNumVertices(5);
		curve.update(curve);
		for (int i = 0; i < 5; i++) {
			// This is the quadratic Bernstein form s*s*P0 + 2*s*t*P1 + t*t*P2 with t = i/4; for
			// example, i = 2 gives t = s = .5 and the point (1, 1, 1).
			double t = i / 4., s = 1 - t;
			PdVector v = curve.getVertex(i);
			assertEquals(2 * s * t + 2 * t * t, v.m_data[0], 1e-12);
			assertEquals(4 * s * t, v.m_data[1], 1e-12);
			assertEquals(4 * t * t, v.m_data[2], 1e-12);
		}
	}

	@Test
	public void bezierCopyTakesControlPoints() {
		PgBezierCurve curve = new PgBezierCurve(3);
		curve.addControlPoint(new PdVector(0., 0., 0.));
		curve.addControlPoint(new PdVector(2., 2., 0.));
		PgBezierCurve copy = new PgBezierCurve(3);
		// The copy gets only the two control points, so it is the straight segment from (0,0,0) to
		// (2,2,0): at t = .5 it is at x = 1 and at t = 1 it is at y = 2.
		copy.copy(curve);
		copy.setNumVertices(3);
		copy.update(copy);
		assertEquals(1., copy.getVertex(1).m_data[0], 1e-12);
		assertEquals(2., copy.getVertex(2).m_data[1], 1e-12);
	}
}
