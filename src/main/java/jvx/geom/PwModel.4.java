/*
 * Replaces a polygonal element set in place with its snub truncation. Every corner of every old
 * element becomes its own vertex, pulled toward the element's other vertices by weights built from
 * depth and sharp. Every old vertex becomes a new face through the corners around it, and every
 * old edge becomes two triangles. snubTruncate runs several passes over shared arrays: it marks
 * boundary endpoints, counts the output, walks each vertex star in ascending order to number new
 * vertices and fill faceRecord, places corners element by element, then turns each face record
 * into triangles. Colors, textures and vector fields follow through the same weights or averages
 * before the set is overwritten and its boundaries, normals and neighbours are rebuilt.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * snubTruncate is static and needs no workshop instance; it reads and rewrites only the set passed
 * to it.
 */
public class PwModel extends PjWorkshop {
	
	
	
	/**
		Snub truncates element set.
		@param  set     PgElementSet geometry to be truncated
		@param  depth   how deep to be truncated
		@param  sharp   sharpness of the snub
	**/
	
	public static void snubTruncate ( PgElementSet set,
										 double depth,
										 double sharp ) {
		// One star object is reused for every vertex; each makeVertexStar call refills it, so its
		// getters are read again inside every iteration.
		PgVertexStar stern = new PgVertexStar();                 //  star of vertex
		int oldNumElements = set.getNumElements();   
		int oldNumVertices = ((PgPointSet)set).getNumVertices();
		// Old elements and vertices are held here because the set is overwritten only at the end,
		// and every pass below reads the old geometry through these arrays or through set getters.
		PiVector[] oldElements = set.getElements();		
		PdVector[] oldVertices = ((PgPointSet)set).getVertices();		
		// Attribute flags are sampled once; each one decides whether that attribute is rebuilt in
		// the passes below and written back at the end.
		boolean vertexColorsflag = ((PgPointSet)set).hasVertexColors();	
		boolean vertexTexturesflag = ((PgPointSet)set).hasVertexTextures();
		boolean elementTexturesflag = set.hasElementTextures();
		boolean elementColorsflag = set.hasElementColors();
		boolean elementBackColorsflag = set.hasElementBackColors();


		// Only the first and last vertex of each boundary polygon get flagged; other vertices with
		// an open star fall into the interior open-star branch further down.
		boolean[] onBdryVertex = new boolean[oldNumVertices];
		PiVector[][] faceRecord = new PiVector[oldNumVertices][];     
		//   faceRecord[i][j] is the jth face record of vertex i.
		//   faceRecord[i][j][0]  = index of neighbor vertex opposite
		//   faceRecord[i][j][1], [3], [5], [7] = new edge vertices of the face,
		//   faceRecord[i][j][2], [4], [6], [8] = old elements next to them, or -1 on the boundary.
		//   The face becomes two new triangles, [3],[1],[5] and [3],[5],[7],
		//   or [3],[1],[7] and [3],[7],[5].
		//     
		int newNumVertices = 0;    //   snub vertices +  edge vertices + middle vertices
		// For two triangles sharing one edge (4 vertices, 5 edges) this ends as 2 + 4 + 2*5 = 16
		// elements once step 1 has added the edge triangles.
		int newNumElements = oldNumElements+oldNumVertices;   //   old elements + vertex faces
		
		//   0.            hit boundary
		
		for (int i=0; i<oldNumVertices; i++) {
			onBdryVertex[i] = false;
		}
		// Without boundaries no vertex is flagged, and any open star is handled as an interior
		// open star.
		if (set.hasBoundary()) {                
			PgBndPolygon[] bdry = set.getBoundaries();
			for (int i=0; i < bdry.length; i++) {
				onBdryVertex[bdry[i].getVertexInd().m_data[0]]=true;
				onBdryVertex[bdry[i].getVertexInd().m_data[((PgPointSet) bdry[i]).getNumVertices() - 1]] = true;
			}
		}
		
		
		//    1.            count new elements
		
		for (int i = 0; i<oldNumVertices;i++) {
			// Each flagged endpoint adds one vertex to the count.
			if (onBdryVertex[i])  newNumVertices++;
		}
		for (int i=0; i<oldNumElements;i++) {
			PiVector el = set.getNeighbour(i);
			int oldSize = el.getSize();
			for (int j=0;j<oldSize;j++) {
				// el.m_data[j] is the neighbour across side j or -1. Counting only neighbours
				// below i visits each interior edge once, from its higher-numbered element.
				// Because -1 is below every index, each boundary side also counts once, so every
				// old edge adds two triangles.
				if(el.m_data[j]<i) newNumElements+=2;
				// Each boundary side adds two vertices, the ones later placed on that old edge.
				if (el.m_data[j]==-1) newNumVertices+=2;   
			}
		 // Every corner of every old element becomes its own new vertex.
		 newNumVertices+=oldSize;
		}
		
		//    2.            elements, vertices, and colors
		
		PdVector[] newVertices = new PdVector[newNumVertices];
		// Layout: indices below oldNumElements keep the old elements with new corner indices, then
		// one face per old vertex in vertex order, then two triangles per edge; elementPtr walks
		// this layout.
		PiVector[] newElements = new PiVector[newNumElements];
		Color[] newElementColors = new Color[newNumElements];
		if(elementColorsflag) {
			// Old element colors keep their indices; the slots of new faces and triangles are
			// filled later by averaging.
			for (int i=0;i<oldNumElements;i++)  newElementColors[i] = set.getElementColor(i);
		}
		Color[] newElementBackColors = new Color[newNumElements];
		if(elementBackColorsflag) {
			for(int i=0;i<oldNumElements;i++) newElementBackColors[i] = set.getElementBackColor(i);
		}

		int oldVectorCount = ((PgPointSet)set).getNumVectorFields();
		int oldVectorBase;
		// Each newField[i] is sized by what field i is based on. Element-based fields take their
		// old vectors now; vertex-based ones start empty and are filled as new vertices get
		// positions.
		PdVector[][] newField = new PdVector[oldVectorCount][];
		for (int i=0;i<oldVectorCount;i++) {
			PgVectorField field = ((PgPointSet)set).getVectorField(i);
			oldVectorBase = field.getBasedOn();
			if(oldVectorBase==1) {             // element based
				newField[i]=new PdVector[newNumElements];
				for (int j=0;j<oldNumElements;j++) {
						newField[i][j]=PdVector.copyNew(field.getVector(j));
				}
			}
			else {
				newField[i]=new PdVector[newNumVertices];
			}
		}

		
		
		// Entries not assigned later stay null; these arrays are written back only when the
		// matching flag is set.
		Color[] newVertexColors = new Color[newNumVertices];
		PdVector[] newVertexTextures = new PdVector[newNumVertices];
		
		for (int i=0; i<oldNumElements;i++) {
			// Old elements keep their size; each corner is filled during the vertex loop with that
			// corner's new vertex index.
			newElements[i] = new PiVector(oldElements[i].getSize());
		}
		
		// New vertex indices start after the old ones, and each vertex's face takes a contiguous
		// run. Index i itself is reused as slot 0 of vertex i's face.
		int vertexPtr = oldNumVertices;
		int elementPtr = oldNumElements;
		
		// for each vertex, the first element containing it
		PiVector firstElement = new PiVector(oldNumVertices);
		// Walking from the last element down leaves, for each vertex, the lowest-numbered element
		// that contains it, which seeds the star walk.
		for (int i = oldNumElements-1; i>=0; i--) {
			int oldElSize=oldElements[i].getSize();
			for (int j=0;j<oldElSize;j++) firstElement.m_data[oldElements[i].m_data[j]] = i;
		}
		// Order matters: a face record for an edge is created by its lower-numbered endpoint and
		// completed by the higher one. Completion relies on faceRecord[vi] already existing for
		// every vi below i.
		for (int i=0; i < oldNumVertices; i++) {
		
			//   stern is the stern of the vertex i
			//   sternElement   is the vector of flag elements
			//   sternLink      is the vector of flag vertices
			//   sternElement[j-1] is on the right and sternElement[j] is on the left of sternLink[j]
			
			stern.makeVertexStar(set, i, firstElement.m_data[i]);
		
			PiVector sternElement, sternLink, sternLocInd;
			int sternSize;
				
			sternElement = stern.getElement();
			sternLink = stern.getLink();
			sternLocInd = stern.getVertexLocInd();
			// A closed star has as many link vertices as elements. An open star's link holds
			// sternSize+1 vertices, which is why the open branches loop with j up to sternSize
			// inclusive.
			sternSize = stern.getSize();   
			PiVector edgeVertex;
			
			//--------- 3. ------ insert new vertices to the element list
			
				
		
			if (stern.isClosed()) {
		
				// The face of a closed-star vertex has one slot per surrounding element; slot 0
				// reuses index i, so only sternSize-1 new indices are taken.
				edgeVertex = new PiVector(sternSize);
		
				edgeVertex.m_data[0] = i;
				for (int j=1; j<sternSize; j++) {
					edgeVertex.m_data[j] = vertexPtr;
					vertexPtr++;
				}
		
				//   for each flag (sternElement[ii], sternLocInd[ii], sternLink[ii]), from ii = 0 to sternSize-1,
				//   there is an edge vertex on the right of the flag, (namely, edgeVertex[ii]),
				//   but not on the left of the flag.
				//   -----------------
				//   There are sternSize flags around vertex i.
				//   copy vertices from edgeVertex into the element list
				int numEdges = 0;	
				for (int j=0; j<sternSize; j++) {
					// The corner of element sternElement[j] at vertex i now refers to
					// edgeVertex[j], so that corner and slot j of vertex i's face are the same new
					// vertex.
					newElements[sternElement.m_data[j]].m_data[sternLocInd.m_data[j]] = edgeVertex.m_data[j];
					// Only edges to higher-numbered link vertices get a record here; the count
					// sizes faceRecord[i].
					if (sternLink.m_data[j]>i) numEdges++;
				}
		
		
				//  temporarily label the new edge vertices, and the new triangles for future instruction
						
				faceRecord[i] = new PiVector[numEdges];
				// numEdges is reused as the insertion index into faceRecord[i].
				numEdges = 0; 
				for (int j=0; j<sternSize; j++) {
		
					//    #          i             j        j-1         j          j-1         k
					//    #         ___           ___      ___         ___        ___        ____
					//    #        |   |         |   |    |   |       |   |      |   |      |   |
					//    #        |___|         |___|    |___|       |___|      |___|      |___|
								
					int link = sternLink.m_data[j];
					if (link > i) {
		
						//   the face between vertex i and sternLink[j] does not exist yet.
						//   create a face record.
								
						faceRecord[i][numEdges] = new PiVector(9);
		
						faceRecord[i][numEdges].m_data[0] = link;
							
						// (sternSize+j-1)%sternSize wraps to the flag on the right; with sternSize
						// 5, j = 0 gives 4, the last element around the closed star.
						faceRecord[i][numEdges].m_data[1] = edgeVertex.m_data[(sternSize+j-1)%sternSize];
						faceRecord[i][numEdges].m_data[2] = sternElement.m_data[(sternSize+j-1)%sternSize];
						faceRecord[i][numEdges].m_data[3] = edgeVertex.m_data[j];
						faceRecord[i][numEdges].m_data[4] = sternElement.m_data[j];
							
						numEdges++;
		
					}
					else {   
		
						/*   (link <= i).  The face between vertex i and sternLink[j]
									 has been created by the previous vertex sternLink[j]. 
									 See what the link of vertex sternLink[j] is.
									 link = (vi+1) (vi)           vi = sternLink[j]
									 ____            
									 |    /
									 |   /  
									 |  /
									 | /     
									 |/ edgeVertex[j]
								(vi_1) X - - - - -
									 | \         
									 |  \       
									 |   \ 
									 |    \        
									 |_____\
							   elementBefore  sternElement[j-1]
						*/
								
						int vi = sternLink.m_data[j];
									
						// Completes the record that vertex vi made for edge (vi, i), matching on
						// slot 0 == i; if no record matches, nothing is written.
						int ln1 = faceRecord[vi].length;int m;
						for (m = 0; m<ln1; m++) 
							if (faceRecord[vi][m].m_data[0] == i) {
								// From this side the two corners beside the shared edge fill slots
								// 5 to 8, so the record ends up holding all four corners around
								// the edge.
								faceRecord[vi][m].m_data[5] = edgeVertex.m_data[(sternSize+j-1)%sternSize];
								faceRecord[vi][m].m_data[6] = sternElement.m_data[(sternSize+j-1)%sternSize];
								faceRecord[vi][m].m_data[7] = edgeVertex.m_data[j];
								faceRecord[vi][m].m_data[8] = sternElement.m_data[j];
							}
						   
					} 
		
				}  // for each edge of the star 
		
			}    // if the star is closed
		
			// 	3b.    The vertex is on the boundary of the polygon.
		
			else if (onBdryVertex[i]) {
		
		
				// An endpoint's face has the reused index i plus sternSize+2 new slots. Corners
				// occupy edgeVertex[2] to edgeVertex[sternSize+1], and edgeVertex[1] and
				// edgeVertex[sternSize+2] sit beside the two boundary edges.
				edgeVertex = new PiVector(sternSize+3);
		
				edgeVertex.m_data[0] = i;
				// Vertex i keeps its old position; it is not a corner of any element, so the
				// corner pass never overwrites it.
				newVertices[i] = PdVector.copyNew(oldVertices[i]);
		
				for (int j=1; j<sternSize+3; j++) {
					edgeVertex.m_data[j] = vertexPtr;
					vertexPtr++;
				}
		
				for (int j=0; j<sternSize; j++) {
					newElements[sternElement.m_data[j]].m_data[sternLocInd.m_data[j]] = edgeVertex.m_data[j+2];
				}
		
		
				//  temporarily label the new edge vertices, and the new triangles for future instruction
						
				int numEdges = 0; 
				// An open star has sternSize+1 link vertices, so edges are counted over j =
				// 0..sternSize.
				for (int j=0; j<sternSize+1; j++) {
					if (sternLink.m_data[j]>i) numEdges++;
				}
				faceRecord[i] = new PiVector[numEdges];
		
				numEdges = 0; 
				for (int j=0; j<sternSize+1; j++) {               // the face between stern[j] and stern[j+1]
		
					//    #                 j    stern[j+1]                       j
					//    #                 j        j                           j
					//    #                ___      ___                         ___  
					//    #               |   |    |   |                       |   | boundary edge
					//    #               |___|    |___|                       |___| 
							
					int link = sternLink.m_data[j];
					if (link > i) {
							
						//   the face between vertex i and sternLink[j] does not exist yet.
		
						faceRecord[i][numEdges] = new PiVector(9);
		
						faceRecord[i][numEdges].m_data[0] = link;
							
						faceRecord[i][numEdges].m_data[1] = edgeVertex.m_data[j+1];
						// -1 marks a side with no element; the boundary-edge pass looks for it to
						// put the missing vertex on the old edge.
						if (j==0) faceRecord[i][numEdges].m_data[2] = -1;   // there is no triangle on the left
						else		faceRecord[i][numEdges].m_data[2] = sternElement.m_data[j-1];
		
						faceRecord[i][numEdges].m_data[3] = edgeVertex.m_data[j+2];
						// For j == sternSize, slot 3 is the extra vertex edgeVertex[sternSize+2]
						// and no element lies on that side.
						if (j==sternSize) 	faceRecord[i][numEdges].m_data[4] = -1;
						else faceRecord[i][numEdges].m_data[4] = sternElement.m_data[j];
							
						numEdges++;
		
					}
					
					else {   
		
						//   (link <= i).  The face between vertex i and sternLink[j]
						//   has been created by the previous vertex sternLink[j]. 
						//   See what the link of vertex sternLink[j] is.
									
						int vi = sternLink.m_data[j];
									
						int ln1 = faceRecord[vi].length;int m;
						for (m = 0; m<ln1; m++) 
							if (faceRecord[vi][m].m_data[0] == i) {
								faceRecord[vi][m].m_data[5] = edgeVertex.m_data[j+1];
								if (j==0)faceRecord[vi][m].m_data[6] = -1;
								else faceRecord[vi][m].m_data[6] = sternElement.m_data[(sternSize+j-1)%sternSize];
								faceRecord[vi][m].m_data[7] = edgeVertex.m_data[j+2];
								if (j==sternSize) faceRecord[vi][m].m_data[8] = -1;
								else faceRecord[vi][m].m_data[8] = sternElement.m_data[j];	
							}

						   
					} 
		
				}  // for each edge of the star 
		
				// Only for endpoints is the texture and vertex-based vector data of vertex i
				// carried over unchanged, matching its kept position.
				if (vertexTexturesflag) newVertexTextures[i]=
											((PgPointSet)set).getVertexTexture(i);
				if (oldVectorCount>0) {										
					for (int j=0;j<oldVectorCount;j++) {
						PgVectorField field = ((PgPointSet)set).getVectorField(j);
						oldVectorBase = field.getBasedOn();
						if (oldVectorBase==0) {             // vertex based
							newField[j][i] = PdVector.copyNew(field.getVector(i));
						}
					}	
				}											
											    
		
			}		    // if onBdryVertex[i]
		
			//  ------------------------------  
			//  ------------------------------  
			//  -------- 4 ----------------- inner vertex with open star
		
			else {
			
				// An interior open-star vertex reuses index i as slot 0 and adds one extra slot at
				// the end, with corners in edgeVertex[1] to edgeVertex[sternSize]. Here index i
				// itself lies beside the first boundary edge, so the boundary-edge pass gives it a
				// new position on that edge.
				edgeVertex = new PiVector(sternSize+2);
		
				edgeVertex.m_data[0] = i;
		
				for (int j=1; j<sternSize+2; j++) {
					edgeVertex.m_data[j] = vertexPtr;
					vertexPtr++;
				}
		
				for (int j=0; j<sternSize; j++) {
					newElements[sternElement.m_data[j]].m_data[sternLocInd.m_data[j]] = edgeVertex.m_data[j+1];
				}
		
		
				int numEdges = 0; 
				for (int j=0; j<sternSize+1; j++) {
					if (sternLink.m_data[j]>i) numEdges++;
				}
				faceRecord[i] = new PiVector[numEdges];
		
				numEdges = 0; 
				for (int j=0; j<sternSize+1; j++) {               // the face between stern[j] and stern[j+1]
			
					//       #         i      j-1        j
					//    #         ___      ___
					//    #        |   |    |   |
					//    #        |___|    |___|
							
					int link = sternLink.m_data[j];
					if (link > i) {
						//   the face between vertex i and sternLink[j] does not exist yet.
							
						faceRecord[i][numEdges] = new PiVector(9);
						faceRecord[i][numEdges].m_data[0] = link;
							
						// For j = 0 this is index i itself, paired with -1 in slot 2.
						faceRecord[i][numEdges].m_data[1] = edgeVertex.m_data[j];
						if (j==0) faceRecord[i][numEdges].m_data[2] = -1;
						else faceRecord[i][numEdges].m_data[2] = sternElement.m_data[j-1];
		
						faceRecord[i][numEdges].m_data[3] = edgeVertex.m_data[j+1];
						if (j==sternSize) faceRecord[i][numEdges].m_data[4] = -1;
						else faceRecord[i][numEdges].m_data[4] = sternElement.m_data[j];
							
						numEdges++;
		
					}
		
					else {       //  (link <= i).  The face between vertex i and sternLink[j]
								 //  has been created by the previous vertex sternLink[j]. 
								 //  See what the link of vertex sternLink[j] is.
								 	
						int vi = sternLink.m_data[j];
		
						int ln1 = faceRecord[vi].length;int m;
						for (m = 0; m<ln1; m++) 
							if (faceRecord[vi][m].m_data[0] == i) {
								faceRecord[vi][m].m_data[5] = edgeVertex.m_data[j];
								if (j==0) faceRecord[vi][m].m_data[6] = -1;
								else faceRecord[vi][m].m_data[6] = sternElement.m_data[j-1];
								faceRecord[vi][m].m_data[7] = edgeVertex.m_data[j+1];
								if (j==sternSize) faceRecord[vi][m].m_data[8] = -1;
								else faceRecord[vi][m].m_data[8] = sternElement.m_data[j];	
							}
							
		
					} 			// if the face has been created
		
				}  				// for each edge of the star 
				
			}                	// if it is not on the boundary
		
			// The filled edgeVertex becomes vertex i's new face in the next slot after the old
			// elements.
			newElements[elementPtr] = edgeVertex;
			if (elementColorsflag) {

				int red=0;
				int green=0;
				int blue=0;
				for (int j=0;j<sternSize;j++) {
					Color polycolor = set.getElementColor(sternElement.m_data[j]);

					red+=polycolor.getRed();
					green+=polycolor.getGreen();
					blue+=polycolor.getBlue();

				}
				// The face color is the integer average of the star's element colors; (255,0,0)
				// and (0,0,255) give (127,0,127).
				newElementColors[elementPtr] = 
					new Color(red/sternSize,green/sternSize,blue/sternSize);
			}

			if (elementBackColorsflag) {

				int red=0;
				int green=0;
				int blue=0;
				for (int j=0;j<sternSize;j++) {
					Color polycolor = set.getElementBackColor(sternElement.m_data[j]);

					red+=polycolor.getRed();
					green+=polycolor.getGreen();
					blue+=polycolor.getBlue();

				}
				newElementBackColors[elementPtr] = 
					new Color(red/sternSize,green/sternSize,blue/sternSize);
			}

			if (oldVectorCount>0) {										
				for (int j=0;j<oldVectorCount;j++) {
					PgVectorField field = ((PgPointSet)set).getVectorField(j);
					oldVectorBase = field.getBasedOn();
					if (oldVectorBase==1) {             // element based
						// Element-based vectors of the new face are the mean over all elements of
						// the star.
						PdVector sum=PdVector.copyNew(field.getVector(sternElement.m_data[0]));
						for (int k=1;k<sternSize;k++) {
							sum.add(field.getVector(sternElement.m_data[k]));
						}
						sum.multScalar((double)(1.) / sternSize);
						newField[j][elementPtr] = sum;
					}
				}	
			}
								
			elementPtr++;
		
		}      //  for each vertex i = 0,...,oldNumVertices-1
		
		//  -----------------------------------------
		//                completed element, (edge )vertices, color list
		//  -----------------------------------------
		
		
		//  ------------   vertices of the snubtruncate
		
		for (int i =0; i<oldNumElements; i++) {
			PiVector oldElement = oldElements[i];
			PiVector newElement = newElements[i];
			int oldSize = oldElement.getSize(); 
			PdVector[] oldVec = new PdVector[oldSize];
			PdVector[] newVec = new PdVector[oldSize];
			PdVector angles = new PdVector(oldSize);
			
			// Corner k becomes the sum over j of angles[j] times the vertex j steps further around
			// the element. The weights add up to (1-depth)(1-sharp) + (1-depth)sharp + n*depth/n =
			// 1. With n=4, depth 0.4 and sharp 0.25 they are 0.55, 0.25, 0.1, 0.1. Depth 0 with
			// sharp 0 keeps each corner on its old vertex; depth 1 moves every corner to the
			// centroid.
			angles.m_data[0]=(1.-depth)*(1.-sharp) + 
								depth*1./oldSize;
			for (int j=0;j<oldSize;j++) {                     // first iteration
				oldVec[j]=oldVertices[oldElement.m_data[j]];
				newVec[j]=PdVector.copyNew(oldVec[j]);
				newVec[j].multScalar(angles.m_data[0]);
				// The scaled vector is stored at once and the passes below update the same object,
				// so newVertices ends with the finished corner.
				newVertices[newElement.m_data[j]] = newVec[j];
			}
			
			for (int j=1; j<oldSize; j++) {                     // from second to finish
				if (j==1) angles.m_data[j]=(1.-depth)*(sharp) + 
											depth*1./oldSize;
				else      angles.m_data[j]=depth*1./oldSize;
	
				for (int k=0;k<oldSize;k++) {
					// (k+j)%oldSize walks around the element from corner k, so every corner uses
					// the same weight sequence rotated to start at itself.
					newVec[k].blendBase(newVec[k],angles.m_data[j], oldVec[(k+j)%oldSize]); 
				}
			} 
			
			
			if (vertexColorsflag) {
	//  blend vertex colors with the same weights
				   
				PdVector rcolor = new PdVector(oldSize);
				PdVector gcolor = new PdVector(oldSize);
				PdVector bcolor = new PdVector(oldSize);
				
				for (int j=0;j<oldSize;j++) {
		
					Color polycolor = 
						((PgPointSet)set).getVertexColor(oldElement.m_data[j]);
				
					double r = polycolor.getRed();
					double g = polycolor.getGreen();
					double b = polycolor.getBlue();
					
					for (int k=0;k<oldSize;k++) {
						// Corner k gets vertex j's color with weight angles[(k-j) mod oldSize];
						// channels are summed per corner and truncated to int when the Color is
						// built.
						rcolor.m_data[k]+=r*
							angles.m_data[(k-j+oldSize)%oldSize];
						gcolor.m_data[k]+=g*
							angles.m_data[(k-j+oldSize)%oldSize];
						bcolor.m_data[k]+=b*
							angles.m_data[(k-j+oldSize)%oldSize];
						
					}
				}	   
				   
				for (int j=0;j<oldSize;j++) {

					newVertexColors[newElement.m_data[j]] = 
										new Color((int)rcolor.m_data[j], 
													(int)gcolor.m_data[j], 
													(int)bcolor.m_data[j]);
				}
		
			}
			if (oldVectorCount>0) {								
				for (int j=0;j<oldVectorCount;j++) {
					PgVectorField field = ((PgPointSet)set).getVectorField(j);
					oldVectorBase = field.getBasedOn();
					if (oldVectorBase==0) {             // vertex based
						// Vertex-based vectors at the corners use the same weights and the same
						// rotation as the positions.
						PdVector[] oldVec1 = new PdVector[oldSize];
						PdVector[] newVec1 = new PdVector[oldSize];
						for (int k=0;k<oldSize;k++) {
							oldVec1[k]=field.getVector(oldElement.m_data[k]);
							newVec1[k]=PdVector.copyNew(oldVec1[k]);
							newVec1[k].multScalar(angles.m_data[0]);
							newField[j][newElement.m_data[k]] = newVec1[k];
						}
						for (int k=1; k<oldSize; k++) {                     // from second to finish
							for (int l=0;l<oldSize;l++) {
								newVec1[l].blendBase(newVec1[l],angles.m_data[k], oldVec1[(l+k)%oldSize]); 
							}
						} 
					}
				}	
			}
								
			if (vertexTexturesflag) {
				PdVector[] oldVec2 = new PdVector[oldSize];
				for (int k=0;k<oldSize;k++) {
					// Vertex textures of the corners are combined exactly like the positions.
					oldVec2[k]=set.getVertexTextures()[oldElement.m_data[k]];
				}
				PdVector[] newVec2 = new PdVector[oldSize];
				for (int k=0;k<oldSize;k++) {
					newVec2[k]=PdVector.copyNew(oldVec2[k]);
					newVec2[k].multScalar(angles.m_data[0]);
					newVertexTextures[newElement.m_data[k]] = newVec2[k];
				}
				for (int k=1; k<oldSize; k++) {                     // from second to finish
					for (int l=0;l<oldSize;l++) {
						newVec2[l].blendBase(newVec2[l],angles.m_data[k], 
											oldVec2[(l+k)%oldSize]); 
					}
				} 
			}
			
			if (elementTexturesflag) {
				// Textures of old element i are blended among its own corners and written back
				// before the element count changes, while old indices still address them.
				PdVector[] oldVec3 = set.getElementTexture(i);
				PdVector[] newVec3 = new PdVector[oldSize];
				for (int k=0;k<oldSize;k++) {
					newVec3[k]=PdVector.copyNew(oldVec3[k]);
					newVec3[k].multScalar(angles.m_data[0]);
				}
				for (int k=1; k<oldSize; k++) {                     // from second to finish
					for (int l=0;l<oldSize;l++) {
						newVec3[l].blendBase(newVec3[l],angles.m_data[k], 
											oldVec3[(l+k)%oldSize]); 
					}
				} 
				set.setElementTexture(i,newVec3);
			}
		}   
		
		//  ---------    two new triangles on each old edge
		//   #    on boundary edges, the new edge vertices missing an element are
		//   #    placed on the old edge between vertex ii and its neighbor.
		//   -------------------------
		
		for (int ii =0; ii<oldNumVertices; ii++) {
			// Each record holds four corner vertices around one old edge, plus the elements beside
			// them or -1, and yields two triangles.
			int s = faceRecord[ii].length;
			for (int jj=0; jj<s; jj++) { 
						
				PiVector rec = faceRecord[ii][jj];
		
				// A -1 in slot 2 or 4 marks a boundary edge. The corner slot without an element
				// has no position yet, so both vertices without an element are placed on the old
				// edge.
				if (rec.m_data[2]==-1 || rec.m_data[4]==-1) {
							
					//       Writing rule:    ii-->0;   rec.m_data[0]-->1 
					//  
					//  move the two vertices to vertex[ii] + sharpsVec[k]*(vertex[rec.m_data[0]]-vertex[ii])
		
					PdVector center = oldVertices[ii];
					PdVector side = PdVector.subNew(oldVertices[rec.m_data[0]], center);
		
					// fac stays 1, so the divisions by fac below leave the fractions unchanged.
					double fac = 1.;
					PiVector vInd = new PiVector(2);
					
					if (rec.m_data[2]==-1) {
						// Filling the empty slot from its sibling gives it a vector that the loop
						// below overwrites; the copied value does not survive.
						newVertices[rec.m_data[1]]=PdVector.copyNew(newVertices[rec.m_data[3]]); 
						vInd.m_data[0] = rec.m_data[1];
						
					}
					else {
						newVertices[rec.m_data[3]]=PdVector.copyNew(newVertices[rec.m_data[1]]);
						vInd.m_data[0] = rec.m_data[3];
						}
							
					if (rec.m_data[6]==-1) {
						newVertices[rec.m_data[5]]=PdVector.copyNew(newVertices[rec.m_data[7]]);
						vInd.m_data[1] = rec.m_data[5];
						}
					else {newVertices[rec.m_data[7]]=PdVector.copyNew(newVertices[rec.m_data[5]]);
						vInd.m_data[1] = rec.m_data[7];
						}
		
							
					// The placed vertices lie at fractions t0 and t1 of the way from vertex ii
					// toward its neighbour; with depth 0.4 and sharp 0.25, t0 = 0.2 + 0.15 = 0.35
					// and t1 = 0.8.
					PdVector sharpsVec = new PdVector(2);
					sharpsVec.m_data[0] = 0.5*depth+sharp*(1-depth);
					sharpsVec.m_data[1] = 1.-0.5*depth;

					
					for (int k=0;k<2;k++) {
						newVertices[vInd.m_data[k]].copy(side);
						newVertices[vInd.m_data[k]].multScalar(sharpsVec.m_data[k]);
						newVertices[vInd.m_data[k]].add(center);
					}
					
					//				alpha blended vertex color
					
					if (vertexColorsflag) {
						// Colors, vertex-based vectors and textures of the placed vertices are
						// blended linearly between the two old endpoints with the same fractions.
						Color cc0 = ((PgPointSet)set).getVertexColor(ii);
						Color cc2 = ((PgPointSet)set).getVertexColor(rec.m_data[0]);
						for (int k=0;k<2;k++) {
							double r = cc0.getRed()*
									(1.-sharpsVec.m_data[k]/fac) + 
									cc2.getRed()*sharpsVec.m_data[k]/fac;
							double g = cc0.getGreen()*
									(1.-sharpsVec.m_data[k]/fac) + 
									cc2.getGreen()*sharpsVec.m_data[k]/fac;
							double b = cc0.getBlue()*
									(1.-sharpsVec.m_data[k]/fac) + 
									cc2.getBlue()*sharpsVec.m_data[k]/fac;
									
							newVertexColors[vInd.m_data[k]] = 
										new Color((int)r, (int)g, (int)b);
						}
		
					}
					if (oldVectorCount>0) {										
						for (int j=0;j<oldVectorCount;j++) {
							PgVectorField field = ((PgPointSet)set).getVectorField(j);
							oldVectorBase = field.getBasedOn();
							if (oldVectorBase==0) {             // vertex based
								PdVector v0 = field.getVector(ii);
								PdVector v2 = field.getVector(rec.m_data[0]);
								for (int k=0;k<2;k++) {
									newField[j][vInd.m_data[k]] = 
										PdVector.blendNew(1.-sharpsVec.m_data[k]/fac,v0, 
												sharpsVec.m_data[k]/fac, v2);								
								}
							}
						}	
					}
					if (vertexTexturesflag) {
						PdVector v0 = set.getVertexTextures()[ii];
						PdVector v2 = set.getVertexTextures()[rec.m_data[0]];
						for (int k=0;k<2;k++) {
							newVertexTextures[vInd.m_data[k]] = 
								PdVector.blendNew(1.-sharpsVec.m_data[k]/fac,v0, sharpsVec.m_data[k]/fac, v2);								
						}
					}
		
				}
		
		
				// ----------------------------------------------
						
				PiVector f0 = new PiVector(3);
				PiVector f1 = new PiVector(3);
				f0.m_data[0] = rec.m_data[3];
				f0.m_data[1] = rec.m_data[1];
				// When the element beside [1] is also the element beside [5], those two corners
				// lie on the same side of the edge, so the quadrilateral is split along [3]-[5].
				// Otherwise [1] shares its element with [7] and the split runs along [3]-[7].
				if (rec.m_data[2]==rec.m_data[6]) { 
					f0.m_data[2]=rec.m_data[5];
					f1.m_data[0]=rec.m_data[3];  
					f1.m_data[1]=rec.m_data[5];
					f1.m_data[2]=rec.m_data[7]; 
				}
				else {
					f0.m_data[2]=rec.m_data[7];
					f1.m_data[0]=rec.m_data[3];  
					f1.m_data[1]=rec.m_data[7];
					f1.m_data[2]=rec.m_data[5]; 
					}
						
				
				// Triangles take consecutive slots after the vertex faces; step 1 reserved two per
				// edge, and each edge gets one record, from its lower endpoint.
				newElements[elementPtr] = f0;
				newElements[elementPtr+1] = f1;		
				
				if (elementColorsflag) {
					int rr=0;
					int gg=0;
					int bb=0;
					int kk=0;			
					Color polycolor;
					for (int k=0;k<2;k++) {
						// Slots 2 and 4 name the elements beside the edge. A -1 side is skipped
						// and kk counts the rest, so a boundary edge takes its single element's
						// color.
						if (rec.m_data[2+2*k]!=-1) {
							polycolor=set.getElementColor
														(rec.m_data[2+2*k]);
							rr+=polycolor.getRed();
							gg+=polycolor.getGreen();
							bb+=polycolor.getBlue();
							kk++;
						}
					}
					polycolor = new Color(rr/kk,gg/kk,bb/kk);
					newElementColors[elementPtr]= polycolor;
					newElementColors[elementPtr+1] = polycolor;	
						
				}
				if (elementBackColorsflag) {
					int rr=0;
					int gg=0;
					int bb=0;
					int kk=0;			
					Color polycolor;
					for (int k=0;k<2;k++) {
						if (rec.m_data[2+2*k]!=-1) {
							polycolor=set.getElementBackColor
														(rec.m_data[2+2*k]);
							rr+=polycolor.getRed();
							gg+=polycolor.getGreen();
							bb+=polycolor.getBlue();
							kk++;
						}
					}
					polycolor = new Color(rr/kk,gg/kk,bb/kk);
					newElementBackColors[elementPtr]= polycolor;
					newElementBackColors[elementPtr+1] = polycolor;	
						
				}

				if (oldVectorCount>0) {										
					for (int j=0;j<oldVectorCount;j++) {
						PgVectorField field = ((PgPointSet)set).getVectorField(j);
						oldVectorBase = field.getBasedOn();
						if (oldVectorBase==1) {             // element based
							// Element-based vectors of both triangles are the mean over the one or
							// two elements beside the edge, with -1 sides skipped.
							PdVector sum=new PdVector(field.getDimOfVectors());
							int kk=0;
							for (int k=0;k<2;k++) {
								if (rec.m_data[2+2*k]!=-1) {
									sum.add(field.getVector(rec.m_data[2+2*k]));
									kk++;
								}
							}
							sum.multScalar((double)(1.) / kk);
							newField[j][elementPtr] = sum;
							newField[j][elementPtr+1] = sum;
						}
					}	
				}
								
				elementPtr+=2;
			}
		}
			
		
		((PgPointSet)set).setNumVertices(newNumVertices);	
		((PgPointSet)set).setVertices(newVertices);
		// The set is rewritten only after every pass, because all passes above read old elements,
		// colors, textures and fields from it.
		set.setNumElements(newNumElements);		
		set.setElements(newElements);
		if (elementTexturesflag) {								
			// Element textures are resized to the new count; old elements keep the blended
			// textures set earlier, and every face and triangle added after them gets zero
			// textures.
			set.assureElementTextures();
			PdVector[][] newVec4 = set.getElementTextures();
			for (int k=oldNumElements;k<newNumElements;k++) {
				int k1 = newVec4[k].length;
				for (int k2=0;k2<k1;k2++) {
					newVec4[k][k2].setConstant(0.);
				}
			}	
			
		}
		
		// Colors are written after setNumElements, so indices up to newNumElements are in range.
		if(elementColorsflag) {
			for (int i=0;i<newNumElements;i++) {
				set.setElementColor(i,newElementColors[i]);
			}	
		}
		if(elementBackColorsflag) {
			for (int i=0;i<newNumElements;i++) {

				set.setElementBackColor(i,newElementBackColors[i]);
			}	
		}
		if (vertexColorsflag) {
			for (int i=0;i<newNumVertices;i++) {
				((PgPointSet)set).setVertexColor(i,newVertexColors[i]);
			}	
		}
		
		if (vertexTexturesflag) {										
			((PgPointSet)set).setVertexTextures(newVertexTextures);
		}
		// Each field is resized to the new count of what it is based on before its rebuilt vectors
		// are installed.
		for (int i=0;i<oldVectorCount;i++) {
			PgVectorField field = ((PgPointSet)set).getVectorField(i);
			oldVectorBase = field.getBasedOn();
			if (oldVectorBase==1) {             // element based
				field.setNumVectors(newNumElements);
			}
			else {field.setNumVectors(newNumVertices);}
			field.setVectors(newField[i]);
		}	
		
		//------ remove old boundaries, rebuild normals and neighbours
		if (set.hasBoundary()) {set.removeBoundaries();}
		if (set.hasElementNormals()) {set.makeElementNormals();}
		if (((PgPointSet)set).hasVertexNormals()) {set.makeVertexNormals();}
		
		set.makeNeighbour();
		
	}
	
	 
}
