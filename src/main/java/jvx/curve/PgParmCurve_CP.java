package jvx.curve;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

public class PgParmCurve_CP		extends		PsPanel {
	
	protected	PgParmCurve	m_parmCurve;

/**
* Default constructor.
*/public PgParmCurve_CP() {
	if (getClass() == PgParmCurve_CP.class)
			init();
}
/**
* General user initialization method.
*/
public void init() {
	super.init();
	setInsetSize(4);
	setBorderType(1);
	addTitle("");
}
/**
* Set geometry to be inspected.
*/
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);

	m_parmCurve = (PgParmCurve)parent;
	// Variables holding a function.
	PsObject fun = (PsObject)m_parmCurve.m_function;
	if (m_parmCurve.m_function == null) {
		PsDebug.warning("missing instance variable in parmSurface.");
		return;
	}
	setTitle(PsConfig.getMessage(51054)+" "+m_parmCurve.getName());
	PsPanel pYY = new PsPanel();
	PsPanel pi  = new PsPanel();
	pi.addTitle(PsConfig.getMessage(51055));
	pi.add(m_parmCurve.m_uMin.newInspector("_IP"));
	pi.add(m_parmCurve.m_uMax.newInspector("_IP"));
	pi.add(m_parmCurve.m_numPoints.newInspector("_IP"));
	pYY.add(pi);
	pYY.addLine(1);
	pYY.add(fun.newInspector("_IP"));
	add(pYY);
	validate();
}


/**
* Message response method of inspector for inspected object
* perform action if message handler is inspected object (sent by notify)
* otherwise the update is passed to the base class.
*/
public boolean update(Object event) {
	if (m_parmCurve == null) {
		PsDebug.warning("missing parmSurface");
		return true;
	}
	if (event == m_parmCurve){
		setTitle(PsConfig.getMessage(51054)+" "+m_parmCurve.getName());
		return true;
	}
	return super.update(event);
}
}
