/* Stand-in for the core library's (jv.*) interface of matrices (dense and sparse); written from jvx's callers. */
package jv.vecmath;

/** Common access to the entries of dense and sparse matrices. */
public interface PdMatrixIf {
	/** Entry in row i and column j. */
	double getEntry(int i, int j);
	/** Set the entry in row i and column j. */
	void setEntry(int i, int j, double value);
}
