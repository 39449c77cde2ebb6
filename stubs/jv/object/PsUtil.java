/* Stand-in for the core library's (jv.*) file utilities; written from jvx's callers. */
package jv.object;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/** Opening files and splitting file names. */
public final class PsUtil {
	private PsUtil() {}

	/** Open a file for reading, null if it cannot be opened. */
	public static BufferedReader open(String fileName) {
		try {
			return new BufferedReader(new FileReader(fileName));
		} catch (IOException e) {
			return null;
		}
	}
	/** Open a file for writing, creating its folder if needed; null with a warning if it cannot be opened. */
	public static PrintWriter writeFile(String fileName) {
		try {
			File parent = new File(fileName).getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory())
				parent.mkdirs();
			return new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
		} catch (IOException e) {
			PsDebug.warning("could not open file = " + fileName);
			return null;
		}
	}
	/** Name of the file without folder and extension. */
	public static String getFileBaseName(String fileName) {
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
	/** Folder part of a file name ending with its separator, or the empty string if it has none. */
	public static String getFilePath(String fileName) {
		if (fileName == null)
			return "";
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return sep < 0 ? "" : fileName.substring(0, sep + 1);
	}
	/**
	 * Make a folder name end with a file separator (bEnd true) or not end with one (bEnd false).
	 * An empty name stays empty.
	 */
	public static String assureFileSeparator(String dir, boolean bEnd) {
		if (dir == null || dir.length() == 0)
			return dir;
		boolean ends = dir.endsWith("/") || dir.endsWith("\\");
		if (bEnd && !ends)
			return dir + File.separator;
		if (!bEnd && ends && dir.length() > 1)
			return dir.substring(0, dir.length() - 1);
		return dir;
	}
}
