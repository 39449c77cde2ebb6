/*
 * Checks that a surface of rotation places each meridian point on a circle around the z-axis. The
 * default has 10 meridian points times 9 angles, and there are 13 angles after the discretization
 * is set to 12.
 */
package jvx.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import jv.vecmath.PdVector;

/** A surface of rotation around the z-axis. */
public class PgSurfaceOfRotationTest {
	@Test
	public void rotatesMeridianAndFollowsDiscretization() {
		PgSurfaceOfRotation surf = new PgSurfaceOfRotation(3);
		surf.compute();
		assertNotNull(surf.newInspector("_CP"));
		assertEquals(10 * 9, surf.getNumVertices());
		assertEquals(9 * 8, surf.getNumElements());

		surf.m_discr.setValue(12);
		surf.m_discr.update(surf.m_discr);
		assertEquals(10 * 13, surf.getNumVertices());
		double angle = surf.m_angle.getValue();
		for (int i = 0; i < 10; i++) {
			PdVector m = surf.getMeridian().getVertex(i);
			for (int j = 0; j < 13; j++) {
				PdVector v = surf.getVertex(i * 13 + j);
				assertEquals(m.m_data[0], Math.hypot(v.m_data[0], v.m_data[1]), 1e-9);
				assertEquals(m.m_data[2], v.m_data[2], 1e-9);
				// Step j of 12 starts at angle 0.1 and spans m_angle; the radius comes from the
				// meridian's x and the height from its z.
				double phi = 0.1 + angle * j / 12;
				assertEquals(m.m_data[0] * Math.cos(phi), v.m_data[0], 1e-9);
				assertEquals(m.m_data[0] * Math.sin(phi), v.m_data[1], 1e-9);
			}
		}
	}
}
