/*
 * Builds and drives the info panel of an energy minimizer as two tabs: an energy tab (energy
 * choice, read-only results, loop and tolerance fields, display and projection checkboxes, step,
 * minimize and suspend buttons, a slider area) and a spectrum tab (Hessian and boundary radio
 * groups, an eigen-solver choice with its own sub-panel, eigenvector display and print choices).
 * setParent binds the minimizer after init and fills the solver choice; until then update and both
 * listeners return at once. update copies minimizer state into the widgets, while actionPerformed
 * and itemStateChanged write user input back and start or stop minimization. Long eigen
 * computations run in run on a new thread, steered by m_showType and m_printType, with a BusyBox
 * whose button interrupts the Jacobi solver.
 */
package jvx.numeric;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsTabPanel;
import jv.vecmath.PdVector;

import jvx.thirdParty.acmeGui.BusyBox;
import jvx.thirdParty.acmeGui.NoticeBox;

/**
 *	PnEnergyMinimizer_IP implementes the graphical user interface in the info-panel
 *	of class PnEnergyMinimizer.
 * @see     PnEnergyMinimizer
 */

public class PnEnergyMinimizer_IP	extends PsPanel
									implements Runnable, ActionListener, ItemListener{

	/**
	 * Minimizer edited by this panel, obtained in setParent by casting the parent; while null,
	 * update and both listeners do nothing.
	 */
	protected PnEnergyMinimizer	m_energyMinimizer;
	
	protected PsPanel			m_energyPanel;
	protected PsPanel			m_spectrumPanel;

	/**
	 * Energy design choice.
	 */
	protected Choice			m_cEnergy;
	protected Panel				m_pDiri;

	/**
	 * Editable loop count, parsed as an integer into the minimizer's m_numLoops when Enter is
	 * pressed; m_tCurrLoop beside it is read only.
	 */
	protected TextField			m_tNumLoops;
	protected TextField			m_tCurrLoop;
	/**
	 * Editable tolerance, parsed as a double into m_cgEps; update and actionPerformed both test it
	 * for null before use.
	 */
	protected TextField			m_tCGEps;
	protected TextField			m_tInitialEnergy;
	protected TextField			m_tFinalEnergy;
	protected TextField			m_tGradientLength;
	protected TextField			m_tNumIterations;
	protected Checkbox			m_cLogEnergy;
	protected Checkbox			m_cReduceRedraw;
	protected Checkbox			m_cShowGrad;
	protected Checkbox			m_cTangential;
	protected Checkbox			m_cNormal;
	protected Checkbox			m_cUpdateNormals;
	protected Checkbox			m_cUpdateDomain;
	/**
	 * Radio group of m_cHessian and m_cIndex; picking m_cIndex sets m_bHessianIsL2Normalized to
	 * true, picking m_cHessian sets it to false.
	 */
	protected CheckboxGroup		m_gHessian;
	protected Checkbox			m_cHessian, m_cIndex;
	/**
	 * Radio group of fixed and Neumann boundary; Neumann switches the minimizer's constrain matrix
	 * on, fixed switches it off.
	 */
	protected CheckboxGroup		m_gBoundary;
	protected Checkbox			m_cFixedBnd;
	protected Checkbox			m_cNeumannBnd;
	protected Checkbox			m_cFixMarked;
	protected Choice			m_cSolver;
	/**
	 * Holds the settings panel of the selected eigen solver, swapped in itemStateChanged when
	 * m_cSolver changes.
	 */
	protected Panel				m_pSolverIP;

	/**
	 * Item 0 means no eigenvector shown and item i+1 shows eigenvector i, so the list always has
	 * one entry more than the number of eigenvalues.
	 */
	protected Choice			m_cShowEV;
	protected Choice			m_cPrint;
	/**
	 * Order matters: itemStateChanged dispatches on the index, where 0 does nothing, 1 and 2 start
	 * a background thread and 3 to 6 run directly.
	 */
	protected String[]			m_printChoice	= {	PsConfig.getMessage(54246),
													PsConfig.getMessage(54247), 
													PsConfig.getMessage(54248), 
													PsConfig.getMessage(54249), 
													PsConfig.getMessage(54250),
													PsConfig.getMessage(54251),
													PsConfig.getMessage(54252)
												 };
	public static final String SOLVER_SETTINGS		= "solver_settings";

	protected Button			m_bStep;
	protected Button			m_bMinimize;
	/**
	 * Background of the step or minimize button saved before it turns red during a run, restored
	 * when the run stops.
	 */
	private Color				m_minimizeColor;
	protected Button			m_bSuspend;

	/**
	 * Holds the mean curvature info panel while the area-volume energy is selected, and is empty
	 * for every other energy.
	 */
	protected PsPanel			m_pSlider;

	protected PsTabPanel		m_tabPanel;

	/**
	 * Counter appended to thread names so each started thread gets a distinct name.
	 */
	int m_numInst = 0;
	/**
	 * Non-null while a background eigen computation runs; run returns at once while it is set, and
	 * its action events reach actionPerformed.
	 */
	BusyBox b = null;
	/**
	 * Print choice index read by run; set to -1 when the thread should show an eigenvector instead
	 * of printing.
	 */
	int m_printType;
	/**
	 * Index in m_cShowEV of the eigenvector to show; run shows eigenvector m_showType-1.
	 */
	int m_showType;

public PnEnergyMinimizer_IP() {
	// Only the exact class initializes here, so a subclass can call init from its own constructor
	// without it running twice.
	if (getClass() == PnEnergyMinimizer_IP.class ) init();
}
/**
 * Initialize Info-Panel of PnEnergyMinimizer.
 */
public void init(){
	super.init();
	addTitle(PsConfig.getMessage(54253));

	m_tabPanel = new PsTabPanel();
	add(m_tabPanel);

	m_energyPanel = new PsPanel();
	// The "Spectrum" label is also the key update uses to enable or disable that tab, so both
	// strings must stay equal.
	m_tabPanel.addPanel(PsConfig.getMessage(true, 54000, "Energy"), m_energyPanel);

	m_spectrumPanel = new PsPanel();
	m_tabPanel.addPanel(PsConfig.getMessage(true, 54000, "Spectrum"), m_spectrumPanel);

	m_cEnergy = new Choice();
	m_cEnergy.addItemListener(this);
	m_cEnergy.add(PsConfig.getMessage(54254));
	m_cEnergy.add(PsConfig.getMessage(54255));
	m_cEnergy.add(PsConfig.getMessage(54256));
	m_cEnergy.add(PsConfig.getMessage(54257));
	m_cEnergy.add(PsConfig.getMessage(54258));
	m_cEnergy.add(PsConfig.getMessage(54259));
	m_cEnergy.add(PsConfig.getMessage(54260));
	m_cEnergy.add(PsConfig.getMessage(true, 54000, "Gauss Curvature"));
	// The order of these items must match the index dispatch in itemStateChanged and the class
	// checks in update; index 1 is preselected.
	m_cEnergy.select(1);
	m_energyPanel.addLabelComponent(PsConfig.getMessage(54261), m_cEnergy);


	// Initial and final energy side by side, both read only and filled by update.
	Panel lPanel = new Panel();
	lPanel.setLayout(new GridLayout(1,2));
	m_tInitialEnergy = new TextField(8);
	m_tInitialEnergy.setEditable(false);
	lPanel.add(m_tInitialEnergy);
	m_tFinalEnergy = new TextField(8);
	m_tFinalEnergy.setEditable(false);
	lPanel.add(m_tFinalEnergy);
	m_energyPanel.addLabelComponent(PsConfig.getMessage(54262), lPanel);


	m_tGradientLength = m_energyPanel.addTextField(PsConfig.getMessage(54263), 8);
	m_tGradientLength.setEditable(false);
	lPanel = new Panel();
	lPanel.setLayout(new GridLayout(1,2));
	m_tCurrLoop = new TextField(8);
	m_tCurrLoop.setEditable(false);
	m_tNumLoops = new TextField(8);
	m_tNumLoops.addActionListener(this);
	lPanel.add(m_tCurrLoop);
	lPanel.add(m_tNumLoops);
	m_energyPanel.addLabelComponent(PsConfig.getMessage(54264), lPanel);

	m_tNumIterations = m_energyPanel.addTextField(PsConfig.getMessage(54265), 8);
	m_tNumIterations.setEditable(false);
	m_tCGEps = m_energyPanel.addTextField(PsConfig.getMessage(54266), 8);
	m_tCGEps.addActionListener(this);

	// Logging, reduced redraw and gradient display toggles, each forwarded to the minimizer in
	// itemStateChanged.
	lPanel = new Panel();
	lPanel.setLayout(new GridLayout(1,3));
	m_cLogEnergy = new Checkbox(PsConfig.getMessage(54267));
	m_cLogEnergy.addItemListener(this);
	lPanel.add(m_cLogEnergy);
	m_cReduceRedraw = new Checkbox(PsConfig.getMessage(54268));
	m_cReduceRedraw.addItemListener(this);
	lPanel.add(m_cReduceRedraw);
	m_cShowGrad = new Checkbox(PsConfig.getMessage(true, 54000, "Show Gradient"));
	m_cShowGrad.addItemListener(this);
	lPanel.add(m_cShowGrad);
	m_energyPanel.add(lPanel);

	m_energyPanel.addSubTitle(PsConfig.getMessage(54269));

	// Projection and update options: tangential and normal flags live on the current energy, the
	// others on the minimizer.
	lPanel = new Panel();
	lPanel.setLayout(new GridLayout(2,2));
	m_cTangential = new Checkbox(PsConfig.getMessage(54130));
	m_cTangential.addItemListener(this);
	lPanel.add(m_cTangential);
	m_cNormal = new Checkbox(PsConfig.getMessage(54129));
	m_cNormal.addItemListener(this);
	lPanel.add(m_cNormal);
	m_cUpdateNormals = new Checkbox(PsConfig.getMessage(54270));
	m_cUpdateNormals.addItemListener(this);
	lPanel.add(m_cUpdateNormals);
	m_cUpdateDomain = new Checkbox(PsConfig.getMessage(54271));
	m_cUpdateDomain.addItemListener(this);
	lPanel.add(m_cUpdateDomain);
	m_energyPanel.add(lPanel);

	// Suspend stays disabled until a minimize run starts.
	Panel bPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
	m_bStep = new Button(PsConfig.getMessage(54033));
	m_bStep.addActionListener(this);
	bPanel.add(m_bStep);
	m_bMinimize = new Button(PsConfig.getMessage(54278));
	m_bMinimize.addActionListener(this);
	bPanel.add(m_bMinimize);
	m_bSuspend = new Button(PsConfig.getMessage(54035));
	m_bSuspend.addActionListener(this);
	m_bSuspend.setEnabled(false);
	bPanel.add(m_bSuspend);
	m_energyPanel.add(bPanel);

	m_pSlider = new PsPanel();
	m_energyPanel.add(m_pSlider);


	PsPanel spPanel = new PsPanel();

	PsPanel aPanel = new PsPanel();
	aPanel.addTitle(PsConfig.getMessage(54250));
	Panel bbPanel = new Panel(new GridLayout(2,2));
	aPanel.add(bbPanel);
	m_gHessian = new CheckboxGroup();
	// Hessian and fixed boundary start selected; Neumann starts disabled and is enabled only by
	// choosing m_cHessian.
	m_cHessian = new Checkbox(PsConfig.getMessage(54250), m_gHessian, true);
	m_cHessian.addItemListener(this);
	bbPanel.add(m_cHessian);
	m_cIndex = new Checkbox(PsConfig.getMessage(54273), m_gHessian, false);
	m_cIndex.addItemListener(this);
	bbPanel.add(m_cIndex);
	m_gBoundary = new CheckboxGroup();
	m_cFixedBnd = new Checkbox(PsConfig.getMessage(54274), m_gBoundary, true);
	m_cFixedBnd.addItemListener(this);
	bbPanel.add(m_cFixedBnd);
	m_cNeumannBnd = new Checkbox(PsConfig.getMessage(54275), m_gBoundary, false);
	m_cNeumannBnd.setEnabled(false);
	m_cNeumannBnd.addItemListener(this);
	bbPanel.add(m_cNeumannBnd);
	m_cFixMarked = new Checkbox(PsConfig.getMessage(54340));
	m_cFixMarked.addItemListener(this);
	aPanel.add(m_cFixMarked);
	spPanel.add(aPanel);


	aPanel = new PsPanel();
	aPanel.addTitle(PsConfig.getMessage(true, 54000, "Solver"));
	m_cSolver = new Choice();
	m_cSolver.addItemListener(this);
	aPanel.addLabelComponent(PsConfig.getMessage(true, 54000, "Solver"),
								 m_cSolver);
	m_pSolverIP = new Panel(new BorderLayout());
	aPanel.add(m_pSolverIP);

	spPanel.add(aPanel);

	aPanel = new PsPanel();
	aPanel.addTitle(PsConfig.getMessage(true, 54000, "Output"));
	m_cShowEV = new Choice();
	m_cShowEV.addItemListener(this);
	aPanel.addLabelComponent(PsConfig.getMessage(54276),
								 m_cShowEV);
	m_cPrint  = new Choice();
	m_cPrint.addItemListener(this);
	// Print items are added in m_printChoice order so the selected index matches the switch in
	// itemStateChanged.
	for (int i = 0; i < m_printChoice.length; i++) {
		m_cPrint.add(m_printChoice[i]);
	}
	m_cPrint.select(0);
	aPanel.addLabelComponent(PsConfig.getMessage(54277),
								 m_cPrint);
	spPanel.add(aPanel);

	m_spectrumPanel.add(spPanel);
}
/**
 * Set parent of this info-panel.
 */
public void setParent(PsUpdateIf parent){
	super.setParent(parent);
	m_energyMinimizer = (PnEnergyMinimizer)parent;
	// Clears the slider, then lists the minimizer's solver names, selects the first and shows
	// solver 0's settings panel.
	m_pSlider.removeAll();
	String[] s = m_energyMinimizer.getEigenSolver();
	for (int i = 0; i < s.length; i++) {
		m_cSolver.add(s[i]);
	}
	m_cSolver.select(0);
	
	PsPanel panel = m_energyMinimizer.getEigenSolverPanel(0);
	m_pSolverIP.add(panel);
	validate();
}
/**
 * Update this panel widgets.
 */
public boolean update(Object event){

	// Without a minimizer nothing can be read, so the event counts as handled.
	if (m_energyMinimizer == null) return true;
	// Only events from the minimizer itself refresh the widgets; anything else goes to the
	// superclass.
	if (m_energyMinimizer == event) {
		setState(m_cUpdateNormals, m_energyMinimizer.m_bUpdateNormals);
		setState(m_cUpdateDomain , m_energyMinimizer.m_bUpdateDomain );
		setState(m_cLogEnergy    , m_energyMinimizer.m_bLogEnergy);
		setState(m_cReduceRedraw , m_energyMinimizer.m_bReduceRedraw);
		setState(m_cFixMarked , m_energyMinimizer.m_bFixMarkedVertices);

		setText(m_tCurrLoop  , String.valueOf(m_energyMinimizer.m_currLoop));
		setText(m_tNumLoops  , String.valueOf(m_energyMinimizer.m_numLoops));
		if (m_tCGEps != null)
			setText(m_tCGEps     , String.valueOf(m_energyMinimizer.m_cgEps));
		// While a run is active the initial energy is left alone, so it keeps the value from the
		// start of the run.
		if (!m_energyMinimizer.isRunning()) {
			setText(m_tInitialEnergy, PuString.toString(m_energyMinimizer.m_initialEnergy));
		}
		setText(m_tFinalEnergy   , PuString.toString(m_energyMinimizer.m_finalEnergy));
		setText(m_tNumIterations  , String.valueOf(m_energyMinimizer.m_numIterations));

		if (m_energyMinimizer.m_energy != null) {
			setState(m_cTangential, m_energyMinimizer.m_energy.m_bTangential);
			setState(m_cNormal    , m_energyMinimizer.m_energy.m_bNormal);

			String type = "";
			// Spectrum tab is only enabled for the area energy.
			boolean bSpectrum = false;
			// Exact class comparison, so a subclass of these energies matches no branch and leaves
			// type empty.
			Class cl = m_energyMinimizer.m_energy.getClass();
			if (cl == PnDiriEnergy.class) {
				type = PsConfig.getMessage(54254);
			} else if (cl == PnAreaEnergy.class) {
				type = PsConfig.getMessage(54255);
				bSpectrum = true;
			} else if (cl == PnConfEnergy.class) {
				type = PsConfig.getMessage(54256);
			} else if (cl == PnSpringEnergy.class) {
				type = PsConfig.getMessage(54257);
			} else if (cl == PnAlignmentEnergy.class) {
				type = PsConfig.getMessage(54258);
			} else if (cl == PnVolumeEnergy.class) {
				type = PsConfig.getMessage(54259);
			} else if (cl == PnAreaVolEnergy.class) {
				type = PsConfig.getMessage(54260);
			} else if (cl == PnGaussEnergy.class) {
				type = PsConfig.getMessage(true, 54000, "Gauss Curvature");
			}
			// The choice and slider are rebuilt only when the energy type changed, avoiding a
			// relayout on every update.
			if (type.equals(m_cEnergy.getSelectedItem()) == false) {
				m_cEnergy.select(type);
				m_pSlider.removeAll();
				if (cl == PnAreaVolEnergy.class) { 
					m_pSlider.add(((PnAreaVolEnergy)m_energyMinimizer.m_energy).m_meanCurvature.getInfoPanel());
				}
				validate();
			}
			m_tabPanel.setEnableTab(PsConfig.getMessage(true, 54000, "Spectrum"), bSpectrum);
			// The list is rebuilt only when its size is off; e.g. 5 eigenvalues need 6 items, so a
			// list of 6 is kept. It is hidden and disabled during the rebuild.
			int numEV = 0;
			if (m_energyMinimizer.m_eValue != null) numEV = m_energyMinimizer.m_eValue.getSize();
			if (numEV != (m_cShowEV.getItemCount() - 1)) {
				m_cShowEV.setEnabled(false);
				m_cShowEV.setVisible(false);
				if (m_cShowEV.getItemCount() > 0) m_cShowEV .removeAll();
				m_cShowEV.add(PsConfig.getMessage(54246));				
				for (int i = 0; i < numEV; i++) {
					m_cShowEV.add(PsConfig.getMessage(54279)+" "+i);
				}
				m_cShowEV.setVisible(true);
				m_cShowEV.setEnabled(true);
			}
			// With no vector field displayed, the choice goes back to item 0.
			if (m_energyMinimizer.m_vf == null) m_cShowEV.select(0);
		}

		if (m_energyMinimizer.m_energy != null) {
			// The gradient is evaluated at the current coordinates on every update; its length is
			// shown, or a message when the energy returns null.
			PdVector lse = m_energyMinimizer.m_energy.evalGradient(m_energyMinimizer.m_coord, null);
			if (lse != null) {
				setText(m_tGradientLength, PuString.toString(lse.length()));
			if (m_cShowGrad.getState()) {
				m_energyMinimizer.showGradient();
			}
			} else {
				setText(m_tGradientLength, PsConfig.getMessage(54280));
			}
		}
		// Radio groups follow the minimizer's flags; setSelectedCheckbox fires no item event, so
		// itemStateChanged is not re-entered.
		if ((m_gHessian.getSelectedCheckbox() == m_cHessian) && m_energyMinimizer.m_bHessianIsL2Normalized) {
			m_gHessian.setSelectedCheckbox(m_cIndex);
		}
		if ((m_gBoundary.getSelectedCheckbox() == m_cFixedBnd)
														&& 
		   (m_energyMinimizer.m_energy != null) && m_energyMinimizer.m_energy.m_bUseConstrainMatrix) {
			m_gBoundary.setSelectedCheckbox(m_cNeumannBnd);
		}
		// Resets the buttons after a run ends, unless suspend shows its resume label, meaning the
		// user paused and the run state must be kept.
		if (!m_energyMinimizer.isRunning() && !m_bSuspend.getLabel().equals(PsConfig.getMessage(54036))) {
			if (m_minimizeColor != null) {
				m_bStep		.setBackground(m_minimizeColor);
				m_bMinimize	.setBackground(m_minimizeColor);
			}
			setLabel(m_bStep, PsConfig.getMessage(54033));
			setLabel(m_bMinimize, PsConfig.getMessage(54278));
			setLabel(m_bSuspend, PsConfig.getMessage(54035));
			setEnabled(m_bSuspend, false);
		}
		return true;
	}
	return super.update(event);
}
	
public void actionPerformed(ActionEvent ev){
	if (m_energyMinimizer == null) return;
	Object source = ev.getSource();
	if (source == m_tNumLoops) {
		try {
			// Unparsable input only logs a warning and leaves the previous value in place.
			m_energyMinimizer.m_numLoops = Integer.valueOf(m_tNumLoops.getText()).intValue(); 
		} catch (NumberFormatException e) {
			PsDebug.warning("wrong format = "+m_tNumLoops.getText(), this);
		}
	} else if (m_tCGEps != null && source == m_tCGEps) {
		try {
			m_energyMinimizer.m_cgEps = Double.valueOf(m_tCGEps.getText()).doubleValue(); 
		} catch (NumberFormatException e) {
			PsDebug.warning("wrong format = "+m_tCGEps.getText(), this);
		}
	} else if (source == m_bStep) {
		// The label decides the action: the start label saves the color, marks the button red and
		// steps m_numLoops times, any other label stops.
		if (m_bStep.getLabel().equals(PsConfig.getMessage(54033))) {
			m_minimizeColor = m_bStep.getBackground();
			m_bStep.setBackground(java.awt.Color.red);
			m_bStep      .setLabel(PsConfig.getMessage(54018));
			m_energyMinimizer.step(m_energyMinimizer.m_numLoops);
		} else {
			if (m_minimizeColor != null) m_bStep.setBackground(m_minimizeColor);
			m_bStep      .setLabel(PsConfig.getMessage(54033));
			m_energyMinimizer.stop();
		}
	} else if (source == m_bMinimize) {
		// Starting a full minimize also enables suspend; stopping disables it and restores its
		// label.
		if (m_bMinimize.getLabel().equals(PsConfig.getMessage(54278))) {
			m_minimizeColor = m_bMinimize.getBackground();
			m_bMinimize .setBackground(java.awt.Color.red);
			m_bMinimize .setLabel(PsConfig.getMessage(54018));
			m_bSuspend   .setEnabled(true);
			m_energyMinimizer.minimize();
		} else {
			if (m_minimizeColor != null) m_bMinimize .setBackground(m_minimizeColor);
			m_bMinimize .setLabel(PsConfig.getMessage(54278));
			m_bSuspend .setEnabled(false);
			m_bSuspend   .setLabel(PsConfig.getMessage(54035));
			m_energyMinimizer.stop();
		}
	} else if (source == m_bSuspend) {
		// Suspend toggles between stop and start without changing the minimize button, whose label
		// update later checks.
		if (m_bSuspend.getLabel().equals(PsConfig.getMessage(54035))) {
			m_bSuspend  .setLabel(PsConfig.getMessage(54036));
			m_energyMinimizer.stop();
		} else {
			m_bSuspend  .setLabel(PsConfig.getMessage(54035));
			m_energyMinimizer.start();
		}
	} else if (source == b) {
		// The BusyBox button sets the Jacobi interrupt flag so a running eigen computation can
		// abort.
		PnJacobi.setInterrupted(true);
	}

}
public void itemStateChanged(ItemEvent ev){

		if (m_energyMinimizer == null) return;
		Object source = ev.getSource();
		if (source == null) return;
		if (source == m_cEnergy) {
			// Index 0 to 7 selects the energy in the same order as the choice items; any other
			// index returns with nothing changed.
			int type = m_cEnergy.getSelectedIndex();
			if (type == 0) {
				m_energyMinimizer.setEnergy(new PnDiriEnergy());
			} else if (type == 1) {
				m_energyMinimizer.setEnergy(new PnAreaEnergy());
			} else if (type == 2) {
				m_energyMinimizer.setEnergy(new PnConfEnergy());
			} else if (type == 3) {
				m_energyMinimizer.setEnergy(new PnSpringEnergy());
			} else if (type == 4) {
				m_energyMinimizer.setEnergy(new PnAlignmentEnergy());
			} else if (type == 5) {
				m_energyMinimizer.setEnergy(new PnVolumeEnergy());
			} else if (type == 6) {
				m_energyMinimizer.setEnergy(new PnAreaVolEnergy());
			} else if (type == 7) {
				m_energyMinimizer.setEnergy(new PnGaussEnergy());
			} else {
				return;
			}
			m_pSlider.removeAll();
			// Only the area-volume energy adds a slider panel, matching the rebuild in update.
			if (type == 6) m_pSlider.add(((PnAreaVolEnergy)m_energyMinimizer.m_energy).m_meanCurvature.getInfoPanel());
			validate();
			// Updating the minimizer with itself comes back to this panel's update, refreshing
			// every field for the new energy.
			m_energyMinimizer.update(m_energyMinimizer);
		} else
		if (source == m_cUpdateNormals) {
			m_energyMinimizer.m_bUpdateNormals = m_cUpdateNormals.getState();
			// Normals are recomputed at once when enabled so the surface is current before the
			// next step.
			if (m_energyMinimizer.m_bUpdateNormals) {
				m_energyMinimizer.m_surface.makeVertexNormals();
				m_energyMinimizer.m_surface.update(null);
			}
		} else
		if (source == m_cUpdateDomain) {
			m_energyMinimizer.setUpdateDomain(m_cUpdateDomain.getState());
			m_energyMinimizer.m_domain.update(null);
		} else
		if (source == m_cTangential) {
			if (m_energyMinimizer.m_energy != null) {
				m_energyMinimizer.m_energy.m_bTangential = m_cTangential.getState();
				// The shown vector field depends on the projection flags, so it is cleared and the
				// surface redrawn.
				m_energyMinimizer.showNone();
				m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
			}
		} else
		if (source == m_cNormal) {
			if (m_energyMinimizer.m_energy != null) {
				m_energyMinimizer.m_energy.m_bNormal = m_cNormal.getState();
				m_energyMinimizer.showNone();
				m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
			}
		} else
		if (source == m_cLogEnergy) {
			m_energyMinimizer.m_bLogEnergy = m_cLogEnergy.getState();
			if (m_energyMinimizer.m_bLogEnergy) {
				PsDebug.message("\n"+PsConfig.getMessage(63022)+" ...");
			} else {
				PsDebug.message("\n\t... "+PsConfig.getMessage(63023)+"\n");
			}
		} else
		if (source == m_cReduceRedraw) {
			m_energyMinimizer.m_bReduceRedraw = m_cReduceRedraw.getState();
		} else
		if (source == m_cShowGrad) {
			// Gradient and eigenvector display exclude each other: showing the gradient resets the
			// eigenvector choice to none.
			if (m_cShowGrad.getState()) {
				m_cShowEV.select(0);
				m_energyMinimizer.showGradient();
				m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
			} else {
				m_energyMinimizer.showNone();
				m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
			}
		} else
		if (source == m_cFixMarked) {
			m_energyMinimizer.setEnabledFixVertices(m_cFixMarked.getState());
			m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
		} else
		if (source == m_cShowEV) {
			int index = m_cShowEV.getSelectedIndex();
			if (index > 0) {
				m_cShowGrad.setState(false);
				// Eigenvectors not yet computed are produced on a new thread; m_printType -1 sends
				// run into its show branch.
				if (m_energyMinimizer.m_eVector == null) {
					m_showType = index;
					m_printType = -1;
					new Thread(this, "Show_"+index+"_"+(m_numInst++)).start();
				} else {
					m_energyMinimizer.showEigenvector(index-1);
					m_energyMinimizer.m_surface.update(null);
				}
			} else {
				m_energyMinimizer.showNone();
				m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
			}
		} else
		if (source == m_cPrint) {
			int type = m_cPrint.getSelectedIndex();
			m_printType = type;
			switch (type) {
				// Cases 1 and 2 may trigger an eigen computation and run on a thread; the rest run
				// directly on the event thread.
				case 1 : new Thread(this, "Print_"+type+"_"+(m_numInst++)).start(); break;
				case 2 : new Thread(this, "Print_"+type+"_"+(m_numInst++)).start(); break;
				case 3 : m_energyMinimizer.printGradient(); break;
				case 4 : m_energyMinimizer.printHessian(); break;
				case 5 : m_energyMinimizer.getEnergy().testEigenvalues(); break;
				case 6 : m_energyMinimizer.saveEigenvectors(); break;
			}
		} else
		if (source == m_cHessian) {
			m_energyMinimizer.m_bHessianIsL2Normalized = false;
			m_cNeumannBnd.setEnabled(true);
			m_energyMinimizer.showNone();
			m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
		} else
		if (source == m_cIndex) {
			// Index mode turns the constrain matrix off, disables Neumann and falls back to fixed
			// boundary.
			m_energyMinimizer.m_bHessianIsL2Normalized = true;
			m_cNeumannBnd.setEnabled(false);
			m_energyMinimizer.setEnabledConstrainMatrix(false);
			m_gBoundary.setSelectedCheckbox(m_cFixedBnd);
			m_energyMinimizer.showNone();
			m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
		} else
		if (source == m_cFixedBnd) {
			m_energyMinimizer.setEnabledConstrainMatrix(false);
			m_energyMinimizer.showNone();
			m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
		} else
		if (source == m_cNeumannBnd) {
			// Neumann needs Hessian mode; if index mode is chosen, a message is logged and Hessian
			// is reselected before the constraint is enabled.
			if (m_energyMinimizer.m_energy != null && m_cHessian.getState() == false) {
				PsDebug.message(PsConfig.getMessage(63024));
				m_gHessian.setSelectedCheckbox(m_cHessian);
			}
			m_energyMinimizer.m_bHessianIsL2Normalized = false;
			m_energyMinimizer.setEnabledConstrainMatrix(true);
			m_energyMinimizer.showNone();
			m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
		} else
		if (source == m_cSolver) {
			// The settings panel is swapped only when the new solver supplies one.
			m_energyMinimizer.setEigenSolver(m_cSolver.getSelectedIndex());
			PsPanel panel = m_energyMinimizer.getEigenSolverPanel(m_cSolver.getSelectedIndex());
			if (panel != null) {
				m_pSolverIP.removeAll();
				m_pSolverIP.add(panel);
				m_energyMinimizer.showNone();
				m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
				validate();
			}
		}
}
public void run() {
	// Only one background computation runs at a time; a second thread returns at once.
	if (b != null) return;
	// Eigenvectors exist only for the area energy; any other energy gets a notice dialog and the
	// thread ends.
	if (!(m_energyMinimizer.m_energy instanceof PnAreaEnergy)) {
		PsDebug.warning("Eigenvectors available only for energy = area.");
		Component component = new NoticeBox(PsConfig.getFrame(), PsConfig.getMessage(58052));
		component.setLocation(150,500);
		component.setSize(250,150);
		component.setVisible(true);
		return;
	}
	b = new BusyBox(PsConfig.getFrame(), PsConfig.getMessage(58053));
	b.addActionListener(this);
	b.setLocation(150,500);
	b.setSize(250,150);
	b.start();
	// Clears an interrupt left by an earlier cancel before the new computation begins.
	PnJacobi.setInterrupted(false); 
	if (m_printType > 0) {
		switch (m_printType) {
			case 1 : m_energyMinimizer.printEigenvectors(); break;
			case 2 : m_energyMinimizer.printEigenvalues(); break;
		}
		b.done();
	} else {
		// Show branch: m_showType is a choice index, so eigenvector m_showType-1 is displayed and
		// the surface redrawn.
		int ev = m_showType;
		if (ev > 0) {
			m_energyMinimizer.showEigenvector(ev-1);
		}
		b.done();
		m_energyMinimizer.m_surface.update(m_energyMinimizer.m_surface);
	}
	// Releasing the BusyBox lets the next thread run.
	b = null;
}
/**
 * Gives callers access to the tab panel, e.g. to enable or select tabs.
 */
public PsTabPanel getTabPanel() {return m_tabPanel;}

}
