package jvx.numeric;

import jv.geom.PgBndConstraint;
import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuReflect;
import jv.vecmath.PuVectorGeom;

/**
* The PnAlignmentEnergy evaluates the alignment energy between an elements of a surface
* and the elements of its neighboring elements for a surface with given boundary
* but not necessarily a fixed inner domain.
*/

public class PnAlignmentEnergy extends PnEnergy {

    /** per element and local vertex: cotangent weighted combination of the two adjacent edges */
	protected PdVector[][] m_Jc;

	protected PiVector m_bndCompOfVertex = new PiVector();
	protected PdMatrix[] m_rotMat;

	/** constructor */
	public PnAlignmentEnergy() {
		super();
		if (getClass() == PnAlignmentEnergy.class)
			init();
	}

	public void init() {
		super.init();
	}

	/** initialize energy depending on domain and surface, e.g. store some constants for faster evaluation. */
	public void initSurface(PgElementSet domain, PgElementSet surface) {
	}
	
	/**
	* initJc computes the vectors m_Jc of each element from the given coordinates,
	* using the cotangents of the element angles and the element edges.
	**/

	public void initJc(PdVector coords) {
		PdVector vQ           = new PdVector(3);
		double[] dQ           = vQ.m_data;
		PdVector vDf[]        = PdVector.realloc(null,3,3);
		PdVector vCrossP[]    = PdVector.realloc(null,3,3);
		int i, j, k, i1;
		boolean bctg=false;
		PiVector aVeInd[] 	  = super.m_surface.getElements();
		int num			  = super.m_surface.getNumElements();
		for (j = 0; j<num; j++){
			int[] p_aVeInd = aVeInd[j].m_data;

			for (k=0; k<3; k++) {

				i    = 3*p_aVeInd[k];

				vCrossP[k].set(coords.m_data[i++],
							   coords.m_data[i++],
							   coords.m_data[i++]);
			}

			PuVectorGeom.ctg(dQ, vCrossP[0],vCrossP[1],vCrossP[2]);
			if (bctg==false && vQ.maxAbs() > 10000) {
				bctg = true;
				PsDebug.warning("ctg out of range, first in elem = "+j);
			}
			for (i=0; i<3; i++)
				vDf[i].sub(vCrossP[(i+2)%3],vCrossP[(i+1)%3]);

			for (i1=0; i1<3; i1++)
				m_Jc[j][i1].blend(dQ[(i1+1)%3],vDf[(i1+1)%3],
							   -dQ[(i1+2)%3],vDf[(i1+2)%3]);
		}
	}


