/* Stand-in for the core library's (jv.*) dense matrix of doubles; written from jvx's callers. */
package jv.vecmath;

/**
 * Dense matrix of doubles, m_data[row][column]. Instance methods writing a result
 * into this matrix adjust its size to the result when needed.
 */
public class PdMatrix implements PdMatrixIf, Cloneable, java.io.Serializable {
	private static final double EPS = 1.E-14;
	/** The entries, m_data[row][column]; accessed directly. */
	public double[][] m_data;

	public PdMatrix() {
		m_data = new double[0][0];
	}
	/** Square matrix of the given size, all entries zero. */
	public PdMatrix(int size) {
		this(size, size);
	}
	/** Matrix with iSize rows and jSize columns, all entries zero. */
	public PdMatrix(int iSize, int jSize) {
		m_data = new double[Math.max(0, iSize)][Math.max(0, jSize)];
	}
	/** Number of rows. */
	public int getISize() { return m_data.length; }
	/** Number of columns. */
	public int getJSize() { return m_data.length == 0 ? 0 : m_data[0].length; }
	/** Number of rows (for square matrices the size). */
	public int getSize() { return m_data.length; }
	/** Make the matrix square of the given size, keeping the leading entries. */
	public void setSize(int size) {
		setSize(size, size);
	}
	/** Change the size, keeping the leading entries. */
	private void setSize(int iSize, int jSize) {
		if (iSize == getISize() && jSize == getJSize())
			return;
		double[][] d = new double[iSize][jSize];
		for (int i = 0; i < Math.min(iSize, m_data.length); i++)
			System.arraycopy(m_data[i], 0, d[i], 0, Math.min(jSize, m_data[i].length));
		m_data = d;
	}
	/** Take the entries of res, into the current arrays if the size stays. */
	private void setData(double[][] res) {
		if (res.length == getISize() && (res.length == 0 || res[0].length == getJSize())) {
			for (int i = 0; i < res.length; i++)
				System.arraycopy(res[i], 0, m_data[i], 0, res[i].length);
		} else
			m_data = res;
	}
	private void assureSize(int iSize, int jSize) {
		if (iSize != getISize() || jSize != getJSize())
			m_data = new double[iSize][jSize];
	}

	public double getEntry(int i, int j) { return m_data[i][j]; }
	public void setEntry(int i, int j, double value) { m_data[i][j] = value; }
	/** Set the entries from a copy of the array. */
	public void set(double[][] data) {
		m_data = new double[data.length][];
		for (int i = 0; i < data.length; i++)
			m_data[i] = data[i].clone();
	}
	public void setConstant(double value) {
		for (double[] row : m_data)
			java.util.Arrays.fill(row, value);
	}
	/** Identity in the current size (ones on the diagonal, zeros elsewhere). */
	public void setIdentity() {
		setConstant(0.);
		for (int i = 0; i < Math.min(getISize(), getJSize()); i++)
			m_data[i][i] = 1.;
	}
	/** Set row i to the entries of v. */
	public void setRow(int i, PdVector v) {
		System.arraycopy(v.m_data, 0, m_data[i], 0, Math.min(v.getSize(), getJSize()));
	}
	/** Set column j to the entries of v. */
	public void setColumn(int j, PdVector v) {
		for (int i = 0; i < Math.min(v.getSize(), getISize()); i++)
			m_data[i][j] = v.m_data[i];
	}
	/** Column j as new vector. */
	public PdVector getColumn(int j) {
		PdVector v = new PdVector(getISize());
		for (int i = 0; i < getISize(); i++)
			v.m_data[i] = m_data[i][j];
		return v;
	}
	/** The vectors become the columns; the size becomes (size of vectors) x (number of vectors). */
	public void setColumns(PdVector[] col) {
		int n = col.length;
		int m = n == 0 ? 0 : col[0].getSize();
		assureSize(m, n);
		for (int j = 0; j < n; j++)
			setColumn(j, col[j]);
	}

