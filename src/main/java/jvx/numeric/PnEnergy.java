package jvx.numeric;

import jv.geom.PgBndConstraint;
import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;

/**
 *  Abstract class for general energy functions - to be subclassed.
 */
public abstract class PnEnergy extends PnFunction {

	// dynamic fields
	protected PgElementSet m_domain;
	protected PgElementSet m_surface;
	protected int m_nop;
	protected int m_noiv;
	protected int m_dim;
	protected PnStiffMatrix m_stiffMatrix;
	protected PgBndPolygon[] m_bndList;
	protected PdVector m_store = new PdVector();
	private PdVector m_vertexGrad;
	private PdMatrix m_subConstrain;
	protected PdMatrix m_constrain;
	protected boolean m_bTangential;
	protected boolean m_bNormal;
	protected int[] m_index;
	protected int[] m_invIndex;

	// this can be set to false, if a mesh is just using corner points of domain
	protected boolean m_zeroGradient = true;
	
	// if this is set to true, boundary conditions on the surface are not applied
	// using the gradient, but using the constrain matrix.
	// In this case all vertices are treated as independent variables.
	protected boolean m_bUseConstrainMatrix = false;

	// switch to mark surface vertices which should remain fixed at their current position
	protected boolean m_bFixMarkedVertices = false;

	
	
	public PnEnergy() {
		super();
		if (getClass() == PnEnergy.class)
			this.init();
    	}

	// Initialization method.
	public void init() {
		super.init();
		m_bTangential = true;
		m_bNormal = true;
	}
	
	// Per-step initialisation, has to be done in subclass
	public void initSurface(PgElementSet domain, PgElementSet surface) {
		if (m_stiffMatrix==null) {
			PsDebug.warning("missing m_stiffMatrix, call setSurface before.");
			return;
		}

	}
	

	// any attached PnFunction knows how many variables are associated with it ...
	// length of vector is dimension of dim of geometry times number of independent vertices
	public int getNumOfVariables() {
		return m_dim*m_noiv;
	}	

	// constrain method
	public boolean isEnabledConstrainMatrix() {
		return m_bUseConstrainMatrix;
	}

	public void setEnabledConstrainMatrix(boolean enabled) {
		m_bUseConstrainMatrix = enabled;
		if (m_bUseConstrainMatrix) {
			m_vertexGrad = new PdVector();
			m_subConstrain = new PdMatrix();
			m_constrain = new PdMatrix();
		} else {
			m_vertexGrad = null;
			m_subConstrain = null;
			m_constrain = null;
		}
	}
	
	
	// For restraining the energy to a manifold of interest we need to know
	// the surface currently under processing. Ths surface should be set here.
	// Set size of current vector to number of independent vertices.
	public boolean setSurface(PgElementSet domain, PgElementSet geom) {
		if (geom == null) {
			PsDebug.warning("missing surface geometry");
			return false;
		}

		m_domain = domain;
		m_surface = geom;

		int ipos = 0;
		int vi = 0;
		m_dim = ((PgGeometry) geom).getDimOfVertices();
		m_nop = ((PgPointSet) geom).getNumVertices();
		m_bndList = geom.getBoundaries();
		PdVector[] vertices = ((PgPointSet) geom).getVertices();

		m_store.setSize(m_dim * m_nop);
		if (m_bUseConstrainMatrix) {
			m_vertexGrad.setSize(m_dim);
		}

		geom.markBoundary();
    	
		// determine number m_noiv of independent vertices
		int bnv = geom.getNumBoundaryVertices();
		
		if (m_bUseConstrainMatrix) {
			bnv = 0;
		}
		m_noiv = m_nop-bnv;
		
		// set up map between (independent) vertex_map positions of geometry and in vector v
		m_index = new int[m_noiv];
		m_invIndex = new int[m_nop];
		for (vi = 0; vi < m_nop; vi++) {
			if (!m_bUseConstrainMatrix && ((P_Vector) vertices[vi]).hasTag(14)) {
				m_invIndex[vi] = -1;
				continue;
			}
			m_invIndex[vi] = ipos;
			m_index[ipos] = vi;
			ipos++;
		}
		
		if (m_noiv != ipos) {
			PsDebug.warning("error: m_noiv = " + m_noiv + " != " + ipos
					+ " = ipos");
			return false;
		}
		if (m_bUseConstrainMatrix) {
			m_subConstrain.setSize(m_dim);
			m_constrain.setSize(m_dim*m_nop);
			getConstrainMatrix(m_constrain);
		}

		return true;
	}

