package jvx.geom;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Control panel for the parametric curve PgParmCurve.
 * */
public class PgParmCurve_CP extends PsPanel {
/**
 * Parametric curve, instance of PgParmCurve.
 */
protected PgParmCurve m_parmCurve;
/**
 * Constructs the control panel.
 */
public PgParmCurve_CP() {
	// Subclasses call init themselves, so it runs only once.
	if (this.getClass() == PgParmCurve_CP.class)
		this.init();
}
/**
 * Sets the parametric curve.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	// Parent must be a PgParmCurve; any other type fails on this cast.
	m_parmCurve = (PgParmCurve)parent;
	PsObject function = m_parmCurve.m_function;
	// Without a function there is nothing to inspect, so the panel is left without content.
	if (m_parmCurve.m_function == null) {
		PsDebug.warning("missing instance variable in parmSurface.");
		return;
	}
	this.setTitle(PsConfig.getMessage(51054)+
									" "+m_parmCurve.getName());
	PsPanel rightPart;
				
	PsPanel leftPart = new PsPanel();
		
	rightPart = new PsPanel();
	rightPart.addTitle(PsConfig.getMessage(51055));
	rightPart.add(m_parmCurve.m_uMin.newInspector("_IP"));
	rightPart.add(m_parmCurve.m_uMax.newInspector("_IP"));
	rightPart.add(m_parmCurve.m_numPoints.newInspector("_IP"));
	leftPart.add(rightPart);
	leftPart.addLine(1);
	leftPart.add(function.newInspector("_IP"));
	add(leftPart);
	validate();
}
/**
 * Update Method. Is called, if instance which calls this control panel
 * send an update message.
 * @param event Object update event.
 * @return boolean return code of update event.
 */
public boolean update(Object event) {
	if (m_parmCurve == null) {
		PsDebug.warning("missing parmSurface");
		return true;
	}
	// Only a change of the curve itself retitles the panel, so a renamed curve shows its new name.
	if (event == m_parmCurve) {
		this.setTitle(PsConfig.getMessage(51054)+
							  " "+m_parmCurve.getName());
	} else
		return super.update(event);

	return true;
}
/**
 * Initializes the control panel.
 */
public void init() {
	super.init();
	setInsetSize(2);
	setBorderType(1);
	this.addTitle("");
}
}
