package jvx.numeric;

import java.io.Serializable;

import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * This class implements a conjugate gradient optimizer.
 */
public class PnConjugateGradient implements Serializable {

	protected static double EPS = 1e-14;

	protected int m_maxIter;
    private int m_iter;
    protected int m_size;
    protected PnLinMin_Local m_linmin;
    protected PdVector m_g = new PdVector();
    protected PdVector m_h = new PdVector();
    protected PdVector m_xi = new PdVector();
    private boolean m_bStopped;

    public PnConjugateGradient() {
        super();
        m_linmin = new PnLinMin_Local();
		m_maxIter = 100;
        m_iter = -1;
    }

	public int getMaxNumIterations() {
		return m_maxIter;
	}

	public void setMaxNumIterations(int maxIter) {
		m_maxIter= maxIter;
	}

	public int getNumIterations() {
		return m_iter;
	}

    public boolean isStopped() {
        return m_bStopped;
    }

    public void setStopped(boolean stop) {
        m_bStopped = stop;
    }

    private void setSize(int size) {
        m_size = size;
        m_linmin.setDim(m_size);
        m_g.setSize(m_size);
        m_h.setSize(m_size);
        m_xi.setSize(m_size);
    }

	/**
	* Given a starting point px, find a local minimum from it
	* on the function func.
	* 
	* @param tol    : used in the line minimisation and the convergence test
    * @return       : the minimal function value
	*/
	public double dfrprmn(PdVector px, double tol, PnFunction func) {
        m_bStopped = false;
        m_iter = 0;
        if (px == null) {
            return 0.0;
        }
        if (m_size != px.getSize()) {
            setSize(px.getSize());
        }
		//Initialize
		func.evalGradient(px, m_xi);
		double fp = func.eval(px);
		for (int j = 0; j < m_size; j++) {
			m_g.m_data[j] = -m_xi.m_data[j];
			m_xi.m_data[j] = m_h.m_data[j]= m_g.m_data[j];
		}

		//For maxIterations
		for (int i = 1; i <= m_maxIter; i++) {
            m_iter = i;
			double fmax = m_linmin.dlinmin(tol, px, m_xi, func);
			if (!func.isEvaluable()) {
				func.enableEvaluation(true);
				return fmax;
			}
			// Stop when the relative change falls below the tolerance
			double dfac = 2.0 * Math.abs(fmax - fp);
			double dfnew = Math.abs(fmax) + Math.abs(fp) + EPS;
			if (dfac <= tol * dfnew) {
                return fmax;
            }

			// Compute Polak-Ribiere factor
			func.evalGradient(px, m_xi);
			fp = func.eval(px);
			double gg = 0.0;
			double dgg = 0.0;

			for (int j = 0; j < m_size; j++) {
				gg += m_g.m_data[j] * m_g.m_data[j];
				dgg += (m_xi.m_data[j] + m_g.m_data[j]) * m_xi.m_data[j];
			}
			if (gg == 0.0) {
                return fmax;
            }
            double gam = dgg / gg;

            //Complete update of h, g and xi
			for (int j = 0; j < m_size; j++) {
				m_g.m_data[j] = -m_xi.m_data[j];
				m_xi.m_data[j] = m_h.m_data[j]= m_g.m_data[j] + gam * m_h.m_data[j];
			}

            if (m_bStopped) {
                PsDebug.warning("stopped by hand = " + m_iter);
                return fp;
            }
		}
		PsDebug.warning("too many iterations = "+m_iter);
		return fp;
	}
    
}
