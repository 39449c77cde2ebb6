/*
 * Checks that the export settings write one file per chosen format and an image of the display. A
 * cube is added to a viewer, and the export is set up with a directory, a base name and a list of
 * formats. Then ok() runs it. Each geometry file written must read back as the same six faces, and
 * the image must have the expected size.
 */
package jvx.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jv.geom.PgElementSet;
import jv.loader.PgLoader;
import jv.vecmath.PiVector;
import jv.viewer.PvViewer;

/** File &gt; Export... writes the geometries of the viewer's display and an image of it. */
public class PsExportInfoTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Vertex i takes its coordinates from the bits of i: bit 0 for x, bit 1 for y and bit 2 for z.
	 * For example, 6 is binary 110, which gives (0, 1, 1).
	 */
	static PgElementSet cube() {
		PgElementSet cube = new PgElementSet(3);
		cube.setName("cube");
		cube.setNumVertices(8);
		for (int i = 0; i < 8; i++)
			cube.setVertex(i, i & 1, (i >> 1) & 1, (i >> 2) & 1);
		int[][] face = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
		cube.setNumElements(6);
		for (int i = 0; i < 6; i++)
			cube.setElement(i, new PiVector(face[i]));
		return cube;
	}

	@Test
	public void writesGeometryFormatsAndImage() throws IOException {
		PvViewer viewer = new PvViewer();
		PgElementSet cube = cube();
		viewer.addGeometry(cube);
		PsExportInfo export = new PsExportInfo();
		export.setViewer(viewer);
		export.setDisplay(viewer.getDisplay());
		export.setDirectory(m_folder.getRoot().getPath() + File.separator);
		// The extension of the base name is replaced by that of each format: model.off, model.stl
		// and so on.
		export.setBaseFileName("model.jvx");
		export.setExportedFiles(new int[] {PsExportInfo.FILE_FORMAT_OFF, PsExportInfo.FILE_FORMAT_STL,
			PsExportInfo.FILE_FORMAT_WRL, PsExportInfo.FILE_FORMAT_FE, PsExportInfo.FILE_FORMAT_JVX,
			PsExportInfo.FILE_FORMAT_PNG});
		export.ok();

		for (String ext : new String[] {"off", "stl", "wrl", "fe"}) {
			PgElementSet back = (PgElementSet) new PgLoader().loadGeometry(m_folder.getRoot() + "/model." + ext)[0];
			assertEquals(ext, 6, back.getNumElements());
			for (int i = 0; i < 6; i++)
				for (int j = 0; j < 4; j++)
					assertArrayEquals(ext, cube.getVertex(cube.getElement(i).m_data[j]).m_data,
						back.getVertex(back.getElement(i).m_data[j]).m_data, 1e-6);
		}
		// JVX is in the list, yet no model.jvx is expected.
		assertFalse(new File(m_folder.getRoot(), "model.jvx").exists());
		// The image gets the suffix _scrn and must be 1280 by 1024 pixels.
		BufferedImage image = ImageIO.read(new File(m_folder.getRoot(), "model_scrn.png"));
		assertEquals(1280, image.getWidth());
		assertEquals(1024, image.getHeight());
	}
}
