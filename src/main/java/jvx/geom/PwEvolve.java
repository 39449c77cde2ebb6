package jvx.geom;

import java.awt.Component;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;

import jvx.project.PjWorkshop;

/**
 * workshop for evolution of point and/or element sets. 
 * The evoltion of a surface can be driven by moving
 * either parallel to degrees of freedom or moving parallel to normals.
 *
 * @see 	jvx.geom.PnEvolve
 * @see 	jvx.project.PjWorkshop
 */
public class PwEvolve extends PjWorkshop implements PsTimeListenerIf {

	/** Direction field type: one bit for each available direction
	 *  (2 = normals, 4 = vector field).
	 */
	protected int m_types = 0;

	
	/**
	 * Animation for evolution process.
	 */
    protected PsAnimation				m_anim;
	/**
	 * offset factor driving the evolution.
	 */
    protected PuDouble 					m_offsetFactor;
    /**
     * last offset value used in normal evolution.
     */
    protected double					    m_offsetSave;
	/** PgGeometry of m_geom.
	 */
	protected PgPointSet			m_pointSet;
	/** PgGeometry of m_geom as element set if possible.
	 */
	protected PgElementSet			m_elemSet;
	/**
	 * direction of evolution.
	 * Can either be a component parallel to one of the available vector fields
	 * or normal directions, but it must not have more than one bit set.
	 */	
	protected int					m_direction;
	/**
	 * should the direction of evolution be flipped.
	 */
    protected boolean					m_bFlipDirection;
	/**
	 * should vertex and or element normals be updated after each
	 * evolution step.
	 */
    protected boolean					m_bUpdateNormals;

	
	/** Class Constructor. Sets name of workshop */
	public PwEvolve() {
		super(PsConfig.getMessage(54291));
		m_offsetFactor = new PuDouble(PsConfig.getMessage(54009), this);

		// initialize only on instantiation of this class not a derived class.
		if(getClass() == PwEvolve.class) 
			init();
	}
	public void init() {
		super.init();
		// set default parameters for evolution.
		m_bFlipDirection = false;
		m_bUpdateNormals = false;

		// choose normal directions for norm evolution.
		m_direction = 2;

		m_offsetFactor.setDefBounds(-5, 5, 0.01, 0.1);
		m_offsetFactor.setDefValue(0.);
		m_offsetFactor.init();
		m_offsetSave = m_offsetFactor.getValue();

	}
	//////////////////////////////////////////////////////////////////
	// methods overloading the superclass PjWorkshop

	/**	Reset geometry to its saved state. */
	public void reset() {
		super.reset();
		if(m_pointSet != null && m_geomSave != null)
			m_pointSet.copy(m_geomSave);
	}

	/**
	 * Executed when update event is received by geometry.
	 */
	public boolean update(Object event) {
		if(event == m_pointSet) {
			
			if(isUpdateSender()) 		//  ignore events sent by us.
				return true;
			if (isModal())
				return true;
			// there is an update of the geometry
			// all the settings of types are done in setGeometry already.
			setGeometry(m_pointSet);
			
			// if things have changed we compute the evolution
			compute();
			
			return true;
		} else if (event == this) {
			return super.update(this);
		} else if (event == m_offsetFactor) {
			if (m_anim != null) {
				m_anim.setTimeInterval(m_offsetFactor.getMin(), 
						m_offsetFactor.getMax(), 
						m_offsetFactor.getLineIncr(), 
						m_offsetFactor.getPageIncr());
				m_anim.setTime(m_offsetFactor.getValue());
			}

			compute();
			return super.update(null);
		}
		return super.update(event);
	}
	/** Apply new geometry. */
	public void setGeometry(PgPointSet geom) {
		super.setGeometry(geom);
		m_pointSet = geom;
		
		// check which types of direction fields we have
		m_types = 0;
		if (m_pointSet.hasVertexNormals()) {
			m_types += 2;
		}
		if (m_pointSet.getVectorField(0) != null) {
			m_types += 4;
		}
		
		if(m_pointSet instanceof PgElementSet) 
			m_elemSet = (PgElementSet)m_pointSet;		
		else
			m_elemSet = null;
	}
	
	/**
	 *	Close this workshop. 
	 *		Called if "Close" button is pressed.
	 */
	public void close()	{
		if(m_anim != null) {
			stop();
			m_anim.removeTimeListener(this);
			m_anim = null;
		}
		super.close();
	}

	/**
	 * check if direction should be flipped
	 * @return true if direction should be flipped 
	 */
	public boolean isEnabledFlip() {
		return m_bFlipDirection;
	}
	
	/**
	 * check if direction should be flipped
	 * @param b true if direction should be flipped
	 * 			false otherwise.
	 * 
	 * If set to true, the direction get's flipped 
	 * according to the last state of the direction field. 
	 */
	public void setEnabledFlip(boolean b) {
		m_bFlipDirection = b;
	}
	
