/* Stand-in for the core library's (jv.*) vector field on a point set or element set; written from jvx's callers. */
package jv.geom;

import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;

/**
 * A field of vectors of a fixed dimension attached to a geometry: one vector per vertex
 * (based on 0, vertex based) or one vector per element (based on 1, element based).
 * A field of dimension 1 is a scalar field. The geometry keeps its fields, see PgPointSet.
 */
public class PgVectorField extends PgGeometry {
	/** Dimension of the vectors. */
	protected int m_dim;
	/** 0 if the vectors belong to the vertices, 1 if they belong to the elements. */
	protected int m_basedOn;
	protected int m_numVectors;
	protected PdVector[] m_vector = new PdVector[0];
	/** Geometry whose vertices or elements carry the vectors. */
	protected PgPointSet m_geometry;

	/** Vertex based field of vectors of the given dimension. */
	public PgVectorField(int dim) {
		this(dim, 0);
	}
	/** Field of vectors of the given dimension, based on vertices (0) or elements (1). */
	public PgVectorField(int dim, int basedOn) {
		m_dim = Math.max(dim, 0);
		m_basedOn = basedOn;
	}

	/** 0 for a vertex based field, 1 for an element based one. */
	public int getBasedOn() { return m_basedOn; }
	/** Choose vertex (0) or element (1) based vectors; the number of vectors follows the geometry if one is set. */
	public void setBasedOn(int basedOn) {
		m_basedOn = basedOn;
		fitToGeometry();
	}
	/** The type of a vector field is its basis, see getBasedOn(). */
	public int getType() { return m_basedOn; }
	/** The type of a vector field is its basis, see setBasedOn(int). */
	public void setType(int type) { setBasedOn(type); }

	public PgPointSet getGeometry() { return m_geometry; }
	/**
	 * Attach the field to a geometry; the number of vectors becomes the number of its vertices,
	 * or of its elements for an element based field on an element set.
	 */
	public void setGeometry(PgPointSet geom) {
		m_geometry = geom;
		fitToGeometry();
	}
	/** Give the field one vector per vertex or element of its geometry. */
	protected void fitToGeometry() {
		if (m_geometry == null)
			return;
		int num;
		if (m_basedOn == 1 && m_geometry instanceof PgElementSet)
			num = ((PgElementSet) m_geometry).getNumElements();
		else
			num = m_geometry.getNumVertices();
		if (num != m_numVectors)
			setNumVectors(num);
	}

	public int getDimOfVectors() { return m_dim; }
	/** Change the dimension of the vectors, keeping their leading entries. */
	public void setDimOfVectors(int dim) {
		m_dim = Math.max(dim, 0);
		for (int i = 0; i < m_vector.length; i++)
			m_vector[i].setSize(m_dim);
	}

	public int getNumVectors() { return m_numVectors; }
	/** Set the number of vectors; new vectors are zero, the others are kept. */
	public void setNumVectors(int num) {
		if (num < 0)
			num = 0;
		if (num != m_vector.length) {
			PdVector[] v = new PdVector[num];
			System.arraycopy(m_vector, 0, v, 0, Math.min(num, m_vector.length));
			for (int i = m_vector.length; i < num; i++)
				v[i] = new PdVector(m_dim);
			m_vector = v;
		}
		m_numVectors = num;
	}
	/** The vectors themselves, changes go into the field. */
	public PdVector[] getVectors() { return m_vector; }
	/** Set the vectors to copies of the given ones. */
	public void setVectors(PdVector[] vectors) {
		if (vectors == null)
			return;
		setNumVectors(vectors.length);
		for (int i = 0; i < vectors.length; i++)
			setVector(i, vectors[i]);
	}
	/** The vector with the given index itself, or null if out of range. */
	public PdVector getVector(int ind) {
		return ind >= 0 && ind < m_numVectors ? m_vector[ind] : null;
	}
	/** Copy the entries into the vector with the given index; missing entries become zero. */
	public boolean setVector(int ind, PdVector vector) {
		if (ind < 0 || ind >= m_numVectors || vector == null)
			return false;
		PdVector v = m_vector[ind];
		if (v.getSize() != m_dim)
			v.setSize(m_dim);
		int n = Math.min(m_dim, vector.getSize());
		for (int i = 0; i < m_dim; i++)
			v.m_data[i] = i < n ? vector.m_data[i] : 0.;
		return true;
	}

