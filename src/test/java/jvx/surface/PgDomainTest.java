/*
 * Exercises PgDomain together with its descriptor. It covers the default 9 x 9 grid and linking
 * the u direction through the descriptor's Info panel, which leaves two u values, then unlinking
 * it again. It also switches the control panel to the polar type, where each vertex lies at
 * distance |u| from the origin. A second test copies a descriptor into one that shows a u line.
 */
package jvx.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;

import org.junit.Test;

import jv.vecmath.PdVector;

/** A parameter domain and its descriptor panel. */
public class PgDomainTest {
	/**
	 * The matching SELECTED event is sent by hand because setState alone fires no item listener in
	 * AWT.
	 */
	static void check(Checkbox box, PgDomain_CP cp) {
		box.setState(true);
		cp.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
	}

	@Test
	public void domainFollowsDescriptorAndType() {
		PgDomain domain = new PgDomain(2);
		domain.compute();
		PgDomain_CP cp = (PgDomain_CP) domain.newInspector("_CP");
		assertNotNull(cp);
		// There are 81 = 9 * 9 vertices and 64 = 8 * 8 elements; vertex 80 is the far corner,
		// where u = 20.
		assertEquals(81, domain.getNumVertices());
		assertEquals(64, domain.getNumElements());
		assertEquals(20., domain.getVertex(80).m_data[0], 1e-12);

		PgDomainDescr descr = domain.getDescr();
		PgDomainDescr_IP ip = (PgDomainDescr_IP) descr.getInspector("Info");
		ip.m_cULink.setState(true);
		ip.itemStateChanged(new ItemEvent(ip.m_cULink, ItemEvent.ITEM_STATE_CHANGED, ip.m_cULink, ItemEvent.SELECTED));
		// Once linked, u keeps only 2 values: 2 * 9 vertices, 1 * 8 elements, and the first vertex
		// at u = 0.
		assertEquals(2 * 9, domain.getNumVertices());
		assertEquals(8, domain.getNumElements());
		assertEquals(0., domain.getVertex(0).m_data[0], 1e-12);

		ip.m_cULink.setState(false);
		ip.itemStateChanged(new ItemEvent(ip.m_cULink, ItemEvent.ITEM_STATE_CHANGED, ip.m_cULink, ItemEvent.DESELECTED));
		assertEquals(81, domain.getNumVertices());

		check(cp.m_cPolar, cp);
		assertEquals(PgDomain.DOMAIN_POLAR, domain.getDomainType());
		double[] uv = new double[2];
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++) {
				domain.getDescr().eval(uv, i, j);
				PdVector v = domain.getVertex(i * 9 + j);
				// In the polar type each grid value (u, v) lands at distance |u| from the origin.
				assertEquals(Math.abs(uv[0]), v.length(), 1e-9);
			}
	}

	@Test
	public void copyIntoDescriptorShowingLine() {
		PgDomainDescr src = new PgDomainDescr(2);
		src.setSize(-1., -2., 3., 4.);
		src.setDiscr(5, 6);
		PgDomainDescr descr = new PgDomainDescr(2);
		descr.showULine(true);
		descr.copy(src);
		assertEquals(-1., descr.getUMin(), 1e-12);
		assertEquals(3., descr.getUMax(), 1e-12);
		assertEquals(5, descr.getNumULines());
	}
}
