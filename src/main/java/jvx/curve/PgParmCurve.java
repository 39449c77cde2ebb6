package jvx.curve;

import jv.function.PuFunction;
import jv.geom.PgPolygon;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
* This class implements a parametric curve f: R -> R^dim.
* Such a parametric curve is represented by a polyline set with
* some extra information.
* Thus, basically it is a polyline with vertex coordinates computed
* from some underlying function f.
* @see		PgPolygon
*/public class PgParmCurve	extends		PgPolygon {
	
	/**
	 * Function of dimension given by dim of vertices.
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
public PgParmCurve() {
	this(3);
}
/**
* Construct parametric curve of given dimension.
*/
public PgParmCurve(int dim) {
	super(dim);
	setTag(10);
	setFunction(new PuFunction(1, dim));
	m_function.setName(PsConfig.getMessage(15044));
	m_uMin		= new PuDouble(	"u-"+PsConfig.getMessage(54000), this);
	m_uMax		= new PuDouble(	"u-"+PsConfig.getMessage(54001), this);
	m_numPoints	= new PuInteger(PsConfig.getMessage(54002), this);
	if (getClass() == PgParmCurve.class)
			init();
}
/**
* Initialization.
*/
public void init() {
	super.init();
	showVertices(false);
	setGlobalEdgeSize(2.);
	m_function.setExpression(0, "cos(u)*sin(u)*u");
	m_function.setExpression(1, "sin(u)*u");
	m_function.setExpression(2, "u/5");
	m_uMin.setDefBounds(-100., 100., 0.1, 5.);
	m_uMin.setDefValue(-25.);
	m_uMin.init();
	m_uMax.setDefBounds(-100., 100., 0.1, 5.);
	m_uMax.setDefValue(25.);
	m_uMax.init();
	m_numPoints.setDefBounds(2, 1000, 1, 5);
	m_numPoints.setDefValue(300);
	m_numPoints.init();
	computeCurve();
}

//////////////////////////////////////////////////////////////////////
//				General methods, set methods						//
//////////////////////////////////////////////////////////////////////

/**
* Message response method of PgParmCurve object.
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
* Compute the vertices of the curve at equidistant parameters in [uMin, uMax].
*/
public boolean computeCurve() {
	int numPoints	= m_numPoints.getValue();
	double uMin		= m_uMin.getValue();
	double du		= (m_uMax.getValue() - uMin)/(numPoints - 1);
	setNumVertices(numPoints);
	double params[]	= new double[1];
	PdVector value	= new PdVector(m_dim);
	int i=0;
	params[0] = uMin;
	for (int pi=0; pi<numPoints; pi++) {
		m_function.eval(value.m_data, params);
		setVertex(i++, value);
		params[0]+=du;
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
	if (function.getNumFunctions() != getDimOfVertices()) {
		PsDebug.warning("number of functions different than dimension of vertices.");
		return false;
	}
	m_function = function;
	m_function.setParent(this);
	return true;
}
}
