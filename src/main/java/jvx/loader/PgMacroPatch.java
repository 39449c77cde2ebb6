package jvx.loader;

import java.util.BitSet;

import jv.geom.PgBndConstraint;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
 * A simple class for a macro patch with given vertex coordinates and
 * indices of the macro patch into the vertex coordinate list, together
 * with shape parameters of its boundary edges.
 */
public class PgMacroPatch extends PsObject {
//---------------------------------------------------------------------
// fields
//---------------------------------------------------------------------
	/** 
	 * Array defining indices of types of vertices.
	 */
	protected PiVector[]		m_vertexType;
	
	/** 
	 * Vertex coordinate field.
	 */
	protected PdVector[]		m_vertex;
	
	/** 
	 * Index field into vertices.
	 */
	protected PiVector			m_element;
	
	/** 
	 * BitSet for definition of shape of each edge of patch.
	 */
	protected BitSet[]	        m_bndShapeBits;
						
	/** 
	 * Definition of shape of each edge of patch by indices into vertices.
	 */
	protected PiVector[]		m_bndShape;
	
	/** 
	 * Dimension of vertices.
	 */
	protected int 				m_dim;
	
	/** 
	 * Type of patch boundary.
	 */
	protected int 				m_bndType;
	
	/** 
	 * Orienation of patch, 0 means flat.
	 */
	protected int 				m_orientation;
	
	/** 
	 * Number of sample lines in first parameter direction.
	 */
	protected int      			m_numULines;
	
	/** 
	 * Number of sample lines in 2nd parameter direction.
	 */
	protected int				m_numVLines;
	
	/** 
	 * First parameter subdivision depth from original subdivision surface.
 	 */
	protected int      m_numUSubs;

	/** 
	 * Second parameter subdivision depth from original subdivision surface.
 	 */
	protected int      m_numVSubs;


//---------------------------------------------------------------------
// constructors and init & clear
//---------------------------------------------------------------------
	/**
	 * Constructor, set dimension.
	 */
	public PgMacroPatch(int dim) {
		m_dim = dim;
		// If class is derived somewhere then we should not automatically 
		// initiate in super constructor since array size determination 
		// may involve non-initialized member fields.
		if (getClass() == PgMacroPatch.class) init();
	}

	/**
	 * Initialize macro patch.<BR>
	 */
	public void init() {
		super.init();
		m_orientation= 0;
		m_vertexType = null;
		m_vertex = null;
		m_element= new PiVector();
		m_bndShapeBits= null;
		m_bndShape= null;
	}

//---------------------------------------------------------------------
// accessors
//---------------------------------------------------------------------
	/**
	 * Get space dimension of vertices.<BR>
 	 * Note: allows also for d-1-dimensional element in d dimensional point 
 	 * set.<BR>
 	 */
	public int getDimVertices() {
		return m_dim;
	}


	/**
	 * Get number of vertices in element.<BR>
 	 */
	public int getNumVertices() {
		return m_element.getSize();
	}


	/**
	 * Set number of vertices in element.<BR>
	 * Note: for triangles and 4 corner parameter patches this is always 3 or 4.<BR>
 	 */
	public void setNumVertices(int n) {
		m_element.setSize(n);
		m_bndShapeBits= new BitSet[n];
		for(int i=0; i<n; i++) {
			m_bndShapeBits[i]= new BitSet(32);
		}
		m_bndShape= PiVector.realloc(m_bndShape, n, 3);
	}

	
	/**
	 * Get boundary type of element.<BR>
 	 */
	public int getBndType() {
		return m_bndType;
	}

	
	/**
	 * Set boundary type.<BR>
 	 */
	public void setBndType(int val) {
		m_bndType= val;
	}


	/** 
	 * Get orientation of patch, positive values indicate outward 
	 * normal direction, zero indicates that it is a planar patch.<BR> 
	 */
	public int getOrientation() {
		return m_orientation;
	}


	/** 
	 * Set orientation of macro patch.<BR>
	 */
	public void setOrientation(int val) {
		m_orientation = val;
	}	


	/** 
	 * Set vertex types.<BR>
	 */
	public void setVertexType(PiVector[] val) {
		m_vertexType = val;
	}


	/** 
	 * Set vertex positions.<BR>
	 */
	public void setVertex(PdVector[] val) {
		m_vertex = val;
	}


//---------------------------------------------------------------------
// public methods
//---------------------------------------------------------------------
	/**
	 * Build polygon of index 'is' (according to number in patch)<BR>
	 * A new polygon is allocated if 'polygon' is null.<BR>
	 * Return the given polygon unchanged if index is out of range.
 	 */
	public PgPolygon makePolygon(PgPolygon polygon, int is) { 	
		//check input
		if((is<0) || (getNumVertices()<=is)) {
			PsDebug.warning("polygon index="+is+" out of range");
			return polygon;
		}
		// init
		PdVector vec0, vec1;
		int n, j, numVertices;
		PdVector[] vertices;
	
		numVertices= m_element.getSize();
	
		//allocate polygon
		if(numVertices==4 && ((is%2)==1))n= m_numVLines;
		else						n= m_numULines;
		
		if(polygon == null)	polygon = new PgPolygon(m_dim);
		polygon.setNumVertices(n);
		vertices= ((PgPointSet)polygon).getVertices();

		//evaluate polygon
		vec0= m_vertex[m_element.m_data[is]];
		vec1= m_vertex[m_element.m_data[(is+1)%numVertices]];

		if(m_bndShapeBits[is].get(7)) {
			for(j= 0; j<n; j++) {
				double blend= j/((double)(n-1));
				vertices[j].blend((1.0-blend), vec0, blend, vec1);
			}
		} else if(m_bndShapeBits[is].get(8)){
			PdVector center= m_vertex[m_bndShape[is].m_data[1]];
			PdVector dir= m_vertex[m_bndShape[is].m_data[2]];
			for(j= 0; j<n; j++) {
				double blend= j/((double)(n-1));
				PuVectorGeom.evalCircle(vertices[j], center, dir, vec0, vec1, blend);
			}
		} else if(m_bndShapeBits[is].get(9)){
			PdVector center= m_vertex[m_bndShape[is].m_data[1]];
			PdVector dir= m_vertex[m_bndShape[is].m_data[2]];
			for(j= 0; j<n; j++) {
				double blend= j/((double)(n-1));
				PuVectorGeom.evalHelix(vertices[j], center, dir, vec0, vec1, blend);
			}
		} else if(m_bndShapeBits[is].get(10)){
			PsDebug.warning("evalSpline not yet written, use line instead");
		} else {
			PsDebug.warning("unrecognized edge type");
		}
		return polygon;
}


