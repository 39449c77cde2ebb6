/*
 * Refines a polygonal element set by one step of a sqrt(2)-style scheme: every old element gets
 * one new vertex, and every old edge becomes a new element joining the new vertices on its two
 * sides. refineQuadSqrt2 first counts the new elements and resizes vertex, element and
 * vector-field storage. It then makes the new vertices and elements in one pass over the old
 * elements while summing each old vertex's edge neighbours. Last it installs the elements,
 * rebuilds adjacency and optionally moves the old vertices towards those sums. The other methods
 * log an operation code and delegate.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * A workshop whose instance methods treat the inherited m_geom as a PgElementSet, append a code to
 * m_refineSequence and then call the matching static method.
 */
public class PwRefineElementSet extends PjWorkshop{
	
	/**
	 * Holds one code per instance call, in call order: 10 smoothed, 11 flat, 12 central split.
	 */
	protected PiVector	m_refineSequence = new PiVector();

	public void refineQuadSqrt2( ){
		m_refineSequence.addEntry(10);
		PwRefineElementSet.refineQuadSqrt2( (PgElementSet)this.m_geom );
	}
	
	public void refineQuadSqrt2Flat(){
		m_refineSequence.addEntry( 11 );
		refineQuadSqrt2Flat( (PgElementSet)this.m_geom );
	}
	
	public static void refineQuadSqrt2Flat( PgElementSet geom ){
		refineQuadSqrt2( geom, 11 );
	}
	
