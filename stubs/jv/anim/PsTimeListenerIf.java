/* Stand-in for the core library's (jv.*) interface of time listeners of an animation; written from jvx's callers. */
package jv.anim;

/** An object driven by an animation: the animation calls setTime for each time it reaches. */
public interface PsTimeListenerIf {
	/** Show the state at the time of the event; return true if it was done. Called from the animation's thread. */
	boolean setTime(PsTimeEvent event);
	/** The animation that drives this listener, or null. */
	PsAnimation getAnimation();
	/** Set the animation that drives this listener. */
	void setAnimation(PsAnimation anim);
}
