/* Stand-in for the core library's (jv.*) panel of a colour; written from jvx's callers. */
package jv.number;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/** Name, swatch and red, green, blue fields (0..255) of a PdColor; Enter in a field sets the colour and updates it. */
public class PdColor_IP extends PsPanel implements ActionListener {
	protected PdColor m_color;
	protected Label m_lName = new Label();
	protected Panel m_swatch = new Panel();
	protected TextField[] m_tRgb = new TextField[3];

	public PdColor_IP() {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		add(m_lName);
		m_swatch.setPreferredSize(new java.awt.Dimension(16, 16));
		add(m_swatch);
		for (int i = 0; i < 3; i++) {
			m_tRgb[i] = new TextField(3);
			m_tRgb[i].addActionListener(this);
			add(m_tRgb[i]);
		}
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_color = parent instanceof PdColor ? (PdColor) parent : null;
		update(m_color);
	}

	/** Show name and components of the colour. */
	public boolean update(Object event) {
		if (m_color == null || event != m_color)
			return super.update(event);
		Color c = m_color.getColor();
		m_lName.setText(String.valueOf(m_color.getName()));
		m_swatch.setBackground(c);
		if (c != null) {
			setText(m_tRgb[0], String.valueOf(c.getRed()));
			setText(m_tRgb[1], String.valueOf(c.getGreen()));
			setText(m_tRgb[2], String.valueOf(c.getBlue()));
		}
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		if (m_color == null)
			return;
		int[] rgb = new int[3];
		try {
			for (int i = 0; i < 3; i++)
				rgb[i] = Math.max(0, Math.min(255, Integer.parseInt(m_tRgb[i].getText().trim())));
		} catch (NumberFormatException ex) {
			update(m_color);
			return;
		}
		m_color.setColor(new Color(rgb[0], rgb[1], rgb[2]));
	}
}
