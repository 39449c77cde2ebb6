/* Stand-in for the core library's (jv.*) base of all geometries; written from jvx's callers. */
package jv.project;

import java.util.Enumeration;
import java.util.Vector;

import jv.object.PsObject;
import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsGeometryInfo;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Base of all geometries: name, title, type, visibility, the displays that show it,
 * a model matrix, author and geometry information. The type is one of
 * 30 point set, 31 polygon, 32 polygon set, 33 element set.
 */
public abstract class PgGeometry extends PsObject implements PgGeometryIf {
	public static final int POINT_SET = 30;
	public static final int POLYGON = 31;
	public static final int POLYGON_SET = 32;
	public static final int ELEMENT_SET = 33;

	protected int m_type;
	protected String m_title;
	protected boolean m_bVisible = true;
	protected boolean m_bShowName;
	protected PdMatrix m_modelMatrix;
	protected PsAuthorInfo m_authorInfo;
	protected PsGeometryInfo m_geometryInfo;
	/** Displays that show this geometry. */
	protected Vector m_displayList = new Vector();
	/** If enabled, copies share the data arrays of this geometry instead of duplicating them. */
	protected boolean m_bEnabledInstanceSharing;

	public int getType() { return m_type; }
	public void setType(int type) { m_type = type; }
	public String getTitle() { return m_title; }
	public void setTitle(String title) { m_title = title; }
	public boolean isVisible() { return m_bVisible; }
	public void setVisible(boolean flag) { m_bVisible = flag; }
	public void showName(boolean flag) { m_bShowName = flag; }
	public boolean isShowingName() { return m_bShowName; }

	public PsAuthorInfo getAuthorInfo() { return m_authorInfo; }
	public void setAuthorInfo(PsAuthorInfo info) { m_authorInfo = info; }
	public PsGeometryInfo getGeometryInfo() { return m_geometryInfo; }
	public void setGeometryInfo(PsGeometryInfo info) { m_geometryInfo = info; }

	public PdMatrix getModelMatrix() { return m_modelMatrix; }
	public void setModelMatrix(PdMatrix matrix) { m_modelMatrix = matrix; }
	public boolean hasModelMatrix() { return m_modelMatrix != null; }

	/** Called by a display when the geometry is added to it. */
	public void addDisplay(PvDisplayIf display) {
		if (!m_displayList.contains(display))
			m_displayList.add(display);
	}
	/** Called by a display when the geometry is removed from it. */
	public void removeDisplay(PvDisplayIf display) { m_displayList.remove(display); }
	public boolean hasDisplay(PvDisplayIf display) { return m_displayList.contains(display); }
	/** Enumeration of the displays that show this geometry. */
	public Enumeration getDisplays() { return ((Vector) m_displayList.clone()).elements(); }
	/** The list of the displays that show this geometry, itself. */
	public Vector getDisplayList() { return m_displayList; }

	/** If enabled, copies share the data arrays of this geometry instead of duplicating them. */
	public boolean isEnabledInstanceSharing() { return m_bEnabledInstanceSharing; }
	public void setEnabledInstanceSharing(boolean flag) { m_bEnabledInstanceSharing = flag; }

	/** Copy the data of another geometry into this one; the displays stay. */
	public void copy(PsObject object) {
		super.copy(object);
		if (!(object instanceof PgGeometry))
			return;
		PgGeometry geom = (PgGeometry) object;
		m_title = geom.m_title;
		m_type = geom.m_type;
		m_bVisible = geom.m_bVisible;
		m_bShowName = geom.m_bShowName;
		m_modelMatrix = geom.m_modelMatrix == null ? null : (PdMatrix) geom.m_modelMatrix.clone();
	}
	/** Deep copy, not shown in any display. */
	public Object clone() {
		PgGeometry geom = (PgGeometry) super.clone();
		geom.m_displayList = new Vector();
		if (m_modelMatrix != null)
			geom.m_modelMatrix = (PdMatrix) m_modelMatrix.clone();
		return geom;
	}

	/** Append the data of another geometry; false if it cannot be merged into this one. */
	public boolean merge(PgGeometryIf geom) { return false; }

	/** An update of the geometry itself also repaints the displays that show it. */
	public boolean update(Object event) {
		boolean res = super.update(event);
		if (res)
			for (Object disp : m_displayList.toArray())
				((PvDisplayIf) disp).update(this);
		return res;
	}

	public abstract int getDimOfVertices();
	public abstract PdVector getVertex(int ind);
	public abstract boolean setVertex(int ind, PdVector vertex);
	/** Lower and upper corner of the bounding box, or null if empty. */
	public abstract PdVector[] getBounds();
	/** Length of the diagonal of the bounding box. */
	public double getDiameter() {
		PdVector[] b = getBounds();
		if (b == null)
			return 0.;
		double s = 0.;
		for (int i = 0; i < b[0].getSize(); i++)
			s += (b[1].m_data[i] - b[0].m_data[i]) * (b[1].m_data[i] - b[0].m_data[i]);
		return Math.sqrt(s);
	}

	/** Dimension of the cells: 0 for points, 1 for polygons, 2 for element sets. */
	public int getDimOfSimplex() {
		switch (m_type) {
		case POLYGON:
		case POLYGON_SET: return 1;
		case ELEMENT_SET: return 2;
		default: return 0;
		}
	}
	/** Element with the given index; a geometry without elements has none. */
	public PiVector getElement(int ind) { return null; }
	/**
	 * Centroid of the vertices with the given indices, stored in center (allocated if null)
	 * and returned.
	 */
	public static PdVector getCenterOfElement(PdVector center, PdVector[] vertex, int[] ind) {
		int dim = ind.length > 0 ? vertex[ind[0]].getSize() : (center == null ? 0 : center.getSize());
		if (center == null)
			center = new PdVector(dim);
		else if (center.getSize() != dim)
			center.setSize(dim);
		double[] c = new double[dim];
		for (int k : ind)
			for (int j = 0; j < dim; j++)
				c[j] += vertex[k].m_data[j];
		for (int j = 0; j < dim && ind.length > 0; j++)
			center.m_data[j] = c[j] / ind.length;
		return center;
	}
}
