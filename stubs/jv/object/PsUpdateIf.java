/* Stand-in for the core library's (jv.*) interface of objects in the update chain; written from jvx's callers. */
package jv.object;

/** An object that receives update events and may have a parent in the update chain. */
public interface PsUpdateIf {
	/** Handle an update event; return true if it was handled. */
	boolean update(Object event);
	/** Parent that receives the update events of this object. */
	PsUpdateIf getFather();
	/** Set the parent that receives the update events of this object. */
	void setParent(PsUpdateIf parent);
}
