package jvx.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.project.PvPickEvent;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;

/** Compute Integral Lines: a single line picked in the display and a set of lines. */
public class PwIntegralLineTest {
	static final double EPS = 1.e-6;

	/** True if the vertices have the given y and increasing x. */
	static void assertStraightToTheRight(PdVector[] v, int[] ind, double y) {
		for (int k = 0; k < ind.length; k++) {
			assertEquals(y, v[ind[k]].m_data[1], EPS);
			assertEquals(0., v[ind[k]].m_data[2], EPS);
			if (k > 0)
				assertTrue(v[ind[k]].m_data[0] > v[ind[k - 1]].m_data[0] - EPS);
		}
	}

	@Test
	public void integralLinesOfConstantField() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = Meshes.grid(6);
		Meshes.addField(g, 0, p -> new PdVector(1., 0., 0.));
		viewer.addGeometry(g);
		// as the element set menu opens the dialog
		PwIntegralLine lineWork = new PwIntegralLine();
		PwIntegralLineSet lineSet = new PwIntegralLineSet();
		lineWork.setGeometry(g);
		lineSet.setGeometry(g);
		lineSet.setDisplay(viewer.getDisplay());
		lineWork.setDisplay(viewer.getDisplay());
		PwIntegralLine_Dialog dialog = new PwIntegralLine_Dialog(lineWork, lineSet);

		// a pick in the middle of an element starts a single line
		int e = 2 * (2 * 6 + 1);
		PdVector start = Meshes.center(g, e);
		PdBary bary = new PdBary(3);
		bary.set(e, 1. / 3., 1. / 3., 1. / 3.);
		lineWork.pickInitial(new PvPickEvent(g, e, -1, start, bary, null));
		PgPolygon line = lineWork.getIntegralLine();
		assertNotNull(line);
		int n = line.getNumVertices();
		assertTrue(n > 2);
		int[] ind = new int[n];
		for (int k = 0; k < n; k++)
			ind[k] = k;
		assertStraightToTheRight(line.getVertices(), ind, start.m_data[1]);
		assertEquals(start.m_data[0], line.getVertex(0).m_data[0], EPS);
		assertTrue(line.getVertex(n - 1).m_data[0] > start.m_data[0] + .3);

		// the set: one line from the centre of each element
		lineSet.makeIntegralLines();
		PgPolygonSet lines = lineSet.getIntegralLines();
		assertNotNull(lines);
		assertTrue(lines.getNumPolygons() > 0);
		for (int p = 0; p < lines.getNumPolygons(); p++) {
			PiVector poly = lines.getPolygon(p);
			int[] pi = new int[poly.getSize()];
			System.arraycopy(poly.m_data, 0, pi, 0, pi.length);
			assertStraightToTheRight(lines.getVertices(), pi, lines.getVertex(pi[0]).m_data[1]);
		}
		dialog.dispose();
		viewer.getFrame().dispose();
	}

	/** Lines traced in both directions run across the whole square, also for an element based field. */
	@Test
	public void backwardIntegration() {
		PgElementSet g = Meshes.grid(4);
		Meshes.addField(g, 1, p -> new PdVector(1., 0., 0.));
		PwIntegralLineSet lineSet = new PwIntegralLineSet();
		lineSet.setGeometry(g);
		lineSet.setBackwardIntegration(true);
		lineSet.makeIntegralLines();
		PgPolygonSet lines = lineSet.getIntegralLines();
		assertEquals(g.getNumElements(), lines.getNumPolygons());
		for (int p = 0; p < lines.getNumPolygons(); p++) {
			PiVector poly = lines.getPolygon(p);
			int[] pi = new int[poly.getSize()];
			System.arraycopy(poly.m_data, 0, pi, 0, pi.length);
			assertStraightToTheRight(lines.getVertices(), pi, lines.getVertex(pi[0]).m_data[1]);
			assertEquals(0., lines.getVertex(pi[0]).m_data[0], EPS);
			assertEquals(1., lines.getVertex(pi[pi.length - 1]).m_data[0], EPS);
		}
	}
}
