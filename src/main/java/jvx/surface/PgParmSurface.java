package jvx.surface;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdVector;

/** Parametric surface constructed from functions given in real domain.
  */
public class PgParmSurface extends PgElementSet
{	
	/**
	 * Instance Variables.
	 */   
	protected PgDomainDescr m_domainDescr;
	protected PuFunction	m_function;
	protected PgElementSet	m_surface;
	
	// Flag avoiding recursive updates.
	protected boolean 		m_bIsUpdateSender = false;

	/**
	 * Create an initial mesh consisted of zero vertices of given dimension.
	 */
	public PgParmSurface() {
		this( 3);
	}
	
	/**
	 * Create an initial mesh consisted of zero vertices of given dimension.
	 */
	public PgParmSurface( int a_dim) {
		super( a_dim );
		setTag(10);


		m_domainDescr = new PgDomainDescr( 2);
		m_domainDescr.setParent( this);
		m_domainDescr.setName( PsConfig.getMessage(15030));
		m_domainDescr.setMaxSize( -10, -10, 10, 10);
		m_domainDescr.setSize( -5, -5, 5, 5);
		m_domainDescr.setDiscr( 20, 20);
		m_function = new PuFunction( 2, a_dim);
		m_function.setParent( this);
		m_function.setName( PsConfig.getMessage(15044));
		m_function.setExpression( 0, "u");
		m_function.setExpression( 1, "v");
		m_function.setExpression( 2, "sin(u)*cos(v)");
		if(getClass() == PgParmSurface.class) init();
	}

	/**
	 * Initialize all variables to defaults.
	 */
	public void init() {
		super.init();
		m_domainDescr.init();
		m_function.init();
	}

	/**
	 * Constructs a new object which has to be copied with copy() later.
	 * Keeps reference to original in clone if client needed the same clone.
	 * For a cloned object all internal references have to be cloned too.
	 */
	public Object clone() {
		PgParmSurface geom;
		geom = (PgParmSurface)super.clone();
		if(geom == null)
			return null;
		geom.m_domainDescr = (PgDomainDescr)m_domainDescr.clone();
		geom.m_domainDescr.addUpdateListener( geom);
		geom.m_function    = (PuFunction)m_function.clone();
		geom.m_function.setParent( geom);
		return geom;
	}

	/**
	 * Copies lightweight values directly, but clones heavyweight components.
	 * Requires local update listener to notice update events from components.
	 */
	public void copy(PsObject o) {
		super.copy(o);
		if(!(o instanceof PgParmSurface))
			return;
		PgParmSurface geom = (PgParmSurface)o;
		m_domainDescr.copy( geom.m_domainDescr);
		m_function.   copy( geom.m_function);
	}

	/**
	 * Converts this object into a string.
	 * May include the string description of all inherited classes.
	 * Uses toString() of all member variables to get its string description.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer( "");
		str.append( super.toString());
		str.append( "\t ******* PgParmSurface *********\n");
		str.append( m_domainDescr.toString());
		str.append( m_function.   toString());
		return str.toString();
   }

/**
  * Updates data structure.
  */
	public boolean update( Object event) {
		// Flag is set, if this is updating another object.
		if( m_bIsUpdateSender)
			return true;

		if( event == null) {
			return super.update( null);

		} else if( (event == this) || (event == getInfoPanel())) {
			// Update of this geometry was requested.
			// This update adjusts geometry according to changes done in widgets.
			compute();

			// Set update mode to avoid cross recursive updates of widgets.
			m_bIsUpdateSender = true;
			m_domainDescr.updatePanels( m_domainDescr);
			m_function.   updatePanels( m_function);
			m_bIsUpdateSender = false;

			// continue the update chain for other objects registered in updateEvent-list.
			return super.update( event);

		} else if (event == m_domainDescr) {
			// Update requested from domainDescription. Recompute geometry.
			return  update( this);

		} else if (event == m_function) {
			// Update requested from function. Recompute geometry.
			return  update( this);

		} else {
			return super.update( event);
		}
	}

