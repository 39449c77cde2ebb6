package jvx.curve;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMultiLineLabel;

/**
* This class implements the inspector or control panel class for instances of the
* class PgTube. It is used for the graphical user interface for input of tube
* parameters.
* @see PgTube
*/public class PgTube_CP extends PsPanel implements ItemListener {
	/*
	 * Inspected object. 
	 */
	protected PgTube			m_tube;

	/*
	 * Panel for tube variables.
	 */
	protected PsPanel m_pTube;


	protected	Button		m_bReset;
	protected	Checkbox	m_cStartArrow, m_cEndArrow, m_cInduceColors;

/**
* Default Constructor.
*/
public PgTube_CP() {
	if (getClass() == PgTube_CP.class)
			init();
}
/**
* Initialization method.
* Creates the graphical interface elements.
* Strings are obtained from the PsConfig Object.
*/
public void init() {
	super.init();
	setInsetSize(4);

	PsPanel pPlay = new PsPanel(new GridLayout(1,2));
	pPlay.addTitle(PsConfig.getMessage(54005));
	
	m_cInduceColors	= new Checkbox(PsConfig.getMessage(54345));
	m_cInduceColors.addItemListener(this);
	pPlay.add(m_cInduceColors);
	add(pPlay);
	
	// Panel for tube data.
	m_pTube  = new PsPanel();
	add(m_pTube);


}

//////////////////////////////////////////////////////////////////////
//				Methods for data inspections						//
//////////////////////////////////////////////////////////////////////
/**
* Set geometry to be inspected, also add its panels to inspector.
* @param tube inspected tube to be inspected.
*/
public void setParent(PsUpdateIf tube) {
	super.setParent(tube);
	m_tube = (PgTube)tube;
	m_pTube.removeAll();		// Free variables panels.
	m_pTube.add(m_tube.getDiscr().getInfoPanel());
	m_pTube.add(m_tube.getThickness().getInfoPanel());

	// Add arrow options.
	if (m_tube.isEnabledArrowPanel()) {
		PsPanel pArrow	= new PsPanel();
		pArrow.addTitle("Arrows");
		m_cStartArrow	= new Checkbox(PsConfig.getMessage(54034));
		m_cEndArrow		= new Checkbox(PsConfig.getMessage(54295));
		m_cStartArrow.addItemListener(this);
		m_cEndArrow.addItemListener(this);
		Panel p = new Panel(new GridLayout(1,3));
		pArrow.add(new PsMultiLineLabel(PsConfig.getMessage(54296)));
		p.add(new Label(PsConfig.getMessage(54297)));
		p.add(m_cStartArrow);
		p.add(m_cEndArrow);
		pArrow.add(p);
		pArrow.add(m_tube.getArrowThickness().getInfoPanel());
		pArrow.add(m_tube.getArrowLength().getInfoPanel());
		m_pTube.add(pArrow);
	}

	validate();
}


//////////////////////////////////////////////////////////////////////
//				Methods for event processing						//
//////////////////////////////////////////////////////////////////////


/**
* Response method for updates of the inspected geometry. Used to update
* corresponding GUI such as checkbox states.
*/
public boolean update(Object event) {
	if (event == m_tube) {
		PsPanel.setState(m_cInduceColors,	m_tube.isEnabledInduceColors());
		if (m_cStartArrow != null) {
			PsPanel.setState(m_cStartArrow, m_tube.isEnabledStartArrow());
		}
		if (m_cEndArrow != null) {
			PsPanel.setState(m_cEndArrow, m_tube.isEnabledEndArrow());
		}
		PsPanel.setEnabled(this, m_tube.isEnabled());
		return true;
	}
	return super.update(event);
}

/**
* Set the enabled state of the panel and its checkboxes.
*/
public void setEnabled(boolean state) {
	super.setEnabled(state);
	PsPanel.setEnabled(m_cInduceColors, state);
	if (m_tube.m_elementSet == null) {
		if (m_cStartArrow != null) {
			PsPanel.setEnabled(m_cStartArrow, state);
		}
		if (m_cEndArrow != null) {
			PsPanel.setEnabled(m_cEndArrow, state);
		}
	}
}
/**
* This method handles all immediate actions.
* It is called when a checkbox is changed.
* @param	event	Event of the interaction element causing the action.
*/
public void itemStateChanged(ItemEvent event) {
	Object arrow = event.getSource();
	if (arrow == null || m_tube == null) return;
	if (arrow == m_cStartArrow) {
		m_tube.setEnabledStartArrow(m_cStartArrow.getState());
		m_tube.computeTube();
		m_tube.update(m_tube);
	} else if (arrow == m_cEndArrow) {
		m_tube.setEnabledEndArrow(m_cEndArrow.getState());
		m_tube.computeTube();
		m_tube.update(m_tube);
	} else if (arrow == m_cInduceColors) {
		m_tube.setEnabledInduceColors(m_cInduceColors.getState());
		m_tube.computeTube();
		m_tube.update(m_tube);
	}
}
}
