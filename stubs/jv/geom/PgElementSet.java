/* Stand-in for the core library's (jv.*) element set: a surface of polygonal elements over the vertices; written from jvx's callers. */
package jv.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometryIf;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * A point set with elements, each an index vector of its vertices.
 * <p>
 * Conventions. Edge k of an element of size n joins its vertices k+1 and k+2 (modulo n); for a
 * triangle it is the edge opposite to vertex k. Neighbour k of an element is the element across
 * its edge k, or -1 on the boundary. Element tags: 1 selected, 2 to be removed (see
 * removeMarkedElements). Element textures hold one texture vector per element corner.
 * Boundaries are polygons of vertex indices; a closed boundary repeats its first index at the end.
 */
public class PgElementSet extends PgPointSet {
	protected int m_numElements;
	/** Number of vertices of each element, -1 if they differ. */
	protected int m_dimOfElements = -1;
	/** Number of elements the arrays are allocated for, at least m_numElements. */
	protected int m_maxNumElements;
	protected PiVector[] m_element = new PiVector[0];
	/** Neighbour k of element i is the element across edge k, -1 if none; null if not made. */
	protected PiVector[] m_neighbour;
	/** Whether elements were set or their number changed since the neighbours were made or set. */
	protected boolean m_bElementsChanged;
	protected PdVector[] m_elementNormal;
	protected Color[] m_elementColor;
	protected Color[] m_elementBackColor;
	/** Texture coordinates of each corner of each element. */
	protected PdVector[][] m_elementTexture;
	protected PgBndPolygon[] m_boundary;
	protected PgEdgeStar[] m_edgeStar;
	/** Index of the edge star of edge k of element i. */
	protected PiVector[] m_elementEdge;
	protected boolean m_bEnabledEdges;
	/** Whether the vertices lie at the corners (conforming) or at the edge midpoints (non-conforming). */
	protected boolean m_bConforming = true;
	/** Elements kept by a change between conforming and non-conforming form. */
	protected PiVector[] m_savedElement;
	protected int m_savedNumVertices;

	protected Color m_globalElementColor = new Color(200, 200, 200);
	protected Color m_globalElementBackColor = new Color(200, 200, 200);
	protected Color m_globalEdgeColor = Color.black;
	protected double m_globalEdgeSize = 1.;
	protected boolean m_bShowEdges = true;
	protected boolean m_bShowElements = true;
	protected boolean m_bShowElementColors;
	protected boolean m_bShowElementBackColor;
	protected boolean m_bShowElementFromVertexColors;
	protected boolean m_bShowSmoothElementColors;
	protected boolean m_bShowElementTexture;
	protected boolean m_bShowBoundaries = true;
	protected boolean m_bShowTaggedElements;
	protected boolean m_bShowElementNormals;

	public PgElementSet() {
		this(3);
	}
	public PgElementSet(int dim) {
		super(dim);
		m_type = ELEMENT_SET;
		m_bShowVertices = false;
	}

	// ---------------------------------------------------------------- elements

	public int getNumElements() { return m_numElements; }
	public int getMaxNumElements() { return m_maxNumElements; }
	/**
	 * Allocate the elements and their data for the given number of elements, keeping the existing
	 * ones; new elements have m_dimOfElements entries, new neighbours are -1.
	 */
	public void setMaxNumElements(int max) {
		if (max < 0)
			max = 0;
		int old = m_element.length;
		int size = Math.max(m_dimOfElements, 0);
		if (old != max) {
			PiVector[] e = new PiVector[max];
			System.arraycopy(m_element, 0, e, 0, Math.min(max, old));
			for (int i = old; i < max; i++)
				e[i] = new PiVector(size);
			m_element = e;
		}
		if (m_neighbour != null && m_neighbour.length != max) {
			PiVector[] nb = new PiVector[max];
			System.arraycopy(m_neighbour, 0, nb, 0, Math.min(max, m_neighbour.length));
			for (int i = m_neighbour.length; i < max; i++) {
				nb[i] = new PiVector(size);
				nb[i].setConstant(-1);
			}
			m_neighbour = nb;
		}
		m_elementNormal = resize(m_elementNormal, max, m_dim);
		m_elementColor = resize(m_elementColor, max, m_globalElementColor);
		m_elementBackColor = resize(m_elementBackColor, max, m_globalElementBackColor);
		if (m_elementTexture != null && m_elementTexture.length != max) {
			PdVector[][] t = new PdVector[max][];
			System.arraycopy(m_elementTexture, 0, t, 0, Math.min(max, m_elementTexture.length));
			for (int i = m_elementTexture.length; i < max; i++)
				t[i] = newTexture(size);
			m_elementTexture = t;
		}
		m_maxNumElements = max;
		if (m_numElements > max) {
			m_numElements = max;
			fitVectorFields(1, max);
		}
	}
	/** Set the number of elements; new elements are index vectors of m_dimOfElements entries. */
	public void setNumElements(int num) {
		if (num < 0)
			num = 0;
		if (num != m_maxNumElements || m_element.length != num)
			setMaxNumElements(num);
		m_bElementsChanged |= num != m_numElements;
		m_numElements = num;
		fitVectorFields(1, num);
	}
	private static Color[] resize(Color[] arr, int num, Color fill) {
		if (arr == null || arr.length == num)
			return arr;
		Color[] c = new Color[num];
		System.arraycopy(arr, 0, c, 0, Math.min(num, arr.length));
		for (int i = arr.length; i < num; i++)
			c[i] = fill;
		return c;
	}
	private PdVector[] newTexture(int size) {
		PdVector[] t = new PdVector[size];
		for (int k = 0; k < size; k++)
			t[k] = new PdVector(m_dimOfTextures);
		return t;
	}
	public int getDimOfElements() { return m_dimOfElements; }
	/** Set the number of vertices of each element, -1 for elements of different size. */
	public void setDimOfElements(int dim) {
		m_dimOfElements = dim;
		if (dim >= 0)
			for (int i = 0; i < m_element.length; i++)
				if (m_element[i].getSize() != dim)
					m_element[i].setSize(dim);
	}
	/** Set m_dimOfElements to the common size of the elements, or -1 if their sizes differ. */
	public void assureDimOfElements() {
		int dim = m_numElements > 0 ? m_element[0].getSize() : m_dimOfElements;
		for (int i = 1; i < m_numElements; i++)
			if (m_element[i].getSize() != dim) {
				dim = -1;
				break;
			}
		m_dimOfElements = dim;
	}
	/** Number of vertices of the element with the given index. */
	public int getDimOfElement(int ind) { return m_element[ind].getSize(); }
	/** Change the number of vertices of one element; the common element size becomes -1 if needed. */
	public void setDimOfElement(int ind, int dim) {
		m_element[ind].setSize(dim);
		if (m_neighbour != null && m_neighbour[ind].getSize() != dim) {
			int old = m_neighbour[ind].getSize();
			m_neighbour[ind].setSize(dim);
			for (int k = old; k < dim; k++)
				m_neighbour[ind].m_data[k] = -1;
		}
		if (m_dimOfElements != dim)
			m_dimOfElements = -1;
	}
	/** Sum of the sizes of all elements. */
	public int getNumElementIndices() {
		int num = 0;
		for (int i = 0; i < m_numElements; i++)
			num += m_element[i].getSize();
		return num;
	}
	public PiVector[] getElements() { return m_element; }
	public PiVector getElement(int ind) {
		return ind >= 0 && ind < m_numElements ? m_element[ind] : null;
	}
	/** Copy the indices (and tags) into the element with the given index; its size may change. */
	public boolean setElement(int ind, PiVector element) {
		if (ind < 0 || ind >= m_numElements || element == null)
			return false;
		m_element[ind].copy(element);
		if (m_dimOfElements >= 0 && element.getSize() != m_dimOfElements)
			m_dimOfElements = -1;
		m_bElementsChanged = true;
		return true;
	}
	/** Set the vertex indices of the element with the given index. */
	public boolean setElement(int ind, int... vertices) {
		if (ind < 0 || ind >= m_numElements)
			return false;
		m_element[ind].set(vertices);
		if (m_dimOfElements >= 0 && vertices.length != m_dimOfElements)
			m_dimOfElements = -1;
		m_bElementsChanged = true;
		return true;
	}
	/** Set the elements to copies of the given ones; neighbours are kept if every element keeps its size. */
	public void setElements(PiVector[] elements) {
		boolean bSameSizes = elements.length == m_numElements;
		for (int i = 0; bSameSizes && i < elements.length; i++)
			bSameSizes = elements[i].getSize() == m_element[i].getSize();
		if (!bSameSizes)
			m_neighbour = null;
		setNumElements(elements.length);
		int dim = elements.length > 0 ? elements[0].getSize() : m_dimOfElements;
		for (int i = 0; i < elements.length; i++) {
			m_element[i] = (PiVector) elements[i].clone();
			if (elements[i].getSize() != dim)
				dim = -1;
		}
		m_dimOfElements = dim;
	}
	/** Append an element, return its index. */
	public int addElement(PiVector element) {
		setNumElements(m_numElements + 1);
		m_element[m_numElements - 1] = (PiVector) element.clone();
		if (m_neighbour != null) {
			m_neighbour[m_numElements - 1] = new PiVector(element.getSize());
			m_neighbour[m_numElements - 1].setConstant(-1);
		}
		if (m_dimOfElements != element.getSize())
			m_dimOfElements = m_numElements == 1 ? element.getSize() : -1;
		return m_numElements - 1;
	}
	/** The vertices of the element with the given index, themselves. */
	public PdVector[] getElementVertices(int ind) {
		PiVector e = m_element[ind];
		PdVector[] v = new PdVector[e.getSize()];
		for (int k = 0; k < v.length; k++)
			v[k] = m_vertex[e.m_data[k]];
		return v;
	}

	public void setTagElement(int ind, int tag) { m_element[ind].setTag(tag); }
	public void clearTagElement(int ind, int tag) { m_element[ind].clearTag(tag); }
	public boolean hasTagElement(int ind, int tag) { return m_element[ind].hasTag(tag); }

	// ---------------------------------------------------------------- neighbours

