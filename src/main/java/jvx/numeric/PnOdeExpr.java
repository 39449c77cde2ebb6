package jvx.numeric;

import jv.object.PsDebug;
import jv.thirdParty.expr.Expr;
import jv.thirdParty.expr.Parser;
import jv.thirdParty.expr.Syntax_error;
import jv.thirdParty.expr.Variable;

/**
 * Class to solve systems of ordinary differential equations of first order
 * given by expression of derivative.
 */
public class PnOdeExpr extends PnOde {

  /**
   * Default names of variables in equation, 1st is time or auxiliary value the
   * other are the function values to be filled into the equation.
   */
  public static final String[] m_defaultVariable = { "x", "y", "dy", "d2y",
      "d3y", "d4y" };

  /**
   * Flex expression as new Expr instance.
   */
  protected Expr m_expr;

  /**
   * String explaining problem the formula to be integrated.
   */
  protected String m_equation;

  /**
   * Array of free floating parameters within the equation.
   */
  protected Variable[] m_parm;

  /**
   * Parameters of function in equation.
   */
  protected Variable[] m_var;

  /**
   * Constructors. Build empty object.
   */
  public PnOdeExpr() {
    if (this.getClass() == PnOdeExpr.class)
      init();
  }

  /**
   * Init function to erase permanent properties and reset everything as default.
   * Must be filled by inheriting class derived from PsObject.
   */
  @Override
  public void init() {
    super.init();
    m_var = new Variable[m_defaultVariable.length];
    for (int i = 0; i < m_defaultVariable.length; i++) {
      m_var[i] = Variable.make(m_defaultVariable[i]);
    }
  }

  /**
   * Set order of differential equation. i.e. = 2 -> Solves the equation y(n) =
   * f(x, y, ...) The equation must be parsed accordingly.
   */
  @Override
  public void setOrder(int order) {
    if (order == m_order)
      return;
    super.setOrder(order);
    m_order = order;
  }

  /**
   * Set expression to be solved in form of String.
   */
  public void setEquation(String eq) {
    m_equation = new String(eq);
    try {
      m_expr = Parser.parse(m_equation);
    } catch (Syntax_error e) {
      PsDebug.warning("Syntax error parsing string eq = " + eq
          + "\n\tSyntax error: " + e);
    }
  }

  /**
   * Set expression to be solved in form of String. Add list of parameters for
   * free floating variables or constants within the expression.
   */
  public void setEquation(String eq, String[] variables) {
    if (variables != null) {
      m_parm = new Variable[variables.length];
      for (int i = 0; i < variables.length; i++) {
        m_parm[i] = Variable.make(variables[i]);
      }
    }
    setEquation(eq);
  }

  /**
   * Method to fill array with differential equation.
   * Overwriting function to calculate the system of n first order equations.
   * Each single equation of order must be transformed to n first order
   * equations, i.e. y'(1) = y(2), y'(2) = f(x, y(1), y(2)).
   * @param x    independant, auxiliary parameter of function, i.e. the time.
   * @param y    value(s) of y, array of dim m_order.
   * @param res  Array of result values for y' to be filled, dim m_order.
   */
  @Override
  public void diffEquation(double x, double y[], double res[]) {
    m_var[0].setValue(x);
    for (int i = 0; i < m_order; i++)
      m_var[i + 1].setValue(y[i]);
    for (int i = 0; i < m_order - 1; i++)
      res[i] = y[i + 1];
    res[m_order - 1] = m_expr.getValue();
  }

}
