package jvx.geom;

import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;

/**
 * This class stores points on a geometry as associated barycentric vectors
 * and an element number.
 */
public class PgPointSetOnPolygon extends PgPointSet {
        
    /**
    * Parent polygon on which the points lie.
    */
    protected PgPolygon m_geom;
    
    /**
    * Size of the barycentric vectors on edges of the polygon.
    */
    protected final static int m_dimOfBary = 2;
    
    /**
    * Barycentric vectors of points.
    */
    protected PdBary[] m_vertexBary;

    public void init() {
	super.init();
    }

    /**
    * Constructor of a point set on a parent polygon.
    */
    public PgPointSetOnPolygon(PgPolygon parent) {

	super(parent.getDimOfVertices());

	m_geom = parent;
	m_vertexBary = new PdBary[0];
	if (getClass()==jvx.geom.PgPointSetOnPolygon.class)
	   init();
    }
    
    /**
    * Get parent geometry.
    */
    public PgPolygon getGeometry() {
    	return m_geom;
    }
    
    /**
    * Set a new parent on which the point set lies.
    */
    public void setGeometry(PgPolygon geom) {
    	m_geom = geom;
    }
    
    /**
    * Make a clone of the point set.
    */
    public Object clone() {
    	PgPointSetOnPolygon geom = (PgPointSetOnPolygon)super.clone();
	if (geom == null)
		return null;
	if (m_geom != null) {
		geom.setGeometry(m_geom);
	}
	if (m_vertexBary != null)
	    geom.m_vertexBary = (PdBary[])P_Vector.clone(m_vertexBary);
    	return geom;
    }
    
    /**
    * Copy point set from other geometry.
    */
    public void copy(PsObject object) {
    	super.copy(object);
		if (object == null) 
			return;
		if (!(object instanceof PgPointSetOnPolygon)) 
			return;
		PgPointSetOnPolygon geom = (PgPointSetOnPolygon)object;
	    PdBary.copy(m_vertexBary, 0, geom.getVertexBary(), 0, super.m_numVertices);
    }
    
    /**
    * Merge a point set to itself.
    */
    public boolean merge(PgGeometryIf geom) {
        int num = getNumVertices();
		if (!super.merge(geom))
		    return false;     
		if (!(geom instanceof PgPointSetOnPolygon)) 
			return false;
		PgPointSetOnPolygon part = (PgPointSetOnPolygon)geom;
		if (part.m_geom != m_geom)
		    return false;
		
		int ni = part.getNumVertices();
			PdBary.copy(m_vertexBary, num, part.m_vertexBary, 0, ni);
		return true;
	}
	
    /**
    * Blend the point set.
    */
    public boolean blend(double w1, PgGeometry geom1, double w2, PgGeometry geom2) {

        if (!super.blend(w1, geom1, w2, geom2))
            return false;

		if (!(geom1 instanceof PgPointSetOnPolygon) ||
		    !(geom2 instanceof PgPointSetOnPolygon)) {
			return false;
	    }
		
		PgPointSetOnPolygon g1 = (PgPointSetOnPolygon)geom1;
		PgPointSetOnPolygon g2 = (PgPointSetOnPolygon)geom2;
		int i, n = g1.getNumVertices();
		for (i = 0; i < n; i++) {
			m_vertexBary[i].blend(w1, g1.m_vertexBary[i], w2, g2.m_vertexBary[i]);
		}
		return true;
	}

    /**
    * Set the maximum number of vertices.
    */
    public void setMaxNumVertices(int maxNumVertices) {
        if (super.m_maxNumVertices == maxNumVertices)
            return;
        super.setMaxNumVertices(maxNumVertices);
	    if (isEnabledInstanceSharing())
	     	return;           
	    
	    m_vertexBary=PdBary.realloc(
	                    m_vertexBary,maxNumVertices,m_dimOfBary);
    }


    /**
    * Get the vertex barycentric data.
    * Note: Local pointer is returned.
    */
    public PdBary[] getVertexBary() {
    	return m_vertexBary;
    }

