/* Stand-in for the core library's (jv.*) label of several lines; written from jvx's callers. */
package jv.objectGui;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

/** Text shown in lines: it breaks at line feeds and wraps words at the width of the label. */
public class PsMultiLineLabel extends Canvas {
	/** Width up to which the preferred size grows before lines wrap. */
	protected static final int MAX_PREFERRED_WIDTH = 360;
	protected static final int MARGIN = 2;
	protected String m_text;
	private int m_lastWidth = -1;

	public PsMultiLineLabel() {
		this("");
	}
	public PsMultiLineLabel(String text) {
		m_text = text != null ? text : "";
	}

	public String getText() { return m_text; }
	public void setText(String text) {
		m_text = text != null ? text : "";
		invalidate();
		Container parent = getParent();
		if (parent != null)
			parent.validate();
		repaint();
	}

	private FontMetrics metrics() {
		Font font = getFont();
		return getFontMetrics(font != null ? font : new Font("Dialog", Font.PLAIN, 12));
	}
	/** The lines of the text wrapped at the width in pixels. */
	private List<String> lines(FontMetrics fm, int width) {
		List<String> lines = new ArrayList<>();
		for (String para : m_text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ")) {
				if (line.length() > 0 && fm.stringWidth(line + " " + word) > width) {
					lines.add(line.toString());
					line.setLength(0);
				}
				if (line.length() > 0)
					line.append(' ');
				line.append(word);
			}
			lines.add(line.toString());
		}
		return lines;
	}
	private int textWidth() {
		int width = getWidth() - 2 * MARGIN;
		if (width > 0)
			return width;
		FontMetrics fm = metrics();
		int max = 0;
		for (String para : m_text.split("\n", -1))
			max = Math.max(max, fm.stringWidth(para));
		return Math.min(max, MAX_PREFERRED_WIDTH);
	}

	public Dimension getPreferredSize() {
		FontMetrics fm = metrics();
		int width = textWidth();
		int n = lines(fm, width).size();
		return new Dimension(width + 2 * MARGIN, n * fm.getHeight() + 2 * MARGIN);
	}
	public Dimension getMinimumSize() { return getPreferredSize(); }

	/** A new width may need another number of lines: the parent lays out again. */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (width != m_lastWidth) {
			m_lastWidth = width;
			FontMetrics fm = metrics();
			int needed = lines(fm, textWidth()).size() * fm.getHeight() + 2 * MARGIN;
			if (needed != height && getParent() != null) {
				invalidate();
				EventQueue.invokeLater(() -> {
					Container p = getParent();
					if (p != null)
						p.validate();
				});
			}
		}
	}

	public void paint(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		int y = MARGIN + fm.getAscent();
		for (String line : lines(fm, textWidth())) {
			g.drawString(line, MARGIN, y);
			y += fm.getHeight();
		}
	}
}
