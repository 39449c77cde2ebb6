package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.project.MenuJob;

/** Noise: the PwNoise workshop. */
public class PwNoiseTest {
	static double moved(PgElementSet g, PgElementSet orig, int i) {
		return PdVector.subNew(g.getVertex(i), orig.getVertex(i)).length();
	}

	@Test
	public void noiseVertices() {
		PgElementSet g = PwTestMeshes.flatGrid();
		PgElementSet orig = (PgElementSet) g.clone();
		PvViewer viewer = new PvViewer();
		PwNoise noise = (PwNoise) MenuJob.run(viewer, g,
			new PgPointSet_Menu().m_pointSetMethod[PgPointSet_Menu.MTHD_NOISE]);

		// the amplitude slider moves every vertex by at most amplitude*sqrt(3), without normals in any direction
		noise.m_eps.setValue(0.1);
		noise.m_eps.update(noise.m_eps);
		int num = 0;
		for (int i = 0; i < 9; i++) {
			assertTrue(moved(g, orig, i) <= 0.1 * Math.sqrt(3.) + 1e-12);
			if (moved(g, orig, i) > 0.)
				num++;
		}
		assertEquals(9, num);

		// keeping the boundary (the panel's check box) moves the centre alone
		noise.setEnabledKeepBoundary(true);
		noise.noise();
		noise.update(noise);
		for (int i = 0; i < 9; i++)
			assertEquals(i == 4, moved(g, orig, i) > 0.);

		// frequency 3 noises a third of the vertices
		noise.setEnabledKeepBoundary(false);
		noise.m_frequency.setValue(3);
		noise.m_frequency.update(noise.m_frequency);
		num = 0;
		for (int i = 0; i < 9; i++)
			if (moved(g, orig, i) > 0.)
				num++;
		assertEquals(3, num);

		// cancel brings back the grid
		noise.cancel();
		for (int i = 0; i < 9; i++)
			assertEquals(0., moved(g, orig, i), 0.);
		viewer.getFrame().dispose();
	}

	@Test
	public void noiseAlongNormalsOnly() {
		PgElementSet g = PwTestMeshes.flatGrid();
		g.makeVertexNormals();
		PgElementSet orig = (PgElementSet) g.clone();
		PwNoise noise = new PwNoise();
		noise.setGeometry(g);
		// with vertex normals the noise goes along the normals by default: the grid leaves its plane only
		noise.setAmplitude(0.1);
		noise.noise();
		double up = 0.;
		for (int i = 0; i < 9; i++) {
			assertEquals(0., g.getVertex(i).m_data[0] - orig.getVertex(i).m_data[0], 1e-12);
			assertEquals(0., g.getVertex(i).m_data[1] - orig.getVertex(i).m_data[1], 1e-12);
			up += Math.abs(g.getVertex(i).m_data[2]);
		}
		assertTrue(up > 0.);
		// tangential noise keeps the plane
		noise.setEnabledNoiseNormal(false);
		noise.setEnabledNoiseTangential(true);
		noise.noise();
		for (int i = 0; i < 9; i++)
			assertEquals(0., g.getVertex(i).m_data[2], 1e-12);
	}
}
