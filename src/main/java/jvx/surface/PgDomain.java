package jvx.surface;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;

import jvx.geom.PnConjugate;

/**
* Geometry parameter domain.
*/

public class PgDomain extends PgElementSet {
	
	/**
	 * Rectangular parameter domain: u,v in [minU:maxU] , [minV,maxV]
	 */
	public static final int DOMAIN_RECTANGULAR = 0;
	/**
	 * Polar parameter domain: r,phi in [minR:maxR] , [minPhi,maxPhi]
	 */
	public static final int DOMAIN_POLAR = 1;
	
	protected PgDomainDescr m_descr; 	// Actual domain descriptor.
	protected PgDomainDescr m_descrRect; 	// Rectangular domain descriptor.
	protected PgDomainDescr m_descrPolar; 	// Polar domain descriptor.
	protected int 		 	m_type;  	// Type of domain.

/**
* PgDomain default constructor.
*/
public PgDomain() {
	this(2);
}
/**
* PgDomain construction method. 
*/
public PgDomain(int dim) {
	super(dim);
	setTag(10);
	m_type = DOMAIN_RECTANGULAR;	// Default type.
	setDimOfElements(4);	
	setDescr(new PgDomainDescr(dim));
	if( getClass() == PgDomain.class) 
		init();
}
/**
* Initialize surface.
*/
public void init() {
	super.init();
	if( m_descrRect != null)
		m_descrRect.init();
	if( m_descrPolar != null)
		m_descrPolar.init();
	compute();
}
/**
* Creates a duplicate of this object.
*/
public Object clone() {
	PgDomain copy = (PgDomain) super.clone();
	if( copy==null)
		return null;
	if( m_descrRect != null)
		copy.setDescr( (PgDomainDescr) m_descrRect.clone(), DOMAIN_RECTANGULAR); 
	if( m_descrPolar != null)
		copy.setDescr( (PgDomainDescr) m_descrPolar.clone(), DOMAIN_POLAR); 
	return copy;
}
/**
* Copies given object into this.
*/
public void copy(PsObject o) {
	super.copy(o);
	if( !(o instanceof PgDomain))
		return;
	PgDomain in = (PgDomain) o;
	if( m_descrRect != null)
		m_descrRect.copy(in.getDescr(DOMAIN_RECTANGULAR));
	if( m_descrPolar != null && in.getDescr(DOMAIN_POLAR) != null)
		m_descrPolar.copy(in.getDescr(DOMAIN_POLAR));
}
/**
* Returns a string representation of this domain and its actual descriptor.
* @return String
*/
public String toString() {
	StringBuffer strb= new StringBuffer("");
	strb.append(super.toString());
	strb.append("\n\t ******* PgDomain ***********\n");
	if( m_descr == null)
		strb.append("\t m_descr    = null\n");
	else
   	strb.append(m_descr.toString());
	return strb.toString();
}
/**
* Update this domain when an observed object has changed.
* A change of the actual descriptor recomputes the domain.
* @param event 
*/
public boolean update(Object event) {
	if( event == m_descr)	{
		compute();
		return super.update(this);
	} 
	return super.update(event);
}

/**
* Computes surface with respect to actual descriptor values.
*/
public void computeSurface() {
	compute();
}

/**
* Compute surface. 
*/
public void compute() {
	if(m_descr == null) {
		PsDebug.warning("missing descriptor");
		return;
	}

	// store conforming flag
	boolean toconform   = true;
	if( !isConforming()) {
		setConforming(true);
		toconform = false;
	}

	// update number of points	
	int numPU = m_descr.getNumULines();
	int numPV = m_descr.getNumVLines();
	super.setNumVertices(numPU * numPV);

	// compute rectangular or polar domain.
	PdVector[] v = getVertices();
	int index=0;
	double[] coord = new double[Math.max(2, m_dim)];
	for(int i=0; i<numPU; i++)
		for(int j=0; j<numPV; j++) {
			m_descr.eval(coord, i, j);
			if( m_type == DOMAIN_POLAR) {
				double r = coord[0];
				coord[0] = r*Math.cos(coord[1]);
				coord[1] = r*Math.sin(coord[1]);
			}
			v[index].set(coord);
			index++;
		}

	// calculate quadrilaterals
	super.makeQuadrConn(numPU, numPV);
	super.makeQuadrBnd(numPU, numPV);
	
 	if( !toconform) 
		PnConjugate.makeNonConforming( this);

	// Set texture
  	super.makeVertexTextureFromBndBox(0, 1);
}

/**
* Returns domain type (rectangular or polar).
*/
public int getDomainType(){
	return m_type;
} // end of getDomainType()

/**
* Sets domain type (rectangular or polar).
*/
public void setDomainType(int type){
	if (this.m_type == type) return;
	if (type == DOMAIN_RECTANGULAR){
		if (this.m_descrRect == null && this.m_descr != null)
			setDescr((PgDomainDescr) this.m_descr.clone(), DOMAIN_RECTANGULAR);
		this.m_descr=this.m_descrRect;
	}
	else if (type == DOMAIN_POLAR){
		if (this.m_descrPolar == null && this.m_descr != null)
			setDescr((PgDomainDescr) this.m_descr.clone(), DOMAIN_POLAR);
		this.m_descr=this.m_descrPolar;
	}
	else {
		PsDebug.warning("invalid type of domain descriptior, type = "+type) ;
		return;
	}
	m_type = type;
	if (this.m_descr == null)
		setDescr( new PgDomainDescr(m_dim), this.m_type);
} // end of setDomainType()

/**
* Returns actual descriptor. 
*/
public PgDomainDescr getDescr() {
	return m_descr;
}

/**
* Sets descriptor for parameter range. 
*/
public boolean setDescr(PgDomainDescr descr) {
	setDescr(descr, m_type);
	return true;
}

/**
* Returns a certain descriptor for parameter range.
*/
public PgDomainDescr getDescr( int type) {
	if( type == DOMAIN_RECTANGULAR)
		return m_descrRect;
	else if( type == DOMAIN_POLAR)
		return m_descrPolar;
	PsDebug.warning("invalid type of domain descriptior, type = "+type) ;
	return null;
}

/**
* Sets a certain descriptor parameter range.
*/
public boolean setDescr( PgDomainDescr descr, int type) {
	if( type != DOMAIN_RECTANGULAR && type != DOMAIN_POLAR) {
		PsDebug.warning("invalid type of domain descriptior, type = "+type) ;
		return false;
	}
	if( type == DOMAIN_RECTANGULAR){
		if( m_descrRect != null) 
			m_descrRect.removeUpdateListener(this);
		m_descrRect = descr;
		m_descrRect.addUpdateListener(this);
	} else if( type == DOMAIN_POLAR){
		if( m_descrPolar != null) 
			m_descrPolar.removeUpdateListener(this);
		m_descrPolar = descr;
		m_descrPolar.addUpdateListener(this);
	}
	if( descr != null)
		descr.addUpdateListener(this);
	if( m_type == type)
		m_descr = descr;
	return true;
}

} // end of class PgDomain
