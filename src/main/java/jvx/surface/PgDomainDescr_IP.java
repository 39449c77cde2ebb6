package jvx.surface;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
* Panel to inspect a rectangular domain description. Combines an
* inspector for the basic attributes of the domain, i.e.
* m_uMin, m_vMin, m_uMax, m_vMax and the number of lines, with checkboxes
* to show only a single u or v line.
*/

public class PgDomainDescr_IP extends PsPanel
					implements ActionListener, ItemListener {
  /** Parent object.
   */
  protected PgDomainDescr	m_descr;

  /** Checkbox to show only a single u line.
   */
  protected Checkbox     	m_cULink;

  /** Checkbox to show only a single v line.
   */
  protected Checkbox     	m_cVLink;

  /** Panel containing the descriptor inspector.
   */
  protected Panel         	m_pBounds;

   /** Label for information.
    */
  protected Label         	m_lULines;
  
  /** TextField for information.
   */
  protected TextField		m_tULines;

  /** Label for information
   */
  protected Label           m_lVLines;

  /** TextField for information.
   */
  protected TextField		m_tVLines;

  /** Resets the attribute values as defined in the init() of parent to default values.
   */
  protected Button        	m_bReset;


/** Initialize top level container.
 */
public void init() {
   	super.init();
	setInsetSize(2);

	// Create checkbox panel with grid layout.
   	Panel pFlags = new Panel(new GridLayout(1,2));
	add(pFlags);

	m_cULink = new Checkbox(PsConfig.getMessage(51071));
	m_cULink.addItemListener(this);
	pFlags.add(m_cULink);
	m_cVLink = new Checkbox(PsConfig.getMessage(51072));
	m_cVLink.addItemListener(this);
	pFlags.add(m_cVLink);

	m_pBounds = new Panel(new GridLayout(6,1));
	add(m_pBounds);

	Panel pControl = new Panel(new FlowLayout(FlowLayout.CENTER));
	m_bReset = new Button(PsConfig.getMessage(54015));
	m_bReset.addActionListener(this);
	pControl.add(m_bReset);
	add(pControl);
}
public PgDomainDescr_IP() {
  if (getClass() == PgDomainDescr_IP.class)
	init  ();
}
/** Set parent descriptor. Binds the inspectors for the variables to panels.
 * @param pui PgDomainDescr whose variables should be inspected with this panel.
 */
public void setParent(PsUpdateIf pui) {
	super.setParent(pui);
	m_descr = (PgDomainDescr)pui;

	// Update bound inspectors.
	m_pBounds.removeAll();
   	m_pBounds.add(m_descr.m_uMin.newInspector("_IP"));
   	m_pBounds.add(m_descr.m_uMax.newInspector("_IP"));
	m_pBounds.add(m_descr.m_vMin.newInspector("_IP"));
	m_pBounds.add(m_descr.m_vMax.newInspector("_IP"));
	m_pBounds.add(m_descr.m_numULines.newInspector("_IP"));
	m_pBounds.add(m_descr.m_numVLines.newInspector("_IP"));
}

/** Update method called when a domain object has changed.
 * @param  pui originator of update.
 */
public boolean update(Object pui) {
	if (m_descr==null) {
		PsDebug.warning("missing domain");
		return true;
	}
	if (pui == m_descr) {
		// Update whether lines drawn as curve.
	   	setState(m_cULink, m_descr.isShowingULine());
	   	setState(m_cVLink, m_descr.isShowingVLine());
		return true;
	}
	return super.update(pui);
}
public void actionPerformed(ActionEvent event) {
	// Catch no parent.
	if (m_descr == null) return;

	if ( event.getSource() == m_bReset) {
		// Reset values.
		m_descr.init();
		update(m_descr);
		m_descr.update(m_descr);
	}
}
public void itemStateChanged(ItemEvent e) {
	if (m_descr == null) return;
	Object source = e.getSource();
	if  (source == m_cULink) {
		m_descr.showULine(m_cULink.getState());
	  	m_descr.update(m_descr);
	}else if (source == m_cVLink) {
		m_descr.showVLine(m_cVLink.getState());
	  	m_descr.update(m_descr);
	}
}
}
