/*
 * Builds the inspector panel for a PwHodge workshop from AWT checkboxes and one button, and turns
 * the user's clicks into calls on that workshop. The constructor only lays out widgets. setParent
 * binds the workshop, embeds the inspectors of its sub-objects and copies its flags into the
 * checkboxes. update enables the component and feature controls once the workshop reports
 * alreadyGotSomething, and relabels the button from isMinimizing. The two event handlers read the
 * checkbox states and drive the workshop's setters, decompose, computeFeatures and showDisplay,
 * doing nothing until setParent has run.
 */
package jvx.vector;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Inspector panel for PwHodge.
 */
public class PwHodge_IP extends PjWorkshop_IP implements ItemListener {

	/**
	 * Set only in setParent and null before that; both event handlers return at once while it is
	 * null.
	 */
	protected PwHodge		m_pwHodge;

	/** Container for component panels. */
	protected PsPanel		m_pDecomp;

	/** Overall Container for all panels*/
	protected PsPanel		m_pAllDecomp;
	/**
	 * Receives the inspectors of the workshop's offset and scale objects in setParent.
	 */
	protected PsPanel		m_pGraphControl;
	/**
	 * Receives the inspector of the workshop's scaleEmblem in setParent.
	 */
	protected PsPanel		m_pIconControl;

	protected Checkbox		m_cRotFree;						// Rotation free field
	protected Checkbox		m_cDivFree;						// Divergence free field.
	protected Checkbox		m_cHarmonic;					// Harmonic field.
	protected Checkbox		m_cUGraph;						// U direction graph.
	protected Checkbox		m_cVGraph;						// V direction graph.
	protected Button		m_cDecompose;					// Decompose or stop button
	protected Checkbox		m_cBoundsU;						// Check box to set boundary in u direction.
	protected Checkbox		m_cBoundsV;						// Check box to set boundaryin v direction.
	protected Checkbox		m_cAutoDecompose;				// Auto compute 

	protected Checkbox		m_cRotFeat;						// Rotation features
	protected Checkbox		m_cDivFeat;						// Divergence features
	protected Checkbox		m_cSadFeat;						// Saddle features


	/**
	 * Copy of isMinimizing taken at the last update from the workshop. actionPerformed uses it to
	 * choose between stop and decompose, so a click acts on the state the button label showed.
	 */
	protected boolean		m_bMinimizing = false;

