/* Stand-in for the core library's (jv.*) helper that keeps action listeners; written from jvx's callers. */
package jv.object;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/** List of action listeners of an object that is no AWT component, and the sending of events to them. */
public class PsActionSupport {
	private final Vector<ActionListener> m_listener = new Vector<>();

	public void addActionListener(ActionListener l) {
		if (l != null && !m_listener.contains(l))
			m_listener.add(l);
	}
	public void removeActionListener(ActionListener l) { m_listener.remove(l); }

	/** Send the event to every registered listener. */
	public void fireAction(ActionEvent event) {
		for (ActionListener l : m_listener.toArray(new ActionListener[0]))
			l.actionPerformed(event);
	}
}
