package jvx.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.geom.PuCleanMesh;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Intersection of element sets.
 * <p>
 * A target element set (index 0) is intersected with a knife element set (index 1). The
 * intersection is a polygon set of segments. On request each element set has its elements
 * divided along the intersection, keeping or cutting the adjacency across it.
 * <p>
 * The work is done on working copies: the triangles (m_subElements) and vertices (m_vertices) of
 * each element set, elements with more than three vertices being split into triangles. Triangles
 * are divided while the intersection is inserted; conformize writes the result back. Subclasses
 * insert other intersections with the dividing methods acting on the triangle m_currentIndex.
 * <p>
 * Opened by the menu for an element set shown alone, the workshop offers a plane through the
 * centre of the element set as knife.
 */
public class PwIntersectElementSet extends PjWorkshop {
	/** Element sets to intersect: target (0) and knife (1). */
	protected PgElementSet[] m_elSet;
	/** For each element set: divide its elements along the intersection. */
	protected boolean[] m_bCutElements;
	/** For each element set: cut it apart along the intersection, the sides getting vertices of their own. */
	protected boolean[] m_bFractionize;
	/** For each element set: triangles of the working copy, PiVector. */
	protected Vector[] m_subElements;
	/** For each element set: vertices of the working copy, PdVector. */
	protected Vector[] m_vertices;
	/** For each element set: index of the triangle the dividing methods act on. */
	protected int[] m_currentIndex;
	/** For each element set: edges of the working copy on the intersection, PiVector of two vertex indices. */
	protected Vector[] m_polygonSetXEdges;
	/** Vertices of the intersection while it is collected, PdVector. */
	protected Vector m_polygonSetVertices;
	/** Segments of the intersection while it is collected, PiVector of two indices of m_polygonSetVertices. */
	protected Vector m_polygonSetEdges;
	/** The intersection. */
	protected PgPolygonSet m_polygonSet;
	/** Geometries changed by the workshop, restored by cancel. */
	protected Vector m_cancelUpdateList;
	/** Geometries added to displays by the workshop, removed by cancel. */
	protected Vector m_cancelRemoveList;

	/** States of the geometries of m_cancelUpdateList when they were added. */
	private Vector m_cancelSaveList = new Vector();
	/** For each element set: triangle of the first working copy each triangle lies in. */
	private Vector[] m_subOrigin;
	/** For each element set: triangles lying in each triangle of the first working copy, and triangles at each vertex. */
	private Index[] m_index;
	/** For each element set: vertex added on an edge of the first working copy, by edge. */
	private HashMap[] m_edgeVertex;
	/** Tolerance of distances. */
	private double m_eps = 1.e-10;
	/** If true, a plane is offered as knife for an element set shown alone. */
	private boolean m_bOfferPlane;
	/** Plane offered as knife, null if none. */
	private PgElementSet m_plane;

	/** Workshop of the menu, offering a plane as knife for an element set shown alone. */
	public PwIntersectElementSet() {
		this(PsConfig.getMessage(48008));
		m_bOfferPlane = true;
	}
	public PwIntersectElementSet(String name) {
		super(name);
		m_bCutElements = new boolean[2];
		m_bFractionize = new boolean[2];
		m_polygonSet = new PgPolygonSet(3);
		m_polygonSet.setName(PsConfig.getMessage(45018));
		m_polygonSetVertices = new Vector();
		m_polygonSetEdges = new Vector();
		m_cancelUpdateList = new Vector();
		m_cancelRemoveList = new Vector();
		if (getClass() == PwIntersectElementSet.class)
			init();
	}

	/** Set the element set; shown alone, it gets a plane as knife if the workshop offers one. */
	public void setGeometry(PgGeometry geom) {
		super.setGeometry(geom);
		if (m_bOfferPlane && m_plane == null && geom instanceof PgElementSet)
			offerPlane((PgElementSet) geom);
	}

	/** Add a plane through the centre of the element set, normal to the z-axis, to its displays if it is the only element set there. */
	private void offerPlane(PgElementSet geom) {
		Vector displays = geom.getDisplayList();
		if (geom.getDimOfVertices() != 3 || displays == null || displays.isEmpty())
			return;
		for (int d = 0; d < displays.size(); d++) {
			PgGeometryIf[] list = ((PvDisplayIf) displays.elementAt(d)).getGeometries();
			for (PgGeometryIf g : list)
				if (g != geom && g.getType() == PgGeometry.ELEMENT_SET)
					return;
		}
		PdVector[] bnd = geom.getBounds();
		if (bnd == null)
			return;
		double cx = .5 * (bnd[0].m_data[0] + bnd[1].m_data[0]);
		double cy = .5 * (bnd[0].m_data[1] + bnd[1].m_data[1]);
		double cz = .5 * (bnd[0].m_data[2] + bnd[1].m_data[2]);
		double r = .6 * Math.max(bnd[1].m_data[0] - bnd[0].m_data[0], bnd[1].m_data[1] - bnd[0].m_data[1]);
		if (!(r > 0.))
			r = 1.;
		m_plane = new PgElementSet(3);
		m_plane.setName("Plane");
		m_plane.setNumVertices(4);
		m_plane.setVertex(0, cx - r, cy - r, cz);
		m_plane.setVertex(1, cx + r, cy - r, cz);
		m_plane.setVertex(2, cx + r, cy + r, cz);
		m_plane.setVertex(3, cx - r, cy + r, cz);
		m_plane.setNumElements(2);
		m_plane.setElement(0, 0, 1, 2);
		m_plane.setElement(1, 0, 2, 3);
		m_plane.makeNeighbour();
		for (int d = 0; d < displays.size(); d++)
			((PvDisplayIf) displays.elementAt(d)).addGeometry(m_plane);
	}

