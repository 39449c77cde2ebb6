package jvx.surface;

import java.awt.Color;

import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;

/** 
* General class to describe a rectangular two dimensional domain
* into which base functions for a surface are defined. The
* class contains parameters for the size of the domain and the discretization.
* The domain defines the rectangle [uMin,uMax]x[vMin,vMax] together
* with the number of discretization lines. To create a rectangular grid 
* the method eval() is used which fills the array p_do with the
* domain coordinates of the grid point with index (i,j). The method
* getNameOfLines() returns the names given to the two variables u and v in the
* domain. These names can be changed with the method setNameOfLines().
* The coordinate lines can be fixed to either the u or v line, which
* reduces the domain to a single line.
* <br> @see #m_uMin, #m_uMax
* <br>@see #m_vMin, #m_vMax
* <br>@see #m_numULines, #m_numVLines
*
*/
public class PgDomainDescr extends PsObject {

	/** Minimal u.*/ 
   	protected PuDouble m_uMin;
   	/** Minimal v.*/ 
	protected PuDouble m_vMin;
   	/** Maximal u.*/ 
   	protected PuDouble m_uMax;
   	/** Maximal v.*/
    protected PuDouble m_vMax;
   	/** Number of coordinate lines in u direction..*/
   	protected PuInteger m_numULines;
	/**Number of coordinate lines in v direction..*/
   	protected PuInteger m_numVLines;

    /** Default value for minimal u.*/
	private double m_defUMin = -20.;
   	/** Default value for minimal v.*/
   	private double m_defVMin = -20.;
   	/** Default value for maximal u.*/
   	private double m_defUMax = 20.;
   	/** Default value for maximal v.*/
   	private double m_defVMax = 20.;
   	/** Saved domain size before showing a single line.*/
   	private double m_savedSize[] = null;
   	/** Preset of maximal size of domain.*/
   	private double m_maxSize[] = null;
   	/** Default saved color before showing domain as curve. */
   	private Color  m_savedColor = null;

    /** Default number of lines in u direction.*/
	private int m_defNumULines = 9;
	/** Default number of lines in v direction.*/
   	private int m_defNumVLines = 9;
   	/** Saved number of lines in u direction.*/
   	private int m_savedNumULines = m_defNumULines;
   	/** Saved number of lines in v direction.*/
   	private int m_savedNumVLines = m_defNumVLines;
   	/** Flag whether showing one line only as a curve.*/
   	protected boolean m_bShowULine = false;
   	/** Flag whether showing one line only as a curve..*/
    protected boolean m_bShowVLine = false;
    /** Size of strip around line if showing only one line.*/
    protected double   m_stripSize = 0.1;

