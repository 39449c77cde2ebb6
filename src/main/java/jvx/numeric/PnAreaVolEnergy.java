package jvx.numeric;

import jv.geom.PgElementSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
* Area and volume preservation.
*/

public class PnAreaVolEnergy extends PnDiriEnergy {

	/** No of elements of surface. */
	protected int 			m_noe;
	/***
	 * Origin, used as apex of the volume pyramids.
	 */
	protected PdVector 		m_origin;
	/***
	 * Normal vector of plane.
	 */
	protected PdVector 		m_normal;
	/***
	 * Triangle-Vertex-Coordinates in 3d. 
	 */
	protected PdVector[]	m_v;
	/***
	 * Mean curvature.
	 */
	protected PuDouble		m_meanCurvature = 
				new PuDouble(PsConfig.getMessage(54013),this);

//_____________________________________________________________________________
// constructors

/**
* Constructor for PnAreaVolEnergy.
*/
public PnAreaVolEnergy() {
	super();
	if (this.getClass() == PnAreaVolEnergy.class)
		init();
}



//_____________________________________________________________________________
// public methods

/**
* Initialisation of PnAreaVolEnergy.
*/
public void init() {
	super.init();
	m_meanCurvature.setDefBounds(-10.,10.,0.01,0.1);
	m_meanCurvature.setDefValue(0.);
	m_meanCurvature.init();
	m_v = null;
}

/**
* Set surface data.
*/
public boolean setSurface(PgElementSet surface, PgElementSet base) {
	if (base == null) {
		PsDebug.warning("missing surface geometry.");
		return false;
	}
	if (!super.setSurface(surface, base)) return false;
	if (m_surface.getDimOfElements() != 3) {
		PsDebug.warning("surface="+
					((PsObject)m_surface).getName()+" not triangulated");
		PgElementSet.triangulate(m_surface);
	}
	m_v = PdVector.realloc(m_v, 3, m_dim);
	m_noe = m_surface.getNumElements();
	m_normal = new PdVector(m_dim);
	m_origin = new PdVector(m_dim);
	m_origin.setConstant(0.0);
	return true;
}

/**
* Handle update events.
*@param event The source who has changed.
*/
public boolean update(Object event) {
	if (m_meanCurvature == event) {
		if (m_surface != null)
			m_surface.update(null);
		return true;
	}
	return super.update(event);
}


/**
* Evaluate energy including the volume term.
*/
public double eval(PdVector coord) {
	if (m_stiffMatrix == null) {
		PsDebug.warning("missing m_stiffMatrix, call setSurface before.");
		return 0.;
	}
	double result = super.eval(coord);
	// Add volume.
	int k;
	double s;
	PiVector[] elem = m_surface.getElements();
	double vol = 0.;
	for (int j = 0; j < m_noe; j++) { 
		// Get Vertex-Coordinates.
		for (int i = 0; i < 3; i++) {
			k = m_dim * elem[j].getEntry(i);
			for (int c = 0; c < m_dim; c++)
				m_v[i].m_data[c] = coord.m_data[k++];
		}
		m_normal.normalOfPlane(m_v[0], m_v[1], m_v[2]);
		// Compute volume of triangular pyramides with apex in the origin.
		s = -1.0 * PuVectorGeom.distOfPointToPlane(m_origin,m_v[0],m_normal);
		vol += s * PdVector.area(m_v) / 3.0;
	}
	result += 2.*m_meanCurvature.getValue() * vol;
	return result;
}

/**
* Evaluate gradient of energy including the volume term.
*/
public PdVector evalGradient(PdVector coord, PdVector gradient) {
	if (coord == null) {
		PsDebug.warning("Missing coordinate array.");
		return null;
	}
	PdVector grad = super.evalGradient(coord, gradient);
	if (grad == null) return null;

	// Add volume gradient.
	int k;
	double s;
	PiVector[] elem = m_surface.getElements();
	double val = 2.*m_meanCurvature.getValue()/3.0; 
	for (int j = 0; j < m_noe; j++) { 
		// Get Vertex-Coordinates.
		for (int i = 0; i < 3; i++) {
			k = m_dim * elem[j].getEntry(i);
			for (int c = 0; c < m_dim; c++)
				m_v[i].m_data[c] = coord.m_data[k++];
		}
		m_normal.normalOfPlane(m_v[0], m_v[1], m_v[2]);
		// Area weighted normal, added to each vertex of the triangle.
		s = val * PdVector.area(m_v);
		for (int i = 0; i < 3; i++) {
			k = m_dim * elem[j].getEntry(i);
			for (int c = 0; c < m_dim; c++)
				grad.m_data[k++] += s * m_normal.m_data[c];
		}
	}
	return constrainGradient(coord, grad);
}

/**
* Evaluate hessian from the stiffness matrix.
*/
public PdMatrix evalHessian(PdMatrix hessian) {
	if (hessian == null) hessian = new PdMatrix();
	int dof = m_index.length;
	hessian.setSize(dof*m_dim);
	hessian.setConstant(0.0);
	for (int j = 0; j < dof; j++) { 
		for (int l = 0; l < ((PnSparseMatrix)m_stiffMatrix).m_snoe.m_data[m_index[j]]; l++) {
			int k = m_invIndex[
				((PnSparseMatrix)m_stiffMatrix).m_sindx[m_index[j]].m_data[l]];
			if (k == -1) continue;
			for (int c = 0; c <  m_dim; c++)
				hessian.m_data[j*m_dim + c][k*m_dim + c] =
					((PnSparseMatrix)m_stiffMatrix).m_stiff[m_index[j]].m_data[l];
		}
	}
	return hessian;
}
}
