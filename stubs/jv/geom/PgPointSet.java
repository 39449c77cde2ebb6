/* Stand-in for the core library's (jv.*) point set: vertices with colours, normals and textures; written from jvx's callers. */
package jv.geom;

import java.awt.Color;
import java.util.Vector;

import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PgJvxSrc;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;

/**
 * A set of vertices in a space of dimension m_dim, with optional normals, colours and textures per
 * vertex, and vector fields attached to the vertices (or, for element sets, to the elements).
 * Vertex tags: 1 marks a selected vertex, 2 a vertex to be removed (see removeMarkedVertices),
 * 14 a boundary vertex of an element set (see PgElementSet.markBoundary).
 */
public class PgPointSet extends PgGeometry {
	/** Tag of a selected vertex or element. */
	protected static final int TAG_SELECTED = 1;
	/** Tag of a vertex or element to be removed. */
	protected static final int TAG_DELETED = 2;
	/** Tag of a vertex on the boundary of an element set. */
	protected static final int TAG_BOUNDARY = 14;

	/** Dimension of the vertices. */
	protected int m_dim;
	protected int m_numVertices;
	/** Number of vertices the arrays are allocated for, at least m_numVertices. */
	protected int m_maxNumVertices;
	protected PdVector[] m_vertex = new PdVector[0];
	protected PdVector[] m_vertexNormal;
	protected Color[] m_vertexColor;
	protected PdVector[] m_vertexTexture;
	protected int m_dimOfTextures = 2;
	protected Color m_globalVertexColor = Color.black;
	protected double m_globalVertexSize = 2.;
	protected boolean m_bShowVertices = true;
	protected boolean m_bShowVertexColors;
	protected boolean m_bShowIndices;
	protected boolean m_bShowVertexLabels;
	protected boolean m_bShowVertexNormals;
	protected boolean m_bShowVertexTexture;
	protected boolean m_bShowVertexOutline = true;

	/** Vector fields attached to this geometry. */
	protected Vector m_vectorField = new Vector();
	protected PgVectorField m_selectedVectorField;
	protected Color m_globalVectorColor = Color.black;
	protected double m_globalVectorSize = 1.;
	protected boolean m_bShowVectorFields = true;
	protected boolean m_bShowSingleVectorField;
	protected boolean m_bShowVectorArrows;
	protected boolean m_bShowVectorColors;

	protected PgTexture m_texture;
	protected double m_transparency = .5;
	protected boolean m_bShowTransparency;
	protected Color m_specularColor = Color.white;

	public PgPointSet() {
		this(3);
	}
	public PgPointSet(int dim) {
		m_dim = dim;
		m_type = POINT_SET;
	}