	/**
	 * Returns embedded Domain.
	 */
	 public PgDomainDescr getDomainDescr() {
		return m_domainDescr;
	}

	/**
	 * Copies given domain description into embedded domain.
	 */
	 public boolean setDomainDescr( PgDomainDescr domainDescr) {
		if( domainDescr == null) {
			PsDebug.warning( "missing domainDescr.");
			return false;
		}
		m_domainDescr.copy( domainDescr);
		return true;
	}

	/**
	 * Returns embedded Function.
	 */
	 public PuFunction getFunctionExpr() {
		return m_function;
	}

	/**
	 * Copies given function into embedded function.
	 */
	 public boolean setFunctionExpr( PuFunction function) {
		if( function == null) {
			PsDebug.warning( "missing function.");
			return false;
		}
		if( function.getNumFunctions() != getDimOfVertices()) {
			PsDebug.warning( "number of functions differs from dimension of vertices.");
			return false;
		}
		m_function.copy( function);
		return true;
	}

	/**
	 * Returns embedded Domain.
	 */
	 public PgDomainDescr getDomain() {
		return m_domainDescr;
	}

	/** Set domain, delete if parameter is null. */
	public boolean setDomain( PgDomainDescr domain) {
		if( domain == null) {
			if( m_domainDescr != null) {
				m_domainDescr.removeUpdateListener( this);
				m_domainDescr = null;
			}
			return false;
		}
		if( m_domainDescr != null)
			m_domainDescr.removeUpdateListener( this);
		m_domainDescr = domain;
		m_domainDescr.addUpdateListener( this);
		return true;
	}

	/**
	 * Returns embedded Function.
	 */
	 public PuFunction getFunction() {
		return m_function;
	}

	/** Set function, delete if parameter is null. */
	public boolean setFunction( PuFunction function) {
		if( function == null) {
			if( m_function != null) {
				m_function.removeUpdateListener( this);
				m_function = null;
			}
			return false;
		}
		if( function.getNumFunctions() != getDimOfVertices()) {
			PsDebug.warning( "number of functions different than dimension of vertices.");
			return false;
		}
		if( m_function != null)
			m_function.removeUpdateListener( this);
		m_function = function;
		m_function.addUpdateListener( this);
		return true;
	}

	/**
	 * Sets embedded Surface.
	 */
	 public boolean setSurface( PgElementSet surface) {
		if( surface == null) {
			PsDebug.warning( "missing surface");
			return false;
		}
		m_surface = surface;
		return true;
	}

	/**
	 * Computes the surface from domain and function.
	 */
	 public void compute() {
		int angRes = m_domainDescr.getNumULines();
		int horRes = m_domainDescr.getNumVLines();

		// Create new vertices.
		setNumVertices( angRes*horRes);
		double[] point = new double[ 2];
		PdVector newVect  = new PdVector( m_dim);
		int indexV = 0;

		// make vertex set
		for( int i=0; i<angRes; i++) {
			for( int j=0; j<horRes; j++){
				m_domainDescr.eval( point, i, j);
				m_function.eval( newVect.m_data, point);
				setVertex( indexV, newVect);
				indexV ++;
			}
		}

		// make quad connectivity
		setDimOfElements( 4);
		makeQuadrConn( angRes, horRes);
		makeQuadrBnd( angRes, horRes);

		// compute surface normals and vertex normals.
		makeElementNormals();
		makeVertexNormals();
		if(hasVertexTextures())
			makeVertexTextureFromUV();

		// Update embedded surface.
		if( m_surface != null) m_surface.copy( this);
	}

	/**
	 * Computes the surface.
	 */
	 public boolean computeSurface() {
		compute();
		return true;
	}

	/** Set Texture coords. */
public boolean makeVertexTextureFromUV() {
		if( m_numVertices == 0) return true;
		if( m_domainDescr == null) return true;
		return makeVertexTextureFromUV(m_domainDescr.getNumULines(), m_domainDescr.getNumVLines(), 0);
}
}
