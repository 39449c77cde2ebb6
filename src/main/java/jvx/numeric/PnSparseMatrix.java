package jvx.numeric;

import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdMatrixIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;

/**
 * Data class representing a sparse matrix, i.e. a matrix with vastly more 0
 * entries than non-zero ones. Non-zero entries are stored in an efficient
 * manner and can vastly reduce storage. It is useful to represent either non
 * square matrices, with less rows than columns or vice versa, large square
 * matrices, which hold a small number of entries only. This class rather
 * focuses on efficiency than comfort, for a more comfortable use it should be
 * converted to a PdMatrix by calling toPdMatrix(). If initially built from a
 * PdMatrix putting in 0 is no problem.
 *
 * @see jv.vecmath.PdMatrix
 */
public class PnSparseMatrix extends PsObject implements PdMatrixIf {

	/**
	 * Number of rows and columns. m_jSize == -1 in case of square matrix.
	 */
	protected int m_iSize;

	public static final boolean USE_LARGER_BUFFER = true;

	protected int m_jSize;

	/**
	 * number of entries per row.
	 */
	protected PiVector m_snoe;

	/**
	 * array holding column indices of sparse entries per row.
	 */
	protected PiVector m_sindx[];

	/**
	 * array holding sparse entries per row.
	 */
	protected PdVector m_stiff[];

	/**
	 * Construct empty sparse matrix. Set all the fields to zero.
	 */
	public PnSparseMatrix() {
		setSize(0);
	}

	/**
	 * Constructor of aRow x aCol sparse matrix.
	 */
	public PnSparseMatrix(int aRow, int aCol) {
		setSize(aRow, aCol);
	}

	/**
	 * Constructor of aRow x aCol sparse matrix with buffer for aEntries entries per row.
	 */
	public PnSparseMatrix(int aRow, int aCol, int aEntries) {
		setSize(aRow, aCol, aEntries);
	}

	/**
	 * Constructor to convert a dense matrix to a sparse matrix.
	 */
	public PnSparseMatrix(PdMatrix a) {
		this();
		if (a == null) {
			PsDebug.warning("Dense matrix is null.");
			return;
		}
		// Set up the storage needed for the sparse matrix.

		int aCol = a.getJSize();

		setSize(a.getISize(), aCol);
		m_snoe.setConstant(0);

		int i, j;
		int indices[] = new int[a.getJSize()];
		double entries[] = new double[a.getJSize()];
		// Loop over all entries of dense matrix and extract the non-zero
		// entries.
		for (i = 0; i < m_iSize; i++) {
			for (j = 0; j < aCol; j++) {
				if (Math.abs(a.getEntry(i, j)) > 1e-10) {
					indices[m_snoe.m_data[i]] = j;
					entries[m_snoe.m_data[i]] = a.getEntry(i, j);
					m_snoe.m_data[i]++;
				}
			}
			m_sindx[i] = new PiVector(m_snoe.m_data[i]);
			m_stiff[i] = new PdVector(m_snoe.m_data[i]);
			System.arraycopy(indices, 0, m_sindx[i].m_data, 0, m_snoe.m_data[i]);
			System.arraycopy(entries, 0, m_stiff[i].m_data, 0, m_snoe.m_data[i]);
		}
	}

	/**
	 * Get number of rows.
	 */
	public int getNumRows() {
		return m_iSize;
	}

	/**
	 * Get number of columns.
	 */
	public int getNumCols() {
		return (m_jSize == -1 ? m_iSize : m_jSize);
	}

	/**
	 * Set up aRow x aCol matrix.
	 */
	public void setSize(int aRow, int aCol) {
		setSize(aRow, aCol, 0);
	}

	/**
	 * Set size and reserve buffer size for aRow rows with aSize entries per
	 * row.
	 */
	public void setSize(int aRow, int aCol, int aSize) {

		// Set dimensions.
		m_iSize = aRow;
		m_jSize = aCol;
		// Create / extend information on nonzero entries per row.
		if (m_snoe == null)
			m_snoe = new PiVector(m_iSize);
		else
			m_snoe.setSize(m_iSize);

		// Create / extend sparse matrix.
		m_sindx = PiVector.realloc(m_sindx, m_iSize);
		m_stiff = PdVector.realloc(m_stiff, m_iSize);
		if (aSize > 0) {
			for (int i = 0; i < aRow; i++) {
				assureBufferSize(i, aSize);
			}
		}
	}

	/**
	 * Set up aSize x aSize matrix.
	 */
	public void setSize(int aSize) {
		setSize(aSize, aSize);
	}

	/**
	 * Set number of meaningful entries per row i.
	 */
	public void setNumEntries(int i, int n) {
		m_snoe.m_data[i] = n;
		assureBufferSize(i, n);
	}

	/**
	 * private method to assure that there is sufficient buffer space for given
	 * number of sparse entries n in row i.
	 */
	private void assureBufferSize(int i, int n) {
		// Check if there are too few entries for backing up
		// the sparse matrix row.
		if (n > m_sindx[i].getSize()) {
			int unr = n;
			if (USE_LARGER_BUFFER) {
				// Use a larger number than actually needed.
				unr = Math.max(n, (int) (m_sindx[i].getSize() * 1.3) + 1);
			}
			m_sindx[i].setSize(unr);
			m_stiff[i].setSize(unr);
		}
	}

	/**
	 * Get array of matrix entries.
	 */
	public PdVector[] getEntries() {
		return m_stiff;
	}

	/**
	 * Get array of matrix entries of line i.
	 */
	public PdVector getEntries(int i) {
		return m_stiff[i];
	}

	/**
	 * Get entry at given line i and k-th sparse entry.
	 */
	public double getEntrySparse(int i, int k) {
		return m_stiff[i].m_data[k];
	}

