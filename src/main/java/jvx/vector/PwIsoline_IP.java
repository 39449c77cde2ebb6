/*
 * Info panel for the isoline workshop: it offers four radio checkboxes for the range mode and a
 * panel of sliders, and keeps both in step with the workshop. setParent fills the slider panel
 * with inspectors for the workshop's main, min, max and discretization values. update selects the
 * checkbox that matches the workshop's range type, and itemStateChanged writes the chosen type
 * back and triggers a recompute. init must run before setParent, because setParent uses m_pSlider.
 */
package jvx.vector;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
* PwIsoline_IP is the info panel of the workshop PwIsoline.
*/
public class PwIsoline_IP extends PjWorkshop_IP 
								implements ItemListener {

	/**
	 * Reference to the workshop.
	 */
	protected PwIsoline		m_pwIsoline;

	protected PsPanel		m_pSlider;
	protected Panel			m_pCheckb;
	protected CheckboxGroup	m_cbg;
	protected Checkbox		m_cSmaller, m_cEqual, m_cBigger, m_cAll;

/**
* Constructor.
*/
public PwIsoline_IP () {

	// The class check keeps init from running here for subclasses, so they must call it
	// themselves.
	if (getClass() == PwIsoline_IP.class)
		init();
}

/**
* Initialize this panel.
*/
public void init() {

	super.init();
	setTitle(PsConfig.getMessage(54514));

	m_pCheckb= new Panel();
	m_cbg	 = new CheckboxGroup();
	m_cSmaller = new Checkbox("<=",m_cbg,false);
	m_cSmaller.addItemListener(this);
	m_pCheckb.add(m_cSmaller);
	// The "=" box starts selected, matching RANGE_MAJOR, which the workshop's init sets as its
	// range.
	m_cEqual = new Checkbox("=",m_cbg,true);
	m_cEqual.addItemListener(this);
	m_pCheckb.add(m_cEqual);
	m_cBigger = new Checkbox(">=",m_cbg,false);
	m_cBigger.addItemListener(this);
	m_pCheckb.add(m_cBigger);
	m_cAll = new Checkbox(PsConfig.getMessage(54142),m_cbg,false);
	m_cAll.addItemListener(this);
	m_pCheckb.add(m_cAll);
	add(m_pCheckb);
	m_pSlider = new PsPanel();
	add(m_pSlider);

}

public String getNotice()					{ return PsConfig.getMessage(54518); }
public Dimension getDialogSize()			{ return new Dimension(400, 650); }	
protected int getDialogButtons()			{ return super.getDialogButtons() | 8; }

public void setParent( PsUpdateIf parent) {

	super.setParent(parent);
	m_pwIsoline = (PwIsoline)parent;
	// Clearing first keeps repeated setParent calls from stacking duplicate slider inspectors.
	m_pSlider.removeAll();

	m_pSlider.add(m_pwIsoline.m_mainLevel.newInspector("_IP"));
	m_pSlider.add(m_pwIsoline.m_minLevel.newInspector("_IP"));
	m_pSlider.add(m_pwIsoline.m_maxLevel.newInspector("_IP"));
	m_pSlider.add(m_pwIsoline.m_discr.newInspector("_IP"));
	
	validate();
}

public boolean update(Object event) {

	int type;

	if (event == null)
		return false;

	if (event == m_pwIsoline){
		 type = m_pwIsoline.getRangeType();
		// A range value outside the four constants leaves the selection unchanged, yet the method
		// still reports true.
		if( type == PwIsoline.RANGE_MAJOR)
			m_cbg.setSelectedCheckbox(m_cEqual);
		else if( type == PwIsoline.RANGE_LOWER)
			m_cbg.setSelectedCheckbox(m_cSmaller);
		else if( type == PwIsoline.RANGE_HIGHER)
			m_cbg.setSelectedCheckbox(m_cBigger);
		else if( type == PwIsoline.RANGE_FULL)
			m_cbg.setSelectedCheckbox(m_cAll);
		return true;
	}

	return super.update(event);
}

public void itemStateChanged(ItemEvent e) {
	
	Object source = e.getSource();

	if(source == m_cEqual) {
		// A checkbox losing its selection also fires an event; the early return keeps that from
		// resetting the range type.
		if( m_cEqual.getState()) {
			m_pwIsoline.setRangeType(PwIsoline.RANGE_MAJOR);
		}
		else return;
	} else if (source == m_cSmaller) {
		if( m_cSmaller.getState()) {
			m_pwIsoline.setRangeType(PwIsoline.RANGE_LOWER);
		}
		else return;
	} else if (source == m_cBigger) {
		if( m_cBigger.getState()) {
			m_pwIsoline.setRangeType(PwIsoline.RANGE_HIGHER);
		}
		else return;
	} else if (source == m_cAll) {
		if( m_cAll.getState()) {
			m_pwIsoline.setRangeType(PwIsoline.RANGE_FULL);
		}
		else return;
	} else
		return;
	// Passing m_mainLevel as the event makes the workshop recompute its levels and isolines, then
	// refresh itself.
	m_pwIsoline.update(m_pwIsoline.m_mainLevel);
}

}
