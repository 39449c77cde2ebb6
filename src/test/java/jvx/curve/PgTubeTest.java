/*
 * Checks the tube mesh built around a sampled helix, a set of two straight polygons and the
 * boundary edges of single faces. lineDist measures a tube vertex's distance from the infinite
 * line through two curve points. The tests compare each measured distance with the tube's
 * thickness, and they check how the vertex and element counts follow from the number of curve
 * points and the ring size discr.
 */
package jvx.curve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/** Tubes around polygons, polygon sets and the edges of element sets. */
public class PgTubeTest {
	/** Distance of p from the line through a and b. */
	static double lineDist(PdVector p, PdVector a, PdVector b) {
		PdVector dir = PdVector.subNew(b, a);
		// The cross product's length is the area of the parallelogram on p - a and dir; dividing
		// by the base length gives its height. For example, p = (0,1,0), a = 0 and b = (2,0,0)
		// give |(0,0,-2)| / 2 = 1. a and b must differ.
		return PdVector.crossNew(PdVector.subNew(p, a), dir).length() / dir.length();
	}
	/**
	 * Each ring of discr tube vertices around a curve vertex lies at the radius from the lines of the
	 * curve edges at that vertex (rings at inner vertices are mitres).
	 */
	static void assertRings(PgTube tube, PdVector[] curve, int discr, double radius) {
		for (int i = 0; i < curve.length; i++)
			for (int j = 0; j < discr; j++) {
				PdVector v = tube.getVertex(i * discr + j);
				// The end rings have only one edge: the first ring is checked against the edge
				// after it and the last against the edge before it, while inner rings are checked
				// against both.
				if (i > 0)
					assertEquals(radius, lineDist(v, curve[i - 1], curve[i]), 1e-9);
				if (i < curve.length - 1)
					assertEquals(radius, lineDist(v, curve[i], curve[i + 1]), 1e-9);
			}
	}

	@Test
	public void tubeAroundHelixFollowsRadius() {
		PgParmCurve helix = new PgParmCurve(3);
		helix.m_function.setExpression(0, "cos(u)");
		helix.m_function.setExpression(1, "sin(u)");
		helix.m_numPoints.setValue(40);
		helix.m_numPoints.update(helix.m_numPoints);
		PgTube tube = new PgTube(3);
		tube.setPolygon(helix);
		assertNotNull(tube.newInspector("_CP"));
		int discr = tube.getDiscr().getValue();
		// There are 40 rings of discr vertices, and each of the 39 curve edges between them adds
		// discr elements.
		assertEquals(40 * discr, tube.getNumVertices());
		assertEquals(39 * discr, tube.getNumElements());
		assertRings(tube, helix.getVertices(), discr, tube.getThickness().getValue());

		tube.getThickness().setValue(0.25);
		tube.getThickness().update(tube.getThickness());
		assertRings(tube, helix.getVertices(), discr, 0.25);
		// the polygon changes: the tube follows
		helix.m_numPoints.setValue(20);
		helix.m_numPoints.update(helix.m_numPoints);
		assertEquals(20 * discr, tube.getNumVertices());
		assertRings(tube, helix.getVertices(), discr, 0.25);
	}

	@Test
	public void tubeAroundPolygonSetHasOneTubePerPolygon() {
		PgPolygonSet set = new PgPolygonSet(3);
		set.setNumVertices(7);
		for (int i = 0; i < 4; i++)
			set.setVertex(i, i, 0., 0.);
		for (int i = 0; i < 3; i++)
			set.setVertex(4 + i, 0., i, 5.);
		set.addPolygon(new PiVector(0, 1, 2, 3));
		set.addPolygon(new PiVector(4, 5, 6));
		PgTube tube = new PgTube(3);
		tube.setPolygonSet(set);
		int discr = tube.getDiscr().getValue();
		assertEquals(7 * discr, tube.getNumVertices());
		assertEquals((3 + 2) * discr, tube.getNumElements());
		double thick = tube.getThickness().getValue();
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < discr; j++) {
				int a = i < 4 ? 0 : 4;
				assertEquals(thick, lineDist(tube.getVertex(i * discr + j), set.getVertex(a), set.getVertex(a + 1)), 1e-9);
			}
	}

	@Test
	public void thickEdgesOfElementSet() {
		PgElementSet square = new PgElementSet(3);
		square.setNumVertices(4);
		square.setVertex(0, 0., 0., 0.);
		square.setVertex(1, 1., 0., 0.);
		square.setVertex(2, 1., 1., 0.);
		square.setVertex(3, 0., 1., 0.);
		square.setNumElements(1);
		square.setElement(0, new PiVector(0, 1, 2, 3));
		PgTube tube = new PgTube(3);
		tube.setElementSet(square);
		int discr = tube.getDiscr().getValue();
		double thick = tube.getThickness().getValue();
		assertEquals(2 * 4 + 4 * discr, tube.getNumVertices());
		assertEquals(4 * (discr + 1), tube.getNumElements());
		// the edge tubes meet in mitres: every vertex is at the radius from the lines of its edges
		for (int i = 0; i < tube.getNumVertices(); i++) {
			// Each vertex is measured against its nearest edge line rather than a chosen one, so
			// the vertices of any edge's tube pass; starting at MAX_VALUE lets the first edge
			// always lower it.
			double near = Double.MAX_VALUE;
			for (int k = 0; k < 4; k++)
				near = Math.min(near, lineDist(tube.getVertex(i), square.getVertex(k), square.getVertex((k + 1) % 4)));
			assertEquals(thick, near, 1e-9);
		}
		// Without this check, a thickness of 0 with every vertex lying on the square's lines would
		// also pass.
		assertTrue(thick > 0.);
	}

	@Test
	public void thickEdgesAcrossStraightCorner() {
		PgElementSet face = new PgElementSet(3);
		face.setNumVertices(5);
		face.setVertex(0, 0., 0., 0.);
		// Vertex 1 lies on the straight line from vertex 0 to vertex 2, so edges 0-1 and 1-2 share
		// one line and the corner at vertex 1 does not turn.
		face.setVertex(1, .5, 0., 0.);
		face.setVertex(2, 1., 0., 0.);
		face.setVertex(3, 1., 1., 0.);
		face.setVertex(4, 0., 1., 0.);
		face.setNumElements(1);
		face.setElement(0, new PiVector(0, 1, 2, 3, 4));
		PgTube tube = new PgTube(3);
		tube.setElementSet(face);
		double thick = tube.getThickness().getValue();
		for (int i = 0; i < tube.getNumVertices(); i++) {
			double near = Double.MAX_VALUE;
			// Here (k + 1) % 5 wraps the last edge from vertex 4 back to vertex 0.
			for (int k = 0; k < 5; k++)
				near = Math.min(near, lineDist(tube.getVertex(i), face.getVertex(k), face.getVertex((k + 1) % 5)));
			assertEquals(thick, near, 1e-9);
		}
	}
}
