/* Stand-in for the core library's (jv.*) vector of doubles; written from jvx's callers. */
package jv.vecmath;

/**
 * Vector of doubles with arithmetic in any dimension. Instance methods writing a result
 * into this vector adjust its size to the result when needed.
 * Angles: the scalar <code>angle</code> methods answer degrees, the array forms and
 * <code>angleWithOrientation</code> answer radians.
 */
public class PdVector extends P_Vector {
	private static final double EPS = 1.E-14;
	/** The entries; accessed directly. */
	public double[] m_data;

	public PdVector() {
		m_data = new double[0];
	}
	public PdVector(int size) {
		m_data = new double[Math.max(0, size)];
	}
	/** Vector with the given entries (copied). */
	public PdVector(double... data) {
		m_data = data == null ? new double[0] : data.clone();
	}

	public int getSize() { return m_data.length; }
	public void setSize(int size) {
		if (size < 0)
			size = 0;
		if (size != m_data.length)
			m_data = java.util.Arrays.copyOf(m_data, size);
	}
	private void assureSize(int size) {
		if (m_data.length != size)
			m_data = new double[size];
	}
	/** Take the entries of res, into the current array if the size stays. */
	private void setData(double[] res) {
		if (res.length == m_data.length)
			System.arraycopy(res, 0, m_data, 0, res.length);
		else
			m_data = res;
	}

	public double getEntry(int i) { return m_data[i]; }
	/** Set an entry; an index past the end enlarges the vector. */
	public void setEntry(int i, double value) {
		if (i >= m_data.length)
			setSize(i + 1);
		m_data[i] = value;
	}
	public double getFirstEntry() { return m_data[0]; }
	public double getLastEntry() { return m_data[m_data.length - 1]; }
	/** Append an entry at the end. */
	public void addEntry(double value) {
		int n = m_data.length;
		setSize(n + 1);
		m_data[n] = value;
	}

	/** Set the entries from an array; the size becomes the length of the array. */
	public void set(double[] data) {
		m_data = data.clone();
	}
	/** Set the first size entries of the array; the size becomes size. */
	public void set(double[] data, int size) {
		assureSize(size);
		System.arraycopy(data, 0, m_data, 0, size);
	}
	public void set(double x, double y) {
		assureSize(2);
		m_data[0] = x;
		m_data[1] = y;
	}
	public void set(double x, double y, double z) {
		assureSize(3);
		m_data[0] = x;
		m_data[1] = y;
		m_data[2] = z;
	}
	/** Copy size entries of v starting at its entry start; the size becomes size. */
	public void set(PdVector v, int start, int size) {
		assureSize(size);
		System.arraycopy(v.m_data, start, m_data, 0, size);
	}
	/** Set from size entries of the integer array starting at its entry start; the size becomes size. */
	public void set(int[] data, int start, int size) {
		assureSize(size);
		for (int i = 0; i < size; i++)
			m_data[i] = data[start + i];
	}
	public void setConstant(double value) {
		java.util.Arrays.fill(m_data, value);
	}
	/** Set all entries of all vectors of the array to the value. */
	public static void setConstant(PdVector[] vec, double value) {
		if (vec == null)
			return;
		for (PdVector v : vec)
			if (v != null)
				v.setConstant(value);
	}

	/** Copy entries, name and tags of v; the size becomes that of v. */
	public void copy(PdVector v) {
		if (v == this)
			return;
		copyArray(v);
		copyAttributes(v);
	}
	/** Copy the entries of v; the size becomes that of v. */
	public void copyArray(PdVector v) {
		if (v == this)
			return;
		assureSize(v.m_data.length);
		System.arraycopy(v.m_data, 0, m_data, 0, m_data.length);
	}
	/** Copy the first size entries of the array; the size becomes size. */
	public void copy(double[] data, int size) {
		set(data, size);
	}
	/** Copy size vectors of src, starting at srcInd, into dest starting at destInd. */
	public static void copy(PdVector[] dest, int destInd, PdVector[] src, int srcInd, int size) {
		for (int i = 0; i < size; i++) {
			PdVector s = src[srcInd + i];
			if (s == null)
				dest[destInd + i] = null;
			else if (dest[destInd + i] == null || dest[destInd + i] == s)
				dest[destInd + i] = copyNew(s);
			else
				dest[destInd + i].copy(s);
		}
	}
	public static PdVector copyNew(PdVector v) {
		return v == null ? null : (PdVector) v.clone();
	}
	public static PdVector[] copyNew(PdVector[] vec) {
		return vec == null ? null : copyNew(vec, vec.length);
	}
	/** New array holding copies of the first size vectors. */
	public static PdVector[] copyNew(PdVector[] vec, int size) {
		if (vec == null)
			return null;
		PdVector[] res = new PdVector[size];
		for (int i = 0; i < size; i++)
			res[i] = copyNew(vec[i]);
		return res;
	}
	public Object clone() {
		PdVector v = (PdVector) super.clone();
		v.m_data = m_data.clone();
		return v;
	}

