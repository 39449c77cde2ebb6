package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PgPolygonOnElementSet;

/**
 * Straightest geodesics on a triangulated surface. From a point of an element, given in barycentric
 * coordinates with its element index, the walk goes straight in a given barycentric direction for
 * the length of that direction. An edge is crossed by unfolding the neighbour element into the plane
 * of the current one; a vertex is left such that the total angles on both sides of the path are equal.
 * The walk stops at the boundary.
 * <p>
 * The methods <code>eval</code> answer 1 if the whole length was walked, 0 if the walk stopped at
 * the boundary, and -1 on invalid input (nothing is written then). The end direction is the start
 * direction carried along the path: same length, expressed in the end element.
 */
public class PnStraightestGeodesic {
	private static final double TINY = 1.e-14;

	/** The triangulated surface. */
	protected PgElementSet m_geom;
	/** If true, the vertices are taken as fixed between calls and element layouts are kept. */
	protected boolean m_bStatic;
	/** Barycentric tolerance: points closer to an edge or vertex are taken as lying on it. */
	protected double m_eps = 1.e-10;
	/** Kept planar layout of each element, see layout(..); entry 0 is NaN where not yet computed. */
	private double[][] m_layouts;

	/** Current element of the walk. */
	private int m_elem;
	/** Layout (l, x, y) of the current element: its vertices lie at (0,0), (l,0), (x,y). */
	private final double[] m_lay = new double[3];
	/** Barycentric position in the current element. */
	private final double[] m_b = new double[3];
	/** Unit direction in the plane of the current layout. */
	private final double[] m_u = new double[2];
	/** Local index of the edge through which the current element was entered, -1 if none. */
	private int m_entry;

	/** Points of the path taken, with their element index. */
	private PdBary[] m_path = new PdBary[0];
	private int m_numPath;
	/** Length walked since the last recorded point. */
	private double m_walked;
	/** Answer of the last walk: 1 whole length, 0 stopped at the boundary, -1 invalid input. */
	private int m_lastCode;
	/** True once a walk warned of an element that is no triangle, until the surface is set again. */
	private boolean m_bWarned;

	/** Vertex star built by buildStar: elements, local indices of centre, first and second edge vertex, angles. */
	private int[] m_starElem = new int[8];
	private int[] m_starV = new int[8];
	private int[] m_starF = new int[8];
	private int[] m_starS = new int[8];
	private double[] m_starAngle = new double[8];
	private int m_starSize;
	private boolean m_bStarClosed;
	private double m_starTotal;

	private final double[] m_tmpLay = new double[3];
	private final double[] m_db = new double[3];

	/** Straightest geodesics on the given surface, whose vertices may move between calls. */
	public PnStraightestGeodesic(PgElementSet geom) {
		this(geom, false);
	}
	/**
	 * Straightest geodesics on the given surface.
	 * @param bStatic if true, the vertices stay fixed between calls (until setGeometry), so the planar
	 *                layout of each element is computed once and kept.
	 */
	public PnStraightestGeodesic(PgElementSet geom, boolean bStatic) {
		m_bStatic = bStatic;
		setGeometry(geom);
	}

	/** Set the surface; kept element layouts are dropped. */
	public void setGeometry(PgElementSet geom) {
		m_geom = geom;
		m_layouts = null;
		m_bWarned = false;
	}
	/** Set the barycentric tolerance below which a point is taken to lie on an edge or vertex. */
	public void setAccuracy(double eps) {
		m_eps = Math.abs(eps);
	}

