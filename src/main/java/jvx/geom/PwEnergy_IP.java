package jvx.geom;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Interface panel with a panel for setting parameters of the energy minimizer.
 * 
 * @see		jvx.geom.PwEnergy
 * 
 */
public class PwEnergy_IP extends PjWorkshop_IP implements ContainerListener {
	/**
	 * Associated PwEnergy
	 */
	protected PwEnergy m_pjEnergy;
	/**
	 * Panel for minimizer parameters.
	 */
	protected PsPanel m_pMinimizer;
	/**
	 * PwEnergy_IP constructor.
	 */
	public PwEnergy_IP() {
		// initialize only on instantiation of this class not a derived class.
		if(getClass() == PwEnergy_IP.class) 
			init();
	}
	/**
	 * Initializes this interface panel.
	 */ 
	public void init() {
		super.init();
		setTitle(PsConfig.getMessage(54007));
		// panel for Minimizer parameters.
		m_pMinimizer = new PsPanel();
		add(m_pMinimizer);
	}
	
	/** Set associated PwEnergy */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pjEnergy = (PwEnergy)parent;
		
		m_pMinimizer.removeAll();
		Container c = ((PsObject) m_pjEnergy.m_minimizer).getInfoPanel();
		m_pMinimizer.add(c);
		// Register as listener to react, if subinterfaces change.
		c.addContainerListener(this);
	}
	/**
	 * Update method called, if associated PwEnergy changes
	 * its state.
	 */
	public boolean update(Object event)
	{
	// avoid to execute update method, if no PwEnergy stored.
		if(m_pjEnergy == null)
			return true;
		return super.update(event);
	}

	/**
	 * Get Notice string for this user dialog.
	 */
	public String getNotice() {
		return PsConfig.getMessage(54008);
	}
	/**	Get desired dialog size.
	 * 	@return size of the dialog.
	 */
	public Dimension getDialogSize()	{
		return new Dimension(400, 650);
	}
	/**	Get desired dialog buttons.
	 * 	@return bit mask of the dialog buttons, with an additional button.
	 */
	protected int getDialogButtons()	{
		return super.getDialogButtons() | 8;
	}	
	// ////////////////////////////////////////////////////////////////
	//		Interface ContainerListener
	// ////////////////////////////////////////////////////////////////	
	/**	This method is executed, if a new component is added to a container
	 * 	listened to.
	 * 	@param e container event.
	 */
	public void componentAdded(ContainerEvent e) {
		validate();
	}
	/**	This method is executed, if a component is removed from a container
	 * 	listened to.
	 * 	@param e container event.
	 */
	public void componentRemoved(ContainerEvent e) {
		validate();
	}
}
