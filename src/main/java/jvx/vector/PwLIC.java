/*
 * Computes a line integral convolution texture for a triangulated element set from one of its
 * vector fields, running the numeric work on a background thread. setGeometry triangulates the
 * input if needed, sizes the vector-field selector, makes sure a texture exists and hands the
 * geometry to the PnLIC object. run picks an integrator by where the field is stored, pushes the
 * parameters into PnLIC, processes the elements from last to first and writes pixel arrays into
 * the texture as images. Progress and elapsed time live in fields and are announced through
 * update(this) so an inspector can read them. startLIC and stopLIC coordinate through m_thread,
 * because the worker leaves its loop once m_thread no longer refers to it.
 */
package jvx.vector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.MemoryImageSource;
import java.util.Date;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgTexture;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;

import jvx.numeric.PnElementRK;
import jvx.numeric.PnGeodesicRK;
import jvx.numeric.PnLIC;
import jvx.numeric.PnVertexRK;
import jvx.numeric.PnVertexRKIgnoreDirection;
import jvx.project.PjWorkshop;

/**
* Workshop to compute LIC textures
*/

public class PwLIC extends PjWorkshop implements Runnable
{
	/** geometry used to construct the texture	*/
	protected PgElementSet m_elemSet;

	/** lic computing thread java internal	*/
	protected Thread m_thread;

	/** Parameters 	*/
	protected PuInteger m_vfIndex, m_licSize, m_conv, m_minConv;
	protected PuDouble m_coarseness, m_stepSize;
	/**
	 * Passed to the integrator as setFirstOrder at the start of each run.
	 */
	protected boolean m_bFast;
	/**
	 * Only takes effect for vertex-based fields; element-based fields always use the element
	 * integrator.
	 */
	protected boolean m_bIgnoreDir;
	/**
	 * In a full run, refreshes the texture after every element instead of about every tenth.
	 */
	protected boolean m_bManyUpdates;
	protected PuDouble m_contrast;
	/**
	 * A size of 0 x 0 marks the size as stale; run recomputes it before drawing.
	 */
	protected Dimension m_textureSize;

	 // Progress and duration of the LIC computation.
	protected int m_workPercent = -1;
	/**
	 * Milliseconds taken by the last finished run, -1 until one completes.
	 */
	protected long m_time = -1;

	// Numeric object
	protected PnLIC m_pnLic;
	
	/**
	 * Selects makeFastElement instead of makeElement and suppresses intermediate texture updates.
	 */
	protected boolean m_bPreview;

	
    public PwLIC()
    {
        super(PsConfig.getMessage(54109));
        
        // initialize parameters
        m_licSize = new PuInteger(PsConfig.getMessage(54110),null); 
        m_conv = new PuInteger(PsConfig.getMessage(54111),null);
        m_minConv = new PuInteger(PsConfig.getMessage(54112),null);
        m_coarseness = new PuDouble(PsConfig.getMessage(54113),null);
        m_vfIndex = new PuInteger(PsConfig.getMessage(54096),null);
        m_stepSize = new PuDouble(PsConfig.getMessage(54114),null);
        m_contrast = new PuDouble(PsConfig.getMessage(54304),null);
        m_textureSize   = new Dimension(0, 0);

        // create the numeric object.
		m_pnLic = new PnLIC();
 
		// init runs only for this exact class, so subclasses call it themselves once their own
		// constructors finish.
		if (this.getClass() == PwLIC.class) init();		
    }