	/** Set the target and the knife. */
	public void setGeometries(PgElementSet target, PgElementSet knife) {
		m_elSet = new PgElementSet[] {target, knife};
	}
	/** Divide the elements of element set ind (0 target, 1 knife) along the intersection, keeping their adjacency, or leave them. */
	public void breakElements(int ind, boolean flag) {
		m_bCutElements[ind] = flag;
		m_bFractionize[ind] = false;
	}
	/** Divide the elements of element set ind along the intersection and cut it apart there, or do not cut. */
	public void cutAlongIntersection(int ind, boolean flag) {
		m_bFractionize[ind] = flag;
		if (flag)
			m_bCutElements[ind] = true;
	}
	/** The intersection of the last call of intersect(). */
	public PgPolygonSet getIntersection() {
		return m_polygonSet;
	}
	/** Remember the geometry, which the workshop added to displays, to be removed by cancel. */
	public void addGeomToRemoveList(PgGeometry geom) {
		if (geom != null && !m_cancelRemoveList.contains(geom))
			m_cancelRemoveList.addElement(geom);
	}
	/** Remember the state of the geometry, which the workshop is going to change, to be restored by cancel. */
	public void addGeomToUpdateList(PgGeometry geom) {
		if (geom == null || m_cancelUpdateList.contains(geom))
			return;
		m_cancelUpdateList.addElement(geom);
		m_cancelSaveList.addElement(geom.clone());
	}

	/** Restore the changed geometries, remove the added ones and close. */
	public void cancel() {
		for (int i = 0; i < m_cancelUpdateList.size() && i < m_cancelSaveList.size(); i++) {
			PgGeometry geom = (PgGeometry) m_cancelUpdateList.elementAt(i);
			geom.copy((PgGeometry) m_cancelSaveList.elementAt(i));
			geom.update(geom);
		}
		for (int i = 0; i < m_cancelRemoveList.size(); i++)
			removeFromDisplays((PgGeometry) m_cancelRemoveList.elementAt(i));
		m_cancelUpdateList.removeAllElements();
		m_cancelSaveList.removeAllElements();
		m_cancelRemoveList.removeAllElements();
		super.cancel();
	}
	/** Remove the offered plane and close. */
	public void close() {
		if (m_plane != null) {
			removeFromDisplays(m_plane);
			m_plane = null;
		}
		m_cancelUpdateList.removeAllElements();
		m_cancelSaveList.removeAllElements();
		m_cancelRemoveList.removeAllElements();
		super.close();
	}
	private static void removeFromDisplays(PgGeometry geom) {
		Vector displays = geom.getDisplayList();
		if (displays == null)
			return;
		Object[] list = displays.toArray();
		for (Object d : list) {
			((PvDisplayIf) d).removeGeometry(geom);
			((PvDisplayIf) d).update(d);
		}
	}

	/**
	 * Make the working copies of the element sets: their vertices, and their elements split into
	 * triangles; the intersection is emptied.
	 */
	public void reset() {
		super.reset();
		m_polygonSetVertices.removeAllElements();
		m_polygonSetEdges.removeAllElements();
		m_polygonSet.setNumPolygons(0);
		m_polygonSet.setNumVertices(0);
		if (m_elSet == null)
			return;
		int n = m_elSet.length;
		m_subElements = new Vector[n];
		m_vertices = new Vector[n];
		m_polygonSetXEdges = new Vector[n];
		m_currentIndex = new int[n];
		m_subOrigin = new Vector[n];
		m_index = new Index[n];
		m_edgeVertex = new HashMap[n];
		double diam = 0.;
		for (int g = 0; g < n; g++) {
			m_subElements[g] = new Vector();
			m_vertices[g] = new Vector();
			m_polygonSetXEdges[g] = new Vector();
			m_subOrigin[g] = new Vector();
			m_index[g] = new Index();
			m_edgeVertex[g] = new HashMap();
			PgElementSet es = m_elSet[g];
			if (es == null)
				continue;
			diam = Math.max(diam, es.getDiameter());
			for (int i = 0; i < es.getNumVertices(); i++)
				m_vertices[g].addElement(PdVector.copyNew(es.getVertex(i)));
			for (int e = 0; e < es.getNumElements(); e++) {
				int[] el = es.getElement(e).m_data;
				for (int k = 1; k + 1 < el.length; k++) {
					int ind = m_subElements[g].size();
					m_subOrigin[g].addElement(Integer.valueOf(ind));
					m_subElements[g].addElement(new PiVector(el[0], el[k], el[k + 1]));
					ArrayList<Integer> in = new ArrayList<>();
					in.add(Integer.valueOf(ind));
					m_index[g].m_byOrigin.add(in);
					for (int v : new int[] {el[0], el[k], el[k + 1]})
						m_index[g].atVertex(v).add(Integer.valueOf(ind));
				}
			}
		}
		m_eps = 1.e-10 * (diam > 0. ? diam : 1.);
	}

