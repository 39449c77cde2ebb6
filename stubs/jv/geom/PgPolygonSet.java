/* Stand-in for the core library's (jv.*) polygon set: polygons given as index vectors of the vertices; written from jvx's callers. */
package jv.geom;

import java.awt.Color;

import jv.object.PsObject;
import jv.project.PgGeometryIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * A point set with polygons, each an index vector of its vertices.
 * A closed polygon repeats its first vertex index at its end.
 * Polygons carry their tags in their index vector; tag 2 marks a polygon for removal.
 */
public class PgPolygonSet extends PgPointSet {
	protected int m_numPolygons;
	protected PiVector[] m_polygon = new PiVector[0];
	protected Color[] m_polygonColor;
	protected PdVector[] m_polygonNormal;
	protected double[] m_polygonSize;
	protected Color m_globalPolygonColor = Color.black;
	protected double m_globalPolygonSize = 1.;
	protected boolean m_bShowPolygons = true;
	protected boolean m_bShowEdges = true;
	protected boolean m_bShowPolygonColors;
	protected boolean m_bShowPolygonLabels;

	public PgPolygonSet() {
		this(3);
	}
	public PgPolygonSet(int dim) {
		super(dim);
		m_type = POLYGON_SET;
		m_bShowVertices = false;
	}

	/** New polygon set holding the vertices and data of the polygon as its only polygon. */
	public static PgPolygonSet convert(PgPolygon polygon) {
		PgPolygonSet set = new PgPolygonSet(polygon.getDimOfVertices());
		int n = polygon.getNumVertices();
		set.setNumVertices(n);
		for (int i = 0; i < n; i++)
			set.setVertex(i, polygon.getVertex(i));
		if (polygon.hasVertexNormals())
			set.setVertexNormals(polygon.getVertexNormals());
		if (polygon.hasVertexColors())
			set.setVertexColors(polygon.getVertexColors());
		boolean closed = polygon.isClosed() && n > 1;
		PiVector p = new PiVector(closed ? n + 1 : n);
		for (int i = 0; i < n; i++)
			p.m_data[i] = i;
		if (closed)
			p.m_data[n] = 0;
		set.addPolygon(p);
		set.setName(polygon.getName());
		set.setGlobalPolygonColor(polygon.getGlobalEdgeColor());
		set.setGlobalPolygonSize(polygon.getGlobalEdgeSize());
		return set;
	}

