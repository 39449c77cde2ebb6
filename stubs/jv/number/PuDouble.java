/* Stand-in for the core library's (jv.*) double number with bounds and a slider inspector; written from jvx's callers. */
package jv.number;

import java.awt.Color;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.math.BigDecimal;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsUpdateIf;

/**
 * A double value between a minimum and a maximum, moved by line and page increments, with a default
 * value and default bounds that init() restores. Its info panel (PuDouble_IP) is a slider; a change
 * made there sets the value and sends update(this), which reaches the parent.
 */
public class PuDouble extends PsObject {
	protected double m_value;
	protected double m_min = 0., m_max = 1., m_lineIncr = .01, m_pageIncr = .1;
	protected double m_defValue;
	protected double m_defMin = 0., m_defMax = 1., m_defLineIncr = .01, m_defPageIncr = .1;
	/** True once default bounds are given; only then init() resets the bounds. */
	protected boolean m_bDefBounds;
	protected boolean m_bEnabled = true;
	protected Color m_background;

	public PuDouble(String name) {
		this(name, null);
	}
	public PuDouble(String name, PsUpdateIf parent) {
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

	public double getValue() { return m_value; }
	/** Set the value; bounds widen to include it. Inspector panels show it, the parent is not told. */
	public void setValue(double value) {
		if (Double.isNaN(value))
			return;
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

	public double getMin() { return m_min; }
	public double getMax() { return m_max; }
	public double getLineIncr() { return m_lineIncr; }
	public double getPageIncr() { return m_pageIncr; }
	/** Set the bounds, keep the increments; the value is moved into the bounds. */
	public void setBounds(double min, double max) {
		setBounds(min, max, m_lineIncr, m_pageIncr);
	}
	/** Set the bounds and increments; the value is moved into the bounds. */
	public void setBounds(double min, double max, double lineIncr, double pageIncr) {
		m_min = min;
		m_max = Math.max(min, max);
		m_lineIncr = lineIncr;
		m_pageIncr = pageIncr;
		m_value = Math.max(m_min, Math.min(m_max, m_value));
		updatePanels(this);
	}
	/** Set the default bounds and increments, used by init(), and the current ones. */
	public void setDefBounds(double min, double max, double lineIncr, double pageIncr) {
		m_defMin = min;
		m_defMax = Math.max(min, max);
		m_defLineIncr = lineIncr;
		m_defPageIncr = pageIncr;
		m_bDefBounds = true;
		setBounds(min, max, lineIncr, pageIncr);
	}
	/** Set the default value, used by init(). */
	public void setDefValue(double value) { m_defValue = value; }

	public boolean isEnabled() { return m_bEnabled; }
	/** Enable or disable the widgets of the inspector panels. */
	public void setEnabled(boolean flag) {
		m_bEnabled = flag;
		updatePanels(this);
	}
	/** Background colour of the inspector panels, null for the default. */
	public Color getBackground() { return m_background; }
	public void setBackground(Color color) {
		m_background = color;
		updatePanels(this);
	}

	/** Copy value, bounds, increments and defaults of the other number. */
	public void copy(PuDouble src) {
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

	/** Parse a number; throws NumberFormatException if the text is none. */
	public static double parseDouble(String text) {
		return Double.parseDouble(text.trim());
	}
	/**
	 * Read the next number of the tokenizer, skipping line ends. An exponent that the tokenizer split
	 * off ("1.5e-3" comes as 1.5 and the word "e-3", "2E+4" as 2, "E", '+', 4) is joined to it.
	 * A word that is a number (as when the tokenizer parses no numbers) is read too; else 0 with a pushback.
	 */
	public static double parseDouble(StreamTokenizer st) throws IOException {
		int t = st.nextToken();
		while (t == StreamTokenizer.TT_EOL)
			t = st.nextToken();
		if (t == StreamTokenizer.TT_WORD) {
			try {
				return Double.parseDouble(st.sval);
			} catch (NumberFormatException e) {
				PsDebug.warning("number expected, found " + st.sval);
				st.pushBack();
				return 0.;
			}
		}
		if (t != StreamTokenizer.TT_NUMBER) {
			PsDebug.warning("number expected, found " + st);
			st.pushBack();
			return 0.;
		}
		double value = st.nval;
		if (st.nextToken() != StreamTokenizer.TT_WORD || st.sval.length() == 0
				|| Character.toLowerCase(st.sval.charAt(0)) != 'e') {
			st.pushBack();
			return value;
		}
		String exp = st.sval.substring(1);
		if (exp.isEmpty()) {
			// "E+4": the sign comes as ordinary char, the digits as number
			int sign = 1;
			int s = st.nextToken();
			if (s == '+' || s == '-') {
				sign = s == '-' ? -1 : 1;
				s = st.nextToken();
			}
			if (s != StreamTokenizer.TT_NUMBER) {
				st.pushBack();
				return value;
			}
			return scale(value, sign * (int) st.nval);
		}
		try {
			return scale(value, Integer.parseInt(exp.startsWith("+") ? exp.substring(1) : exp));
		} catch (NumberFormatException e) {
			st.pushBack();
			return value;
		}
	}
	private static double scale(double value, int exp) {
		return new BigDecimal(Double.toString(value)).scaleByPowerOfTen(exp).doubleValue();
	}
}
