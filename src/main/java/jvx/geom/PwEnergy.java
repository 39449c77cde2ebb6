package jvx.geom;

import jv.geom.PgElementSet;
import jv.object.PsConfig;

import jvx.numeric.PnEnergy;
import jvx.numeric.PnEnergyMinimizer;
import jvx.project.PjWorkshop;

/**
 * Interactive minimizer for triangular and quadrilateral meshes.
 * 
 * @see 	jvx.numeric.PnEnergyMinimizer
 * @see 	jvx.project.PjWorkshop
 */
public class PwEnergy extends PjWorkshop {
	
	/** Energy minimizer	*/
	protected PnEnergyMinimizer m_minimizer;
	/** Geometry to minimize */
	protected PgElementSet m_geom;
	
	/** Constuctor assigns name and minimizer */
	public PwEnergy() {	
		super(PsConfig.getMessage(54006));	
		m_minimizer = new PnEnergyMinimizer();
		m_minimizer.setParent(this);
		// initialize only on instantiation of this class not a derived class.
		if(getClass() == PwEnergy.class) 
			init();
	}
	public void init() {
		setModal(false);
		super.init();
	}
	//////////////////////////////////////////////////////////////////
	// methods overloading the superclass PjWorkshop

	/**	Reset geometry to its saved state. */
	public void reset() {
		super.reset();
		if (m_geom != null && m_geomSave != null) {
			m_geom.copy(m_geomSave);
		}
		setGeometry(m_geom);
	}

	public boolean update(Object event) {
		if(event == m_geom) {
			if(isUpdateSender()) 
				return true;
			if (isModal())
				return true;
			// Refresh energy
			setGeometry(m_geom);
			return true;
		} else if(event == m_minimizer) {
			// minimizer has changed the geometry, propagate the update.
			setUpdateSender(true);
			m_geom.update(m_geom);
			setUpdateSender(false);
			return true;
		} else if(event == this) {
			return super.update(this);
		}
		
		return super.update(event);
	}
	/** Apply new geometry, set minimizer geometry. */
	public void setGeometry(PgElementSet geom) {
		super.setGeometry(geom);
		if (m_geom != null && m_geom != geom) {
			m_geom.removeUpdateListener(this);
		}
		m_geom = geom;
		if (m_geom != null && !m_geom.hasUpdateListener(this)) {
			m_geom.addUpdateListener(this);
		}
		if(m_minimizer != null)
			m_minimizer.setSurface(m_geom, m_geom);
	}
	
	/** Get Minimizer
	 */
	public PnEnergyMinimizer getMinimizer() {
		return m_minimizer;
	}
	/** Get associated energy
	 */
	public PnEnergy getEnergy() {
		return m_minimizer.getEnergy();
	}
	/** Set associated energy 
	 */
	public void setEnergy(PnEnergy energy) {
		if (energy == null) return;
		m_minimizer.setEnergy(energy);
		if(m_geom != null) m_minimizer.setSurface(m_geom, m_geom);
	}
}
