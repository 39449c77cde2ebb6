package jvx.math;

import com.wolfram.jlink.KernelLink;
import com.wolfram.jlink.MathLinkException;
import com.wolfram.jlink.StdLink;

import java.util.Hashtable;

import jv.object.PsDebug;

/**
 * Listener implementation for Mathematica link.
 * The class provides a listener implementation which provides
 * a string for the evaluation of mathematica code.
 */
public class MathListener  {

	protected 	String			m_name;
	protected	Hashtable 		m_code = new Hashtable();
	protected KernelLink		ml;
	
	/**
	 * Constructor.
	 */
	public MathListener() {
		ml = (KernelLink) StdLink.getLink();
	}
	
	/**
	 * Get the name of this listener.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Set the name of this listener.
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * Get handler method for event.
	 */
	public String getHandler(String eventname) {
		return (String)m_code.get(eventname);
	}

	/**
	 * Set handler method for event.
	 */
	public void setHandler(String eventname, String code) {
		m_code.put(eventname, code);
	}
	
	/**
	 * Perform the method with the given arguments.
	 */
	protected void perform(String method, Object event) {
		if(method == null || event == null)
			return;
        ml = (KernelLink) StdLink.getLink();
        if(ml == null) {
        	PsDebug.warning("missing link");
        	return;
        }
        StdLink.requestTransaction();
		synchronized(ml) {
		try {
			ml.putFunction("EvaluatePacket", 1);
			// token type of a function head
			ml.putNext(70);
			ml.putArgCount(2);
			ml.putFunction("ToExpression", 1);
			ml.put(method);
			ml.put(event);
			ml.put("hello");
			ml.endPacket();
			ml.discardAnswer();
		} catch(MathLinkException e) {
			ml.clearError();ml.newPacket();
		}
		}
	}
}
