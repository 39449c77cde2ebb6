package jvx.geom;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.number.PuDouble;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Transform Geometry: the PwTransform workshop. */
public class PwTransformTest {
	static void slide(PuDouble d, double value) {
		d.setValue(value);
		d.update(d);
	}
	static void assertVertex(double x, double y, double z, PdVector v) {
		assertEquals(x, v.m_data[0], 1e-9);
		assertEquals(y, v.m_data[1], 1e-9);
		assertEquals(z, v.m_data[2], 1e-9);
	}

	@Test
	public void transformGeometry() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.flatGrid();	// square [-1,1]^2 around the origin
		PgElementSet other = PwTestMeshes.flatGrid();
		viewer.addGeometry(other);
		PwTransform transform = (PwTransform) MenuJob.run(viewer, g,
			new PgPointSet_Menu().m_pointSetMethod[PgPointSet_Menu.MTHD_TRANSFORM]);

		// scale all by 2 around the barycentre, then x alone by a half
		slide(transform.m_scaleAll, 2.);
		assertVertex(2, 2, 0, g.getVertex(8));
		slide(transform.m_scale[0], 0.5);
		assertVertex(1, 2, 0, g.getVertex(8));
		// translate in x by 1
		slide(transform.m_trans[0], 1.);
		assertVertex(2, 2, 0, g.getVertex(8));
		assertVertex(0, -2, 0, g.getVertex(0));
		// rotate by 90 degrees around the z-axis through the barycentre (1,0,0)
		slide(transform.m_rotate[2], 90.);
		assertVertex(-1, 1, 0, g.getVertex(8));
		// the other geometry stays
		assertVertex(1, 1, 0, other.getVertex(8));

		// the function tab: the vertices become f(saved vertices) = (u, v, sin(u)*cos(v))
		PwTransform_IP ip = (PwTransform_IP) transform.getInspector("_IP");
		ip.actionPerformed(new ActionEvent(ip.m_bEvaluate, ActionEvent.ACTION_PERFORMED, ""));
		assertVertex(1, 1, Math.sin(1.) * Math.cos(1.), g.getVertex(8));
		assertVertex(-1, 0, -Math.sin(1.), g.getVertex(3));

		// the whole scene, rotated around the origin point (the panel's check boxes)
		transform.reset();
		assertVertex(1, 1, 0, g.getVertex(8));
		transform.m_bWholeScene = true;
		transform.m_bUseBaryCenterOfGeom = false;
		slide(transform.m_rotate[2], 180.);
		assertVertex(-1, -1, 0, g.getVertex(8));
		assertVertex(-1, -1, 0, other.getVertex(8));
		viewer.getFrame().dispose();
	}

	@Test
	public void translationSlidersSpanThreeDiameters() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.flatGrid();
		PwTransform transform = (PwTransform) MenuJob.run(viewer, g,
			new PgPointSet_Menu().m_pointSetMethod[PgPointSet_Menu.MTHD_TRANSFORM]);
		double diam = g.getDiameter();
		assertEquals(-3 * diam, transform.m_trans[0].getMin(), 1e-12);
		assertEquals(3 * diam, transform.m_trans[2].getMax(), 1e-12);
		viewer.getFrame().dispose();
	}
}