	/**
	 * Default constructor.
	 */
	public PwHodge_IP() {
		this.setTitle(PsConfig.getMessage(51021));

		// vector Field specific
		m_pAllDecomp = new PsPanel();

		// Checkboxes must exist before their state is set in setParent.
		m_cBoundsU = new Checkbox(PsConfig.getMessage(54082),true);
		m_cBoundsU.addItemListener(this);
		m_cBoundsV = new Checkbox(PsConfig.getMessage(54083),true);
		m_cBoundsV.addItemListener(this);
		m_cAutoDecompose = new Checkbox(PsConfig.getMessage(54084),true);
		m_cAutoDecompose.addItemListener(this);
		// Add Panel for Component display
		m_pDecomp = new PsPanel();
		m_pAllDecomp.add(m_pDecomp);

		m_pAllDecomp.addSubTitle(PsConfig.getMessage(54422));
		// With 2 rows fixed, GridLayout places the five checkboxes in 2 rows of 3, leaving the
		// last cell empty.
		Panel p2Panel = new Panel(new GridLayout(2,3));
		// Add Checkboxes for group selection
		m_cRotFree = new Checkbox(PsConfig.getMessage(54423));
		m_cRotFree.addItemListener(this);
		p2Panel.add(m_cRotFree);
		m_cDivFree = new Checkbox(PsConfig.getMessage(54424));
		m_cDivFree.addItemListener(this);
		p2Panel.add(m_cDivFree);
		m_cHarmonic = new Checkbox(PsConfig.getMessage(54425));
		m_cHarmonic.addItemListener(this);
		p2Panel.add(m_cHarmonic);
		m_cUGraph = new Checkbox("" + PsConfig.getMessage(54426)+" u");
		m_cUGraph.addItemListener(this);
		p2Panel.add(m_cUGraph);
		m_cVGraph = new Checkbox(PsConfig.getMessage(54426)+" v");
		m_cVGraph.addItemListener(this);
		p2Panel.add(m_cVGraph);
		m_pAllDecomp.add(p2Panel);
		m_pGraphControl = new PsPanel();
		m_pAllDecomp.add(m_pGraphControl);

		// Panel for features
		m_pAllDecomp.addLine(1);
		m_pAllDecomp.addSubTitle(PsConfig.getMessage(54361));
		// One row of three cells, one for each feature checkbox.
		PsPanel p3Panel = new PsPanel(new GridLayout(1,3));
		// Add Checkboxes for group selection
		m_cDivFeat = new Checkbox(PsConfig.getMessage(54427));
		m_cDivFeat.addItemListener(this);
		p3Panel.add(m_cDivFeat);
		m_cRotFeat = new Checkbox(PsConfig.getMessage(54428));
		m_cRotFeat.addItemListener(this);
		p3Panel.add(m_cRotFeat);
		m_cSadFeat = new Checkbox(PsConfig.getMessage(54429));
		m_cSadFeat.addItemListener(this);
		p3Panel.add(m_cSadFeat);
		m_pAllDecomp.add(p3Panel);
		m_pIconControl = new PsPanel();
		m_pAllDecomp.add(m_pIconControl);

		m_pAllDecomp.addLine(1);
		m_pAllDecomp.add(m_cAutoDecompose);

		m_pAllDecomp.add(m_cBoundsU);
		m_pAllDecomp.add(m_cBoundsV);
		m_pAllDecomp.addLine(1);
		m_cDecompose = new Button(PsConfig.getMessage(54090));
		m_cDecompose.addActionListener(this);
		m_pAllDecomp.add(m_cDecompose);
		this.add(m_pAllDecomp);
		
		this.validate();
		// A subclass instance does not run init here, because its runtime class is not exactly
		// PwHodge_IP.
		if (this.getClass() == jvx.vector.PwHodge_IP.class)
			init();
	}
	public void init()
	{
		super.init();
	}
	/**
	 * Return the notice of this plug-in.
	 */
	public String getNotice (){
		return PsConfig.getMessage(54091);
	}

