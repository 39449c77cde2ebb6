package jvx.vector;

import java.awt.Color;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdBary;

import jvx.geom.PgPointSetOnElementSet;
import jvx.numeric.PnGeodesicRK;
import jvx.numeric.PnVertexRK;
import jvx.project.PjWorkshop;

/**
 *	PwSeeds is a workshop to produce animations of massless particles. 
 *	The particles are distributed by means of basic random sampling on a given 
 *	triangulated geometry and are then advected through a given vector field.
 *	<p> 
 *	PwSeeds can be used by providing a
 *	triangulated geometry to workshop.setGeometry.
 */
public class PwSeeds extends		PjWorkshop
					 implements PsTimeListenerIf {
	protected	PgElementSet		m_elementSet;
	private		PgVectorField		m_vectorField;
	private		PgPointSetOnElementSet	m_seeds;
	private		PnVertexRK	m_solver;

	private		PsAnimation			m_animation;
	private 	boolean				m_bFirstOrder = false;
	
	protected	PuInteger			m_vectorFieldIndex;
	protected	PuInteger			m_numSeeds;	
	protected	PuDouble			m_stepSize;

	private static final double NUMFRAMES = 40;
	private static final int INITIAL_NUM_SEEDS = 1000;

	private static final String	TITLE			= "Seeds";
	private static final String	VECTORFIELD		= "Vector field";
	private static final String	NUMSEEDS		= "Number of seeds";
	private static final String	STEPSIZE		= "Step size";


	/** 
	 * Constructor.
	 */
	public PwSeeds() {
		super(TITLE);

		// initialize animation
		m_animation = new PsAnimation();
		((PsObject) m_animation).setName(TITLE);
		m_animation.addTimeListener(this);
		m_animation.setTimeInterval(0,10*NUMFRAMES, 10, NUMFRAMES/2);
		m_animation.setRepeat(1);
			
		m_vectorFieldIndex = new PuInteger(VECTORFIELD, this);
		m_numSeeds = new PuInteger(NUMSEEDS, this);
		m_stepSize  = new PuDouble(STEPSIZE, this);
			
		// init number of seeds
		m_numSeeds.setDefBounds(100, 50000, 100, INITIAL_NUM_SEEDS);	
		m_numSeeds.setDefValue(10000);
		m_numSeeds.init();
		
		if (getClass() == PwSeeds.class)
			init();
	}
	
	
	/**
	 * Initialize seed positions and step size.
	 */
	public void init() {
		// new init all seeds
		if (m_seeds != null)  {
			setToRandomPosition(m_seeds);
			m_seeds.update(null);
		}
		
		// new set stepsize to small value
		m_stepSize.setDefBounds(1.e-10, 1., 0.01, 0.1);
		m_stepSize.setDefValue(0.1);
		m_stepSize.init();
		
		super.init();
	}


    /** 
	 * Set the current geometry.
	 */	
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
		    PsDebug.warning("geometry is no PgElementSet");
		    return;
		}
		if (((PgElementSet) geom).getDimOfElements() != 3) {
			PsDebug.warning("Geometry is not triangulated - aborted.");
			return;
		}
		
		// stop any running animation
		while (m_animation.isRunning())	m_animation.stop();

		// remove old geometry
		removeGeometry();
		// set geometry
		super.setGeometry(geom);

				
	// init display object on element set
		m_elementSet = (PgElementSet) geom;
		m_elementSet.setGlobalVectorColor(Color.black);
		m_elementSet.setGlobalElementColor(Color.white);

		// hide vector fields
		m_elementSet.showVectorFields(false);

		m_elementSet.showEdges(false);
		m_elementSet.showElementTexture(false);
		m_elementSet.update(null);

		// init pointrk integrator
		m_solver = new PnVertexRK(m_elementSet);
		setStepSize(0.1);
		setFirstOrder(false);
		setVectorFieldIndex(0);
		// set scroller bounds
		m_vectorFieldIndex.setBounds(0, m_elementSet.getNumVectorFields()-1);
		
		// number of points in point set
		removeSeeds();
		m_seeds = new PgPointSetOnElementSet(m_elementSet);
		setNumSeeds(INITIAL_NUM_SEEDS);
		
		// display object
		((PsObject) m_seeds).setName("Seeds");
		m_seeds.setGlobalVertexSize(1.);
		m_seeds.setGlobalVertexColor(Color.red);
		m_seeds.showVertexOutline(false);
		m_seeds.showVertices(true);
		if (m_display != null)
			m_display.addGeometry(m_seeds);
	}
	
	
   /** 
	* Check if workshop has an animation.
	*/
   public boolean hasAnimation() {
		if (m_animation == null) return false;
		else return true;
   }
   
   
    /** 
	 * Get animation associated with workshop.
	 */
   public PsAnimation getAnimation() {
		return m_animation;
   }
   
   
    /** 
	 * Set animation associated with workshop.
	 */
   public void setAnimation(PsAnimation anim) {
		m_animation = anim;
   }

   
	/**
	 * Method inherited from interface for time animation.
	 */
	public boolean setTime(PsTimeEvent te) {
		if (m_elementSet == null) return false;
		// integrate one step
		// get seed position
		int num = m_seeds.getNumVertices();
		PdBary bary[] = m_seeds.getVertexBary();
		for (int i=0; i<num; i++) {
			// one step integrator
			m_solver.solve(bary[i], m_stepSize.getValue(), 1, bary[i]);
		}
		m_seeds.computeVertices();
		m_seeds.update(null);
		 return true;
	}


	/** 
	 * Get current vectorfield index.
	 */
	public int getVectorFieldIndex() {
		return m_vectorFieldIndex.getValue();
	}
	
	
	/** 
	 * Set new vectorfield index
	 */
	public void setVectorFieldIndex(int index) {
		if (m_elementSet == null) return;
		int num = m_elementSet.getNumVectorFields();
		if ( index < 0 || index >= num ) return;
		
		// set in scroller
		m_vectorFieldIndex.setValue( index );
		
		m_vectorField = m_elementSet.getVectorField(index);
		m_solver.setVectorField(m_vectorField);
		update(null);
	}
	
	
	/**
	 * Get current number of seed points.
	 */
	public int getNumSeeds() {
		return m_numSeeds.getValue();
	}
	
	
	/**
	 * Set number of seed points
	 */
	public void setNumSeeds(int num) {
		m_numSeeds.setValue(num);
		if (m_elementSet == null) return;	
		// init solvers, set random start positions
		int oldNum = m_seeds.getNumVertices();
		m_seeds.setNumVertices(num);
		if (num > oldNum)
			setToRandomPosition(m_seeds, oldNum, num);
		m_seeds.update(null);
	}

	
	/**
	 * Get step size of integrator.
	 */
	public double getStepSize() {
		return m_stepSize.getValue();
	}

	
	/**
	 * Set onestep size of integrator.
	 */
	public void setStepSize(double amount) {
		m_stepSize.setValue(amount);
	}

	
	/**
	 * Check if integrator is set to first order.
	 */
	public boolean usesFirstOrder() {
		return m_bFirstOrder;
	}

	
	/**
	 * Set integrator to first order.
	 */
	public void setFirstOrder(boolean method) {
		if (m_elementSet == null) return;
		m_bFirstOrder = method;
		m_solver.setFirstOrder(m_bFirstOrder);
	}
	
	
	/**
	 * Property <I>Ok</I> has been selected.
	 * Stop animation before closing window.
	 */
	public void ok() {
		// stop animation before quitting any window
		while (m_animation.isRunning()) m_animation.stop();
		m_animation.removeTimeListener(this);
		super.ok();
	}
	
	
	/**
	 * Reactivate initial global settings of geometry.
	 */
	public void reset() {
		// reactivate initial global settings of geometry.
		super.reset();
	}
	
	
	/**
	 * Close tool.
	 * Stop animation before closing window.
	 */
	public void cancel() {
		// stop animation before quitting any window
		while (m_animation.isRunning()) m_animation.stop();
		m_animation.removeTimeListener(this);

		removeSeeds();
		// quit workshop
		super.cancel();
	}
	
	
	/** 
	  *	Remove seeds.
	  */
	public void removeSeeds() {
		if (m_display == null) return;
		if (m_seeds == null) return;
		
		m_display.removeGeometry(m_seeds);
		m_display.update(null);
		m_seeds = null;
	}
		
	
	/** 
	  *	Remove geometry.
	  */
	public void removeGeometry() {
		super.removeGeometry();
	}

	
	/**
	*	Set display.
	*/
	public void setDisplay(PvDisplayIf display) {
		super.setDisplay(display);
		if (m_display != null) {
			// set background color to white
			m_display.setBackgroundColor(Color.white);
			m_display.setEnabledZBuffer(true);
		}
		if ((m_display != null) && (m_seeds != null) )
			m_display.addGeometry(m_seeds);
	}


	/** 
	 * Update workshop according to changes of relevant objects.
	 */
	public boolean update(Object event) {
		if (event == m_numSeeds) {
			setNumSeeds(m_numSeeds.getValue());
		} else if (event == m_stepSize) {
			setStepSize(m_stepSize.getValue());
		} else if (event == m_vectorFieldIndex) {
			setVectorFieldIndex(m_vectorFieldIndex.getValue());
		} else if (event != this) {
		    return super.update(event);	
		}
	    return true;
	}

	
	/**
	 * Sets start values of seeds.
	 */
	public static void setToRandomPosition(PgPointSetOnElementSet seeds, int startIdx, int num) {
	// init positions
		if (seeds == null) {
			PsDebug.warning("missing seeds objects");
			return;
		}
		PgElementSet baseSurface = seeds.getGeometry();
		if (baseSurface == null) {
			PsDebug.warning("missing base surface of seeds");
			return;
		}
		
		int numElems = baseSurface.getNumElements();
		double[] fractions = new double[numElems];
		
		// get fraction of surface area covered by each element
		double area = 0;
		for (int i = 0; i < numElems; ++i)
			area += fractions[i] = baseSurface.getAreaOfElement(i);
		
		if (area < 1.e-10) {
			PsDebug.warning("Surface has zero surface area, cannot distribute seeds");
			return;
		}
		
		for (int i = 0; i < numElems; ++i)
			fractions[i] /= area;
		
		
		int numSeedsLeft = num-startIdx;
			
		int currElement = -1;
		double toPlace = 1;
		
		PdBary[] bary = seeds.getVertexBary();
		for (int i = startIdx; i < num; ++i) {
			// advance to the next element until it still has room for a seed
			for (--toPlace; toPlace <= 0; toPlace += fractions[currElement] * numSeedsLeft) {
				currElement++;
				if (currElement == numElems)
					currElement = 0;
			}

			// random bary coords within simplex
			// compute random element in the whole triangle, fold back upper half triangle onto lower half
			double s = Math.random();
			double t = Math.random();
			if (s + t > 1) {
				s = 1 - s;
				t = 1 - t;
			}

			// set coordinates
			bary[i].set(currElement, s, t, 1 - s - t);
		}
		
		seeds.computeVertices();
	}

	
	/**
	 * Sets start values of seeds.
	 */
	public static void setToRandomPosition(PgPointSetOnElementSet seeds) {
		setToRandomPosition(seeds, 0, seeds.getNumVertices());
	}
	
}
