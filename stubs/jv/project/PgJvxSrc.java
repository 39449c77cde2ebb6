/* Stand-in for the core library's (jv.*) carrier of geometry data between loaders and geometries; written from jvx's callers. */
package jv.project;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.object.PsObject;
import jv.vecmath.PiVector;

/**
 * Geometry data of any type, as loaders read and write it: the vertices and elements of an element set
 * together with the polygons of a polygon set. The type tells which geometry it describes.
 */
public class PgJvxSrc extends PgElementSet {
	private PgPolygonSet m_polygons = new PgPolygonSet();
	/** Number of vertices of new polygons, -1 if they differ. */
	private int m_dimOfPolygons = -1;
	/** Angle in radians below which the edge between two faces is drawn smooth. */
	private double m_creaseAngle;
	/** Name of the image file of the texture, or null. */
	private String m_textureImageName;
	/** Shininess of the material, in [0,1]. */
	private double m_shininess;
	private boolean m_bShowSmoothLighting;
	/** True while the arrays given to the setters may be kept by reference. */
	private boolean m_bInstanceSharing;

	public PgJvxSrc() {
		super(3);
		m_type = 0;
	}

	public int getNumPolygons() { return m_polygons.getNumPolygons(); }
	/** Set the number of polygons; new polygons have the number of vertices set by setDimOfPolygons. */
	public void setNumPolygons(int num) {
		int old = m_polygons.getNumPolygons();
		m_polygons.setNumPolygons(num);
		if (m_dimOfPolygons > 0)
			for (int i = old; i < num; i++)
				m_polygons.getPolygons()[i].setSize(m_dimOfPolygons);
	}
	/** Number of vertices of each polygon, -1 if they differ. */
	public int getDimOfPolygons() { return m_dimOfPolygons; }
	/** Set the number of vertices of each polygon, also of the existing ones. */
	public void setDimOfPolygons(int dim) {
		m_dimOfPolygons = dim;
		if (dim > 0)
			for (int i = 0; i < m_polygons.getNumPolygons(); i++)
				m_polygons.getPolygons()[i].setSize(dim);
	}
	public PiVector[] getPolygons() { return m_polygons.getPolygons(); }
	public void setPolygons(PiVector[] polygons) { m_polygons.setPolygons(polygons); }
	public void showPolygons(boolean flag) { m_polygons.showPolygons(flag); }
	public boolean isShowingPolygons() { return m_polygons.isShowingPolygons(); }

	public Color[] getPolygonColors() { return m_polygons.getPolygonColors(); }
	public void setPolygonColors(Color[] colors) { m_polygons.setPolygonColors(colors); }
	/** Allocate polygon colours, one per polygon, where missing. */
	public void assurePolygonColors() { m_polygons.assurePolygonColors(); }
	public Color getGlobalPolygonColor() { return m_polygons.getGlobalPolygonColor(); }
	public void setGlobalPolygonColor(Color color) { m_polygons.setGlobalPolygonColor(color); }
	public boolean isShowingPolygonColors() { return m_polygons.isShowingPolygonColors(); }
	public void showPolygonColors(boolean flag) { m_polygons.showPolygonColors(flag); }

	public double getCreaseAngle() { return m_creaseAngle; }
	public void setCreaseAngle(double angle) { m_creaseAngle = angle; }
	public String getTextureImageName() { return m_textureImageName; }
	public void setTextureImageName(String name) { m_textureImageName = name; }
	public double getShininess() { return m_shininess; }
	public void setShininess(double shininess) { m_shininess = shininess; }
	public boolean isShowingSmoothLighting() { return m_bShowSmoothLighting; }
	public void showSmoothLighting(boolean flag) { m_bShowSmoothLighting = flag; }
	/** While enabled, loaders may hand over their arrays without a copy being needed. */
	public void setEnabledInstanceSharing(boolean flag) { m_bInstanceSharing = flag; }
	public boolean isEnabledInstanceSharing() { return m_bInstanceSharing; }

	/** Copy the data of a geometry of any type; a polygon becomes the only polygon. */
	public void setGeometry(PgGeometry geom) {
		copy(geom);
		if (geom instanceof PgPolygonSet)
			m_polygons.copy(geom);
		else if (geom instanceof PgPolygon)
			m_polygons.copy(PgPolygonSet.convert((PgPolygon) geom));
		else
			m_polygons = new PgPolygonSet();
	}
	/** Copy the data of another source, or of a geometry, into this one. */
	public void copy(PsObject object) {
		super.copy(object);
		if (!(object instanceof PgJvxSrc))
			return;
		PgJvxSrc src = (PgJvxSrc) object;
		m_polygons = (PgPolygonSet) src.m_polygons.clone();
		m_dimOfPolygons = src.m_dimOfPolygons;
		m_creaseAngle = src.m_creaseAngle;
		m_textureImageName = src.m_textureImageName;
		m_shininess = src.m_shininess;
		m_bShowSmoothLighting = src.m_bShowSmoothLighting;
	}
	public Object clone() {
		PgJvxSrc src = (PgJvxSrc) super.clone();
		if (src != null)
			src.m_polygons = (PgPolygonSet) m_polygons.clone();
		return src;
	}
	/** The geometry of this type with this data: point set, polygon, polygon set or element set. */
	public PgGeometry toGeometry() {
		PgPointSet geom;
		switch (m_type) {
		case POINT_SET: geom = new PgPointSet(m_dim); break;
		case POLYGON: geom = new PgPolygon(m_dim); break;
		case POLYGON_SET: geom = new PgPolygonSet(m_dim); break;
		default: geom = new PgElementSet(m_dim);
		}
		geom.copy(this);
		if (geom instanceof PgPolygonSet) {
			PgPolygonSet ps = (PgPolygonSet) geom;
			ps.setPolygons(getPolygons());
			ps.setNumPolygons(getNumPolygons());
			ps.setPolygonColors(getPolygonColors());
			ps.setGlobalPolygonColor(getGlobalPolygonColor());
			ps.showPolygonColors(isShowingPolygonColors());
			ps.showPolygons(isShowingPolygons());
		}
		if (geom instanceof PgElementSet) {
			geom.setType(ELEMENT_SET);
			((PgElementSet) geom).assureDimOfElements();
		}
		return geom;
	}
}