	/**
	 * Intersect the target with the knife: the intersection becomes m_polygonSet, and element sets
	 * whose elements are to be divided are changed.
	 */
	public void intersect() {
		if (m_elSet == null || m_elSet.length < 2 || m_elSet[0] == null || m_elSet[1] == null) {
			PsDebug.warning("missing element sets");
			return;
		}
		if (m_elSet[0] == m_elSet[1]) {
			PsDebug.warning("element set " + m_elSet[0].getName() + " is not intersected with itself");
			return;
		}
		for (int g = 0; g < 2; g++)
			if (m_bCutElements[g])
				addGeomToUpdateList(m_elSet[g]);
		reset();
		// segments of intersecting triangle pairs, given in the plane of either triangle
		int n0 = m_subElements[0].size(), n1 = m_subElements[1].size();
		double[][] box0 = boxes(0), box1 = boxes(1);
		ArrayList<double[][]>[] seg = new ArrayList[] {new ArrayList(), new ArrayList()};
		ArrayList<Integer>[] segTri = new ArrayList[] {new ArrayList(), new ArrayList()};
		CellGrid grid = new CellGrid(box1);
		int[] stamp = new int[n1];
		java.util.Arrays.fill(stamp, -1);
		for (int i = 0; i < n0; i++) {
			for (int j : grid.candidates(box0[i], stamp, i)) {
				if (!overlap(box0[i], box1[j]))
					continue;
				PiVector t = (PiVector) m_subElements[0].elementAt(i);
				PiVector k = (PiVector) m_subElements[1].elementAt(j);
				double[][] s = intersectTriangles(t.m_data, m_vertices[0], k.m_data, m_vertices[1]);
				if (s == null)
					continue;
				seg[0].add(new double[][] {s[0], s[1]});
				segTri[0].add(Integer.valueOf(i));
				seg[1].add(new double[][] {s[2], s[3]});
				segTri[1].add(Integer.valueOf(j));
				int a = addPolygonSetVertex(new PdVector(s[0]));
				int b = addPolygonSetVertex(new PdVector(s[1]));
				m_polygonSetEdges.addElement(new PiVector(a, b));
			}
		}
		int nv = m_polygonSetVertices.size(), ns = m_polygonSetEdges.size();
		m_polygonSet.setNumVertices(nv);
		for (int i = 0; i < nv; i++)
			m_polygonSet.setVertex(i, (PdVector) m_polygonSetVertices.elementAt(i));
		m_polygonSet.setNumPolygons(ns);
		for (int i = 0; i < ns; i++)
			m_polygonSet.setPolygon(i, (PiVector) m_polygonSetEdges.elementAt(i));
		if (nv > 1) {
			// segments along a common edge of two triangles come twice
			PuCleanMesh.identifyVertices(m_polygonSet, m_eps);
			HashSet<Long> keys = new HashSet<>();
			ArrayList<PiVector> segs = new ArrayList<>();
			for (int i = 0; i < m_polygonSet.getNumPolygons(); i++) {
				int[] e = m_polygonSet.getPolygon(i).m_data;
				if (e[0] != e[1] && keys.add(Long.valueOf(edgeKey(e[0], e[1]))))
					segs.add(new PiVector(e[0], e[1]));
			}
			m_polygonSet.setNumPolygons(segs.size());
			for (int i = 0; i < segs.size(); i++)
				m_polygonSet.setPolygon(i, segs.get(i));
		}
		m_polygonSet.setGlobalPolygonColor(Color.red);
		m_polygonSet.showVertices(false);
		// insert the segments into the element sets to be divided
		for (int g = 0; g < 2; g++) {
			if (!m_bCutElements[g])
				continue;
			for (int i = 0; i < seg[g].size(); i++) {
				double[][] s = seg[g].get(i);
				insertSegment(g, segTri[g].get(i).intValue(), new PdVector(s[0]), new PdVector(s[1]));
			}
			conformize(g);
		}
	}

