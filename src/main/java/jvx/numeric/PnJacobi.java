/*
 * Diagonalizes a symmetric matrix by cyclic Jacobi rotations, in a double and a float variant that
 * share one sweep structure. Each routine copies A, starts the eigenvector array v at the
 * identity, and zeroes off-diagonal entries of the upper triangle one rotation at a time, leaving
 * eigenvalue estimates in d. A static interrupt flag, shared by all callers, is checked once per
 * row of each sweep and stops either routine. Helper methods print eigenpairs in heapsort order
 * and check the residual of each pair.
 */
package jvx.numeric;

import java.util.Date;

import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

/**
 * Compute eigenvalues and eigenvectors of a symmetric matrix with the Jacobi method.
 */

public class PnJacobi extends PsObject {
	public static final int FAILURE			= -1;
	public static final int INTERRUPTED		= -2;

	/**
	 * Shared by every instance and both static routines; once set true, each running or later
	 * computation returns INTERRUPTED until it is reset to false.
	 */
	protected static boolean		m_bInterrupted				= false;

	/** Use double precision. */
	protected boolean 	m_bDoublePrecision				= true;

	public PnJacobi() {
	}

	/**
	 * Set the interrupted state.
	 */
	public static void setInterrupted(boolean bInterrupt) {
		m_bInterrupted = bInterrupt;
	}

	/**
	 * Query if a computation is interrupted.
	 */
	public static boolean isInterrupted() {
		return m_bInterrupted;
	}

	/**
	 * Set Double precision.
	 */
	public void setDoublePrecision(boolean bDP) {
		m_bDoublePrecision = bDP;
	}

	/**
	 * Is Double precision?
	 */
	public boolean isDoublePrecision() {
		return m_bDoublePrecision;
	}


	/**
	 * Do Jacobi iterations.
	 */
	public static int
	computeEigenvectors(PdMatrix A, int n, PdVector d, PdVector[] v) {
		int i, j, k, ip, iq;
		int nrot;
		double h, g, sm, t, theta, tau, s, c, tresh;

		int			MAXIT = 50;	// Maximum number of iterations.
		// The diagonal estimates are written straight into d, so d must hold at least n entries
		// and holds partial values if the routine stops early.
		double a[]	= d.m_data;
		double zb[]	= new double[n];
		double zb2[]= new double[n];
		// Only the strict upper triangle of this copy is read or rotated, so A itself is never
		// changed and its lower triangle is ignored.
		double aa[][]	= new double[n][n];
		for(i = 0; i < n; i++) {
			for(j = 0; j < n; j++)
				aa[i][j]	= A.m_data[i][j];
		}

		for (ip = 0; ip < n; ip++) {
			v[ip].setConstant(0.0);
			v[ip].setEntry(ip, 1.0);
		}
		// zb keeps the diagonal as of the start of a sweep and zb2 the shifts gathered during it;
		// they are summed at the end of each sweep, which refreshes a from that sum rather than
		// from the many small in-place updates.
		for (ip = 0; ip < n; ip++) {
			zb[ip]		= aa[ip][ip];
			a[ip]		= zb[ip];
			zb2[ip]	= 0.0;
		}

		nrot = 0;

		for (i = 0; i < MAXIT; i++) {
			sm = 0.0;
			for (ip = 0; ip < n - 1; ip++) {
				for (iq = ip + 1; iq < n; iq++)
					sm += Math.abs(aa[ip][iq]);
			}
			// Convergence test on the sum of absolute upper off-diagonal entries; for a diagonal
			// input the first pass returns 0 rotations.
			if (sm < 1.e-10) {
				return nrot;
			}
			// During the first three sweeps only entries above a fifth of the mean off-diagonal
			// size are rotated; for example n=4 with sm=8 gives tresh=0.1.
			if (i < 3)
				tresh = 0.2 * sm / (n * n);
			else
				tresh = 0.0;
			for (ip = 0; ip < n - 1; ip++) {
				if(m_bInterrupted)
					return INTERRUPTED;
	            for (iq = ip + 1; iq < n; iq++) {
					g = 100.0 * Math.abs(aa[ip][iq]);
					// After four sweeps, an entry too small to change either diagonal value at
					// float precision is set to zero instead of being rotated.
					if(i > 3 && (float) (Math.abs(a[ip]) + g) == (float)Math.abs(a[ip])
							&& (float) (Math.abs(a[iq]) + g) == (float)Math.abs(a[iq]))
						aa[ip][iq] = 0.0;
					else if (Math.abs(aa[ip][iq]) > tresh) {
						h = a[iq] - a[ip];
						// When the entry is tiny against the diagonal gap, t is taken as their
						// ratio, which avoids squaring a huge theta.
						if ((float) (Math.abs(h) + g) == (float)Math.abs(h))
							t = (aa[ip][iq]) / h;
						else {
							theta = 0.5 * h / (aa[ip][iq]);
							t = 1.0 / (Math.abs(theta) + Math.sqrt(1.0 + theta * theta));
							if (theta < 0.0)
								t = -t;
						}
						// Worked case: for [[2,1],[1,2]], h=0 gives theta=0 and t=1, so c=s≈0.7071
						// and tau≈0.4142; the diagonals become 1 and 3, and v[0] becomes
						// (0.7071,-0.7071).
						c = 1.0 / Math.sqrt(1.0 + t * t);
						s = t * c;
						tau = s / (1.0 + c);
						h = t * aa[ip][iq];
						zb2[ip] -= h;
						zb2[iq] += h;
						a[ip] -= h;
						a[iq] += h;
						aa[ip][iq] = 0.0;
						// The three loops split j by its position relative to ip and iq, so each
						// read and write stays in the upper triangle.
						for (j=0;j<=ip-1;j++) {
							g		= aa[j][ip];
							h		= aa[j][iq];
							aa[j][ip] = g - s * (h + g * tau);
							aa[j][iq] = h + s * (g - h * tau);
						}
						for (j = ip+1; j <= iq-1; j++) {
							g		= aa[ip][j];
							h		= aa[j][iq];
							aa[ip][j]= g - s * (h + g * tau);
							aa[j][iq]= h + s * (g - h * tau);
						}
						for (j = iq+1; j < n; j++) {
							g		= aa[ip][j];
							h		= aa[iq][j];
							aa[ip][j]= g - s * (h+ g * tau);
							aa[iq][j]= h + s * (g - h * tau);
						}
		                // Rotates the accumulated eigenvectors; v[ip] is the vector for eigenvalue
		                // a[ip], so v must hold n vectors of at least n entries.
		                for (k = 0; k < n; k++) {
							g 		= v[ip].m_data[k];
							h 		= v[iq].m_data[k];
							v[ip].m_data[k] = g - s * (h + g * tau);
							v[iq].m_data[k] = h + s * (g - h * tau);
						}
						++nrot;
					}
				}
			}
			for (ip = 0; ip < n; ip++) {
				zb[ip]		+= zb2[ip];
				a[ip]		= zb[ip];
				zb2[ip]	= 0.0;
			}
		}
		// After fifty sweeps the rotation count is returned as if converged, with only a warning.
		PsDebug.warning("Too many iterations in routine jacobi");
		return nrot;
	}

