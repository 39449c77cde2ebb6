package jvx.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Random;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.viewer.PvViewer;
import jvx.geom.PgElementSet_Menu;
import jvx.geom.PwTestMeshes;
import jvx.project.MenuJob;

/** Minesweeper: the PnMinesweeper workshop; picks open elements, with shift they mark a mine. */
public class PnMinesweeperTest {
	static final Color CLOSED = new Color(255, 255, 255), MARKED = new Color(255, 0, 0), OPEN = new Color(107, 157, 255);

	static void key(Component display, int id, int keyCode) {
		for (KeyListener l : display.getKeyListeners()) {
			KeyEvent e = new KeyEvent(display, id, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
			if (id == KeyEvent.KEY_PRESSED)
				l.keyPressed(e);
			else
				l.keyReleased(e);
		}
	}
	/** Each open element shows the number of mines around it as its name; closed ones show nothing. */
	static int checkField(PgElementSet g, PnMinesweeper ms) {
		int numOpen = 0;
		for (int e = 0; e < g.getNumElements(); e++) {
			if (ms.getState(e) != 2) {
				assertEquals("", g.getElement(e).getName());
				continue;
			}
			numOpen++;
			assertFalse(ms.m_bMines[e]);
			assertEquals(OPEN, g.getElementColor(e));
			int mines = 0;
			for (int k = 1; k < ms.m_infCell[e].getSize(); k++) {
				int n = ms.m_infCell[e].m_data[k];
				if (n >= 0 && ms.m_bMines[n])
					mines++;
			}
			assertEquals(String.valueOf(mines), g.getElement(e).getName());
		}
		return numOpen;
	}

	@Test
	public void openAndMarkElements() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.quads(8);
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_MINESWEEPER];
		PnMinesweeper ms = (PnMinesweeper) MenuJob.run(viewer, g, label);
		ms.m_random = new Random(3);	// the mines are laid at the first pick
		assertTrue(g.isShowingIndices());
		assertEquals(CLOSED, g.getElementColor(9));
		// the first pick is never a mine: it opens its mine-free surrounding
		ms.pickInitial(PnCellOperatorTest.pick(g, 9));
		int numMines = 0;
		for (boolean b : ms.m_bMines)
			numMines += b ? 1 : 0;
		assertEquals(64 / 5, numMines);
		int numOpen = checkField(g, ms);
		assertTrue(numOpen >= 9);
		// with shift held, a pick marks a closed element and a second pick unmarks it
		int mine = 0;
		while (!ms.m_bMines[mine])
			mine++;
		Component display = (Component) viewer.getDisplay();
		key(display, KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT);
		ms.pickInitial(PnCellOperatorTest.pick(g, mine));
		assertEquals(MARKED, g.getElementColor(mine));
		ms.pickInitial(PnCellOperatorTest.pick(g, mine));
		assertEquals(CLOSED, g.getElementColor(mine));
		ms.pickInitial(PnCellOperatorTest.pick(g, mine));
		key(display, KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT);
		// without shift a closed element free of mines opens
		int free = 0;
		while (ms.m_bMines[free] || ms.getState(free) != 0)
			free++;
		assertTrue("the game goes on", numOpen + 1 + numMines < 64);
		ms.pickInitial(PnCellOperatorTest.pick(g, free));
		assertEquals(OPEN, g.getElementColor(free));
		assertTrue(checkField(g, ms) > numOpen);
		assertEquals(MARKED, g.getElementColor(mine));
		PwTestMeshes.close(ms);
		viewer.getFrame().dispose();
	}
}
