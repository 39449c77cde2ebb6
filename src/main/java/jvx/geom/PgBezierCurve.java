package jvx.geom;

import java.awt.Color;

import jv.geom.PgPolygon;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdVector;

/**
 *  PgBezierCurve describes a Bezier curve
 */
public class PgBezierCurve extends PgPolygon {
	
/**
 * Degree of Bezier Polynomial.
 */
protected int		m_degree;
/**
 * Number of control points.
 */
protected int 		m_numControlPoints;
/**
 * Control points.
 */
protected PdVector	m_controlPoint[];
/**
 * Display parameters.
 */
protected boolean	m_bShowControlPoints;
protected boolean	m_bShowTaggedControlPoints;
protected boolean	m_bShowControlPolygon;
protected boolean	m_bShowConvexHull;
protected Color m_globalControlPointColor;
protected Color m_globalTaggedControlPointColor;
protected Color m_globalControlPolygonColor;
/**
 * Computes the vertices of this curve.
 */
public void computeVertices() {
	// Nothing to sample; also keeps dt from being computed for an empty curve.
	if (m_numVertices == 0) 
		return;

	double t = 0.0;
	// Parameter step so that the last of the m_numVertices samples lands at t=1; e.g. 5 vertices
	// give dt=0.25 and t=0,0.25,0.5,0.75,1. A single vertex makes dt infinite, but only t=0 is
	// then used.
	double dt = 1.0/(((double)m_numVertices)-1.0);
	/* Evaluate actual Bezier curve function value. */
	for (int i = 0; i < m_numVertices; i++) {
		eval(this.m_vertex[i], t);
		t += dt;
	}

}
/**
 * Sets the number of vertices.
 * @param numVertices number of vertices.
 */
public void setNumVertices(int numVertices) {
	super.setNumVertices(numVertices);
}
/**
 * Constructs a Bezier curve in a space of given dimension.
 */
public PgBezierCurve(int spaceDim) {
	super(spaceDim);
	// Subclasses call init themselves, so it runs only once, after their own fields exist.
	if (this.getClass() == PgBezierCurve.class)
		this.init();
}
/**
 * The degree of the Bezier polynomial.
 * @return int degree
 */
protected int getDegree() {
	return m_degree;
}
/**
 * Sets the degree of the Bezier polynomial, only if it is larger than the current one.
 * @param  degree degree of Bezier polynomial.
 */
protected void setDegree(int degree) {
	// Only grows the control point array; a smaller degree is ignored.
	if (degree > m_degree)
	setNumControlPoints(degree + 1);	
}
/**
 * Appends a control point.
 * @param vector PdVector new control point.
 */
public void addControlPoint(PdVector vector) {
		setNumControlPoints(m_numControlPoints + 1);
		setControlPoint(m_numControlPoints-1,vector);
}
/**
 * Updates the curve class.
 */
public boolean update(Object event) {
	if (event == null) {
		return super.update(event);
	}
	else if (event == this) {
		// An event from the curve itself rebuilds the vertices from the control points first.
		computeVertices();
		return super.update(null);
	} else
		return super.update(event);
}
/**
 * Copies the given object and, for a Bezier curve, its number of control points.
 */
public void copy(PsObject object) {
	super.copy(object);
	if (!(object instanceof PgBezierCurve)) {
		return;
	}
	PgBezierCurve elem = (PgBezierCurve)object;
	// The count is set first, then the control point coordinates are copied.
	setNumControlPoints(elem.getNumControlPoints());
	for (int i = 0; i < m_numControlPoints; i++)
		m_controlPoint[i].copy(elem.m_controlPoint[i]);
}
/**
 * Returns the number of control points.
 * @return int
 */
public int getNumControlPoints() {
	return m_numControlPoints;
}
/**
 * Sets the number of control points.
 */
public void setNumControlPoints(int newNumVert) {
	if (this.m_numControlPoints == newNumVert)
		return;

	this.m_numControlPoints = newNumVert;
	// Degree always follows the control point count, so 0 control points gives degree -1.
	m_degree = m_numControlPoints - 1;
	m_controlPoint = (PdVector[])PdVector.realloc(
		this.m_controlPoint, 
		this.m_numControlPoints, m_dim);
}
/**
 * Initializes the set.
 */
public void init() {
	super.init();
	setNumControlPoints(0);
	m_bShowControlPoints = true;
	m_bShowTaggedControlPoints = true;
	m_bShowControlPolygon = true;
	m_bShowConvexHull = false;
	m_globalControlPointColor = Color.blue;
	m_globalTaggedControlPointColor = Color.magenta;
	m_globalControlPolygonColor = Color.blue;
}
/**
 * Returns array of control points.
 * @return PdVector[]
 */
public PdVector[] getControlPoint() {
	return m_controlPoint;
}
/**
 * Sets a control point.
 * @param vector PdVector control point.
 */
public void setControlPoint(int index, PdVector vector) {
	if ((index < 0) || (vector == null)) {
		PsDebug.warning("index out of range, corrupt argument");
		return;
	}
	if (index > m_numControlPoints - 1) {
		PsDebug.warning("index=" + index
					+ " > " + (m_numControlPoints - 1)
					+ "=m_numControlPoints-1,"
					+ " bad programming style");
		// An index past the end enlarges the array instead of failing, so index+1 points exist
		// afterwards.
		setNumControlPoints(index + 1);
	}
	this.m_controlPoint[index].copy(vector);
}
/**
 * Evaluates a Bezier curve point for given argument t at the 
 * control polygon defined by the m_controlPoint array.
 * @param vector vector where result should be stored.
 * @param t parameter describing the point position on the curve.
 */
public void eval(PdVector vector, double t) {
	// Evaluates a Bezier curve point for given argument , t, 
	// at the control polygon defined by m_controlPoint[].
	PdVector point[] = m_controlPoint;
	
	int i, j;
	  
	// No control points allocated yet; the target vector is left unchanged.
	if (point == null || point.length == 0) {
		return;
	}
	// Weight of the first control point before the loop multiplies in the remaining (1-t) factors.
	double t_masci = 1.0-t;
	double t_i     = 1.0;
	double t_i_neg = t;

	for (j = 0; j < m_dim; j++) {
		vector.m_data[j] = point[0].m_data[j] * t_masci;
	}
	// Horner-like scheme: t_i carries the binomial coefficient C(degree,i), t_i_neg the power t^i,
	// and each pass multiplies the running sum by (1-t) once more.
	for (i = 1; i < m_degree; i++) {
		// Builds the binomial coefficient incrementally, e.g. degree 3 gives 3 at i=1 and 3 at
		// i=2.
		t_i = t_i * (m_degree - i + 1) / i;
		for (j = 0; j < m_dim; j++) {
			vector.m_data[j] = (vector.m_data[j] + point[i].m_data[j] *
					t_i * t_i_neg) * t_masci;
		}
		t_i_neg *= t;  
	}
	for (j = 0; j < m_dim; j++) {
		// Last control point gets weight t^degree, which t_i_neg holds after the loop.
		vector.m_data[j] += point[m_degree].m_data[j] * t_i_neg;
	}
}
}
