package jvx.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.PriorityQueue;

import jv.geom.PgElementSet;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.numeric.PnStraightestGeodesic;
import jvx.project.PjWorkshop;

/**
 * Workshop computing geodesics on a triangulated element set.
 * <p>
 * A shortest geodesic connects a start point with an end point, a straightest geodesic leaves the
 * start point in the direction given by an angle and runs for a given length. Points are picked on
 * the surface, or chosen by element index as the centre of that element. The geodesic is shown as a
 * polygon on the element set.
 * <p>
 * Shortest geodesics are computed in one of these modes:
 * <ol start="0">
 * <li>Dijkstra Faces: a Dijkstra search on the graph of faces gives a strip of faces, the strip is
 *     unfolded into the plane and the shortest path inside it is taken.</li>
 * <li>Dijkstra Faces (Continue): as 0, but each picked end point extends the geodesic from the
 *     previous end point.</li>
 * <li>Dijkstra Vertices Euclidean: Dijkstra search on the edge graph; the geodesic runs along edges.</li>
 * <li>Shortest Face Branch and Bound: as 0, then where the path bends at a vertex the strip is led
 *     around the other side of the vertex; a strip is kept if its path is shorter.</li>
 * <li>Dijkstra Homotopic: the strip of the previous geodesic is extended to the new end points by
 *     Dijkstra searches, so the geodesic keeps its way around handles and holes.</li>
 * </ol>
 */
public class PwGeodesic extends PjWorkshop implements PvPickListenerIf {
	/** Method of a shortest geodesic. */
	private static final int SHORTEST = 0;
	/** Method of a straightest geodesic. */
	private static final int STRAIGHTEST = 1;
	/** Modes of shortest geodesics, in the order of the panel's choice. */
	private static final int DIJKSTRA_FACES = 0;
	private static final int DIJKSTRA_FACES_CONTINUE = 1;
	private static final int DIJKSTRA_VERTICES = 2;
	private static final int FACES_BRANCH_AND_BOUND = 3;
	private static final int DIJKSTRA_HOMOTOPIC = 4;
	private static final int NUM_MODES = 5;

	/** Element set on which geodesics are computed. */
	protected PgElementSet m_elementSet;
	/** Index of the element of the start point. */
	protected PuInteger m_startElem;
	/** Index of the element of the end point. */
	protected PuInteger m_endElem;
	/** Length of a straightest geodesic. */
	protected PuDouble m_maxLen;
	/** Angle in degree of the start direction of a straightest geodesic, measured from the first edge of its element. */
	protected PuDouble m_angle;
	/** The computed geodesic. */
	protected PgPolygonOnElementSet m_geodesic;

	/** Shortest or straightest geodesic. */
	private int m_method = SHORTEST;
	/** Mode of shortest geodesics. */
	private int m_shortestMode = FACES_BRANCH_AND_BOUND;
	/** True if a pick sets the start point, else it sets the end point. */
	private boolean m_bPickFirst = true;
	/** Length of the computed geodesic, -1 if there is none. */
	private double m_actualLength = -1.;
	/** Start point followed by the end points, with their element indices; the shortest geodesic runs through them. */
	private final ArrayList<PdBary> m_points = new ArrayList<>();
	/** Strip of faces of the last shortest geodesic between two points, null if none. */
	private int[] m_sleeve;
	/** Walker along straightest geodesics. */
	private PnStraightestGeodesic m_exp;

	public PwGeodesic() {
		super(PsConfig.getMessage(45007));
		m_startElem = new PuInteger(PsConfig.getMessage(54067), this);
		m_endElem = new PuInteger(PsConfig.getMessage(54068), this);
		m_maxLen = new PuDouble(PsConfig.getMessage(54069), this);
		m_angle = new PuDouble(PsConfig.getMessage(54070), this);
		if (getClass() == PwGeodesic.class)
			init();
	}

	/** Shortest geodesics by branch and bound, from the centre of the first to the centre of the last element; picks set the start point. */
	public void init() {
		super.init();
		m_method = SHORTEST;
		m_shortestMode = FACES_BRANCH_AND_BOUND;
		m_bPickFirst = true;
		m_angle.setDefBounds(0., 360., 1., 15.);
		m_angle.setDefValue(0.);
		m_angle.init();
		initPoints();
		enableNumbers();
		computeWay();
	}

	/** Set bounds of the numbers to the element set and put start and end point at the centres of its first and last element. */
	private void initPoints() {
		m_points.clear();
		m_sleeve = null;
		m_actualLength = -1.;
		int n = m_elementSet == null ? 0 : m_elementSet.getNumElements();
		int last = Math.max(0, n - 1);
		m_startElem.setDefBounds(0, last, 1, Math.max(1, n / 10));
		m_startElem.setDefValue(0);
		m_startElem.init();
		m_endElem.setDefBounds(0, last, 1, Math.max(1, n / 10));
		m_endElem.setDefValue(last);
		m_endElem.init();
		double diam = m_elementSet == null ? 1. : m_elementSet.getDiameter();
		if (!(diam > 0.))
			diam = 1.;
		m_maxLen.setDefBounds(0., 2. * diam, diam / 100., diam / 10.);
		m_maxLen.setDefValue(diam / 2.);
		m_maxLen.init();
		if (n > 0) {
			m_points.add(centre(0));
			m_points.add(centre(last));
		}
	}

