/*
 * Builds the AWT panel that sets the options of a PwSimplify workshop and starts its mesh
 * simplification. setParent couples the panel to the workshop, adds the workshop's target-number
 * inspector, and fixes the priority to edge length when vertices are not 3-dimensional.
 * itemStateChanged writes each checkbox change straight into the workshop, and update copies the
 * workshop's flags back into the boxes and shows the element count. Check-angles and check-normals
 * gate the other options: force-simplify is cleared and disabled when both are off, and flip-edges
 * needs check-angles and elements of dimension 3. The Simplify button locks the options,
 * optionally flips edges, simplifies, then passes the workshop to its own update.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.project.PgGeometry;

import jvx.project.PjWorkshop_IP;

public class PwSimplify_IP extends PjWorkshop_IP 
													implements ItemListener
{

// Variables:
	protected PwSimplify	m_pwSimplify;

	protected Checkbox		m_cCheckNormals;
	protected Checkbox		m_cForceSimplify;
	protected Checkbox		m_cKeepBoundary;
	protected Checkbox		m_cKeepMarkedVertices;
	protected Checkbox		m_cCheckAngles;
	protected Checkbox		m_cFlipEdges;
	protected Checkbox		m_cShowNumTriangles;
	protected Checkbox		m_cQuadrics;
	protected Checkbox		m_cEdgeLength;

	protected Button			m_bSimplify;

	protected TextField		m_tNumEl;

	private PsPanel			m_sliderPanel;
	protected Checkbox		m_cAbsolute;
	protected Checkbox		m_cPercent;

public PwSimplify_IP() {
	super();
	// subclasses call init() themselves
	if(getClass() == PwSimplify_IP.class) {
		init();
	}
}

public void init() {
	super.init();

	setTitle(PsConfig.getMessage(54187));


	// relevant data of the triangle mesh
	m_tNumEl = addTextField(PsConfig.getMessage(54188), 10);
	// Read-only; update fills it with the number of elements in the workshop's element set.
	m_tNumEl.setEditable(false);

	// slider initialization panel
	PsPanel part=null;

	// Two rows: the absolute/percent radio pair now, and the target-number inspector that
	// setParent appends later, so init must run before setParent.
	m_sliderPanel = new PsPanel(new GridLayout(2,1));
	add(m_sliderPanel);
	
		part = new PsPanel(new GridLayout(1,2));
		
			// Absolute starts selected; itemStateChanged maps absolute to slider type 1 and
			// percent to 0.
			CheckboxGroup cbg = new CheckboxGroup();
		
			m_cPercent = new Checkbox(PsConfig.getMessage(true,54000,"Percent Target Number"), cbg, false);
			m_cPercent.addItemListener(this);
			m_cAbsolute = new Checkbox(PsConfig.getMessage(true,54000,"Absolute Target Number"), cbg, true);
			m_cAbsolute.addItemListener(this);
	
			part.add(m_cAbsolute);
			part.add(m_cPercent);
	
		m_sliderPanel.add(part);	

	// options panel
	part = new PsPanel();
	// Four rows by two columns hold the eight option boxes in the order they are added.
	part.setLayout(new GridLayout(4,2));

	// A new group makes quadrics and edge length mutually exclusive, with quadrics selected first.
	cbg = new CheckboxGroup();
	m_cQuadrics = new Checkbox(PsConfig.getMessage(true,54000,"Quadrics"), cbg, true);
	m_cQuadrics.addItemListener(this);
	part.add(m_cQuadrics);
	
	m_cEdgeLength = new Checkbox(PsConfig.getMessage(true,54000,"Edge Length"), cbg, false);
	m_cEdgeLength.addItemListener(this);
	part.add(m_cEdgeLength);
	
	m_cKeepBoundary = new Checkbox(PsConfig.getMessage(54190),	false);
	m_cKeepBoundary.addItemListener(this);
	part.add(m_cKeepBoundary);

	m_cKeepMarkedVertices = new Checkbox(PsConfig.getMessage(54191),	true);
	m_cKeepMarkedVertices.addItemListener(this);
	part.add(m_cKeepMarkedVertices);

	m_cCheckNormals = new Checkbox(PsConfig.getMessage(54192), 		true);
	m_cCheckNormals.addItemListener(this);
	part.add(m_cCheckNormals);

	m_cForceSimplify = new Checkbox(PsConfig.getMessage(54193),	true);
	m_cForceSimplify.addItemListener(this);
	part.add(m_cForceSimplify);

	m_cCheckAngles = new Checkbox(PsConfig.getMessage(54194), 		false);
	m_cCheckAngles.addItemListener(this);
	part.add(m_cCheckAngles);

	m_cFlipEdges = new Checkbox(PsConfig.getMessage(54195),		false);
	m_cFlipEdges.addItemListener(this);
	part.add(m_cFlipEdges);
	add(part);
	
	// "Simplify" button
	part = new PsPanel();
	part.setLayout(new FlowLayout());
	
	m_bSimplify = new Button(PsConfig.getMessage(54197));
	m_bSimplify.addActionListener(this);
	part.add(m_bSimplify);
	add(part);
}

public String getNotice() {
    return PsConfig.getMessage(58045)+PsConfig.getMessage(58046)+".";
}

protected int getDialogButtons() {
	// ORs flag 8 into the superclass's button set, keeping whatever bits it already requests.
	return super.getDialogButtons() | 8;
}

public Dimension getDialogSize() {
	return new Dimension(400, 400);
}

public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	// The cast fails with a ClassCastException unless the parent is a PwSimplify.
	m_pwSimplify = (PwSimplify)parent;
	// inform simplify workshop which info panel it is coupled to
	// to ensure that some info windows do not get destroyed.
	m_pwSimplify.m_infoPanel = this;
	m_sliderPanel.add(m_pwSimplify.m_targetNumber.assureInspector("Info", "_IP"));
	
	if (m_pwSimplify.m_elementSet != null) {
		// For vertices of any dimension other than 3 the quadrics choice is turned off and edge
		// length forced on, and both boxes are disabled so the user cannot switch back.
		if ((((PgGeometry)m_pwSimplify.m_elementSet).getDimOfVertices() != 3)) {
			m_cQuadrics.setState(false);
			m_cQuadrics.setEnabled(false);
			m_cEdgeLength.setState(true);
			m_cEdgeLength.setEnabled(false);
		}
	}
}
/**
 * Synchronize the controls with the state of the simplify workshop.
 */
