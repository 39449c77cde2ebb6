package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;

import jvx.geom.PwBary;

/**
 * Runge-Kutta integration of a vector field given as one barycentric
 * direction per element of an element set.
 */

public class PnElementRK extends PnGeodesicRK {

	protected PdBaryDir m_vec[] = null;
/**
 * Set up some initial conditions.
 */
	public PnElementRK(PgElementSet elems) {
		super(elems);
	}

/**
 * Store a given vector field, one barycentric direction per element.
 */
	public void setVectorField(PdBaryDir[] vec) {
	    m_vec= vec;
	}

/**
 * Store a given vector field, projected onto the elements.
 */
	public void setVectorField(PgVectorField vec) {
	    int ne= vec.getNumVectors();
	    m_vec= PdBaryDir.realloc(m_vec, ne, 3);
	    PdVector[] wec= vec.getVectors();
	    for (int i= 0; i < ne; i++) PwBary.projectOntoElement(m_geom, i, wec[i], m_vec[i]);
	}

/** 
  * Function to be integrated.
  */
	public void eval(int ielem, PdBary start, PdBaryDir vec) {
		vec.setSize(3);
		vec.copy(m_vec[ielem]);
		if (m_bInvert) for (int i= 0; i<3; i++) vec.m_data[i]*= -1;
	}
}