	public void setZeroGradientAtBounds(boolean b) {
		m_zeroGradient = b;
	}
	public boolean getZeroGradientAtBounds() {
		return m_zeroGradient;
	}
	
	public double eval(PdVector u) {
		if (m_stiffMatrix==null) {
			PsDebug.warning("missing m_stiffMatrix, call setSurface before.");
			return 0.f;
		}
	
		// 	h = L u
		m_store.setConstant(0.);
		int vi;
		for (vi = 0; vi < m_nop; vi++) {
			int j;
			for (j = 0; j < ((PnSparseMatrix) m_stiffMatrix).m_snoe.m_data[vi]; j++) {

				int id = m_dim * ((PnSparseMatrix) m_stiffMatrix).m_sindx[vi].m_data[j];

				if (id < 0)
					continue;

				int k;
				for (k = 0; k < m_dim; k++) {
					m_store.m_data[m_dim * vi + k] +=
						((PnSparseMatrix) m_stiffMatrix).m_stiff[vi].m_data[j]
							* u.m_data[id + k];
				}
			}
		}

		// finally compute energy ... eh square of H1 of u.
		double sum = 0.f;

		for (vi = 0; vi < m_nop; vi++) {
			if (((PnSparseMatrix) m_stiffMatrix).m_snoe.m_data[vi] > 0) {

				int id = m_dim * vi;

				if (id < 0)
					continue;

				int k;
				for (k = 0; k < m_dim; k++) {
					sum += m_store.m_data[id + k] * u.m_data[id + k];
				}
			}
		}
		return sum;
	}

	public PdVector evalGradient(PdVector u, PdVector grad) {
		if (u==null) {
			PsDebug.warning("Missing coordinate array.");
			return null;
		}
		if (grad==null) {
			if (m_store==null || (m_store.getSize()==0 && u.getSize()!=0)) {
				PsDebug.warning("PnEnergy not initialized, cannot evaluate gradient");
				return null;
			}
			grad = m_store;
		}

		grad.setConstant(0.);
		if ( ((PgPointSet)m_surface).getNumVertices() != m_nop)
			return grad;
		if (m_stiffMatrix==null)
			return constrainGradient(u, grad);

			// 	h = 2Q u
		for (int vi = 0; vi < m_nop; vi++) {
			for (int j = 0; j < ((PnSparseMatrix) m_stiffMatrix).m_snoe.m_data[vi]; j++) {

				int id = m_dim * ((PnSparseMatrix) m_stiffMatrix).m_sindx[vi].m_data[j];

				if (id < 0)
					continue;

				for (int k = 0; k < m_dim; k++) {
					grad.m_data[m_dim * vi + k] +=
						2.
							* ((PnSparseMatrix) m_stiffMatrix).m_stiff[vi]
								.m_data[j]
							* u.m_data[id + k];
				}
			}
		}
		
		return constrainGradient(u, grad); 
	}
	
