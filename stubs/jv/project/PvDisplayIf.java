/* Stand-in for the core library's (jv.*) interface of a display; written from jvx's callers. */
package jv.project;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyListener;

import jv.object.PsUpdateIf;

/** A display that shows geometries and sends picks and keys to its listeners. */
public interface PvDisplayIf extends PsUpdateIf {
	/** Major mode in which a mouse press picks an element. */
	int MODE_PICK = 6;

	boolean addGeometry(PgGeometryIf geom);
	boolean removeGeometry(PgGeometryIf geom);
	boolean containsGeometry(PgGeometryIf geom);
	void selectGeometry(PgGeometryIf geom);
	PgGeometryIf getSelectedGeometry();
	PgGeometryIf[] getGeometries();
	PgGeometryIf[] getVisibleGeometries();

	void addPickListener(PvPickListenerIf listener);
	void removePickListener(PvPickListenerIf listener);
	void requestPickFocus(PvPickListenerIf listener);
	void releasePickFocus();
	void addKeyListener(KeyListener listener);
	void removeKeyListener(KeyListener listener);

	int getMajorMode();
	void setMajorMode(int mode);
	String getSceneTitle();
	void setSceneTitle(String title);
	PvCameraIf getCamera();
	/** The viewer that owns the display, or null. */
	PvViewerIf getViewer();
	Frame getFrame();
	Dimension getSize();
	void setBackgroundColor(Color color);
	void setEnabledZBuffer(boolean flag);
	/** Fit the view to the geometries. */
	void fit();
}
