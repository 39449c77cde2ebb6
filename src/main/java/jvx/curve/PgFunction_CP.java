package jvx.curve;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

public class PgFunction_CP		extends		PsPanel {
	
	protected	PgFunction	m_fun;

/**
* Default constructor.
*/public PgFunction_CP() {
	if (getClass() == PgFunction_CP.class)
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

	m_fun = (PgFunction)parent;
	// Variables holding a function.
	PsObject fun = (PsObject)m_fun.m_function;
	if (fun == null) {
		PsDebug.warning("missing instance variable in parmSurface.");
		return;
	}
	setTitle(PsConfig.getMessage(51054)+" "+m_fun.getName());
	PsPanel pYY = new PsPanel();
	PsPanel pi  = new PsPanel();
	pi.addTitle(PsConfig.getMessage(51055));
	pi.add(m_fun.m_uMin.newInspector("_IP"));
	pi.add(m_fun.m_uMax.newInspector("_IP"));
	pi.add(m_fun.m_numPoints.newInspector("_IP"));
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
	if (m_fun == null) {
		PsDebug.warning("missing parmSurface");
		return true;
	}
	if (event == m_fun){
		setTitle(PsConfig.getMessage(51054)+" "+m_fun.getName());
		return true;
	}
	return super.update(event);
}
}