	/** Length and angle apply to straightest geodesics, the end element to shortest ones. */
	private void enableNumbers() {
		m_maxLen.setEnabled(m_method == STRAIGHTEST);
		m_angle.setEnabled(m_method == STRAIGHTEST);
		m_endElem.setEnabled(m_method == SHORTEST);
	}

	/** Set the element set, which must be triangulated, and compute the geodesic between its first and last element. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is no PgElementSet");
			return;
		}
		super.setGeometry(geom);
		m_elementSet = (PgElementSet) geom;
		if (m_geodesic != null && m_display != null)
			m_display.removeGeometry(m_geodesic);
		m_geodesic = null;
		m_exp = null;
		if (m_elementSet.getDimOfElements() != 3) {
			PsDebug.warning(PsConfig.getMessage(58003) + ": element set is not triangulated.");
		} else {
			m_geodesic = new PgPolygonOnElementSet(m_elementSet);
			m_geodesic.setName(PsConfig.getMessage(45008));
			m_geodesic.setGlobalEdgeColor(Color.red);
			m_geodesic.setGlobalEdgeSize(3.);
			if (m_display != null)
				m_display.addGeometry(m_geodesic);
		}
		initPoints();
		computeWay();
	}

	/** Listen to picks of the display and show the geodesic in it. */
	public void setDisplay(PvDisplayIf display) {
		if (m_display != null && m_display != display)
			m_display.removePickListener(this);
		super.setDisplay(display);
		if (display == null)
			return;
		display.addPickListener(this);
		if (m_geodesic != null && !display.containsGeometry(m_geodesic))
			display.addGeometry(m_geodesic);
	}

	/** Stop listening to picks; the geodesic stays in the display. */
	public void close() {
		if (m_display != null)
			m_display.removePickListener(this);
		super.close();
	}

	/** Remove the geodesic from the display and close. */
	public void cancel() {
		if (m_display != null && m_geodesic != null)
			m_display.removeGeometry(m_geodesic);
		super.cancel();
	}

	/** A change of the element indices moves the start or end point to the centre of that element. */
	public boolean update(Object event) {
		if (event == m_startElem) {
			setStart(centre(m_startElem.getValue()));
			computeWay();
			return super.update(this);
		} else if (event == m_endElem) {
			setEnd(centre(m_endElem.getValue()), true);
			computeWay();
			return super.update(this);
		} else if (event == m_maxLen || event == m_angle) {
			if (m_method == STRAIGHTEST)
				computeWay();
			return super.update(this);
		}
		return super.update(event);
	}

	/** 0 for shortest, 1 for straightest geodesics. */
	public int getMethod() {
		return m_method;
	}
	/** Choose shortest (0) or straightest (1) geodesics; a straightest geodesic has no end point to pick. */
	public void setMethod(int method) {
		m_method = method == STRAIGHTEST ? STRAIGHTEST : SHORTEST;
		if (m_method == STRAIGHTEST)
			m_bPickFirst = true;
		enableNumbers();
	}
	/** Mode of shortest geodesics, see the class comment. */
	public int getShortestMode() {
		return m_shortestMode;
	}
	/** Set the mode of shortest geodesics; leaving the continued mode keeps its first and last point. */
	public void setShortestMode(int mode) {
		if (mode < 0 || mode >= NUM_MODES) {
			PsDebug.warning("unknown mode = " + mode);
			return;
		}
		m_shortestMode = mode;
		if (mode != DIJKSTRA_FACES_CONTINUE && m_points.size() > 2) {
			PdBary last = m_points.get(m_points.size() - 1);
			PdBary first = m_points.get(0);
			m_points.clear();
			m_points.add(first);
			m_points.add(last);
		}
	}
	/** True if the next pick sets the start point, false if it sets the end point. */
	public boolean getPickFirst() {
		return m_bPickFirst;
	}
	/** The next pick sets the start point. */
	public void setPickFirst() {
		m_bPickFirst = true;
	}
	/** The next pick sets the end point; only shortest geodesics have one. */
	public void setPickLast() {
		if (m_method == SHORTEST)
			m_bPickFirst = false;
	}
	/** Length of the computed geodesic, -1 if there is none. */
	public double getActualLength() {
		return m_actualLength;
	}