public boolean update(Object event) {
	// Only the workshop itself as event triggers a resync; any other event goes to the superclass.
	if(event == m_pwSimplify) {
		// Re-enables the boxes that actionPerformed disables while simplifying.
		m_cCheckAngles.setEnabled(true);
		m_cCheckNormals.setEnabled(true);
		m_cKeepBoundary.setEnabled(true);
		m_cKeepMarkedVertices.setEnabled(true);
		
		PsPanel.setState(m_cCheckAngles,	 			m_pwSimplify.isEnabledCheckAngles());
		PsPanel.setState(m_cCheckNormals, 				m_pwSimplify.isEnabledCheckNormals());
		PsPanel.setState(m_cForceSimplify,				m_pwSimplify.isEnabledForceSimplify());
		PsPanel.setState(m_cKeepBoundary,				m_pwSimplify.isEnabledKeepBoundary());
		PsPanel.setState(m_cKeepMarkedVertices,	m_pwSimplify.isEnabledKeepMarkedVertices());
		
		// Flip-edges stays usable only for elements of dimension 3 with angle checks on; otherwise
		// it is cleared in both the box and the workshop, so no flip option outlives its
		// prerequisite.
		if ((m_pwSimplify.m_elementSet.getDimOfElements() == 3) && m_cCheckAngles.getState()) {
			m_cFlipEdges.setEnabled(true);
		} else { 
			m_cFlipEdges.setState(false); 
			m_cFlipEdges.setEnabled(false);
			m_pwSimplify.setEnabledFlipEdges(false);
		}
		// Same gating rule as in itemStateChanged: with neither check active, force-simplify is
		// switched off in the workshop too.
		if (!(m_cCheckAngles.getState()) && !(m_cCheckNormals.getState())) {
			m_cForceSimplify.setState(false);
			m_cForceSimplify.setEnabled(false);
			m_pwSimplify.setEnabledForceSimplify(false);
		} else {
			m_cForceSimplify.setEnabled(true);
		}
		int num = m_pwSimplify.m_elementSet.getNumElements();
		m_tNumEl.setText(String.valueOf(num));
		return true;
	}
	else return super.update(event);
}

