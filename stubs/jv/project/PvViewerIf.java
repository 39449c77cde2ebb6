/* Stand-in for the core library's (jv.*) interface of the viewer; written from jvx's callers. */
package jv.project;

import java.awt.Frame;

/** The viewer: its frame, its display and its panels. */
public interface PvViewerIf {
	PvDisplayIf getDisplay();
	Frame getFrame();
	PvDisplayIf newDisplay(String name, boolean bShow);
	PvDisplayIf newDisplay(String name, boolean bShow, boolean bFrame);
	void removeDisplay(PvDisplayIf display);
	/** Bring the panel of the given kind forward. */
	void showPanel(int panel);
	/** Show the dialog of the given kind and wait until it is closed; 47 saves the selected geometry. */
	void showDialog(int dialog);
}
