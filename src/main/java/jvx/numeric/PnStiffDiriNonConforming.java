/*
 * Assembles a symmetric stiffness matrix over the vertices of a triangle mesh from per-triangle
 * cotangent weights, stored row by row with one index vector in m_sindx and one value vector in
 * m_stiff per vertex. The constructor walks every triangle and its edge neighbours to count how
 * many slots each vertex row gets, then sizes those row vectors. init clears the rows and adds
 * each triangle's weights into them through getIndex. init depends on the sizes fixed in the
 * constructor, so the mesh must keep its vertex and element counts between the two calls, or init
 * returns without assembling.
 */
package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
 * Row sizes are fixed once here from the mesh connectivity, while the values are filled by init
 * and can be refilled from the current vertex positions.
 */
public class PnStiffDiriNonConforming extends PnStiffMatrix {

/**
 * The counts in m_snoe include repeats, because a vertex is counted once for each triangle and
 * neighbour visit that reaches it, so a row may get more slots than it has distinct columns.
 */
public PnStiffDiriNonConforming(PgElementSet triangles) {
	super(triangles);
	PiVector[] elems = triangles.getElements();
	PiVector[] elemnei=triangles.getNeighbours();
	setSize(triangles.getNumVertices());
	// The element count is kept so that init can detect a mesh whose structure changed after
	// sizing.
	m_noe=triangles.getNumElements();
	m_snoe.setConstant(0);
	// Example: a lone triangle with no neighbours raises each of its vertices twice here, once for
	// each j in which it is not vertex j, and the later step adds one, giving 3 slots for one
	// diagonal and two off-diagonal entries.
	for (int i=0; i<m_noe; i++) {
		for (int j=0; j<3; j++) {
			// own vertices 
			m_snoe.m_data[elems[i].m_data[(j+1)%3]]++;
			m_snoe.m_data[elems[i].m_data[(j+2)%3]]++;
			// A neighbour entry of -1 means the edge has no adjacent triangle. An existing
			// neighbour across local edge k is reached twice over j, at j=k-1 and j=k-2 mod 3, so
			// its two shared-edge vertices are raised twice for this triangle.
			if (elemnei[i].getEntry((j+1)%3)>-1) {
				// vertices of neighbouring triangle
				int[] pointi=elems[elemnei[i].getEntry((j+1)%3)].m_data;
				// the point in triangle pointi[*] opposite of the shared edge
				int opind=triangles.getOppVertexLocInd(i,(j+1)%3);
				// vertices sharing an edge with ours
				m_snoe.m_data[pointi[(opind+1)%3]]++;
				m_snoe.m_data[pointi[(opind+2)%3]]++;				      
			}
			if (elemnei[i].getEntry((j+2)%3)>-1) {
				// vertices of neighbouring triangle
				int[] pointi=elems[elemnei[i].getEntry((j+2)%3)].m_data;
				// the point in triangle pointi[*] opposite of the shared edge
				int opind=triangles.getOppVertexLocInd(i,(j+2)%3);
				// vertices sharing an edge with ours
				m_snoe.m_data[pointi[(opind+1)%3]]++; 
				m_snoe.m_data[pointi[(opind+2)%3]]++;				      
			}
		}
	}
	// Every vertex that some triangle reached gets one extra slot for its diagonal entry, while
	// vertices in no triangle keep a count of 0.
	for (int i=0; i<m_iSize; i++) {
		if (m_snoe.m_data[i]>0)
			m_snoe.m_data[i]++;
	}
	// Rows with a zero count are given no vectors and may stay null; init uses the same test to
	// skip them. Existing vectors are resized instead of replaced.
	for (int i=0; i<m_iSize; i++) {
		if (m_snoe.m_data[i]>0) {
			if(m_sindx[i]==null)
				m_sindx[i]=new PiVector(m_snoe.m_data[i]);
			else
				m_sindx[i].setSize(m_snoe.m_data[i]);
		
			if(m_stiff[i]==null)
				m_stiff[i]=new PdVector(m_snoe.m_data[i]);
			else
				m_stiff[i].setSize(m_snoe.m_data[i]);
		}
	}
	// The exact class is compared, so a subclass constructor does not trigger assembly here, and
	// for a subclass the rows stay unfilled until init is called.
	if (getClass()==
	jvx.numeric.PnStiffDiriNonConforming.class) {
		init(triangles);
	}
}

/**
 * Refills the rows from the current vertex positions, so it can be called again after vertices
 * move, as long as the vertex and element counts stay the same.
 */
public void init(PgElementSet triangles) {
	int i;
	super.init();
	// The rows were sized from the mesh seen by the constructor, so if either count now differs
	// the method returns after super.init() and adds nothing.
	if (((PgPointSet)triangles).getNumVertices()!=m_iSize || 
			triangles.getNumElements()!=m_noe)
		return;
	PdVector[] m=((PgPointSet)triangles).getVertices();
	PiVector[] elems = triangles.getElements();
	PiVector[] elemnei=triangles.getNeighbours();

	// The loop below only adds to entries, so rows must start at zero values with indices reset to
	// -1. Rows with a zero count have no vectors and are skipped.
	for (i = 0; i < m_iSize; i++) {
		if (m_snoe.m_data[i]>0){
			m_sindx[i].setConstant(-1);
			m_stiff[i].setConstant(0d);
		}
	}
	PdVector cotans=new PdVector(3);
	double[] ct=cotans.m_data;
	PdVector cotans2=new PdVector(3);
	double[] ct2=cotans2.m_data;
	// dig makes the range warning fire at most once per call, naming only the first element whose
	// cotangent magnitude exceeds 10000. Assembly still goes on with those large values.
	int dig=0;
	// selects the assembly variant; only case1 is used
	int case1=0;
	int case2=1;
	int case3=2;
	int kase=case1;
	for (int l=0; l<m_noe; l++) {
	  if (kase==case1) {
		int[] npoint=elems[l].m_data;
		// The assembly below pairs ct[k] with the edge opposite local vertex k, which is the edge
		// joining the other two vertices of npoint.
		PuVectorGeom.ctg(ct,m[npoint[0]],m[npoint[1]],m[npoint[2]]);
		if (dig==0 && cotans.maxAbs()>10000d) {
		  dig=1;
		  PsDebug.warning("ctg out of range, first in elem = "+l);}
		// Each diagonal gains the sum of the two values not at its own vertex.
		m_stiff[npoint[0]].m_data[getIndex(npoint[0],npoint[0])] +=  ct[1]+ ct[2];
		m_stiff[npoint[1]].m_data[getIndex(npoint[1],npoint[1])] += ct[0]+ ct[2];
		m_stiff[npoint[2]].m_data[getIndex(npoint[2],npoint[2])] +=  ct[1]+ ct[0];
		// Each off-diagonal (a,b) loses the value at the third vertex c, and both (a,b) and (b,a)
		// get the same amount, which keeps the matrix symmetric. Example: with ct = (1, 2, 3), row
		// npoint[0] gains 2+3=5 on its diagonal and loses 3 at column npoint[1] and 2 at column
		// npoint[2], so each triangle adds zero to every row sum.
		m_stiff[npoint[0]].m_data[getIndex(npoint[0],npoint[1])] -= ct[2];
		m_stiff[npoint[1]].m_data[getIndex(npoint[1],npoint[0])] -= ct[2];
		m_stiff[npoint[1]].m_data[getIndex(npoint[1],npoint[2])] -= ct[0];
		m_stiff[npoint[2]].m_data[getIndex(npoint[2],npoint[1])] -= ct[0];
		m_stiff[npoint[2]].m_data[getIndex(npoint[2],npoint[0])] -= ct[1];
		m_stiff[npoint[0]].m_data[getIndex(npoint[0],npoint[2])] -= ct[1];
	  } else if (kase==case2) {
		int[] npoint1=elems[l].m_data;
		PuVectorGeom.ctg(ct,m[npoint1[0]],m[npoint1[1]],m[npoint1[2]]);
		if (dig==0 && cotans.maxAbs()>10000d) 
		{
		  dig=1;
		  PsDebug.warning("ctg out of range, first in elem = "+l);
		}
		for (i=0; i<3; i++) {
			if (elemnei[l].getEntry(i)==-1) {
				continue;
			} 
			double dum=ct[(i+1)%3]+ct[(i+2)%3];
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint1[0+i%3])] +=  
			  dum*dum;
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint1[(i+1)%3])] -= dum*ct[(i+2)%3];
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint1[(i+2)%3])] -= dum*ct[(i+1)%3];
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint1[0+i%3])] -= 
			  ct[(i+2)%3]*dum;
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint1[(i+1)%3])] += 
			  ct[(i+2)%3]*ct[(i+2)%3];
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint1[(i+2)%3])] += 
			  ct[(i+2)%3]*ct[(i+1)%3];
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint1[0+i%3])] -= 
			  ct[(i+1)%3]*dum;
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint1[(i+1)%3])] += 
			  ct[(i+1)%3]*ct[(i+2)%3];
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint1[(i+2)%3])] += 
			  ct[(i+1)%3]*ct[(i+1)%3];
	
			int[] npoint2=elems[elemnei[l].getEntry(i)].m_data;
			// the point in triangle npoint2[*] opposite of edge e=i
			int opind=triangles.getOppVertexLocInd(l,i);
		
			PuVectorGeom.ctg(ct2,m[npoint2[0+opind%3]],
					 m[npoint2[(opind+1)%3]],m[npoint2[(opind+2)%3]]);
			if (dig==0 && cotans2.maxAbs()>10000d) {
			  dig=1;
			  PsDebug.warning("ctg out of range, first in elem = "+l);}
			double dumb=ct2[1]+ct2[2];
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint2[0+opind%3])] +=  
			  dum*dumb;
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint2[(opind+1)%3])] -=  
			  dum*ct2[2]*.5;
			m_stiff[npoint2[(opind+1)%3]].m_data[getIndex(npoint2[(opind+1)%3],npoint1[0+i%3])] -= 
			  ct2[2]*dum*.5;
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint2[(opind+2)%3])] -= 
			  dum*ct2[1]*.5;
			m_stiff[npoint2[(opind+2)%3]].m_data[getIndex(npoint2[(opind+2)%3],npoint1[0+i%3])] -= 
			  ct2[1]*dum*.5;
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint2[0+opind%3])] -= 
			  ct[(i+2)%3]*dumb*.5;
			m_stiff[npoint2[0+opind%3]].m_data[getIndex(npoint2[0+opind%3],npoint1[(i+1)%3])] -= 
			  ct[(i+2)%3]*dumb*.5;
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint2[0+opind%3])] -= 
			  ct[(i+1)%3]*dumb*.5;
			m_stiff[npoint2[0+opind%3]].m_data[getIndex(npoint2[0+opind%3],npoint1[(i+2)%3])] -= 
			  ct[(i+1)%3]*dumb*.5;
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint2[(opind+1)%3])] +=  
			  ct[(i+2)%3]*ct2[2]*.5;
			m_stiff[npoint2[(opind+1)%3]].m_data[getIndex(npoint2[(opind+1)%3],npoint1[(i+1)%3])] += 
			  ct[(i+2)%3]*ct2[2]*.5;
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint2[(opind+2)%3])] +=  
			  ct[(i+2)%3]*ct2[1]*.5;
			m_stiff[npoint2[(opind+2)%3]].m_data[getIndex(npoint2[(opind+2)%3],npoint1[(i+1)%3])] +=  
			  ct[(i+2)%3]*ct2[1]*.5;
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint2[(opind+1)%3])] +=  
			  ct[(i+1)%3]*ct2[2]*.5;
			m_stiff[npoint2[(opind+1)%3]].m_data[getIndex(npoint2[(opind+1)%3],npoint1[(i+2)%3])] +=  
			  ct[(i+1)%3]*ct2[2]*.5;
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint2[(opind+2)%3])] +=  
			  ct[(i+1)%3]*ct2[1]*.5;
			m_stiff[npoint2[(opind+2)%3]].m_data[getIndex(npoint2[(opind+2)%3],npoint1[(i+2)%3])] += 
			  ct[(i+1)%3]*ct2[1]*.5;
		}
	  } else if (kase==case3) {
		  
		int[] npoint1=elems[l].m_data;
		PuVectorGeom.ctg(ct,m[npoint1[0]],m[npoint1[1]],m[npoint1[2]]);
		if (dig==0 && cotans.maxAbs()>10000d) 
		{
		  dig=1;
		  PsDebug.warning("ctg out of range, first in elem = "+l);
		}
		for (i=0; i<3; i++) {
			if (elemnei[l].getEntry(i)==-1) {
				continue;
			} 
			double dum=ct[(i+1)%3]+ct[(i+2)%3];
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint1[0+i%3])] +=  
			  dum*dum;
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint1[(i+1)%3])] -= dum*ct[(i+2)%3];
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint1[(i+2)%3])] -= dum*ct[(i+1)%3];
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint1[0+i%3])] -= 
			  ct[(i+2)%3]*dum;
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint1[(i+1)%3])] += 
			  ct[(i+2)%3]*ct[(i+2)%3];
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint1[(i+2)%3])] += 
			  ct[(i+2)%3]*ct[(i+1)%3];
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint1[0+i%3])] -= 
			  ct[(i+1)%3]*dum;
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint1[(i+1)%3])] += 
			  ct[(i+1)%3]*ct[(i+2)%3];
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint1[(i+2)%3])] += 
			  ct[(i+1)%3]*ct[(i+1)%3];
	
			int[] npoint2=elems[elemnei[l].getEntry(i)].m_data;
			// the point in triangle npoint2[*] opposite of edge e=i
			int opind=triangles.getOppVertexLocInd(l,i);
		
			PuVectorGeom.ctg(ct2,m[npoint2[0+opind%3]],
					 m[npoint2[(opind+1)%3]],m[npoint2[(opind+2)%3]]);
			if (dig==0 && cotans2.maxAbs()>10000d) {
			  dig=1;
			  PsDebug.warning("ctg out of range, first in elem = "+l);}
			double dumb=ct2[1]+ct2[2];
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint2[0+opind%3])] +=  
			  dum*dumb;
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint2[(opind+1)%3])] -=  
			  dum*ct2[2]*.5;
			m_stiff[npoint2[(opind+1)%3]].m_data[getIndex(npoint2[(opind+1)%3],npoint1[0+i%3])] -= 
			  ct2[2]*dum*.5;
			m_stiff[npoint1[0+i%3]].m_data[getIndex(npoint1[0+i%3],npoint2[(opind+2)%3])] -= 
			  dum*ct2[1]*.5;
			m_stiff[npoint2[(opind+2)%3]].m_data[getIndex(npoint2[(opind+2)%3],npoint1[0+i%3])] -= 
			  ct2[1]*dum*.5;
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint2[0+opind%3])] -= 
			  ct[(i+2)%3]*dumb*.5;
			m_stiff[npoint2[0+opind%3]].m_data[getIndex(npoint2[0+opind%3],npoint1[(i+1)%3])] -= 
			  ct[(i+2)%3]*dumb*.5;
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint2[0+opind%3])] -= 
			  ct[(i+1)%3]*dumb*.5;
			m_stiff[npoint2[0+opind%3]].m_data[getIndex(npoint2[0+opind%3],npoint1[(i+2)%3])] -= 
			  ct[(i+1)%3]*dumb*.5;
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint2[(opind+1)%3])] +=  
			  ct[(i+2)%3]*ct2[2]*.5;
			m_stiff[npoint2[(opind+1)%3]].m_data[getIndex(npoint2[(opind+1)%3],npoint1[(i+1)%3])] += 
			  ct[(i+2)%3]*ct2[2]*.5;
			m_stiff[npoint1[(i+1)%3]].m_data[getIndex(npoint1[(i+1)%3],npoint2[(opind+2)%3])] +=  
			  ct[(i+2)%3]*ct2[1]*.5;
			m_stiff[npoint2[(opind+2)%3]].m_data[getIndex(npoint2[(opind+2)%3],npoint1[(i+1)%3])] +=  
			  ct[(i+2)%3]*ct2[1]*.5;
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint2[(opind+1)%3])] +=  
			  ct[(i+1)%3]*ct2[2]*.5;
			m_stiff[npoint2[(opind+1)%3]].m_data[getIndex(npoint2[(opind+1)%3],npoint1[(i+2)%3])] +=  
			  ct[(i+1)%3]*ct2[2]*.5;
			m_stiff[npoint1[(i+2)%3]].m_data[getIndex(npoint1[(i+2)%3],npoint2[(opind+2)%3])] +=  
			  ct[(i+1)%3]*ct2[1]*.5;
			m_stiff[npoint2[(opind+2)%3]].m_data[getIndex(npoint2[(opind+2)%3],npoint1[(i+2)%3])] += 
			  ct[(i+1)%3]*ct2[1]*.5;
		}
	  }
	}		

}

}
