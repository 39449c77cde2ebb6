/*
 * Dialog panel for an adaptive triangle-subdivision workshop. The user picks how triangles are
 * marked (by hand, by curvature or by area) and which scheme (Butterfly, Loop or Planar) computes
 * the new geometry, then presses a button to refine. init builds the checkbox groups, an empty
 * slider panel and the refine button. setParent then binds the panel to its PwLocalButterfly and
 * fills the slider panel, so it must run after init. Checkbox events set the module's marking mode
 * and scheme and toggle which inspectors are usable. The refine button calls the module's
 * refinement for the current marking mode.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

public class PwLocalButterfly_IP extends PjWorkshop_IP implements ItemListener{
	
	// checkboxes on interface
	protected Checkbox			m_cCurvature, m_cArea, m_cHand,
								m_cPlanar, m_cButterfly, m_cLoop;

	// button on interface
	protected Button			m_bRefine;
	
	protected PwLocalButterfly	m_pwButterfly;
	private PsPanel				m_pSlider,			// panel for inspectors
								m_toleranceIP,	
								m_percentageIP,
								m_maxNumStepsIP;	

	/**
	 * Constructor.
	 */
	public PwLocalButterfly_IP() {
		// A subclass instance skips init here, so its dialog is built only when the subclass calls
		// init itself.
		if(getClass() == PwLocalButterfly_IP.class)
			init();
 	}
	
	/**
	 * Initialize dialog interface.
	 */
	public void init() {
		super.init();		
		setTitle(PsConfig.getMessage(true, 54000, "Adaptive ElementSet Subdivision"));
		// panels for selecting the marking technique
		Container pSelect = new PsPanel();
		// Three rows stacked vertically, one per marking mode. The shared CheckboxGroup makes the
		// boxes radio buttons, and hand marking starts selected.
		pSelect.setLayout(new GridLayout(3, 1));
		CheckboxGroup selectGroup = new CheckboxGroup();
		m_cHand = new Checkbox(PsConfig.getMessage(54438),
								true, selectGroup);
		m_cHand.addItemListener(this);
		pSelect.add(m_cHand);
		m_cCurvature = new Checkbox(PsConfig.getMessage(54439),
								false, selectGroup);
		m_cCurvature.addItemListener(this);
		pSelect.add(m_cCurvature);
		m_cArea = new Checkbox(PsConfig.getMessage(54440),
								false, selectGroup);
		m_cArea.addItemListener(this);
		pSelect.add(m_cArea);
		add(pSelect);
		
		// panels for selecting subdivision scheme
		Container pScheme = new PsPanel();
		pScheme.setLayout(new GridLayout(3, 1));
		CheckboxGroup schemeGroup = new CheckboxGroup();
		m_cButterfly = new Checkbox(PsConfig.getMessage(true, 54000, "Butterfly"),
								true, schemeGroup);
		m_cButterfly.addItemListener(this);
		pScheme.add(m_cButterfly);
		m_cLoop = new Checkbox(PsConfig.getMessage(true, 54000, "Loop"),
								false, schemeGroup);
		m_cLoop.addItemListener(this);
		pScheme.add(m_cLoop);
		m_cPlanar = new Checkbox(PsConfig.getMessage(true, 54000, "Planar"),
								false, schemeGroup);
		m_cPlanar.addItemListener(this);
		pScheme.add(m_cPlanar);
		add(pScheme);
	
		// panel for extra interface (sliders)
		m_pSlider = new PsPanel();
		// Left empty here. setParent adds the three parameter inspectors once the module is known.
		m_pSlider.setLayout(new GridLayout(3, 1));
		add(m_pSlider);

		// button refine at bottom
		Container pButton = new PsPanel();
		pButton.setLayout(new FlowLayout());
		m_bRefine = new Button(PsConfig.getMessage(54160));
		m_bRefine.addActionListener(this);
		pButton.add(m_bRefine);
		add(pButton);
		
	}
	
	public String getNotice() {
		return PsConfig.getMessage(true, 58000, "All selected triangles will be bisected. The connectivity is handled by newest-vertex bisection, the geometrical information is computed by Loop or Butterfly subdivision. To select or unselect triangles by hand, hold the 'n' key pressed.");
	}

	/**
	 * Specify buttons to be displayed at bottom of dialog
	 * @see PjWorkshop_IP
	 */
	protected int getDialogButtons() {
		// Adds bit 8 to the superclass's button flags and keeps the buttons the superclass already
		// requests.
		return super.getDialogButtons() | 8;
	}
	
	/**
	 * Specify size of dialog.
	 * @see PjWorkshop_IP
	 */
	public Dimension getDialogSize() {
		return new Dimension(400, 400);
	}

	/**
	 * Set parent module this interface communicates with.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// The cast throws if the parent is not a PwLocalButterfly. The back-reference on the next
		// line lets the module reach this panel.
		m_pwButterfly = (PwLocalButterfly)parent;
		m_pwButterfly.m_ip = this;
		// inspectors for tolerance, maximal number of steps and percentage, initially disabled
		m_toleranceIP = m_pwButterfly.m_tolerance.newInspector("_IP");
		m_pSlider.add(m_toleranceIP);
		// Each inspector starts disabled to match the default hand marking. itemStateChanged
		// enables the ones the chosen mode uses.
		m_toleranceIP.setEnabled(false);
		m_maxNumStepsIP = m_pwButterfly.m_maxNumSteps.newInspector("_IP");
		m_pSlider.add(m_maxNumStepsIP);
		m_maxNumStepsIP.setEnabled(false);
		m_percentageIP = m_pwButterfly.m_percentage.newInspector("_IP");
		m_pSlider.add(m_percentageIP);
		m_percentageIP.setEnabled(false);
		validate();
	}
	
	/**
	 * Helping method to make refinement schemes selectable.
	 */
	protected void enableCheckboxes() {
		m_cLoop.setEnabled(true);
		m_cPlanar.setEnabled(true);
		m_cButterfly.setEnabled(true);
	}
	
	/**
	 * ActionListener.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if(source == m_bRefine) {
			// The scheme checkboxes are locked once refinement starts and stay locked until
			// enableCheckboxes is called.
			m_cLoop.setEnabled(false);
			m_cPlanar.setEnabled(false);
			m_cButterfly.setEnabled(false);
			// The button turns red while refinement runs, and its saved colour is put back
			// afterwards.
			Color color = m_bRefine.getBackground();
			m_bRefine.setBackground(Color.red);
			// Curvature marking has its own refinement entry point. Hand and area marking both go
			// through refine(), and only area marking then refreshes the percentage parameter.
			if(m_cCurvature.getState()) {
				m_pwButterfly.refineByCurvature();
				m_pwButterfly.m_elementSet.update(m_pwButterfly.m_elementSet);
			}
			else {
				m_pwButterfly.refine();
				if(m_cArea.getState()) {
					m_pwButterfly.m_percentage.update(m_pwButterfly.m_percentage);
				}
			}
			m_bRefine.setBackground(color);
		}
		else
			super.actionPerformed(e);
	}

	/**
	 * ItemListener.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		if(source == m_cHand) {
				m_toleranceIP.setEnabled(false);
				m_maxNumStepsIP.setEnabled(false);
				m_percentageIP.setEnabled(false);
				// Switching to hand marking clears any selection left by an automatic mode, then
				// refreshes the element set so the display shows the change.
				m_pwButterfly.unselectAllElements();
				m_pwButterfly.m_elementSet.update(m_pwButterfly.m_elementSet);
				// m_markBy uses 0 for hand, 1 for curvature and 2 for area, matching the three
				// branches here.
				m_pwButterfly.m_markBy = 0;	// mark by hand
		}	
		else if(source == m_cCurvature) {
				m_toleranceIP.setEnabled(true);
				m_maxNumStepsIP.setEnabled(true);
				m_percentageIP.setEnabled(false);
				// Curvature marking uses tolerance and maximal step count but not percentage.
				// Passing the tolerance to the module's update makes it react as if tolerance had
				// just changed.
				m_pwButterfly.update(m_pwButterfly.m_tolerance);
				m_pwButterfly.m_markBy = 1;	// mark by curvature
		}	
		else if(source == m_cArea) {
				m_toleranceIP.setEnabled(false);
				m_maxNumStepsIP.setEnabled(false);
				m_percentageIP.setEnabled(true);
				m_pwButterfly.m_percentage.update(m_pwButterfly.m_percentage);
				m_pwButterfly.m_markBy = 2;	// mark by area
		}	
		else if(source == m_cPlanar) {
			// The scheme checkboxes only change the module's scheme; the geometry is not
			// recomputed until the next refine.
			m_pwButterfly.setScheme(PwLocalButterfly.PLANAR);
		}
		else if(source == m_cButterfly) {
			m_pwButterfly.setScheme(PwLocalButterfly.BUTTERFLY);
		}
		else if(source == m_cLoop) {
			m_pwButterfly.setScheme(PwLocalButterfly.LOOP);
		}
		
	}
}