	/**
	 * Adjust gradient vector to current set of boundary conditions.
	 * Has to be called in subclass only. Otherwise the borders of meshes
	 * might move around.  
	 * @param u
	 * @param grad
	 * @return Adjusted gradient (modifies parameter grad, but returns it too).
	 */
	protected PdVector constrainGradient(PdVector u, PdVector grad) {
		if (u==null) {
			PsDebug.warning("Missing coordinate array.");
			return null;
		}
		
		// constrain gradient ...
		// #1 remove tangential or normal components if requested
		// #2 zero gradient at fixed vertices
		// #3 project gradient according to the boundary conditions

		if (   (!m_bTangential || !m_bNormal)
				&& ((PgPointSet)m_surface).hasVertexNormals()) {
			// grad = bTang*grad+bNorm*(grad,n)n
			PdVector[] normal = ((PgPointSet)m_surface).getVertexNormals();
			PdVector x = new PdVector(m_dim);
			int vi = 0;
			for (int i = 0; i < m_nop; i++) {
				x.set(grad,vi,m_dim);
				double d=PdVector.dot(x, normal[i]);
				// now set components ...
				if (!m_bTangential)
					for (int j = 0; j < m_dim; j++) { grad.m_data[vi+j] = d*normal[i].m_data[j]; }
				if (!m_bNormal)
					for (int j = 0; j < m_dim; j++) { grad.m_data[vi+j] -= d*normal[i].m_data[j]; }
				vi += m_dim;
			}
		}
		
		if (m_bFixMarkedVertices) {
			PdVector[] uv = ((PgPointSet)m_surface).getVertices();
			for (int i = 0; i < m_nop; i++) {
				if (((P_Vector)uv[i]).hasTag(1))
					 projectOntoNull(grad.m_data, m_dim*i);
			}
		}
		
		
		if (!(m_bndList == null || m_bndList.length == 0) || !m_zeroGradient) { // have boundary constraints
			for (int j = 0; m_bndList != null && j < m_bndList.length; j++) { 
				if (((PsObject) m_bndList[j]).hasTag(2)) {
					continue;
				}
				PgBndConstraint bndConstraint = m_bndList[j]
						.getBndConstraint();
				if (bndConstraint == null) {
					continue;
				}
				int nop = ((PgPointSet)m_bndList[j]).getNumVertices();
				// could also be polyline
				int[] indices = m_bndList[j].getVertexInd().m_data;
				
				if (bndConstraint.hasShape(3)) {
					/* Fix point: set gradient to 0 */
					for (int i = 0; i < nop; i++) {
						 projectOntoNull(grad.m_data, m_dim*indices[i]);
					}
				} else if (bndConstraint.hasShape(4) ) {
					PdVector dir = ((PgBndConstraint) bndConstraint).m_dir;
					/* Fix line: */
					if ((this instanceof PnAlignmentEnergy)
							|| (m_stiffMatrix instanceof PnStiffDiriNonConforming)) {
						for (int i = 0; i < nop; i++) {
							projectOntoLine(grad.m_data, m_dim*indices[i], dir);
						}
					}
					else {
						// end points fixed, inner points move along dir
						projectOntoNull(grad.m_data, m_dim*indices[0]);
						if (indices[0] != indices[nop-1]) {
							projectOntoNull(grad.m_data, m_dim*indices[nop-1]);
						}
						for (int i = 1; i < nop-1; i++) {
							projectOntoLine(grad.m_data, m_dim*indices[i], dir);
						}
					}
				} else if (bndConstraint.hasShape(5)
						|| bndConstraint.hasShape(11) ) {
					PdVector dir = ((PgBndConstraint) bndConstraint).m_dir;
					PdVector dirStart = ((PgBndConstraint) bndConstraint).m_startDir;
					PdVector dirEnd = ((PgBndConstraint) bndConstraint).m_endDir;
					if (dirStart == null) 
						projectOntoPlane(grad.m_data, m_dim*indices[0], dir);
					else if (dirStart.sqrLength() > 1e-10)
						projectOntoLine(grad.m_data, m_dim*indices[0], dirStart);
					else 
						projectOntoNull(grad.m_data, m_dim*indices[0]);
					if (indices[0] != indices[nop-1])
						if (dirEnd == null) 
							projectOntoPlane(grad.m_data, m_dim*indices[nop-1], dir);
						else if (dirEnd.sqrLength() > 1e-10)
							projectOntoLine(grad.m_data, m_dim*indices[nop-1], dirEnd);
						else
							projectOntoNull(grad.m_data, m_dim*indices[nop-1]);
					for (int i = 1; i < nop-1; i++) {
						projectOntoPlane(grad.m_data, m_dim*indices[i], dir);
					}
				} else if (bndConstraint.hasShape(6)) {
					/* Fix thread: */
					//		    set gradient to 0 (at least for end points)
					projectOntoNull(grad.m_data, m_dim*indices[0]);
					if (indices[0] != indices[nop-1]) {
						projectOntoNull(grad.m_data, m_dim*indices[nop-1]);
					}					
					PsDebug.warning("fixThread not implemented yet");
				} 
				else if (bndConstraint.hasShape(13)) {
					/* Fix all coordinates: */
					for (int i = 0; i < nop; i++) {
						projectOntoNull(grad.m_data, m_dim*indices[i]);
					}
				} 
				
				else {
					PsDebug.warning("no boundary condition found");
				}
			} // for j=...
		} else { // no boundary constraint list:
			for (int i = 0; i < m_nop; i++) {
				if (m_invIndex[i] == -1) {
					projectOntoNull(grad.m_data,m_dim*i);
				}
			}
		}
		
		return grad;
	}
	