	/** New array [n][m] of vectors of size dim. */
	public static PdVector[][] alloc(int n, int m, int dim) {
		PdVector[][] res = new PdVector[n][m];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < m; j++)
				res[i][j] = new PdVector(dim);
		return res;
	}
	/**
	 * Array of length size whose vectors have size dim. Vectors of the given array are kept
	 * (resized to dim), missing ones are created.
	 */
	public static PdVector[] realloc(PdVector[] vec, int size, int dim) {
		PdVector[] res = vec != null && vec.length == size ? vec : new PdVector[size];
		for (int i = 0; i < size; i++) {
			PdVector v = vec != null && i < vec.length ? vec[i] : null;
			if (v == null)
				v = new PdVector(dim);
			else
				v.setSize(dim);
			res[i] = v;
		}
		return res;
	}
	/**
	 * Array of length size keeping the vectors of the given array; new vectors get the size
	 * of the last given vector.
	 */
	public static PdVector[] realloc(PdVector[] vec, int size) {
		int dim = 0;
		if (vec != null)
			for (int i = Math.min(size, vec.length) - 1; i >= 0; i--)
				if (vec[i] != null) {
					dim = vec[i].getSize();
					break;
				}
		PdVector[] res = vec != null && vec.length == size ? vec : new PdVector[size];
		for (int i = 0; i < size; i++) {
			PdVector v = vec != null && i < vec.length ? vec[i] : null;
			res[i] = v != null ? v : new PdVector(dim);
		}
		return res;
	}

	// ---- arithmetic ----
	/** this += v. */
	public void add(PdVector v) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] += v.m_data[i];
	}
	/** this += s*v. */
	public void add(double s, PdVector v) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] += s * v.m_data[i];
	}
	/** this = a + b. */
	public void add(PdVector a, PdVector b) {
		int n = Math.min(a.m_data.length, b.m_data.length);
		assureSize(n);
		for (int i = 0; i < n; i++)
			m_data[i] = a.m_data[i] + b.m_data[i];
	}
	public static PdVector addNew(PdVector a, PdVector b) {
		PdVector res = new PdVector(a.getSize());
		res.add(a, b);
		return res;
	}
	/** this -= v. */
	public void sub(PdVector v) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] -= v.m_data[i];
	}
	/** this = a - b. */
	public void sub(PdVector a, PdVector b) {
		int n = Math.min(a.m_data.length, b.m_data.length);
		assureSize(n);
		for (int i = 0; i < n; i++)
			m_data[i] = a.m_data[i] - b.m_data[i];
	}
	public static PdVector subNew(PdVector a, PdVector b) {
		PdVector res = new PdVector(a.getSize());
		res.sub(a, b);
		return res;
	}
	public void multScalar(double s) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] *= s;
	}
	/** this = s*v. */
	public void multScalar(PdVector v, double s) {
		assureSize(v.m_data.length);
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = s * v.m_data[i];
	}
	/** this = a*u + b*v. */
	public void blend(double a, PdVector u, double b, PdVector v) {
		int n = Math.min(u.m_data.length, v.m_data.length);
		assureSize(n);
		for (int i = 0; i < n; i++)
			m_data[i] = a * u.m_data[i] + b * v.m_data[i];
	}
	/** this = a*u + b*v + c*w. */
	public void blend(double a, PdVector u, double b, PdVector v, double c, PdVector w) {
		int n = Math.min(u.m_data.length, Math.min(v.m_data.length, w.m_data.length));
		assureSize(n);
		for (int i = 0; i < n; i++)
			m_data[i] = a * u.m_data[i] + b * v.m_data[i] + c * w.m_data[i];
	}
	public static PdVector blendNew(double a, PdVector u, double b, PdVector v) {
		PdVector res = new PdVector(u.getSize());
		res.blend(a, u, b, v);
		return res;
	}
	public static PdVector blendNew(double a, PdVector u, double b, PdVector v, double c, PdVector w) {
		PdVector res = new PdVector(u.getSize());
		res.blend(a, u, b, v, c, w);
		return res;
	}
	/** New vector a*u + b*v + c*w + d*x. */
	public static PdVector blendNew(double a, PdVector u, double b, PdVector v, double c, PdVector w, double d,
		PdVector x) {
		PdVector res = blendNew(a, u, b, v, c, w);
		res.add(d, x);
		return res;
	}
	/** this = base + s*dir. */
	public void blendBase(PdVector base, double s, PdVector dir) {
		int n = Math.min(base.m_data.length, dir.m_data.length);
		assureSize(n);
		for (int i = 0; i < n; i++)
			m_data[i] = base.m_data[i] + s * dir.m_data[i];
	}

	// ---- products and norms ----
	public double dot(PdVector v) {
		double s = 0.;
		int n = Math.min(m_data.length, v.m_data.length);
		for (int i = 0; i < n; i++)
			s += m_data[i] * v.m_data[i];
		return s;
	}
	public static double dot(PdVector a, PdVector b) {
		return a.dot(b);
	}
	/** Dot product of (b-a) and (c-a). */
	public static double dot(PdVector a, PdVector b, PdVector c) {
		double s = 0.;
		int n = Math.min(a.m_data.length, Math.min(b.m_data.length, c.m_data.length));
		for (int i = 0; i < n; i++)
			s += (b.m_data[i] - a.m_data[i]) * (c.m_data[i] - a.m_data[i]);
		return s;
	}
	/** Dot product of dir and (a-b). */
	public static double dotDir(PdVector dir, PdVector a, PdVector b) {
		double s = 0.;
		int n = Math.min(dir.m_data.length, Math.min(a.m_data.length, b.m_data.length));
		for (int i = 0; i < n; i++)
			s += dir.m_data[i] * (a.m_data[i] - b.m_data[i]);
		return s;
	}
	/** this = a x b, in three dimensions. */
	public void cross(PdVector a, PdVector b) {
		double x = a.m_data[1] * b.m_data[2] - a.m_data[2] * b.m_data[1];
		double y = a.m_data[2] * b.m_data[0] - a.m_data[0] * b.m_data[2];
		double z = a.m_data[0] * b.m_data[1] - a.m_data[1] * b.m_data[0];
		assureSize(3);
		m_data[0] = x;
		m_data[1] = y;
		m_data[2] = z;
	}
	public static PdVector crossNew(PdVector a, PdVector b) {
		PdVector res = new PdVector(3);
		res.cross(a, b);
		return res;
	}
	public double sqrLength() {
		return dot(this);
	}
	public double length() {
		return Math.sqrt(sqrLength());
	}
	/** Scale to length one; false (and unchanged) if the length is zero. */
	public boolean normalize() {
		double l = length();
		if (l < EPS)
			return false;
		multScalar(1. / l);
		return true;
	}
	/** Scale to the given length; false (and unchanged) if the length is zero. */
	public boolean setLength(double length) {
		double l = length();
		if (l < EPS)
			return false;
		multScalar(length / l);
		return true;
	}
	public double sqrDist(PdVector v) {
		double s = 0.;
		int n = Math.min(m_data.length, v.m_data.length);
		for (int i = 0; i < n; i++) {
			double d = m_data[i] - v.m_data[i];
			s += d * d;
		}
		return s;
	}
	public static double sqrDist(PdVector a, PdVector b) {
		return a.sqrDist(b);
	}
	public double dist(PdVector v) {
		return Math.sqrt(sqrDist(v));
	}
	public static double dist(PdVector a, PdVector b) {
		return a.dist(b);
	}
	/** Remove the component along v; false if v is zero. */
	public boolean orthogonalize(PdVector v) {
		double vv = v.sqrLength();
		if (vv < EPS * EPS)
			return false;
		add(-dot(v) / vv, v);
		return true;
	}
	/** res = the part of this vector orthogonal to dir; res is created if null. */
	public PdVector orthogonalPart(PdVector res, PdVector dir) {
		if (res == null)
			res = new PdVector(getSize());
		res.copyArray(this);
		res.orthogonalize(dir);
		return res;
	}
	/** this = unit normal of the plane through a, b, c ((b-a) x (c-a) normalized); false if degenerate. */
	public boolean normalOfPlane(PdVector a, PdVector b, PdVector c) {
		PdVector u = subNew(b, a);
		PdVector w = subNew(c, a);
		cross(u, w);
		return normalize();
	}
	/** this = a unit vector orthogonal to v (three dimensions); false if v is zero. */
	public boolean normalToVector(PdVector v) {
		int n = v.getSize();
		if (n < 2 || v.length() < EPS)
			return false;
		// orthogonal to v, built from the two largest components
		int i0 = 0;
		for (int i = 1; i < n; i++)
			if (Math.abs(v.m_data[i]) > Math.abs(v.m_data[i0]))
				i0 = i;
		int i1 = i0 == 0 ? 1 : 0;
		for (int i = 0; i < n; i++)
			if (i != i0 && Math.abs(v.m_data[i]) > Math.abs(v.m_data[i1]))
				i1 = i;
		assureSize(n);
		setConstant(0.);
		m_data[i0] = -v.m_data[i1];
		m_data[i1] = v.m_data[i0];
		return normalize();
	}
	public static PdVector normalToVectorNew(PdVector v) {
		PdVector res = new PdVector(v.getSize());
		res.normalToVector(v);
		return res;
	}

	// ---- angles and areas ----
	/** Angle between a and b in degrees, 0 if one of them is zero. */
	public static double angle(PdVector a, PdVector b) {
		double la = a.length(), lb = b.length();
		if (la < EPS || lb < EPS)
			return 0.;
		return Math.toDegrees(angleRad(a.dot(b) / (la * lb)));
	}
	private static double angleRad(double cos) {
		return Math.acos(Math.max(-1., Math.min(1., cos)));
	}
	/** Angle in degrees at the vertex c between the directions to a and b. */
	public static double angle(PdVector c, PdVector a, PdVector b) {
		return angle(subNew(a, c), subNew(b, c));
	}
	/** Interior angles (radians) of the triangle a, b, c at a, b and c. */
	public static void angle(double[] ang, PdVector a, PdVector b, PdVector c) {
		ang[0] = Math.toRadians(angle(a, b, c));
		ang[1] = Math.toRadians(angle(b, c, a));
		ang[2] = Math.toRadians(angle(c, a, b));
	}
	/** Interior angles (radians) of the triangle given by the first three vectors. */
	public static void angle(double[] ang, PdVector[] tri) {
		angle(ang, tri[0], tri[1], tri[2]);
	}
	/**
	 * Angle in radians from a to b in (-pi, pi]; negative if a x b points against axis
	 * (three dimensions).
	 */
	public static double angleWithOrientation(PdVector a, PdVector b, PdVector axis) {
		double ang = Math.toRadians(angle(a, b));
		if (a.getSize() == 3 && b.getSize() == 3 && crossNew(a, b).dot(axis) < 0.)
			ang = -ang;
		return ang;
	}
	/** Area of the triangle a, b, c in any dimension. */
	public static double area(PdVector a, PdVector b, PdVector c) {
		PdVector u = subNew(b, a);
		PdVector v = subNew(c, a);
		double uu = u.dot(u), vv = v.dot(v), uv = u.dot(v);
		return 0.5 * Math.sqrt(Math.max(0., uu * vv - uv * uv));
	}
	/** Area of a planar polygon (the length of its vector area in three dimensions). */
	public static double area(PdVector[] poly) {
		int n = poly.length;
		if (n < 3)
			return 0.;
		int dim = poly[0].getSize();
		if (dim == 2) {
			double s = 0.;
			for (int i = 0; i < n; i++) {
				PdVector p = poly[i], q = poly[(i + 1) % n];
				s += p.m_data[0] * q.m_data[1] - q.m_data[0] * p.m_data[1];
			}
			return 0.5 * Math.abs(s);
		}
		if (dim == 3) {
			PdVector sum = new PdVector(3);
			for (int i = 1; i < n - 1; i++)
				sum.add(crossNew(subNew(poly[i], poly[0]), subNew(poly[i + 1], poly[0])));
			return 0.5 * sum.length();
		}
		double s = 0.;
		for (int i = 1; i < n - 1; i++)
			s += area(poly[0], poly[i], poly[i + 1]);
		return s;
	}

	// ---- extrema ----
	public double max() {
		double m = Double.NEGATIVE_INFINITY;
		for (double d : m_data)
			m = Math.max(m, d);
		return m;
	}
	public double min() {
		double m = Double.POSITIVE_INFINITY;
		for (double d : m_data)
			m = Math.min(m, d);
		return m;
	}
	/** Largest absolute value of the entries. */
	public double maxAbs() {
		double m = 0.;
		for (double d : m_data)
			m = Math.max(m, Math.abs(d));
		return m;
	}
	/** Mean of the entries. */
	public double average() {
		if (m_data.length == 0)
			return 0.;
		double s = 0.;
		for (double d : m_data)
			s += d;
		return s / m_data.length;
	}
	/** res = entrywise maximum of the first size vectors of the array. */
	public static void max(PdVector res, PdVector[] vec, int size) {
		if (size <= 0)
			return;
		res.copyArray(vec[0]);
		for (int i = 1; i < size; i++)
			for (int k = 0; k < res.m_data.length; k++)
				res.m_data[k] = Math.max(res.m_data[k], vec[i].m_data[k]);
	}
	/** res = entrywise minimum of the first size vectors of the array. */
	public static void min(PdVector res, PdVector[] vec, int size) {
		if (size <= 0)
			return;
		res.copyArray(vec[0]);
		for (int i = 1; i < size; i++)
			for (int k = 0; k < res.m_data.length; k++)
				res.m_data[k] = Math.min(res.m_data[k], vec[i].m_data[k]);
	}
	/**
	 * For ascending entries: index of the last entry not larger than the value,
	 * -1 if the value is smaller than all entries.
	 */
	public int indexOfValueInOrdering(double value) {
		int lo = 0, hi = m_data.length - 1, res = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (m_data[mid] <= value) {
				res = mid;
				lo = mid + 1;
			} else
				hi = mid - 1;
		}
		return res;
	}
	/** One vector holding the entries of all vectors of the array one after the other. */
	public static PdVector flatten(PdVector[] vec) {
		int n = 0;
		for (PdVector v : vec)
			n += v.getSize();
		PdVector res = new PdVector(n);
		int k = 0;
		for (PdVector v : vec) {
			System.arraycopy(v.m_data, 0, res.m_data, k, v.getSize());
			k += v.getSize();
		}
		return res;
	}
	/** Reverse the order of the first size entries. */
	public void invert(int size) {
		size = Math.min(size, m_data.length);
		for (int i = 0, j = size - 1; i < j; i++, j--) {
			double h = m_data[i];
			m_data[i] = m_data[j];
			m_data[j] = h;
		}
	}

	// ---- matrices ----
	/** this = m * this. */
	public void leftMultMatrix(PdMatrix m) {
		leftMultMatrix(m, this);
	}
	/** this = m * v. */
	public void leftMultMatrix(PdMatrix m, PdVector v) {
		int rows = m.getISize(), cols = Math.min(m.getJSize(), v.getSize());
		double[] res = new double[rows];
		for (int i = 0; i < rows; i++) {
			double s = 0.;
			double[] row = m.m_data[i];
			for (int j = 0; j < cols; j++)
				s += row[j] * v.m_data[j];
			res[i] = s;
		}
		setData(res);
	}
	/** this = v^T * m, the line vector v multiplied from the left onto m. */
	public void rightMultMatrix(PdVector v, PdMatrix m) {
		int rows = Math.min(m.getISize(), v.getSize()), cols = m.getJSize();
		double[] res = new double[cols];
		for (int i = 0; i < rows; i++) {
			double vi = v.m_data[i];
			double[] row = m.m_data[i];
			for (int j = 0; j < cols; j++)
				res[j] += vi * row[j];
		}
		setData(res);
	}
	/**
	 * this = affine image of v under the homogeneous matrix m of size dim+1 (linear part in the
	 * upper left block, translation in the last column). With bPoint v is a point and is
	 * translated (and divided by the homogeneous coordinate), else a direction.
	 */
	public void leftMultAffin(PdMatrix m, PdVector v, boolean bPoint) {
		int dim = m.getISize() - 1;
		int n = Math.min(dim, v.getSize());
		double[] res = new double[v.getSize()];
		for (int i = 0; i < n; i++) {
			double s = bPoint ? m.m_data[i][dim] : 0.;
			for (int j = 0; j < n; j++)
				s += m.m_data[i][j] * v.m_data[j];
			res[i] = s;
		}
		for (int i = n; i < res.length; i++)
			res[i] = v.m_data[i];
		if (bPoint) {
			double w = m.m_data[dim][dim];
			for (int j = 0; j < n; j++)
				w += m.m_data[dim][j] * v.m_data[j];
			if (w != 0. && w != 1.)
				for (int i = 0; i < n; i++)
					res[i] /= w;
		}
		setData(res);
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
