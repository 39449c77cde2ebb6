/* Stand-in for the core library's (jv.*) expression parser, handing on to exp4j; written from jvx's callers. */
package jv.thirdParty.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

/** Turns a text into an expression over the variables made with Variable.make. */
public class Parser {
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private Parser() {}

	/**
	 * Parse a text such as "sin(x)*y+2". Every name that is no function or constant of exp4j
	 * must be a variable made before with Variable.make, else a Syntax_error is thrown.
	 */
	public static Expr parse(String text) throws Syntax_error {
		if (text == null || text.trim().isEmpty())
			throw new Syntax_error("empty expression");
		Map<String, Variable> used = new LinkedHashMap<>();
		Matcher m = NAME.matcher(text);
		while (m.find()) {
			Variable v = Variable.lookup(m.group());
			if (v != null)
				used.put(m.group(), v);
		}
		Expression expr;
		try {
			expr = new ExpressionBuilder(text).variables(used.keySet()).build();
		} catch (RuntimeException e) {
			throw new Syntax_error(e.getMessage());
		}
		ValidationResult valid = expr.validate(false);
		if (!valid.isValid())
			throw new Syntax_error(String.join("; ", valid.getErrors()));
		return new Expr(expr, used);
	}
}
