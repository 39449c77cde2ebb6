/* Stand-in for the link to a Mathematica kernel (com.wolfram.jlink); this link never connects. */
package com.wolfram.jlink;

/** Error on a link, e.g. a packet ended before its expression was complete. */
public class MathLinkException extends Exception {
	public MathLinkException(String message) {
		super(message);
	}
}
