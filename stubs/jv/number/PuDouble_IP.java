/* Stand-in for the core library's (jv.*) slider panel of a double number; written from jvx's callers. */
package jv.number;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.math.BigDecimal;
import java.math.MathContext;

import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/** Name, slider and text field of a PuDouble; moving the slider or typing a value sets it and updates the number. */
public class PuDouble_IP extends PsPanel implements AdjustmentListener, ActionListener {
	/** Steps of the slider between minimum and maximum. */
	protected static final int RESOLUTION = 1000;
	protected PuDouble m_double;
	protected Label m_lName;
	protected Scrollbar m_slider;
	protected TextField m_tValue;
	private Color m_defBackground;

	public PuDouble_IP() {
		super(new BorderLayout(5, 0));
		m_lName = new Label();
		m_slider = new Scrollbar(Scrollbar.HORIZONTAL, 0, RESOLUTION / 20, 0, RESOLUTION + RESOLUTION / 20);
		m_slider.addAdjustmentListener(this);
		m_tValue = new TextField(8);
		m_tValue.addActionListener(this);
		add(m_lName, BorderLayout.WEST);
		add(m_slider, BorderLayout.CENTER);
		add(m_tValue, BorderLayout.EAST);
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_double = parent instanceof PuDouble ? (PuDouble) parent : null;
		update(m_double);
	}

	/** Show name, value, bounds and state of the number. */
	public boolean update(Object event) {
		if (m_double == null || event != m_double)
			return super.update(event);
		m_lName.setText(m_double.getName());
		double min = m_double.getMin(), range = m_double.getMax() - min;
		int pos = range > 0. ? (int) Math.round((m_double.getValue() - min) / range * RESOLUTION) : 0;
		m_slider.setUnitIncrement(steps(m_double.getLineIncr(), range));
		m_slider.setBlockIncrement(steps(m_double.getPageIncr(), range));
		if (m_slider.getValue() != pos)
			m_slider.setValue(pos);
		setText(m_tValue, toText(m_double.getValue()));
		setEnabled(this, m_double.isEnabled());
		if (m_defBackground == null)
			m_defBackground = getBackground();
		Color bg = m_double.getBackground() != null ? m_double.getBackground() : m_defBackground;
		if (bg != null && !bg.equals(getBackground()))
			setBackground(bg);
		return true;
	}
	private static int steps(double incr, double range) {
		if (!(range > 0.) || !(incr > 0.))
			return 1;
		return (int) Math.max(1, Math.min(RESOLUTION, Math.round(incr / range * RESOLUTION)));
	}
	/** Text of the value with at most 6 significant digits. */
	static String toText(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return String.valueOf(value);
		String s = new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s;
	}

	/** Slider moved: value at the slider position, a multiple of the line increment above the minimum. */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (m_double == null)
			return;
		double min = m_double.getMin(), max = m_double.getMax();
		double value = min + (max - min) * m_slider.getValue() / RESOLUTION;
		double incr = m_double.getLineIncr();
		if (incr > 0.)
			value = Math.min(max, min + Math.round((value - min) / incr) * incr);
		m_double.setValue(value);
		m_double.update(m_double);
	}
	/** Value typed: set it, or show the old value if the text is no number. */
	public void actionPerformed(ActionEvent e) {
		if (m_double == null)
			return;
		try {
			m_double.setValue(PuDouble.parseDouble(m_tValue.getText()));
		} catch (NumberFormatException ex) {
			setText(m_tValue, toText(m_double.getValue()));
			return;
		}
		m_double.update(m_double);
	}
}
