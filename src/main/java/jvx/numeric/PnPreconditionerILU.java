/*
 * Incomplete LU preconditioner. factor replaces m_smat with a new matrix that holds the unit-lower
 * L multipliers below the diagonal and U on and above it, limited to the original sparsity
 * pattern. When a pivot is missing or zero, it retries with a larger diagonal shift. apply solves
 * with L and then U in place on a copy of b; applyTransposed solves with U^T and then L^T.
 */
package jvx.numeric;

import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

public class PnPreconditionerILU extends PnPreconditioner {

  // shift factor, if pivot becomes too small
  double shift = 0.1;

  // initial shift, if 0 no shift is applied
  double initShift = 0;

  /**
   * For each row, the storage position of the diagonal entry inside m_sindx/m_stiff, or a negative
   * value when the row has none. It must be rebuilt whenever entry positions can change.
   */
  private PiVector m_diag;

  public PnPreconditionerILU(PnSparseMatrix smat) {
    setSparseMatrix(smat);
  }

  public PnPreconditionerILU(PnSparseMatrix smat, double initShift) {
    this.initShift = initShift;
    setSparseMatrix(smat);
  }

  @Override
  public void setSparseMatrix(PnSparseMatrix smat) {
    if (!smat.isSquare()) {
      PsDebug.warning("Matrix is not square.");
      return;
    }
    m_smat = smat;

    if (m_smat == null) {
      PsDebug.warning("Sparse matrix is null");
      return;
    }

    factor(m_smat);
  }

  @Override
  public PdVector apply(PdVector b, PdVector x, int numRhs) {
    if (b == null) {
      PsDebug.warning("Vector b is null");
      return null;
    }
    if (x == null) {
      x = new PdVector(b.getSize());
    }
    x.copy(b);
    // L has an implicit unit diagonal, so ud is false; U stores its diagonal, so solveU divides by
    // it.
    solveL(x, false, numRhs);
    solveU(x, true, numRhs);
    return x;
  }

  @Override
  public PdVector applyTransposed(PdVector b, PdVector x, int numRhs) {
    if (b == null) {
      PsDebug.warning("Vector b is null");
      return null;
    }
    if (x == null) {
      x = new PdVector(b.getSize());
    }
    x.copy(b);
    // (LU)^T = U^T L^T, so U^T is solved first.
    solveUT(x, true, numRhs);
    solveLT(x, false, numRhs);
    return x;
  }

  public void updateDiag() {
    m_diag = new PiVector(m_smat.m_iSize);

    for (int i = 0; i < m_diag.getSize(); i++) {
      m_diag.m_data[i] = m_smat.getIndex(i, i);
    }
  }

  /*
   * Perform an incomplete LU-factorization.
   */
  private void factor(PnSparseMatrix mat) {
    // Each failed attempt raises the shift by shift, for example 0, then 0.1, then 0.2, until
    // every pivot is nonzero.
    double sft = initShift;
    int dim = mat.m_iSize;
    double[] work = new double[dim]; // temporary storage for eliminations.
    m_smat = new PnSparseMatrix();
    boolean done = false;

    while (!done) {
      done = true;
      // Every attempt reloads from mat, so a failed pass leaves no partly eliminated rows behind.
      m_smat.copy(mat);
      m_smat.validate();
      if (sft != 0)
        m_smat.addDiagonal(sft);
      updateDiag();

      for (int i = 1; i < dim; i++) {
        int j;
        int[] indx = m_smat.m_sindx[i].m_data;
        int noe = m_smat.m_snoe.m_data[i];

        for (j = 0; j < dim; j++)
          work[j] = 0.0;
        // Scatter row i into the dense work array so that updates can be addressed by column.
        for (j = 0; j < noe; j++)
          work[indx[j]] = m_smat.m_stiff[i].m_data[j];

        for (j = 0; done && j < noe; j++) {
          int k = indx[j];

          if (k < i) {
            int snoek = m_smat.m_snoe.m_data[k];
            int[] sindxk = m_smat.m_sindx[k].m_data;
            double[] stiffk = m_smat.m_stiff[k].m_data;
            int p = m_diag.m_data[k];

            // A missing or zero pivot in row k abandons this pass. The done condition ends the
            // elimination loop, and the outer loop retries with a larger shift.
            if (p < 0 || stiffk[p] == 0) {
              sft += shift;
              done = false;
              continue;
            }

            // Afterwards work[k] holds the multiplier a_ik / u_kk, which is L[i][k]. Only the
            // entries right of k in row k update row i.
            double factor = -work[k] / stiffk[p];
            work[k] = -factor;
            for (int q = 0; q < snoek; q++) {
              int l = sindxk[q];

              if (l > k)
                work[l] += factor * stiffk[q];
            }
          }
        }
        // Only columns already in row i's pattern are gathered back, so fill-in created elsewhere
        // in work is dropped; this is what makes the factorization incomplete.
        for (j = 0; j < m_smat.m_snoe.m_data[i]; j++)
          m_smat.m_stiff[i].m_data[j] = work[m_smat.m_sindx[i].m_data[j]];
      }
      if (done) {
        m_smat.compress();
        // Diagonal positions are recomputed after compress, because the pivot check below and
        // solveU index by them.
        updateDiag();

        for (int i = 0; done && i < dim; i++) {
          int p = m_diag.m_data[i];
          if (p < 0 || m_smat.m_stiff[i].m_data[p] == 0) {
            sft += shift;
            done = false;
          }
        }
      }
    }
  }

