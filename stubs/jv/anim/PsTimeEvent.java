/* Stand-in for the core library's (jv.*) event of an animation's time; written from jvx's callers. */
package jv.anim;

/** The time an animation has reached, sent to its time listeners. */
public class PsTimeEvent {
	protected double m_time;

	public PsTimeEvent(double time) {
		m_time = time;
	}
	public double getTime() { return m_time; }
}