	public int getDimOfVertices() { return m_dim; }
	/** Set the dimension of the vertices, keeping the leading coordinates. */
	public void setDimOfVertices(int dim) {
		if (dim == m_dim)
			return;
		m_dim = dim;
		for (int i = 0; i < m_vertex.length; i++)
			m_vertex[i].setSize(dim);
	}
	/** Dimension of the vectors of the geometry (normals, vector fields): that of the vertices. */
	public int getDimOfVectors() { return m_dim; }
	public int getNumVertices() { return m_numVertices; }
	public int getMaxNumVertices() { return m_maxNumVertices; }
	/**
	 * Allocate the vertices and their data for the given number of vertices, keeping the existing
	 * ones. If fewer than the current vertices, the number of vertices is reduced.
	 */
	public void setMaxNumVertices(int max) {
		if (max < 0)
			max = 0;
		m_vertex = resize(m_vertex, max, m_dim);
		m_vertexNormal = resize(m_vertexNormal, max, m_dim);
		m_vertexTexture = resize(m_vertexTexture, max, m_dimOfTextures);
		if (m_vertexColor != null && m_vertexColor.length != max) {
			Color[] c = new Color[max];
			System.arraycopy(m_vertexColor, 0, c, 0, Math.min(max, m_vertexColor.length));
			for (int i = m_vertexColor.length; i < max; i++)
				c[i] = m_globalVertexColor;
			m_vertexColor = c;
		}
		m_maxNumVertices = max;
		if (m_numVertices > max) {
			m_numVertices = max;
			fitVectorFields(0, m_numVertices);
		}
	}
	/** Set the number of vertices; new vertices are zero, the others are kept. */
	public void setNumVertices(int num) {
		if (num < 0)
			num = 0;
		if (num != m_maxNumVertices || m_vertex.length != num)
			setMaxNumVertices(num);
		m_numVertices = num;
		fitVectorFields(0, num);
	}
	/** Give the vector fields based on (0 vertices, 1 elements) one vector per vertex or element. */
	protected void fitVectorFields(int basedOn, int num) {
		for (int i = 0; i < m_vectorField.size(); i++) {
			PgVectorField vf = (PgVectorField) m_vectorField.get(i);
			if (vf.getBasedOn() == basedOn && vf.getNumVectors() != num)
				vf.setNumVectors(num);
		}
	}
	/** Copy of an array resized to num entries, new entries being zero vectors of the given dimension. */
	protected static PdVector[] resize(PdVector[] arr, int num, int dim) {
		if (arr == null || arr.length == num)
			return arr;
		PdVector[] res = new PdVector[num];
		System.arraycopy(arr, 0, res, 0, Math.min(num, arr.length));
		for (int i = arr.length; i < num; i++)
			res[i] = new PdVector(dim);
		return res;
	}
	public PdVector[] getVertices() { return m_vertex; }
	/** Set the vertices to copies of the given ones. */
	public void setVertices(PdVector[] vertex) {
		if (vertex == null)
			return;
		setNumVertices(vertex.length);
		for (int i = 0; i < vertex.length; i++)
			setVertex(i, vertex[i]);
	}
	public PdVector getVertex(int ind) {
		return ind >= 0 && ind < m_numVertices ? m_vertex[ind] : null;
	}
	/** Copy the coordinates into the vertex with the given index. */
	public boolean setVertex(int ind, PdVector vertex) {
		if (ind < 0 || ind >= m_numVertices || vertex == null)
			return false;
		if (m_vertex[ind].getSize() != m_dim)
			m_vertex[ind].setSize(m_dim);
		for (int i = 0; i < m_dim; i++)
			m_vertex[ind].m_data[i] = i < vertex.getSize() ? vertex.m_data[i] : 0.;
		m_vertex[ind].setName(vertex.getName());
		return true;
	}
	/** Set the coordinates of the vertex with the given index; missing coordinates become zero. */
	public boolean setVertex(int ind, double... coord) {
		if (ind < 0 || ind >= m_numVertices)
			return false;
		for (int i = 0; i < m_dim; i++)
			m_vertex[ind].m_data[i] = i < coord.length ? coord[i] : 0.;
		return true;
	}
	/** Append a vertex, return its index. */
	public int addVertex(PdVector vertex) {
		setNumVertices(m_numVertices + 1);
		setVertex(m_numVertices - 1, vertex);
		return m_numVertices - 1;
	}
	/** Remove the vertex with the given index and its data; the following vertices move down. */
	public boolean removeVertex(int ind) {
		if (ind < 0 || ind >= m_numVertices)
			return false;
		boolean[] keep = new boolean[m_numVertices];
		java.util.Arrays.fill(keep, true);
		keep[ind] = false;
		compactVertices(keep);
		return true;
	}
	/**
	 * Remove the vertices tagged with 2 and their data. Returns for each old vertex its new index,
	 * or -1 if it was removed.
	 */
	public int[] removeMarkedVertices() {
		boolean[] keep = new boolean[m_numVertices];
		for (int i = 0; i < m_numVertices; i++)
			keep[i] = !m_vertex[i].hasTag(TAG_DELETED);
		return compactVertices(keep);
	}
	/**
	 * Keep the vertices whose flag is set, with their normals, colours, textures and the vectors of
	 * vertex based vector fields, in their order. Returns the new index of each old vertex, -1 if removed.
	 */
	protected int[] compactVertices(boolean[] keep) {
		int n = m_numVertices;
		int[] map = new int[n];
		int k = 0;
		for (int i = 0; i < n; i++)
			map[i] = keep[i] ? k++ : -1;
		if (k == n)
			return map;
		PdVector[] vf[] = new PdVector[m_vectorField.size()][];
		for (int f = 0; f < vf.length; f++) {
			PgVectorField field = (PgVectorField) m_vectorField.get(f);
			if (field.getBasedOn() == 0)
				vf[f] = field.getVectors().clone();
		}
		for (int i = 0; i < n; i++) {
			int j = map[i];
			if (j < 0 || j == i)
				continue;
			PdVector h = m_vertex[j];
			m_vertex[j] = m_vertex[i];
			m_vertex[i] = h;
			if (m_vertexNormal != null) {
				h = m_vertexNormal[j];
				m_vertexNormal[j] = m_vertexNormal[i];
				m_vertexNormal[i] = h;
			}
			if (m_vertexTexture != null) {
				h = m_vertexTexture[j];
				m_vertexTexture[j] = m_vertexTexture[i];
				m_vertexTexture[i] = h;
			}
			if (m_vertexColor != null)
				m_vertexColor[j] = m_vertexColor[i];
		}
		setNumVertices(k);
		for (int f = 0; f < vf.length; f++) {
			if (vf[f] == null)
				continue;
			PgVectorField field = (PgVectorField) m_vectorField.get(f);
			field.setNumVectors(k);
			for (int i = 0; i < n && i < vf[f].length; i++)
				if (map[i] >= 0)
					field.setVector(map[i], vf[f][i]);
		}
		return map;
	}