	public void init () 
	{
		super.init();

		
		m_bFast = false;
		m_bIgnoreDir = false;
		m_bManyUpdates = false;
		
		m_bPreview = false;

		// Arguments are minimum, maximum, line increment and page increment, matching the order
		// the setters below use with setBounds.
		m_licSize.setDefBounds(10, 500, 5, 50);
		m_licSize.setDefValue(50);
		m_licSize.init();

		m_conv.setDefBounds(2, 600, 1, 5);
		// Stored as a percentage: run divides by 100, so the default 100 becomes a world width of
		// 1.0.
		m_conv.setDefValue(100);
		m_conv.init();
		
		m_minConv.setDefBounds(1, 50, 1, 5);
		m_minConv.setDefValue(1);
		m_minConv.init();

		m_coarseness.setDefBounds(0.00, 1.0, 0.05, 0.1);
		m_coarseness.setDefValue(0.1);
		m_coarseness.init();

		// The selector stays at 0..0 until a geometry with vector fields arrives.
		m_vfIndex.setDefBounds(0, 0, 1, 2);
		m_vfIndex.setDefValue(0);
		m_vfIndex.init();

		m_stepSize.setDefBounds(0.001, 3.0, 0.05, 0.1);
		m_stepSize.setDefValue(0.1);
		m_stepSize.init();

		m_contrast.setDefBounds(0.00, 100.0, 1, 10);
		m_contrast.setDefValue(10.0);
		m_contrast.init();
		
		// A re-init reapplies the fresh parameter defaults to the current geometry.
		if (m_elemSet != null)
			update(m_elemSet);
	}

	public void setGeometry(PgGeometry geom) 	
	{
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("workshop requires instance of PgElementSet.");
			return;
		}
		PgElementSet es = (PgElementSet)(geom);
		// Non-triangle elements are triangulated in place before the geometry is used.
		if (es.getDimOfElements() != 3) {
			PsDebug.warning("geometry must be a triangulation");
			PgElementSet.triangulate(es);
		}
		super.setGeometry(es);

		m_elemSet = es;

		// setup vectorField Selector
		int numVf = ((PgPointSet)m_elemSet).getNumVectorFields();
 
		// The selector is 1-based: with 3 fields the bounds become 1..3; with none it is pinned to
		// 0, which run treats as no field selected.
		if (numVf != m_vfIndex.getMax()) {
			if (numVf > 0)
				m_vfIndex.setBounds(1, numVf, 1, 2);
			else {
				m_vfIndex.setBounds(0, 0, 1, 2);
				m_vfIndex.setValue(0);
			} 
			((PsObject)m_vfIndex).update(m_vfIndex);	
		} 

		// assure texture 
		if (((PgPointSet)m_elemSet).getTexture() == null)  {
			((PgPointSet)m_elemSet).setTexture(new PgTexture());
			// A texture is only created when missing, so an existing image is kept until run
			// overwrites it.
			m_elemSet.showElementTexture(true);
		}