	/**
	 * Walk from pos in direction dir for the length of dir.
	 * @param pos    start point with its element index.
	 * @param dir    direction in barycentric coordinates of the start element.
	 * @param res    receives the end point with its element index; may be pos.
	 * @param resDir receives the direction at the end point in its element; may be dir or null.
	 * @return 1 if the whole length was walked, 0 if stopped at the boundary, -1 on invalid input.
	 */
	public int eval(PdBary pos, PdBaryDir dir, PdBary res, PdBaryDir resDir) {
		double len = walk(pos, dir);
		if (len < 0.)
			return -1;
		writeResult(res, resDir, len);
		return m_lastCode;
	}
	/** Walk from pos in direction dir for the length of dir, the end point goes into res. See eval(PdBary, PdBaryDir, PdBary, PdBaryDir). */
	public int eval(PdBary pos, PdBaryDir dir, PdBary res) {
		return eval(pos, dir, res, null);
	}
	/**
	 * Walk from pos in direction dir for the length of dir and write the path into poly: the start point,
	 * each point where the path enters an element (given in that element), and the end point.
	 * Consecutive points share an element. The start point may be a vertex of poly.
	 * See eval(PdBary, PdBaryDir, PdBary, PdBaryDir).
	 */
	public int eval(PdBary pos, PdBaryDir dir, PgPolygonOnElementSet poly, PdBaryDir resDir) {
		double len = walk(pos, dir);
		if (len < 0.)
			return -1;
		if (poly != null) {
			poly.setNumVertices(m_numPath);
			for (int i = 0; i < m_numPath; i++)
				poly.setVertexBary(i, m_path[i].m_elementInd, m_path[i]);
		}
		writeResult(null, resDir, len);
		return m_lastCode;
	}

	private void writeResult(PdBary res, PdBaryDir resDir, double len) {
		if (res != null) {
			res.setSize(3);
			System.arraycopy(m_b, 0, res.m_data, 0, 3);
			res.m_elementInd = m_elem;
		}
		if (resDir != null) {
			resDir.setSize(3);
			toBary(m_lay, m_u[0] * len, m_u[1] * len, resDir.m_data);
			resDir.m_elementInd = m_elem;
		}
	}

	/** Walk and record the path; answers the length of the direction, or -1 on invalid input. */
	private double walk(PdBary pos, PdBaryDir dir) {
		m_numPath = 0;
		m_lastCode = -1;
		if (m_geom == null) {
			PsDebug.warning("Missing geometry.");
			return -1.;
		}
		if (pos == null || dir == null || pos.getSize() != 3 || dir.getSize() != 3) {
			PsDebug.warning("Missing or wrong position or direction.");
			return -1.;
		}
		int e = pos.m_elementInd;
		if (e < 0 || e >= m_geom.getNumElements()) {
			PsDebug.warning("Invalid element index " + e + ".");
			return -1.;
		}
		if (!layout(e, m_lay)) {
			if (!m_bWarned)
				PsDebug.warning("Element " + e + " is no triangle or degenerated.");
			m_bWarned = true;
			return -1.;
		}
		PiVector[] neigh = m_geom.getNeighbours();
		if (neigh == null || neigh.length < m_geom.getNumElements())
			m_geom.makeNeighbour();
		m_elem = e;
		System.arraycopy(pos.m_data, 0, m_b, 0, 3);
		clean(m_b);
		toPlane(m_lay, dir.m_data, m_u);
		double len = Math.hypot(m_u[0], m_u[1]);
		m_walked = 0.;
		record();
		m_lastCode = 1;
		if (len < TINY) {
			m_u[0] = m_u[1] = 0.;
			return len;
		}
		m_u[0] /= len;
		m_u[1] /= len;
		m_entry = -1;
		int v = vertexOf(m_b);
		if (v >= 0) {
			if (!leaveVertex(v)) {
				m_lastCode = 0; // the direction points out of the surface
				return len;
			}
			record();
		}
		double rest = len;
		int numIdle = 0;
		while (true) {
			toBary(m_lay, m_u[0], m_u[1], m_db);
			double dsz = Math.abs(m_db[0]) + Math.abs(m_db[1]) + Math.abs(m_db[2]);
			double tmin = Double.POSITIVE_INFINITY;
			int imin = -1;
			for (int i = 0; i < 3; i++) {
				if (m_db[i] >= -1.e-12 * dsz || (i == m_entry && m_b[i] <= m_eps))
					continue;
				double t = Math.max(m_b[i], 0.) / -m_db[i];
				if (t < tmin) {
					tmin = t;
					imin = i;
				}
			}
			if (imin < 0 || tmin >= rest) {
				move(rest);
				break;
			}
			move(tmin);
			m_b[imin] = 0.;
			clean(m_b);
			rest -= tmin;
			if (tmin <= TINY * len) {
				if (++numIdle > 100) {
					PsDebug.warning("Straightest geodesic makes no progress in element " + m_elem + ".");
					m_lastCode = 0;
					break;
				}
			} else
				numIdle = 0;
			// Reached a vertex?
			v = -1;
			for (int j = 0; j < 3; j++)
				if (j != imin && m_b[j] < m_eps)
					v = 3 - imin - j;
			if (v >= 0) {
				m_b[0] = m_b[1] = m_b[2] = 0.;
				m_b[v] = 1.;
				if (rest <= TINY * len)
					break;
				if (!passVertex(v)) {
					m_lastCode = 0;
					break;
				}
				m_entry = -1;
				record();
				continue;
			}
			int n = m_geom.getNeighbour(m_elem).m_data[imin];
			if (n < 0) {
				m_lastCode = 0;
				break;
			}
			if (!crossEdge(imin, n)) {
				m_lastCode = 0;
				break;
			}
			record();
		}
		record();
		return len;
	}

