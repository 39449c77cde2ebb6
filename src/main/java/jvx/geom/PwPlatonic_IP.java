/*
 * Shows the solid names from PwPlatonic in a single-selection list and keeps the list matched to
 * the workshop's solid type. Picking an entry sends its index to the workshop, recomputes it and
 * sends an update. A workshop update copies the type back into the list. setParent must run before
 * either handler, because both use the parent it stores.
 */
package jvx.geom;

import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

public class PwPlatonic_IP extends PjWorkshop_IP implements ItemListener {

	protected List m_lSolid;
	protected PwPlatonic m_pwPlatonic;
	
	/**	
	 * Platonic solid interface panel.
	 */
	public PwPlatonic_IP()  {
		setTitle(PsConfig.getMessage(54135));
		// Eight visible rows with single selection, so getSelectedIndex gives one index, or -1
		// when nothing is selected.
		m_lSolid = new List(8,false);
		m_lSolid.addItemListener(this);
		add(m_lSolid);
		// return if inherited instance
		if (getClass() != PwPlatonic_IP.class)
			return;
		init();
	}

	/**	
	 * Initialization.
	 */
	public void init()  {
		super.init();
	}

	/**
	 * Get information text of IP.
	 */
	public String getNotice() {
		return PsConfig.getMessage(58032) 
			+ PsConfig.getMessage(51010) 
			+ PsConfig.getMessage(58033);
	}

	/**	
	 * Set parent and connect with project and geometry.
	 */
	public void setParent(PsUpdateIf parent)  {
		super.setParent(parent);
		m_pwPlatonic = (PwPlatonic)parent;
		// fill options.
		m_lSolid.removeAll();
		for (int i=0; i<PwPlatonic.m_solidName.length; i++)
			m_lSolid.add(PwPlatonic.m_solidName[i]);
	}
	/**	
	 * Update interface panel if other child updates.
	 */
	public boolean update(Object event) {
		if (event == m_pwPlatonic) {
			int type = m_pwPlatonic.getSolidType();
			// Selecting only on a mismatch leaves the list alone when it already shows the current
			// type.
			if (type != m_lSolid.getSelectedIndex())
				m_lSolid.select(type);
			return true;
		}
		return super.update(event);
	}
	/**	
	 * Handle list events.
	 */
	public void itemStateChanged(ItemEvent e){
		if (e.getSource() == m_lSolid) {
			int sel = m_lSolid.getSelectedIndex();
			// The type is set before compute and the update comes after it, so listeners get the
			// new solid.
			m_pwPlatonic.setSolidType(sel);
			m_pwPlatonic.compute();
			m_pwPlatonic.update(null);
		}
	}
}
