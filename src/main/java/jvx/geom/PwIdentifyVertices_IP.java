/*
 * Lets the user choose a weld distance, either as a percentage of the geometry's diameter or as an
 * absolute length, and passes it to the PwIdentify parent. Each change of the slider reaches
 * update, which turns the value into an absolute distance, calls markVertices with it and
 * refreshes the parent. The identify button calls identifyVertices, then clears the marks.
 * setParent must run before the slider is used, because it stores the parent and the diameter that
 * every conversion relies on.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_IP;

/**
* User Interface to identify vertices by weld epsilon value.
*/
public class PwIdentifyVertices_IP	extends PjWorkshop_IP
								implements ItemListener
{

 /**
 * Clean mesh project and geometry to modify.
 */
protected PwIdentify	 		m_pjCleanMesh;

/**
* Button triggering identification.
*/
protected Button 			m_bIdentify;
/**
 * Weld tolerance shown in the slider: a percent of m_diam while m_bUsePercentValue is true, an
 * absolute length otherwise.
 */
protected PuDouble   		m_eps;
protected Checkbox			m_cPercent;
protected Checkbox			m_cAbsolute;
/**
 * Diameter of the parent's geometry, read once in setParent; it is the 100% reference for every
 * conversion between the two units.
 */
protected double			m_diam;
/**
 * Tracks the unit m_eps currently holds; it starts true to match the preselected percent checkbox.
 */
protected boolean			m_bUsePercentValue;


/**
 * Class object cached on first construction for the exact-class test in the constructor.
 */
static Class pwIdentifyVerticesClass;

public PwIdentifyVertices_IP() {
	setTitle(PsConfig.getMessage(54051));
	PsPanel panel;
	panel = new PsPanel(new GridLayout(1,2));
	CheckboxGroup group = new CheckboxGroup();
	m_cPercent	= new Checkbox(PsConfig.getMessage(54052), group, true);
	m_bUsePercentValue = true;
	m_cPercent.addItemListener(this);
	panel.add(m_cPercent);
	m_cAbsolute = new Checkbox(PsConfig.getMessage(54053), group, false);
	m_cAbsolute.addItemListener(this);
	panel.add(m_cAbsolute);
	add(panel);
	m_eps = new PuDouble(PsConfig.getMessage(54054), this);
	add(m_eps.getInfoPanel());	
	Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
	m_bIdentify= new Button(PsConfig.getMessage(54055));
	m_bIdentify.addActionListener(this);
	buttons.add(m_bIdentify);
	add(buttons);
	// init runs here only when the runtime class is exactly this one, so a subclass can finish its
	// own construction before it calls init.
	if (getClass() == (pwIdentifyVerticesClass == null ? (pwIdentifyVerticesClass = loadClass("jvx.geom.PwIdentifyVertices_IP")) : pwIdentifyVerticesClass))
		init();
}

public void init()	{
	super.init();
	// The defaults are percent values, matching the initial checkbox state: 0.01% of the diameter,
	// within a range of 0 to 1%.
	m_eps.setDefValue(0.01);
	m_eps.setDefBounds(0., 1., 0.01, 0.1);
	m_eps.init();
}

public String getNotice() {
	return PsConfig.getMessage(58025);
}

public Dimension getDialogSize() {
	return new Dimension(400,350);
}

protected int getDialogButtons() {
    return super.getDialogButtons() | 8;
}

/**
* Set reference to parent object.
*/
public void setParent(PsUpdateIf parent)	{
	super.setParent(parent);
	m_pjCleanMesh = (PwIdentify)parent;
	m_diam = ((PjWorkshop)m_pjCleanMesh).getGeometry().getDiameter();
	// Fires update(m_eps), so marks for the initial tolerance appear as soon as the panel is
	// attached.
	m_eps.update(m_eps);
}

/**
* Update things if some object has changed.
* @param source Object which has changed its state.
*/
public boolean update(Object source)	{
	if (source == m_eps)	{
		updateMarks();
		return ((PjWorkshop)m_pjCleanMesh).update(m_pjCleanMesh);
	}
	return super.update(source);
}

private void updateMarks()
{
	double eps = m_eps.getValue();
	// Example: a value of 0.5 with a diameter of 20 gives 0.5*20/100 = 0.1 as the absolute
	// distance.
	if (m_bUsePercentValue)
		eps *= m_diam/100;
	if (m_bUsePercentValue)
		m_pjCleanMesh.markVertices(eps);
	else
		m_pjCleanMesh.markVertices(eps);
}

public void itemStateChanged(ItemEvent e)	{
	Object source = e.getSource();
	if (source == m_cPercent) {
		// The guard skips rescaling when percent is selected again while already in percent mode.
		if (!m_bUsePercentValue) {
			// Absolute to percent: with a diameter of 20, an absolute 0.1 becomes 0.1*100/20 =
			// 0.5. Bounds and increments are scaled the same way, so the slider keeps the same
			// physical range.
			double val = m_eps.getValue()*100./m_diam;
			double min = m_eps.getMin()*100./m_diam;
			double max = m_eps.getMax()*100./m_diam;
			double ld  = m_eps.getLineIncr()*100./m_diam;
			double pg  = m_eps.getPageIncr()*100./m_diam;
			m_eps.setBounds(min, max, ld, pg);
			m_eps.setValue(val);
		}
		m_bUsePercentValue = true; 
	} else if (source == m_cAbsolute) {
		if (m_bUsePercentValue) {
			// Percent to absolute is the inverse scaling, applied only when leaving percent mode.
			double val = m_eps.getValue()*m_diam/100.;
			double min = m_eps.getMin()*m_diam/100.;
			double max = m_eps.getMax()*m_diam/100.;
			double ld  = m_eps.getLineIncr()*m_diam/100.;
			double pg  = m_eps.getPageIncr()*m_diam/100.;
			m_eps.setBounds(min, max, ld, pg);
			m_eps.setValue(val);
		}
		m_bUsePercentValue = false;
	}
}

public void actionPerformed(ActionEvent e)	{
	if (e.getSource() == m_bIdentify)	{
		// The percent case converts to an absolute distance with the same formula as updateMarks.
		if (m_cPercent.getState())
			m_pjCleanMesh.identifyVertices(m_eps.getValue()*m_diam/100);
		else
			m_pjCleanMesh.identifyVertices(m_eps.getValue());
		m_pjCleanMesh.removeMarks();
		((PjWorkshop)m_pjCleanMesh).update(m_pjCleanMesh);
	}
	else {
		super.actionPerformed(e);
		// After the superclass handles another dialog button, an event with this id recomputes the
		// marks from the current tolerance and refreshes the parent.
		if (e.getID() == 8) {
			updateMarks();
			((PjWorkshop)m_pjCleanMesh).update(m_pjCleanMesh);
		}
	}
}

/**
 * Wraps Class.forName and turns a missing class into the unchecked NoClassDefFoundError, so the
 * caching expression in the constructor needs no try block.
 */
static Class loadClass(String className) {
	try {
		return Class.forName(className);
	} catch(ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
}
}
