/* Stand-in for the core library's (jv.*) vector valued function given by expressions; written from jvx's callers. */
package jv.function;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.thirdParty.expr.Expr;
import jv.thirdParty.expr.Parser;
import jv.thirdParty.expr.Syntax_error;
import jv.thirdParty.expr.Variable;

/**
 * Function from R^numVariables to R^numFunctions, one expression per component, e.g. "sin(u)*cos(v)".
 * Expressions set by the program are also the defaults that init() restores; an expression typed
 * in the info panel (PuFunction_IP) replaces the current one only, and only if it parses.
 * A change made in the panel sends update(this), which reaches the parent.
 */
public class PuFunction extends PsObject {
	/** Names in an expression, not counting those inside numbers such as "1.5E3". */
	private static final Pattern NAME = Pattern.compile("(?<![A-Za-z0-9_.])[A-Za-z_][A-Za-z0-9_]*");
	/** Constants known to the expression parser. */
	private static final String[] CONSTANTS = {"pi", "e"};
	/** Variables are shared by name between expressions: evaluations must not interleave. */
	private static final Object LOCK = new Object();

	protected int m_numVariables;
	protected int m_numFunctions;
	/** Names of the variables. */
	protected String[] m_variable;
	/** Current expression of each component. */
	protected String[] m_expression;
	/** Expressions set by the program; init() restores them. */
	protected String[] m_defExpression;
	/** Parsed current expressions; null where the text does not parse over the variables. */
	protected Expr[] m_expr;

	/** Function of numVariables variables, named u, v, w (u0, u1, ... for more than three), with numFunctions components. */
	public PuFunction(int numVariables, int numFunctions) {
		m_numVariables = Math.max(0, numVariables);
		m_numFunctions = Math.max(0, numFunctions);
		m_variable = defaultNames(m_numVariables);
		m_expression = new String[m_numFunctions];
		m_defExpression = new String[m_numFunctions];
		m_expr = new Expr[m_numFunctions];
		for (int i = 0; i < m_numFunctions; i++) {
			m_expression[i] = "0";
			m_defExpression[i] = "0";
		}
		reparse();
	}
	private static String[] defaultNames(int num) {
		String[] names = new String[num];
		for (int i = 0; i < num; i++)
			names[i] = num <= 3 ? String.valueOf("uvw".charAt(i)) : "u" + i;
		return names;
	}

	/** Restore the expressions the program set. */
	public void init() {
		super.init();
		m_expression = m_defExpression.clone();
		reparse();
		updatePanels(this);
	}

	public int getNumFunctions() { return m_numFunctions; }
	public int getNumVariables() { return m_numVariables; }
	/** Names of the variables. */
	public String[] getVariables() { return m_variable.clone(); }

	/** Change the number of variables; the names of the first ones stay, new ones get default names. */
	public void setNumVariables(int num) {
		if (num < 0 || num == m_numVariables)
			return;
		String[] names = defaultNames(num);
		for (int i = 0; i < Math.min(num, m_numVariables); i++)
			names[i] = m_variable[i];
		m_numVariables = num;
		m_variable = names;
		reparse();
		updatePanels(this);
	}
	/** Set the names of the variables; their number becomes the number of names. */
	public void setVariables(String[] names) {
		if (names == null) {
			PsDebug.warning("missing names of variables");
			return;
		}
		m_numVariables = names.length;
		m_variable = names.clone();
		reparse();
		updatePanels(this);
	}

