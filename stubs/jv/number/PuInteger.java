/* Stand-in for the core library's (jv.*) integer number with bounds and a slider inspector; written from jvx's callers. */
package jv.number;

import jv.object.PsObject;
import jv.object.PsUpdateIf;

/**
 * An integer value between a minimum and a maximum, moved by line and page increments, with a default
 * value and default bounds that init() restores. Its info panel (PuInteger_IP) is a slider; a change
 * made there sets the value and sends update(this), which reaches the parent.
 */
public class PuInteger extends PsObject {
	protected int m_value;
	protected int m_min = 0, m_max = 10, m_lineIncr = 1, m_pageIncr = 2;
	protected int m_defValue;
	protected int m_defMin = 0, m_defMax = 10, m_defLineIncr = 1, m_defPageIncr = 2;
	/** True once default bounds are given; only then init() resets the bounds. */
	protected boolean m_bDefBounds;
	protected boolean m_bEnabled = true;
	/** Whether the inspector offers the button that shows the fields of the bounds. */
	protected boolean m_bConfigButton = true;

	public PuInteger(String name) {
		this(name, null);
	}
	public PuInteger(String name, PsUpdateIf parent) {
		setName(name);
		setParent(parent);
	}

	/** Reset value to the default value and, if default bounds were given, the bounds to them. */
	public void init() {
		if (m_bDefBounds) {
			m_min = m_defMin;
			m_max = m_defMax;
			m_lineIncr = m_defLineIncr;
			m_pageIncr = m_defPageIncr;
		}
		m_value = m_defValue;
		includeValue();
		updatePanels(this);
	}

	public int getValue() { return m_value; }
	/** Set the value; bounds widen to include it. Inspector panels show it, the parent is not told. */
	public void setValue(int value) {
		m_value = value;
		includeValue();
		updatePanels(this);
	}
	private void includeValue() {
		if (m_value < m_min)
			m_min = m_value;
		if (m_value > m_max)
			m_max = m_value;
	}

	public int getMin() { return m_min; }
	public int getMax() { return m_max; }
	public int getLineIncr() { return m_lineIncr; }
	public int getPageIncr() { return m_pageIncr; }
	/** Set the bounds, keep the increments; the value is moved into the bounds. */
	public void setBounds(int min, int max) {
		setBounds(min, max, m_lineIncr, m_pageIncr);
	}
	/** Set the bounds and increments; the value is moved into the bounds. */
	public void setBounds(int min, int max, int lineIncr, int pageIncr) {
		m_min = min;
		m_max = Math.max(min, max);
		m_lineIncr = lineIncr;
		m_pageIncr = pageIncr;
		m_value = Math.max(m_min, Math.min(m_max, m_value));
		updatePanels(this);
	}
	/** Set the default bounds and increments, used by init(), and the current ones. */
	public void setDefBounds(int min, int max, int lineIncr, int pageIncr) {
		m_defMin = min;
		m_defMax = Math.max(min, max);
		m_defLineIncr = lineIncr;
		m_defPageIncr = pageIncr;
		m_bDefBounds = true;
		setBounds(min, max, lineIncr, pageIncr);
	}
	/** Set the default value, used by init(). */
	public void setDefValue(int value) { m_defValue = value; }

	public boolean isEnabled() { return m_bEnabled; }
	/** Enable or disable the widgets of the inspector panels. */
	public void setEnabled(boolean flag) {
		m_bEnabled = flag;
		updatePanels(this);
	}
	public boolean isEnabledConfigButton() { return m_bConfigButton; }
	/** Show or hide the inspector's button that opens the fields of the bounds. */
	public void setEnabledConfigButton(boolean flag) {
		m_bConfigButton = flag;
		updatePanels(this);
	}

	/** Copy value, bounds, increments and defaults of the other number. */
	public void copy(PuInteger src) {
		m_value = src.m_value;
		m_min = src.m_min;
		m_max = src.m_max;
		m_lineIncr = src.m_lineIncr;
		m_pageIncr = src.m_pageIncr;
		m_defValue = src.m_defValue;
		m_defMin = src.m_defMin;
		m_defMax = src.m_defMax;
		m_defLineIncr = src.m_defLineIncr;
		m_defPageIncr = src.m_defPageIncr;
		m_bDefBounds = src.m_bDefBounds;
		updatePanels(this);
	}
}
