package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Window;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Explode Group of Geometries: PnExplodePolytope with its PnExplode_Dialog. */
public class PnExplodePolytopeTest {
	static PgElementSet triangle(double x, double y) {
		return PwTestMeshes.mesh(new double[][] {{x - 1, y - 1, 0}, {x + 1, y - 1, 0}, {x, y + 2, 0}},
			new int[][] {{0, 1, 2}});
	}
	static void assertCentre(double x, double y, PgElementSet g) {
		PdVector c = g.getCenterOfGravity();
		assertEquals(x, c.m_data[0], 1e-9);
		assertEquals(y, c.m_data[1], 1e-9);
	}

	@Test
	public void explodeGroup() {
		PvViewer viewer = new PvViewer();
		PgElementSet a = triangle(2, 0), b = triangle(-2, 0), c = triangle(0, 4);
		viewer.addGeometry(b);
		viewer.addGeometry(c);
		assertNull(MenuJob.run(viewer, a, new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_EXPLODE_POLYTOPE]));
		PnExplode_Dialog dialog = null;
		for (Window w : Window.getWindows())
			if (w instanceof PnExplode_Dialog && w.isVisible())
				dialog = (PnExplode_Dialog) w;
		assertNotNull(dialog);
		PnExplodePolytope exp = dialog.m_expPolytope;

		// the centre of the explosion is the centre of the picked geometry; at time 50 each geometry
		// has moved once more its distance from there
		assertEquals(new PdVector(2, 0, 0).toString(), exp.getCenter().toString());
		exp.getAnimation().setTime(50.);
		assertCentre(2, 0, a);
		assertCentre(-6, 0, b);
		assertCentre(-2, 8, c);
		assertEquals(3, c.getNumVertices());
		assertEquals(1, c.getNumElements());
		// the dialog's slider moves the centre of the explosion
		dialog.m_centerX.setValue(0.);
		dialog.m_centerX.update(dialog.m_centerX);
		assertCentre(4, 0, a);
		assertCentre(-4, 0, b);
		assertCentre(0, 8, c);
		// closing the dialog puts the geometries back
		dialog.dispose();
		assertCentre(2, 0, a);
		assertCentre(0, 4, c);
		viewer.getFrame().dispose();
	}

	/** On a display holding no geometry of three-dimensional vertices the item opens nothing. */
	@Test
	public void explodePlanarGeometry() {
		PvViewer viewer = new PvViewer();
		PgElementSet a = new PgElementSet(2);
		a.setNumVertices(3);
		a.setVertex(0, new PdVector(0, 0));
		a.setVertex(1, new PdVector(1, 0));
		a.setVertex(2, new PdVector(0, 1));
		a.setNumElements(1);
		a.setElement(0, new int[] {0, 1, 2});
		assertNull(MenuJob.run(viewer, a, new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_EXPLODE_POLYTOPE]));
		viewer.getFrame().dispose();
	}
}
