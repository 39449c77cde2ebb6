/*
 * Tests that the minimize job, opened through the menu, sets up a Dirichlet energy with its
 * inspector and minimizer panels. It runs the minimizer in the background, polls until it has
 * stopped and checks that the lifted grid lies flat in z=0 with unit area. cancel then restores
 * the lifted heights.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgElementSet;
import jvx.numeric.PnDiriEnergy;
import jvx.numeric.PnEnergyMinimizer;
import jvx.numeric.PnEnergyMinimizer_IP;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Minimize: the PwEnergy workshop with the Dirichlet energy. */
public class PwEnergyTest {
	@Test
	public void minimizeFlattensTheBump() throws InterruptedException {
		// square [0,1]^2 of 4*4 cells with the inner vertices lifted
		PgElementSet g = PwTestMeshes.grid(4);
		// grid(4) has 5 vertices per row, so 5*j+i is inner vertex (i,j). Its height is 0.1*i*j,
		// e.g. 0.4 at (2,2), which the check after cancel uses, and the boundary stays at 0.
		for (int j = 1; j < 4; j++)
			for (int i = 1; i < 4; i++)
				g.getVertex(5 * j + i).m_data[2] = 0.1 * i * j;
		PvViewer viewer = new PvViewer();
		PwEnergy energy = (PwEnergy) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_MINIMIZE]);
		PnEnergyMinimizer min = energy.getMinimizer();
		assertTrue(energy.getInspector("_IP") instanceof PwEnergy_IP);
		assertTrue(min.getInfoPanel() instanceof PnEnergyMinimizer_IP);
		assertTrue(energy.getEnergy() instanceof PnDiriEnergy);

		// the minimizer panel's Minimize button
		min.minimize();
		// Polls every 50 ms for at most 600 rounds, 30 s, until the minimizer neither runs nor is
		// unstopped.
		for (int i = 0; i < 600 && (min.isRunning() || !min.isStopped()); i++)
			Thread.sleep(50);
		assertFalse(min.isRunning());
		for (int i = 0; i < g.getNumVertices(); i++)
			assertEquals(0., g.getVertex(i).m_data[2], 1e-4);
		assertEquals(1., g.getArea(), 1e-6);
		// cancel brings back the bump
		energy.cancel();
		assertEquals(0.4, g.getVertex(5 * 2 + 2).m_data[2], 0.);
		SwingUtilities.getWindowAncestor(energy.getInspector("_IP")).dispose();
		viewer.getFrame().dispose();
	}
}
