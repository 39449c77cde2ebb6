package jvx.geom;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;
import jvx.project.PjWorkshop_Dialog;

/** Evolve: the PwEvolve workshop with PnEvolve. */
public class PwEvolveTest {
	/** Unit square in the x-y plane of two triangles, oriented upwards. */
	static PgElementSet square() {
		PgElementSet g = new PgElementSet(3);
		g.setNumVertices(4);
		g.setVertex(0, new PdVector(0, 0, 0));
		g.setVertex(1, new PdVector(1, 0, 0));
		g.setVertex(2, new PdVector(1, 1, 0));
		g.setVertex(3, new PdVector(0, 1, 0));
		g.setNumElements(2);
		g.setElement(0, new jv.vecmath.PiVector(0, 1, 2));
		g.setElement(1, new jv.vecmath.PiVector(0, 2, 3));
		g.makeNeighbour();
		return g;
	}

	@Test
	public void evolveAlongNormalsAndVectorField() {
		PgElementSet g = square();
		PgVectorField vf = new PgVectorField(3);
		g.addVectorField(vf);
		for (int i = 0; i < 4; i++)
			vf.setVector(i, new PdVector(1, 0, 0));
		PvViewer viewer = new PvViewer();
		PwEvolve evolve = (PwEvolve) MenuJob.run(viewer, g,
			new PgPointSet_Menu().m_pointSetMethod[PgPointSet_Menu.MTHD_EVOLVE]);

		// the offset slider moves the square along its normals
		evolve.m_offsetFactor.setValue(0.5);
		evolve.m_offsetFactor.update(evolve.m_offsetFactor);
		for (int i = 0; i < 4; i++)
			assertEquals(0.5, g.getVertex(i).m_data[2], 1e-12);
		// a further step moves by the increment only; flipped it goes back
		evolve.setEnabledFlip(true);
		evolve.m_offsetFactor.setValue(0.75);
		evolve.m_offsetFactor.update(evolve.m_offsetFactor);
		assertEquals(0.25, g.getVertex(2).m_data[2], 1e-12);

		// along the vector field
		evolve.setEnabledFlip(false);
		evolve.setDirection(4);
		evolve.m_offsetFactor.setValue(1.75);
		evolve.m_offsetFactor.update(evolve.m_offsetFactor);
		assertEquals(2., g.getVertex(1).m_data[0], 1e-12);
		assertEquals(0.25, g.getVertex(1).m_data[2], 1e-12);

		// an element based field is refused: nothing moves
		g.removeAllVectorFields();
		g.addVectorField(new PgVectorField(3, 1));
		evolve.m_offsetFactor.setValue(2.75);
		evolve.m_offsetFactor.update(evolve.m_offsetFactor);
		assertEquals(2., g.getVertex(1).m_data[0], 1e-12);

		// reset brings back the square and the offset
		evolve.reset();
		assertEquals(0., evolve.getOffsetFactor(), 0.);
		assertEquals(1., g.getVertex(1).m_data[0], 0.);
		assertEquals(0., g.getVertex(1).m_data[2], 0.);
		SwingUtilities.getWindowAncestor(evolve.getInspector("_IP")).dispose();
		viewer.getFrame().dispose();
	}

	@Test
	public void setOffsetFactorMovesByTheIncrement() {
		PgElementSet g = square();
		PwEvolve evolve = new PwEvolve();
		evolve.setGeometry(g);
		evolve.setOffsetFactor(0.5);
		evolve.compute();
		evolve.setOffsetFactor(0.75);
		evolve.compute();
		assertEquals(0.75, g.getVertex(2).m_data[2], 1e-12);
	}

	@Test
	public void animationEvolvesOverTime() throws InterruptedException {
		PgElementSet g = square();
		PwEvolve evolve = new PwEvolve();
		evolve.setGeometry(g);
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(evolve);
		evolve.m_offsetFactor.setBounds(0., 1., 0.25, 0.5);
		evolve.m_offsetFactor.update(evolve.m_offsetFactor);
		evolve.start();
		for (int t = 0; t < 200 && evolve.getAnimation().isRunning(); t++)
			Thread.sleep(20);
		evolve.stop();
		// the animation ends at the offset's maximum, the square lies there
		assertEquals(1., evolve.getOffsetFactor(), 1e-12);
		assertEquals(1., g.getVertex(3).m_data[2], 1e-9);
		evolve.close();
		dialog.dispose();
	}
}
