package jvx.vector;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.util.Locale;

import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 *  This class is the inspector panel of the PwRotDiv workshop.
 * It contains the inspectors of the workshop's results and its display controls.
 *
 */
public class PwRotDiv_IP extends PjWorkshop_IP implements ItemListener {

	/**
	 *  The current workshop.
	 */
	protected PwRotDiv 	m_pwRotDiv;

	/**
	 *  Available fields.
	 */
	protected Choice m_cField;

	/**
	 *  The color existent or create new texture.
	 */
	protected Checkbox m_cColorExistentTexture;

	/**
	 *  The color existent or create new texture.
	 */
	protected Checkbox m_cCreateNewTexture;

	/**
	 *  Passes the selected field type to the workshop.
	 */
	protected Button m_bUpdate;

	/**
	 *  Do computation.
	 */
	protected Button m_bCompute;

	/**
	 *  Display the maximum.
	 */
	protected Label m_lMaximum;

	/**
	 *  Display the minimum.
	 */
	protected Label m_lMinimum;

	protected PsPanel 	m_center;
	
	
	/**	Cached class of this panel, compared in the constructor.
	 */
	static Class pwRotDivIPClass;

/**
 *  Constructor for the inspector.
 */
public PwRotDiv_IP() {
	setTitle(PsConfig.getMessage(51079));

	m_center = new PsPanel();
	add(m_center);

	m_cField = new Choice();
	m_cField.add(PsConfig.getMessage(54318));
	m_cField.add(PsConfig.getMessage(54457));
	m_cField.add(PsConfig.getMessage(54319));
	m_cField.add(PsConfig.getMessage(54458));
	m_cField.add(PsConfig.getMessage(54320));
	m_cField.add(PsConfig.getMessage(54459));
	m_cField.add(PsConfig.getMessage(54321));
	m_cField.add(PsConfig.getMessage(54460));
	m_cField.add(PsConfig.getMessage(54461));
	m_cField.add(PsConfig.getMessage(54462));
	m_cField.addItemListener(this);
	m_bUpdate = new Button(PsConfig.getMessage(54463));
	m_bUpdate.addActionListener(this);
	Panel fieldPanel = new Panel(new FlowLayout());
	fieldPanel.add(new Label(PsConfig.getMessage(54322)));
	fieldPanel.add(m_cField);
	fieldPanel.add(m_bUpdate);
	add(fieldPanel);

	m_lMaximum = new Label("-");
	m_lMinimum = new Label("-");
	Panel rangePanel = new Panel(new GridLayout(2,2));
	rangePanel.add(new Label(PsConfig.getMessage(54323)));
	rangePanel.add(m_lMaximum);
	rangePanel.add(new Label(PsConfig.getMessage(54324)));
	rangePanel.add(m_lMinimum);
	add(rangePanel);

	Panel texturePanel = new Panel(new GridLayout(1,3));
	CheckboxGroup textureCbg = new CheckboxGroup();
	m_cColorExistentTexture = new Checkbox(PsConfig.getMessage(54325), textureCbg, false);
	texturePanel.add(m_cColorExistentTexture);
	m_cColorExistentTexture.addItemListener(this);
	m_cCreateNewTexture = new Checkbox(PsConfig.getMessage(54326), textureCbg, true);
	texturePanel.add(m_cCreateNewTexture);
	m_cCreateNewTexture.addItemListener(this);
	m_bCompute = new Button(PsConfig.getMessage(54327));
	m_bCompute.addActionListener(this);
	texturePanel.add(m_bCompute);
	add(texturePanel);

	if (getClass() == (pwRotDivIPClass == null 
		? (pwRotDivIPClass = classForName("jvx.vector.PwRotDiv_IP"))
		: pwRotDivIPClass)) 
			init();
	}
/**
 *  Loads a class by name, rethrowing a missing class
 *  as NoClassDefFoundError.
 */
static Class classForName(String name) {
		try {
			return Class.forName(name);
		} // end of try
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		} // end of catch
}
/**
 *  Returns the notice of the inspector module.
 *  @return String message.
 */
public String getNotice() {
		return PsConfig.getMessage(54328);
	}
/**
 *  Returns recommended size of the inspector panel.
 *  @return Dimension size of dialog.
 */
