package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
 * PnCellOperator_IP class.
 * Panel interface for cell operator process.
 * @see PnCellOperator
 */
public class PnCellOperator_IP extends PjWorkshop_IP implements ActionListener, ItemListener, TextListener {
	protected Button 	  m_bStep;					//.....interface step button 
	protected Button 	  m_bOperator;				// .....interface operate button	
	protected Button 	  m_bSuspend;				// .....interface suspend button	
	protected Button 	  m_bClear;					// .....interface clear button	
	protected TextField   m_tNumLoops;				// .....text field for number of loops
	protected TextField   m_tCurrLoop;				// .....text field for current loop
	protected TextField   m_tSleep;					// .....text field for sleep time
	protected PnCellOperator m_cellOperator;		// .....based process plugin
	protected CheckboxGroup  m_gRule;			// .....interface checkbox group for rules 
	protected Checkbox    m_cLife;					// .....interface checkbox for life rule 
	protected Checkbox    m_cMajority;				// .....interface checkbox for majority rule
	protected CheckboxGroup  m_gInfluence;			// .....interface checkbox group for influence 	
	protected Checkbox    m_cNeighbour;				// .....interface checkbox for neighbour influence 
	protected Checkbox    m_cCorona;				// .....interface checkbox for corona influence
	protected Checkbox    m_cMarkGlider;			// .....interface checkbox for gliders 
	
	/** 
	 * Default constructor.
	 */
	public PnCellOperator_IP() {
		// panel title .....................................................
		setTitle(PsConfig.getMessage(54021));

		// Grid of three rows: loop count, current loop and sleep time, each a label followed by
		// its field.
		Panel pn1 = new Panel(new GridLayout(3, 2));
		this.add(pn1);
		pn1.add(new Label(PsConfig.getMessage(54022)));
		this.m_tNumLoops = new TextField(8);
		this.m_tNumLoops.addTextListener(this);
		pn1.add(this.m_tNumLoops);

		pn1.add(new Label(PsConfig.getMessage(54023)));
		this.m_tCurrLoop = new TextField(8);
		// Read-only because the plugin writes the current loop here from update(); the user cannot
		// set it.
		this.m_tCurrLoop.setEditable(false);
		pn1.add(this.m_tCurrLoop);

		pn1.add(new Label(PsConfig.getMessage(54024)));
		this.m_tSleep = new TextField(8);
		this.m_tSleep.addTextListener(this);
		pn1.add(this.m_tSleep);

		// Rule and Basic Influence Radius checkboxes ......................
		PsPanel pn2 = new PsPanel(new GridLayout(2,3));
		// Rule and influence are each a CheckboxGroup, so exactly one option per group is
		// selected; the initial states (life, corona) should agree with the plugin's defaults.
		m_gRule = new CheckboxGroup();
		pn2.add(new Label(PsConfig.getMessage(54025)));
		m_cLife = new Checkbox(PsConfig.getMessage(54026), this.m_gRule, true);
		m_cLife.addItemListener(this);
		pn2.add(m_cLife);
		m_cMajority = new Checkbox(PsConfig.getMessage(54027), this.m_gRule, false);
		m_cMajority.addItemListener(this);
		pn2.add(m_cMajority);

		this.m_gInfluence = new CheckboxGroup();
		pn2.add(new Label(PsConfig.getMessage(54028)));
		m_cNeighbour = new Checkbox(PsConfig.getMessage(54029), this.m_gInfluence, false);
		m_cNeighbour.addItemListener(this);
		pn2.add(m_cNeighbour);
		m_cCorona = new Checkbox(PsConfig.getMessage(54030), this.m_gInfluence, true);
		m_cCorona.addItemListener(this);
		pn2.add(m_cCorona);
		this.add(pn2);
				
		// Glider marking ..................................................
		Panel pnGlider = new Panel(new FlowLayout(FlowLayout.CENTER));
		this.m_cMarkGlider = new Checkbox(PsConfig.getMessage(54031));
		this.m_cMarkGlider.addItemListener(this);
		pnGlider.add(m_cMarkGlider);
		this.add(pnGlider);

		// Buttons .........................................................
		Panel pnButtons = new Panel( new FlowLayout(FlowLayout.CENTER) );
		// Clear button
		this.m_bClear = new Button(PsConfig.getMessage(54032));
		this.m_bClear.addActionListener(this);
		pnButtons.add(m_bClear);

		// Step button
		this.m_bStep = new Button(PsConfig.getMessage(54033));
		this.m_bStep.addActionListener(this);
		pnButtons.add(m_bStep);

		// Operate button
		this.m_bOperator = new Button(PsConfig.getMessage(54034));
		this.m_bOperator.addActionListener(this);
		pnButtons.add(m_bOperator);

		// Suspend button
		this.m_bSuspend = new Button(PsConfig.getMessage(54035));
		// Suspend stays disabled until the operate button starts a run, and is disabled again when
		// the run is stopped.
		this.m_bSuspend.setEnabled(false);
		this.m_bSuspend.addActionListener(this);
		pnButtons.add(m_bSuspend);

		this.add( pnButtons);

		// Only the exact class calls init here, so a subclass constructor can finish its own
		// fields before calling init itself.
		if (this.getClass() == PnCellOperator_IP.class) 
			init();
	}

