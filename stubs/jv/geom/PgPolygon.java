/* Stand-in for the core library's (jv.*) polygon: vertices joined in their order; written from jvx's callers. */
package jv.geom;

import java.awt.Color;

import jv.object.PsObject;
import jv.project.PgGeometryIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * A polygon through its vertices in their order, closed or open.
 * Edge i joins vertex i and vertex i+1; a closed polygon has the extra edge from the last to the first vertex.
 */
public class PgPolygon extends PgPointSet {
	protected boolean m_bClosed;
	protected boolean m_bShowEdges = true;
	/** One colour per edge, or null. */
	protected Color[] m_edgeColor;
	protected Color m_globalEdgeColor = Color.black;
	protected double m_globalEdgeSize = 1.;
	protected boolean m_bShowEdgeColors;
	protected boolean m_bShowSmoothEdgeColors;

	public PgPolygon() {
		this(3);
	}
	public PgPolygon(int dim) {
		super(dim);
		m_type = POLYGON;
	}
	public boolean isClosed() { return m_bClosed; }
	public void setClosed(boolean flag) {
		m_bClosed = flag;
		fitEdgeColors();
	}
	public boolean isShowingEdges() { return m_bShowEdges; }
	public void showEdges(boolean flag) { m_bShowEdges = flag; }

	/** Number of edges: one less than the vertices for an open polygon, as many as the vertices for a closed one. */
	public int getNumEdges() {
		if (m_numVertices < 2)
			return 0;
		return m_bClosed ? m_numVertices : m_numVertices - 1;
	}
	/** New array of the edges, each the index pair of its two vertices. */
	public PiVector[] getEdges() {
		int ne = getNumEdges();
		PiVector[] edge = new PiVector[ne];
		for (int i = 0; i < ne; i++)
			edge[i] = new PiVector(i, (i + 1) % m_numVertices);
		return edge;
	}
	/** Length of the edge from vertex ind to its successor. */
	public double getLengthOfEdge(int ind) {
		if (ind < 0 || ind >= getNumEdges())
			return 0.;
		return PdVector.dist(m_vertex[ind], m_vertex[(ind + 1) % m_numVertices]);
	}
	/** Sum of the lengths of all edges. */
	public double getLength() {
		double len = 0.;
		int ne = getNumEdges();
		for (int i = 0; i < ne; i++)
			len += getLengthOfEdge(i);
		return len;
	}

	/** Set the number of vertices, keeping the edge colours of the remaining edges. */
	public void setNumVertices(int num) {
		super.setNumVertices(num);
		fitEdgeColors();
	}
	/** Resize the edge colours to the number of edges, new edges get the global edge colour. */
	protected void fitEdgeColors() {
		if (m_edgeColor == null)
			return;
		int ne = getNumEdges();
		if (m_edgeColor.length == ne)
			return;
		Color[] c = new Color[ne];
		System.arraycopy(m_edgeColor, 0, c, 0, Math.min(ne, m_edgeColor.length));
		for (int i = m_edgeColor.length; i < ne; i++)
			c[i] = m_globalEdgeColor;
		m_edgeColor = c;
	}

	public boolean hasEdgeColors() { return m_edgeColor != null; }
	public Color[] getEdgeColors() { return m_edgeColor; }
	/** Set the edge colours to a copy of the given ones, fitted to the number of edges, and show them. */
	public void setEdgeColors(Color[] colors) {
		m_edgeColor = colors == null ? null : colors.clone();
		m_bShowEdgeColors = colors != null;
		fitEdgeColors();
	}
	public Color getGlobalEdgeColor() { return m_globalEdgeColor; }
	public void setGlobalEdgeColor(Color color) { m_globalEdgeColor = color; }
	public double getGlobalEdgeSize() { return m_globalEdgeSize; }
	public void setGlobalEdgeSize(double size) { m_globalEdgeSize = size; }
	/** Whether the edges are drawn in their own colours; on once edge colours are set. */
	public boolean isShowingEdgeColors() { return m_bShowEdgeColors; }
	/** Whether edge colours are blended along the edges; off unless copied from another polygon. */
	public boolean isShowingSmoothEdgeColors() { return m_bShowSmoothEdgeColors; }

	/**
	 * Compute vertex normals as the principal normals of the curve: at each vertex the normalized
	 * difference of the unit tangents of the adjacent edges. Where the curve is straight the
	 * normal of the previous vertex is kept orthogonal to the tangent, or any orthogonal direction is taken.
	 * End vertices of an open polygon take the normal of their neighbour.
	 */
	public boolean makeVertexNormals() {
		int n = m_numVertices;
		if (n == 0)
			return false;
		assureVertexNormals();
		PdVector tIn = new PdVector(m_dim), tOut = new PdVector(m_dim), nor = new PdVector(m_dim);
		PdVector prevNor = null;
		for (int i = 0; i < n; i++) {
			boolean hasIn = m_bClosed || i > 0;
			boolean hasOut = m_bClosed || i < n - 1;
			int ip = (i - 1 + n) % n, in = (i + 1) % n;
			if (hasIn)
				tIn.sub(m_vertex[i], m_vertex[ip]);
			if (hasOut)
				tOut.sub(m_vertex[in], m_vertex[i]);
			boolean okIn = hasIn && tIn.normalize();
			boolean okOut = hasOut && tOut.normalize();
			boolean ok = false;
			if (okIn && okOut) {
				nor.sub(tOut, tIn);
				ok = nor.sqrLength() > 1.e-20 && nor.normalize();
			}
			PdVector tan = okOut ? tOut : (okIn ? tIn : null);
			if (!ok) {
				if (prevNor != null) {
					nor.copy(prevNor);
					if (tan != null)
						nor.blendBase(nor, -PdVector.dot(nor, tan), tan);
					ok = nor.normalize();
				}
				if (!ok && tan != null)
					ok = nor.normalToVector(tan);
				if (!ok) {
					nor.setConstant(0.);
					if (m_dim > 0)
						nor.m_data[m_dim - 1] = 1.;
				}
			}
			m_vertexNormal[i].copy(nor);
			prevNor = m_vertexNormal[i];
		}
		if (!m_bClosed && n > 2) {
			// ends of an open polygon have no curvature: take the normal of the neighbour
			m_vertexNormal[0].copy(m_vertexNormal[1]);
			m_vertexNormal[n - 1].copy(m_vertexNormal[n - 2]);
		}
		return true;
	}

