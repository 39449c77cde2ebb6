/*
 * Inspector panel for a single PwIntegralLine project. It offers a fast-integration checkbox, an
 * ignore-direction checkbox and a button that switches the project's display into another major
 * mode. setParent stores the project, copies its fast flag and lays out the checkboxes, the
 * parameter inspectors and the button. update keeps the ignore-direction checkbox matching the
 * project and enables it only for suitable vector fields. The item and action handlers do nothing
 * until setParent has run.
 */
package jvx.vector;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

public class PwIntegralLine_IP extends PjWorkshop_IP
								implements ItemListener {
	/**
	 * Parent Project.
	 */
	protected PwIntegralLine 	m_project;

	/**
	 * Input parameters.
	 */
	protected PsPanel			m_pParams;
	/**
	 * Fast integration check box
	 */
	protected Checkbox			m_cFast;

	/**
	 * Button to switch the display into picking mode.
	 */
	protected Button			m_initialPick;

	/**
	 * Checkbox to ignore the direction of the vector field.
	 */
	protected Checkbox			m_cNoDirection;

	/**
	 * Constructor.
	 */
	public PwIntegralLine_IP() {
		setTitle(PsConfig.getMessage(54198));
		m_pParams=new PsPanel();
		add(m_pParams);

		// add buttons
		m_cFast = new Checkbox(PsConfig.getMessage(54115));
		m_cFast.addItemListener(this);

		m_initialPick= new Button(PsConfig.getMessage(54330));
		m_initialPick.addActionListener(this);

		m_cNoDirection = new Checkbox(PsConfig.getMessage(54303));
		m_cNoDirection.addItemListener(this);

		// layout inspector
		validate();
		// init runs here only for this exact class; a subclass instance skips this call.
		if (getClass()==jvx.vector.PwIntegralLine_IP.class)
			init();
	}

	/**
	 * Retrieve the notice string for this object.
	 */
	public String getNotice() {
		return PsConfig.getMessage(54199);
	}


	/**
	 * Set the parent project to this inspector panel.
	 * @param parent project on which this tool works.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_project=(PwIntegralLine )parent;
		// The fast flag is copied only here; update never refreshes it.
		m_cFast.setState(m_project.getFast());
		// add input parameter fields to inspector
		m_pParams.removeAll();

		// The ignore-direction checkbox comes first, then fast, then whichever of vector field
		// index, step size and number of steps exist, and last the pick button.
		m_pParams.add(m_cNoDirection);
		m_pParams.add(m_cFast);
		if (m_project.m_vfIndex!=null) {
			m_pParams.add(m_project.m_vfIndex.assureInspector("Info", "_IP"));
		} //endif
		if (m_project.m_stepsize!=null) {
			m_pParams.add(m_project.m_stepsize.assureInspector("Info", "_IP"));
		} //endif
		if (m_project.m_numSteps!=null) {
			m_pParams.add(m_project.m_numSteps.assureInspector("Info", "_IP"));
		} //endif
		// The pick button gets its own Panel so it keeps its preferred size inside m_pParams.
		Panel panel = new Panel();
		panel.add(m_initialPick);
		m_pParams.add(panel);
	}

	/**
	 * Someone is broadcasting data to this inspector.
	 */
	public boolean update(Object event) {
		// A null event goes straight to the superclass.
		if (event==null)
			return super.update(event);
		if (event==m_project) {
			// ignore direction is only enabled for vector fields with basis type 0
			PgElementSet geom = (PgElementSet )m_project.getGeometry();
			int ind = m_project.getVectorFieldIndex();
			if (geom!=null && ind>=0 && ind<geom.getNumVectorFields() &&
				 geom.getVectorField(ind)!=null && geom.getVectorField(ind).getBasedOn()==0) {
				m_cNoDirection.setEnabled(true);
			} else {
				m_cNoDirection.setEnabled(false);
			} //endelse
			// The checkbox state is changed only when it differs from the project's flag.
			if (m_cNoDirection.getState()!=m_project.getIgnoreDirection()) {
				m_cNoDirection.setState(m_project.getIgnoreDirection());
			}
			event=null; // to avoid recursion
		} //endif
		return super.update(event);
	}

	/**
	 * Handle check boxes in PwIntegralLine inspector.
	 */
	public void itemStateChanged(ItemEvent event) {
		if (m_project==null)
			return;
		// Each checkbox forwards its new state to the matching project setter.
		if (event.getSource() == m_cFast) {
			m_project.setFast(m_cFast.getState());
		} else if (event.getSource() == m_cNoDirection) {
			m_project.setIgnoreDirection(m_cNoDirection.getState());
		}
	}

	/**
	 * Handle action command in PwIntegralLine inspector.
	 */
	public void actionPerformed(ActionEvent event) {
		if (m_project==null)
			return;
		// The major mode is set to 6 only when the project has a display; without a display the
		// click has no effect.
		if (event.getSource()==m_initialPick) {
			if (m_project.getDisplay()!=null)
				m_project.getDisplay().setMajorMode(6);
		} else {
			// Events from other sources go to the superclass.
			super.actionPerformed(event);
		}
	}
}
