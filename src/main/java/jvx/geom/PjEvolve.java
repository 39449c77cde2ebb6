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
 * Workshop that moves the points of a geometry by the change of an offset parameter, driven either
 * by the slider or by a time animation.
 */
public class PjEvolve extends PjWorkshop implements PsTimeListenerIf {


	// ----------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------

	/** parameter for evolution */
	protected PuDouble   m_offsetFactor;
	/**
	 * Offset already applied to the geometry; compute() moves points only by the difference
	 * between the current factor and this value, so repeated calls with an unchanged factor move
	 * nothing.
	 */
	protected double	 m_offsetSave;
	/** input geometry */
	protected PgPointSet m_pointSet;
	/**
	 * Same object as m_pointSet when the geometry is an element set, otherwise null; used only to
	 * refresh element normals.
	 */
	protected PgElementSet m_elemSet;
	// direction type: 2 = normal, 4 = vector field, 8 = mean curvature, 16 = Gauss curvature
	protected int    m_direction;
	// bit mask of the direction types available for the current geometry
	protected int	 m_types = 0;
	/**
	 * When set, the offset increment is negated before the points are moved.
	 */
	protected boolean m_bFlipDirection;
	protected boolean m_bUpdateNormals;
	protected PsAnimation m_anim;


	// ----------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------

	/**
	 * Empty Constructor -
	 * initializes class fields calling method init()
	 */
	public PjEvolve() {
		super(PsConfig.getMessage(54291));
		m_offsetFactor = new PuDouble(PsConfig.getMessage(54009), this);
		// init() runs only for this exact class, so a subclass constructor can finish its own
		// setup before calling init() itself.
		if (getClass() == jvx.geom.PjEvolve.class)
			init();
	}

	/**
	 * Initialize class fields.
	 */
	public void init() {
		super.init();
		m_bFlipDirection = false;
		m_bUpdateNormals = false;
		m_direction = 2;
		// Slider range is -5 to 5 with line step 0.01 and page step 0.1; start() copies these
		// bounds into the animation.
		m_offsetFactor.setDefBounds(-5.0, 5.0, 0.01, 0.1);
		m_offsetFactor.setDefValue(0.0);
		m_offsetFactor.init();
		// Starts the incremental bookkeeping at the default value 0, so the first compute() moves
		// by the full factor.
		m_offsetSave = m_offsetFactor.getValue();
	}

	/**
	 * Compute the evolution of input geometry.
	 */
	public void compute() {
		if (m_pointSet == null) {
			PsDebug.warning("missing geometry.");
			return;
		}
		// Compute how far to move points.
		double offset = m_offsetFactor.getValue() - m_offsetSave;
		// Update save
		m_offsetSave = m_offsetFactor.getValue();

		// Check whether direction of evolution is flipped.
		if(m_bFlipDirection == true) offset = -offset;

		// Check how points are moved.
		switch (m_direction) {
			// Types 8 and 16 fall back to parallel evolution; any value not listed leaves the
			// points unmoved but still sends the update below.
			case 2	: PnEvolve.evolveParallel (m_pointSet, offset); break;
			case 4	: PnEvolve.evolveVectorField (m_pointSet, offset); break;
			case 8	: PnEvolve.evolveParallel (m_pointSet, offset); break;
			case 16	: PnEvolve.evolveParallel (m_pointSet, offset); break;
		}
		// Check whether normals should be updated.
		if(m_bUpdateNormals == true) {
			if(m_pointSet.hasVertexNormals()) {
				m_pointSet.makeVertexNormals();
			}
		}
		// Element normals are recomputed only for element sets that already carry them.
		if(m_bUpdateNormals == true && m_elemSet != null) {
			if(m_elemSet.hasElementNormals()) {
				m_elemSet.makeElementNormals();
			}
		}
		// Marks this workshop as sender, so the update it triggers on the point set returns early
		// in update() instead of calling compute() again.
		setUpdateSender(true);
		m_pointSet.update(m_pointSet);
		setUpdateSender(false);
	}

	/** 
	 * Set flag whether to move points in inward direction or in outward direction
	 */
	public void setEnabledFlip(boolean enable) {
		m_bFlipDirection = enable;
	}

	/** 
	 * Get flag whether to move points in inward direction or in outward direction
	 */
	public boolean isEnabledFlip() {
		return m_bFlipDirection;
	}

	/** 
	 * Set flag whether to update normals on each step.
	 * This flag only works if normals are present.
	 */
	public void setEnabledUpdateNormals(boolean enable) {
		m_bUpdateNormals = enable;
	}

