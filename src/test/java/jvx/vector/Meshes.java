package jvx.vector;

import java.awt.Window;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jvx.project.PjWorkshop;

/** Small meshes and vector fields made in code for the tests of this package. */
class Meshes {
	/** n x n grid on the unit square in z=0, each square split along its diagonal from (x,y) to (x+1,y+1). */
	static PgElementSet grid(int n) {
		PgElementSet g = new PgElementSet(3);
		g.setName("grid");
		g.setDimOfElements(3);
		g.setNumVertices((n + 1) * (n + 1));
		for (int j = 0; j <= n; j++)
			for (int i = 0; i <= n; i++)
				g.setVertex(j * (n + 1) + i, new PdVector((double) i / n, (double) j / n, 0.));
		g.setNumElements(2 * n * n);
		for (int j = 0; j < n; j++)
			for (int i = 0; i < n; i++) {
				int a = j * (n + 1) + i, b = a + 1, c = a + n + 2, d = a + n + 1;
				g.setElement(2 * (j * n + i), new PiVector(a, b, c));
				g.setElement(2 * (j * n + i) + 1, new PiVector(a, c, d));
			}
		g.makeNeighbour();
		g.makeElementNormals();
		g.makeVertexNormals();
		return g;
	}

	/** Centre of an element. */
	static PdVector center(PgElementSet g, int e) {
		PiVector el = g.getElement(e);
		PdVector c = new PdVector(g.getDimOfVertices());
		for (int k = 0; k < el.getSize(); k++)
			c.add(g.getVertex(el.m_data[k]));
		c.multScalar(1. / el.getSize());
		return c;
	}

	/**
	 * Add a field to g, vertex based (0) or element based (1), whose vector at a vertex or at an
	 * element centre p is f(p); the field is selected.
	 */
	static PgVectorField addField(PgElementSet g, int basedOn, Function<PdVector, PdVector> f) {
		PgVectorField vf = new PgVectorField(g.getDimOfVertices(), basedOn);
		vf.setName("field " + g.getNumVectorFields());
		vf.setGeometry(g);
		for (int i = 0; i < vf.getNumVectors(); i++)
			vf.setVector(i, f.apply(basedOn == 0 ? g.getVertex(i) : center(g, i)));
		g.addVectorField(vf);
		g.selectVectorField(vf);
		return vf;
	}

	/** Dispose the dialog the menu opened for the workshop. */
	static void close(PjWorkshop ws) {
		Window w = SwingUtilities.getWindowAncestor(ws.getInspector("_IP"));
		if (w != null)
			w.dispose();
	}
}
