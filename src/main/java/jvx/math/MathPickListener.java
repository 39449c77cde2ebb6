package jvx.math;

import jv.project.PgGeometryIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.PdVector;

/**
 * Listener implementation for Mathematica link.
 * The class provides a listener implementation which provides
 * a string for the evaluation of mathematica code.
 */
public class MathPickListener extends MathListener implements PvPickListenerIf {

	/** 
	 * Method called by subject appending this listener when subject
	 * decides to select a geometry in the tree.
	 * The geometry to select is passed as argument.
	 */
	public void selectGeometry(PgGeometryIf element) {
		String name = "selectGeometry";
		String handler = getHandler(name);
		perform(handler, element);
	}
	
	/** 
	 * Method called by subject appending this listener on its pick display list.
	 */
	public void pickDisplay(PvPickEvent event) {
		String name = "pickDisplay";
		String handler = getHandler(name);
		perform(handler, event);
	}
		
	/** 
	 * Method called by subject appending this listener on its drag display list.
	 */
	public void dragDisplay(PvPickEvent event) {
		String name = "dragDisplay";
		String handler = getHandler(name);
		perform(handler, event);
	}
		
	/** 
	 * Method called by subject appending this listener on its pick display list.
	 */
	public void pickInitial(PvPickEvent event) {
		String name = "pickInitial";
		String handler = getHandler(name);
		perform(handler, event);
	}
		
	/** 
	 * Method called by subject appending this listener on its drag display list.
	 */
	public void dragInitial(PvPickEvent event) {
		String name = "dragInitial";
		String handler = getHandler(name);
		perform(handler, event);
	}
	
	/** 
	 * Method called by subject when a vertex has been picked.
	 */
	public void pickVertex(PgGeometryIf element, int index, PdVector v) {
		String name = "pickVertex";
		String handler = getHandler(name);
		perform(handler, v);
	}
	
	/** 
	 * Method called by subject when a vertex has been dragged.
	 */
	public void dragVertex(PgGeometryIf element, int index, PdVector v) {
		String name = "dragVertex";
		String handler = getHandler(name);
		perform(handler, v);
	}

	/**
	 * Method called by Listener holding this geometry.
	 */
	public void markVertices(PvPickEvent event) {
		String name = "markVertices";
		String handler = getHandler(name);
		perform(handler, event);
	}
	
	/**
	 * Method called by Listener holding this geometry.
	 */
	public void unmarkVertices(PvPickEvent event) {
		String name = "unmarkVertices";
		String handler = getHandler(name);
		perform(handler, event);
	}
}
