package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/** 
  * Hodge Decomposition solver,  Variable Phi mode.
*/

public class PnHodgeW extends PnDiriEnergy	{
	
	/** Pointer onto vector field. */
	protected PgVectorField 	m_vf;
		
	/** The gradient on each triangle of angle 3 of functions J grad PHIi. */
	protected PdVector[][]		m_JgradFi;
	
	/** The indices of the points on the boundary. */
	protected PiVector			m_bndInd;
	
	/** The triangle areas. */
	protected PdVector			m_areas			= new PdVector(0);
	
	/**
	* Constructor.
	*/
	public PnHodgeW() {
		if(getClass() == PnHodgeW.class) init();
	}
	
	/** 
	* Initialize values.
	*/
	public void	init() {
		super.init();
	}
	
	/**
	* Initialize geometry with information of given domain.
	* @param domain PgElementSet
	* Triangle domain to define topology and geometry.
	*/
	public void	initSurface(PgElementSet domain, PgElementSet slaves) {
		if(m_stiffMatrix == null) {
			PsDebug.warning("Missing m_stiffMatrix, call setSurface before.");
			return;
		}
		super.initSurface(domain, slaves);
	}

	/**
	* Initialize geometry with information of given domain.
	* @param domain PgElementSet
	* Triangle domain to define topology and geometry.
	*/
	public boolean setSurface(PgElementSet domain, PgElementSet slaves) {
		
		// Call firstly the function of parent class.
		super.setSurface(domain, slaves);
		
		// Reallocate gradients for all elements, here this doesn't modify coordinates yet.
		int numEl	= domain.getNumElements();
		int dimVert	= ((PgGeometry)domain).getDimOfVertices();
		if(m_JgradFi == null || m_JgradFi.length != numEl) {
			m_JgradFi = new PdVector[numEl][];
			for(int i = 0; i < numEl; i++)
				m_JgradFi[i] = PdVector.realloc(null, 3, dimVert);
		}
			
		// Compute gradients for all functions phi_i.
		computeJGradients();
		
		// Store the indices of all points on the boundary.
		m_bndInd = new PiVector(m_nop-m_noiv);
		int j = 0;
		for(int i = 0; i < m_nop; i++)
			if(m_invIndex[i] == -1) {
				m_bndInd.setEntry(j, i);
				j++;
			}
		return true;
	}
	
	/**
	 * Set the vector field.
	 */
	public void setVectorField(PgVectorField vfield) {
		m_vf = vfield;
	}

	/**
	 * Compute the gradient scaled by J.
	 */
	protected void computeJGradients() {
		if(m_domain == null) {
			PsDebug.warning("Missing domain.");
			return;
		}
		int numEl 	= m_domain.getNumElements();
		PiVector[] els = m_domain.getElements();
		PdVector[] verts = ((PgPointSet)m_domain).getVertices();

		// Initialize Gradient vectors and area array.
		double area;
		m_areas.setSize(numEl);
		for(int i = 0; i < numEl; i++) {
			int[] e = els[i].m_data;
			area	= m_domain.getAreaOfElement(i);
			m_areas.setEntry(i, area);
			
			for(int j = 0; j < 3; j++) {
				m_JgradFi[i][j].sub(verts[e[(j+2)%3]], verts[e[(j+1)%3]]);
				m_JgradFi[i][j].multScalar(-1./(2.*area));
			}	
		}				
	}
	
	/**
	* Compute Energy.
	* @param x PdVector
	*/
	public double	eval(PdVector x) {
		if(m_vf == null)
			return 0.0;
		double energy = super.eval(x);
		int numEl 	= m_domain.getNumElements();
		PiVector[] els = m_domain.getElements();
		PdVector[] vecs = m_vf.getVectors();
		int dim = ((PgGeometry)m_domain).getDimOfVertices();
		PdVector grad = new PdVector(dim);

		if(vecs != null && vecs.length == numEl) {
			// For each triangle calculate the integral over J*gradFi*sumj(wj,x*gradFj)
			int i, j, d, ind;
			double area;
			for(i = 0; i < numEl; i++) {
				// Calculate sumj(wj,x*gradFj)
				grad.setConstant(0.0);
				for(j = 0; j < 3; j++) {
					ind = els[i].m_data[j];
					for(d = 0; d < dim; d++) {
						grad.m_data[d] += x.m_data[ind*m_dim]*m_JgradFi[i][j].m_data[d];
					}	
				}
				
				// Multiply the previous to J*gradFi, for j = 0,1,2, and save.
				area = m_areas.getEntry(i);
				energy -= PdVector.dot(grad, vecs[i])*area;
			}
			
		}

		return energy;	// Returns Energy.
	}
	
	/**
	* Compute EnergyGradient. For each i returns
	* 	grad(i) = -int(J*gradFi*x*w).
	* @param x PdVector
	* Function values (f(v[j]) = f[j]) for each available vertex.
	* @param grad PdVector
	* Space for result.
	* @return PdVector
	*/
	public PdVector	evalGradient(PdVector x, PdVector grad) {
		// Reset gradient and add up gradients from laplace energy.
		grad				= super.evalGradient(x, grad);
		if(m_vf == null)
			return grad;
	
		PdVector[] vecs	= m_vf.getVectors();
		int numEl 		= m_domain.getNumElements();
		
		if(vecs != null && vecs.length == numEl) {
			PiVector[] m_els = m_domain.getElements();
			double area;
			// For each element compute:
			//	int(J*gradFi*x*w)(numEl)
			// and collect, sum it up.
			int i, j;
			for(i = 0; i < numEl; i++) {
			
				int[] e = m_els[i].m_data;
				area	= m_areas.getEntry(i);
				
				for(j = 0; j < 3; j++)
					grad.m_data[m_dim*e[j]] -= PdVector.dot(m_JgradFi[i][j], vecs[i])*area;
			}
		}
		
		// Reset gradient at boundary if wished.
		if(m_zeroGradient) {
			// Set all gradients for boundary points to zero.
			int i, j, ind, lim, size = m_bndInd.getSize();
			for(i = 0; i < size; i++) {
				ind = m_dim*m_bndInd.getEntry(i);
				for(j = 0, lim = m_dim; j < lim; j++) {
					grad.m_data[ind +j] = 0.0;
				}
			}
		}
		
		return grad;
	}

	/**
	 * Return the vector containing the gradients of the basis functions.
	 */
	public PdVector[][] getJGradFi() {
		return m_JgradFi;
	}
}
