/*
 * Builds an inspector with two radio checkboxes for a rectangular or polar domain type, and a
 * sub-panel that holds the domain descriptor's own inspector. setParent binds m_domain and must
 * run before update or item events. update copies the domain type into the radio group: type 0
 * selects Rect, any other value selects Polar. Picking a box sets type 0 or 1, recomputes the
 * domain, rebuilds the descriptor inspector and then notifies the domain.
 */
package jvx.surface;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Inspector panel for PgDomain class.
 */

public class PgDomain_CP extends PsPanel implements ItemListener {

	protected PgDomain m_domain;	
	protected PsPanel m_pDomainType;
	protected Checkbox m_cRect, m_cPolar;
	protected CheckboxGroup gColorMode;

	protected Panel m_pDescr;	

/** 
 * Default constructor.
 */
public PgDomain_CP() {
	super();
	// A subclass instance skips init here.
	if (getClass() == PgDomain_CP.class)
		this.init();
}

public void init() {
	super.init();
	this.setInsetSize(4);
	this.addTitle("");
	
	m_pDomainType = new PsPanel(new GridLayout(1,2));
	m_pDomainType.addSubTitle(PsConfig.getMessage(true, 50000, "Type"));
	Panel pp = new Panel(new GridLayout(1,2));
	gColorMode = new CheckboxGroup();
	m_cRect = new Checkbox(PsConfig.getMessage(true, 50000, "Rect"), gColorMode, true);
	m_cRect.addItemListener(this);
	pp.add(m_cRect);
	m_cPolar = new Checkbox(PsConfig.getMessage(true, 50000, "Polar"), gColorMode, false);
	m_cPolar.addItemListener(this);
	pp.add(m_cPolar);
	m_pDomainType.add(pp);
	this.add(m_pDomainType);
	
	m_pDescr = new Panel(new GridLayout(1,1));
	this.add(m_pDescr);
}

public void setParent(PsUpdateIf parent)  {
	super.setParent(parent);
	// Any parent other than a PgDomain throws ClassCastException.
	m_domain = (PgDomain) parent;
	// add descriptor inspector
	m_pDescr.removeAll();
	if (m_domain.m_descr != null) {
		this.m_pDescr.add(((PsObject) m_domain.m_descr).assureInspector("Info", "_IP"));
	}
}

public boolean update(Object source) {
	if (m_domain == null) {
		PsDebug.warning("missing domain");
		// Still reports the update as handled, so nothing reaches the superclass.
		return true;
	}
	if (source == m_domain) {
		this.setTitle(PsConfig.getMessage(51054)+" "+m_domain.getName());
		
		if (m_domain.getDomainType() == 0) 
			this.gColorMode.setSelectedCheckbox(this.m_cRect);
		else this.gColorMode.setSelectedCheckbox(m_cPolar);
		return true;
	}
	return super.update(source);
}

public void itemStateChanged(ItemEvent e) {
	Object source = e.getSource();
	if (source == m_cRect)
			m_domain.setDomainType(0);
	else if (source == m_cPolar)  
			m_domain.setDomainType(1); 
	// reinitialize domain
	m_domain.compute();
	
	// reset info of new computed domain
	m_pDescr.removeAll();
	if (m_domain.m_descr != null) {
		this.m_pDescr.add(((PsObject) m_domain.m_descr).assureInspector("Info", "_IP"));
		// Lays out the newly added inspector inside a panel that is already shown.
		this.m_pDescr.validate();
	}
	// Passes this panel as the source so the domain can tell where the change came from.
	m_domain.update(this);
}

}
