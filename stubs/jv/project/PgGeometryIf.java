/* Stand-in for the core library's (jv.*) interface of geometries; written from jvx's callers. */
package jv.project;

import jv.object.PsUpdateIf;
import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsGeometryInfo;

/** A geometry as seen by displays, loaders and viewers. */
public interface PgGeometryIf extends PsUpdateIf {
	String getName();
	void setName(String name);
	String getTitle();
	void setTitle(String title);
	int getType();
	boolean isVisible();
	PsAuthorInfo getAuthorInfo();
	void setAuthorInfo(PsAuthorInfo info);
	PsGeometryInfo getGeometryInfo();
	void setGeometryInfo(PsGeometryInfo info);
}
