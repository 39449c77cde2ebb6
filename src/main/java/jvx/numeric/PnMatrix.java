package jvx.numeric;

import jv.object.PsDebug;
import jv.vecmath.PdMatrix;

/**
 *  PnMatrix provides basic matrix operations.
 */

public class PnMatrix {
  
public static void main(String [] argv) {
  	// Testing inversion routines.
	int nlocal = 2;
	PdMatrix M = new PdMatrix(nlocal);
	M.m_data[0][0] = 2.;
	M.m_data[0][1] = 1.;
	M.m_data[1][0] = 0.;
	M.m_data[1][1] = 1.;
  	PsDebug.message(M.toString());
	PdMatrix halt = new PdMatrix(nlocal); 
	halt.copy(M);
	PdMatrix MI = new PdMatrix(nlocal);
	invert(MI.m_data, M.m_data, nlocal);
  	PsDebug.message(MI.toString());
	PdMatrix relax = new PdMatrix(nlocal);
	relax.mult(halt, MI);
   	PsDebug.message(relax.toString());

    nlocal = 12;
  	M = new PdMatrix(nlocal);
	int i;
	for (i = 0; i < nlocal; i++)
  	   M.m_data[i][i] = 2;
	for (i = 1; i < nlocal; i++)
  	   M.m_data[i-1][i] = 1;
	for (i = 1; i < nlocal; i++)
  	   M.m_data[i][i-1] = 1;
  	PsDebug.message(M.toString());
  	double det = determinant(M.m_data, nlocal);
  	PsDebug.message("determinant = " + det);
  	halt = new PdMatrix(nlocal); 
  	halt.copy(M);
  	MI = new PdMatrix(nlocal);
  	invert(MI.m_data, M.m_data, nlocal);
	PsDebug.message(MI.toString());
	relax = new PdMatrix(nlocal);
	relax.mult(halt, MI);
  	PsDebug.message(relax.toString());
 } //end main


    /**
	 *  Initializes matrix MI to be the inverse of matrix M.
	 *  Returns true if successful, false if M is singular.
	 *  Solution with LU decomposition.
	 */
	public static boolean invert(double [][] MI, double [][] M, int dim) {
		double [][] a;
		// Clone matrix M.
		a = new double[dim][dim];
		for (int i = 0; i < dim; i++)
			for (int j = 0; j < dim; j++)
				a[i][j] = M[i][j];
		int [] permut = new int[dim];
		try {
			ludcmp(a, dim, permut);
		} catch (ArithmeticException e) {
			return false;
		}
		double [] c = new double[dim];
		for (int j = 0; j < dim; j++) {
			for (int i = 0; i < dim; i++)
				c[i] = 0.;
			c[j] = 1.;
			lubksb(a, dim, permut, c);
			for (int i = 0; i < dim; i++)
				MI[i][j] = c[i];
		}
		return true;
	}

    /**
	 *  Calculates the determinant of the matrix M.
	 *  Solution with LU decomposition.
	 */
	public static double determinant(double [][] M, int dim) {
		double [][] a;
		double d;

		a = new double[dim][dim];
		for (int i = 0; i < dim; i++)
			for (int j = 0; j < dim; j++)
				a[i][j] = M[i][j];
		int [] permut = new int[dim];
		try {
			d = ludcmp(a, dim, permut);
		} catch (ArithmeticException e) {
			PsDebug.warning("matrix singular.");
			return 0.;
		}
		for (int j = 0; j < dim; j++)
			d *= a[j][j];
		return d;
	}