	/**
	 * Get entry at given line i and column j. This is convinient but not
	 * efficient because in every get-operation the whole array needs to be
	 * scanned until 'j' has been found ! In case the matrix is used often and
	 * this method in a loop to get many entries, use the other get methods
	 * instead and do the necessary loop yourself!
	 */
	public double getEntry(int i, int j) {
		if (i >= m_iSize || j >= m_jSize || i < 0 || j < 0) {
			PsDebug.warning("index out of range.");
			return 0.;
		}
		for (int k = 0; k < m_snoe.m_data[i]; k++) {
			if (m_sindx[i].m_data[k] == j) {
				return m_stiff[i].m_data[k];
			}
		}
		return 0.;
	}

	/**
	 * Get array of number of entries per row.
	 */
	public PiVector getNumEntries() {
		return m_snoe;
	}

	/**
	 * Get number of entries in row i
	 */
	public int getNumEntries(int i) {
		return m_snoe.m_data[i];
	}

	/**
	 * Get array of column indices per row.
	 */
	public PiVector[] getColIndices() {
		return m_sindx;
	}

	/**
	 * Get column indices of row i.
	 */
	public PiVector getColIndices(int i) {
		return m_sindx[i];
	}

	/**
	 * Get one column index.
	 */
	public int getColIndex(int i, int j) {
		return m_sindx[i].m_data[j];
	}

	/**
	 * Set entries of row i.
	 */
	public void setRow(
		int i,
		int nEntries,
		PiVector colIndices,
		PdVector entries) {
		m_snoe.m_data[i] = nEntries;
		m_sindx[i] = colIndices;
		m_stiff[i] = entries;
	}

	/**
	 * Is matrix a square one ?
	 */
	public boolean isSquare() {
		return m_jSize == -1 || m_jSize == m_iSize;
	}

	/**
	 * Set the entry at row i and column j. The entry is created if it does
	 * not exist yet.
	 */
	public void setEntry(int i, int j, double val) {
		int index = getIndex(i, j);
		m_stiff[i].m_data[index] = val;
	}

	/** Set entry directly at position k in row i.*/
	public void setEntrySparse(int i, int k, double val) { 
		m_stiff[i].m_data[k] = val;
	}

	/**
	 * Add an entry to sparse matrix.
	 */
	public void addEntry(int i, int j, double val) {
		if (i < 0 || i >= m_iSize || j < 0 || j >= m_jSize) {
			PsDebug.warning(
				"i or j out of bounds, i = " + i + ", j = " + j);
			return;
		}

		// Get the index of the sparse matrix row.
		int index = getIndex(i, j);
		m_stiff[i].m_data[index] += val;
	}

	/**
	 * Copy sparse matrix m to this one.
	 */
	public void copy(PnSparseMatrix m) {
		if (m == null) {
			PsDebug.warning("Sparse matrix is null.");
			return;
		}
		m_iSize = m.m_iSize;
		m_jSize = m.m_jSize;
		m_snoe = PiVector.copyNew(m.m_snoe);
		m_sindx = PiVector.copyNew(m.m_sindx);
		m_stiff = PdVector.copyNew(m.m_stiff);
	}

	/**
	 * Create a copy of given matrix m.
	 */
	public static PnSparseMatrix copyNew(PnSparseMatrix m) {
		PnSparseMatrix fresh = new PnSparseMatrix(m.getNumRows(), m.getNumCols());
		fresh.copy(m);
		return fresh;
	}

	/**
	 * Create addition a+b of two sparse matrices a and b.
	 */
	public static PnSparseMatrix addNew(PnSparseMatrix a, PnSparseMatrix b) {
		PnSparseMatrix fresh = copyNew(a);
		fresh.add(b);
		return fresh;
	}

	/**
	 * Create subtraction a-b of two sparse matrices a and b.
	 */
	public static PnSparseMatrix subNew(PnSparseMatrix a, PnSparseMatrix b) {
		PnSparseMatrix fresh = copyNew(a);
		fresh.sub(b);
		return fresh;
	}

	/**
	 * Compress storage of sparse matrix by eliminating the entries that have a
	 * very small magnitude 1e-10. Using a 2-pass run.
	 */
	public void compress() {
		PiVector nums = new PiVector(m_iSize);
		PiVector sindx[] = new PiVector[m_iSize];
		PdVector stiff[] = new PdVector[m_iSize];

		// Run over all rows.
		for (int i = 0; i < m_iSize; i++) {
			nums.m_data[i] = 0;

			// Find out how many non-zero entries this row has
			// and store them in a new sparse matrix row.
			for (int j = 0; j < m_snoe.m_data[i]; j++) {
				if (Math.abs(m_stiff[i].m_data[j]) > 1e-10) {
					nums.m_data[i]++;
				}
			}

			// Create a new sparse matrix row for this row.
			sindx[i] = new PiVector(nums.m_data[i]);
			stiff[i] = new PdVector(nums.m_data[i]);
			for (int j = 0, k = 0; j < m_snoe.m_data[i]; j++) {
				if (Math.abs(m_stiff[i].m_data[j]) > 1e-10) {
					sindx[i].m_data[k] = m_sindx[i].m_data[j];
					stiff[i].m_data[k] = m_stiff[i].m_data[j];
					k++;
				}
			}

		}
		m_snoe = nums;
		m_stiff = stiff;
		m_sindx = sindx;
	}

	/**
	 * Convert to full matrix.
	 */
	public PdMatrix toPdMatrix() {
		// Create a dense matrix.
		PdMatrix b;
		if (m_jSize == -1)
			b = new PdMatrix(m_iSize);
		else
			b = new PdMatrix(m_iSize, m_jSize);
		b.setConstant(0.);

		// Add all rows of sparse matrix to a dense matrix.
		for (int i = 0; i < m_iSize; i++) {
			for (int j = 0; j < m_snoe.m_data[i]; j++) {
				int k = m_sindx[i].m_data[j];
				b.m_data[i][k] = m_stiff[i].m_data[j];
			}
		}
		return b;
	}

