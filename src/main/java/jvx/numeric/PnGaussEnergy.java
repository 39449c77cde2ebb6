package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

import jvx.geom.PwCurvature;

/**
 * Gauß-Energy attached to piecewise linear functions on a triangle mesh. The 
 * energy is the sum over all vertices of the squared discrete 
 * Gaussian curvature.
 * 
 */

public class PnGaussEnergy extends PnEnergy {

	// Internal variables.
	/** Number of faces. */
	protected int m_noe;
	/** Vertex coordinates of the current element. */
	protected PdVector	m_v[];
	/** Edge vectors. */
	protected PdVector m_cVec[];
	/** Lengths of edge vectors. */
	protected PdVector m_cLen;
	/** Sine of edge angle. */
	protected PdVector m_cSin;
	/** Auxiliary blended edge vectors. */
	protected PdVector m_JcVec[];
	/** Temporary storage for gradient. */
	protected PdVector m_grad;
	/** Gauss curvatures of all vertices. */
	protected PdVector m_gauss;
	/** Copy of the surface geometry. */
	protected PgElementSet m_geomClone;
	
	// Constructors
	/**
	 * Constructor.
	 */
	public PnGaussEnergy() {
		if (getClass() == PnGaussEnergy.class)
			init();
	}

	// Methods 
	/**
	 * Initialize energy.
	 */
	public void init() {
		super.init();
		// Clean up.
		m_v			= null;
		m_cVec		= null;
		m_cLen		= null;
		m_cSin		= null;
		m_JcVec 	= null;
		m_grad		= null;
		m_gauss 	= null;
	}

	/**
	 * Initialize quadratic surface energy  for given surface and domain.
	 * @param domain geometry of current surface domain.
	 * @param surface geometry of current surface.
	 */
	public void initSurface(PgElementSet domain, PgElementSet surface) {
		// Nothing to prepare.
	}
	
	/**
	 * Set quadratic surface energy for given surface and domain.
	 * @param domain geometry of current surface domain.
	 * @param surface geometry of current surface.
	 * @return true in case of success, false otherwise;
	 */
	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		if (surface == null) {
			PsDebug.warning("missing surface geometry.");
			return false;
		}
		if (!super.setSurface(domain, surface))
			return false;
		if (super.m_surface.getDimOfElements() != 3) {
			PsDebug.warning("surface="
							+ m_surface.getName()
							+ " not triangulated");
			// Triangulate surface.
			PgElementSet.triangulate(m_surface);
		}
		// Store a copy of the surface.
		if (m_geomClone == null)
			m_geomClone = (PgElementSet)m_surface.clone();
		else
			m_geomClone.copy(super.m_surface);
		
		// Construct temporary arrays.
		if (m_v == null || m_v[0].getSize() != m_dim) {
			m_v			= PdVector.realloc(m_v     , 3, m_dim );
			m_cVec		= PdVector.realloc(m_cVec  , 3, m_dim );
			m_cLen 		= new PdVector(3);
			m_cSin 		= new PdVector(3);
			m_JcVec		= PdVector.realloc(m_JcVec , 3, m_dim );
			m_grad		= new PdVector(m_dim);
			m_gauss     = new PdVector();
		}
		m_gauss.setSize(((PgPointSet)surface).getNumVertices());
		