public void actionPerformed(ActionEvent event)	{
	Object source= event.getSource();
	if(source == m_bSimplify) {
		m_cCheckAngles.setEnabled(false);
		m_cCheckNormals.setEnabled(false);
		m_cKeepBoundary.setEnabled(false);
		m_cFlipEdges.setEnabled(false);
		m_cForceSimplify.setEnabled(false);
		m_cKeepMarkedVertices.setEnabled(false);
		// Kept so the button's original colour can be restored after the red busy state.
		Color old = m_bSimplify.getBackground();
		m_bSimplify.setLabel(PsConfig.getMessage(54329));
		m_bSimplify.setBackground(Color.red);
		m_bSimplify.setEnabled(false);
		// Edge flipping happens before simplify, and only when the box is checked.
		if (m_cFlipEdges.getState()) {
			m_pwSimplify.m_elementSet.flipEdges();
		}
		m_bSimplify.setLabel(PsConfig.getMessage(54350));
		// Runs synchronously inside the event handler, so the button stays disabled and red until
		// simplify returns.
		m_pwSimplify.simplify();
		// Passing the workshop as the event is what update tests for to resync the boxes.
		m_pwSimplify.update(m_pwSimplify);						
		m_bSimplify.setLabel(PsConfig.getMessage(54197));
		m_bSimplify.setBackground(old);
		m_bSimplify.setEnabled(true);
	}
	else super.actionPerformed(event);
}

public void itemStateChanged(ItemEvent event) {
	Object source= event.getSource();
	
	// Each option box writes its new state into the workshop at once.
	if (source == m_cKeepBoundary) {
		m_pwSimplify.setEnabledKeepBoundary(m_cKeepBoundary.getState());
	} else if (source == m_cKeepMarkedVertices) {
		m_pwSimplify.setEnabledKeepMarkedVertices(
			m_cKeepMarkedVertices.getState());
	} else if (source == m_cCheckNormals) {
		m_pwSimplify.setEnabledCheckNormals(m_cCheckNormals.getState());
		// Toggling normals re-evaluates force-simplify: for example normals off while angles are
		// already off clears and disables it.
		if (!(m_cCheckAngles.getState()) && !(m_cCheckNormals.getState())) {
			m_cForceSimplify.setState(false);
			m_cForceSimplify.setEnabled(false);
			m_pwSimplify.setEnabledForceSimplify(false);
		} else {
			m_cForceSimplify.setEnabled(true);
		}
	} else if (source == m_cForceSimplify) {
		m_pwSimplify.setEnabledForceSimplify(m_cForceSimplify.getState());
	} else if (source == m_cCheckAngles) {
		m_pwSimplify.setEnabledCheckAngles(m_cCheckAngles.getState());
		// Turning angles off clears flip-edges; turning it on re-enables flip-edges only for
		// elements of dimension 3.
		if (!(m_cCheckAngles.getState())) {
			m_cFlipEdges.setState(false);
			m_cFlipEdges.setEnabled(false);
			m_pwSimplify.setEnabledFlipEdges(false);
		} else if (m_pwSimplify.m_elementSet.getDimOfElements() == 3) {
			m_cFlipEdges.setEnabled(true);
		}
		if (!(m_cCheckAngles.getState()) && !(m_cCheckNormals.getState())) {
			m_cForceSimplify.setState(false);
			m_cForceSimplify.setEnabled(false);
			m_pwSimplify.setEnabledForceSimplify(false);
		} else {
			m_cForceSimplify.setEnabled(true);
		}
	} else if (source == m_cFlipEdges) {
		m_pwSimplify.setEnabledFlipEdges(m_cFlipEdges.getState());
	} else if (source == m_cAbsolute) {
		m_pwSimplify.setSliderType(1);
	} else if (source == m_cPercent) {
		m_pwSimplify.setSliderType(0);
	} else if (source == m_cQuadrics || source == m_cEdgeLength) {
		// Either radio in the group lands here, and both read the edge-length box, so the flag is
		// true exactly when edge length is selected.
		m_pwSimplify.m_bPrioritiseByEdgeLength = m_cEdgeLength.getState();
	}
}
}