	/**
	 * Get array index for row aLine and column j. If new entry is created,
	 * entry is initialized to 0.
	 */
	public int getIndex(int aLine, int j) {
		if (aLine >= m_iSize) {
			PsDebug.warning(
				"aLine out of bounds, aLine = " + aLine);
			return 0;
		}
		int k = 0;
		// Search for column j or the first unused slot marked by -1.
		while (k < m_snoe.m_data[aLine]
				&& m_sindx[aLine].m_data[k] != -1
				&& m_sindx[aLine].m_data[k] != j) {
			k++;
		}
		if (k >= m_snoe.m_data[aLine]) {
			// Column not present: append a new entry.
			appendEntry(aLine, j, 0.);
		} else if (m_sindx[aLine].m_data[k] == -1) {
			// Unused slot: initialize it for column j.
			m_sindx[aLine].m_data[k] = j;
			m_stiff[aLine].m_data[k] = 0;
		}
		return k;

	}

	/**
	 * Append an entry to the matrix row line storing the column index and data.
	 * If there is already a size problem, note that the size of the storage may
	 * be extended.
	 */
	public void appendEntry(int line, int col, double val) {
		// check entry fits into already existing storage space.
		if (m_snoe.m_data[line] < m_sindx[line].m_data.length) {
			m_sindx[line].m_data[m_snoe.m_data[line]] = col;
			m_stiff[line].m_data[m_snoe.m_data[line]] = val;
		} else {
			m_sindx[line].addEntry(col);
			m_stiff[line].addEntry(val);
		}
		m_snoe.m_data[line]++;
	}

	/**
	 * Get complete String representation of this class.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("");
		buf.append(super.toString());
		buf.append("\t " + PsConfig.getMessage(63028) + "= \n");
		int i, j, k;

		// Run over all rows.
		for (i = 0; i < m_iSize; i++) {
			buf.append("\t ["
				+ PuString.intToString(i, 3)
				+ "] (len = "
				+ PuString.intToString(m_snoe.m_data[i], 3)
				+ ") = ");
			buf.append(m_sindx[i].toShortString());
		}
		PdMatrix b = this.toPdMatrix();

		// Set up a dense matrix.
		b.setConstant(0);
		for (i = 0; i < m_iSize; i++) {
			// Run over all non-zero entries of this sparse row.
			for (j = 0; j < m_snoe.m_data[i]; j++) {
				k = m_sindx[i].m_data[j];
				b.m_data[i][k] = m_stiff[i].m_data[j];
			}
		}
		buf.append(PsConfig.getMessage(63029)
			+ "\n" + b.toShortString());
		return buf.toString();
	}

	/**
	 * Get short String representation of this class.
	 */
	public String toShortString() {
		PdMatrix b = this.toPdMatrix();
		// Set up a dense matrix.
		b.setConstant(0.);
		int i, j, k;

		// Run over all rows.
		for (i = 0; i < m_iSize; i++) {
			// Run over all non-zero entries of this sparse row.
			for (j = 0; j < m_snoe.m_data[i]; j++) {
				k = m_sindx[i].m_data[j];
				b.m_data[i][k] = m_stiff[i].m_data[j];
			}
		}
		return b.toShortString();
	}

	//////////////////////////////////
	////  EXTENDED MATRIX METHODS ////
	//////////////////////////////////
	
	/** 
	 *  Multiplication of this matrix A with vector v (A*v).
	 *  @param aVector input vector, given as PdVector of size M,
	 *  	       where M is the number of columns of the matrix A.
	 *  @param aRes result vector   
	 *  @param aBlockSize block size of vectors, the complete
	 *         input and output vector has the size M and N, resp,
	 *         with M=numCols*aBlockSize and N=numRows*aBlockSize.
	 *  @return the vector result of size N=numRows*aBlockSize.
	 */ 
	public PdVector rightMultVector(PdVector aVector, PdVector aRes, int aBlockSize) {
		return rightMultVector(this, aVector, aRes, aBlockSize);
	}	
	
	/**
	 *  Multiplication of this matrix A with vector v (A*v).
	 *  @param aVector input vector with size equal to the number of columns.
	 *  @param aRes result vector   
	 *  @return the vector result of size numRows.
	 */ 
	public PdVector rightMultVector(PdVector aVector, PdVector aRes) {
		return leftMultMatrix(aRes, aVector);
	}	
	
	/**
	 *  Multiplication of this matrix A with vector v (A*v), block size 1.
	 *  @param aRes result vector
	 *  @param aVector input vector with size equal to the number of columns.
	 *  @return the vector result of size numRows.
	 */
	public PdVector leftMultMatrix(PdVector aRes, PdVector aVector) {
		return rightMultVector(aVector, aRes, 1);
	}
	
	/**
	 *  Multiplication of sparse matrix A with vector v (A*v). 
	 *  <br>   
	 *  @param a input sparse matrix.
	 *  @param pIn the vector with size M, where M is the number of columns of the matrix A times aBlockSize.
	 *  @param pOut the vector result with size N.
	 *  @param aBlockSize block size of vectors.
	 *  
	 *  @return the vector result of size N=numRows*aBlockSize.
	 */
	public static PdVector rightMultVector(PnSparseMatrix a, PdVector pIn, PdVector pOut, int aBlockSize) {
		if (a == null) {
			PsDebug.warning("Cannot compute multiplication with sparse matrix, sparse matrix is null.");
			return null;
		}
		int line, size = 0;
		int numLines =  a.getNumRows()*aBlockSize;
		int numCols = a.getNumCols()*aBlockSize;
		int index, nCol, k;
		// Check whether the corresponding 
		// the size of the input array is sufficient.
		if (pIn.getSize() < numCols) {
			PsDebug.warning("Cannot compute multiplication with sparse matrix, input array has wrong size.");
			return null;
		}
		// Make sure the output vector has size numLines.
		if (pOut == null) {
			pOut = new PdVector(numLines);
		} else {
			if (pOut.getSize() < numLines) {
				pOut.setSize(numLines);
			} 
			// Reset the output vector.
			pOut.setConstant(0.);
		}
		// Compute matrix vector product.
		// Loop over all sparse matrix rows.
		for (line = 0; line < a.m_iSize; line++) {
			size = a.m_snoe.m_data[line];
			// Run through all non-zero coefficients in 
			// the current row line.
			for (k = 0; k < size; k++) {
				for (int b = 0; b < aBlockSize; b++) {
					// Get the column index of this sparse matrix entry.
					index = a.m_sindx[line].m_data[k];
					nCol = aBlockSize * index + b;
					// Add the current entry * sparse matrix entry to output vector.
					if (index >= 0) {
						pOut.m_data[aBlockSize*line+b] += a.m_stiff[line].m_data[k] * pIn.m_data[nCol];
					}
				}
			}
		}
		return pOut;
	}

