package jvx.geom;

import java.util.Vector;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 *	This workshop extracts the parameter lines of an element set and refines them.
 *	These curves help to understand how the object is generated and how it is mapped to 
 *	the parameter space.
 */

public class PwParameterLines extends PjWorkshop {

	/** Geometry this workshop is working on */
	protected PgElementSet 	m_elementSet;

	/** Grade how often boundary should get refined. */
	protected PuInteger		m_grade = new PuInteger( PsConfig.getMessage( 54452));

	/**
	 *	Constructor
	 */
	public PwParameterLines(){
		super( PsConfig.getMessage( 54451));
		m_grade.setDefBounds( 1, 5, 1, 1 );
		m_grade.setDefValue( 1 );
		m_grade.init();
		m_grade.setValue( 1 );
		if( this.getClass() == PwParameterLines.class) {
			this.init();
		}
	}

	/**
	 * Initialize and reset all data.
	 */
	public void init(){
		super.init();
	}

	/**
	 * Set geometry to work on. 
	 */
	public void setGeometry(PgElementSet elementSet) {
		super.setGeometry(elementSet);
		this.m_elementSet = elementSet;
	}

	/**
	 * Reset Workshop and geometry.
	 */
	public void reset() {
		super.reset();
		if (this.m_elementSet != null && this.m_geomSave != null) {
			this.m_elementSet.copy(this.m_geomSave);
			this.m_elementSet.update(this.m_elementSet);
		}
	}

	/**
	 * Refine parameter lines. 
	 */
	public void refineParameterLines() {
		if (this.m_elementSet != null && 
				this.m_geomSave != null) {
			this.m_elementSet.copy(this.m_geomSave);
		}
		PwParameterLines.refineParameterLines(this.m_elementSet, this.m_grade.getValue());
	}

	/**
	 * Extract parameter lines. 
	 */
	public void getParameterLines() {
		PgPolygonSet polygonSet = PwParameterLines.getParameterLines(this.m_elementSet);
		PvDisplayIf display = this.getDisplay();
		display.addGeometry(polygonSet);
		display.update(display);
	}

	/**
	 * Generate a polygon set which contains the parameter lines of the element set.
	 * @param elementSet geometry used to extract the parameter lines
	 * @return polygon set where all polygons define a connected parameter line
	 */
	public static jv.geom.PgPolygonSet getParameterLines(jv.geom.PgElementSet elementSet){
		Vector polyLines = extractParameterLines(elementSet);
		PgPolygonSet polygonSet = new PgPolygonSet(elementSet.getDimOfVertices());
		polygonSet.setNumVertices(elementSet.getNumVertices());
		polygonSet.setVertices(elementSet.getVertices());
		int numPolyLines = polyLines.size();
		polygonSet.setNumPolygons(numPolyLines);
		for(int i = 0; i < numPolyLines; i++){
			PiVector [] polyCurve = (PiVector []) polyLines.elementAt(i);
			// start vertex of each segment followed by the end vertex of the last segment;
			int numSegments = polyCurve.length;
			PiVector polygon = new PiVector(numSegments + 1);
			int j = 0; 
			for(; j < numSegments; j++){
				polygon.m_data[j] = polyCurve[j].m_data[0];
			}
			polygon.m_data[numSegments] = polyCurve[numSegments - 1].m_data[1];
			polygonSet.setPolygon(i, polygon);
		}
		polygonSet.setName(PsConfig.getMessage( 45004 ) + " " + 
				elementSet.getName());
    polygonSet.removeUnusedVertices();
		return polygonSet;
	}

