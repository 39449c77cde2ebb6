/* Stand-in for the core library's (jv.*) boundary constraint of a boundary polygon; written from jvx's callers. */
package jv.geom;

import java.util.BitSet;

import jv.object.PsObject;
import jv.vecmath.PdVector;

/**
 * Shape to which the vertices of a boundary polygon are held while a surface is minimized.
 * The shape is a set of bits, e.g. 3 fixed points, 4 straight line along m_dir, 5 plane with normal
 * m_dir, 6 thread, 11 line, 12 arc, 13 all coordinates fixed.
 * m_start and m_end are the end points of the boundary; m_startDir and m_endDir, when not null,
 * are the directions in which the end points may move; m_vec1 and m_vec2 are extra points of the shape.
 */
public class PgBndConstraint extends PsObject {
	protected BitSet m_shape = new BitSet();
	/** First point of the boundary. */
	public PdVector m_start;
	/** Last point of the boundary. */
	public PdVector m_end;
	/** Direction of a line, or normal of a plane. */
	public PdVector m_dir;
	/** Direction of movement of the first point, or null. */
	public PdVector m_startDir;
	/** Direction of movement of the last point, or null. */
	public PdVector m_endDir;
	/** Extra points of the shape, or null. */
	public PdVector m_vec1, m_vec2;

	/** Constraint in a space of the given dimension, without a shape yet. */
	public PgBndConstraint(int dim) {
		m_start = new PdVector(dim);
		m_end = new PdVector(dim);
		m_dir = new PdVector(dim);
	}

	/** Whether the constraint has the shape with the given bit. */
	public boolean hasShape(int shape) { return shape >= 0 && m_shape.get(shape); }
	/** Add the shape with the given bit. */
	public void setShape(int shape) {
		if (shape >= 0)
			m_shape.set(shape);
	}
	/** Set the shape to a copy of the given bits. */
	public void setShape(BitSet shape) {
		m_shape = shape == null ? new BitSet() : (BitSet) shape.clone();
	}

	/** Deep copy. */
	public Object clone() {
		PgBndConstraint c = (PgBndConstraint) super.clone();
		c.m_shape = (BitSet) m_shape.clone();
		c.m_start = copy(m_start);
		c.m_end = copy(m_end);
		c.m_dir = copy(m_dir);
		c.m_startDir = copy(m_startDir);
		c.m_endDir = copy(m_endDir);
		c.m_vec1 = copy(m_vec1);
		c.m_vec2 = copy(m_vec2);
		return c;
	}
	private static PdVector copy(PdVector v) {
		return v == null ? null : (PdVector) v.clone();
	}
}