	/** Start the geodesic at the point; a continued geodesic starts anew. */
	private void setStart(PdBary p) {
		if (p == null)
			return;
		if (m_shortestMode == DIJKSTRA_FACES_CONTINUE || m_points.size() < 2) {
			m_points.clear();
			m_points.add(p);
		} else
			m_points.set(0, p);
		m_startElem.setValue(p.m_elementInd);
	}
	/** End the geodesic at the point; in the continued mode a new point is appended unless bReplace. */
	private void setEnd(PdBary p, boolean bReplace) {
		if (p == null)
			return;
		if (m_points.isEmpty())
			m_points.add(centre(m_startElem.getValue()));
		if (m_points.size() < 2 || (m_shortestMode == DIJKSTRA_FACES_CONTINUE && !bReplace))
			m_points.add(p);
		else
			m_points.set(m_points.size() - 1, p);
		m_endElem.setValue(p.m_elementInd);
	}

	/** Centre of the element, null if there is none. */
	private PdBary centre(int elem) {
		if (m_elementSet == null || elem < 0 || elem >= m_elementSet.getNumElements())
			return null;
		PdBary b = new PdBary(1. / 3., 1. / 3., 1. / 3.);
		b.m_elementInd = elem;
		return b;
	}

	// ------------------------------------------------------------------ picking

	/** A pick on the element set sets the start or the end point. */
	public void pickInitial(PvPickEvent ev) {
		pick(ev, false);
	}
	/** Dragging moves the start or the end point. */
	public void dragInitial(PvPickEvent ev) {
		pick(ev, true);
	}
	private void pick(PvPickEvent ev, boolean bDrag) {
		if (m_elementSet == null || ev == null || ev.getGeometry() != m_elementSet)
			return;
		int elem = ev.getElementInd();
		PdBary bary = ev.getBary();
		if (elem < 0 || elem >= m_elementSet.getNumElements() || bary == null || bary.getSize() != 3)
			return;
		PdBary p = new PdBary(3);
		double sum = 0.;
		for (int k = 0; k < 3; k++) {
			p.m_data[k] = Math.max(0., bary.m_data[k]);
			sum += p.m_data[k];
		}
		if (sum <= 0.)
			return;
		p.multScalar(1. / sum);
		p.m_elementInd = elem;
		if (m_method == STRAIGHTEST || m_bPickFirst)
			setStart(p);
		else
			setEnd(p, bDrag);
		computeWay();
		update(this);
	}
	public void selectGeometry(PgGeometryIf geom) {}
	public void pickDisplay(PvPickEvent ev) {}
	public void dragDisplay(PvPickEvent ev) {}
	public void pickVertex(PgGeometryIf geom, int index, PdVector vertex) {}
	public void dragVertex(PgGeometryIf geom, int index, PdVector vertex) {}
	public void markVertices(PvPickEvent ev) {}
	public void unmarkVertices(PvPickEvent ev) {}

	// ------------------------------------------------------------------ computation

	/** Compute the geodesic with the current method and points. */
	public void computeWay() {
		m_actualLength = -1.;
		if (m_geodesic == null || m_elementSet == null)
			return;
		m_geodesic.setNumVertices(0);
		if (m_elementSet.getDimOfElements() != 3) {
			PsDebug.warning(PsConfig.getMessage(58003) + ": element set is not triangulated.");
			m_geodesic.update(m_geodesic);
			return;
		}
		for (PdBary p : m_points) {
			if (p == null || p.m_elementInd < 0 || p.m_elementInd >= m_elementSet.getNumElements()) {
				// the element set has changed
				initPoints();
				break;
			}
		}
		if (m_method == STRAIGHTEST)
			computeStraightest();
		else
			computeShortest();
		m_geodesic.setName(PsConfig.getMessage(m_method == STRAIGHTEST ? 45009 : 45008));
		m_geodesic.update(m_geodesic);
	}

	/** Walk straight from the start point in the direction of the angle for the length. */
	private void computeStraightest() {
		if (m_points.isEmpty())
			return;
		PdBary start = m_points.get(0);
		PdBaryDir dir = direction(start.m_elementInd, Math.toRadians(m_angle.getValue()), m_maxLen.getValue());
		if (dir == null) {
			PsDebug.warning(PsConfig.getMessage(58027));
			return;
		}
		if (m_exp == null)
			m_exp = new PnStraightestGeodesic(m_elementSet);
		if (m_exp.eval(start, dir, m_geodesic, null) < 0) {
			m_geodesic.setNumVertices(0);
			PsDebug.warning(PsConfig.getMessage(58027));
			return;
		}
		m_actualLength = m_geodesic.getLength();
	}

	/**
	 * Barycentric direction in the element of the given length, turned by the angle from the edge
	 * from vertex 0 to vertex 1 towards vertex 2. Null if the element is degenerated.
	 */
	private PdBaryDir direction(int elem, double angle, double len) {
		PiVector el = m_elementSet.getElement(elem);
		PdVector p0 = m_elementSet.getVertex(el.m_data[0]);
		PdVector e1 = PdVector.subNew(m_elementSet.getVertex(el.m_data[1]), p0);
		PdVector e2 = PdVector.subNew(m_elementSet.getVertex(el.m_data[2]), p0);
		double l = e1.length();
		if (l < 1.e-14)
			return null;
		double x = e1.dot(e2) / l;
		double y = Math.sqrt(Math.max(0., e2.sqrLength() - x * x));
		if (y < 1.e-12 * l)
			return null;
		double ux = len * Math.cos(angle), uy = len * Math.sin(angle);
		PdBaryDir dir = new PdBaryDir(3);
		dir.m_data[2] = uy / y;
		dir.m_data[1] = (ux - dir.m_data[2] * x) / l;
		dir.m_data[0] = -dir.m_data[1] - dir.m_data[2];
		dir.m_elementInd = elem;
		return dir;
	}

