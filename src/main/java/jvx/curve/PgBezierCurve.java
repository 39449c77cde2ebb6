package jvx.curve;

import java.awt.Color;

import jv.geom.PgPolygon;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdVector;

/**
* This class implements the geometry base class for Bezier curves of arbitrary
* degree and dimension. This is a polygon with extra information about
* the degree and the control points of the Bezier curve.
*/public class PgBezierCurve	extends		PgPolygon {
	// protected control nodes.
	/** Degree of interpolating polynomial = m_numControlPoints - 1 */
	protected	int			m_degree;
		
	/** number of control nodes */
	protected	int			m_numControlPoints;
	
	/** The corner vertices of this polygon. In Bezier format. */
	protected	PdVector	m_controlPoint[];

	// Drawing specific data.
	/** Flag that control node vertices are drawn. */
	protected	boolean		m_bShowControlPoints;
	
	/** Flag that the control polygon is drawn. */
	protected	boolean		m_bShowControlPolygon;
	
	/** Flag that convex hull is drawn. */
	protected	boolean		m_bShowConvexHull;

	/** Flag that control node vertices of tagged vertices are drawn. */
	protected	boolean		m_bShowTaggedControlPoints;

	/** Global color for node vertices. */
	protected	Color		m_globalControlPointColor;
	
	/** Global color for tagged node vertices. */
	protected	Color		m_globalTaggedControlPointColor;

	/** Global color for node polygon. */
	protected	Color		m_globalControlPolygonColor;

/**
* Default Constructor of a bezier curve.
* Only initializes if it is an instance of PgBezierCurve and not a subclass.
*/
public PgBezierCurve(int dim) {
	super(dim);
	if (getClass() == PgBezierCurve.class)
			init();
}
/**
* This method initialized the vertices type.
*/
public void init() {
	super.init();
	setNumControlPoints(0);
	m_bShowControlPoints		= true;
	m_bShowTaggedControlPoints	= true;
	m_bShowControlPolygon		= true;
	m_bShowConvexHull			= false;
	m_globalControlPointColor	= Color.blue;
	m_globalTaggedControlPointColor	= Color.magenta;
	m_globalControlPolygonColor	= Color.blue;
}

/**
* Copy method, transfers the data of the argument to this curve
* and adopts its number of control points.
*/
public void copy(PsObject o) {
	super.copy(o);
	if (!(o instanceof PgBezierCurve)) return;
	PgBezierCurve geom = (PgBezierCurve)o;
	
	setNumControlPoints(geom.getNumControlPoints());
	for (int i=0; i<m_numControlPoints; i++)
		m_controlPoint[i].copy(geom.m_controlPoint[i]);
}

//////////////////////////////////////////////////////////////////////
//				General polygon methods (global features)			//
//////////////////////////////////////////////////////////////////////

/**
* Get the Bezier vertices (control points).
*/
public PdVector[] getControlPoint() {
	return m_controlPoint;
}
public int getNumControlPoints() {
	return m_numControlPoints;
}
/**
* Allocate data for new number of points storing old ones.
* Sets degree of polynomial correspondingly.
*/
public void setNumControlPoints(int num) {
	if (m_numControlPoints == num) return;
	m_numControlPoints = num;
	m_degree = m_numControlPoints-1;
	m_controlPoint = PdVector.realloc(m_controlPoint, m_numControlPoints, m_dim);
}
/**
* Get degree of Bezier polynomial.
* Degree is implicitly given by number of control points.
*/
protected int getDegree() {
	return m_degree;
}
/**
* Set degree of Bezier polynomial. Only increases the degree.
* Degree is implicitly given by number of control points,
* m_degree = m_numControlPoints - 1.
*/
protected void setDegree(int degree) {
	if (degree > m_degree) setNumControlPoints(degree+1);
}
/**
* Add control point to the polygon.
*/
public void addControlPoint(PdVector v) {
	setNumControlPoints(m_numControlPoints+1);
	setControlPoint(m_numControlPoints-1, v);
}
/** Set control point. If index is larger than number of Bezier
  * control points, number of points is increased. */
public void setControlPoint(int index, PdVector cvert) {
	if (index < 0 || cvert == null) {
		PsDebug.warning("index out of range, corrupt argument");
		return;
	}
	if (index > m_numControlPoints-1) {
		PsDebug.warning("index="+index+" > "+(m_numControlPoints-1)
			+"=m_numControlPoints-1, bad programming style");
		setNumControlPoints(index+1);
	}
	m_controlPoint[index].copy(cvert);
}


//////////////////////////////////////////////////////////////////////
//				 Methods for points								//
//////////////////////////////////////////////////////////////////////
/**
* Allocate new space for vertices.
*/
public void setNumVertices(int num) {
	super.setNumVertices(num);
}

/**
* Compute the stored vertices by evaluating the Bezier polynomial
* at equidistant parameters in [0,1].
*/
public void computeVertices() {
	if (m_numVertices	== 0) return;
	double t	= 0;
	double dt	= 1./(m_numVertices-1);
	for (int i=0; i<m_numVertices; i++) {
		eval(m_vertex[i], t);
		t+=dt;
	}
}


/**
* Evaluation method of Bezier polynomial.
*/
public void eval(PdVector res, double t) {
	PdVector cp[] = m_controlPoint;
	if (cp == null || cp.length == 0) return;
	double s = 1.-t;
	double bi = 1.;
	double ti = t;
	int i;
	for (int d=0; d<m_dim; d++) res.m_data[d] = s*cp[0].m_data[d];
	for (i=1; i<m_degree; i++) {
		bi = (bi*(m_degree-i+1))/i;			// binom(m_degree, i)
		for (int d=0; d<m_dim; d++) res.m_data[d] = (res.m_data[d]+cp[i].m_data[d]*bi*ti)*s;
		ti*=t;
	}
	for (int d=0; d<m_dim; d++) res.m_data[d] += ti*cp[m_degree].m_data[d];
}


//////////////////////////////////////////////////////////////////////
//				Notification methods								//
//////////////////////////////////////////////////////////////////////

/**
* Message response method of PgBezierCurve object.
*/
public boolean update(Object event) {
	if (event == null)
		return super.update((Object)null);
	if (event == this) {
		computeVertices();
		return super.update((Object)null);
	}
	return super.update(event);
}
}
