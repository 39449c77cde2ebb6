package jvx.numeric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import jv.function.PuFunction;
import jv.vecmath.PdVector;

/** N5: roots of functions given as expressions. */
public class PnRootFinderTest {

	@Test
	public void findsRootsOfKnownFunctions() {
		// Level 1 of u^2+v^2 on the segment from the origin to (2,2), as a clipping workshop asks it.
		PuFunction circle = new PuFunction(2, 1);
		circle.setExpression("u*u+v*v");
		double[] p = PnRootFinder.findValue(circle, new double[] { 0, 0 }, new double[] { 2, 2 }, 1);
		assertEquals(Math.sqrt(0.5), p[0], 1e-9);
		assertEquals(Math.sqrt(0.5), p[1], 1e-9);

		PuFunction sin = new PuFunction(1, 1);
		sin.setExpression("sin(u)");
		PdVector roots = PnRootFinder.findRoots(sin, 1, 10, 50);
		assertEquals(3, roots.getSize());
		for (int k = 0; k < 3; k++)
			assertEquals((k + 1) * Math.PI, roots.m_data[k], 1e-10);
		double[] bracket = PnRootFinder.zbrac(sin, 2, 2.5);
		assertEquals(Math.PI, PnRootFinder.zbrent(sin, bracket[0], bracket[1], 1e-12), 1e-10);
	}

	@Test
	public void unbracketedRootIsReported() {
		PuFunction f = new PuFunction(1, 1);
		f.setExpression("u*u+1");
		double[] a = { -1 };
		// No sign change: the first vertex comes back, Brent's method answers below the interval.
		assertArrayEquals(a, PnRootFinder.findZero(f, a, new double[] { 1 }), 0);
		assertEquals(-2, PnRootFinder.zbrent(f, -1, 1, 1e-12), 0);
		assertEquals(0, PnRootFinder.findRoots(f, -1, 1, 10).getSize());
		assertNull(PnRootFinder.zbrac(f, 1, 1));
		// Vertices of different dimension.
		assertArrayEquals(a, PnRootFinder.findZero(f, a, new double[] { 1, 2 }), 0);
	}

	@Test(timeout = 10000)
	public void jumpIsFoundWithoutHanging() {
		// The value is never met within accuracy: bisection ends where the interval cannot be split.
		PuFunction jump = new PuFunction(1, 1) {
			public void eval(double[] res, double[] x) { res[0] = x[0] < 0.3 ? -1 : 1; }
		};
		assertEquals(0.3, PnRootFinder.findZero(jump, new double[] { 0 }, new double[] { 1 })[0], 1e-15);
	}

	@Test
	public void rootsOnSubdivisionPointsAreFound() {
		PuFunction f = new PuFunction(1, 1);
		f.setExpression("u*u-1");
		PdVector roots = PnRootFinder.findRoots(f, -2, 2, 4);
		assertEquals(2, roots.getSize());
		assertEquals(-1, roots.m_data[0], 1e-12);
		assertEquals(1, roots.m_data[1], 1e-12);
	}
}
