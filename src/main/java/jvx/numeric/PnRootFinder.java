package jvx.numeric;

import jv.function.PuFunction;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

import java.util.Arrays;

public class PnRootFinder {

  /**
   * Find zero-crossing in a given function within an interval defined by the
   * given vertices between the two vertices. Function may have several zeros,
   * but function returns only the first it finds.
   * @param func
   *          function to be searched for zero.
   * @param vert1
   *          first vertex of interval of coorespondant ndim parameters.
   * @param vert2
   *          second vertex of interval of coorespondant ndim parameters.
   * @return intersection vertex between interval, new double array of same
   *         dimension as given vertices.
   */
  public static double[] findZero(PuFunction func, double[] vert1, double[] vert2) {
    return findValue(func, vert1, vert2, 0);
  }

  /**
   * Find zero-crossing in a given function within an interval defined by the
   * given vertices between the two vertices. Function may have several zeros,
   * but function returns only the first it finds.
   * @param func
   *          function to be searched for zero.
   * @param vert1
   *          first vertex of interval of coorespondant ndim parameters.
   * @param vert2
   *          second vertex of interval of coorespondant ndim parameters.
   * @param value
   *          to find for, value other than zero may cause calculation problems.
   * @return intersection vertex between interval, new double array of same
   *         dimension as given vertices.
   */
  public static double[] findValue(PuFunction func, double[] vert1, double[] vert2, double value) {

    final double accuracy = 0.0000000001; // shall be min accurracy of value

    // find dimension
    int ndim = vert1.length;
    if (ndim == 0) {
      PsDebug.warning("vertex dimension is zero, returning first vertex");
      return vert1;
    } else if (vert2.length != ndim) {
      PsDebug.warning("vertices have different dimension, returning first vertex");
      return vert1;
    }

    // left and right for first iteration
    double fleft = 0;
    double fright = 0;

    double[] l = new double[1];
    double[] cpos = new double[ndim];
    double[] left, right;

    // check the values, maybe they coincide
    func.eval(l, vert1);
    fleft = l[0] - value;
    if (Math.abs(fleft) < accuracy) {
      return (double[]) vert1.clone();
    }
    func.eval(l, vert2);
    fright = l[0] - value;
    if (Math.abs(fright) < accuracy) {
      return (double[]) vert2.clone();
    }
    if (fleft * fright > 0) {
      PsDebug.warning("differences between the points function values and the\n"
          + "\tgiven value have same sign, returning first vertex");

      return vert1;
    }

    // now the real thing, search for value between interval
    double fcent;
    left = (double[]) vert1.clone();
    right = (double[]) vert2.clone();
    // bisect until the value is hit within accuracy
    do {
      // get values at center of intervall
      for (int i = 0; i < ndim; i++) {
        cpos[i] = (left[i] + right[i]) / 2;
      }
      // interval cannot be split any further
      if (Arrays.equals(cpos, left) || Arrays.equals(cpos, right)) {
        return cpos;
      }
      func.eval(l, cpos);
      fcent = l[0] - value;
      if (Math.abs(fcent) < accuracy) {
        return cpos;
      }

      // split interval at value.
      if (fcent * fleft < 0) {
        // zero is in right
        for (int i = 0; i < ndim; i++) {
          right[i] = cpos[i];
        }
        fright = fcent;
      } else {
        // zero is in left
        for (int i = 0; i < ndim; i++) {
          left[i] = cpos[i];
        }
        fleft = fcent;
      }
    } while (true);
  }

  public static PdVector findRoots(PuFunction function, double x1, double x2, int nb)
  {
    final int nmax=nb;
    final double xacc=1.0E-12;
    int nroot;
    double[] xb1 = new double[nmax];
    double[] xb2=new double[nmax];
    nroot=PnRootFinder.zbrak(function,x1,x2,nb,xb1,xb2,nmax);
    PdVector pdroots = new PdVector(nroot);
    for (int i=0;i<nroot;i++)
    {
      pdroots.setEntry(i, zbrent(function, xb1[i], xb2[i], xacc));
    }
    return pdroots;
  }

