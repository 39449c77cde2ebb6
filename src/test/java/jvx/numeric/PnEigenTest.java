/*
 * Checks three eigen solvers against matrices whose spectra are known in closed form: a symmetric
 * 3x3 matrix with eigenvalues 1, 2 and 4, and the tridiagonal 1D Laplacian built by laplace. Each
 * test hands a matrix to a solver and compares the eigenvalues with the formula. assertEigenpair
 * then checks each vector by its relative residual. Lanczos and the band solver reach the lowest
 * eigenvalues by running on an inverse operator: a conjugate gradient solve in one test, the dense
 * inverse of a shifted matrix in the other. The info panels are driven by hand-built AWT events to
 * check that they change solver settings.
 */
package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import org.junit.Test;

import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;

/** N4: eigenvalues with Jacobi, Lanczos and the band eigen solver. */
public class PnEigenTest {

	/** Matrix of the 1D Laplacian with Dirichlet ends, eigenvalues 2-2cos(k pi/(n+1)). */
	private static PnSparseMatrix laplace(int n) {
		// For n = 3 this gives [[2,-1,0],[-1,2,-1],[0,-1,2]]. Each off-diagonal pair is added
		// once, from i = 1 on, so the matrix is symmetric.
		PnSparseMatrix m = new PnSparseMatrix(n, n);
		for (int i = 0; i < n; i++) {
			m.addEntry(i, i, 2);
			if (i > 0) {
				m.addEntry(i, i - 1, -1);
				m.addEntry(i - 1, i, -1);
			}
		}
		return m;
	}
	private static double laplaceEigenvalue(int n, int k) {
		// k counts from 1. For n = 20 and k = 1 this is 2-2cos(π/21) ≈ 0.0223, the smallest
		// eigenvalue.
		return 2 - 2 * Math.cos(k * Math.PI / (n + 1));
	}
	private static void assertEigenpair(PnSparseMatrix m, double value, PdVector vec, double tol) {
		PdVector mv = PnSparseMatrix.rightMultVector(m, vec, null);
		// mv now holds M·vec − value·vec. Dividing its length by |vec| makes the check independent
		// of how the solver scaled the vector.
		mv.add(-value, vec);
		assertEquals(0, mv.length() / vec.length(), tol);
	}

	@Test
	public void jacobiGivesEigenpairsOfSymmetricMatrix() {
		// Eigenvalues 1, 2, 4 with eigenvectors (1,1,-2), (1,-1,0), (1,1,1).
		PdMatrix a = matrix(new double[][] { { 2.5, 0.5, 1 }, { 0.5, 2.5, 1 }, { 1, 1, 2 } });
		// The instance is needed only for its info panel and precision flag; the eigen routines
		// below are called statically.
		PnJacobi jacobi = new PnJacobi();
		PdVector val = new PdVector(3);
		PdVector[] vec = PdVector.realloc(null, 3, 3);
		PnJacobi.computeEigenvectors(a, 3, val, vec);
		int[] ind = new int[3];
		// val is read through ind in ascending order, so the eigenvalues need not come back
		// sorted. The same index ind[i] selects the matching vector, which keeps each pair
		// together.
		jv.vecmath.PuMath.heapsort(3, val.m_data, ind);
		double[] expect = { 1, 2, 4 };
		for (int i = 0; i < 3; i++) {
			assertEquals(expect[i], val.m_data[ind[i]], 1e-12);
			// The dense matrix is wrapped as a sparse one so that the same residual check applies.
			assertEigenpair(new PnSparseMatrix(a), expect[i], vec[ind[i]], 1e-12);
		}
		assertTrue(PnJacobi.test(a, 3, val, vec));

		// The inspector switches to single precision.
		PnJacobi_IP ip = (PnJacobi_IP) jacobi.getInfoPanel();
		ip.m_cDoublePrecision.setState(false);
		// Setting the checkbox alone does not reach the solver. The panel acts only once
		// itemStateChanged is called, here with a hand-made DESELECTED event.
		ip.itemStateChanged(new ItemEvent(ip.m_cDoublePrecision, ItemEvent.ITEM_STATE_CHANGED, ip.m_cDoublePrecision, ItemEvent.DESELECTED));
		assertFalse(jacobi.isDoublePrecision());
		// Single precision is checked only to 1e-5.
		PnJacobi.fcomputeEigenvectors(a, 3, val, vec);
		jv.vecmath.PuMath.heapsort(3, val.m_data, ind);
		for (int i = 0; i < 3; i++)
			assertEquals(expect[i], val.m_data[ind[i]], 1e-5);
	}

