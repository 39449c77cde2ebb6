package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dimension;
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
 * Class to inspect the parameters of the 'Helmholtz-Hodge' decomposition workshop PwHodge.
 * 
 */
public class PwHodge_IP extends PjWorkshop_IP implements ActionListener, ItemListener {
	
/////////////////////////////////////////////////////////////////////////
// INSTANCE VARIABLES
/////////////////////////////////////////////////////////////////////////
	
	/**
	 * Instance of the workshop we inspect.
	 */
	protected		PwHodge			m_pwHodge;
	protected		PsPanel			m_pDecomp;
	protected		PsPanel			m_pAllDecomp;
	protected		PsPanel			m_pGraphControl;
	protected		PsPanel			m_pIconControl;

	protected		Checkbox		m_cRotFree;		// (de)activate display of component 0
	protected		Checkbox		m_cDivFree;		// (de)activate display of component 1
	protected		Checkbox		m_cHarmonic;	// (de)activate display of harmonic component
	protected		Checkbox		m_cUGraph;		// (de)activate display of u graph
	protected		Checkbox		m_cWGraph;		// (de)activate display of w graph

	protected		Button			m_cDecompose;	// start or stop the decomposition
	protected		Checkbox		m_cBoundsU;		// force user bounds in u to 0
	protected		Checkbox		m_cBoundsW;		// force user bounds in w to 0

	protected		Checkbox		m_cAutoUpdate;	// set auto update mode

	protected		Checkbox		m_cRotFeat;		// vortices
	protected		Checkbox		m_cDivFeat;		// sinks and sources
	protected		Checkbox		m_cSadFeat;		// saddles
	
	protected		boolean 		m_bMinimizing		 = false;  

////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
/////////////////////////////////////////////////////////////////////////
	/**
	 * Workshop Panel Constructor.
	 * Creates buttons and components for workshop parameter inspection.
	 */
	public PwHodge_IP() {
		super();
		// The numbers are message ids looked up through PsConfig, not literal labels.
		setTitle(PsConfig.getMessage(51021));

		// create all options
		m_pAllDecomp = new PsPanel();
		// Both bound options and auto update start checked; setParent later overwrites them from
		// the workshop.
		m_cBoundsU = new Checkbox(PsConfig.getMessage(54082), true);
		m_cBoundsU.addItemListener(this);
		m_cBoundsW = new Checkbox(PsConfig.getMessage(54083), true);
		m_cBoundsW.addItemListener(this);
		m_cAutoUpdate = new Checkbox(PsConfig.getMessage(54084), true);
		m_cAutoUpdate.addItemListener(this);

		// add user rotation free, divergence free and harmonic selection
		m_pDecomp = new PsPanel();
		// m_pDecomp stays empty here and is filled in setParent with the inspector of the selected
		// field.
		m_pAllDecomp.add(m_pDecomp);
		
		m_pAllDecomp.addSubTitle(PsConfig.getMessage(54422));
		Container pView = new Panel(new GridLayout(2,3));
		m_cRotFree = new Checkbox(PsConfig.getMessage(54423));
		m_cRotFree.addItemListener(this);
		pView.add(m_cRotFree);
		m_cDivFree = new Checkbox(PsConfig.getMessage(54424));
		m_cDivFree.addItemListener(this);
		pView.add(m_cDivFree);
		m_cHarmonic = new Checkbox(PsConfig.getMessage(54425));	// harmonic
		m_cHarmonic.addItemListener(this);
		pView.add(m_cHarmonic);
		// 2nd row
		m_cUGraph = new Checkbox(PsConfig.getMessage(54426)+" u");	// u
		m_cUGraph.addItemListener(this);
		pView.add(m_cUGraph);
		m_cWGraph = new Checkbox(PsConfig.getMessage(54426)+" w");	// w
		m_cWGraph.addItemListener(this);
		pView.add(m_cWGraph);
		m_pAllDecomp.add(pView);
		
		// m_pGraphControl and m_pIconControl are added empty and receive sub-inspectors in
		// setParent.
		m_pGraphControl = new PsPanel();
		m_pAllDecomp.add(m_pGraphControl);

		m_pAllDecomp.addLine(1);
		m_pAllDecomp.addSubTitle(PsConfig.getMessage(54361));
		pView = new PsPanel(new GridLayout(1,3));
		m_cDivFeat = new Checkbox(PsConfig.getMessage(54427));  // sources and sinks
		m_cDivFeat.addItemListener(this);
		pView.add(m_cDivFeat);
		m_cRotFeat = new Checkbox(PsConfig.getMessage(54428));  // eddies
		m_cRotFeat.addItemListener(this);
		pView.add(m_cRotFeat);
		m_cSadFeat = new Checkbox(PsConfig.getMessage(54429));  // saddles
		m_cSadFeat.addItemListener(this);
		pView.add(m_cSadFeat);
		m_pAllDecomp.add(pView);

		m_pIconControl = new PsPanel();
		m_pAllDecomp.add(m_pIconControl);

		// add the options
		m_pAllDecomp.addLine(1);
		m_pAllDecomp.add(m_cAutoUpdate);
		m_pAllDecomp.add(m_cBoundsU);
		m_pAllDecomp.add(m_cBoundsW);
		m_pAllDecomp.addLine(1);

		// add compute button
		m_cDecompose  = new Button(PsConfig.getMessage(54090));
		m_cDecompose.addActionListener(this);
		m_pAllDecomp.add(m_cDecompose);

		// add to dialog
		add(m_pAllDecomp);
		validate();
		// init runs only when this exact class is built, so a subclass can finish its own
		// constructor before init is called.
		if (this.getClass() == PwHodge_IP.class)
			init();
	}

