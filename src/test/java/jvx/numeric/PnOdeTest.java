/*
 * PnOdeExpr takes the right-hand side as an expression in y and optional named parameters.
 * setInitialData supplies the start, initial values, step and length, and solve writes the points
 * (x, y) into a polygon. The tests cover y' = y, y'' = −4y, keeping the old equation after a bad
 * one, and PnOde.solve refusing bad arguments.
 */
package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import jv.geom.PgPolygon;

/** N5: ordinary differential equations given as expressions. */
public class PnOdeTest {

	@Test
	public void exponentialFromExpression() {
		PnOdeExpr ode = new PnOdeExpr();
		ode.setOrder(1);
		ode.setEquation("y");
		// With step 0.1 over length 1, the tests expect points at x = 0, 0.1, …, 1.
		ode.setInitialData(0, new double[] { 1 }, 0.1, 1);
		PgPolygon poly = new PgPolygon(3);
		ode.solve(poly);
		// The polygon runs over the whole length, y over x.
		assertEquals(11, poly.getNumVertices());
		assertEquals(1, poly.getVertex(10).m_data[0], 1e-12);
		assertEquals(Math.E, poly.getVertex(10).m_data[1], 1e-5);
		assertEquals(Math.exp(0.5), poly.getVertex(5).m_data[1], 1e-5);
	}

	@Test
	public void secondOrderWithParameter() {
		// y'' = -a*y with a = 4, y(0) = 0, y'(0) = 1: y = sin(2x)/2.
		PnOdeExpr ode = new PnOdeExpr();
		ode.setOrder(2);
		ode.setEquation("-a*y", new String[] { "a" });
		// The parameter declared in setEquation is set through m_parm.
		ode.m_parm[0].setValue(4);
		// 100 steps of 0.01. At x = 1 the solution is sin(2)/2 ≈ 0.4546.
		ode.setInitialData(0, new double[] { 0, 1 }, 0.01, 1);
		PgPolygon poly = new PgPolygon(3);
		ode.solve(poly);
		assertEquals(Math.sin(2) / 2, poly.getVertex(poly.getNumVertices() - 1).m_data[1], 1e-8);
	}

	@Test
	public void badExpressionKeepsPreviousEquation() {
		PnOdeExpr ode = new PnOdeExpr();
		ode.setOrder(1);
		ode.setEquation("-y");
		// Neither this syntax error nor the unknown name below replaces "-y", so y(1) must equal
		// e⁻¹.
		ode.setEquation("y*(");
		ode.setEquation("undefinedName+y");
		ode.setInitialData(0, new double[] { 1 }, 0.1, 1);
		PgPolygon poly = new PgPolygon(3);
		ode.solve(poly);
		assertEquals(Math.exp(-1), poly.getVertex(10).m_data[1], 1e-5);
	}

	@Test
	public void solveRefusesBadArguments() {
		PnOdeExpr ode = new PnOdeExpr();
		ode.setOrder(1);
		ode.setEquation("y");
		PgPolygon poly = new PgPolygon(3);
		// Each call is refused: null polygon, zero step, step longer than the length, empty
		// initial data.
		assertFalse(PnOde.solve(null, ode, 0, new double[] { 1 }, 0.1, 1));
		assertFalse(PnOde.solve(poly, ode, 0, new double[] { 1 }, 0, 1));
		assertFalse(PnOde.solve(poly, ode, 0, new double[] { 1 }, 0.5, 0.1));
		assertFalse(PnOde.solve(poly, ode, 0, new double[0], 0.1, 1));
		// Refused calls leave the polygon without vertices.
		assertEquals(0, poly.getNumVertices());
	}
}
