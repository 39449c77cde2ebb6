/* Stand-in for the core library's (jv.*) interface of the viewer; written from jvx's callers. */
package jv.project;

import java.awt.Frame;
import java.awt.event.KeyListener;

/** The viewer: its frame, its display and its panels; it listens to the keys of its displays. */
public interface PvViewerIf extends KeyListener {
	PvDisplayIf getDisplay();
	Frame getFrame();
	PvDisplayIf newDisplay(String name, boolean bShow);
	PvDisplayIf newDisplay(String name, boolean bShow, boolean bOption);
	void removeDisplay(PvDisplayIf display);
	/** Bring the panel of the given kind forward. */
	void showPanel(int panel);
	/** Show the dialog of the given kind and wait until it is closed; 47 saves the selected geometry. */
	void showDialog(int dialog);
}
