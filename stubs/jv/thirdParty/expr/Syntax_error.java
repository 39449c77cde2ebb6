/* Stand-in for the core library's (jv.*) expression parser error; written from jvx's callers. */
package jv.thirdParty.expr;

/** Thrown by Parser.parse when a text is no valid expression. */
public class Syntax_error extends Exception {
	public Syntax_error(String message) {
		super(message);
	}
}
