package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/** 
 * Class represents the stiffness matrix corresponding to a simplicial complex. 
 * To compute the matrix, the geometry must be triangulated. <br>
 * The entries of the matrix are:
 * <ul>
 * <li>[index(i,i)]	+= Sum(k=0,noe) |cotangent(Tk)|,		i element of Tk.
 * <li>[index(i,j)]	-= Sum(k=0,noe) |cotangent(Tk)|,		i,j the other elements of T.
 * </ul>
 * @see PnSparseMatrix
 */

public class PnStiffMatrix extends PnSparseMatrix	{
// Variables
public	int	m_noe;			// Number of elements.

/**
* Standard constructor.
* @param geom PgElementSet, geometry of simplicial complex.
*/
	
public
PnStiffMatrix(PgElementSet geom)	{
	super();
	setName(PsConfig.getMessage(45056) + " " + geom.getName());

	if( getClass() == PnStiffMatrix.class)
		init(geom);
}	/* PnStiffMatrix */

/**
 * initialize the stiffness matrix.
 * Counting the number of elements and allocating memory is done in the constructor,
 * which has to be called before init.
*/
	public
void
init(PgElementSet geom) {
	super.init();
}

/**
 * initialize the stiffness matrix with different geoemtries, surface for
 * computing the cotangents, line for computing distance of vertices.
 * Counting the number of elements and allocating memory is done in the constructor,
 * which has to be called before init.
*/
	public
void
init(PgElementSet surface, PgElementSet line) {
	super.init();
}


/** Computes the stiffness matrix of a triangulated surface, either for
 * values at vertices or for values on edges.
 * @param surface surface on which matrix is computed.
 * @param isAtVertices whether the vector field is at vertices or on edges.
 * @param weight per-element weights, or null for unit weights.
 * @return sparse stiffness matrix
 */
public static
PnSparseMatrix computeStiffnessMatrix(PgElementSet surface, boolean isAtVertices, PdVector weight) {
	
	PnSparseMatrix S;
	PgPointSet 	pS = (PgPointSet) surface;
	
	int size = isAtVertices?  pS.getNumVertices(): surface.getNumEdges();		
	int k;
	double factor;

	S = new PnSparseMatrix(size, size, 5);
	PdVector[]	vert	= pS.getVertices();
	PdVector[]	N = {new PdVector(3), new PdVector(3), new PdVector(3)};
	
	// Loop over all elements.
	int nElems = surface.getNumElements();
	for( k=0; k<nElems; k++)	{
		double weightFactor = (weight==null) ? 1 : weight.m_data[k];
		
		// Get neighbour elements information.
		PiVector nb_k	= surface.getNeighbours()[k];
		PiVector el_k	= surface.getElement(k);
		PiVector ke	= isAtVertices ? null : surface.getElementEdges()[k];
		
		factor = 0.5 / surface.getAreaOfElement(k);

		// Edge vectors opposite to each vertex.
		N[0].sub(vert[el_k.m_data[2]],vert[el_k.m_data[1]]);
		N[1].sub(vert[el_k.m_data[0]],vert[el_k.m_data[2]]);
		N[2].sub(vert[el_k.m_data[1]],vert[el_k.m_data[0]]);

		for (int r = 0; r<3; r++) {
			int row;
			
			if (isAtVertices) 	row = el_k.m_data[r];
			else 				if (nb_k.m_data[r] < 0) continue; else	row = ke.m_data[r];
			
			for (int c = 0; c<3; c++){
				int col;
			
				if (isAtVertices) 	col = el_k.m_data[c];
				else 				if( nb_k.m_data[c]<0) continue; else col = ke.m_data[c];
				double rowSum = weightFactor * factor * N[r].dot(N[c]);
				if (!isAtVertices) rowSum *=2;
				S.appendEntry(col, row, rowSum);
			}// for c
		}//for r
	}// for k
	
	S.validate();
	
	return S;
}// computeStiffnessMatrix



	/**
	 * Computes the right hand RHS needed for the least squares
	 * approximation of a vector field.
	 * In case of edge approximation, the element vector is dotted with
	 * the edge vector, otherwise with the edge vector rotated by the element normal.
	 * Boundary edges are skipped.
	 * @param net surface representing mesh
	 * @param field vector field which should be interpolated
	 * @param onVertices whether the vector field is at vertices or on edges.
     * @param onTangent whether vector field is given on tangent space or 3-space
	 * @param weight per-element weights, or null for unit weights.
	 * @return right hand side vector
	 */
	public static 
	PdVector computeRightVector(PgElementSet net, PgVectorField field, boolean onVertices, boolean onTangent, PdVector weight) {

		if (net.getDimOfElements() != 3) {
            PsDebug.warning("Surface is not triangulated.");
            return null;
        }
        
        int size = onVertices ? ((PgPointSet)net).getNumVertices() : net.getNumEdges();
        PdVector RHS = new PdVector(size);
    
        PdVector[] verts = ((PgPointSet)net).getVertices();
    
        PiVector[] nbrs = net.getNeighbours(), els = net.getElementEdges();
    
        PiVector elt;
       
        int nElems = net.getNumElements();
    
        PdVector fvec = new PdVector(3), diff = new PdVector(3);
    
        // Loop over all elements.
        for (int k=0; k<nElems; k++)  {
        	
        	double weightFactor = (weight==null) ? 1 : weight.m_data[k];
        	
            elt	= net.getElement(k);
            fvec.multScalar(field.getVector(k), -1);
            for (int i= 0; i<3; i++)  {
                diff.sub(verts[elt.m_data[(i + 2) % 3]], verts[elt.m_data[(i + 1) % 3]]);
                int row;
                if (onVertices) {
                	row = elt.m_data[i];
                	diff.cross(net.getElementNormal(k),diff);
                }
                else { // onEdges
                	if (nbrs[k].m_data[i]==-1) continue;
                	row = els[k].m_data[i];
                }
                RHS.m_data[row] -= weightFactor*fvec.dot(diff);
            }
       }
        
       return RHS;
	}

}