	public void setTagVertex(int ind, int tag) { m_vertex[ind].setTag(tag); }
	public void clearTagVertex(int ind, int tag) { m_vertex[ind].clearTag(tag); }
	public boolean hasTagVertex(int ind, int tag) { return m_vertex[ind].hasTag(tag); }

	public Color[] getVertexColors() { return m_vertexColor; }
	public void setVertexColors(Color[] colors) {
		if (colors == null) {
			m_vertexColor = null;
			return;
		}
		assureVertexColors();
		System.arraycopy(colors, 0, m_vertexColor, 0, Math.min(colors.length, m_vertexColor.length));
	}
	public boolean hasVertexColors() { return m_vertexColor != null; }
	public void assureVertexColors() {
		if (m_vertexColor == null || m_vertexColor.length != m_vertex.length) {
			Color[] c = new Color[m_vertex.length];
			java.util.Arrays.fill(c, m_globalVertexColor);
			if (m_vertexColor != null)
				System.arraycopy(m_vertexColor, 0, c, 0, Math.min(c.length, m_vertexColor.length));
			m_vertexColor = c;
		}
	}
	public void removeVertexColors() { m_vertexColor = null; }
	public Color getVertexColor(int ind) { return m_vertexColor == null ? null : m_vertexColor[ind]; }
	public void setVertexColor(int ind, Color color) {
		assureVertexColors();
		m_vertexColor[ind] = color;
	}
	public Color getGlobalVertexColor() { return m_globalVertexColor; }
	public void setGlobalVertexColor(Color color) { m_globalVertexColor = color; }
	public double getGlobalVertexSize() { return m_globalVertexSize; }
	public void setGlobalVertexSize(double size) { m_globalVertexSize = size; }

	public PdVector[] getVertexNormals() { return m_vertexNormal; }
	public boolean hasVertexNormals() { return m_vertexNormal != null; }
	/** Set the vertex normals to copies of the given ones. */
	public void setVertexNormals(PdVector[] normals) {
		if (normals == null) {
			m_vertexNormal = null;
			return;
		}
		assureVertexNormals();
		for (int i = 0; i < normals.length && i < m_vertexNormal.length; i++)
			m_vertexNormal[i].copy(normals[i]);
	}
	public void assureVertexNormals() {
		if (m_vertexNormal == null || m_vertexNormal.length != m_vertex.length)
			m_vertexNormal = resize(m_vertexNormal == null ? new PdVector[0] : m_vertexNormal, m_vertex.length, m_dim);
	}
	public PdVector getVertexNormal(int ind) { return m_vertexNormal == null ? null : m_vertexNormal[ind]; }
	public void setVertexNormal(int ind, PdVector normal) {
		assureVertexNormals();
		m_vertexNormal[ind].copy(normal);
	}
	public void removeVertexNormals() { m_vertexNormal = null; }
	/**
	 * A point set has no structure that defines normals: the existing vertex normals are scaled to
	 * length one. Returns false if there are none.
	 */
	public boolean makeVertexNormals() {
		if (m_vertexNormal == null)
			return false;
		for (int i = 0; i < m_numVertices; i++)
			m_vertexNormal[i].normalize();
		return true;
	}

