package jvx.cellular;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.geom.PgElementSet_Menu;
import jvx.geom.PwTestMeshes;
import jvx.project.MenuJob;

/** Snake: the PwSnake workshop steered by the arrow keys on a grid of quadrilaterals. */
public class PwSnakeTest {
	/** Open the Snake from the Method menu, with a known start: the Start button resets the snake before it runs. */
	static PwSnake open(PvViewer viewer, PgElementSet g) {
		String label = new PgElementSet_Menu().m_elementSetMethod[PgElementSet_Menu.MTHD_SNAKE];
		PwSnake snake = (PwSnake) MenuJob.run(viewer, g, label);
		snake.m_random = new Random(8);
		snake.reset();
		return snake;
	}
	/** Press and release a key on the display: the canvas's key listeners get it. */
	static void press(Component display, int keyCode) {
		for (KeyListener l : display.getKeyListeners()) {
			l.keyPressed(new KeyEvent(display, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			l.keyReleased(new KeyEvent(display, KeyEvent.KEY_RELEASED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
		}
	}
	/** Elements coloured as part of the snake: neither empty nor food. */
	static Set<Integer> body(PgElementSet g, PwSnake snake) {
		Set<Integer> s = new HashSet<>();
		for (int e = 0; e < g.getNumElements(); e++) {
			Color c = g.getElementColor(e);
			if (!c.equals(snake.m_emptyPdColor.getColor()) && !c.equals(snake.m_foodPdColor.getColor()))
				s.add(e);
		}
		return s;
	}
	/** Step the snake and return the element its head moved to: the one added to its body. */
	static int step(PgElementSet g, PwSnake snake) {
		Set<Integer> before = body(g, snake);
		snake.step();
		Set<Integer> added = body(g, snake);
		added.removeAll(before);
		assertEquals("one element added to the snake", 1, added.size());
		return added.iterator().next();
	}
	/** Move from the centre of element a to the centre of element b, in the grid's cells. */
	static PdVector move(PgElementSet g, int a, int b) {
		PdVector m = new PdVector(3);
		for (int k = 0; k < 4; k++) {
			m.add(g.getVertex(g.getElement(b).m_data[k]));
			m.sub(g.getVertex(g.getElement(a).m_data[k]));
		}
		m.multScalar(.25);
		return m;
	}

	@Test
	public void arrowKeysTurnTheSnake() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.quads(9);
		PwSnake snake = open(viewer, g);
		snake.step();
		int h2 = step(g, snake);
		int h3 = step(g, snake);
		PdVector ahead = move(g, h2, h3);
		assertEquals(1., ahead.length(), 1e-12);
		// left turns counter-clockwise seen from above, right turns back
		press((Component) viewer.getDisplay(), KeyEvent.VK_LEFT);
		int h4 = step(g, snake);
		PdVector left = move(g, h3, h4);
		assertEquals(-ahead.m_data[1], left.m_data[0], 1e-12);
		assertEquals(ahead.m_data[0], left.m_data[1], 1e-12);
		press((Component) viewer.getDisplay(), KeyEvent.VK_RIGHT);
		int h5 = step(g, snake);
		assertEquals(ahead.toString(), move(g, h4, h5).toString());
		assertEquals(snake.m_snakeHeadPdColor.getColor(), g.getElementColor(h5));
		assertEquals("6", snake.m_tLength.getText());
		PwTestMeshes.close(snake);
		viewer.getFrame().dispose();
	}

	/** A head colour chosen while the snake is one element long shows on its head. */
	@Test
	public void headColourOfNewSnake() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.quads(9);
		PwSnake snake = open(viewer, g);
		Color green = new Color(0, 128, 0);
		snake.m_snakeHeadPdColor.setColor(green);
		Set<Integer> head = body(g, snake);
		assertEquals(1, head.size());
		assertEquals(green, g.getElementColor(head.iterator().next()));
		PwTestMeshes.close(snake);
		viewer.getFrame().dispose();
	}

	/** A camera that follows the snake looks at the centre of its head. */
	@Test
	public void cameraFollowsTheHead() {
		PvViewer viewer = new PvViewer();
		PgElementSet g = PwTestMeshes.quads(9);
		g.makeElementNormals();
		PwSnake snake = open(viewer, g);
		snake.m_bUpdateCamera = true;
		snake.step();
		step(g, snake);
		int h = step(g, snake);
		PdVector centre = move(g, 0, h);
		centre.add(new PdVector(.5, .5, 0.));
		assertEquals(centre.toString(), viewer.getDisplay().getCamera().getInterest().toString());
		PwTestMeshes.close(snake);
		viewer.getFrame().dispose();
	}
}
