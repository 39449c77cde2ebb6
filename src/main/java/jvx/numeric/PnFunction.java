package jvx.numeric;

import jv.object.PsObject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;

/**
 * Abstract generic function class.
 *
 * Represents a mathematical function from a multi-dimensional
 * coordinate space (typically R^n) to a single real number (i.e. R).  Implementing
 * classes must override <CODE>eval()</CODE> to calculate the value of
 * the function for a given position in the coordinate space, and
 * <CODE>evalGradient()</CODE> and <CODE>evalHessian()</CODE> to
 * calculate the gradient and Hessian, respectively, of the function.
 *
 */
public abstract class PnFunction extends PsObject {
	
	/** Flag whether the function may be evaluated. */
	protected boolean m_bEvaluable = true;  
	
	/**
	* Returns true if the function can be evaluated.
	* @return true if the function can be evaluated.
	**/
	public boolean isEvaluable() {
		return m_bEvaluable;
	}
	
	/**
	* Enables or disables evaluation of the function.
	* @param flag true to enable evaluation.
	**/
	public void enableEvaluation(boolean flag) {
		m_bEvaluable = flag;
	}
	/**
	 * Determine the dimension of <CODE>x</CODE> and <CODE>grad</CODE>
	 * that this object operates on.
	 * 
	 * @return number of variables
	 */
	public abstract int getNumOfVariables();
	
	/**
	 * Evaluate f(<CODE>x</CODE>).
	 * 
	 * @param x position at which to evaluate the function
	 * @return value of the function at position x
	 */
	public abstract double eval(PdVector x);


	/**
	 * Evaluate the gradient of the function at a given point.  It may
	 * be assumed that the size of <CODE>x</CODE> is correctly set.
	 * 
	 * @param x point at which to evaluate the function
	 * @param store vector in which to store the gradient if possible
	 * @return gradient vector
	 */
	public abstract PdVector evalGradient(PdVector x, PdVector store);


	/**
	 * Evaluate the Hessian of the function.
	 * 
	 * @param x matrix argument
	 * @return hessian matrix
	 */
	public abstract PdMatrix evalHessian(PdMatrix x);

}