	/**
	 * Initialization of this inspector.
	 */
	public void init() {
		super.init();
	}
	
//////////////////////////////////////////////////////////////////////////////
//	EVENTS
////////////////////////////////////////////////////////////////////////////
	/**
	 * ItemListener implementation.
	 * handles all Item events of the checkboxes.
	 */
	public void itemStateChanged(ItemEvent e) {
		// Events that come before setParent has attached a workshop are ignored.
		if (m_pwHodge == null)
			return;
		Object source = e.getSource();
		if (source == m_cBoundsU) {
			// The state is compared first so that a programmatic setState from setParent with the
			// same value does not start a new minimization.
			if (m_pwHodge.getZeroBoundsU()!=m_cBoundsU.getState()) {
				m_pwHodge.setZeroBoundsU(m_cBoundsU.getState());
				if (m_pwHodge.getAutoUpdate()) {
					m_pwHodge.minimize();
				}
				m_pwHodge.update(m_pwHodge);
				return;
			}
		} else if (source == m_cBoundsW) {
			if (m_pwHodge.getZeroBoundsW()!=m_cBoundsW.getState()) {
				m_pwHodge.setZeroBoundsW(m_cBoundsW.getState());
				if (m_pwHodge.getAutoUpdate()) {
					m_pwHodge.minimize();
				}
				m_pwHodge.update(m_pwHodge);
				return;
			}
		} else if (source == m_cAutoUpdate) {
			// Turning auto update on recomputes at once; turning it off only stores the flag.
			m_pwHodge.setAutoUpdate(m_cAutoUpdate.getState());
			if (m_cAutoUpdate.getState()) {
				m_pwHodge.minimize();
				m_pwHodge.update(this);
			}
			return;
		} else if (source == m_cRotFree) {
			m_pwHodge.setVisibleComponent(0, m_cRotFree.getState());
			// A display stays visible while its component, graph or features are shown, so all
			// three flags are or-ed and hiding one alone does not hide it.
			m_pwHodge.setDisplayVisibility(0, m_pwHodge.getVisibleComponent(0) || m_pwHodge.getVisibleGraph(0) || m_pwHodge.getVisibleFeat(0));
		} else if (source == m_cDivFree) {
			m_pwHodge.setVisibleComponent(1, m_cDivFree.getState());
			m_pwHodge.setDisplayVisibility(1, m_pwHodge.getVisibleComponent(1) || m_pwHodge.getVisibleGraph(1) || m_pwHodge.getVisibleFeat(1));
		} else if (source == m_cHarmonic) {
			m_pwHodge.setVisibleComponent(2, m_cHarmonic.getState());
			// The harmonic display only depends on its component checkbox.
			m_pwHodge.setDisplayVisibility(2, m_pwHodge.getVisibleComponent(2));
		} else if (source == m_cUGraph) {
			m_pwHodge.setVisibleGraph(0, m_cUGraph.getState());
			m_pwHodge.setDisplayVisibility(0, m_pwHodge.getVisibleComponent(0) || m_pwHodge.getVisibleGraph(0) || m_pwHodge.getVisibleFeat(0));
		} else if (source == m_cWGraph) {
			m_pwHodge.setVisibleGraph(1, m_cWGraph.getState());
			m_pwHodge.setDisplayVisibility(1, m_pwHodge.getVisibleComponent(1) || m_pwHodge.getVisibleGraph(1) || m_pwHodge.getVisibleFeat(1));
		} else if (source == m_cRotFeat) {
			if (m_cRotFeat.getState())
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() | PwHodge.DETECT_VORTICES);
			else
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() & ~PwHodge.DETECT_VORTICES);
			// Vortex detection changes only the features of display 1, so computeFeatures(false)
			// refreshes just that one.
			m_pwHodge.computeFeatures(false);
			// Saddles are shown on both displays, so each feature visibility also includes the
			// saddle box.
			m_pwHodge.setVisibleFeat(1, m_cRotFeat.getState() | m_cSadFeat.getState());
			m_pwHodge.setDisplayVisibility(1, m_pwHodge.getVisibleComponent(1) || m_pwHodge.getVisibleGraph(1) || m_pwHodge.getVisibleFeat(1));
		} else if (source == m_cDivFeat) {
			if (m_cDivFeat.getState())
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() | PwHodge.DETECT_SINKS_SOURCES);
			else
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() & ~PwHodge.DETECT_SINKS_SOURCES);
			m_pwHodge.computeFeatures(true);
			m_pwHodge.setVisibleFeat(0, m_cDivFeat.getState() | m_cSadFeat.getState());
			m_pwHodge.setDisplayVisibility(0, m_pwHodge.getVisibleComponent(0) || m_pwHodge.getVisibleGraph(0) || m_pwHodge.getVisibleFeat(0));
		} else if (source == m_cSadFeat) {
			if (m_cSadFeat.getState())
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() | PwHodge.DETECT_SADDLES);
			else
				m_pwHodge.setDetectionFlags(m_pwHodge.getDetectionFlags() & ~PwHodge.DETECT_SADDLES);
			// Saddles affect both displays, so features are computed for both.
			m_pwHodge.computeFeatures(false);
			m_pwHodge.computeFeatures(true);
			m_pwHodge.setVisibleFeat(0, m_cDivFeat.getState() | m_cSadFeat.getState());
			m_pwHodge.setVisibleFeat(1, m_cRotFeat.getState() | m_cSadFeat.getState());
			m_pwHodge.setDisplayVisibility(0, m_pwHodge.getVisibleComponent(0) || m_pwHodge.getVisibleGraph(0) || m_pwHodge.getVisibleFeat(0));
			m_pwHodge.setDisplayVisibility(1, m_pwHodge.getVisibleComponent(1) || m_pwHodge.getVisibleGraph(1) || m_pwHodge.getVisibleFeat(1));
		}
	}