	/** Expression of the first component. */
	public String getExpression() { return getExpression(0); }
	/** Expression of the component ind. */
	public String getExpression(int ind) {
		if (ind < 0 || ind >= m_numFunctions)
			return null;
		return m_expression[ind];
	}
	/** Set the expression of the first component. */
	public boolean setExpression(String expr) {
		return setExpression(0, expr);
	}
	/**
	 * Set the expression of the component ind and make it its default; an expression that does not
	 * parse leaves the component as it was and returns false.
	 */
	public boolean setExpression(int ind, String expr) {
		if (!changeExpression(ind, expr))
			return false;
		m_defExpression[ind] = m_expression[ind];
		return true;
	}
	/**
	 * Set the current expression of the component ind, keeping its default; the panel calls this.
	 * An expression that does not parse leaves the component as it was and returns false.
	 */
	boolean changeExpression(int ind, String expr) {
		if (ind < 0 || ind >= m_numFunctions) {
			PsDebug.warning("index of function out of range, ind = " + ind);
			return false;
		}
		try {
			m_expr[ind] = parse(expr);
		} catch (Syntax_error e) {
			PsDebug.warning("bad expression '" + expr + "': " + e.getMessage());
			return false;
		}
		m_expression[ind] = expr.trim();
		updatePanels(this);
		return true;
	}
	/** Why the expression does not parse over the variables, or null if it does. */
	String check(String expr) {
		try {
			parse(expr);
			return null;
		} catch (Syntax_error e) {
			return e.getMessage();
		}
	}

	/** Parse the text; each name must be a variable of this function, a constant or a function called with '('. */
	private Expr parse(String text) throws Syntax_error {
		if (text == null)
			throw new Syntax_error("missing expression");
		Matcher m = NAME.matcher(text);
		names:
		while (m.find()) {
			String name = m.group();
			int next = m.end();
			while (next < text.length() && Character.isWhitespace(text.charAt(next)))
				next++;
			if (next < text.length() && text.charAt(next) == '(')
				continue;
			for (String v : m_variable)
				if (v.equals(name))
					continue names;
			for (String c : CONSTANTS)
				if (c.equals(name))
					continue names;
			throw new Syntax_error("unknown name " + name);
		}
		for (String v : m_variable)
			Variable.make(v);
		return Parser.parse(text);
	}
	/** Parse all current expressions again, e.g. after the variables changed. */
	private void reparse() {
		for (int i = 0; i < m_numFunctions; i++) {
			try {
				m_expr[i] = parse(m_expression[i]);
			} catch (Syntax_error e) {
				m_expr[i] = null;
			}
		}
	}

	/** Value of the first component at u (the other variables are 0). */
	public double eval(double u) {
		return eval(0, new double[] {u});
	}
	/** Value of the component ind at the point x; NaN if its expression is not valid. */
	public double eval(int ind, double[] x) {
		if (ind < 0 || ind >= m_numFunctions || m_expr[ind] == null)
			return Double.NaN;
		synchronized (LOCK) {
			setVariableValues(x);
			return m_expr[ind].getValue();
		}
	}
	/** Fill res with the values of the components at the point x. */
	public void eval(double[] res, double[] x) {
		int num = Math.min(res.length, m_numFunctions);
		synchronized (LOCK) {
			setVariableValues(x);
			for (int i = 0; i < num; i++)
				res[i] = m_expr[i] == null ? Double.NaN : m_expr[i].getValue();
		}
	}
	private void setVariableValues(double[] x) {
		for (int i = 0; i < m_numVariables; i++)
			Variable.make(m_variable[i]).setValue(x != null && i < x.length ? x[i] : 0.);
	}

	/** Global parameters of the expressions; the expressions here have none besides the variables, so null. */
	public Enumeration getParameters() {
		return null;
	}

	/** Copy variables, expressions and defaults of another function. */
	public void copy(PsObject object) {
		super.copy(object);
		if (!(object instanceof PuFunction))
			return;
		PuFunction f = (PuFunction) object;
		m_numVariables = f.m_numVariables;
		m_numFunctions = f.m_numFunctions;
		m_variable = f.m_variable.clone();
		m_expression = f.m_expression.clone();
		m_defExpression = f.m_defExpression.clone();
		m_expr = new Expr[m_numFunctions];
		reparse();
		updatePanels(this);
	}
	public Object clone() {
		PuFunction f = (PuFunction) super.clone();
		if (f == null)
			return null;
		f.m_variable = m_variable.clone();
		f.m_expression = m_expression.clone();
		f.m_defExpression = m_defExpression.clone();
		f.m_expr = new Expr[m_numFunctions];
		f.reparse();
		return f;
	}
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(" (").append(String.join(", ", m_variable)).append(") -> ");
		for (int i = 0; i < m_numFunctions; i++)
			sb.append(i == 0 ? "" : ", ").append(m_expression[i]);
		return sb.append('\n').toString();
	}
}
