package jvx.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.project.PvPickEvent;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;
import jvx.geom.PgElementSet_Menu;
import jvx.project.MenuJob;
import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_IP;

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

	/** The workshop of the given class whose panel the container holds. */
	static PjWorkshop workshop(Container c, Class<?> cls) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof PjWorkshop_IP && cls.isInstance(((PjWorkshop_IP) comp).getFather()))
				return (PjWorkshop) ((PjWorkshop_IP) comp).getFather();
			if (comp instanceof Container) {
				PjWorkshop ws = workshop((Container) comp, cls);
				if (ws != null)
					return ws;
			}
		}
		return null;
	}

	@Test
	public void integralLinesOfConstantField() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = Meshes.grid(6);
		Meshes.addField(g, 0, p -> new PdVector(1., 0., 0.));
		// the menu opens a dialog with a panel for a single line and one for a set of lines
		List<Window> before = Arrays.asList(Window.getWindows());
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_COMPUTE_INTEGRAL_LINE];
		assertNull(MenuJob.run(viewer, g, label));
		PwIntegralLine_Dialog dialog = null;
		for (Window w : Window.getWindows())
			if (w instanceof PwIntegralLine_Dialog && w.isVisible() && !before.contains(w))
				dialog = (PwIntegralLine_Dialog) w;
		PwIntegralLine lineWork = (PwIntegralLine) workshop(dialog, PwIntegralLine.class);
		PwIntegralLineSet lineSet = (PwIntegralLineSet) workshop(dialog, PwIntegralLineSet.class);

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

	/** A change of the number of steps after the surface lost the picked element removes the line. */
	@Test
	public void startElementRemoved() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = Meshes.grid(4);
		Meshes.addField(g, 0, p -> new PdVector(1., 0., 0.));
		viewer.addGeometry(g);
		PwIntegralLine lineWork = new PwIntegralLine();
		lineWork.setGeometry(g);
		lineWork.setDisplay(viewer.getDisplay());
		int e = 2 * (2 * 4 + 1);
		PdBary bary = new PdBary(3);
		bary.set(e, 1. / 3., 1. / 3., 1. / 3.);
		lineWork.pickInitial(new PvPickEvent(g, e, -1, Meshes.center(g, e), bary, null));
		PgPolygon line = lineWork.getIntegralLine();
		assertNotNull(line);
		assertTrue(viewer.getDisplay().containsGeometry(line));
		g.setNumElements(4);
		lineWork.m_numSteps.setValue(10);
		lineWork.update(lineWork.m_numSteps);
		assertNull(lineWork.getIntegralLine());
		assertFalse(viewer.getDisplay().containsGeometry(line));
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
