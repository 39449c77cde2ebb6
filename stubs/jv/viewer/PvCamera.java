/* Stand-in for the core library's (jv.*) camera of a display; the flat display only keeps its vectors. */
package jv.viewer;

import java.awt.EventQueue;
import java.util.Vector;

import jv.project.PvCameraEvent;
import jv.project.PvCameraIf;
import jv.project.PvCameraListenerIf;
import jv.vecmath.PdVector;

/**
 * Camera looking down the z-axis at the origin; its vectors are kept as set. Each change is sent to
 * the camera listeners: the first change of a move as a pick, the changes that follow within the same
 * turn of the event queue (e.g. interest, view direction and up vector set one after another) as drags.
 */
public class PvCamera implements PvCameraIf {
	private PdVector m_interest = new PdVector(0., 0., 0.);
	private PdVector m_viewDir = new PdVector(0., 0., -1.);
	private PdVector m_upVector = new PdVector(0., 1., 0.);
	private final Vector<PvCameraListenerIf> m_listener = new Vector<>();
	/** True while a move goes on, until the event queue has worked off the current turn. */
	private volatile boolean m_bMoving;

	/** The flat display always fits its drawing to the canvas, so any diameter is shown whole. */
	public void fit(double diameter) {}
	public PdVector getInterest() { return m_interest; }
	public void setInterest(PdVector interest) { m_interest = PdVector.copyNew(interest); changed(); }
	public PdVector getViewDir() { return m_viewDir; }
	public void setViewDir(PdVector dir) { m_viewDir = PdVector.copyNew(dir); changed(); }
	public PdVector getUpVector() { return m_upVector; }
	public void setUpVector(PdVector up) { m_upVector = PdVector.copyNew(up); changed(); }

	public void addCameraListener(PvCameraListenerIf listener) {
		if (listener != null && !m_listener.contains(listener))
			m_listener.add(listener);
	}
	public void removeCameraListener(PvCameraListenerIf listener) { m_listener.remove(listener); }
	/** Send the change to the listeners: a pick when a move starts, else a drag. */
	private void changed() {
		boolean drag = m_bMoving;
		if (!drag) {
			m_bMoving = true;
			EventQueue.invokeLater(() -> m_bMoving = false);
		}
		PvCameraEvent event = new PvCameraEvent(this);
		for (PvCameraListenerIf l : m_listener.toArray(new PvCameraListenerIf[0])) {
			if (drag)
				l.dragCamera(event);
			else
				l.pickCamera(event);
		}
	}
}
