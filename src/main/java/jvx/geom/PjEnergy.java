package jvx.geom;

import jv.geom.PgElementSet;
import jv.object.PsConfig;

import jvx.numeric.PnEnergy;
import jvx.numeric.PnEnergyMinimizer;
import jvx.project.PjWorkshop;

/**
 * Workshop minimizing an energy of a geometry.
 */
public class PjEnergy extends PjWorkshop {
/**
 * Minimizer to be used.
 */
protected PnEnergyMinimizer m_minimizer;
/**
 * Geometry (PgElementSet), which is minimized.
 */
protected PgElementSet m_geom;
/**
 * True while a minimizer step is forwarded as an update of the geometry.
 */
private boolean m_bForwardingStep = false;
/**
 * Returns the minimizer.
 * @return PnEnergyMinimizer
 */
public PnEnergyMinimizer getMinimizer() {
	return m_minimizer;
}
/**
 * Resets the geometry (if it was changed) to its initial state and
 * initiates an update.
 */
public void reset() {
	super.reset();
	// Restores the saved geometry before re-registering it with the minimizer.
	if (m_geom != null && m_geomSave !=null) {
		m_geom.copy(m_geomSave);
	}
	setGeometry(m_geom);
}
/**
 * Constructs the energy workshop.
 */
public PjEnergy() {  // Default constructor
	super(PsConfig.getMessage(54006));
	m_minimizer = new PnEnergyMinimizer();
	m_minimizer.setParent(this);

	if (this.getClass() == PjEnergy.class)
		this.init();
}
/**
 * Update Method. Distributes update events.
 * @param event Object event which causes update.
 * @return boolean return code.
 */
public boolean update(Object event) {
	if (event == m_geom) {
		// Ignores updates this workshop triggered itself, and geometry changes while modal.
		if (isUpdateSender())
			return true;
		if (this.isModal())
			return true;
		if (m_bForwardingStep)
			return true;
		setGeometry(m_geom);

	} else if (event == m_minimizer) {
		// Minimizer steps are forwarded as an update of the geometry so its viewers redraw.
		m_bForwardingStep = true;
		try {
			m_geom.update(m_geom);
		} finally {
			m_bForwardingStep = false;
		}
		
	} else if (event == this) {
		// Inherit update to UI.
		return super.update(this);
		
	} else
		return super.update(event);
	
	return true;
}
/**
 * Sets the geometry to be minimized. Geometry has to be an instance of
 * <code>PgElementSet</code> or is far as the implementation is concerned
 * derived from from this class.
 * @param geom PgElementSet geometry to be minimized.
 */
public void setGeometry(PgElementSet geom) {
	super.setGeometry(geom);
	// Stops listening to a previous geometry so only the current one drives this workshop.
	if (this.m_geom != null && this.m_geom != geom)
		this.m_geom.removeUpdateListener(this);
	this.m_geom = geom;
	// Avoids registering twice when the same geometry is set again.
	if (this.m_geom != null && !this.m_geom.hasUpdateListener(this))
		this.m_geom.addUpdateListener(this);

	if (m_minimizer != null)
		m_minimizer.setSurface(m_geom, m_geom);	
	
}
public PnEnergy getEnergy() {
	return m_minimizer.getEnergy();
}
public void setEnergy(PnEnergy energy) {
	if (energy == null)
		return;
	// Set new energy and pass the current geometry to the minimizer again.
	m_minimizer.setEnergy(energy);
	if (m_geom != null)
		m_minimizer.setSurface(m_geom, m_geom);
}
/**
 * Initializes the workshop.
 */
public void init() {
	// Must be set before super.init, which reads the modal state.
	this.setModal(false);
	super.init();
}
}
