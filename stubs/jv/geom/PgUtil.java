/* Stand-in for the core library's (jv.*) geometry utilities (polygon triangulation); written from jvx's callers. */
package jv.geom;

import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/** Static helpers on geometries. */
public final class PgUtil {
	private PgUtil() {}

	/**
	 * Triangulate a planar or nearly planar polygon by cutting off ears in the plane that fits it best.
	 * Returns num-2 triangles as index vectors into poly, each in the orientation of the polygon.
	 * @param poly vertices of the polygon in their order (2, 3 or more coordinates, the first three are used).
	 * @param num number of vertices of the polygon to use.
	 */
	public static PiVector[] triangulate(PdVector[] poly, int num) {
		if (poly == null || num < 3)
			return new PiVector[0];
		num = Math.min(num, poly.length);
		double[][] p = new double[num][3];
		for (int i = 0; i < num; i++)
			for (int k = 0; k < 3 && k < poly[i].getSize(); k++)
				p[i][k] = poly[i].m_data[k];
		// Newell normal: points to the side from which the polygon runs counterclockwise
		double[] n = new double[3];
		for (int i = 0; i < num; i++) {
			double[] a = p[i], b = p[(i + 1) % num];
			n[0] += (a[1] - b[1]) * (a[2] + b[2]);
			n[1] += (a[2] - b[2]) * (a[0] + b[0]);
			n[2] += (a[0] - b[0]) * (a[1] + b[1]);
		}
		double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		if (len < 1.e-300) {
			n[0] = 0.;
			n[1] = 0.;
			n[2] = 1.;
		} else
			for (int k = 0; k < 3; k++)
				n[k] /= len;
		// orthonormal basis u, v of the plane with u x v = n
		double[] u = Math.abs(n[0]) < .9 ? new double[] {1., 0., 0.} : new double[] {0., 1., 0.};
		double d = u[0] * n[0] + u[1] * n[1] + u[2] * n[2];
		for (int k = 0; k < 3; k++)
			u[k] -= d * n[k];
		double ul = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
		for (int k = 0; k < 3; k++)
			u[k] /= ul;
		double[] v = {n[1] * u[2] - n[2] * u[1], n[2] * u[0] - n[0] * u[2], n[0] * u[1] - n[1] * u[0]};
		double[] x = new double[num], y = new double[num];
		for (int i = 0; i < num; i++) {
			x[i] = p[i][0] * u[0] + p[i][1] * u[1] + p[i][2] * u[2];
			y[i] = p[i][0] * v[0] + p[i][1] * v[1] + p[i][2] * v[2];
		}

		PiVector[] tri = new PiVector[num - 2];
		int[] ind = new int[num];
		for (int i = 0; i < num; i++)
			ind[i] = i;
		int size = num, nt = 0;
		while (size > 3) {
			int ear = -1;
			// an ear: a convex corner whose triangle holds no other vertex
			for (int j = 0; j < size && ear < 0; j++) {
				int a = ind[(j - 1 + size) % size], b = ind[j], c = ind[(j + 1) % size];
				if (cross(x, y, a, b, c) <= 1.e-14 * scale(x, y, a, b, c))
					continue;
				boolean empty = true;
				for (int m = 0; m < size && empty; m++) {
					int q = ind[m];
					if (q != a && q != b && q != c && inside(x, y, a, b, c, q))
						empty = false;
				}
				if (empty)
					ear = j;
			}
			if (ear < 0) {
				// degenerate polygon: cut the corner with the largest signed area
				double best = -Double.MAX_VALUE;
				for (int j = 0; j < size; j++) {
					double c = cross(x, y, ind[(j - 1 + size) % size], ind[j], ind[(j + 1) % size]);
					if (c > best) {
						best = c;
						ear = j;
					}
				}
			}
			tri[nt++] = new PiVector(ind[(ear - 1 + size) % size], ind[ear], ind[(ear + 1) % size]);
			System.arraycopy(ind, ear + 1, ind, ear, size - ear - 1);
			size--;
		}
		tri[nt] = new PiVector(ind[0], ind[1], ind[2]);
		return tri;
	}
	/** Twice the signed area of the triangle a, b, c in the plane. */
	private static double cross(double[] x, double[] y, int a, int b, int c) {
		return (x[b] - x[a]) * (y[c] - y[a]) - (y[b] - y[a]) * (x[c] - x[a]);
	}
	private static double scale(double[] x, double[] y, int a, int b, int c) {
		double s = Math.abs(x[b] - x[a]) + Math.abs(y[b] - y[a]) + Math.abs(x[c] - x[a]) + Math.abs(y[c] - y[a]);
		return s * s;
	}
	/** Whether q lies in the closed triangle a, b, c of positive orientation. */
	private static boolean inside(double[] x, double[] y, int a, int b, int c, int q) {
		return cross(x, y, a, b, q) >= 0. && cross(x, y, b, c, q) >= 0. && cross(x, y, c, a, q) >= 0.;
	}
}
