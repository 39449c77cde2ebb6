/*
 * Samples a vector-valued function of one parameter u at evenly spaced values between two bounds
 * and stores the results as the polygon's vertices. The constructor creates the function and the
 * three parameter objects with this curve as their parent, and init fills in default expressions
 * and bounds before the first computation. Through update, a change to the function or to a
 * parameter clamps the values, recomputes the curve and passes the change on as an update of the
 * curve itself.
 */
package jvx.geom;

import jv.function.PuFunction;
import jv.geom.PgPolygon;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * Computes a parametric curve.
 */
public class PgParmCurve extends PgPolygon {
// Parameters
protected PuFunction	m_function;
protected PuDouble		m_uMin;
protected PuDouble		m_uMax;
protected PuInteger		m_numPoints;
/**
 * Constructor of <code>PgParmCurve</code>.
 */
public PgParmCurve() {
	this(3);
}
public PgParmCurve(int spaceDim) {
	super(spaceDim);
	this.setTag(7);
		
	setFunction(new PuFunction(1, spaceDim));
	m_function.setName(PsConfig.getMessage(15044));
	m_uMin = new PuDouble("u-"+PsConfig.getMessage(54000), this);
	m_uMax = new PuDouble("u-"+PsConfig.getMessage(54001), this);
	m_numPoints = new PuInteger(PsConfig.getMessage(54002),
								   this);
	// Only the exact class runs init here, so a subclass can finish its own construction before
	// initializing.
	if (this.getClass() == PgParmCurve.class)
		this.init();
}
/**
 * Computes the curve according to the defining function f(u)
 * and the parameter bounds.
 */
public boolean computeCurve() {
	int nu = this.m_numPoints.getValue();
	double umin = this.m_uMin.getValue();
	double umax = this.m_uMax.getValue();
	// For example, with the defaults -25 to 25 and 300 points, du = 50/299 ≈ 0.167, so sample 299
	// lands on umax up to rounding. Update raises counts below 2 to 2, which keeps the divisor
	// positive.
	double du = (umax-umin)/(((double)nu)-1);
	
	this.setNumVertices(nu);
	int idx = 0;
	double[] parm  = new double[1];
	PdVector pos = new PdVector(this.m_dim);

	parm[0] = umin;
	for (int i = 0; i < nu; i++) {
		m_function.eval(pos.m_data, parm);
		this.setVertex(idx, pos);
		idx++;
		parm[0] += du;
	}
	
	return true;
}
/**
 * Update method, handles update events sent by members.
 * @param event update event sent by an observed object.
 */
public boolean update(Object event) {
	if (event == m_function) {
		computeCurve();
		return super.update(this);
	} else if (event == m_numPoints) {
		if (m_numPoints.getValue() <= 1)
			m_numPoints.setValue(2);
		computeCurve();
		return super.update(this);
	} else if (event == m_uMin) {
		// If uMin = 30 while uMax = 25, uMax becomes 30 and this branch does not recompute.
		if (m_uMin.getValue() > m_uMax.getValue()) {
			m_uMax.setValue(m_uMin.getValue());
		} else {
			computeCurve();
		}
		return super.update(this);
	} else if (event == m_uMax) {
		if (m_uMax.getValue() < m_uMin.getValue()) {
			m_uMin.setValue(m_uMax.getValue());
		} else {
			computeCurve();
		}
		return super.update(this);
	} else
		return super.update(event);
}
/**
 * Sets the function which defines the curve.
 * @param function PuFunction
 */
public boolean setFunction(PuFunction function) {
	if (function == null) {
		PsDebug.warning("missing function");
		return false;
	}
	// A function with a different number of components is refused, and the previous function stays
	// in place.
	if (function.getNumFunctions() != this.getDimOfVertices()) {
		PsDebug.warning("number of functions different than dimension of vertices.");
		return false;
	}
	m_function = function;
	m_function.setParent(this);
	return true;
}
/**
 * Initializes the instance.
 */
public void init() {
	super.init();
	showVertices(false);
	setGlobalEdgeSize(2.0);
	// Sets three expressions at indices 0 to 2, one per component.
	m_function.setExpression(0, "cos(u)*sin(u)*u");
	m_function.setExpression(1, "sin(u)*u");
	m_function.setExpression(2, "u/5");
	m_uMin.setDefBounds(-100.0, 100.0, 0.1,  5);  
	m_uMin.setDefValue(-25);
	m_uMin.init();
	m_uMax.setDefBounds(-100.0, 100.0, 0.1,  5);  
	m_uMax.setDefValue( 25);
	m_uMax.init();
	m_numPoints.setDefBounds( 2, 1000,   1,   5);  
	m_numPoints.setDefValue( 300);
	m_numPoints.init();
	computeCurve();
}
}
