package jvx.math;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;

/**
 * Listener implementation for Mathematica link.
 * The class provides a listener implementation which provides
 * a string for the evaluation of mathematica code.
 */
public class MathTimerListener extends MathListener implements PsTimeListenerIf {

	protected PsAnimation		m_anim = null;
	
	public boolean setTime(PsTimeEvent te) {
		String name = "setTime";
		String handler = getHandler(name);
		perform(handler, new Double(te.getTime()));
		return true;
	}

	/**
	* Get parent animation (if any)
	*/
	public PsAnimation getAnimation() {
		return m_anim;
	}

	/**
	* Check if TimeListener is bound to an animation.
	* @return boolean True means listener is bound.
	*/
	public boolean hasAnimation() {
		if(m_anim != null) 
			return true;
		return false;
	}

	/**
	* Set parent animation.
	*/
	public void setAnimation(PsAnimation anim) {
		m_anim = anim;
	}
}
