/* Stand-in for the core library's (jv.*) file dialog; written from jvx's callers. */
package jv.loader;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

/** File dialog that may show only files of one extension and tells whether a file was chosen. */
public class PgFileDialog extends FileDialog {
	public PgFileDialog(Frame frame, String title, int mode) {
		super(frame, title, mode);
	}

	/** Show only files with the extension (without dot); null or "*" shows all files. */
	public void setExtension(String ext) {
		if (ext == null || ext.equals("*")) {
			setFilenameFilter(null);
			return;
		}
		String suffix = "." + ext.toLowerCase();
		setFilenameFilter((dir, name) -> name.toLowerCase().endsWith(suffix) || new File(dir, name).isDirectory());
	}
	/** True if the user chose a file. */
	public boolean isFileSelected() { return getFile() != null; }
	/** Folder and name of the chosen file, or null if none was chosen. */
	public String getFullFileName() {
		if (getFile() == null)
			return null;
		String dir = getDirectory();
		return dir == null ? getFile() : new File(dir, getFile()).getPath();
	}
}
