/* Stand-in for the core library's (jv.*) numeric helper functions; written from jvx's callers. */
package jv.vecmath;

/** Static numeric helpers. */
public final class PuMath {
	private PuMath() {}

	/** Square of x. */
	public static double sqr(double x) {
		return x * x;
	}
	/** Absolute value of a with the sign of b. */
	public static double sign(double a, double b) {
		return b >= 0. ? Math.abs(a) : -Math.abs(a);
	}
	/** base raised to the integer power n. */
	public static double exp(double base, long n) {
		return Math.pow(base, n);
	}
	/** Logarithm of x to the given base. */
	public static double log(double base, int x) {
		return Math.log(x) / Math.log(base);
	}
	/** The value rounded to a multiple of the precision. */
	public static double precision(double value, double precision) {
		if (precision <= 0.)
			return value;
		return Math.round(value / precision) * precision;
	}

	/**
	 * Sort indirectly: fill index[0..n-1] with the indices of the first n values in ascending
	 * order of the values (heap sort); the values stay unchanged.
	 */
	public static void heapsort(int n, double[] value, int[] index) {
		for (int i = 0; i < n; i++)
			index[i] = i;
		for (int i = n / 2 - 1; i >= 0; i--)
			siftDown(value, index, i, n);
		for (int end = n - 1; end > 0; end--) {
			int h = index[0];
			index[0] = index[end];
			index[end] = h;
			siftDown(value, index, 0, end);
		}
	}
	private static void siftDown(double[] value, int[] index, int root, int n) {
		int h = index[root];
		double v = value[h];
		while (2 * root + 1 < n) {
			int child = 2 * root + 1;
			if (child + 1 < n && value[index[child + 1]] > value[index[child]])
				child++;
			if (value[index[child]] <= v)
				break;
			index[root] = index[child];
			root = child;
		}
		index[root] = h;
	}
	/**
	 * Sort indirectly: fill index[0..n-1] with the indices of the first n values in ascending
	 * order of the values (heap sort); the values stay unchanged.
	 */
	public static void heapsort(int n, int[] value, int[] index) {
		double[] d = new double[n];
		for (int i = 0; i < n; i++)
			d[i] = value[i];
		heapsort(n, d, index);
	}
}
