/*
 * Jacobi preconditioner: it stores the reciprocals of the matrix diagonal and scales each unknown
 * by its entry. A zero diagonal entry is stored as 1, so that unknown passes through unchanged.
 */
package jvx.numeric;

import jv.object.PsDebug;
import jv.vecmath.PdVector;

public class PnPreconditionerJacobi extends PnPreconditioner {

  private PdVector m_invdiag;

  public PnPreconditionerJacobi(PnSparseMatrix smat) {
    setSparseMatrix(smat);
  }

  @Override
  public void setSparseMatrix(PnSparseMatrix smat) {
    if (!smat.isSquare()) {
      PsDebug.warning("Matrix is not square.");
      return;
    }
    m_smat = smat;

    m_invdiag = new PdVector(m_smat.m_iSize);

    for (int i = 0; i < m_invdiag.getSize(); i++) {
      int id = m_smat.getIndex(i, i);
      m_invdiag.m_data[i] = m_smat.m_stiff[i].m_data[id];
      if (m_invdiag.m_data[i] == 0)
        m_invdiag.m_data[i] = 1;
      else
        m_invdiag.m_data[i] = 1 / m_invdiag.m_data[i];
    }
  }

  @Override
  public PdVector apply(PdVector b, PdVector x, int numRhs) {
    // x is not allocated here and must hold size*numRhs entries. With several right-hand sides,
    // entry j of unknown i sits at numRhs*i+j.
    int size = m_invdiag.getSize();
    if (numRhs == 1) {
      for (int i = 0; i < size; i++) {
        x.m_data[i] = b.m_data[i] * m_invdiag.m_data[i];
      }
    } else {
      for (int i = 0; i < size; i++) {
        for (int j = 0; j < numRhs; j++) {
          x.m_data[numRhs * i + j] = b.m_data[numRhs * i + j] * m_invdiag.m_data[i];
        }
      }
    }
    return x;
  }

  @Override
  public PdVector applyTransposed(PdVector b, PdVector x, int numRhs) {
    // A diagonal matrix equals its transpose, so the transposed application is identical.
    return apply(b, x, numRhs);
  }
}