	/** A path on the surface: points with their elements, its length, and, for paths in a strip, the strip and the bends. */
	private static final class Way {
		final ArrayList<PdBary> m_pts = new ArrayList<>();
		double m_len;
		int[] m_sleeve;
		/** Vertex index and portal index of each corner of the path in the unfolded strip. */
		int[] m_cornerVertex, m_cornerPortal;
	}

	/** Shortest geodesic through the points in the current mode. */
	private void computeShortest() {
		int n = m_points.size();
		if (n < 2)
			return;
		Way total = new Way();
		if (m_shortestMode == DIJKSTRA_FACES_CONTINUE) {
			m_sleeve = null;
			for (int i = 0; i + 1 < n; i++) {
				Way w = shortestInStrip(m_points.get(i), m_points.get(i + 1), null);
				if (w == null) {
					PsDebug.warning(PsConfig.getMessage(58028));
					return;
				}
				append(total, w);
			}
		} else {
			PdBary a = m_points.get(0), b = m_points.get(n - 1);
			Way w;
			if (m_shortestMode == DIJKSTRA_VERTICES) {
				w = alongEdges(a, b);
			} else {
				int[] sleeve = null;
				if (m_shortestMode == DIJKSTRA_HOMOTOPIC && m_sleeve != null)
					sleeve = extendSleeve(m_sleeve, a, b);
				w = shortestInStrip(a, b, sleeve);
				if (w != null && m_shortestMode == FACES_BRANCH_AND_BOUND)
					w = branchAndBound(w, a, b);
			}
			if (w == null) {
				PsDebug.warning(PsConfig.getMessage(58028));
				return;
			}
			m_sleeve = w.m_sleeve;
			append(total, w);
		}
		m_geodesic.setNumVertices(total.m_pts.size());
		for (int i = 0; i < total.m_pts.size(); i++)
			m_geodesic.setVertexBary(i, total.m_pts.get(i));
		m_actualLength = total.m_len;
	}

	/** Append the path to the total, the first point of the path being the last point of the total. */
	private static void append(Way total, Way w) {
		int start = total.m_pts.isEmpty() ? 0 : 1;
		for (int i = start; i < w.m_pts.size(); i++)
			total.m_pts.add(w.m_pts.get(i));
		total.m_len += w.m_len;
	}

	/** Position of a barycentric point. */
	private PdVector position(PdBary b) {
		PiVector el = m_elementSet.getElement(b.m_elementInd);
		PdVector p = new PdVector(m_elementSet.getDimOfVertices());
		for (int k = 0; k < 3; k++)
			p.add(b.m_data[k], m_elementSet.getVertex(el.m_data[k]));
		return p;
	}
	/** Barycentric point at local vertex k of the element. */
	private static PdBary vertexBary(int elem, int k) {
		PdBary b = new PdBary(3);
		b.m_data[k] = 1.;
		b.m_elementInd = elem;
		return b;
	}

	/**
	 * Faces from the face of a to the face of b, neighbours across edges, found by a Dijkstra search
	 * from point a to point b over the centres of the faces and the midpoints of their edges.
	 * A null point stands for the centre of its face. Null if b cannot be reached.
	 */
	private int[] faceDijkstra(int from, PdVector pFrom, int to, PdVector pTo) {
		int n = m_elementSet.getNumElements();
		PiVector[] nb = m_elementSet.getNeighbours();
		double[] dist = new double[n];
		int[] prev = new int[n];
		Arrays.fill(dist, Double.POSITIVE_INFINITY);
		Arrays.fill(prev, -1);
		PdVector[] pos = new PdVector[n];
		pos[from] = pFrom != null ? pFrom : faceCentre(from);
		if (from != to)
			pos[to] = pTo != null ? pTo : faceCentre(to);
		dist[from] = 0.;
		PriorityQueue<double[]> queue = new PriorityQueue<>((u, v) -> Double.compare(u[0], v[0]));
		queue.add(new double[] {0., from});
		PdVector mid = new PdVector(m_elementSet.getDimOfVertices());
		while (!queue.isEmpty()) {
			double[] top = queue.poll();
			int f = (int) top[1];
			if (top[0] > dist[f])
				continue;
			if (f == to)
				break;
			int[] el = m_elementSet.getElement(f).m_data;
			for (int k = 0; k < 3; k++) {
				int g = nb[f].m_data[k];
				if (g < 0 || g >= n)
					continue;
				if (pos[g] == null)
					pos[g] = faceCentre(g);
				mid.blend(.5, m_elementSet.getVertex(el[(k + 1) % 3]), .5, m_elementSet.getVertex(el[(k + 2) % 3]));
				double d = dist[f] + pos[f].dist(mid) + mid.dist(pos[g]);
				if (d < dist[g]) {
					dist[g] = d;
					prev[g] = f;
					queue.add(new double[] {d, g});
				}
			}
		}
		if (dist[to] == Double.POSITIVE_INFINITY)
			return null;
		int len = 0;
		for (int f = to; f >= 0; f = prev[f])
			len++;
		int[] res = new int[len];
		for (int f = to; f >= 0; f = prev[f])
			res[--len] = f;
		return res;
	}
	private PdVector faceCentre(int f) {
		int[] el = m_elementSet.getElement(f).m_data;
		PdVector c = new PdVector(m_elementSet.getDimOfVertices());
		for (int k = 0; k < 3; k++)
			c.add(1. / 3., m_elementSet.getVertex(el[k]));
		return c;
	}

