package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
 * Class to generate a (piecewise) linear stiffness matrix out of
 * a domain and a surface element set with identical connectivity.
 * The entries are the cotangent weights of the domain minus the
 * cotangent weights of the surface.
 * @see PnStiffMatrix
 * @see PgElementSet
 */

public class PnStiffConformal extends PnStiffMatrix {

//  Constructor

    /**
     * Constructor. Generate new stiffness matrix for the given domain and
     * surface element sets.
     * @param domain range where the stiffness matrix is constructed
     * @param surface actual reference for the stiffness matrix
     * @see PgElementSet
     */
    public PnStiffConformal(PgElementSet domain, PgElementSet surface) {

        super(domain);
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
            if (m_snoe.m_data[i] > 0) {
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
        }
        if (getClass() == PnStiffConformal.class) {
            init(domain, surface);
        }
    }

    /** Only calls the initialization of the superclass.
     * @param domain element set that defines the area where the stiffness
     * matrix will be constructed.
     */
    public void init(PgElementSet domain) {

        super.init();
    }

    /** Recompute the matrix entries from domain and surface.
     * Warns and does nothing else if the meshes do not match the allocated matrix.
     * @param domain element set that defines the area where the stiffness matrix will be constructed.
     * @param surface element set that can  deviate from domain but has an identical connectivity.
     */
    public void init(PgElementSet domain, PgElementSet surface) {

        super.init();
        if (((PgPointSet)domain).getNumVertices() != m_iSize
                || domain.getNumElements() != m_noe
                || ((PgPointSet)surface).getNumVertices() != m_iSize
                || surface.getNumElements() != m_noe) {
            PsDebug.warning("meshes of domain and surface differ.");
            return;
        }
        int i, j, l, k;
        PdVector v[] = ((PgPointSet)domain).getVertices();
        PiVector elem[] = domain.getElements();
        for (i = 0; i < m_iSize; i++) {
            if (m_snoe.m_data[i] > 0) {
                m_sindx[i].setConstant(-1);
                m_stiff[i].setConstant(0.);
            }
        }
        PdVector ctg = new PdVector(3);
        double[] ctgInt = ctg.m_data;
        int noe;
        int error = 0;
        for (i = 0, noe=domain.getNumElements(); i < noe; i++) {
            l = elem[i].m_data[0];
            k = elem[i].m_data[1];
            j = elem[i].m_data[2];
            PuVectorGeom.ctg(ctgInt, v[l], v[k], v[j]);
            // plausibility checks
            if (error == 0 && ctg.maxAbs() > 10000) {
                error = 1;
                PsDebug.warning("ctg out of range, first in elem = " + i);
            }
            for (j = 0; j < 3; j++) {
                k = elem[i].m_data[j];
                // ctgInt[(j+1)%3] is the cotangent opposite the edge (k, l)
                l = elem[i].m_data[(j+2)%3];
                m_stiff[k].m_data[getIndex(k, k)] += (ctgInt[(j-1+3)%3] + 
                    ctgInt[(j+1)%3])/4;
                m_stiff[k].m_data[getIndex(k, l)] -=  ctgInt[(j+1)%3]/4;
                m_stiff[l].m_data[getIndex(l, k)] -=  ctgInt[(j+1)%3]/4;
            }
        }
        PdVector[] vSurf = ((PgPointSet)surface).getVertices();
        for (i = 0, noe=domain.getNumElements(); i < noe; i++) {
            l = elem[i].m_data[0];
            k = elem[i].m_data[1];
            j = elem[i].m_data[2];
            PuVectorGeom.ctg(ctgInt, vSurf[l], vSurf[k], vSurf[j]);
            // plausibility checks
            if (error == 0 && ctg.maxAbs() > 10000) {
                error = 1;
                PsDebug.warning("ctg out of range, first in elem = " + i);
            }
            for (j = 0; j < 3; j++) {
                k = elem[i].m_data[j];
                // ctgInt[(j+1)%3] is the cotangent opposite the edge (k, l)
                l = elem[i].m_data[(j+2)%3];
                m_stiff[k].m_data[getIndex(k, k)] -= (ctgInt[(j-1+3)%3] + 
                    ctgInt[(j+1)%3])/4;
                m_stiff[k].m_data[getIndex(k, l)] +=  ctgInt[(j+1)%3]/4;
                m_stiff[l].m_data[getIndex(l, k)] +=  ctgInt[(j+1)%3]/4;
            }
        }
    }
}