	/**
	 *  Multiplication of sparse matrix A with vector pIn (A*v), block size 1.
	 */
	public static PdVector rightMultVector(PnSparseMatrix a, PdVector pIn, PdVector pOut) {
		if (a == null) {
			PsDebug.warning("Cannot compute multiplication with sparse matrix, sparse matrix is null.");
			return null;
		}
		return rightMultVector(a, pIn, pOut, 1);
	}

	/**
	 *  Left Multiplication of sparse matrix A with the vector v^T (v^T*A).
	 *  The result is given as transpose of the resulting vector,
	 *  i.e a 1xN matrix, the transpose to a column vector with 
	 *  size N. The result is a PdVector only.
	 */
	public static PdVector leftMultVector(PnSparseMatrix a, PdVector pIn, PdVector pOut, int aBlockSize) {
		if (a == null) {
			PsDebug.warning("Cannot compute multiplication with sparse matrix, sparse matrix is null.");
			return null;
		}
		int line, size = 0;
		int numLines =  a.m_iSize*aBlockSize;
		int numCols = a.getNumCols()*aBlockSize;
		int index, nCol, k;
		// Check whether the corresponding 
		// the size of the input array is sufficient.
		if (pIn.getSize() < numLines) {
			PsDebug.warning("Cannot compute multiplication with sparse matrix, input array has wrong size.");
			return null;
		}
		// Make sure the output vector has size numCols.
		if (pOut == null) {
			pOut = new PdVector(numCols);
		} else {
			if (pOut.getSize() < numCols) {
				pOut.setSize(numCols);
			} 
			// Reset the output vector.
			pOut.setConstant(0.);
		}
		// Compute matrix vector product.
		// Loop over all sparse matrix rows.
		for (line = 0; line < a.m_iSize; line++) {
			size = a.m_snoe.m_data[line];
			// Run through all non-zero coefficients in 
			// the current row line.
			for (k = 0; k < size; k++) {
				for (int b = 0; b < aBlockSize; b++) {
					// Get the column index of this sparse matrix entry.
					index = a.m_sindx[line].m_data[k];
					nCol = aBlockSize * index + b;
					// Add the current entry * sparse matrix entry to output vector.
					if (index >= 0) {
						pOut.m_data[nCol] += a.m_stiff[line].m_data[k] * pIn.m_data[aBlockSize*line+b];
					}
				}
			}
		}
		return pOut;
	}

	/** 
	 *  Multiplication of a vector with this matrix A (l^T*A).
	 *  The result is given as transpose of the resulting 
	 *  vector, i.e a 1xN matrix, the transpose to a column 
	 *  vector with size N, for pure vectors it comes down to the same. 
	 *  @param aLine the input vector with the same number of components as this matrix has rows.
	 *  @param a the resulting vector, the number of components must be
	 *         equal to the input matrix number of columns.
	 *  @param aBlockSize block size of vectors.
	 *  @return the vector result of size N, i.e. the same number of 
	 *            components as the input matrix has columns.  
	 */
	public PdVector leftMultVector(PdVector aLine, PdVector a, int aBlockSize) {
		return leftMultVector(this, aLine, a, aBlockSize);
	}
	
	/** 
	 *  Multiplication of a vector with this matrix A (l^T*A).
	 *  The result is given as transpose of the resulting 
	 *  vector, i.e a 1xN matrix, the transpose to a column 
	 *  vector with size N, for pure vectors it comes down to the same. 
	 *  @param aLine the input vector with the same number of components as this matrix has rows.
	 *  @param a the resulting vector, the number of components must be
	 *         equal to the input matrix number of columns.
	 *  @return the vector result of size N, i.e. the same number of 
	 *            components as the input matrix has columns.  
	 */
	public PdVector leftMultVector(PdVector aLine, PdVector a) {
		return rightMultMatrix(a, aLine);
	}
	
	/** 
	 *  Multiplication of a line vector with this matrix A (v^T*A), block size 1.
	 *  
	 *  @param a the resulting vector.
	 *  @param pLine input vector as line vector with the size equal to
	 *          the number of rows of this matrix.
	 *  @return the vector result of size N, i.e. the same number of 
	 *            components as this matrix has columns.  
	 */ 
	public PdVector rightMultMatrix(PdVector a, PdVector pLine) { 
		return leftMultVector(pLine, a, 1);
	}
	
	/**
	 *  Left multiplication of sparse matrix A with the vector v^T (v^T*A), block size 1.
	 */
	public static PdVector leftMultVector(PnSparseMatrix a, PdVector pIn, PdVector pOut) {
		return leftMultVector(a, pIn, pOut, 1);
	}

	/**
	 *  Get the Index of diagonal element.
	 *  If the diagonal element does not exist, it is created.
	 *  
	 *  @param i index of diagonal element.
	 *  @return index the array index of diagonal element.
	 */
	public int getDiagIndex(int i) {
		return getIndex(i,i);
	}
	
	/**
	 *  Transpose a general sparse matrix, returning the transposed matrix as result .
	 */
	public PnSparseMatrix transposeNew() {
    	PnSparseMatrix a;
    	a = transposeThis(new PnSparseMatrix());
    	return a;
    }
	
	/**
	 *  Set 'this' to the transpose of the given matrix.
	 */
	public void transpose(PnSparseMatrix m) {
		if (m == null) {
			PsDebug.warning("Cannot transpose matrix. Given matrix is null.");
			return;
		}
		if (m == this) {
			transpose();
		} else {
			m.transposeThis(this);
		}
	}
	