	private void projectOntoNull(double[] data, int offset) {
		for (int i = 0; i < m_dim; i++) {
			data[offset + i] = 0.0;
		}
			
	}
	
	private void projectOntoLine(double[] data, int offset, PdVector l) {
		double d = 0.0;
		for (int i = 0; i < m_dim; i++) {
			d += data[offset + i] * l.m_data[i];
		}
		for (int i = 0; i < m_dim; i++) {
			data[offset + i] = d * l.m_data[i];
		}
	}

	private void projectOntoPlane(double[] data, int offset, PdVector n) {
		double d = 0.0;
		for (int i = 0; i < m_dim; i++) {
			d += data[offset + i] * n.m_data[i];
		}
		for (int i = 0; i < m_dim; i++) {
			data[offset + i] -= d * n.m_data[i];
		}
		
		
	}
		
	
	public PdMatrix evalHessian(PdMatrix hs) {
		PsDebug.warning("method not implemented by subclass");
		return null;
	}
	
	
	/**
	 * Compute the spectrum of the normalized Hessian.
	 * The eigenvalues are stored in val.
	 * @return Eigenvectors in original co-ordinates, or null on failure or interruption.
	 */
	public PdVector[] getSpectrum(PdVector val, PdVector[] modes) {
		val.setSize(m_dim*m_noiv);
		modes = PdVector.realloc(modes, m_dim*m_noiv, m_dim*m_noiv);
		PdMatrix hs1 = new PdMatrix(); 
		PdMatrix normalTransform = new PdMatrix();
		if (!computeNormalizedHessian(hs1, normalTransform))
			return null;
		PnJacobi.computeEigenvectors(hs1, m_dim*m_noiv, val, modes);
		
		boolean bInterrupted = PnJacobi.isInterrupted();
		if (bInterrupted) {
			PsDebug.warning("Computation of spectrum aborted by user.");
			return null;
		}
		
		for (int i=0; i<m_dim*m_noiv; i++) {
			modes[i].leftMultMatrix(normalTransform);
			modes[i].normalize();
		}
		
		return modes;
	}
	