	public Dimension getDialogSize(){
		return new Dimension(400, 550);
	}
	/**
	 * Set the parent workshop and add the inspectors of its parameters.
	 * @param parent parent of this panel, must be a PwHodge.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// Throws ClassCastException if the parent is not a PwHodge.
		m_pwHodge= (PwHodge)parent;

		// Add Panel for Component display
		m_pDecomp.removeAll();
		// An inspector is added only for each sub-object that exists.
		if(m_pwHodge.m_selectedVF != null)
			m_pDecomp.add(((PsObject)m_pwHodge.m_selectedVF).assureInspector("Info", "_IP"));
		if (m_pwHodge.m_offset != null)
			m_pGraphControl.add(((PsObject)m_pwHodge.m_offset).assureInspector("Info", "_IP"));
		if (m_pwHodge.m_scale != null)
			m_pGraphControl.add(((PsObject)m_pwHodge.m_scale).assureInspector("Info", "_IP"));
		if (m_pwHodge.m_scaleEmblem != null)
			m_pIconControl.add(((PsObject)m_pwHodge.m_scaleEmblem).assureInspector("Info", "_IP"));

		// AWT setState fires no ItemEvent, so syncing the boxes here does not call back into
		// itemStateChanged and start a decomposition.
		m_cBoundsU.setState(m_pwHodge.m_bZeroBoundsU);
		m_cBoundsV.setState(m_pwHodge.m_bZeroBoundsV);
		m_cAutoDecompose.setState(m_pwHodge.isEnabledAutoDecompose());
	}

	/**
	 * This method is called if someone modifies the component,
	 * this property panel is listening to.
	 * @param event PsUpdateIf component which triggered update.
	 */
	public boolean update(Object event) {
		// Only updates sent by the bound workshop refresh the controls. Every event, including
		// those, is still passed on to the superclass.
		if (m_pwHodge!= null && event == m_pwHodge){
			// All eight display checkboxes and the three sub-object inspectors share this one
			// enabled state.
			boolean alreadyGotSomething = m_pwHodge.alreadyGotSomething();
			PsPanel.setEnabled(m_cRotFree,alreadyGotSomething);
			PsPanel.setEnabled(m_cUGraph,alreadyGotSomething);
			PsPanel.setEnabled(m_cDivFree,alreadyGotSomething);
			PsPanel.setEnabled(m_cVGraph,alreadyGotSomething);
			PsPanel.setEnabled(m_cHarmonic,alreadyGotSomething);
			PsPanel.setEnabled(m_cRotFeat,alreadyGotSomething);
			PsPanel.setEnabled(m_cDivFeat,alreadyGotSomething);
			PsPanel.setEnabled(m_cSadFeat,alreadyGotSomething);
			if (m_pwHodge != null)
			{
				if (m_pwHodge.m_offset != null)
					m_pwHodge.m_offset.setEnabled(alreadyGotSomething);
				if (m_pwHodge.m_scale != null)
					m_pwHodge.m_scale.setEnabled(alreadyGotSomething);
				if (m_pwHodge.m_scaleEmblem != null)
					m_pwHodge.m_scaleEmblem.setEnabled(alreadyGotSomething);
			}

			// While minimizing, the button shows the stop label 54095. Otherwise it shows 54090,
			// the label it was created with.
			m_bMinimizing = m_pwHodge.isMinimizing();
			if(m_bMinimizing)
				m_cDecompose.setLabel(PsConfig.getMessage(54095));
			else
				m_cDecompose.setLabel(PsConfig.getMessage(54090));
		}
		return super.update(event);
	}

	/**
	 * Handle the decompose button: start decomposition, or stop it while minimizing.
	 */
	public void actionPerformed(ActionEvent event) {
		if (m_pwHodge == null)
			return;
		Object source = event.getSource();
		if (source == m_cDecompose) {
			if(m_bMinimizing)
				m_pwHodge.stop();
			else{
				m_pwHodge.decompose();
			}
			// Sends the update back so that m_bMinimizing and the button label follow the new
			// state.
			m_pwHodge.update(m_pwHodge);
		}
		else super.actionPerformed(event);
	}

