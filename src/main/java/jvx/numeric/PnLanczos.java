package jvx.numeric;

import java.util.Random;

import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

public class PnLanczos
{
	/**
	 * Something that can compute matrix vector products.
	 */
	public interface PnMatrixVectorProductIf
	{
		/**
		 * Do the multiplication.
		 */
		public PdVector run(PdVector v);
		/**
		 * Get the dimension of the matrix.
		 */
		public int getDimension();
	}
	
	/**
	 * The matrix vector multiplication.
	 */
	protected PnMatrixVectorProductIf m_multiply;
	/**
	 * Stores the lanczos Vectors of the last tridiagonalization.
	 */
	protected PdVector[] m_lanczosVectors;


	public PnLanczos(PnMatrixVectorProductIf mvProduct)
	{
		m_multiply = mvProduct;
	}
	
	/**
	 * Middle part of Lanczos iteration: compute first diagonal and minor
	 * diagonal of the resulting tridiagonal matrix.
	 */
	public void tridiagonalize(PdVector diagonal, PdVector minorDiag, int nStep)
	{
		PdVector q;

		//store the lanczos vectors.
		m_lanczosVectors = new PdVector[nStep];
		for (int i = 0; i < nStep; i++)
			m_lanczosVectors[i] = new PdVector(m_multiply.getDimension());

		//very first step (special because no previous vectors)
		//set first vector to some random starting vector
		PdVector startVector = new PdVector(m_multiply.getDimension());
		//fill it with random values
		Random generator = new Random(34687);
		for (int j = 0; j < startVector.m_data.length; j++)
			startVector.m_data[j] = generator.nextDouble();
		//normalize it
		startVector.normalize();
		m_lanczosVectors[0] = startVector;

		//now do the iteration
		//here the lanczos vectors are named without the index.
		// Modifications are done in place.
		double[] diags = diagonal.m_data;
		double[] md = minorDiag.m_data;
		//loop through all of them
		for (int j = 0; j < nStep; j++)
		{
			//create q_j
			q = m_multiply.run(m_lanczosVectors[j]);
			//compute w_j=A*q_j-beta(j)*q_(j-1)
			if (j > 0)
				q.blendBase(q, -md[j - 1], m_lanczosVectors[j - 1]);
			//alpha(j)=q_j^T*w_j
			diags[j] = PdVector.dot(q, m_lanczosVectors[j]);
			if (j == nStep - 1)
				break; //out of loop
			//replace q_j by w_j
			q.blendBase(q, -diags[j], m_lanczosVectors[j]);
			//beta_(j+1)=norm(w_j)
			md[j] = q.length();
			//v_(j+1)=w_j/norm(w_j)
			q.multScalar(1. / md[j]);
			//re-orthogonalization
			for (int i = 0; i < j + 1; i++)
				q.orthogonalize(m_lanczosVectors[i]); //remove component
			//set v_(j+1) and next loop
			q.normalize();
			m_lanczosVectors[j + 1] = q;
		}
	}
	
	/**
	 * Get the approximation of an eigenvector of A computed with the
	 * Ritz vector method.
	 */
	public PdVector getRitzVector(PdVector eigenvec)
	{
		PdVector ritz = new PdVector(m_multiply.getDimension());
		for (int i = 0; i < ritz.m_data.length; i++)
			for (int j = 0; j < eigenvec.m_data.length; j++)
				ritz.m_data[i] += eigenvec.m_data[j] * m_lanczosVectors[j].m_data[i];
		return ritz;
	}

	/**
	 * Compute some eigenpairs of the matrix.
	 */
	public void computeEigenpairs(PdVector values, PdVector[] vectors, int numEigenpairs)
	{
		//take this much to characterize the eigenvalues
		int factor = 3;
		computeEigenpairs(values, vectors, numEigenpairs, 0, factor * numEigenpairs);
	}
	
	/**
	 * Compute some eigenpairs of the matrix.
	 */
	public void computeEigenpairs(PdVector values, PdVector[] vectors, int numEigenpairs, int index, int numequations)
	{
		if (values.getSize() < numEigenpairs+index)
			values.setSize(numEigenpairs+index);
		if (numequations > m_multiply.getDimension())
			numequations = m_multiply.getDimension();
		        
		//do Lanczos iteration to get the tridiagonal matrix
		PdVector diag = new PdVector(numequations);
		PdVector md = new PdVector(numequations);		
		tridiagonalize(diag, md, numequations);

		//fill it up in a normal matrix
		PdMatrix m = new PdMatrix(numequations);
		m.m_data[0][0]=diag.m_data[0];
		for (int i=1; i<numequations; i++)
		{
			//diagonal
			m.m_data[i][i]=diag.m_data[i];
			//minor diagonal
			m.m_data[i][i-1]=m.m_data[i-1][i]=md.m_data[i-1];
		} 
		
		//now use any eigenvector finding method
		PdVector eigenvals = new PdVector(numequations);
		PdVector[] eigenvecs = new PdVector[numequations];
		for (int i = 0; i < eigenvecs.length; i++)
			eigenvecs[i] = new PdVector(numequations);
		//we use Jacobi.
		PnJacobi.computeEigenvectors(m, numequations, eigenvals, eigenvecs);
		//sort them
		int[] indices = new int[numequations];
		sortByMagnitude(eigenvals, indices);
		
		for (int i=0; i<numEigenpairs; i++)
		{
			//we take the largest eigenvalues first (end of array)
			int idx=indices[numequations-1-i];
			//first copy the eigenvalue
			values.m_data[i+index]=eigenvals.m_data[idx];
			//then compute the actual vector
			vectors[i+index]=getRitzVector(eigenvecs[idx]);
		}
		
		
	}
	
	/** Fills the specified index array with indices into the vector, ordered from smallest to largest according
	 * to the absolute value of the elements in the vector.
	 */
	protected static void sortByMagnitude(PdVector vector, int[] indices)
	{
		//this is a temporary copy destroyed during sorting 
		PdVector absCopy = (PdVector)vector.clone();
		//check abs
		for (int i = 0; i < vector.getSize(); i++)
			if (absCopy.m_data[i]<0)
				absCopy.m_data[i]=-absCopy.m_data[i];
		PuMath.heapsort (vector.getSize(), absCopy.m_data, indices);
	}
	
	
}
