/* Stand-in for the core library's (jv.*) named expression variable; written from jvx's callers. */
package jv.thirdParty.expr;

import java.util.HashMap;
import java.util.Map;

/**
 * A named variable that expressions read when they are evaluated. Variables are shared by name:
 * make(name) gives the one variable of that name, and an expression parsed later may use it.
 */
public class Variable {
	private static final Map<String, Variable> m_variables = new HashMap<>();

	private final String m_name;
	private volatile double m_value;

	private Variable(String name) {
		m_name = name;
	}

	/** The variable of this name, made when there is none yet. */
	public static Variable make(String name) {
		synchronized (m_variables) {
			return m_variables.computeIfAbsent(name, Variable::new);
		}
	}
	/** The variable of this name, or null if none was made. */
	static Variable lookup(String name) {
		synchronized (m_variables) {
			return m_variables.get(name);
		}
	}

	/** Set the value that expressions using this variable read. */
	public void setValue(double value) { m_value = value; }
	double value() { return m_value; }
	public String toString() { return m_name; }
}
