/*
 * Builds and drives an AWT inspector for a vector-field workshop, with controls for tangential
 * projection, the geometry's list of vector fields, vertex- versus element-based storage, and the
 * editing of singular centers through a separate parameter card for each center type. The
 * constructor creates the widgets. setParent binds the workshop, fills the type choice and lays
 * out the center section and its cards, keyed by the TYPE_STRINGS entries. update copies the
 * selected center's stored parameters into the workshop's parameter inspectors and syncs the list
 * and checkboxes. The listener callbacks write user changes back to the workshop and then call its
 * update.
 */
package jvx.vector;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;

import jvx.project.PjWorkshop_IP;

/**
 * Vector Field Workshop Inspector and Parent PwVectorField
 * 
 */
public class PwVectorField_IP extends PjWorkshop_IP implements ItemListener {
	/**
	 * Set only by setParent; while it is null, update warns and both listener callbacks return at
	 * once.
	 */
	protected PwVectorField m_pwVF;
	/**
	 * Section for center editing, filled in setParent with the center index, type choice, buttons,
	 * scale and the card panel.
	 */
	protected PsPanel m_pSing;
	/**
	 * Shows one card of m_pProperties at a time, chosen by a TYPE_STRINGS entry, so the card name
	 * must match the type's position in that array.
	 */
	protected CardLayout m_cards;
	protected Panel m_pProperties;
	/**
	 * Item position equals the center type number; update selects getCenterType's result here, and
	 * cards are looked up by TYPE_STRINGS at the selected index.
	 */
	protected Choice m_lTypes;
	protected Checkbox m_cMakeTangential;
	/**
	 * Makes the vertex and element checkboxes mutually exclusive radio buttons.
	 */
	protected CheckboxGroup m_gBased;
	protected Checkbox m_cVertexBased;
	protected Checkbox m_cElementBased;
	/**
	 * Item i holds the name of the geometry's vector field i, which lets a selected row index be
	 * passed straight to setSelectedVF.
	 */
	protected List m_lVectorFields;
	protected Button m_bClearVf;
	protected Button m_bAddSing;
	protected Button m_bRemoveSing;
	protected Button m_bClearSing;

	/**
	 * Constructor for PwVectorField_IP.
	 */
	public PwVectorField_IP() {
		setTitle(PsConfig.getMessage(54215));
		PsPanel p = new PsPanel();
		Panel p1 = new Panel(new GridLayout(1, 2));
		p1.add(new Label(PsConfig.getMessage(54497)));
		m_cMakeTangential = new Checkbox(PsConfig.getMessage(54231), true);
		m_cMakeTangential.addItemListener(this);
		p1.add(m_cMakeTangential);
		p.add(p1);
		// Four visible rows, single selection.
		m_lVectorFields = new List(4, false);
		m_lVectorFields.addItemListener(this);
		p.add(m_lVectorFields);
		Panel p2 = new Panel(new GridLayout(1, 2));
		p2.add(new Label(PsConfig.getMessage(24106)));
		Panel p3 = new Panel(new GridLayout(1, 2));
		m_gBased = new CheckboxGroup();
		m_cVertexBased = new Checkbox(PsConfig.getMessage(24036), m_gBased, true);
		m_cVertexBased.addItemListener(this);
		p3.add(m_cVertexBased);
		m_cElementBased = new Checkbox(PsConfig.getMessage(24032), m_gBased, false);
		m_cElementBased.addItemListener(this);
		p3.add(m_cElementBased);
		m_gBased.setSelectedCheckbox(m_cVertexBased);
		p2.add(p3);
		p.add(p2);
		add(p);
		addLine(1);
		m_pSing = new PsPanel();
		m_pSing.addTitle(PsConfig.getMessage(54230));
		add(m_pSing);
		// These controls are created here but only placed into m_pSing by setParent, once the
		// workshop is known.
		m_lTypes = new Choice();
		m_lTypes.addItemListener(this);
		m_bAddSing = new Button(PsConfig.getMessage(54237));
		m_bAddSing.addActionListener(this);
		m_bRemoveSing = new Button(PsConfig.getMessage(54234));
		m_bRemoveSing.addActionListener(this);
		m_bClearSing = new Button(PsConfig.getMessage(54238));
		m_bClearSing.addActionListener(this);
		m_bClearVf = new Button("Clear Vecs");
		m_bClearVf.addActionListener(this);
		m_cards = new CardLayout();
		m_pProperties = new Panel(m_cards);
		validate();
		// Only a direct instance runs init here; a subclass is initialized only if it calls init
		// itself.
		if (getClass() == PwVectorField_IP.class)
			init();
	}