public Dimension getDialogSize() {
		return new Dimension(400,460);
	}
/**
 *  Connects this panel with its workshop and adds the
 *  inspectors of the workshop's available results.
 *	@param parent the workshop.
 */
public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwRotDiv = (PwRotDiv)parent;

		if (m_pwRotDiv.m_vecindex != null)
			m_center.add(m_pwRotDiv.m_vecindex.assureInspector("Info", "_IP"));
		if (m_pwRotDiv.m_neg != null)
			m_center.add(m_pwRotDiv.m_neg.assureInspector("Info", "_IP"));
		if (m_pwRotDiv.m_zer != null)
			m_center.add(m_pwRotDiv.m_zer.assureInspector("Info", "_IP"));
		if (m_pwRotDiv.m_pos != null)
			m_center.add(m_pwRotDiv.m_pos.assureInspector("Info", "_IP"));
		if (m_pwRotDiv.m_middle != null)
			m_center.add(m_pwRotDiv.m_middle.assureInspector("Info", "_IP"));
		if (m_pwRotDiv.m_extension != null)
			m_center.add(m_pwRotDiv.m_extension.assureInspector("Info", "_IP"));

		updateFromParent();
}
/**
 *  Listens to the workshop and updates all fields.
 *  @param event update notifying event.
 */
public boolean update(Object event) {
	if (event == null) {
		return super.update(event);
	} // end of if (event == null)
	if (event == m_pwRotDiv) {
		updateFromParent();
		return true;
	} // end of if (event == m_pwRotDiv)
		else 
			return super.update(event);
}
/**
 *  Update parameter in current inspector.
 */
private void updateFromParent() {
	m_cField.select(m_pwRotDiv.getFieldType());

	NumberFormat nff = NumberFormat.getNumberInstance(new Locale(PsConfig.getLanguage(), ""));
	nff.setMinimumFractionDigits(2);
	nff.setMaximumFractionDigits(5);
	m_lMaximum.setText(nff.format(m_pwRotDiv.getMaximumValue()));
	m_lMinimum.setText(nff.format(m_pwRotDiv.getMinimumValue()));

	(m_pwRotDiv.getColorExistentTexture() ? m_cColorExistentTexture : m_cCreateNewTexture).setState(true);

	if ((m_pwRotDiv.m_elemset != null) && (m_pwRotDiv.m_elemset.hasElementTextures()))
		m_cColorExistentTexture.setEnabled(true);
	else
		m_cColorExistentTexture.setEnabled(false);

	if (m_pwRotDiv.m_scalarField == null) m_bCompute.setEnabled(false);
	else m_bCompute.setEnabled(true);
}
/**
 *  Invoked when an item has been selected or deselected.
 */
public void itemStateChanged( ItemEvent e ) {
	if (m_pwRotDiv == null)
		return;
	if (e.getSource() == m_cField) {
		if (m_pwRotDiv.getFieldType() != m_cField.getSelectedIndex())
			m_pwRotDiv.setFieldType(m_cField.getSelectedIndex());
		return;
	} // end of if (e.getSource() == m_cField)
	if (e.getSource() == m_cColorExistentTexture) {
		m_pwRotDiv.setColorExistentTexture(m_cColorExistentTexture.getState());
		return;
	} // end of if (e.getSource() == m_cColorExistentTexture)
	if (e.getSource() == m_cCreateNewTexture) {
		m_pwRotDiv.setColorExistentTexture(!m_cCreateNewTexture.getState());
		return;
	} // end of if (e.getSource() == m_cCreateNewTexture)
}

/**
 *  Handles the compute and update buttons.
 */
public void actionPerformed(ActionEvent evt) {
	if (m_pwRotDiv == null)
		return;
	if (evt.getSource() == m_bCompute) {
		m_pwRotDiv.makeTexture();
		m_pwRotDiv.makeEverythingVisible();
		return;
	} // end of if (evt.getSource() == m_bCompute)
	if (evt.getSource() == m_bUpdate) {
		m_pwRotDiv.setFieldType(m_cField.getSelectedIndex());
		return;
	} // end of if (evt.getSource() == m_bUpdate)
		else super.actionPerformed(evt);
}
}
