/*
 * Checks PgGenusSurface by counting vertices, elements and the Euler characteristic V - E + F,
 * which is computed here from the element lists. The counts must match genus 3 by default and
 * genus 5 after the genus slider changes. They must stay at genus 3 when the control panel places
 * the holes on a circle.
 */
package jvx.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.event.ItemEvent;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PiVector;

/** Closed surfaces with holes: a new genus gives a new surface of that genus. */
public class PgGenusSurfaceTest {
	/** Vertices minus edges plus elements; 2 - 2*genus for a closed orientable surface. */
	static int euler(PgElementSet geom) {
		// Each undirected edge becomes one long key with the smaller index in the high 32 bits, so
		// an edge shared by two elements counts once; for example (7, 3) and (3, 7) both give
		// 3<<32 | 7.
		Set<Long> edges = new HashSet<>();
		for (int e = 0; e < geom.getNumElements(); e++) {
			PiVector el = geom.getElement(e);
			for (int k = 0; k < el.getSize(); k++) {
				int a = el.m_data[k], b = el.m_data[(k + 1) % el.getSize()];
				edges.add((long) Math.min(a, b) << 32 | Math.max(a, b));
			}
		}
		return geom.getNumVertices() - edges.size() + geom.getNumElements();
	}

	@Test
	public void newGenusGivesNewSurface() {
		PgGenusSurface surf = new PgGenusSurface();
		assertNotNull(surf.newInspector("_CP"));
		assertEquals(3, surf.getGenus());
		// Vertices number 4 + 12 per hole, so 40 for genus 3, and the Euler characteristic must be
		// 2 - 6 = -4.
		assertEquals(4 + 12 * 3, surf.getNumVertices());
		assertEquals(2 - 2 * 3, euler(surf));
		double xSize = surf.getXSize();

		surf.m_genus.setValue(5);
		surf.m_genus.update(surf.m_genus);
		assertEquals(4 + 12 * 5, surf.getNumVertices());
		assertEquals(2 + 14 * 5, surf.getNumElements());
		assertEquals(2 - 2 * 5, euler(surf));
		// The x extent grows in proportion to the genus, to 5/3 of its genus-3 size.
		assertEquals(xSize * 5 / 3, surf.getXSize(), 1e-12);
	}

	@Test
	public void holesOnACircleGiveTheSameGenus() {
		PgGenusSurface surf = new PgGenusSurface();
		PgGenusSurface_CP cp = (PgGenusSurface_CP) surf.newInspector("_CP");
		cp.m_cCircle.setState(true);
		cp.itemStateChanged(new ItemEvent(cp.m_cCircle, ItemEvent.ITEM_STATE_CHANGED, cp.m_cCircle, ItemEvent.SELECTED));
		// On a circle there are 12 vertices and 13 elements per hole plus 2, and every vertex
		// stays within the surface radius in the xy plane.
		assertEquals(12 * 3, surf.getNumVertices());
		assertEquals(2 + 13 * 3, surf.getNumElements());
		assertEquals(2 - 2 * 3, euler(surf));
		double r = surf.getRadiusOfSurface();
		for (int i = 0; i < surf.getNumVertices(); i++)
			assertEquals(true, Math.hypot(surf.getVertex(i).m_data[0], surf.getVertex(i).m_data[1]) <= r + 1e-9);
	}
}