    /**
	 * Compute the LU decomposition of a matrix.
	 * @param a  Is a 2-dim array of order [rows][columns].
	 *      Will be replaced by the LU decomposition of a rowwise permutation
	 *      of itself.
	 * @param n  Number of rows/columns in a.
	 * @param index  An output array that records the row 
	 *      permutation effected by the partial pivoting.
	 *      index  has to be of size n, and it is used as input 
	 *      for the routine lubksb.
	 * @return The return value of ludcmp is 
	 *      (-1)exp(m) where m is the number of row interchanges 
	 *      effected.
	 * @exception ArithmeticException  if matrix a is singular.
	 */
	public static double ludcmp(double [][] a, int n, int [] index)
 		throws ArithmeticException {
 		final double tiny = 1.0e-20;
 		int i, j, k;
 		int maxi = 0;
 		double dum, sum, temp;
 		double [] vv = new double[n];
 		double d = 1.0;
	
 		//--- Get implicit scaling information.
 		for (i = 0; i < n; i++) {
 			double big = 0.;
 			for (j = 0; j < n; j++) {
 				if ((temp = Math.abs(a[i][j])) > big) 
 					big = temp;
 			}
 			if (big == 0.) 
 				throw new ArithmeticException("Singular matrix in routine LUDCMP");
 			vv[i] =  1./ big;
 		}

 		//--- For each column of Doolittle's method.
 		for (j = 0; j < n; j++) {
 			for (i = 0; i < j; i++) {
 				sum = a[i][j];
 				for (k = 0; k < i; k++) 
 					sum -= a[i][k] * a[k][j];
 				a[i][j] = sum;
 			}
 			double big = 0.;
 			for (i = j; i < n; i++) {
 				sum = a[i][j];
 				for (k = 0; k < j; k++) 
 					sum -= a[i][k] * a[k][j];
 				a[i][j] = sum;
 				if ((dum = vv[i] * Math.abs(sum)) >= big) {
 					big = dum;
 					maxi = i;
 				}
 			}
 			//--- Row interchange ?
 			if (j != maxi) {
 				for (k = 0; k < n; k++) {
 					temp = a[maxi][k];
 					a[maxi][k] = a[j][k];
 					a[j][k] = temp;
 				}
 				d = -1. * d;
 				vv[maxi] = vv[j];
 			}
 			index[j] = maxi;
 			if (a[j][j] == 0.) 
 				throw new ArithmeticException("Singular matrix in routine LUDCMP");
 			// Divide by the pivot element.
 			if (j != n) {
 				dum =  1. / a[j][j];
 				for (int i1 = j+1; i1 < n; i1++) 
 					a[i1][j] *= dum;
 			}
 		}
 		return d;
 	}

    /**
	 *  Forward and backward substitution - counterpart
	 *  to ludcmp.
	 *  @param a  is input as the LU decomposition of the 
	 *      result of ludcmp(). In particular a is not the 
	 *      original matrix a but rather its decomposition.
	 *  @param n  is the size of matrix a and array b.
	 *  @param index  is input as the permutation vector 
	 *      returned by ludcmp.
	 *  @param b  is input as the right-hand side vector b, 
	 *      and returns with the solution vector x.
	 */
	public static void lubksb(double [][] a, int n, int [] index, double [] b) {
		int i, j, ip;
		int ii = -1;
		double sum;

		//--- Solve Ly = b.
		for (i = 0; i < n; i++) {
			ip = index[i];
			sum = b[ip];
			b[ip] = b[i];
			// When first non-vanishing element is encountered 
			// then this sum has to be considered in the following.
			if (ii != -1) {
				for (j = ii; j <= i-1; j++) 
					sum -= a[i][j] * b[j];
			} else if (sum != 0.) {  
				ii = i;
			}
			b[i] = sum;
		}
	
		//--- Solve Ux = y.
		for (i = n - 1; i >= 0; i--) {
			sum = b[i];
			for (j = i + 1; j < n; j++) 
				sum -= a[i][j] * b[j];
			b[i] = sum / a[i][i];
		}
	}

 	/** 
	  * 	Pentadiagonal system solver.
	  *     Solves a pentadiagonal system with diagonal d and off-diagonals
	  *     c and b with right-hand side e. The solution is returned in e.
	  *     Returns false if a pivot is smaller than eps.
	  */
     public static final boolean pentas(int n, double [] d, double [] c, double [] b, 
										double [] e, double eps) {
		double a, d1, lmd;
		// Values of the previous row and of the row before.
		double c1 = 0.;
		double b1 = 0.;
		double b2 = 0.;
		double e1 = 0.;
		double e2 = 0.;
		// Original entries of b in the previous rows.
		double bOld1 = 0.;
		double bOld2 = 0.;
		int i;
		lmd = 0.;
		for (i = 0; i < n; i++) {
			a = d[i] - lmd * c1 - bOld2 * b2;
			if ((a < eps) && (a > -eps)) {
				return false;
			}
			double ci = c[i];
			double cPrev = c1;
			c1 = (ci - lmd * b1) / a;
			c[i] = c1;
			double bi = b[i];
			b2 = b1;
			b1 = bi / a;
			b[i] = b1;
			d[i] = (e[i] - e2 * bOld2 - e1 * lmd) / a;
			e2 = e1;
			e1 = d[i];
			lmd = ci - bOld1 * cPrev;
			bOld2 = bOld1;
			bOld1 = bi;
		}
		a = 0.;
		d1 = d[n-1];
		e[n-1] = d1;
		for (i = n-2; i >= 0; i--) {
			e[i] = d[i] - c[i] * d1 - b[i] * a;
			a = d1;
			d1 = e[i];
		} //endfor;
		return true;
	}

