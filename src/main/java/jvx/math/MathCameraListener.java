package jvx.math;

import jv.project.PvCameraEvent;
import jv.project.PvCameraListenerIf;

/**
 * Listener implementation for Mathematica link.
 * The class provides a listener implementation which provides
 * a string for the evaluation of mathematica code.
 */
public class MathCameraListener extends MathListener implements PvCameraListenerIf, Runnable {

	protected Thread				m_thread;
	protected String				m_currentMethod;
	protected PvCameraEvent			m_currentEvent;

	/** 
	 * Method called by subject appending this listener when subject
	 * decides to call this method.
	 */
	public void pickCamera(PvCameraEvent event) {
		// Test if we are already running.
		if(m_thread != null)
			return;
		m_currentMethod = "pickCamera";
		m_currentEvent = event;
		m_thread = new Thread(this, "JavaView: camera event handling");
		m_thread.setPriority(Thread.NORM_PRIORITY);
		m_thread.start();
	}

	/** 
	 * Method called by subject appending this listener when subject
	 * decides to call this method.
	 */
	public void dragCamera(PvCameraEvent event) {
		// Test if we are already running.
		if(m_thread != null)
			return;
		m_currentMethod = "dragCamera";
		m_currentEvent = event;
		m_thread = new Thread(this, "JavaView: camera event handling");
		m_thread.setPriority(Thread.NORM_PRIORITY);
		m_thread.start();
	}

	/**
	 * Concurrency (Thread) method. This method runs in its own thread
	 * and performs the handler of the current camera event.
	 */
	public void run() {	
		String handler = getHandler(m_currentMethod);
		perform(handler, m_currentEvent);
		m_thread = null;
	}	
}
