package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdBary;
import jv.vecmath.PiVector;

/**
* Polygon set specialized for data on triangulations.
* Replaces the dim of elements with the triangulation.
*/
public class PgPolygonSetOnElementSet extends PgPolygonSet {
	
// Protected variables
	protected PgElementSet m_geom;				// Geometry underlying polygon.
	protected static final int m_dimOfElements = 3;						// Dimension of triangulation.
	protected PdBary[] m_vertexBary;			// Barycentric representation of polygon vertices.

	/**
	* Constructs an empty set of arbitrary dim points.
	* @param triang connectivity information.
	*/
	public PgPolygonSetOnElementSet(PgElementSet triang) {
		this(triang, ((PgGeometry)triang).getDimOfVertices());
	}

	/**
	* Allocate PgPointSet with vertices of given dimension.
	*/
	public PgPolygonSetOnElementSet(PgElementSet triang, int dimOfVertices) { 
		super(dimOfVertices);
		m_geom			= triang;
        m_vertexBary	= new PdBary[0];
        
        // Check if we can call init. Necessary to make sure that we do not call an
        // init method of an inherited class before the init method of the parent.
        if (this.getClass() == PgPolygonSetOnElementSet.class) {
        	init();
        }
	}
	
	/** 
	* Initialize GeomData
	*/
	public void init() {
		super.init();
	}

	/**
	* Return PgGeometryIf this object queries from.
	*/
	public PgElementSet getGeometry() {
		return m_geom;
	}
	
	/**
	* Set PgElementSet onto which this polygon set is mapped.
	*/
	public void setGeometry(PgElementSet geom) {
		// Check if geom is triangulated.
		if (geom.getDimOfElements() != m_dimOfElements) {
			PsDebug.warning("Geometry is not triangulated.");
			return;
		}
		m_geom = geom;
	}

	/** 
	* Clone GeomData.
	* @return copy of GeomData.
	*/
	public Object clone() {
		PgPolygonSetOnElementSet pset = (PgPolygonSetOnElementSet)super.clone();
		if (pset == null) {
			return null;
		}
		if (m_geom != null) {
			pset.setGeometry(m_geom);
		}
		if (m_vertexBary != null) {
			pset.m_vertexBary = (PdBary[])P_Vector.clone(m_vertexBary);
		} 
		return pset;
	}

	/**
	* Deep copy of all data entries.
	* @param src data object to be copied.
	*/
	public void copy(PsObject src) {
		super.copy(src);
		if (src==null) return;
		if (!(src instanceof PgPolygonSetOnElementSet)) return;
		PgPolygonSetOnElementSet pset = (PgPolygonSetOnElementSet)src;
		PdBary.copy(m_vertexBary, 0, pset.m_vertexBary, 0, m_numVertices);
	}

	/**
	* Merge with src data.
	*/
	public boolean	merge(PgGeometryIf src) {
		int offset				= getNumVertices();
		if (!super.merge(src)) {
			return false;
		}
		if (!(src instanceof PgPolygonSetOnElementSet)) {
			return false;
		}
		PgPolygonSetOnElementSet pset = (PgPolygonSetOnElementSet)src;
		if (pset.m_geom != m_geom) {
			return false;
		}
		int numVertices			= pset.getNumVertices();
		PdBary.copy(m_vertexBary, offset, pset.m_vertexBary, 0, numVertices);
		return true;
	}

	/**
	* Linearly blend this time dependent geometry from src0 and src1.
	* @param alpha0, alpha1 blend weights of src0 and src1.
	* @param src0, src1 source shapes.
	*/ 
	public boolean blend(double alpha0, PgGeometry src0, double alpha1, PgGeometry src1) {
		if (!super.blend(alpha0, src0, alpha1, src1)) {
			return false;
		}
		if (!(src0 instanceof PgPolygonSetOnElementSet) || !(src1 instanceof PgPolygonSetOnElementSet)) {
			return false;
		}
		PgPolygonSetOnElementSet pset0 = (PgPolygonSetOnElementSet)src0;
		PgPolygonSetOnElementSet pset1 = (PgPolygonSetOnElementSet)src1;
        		
		int numVertices = getNumVertices();
		for (int i=0; i<numVertices; i++)  {
			m_vertexBary[i].blend(alpha0, pset0.m_vertexBary[i], alpha1, pset1.m_vertexBary[i]);
		}
		return true;
	}

