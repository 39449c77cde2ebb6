package jvx.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.project.PgGeometryIf;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.geom.PgElementSet_Menu;
import jvx.geom.PwTestMeshes;
import jvx.project.MenuJob;

/** Hodge-Helmholtz Decomposition and Compute Local Extrema. */
public class PwHodgeTest {

	@Test
	public void decomposeGradientPlusRotation() throws InterruptedException {
		PvViewer viewer = new PvViewer();
		PgElementSet g = Meshes.grid(6);
		Meshes.addField(g, 0, p -> new PdVector(0., 1., 0.));	// a vertex based field is not decomposed
		// gradient of x^2/2 plus a rotation around the middle
		PgVectorField vf = Meshes.addField(g, 1, p -> new PdVector(p.m_data[0] + .5 - p.m_data[1], p.m_data[0] - .5, 0.));
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_HODGE];
		PwHodge hodge = (PwHodge) MenuJob.run(viewer, g, label);
		assertEquals(1, hodge.getVectorFieldIndex());
		// the boxes for zero boundary values of u and v, then the Decompose button
		hodge.setZeroBoundsU(true);
		hodge.setZeroBoundsV(true);
		hodge.decompose();
		hodge.update(hodge);
		for (int t = 0; t < 200 && !hodge.alreadyGotSomething(); t++)
			Thread.sleep(50);
		assertTrue(hodge.alreadyGotSomething());
		// the parts add up to the field
		PgVectorField grad = hodge.getRotationFree(), cograd = hodge.getDivergenceFree(), harm = hodge.getHarmonic();
		for (int e = 0; e < g.getNumElements(); e++) {
			PdVector sum = PdVector.addNew(grad.getVector(e), cograd.getVector(e));
			sum.add(harm.getVector(e));
			assertEquals(0., sum.dist(vf.getVector(e)), 1.e-12);
		}
		// rot v = 2 div v, so the potential of the co-gradient is twice the potential u
		for (int e = 0; e < g.getNumElements(); e++) {
			PdVector gu = grad.getVector(e), cv = cograd.getVector(e);
			assertEquals(-2. * gu.m_data[1], cv.m_data[0], 1.e-6);
			assertEquals(2. * gu.m_data[0], cv.m_data[1], 1.e-6);
		}
		// div v = 1 with u = 0 on the boundary: u is negative inside
		PgElementSet u = hodge.getPotentialU();
		for (int j = 0; j <= 6; j++)
			for (int i = 0; i <= 6; i++) {
				double val = u.getVertex(7 * j + i).m_data[0];
				if (i == 0 || j == 0 || i == 6 || j == 6)
					assertEquals(0., val, 1.e-12);
				else
					assertTrue(val < -.001);
			}
		PwTestMeshes.close(hodge);
		viewer.getFrame().dispose();
	}

	@Test
	public void constantFieldIsGradient() throws InterruptedException {
		// with the default free boundaries a constant field is the gradient of a linear u
		PvViewer viewer = new PvViewer();
		PgElementSet g = Meshes.grid(10);
		PgVectorField vf = Meshes.addField(g, 1, p -> new PdVector(1., .5, 0.));
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_HODGE];
		PwHodge hodge = (PwHodge) MenuJob.run(viewer, g, label);
		hodge.decompose();
		for (int t = 0; t < 200 && !hodge.alreadyGotSomething(); t++)
			Thread.sleep(50);
		assertTrue(hodge.alreadyGotSomething());
		for (int e = 0; e < g.getNumElements(); e++)
			assertEquals(0., hodge.getRotationFree().getVector(e).dist(vf.getVector(e)), 1.e-4);
		PwTestMeshes.close(hodge);
		viewer.getFrame().dispose();
	}

	@Test
	public void newGeometryWithFieldAtSameIndex() {
		// a second surface whose element based field has the same index is decomposed with its own field
		PvViewer viewer = new PvViewer();
		PgElementSet g = Meshes.grid(3);
		Meshes.addField(g, 1, p -> new PdVector(1., 0., 0.));
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_HODGE];
		PwHodge hodge = (PwHodge) MenuJob.run(viewer, g, label);
		assertEquals(0, hodge.getVectorFieldIndex());
		PgElementSet h = Meshes.grid(4);
		Meshes.addField(h, 1, p -> new PdVector(0., 1., 0.));
		hodge.setGeometry(h);
		assertEquals(0, hodge.getVectorFieldIndex());
		PwTestMeshes.close(hodge);
		viewer.getFrame().dispose();
	}

	/** Grid of the unit square whose height is z(x - 0.5, y - 0.5). */
	static PgElementSet heights(java.util.function.BiFunction<Double, Double, Double> z) {
		PgElementSet g = Meshes.grid(4);
		for (int i = 0; i < g.getNumVertices(); i++) {
			PdVector v = g.getVertex(i);
			v.m_data[2] = z.apply(v.m_data[0] - .5, v.m_data[1] - .5);
		}
		return g;
	}

	@Test
	public void localExtrema() {
		Color min = Color.red, other = Color.blue, max = Color.yellow;
		// the menu shows the extrema in the display: one maximum in the middle
		PvViewer viewer = new PvViewer();
		PgElementSet g = heights((x, y) -> -x * x - 2. * y * y);
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_COMPUTE_LOCAL_EXTREMA];
		assertNull(MenuJob.run(viewer, g, label));
		PgPointSet ext = null;
		for (PgGeometryIf geom : viewer.getDisplay().getGeometries())
			if (geom != g)
				ext = (PgPointSet) geom;
		assertEquals(1, ext.getNumVertices());
		assertEquals(0., ext.getVertex(0).dist(new PdVector(.5, .5, 0.)), 1.e-12);
		assertEquals(new Color(233, 236, 0), ext.getVertexColor(0));
		viewer.getFrame().dispose();
		// a minimum
		ext = PwHodge.getZExtrema(heights((x, y) -> x * x + 2. * y * y), min, other, max, -1E-9);
		assertEquals(1, ext.getNumVertices());
		assertEquals(min, ext.getVertexColor(0));
		// a saddle: the height changes sign four times around the middle
		ext = PwHodge.getZExtrema(heights((x, y) -> x * x - 2. * y * y), min, other, max, -1E-9);
		assertEquals(1, ext.getNumVertices());
		assertEquals(0., ext.getVertex(0).dist(new PdVector(.5, .5, 0.)), 1.e-12);
		assertEquals(other, ext.getVertexColor(0));
		// a plane has none
		assertEquals(0, PwHodge.getZExtrema(heights((x, y) -> x + .3 * y), min, other, max, -1E-9).getNumVertices());
	}
}