	/**
	 *  Transform 'this' into its transpose matrix.
	 */
	public void transpose() {
		PnSparseMatrix tmp;
		tmp = transposeNew();	
		copy(tmp);
	}
	
	
	/**
	 *  Matrix multiplication of two sparse matrices A*B. 
	 *  In each row of result C = A*B, find all combinations of entries
	 */
	public static PnSparseMatrix multMatrices(PnSparseMatrix a, PnSparseMatrix b, PnSparseMatrix c) {
		if (a.getNumCols() != b.getNumRows()) {
			PsDebug.warning("Dimension of matrices do not match.");
			return null;
		}
		int nRows, i, row, col, line, k;
		double tmp;
		if (c == null) {
			c = new PnSparseMatrix();
		}
		nRows = a.m_iSize;
		// Realloc the sparse matrix if the new dimensions do not match the old ones.
		c.setSize(nRows, b.getNumCols());
		c.m_snoe.setConstant(0);
		for (line = 0; line < nRows; line++) {
			c.m_sindx[line].setConstant(-1);
			c.m_stiff[line].setConstant(0.);
		}
		// Go over all lines of matrix A.
		for (line = 0; line < nRows; line++) {
			// Get the k-th entry of the current line of A.
			for (k = 0; k < a.m_snoe.m_data[line]; k++) {
				row = a.m_sindx[line].m_data[k];
				tmp = a.m_stiff[line].m_data[k];
				// Go through all entries of the corresponding row of B.
				for (i = 0; i < b.m_snoe.m_data[row]; i++) {
					col = b.m_sindx[row].m_data[i];
					// Add the product of both entries.
					c.addEntry(line, col, tmp * b.m_stiff[row].m_data[i]);
				}
			}
		}
		return c;
	}
	
	
	/**
	 *  Transposes a general sparse matrix, returning the transposed matrix as result .
	 */
	private PnSparseMatrix transposeThis(PnSparseMatrix b) {
		if (b == this) {
			PsDebug.warning("Cannot transpose matrix. Argument must differ from 'this'.");
		}
		int i, j, k, l, n;
		int nRows = m_iSize;
		int nCols = getNumCols();
		if (b == null)
			b = new PnSparseMatrix();
		// Set the dimensions of the transposed sparse matrix.
		b.setSize(nCols, nRows);
		b.m_snoe.setConstant(0);
		
		// First loop over all elements of this matrix and
		// count the elements for each row of the transposed matrix.
		for( j = 0; j < nRows; j ++ ) { 
			for( k = 0; k < m_snoe.m_data[ j ]; k ++ ) {
				b.m_snoe.m_data[ m_sindx[ j ].m_data[ k ] ]++;
			}
		}
		// Set up the space needed for the matrix data.
		for( i = 0; i < nCols; i ++ ){
			n = b.m_snoe.m_data[ i ];
			if( b.m_sindx[ i ] == null )
				b.m_sindx[ i ] = new PiVector(n);
			else if( b.m_sindx[ i ].m_data.length != n )
				b.m_sindx[ i ].setSize( n );
			if( b.m_stiff[ i ] == null )
				b.m_stiff[ i ] = new PdVector(n);
			else if( b.m_stiff[ i ].m_data.length != n )
				b.m_stiff[ i ].setSize( n );
		}
	
		
		// Second loop over all elements of this matrix and
		// and set up the transposed matrix.
		int no[] = new int[ nCols ]; // next free position per row of the transposed matrix
		for( j = 0; j < nRows; j ++ ) { 
			for( k = 0; k < m_snoe.m_data[ j ]; k ++ ) {
				l = m_sindx[ j ].m_data[ k ];
				// Transfer the data from this matrix to the
				// transposed on.
				b.m_stiff[ l ].m_data[ no[ l ] ] = m_stiff[ j ].m_data[ k ];
				b.m_sindx[ l ].m_data[ no[ l ] ] = j;
				no[ l ]++;
			}
		}
		return b;
	}
		
	/**
	 *  Sort each row, merge entries with equal column index, and remove entries
	 *  with negative column index or column index not below the number of columns.
	 */
	public  void validate() {
		int i, j;
		for( i = 0; i < m_iSize;i ++  ){
			// Sort each row so that the indices are ascending.
			sortMatrixRow( i );
			// Eliminate negative entries in the front:
			for( j = 0; j < m_snoe.m_data[ i ]; j ++  ){
				if( m_sindx[ i ].m_data[ j ] >= 0 )
					break;
			}
			if( j > 0 ){ 
				System.arraycopy((m_sindx[ i ]).m_data,j,(m_sindx[ i ]).m_data,0,(m_snoe.m_data[ i ]-j));
				System.arraycopy((m_stiff[ i ]).m_data,j,(m_stiff[ i ]).m_data,0,(m_snoe.m_data[i] -j ));
				m_snoe.m_data[ i ] -= j;
			}
			// Eliminate entries that are out of bounds in the rear:
			while( m_snoe.m_data[ i ] > 0 ){
				if( m_sindx[ i ].m_data[ m_snoe.m_data[ i ]-1 ] < m_jSize )
					break;
				m_snoe.m_data[ i ]--;
			}
		}
	}
		