	/** Shortest path from a to b inside the given strip of faces, or inside the strip found by faceDijkstra if null. */
	private Way shortestInStrip(PdBary a, PdBary b, int[] sleeve) {
		if (sleeve == null)
			sleeve = faceDijkstra(a.m_elementInd, position(a), b.m_elementInd, position(b));
		if (sleeve == null)
			return null;
		return funnel(sleeve, a, b);
	}

	/**
	 * Unfold the strip of faces into the plane and pull the path from a to b straight inside it.
	 * Null if the faces are not neighbours or one is degenerated.
	 */
	private Way funnel(int[] sleeve, PdBary a, PdBary b) {
		int k = sleeve.length;
		// planar position of the local vertices of each face
		double[][][] lay = new double[k][3][2];
		int[] first = m_elementSet.getElement(sleeve[0]).m_data;
		PdVector p0 = m_elementSet.getVertex(first[0]);
		PdVector e1 = PdVector.subNew(m_elementSet.getVertex(first[1]), p0);
		PdVector e2 = PdVector.subNew(m_elementSet.getVertex(first[2]), p0);
		double l = e1.length();
		if (l < 1.e-14)
			return null;
		double x = e1.dot(e2) / l;
		lay[0][1][0] = l;
		lay[0][2][0] = x;
		lay[0][2][1] = Math.sqrt(Math.max(0., e2.sqrLength() - x * x));
		// portals 1..k-1 between consecutive faces: planar ends and vertex indices, left and right
		int np = k + 1;
		double[][] left = new double[np][], right = new double[np][];
		int[] leftId = new int[np], rightId = new int[np];
		for (int i = 1; i < k; i++) {
			int[] f = m_elementSet.getElement(sleeve[i - 1]).m_data;
			int[] g = m_elementSet.getElement(sleeve[i]).m_data;
			int ga = -1, gb = -1, gc = -1;
			for (int j = 0; j < 3; j++) {
				if (indexOf(f, g[j]) < 0)
					gc = j;
				else if (ga < 0)
					ga = j;
				else
					gb = j;
			}
			if (ga < 0 || gb < 0 || gc < 0)
				return null;
			int fa = indexOf(f, g[ga]), fb = indexOf(f, g[gb]), fo = 3 - fa - fb;
			double[] pa = lay[i - 1][fa], pb = lay[i - 1][fb], po = lay[i - 1][fo];
			double dx = pb[0] - pa[0], dy = pb[1] - pa[1];
			double dab = Math.hypot(dx, dy);
			if (dab < 1.e-14)
				return null;
			PdVector vc = m_elementSet.getVertex(g[gc]);
			double dac = vc.dist(m_elementSet.getVertex(g[ga])), dbc = vc.dist(m_elementSet.getVertex(g[gb]));
			double s = (dac * dac - dbc * dbc + dab * dab) / (2. * dab);
			double h = Math.sqrt(Math.max(0., dac * dac - s * s));
			double ex = dx / dab, ey = dy / dab;
			// put the new vertex on the other side of the portal than the opposite vertex of the previous face
			if (cross(dx, dy, po[0] - pa[0], po[1] - pa[1]) > 0.)
				h = -h;
			lay[i][ga] = pa.clone();
			lay[i][gb] = pb.clone();
			lay[i][gc] = new double[] {pa[0] + s * ex - h * ey, pa[1] + s * ey + h * ex};
			if (cross(pa[0] - po[0], pa[1] - po[1], pb[0] - po[0], pb[1] - po[1]) > 0.) {
				right[i] = pa;
				rightId[i] = g[ga];
				left[i] = pb;
				leftId[i] = g[gb];
			} else {
				right[i] = pb;
				rightId[i] = g[gb];
				left[i] = pa;
				leftId[i] = g[ga];
			}
		}
		double[] ps = planar(lay[0], a), pe = planar(lay[k - 1], b);
		left[0] = right[0] = ps;
		left[k] = right[k] = pe;
		leftId[0] = rightId[0] = leftId[k] = rightId[k] = -1;

		// pull the string: corners of the path are portal ends
		ArrayList<int[]> corners = new ArrayList<>(); // {portal, side (0 left, 1 right)}
		corners.add(new int[] {0, 0});
		double[] apex = ps, pl = ps, pr = ps;
		int apexInd = 0, leftInd = 0, rightInd = 0;
		for (int i = 1; i <= k; i++) {
			double[] nl = left[i], nr = right[i];
			if (cross(pr, nr, apex) >= 0.) {
				if (same(apex, pr) || cross(pl, nr, apex) < 0.) {
					pr = nr;
					rightInd = i;
				} else {
					corners.add(new int[] {leftInd, 0});
					apex = pl;
					apexInd = leftInd;
					pr = pl;
					rightInd = leftInd;
					i = apexInd;
					continue;
				}
			}
			if (cross(pl, nl, apex) <= 0.) {
				if (same(apex, pl) || cross(pr, nl, apex) > 0.) {
					pl = nl;
					leftInd = i;
				} else {
					corners.add(new int[] {rightInd, 1});
					apex = pr;
					apexInd = rightInd;
					pl = pr;
					leftInd = rightInd;
					i = apexInd;
					continue;
				}
			}
		}
		corners.add(new int[] {k, 0});
		// drop repeated corners
		ArrayList<double[]> cPos = new ArrayList<>();
		ArrayList<int[]> cInd = new ArrayList<>();
		for (int[] c : corners) {
			double[] p = c[1] == 0 ? left[c[0]] : right[c[0]];
			if (!cPos.isEmpty() && same(cPos.get(cPos.size() - 1), p))
				continue;
			cPos.add(p);
			cInd.add(c);
		}
		if (cPos.size() == 1) { // start and end coincide
			cPos.add(pe);
			cInd.add(new int[] {k, 0});
		}

		Way w = new Way();
		w.m_sleeve = sleeve;
		int nc = cPos.size();
		w.m_cornerVertex = new int[nc];
		w.m_cornerPortal = new int[nc];
		for (int j = 0; j < nc; j++) {
			int[] c = cInd.get(j);
			w.m_cornerPortal[j] = c[0];
			w.m_cornerVertex[j] = c[1] == 0 ? leftId[c[0]] : rightId[c[0]];
		}
		PdBary start = PdBary.copyNew(a);
		start.m_elementInd = sleeve[0];
		w.m_pts.add(start);
		for (int j = 0; j + 1 < nc; j++) {
			double[] p = cPos.get(j), q = cPos.get(j + 1);
			w.m_len += Math.hypot(q[0] - p[0], q[1] - p[1]);
			int vp = w.m_cornerVertex[j], vq = w.m_cornerVertex[j + 1];
			double qx = q[0] - p[0], qy = q[1] - p[1];
			for (int i = w.m_cornerPortal[j] + 1; i < w.m_cornerPortal[j + 1]; i++) {
				if (leftId[i] == vp || leftId[i] == vq || rightId[i] == vp || rightId[i] == vq
						|| same(left[i], p) || same(right[i], p) || same(left[i], q) || same(right[i], q))
					continue; // the path passes the portal at its corner
				double bx = right[i][0] - left[i][0], by = right[i][1] - left[i][1];
				double den = cross(bx, by, qx, qy);
				if (Math.abs(den) < 1.e-300)
					continue;
				double t = cross(p[0] - left[i][0], p[1] - left[i][1], qx, qy) / den;
				t = Math.max(0., Math.min(1., t));
				int[] f = m_elementSet.getElement(sleeve[i - 1]).m_data;
				PdBary e = new PdBary(3);
				e.m_data[indexOf(f, leftId[i])] = 1. - t;
				e.m_data[indexOf(f, rightId[i])] = t;
				e.m_elementInd = sleeve[i - 1];
				w.m_pts.add(e);
			}
			if (j + 2 < nc) { // a bend at a vertex
				int face = sleeve[w.m_cornerPortal[j + 1] - 1];
				w.m_pts.add(vertexBary(face, indexOf(m_elementSet.getElement(face).m_data, vq)));
			}
		}
		PdBary end = PdBary.copyNew(b);
		end.m_elementInd = sleeve[k - 1];
		w.m_pts.add(end);
		return w;
	}