		// send geometry data to numeric object.
		m_pnLic.setGeometry(m_elemSet);
		computeTextureSize();
	}

	public int getVectorFieldIndex()
	{
		// Converts the 1-based selector to a 0-based index, giving -1 when no field is selected.
		return (m_vfIndex.getValue()-1);
	}

	public void setVectorFieldIndex(int value) 
	{
	  	// Takes a 0-based index, the inverse of getVectorFieldIndex.
	  	m_vfIndex.setValue(value+1);
	}

	public boolean update(Object event) 
	{
		return super.update(event);
	}

	public void computeTextureSize()
	{
		m_pnLic.setSize(m_licSize.getValue());
	
		m_textureSize = new Dimension (m_pnLic.getTextureWidth(), m_pnLic.getTextureHeight());
	}

 
	public void setFast (boolean value) 
	{
		m_bFast = value;
	}

	public boolean getFast ()
	{
		return m_bFast;
	} 

	public void setIgnoreDirection (boolean value) 
	{
		m_bIgnoreDir = value;
	}

	public boolean getIgnoreDirection ()
	{
		return m_bIgnoreDir;
	} 


	public void setSendManyUpdates (boolean value) 
	{
		m_bManyUpdates = value;
	}

	public boolean getSendManyUpdates ()
	{
		return m_bManyUpdates;
	} 

	public void setConvolutionWidth (int value) 
	{
		// A value above the maximum widens the bounds instead of being clamped.
		if (value > m_conv.getMax())
			m_conv.setBounds(m_conv.getMin(), value, m_conv.getLineIncr(),m_conv.getPageIncr());
	
		m_conv.setValue(value);

		// Keeps the minimum width no larger than the width.
		if (m_minConv.getValue() > value)
			m_minConv.setValue(value);
}

	public int getConvolutionWidth ()
	{
		return m_conv.getValue();
	} 

	public double getCoarseness ()
	{
		return m_coarseness.getValue();
	} 


	public double getStepSize ()
	{
		return m_stepSize.getValue();
	} 


	public void setMinConvolutionWidth (int value)
	{
		if (value > m_minConv.getMax())
			m_minConv.setBounds(m_minConv.getMin(), value, m_minConv.getLineIncr(),m_minConv.getPageIncr());
	 
		m_minConv.setValue(value);

		if (m_minConv.getValue() > m_conv.getValue())
			m_minConv.setValue(m_conv.getValue());
	}

	public int getMinConvolutionWidth ()
	{
		return m_minConv.getValue();
	} 

	public double getContrast ()
	{
		return m_contrast.getValue();
	} 

	public void setLICSize (int value)
	{
		if (value > m_licSize.getMax())
			m_licSize.setBounds(m_licSize.getMin(), value, m_licSize.getLineIncr(),m_licSize.getPageIncr());
		
		m_licSize.setValue(value);
		// Marks the texture size as stale; it is recomputed by computeTextureSize or by the next
		// run.
		m_textureSize = new Dimension(0,0);
	} 

	public int getLICSize ()
	{
		return m_licSize.getValue();
	} 


	public Dimension getTextureSize()
	{
		return m_textureSize;
	}

	public PnLIC getNumericLICInstance()
	{
		return m_pnLic;
	}

	public boolean isComputingLIC()
	{
		return (m_thread != null && m_thread.isAlive());
	}

	public void startLIC()
	{
		startLIC(m_bPreview);
	}

	public void startLIC(boolean bPreview)
	{
		// Stored before the running check, so it also affects a run in progress, whose loop reads
		// m_bPreview for each element.
		m_bPreview = bPreview;

		if (isComputingLIC())
			return;

		m_thread = new Thread(this);
		m_thread.start();
	}

	public void stopLIC()
	{
		if (m_thread == null)
			return;
		// Both the interrupt and clearing m_thread make the worker's per-element check break out
		// of its loop.
		m_thread.interrupt();
		m_thread = null;
		System.gc();

		// -1 tells the inspector there is no progress and also disables the loop's intermediate
		// updates.
		m_workPercent = -1;
		update(this);
	}
	
	public void close()
	{
		stopLIC();
		super.close();
	}

	protected int getWorkPercent()
	{
		return m_workPercent;
	}
	
	protected long getLicTime()
	{
		return m_time;
	}
		

	public synchronized void run()
	{
		if (m_elemSet == null) {
			PsDebug.warning("missing element set");
			return;
		}
		
		// The selector is 1-based; 0 or a value above the field count ends the run silently.
		if (m_vfIndex.getValue()<=0 || m_vfIndex.getValue() > ((PgPointSet)m_elemSet).getNumVectorFields())
			return;
			
		PgVectorField vf = ((PgPointSet)m_elemSet).getVectorField(m_vfIndex.getValue()-1);

		if (vf == null) {
			PsDebug.warning("missing vector field");
			return;
		}

		Date dummy = new Date();
		long initialTime = dummy.getTime();

		// Setting 0 enables intermediate updates, which the loop only performs while m_workPercent
		// is not -1.
		m_workPercent = 0;
		update(this);

		PnGeodesicRK rk;

		// basedOn 1: vector field given on elements, otherwise on vertices
 		if (vf.getBasedOn()==1) {
			PnElementRK erk = new PnElementRK(m_elemSet);
			erk.setVectorField(vf);
			rk = erk;
 		} else if (m_bIgnoreDir) {
			PnVertexRKIgnoreDirection vrk = new PnVertexRKIgnoreDirection(m_elemSet);
			vrk.setVectorField(vf);
			rk = vrk;
		} else {
			PnVertexRK vrk = new PnVertexRK(m_elemSet);
			vrk.setVectorField(vf);
			rk = vrk;
		}
 
 		rk.setFirstOrder(m_bFast);
		PgTexture t = ((PgPointSet)m_elemSet).getTexture();
		// The Frame serves only as a factory for createImage.
		Component comp = new Frame();
        
        double contrast = m_contrast.getValue();

 		// The size is recomputed when it is stale or the geometry has no element textures.
 		if (m_textureSize.width == 0 || m_textureSize.height == 0
 		 || m_elemSet.getElementTextures() == null ) { 
			m_pnLic.setSize(m_licSize.getValue());
 
 			m_textureSize = new Dimension (m_pnLic.getTextureWidth(), m_pnLic.getTextureHeight());
		}
		m_pnLic.setRungeKutta(rk); 
		
		int[] pix = null;
		int imgWidth = m_pnLic.getTextureWidth();
		int imgHeight = m_pnLic.getTextureHeight();

  		// Converts the percentage to world units, for example 250 becomes 2.5.
  		m_pnLic.setWorldConvolutionWidth((double)(m_conv.getValue()) / 100.0);
  		m_pnLic.setMinConvolutionWidth(m_minConv.getValue());
  		m_pnLic.setCoarseness(m_coarseness.getValue());
  		m_pnLic.setStepSize(m_stepSize.getValue());

		int count = m_elemSet.getNumElements();
		m_pnLic.reset();

		// work arrays used by the preview computation
		PdVector tList[] = new PdVector[count];
		PdBaryDir dirList[] = new PdBaryDir[count];
		double[] stepList = new double[count];
		PdVector gList[] = new PdVector[3*count];

		boolean brList[] = new boolean[count];
		boolean basepointList[] = new boolean[count];

		for (int i=0; i<count; i++) {
			brList[i] = false;
			basepointList[i] = false;
		}

		for (int i = (count-1); i>=0; i--) {
			
			if (m_bPreview)  
				m_pnLic.makeFastElement(i, tList, dirList, stepList, gList, brList, basepointList);
			else
				m_pnLic.makeElement(i);

			// About ten updates per run: with count 50, count/10 is 5, so updates happen at i =
			// 45, 40, … 0; at i = 45 the percentage is 100 - (45/5)*10 = 10, and at i = 0 it is
			// 100.
			if (!m_bPreview && (m_bManyUpdates || (count>=10 && i % (count/10) == 0)) && m_workPercent != -1) {
				m_workPercent = 100 - (int)(((double)i / ((double)count/10.0))*10.0);
				pix = m_pnLic.getPixArray(pix, contrast);
				t.setImage (comp.createImage(new MemoryImageSource(imgWidth, imgHeight, pix, 0, imgWidth)));
				m_elemSet.showElements(true);
				m_elemSet.showElementTexture(true);				
				update(this);
			} else if (!m_bPreview && count<10 && m_workPercent != -1) {
				m_workPercent = (int)(((double)(count-i)/(double)count)*100.0);
				pix = m_pnLic.getPixArray(pix, contrast);
				t.setImage (comp.createImage(new MemoryImageSource(imgWidth, imgHeight, pix, 0, imgWidth)));
				m_elemSet.showElements(true);
				m_elemSet.showElementTexture(true);				
				update(this);
			}
			// Stops when stopLIC cleared m_thread, a newer thread replaced it, or this thread was
			// interrupted.
			if (m_thread != Thread.currentThread() || Thread.currentThread().isInterrupted()) 
				break;
		} 


		// The final image is written even after a stop, so a partial result stays visible.
		synchronized(this) {
			int[] img = m_pnLic.getPixArray(pix, contrast);
			t.setImage (comp.createImage(new MemoryImageSource(imgWidth, imgHeight, img, 0, imgWidth)));
			m_elemSet.showElements(true);
			m_elemSet.showElementTexture(true);				
		}
		m_workPercent = -1; 

		Date date = new Date();
		m_time = date.getTime() - initialTime;		

		// Clears m_thread only if no newer worker has been started in the meantime.
		if (m_thread == Thread.currentThread())
			m_thread = null;

		System.gc();
		update(this);
	}
}
