package jvx.numeric;

import jv.vecmath.PdVector;

/**
 * A function onto whose zero level set a vector can be projected.
 */
public abstract class PnLevelSet extends PnFunction
{
 	/**
  	 * number of dimensions of the problem
  	 */
	protected int m_dim;

	
	/**
	 * Default Constructor
	 */
	public PnLevelSet()
	{
		if (this.getClass() == PnLevelSet.class)
			this.init();
	}

	/**
	 * Initialization routine, is called by constructor.
	 */
	public void init()
	{
		super.init();
	}


	/**
	 * Project the vector x onto the zero level set of this function.
	 */
	public boolean projectToLevel(PdVector x)
	{
		return true;
	}

}
