/*
 * Builds the inspector panel for a topology workshop: one column of seven buttons, each of which
 * runs a static PwTopology operation on the workshop's current geometry. Pressing a button either
 * changes that geometry in place and redraws it, or makes a new polygon set from it and adds the
 * set to every display that shows the geometry. The polygon-set buttons share one pipeline: a
 * per-vertex neighbourhood array is computed first and then passed to each later step. The
 * workshop must be linked through setParent before any button event, since every handler reads the
 * geometry from it.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsUpdateIf;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_IP;

public class PwTopology_IP extends PjWorkshop_IP {
//==================================================================
// Variables
//==================================================================
/**
* Associated client workshop.
*/
protected PwTopology m_topology;
/**
* Cut polygon buttons
*/
protected Button m_bCut;
protected Button m_bCutLoops;
protected Button m_bGetPolygonSet;
protected Button m_bGetGoodPolygonSet;
protected Button m_bGetLoopPolygonSet;
protected Button m_bGetGoodLoopPolygonSet;

protected Button m_bTestElementStrips;

//==================================================================
// Methods
//==================================================================
public PwTopology_IP() {
super();
// Only the exact class runs init here, so a subclass that calls init from its own constructor does
// not build the buttons twice.
if (this.getClass() == PwTopology_IP.class)
init();
}
//------------------------------------------------------------------
public void init() {
super.init();
// constructor stuff panel.
Container workPanel = new Panel(new GridLayout(7,1));
//-----------------
//	Cut buttons
//-----------------
//Buttons to add
m_bCut = new Button(PsConfig.getMessage(54200));
m_bCut.addActionListener(this);
workPanel.add(m_bCut);

m_bCutLoops = new Button(PsConfig.getMessage(54201));
m_bCutLoops.addActionListener(this);
workPanel.add(m_bCutLoops);

m_bGetPolygonSet = new Button(PsConfig.getMessage(54202));
m_bGetPolygonSet.addActionListener(this);
workPanel.add(m_bGetPolygonSet);

m_bGetGoodPolygonSet = new Button(PsConfig.getMessage(54203));
m_bGetGoodPolygonSet.addActionListener(this);
workPanel.add(m_bGetGoodPolygonSet);

m_bGetLoopPolygonSet = new Button(PsConfig.getMessage(54204));
m_bGetLoopPolygonSet.addActionListener(this);
workPanel.add(m_bGetLoopPolygonSet);

m_bGetGoodLoopPolygonSet = new Button(PsConfig.getMessage(54205));
m_bGetGoodLoopPolygonSet.addActionListener(this);
workPanel.add(m_bGetGoodLoopPolygonSet);

m_bTestElementStrips = new Button(PsConfig.getMessage(54206));
m_bTestElementStrips.addActionListener(this);
workPanel.add(m_bTestElementStrips);

// The seven buttons fill the 7x1 grid in the order they are added, and all of them report to
// actionPerformed.
add(workPanel);
}
//------------------------------------------------------------------
public String getNotice() {
	return PsConfig.getMessage(58047);
}
//------------------------------------------------------------------
public Dimension getDialogSize() {
	return new Dimension(400, 350);
}
//------------------------------------------------------------------
protected int getDialogButtons() {
	// Adds one flag bit to the dialog buttons the superclass already requests, and keeps the
	// superclass bits.
	return super.getDialogButtons() | 8;
}
//------------------------------------------------------------------
/**
 * Link workshop to interface panel.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	// The parent must be a PwTopology, or this cast throws; actionPerformed depends on m_topology
	// being set here.
	m_topology = (PwTopology)parent;
}
//------------------------------------------------------------------
/**
 * Event handling method.
 */
