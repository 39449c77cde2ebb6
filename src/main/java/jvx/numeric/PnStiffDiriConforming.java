package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
* Class for computing the stiffness matrix for a conforming code
* with Dirichlet boundary condition.
*/

public class PnStiffDiriConforming extends PnStiffMatrix {

/**
* Constructor
* @param geom PgElementSet holds mesh structure and metric information.
*/
	public
PnStiffDiriConforming(PgElementSet geom)	{
	super(geom);
	int j;
	int noe, dim;		// number of elements.
	PiVector[] elem;	// elements of geometry.
	PiVector[] neig;	// neighbour elements.

	elem	= geom.getElements();
	neig	= geom.getNeighbours();
	setSize(((PgPointSet) geom).getNumVertices());
	noe 	= geom.getNumElements();
	m_noe = noe;

// Set vector for existing elements to zero.
	m_snoe.setConstant(0);

// Count number of elements per vertex, but only one half of neighboured elements.
	for( int i=0; i<m_noe; i++)	{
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
			if( m_sindx[j] == null)
			     m_sindx[j] = new PiVector(m_snoe.m_data[j]);
			else m_sindx[j].setSize(m_snoe.m_data[j]);
			if( m_stiff[j] == null)
			     m_stiff[j] = new PdVector(m_snoe.m_data[j]);
			else m_stiff[j].setSize(m_snoe.m_data[j]);
		}
	}
	if( getClass() == PnStiffDiriConforming.class)
		init(geom);
}/* PnStiffDiriConforming */


/**
 * initialize the stiffness matrix for 2D manifolds in 3D space.
 * Does nothing if the geometry does not match the sizes set in the constructor.
*/
	public
void init(PgElementSet geom) {
	int i,k, e0, e1, ke0;
	PiVector[]	elem;
	PdVector[]	vert;
	PdVector 	ctg = new PdVector(3);

	super.init();

	if( geom.getNumVertices() != m_iSize || geom.getNumElements() != m_noe)	{
		return;
	}
	vert = ((PgPointSet) geom).getVertices();
	elem = geom.getElements();

// Reset sparse matrix.
	for( i=0; i<m_iSize; i++)
		if( m_snoe.m_data[i] > 0)	{
			m_sindx[i].setConstant(-1);
			m_stiff[i].setConstant(0.0);
		}

// Assemble cotangent weights of each element.
	boolean bShow = false;
	for( k=0; k<m_noe; k++)	{
	// Compute cotangents of the element angles.
		ke0= elem[k].m_data[0];
		e0 = elem[k].m_data[1];
		e1 = elem[k].m_data[2];
		PuVectorGeom.ctg(ctg.m_data, vert[ke0],vert[e0],vert[e1]);
		if( !bShow && ctg.maxAbs() > 10000 ) {
			bShow = true;
			PsDebug.warning("ctg out of range, first in elem = "
				+ k + "\n\tctg = [" + ctg.m_data[0] + ", " + ctg.m_data[1]
				+ ", " + ctg.m_data[2] + "]" );
			ctg.setConstant(0.577); // Force equilateral.
		} else if( ctg.maxAbs() > 10000 )
			ctg.setConstant(0.577);
		ctg.multScalar(0.25);

		m_stiff[ke0].m_data[getIndex(ke0,ke0)] += (ctg.m_data[1] + ctg.m_data[2]);
		m_stiff[e0 ].m_data[getIndex(e0, e0 )] += (ctg.m_data[0] + ctg.m_data[2]);
		m_stiff[e1 ].m_data[getIndex(e1, e1 )] += (ctg.m_data[1] + ctg.m_data[0]);

		m_stiff[ke0].m_data[getIndex(ke0,e0)] += -ctg.m_data[2];
		m_stiff[e0 ].m_data[getIndex(e0,ke0)] += -ctg.m_data[2];
		m_stiff[e0 ].m_data[getIndex(e0,e1 )] += -ctg.m_data[0];
		m_stiff[e1 ].m_data[getIndex(e1,e0 )] += -ctg.m_data[0];
		m_stiff[e1 ].m_data[getIndex(e1,ke0)] += -ctg.m_data[1];
		m_stiff[ke0].m_data[getIndex(ke0,e1 )] += -ctg.m_data[1];
    }// for k
} // init


}
