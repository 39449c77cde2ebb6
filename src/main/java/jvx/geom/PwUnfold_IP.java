package jvx.geom;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Enumeration;

import jv.anim.PsAnimation_IP;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMultiLineLabel;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;

import jvx.project.PjWorkshop_IP;

/**
 * Parameter panel of the unfolding workshop.
 */
public class PwUnfold_IP extends PjWorkshop_IP
						   implements ActionListener, ItemListener, TextListener {
	// Components.
	protected PwUnfold			m_pwUnfold;
	protected Button 			m_bUnfold;
	protected Button 			m_bRefold;
	protected Button			m_bImprove;
	protected PsPanel 			m_animPanel;        // Animation info.
	protected PsAnimation_IP	m_psAnimation_IP;
	protected Checkbox 			m_cSplices;         // Show and make splices.
	protected Checkbox 			m_cAutoFit;
	protected int m_numOfParts = 1;
	protected PsMultiLineLabel	m_lNumOfParts;
	protected Color 			m_colorOfButtons;	
	protected PsPanel			m_pImprove;
	protected Checkbox 			m_cFixElement;      // Fix or not the first root element.
	protected TextField			m_tFixElement;      // Root element.
	protected TextField			m_tDiamFirstFrame;  // Initial diam bounding box.
	protected TextField			m_tDiamLastFrame;  	// Final diam bounding box.
	protected Label				m_lParts;
	protected Checkbox      m_cShowControl;
	protected Button				m_bDeselectAll;
	protected Button				m_bStoreEdges;
	private static final boolean m_bShowSpliceControl = true;
	protected TextField			m_tSpliceFirst, m_tSpliceSecond, m_tSpliceThird;
	protected Checkbox      m_cUnfoldUniformly;
	protected Checkbox      m_cStepUnfold_BETA;

	/**
	 * Constructor.
	 */  
	public PwUnfold_IP() {
		setTitle(PsConfig.getMessage(48015));

		// Panel offering auto-fit, bounding box diameters and the fixed element.
		Container p = new PsPanel(new GridLayout(3,2));
		add(p);

		m_cAutoFit = new Checkbox(PsConfig.getMessage(0xd4cc)); //Auto-fit
		m_cAutoFit.addItemListener(this);
		p.add(m_cAutoFit);

		Container lp = new PsPanel(new GridLayout(1,2)); //1 row, 2 columns
		lp.add(new Label(PsConfig.getMessage(0xd4cd))); //Init. diam. b.b.
		m_tDiamFirstFrame = new TextField(8);
		m_tDiamFirstFrame.addActionListener(this);
		lp.add(m_tDiamFirstFrame);
		p.add(lp);

		p.add(new Label(""));

		lp = new PsPanel(new GridLayout(1,2));
		lp.add(new Label(PsConfig.getMessage(0xd4ce))); //Final diam b.b.
		m_tDiamLastFrame = new TextField(8);
		m_tDiamLastFrame.addActionListener(this);
		lp.add(m_tDiamLastFrame);
		p.add(lp);

		m_cFixElement = new Checkbox(PsConfig.getMessage(0xd4cf));//Fix element
		m_cFixElement.addItemListener(this);
		p.add(m_cFixElement);

		m_tFixElement = new TextField(8);
		m_tFixElement.addActionListener(this);
		p.add(m_tFixElement);

		// Panel offering splices control. If this panel contains more widgets, 
		// it needs to be replaced by a general grid layout.
		Container q = new PsPanel(new GridLayout(1,2));
		add(q);

		m_cSplices = new Checkbox(PsConfig.getMessage(true, 58000, "Add Tabs to Unfolding"));
		m_cSplices.addItemListener(this);
		q.add(m_cSplices);

		// User defined splices widths.
			p = new PsPanel(new GridLayout(1,4));
			p.add(new Label("Size of Tabs"));
			m_tSpliceFirst = new TextField(8);
			m_tSpliceFirst.setText(String.valueOf(PwUnfold.SPLICES_FIRST));
			m_tSpliceFirst.addTextListener(this);
			p.add(m_tSpliceFirst);
			m_tSpliceSecond = new TextField(8);
			m_tSpliceSecond.setText(String.valueOf(PwUnfold.SPLICES_SECOND));
			m_tSpliceSecond.addTextListener(this);
			p.add(m_tSpliceSecond);
			m_tSpliceThird = new TextField(8);
			m_tSpliceThird.setText(String.valueOf(PwUnfold.SPLICES_THIRD));
			m_tSpliceThird.addTextListener(this);
			p.add(m_tSpliceThird);
			add(p);

		p = new PsPanel(new FlowLayout(FlowLayout.CENTER));
		m_cShowControl = new Checkbox(PsConfig.getMessage(true, 54000, "Select Edges"), false);
		m_cShowControl.addItemListener(this);
		p.add(m_cShowControl);
		m_bDeselectAll = new Button(PsConfig.getMessage(true, 54000, "Deselect all"));
		m_bDeselectAll.setEnabled(false);
		m_bDeselectAll.addActionListener(this);
		p.add(m_bDeselectAll);
		m_bStoreEdges = new Button(PsConfig.getMessage(true, 54000, "Save unfolding (jvx)"));
		m_bStoreEdges.addActionListener(this);
		p.add(m_bStoreEdges);
		add(p);


		// Panel offering only ANIMATION control. Do NOT place any control widget with this panel !
		m_animPanel = new PsPanel(new BorderLayout());
		add(m_animPanel);

		// Panel offering Refold and Unfold buttons.
		p = new PsPanel(new GridLayout(1,2,8,2)); //h. +8p and v. +2p
		m_bUnfold = new Button(PsConfig.getMessage(54208)); //Unfold
		m_bUnfold.addActionListener(this);
		p.add(m_bUnfold);
		m_bRefold = new Button(PsConfig.getMessage(54209)); //Refold
		m_bRefold.addActionListener(this);
		p.add(m_bRefold);
		add(p);

		// Improve bar.
		m_pImprove = new PsPanel();
		m_lNumOfParts = new PsMultiLineLabel("");
		m_lParts = new Label("");
		m_pImprove.add(m_lParts);
		p = new PsPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		m_bImprove = new Button(PsConfig.getMessage(54393)); //Improve
		m_bImprove.addActionListener(this);
		p.add(m_bImprove);
		m_pImprove.add(p);
		m_pImprove.setVisible(false);
		add(m_pImprove);

		// Initialize.
		if (getClass() == PwUnfold_IP.class)
			init();
	}

	/**
	 * Initializes the panel.
	 */
	public void init() {
		super.init();
	}

	/**
	 * Returns the suggested dialog size.
	 */
	public Dimension getDialogSize() {
		return new Dimension(350, 600);
	}

	/**
	 * Explains the workshop's functionalities.
	 * @return String describing the functionalities.
	 */
	public String getNotice() {
		return PsConfig.getMessage(true, 58000, 
			"Geometry is unfolded to a planar domain such that faces do not overlap. If the geometry contains areas "+
			"with negative curvature, unconnected planar regions will occur. The tabs help to build paper models. To flip tabs select "+
			"the tabs geometry and klick tabs while holding the 'n' key pressed. Select Edges mode: "+
			"click edges while holding the 'n' key pressed; all not selected edges will be cut.");
	}

	/**
	 * Set a reference to the workshop. The reference object is kept
	 * in data member m_pwUnfold of this info panel.
	 */
	public void setParent(PsUpdateIf workshop) {
		super.setParent(workshop);
		m_pwUnfold = (PwUnfold)workshop;
		m_colorOfButtons = m_bUnfold.getBackground();
		// Add the info panel for the animation as part of the workshop panel.
		m_animPanel.removeAll();
		m_psAnimation_IP = (PsAnimation_IP)((PsObject)m_pwUnfold.m_anim).getInfoPanel();
		m_animPanel.add(m_psAnimation_IP, BorderLayout.CENTER);
		validate();
	}

	/**
	 * Listen to events from the workshop and update your state.
	 * @param event Object describing the event source and kind.
	 */
	public boolean update(Object event) {
		// Check if the event comes from the unfolding workshop.
		if (event instanceof PwUnfold) {

			PsPanel.setState(m_cSplices,				m_pwUnfold.isShowingSplices());
			PsPanel.setState(m_cAutoFit,				m_pwUnfold.m_bAutoFit);
			PsPanel.setState(m_cFixElement,				m_pwUnfold.isEnabledFixingElement());
			PsPanel.setText(m_tDiamFirstFrame,	"" + m_pwUnfold.m_diamBB[0]);
			PsPanel.setText(m_tDiamLastFrame,		"" + m_pwUnfold.m_diamBB[1]);
			PsPanel.setText(m_tFixElement,			"" + m_pwUnfold.getFixedElement());

			// Split bar. Show info and improve.
			if (m_pwUnfold.m_numOfParts != m_numOfParts && m_pwUnfold.m_numOfParts != 0) {
				m_numOfParts = m_pwUnfold.m_numOfParts;
				m_lNumOfParts.setText(PsConfig.getMessage(58050) + " " + m_numOfParts + 
					" " + PsConfig.getMessage(58051) + " " + PsConfig.getMessage(54483));
				m_lParts.setText(PsConfig.getMessage(58050) + " " + m_numOfParts + 
					" " + PsConfig.getMessage(58051) + " " + PsConfig.getMessage(54484));
				m_lNumOfParts.validate();
				m_pImprove.validate();
				validate();
			}


			// Unfolding button specific.
			if (!m_bUnfold.isEnabled()) {
				m_bUnfold.setEnabled(true);
				m_bUnfold.setBackground(m_colorOfButtons);
			}
			// Improve button specific.
			if (!m_bImprove.getLabel().equals(PsConfig.getMessage(54393)) && m_pwUnfold.m_bStopped) {
				m_bImprove.setLabel(PsConfig.getMessage(54393)); //Improve
				m_bImprove.setBackground(m_colorOfButtons);
				m_bImprove.setEnabled(true);
			}
			// Improve panel.
			if (m_numOfParts > 1 && !m_pImprove.isVisible()) {
				m_pImprove.setVisible(true);
				validate();
			} else if (m_numOfParts <= 1 && m_pImprove.isVisible()) {
				m_pImprove.setVisible(false);
				validate();
			}

			// Done for now.
			return true;
		}
		// Instance of some other object. Call super class.
		else return super.update(event);
	}


	/**
	 * Defines actions following from button clicks and user input.
	 */
	public void actionPerformed(ActionEvent event) {
		Object src= event.getSource();
		if (src == m_bUnfold) {
			m_pwUnfold.stopAnimation();
			if (m_pwUnfold.m_anim.getTime() != m_pwUnfold.m_anim.getMaxTime()) {
				m_bUnfold.setEnabled(false);
				m_bUnfold.setBackground(Color.red);
			}
			if (!m_pwUnfold.m_isUnfold && m_pwUnfold.m_anim.getTime() == m_pwUnfold.m_anim.getMaxTime())
				m_pwUnfold.timestep(m_pwUnfold.m_anim.getMaxTime());
			else
				m_pwUnfold.m_anim.setTime(m_pwUnfold.m_anim.getMaxTime());
			// Update the display in case it does not automatically get updated.
			Enumeration displays = ((PgGeometry)m_pwUnfold.m_geom).getDisplays();
			while (displays.hasMoreElements())
				((PvDisplayIf)displays.nextElement()).fit();
		}
		else if (src == m_bRefold) {
			m_pwUnfold.stopAnimation();
			m_pwUnfold.m_anim.setTime(m_pwUnfold.m_anim.getMinTime());
			// Update the display in case it does not automatically get updated.
			Enumeration displays = ((PgGeometry)m_pwUnfold.m_geom).getDisplays();
			while (displays.hasMoreElements())
				((PvDisplayIf)displays.nextElement()).fit();
		}
		else if (src == m_bImprove) {
			if (m_bImprove.getLabel().equals(PsConfig.getMessage(54393))) {
				m_bImprove.setLabel(PsConfig.getMessage(54394));
				m_bImprove.setBackground(Color.red);
				m_pwUnfold.start();
			}
			else {
				m_bImprove.setLabel(PsConfig.getMessage(54485));
				m_bImprove.setEnabled(false);
				m_pwUnfold.stop();
			}
		}
		else if (src == m_tDiamFirstFrame) {
			try {
			double diam = (Double.valueOf(m_tDiamFirstFrame.getText())).
				doubleValue();
			if (diam > 0.) 
				m_pwUnfold.m_diamBB[0] = diam;
			} catch (NumberFormatException ex){
				PsDebug.warning("wrong format = " + m_tDiamFirstFrame.getText());
			}
		}
		else if (src == m_tDiamLastFrame) {
			try {
			double diam = (Double.valueOf(m_tDiamLastFrame.getText())).
				doubleValue();
			if (diam >= 0.) 
				m_pwUnfold.m_diamBB[1] = diam;
			} catch (NumberFormatException ex){
				PsDebug.warning("wrong format = " + m_tDiamLastFrame.getText());
			}
		}
		// Fixing first element text field.
		else if (src== m_tFixElement) {
			try {
				int iDataElem = Integer.parseInt(m_tFixElement.getText());
				if (iDataElem >= 0 && 
				iDataElem < m_pwUnfold.m_geom.getNumElements())
				m_pwUnfold.m_fixedElement = iDataElem;        
				m_pwUnfold.timestep(m_pwUnfold.m_anim.getTime());
			} catch (NumberFormatException ex){
				PsDebug.warning("wrong format = " + m_tFixElement.getText());
			}
		}
		else if (src == m_bDeselectAll) {
			m_pwUnfold.unselectAllEdges();
			m_pwUnfold.recompute();
		}
		else if (src == m_bStoreEdges) {
			m_pwUnfold.storeEdges();
		}
		else super.actionPerformed(event);
	}

	/**
	 * This method is called, if the state of the checkbox is changed.
	 */
	public void itemStateChanged(ItemEvent event) {
		Object src = event.getSource();
		//------------------------------------------------
		if (src == m_cSplices) {
			m_pwUnfold.m_showSplice = m_cSplices.getState();
			if (!m_pwUnfold.m_anim.isRunning())
				m_pwUnfold.showSplices(m_cSplices.getState());
		}
		//------------------------------------------------
		else if (src == m_cShowControl) {
			m_pwUnfold.showPolygonSet(m_cShowControl.getState());
			m_bDeselectAll.setEnabled(m_cShowControl.getState());
			if ( m_cShowControl.getState())
				m_pwUnfold.setWeight(2);
			else
				m_pwUnfold.setWeight(0);
			m_pwUnfold.recompute();
		}
		//------------------------------------------------
		else if (src == m_cAutoFit){
			m_pwUnfold.m_bAutoFit =  m_cAutoFit.getState();
		}
		//------------------------------------------------
		else if (src == m_cFixElement) {
			m_pwUnfold.setEnabledFixingElement(m_cFixElement.getState());
			m_pwUnfold.timestep(m_pwUnfold.m_anim.getTime());
		}
		else if (src == m_cUnfoldUniformly) {
			m_pwUnfold.m_flattenVersion = 0;
			m_pwUnfold.timestep(m_pwUnfold.m_anim.getTime());
		}
		else if (src == m_cStepUnfold_BETA) {
			m_pwUnfold.m_flattenVersion = 1;
			m_pwUnfold.timestep(m_pwUnfold.m_anim.getTime());
		}
	}

	/**
	 * This method is called, if the value of a text field is changed.
	 */
	public void textValueChanged(TextEvent event) {
		Object src = event.getSource();
		if (src==m_tSpliceFirst || src==m_tSpliceSecond || src==m_tSpliceThird) {
			try {
				double first = Double.valueOf(m_tSpliceFirst.getText()).doubleValue();
				double second = Double.valueOf(m_tSpliceSecond.getText()).doubleValue();
				double third = Double.valueOf(m_tSpliceThird.getText()).doubleValue();
				PwUnfold.SPLICES_FIRST = first;
				PwUnfold.SPLICES_SECOND = second;
				PwUnfold.SPLICES_THIRD = third;
			} catch (NumberFormatException ex){
				PsDebug.warning("wrong format = " + ((TextField)src).getText());
				return;
			}
			m_pwUnfold.showSplices();
			if (m_pwUnfold.m_splice != null)
				m_pwUnfold.m_splice.update(null);
		}
	}
}