	/** Bounding boxes of the triangles of the working copy: min and max per coordinate. */
	private double[][] boxes(int g) {
		int n = m_subElements[g].size();
		double[][] res = new double[n][];
		for (int i = 0; i < n; i++) {
			int[] t = ((PiVector) m_subElements[g].elementAt(i)).m_data;
			double[] b = new double[6];
			for (int c = 0; c < 3; c++) {
				b[c] = Double.POSITIVE_INFINITY;
				b[c + 3] = Double.NEGATIVE_INFINITY;
			}
			for (int v : t) {
				double[] p = ((PdVector) m_vertices[g].elementAt(v)).m_data;
				for (int c = 0; c < 3 && c < p.length; c++) {
					b[c] = Math.min(b[c], p[c]);
					b[c + 3] = Math.max(b[c + 3], p[c]);
				}
			}
			res[i] = b;
		}
		return res;
	}
	/** Uniform grid of cells holding the boxes that meet them, to find the boxes near a box. */
	private final class CellGrid {
		private final double[] m_min = new double[3];
		private final int[] m_num = new int[3];
		private double m_size;
		private final HashMap<Long, ArrayList<Integer>> m_cells = new HashMap<>();

		CellGrid(double[][] boxes) {
			int n = boxes.length;
			double[] max = new double[3];
			double extent = 0.;
			for (int c = 0; c < 3; c++) {
				m_min[c] = Double.POSITIVE_INFINITY;
				max[c] = Double.NEGATIVE_INFINITY;
			}
			for (double[] b : boxes)
				for (int c = 0; c < 3; c++) {
					m_min[c] = Math.min(m_min[c], b[c]);
					max[c] = Math.max(max[c], b[c + 3]);
					extent += b[c + 3] - b[c];
				}
			// cells of about the mean extent of the boxes, at most some per box
			m_size = n > 0 ? Math.max(extent / (3. * n), m_eps) : 1.;
			while (true) {
				double total = 1.;
				for (int c = 0; c < 3; c++) {
					m_num[c] = n > 0 ? 1 + (int) Math.min(1.e6, (max[c] - m_min[c]) / m_size) : 1;
					total *= m_num[c];
				}
				if (total <= 8. * n + 8.)
					break;
				m_size *= 1.5;
			}
			for (int j = 0; j < n; j++)
				for (long key : keys(boxes[j]))
					m_cells.computeIfAbsent(Long.valueOf(key), x -> new ArrayList<>()).add(Integer.valueOf(j));
		}
		private int cell(double x, int c) {
			return Math.max(0, Math.min(m_num[c] - 1, (int) Math.floor((x - m_min[c]) / m_size)));
		}
		private ArrayList<Long> keys(double[] b) {
			ArrayList<Long> res = new ArrayList<>();
			int[] lo = new int[3], hi = new int[3];
			for (int c = 0; c < 3; c++) {
				lo[c] = cell(b[c] - m_eps, c);
				hi[c] = cell(b[c + 3] + m_eps, c);
			}
			for (int x = lo[0]; x <= hi[0]; x++)
				for (int y = lo[1]; y <= hi[1]; y++)
					for (int z = lo[2]; z <= hi[2]; z++)
						res.add(Long.valueOf(((long) x * m_num[1] + y) * m_num[2] + z));
			return res;
		}
		/** Indices of the boxes in the cells the box meets, each once; stamp marks those given for query. */
		ArrayList<Integer> candidates(double[] box, int[] stamp, int query) {
			ArrayList<Integer> res = new ArrayList<>();
			for (long key : keys(box)) {
				ArrayList<Integer> list = m_cells.get(Long.valueOf(key));
				if (list == null)
					continue;
				for (Integer j : list)
					if (stamp[j.intValue()] != query) {
						stamp[j.intValue()] = query;
						res.add(j);
					}
			}
			return res;
		}
	}
	private boolean overlap(double[] a, double[] b) {
		for (int c = 0; c < 3; c++)
			if (a[c] > b[c + 3] + m_eps || b[c] > a[c + 3] + m_eps)
				return false;
		return true;
	}