	/**
	 * Extract parameter lines of an element set. 
	 * @param elementSet geometry used to extract the parameter lines
	 * @return vector of different strips where each element defines the polyline for one strip
	 */
	private static Vector extractParameterLines(jv.geom.PgElementSet elementSet) {
		int numVertices = elementSet.getNumVertices();
		int numElements = elementSet.getNumElements();
		PiVector [] elements = elementSet.getElements();
		PgVertexStar vertexStar = new PgVertexStar();
		// Mark all vertices on the boundary;
		boolean [] boundary = new boolean[numVertices];
		for(int i = 0; i < boundary.length; i++){
			boundary[i] = false;
		}
		// find the boundaries of the element set;
		// Vertices of the border line in its correct order
		Vector boundLines = new Vector();
		// Indices of the edges incident to each vertex
		PiVector [] edgeLinkElem = new PiVector[numVertices];
		for(int i = 0; i < numElements; i++){
			int numEdges = elements[i].getSize();
			for(int k = 0; k < numEdges; k++){
				int tmpVert = elements[i].m_data[k];
				if(edgeLinkElem[tmpVert] == null){
					// extract information about the relevant vertices and 
					// edges, mark the boundary vertices
					vertexStar.makeVertexStar(elementSet, tmpVert, i);
					// number of links, elements in vertex star;
					int numVStar = vertexStar.getSize();
					// links of the vertex star;
					PiVector vsLink = vertexStar.getLink();
					// elements of the vertex star;
					// (span the links of the vertex star);
					PiVector vsElem = vertexStar.getElement();
					// store links restricted to the boundary for each vertex
					edgeLinkElem[tmpVert] = new PiVector(vsLink.getSize());
					edgeLinkElem[tmpVert].setConstant(-1);
					if(vertexStar.isClosed()){
						// Mark all vertices with an even valency as boundary vertices.
						if(numVStar % 2 == 0){
							boundary[tmpVert] = true;
						}
						for(int j = 0; j < numVStar; j++){
							if(vsLink.m_data[j] > tmpVert){
								boundLines.addElement(new PiVector(tmpVert, vsLink.m_data[j], vsElem.m_data[j], vsElem.m_data[(j - 1 + numVStar) % numVStar]));
							}
						}
					} else {
						// Mark all vertices with an odd valency as boundary vertices (bnd of surface is closed).
						if(numVStar % 2 == 1){
							boundary[tmpVert] = true;
						}
						for(int j = 1; j < numVStar; j++){
							if(vsLink.m_data[j] > tmpVert){
								boundLines.addElement(new PiVector(tmpVert, vsLink.m_data[j], vsElem.m_data[j], vsElem.m_data[(j - 1 + numVStar) % numVStar]));
							}
						}
						// Add dummy element to open vertex star for dead end edges of the boundary.
						if(vsLink.m_data[0] > tmpVert){
							boundLines.addElement(new PiVector(tmpVert, vsLink.m_data[0], vsElem.m_data[0], -1));
						}
						if(vsLink.m_data[numVStar] > tmpVert){
							boundLines.addElement(new PiVector(tmpVert, vsLink.m_data[numVStar], vsElem.m_data[numVStar - 1], -1));
						}
					}
				}
			}
		}
		for(int i = 0; i < numVertices; i++){
			if(edgeLinkElem[i] == null){
				edgeLinkElem[i] = new PiVector(0);
			}
		}
		// The linked list used to store parterner borders for non vertex connected boundary pieces;
		PiVector [] boundNext = new PiVector[boundLines.size()];
		// The linked boundary with its correct element relation;
		PiVector [] boundLine = new PiVector[boundLines.size()];
		// The right neighbours of each edge will be stored;
		for(int i = 0; i < boundLines.size(); i++){
			boundLine[i] = (PiVector) boundLines.elementAt(i);
			boundNext[i] = new PiVector(2);			// at most two border pieces can connect;
			boundNext[i].setConstant(-1);
			int j = 0;
			for(; edgeLinkElem[boundLine[i].m_data[0]].m_data[j] != -1; j++){
			}
			edgeLinkElem[boundLine[i].m_data[0]].m_data[j] = i;
			j = 0;
			for(; edgeLinkElem[boundLine[i].m_data[1]].m_data[j] != -1; j++){
			}
			edgeLinkElem[boundLine[i].m_data[1]].m_data[j] = i;
		}
		PiVector closedChain = new PiVector();
		for(int i = 0; i < numVertices; i++){
			if(boundary[i]){
				vertexStar.makeVertexStar(elementSet, i, 
						boundLine[edgeLinkElem[i].m_data[0]].m_data[2]);
				if(vertexStar.isClosed()){
					PiVector vsLink = vertexStar.getLink();
					int numVStar = vertexStar.getSize();
					closedChain.setSize(numVStar);
					for(int j = 0; j < numVStar; j++){
						for(int k = 0; k < numVStar; k++){
							if((boundLine[edgeLinkElem[i].m_data[k]].m_data[0] == i && 
									boundLine[edgeLinkElem[i].m_data[k]].m_data[1] == vsLink.m_data[j]) || 
									(boundLine[edgeLinkElem[i].m_data[k]].m_data[1] == i && 
											boundLine[edgeLinkElem[i].m_data[k]].m_data[0] == vsLink.m_data[j])){
								closedChain.m_data[j] = edgeLinkElem[i].m_data[k]; 
								k = numVStar;
							}
						}
					}
					// Generate linked connection list of bndLine elements;
					// first and last element of vertex star do not have to be linked together (offset);
					// (forget links to all even vertices, they have been processed already;)
					int numVStarDiv2 = (int) (numVStar / 2);
					for(int j = 0; j < numVStarDiv2; j++){
						int startEdge = closedChain.m_data[j];
						int endEdge = closedChain.m_data[j + numVStarDiv2];
						if(boundNext[startEdge].m_data[0] == -1){
							boundNext[startEdge].m_data[0] = endEdge;
						} else {
							boundNext[startEdge].m_data[1] = endEdge;
						}
						if(boundNext[endEdge].m_data[0] == -1){
							boundNext[endEdge].m_data[0] = startEdge;
						} else {
							boundNext[endEdge].m_data[1] = startEdge;
						}
					}
				}
			}
		}
		// All boundary pieces are identified and linked together now.
		// The boundary pieces are used to generate an ordered polygon;
		// Extract the loops, the correct elements will be used while processing
		// the border lines;
		boolean [] borderUsed = new boolean[boundLine.length];
		// In case the surface has a boundary, this boundary is not allowed to be split.
		Vector bLoop = new Vector();
		if(elementSet.hasBoundary()){
			PgBndPolygon [] bndPolygon = elementSet.getBoundaries();
			int numBnd = bndPolygon.length;
			for(int i = 0; i < numBnd; i++){
				PiVector bnd = bndPolygon[i].getVertexInd();
				int numVert = bndPolygon[i].getNumVertices();
				PiVector [] orgBndLine = new PiVector[numVert - 1];
				for(int j = 0; j < (numVert - 1); j++){
					int vert0 = bnd.m_data[j];
					int vert1 = bnd.m_data[j + 1];
					int jj = 0;
					int numEdgeLinkElem = edgeLinkElem[vert0].getSize();
					for(; jj < numEdgeLinkElem; jj++){
						if(boundLine[edgeLinkElem[vert0].m_data[jj]].m_data[0] == vert0 && 
								boundLine[edgeLinkElem[vert0].m_data[jj]].m_data[1] == vert1){
							break;
						}
						if(boundLine[edgeLinkElem[vert0].m_data[jj]].m_data[0] == vert1 && 
								boundLine[edgeLinkElem[vert0].m_data[jj]].m_data[1] == vert0){
							boundLine[edgeLinkElem[vert0].m_data[jj]].m_data[0] = vert0;
							boundLine[edgeLinkElem[vert0].m_data[jj]].m_data[1] = vert1;
							break;
						}
					}
					orgBndLine[j] = boundLine[edgeLinkElem[vert0].m_data[jj]];
					borderUsed[edgeLinkElem[vert0].m_data[jj]] = true;
				}
				bLoop.addElement(orgBndLine);	// The first i polylines of the vector are the boundary parts;
			}
		}
		// The interior line pieces are processed now;
		Vector line = new Vector();
		for(int i = 0; i < numVertices; i++){
			int numVEdge = edgeLinkElem[i].getSize();
			for(int j = 0; j < numVEdge; j++){
				if(!borderUsed[edgeLinkElem[i].m_data[j]]){
					// The starting line piece needs to be a border. 
					if(boundNext[edgeLinkElem[i].m_data[j]].m_data[1] == -1){
						line.removeAllElements();
						int startVert = i;
						int tmpLineElem = edgeLinkElem[i].m_data[j];
						if(boundNext[tmpLineElem].m_data[0] != -1){
							if(boundLine[boundNext[tmpLineElem].m_data[0]].m_data[0] == i ||
									boundLine[boundNext[tmpLineElem].m_data[0]].m_data[1] == i){
								if(boundLine[tmpLineElem].m_data[0] != i){
									startVert = boundLine[tmpLineElem].m_data[0];
								} else {
									startVert = boundLine[tmpLineElem].m_data[1];
								}
							}
						}
						int boundBorderCount = 0;
						do{
							if(boundLine[tmpLineElem].m_data[1] == startVert){
								int dummy = boundLine[tmpLineElem].m_data[0];
								boundLine[tmpLineElem].m_data[0] = boundLine[tmpLineElem].m_data[1];
								boundLine[tmpLineElem].m_data[1] = dummy;
							}
							line.addElement(boundLine[tmpLineElem]);
							boundBorderCount++;
							borderUsed[tmpLineElem] = true;
							startVert = boundLine[tmpLineElem].m_data[1];		// the new starting vertex;
							if(boundary[startVert]){
								// end of border line reached;
								if(boundNext[tmpLineElem].m_data[0] == -1){
									tmpLineElem = -1;
								} else if(!borderUsed[boundNext[tmpLineElem].m_data[0]]){
									tmpLineElem = boundNext[tmpLineElem].m_data[0];
								} else {
									tmpLineElem = boundNext[tmpLineElem].m_data[1];
								} 
							} else {
								tmpLineElem = -1;
							}
						} while(tmpLineElem != -1);
						PiVector [] orgBoundBorder = new PiVector[boundBorderCount];
						for(int k = 0; k < boundBorderCount; k++){
							orgBoundBorder[k] = (PiVector) line.elementAt(k);
						}
						bLoop.addElement(orgBoundBorder);
					}
				}
			}
		}
		for(int i = 0; i < numVertices; i++){
			if(boundary[i]){
				int numVEdge = edgeLinkElem[i].getSize();
				for(int j = 0; j < numVEdge; j++){
					if(!borderUsed[edgeLinkElem[i].m_data[j]]){
						// find an arbitrary border edge including i;
						// This procedure gives all border pieces with positive
						// orientation. There are no "empty" directions at
						// a vertex in the previous procedure.
						int tmpLineElem = edgeLinkElem[i].m_data[j];
						line.removeAllElements();
						int startVert = i;
						int boundBorderCount = 0;
						if(boundNext[tmpLineElem].m_data[0] != -1){
							if(boundLine[boundNext[tmpLineElem].m_data[0]].m_data[0] == i ||
									boundLine[boundNext[tmpLineElem].m_data[0]].m_data[1] == i){
								if(boundLine[tmpLineElem].m_data[0] != i){
									startVert = boundLine[tmpLineElem].m_data[0];
								} else {
									startVert = boundLine[tmpLineElem].m_data[1];
								}
							}
						}
						int firstLineElem = tmpLineElem;
						do{
							if(boundLine[tmpLineElem].m_data[1] == startVert){
								int dummy = boundLine[tmpLineElem].m_data[0];
								boundLine[tmpLineElem].m_data[0] = boundLine[tmpLineElem].m_data[1];
								boundLine[tmpLineElem].m_data[1] = dummy;
							}
							line.addElement(boundLine[tmpLineElem]);
							boundBorderCount++;
							borderUsed[tmpLineElem] = true;
							startVert = boundLine[tmpLineElem].m_data[1];		// the new starting vertex;
							// end of border line reached and not reached vertex i again;
							if(!borderUsed[boundNext[tmpLineElem].m_data[0]]){
								tmpLineElem = boundNext[tmpLineElem].m_data[0];
							} else {
								tmpLineElem = boundNext[tmpLineElem].m_data[1];
							} 
						} while((tmpLineElem != firstLineElem) && !borderUsed[tmpLineElem]);
						PiVector [] orgBoundBorder = new PiVector[boundBorderCount];
						for(int k = 0; k < boundBorderCount; k++){
							orgBoundBorder[k] = (PiVector) line.elementAt(k);
						}
						bLoop.addElement(orgBoundBorder);
					}
				}
			}
		} 
		return bLoop;
	}

