/*
 * Replaces a polygonal mesh in place with its rhombi truncation and carries every attribute along.
 * The new mesh has three blocks of faces. Each original face is shrunk and keeps its index. Each
 * original vertex becomes a face whose index is offset by the old face count. Each original edge
 * becomes a quad. A counting pass first sizes every array. One loop over faces then creates the
 * shrunk faces and their vertices, and the vertex faces reuse those vertices. The quads come last,
 * because they look up positions inside both earlier blocks. The geometry is reset only after all
 * arrays are filled, so every getter before that point still reads the old mesh.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Workshop with operations to model meshes, like rhombi truncation.
 */
public class PwModel extends PjWorkshop {
	
/**
 * Rhombi truncate given geometry. Rhombi will be generated from every edge 
 * and every vertex. Corners of rhombi are shifted towards their centroid, 
 * determined by 'shrink', shrink=0 -&gt; no shrink, shrink=1 -&gt; centroids.
 * 
 * @param geom     geometry to be modified.
 * @param shrink   amount of shrinkage towards centroid of rhombus, 0 to 1.
 * @param ratio    relative position of the new vertices along each original edge, 0 to 1.
 **/
public static void rhombiTruncate(PgElementSet geom, double shrink, double ratio ) {
	
	// pre-clean geometry
	geom.removeUnusedVertices();

	
	// declare some vars
	PdVector vert[], vertTex[];
	PdVector oldVert[];
	// The two weights always sum to one, so each blend stays on the segment. For example, ratio
	// 0.25 gives weights 0.25 and 0.75.
	double complement = 1.0-ratio;	
	Color vertColor[], faceColor[], faceBackColor[];
	PdVector[][] faceTexture;
	PgVectorField[] vectorField;
	PdVector vertTexCentroid, vertCentroid, faceTexCentroid;
	PdVector vectBaseElementCentroid[];
	int numVert, numElem, numOldElem, numOldVert;
	// These old arrays and counts stay valid for the whole method, because geom is not modified
	// until the reset block at the end.
	numOldElem = geom.getNumElements();
	numOldVert = geom.getNumVertices();
	oldVert = geom.getVertices();
	PiVector oldElem[], elem[];
	oldElem = geom.getElements();
	PiVector oldElemNeighbour[];
	oldElemNeighbour = geom.getNeighbours();
	boolean hasVertexColors = geom.hasVertexColors();
	boolean hasFaceColors   = geom.hasElementColors();	
	boolean hasFaceBackColors   = geom.hasElementBackColors();	
	boolean hasVertexTextures = geom.hasVertexTextures();
	boolean hasFaceTextures   = geom.hasElementTextures();
	int numFieldsVertexBased = geom.getNumVectorFields();
	int iVert = 0;
	int iElem = 0;
	int iOrigElem = 0;
	numVert = 0;
	// The element array is laid out in blocks: [0, numOldElem) holds the shrunk faces,
	// [numOldElem, numOldElem+numOldVert) holds the vertex faces, and the edge quads follow. The
	// quads are added to this count in the counting loop below.
	numElem = numOldElem + numOldVert;
	PgVertexStar star;
	// A single star object is rebuilt for each vertex, so its getters only describe the most
	// recent makeVertexStar call.
	star = new PgVertexStar();
	
	// First, get number of vertices.
	for (int i = 0; i<numOldElem; i++ ) {
		// Every corner of a face contributes two new vertices, one on each edge slot, so a
		// triangle adds 6.
		numVert+=2*oldElem[i].getSize();
	}
	
	// Now, mark all vertices which are at boundaries 
	boolean [] onBoundary = new boolean [numOldVert];
	// The visited array serves two passes. Here it makes sure each vertex star is built only once
	// while counting. It is then cleared and reused so that each vertex face is built exactly
	// once.
	boolean [] visited = new boolean [numOldVert];
	for (int i = 0; i<numOldVert; i++) {
	  onBoundary[i] = false;
	  visited[i] = false;
	}
	
	if (geom.hasBoundary()) {
	    PgBndPolygon bnd[] = geom.getBoundaries();
	    for (int i = 0; i<bnd.length; i++) {
	      // Only the first and last vertex index of each boundary polygon are flagged here. Other
	      // boundary vertices are caught by the star test below.
	      onBoundary[ bnd[i].getVertexInd().m_data[0] ] = true;
	      onBoundary[ bnd[i].getVertexInd().m_data[bnd[i].getVertexInd().getSize()-1] ] = true;
	    }
	}
		
  // Number of edges at vertices: Count
	for (int i = 0; i<numOldElem; i++ ) {
	  int nLocVert = oldElem[i].getSize();
	  for (int j = 0; j<nLocVert; j++) {
	    // Each neighbour slot holding -1 adds two more vertices, which the open-star vertex faces
	    // consume later.
	    if (oldElemNeighbour[i].m_data[j]==-1) numVert += 2;   // 2 for + and - side
	    // Since -1 is below every face index, a boundary edge is always counted. A shared edge is
	    // counted once, by the face with the larger index.
	    if (oldElemNeighbour[i].m_data[j]<i) numElem += 1; // for the inner quads
	    if ( !visited[ oldElem[i].m_data[j] ] ) {
	      star.makeVertexStar( geom, oldElem[i].m_data[j], i);
	      // A vertex whose star holds a single face is also flagged, and it then receives the
	      // extra copied-vertex corner.
	      if ( star.getElement().getSize() == 1) onBoundary[ oldElem[i].m_data[j] ] = true;
	      visited[ oldElem[i].m_data[j] ] = true;
	    }
	  }
	}
  // The construction loop relies on visited starting all false again.
  for (int i = 0; i<numOldVert; i++) visited[i] = false; 
  // Number of edges at vertices: Add
  for (int i = 0; i<numOldVert; i++) {
    // Each flagged vertex adds one vertex: the copy of the original point placed in its vertex
    // face.
    if (onBoundary[i]) numVert +=1;
  }
  
	// Create arrays for new vertices, elements.
	vert = new PdVector[numVert];
	elem = new PiVector[numElem];
	vertColor = null;
	// Attribute arrays stay null when the input lacks that attribute, and every later write is
	// guarded by the same flag.
	if( hasVertexColors) vertColor = new Color[numVert];
	vertTex   = null;
	if( hasVertexTextures) vertTex = new PdVector[numVert];
	faceColor = null;
	if( hasFaceColors) {
		faceColor = new Color[numElem];
		for( int i=0; i<numOldElem; i++) {
			// The shrunk faces keep their original index, so their colors are copied directly. The
			// remaining entries are filled later.
			faceColor[i] = geom.getElementColor(i);
		}
	}
	faceBackColor = null;
	if( hasFaceBackColors) {
		faceBackColor = new Color[numElem];
		for( int i=0; i<numOldElem; i++) {
			faceBackColor[i] = geom.getElementBackColor(i);
		}
	}
	faceTexture = null;
	if( hasFaceTextures) {
		// Only the outer array is allocated here. Each face gets its own row once its corner count
		// is known.
		faceTexture = new PdVector[numElem][];
	}
	vectorField = new PgVectorField[numFieldsVertexBased];
	for(int i=0; i<numFieldsVertexBased; i++) {
	  // A field based on 0 gets one vector per new vertex. Any other field is sized by the new
	  // element count.
	  if (geom.getVectorField(i).getBasedOn() == 0){	// vertex based
	    vectorField[i] = new PgVectorField(0);
	    vectorField[i].setNumVectors(numVert);	    
	  }
	  else {												// element based
	    vectorField[i] = new PgVectorField(1);
	    vectorField[i].setNumVectors(numElem);
	  }
	}
	
	// Get centroid of vectorfield vectors at each base point.
	vectBaseElementCentroid = new PdVector[numFieldsVertexBased];
  	for(int i=0; i<numFieldsVertexBased; i++) {
  	  // Each field has one scratch vector of its own dimension, and it is overwritten for every
  	  // face.
  	  vectBaseElementCentroid[i] = new PdVector( geom.getVectorField(i).getDimOfVectors() );
  	}
	
	// Loop over all original elements and vertices.
	int l1, l2, l3;										// Indices of local vertices.
	iVert = 0;
	// New quads are appended after the shrunk-face and vertex-face blocks.
	iElem = numOldElem+numOldVert;
	vertCentroid = new PdVector( ((PgGeometry)geom).getDimOfVertices() );
	faceTexCentroid = new PdVector( ((PgPointSet)geom).getDimOfTextures() );
	vertTexCentroid = new PdVector( ((PgPointSet)geom).getDimOfTextures() );	
	for ( iOrigElem=0; iOrigElem<numOldElem; iOrigElem++){
		int nLocVert	= oldElem[iOrigElem].getSize();
		// Edge i from corner i to corner i+1 owns slots 2i and 2i+1 of the shrunk face.
		elem[iOrigElem] = new PiVector(2*nLocVert);	// Two vertices per edge.
		vertCentroid.copy( oldVert[ oldElem[iOrigElem].m_data[0] ] );
    	for ( int i=1; i<nLocVert; i++){
    		vertCentroid.add(oldVert[ oldElem[iOrigElem].m_data[i] ] );
    	}
    	// The plain average of the face's corners; every shrink blend below pulls toward it.
    	vertCentroid.multScalar(1.0/nLocVert);
    	if( hasVertexTextures) {
    		vertTexCentroid.copy( ((PgPointSet)geom).getVertexTexture(oldElem[iOrigElem].m_data[0] ));
    		for ( int i=1; i<nLocVert; i++){
        		vertTexCentroid.add(((PgPointSet)geom).getVertexTexture(oldElem[iOrigElem].m_data[i] ));
        	}
    		vertTexCentroid.multScalar(1.0/nLocVert);
		}
    	if( hasFaceTextures) {
    		faceTexCentroid.copy( geom.getElementTexture(iOrigElem)[0] );
    		for ( int i=1; i<nLocVert; i++){
        		faceTexCentroid.add(geom.getElementTexture(iOrigElem)[i] );
        	}
    		faceTexCentroid.multScalar(1.0/nLocVert);
    		faceTexture[iOrigElem] = new PdVector[2*nLocVert];	    		
		}
    	
    	for ( int i=0; i<numFieldsVertexBased; i++ ){
    	  if (vectorField[i].getBasedOn() == 0 ) {
      	    vectBaseElementCentroid[i].copy( geom.getVectorField(i).getVector( oldElem[iOrigElem].m_data[0] ) );
      		for ( int j=1; j<nLocVert; j++){
      		  vectBaseElementCentroid[i].add( geom.getVectorField(i).getVector( oldElem[iOrigElem].m_data[j] ) );
      		}
      		vectBaseElementCentroid[i].multScalar(1.0/nLocVert);
    	  }
      	  else vectorField[i].setVector(iOrigElem, PdVector.copyNew(geom.getVectorField(i).getVector(iOrigElem)));
    	}
    	    	  
		for ( int i=0; i<nLocVert; i++ ) {
			l1 = i*2;
			l2 = l1+1;
			elem[iOrigElem].m_data[l1] = iVert;
			elem[iOrigElem].m_data[l2] = iVert+1;
			
			// Slot 2i lies near corner i. With ratio 0.25 it is 0.25·v(i+1)+0.75·v(i), and slot
			// 2i+1 is the mirror point 0.75·v(i+1)+0.25·v(i).
			vert[iVert] = PdVector.blendNew( ratio, oldVert[oldElem[iOrigElem].m_data[(i+1)%nLocVert]], complement,	oldVert[oldElem[iOrigElem].m_data[i]] );
			vert[iVert+1] = PdVector.blendNew( complement, oldVert[oldElem[iOrigElem].m_data[(i+1)%nLocVert]], ratio,	oldVert[oldElem[iOrigElem].m_data[i]] );

			// Blending toward the centroid with weight shrink: 0 leaves the point unchanged, 0.5
			// moves it halfway, and 1 collapses all corners onto the centroid.
			vert[iVert].blend( 1-shrink, vert[iVert], shrink, vertCentroid );
			vert[iVert+1].blend( 1-shrink, vert[iVert+1], shrink, vertCentroid );

			if( hasVertexColors) {
				// Each new vertex takes the color of the original corner it lies closest to when
				// ratio is below one half.
				vertColor[iVert]   =   ((PgPointSet)geom).getVertexColor( oldElem[iOrigElem].m_data[i] );
				vertColor[iVert+1] =   ((PgPointSet)geom).getVertexColor( oldElem[iOrigElem].m_data[(i+1)%nLocVert] );		
			}
			if( hasVertexTextures) {
				// Texture coordinates get the same edge weights and the same shrink as the
				// positions, so the texture follows the geometry.
				vertTex[iVert] = PdVector.blendNew( ratio, ((PgPointSet)geom).getVertexTexture(oldElem[iOrigElem].m_data[(i+1)%nLocVert]), complement, 
						((PgPointSet)geom).getVertexTexture( oldElem[iOrigElem].m_data[i] )	);
				vertTex[iVert+1] = PdVector.blendNew( complement,   ((PgPointSet)geom).getVertexTexture(oldElem[iOrigElem].m_data[(i+1)%nLocVert]),	ratio, 
						((PgPointSet)geom).getVertexTexture( oldElem[iOrigElem].m_data[i] )	);
			
				
				vertTex[iVert].blend(   1-shrink, vertTex[iVert],   shrink,  vertTexCentroid );
				vertTex[iVert+1].blend( 1-shrink, vertTex[iVert+1], shrink, vertTexCentroid );
			}
			if( hasFaceTextures) {
				// Element textures are taken per corner of this face, so they are interpolated
				// from the face's own texture rows, not from shared vertex data.
				faceTexture[iOrigElem][l1] = PdVector.blendNew(ratio, geom.getElementTexture(iOrigElem)[(i+1)%nLocVert], complement, 
						geom.getElementTexture(iOrigElem)[i]);
				faceTexture[iOrigElem][l2] = PdVector.blendNew(complement, geom.getElementTexture(iOrigElem)[(i+1)%nLocVert], ratio, 
						geom.getElementTexture(iOrigElem)[i]	);
				
				faceTexture[iOrigElem][l1].blend( 1-shrink, faceTexture[iOrigElem][l1], shrink, faceTexCentroid );
				faceTexture[iOrigElem][l2].blend( 1-shrink, faceTexture[iOrigElem][l2], shrink, faceTexCentroid );
			}
			

        	for ( int j=0; j<numFieldsVertexBased; j++ ){
        	  if (vectorField[j].getBasedOn() == 0){
        		  vectorField[j].setVector(iVert, 
                    PdVector.blendNew(ratio, ((PgPointSet)geom).getVectorField(j).getVector( oldElem[iOrigElem].m_data[(i+1)%nLocVert]), 
                        complement, ((PgPointSet)geom).getVectorField(j).getVector( oldElem[iOrigElem].m_data[i]))
            			);
        		  vectorField[j].setVector(iVert+1, PdVector.blendNew(complement, ((PgPointSet)geom).getVectorField(j).getVector( oldElem[iOrigElem].m_data[(i+1)%nLocVert]), 
        				  ratio, ((PgPointSet)geom).getVectorField(j).getVector( oldElem[iOrigElem].m_data[i])));
        		  
        		  // The same shrink toward the per-face centroid of the field vectors is applied,
        		  // mirroring the position update.
        		  vectorField[j].setVector(iVert, PdVector.blendNew(1-shrink, vectorField[j].getVector(iVert), shrink, vectBaseElementCentroid[j]));
        		  vectorField[j].setVector(iVert+1, PdVector.blendNew(1-shrink, vectorField[j].getVector(iVert+1), shrink, vectBaseElementCentroid[j]));
                    
        	  }
        	}
			// Two vertices are consumed per edge, so after this loop iVert equals the sum of
			// 2·size over all faces.
			iVert+=2;
		}
	}
	
	// Now add face and one vertex for each original vertex
	for ( iOrigElem=0; iOrigElem<numOldElem; iOrigElem++){
	  int nLocVert	= oldElem[iOrigElem].getSize();
	  for ( int iLocVert = 0; iLocVert<nLocVert; iLocVert++ ) {
	    int iOrigVert = oldElem[iOrigElem].m_data[iLocVert];
	    // A vertex is met once from every incident face, but its face is built only on the first
	    // visit.
	    if ( !visited[iOrigVert] ){
	      star.makeVertexStar( geom, iOrigVert, iOrigElem);	      
	      PiVector linkStar = star.getLink();
	      int vertStarSize = linkStar.getSize();
	      
	      // The vertex face gets two corners per link entry, plus one for the copied original
	      // vertex when the vertex is flagged.
	      if (onBoundary[iOrigVert]) elem[numOldElem+iOrigVert] = new PiVector(2*vertStarSize+1);
	      else elem[numOldElem+iOrigVert] = new PiVector(2*vertStarSize);
	      	      	      	     
	      if( hasFaceTextures) {
	        if (onBoundary[iOrigVert]) {
	          // The texture rows of vertex faces are only allocated with the texture dimension,
	          // never interpolated.
	          faceTexture[numOldElem+ iOrigVert] =  new PdVector[2*vertStarSize+1];
	          for( int ll=0; ll<2*vertStarSize+1; ll++) {
	            faceTexture[numOldElem+ iOrigVert][ll] = new PdVector( (((PgPointSet)geom).getDimOfTextures()) );
	          }
	        }
	        else {
	          faceTexture[numOldElem+ iOrigVert] =  new PdVector[2*vertStarSize];
	          for( int ll=0; ll<2*vertStarSize; ll++) {
	            faceTexture[numOldElem+ iOrigVert][ll] = new PdVector( (((PgPointSet)geom).getDimOfTextures()) );
	          }
	        }
			} // if hasFaceTextures
			
	      PiVector starElements  = star.getElement();
	      PiVector starVertLoc   = star.getVertexLocInd();
	      int starSize = starElements.getSize();	
	        
	      for ( int iStarElem=0; iStarElem<starSize; iStarElem++){
	        int nLocalVerticesOfElem = oldElem[starElements.m_data[iStarElem]].getSize();
	        // The check tests whether the link neighbour is the corner that follows the vertex in
	        // that face. The answer decides which of the face's two nearby new vertices comes
	        // first, so that all vertex faces share one orientation.
	        if ( linkStar.m_data[iStarElem] == oldElem[starElements.m_data[iStarElem] ].m_data[(starVertLoc.m_data[iStarElem]+1)%nLocalVerticesOfElem ] ){
	          // In the star face, slot 2·loc lies on the edge leaving the vertex, and slot
	          // (2·loc−1) mod 2n lies on the edge entering it. For example, loc 1 in a quad (n 4)
	          // gives slots 2 and 1.
	          elem[numOldElem+iOrigVert].m_data[iStarElem*2]   = elem[ starElements.m_data[iStarElem] ].m_data[ starVertLoc.m_data[iStarElem]*2 ];
	          elem[numOldElem+iOrigVert].m_data[iStarElem*2+1] = elem[ starElements.m_data[iStarElem] ].m_data[ (starVertLoc.m_data[iStarElem]*2+2*nLocalVerticesOfElem-1)%(2*nLocalVerticesOfElem)];
	        }
	        else {
	          elem[numOldElem+iOrigVert].m_data[iStarElem*2+1] = elem[ starElements.m_data[iStarElem] ].m_data[ starVertLoc.m_data[iStarElem]*2 ];
	          elem[numOldElem+iOrigVert].m_data[iStarElem*2]   = elem[ starElements.m_data[iStarElem] ].m_data[ (starVertLoc.m_data[iStarElem]*2+2*nLocalVerticesOfElem-1)%(2*nLocalVerticesOfElem)];
	        }
			  	        
	      }
	    
	      // For an open star no face covers the first or last link edge, so extra corners are
	      // placed on those boundary edges.
	      if (!star.isClosed()) {
	        // The weights sum to one. For example, ratio 0.25 and shrink 0.5 give 0.375 on the
	        // link vertex and 0.625 on the original vertex. Here shrink moves the point toward the
	        // edge midpoint, not toward a face centroid.
	        vert[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, oldVert[ linkStar.m_data[starSize] ], complement*(1-shrink)+shrink*0.5, oldVert[iOrigVert]);    
	        elem[numOldElem+iOrigVert].m_data[2*starSize] = iVert;
	        
	        if( hasVertexTextures) {
	          vertTex[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( linkStar.m_data[starSize] ), complement*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( iOrigVert ));    
	        }
	        for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
	          if (vectorField[jj].getBasedOn() == 0 ) {
	            vectorField[jj].setVector(iVert, PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector( linkStar.m_data[starSize]), 
			      complement*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector(iOrigVert))	);  
	          }
	        }
	        iVert++;
	        
	        //Add auxiliary point for first edge of open orbit here
	        if (onBoundary[iOrigVert]) {
	          // The flagged vertex itself becomes a corner, so the vertex face reaches the
	          // original boundary point.
	          vert[iVert] =  PdVector.copyNew(oldVert[iOrigVert]);
	          elem[numOldElem+iOrigVert].m_data[2*starSize+1] = iVert;	          
	          if( hasVertexColors) {
	            vertColor[iVert] =   ((PgPointSet)geom).getVertexColor( iOrigVert );
	          }
	          
	          if( hasVertexTextures) vertTex[iVert] = PdVector.copyNew(((PgPointSet)geom).getVertexTexture( iOrigVert ));
	          
	          for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
  	            if (vectorField[jj].getBasedOn() == 0 ) {
  	              vectorField[jj].setVector(iVert, ((PgPointSet)geom).getVectorField(jj).getVector(iOrigVert));  
  	            }
  	          }
  	          iVert++;
  	          // This closing corner lies on the edge toward link entry 0, and it ends the polygon
  	          // after the copied vertex.
  	          vert[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, oldVert[ linkStar.m_data[0] ],
		        complement*(1-shrink)+shrink*0.5, oldVert[iOrigVert]);   
  	          elem[numOldElem+iOrigVert].m_data[2*starSize+2] = iVert; 	          
  	          if( hasVertexTextures) vertTex[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( linkStar.m_data[0] ), complement*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( iOrigVert ));      
  	          for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
              	if (vectorField[jj].getBasedOn() == 0 ) {
              	  vectorField[jj].setVector(iVert, PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector( linkStar.m_data[0] ), 
              		complement*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector( iOrigVert ))	);
              	}
              }       	          
  	          iVert++;
  	        }
	        else{
	          // For an open star that is not flagged, the face is closed directly between the edge
	          // toward link entry starSize and the edge toward link entry 0.
	          vert[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, oldVert[ linkStar.m_data[0] ],
			        complement*(1-shrink)+shrink*0.5, oldVert[iOrigVert]);   
	          elem[numOldElem+iOrigVert].m_data[2*starSize+1] = iVert; 
	          
	          if( hasVertexTextures) vertTex[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( linkStar.m_data[0] ), complement*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( iOrigVert ));      
	          
	          for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
              	if (vectorField[jj].getBasedOn() == 0 ) {
              	  vectorField[jj].setVector(iVert, PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector( linkStar.m_data[0] ), 
              		complement*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector( iOrigVert ))	);
              	}
              }
	          iVert++;
	        }
	      }
	      
	      // The vertex is marked only after its face is complete, so that later faces sharing the
	      // vertex skip it.
	      visited[iOrigVert] = true;
	    
	      if( hasFaceColors) {
	        Color col;
	        int r = 0; int g = 0; int b= 0;
	        for ( int iStarElem=0; iStarElem<starSize; iStarElem++){
	          col = geom.getElementColor( starElements.m_data[iStarElem] );
	          r += col.getRed();
	          g += col.getGreen();
	          b += col.getBlue();
	        }
	        // The color is an integer mean of the RGB values of the star faces, and alpha is not
	        // carried over. For example, red (255,0,0) and blue (0,0,255) give (127,0,127).
	        faceColor[numOldElem + iOrigVert] = new Color( r/starSize, g/starSize, b/starSize);
			    
		  }
	      
	      if( hasFaceBackColors) {
	        Color col;
	        int r = 0; int g = 0; int b= 0;
	        for ( int iStarElem=0; iStarElem<starSize; iStarElem++){
	          col = geom.getElementBackColor( starElements.m_data[iStarElem] );
	          r += col.getRed();
	          g += col.getGreen();
	          b += col.getBlue();
	        }
	        faceBackColor[numOldElem + iOrigVert] = new Color( r/starSize, g/starSize, b/starSize);
			    
		  }
	      
	      for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
          	if (vectorField[jj].getBasedOn() == 1 ) {
          	  // An element-based vector on a vertex face is the mean of the vectors of the faces
          	  // around that vertex.
          	  vectorField[jj].setVector(iOrigVert+numOldElem, PdVector.copyNew( ((PgPointSet)geom).getVectorField(jj).getVector(starElements.m_data[0]) ) );
        	  for ( int iStarElem=1; iStarElem<starSize; iStarElem++){
        	    vectorField[jj].getVector(iOrigVert+numOldElem).add( ((PgPointSet)geom).getVectorField(jj).getVector(starElements.m_data[iStarElem]) );
        	  }
        	  vectorField[jj].getVector(iOrigVert+numOldElem).multScalar(1.0/starSize);
          	}
      	}
	    } // if visited
	  } // for iLocVert
	  
	} // for original elements 
	

	
		
	// Add inner quads. Loop over all original edges, find inner 
	// quad and add.
	for ( iOrigElem=0; iOrigElem<numOldElem; iOrigElem++){
	  int nLocVert	= oldElem[iOrigElem].getSize();
    	for ( int i=0; i<nLocVert; i++){
    	  l2 = oldElem[iOrigElem].m_data[i];
		  // Slot i−1 of the neighbour list is taken as the face across edge l2–l3. A shared edge
		  // is skipped by the lower-index face, so only the higher one builds its quad.
		  if ( oldElemNeighbour[iOrigElem].m_data[ (i+nLocVert-1)%nLocVert] > iOrigElem ) continue;	  
		  elem[iElem] = new PiVector(4);
		  l3 = oldElem[iOrigElem].m_data[(i+1)%nLocVert];
		  
		  // Find neighboring vertices for this inner quadrangle.
		  // First go around l3.

		  int iLoc = elem[numOldElem+l3].getIndexOf( elem[iOrigElem].m_data[ 2*i+1] );
		  int l3Size = elem[numOldElem+l3].getSize();
		  // If the next corner in the vertex face is this face's own slot on the following edge,
		  // the across-edge corner is the previous one. Otherwise it is the next one.
		  if ( elem[numOldElem+l3].m_data[(iLoc+1)%l3Size] == elem[iOrigElem].m_data[ (2*i+2)%(2*nLocVert) ] ) {
		    elem[iElem].m_data[0] = elem[numOldElem+l3].m_data[(iLoc-1+l3Size)%l3Size];
		  }
		  else {	  
		    elem[iElem].m_data[0] = elem[numOldElem+l3].m_data[(iLoc+1)%l3Size];
		  }
		  
		  // Corners 1 and 2 are this face's two new vertices on the edge, taken in reverse, so the
		  // quad runs opposite to the shrunk face along their shared side.
		  elem[iElem].m_data[1] = elem[iOrigElem].m_data[2*i+1];
		  elem[iElem].m_data[2] = elem[iOrigElem].m_data[2*i];
		  
		  // Go around l2.
		  iLoc =  elem[numOldElem+l2].getIndexOf( elem[iOrigElem].m_data[2*i] );
		  l3Size = elem[numOldElem+l2].getSize();
		  if ( elem[numOldElem+l2].m_data[(iLoc+1)%l3Size] == elem[iOrigElem].m_data[ (2*i+2*nLocVert-1)%(2*nLocVert) ] ) {
		    elem[iElem].m_data[3] = elem[numOldElem+l2].m_data[(iLoc-1+l3Size)%l3Size];
		  }
		  else {
		    elem[iElem].m_data[3] = elem[numOldElem+l2].m_data[(iLoc+1)%l3Size];
		  }
		  
		  if( hasFaceColors) {
		  	// On a boundary edge only one face touches the quad, so its color is copied. Otherwise
		  	// the colors of the two faces are mixed equally.
		  	if( oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert] == -1 ) {
		  		faceColor[iElem] = geom.getElementColor(iOrigElem);
		  	}
		  	else {
		  		faceColor[iElem] = PdColor.blend( 0.5, geom.getElementColor(iOrigElem), 0.5, 
		  				geom.getElementColor(oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert] ));
		  	}
		  }
		  
		  if( hasFaceBackColors) {
			  if( oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert] == -1 ) {
			    faceBackColor[iElem] = geom.getElementBackColor(iOrigElem);
			     	 }
			     	 else {
			    faceBackColor[iElem] = PdColor.blend( 0.5, geom.getElementBackColor(iOrigElem), 0.5, 
			    		geom.getElementBackColor(oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert]) );
			     	 }
		  }
		  
	        for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
             	if (vectorField[jj].getBasedOn() == 1 ) {
             	  if( oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert] == -1 ) {
             	      // Element vectors for quads follow the same rule as colors: they are copied
             	      // on a boundary edge and averaged between the two faces otherwise.
             	      vectorField[jj].setVector(iElem, PdVector.copyNew(((PgPointSet)geom).getVectorField(jj).getVector(iOrigElem) ) );

             	  }
             	  else {
             		  vectorField[jj].setVector(iElem, PdVector.blendNew(0.5 , ((PgPointSet)geom).getVectorField(jj).getVector(iOrigElem), 
	           	  		0.5,  ((PgPointSet)geom).getVectorField(jj).getVector( oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert] ) ) );
             	  }
             	}
            }

		  if( hasFaceTextures) {
		    // Quad texture rows are only allocated with four entries, like the vertex faces.
		    faceTexture[iElem] =  new PdVector[4];
		    for( int ll=0; ll<4; ll++) {
		      faceTexture[iElem][ll] = new PdVector( (((PgPointSet)geom).getDimOfTextures()) );
		    }
		  }
		      			  
		  iElem++;
		}
	}
	

	
	// Reset geometry.
	((PgPointSet)geom).setNumVertices(numVert);
	((PgPointSet)geom).setVertices(vert);
	geom.setNumElements(numElem);
	geom.setElements(elem);
	// Neighbours are rebuilt from the new element array, so this call must come after setElements.
	geom.makeNeighbour();
	if( hasVertexColors) {
		((PgPointSet)geom).setVertexColors(vertColor);
	}
	if( hasVertexTextures) {
		((PgPointSet)geom).setVertexTextures(vertTex);
	}
	if( hasFaceColors) {
		geom.setElementColors(faceColor);
	}
	
	if( hasFaceBackColors) {
		geom.setElementBackColors(faceBackColor);
	}
	
	if( hasFaceTextures) {	
		geom.setElementTextures(faceTexture);
	}
	
	// The old boundary polygons refer to the old vertex indices, so they are removed.
	if(geom.getBoundaries() != null)
        geom.removeBoundaries();
	
	((PgPointSet)geom).removeAllVectorFields();
	for(int j=0; j<numFieldsVertexBased; j++){
	  vectorField[j].setGeometry(geom);
  	  ((PgPointSet)geom).addVectorField(vectorField[j]);
	}
	// Normals are recomputed last, from the final vertices and elements.
	geom.makeVertexNormals();
	geom.makeElementNormals();
  }
	

}