	public int getNumPolygons() { return m_numPolygons; }
	/** Number of polygons the set holds room for. */
	public int getMaxNumPolygons() { return m_polygon.length; }
	/** Set the number of polygons; new polygons are empty, the others are kept. */
	public void setNumPolygons(int num) {
		if (num < 0)
			num = 0;
		if (num != m_polygon.length) {
			PiVector[] p = new PiVector[num];
			System.arraycopy(m_polygon, 0, p, 0, Math.min(num, m_polygon.length));
			m_polygon = p;
		}
		for (int i = m_numPolygons; i < num; i++)
			m_polygon[i] = new PiVector(0);
		m_numPolygons = num;
		if (m_polygonColor != null) {
			Color[] c = new Color[num];
			System.arraycopy(m_polygonColor, 0, c, 0, Math.min(num, m_polygonColor.length));
			for (int i = m_polygonColor.length; i < num; i++)
				c[i] = m_globalPolygonColor;
			m_polygonColor = c;
		}
		if (m_polygonNormal != null)
			m_polygonNormal = resizeVectors(m_polygonNormal, num, m_dim);
		if (m_polygonSize != null) {
			double[] s = new double[num];
			System.arraycopy(m_polygonSize, 0, s, 0, Math.min(num, m_polygonSize.length));
			for (int i = m_polygonSize.length; i < num; i++)
				s[i] = m_globalPolygonSize;
			m_polygonSize = s;
		}
	}
	public PiVector[] getPolygons() { return m_polygon; }
	public PiVector getPolygon(int ind) {
		return ind >= 0 && ind < m_numPolygons ? m_polygon[ind] : null;
	}
	/** Set polygon ind to a copy of the given index vector. */
	public boolean setPolygon(int ind, PiVector polygon) {
		if (ind < 0 || ind >= m_numPolygons || polygon == null)
			return false;
		m_polygon[ind] = (PiVector) polygon.clone();
		return true;
	}
	/** Set polygon ind to the segment from vertex a to vertex b. */
	public boolean setPolygon(int ind, int a, int b) {
		return setPolygon(ind, new PiVector(a, b));
	}
	/** Set the polygons to copies of the given ones. */
	public void setPolygons(PiVector[] polygons) {
		setNumPolygons(polygons.length);
		for (int i = 0; i < polygons.length; i++)
			m_polygon[i] = (PiVector) polygons[i].clone();
	}
	/** Append a polygon, return its index. */
	public int addPolygon(PiVector polygon) {
		setNumPolygons(m_numPolygons + 1);
		m_polygon[m_numPolygons - 1] = (PiVector) polygon.clone();
		return m_numPolygons - 1;
	}
	/** Remove polygon ind, the following polygons move one index down. */
	public boolean removePolygon(int ind) {
		if (ind < 0 || ind >= m_numPolygons)
			return false;
		boolean[] del = new boolean[m_numPolygons];
		del[ind] = true;
		removePolygons(del);
		return true;
	}
	/** Remove the polygons tagged for deletion; return for each old polygon its new index or -1. */
	public int[] removeMarkedPolygons() {
		boolean[] del = new boolean[m_numPolygons];
		for (int i = 0; i < m_numPolygons; i++)
			del[i] = m_polygon[i].hasTag(TAG_DELETED);
		return removePolygons(del);
	}
	/** Remove the polygons flagged in del, keeping the order of the others; return the index map. */
	private int[] removePolygons(boolean[] del) {
		int num = m_numPolygons;
		int[] map = new int[num];
		int k = 0;
		for (int i = 0; i < num; i++) {
			if (del[i]) {
				map[i] = -1;
				continue;
			}
			map[i] = k;
			m_polygon[k] = m_polygon[i];
			if (m_polygonColor != null)
				m_polygonColor[k] = m_polygonColor[i];
			if (m_polygonNormal != null)
				m_polygonNormal[k] = m_polygonNormal[i];
			if (m_polygonSize != null)
				m_polygonSize[k] = m_polygonSize[i];
			k++;
		}
		m_numPolygons = k;
		m_polygon = java.util.Arrays.copyOf(m_polygon, k);
		if (m_polygonColor != null)
			m_polygonColor = java.util.Arrays.copyOf(m_polygonColor, k);
		if (m_polygonNormal != null)
			m_polygonNormal = java.util.Arrays.copyOf(m_polygonNormal, k);
		if (m_polygonSize != null)
			m_polygonSize = java.util.Arrays.copyOf(m_polygonSize, k);
		return map;
	}

	public boolean hasTagPolygon(int ind, int tag) { return m_polygon[ind].hasTag(tag); }
	public void setTagPolygon(int ind, int tag) { m_polygon[ind].setTag(tag); }
	public void clearTagPolygon(int ind, int tag) { m_polygon[ind].clearTag(tag); }

	/** A polygon is closed if it has more than one entry and its last vertex index equals its first. */
	public boolean isClosed(int ind) {
		PiVector p = getPolygon(ind);
		return p != null && p.getSize() > 1 && p.m_data[0] == p.m_data[p.getSize() - 1];
	}
	/** Close a polygon by repeating its first vertex index at its end, or open it by dropping the repetition. */
	public void setClosed(int ind, boolean flag) {
		PiVector p = getPolygon(ind);
		if (p == null || flag == isClosed(ind))
			return;
		int n = p.getSize();
		if (flag) {
			if (n > 0) {
				p.setSize(n + 1);
				p.m_data[n] = p.m_data[0];
			}
		} else
			p.setSize(n - 1);
	}

	/** Number of edges of all polygons: each polygon of n entries has n-1 edges. */
	public int getNumEdges() {
		int ne = 0;
		for (int i = 0; i < m_numPolygons; i++)
			ne += Math.max(0, m_polygon[i].getSize() - 1);
		return ne;
	}
	/** New array of all edges of the polygons, each the index pair of its vertices. */
	public PiVector[] getEdges() {
		PiVector[] edge = new PiVector[getNumEdges()];
		int k = 0;
		for (int i = 0; i < m_numPolygons; i++) {
			int[] d = m_polygon[i].m_data;
			for (int j = 0; j + 1 < m_polygon[i].getSize(); j++)
				edge[k++] = new PiVector(d[j], d[j + 1]);
		}
		return edge;
	}