	/** sets the domain and surface if conforming triangle meshes.
	 * @param domain parameter domain
	 * @param surface image surface
	 */
	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		if (domain == null) {
			PsDebug.warning("missing domain geometry.");
			return false;
		}
		if (surface == null) {
			PsDebug.warning("missing surface geometry.");
			return false;
		}
		if (!super.setSurface(domain, surface)) return false;
		if (domain.isConforming() != surface.isConforming()) {
			PsDebug.error("domain and surface have different conformality", this);
			return false;
		}
		if (domain.getDimOfElements() != 3) {
			PsDebug.warning("domain="+domain.getName()+" not triangulated");
			PgElementSet.triangulate(domain);
		}
		if (surface.getDimOfElements() != 3) {
			PsDebug.warning("surface="+surface.getName()+" not triangulated");
			PgElementSet.triangulate(surface);
		}
		int i;
		PiVector[] elems = super.m_surface.getElements();
		int nop_elems  = super.m_surface.getNumElements();
		int dov = ((PgGeometry)super.m_surface).getDimOfVertices();
		if (m_Jc==null || m_Jc.length!=nop_elems) m_Jc = new PdVector[nop_elems][];
		for (i=0; i<nop_elems; i++) {
			int ni = elems[i].getSize();
			m_Jc[i] = PdVector.realloc(m_Jc[i], ni, dov);
		}
		m_rotMat = computeBndReflections(m_rotMat, super.m_bndList);
		m_bndCompOfVertex.setSize(((PgPointSet)super.m_surface).getNumVertices());
		m_bndCompOfVertex.setConstant(-2);
		if (super.m_bndList!= null) {
			int numBnds = super.m_bndList.length;
			for (i=0; i<numBnds; i++) {
				if (super.m_bndList[i].hasTag(2)) continue;
				int numBndVrt = super.m_bndList[i].getNumVertices();
				int vInd[] = super.m_bndList[i].getVertexInd().m_data;
				for (int j=0; j<numBndVrt; j++)
					m_bndCompOfVertex.setEntry(vInd[j],i);
			}
		} else {
			PiVector neigh[] = super.m_surface.getNeighbours();
			for (i=0; i<nop_elems; i++) {
				for (int j=0; j<3; j++) {
					if (neigh[i].getEntry(j)!=-1) continue;
					int vInd = elems[i].getEntry(j);
					m_bndCompOfVertex.setEntry(vInd,-1);
				}
			}
		}
		return true;
	}

	/** evaluate the energy for the given control points.
	* @param coords coordinates of control points.
	* @return evaluation value.
	*/
	public double eval(PdVector coords) {
		initJc(coords);
		double sum = evalInteriorEnergy(coords);
		double sumBnd = evalBoundaryEnergy(coords);
		return sum+sumBnd;
	}

	/** evaluate the gradient for the given coordinates.
	* @param coords coordinates of control points.
	* @param gradient object to add values to or null to generate new.
	* @return gradient.
	*/
	public PdVector evalGradient(PdVector coords, PdVector gradient) {
		if (gradient == null) {
			 if (super.m_store == null || (super.m_store.getSize()==0 && coords.getSize()!= 0)) {
				 PsDebug.warning("PnEnergy not initialized, cannot evaluate gradient");
				 return null;
			 }
			gradient = super.m_store;
		}
		gradient.setConstant(0.0);
		if (((PgPointSet)super.m_surface).getNumVertices() != super.m_nop) // geometry and energy not equal
			return gradient;
		initJc(coords);
		PiVector aVeInd[] 	  = super.m_surface.getElements();
		PiVector neigh[] 	  = super.m_surface.getNeighbours();

		PdVector vQ           = new PdVector(3);
		double[] dQ           = vQ.m_data;

		PdMatrix mMi = new PdMatrix(3);
		PdMatrix mLi = new PdMatrix(3);
		PdMatrix mUiL = new PdMatrix(3);
		PdVector vA             = new PdVector(3);
		PdVector vB             = new PdVector(3);
		PdVector vD             = new PdVector(3);
		PdVector vC             = new PdVector(3);
		PdVector vq             = new PdVector(3);
		PdVector vQq            = new PdVector(3);
		PdVector vM             = new PdVector(3);
		PdVector vCrossP[]      = PdVector.realloc(null,3,3);
		PdVector vJ[]         	= PdVector.realloc(null,3,3);
		PdVector vDf[]          = PdVector.realloc(null,3,3);
		int i, i1, j, j1, k, l, i2;

		boolean bctg = false;
		for ( j = 0; j<super.m_surface.getNumElements(); j++) {

		for (k=0; k<3; k++) {

			i    = 3*aVeInd[j].getEntry(k);
			vCrossP[k].set(coords.m_data[i++],
						   coords.m_data[i++],
						   coords.m_data[i++]);
		}

		PuVectorGeom.ctg(dQ, vCrossP[0],vCrossP[1],vCrossP[2]);
		if (bctg==false && vQ.maxAbs() > 10000) {
			bctg = true;
			PsDebug.warning("ctg out of range, first in elem = "+j);
		}
		for (i=0; i<3; i++)
			vDf[i].sub(vCrossP[(i+2)%3],vCrossP[(i+1)%3]);

		for (i1=0; i1<3; i1++) {

			l = neigh[j].getEntry(i1);

			if (l != -1){
				int iOppVInd = super.m_surface.getOppVertexLocInd(j,i1);
				vJ[i1].copyArray(m_Jc[l][iOppVInd]);
			}
			else if(super.m_bndList!=null && super.m_bndList.length>0 && !super.m_surface.isConforming()) {
				int vind1 = aVeInd[j].getEntry((i1+1)%3);
				int comp = m_bndCompOfVertex.getEntry(vind1);
				if (comp < 0)
					vJ[i1].setConstant(0);
				else
					vJ[i1].leftMultMatrix(m_rotMat[comp],m_Jc[j][i1]);
			}
			else 
				vJ[i1].setConstant(0);
		}

		vC.cross(vDf[2],vDf[1]);
		vC.normalize();

		mMi.adjoint(vC);

		mLi.adjoint(vDf[1],vDf[2]);
		mUiL.adjoint(vDf[2],vDf[1]);
		mUiL.sub(mUiL,mLi);
		mUiL.multScalar((dQ[1]+dQ[2])/vDf[0].sqrLength());

		for (i1=0; i1<3; i1++) {
			i2 = neigh[j].getEntry(i1);
			if (i2 != -1) {
				vq.leftMultMatrix(mMi,vJ[i1]);
				vq.multScalar(dQ[(i1+1)%3] + dQ[(i1+2)%3]);
			} else {
				vq.setConstant(0.0);
			}
			vQq.copyArray(vq);

			vA.copyArray(vDf[(i1+1)%3]);
			vM.leftMultMatrix(mUiL,vJ[(i1+1)%3]);
			vA.sub(vM);
			vD.leftMultMatrix(mMi,vJ[(i1+1)%3]);
			vD.multScalar(dQ[(i1+2)%3]);
			vA.sub(vD);
			vQq.add(vA);

			vB.setConstant(0.0);
			vB.sub(vDf[(i1+2)%3]);
			vM.leftMultMatrix(mUiL,vJ[(i1+2)%3]);
			vB.add(vM);
			vD.leftMultMatrix(mMi,vJ[(i1+2)%3]);
			vD.multScalar(dQ[(i1+1)%3]);
			vB.sub(vD);
			vQq.add(vB);

			for (j1=0; j1<3; j1++)
				gradient.m_data[3 * aVeInd[j].getEntry(i1) + j1] += 2.0*vQq.m_data[j1];
		}

	}
		return constrainGradient(coords, gradient);
	}

	/** Interior energy calculations used in eval().
	 * @param  data Control points of surface.
	 * @return evaluated energy.
	 */

	protected double evalInteriorEnergy(PdVector data) {
		int k, j, tr, vInd = 0;
		double sum = 0.0;
		PdVector vJiJj = new PdVector(super.m_dim);
		PiVector aVeInf[] = super.m_surface.getNeighbours();

		int num = super.m_surface.getNumElements();
		for (j=0; j<num; j++) {

			for (k=0; k<3; k++) {

				tr   = aVeInf[j].getEntry(k);
				if (tr < j) continue; // prevent double counting

				if (tr != -1)
					vInd = aVeInf[tr].getIndexOf(j);

				vJiJj.add( m_Jc[j][k], m_Jc[tr][vInd] );

				// sqr of the consistency vector
				sum += vJiJj.sqrLength();

			} // end for k

		} // end for j
		return sum;
	}
	
	 /** evaluates the boundary condition.*/

	protected double evalBoundaryEnergy(PdVector coords) {
		if (super.m_bndList == null || super.m_bndList.length==0) return 0.0;
		int t,k,ind;
		double sum=0.0;
		for (k = 0; k < super.m_bndList.length; k++) {
			if (super.m_bndList[k].hasTag(2)) continue;
			PgBndConstraint bndConstraint = super.m_bndList[k].getBndConstraint();
			if(bndConstraint==null) continue;
			int nope = super.m_bndList[k].getNumElements();
			int aElInd[] = super.m_bndList[k].getElementInd().m_data;
			int aVeInd[] = super.m_bndList[k].getVertexInd().m_data;

			PiVector aElemElInd[] = super.m_surface.getElements();

			PdVector q = new PdVector(3);
			if (bndConstraint.hasShape(4)) {
				for (t = 0; t < nope; t++) {
					int elem = aElInd[t];
					int vert = aVeInd[t];
					ind = aElemElInd[elem].getIndexOf(vert);
					PdVector c = m_Jc[elem][ind];
					q.leftMultMatrix(m_rotMat[k],c);
					q.add(c);
					sum += q.sqrLength()/2.0;
				}
			}
		}
		return sum;
	}

	/** computes the rotation matrices associated with the components of the boundary.
	 * Each rotation is a rotation by 180 degree around the direction of the boundary constraint.
	*/
	
	private static PdMatrix[] computeBndReflections(PdMatrix[] oldRot, PgBndPolygon[] aBnd) {
		if (aBnd == null || aBnd.length==0) return null;
		int n = aBnd.length;
		int i;
		PdMatrix rotMat[] = PdMatrix.realloc(oldRot,n,3,3);

		for (i=0; i<n; i++) {
			if (aBnd[i].hasTag(2)) continue;
			PgBndConstraint bndConstraint = aBnd[i].getBndConstraint();
			if(bndConstraint==null)
				rotMat[i].setConstant(0.0);
			else if (bndConstraint.hasShape(4)) {
				PdVector v1 = bndConstraint.m_dir;
				PuReflect.makeRotation(rotMat[i],v1,Math.PI);
			}
			else
				rotMat[i].setConstant(0.0);
		}
		return rotMat;
	}
}
