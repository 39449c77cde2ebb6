/* Stand-in for the core library's (jv.*) barycentric direction (tangent vector of a triangle); written from jvx's callers. */
package jv.vecmath;

/**
 * Direction inside a triangle in barycentric coordinates: the entries sum to zero, the vector
 * in space is sum d[i]*v[i] over the triangle's vertices v[i]. The direction belongs to the
 * element with index m_elementInd (-1 if none).
 */
public class PdBaryDir extends PdVector {
	/**
	 * Directions of the edges of a triangle: edge i lies opposite to vertex i and runs from
	 * vertex i+1 to vertex i+2.
	 */
	public static final PdBaryDir[] TRIANGLE_EDGE = {
		new PdBaryDir(0., -1., 1.),
		new PdBaryDir(1., 0., -1.),
		new PdBaryDir(-1., 1., 0.)
	};
	/** Index of the element the direction lives in, -1 if none. */
	public int m_elementInd = -1;

	public PdBaryDir() {
		super();
	}
	public PdBaryDir(int size) {
		super(size);
	}
	/** Direction with the given entries. */
	public PdBaryDir(double... data) {
		super(data);
	}

	public int getElementInd() { return m_elementInd; }
	public void setElementInd(int ind) { m_elementInd = ind; }
	/** Set all entries to zero. */
	public void setZero() {
		setConstant(0.);
	}

	/** Copy entries, element index, name and tags. */
	public void copy(PdBaryDir dir) {
		super.copy(dir);
		m_elementInd = dir.m_elementInd;
	}
	public static PdBaryDir copyNew(PdBaryDir dir) {
		return dir == null ? null : (PdBaryDir) dir.clone();
	}
	/**
	 * Array of length size whose directions have size dim. Directions of the given array are kept
	 * (resized), missing ones are created.
	 */
	public static PdBaryDir[] realloc(PdBaryDir[] dir, int size, int dim) {
		PdBaryDir[] res = dir != null && dir.length == size ? dir : new PdBaryDir[size];
		for (int i = 0; i < size; i++) {
			PdBaryDir d = dir != null && i < dir.length ? dir[i] : null;
			if (d == null)
				d = new PdBaryDir(dim);
			else
				d.setSize(dim);
			res[i] = d;
		}
		return res;
	}

	/** this = p - q, the direction from q to p; the element index becomes that of p. */
	public void sub(PdBary p, PdBary q) {
		super.sub(p, q);
		m_elementInd = p.m_elementInd;
	}
	/** this = s*dir, with the element index of dir. */
	public void multScalar(PdBaryDir dir, double s) {
		super.multScalar(dir, s);
		m_elementInd = dir.m_elementInd;
	}
	/** this = base + s*dir, with the element index of base. */
	public void blendBase(PdBaryDir base, double s, PdBaryDir dir) {
		super.blendBase(base, s, dir);
		m_elementInd = base.m_elementInd;
	}
	/** res = sum dir[i]*v[i], the direction in space of the triangle v0, v1, v2; res is created if null. */
	public static PdVector getVector(PdVector res, PdBaryDir dir, PdVector v0, PdVector v1, PdVector v2) {
		if (res == null)
			res = new PdVector(v0.getSize());
		res.blend(dir.m_data[0], v0, dir.m_data[1], v1, dir.m_data[2], v2);
		return res;
	}

	public String toShortString() {
		return "elem=" + m_elementInd + " " + super.toShortString();
	}
}
