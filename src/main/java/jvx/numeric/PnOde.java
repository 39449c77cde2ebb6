package jvx.numeric;

import jv.geom.PgPolygon;
import jv.object.PsDebug;
import jv.object.PsObject;

/**
 * Class to solve ordinary differential equations of system of explicit
 * equations.
 */
public class PnOde extends PsObject {
  /**
   * Order of differential equation. i.e. = 2 -> Solves the equation y(n) = f(x,
   * y, ...) For systems of ODE: order = m_order * number of equations.
   */
  protected int m_order;

  /**
   * Start value of x for differential equation.
   */
  protected double m_x0;

  /**
   * Start values of y for differential equation.
   */
  protected double[] m_y0;

  /**
   * Step size for solving.
   */
  protected double m_stepSize;

  /**
   * Length of solving.
   */
  protected double m_length;

  /**
   * Constructors. Build empty object.
   */
  public PnOde() {
    if (this.getClass() == PnOde.class)
      init();
  }

  /**
   * Init function to erase permanent properties and reset everything as default.
   * Must be filled by inheriting class derived from PsObject.
   */
  @Override
  public void init() {
    super.init();
  }

  /**
   * Set order of differential equation. i.e. 2 -> Solves the equation y(n) = f(x,
   * y, ...) The function diffEquation must be implemented accordingly.
   */
  public void setOrder(int order) {
    if (order == m_order)
      return;
    m_order = order;
    m_y0 = new double[m_order];
  }

  /**
   * Set initial data for solving.
   * @param x0         Start value of x.
   * @param y0         Array of start values of y.
   * @param stepSize   Step size of solver.
   * @param length     Length of solving.
   */
  public void setInitialData(double x0, double y0[], double stepSize,
      double length) {
    m_x0 = x0;
    for (int i = 0; i < m_order; i++)
      m_y0[i] = y0[i];
    m_stepSize = stepSize;
    m_length = length;
  }

  /**
   * Start the time integration and fill results in polygon.
   * @param poly polygon to be filled by solution function with y[0] over x.
   */
  public void solve(PgPolygon poly) {
    PnOde.solve(poly, this, m_x0, m_y0, m_stepSize, m_length);
  }

  /**
   * Method to fill array with differential equation.
   * Must be overwritten by derived classes to calculate the system of explicit
   * first order equations.
   * Each single equation of second order has to be transformed to
   * y'(1) = y(2);
   * y'(2) = f(x, y(1), y(2));
   * i.e. y'(1) = y(2); y'(2) = y''; = - 7 * cos(x) * y';
   * In this case m_order must be set = 2.
   * @param x    Auxiliary parameter of the function, i.e. time.
   * @param y    Array of current values at time x.
   * @param res  Array of result values for y' to be filled.
   */
  public void diffEquation(double x, double y[], double res[]) {
    res[0] = x;
  }

  //------------------------------------------------------------------------------
  // solve()
  //------------------------------------------------------------------------------
  /**
   * static method to run the Kutta-Runga solver of higher order equations.
   * @param poly polygon to be filled by solution function with y[0] over x
   * @param ode  ordinary differential equation class
   * @param x0   start range i.e. time
   * @param y0   start values of function and derivatives
   * @param stepSize  step size i.e. time steps
   * @param length    length of polygon to be calculated
   */
  public static boolean solve(PgPolygon poly, PnOde ode, double x0, double[] y0,
      double stepSize, double length) {
    // test argument validity
    if (poly == null) {
      PsDebug.warning("missing polygon");
      return false;
    }
    if (y0 == null || stepSize == 0 || length < stepSize) {
      PsDebug.warning("wrong argument");
      return false;
    }
    int dim = y0.length;
    if (dim == 0) {
      PsDebug.warning("dim of initial value yStart is 0");
      return false;
    }
    int numSteps = (int) (length / stepSize);

    double[] y = new double[dim];
    double[] dy = new double[dim];
    System.arraycopy(y0, 0, y, 0, dim);
    double x = x0;

    // copy initial values
    for (int i = 0; i < dim; i++) {
      y[i] = y0[i];
    }

    // prepare poly
    poly.setNumVertices(numSteps + 1);
    poly.setVertex(0, x, y[0], 0);
    // run rungeKutta routine
    for (int i = 1; i <= numSteps; i++) {
      rungeKutta(ode, x, y, stepSize, dy);
      x += stepSize;
      System.arraycopy(dy, 0, y, 0, dim);
      poly.setVertex(i, x, y[0], 0);
    }
    return true;
  }

  //------------------------------------------------------------------------------
  // rungeKutta()
  //------------------------------------------------------------------------------
  /**
   * Static method to run the Kutta-Runga solver of 4th order on a system of
   * first order equations.
   * @param ode                ordinary differential equation class
   * @param x                  start range i.e. time
   * @param y                  start values of y
   * @param stepSize           step size i.e. time step
   * @param dydx               resulting values of y
   */
  public static void rungeKutta(PnOde ode, double x, double[] y, double stepSize,
      double[] dydx) {
    // test argument validity
    if (ode == null || y == null || dydx == null) {
      PsDebug.warning("missing argument");
      return;
    }
    // find dimension
    int dim = y.length;
    if (dim == 0) {
      PsDebug.warning("dim of 'y' argument is 0");
      return;
    }
    double[][] k = new double[4][dim];
    double[] dy = new double[dim];
    // k0
    ode.diffEquation(x, y, k[0]);

    //k1
    for (int i = 0; i < dim; i++) {
      dy[i] = y[i] + stepSize / 2 * k[0][i];
    }
    ode.diffEquation(x + stepSize / 2, dy, k[1]);

    //k2
    for (int i = 0; i < dim; i++) {
      dy[i] = y[i] + stepSize / 2 * k[1][i];
    }
    ode.diffEquation(x + stepSize / 2, dy, k[2]);

    //k3
    for (int i = 0; i < dim; i++) {
      dy[i] = y[i] + stepSize * k[2][i];
    }
    ode.diffEquation(x + stepSize, dy, k[3]);

    //finally combine the k's to form dydx
    for (int i = 0; i < dim; i++) {
      dydx[i] = y[i] + stepSize / 6 * (k[0][i] + 2 * k[1][i] + 2 * k[2][i]
          + k[3][i]);
    }
  }

}
