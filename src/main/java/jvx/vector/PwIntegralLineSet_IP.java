/*
 * Inspector panel that lets a user set the options of a PwIntegralLineSet project and start or
 * reset its computation. The constructor builds a compute and a reset button and four unchecked
 * checkboxes. setParent then lays out the checkboxes together with the inspectors of whichever
 * parameter objects the project holds. update copies the project's flags into the checkboxes and
 * enables or disables dependent controls. Checkbox and button events write back to the project,
 * and every handler does nothing until setParent has stored the project.
 */
package jvx.vector;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

public class PwIntegralLineSet_IP extends PjWorkshop_IP
							implements ItemListener {
	/**
	 * Parent Project.
	 */
	protected PwIntegralLineSet		m_project;

	/**
	 * Input parameters.
	 */
	protected PsPanel			m_pParams;


	/**
	 * Button to compute the integral lines.
	 */
	protected Button			m_bCompute;
	/**
	 * Button to reset the project.
	 */
	protected Button			m_bReset;
	/**
	 * Checkbox to indicate use of fast integration.
	 */
	protected Checkbox			m_cFast;
	/**
	 * Checkbox to indicate use of forward/backward integration.
	 */
	protected Checkbox			m_cForwardBackward;
	/**
	 * Checkbox to limit the number of lines per element.
	 */
	protected Checkbox			m_cLimitNumLinesPerElement;
	/**
	 * Checkbox to indicate use of non oriented integration.
	 */
	protected Checkbox			m_cIgnoreDir;

	/**
	 * Constructor.
	 */
	public PwIntegralLineSet_IP() {
		setTitle(PsConfig.getMessage(48007));
		m_pParams=new PsPanel();
		// m_pParams is added before the button panel so that the parameters sit above the buttons;
		// it stays empty until setParent fills it.
		add(m_pParams);

		m_bCompute= new Button(PsConfig.getMessage(54100));
		m_bCompute.addActionListener(this);

		m_bReset = new Button(PsConfig.getMessage(54015));
		m_bReset.addActionListener(this);
		// The checkboxes start unchecked; their real states arrive only when the project
		// broadcasts itself to update.
		m_cFast = new Checkbox(PsConfig.getMessage(54115), false);
		m_cFast.addItemListener(this);
		m_cForwardBackward = new Checkbox(PsConfig.getMessage(54301), false);
		m_cForwardBackward.addItemListener(this);

		m_cLimitNumLinesPerElement = new Checkbox(PsConfig.getMessage(54302), false);
		m_cLimitNumLinesPerElement.addItemListener(this);

		m_cIgnoreDir = new Checkbox(PsConfig.getMessage(54303), false);
		m_cIgnoreDir.addItemListener(this);

		// Only the buttons are placed here; the checkboxes are placed later by setParent.
		Panel panel = new Panel();
		panel.add(m_bCompute);
		panel.add(m_bReset);
		add(panel);

		validate();
		// init runs here only for this exact class, so a subclass instance skips this call.
		if (getClass()==jvx.vector.PwIntegralLineSet_IP.class)
			init();
	}

	/**
	 * Retrieve the notice string for this object.
	 */
	public String getNotice() {
		return PsConfig.getMessage(54101);
	}


	/**
	 * Set the parent project to this inspector panel.
	 * @param parent project on which this tool works.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// The cast throws ClassCastException if the parent is not a PwIntegralLineSet.
		m_project=(PwIntegralLineSet )parent;

		// add input parameter fields to inspector
		m_pParams.removeAll();

		// The removeAll above clears the old contents, so calling setParent again does not add the
		// controls twice. The 2x2 grid fills row by row: forward/backward and limit in the first
		// row, ignore direction and fast in the second.
		Container pDoubles=new Panel(new GridLayout(2,2));

		pDoubles.add(m_cForwardBackward);
		pDoubles.add(m_cLimitNumLinesPerElement);
		pDoubles.add(m_cIgnoreDir);
		pDoubles.add(m_cFast);

		m_pParams.add(pDoubles);
		// Each parameter inspector is added only if the project holds that parameter, in a fixed
		// order: vector field index, step size, number of steps, element choice, then maximum
		// lines per element.
		if (m_project.m_vfIndex!=null) {
			m_pParams.add(m_project.m_vfIndex.assureInspector("Info", "_IP"));
		} //endif
		if (m_project.m_stepsize!=null) {
			m_pParams.add(m_project.m_stepsize.assureInspector("Info", "_IP"));
		} //endif
		if (m_project.m_numSteps!=null) {
			m_pParams.add(m_project.m_numSteps.assureInspector("Info", "_IP"));
		} //endif
		if (m_project.m_whichElements!=null) {
			m_pParams.add(m_project.m_whichElements.assureInspector("Info", "_IP"));
		} //endif
		if (m_project.m_maxNumLinesPerElement!=null) {
			m_pParams.add(m_project.m_maxNumLinesPerElement.assureInspector("Info", "_IP"));
		}
	}

	/**
	 * Someone is broadcasting data to this inspector.
	 */
	public boolean update(Object event) {
		// Before setParent has run, events pass straight to the superclass.
		if (m_project==null)
			return super.update(event);

		if (event==m_project) {

			m_cFast.setState(m_project.getFast());
			m_cForwardBackward.setState(m_project.getBackwardIntegration());

			m_cLimitNumLinesPerElement.setState(m_project.getLimitNumLinesPerElement());
			// The maximum-lines field is editable only while the project limits the number of
			// lines per element.
			if (m_project.m_maxNumLinesPerElement!=null)
				m_project.m_maxNumLinesPerElement.setEnabled(m_project.getLimitNumLinesPerElement());

			// set ignore dir if appropriate
			m_cIgnoreDir.setState(m_project.getIgnoreDirection());
			// The checks short-circuit in order, so the cast and the getVectorField call run only
			// when a geometry exists and the index is at least 0. The cast requires that geometry
			// to be a PgElementSet.
			if ((m_project.getGeometry()!=null)&&
				(m_project.getVectorFieldIndex()>=0)&&
				(((PgElementSet )m_project.getGeometry()).getVectorField(m_project.getVectorFieldIndex()).getBasedOn()==0)) {
				m_cIgnoreDir.setEnabled(true);
			} //endif
			else {
				m_cIgnoreDir.setEnabled(false);
			} //endif

			event=null;	// to avoid recursion
		}
		return super.update(event);
	}

	/**
	 * Handle actions in PwIntegralLineSet Inspector.
	 */
	public void actionPerformed(ActionEvent event) {
		Object obj=event.getSource();
		if (m_project==null)
			return;
		// The original background colour is saved so it can be restored. makeIntegralLines runs
		// synchronously, so the button is re-enabled only after it returns. If it throws, the
		// button stays disabled and red.
		if (obj==m_bCompute) {
			m_bCompute.setEnabled(false);
			Color background=m_bCompute.getBackground();
			m_bCompute.setBackground(Color.red);
			m_project.makeIntegralLines();

			m_bCompute.setEnabled(true);
			m_bCompute.setBackground(background);
			// Project listeners receive an ActionEvent whose source is the project and whose
			// command is "compute".
			m_project.fireAction(
				new ActionEvent(m_project, ActionEvent.ACTION_PERFORMED, "compute"));
		} else if (obj==m_bReset) {
			// reset project
			m_project.init();
		} else {
			// Events from any other source, for example those of inherited controls, go to the
			// superclass.
			super.actionPerformed(event);
		}
	}

	/**
	 * Handle check boxes in PwIntegralLineSet Inspector.
	 */
	public void itemStateChanged(ItemEvent event) {
		if (m_project==null)
			return;
		// Each checkbox maps to exactly one project setter, which receives the checkbox's new
		// state.
		if (event.getSource() == m_cFast) {
			m_project.setFast(m_cFast.getState());
		} else if (event.getSource() == m_cForwardBackward) {
			m_project.setBackwardIntegration(m_cForwardBackward.getState());
		} else if (event.getSource() == m_cLimitNumLinesPerElement) {
			m_project.setLimitNumLinesPerElement(m_cLimitNumLinesPerElement.getState());
		} else if (event.getSource() == m_cIgnoreDir) {
			m_project.setIgnoreDirection(m_cIgnoreDir.getState());
		}
	}
}
