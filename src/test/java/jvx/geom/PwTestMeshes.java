package jvx.geom;

import jv.geom.PgElementSet;

/** Small meshes made in code for the tests of the mesh workshops. */
class PwTestMeshes {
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
	static PgElementSet grid(int n) {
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
}
