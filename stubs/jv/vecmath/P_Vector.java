/* Stand-in for the core library's (jv.*) abstract base of vectors (name, tags, array helpers); written from jvx's callers. */
package jv.vecmath;

/**
 * Base of double and integer vectors. A vector carries an optional name
 * (shown as label of vertices and elements) and a set of tags (e.g. selected, marked).
 * Kept lightweight since a geometry holds one vector per vertex and element.
 */
public abstract class P_Vector implements Cloneable, java.io.Serializable {
	/** Optional name, null if none. */
	protected String m_name;
	/** Bit set of tags 0..63. */
	protected long m_tag;

	/** Number of entries. */
	public abstract int getSize();
	/** Change the number of entries, keeping the leading ones. */
	public abstract void setSize(int size);
	/** Short text of the entries. */
	public abstract String toShortString();

	public String getName() { return m_name; }
	public void setName(String name) { m_name = name; }
	public void setTag(int tag) { m_tag |= 1L << tag; }
	public void clearTag(int tag) { m_tag &= ~(1L << tag); }
	public boolean hasTag(int tag) { return (m_tag & (1L << tag)) != 0; }
	/** Copy name and tags of another vector. */
	protected void copyAttributes(P_Vector v) {
		m_name = v.m_name;
		m_tag = v.m_tag;
	}

	/** Deep copy of the vector. */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	/**
	 * Deep copy of an array of vectors: the new array has the runtime type of the given one,
	 * each entry is a clone. Returns null for null.
	 */
	public static P_Vector[] clone(P_Vector[] src) {
		if (src == null)
			return null;
		P_Vector[] res = src.clone();
		for (int i = 0; i < res.length; i++)
			if (res[i] != null)
				res[i] = (P_Vector) res[i].clone();
		return res;
	}
	/** Reverse the order of the first size entries of the array. */
	public static void invert(P_Vector[] vec, int size) {
		if (vec == null)
			return;
		size = Math.min(size, vec.length);
		for (int i = 0, j = size - 1; i < j; i++, j--) {
			P_Vector h = vec[i];
			vec[i] = vec[j];
			vec[j] = h;
		}
	}
	public String toString() {
		return (m_name != null ? m_name + " " : "") + toShortString();
	}
}