	public boolean hasPolygonColors() { return m_polygonColor != null; }
	public Color[] getPolygonColors() { return m_polygonColor; }
	public void setPolygonColors(Color[] colors) { m_polygonColor = colors == null ? null : colors.clone(); }
	public void assurePolygonColors() {
		if (m_polygonColor == null || m_polygonColor.length != m_numPolygons) {
			Color[] c = new Color[m_numPolygons];
			java.util.Arrays.fill(c, m_globalPolygonColor);
			if (m_polygonColor != null)
				System.arraycopy(m_polygonColor, 0, c, 0, Math.min(c.length, m_polygonColor.length));
			m_polygonColor = c;
		}
	}
	public Color getPolygonColor(int ind) {
		return m_polygonColor == null || ind >= m_polygonColor.length ? m_globalPolygonColor : m_polygonColor[ind];
	}
	/** Set the colour of a polygon, creating polygon colours when missing. */
	public void setPolygonColor(int ind, Color color) {
		assurePolygonColors();
		m_polygonColor[ind] = color;
	}
	public Color getGlobalPolygonColor() { return m_globalPolygonColor; }
	public void setGlobalPolygonColor(Color color) { m_globalPolygonColor = color; }

	public boolean hasPolygonNormals() { return m_polygonNormal != null; }
	public PdVector getPolygonNormal(int ind) { return m_polygonNormal == null ? null : m_polygonNormal[ind]; }
	/** Set the normal of a polygon, creating polygon normals when missing. */
	public void setPolygonNormal(int ind, PdVector normal) {
		if (m_polygonNormal == null || m_polygonNormal.length != m_numPolygons)
			m_polygonNormal = resizeVectors(m_polygonNormal, m_numPolygons, m_dim);
		m_polygonNormal[ind].copy(normal);
	}

	/** Whether the polygons have sizes (thickness) of their own. */
	public boolean hasPolygonSizes() { return m_polygonSize != null; }
	public double getPolygonSize(int ind) {
		return m_polygonSize == null || ind >= m_polygonSize.length ? m_globalPolygonSize : m_polygonSize[ind];
	}
	/** Set the size of a polygon, creating polygon sizes when missing. */
	public void setPolygonSize(int ind, double size) {
		if (m_polygonSize == null || m_polygonSize.length != m_numPolygons) {
			double[] s = new double[m_numPolygons];
			java.util.Arrays.fill(s, m_globalPolygonSize);
			if (m_polygonSize != null)
				System.arraycopy(m_polygonSize, 0, s, 0, Math.min(s.length, m_polygonSize.length));
			m_polygonSize = s;
		}
		m_polygonSize[ind] = size;
	}
	public double getGlobalPolygonSize() { return m_globalPolygonSize; }
	public void setGlobalPolygonSize(double size) { m_globalPolygonSize = size; }

	public boolean isShowingPolygons() { return m_bShowPolygons; }
	public void showPolygons(boolean flag) { m_bShowPolygons = flag; }
	public boolean isShowingEdges() { return m_bShowEdges; }
	public void showEdges(boolean flag) { m_bShowEdges = flag; }
	public boolean isShowingPolygonColors() { return m_bShowPolygonColors; }
	public void showPolygonColors(boolean flag) { m_bShowPolygonColors = flag; }
	/** Whether the names of the polygons are shown. */
	public boolean isShowingPolygonLabels() { return m_bShowPolygonLabels; }
	public void showPolygonLabels(boolean flag) { m_bShowPolygonLabels = flag; }

	/**
	 * Remove the vertices tagged for deletion, see PgPointSet, and drop them from the polygons.
	 * Returns for each old vertex its new index, or -1 if it was removed.
	 */
	public int[] removeMarkedVertices() {
		int[] map = super.removeMarkedVertices();
		if (map == null)
			return null;
		for (int i = 0; i < m_numPolygons; i++) {
			PiVector p = m_polygon[i];
			int n = p.getSize(), k = 0;
			for (int j = 0; j < n; j++) {
				int v = p.m_data[j];
				int w = v >= 0 && v < map.length ? map[v] : -1;
				if (w >= 0)
					p.m_data[k++] = w;
			}
			if (k != n)
				p.setSize(k);
		}
		return map;
	}
	/** Remove the vertices that no polygon uses. */
	public boolean removeUnusedVertices() {
		int nv = m_numVertices;
		boolean[] used = new boolean[nv];
		for (int i = 0; i < m_numPolygons; i++)
			for (int j = 0; j < m_polygon[i].getSize(); j++) {
				int v = m_polygon[i].m_data[j];
				if (v >= 0 && v < nv)
					used[v] = true;
			}
		boolean any = false;
		for (int i = 0; i < nv; i++) {
			if (used[i])
				m_vertex[i].clearTag(TAG_DELETED);
			else {
				m_vertex[i].setTag(TAG_DELETED);
				any = true;
			}
		}
		if (any)
			removeMarkedVertices();
		return true;
	}