	/**
	 * Same scheme in float arithmetic, with a timing message for each sweep; unlike the double
	 * routine, d is written only at convergence or after the last sweep, so an interrupt leaves it
	 * unchanged.
	 */
	public static int
	fcomputeEigenvectors(PdMatrix A, int n, PdVector d, PdVector[] v) {
		int i, j, k, ip, iq;
		int nrot;
		float h, g, sm, t, theta, tau, s, c, tresh;
		int			MAXIT = 50;	// Maximum number of iterations.
		float a[]	= new float[n];
		float zb[]	= new float[n];
		float zb2[]= new float[n];
		float aa[][]	= new float[n][n];

		// TODO: Use double array //
		for(i = 0; i < n; i++) {
			for(j = 0; j < n; j++)
				aa[i][j]	= (float)(A.m_data[i][j]);
		}

		for (ip = 0; ip < n; ip++) {
			v[ip].setConstant(0.0);
			v[ip].setEntry(ip, 1.0);
		}
		for (ip = 0; ip < n; ip++) {
			zb[ip]		= (float)aa[ip][ip];
			a[ip]		= zb[ip];
			zb2[ip]	= 0.0f;
		}

		nrot = 0;

		double start = new Date().getTime();
		for (i = 0; i < MAXIT; i++) {
			PsDebug.message("Jacobi iteration = " + String.valueOf(i));
			sm = 0.0f;
			for (ip = 0; ip < n - 1; ip++) {
				for (iq = ip + 1; iq < n; iq++)
					sm += Math.abs(aa[ip][iq]);
			}
			if (sm < 1.e-10) {
				for(int l = 0; l < n; l++)
					d.m_data[l] = a[l];
				return nrot;
			}
			if (i < 3)
				tresh = 0.2f * sm / (n * n);
			else
				tresh = 0.0f;
			for (ip = 0; ip < n - 1; ip++) {
				if(m_bInterrupted)
					return INTERRUPTED;
				for (iq = ip + 1; iq < n; iq++) {
					g = 100.0f * Math.abs(aa[ip][iq]);
					// Here the values are already floats, so the negligibility test compares them
					// directly without casts.
					if(i > 3 && Math.abs(a[ip]) + g == Math.abs(a[ip])
							&& Math.abs(a[iq]) + g == Math.abs(a[iq]))
						aa[ip][iq] = 0.0f;
					else if (Math.abs(aa[ip][iq]) > tresh) {
						h = a[iq] - a[ip];
						if (Math.abs(h) + g == Math.abs(h))
							t = aa[ip][iq] / h;
						else {
							theta = 0.5f * h / aa[ip][iq];
							t = 1.0f / (Math.abs(theta) + (float)Math.sqrt(1.0f + theta * theta));
							if (theta < 0.0f)
								t = -t;
						}
						c = 1.0f / (float)Math.sqrt(1.0f + t * t);
						s = t * c;
						tau = s / (1.0f + c);
						h = t * aa[ip][iq];
						zb2[ip] -= h;
						zb2[iq] += h;
						a[ip] -= h;
						a[iq] += h;
						aa[ip][iq] = 0.0f;
						for (j=0;j<=ip-1;j++) {
							g		= aa[j][ip];
							h		= aa[j][iq];
							aa[j][ip] = g - s * (h + g * tau);
							aa[j][iq] = h + s * (g - h * tau);
						}
						for (j = ip+1; j <= iq-1; j++) {
							g		= aa[ip][j];
							h		= aa[j][iq];
							aa[ip][j]= g - s * (h + g * tau);
							aa[j][iq]= h + s * (g - h * tau);
						}
						for (j = iq+1; j < n; j++) {
							g		= aa[ip][j];
							h		= aa[iq][j];
							aa[ip][j]= g - s * (h+ g * tau);
							aa[iq][j]= h + s * (g - h * tau);
						}
						for (k = 0; k < n; k++) {
							g 		= (float)v[ip].m_data[k];
							h 		= (float)v[iq].m_data[k];
							v[ip].m_data[k] = g - s * (h + g * tau);
							v[iq].m_data[k] = h + s * (g - h * tau);
						}

						++nrot;
					}
				}
			}
			for (ip = 0; ip < n; ip++) {
				zb[ip]		+= zb2[ip];
				a[ip]		= zb[ip];
				zb2[ip]	= 0.0f;
			}
			double stop = new Date().getTime();
			PsDebug.message("\tDuration of Loop (ms, float) = " + String.valueOf((float)(stop-start)));
			start = stop;
		}
		for(int l = 0; l < n; l++)
			d.m_data[l] = a[l];
		PsDebug.warning("Too many iterations in routine jacobi");
		return nrot;
	}

