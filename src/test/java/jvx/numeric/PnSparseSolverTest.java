/*
 * Tests PnSparseMatrix with the conjugate gradient and biconjugate gradient solvers, plain and
 * with Jacobi or ILU preconditioners. Most systems use the symmetric positive definite 5x5 matrix
 * from spd(), and solutions are checked by multiplying back. Other tests cover right-hand sides of
 * three interleaved coordinates, ILU on a dense pattern and with a zero pivot, rejection of
 * mismatched sizes, a singular system, and sparse sums and products against dense ones.
 */
package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;

/** N1: sparse matrices and their iterative solvers. */
public class PnSparseSolverTest {

	/** Symmetric positive definite 5x5 matrix, rows filled with falling column indices. */
	private static PnSparseMatrix spd() {
		// Each diagonal entry 4 exceeds the sum 2 or 3 of its row's off-diagonal magnitudes. With
		// symmetry this makes the matrix positive definite.
		double[][] a = {
			{ 4, -1, 0, -1, 0 },
			{ -1, 4, -1, 0, -1 },
			{ 0, -1, 4, -1, 0 },
			{ -1, 0, -1, 4, -1 },
			{ 0, -1, 0, -1, 4 } };
		PnSparseMatrix m = new PnSparseMatrix(5, 5);
		for (int i = 0; i < 5; i++)
			for (int j = 4; j >= 0; j--)
				if (a[i][j] != 0)
					m.addEntry(i, j, a[i][j]);
		return m;
	}

	private static void assertSolves(PnSparseMatrix m, PdVector x, PdVector b) {
		PdVector ax = PnSparseMatrix.rightMultVector(m, x, null);
		for (int i = 0; i < b.getSize(); i++)
			assertEquals(b.m_data[i], ax.m_data[i], 1e-8);
	}

	@Test
	public void solversSolveSpdSystemWithEachPreconditioner() {
		PnSparseMatrix m = spd();
		PdVector b = new PdVector(1, 2, 3, 4, 5);
		// null runs the solvers without a preconditioner.
		PnPreconditioner[] precs = { null, new PnPreconditionerJacobi(m), new PnPreconditionerILU(m) };
		for (PnPreconditioner prec : precs) {
			PnConjugateGradientMatrix cg = new PnConjugateGradientMatrix();
			cg.setPreconditioner(prec);
			PdVector x = new PdVector(5);
			// cg.solve returns its final error, which must be below 1e-10.
			assertTrue(cg.solve(m, x, b) < 1e-10);
			assertSolves(m, x, b);
			for (boolean stab : new boolean[] { true, false }) {
				PnBiconjugateGradient bcg = new PnBiconjugateGradient();
				bcg.setUseStabilized(stab);
				bcg.setPreconditioner(prec);
				x = new PdVector(5);
				bcg.solve(m, x, b);
				assertSolves(m, x, b);
			}
		}
	}

	@Test
	public void solversTakeBlocksOfCoordinates() {
		// Three right hand sides interleaved per row, as a smoothing workshop solves vertex coordinates.
		PnSparseMatrix m = spd();
		PdVector b = new PdVector(15);
		for (int i = 0; i < 15; i++)
			b.m_data[i] = i % 4 - 1.5;
		PnBiconjugateGradient bcg = new PnBiconjugateGradient();
		// The solver treats each run of three consecutive entries as one row's coordinates. The
		// check multiplies back with the same dimension.
		bcg.setDimension(3);
		bcg.setPreconditioner(new PnPreconditionerJacobi(m));
		PdVector x = new PdVector(15);
		bcg.solve(m, x, b);
		PdVector ax = PnSparseMatrix.rightMultVector(m, x, null, 3);
		for (int i = 0; i < 15; i++)
			assertEquals(b.m_data[i], ax.m_data[i], 1e-8);
	}

	@Test
	public void iluOfDenseMatrixIsItsExactFactorization() {
		// On a full pattern incomplete LU drops nothing, so applying it inverts the matrix.
		PnSparseMatrix m = new PnSparseMatrix(matrix(new double[][] { { 4, 1, 2 }, { 1, 5, 1 }, { 2, 1, 6 } }));
		// rev holds the same entries, added in falling column order.
		PnSparseMatrix rev = new PnSparseMatrix(3, 3);
		for (int i = 0; i < 3; i++)
			for (int j = 2; j >= 0; j--)
				rev.addEntry(i, j, m.getEntry(i, j));
		PdVector b = new PdVector(1, -2, 3);
		for (PnSparseMatrix a : new PnSparseMatrix[] { m, rev }) {
			PnPreconditionerILU ilu = new PnPreconditionerILU(a);
			// apply returns (LU)⁻¹·b. With nothing dropped this is A⁻¹·b exactly.
			assertSolves(a, ilu.apply(b, null), b);
			// (LU)^T = A^T = A
			assertSolves(a, ilu.applyTransposed(b, null), b);
		}
	}

