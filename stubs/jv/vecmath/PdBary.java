/* Stand-in for the core library's (jv.*) barycentric coordinates of a point in a triangle or on an edge; written from jvx's callers. */
package jv.vecmath;

/**
 * Point given in barycentric coordinates of a simplex (three entries for a triangle, two for
 * an edge): the point is sum b[i]*v[i], the entries sum to one. The point belongs to the element
 * (or edge) with index m_elementInd (-1 if none).
 */
public class PdBary extends PdVector {
	private static final double EPS = 1.E-10;
	/** The vertices of a triangle in barycentric coordinates. */
	public static final PdBary[] TRIANGLE_VERTEX = {
		new PdBary(1., 0., 0.),
		new PdBary(0., 1., 0.),
		new PdBary(0., 0., 1.)
	};
	/** The center of a triangle in barycentric coordinates. */
	public static final PdBary TRIANGLE_CENTER = new PdBary(1. / 3., 1. / 3., 1. / 3.);
	/** Index of the element the point lies in, -1 if none. */
	public int m_elementInd = -1;

	public PdBary() {
		super();
	}
	public PdBary(int size) {
		super(size);
	}
	/** Point with the given coordinates. */
	public PdBary(double... data) {
		super(data);
	}

	/** Point of the element with the given barycentric coordinates. */
	public PdBary(int elementInd, double b0, double b1, double b2) {
		super(b0, b1, b2);
		m_elementInd = elementInd;
	}

	public int getElementInd() { return m_elementInd; }
	public void setElementInd(int ind) { m_elementInd = ind; }
	/** Set element index and the three coordinates. */
	public void set(int elementInd, double b0, double b1, double b2) {
		m_elementInd = elementInd;
		set(b0, b1, b2);
	}

	/** Copy coordinates, element index, name and tags. */
	public void copy(PdBary b) {
		super.copy(b);
		m_elementInd = b.m_elementInd;
	}
	public static PdBary copyNew(PdBary b) {
		return b == null ? null : (PdBary) b.clone();
	}
	/** Copy size points of src, starting at srcInd, into dest starting at destInd. */
	public static void copy(PdBary[] dest, int destInd, PdBary[] src, int srcInd, int size) {
		for (int i = 0; i < size; i++) {
			PdBary s = src[srcInd + i];
			if (s == null)
				dest[destInd + i] = null;
			else if (dest[destInd + i] == null || dest[destInd + i] == s)
				dest[destInd + i] = copyNew(s);
			else
				dest[destInd + i].copy(s);
		}
	}
	/**
	 * Array of length size whose points have size dim. Points of the given array are kept
	 * (resized), missing ones are created.
	 */
	public static PdBary[] realloc(PdBary[] bary, int size, int dim) {
		PdBary[] res = bary != null && bary.length == size ? bary : new PdBary[size];
		for (int i = 0; i < size; i++) {
			PdBary b = bary != null && i < bary.length ? bary[i] : null;
			if (b == null)
				b = new PdBary(dim);
			else
				b.setSize(dim);
			res[i] = b;
		}
		return res;
	}
	/** this = a*p + b*q, with the element index of p. */
	public void blend(double a, PdBary p, double b, PdBary q) {
		super.blend(a, p, b, q);
		m_elementInd = p.m_elementInd;
	}

	/** Whether all coordinates are non-negative, i.e. the point lies in the closed simplex. */
	public boolean isInside() {
		for (double d : m_data)
			if (d < -EPS)
				return false;
		return true;
	}
	/** Index of the first coordinate that vanishes (the edge opposite to that vertex), -1 if none. */
	public int isOnEdge() {
		return isOnEdge(EPS);
	}
	/** Index of the first coordinate of absolute value below eps, -1 if none. */
	public int isOnEdge(double eps) {
		for (int i = 0; i < m_data.length; i++)
			if (Math.abs(m_data[i]) < eps)
				return i;
		return -1;
	}
	/** Index of the vertex the point lies on (its coordinate one, the others below eps), -1 if none. */
	public int isOnVertex(double eps) {
		int ind = -1;
		for (int i = 0; i < m_data.length; i++) {
			if (Math.abs(m_data[i]) < eps)
				continue;
			if (ind != -1 || Math.abs(m_data[i] - 1.) >= eps)
				return -1;
			ind = i;
		}
		return ind;
	}
	/** Move the point into the closed simplex: negative coordinates become zero, the sum one. */
	public void projectToInside() {
		for (int i = 0; i < m_data.length; i++)
			if (m_data[i] < 0.)
				m_data[i] = 0.;
		validate();
	}
	/** Scale the coordinates to sum one; false if their sum vanishes. */
	public boolean validate() {
		double sum = 0.;
		for (double d : m_data)
			sum += d;
		if (Math.abs(sum) < 1.E-14)
			return false;
		if (sum != 1.)
			multScalar(1. / sum);
		return true;
	}

	/**
	 * res = barycentric coordinates (two entries) of the projection of p onto the line through
	 * a and b: p is nearest to res[0]*a + res[1]*b.
	 */
	public static PdBary getBary(PdBary res, PdVector p, PdVector a, PdVector b) {
		if (res == null)
			res = new PdBary(2);
		res.setSize(2);
		double ab = PdVector.sqrDist(a, b);
		double t = ab < 1.E-28 ? 0. : PdVector.dot(a, b, p) / ab;
		res.m_data[0] = 1. - t;
		res.m_data[1] = t;
		return res;
	}
	/** res = b[0]*v0 + b[1]*v1 + b[2]*v2; res is created if null. */
	public static PdVector getVertex(PdVector res, PdBary b, PdVector v0, PdVector v1, PdVector v2) {
		return b.getVertex(res, v0, v1, v2);
	}
	/** res = point of this triangle position in the triangle v0, v1, v2; res is created if null. */
	public PdVector getVertex(PdVector res, PdVector v0, PdVector v1, PdVector v2) {
		if (res == null)
			res = new PdVector(v0.getSize());
		res.blend(m_data[0], v0, m_data[1], v1, m_data[2], v2);
		return res;
	}
	/** res = point of this edge position on the edge v0, v1; res is created if null. */
	public PdVector getVertex(PdVector res, PdVector v0, PdVector v1) {
		if (res == null)
			res = new PdVector(v0.getSize());
		res.blend(m_data[0], v0, m_data[1], v1);
		return res;
	}

	public String toShortString() {
		return "elem=" + m_elementInd + " " + super.toShortString();
	}
}
