/* Stand-in for the core library's (jv.*) vector of integers (index lists of elements, polygons, neighbours); written from jvx's callers. */
package jv.vecmath;

import java.util.Arrays;

/** Vector of integers, mostly used as list of indices. */
public class PiVector extends P_Vector {
	/** The entries; accessed directly. */
	public int[] m_data;

	public PiVector() {
		m_data = new int[0];
	}
	public PiVector(int size) {
		m_data = new int[Math.max(0, size)];
	}
	/** Vector with the given entries (two or more, or an array which is copied). */
	public PiVector(int a, int b, int... more) {
		m_data = new int[2 + more.length];
		m_data[0] = a;
		m_data[1] = b;
		System.arraycopy(more, 0, m_data, 2, more.length);
	}
	/** Vector with the entries of the array (copied). */
	public PiVector(int[] data) {
		m_data = data == null ? new int[0] : data.clone();
	}

	public int getSize() { return m_data.length; }
	public void setSize(int size) {
		if (size < 0)
			size = 0;
		if (size != m_data.length)
			m_data = Arrays.copyOf(m_data, size);
	}
	private void assureSize(int size) {
		if (m_data.length != size)
			m_data = new int[size];
	}

	public int getEntry(int i) { return m_data[i]; }
	/** Set an entry; an index past the end enlarges the vector. */
	public void setEntry(int i, int value) {
		if (i >= m_data.length)
			setSize(i + 1);
		m_data[i] = value;
	}
	public int getFirstEntry() { return m_data[0]; }
	public int getLastEntry() { return m_data[m_data.length - 1]; }
	/** Append an entry at the end. */
	public void addEntry(int value) {
		int n = m_data.length;
		setSize(n + 1);
		m_data[n] = value;
	}
	/** Set the entries; the size becomes the number of values. */
	public void set(int... values) {
		m_data = values.clone();
	}
	/** Set the first size entries of the array; the size becomes size. */
	public void set(int[] data, int size) {
		assureSize(size);
		System.arraycopy(data, 0, m_data, 0, size);
	}
	public void setConstant(int value) {
		Arrays.fill(m_data, value);
	}

	/** Index of the first entry equal to value, -1 if none. */
	public int getIndexOf(int value) {
		for (int i = 0; i < m_data.length; i++)
			if (m_data[i] == value)
				return i;
		return -1;
	}
	/** Whether an entry equals the value. */
	public boolean contains(int value) {
		return getIndexOf(value) != -1;
	}
	/** Replace each entry equal to oldValue by newValue; answer whether one was found. */
	public boolean changeValue(int oldValue, int newValue) {
		boolean found = false;
		for (int i = 0; i < m_data.length; i++)
			if (m_data[i] == oldValue) {
				m_data[i] = newValue;
				found = true;
			}
		return found;
	}
	/** Reverse the order of the entries. */
	public void invert() {
		for (int i = 0, j = m_data.length - 1; i < j; i++, j--) {
			int h = m_data[i];
			m_data[i] = m_data[j];
			m_data[j] = h;
		}
	}
	/** Cyclic shift: the entry at index i moves to index i+num (modulo the size). */
	public void shift(int num) {
		int n = m_data.length;
		if (n == 0)
			return;
		int[] res = new int[n];
		for (int i = 0; i < n; i++)
			res[Math.floorMod(i + num, n)] = m_data[i];
		m_data = res;
	}

	/** Copy entries, name and tags of v; the size becomes that of v. */
	public void copy(PiVector v) {
		if (v == this)
			return;
		copyArray(v);
		copyAttributes(v);
	}
	/** Copy the entries of v; the size becomes that of v. */
	public void copyArray(PiVector v) {
		if (v == this)
			return;
		assureSize(v.m_data.length);
		System.arraycopy(v.m_data, 0, m_data, 0, m_data.length);
	}
	/** Copy the first size entries of the array; the size becomes size. */
	public void copy(int[] data, int size) {
		set(data, size);
	}
	/** Copy size entries of src, starting at its entry srcInd, into this vector starting at destInd. */
	public void copy(int destInd, PiVector src, int srcInd, int size) {
		System.arraycopy(src.m_data, srcInd, m_data, destInd, size);
	}
	/** Copy size vectors of src, starting at srcInd, into dest starting at destInd. */
	public static void copy(PiVector[] dest, int destInd, PiVector[] src, int srcInd, int size) {
		for (int i = 0; i < size; i++) {
			PiVector s = src[srcInd + i];
			if (s == null)
				dest[destInd + i] = null;
			else if (dest[destInd + i] == null || dest[destInd + i] == s)
				dest[destInd + i] = copyNew(s);
			else
				dest[destInd + i].copy(s);
		}
	}
	public static PiVector copyNew(PiVector v) {
		return v == null ? null : (PiVector) v.clone();
	}
	public static PiVector[] copyNew(PiVector[] vec) {
		return vec == null ? null : copyNew(vec, vec.length);
	}
	/** New array holding copies of the first size vectors. */
	public static PiVector[] copyNew(PiVector[] vec, int size) {
		if (vec == null)
			return null;
		PiVector[] res = new PiVector[size];
		for (int i = 0; i < Math.min(size, vec.length); i++)
			res[i] = copyNew(vec[i]);
		return res;
	}
	public Object clone() {
		PiVector v = (PiVector) super.clone();
		v.m_data = m_data.clone();
		return v;
	}

	/**
	 * Array of length size whose vectors have the given size. Vectors of the given array are kept
	 * (resized), missing ones are created.
	 */
	public static PiVector[] realloc(PiVector[] vec, int size, int vecSize) {
		PiVector[] res = vec != null && vec.length == size ? vec : new PiVector[size];
		for (int i = 0; i < size; i++) {
			PiVector v = vec != null && i < vec.length ? vec[i] : null;
			if (v == null)
				v = new PiVector(vecSize);
			else
				v.setSize(vecSize);
			res[i] = v;
		}
		return res;
	}
	/** Array of length size keeping the vectors of the given array; new vectors are empty. */
	public static PiVector[] realloc(PiVector[] vec, int size) {
		PiVector[] res = vec != null && vec.length == size ? vec : new PiVector[size];
		for (int i = 0; i < size; i++) {
			PiVector v = vec != null && i < vec.length ? vec[i] : null;
			res[i] = v != null ? v : new PiVector();
		}
		return res;
	}

	public String toShortString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < m_data.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(m_data[i]);
		}
		return sb.append(']').toString();
	}
}
