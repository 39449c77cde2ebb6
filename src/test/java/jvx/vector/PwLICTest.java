package jvx.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.PixelGrabber;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.geom.PgElementSet_Menu;
import jvx.geom.PwTestMeshes;
import jvx.project.MenuJob;

/** Line Integral Convolution: a noise texture smeared along the field. */
public class PwLICTest {

	/** Grey values of the texture image of g. */
	static int[] grey(PgElementSet g, Dimension size) throws InterruptedException {
		Image img = g.getTexture().getImage();
		assertNotNull(img);
		int[] pix = new int[size.width * size.height];
		PixelGrabber grab = new PixelGrabber(img, 0, 0, size.width, size.height, pix, 0, size.width);
		assertTrue(grab.grabPixels());
		assertEquals(size.width, grab.getWidth());
		assertEquals(size.height, grab.getHeight());
		for (int i = 0; i < pix.length; i++)
			pix[i] &= 0xff;
		return pix;
	}

	/** Wait for the computing thread of the workshop. */
	static void await(PwLIC lic) throws InterruptedException {
		for (int t = 0; t < 600 && lic.isComputingLIC(); t++)
			Thread.sleep(50);
		assertFalse(lic.isComputingLIC());
	}

	@Test
	public void licTextureOfConstantField() throws InterruptedException {
		PgElementSet g = Meshes.grid(3);
		Meshes.addField(g, 0, p -> new PdVector(1., .5, 0.));
		PvViewer viewer = new PvViewer();
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_LIC];
		PwLIC lic = (PwLIC) MenuJob.run(viewer, g, label);
		// the buttons: compute texture size, make LIC
		lic.computeTextureSize();
		Dimension size = lic.getTextureSize();
		assertTrue(size.width > 0 && size.height > 0);
		lic.startLIC(false);
		await(lic);
		// texture coordinates for each element corner, an image of the texture size with grey values
		assertEquals(g.getNumElements(), g.getElementTextures().length);
		for (int e = 0; e < g.getNumElements(); e++)
			for (int k = 0; k < 3; k++) {
				PdVector t = g.getElementTexture(e)[k];
				assertTrue(t.m_data[0] >= 0. && t.m_data[0] <= 1. && t.m_data[1] >= 0. && t.m_data[1] <= 1.);
			}
		int[] pix = grey(g, size);
		int min = 255, max = 0;
		for (int p : pix) {
			min = Math.min(min, p);
			max = Math.max(max, p);
		}
		assertTrue(min + " " + max, max - min > 20);

		// the preview gives an image of the same size
		lic.startLIC(true);
		await(lic);
		assertEquals(pix.length, grey(g, size).length);
		PwTestMeshes.close(lic);
		viewer.getFrame().dispose();
	}
}
