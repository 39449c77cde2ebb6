package jvx.geom;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Clip at Function: the PwClip workshop. */
public class PwClipTest {
	@Test
	public void clipAtSphere() {
		PgElementSet g = PwTestMeshes.flatGrid();
		PvViewer viewer = new PvViewer();
		PwClip work = (PwClip) MenuJob.run(viewer, g, new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_CLIP]);
		assertEquals("u*u+v*v+w*w", work.getFunction());
		assertEquals(0., work.m_level.getMin(), 1e-12);
		assertEquals(2., work.m_level.getMax(), 1e-12);
		// on opening, the default level 0.2 already keeps the disk around the centre
		assertEquals(0.2, work.m_level.getValue(), 1e-12);
		assertEquals(6, g.getNumElements());

		// keep the disk of radius 0.5 around the centre: the six triangles at the centre are cut
		work.m_level.setValue(0.25);
		work.update(work.m_level);
		assertEquals(6, g.getNumElements());
		assertEquals(7, g.getNumVertices());
		int centre = -1;
		for (int i = 0; i < 7; i++) {
			double r = g.getVertex(i).length();
			if (r < 1e-12)
				centre = i;
			else
				assertEquals(0.5, r, 1e-6);
		}
		for (int i = 0; i < 6; i++)
			assertEquals(true, g.getElement(i).getIndexOf(centre) >= 0);

		// the other side, a band along the upper edge, with a plane as function
		work.setEnabledPositive(true);
		work.setFunction("v");
		work.m_level.setValue(0.5);
		work.update(work.m_level);
		assertEquals(1., g.getArea(), 1e-9);
		for (int i = 0; i < g.getNumVertices(); i++)
			assertEquals(true, g.getVertex(i).m_data[1] >= 0.5 - 1e-9);
		// cancel brings back the mesh
		work.cancel();
		assertEquals(8, g.getNumElements());
		assertEquals(4., g.getArea(), 1e-12);
		SwingUtilities.getWindowAncestor(work.getInspector("_IP")).dispose();
		viewer.getFrame().dispose();
	}
}
