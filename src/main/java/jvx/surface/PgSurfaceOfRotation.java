package jvx.surface;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsObject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PuReflect;

/**
* Surface of rotation. 
* The surface of rotation is constructed by rotating the meridian polygon 
* around the given axis through the given base point (center of rotation). 
* The initial meridian polygon lies in the XZ plane.
*/
public class PgSurfaceOfRotation extends PgElementSet {

	protected PgPolygon			m_meridian;		// the meridian polygon, to be rotated
	protected PdVector			m_base;			// the base point of rotation
	protected PdVector			m_axis;			// the axis of rotation
	protected PuDouble			m_angle;		// the total rotation angle
	protected PuDouble			m_angleOffset;	// the offset of the rotation angle
	protected PuInteger			m_discr;		// the discretization of the rotation
	protected boolean			m_bShowMeridian;		
	protected boolean			m_bConstrainMeridianXZ;
	protected boolean			m_bCloseTop;	// flag for closing the surface at the top
	protected boolean			m_bCloseBottom;	// flag for closing the surface at the bottom


/**
* Constructor for PgSurfaceOfRotation.
*/
public PgSurfaceOfRotation() {
	this(3);
	
	compute();	// generates a default tube
}
/**
* Constructor for PgSurfaceOfRotation.
* @param  dimEmbed int  embedding dimension.
*/
public PgSurfaceOfRotation(int dimEmbed) {
	super(dimEmbed);

	setTag(10);
	m_base	= new PdVector(dimEmbed);
	m_axis	= new PdVector(dimEmbed);
	if(dimEmbed == 3)
		m_axis.set(0., 0., 1.);
	else if(dimEmbed > 3) {
		m_axis.setConstant(1.);
		m_axis.setEntry(0, 0.);
		m_axis.setEntry(1, 0.);
	}
	
	m_angle			= new PuDouble(PsConfig.getMessage(54505), this);
	m_angleOffset	= new PuDouble(PsConfig.getMessage(54506), this);
	m_discr			= new PuInteger(PsConfig.getMessage(54507), this);
	PgPolygon meridian = new PgPolygon(dimEmbed);
	meridian.setName("Meridian");
	setMeridian(meridian);
	m_bShowMeridian= false; 
	m_bConstrainMeridianXZ= true;
	m_bCloseTop= false; 
	m_bCloseBottom= false;
	// must do init when called from derived class
	if(getClass() == PgSurfaceOfRotation.class)
		init();
}
/**
* Clones this object and returns the copy.
* @return Object;  the clone of this object.
*/
public Object clone() {
	PgSurfaceOfRotation clone = (PgSurfaceOfRotation)super.clone();
	if(clone == null) return null;
	if(m_meridian != null) {
		clone.m_meridian = (PgPolygon)m_meridian.clone();
		clone.m_meridian.addUpdateListener(clone);
	}
	clone.m_base	 = (PdVector)m_base.clone();
	clone.m_axis	 = (PdVector)m_axis.clone();
	clone.m_angle	 = (PuDouble)m_angle.clone();
	clone.m_angle.setParent(clone);
	clone.m_angleOffset= (PuDouble)m_angleOffset.clone();
	clone.m_angleOffset.setParent(clone);
	clone.m_discr	 = (PuInteger)m_discr.clone();
	clone.m_discr.setParent(clone);
	return clone;
}
/**
* Copy the given geometry into this object.
* @param  source jv.object.PsObject  the object to copy.
*/
public void copy(PsObject source) {
	super.copy(source);
	if(!(source instanceof PgSurfaceOfRotation)) return;
	PgSurfaceOfRotation sour = (PgSurfaceOfRotation)source;
	PgPolygon meridian  = sour.getMeridian();
	if(meridian != null)
		m_meridian.copy(meridian);
	else if(m_meridian != null) {
		m_meridian.removeUpdateListener(this);
		m_meridian = null;
	}
	m_base.copy(sour.m_base);
	m_axis.copy(sour.m_axis);
	m_angle.copy(sour.m_angle);
	m_angleOffset.copy(sour.m_angleOffset);
	m_discr.copy(sour.m_discr);
}
/**
* Initialise all parameters, geometric data structures and  rendering
* attributes.
*/
public void init() {
	super.init();
	setGlobalElementColor(Color.white);
	m_base.setConstant(0.);

	m_angle.setDefBounds(0.0, Math.PI*2.0, 0.01, 0.1);
	m_angle.setDefValue (6.083185307179586);
	m_angle.init();
	m_angleOffset.setDefBounds(- Math.PI, Math.PI, 0.01, 0.1);
	m_angleOffset.setDefValue(0.1);
	m_angleOffset.init();
	m_discr.setDefBounds(3, 20, 1, 2);
	m_discr.setDefValue(8);
	m_discr.init();
	if(m_meridian != null) {
		m_meridian.setGlobalEdgeColor(new Color(10, 20, 255));
		m_meridian.setGlobalEdgeSize(3.);
		m_meridian.setGlobalVertexColor (new Color(0, 255, 230));
		m_meridian.setGlobalVertexSize(4.);
		int num = 10;
		m_meridian.setNumVertices(num);
		for(int i= 0; i< num; i++) {
			double angle = Math.PI*2*i/(num-1);
			m_meridian.setVertex(i, 1.5 + Math.cos(angle), 0., angle);
		}
	}
}
/**
* Returns a string representation of this surface, its meridian, base point and axis.
* @return String;  description of this object.
*/
public String toString() {
	StringBuffer buf = new StringBuffer("");
	buf.append(super.toString());
	buf.append("\t ******* PgSurfaceOfRotation *********\n");
	if(m_meridian == null)
		buf.append("\t m_meridian    = null\n");
	else
		buf.append(m_meridian.toString());
	if(m_base == null)
		buf.append("\t m_base    = null\n");
	else
		buf.append(m_base.toString());
	if(m_axis == null)
		buf.append("\t m_axis    = null\n");
	else
		buf.append(m_axis.toString());
	return buf.toString();
}
/**
* Listens to updates in geometry classes used for the surface construction.
 * This is called when broadcaster sends update(<object>) message.
 * @param broadcaster java.lang.Object  broadcasting object.
*/
public boolean update(Object broadcaster) {

	if(broadcaster == this) {
		return m_meridian.update(m_meridian);
	} else if(broadcaster == m_meridian) {
		if(m_bConstrainMeridianXZ) {
			// constrain meridian into XZ plane.
			int numv = m_meridian.getNumVertices();
			for(int i= 0; i< numv; i++)
				m_meridian.getVertex(i).setEntry(1, 0.0);
		}
		compute();
		return super.update(this);
	} else if(broadcaster == m_angle
		   || broadcaster == m_angleOffset
		   || broadcaster == m_discr){
		compute();
		return super.update(this);
	} else {
		return super.update(broadcaster);
	}
}
    public boolean  isShowingMeridian () {
        return m_bShowMeridian;
    }
    public void  setShowingMeridian (boolean val) {
        m_bShowMeridian = val;
    }
    public boolean  isEnabledCloseTop () {
        return m_bCloseTop;
    }
    public void  setEnabledCloseTop (boolean val) {
        m_bCloseTop = val;
    }
    public boolean  isEnabledCloseBottom () {
        return m_bCloseBottom;
    }
    public void  setEnabledCloseBottom (boolean val) {
        m_bCloseBottom = val;
    }
/**
* Get meridian.
* @return Meridian polygon.
*/
public PgPolygon getMeridian() {
	return m_meridian;
}
/**
* Set meridian.
 * @param meridian PgPolygon Meridian polygon.
 */
public boolean setMeridian(PgPolygon meridian) {
	if(m_meridian == meridian) return true;

	if(m_meridian != null)
		m_meridian.removeUpdateListener(this);
	
	m_meridian = meridian;
	if(m_meridian != null)
		m_meridian.addUpdateListener(this);
	return true;
}
/**
* Build the surface of rotation.
*/
public boolean compute() {
	PdMatrix matrix, stepMatrix;
	int i, j;
	double angleStep;
	int numVerticesMeridian = m_meridian.getNumVertices();
	int numVerticesNewMeridian = m_discr.getValue() + 1;
	setNumVertices(numVerticesMeridian * numVerticesNewMeridian);

	matrix = new PdMatrix(4);
	PuReflect.rotateLine(matrix, m_base, m_axis, m_angleOffset.getValue());
	angleStep = m_angle.getValue()/(numVerticesNewMeridian - 1.);
	stepMatrix = new PdMatrix(4);
	PuReflect.rotateLine(stepMatrix, m_base, m_axis, angleStep);
	int offset = 0;
	for(i= 0; i< numVerticesMeridian; i++) {
		m_vertex[offset].leftMultAffin(matrix, m_meridian.getVertex(i), true);
		// each further vertex is the previous one rotated by one angle step
		for(j= 1; j< numVerticesNewMeridian; j++) {
			m_vertex[offset + 1].leftMultAffin(stepMatrix, m_vertex[offset], true);
			offset++;
		}
		offset++;
	}
	setDimOfElements(4);

	makeQuadrConn(numVerticesMeridian, numVerticesNewMeridian);
	makeQuadrBnd(numVerticesMeridian, numVerticesNewMeridian);
	makeElementNormals();
	makeVertexNormals();
	if(hasVertexTextures())
		makeVertexTextureFromUV();
	return true;
}
/**
* Create the vertex texture from parameters u and v (if available).
*/
public boolean makeVertexTextureFromUV() {
	if(m_numVertices == 0) return true;
	if(m_meridian == null) return true;
	return makeVertexTextureFromUV(m_meridian.getNumVertices(), m_discr.getValue()+1, 1);
}
}
