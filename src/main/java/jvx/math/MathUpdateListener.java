package jvx.math;

import jv.object.PsUpdateIf;

/**
 * Listener implementation for Mathematica link.
 * The class provides a listener implementation which provides
 * a string for the evaluation of mathematica code.
 */
public class MathUpdateListener extends MathListener implements PsUpdateIf, Runnable {

	protected PsUpdateIf	m_parent;
    private	 Thread			m_thread=null;
    private  Object			m_nextEvent;
    private  Object			m_event;

	public PsUpdateIf getFather() {
		return m_parent;
	}

	public void setParent(PsUpdateIf parent) {
		m_parent = parent;
	}
	
	public synchronized boolean update(Object event) {
		// if an event is pending we just register the new event
		if (m_thread != null) {
			m_nextEvent = event;
			return true;
		}

		// first update of series starts
		if (event == null)
			return true;
		m_event = event;
		m_thread = new Thread(this, "JavaView: Mathematica Calculation");
		m_thread.setPriority(Thread.MIN_PRIORITY);
	    m_thread.start();
		return true;
	}

	/**
	 * The real work.
	 */
	public void run() {			
		while (m_event != null) {
			String name = "update";
			String handler = getHandler(name);
			perform(handler, m_event);
			if(m_parent != null)
				m_parent.update(this);
			// after an update has taken place we check for any new waiting events
			synchronized (this) {
				m_event      = m_nextEvent;
				m_nextEvent  = null;
				// event processing has finished.
				if (m_event == null)
					m_thread = null;
			}
		}
	}
}
