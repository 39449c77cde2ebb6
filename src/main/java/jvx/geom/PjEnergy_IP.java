package jvx.geom;

import java.awt.Dimension;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * InfoPanel with User Interface to interact with the energy workshop PjEnergy.
 */
public class PjEnergy_IP extends PjWorkshop_IP {
protected PjEnergy m_pjEnergy;
protected PsPanel m_pMinimizer;
/**
 * Generate info panel with reset button.
 * @return int dialog buttons.
 */
protected int getDialogButtons() {
	// Adds bit 8 to the dialog buttons of the superclass; per the doc comment this is the reset
	// button.
	return super.getDialogButtons() | 8;
}
/**
 * Constructor.
 */
public PjEnergy_IP() {
	if (this.getClass() == PjEnergy_IP.class)
		this.init();
}
/**
 * Set parameters for inspector.
 * @param parent PsUpdateIf parent of inspector.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	m_pjEnergy = (PjEnergy)parent;

	// Replaces the panel of any earlier workshop so setParent can be called repeatedly.
	m_pMinimizer.removeAll();
	m_pMinimizer.add(m_pjEnergy.m_minimizer.getInfoPanel());
}
/**
 * Gives assistance information to use.
 * @return String text to help using this minimizer.
 */
public String getNotice() {
	return PsConfig.getMessage(54008);
}
/**
 * Returns the desired size of info panel.
 * @return Dimension
 */
public Dimension getDialogSize() {
	return new Dimension(400, 650);
}
/**
 * Updates the Inspector.
 * @param event Object the original event which evoked the update.
 * @return boolean return code.
 */
public boolean update(Object event) {
	// Before a workshop is attached there is nothing to refresh.
	if (m_pjEnergy == null)
		return true;
	return super.update(event);
}
/**
 * Creates the info panel using PsPanel, a subclass of Panel.
 */
public void init() {
	super.init();
	setTitle(PsConfig.getMessage(54007));

	m_pMinimizer = new PsPanel();
	add(m_pMinimizer);
	
}
}
