/* Stand-in for the core library's (jv.*) pick event of a display; written from jvx's callers. */
package jv.project;

import jv.vecmath.PdBary;
import jv.vecmath.PdVector;

/** What lies under the pointer: geometry, element, vertex, position and barycentric coordinates. */
public class PvPickEvent {
	protected PgGeometryIf m_geom;
	protected int m_elementInd = -1;
	protected int m_vertexInd = -1;
	protected PdVector m_vertex;
	protected PdVector m_normal;
	protected PdBary m_bary;

	public PvPickEvent(PgGeometryIf geom, int elementInd, int vertexInd, PdVector vertex, PdBary bary, PdVector normal) {
		m_geom = geom;
		m_elementInd = elementInd;
		m_vertexInd = vertexInd;
		m_vertex = vertex;
		m_bary = bary;
		m_normal = normal;
	}
	public PgGeometryIf getGeometry() { return m_geom; }
	/** Index of the picked element, -1 if none. */
	public int getElementInd() { return m_elementInd; }
	/** Index of the picked vertex, -1 if none. */
	public int getVertexInd() { return m_vertexInd; }
	/** Picked position in space. */
	public PdVector getVertex() { return m_vertex; }
	public PdVector getNormal() { return m_normal; }
	/** Barycentric coordinates of the picked position in the picked element. */
	public PdBary getBary() { return m_bary; }
}