	/**
	 * Segment in which triangle t meets triangle k, both given by vertex indices into their vertex lists.
	 * @return end points in the plane of t, then the same end points in the plane of k; null if the
	 *         triangles meet in no segment or lie in one plane.
	 */
	private double[][] intersectTriangles(int[] t, Vector vt, int[] k, Vector vk) {
		double[][] pt = new double[3][], pk = new double[3][];
		for (int i = 0; i < 3; i++) {
			pt[i] = ((PdVector) vt.elementAt(t[i])).m_data;
			pk[i] = ((PdVector) vk.elementAt(k[i])).m_data;
		}
		double[] nt = normal(pt), nk = normal(pk);
		if (nt == null || nk == null)
			return null;
		double[] dt = distances(pt, pk[0], nk), dk = distances(pk, pt[0], nt);
		if (dt == null || dk == null)
			return null;
		double[][] st = crossing(t, pt, dt), sk = crossing(k, pk, dk);
		if (st == null || sk == null)
			return null;
		double[] dir = cross(nt, nk);
		double a0 = dot(dir, st[0]), a1 = dot(dir, st[1]);
		double b0 = dot(dir, sk[0]), b1 = dot(dir, sk[1]);
		if (a0 > a1) {
			st = new double[][] {st[1], st[0]};
			double h = a0; a0 = a1; a1 = h;
		}
		if (b0 > b1) {
			sk = new double[][] {sk[1], sk[0]};
			double h = b0; b0 = b1; b1 = h;
		}
		double lo = Math.max(a0, b0), hi = Math.min(a1, b1);
		if (hi - lo <= m_eps * Math.sqrt(dot(dir, dir)))
			return null;
		return new double[][] {at(st, a0, a1, lo), at(st, a0, a1, hi), at(sk, b0, b1, lo), at(sk, b0, b1, hi)};
	}
	/** Point of the segment s at parameter x, the ends having parameters x0 and x1. */
	private static double[] at(double[][] s, double x0, double x1, double x) {
		if (x == x0)
			return s[0].clone();
		if (x == x1)
			return s[1].clone();
		double f = (x - x0) / (x1 - x0);
		double[] p = new double[3];
		for (int c = 0; c < 3; c++)
			p[c] = s[0][c] + f * (s[1][c] - s[0][c]);
		return p;
	}
	/** Unit normal of a triangle, null if degenerated. */
	private double[] normal(double[][] p) {
		double[] n = cross(sub(p[1], p[0]), sub(p[2], p[0]));
		double l = Math.sqrt(dot(n, n));
		if (l <= m_eps * m_eps)
			return null;
		for (int c = 0; c < 3; c++)
			n[c] /= l;
		return n;
	}
	/** Signed distances of the points from the plane through o with unit normal n, zero within the tolerance; null if all lie on one side. */
	private double[] distances(double[][] p, double[] o, double[] n) {
		double[] d = new double[3];
		int pos = 0, neg = 0;
		for (int i = 0; i < 3; i++) {
			d[i] = dot(n, sub(p[i], o));
			if (d[i] > m_eps)
				pos++;
			else if (d[i] < -m_eps)
				neg++;
			else
				d[i] = 0.;
		}
		if (pos == 3 || neg == 3 || pos + neg == 0)
			return null;
		return d;
	}
	/**
	 * Segment in which the triangle meets the plane of the signed distances d; null if only a point.
	 * Points on edges are computed from the edge's vertex of smaller index, so neighbours get the same point.
	 */
	private double[][] crossing(int[] ind, double[][] p, double[] d) {
		ArrayList<double[]> pts = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			if (d[i] == 0.)
				pts.add(p[i].clone());
		for (int i = 0; i < 3; i++) {
			int j = (i + 1) % 3;
			if (d[i] * d[j] >= 0.)
				continue;
			int a = ind[i] < ind[j] ? i : j, b = a == i ? j : i;
			double f = d[a] / (d[a] - d[b]);
			double[] q = new double[3];
			for (int c = 0; c < 3; c++)
				q[c] = p[a][c] + f * (p[b][c] - p[a][c]);
			pts.add(q);
		}
		if (pts.size() < 2)
			return null;
		double[] q0 = pts.get(0), q1 = pts.get(1);
		double[] diff = sub(q1, q0);
		if (Math.sqrt(dot(diff, diff)) <= m_eps)
			return null;
		return new double[][] {q0, q1};
	}
	private static double[] sub(double[] a, double[] b) {
		return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}
	private static double[] cross(double[] a, double[] b) {
		return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}
	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	// ------------------------------------------------------------------ dividing triangles

	/** Add a vertex to the intersection, return its index. */
	protected int addPolygonSetVertex(PdVector v) {
		m_polygonSetVertices.addElement(PdVector.copyNew(v));
		return m_polygonSetVertices.size() - 1;
	}

	/** Add the vertex v lying on the edge from vertex a to vertex b of element set g; an edge already holding a vertex gives that one. */
	protected int addVertex(int g, int a, int b, PdVector v) {
		Long key = Long.valueOf(edgeKey(a, b));
		Integer ind = (Integer) m_edgeVertex[g].get(key);
		if (ind != null)
			return ind.intValue();
		m_vertices[g].addElement(PdVector.copyNew(v));
		int res = m_vertices[g].size() - 1;
		m_edgeVertex[g].put(key, Integer.valueOf(res));
		return res;
	}
	private static long edgeKey(int a, int b) {
		int lo = Math.min(a, b), hi = Math.max(a, b);
		return ((long) lo << 32) | (hi & 0xffffffffL);
	}

