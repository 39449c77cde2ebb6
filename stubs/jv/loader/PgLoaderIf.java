/* Stand-in for the core library's (jv.*) interface of file format loaders; written from jvx's loaders. */
package jv.loader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Writer;

import jv.project.PgGeometryIf;
import jv.project.PgJvxSrc;

/** Reads and writes geometries of one file format. */
public interface PgLoaderIf {
	/** Read a text file, null on failure. */
	PgJvxSrc[] read(BufferedReader reader);
	/** Read a binary file, null on failure. */
	PgJvxSrc[] read(DataInputStream stream);
	/** Geometries of the loader's own classes, if it makes any, else null. */
	PgGeometryIf[] getSpecializedGeometries();
	/** Display options found in the file, or null. */
	PvDisplayOption getDisplayOption();
	/** Write the geometries, false if the format cannot hold them. */
	boolean write(Writer writer, PgJvxSrc[] geoms) throws IOException;
}
