package jvx.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.viewer.PvViewer;
import jvx.cellular.PnCellOperatorTest;
import jvx.geom.PgElementSet_Menu;
import jvx.geom.PwTestMeshes;
import jvx.project.MenuJob;

/** Visualize and Create Scalar Fields: height fields, their colours and chopping. */
public class PwScalarFieldTest {
	static final double EPS = 1.e-12;

	@Test
	public void heightFieldColorsAndChop() throws Exception {
		PgElementSet g = Meshes.grid(4);
		for (int i = 0; i < g.getNumVertices(); i++)
			g.getVertex(i).m_data[2] = g.getVertex(i).m_data[0];	// z = x
		PvViewer viewer = new PvViewer();
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_SCALAR_FIELD];
		PwScalarField sfield = (PwScalarField) MenuJob.run(viewer, g, label);
		// a new scalar field on the vertices, first the x height
		PgVectorField sf = g.getSelectedVectorField();
		assertEquals(1, sf.getDimOfVectors());
		assertEquals(g.getNumVertices(), sf.getNumVectors());
		for (int i = 0; i < g.getNumVertices(); i++)
			assertEquals(g.getVertex(i).m_data[0], sf.getVector(i).m_data[0], EPS);

		// the z height chosen in the panel
		sfield.setScalarType(PwScalarField.SCALAR_Z_HEIGHT);
		sfield.update(sfield);
		assertEquals(0., sfield.getColorMin(), EPS);
		assertEquals(1., sfield.getColorMax(), EPS);
		for (int i = 0; i < g.getNumVertices(); i++) {
			assertEquals(g.getVertex(i).m_data[2], sf.getVector(i).m_data[0], EPS);
			assertNotNull(g.getVertexColor(i));
			// equal heights, equal colours
			assertEquals(g.getVertexColor(i % 5), g.getVertexColor(i));
		}
		assertNotEquals(g.getVertexColor(0), g.getVertexColor(4));
		// the display shows them: the low and the high side of the grid differ
		BufferedImage img = PnCellOperatorTest.image(viewer);
		int[] low = PnCellOperatorTest.pixel(img, .1, .4), high = PnCellOperatorTest.pixel(img, .85, .4);
		assertNotEquals(img.getRGB(low[0], low[1]), img.getRGB(high[0], high[1]));

		// chop the field at 0.5
		sfield.m_bChopField = true;
		sfield.m_chopMax.setValue(.5);
		sfield.m_chopMax.update(sfield.m_chopMax);
		for (int i = 0; i < g.getNumVertices(); i++)
			assertEquals(Math.min(.5, g.getVertex(i).m_data[2]), sf.getVector(i).m_data[0], EPS);
		PwTestMeshes.close(sfield);
		viewer.getFrame().dispose();
	}
}
