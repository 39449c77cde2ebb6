package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/** The PnAreaEnergy evaluates the area energy of a surface.
* The energy and its gradient are evaluated with a Dirichlet stiffness matrix
* of the current surface.
*/

public class PnAreaEnergy	extends PnEnergy	{


			
	/** constructor
	 */
	public PnAreaEnergy() {
		super();
		if (getClass() == PnAreaEnergy.class)
			init();
	}

	/** inits data areas.
	 */
	public void init() {
		super.init();
	}
	
	/** inits the surface.
	 */
	public void initSurface(PgElementSet domain, PgElementSet surface) {
		if (super.m_stiffMatrix==null) {
			PsDebug.warning("missing m_stiffMatrix, call setSurface before.");
			return;
		}
		super.initSurface(domain, surface);
	    super.m_stiffMatrix.init(surface);
	}
	

	/** inits the stiff matrix.
	 */
	private void initStiff(PdVector coords) {
	    if (super.m_surface == null) return;
	    PdVector  aVePo[] = ((PgPointSet)super.m_surface).getVertices();
	    int k = 0;
	    for (int j=0; j<super.m_nop; j++)
	        for (int l=0; l<super.m_dim; l++)
	            aVePo[j].m_data[l] = coords.m_data[k++];
		    super.m_stiffMatrix.init(super.m_surface);
	}

	/** sets the domain and surface if conforming triangle meshes.
	 * @param domain parameter domain
	 * @param surface image surface
	 */
    public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		if (surface == null) {
			PsDebug.warning("missing surface geometry.");
			return false;
		}
		if (!super.setSurface(domain, surface)) return false;
		if (super.m_domain!=null && 
			super.m_domain.isConforming() != super.m_surface.isConforming()){
			PsDebug.error("domain and surface have different conformality", this);
			return false;
		}
		if (super.m_domain!=null && super.m_domain.getDimOfElements() != 3) {
			PsDebug.warning("domain="+super.m_domain.getName()+" not triangulated");
			PgElementSet.triangulate(super.m_domain);
		}
		if (super.m_surface.getDimOfElements() != 3) {
			PsDebug.warning("surface="+super.m_surface.getName()+" not triangulated");
			PgElementSet.triangulate(super.m_surface);
		}
	    if (super.m_surface.isConforming())
	        super.m_stiffMatrix = new PnStiffDiriConforming(super.m_surface);
	     else
		    super.m_stiffMatrix = new PnStiffDiriNonConforming(super.m_surface);
		return true;
    }
	


	/** evaluate the energy for the given control points.
	* @param coords coordinates of control points.
	* @return evaluation value.
	*/
	public double eval(PdVector coords) {
		initStiff(coords);
		return super.eval(coords);
	}

	/** evaluate the gradient for the given coordinates.
	* @param coords coordinates of control points.
	* @param gradient object to add values to or null to generate new.
	* @return gradient.
	*/
	public PdVector evalGradient(PdVector coords, PdVector gradient) {
		initStiff(coords);
		return super.evalGradient(coords,gradient);
	}
	
	/** evaluate the Hessian for the current coordinates
	* NOTE: Hessian is be automatically initialized if necessary.
	* @param hessian load on output the Hessian of the energy for
	*        the current coordinates.
	* @return evaluated hessian.
	*/
	public PdMatrix evalHessian(PdMatrix hessian) {
		int n,a,b,i,i1,j1;
		if (hessian == null)
			hessian = new PdMatrix();
		n = super.m_index.length;
		hessian.setSize(m_dim*n);
		hessian.setConstant(0);

		PdVector  aVePo[] = ((PgPointSet)super.m_surface).getVertices();
		PiVector  aVeInd[] = super.m_surface.getElements();
		super.m_surface.makeElementNormals();
		PdVector aEleNo[] = super.m_surface.getElementNormals();

		final int num = super.m_surface.getNumElements();
		double dQ[] = new double[3];
		PdVector vQ[] = PdVector.realloc(null,3,m_dim);
		PdVector vDf[] = PdVector.realloc(null,3,m_dim);
		int[] p_Data;
		PdMatrix mMi = new PdMatrix(m_dim);
		PdMatrix mLi = new PdMatrix(m_dim);
		PdMatrix mUiL = new PdMatrix(m_dim);

		for(int j=0; j<num; j++) {

			p_Data = aVeInd[j].m_data;

			PuVectorGeom.ctg(dQ, aVePo[p_Data[0]],
								 aVePo[p_Data[1]],
								 aVePo[p_Data[2]]);

			mMi.adjoint(aEleNo[j]);

			for (i=0; i<3; i++)
				vDf[i].sub(aVePo[p_Data[(i+2)%3]],aVePo[p_Data[(i+1)%3]]);

			for (i=0; i<3; i++)
				vQ[i].blend(dQ[(i+1)%3],vDf[(i+1)%3],-dQ[(i+2)%3],vDf[(i+2)%3]);

			for (i=0; i<3; i++) {
				vDf[i].normalize();
				vQ[i].normalize();
			}

			for (i=0; i<3; i++) {
				if (super.m_bUseConstrainMatrix || !((P_Vector)aVePo[p_Data[i]]).hasTag(14)) {
					a = m_dim*super.m_invIndex[p_Data[i]];

					if (a<0 || a>3*n+2){
						PsDebug.warning("index out of range: i="+a);
						return hessian;
					}
					for (i1=0; i1<m_dim; i1++)
						for (j1=0; j1<m_dim; j1++) {
							hessian.m_data[a+i1][a+j1] +=
							(dQ[(i+1)%3]+dQ[(i+2)%3]) * mMi.m_data[i1][j1]/2.0;
						}
				}

				if ( super.m_bUseConstrainMatrix ||
					!(((P_Vector)aVePo[p_Data[(i+2)%3]]).hasTag(14) ||
					  ((P_Vector)aVePo[p_Data[(i+1)%3]]).hasTag(14))) {
					mLi.adjoint(vDf[i],vQ[i]);
					mUiL.adjoint(vQ[i],vDf[i]);
					a = m_dim*super.m_invIndex[p_Data[(i+2)%3]];
					b = m_dim*super.m_invIndex[p_Data[(i+1)%3]];

					if (a<0 || a>m_dim*n+m_dim-1||
						b<0 || b>m_dim*n+m_dim-1) return hessian;

					for (i1=0; i1<m_dim; i1++)
						for (j1=0; j1<m_dim; j1++) {
							hessian.m_data[a+i1][b+j1] +=
								(-mLi.m_data[i1][j1] + mUiL.m_data[i1][j1] -
								dQ[i]*mMi.m_data[i1][j1])/2.0;
							hessian.m_data[b+i1][a+j1] +=
								(mLi.m_data[i1][j1] - mUiL.m_data[i1][j1] -
								dQ[i]*mMi.m_data[i1][j1])/2.0;
						}
				}
			} // end for i
		} // end for j
		return hessian;
	}

}