		// Store number of elements.
		m_noe = m_surface.getNumElements();
		return true;
	}
	
	/**
	 * Evaluate surface energy as sum over vertices of the squared Gauss curvature.
	 * @param x vector storing coordinates of those vertices of the surface which may
	 * vary during optimization.
	 * @return double value of the energy.
	 */
	public double eval(PdVector x) {
		// Set correct vertex values.
		PdVector v[]   =((PgPointSet)m_geomClone).getVertices();
		int numVert = ((PgPointSet)m_geomClone).getNumVertices();
		int index = 0;
		for (int i = 0; i < numVert; i++) {
			for (int j = 0; j < m_dim; j++)
				v[i].m_data[j] = x.m_data[index++];
		}
		
		// Compute Gauss curvatures.
		PwCurvature.getGaussCurvature(m_geomClone,m_gauss);

		double result = 0.0;
		for (int i = 0; i < numVert; i++) {
			double aux = m_gauss.getEntry(i);
			result += aux*aux;
		}

		return result;
	}
	
	public PdVector evalGradient(PdVector x, PdVector grad) {
		if (grad == null) {
			if (	m_store == null
				||	((m_store.getSize() == 0) && (x.getSize() != 0))) {
				PsDebug.warning("PnEnergy not initialized, cannot evaluate gradient");
				return null;
			}
			else
				grad = m_store;
		}

		// Initialize gradient.
		
		grad.setConstant(0.0);

		// Set correct vertex values.
		PdVector v[]   =((PgPointSet)m_geomClone).getVertices();
		int numVert = ((PgPointSet)m_geomClone).getNumVertices();
		int index = 0;
		for (int i = 0; i < numVert; i++) {
			for (int j = 0; j < m_dim; j++)
				v[i].m_data[j] = x.m_data[index++];
		}
		
		// Compute Gauss curvatures.
		PwCurvature.getGaussCurvature(m_geomClone,m_gauss);
		
		// Store domain and vertices.
		PiVector elem[] = m_geomClone.getElements();
		
		PdVector theta = new PdVector(3);
		double m_data[] = theta.m_data;
		double aux;
		int iaux,ne;
		boolean bwarn0 = false;
		for (int i = 0; i < m_noe; i++) {
			// Copy vertex coordinates of the element.
			for (int j = 0; j < 3; j++) {
				ne = m_dim*elem[i].getEntry(j);
				for (int k = 0; k < m_dim; k++) {
					m_v[j].m_data[k] = x.m_data[ne++];
				}
			}
			// Compute cotangents of the element angles.
			PuVectorGeom.ctg(m_data, m_v[0], m_v[1], m_v[2]);
					
			if (!bwarn0) {
				if (theta.maxAbs() > 10000) {
					bwarn0 = true;
					PsDebug.warning("ctg out of range, first in elem = " + i);
				}
			}
			
			// Compute auxilliary quantities.
			for (int j = 0; j < 3; j++) {
				m_cVec[j].sub(m_v[(j + 2) % 3], m_v[(j + 1) % 3]);
				m_cLen.setEntry(j, m_cVec[j].length());
			}
			
			double A = m_geomClone.getAreaOfElement(i);
			
			for (int j = 0; j < 3; j++) {
				m_cSin.setEntry(j, 2*A/(m_cLen.getEntry((j + 2) % 3)*m_cLen.getEntry((j + 1) % 3)));
			}

			// Compute gradients.
			for (int j = 0; j < 3; j++) {
				m_JcVec[j].blend(m_data[(j + 1) % 3],m_cVec[(j + 1) % 3],-m_data[(j + 2) % 3],m_cVec[(j + 2) % 3]);
			}
			for (int j = 0; j < 3; j++) {
				// Gradient at vertex j.
				iaux   = elem[i].getEntry(j);
				ne     = m_dim * iaux;
				m_grad.sub(m_cVec[(j + 2) % 3],m_cVec[(j + 1) % 3]);
				m_grad.blendBase(m_grad, m_data[j], m_JcVec[j]);
				aux = -2.0*m_cSin.getEntry(j)*m_gauss.getEntry(iaux)/(m_cLen.getEntry((j + 2) % 3)*m_cLen.getEntry((j + 1) % 3));
				m_grad.multScalar(aux);
				// Add Gradient to global gradient vector.
				for (int k = 0; k < m_dim; k++) 
					grad.m_data[ne++] += m_grad.m_data[k];

				// Gradient at vertex j + 1.
				iaux = elem[i].getEntry((j + 1) % 3);
				ne = m_dim*iaux;
				m_grad.copy(m_JcVec[(j + 2) % 3]);
				aux = -2.0*m_gauss.getEntry(elem[i].getEntry(j))/(m_cLen.getEntry((j + 2) % 3)*m_cLen.getEntry((j + 2) % 3));
				m_grad.multScalar(aux);
				// Add Gradient to global gradient vector.
				for (int k = 0; k < m_dim; k++) 
					grad.m_data[ne++] += m_grad.m_data[k];

				// Gradient at vertex j + 2.
				iaux = elem[i].getEntry((j + 2) % 3);
				ne = m_dim*iaux;
				m_grad.copy(m_JcVec[(j + 1) % 3]);
				aux = -2.0*m_gauss.getEntry(elem[i].getEntry(j))/(m_cLen.getEntry((j + 1) % 3)*m_cLen.getEntry((j + 1) % 3));
				m_grad.multScalar(aux);
				// Add Gradient to global gradient vector.
				for (int k = 0; k < m_dim; k++) 
					grad.m_data[ne++] += m_grad.m_data[k];

			}
		}

		// Constrain gradients.
		grad = constrainGradient(x, grad);

		return grad;
	}

}