	@Test
	public void iluShiftsAwayAZeroPivot() {
		// The first diagonal entry is zero. The test requires only that BiCG with this ILU still
		// solves the system.
		PnSparseMatrix m = new PnSparseMatrix(matrix(new double[][] { { 0, 1, 0 }, { 1, 2, 1 }, { 0, 1, 3 } }));
		PdVector b = new PdVector(1, 1, 1);
		PnBiconjugateGradient bcg = new PnBiconjugateGradient();
		bcg.setPreconditioner(new PnPreconditionerILU(m));
		PdVector x = new PdVector(3);
		bcg.solve(m, x, b);
		assertSolves(m, x, b);
	}

	@Test
	public void solversRejectBadSystems() {
		PnConjugateGradientMatrix cg = new PnConjugateGradientMatrix();
		PnBiconjugateGradient bcg = new PnBiconjugateGradient();
		PdVector x = new PdVector(5);
		// A 2x3 matrix, a right-hand side of the wrong length and a null matrix each make solve
		// return −1.
		assertEquals(-1, cg.solve(new PnSparseMatrix(2, 3), x, new PdVector(2)), 0);
		assertEquals(-1, bcg.solve(new PnSparseMatrix(2, 3), x, new PdVector(2)), 0);
		assertEquals(-1, cg.solve(spd(), x, new PdVector(4)), 0);
		assertEquals(-1, bcg.solve(spd(), x, new PdVector(4)), 0);
		assertEquals(-1, cg.solve(null, x, new PdVector(4)), 0);
	}

	@Test
	public void singularSystemIsNotReportedSolved() {
		// Rows of a graph Laplacian sum to zero; b is not in its range. The residual that comes
		// back is NaN or large, never below the tolerance.
		PnSparseMatrix m = new PnSparseMatrix(matrix(new double[][] { { 1, -1, 0 }, { -1, 2, -1 }, { 0, -1, 1 } }));
		PdVector b = new PdVector(1, 1, 1);
		PnConjugateGradientMatrix cg = new PnConjugateGradientMatrix();
		cg.setMaxNumIterations(50);
		double err = cg.solve(m, new PdVector(3), b);
		// A NaN error also fails this comparison, so NaN passes the check.
		assertFalse(err < cg.getTolerance());
		PnBiconjugateGradient bcg = new PnBiconjugateGradient();
		bcg.setMaxNumIterations(50);
		err = bcg.solve(m, new PdVector(3), b);
		// The extra err >= 0 keeps a negative return from counting as solved.
		assertFalse(err >= 0 && err < bcg.getTolerance());
	}

	@Test
	public void sparseArithmeticMatchesDense() {
		PnSparseMatrix a = spd();
		PnSparseMatrix t = PnSparseMatrix.transposeNew(a);
		// a is symmetric, so a·aᵀ equals the dense square d·d.
		PnSparseMatrix p = PnSparseMatrix.multMatrices(a, t, null);
		PdMatrix d = a.toPdMatrix();
		PdMatrix dd = new PdMatrix(5);
		dd.mult(d, d);
		PnSparseMatrix s = PnSparseMatrix.addNew(a, a);
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++) {
				assertEquals(dd.m_data[i][j], p.getEntry(i, j), 1e-12);
				assertEquals(2 * d.m_data[i][j], s.getEntry(i, j), 1e-12);
			}
		PdVector v = new PdVector(1, 0, -1, 2, 0.5);
		// multQuadratic(v, v) must give the quadratic form vᵀAv.
		assertEquals(v.dot(PnSparseMatrix.rightMultVector(a, v, null)), a.multQuadratic(v, v), 1e-12);
	}

	static PdMatrix matrix(double[][] data) {
		PdMatrix m = new PdMatrix(data.length);
		m.set(data);
		return m;
	}

	@Test
	public void sumIntoEmptyMatrix() {
		PnSparseMatrix a = spd();
		// s starts with no size. After add it must have the operands' 5 rows.
		PnSparseMatrix s = new PnSparseMatrix();
		s.add(a, a);
		assertEquals(5, s.getNumRows());
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
				assertEquals(2 * a.getEntry(i, j), s.getEntry(i, j), 1e-12);
	}
}