	/**
	 * Refine parameter line, in order to improve geometry representation.
	 * @param elementSet element set where parameter lines should be refined
	 * @param level number of refinements
	 */
	public static void refineParameterLines(PgElementSet elementSet, int level){
		Vector polyLines = extractParameterLines(elementSet);
		PgPolygonSet polygonSet = new PgPolygonSet(elementSet.getDimOfVertices());
		polygonSet.setNumVertices(elementSet.getNumVertices());
		polygonSet.setVertices(elementSet.getVertices());
		if(elementSet.hasVertexNormals()){
			polygonSet.setVertexNormals(elementSet.getVertexNormals());
		}
		int numPolyLines = polyLines.size();
		polygonSet.setNumPolygons(numPolyLines);
		PiVector [][] polyCurves = new PiVector[numPolyLines][];
		for(int i = 0; i < numPolyLines; i++){
			PiVector [] polyCurve = (PiVector []) polyLines.elementAt(i);
			polyCurves[i] = polyCurve;
			// start vertex of each segment followed by the end vertex of the last segment;
			int numSegments = polyCurve.length;
			PiVector polygon = new PiVector(numSegments + 1);
			int j = 0; 
			for(; j < numSegments; j++){
				polygon.m_data[j] = polyCurve[j].m_data[0];
			}
			polygon.m_data[numSegments] = polyCurve[numSegments - 1].m_data[1];
			polygonSet.setPolygon(i, polygon);
		}
		PiVector [] elements = elementSet.getElements();
		PiVector [] neighbours = elementSet.getNeighbours();
		int additionalVertex = 1;
		for(int r = 0; r < level; r++){
			PwRefinePolygon.refineDLG(polygonSet);
			additionalVertex *= 2;
		}
		elementSet.setNumVertices(polygonSet.getNumVertices());
		elementSet.setVertices(polygonSet.getVertices());
		if(polygonSet.hasVertexNormals()){
			elementSet.setVertexNormals(polygonSet.getVertexNormals());
		}
		additionalVertex--;
		for(int i = 0; i < numPolyLines; i++){
			int numSegments = polyCurves[i].length;
			PiVector polygon = polygonSet.getPolygon(i);
			for(int j = 0; j < numSegments; j++){
				int start = polyCurves[i][j].m_data[0];
				int end = polyCurves[i][j].m_data[1];
				for(int side = 2; side < 4; side++){
					int elem = polyCurves[i][j].m_data[side];
					// Do we have a hole at the boundary in the parameter domain (non-genus 0 geometry)?
					// => There are no neighbours at the refined edge => skip element.
					if(elem != -1){
						int elemSize = elements[elem].getSize();
						elements[elem].setSize(elemSize + additionalVertex);
						neighbours[elem].setSize(elemSize + additionalVertex);
						// First check refined edge in the upper and the lower 
						// triangle of the refined quad.
						for(int kk = elemSize - 1; kk >= 0; kk--){
							if((elements[elem].m_data[(kk + 1) % elemSize] == end) && 
									(elements[elem].m_data[kk] == start)){
								// Update the neighbours:
								for(int h = elemSize - 1; h >= kk; h--)
									neighbours[elem].m_data[h + additionalVertex] = neighbours[elem].m_data[h];
								// Update the vertex information.
								for(int h = 0; h < additionalVertex; h++){
									elements[elem].m_data[kk + h + 1] = polygon.m_data[j * (1 + additionalVertex) + h + 1];
									// Update again the neighbours. The neighbour of the original edge 
									// gives all neighbour relations kk and all left neigbours of the
									// inserted refined polygon.
									if(kk > 0){
										neighbours[elem].m_data[kk + h] = neighbours[elem].m_data[kk - 1];
									} else {
										neighbours[elem].m_data[kk + h] = neighbours[elem].m_data[elemSize + additionalVertex - 1];
									}
								}
								break;
							} else if((elements[elem].m_data[(kk + 1) % elemSize] == start) && 
									(elements[elem].m_data[kk] == end)){
								// Update the neighbours:
								for(int h = elemSize - 1; h >= kk; h--)
									neighbours[elem].m_data[h + additionalVertex] = neighbours[elem].m_data[h];
								// Update the vertex information in reversed order.
								for(int h = 0; h < additionalVertex; h++){
									elements[elem].m_data[kk + h + 1] = polygon.m_data[j * (1 + additionalVertex) + (additionalVertex - h)];
									// Update again the neighbours. The neighbour of the original edge 
									// gives all neighbour relations kk and all left neigbours of the
									// inserted refined polygon.
									if(kk > 0){
										neighbours[elem].m_data[kk + h] = neighbours[elem].m_data[kk - 1];
									} else {
										neighbours[elem].m_data[kk + h] = neighbours[elem].m_data[elemSize + additionalVertex - 1];
									}
								}
								break;
							} else {
								elements[elem].m_data[kk + additionalVertex] = elements[elem].m_data[kk];
							}
						}
					}
				}
			}
		}
		if(elementSet.hasElementTextures()){
			int numElem = elementSet.getNumElements();
			PdVector [][] texture = elementSet.getElementTextures();
			PdVector [] newTexture;
			PdVector [] tmpTexture;
			int addVertex = 1;
			for(int r = 0; r < level; r++){
				addVertex = addVertex * 2;
			}
			for(int i = 0; i < numElem; i++){
				// search element i;
				tmpTexture = texture[i];
				int len = tmpTexture.length;
				newTexture = new PdVector[len * addVertex];
				for(int j = 0; j < len; j++){
					for(int k = 0; k < addVertex; k++){
						newTexture[addVertex * j + k] = 
							PdVector.blendNew( k  / (1.0 * addVertex), tmpTexture[(j + 1) % len], 
									(addVertex - k) / (1.0 * addVertex), tmpTexture[j]);
					}
				}
				texture[i] = newTexture;
			}
		}
		if(elementSet.hasBoundary()){
			PgBndPolygon [] bndPolygon = elementSet.getBoundaries();
			int numBnd = bndPolygon.length;
			for(int i = 0; i < numBnd; i++){
				bndPolygon[i].setNumVertices(polygonSet.getPolygon(i).getSize());
				bndPolygon[i].getVertexInd().copy(polygonSet.getPolygon(i));
				bndPolygon[i].makeElementInd();
			}
		}
		elementSet.assureDimOfElements();
	}
}