	/**
	 * @param hsNorm Set this to the compute Hessian in normalized co-ordinates.
	 * @param normalTransform Make this the transformation from normalized to original
	 * 	 co-ordinates.
	 * @return false if the eigenvector computation was interrupted.
	 */
	public boolean computeNormalizedHessian(PdMatrix hsNorm, PdMatrix normalTransform) {
		PdMatrix hs = (PdMatrix)evalHessian(null);
		PdMatrix ml = m_surface.getL2Matrix(null);
		PdMatrix ml1 = new PdMatrix(m_noiv);
		for (int i=0; i<m_noiv; i++) {
			for (int j=0; j<m_noiv; j++) {
				ml1.m_data[i][j] = ml.m_data[m_index[i]][m_index[j]]; 
			}
		}
		
		PdMatrix ml1Inv = new PdMatrix(m_noiv);
		PnMatrix.invert(ml1Inv.m_data, ml1.m_data, m_noiv);
		
		
		PdVector val = new PdVector(m_noiv);
		PdVector[] modes = PdVector.realloc(null, m_noiv, m_noiv);
		
		
		PnJacobi.computeEigenvectors(ml1, m_noiv, val, modes);
		
		boolean bInterrupted = PnJacobi.isInterrupted();
		if (bInterrupted) {
			PsDebug.warning("Computation of spectrum aborted by user.");
			return false;
		}
		
		for (int i=0; i<m_noiv; i++) {
			modes[i].multScalar(1.0/Math.sqrt(val.m_data[i]));
		}
		// set as columns
		PdMatrix mtx = ml1;
		mtx.setColumns(modes);
		if (m_bUseConstrainMatrix)
			mtx.leftMult(m_constrain, m_noiv);
		
		PdMatrix mtxInv = new PdMatrix(m_noiv);
		PnMatrix.invert(mtxInv.m_data, mtx.m_data, m_noiv);

		PdMatrix mtxBig = PdMatrix.expandComponents(mtx, m_dim);
		PdMatrix mtxInv1 = mtx;
		mtxInv1.mult(mtxInv, ml1Inv);
		
		PdMatrix hsNormBig = PdMatrix.expandComponents(mtxInv1, m_dim);
		PdMatrix tmp = new PdMatrix(m_dim*m_noiv);
		tmp.mult(hsNormBig, hs);
		hsNormBig.mult(tmp, mtxBig);
		
		hsNorm.set(hsNormBig.m_data);
		normalTransform.set(mtxBig.m_data);
		return true;
	}
	

	
	
	
	public void testEigenvalues() {
		PdMatrix hs = (PdMatrix)evalHessian(null);
		PsDebug.message(PsConfig.getMessage(63006) + " Q \n" + hs.toString());
		
		PdMatrix ml = m_surface.getL2Matrix(null);		
		PsDebug.message(PsConfig.getMessage(63007));
		PsDebug.message(ml.toString());
		
		PdMatrix ml1 = new PdMatrix(m_noiv);
		for (int i=0; i<m_noiv; i++) {
			for (int j=0; j<m_noiv; j++) {
				ml1.m_data[i][j] = ml.m_data[m_index[i]][m_index[j]]; 
			}
		}
		PsDebug.message("S\n"+ml1.toString());
		
		PdMatrix ml1Inv = new PdMatrix(m_noiv);
		PnMatrix.invert(ml1Inv.m_data, ml1.m_data, m_noiv);
		PdMatrix tmp = new PdMatrix(m_noiv);
		tmp.copy(ml1Inv);
		tmp.rightMult(ml1);
		PsDebug.message("SInv*S\n"+tmp.toString());
		
		
		PdVector val = new PdVector(m_noiv);
		PdVector[] modes = PdVector.realloc(null, m_noiv, m_noiv);
		
		
		PnJacobi.computeEigenvectors(ml1, m_noiv, val, modes);
		
		for (int i=0; i<m_noiv; i++) {
			modes[i].multScalar(1.0/Math.sqrt(val.m_data[i]));
		}
		// set as columns
		PdMatrix mtx = new PdMatrix(m_noiv);
		mtx.setColumns(modes);
		PsDebug.message("m\n"+mtx.toString());

		PdMatrix mtxInv = new PdMatrix(m_noiv);
		PnMatrix.invert(mtxInv.m_data, mtx.m_data, m_noiv);

		PdMatrix tmp2 = new PdMatrix(m_noiv);
		tmp2.mult(mtxInv, ml1Inv);

		PdMatrix mtxBig = PdMatrix.expandComponents(tmp2, m_dim);
		PdMatrix mtxBig1 = PdMatrix.expandComponents(mtx, m_dim);
		PdMatrix tmp3 = new PdMatrix(m_dim*m_noiv);
		tmp3.mult(mtxBig, hs);

		PdMatrix tmp4 = new PdMatrix(m_dim*m_noiv);
		tmp4.mult(tmp3, mtxBig1);
		PsDebug.message("mInv*SInv*Q*mBig\n"+tmp4.toString());
		
		PdVector val1 = new PdVector(m_dim*m_noiv);
		PdVector[] modes1 = PdVector.realloc(null, m_dim*m_noiv, m_dim*m_noiv);
		
		PnJacobi.computeEigenvectors(tmp4, m_dim*m_noiv, val1, modes1);
		
		for (int i=0; i<m_dim*m_noiv; i++) {
			modes1[i].leftMultMatrix(mtxBig1);
			modes1[i].normalize();
		}
			
		PsDebug.message(PsConfig.getMessage(63008));
		PnJacobi.printEigenvectors(m_dim*m_noiv, val1, modes1);
	}
	