	/**
	 * Calculate constraint of boundary index 'ib' (according to number in patch)<BR>
 	 */
	public PgBndConstraint makeBndConstraint(PgBndConstraint bnd, int ib) {
		//check input
		if((ib<0) || (getNumVertices()<=ib)) {
			PsDebug.warning("BndConstraint index="+ib+" out of range");
			return bnd;
		}
			
		// init
		int numVertices= m_element.getSize();
		if(bnd == null)	bnd= new PgBndConstraint(m_dim);
		
		// init
		bnd.m_start= m_vertex[m_element.m_data[ib]];
		bnd.m_end= m_vertex[m_element.m_data[(ib+1)%numVertices]];
		bnd.setShape(m_bndShapeBits[ib]);
		bnd.m_vec1= m_vertex[m_bndShape[ib].m_data[1]];
		bnd.m_vec2= m_vertex[m_bndShape[ib].m_data[2]];
		
		// directions
		if(bnd.m_startDir == null)	bnd.m_startDir= new PdVector(m_dim);
		bnd.m_startDir.setConstant(0.0);
		if(bnd.m_endDir == null)  	bnd.m_endDir= new PdVector(m_dim);
		bnd.m_endDir.setConstant(0.0);
							
		// determine rest depending on type
		if(m_bndShapeBits[ib].get(4)) {	// vertex
			bnd.m_dir= PdVector.subNew(bnd.m_end, bnd.m_start);
			bnd.m_dir.normalize();
		} else if(m_bndShapeBits[ib].get(5)) {	// dirvertex
			bnd.m_dir= PdVector.copyNew(m_vertex[m_bndShape[ib].m_data[2]]);
			bnd.m_dir.normalize();
	
			// start direction (cross product of dirvertices)
			if(m_bndShapeBits[(ib-1+numVertices)%numVertices].get(5)) {
				PdVector vec= m_vertex[m_bndShape[(ib-1+numVertices)%numVertices].m_data[2]];
				bnd.m_startDir= PdVector.crossNew(bnd.m_dir, vec);
				bnd.m_startDir.normalize();
			}
	
			// end direction (cross product of dirvertices)
			if(m_bndShapeBits[(ib+1)%numVertices].get(5)) {
				PdVector vec= m_vertex[m_bndShape[(ib+1)%numVertices].m_data[2]];
				bnd.m_endDir= PdVector.crossNew(bnd.m_dir, vec);
				bnd.m_endDir.normalize();
			}
		} else if(m_bndShapeBits[ib].get(11)) {  // line
		} else if(m_bndShapeBits[ib].get(12)) {  // arc
		} else if(m_bndShapeBits[ib].get(3)) {
			bnd.m_dir= new PdVector(m_dim);
			bnd.m_dir.setConstant(0.0);
		} else {
			PsDebug.warning("unrecognized edge type");
			bnd.m_dir.setConstant(0.0);
		}
		return bnd;
	}


	/**
	 * Build element set from the boundary curves of the patch.<BR>
	 * A new element set is allocated if 'eset' is null.<BR>
	 * Only patches with 3 or 4 vertices are supported.
 	 */
	public PgElementSet buildElementSet(PgElementSet eset) {
		// init
		if(eset == null)eset= new PgElementSet(m_dim);
		int i;
		int nv = getNumVertices();
		
		PgPolygon[] polygon= new PgPolygon[nv];
		for(i=0; i<nv; i++) {
			polygon[i]= new PgPolygon(m_dim);
			polygon[i]= makePolygon(polygon[i], i);
		}
		PgBndConstraint[] bndConstraint= new PgBndConstraint[nv];
		for(i=0; i<nv; i++) {
			bndConstraint[i]= new PgBndConstraint(m_dim);
				bndConstraint[i]= makeBndConstraint(bndConstraint[i], i);
		}
	
		// depending on number of corner points call build function
		// case split into different macropatches
		switch( nv ) {
		case 3:
			eset.buildTriangleFromCurve(polygon, bndConstraint);
			break;
		case 4:
			eset.buildQuadrFromCurve(polygon, bndConstraint);
			break;
		default:
			PsDebug.warning("not supported, number of vertices = "+String.valueOf(nv));
		}
		return eset;
	}



}
