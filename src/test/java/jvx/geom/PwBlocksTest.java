package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Construction Blocks: the PwBlocks workshop. */
public class PwBlocksTest {
	@Test
	public void tetrahedronOfBlocks() {
		PgElementSet g = PwTestMeshes.mesh(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}},
			new int[][] {{0, 2, 1}, {0, 1, 3}, {1, 2, 3}, {0, 3, 2}});
		PvViewer viewer = new PvViewer();
		PwBlocks blocks = (PwBlocks) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_CONSTRUCTION_BLOCKS]);
		PwBlocks_IP ip = (PwBlocks_IP) blocks.getInspector("_IP");

		// two blocks per direction: block size 0.5, block centres at multiples of 0.5
		ip.m_discrX.setValue(2);
		ip.m_discrY.setValue(2);
		ip.m_discrZ.setValue(2);
		ip.actionPerformed(new ActionEvent(ip.m_bBlocks, ActionEvent.ACTION_PERFORMED, ""));

		assertTrue(g.getNumElements() > 0);
		Set<String> centres = new HashSet<>();
		for (int i = 0; i < g.getNumElements(); i++) {
			assertEquals(4, g.getElement(i).getSize());
			PdVector c = new PdVector(3);
			for (int k = 0; k < 4; k++)
				c.add(g.getVertex(g.getElement(i).getEntry(k)));
			c.multScalar(0.25);
			// each face is a side of a cube of edge 0.5 around a block centre
			double[] centre = new double[3];
			int flat = -1;
			for (int d = 0; d < 3; d++) {
				double m = c.m_data[d] / 0.5;
				if (Math.abs(m - Math.rint(m)) < 1e-9) {
					centre[d] = m;
				} else {
					assertEquals(0.5, Math.abs(m - Math.rint(m)), 1e-9);
					flat = d;
				}
			}
			assertTrue(flat >= 0);
			// the colour is one of the table's and the face has texture coordinates
			assertTrue(java.util.Arrays.asList(PwBlocks.COLOR_TABLE).contains(g.getElementColor(i)));
			assertEquals(4, g.getElementTexture(i).length);
			centres.add(flat + ":" + c.m_data[flat]);
		}
		// the corners of the tetrahedron lie in used blocks: the outer faces of their cubes are there
		assertTrue(centres.contains("0:1.25"));
		assertTrue(centres.contains("1:1.25"));
		assertTrue(centres.contains("2:1.25"));
		assertTrue(centres.contains("0:-0.25"));
		// the blocks are joined: no vertex stands twice
		for (int i = 0; i < g.getNumVertices(); i++)
			for (int j = 0; j < i; j++)
				assertTrue(PdVector.subNew(g.getVertex(i), g.getVertex(j)).length() > 1e-9);
		// every face has neighbours all round except at the cube's outer skin: a closed surface
		for (int i = 0; i < g.getNumElements(); i++)
			for (int k = 0; k < 4; k++)
				assertTrue(g.getNeighbour(i).getEntry(k) >= 0);
		SwingUtilities.getWindowAncestor(ip).dispose();
		viewer.getFrame().dispose();
	}
}
