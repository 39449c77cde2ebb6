/* Stand-in for the core library's (jv.*) interface of the viewer as the configuration knows it; written from jvx's callers. */
package jv.object;

/** The viewer of the program, as far as exporting the display is concerned. */
public interface PsViewerIf {
	/** Write an image of the display to the file; the format id names the image type. */
	void export(int format, String fileName);
	/** Write an image of the display of the given size to the file. */
	void export(int format, String fileName, int width, int height);
}
