package jvx.numeric;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

/**
 * Abstract base class for band eigensolvers.
 */
public abstract class PnBandEigenSolver extends PsObject {

  private int m_stepsize = 25;
  private double m_shift = 0.0;
  private boolean m_ascending = true;
  private int m_count = 25;
  private boolean m_checkquali = false;

  public static final int DENSE = 0;
  public static final int SPARSE = 1;

  /**
   * Method to shift the spectrum.
   */
  protected abstract void shiftSpectrum(double d);

  /**
   * Method to set input matrix.
   */
  public abstract void setMatrix(Object o);

  /**
   * Method to get input matrix.
   */
  public abstract Object getMatrix();

  /**
   * Method to get an instance of Lanczos-class.
   */
  protected abstract PnLanczos getLanczos();

  /**
   * Method to destroy the factorisation, etc.
   */
  protected abstract void destroy();

  /**
   * Method to check, whether the external library can be used.
   * 
   * @return true if the external library can be used.
   */
  public abstract boolean isAvailable();

  public abstract int getInputType();

  public int computeBand(PdVector m_bandvalues, PdVector[] m_bandvectors) {

    double shift = m_shift, evalue = m_shift;
    int idx_output = 0;
    int m_lastcount = m_count;
    int factor = m_ascending ? 1 : -1;
    if (shift != 0.0) {
      shiftSpectrum(shift);
    }
    PdVector[] eigenvectors = new PdVector[m_stepsize];
    PdVector eigenvalues = new PdVector(m_stepsize);
    while (true) {
      int new_evalues = 0;
      eigenvalues.setConstant(factor * Double.NEGATIVE_INFINITY);
      getLanczos().computeEigenpairs(eigenvalues, eigenvectors, m_stepsize, 0, 3 * m_stepsize);
      // invert and shift back eigenvalues
      for (int i = 0; i < m_stepsize; i++) {
        if (eigenvalues.m_data[i] != 0.0) {
          eigenvalues.m_data[i] = 1.0 / eigenvalues.m_data[i] + shift;
        }
      }
      int[] index = new int[m_stepsize];
      PuMath.heapsort(m_stepsize, eigenvalues.m_data, index);
      // check if result correct
      if (idx_output != 0) {
        double cur_evalue = m_ascending ? eigenvalues.m_data[index[0]] : eigenvalues.m_data[index[index.length - 1]];
        // this is just to make sure no value is missed
        // if the first new value lies beyond the last known value we move the shift back
        if ((m_ascending && evalue + 1e-10 < cur_evalue) || (!m_ascending && evalue - 1e-10 > cur_evalue)) {
          double delta = cur_evalue - evalue;
          shiftSpectrum(-delta);
          shift -= delta;
          // calculate eigenvalues again
          continue;
        }
      }
      // copy output data
      for (int i = 0; i < m_stepsize && idx_output != m_bandvalues.m_data.length; i++) {
        int idx = m_ascending ? index[i] : index[index.length - 1 - i];
        // if we are ascending new eigenvalues should be larger than old ones, if not continue
        if (m_ascending != eigenvalues.m_data[idx] < evalue) {
          if (new_evalues == 0 && Math.abs(eigenvalues.m_data[idx] - evalue) < 1.0e-10) {
            continue;
          } else {
            evalue = eigenvalues.m_data[idx];
          }
        } else {
          continue;
        }
        m_bandvalues.m_data[idx_output] = eigenvalues.m_data[idx];
        m_bandvectors[idx_output] = eigenvectors[idx];
        idx_output++;
        new_evalues++;
      }
      // count the eigenvalues still to be computed
      m_lastcount -= new_evalues;
      // no new evalues has been copied or we have got enough values we are done
      if (new_evalues == 0 || m_lastcount == 0) {
        break;
      }

      double next_shift = evalue + 0.4 * (evalue - m_bandvalues.m_data[idx_output - new_evalues]);
      // shift spectrum
      double shiftbuf = next_shift - shift;
      shiftSpectrum(shiftbuf);
      shift = next_shift;
    }
    // shift back again
    shiftSpectrum(-shift);
    if (isCheckResults()) {
      checkResults(eigenvectors, eigenvalues);
    }
    return idx_output;
  }

  /**
   * Prints the residuals of the eigenpairs for the sparse or dense input matrix.
   */
  private void checkResults(PdVector[] eigenvectors, PdVector eigenvalues) {
    int input_type = getInputType();
    PdVector res = new PdVector();
    for (int i = 0; i < eigenvectors.length; i++) {
      if (input_type == DENSE) {
        res.rightMultMatrix(eigenvectors[i], (PdMatrix) getMatrix());
      } else {
        PnSparseMatrix.rightMultVector((PnSparseMatrix) getMatrix(),
                                       eigenvectors[i], res);
      }
      res.add(-1. * eigenvalues.m_data[i], eigenvectors[i]);
      double dist = res.length();
      if (Math.abs(eigenvalues.m_data[i]) > 1.e-10) {
        dist /= Math.abs(eigenvalues.m_data[i]);
      }
      PsDebug.message("Residual " + i + ": " + dist);
    }
  }

  //**************************************************************************
  //* Start of set/get methods                                               *
  //**************************************************************************

  /** Get stepsize. */
  public int getStepsize() {
    return m_stepsize;
  }

  /** Set stepsize. */
  public void setStepsize(int stepsize) {
    m_stepsize = stepsize;
  }

  /** Get shift. */
  public double getShift() {
    return m_shift;
  }

  /** Set shift. */
  public void setShift(double shift) {
    m_shift = shift;
  }

  /** Check if solving ascending. */
  public boolean isAscending() {
    return m_ascending;
  }

  /**
   * Set if solving ascending.
   * @param ascending true if solving ascending, false otherwise.
   */
  public void setAscending(boolean ascending) {
    m_ascending = ascending;
  }

  /** Get eigenvalue count. */
  public int getCount() {
    return m_count;
  }

  /** Set eigenvalue count. */
  public void setCount(int count) {
    m_count = count;
  }

  /** Set if internal results should be rechecked.  */
  public void setCheckResults(boolean check) {
    m_checkquali = check;
  }

  /** Get if internal results should be rechecked.  */
  public boolean isCheckResults() {
    return m_checkquali;
  }

}