	/**
	 * Make this field the gradient of a scalar function on an element set, the function being linear
	 * on each triangle of the elements (polygons are split into a fan from their first vertex).
	 * The gradient is constant on each element; a vertex based gradient is the area weighted mean of
	 * the gradients of the elements around each vertex.
	 * @param geom element set on which the function lives; becomes the geometry of this field.
	 * @param scalar values of the function at the vertices (first entry of each vector).
	 * @param basedOn 0 for a vertex based gradient, 1 for an element based one.
	 */
	public boolean computeGradient(PgElementSet geom, PdVector[] scalar, int basedOn) {
		if (geom == null || scalar == null || scalar.length < geom.getNumVertices())
			return false;
		int dim = geom.getDimOfVertices();
		int ne = geom.getNumElements();
		int nv = geom.getNumVertices();
		PdVector[] v = geom.getVertices();
		jv.vecmath.PiVector[] el = geom.getElements();
		PdVector[] elGrad = new PdVector[ne];
		double[] elArea = new double[ne];
		PdVector e1 = new PdVector(dim), e2 = new PdVector(dim), g = new PdVector(dim);
		for (int e = 0; e < ne; e++) {
			elGrad[e] = new PdVector(dim);
			int[] ind = el[e].m_data;
			for (int k = 1; k + 1 < el[e].getSize(); k++) {
				int i0 = ind[0], i1 = ind[k], i2 = ind[k + 1];
				e1.sub(v[i1], v[i0]);
				e2.sub(v[i2], v[i0]);
				double a11 = e1.dot(e1), a12 = e1.dot(e2), a22 = e2.dot(e2);
				double det = a11 * a22 - a12 * a12;
				if (det <= 1.e-30 * (a11 * a22 + 1.e-300))
					continue;
				double f0 = scalar[i0].m_data[0];
				double d1 = scalar[i1].m_data[0] - f0, d2 = scalar[i2].m_data[0] - f0;
				// g = a e1 + b e2 with g.e1 = d1 and g.e2 = d2
				double a = (a22 * d1 - a12 * d2) / det, b = (a11 * d2 - a12 * d1) / det;
				g.blend(a, e1, b, e2);
				double area = .5 * Math.sqrt(det);
				elGrad[e].add(area, g);
				elArea[e] += area;
			}
			if (elArea[e] > 0.)
				elGrad[e].multScalar(1. / elArea[e]);
		}
		if (m_dim != dim)
			setDimOfVectors(dim);
		m_basedOn = basedOn == 1 ? 1 : 0;
		setGeometry(geom);
		if (m_basedOn == 1) {
			for (int e = 0; e < ne; e++)
				setVector(e, elGrad[e]);
		} else {
			double[] sum = new double[nv];
			for (int i = 0; i < nv; i++)
				m_vector[i].setConstant(0.);
			for (int e = 0; e < ne; e++)
				for (int k = 0; k < el[e].getSize(); k++) {
					int i = el[e].m_data[k];
					m_vector[i].add(elArea[e], elGrad[e]);
					sum[i] += elArea[e];
				}
			for (int i = 0; i < nv; i++)
				if (sum[i] > 0.)
					m_vector[i].multScalar(1. / sum[i]);
		}
		return true;
	}

	/** Scale every vector to length one; zero vectors stay zero. */
	public void normalize() {
		for (int i = 0; i < m_numVectors; i++)
			m_vector[i].normalize();
	}

	/** The vectors play the part of the vertices of a geometry. */
	public int getDimOfVertices() { return m_dim; }
	public PdVector getVertex(int ind) { return getVector(ind); }
	public boolean setVertex(int ind, PdVector vertex) { return setVector(ind, vertex); }
	/** Lower and upper corner of the box around all vectors, or null if there are none. */
	public PdVector[] getBounds() {
		if (m_numVectors == 0)
			return null;
		PdVector min = (PdVector) m_vector[0].clone(), max = (PdVector) m_vector[0].clone();
		for (int i = 1; i < m_numVectors; i++)
			for (int j = 0; j < m_dim; j++) {
				min.m_data[j] = Math.min(min.m_data[j], m_vector[i].m_data[j]);
				max.m_data[j] = Math.max(max.m_data[j], m_vector[i].m_data[j]);
			}
		return new PdVector[] {min, max};
	}

	/**
	 * Copy the vectors, their dimension and basis, the geometry and the visibility of another
	 * vector field; the name is kept.
	 */
	public void copy(PsObject object) {
		if (!(object instanceof PgVectorField) || object == this)
			return;
		PgVectorField vf = (PgVectorField) object;
		m_dim = vf.m_dim;
		m_basedOn = vf.m_basedOn;
		m_geometry = vf.m_geometry;
		m_bVisible = vf.m_bVisible;
		m_numVectors = vf.m_numVectors;
		m_vector = new PdVector[vf.m_vector.length];
		for (int i = 0; i < m_vector.length; i++)
			m_vector[i] = (PdVector) vf.m_vector[i].clone();
	}
	/** Deep copy of the vectors, attached to the same geometry. */
	public Object clone() {
		PgVectorField vf = (PgVectorField) super.clone();
		if (vf == null)
			return null;
		vf.m_vector = new PdVector[m_vector.length];
		for (int i = 0; i < m_vector.length; i++)
			vf.m_vector[i] = (PdVector) m_vector[i].clone();
		return vf;
	}
}