	/** Copy the entries of m; the size becomes that of m. */
	public void copy(PdMatrix m) {
		if (m == this)
			return;
		assureSize(m.getISize(), m.getJSize());
		for (int i = 0; i < m_data.length; i++)
			System.arraycopy(m.m_data[i], 0, m_data[i], 0, m_data[i].length);
	}
	public Object clone() {
		try {
			PdMatrix m = (PdMatrix) super.clone();
			m.set(m_data);
			return m;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	/**
	 * Array of length size whose matrices have iSize rows and jSize columns. Matrices of the given
	 * array are kept (resized), missing ones are created.
	 */
	public static PdMatrix[] realloc(PdMatrix[] mat, int size, int iSize, int jSize) {
		PdMatrix[] res = mat != null && mat.length == size ? mat : new PdMatrix[size];
		for (int k = 0; k < size; k++) {
			PdMatrix m = mat != null && k < mat.length ? mat[k] : null;
			if (m == null)
				m = new PdMatrix(iSize, jSize);
			else
				m.setSize(iSize, jSize);
			res[k] = m;
		}
		return res;
	}

	// ---- arithmetic ----
	/** this += m. */
	public void add(PdMatrix m) {
		for (int i = 0; i < m_data.length; i++)
			for (int j = 0; j < m_data[i].length; j++)
				m_data[i][j] += m.m_data[i][j];
	}
	/** this = a + b. */
	public void add(PdMatrix a, PdMatrix b) {
		assureSize(a.getISize(), a.getJSize());
		for (int i = 0; i < m_data.length; i++)
			for (int j = 0; j < m_data[i].length; j++)
				m_data[i][j] = a.m_data[i][j] + b.m_data[i][j];
	}
	/** this = a - b. */
	public void sub(PdMatrix a, PdMatrix b) {
		assureSize(a.getISize(), a.getJSize());
		for (int i = 0; i < m_data.length; i++)
			for (int j = 0; j < m_data[i].length; j++)
				m_data[i][j] = a.m_data[i][j] - b.m_data[i][j];
	}
	public void multScalar(double s) {
		for (double[] row : m_data)
			for (int j = 0; j < row.length; j++)
				row[j] *= s;
	}
	/** this = b[0]*m0 + b[1]*m1 + b[2]*m2, blended with barycentric coordinates. */
	public void blend(PdBary b, PdMatrix m0, PdMatrix m1, PdMatrix m2) {
		double b0 = b.m_data[0], b1 = b.m_data[1], b2 = b.m_data[2];
		assureSize(m0.getISize(), m0.getJSize());
		for (int i = 0; i < m_data.length; i++)
			for (int j = 0; j < m_data[i].length; j++)
				m_data[i][j] = b0 * m0.m_data[i][j] + b1 * m1.m_data[i][j] + b2 * m2.m_data[i][j];
	}
	/** this = v * v^T. */
	public void adjoint(PdVector v) {
		adjoint(v, v);
	}
	/** this = u * v^T, the outer product. */
	public void adjoint(PdVector u, PdVector v) {
		int n = u.getSize(), m = v.getSize();
		assureSize(n, m);
		for (int i = 0; i < n; i++)
			for (int j = 0; j < m; j++)
				m_data[i][j] = u.m_data[i] * v.m_data[j];
	}
	/** Product a*b as new array. */
	private static double[][] product(PdMatrix a, PdMatrix b) {
		int n = a.getISize(), k = Math.min(a.getJSize(), b.getISize()), m = b.getJSize();
		double[][] res = new double[n][m];
		for (int i = 0; i < n; i++) {
			double[] ai = a.m_data[i], ri = res[i];
			for (int l = 0; l < k; l++) {
				double f = ai[l];
				if (f == 0.)
					continue;
				double[] bl = b.m_data[l];
				for (int j = 0; j < m; j++)
					ri[j] += f * bl[j];
			}
		}
		return res;
	}
	/** this = a * b. */
	public void mult(PdMatrix a, PdMatrix b) {
		setData(product(a, b));
	}
	/** this = m * this. */
	public void leftMult(PdMatrix m) {
		setData(product(m, this));
	}
	/** this = m * this, using the upper left size x size blocks only; other entries stay. */
	public void leftMult(PdMatrix m, int size) {
		double[][] res = new double[size][size];
		for (int i = 0; i < size; i++)
			for (int l = 0; l < size; l++) {
				double f = m.m_data[i][l];
				if (f == 0.)
					continue;
				for (int j = 0; j < size; j++)
					res[i][j] += f * m_data[l][j];
			}
		for (int i = 0; i < size; i++)
			System.arraycopy(res[i], 0, m_data[i], 0, size);
	}
	/** this = this * m. */
	public void rightMult(PdMatrix m) {
		setData(product(this, m));
	}
	/** Transpose this matrix. */
	public void transpose() {
		int n = getISize(), m = getJSize();
		double[][] res = new double[m][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < m; j++)
				res[j][i] = m_data[i][j];
		setData(res);
	}
	/**
	 * Matrix of size n*dim in which each entry m[i][j] becomes the block m[i][j] times the identity
	 * of size dim, i.e. entry (i*dim+k, j*dim+k).
	 */
	public static PdMatrix expandComponents(PdMatrix m, int dim) {
		int n = m.getISize(), k = m.getJSize();
		PdMatrix res = new PdMatrix(n * dim, k * dim);
		for (int i = 0; i < n; i++)
			for (int j = 0; j < k; j++)
				for (int d = 0; d < dim; d++)
					res.m_data[i * dim + d][j * dim + d] = m.m_data[i][j];
		return res;
	}

	/** Determinant of a square matrix (Gaussian elimination with partial pivoting). */
	public double det() {
		int n = getISize();
		if (n != getJSize())
			return 0.;
		double[][] a = new double[n][];
		for (int i = 0; i < n; i++)
			a[i] = m_data[i].clone();
		double det = 1.;
		for (int c = 0; c < n; c++) {
			int p = c;
			for (int r = c + 1; r < n; r++)
				if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
					p = r;
			if (a[p][c] == 0.)
				return 0.;
			if (p != c) {
				double[] h = a[p];
				a[p] = a[c];
				a[c] = h;
				det = -det;
			}
			det *= a[c][c];
			for (int r = c + 1; r < n; r++) {
				double f = a[r][c] / a[c][c];
				if (f != 0.)
					for (int k = c; k < n; k++)
						a[r][k] -= f * a[c][k];
			}
		}
		return det;
	}
	/**
	 * this = inverse of the square matrix m (Gauss-Jordan with partial pivoting).
	 * Answers false and leaves this unchanged if m is singular.
	 */
	public boolean invert(PdMatrix m) {
		int n = m.getISize();
		if (n != m.getJSize())
			return false;
		double[][] a = new double[n][];
		for (int i = 0; i < n; i++)
			a[i] = m.m_data[i].clone();
		double[][] inv = new double[n][n];
		for (int i = 0; i < n; i++)
			inv[i][i] = 1.;
		double scale = 0.;
		for (double[] row : a)
			for (double d : row)
				scale = Math.max(scale, Math.abs(d));
		for (int c = 0; c < n; c++) {
			int p = c;
			for (int r = c + 1; r < n; r++)
				if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
					p = r;
			if (Math.abs(a[p][c]) <= EPS * scale)
				return false;
			double[] h = a[p]; a[p] = a[c]; a[c] = h;
			h = inv[p]; inv[p] = inv[c]; inv[c] = h;
			double f = 1. / a[c][c];
			for (int k = 0; k < n; k++) {
				a[c][k] *= f;
				inv[c][k] *= f;
			}
			for (int r = 0; r < n; r++) {
				if (r == c)
					continue;
				double g = a[r][c];
				if (g == 0.)
					continue;
				for (int k = 0; k < n; k++) {
					a[r][k] -= g * a[c][k];
					inv[r][k] -= g * inv[c][k];
				}
			}
		}
		setData(inv);
		return true;
	}
	public String toShortString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < m_data.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(new PdVector(m_data[i]).toShortString());
		}
		return sb.append(']').toString();
	}
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (double[] row : m_data)
			sb.append(new PdVector(row).toShortString()).append('\n');
		return sb.toString();
	}
}
