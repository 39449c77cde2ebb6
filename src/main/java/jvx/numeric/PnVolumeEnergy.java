package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/** This class represents the squared volume enclosed by a surface.
 *
 */
public class PnVolumeEnergy extends PnEnergy {
    /** number of elements */
    protected int m_noe;
    /** reference point, the origin */
    protected PdVector m_origin;
    /** normal of the current triangle */
    protected PdVector m_normal;
    /** vertices of a triangle */
    protected PdVector m_v[];

    /** this class represents the squared volume enclosed by a surface.
     */
    public PnVolumeEnergy() {
	// if constructor of child class is completely executed,
	// init may be called to complete the initialization
	if (this.getClass() == PnVolumeEnergy.class) {	// root class
	    init();
	}
    }

    /** Initialize.
     * This methods clear all variables.
     */
    public void init() {
	super.init();
	m_v = null;
    }
    
    /**
     * Additional surface initialization to be implemented by child classes.
     * 
     * @param geomOld
     *            geometry of initial vertex positions.
     * @param geom
     *            geometry.
     */
    public void initSurface(PgElementSet geomOld, PgElementSet geom) {
    }

    /** set surface to be energized.
     * All temporary arrays are generated according to the size.
     * @return true if successful.
     */
    public boolean setSurface(PgElementSet geomOld, PgElementSet geom) {
	if (geom==null) {
	    PsDebug.warning("missing surface geometry.");
	    return false;
	}
	if (!super.setSurface(geomOld, geom)) {
	    return false;
	}
	if (m_surface.getDimOfElements()!=3) {
	    PsDebug.warning("surface="+((PsObject) m_surface).getName()+
		    " not triangulated");
	    PgElementSet.triangulate(m_surface);
	}
	m_v = PdVector.realloc(m_v, 3, m_dim);	
	m_noe = m_surface.getNumElements();

	m_normal = new PdVector(m_dim);
	m_origin = new PdVector(m_dim);
	m_origin.setConstant(0);
	return true;
    }

    /** Evaluate energy value.
     * @param pc coordinate array.
     * @return energy value.
     */
    public double eval(PdVector pc) {
	PiVector elems[] = m_surface.getElements();
	int idx;
	double pv;
	double v = 0.;

	for (int i=0; i<m_noe; i++) {
	    for (int j=0; j<3; j++) {
		idx = m_dim*elems[i].getEntry(j);
		for (int p = 0; p < m_dim; p++) {
		    m_v[j].m_data[p] = pc.m_data[idx++];
		}
	    }
	    // compute triangle normal
	    m_normal.normalOfPlane(m_v[0], m_v[1], m_v[2]);
	    pv = - PuVectorGeom.distOfPointToPlane(m_origin, m_v[0], m_normal);
	    v += pv * PdVector.area(m_v) / 3.;
	}
	return v*v;
    }
  
    /** Evaluate energy gradient according to constraints.
     * @param src coordinate array.
     * @param dst vector to store the gradient in, or null to use the internal storage.
     * @return gradient vector.
     */
    public PdVector evalGradient(PdVector src, PdVector dst) {
	if (dst == null) {
	    if (m_store == null ||
			(m_store.getSize() == 0 && src.getSize() != 0)) {
		PsDebug.warning("PnEnergy not initialized, cannot evaluate gradient");
		return null;
	    }
	    dst = m_store;
	}
	dst.setConstant(0);
	PiVector elems[] = m_surface.getElements();
	int idx;
	double pv;
	double v = 0.;

	for (int i=0; i<m_noe; i++) {
	    for (int j=0; j<3; j++) {
		idx = m_dim*elems[i].getEntry(j);
		for (int p = 0; p < m_dim; p++) {
		    m_v[j].m_data[p] = src.m_data[idx++];
		}
	    }
	    // compute triangle normal
	    m_normal.normalOfPlane(m_v[0], m_v[1], m_v[2]);
	    pv = - PuVectorGeom.distOfPointToPlane(m_origin, m_v[0], m_normal);
	    v += pv * PdVector.area(m_v) / 3.;
	}
	for (int i=0; i<m_noe; i++) {
	    for (int j=0; j<3; j++) {
		idx = m_dim*elems[i].getEntry(j);
		for (int p = 0; p < m_dim; p++) {
		    m_v[j].m_data[p] = src.m_data[idx++];
		}
	    }
	    m_normal.normalOfPlane(m_v[0], m_v[1], m_v[2]);
	    pv = v * PdVector.area(m_v) / 3.;
	    for (int j=0; j<3; j++) {
		idx = m_dim*elems[i].getEntry(j);
		for (int p = 0; p < m_dim; p++) {
		    dst.m_data[idx++] += pv * m_normal.m_data[p];
		}
	    }
	}
	return constrainGradient(src, dst);
    }
}
