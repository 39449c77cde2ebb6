package jvx.geom;

import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

public class PwBoundary_IP extends PjWorkshop_IP implements ItemListener {


/**
 *  GUI components
 */
/** Reference to workshop. */
protected PwBoundary 	m_pwBoundary;
/** Checkboxes */
protected Checkbox		m_cMakeConstraints;

/** Slider Panel */
protected PsPanel		m_pSlider;

/**
 * Create the Graphical part of the interactive panel.
 */
public PwBoundary_IP()
{
	if (this.getClass() == PwBoundary_IP.class)
		init();
}
/** Init - called immediately after the constructor 
 */
public void init() {
	super.init();
	setTitle(PsConfig.getMessage(54050));
	// Panel for slider
	m_pSlider 	= new PsPanel();
	m_pSlider.addSubTitle(PsConfig.getMessage(54049));
	this.add( m_pSlider);
	Panel p = new Panel( new GridLayout( 1,1));
	m_cMakeConstraints 	= new Checkbox( PsConfig.getMessage(54048), true);
	m_cMakeConstraints.addItemListener( this);
	p.add( m_cMakeConstraints);
	this.add( p);
}
public String getNotice() {
	return PsConfig.getMessage(58024);
}

public Dimension getDialogSize() {
	return new Dimension( 400, 350);
}
/**
 * Sets the Parent of the Interaction panel and adds the inspectors of its parameters.
 */
public void setParent( PsUpdateIf parent) {
	super.setParent( parent);
	m_pwBoundary = (PwBoundary)parent;
	m_pSlider.removeAll();
	m_pSlider.add( ((PsObject)m_pwBoundary.m_cornerAngle).newInspector( "_IP"));
	m_pSlider.addLine( 1);
	m_pSlider.add( ((PsObject)m_pwBoundary.m_lineTol).newInspector( "_IP"));
	m_pSlider.add( ((PsObject)m_pwBoundary.m_planeTol).newInspector( "_IP"));
	this.validate();
}

/** 
 * Update gui components with actual values from object.
 * @param 	source 	geometry object containing changes.
 */
public boolean update(Object source) {
	if (m_pwBoundary == null) return false;
	if( m_pwBoundary == source) {
		PsPanel.setState(m_cMakeConstraints, m_pwBoundary.isEnabledMakeConstraints());
		return super.update( source);
	}
	return super.update(source);
}


/** Method to handle changes in Checkboxes.
 */
public void itemStateChanged(ItemEvent e) {
	if (e.getSource() == m_cMakeConstraints) {
			m_pwBoundary.setEnabledMakeConstraints(m_cMakeConstraints.getState());
			return;
	} 
}

	static Class class$ (String name) {
		try  {
			return Class.forName( name);
		} catch( ClassNotFoundException e) {
			throw new NoClassDefFoundError( e.getMessage());
		}
	}

}
