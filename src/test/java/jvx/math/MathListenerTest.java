package jvx.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import jv.anim.PsAnimation;
import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.viewer.PvDisplay;
import jv.viewer.PvViewer;
import jvx.geom.PwTestMeshes;

/** Handlers for a Mathematica kernel: each event evaluates its handler code through the link (here printed). */
public class MathListenerTest {
	static final String CODE = "Print[#1]&";

	static String line(String arg) {
		return "EvaluatePacket[ToExpression[\"" + CODE.replace("\"", "\\\"") + "\"][" + arg + ", \"hello\"]]";
	}
	/** Wait until the captured output holds n lines. */
	static String[] lines(ByteArrayOutputStream out, int n) throws InterruptedException {
		for (int t = 0; t < 250 && out.toString().split("\n", -1).length <= n; t++)
			Thread.sleep(20);
		String s = out.toString();
		return s.isEmpty() ? new String[0] : s.split("\n");
	}

	@Test
	public void eventsEvaluateTheirHandlers() throws InterruptedException {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PvViewer viewer = new PvViewer();
		try {
			System.setOut(new PrintStream(out, true));
			// a mouse press on the display picks the middle element of a 3x3 grid
			PgElementSet g = PwTestMeshes.quads(3);
			viewer.addGeometry(g);
			PvDisplay display = (PvDisplay) viewer.getDisplay();
			MathPickListener pick = new MathPickListener();
			pick.setHandler("pickInitial", CODE);
			display.addPickListener(pick);
			display.getImage(300, 300);
			display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_PRESSED, 0L, 0, 150, 150, 1, false));
			assertEquals(line("JavaObject[jv.project.PvPickEvent]"), lines(out, 1)[0]);
			// an event without handler code evaluates nothing
			display.dispatchEvent(new MouseEvent(display, MouseEvent.MOUSE_DRAGGED, 0L, 0, 150, 150, 1, false));
			assertEquals(1, lines(out, 1).length);

			// a change of the display's camera, e.g. by Snake's Move Camera
			MathCameraListener camera = new MathCameraListener();
			camera.setHandler("pickCamera", CODE);
			display.getCamera().addCameraListener(camera);
			display.getCamera().setInterest(new PdVector(1., 2., 0.));
			assertEquals(line("JavaObject[jv.project.PvCameraEvent]"), lines(out, 2)[1]);

			PsAnimation anim = new PsAnimation();
			anim.setTimeInterval(0., 1., .25, .5);
			MathTimerListener timer = new MathTimerListener();
			timer.setHandler("setTime", CODE);
			anim.addTimeListener(timer);
			assertTrue(timer.getAnimation() == anim);
			anim.step(1);
			assertEquals(line("0.25"), lines(out, 3)[2]);

			MathUpdateListener update = new MathUpdateListener();
			update.setHandler("update", CODE);
			g.addUpdateListener(update);
			g.update(g);
			assertEquals(line("JavaObject[jv.geom.PgElementSet]"), lines(out, 4)[3]);
			assertEquals(4, lines(out, 4).length);
		} finally {
			System.setOut(stdout);
			viewer.getFrame().dispose();
		}
	}
}