	public int getDimOfTextures() { return m_dimOfTextures; }
	public void setDimOfTextures(int dim) {
		m_dimOfTextures = dim;
		if (m_vertexTexture != null)
			for (PdVector t : m_vertexTexture)
				t.setSize(dim);
	}
	public PdVector[] getVertexTextures() { return m_vertexTexture; }
	public boolean hasVertexTextures() { return m_vertexTexture != null; }
	/** Set the vertex textures to copies of the given ones. */
	public void setVertexTextures(PdVector[] tex) {
		if (tex == null) {
			m_vertexTexture = null;
			return;
		}
		assureVertexTextures();
		for (int i = 0; i < tex.length && i < m_vertexTexture.length; i++)
			if (tex[i] != null)
				m_vertexTexture[i].copy(tex[i]);
	}
	public void assureVertexTextures() {
		if (m_vertexTexture == null || m_vertexTexture.length != m_vertex.length)
			m_vertexTexture = resize(m_vertexTexture == null ? new PdVector[0] : m_vertexTexture, m_vertex.length, m_dimOfTextures);
	}
	public PdVector getVertexTexture(int ind) { return m_vertexTexture == null ? null : m_vertexTexture[ind]; }
	public void setVertexTexture(int ind, PdVector tex) {
		assureVertexTextures();
		m_vertexTexture[ind].copy(tex);
	}
	public void removeVertexTextures() { m_vertexTexture = null; }
	/**
	 * Vertex textures from two coordinates of the vertices: texture coordinate 0 is coordinate
	 * axisU and texture coordinate 1 is coordinate axisV, both scaled from the bounding box to [0,1].
	 */
	public boolean makeVertexTextureFromBndBox(int axisU, int axisV) {
		PdVector[] b = getBounds();
		if (b == null || axisU >= m_dim || axisV >= m_dim)
			return false;
		assureVertexTextures();
		double du = b[1].m_data[axisU] - b[0].m_data[axisU], dv = b[1].m_data[axisV] - b[0].m_data[axisV];
		for (int i = 0; i < m_numVertices; i++) {
			PdVector t = m_vertexTexture[i];
			t.m_data[0] = du > 0. ? (m_vertex[i].m_data[axisU] - b[0].m_data[axisU]) / du : 0.;
			if (t.getSize() > 1)
				t.m_data[1] = dv > 0. ? (m_vertex[i].m_data[axisV] - b[0].m_data[axisV]) / dv : 0.;
		}
		return true;
	}
	public PgTexture getTexture() { return m_texture; }
	public void setTexture(PgTexture texture) { m_texture = texture; }

	/** Deep copy of an array of vectors. */
	protected static PdVector[] copy(PdVector[] arr) {
		if (arr == null)
			return null;
		PdVector[] res = new PdVector[arr.length];
		for (int i = 0; i < arr.length; i++)
			res[i] = arr[i] == null ? null : (PdVector) arr[i].clone();
		return res;
	}

