package jvx.vector;

import java.util.function.Function;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jvx.geom.PwTestMeshes;

/** Small meshes and vector fields made in code for the tests of this package. */
class Meshes {
	/** n x n grid on the unit square in z=0, each square split along its diagonal from (x,y) to (x+1,y+1). */
	static PgElementSet grid(int n) {
		PgElementSet g = PwTestMeshes.grid(n);
		g.setName("grid");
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
}