	private static int indexOf(int[] el, int v) {
		for (int i = 0; i < el.length; i++)
			if (el[i] == v)
				return i;
		return -1;
	}
	private static double cross(double ax, double ay, double bx, double by) {
		return ax * by - ay * bx;
	}
	/** Cross product of u-o and v-o: positive if v lies left of the ray from o through u. */
	private static double cross(double[] u, double[] v, double[] o) {
		return cross(u[0] - o[0], u[1] - o[1], v[0] - o[0], v[1] - o[1]);
	}
	private static boolean same(double[] p, double[] q) {
		return p == q || (p[0] == q[0] && p[1] == q[1]);
	}
	private static double[] planar(double[][] lay, PdBary b) {
		double[] p = new double[2];
		for (int k = 0; k < 3; k++) {
			p[0] += b.m_data[k] * lay[k][0];
			p[1] += b.m_data[k] * lay[k][1];
		}
		return p;
	}

	/**
	 * Improve a path in a strip: where the path bends at an inner vertex, lead the strip around the
	 * other side of the vertex; keep the new strip if its path is shorter, until no bend gives a gain.
	 */
	private Way branchAndBound(Way best, PdBary a, PdBary b) {
		double tol = 1.e-12 * Math.max(1., m_elementSet.getDiameter());
		for (int iter = 0; iter < 100; iter++) {
			boolean bImproved = false;
			for (int j = 1; j + 1 < best.m_cornerVertex.length && !bImproved; j++) {
				int[] alt = otherSide(best.m_sleeve, best.m_cornerVertex[j], best.m_cornerPortal[j]);
				if (alt == null)
					continue;
				Way w = funnel(alt, a, b);
				if (w != null && w.m_len < best.m_len - tol) {
					best = w;
					bImproved = true;
				}
			}
			if (!bImproved)
				break;
		}
		return best;
	}

