/* Stand-in for the core library's (jv.*) slider panel of an integer number; written from jvx's callers. */
package jv.number;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import jv.object.PsPanel;
import jv.object.PsStackLayout;
import jv.object.PsUpdateIf;

/**
 * Name, slider and text field of a PuInteger; moving the slider or typing a value sets it and updates
 * the number. A small button shows or hides the fields of the bounds.
 */
public class PuInteger_IP extends PsPanel implements AdjustmentListener, ActionListener {
	protected PuInteger m_integer;
	protected Label m_lName;
	protected Scrollbar m_slider;
	protected TextField m_tValue;
	protected Button m_bConfig;
	protected Panel m_pBounds;
	protected TextField m_tMin, m_tMax;

	public PuInteger_IP() {
		super(new PsStackLayout(2));
		Panel row = new Panel(new BorderLayout(5, 0));
		m_lName = new Label();
		m_slider = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 11);
		m_slider.addAdjustmentListener(this);
		m_tValue = new TextField(6);
		m_tValue.addActionListener(this);
		m_bConfig = new Button("...");
		m_bConfig.addActionListener(this);
		Panel east = new Panel(new BorderLayout(2, 0));
		east.add(m_tValue, BorderLayout.CENTER);
		east.add(m_bConfig, BorderLayout.EAST);
		row.add(m_lName, BorderLayout.WEST);
		row.add(m_slider, BorderLayout.CENTER);
		row.add(east, BorderLayout.EAST);
		add(row);
		m_pBounds = new Panel(new GridLayout(1, 4, 5, 0));
		m_tMin = new TextField(6);
		m_tMin.addActionListener(this);
		m_tMax = new TextField(6);
		m_tMax.addActionListener(this);
		m_pBounds.add(new Label("Min", Label.RIGHT));
		m_pBounds.add(m_tMin);
		m_pBounds.add(new Label("Max", Label.RIGHT));
		m_pBounds.add(m_tMax);
		m_pBounds.setVisible(false);
		add(m_pBounds);
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_integer = parent instanceof PuInteger ? (PuInteger) parent : null;
		update(m_integer);
	}

	/** Show name, value, bounds and state of the number. */
	public boolean update(Object event) {
		if (m_integer == null || event != m_integer)
			return super.update(event);
		m_lName.setText(m_integer.getName());
		int min = m_integer.getMin(), max = m_integer.getMax(), value = m_integer.getValue();
		// the slider reaches max - visible amount; a visible amount of 1 makes max reachable
		if (m_slider.getMinimum() != min || m_slider.getMaximum() != max + 1 || m_slider.getValue() != value)
			m_slider.setValues(value, 1, min, max + 1);
		m_slider.setUnitIncrement(Math.max(1, m_integer.getLineIncr()));
		m_slider.setBlockIncrement(Math.max(1, m_integer.getPageIncr()));
		setText(m_tValue, String.valueOf(value));
		setText(m_tMin, String.valueOf(min));
		setText(m_tMax, String.valueOf(max));
		if (m_bConfig.isVisible() != m_integer.isEnabledConfigButton()) {
			m_bConfig.setVisible(m_integer.isEnabledConfigButton());
			if (!m_integer.isEnabledConfigButton())
				m_pBounds.setVisible(false);
			validate();
		}
		setEnabled(this, m_integer.isEnabled());
		return true;
	}

	/** Slider moved: take its value. */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (m_integer == null)
			return;
		m_integer.setValue(m_slider.getValue());
		m_integer.update(m_integer);
	}
	/** Value or bounds typed, or the button of the bounds pressed. */
	public void actionPerformed(ActionEvent e) {
		if (m_integer == null)
			return;
		Object src = e.getSource();
		if (src == m_bConfig) {
			m_pBounds.setVisible(!m_pBounds.isVisible());
			invalidate();
			if (getParent() != null)
				getParent().validate();
			return;
		}
		try {
			if (src == m_tValue) {
				m_integer.setValue(Integer.parseInt(m_tValue.getText().trim()));
			} else if (src == m_tMin || src == m_tMax) {
				m_integer.setBounds(Integer.parseInt(m_tMin.getText().trim()), Integer.parseInt(m_tMax.getText().trim()));
			} else
				return;
		} catch (NumberFormatException ex) {
			update(m_integer);
			return;
		}
		m_integer.update(m_integer);
	}
}