	///////////////////////////////////////////////////////
	// constrain matrix
	///////////////////////////////////////////////////////
	protected PdMatrix getConstrainMatrix(PdMatrix s) {
		if (s==null) {
			s = new PdMatrix(m_dim*m_nop);
		} else 
			s.setSize(m_dim*m_nop);
		s.setIdentity();
		
		
		if (!(m_bndList == null || m_bndList.length == 0) || !m_zeroGradient) { // have boundary constraints
			for (int j = 0; m_bndList != null && j < m_bndList.length; j++) { 
				if (((PsObject) m_bndList[j]).hasTag(2)) {
					continue;
				}
				PgBndConstraint bndConstraint = m_bndList[j]
						.getBndConstraint();
				if (bndConstraint == null) {
					continue;
				}
				int nop = ((PgPointSet)m_bndList[j]).getNumVertices();
				// could also be polyline
				int[] indices = m_bndList[j].getVertexInd().m_data;
				
				if (bndConstraint.hasShape(3)) {
					/* Fix point: */
					for (int i = 0; i < nop; i++) {
						 projectOntoNull(s, m_dim, indices[i]);
					}
				} else if (bndConstraint.hasShape(4) ) {
					PdVector dir = ((PgBndConstraint) bndConstraint).m_dir;
					/* Fix line: end points fixed, inner points move along dir */
					projectOntoNull(s, m_dim, indices[0]);
					if (indices[0] != indices[nop-1]) {
						projectOntoNull(s, m_dim, indices[nop-1]);
					}
					for (int i = 1; i < nop-1; i++) {
						projectOntoLine(s, m_dim, indices[i], dir);
					}
				} else if (bndConstraint.hasShape(5)
						|| bndConstraint.hasShape(11) ) {
					PdVector dir = ((PgBndConstraint) bndConstraint).m_dir;
					PdVector dirStart = ((PgBndConstraint) bndConstraint).m_startDir;
					PdVector dirEnd = ((PgBndConstraint) bndConstraint).m_endDir;
					if (dirStart == null) 
						projectOntoPlane(s, m_dim,indices[0], dir);
					else if (dirStart.sqrLength() > 1e-10)
						projectOntoLine(s, m_dim,indices[0], dirStart);
					else 
						projectOntoNull(s, m_dim,indices[0]);
					if (indices[0] != indices[nop-1])
						if (dirEnd == null) 
							projectOntoPlane(s, m_dim,indices[nop-1], dir);
						else if (dirEnd.sqrLength() > 1e-10)
							projectOntoLine(s, m_dim,indices[nop-1], dirEnd);
						else
							projectOntoNull(s, m_dim,indices[nop-1]);
					for (int i = 1; i < nop-1; i++) {
						projectOntoPlane(s, m_dim,indices[i], dir);
					}
				} else if (bndConstraint.hasShape(6)) {
					/* Fix thread: */
					//		    set gradient to 0 (at least for end points)
					projectOntoNull(s, m_dim,indices[0]);
					if (indices[0] != indices[nop-1]) {
						projectOntoNull(s, m_dim, indices[nop-1]);
					}					
					PsDebug.warning("fixThread not implemented yet");
				} 
				else if (bndConstraint.hasShape(13)) {
					/* Fix all coordinates: */
					for (int i = 0; i < nop; i++) {
						projectOntoNull(s, m_dim, indices[i]);
					}
				} 
				
				else {
					PsDebug.warning("no boundary condition found");
				}
			} // for j=...
		} else { // no boundary constraint list:
			for (int i = 0; i < m_nop; i++) {
				if (m_invIndex[i] == -1) {
					projectOntoNull(s, m_dim, i);
				}
			}
		}
		
		
		return s;
	}
	
	private void projectOntoNull(PdMatrix s, int dim, int v) {
		int off = dim*v;
		for (int i = 0; i < dim; i++) {
			s.m_data[off+i][off+i] = 0.0;
		}
			
	}
	
	private void projectOntoLine(PdMatrix s, int dim, int v, PdVector l) {
		m_subConstrain.adjoint(l);
		int off = dim*v;
		for (int j = 0; j < dim; j++) {
			for (int k = 0; k < dim; k++) {
				s.m_data[off+j][off+k] = m_subConstrain.m_data[j][k];
			}
		}		
	}

	private void projectOntoPlane(PdMatrix s, int dim, int v, PdVector n) {
		m_subConstrain.adjoint(n);
		int off = dim*v;
		for (int j = 0; j < dim; j++) {
			for (int k = 0; k < dim; k++) {
				s.m_data[off+j][off+k] -= m_subConstrain.m_data[j][k];
			}
		}
	}	
	
	/**
	 * Get constrain matrix.
	 * @return Constrain matrix, or null if not set.
	 */
	public PdMatrix getConstrain() {
		return m_constrain;
	}

	public void setConstrain(PdMatrix c) {
		m_constrain = c;
	}
	
	public boolean isUseConstrainMatrix() {
		return m_bUseConstrainMatrix;
	}
	
	public void setUseConstrainMatrix(boolean b) {
		setEnabledConstrainMatrix(b);
	}
	

}
