package jvx.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.PixelGrabber;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;
import jvx.geom.PgElementSet_Menu;
import jvx.geom.PwTestMeshes;
import jvx.project.MenuJob;

/** Make/Color Texture from Rot/Div: rotation and divergence of element based fields as textures. */
public class PwRotDivTest {
	static final double EPS = 1.e-12;
	/** The middle vertex of Meshes.grid(4), at (0.5, 0.5). */
	static final int MID = 12;

	/** Value of the workshop's scalar field at the middle vertex, the same in every element around it. */
	static double valueAtMid(PgElementSet g, PwRotDiv w) {
		double val = Double.NaN;
		for (int e = 0; e < g.getNumElements(); e++) {
			PiVector el = g.getElement(e);
			for (int k = 0; k < 3; k++)
				if (el.m_data[k] == MID) {
					if (!Double.isNaN(val))
						assertEquals(val, w.m_scalarField[e].getEntry(k), EPS);
					val = w.m_scalarField[e].getEntry(k);
				}
		}
		return val;
	}

	@Test
	public void textureFromRotationAndDivergence() throws InterruptedException {
		PgElementSet g = Meshes.grid(4);
		// a rotation around the middle of the square
		Meshes.addField(g, 1, p -> new PdVector(.5 - p.m_data[1], p.m_data[0] - .5, 0.));
		PvViewer viewer = new PvViewer();
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_TEXTURE_FROM_ROT_DIV];
		PwRotDiv w = (PwRotDiv) MenuJob.run(viewer, g, label);
		assertEquals(PwRotDiv.VERTEX_ROTATION, w.getFieldType());
		double rot = valueAtMid(g, w);
		assertTrue(rot > .1);
		assertEquals(rot, w.getMaximumValue(), EPS);
		// the rotation field has no divergence inside
		w.setFieldType(PwRotDiv.VERTEX_DIVERGENCE);
		assertEquals(0., valueAtMid(g, w), EPS);
		w.setFieldType(PwRotDiv.VERTEX_ROTATION);

		// make texture: a colour ramp and texture coordinates per element corner
		w.makeTexture();
		w.makeEverythingVisible();
		assertTrue(g.isShowingElementTexture());
		Image ramp = g.getTexture().getImage();
		assertNotNull(ramp);
		assertEquals(g.getNumElements(), g.getElementTextures().length);
		for (int e = 0; e < g.getNumElements(); e++)
			for (int k = 0; k < 3; k++) {
				double t = g.getElementTexture(e)[k].m_data[1];
				assertTrue(t >= 0. && t <= 1.);
				if (g.getElement(e).m_data[k] == MID)	// positive values lie in the upper half of the ramp
					assertEquals(.5 - .5 * (rot - w.m_middle.getValue()) / w.m_extension.getValue(), t, EPS);
			}

		// color the existing texture
		w.setColorExistentTexture(true);
		w.makeTexture();
		Image colored = g.getTexture().getImage();
		assertNotSame(ramp, colored);
		int[] pix = new int[2 * 511];
		PixelGrabber grab = new PixelGrabber(colored, 0, 0, 2, 511, pix, 0, 2);
		assertTrue(grab.grabPixels());
		assertEquals(0xff, pix[0] >>> 24);
		PwTestMeshes.close(w);
		viewer.getFrame().dispose();
	}

	/** A field pointing away from the middle has divergence but no rotation there. */
	@Test
	public void divergenceOfRadialField() {
		PgElementSet g = Meshes.grid(4);
		Meshes.addField(g, 0, p -> new PdVector(1., 0., 0.));	// a vertex based field is skipped
		Meshes.addField(g, 1, p -> new PdVector(p.m_data[0] - .5, p.m_data[1] - .5, 0.));
		PwRotDiv w = new PwRotDiv();
		w.setGeometry(g);
		assertEquals(2, w.m_vecindex.getValue());
		assertEquals(0., valueAtMid(g, w), EPS);
		w.setFieldType(PwRotDiv.VERTEX_DIVERGENCE);
		assertTrue(valueAtMid(g, w) > .1);
	}

	/** Area weighted edge rotation on a mesh with boundary: boundary edges count zero, no value is lost. */
	@Test
	public void edgeRotationAreaWithBoundary() {
		PgElementSet g = Meshes.grid(4);
		Meshes.addField(g, 1, p -> new PdVector(.5 - p.m_data[1], p.m_data[0] - .5, 0.));
		PwRotDiv w = new PwRotDiv();
		w.setGeometry(g);
		w.setFieldType(PwRotDiv.EDGE_ROTATION_AREA);
		for (int e = 0; e < g.getNumElements(); e++)
			for (int k = 0; k < 3; k++)
				assertTrue(e + " " + k, Double.isFinite(w.m_scalarField[e].getEntry(k)));
		assertTrue(w.getMaximumValue() > 0.);
	}
}
