/*
 * Checks the dense routines of PnMatrix. invert is tested on a nonsymmetric 12x12 band matrix by
 * requiring m·inv = I. determinant must keep the sign through pivoting row swaps. Singular
 * matrices must be reported. The determinant printed by main is read back from captured
 * System.out.
 */
package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** X2: the program PnMatrix prints its inversion and determinant checks. */
public class PnMatrixTest {

	@Test
	public void mainPrintsInverseAndDeterminant() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output goes into buf. The finally block restores it even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			PnMatrix.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Takes the first non-space token after "determinant = ".
		Matcher m = Pattern.compile("determinant = (\\S+)").matcher(buf.toString());
		assertTrue(buf.toString(), m.find());
		// The tridiagonal (1,2,1) matrix of size 12 has determinant 13.
		assertEquals(13, Double.parseDouble(m.group(1)), 1e-9);
	}

	@Test
	public void inverseTimesMatrixIsIdentity() {
		int n = 12;
		double[][] m = new double[n][n];
		for (int i = 0; i < n; i++) {
			m[i][i] = 2;
			if (i > 0)
				m[i][i - 1] = m[i - 1][i] = 1;
		}
		// Two entries off the band make the matrix nonsymmetric.
		m[0][5] = 3;
		m[7][2] = -4;
		double[][] inv = new double[n][n];
		assertTrue(PnMatrix.invert(inv, m, n));
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				double s = 0;
				for (int k = 0; k < n; k++)
					s += m[i][k] * inv[k][j];
				assertEquals(i == j ? 1 : 0, s, 1e-12);
			}
	}

	@Test
	public void determinantFollowsRowSwaps() {
		// One row interchange for pivoting: the sign must be kept.
		assertEquals(-2, PnMatrix.determinant(new double[][] { { 0, 1 }, { 2, 0 } }, 2), 1e-14);
		// Swapping rows 0 and 2 gives diag(3,2,1) with product 6, and the single swap gives −6.
		assertEquals(-6, PnMatrix.determinant(new double[][] { { 0, 0, 1 }, { 0, 2, 0 }, { 3, 0, 0 } }, 3), 1e-14);
	}

	@Test
	public void matrixWithZeroRowIsSingular() {
		double[][] m = { { 1, 2 }, { 0, 0 } };
		assertFalse(PnMatrix.invert(new double[2][2], m, 2));
		assertEquals(0, PnMatrix.determinant(m, 2), 0);
	}

	@Test
	public void matrixWithEqualRowsIsSingular() {
		// No row vanishes, but the elimination gives a zero pivot.
		double[][] m = { { 1, 2, 3 }, { 1, 2, 3 }, { 0, 1, 1 } };
		assertFalse(PnMatrix.invert(new double[3][3], m, 3));
	}
}