	/**
	 * Initialize.
	 */
	public void init() {
		super.init();
	}

	/**
	 * Returns text notice.
	 */
	public String getNotice() {
		return PsConfig.getMessage(54495);
	}

	/**
	 * Set a new parent object to inspect.
	 * @param parent PsUpdateIf new parent of inspector.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// Throws ClassCastException if the parent is not a PwVectorField.
		m_pwVF = (PwVectorField) parent;
		// Each parameter inspector is added only if the workshop created that parameter.
		if (m_pwVF.m_centerIndex != null)
			m_pSing.add(m_pwVF.m_centerIndex.assureInspector("Info", "_IP"));
		Panel p = new Panel(new GridLayout(1, 2));
		p.add(new Label(PsConfig.getMessage(54240)));
		// Cleared before refilling so that the choice holds exactly TYPE_MAX + 1 entries, for
		// example six entries (0 to 5) when TYPE_MAX is 5.
		m_lTypes.removeAll();
		for (int k = 0; k <= m_pwVF.TYPE_MAX; k++)
			m_lTypes.addItem(PwVectorField.TYPE_STRINGS[k]);
		p.add(m_lTypes);
		m_pSing.add(p);
		Panel pButtons = new Panel();
		pButtons.add(m_bAddSing);
		pButtons.add(m_bRemoveSing);
		pButtons.add(m_bClearSing);
		pButtons.add(m_bClearVf);
		m_pSing.add(pButtons);
		m_pSing.addSubTitle(PsConfig.getMessage(54241));
		if (m_pwVF.m_scale != null)
			m_pSing.add(m_pwVF.m_scale.assureInspector("Info", "_IP"));
		m_pSing.add(m_pProperties);
		PsPanel p1 = new PsPanel();
		if (m_pwVF.m_centerInfluence != null)
			p1.add(m_pwVF.m_centerInfluence.assureInspector("Info", "_IP"));
		if (m_pwVF.m_angleStraight != null)
			p1.add(m_pwVF.m_angleStraight.assureInspector("Info", "_IP"));
		// Card for type 2 holds center influence and straight angle; the cards below hold the
		// parameters for types 0, 1, 3, 4 and 5 in turn.
		m_pProperties.add(PwVectorField.TYPE_STRINGS[2], p1);
		PsPanel p2 = new PsPanel();
		if (m_pwVF.m_slope != null)
			p2.add(m_pwVF.m_slope.assureInspector("Info", "_IP"));
		if (m_pwVF.m_principleA != null)
			p2.add(m_pwVF.m_principleA.assureInspector("Info", "_IP"));
		if (m_pwVF.m_principleB != null)
			p2.add(m_pwVF.m_principleB.assureInspector("Info", "_IP"));
		if (m_pwVF.m_angleExp != null)
			p2.add(m_pwVF.m_angleExp.assureInspector("Info", "_IP"));
		m_pProperties.add(PwVectorField.TYPE_STRINGS[0], p2);
		PsPanel p3 = new PsPanel();
		if (m_pwVF.m_slope2 != null)
			p3.add(m_pwVF.m_slope2.assureInspector("Info", "_IP"));
		m_pProperties.add(PwVectorField.TYPE_STRINGS[1], p3);
		PsPanel p4 = new PsPanel();
		if (m_pwVF.m_xStretch != null)
			p4.add(m_pwVF.m_xStretch.assureInspector("Info", "_IP"));
		if (m_pwVF.m_yStretch != null)
			p4.add(m_pwVF.m_yStretch.assureInspector("Info", "_IP"));
		if (m_pwVF.m_rotation != null)
			p4.add(m_pwVF.m_rotation.assureInspector("Info", "_IP"));
		if (m_pwVF.m_sheer != null)
			p4.add(m_pwVF.m_sheer.assureInspector("Info", "_IP"));
		if (m_pwVF.m_decay != null)
			p4.add(m_pwVF.m_decay.assureInspector("Info", "_IP"));
		if (m_pwVF.m_decInner != null)
			p4.add(m_pwVF.m_decInner.assureInspector("Info", "_IP"));
		m_pProperties.add(PwVectorField.TYPE_STRINGS[3], p4);
		PsPanel p5 = new PsPanel();
		if (m_pwVF.m_zkFact != null)
			p5.add(m_pwVF.m_zkFact.assureInspector("Info", "_IP"));
		if (m_pwVF.m_power != null)
			p5.add(m_pwVF.m_power.assureInspector("Info", "_IP"));
		m_pProperties.add(PwVectorField.TYPE_STRINGS[4], p5);
		PsPanel p6 = new PsPanel();
		if (m_pwVF.m_1_zkFact != null)
			p6.add(m_pwVF.m_1_zkFact.assureInspector("Info", "_IP"));
		if (m_pwVF.m_1_zkPower != null)
			p6.add(m_pwVF.m_1_zkPower.assureInspector("Info", "_IP"));
		m_pProperties.add(PwVectorField.TYPE_STRINGS[5], p6);
		// Starts on type 0's card until update shows the selected center's type.
		m_cards.show(m_pProperties, PwVectorField.TYPE_STRINGS[0]);
	}

	/**
	 * Update the inspector.
	 * @param pObject PsObject updated object.
	 */
	public boolean update(Object pObject) {
		// Still reports the update as handled, so the call does not reach super.
		if (m_pwVF == null) {
			PsDebug.warning("missing vector field workshop");
			return true;
		}
		if (pObject == m_pwVF) {
			// Rebuilds only when the count disagrees with TYPE_MAX + 1; a matching count keeps the
			// current items and selection.
			if (m_pwVF.TYPE_MAX != m_lTypes.getItemCount() - 1) {
				m_lTypes.removeAll();
				for (int k = 0; k <= m_pwVF.TYPE_MAX; k++)
					m_lTypes.addItem(PwVectorField.TYPE_STRINGS[k]);
			}

			// The center index is 1-based, and 0 means no center is selected; a value of 3 reads
			// entry 2 of every parameter vector.
			if (m_pwVF.m_centerIndex.getValue() > 0)
				if (m_pwVF.m_centers.getNumVertices() > 0) {
					int centerIdx = m_pwVF.m_centerIndex.getValue() - 1;
					// One vector per parameter, each holding one entry per center; positions 0 to
					// 16 follow the order of the inspectors below.
					PdVector[] prop = m_pwVF.m_parameters;

					// Each copy needs both the inspector and its parameter vector to exist; a
					// missing one just leaves that inspector unchanged.
					if (m_pwVF.m_centerInfluence != null)
						if (prop[0] != null)
							m_pwVF.m_centerInfluence.setValue(
								prop[0].getEntry(centerIdx));
					if (m_pwVF.m_angleStraight != null)
						if (prop[1] != null)
							m_pwVF.m_angleStraight.setValue(
								prop[1].getEntry(centerIdx));
					if (m_pwVF.m_slope != null)
						if (prop[2] != null)
							m_pwVF.m_slope.setValue(prop[2].getEntry(centerIdx));
					if (m_pwVF.m_principleA != null)
						if (prop[3] != null)
							m_pwVF.m_principleA.setValue(
								prop[3].getEntry(centerIdx));
					if (m_pwVF.m_principleB != null)
						if (prop[4] != null)
							m_pwVF.m_principleB.setValue(
								prop[4].getEntry(centerIdx));
					if (m_pwVF.m_angleExp != null)
						if (prop[5] != null)
							m_pwVF.m_angleExp.setValue(prop[5].getEntry(centerIdx));
					if (m_pwVF.m_slope2 != null)
						if (prop[6] != null)
							m_pwVF.m_slope2.setValue(prop[6].getEntry(centerIdx));
					if (m_pwVF.m_xStretch != null)
						if (prop[7] != null)
							m_pwVF.m_xStretch.setValue(
								prop[7].getEntry(centerIdx));
					if (m_pwVF.m_yStretch != null)
						if (prop[8] != null)
							m_pwVF.m_yStretch.setValue(
								prop[8].getEntry(centerIdx));
					if (m_pwVF.m_rotation != null)
						if (prop[9] != null)
							m_pwVF.m_rotation.setValue(
								prop[9].getEntry(centerIdx));
					if (m_pwVF.m_sheer != null)
						if (prop[10] != null)
							m_pwVF.m_sheer.setValue(prop[10].getEntry(centerIdx));
					if (m_pwVF.m_decay != null)
						if (prop[11] != null)
							m_pwVF.m_decay.setValue(prop[11].getEntry(centerIdx));
					if (m_pwVF.m_decInner != null)
						if (prop[12] != null)
							m_pwVF.m_decInner.setValue(
								prop[12].getEntry(centerIdx));
					if (m_pwVF.m_zkFact != null)
						if (prop[13] != null)
							m_pwVF.m_zkFact.setValue(prop[13].getEntry(centerIdx));
					// Power is an integer parameter, so the stored double is truncated toward
					// zero, for example 2.9 becomes 2.
					if (m_pwVF.m_power != null)
						if (prop[14] != null)
							m_pwVF.m_power.setValue((int) prop[14].getEntry(centerIdx));
					if (m_pwVF.m_1_zkFact != null)
						if (prop[15] != null)
							m_pwVF.m_1_zkFact.setValue(
								prop[15].getEntry(centerIdx));
					if (m_pwVF.m_1_zkPower != null)
						if (prop[16] != null)
							m_pwVF.m_1_zkPower.setValue(
								(int) prop[16].getEntry(centerIdx));
					// The center's type drives both the choice selection and the visible parameter
					// card.
					int t = m_pwVF.getCenterType(centerIdx);
					PsPanel.select(m_lTypes, t);
					m_cards.show(m_pProperties, PwVectorField.TYPE_STRINGS[t]);
				}
			PgGeometry geom = m_pwVF.getGeometry();
			if (geom != null)
				if (geom instanceof PgPointSet) {
					PgPointSet ps = (PgPointSet) geom;
					int k = ps.getNumVectorFields();
					boolean update = false;
					// The list is rebuilt only when the count differs or some name at the same
					// position differs, so an unchanged list keeps its contents.
					if (k == m_lVectorFields.getItemCount()) {
						for (int i = 0; i < k; i++) {
							if (!m_lVectorFields.getItem(i).equals(
								ps.getVectorField(i).getName()))
								{
								update = true;
								break;
							}
						}
					}
					else
						update = true;
					if (update) {
						m_lVectorFields.removeAll();
						for (int i = 0; i < k; i++)
							m_lVectorFields.add(ps.getVectorField(i).getName());
					}
					// The selection is mirrored only when the geometry has a selected field that
					// it can find in its own list (index at least 0).
					if (ps.getSelectedVectorField() != null) {
						int i = ps.getIndexOfVectorField(ps.getSelectedVectorField());
						if (i >= 0)
							if (i != m_lVectorFields.getSelectedIndex())
								m_lVectorFields.select(i);
					}
				}
			// Converting between bases is offered only on element sets and only when the workshop
			// allows it; on other geometry the vertex checkbox keeps its previous enabled state.
			if (m_pwVF.m_pointSet instanceof PgElementSet) {
				PsPanel.setEnabled(m_cMakeTangential, true);
				PsPanel.setEnabled(m_cVertexBased, m_pwVF.m_bAllowConvert);
				PsPanel.setEnabled(m_cElementBased, m_pwVF.m_bAllowConvert);
			}
			else {
				PsPanel.setEnabled(m_cMakeTangential, false);
				PsPanel.setEnabled(m_cElementBased, false);
			}
			PsPanel.setState(m_cMakeTangential, m_pwVF.m_bMakeTangential);
			// A getBasedOn result other than 0 or 1 leaves both checkboxes as they were.
			if (m_pwVF.m_vf != null) {
				// 1: based on elements, 0: based on vertices
				if (m_pwVF.m_vf.getBasedOn() == 1)
					PsPanel.setState(m_cElementBased, true);
				else if (m_pwVF.m_vf.getBasedOn() == 0)
					PsPanel.setState(m_cVertexBased, true);
			}
			return true;
		}
		else
			return super.update(pObject);
	}