    /** Dimension of vertices to be generated.*/
 	protected int    m_dimOfVertices;
    /** Names of lines if any.
     * It is possible to exchange strings with meaningful names for the two coordinate lines. 
     */  
    protected String[] m_nameLine = {"u", "v"};

/** Initialize. */
public void init() {
   	super.init();

	if (m_maxSize != null) {
		m_uMin.setDefBounds(m_maxSize[0], m_maxSize[2], 0.1, 1);
		m_vMin.setDefBounds(m_maxSize[1], m_maxSize[3], 0.1, 1);
		m_uMax.setDefBounds(m_maxSize[0], m_maxSize[2], 0.1, 1);
	   	m_vMax.setDefBounds(m_maxSize[1], m_maxSize[3], 0.1, 1);
	} else {
	   	m_uMin.setDefBounds(
	   		m_defUMin - 2.*(m_defUMax - m_defUMin),
	   		m_defUMin + 2.*(m_defUMax - m_defUMin), 0.1, 1);
	   	m_vMin.setDefBounds(
			m_defVMin - 2.*(m_defVMax - m_defVMin),
			m_defVMin + 2.*(m_defVMax - m_defVMin), 0.1, 1);
		m_uMax.setDefBounds(
			m_defUMax - 2.*(m_defUMax - m_defUMin),
			m_defUMax + 2.*(m_defUMax - m_defUMin), 0.1, 1);
		m_vMax.setDefBounds(
			m_defVMax - 2.*(m_defVMax - m_defVMin),
			m_defVMax + 2.*(m_defVMax - m_defVMin), 0.1, 1);
   	}
   	m_uMin.setDefValue  (m_defUMin);
   	m_vMin.setDefValue  (m_defVMin);
   	m_uMax.setDefValue  (m_defUMax);
   	m_vMax.setDefValue  (m_defVMax);
   	m_uMin.init();
   	m_vMin.init();
   	m_uMax.init();
   	m_vMax.init();
   	setSize(m_defUMin, m_defVMin, m_defUMax, m_defVMax);

   	m_numULines.setDefBounds(2, 5*m_defNumULines, 1, 5);
   	m_numULines.setDefValue(m_defNumULines);
   	m_numULines.init();
   	m_numVLines.setDefBounds(2, 5*m_defNumVLines, 1, 5);
   	m_numVLines.setDefValue(m_defNumVLines);
   	m_numVLines.init();
   	showULine(false);
   	showVLine(false);
}
  public PgDomainDescr(int dim) {
	// Dimension of vertices to be generated.
	 m_dimOfVertices = dim;

	 // Create the minimal point
	 m_uMin = new PuDouble(m_nameLine[0]+"-"+PsConfig.getMessage(54000), this);
	 m_vMin = new PuDouble(m_nameLine[1]+"-"+PsConfig.getMessage(54000), this);
	 // Create the maximal point
	 m_uMax = new PuDouble(m_nameLine[0]+"-"+PsConfig.getMessage(54001), this);
	 m_vMax = new PuDouble(m_nameLine[1]+"-"+PsConfig.getMessage(54001), this);
	 // Create the number of isolines
	 m_numULines = new PuInteger(m_nameLine[0]+"-"+PsConfig.getMessage(54289), this);
	 m_numVLines = new PuInteger(m_nameLine[1]+"-"+PsConfig.getMessage(54290), this);

	 m_savedSize = new double[4];
	 m_maxSize = null;

	 // Init().
	 if (getClass() == PgDomainDescr.class)
		init  ();
  }
/** Cloning of domain description. 
 * The command creates a copy of an objects attribute variables and returns a new objects
 * with with their values.
 * @return cloned domain.
 * @see jv.object.PsObject#clone
 */
public Object clone() {
	PgDomainDescr descr = (PgDomainDescr)super.clone();
	if (descr == null)
		return null;
	descr.m_uMin = (PuDouble)m_uMin.clone();
	descr.m_uMin.setParent(descr);
	descr.m_vMin = (PuDouble)m_vMin.clone();
	descr.m_vMin.setParent(descr);
	descr.m_uMax = (PuDouble)m_uMax.clone();
	descr.m_uMax.setParent(descr);
	descr.m_vMax = (PuDouble)m_vMax.clone();
	descr.m_vMax.setParent(descr);
	descr.m_numULines = (PuInteger)m_numULines.clone();
	descr.m_numULines.setParent(descr);
	descr.m_numVLines = (PuInteger)m_numVLines.clone();
	descr.m_numVLines.setParent(descr);

	descr.m_savedSize	= (double[])m_savedSize.clone();
	if (m_maxSize != null) descr.m_maxSize = (double[])m_maxSize.clone();
	descr.m_nameLine = (String[])m_nameLine.clone();

	return descr;
}
/** Copying of domain description. 
 * The command creates a copy of an objects attribute variables.
 * @param o domain from which data should be copied.
 * @see jv.object.PsObject#copy
 */
public void copy(PsObject o)	{
   super.copy(o);
	
   if (!(o instanceof PgDomainDescr)) return;
   PgDomainDescr descr = (PgDomainDescr)o;
   showULine(false);
   showVLine(false);
   m_uMin.copy(descr.m_uMin);
   m_vMin.copy(descr.m_vMin);
   m_uMax.copy(descr.m_uMax);
   m_vMax.copy(descr.m_vMax);
   m_numULines.copy(descr.m_numULines);
   m_numVLines.copy(descr.m_numVLines);
   m_savedSize = (double[])descr.m_savedSize.clone();
   if (descr.m_maxSize != null) {
   		m_maxSize = (double[])descr.m_maxSize.clone();
   } else
   		m_maxSize = null;
   m_bShowULine = descr.isShowingULine();
   m_bShowVLine = descr.isShowingVLine();
   m_savedNumULines = descr.m_savedNumULines;
   m_savedNumVLines = descr.m_savedNumVLines;
   m_stripSize = descr.m_stripSize;
   if (m_bShowULine || m_bShowVLine) m_savedColor = descr.m_savedColor;
   if (m_bShowULine) m_uMin.setBackground(Color.red.darker());
   if (m_bShowVLine) m_vMin.setBackground(Color.red.darker());
}
/** Get logging string of the domain description.
*/
public String toString() {
   	StringBuffer refString = new StringBuffer("");
   	refString.append(super.toString());
   	refString.append("\t ******* PgDomainDescr ***********\n");
   	return refString.toString();
}
/** Update called when a domain object has changed.
 * @param  pui originator of update.
 */
public boolean update(Object pui) {
	if (pui == m_uMin) {
		if (m_bShowULine)
			m_uMax.setValue(m_uMin.getValue() + m_stripSize);
		return super.update(this);	// Forward as update of this domain
	} else 
	if (pui == m_vMin) {
		if (m_bShowVLine)
			m_vMax.setValue(m_vMin.getValue() + m_stripSize);
		return super.update(this);	// Forward as update of this domain
	} else 
	if (pui == m_uMax) {
		return super.update(this);	// Forward as update of this domain
	} else 
	if (pui == m_vMax) {
		return super.update(this);	// Forward as update of this domain
	} else 
	if (pui == m_numULines) {
		return super.update(this);	// Forward as update of this domain
	} else 
	if (pui == m_numVLines) {
		return super.update(this);	// Forward as update of this domain
	} else return super.update(pui);	// Forward others.
}
/** Get names of lines. */
public String[] getNameOfLines() {
	return m_nameLine;
}
/** Set names of lines. */
public void setNameOfLines(String n0, String n1) {
	m_nameLine[0] = n0;
	m_nameLine[1] = n1;
	m_uMin.setName(m_nameLine[0]+"-"+PsConfig.getMessage(54000));
	m_uMin.updatePanels(m_uMin);
	m_vMin.setName(m_nameLine[1]+"-"+PsConfig.getMessage(54000));
	m_vMin.updatePanels(m_vMin);
	m_uMax.setName(m_nameLine[0]+"-"+PsConfig.getMessage(54001));
	m_uMax.updatePanels(m_uMax);
	m_vMax.setName(m_nameLine[1]+"-"+PsConfig.getMessage(54001));
	m_vMax.updatePanels(m_vMax);
	m_numULines.setName(m_nameLine[0]+"-"+PsConfig.getMessage(54289));
	m_numULines.updatePanels(m_numULines);
	m_numVLines.setName(m_nameLine[1]+"-"+PsConfig.getMessage(54290));
	m_numVLines.updatePanels(m_numVLines);
}
/** Check whether showing U line. */
public boolean isShowingULine() {
	return m_bShowULine;
}
/** Check whether showing V line. */
public boolean isShowingVLine() {
	return m_bShowVLine;
}
/** Treat domain as an curve by showing only one line. */
public void showULine(boolean state) {
	if (m_bShowULine == state) return;	// Nothing to do.
	m_bShowULine = state;
	if (m_bShowULine) {
		m_savedColor = m_uMin.getBackground();
		m_uMin.setBackground(Color.red.darker());
		m_savedSize[0] = m_uMin.getValue();
		m_savedSize[2] = m_uMax.getValue();
		m_stripSize = (m_uMax.getValue() - m_uMin.getValue())/(m_numULines.getValue() - 1); 
		double middle = (m_uMin.getValue() + m_uMax.getValue())/2;
		m_uMin.setValue(middle);
		m_uMax.setValue(middle+m_stripSize);
		m_savedNumULines = m_numULines.getValue();
		m_numULines.setValue(2);
	} else {
		m_uMin.setBackground(m_savedColor);
		m_uMin.setValue(m_savedSize[0]);
		m_uMax.setValue(m_savedSize[2]);
		m_numULines.setValue(m_savedNumULines);
	}
}
/** Treat domain as an curve by showing only one line. */
public void showVLine(boolean state) {
	if (m_bShowVLine == state) return;	// Nothing to do.
	m_bShowVLine = state;
	if (m_bShowVLine) {
		m_savedColor = m_vMin.getBackground();
		m_vMin.setBackground(Color.red.darker());
		m_savedSize[1] = m_vMin.getValue();
		m_savedSize[3] = m_vMax.getValue();
		m_stripSize = (m_vMax.getValue() - m_vMin.getValue())/(m_numVLines.getValue() - 1); 
		double middle = (m_vMin.getValue() + m_vMax.getValue())/2;
		m_vMin.setValue(middle);
		m_vMax.setValue(middle+m_stripSize);
		m_savedNumVLines = m_numVLines.getValue();
		m_numVLines.setValue(2);
	} else {
		m_vMin.setBackground(m_savedColor);
		m_vMin.setValue(m_savedSize[1]);
		m_vMax.setValue(m_savedSize[3]);
		m_numVLines.setValue(m_savedNumVLines);
	}
}

private void setDefDiscr(int nu, int nv){
    m_defNumULines = nu;
    m_defNumVLines = nv;
}
/** Set default size of domain. */
private void setDefSize(double u_min, double v_min,
			     double u_max, double v_max) {
    m_defUMin = u_min;
    m_defVMin = v_min;
    m_defUMax = u_max;
    m_defVMax = v_max;
}
// Set method for the maximal size of the domain.
public  void setMaxSize(double u_min, double v_min,
					  double u_max, double v_max) {
	m_maxSize = new double[4];
    m_maxSize[0] = u_min;
    m_maxSize[1] = v_min;
    m_maxSize[2] = u_max;
    m_maxSize[3] = v_max;

	// Update bounds.
	m_uMin.setBounds(u_min, u_max);
	m_uMax.setBounds(u_min, u_max);
	m_vMin.setBounds(v_min, v_max);
	m_vMax.setBounds(v_min, v_max);

	if (m_defUMin < u_min) m_defUMin = u_min;
	if (m_defVMin < v_min) m_defVMin = v_min;
	if (m_defUMax > u_max) m_defUMax = u_max;
	if (m_defVMax > v_max) m_defVMax = v_max;
}
/** Set method for the size of the domain. */
public  void setSize(double u_min, double v_min, double u_max, double v_max) {
	if (m_maxSize == null) {
		// Restore standard bounds.
		m_uMin.setBounds(
			u_min - 2.*(u_max - u_min),
			u_min + 2.*(u_max - u_min), 0.1, 1);
		m_vMin.setBounds(
			v_min - 2.*(v_max - v_min),
			v_min + 2.*(v_max - v_min), 0.1, 1);
		m_uMax.setBounds(
			u_max - 2.*(u_max - u_min),
			u_max + 2.*(u_max - u_min), 0.1, 1);
		m_vMax.setBounds(
			v_max - 2.*(v_max - v_min),
			v_max + 2.*(v_max - v_min), 0.1, 1);
	}

    m_uMin.setValue(u_min);
    m_vMin.setValue(v_min);
    m_uMax.setValue(u_max);
    m_vMax.setValue(v_max);
    setDefSize(u_min, v_min, u_max, v_max);
}
public double getUMin() {
    return m_uMin.getValue();
}
public double getUMax() {
    return m_uMax.getValue();
}
public double getVMin() {
    return m_vMin.getValue();
}
public double getVMax() {
    return m_vMax.getValue();
}
public void setUMin(double val) {
    m_uMin.setValue(val);
    m_defUMin = val;
}
public void setUMax(double val) {
    m_uMax.setValue(val);
    m_defUMax = val;
}
public void setVMin(double val) {
    m_vMin.setValue(val);
    m_defVMin = val;
}
public void setVMax(double val) {
    m_vMax.setValue(val);
    m_defVMax = val;
}
public int getNumULines() {
    return m_numULines.getValue();
}
public int getNumVLines() {
    return m_numVLines.getValue();
}
public void setNumULines(int val) {
    m_numULines.setValue(val);
    m_defNumULines = val;
}
public void setNumVLines(int val) {
    m_numVLines.setValue(val);
    m_defNumVLines = val;
}
public void setDiscr(int nu, int nv){
    setNumULines(nu);
    setNumVLines(nv);
    setDefDiscr(nu,nv);
}
/** Set bounds for discretization. */
public void setDiscrBounds(int minu, int minv, int maxu, int maxv){
    m_numULines.setDefBounds(minu,maxu,1,5);
    m_numULines.setBounds(minu,maxu,1,5);
    m_numVLines.setDefBounds(minv,maxv,1,5);
    m_numVLines.setBounds(minv,maxv,1,5);
}

/** Eval method to get u and v coordinate from descriptor with index i and j. 
 * @param p_do array for domain coordinates to be filled.
 * @param i index of u-line.
 * @param j index of v-line.
 */
public boolean eval( double[] p_do, int i, int j) {

// Check size of array.
  	if (p_do == null) {
		PsDebug.error("missing return arg", this);
		return false;
	}
	if (p_do.length < 2) {
		PsDebug.error("dimension of return arg too small", this);
		return false;
	}
	// Compute the domain coordinates of the grid point (i,j).
	if (m_numULines.getValue() > 1)
		p_do[0] = m_uMin.getValue()
			+ (m_uMax.getValue() - m_uMin.getValue())
			* i / (m_numULines.getValue() - 1);
	else		
		p_do[0] = m_uMin.getValue();
	if (m_numVLines.getValue() > 1)
		p_do[1] = m_vMin.getValue()
			+ (m_vMax.getValue() - m_vMin.getValue())
			* j / (m_numVLines.getValue() - 1);
	else		
		p_do[1] = m_vMin.getValue();
    	return true;
}
}
