package jvx.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.project.PvPickEvent;
import jv.viewer.PvDisplay;
import jv.viewer.PvViewer;
import jvx.geom.PgElementSet_Menu;
import jvx.geom.PwTestMeshes;
import jvx.project.MenuJob;
import jvx.project.PjWorkshop_Dialog;

/** Game of Life: the PnCellOperator workshop on a grid of quadrilaterals. */
public class PnCellOperatorTest {
	/** The pick a mouse press on element ind sends. */
	public static PvPickEvent pick(PgElementSet g, int ind) {
		return new PvPickEvent(g, ind, -1, null, null, null);
	}
	/** Cells (i,j) of the n*n grid whose elements are tagged alive, as i+","+j. */
	static Set<String> alive(PgElementSet g, int n) {
		Set<String> s = new TreeSet<>();
		for (int e = 0; e < g.getNumElements(); e++)
			if (g.hasTagElement(e, 1))
				s.add(e % n + "," + e / n);
		return s;
	}
	/**
	 * Pixel of the display image where the point (x,y) of the drawing's bounding box lies,
	 * with (0,0) its lower left and (1,1) its upper right corner; the box holds the pixels that are not white.
	 */
	public static int[] pixel(BufferedImage img, double x, double y) {
		int x0 = img.getWidth(), x1 = 0, y0 = img.getHeight(), y1 = 0;
		for (int i = 0; i < img.getWidth(); i++)
			for (int j = 0; j < img.getHeight(); j++)
				if ((img.getRGB(i, j) & 0xffffff) != 0xffffff) {
					x0 = Math.min(x0, i); x1 = Math.max(x1, i);
					y0 = Math.min(y0, j); y1 = Math.max(y1, j);
				}
		return new int[] {(int) Math.round(x0 + x * (x1 - x0)), (int) Math.round(y1 - y * (y1 - y0))};
	}
	/** Image of the display made on the event thread, so that no paint of the display comes between. */
	public static BufferedImage image(PvViewer viewer) throws Exception {
		BufferedImage[] img = new BufferedImage[1];
		EventQueue.invokeAndWait(() -> img[0] = ((PvDisplay) viewer.getDisplay()).getImage(300, 300));
		return img[0];
	}
	/** Colour the display shows at the centre of cell (i,j) of the n*n grid. */
	static Color shown(PvViewer viewer, int n, int i, int j) throws Exception {
		BufferedImage img = image(viewer);
		int[] p = pixel(img, (i + .5) / n, (j + .5) / n);
		return new Color(img.getRGB(p[0], p[1]));
	}
	static Set<String> cells(String... c) {
		return new TreeSet<>(java.util.Arrays.asList(c));
	}
	/** Open the workshop as the element set's method menu does; return its panel. */
	static PnCellOperator_IP open(PvViewer viewer, PnCellOperator op, PgElementSet g) {
		viewer.addGeometry(g);
		op.setGeometry(g);
		op.reset();
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(op);
		dialog.update(op);
		return (PnCellOperator_IP) op.getInspector("_IP");
	}

	@Test
	public void blinkerTurnsWithEachStep() throws Exception {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.quads(5);
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_CELLOPERATOR];
		PnCellOperator op = (PnCellOperator) MenuJob.run(viewer, g, label);
		PnCellOperator_IP ip = (PnCellOperator_IP) op.getInspector("_IP");
		for (int i = 1; i <= 3; i++)
			op.pickInitial(pick(g, 2 * 5 + i));
		assertEquals(cells("1,2", "2,2", "3,2"), alive(g, 5));
		ip.actionPerformed(new ActionEvent(ip.m_bStep, ActionEvent.ACTION_PERFORMED, "step"));
		assertEquals(cells("2,1", "2,2", "2,3"), alive(g, 5));
		// the display shows the living cells apart from the dead ones
		assertEquals(shown(viewer, 5, 2, 1), shown(viewer, 5, 2, 2));
		assertNotEquals(shown(viewer, 5, 2, 1), shown(viewer, 5, 1, 2));
		ip.actionPerformed(new ActionEvent(ip.m_bStep, ActionEvent.ACTION_PERFORMED, "step"));
		assertEquals(cells("1,2", "2,2", "3,2"), alive(g, 5));
		// picking a living cell again kills it
		op.pickInitial(pick(g, 2 * 5 + 1));
		assertEquals(cells("2,2", "3,2"), alive(g, 5));
		PwTestMeshes.close(op);
		viewer.getFrame().dispose();
	}

	@Test
	public void colourOutputWithThreeStates() {
		PgElementSet g = PwTestMeshes.quads(3);
		PnCellOperator op = new PnCellOperator();
		open(new PvViewer(), op, g);
		op.setOutputType(1);
		op.setNumStates(3);
		op.setColor(2, Color.green);
		op.pickInitial(pick(g, 4));
		op.pickInitial(pick(g, 4));
		assertEquals(Color.green, g.getElementColor(4));
	}

	/** A glider marked by one pick moves one cell diagonally in four generations; a run does exactly the number of loops asked for. */
	@Test
	public void gliderRunsGivenNumberOfGenerations() throws InterruptedException {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.quads(8);
		PnCellOperator op = new PnCellOperator();
		PnCellOperator_IP ip = open(viewer, op, g);
		ip.m_cMarkGlider.setState(true);
		ip.itemStateChanged(new ItemEvent(ip.m_cMarkGlider, ItemEvent.ITEM_STATE_CHANGED, ip.m_cMarkGlider, ItemEvent.SELECTED));
		op.pickInitial(pick(g, 4 * 8 + 3));
		assertEquals(cells("4,5", "2,4", "4,4", "3,3", "4,3"), alive(g, 8));
		op.m_sleepTime = 1;
		ip.m_tNumLoops.setText("4");
		ip.actionPerformed(new ActionEvent(ip.m_bOperator, ActionEvent.ACTION_PERFORMED, "start"));
		for (int t = 0; t < 200 && op.m_thread != null; t++)
			Thread.sleep(20);
		assertTrue(op.m_thread == null);
		assertEquals(4, op.m_currLoop);
		assertEquals(cells("5,4", "3,3", "5,3", "4,2", "5,2"), alive(g, 8));
		assertEquals(PsConfig.getMessage(54034), ip.m_bOperator.getLabel());
		viewer.getFrame().dispose();
	}
}
