/* Stand-in for the core library's (jv.*) checkbox panel of a boolean state; written from jvx's callers. */
package jv.number;

import java.awt.Checkbox;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/** Checkbox labelled with the name of a PuBoolean; a click sets the state and updates the boolean. */
public class PuBoolean_IP extends PsPanel implements ItemListener {
	protected PuBoolean m_boolean;
	protected Checkbox m_cState;

	public PuBoolean_IP() {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		m_cState = new Checkbox();
		m_cState.addItemListener(this);
		add(m_cState);
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_boolean = parent instanceof PuBoolean ? (PuBoolean) parent : null;
		update(m_boolean);
	}

	/** Show name and state of the boolean. */
	public boolean update(Object event) {
		if (m_boolean == null || event != m_boolean)
			return super.update(event);
		if (!m_boolean.getName().equals(m_cState.getLabel()))
			m_cState.setLabel(m_boolean.getName());
		setState(m_cState, m_boolean.getState());
		return true;
	}

	public void itemStateChanged(ItemEvent e) {
		if (m_boolean == null)
			return;
		m_boolean.setState(m_cState.getState());
		m_boolean.update(m_boolean);
	}
}
