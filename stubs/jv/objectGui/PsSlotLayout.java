/* Stand-in for the core library's (jv.*) layout of components in slots of equal width; written from jvx's callers. */
package jv.objectGui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays out the components from left to right in a row of slots of equal width. A component added with
 * a name such as "3" spans that many slots, else one. A component that does not fit into the rest of
 * the row starts a new row.
 */
public class PsSlotLayout implements LayoutManager {
	/** Number of slots of a row. */
	protected int m_numSlots;
	/** Horizontal gap between components. */
	protected int m_gap = 3;
	private final Map<Component, Integer> m_span = new HashMap<>();

	public PsSlotLayout(int numSlots) {
		m_numSlots = Math.max(1, numSlots);
	}

	public void addLayoutComponent(String name, Component comp) {
		int span = 1;
		try {
			span = Integer.parseInt(name.trim());
		} catch (RuntimeException e) {
			// no number: one slot
		}
		m_span.put(comp, Math.max(1, Math.min(m_numSlots, span)));
	}
	public void removeLayoutComponent(Component comp) { m_span.remove(comp); }

	private int span(Component comp) {
		Integer span = m_span.get(comp);
		return span != null ? span : 1;
	}

	/** Width of a slot and height of each row needed by the components. */
	private Dimension size(Container parent, boolean preferred) {
		int slot = 0, height = 0, rowHeight = 0, pos = 0, rows = 0;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			int span = span(c);
			if (pos + span > m_numSlots || rows == 0) {
				height += rowHeight;
				rowHeight = 0;
				pos = 0;
				rows++;
			}
			slot = Math.max(slot, (d.width - (span - 1) * m_gap + span - 1) / span);
			rowHeight = Math.max(rowHeight, d.height);
			pos += span;
		}
		height += rowHeight;
		Insets in = parent.getInsets();
		return new Dimension(in.left + in.right + m_numSlots * slot + (m_numSlots - 1) * m_gap,
				in.top + in.bottom + height);
	}
	public Dimension preferredLayoutSize(Container parent) { return size(parent, true); }
	public Dimension minimumLayoutSize(Container parent) { return size(parent, false); }

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right;
		double slot = (width - (m_numSlots - 1) * m_gap) / (double) m_numSlots;
		Component[] comps = parent.getComponents();
		int y = in.top, i = 0;
		while (i < comps.length) {
			// one row: the components that fit, at the height of the highest
			int end = i, pos = 0, rowHeight = 0;
			for (; end < comps.length; end++) {
				if (!comps[end].isVisible())
					continue;
				int span = span(comps[end]);
				if (pos > 0 && pos + span > m_numSlots)
					break;
				pos += span;
				rowHeight = Math.max(rowHeight, comps[end].getPreferredSize().height);
			}
			if (end == i)
				end++;
			if (end == comps.length && parent.getComponentCount() > 0 && y == in.top)
				rowHeight = Math.max(rowHeight, parent.getHeight() - in.top - in.bottom);
			pos = 0;
			for (int k = i; k < end; k++) {
				Component c = comps[k];
				if (!c.isVisible())
					continue;
				int span = span(c);
				int x = in.left + (int) Math.round(pos * (slot + m_gap));
				int w = (int) Math.round(span * slot + (span - 1) * m_gap);
				c.setBounds(x, y, w, rowHeight);
				pos += span;
			}
			y += rowHeight;
			i = end;
		}
	}
}