	/**
	 * Periodic pentadiagonal system solver.
	 * The right-hand side is given in d, and the solution is returned in d.
	 * The arrays a, b, c, e, f and g are modified.
	 * Returns false if a pivot is smaller than eps.
	 */
	public static final boolean penpes(int n, double [] a, double [] b, double [] c, 
										double [] d, double [] e, double [] f, double [] g, 
										double eps) {
		int i;

		int nm1 = n-1;
		int nm2 = n-2;
		int nm3 = n-3;
		int nm4 = n-4;
		int nm5 = n-5;

		double x0, y0, yp0, b0, lmd, dp0, dp1, w, z, s1, s2, s3, s4, sum;
		yp0 = 0.;

		// Elimination step 0.
		x0 = a[0];
		if ((x0 < eps) && (x0 > -eps)) {
			return false;
		}
		a[0] = d[0] / x0;
		e[0] = c[nm2] / x0;
		f[0] = b[nm1] / x0;
		d[0] = c[nm2];
		g[0] = b[nm1];
		b0 = b[0];
		y0 = c[0];
		lmd = b[0] / x0;
		b[0] = lmd;
		c[0] /= x0;

		// Elimination step 1.
		x0 = a[1] - b0 * lmd;
		if ((x0 < eps) && (x0 > -eps)) {
			return false;
		}
		a[1] = (d[1] - b0 * a[0]) / x0;
		e[1] = -(b0 * e[0]) / x0;
		f[1] = (c[nm1] - b0 * f[0]) / x0;
		d[1] = -d[0] * lmd;
		g[1] = c[nm1] - g[0] * lmd;
		dp0 = b0;
		dp1 = b[1] - y0 * lmd;
		w = (b[1] - dp0 * c[0]) / x0;
		b[1] = w;
		
		if (n > 5) {
			int nm6 = n-6;
			for (i = 2; i <= nm4; i++) {
				yp0 = y0;
				y0 = c[i-1];
				c[i-1] /= x0;
				z = c[i-2];
				x0 = a[i] - yp0 * z - dp1 * w;
				if ((x0 < eps) && (x0 > -eps)) {
					return false;
				} //endif
				a[i] = (d[i] - yp0 * a[i-2] - dp1 * a[i-1]) / x0;
				e[i] = - (yp0 * e[i-2] + dp1 * e[i-1]) / x0;
				f[i] = - (yp0 * f[i-2] + dp1 * f[i-1]) / x0;
				d[i] = -d[i-2] * z - d[i-1] * w;
				g[i] = -g[i-2] * z - g[i-1] * w;
				dp0 = dp1;
				dp1 = b[i] - y0 * w;
				w = (b[i] - dp0 * c[i-1]) / x0;
				b[i] = w;
			}
			s1 = c[nm4] - d[nm6] * c[nm6] - d[nm5] * b[nm5];
			c[nm4] = (c[nm4] - yp0 * e[nm6] - dp0 * e[nm5]) / x0;
		} else {
			s1 = c[nm4] - d[nm5] * b[nm5];
			c[nm4] = (c[nm4] - dp0 * e[nm5]) / x0;
		}
		
		// Elimination step nm3.
		z = c[nm5];
		x0 = a[nm3] - y0 * z - dp1 * w;
		if ((x0 < eps) && (x0 > -eps)) {
			return false;
		}
		a[nm3] = (d[nm3] - y0 * a[nm5] - dp1 * a[nm4]) / x0;
		s2 = b[nm3] - d[nm5] * z - s1 * w;
		w = (b[nm3] - e[nm5] * y0 - dp1 * c[nm4]) / x0;
		b[nm3] = w;
		s3 = c[nm3] - g[nm5] * z - g[nm4] * b[nm4];
		c[nm3] = (c[nm3] - y0 * f[nm5] - dp1 * f[nm4]) / x0;

		// Elimination step nm2.
		sum = 0.;
		for (i = 0; i <= nm5; i++)
			sum += d[i] * e[i];
		x0 = a[nm2] - s1 * c[nm4] - s2 * w - sum;
		if ((x0 < eps) && (x0 > -eps)) {
			return false;
		}
		sum = 0.;
		for (i = 0; i <= nm5; i++)
			sum += d[i] * a[i];
		a[nm2] = (d[nm2] - sum - s1 * a[nm4] - s2 * a[nm3]) / x0;
		sum = 0.;
		for (i = 0; i <= nm5; i++)
			sum += d[i] * f[i];
		double bnm2 = b[nm2];
		w = (bnm2 - s2 * c[nm3] - sum - s1 * f[nm4]) / x0;
		b[nm2] = w;

		// Elimination step nm1.
		sum = 0.;
		for (i = 0; i <= nm5; i++)
			sum += g[i] * e[i];
		s4 = bnm2 - s3 * b[nm3] - sum - g[nm4] * c[nm4];
		sum = 0.;
		for (i = 0; i <= nm4; i++)
			sum += g[i] * f[i];
		x0 = a[nm1] - s3 * c[nm3] - s4 * w - sum;
		if ((x0 < eps) && (x0 > -eps)) {
			return false;
		}
		sum = 0.;
		for (i = 0; i <= nm4; i++)
			sum += g[i] * a[i];
		a[nm1] = (d[nm1] - sum - s3 * a[nm3] - s4 * a[nm2]) / x0;

		// Back substitution.
		d[nm1] = a[nm1];
		d[nm2] = a[nm2] - b[nm2] * d[nm1];
		d[nm3] = a[nm3] - b[nm3] * d[nm2] - c[nm3] * d[nm1];
		d[nm4] = a[nm4] - b[nm4] * d[nm3] - c[nm4] * d[nm2] - f[nm4] * d[nm1];
		for (i = nm5; i >= 0; i--) {
			d[i] = a[i] - b[i] * d[i+1] - c[i] * d[i+2] - e[i] * d[nm2] - f[i] * d[nm1];
		}
		return true;
	}

