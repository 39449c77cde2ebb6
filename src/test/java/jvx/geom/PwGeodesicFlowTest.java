package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Geodesic Flow: the PwGeodesicFlow workshop emitting particles from a picked point. */
public class PwGeodesicFlowTest {
	@Test
	public void particlesLeaveThePickedPoint() throws InterruptedException {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.grid(4);
		PwGeodesicFlow flow = (PwGeodesicFlow) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_GEODESICFLOW]);
		PvDisplayIf display = viewer.getDisplay();
		PgPointSetOnElementSet particles = null;
		for (Object o : display.getGeometries())
			if (o instanceof PgPointSetOnElementSet)
				particles = (PgPointSetOnElementSet) o;
		assertTrue(particles != null);

		// pick the centre of triangle 10, which starts the animation; stop it and step by hand
		PdBary centre = new PdBary(10, 1. / 3., 1. / 3., 1. / 3.);
		flow.pickInitial(new PvPickEvent(g, 10, -1, null, centre, null));
		flow.getAnimation().stop();
		Thread.sleep(200);
		flow.setMaxNumParticles(100);
		flow.initialize(); // Init button
		flow.setTime(null); // Next Step button
		PdVector spawn = new PdVector(3);
		int[] t = g.getElement(10).m_data;
		for (int k = 0; k < 3; k++)
			spawn.add(1. / 3., g.getVertex(t[k]));
		int moved = 0;
		for (int i = 0; i < particles.getNumVertices(); i++) {
			PdVector v = particles.getVertex(i);
			assertEquals(0., v.m_data[2], 1e-12);
			double d = v.dist(spawn);
			if (d > 1e-12) {
				assertEquals(flow.getSpeed(), d, 1e-9);
				moved++;
			}
		}
		// a wave of ten particles is emitted
		assertTrue(moved >= 10);
		flow.cancel();
		assertEquals(false, display.containsGeometry(particles));
		SwingUtilities.getWindowAncestor(flow.getInspector("_IP")).dispose();
		viewer.getFrame().dispose();
	}
}
