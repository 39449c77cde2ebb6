/* Stand-in for the core library's (jv.*) global program settings; written from jvx's callers. */
package jv.rsrc;

import java.io.File;

import jv.object.PsConfig;
import jv.object.PsUtil;

/**
 * Global settings of the program: the author of new models and, per kind of file, the folder and
 * the name last used. The kinds used by jvx are 3 code base, 4 models, 5 bug reports,
 * 6 validation pages and 7 export.
 */
public final class PsJavaView {
	private static final int NUM_KINDS = 8;
	private static boolean m_bWorkshopBackup = true;
	/** True if loaders compute element normals of the geometries they build. */
	public static boolean m_bAutoNormals = false;
	private static PsAuthorInfo m_authorInfo = new PsAuthorInfo();
	private static final String[] m_directory = new String[NUM_KINDS];
	private static final String[] m_fileName = new String[NUM_KINDS];

	static {
		for (int i = 0; i < NUM_KINDS; i++) {
			m_directory[i] = "";
			m_fileName[i] = "geom";
		}
		m_directory[3] = PsConfig.getCodeBase();
	}

	private PsJavaView() {}

	/** True if workshops keep a copy of their geometry for cancel and reset. */
	public static boolean isEnabledWorkshopBackup() { return m_bWorkshopBackup; }

	/** Author given to new models. */
	public static PsAuthorInfo getAuthorInfo() { return m_authorInfo; }
	public static void setAuthorInfo(PsAuthorInfo info) { m_authorInfo = info; }

	/** Folder last used for files of the kind, ending with a separator, or empty. */
	public static String getDirectory(int kind) {
		return kind >= 0 && kind < NUM_KINDS ? m_directory[kind] : "";
	}
	public static void setDirectory(int kind, String dir) {
		if (kind >= 0 && kind < NUM_KINDS)
			m_directory[kind] = dir == null ? "" : PsUtil.assureFileSeparator(dir, true);
	}
	/** Name of the file last used for the kind, without folder. */
	public static String getFileName(int kind) {
		return kind >= 0 && kind < NUM_KINDS ? m_fileName[kind] : "";
	}
	public static void setFileName(int kind, String name) {
		if (kind >= 0 && kind < NUM_KINDS && name != null)
			m_fileName[kind] = new File(name).getName();
	}
	/** Set folder and name of the file of the kind from a full file name. */
	public static void setFullFileName(int kind, String fullName) {
		if (fullName == null)
			return;
		setDirectory(kind, PsUtil.getFilePath(fullName));
		setFileName(kind, fullName);
	}
}
