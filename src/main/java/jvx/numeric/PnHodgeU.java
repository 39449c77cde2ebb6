package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
 * Class for computing the component U of a vector field
 * on the tangent plane, s.t. v + \nabla f + j \nabla u is a harmonic vector field,
 * where j is the 90 degree rotation and \nabla is the gradient
 * for a certain mapped domain.
 * 
 */

public class PnHodgeU extends PnDiriEnergy {

	// Fields
	/** Vector field for which Hodge decompostion is  computed. */
	protected PgVectorField m_vf;
	/** Gradients of hat functions in each element. */
	protected PdVector m_gradFi[][];

	// Internal variables.
	/** Internal array for storing vertex indices of boundary vertices */
	protected PiVector m_bndInd;
	
	/** Internal array storing the areas of the elements. */
	protected PdVector m_areas = new PdVector(0);
	
	// Constructors
	/**
	 * Constructor.
	 */
	public PnHodgeU() {
		if (getClass() == PnHodgeU.class)
			init();
	}

	// Methods 
	/**
	 * Initialize energy.
	 */
	public void init() {
		super.init();
	}
	/**
	 * 	Initialize energy for a new resolution
	 * @param domain the parametric domain
	 * @param surface the surface
	 */
	public void initSurface(PgElementSet domain, PgElementSet surface) {
		if (super.m_stiffMatrix != null) {
			super.initSurface(domain, surface);
		}

		else
			PsDebug.warning("Missing m_stiffMatrix, call setSurface before.");
	}

	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		super.setSurface(domain, surface);

		int noe = domain.getNumElements();
		int dim = ((PgGeometry)domain).getDimOfVertices();
		if (	(m_gradFi == null)
			||(m_gradFi.length != noe)) {
			// Initialize gradient arrays.
			m_gradFi = new PdVector[noe][];
			for (int i = 0; i < noe; i++) 
				m_gradFi[i] = PdVector.realloc(null, 3, dim);
		}
		computeGradients();
		
		// Compute array of boundary vertices.

		m_bndInd = new PiVector(m_nop - m_noiv);
		int count = 0;
		for (int i = 0; i < m_nop; i++) {
			if (m_invIndex[i] == -1) {
				m_bndInd.setEntry(count, i);
				count++;
			}
		}

		return true;
	}
	
	public void setVectorField(PgVectorField vf) {
		m_vf = vf;
	}
	
	protected void computeGradients() {
		if (m_domain == null) {
			PsDebug.warning("Missing domain.");
			return;
		}
			
		int noe = m_domain.getNumElements();
		PiVector[]elem 		= m_domain.getElements();
		PdVector[] v    	= ((PgElementSet)m_domain).getVertices();
		double[]   theta 	= new double[3];
		PdVector[]cVec 		= PdVector.realloc( null, 3, ((PgGeometry)m_domain).getDimOfVertices() );

		// Compute current gradients.....
		m_areas.setSize(noe);
		for(int i = 0; i < noe; i++) {
			int m_data[] = elem[i].m_data;
			// Compute array of areas.
			double area = m_domain.getAreaOfElement(i);
			m_areas.setEntry(i, area);
			// Compute cot of angles of each element.
			PuVectorGeom.ctg(theta, v[m_data[0]], v[m_data[1]], v[m_data[2]]);
			// Compute auxilliary edge vectors of each element.
			for (int j = 0; j < 3; j++) {
				cVec[j].sub(v[m_data[(j + 2) % 3]], v[m_data[(j + 1) % 3]]);
			}
			// compute gradients of hat functions
			for (int j = 0; j < 3; j++)
			{
				 m_gradFi[i][j].blend(theta[(j + 1) % 3], cVec[(j + 1) % 3], -theta[(j + 2) % 3], cVec[(j + 2) % 3]);
				 m_gradFi[i][j].multScalar( 1./(2.* area) );
			}
		} 
	}
	
	/**
	 * Evaluate surface energy integrated over surface (not averaged over vertices).
	 * @param x vector storing coordinates of those vertices of the surface which may
	 * vary during optimization.
	 * @return double value of the energy.
	 */
	public double eval(PdVector x) {
		if (m_vf == null){
			return 0.0;
		}
		
		// Compute Dirichlet Energy first.
		double result = super.eval(x);
		
		// Store domain and vertices.
		int noe = m_domain.getNumElements();
		PiVector elem[] = m_domain.getElements();
		PdVector[] vf = m_vf.getVectors();
		int dim = ((PgGeometry)m_domain).getDimOfVertices();
		PdVector grad = new PdVector(dim);
		
		// Add terms of Hodge decomposition.
		if ((vf != null) && (vf.length == noe)) {
			
			//loop over all elements of the domain
			for( int t=0; t<noe; t++ ) {
				//compute (scaled) gradient for current element
				grad.setConstant(0.0);
				for ( int i = 0; i < 3; i++ ) {
					int index = elem[t].m_data[i];
					for( int j=0; j<dim; j++) {
						grad.m_data[j] += x.m_data[m_dim*index] * m_gradFi[t][i].m_data[j];
					}
				}
				double area = m_areas.getEntry(t);
				result -= PdVector.dot( grad, vf[t] ) * area; 
			}
		}
		return result;
	}
	
	public PdVector evalGradient(PdVector x, PdVector grad) {
		PdVector res = super.evalGradient(x, grad);
		
		if (m_vf == null) return res;
		
		PdVector vf[] = m_vf.getVectors();
		int noe = m_domain.getNumElements();
		if( ( vf != null ) && ( vf.length == noe ) ) {
			PiVector[] elem = m_domain.getElements();
			for (int t = 0; t < noe; t++) {
				int [] m_data = elem[t].m_data;
				double area = m_areas.getEntry(t);

				for( int j=0; j<3; j++ ) {
					 res.m_data[ m_dim*m_data[j] ] -= PdVector.dot( m_gradFi[t][j], vf[t] ) * area;
				}
			}
		}
		
		if (m_zeroGradient) {
				// Set gradient of all boundary vertices to zero.
				int noiv = m_bndInd.getSize();
				for (int i = 0; i < noiv; i++) {
					int ind = m_dim * m_bndInd.getEntry(i);
					for (int k = 0; k < m_dim; k++) {
						res.m_data[ind + k] = 0.0;
					}
				}
		}
		return res;
	}
	
	public PdVector[][] getGradFi() {
		return m_gradFi;
	}
}
