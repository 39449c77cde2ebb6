/*
 * Builds the inspector for a transform workshop and keeps it in step with the workshop's flags. A
 * row of checkboxes picks the scope: three exclusive choices plus an independent selected-vertices
 * switch. A tab panel holds the Geometry and Function tabs, and adds Texture and Vector Field tabs
 * only when the geometry has such data. init creates the fixed controls. setParent fills the tabs
 * from the workshop's geometry, inspectors and function. itemStateChanged writes checkbox states
 * into the workshop's fields, and update copies those fields back onto the checkboxes when the
 * workshop changes.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsTabPanel;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;

import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_IP;

public class PwTransform_IP extends PjWorkshop_IP implements ItemListener {
//==================================================================
// Variables
//==================================================================
/**
* Associated client workshop.
*/
protected PwTransform m_ws;

/**
* Panel for center and rotation objects.
*/
protected PsPanel m_geomPanel;

/**
* Slider panel.
*/
protected PsPanel m_pSliderPanel;

/**
* Check boxes.
*/
protected Checkbox m_cActualGeometry;
/**
 * Together with m_cActualGeometry and m_cWholeScene it forms one radio group, so exactly one of
 * the three is selected.
 */
protected Checkbox m_cSelectedGeometriesOnly;
protected Checkbox m_cWholeScene;
/**
 * This box is in no group and toggles on its own, independent of the scope choice.
 */
protected Checkbox m_cSelectedVerticesOnly;
protected Checkbox m_cRotateBaryCenter;
protected Checkbox m_cRotatePoint;
/**
 * Holds the rotation-centre pair; it is created only in setParent and only for 2D or 3D geometry,
 * so both rotation checkboxes stay null otherwise.
 */
protected CheckboxGroup m_cbg;

/**
* Panel for functions.
*/
protected PsPanel m_funPanel;
protected PsPanel m_pFunButtons;
/**
* Buttons.
*/
protected Button m_bEvaluate;

/**
* Panel for textures.
*/
protected PsPanel m_texPanel;

/**
* Tabpanel.
*/
protected PsTabPanel m_tabPanel;

/**
 * Panel for vector fields.
 */
private PsPanel m_vecFieldPanel;
//==================================================================
// Methods
//==================================================================
/**
* Constructor 
*/
public PwTransform_IP()
{
	super();
	// Runs init only for this exact class, so a subclass that calls init itself does not build the
	// controls twice.
	if (this.getClass() == PwTransform_IP.class)
		init();
}