	/** The neighbours of all elements; made from the elements if missing. */
	public PiVector[] getNeighbours() {
		if (m_neighbour == null || m_neighbour.length < m_numElements)
			makeNeighbour();
		return m_neighbour;
	}
	/** The neighbours of one element, see getNeighbours(). */
	public PiVector getNeighbour(int ind) {
		PiVector[] nb = getNeighbours();
		return ind >= 0 && ind < m_numElements ? nb[ind] : null;
	}
	/**
	 * Copy the given neighbours into the neighbour vectors of this set, which stay the same objects;
	 * elements without a given vector have no neighbours (-1).
	 */
	public void setNeighbours(PiVector[] neighbours) {
		if (neighbours == null) {
			m_neighbour = null;
			return;
		}
		PiVector[] nb = m_neighbour != null && m_neighbour.length == m_element.length ? m_neighbour : new PiVector[m_element.length];
		for (int i = 0; i < nb.length; i++) {
			if (nb[i] == null)
				nb[i] = new PiVector();
			if (i < neighbours.length && neighbours[i] != null)
				nb[i].copyArray(neighbours[i]);
			else {
				nb[i].setSize(m_element[i].getSize());
				nb[i].setConstant(-1);
			}
		}
		m_neighbour = nb;
		m_bElementsChanged = false;
	}
	/** Copy the neighbours of one element. */
	public void setNeighbour(int ind, PiVector neighbour) {
		if (m_neighbour == null || m_neighbour.length != m_element.length) {
			PiVector[] nb = m_neighbour;
			m_neighbour = null;
			setNeighbours(nb == null ? new PiVector[0] : nb);
		}
		m_neighbour[ind].copy(neighbour);
		m_bElementsChanged = false;
	}
	/** Key of the undirected edge between two vertices. */
	private static long edgeKey(int a, int b) {
		return a < b ? ((long) a << 32) | (b & 0xffffffffL) : ((long) b << 32) | (a & 0xffffffffL);
	}
	/**
	 * Compute the neighbours of all elements: two elements sharing an edge are neighbours across it
	 * if no other element contains the edge; otherwise the edge is taken as boundary.
	 */
	public void makeNeighbour() {
		int n = m_numElements;
		Map<Long, List<int[]>> edges = new HashMap<>();
		PiVector[] nb = new PiVector[m_element.length];
		for (int i = 0; i < nb.length; i++) {
			int size = m_element[i].getSize();
			nb[i] = new PiVector(size);
			nb[i].setConstant(-1);
			if (i >= n || size < 3)
				continue;
			int[] e = m_element[i].m_data;
			for (int k = 0; k < size; k++) {
				int a = e[(k + 1) % size], b = e[(k + 2) % size];
				if (a == b)
					continue;
				edges.computeIfAbsent(edgeKey(a, b), key -> new ArrayList<>(2)).add(new int[] {i, k});
			}
		}
		for (List<int[]> l : edges.values()) {
			if (l.size() != 2)
				continue;
			int[] p = l.get(0), q = l.get(1);
			if (p[0] == q[0])
				continue;
			nb[p[0]].m_data[p[1]] = q[0];
			nb[q[0]].m_data[q[1]] = p[0];
		}
		m_neighbour = nb;
		m_bElementsChanged = false;
	}
	/**
	 * Check the neighbours: made from the elements if missing or if the elements changed since; each
	 * neighbour across an edge must be an element containing the edge and have this element as its
	 * neighbour across it.
	 * If bReport, the first problem found is reported as a warning.
	 */
	public boolean checkNeighbour(boolean bReport) {
		if (m_neighbour == null || m_neighbour.length < m_numElements || m_bElementsChanged)
			makeNeighbour();
		for (int i = 0; i < m_numElements; i++) {
			int size = m_element[i].getSize();
			if (m_neighbour[i] == null || m_neighbour[i].getSize() != size) {
				if (bReport)
					PsDebug.warning("element " + i + ": number of neighbours differs from its size");
				return false;
			}
			for (int k = 0; k < size; k++) {
				int j = m_neighbour[i].m_data[k];
				if (j < 0)
					continue;
				int m = j < m_numElements ? oppVertexLocInd(i, k, false) : -1;
				if (m < 0 || m_neighbour[j].getSize() <= m || m_neighbour[j].m_data[m] != i) {
					if (bReport)
						PsDebug.warning("element " + i + ": neighbour " + j + " across edge " + k + " does not match");
					return false;
				}
			}
		}
		return true;
	}
	/** Local index k of the edge a-b in the element, the edge joining its vertices k+1 and k+2; -1 if none. */
	private static int edgeLocInd(PiVector el, int a, int b) {
		int n = el.getSize();
		for (int k = 0; k < n; k++) {
			int p = el.m_data[(k + 1) % n], q = el.m_data[(k + 2) % n];
			if ((p == a && q == b) || (p == b && q == a))
				return k;
		}
		return -1;
	}
	/**
	 * Local index, within the neighbour across edge k of element ind, of that neighbour's edge which
	 * is shared with the element; for triangles the index of the vertex opposite to the edge. Where
	 * the two share no such edge (e.g. after makeConformingToFull), the index at which the neighbour
	 * has the element as its neighbour. -1 if there is no neighbour.
	 */
	public int getOppVertexLocInd(int ind, int k) {
		return oppVertexLocInd(ind, k, true);
	}
	/** See getOppVertexLocInd(); only if bByNeighbour an element sharing no such edge is found by its neighbours. */
	private int oppVertexLocInd(int ind, int k, boolean bByNeighbour) {
		PiVector[] nb = getNeighbours();
		int j = nb[ind].m_data[k];
		if (j < 0 || j >= m_numElements)
			return -1;
		PiVector e = m_element[ind];
		int n = e.getSize();
		int a = e.m_data[(k + 1) % n], b = e.m_data[(k + 2) % n];
		PiVector f = m_element[j];
		int fn = f.getSize();
		int found = -1;
		for (int m = 0; m < fn; m++) {
			int p = f.m_data[(m + 1) % fn], q = f.m_data[(m + 2) % fn];
			if ((p == a && q == b) || (p == b && q == a)) {
				if (nb[j].getSize() > m && nb[j].m_data[m] == ind)
					return m;
				if (found < 0)
					found = m;
			}
		}
		return found >= 0 || !bByNeighbour ? found : nb[j].getIndexOf(ind);
	}
	/** Index of the vertex of the neighbour across edge k of element ind opposite to the edge; -1 if none. */
	public int getOppVertexInd(int ind, int k) {
		int m = getOppVertexLocInd(ind, k);
		if (m < 0)
			return -1;
		return m_element[m_neighbour[ind].m_data[k]].m_data[m];
	}
	/**
	 * Number of edges at each vertex: an edge is counted once from the element of higher index or
	 * from its only element.
	 */
	public static PiVector getVertexValence(PgElementSet geom) {
		int nv = geom.m_numVertices;
		PiVector val = new PiVector(nv);
		PiVector[] nb = geom.getNeighbours();
		for (int i = 0; i < geom.m_numElements; i++) {
			PiVector e = geom.m_element[i];
			int n = e.getSize();
			for (int k = 0; k < n; k++) {
				if (nb[i].m_data[k] > i)
					continue;
				val.m_data[e.m_data[(k + 1) % n]]++;
				val.m_data[e.m_data[(k + 2) % n]]++;
			}
		}
		return val;
	}

	// ---------------------------------------------------------------- edges

	public boolean isEnabledEdges() { return m_bEnabledEdges; }
	/** If enabled, edge stars are made along with the neighbours. */
	public void setEnabledEdges(boolean flag) { m_bEnabledEdges = flag; }
	/**
	 * Make the edge stars: one per edge (unordered vertex pair) in the order the edges first appear
	 * in the elements, each with the elements containing it and the local edge index in each.
	 * Also makes the element edges, see getElementEdges().
	 */
	public PgEdgeStar[] makeEdgeStars() {
		Map<Long, Integer> index = new HashMap<>();
		List<PgEdgeStar> stars = new ArrayList<>();
		PiVector[] ee = new PiVector[m_element.length];
		for (int i = 0; i < ee.length; i++) {
			int n = m_element[i].getSize();
			ee[i] = new PiVector(n);
			ee[i].setConstant(-1);
			if (i >= m_numElements || n < 2)
				continue;
			int[] e = m_element[i].m_data;
			for (int k = 0; k < n; k++) {
				int a = e[(k + 1) % n], b = e[(k + 2) % n];
				if (n == 2 && k == 1)
					continue;
				Long key = edgeKey(a, b);
				Integer s = index.get(key);
				if (s == null) {
					s = stars.size();
					index.put(key, s);
					stars.add(new PgEdgeStar(a, b));
				}
				stars.get(s).addElement(i, k);
				ee[i].m_data[k] = s;
			}
		}
		m_edgeStar = stars.toArray(new PgEdgeStar[0]);
		m_elementEdge = ee;
		return m_edgeStar;
	}
	/** The edge stars, made if missing. */
	public PgEdgeStar[] getEdgeStars() {
		if (m_edgeStar == null || m_elementEdge == null || m_elementEdge.length < m_numElements)
			makeEdgeStars();
		return m_edgeStar;
	}
	public int getNumEdgeStars() { return getEdgeStars().length; }
	/** For each element the index of the edge star of each of its edges, made if missing. */
	public PiVector[] getElementEdges() {
		getEdgeStars();
		return m_elementEdge;
	}
	/** Index of the edge star of edge k of element ind. */
	public int getElementEdge(int ind, int k) { return getElementEdges()[ind].m_data[k]; }
	/**
	 * Number of edges: counted once from the element of higher index or from the only element of the
	 * edge, following the neighbours, made anew if the elements changed since they were made or set.
	 */
	public int getNumEdges() {
		if (m_bElementsChanged)
			makeNeighbour();
		PiVector[] nb = getNeighbours();
		int num = 0;
		for (int i = 0; i < m_numElements; i++) {
			int n = m_element[i].getSize();
			for (int k = 0; k < n; k++)
				if (nb[i].m_data[k] < i)
					num++;
		}
		return num;
	}
	/** Length of edge k of element ind. */
	public double getEdgeLength(int ind, int k) {
		PiVector e = m_element[ind];
		int n = e.getSize();
		return PdVector.dist(m_vertex[e.m_data[(k + 1) % n]], m_vertex[e.m_data[(k + 2) % n]]);
	}

	// ---------------------------------------------------------------- normals, areas

