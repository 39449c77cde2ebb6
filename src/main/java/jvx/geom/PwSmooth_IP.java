/*
 * Builds and drives the inspector panel of a smoothing workshop. init lays out the AWT controls,
 * and setParent binds them to a PwSmooth instance. update then copies that workshop's fields into
 * the controls. Edits flow the other way: textValueChanged and itemStateChanged write straight
 * into the workshop's fields, and actionPerformed starts, stops or resets the run. setParent must
 * follow init, because it fills the slider panel and reads controls that init creates.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.rsrc.PsJavaView;

import jvx.project.PjWorkshop_IP;

/**
 * Creates the GUI elements for PwSmooth.
 */
public class PwSmooth_IP extends PjWorkshop_IP implements TextListener,
		ItemListener
 {
	// parent:
	protected PwSmooth m_pwSmooth;

	// dialogs:
	protected TextField m_tStepwidth;
	protected TextField m_tCurrLoop;
	protected TextField m_tNumLoops;
	protected Choice m_cMethod;
	protected Checkbox m_cReduceRedraw;
	/**
	 * Copy of the workshop's update interval taken in setParent. It is written back when the
	 * reduce-redraw box is checked; unchecking sets the workshop to 1 instead.
	 */
	protected int m_numStepsBetweenUpdate;
	protected Checkbox m_cKeepSelected;
	protected Checkbox m_cKeepBoundary;
	protected Checkbox m_cImplicit;
	protected Checkbox m_cMassMatrix;
	protected Checkbox m_cLumpedMass;
	protected boolean m_bStoreImplicit;
	protected Checkbox m_cStepFunc;
	protected Checkbox m_cShowGradient;
	protected Button m_bSmooth;
	protected Button m_bReset;
	/**
	 * Button background captured in init before any recoloring, so it can be restored whenever the
	 * smooth button returns to its start label.
	 */
	protected Color m_cDefaultColorOfButton;
	protected Checkbox m_cOnlyRedGreen;
	protected Checkbox m_cVertexColors;
	protected Checkbox m_cShowVertices;
	protected Checkbox m_cElementColors;
	protected Checkbox m_cUpdateElementNormals;
	protected Checkbox m_cUpdateVertexNormals;
	protected Checkbox m_cFlip;

	protected Panel m_sliderPanel;
	/**
	 * Feature-detect value and maximum saved when a method entry above 1 disables detection, so
	 * that picking entry 0 or 1 again can restore them.
	 */
	protected double m_storeFeatureDetect;
	protected double m_storeFeatureDetectBound;
	
	protected Panel m_pPrescribed;
	protected TextField m_tPrescNumOfSteps;
	protected TextField m_tPrescStepWidth;
	protected TextField m_tPrescRecompute;

	/**
	 * Whether the geometry showed element colors at setParent time; clearing the element-color box
	 * puts this state back.
	 */
	protected boolean m_bGeomShowsElementColors;
	protected TextField m_tTime;
	protected TextField m_tIter;
	protected TextField m_tErr;
	
	/**
	 * init runs here only when the object is exactly this class; for a subclass instance the
	 * constructor skips it.
	 */
	public PwSmooth_IP() {
		if( this.getClass() == PwSmooth_IP.class)
			init();
	}

	/**
	 * Initializes the Dialog panels and their corresponding GUI elements.
	 */
	public void init() {
		super.init();

		// Info and selection of the smoothing method.
		setTitle(PsConfig.getMessage(54355));
		// Entry order matters: itemStateChanged maps the selected index to a method code and to
		// the feature-detect state.
		m_cMethod = new Choice();
		m_cMethod.addItemListener(this);
		m_cMethod.add(PsConfig.getMessage(54356));
		m_cMethod.add(PsConfig.getMessage(54357));
		m_cMethod.add(PsConfig.getMessage(54358));
		m_cMethod.add(PsConfig.getMessage(54359));
		
		addLabelComponent(PsConfig.getMessage(54360), m_cMethod);


		// slider
		addSubTitle(PsConfig.getMessage(54361));
		{
			// Left empty here; setParent adds the feature-detect slider inspector once the
			// workshop is known.
			m_sliderPanel = new Panel(new GridLayout(1, 1));
			add(m_sliderPanel);
		}

		// visualization help
		{
			Panel p1 = new Panel();
			p1.setLayout(new GridLayout(3, 2));
			m_cVertexColors = new Checkbox(PsConfig.getMessage(54362));
			m_cOnlyRedGreen = new Checkbox(PsConfig.getMessage(54363));
			m_cShowVertices = new Checkbox(PsConfig.getMessage(54364));
			m_cElementColors = new Checkbox(PsConfig.getMessage(54365));
			m_cUpdateElementNormals = new Checkbox(PsConfig.getMessage(54366));
			m_cUpdateVertexNormals = new Checkbox(PsConfig.getMessage(54367));
			m_cVertexColors.addItemListener(this);
			m_cOnlyRedGreen.addItemListener(this);
			m_cShowVertices.addItemListener(this);
			m_cElementColors.addItemListener(this);
			m_cUpdateElementNormals.addItemListener(this);
			m_cUpdateVertexNormals.addItemListener(this);
			p1.add(m_cVertexColors);
			p1.add(m_cOnlyRedGreen);
			p1.add(m_cShowVertices);
			p1.add(m_cElementColors);
			p1.add(m_cUpdateElementNormals);
			p1.add(m_cUpdateVertexNormals);
			
			m_cFlip = new Checkbox(PsConfig.getMessage(54466));
			m_cFlip.addItemListener(this);
			
			add(p1);
		}

		// Stepwidth Text-field.
		addSubTitle(PsConfig.getMessage(54368));
		m_tStepwidth = addTextField(PsConfig.getMessage(54369), 8);
		m_tStepwidth.addTextListener(this);

		// Loop information and options.
		{
			Panel pLoops = new Panel(new GridLayout(1, 2));
			m_tCurrLoop = new TextField(8);
			// Read-only display; update writes the workshop's current loop count into it.
			m_tCurrLoop.setEditable(false);
			pLoops.add(m_tCurrLoop);

			m_tNumLoops = new TextField(8);
			m_tNumLoops.addTextListener(this);
			pLoops.add(m_tNumLoops);
			addLabelComponent(PsConfig.getMessage(54264), pLoops);
		}
		// Checkboxes for the flags.
		
		{
			Panel p2 = new Panel();
			p2.setLayout(new GridLayout(4, 2));

			m_cImplicit = new Checkbox(PsConfig.getMessage(54370));
			m_cImplicit.addItemListener(this);
			p2.add(m_cImplicit);

			m_cStepFunc = new Checkbox(PsConfig.getMessage(54371));
			m_cStepFunc.addItemListener(this);
			p2.add(m_cStepFunc);		
			
			m_cMassMatrix = new Checkbox(PsConfig.getMessage(54467));
			m_cMassMatrix.addItemListener(this);
			p2.add(m_cMassMatrix);

			m_cLumpedMass = new Checkbox(PsConfig.getMessage(54468));
			m_cLumpedMass.addItemListener(this);
			p2.add(m_cLumpedMass);		
			
			m_cKeepBoundary = new Checkbox(PsConfig.getMessage(54131));
			m_cKeepBoundary.addItemListener(this);
			p2.add(m_cKeepBoundary);

			m_cKeepSelected = new Checkbox(PsConfig.getMessage(54372));
			m_cKeepSelected.addItemListener(this);
			p2.add(m_cKeepSelected);

			m_cReduceRedraw = new Checkbox(PsConfig.getMessage(54268));
			m_cReduceRedraw.addItemListener(this);
			p2.add(m_cReduceRedraw);

			m_cShowGradient=new Checkbox(PsConfig.getMessage(54469));
			m_cShowGradient.addItemListener(this);
			p2.add(m_cShowGradient);
			
			add(p2);
		}

		// prescribed length
		{
			addSubTitle(PsConfig.getMessage(54373));
			m_pPrescribed = new Panel(new GridLayout(3, 2));
			m_pPrescribed.add(new Label(PsConfig.getMessage(54374)));
			m_tPrescNumOfSteps = new TextField();
			m_tPrescNumOfSteps.addTextListener(this);
			m_pPrescribed.add(m_tPrescNumOfSteps);

			m_pPrescribed.add(new Label(PsConfig.getMessage(54375)));
			m_tPrescStepWidth = new TextField();
			m_tPrescStepWidth.addTextListener(this);
			m_pPrescribed.add(m_tPrescStepWidth);

			m_pPrescribed.add(new Label(PsConfig.getMessage(54376)));
			m_tPrescRecompute = new TextField();
			m_tPrescRecompute.addTextListener(this);
			m_pPrescribed.add(m_tPrescRecompute);

			add(m_pPrescribed);
		}
		

		// Run/Stop that triggers the smoothing Loop, the corresponding
		// Button's Action is in actionPerformed.
		{
			m_tTime = new TextField();
			m_tTime.setEditable(false);
			m_tIter = new TextField();
			m_tIter.setEditable(false);
			m_tErr = new TextField();
			m_tErr.setEditable(false);		
			
			Panel p3 = new Panel();
			p3.setLayout(new FlowLayout(FlowLayout.CENTER));

			m_bSmooth = new Button(PsConfig.getMessage(54377));
			m_bSmooth.addActionListener(this);
			p3.add(m_bSmooth);

			m_bReset = new Button(PsConfig.getMessage(54378));
			m_bReset.addActionListener(this);
			p3.add(m_bReset);
			m_cDefaultColorOfButton = m_bSmooth.getBackground();
			
			add(p3);
		}
	}

	/**
	 * Assigns the parent object. Here the parent has to be
	 * <CODE>PwSmooth</CODE>.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// Throws ClassCastException if the parent is not a PwSmooth.
		m_pwSmooth = (PwSmooth) parent;
		// With no geometry, the element-color flag stays at its default false.
		if( m_pwSmooth.m_geom != null)
			m_bGeomShowsElementColors = m_pwSmooth.m_geom.isShowingElementColors();
		m_numStepsBetweenUpdate = m_pwSmooth.m_numOfStepBetweenUpdates;

		m_sliderPanel.add(m_pwSmooth.m_featureDetect.newInspector("_IP"));
		// Fills every control from the workshop before the method choice is selected.
		update(m_pwSmooth);
		PsPanel.select(m_cMethod, m_pwSmooth.m_method);

		// Reset is only available when workshop backup is enabled.
		if (!PsJavaView.isEnabledWorkshopBackup())
			m_bReset.setEnabled(false);
		validate();
	}

	public boolean update(Object event) {
		// Before setParent there is nothing to mirror, so the event counts as handled.
		if (m_pwSmooth == null)
			return true;
		if (event == m_pwSmooth) {
			// update all dialogs.
			if( m_pwSmooth.m_geom != null)
				PsPanel.setState(m_cShowVertices, ((PgPointSet)m_pwSmooth.m_geom).isShowingVertices());
			PsPanel.setText(m_tStepwidth, String.valueOf(m_pwSmooth.m_stepwidth));
			PsPanel.setText(m_tCurrLoop, String.valueOf(m_pwSmooth.m_currLoop));
			PsPanel.setText(m_tNumLoops, String.valueOf(m_pwSmooth.m_maxNumLoops));
			
			PsPanel.setText(m_tPrescNumOfSteps,String.valueOf(m_pwSmooth.m_prescSteps));
			PsPanel.setText(m_tPrescStepWidth,String.valueOf(m_pwSmooth.m_prescStepWidth));
			PsPanel.setText(m_tPrescRecompute,String.valueOf(m_pwSmooth.m_prescRecompute));
			
			PsPanel.setState(m_cKeepBoundary, m_pwSmooth.m_bkeepBoundary);
			PsPanel.setState(m_cKeepSelected, m_pwSmooth.m_bkeepSelected);
			PsPanel.setState(m_cImplicit, m_pwSmooth.m_bImplicit);
			PsPanel.setState(m_cMassMatrix,m_pwSmooth.m_bUseMassMatrix);
			PsPanel.setState(m_cLumpedMass,m_pwSmooth.m_bUseLumpedMass);
			PsPanel.setState(m_cStepFunc, m_pwSmooth.m_bStepFunc);
			// Checked whenever the interval differs from 1, e.g. 5 gives checked and 1 gives
			// unchecked.
			PsPanel.setState(m_cReduceRedraw,	(m_pwSmooth.m_numOfStepBetweenUpdates != 1));
			
			PsPanel.setState(m_cVertexColors, m_pwSmooth.m_bshowVertCol);
			PsPanel.setState(m_cOnlyRedGreen, m_pwSmooth.m_bUseRedGreen);
			PsPanel.setState(m_cUpdateElementNormals, m_pwSmooth.m_bUpdateElementNormals);
			PsPanel.setState(m_cUpdateVertexNormals, m_pwSmooth.m_bUpdateVertexNormals);
			PsPanel.setState(m_cShowGradient,m_pwSmooth.m_bShowGradient);
			PsPanel.setState(m_cFlip,m_pwSmooth.m_bFlip);
			
			m_tTime.setText(""+m_pwSmooth.m_time);
			m_tIter.setText(""+m_pwSmooth.m_solverIter);
			m_tErr.setText(""+m_pwSmooth.m_solverErr);

			// A run that ends on its own leaves the button showing the stop label; this puts back
			// the start label and color.
			if (!m_pwSmooth.m_bRunning
					&& !m_bSmooth.getLabel().equals(
							PsConfig.getMessage(54377))) {
				m_bSmooth.setLabel(PsConfig.getMessage(54377));
				m_bSmooth.setBackground(m_cDefaultColorOfButton);
			}

			return true;
		}
		// Events from any other source go to the base workshop panel.
		return super.update(event);
	}

	public Dimension getDialogSize() {
		return new Dimension(370, 650);
	}

	public String getNotice() {
		return PsConfig.getMessage(54379);
	}

	public void actionPerformed(ActionEvent event) {
		Object o = event.getSource();
		if (o == m_bSmooth) {
			// The button's label is its state: the start label means idle, so a click starts the
			// run and shows the stop label on red.
			if (m_bSmooth.getLabel().equals(PsConfig.getMessage(54377))) {
				m_bSmooth.setLabel(PsConfig.getMessage(54018));
				m_bSmooth.setBackground(Color.red);
				m_pwSmooth.start();
			} else {
				m_bSmooth.setLabel(PsConfig.getMessage(54377));
				m_bSmooth.setBackground(m_cDefaultColorOfButton);
				m_pwSmooth.stop();
			}
		} else if (o == m_bReset) {
			// After restoring vertices, colors are recomputed only when vertex colors are shown,
			// then the geometry is redrawn.
			m_pwSmooth.resetVertices();
			if( m_pwSmooth.m_bshowVertCol)
				m_pwSmooth.updateColors();
			m_pwSmooth.m_geom.update(m_pwSmooth.m_geom);
		} else
			super.actionPerformed(event);
	}

	public void textValueChanged(TextEvent event) {
		Object o = event.getSource();

		// Runs on each keystroke and parses only the field that fired. For example, an empty or
		// "-" text throws here, and the workshop's field is left untouched.
		try {
		if (o == m_tStepwidth)
			m_pwSmooth.m_stepwidth = Double.valueOf(m_tStepwidth.getText())
					.doubleValue();
		else if (o == m_tNumLoops)
			m_pwSmooth.m_maxNumLoops = Integer.parseInt(m_tNumLoops.getText());
		else if (o == m_tPrescNumOfSteps)
			m_pwSmooth.m_prescSteps = Integer.parseInt(m_tPrescNumOfSteps.getText());
		else if (o == m_tPrescRecompute)
			m_pwSmooth.m_prescRecompute = Integer.parseInt(m_tPrescRecompute.getText());
		else if (o == m_tPrescStepWidth)
			m_pwSmooth.m_prescStepWidth = Double.valueOf(m_tPrescStepWidth.getText()).doubleValue();		
		} catch (NumberFormatException e) {
			// incomplete input, keep the previous value
		}
	}

	public void itemStateChanged(ItemEvent event) {
		Object o = event.getSource();
		if (o == m_cMethod) {
			// Worked mapping: index 0 gives method 0 with detection on, 1 gives method 1 on, 2
			// gives method 1 off, and 3 gives method 0 off.
			int selindex = m_cMethod.getSelectedIndex();
			// choice entries 1 and 2 both use method 1, all others method 0
			if (selindex == 1 || selindex == 2)
				m_pwSmooth.m_method = 1;
			else
				m_pwSmooth.m_method = 0;

			// entries above 1 switch off feature detection, storing its value
			if (selindex > 1 && m_pwSmooth.m_featureDetect.isEnabled()) {
				// The isEnabled guard saves values only on the first switch away. Moving from
				// entry 2 to 3 therefore cannot overwrite the stored value with Double.MAX_VALUE.
				m_storeFeatureDetect = m_pwSmooth.m_featureDetect.getValue();
				m_storeFeatureDetectBound = m_pwSmooth.m_featureDetect.getMax();
				// The bound is widened before the value is set, so the value Double.MAX_VALUE lies
				// inside the range.
				m_pwSmooth.m_featureDetect.setBounds(m_pwSmooth.m_featureDetect
						.getMin(), Double.MAX_VALUE);
				m_pwSmooth.m_featureDetect.setValue(Double.MAX_VALUE);
				m_pwSmooth.m_featureDetect.setEnabled(false);
			}
			if (selindex < 2 && !m_pwSmooth.m_featureDetect.isEnabled()) {
				// The stored bound is restored before the stored value, so the value fits the
				// range again.
				m_pwSmooth.m_featureDetect.setBounds(m_pwSmooth.m_featureDetect
						.getMin(), m_storeFeatureDetectBound);
				m_pwSmooth.m_featureDetect
						.setValue(m_storeFeatureDetect);
				m_pwSmooth.m_featureDetect.setEnabled(true);
			}
			// The method affects the displayed colors, so they are refreshed only while vertex
			// colors are shown.
			if( m_cVertexColors.getState()) {
				m_pwSmooth.updateColors();
				m_pwSmooth.m_geom.update(m_pwSmooth.m_geom);
			}
		} else if (o == m_cReduceRedraw) {
			if (m_cReduceRedraw.getState()) // only few redraws
				m_pwSmooth.m_numOfStepBetweenUpdates = m_numStepsBetweenUpdate;
			else
				// full redraw
				m_pwSmooth.m_numOfStepBetweenUpdates = 1;
		} else if (o == m_cKeepSelected)
			m_pwSmooth.m_bkeepSelected = m_cKeepSelected.getState();
		else if (o == m_cKeepBoundary) {
			// Boundary vertices are marked only when the box is turned on; unchecking leaves
			// existing marks and just clears the flag.
			if (m_cKeepBoundary.getState() == true)
				m_pwSmooth.m_geom.markBoundary();
			m_pwSmooth.m_bkeepBoundary = m_cKeepBoundary.getState();
		} else if (o == m_cStepFunc)
			m_pwSmooth.m_bStepFunc = m_cStepFunc.getState();
		else if (o == m_cImplicit)
			m_pwSmooth.m_bImplicit = m_cImplicit.getState();
		else if (o == m_cMassMatrix) {
			m_pwSmooth.m_bUseMassMatrix = m_cMassMatrix.getState();
			// The lumped-mass box is editable only while the mass matrix is used; its stored flag
			// keeps whatever value it had.
			m_cLumpedMass.setEnabled(m_pwSmooth.m_bUseMassMatrix);
		} else if (o == m_cLumpedMass)
			m_pwSmooth.m_bUseLumpedMass = m_cLumpedMass.getState();
		else if (o == m_cVertexColors) {
			m_pwSmooth.m_bshowVertCol = m_cVertexColors.getState();
			m_pwSmooth.updateColors();
			m_pwSmooth.m_geom.update(m_pwSmooth.m_geom);
		}
		else if (o == m_cOnlyRedGreen) {
			m_pwSmooth.m_bUseRedGreen = m_cOnlyRedGreen.getState();
			m_pwSmooth.updateColors();
			m_pwSmooth.m_geom.update(m_pwSmooth.m_geom);
		}
		else if (o == m_cShowVertices) {
			((PgPointSet) m_pwSmooth.m_geom).showVertexColors(m_cShowVertices.getState());
			((PgPointSet) m_pwSmooth.m_geom).showVertices(m_cShowVertices.getState());
			m_pwSmooth.m_geom.update(m_pwSmooth.m_geom);
		}
		else if (o == m_cElementColors) {
			// Element colors here are built from vertex colors, so turning them on also forces
			// vertex colors on and computes them if they were off.
			if( m_cElementColors.getState()) {
				if( !m_pwSmooth.m_bshowVertCol) {
					m_cVertexColors.setState(true);
					m_pwSmooth.m_bshowVertCol = true;
					m_pwSmooth.updateColors();
				}
				m_pwSmooth.m_geom.showElementColors(true);
				m_pwSmooth.m_geom.showElementFromVertexColors(true);
				m_pwSmooth.m_geom.showSmoothElementColors(true);
			} else {
				// Turning the box off restores the geometry's element-color setting saved in
				// setParent rather than forcing it off.
				m_pwSmooth.m_geom.showElementColors(this.m_bGeomShowsElementColors);
			    m_pwSmooth.m_geom.showElementFromVertexColors(false);
			    m_pwSmooth.m_geom.showSmoothElementColors(false);
			}
			m_pwSmooth.m_geom.update(m_pwSmooth.m_geom);
		}
		else if (o == m_cUpdateElementNormals) {
			m_pwSmooth.m_bUpdateElementNormals = m_cUpdateElementNormals.getState();
			// Normals are recomputed at once on every toggle, whether the box was turned on or
			// off.
			m_pwSmooth.m_geom.makeElementNormals();
			m_pwSmooth.m_geom.update(m_pwSmooth.m_geom);			
		}
		else if (o == m_cUpdateVertexNormals) {
			m_pwSmooth.m_bUpdateVertexNormals = m_cUpdateVertexNormals.getState();
			m_pwSmooth.m_geom.makeVertexNormals();
			m_pwSmooth.m_geom.update(m_pwSmooth.m_geom);			
		} else if (o == m_cShowGradient) {
			m_pwSmooth.m_bShowGradient = m_cShowGradient.getState();
			m_pwSmooth.m_geom.update(m_pwSmooth.m_geom);			
		} else if (o == m_cFlip) {
			m_pwSmooth.m_bFlip = m_cFlip.getState();
		}

		// Every item change ends by notifying the workshop, with its feature-detect slider as the
		// event.
		m_pwSmooth.update(m_pwSmooth.m_featureDetect);
	}
}
