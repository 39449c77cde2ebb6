/*
 * Drives PnEnergyMinimizer with the Dirichlet energy on small grids from PnStiffMatrixTest.square,
 * whose boundary lies in the plane z = 0. Each surface starts with lifted interior vertices.
 * Minimizing must lower the energy and flatten the mesh, while the boundary x and y stay exactly
 * in place. Minimization runs in the background, and waitUntilDone polls until it stops. Further
 * tests cover the triangulation of a quad mesh, refusal of a null surface, and the gradient and
 * constraint options of PnDiriEnergy.
 */
package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/** N3: minimizing the Dirichlet energy of a mesh with a fixed boundary. */
public class PnEnergyMinimizerTest {

	/** 5x5 square with the interior vertices lifted. */
	private static PgElementSet bumped() {
		PgElementSet geom = PnStiffMatrixTest.square(5);
		// Vertices are numbered i + 5j. Indices 1..3 reach only the interior 3x3 block.
		for (int j = 1; j < 4; j++)
			for (int i = 1; i < 4; i++)
				geom.getVertex(i + 5 * j).m_data[2] = (i == 2 && j == 2) ? 0.5 : 0.2 * i;
		return geom;
	}

	private static void waitUntilDone(PnEnergyMinimizer min) throws InterruptedException {
		// The loop polls up to 600 times every 50 ms, about 30 seconds, while the minimizer is
		// running or not yet stopped. If time runs out, the assertion below fails.
		for (int i = 0; i < 600 && (min.isRunning() || !min.isStopped()); i++)
			Thread.sleep(50);
		assertFalse(min.isRunning());
	}

	private static void assertFlatWithBoundaryKept(PgElementSet geom) {
		for (int j = 0; j < 5; j++)
			for (int i = 0; i < 5; i++) {
				PdVector v = geom.getVertex(i + 5 * j);
				assertEquals(0, v.m_data[2], 1e-4);
				if (i == 0 || j == 0 || i == 4 || j == 4) {
					// Boundary coordinates are quarters, which are exact in double, so they are
					// compared with tolerance 0.
					assertEquals(i / 4., v.m_data[0], 0);
					assertEquals(j / 4., v.m_data[1], 0);
				}
			}
	}

	@Test
	public void panelMinimizesDirichletEnergy() throws InterruptedException {
		PgElementSet geom = bumped();
		PnEnergyMinimizer min = new PnEnergyMinimizer();
		min.setSurface(geom, geom);
		PnEnergyMinimizer_IP ip = (PnEnergyMinimizer_IP) min.getInfoPanel();
		// Choose the Dirichlet energy, then press Minimize.
		ip.m_cEnergy.select(0);
		// Selecting the item alone does not reach the minimizer; the panel reacts only to the
		// event.
		ip.itemStateChanged(new ItemEvent(ip.m_cEnergy, ItemEvent.ITEM_STATE_CHANGED, ip.m_cEnergy.getItem(0), ItemEvent.SELECTED));
		assertTrue(min.getEnergy() instanceof PnDiriEnergy);
		double initial = min.getEnergy().eval(coords(geom));
		// Presses Minimize through a synthetic action event that carries the button's label as its
		// command.
		ip.actionPerformed(new ActionEvent(ip.m_bMinimize, ActionEvent.ACTION_PERFORMED, ip.m_bMinimize.getLabel()));
		waitUntilDone(min);
		double fin = min.getEnergy().eval(coords(geom));
		assertTrue(fin < initial);
		// The harmonic surface over a flat boundary is the flat square.
		assertFlatWithBoundaryKept(geom);
	}

	@Test
	public void stepsDescendAndQuadMeshIsTriangulated() throws InterruptedException {
		// A quadrilateral mesh is cut into triangles when the energy is set.
		PgElementSet geom = PnStiffMatrixTest.square(5);
		PgElementSet quads = new PgElementSet(3);
		quads.setNumVertices(25);
		for (int i = 0; i < 25; i++)
			quads.setVertex(i, geom.getVertex(i));
		quads.setDimOfElements(4);
		quads.setNumElements(16);
		for (int j = 0; j < 4; j++)
			for (int i = 0; i < 4; i++) {
				int a = i + 5 * j;
				// Corners a, a+1, a+6, a+5 run around one cell of the 5x5 grid.
				quads.setElement(i + 4 * j, new PiVector(a, a + 1, a + 6, a + 5));
			}
		quads.makeNeighbour();
		// Vertex 12 is the centre (2,2).
		quads.getVertex(12).m_data[2] = 1;
		PnEnergyMinimizer min = new PnEnergyMinimizer();
		min.setEnergy(new PnDiriEnergy());
		min.setSurface(quads, quads);
		// setSurface has turned the 16 quads into triangles.
		assertEquals(3, quads.getDimOfElements());
		double initial = min.getEnergy().eval(coords(quads));
		// One descent step on its own must already lower the energy.
		min.step();
		double afterStep = min.getEnergy().eval(coords(quads));
		assertTrue(afterStep < initial);
		min.setNumLoops(3);
		min.minimize();
		waitUntilDone(min);
		assertFlatWithBoundaryKept(quads);
	}

	@Test
	public void missingSurfaceIsRefused() {
		PnEnergyMinimizer min = new PnEnergyMinimizer();
		min.setEnergy(new PnDiriEnergy());
		// A null surface is refused, and the stored surface stays null.
		assertFalse(min.setSurface(null, null));
		assertFalse(new PnDiriEnergy().setSurface(null, PnStiffMatrixTest.square(3)));
		assertEquals(null, min.getSurface());
	}

	private static PdVector coords(PgElementSet geom) {
		// The layout is x0, y0, z0, x1, …; that is, 3·i + k for vertex i and coordinate k.
		PdVector c = new PdVector(3 * geom.getNumVertices());
		for (int i = 0; i < geom.getNumVertices(); i++)
			for (int k = 0; k < 3; k++)
				c.m_data[3 * i + k] = geom.getVertex(i).m_data[k];
		return c;
	}

	@Test
	public void freeBoundaryWithoutBoundaryList() {
		PgElementSet geom = bumped();
		assertEquals(null, geom.getBoundaries());
		PnDiriEnergy energy = new PnDiriEnergy();
		// With this off, boundary vertices keep their gradient. Vertex 1 shares a triangle with
		// vertex 6, which is lifted to 0.2, so its z gradient is nonzero.
		energy.setZeroGradientAtBounds(false);
		assertTrue(energy.setSurface(geom, geom));
		PdVector grad = energy.evalGradient(coords(geom), null);
		// vertex 1 on the boundary is pulled towards the lifted interior
		assertTrue(grad.m_data[3 * 1 + 2] != 0);
		// the constrain matrix buffers are made when it is switched on
		energy = new PnDiriEnergy();
		// The constraint matrix is switched on before setSurface, so setSurface must succeed in
		// that mode too.
		energy.setUseConstrainMatrix(true);
		assertTrue(energy.setSurface(geom, geom));
	}
}