	/**
	 * Print eigenvectors.
	 */
	public static void
	printEigenvectors(int n, PdVector eigenValues, PdVector[] eigenVectors) {
		int nCount;
		// Field width is the digit count of n plus one; for example n=10 gives 3.
		int stlng = (int)PuMath.log(10., n) + 1 + 1;
		int[] pindex_array = new int[n];
		// heapsort fills pindex_array with the index order of the eigenvalues, so each eigenvalue
		// is printed beside its matching vector.
		PuMath.heapsort(n, eigenValues.m_data, pindex_array);
		StringBuffer message = new StringBuffer(PsConfig.getMessage(63025)+":\n");
		for(nCount=0; nCount<n; nCount++) {
			message.append(" eValue["+PuString.intToString(nCount, stlng)+"] = "+
					eigenValues.getEntry(pindex_array[nCount]));
			message.append(" eVector["+PuString.intToString(nCount, stlng)+"] = ");
			message.append(eigenVectors[pindex_array[nCount]].toShortString());
		}
		PsDebug.message(message.toString());
	}

	/**
	 * Print eigenvalues.
	 */
	public static void
	printEigenvalues(int n, PdVector eigenValues) {
		int nCount;
		int stlng = (int)PuMath.log(10., n) + 1 + 1;
		int[] pindex_array = new int[n];
		PuMath.heapsort(n, eigenValues.m_data, pindex_array);
		StringBuffer message = new StringBuffer(PsConfig.getMessage(63026)+":\n");
		for(nCount=0; nCount<n; nCount++) {
			message.append(" eValue["+PuString.intToString(nCount, stlng)+"] = "+
					eigenValues.getEntry(pindex_array[nCount])+"\n");

		}
		PsDebug.message(message.toString());
	}

	/**
	 * Test eigenvectors.
	 */
	public static boolean
	test(PdMatrix A, int n, PdVector d, PdVector[] v) {
		int nCount;
		int stlng = (int)PuMath.log(10., n) + 1 + 1;
		double tmpdbl;
		boolean flag = true;
		PdVector tmpvec = new PdVector(n);
		StringBuffer message = new StringBuffer(PsConfig.getMessage(63027)+":\n");
		for(nCount=0; nCount<n; nCount++) {
			tmpvec.setConstant(0.0);
			// Residual A*v - lambda*v for this pair; any norm above 1e-10 makes the test fail,
			// though every pair is still reported.
			tmpvec.leftMultMatrix(A, v[nCount]);
			for(int k = 0; k < n; k++)
				tmpvec.m_data[k] -= d.getEntry(nCount)*v[nCount].m_data[k];
			tmpdbl = tmpvec.length();
			message.append("\t Abs(Mat*eVec["+PuString.intToString(nCount, stlng)+"]-eValue["+
					PuString.intToString(nCount, stlng)+"]*eVec["+PuString.intToString(nCount, stlng)+"])"+
					" = "+tmpdbl+"\n");
			if(tmpdbl>1.e-10)
				flag = false;
		}
		PsDebug.message(message.toString());
		return flag;
	}

}
