/*
 * Control panel for a PgSurfaceOfRotation. init builds a two-by-two checkbox grid and an empty
 * slider area; setParent binds the surface and fills that area with inspectors for its angle,
 * angle offset and discretization, so init must run first. update copies the surface's flags into
 * the checkboxes, and itemStateChanged writes a toggled box back to the surface and triggers a
 * refresh.
 */
package jvx.surface;

import java.awt.Checkbox;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import jv.geom.PgPolygon;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMultiLineLabel;
import jv.project.PvDisplayIf;

/**
* Provides info for Surface Of Rotation construction
*/

public class PgSurfaceOfRotation_CP extends PsPanel implements ItemListener {

	/**
	 * Set only in setParent by casting the parent, so the parent must be a PgSurfaceOfRotation;
	 * while null, update warns and itemStateChanged does nothing.
	 */
	protected PgSurfaceOfRotation	m_surface;
	protected Checkbox			m_cShowMeridian;
	protected Checkbox			m_cConstrainXZ;
	protected Checkbox			m_cCloseTop;
	protected Checkbox			m_cCloseBottom;
	protected PsPanel			m_pSlider;
/**
* Constructor for PgSurfaceOfRotation_CP.
*/
public PgSurfaceOfRotation_CP() {
	// must do init when called from derived class
	if(getClass() == PgSurfaceOfRotation_CP.class)
		init();
}
/**
* Initialisation of the panel.
*/
public void init() {
	super.init();
	setInsetSize(4);
	setBorderType(1);
	addSubTitle("Surface of Rotation");

	PsPanel text = new PsPanel();
	text.setInsetSize(5);
	String txt = PsConfig.getMessage(54508);
	text.add(new PsMultiLineLabel(txt));
	add(text);

	addSubTitle(PsConfig.getMessage(54509));
	PsPanel bPanel = new PsPanel(new GridLayout(2,2));
	bPanel.setInsetSize(5);
	add(bPanel);

	m_cShowMeridian = new Checkbox(PsConfig.getMessage(54510));
	m_cShowMeridian.addItemListener(this);
	bPanel.add(m_cShowMeridian);

	m_cConstrainXZ = new Checkbox(PsConfig.getMessage(54511));
	m_cConstrainXZ.addItemListener(this);
	bPanel.add(m_cConstrainXZ);

	m_cCloseTop = new Checkbox(PsConfig.getMessage(54512));
	m_cCloseTop.addItemListener(this);
	// Created disabled, so the user cannot toggle them, yet update still mirrors the surface's
	// close flags into them.
	m_cCloseTop.setEnabled(false);
	bPanel.add(m_cCloseTop);

	m_cCloseBottom = new Checkbox(PsConfig.getMessage(54513));
	m_cCloseBottom.addItemListener(this);
	m_cCloseBottom.setEnabled(false);
	bPanel.add(m_cCloseBottom);

	// Three rows, one for each inspector added in setParent.
	m_pSlider = new PsPanel(new GridLayout(3,1));
	add(m_pSlider);
}
/**
* Set parent of panel and show parameters for the surface construction.
 * @param parent jv.object.PsUpdateIf  parent object.
*/
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	m_surface = (PgSurfaceOfRotation)parent;
	// Clearing first means a repeated setParent replaces the three inspectors instead of appending
	// more.
	m_pSlider.removeAll();
	m_pSlider.add(m_surface.m_angle			.newInspector("_IP"));
	m_pSlider.add(m_surface.m_angleOffset	.newInspector("_IP"));
	m_pSlider.add(m_surface.m_discr			.newInspector("_IP"));
}
/**
* Listens to updates in geometry classes.
* This is called when broadcaster sends update(child) message.
* @param child java.lang.Object  broadcasting object.
*/
public boolean update(Object child) {
	if(m_surface == null) {
		PsDebug.warning("missing parmSurface");
		return true;
	}
	// Only a broadcast from the surface itself refreshes the checkboxes; any other sender goes to
	// the superclass.
	if(child == m_surface) {
		setTitle(PsConfig.getMessage(51054)+" "+m_surface.getName());
		PsPanel.setState(m_cShowMeridian, m_surface.isShowingMeridian());
		PsPanel.setState(m_cConstrainXZ, m_surface.m_bConstrainMeridianXZ);
		PsPanel.setState(m_cCloseTop, m_surface.isEnabledCloseTop());
		PsPanel.setState(m_cCloseBottom, m_surface.isEnabledCloseBottom());
		return true;
	}			
	return super.update(child);		
}
/**
* Handles state changes of the checkboxes.
* @param evt java.awt.event.ItemEvent  broadcasting event.
*/
public void itemStateChanged(ItemEvent evt) {
	if(m_surface == null) return;
	Object source = evt.getSource();
	if(source == m_cCloseTop) {
		m_surface.setEnabledCloseTop(m_cCloseTop.getState());
		// The surface handles update of itself by calling m_meridian.update(m_meridian).
		m_surface.update(m_surface);
	} else if(source == m_cCloseBottom) {
		m_surface.setEnabledCloseBottom(m_cCloseBottom.getState());
		m_surface.update(m_surface);
	} else if(source == m_cConstrainXZ) {
		// Written straight to the field; when true, the surface zeroes the Y entry of each
		// meridian vertex on its next meridian update.
		m_surface.m_bConstrainMeridianXZ = m_cConstrainXZ.getState();
		m_surface.update(m_surface);
	} else if(source == m_cShowMeridian) {
		PgPolygon pol = m_surface.getMeridian();
		boolean flag= m_cShowMeridian.getState();
		m_surface.setShowingMeridian(flag);
		// Each display of the surface gets the meridian added and selected when shown, or removed
		// when hidden.
		m_surface.m_meridian.setVisible(flag);
		Enumeration displays = m_surface.getDisplays();
		while(displays != null && displays.hasMoreElements()) {
			PvDisplayIf disp = (PvDisplayIf)displays.nextElement();
			if(flag) {
				disp.addGeometry(pol);
				if(m_cShowMeridian.getState())
					disp.selectGeometry(pol);
			} else
				disp.removeGeometry(pol);
		}
		pol.update(pol);
	}
}
}
