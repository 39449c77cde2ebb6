package jvx.numeric;

import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * This class applies the preconditioned conjugate gradient (pcg) method given a
 * sparse matrix, a vector b, and a preconditioner
 * to solve the system x=A^-1*b. The sparse matrix A must be symmetric, positive
 * definite, and non-singular.
 */

public class PnConjugateGradientMatrix {
	protected PdVector m_p = new PdVector();
	protected PdVector m_q = new PdVector();
	protected PdVector m_r = new PdVector();
	// actual iteration step of solve method(taken iterations)
	protected int m_size, m_iter;
	// actual estimated error returned by solve method.
	protected double m_err;
	/**
	* convergence test (default 1)
	* 1-3: Euclidean norm of the residual
	* 4: maximum absolute value of the residual
	* @default 1
	*/
	protected int m_itol = 1;
	// maximal iterations,default = 10000
	protected int m_itmax = 10000;
	// allowed tolerance
	protected double m_tol = 1e-10;
	// dimension
	protected int m_dim = 1;
	// preconditioner
	protected PnPreconditioner m_prec;

	/**
	 * Performs the convergence test
	 */
	public boolean converged() {
		m_err = getResidualNorm();
		if (m_err < m_tol)
			return true;
		return false;

	}
	/**
	 * Set a preconditioner
	 * 
	 * @param prec
	 */
	public void setPreconditioner(PnPreconditioner prec) {
		m_prec = prec;
	}

	/**
	 * Returns the preconditioner.
	 */
	public PnPreconditioner getPreconditioner() {
		return m_prec;	
	}

	/**
	 * Return actual estimated error by the solve method.
	 */
	public double getActualEstimatedError() {
		return m_err;
	}

	/**
	 * Return the number of actual iteration steps. 
	 */
	public int getActualNumOfTakenIterations() {
		return m_iter;
	}

	/**
	 * Set maximal number of iterations
	 *
	 * @param itmax max iterations
	 */
	public void setMaxNumIterations(int itmax) {
		m_itmax = itmax;
	}

	/**
	 * Get maximal number of iterations
	 *
	 * @return max iterations
	 */
	public int getMaxNumIterations() {
		return m_itmax;
	}

	/**
	 * Set precision of this solver. The solve method iterates until the
	 * residual norm does not exceed tol or the maximal number of iterations is reached.
	 *
	 * @param tol tolerance
	 */
	public void setTolerance(double tol) {
		m_tol = tol;
	}

	/**
	 * Get precision of solver.
	 *
	 * @return tol tolerance
	 */
	public double getTolerance() {
		return m_tol;
	}

	/**
	 * Set Dimension of vectors. Default is = 1
	 *
	 * @param dim the dimension
	 */
	public void setDimension(int dim) {
		m_dim = dim;
	}

	/**
	 * Get Dimension of vectors.
	 *
	 * @return int the dimension
	 */
	public int getDimension() {
		return m_dim;
	}
	/**
	 * Set convergence test
	 *
	 * @param itol 1 to 3: Euclidean norm of the residual, 4: maximum absolute value of the residual, default is 1.
	 */
	public void setConvergenceTest(int itol) {
		//if convergence test not known
		if (itol > 4 || itol < 1) {
			PsDebug.warning("Cannot set convergence test method, desired method is unknown.");
			return;
		}
		m_itol = itol;
	}

	/**
	 *
	 * @return itol 1 to 3: Euclidean norm of the residual, 4: maximum absolute value of the residual, default is 1.
	 */
	public double getConvergenceTest() {
		return m_itol;
	}

	/**
	 *
	 * @param size the new size
	 */
	protected void setSize(int size) {
		m_size = size;
		m_p.setSize(m_size * m_dim);
		m_q.setSize(m_size * m_dim);
		m_r.setSize(m_size * m_dim);
	}

	/**
	 * Initialize or update the preconditioner.
	 *
	 * @param smat sparse matrix which should be factorized as m symetric positive definite matrix.
	 */
	public void updatePreconditioner(PnSparseMatrix smat) {
		if (smat == null) {
			PsDebug.warning("Sparse matrix is null");
			return;
		}
		if (m_prec != null) {
			m_prec.setSparseMatrix(smat);
		}
		else {
			m_prec = new PnPreconditioner();
			m_prec.setSparseMatrix(smat);
		}
	}

	
	/**
	 * Applies a solve operation to x=Ainv*b.
	 * 
	 * @param smat Sparse Matrix, must be symetric, positive definite and non-singular
	 * @param x solution
	 * @param b right hand side
	 * @return residual norm, or -1 on invalid arguments
	 */
	public double solve(PnSparseMatrix smat, PdVector x, PdVector b) {
		if (smat == null || x == null || b == null) {
			PsDebug.warning("One of the arguments is null");
			return -1;
		}
		if (!smat.isSquare()) {
			PsDebug.warning("Matrix is not square.");
			return -1;
		}
		int size = m_dim * smat.m_iSize;
		if (x.getSize() != size) {
			x.setSize(size);
		}
		if (b.getSize() != size) {
			PsDebug.warning("Dimension of b and smat does not match");
			return -1;
		}
		if (m_size != smat.m_iSize) {
			setSize(smat.m_iSize);
		}
		if (m_prec == null) {
			m_prec = new PnPreconditioner();
		}

		// r = b - A * x
		PnSparseMatrix.rightMultVector(smat, x, m_r, m_dim);
		m_r.sub(b, m_r);
		m_iter = 0;
		double alpha = 0;
		double beta = 0;
		double precprod = 0;
		double precprodOld = 0;
		// q = M * r in each step
		while (getResidualNorm() > m_tol && m_iter < m_itmax) {
			m_prec.apply(m_r, m_q, m_dim);
			precprod = m_r.dot(m_q);
			if (m_iter == 0)
				m_p.copyArray(m_q);
			else {
				// p = M * r + beta * p, beta = (r^T * M * r) / (r_old^T * M * r_old)
				beta = (precprod / precprodOld);
				for (int i = 0; i < size; i++)
					m_p.m_data[i] = beta * m_p.m_data[i] + m_q.m_data[i];
			}
			// q = A * p
			if (m_dim == 1) {
				for (int i = 0; i < m_size; i++) {
					double sum = 0;
					int snoer = smat.m_snoe.m_data[i];
					for (int l = 0; l < snoer; l++) {
						sum += smat.m_stiff[i].m_data[l] * m_p.m_data[smat.m_sindx[i].m_data[l]];
					}
					m_q.m_data[i] = sum;
				}
			} else
				PnSparseMatrix.rightMultVector(smat, m_p, m_q, m_dim);
			// alpha = (r^T * M * r) / (p^T * A * p)
			alpha = (precprod / m_p.dot(m_q));
			// x = x + alpha * p
			// r = r - alpha * q
			for (int i = 0; i < size; i++) {
				x.m_data[i] += alpha * m_p.m_data[i];
				m_r.m_data[i] -= alpha * m_q.m_data[i];
			}
			precprodOld = precprod;
			m_iter++;
		}
		m_err = getResidualNorm();
		if (m_iter == m_itmax)
			PsDebug.warning("Aborted after " + m_itmax + " iterations.");
		return m_err;
	}

	/**
	 * Returns the residual norm: Euclidean norm for tests 1 to 3,
	 * maximum absolute value for test 4.
	 */
	protected double getResidualNorm() {
		if (m_itol <= 3)
			return m_r.length();
		else
			return m_r.maxAbs();

	}

}
