/*
 * Builds the control panel for a PwSingleIntegralLine workshop: two checkboxes, the inspectors of
 * the project's index, step size and step count parameters, and a pick button. setParent binds the
 * project and rebuilds the panel, and both listeners do nothing until it has been called. Checkbox
 * changes go straight to the project's setters, while update pulls state back from the project and
 * its vector field into the direction checkbox.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_IP;

/**
 * Inspector for PwSingleIntegralLine.
 */

public class PwSingleIntegralLine_IP extends PjWorkshop_IP
							  implements ItemListener,ActionListener{
					
	protected PwSingleIntegralLine m_project;
	protected PsPanel m_pParams;
	protected Checkbox m_cFast;
	protected Button m_initialPick;
	protected Checkbox m_cNoDirection;

	
	public PwSingleIntegralLine_IP() {
		super();
		setTitle(PsConfig.getMessage(54198));
		m_pParams = new PsPanel();
		add(m_pParams);
		m_cFast = new Checkbox(PsConfig.getMessage(54115));
		m_cFast.addItemListener(this);		
		m_initialPick = new Button(PsConfig.getMessage(54330));
		m_initialPick.addActionListener(this);
		m_cNoDirection = new Checkbox(PsConfig.getMessage(54303));
		m_cNoDirection.addItemListener(this);		
		validate();
		// Runs init only when this exact class is instantiated, so a subclass constructor does not
		// trigger it from here.
		if (this.getClass() == PwSingleIntegralLine_IP.class) {
			init();
		}
	}
	
	public void itemStateChanged(ItemEvent e) {
		// The listener is attached in the constructor, so events can arrive before setParent has
		// bound a project.
		if(m_project == null)
			return;
		
		if(e.getSource() == m_cFast) {
			m_project.setFast(m_cFast.getState());
			return;
		}
		
		if(e.getSource() == m_cNoDirection) {
			m_project.setIgnoreDirection(m_cNoDirection.getState());
		}
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// The cast throws ClassCastException for any other parent type. Only the fast checkbox is
		// synced here; the direction checkbox is synced in update.
		m_project = (PwSingleIntegralLine)parent;
		m_cFast.setState(m_project.getFast());
		// Clearing first lets repeated setParent calls rebuild the panel without duplicating
		// controls.
		m_pParams.removeAll();
		m_pParams.add(m_cNoDirection);
		m_pParams.add(m_cFast);
		
		// A null parameter is simply left out of the panel.
		if(m_project.m_vfIndex != null)
			m_pParams.add(m_project.m_vfIndex.assureInspector("Info", "_IP"));
		if(m_project.m_stepsize != null)
			m_pParams.add(m_project.m_stepsize.assureInspector("Info", "_IP"));
		if(m_project.m_numSteps != null)
			m_pParams.add(m_project.m_numSteps.assureInspector("Info", "_IP"));
		
		Panel buttonPanel = new Panel();
		buttonPanel.add(m_initialPick);
		m_pParams.add(buttonPanel);
	}
	
	public String getNotice() {
		return PsConfig.getMessage(54199);
	}
	
	public boolean update(Object event) {
		if(event == null)
			return super.update(event);
		if(event == m_project) {
			// Looks up the vector field at the project's current index. The cast assumes the
			// workshop geometry is a PgElementSet.
			PgVectorField vf = ((PgElementSet)((PjWorkshop)m_project).getGeometry()).getVectorField(m_project.getVectorFieldIndex());
			// The direction checkbox is enabled only when getBasedOn() returns 0 and disabled for
			// any other value.
			if(vf.getBasedOn() == 0)
				m_cNoDirection.setEnabled(true);
			else
				m_cNoDirection.setEnabled(false);
			if(m_cNoDirection.getState() != m_project.getIgnoreDirection())
				m_cNoDirection.setState(m_project.getIgnoreDirection());
			event = null; // otherwise event might be passed on
		}
		return super.update(event);
	}
	
	public void actionPerformed(ActionEvent e) {
		if(m_project == null)
			return;
		if (e.getSource() == m_initialPick) {
			// With no display, a click on the pick button does nothing. Only other sources reach
			// the superclass handler.
			if(((PjWorkshop)m_project).getDisplay() != null) {
				((PjWorkshop)m_project).getDisplay().setMajorMode(6);
				return;
			}
		} else super.actionPerformed(e);
	}

}