	/**
	 * Triangulate the closed polygons, each in the plane that fits it best.
	 * Returns the triangles as index vectors of the vertices of this set.
	 */
	public PiVector[] triangulate() {
		java.util.ArrayList<PiVector> res = new java.util.ArrayList<>();
		for (int i = 0; i < m_numPolygons; i++) {
			if (!isClosed(i))
				continue;
			PiVector p = m_polygon[i];
			int n = p.getSize() - 1;
			if (n < 3)
				continue;
			PdVector[] poly = new PdVector[n];
			for (int j = 0; j < n; j++)
				poly[j] = m_vertex[p.m_data[j]];
			PiVector[] tri = PgUtil.triangulate(poly, n);
			if (tri == null)
				continue;
			for (PiVector t : tri) {
				PiVector g = new PiVector(3);
				for (int k = 0; k < 3; k++)
					g.m_data[k] = p.m_data[t.m_data[k]];
				res.add(g);
			}
		}
		return res.toArray(new PiVector[0]);
	}

	/** Append the vertices (see PgPointSet) and the polygons of another polygon set or polygon. */
	public boolean merge(PgGeometryIf geom) {
		if (geom == this)
			return false;
		PgPolygonSet src;
		if (geom instanceof PgPolygonSet)
			src = (PgPolygonSet) geom;
		else if (geom instanceof PgPolygon)
			src = convert((PgPolygon) geom);
		else
			return false;
		int nv = m_numVertices, np = m_numPolygons;
		int sp = src.getNumPolygons();
		if (!super.merge(geom))
			return false;
		if (sp > 0 && src.hasPolygonColors())
			assurePolygonColors();
		setNumPolygons(np + sp);
		for (int i = 0; i < sp; i++) {
			PiVector p = (PiVector) src.getPolygon(i).clone();
			for (int j = 0; j < p.getSize(); j++)
				p.m_data[j] += nv;
			m_polygon[np + i] = p;
			if (m_polygonColor != null)
				m_polygonColor[np + i] = src.getPolygonColor(i);
			if (m_polygonSize != null)
				m_polygonSize[np + i] = src.getPolygonSize(i);
			if (m_polygonNormal != null && src.hasPolygonNormals())
				m_polygonNormal[np + i].copy(src.getPolygonNormal(i));
		}
		return true;
	}

	public void copy(PsObject object) {
		super.copy(object);
		if (!(object instanceof PgPolygonSet))
			return;
		PgPolygonSet ps = (PgPolygonSet) object;
		m_numPolygons = ps.m_numPolygons;
		m_polygon = copyIndices(ps.m_polygon);
		m_polygonColor = ps.m_polygonColor == null ? null : ps.m_polygonColor.clone();
		m_polygonNormal = copyVectors(ps.m_polygonNormal);
		m_polygonSize = ps.m_polygonSize == null ? null : ps.m_polygonSize.clone();
		m_globalPolygonColor = ps.m_globalPolygonColor;
		m_globalPolygonSize = ps.m_globalPolygonSize;
		m_bShowPolygons = ps.m_bShowPolygons;
		m_bShowEdges = ps.m_bShowEdges;
		m_bShowPolygonColors = ps.m_bShowPolygonColors;
		m_bShowPolygonLabels = ps.m_bShowPolygonLabels;
	}
	public Object clone() {
		PgPolygonSet ps = (PgPolygonSet) super.clone();
		if (ps == null)
			return null;
		ps.m_polygon = copyIndices(m_polygon);
		ps.m_polygonColor = m_polygonColor == null ? null : m_polygonColor.clone();
		ps.m_polygonNormal = copyVectors(m_polygonNormal);
		ps.m_polygonSize = m_polygonSize == null ? null : m_polygonSize.clone();
		return ps;
	}

	/** Array of num vectors keeping the given ones, new ones are zero vectors of the dimension. */
	private static PdVector[] resizeVectors(PdVector[] arr, int num, int dim) {
		int old = arr == null ? 0 : arr.length;
		PdVector[] res = new PdVector[num];
		if (arr != null)
			System.arraycopy(arr, 0, res, 0, Math.min(num, old));
		for (int i = old; i < num; i++)
			res[i] = new PdVector(dim);
		return res;
	}
	private static PdVector[] copyVectors(PdVector[] arr) {
		if (arr == null)
			return null;
		PdVector[] res = new PdVector[arr.length];
		for (int i = 0; i < arr.length; i++)
			res[i] = arr[i] == null ? null : (PdVector) arr[i].clone();
		return res;
	}
	private static PiVector[] copyIndices(PiVector[] arr) {
		PiVector[] res = new PiVector[arr.length];
		for (int i = 0; i < arr.length; i++)
			res[i] = arr[i] == null ? null : (PiVector) arr[i].clone();
		return res;
	}
}
