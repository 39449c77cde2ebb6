/* Stand-in for the core library's (jv.*) vertical layout of panels; written from jvx's callers. */
package jv.object;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/** Lays out the components from top to bottom, each at its preferred height and the full width. */
public class PsStackLayout implements LayoutManager {
	/** Vertical gap between components. */
	protected int m_gap;

	public PsStackLayout(int gap) {
		m_gap = gap;
	}
	public void addLayoutComponent(String name, Component comp) {}
	public void removeLayoutComponent(Component comp) {}

	private Dimension size(Container parent, boolean preferred) {
		int w = 0, h = 0, n = 0;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			w = Math.max(w, d.width);
			h += d.height;
			n++;
		}
		Insets in = parent.getInsets();
		return new Dimension(w + in.left + in.right, h + Math.max(0, n - 1) * m_gap + in.top + in.bottom);
	}
	public Dimension preferredLayoutSize(Container parent) { return size(parent, true); }
	public Dimension minimumLayoutSize(Container parent) { return size(parent, false); }

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int w = parent.getWidth() - in.left - in.right;
		int y = in.top;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			int h = c.getPreferredSize().height;
			c.setBounds(in.left, y, w, h);
			y += h + m_gap;
		}
	}
}