	/** Lower and upper corner of the bounding box of the vertices, or null if there are none. */
	public PdVector[] getBounds() {
		if (m_numVertices == 0)
			return null;
		PdVector min = new PdVector(m_dim), max = new PdVector(m_dim);
		min.copy(m_vertex[0]);
		max.copy(m_vertex[0]);
		for (int i = 1; i < m_numVertices; i++)
			for (int j = 0; j < m_dim; j++) {
				min.m_data[j] = Math.min(min.m_data[j], m_vertex[i].m_data[j]);
				max.m_data[j] = Math.max(max.m_data[j], m_vertex[i].m_data[j]);
			}
		return new PdVector[] {min, max};
	}
	/**
	 * Bounding box in the ambient space: of the vertices mapped by the model matrix if there is one,
	 * else of the vertices. Null if there are no vertices.
	 */
	public PdVector[] getAmbientBounds() {
		if (m_modelMatrix == null || m_numVertices == 0)
			return getBounds();
		PdVector v = new PdVector(m_dim);
		PdVector min = null, max = null;
		for (int i = 0; i < m_numVertices; i++) {
			v.leftMultAffin(m_modelMatrix, m_vertex[i], true);
			if (min == null) {
				min = (PdVector) v.clone();
				max = (PdVector) v.clone();
			} else
				for (int j = 0; j < v.getSize(); j++) {
					min.m_data[j] = Math.min(min.m_data[j], v.m_data[j]);
					max.m_data[j] = Math.max(max.m_data[j], v.m_data[j]);
				}
		}
		return new PdVector[] {min, max};
	}
	/** Center of the bounding box. */
	public PdVector getCenter() {
		PdVector[] b = getBounds();
		PdVector c = new PdVector(m_dim);
		if (b != null)
			for (int j = 0; j < m_dim; j++)
				c.m_data[j] = .5 * (b[0].m_data[j] + b[1].m_data[j]);
		return c;
	}
	/** Average of the vertices. */
	public PdVector getCenterOfGravity() {
		PdVector c = new PdVector(m_dim);
		for (int i = 0; i < m_numVertices; i++)
			for (int j = 0; j < m_dim; j++)
				c.m_data[j] += m_vertex[i].m_data[j];
		if (m_numVertices > 0)
			c.multScalar(1. / m_numVertices);
		return c;
	}
	/** Add the vector to every vertex. */
	public void translate(PdVector vec) {
		int n = Math.min(m_dim, vec.getSize());
		for (int i = 0; i < m_numVertices; i++)
			for (int j = 0; j < n; j++)
				m_vertex[i].m_data[j] += vec.m_data[j];
	}
	/**
	 * Map the vertices by the model matrix (homogeneous, of size dim+1) and the vertex normals by its
	 * linear part; the model matrix itself is kept.
	 */
	public void applyModelingMatrix() {
		PdMatrix m = m_modelMatrix;
		if (m == null || m.getISize() != m_dim + 1)
			return;
		for (int i = 0; i < m_numVertices; i++)
			m_vertex[i].leftMultAffin(m, m_vertex[i], true);
		if (m_vertexNormal != null)
			for (int i = 0; i < m_numVertices; i++) {
				m_vertexNormal[i].leftMultAffin(m, m_vertexNormal[i], false);
				m_vertexNormal[i].normalize();
			}
	}
	/**
	 * Set the vertices to the weighted sum of the vertices of two point sets of the same size:
	 * w1*geom1 + w2*geom2. False if they do not fit.
	 */
	public boolean blend(double w1, PgGeometry geom1, double w2, PgGeometry geom2) {
		if (!(geom1 instanceof PgPointSet) || !(geom2 instanceof PgPointSet))
			return false;
		PgPointSet p1 = (PgPointSet) geom1, p2 = (PgPointSet) geom2;
		int n = p1.getNumVertices();
		if (p2.getNumVertices() != n)
			return false;
		if (m_numVertices != n)
			setNumVertices(n);
		PdVector v = new PdVector(m_dim);
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < m_dim; j++) {
				double a = j < p1.m_vertex[i].getSize() ? p1.m_vertex[i].m_data[j] : 0.;
				double b = j < p2.m_vertex[i].getSize() ? p2.m_vertex[i].m_data[j] : 0.;
				v.m_data[j] = w1 * a + w2 * b;
			}
			setVertex(i, v);
		}
		return true;
	}
	/**
	 * Append the vertices of another point set with their normals, colours and textures where both
	 * have them, and the vectors of vertex based vector fields at the same index.
	 */
	public boolean merge(PgGeometryIf geom) {
		if (!(geom instanceof PgPointSet) || geom == this)
			return false;
		PgPointSet src = (PgPointSet) geom;
		int n1 = m_numVertices, n2 = src.m_numVertices;
		setNumVertices(n1 + n2);
		for (int i = 0; i < n2; i++)
			setVertex(n1 + i, src.m_vertex[i]);
		if (m_vertexNormal != null && src.m_vertexNormal != null)
			for (int i = 0; i < n2; i++)
				m_vertexNormal[n1 + i].copy(src.m_vertexNormal[i]);
		if (m_vertexTexture != null && src.m_vertexTexture != null)
			for (int i = 0; i < n2; i++)
				m_vertexTexture[n1 + i].copy(src.m_vertexTexture[i]);
		if (m_vertexColor != null || src.m_vertexColor != null) {
			assureVertexColors();
			for (int i = 0; i < n2; i++)
				m_vertexColor[n1 + i] = src.m_vertexColor != null ? src.m_vertexColor[i] : src.m_globalVertexColor;
		}
		for (int f = 0; f < m_vectorField.size() && f < src.m_vectorField.size(); f++) {
			PgVectorField vf = (PgVectorField) m_vectorField.get(f), sf = (PgVectorField) src.m_vectorField.get(f);
			if (vf.getBasedOn() != 0 || sf.getBasedOn() != 0)
				continue;
			for (int i = 0; i < n2 && i < sf.getNumVectors(); i++)
				vf.setVector(n1 + i, sf.getVector(i));
		}
		return true;
	}

	/** Add a vector field, attach it to this geometry if it has none, select it and return its index. */
	public int addVectorField(PgVectorField vf) {
		if (vf == null)
			return -1;
		int ind = m_vectorField.indexOf(vf);
		if (ind < 0) {
			m_vectorField.add(vf);
			ind = m_vectorField.size() - 1;
		}
		if (vf.getGeometry() == null)
			vf.setGeometry(this);
		m_selectedVectorField = vf;
		return ind;
	}
	/** Remove the vector field; false if it is not attached to this geometry. */
	public boolean removeVectorField(PgVectorField vf) {
		if (!m_vectorField.remove(vf))
			return false;
		if (m_selectedVectorField == vf)
			m_selectedVectorField = m_vectorField.isEmpty() ? null : (PgVectorField) m_vectorField.lastElement();
		return true;
	}
	public void removeAllVectorFields() {
		m_vectorField.clear();
		m_selectedVectorField = null;
	}
	public int getNumVectorFields() { return m_vectorField.size(); }
	public PgVectorField getVectorField(int ind) {
		return ind >= 0 && ind < m_vectorField.size() ? (PgVectorField) m_vectorField.get(ind) : null;
	}
	/** The first vector field with the given name, or null. */
	public PgVectorField getVectorField(String name) {
		for (int i = 0; i < m_vectorField.size(); i++) {
			PgVectorField vf = (PgVectorField) m_vectorField.get(i);
			if (name == null ? vf.getName() == null : name.equals(vf.getName()))
				return vf;
		}
		return null;
	}
	public int getIndexOfVectorField(PgVectorField vf) { return m_vectorField.indexOf(vf); }
	public PgVectorField getSelectedVectorField() { return m_selectedVectorField; }
	/** Select one of the vector fields of this geometry; null clears the selection. */
	public void selectVectorField(PgVectorField vf) {
		if (vf == null || m_vectorField.contains(vf))
			m_selectedVectorField = vf;
	}
	public Color getGlobalVectorColor() { return m_globalVectorColor; }
	public void setGlobalVectorColor(Color color) { m_globalVectorColor = color; }
	public double getGlobalVectorSize() { return m_globalVectorSize; }
	public void setGlobalVectorSize(double size) { m_globalVectorSize = size; }
	public boolean isShowingVectorFields() { return m_bShowVectorFields; }
	public void showVectorFields(boolean flag) { m_bShowVectorFields = flag; }
	/** Whether only the selected vector field is shown. */
	public boolean isShowingSingleVectorField() { return m_bShowSingleVectorField; }
	public void showSingleVectorField(boolean flag) { m_bShowSingleVectorField = flag; }
	public boolean isShowingVectorArrows() { return m_bShowVectorArrows; }
	public void showVectorArrows(boolean flag) { m_bShowVectorArrows = flag; }
	public boolean isShowingVectorColors() { return m_bShowVectorColors; }
	public void showVectorColors(boolean flag) { m_bShowVectorColors = flag; }

	public double getTransparency() { return m_transparency; }
	public void setTransparency(double transparency) { m_transparency = transparency; }
	public boolean isShowingTransparency() { return m_bShowTransparency; }
	public void showTransparency(boolean flag) { m_bShowTransparency = flag; }
	public Color getSpecularColor() { return m_specularColor; }
	public void setSpecularColor(Color color) { m_specularColor = color; }

	public boolean isShowingVertices() { return m_bShowVertices; }
	public void showVertices(boolean flag) { m_bShowVertices = flag; }
	public boolean isShowingVertexColors() { return m_bShowVertexColors; }
	public void showVertexColors(boolean flag) { m_bShowVertexColors = flag; }
	public boolean isShowingIndices() { return m_bShowIndices; }
	public void showIndices(boolean flag) { m_bShowIndices = flag; }
	public boolean isShowingVertexLabels() { return m_bShowVertexLabels; }
	public void showVertexLabels(boolean flag) { m_bShowVertexLabels = flag; }
	public boolean isShowingVertexNormals() { return m_bShowVertexNormals; }
	public void showVertexNormals(boolean flag) { m_bShowVertexNormals = flag; }
	public boolean isShowingVertexTexture() { return m_bShowVertexTexture; }
	public void showVertexTexture(boolean flag) { m_bShowVertexTexture = flag; }
	public boolean isShowingVertexOutline() { return m_bShowVertexOutline; }
	public void showVertexOutline(boolean flag) { m_bShowVertexOutline = flag; }

	/** The data of this geometry in the form loaders read and write. */
	public PgJvxSrc getJvx() {
		PgJvxSrc src = new PgJvxSrc();
		src.setGeometry(this);
		return src;
	}

	/** Copy vertices and their data of another point set; vector fields are copied too. */
	public void copy(PsObject object) {
		super.copy(object);
		if (!(object instanceof PgPointSet) || object == this)
			return;
		PgPointSet ps = (PgPointSet) object;
		m_dim = ps.m_dim;
		m_numVertices = ps.m_numVertices;
		m_maxNumVertices = ps.m_maxNumVertices;
		if (ps.m_bEnabledInstanceSharing) {
			m_vertex = ps.m_vertex;
			m_vertexNormal = ps.m_vertexNormal;
			m_vertexTexture = ps.m_vertexTexture;
			m_vertexColor = ps.m_vertexColor;
		} else {
			m_vertex = copy(ps.m_vertex);
			m_vertexNormal = copy(ps.m_vertexNormal);
			m_vertexTexture = copy(ps.m_vertexTexture);
			m_vertexColor = ps.m_vertexColor == null ? null : ps.m_vertexColor.clone();
		}
		m_dimOfTextures = ps.m_dimOfTextures;
		m_globalVertexColor = ps.m_globalVertexColor;
		m_globalVertexSize = ps.m_globalVertexSize;
		m_bShowVertices = ps.m_bShowVertices;
		m_bShowVertexColors = ps.m_bShowVertexColors;
		m_bShowVertexNormals = ps.m_bShowVertexNormals;
		m_bShowVertexTexture = ps.m_bShowVertexTexture;
		m_texture = ps.m_texture;
		m_transparency = ps.m_transparency;
		m_bShowTransparency = ps.m_bShowTransparency;
		m_globalVectorColor = ps.m_globalVectorColor;
		m_globalVectorSize = ps.m_globalVectorSize;
		// vector fields: the fields of this geometry take the vectors of the fields at the same index
		Vector fields = new Vector();
		m_selectedVectorField = null;
		for (int i = 0; i < ps.m_vectorField.size(); i++) {
			PgVectorField src = (PgVectorField) ps.m_vectorField.get(i);
			PgVectorField vf;
			if (i < m_vectorField.size()) {
				vf = (PgVectorField) m_vectorField.get(i);
				vf.copy(src);
			} else {
				vf = (PgVectorField) src.clone();
				vf.setName(src.getName());
			}
			vf.setGeometry(this);
			fields.add(vf);
			if (src == ps.m_selectedVectorField)
				m_selectedVectorField = vf;
		}
		m_vectorField = fields;
	}
	/** Deep copy; vector fields are cloned and attached to the copy. */
	public Object clone() {
		PgPointSet ps = (PgPointSet) super.clone();
		if (ps == null)
			return null;
		ps.m_vertex = copy(m_vertex);
		ps.m_vertexNormal = copy(m_vertexNormal);
		ps.m_vertexTexture = copy(m_vertexTexture);
		ps.m_vertexColor = m_vertexColor == null ? null : m_vertexColor.clone();
		ps.m_vectorField = new Vector();
		ps.m_selectedVectorField = null;
		for (int i = 0; i < m_vectorField.size(); i++) {
			PgVectorField src = (PgVectorField) m_vectorField.get(i);
			PgVectorField vf = (PgVectorField) src.clone();
			vf.setGeometry(ps);
			ps.m_vectorField.add(vf);
			if (src == m_selectedVectorField)
				ps.m_selectedVectorField = vf;
		}
		return ps;
	}
}