public void actionPerformed(ActionEvent e) {
	// The geometry is fetched again on every event, so the buttons act on whatever geometry the
	// workshop holds at that moment. Every branch casts it to PgElementSet, so any other geometry
	// type throws a ClassCastException.
	Object source = e.getSource();
	// get actual geometry
	PgGeometry geom = m_topology.getGeometry();
	if (source == m_bCut){
		PwTopology.makeBndPolygonLoop((PgElementSet)geom);
		// The cut changes the element set itself, so only the geometry needs an update to redraw.
		geom.update(geom);
	}else if(source == m_bCutLoops){
		PwTopology.makeBndPolygonLoopWithoutEnds((PgElementSet)geom);
		geom.update(geom);
	}else if(source == m_bGetPolygonSet){
		// The neighbourhood array is computed once and reused by getLoopPolygonSet and by any
		// later step, so all of them see the same vertex data.
		PiVector[]pointOrigins=PwTopology.getStarNeighbourhood((PgElementSet)geom);
		PgPolygonSet polygons=PwTopology.getLoopPolygonSet((PgElementSet)geom,pointOrigins);
		polygons.setName(PsConfig.getMessage(45048)+" "+geom.getName());
		// Unused vertices are dropped only after the set is built, and in the other branches only
		// after all edits to it.
		polygons.removeUnusedVertices();
		Vector displayList=geom.getDisplayList();
		int nbDisplays=displayList.size();
		// The new set is added to and redrawn in each display of the source geometry, so with no
		// displays it is built but never shown.
		for(int i=0;i<nbDisplays;i++){
			PvDisplayIf display=(PvDisplayIf)displayList.elementAt(i);	
			display.addGeometry(polygons);	// add to display
			display.update(display);
		}
	}else if(source == m_bGetGoodPolygonSet){
		PiVector[]pointOrigins=PwTopology.getStarNeighbourhood((PgElementSet)geom);
		PgPolygonSet polygons=PwTopology.getLoopPolygonSet((PgElementSet)geom,pointOrigins);
		polygons.setName(PsConfig.getMessage(45048)+" "+geom.getName());
		// Same pipeline as the button above, plus one improveLoopPolygons pass on the set before
		// unused vertices are removed.
		PwTopology.improveLoopPolygons((PgElementSet)geom,pointOrigins,polygons);
		polygons.removeUnusedVertices();
		Vector displayList=geom.getDisplayList();
		int nbDisplays=displayList.size();
		for(int i=0;i<nbDisplays;i++){
			PvDisplayIf display=(PvDisplayIf)displayList.elementAt(i);	
			display.addGeometry(polygons);	// add to display
			display.update(display);
		}
	}else if(source == m_bGetLoopPolygonSet){
		PiVector[]pointOrigins=PwTopology.getStarNeighbourhood((PgElementSet)geom);
		PgPolygonSet polygons=PwTopology.getLoopPolygonSet((PgElementSet)geom,pointOrigins);
		polygons.setName(PsConfig.getMessage(45048)+" "+geom.getName());
		// Same pipeline as the first set button, plus one removeTreeEnds pass on the set before
		// cleanup.
		PwTopology.removeTreeEnds((PgElementSet)geom,pointOrigins,polygons);
		polygons.removeUnusedVertices();
		Vector displayList=geom.getDisplayList();
		int nbDisplays=displayList.size();
		for(int i=0;i<nbDisplays;i++){
			PvDisplayIf display=(PvDisplayIf)displayList.elementAt(i);	
			display.addGeometry(polygons);	// add to display
			display.update(display);
		}
	}else if(source == m_bGetGoodLoopPolygonSet){
		PiVector[]pointOrigins=PwTopology.getStarNeighbourhood((PgElementSet)geom);
		PgPolygonSet polygons=PwTopology.getLoopPolygonSet((PgElementSet)geom,pointOrigins);
		polygons.setName(PsConfig.getMessage(45048)+" "+geom.getName());
		// removeTreeEnds runs before improveLoopPolygons, so the improvement works on the set
		// after the tree ends are gone.
		PwTopology.removeTreeEnds((PgElementSet)geom,pointOrigins,polygons);
		PwTopology.improveLoopPolygons((PgElementSet)geom,pointOrigins,polygons);
		polygons.removeUnusedVertices();
		Vector displayList=geom.getDisplayList();
		int nbDisplays=displayList.size();
		for(int i=0;i<nbDisplays;i++){
			PvDisplayIf display=(PvDisplayIf)displayList.elementAt(i);	
			display.addGeometry(polygons);	// add to display
			display.update(display);
		}
	}else if(source == m_bTestElementStrips){
			// This branch skips removeUnusedVertices and hands the strips straight to the
			// displays.
			PgPolygonSet strips=PwTopology.getElementStrips((PgElementSet)geom);
			strips.setName(PsConfig.getMessage(45048)+" "+geom.getName());
			Vector displayList=geom.getDisplayList();
			int nbDisplays=displayList.size();
			for(int i=0;i<nbDisplays;i++){
				PvDisplayIf display=(PvDisplayIf)displayList.elementAt(i);	
				display.addGeometry(strips);	// add to display
				display.update(display);
			}
	} else {
	// Any other source, such as the dialog's standard buttons, is passed to the superclass
	// handler.
	super.actionPerformed(e);
	}
}
}