  /**
   * Forward substitution with L. Here dim is the number of right-hand sides, and entry j of
   * unknown i sits at i*dim+j. Rows run ascending, so every b value read has already been solved.
   */
  private void solveL(PdVector b, boolean ud, int dim) {
    for (int i = 0; i < m_smat.m_iSize; i++) {
      int[] indx = m_smat.m_sindx[i].m_data;
      double[] stiff = m_smat.m_stiff[i].m_data;
      for (int j = 0; j < dim; j++) {
        double rho = 0.0;
        int k;
        for (k = 0; k < indx.length; k++) {
          if (indx[k] < i) {
            rho += stiff[k] * b.m_data[indx[k] * dim + j];
          }
        }
        b.m_data[i * dim + j] -= rho;
        if (ud)
          b.m_data[i * dim + j] /= stiff[k];
      }
    }
  }

  private void solveU(PdVector b, boolean ud, int dim) {
    if (m_diag == null)
      updateDiag();
    for (int i = m_smat.m_iSize - 1; i >= 0; --i) {
      int[] indx = m_smat.m_sindx[i].m_data;
      double[] stiff = m_smat.m_stiff[i].m_data;
      for (int j = 0; j < dim; j++) {
        double rho = 0.0;
        for (int k = 0; k < indx.length; k++) {
          if (indx[k] > i) {
            rho += stiff[k] * b.m_data[indx[k] * dim + j];
          }
        }
        b.m_data[i * dim + j] -= rho;
        if (ud)
          b.m_data[i * dim + j] /= stiff[m_diag.m_data[i]];
      }
    }
  }

  private void solveLT(PdVector b, boolean ud, int dim) {
    if (m_diag == null)
      updateDiag();
    // Column-oriented solve with L^T, running descending: unknown i is final once the later rows
    // are done, and then its contribution is pushed to the earlier unknowns.
    for (int i = m_smat.m_iSize - 1; i >= 0; --i) {
      int[] indx = m_smat.m_sindx[i].m_data;
      double[] stiff = m_smat.m_stiff[i].m_data;
      for (int j = 0; j < dim; j++) {
        if (ud)
          b.m_data[i * dim + j] /= stiff[m_diag.m_data[i]];

        double x = b.m_data[i * dim + j];
        for (int k = 0; k < indx.length; k++) {
          if (indx[k] < i) {
            b.m_data[indx[k] * dim + j] -= stiff[k] * x;
          }
        }
      }
    }
  }

  private void solveUT(PdVector b, boolean ud, int dim) {
    if (m_diag == null)
      updateDiag();
    // Column-oriented solve with U^T, running ascending: dividing by the pivot finishes unknown i,
    // and then its column contribution is subtracted from the later unknowns.
    for (int i = 0; i < m_smat.m_iSize; i++) {
      int[] indx = m_smat.m_sindx[i].m_data;
      double[] stiff = m_smat.m_stiff[i].m_data;

      for (int j = 0; j < dim; j++) {
        if (ud)
          b.m_data[i * dim + j] /= stiff[m_diag.m_data[i]];

        double x = b.m_data[i * dim + j];
        for (int k = 0; k < indx.length; k++) {
          if (indx[k] > i) {
            b.m_data[indx[k] * dim + j] -= stiff[k] * x;
          }
        }
      }
    }
  }

}