	/** Move the position by the length t along the current direction. */
	private void move(double t) {
		toBary(m_lay, m_u[0], m_u[1], m_db);
		for (int i = 0; i < 3; i++)
			m_b[i] += t * m_db[i];
		clean(m_b);
		m_walked += t;
	}

	/** Append the current position to the path, or replace the last point if the walk has not moved since. */
	private void record() {
		if (m_numPath > 0 && m_walked <= TINY)
			m_numPath--;
		if (m_numPath >= m_path.length)
			m_path = PdBary.realloc(m_path, 2 * m_numPath + 4, 3);
		PdBary p = m_path[m_numPath++];
		p.setSize(3);
		System.arraycopy(m_b, 0, p.m_data, 0, 3);
		p.m_elementInd = m_elem;
		m_walked = 0.;
	}

	/** Cross edge i of the current element into its neighbour n, unfolding n into the current plane. */
	private boolean crossEdge(int i, int n) {
		int[] el = m_geom.getElement(m_elem).m_data;
		int a = (i + 1) % 3, c = (i + 2) % 3;
		PiVector nel = m_geom.getElement(n);
		int la = nel.getIndexOf(el[a]), lc = nel.getIndexOf(el[c]);
		if (la < 0 || lc < 0 || la == lc || nel.getSize() != 3) {
			PsDebug.warning("Neighbour " + n + " of element " + m_elem + " does not share its edge " + i + ".");
			return false;
		}
		if (!layout(n, m_tmpLay)) {
			PsDebug.warning("Element " + n + " is degenerated.");
			return false;
		}
		int lo = 3 - la - lc;
		// direction along the edge (in units of the edge) and across it (length), in the current plane
		double ex = vx(m_lay, c) - vx(m_lay, a), ey = vy(m_lay, c) - vy(m_lay, a);
		double el2 = ex * ex + ey * ey;
		double along = (m_u[0] * ex + m_u[1] * ey) / el2;
		double across = Math.abs(ex * m_u[1] - ey * m_u[0]) / Math.sqrt(el2);
		// the same in the neighbour, across pointing into it
		double fx = vx(m_tmpLay, lc) - vx(m_tmpLay, la), fy = vy(m_tmpLay, lc) - vy(m_tmpLay, la);
		double fl = Math.hypot(fx, fy);
		double hx = -fy / fl, hy = fx / fl;
		if (hx * (vx(m_tmpLay, lo) - vx(m_tmpLay, la)) + hy * (vy(m_tmpLay, lo) - vy(m_tmpLay, la)) < 0.) {
			hx = -hx;
			hy = -hy;
		}
		double ux = along * fx + across * hx, uy = along * fy + across * hy;
		double ul = Math.hypot(ux, uy);
		double ba = m_b[a], bc = m_b[c];
		m_b[la] = ba;
		m_b[lc] = bc;
		m_b[lo] = 0.;
		clean(m_b);
		m_u[0] = ux / ul;
		m_u[1] = uy / ul;
		m_elem = n;
		System.arraycopy(m_tmpLay, 0, m_lay, 0, 3);
		m_entry = lo;
		return true;
	}

	/**
	 * The walk arrived at vertex v of the current element: leave it such that the angles between the
	 * incoming and the outgoing path are equal on both sides. False at a boundary vertex.
	 */
	private boolean passVertex(int v) {
		int f = (v + 1) % 3, s = (v + 2) % 3;
		if (!buildStar(m_elem, v, f, s) || !m_bStarClosed)
			return false;
		// angle of the backward direction, measured from the first edge
		double phi = angle(vx(m_lay, f) - vx(m_lay, v), vy(m_lay, f) - vy(m_lay, v), -m_u[0], -m_u[1]);
		phi = Math.min(phi, m_starAngle[0]);
		return turn(phi + m_starTotal / 2.);
	}