	/**
	* Set maximal number of allowed Vertices.
	* @param maxNumVertices new maximal number of vertices.
	**/
	public void setMaxNumVertices(int maxNumVertices) {
		if (m_maxNumVertices==maxNumVertices)		return;

		// If data is shared cannot reallocate internal storage however.
		if (isEnabledInstanceSharing())	{
			m_maxNumVertices	= maxNumVertices;
			return;
		}	
		super.setMaxNumVertices(maxNumVertices);
		m_vertexBary = PdBary.realloc(m_vertexBary, maxNumVertices, m_dimOfElements);
	}

	/** 
	* Return all barycentric coordinates defining some parameterization on
	* this polygon.
	* @return array of barycentric coordinates describing positions of polygon vertices.
	*/				
	public PdBary[] getVertexBary() {
		return m_vertexBary;
	}
	
	/**
	* Return barycentric coordinate at vertex i defining some parameterization on
	* this polygon.
	*/
	public PdBary getVertexBary(int index) {
		if (index < 0 || index >= m_numVertices) {
			PsDebug.warning("Vertex index out of bounds: "+index+".");
			return null;
		}
		return m_vertexBary[index];
	}

	/**
	* Return index of element vertex i lives on.
	*/
	public int getVertexElemInd(int index) {
		if (index < 0 || index >= m_numVertices) {
			PsDebug.warning("Vertex index out of bounds: "+index+".");
			return -1;
		}
		return m_vertexBary[index].m_elementInd;
	}
	
	/**
	* Set match between polygon vertex i and barycentric coordinate
	*/	
	public void setVertexBary(int index, int elementInd, PdBary vertexBary) {
		if (vertexBary == null) {
			PsDebug.warning("Missing bary vector.");
			return;
		}
		if (index < 0 || index >= m_numVertices) {
			PsDebug.warning("Vertex index out of bounds: "+index+".");
			return;
		}
		if (elementInd < 0 || (m_geom!=null && elementInd >= m_geom.getNumElements())) {
			PsDebug.warning("Element index out of bounds: "+elementInd+".");
			return;
		}
		
		// If geometry is known, compute vertex.
		if (m_geom!=null) {
			PiVector elem = m_geom.getElement(elementInd);
			vertexBary.getVertex(m_vertex[index], m_geom.getVertex(elem.m_data[0]),
													  m_geom.getVertex(elem.m_data[1]),
													  m_geom.getVertex(elem.m_data[2]));
		}
		
		// Set barycentric coordinate
		m_vertexBary[index].copy(vertexBary);
		m_vertexBary[index].setElementInd(elementInd);
	}
	
	/**
	* Set match between polygon vertex i and barycentric coordinate
	*/	
	public void setVertexBary(int index, PdBary vertexBary) {
		if (vertexBary == null) {
			PsDebug.warning("Missing bary vector.");
			return;
		}
		setVertexBary(index, vertexBary.getElementInd(), vertexBary);
	}

	/** 
	* Compute vertices from external barycentric coordinates describing some parameterization on this polygon.
	*/
	public void computeVertices() {
		if (m_geom == null) {
			PsDebug.warning("Missing surface.");
			return;
		}
		if (m_numVertices == 0) {
			return;
		}	
		for (int i=0; i<m_numVertices; i++) {
			int elementInd = m_vertexBary[i].getElementInd();
			if (elementInd == -1) {
				PsDebug.warning("Missing element index in vertexBary["+i+"]");
				return;
			}
			PiVector elem = m_geom.getElement(elementInd);
			m_vertexBary[i].getVertex(	m_vertex[i], m_geom.getVertex(elem.m_data[0]), 
													 m_geom.getVertex(elem.m_data[1]), 
													 m_geom.getVertex(elem.m_data[2]));
		}
	}