	public static boolean tridag(double [] a, double [] b, double [] c, 
								 double [] r, double [] u, double [] gam, int n, double eps) {
		int j;
		double bet;
			
		if (gam == null) 
			gam = new double[n];
		if ((b[0] < eps) && (b[0]> -eps)) {
			return false;
		}
		bet = b[0];
		u[0] = r[0] / bet;
		for (j = 1; j < n; j++) {
			gam[j] = c[j-1]/bet;
			bet = b[j] - a[j] * gam[j];
			if ((bet < eps) && (bet > -eps)) 
				return false;
			u[j] = (r[j] - a[j] * u[j-1]) / bet;
			}
		for (j = n-2; j >= 0; j--) 
			u[j] = u[j] - gam[j+1] * u[j+1];
		return true;
	}

/**	
 *      Cyclic tridiagonal solver.
 *
 *      Solves a cyclic tridiagonal system with diagonal b, 
 *      sub-diagonal a and super-diagonal c, where c[n-1] and a[0]
 *      are the corner entries. The solution is returned in u.
 *      The arrays g, y, z and gam are work arrays and may be null.
 */

	public static boolean cyclic(double [] a, double [] b, double [] c, 
								double [] r, double [] u, double [] g, 
								double [] y, double [] z, double [] gam, 
								int n, double eps) {
		
		double sum, fact;
	
		if (n <= 2) 
			return false;
	
		// Saving state, 
		double alpha = c[n-1];
		double beta = a[0];
	
		if (g == null) 
			g = new double[n];
		if (y == null) 
			y = new double[n];
		if (z == null) 
			z = new double[n];
		if (gam == null) 
			gam = new double[n];
	
		double gamma = - b[0];
	
		// Diagonal of the modified tridiagonal matrix.
		g[0] = b[0] - gamma;
		g[n-1] = b[n-1] - alpha * beta / gamma;
		System.arraycopy(b, 1, g, 1, n-2);
		
		boolean success = tridag(a, g, c, r, u, gam, n, eps);
		if (!success) 
			return false;
	
		// Compute the correction vector.
		y[0] = gamma;
		y[n-1] = alpha;
		for (int i = 1; i < n-1; i++) 
			y[i] = 0.;
		
		success = tridag(a, g, c, y, z, gam, n, eps);
		if (!success) 
			return false;
		
		fact = 1. + z[0] + beta * z[n-1] / gamma;
		if (Math.abs(fact) < eps) {
			return false;
		}
		sum = (u[0] + beta * u[n-1] / gamma) / fact;
	
		for (int i = 0; i < n; i++) 
			u[i] -= sum * z[i];
		
		return true;
	} 
}
