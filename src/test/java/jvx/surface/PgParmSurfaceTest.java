/*
 * Drives a parametric surface through its panels. A helper, also used by PgGraphTest, types an
 * expression into a text field of a function panel and fires the panel's action. The tests check
 * the default 20 x 20 surface of sin(u)cos(v), a new z expression and fewer u lines. They also
 * check that malformed or unknown-variable expressions leave the last valid expression and surface
 * in place, while Reset restores the default.
 */
package jvx.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jv.object.PsPanel;

/** A parametric surface as its control panel changes it. */
public class PgParmSurfaceTest {
	/** The text fields inside a panel, in order. */
	public static List<TextField> fields(Container c, List<TextField> found) {
		// The search is depth-first, so fields come in the component order of nested panels; a
		// TextField itself is not searched inside.
		for (Component comp : c.getComponents()) {
			if (comp instanceof TextField)
				found.add((TextField) comp);
			else if (comp instanceof Container)
				fields((Container) comp, found);
		}
		return found;
	}
	/** Type an expression in a field of a function's panel and press Enter. */
	public static void type(PsPanel funcPanel, int ind, String text) {
		// ind counts the fields in that order; on this function panel 2 is the z component.
		TextField field = fields(funcPanel, new ArrayList<>()).get(ind);
		field.setText(text);
		((ActionListener) funcPanel).actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
	}

	@Test
	public void panelChangesExpressionAndDiscretization() {
		PgParmSurface surf = new PgParmSurface(3);
		surf.compute();
		assertNotNull(surf.newInspector("_CP"));
		// There are 400 = 20 * 20 vertices and 19 * 19 elements.
		assertEquals(400, surf.getNumVertices());
		assertEquals(19 * 19, surf.getNumElements());
		double[] p = surf.getVertex(7).m_data;
		assertEquals(Math.sin(p[0]) * Math.cos(p[1]), p[2], 1e-12);

		type(surf.getFunction().getInspector("_IP"), 2, "u*v/10");
		p = surf.getVertex(7).m_data;
		assertEquals(p[0] * p[1] / 10, p[2], 1e-12);

		PgDomainDescr descr = surf.getDomain();
		// With 10 u lines there are 10 * 20 = 200 vertices. Vertex 199 is the last corner at u =
		// 5, where z = u*v/10 = 5*5/10 = 2.5.
		descr.m_numULines.setValue(10);
		descr.m_numULines.update(descr.m_numULines);
		assertEquals(200, surf.getNumVertices());
		assertEquals(9 * 19, surf.getNumElements());
		p = surf.getVertex(199).m_data;
		assertEquals(5., p[0], 1e-12);
		assertEquals(2.5, p[2], 1e-12);
	}

	@Test
	public void badExpressionKeepsLastSurfaceAndResetRestoresDefault() {
		PgParmSurface surf = new PgParmSurface(3);
		surf.compute();
		PgParmSurface_CP cp = (PgParmSurface_CP) surf.newInspector("_CP");
		PsPanel funcPanel = surf.getFunction().getInspector("_IP");
		type(funcPanel, 2, "u+v");
		double z = surf.getVertex(30).m_data[2];

		// An unbalanced parenthesis and an unknown variable t are both rejected, so the expression
		// and all vertices stay as they were.
		type(funcPanel, 2, "u+(v");
		type(funcPanel, 2, "u+t");
		assertEquals("u+v", surf.getFunction().getExpression(2));
		assertEquals(400, surf.getNumVertices());
		// The tolerance is zero because the height must not have been recomputed at all.
		assertEquals(z, surf.getVertex(30).m_data[2], 0.);

		// Reset puts the default expression back both in the function and in its text field.
		cp.actionPerformed(new ActionEvent(cp.m_bReset, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals("sin(u)*cos(v)", surf.getFunction().getExpression(2));
		assertEquals("sin(u)*cos(v)", fields(funcPanel, new ArrayList<>()).get(2).getText());
		double[] p = surf.getVertex(30).m_data;
		assertEquals(Math.sin(p[0]) * Math.cos(p[1]), p[2], 1e-12);
	}
}
