package jvx.vector;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;

import jvx.geom.PgPolygonOnElementSet;
import jvx.numeric.PnElementRK;
import jvx.numeric.PnGeodesicRK;
import jvx.numeric.PnVertexRK;
import jvx.numeric.PnVertexRKIgnoreDirection;
import jvx.project.PjWorkshop;

/**
* Workshop to compute integral lines of a vector field on a 
* triangulated surface.
*/
public class PwIntegralLine extends PjWorkshop 
					 implements PvPickListenerIf {

	/** Parameter to specify the index of the vector field on its
	* geometry.
	*/ 
	protected PuInteger m_vfIndex;

	/** Parameter to define the step size of the used numerical
	* integrator.
	*/
	protected PuDouble	m_stepsize;

	/** Parameter to specify the number of steps of the numerical
	* integrator. 
	*/
	protected PuInteger m_numSteps;

	/** Parameter to switch on fast computation with a first order integrator. 
	* If this flag is set, an Euler integrator is used. If this flag is 
	* not set, the classic Runge-Kutta method is used with second order.
	*/
	protected boolean m_bFast = false;

	/** Polygon holding the computed integral line.
	*/
	protected PgPolygon m_line = null;

	/** Element set on which the original vector field is defined on.
	*/
	protected PgElementSet	m_elemset = null;

	/** Index of the element in which the last interactive selection took place.
	*/
	protected int m_elemIndex = 0;

	/** Barycentric coordinates of last interactive selection. 
	* A point on the given element on which the computation of the integral
	* line will start. 
	*/
	protected PdBary m_bary = null;

	/** Switch to not consider the vector field direction if set to true.
	*/
	protected boolean m_bIgnoreDir = false;

	private boolean m_bSkipGeomUpdate = false;


	/**
	* Constructor
	*/
	public PwIntegralLine() {
		super(PsConfig.getMessage(51027));
		setModal(false);
		m_vfIndex = new PuInteger(PsConfig.getMessage(54096), this);
		m_stepsize 	= new PuDouble(PsConfig.getMessage(54097), this);
		m_numSteps	= new PuInteger(PsConfig.getMessage(54098), this);
		// If this constructor is called by a derived class, the init()
		// is responsibility of the derived class.
		if( getClass() == PwIntegralLine.class)	this.init(); 
	}

	public void init() {
		m_vfIndex.setDefBounds(0,0,1,2);
		m_vfIndex.setDefValue(0);
		m_vfIndex.init();
		// Update bounds of m_vfIndex on associated element set if set explicitly before.
		if( m_elemset != null) update(m_elemset);
		m_stepsize.setDefBounds(0.001, 1., 0.01, 0.1);
		m_stepsize.setDefValue(0.4);
		m_stepsize.init();
		m_numSteps.setDefBounds(1,1000,1,25);
		m_numSteps.setDefValue(20);
		m_numSteps.init();
		removeIntegralLine();
	}
//////////////////////////////////////////////////////////////////
// setGeometry
/**
* Set an element set from which selection events will be used.
*/
public void setGeometry(PgGeometry geom) {
	if(!(geom instanceof PgElementSet)) {
		PsDebug.warning("Geometry is no element set");
		return;
	}
	PgElementSet elemset	= (PgElementSet)geom;
	if(elemset.getDimOfElements() != 3) {
		PsDebug.warning("Geometry is not triangulated - aborted.");
		return;
	}
	if(m_elemset != null) { removeGeometry(); }
	super.setGeometry(elemset);
	m_elemset	= elemset;
	update(m_elemset);
}
//////////////////////////////////////////////////////////////////
// setDisplay
/**
* Associate it with a new display. 
*/
public void setDisplay(PvDisplayIf display) {
	if(m_display != null) m_display.removePickListener(this);
	super.setDisplay(display);
	if(m_display != null) m_display.addPickListener(this);
	if(m_display != null && m_line != null) 
		m_display.addGeometry(m_line);
}

//////////////////////////////////////////////////////////////////
// update
/**
* Gets triggered when queried geometry has changed. 
* @param c PsObject, which caused the update. 
*/
public boolean update(Object c) {
	if(c == null) return true;
	if(c == m_elemset) {
		if( m_bSkipGeomUpdate) return true;
		int nv = m_elemset.getNumVectorFields();
		if( nv > 0) {
			m_vfIndex.setBounds(1, nv, 1, 2);
			m_vfIndex.update(m_vfIndex);
		} else {
			m_vfIndex.setBounds(0, 0, 1, 2);
			m_vfIndex.setValue(0);
			m_vfIndex.update(m_vfIndex);
		}
		return true;
	} else if( c == m_vfIndex || c == m_numSteps || c == m_stepsize) {
		// Recompute the line, then notify listeners while the
		// geometry branch of this method is skipped.
		recompute();		
		m_bSkipGeomUpdate = true;		
		boolean ok = super.update(this);
		m_bSkipGeomUpdate = false;		
		return ok;
	} else return false;
}


/**
* Set step size of integration routine.
*/
public void setStepSize(double stepsize) {m_stepsize.setValue(stepsize);}
public double getStepSize() {return m_stepsize.getValue();}

/**
* Set number of integration steps.
*/
public void setNumSteps(int numSteps) {m_numSteps.setValue(numSteps);}
public int getNumSteps() {return m_numSteps.getValue();}

/**
* Switch for fast integration method on / off.
*/
public void setFast(boolean bFast) {m_bFast = bFast;}
public boolean getFast() { return m_bFast; }


/**
* Choose a vector field for computation of integral lines.
* @param index index of vector field starting with zero. This method
* internally circumvents the addressing offset of m_vfIndex.
*/
public void setVectorFieldIndex(int index) {
	m_vfIndex.setValue(index+1);
	update(m_vfIndex);
}
public int getVectorFieldIndex() { return m_vfIndex.getValue()-1;}


/**
* Return integral line.
*/
public PgPolygon getIntegralLine() { return m_line;	}

/**
* Remove and delete all line elements from display.
*/
public void removeIntegralLine() {
	if(m_line != null) {
		if(m_display != null) {
			m_display.removeGeometry(m_line);
			m_display.update(null);
		}
		m_line = null;
		m_bary = null;
	}
}


public void close() {
	setDisplay(null);
	super.close();
}

/**
* Called if user presses "Cancel".
*/
public void cancel() {
	removeIntegralLine();
	super.cancel();
}

//////////////////////////////////////////////////////////////////
// pickListener
// inactive
public void markVertices(PvPickEvent e) {}
public void selectGeometry(PgGeometryIf geom) { }
public void pickVertex(PgGeometryIf geom, int index, PdVector vec) { }
public void pickDisplay(PvPickEvent e) { }

public void unmarkVertices(PvPickEvent e) {}
public void dragVertex(PgGeometryIf geom, int index, PdVector vec) { }
public void dragDisplay(PvPickEvent e) {}
// active	
public void dragInitial(PvPickEvent e) { pickInitial(e);}
public void pickInitial(PvPickEvent e) {
	if( e.getGeometry() != m_geom ) return;
	m_bary     = PdBary.copyNew(e.getBary());
	m_elemIndex = e.getElementInd();
	recompute();
}

	private void recompute() {
		boolean bNew = m_line == null;
		if( m_elemset == null) return;
		if( m_elemset.getNumVectorFields() <= 0) return;
		if( m_bary == null) return;
		PgPolygon line = computeIntegralLine (	m_elemset,
										m_vfIndex.getValue()-1,
										m_elemIndex,
										m_bary,
										m_numSteps.getValue(),
										m_stepsize.getValue(),
										m_bFast,
										m_line, 
										m_bIgnoreDir
		);
		if( line == null) {
			removeIntegralLine();
			return;
		}
		m_line = line;
		if( bNew && m_display != null)
			m_display.addGeometry(m_line);
		m_line.update(null);
	}
	  

public void setIgnoreDirection( boolean bIgnore) {
	m_bIgnoreDir = bIgnore;
	update(this);
	recompute();
}
public boolean getIgnoreDirection() { return m_bIgnoreDir; }

//////////////////////////////////////////////////////////////////
// computeIntegralLine

/**
 * Compute the integral line of the vector field with given index on  
 * the element specified by the element index and the start 
 * barycentric coordinates. A Runge-Kutta Method is applied for
 * approximation.
 *
 * @param elemset  Element set defined on a domain on which a given vector 
 *	field is to be traced. 
 * @param vfIndex  Index of vector field on the given  element set with
 *		respect to which the trace is made.
 * @param elemInd  Index of element, on which the tracking starts.
 * @param bary  Point on given element, where tracking starts.
 * @param numSteps  Number of steps.
 * @param stepSize  Length of a single step.
 * @param bFast  Fast switch. Turns on Euler method.
 * @param line  Geometry used for line reconstruction.
 * @param bIgnoreDir ignore direction of vector field
 */
public 	PgPolygon computeIntegralLine(
					PgElementSet elemset, 
					int vfIndex, 
					int elemInd,
					PdBary bary,
					int numSteps,
					double stepSize, 
					boolean bFast, 
					PgPolygon line) {
	   return computeIntegralLine(elemset, vfIndex, elemInd, bary, 
			   			numSteps, stepSize, bFast, line, false);
}

public 	PgPolygon computeIntegralLine(
					PgElementSet elemset, 
					int vfIndex, 
					int elemInd,
					PdBary bary,
					int numSteps,
					double stepSize, 
					boolean bFast, 
					PgPolygon line,
					boolean bIgnoreDir) {
		// Check for valid input.
		if(elemset == null) return null;
		if(elemset.getNumVectorFields() <= vfIndex) return null;
		if(vfIndex < 0) return null;
		if(elemset.getNumElements()		<= elemInd) return null;
		if(bary == null || bary.getSize() != 3) return null;
		if(numSteps < 0) return null;
		if(stepSize <= 0.) return null;
		// Initialize automatic line polygon.
		if(line == null) {
			int dim = elemset.getDimOfVertices();
			line = new PgPolygon(dim);
			line.setName(
				PsConfig.getMessage(45047)+"["+PsObject.getNumObjects()+"]"
			);
		}
		PnGeodesicRK rk;
		PgVectorField field = elemset.getVectorField(vfIndex);
		// Base type 0: vector field defined on vertices.
		if( field.getBasedOn() == 0) {
			if( bIgnoreDir) {
				rk = new PnVertexRKIgnoreDirection(elemset);
				((PnVertexRKIgnoreDirection)rk).setVectorField(field);
			} else {
				rk = new PnVertexRK(elemset);
				((PnVertexRK)rk).setVectorField(field);
			}
		} else {
			rk = new PnElementRK(elemset);
			((PnElementRK)rk).setVectorField(field);
		}
		PgPolygonOnElementSet linedep = new PgPolygonOnElementSet(elemset);
		rk.setFirstOrder(bFast);
		rk.solve(linedep, elemInd, bary, stepSize, numSteps);
		linedep.getPolygon(line);
		return line;
}   
} // End class PwIntegralLine.
