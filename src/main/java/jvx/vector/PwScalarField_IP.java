/*
 * Builds and drives the scalar-field inspector, turning checkbox and choice events into flag
 * changes and recomputations on the PwScalarField workshop. The constructor calls init to build
 * the widgets. setParent then binds the workshop, fills the field list from its availability
 * flags, adds the slider inspectors and copies the workshop state into the widgets through update.
 * Afterwards itemStateChanged and actionPerformed write user changes back into the workshop's
 * public fields and call its update, color, gradient or chop methods. init must run before
 * setParent, because setParent fills the containers and choice that init creates.
 */
package jvx.vector;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.project.PgGeometry;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop_IP;

/**
 *  This class is the inspector panel of the scalar field workshop. 
 * It contains the display controls of the scalar field.
 *
 */
public class PwScalarField_IP extends PjWorkshop_IP
							  implements ItemListener {
	/**	Current workshop. 
	 */
	protected PwScalarField m_pjScalar;		// access to current workshop
	/**
	 * Lists only the available scalar fields, so a list position is not a field type;
	 * m_scalar_listIndex2type converts between them.
	 */
	protected Choice        m_cScalar; 	
	/**
	 * Maps a position in m_cScalar to a field type. For example, if only types 0, 3 and 5 are
	 * available, positions 0, 1 and 2 map to 0, 3 and 5.
	 */
	protected PiVector 		m_scalar_listIndex2type;

	/**
	 * Emptied in setParent; nothing else adds to it here.
	 */
	protected PsPanel 		m_pSlider;

	protected Checkbox		m_cShowGraph;
	protected Checkbox		m_cShowColor;

	protected Checkbox      m_cUseToalCurv;
	protected Checkbox		m_cShowGradient;

	/**
	 * Holds the chop checkbox and, after setParent, the inspectors of the chop minimum and
	 * maximum.
	 */
	protected PsPanel 		m_pChop;			
	protected Checkbox      m_cChopField; 

	/**
	 * Holds the coloring checkboxes and, after setParent, the inspectors of the color minimum and
	 * maximum.
	 */
	protected PsPanel 		m_pColor;			
	protected Checkbox      m_cAdjustColors;
	protected Checkbox      m_cNonLinColoring;
	protected Checkbox	    m_cUseGray;
	protected Checkbox      m_cUseAbsValue; 
	protected Checkbox      m_cSymmetricIntervals;
	protected Checkbox      m_cIgnoreOutliers;
	protected Checkbox      m_cShowVectorField;
	protected Checkbox      m_cInvertColor;
	
	
	/**	Flag if geometry shows element colors. 
	 */
	protected boolean 		m_bIsShowingElemColors;
	/**
	 * Handled in actionPerformed; init creates it and registers the listener but adds it to no
	 * panel.
	 */
	protected Button        m_bGet3dVf;
	
	/**	Cached class of this panel, compared in the constructor.
	 */
	static Class pwScalarFieldIPClass;
  /**
	* Default consructor.
	*/	
	public PwScalarField_IP() {
		super();
		// init runs here only when the object's class is exactly PwScalarField_IP, so a subclass
		// instance skips this call. The Class object is looked up once and cached in the static
		// field.
		if (getClass() == (pwScalarFieldIPClass == null 
			? (pwScalarFieldIPClass = classForName("jvx.vector.PwScalarField_IP"))
			: pwScalarFieldIPClass))
				init();
	}
  /**
	* Called to initialize the visual components.
	*/		
	public void init() {
		super.init();
		setTitle(PsConfig.getMessage(54519));
		Panel panel = new Panel();
		panel.setLayout(new GridLayout(1,2));
		panel.add(new Label(PsConfig.getMessage(54524)));
		m_cScalar = new Choice();
		m_cScalar.addItemListener(this);
		panel.add(m_cScalar);
		this.add(panel);

		// Holds no components after setParent, which empties it.
		m_pSlider = new PsPanel(); 
		add(m_pSlider);

		panel = new Panel();
		panel.setLayout(new GridLayout(3,2));

		m_cShowGraph = new Checkbox(PsConfig.getMessage(54525));
		m_cShowGraph.addItemListener(this);
        panel.add(m_cShowGraph);
		
		
		m_cUseAbsValue = new Checkbox(PsConfig.getMessage(54527));
		m_cUseAbsValue.addItemListener(this);
		panel.add(m_cUseAbsValue);

		
		m_cShowGradient = new Checkbox(PsConfig.getMessage(54526));
		m_cShowGradient.addItemListener(this);
		panel.add(m_cShowGradient);

		
		m_cShowVectorField = new Checkbox(PsConfig.getMessage(true,54000,"Compute Vector Field"));
		m_cShowVectorField.addItemListener(this);
		panel.add(m_cShowVectorField);
		
		
		m_cUseToalCurv= new Checkbox(PsConfig.getMessage(54528));
		m_cUseToalCurv.addItemListener(this);
		panel.add(m_cUseToalCurv);

		this.add(panel);
	
		// ---------------------------------------------------------------------
		// Coloring
		addLine(1);
		addSubTitle(PsConfig.getMessage(54529));
		m_pColor = new PsPanel();
		
		panel = new Panel();
		panel.setLayout(new GridLayout(4,2));

		m_cShowColor = new Checkbox(PsConfig.getMessage(54530));
		m_cShowColor.addItemListener(this);
		panel.add(m_cShowColor);
		
		m_cUseGray = new Checkbox(PsConfig.getMessage(54531));
		m_cUseGray.addItemListener(this);
		panel.add(m_cUseGray);

		m_cNonLinColoring = new Checkbox(PsConfig.getMessage(54533));
		m_cNonLinColoring.addItemListener(this);
		panel.add(m_cNonLinColoring);

		m_cSymmetricIntervals = new Checkbox(PsConfig.getMessage(true,54000,"Symmetric Color Interval"));
		m_cSymmetricIntervals.addItemListener(this);
		panel.add(m_cSymmetricIntervals);
		
		m_cAdjustColors = new Checkbox(PsConfig.getMessage(true,54000,"Auto Adjust Color Slider"));
		m_cAdjustColors.addItemListener(this);
		panel.add(m_cAdjustColors);

		m_cIgnoreOutliers = new Checkbox(PsConfig.getMessage(true,54000,"Ignore Outliers"));
		m_cIgnoreOutliers.addItemListener(this);
		panel.add(m_cIgnoreOutliers);
		m_cInvertColor = new Checkbox(PsConfig.getMessage(true,54000,"Invert Color"));
		m_cInvertColor.addItemListener(this);
		panel.add(m_cInvertColor);
		
		m_pColor.add(panel);

		this.add(m_pColor);

		
		// ---------------------------------------------------------------------
		// Chopping of field

		addLine(1);
		addSubTitle(PsConfig.getMessage(54534));
		m_pChop = new PsPanel();
		panel = new Panel();
		panel.setLayout(new GridLayout(1,2));

		m_cChopField = new Checkbox(PsConfig.getMessage(54534));
		m_cChopField.addItemListener(this);
		panel.add(m_cChopField);

		m_pChop.add(panel);
		add(m_pChop);
		
		m_bGet3dVf = new Button("Get 3d Vector Field");
		m_bGet3dVf.addActionListener(this);

		// Appends an empty panel after the chop section.
		add(new Panel());
	}
 	
	/**
	 *  Loads a class by name, rethrowing a missing class
	 *  as NoClassDefFoundError.
	 */
	static Class classForName(String name) {
			try {
				// Class.forName also initializes the class if it is not yet loaded.
				return (Class.forName(name));
			} // end of try
			catch (ClassNotFoundException e) {
				// Turns the checked exception into an Error, so the constructor expression needs
				// no throws clause.
				throw new NoClassDefFoundError(e.getMessage());
			} // end of catch
	}
	/**
	* Connects this panel with its workshop, fills the list of
	* available scalar fields and adds the color and chop inspectors.
	*/
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// The cast fails with ClassCastException if the parent is not a PwScalarField.
		m_pjScalar = (PwScalarField)parent;

		//------------- scalar fields -----------------
		m_cScalar.removeAll();
		// Sized to the 14 candidate types the loop checks, so every available type fits even when
		// all are available.
		m_scalar_listIndex2type = new PiVector(14);
		int j = 0;// next free index in the choice list
		// j counts only available fields, so after the loop it equals the number of entries in
		// m_cScalar.
		for (int i = 0; i < 14; i++) {
			if (m_pjScalar.m_bFieldAvailable[i]) {
				m_cScalar.add(m_pjScalar.m_scalarFieldName[i]);
				m_scalar_listIndex2type.m_data[j++] = i;
			}
		}
		
		// ---------------Puts the color and chop inspectors to the panels-------------
		m_pColor.add(m_pjScalar.m_colorMin.newInspector("_IP"));
		m_pColor.add(m_pjScalar.m_colorMax.newInspector("_IP"));
		m_pChop.add(m_pjScalar.m_chopMin.newInspector("_IP"));
		m_pChop.add(m_pjScalar.m_chopMax.newInspector("_IP"));

		// -------------- Update from workshop parameter ---------------
		m_pSlider.removeAll();

		// Saves whether the geometry showed element colors before this panel changes them. Turning
		// Show Color off restores this setting.
		m_bIsShowingElemColors = m_pjScalar.m_geom.isShowingElementColors();
		// Calls this panel's own update with the workshop as event, which copies every workshop
		// flag into the checkboxes.
		this.update(m_pjScalar);

		// If coloring is already on, the colors are computed and shown at once, and the geometry
		// is redrawn.
		if (m_pjScalar.m_bShowColor) {
			updateColor();
			m_pjScalar.m_geom.update(m_pjScalar.m_geom);
		}
		validate();
	}
    /**
	 * When the workshop calls update, the current state of the workshop is copied
	 * to its inspector panel.
	 */
	public boolean update(Object event) {

		if (event == m_pjScalar) {
			// Selects by name rather than position, because positions shift with the set of
			// available fields.
			m_cScalar.select(m_pjScalar.getScalarName(m_pjScalar.m_scalarType));

			// Without a scalar geometry the graph box is cleared rather than left in its old
			// state.
			if (m_pjScalar.m_scalar != null)
				PsPanel.setState(m_cShowGraph, ((PgGeometry)m_pjScalar.m_scalar).isVisible());
			else
				PsPanel.setState(m_cShowGraph, false);
			PsPanel.setState(m_cShowColor, 	 m_pjScalar.m_bShowColor);
			PsPanel.setState(m_cShowGradient, m_pjScalar.m_bShowGradient);
			PsPanel.setState(m_cShowVectorField, m_pjScalar.m_bShowVectorField);
			PsPanel.setState(m_cChopField, m_pjScalar.m_bChopField);
			PsPanel.setState(m_cUseToalCurv, m_pjScalar.m_bUseTotalCurv);
			PsPanel.setState(m_cAdjustColors, m_pjScalar.m_bAdjustColoring);
			PsPanel.setState(m_cNonLinColoring, m_pjScalar.m_bNonLinColoring);
			PsPanel.setState(m_cIgnoreOutliers, m_pjScalar.m_bIgnoreOutliersWhenColoring);
			PsPanel.setState(m_cUseGray, m_pjScalar.m_bUseGrayLevel);
			PsPanel.setState(m_cUseAbsValue, m_pjScalar.m_bUseAbsValue);
			PsPanel.setState(m_cInvertColor, m_pjScalar.m_bInvertColor);
			PsPanel.setState(m_cSymmetricIntervals, m_pjScalar.m_bUseSymmetricInterval);
			
			return true;
		} // end of if (event == m_pjScalar)
		else 
			return super.update(event);
	}
		
	/**
	 * Returns the notice of the inspector module.
	 * @return String message.
	 */
	public String getNotice() {
		return PsConfig.getMessage(true,54000,"Visualize and generate scalar fields as vector fields with dimension one. There are two visualization of a scalar field possible: 1. At every vertex of the geometry a vector is shown, that equals the vertex normal vector scaled by the value of the scalar field at that vertex. 2. Each vertex gets a color, ranging from white to red, according to the value of the scalar field at the vertex. Then the surface is colored by linear interpolation from the vertices to the triangles.");
	}

	/**
	 * Overwrite size of the widget to meet the needs of the dialog
	 */
	public Dimension getDialogSize() {
		return new Dimension(400, 600);
	}

  /**
	* Returns the selected buttons.
	*/	
	protected int getDialogButtons() {
    // ORs flag 8 into the buttons the superclass requests, keeping all of the superclass's bits.
    return (super.getDialogButtons() | 8);
  }
	/** 
	 * Does the color updates
	 */
	 
	 private void updateColor() {
		// The workshop recomputes the vertex colors first. The element colors are then hidden and
		// derived from those vertex colors, and shown again last, so the display uses the new
		// colors.
		m_pjScalar.updateColor();
		m_pjScalar.m_geom.showElementColors(false);		// clear the front face colors
		m_pjScalar.m_geom.showElementBackColor(false);
 		// show vertex colors or generate new ones
		m_pjScalar.m_geom.showElementFromVertexColors(true);
		m_pjScalar.m_geom.showElementColors(true);		// show the element colors
	 }	 
	 
  /**
	* Updates the display of current workshop.
	*/	
	public void itemStateChanged( ItemEvent evt ) {

		// Events that arrive before setParent binds a workshop are ignored.
		if (m_pjScalar == null) {
			return;
		}
		Object  mySource = evt.getSource();

		// Updates triggered by choice of user.
		if (mySource == m_cScalar ) {
			setTitle(PsConfig.getMessage(true,45000,"Scalar Field") + " " +  m_cScalar.getSelectedItem());
			// Converts the list position to the field type through the mapping built in setParent.
			int scalarType = m_scalar_listIndex2type.m_data[m_cScalar.getSelectedIndex()];
			m_pjScalar.setScalarType(scalarType);
			//----------- Handle outliers ---------------------------------------------
			if (scalarType == 4
				|| scalarType == 5
				|| scalarType == 6
				|| scalarType == 7
				|| scalarType == 8
				|| scalarType == 9
				|| scalarType == 10
				|| scalarType == 11
				|| scalarType == 12
				|| scalarType == 14) {
				m_pjScalar.m_bIgnoreOutliersWhenColoring = true;
			} else {
				if (scalarType != 13)
					m_pjScalar.m_bIgnoreOutliersWhenColoring = false;
			}
			
			// Called after the outlier flag is set, so the update runs with the new setting.
			m_pjScalar.update(m_pjScalar);
			return;
		} // end of if (mySource == m_cScalar)

		if (mySource == m_cUseToalCurv ) {
			m_pjScalar.m_bUseTotalCurv=m_cUseToalCurv.getState();
			m_pjScalar.update(m_pjScalar);
			return;
		} // end of if (mySource == m_cUseToalCurv)

		
		if (mySource == m_cShowGraph) {
			// Only the visibility of the scalar geometry changes; with no scalar geometry only the
			// redraw happens.
			if (m_pjScalar.m_scalar != null)
				((PgGeometry)m_pjScalar.m_scalar).setVisible(m_cShowGraph.getState());
			m_pjScalar.m_geom.update( m_pjScalar.m_geom);
			return;
		} // end of if (mySource == m_cShowGraph)

		if ( mySource == m_cShowGradient ) {
			m_pjScalar.m_bShowGradient = m_cShowGradient.getState();
			// The flag is set before updateGradient is called, so the recomputation sees the new
			// state.
			m_pjScalar.updateGradient();
			m_pjScalar.m_geom.update( m_pjScalar.m_geom );
			return;
		} // end of if (mySource == m_cShowGradient)

		if ( mySource == m_cShowVectorField ) {
			m_pjScalar.m_bShowVectorField = m_cShowVectorField.getState();
			m_pjScalar.update3dVectorField();
			m_pjScalar.m_geom.update( m_pjScalar.m_geom );
			return;
		} // end of if (mySource == m_cShowVectorField)
		
		if ( mySource == m_cShowColor ) {
			m_pjScalar.m_bShowColor = m_cShowColor.getState();
			if (m_pjScalar.m_bShowColor) {
				updateColor();
			} else {
				// Turning color off resets the colors and returns element-color display to the
				// state saved in setParent.
				m_pjScalar.resetColors();
				m_pjScalar.m_geom.showElementColors(m_bIsShowingElemColors);	
			}

			m_pjScalar.m_geom.update( m_pjScalar.m_geom );
			return;
		} // end of if (mySource == m_cShowColor )

		if ( mySource == m_cChopField ) {
			m_pjScalar.m_bChopField = m_cChopField.getState();
			// Turning chop on enables both chop sliders and refreshes their inspectors before the
			// field is chopped.
			if (m_pjScalar.m_bChopField) {
				m_pjScalar.m_chopMax.setEnabled(true);
				m_pjScalar.m_chopMin.setEnabled(true);
				m_pjScalar.m_chopMax.update(m_pjScalar.m_chopMax);
				m_pjScalar.m_chopMin.update(m_pjScalar.m_chopMin);
				
				m_pjScalar.chopField();
			} else {
				// The backup field is restored first. Absolute values are then taken again if
				// still selected, so they apply to the unchopped data, and colors and gradient are
				// recomputed.
				m_pjScalar.restoreField(m_pjScalar.m_backupField);
				if (m_pjScalar.m_bUseAbsValue)
					m_pjScalar.computeAbsField();
				if (m_pjScalar.m_bShowColor)
					m_pjScalar.updateColor();
				m_pjScalar.updateGradient();
				m_pjScalar.m_chopMax.setEnabled(false);
				m_pjScalar.m_chopMin.setEnabled(false);
				m_pjScalar.m_chopMax.update(m_pjScalar.m_chopMax);
				m_pjScalar.m_chopMin.update(m_pjScalar.m_chopMin);
			}
			m_pjScalar.m_geom.update( m_pjScalar.m_geom );
			return;
		} // end of if (mySource == m_cChopField )

		// Only turning the option on acts: the sliders are fitted and their inspectors refreshed.
		// Turning it off leaves the sliders where they are.
		if ( mySource == m_cAdjustColors ) {
			m_pjScalar.m_bAdjustColoring = m_cAdjustColors.getState();
			if (m_pjScalar.m_bAdjustColoring) {
				m_pjScalar.adjustColorSliders();
				m_pjScalar.m_colorMax.update(m_pjScalar.m_colorMax);
				m_pjScalar.m_colorMin.update(m_pjScalar.m_colorMin);
			} 
			return;
		} // end of if (mySource == m_cAdjustColors)
		
		if ( mySource == m_cNonLinColoring ) {
			m_pjScalar.m_bNonLinColoring = m_cNonLinColoring.getState();
			m_pjScalar.updateColor();
			m_pjScalar.m_geom.update( m_pjScalar.m_geom );
			return;
		} // end of if (mySource == m_cNonLinColoring )

		if ( mySource == m_cIgnoreOutliers ) {
			m_pjScalar.m_bIgnoreOutliersWhenColoring = m_cIgnoreOutliers.getState();
			// The sliders are refitted before recoloring, so the colors use the new range.
			m_pjScalar.adjustColorSliders();
			m_pjScalar.updateColor();
			m_pjScalar.m_geom.update( m_pjScalar.m_geom );
			return;
		} // end of if (mySource == m_cIgnoreOutliers )

		if ( mySource == m_cUseGray ) {
			m_pjScalar.m_bUseGrayLevel = m_cUseGray.getState();
			m_pjScalar.updateColor();
			m_pjScalar.m_geom.update( m_pjScalar.m_geom );
			return;
		} // end of if (mySource == m_cUseGray)
		
		if ( mySource == m_cUseAbsValue ) {
			m_pjScalar.m_bUseAbsValue = m_cUseAbsValue.getState();
			// Turning absolute value off restores the backup and chops again if chop is on. The
			// restored field thereby keeps its chopping.
			if (m_pjScalar.m_bUseAbsValue) {
				m_pjScalar.computeAbsField();  
			} else {
				m_pjScalar.restoreField(m_pjScalar.m_backupField);
				if (m_pjScalar.m_bChopField)
					m_pjScalar.chopField();
			}
			m_pjScalar.update(m_pjScalar);
			return;
		} // end of if (mySource == m_cUseAbsValue)
		
		if ( mySource == m_cSymmetricIntervals ) {
			m_pjScalar.m_bUseSymmetricInterval = m_cSymmetricIntervals.getState();
			// Turning symmetry on symmetrizes the sliders and recolors. Turning it off refits them
			// only under auto-adjust, and it neither recolors nor redraws.
			if (m_pjScalar.m_bUseSymmetricInterval) {
				m_pjScalar.symmetrizeColorSliders();
				m_pjScalar.m_colorMax.update(m_pjScalar.m_colorMax);
				m_pjScalar.m_colorMin.update(m_pjScalar.m_colorMin);
				m_pjScalar.updateColor();
				m_pjScalar.m_geom.update( m_pjScalar.m_geom );
			} else {
				if (m_pjScalar.m_bAdjustColoring) {
					m_pjScalar.adjustColorSliders();
					m_pjScalar.m_colorMax.update(m_pjScalar.m_colorMax);
					m_pjScalar.m_colorMin.update(m_pjScalar.m_colorMin);
				}
			}
			return;
		} // end of if (mySource == m_cSymmetricIntervals)
		
		if ( mySource == m_cInvertColor ) {
			m_pjScalar.m_bInvertColor = m_cInvertColor.getState();
			m_pjScalar.updateColor();
			m_pjScalar.m_geom.update(m_pjScalar.m_geom);
			return;
		} // end of if (mySource == m_cInvertColor)
		
		
	} // end of ItemStateChanged(ItemEvent)
 	/** 
	* Called from a component of this inspector on user interaction.
	*/
	public void actionPerformed(ActionEvent evt){

		if (evt.getSource() == m_bGet3dVf) {
			// Casts the geometry to PgPointSet. It adds the vector field computed with the
			// workshop's offset, selects the new field by the index the add returned, and redraws.
			int index = ((PgPointSet)m_pjScalar.m_geom).addVectorField(
						m_pjScalar.computer3dVectorField(m_pjScalar.m_offsetVectorField));
			((PgPointSet)m_pjScalar.m_geom).selectVectorField( 
						((PgPointSet)m_pjScalar.m_geom).getVectorField(index));
			m_pjScalar.m_geom.update(m_pjScalar.m_geom);
			return;
		}
		
		// Any other action source goes to the superclass handler.
		super.actionPerformed(evt);
		return;
	}
} // end of class PwScalarField_IP