	/** 
	 *  Remove all entries whose magnitude is not above the given threshold.
	 */
	public void removeZeros( double aThreshold ) {
		int i, j, k, iSize, iCount;
		PiVector sindxNew;
		PdVector stiffNew;
		for( i = 0; i < m_iSize; i ++  ){
			// First count the number of remaining entries.
			iCount = 0;
			iSize = m_snoe.m_data[ i ];
			for( j = 0; j < iSize ; j ++  ){
				if ( Math.abs( m_stiff[ i ].m_data[ j ] ) > aThreshold ) 
					iCount ++;
			}
			if( iSize != iCount ){
				sindxNew = new PiVector(iCount);
				stiffNew = new PdVector(iCount);
				for( j = 0, k = 0; j < iSize ; j ++  ){
					if ( Math.abs( m_stiff[ i ].m_data[ j ] ) > aThreshold ) {
						sindxNew.m_data[ k ] = m_sindx[ i ].m_data[ j ];
						stiffNew.m_data[ k ] = m_stiff[ i ].m_data[ j ];
						k ++;
					} 
				}
				// Set the new row in sparse matrix.
				setRow( i, k, sindxNew,stiffNew);
			}
		}
	}
		
		
	/**
	 * Sort a matrix row in ascending order of column indices.
	 * Consecutive indices, which are equal are compressed to one index with the value added.
	 */
	private void sortMatrixRow( int i ){ 
		int j, k, iHigh; 
		if ( m_snoe.m_data[ i ] == 0 ) return;
		PiVector pIndex = new PiVector( m_snoe.m_data[ i ] );
		PuMath.heapsort( m_snoe.m_data[ i ], m_sindx[ i ].m_data, pIndex.m_data);
		// Compress equal entries:
		iHigh = 1;
		for( j = 0; j < m_snoe.m_data[ i ]-1; j ++ ){
			if(m_sindx[ i ].m_data[ pIndex.m_data[ j ] ] != m_sindx[ i ].m_data[ pIndex.m_data[ j+1 ] ] )
				iHigh ++;
		}
		PdVector stiff = new PdVector(iHigh);
		PiVector sindx = new PiVector(iHigh);
		k = 0;
		for( j = 0; j < m_snoe.m_data[ i ]-1; j ++ ){
			stiff.m_data[ k ] += m_stiff[ i ].m_data[ pIndex.m_data[ j ] ]; 
			sindx.m_data[ k ] = m_sindx[ i ].m_data[ pIndex.m_data[ j ] ];
			if(m_sindx[ i ].m_data[ pIndex.m_data[ j+1 ] ] != sindx.m_data[ k ] ) k ++;
		}
		stiff.m_data[ k ] += m_stiff[ i ].m_data[ pIndex.m_data[ m_snoe.m_data[ i ]-1 ] ]; 
		sindx.m_data[ k ] = m_sindx[ i ].m_data[ pIndex.m_data[ m_snoe.m_data[ i ]-1 ] ];
		
		// Assign the new row.
		m_snoe.m_data[ i ] = iHigh;
		m_sindx[ i ] = sindx;
		m_stiff[ i ] = stiff;
	}
	
	/**
	 *  Transposes a general sparse matrix, returning the transposed matrix as result .
	 */
	public static PnSparseMatrix transposeNew(PnSparseMatrix m) {
		if (m == null) {
			PsDebug.warning("Cannot transpose, sparse matrix is null.");
			return null;
		}
		return m.transposeNew();
	}
	
	/**
	 *  Adds the sparse matrix b to this matrix.
	 */
	public void add(PnSparseMatrix b) {
		add(b, 1);
	}
	
	/**
	 *  Computes the subtraction of the two sparse matrices this-b. 
	 *  @see #add(PnSparseMatrix)
	 */
	public void sub(PnSparseMatrix b) {
		add(b, -1);
	}
	
	/**
	 * Computes the linear combination of this and another sparse matrix (this + aFactor * b),
	 * row by row. If the rows of both matrices have the same structure the entries are
	 * added in place, otherwise the merged row is rebuilt. Column indices of each row
	 * are assumed to be sorted ascending.
	 * 
	 *  @param aFactor The factor to be applied for the second matrix.
	 *   - aFactor = +1 for addition
	 *   - aFactor = -1 for subtraction
	 */
	private void add(PnSparseMatrix b, int aFactor) {
		if(b == null){
			PsDebug.warning("m is null");
			return;
		}
		int jA, jB, i, j, k, l, iSize;
		int nRows = getNumRows();
		if(b.getNumRows() != nRows || b.getNumCols() != getNumCols()){
			PsDebug.warning("Dimensions do not match");
			return;
		}
		PiVector sindx;
		PdVector stiff;
		for(i = 0; i < nRows;i ++){
			// Count the entries of the merged row.
			iSize = 0;
			for(jA = 0, jB = 0; jA < m_snoe.m_data[ i ] || jB < b.m_snoe.m_data[ i ]; iSize ++ ) {
				if(jA < m_snoe.m_data[ i ])
					j = m_sindx[ i ].m_data[ jA ];
				else j = Integer.MAX_VALUE;
				if(jB < b.m_snoe.m_data[ i ])
					k = b.m_sindx[ i ].m_data[ jB ];
				else k = Integer.MAX_VALUE;
				if( j == Integer.MAX_VALUE && k == Integer.MAX_VALUE ) break;
				if( j <= k ) jA ++;
				if( k <= j ) jB ++;
			}
			// Optimal sum if both matrices have the same structure.
			if( iSize != m_snoe.m_data[ i ] || iSize != b.m_snoe.m_data[ i ] ){
				stiff = new PdVector(iSize);
				sindx = new PiVector(iSize); 
				jA = jB = 0;
				for(k = 0; k < iSize; k ++ ){
					if(jA < m_snoe.m_data[ i ])
						j = m_sindx[ i ].m_data[ jA ];
					else j = Integer.MAX_VALUE;
					if(jB < b.m_snoe.m_data[ i ]) 
						l = b.m_sindx[ i ].m_data[ jB ];
					else l = Integer.MAX_VALUE;
					if( j == Integer.MAX_VALUE && l == Integer.MAX_VALUE ) break;
					if( j <= l ){
						sindx.m_data[ k ] = j; 
						stiff.m_data[ k ] += m_stiff[ i ].m_data[ jA ];
						jA ++;
					}
					if( l <= j ){
						sindx.m_data[ k ] = l; 
						stiff.m_data[ k ] += aFactor * b.m_stiff[ i ].m_data[ jB ];
						jB ++;
					}
				}
				// Assign the result.
				m_sindx[ i ] = sindx;
				m_stiff[ i ] = stiff;
				m_snoe.m_data[ i ] = iSize;
			}
			else{
				for( j = 0; j < iSize; j ++ )
					m_stiff[ i ].m_data[ j ] += aFactor * b.m_stiff[ i ].m_data[ j ];
			}
		}
	}
	