	/**
	 * Returns the preferable dialog size if shown inside a dialog.
	 */
	public Dimension getDialogSize() {
		// Fixed size, 400 pixels wide and 680 high.
		return new Dimension(400, 680);
	}

	/**
	 * Callback of Item Listener.
	 */
	public void itemStateChanged(ItemEvent ie) {
		Object pSource = ie.getSource();
		if (m_pwVF == null)
			return;
		else if (pSource == m_lTypes)
			if (m_pwVF.m_centerIndex.getValue() > 0
				&& m_lTypes.getSelectedIndex()
					!= m_pwVF.m_centerType.getEntry(m_pwVF.m_centerIndex.getValue() - 1)) {
				m_pwVF.setCenterType(
					m_pwVF.m_centerIndex.getValue() - 1,
					m_lTypes.getSelectedIndex());
				m_pwVF.update(m_pwVF);
			}
			else
				m_cards.show(m_pProperties, PwVectorField.TYPE_STRINGS[m_lTypes.getSelectedIndex()]);
		else if (pSource == m_cMakeTangential) {
			m_pwVF.setMakeTangential(m_cMakeTangential.getState());
			m_pwVF.update(m_pwVF);
		}
		else if (pSource == m_lVectorFields) {
			if (m_lVectorFields.getSelectedIndex() >= 0) {
				m_pwVF.setSelectedVF(m_lVectorFields.getSelectedIndex());
				m_pwVF.update(m_pwVF);
			}
		}
		else if (pSource == m_cVertexBased) {
			// Both checkboxes trigger the same step, converting the current field and its saved
			// copy to the other base, so the group's exclusivity keeps the selection consistent
			// with the data; only the current field is then updated.
			m_pwVF.convertToOtherBase(m_pwVF.m_vf);
			m_pwVF.convertToOtherBase(m_pwVF.m_saveVF);
			m_pwVF.m_vf.update(m_pwVF.m_vf);
		}
		else if (pSource == m_cElementBased) {
			m_pwVF.convertToOtherBase(m_pwVF.m_vf);
			m_pwVF.convertToOtherBase(m_pwVF.m_saveVF);
			m_pwVF.m_vf.update(m_pwVF.m_vf);
		}
	}
	/**
	 * Callback of ActionListener.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (m_pwVF == null)
			return;
		Object pSource = ae.getSource();
		// Does nothing without a selected field; otherwise it zeroes every vector of the saved
		// field, if one exists, before refreshing the workshop.
		if (pSource == m_bClearVf) {
			if (m_pwVF.getSelectedVF() == null)
				return;
			if (m_pwVF.m_saveVF != null)
				PdVector.setConstant(m_pwVF.m_saveVF.getVectors(), 0.);
			m_pwVF.update(m_pwVF);
		}
		else if (pSource == m_bAddSing) {
			// The new center gets the type currently chosen in m_lTypes.
			int type = m_lTypes.getSelectedIndex();
			m_pwVF.addCenter(type);
			// The new center is the last one, so selecting it makes update show its parameters and
			// card.
			m_pwVF.selectCenter(m_pwVF.getNumCenters() - 1);
			m_pwVF.update(m_pwVF);
		}
		else if (pSource == m_bRemoveSing) {
			m_pwVF.removeCenter(m_pwVF.getSelectedCenter());
			m_pwVF.update(m_pwVF);
		}
		else if (pSource == m_bClearSing) {
			m_pwVF.clearCenter();
			m_pwVF.update(m_pwVF);
		}
		else
			super.actionPerformed(ae);
	}

}