/**
* Initialize dialog.
*/
public void init()
{
	super.init();
	
	this.setTitle(PsConfig.getMessage(54387));

	// constructor stuff panel.
	Container checkPanel = new Panel(new GridLayout(2,2));
	// The group is local because only the three scope boxes join it; the default selection is the
	// actual-geometry box.
	CheckboxGroup cbg = new CheckboxGroup();
	m_cActualGeometry = new Checkbox(PsConfig.getMessage(true,54000,"Selected geometry"),cbg,true);
	m_cActualGeometry.addItemListener(this);
	checkPanel.add(m_cActualGeometry);
	m_cSelectedGeometriesOnly = new Checkbox(PsConfig.getMessage(true,54000,"Visible geometries"),cbg,false);
	m_cSelectedGeometriesOnly.addItemListener(this);
	checkPanel.add(m_cSelectedGeometriesOnly);
	m_cWholeScene = new Checkbox(PsConfig.getMessage(54472),cbg,false);
	m_cWholeScene.addItemListener(this);
	checkPanel.add(m_cWholeScene);
	m_cSelectedVerticesOnly = new Checkbox(PsConfig.getMessage(54473));
	m_cSelectedVerticesOnly.addItemListener(this);
	checkPanel.add(m_cSelectedVerticesOnly);
	this.add(checkPanel);

	m_tabPanel = new PsTabPanel();
	this.add(m_tabPanel);
	
	m_geomPanel =  new PsPanel( );
	m_tabPanel.addPanel("Geometry", m_geomPanel );

	m_funPanel = new PsPanel( );
	
	// The Evaluate button lives in its own panel, which is attached to m_funPanel only in
	// setParent and only when the workshop has a function.
	m_pFunButtons = new PsPanel(new FlowLayout());
	m_bEvaluate = new Button(PsConfig.getMessage(true,54000,"Evaluate"));
	m_bEvaluate.addActionListener(this);
	m_pFunButtons.add(m_bEvaluate);
	m_tabPanel.addPanel( "Function", m_funPanel);
}
//------------------------------------------------------------------
public String getNotice() {
	return PsConfig.getMessage(54391);
}
//------------------------------------------------------------------
public Dimension getDialogSize() {
	return new Dimension(400, 650);
}
//------------------------------------------------------------------
protected int getDialogButtons() {
	return super.getDialogButtons() | 8;
}
//------------------------------------------------------------------
/**
 * Link workshop to interface panel.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	// The parent must be a PwTransform, or this cast throws; every later step reads its fields.
	m_ws = (PwTransform)parent;

	int i;
	PgPointSet geom = m_ws.m_geom;

	// build panel for vectors and matrices:
	// first, remove all elements from panel.
	m_geomPanel.removeAll();
	// add center vector if dim. is 2 or 3.
	if (geom != null && ((geom.getDimOfVertices() == 2) || (geom.getDimOfVertices() == 3))) {
		Container checkPanel = new Panel(new GridLayout(1,2));
		m_cbg = new CheckboxGroup();
		m_cRotateBaryCenter = new Checkbox(PsConfig.getMessage(54474),m_cbg,m_ws.m_bUseBaryCenterOfGeom);
		m_cRotatePoint = new Checkbox(PsConfig.getMessage(54475),m_cbg,!m_ws.m_bUseBaryCenterOfGeom);
		m_cRotateBaryCenter.addItemListener(this);
		m_cRotatePoint.addItemListener(this);
		checkPanel.add(m_cRotatePoint);
		checkPanel.add(m_cRotateBaryCenter);
		m_geomPanel.add(checkPanel);
		m_geomPanel.add(m_ws.m_center_IP);
		m_ws.m_center_IP.setEnabled(!m_ws.m_bUseBaryCenterOfGeom);
	} 
		
	// add scale linear operator.
	m_geomPanel.addSubTitle(PsConfig.getMessage(54388));

	m_geomPanel.add(m_ws.m_scaleAll.newInspector("_IP"));
	if( geom != null) {
		// One scale inspector and, below, one translation inspector are added per vertex
		// coordinate; for 3D vertices that is m_scale[0..2] and m_trans[0..2], so these arrays
		// need at least that many entries.
		for (i = 0; i < geom.getDimOfVertices(); i++)
			m_geomPanel.add(m_ws.m_scale[i].newInspector("_IP"));
	}

	// add translation vector.
	m_geomPanel.addSubTitle(PsConfig.getMessage(54389));
	if(geom != null) {
		for (i = 0; i < geom.getDimOfVertices(); i++)
			m_geomPanel.add(m_ws.m_trans[i].newInspector("_IP"));
	}
	// add rotate vector.
	if( geom != null && m_ws.m_rotate.length > 0) {
		m_geomPanel.addSubTitle(PsConfig.getMessage(54390));
		for (i = 0; i < m_ws.m_rotate.length; i++)
			m_geomPanel.add(m_ws.m_rotate[i].newInspector("_IP"));
	}
	// build panel for function:
	PuFunction fun = m_ws.m_function;
	if (fun != null) {
		// The function tab is cleared and refilled only when a function exists; with a null
		// function it keeps whatever it held before.
		m_funPanel.removeAll();
		PsPanel funInspector = fun.newInspector("_IP");
		// build sub panel for auxiliary data.
		Enumeration parameters = fun.getParameters( );
		if (parameters != null) {
			// Each parameter object gets its own inspector under a single subtitle, in the order
			// the enumeration returns them.
			funInspector.addSubTitle( "Global Parameter");
			while(parameters.hasMoreElements())
				funInspector.add(((PsObject)parameters.nextElement()).newInspector("_IP"));
		}
		m_funPanel.add( funInspector);
		m_funPanel.add(m_pFunButtons);
		m_funPanel.validate();
	}

	// Build texture panel
	// Design constraint: We assume that the geometry will not be set to null
	// again and only one actual geometry is set per time !
	// In setParent() do nothing is statet of setting the geometry to null 
	// m_ws.m_geom = null!
	if (geom != null)
	if( geom.hasVertexTextures() || 
		(geom instanceof PgElementSet && ((PgElementSet)geom).hasElementTextures())) {
		// A new texture panel is made and added as a tab on every call with textured geometry. It
		// uses fixed counts: two scale, two translation and one rotation inspector.
		m_texPanel = new PsPanel();
		m_texPanel.add(m_ws.m_centerTex_IP);
		m_texPanel.addSubTitle(PsConfig.getMessage(54388));
		m_texPanel.add(m_ws.m_scaleAllTex.newInspector("_IP"));
		for (i = 0; i < 2; i++)
			m_texPanel.add(m_ws.m_scaleTex[i].newInspector("_IP"));
		m_texPanel.addSubTitle(PsConfig.getMessage(54389));
		for (i = 0; i < 2; i++)
			m_texPanel.add(m_ws.m_transTex[i].newInspector("_IP"));
		m_texPanel.addSubTitle(PsConfig.getMessage(54390));
		for (i = 0; i < 1; i++)
			m_texPanel.add(m_ws.m_rotateTex[i].newInspector("_IP"));
		m_tabPanel.addPanel("Texture", m_texPanel);
	}

	// if rotation center is a point manage its display in the display of the
	// actual selected geometry.
	if (!m_ws.m_bUseBaryCenterOfGeom) {
		// When rotating about a chosen point, that point is shown in the workshop's display so it
		// can be seen; this is skipped if there is no display.
		PvDisplayIf display = m_ws.getDisplay();
		if (display != null)
			display.addGeometry(m_ws.m_pCenter);
	}

	// Add vector field panel.
	if( geom != null && geom.getNumVectorFields() > 0) {
		m_vecFieldPanel = new PsPanel();
		m_vecFieldPanel.add( new Label( "Works only on selected vector field !"));
		m_vecFieldPanel.add( m_ws.m_scaleVectorFields.getInfoPanel());
		m_vecFieldPanel.add( m_ws.m_rotateVectorFields.getInfoPanel());
		m_tabPanel.addPanel("Vector Field", m_vecFieldPanel);
	}
	// The panel is laid out again so that controls added or removed above take effect.
	validate();
}
//------------------------------------------------------------------
/**
* Callback method for object changes.
*/
public boolean update(Object event) {
	// Before setParent links a workshop there is nothing to sync, so the event counts as handled.
	if (m_ws == null)
		return true;
	if (event == m_ws) {
		// The actual-geometry box is selected exactly when neither of the other two scope flags is
		// set, which matches the three-way radio group.
		PsPanel.setState(m_cActualGeometry, !m_ws.m_bSelectedGeometriesOnly && !m_ws.m_bWholeScene);
		PsPanel.setState(m_cSelectedGeometriesOnly, m_ws.m_bSelectedGeometriesOnly);
		PsPanel.setState(m_cWholeScene, m_ws.m_bWholeScene);
		PsPanel.setState(m_cSelectedVerticesOnly, m_ws.m_bSelectedVerticesOnly);
		// The rotation checkboxes exist only if setParent built them, hence the null checks.
		if (m_cRotateBaryCenter != null)
			m_cRotateBaryCenter.setState(m_ws.m_bUseBaryCenterOfGeom);
		if (m_cRotatePoint != null)
			m_cRotatePoint.setState(!m_ws.m_bUseBaryCenterOfGeom);
		m_ws.m_center_IP.setEnabled(!m_ws.m_bUseBaryCenterOfGeom);
		return true;
	}
	// Events from any object other than the workshop go to the superclass.
	return super.update(event);
}
//------------------------------------------------------------------
/**
* Event handling method.
*/
public void actionPerformed(ActionEvent e) {
	if (m_ws == null)
		return;
	if (e.getSource() == m_bEvaluate) {
			// Evaluate passes the function object to the workshop's update, which is how the
			// workshop learns to apply it.
			m_ws. update( m_ws. m_function);	
	} else {
		super.actionPerformed(e);
	}
}
//------------------------------------------------------------------
public void itemStateChanged(ItemEvent e) {
	Object source = e.getSource();
	if ((source == m_cActualGeometry) || (source == m_cSelectedGeometriesOnly)
		|| (source == m_cWholeScene)) {
		// Only the two non-default boxes are read; the actual-geometry choice is stored as both
		// flags being false.
		m_ws.m_bSelectedGeometriesOnly = m_cSelectedGeometriesOnly.getState();
		m_ws.m_bWholeScene = m_cWholeScene.getState();
	} else if (source == m_cSelectedVerticesOnly)
		m_ws.m_bSelectedVerticesOnly = m_cSelectedVerticesOnly.getState();
	else if (source == m_cRotateBaryCenter) {
		// Switching to the barycenter disables the center inspector and removes the center point
		// from the display, but only if it is shown there.
		m_ws.m_bUseBaryCenterOfGeom = m_cRotateBaryCenter.getState();
		m_ws.m_center_IP.setEnabled(!m_ws.m_bUseBaryCenterOfGeom);
		PvDisplayIf display = m_ws.getDisplay();
		if ( display != null && m_ws.m_pCenter.hasDisplay(display)) {
			display.removeGeometry(m_ws.m_pCenter);
			display.update(display);
		}
	} else if (source == m_cRotatePoint) {
		// Switching to an explicit point enables the center inspector and adds the center point to
		// the display, then redraws.
		m_ws.m_bUseBaryCenterOfGeom = !m_cRotatePoint.getState();
		m_ws.m_center_IP.setEnabled(!m_ws.m_bUseBaryCenterOfGeom);
		PvDisplayIf display = m_ws.getDisplay();
		if ( display != null) {
			display.addGeometry(m_ws.m_pCenter);
			display.update(display);
		}
	}
}
}