	/** The intersection runs along the edge opposite local vertex in of the current triangle of element set g: the triangle stays whole. */
	protected void divideElement(int g, int in) {
		if (in < 0 || in > 2)
			PsDebug.warning("wrong local vertex = " + in);
	}
	/** Divide the current triangle of element set g by the line from its local vertex in to vertex i1 on the opposite edge. */
	protected void divideIntoTwo(int g, int i1, int in) {
		int cur = m_currentIndex[g];
		int[] e = ((PiVector) m_subElements[g].elementAt(cur)).m_data;
		int a = e[in], b = e[(in + 1) % 3], c = e[(in + 2) % 3];
		replace(g, cur, new PiVector(a, b, i1));
		append(g, cur, new PiVector(a, i1, c));
	}
	/**
	 * Divide the current triangle of element set g by the line from vertex i0 on the edge from its
	 * local vertex in to the next vertex, to vertex i1 on the edge from in to the vertex before.
	 */
	protected void divideIntoThree(int g, int i0, int i1, int in) {
		int cur = m_currentIndex[g];
		int[] e = ((PiVector) m_subElements[g].elementAt(cur)).m_data;
		int a = e[in], b = e[(in + 1) % 3], c = e[(in + 2) % 3];
		replace(g, cur, new PiVector(a, i0, i1));
		// divide the remaining quadrilateral along its shorter diagonal
		double d0 = dist(g, i0, c), d1 = dist(g, b, i1);
		if (d0 <= d1) {
			append(g, cur, new PiVector(i0, b, c));
			append(g, cur, new PiVector(i0, c, i1));
		} else {
			append(g, cur, new PiVector(i0, b, i1));
			append(g, cur, new PiVector(b, c, i1));
		}
	}
	private double dist(int g, int a, int b) {
		return ((PdVector) m_vertices[g].elementAt(a)).dist((PdVector) m_vertices[g].elementAt(b));
	}
	/** Lists of triangles of a working copy. */
	private static final class Index {
		/** Triangles lying in each triangle of the first working copy. */
		final ArrayList<ArrayList<Integer>> m_byOrigin = new ArrayList<>();
		/** Triangles at each vertex. */
		final ArrayList<ArrayList<Integer>> m_byVertex = new ArrayList<>();
		ArrayList<Integer> atVertex(int v) {
			while (m_byVertex.size() <= v)
				m_byVertex.add(new ArrayList<>());
			return m_byVertex.get(v);
		}
	}
	private void replace(int g, int ind, PiVector tri) {
		int[] old = ((PiVector) m_subElements[g].elementAt(ind)).m_data;
		Integer key = Integer.valueOf(ind);
		for (int v : old)
			if (indexOf(tri.m_data, v) < 0)
				m_index[g].atVertex(v).remove(key);
		for (int v : tri.m_data)
			if (indexOf(old, v) < 0)
				m_index[g].atVertex(v).add(key);
		m_subElements[g].setElementAt(tri, ind);
	}
	private void append(int g, int like, PiVector tri) {
		Integer key = Integer.valueOf(m_subElements[g].size());
		Integer origin = (Integer) m_subOrigin[g].elementAt(like);
		m_subElements[g].addElement(tri);
		m_subOrigin[g].addElement(origin);
		m_index[g].m_byOrigin.get(origin.intValue()).add(key);
		for (int v : tri.m_data)
			m_index[g].atVertex(v).add(key);
	}

	/**
	 * Write the working copy of element set g back into it: its triangles and vertices; if it is to
	 * be cut apart, the sides of the intersection get vertices of their own. Repeated intersection
	 * edges are dropped.
	 */
	protected void conformize(int g) {
		HashSet<Long> keys = new HashSet<>();
		Vector edges = new Vector();
		for (int i = 0; i < m_polygonSetXEdges[g].size(); i++) {
			PiVector e = (PiVector) m_polygonSetXEdges[g].elementAt(i);
			if (e.m_data[0] != e.m_data[1] && keys.add(Long.valueOf(edgeKey(e.m_data[0], e.m_data[1]))))
				edges.addElement(e);
		}
		m_polygonSetXEdges[g] = edges;
		if (m_bFractionize[g])
			cutApart(g, keys);
		PgElementSet es = m_elSet[g];
		int nv = m_vertices[g].size();
		es.setNumVertices(nv);
		for (int i = 0; i < nv; i++)
			es.setVertex(i, (PdVector) m_vertices[g].elementAt(i));
		PiVector[] el = new PiVector[m_subElements[g].size()];
		m_subElements[g].copyInto(el);
		es.setElements(el);
		es.makeNeighbour();
	}

