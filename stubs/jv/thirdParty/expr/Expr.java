/* Stand-in for the core library's (jv.*) parsed expression, evaluated by exp4j; written from jvx's callers. */
package jv.thirdParty.expr;

import java.util.Map;

import net.objecthunter.exp4j.Expression;

/** An expression made by Parser.parse; it reads the current values of its variables. */
public class Expr {
	private final Expression m_expr;
	private final Map<String, Variable> m_variables;

	Expr(Expression expr, Map<String, Variable> variables) {
		m_expr = expr;
		m_variables = variables;
	}

	/** Value with the variables' current values; NaN where it is undefined (e.g. division by zero). */
	public double getValue() {
		synchronized (m_expr) {
			for (Map.Entry<String, Variable> e : m_variables.entrySet())
				m_expr.setVariable(e.getKey(), e.getValue().value());
			try {
				return m_expr.evaluate();
			} catch (ArithmeticException e) {
				return Double.NaN;
			}
		}
	}
}
