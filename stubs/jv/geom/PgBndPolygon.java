/* Stand-in for the core library's (jv.*) boundary polygon of an element set; written from jvx's callers. */
package jv.geom;

import jv.object.PsObject;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * A boundary curve of an element set. Its vertex i is the vertex getVertexInd().m_data[i] of the
 * element set; a closed boundary repeats its first vertex index at its end. Boundary edge t joins
 * the vertices t and t+1 and belongs to the element getElementInd().m_data[t].
 * The polygon's own vertices are copies of the element set's vertices, see assignVertices().
 */
public class PgBndPolygon extends PgPolygon {
	/** Element set whose boundary this is. */
	protected PgElementSet m_geometry;
	/** Indices of the vertices in the element set. */
	protected PiVector m_vertexInd = new PiVector(0);
	/** Index of the element of each boundary edge. */
	protected PiVector m_elementInd = new PiVector(0);
	protected PgBndConstraint m_bndConstraint;
	/** Vertex indices of the conforming surface, kept while the surface is non-conforming. */
	protected PiVector m_conformingVertexInd;

	public PgBndPolygon() {
		this(3);
	}
	public PgBndPolygon(int dim) {
		super(dim);
	}

	public PgElementSet getGeometry() { return m_geometry; }
	public void setGeometry(PgElementSet geom) { m_geometry = geom; }

	/** Set the number of vertices; the vertex and element indices are resized along. */
	public void setNumVertices(int num) {
		super.setNumVertices(num);
		if (m_vertexInd == null)
			m_vertexInd = new PiVector(0);
		m_vertexInd.setSize(m_numVertices);
		if (m_elementInd == null)
			m_elementInd = new PiVector(0);
		m_elementInd.setSize(Math.max(m_numVertices - 1, 0));
	}
	/** Indices of the vertices in the element set; changes go into the polygon. */
	public PiVector getVertexInd() { return m_vertexInd; }
	/** Indices of the elements of the boundary edges; changes go into the polygon. */
	public PiVector getElementInd() { return m_elementInd; }
	/** Number of boundary edges with an element. */
	public int getNumElements() { return m_elementInd.getSize(); }

	public PgBndConstraint getBndConstraint() { return m_bndConstraint; }
	public void setBndConstraint(PgBndConstraint constraint) { m_bndConstraint = constraint; }

	/** Copy the coordinates of the element set's vertices into the vertices of the polygon. */
	public boolean assignVertices() {
		if (m_geometry == null)
			return false;
		int nv = m_geometry.getNumVertices();
		PdVector[] v = m_geometry.getVertices();
		if (m_geometry.getDimOfVertices() != m_dim)
			setDimOfVertices(m_geometry.getDimOfVertices());
		boolean ok = true;
		for (int i = 0; i < m_numVertices; i++) {
			int ind = m_vertexInd.m_data[i];
			if (ind < 0 || ind >= nv)
				ok = false;
			else
				setVertex(i, v[ind]);
		}
		return ok;
	}

	/** Number of boundary edges: consecutive vertex pairs, and the closing pair of a closed polygon not repeating its first vertex. */
	private int numBndEdges() {
		int n = m_numVertices;
		if (n < 2)
			return 0;
		boolean extra = m_bClosed && m_vertexInd.m_data[0] != m_vertexInd.m_data[n - 1];
		return extra ? n : n - 1;
	}

	/**
	 * Find for each boundary edge the element of the element set that contains it, preferring an
	 * element without neighbour across the edge, and refresh the vertex coordinates.
	 * Returns false if an edge lies in no element.
	 */
	public boolean makeElementInd() {
		if (m_geometry == null)
			return false;
		int ne = numBndEdges();
		m_elementInd.setSize(ne);
		int nv = m_geometry.getNumVertices();
		int numEl = m_geometry.getNumElements();
		PiVector[] el = m_geometry.getElements();
		PiVector[] nb = m_geometry.getNeighbours();
		// elements around each vertex of the polygon
		java.util.Map<Integer, java.util.List<Integer>> star = new java.util.HashMap<>();
		for (int i = 0; i < m_numVertices; i++)
			star.put(m_vertexInd.m_data[i], new java.util.ArrayList<>());
		for (int e = 0; e < numEl; e++)
			for (int j = 0; j < el[e].getSize(); j++) {
				java.util.List<Integer> l = star.get(el[e].m_data[j]);
				if (l != null)
					l.add(e);
			}
		boolean ok = true;
		for (int t = 0; t < ne; t++) {
			int a = m_vertexInd.m_data[t], b = m_vertexInd.m_data[(t + 1) % m_numVertices];
			int found = -1;
			java.util.List<Integer> l = a >= 0 && a < nv ? star.get(a) : null;
			if (l != null)
				for (int e : l) {
					int loc = edgeLocInd(el[e], a, b);
					if (loc < 0)
						continue;
					boolean bnd = nb == null || e >= nb.length || nb[e] == null || loc >= nb[e].getSize()
						|| nb[e].m_data[loc] < 0;
					if (found < 0 || bnd)
						found = e;
					if (bnd)
						break;
				}
			m_elementInd.m_data[t] = found;
			if (found < 0)
				ok = false;
		}
		assignVertices();
		return ok;
	}
	/** Local index k of the edge a-b in the element, the edge joining its vertices k+1 and k+2; -1 if not contained. */
	private static int edgeLocInd(PiVector elem, int a, int b) {
		int n = elem.getSize();
		for (int k = 0; k < n; k++) {
			int p = elem.m_data[(k + 1) % n], q = elem.m_data[(k + 2) % n];
			if ((p == a && q == b) || (p == b && q == a))
				return k;
		}
		return -1;
	}

