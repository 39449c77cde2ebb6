package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
 * Class to generate an anisotropic (piecewise) linear stiffness matrix out of
 * a triangle mesh given as PgElementSet. The contribution of an edge is
 * damped, or with a step function dropped, if the local difference measure
 * across the edge exceeds the feature detection parameter.
 */
public class PnStiffAniso extends PnStiffMatrix {

    // members

    protected double m_featureDetect = Double.MAX_VALUE;
    protected boolean m_bUseStepFunc = false;

//  Constructor

    /** Constructor. Generate new stiffness matrix for the given triangle mesh.
     * @param domain range where the stiffness matrix is constructed.
     */
    public PnStiffAniso(PgElementSet domain) {

        this(domain, Double.MAX_VALUE);
    }

    /** Constructor. Generate new stiffness matrix for the given triangle mesh.
     * @param domain range where the stiffness matrix is constructed.
     * @param featureDetect edges with a difference measure larger than that parameter are sharp features
     */
    public PnStiffAniso(PgElementSet domain, double featureDetect) {

        super(domain);
        m_featureDetect = featureDetect;
        // Allocate stiffness matrix
        int i, i0, nn;

        PiVector elem[] = domain.getElements();
        PiVector neighbor[] = domain.getNeighbours();
        setSize(((PgPointSet)domain).getNumVertices());
        m_noe = domain.getNumElements();
        m_snoe.setConstant(0);
        for (i = 0; i < m_noe; i++) {
            nn = elem[i].getSize();
            for (i0 = 0; i0 < nn; i0++) {
                if (neighbor[i].m_data[i0] < 0 || neighbor[i].m_data[i0] > i) {
                    m_snoe.m_data[elem[i].m_data[(i0+1)%nn]]++;
                    m_snoe.m_data[elem[i].m_data[(i0+2)%nn]]++;
                }
            }
        }
        for (i = 0; i < m_iSize; i++) {
            if (m_snoe.m_data[i] > 0) {
                m_snoe.m_data[i]++;
            }
        }
        for (i = 0; i < m_iSize; i++) {
            if (m_sindx[i] == null) {
                m_sindx[i] = new PiVector(m_snoe.m_data[i]);
            } else {
                m_sindx[i].setSize(m_snoe.m_data[i]);
            }
            if (m_stiff[i] == null) {
                m_stiff[i] = new PdVector(m_snoe.m_data[i]);
            } else {
                m_stiff[i].setSize(m_snoe.m_data[i]);
            }
        }
        if (getClass() == PnStiffAniso.class) {
            init(domain);
        }
    }