    /**
    * Set the vertex barycentric vectors.
    * Note: Data is copied to local arrays from the given array.
    */
    public void setVertexBary(PdBary[] vertexBary) 
    {
        // nothing to set.
        if ((vertexBary == null || vertexBary.length == 0)
         && super.m_numVertices == 0)
            return;
        // catch wrong lengths.
        if ((vertexBary == null || vertexBary.length == 0)
         && super.m_numVertices != 0) {			
			PsDebug.warning("void length of argument vertexBary array");    
            return;
		}
        if (vertexBary != null) {
            if (vertexBary.length == 0
             || vertexBary.length < super.m_numVertices) {
                 PsDebug.warning("void length of argument vertexBary array");
                 return;         
            }
        }
    	// Catch wrong dimensions, compare with first point.
        if (vertexBary[0] == null 
         || (!(m_geom == null) &&
              (vertexBary[0].getSize() != m_dimOfBary))) {
             PsDebug.warning("wrong dimension at least of first argument vertexBary.");
             return;           
        }   

        if (isEnabledInstanceSharing()) {
			m_vertexBary = vertexBary;
		}
		else {
    		PdBary.copy(m_vertexBary, 0, vertexBary, 0, super.m_numVertices);
    	}
    }
    
    /**
    * Get the vertex barycentric data.
    */ 
    public PdBary getVertexBary(int i) 
    {
        if ((i<0)||(i>=super.m_numVertices)) {
            PsDebug.warning("Vertex index out of bounds: "+i+".");
            return null;
        }
		return m_vertexBary[i];
    }

    /**
    * Get the vertexElemInd data.
    */ 
    public int getVertexElemInd(int i) 
    {
        if ((i<0)||(i>=super.m_numVertices)) {
            PsDebug.warning("Vertex index out of bounds: "+i+".");
            return -1;
        }
        return m_vertexBary[i].m_elementInd;
    }

    /**
    * Set the vertex barycentric vectors element  and index.
    */
    public void setVertexBary(int vertexInd, int edgeNumber, PdBary bary) {
                
        if (bary == null) {
            PsDebug.warning("Missing bary vector.");        
            return;
        }
        if ((vertexInd<0)||(vertexInd>=super.m_numVertices)) {
            PsDebug.warning("Vertex index out of bounds: "+vertexInd+".");            
            return;
        }
        if (edgeNumber < 0 || (m_geom != null && edgeNumber >= m_geom.getNumEdges())) {
            PsDebug.warning("Element index out of bounds: "+edgeNumber+".");            
            return;            
        }
        if (m_geom != null) {
            PdVector el = m_geom.getVertex(edgeNumber);
            PdVector el2 = m_geom.getVertex(edgeNumber+1);
        	 bary.getVertex( m_vertex[vertexInd],
        	  	el, el2 );
        }
        m_vertexBary[vertexInd].copy(bary);
        m_vertexBary[vertexInd].setElementInd(edgeNumber);
    }
    
    /**
    * Set a vertex from its barycentric vector, using the edge index
    * stored in the vector.
    */
    public void setVertexBary(int i, PdBary bary) {
        if (bary == null) {
            PsDebug.warning("Missing bary vector.");        
            return;
        }        
        setVertexBary(i, bary.getElementInd(), bary);
    }

    /**
    * Compute all vertex point-coordinates from the given barycentric coordinates.
    */
    public void computeVertices() {
        if (m_geom == null) {
            PsDebug.warning("Missing surface.");      
            return;
        }
        if (super.m_numVertices == 0)
            return;
        int s0, i;
        for (i = 0; i < super.m_numVertices; i++) {
            s0 = m_vertexBary[i].getElementInd();
            if (s0 == -1) {
                PsDebug.warning("Missing element index in vertexBary["+i+"]");              
                return;
            }
            PdVector el = m_geom.getVertex(s0);
            PdVector el2 = m_geom.getVertex(s0+1);
        	 m_vertexBary[i].getVertex( m_vertex[i], el,el2 );
        }
    }
}
