/*
 * Inspector panel for a PjEvolve workshop: its checkboxes and buttons push the user's choices into
 * the workshop, and its update method pulls the workshop's state back into the controls. Four
 * checkboxes share one group, so they act as radio buttons, and map to direction codes 2, 4, 8 and
 * 16; two independent checkboxes toggle flipping and normal updates. setParent must run before any
 * of these controls fires, because their handlers use the workshop reference it stores. The factor
 * area holds the inspector of the workshop's own offset parameter, so that slider drives the
 * evolution directly.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Inspector for PjEvolve.
 */

public class PjEvolve_IP extends PjWorkshop_IP 
						 implements ActionListener, ItemListener {

	/* ---------------- Fields ---------------- */

	protected PjEvolve	  m_pjEvolve;

	// Buttons and checkboxes
	protected Button	  m_bAnimate;
	protected Button	  m_bReset;
	protected Checkbox	  m_cNormal;
	protected Checkbox	  m_cVector;
	protected Checkbox	  m_cMean;
	protected Checkbox	  m_cGauss;
	protected Checkbox	  m_cFlip;
	protected Checkbox	  m_cUpdateNormals;
	protected PsPanel	  m_pFactor;


	/* ---------------- Constructors ---------------- */


	/**
	 * Constructs the inspector panel.
	 */
	public PjEvolve_IP() {
		// Titel for this workshop
		setTitle(PsConfig.getMessage(51056));

		PsPanel panel;
		Container p;
		PsPanel pbot;
		Panel p2;

		panel = new PsPanel();
		panel.addTitle(PsConfig.getMessage(54010));
		p = new PsPanel(new GridLayout(2, 3));
		CheckboxGroup dir = new CheckboxGroup();
		m_cNormal = new Checkbox (PsConfig.getMessage(54011), dir, true);
		m_cNormal.setEnabled (false); // Enabled on update depending on the available types
		m_cNormal.addItemListener(this);
		p.add     (m_cNormal);
		m_cVector = new Checkbox (PsConfig.getMessage(54012), dir, false);
		m_cVector.setEnabled (false);
		m_cVector.addItemListener(this);
		p.add     (m_cVector);
		m_cMean   = new Checkbox (PsConfig.getMessage(54013), dir, false);
		m_cMean.setEnabled (false);
		m_cMean.addItemListener(this);
		p.add     (m_cMean);
		m_cGauss  = new Checkbox (PsConfig.getMessage(54014), dir, false);
		m_cGauss.setEnabled (false);
		m_cGauss.addItemListener(this);
		p.add     (m_cGauss);
		panel.add (p);
		add(panel);

		addLine(1);	// Adds a separating line in the layout.

		// Flip and normal update checkboxes
		pbot = new PsPanel(new GridLayout(1, 2));
		pbot.setInsetSize(5);
		m_cFlip = new Checkbox(PsConfig.getMessage(54298));
		m_cFlip.setEnabled(true);
		m_cFlip.addItemListener(this);
		pbot.add(m_cFlip);
		m_cUpdateNormals = new Checkbox(PsConfig.getMessage(54299));
		m_cUpdateNormals.setEnabled(true);
		m_cUpdateNormals.addItemListener(this);
		pbot.add(m_cUpdateNormals);
		add(pbot);

		m_pFactor = new PsPanel();
		add (m_pFactor);

		p2 = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bReset = new Button(PsConfig.getMessage(54015));
		m_bReset.addActionListener(this);
		p2.add(m_bReset);
		m_bAnimate = new Button(PsConfig.getMessage(54016));
		m_bAnimate.addActionListener(this);
		p2.add(m_bAnimate);
		add(p2);

		// Only an exact instance of this class initializes here; a subclass constructor is not
		// given an init call from this point.
		if (getClass() == jvx.geom.PjEvolve_IP.class)
			init();
	}

	/**
	 * Return the notice string for the inspector.
	 */
	public String getNotice() {
		return PsConfig.getMessage(54017);
	}


	/* ---------------- Methods ---------------- */

	/**
	 * Sets the parent of this inspector.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pjEvolve = (PjEvolve) parent;
		// Clearing first means a second setParent replaces the factor inspector instead of
		// stacking another one beside it.
		m_pFactor.removeAll();
		m_pFactor.add((m_pjEvolve.m_offsetFactor).newInspector("_IP"));
		validate();
	}

	/**
	 * A command has been issued -
	 * decode command and activate corresponding action.
	 * @param e ActionEvent to be evaluated.
	 */
	public void actionPerformed(ActionEvent e) { 
		Object source = e.getSource();
		if ( source == m_bReset) {
			// The animation is stopped before the reset, so that a later time event cannot move
			// the restored geometry again. The label goes back to the start text, so the animate
			// toggle below stays in step.
			m_pjEvolve.stop();
			m_bAnimate.setLabel(PsConfig.getMessage(54016));
			m_pjEvolve.reset();
			m_pjEvolve.update(m_pjEvolve);	// recompute
		} else if (source == m_bAnimate) {
			// The button label doubles as the running state. If it shows the text set when
			// starting, the click stops the animation; any other label starts it.
			if (m_bAnimate.getLabel().equals(PsConfig.getMessage(54018))) {
				m_bAnimate.setLabel(PsConfig.getMessage(54016));
				m_pjEvolve.stop();
			} else {
				m_bAnimate.setLabel(PsConfig.getMessage(54018));
				m_pjEvolve.start();
			}
		} else 
			super.actionPerformed(e);	// to inform associated workshop
	}

	/**
	 * An item was selected; its state is passed to the workshop.
	 * @param e ItemEvent to be evaluated
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		if (source == m_cNormal) {
			// These codes must match the cases PjEvolve.compute switches on; a direction outside
			// them makes compute move no points.
			m_pjEvolve.setDirection (2);
		} else if (source == m_cVector) {
			m_pjEvolve.setDirection (4);
		} else if (source == m_cMean) {
			m_pjEvolve.setDirection (8);
		} else if (source == m_cGauss) {
			m_pjEvolve.setDirection (16);
		} else if (source == m_cFlip) {
			m_pjEvolve.setEnabledFlip(m_cFlip.getState());
		} else if (source == m_cUpdateNormals) {
			m_pjEvolve.setEnabledUpdateNormals(m_cUpdateNormals.getState());
		}
	}

	/**
	 * Informs this inspector on changes of the workshop.
	 * @param event	 Object that has been modified.
	 */
	public boolean update(Object event) {
		// A null event is rejected before any comparison, so neither this panel nor the superclass
		// handles it.
		if (event == null) return false;
		if (m_pjEvolve == event) {
			int types = m_pjEvolve.m_types;
			// Each direction checkbox is flipped only when its enabled state disagrees with its
			// bit in the workshop's type mask. For example, types 6 (bits 2 and 4) leaves Normal
			// and Vector enabled and disables Mean and Gauss.
			if (m_cNormal.isEnabled() != ((types & 2) != 0))
				m_cNormal.setEnabled (!m_cNormal.isEnabled());
			if (m_cVector.isEnabled() != ((types & 4) != 0))
				m_cVector.setEnabled (!m_cVector.isEnabled());
			if (m_cMean.isEnabled() != ((types & 8) != 0))
				m_cMean.setEnabled (!m_cMean.isEnabled());
			if (m_cGauss.isEnabled() != ((types & 16) != 0))
				m_cGauss.setEnabled (!m_cGauss.isEnabled());

			// Update Buttons
			PsPanel.setState(m_cFlip, m_pjEvolve.isEnabledFlip());
			PsPanel.setState(m_cUpdateNormals, m_pjEvolve.isEnabledUpdateNormals());

			// Normal is the fallback when the workshop's direction is none of the four codes.
			Checkbox toSet = m_cNormal;
			switch (m_pjEvolve.getDirection()) {
				case 2	: toSet = m_cNormal; break;
				case 4	: toSet = m_cVector; break;
				case 8	: toSet = m_cMean; break;
				case 16	: toSet = m_cGauss; break;
			}
			// Selecting one member of the group clears the others. The check skips the call when
			// the right box is already selected.
			if (toSet.getState() != true)
				toSet.setState (true);
			return true;
		} else
			return super.update(event);
	}

	/** 
	 * Initialize class fields.
	 */
	public void init() {
		super.init();
	}
}
