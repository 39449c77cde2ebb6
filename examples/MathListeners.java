import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;

import jv.anim.PsAnimation;
import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.math.MathCameraListener;
import jvx.math.MathPickListener;
import jvx.math.MathTimerListener;
import jvx.math.MathUpdateListener;

/**
 * The kernel's part for the handlers of jvx.math: starts the viewer with one square, registers a
 * pick handler on the display, a camera handler on its camera, a timer handler on an animation and
 * an update handler on the square, makes one event of each kind happen and exits. Each handler's
 * evaluation is printed by the link.
 *
 *     java -cp target/jvx.jar examples/MathListeners.java
 */
public class MathListeners {
	public static void main(String[] args) throws Exception {
		PvViewer.main(new String[0]);
		PvViewer viewer = (PvViewer) PsConfig.getViewer();
		PgElementSet square = new PgElementSet(3);
		square.setName("square");
		square.setNumVertices(4);
		square.setVertex(0, new PdVector(0., 0., 0.));
		square.setVertex(1, new PdVector(1., 0., 0.));
		square.setVertex(2, new PdVector(1., 1., 0.));
		square.setVertex(3, new PdVector(0., 1., 0.));
		square.setNumElements(1);
		square.setElement(0, new int[] {0, 1, 2, 3});
		viewer.addGeometry(square);
		PvDisplayIf display = viewer.getDisplay();
		Thread.sleep(1000);

		MathPickListener pick = new MathPickListener();
		pick.setHandler("pickInitial", "Print[\"picked \", #1]&");
		display.addPickListener(pick);
		MathCameraListener camera = new MathCameraListener();
		camera.setHandler("pickCamera", "Print[\"camera \", #1]&");
		display.getCamera().addCameraListener(camera);
		PsAnimation anim = new PsAnimation();
		anim.setTimeInterval(0., 1., .1, .5);
		MathTimerListener timer = new MathTimerListener();
		timer.setHandler("setTime", "Print[\"time \", #1]&");
		anim.addTimeListener(timer);
		MathUpdateListener update = new MathUpdateListener();
		update.setHandler("update", "Print[\"update \", #1]&");
		square.addUpdateListener(update);

		// a press in the middle of the display picks the square
		Component canvas = (Component) display;
		EventQueue.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED,
			System.currentTimeMillis(), 0, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, false)));
		Thread.sleep(300);
		display.getCamera().setInterest(new PdVector(.5, .5, 0.));
		Thread.sleep(300);
		anim.step(1);
		Thread.sleep(300);
		square.update(square);
		Thread.sleep(300);
		System.exit(0);
	}
}