	/** The strip led around the other side of vertex v, which the path passes at the given portal; null at a boundary vertex. */
	private int[] otherSide(int[] sleeve, int v, int portal) {
		int lo = portal - 1, hi = portal;
		while (lo > 0 && indexOf(m_elementSet.getElement(sleeve[lo - 1]).m_data, v) >= 0)
			lo--;
		while (hi + 1 < sleeve.length && indexOf(m_elementSet.getElement(sleeve[hi + 1]).m_data, v) >= 0)
			hi++;
		// the strip leaves face lo over its edge to w; go around v over its other edge instead
		int[] f = m_elementSet.getElement(sleeve[lo]).m_data;
		int[] g = m_elementSet.getElement(sleeve[lo + 1]).m_data;
		int lv = indexOf(f, v);
		int lw = -1;
		for (int j = 0; j < 3; j++)
			if (j != lv && indexOf(g, f[j]) >= 0)
				lw = j;
		if (lv < 0 || lw < 0)
			return null;
		ArrayList<Integer> around = new ArrayList<>();
		int cur = sleeve[lo];
		int across = lw; // local index of the vertex opposite the edge to cross
		int n = m_elementSet.getNumElements();
		for (int step = 0; step <= n; step++) {
			int next = m_elementSet.getNeighbour(cur).m_data[across];
			if (next < 0)
				return null;
			if (next == sleeve[hi])
				break;
			if (next == sleeve[lo])
				return null;
			around.add(next);
			int[] c = m_elementSet.getElement(cur).m_data;
			int[] e = m_elementSet.getElement(next).m_data;
			int shared = c[3 - indexOf(c, v) - across]; // the other vertex of the crossed edge
			int le = indexOf(e, shared);
			if (le < 0 || indexOf(e, v) < 0)
				return null;
			across = le;
			cur = next;
		}
		int[] res = new int[lo + 1 + around.size() + sleeve.length - hi];
		System.arraycopy(sleeve, 0, res, 0, lo + 1);
		for (int i = 0; i < around.size(); i++)
			res[lo + 1 + i] = around.get(i);
		System.arraycopy(sleeve, hi, res, lo + 1 + around.size(), sleeve.length - hi);
		return res;
	}

	/** The strip extended from its ends to the faces of a and b, with back and forth steps removed. Null if not possible. */
	private int[] extendSleeve(int[] sleeve, PdBary a, PdBary b) {
		int n = m_elementSet.getNumElements();
		for (int f : sleeve)
			if (f < 0 || f >= n)
				return null;
		int[] head = faceDijkstra(a.m_elementInd, position(a), sleeve[0], null);
		int[] tail = faceDijkstra(sleeve[sleeve.length - 1], null, b.m_elementInd, position(b));
		if (head == null || tail == null)
			return null;
		ArrayList<Integer> res = new ArrayList<>();
		for (int[] part : new int[][] {head, sleeve, tail}) {
			for (int f : part) {
				int size = res.size();
				if (size > 0 && res.get(size - 1) == f)
					continue;
				if (size > 1 && res.get(size - 2) == f)
					res.remove(size - 1);
				else
					res.add(f);
			}
		}
		int[] arr = new int[res.size()];
		for (int i = 0; i < arr.length; i++)
			arr[i] = res.get(i);
		return arr;
	}

