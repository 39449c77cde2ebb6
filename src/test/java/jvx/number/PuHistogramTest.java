package jvx.number;

import static org.junit.Assert.assertEquals;

import java.awt.event.ItemEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jvx.geom.PwHistogram;
import jvx.project.PjWorkshop_Dialog;

/** Histogram: the PwHistogram workshop counting quantities of an element set with a PuHistogram. */
public class PuHistogramTest {
	/** Sum of the counts of the bins. */
	private static double sum(PuHistogram h) {
		double s = 0.;
		for (double c : h.m_binCount)
			s += c;
		return s;
	}

	@Test
	public void countsOfAGrid() {
		// square [0,2]x[0,1] of two cells, each split into two triangles
		PgElementSet g = new PgElementSet(3);
		g.setNumVertices(6);
		for (int i = 0; i < 6; i++)
			g.setVertex(i, i % 3, i / 3, 0);
		g.setNumElements(4);
		g.setElement(0, 0, 1, 4);
		g.setElement(1, 0, 4, 3);
		g.setElement(2, 1, 2, 5);
		g.setElement(3, 1, 5, 4);
		g.makeNeighbour();
		// as the menu opens it
		PwHistogram work = new PwHistogram();
		work.setGeometry(g);
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(work);
		dialog.update(work);
		PuHistogram h = work.getHistogram();

		// 9 edges: 7 of length 1, 2 diagonals
		assertEquals(9., sum(h), 0.);
		assertEquals(1., h.m_sampleMin, 0.);
		assertEquals(Math.sqrt(2.), h.m_sampleMax, 1e-15);
		assertEquals(7., h.m_binCount[0], 0.);
		assertEquals(2., h.m_binCount[h.getNumBins() - 1], 0.);

		// the panel's choice: 12 angles of the triangles, 45 or 90 degrees
		java.awt.Choice quantity = (java.awt.Choice) find(work.getInspector("_IP"), java.awt.Choice.class);
		quantity.select(2);
		((java.awt.event.ItemListener) work.getInspector("_IP")).itemStateChanged(
			new ItemEvent(quantity, ItemEvent.ITEM_STATE_CHANGED, quantity.getSelectedItem(), ItemEvent.SELECTED));
		assertEquals(2, work.getQuantity());
		assertEquals(12., sum(h), 0.);
		assertEquals(8., h.m_binCount[0], 0.);
		// relative counts by Sturges' rule: ceil(1+log2(12)) = 5 bins adding up to one
		h.setClassType(PuHistogram.NUMBINS_STURGES);
		h.setCountType(PuHistogram.COUNT_RELATIVE);
		h.update(h);
		assertEquals(5, h.getNumBins());
		assertEquals(1., sum(h), 1e-12);
		// valences of the 6 vertices
		work.setQuantity(3);
		assertEquals(1., sum(h), 1e-12);
		assertEquals(2., h.m_sampleMin, 0.);
		assertEquals(4., h.m_sampleMax, 0.);
		dialog.dispose();
	}

	@Test
	public void largestSampleIsCounted() {
		// the upper bound of the last bin, summed up from the steps, would lie below the largest sample
		PuHistogram h = new PuHistogram("h", null);
		h.setSamples(new PdVector(0.006117182265761301, 0.969821979288969));
		h.setNumBins(3);
		h.update(h);
		assertEquals(1., h.m_binCount[0], 0.);
		assertEquals(1., h.m_binCount[2], 0.);
	}

	@Test
	public void boundsWithoutSamplesGiveEmptyBins() {
		PuHistogram h = new PuHistogram("h", null);
		h.setSamples(new PdVector(0.2, 0.4));
		h.setEnabledSampleBnd(true);
		h.setSampleBnd(0.5, 1.);
		h.setNumBins(4);
		h.update(h);
		assertEquals(4, h.m_binCount.length);
		assertEquals(0., sum(h), 0.);
	}

	/** First component of the class in the container or its children. */
	private static java.awt.Component find(java.awt.Container c, Class<?> cls) {
		for (java.awt.Component comp : c.getComponents()) {
			if (cls.isInstance(comp))
				return comp;
			if (comp instanceof java.awt.Container) {
				java.awt.Component res = find((java.awt.Container) comp, cls);
				if (res != null)
					return res;
			}
		}
		return null;
	}
}