	/**
	 * The walk starts at vertex v of the current element: if the direction points out of the element,
	 * measure its angle in the plane of the element from the element's edges and go around the vertex star
	 * by that angle. False if this leaves the surface.
	 */
	private boolean leaveVertex(int v) {
		int f = (v + 1) % 3, s = (v + 2) % 3;
		double fx = vx(m_lay, f) - vx(m_lay, v), fy = vy(m_lay, f) - vy(m_lay, v);
		double sx = vx(m_lay, s) - vx(m_lay, v), sy = vy(m_lay, s) - vy(m_lay, v);
		double alpha = angle(fx, fy, sx, sy);
		double psi = Math.atan2(fx * m_u[1] - fy * m_u[0], fx * m_u[0] + fy * m_u[1]);
		if (fx * sy - fy * sx < 0.)
			psi = -psi;
		if (psi >= -1.e-12 && psi <= alpha + 1.e-12)
			return true;
		m_b[0] = m_b[1] = m_b[2] = 0.;
		m_b[v] = 1.;
		if (psi > alpha)
			return buildStar(m_elem, v, f, s) && turn(psi);
		return buildStar(m_elem, v, s, f) && turn(alpha - psi);
	}

	/**
	 * Collect the elements around vertex v of element e, starting with e and going from its edge to
	 * vertex f over its edge to vertex s into the next element. False if an element is degenerated.
	 */
	private boolean buildStar(int e, int v, int f, int s) {
		int gv = m_geom.getElement(e).m_data[v];
		int numElem = m_geom.getNumElements();
		m_starSize = 0;
		m_starTotal = 0.;
		m_bStarClosed = false;
		int cur = e;
		while (true) {
			if (!layout(cur, m_tmpLay))
				return false;
			if (m_starSize >= m_starElem.length) {
				int n = 2 * m_starSize;
				m_starElem = java.util.Arrays.copyOf(m_starElem, n);
				m_starV = java.util.Arrays.copyOf(m_starV, n);
				m_starF = java.util.Arrays.copyOf(m_starF, n);
				m_starS = java.util.Arrays.copyOf(m_starS, n);
				m_starAngle = java.util.Arrays.copyOf(m_starAngle, n);
			}
			double a = angle(vx(m_tmpLay, f) - vx(m_tmpLay, v), vy(m_tmpLay, f) - vy(m_tmpLay, v),
					vx(m_tmpLay, s) - vx(m_tmpLay, v), vy(m_tmpLay, s) - vy(m_tmpLay, v));
			m_starElem[m_starSize] = cur;
			m_starV[m_starSize] = v;
			m_starF[m_starSize] = f;
			m_starS[m_starSize] = s;
			m_starAngle[m_starSize++] = a;
			m_starTotal += a;
			int next = m_geom.getNeighbour(cur).m_data[f];
			if (next == e) {
				m_bStarClosed = true;
				return true;
			}
			if (next < 0 || m_starSize > numElem)
				return true;
			int gs = m_geom.getElement(cur).m_data[s];
			PiVector nel = m_geom.getElement(next);
			v = nel.getIndexOf(gv);
			f = nel.getIndexOf(gs);
			if (v < 0 || f < 0 || v == f || nel.getSize() != 3)
				return true;
			s = 3 - v - f;
			cur = next;
		}
	}

	/**
	 * Go around the star built by buildStar by the given angle from the first edge of its first element,
	 * and set the walk to leave the vertex in that direction. False if the angle lies beyond an open star.
	 */
	private boolean turn(double target) {
		if (m_bStarClosed) {
			target %= m_starTotal;
			if (target < 0.)
				target += m_starTotal;
		}
		double sum = 0.;
		int j = 0;
		for (; j < m_starSize; j++) {
			if (target <= sum + m_starAngle[j])
				break;
			sum += m_starAngle[j];
		}
		if (j == m_starSize) {
			if (m_bStarClosed || target <= sum + 1.e-12)
				j = m_starSize - 1;
			else
				return false;
			sum -= m_starAngle[j];
		}
		double psi = Math.max(0., Math.min(target - sum, m_starAngle[j]));
		int e = m_starElem[j], v = m_starV[j], f = m_starF[j], s = m_starS[j];
		layout(e, m_lay);
		double fx = vx(m_lay, f) - vx(m_lay, v), fy = vy(m_lay, f) - vy(m_lay, v);
		double fl = Math.hypot(fx, fy);
		fx /= fl;
		fy /= fl;
		double sx = vx(m_lay, s) - vx(m_lay, v), sy = vy(m_lay, s) - vy(m_lay, v);
		double d = sx * fx + sy * fy;
		double px = sx - d * fx, py = sy - d * fy;
		double pl = Math.hypot(px, py);
		m_u[0] = Math.cos(psi) * fx + Math.sin(psi) * px / pl;
		m_u[1] = Math.cos(psi) * fy + Math.sin(psi) * py / pl;
		m_elem = e;
		m_b[0] = m_b[1] = m_b[2] = 0.;
		m_b[v] = 1.;
		return true;
	}

