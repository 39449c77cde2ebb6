/*
 * Inspector panel for a PwModel workshop. It offers an apply switch, eight mutually exclusive
 * modeling types mapped to the integer codes 0 to 7, a slot for the model parameter's own
 * inspector, and a save button. Item events write the chosen type or enabled state into the model,
 * then recompute it and update it. In the other direction, update copies the model's current type
 * back into the radio group. setParent wires in the model and rebuilds the parameter slot, so it
 * must precede any event.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_IP;

public class PwModel_IP extends PjWorkshop_IP implements ItemListener {
	protected PwModel	m_pwModel;
	protected CheckboxGroup	m_gModel;
	protected Checkbox	m_cTruncateFill;
	protected Checkbox	m_cTruncate;
	protected Checkbox	m_cShrink;
	protected Checkbox	m_cStellate;
	protected Checkbox	m_cPunch;
	protected Checkbox	m_cExtrude;
	protected Checkbox	m_cExtrudeSymm;
	protected Checkbox	m_cRhombificate;
	protected Checkbox	m_cApply;
	protected PsPanel	m_pParameter;
	protected Button	m_bSave;

    /** Constructor of PwModel_IP.	*/
	public PwModel_IP() {
		setTitle(PsConfig.getMessage(54121));

		m_cApply = new Checkbox(PsConfig.getMessage(54450), true);
		m_cApply.addItemListener(this);
		add(m_cApply);

		PsPanel pModel = new PsPanel(new GridLayout(4, 2));
		m_gModel   			= new CheckboxGroup();
		m_cTruncate			= new Checkbox(PsConfig.getMessage(54122), m_gModel, false);
		m_cTruncate			.addItemListener(this);
		pModel.add(m_cTruncate);
		m_cTruncateFill	= new Checkbox(PsConfig.getMessage(54123), m_gModel, false);
		m_cTruncateFill	.addItemListener(this);
		pModel.add(m_cTruncateFill);
		m_cShrink				= new Checkbox(PsConfig.getMessage(54124), m_gModel, true);
		m_cShrink				.addItemListener(this);
		pModel.add(m_cShrink);
		m_cStellate 		= new Checkbox(PsConfig.getMessage(54125), m_gModel, false);
		m_cStellate 		.addItemListener(this);
		pModel.add(m_cStellate);
		m_cPunch				= new Checkbox(PsConfig.getMessage(54126), m_gModel, false);
		m_cPunch				.addItemListener(this);
		pModel.add(m_cPunch);
		m_cRhombificate = new Checkbox(PsConfig.getMessage(true, 54000, "Rhombificate"), m_gModel, false);
		m_cRhombificate .addItemListener(this);
		pModel.add(m_cRhombificate);
		m_cExtrude 			= new Checkbox(PsConfig.getMessage(54127), m_gModel, false);
		m_cExtrude 			.addItemListener(this);
		pModel.add(m_cExtrude);
		m_cExtrudeSymm 	= new Checkbox(PsConfig.getMessage(true, 54000, "Extrude Symmetric"), m_gModel, false);
		m_cExtrudeSymm 	.addItemListener(this);
		pModel.add(m_cExtrudeSymm);
		add(pModel);

		// Placeholder only; setParent fills it with the parameter inspector and then repoints this
		// field at that inspector.
		m_pParameter = new PsPanel();
		add(m_pParameter);

		Panel pButton = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bSave = new Button(PsConfig.getMessage(54066));
		m_bSave.addActionListener(this);
		pButton.add(m_bSave);
		add(pButton);

		// subclasses call init() themselves
		if(getClass() == PwModel_IP.class)
			init();
	}

	public void init() {
		super.init();
	}

	public String getNotice() {
		return PsConfig.getMessage(58030);
	}

	public Dimension getDialogSize() {
		return new Dimension(400, 350);
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwModel = (PwModel) parent;

		// The model's enabled flag is mirrored onto the apply box, the parameter and all eight
		// type buttons, the same set that itemStateChanged toggles.
		boolean enable = m_pwModel.isEnabledModeling();
		m_cApply.setState(enable);
		m_pwModel.m_parameter.setEnabled(enable);
		m_cTruncateFill .setEnabled(enable);
		m_cTruncate 		.setEnabled(enable);
		m_cShrink 			.setEnabled(enable);
		m_cStellate 		.setEnabled(enable);
		m_cPunch 				.setEnabled(enable);
		m_cExtrude 			.setEnabled(enable);
		m_cExtrudeSymm 	.setEnabled(enable);
		m_cRhombificate .setEnabled(enable);

		m_pParameter.removeAll();
		// the inspector goes into the current parameter panel and then becomes the parameter panel
		m_pParameter.add(m_pParameter = ((PsObject)m_pwModel.m_parameter).newInspector("_IP"));
		validate();
	}

	public boolean update(Object event) {
		// Only events whose source is the model itself resync the buttons. setState on an AWT
		// Checkbox fires no ItemEvent, so this does not loop back into itemStateChanged. A type
		// code outside 0 to 7 leaves the selection as it is.
		if (event == m_pwModel) {
			switch (m_pwModel.getModelingType()) {
				case 6:
					if(!m_cExtrudeSymm.getState())
						m_cExtrudeSymm.setState(true);
					break;
				case 5:
					if(!m_cExtrude.getState())
						m_cExtrude.setState(true);
					break;
				case 0:
					if(!m_cShrink.getState())
						m_cShrink.setState(true);
					break;
				case 1:
					if(!m_cTruncate.getState())
						m_cTruncate.setState(true);
					break;
				case 3:
					if(!m_cTruncateFill.getState())
						m_cTruncateFill.setState(true);
					break;
				case 2:
					if(!m_cStellate.getState())
						m_cStellate.setState(true);
					break;
				case 4:
					if(!m_cPunch.getState())
						m_cPunch.setState(true);
					break;
				case 7:
					if(!m_cRhombificate.getState())
						m_cRhombificate.setState(true);
					break;
			}
		}
		// Every event is passed to the superclass, whether or not it came from the model.
		return super.update(event);
	}

	public void itemStateChanged(ItemEvent e) {
		Object src = e.getSource();
		// These codes must match the switch in update; for example, truncate-fill is 3 in both
		// places, and a mismatch would make the selection jump after each recompute.
		if		(src == m_cTruncateFill)
			m_pwModel.setModelingType(3);
		else if (src == m_cTruncate)
			m_pwModel.setModelingType(1);
		else if	(src == m_cShrink)
			m_pwModel.setModelingType(0);
		else if (src == m_cStellate)
			m_pwModel.setModelingType(2);
		else if (src == m_cPunch)
			m_pwModel.setModelingType(4);
		else if (src == m_cExtrude)
			m_pwModel.setModelingType(5);
		else if (src == m_cExtrudeSymm)
			m_pwModel.setModelingType(6);
		else if (src == m_cRhombificate)
			m_pwModel.setModelingType(7);
		else if(src == m_cApply) {
			// Turning apply off disables the model's modeling and greys out the parameter and
			// every type button; turning it on reverses both.
			m_pwModel.setEnabledModeling(m_cApply.getState());
			if(m_cApply.getState()) {
				m_pwModel.m_parameter.setEnabled(true);
				m_cTruncateFill .setEnabled(true);
				m_cTruncate 		.setEnabled(true);
				m_cShrink 			.setEnabled(true);
				m_cStellate 		.setEnabled(true);
				m_cPunch 				.setEnabled(true);
				m_cExtrude 			.setEnabled(true);
				m_cExtrudeSymm 	.setEnabled(true);
				m_cRhombificate .setEnabled(true);
			} else {
				m_pwModel.m_parameter.setEnabled(false);
				m_cTruncateFill .setEnabled(false);
				m_cTruncate 		.setEnabled(false);
				m_cShrink 		 	.setEnabled(false);
				m_cStellate 		.setEnabled(false);
				m_cPunch 				.setEnabled(false);
				m_cExtrude 			.setEnabled(false);
				m_cExtrudeSymm 	.setEnabled(false);
				m_cRhombificate .setEnabled(false);
			}
		}
		// This runs after every item event, including apply toggles, so each change recomputes the
		// model and refreshes it with a null event.
		m_pwModel.compute();
		m_pwModel.update(null);
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == m_bSave) {
			((PjWorkshop)m_pwModel).getSavedGeometry().copy(m_pwModel.m_elementSet);
			m_pwModel.compute();
			m_pwModel.update(null);
		} else
			super.actionPerformed(e);
	}
}
