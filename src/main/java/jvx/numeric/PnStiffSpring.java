package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/** 
 * Class for computing the stiffness matrix of a mesh with spring structure.
 * The entries of the matrix are:
 * <ul>
 * <li>[index(i,i)]	+= Sum(k=0,noe-1) 1,		i element of T.
 * <li>[index(i,j)]	-= Sum(k=0,noe-1) 1,		i,j the other elements of T.
 * </ul>
 * @see PnSparseMatrix
 */
public class PnStiffSpring extends PnStiffMatrix	{
/**
* Constructor
*/
	public
PnStiffSpring(PgElementSet geom)	{
	super(geom);
	int i,j;
	int 	noe, dim;	// number of elements.
	PiVector[] 	elem;	// elements of geometry.
	PiVector[] 	neig;	// neighbour elements.

	elem	= geom.getElements();
	neig	= geom.getNeighbours();
	setSize(((PgPointSet) geom).getNumVertices());
	noe 	= geom.getNumElements();
	m_noe = noe;
// Set vector for existing elements to zero.
	m_snoe.setConstant(0);

// Count number of elements per vertex, but only one half of neighboured elements.
	for( i=0; i<m_noe; i++)	{
		dim = elem[i].getSize();
		for( j=0; j<dim; j++)	{
			if( neig[i].m_data[j]<0 || neig[i].m_data[j]>i)	{
				m_snoe.m_data[elem[i].m_data[(j+1)%dim]] += 1;
				m_snoe.m_data[elem[i].m_data[(j+2)%dim]] += 1;
			}
		}
	}
// Add also one site to the diagonal.
	for( j=0; j<m_iSize; j++)
		if(m_snoe.m_data[j] > 0) m_snoe.m_data[j] += 1;

// Allocate sparse matrix.
	for( j=0; j<m_iSize; j++)	{
		if( m_snoe.m_data[j] > 0)	{
			m_sindx[j] = new PiVector(m_snoe.m_data[j]);
			m_stiff[j] = new PdVector(m_snoe.m_data[j]);
		}
	}
	if( getClass() == PnStiffSpring.class)
		init(geom);
}/* PnStiffSpring */


/**
 * initialize the stiffness matrix.
 * Does nothing if the geometry does not match the sizes set in the constructor.
*/
	public
void init(PgElementSet geom) {
	int i,j,k,k1;
	double weight,area;
	PiVector[]	elem;
	PiVector[]	neig;

	super.init();

	if( geom.getNumVertices() != m_iSize || geom.getNumElements() != m_noe)	{
		return;
	}
	elem = geom.getElements();
	neig = geom.getNeighbours();

// Reset sparse matrix.
	for( i=0; i<m_iSize; i++)
		if( m_snoe.m_data[i] > 0)	{
			m_sindx[i].setConstant(-1);
			m_stiff[i].setConstant(0.0);
		}

	for( k=0; k<m_noe; k++)	{
		area = geom.getAreaOfElement(k);
		weight = 1;
		for (i=0; i<elem[k].m_data.length; i++) {
			j = (i+1) % elem[k].m_data.length;
			k1= (i+2) % elem[k].m_data.length;
			j = elem[k].m_data[j];
			k1= elem[k].m_data[k1];
			if (neig[k].m_data[i] < 0 || neig[k].m_data[i] > k) {
				m_stiff[j ].m_data[getIndex(j ,j )] += (     1 )*weight;
				m_stiff[j ].m_data[getIndex(j ,k1)] -= ( 1 )*weight;
				m_stiff[k1].m_data[getIndex(k1,j )] -= ( 1 )*weight;
				m_stiff[k1].m_data[getIndex(k1,k1)] += (     1 )*weight;
			}
		}// for i
	}// for k
} // init

}
