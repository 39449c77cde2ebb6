package jvx.surface;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;

/**
 * PgSurfaceGraph is a PgElementSet which merges a domain element set and a
 * surface element set. Each vertex of this graph consists of the coordinates
 * of the domain vertex followed by the scaled and shifted values of the
 * corresponding surface vertex.
 * <br>
 * Domain and surface are specified by setSurfaces(). The surface values may
 * be computed from the domain with a PuFunction by compute(PuFunction),
 * and the graph itself is computed by compute(), e.g. by update(this).
 * <br>
 * Class events: <br>
 * <i>PgSurfaceGraph(this)</i> by setting new domain, surface or data.<br>
 * <i>domain</i> by changing the domain directly.<br>
 * <i>surface</i> by changing the surface directly.<br>
 * <i>offset</i> by setting offset value directly.<br>
 * <i>scalingFactor</i> by setting scaling factor directly.
 * <br>
 * The tag of this class is 10 <br>
 * 
 @see PuFunction 
 */
public class PgSurfaceGraph extends PgElementSet {
    /**
     * Dimension of domain and surface. 
     * The dimension for both is taken from the geometry stored as m_domain and m_surface. 
     * Their sum must equal m_dim.
     */
      protected int m_dimOfDomain, m_dimOfSurface;
    /**
     * Flag m_bSynchronize motivates PgSurfaceGraph to synchronize element colors and
     * vertex colors stored by this surface to those stored by its domain element set.
     */
      protected boolean m_bSynchronize;
    /**
     * Flag m_bShowAsNormalVariation motivates PgSurfaceGraph to display this surface
     * as normal variation of its domain. This option is only active if the domain
     * has dimension 3 and vertex normals and the surface has dimension 1. Then the
     * domain vertices are displaced along their normals by the surface values.
     * If it is false the domain and the surface are simply merged.
     */
      protected boolean m_bShowAsNormalVariation;
    /**
     * Cartesian slider determines a scaling factor applied to surface vertices before
     * combining them with domain vertices.
     */
    protected PuDouble m_scalingFactor;
    /**
     * Cartesian slider determines an offset value applied to surface vertices before
     * combining them with domain vertices.
     */
    protected PuDouble m_offset;
    /**
     * m_bIsUpdateSender is used to ignore update calls to itself while
     * this graph is updating its domain.
     */
    protected boolean m_bIsUpdateSender = false;
    /**
     * Element set storing the domain. 
     * Its vertex dimension, i.e. domain->getDimOfVertices(), is stored in m_dimOfDomain.
    */
    protected PgElementSet m_domain; 
    /**
     * Element set storing the surface values. 
     * Its vertex dimension, i.e. surface->getDimOfVertices(), is stored in m_dimOfSurface.
     * It must have as many vertices as the domain.
     */
    protected  PgElementSet m_surface;
    static Class  pgSurfaceGraphClass=null;

/** 
 * Constructs a PgSurfaceGraph with default dimension 3
 */
    public PgSurfaceGraph() {
	    this(3);
    }
/**
 * Constructs a PgSurfaceGraph with dimension dim, the dimension of the geometry
 * this class lives in.
 */
    public PgSurfaceGraph(int dim)	 {
	    super(dim);
	    m_bSynchronize	  	 = false;
	    m_bShowAsNormalVariation = false;
	    m_domain			 = null;
	    m_surface  	      	 = null;
	    m_dimOfDomain         = 0;
	    m_dimOfSurface  	 = 0;
	    setTag(10);
        m_scalingFactor = new PuDouble(PsConfig.getMessage(54225),this);
        m_offset        = new PuDouble(PsConfig.getMessage(54009),this);

        if (getClass() == (pgSurfaceGraphClass==null ? (pgSurfaceGraphClass = loadClass("jvx.surface.PgSurfaceGraph")) : pgSurfaceGraphClass)) init();
    }
/**
* All used objects are initialized.
*/
    public void init() {
	    super.init();
	    m_scalingFactor.setDefBounds(0.,5.,0.1,1.);
	    m_scalingFactor.setDefValue(1.);
        m_scalingFactor.init();
	    m_offset.setDefBounds(-5.,5.,0.1,1.);
	    m_offset.setDefValue(0.);
        m_offset.init();
        
    }
/**
* Clone PgSurfaceGraph. Also clone domain, surface and sliders.
*/
    public Object clone() { 
	    PgSurfaceGraph c=(PgSurfaceGraph)super.clone();
	    if (c == null) return null;
	    if (m_domain != null) {
	        if (m_domain instanceof PgDomain)
	             c.m_domain = (PgDomain)m_domain.clone();
	        else c.m_domain = (PgElementSet)m_domain.clone();
		    if (c.m_domain.hasUpdateListener(this)) {
		        c.m_domain.removeUpdateListener(this);	   
		        c.m_domain.addUpdateListener(c);
		    }
	    }
	    if (m_surface != null) {
	        c.m_surface = (PgElementSet) m_surface.clone();
		    if (c.m_surface.hasUpdateListener(this)) {
		        c.m_surface.removeUpdateListener(this);
		        c.m_surface.addUpdateListener(c); 
		    }
	    }
        c.m_offset	        = (PuDouble)m_offset.clone();
		c.m_offset.setParent(c);
	    c.m_scalingFactor	= (PuDouble)m_scalingFactor.clone();
		c.m_scalingFactor.setParent(c);
	    return c;
    }

/**
* Copy of this PgSurfaceGraph.
*/
    public void copy(PsObject o) {
	    super.copy(o);
	    if (!(o instanceof PgSurfaceGraph)) return;
	    PgSurfaceGraph c = (PgSurfaceGraph) o;
	    if (m_domain != null && c.m_domain != null)
		    m_domain.copy(c.m_domain);
	    if (m_surface != null && c.m_surface != null)
		    m_surface.copy(c.m_surface);
	    m_dimOfDomain         = c.m_dimOfDomain;
        m_dimOfSurface      = c.m_dimOfSurface;
	    m_bSynchronize 	    = c.m_bSynchronize;
	    m_bShowAsNormalVariation = c.m_bShowAsNormalVariation;
	    m_offset.copy(c.m_offset);
	    m_scalingFactor.copy(c.m_scalingFactor);
    }

/** 
* Returns a text describing this PgSurfaceGraph and its values.
*/
    public String toString() {
	    StringBuffer buf = new StringBuffer("");
	    buf.append(super.toString());
        buf.append("\t ******* PgGraph *********\n");
	    if (m_domain == null) 
	        buf.append("\t m_domain    = null\n");
	    else {
	        buf.append(m_domain.toString());
	    }
        if (m_surface == null)
	        buf.append("\t m_surface    = null\n");
	    else {
	        buf.append(m_surface.toString());
	    }
	    return buf.toString();
    }
/**
* If source==null, this PgSurfaceGraph is updated only.
* if source==this, the domain colors are synchronized if enabled and the surface graph is computed.
* if source==PgSurfaceGraph's domain, surface, scaling factor or offset, this object is updated
* by computing the surface graph again.
*/
    public boolean update(Object source) {
	    if (m_bIsUpdateSender) return true;
	    if (source == null) 
	        return super.update(null);

        if (source == this)	{// if this =source.
	       boolean updateDomain = false;
	        if (m_bSynchronize)	{	
		        if (hasVertexColors()) {
		            m_domain.setVertexColors(getVertexColors());
		            m_domain.showVertexColors(isShowingVertexColors());
			        updateDomain = true;
		        }
		        if (hasElementColors()) {
		            m_domain.setElementColors(getElementColors());
		            m_domain.showElementColors(isShowingElementColors());
			        updateDomain = true;
		        }
            }
	        if (updateDomain) {
		        m_bIsUpdateSender=true;
		        m_domain.update(m_domain);	
		        m_bIsUpdateSender=false;
	        }
	        compute();								 
	        return super.update(source);
	    } 
	    if (source == m_domain) { // if source=this domain.		
	        if (m_surface != null) {
	            if (m_surface.getNumVertices() != m_domain.getNumVertices())
		            m_surface.setNumVertices(m_domain.getNumVertices());
			    m_surface.copyElementSet(m_domain);
	        }
	        if (getNumVertices() != m_domain.getNumVertices())
	             setNumVertices(m_domain.getNumVertices());
	        copyConnectivity(m_domain);
            // disable showAsNormalVariation() in case dim!=3
	        if (m_dimOfDomain != 3 || m_dimOfSurface !=1 || !m_domain.hasVertexNormals())
	            m_bShowAsNormalVariation = false;
	        return update(this);
	    }
        if (source == m_surface) { // if source=this surface. 
	        return update(this);
	    }
        if (source == m_scalingFactor) {
	        return update(this);
	    }
        if (source == m_offset) {
	        return update(this);
	    }
        return super.update(source);
        
    }

/**
* Returns the domain if any with updated vertices.
*/
    public PgElementSet getDomain()	{
	    if (m_domain == null) return null;
	    PdVector[] vs=m_domain.getVertices();
		int i,j;
	    for (i=0; i<m_numVertices; i++) 
	        for (j=0; j<m_dimOfDomain; j++)
		        vs[i].m_data[j]=m_vertex[i].m_data[j];
	    return m_domain;
    }

/**
* Returns the surface if any with updated vertices.
*/
    public PgElementSet getSurface() {
	    if (m_surface == null) return null;
	    PdVector[] vs=m_surface.getVertices();
		int i,j;
	    for (i=0; i<m_numVertices; i++) 
	        for (j=0; j<m_dimOfSurface; j++)
		        vs[i].m_data[j]=m_vertex[i].m_data[m_dimOfDomain+j];
	    return m_surface;
    }

/**
* Synchronizes PgSurfaceGraph (this) with its domain and its surface.
* If both arguments are null, domain and surface are detached.
* @param domain PgElementSet geometry with domain of z-function.
* @param surface PgElementSet geometry with values of z-function.
*/ 
    public void setSurfaces(PgElementSet domain, PgElementSet surface) {
        if (domain == null && surface == null) {
            if (m_domain != null) {
		        m_domain.removeUpdateListener(this);
                m_domain = null;
        	}
        	if (m_surface != null) {
		        m_surface.removeUpdateListener(this);
                m_surface = null;
        	}
            return;
        }
        if (domain.getDimOfVertices()+surface.getDimOfVertices() != m_dim) {
    	    PsDebug.warning("Sum of vertex dimension of domain and surface unequal to m_dim");
	        return;
        }
        if (domain.getNumVertices() != surface.getNumVertices()) {
        	PsDebug.warning("new domain and surface differ in number of vertices."+
		                        "\n\tdomain  = "+domain.getName()+
                		        " numVertices = "+domain.getNumVertices()+"\n"+
			                    "\tsurface = "+surface.getName()+
			                    " numVertices = "+surface.getNumVertices());
	        return;	      
        }
        m_domain = domain;
        if (!m_domain.hasUpdateListener(this))
            m_domain.addUpdateListener(this);
	    m_dimOfDomain = m_domain.getDimOfVertices(); 

        m_surface = surface;		    
        if (!m_surface.hasUpdateListener(this))
            m_surface.addUpdateListener(this);
	    m_dimOfSurface = m_surface.getDimOfVertices();
	    setNumVertices(m_domain.getNumVertices());
	    copyConnectivity(m_domain);
        // disable showAsNormalVariation() in case dim!=3
	    if (m_dimOfDomain != 3 || m_dimOfSurface!=1 || !m_domain.hasVertexNormals())
	        m_bShowAsNormalVariation = false;
    }

/**
* Returns flag if this graph is showing the domain displaced along its normals or
* simply merges domain and surface.
*/
    public boolean isShowingAsNormalVariation() {
	    return m_bShowAsNormalVariation;
    }

/**
* Set flag if this surface graph is showing the domain displaced along its normals or
* simply merges domain and surface. 
* This flag can only be set for dimDomain==3 ,dimSurface==1 and if the domain has
* vertex normals! Else it is disabled.
*/
    public void showAsNormalVariation(boolean bFlag) {
        m_bShowAsNormalVariation = bFlag;
        if (m_dimOfDomain != 3 || m_dimOfSurface!=1 || !m_domain.hasVertexNormals())
	        m_bShowAsNormalVariation = false;
    }

/**
* Returns true if vertex and element colors of this PgSurfaceGraph and its
* domain are synchronized. 
*/
    public boolean isEnabledSynchronization()	{
	    return m_bSynchronize;
    }

/**
* Set true if vertex and element colors of this PgSurfaceGraph and its
* domain are synchronized. 
*/
    public void setEnabledSynchronization(boolean bFlag) {
	m_bSynchronize = bFlag;
    }

/**
* return cartesian slider object for adjusting offset value.
*/
    public PuDouble getOffsetSlider()	{
        return m_offset;
    }   

/**
* Returns offset value added to scaled surface values before combining with
* domain values.
*/
    public double getOffset() {
        return m_offset.getValue();
    }

/**
* Sets offset value added to scaled surface values before combining with domain values.
*/
    public void setOffset(double offset) {
	    m_offset.setValue(offset);
    }

/**
* Return scaling factor multiplied to surface values before adding to domain
* values.
*/
    public double getScalingFactor() {
        return m_scalingFactor.getValue();
    }

/**
* Sets scaling factor multiplied to surface values before adding to
* domain values.
*/
    public void setScalingFactor(double factor) {
        m_scalingFactor.setValue(factor);
    }

/**
* Compute values m_surface from domain vertices with specified function.
* This method does not apply offset and scaling factor. 
* Therefore if these values change, this method does not have to be called.
* Only when new domain values come the surface has to be calculated. 
* To show this surface with the new domain, compute() must be called. 
* The update() method updates this surface graph if the domain changes.
*/
    public void compute(PuFunction func) {
        if (m_domain == null || m_surface == null) {
            PsDebug.warning("missing domain or surface");
        	return;
        }
        if (func == null)	{
        	PsDebug.warning("missing function");
        	return;
        }
        if (func.getNumFunctions() != m_dimOfSurface) {
	PsDebug.warning("wrong number of functions: "+func.getNumFunctions()
			+" != dimOfSurface = "+m_dimOfSurface);
        	return;
        }
        if (m_domain.getNumVertices() != m_surface.getNumVertices()) {
        	PsDebug.warning("domain and surface differ in numVertices."+
		        			"\n\tdomain  = "+m_domain.getName()+
			                " numVertices = "+m_domain.getNumVertices()+"\n"+
			                "\tsurface = "+m_surface.getName()+
			                " numVertices = "+m_surface.getNumVertices());
        	return;	      
        }
        PdVector[] x = m_domain.getVertices(); // domain vertices
        PdVector[] z = m_surface.getVertices();// surface vertices
        for (int i=0; i<m_numVertices; i++)		
            func.eval(z[i].m_data,x[i].m_data);
    }

/**
* Compute surface from domain taking current z-values and scaling values.
* Computes also vertex- and element-normals.
*/ 
    public void compute() {
        if (m_domain == null || m_surface == null)
        	return;
        if (m_domain.getNumVertices() != m_surface.getNumVertices()) {
        	PsDebug.warning("domain and surface differ in numVertices."+
		        			"\n\tdomain  = "+m_domain.getName()+
			                " numVertices = "+m_domain.getNumVertices()+"\n"+
			                "\tsurface = "+m_surface.getName()+
			                " numVertices = "+m_surface.getNumVertices());
       		return;
        }
        PdVector[] x = m_domain.getVertices(); // domain vertices
        PdVector[] z = m_surface.getVertices();// surface vertices
        PdVector[] n = null;  // normal
        if (m_domain.hasVertexNormals())
     	   n = m_domain.getVertexNormals();
        double scale  = m_scalingFactor.getValue();
    	double offset = m_offset.getValue();
		int i,j;
        for (i=0; i<m_numVertices; i++) {
            for (j=0; j<m_dimOfDomain; j++) {
                if (m_bShowAsNormalVariation)				
	    		    m_vertex[i].m_data[j] = x[i].m_data[j]+n[i].m_data[j]*(scale*z[i].m_data[0] + offset);
    	        else
                    m_vertex[i].m_data[j] = x[i].m_data[j];
            }
            for (j=0; j<m_dimOfSurface; j++)
                m_vertex[i].m_data[m_dimOfDomain+j] = scale*z[i].m_data[j]+offset;
        }
        makeVertexNormals();
        makeElementNormals();
    }

/**
* Set surface vertex number and value.
* This vertex has to be transferred to surface and vertex set of
* this PgSurfaceGraph.
*/
    public boolean setSurfaceVertex(int num, PdVector vert) {
	    int i;
        if (num < 0 || num > m_numVertices-1) {
            PsDebug.warning("index="+num+" out of range");
		    return false;
        }
        if (vert == null) {
            PsDebug.warning("missing argument");
    		return false;
        }
	    if (vert.getSize() != m_dimOfSurface) {
	        PsDebug.warning("vertex size does not match dimOfSurface.");
	        return false;
	    }
	    PdVector[] vs = m_surface.getVertices();
	    for (i=m_dimOfDomain; i<m_dim; i++) {
	        vs[num].m_data[i-m_dimOfDomain] = vert.m_data[i-m_dimOfDomain];
	        m_vertex[num].m_data[i]         = vert.m_data[i-m_dimOfDomain];
	    }
        return true;
    }
    static Class loadClass(String s) {
        try {
          return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
          throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
      }
}