	/**
	 * Remove the vertices tagged for deletion, see PgPointSet. The colour of an edge stays with its
	 * start vertex. Returns for each old vertex its new index, or -1 if it was removed.
	 */
	public int[] removeMarkedVertices() {
		int n = m_numVertices;
		Color[] old = m_edgeColor;
		boolean[] keep = new boolean[n];
		for (int i = 0; i < n; i++)
			keep[i] = !m_vertex[i].hasTag(TAG_DELETED);
		m_edgeColor = null;
		int[] map = super.removeMarkedVertices();
		if (old != null) {
			Color[] c = new Color[n];
			int k = 0;
			for (int i = 0; i < n; i++)
				if (keep[i])
					c[k++] = i < old.length ? old[i] : m_globalEdgeColor;
			m_edgeColor = new Color[k];
			System.arraycopy(c, 0, m_edgeColor, 0, k);
			fitEdgeColors();
		}
		return map;
	}

	/** Reverse the order of the vertices and their data. */
	public void flipOrientation() {
		int n = m_numVertices;
		P_Vector.invert(m_vertex, n);
		if (m_vertexNormal != null)
			P_Vector.invert(m_vertexNormal, n);
		if (m_vertexTexture != null)
			P_Vector.invert(m_vertexTexture, n);
		if (m_vertexColor != null)
			reverse(m_vertexColor, n);
		if (m_edgeColor != null) {
			int ne = getNumEdges();
			if (m_bClosed) {
				// edge i joins vertices i,i+1; after reversal it joins n-2-i, n-1-i, the closing edge stays last
				reverse(m_edgeColor, ne - 1);
			} else
				reverse(m_edgeColor, ne);
		}
	}
	private static void reverse(Object[] arr, int size) {
		for (int i = 0, j = Math.min(size, arr.length) - 1; i < j; i++, j--) {
			Object h = arr[i];
			arr[i] = arr[j];
			arr[j] = h;
		}
	}

	/**
	 * Append the vertices of another polygon, see PgPointSet. If the last vertex of this polygon
	 * coincides with the first vertex of the other one, it is used once.
	 */
	public boolean merge(PgGeometryIf geom) {
		if (!(geom instanceof PgPointSet) || geom == this)
			return false;
		PgPointSet src = (PgPointSet) geom;
		int n1 = m_numVertices, n2 = src.getNumVertices();
		if (n2 == 0)
			return true;
		PdVector[] sv = src.getVertices();
		int skip = n1 > 0 && PdVector.dist(m_vertex[n1 - 1], sv[0]) < 1.e-10 ? 1 : 0;
		if (skip == 0) {
			if (!super.merge(geom))
				return false;
		} else {
			boolean hasNor = m_vertexNormal != null && src.hasVertexNormals();
			boolean hasTex = m_vertexTexture != null && src.hasVertexTextures();
			boolean hasCol = m_vertexColor != null && src.hasVertexColors();
			setNumVertices(n1 + n2 - 1);
			for (int i = 1; i < n2; i++) {
				int k = n1 + i - 1;
				setVertex(k, sv[i]);
				if (hasNor)
					m_vertexNormal[k].copy(src.getVertexNormal(i));
				if (hasTex)
					m_vertexTexture[k].copy(src.getVertexTexture(i));
				if (hasCol)
					m_vertexColor[k] = src.getVertexColor(i);
			}
			for (int f = 0; f < getNumVectorFields() && f < src.getNumVectorFields(); f++) {
				PgVectorField vf = getVectorField(f), sf = src.getVectorField(f);
				if (vf.getBasedOn() == 0 && sf.getBasedOn() == 0)
					for (int i = 1; i < n2 && i < sf.getNumVectors(); i++)
						vf.setVector(n1 + i - 1, sf.getVector(i));
			}
		}
		Color[] sc = src instanceof PgPolygon ? ((PgPolygon) src).m_edgeColor : null;
		if (m_edgeColor != null && sc != null) {
			// edge i of the other polygon starts at its vertex i, now vertex n1-skip+i
			int ne = getNumEdges();
			for (int i = 0; i < n2 - 1 && i < sc.length; i++)
				if (n1 - skip + i < ne)
					m_edgeColor[n1 - skip + i] = sc[i];
		}
		return true;
	}

	public void copy(PsObject object) {
		super.copy(object);
		if (!(object instanceof PgPolygon))
			return;
		PgPolygon p = (PgPolygon) object;
		m_bClosed = p.m_bClosed;
		m_bShowEdges = p.m_bShowEdges;
		m_edgeColor = p.m_edgeColor == null ? null : p.m_edgeColor.clone();
		m_globalEdgeColor = p.m_globalEdgeColor;
		m_globalEdgeSize = p.m_globalEdgeSize;
		m_bShowEdgeColors = p.m_bShowEdgeColors;
		m_bShowSmoothEdgeColors = p.m_bShowSmoothEdgeColors;
	}
	public Object clone() {
		PgPolygon p = (PgPolygon) super.clone();
		if (p != null && m_edgeColor != null)
			p.m_edgeColor = m_edgeColor.clone();
		return p;
	}
}
