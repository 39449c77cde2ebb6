/*
 * Solves a sparse system A·x = b, where each of the matrix's unknowns has m_dim components, by
 * preconditioned biconjugate gradients, using the stabilized variant unless switched off. solve
 * checks the arguments, sizes x and the work buffers to m_dim times the matrix size, supplies a
 * default preconditioner if none is set, then runs one of the two loops. Both loops update x and
 * the residual m_r in place, stop when the residual norm reaches m_tol or m_itmax iterations pass,
 * and return -1 on breakdown.
 */
package jvx.numeric;

import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * Biconjugate gradient solver, optionally using the stabilized BiCGSTAB variant.
 */
public class PnBiconjugateGradient extends PnConjugateGradientMatrix {

  /** Temporary buffer. */
  private PdVector m_qq;
  /** Temporary buffer. */
  private PdVector m_pp = new PdVector();
  /** Temporary buffer. */
  private PdVector m_rr;
  /** Temporary buffer. */
  private PdVector m_zz;
  /** Temporary buffer. */
  private PdVector m_z;
  /** Apply BiCGSTAB variant. */
  private boolean m_bUseStab;

  /** Constructor for PnBiconjugateGradient. */
  public PnBiconjugateGradient() {
    super();
    m_qq = new PdVector();
    m_rr = new PdVector();
    m_zz = new PdVector();
    m_z = new PdVector();
    m_bUseStab = true;
  }

  public void setUseStabilized(boolean b) {
    m_bUseStab = b;
  }

  public boolean getUseStabilized() {
    return m_bUseStab;
  }

  /**
   * Every buffer holds size*m_dim entries so it lines up entry by entry with x and b; for size 100
   * and m_dim 3 each has 300 entries.
   */
  protected void setSize(int size) {
    super.setSize(size);
    m_pp.setSize(size * m_dim);
    m_qq.setSize(size * m_dim);
    m_rr.setSize(size * m_dim);
    m_zz.setSize(size * m_dim);
    m_z.setSize(size * m_dim);
  }

  /**
  * Solves the system smat * x = b and returns x.
  * @param smat Sparse system matrix.
  * @param x Start vector and iter. solution.
  * @param b Right hand side.
  * @return Residuum (norm of last residuum vector per component).
  *         Returns -1 in case of error.
  */
  public double solve(PnSparseMatrix smat, PdVector x, PdVector b) {
    // Check properties of matrices.
    if (smat == null || x == null || b == null) {
      PsDebug.warning("One of the arguments is null.");
      return -1;
    }
    if (!smat.isSquare()) {
      PsDebug.warning("Matrix is not square.");
      return -1;
    }
    // x is only output and start value, so it is reshaped, whereas a wrongly sized b is an error.
    if (x.getSize() != m_dim * smat.m_iSize)
      x.setSize(m_dim * smat.m_iSize);
    if (b.getSize() != m_dim * smat.m_iSize) {
      PsDebug.warning("Dimension of b and smat do not match.");
      return -1;
    }
    // Buffers are resized only when the matrix size changes, so repeated solves of equal size
    // reuse them.
    if (m_size != smat.m_iSize)
      setSize(smat.m_iSize);
    if (m_prec == null)
      m_prec = new PnPreconditioner();
    if (m_bUseStab)
      return solveBCGStab(smat, x, b);
    else
      return solveBCG(smat, x, b);
  }

