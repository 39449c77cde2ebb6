package jvx.geom;

import java.util.Arrays;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Workshop that makes a Platonic solid as an element set: tetrahedron, cube, octahedron,
 * dodecahedron or icosahedron. The solid is centred at the origin; the cube has the corners
 * (&plusmn;1,&plusmn;1,&plusmn;1). Faces are ordered counterclockwise seen from outside.
 */
public class PwPlatonic extends PjWorkshop {

	/** Names of the solids, indexed by solid type. */
	public static final String[] m_solidName = {
		PsConfig.getMessage(45019),
		PsConfig.getMessage(45020),
		PsConfig.getMessage(45021),
		PsConfig.getMessage(45022),
		PsConfig.getMessage(45023),
	};

	/** Type of the solid, index into m_solidName. */
	protected int m_solidType;

	public PwPlatonic() {
		super(PsConfig.getMessage(54135));
		if (getClass() == PwPlatonic.class)
			init();
	}

	public void init() {
		super.init();
		m_solidType = 0;
	}

	public int getSolidType() {
		return m_solidType;
	}
	/** Set the type of the solid; a type out of range is refused with a warning. */
	public void setSolidType(int type) {
		if (type < 0 || type >= m_solidName.length) {
			PsDebug.warning("solid type out of range, type = " + type);
			return;
		}
		m_solidType = type;
	}

	/** Make the solid of the current type in the geometry, which is created if missing. */
	public void compute() {
		if (!(m_geom instanceof PgElementSet))
			m_geom = new PgElementSet(3);
		PgElementSet geom = (PgElementSet) m_geom;
		double[][] vertex = getVertices(m_solidType);
		int[][] face = getFaces(vertex);
		geom.setNumVertices(vertex.length);
		for (int i = 0; i < vertex.length; i++)
			geom.setVertex(i, vertex[i]);
		PiVector[] elem = new PiVector[face.length];
		for (int i = 0; i < face.length; i++)
			elem[i] = new PiVector(face[i]);
		geom.setElements(elem);
		geom.setName(m_solidName[m_solidType]);
	}

	/** Vertices of the solid of the type. */
	private static double[][] getVertices(int type) {
		double g = (1. + Math.sqrt(5.)) / 2.;
		double h = 1. / g;
		Vector<double[]> v = new Vector<>();
		switch (type) {
		case 0:
			v.add(new double[] {1., 1., 1.});
			v.add(new double[] {1., -1., -1.});
			v.add(new double[] {-1., 1., -1.});
			v.add(new double[] {-1., -1., 1.});
			break;
		case 1:
			addCube(v);
			break;
		case 2:
			for (int i = 0; i < 3; i++)
				for (int s = 1; s >= -1; s -= 2) {
					double[] p = new double[3];
					p[i] = s;
					v.add(p);
				}
			break;
		case 3:
			addCube(v);
			addCyclic(v, 0., h, g);
			break;
		default:
			addCyclic(v, 0., 1., g);
			break;
		}
		return v.toArray(new double[0][]);
	}
	private static void addCube(Vector<double[]> v) {
		for (int x = -1; x <= 1; x += 2)
			for (int y = -1; y <= 1; y += 2)
				for (int z = -1; z <= 1; z += 2)
					v.add(new double[] {x, y, z});
	}
	/** Add the points (0,&plusmn;b,&plusmn;c) and their cyclic permutations. */
	private static void addCyclic(Vector<double[]> v, double a, double b, double c) {
		for (int s = 1; s >= -1; s -= 2)
			for (int t = 1; t >= -1; t -= 2) {
				double[] p = {a, s * b, t * c};
				v.add(p);
				v.add(new double[] {p[2], p[0], p[1]});
				v.add(new double[] {p[1], p[2], p[0]});
			}
	}

	/**
	 * Faces of the convex hull of the vertices: the planes through three vertices having all
	 * vertices on one side, each face listing the vertices in the plane counterclockwise
	 * seen from outside.
	 */
	private static int[][] getFaces(double[][] p) {
		int n = p.length;
		double eps = 1.e-8;
		Vector<int[]> faces = new Vector<>();
		Vector<String> keys = new Vector<>();
		for (int i = 0; i < n; i++)
			for (int j = i + 1; j < n; j++)
				for (int k = j + 1; k < n; k++) {
					double[] nor = cross(sub(p[j], p[i]), sub(p[k], p[i]));
					double len = Math.sqrt(dot(nor, nor));
					if (len < eps)
						continue;
					for (int c = 0; c < 3; c++)
						nor[c] /= len;
					double d = dot(nor, p[i]);
					boolean below = true, above = true;
					for (double[] q : p) {
						double s = dot(nor, q) - d;
						below &= s < eps;
						above &= s > -eps;
					}
					if (!below && !above)
						continue;
					if (!below) {
						for (int c = 0; c < 3; c++)
							nor[c] = -nor[c];
						d = -d;
					}
					Vector<Integer> on = new Vector<>();
					for (int m = 0; m < n; m++)
						if (Math.abs(dot(nor, p[m]) - d) < eps)
							on.add(m);
					String key = on.toString();
					if (keys.contains(key))
						continue;
					keys.add(key);
					faces.add(order(p, on, nor));
				}
		return faces.toArray(new int[0][]);
	}
	/** The vertices of a face sorted by their angle around its centre, counterclockwise about the normal. */
	private static int[] order(double[][] p, Vector<Integer> on, double[] nor) {
		int m = on.size();
		double[] cen = new double[3];
		for (int ind : on)
			for (int c = 0; c < 3; c++)
				cen[c] += p[ind][c] / m;
		double[] u = sub(p[on.get(0)], cen);
		double[] w = cross(nor, u);
		Integer[] idx = on.toArray(new Integer[0]);
		double[] angle = new double[p.length];
		for (int ind : idx) {
			double[] r = sub(p[ind], cen);
			angle[ind] = Math.atan2(dot(w, r), dot(u, r));
		}
		Arrays.sort(idx, (a, b) -> Double.compare(angle[a], angle[b]));
		int[] res = new int[m];
		for (int i = 0; i < m; i++)
			res[i] = idx[i];
		return res;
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
}
