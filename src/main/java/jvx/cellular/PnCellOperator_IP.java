/*
 * Builds the control panel for a cellular operator and passes user input on to it. The constructor
 * lays out four subpanels: loop settings, two radio groups for rule and influence, a glider
 * checkbox, and four action buttons. Every listener dereferences m_cellOperator, which is only set
 * in setParent. That call also fills the editable fields from the operator's values. Button labels
 * double as run state: the operator button shows whether a run is active and the suspend button
 * shows whether it is paused. update() syncs these labels from the operator's thread, and
 * actionPerformed toggles them.
 */
package jvx.cellular;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of PnCellOperator.
 */

public class PnCellOperator_IP extends    PjWorkshop_IP 
							   implements ItemListener, TextListener {

	//	===================================================================
	// Attributes
	//	===================================================================
	protected Button m_bStep;
	protected Button m_bOperator;
	protected Button m_bSuspend;
	protected Button m_bClear;
	protected TextField m_tNumLoops;
	protected TextField m_tCurrLoop;
	protected TextField m_tSleep;
	/**
	 * Operator driven by this panel; it is null until setParent assigns it.
	 */
	protected PnCellOperator m_cellOperator;
	/**
	 * Each CheckboxGroup lets only one of its checkboxes be on, so rule and influence are each a
	 * single choice.
	 */
	protected CheckboxGroup m_gRule;
	protected Checkbox m_cLife;
	protected Checkbox m_cMajority;
	protected CheckboxGroup m_gInfluence;
	protected Checkbox m_cNeighbour;
	protected Checkbox m_cCorona;
	protected Checkbox m_cMarkGlider;
		
	//	===================================================================
	// Construction
	//	===================================================================
	/** 
	 * Constructor.
	 */
	public PnCellOperator_IP () {
		super();
		setTitle(PsConfig.getMessage(54021));
		Container comp;
		
		// make panel for loop settings.
		comp = new Panel(new GridLayout(3, 2));
		add(comp);
		comp.add(new Label(PsConfig.getMessage(54022)));
		m_tNumLoops = new TextField(8);
		m_tNumLoops.addTextListener(this);
		comp.add(m_tNumLoops);
		comp.add(new Label(PsConfig.getMessage(54023)));
		m_tCurrLoop = new TextField(8);
		// Display only; update() writes the operator's current loop here.
		m_tCurrLoop.setEditable(false);
		comp.add(m_tCurrLoop);
		comp.add(new Label(PsConfig.getMessage(54024)));
		m_tSleep = new TextField(8);
		m_tSleep.addTextListener(this);
		comp.add(m_tSleep);
		
		// make panel for type of rules 
		comp = new PsPanel(new GridLayout(2, 3));
		m_gRule = new CheckboxGroup();
		comp.add(new Label(PsConfig.getMessage(54025)));
		m_cLife = new Checkbox(PsConfig.getMessage(54026), m_gRule, true);
		m_cLife.addItemListener(this);
		comp.add(m_cLife);
		m_cMajority = new Checkbox(PsConfig.getMessage(54027), m_gRule, false);	
		m_cMajority.addItemListener(this);
		comp.add(m_cMajority);
		
		m_gInfluence = new CheckboxGroup();
		comp.add(new Label(PsConfig.getMessage(54028)));
		m_cNeighbour = new Checkbox(PsConfig.getMessage(54029), m_gInfluence, false);
		m_cNeighbour.addItemListener(this);
		comp.add(m_cNeighbour);
		m_cCorona = new Checkbox(PsConfig.getMessage(54030), m_gInfluence, true);
		m_cCorona.addItemListener(this);
		comp.add(m_cCorona);
		add(comp);
		
		// make panel for glider check box.
		comp = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_cMarkGlider = new Checkbox(PsConfig.getMessage(54031));
		m_cMarkGlider.addItemListener(this);
		comp.add(m_cMarkGlider);
		add(comp);
		
		// make panel for action buttons.
		comp = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bClear = new Button(PsConfig.getMessage(54032));
		m_bClear.addActionListener(this);
		comp.add(m_bClear);
		m_bStep = new Button(PsConfig.getMessage(54033));
		m_bStep.addActionListener(this);
		comp.add(m_bStep);
		m_bOperator = new Button(PsConfig.getMessage(54034));
		m_bOperator.addActionListener(this);
		comp.add(m_bOperator);
		m_bSuspend = new Button(PsConfig.getMessage(54035));
		// Suspend stays disabled until a run is started with the operator button.
		m_bSuspend.setEnabled(false);
		m_bSuspend.addActionListener(this);
		comp.add(m_bSuspend);
		add(comp);
		
		// If this is the root IP make sure its components get initialized and laid out.
		if (PnCellOperator_IP.class == getClass()) {
			init();
		}
	}

	/** 
	 * Init method.
	 */
	public void init() {
		super.init();
	}

	/**
	 * Show Notice.
	 */
	public String getNotice() {
		return PsConfig.getMessage(58018);
	}

	/**
	 * Set parent of panel.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// The parent must be a PnCellOperator, otherwise the cast throws ClassCastException.
		m_cellOperator 	= (PnCellOperator) parent;
		m_tSleep.setText( String.valueOf(m_cellOperator.m_sleepTime));
		m_tNumLoops.setText( String.valueOf(m_cellOperator.m_numLoops));
	}
	
	/**
	 * Update the loop counter and the label of the operator button.
	 * @param	event object that sent the update.
	 */
	public boolean update(Object event) {
		// Only updates sent by the operator refresh the panel; all events still reach
		// super.update.
		if (m_cellOperator == event) {
			m_tCurrLoop.setText( String.valueOf(m_cellOperator.m_currLoop ));
			// A non-null thread means a run is active, so the operator button switches from its
			// initial label (54034) to 54018, once only.
			if (m_cellOperator.m_thread != null) {
				if (m_bOperator.getLabel().equals(PsConfig.getMessage(54034))) {
					m_bOperator.setLabel(PsConfig.getMessage(54018));
				}
			} else if (!m_bSuspend.getLabel().equals(PsConfig.getMessage(54036))) {
				if (m_bOperator.getLabel().equals(PsConfig.getMessage(54018))) {
					m_bOperator.setLabel(PsConfig.getMessage(54034));
				}
				m_bSuspend.setEnabled(false);
			}
		}
		return super.update(event);
	}
	
	/**
	 * Perform Actions on Buttons.
	 * Methode to process events generated by the registered components of
	 * PjWorkshop_IP. Operates on Button press.
	 */
	public void actionPerformed(ActionEvent e) {
		Object event = e.getSource();
		if (event == m_bOperator) {
			// Starting a run resets the current loop to 0 and parses the loop count. On bad text
			// the field reverts to the operator's count, and the run starts with that count.
			if (m_bOperator.getLabel().equals(PsConfig.getMessage(54034))) {
				m_bOperator.setLabel(PsConfig.getMessage(54018));
				m_bSuspend.setEnabled(true);
				m_cellOperator.setCurrLoop(0);
				try {
					m_cellOperator.setNumLoops(Integer.parseInt(m_tNumLoops.getText() ));
				}
				catch (NumberFormatException ex0) {
					PsDebug.warning("wrong format = "+m_tNumLoops.getText(), this);
					m_tNumLoops.setText( String.valueOf(m_cellOperator.getNumLoops() ));
				}
				m_cellOperator.start();		
			} else {
				// Stopping also clears a paused state, so the suspend button is back at its
				// initial label the next time it is enabled.
				if (m_bSuspend.getLabel().equals(PsConfig.getMessage(54036))) {
					m_bSuspend.setLabel(PsConfig.getMessage(54035));
				}
				m_bOperator.setLabel(PsConfig.getMessage(54034));
				m_bSuspend.setEnabled(false);
				m_cellOperator.stop();
			} 
		} else if (event == m_bSuspend) {
			// Suspend toggles: from 54035 it stops the operator and shows 54036; from 54036 it
			// calls start again and shows 54035.
			if (m_bSuspend.getLabel().equals(PsConfig.getMessage(54035))){
				m_bSuspend.setLabel(PsConfig.getMessage(54036));
				m_cellOperator.stop();
			} else {
				m_bSuspend.setLabel(PsConfig.getMessage(54035));
				m_cellOperator.start();	
			}
		} else if (event == m_bClear) {
			// Passing the operator as the event is the same case this panel's update handles, so
			// the loop field and labels refresh.
			m_cellOperator.clear();
			m_cellOperator.update(m_cellOperator);
		} else if (event == m_bStep) {
			m_cellOperator.compute();
			m_cellOperator.update(m_cellOperator);
		}else {
			super.actionPerformed(e);
		}
	}

	/**
	 * Methode to process events generated by text fields.
	 */
	public void textValueChanged(TextEvent e) {
		Object event = e.getSource();
		if (event == m_tSleep) {
			try {
				// Written straight into the operator's field with no range check, so zero or
				// negative values are accepted.
				m_cellOperator.m_sleepTime = Integer.parseInt(m_tSleep.getText() );
			}
			catch (NumberFormatException ex0) {
				PsDebug.warning("wrong format = "+m_tSleep.getText(), this);
				m_tSleep.setText( String.valueOf(m_cellOperator.m_sleepTime ));
			}
		} else if (event == m_tNumLoops) {
			try {
				// Same parse-or-revert rule as the sleep field, applied through setNumLoops.
				m_cellOperator.setNumLoops(Integer.parseInt(m_tNumLoops.getText() ));
			}
			catch (NumberFormatException ex0) {
				PsDebug.warning("wrong format = "+m_tNumLoops.getText(), this);
				m_tNumLoops.setText( String.valueOf(m_cellOperator.getNumLoops() ));
			}
		}
	}

	/**
	 * Methode to process events generated by check boxes.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object event = e.getSource();
		if (event == m_cLife) {
			// Handlers ignore whether the item was selected or deselected; rule 0 goes with Life
			// and rule 1 with Majority.
			m_cellOperator.setRule(0);
		} else if (event == m_cMajority) {
			m_cellOperator.setRule(1);
		} else if (event == m_cNeighbour) {
			// Each influence choice calls makeInfluence right after setInfluence; the rule choices
			// make no such second call.
			m_cellOperator.setInfluence(0);
			m_cellOperator.makeInfluence();
		} else if (event == m_cCorona) {
			m_cellOperator.setInfluence(1);
			m_cellOperator.makeInfluence();
		} else if (event == m_cMarkGlider) {
			// The current checkbox state is copied over, so both checking and unchecking take
			// effect.
			m_cellOperator.m_bMarkGlider = m_cMarkGlider.getState();
		} 
	}

}
