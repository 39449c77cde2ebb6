package jvx.numeric;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridLayout;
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
* InfoPanel for PnBandEigenSolver.
*/

public class PnBandEigenSolver_IP extends	PsPanel 
				implements ActionListener, ItemListener {

// Members 
/** Handle to doer class. */
protected PnBandEigenSolver 	m_solver;

/** Field for Shift-Value. */
protected TextField 	m_tShift;
/** Chechbox group for flags. */
protected CheckboxGroup	m_gShift;
/** Checkbox for ascending. */
protected Checkbox 	    m_cAscending;
/** Checkbox for descending. */
protected Checkbox 	    m_cDescending;
/** TexField for eigenvalue count. */
protected TextField		m_tNumEV;
/** TexField for stepsize. */
protected TextField		m_tStepSize;
/** Checkbox for recheck options. */
protected Checkbox		m_checkquali;

//_____________________________________________________________________________
// constructors

/**
* Constructor for PnBandEigenSolver_IP.
*/
public PnBandEigenSolver_IP() {
	super();
	if (this.getClass() == PnBandEigenSolver_IP.class)
		init();
}

//_____________________________________________________________________________
// public methods

/** 
* Initializes GUI.
*/ 
public void init() {
	super.init();
	
	PsPanel panel = new PsPanel();
	m_tShift = new TextField(8);
	m_tShift.addActionListener(this);
	panel.addLabelComponent(	 
		PsConfig.getMessage(true, 54000, "Shift"), m_tShift);

	// Add checkboxes.
	Panel group = new Panel(new GridLayout(1,2));
	panel.add(group);
	m_gShift = new CheckboxGroup();
	m_cAscending = new Checkbox(
		PsConfig.getMessage(true, 54000, "Ascending"), m_gShift, true);
	m_cAscending.addItemListener(this);
	group.add(m_cAscending);
	m_cDescending = new Checkbox(
		PsConfig.getMessage(true, 54000, "Descending"), m_gShift, false);
	m_cDescending.addItemListener(this);
	group.add(m_cDescending);
	// Add Number of Eigenvectors.
	m_tNumEV = new TextField(8);
	m_tNumEV.addActionListener(this);
	panel.addLabelComponent(	 
		PsConfig.getMessage(true, 54000, "Count"), m_tNumEV);
	// Add Stepsize field.
	m_tStepSize = new TextField(8);
	m_tStepSize.addActionListener(this);
	panel.addLabelComponent(	 
		PsConfig.getMessage(true, 54000, "Stepsize"), m_tStepSize);
	// Add recheck checkbox.
	m_checkquali = new Checkbox(
		PsConfig.getMessage(true, 54000, "Check Quality of Results"));
	m_checkquali.addItemListener(this);
	panel.add(m_checkquali);
	
	add(panel);
}

/** 
* Stores reference to Parent user interface object.
* @param pui Parent reference.
*/ 
public void setParent(PsUpdateIf pui) {
	super.setParent(pui);
	m_solver = (PnBandEigenSolver)pui;
	m_checkquali.setState(m_solver.isCheckResults());
	validate();
}

/** 
* Handle update events from parent.
*@param event Source who has changed.
*/
public boolean update(Object event) { 
	if (event != null && event == m_solver) {
		setText(	m_tShift,	String.valueOf(m_solver.getShift()));
		setText(	m_tNumEV,	String.valueOf(m_solver.getCount()));
		setText(	m_tStepSize,String.valueOf(m_solver.getStepsize()));
		setState(m_cAscending,				m_solver.isAscending());
		setState(m_cDescending,				!m_solver.isAscending());
	}
	return super.update(event);
}


//*****************************************************************************
// Handle events from GUI.                                                    *
//*****************************************************************************

/** 
* Any ActionEvent will be handled here.
* @param event The ActionEvent.
*/
public void actionPerformed(ActionEvent event) {
	if (m_solver == null) return;
	Object source = event.getSource();

	if (source == m_tShift) {
		try { 
			double g = (new Double(m_tShift.getText())).doubleValue();
			m_solver.setShift(g);
		} catch (NumberFormatException e){ 
			PsDebug.warning("wrong format = "+m_tShift.getText(),this);
		}
	} else if (source == m_tNumEV) {
		try { 
			m_solver.setCount(Integer.parseInt(m_tNumEV.getText()));
		} catch (NumberFormatException e) { 
			PsDebug.warning("wrong format = "+m_tNumEV.getText(),this);
		}
	} else if (source == m_tStepSize) {
		try { 
			m_solver.setStepsize(Integer.parseInt(m_tStepSize.getText()));
		} catch (NumberFormatException e) { 
			PsDebug.warning("wrong format = "+m_tStepSize.getText(),this);
		}
	}
	// Update enclosing window.
	super.m_parent.update(super.m_parent);
}



/** 
* Any ItemEvent will be handled here.
*@param event Source who has changed.
*/
public void itemStateChanged(ItemEvent event) {
	if (m_solver == null) return;
	Object source = event.getSource();
	if (source == null) return;
	// Check checkboxes.
	if (source == m_cAscending || source == m_cDescending) {
		m_solver.setAscending(m_cAscending.getState());
		super.m_parent.update(super.m_parent);
		return;
	}
	if (source == m_checkquali) {
		m_solver.setCheckResults(m_checkquali.getState());
		return;
	}

}
}
