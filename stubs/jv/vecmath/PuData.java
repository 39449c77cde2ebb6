/* Stand-in for the core library's (jv.*) helpers for arrays of data; written from jvx's callers. */
package jv.vecmath;

/** Static helpers to copy and resize arrays of primitive data. */
public final class PuData {
	private PuData() {}

	/**
	 * Copy src into dest. If dest is null or of another length a new array is made.
	 * Returns the array holding the copy, null if src is null.
	 */
	public static boolean[] copy(boolean[] dest, boolean[] src) {
		if (src == null)
			return null;
		if (dest == null || dest.length != src.length)
			return src.clone();
		System.arraycopy(src, 0, dest, 0, src.length);
		return dest;
	}
	/** Copy src into dest; see {@link #copy(boolean[], boolean[])}. */
	public static int[] copy(int[] dest, int[] src) {
		if (src == null)
			return null;
		if (dest == null || dest.length != src.length)
			return src.clone();
		System.arraycopy(src, 0, dest, 0, src.length);
		return dest;
	}
	/** Copy src into dest; see {@link #copy(boolean[], boolean[])}. */
	public static double[] copy(double[] dest, double[] src) {
		if (src == null)
			return null;
		if (dest == null || dest.length != src.length)
			return src.clone();
		System.arraycopy(src, 0, dest, 0, src.length);
		return dest;
	}
	/** Array of the given size keeping the leading entries; new entries get the value. */
	public static boolean[] realloc(boolean[] data, int size, boolean value) {
		if (data != null && data.length == size)
			return data;
		boolean[] res = new boolean[size];
		int n = data == null ? 0 : Math.min(size, data.length);
		if (n > 0)
			System.arraycopy(data, 0, res, 0, n);
		for (int i = n; i < size; i++)
			res[i] = value;
		return res;
	}
}
