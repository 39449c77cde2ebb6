/* Stand-in for the core library's (jv.*) base of file format loaders; written from jvx's loaders. */
package jv.loader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Writer;

import jv.project.PgGeometryIf;
import jv.project.PgJvxSrc;

/** Defaults of a loader: no binary format, no own geometries, no writing. */
public abstract class PgAbstractLoader implements PgLoaderIf {
	/** Display options read from the file. */
	protected PvDisplayOption m_displayOption;
	/** True if the loader may merge or drop data that does not change the geometry, e.g. shared vertices. */
	protected boolean m_bIsEnabledOptimization;

	public PgJvxSrc[] read(DataInputStream stream) { return null; }
	public PgGeometryIf[] getSpecializedGeometries() { return null; }
	public PvDisplayOption getDisplayOption() { return m_displayOption; }
	public boolean write(Writer writer, PgJvxSrc[] geoms) throws IOException { return false; }
}
