package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.loader.PgLoader;
import jv.project.PvPickEvent;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.loader.TestFolder;
import jvx.project.MenuJob;

/** Compute Geodesics: the PwGeodesic workshop on the square [0,1]^2 of 3*3 cells split into triangles. */
public class PwGeodesicTest {
	private PvViewer m_viewer;
	private PgElementSet m_geom;
	private PwGeodesic m_work;
	private PwGeodesic_IP m_ip;
	@Rule
	public TestFolder m_folder = new TestFolder();

	/** Open the workshop as the element set's menu does. */
	@Before
	public void open() {
		m_viewer = new PvViewer();
		m_geom = PwTestMeshes.grid(3);
		m_work = (PwGeodesic) MenuJob.run(m_viewer, m_geom,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_SHORTEST_GEODESIC]);
		m_ip = (PwGeodesic_IP) m_work.getInspector("_IP");
	}
	@After
	public void close() {
		SwingUtilities.getWindowAncestor(m_ip).dispose();
		m_viewer.getFrame().dispose();
	}

	/** Pick the point with the barycentric coordinates in the element, as the display does. */
	private void pick(int elem, double... bary) {
		m_work.pickInitial(new PvPickEvent(m_geom, elem, -1, null, new PdBary(bary), null));
	}
	/** Choose a checkbox of the panel. */
	private void choose(Checkbox box) {
		box.setState(true);
		m_ip.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
	}
	/** Assert that the geodesic is the straight segment from a to b in the plane z=0. */
	private void assertSegment(double ax, double ay, double bx, double by) {
		PgPolygonOnElementSet poly = m_work.m_geodesic;
		int n = poly.getNumVertices();
		assertEquals(ax, poly.getVertex(0).m_data[0], 1e-9);
		assertEquals(ay, poly.getVertex(0).m_data[1], 1e-9);
		assertEquals(bx, poly.getVertex(n - 1).m_data[0], 1e-9);
		assertEquals(by, poly.getVertex(n - 1).m_data[1], 1e-9);
		for (int i = 0; i < n; i++) {
			PdVector v = poly.getVertex(i);
			assertEquals(0., v.m_data[2], 1e-12);
			assertEquals(0., (v.m_data[0] - ax) * (by - ay) - (v.m_data[1] - ay) * (bx - ax), 1e-9);
		}
		assertEquals(Math.hypot(bx - ax, by - ay), m_work.getActualLength(), 1e-9);
		assertEquals(Math.hypot(bx - ax, by - ay), poly.getLength(), 1e-9);
	}

	@Test
	public void shortestAndStraightest() {
		assertTrue(m_viewer.getDisplay().containsGeometry(m_work.m_geodesic));
		// at first from the centre of the first to the centre of the last triangle
		assertSegment(2. / 9., 1. / 9., 7. / 9., 8. / 9.);
		// pick the corner (0,0), then the vertex (1,2/3) as end point: a straight segment across the cells
		pick(0, 1, 0, 0);
		choose(m_ip.m_cLast);
		assertEquals(false, m_work.getPickFirst());
		pick(10, 0, 0, 1);
		assertSegment(0, 0, 1, 2. / 3.);
		assertTrue(m_work.m_geodesic.getNumVertices() > 3);
		assertTrue(m_ip.m_lLen.getText().startsWith("Measured Length: 1.20"));

		// straightest geodesic from the centre (5/9,4/9) of triangle 8, upwards, of length 0.5
		choose(m_ip.m_cStraightest);
		assertEquals(1, m_work.getMethod());
		assertEquals(true, m_work.getPickFirst());
		m_work.m_startElem.setValue(8);
		m_work.update(m_work.m_startElem);
		m_work.m_angle.setValue(90);
		m_work.update(m_work.m_angle);
		m_work.m_maxLen.setValue(0.5);
		m_work.update(m_work.m_maxLen);
		assertSegment(5. / 9., 4. / 9., 5. / 9., 4. / 9. + 0.5);
		// running into the boundary it stops there
		m_work.m_maxLen.setValue(2.);
		m_work.update(m_work.m_maxLen);
		assertSegment(5. / 9., 4. / 9., 5. / 9., 1.);

		// cancel removes the geodesic
		m_work.cancel();
		assertEquals(false, m_viewer.getDisplay().containsGeometry(m_work.m_geodesic));
	}

	@Test
	public void shortestModes() {
		pick(0, 1, 0, 0);
		m_work.setPickLast();
		pick(10, 0, 0, 1);
		double straight = Math.sqrt(13.) / 3.;
		// along edges: two diagonals and one edge of a cell
		m_work.setShortestMode(2);
		m_work.computeWay();
		assertEquals(2. * Math.sqrt(2.) / 3. + 1. / 3., m_work.getActualLength(), 1e-12);
		// the strip search with branch and bound, and the strip kept from the last geodesic, are straight again
		m_work.setShortestMode(3);
		m_work.computeWay();
		assertEquals(straight, m_work.getActualLength(), 1e-12);
		m_work.setShortestMode(4);
		pick(17, 0, 1, 0);
		assertSegment(0, 0, 1, 1);
		// continued: each picked end point extends the geodesic
		m_work.setShortestMode(1);
		pick(2, 0, 0, 1);
		assertEquals(Math.sqrt(2.) + Math.sqrt(5.) / 3., m_work.getActualLength(), 1e-12);
		pick(0, 1, 0, 0);
		assertEquals(Math.sqrt(2.) + 2. * Math.sqrt(5.) / 3., m_work.getActualLength(), 1e-12);
		// leaving the continued mode keeps the first and last point, which coincide
		m_work.setShortestMode(0);
		m_work.computeWay();
		assertEquals(0., m_work.getActualLength(), 1e-12);
	}

	/** Pick the point (x,y) of the element set in the plane z=0. */
	private void pickAt(double x, double y) {
		for (int e = 0; e < m_geom.getNumElements(); e++) {
			int[] t = m_geom.getElement(e).m_data;
			double[] p0 = m_geom.getVertex(t[0]).m_data, p1 = m_geom.getVertex(t[1]).m_data, p2 = m_geom.getVertex(t[2]).m_data;
			double area = (p1[0] - p0[0]) * (p2[1] - p0[1]) - (p1[1] - p0[1]) * (p2[0] - p0[0]);
			double b1 = ((x - p0[0]) * (p2[1] - p0[1]) - (y - p0[1]) * (p2[0] - p0[0])) / area;
			double b2 = ((p1[0] - p0[0]) * (y - p0[1]) - (p1[1] - p0[1]) * (x - p0[0])) / area;
			if (b1 >= 0 && b2 >= 0 && b1 + b2 <= 1) {
				pick(e, 1 - b1 - b2, b1, b2);
				return;
			}
		}
		throw new AssertionError("no element at " + x + "," + y);
	}

	@Test
	public void homotopicAroundAHole() {
		// square annulus [0,3]^2 without (1,2)^2: from the left band to the right band
		m_geom = PwTestMeshes.annulus();
		PgElementSet.triangulate(m_geom);
		m_geom.makeNeighbour();
		m_work.setGeometry(m_geom);
		m_work.setShortestMode(4);
		pickAt(0.5, 1.2);
		m_work.setPickLast();
		pickAt(2.5, 1.2);
		double below = 2. * Math.hypot(0.5, 0.2) + 1.;
		assertEquals(below, m_work.getActualLength(), 1e-9);
		// moving the end up, the geodesic keeps its way below the hole
		pickAt(2.5, 2.8);
		assertEquals(Math.hypot(0.5, 0.2) + 1. + Math.hypot(0.5, 1.8), m_work.getActualLength(), 1e-9);
		// a new search takes the shorter way above the hole
		double above = Math.hypot(0.5, 0.8) + Math.hypot(1.5, 0.8);
		m_work.setShortestMode(0);
		m_work.computeWay();
		assertEquals(above, m_work.getActualLength(), 1e-9);
		// so does branch and bound, starting from the way below
		m_work.setShortestMode(4);
		pickAt(2.5, 1.2);
		pickAt(2.5, 2.8);
		m_work.setShortestMode(3);
		m_work.computeWay();
		assertEquals(above, m_work.getActualLength(), 1e-9);
	}

	@Test
	public void quadsGiveNoGeodesic() {
		m_geom = PwTestMeshes.annulus();
		m_work.setGeometry(m_geom);
		pick(0, 0.5, 0.5, 0);
		assertEquals(-1., m_work.getActualLength(), 0.);
	}

	@Test
	public void triangleMeshReadFromFile() throws IOException {
		String off = "OFF\n4 2 0\n0 0 0\n1 0 0\n1 1 0\n0 1 0\n3 0 1 2\n3 0 2 3\n";
		PgElementSet square = (PgElementSet) new PgLoader().loadGeometry(m_folder.file("square.off", off))[0];
		PwGeodesic work = (PwGeodesic) MenuJob.run(m_viewer, square,
			new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_SHORTEST_GEODESIC]);
		// from the centre (2/3,1/3) of the first triangle to the centre (1/3,2/3) of the second
		assertEquals(Math.sqrt(2.) / 3., work.getActualLength(), 1e-9);
		SwingUtilities.getWindowAncestor(work.getInspector("_IP")).dispose();
	}
}
