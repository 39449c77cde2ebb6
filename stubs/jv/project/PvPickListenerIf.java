/* Stand-in for the core library's (jv.*) interface of pick listeners of a display; written from jvx's implementers. */
package jv.project;

import jv.vecmath.PdVector;

/** Receives the picks of a display: a mouse press sends pickInitial, a drag dragInitial. */
public interface PvPickListenerIf {
	void selectGeometry(PgGeometryIf geom);
	void pickDisplay(PvPickEvent event);
	void dragDisplay(PvPickEvent event);
	void pickInitial(PvPickEvent event);
	void dragInitial(PvPickEvent event);
	void pickVertex(PgGeometryIf geom, int index, PdVector vertex);
	void dragVertex(PgGeometryIf geom, int index, PdVector vertex);
	void markVertices(PvPickEvent event);
	void unmarkVertices(PvPickEvent event);
}
