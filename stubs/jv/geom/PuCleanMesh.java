/* Stand-in for the core library's (jv.*) mesh cleaning: identify coincident vertices, remove degenerate elements; written from jvx's callers. */
package jv.geom;

import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/** Static methods that repair meshes. */
public final class PuCleanMesh {
	private PuCleanMesh() {}

	/** Identify vertices closer than a tiny fraction of the diameter, see identifyVertices(PgPointSet, double, boolean). */
	public static int identifyVertices(PgPointSet geom) {
		double diam = geom.getDiameter();
		return identifyVertices(geom, diam > 0. ? 1.e-10 * diam : 1.e-10, true);
	}
	/** Identify and remove coincident vertices, see identifyVertices(PgPointSet, double, boolean). */
	public static int identifyVertices(PgPointSet geom, double eps) {
		return identifyVertices(geom, eps, true);
	}
	/**
	 * Identify vertices whose coordinates differ by at most eps each: elements and boundaries of an
	 * element set and polygons of a polygon set use the first vertex of each group instead of the
	 * others. Neighbours of an element set are rebuilt.
	 * @param bRemove if true the vertices given up are removed, else they stay unused.
	 * @return number of vertices given up.
	 */
	public static int identifyVertices(PgPointSet geom, double eps, boolean bRemove) {
		int nv = geom.getNumVertices();
		if (nv < 2)
			return 0;
		int[] map = findCoincident(geom.getVertices(), nv, geom.getDimOfVertices(), Math.abs(eps));
		int num = 0;
		for (int i = 0; i < nv; i++)
			if (map[i] != i)
				num++;
		if (num == 0)
			return 0;
		if (geom instanceof PgElementSet) {
			PgElementSet es = (PgElementSet) geom;
			PiVector[] el = es.getElements();
			for (int e = 0; e < es.getNumElements(); e++)
				remap(el[e], map);
			if (es.hasBoundary())
				for (PgBndPolygon b : es.getBoundaries())
					remap(b.getVertexInd(), map);
		} else if (geom instanceof PgPolygonSet) {
			PgPolygonSet ps = (PgPolygonSet) geom;
			for (int p = 0; p < ps.getNumPolygons(); p++)
				remap(ps.getPolygon(p), map);
		}
		if (bRemove) {
			PdVector[] v = geom.getVertices();
			for (int i = 0; i < nv; i++) {
				if (map[i] != i)
					v[i].setTag(PgPointSet.TAG_DELETED);
				else
					v[i].clearTag(PgPointSet.TAG_DELETED);
			}
			geom.removeMarkedVertices();
		}
		if (geom instanceof PgElementSet)
			((PgElementSet) geom).makeNeighbour();
		return num;
	}
	private static void remap(PiVector v, int[] map) {
		if (v == null)
			return;
		for (int j = 0; j < v.getSize(); j++) {
			int k = v.m_data[j];
			if (k >= 0 && k < map.length)
				v.m_data[j] = map[k];
		}
	}
	/**
	 * For each vertex the smallest index of a vertex it coincides with (itself if none):
	 * vertices are sorted along the diagonal and compared with those close along it.
	 */
	private static int[] findCoincident(PdVector[] vert, int nv, int dim, double eps) {
		double[] dir = new double[dim];
		for (int k = 0; k < dim; k++)
			dir[k] = 1. / Math.sqrt(dim);
		double[] val = new double[nv];
		Integer[] order = new Integer[nv];
		for (int i = 0; i < nv; i++) {
			order[i] = i;
			for (int k = 0; k < dim; k++)
				val[i] += dir[k] * vert[i].m_data[k];
		}
		java.util.Arrays.sort(order, (a, b) -> Double.compare(val[a], val[b]));
		// coordinates within eps each stay within dim*eps/sqrt(dim) along the diagonal
		double band = eps * Math.sqrt(dim) + 1.e-300;
		int[] map = new int[nv];
		for (int i = 0; i < nv; i++)
			map[i] = i;
		for (int a = 0; a < nv; a++) {
			int i = order[a];
			for (int b = a + 1; b < nv; b++) {
				int j = order[b];
				if (val[j] - val[i] > band)
					break;
				if (close(vert[i], vert[j], dim, eps)) {
					int ri = root(map, i), rj = root(map, j);
					if (ri < rj)
						map[rj] = ri;
					else if (rj < ri)
						map[ri] = rj;
				}
			}
		}
		for (int i = 0; i < nv; i++)
			map[i] = root(map, i);
		return map;
	}
	private static int root(int[] map, int i) {
		while (map[i] != i)
			i = map[i];
		return i;
	}
	private static boolean close(PdVector a, PdVector b, int dim, double eps) {
		for (int k = 0; k < dim; k++)
			if (Math.abs(a.m_data[k] - b.m_data[k]) > eps)
				return false;
		return true;
	}

	/** Whether an element has fewer than three vertices or uses a vertex twice. */
	private static boolean isDegenerate(PiVector elem) {
		int n = elem.getSize();
		if (n < 3)
			return true;
		for (int i = 0; i < n; i++)
			for (int j = i + 1; j < n; j++)
				if (elem.m_data[i] == elem.m_data[j])
					return true;
		return false;
	}
	/** Number of elements with fewer than three vertices or a vertex used twice. */
	public static int getNumDegenerateElements(PgElementSet geom) {
		int num = 0;
		PiVector[] el = geom.getElements();
		for (int e = 0; e < geom.getNumElements(); e++)
			if (isDegenerate(el[e]))
				num++;
		return num;
	}
	/**
	 * Remove the elements with fewer than three vertices or a vertex used twice, and rebuild the
	 * neighbours. Returns the number of removed elements.
	 */
	public static int removeDegenerateElements(PgElementSet geom) {
		int num = 0;
		PiVector[] el = geom.getElements();
		for (int e = 0; e < geom.getNumElements(); e++) {
			if (isDegenerate(el[e])) {
				el[e].setTag(PgPointSet.TAG_DELETED);
				num++;
			} else
				el[e].clearTag(PgPointSet.TAG_DELETED);
		}
		if (num == 0)
			return 0;
		geom.removeMarkedElements();
		geom.makeNeighbour();
		return num;
	}
}
