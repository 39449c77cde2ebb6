/*
 * Inspector panel that lets the user run a matching on a PwMatching workshop's element set and
 * turn it into quadrangles. A radio group of four checkboxes picks a pre-matching code, which is
 * pushed to the workshop as soon as a box is selected. Two more checkboxes control whether the
 * match button runs a single whole-set match or an inner match followed by an optional boundary
 * pass. setParent must run before any event arrives, because every handler reads the workshop it
 * stores.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

public class PwMatching_IP extends PjWorkshop_IP implements ItemListener {
    /**
     * Stays null until setParent assigns it, so a button or checkbox event that arrives earlier
     * throws a NullPointerException.
     */
    PwMatching m_pwMatching;

    Checkbox m_cGreedyMatching;
    Checkbox m_cNoMatching;
    Checkbox m_cDijkstraMatching;
    Checkbox m_cConservativeMatching;
    Button m_bMatch;

    Checkbox m_cSingleToBoundary;
    Checkbox m_cMatchBoundary;
    Button m_bQuadrangulate;

    public PwMatching_IP() {
	if(getClass() == PwMatching_IP.class) // subclasses call init() themselves
            init();
    }

    public void init() {
	super.init();
	setTitle(PsConfig.getMessage(54441));

	PsPanel pMatch = new PsPanel(new GridLayout(1, 2));
	// Starts checked, so m_cMatchBoundary starts enabled, which agrees with the rule in
	// itemStateChanged that enables it only while this box is checked.
	m_cSingleToBoundary = new Checkbox(PsConfig.getMessage(54442), true);
	m_cSingleToBoundary.addItemListener(this);
	pMatch.add(m_cSingleToBoundary);

	m_cMatchBoundary = new Checkbox(PsConfig.getMessage(54443), false);
	pMatch.add(m_cMatchBoundary);
	m_cMatchBoundary.addItemListener(this);
	add(pMatch);

	add(new Label(PsConfig.getMessage(58087)));
	PsPanel pPreMatch = new PsPanel(new GridLayout(2, 2));
	// Makes the four checkboxes mutually exclusive; the workshop is not told about the initial
	// conservative selection until some box in the group changes.
	CheckboxGroup gPrematch = new CheckboxGroup();
	m_cGreedyMatching = new Checkbox(PsConfig.getMessage(54444), gPrematch, false);
	m_cGreedyMatching.addItemListener(this);
	pPreMatch.add(m_cGreedyMatching);
	m_cNoMatching = new Checkbox(PsConfig.getMessage(54445), gPrematch, false);
	m_cNoMatching.addItemListener(this);
	pPreMatch.add(m_cNoMatching);
	m_cDijkstraMatching = new Checkbox(PsConfig.getMessage(54446), gPrematch, false);
	m_cDijkstraMatching.addItemListener(this);
	pPreMatch.add(m_cDijkstraMatching);
	m_cConservativeMatching = new Checkbox(PsConfig.getMessage(54447), gPrematch, true);
	m_cConservativeMatching.addItemListener(this);
	pPreMatch.add(m_cConservativeMatching);
	add(pPreMatch);

	PsPanel pButton = new PsPanel();
	pButton.setLayout(new FlowLayout());
	m_bMatch = new Button(PsConfig.getMessage(54448));
	m_bMatch.addActionListener(this);
	pButton.add(m_bMatch);
	
	m_bQuadrangulate = new Button(PsConfig.getMessage(54449));
	m_bQuadrangulate.addActionListener(this);
	pButton.add(m_bQuadrangulate);

	add(pButton);
    }

    public String getNotice() {
	return PsConfig.getMessage(58088);
    }

    protected int getDialogButtons() {
	// ORs one extra flag into the inherited dialog button set.
	return super.getDialogButtons() | 8; 
    }

    public Dimension getDialogSize() {
	return new Dimension(400, 400);
    }

    public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	// The cast throws ClassCastException if the parent is not a PwMatching.
	m_pwMatching = (PwMatching)parent;
    }

    public void actionPerformed(ActionEvent e) {
	Object src = e.getSource();
	if (src == m_bMatch) {
	    // The original colour is saved so it can be restored once the red busy tint is no longer
	    // needed.
	    Color bg = m_bMatch.getBackground();

	    // Rejects element sets whose element dimension is not 3 before the button is tinted, so
	    // the early return leaves nothing to restore.
	    if (m_pwMatching.m_elementSet.getDimOfElements() != 3) {
		PsDebug.warning("Geometry is not triangulated.");
		return;
	    }

	    m_bMatch.setBackground(Color.red);
	    boolean single = m_cSingleToBoundary.getState();
	    // With the single box unchecked, one match call covers the whole set and m_cMatchBoundary
	    // is ignored.
	    if (!single) {
		m_pwMatching.match();
	    }
	    else {
		m_pwMatching.matchAllInner();
		if (m_cMatchBoundary.getState()) {
		    // match with pre-matching 0, then restore the selected pre-matching
		    m_pwMatching.setPreMatching(0);
		    m_pwMatching.match();

		    // Restores the code of whichever radio button is selected, using the same mapping as
		    // itemStateChanged; when none of the first three is selected, the no-matching code 3
		    // is used.
		    if (m_cGreedyMatching.getState())
			m_pwMatching.setPreMatching(2);
		    else if (m_cDijkstraMatching.getState())
			m_pwMatching.setPreMatching(1);
		    else if (m_cConservativeMatching.getState())
			m_pwMatching.setPreMatching(0);
		    else m_pwMatching.setPreMatching(3);
		}
	    }

	    m_bMatch.setBackground(bg);
	}
	else if (src == m_bQuadrangulate)
	    m_pwMatching.makeQuadrangulation();
	else super.actionPerformed(e);
    }

    public void itemStateChanged(ItemEvent e) {
	Object src = e.getSource();

	if (src == m_cGreedyMatching) {
	    if (m_cGreedyMatching.getState())
		m_pwMatching.setPreMatching(2);
	}
	else if (src == m_cDijkstraMatching) {
	    if (m_cDijkstraMatching.getState())
		m_pwMatching.setPreMatching(1);
	}
	else if (src == m_cConservativeMatching) {
	    if (m_cConservativeMatching.getState())
		m_pwMatching.setPreMatching(0);
	}
	else if (src == m_cNoMatching) {
	    if (m_cNoMatching.getState())
		m_pwMatching.setPreMatching(3);
	}
	else if (src == m_cSingleToBoundary) {
	    // The boundary box only matters in single mode, because actionPerformed reads it only on
	    // that branch.
	    if (m_cSingleToBoundary.getState())
		m_cMatchBoundary.setEnabled(true);
	    else m_cMatchBoundary.setEnabled(false);
	}
    }
}