	/**
	 *  Called as this = a + b
	 *  
	 */
	public void add(PnSparseMatrix a, PnSparseMatrix b) {
		// Reset 'this' to the dimensions of a.
		if (a != null)
			setSize(a.getNumRows(), a.getNumCols());
		clear();
		// Add both matrices subsequently.
		add(a);
		add(b);
	}
	
	/**
	 * Add given diagonal value a to all the diagonal entries of 
	 * this square sparse matrix.
	 */
	public void addDiagonal(double a){
		if(!isSquare()){
			PsDebug.warning("Matrix is not square.");
			return;
		}
		for(int i = 0; i < m_iSize; i ++){
			addEntry(i, i, a);
		}
	}
	
	/**
	 * Add the entries of vector a to the diagonal entries of 
	 * this square sparse matrix.
	 */
	public void addDiagonal(PdVector a){
		if(!isSquare() || m_iSize != a.getSize()){
			PsDebug.warning("Matrix is not square or dimensions do not match.");
			return;
		}
		for(int i = 0; i < m_iSize; i ++){
			addEntry(i, i, a.m_data[i]);
		}
	}
	
	/**
	 *  Multiply each entry of the matrix with the given scalar constant a.
	 */
	public void multScalar(double a) {
		int i, j;
		for (i = 0; i < m_iSize; i++) {
		   for (j = 0; j < m_snoe.m_data[i]; j++) {
			  m_stiff[i].m_data[j] *= a;
		   }
		}
	}
	
	/**
	 *  Set number entries per row to zero.
	 */
	public void clear() {
		m_snoe.setConstant(0);
	}
	
	/**
	 *  Concatenates four matrices to a single sparse matrix.
	 *  The matrices must fulfill the following conditions:
	 *   (1) a and b need to have the same number of rows.
	 *   (2) c and d need to have the same number of rows.
	 *   (3) a and c need to have the same number of columns.
	 *   (4) b and d need to have the same number of columns.
	 *   The row conditions are not checked if b and d are null,
	 *   the column conditions are not checked if c and d are null.
	 *  
	 *   <pre>
	 *   result = ( a  b )
	 *            ( c  d )
	 *   </pre>
	 */ 
	public void concatMatrices(
			PnSparseMatrix a, 
			PnSparseMatrix b, 
			PnSparseMatrix c, 
			PnSparseMatrix d
	) {
		// get the dimensions of the matrices:
		int aRows = (a == null ? 0 : a.getNumRows());
		int aCols = (a == null ? 0 : a.getNumCols());
		int bRows = (b == null ? 0 : b.getNumRows()); 
		int bCols = (b == null ? 0 : b.getNumCols());
		int cRows = (c == null ? 0 : c.getNumRows());
		int cCols = (c == null ? 0 : c.getNumCols());
		int dRows = (d == null ? 0 : d.getNumRows());
		int dCols = (d == null ? 0 : d.getNumCols());
		
		// check compatible dimensions:
		if( (aRows != bRows || cRows != dRows) && !(b == null && d == null))
		{
			PsDebug.warning("Dimensions of matrices do not match.");
			return;
		} else if (
			(aCols != cCols || bCols != dCols) 
			&& !(c == null && d == null)
		) {
			PsDebug.warning("Dimensions of matrices do not match.");
			return;
		} 
		
		// Set the dimensions of the concatenated matrix.
		setSize(aRows + cRows, aCols + bCols);
		
		// go over rows of matrices a and b:
		for( int i = 0; i < aRows; i++ ) {
			// setup array sizes
			int iSize =
				a.m_snoe.m_data[i] 
				+ (b == null 
					? 0 
					: b.m_snoe.m_data[i]
				);
			m_snoe.m_data[i] = iSize;
			if( m_stiff[i].getSize() != iSize ) {
				// create new arrays of size iSize
				// for this row,
				m_sindx[i] = new PiVector(iSize);
				m_stiff[i] = new PdVector(iSize);
			} 
			
			// copy a:
			System.arraycopy( 
		   		a.m_sindx[i].m_data,0,m_sindx[i].m_data,0, a.m_snoe.m_data[i]
		   	);
			System.arraycopy( 
		   		a.m_stiff[i].m_data,0,m_stiff[i].m_data,0,a.m_snoe.m_data[i]
		   	);
			
			// copy b if exists:
			if( b != null ){
				// copy indices and shift them correspondingly:
				for(int k = 0; k < b.m_snoe.m_data[i]; k++ ) 
					m_sindx[i].m_data[a.m_snoe.m_data[i] + k]
						= b.m_sindx[i].m_data[k] + aCols;
				// copy data directly
				System.arraycopy( 
			   		b.m_stiff[i].m_data,0,m_stiff[i].m_data, a.m_snoe.m_data[i],
			   		b.m_snoe.m_data[i]
			   	);
			}
		}
		// go over rows of matrices c and d:
		for( int i = 0; i < cRows; i++ ) {
			// setup array sizes
			int iSize =
				c.m_snoe.m_data[i] 
				+ (d == null 
					? 0 
					: d.m_snoe.m_data[i]
				);
			m_snoe.m_data[aRows + i] = iSize;
			if( m_stiff[aRows + i].getSize() != iSize ) {
				// create new arrays of size iSize
				// for this row,
				m_sindx[aRows + i] = new PiVector(iSize);
				m_stiff[aRows + i] = new PdVector(iSize);
			} 
			
			// copy c:
			System.arraycopy( 
		   		c.m_sindx[i].m_data,0,m_sindx[aRows + i].m_data,0,
		   		c.m_snoe.m_data[i]
		   	);
			System.arraycopy( 
		   		c.m_stiff[i].m_data,0,m_stiff[aRows + i].m_data,0,
		   		c.m_snoe.m_data[i]
		   	);
			
			// copy d if exists:
			if( d != null ) {
				// copy indices and shift them correspondingly:
				for( int k = 0; k < d.m_snoe.m_data[i]; k++ )
					m_sindx[aRows + i].m_data[c.m_snoe.m_data[i] + k] 
					    = d.m_sindx[i].m_data[k] + cCols;
				// copy data direclty:
				System.arraycopy( 
			   		d.m_stiff[i].m_data,0,m_stiff[aRows + i].m_data,
			   		c.m_snoe.m_data[i], d.m_snoe.m_data[i]
			   	);
			}
		}
	}
	