	public static void refineQuadSqrt2( PgElementSet geom ){
		refineQuadSqrt2( geom, 10 );
	} 

	
	/**
	 * Mode 10 additionally smooths the old vertices, mode 11 keeps them in place.
	 */
	public static void refineQuadSqrt2( PgElementSet elemset, int mode ){
		// Adjacency drives both the counting and the building of elements; neighbour k of an
		// element is read as lying across the edge from vertex (k+1)%size to vertex (k+2)%size.
		if( !elemset.checkNeighbour(false))
			elemset.makeNeighbour();
		// remove unused vertices
		elemset.removeUnusedVertices();
		// Read after unused vertices are removed, so every old vertex lies on some element edge
		// and its neighbour count below is at least one.
		int numElems = elemset.getNumElements();
		int numVertices = ((PgPointSet)elemset).getNumVertices();
		PiVector[] elems = elemset.getElements();
		PiVector[] neighs = elemset.getNeighbours();
		int numNewElems = 0;
		// New vertex i of the result sits at index numVertices+i: the centroid of old element i,
		// or the midpoint of its boundary edge for a boundary triangle.
		int numNewVertices = numVertices+numElems;
		int size, numBndEdges;
		boolean[] isBndTriangle = new boolean[numElems];
		// count number of new elements and check for boundary edges.
		for( int i=0; i<numElems; i++){
			isBndTriangle[i] = false;
			size = elems[i].getSize();
			numBndEdges = 0;
			for( int j=0; j<size; j++){
				// Negative neighbours count as boundary edges and always pass this test. Each
				// interior edge is counted once, from its higher-indexed element. Example: two
				// triangles 0 and 1 sharing one edge, each with two boundary edges, give 2+3=5 new
				// elements.
				if( neighs[i].m_data[j] < i) numNewElems++;
				if(  neighs[i].m_data[j] < 0) numBndEdges++;
			}
			// A triangle with exactly one boundary edge makes no element for that edge, because
			// its new vertex is put on that edge instead.
			if( (size == 3) && (numBndEdges == 1)) {
				isBndTriangle[i] = true;
				numNewElems--;
			}
		}
		
		// mark the boundary
		elemset.markBoundary();
		elemset.setNumElements( numNewElems );
		elems = elemset.getElements();
		neighs = elemset.getNeighbours();
		((PgPointSet)elemset).setNumVertices( numNewVertices);
		// Old per-element textures can't map onto the new elements.
		if( elemset.hasElementTextures()) elemset.removeTexture();
		
		// reallocate the vector fields, 0 = based on vertices, 1 = based on elements
		PgVectorField vectorField;	
		int numVectorFields = ((PgPointSet)elemset).getNumVectorFields();
		PgVectorField[] vectorFieldsElem = new PgVectorField[numVectorFields];

		if( numVectorFields > 0) {
			for( int j=0; j<numVectorFields; j++){
				vectorField = ((PgPointSet)elemset).getVectorField(j);
				if( vectorField.getBasedOn() == 0) 
					vectorField.setNumVectors( numNewVertices);
				if( vectorField.getBasedOn() == 1) {
					// Element-based fields are filled in a temporary copy, since the old
					// per-element vectors must stay readable by old index until every new element
					// is written.
					vectorFieldsElem[j] = new PgVectorField( vectorField.getDimOfVectors());
					vectorFieldsElem[j].copy( vectorField );
					vectorFieldsElem[j].setGeometry( elemset);
					vectorFieldsElem[j].setNumVectors( numNewElems );
					vectorFieldsElem[j].setBasedOn( 1);
				}
			}
		}		
		
		// split triangles and add vertices
		int numE = 0;
		PiVector[] newElems = new PiVector[numNewElems];
		int neigh;
		PdVector v;
		int numBndVertices;
		PiVector vertexInd;
		int splitPos;
		// count number of neighbours of vertices for smoothing
		PiVector numNeighs = new PiVector(numVertices);
		boolean[] isBndVertex = new boolean[numVertices];
		if( elemset.hasBoundary()) {
			PgBndPolygon[] boundarys = elemset.getBoundaries();
			int numBndPolygon = boundarys.length;
			for( int j=0; j<numBndPolygon; j++){
				vertexInd = boundarys[j].getVertexInd();
				numBndVertices = ((PgPointSet)boundarys[j]).getNumVertices();
				isBndVertex[vertexInd.m_data[0]] = true;
				isBndVertex[vertexInd.m_data[numBndVertices-1]] = true;
			}
		}
		Color[] newElemColors;
		if( elemset.hasElementColors())
			newElemColors = new Color[numNewElems];
		else 
			newElemColors = new Color[0];
		Color[] newElemBackColors;
		if( elemset.hasElementBackColors())
			newElemBackColors = new Color[numNewElems];
		else 
			newElemBackColors = new Color[0];
		// Per old vertex, the sum of the other endpoints of every element edge touching it;
		// interior edges add twice, once per adjacent element.
		PdVector[] sumNeighVertices = PdVector.realloc( null, numVertices, ((PgGeometry)elemset).getDimOfVertices());

		for( int i=0; i<numElems; i++){
			size = elems[i].getSize();
//------------------------------------------------------------------
			if(  isBndTriangle[i]) {
				// find the boundary edge
				for( int k=0; k<size; k++){
					// Only reached for a boundary triangle; the midpoint of its boundary edge
					// takes the place of the centroid, and colours, vertex textures and
					// vertex-based vectors are averaged the same way.
					if( neighs[i].m_data[k] < 0) {
						// make the mid point
						((PgPointSet)elemset).setVertex( numVertices+i,
								PdVector.blendNew( 0.5, ((PgPointSet)elemset).getVertex( elems[i].m_data[(k+1)%size]),
								                    0.5, ((PgPointSet)elemset).getVertex( elems[i].m_data[(k+2)%size])));
						if( ((PgPointSet)elemset).hasVertexColors())
							((PgPointSet)elemset).setVertexColor( numVertices+i,
									PdColor.blend( 0.5, ((PgPointSet)elemset).getVertexColor( elems[i].m_data[(k+1)%size]),
							                            0.5, ((PgPointSet)elemset).getVertexColor( elems[i].m_data[(k+2)%size])));
						if( ((PgPointSet)elemset).hasVertexTextures()) {
							PdVector[] textures = elemset.getVertexTextures();
							textures[numVertices+i] = PdVector.blendNew( 0.5, textures[ elems[i].m_data[(k+1)%size]],
					                    0.5, textures[ elems[i].m_data[(k+2)%size]]);
						}
						
						if( ((PgPointSet)elemset).getNumVectorFields() > 0) {
							for( int j=0; j<numVectorFields; j++){
								vectorField = ((PgPointSet)elemset).getVectorField(j);
								if( vectorField.getBasedOn() == 0) 
									vectorField.setVector( numVertices+i, PdVector.blendNew(0.5, vectorField.getVector(elems[i].m_data[(k+1)%size]),
											                                                   0.5, vectorField.getVector(elems[i].m_data[(k+2)%size])));
							}
						} 

						if( elemset.hasBoundary()) {
							PgBndPolygon[] bnds = elemset.getBoundaries();
							int numBndPolygon = bnds.length;
							for( int j=0; j< numBndPolygon; j++){
								vertexInd = bnds[j].getVertexInd();
								numBndVertices = ((PgPointSet)bnds[j]).getNumVertices();
								// find position of the split edge in the boundary polygon
								splitPos = -1;
								// Looks for the split edge as two consecutive entries in either
								// order. Example: boundary [a,b,c] with edge (b,c) gives splitPos
								// 2, and the insertion below yields [a,b,m,c].
								for( int l=0; l<(numBndVertices-1); l++){
									if( ((vertexInd.m_data[l]   == elems[i].m_data[(k+1)%size])  &&
								         (vertexInd.m_data[l+1] == elems[i].m_data[(k+2)%size])) ||
								        ((vertexInd.m_data[l+1] == elems[i].m_data[(k+1)%size])  &&
		                                 (vertexInd.m_data[l]   == elems[i].m_data[(k+2)%size])))
										splitPos = l+1;
								}
								if( splitPos != -1) {
									// found splitpos, insert the mid point
									( (PgPolygon)bnds[j]).setNumVertices( numBndVertices+1);
									// Shifts the tail one slot right, from the end backwards so no
									// entry is overwritten before it is moved.
									for( int l=numBndVertices; l>splitPos; l--)
										vertexInd.m_data[l] = vertexInd.m_data[l-1];
									vertexInd.m_data[splitPos] = numVertices+i;
								}
							}
						}
						// A boundary triangle has exactly one boundary edge, so the search stops
						// at the first hit.
						break;
					}
				}
			} else { // no boundary element
				// make a point in the middle.
				v = PdVector.blendNew( 1.0, ((PgPointSet)elemset).getVertex( elems[i].m_data[0]),
						                1.0, ((PgPointSet)elemset).getVertex( elems[i].m_data[1]));
				for( int j=2; j<size; j++)
					v.add( ((PgPointSet)elemset).getVertex( elems[i].m_data[j]));					
				// Sum of all corners divided by size gives the centroid.
				v.multScalar(1.0/size);
				if( ((PgPointSet)elemset).hasVertexColors()){
					// Each corner colour gets weight 1/size, so a quad's corners are weighted 0.25
					// each.
					Color c = PdColor.blend( 1.0/size,  ((PgPointSet)elemset).getVertexColor( elems[i].m_data[0]),
	                        1.0/size, ((PgPointSet)elemset).getVertexColor( elems[i].m_data[1]));
					for( int j=2; j<size; j++)
						c = PdColor.blend( 1.0, c, 1.0/size, ((PgPointSet)elemset).getVertexColor( elems[i].m_data[j]));					
					((PgPointSet)elemset).setVertexColor( numVertices+i, c);
				}
				if( ((PgPointSet)elemset).hasVertexTextures()) {
					PdVector[] textures = elemset.getVertexTextures();
					textures[numVertices+i] = PdVector.blendNew( 1.0, textures[ elems[i].m_data[0]],
					                                                     1.0, textures[ elems[i].m_data[1]]);
					for( int j=2; j<size; j++)
						textures[numVertices+i].add( textures[ elems[i].m_data[j]]);					
					textures[numVertices+i].multScalar(1.0/(double)size);
				}
				if( ((PgPointSet)elemset).getNumVectorFields() > 0) {
					for( int k=0; k<numVectorFields; k++){
						vectorField = ((PgPointSet)elemset).getVectorField(k);
						if( vectorField.getBasedOn() == 0) {
							PdVector vecSum = PdVector.blendNew( 1.0, vectorField.getVector( elems[i].m_data[0]),
		                                                 1.0, vectorField.getVector( elems[i].m_data[1]));
							for( int j=2; j<size; j++)
								vecSum.add( vectorField.getVector( elems[i].m_data[j]));					
							vecSum.multScalar(1.0/size);
							vectorField.setVector( numVertices+i, vecSum);
						}
							
					}
				}
				((PgPointSet)elemset).setVertex( numVertices+i, v);
			}
			for( int k=0; k<size; k++){
				neigh = neighs[i].m_data[k];
				// A boundary edge of an ordinary element becomes the triangle (centroid, edge
				// start, edge end), inheriting the element's field vector and colours.
				if(( neigh < 0) && !isBndTriangle[i]){
					newElems[numE] = new PiVector( numVertices+i, elems[i].m_data[(k+1)%size],
							                                       elems[i].m_data[(k+2)%size]);
					// make vector field for elements
					for( int j=0; j<numVectorFields; j++){
						vectorField = ((PgPointSet)elemset).getVectorField(j);
						if( vectorField.getBasedOn() == 1) {
							vectorFieldsElem[j].setVector(numE, vectorField.getVector(i));
						}
					}
					if( elemset.hasElementColors())
						newElemColors[numE] = elemset.getElementColor( i);
					if( elemset.hasElementBackColors())
						newElemBackColors[numE] = elemset.getElementBackColor( i);
					numE++;
				} else if( neigh > i ) {
					// An interior edge becomes the quad (own new vertex, edge start, neighbour's
					// new vertex, edge end) only when the neighbour index is larger, matching the
					// single count made earlier. Its field vector and colours are the average of
					// the two elements.
					newElems[numE] = new PiVector( numVertices+i, elems[i].m_data[(k+1)%size],
							                       numVertices+neigh, elems[i].m_data[(k+2)%size]);
					// make vector field for elements
					for( int j=0; j<numVectorFields; j++){
						vectorField = ((PgPointSet)elemset).getVectorField(j);
						if( vectorField.getBasedOn() == 1) 
							vectorFieldsElem[j].setVector(numE, 
									PdVector.blendNew( 0.5, vectorField.getVector(i), 
																	0.5, vectorField.getVector(neigh)));						
					}
					if( elemset.hasElementColors())
						newElemColors[numE] = PdColor.blend( 0.5, elemset.getElementColor( i), 0.5, elemset.getElementColor( neigh));
					if( elemset.hasElementBackColors())
						newElemBackColors[numE] = PdColor.blend( 0.5, elemset.getElementBackColor( i), 0.5, elemset.getElementBackColor( neigh));
					numE++;
				}
				// sum up neighbour vertices to make geometry smooth
				sumNeighVertices[ elems[i].m_data[(k+1)%size]].add( ((PgPointSet)elemset).getVertex( elems[i].m_data[(k+2)%size]));
				numNeighs.m_data[ elems[i].m_data[(k+1)%size]]++;
				sumNeighVertices[ elems[i].m_data[(k+2)%size]].add( ((PgPointSet)elemset).getVertex( elems[i].m_data[(k+1)%size]));
				numNeighs.m_data[ elems[i].m_data[(k+2)%size]]++;
			}
		}
		// Fills exactly numNewElems slots when counting and building agree.
		elemset.setElements( newElems);
		if( elemset.hasElementColors()) elemset.setElementColors( newElemColors);
		if( elemset.hasElementBackColors()) elemset.setElementBackColors( newElemBackColors);
		// copy back element vector fields
		for( int j=0; j<numVectorFields; j++){
			vectorField = ((PgPointSet)elemset).getVectorField(j);
			if( vectorField.getBasedOn() == 1)
				vectorField.copy( vectorFieldsElem[j]);
		}
		
		
		// check and make new dimension
		elemset.assureDimOfElements();
		elemset.makeNeighbour();
		// Mode 11 skips this step and leaves the old vertices where they were.
		if( mode == 10) {
			// smooth old vertices, vertices with tag 14 keep their position
			for( int i=0; i<numVertices; i++){
				if( !((PgPointSet)elemset).hasTagVertex(i, 14)) {
					// Each moved vertex ends halfway between its old position and the mean of its
					// summed edge neighbours.
					sumNeighVertices[i].multScalar( 1.0/numNeighs.m_data[i]);
					((PgPointSet)elemset).setVertex( i, PdVector.blendNew( 0.5, ((PgPointSet)elemset).getVertex(i),
							                                               0.5, sumNeighVertices[i]));
				}
			}
		}
		if( elemset.hasBoundary()) {
			PgBndPolygon[] bpols = elemset.getBoundaries();
			for( PgBndPolygon poly:bpols)
				if( !poly.makeElementInd()) {
					elemset.removeBoundaries();
					break;
				}
		}
		// Normals and edge stars no longer match the new elements, so those already in use are
		// rebuilt.
		if( ((PgPointSet)elemset).hasVertexNormals()) elemset.makeVertexNormals();
		if( elemset.hasElementNormals()) elemset.makeElementNormals();
		if( elemset.isEnabledEdges())  elemset.makeEdgeStars();
	}
		
	public static void refineSplitCentral( PgElementSet geom ){
		// Delegates to PwModel.stellate with a parameter of 0.0.
		PwModel.stellate( geom, 0.0 );
	} 

	public void refineSplitCentral(){
		m_refineSequence.addEntry( 12 );
		PwModel.stellate( (PgElementSet)this.m_geom, 0.0 );
	}
	
}
