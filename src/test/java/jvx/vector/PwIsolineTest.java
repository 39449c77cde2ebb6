package jvx.vector;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.geom.PgElementSet_Menu;
import jvx.geom.PwTestMeshes;
import jvx.project.MenuJob;
import jv.vecmath.PiVector;

/** Isoline Inspector: level lines of a scalar field. */
public class PwIsolineTest {
	static final double EPS = 1.e-12;

	/** Grid with the scalar field f = x on its vertices. */
	static PgElementSet gridWithX(int n) {
		PgElementSet g = Meshes.grid(n);
		PgVectorField f = new PgVectorField(1);
		f.setGeometry(g);
		for (int i = 0; i < g.getNumVertices(); i++)
			f.setVector(i, new PdVector(g.getVertex(i).m_data[0]));
		g.addVectorField(f);
		return g;
	}

	@Test
	public void isolinesOfHeight() {
		PgElementSet g = gridWithX(5);
		PvViewer viewer = new PvViewer();
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_ISOLINE];
		PwIsoline iso = (PwIsoline) MenuJob.run(viewer, g, label);
		// the main level in the middle gives one line x = 0.5 across the square
		assertEquals(.5, iso.m_mainLevel.getValue(), EPS);
		PgPolygonSet lines = iso.m_isolines;
		assertEquals(1, lines.getNumPolygons());
		PiVector line = lines.getPolygon(0);
		double ymin = 1., ymax = 0.;
		for (int k = 0; k < line.getSize(); k++) {
			PdVector v = lines.getVertex(line.m_data[k]);
			assertEquals(.5, v.m_data[0], EPS);
			ymin = Math.min(ymin, v.m_data[1]);
			ymax = Math.max(ymax, v.m_data[1]);
		}
		assertEquals(0., ymin, EPS);
		assertEquals(1., ymax, EPS);

		// the full range: one line for each level, also through vertices
		iso.setRangeType(PwIsoline.RANGE_FULL);
		iso.m_discr.setValue(.2);
		iso.update(iso.m_mainLevel);
		PdVector levels = iso.getLevels();
		assertEquals(5, levels.getSize());
		assertEquals(levels.getSize(), lines.getNumPolygons());
		for (int p = 0; p < lines.getNumPolygons(); p++) {
			PiVector l = lines.getPolygon(p);
			double x = lines.getVertex(l.m_data[0]).m_data[0];
			assertEquals(.2 * Math.round(x / .2), x, 1.e-9);
			for (int k = 0; k < l.getSize(); k++)
				assertEquals(x, lines.getVertex(l.m_data[k]).m_data[0], EPS);
		}
		PwTestMeshes.close(iso);
		viewer.getFrame().dispose();
	}

	/** A zero step in the full range, which the slider allows, keeps the levels. */
	@Test
	public void fullRangeWithZeroStep() {
		PwIsoline iso = new PwIsoline();
		iso.setGeometry(gridWithX(3));
		iso.setRangeType(PwIsoline.RANGE_FULL);
		iso.m_maxLevel.setValue(1.);
		iso.m_discr.setValue(.5);
		iso.update(iso.m_discr);
		assertEquals(2, iso.getLevels().getSize());
		iso.m_discr.setValue(0.);
		iso.update(iso.m_discr);
		assertEquals(2, iso.getLevels().getSize());
	}
}