    /** Recompute the matrix entries from the given domain.
     * Does nothing if the number of vertices or elements differs
     * from the allocated matrix.
     * @param domain element set that defines the area where the stiffness
     * matrix will be constructed.
     */
    public void init(PgElementSet domain) {

        if (((PgPointSet)domain).getNumVertices() != m_iSize
                || domain.getNumElements() != m_noe) {
            return;
        }
        int noe, i, j, l, k;
        PdVector v[] = ((PgPointSet)domain).getVertices();
        PiVector elem[] = domain.getElements();
        PiVector neighbor[] = domain.getNeighbours();
        for (i = 0; i < m_iSize; i++) {
            m_snoe.m_data[i] = m_sindx[i].m_data.length;
            if (m_snoe.m_data[i] > 0) {
                m_sindx[i].setConstant(-1);
                m_stiff[i].setConstant(0.);
            }
        }
        PdVector ctg = new PdVector(3);
        double[] ctgInt = ctg.m_data;
        PdVector ctgNeighb = new PdVector(3);
        double[] ctgNeighbInt = ctgNeighb.m_data;
        int error = 0;
        double m_featureDetect2 = m_featureDetect*m_featureDetect;
        int opi, opj;
        for (i = 0, noe=domain.getNumElements(); i < noe; i++) {
            l = elem[i].m_data[0];
            k = elem[i].m_data[1];
            j = elem[i].m_data[2];
            PuVectorGeom.ctg(ctgInt, v[l], v[k], v[j]);
            // plausibility checks
            if (error == 0 && ctg.maxAbs() > 10000) {
                error = 1;
                PsDebug.warning("ctg out of range, first in elem = " + i
                  + "\n\tctg = [" + ctgInt[0] + ", " + ctgInt[1]
                  + ", " + ctgInt[2] + "]");
            }
            ctg.multScalar(0.5);
            for (j = 0; j < 3; j++) {
                // neighbor must be in larger index than i
                // to avoid duplication
                if (neighbor[i].m_data[j] >= i) {
                    l = elem[neighbor[i].m_data[j]].m_data[0];
                    k = elem[neighbor[i].m_data[j]].m_data[1];
                    opi = elem[neighbor[i].m_data[j]].m_data[2];
                    PuVectorGeom.ctg(ctgNeighbInt, v[l], v[k], v[opi]);
                    ctgNeighb.multScalar(0.5);
                    // k, l are the local indices of the shared edge in element i,
                    // opj is the local index of the opposite vertex in the neighbor
                    k = (j+1)%3;
                    l = (j+2)%3;
                    opj = domain.getOppVertexLocInd(i, j);
                    int k2 = (opj+1)%3;
                    int l2 = (opj+2)%3;
                    double sum1 = 0.0;
                    for (int c = 0; c < 3; ++c) {
                    	double tmpVal = ctgInt[k] * (v[elem[i].m_data[l]].m_data[c] - v[elem[i].m_data[j]].m_data[c])
                    		+ ctgInt[l] * (v[elem[i].m_data[k]].m_data[c] - v[elem[i].m_data[j]].m_data[c])
                    		+ ctgNeighbInt[k2] * (v[elem[neighbor[i].m_data[j]].m_data[l2]].m_data[c] - v[elem[neighbor[i].m_data[j]].m_data[opj]].m_data[c])
                    		+ ctgNeighbInt[l2] * (v[elem[neighbor[i].m_data[j]].m_data[k2]].m_data[c] - v[elem[neighbor[i].m_data[j]].m_data[opj]].m_data[c]);
                    	sum1 += tmpVal * tmpVal;
                    }
                    double m_outsideVal;
                    if (sum1 > m_featureDetect2) {
                    	if(m_bUseStepFunc)
                    		continue;
                    	double sumSqrt = Math.sqrt(sum1);
                        // rational falloff beyond the feature threshold
                        m_outsideVal = 10;
                    	m_outsideVal = m_featureDetect2/(m_featureDetect2 + m_outsideVal*(sumSqrt - m_featureDetect)*(sumSqrt - m_featureDetect));
                    } else {
                        m_outsideVal = 1;
                    }
                    m_stiff[elem[i].m_data[k]].m_data[getIndex(elem[i].m_data[k],
                        elem[i].m_data[l])] += (ctgInt[k] + ctgNeighbInt[l2])*m_outsideVal;
                    m_stiff[elem[i].m_data[k]].m_data[getIndex(elem[i].m_data[k],
                        elem[i].m_data[k])] += (ctgInt[l] + ctgNeighbInt[k2])*m_outsideVal;
                    m_stiff[elem[i].m_data[k]].m_data[getIndex(elem[i].m_data[k],
                        elem[neighbor[i].m_data[j]].m_data[opj])] -= (ctgNeighbInt[k2] + ctgNeighbInt[l2])*m_outsideVal;
                    m_stiff[elem[i].m_data[k]].m_data[getIndex(elem[i].m_data[k],
                        elem[i].m_data[j])] -= (ctgInt[k] + ctgInt[l])*m_outsideVal;

                    m_stiff[elem[i].m_data[l]].m_data[getIndex(elem[i].m_data[l],
                        elem[i].m_data[l])] += (ctgInt[k] + ctgNeighbInt[l2])*m_outsideVal;
                    m_stiff[elem[i].m_data[l]].m_data[getIndex(elem[i].m_data[l],
                        elem[i].m_data[k])] += (ctgInt[l] + ctgNeighbInt[k2])*m_outsideVal;
                    m_stiff[elem[i].m_data[l]].m_data[getIndex(elem[i].m_data[l],
                        elem[neighbor[i].m_data[j]].m_data[opj])] -= (ctgNeighbInt[k2] + ctgNeighbInt[l2])*m_outsideVal;
                    m_stiff[elem[i].m_data[l]].m_data[getIndex(elem[i].m_data[l],
                        elem[i].m_data[j])] -= (ctgInt[k] + ctgInt[l])*m_outsideVal;

                }
            }
        }
        for (i = 0; i < m_iSize; i++) {
            for (j = m_snoe.m_data[i] - 1; j >= 0; j--) {
                if (m_sindx[i].m_data[j] >= 0) {
                    m_snoe.m_data[i] = j+1;
                    break;
                }
            }
            if (j == -1) {
                m_snoe.m_data[i] = 0;
            }
        }
    }

    public void setFeatureDetect(double featureDetect) {
    	if(featureDetect > 0) {
    		m_featureDetect = featureDetect;
    	} else {
    		m_featureDetect = Math.abs(featureDetect);
    		PsDebug.warning("Given feature detection parameter is negative, absolute of the given value is used.");
    	}
    }

    public double getFeatureDetect() {
    	return m_featureDetect;
    }

    public void useStepFunction(boolean useIt) {
    	m_bUseStepFunc = useIt;
    }
}