	/** Give the triangles at a vertex of the intersection edges one copy of the vertex per side. */
	private void cutApart(int g, HashSet<Long> cut) {
		int nv = m_vertices[g].size();
		boolean[] onCut = new boolean[nv];
		for (int i = 0; i < m_polygonSetXEdges[g].size(); i++) {
			PiVector e = (PiVector) m_polygonSetXEdges[g].elementAt(i);
			onCut[e.m_data[0]] = onCut[e.m_data[1]] = true;
		}
		HashMap<Integer, ArrayList<Integer>> star = new HashMap<>();
		int nt = m_subElements[g].size();
		for (int t = 0; t < nt; t++)
			for (int v : ((PiVector) m_subElements[g].elementAt(t)).m_data)
				if (onCut[v])
					star.computeIfAbsent(Integer.valueOf(v), x -> new ArrayList<>()).add(Integer.valueOf(t));
		// group the triangles at each vertex into sides first, then renumber
		ArrayList<int[]> change = new ArrayList<>(); // {triangle, old vertex, new vertex}
		for (Integer vv : star.keySet()) {
			int v = vv.intValue();
			ArrayList<Integer> tris = star.get(vv);
			int m = tris.size();
			int[] group = new int[m];
			for (int i = 0; i < m; i++)
				group[i] = i;
			for (int i = 0; i < m; i++) {
				int[] ti = ((PiVector) m_subElements[g].elementAt(tris.get(i).intValue())).m_data;
				for (int j = i + 1; j < m; j++) {
					int[] tj = ((PiVector) m_subElements[g].elementAt(tris.get(j).intValue())).m_data;
					for (int w : ti) {
						if (w == v || indexOf(tj, w) < 0 || cut.contains(Long.valueOf(edgeKey(v, w))))
							continue;
						int ri = root(group, i), rj = root(group, j);
						if (ri != rj)
							group[Math.max(ri, rj)] = Math.min(ri, rj);
					}
				}
			}
			HashMap<Integer, Integer> copyOf = new HashMap<>();
			for (int i = 0; i < m; i++) {
				int r = root(group, i);
				if (r == root(group, 0))
					continue;
				Integer nvx = copyOf.get(Integer.valueOf(r));
				if (nvx == null) {
					m_vertices[g].addElement(PdVector.copyNew((PdVector) m_vertices[g].elementAt(v)));
					nvx = Integer.valueOf(m_vertices[g].size() - 1);
					copyOf.put(Integer.valueOf(r), nvx);
				}
				change.add(new int[] {tris.get(i).intValue(), v, nvx.intValue()});
			}
		}
		for (int[] c : change) {
			int[] t = ((PiVector) m_subElements[g].elementAt(c[0])).m_data;
			t[indexOf(t, c[1])] = c[2];
		}
	}
	private static int root(int[] group, int i) {
		while (group[i] != i)
			i = group[i];
		return i;
	}
	private static int indexOf(int[] a, int v) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == v)
				return i;
		return -1;
	}

	// ------------------------------------------------------------------ inserting segments

	/** Planar frame of a triangle of the first working copy: origin, two unit axes. */
	private double[][] frame(int g, int tri) {
		int[] t = ((PiVector) m_subElements[g].elementAt(tri)).m_data;
		double[] o = vertex(g, t[0]);
		double[] e1 = sub(vertex(g, t[1]), o);
		double[] n = cross(e1, sub(vertex(g, t[2]), o));
		double[] e2 = cross(n, e1);
		double l1 = Math.sqrt(dot(e1, e1)), l2 = Math.sqrt(dot(e2, e2));
		if (l1 == 0. || l2 == 0.)
			return null;
		for (int c = 0; c < 3; c++) {
			e1[c] /= l1;
			e2[c] /= l2;
		}
		return new double[][] {o, e1, e2};
	}
	private double[] vertex(int g, int v) {
		return ((PdVector) m_vertices[g].elementAt(v)).m_data;
	}
	private static double[] planar(double[][] fr, double[] p) {
		double[] d = sub(p, fr[0]);
		return new double[] {dot(d, fr[1]), dot(d, fr[2])};
	}
	private static double cross2(double ax, double ay, double bx, double by) {
		return ax * by - ay * bx;
	}

	/** Insert the segment from p to q, lying in triangle tri of the first working copy, as edges into element set g. */
	private void insertSegment(int g, int tri, PdVector p, PdVector q) {
		double[][] fr = frame(g, tri);
		if (fr == null)
			return;
		Integer origin = Integer.valueOf(tri);
		int vp = insertPoint(g, origin, fr, p.m_data);
		int vq = insertPoint(g, origin, fr, q.m_data);
		if (vp < 0 || vq < 0 || vp == vq)
			return;
		double[] pq = planar(fr, vertex(g, vq));
		int cur = vp;
		for (int guard = 0; cur != vq; guard++) {
			if (guard > m_subElements[g].size()) {
				PsDebug.warning("could not insert intersection into element set " + m_elSet[g].getName());
				return;
			}
			double[] pc = planar(fr, vertex(g, cur));
			double dx = pq[0] - pc[0], dy = pq[1] - pc[1];
			int next = -1;
			for (Integer s : new ArrayList<>(m_index[g].atVertex(cur))) {
				if (next >= 0)
					break;
				if (!origin.equals(m_subOrigin[g].elementAt(s.intValue())))
					continue;
				int[] t = ((PiVector) m_subElements[g].elementAt(s.intValue())).m_data;
				int lc = indexOf(t, cur);
				if (lc < 0)
					continue;
				int a = t[(lc + 1) % 3], b = t[(lc + 2) % 3];
				if (a == vq || b == vq) {
					next = vq;
					break;
				}
				double[] pa = planar(fr, vertex(g, a)), pb = planar(fr, vertex(g, b));
				double bx = pb[0] - pa[0], by = pb[1] - pa[1];
				double den = cross2(dx, dy, bx, by);
				if (den == 0.)
					continue;
				double tt = cross2(pa[0] - pc[0], pa[1] - pc[1], bx, by) / den;
				double u = cross2(pa[0] - pc[0], pa[1] - pc[1], dx, dy) / den;
				double lab = Math.hypot(bx, by);
				if (tt <= 0. || tt > 1. + 1.e-9 || u * lab < -m_eps || (u - 1.) * lab > m_eps)
					continue;
				u = Math.max(0., Math.min(1., u));
				double[] r = new double[3];
				double[] va = vertex(g, a), vb = vertex(g, b);
				for (int c = 0; c < 3; c++)
					r[c] = va[c] + u * (vb[c] - va[c]);
				if (u * lab <= m_eps)
					next = a;
				else if ((1. - u) * lab <= m_eps)
					next = b;
				else
					next = splitEdge(g, a, b, r);
			}
			if (next < 0) {
				PsDebug.warning("could not insert intersection into element set " + m_elSet[g].getName());
				return;
			}
			m_polygonSetXEdges[g].addElement(new PiVector(cur, next));
			cur = next;
		}
	}

	/** Vertex of element set g at the point p of triangle origin: an existing vertex near p, or a new one dividing the triangles there. */
	private int insertPoint(int g, Integer origin, double[][] fr, double[] p) {
		double[] pp = planar(fr, p);
		int best = -1;
		double bestMin = Double.NEGATIVE_INFINITY;
		double[] bestBary = null;
		for (Integer si : m_index[g].m_byOrigin.get(origin.intValue())) {
			int s = si.intValue();
			int[] t = ((PiVector) m_subElements[g].elementAt(s)).m_data;
			double[] p0 = planar(fr, vertex(g, t[0])), p1 = planar(fr, vertex(g, t[1])), p2 = planar(fr, vertex(g, t[2]));
			double area = cross2(p1[0] - p0[0], p1[1] - p0[1], p2[0] - p0[0], p2[1] - p0[1]);
			if (area == 0.)
				continue;
			double[] b = new double[3];
			b[0] = cross2(p1[0] - pp[0], p1[1] - pp[1], p2[0] - pp[0], p2[1] - pp[1]) / area;
			b[1] = cross2(p2[0] - pp[0], p2[1] - pp[1], p0[0] - pp[0], p0[1] - pp[1]) / area;
			b[2] = 1. - b[0] - b[1];
			double min = Math.min(b[0], Math.min(b[1], b[2]));
			if (min > bestMin) {
				bestMin = min;
				best = s;
				bestBary = b;
			}
		}
		if (best < 0)
			return -1;
		int[] t = ((PiVector) m_subElements[g].elementAt(best)).m_data;
		for (int k = 0; k < 3; k++)
			if (dist(vertex(g, t[k]), p) <= m_eps)
				return t[k];
		// near an edge: divide the edge at the projection of p
		int edge = -1;
		double edgeDist = m_eps;
		double[] proj = null;
		for (int k = 0; k < 3; k++) {
			double[] a = vertex(g, t[(k + 1) % 3]), b = vertex(g, t[(k + 2) % 3]);
			double[] ab = sub(b, a);
			double f = Math.max(0., Math.min(1., dot(sub(p, a), ab) / dot(ab, ab)));
			double[] x = new double[] {a[0] + f * ab[0], a[1] + f * ab[1], a[2] + f * ab[2]};
			double d = dist(x, p);
			if (d <= edgeDist) {
				edgeDist = d;
				edge = k;
				proj = x;
			}
		}
		if (edge >= 0)
			return splitEdge(g, t[(edge + 1) % 3], t[(edge + 2) % 3], proj);
		if (bestBary == null)
			return -1;
		// inside: divide the triangle into three
		m_vertices[g].addElement(new PdVector(p.clone()));
		int n = m_vertices[g].size() - 1;
		int x0 = t[0], x1 = t[1], x2 = t[2];
		replace(g, best, new PiVector(x0, x1, n));
		append(g, best, new PiVector(x1, x2, n));
		append(g, best, new PiVector(x2, x0, n));
		return n;
	}
	private static double dist(double[] a, double[] b) {
		double[] d = sub(a, b);
		return Math.sqrt(dot(d, d));
	}

	/** Add a vertex at p on the edge from a to b of element set g and divide all triangles at the edge; intersection edges along it are divided too. */
	private int splitEdge(int g, int a, int b, double[] p) {
		m_vertices[g].addElement(new PdVector(p.clone()));
		int n = m_vertices[g].size() - 1;
		for (Integer si : new ArrayList<>(m_index[g].atVertex(a))) {
			int s = si.intValue();
			int[] t = ((PiVector) m_subElements[g].elementAt(s)).m_data;
			int la = indexOf(t, a), lb = indexOf(t, b);
			if (la < 0 || lb < 0)
				continue;
			int[] t1 = t.clone(), t2 = t.clone();
			t1[lb] = n;
			t2[la] = n;
			replace(g, s, new PiVector(t1));
			append(g, s, new PiVector(t2));
		}
		Vector xe = m_polygonSetXEdges[g];
		for (int i = xe.size() - 1; i >= 0; i--) {
			int[] e = ((PiVector) xe.elementAt(i)).m_data;
			if ((e[0] == a && e[1] == b) || (e[0] == b && e[1] == a)) {
				xe.setElementAt(new PiVector(e[0], n), i);
				xe.addElement(new PiVector(n, e[1]));
			}
		}
		return n;
	}
}
