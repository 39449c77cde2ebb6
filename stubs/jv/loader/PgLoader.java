/* Stand-in for the core library's (jv.*) file loader: picks the jvx loader of a file's extension; written from jvx's callers. */
package jv.loader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.BitSet;

import jv.object.PsDebug;
import jv.object.PsUtil;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;

/**
 * Reads geometry files through the loader of their extension, the class
 * <code>jvx.loader.Pg</code> + Ext + <code>Loader</code> (e.g. off, stl, wrl, fe, ans, bd),
 * and writes geometries through the loader of the file's extension where it can write them.
 */
public class PgLoader {
	/** Data fields to write (tags 3 normals, 4 colours, 5 textures); all while none was set. */
	private final BitSet m_tag = new BitSet();
	private boolean m_bTagged;
	/** Display options to be written with the geometries. */
	private PvDisplayOption m_displayOption;

	/** Skip the rest of the line: read tokens up to and including the end of line or file. */
	public static void parseEndOfLine(StreamTokenizer st) throws IOException {
		int t;
		do {
			t = st.nextToken();
		} while (t != StreamTokenizer.TT_EOL && t != StreamTokenizer.TT_EOF);
	}

	/** Loader of the file's extension, or null if there is none. */
	public static PgLoaderIf getLoader(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0 || dot == fileName.length() - 1)
			return null;
		String ext = fileName.substring(dot + 1).toLowerCase();
		String name = "jvx.loader.Pg" + Character.toUpperCase(ext.charAt(0)) + ext.substring(1) + "Loader";
		try {
			return (PgLoaderIf) Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
			return null;
		}
	}

	/** True if the start of the file holds bytes that a text file doesn't. */
	private static boolean isBinary(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] b = new byte[512];
			int n = in.read(b);
			for (int i = 0; i < n; i++)
				if (b[i] >= 0 && b[i] < 9 || b[i] > 13 && b[i] < 32)
					return true;
		}
		return false;
	}

	/** Read the geometries of a file as its loader gives them, null with a warning on failure. */
	public PgJvxSrc[] load(String fileName) {
		PgLoaderIf loader = getLoader(fileName);
		return loader == null ? null : load(loader, fileName);
	}
	private PgJvxSrc[] load(PgLoaderIf loader, String fileName) {
		File file = new File(fileName);
		if (!file.isFile()) {
			PsDebug.warning("could not open = " + fileName);
			return null;
		}
		PgJvxSrc[] src;
		try {
			if (isBinary(file)) {
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
					src = loader.read(in);
				}
			} else {
				try (BufferedReader reader = PsUtil.open(fileName)) {
					src = loader.read(reader);
				}
			}
		} catch (IOException | RuntimeException e) {
			PsDebug.warning(e, "could not read = " + fileName);
			return null;
		}
		if (src == null || src.length == 0 || src[0] == null) {
			PsDebug.warning("no geometry in file = " + fileName);
			return null;
		}
		String base = PsUtil.getFileBaseName(fileName);
		for (int i = 0; i < src.length; i++)
			if (src[i] != null && src[i].getName() == null)
				src[i].setName(src.length == 1 ? base : base + "[" + i + "]");
		return src;
	}

	/**
	 * Read the geometries of a file as point sets, polygons, polygon sets or element sets,
	 * or as the loader's own geometries where it makes them. Null with a warning on failure.
	 */
	public PgGeometry[] loadGeometry(String fileName) {
		PgLoaderIf loader = getLoader(fileName);
		if (loader == null) {
			PsDebug.warning("no loader for file = " + fileName);
			return null;
		}
		PgJvxSrc[] src = load(loader, fileName);
		if (src == null)
			return null;
		PgGeometryIf[] own = loader.getSpecializedGeometries();
		PgGeometry[] geom = new PgGeometry[own != null ? own.length : src.length];
		for (int i = 0; i < geom.length; i++) {
			geom[i] = own != null ? (PgGeometry) own[i] : src[i].toGeometry();
			if (geom[i].getName() == null && i < src.length)
				geom[i].setName(src[i].getName());
		}
		return geom;
	}

	/** Include or exclude a data field (3 normals, 4 colours, 5 textures) in written files. */
	public void setTag(int tag, boolean flag) {
		m_bTagged = true;
		m_tag.set(tag, flag);
	}
	public boolean hasTag(int tag) { return !m_bTagged || m_tag.get(tag); }
	public PvDisplayOption getDisplayOption() { return m_displayOption; }
	public void setDisplayOption(PvDisplayOption option) { m_displayOption = option; }

	/**
	 * Write the geometries to the file through the loader of its extension. Formats whose loader
	 * cannot write them are not written; a warning says so. Returns true if the file was written.
	 */
	public boolean saveGeometry(PgGeometryIf[] geoms, String fileName) {
		if (geoms == null || geoms.length == 0 || geoms[0] == null) {
			PsDebug.warning("missing geometry");
			return false;
		}
		PgLoaderIf loader = getLoader(fileName);
		if (loader == null) {
			PsDebug.warning("format not written, file = " + fileName);
			return false;
		}
		PgJvxSrc[] src = new PgJvxSrc[geoms.length];
		for (int i = 0; i < geoms.length; i++) {
			if (!(geoms[i] instanceof PgGeometry))
				continue;
			src[i] = new PgJvxSrc();
			src[i].setGeometry((PgGeometry) geoms[i]);
			removeUntagged(src[i]);
		}
		File file = new File(fileName);
		PrintWriter writer = PsUtil.writeFile(fileName);
		if (writer == null)
			return false;
		boolean ok;
		try {
			ok = loader.write(writer, src);
		} catch (IOException | RuntimeException e) {
			PsDebug.warning(e, "could not write = " + fileName);
			ok = false;
		}
		writer.close();
		if (ok && writer.checkError()) {
			PsDebug.warning("could not write = " + fileName);
			ok = false;
		}
		if (!ok) {
			PsDebug.warning("format not written, file = " + fileName);
			file.delete();
		}
		return ok;
	}
	/** Remove the data fields that are not to be written. */
	private void removeUntagged(PgJvxSrc src) {
		if (!hasTag(3)) {
			src.setVertexNormals(null);
			src.setElementNormals(null);
		}
		if (!hasTag(4)) {
			src.setVertexColors(null);
			src.setElementColors(null);
			src.setPolygonColors(null);
		}
		if (!hasTag(5)) {
			src.setVertexTextures(null);
			src.setElementTextures((PdVector[][]) null);
		}
	}
	/** Display files are a format of the host program that is not written; a warning says so. */
	public boolean saveDisplay(PvDisplayOption[] options, String fileName) {
		PsDebug.warning("format not written, file = " + fileName);
		return false;
	}
}