//////////////////////////////////////////////////////////////////////////////
//	PUBLIC METHODS
////////////////////////////////////////////////////////////////////////////
	/**
	 * Enable or disable controls.
	 * @param bEnable if true enable the components otherwise disable
	 */
	public void setEnabledDisplays(boolean bEnable) {
		PsPanel.setEnabled(m_cRotFree	, bEnable);
		PsPanel.setEnabled(m_cDivFree	, bEnable);
		PsPanel.setEnabled(m_cHarmonic	, bEnable);
		PsPanel.setEnabled(m_cUGraph	, bEnable);
		PsPanel.setEnabled(m_cWGraph	, bEnable);
		PsPanel.setEnabled(m_cRotFeat	, bEnable);
		PsPanel.setEnabled(m_cDivFeat	, bEnable);
		PsPanel.setEnabled(m_cSadFeat	, bEnable);
		// sub Inspector Panels
		if (m_pwHodge != null) {
			// The sub-inspector panels may be missing, so each one is checked for null.
			if (m_pwHodge.m_offset != null)
				m_pwHodge.m_offset.setEnabled(bEnable);
			if (m_pwHodge.m_scale != null)
				m_pwHodge.m_scale.setEnabled(bEnable);
			if (m_pwHodge.m_scaleEmblem != null)
				m_pwHodge.m_scaleEmblem.setEnabled(bEnable);
		}
	}


	/**
	 * Override of PsDialog classes method to assure correct notice visualization.
	 * @return the notice to be shown in the notice box of the dialog.
	 */
	public String getNotice() {
		return PsConfig.getMessage(54091);
	}

	/**
	 * Returns the initial size of this dialog.
	 */
	public Dimension getDialogSize() {
		return new Dimension(400, 550);
	}

	/**
	 * Set the parent of this inspector panel.
	 * The parent is the workshop PwHodge we inspect.
	 */
	public void setParent(PsUpdateIf object) {
		super.setParent(object);
		m_pwHodge = (PwHodge)object;
		// Only m_pDecomp is cleared; the graph and icon panels are appended to again on each call.
		m_pDecomp.removeAll();
		if (m_pwHodge.m_selectedVF != null)
			m_pDecomp.add(m_pwHodge.m_selectedVF.assureInspector("Info", "_IP"));
		if (m_pwHodge.m_offset != null)
			m_pGraphControl.add(m_pwHodge.m_offset.assureInspector("Info", "_IP"));
		if (m_pwHodge.m_scale != null)
			m_pGraphControl.add(m_pwHodge.m_scale.assureInspector("Info", "_IP"));
		if (m_pwHodge.m_scaleEmblem != null)
			m_pIconControl.add(m_pwHodge.m_scaleEmblem.assureInspector("Info", "_IP"));
		// Checkboxes are synced from the workshop fields; AWT setState fires no item events, so no
		// minimization starts.
		m_cBoundsU.setState(m_pwHodge.m_bZeroBoundsU);
		m_cBoundsW.setState(m_pwHodge.m_bZeroBoundsW);
		m_cAutoUpdate.setState(m_pwHodge.m_bAutoUpdate);
	}

	/**
	 * Sets the minimizing mode and the label of the decompose button.
	 */
	public void setMinimizing(boolean bMinimizing) {
		if (bMinimizing) {
			m_cDecompose.setLabel(PsConfig.getMessage(54095));
		} else {
			m_cDecompose.setLabel(PsConfig.getMessage(54090));
		}
		m_bMinimizing = bMinimizing;
	}
	/**
	 * Resets the enabled status and the minimizing mode of this inspector.
	 * @param source an update source object
	 */
	public boolean update(Object source) {
		// Only updates coming from the workshop refresh enablement and the button label.
		if (m_pwHodge!=null && source ==m_pwHodge) {
			setEnabledDisplays(m_pwHodge.alreadyGotSomething());
			setMinimizing(m_pwHodge.isMinimizing());
		}
		return super.update(source);
	}


	/**
	 * ActionListener implementation.
	 * Manages the button events.
	 */
	public void actionPerformed(ActionEvent e) {
		if (m_pwHodge == null)
			return;
		if (e.getSource()==m_cDecompose) {
			// The single button toggles between stop and start according to the last minimizing
			// state reported through update.
			if (m_bMinimizing) {
				m_pwHodge.stop();
				m_pwHodge.update(m_pwHodge);
			} else {
				m_pwHodge.minimize();
				m_pwHodge.update(m_pwHodge);
			}
		} else {
			// pass other events to the superclass
			super.actionPerformed(e);
		}
	}

}
