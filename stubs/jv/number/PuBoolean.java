/* Stand-in for the core library's (jv.*) boolean state with a checkbox inspector; written from jvx's callers. */
package jv.number;

import jv.object.PsObject;
import jv.object.PsUpdateIf;

/**
 * A boolean state with a default that init() restores. Its info panel (PuBoolean_IP) is a checkbox;
 * a click there sets the state and sends update(this), which reaches the parent and update listeners.
 */
public class PuBoolean extends PsObject {
	protected boolean m_state;
	protected boolean m_defState;

	public PuBoolean(String name) {
		this(name, null);
	}
	public PuBoolean(String name, PsUpdateIf parent) {
		setName(name);
		setParent(parent);
	}

	/** Reset the state to the default state. */
	public void init() {
		m_state = m_defState;
		updatePanels(this);
	}
	public boolean getState() { return m_state; }
	/** Set the state; inspector panels show it, the parent is not told. */
	public void setState(boolean state) {
		m_state = state;
		updatePanels(this);
	}
	/** Set the default state, used by init(). */
	public void setDefState(boolean state) { m_defState = state; }
}
