/* Stand-in for the core library's (jv.*) string helpers; written from jvx's callers. */
package jv.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/** Static helpers to test, format, split and join strings. */
public final class PuString {
	/** If set, doubles are written with float precision (used while saving files). */
	public static boolean m_bConvertDoubleToFloat = false;

	private PuString() {}

	/** Whether the string is null or has no characters. */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
	/** Text of a double, with float precision while m_bConvertDoubleToFloat is set. */
	public static String toString(double d) {
		return m_bConvertDoubleToFloat ? Float.toString((float) d) : Double.toString(d);
	}
	/** Text of a float. */
	public static String toString(float f) {
		return Float.toString(f);
	}
	/** Text of a double rounded to the given number of digits after the point, without trailing zeros. */
	public static String toString(double d, int digits) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		BigDecimal b = new BigDecimal(d).setScale(Math.max(0, digits), RoundingMode.HALF_UP).stripTrailingZeros();
		if (b.signum() == 0)
			return "0";
		return b.toPlainString();
	}
	/** The entries separated by blanks. */
	public static String toString(double[] data) {
		return toString(data, true, false);
	}
	/**
	 * The entries separated by blanks (bBlank) or by comma and blank, enclosed in square brackets
	 * if bBrackets.
	 */
	public static String toString(double[] data, boolean bBlank, boolean bBrackets) {
		StringBuilder sb = new StringBuilder();
		if (bBrackets)
			sb.append('[');
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(bBlank ? " " : ", ");
			sb.append(toString(data[i]));
		}
		if (bBrackets)
			sb.append(']');
		return sb.toString();
	}
	/** Text of the integer, padded with leading blanks to the given length. */
	public static String intToString(int i, int length) {
		StringBuilder sb = new StringBuilder(Integer.toString(i));
		while (sb.length() < length)
			sb.insert(0, ' ');
		return sb.toString();
	}
	/** Parts of the string between the separators (empty parts kept); null for null. */
	public static String[] splitString(String s, char separator) {
		if (s == null)
			return null;
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == separator) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}
	/** Parts of the string between the separator strings (empty parts kept); null for null. */
	public static String[] splitString(String s, String separator) {
		if (s == null)
			return null;
		if (isEmpty(separator))
			return new String[] {s};
		List<String> parts = new ArrayList<>();
		int start = 0, i;
		while ((i = s.indexOf(separator, start)) >= 0) {
			parts.add(s.substring(start, i));
			start = i + separator.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}
	/** The text between the first open character and the next close character after it; null if none. */
	public static String bracketedString(String s, char open, char close) {
		if (s == null)
			return null;
		int i = s.indexOf(open);
		if (i < 0)
			return null;
		int j = s.indexOf(close, i + 1);
		if (j < 0)
			return null;
		return s.substring(i + 1, j);
	}
	/** The strings joined with the separator between them; null for null. */
	public static String mergeStrings(String[] s, String separator) {
		if (s == null)
			return null;
		return String.join(separator, s);
	}
}