  private double solveBCGStab(PnSparseMatrix smat, PdVector x, PdVector b) {
    double bb, alpha = 1, rho_1 = 1, rho_2 = 1, omega = 1;
    int len = smat.m_iSize * m_dim;
    // m_r = b - A*x;
    smat.rightMultVector(x, m_r, m_dim);
    m_r.multScalar(-1.0);
    m_r.add(b);
    // m_rr keeps the initial residual as the fixed shadow vector r0 used in every rho = r0·r.
    m_rr.set(m_r.m_data);
    m_iter = 0;
    while ((m_err = getResidualNorm()) > m_tol && m_iter < m_itmax) {
      rho_2 = rho_1;
      rho_1 = m_rr.dot(m_r);
      // Both checks stop before rho_1/rho_2 or alpha/omega would divide by zero.
      if (rho_1 == 0) {
        PsDebug.warning("rho_1 == 0 in solveBCGStab at iteration " + m_iter);
        return -1.0;
      }
      if (omega == 0) {
        PsDebug.warning("omega == 0 in solveBCGStab at iteration " + m_iter);
        return -1.0;
      }
      // Later directions use p = r + beta·(p − omega·z) with beta = (rho_1/rho_2)·(alpha/omega),
      // where m_z still holds A applied to the preconditioned p from the previous pass.
      if (m_iter == 0) {
        m_p.set(m_r.m_data);
      } else {
        bb = (rho_1 / rho_2) * (alpha / omega);
        for (int i = 0; i < len; i++) {
          m_p.m_data[i] = m_r.m_data[i] + bb * (m_p.m_data[i] - omega * m_z.m_data[i]);
        }
      }
      m_prec.apply(m_p, m_pp, m_dim);
      smat.rightMultVector(m_pp, m_z, m_dim);
      alpha = rho_1 / m_rr.dot(m_z);
      for (int i = 0; i < len; i++)
        m_q.m_data[i] = m_r.m_data[i] - alpha * m_z.m_data[i];
      // If the half step already passes converged(), x takes only the alpha step and 0 is returned
      // instead of the residual norm.
      if (converged()) {
        for (int i = 0; i < len; i++)
          x.m_data[i] = x.m_data[i] + alpha * m_pp.m_data[i];
        return 0.0;
      }
      m_prec.apply(m_q, m_qq, m_dim);
      smat.rightMultVector(m_qq, m_zz, m_dim);
      // omega = (t·s)/(t·t) minimizes the length of m_q − omega·m_zz, the new residual.
      omega = m_zz.dot(m_q) / m_zz.dot(m_zz);
      for (int i = 0; i < len; i++) {
        x.m_data[i] += alpha * m_pp.m_data[i] + omega * m_qq.m_data[i];
        m_r.m_data[i] = m_q.m_data[i] - omega * m_zz.m_data[i];
      }
      m_iter++;
    }
    return getResidualNorm();
  }

  private double solveBCG(PnSparseMatrix smat, PdVector x, PdVector b) {
    double bb, bb_1 = 1, alpha;
    int len = smat.m_iSize * m_dim;
    // m_r = b - A*x;
    smat.rightMultVector(x, m_r, m_dim);
    m_r.multScalar(-1.0);
    m_r.add(b);
    m_rr.copy(m_r);
    m_iter = 0;
    while ((m_err = getResidualNorm()) > m_tol && m_iter < m_itmax) {
      // The plain variant preconditions the residual and, with the transposed preconditioner, the
      // shadow residual m_rr.
      m_prec.apply(m_r, m_z, m_dim);
      m_prec.applyTransposed(m_rr, m_zz, m_dim);
      bb = m_z.dot(m_rr);
      if (bb == 0) {
        PsDebug.warning("rho_1 == 0 in solveBCG at iteration " + m_iter);
        return -1.0;
      }
      if (m_iter == 0) {
        m_p.copy(m_z);
        m_pp.copy(m_zz);
      } else {
        alpha = bb / bb_1;
        for (int i = 0; i < len; i++) {
          m_p.m_data[i] = alpha * m_p.m_data[i] + m_z.m_data[i];
          m_pp.m_data[i] = alpha * m_pp.m_data[i] + m_zz.m_data[i];
        }
      }
      bb_1 = bb;
      // The shadow sequence uses the transpose of A through leftMultVector, so non-symmetric
      // matrices are handled.
      smat.rightMultVector(m_p, m_q, m_dim);
      smat.leftMultVector(m_pp, m_qq, m_dim);
      alpha = bb / (m_pp.dot(m_q));
      for (int i = 0; i < len; i++) {
        x.m_data[i] += alpha * m_p.m_data[i];
        m_r.m_data[i] -= alpha * m_q.m_data[i];
        m_rr.m_data[i] -= alpha * m_qq.m_data[i];
      }
      m_iter++;
    }
    return getResidualNorm();
  }

  /**
   * Same as {@link #solve(PnSparseMatrix, PdVector, PdVector)}.
   */
  public double linbcg(PnSparseMatrix smat, PdVector x, PdVector b) {
    return solve(smat, x, b);
  }

}