	/**
	 * Handle item state changes of this object by user.
	 * @param event ItemEvent.
	 */
	public void itemStateChanged(ItemEvent event) {
		if (m_pwHodge == null)
			return;
		Object source = event.getSource();
		if (source == m_cBoundsU) {
			// Acts only when the box differs from the workshop's flag, so an unchanged value
			// starts no decomposition and sends no update.
			if(m_pwHodge.getZeroBoundsU() != m_cBoundsU.getState()){
				m_pwHodge.setZeroBoundsU(m_cBoundsU.getState());
				if(m_pwHodge.isEnabledAutoDecompose())
					m_pwHodge.decompose();
				m_pwHodge.update(m_pwHodge);
			}
		} else if (source == m_cBoundsV) {
			if (m_pwHodge.getZeroBoundsV() != m_cBoundsV.getState()) {
				m_pwHodge.setZeroBoundsV(m_cBoundsV.getState());
				if (m_pwHodge.isEnabledAutoDecompose())
					m_pwHodge.decompose();
				m_pwHodge.update(m_pwHodge);
			}
		} else if (source == m_cAutoDecompose) {
			// Checking the box also runs a decomposition at once. Unchecking only stores the flag.
			m_pwHodge.setEnabledAutoDecompose(m_cAutoDecompose.getState());
			if (m_cAutoDecompose.getState()) {
				m_pwHodge.decompose();
				m_pwHodge.update(this);
			}
		} else if (source == m_cRotFree) {
			// Display 0 belongs to the rotation-free field, the u graph and the divergence
			// features. It stays shown while any of its three flags is set, so unchecking this box
			// with the u graph still checked keeps it visible.
			m_pwHodge.setVisibleComponent(0, m_cRotFree.getState());
			m_pwHodge.showDisplay(0, m_pwHodge.getVisibleComponent(0) || m_pwHodge.getVisibleGraph(0) || m_pwHodge.getVisibleFeat(0));
		} else if (source == m_cDivFree) {
			m_pwHodge.setVisibleComponent(1, m_cDivFree.getState());
			m_pwHodge.showDisplay(1, m_pwHodge.getVisibleComponent(1) || m_pwHodge.getVisibleGraph(1) || m_pwHodge.getVisibleFeat(1));
		} else if (source == m_cHarmonic) {
			m_pwHodge.setVisibleComponent(2, m_cHarmonic.getState());
			// The harmonic display depends only on its component flag.
			m_pwHodge.showDisplay(2, m_pwHodge.getVisibleComponent(2));
		} else if (source == m_cUGraph) {
			m_pwHodge.setVisibleGraph(0, m_cUGraph.getState());
			m_pwHodge.showDisplay(0, m_pwHodge.getVisibleComponent(0) || m_pwHodge.getVisibleGraph(0) || m_pwHodge.getVisibleFeat(0));
		} else if (source == m_cVGraph) {
			m_pwHodge.setVisibleGraph(1, m_cVGraph.getState());
			m_pwHodge.showDisplay(1, m_pwHodge.getVisibleComponent(1) || m_pwHodge.getVisibleGraph(1) || m_pwHodge.getVisibleFeat(1));
		}
		else if (source == m_cRotFeat) {
			// Rotation features use bit value 2. For example, flags 1 become 1|2 = 3 when checked,
			// and 3 & ~2 = 1 when unchecked. Then only the features for display 1 are recomputed.
			if(m_cRotFeat.getState())
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() | 2);
			else
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() & (~2));

			m_pwHodge.computeFeatures(false);
			m_pwHodge.setVisibleFeat(1, m_cRotFeat.getState() | m_cSadFeat.getState());
			m_pwHodge.showDisplay(1, m_pwHodge.getVisibleComponent(1) || m_pwHodge.getVisibleGraph(1) || m_pwHodge.getVisibleFeat(1));
		}
		else if (source == m_cDivFeat) {
			// Divergence features use bit value 1 and recompute the features for display 0 via
			// computeFeatures(true).
			if(m_cDivFeat.getState())
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() | 1);
			else
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() & (~1));

			m_pwHodge.computeFeatures(true);
			// Saddle features count toward display 0's feature flag, so unchecking divergence
			// features leaves that flag on while saddles are checked.
			m_pwHodge.setVisibleFeat(0, m_cDivFeat.getState() | m_cSadFeat.getState());
			m_pwHodge.showDisplay(0, m_pwHodge.getVisibleComponent(0) || m_pwHodge.getVisibleGraph(0) || m_pwHodge.getVisibleFeat(0));
		}
		else if (source == m_cSadFeat) {
			// Saddle features use bit value 4. They belong to both displays, so both feature sets
			// are recomputed and both feature flags and displays are refreshed.
			if(m_cSadFeat.getState())
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() | 4);
			else
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() & (~4));

			m_pwHodge.computeFeatures(false);
			m_pwHodge.computeFeatures(true);
			m_pwHodge.setVisibleFeat(0, m_cDivFeat.getState() | m_cSadFeat.getState());
			m_pwHodge.setVisibleFeat(1, m_cRotFeat.getState() | m_cSadFeat.getState());
			m_pwHodge.showDisplay(0, m_pwHodge.getVisibleComponent(0) || m_pwHodge.getVisibleGraph(0) || m_pwHodge.getVisibleFeat(0));
			m_pwHodge.showDisplay(1, m_pwHodge.getVisibleComponent(1) || m_pwHodge.getVisibleGraph(1) || m_pwHodge.getVisibleFeat(1));
		}
	}

}
