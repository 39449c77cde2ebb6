/* Stand-in for the core library's (jv.*) animation that steps time for its listeners; written from jvx's callers. */
package jv.anim;

import java.awt.Panel;
import java.util.Vector;

import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsObject;

/**
 * Time running from a minimum to a maximum in steps. Each time reached is sent to the time listeners
 * as a PsTimeEvent. When started, a thread takes a step every FRAME_DELAY milliseconds until stopped
 * or, without repeat, until the maximum is reached; a modal animation runs in the caller's thread and
 * start() returns when it ends. Its info panel (PsAnimation_IP) has play, stop, step buttons and a time slider.
 */
public class PsAnimation extends PsObject implements Runnable {
	/** Repeat modes: run once up to the maximum, loop from the minimum again, swing back and forth. */
	public static final int REPEAT_ONCE = 0, REPEAT_LOOP = 1, REPEAT_SWING = 2;
	/** Speed types: each frame advances time by the line increment, or by the page increment. */
	public static final int SPEED_LINE = 0, SPEED_PAGE = 1;
	/** Milliseconds between two frames. */
	public static final int FRAME_DELAY = 40;

	protected double m_minTime = 0., m_maxTime = 100., m_lineIncr = 1., m_pageIncr = 10.;
	protected double m_time;
	protected int m_repeat = REPEAT_ONCE;
	protected int m_speedType = SPEED_LINE;
	protected boolean m_bModal;
	/** Direction of time, +1 or -1 (swinging back). */
	protected int m_direction = 1;
	private final Vector<PsTimeListenerIf> m_timeListener = new Vector<>();
	private volatile boolean m_bRunning;
	/** Counts the starts; a running loop ends when a newer start or a stop came. */
	private volatile int m_run;
	private final Object m_lock = new Object();
	private PsDialog m_dialog;

	public PsAnimation() {
		setName(getClass().getSimpleName());
	}

	/** Add a listener; a listener without animation gets this one. */
	public void addTimeListener(PsTimeListenerIf listener) {
		if (listener == null || m_timeListener.contains(listener))
			return;
		m_timeListener.add(listener);
		if (listener.getAnimation() == null)
			listener.setAnimation(this);
	}
	public void removeTimeListener(PsTimeListenerIf listener) { m_timeListener.remove(listener); }

	/** Set the time interval, the step of a frame (line increment) and of a page; the time is kept inside. */
	public void setTimeInterval(double min, double max, double lineIncr, double pageIncr) {
		m_minTime = min;
		m_maxTime = Math.max(min, max);
		m_lineIncr = lineIncr;
		m_pageIncr = pageIncr;
		m_time = clamp(m_time);
		updatePanels(this);
	}
	public double getMinTime() { return m_minTime; }
	public double getMaxTime() { return m_maxTime; }
	public double getTime() { return m_time; }
	private double clamp(double time) {
		return Math.max(m_minTime, Math.min(m_maxTime, time));
	}

	/** Set the time, moved into the interval, and send it to every time listener. */
	public void setTime(double time) {
		m_time = clamp(time);
		PsTimeEvent event = new PsTimeEvent(m_time);
		for (PsTimeListenerIf l : m_timeListener.toArray(new PsTimeListenerIf[0]))
			l.setTime(event);
		updatePanels(this);
	}

	/** REPEAT_ONCE, REPEAT_LOOP or REPEAT_SWING. */
	public void setRepeat(int repeat) { m_repeat = repeat; }
	/** SPEED_LINE or SPEED_PAGE: the increment time advances by in one frame. */
	public void setSpeedType(int type) { m_speedType = type; }
	/** A modal animation runs in the thread that calls start(). */
	public void setModal(boolean modal) { m_bModal = modal; }

	public boolean isRunning() { return m_bRunning; }

	/** Start running from the current time, from the minimum if the maximum was reached without repeat. */
	public void start() {
		if (m_bRunning)
			return;
		if (m_repeat == REPEAT_ONCE && m_time >= m_maxTime)
			m_time = m_minTime;
		if (m_repeat != REPEAT_SWING)
			m_direction = 1;
		m_bRunning = true;
		m_run++;
		updatePanels(this);
		if (m_bModal)
			run();
		else
			new Thread(this, "Animation " + getName()).start();
	}
	/** Stop running; a frame that is being shown is finished by the animation's thread. */
	public void stop() {
		if (!m_bRunning)
			return;
		m_bRunning = false;
		synchronized (m_lock) {
			m_lock.notifyAll();
		}
		updatePanels(this);
	}

	/** Move the time by one frame in the direction, -1 or +1, without running. */
	public void step(int direction) {
		setTime(m_time + direction * increment());
	}
	private double increment() {
		double incr = m_speedType == SPEED_PAGE ? m_pageIncr : m_lineIncr;
		return incr > 0. ? incr : (m_maxTime - m_minTime) / 100.;
	}

	/** The frames of one start, until stopped or, without repeat, the maximum is reached. */
	public void run() {
		int run = m_run;
		while (m_bRunning && run == m_run) {
			synchronized (m_lock) {
				try {
					m_lock.wait(FRAME_DELAY);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (!m_bRunning || run != m_run)
				return;
			double time = m_time + m_direction * increment();
			boolean last = false;
			if (time > m_maxTime || time < m_minTime) {
				if (m_repeat == REPEAT_LOOP) {
					time = m_direction > 0 ? m_minTime : m_maxTime;
				} else if (m_repeat == REPEAT_SWING) {
					m_direction = -m_direction;
					time = m_time + m_direction * increment();
				} else {
					time = m_direction > 0 ? m_maxTime : m_minTime;
					last = true;
				}
			}
			setTime(time);
			if (last || m_maxTime <= m_minTime) {
				if (run == m_run)
					m_bRunning = false;
				updatePanels(this);
				return;
			}
		}
	}

	/** Dialog holding the info panel and a close button, made on first use. */
	public PsDialog getAnimationPanel() {
		if (m_dialog == null) {
			m_dialog = new PsDialog(PsConfig.getFrame(), getName(), false);
			m_dialog.add(getInfoPanel());
			Panel buttons = m_dialog.getBottomButtons(PsDialog.BUTTON_CLOSE);
			if (buttons != null)
				m_dialog.add(buttons);
			m_dialog.pack();
		}
		return m_dialog;
	}
	public boolean hasAnimationPanel() { return m_dialog != null; }
}
