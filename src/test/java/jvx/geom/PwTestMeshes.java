package jvx.geom;

import java.awt.Window;

import javax.swing.SwingUtilities;

import jv.geom.PgElementSet;
import jvx.project.PjWorkshop;

/** Small meshes made in code for the tests of the mesh workshops, and the closing of a workshop's dialog. */
public class PwTestMeshes {
	/** Element set with the given vertices (x,y,z triples) and elements. */
	static PgElementSet mesh(double[][] v, int[][] e) {
		PgElementSet g = new PgElementSet(3);
		g.setName("mesh");
		g.setNumVertices(v.length);
		for (int i = 0; i < v.length; i++)
			g.setVertex(i, v[i]);
		g.setNumElements(e.length);
		for (int i = 0; i < e.length; i++)
			g.setElement(i, e[i]);
		g.assureDimOfElements();
		g.makeNeighbour();
		return g;
	}
	/** Square [0,1]^2 of n*n cells, each split into two triangles, oriented upwards. */
	public static PgElementSet grid(int n) {
		double[][] v = new double[(n + 1) * (n + 1)][];
		for (int j = 0; j <= n; j++)
			for (int i = 0; i <= n; i++)
				v[j * (n + 1) + i] = new double[] {i / (double) n, j / (double) n, 0};
		int[][] e = new int[2 * n * n][];
		for (int j = 0; j < n; j++)
			for (int i = 0; i < n; i++) {
				int a = j * (n + 1) + i;
				e[2 * (j * n + i)] = new int[] {a, a + 1, a + n + 2};
				e[2 * (j * n + i) + 1] = new int[] {a, a + n + 2, a + n + 1};
			}
		return mesh(v, e);
	}
	/** Flat square [-1,1]^2 of eight triangles around the centre vertex 4. */
	static PgElementSet flatGrid() {
		double[][] v = new double[9][];
		for (int j = 0; j < 3; j++)
			for (int i = 0; i < 3; i++)
				v[3 * j + i] = new double[] {i - 1, j - 1, 0};
		int[][] e = new int[8][];
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 2; i++) {
				int a = 3 * j + i;
				e[2 * (2 * j + i)] = new int[] {a, a + 1, a + 4};
				e[2 * (2 * j + i) + 1] = new int[] {a, a + 4, a + 3};
			}
		return mesh(v, e);
	}
	/** Square of n*n unit quads; element j*n+i is the cell (i,j), vertex (i,j) has index j*(n+1)+i, counter-clockwise. */
	public static PgElementSet quads(int n) {
		double[][] v = new double[(n + 1) * (n + 1)][];
		for (int j = 0; j <= n; j++)
			for (int i = 0; i <= n; i++)
				v[j * (n + 1) + i] = new double[] {i, j, 0};
		int[][] e = new int[n * n][];
		for (int j = 0; j < n; j++)
			for (int i = 0; i < n; i++) {
				int a = j * (n + 1) + i;
				e[j * n + i] = new int[] {a, a + 1, a + n + 2, a + n + 1};
			}
		return mesh(v, e);
	}
	/** Tetrahedron, consistently oriented outwards. */
	static PgElementSet tetra() {
		return mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}},
			new int[][] {{0, 2, 1}, {0, 1, 3}, {1, 2, 3}, {0, 3, 2}});
	}
	/** Square annulus of four quads: outer square 0..3, inner square 4..7. */
	static PgElementSet annulus() {
		return mesh(new double[][] {{0, 0, 0}, {3, 0, 0}, {3, 3, 0}, {0, 3, 0},
				{1, 1, 0}, {2, 1, 0}, {2, 2, 0}, {1, 2, 0}},
			new int[][] {{0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6}, {3, 0, 4, 7}});
	}

	/** Torus of n*m quads, each split into two triangles. */
	static PgElementSet torus(int n, int m) {
		double[][] v = new double[n * m][];
		for (int j = 0; j < m; j++)
			for (int i = 0; i < n; i++) {
				double u = 2 * Math.PI * i / n, w = 2 * Math.PI * j / m;
				v[j * n + i] = new double[] {(2 + Math.cos(w)) * Math.cos(u), (2 + Math.cos(w)) * Math.sin(u), Math.sin(w)};
			}
		int[][] e = new int[2 * n * m][];
		for (int j = 0; j < m; j++)
			for (int i = 0; i < n; i++) {
				int a = j * n + i, b = j * n + (i + 1) % n, c = ((j + 1) % m) * n + (i + 1) % n, d = ((j + 1) % m) * n + i;
				e[2 * (j * n + i)] = new int[] {a, b, c};
				e[2 * (j * n + i) + 1] = new int[] {a, c, d};
			}
		return mesh(v, e);
	}

	/** Dispose the dialog the menu opened for the workshop. */
	public static void close(PjWorkshop ws) {
		Window w = SwingUtilities.getWindowAncestor(ws.getInspector("_IP"));
		if (w != null)
			w.dispose();
	}
}
