/*
 * Builds the dialog panel for a mesh-cleaning workshop. Once a PwCleanMesh parent is set, it shows
 * two radio boxes (the selected geometry, or a merge of the visible geometries), the inspectors of
 * the workshop's task parameters, and a Clean button. The radio choice is written into the
 * workshop's m_mergeVisible state, and the button calls the workshop's start().
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

public class PwCleanMesh_IP extends PjWorkshop_IP implements ItemListener {
	/** Reference to workshop. */
    protected PwCleanMesh 	m_pwMeshCleaner=null;

	private Button m_startButton;
	private Checkbox m_actualGeomBox;
	private Checkbox m_visibleGeomBox;
	
public PwCleanMesh_IP()
{
	if (this.getClass() == PwCleanMesh_IP.class)
		init();
}
/** Init - called immediately after the constructor 
 */
public void init() {
	super.init();

}
public Dimension getDialogSize() {
	return new Dimension( 400, 430);
}
/**
 * Sets the Parent of the Interaction panel and builds the layout.
 */
public void setParent( PsUpdateIf parent) {
	// A null or wrongly typed parent returns before super.setParent, so the panel keeps its
	// earlier parent and layout.
	if (parent == null)
		return;
	// Test if the parent is of correct type
	if (!(parent instanceof PwCleanMesh)) {
		PsDebug.warning("Parent has to be of type PwCleanMesh");
		return;
	}
	super.setParent( parent);
	m_pwMeshCleaner = (PwCleanMesh)parent;
	// makeLayout reads m_pwMeshCleaner, so it has to run after that field is assigned.
	makeLayout();
}
public void makeLayout() {
	// Clearing first lets a repeated setParent rebuild the panel instead of adding a second copy
	// of every component.
	removeAll();
	addTitle("Clean mesh");
	
	addSubTitle("Choose source geometries");
	CheckboxGroup grp = new CheckboxGroup();
	// The initial selection mirrors the workshop flag, and grp makes the two boxes mutually
	// exclusive.
	boolean bShowBox = m_pwMeshCleaner.m_mergeVisible.getState();
	Panel p = new Panel( new GridLayout( 1,2));
	p.add(m_actualGeomBox = new Checkbox("Selected geometry", !bShowBox, grp));
	m_actualGeomBox.addItemListener(this);
	p.add(m_visibleGeomBox = new Checkbox("Visible geometries (merge)", bShowBox, grp));
	m_visibleGeomBox.addItemListener(this);
	add(p);
	
	addLine(1);
	addSubTitle("Perform the following tasks (in this order):");
	add(((PsObject)m_pwMeshCleaner.m_identifyVertices).assureInspector("Info", "_IP"));
	add(((PsObject)m_pwMeshCleaner.m_triangulate).assureInspector("Info", "_IP"));
	add(((PsObject)m_pwMeshCleaner.m_removeDegeneratedElements).assureInspector("Info", "_IP"));
	add(((PsObject)m_pwMeshCleaner.m_removeDuplicateElements).assureInspector("Info", "_IP"));
	add(((PsObject)m_pwMeshCleaner.m_removeUnusedVertices).assureInspector("Info", "_IP"));
	add(((PsObject)m_pwMeshCleaner.m_makeManifold).assureInspector("Info", "_IP"));
	add(((PsObject)m_pwMeshCleaner.m_splitToComponents).assureInspector("Info", "_IP"));
	add(new Label("Remove components with less elements than:"));
	add(((PsObject)m_pwMeshCleaner.m_removeSmallComponents).assureInspector("Info", "_IP"));
	p = new Panel();
	p.add(m_startButton = new Button("Clean"));
	// Clicks arrive in actionPerformed, which handles only this button and passes any other source
	// to the superclass.
	m_startButton.addActionListener(this);
	this.add(p);
	

}
/** 
 * Update gui components with actual values from object.
 * @param 	geom 	object containing changes.
 */
public boolean update( Object geom) {
	// Before a parent is set, updates are accepted without being passed to the superclass.
	if (m_pwMeshCleaner == null) return true;
	if (geom == m_pwMeshCleaner) {
		
		return true;
	}
	return super.update( geom);
}
/**
 * Action listener method.
 * @param 	ae 	ActionEvent to be handled.
 */
public void actionPerformed( ActionEvent ae) {
	if (m_pwMeshCleaner == null) return;
	Object src = ae.getSource();
	if (src == m_startButton) {
		m_pwMeshCleaner.start();
	} else {
		super.actionPerformed( ae);
	}
}
/** 
 * Implementation of ItemListener interface
 * @param e the item event to be handled
 */
public void itemStateChanged( ItemEvent e) {
	Object l = e.getSource();
	if (l == m_actualGeomBox || l == m_visibleGeomBox) {
		// Because both boxes share one group, the visible box's state alone encodes the choice:
		// true means merge.
		m_pwMeshCleaner.m_mergeVisible.setState(m_visibleGeomBox.getState());
	} 
}

	static Class class$ (String name) {
		try  {
			return Class.forName( name);
		} catch( ClassNotFoundException e) {
			throw new NoClassDefFoundError( e.getMessage());
		}
	}

}