	/**
	 * check if normals should be updated
	 * @return true if normals are updated
	 */
	public boolean isEnabledUpdateNormals() {
		return m_bUpdateNormals;
	}
	
	/**
	 * set flag to update normals
	 * @param b true if normals should be updated
	 * 			false otherwise.
	 */
	public void setEnabledUpdateNormals(boolean b) {
		m_bUpdateNormals = b;
	}
	
	/**
	 * get current direction of evolution
	 * @return direction of evolution
	 * current direction can be a component parallel to one of the available
	 * vector fields 
	 * or normal directions, but it must not have more than one bit set.
	 */
	public int getDirection() {
		return m_direction;
	}
	/**
	 * set direction of evolution
	 * @param dir	direction the surface should evolve. 
	 * @return		direction of evolution or -1 if an invalid
	 * 				direction was chosen.
	 */	
	public int setDirection(int dir) {
		if (dir < 0) {
			PsDebug.warning ("void direction = "+dir);
			return -1;
		}
		m_direction = dir;
		return dir;
		
	}

	/**
	 * get current value of the offset factor.
	 * @return offset factor.
	 */
	public double getOffsetFactor() {
		return m_offsetFactor.getValue();
	}
	/**
	 * set value of the offset factor.
	 * @param factor	offset factor to be applied for evolution
	 * 
	 * Positive values of factor let the surface move in direction of the
	 * vector field, negative values let the surface move in opposite
	 * direction.
	 */
	public void setOffsetFactor(double factor) {
		m_offsetFactor.setValue(factor);
	}
	
	/**
	 * Compute selected evolution.
	 */
	public void compute() {
		
		if(m_pointSet == null) {
			PsDebug.warning("missing geometry.");
			return;
		}

		// Offset increment since the last evolution step.
		double offset = m_offsetFactor.getValue()-m_offsetSave;
		m_offsetSave = m_offsetFactor.getValue();
		
		// if direction is to flip, we change "delta sign" 
		if (m_bFlipDirection) offset = - offset;
		
		switch (m_direction) {
			case 2:
				PnEvolve.evolveParallel(m_pointSet, offset);
				break;
				
			case 4:
				PnEvolve.evolveVectorField(m_pointSet, offset);
				break;
				
			case 8:
				PnEvolve.evolveParallel(m_pointSet, offset);
				break;
				
			case 16:
				PnEvolve.evolveParallel(m_pointSet, offset);
				break;
			
			default:
				break; // nothing gets done...
		}
		
		if (this.m_bUpdateNormals && m_pointSet.hasVertexNormals()) {
			m_pointSet.makeVertexNormals();
		}
		if (m_bUpdateNormals && m_elemSet != null && m_elemSet.hasElementNormals()) {
			m_elemSet.makeElementNormals();
		}
		
		setUpdateSender(true);
		m_pointSet.update(m_pointSet);
		setUpdateSender(false);
		
	}

	///////////////////////////////////////////////////////////////
	// PsTimeListenerIf
	///////////////////////////////////////////////////////////////
	/** Sets a certain time. The return value indicates whether 
	 * listener has successfully set the requested time. Warning: method is 
	 * called from time thread.
	 * @param event time event giving the time notification.
	 * @return true if method was successful, false otherwise
	 */
	public boolean setTime(PsTimeEvent event) {
		m_offsetFactor.setValue(event.getTime());
		compute();
		return true;
	}
	/////////////////////////////////////////////////////////////////////////
	//	Animation
	/////////////////////////////////////////////////////////////////////////
	/**
	 * starts evolution in time.
	 */
	public void start() {
		if (m_anim == null) {
			m_anim = new PsAnimation();
			m_anim.setName(PsConfig.getMessage(45001));
			m_anim.setTimeInterval(m_offsetFactor.getMin(), 
					m_offsetFactor.getMax(), 
					m_offsetFactor.getLineIncr(), 
					m_offsetFactor.getPageIncr());
			m_anim.setTime(m_offsetFactor.getValue());

			m_anim.addTimeListener(this);
		}
		m_anim.start();
	}
	/** Stops animation. */
	public void stop() {
    	if (m_anim == null) return;

    	if (m_anim.hasAnimationPanel()) {
			((Component)m_anim.getAnimationPanel()).setVisible(false);
		}
    	m_anim.stop();
    }
    /** Get animation object. */
    public PsAnimation getAnimation() {
    	return m_anim;
    }
    /** Has it an animation object. */
	public boolean hasAnimation() {
    	return m_anim != null;
    }
    /** Set animation object. */
    public void setAnimation(PsAnimation animation) {
		m_anim = animation;
    }
}