  public static double[] zbrac(PuFunction function, double a, double b) {
    final int ntry = 50;
    final double factor = 1.6;
    double[] bracketx = new double[2];
    if (a == b) {
      PsDebug.warning("bad initial interval.");
      return (null);
    }
    bracketx[0] = a;
    bracketx[1] = b;

    double f1 = function.eval(bracketx[0]);
    double f2 = function.eval(bracketx[1]);
    for (int j = 0; j < ntry; j++) {
      if (f1 * f2 < 0.0)
        return (bracketx);
      if (Math.abs(f1) < Math.abs(f2))
        f1 = function.eval(bracketx[0] += factor * (a - b));
      else
        f2 = function.eval(bracketx[1] += factor * (b - a));
    }
    return (null);
  }

  /**
   * Given a function FUNC defined on the interval [x1, x2], subdivide the
   * interval into N equally spaced segments, and search for zero crossings of
   * the function. NROOT will be set to the number of bracketing pairs found. If
   * it is positive, arrays XB1 and XB2 will be filled sequentially with any
   * bracketing pairs that are found. On input, vectors XB1 and XB2 must be of
   * length NBMAX or more, so as to be able to hold all the bracketing pairs
   * found.
   */
  public static int zbrak( PuFunction function,double x1, double x2, int n,
                           double[] xb1, double[] xb2, int nbmax)
  {
    int nroot =0;
    double dx = (x2 - x1) / n;
    double x = x1;
    double fp = function.eval(x);
    for (int i = 0; i < n; i++) {
      x += dx;
      double  fc = function.eval(x);
      if (fc * fp < 0.0 || fc == 0.0 || (i == 0 && fp == 0.0)) {
        xb1[nroot] = x - dx;
        xb2[nroot++] = x;
      }
      fp = fc;
      if (nbmax == nroot)
        return nroot;
   }
   return (nroot);
  }

  /*
   * Using Brent’s method, return the root of a function or functor func known to lie between x1 and x2. The root
   * will be refined until its accuracy is tol.
   */
  public static double zbrent(PuFunction funcd, double x1, double x2, double tol) {
    final int ITMAX = 100;
    final double EPS = 3.0e-12;

    double a = x1, b = x2, c = 0.0, d = 0.0, e = 0.0, min1, min2;
    double fa = funcd.eval(a), fb = funcd.eval(b), fc = 0.0, p, q, r, s, tol1, xm;

    if (fb * fa > 0.0) {
      PsDebug.warning("root must be bracketed in initial interval.");
      return (x1 - 1);
    }
    fc = fb;
    for (int iter = 0; iter < ITMAX; iter++) {
      if (fb * fc > 0.0) {
        c = a;
        fc = fa;
        e = d = b - a;
      }
      if (Math.abs(fc) < Math.abs(fb)) {
        a = b;
        b = c;
        c = a;
        fa = fb;
        fb = fc;
        fc = fa;
      }
      tol1 = 2.0 * EPS * Math.abs(b) + 0.5 * tol;
      xm = 0.5 * (c - b);
      if (Math.abs(xm) <= tol1 || fb == 0.0)
        return b;
      if (Math.abs(e) >= tol1 && Math.abs(fa) > Math.abs(fb)) {
        s = fb / fa;
        if (a == c) {
          p = 2.0 * xm * s;
          q = 1.0 - s;
        } else {
          q = fa / fc;
          r = fb / fc;
          p = s * (2.0 * xm * q * (q - r) - (b - a) * (r - 1.0));
          q = (q - 1.0) * (r - 1.0) * (s - 1.0);
        }
        if (p > 0.0)
          q = -q;
        p = Math.abs(p);
        min1 = 3.0 * xm * q - Math.abs(tol1 * q);
        min2 = Math.abs(e * q);
        if (2.0 * p < (min1 < min2 ? min1 : min2)) {
          e = d;
          d = p / q;
        } else {
          d = xm;
          e = d;
        }
      } else {
        d = xm;
        e = d;
      }
      a = b;
      fa = fb;
      if (Math.abs(d) > tol1)
        b += d;
      else
        b += (xm > 0.0 ? Math.abs(tol1) : -Math.abs(tol1));
      fb = funcd.eval(b);
    }
    PsDebug.warning("maximum number of iterations exceeded");
    return x1 - 1;
  }
}