	/** 
	 * Get flag whether to update normals on each step.
	 * This flag only works if normals are present.
	 */
	public boolean isEnabledUpdateNormals() {
		return m_bUpdateNormals;
	}

	/**
	 * Get the current evolution direction type.
	 * @return evolution direction type.
	 */
	public int getDirection() {
		return m_direction;
	}

	/**
	 * choose evolution direction type.
	 * @param direction direction type
	 * @return direction type if succeeded - -1 if an error occurred.
	 */
	public int setDirection(int direction) {
		// Only negative values are rejected; any non-negative value is stored even if compute()
		// has no case for it.
		if (direction < 0) {
			PsDebug.warning("void direction = " + direction);
			return -1;
		}
		m_direction = direction;
		return direction;
	}

	/** Set factor for evolution, i.e. how far to move points.*/
	public void setOffsetFactor(double value) {
		m_offsetFactor.setValue(value);
	}

	/** Get factor for evolution, i.e. how far moving points. */
	public double getOffsetFactor() {
		return m_offsetFactor.getValue();
	}

	/** The associated PgPointSet is searched for attributes and the
	 * selection is built accordingly
	 */
	public void setGeometry (PgPointSet pointSet) {
		super.setGeometry (pointSet);
		m_pointSet = pointSet;
		// Available types are detected anew for each geometry.
		m_types = 0;
		// check whether vertex normals are present.
		if(m_pointSet.hasVertexNormals()) m_types += 2;
		// check whether vector field is present.
		if (m_pointSet.getVectorField(0) != null) m_types += 4;
		// check whether geometry is polygon set.
		if(pointSet instanceof PgElementSet) m_elemSet = (PgElementSet)pointSet;
		else m_elemSet = null;
	}

	/** This method can be called whenever an animation should be created.
	 */
	public void start() {
		// The animation is created once, and its time range matches the slider bounds, so
		// animation time and offset factor share the same scale.
		if(m_anim == null) {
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

	/** This method can be called whenever you want to stop a geometric animation.
	 */
	public void stop() {
		if (m_anim == null) {
			return;
		}
		// Hides the animation control panel before stopping.
		if(m_anim.hasAnimationPanel()) {
			((Component) m_anim.getAnimationPanel()).setVisible(false);
		}
		m_anim.stop();
	}
	
	/** Indicates whether an animation is present.
	 */
	public boolean hasAnimation() {
		if(m_anim != null) {
			return true;
		}
		return false;
	}
	
	/** This method provides access to the animation object of this workshop.
	 */
	public PsAnimation getAnimation() {
		return m_anim;	
	}
	
	/** This method can be used to add or update the animation object in this workshop.
	 */
	public void setAnimation(PsAnimation anim) {
		m_anim = anim;
	}

	/** Method from interface PsTimeListenerIf. Called by animation.
	 */
	public boolean setTime(PsTimeEvent event) {
		// Animation time becomes the offset factor; compute() then applies only the step since the
		// previous time.
		m_offsetFactor.setValue(event.getTime());
		compute();
		return true;
	}

	/** 
	 * Inform the class about changes.
	 * Class implements interface PsUpdateIf.
	 * @param event The object that has been changed. 
	 */
	public boolean update(Object event) {
		if (event == m_pointSet) {
			if (isUpdateSender())
				return true;
			// In modal state, external changes of the geometry do not trigger a recomputation.
			if (isModal())
				return true;
			setGeometry(m_pointSet);
			compute();
			return true;
		} else if (event == this) {
			return super.update(this); // May call user defined update method 
		} else if( event == m_offsetFactor) {
			if(m_anim != null) {
				// Keeps the animation interval and time in line with a changed slider range or
				// value.
				m_anim.setTimeInterval(m_offsetFactor.getMin(), 
									   m_offsetFactor.getMax(),
									   m_offsetFactor.getLineIncr(),
									   m_offsetFactor.getPageIncr());
				m_anim.setTime(m_offsetFactor.getValue());
			}
			compute();	// perform computation.
			return super.update(null);
		} else {
			return super.update(event);
		}
	}
	/**
	 * Clear workshop and its workspace.
	 */
	public void close() {
		// Stop animation and remove listener
		if (m_anim != null) {
			// A running animation is stopped; listener and animation are always released.
			if(m_anim.isRunning()) {
				stop();
			}
			m_anim.removeTimeListener(this);
			m_anim = null;
		}
		super.close();
	}

	/** 
	 * Reset the object set by user to its input state i.e. undo all changes performed.
	 */
	public void reset() { 
		super.reset();
		// Restores the geometry from the copy kept by the base workshop.
		if(m_pointSet != null && m_geomSave != null)
			m_pointSet.copy(m_geomSave);
	}
}