	/** Newell normal of an element (length: twice its area for a planar element) of its first three coordinates. */
	private double[] newell(int ind) {
		double[] nor = new double[3];
		if (m_dim < 3)
			return nor;
		int[] e = m_element[ind].m_data;
		int n = e.length;
		for (int k = 0; k < n; k++) {
			double[] a = m_vertex[e[k]].m_data, b = m_vertex[e[(k + 1) % n]].m_data;
			nor[0] += (a[1] - b[1]) * (a[2] + b[2]);
			nor[1] += (a[2] - b[2]) * (a[0] + b[0]);
			nor[2] += (a[0] - b[0]) * (a[1] + b[1]);
		}
		return nor;
	}
	private static void setNormal(PdVector v, double[] nor, int dim) {
		if (v.getSize() != dim)
			v.setSize(dim);
		v.setConstant(0.);
		double len = Math.sqrt(nor[0] * nor[0] + nor[1] * nor[1] + nor[2] * nor[2]);
		if (len > 0.)
			for (int j = 0; j < 3 && j < dim; j++)
				v.m_data[j] = nor[j] / len;
	}
	public PdVector[] getElementNormals() { return m_elementNormal; }
	public boolean hasElementNormals() { return m_elementNormal != null; }
	/** Set the element normals to copies of the given ones. */
	public void setElementNormals(PdVector[] normals) {
		if (normals == null) {
			m_elementNormal = null;
			return;
		}
		assureElementNormals();
		for (int i = 0; i < normals.length && i < m_elementNormal.length; i++)
			if (normals[i] != null)
				m_elementNormal[i].copy(normals[i]);
	}
	public void assureElementNormals() {
		if (m_elementNormal == null || m_elementNormal.length != m_element.length)
			m_elementNormal = resize(m_elementNormal == null ? new PdVector[0] : m_elementNormal, m_element.length, m_dim);
	}
	public PdVector getElementNormal(int ind) { return m_elementNormal == null ? null : m_elementNormal[ind]; }
	public void setElementNormal(int ind, PdVector normal) {
		assureElementNormals();
		m_elementNormal[ind].copy(normal);
	}
	public void removeElementNormals() { m_elementNormal = null; }
	/**
	 * Unit normal of each element from its vertices (Newell's method), in the first three
	 * coordinates. False if the vertices have fewer than three coordinates (normals are zero then).
	 */
	public boolean makeElementNormals() {
		assureElementNormals();
		for (int i = 0; i < m_numElements; i++)
			setNormal(m_elementNormal[i], newell(i), m_dim);
		return m_dim >= 3;
	}
	/** Unit normal at each vertex: the area weighted mean of the normals of the elements at it. */
	public boolean makeVertexNormals() {
		assureVertexNormals();
		double[][] sum = new double[m_numVertices][3];
		for (int i = 0; i < m_numElements; i++) {
			double[] nor = newell(i);
			for (int v : m_element[i].m_data)
				for (int j = 0; j < 3; j++)
					sum[v][j] += nor[j];
		}
		for (int v = 0; v < m_numVertices; v++)
			setNormal(m_vertexNormal[v], sum[v], m_dim);
		return true;
	}
	/** Area of the element with the given index. */
	public double getAreaOfElement(int ind) {
		if (m_dim == 3) {
			double[] nor = newell(ind);
			return .5 * Math.sqrt(nor[0] * nor[0] + nor[1] * nor[1] + nor[2] * nor[2]);
		}
		int[] e = m_element[ind].m_data;
		double area = 0.;
		for (int k = 1; k + 1 < e.length; k++)
			area += triangleArea(m_vertex[e[0]], m_vertex[e[k]], m_vertex[e[k + 1]]);
		return area;
	}
	private static double triangleArea(PdVector p, PdVector q, PdVector r) {
		double aa = 0., bb = 0., ab = 0.;
		for (int j = 0; j < p.getSize(); j++) {
			double a = q.m_data[j] - p.m_data[j], b = r.m_data[j] - p.m_data[j];
			aa += a * a;
			bb += b * b;
			ab += a * b;
		}
		return .5 * Math.sqrt(Math.max(aa * bb - ab * ab, 0.));
	}
	/** Sum of the areas of the elements. */
	public double getArea() {
		double area = 0.;
		for (int i = 0; i < m_numElements; i++)
			area += getAreaOfElement(i);
		return area;
	}
	/** Signed volume enclosed by the elements (positive for outward orientation), from the first three coordinates. */
	public double getVolume() {
		if (m_dim < 3)
			return 0.;
		double vol = 0.;
		for (int i = 0; i < m_numElements; i++) {
			int[] e = m_element[i].m_data;
			double[] a = m_vertex[e[0]].m_data;
			for (int k = 1; k + 1 < e.length; k++) {
				double[] b = m_vertex[e[k]].m_data, c = m_vertex[e[k + 1]].m_data;
				vol += a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0]) + a[2] * (b[0] * c[1] - b[1] * c[0]);
			}
		}
		return vol / 6.;
	}
	/**
	 * Mass matrix of the piecewise linear functions on the elements (split into triangles from their
	 * first vertex): entry (i,j) is the integral of the product of the hat functions of vertices i and j.
	 * Stored in the given matrix, allocated if null or of the wrong size.
	 */
	public PdMatrix getL2Matrix(PdMatrix mat) {
		int nv = m_numVertices;
		if (mat == null || mat.getISize() != nv || mat.getJSize() != nv)
			mat = new PdMatrix(nv, nv);
		else
			mat.setConstant(0.);
		for (int i = 0; i < m_numElements; i++) {
			int[] e = m_element[i].m_data;
			for (int k = 1; k + 1 < e.length; k++) {
				int[] t = {e[0], e[k], e[k + 1]};
				double a = triangleArea(m_vertex[t[0]], m_vertex[t[1]], m_vertex[t[2]]);
				for (int p = 0; p < 3; p++)
					for (int q = 0; q < 3; q++)
						mat.m_data[t[p]][t[q]] += p == q ? a / 6. : a / 12.;
			}
		}
		return mat;
	}

	// ---------------------------------------------------------------- colours and textures

	public Color[] getElementColors() { return m_elementColor; }
	/** Set the element colours to the given ones; null removes them. */
	public void setElementColors(Color[] colors) {
		if (colors == null) {
			m_elementColor = null;
			return;
		}
		assureElementColors();
		System.arraycopy(colors, 0, m_elementColor, 0, Math.min(colors.length, m_elementColor.length));
	}
	public boolean hasElementColors() { return m_elementColor != null; }
	public void assureElementColors() {
		if (m_elementColor == null)
			m_elementColor = new Color[0];
		m_elementColor = resize(m_elementColor, m_element.length, m_globalElementColor);
	}
	public void removeElementColors() { m_elementColor = null; }
	public Color getElementColor(int ind) { return m_elementColor == null ? null : m_elementColor[ind]; }
	public void setElementColor(int ind, Color color) {
		assureElementColors();
		m_elementColor[ind] = color;
	}
	public Color getGlobalElementColor() { return m_globalElementColor; }
	public void setGlobalElementColor(Color color) { m_globalElementColor = color; }
	/** Element colours as the mean of the colours of their vertices. */
	public void makeElementFromVertexColors() {
		if (m_vertexColor == null)
			return;
		assureElementColors();
		for (int i = 0; i < m_numElements; i++) {
			int[] e = m_element[i].m_data;
			if (e.length == 0)
				continue;
			int r = 0, g = 0, b = 0, a = 0;
			for (int v : e) {
				Color c = m_vertexColor[v];
				r += c.getRed();
				g += c.getGreen();
				b += c.getBlue();
				a += c.getAlpha();
			}
			int n = e.length;
			m_elementColor[i] = new Color(r / n, g / n, b / n, a / n);
		}
	}

	public Color[] getElementBackColors() { return m_elementBackColor; }
	public void setElementBackColors(Color[] colors) {
		if (colors == null) {
			m_elementBackColor = null;
			return;
		}
		assureElementBackColors();
		System.arraycopy(colors, 0, m_elementBackColor, 0, Math.min(colors.length, m_elementBackColor.length));
	}
	public boolean hasElementBackColors() { return m_elementBackColor != null; }
	public void assureElementBackColors() {
		if (m_elementBackColor == null)
			m_elementBackColor = new Color[0];
		m_elementBackColor = resize(m_elementBackColor, m_element.length, m_globalElementBackColor);
	}
	public void removeElementBackColors() { m_elementBackColor = null; }
	public Color getElementBackColor(int ind) { return m_elementBackColor == null ? null : m_elementBackColor[ind]; }
	public void setElementBackColor(int ind, Color color) {
		assureElementBackColors();
		m_elementBackColor[ind] = color;
	}
	public Color getGlobalElementBackColor() { return m_globalElementBackColor; }
	public void setGlobalElementBackColor(Color color) { m_globalElementBackColor = color; }

	public Color getGlobalEdgeColor() { return m_globalEdgeColor; }
	public void setGlobalEdgeColor(Color color) { m_globalEdgeColor = color; }
	public double getGlobalEdgeSize() { return m_globalEdgeSize; }
	public void setGlobalEdgeSize(double size) { m_globalEdgeSize = size; }

	/** Texture coordinates of each corner of each element, or null. */
	public PdVector[][] getElementTextures() { return m_elementTexture; }
	public boolean hasElementTextures() { return m_elementTexture != null; }
	/** Set the element textures to copies of the given ones; null removes them. */
	public void setElementTextures(PdVector[][] tex) {
		if (tex == null) {
			m_elementTexture = null;
			return;
		}
		assureElementTextures();
		for (int i = 0; i < tex.length && i < m_elementTexture.length; i++)
			if (tex[i] != null)
				setElementTexture(i, tex[i]);
	}
	/** Give each element one texture vector per corner, keeping existing ones. */
	public void assureElementTextures() {
		int num = m_element.length;
		if (m_elementTexture == null || m_elementTexture.length != num) {
			PdVector[][] t = new PdVector[num][];
			if (m_elementTexture != null)
				System.arraycopy(m_elementTexture, 0, t, 0, Math.min(num, m_elementTexture.length));
			m_elementTexture = t;
		}
		for (int i = 0; i < num; i++) {
			int size = m_element[i].getSize();
			PdVector[] t = m_elementTexture[i];
			if (t == null)
				m_elementTexture[i] = newTexture(size);
			else if (t.length != size) {
				PdVector[] s = newTexture(size);
				for (int k = 0; k < size && k < t.length; k++)
					if (t[k] != null)
						s[k] = t[k];
				m_elementTexture[i] = s;
			}
		}
	}
	public void removeElementTextures() { m_elementTexture = null; }
	/** Remove the element textures, which cannot follow a change of the elements. */
	public void removeTexture() { m_elementTexture = null; }
	public PdVector[] getElementTexture(int ind) { return m_elementTexture == null ? null : m_elementTexture[ind]; }
	/** Set the corner textures of one element to copies of the given ones. */
	public void setElementTexture(int ind, PdVector[] tex) {
		if (m_elementTexture == null || m_elementTexture.length != m_element.length)
			assureElementTextures();
		PdVector[] t = new PdVector[tex.length];
		for (int k = 0; k < tex.length; k++)
			t[k] = tex[k] == null ? new PdVector(m_dimOfTextures) : (PdVector) tex[k].clone();
		m_elementTexture[ind] = t;
	}
	/**
	 * Vertex textures of a grid of uNum times vNum vertices (vertex i*vNum+j): with mode 0 the
	 * texture is (i/(uNum-1), j/(vNum-1)), with mode 1 the parameters are exchanged.
	 */
	public boolean makeVertexTextureFromUV(int uNum, int vNum, int mode) {
		if (uNum * vNum != m_numVertices || uNum < 1 || vNum < 1)
			return false;
		assureVertexTextures();
		for (int i = 0; i < uNum; i++)
			for (int j = 0; j < vNum; j++) {
				double u = uNum > 1 ? i / (uNum - 1.) : 0., v = vNum > 1 ? j / (vNum - 1.) : 0.;
				PdVector t = m_vertexTexture[i * vNum + j];
				t.m_data[0] = mode == 1 ? v : u;
				if (t.getSize() > 1)
					t.m_data[1] = mode == 1 ? u : v;
			}
		return true;
	}

	// ---------------------------------------------------------------- boundaries

	/** The boundary polygons, empty if there are none, null if not made yet. */
	public PgBndPolygon[] getBoundaries() { return m_boundary; }
	public int getNumBoundaries() { return m_boundary == null ? 0 : m_boundary.length; }
	public boolean hasBoundary() { return m_boundary != null && m_boundary.length > 0; }
	/** Set the boundary polygons themselves; they are attached to this element set. */
	public void setBoundary(PgBndPolygon[] bnd) {
		m_boundary = bnd;
		if (bnd != null)
			for (PgBndPolygon b : bnd)
				if (b != null)
					b.setGeometry(this);
	}
	public void removeBoundaries() { m_boundary = null; }
	/** Make sure there are the given number of boundary polygons, keeping existing ones. */
	public void assureBoundary(int num) {
		PgBndPolygon[] b = new PgBndPolygon[Math.max(num, 0)];
		for (int i = 0; i < b.length; i++) {
			if (m_boundary != null && i < m_boundary.length && m_boundary[i] != null)
				b[i] = m_boundary[i];
			else {
				b[i] = new PgBndPolygon(m_dim);
				b[i].setGeometry(this);
			}
		}
		m_boundary = b;
	}
	/** New boundary polygon of this element set through the given vertices. */
	private PgBndPolygon newBoundary(int[] ind, int num, boolean closed) {
		PgBndPolygon b = new PgBndPolygon(m_dim);
		b.setGeometry(this);
		b.setNumVertices(num);
		PiVector vi = b.getVertexInd();
		for (int k = 0; k < num; k++)
			vi.m_data[k] = ind[k];
		b.setClosed(closed);
		b.makeElementInd();
		return b;
	}
	/**
	 * Make the boundary polygons from the edges without neighbour, each in the direction of its
	 * element; closed boundaries repeat their first vertex at the end.
	 */
	public void makeBoundary() {
		PiVector[] nb = getNeighbours();
		Map<Integer, List<Integer>> next = new HashMap<>();
		List<int[]> bndEdges = new ArrayList<>();
		for (int i = 0; i < m_numElements; i++) {
			int[] e = m_element[i].m_data;
			int n = e.length;
			if (n < 3)
				continue;
			for (int k = 0; k < n; k++)
				if (nb[i].m_data[k] < 0) {
					int a = e[(k + 1) % n], b = e[(k + 2) % n];
					next.computeIfAbsent(a, key -> new ArrayList<>()).add(bndEdges.size());
					bndEdges.add(new int[] {a, b});
				}
		}
		boolean[] used = new boolean[bndEdges.size()];
		// count incoming edges to start open boundaries at vertices without incoming edge
		Map<Integer, Integer> in = new HashMap<>();
		for (int[] ed : bndEdges)
			in.merge(ed[1], 1, Integer::sum);
		List<PgBndPolygon> res = new ArrayList<>();
		for (int pass = 0; pass < 2; pass++)
			for (int s = 0; s < bndEdges.size(); s++) {
				if (used[s] || (pass == 0 && in.containsKey(bndEdges.get(s)[0])))
					continue;
				PiVector poly = new PiVector(0);
				poly.addEntry(bndEdges.get(s)[0]);
				int cur = s;
				while (cur >= 0) {
					used[cur] = true;
					int b = bndEdges.get(cur)[1];
					poly.addEntry(b);
					cur = -1;
					if (b == poly.m_data[0])
						break;
					List<Integer> l = next.get(b);
					if (l != null)
						for (int t : l)
							if (!used[t]) {
								cur = t;
								break;
							}
				}
				int num = poly.getSize();
				res.add(newBoundary(poly.m_data, num, num > 2 && poly.m_data[0] == poly.m_data[num - 1]));
			}
		m_boundary = res.toArray(new PgBndPolygon[0]);
	}
	/** Tag the vertices on edges without neighbour with 14 and clear the tag of all others. */
	public void markBoundary() {
		boolean[] bnd = boundaryVertices();
		for (int i = 0; i < m_numVertices; i++)
			if (bnd[i])
				m_vertex[i].setTag(TAG_BOUNDARY);
			else
				m_vertex[i].clearTag(TAG_BOUNDARY);
	}
	private boolean[] boundaryVertices() {
		PiVector[] nb = getNeighbours();
		boolean[] bnd = new boolean[m_numVertices];
		for (int i = 0; i < m_numElements; i++) {
			int[] e = m_element[i].m_data;
			int n = e.length;
			for (int k = 0; k < n; k++)
				if (nb[i].m_data[k] < 0) {
					bnd[e[(k + 1) % n]] = true;
					bnd[e[(k + 2) % n]] = true;
				}
		}
		return bnd;
	}
	/** Number of vertices on edges without neighbour. */
	public int getNumBoundaryVertices() {
		int num = 0;
		for (boolean b : boundaryVertices())
			if (b)
				num++;
		return num;
	}
	/** Make the boundary polygons from the current neighbours and tag the boundary vertices, see markBoundary(). */
	public void fixBoundaries() {
		makeNeighbour();
		makeBoundary();
		markBoundary();
	}
	/** Set the vertex normals of the boundary vertices to zero. */
	public void resetBoundaryNormals() {
		if (m_vertexNormal == null)
			return;
		boolean[] bnd = boundaryVertices();
		for (int i = 0; i < m_numVertices; i++)
			if (bnd[i])
				m_vertexNormal[i].setConstant(0.);
	}
	public boolean isShowingBoundaries() { return m_bShowBoundaries; }
	public void showBoundaries(boolean flag) { m_bShowBoundaries = flag; }

	// ---------------------------------------------------------------- regular meshes

	/**
	 * Quadrilaterals of a grid of uNum times vNum vertices, vertex (i,j) having index i*vNum+j:
	 * element i*(vNum-1)+j is (i,j), (i+1,j), (i+1,j+1), (i,j+1). Neighbours are made too.
	 */
	public void makeQuadrConn(int uNum, int vNum) {
		int nu = Math.max(uNum - 1, 0), nv = Math.max(vNum - 1, 0);
		m_dimOfElements = 4;
		setNumElements(nu * nv);
		for (int i = 0; i < nu; i++)
			for (int j = 0; j < nv; j++)
				m_element[i * nv + j].set(i * vNum + j, (i + 1) * vNum + j, (i + 1) * vNum + j + 1, i * vNum + j + 1);
		makeNeighbour();
	}
	/**
	 * Boundary of a grid made by makeQuadrConn: four polygons along the sides j=0, i=uNum-1, j=vNum-1
	 * and i=0, in the direction of the elements.
	 */
	public void makeQuadrBnd(int uNum, int vNum) {
		if (uNum < 2 || vNum < 2) {
			m_boundary = null;
			return;
		}
		int[] side = new int[Math.max(uNum, vNum)];
		m_boundary = new PgBndPolygon[4];
		for (int i = 0; i < uNum; i++)
			side[i] = i * vNum;
		m_boundary[0] = newBoundary(side, uNum, false);
		for (int j = 0; j < vNum; j++)
			side[j] = (uNum - 1) * vNum + j;
		m_boundary[1] = newBoundary(side, vNum, false);
		for (int i = 0; i < uNum; i++)
			side[i] = (uNum - 1 - i) * vNum + vNum - 1;
		m_boundary[2] = newBoundary(side, uNum, false);
		for (int j = 0; j < vNum; j++)
			side[j] = vNum - 1 - j;
		m_boundary[3] = newBoundary(side, vNum, false);
	}
	/**
	 * Quadrilaterals of a tube of uNum rings of vNum vertices each, vertex (i,j) having index
	 * i*vNum+j and the rings being closed: element i*vNum+j is (i,j), (i,j+1), (i+1,j+1), (i+1,j).
	 * Neighbours are made too.
	 */
	public void makeCylinderConn(int uNum, int vNum) {
		int nu = Math.max(uNum - 1, 0);
		m_dimOfElements = 4;
		setNumElements(nu * vNum);
		for (int i = 0; i < nu; i++)
			for (int j = 0; j < vNum; j++) {
				int j1 = (j + 1) % vNum;
				m_element[i * vNum + j].set(i * vNum + j, i * vNum + j1, (i + 1) * vNum + j1, (i + 1) * vNum + j);
			}
		makeNeighbour();
	}
	/** Rings of points around the z-axis, appended as vertices from index first on. */
	private void setRing(int first, int num, double radius, double z) {
		for (int j = 0; j < num; j++) {
			double phi = 2. * Math.PI * j / num;
			setVertex(first + j, radius * Math.cos(phi), radius * Math.sin(phi), z);
		}
	}
	/** Elements of a closed band between two rings of num vertices; outward normals for rings going up. */
	private int setBand(int e, int ring0, int ring1, int num) {
		for (int j = 0; j < num; j++) {
			int j1 = (j + 1) % num;
			setElement(e++, ring0 + j, ring0 + j1, ring1 + j1, ring1 + j);
		}
		return e;
	}
	/** Finish a computed surface: neighbours, normals, no boundaries. */
	private void finishSurface() {
		assureDimOfElements();
		m_boundary = null;
		makeNeighbour();
		makeElementNormals();
		makeVertexNormals();
	}
	/**
	 * Sphere around the origin with uDisc points on each circle of latitude and vDisc circles of
	 * latitude including the poles; triangles at the poles, quadrilaterals elsewhere.
	 */
	public void computeSphere(int uDisc, int vDisc, double radius) {
		uDisc = Math.max(uDisc, 3);
		vDisc = Math.max(vDisc, 3);
		int rings = vDisc - 2;
		setNumVertices(2 + rings * uDisc);
		setVertex(0, 0., 0., -radius);
		for (int k = 1; k <= rings; k++) {
			double theta = Math.PI * k / (vDisc - 1);
			setRing(1 + (k - 1) * uDisc, uDisc, radius * Math.sin(theta), -radius * Math.cos(theta));
		}
		int north = 1 + rings * uDisc;
		setVertex(north, 0., 0., radius);
		m_dimOfElements = -1;
		setNumElements(2 * uDisc + (rings - 1) * uDisc);
		int e = 0;
		for (int j = 0; j < uDisc; j++)
			setElement(e++, 0, 1 + (j + 1) % uDisc, 1 + j);
		for (int k = 1; k < rings; k++)
			e = setBand(e, 1 + (k - 1) * uDisc, 1 + k * uDisc, uDisc);
		int last = 1 + (rings - 1) * uDisc;
		for (int j = 0; j < uDisc; j++)
			setElement(e++, last + j, last + (j + 1) % uDisc, north);
		finishSurface();
	}
	/**
	 * Disk of the given radius around the origin in the plane z=0, normal +z, with rDisc circles
	 * (the first being the center) and uDisc points on each circle.
	 */
	public void computeDisk(int rDisc, int uDisc, double radius) {
		rDisc = Math.max(rDisc, 2);
		uDisc = Math.max(uDisc, 3);
		int rings = rDisc - 1;
		setNumVertices(1 + rings * uDisc);
		setVertex(0, 0., 0., 0.);
		for (int k = 1; k <= rings; k++)
			setRing(1 + (k - 1) * uDisc, uDisc, radius * k / rings, 0.);
		m_dimOfElements = -1;
		setNumElements(rings * uDisc);
		int e = 0;
		for (int j = 0; j < uDisc; j++)
			setElement(e++, 0, 1 + j, 1 + (j + 1) % uDisc);
		for (int k = 1; k < rings; k++) {
			int r0 = 1 + (k - 1) * uDisc, r1 = 1 + k * uDisc;
			for (int j = 0; j < uDisc; j++) {
				int j1 = (j + 1) % uDisc;
				setElement(e++, r0 + j, r1 + j, r1 + j1, r0 + j1);
			}
		}
		finishSurface();
	}
	/**
	 * Cone around the z-axis without its base: the base circle of the given radius at z=-height/2,
	 * the apex at z=height/2; uDisc points on each circle, vDisc levels including the apex.
	 */
	public void computeCone(int uDisc, int vDisc, double radius, double height) {
		uDisc = Math.max(uDisc, 3);
		vDisc = Math.max(vDisc, 2);
		int rings = vDisc - 1;
		setNumVertices(rings * uDisc + 1);
		for (int k = 0; k < rings; k++) {
			double s = k / (double) rings;
			setRing(k * uDisc, uDisc, radius * (1. - s), -.5 * height + s * height);
		}
		int apex = rings * uDisc;
		setVertex(apex, 0., 0., .5 * height);
		m_dimOfElements = -1;
		setNumElements(rings * uDisc);
		int e = 0;
		for (int k = 0; k + 1 < rings; k++)
			e = setBand(e, k * uDisc, (k + 1) * uDisc, uDisc);
		int last = (rings - 1) * uDisc;
		for (int j = 0; j < uDisc; j++)
			setElement(e++, last + j, last + (j + 1) % uDisc, apex);
		finishSurface();
	}
	/**
	 * Cylinder around the z-axis without top and bottom, from z=-height/2 to z=height/2, with uDisc
	 * points on each of vDisc circles; outward normals.
	 */
	public void computeCylinder(int uDisc, int vDisc, double radius, double height) {
		uDisc = Math.max(uDisc, 3);
		vDisc = Math.max(vDisc, 2);
		setNumVertices(vDisc * uDisc);
		for (int k = 0; k < vDisc; k++)
			setRing(k * uDisc, uDisc, radius, -.5 * height + height * k / (vDisc - 1));
		makeCylinderConn(vDisc, uDisc);
		finishSurface();
	}

	/** Point at parameter t in [0,1] along a polygon, linear between its vertices. */
	private static void evalCurve(double[] res, PgPolygon c, double t) {
		int n = c.getNumVertices();
		PdVector[] v = c.getVertices();
		double s = Math.max(0., Math.min(1., t)) * (n - 1);
		int k = Math.min((int) Math.floor(s), Math.max(n - 2, 0));
		double f = n > 1 ? s - k : 0.;
		for (int j = 0; j < res.length; j++) {
			double a = j < v[k].getSize() ? v[k].m_data[j] : 0.;
			double b = n > 1 && j < v[k + 1].getSize() ? v[k + 1].m_data[j] : a;
			res[j] = (1. - f) * a + f * b;
		}
	}
	/** Attach copies of the constraints to the boundary polygons with the same index. */
	private void setBndConstraints(PgBndConstraint[] con) {
		if (con == null || m_boundary == null)
			return;
		for (int i = 0; i < m_boundary.length && i < con.length; i++)
			if (con[i] != null)
				m_boundary[i].setBndConstraint((PgBndConstraint) con[i].clone());
	}
	/**
	 * Quadrilateral patch spanned by four boundary curves (Coons patch): curve i runs from corner i
	 * to corner i+1, curves 0 and 2 have the same number of points, as have curves 1 and 3.
	 * The four boundaries follow the curves and get the constraints of the same index.
	 */
	public void buildQuadrFromCurve(PgPolygon[] curve, PgBndConstraint[] con) {
		if (curve == null || curve.length < 4)
			return;
		int nu = curve[0].getNumVertices(), nv = curve[1].getNumVertices();
		if (nu < 2 || nv < 2)
			return;
		setNumVertices(nu * nv);
		double[] b = new double[m_dim], r = new double[m_dim], t = new double[m_dim], l = new double[m_dim];
		double[][] c = new double[4][m_dim];
		evalCurve(c[0], curve[0], 0.);
		evalCurve(c[1], curve[1], 0.);
		evalCurve(c[2], curve[2], 0.);
		evalCurve(c[3], curve[3], 0.);
		for (int i = 0; i < nu; i++) {
			double u = i / (nu - 1.);
			evalCurve(b, curve[0], u);
			evalCurve(t, curve[2], 1. - u);
			for (int j = 0; j < nv; j++) {
				double v = j / (nv - 1.);
				evalCurve(r, curve[1], v);
				evalCurve(l, curve[3], 1. - v);
				double[] p = m_vertex[i * nv + j].m_data;
				for (int k = 0; k < m_dim; k++)
					p[k] = (1. - u) * l[k] + u * r[k] + (1. - v) * b[k] + v * t[k]
						- ((1. - u) * (1. - v) * c[0][k] + u * (1. - v) * c[1][k] + u * v * c[2][k] + (1. - u) * v * c[3][k]);
			}
		}
		makeQuadrConn(nu, nv);
		makeQuadrBnd(nu, nv);
		setBndConstraints(con);
		makeElementNormals();
		makeVertexNormals();
	}
	/**
	 * Triangular patch spanned by three boundary curves with the same number n of points: curve i runs
	 * from corner i to corner i+1. Inside, the side-vertex interpolants of the three curves are
	 * blended. Vertex (i,j), i+j&lt;n, lies at barycentric coordinates (1-(i+j)/(n-1), i/(n-1), j/(n-1)).
	 * The three boundaries follow the curves and get the constraints of the same index.
	 */
	public void buildTriangleFromCurve(PgPolygon[] curve, PgBndConstraint[] con) {
		if (curve == null || curve.length < 3)
			return;
		int n = curve[0].getNumVertices();
		if (n < 2)
			return;
		int[] row = new int[n + 1];
		for (int j = 0; j < n; j++)
			row[j + 1] = row[j] + n - j;
		setNumVertices(row[n]);
		double[][] c = new double[3][m_dim];
		for (int k = 0; k < 3; k++)
			evalCurve(c[k], curve[k], 0.);
		double[] d = new double[m_dim];
		for (int j = 0; j < n; j++)
			for (int i = 0; i + j < n; i++) {
				double[] lam = {1. - (i + j) / (n - 1.), i / (n - 1.), j / (n - 1.)};
				double[] p = m_vertex[row[j] + i].m_data;
				java.util.Arrays.fill(p, 0.);
				int corner = lam[0] >= 1. - 1.e-12 ? 0 : lam[1] >= 1. - 1.e-12 ? 1 : lam[2] >= 1. - 1.e-12 ? 2 : -1;
				if (corner >= 0) {
					System.arraycopy(c[corner], 0, p, 0, m_dim);
					continue;
				}
				double sum = lam[0] * lam[1] + lam[1] * lam[2] + lam[2] * lam[0];
				// side opposite to corner q is curve (q+1)%3, from corner q+1 to corner q+2
				for (int q = 0; q < 3; q++) {
					int a = (q + 1) % 3, bb = (q + 2) % 3;
					double w = lam[a] * lam[bb] / sum;
					if (w == 0.)
						continue;
					double s = lam[a] + lam[bb];
					evalCurve(d, curve[a], lam[bb] / s);
					for (int k = 0; k < m_dim; k++)
						p[k] += w * (s * d[k] + lam[q] * c[q][k]);
				}
			}
		m_dimOfElements = 3;
		setNumElements((n - 1) * (n - 1));
		int e = 0;
		for (int j = 0; j + 1 < n; j++)
			for (int i = 0; i + j + 1 < n; i++) {
				setElement(e++, row[j] + i, row[j] + i + 1, row[j + 1] + i);
				if (i + j + 2 < n)
					setElement(e++, row[j] + i + 1, row[j + 1] + i + 1, row[j + 1] + i);
			}
		makeNeighbour();
		int[] side = new int[n];
		m_boundary = new PgBndPolygon[3];
		for (int i = 0; i < n; i++)
			side[i] = row[0] + i;
		m_boundary[0] = newBoundary(side, n, false);
		for (int j = 0; j < n; j++)
			side[j] = row[j] + n - 1 - j;
		m_boundary[1] = newBoundary(side, n, false);
		for (int j = 0; j < n; j++)
			side[j] = row[n - 1 - j];
		m_boundary[2] = newBoundary(side, n, false);
		setBndConstraints(con);
		makeElementNormals();
		makeVertexNormals();
	}

	// ---------------------------------------------------------------- changing the mesh

	/**
	 * Replace the elements by new ones; the data of new element i is taken from old element src[i]
	 * (none if negative): colours, back colours, normals, vectors of element based vector fields.
	 * Element textures become tex (dropped if null). Neighbours and edge stars are removed.
	 */
	protected void replaceElements(PiVector[] el, int[] src, PdVector[][] tex) {
		int n = el.length;
		Color[] col = m_elementColor, back = m_elementBackColor;
		PdVector[] nor = m_elementNormal;
		PdVector[][] vf = new PdVector[m_vectorField.size()][];
		for (int f = 0; f < vf.length; f++) {
			PgVectorField field = (PgVectorField) m_vectorField.get(f);
			if (field.getBasedOn() == 1)
				vf[f] = field.getVectors().clone();
		}
		m_element = el;
		m_numElements = n;
		m_maxNumElements = n;
		m_neighbour = null;
		m_edgeStar = null;
		m_elementEdge = null;
		if (col != null) {
			m_elementColor = new Color[n];
			for (int i = 0; i < n; i++)
				m_elementColor[i] = src[i] >= 0 && src[i] < col.length ? col[src[i]] : m_globalElementColor;
		}
		if (back != null) {
			m_elementBackColor = new Color[n];
			for (int i = 0; i < n; i++)
				m_elementBackColor[i] = src[i] >= 0 && src[i] < back.length ? back[src[i]] : m_globalElementBackColor;
		}
		if (nor != null) {
			m_elementNormal = new PdVector[n];
			for (int i = 0; i < n; i++)
				m_elementNormal[i] = src[i] >= 0 && src[i] < nor.length ? (PdVector) nor[src[i]].clone() : new PdVector(m_dim);
		}
		m_elementTexture = tex;
		if (tex != null)
			assureElementTextures();
		for (int f = 0; f < vf.length; f++) {
			if (vf[f] == null)
				continue;
			PgVectorField field = (PgVectorField) m_vectorField.get(f);
			field.setNumVectors(n);
			for (int i = 0; i < n; i++)
				if (src[i] >= 0 && src[i] < vf[f].length)
					field.setVector(i, vf[f][src[i]]);
		}
		assureDimOfElements();
	}
	/**
	 * Keep the elements whose flag is set, with their data; neighbours are renumbered, neighbours
	 * that are removed become -1. Returns the new index of each old element, -1 if removed.
	 */
	protected int[] compactElements(boolean[] keep) {
		int n = m_numElements;
		int[] map = new int[n];
		int k = 0;
		for (int i = 0; i < n; i++)
			map[i] = keep[i] ? k++ : -1;
		if (k == n)
			return map;
		PiVector[] el = new PiVector[k];
		int[] src = new int[k];
		PdVector[][] tex = m_elementTexture == null ? null : new PdVector[k][];
		PiVector[] nb = m_neighbour == null || m_neighbour.length < n ? null : new PiVector[k];
		for (int i = 0; i < n; i++) {
			int j = map[i];
			if (j < 0)
				continue;
			el[j] = m_element[i];
			src[j] = i;
			if (tex != null)
				tex[j] = m_elementTexture[i];
			if (nb != null) {
				nb[j] = m_neighbour[i];
				for (int t = 0; t < nb[j].getSize(); t++) {
					int v = nb[j].m_data[t];
					nb[j].m_data[t] = v >= 0 && v < n ? map[v] : -1;
				}
			}
		}
		replaceElements(el, src, tex);
		m_neighbour = nb;
		if (m_bEnabledEdges)
			makeEdgeStars();
		if (m_boundary != null)
			for (PgBndPolygon b : m_boundary)
				b.makeElementInd();
		return map;
	}
	/** Remove the elements tagged with 2. Returns the new index of each old element, -1 if removed. */
	public int[] removeMarkedElements() {
		boolean[] keep = new boolean[m_numElements];
		for (int i = 0; i < m_numElements; i++)
			keep[i] = !m_element[i].hasTag(TAG_DELETED);
		return compactElements(keep);
	}
	/**
	 * Keep the vertices whose flag is set; elements using a removed vertex are removed, the others
	 * and the boundaries are renumbered. Returns the new index of each old vertex, -1 if removed.
	 */
	protected int[] compactVertices(boolean[] keep) {
		boolean[] keepEl = new boolean[m_numElements];
		boolean removeEl = false;
		for (int i = 0; i < m_numElements; i++) {
			keepEl[i] = true;
			for (int v : m_element[i].m_data)
				if (v < 0 || v >= keep.length || !keep[v]) {
					keepEl[i] = false;
					removeEl = true;
					break;
				}
		}
		if (removeEl)
			compactElements(keepEl);
		int[] map = super.compactVertices(keep);
		for (int i = 0; i < m_numElements; i++) {
			int[] e = m_element[i].m_data;
			for (int k = 0; k < e.length; k++)
				e[k] = map[e[k]];
		}
		if (m_boundary != null) {
			List<PgBndPolygon> bnd = new ArrayList<>();
			for (PgBndPolygon b : m_boundary) {
				PiVector vi = b.getVertexInd();
				int num = b.getNumVertices();
				int[] ind = new int[num];
				int cnt = 0;
				for (int t = 0; t < num; t++) {
					int v = vi.m_data[t];
					if (v >= 0 && v < map.length && map[v] >= 0)
						ind[cnt++] = map[v];
				}
				if (cnt < 2)
					continue;
				b.setNumVertices(cnt);
				b.getVertexInd().set(ind, cnt);
				b.makeElementInd();
				bnd.add(b);
			}
			m_boundary = bnd.isEmpty() ? null : bnd.toArray(new PgBndPolygon[0]);
		}
		if (m_edgeStar != null) {
			if (m_bEnabledEdges)
				makeEdgeStars();
			else {
				m_edgeStar = null;
				m_elementEdge = null;
			}
		}
		return map;
	}
	private boolean[] usedVertices() {
		boolean[] used = new boolean[m_numVertices];
		for (int i = 0; i < m_numElements; i++)
			for (int v : m_element[i].m_data)
				if (v >= 0 && v < m_numVertices)
					used[v] = true;
		return used;
	}
	/** Number of vertices that belong to no element. */
	public int getNumUnusedVertices() {
		int num = 0;
		for (boolean u : usedVertices())
			if (!u)
				num++;
		return num;
	}
	/** Remove the vertices that belong to no element; true if some were removed. */
	public boolean removeUnusedVertices() {
		int n = m_numVertices;
		compactVertices(usedVertices());
		return m_numVertices != n;
	}
	/**
	 * Split each element with more than three vertices into triangles, keeping the element data;
	 * neighbours are made again if there were any. Returns false if there is nothing to do.
	 */
	public static boolean triangulate(PgElementSet geom) {
		if (geom == null)
			return false;
		int n = geom.m_numElements;
		boolean any = false;
		for (int i = 0; i < n; i++)
			if (geom.m_element[i].getSize() > 3)
				any = true;
		if (!any) {
			geom.assureDimOfElements();
			return false;
		}
		boolean hadNeighbours = geom.m_neighbour != null;
		List<PiVector> el = new ArrayList<>();
		List<Integer> src = new ArrayList<>();
		List<PdVector[]> tex = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			PiVector e = geom.m_element[i];
			int size = e.getSize();
			PdVector[] t = geom.m_elementTexture == null ? null : geom.m_elementTexture[i];
			if (size <= 3) {
				el.add(e);
				src.add(i);
				tex.add(t);
				continue;
			}
			PiVector[] tri = PgUtil.triangulate(geom.getElementVertices(i), size);
			for (PiVector tr : tri) {
				PiVector c = (PiVector) e.clone();
				c.set(e.m_data[tr.m_data[0]], e.m_data[tr.m_data[1]], e.m_data[tr.m_data[2]]);
				el.add(c);
				src.add(i);
				if (t != null)
					tex.add(new PdVector[] {copyOf(t, tr.m_data[0]), copyOf(t, tr.m_data[1]), copyOf(t, tr.m_data[2])});
				else
					tex.add(null);
			}
		}
		int[] s = new int[src.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = src.get(i);
		geom.replaceElements(el.toArray(new PiVector[0]), s,
			geom.m_elementTexture == null ? null : tex.toArray(new PdVector[0][]));
		if (hadNeighbours)
			geom.makeNeighbour();
		if (geom.m_elementNormal != null)
			geom.makeElementNormals();
		if (geom.m_boundary != null)
			for (PgBndPolygon b : geom.m_boundary)
				b.makeElementInd();
		return true;
	}
	private static PdVector copyOf(PdVector[] t, int k) {
		return k < t.length && t[k] != null ? (PdVector) t[k].clone() : null;
	}
	/**
	 * Split each triangle into four at the midpoints of its edges. The new vertex of an edge gets
	 * the index numVertices+c, c counting the edges visited with the elements from the last to the
	 * first and their edges k=0,1,2, an edge being taken at the element whose neighbour across it
	 * has a lower index (or is missing). With bVertices the new vertices are set to the midpoints,
	 * else they are left to the caller; their normals, colours, textures and vertex based vectors
	 * are the means of those of the edge. Child 0 of element i keeps index i.
	 */
	public void refineGlobalIntoFour(boolean bVertices) {
		int n = m_numElements, nv = m_numVertices;
		for (int i = 0; i < n; i++)
			if (m_element[i].getSize() != 3) {
				PsDebug.warning("refineGlobalIntoFour: element set is not triangulated");
				return;
			}
		PiVector[] nb = getNeighbours();
		int[][] mid = new int[n][3];
		for (int[] m : mid)
			java.util.Arrays.fill(m, -1);
		List<int[]> newEdges = new ArrayList<>();
		for (int i = n - 1; i >= 0; i--)
			for (int k = 0; k < 3; k++) {
				int j = nb[i].m_data[k];
				if (j >= i)
					continue;
				int ind = nv + newEdges.size();
				newEdges.add(new int[] {m_element[i].m_data[(k + 1) % 3], m_element[i].m_data[(k + 2) % 3]});
				mid[i][k] = ind;
				if (j >= 0) {
					int m = getOppVertexLocInd(i, k);
					if (m >= 0 && mid[j][m] < 0)
						mid[j][m] = ind;
				}
			}
		// edges left without vertex, where the neighbours do not match
		for (int i = 0; i < n; i++)
			for (int k = 0; k < 3; k++)
				if (mid[i][k] < 0) {
					mid[i][k] = nv + newEdges.size();
					newEdges.add(new int[] {m_element[i].m_data[(k + 1) % 3], m_element[i].m_data[(k + 2) % 3]});
				}
		Map<Long, Integer> edgeVertex = new HashMap<>();
		int ne = newEdges.size();
		setNumVertices(nv + ne);
		for (int c = 0; c < ne; c++) {
			int a = newEdges.get(c)[0], b = newEdges.get(c)[1], v = nv + c;
			edgeVertex.putIfAbsent(edgeKey(a, b), v);
			if (bVertices)
				midpoint(m_vertex[v], m_vertex[a], m_vertex[b]);
			if (m_vertexNormal != null) {
				midpoint(m_vertexNormal[v], m_vertexNormal[a], m_vertexNormal[b]);
				m_vertexNormal[v].normalize();
			}
			if (m_vertexTexture != null)
				midpoint(m_vertexTexture[v], m_vertexTexture[a], m_vertexTexture[b]);
			if (m_vertexColor != null)
				m_vertexColor[v] = mean(m_vertexColor[a], m_vertexColor[b]);
			for (int f = 0; f < m_vectorField.size(); f++) {
				PgVectorField vf = (PgVectorField) m_vectorField.get(f);
				if (vf.getBasedOn() == 0)
					midpoint(vf.getVector(v), vf.getVector(a), vf.getVector(b));
			}
		}
		PiVector[] el = new PiVector[4 * n];
		int[] src = new int[4 * n];
		PdVector[][] tex = m_elementTexture == null ? null : new PdVector[4 * n][];
		for (int i = 0; i < n; i++) {
			PiVector e = m_element[i];
			int a = e.m_data[0], b = e.m_data[1], c = e.m_data[2];
			int m0 = mid[i][0], m1 = mid[i][1], m2 = mid[i][2];
			int[] ind = {i, n + 3 * i, n + 3 * i + 1, n + 3 * i + 2};
			int[][] child = {{a, m2, m1}, {m2, b, m0}, {m1, m0, c}, {m0, m1, m2}};
			for (int t = 0; t < 4; t++) {
				PiVector ch = (PiVector) e.clone();
				ch.set(child[t]);
				el[ind[t]] = ch;
				src[ind[t]] = i;
			}
			if (tex != null && m_elementTexture[i] != null && m_elementTexture[i].length == 3) {
				PdVector[] tt = m_elementTexture[i];
				PdVector ta = tt[0], tb = tt[1], tc = tt[2];
				PdVector t0 = new PdVector(ta.getSize()), t1 = new PdVector(ta.getSize()), t2 = new PdVector(ta.getSize());
				midpoint(t0, tb, tc);
				midpoint(t1, tc, ta);
				midpoint(t2, ta, tb);
				PdVector[][] ctex = {{ta, t2, t1}, {t2, tb, t0}, {t1, t0, tc}, {t0, t1, t2}};
				for (int t = 0; t < 4; t++) {
					tex[ind[t]] = new PdVector[3];
					for (int q = 0; q < 3; q++)
						tex[ind[t]][q] = (PdVector) ctex[t][q].clone();
				}
			}
		}
		replaceElements(el, src, tex);
		makeNeighbour();
		if (m_elementNormal != null)
			makeElementNormals();
		if (m_boundary != null)
			for (PgBndPolygon b : m_boundary) {
				PiVector vi = b.getVertexInd();
				int num = b.getNumVertices();
				PiVector ind = new PiVector(0);
				for (int t = 0; t < num; t++) {
					if (t > 0) {
						Integer m = edgeVertex.get(edgeKey(vi.m_data[t - 1], vi.m_data[t]));
						if (m != null)
							ind.addEntry(m);
					}
					ind.addEntry(vi.m_data[t]);
				}
				if (b.isClosed() && num > 1 && vi.m_data[0] != vi.m_data[num - 1]) {
					Integer m = edgeVertex.get(edgeKey(vi.m_data[num - 1], vi.m_data[0]));
					if (m != null)
						ind.addEntry(m);
				}
				b.setNumVertices(ind.getSize());
				b.getVertexInd().copyArray(ind);
				b.makeElementInd();
			}
	}
	private static void midpoint(PdVector res, PdVector a, PdVector b) {
		if (res == null || a == null || b == null)
			return;
		int n = Math.min(res.getSize(), Math.min(a.getSize(), b.getSize()));
		for (int j = 0; j < n; j++)
			res.m_data[j] = .5 * (a.m_data[j] + b.m_data[j]);
	}
	private static Color mean(Color a, Color b) {
		if (a == null || b == null)
			return a == null ? b : a;
		return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2,
			(a.getBlue() + b.getBlue()) / 2, (a.getAlpha() + b.getAlpha()) / 2);
	}
	/** Reverse the orientation of all elements, with their neighbours, textures and normals. */
	public void flipOrientation() {
		for (int i = 0; i < m_numElements; i++) {
			PiVector e = m_element[i];
			int n = e.getSize();
			e.invert();
			if (m_neighbour != null && i < m_neighbour.length && m_neighbour[i].getSize() == n && n > 0) {
				// reversed edge k joins old vertices n-2-k and n-3-k, old edge n-4-k
				int[] old = m_neighbour[i].m_data.clone();
				for (int k = 0; k < n; k++)
					m_neighbour[i].m_data[k] = old[Math.floorMod(n - 4 - k, n)];
			}
			if (m_elementTexture != null && m_elementTexture[i] != null)
				P_invert(m_elementTexture[i]);
			if (m_elementNormal != null)
				m_elementNormal[i].multScalar(-1.);
		}
		if (m_vertexNormal != null)
			for (int i = 0; i < m_numVertices; i++)
				m_vertexNormal[i].multScalar(-1.);
		if (m_boundary != null)
			for (PgBndPolygon b : m_boundary) {
				PiVector vi = b.getVertexInd();
				int num = b.getNumVertices();
				for (int s = 0, t = num - 1; s < t; s++, t--) {
					int h = vi.m_data[s];
					vi.m_data[s] = vi.m_data[t];
					vi.m_data[t] = h;
				}
				b.makeElementInd();
			}
		if (m_edgeStar != null)
			makeEdgeStars();
	}
	/** Angle in radians at the point p between the directions to a and b. */
	private static double angleAt(PdVector p, PdVector a, PdVector b) {
		double aa = 0., bb = 0., ab = 0.;
		for (int j = 0; j < p.getSize(); j++) {
			double x = a.m_data[j] - p.m_data[j], y = b.m_data[j] - p.m_data[j];
			aa += x * x;
			bb += y * y;
			ab += x * y;
		}
		if (aa == 0. || bb == 0.)
			return 0.;
		return Math.acos(Math.max(-1., Math.min(1., ab / Math.sqrt(aa * bb))));
	}
	private static void P_invert(Object[] arr) {
		for (int s = 0, t = arr.length - 1; s < t; s++, t--) {
			Object h = arr[s];
			arr[s] = arr[t];
			arr[t] = h;
		}
	}
	/**
	 * Flip edges between pairs of consistently oriented triangles where the two angles opposite to
	 * the edge add up to more than pi (the Delaunay condition), until no edge needs flipping.
	 */
	public void flipEdges() {
		if (m_dim < 2)
			return;
		Map<Long, Integer> edgeCount = new HashMap<>();
		for (int i = 0; i < m_numElements; i++) {
			int[] e = m_element[i].m_data;
			for (int k = 0; k < e.length; k++)
				edgeCount.merge(edgeKey(e[k], e[(k + 1) % e.length]), 1, Integer::sum);
		}
		boolean changed = true;
		for (int pass = 0; changed && pass < 100; pass++) {
			changed = false;
			PiVector[] nb = getNeighbours();
			boolean[] touched = new boolean[m_numElements];
			for (int i = 0; i < m_numElements; i++) {
				if (touched[i] || m_element[i].getSize() != 3)
					continue;
				for (int k = 0; k < 3 && !touched[i]; k++) {
					int j = nb[i].m_data[k];
					if (j <= i || touched[j] || m_element[j].getSize() != 3)
						continue;
					int m = getOppVertexLocInd(i, k);
					if (m < 0)
						continue;
					int[] e = m_element[i].m_data, f = m_element[j].m_data;
					int a = e[k], b = e[(k + 1) % 3], c = e[(k + 2) % 3], d = f[m];
					if (f[(m + 1) % 3] != c || f[(m + 2) % 3] != b || a == d)
						continue;
					if (edgeCount.containsKey(edgeKey(a, d)))
						continue;
					double angle = angleAt(m_vertex[a], m_vertex[b], m_vertex[c])
						+ angleAt(m_vertex[d], m_vertex[c], m_vertex[b]);
					if (angle <= Math.PI + 1.e-10)
						continue;
					PdVector ta = null, tb = null, tc = null, td = null;
					if (m_elementTexture != null && m_elementTexture[i] != null && m_elementTexture[j] != null) {
						ta = m_elementTexture[i][k];
						tb = m_elementTexture[i][(k + 1) % 3];
						tc = m_elementTexture[i][(k + 2) % 3];
						td = m_elementTexture[j][m];
					}
					m_element[i].set(a, b, d);
					m_element[j].set(d, c, a);
					if (ta != null) {
						m_elementTexture[i] = new PdVector[] {(PdVector) ta.clone(), (PdVector) tb.clone(), (PdVector) td.clone()};
						m_elementTexture[j] = new PdVector[] {(PdVector) td.clone(), (PdVector) tc.clone(), (PdVector) ta.clone()};
					}
					edgeCount.remove(edgeKey(b, c));
					edgeCount.put(edgeKey(a, d), 1);
					touched[i] = touched[j] = true;
					changed = true;
				}
			}
			if (changed)
				makeNeighbour();
		}
		if (m_elementNormal != null)
			makeElementNormals();
		if (m_boundary != null)
			for (PgBndPolygon b : m_boundary)
				b.makeElementInd();
		if (m_edgeStar != null)
			makeEdgeStars();
	}

	/**
	 * Identify vertices that coincide up to a small tolerance, remove the duplicates and make the
	 * neighbours: pieces that touch along their edges become one surface.
	 */
	public void close() {
		int nv = m_numVertices;
		if (nv == 0)
			return;
		double tol = 1.e-8 * Math.max(getDiameter(), 1.e-300);
		Integer[] order = new Integer[nv];
		for (int i = 0; i < nv; i++)
			order[i] = i;
		java.util.Arrays.sort(order, (p, q) -> Double.compare(m_vertex[p].m_data[0], m_vertex[q].m_data[0]));
		int[] rep = new int[nv];
		for (int i = 0; i < nv; i++)
			rep[i] = i;
		for (int s = 0; s < nv; s++) {
			int p = order[s];
			if (rep[p] != p)
				continue;
			for (int t = s + 1; t < nv; t++) {
				int q = order[t];
				if (m_vertex[q].m_data[0] - m_vertex[p].m_data[0] > tol)
					break;
				if (rep[q] == q && PdVector.dist(m_vertex[p], m_vertex[q]) <= tol) {
					int r = Math.min(p, q);
					rep[p] = r;
					rep[q] = r;
				}
			}
		}
		// follow chains to the smallest index
		for (int i = 0; i < nv; i++) {
			int r = rep[i];
			while (rep[r] != r)
				r = rep[r];
			rep[i] = r;
		}
		boolean[] keep = new boolean[nv];
		for (int i = 0; i < nv; i++)
			keep[i] = rep[i] == i;
		for (int i = 0; i < m_numElements; i++) {
			int[] e = m_element[i].m_data;
			for (int k = 0; k < e.length; k++)
				e[k] = rep[e[k]];
		}
		if (m_boundary != null)
			for (PgBndPolygon b : m_boundary) {
				PiVector vi = b.getVertexInd();
				for (int t = 0; t < b.getNumVertices(); t++)
					vi.m_data[t] = rep[vi.m_data[t]];
			}
		compactVertices(keep);
		makeNeighbour();
		// boundaries that now lie inside are dropped
		if (m_boundary != null) {
			HashSet<Long> bndEdges = new HashSet<>();
			for (int i = 0; i < m_numElements; i++) {
				int[] e = m_element[i].m_data;
				for (int k = 0; k < e.length; k++)
					if (m_neighbour[i].m_data[k] < 0)
						bndEdges.add(edgeKey(e[(k + 1) % e.length], e[(k + 2) % e.length]));
			}
			List<PgBndPolygon> bnd = new ArrayList<>();
			for (PgBndPolygon b : m_boundary) {
				PiVector vi = b.getVertexInd();
				boolean onBnd = false;
				for (int t = 1; t < b.getNumVertices() && !onBnd; t++)
					onBnd = bndEdges.contains(edgeKey(vi.m_data[t - 1], vi.m_data[t]));
				if (onBnd) {
					b.makeElementInd();
					bnd.add(b);
				}
			}
			m_boundary = bnd.isEmpty() ? null : bnd.toArray(new PgBndPolygon[0]);
		}
		if (m_vertexNormal != null)
			makeVertexNormals();
	}
	/**
	 * Append the vertices and elements of another geometry: vertices with their data, elements
	 * renumbered, with colours, normals and textures where both have them, neighbours and boundaries.
	 */
	public boolean merge(PgGeometryIf geom) {
		if (!(geom instanceof PgPointSet) || geom == this)
			return false;
		int nv = m_numVertices, n1 = m_numElements;
		boolean hadNeighbours = m_neighbour != null;
		if (!super.merge(geom))
			return false;
		if (!(geom instanceof PgElementSet))
			return true;
		PgElementSet src = (PgElementSet) geom;
		int n2 = src.m_numElements;
		boolean nb = hadNeighbours && src.m_neighbour != null;
		PiVector[] oldNb = m_neighbour;
		boolean texture = m_elementTexture != null && src.m_elementTexture != null;
		if (!texture)
			m_elementTexture = null;
		setNumElements(n1 + n2);
		for (int i = 0; i < n2; i++) {
			PiVector e = (PiVector) src.m_element[i].clone();
			for (int k = 0; k < e.getSize(); k++)
				e.m_data[k] += nv;
			m_element[n1 + i] = e;
			if (m_elementColor != null || src.m_elementColor != null)
				setElementColor(n1 + i, src.m_elementColor != null ? src.m_elementColor[i] : src.m_globalElementColor);
			if (m_elementBackColor != null && src.m_elementBackColor != null)
				m_elementBackColor[n1 + i] = src.m_elementBackColor[i];
			if (m_elementNormal != null && src.m_elementNormal != null)
				m_elementNormal[n1 + i].copy(src.m_elementNormal[i]);
			if (texture && src.m_elementTexture[i] != null)
				setElementTexture(n1 + i, src.m_elementTexture[i]);
		}
		if (nb) {
			for (int i = 0; i < n2; i++) {
				PiVector v = (PiVector) src.m_neighbour[i].clone();
				for (int k = 0; k < v.getSize(); k++)
					if (v.m_data[k] >= 0)
						v.m_data[k] += n1;
				m_neighbour[n1 + i] = v;
			}
		} else if (oldNb != null)
			m_neighbour = null;
		for (int f = 0; f < m_vectorField.size() && f < src.m_vectorField.size(); f++) {
			PgVectorField vf = (PgVectorField) m_vectorField.get(f), sf = (PgVectorField) src.m_vectorField.get(f);
			if (vf.getBasedOn() != 1 || sf.getBasedOn() != 1)
				continue;
			for (int i = 0; i < n2 && i < sf.getNumVectors(); i++)
				vf.setVector(n1 + i, sf.getVector(i));
		}
		assureDimOfElements();
		if (src.m_boundary != null) {
			List<PgBndPolygon> bnd = new ArrayList<>();
			if (m_boundary != null)
				bnd.addAll(java.util.Arrays.asList(m_boundary));
			for (PgBndPolygon b : src.m_boundary) {
				int num = b.getNumVertices();
				int[] ind = new int[num];
				for (int t = 0; t < num; t++)
					ind[t] = b.getVertexInd().m_data[t] + nv;
				bnd.add(newBoundary(ind, num, b.isClosed()));
			}
			m_boundary = bnd.toArray(new PgBndPolygon[0]);
		}
		if (m_edgeStar != null)
			makeEdgeStars();
		return true;
	}
	/**
	 * Make this element set a copy of the given elements of another one, with only the vertices they
	 * use; the name is kept.
	 */
	public void copySelect(PgElementSet geom, PiVector select) {
		String name = getName();
		copy(geom);
		setName(name);
		m_boundary = null;
		boolean[] keep = new boolean[m_numElements];
		for (int s = 0; s < select.getSize(); s++)
			if (select.m_data[s] >= 0 && select.m_data[s] < m_numElements)
				keep[select.m_data[s]] = true;
		compactElements(keep);
		removeUnusedVertices();
	}
	/** Take the elements and neighbours of another element set over the same vertices. */
	public void copyConnectivity(PgElementSet geom) {
		if (geom == this)
			return;
		m_dimOfElements = geom.m_dimOfElements;
		PiVector[] el = new PiVector[geom.m_numElements];
		for (int i = 0; i < el.length; i++)
			el[i] = (PiVector) geom.m_element[i].clone();
		int[] src = new int[el.length];
		java.util.Arrays.fill(src, -1);
		replaceElements(el, src, null);
		if (geom.m_neighbour != null && geom.m_neighbour.length >= el.length) {
			m_neighbour = new PiVector[el.length];
			for (int i = 0; i < el.length; i++)
				m_neighbour[i] = (PiVector) geom.m_neighbour[i].clone();
		}
		m_bConforming = geom.m_bConforming;
	}
	/**
	 * Take the element structure of another element set: the number of vertices (keeping the
	 * coordinates of the existing ones), the elements, neighbours and element colours; the
	 * boundary polygons are made for this set.
	 */
	public void copyElementSet(PgElementSet geom) {
		if (geom == this)
			return;
		if (m_numVertices != geom.m_numVertices)
			setNumVertices(geom.m_numVertices);
		copyConnectivity(geom);
		makeBoundary();
		m_elementColor = geom.m_elementColor == null ? null : geom.m_elementColor.clone();
		m_globalElementColor = geom.m_globalElementColor;
	}

	// ---------------------------------------------------------------- conforming form

	/** Whether the vertices lie at the element corners (true) or at the edge midpoints. */
	public boolean isConforming() { return m_bConforming; }
	public void setConforming(boolean flag) { m_bConforming = flag; }
	/** Elements saved by a change between conforming and non-conforming form, or null. */
	public PiVector[] getSavedElements() { return m_savedElement; }
	public void setSavedElements(PiVector[] elements) { m_savedElement = copy(elements); }
	public int getSavedNumVertices() { return m_savedNumVertices; }
	public void setSavedNumVertices(int num) { m_savedNumVertices = num; }

	// ---------------------------------------------------------------- display

	public boolean isShowingEdges() { return m_bShowEdges; }
	public void showEdges(boolean flag) { m_bShowEdges = flag; }
	public boolean isShowingElements() { return m_bShowElements; }
	public void showElements(boolean flag) { m_bShowElements = flag; }
	public boolean isShowingElementColors() { return m_bShowElementColors; }
	public void showElementColors(boolean flag) { m_bShowElementColors = flag; }
	public boolean isShowingElementBackColor() { return m_bShowElementBackColor; }
	public void showElementBackColor(boolean flag) { m_bShowElementBackColor = flag; }
	/** Whether elements are coloured by the colours of their vertices. */
	public boolean isShowingElementFromVertexColors() { return m_bShowElementFromVertexColors; }
	public void showElementFromVertexColors(boolean flag) { m_bShowElementFromVertexColors = flag; }
	public boolean isShowingSmoothElementColors() { return m_bShowSmoothElementColors; }
	public void showSmoothElementColors(boolean flag) { m_bShowSmoothElementColors = flag; }
	/** Same as showElementBackColor(boolean). */
	public void showElementBackColors(boolean flag) { m_bShowElementBackColor = flag; }
	public boolean isShowingElementNormals() { return m_bShowElementNormals; }
	public void showElementNormals(boolean flag) { m_bShowElementNormals = flag; }
	public boolean isShowingElementTexture() { return m_bShowElementTexture; }
	public void showElementTexture(boolean flag) { m_bShowElementTexture = flag; }
	/** Whether elements tagged as selected are shown marked. */
	public boolean isShowingTaggedElements() { return m_bShowTaggedElements; }
	public void showTaggedElements(boolean flag) { m_bShowTaggedElements = flag; }

	// ---------------------------------------------------------------- copy

	/** Copy vertices, elements and their data of another geometry; boundaries are copied onto this one. */
	public void copy(PsObject object) {
		super.copy(object);
		if (!(object instanceof PgElementSet) || object == this)
			return;
		PgElementSet es = (PgElementSet) object;
		m_numElements = es.m_numElements;
		m_maxNumElements = es.m_maxNumElements;
		m_dimOfElements = es.m_dimOfElements;
		if (es.m_bEnabledInstanceSharing) {
			m_element = es.m_element;
			m_neighbour = es.m_neighbour;
			m_elementNormal = es.m_elementNormal;
			m_elementColor = es.m_elementColor;
			m_elementBackColor = es.m_elementBackColor;
			m_elementTexture = es.m_elementTexture;
		} else {
			m_element = copy(es.m_element);
			m_neighbour = copy(es.m_neighbour);
			m_elementNormal = copy(es.m_elementNormal);
			m_elementColor = es.m_elementColor == null ? null : es.m_elementColor.clone();
			m_elementBackColor = es.m_elementBackColor == null ? null : es.m_elementBackColor.clone();
			m_elementTexture = copy(es.m_elementTexture);
		}
		m_edgeStar = null;
		m_elementEdge = null;
		m_bEnabledEdges = es.m_bEnabledEdges;
		m_boundary = copyBoundaries(es.m_boundary);
		m_bConforming = es.m_bConforming;
		m_bElementsChanged = es.m_bElementsChanged;
		m_savedElement = copy(es.m_savedElement);
		m_savedNumVertices = es.m_savedNumVertices;
		m_globalElementColor = es.m_globalElementColor;
		m_globalElementBackColor = es.m_globalElementBackColor;
		m_globalEdgeColor = es.m_globalEdgeColor;
		m_globalEdgeSize = es.m_globalEdgeSize;
		m_bShowEdges = es.m_bShowEdges;
		m_bShowElements = es.m_bShowElements;
		m_bShowElementColors = es.m_bShowElementColors;
		m_bShowElementBackColor = es.m_bShowElementBackColor;
		m_bShowElementFromVertexColors = es.m_bShowElementFromVertexColors;
		m_bShowSmoothElementColors = es.m_bShowSmoothElementColors;
		m_bShowElementTexture = es.m_bShowElementTexture;
		m_bShowBoundaries = es.m_bShowBoundaries;
		m_bShowTaggedElements = es.m_bShowTaggedElements;
		m_bShowElementNormals = es.m_bShowElementNormals;
	}
	/** Copies of boundary polygons, attached to this element set. */
	private PgBndPolygon[] copyBoundaries(PgBndPolygon[] bnd) {
		if (bnd == null)
			return null;
		PgBndPolygon[] res = new PgBndPolygon[bnd.length];
		for (int i = 0; i < bnd.length; i++) {
			res[i] = (PgBndPolygon) bnd[i].clone();
			res[i].setGeometry(this);
		}
		return res;
	}
	/** Deep copy of an array of index vectors. */
	protected static PiVector[] copy(PiVector[] arr) {
		if (arr == null)
			return null;
		PiVector[] res = new PiVector[arr.length];
		for (int i = 0; i < arr.length; i++)
			res[i] = arr[i] == null ? null : (PiVector) arr[i].clone();
		return res;
	}
	/** Deep copy of an array of arrays of vectors. */
	protected static PdVector[][] copy(PdVector[][] arr) {
		if (arr == null)
			return null;
		PdVector[][] res = new PdVector[arr.length][];
		for (int i = 0; i < arr.length; i++)
			res[i] = copy(arr[i]);
		return res;
	}
	public Object clone() {
		PgElementSet es = (PgElementSet) super.clone();
		if (es == null)
			return null;
		es.m_element = copy(m_element);
		es.m_neighbour = copy(m_neighbour);
		es.m_elementNormal = copy(m_elementNormal);
		es.m_elementColor = m_elementColor == null ? null : m_elementColor.clone();
		es.m_elementBackColor = m_elementBackColor == null ? null : m_elementBackColor.clone();
		es.m_elementTexture = copy(m_elementTexture);
		es.m_edgeStar = null;
		es.m_elementEdge = null;
		es.m_boundary = es.copyBoundaries(m_boundary);
		es.m_savedElement = copy(m_savedElement);
		return es;
	}
}
