/*
 * Base preconditioner that keeps a square sparse matrix but applies the identity: apply copies b
 * into x, allocating x when it is null, and both transposed variants delegate to apply.
 */
package jvx.numeric;

import jv.object.PsDebug;
import jv.vecmath.PdVector;

public class PnPreconditioner {

  public PnSparseMatrix m_smat;

  public void setSparseMatrix(PnSparseMatrix smat) {
    if (!smat.isSquare()) {
      PsDebug.warning("Matrix is not square.");
      return;
    }
    m_smat = smat;
  }

  public PdVector apply(PdVector b, PdVector x, int numRhs) {
    if (b == null) {
      PsDebug.warning("Vector b is null");
      return null;
    }
    if (x == null) {
      x = new PdVector(b.getSize());
    }
    // numRhs is ignored here, because a plain copy works the same for any number of right-hand
    // sides.
    x.copy(b);
    return x;
  }

  public PdVector apply(PdVector b, PdVector x) {
    return apply(b, x, 1);
  }

  public PdVector applyTransposed(PdVector b, PdVector x) {
    return applyTransposed(b, x, 1);
  }

  public PdVector applyTransposed(PdVector b, PdVector x, int numRhs) {
    return apply(b, x, numRhs);
  }

}
