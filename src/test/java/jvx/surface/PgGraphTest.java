/*
 * Checks function graphs over a parameter domain. PgGraph is tested with its default function on a
 * 15 x 15 grid, then after typing a new expression and a scaling factor, and after reducing the v
 * lines, which also changes the wall strip along the border. PgSurfaceGraph takes x and y from a
 * domain and z from a function evaluated into a scalar set, plus an offset.
 */
package jvx.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.vecmath.PdVector;

/** Graphs of functions over a domain. */
public class PgGraphTest {
	@Test
	public void graphFollowsFunctionScalingAndDomain() {
		PgGraph graph = new PgGraph(3);
		graph.compute();
		assertNotNull(graph.newInspector("_CP"));
		assertEquals(15 * 15, graph.getNumVertices());
		double[] p = graph.getVertex(20).m_data;
		// The default height is 2 + sin(u) cos(v) at each grid point.
		assertEquals(2. + Math.sin(p[0]) * Math.cos(p[1]), p[2], 1e-12);

		// Field 0 of the function panel gets u-v, and with scaling 2 the height becomes 2(x - y).
		PgParmSurfaceTest.type(graph.getFunction().getInspector("_IP"), 0, "u-v");
		graph.m_scalingFactor.setValue(2.);
		graph.m_scalingFactor.update(graph.m_scalingFactor);
		p = graph.getVertex(20).m_data;
		assertEquals(2. * (p[0] - p[1]), p[2], 1e-12);

		// the wall around the border: 56 quads in a ring
		assertEquals(3 * 56, graph.m_walls.getNumEdges());
		PgDomainDescr descr = graph.getDomain().getDescr();
		descr.m_numVLines.setValue(4);
		descr.m_numVLines.update(descr.m_numVLines);
		assertEquals(15 * 4, graph.getNumVertices());
		assertEquals(14 * 3, graph.getNumElements());
		// With 4 v lines the border has 2*14 + 2*3 = 34 segments, down from 4*14 = 56, and the
		// edge count is 3 per segment.
		assertEquals(3 * 34, graph.m_walls.getNumEdges());
		p = graph.getVertex(59).m_data;
		// The last vertex, 59, is the corner (3, 3), where the scaled height 2(3 - 3) is 0.
		assertEquals(3., p[0], 1e-12);
		assertEquals(3., p[1], 1e-12);
		assertEquals(0., p[2], 1e-12);
	}

	@Test
	public void surfaceGraphMergesDomainAndComputedValues() {
		PgDomain domain = new PgDomain(2);
		domain.getDescr().setSize(0., 0., 1., 2.);
		domain.getDescr().setDiscr(3, 5);
		domain.compute();
		PgElementSet values = new PgElementSet(1);
		values.setNumVertices(domain.getNumVertices());
		PgSurfaceGraph graph = new PgSurfaceGraph(3);
		graph.setSurfaces(domain, values);
		PuFunction f = new PuFunction(2, 1);
		f.setExpression("u*u+v");
		graph.compute(f);
		graph.setOffset(1.);
		graph.update(graph);
		// The 3 x 5 points give 15 vertices and 2 * 4 = 8 elements. Each z is u*u + v plus the
		// offset 1, and the last vertex sits at the corner (1, 2).
		assertEquals(15, graph.getNumVertices());
		assertEquals(8, graph.getNumElements());
		for (int i = 0; i < 15; i++) {
			PdVector v = graph.getVertex(i);
			assertEquals(v.m_data[0] * v.m_data[0] + v.m_data[1] + 1., v.m_data[2], 1e-12);
		}
		assertEquals(1., graph.getVertex(14).m_data[0], 1e-12);
		assertEquals(2., graph.getVertex(14).m_data[1], 1e-12);
	}
}
