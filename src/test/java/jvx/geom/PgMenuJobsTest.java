/*
 * Tests three menu jobs the way the program runs them: starting the viewer from command-line
 * arguments, checking a mesh for manifoldness, and building a histogram of mesh quantities.
 * twoTriangles builds the shared fixture, either the unit square split along its diagonal or a
 * bowtie of two triangles meeting only at vertex 0. field reads private histogram state by
 * reflection so the bin counts can be checked. checkManifold redirects System.out to read the
 * job's printed report and restores it in a finally block. Each test disposes the viewer frame it
 * opened at its end.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.project.PgGeometryIf;
import jv.viewer.PvViewer;
import jvx.loader.TestFolder;
import jvx.number.PuHistogram;
import jvx.project.MenuJob;
import jvx.surface.PgParmSurface;

/** Jobs that had no test going the program's way: the start, Check Manifold, Histogram. */
public class PgMenuJobsTest {
	@Rule
	public TestFolder m_folder = new TestFolder();

	/** Triangles (0,1,2) and (0,3,4) meeting only at vertex 0 (bowtie) if bowtie, else (0,1,2) and (0,2,3). */
	static PgElementSet twoTriangles(boolean bowtie) {
		PgElementSet g = new PgElementSet(3);
		g.setNumVertices(5);
		g.setVertex(0, 0., 0., 0.);
		g.setVertex(1, 1., 0., 0.);
		g.setVertex(2, 1., 1., 0.);
		g.setVertex(3, 0., 1., 0.);
		g.setVertex(4, -1., -1., 0.);
		g.setNumElements(2);
		g.setElement(0, 0, 1, 2);
		if (bowtie)
			g.setElement(1, 0, 3, 4);
		else
			g.setElement(1, 0, 2, 3);
		// Neighbour information is built here, so both jobs receive a mesh with its element
		// adjacency already set up.
		g.makeNeighbour();
		return g;
	}

	/** A field of the histogram that it shows but gives no getter for. */
	static Object field(Object obj, String name) {
		try {
			// getDeclaredField searches only the runtime class itself, not its superclasses, so
			// the field must be declared in the histogram's own class.
			java.lang.reflect.Field f = obj.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(obj);
		} catch (ReflectiveOperationException e) {
			// A reflection failure becomes an AssertionError, so the test fails without every
			// caller declaring checked exceptions.
			throw new AssertionError(e);
		}
	}

	@Test
	public void startShowsFileAndClassNameArguments() throws IOException {
		String off = m_folder.file("square.off", "OFF\n4 2 0\n0 0 0\n1 0 0\n1 1 0\n0 1 0\n3 0 1 2\n3 0 2 3\n");
		// main receives a file path and a class name; the test expects one geometry loaded from
		// the file and one instance of the named class, in argument order.
		PvViewer.main(new String[] {off, "jvx.surface.PgParmSurface"});
		// main returns nothing, so the viewer it created is fetched from PsConfig.
		PvViewer viewer = (PvViewer) PsConfig.getViewer();
		PgGeometryIf[] geoms = viewer.getDisplay().getGeometries();
		assertEquals(2, geoms.length);
		assertEquals("square", geoms[0].getName());
		assertEquals(2, ((PgElementSet) geoms[0]).getNumElements());
		// the surface is computed on its default 20x20 domain grid
		PgParmSurface surf = (PgParmSurface) geoms[1];
		assertEquals(400, surf.getNumVertices());
		assertEquals(19 * 19, surf.getNumElements());
		// The geometry from the last argument ends up as the selected one.
		assertEquals(surf, viewer.getDisplay().getSelectedGeometry());
		viewer.getFrame().dispose();
	}

	@Test
	public void checkManifold() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// Autoflush is on, so everything the job prints is already in buf when it is read.
			System.setOut(new PrintStream(buf, true));
			PvViewer viewer = new PvViewer();
			String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_CHECK_MANIFOLD];
			assertNull(MenuJob.run(viewer, twoTriangles(false), label));
			assertTrue(buf.toString(), buf.toString().contains("Geometry is manifold."));
			// Clearing the buffer means the next checks see only the bowtie report.
			buf.reset();
			// the vertex shared by two triangles without a common edge is the only fault
			PgElementSet bowtie = twoTriangles(true);
			assertNull(MenuJob.run(viewer, bowtie, label));
			assertTrue(buf.toString(), buf.toString().contains("Non-Manifold Vertices: 1"));
			assertTrue(buf.toString(), !buf.toString().contains("Non-Manifold edges"));
			assertTrue(buf.toString(), !buf.toString().contains("Geometry is manifold."));
			assertEquals(5, bowtie.getNumVertices());
			viewer.getFrame().dispose();
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void histogram() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = twoTriangles(false);
		PwHistogram work = (PwHistogram) MenuJob.run(viewer, g,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_HISTOGRAM]);
		// The default quantity is edge length: the square gives five samples, four sides of 1 and
		// one diagonal of sqrt(2) ≈ 1.414, so 1 falls in the first bin and sqrt(2) in the last.
		PuHistogram h = work.getHistogram();
		// unit square: 4 sides of length 1, one diagonal of sqrt(2)
		assertEquals(1., (Double) field(h, "m_sampleMin"), 0.);
		assertEquals(Math.sqrt(2.), (Double) field(h, "m_sampleMax"), 1e-15);
		double[] count = (double[]) field(h, "m_binCount");
		assertEquals(h.getNumBins(), count.length);
		assertEquals(4., count[0], 0.);
		assertEquals(1., count[count.length - 1], 0.);
		assertEquals(5., java.util.Arrays.stream(count).sum(), 0.);
		// both triangles have area 1/2
		work.setQuantity(1);
		assertEquals(0.5, (Double) field(h, "m_sampleMin"), 1e-15);
		assertEquals(0.5, (Double) field(h, "m_sampleMax"), 1e-15);
		viewer.getFrame().dispose();
	}
}