	/** Path from a to b along edges, found by a Dijkstra search on the edge graph with Euclidean edge lengths. */
	private Way alongEdges(PdBary a, PdBary b) {
		Way w = new Way();
		PdVector pa = position(a), pb = position(b);
		w.m_pts.add(PdBary.copyNew(a));
		if (a.m_elementInd == b.m_elementInd) {
			w.m_pts.add(PdBary.copyNew(b));
			w.m_len = pa.dist(pb);
			return w;
		}
		int nv = m_elementSet.getNumVertices();
		int ne = m_elementSet.getNumElements();
		// an element and local index of each vertex, and the edges at each vertex
		int[] vElem = new int[nv], vLoc = new int[nv];
		Arrays.fill(vElem, -1);
		int[] deg = new int[nv + 1];
		for (int e = 0; e < ne; e++) {
			int[] el = m_elementSet.getElement(e).m_data;
			for (int k = 0; k < 3; k++) {
				if (vElem[el[k]] < 0) {
					vElem[el[k]] = e;
					vLoc[el[k]] = k;
				}
				deg[el[k]] += 2;
			}
		}
		int[] off = new int[nv + 1];
		for (int i = 0; i < nv; i++)
			off[i + 1] = off[i] + deg[i];
		int[] adj = new int[off[nv]];
		int[] fill = Arrays.copyOf(off, nv);
		for (int e = 0; e < ne; e++) {
			int[] el = m_elementSet.getElement(e).m_data;
			for (int k = 0; k < 3; k++) {
				adj[fill[el[k]]++] = el[(k + 1) % 3];
				adj[fill[el[k]]++] = el[(k + 2) % 3];
			}
		}
		double[] dist = new double[nv];
		int[] prev = new int[nv];
		Arrays.fill(dist, Double.POSITIVE_INFINITY);
		Arrays.fill(prev, -1);
		PriorityQueue<double[]> queue = new PriorityQueue<>((u, v) -> Double.compare(u[0], v[0]));
		for (int v : m_elementSet.getElement(a.m_elementInd).m_data) {
			dist[v] = pa.dist(m_elementSet.getVertex(v));
			queue.add(new double[] {dist[v], v});
		}
		while (!queue.isEmpty()) {
			double[] top = queue.poll();
			int v = (int) top[1];
			if (top[0] > dist[v])
				continue;
			for (int i = off[v]; i < off[v + 1]; i++) {
				int u = adj[i];
				double d = dist[v] + m_elementSet.getVertex(v).dist(m_elementSet.getVertex(u));
				if (d < dist[u]) {
					dist[u] = d;
					prev[u] = v;
					queue.add(new double[] {d, u});
				}
			}
		}
		int best = -1;
		double bestLen = Double.POSITIVE_INFINITY;
		for (int v : m_elementSet.getElement(b.m_elementInd).m_data) {
			double d = dist[v] + pb.dist(m_elementSet.getVertex(v));
			if (d < bestLen) {
				bestLen = d;
				best = v;
			}
		}
		if (best < 0)
			return null;
		ArrayList<Integer> path = new ArrayList<>();
		for (int v = best; v >= 0; v = prev[v])
			path.add(0, v);
		for (int v : path)
			w.m_pts.add(vertexBary(vElem[v], vLoc[v]));
		w.m_pts.add(PdBary.copyNew(b));
		w.m_len = bestLen;
		return w;
	}

	/**
	 * Number of edges on a shortest edge path from the nearest of the source vertices to each vertex,
	 * going along the edges of the elements; -1 where no source can be reached.
	 */
	public static PiVector getDijkstraDistance(PgElementSet geom, PiVector sources) {
		int nv = geom.getNumVertices();
		PiVector dist = new PiVector(nv);
		dist.setConstant(-1);
		int ne = geom.getNumElements();
		int[] deg = new int[nv + 1];
		for (int e = 0; e < ne; e++) {
			int[] el = geom.getElement(e).m_data;
			for (int v : el)
				if (v >= 0 && v < nv)
					deg[v] += 2;
		}
		int[] off = new int[nv + 1];
		for (int i = 0; i < nv; i++)
			off[i + 1] = off[i] + deg[i];
		int[] adj = new int[off[nv]];
		int[] fill = Arrays.copyOf(off, nv);
		for (int e = 0; e < ne; e++) {
			int[] el = geom.getElement(e).m_data;
			int size = el.length;
			for (int k = 0; k < size; k++) {
				int v = el[k], next = el[(k + 1) % size], before = el[(k + size - 1) % size];
				if (v < 0 || v >= nv)
					continue;
				adj[fill[v]++] = next;
				adj[fill[v]++] = before;
			}
		}
		int[] queue = new int[nv];
		int head = 0, tail = 0;
		if (sources != null) {
			for (int s : sources.m_data) {
				if (s >= 0 && s < nv && dist.m_data[s] < 0) {
					dist.m_data[s] = 0;
					queue[tail++] = s;
				}
			}
		}
		while (head < tail) {
			int v = queue[head++];
			for (int i = off[v]; i < off[v + 1]; i++) {
				int u = adj[i];
				if (u >= 0 && u < nv && dist.m_data[u] < 0) {
					dist.m_data[u] = dist.m_data[v] + 1;
					queue[tail++] = u;
				}
			}
		}
		return dist;
	}
}
