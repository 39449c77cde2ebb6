/* Stand-in for the core library's (jv.*) colour object and colour helpers; written from jvx's callers. */
package jv.number;

import java.awt.Color;

import jv.object.PsObject;
import jv.object.PsUpdateIf;

/**
 * A named colour in the update chain: changing it updates its inspectors, listeners and parent.
 * Static helpers blend colours, convert HSV to RGB and copy or resize colour arrays.
 */
public class PdColor extends PsObject {
	private Color m_color = Color.black;

	public PdColor() {
		super();
	}
	/** Colour with a name and a parent receiving its updates. */
	public PdColor(String name, PsUpdateIf parent) {
		super();
		setName(name);
		setParent(parent);
	}

	public Color getColor() { return m_color; }
	/** Set the colour and send an update. */
	public void setColor(Color color) {
		if (color == null)
			return;
		m_color = color;
		update(this);
	}

	private static int clamp(double c) {
		return (int) Math.max(0, Math.min(255, Math.round(c)));
	}
	/** The colour a*c1 + b*c2, componentwise (with alpha) and clamped to 0..255. */
	public static Color blend(double a, Color c1, double b, Color c2) {
		return new Color(clamp(a * c1.getRed() + b * c2.getRed()),
			clamp(a * c1.getGreen() + b * c2.getGreen()),
			clamp(a * c1.getBlue() + b * c2.getBlue()),
			clamp(a * c1.getAlpha() + b * c2.getAlpha()));
	}
	/**
	 * Colour of hue h in degrees (0 red, 120 green, 240 blue; taken modulo 360),
	 * saturation s and value v in 0..255.
	 */
	public static Color hsv2rgb(int h, int s, int v) {
		double hue = Math.floorMod(h, 360) / 60.;
		double sat = Math.max(0, Math.min(255, s)) / 255.;
		double val = Math.max(0, Math.min(255, v)) / 255.;
		int sector = (int) Math.floor(hue);
		double f = hue - sector;
		double p = val * (1. - sat), q = val * (1. - sat * f), t = val * (1. - sat * (1. - f));
		double r, g, b;
		switch (sector) {
		case 0: r = val; g = t; b = p; break;
		case 1: r = q; g = val; b = p; break;
		case 2: r = p; g = val; b = t; break;
		case 3: r = p; g = q; b = val; break;
		case 4: r = t; g = p; b = val; break;
		default: r = val; g = p; b = q; break;
		}
		return new Color(clamp(255. * r), clamp(255. * g), clamp(255. * b));
	}
	/** The red, green and blue components as floats in [0,1], separated by the separator. */
	public static String toStringAsFloat(Color c, String separator) {
		return (c.getRed() / 255.f) + separator + (c.getGreen() / 255.f) + separator + (c.getBlue() / 255.f);
	}
	/**
	 * Colour of a name: the names of java.awt.Color and the numbered colour names used by
	 * surface data files (black, blue, green, cyan, red, magenta, brown, lightgray, darkgray,
	 * lightblue, lightgreen, lightcyan, lightred, lightmagenta, yellow, white, clear), case
	 * ignored. Unknown names give null.
	 */
	public static Color getColorFromName(String name) {
		if (name == null)
			return null;
		switch (name.trim().toLowerCase()) {
		case "black": return Color.black;
		case "blue": return Color.blue;
		case "green": return Color.green;
		case "cyan": return Color.cyan;
		case "red": return Color.red;
		case "magenta": return Color.magenta;
		case "brown": return new Color(165, 42, 42);
		case "lightgray": case "lightgrey": return Color.lightGray;
		case "darkgray": case "darkgrey": return Color.darkGray;
		case "gray": case "grey": return Color.gray;
		case "lightblue": return new Color(128, 128, 255);
		case "lightgreen": return new Color(128, 255, 128);
		case "lightcyan": return new Color(128, 255, 255);
		case "lightred": return new Color(255, 128, 128);
		case "lightmagenta": return new Color(255, 128, 255);
		case "yellow": return Color.yellow;
		case "white": return Color.white;
		case "orange": return Color.orange;
		case "pink": return Color.pink;
		case "clear": case "transparent": return new Color(0, 0, 0, 0);
		default: return null;
		}
	}
	/** Array of the given size keeping the leading colours; new entries are null. */
	public static Color[] realloc(Color[] colors, int size) {
		if (colors != null && colors.length == size)
			return colors;
		Color[] res = new Color[size];
		if (colors != null)
			System.arraycopy(colors, 0, res, 0, Math.min(size, colors.length));
		return res;
	}
	/** Copy size colours of src, starting at srcInd, into dest starting at destInd. */
	public static void copy(Color[] dest, int destInd, Color[] src, int srcInd, int size) {
		System.arraycopy(src, srcInd, dest, destInd, size);
	}
	/** Copy of the array (colours are immutable and shared); null for null. */
	public static Color[] copyNew(Color[] colors) {
		return colors == null ? null : colors.clone();
	}
}
