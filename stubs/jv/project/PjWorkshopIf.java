/* Stand-in for the core library's (jv.*) interface of workshops; written from jvx's callers. */
package jv.project;

/** A workshop that works on a geometry. */
public interface PjWorkshopIf {
	PgGeometry getGeometry();
	void setGeometry(PgGeometry geom);
}
