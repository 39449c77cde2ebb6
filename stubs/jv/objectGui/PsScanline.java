/* Stand-in for the core library's (jv.*) scan conversion of a triangle; written from jvx's callers. */
package jv.objectGui;

/**
 * The pixel rows of a triangle given by integer corners. Row k is y = m_ymin + k and runs from m_xa[k]
 * to m_xe[k] (m_xa[k] &lt;= m_xe[k]); m_aAnteile[j][k] and m_eAnteile[j][k] are the barycentric
 * coordinates, with respect to corner j, of the first and the last pixel of the row.
 */
public class PsScanline {
	/** First row. */
	public int m_ymin;
	/** Number of rows. */
	public int m_length;
	/** First and last pixel of each row. */
	public int[] m_xa = new int[0], m_xe = new int[0];
	/** Barycentric coordinates of the first and the last pixel of each row, [corner][row]. */
	public float[][] m_aAnteile = new float[3][0], m_eAnteile = new float[3][0];

	/** Compute the rows of the triangle with corners (x0,y0), (x1,y1), (x2,y2). */
	public void makeScanlines(int x0, int y0, int x1, int y1, int x2, int y2) {
		int[] x = {x0, x1, x2};
		int[] y = {y0, y1, y2};
		m_ymin = Math.min(y0, Math.min(y1, y2));
		int ymax = Math.max(y0, Math.max(y1, y2));
		m_length = ymax - m_ymin + 1;
		if (m_xa.length < m_length) {
			m_xa = new int[m_length];
			m_xe = new int[m_length];
			m_aAnteile = new float[3][m_length];
			m_eAnteile = new float[3][m_length];
		}
		double det = (double) (x1 - x0) * (y2 - y0) - (double) (x2 - x0) * (y1 - y0);
		for (int k = 0; k < m_length; k++) {
			int row = m_ymin + k;
			// x range of the row: intersections with the edges that span it
			double left = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY;
			for (int e = 0; e < 3; e++) {
				int a = e, b = (e + 1) % 3;
				if (y[a] == y[b]) {
					if (y[a] == row) {
						left = Math.min(left, Math.min(x[a], x[b]));
						right = Math.max(right, Math.max(x[a], x[b]));
					}
					continue;
				}
				if (row < Math.min(y[a], y[b]) || row > Math.max(y[a], y[b]))
					continue;
				double xs = x[a] + (x[b] - x[a]) * (double) (row - y[a]) / (y[b] - y[a]);
				left = Math.min(left, xs);
				right = Math.max(right, xs);
			}
			int xa = (int) Math.ceil(left - 1e-9), xe = (int) Math.floor(right + 1e-9);
			if (xa > xe)
				xa = xe = (int) Math.round((left + right) / 2.);
			m_xa[k] = xa;
			m_xe[k] = xe;
			bary(x, y, det, xa, row, m_aAnteile, k);
			bary(x, y, det, xe, row, m_eAnteile, k);
		}
	}
	/** Barycentric coordinates of the pixel; for a degenerate triangle the weights of the nearest corner or edge. */
	private static void bary(int[] x, int[] y, double det, int px, int py, float[][] out, int k) {
		if (det != 0.) {
			double b1 = ((double) (px - x[0]) * (y[2] - y[0]) - (double) (x[2] - x[0]) * (py - y[0])) / det;
			double b2 = ((double) (x[1] - x[0]) * (py - y[0]) - (double) (px - x[0]) * (y[1] - y[0])) / det;
			out[0][k] = (float) (1. - b1 - b2);
			out[1][k] = (float) b1;
			out[2][k] = (float) b2;
			return;
		}
		// all corners on a line: interpolate along the longest edge
		int a = 0, b = 1;
		double len = 0.;
		for (int e = 0; e < 3; e++) {
			int f = (e + 1) % 3;
			double l = Math.hypot(x[f] - x[e], y[f] - y[e]);
			if (l > len) {
				len = l;
				a = e;
				b = f;
			}
		}
		for (int j = 0; j < 3; j++)
			out[j][k] = 0f;
		if (len == 0.) {
			out[0][k] = 1f;
			return;
		}
		double t = ((px - x[a]) * (double) (x[b] - x[a]) + (py - y[a]) * (double) (y[b] - y[a])) / (len * len);
		t = Math.max(0., Math.min(1., t));
		out[a][k] = (float) (1. - t);
		out[b][k] = (float) t;
	}
}