	/**
	* Append polygon pol to the polygon set.
	* @param pol polygon to be appended.
	* @return index of appended polygon in polygon set.
	*/
	public int addPolygonBary(PgPolygonOnElementSet pol) {
		if (pol == null) {
			PsDebug.warning("polygon is null");
			return -1;
		}
		if (m_geom != pol.getGeometry()) {
			PsDebug.warning("Polygon live on a different element set.");
			return -1;
		}	
		int offset = m_numVertices;
		merge(PgPolygonSet.convert(pol));
		
		// Replace vertices by barycentric coordinates.
		PdBary.copy(m_vertexBary, offset, pol.getVertexBary(), 0, pol.getNumVertices());
		return m_numPolygons-1;
	}

	
	/**
	* Remove all vertices which are not used by any polygon.
	* @return true.
	*/
	public boolean removeUnusedVertices() {
		// Find out which vertices are used (1)
		int used			= 1;
		int unused			= -1;
		PiVector indices 	= new PiVector(m_numVertices);
		indices.setConstant(unused);
		int[] newIndex =  indices.m_data;
		for (int i=0; i<m_numPolygons; i++) {
			for (int j=0; j<m_polygon[i].m_data.length; j++){
				newIndex[m_polygon[i].m_data[j]] = used;
			}
		}

		// Change vertices list update newIndex starting with 0
		int newNumVertices = 0;
		for (int i=0; i<m_numVertices; i++) {
			if (newIndex[i] == used) {
				newIndex[i] = newNumVertices++;
			}
		}
		
		if (newNumVertices == m_numVertices) {
			return true;
		}

		// Change vertex data.
		for (int i=0; i<m_numVertices; i++) {
			if ((newIndex[i] != unused) && (newIndex[i] < i)) {
				m_vertex[newIndex[i]] = m_vertex[i];
			}
		}
		// Change polygon data.
		for (int i=0; i<m_numPolygons; i++) {
			for (int j=0; j<m_polygon[i].m_data.length; j++){
				m_polygon[i].m_data[j] = newIndex[m_polygon[i].m_data[j]];
			}
		}
		// Change normals.
		if (m_vertexNormal != null) {
			for (int i=0; i<m_numVertices; i++) {
				if ((newIndex[i] != unused) && (newIndex[i] < i)) {
					m_vertexNormal[newIndex[i]] = m_vertexNormal[i];
				}
			}
		}
		// Change colors.
		if (m_vertexColor != null) {
			for (int i=0; i<m_numVertices; i++) {
				if ((newIndex[i] != unused) && (newIndex[i] < i)) {
					m_vertexColor[newIndex[i]] = m_vertexColor[i];
				}
			}
		}
		// Change old vector fields.
		int size = getNumVectorFields();
		for (int i=0; i<size; i++) {
			PgVectorField vec = getVectorField(i);
			if (vec.getBasedOn() != 1) {
				for (int j=0; j<m_numVertices; j++) {
					if ((newIndex[j] != unused) && (newIndex[j] < j)) {
						vec.setVector(newIndex[j], vec.getVector(j));
					}
				}
				vec.setNumVectors(newNumVertices);
			}
		}
		// Change vertexBary.
		if (m_vertexBary != null) {
			for (int i=0; i<m_numVertices; i++) {
				if ((newIndex[i] != unused) && (newIndex[i] < i)) {
					m_vertexBary[newIndex[i]] = m_vertexBary[i];
				}
			}
		}

		// Reset remaining clean properties.
		setNumVertices(newNumVertices);
		setMaxNumVertices(newNumVertices);

		return true;
	}
}
