package jvx.curve;

import jv.function.PuFunction;
import jv.geom.PgPolygon;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;

/**
* This class implements a polyline P(u) = (u,f(u)); where P is of dimension 2 and
* f is a function of dimension 1. 
*/public class PgFunction	extends		PgPolygon {
	
	/**
	 * Function of dimension 1
	 */
	protected	PuFunction m_function;

	/**
	* Interval bound.
	*/
	protected	PuDouble m_uMin;
	/**
	* Interval bound.
	*/
	protected	PuDouble m_uMax;
	
	/**
	* Used for discretization.
	*/
	protected	PuInteger m_numPoints;

/**
* Default Constructor.
*/
public PgFunction() {
	super(2);
	setTag(10);
	setFunction(new PuFunction(1, 1));
	m_function.setName(PsConfig.getMessage(15044));
	m_uMin		= new PuDouble(	"u-"+PsConfig.getMessage(54000), this);
	m_uMax		= new PuDouble(	"u-"+PsConfig.getMessage(54001), this);
	m_numPoints	= new PuInteger(PsConfig.getMessage(54002), this);
	if (getClass() == PgFunction.class)
			init();
}
/**
* Initialization.
*/
public void init() {
	super.init();
	showVertices(false);
	setGlobalEdgeSize(1.);
	m_function.setExpression(0, "cos(u)*exp(-u*u/50)*10");
	m_uMin.setDefBounds(-100., 100., 0.1, 5.);
	m_uMin.setDefValue(-20.);
	m_uMin.init();
	m_uMax.setDefBounds(-100., 100., 0.1, 5.);
	m_uMax.setDefValue(20.);
	m_uMax.init();
	m_numPoints.setDefBounds(2, 1000, 1, 5);
	m_numPoints.setDefValue(300);
	m_numPoints.init();
	computeCurve();
}

//////////////////////////////////////////////////////////////////////
//				General methods										//
//////////////////////////////////////////////////////////////////////

/**
* Message response method of PgFunction object.
*/
public boolean update(Object event) {
	if (event == m_function) {
		computeCurve();
		return super.update(this);
	}
	if (event == m_numPoints) {
		if (m_numPoints.getValue() <=1) {
			m_numPoints.setValue(2);
		}
		computeCurve();
		return super.update(this);
	}
	if (event == m_uMin) {
		if (m_uMin.getValue() > m_uMax.getValue()) m_uMax.setValue(m_uMin.getValue());
		else {
			computeCurve();
		}
		return super.update(this);
	}
	if (event == m_uMax) {
		if (m_uMax.getValue() < m_uMin.getValue()) m_uMin.setValue(m_uMax.getValue());
		else {
			computeCurve();
		}
		return super.update(this);
	}
	return super.update(event);
}


/**
* Compute the vertices of the graph at equidistant parameters in [uMin, uMax].
*/
public boolean computeCurve() {
	int numPoints	= m_numPoints.getValue();
	double uMin		= m_uMin.getValue();
	double du		= (m_uMax.getValue() - uMin)/(numPoints - 1);
	setNumVertices(numPoints);
	double u		= uMin;
	for (int i=0; i<numPoints; i++) {
		setVertex(i, u, m_function.eval(u));
		u+=du;
	}
	return true;
}	

/**
* Store the function f to be evaluated.
*/
public boolean setFunction(PuFunction function) {
	if (function == null) {
		PsDebug.warning("missing function");
		return false;
	}
	if (function.getNumFunctions() != 1) {
		PsDebug.warning("number of functions must be one.");
		return false;
	}
	m_function = function;
	m_function.setParent(this);
	return true;
}
}