	/** Index of the vertex the barycentric point lies on (within the tolerance), -1 if none. */
	private int vertexOf(double[] b) {
		for (int i = 0; i < 3; i++)
			if (b[i] >= 1. - m_eps)
				return i;
		return -1;
	}

	/** Set negative coordinates to zero and scale the sum to one. */
	private static void clean(double[] b) {
		double sum = 0.;
		for (int i = 0; i < 3; i++) {
			if (b[i] < 0.)
				b[i] = 0.;
			sum += b[i];
		}
		if (sum > 0.)
			for (int i = 0; i < 3; i++)
				b[i] /= sum;
	}

	/** Unsigned angle between two planar vectors. */
	private static double angle(double ax, double ay, double bx, double by) {
		return Math.atan2(Math.abs(ax * by - ay * bx), ax * bx + ay * by);
	}
	private static double vx(double[] lay, int k) {
		return k == 0 ? 0. : (k == 1 ? lay[0] : lay[1]);
	}
	private static double vy(double[] lay, int k) {
		return k == 2 ? lay[2] : 0.;
	}
	/** Planar vector of a barycentric direction d in the layout. */
	private static void toPlane(double[] lay, double[] d, double[] res) {
		res[0] = d[1] * lay[0] + d[2] * lay[1];
		res[1] = d[2] * lay[2];
	}
	/** Barycentric direction of the planar vector (x, y) in the layout. */
	private static void toBary(double[] lay, double x, double y, double[] d) {
		d[2] = y / lay[2];
		d[1] = (x - d[2] * lay[1]) / lay[0];
		d[0] = -d[1] - d[2];
	}

	/**
	 * Planar layout (l, x, y) of element e: a congruent copy of the triangle with its vertices at
	 * (0,0), (l,0), (x,y), y &gt; 0. False if e is no triangle or degenerated.
	 */
	private boolean layout(int e, double[] lay) {
		if (m_bStatic) {
			int num = m_geom.getNumElements();
			if (m_layouts == null || m_layouts.length != num) {
				m_layouts = new double[num][3];
				for (double[] l : m_layouts)
					l[0] = Double.NaN;
			}
			double[] l = m_layouts[e];
			if (Double.isNaN(l[0]) && !computeLayout(e, l))
				return false;
			System.arraycopy(l, 0, lay, 0, 3);
			return true;
		}
		return computeLayout(e, lay);
	}
	private boolean computeLayout(int e, double[] lay) {
		PiVector el = m_geom.getElement(e);
		if (el == null || el.getSize() != 3)
			return false;
		PdVector p0 = m_geom.getVertex(el.m_data[0]);
		PdVector p1 = m_geom.getVertex(el.m_data[1]);
		PdVector p2 = m_geom.getVertex(el.m_data[2]);
		int dim = Math.min(p0.getSize(), Math.min(p1.getSize(), p2.getSize()));
		double l2 = 0., dot = 0., s2 = 0.;
		for (int k = 0; k < dim; k++) {
			double a = p1.m_data[k] - p0.m_data[k], c = p2.m_data[k] - p0.m_data[k];
			l2 += a * a;
			dot += a * c;
			s2 += c * c;
		}
		double l = Math.sqrt(l2);
		if (l < TINY)
			return false;
		double x = dot / l;
		double y = Math.sqrt(Math.max(0., s2 - x * x));
		if (y < 1.e-12 * l)
			return false;
		lay[0] = l;
		lay[1] = x;
		lay[2] = y;
		return true;
	}
}