	/**
	 * Follow the element set into its non-conforming form, whose vertices are the midpoints of the
	 * edges: each boundary edge is replaced by its midpoint vertex. The element set must hold the
	 * conforming elements as saved elements and the elements over the edge vertices as elements.
	 */
	public boolean makeNonConforming() {
		if (m_geometry == null || m_conformingVertexInd != null)
			return false;
		PiVector[] saved = m_geometry.getSavedElements();
		PiVector[] el = m_geometry.getElements();
		if (saved == null || el == null)
			return false;
		int ne = numBndEdges();
		if (m_elementInd.getSize() < ne)
			return false;
		boolean closed = m_bClosed || ne > 0 && m_vertexInd.m_data[0] == m_vertexInd.m_data[m_numVertices - 1];
		PiVector mid = new PiVector(closed && ne > 0 ? ne + 1 : ne);
		for (int t = 0; t < ne; t++) {
			int e = m_elementInd.m_data[t];
			if (e < 0 || e >= saved.length || e >= el.length)
				return false;
			int a = m_vertexInd.m_data[t], b = m_vertexInd.m_data[(t + 1) % m_numVertices];
			int loc = edgeLocInd(saved[e], a, b);
			if (loc < 0)
				return false;
			mid.m_data[t] = el[e].m_data[loc];
		}
		if (closed && ne > 0)
			mid.m_data[ne] = mid.m_data[0];
		// midpoint t lies in the element of edge t
		PiVector elInd = PiVector.copyNew(m_elementInd);
		elInd.setSize(ne);
		m_conformingVertexInd = (PiVector) m_vertexInd.clone();
		setNumVertices(mid.getSize());
		m_vertexInd.copy(mid);
		m_elementInd = elInd;
		assignVertices();
		return true;
	}
	/** Return to the vertex indices of the conforming element set, see makeNonConforming(). */
	public boolean makeConforming() {
		if (m_conformingVertexInd == null)
			return false;
		PiVector ind = m_conformingVertexInd;
		m_conformingVertexInd = null;
		setNumVertices(ind.getSize());
		m_vertexInd.copy(ind);
		return makeElementInd();
	}

	public void copy(PsObject object) {
		super.copy(object);
		if (!(object instanceof PgBndPolygon))
			return;
		PgBndPolygon b = (PgBndPolygon) object;
		m_geometry = b.m_geometry;
		m_vertexInd = (PiVector) b.m_vertexInd.clone();
		m_elementInd = (PiVector) b.m_elementInd.clone();
		m_bndConstraint = b.m_bndConstraint == null ? null : (PgBndConstraint) b.m_bndConstraint.clone();
		m_conformingVertexInd = b.m_conformingVertexInd == null ? null : (PiVector) b.m_conformingVertexInd.clone();
	}
	/** Deep copy, on the same element set. */
	public Object clone() {
		PgBndPolygon b = (PgBndPolygon) super.clone();
		if (b == null)
			return null;
		b.m_vertexInd = (PiVector) m_vertexInd.clone();
		b.m_elementInd = (PiVector) m_elementInd.clone();
		if (m_bndConstraint != null)
			b.m_bndConstraint = (PgBndConstraint) m_bndConstraint.clone();
		if (m_conformingVertexInd != null)
			b.m_conformingVertexInd = (PiVector) m_conformingVertexInd.clone();
		return b;
	}
}