	/** 
	 * Handle change of rule, influence and glider selection.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		if (source == this.m_cLife) {
			// Rule and influence are sent as indices: 0 is life or neighbour, 1 is majority or
			// corona.
			this.m_cellOperator.setRule(0); // life rule
		} else if (source == this.m_cMajority) {
			this.m_cellOperator.setRule(1); // majority rule
		} else if (source == this.m_cNeighbour) {
			this.m_cellOperator.setInfluence(0); // neighbour influence
			// The influence cells depend on the chosen influence, so they are rebuilt right after
			// each change.
			this.m_cellOperator.makeInfluence();
		} else if (source == this.m_cCorona) {
			this.m_cellOperator.setInfluence(1); // corona influence
			this.m_cellOperator.makeInfluence();
		} else if (source == this.m_cMarkGlider) {
			// Item events arrive for both selecting and deselecting, so the glider flag copies the
			// checkbox state instead of toggling.
			this.m_cellOperator.m_bMarkGlider = this.m_cMarkGlider.getState();
		}
   	}
	
	/**
	 * Set parent interface, i.e. plugin for which this is interface panel.
	 * @param p PsUpdateIf (=PnCellOperator) plugin.
	 */
	public void setParent(PsUpdateIf p) {
		// The parent must be set first; m_cellOperator is null until then and every listener
		// dereferences it.
		super.setParent(p);
		this.m_cellOperator = (PnCellOperator) p;
		// Fields are filled from the plugin so the panel starts with the plugin's current values.
		this.m_tSleep.setText(String.valueOf(this.m_cellOperator.m_sleepTime));
		this.m_tNumLoops.setText(String.valueOf(this.m_cellOperator.m_numLoops));
	}

	/**
	 * Get notice text.
	 * @return text
	 */
	public String getNotice() {
		return PsConfig.getMessage(58018); 
	}

	/**
	 * Update the interface, update current loop number.
	 */
	public boolean update(Object event) {
		// Only updates from the own plugin refresh the loop field and button label; all events
		// still go on to the superclass.
		if (this.m_cellOperator == event) {
			// adjust operator state
			this.m_tCurrLoop.setText(String.valueOf(this.m_cellOperator.m_currLoop));
			// The button label follows the thread state, so a run that ends without a button press
			// still restores the operate label.
			if (this.m_cellOperator.m_thread != null) {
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
	 * Check which button was pressed.
	 */
	public void actionPerformed(ActionEvent evt) {		
		Object source = evt.getSource();
		// Operator button pressed .....................................
		if (source == this.m_bOperator) {
			// The button's label is its state: the operate label starts a run, any other label
			// stops it.
			if ( m_bOperator.getLabel().equals(PsConfig.getMessage(54034)) ) {
				m_bOperator.setLabel( PsConfig.getMessage(54018) );
				m_bSuspend.setEnabled(true);
				// Each new run starts counting at loop 0.
				this.m_cellOperator.setCurrLoop(0);
				try {
					this.m_cellOperator.setNumLoops(Integer.parseInt(this.m_tNumLoops.getText()));
				} catch (NumberFormatException f) {	// wrong format
					PsDebug.warning("wrong format = " + this.m_tNumLoops.getText(), this);
					// On unparsable input the previous loop count is kept and written back into
					// the field.
					this.m_tNumLoops.setText(String.valueOf(this.m_cellOperator.getNumLoops()));
				}
				this.m_cellOperator.start();
			} else {
				// Stopping while suspended also resets the suspend label, so the next run starts
				// unsuspended.
				if (m_bSuspend.getLabel().equals(PsConfig.getMessage(54036))) {
					m_bSuspend.setLabel(PsConfig.getMessage(54035));
				}
				m_bOperator.setLabel(PsConfig.getMessage(54034));
				m_bSuspend.setEnabled(false);
				this.m_cellOperator.stop();
			}
		
		// Suspend button pressed ......................................
		} else if (source == this.m_bSuspend) {
			if ( m_bSuspend.getLabel().equals(PsConfig.getMessage(54035)) ) {
				m_bSuspend.setLabel(PsConfig.getMessage(54036));
				// Suspend only stops the thread without resetting the loop counter, so resume
				// continues from the current loop.
				this.m_cellOperator.stop();
			} else {
				m_bSuspend.setLabel(PsConfig.getMessage(54035));
				this.m_cellOperator.start();
			}
			
		// Clear button pressed ........................................
		} else if (source == this.m_bClear) {
			this.m_cellOperator.clear();
			// The plugin is updated with itself so displays and this panel refresh after the
			// change.
			this.m_cellOperator.update(this.m_cellOperator);
		
		// Step button pressed .........................................
		} else if (source == this.m_bStep) {
			this.m_cellOperator.compute();
			this.m_cellOperator.update(this.m_cellOperator);
			
		} else
			// any other button
			super.actionPerformed(evt);
	}
	
	/**
	 * Initialize. 
	 */
	public void init() {
		super.init();
	}    

	/**
	 * Handle text change. 
	 */
	public void textValueChanged(TextEvent te) {
		Object source = te.getSource();
		if (source == this.m_tSleep) {
			try {
				// A sleep time is accepted as any integer; only the format is checked.
				this.m_cellOperator.m_sleepTime = Integer.parseInt(this.m_tSleep.getText());
			} catch (NumberFormatException e) {	// wrong format
				PsDebug.warning("wrong format = " + this.m_tSleep.getText(), this);
				// Writing the text back fires textValueChanged again, this time with a parsable
				// value.
				this.m_tSleep.setText(String.valueOf(this.m_cellOperator.m_sleepTime));
			}
		} else if (source == this.m_tNumLoops) {
			try {
				this.m_cellOperator.setNumLoops(Integer.parseInt(this.m_tNumLoops.getText()));
			} catch (NumberFormatException e) {	// wrong format
				PsDebug.warning("wrong format = " + this.m_tNumLoops.getText(), this);
				this.m_tNumLoops.setText(String.valueOf(this.m_cellOperator.getNumLoops()));
			}
		}
	}

}