	@Test
	public void lanczosGivesLowestEigenvaluesOfSparseMatrix() {
		final int n = 20;
		final PnSparseMatrix m = laplace(n);
		// Largest eigenvalues of the inverse are the lowest ones of the matrix.
		PnLanczos lanczos = new PnLanczos(new PnLanczos.PnMatrixVectorProductIf() {
			PnConjugateGradientMatrix cg = new PnConjugateGradientMatrix();
			// Each product solves m·x = v by conjugate gradients, so the operator is m⁻¹. Its
			// largest eigenvalues, 1/λ, belong to the smallest λ of m.
			public PdVector run(PdVector v) {
				PdVector x = new PdVector(n);
				cg.solve(m, x, v);
				return x;
			}
			public int getDimension() { return n; }
		});
		PdVector val = new PdVector(3);
		PdVector[] vec = new PdVector[3];
		lanczos.computeEigenpairs(val, vec, 3);
		for (int k = 0; k < 3; k++) {
			// val holds eigenvalues of the inverse, so each is inverted before the comparison. k+1
			// is used because the formula starts at k = 1; for example 1/val[0] ≈ 0.0223.
			assertEquals(laplaceEigenvalue(n, k + 1), 1 / val.m_data[k], 1e-8);
			// The vector tolerance is looser because each operator application is an iterative
			// solve.
			assertEigenpair(m, 1 / val.m_data[k], vec[k], 1e-4);
		}
	}

	/** Band solver by shift and invert, with the caller's own (dense) solver. */
	static class ShiftInvertSolver extends PnBandEigenSolver {
		PnSparseMatrix m_matrix;
		/**
		 * Sum of every shift passed to shiftSpectrum. getLanczos subtracts it from the diagonal.
		 */
		double m_shifted;
		protected void shiftSpectrum(double d) { m_shifted += d; }
		public void setMatrix(Object o) { m_matrix = (PnSparseMatrix) o; }
		public Object getMatrix() { return m_matrix; }
		protected void destroy() {}
		public boolean isAvailable() { return true; }
		public int getInputType() { return SPARSE; }
		/**
		 * Builds the dense matrix A − σI and inverts it. The resulting Lanczos operator multiplies
		 * by that inverse, so eigenvalues of A near σ become the largest ones.
		 */
		protected PnLanczos getLanczos() {
			final int n = m_matrix.getNumRows();
			PdMatrix a = m_matrix.toPdMatrix();
			for (int i = 0; i < n; i++)
				a.m_data[i][i] -= m_shifted;
			final PdMatrix inv = new PdMatrix(n);
			PnMatrix.invert(inv.m_data, a.m_data, n);
			return new PnLanczos(new PnLanczos.PnMatrixVectorProductIf() {
				public PdVector run(PdVector v) {
					PdVector x = new PdVector(n);
					x.leftMultMatrix(inv, v);
					return x;
				}
				public int getDimension() { return n; }
			});
		}
	}

	@Test
	public void bandSolverComputesBandThroughCallersSolver() {
		int n = 30;
		ShiftInvertSolver solver = new ShiftInvertSolver();
		solver.setMatrix(laplace(n));
		// The panel sets count and step size as a user types them.
		PnBandEigenSolver_IP ip = (PnBandEigenSolver_IP) solver.getInfoPanel();
		ip.m_tNumEV.setText("6");
		ip.actionPerformed(new ActionEvent(ip.m_tNumEV, ActionEvent.ACTION_PERFORMED, ""));
		ip.m_tStepSize.setText("4");
		ip.actionPerformed(new ActionEvent(ip.m_tStepSize, ActionEvent.ACTION_PERFORMED, ""));
		// "three" is not a number; the assertion below expects the step size to remain 4.
		ip.m_tStepSize.setText("three");
		ip.actionPerformed(new ActionEvent(ip.m_tStepSize, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(6, solver.getCount());
		assertEquals(4, solver.getStepsize());

		PdVector val = new PdVector(6);
		PdVector[] vec = new PdVector[6];
		// computeBand returns the number of eigenpairs found, here all six requested.
		assertEquals(6, solver.computeBand(val, vec));
		for (int k = 0; k < 6; k++) {
			// The values come back in ascending order from the lowest, λ1 … λ6 of the 30-point
			// Laplacian.
			assertEquals(laplaceEigenvalue(n, k + 1), val.m_data[k], 1e-8);
			assertEigenpair(solver.m_matrix, val.m_data[k], vec[k], 1e-4);
		}
		// The shifts applied during the band computation must cancel to zero.
		assertEquals(0, solver.m_shifted, 1e-12);
	}

	/**
	 * The PdMatrix is sized by the number of rows, so data must be square.
	 */
	static PdMatrix matrix(double[][] data) {
		PdMatrix m = new PdMatrix(data.length);
		m.set(data);
		return m;
	}
}
