/* Stand-in for the core library's (jv.*) edge star: an edge of an element set with the elements around it; written from jvx's callers. */
package jv.geom;

import jv.vecmath.PiVector;

/**
 * An edge of an element set: its two vertex indices are the entries of this vector.
 * The star lists the elements that contain the edge and, for each of them, the local index k
 * of the edge in that element: the edge joins the element's vertices k+1 and k+2 (modulo its size),
 * so that neighbour k of the element lies across it.
 */
public class PgEdgeStar extends PiVector {
	/** Elements containing the edge. */
	protected int[] m_elementInd = new int[0];
	/** Local index of the edge in each element of m_elementInd. */
	protected int[] m_neighbourLocInd = new int[0];

	public PgEdgeStar() {
		super(2);
	}
	/** Edge from vertex v0 to vertex v1, without elements yet. */
	public PgEdgeStar(int v0, int v1) {
		super(v0, v1);
	}

	/** Index of the first (0) or second (1) vertex of the edge. */
	public int getVertexInd(int ind) { return m_data[ind]; }
	/** Set the index of the first (0) or second (1) vertex of the edge. */
	public void setVertexInd(int ind, int vertex) { m_data[ind] = vertex; }

	/** Number of elements containing the edge: 1 on the boundary, 2 inside a manifold. */
	public int getValence() { return m_elementInd.length; }
	/** Elements containing the edge, or null if there are none. */
	public int[] getElementInd() { return m_elementInd.length == 0 ? null : m_elementInd; }
	/** Element number ind of the star. */
	public int getElementInd(int ind) { return m_elementInd[ind]; }
	/** Local indices of the edge in the elements of the star; changes go into the star. */
	public int[] getNeighbourLocInd() { return m_neighbourLocInd; }
	/** Local index of the edge in element number ind of the star. */
	public int getNeighbourLocInd(int ind) { return m_neighbourLocInd[ind]; }
	/** Add an element containing the edge, with the local index of the edge in it. */
	public void addElement(int elementInd, int neighbourLocInd) {
		int n = m_elementInd.length;
		m_elementInd = java.util.Arrays.copyOf(m_elementInd, n + 1);
		m_neighbourLocInd = java.util.Arrays.copyOf(m_neighbourLocInd, n + 1);
		m_elementInd[n] = elementInd;
		m_neighbourLocInd[n] = neighbourLocInd;
	}

	public Object clone() {
		PgEdgeStar e = (PgEdgeStar) super.clone();
		e.m_elementInd = m_elementInd.clone();
		e.m_neighbourLocInd = m_neighbourLocInd.clone();
		return e;
	}
}
