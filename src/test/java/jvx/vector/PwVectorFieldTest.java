package jvx.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdVector;
import jv.viewer.PvDisplay;
import jv.viewer.PvViewer;
import jvx.cellular.PnCellOperatorTest;
import jvx.geom.PgPointSet_Menu;
import jvx.geom.PwTestMeshes;
import jvx.project.MenuJob;

/** Construct from Singularities, Rotate Vector Field by 90 Degrees, Normalize Vector Field. */
public class PwVectorFieldTest {
	static final double EPS = 1.e-12;

	/** The workshop as the point set menu opens it; a rotation center whose slope is set in the panel. */
	@Test
	public void constructFromSingularities() throws Exception {
		PvViewer viewer = new PvViewer();
		PgElementSet g = Meshes.grid(4);
		String label = new PgPointSet_Menu().m_pointSetMethod[PgPointSet_Menu.MTHD_MODEL_VECTOR_FIELD];
		PwVectorField w = (PwVectorField) MenuJob.run(viewer, g, label);
		// a new vertex based field with one rotation center
		assertEquals(1, g.getNumVectorFields());
		assertEquals(1, w.getNumCenters());
		assertEquals(PwVectorField.TYPE_ROTATION, w.getCenterType(0));
		// the sliders of the selected center, moved as by the user
		w.m_principleA.setValue(1.);
		w.m_principleA.update(w.m_principleA);
		w.m_slope.setValue(.5);
		w.m_slope.update(w.m_slope);
		// a drag of the center on the display moves it, on the event thread so that no paint comes between; the field follows
		PvDisplay display = (PvDisplay) viewer.getDisplay();
		PdVector center = w.m_centers.getVertex(0);
		EventQueue.invokeAndWait(() -> {
			BufferedImage img = display.getImage(300, 300);
			int[] from = PnCellOperatorTest.pixel(img, center.m_data[0], center.m_data[1]), to = PnCellOperatorTest.pixel(img, .8, .3);
			display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_PRESSED, 0L, 0, from[0], from[1], 1, false));
			display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_DRAGGED, 0L, 0, to[0], to[1], 1, false));
			display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_RELEASED, 0L, 0, to[0], to[1], 1, false));
		});
		assertEquals(0., center.dist(new PdVector(.8, .3, 0.)), .01);
		PgVectorField vf = g.getSelectedVectorField();
		assertEquals(g.getNumVertices(), vf.getNumVectors());
		double max = 0.;
		for (int i = 0; i < g.getNumVertices(); i++) {
			PdVector v = vf.getVector(i);
			PdVector toCenter = PdVector.subNew(center, g.getVertex(i));
			assertEquals(0., v.dot(toCenter), EPS);	// circles around the center
			assertEquals(0., v.m_data[2], EPS);	// tangential to the plane
			max = Math.max(max, v.length());
		}
		assertTrue(max > .01);
		// ok keeps the field and removes the centers
		PdVector kept = (PdVector) vf.getVector(0).clone();
		w.ok();
		assertEquals(0, w.getNumCenters());
		assertEquals(0., kept.dist(g.getVectorField(0).getVector(0)), EPS);
		PwTestMeshes.close(w);
		viewer.getFrame().dispose();
	}

	@Test
	public void rotateBy90Degrees() {
		PgElementSet g = Meshes.grid(3);
		PgVectorField vf = Meshes.addField(g, 0, p -> new PdVector(1. + p.m_data[0], p.m_data[1] - 2., 0.));
		PgVectorField old = (PgVectorField) vf.clone();
		PvViewer viewer = new PvViewer();
		String label = new PgPointSet_Menu().m_pointSetMethod[PgPointSet_Menu.MTHD_ROTATE_VECTOR_FIELD];
		assertNull(MenuJob.run(viewer, g, label));
		for (int i = 0; i < vf.getNumVectors(); i++) {
			PdVector a = old.getVector(i), b = vf.getVector(i);
			assertEquals(0., a.dot(b), EPS);
			assertEquals(a.length(), b.length(), EPS);
			// counterclockwise seen from the normal (0,0,1)
			assertEquals(-a.m_data[1], b.m_data[0], EPS);
			assertEquals(a.m_data[0], b.m_data[1], EPS);
		}
		viewer.getFrame().dispose();
	}

	@Test
	public void normalize() {
		PgElementSet g = Meshes.grid(3);
		PgVectorField vf = Meshes.addField(g, 1, p -> new PdVector(3. * p.m_data[0], p.m_data[1], 0.));
		PvViewer viewer = new PvViewer();
		String label = new PgPointSet_Menu().m_pointSetMethod[PgPointSet_Menu.MTHD_NORMALIZE_VECTOR_FIELD];
		assertNull(MenuJob.run(viewer, g, label));
		for (int i = 0; i < vf.getNumVectors(); i++)
			assertEquals(1., vf.getVector(i).length(), EPS);
		viewer.getFrame().dispose();
	}

	/** In the plane the workshop starts with one center too; a straight field points in the given angle. */
	@Test
	public void straightFieldInThePlane() {
		PgPointSet ps = new PgPointSet(2);
		for (int i = 0; i < 6; i++)
			ps.addVertex(new PdVector(.2 * i, .1 * (i % 3)));
		PwVectorField w = new PwVectorField();
		w.setGeometry(ps);
		assertEquals(1, w.getNumCenters());
		assertEquals(2, w.m_centers.getVertex(0).getSize());
		// the type chosen in the panel, then the sliders
		w.setCenterType(0, PwVectorField.TYPE_STRAIGHT);
		w.update(w);
		w.m_centerInfluence.setValue(2.);
		w.m_centerInfluence.update(w.m_centerInfluence);
		w.m_angleStraight.setValue(90.);
		w.m_angleStraight.update(w.m_angleStraight);
		PgVectorField vf = ps.getSelectedVectorField();
		for (int i = 0; i < ps.getNumVertices(); i++)
			assertEquals(0., vf.getVector(i).dist(new PdVector(0., 2.)), EPS);
	}

	/** A z^k center of power 4 gives 4 z^3, a 1/z^k center of power 2 gives -2/z^3 (z the offset to the center). */
	@Test
	public void powerCentersInThePlane() {
		PgPointSet ps = new PgPointSet(2);
		for (int i = 0; i < 6; i++)
			ps.addVertex(new PdVector(.3 * i, .7 - .2 * (i % 3)));
		PwVectorField w = new PwVectorField();
		w.setGeometry(ps);
		PdVector c = w.m_centers.getVertex(0);
		w.setCenterType(0, PwVectorField.TYPE_Z_K);
		w.update(w);
		w.m_zkFact.setValue(1.);
		w.m_zkFact.update(w.m_zkFact);
		w.m_power.setValue(4);
		w.m_power.update(w.m_power);
		PgVectorField vf = ps.getSelectedVectorField();
		for (int i = 0; i < ps.getNumVertices(); i++) {
			// conjugate offset scaled by 1/8, cubed, times 4
			double x = (c.m_data[0] - ps.getVertex(i).m_data[0]) / 8., y = -(c.m_data[1] - ps.getVertex(i).m_data[1]) / 8.;
			double r = Math.pow(Math.hypot(x, y), 3), a = 3 * Math.atan2(y, x);
			assertEquals(0., vf.getVector(i).dist(new PdVector(4 * r * Math.cos(a), 4 * r * Math.sin(a))), EPS);
		}
		w.setCenterType(0, PwVectorField.TYPE_1_Z_K);
		w.update(w);
		w.m_1_zkFact.setValue(1.);
		w.m_1_zkFact.update(w.m_1_zkFact);
		w.m_1_zkPower.setValue(2);
		w.m_1_zkPower.update(w.m_1_zkPower);
		for (int i = 0; i < ps.getNumVertices(); i++) {
			double x = c.m_data[0] - ps.getVertex(i).m_data[0], y = c.m_data[1] - ps.getVertex(i).m_data[1];
			double r = Math.pow(Math.hypot(x, y), -3), a = 3 * Math.atan2(y, x);
			assertEquals(0., vf.getVector(i).dist(new PdVector(-2 * r * Math.cos(a), -2 * r * Math.sin(a))), 1.e-9);
		}
	}
}