	/**
	 *  Delete the row with the given index.
	 */
	public void deleteRow(int aIndex) {
		if (aIndex < 0 || aIndex >= getNumRows()) {
			PsDebug.warning("Row index out of range.");
			return;
		}
		
		// Reorganize number of entries per row.
		PiVector newSOE = new PiVector(getNumRows() - 1);
		PdVector newStiff[] = new PdVector[getNumRows() - 1];
		PiVector newSindx[] = new PiVector[getNumRows() - 1];
		if (aIndex > 0) {
			System.arraycopy(m_snoe.m_data, 0, newSOE.m_data, 0, aIndex);
			System.arraycopy(m_stiff,       0, newStiff,      0, aIndex);
			System.arraycopy(m_sindx,       0, newSindx,      0, aIndex);
		}
		if (aIndex < getNumRows() - 1) {
			System.arraycopy(m_snoe.m_data, aIndex + 1, newSOE.m_data, aIndex, getNumRows() - aIndex - 1);
			System.arraycopy(m_stiff,       aIndex + 1, newStiff,      aIndex, getNumRows() - aIndex - 1);
			System.arraycopy(m_sindx,       aIndex + 1, newSindx,      aIndex, getNumRows() - aIndex - 1);
		}
		m_snoe = newSOE;
		m_stiff = newStiff;
		m_sindx = newSindx;
		if(m_jSize == -1){
			m_jSize = m_iSize;
		}
		m_iSize -= 1;
	}
	
	/**
	 *  Delete the column with the given index j.
	 */
	public void deleteColumn(int j) {
		if (j < 0 || j >= getNumCols()) {
			PsDebug.warning("Col index out of range.");
			return;
		}
		int k, i, col, iSize;
		// Filter result rows.
		for(i = 0; i < m_iSize; i ++ ){
			iSize = m_snoe.m_data[ i ];
			for(k = 0; k < iSize; k ++ ){
				col = m_sindx[ i ].m_data[ k ];
				if(col == j){
					deleteEntry( i, k );
					iSize --;
					k --;
				}
				else if(col > j){
					// Reduce column index of each entry greater than j by 1.
					m_sindx[ i ].m_data[ k ]--;
				}
			}
		}
		m_jSize -= 1;
	}
	
	/**
	 *  Delete k-th entry of row i, shifting the following entries one position
	 *  to the front and shrinking the row storage by one.
	 */
	private void deleteEntry( int i, int k ) {
		int iSize = m_snoe.m_data[ i ];
		if( iSize-1-k > 0 ){
			System.arraycopy( m_sindx[ i ].m_data, k+1, m_sindx[ i ].m_data, k, iSize-1-k);
			System.arraycopy( m_stiff[ i ].m_data, k+1, m_stiff[ i ].m_data, k, iSize-1-k);
		}
		// Set array sizes one smaller.
		m_sindx[ i ].setSize( iSize-1 );
		m_stiff[ i ].setSize( iSize-1 );	
		m_snoe.m_data[ i ]--;
	}
	
	/**
	 *  Computes a quadratic form: v1'*A*v2 ( where v' is the transposed vector).
	 *  In other words, a matrix-vector multiplication is computed
	 *  Av2 and the result is dot-multiplied with the vector v1,
	 *  such that the result is a scalar.
	 */
	public double multQuadratic(
		PdVector aFirstVector, 
		PdVector aSecondVector
	) {
		int i, k, col;
		double sum = 0.;
		double rowsum = 0.;
		
		for( i = 0; i < m_iSize; i ++ ){ 
			if( m_snoe.m_data[ i ] < 1 ) continue;
			rowsum = 0.;
			for(k = 0; k < m_snoe.m_data[ i ]; k ++ ) {
				col = m_sindx[i].m_data[ k ];
				rowsum += m_stiff[ i ].m_data[ k ] * aSecondVector.m_data[ col ];
			}
			sum += aFirstVector.m_data[ i ] * rowsum;
		}
		return sum;
	}
	
	/**
	 *  Multiply matrix with constant factor and return the result.
	 *  Called as PnSparseMatrix.multScalar(matrix, value).
	 */
	public static PnSparseMatrix multScalar(PnSparseMatrix a, double aFactor) {
		int i, iSize;
		PdVector vec;
		iSize = a.m_iSize;
		for( i = 0; i < iSize; i ++ ){
			vec = a.m_stiff[ i ];
			vec.multScalar( aFactor );
		}
		return( a );
	}
	    
	/**
	 *  Sort matrix elements of each row according to their column index using heapsort.
	 */
	public void sortEntries() {
		int nMax = (m_iSize > 0 ? m_snoe.m_data[0] : 0);
		int nNoii;
		for (int i = 1; i < m_iSize;i++) {
			if (m_snoe.m_data[i] > nMax)
				nMax = m_snoe.m_data[i];
		}
		int pIndex[] = new int[nMax];
		double pStiff[] = new double[nMax];
		int pSindx[] = new int[nMax];
		for (int i = 0; i < m_iSize; i++) {
			nNoii = m_snoe.m_data[i];
			PuMath.heapsort(nNoii,m_sindx[i].m_data, pIndex);
			for (int j = 0; j < nNoii; j++) {
				pSindx[j] = m_sindx[i].m_data[pIndex[j]];
				pStiff[j] = m_stiff[i].m_data[pIndex[j]];
			}
			for (int j = 0; j < nNoii; j++) {
				m_sindx[i].m_data[j] = pSindx[j];
				m_stiff[i].m_data[j] = pStiff[j];
			}
		}
	}
	    
	/**
	 *  Set up a row with number of entries equal to zero.
	 */
	public void clearRow(int aLine) {
		m_snoe.m_data[aLine] = 0;
		m_sindx[aLine].setSize(0);
		m_stiff[aLine].setSize(0);
	}

}
