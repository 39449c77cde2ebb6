/*
 * Two static in-place operations on a PgElementSet. punch replaces every polygon with a ring of
 * quadrilaterals joining it to an inset copy. It appends the new vertices after the old ones and
 * carries vector fields, colors and textures over to the new vertices and quads. dual swaps the
 * roles of vertices and elements: each old element becomes a dual vertex at its centroid, and each
 * old vertex becomes a dual polygon. Extra dual vertices are added for boundary edges and for
 * corners that close open stars, and per-vertex and per-element attributes trade places. Both
 * methods end by refreshing derived data such as neighbours, normals or boundaries.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Vector;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.geom.PuCleanMesh;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
* Workshop with modelling operations on element sets.
*/

public class PwModel extends PjWorkshop {



	/**
	* Replaces each element by a ring of quadrilaterals which connect the
	* element with a copy of it, blended towards the element center by the
	* given ratio. The original element itself is removed.
	*/
	public static void punch(PgElementSet polset, double ratio) {

		// Each inset point is ratio times the original point plus oneMinusRatio times the element
		// center; with ratio 0.8, vertex (1,0) and center (0,0) this gives (0.8,0).
		double oneMinusRatio = 1.0 - ratio;
		int numElements = polset.getNumElements();
		int numVertices = polset.getNumVertices();
		int elem;

		// punchElems holds the original element index lists; every later loop reads these lists,
		// even after the set's own elements are replaced.
		PiVector punchElems[] = new PiVector[numElements];
		for (elem = 0; elem < punchElems.length; elem++) {
			punchElems[elem] = PiVector.copyNew(polset.getElement(elem));
		}
		PdVector vertices[] = polset.getVertices();

		// Set sufficient size for vertices and elements.
		int numNewVertices = 0;
		// An element with k corners adds k inset vertices and k quads. For a cube of 6 quads this
		// gives 24 new vertices, 8+24=32 vertices and 24 elements in total.
		for (elem = 0; elem < punchElems.length; elem++) {
			numNewVertices += punchElems[elem].getSize();
		}
		int newNumVertices = numVertices + numNewVertices;
		// The original elements are dropped, so the element count equals the number of new
		// vertices, one quad per original edge.
		int newNumElements = numNewVertices;
		PiVector newElements[] = new PiVector[newNumElements];


		// Take care of vectorfields of graph.
		int numVectorFields = polset.getNumVectorFields();
		PdVector vectorFieldVectors[][] = new PdVector[numVectorFields][];
		for (int i = 0; i < numVectorFields; i++) {
			PgVectorField vectorField = polset.getVectorField(i);
			PdVector vfVectors[] = vectorField.getVectors();
			// A basedOn value of 1 is handled as element based: each of the k quads made from an
			// element receives that element's vector, in the same order as newElements.
			if (vectorField.getBasedOn() == 1) {
				// Vector field based on elements.
				int count = 0;
				vectorFieldVectors[i] = new PdVector[numNewVertices];
				for (elem = 0; elem < punchElems.length; elem++) {
					int size = punchElems[elem].getSize();
					for (int n = 0; n < size; n++) {
						vectorFieldVectors[i][count] = PdVector.copyNew(vfVectors[elem]);
						count++;
					}
				}
			}
			else {
				// Vector field based on vertices.
				PdVector newVector = new PdVector(vectorField.getDimOfVectors());
				// The original vectors keep indices below numVertices. The blended ones start at
				// numVertices and advance exactly like count in the vertex loop below, so field
				// index and vertex index stay aligned.
				int count = numVertices;
				vectorFieldVectors[i] = new PdVector[newNumVertices];
				// Copy all originals.
				for (elem = 0; elem < numVertices; elem++) {
					vectorFieldVectors[i][elem] = PdVector.copyNew(vectorField.getVector(elem));
				}
				// Create blend vectors for new ones.
				for (elem = 0; elem < punchElems.length; elem++) {
					// The field is blended like the positions: the center is taken over the
					// element's vertex vectors, then mixed with each corner's vector.
					PgGeometry.getCenterOfElement(newVector, vfVectors, punchElems[elem].m_data);
					int size = punchElems[elem].getSize();
					for (int n = 0; n < size; n++) {
						vectorFieldVectors[i][count+n] = PdVector.blendNew(ratio, vfVectors[punchElems[elem].m_data[n]],
							oneMinusRatio, newVector);
					}
					count += size;
				}
			}
		}
		// Take care of vertices and elements.
		polset.setNumVertices(newNumVertices);

		// newVertex is reused as the center buffer for every element; it is refilled by
		// getCenterOfElement before each element's corners are blended.
		PdVector newVertex = new PdVector(polset.getDimOfVertices());
		int count = numVertices;
		int elemIndex = 0;
		// The set must already hold newNumVertices before setVertex writes indices at numVertices
		// and above. count marks the first inset vertex of the current element.
		for (elem = 0; elem < punchElems.length; elem++) {
			PgGeometry.getCenterOfElement(newVertex, vertices, punchElems[elem].m_data);
			int size = punchElems[elem].getSize();
			for (int n = 0; n < size; n++) {
				polset.setVertex(count+n, PdVector.blendNew(ratio, vertices[punchElems[elem].m_data[n]],
					oneMinusRatio, newVertex));
				// Each quad runs along the original edge n→n+1, then back along the inset edge.
				// For triangle (a,b,c) with count 10, n=0 gives (a,b,11,10) and n=2 gives
				// (c,a,10,12).
				newElements[elemIndex] = new PiVector(punchElems[elem].m_data[n],
					punchElems[elem].m_data[(n+1)%size], count+(n+1)%size, count+n);
				elemIndex++;
			}
			count += size;
		}
		// Take care of vertex colors.
		if (polset.hasVertexColors()) {
			count = numVertices;
			for (elem = 0; elem < punchElems.length; elem++) {
				int size = punchElems[elem].getSize();
				for (int n = 0; n < size; n++) {
					// Each inset vertex takes the color of the original corner it was blended
					// from.
					polset.setVertexColor(count, polset.getVertexColor(punchElems[elem].m_data[n]));
					count++;
				}
			}
		}
		// Take care of vertex textures.
		if (polset.hasVertexTextures()) {
			// When ratio exceeds 1, texture weights use its reciprocal so they stay within [0,1].
			// Ratio 2 gives r1=0.5, r2=0.5, while ratio 0.8 gives 0.8 and 0.2.
			double r1,r2;
			if (ratio > 1.0) {
				r1 = 1.0/ratio;
				r2 = 1.0 - r1;
			}
			else {
				r1 = ratio;
				r2 = oneMinusRatio;
			}
			PdVector vertexTextures[] = polset.getVertexTextures();
			PdVector newVector = new PdVector(polset.getDimOfTextures());
			count = numVertices;
			for (elem = 0; elem < punchElems.length; elem++) {
				PgGeometry.getCenterOfElement(newVector, vertexTextures, punchElems[elem].m_data);
				int size = punchElems[elem].getSize();
				for (int n = 0; n < size; n++) {
					vertexTextures[count+n] = PdVector.blendNew(r1,vertexTextures[punchElems[elem].m_data[n]],
						r2, newVector);
				}
				count += size;
			}
		}
		// Take care of element textures.
		elemIndex = 0;
		if (polset.hasElementTextures()) {
			double r1,r2;
			if (ratio > 1.0) {
				r1 = 1.0/ratio;
				r2 = 1.0 - r1;
			}
			else {
				r1 = ratio;
				r2 = oneMinusRatio;
			}
			PdVector elementTextures[][] = polset.getElementTextures();
			PdVector newElementTextures[][] = new PdVector[newNumElements][];
			PdVector newVector = new PdVector(polset.getDimOfTextures());
			for (elem = 0; elem < punchElems.length; elem++) {
				// Center of the element's texture coordinates.
				newVector.copy(elementTextures[elem][0]);
				int size = punchElems[elem].getSize();
				for (int n = 1; n < size; n++) {
					newVector.add(elementTextures[elem][n]);
				}
				newVector.multScalar(1.0/size);
				for (int n = 0; n < size; n++) {
					newElementTextures[elemIndex] = new PdVector[4];
					// Corners 0 and 1 sit on original vertices and corners 2 and 3 on inset ones,
					// matching newElements. When ratio exceeds 1, the blended coordinates go on
					// the original corners and the element's own coordinates on the inset corners.
					if (ratio > 1.0) {
						newElementTextures[elemIndex][0] = PdVector.blendNew(r1,elementTextures[elem][n], r2, newVector);
						newElementTextures[elemIndex][1] = PdVector.blendNew(r1,elementTextures[elem][(n+1)%size],
							r2, newVector);
						newElementTextures[elemIndex][2] = PdVector.copyNew(elementTextures[elem][(n+1)%size]);
						newElementTextures[elemIndex][3] = PdVector.copyNew(elementTextures[elem][n]);
					} else {
						newElementTextures[elemIndex][0] = PdVector.copyNew(elementTextures[elem][n]);
						newElementTextures[elemIndex][1] = PdVector.copyNew(elementTextures[elem][(n+1)%size]);
						newElementTextures[elemIndex][2] = PdVector.blendNew(r1,elementTextures[elem][(n+1)%size],
							r2, newVector);
						newElementTextures[elemIndex][3] = PdVector.blendNew(r1,elementTextures[elem][n], r2, newVector);
					}
					elemIndex++;
				}
			}
			// Both branches switch to quads and install newElements; the textured branch also
			// installs the per-quad textures built above.
			polset.setDimOfElements(4);
			polset.setNumElements(newNumElements);
			polset.setElements(newElements);
			polset.setElementTextures(newElementTextures);
		} else {
			polset.setDimOfElements(4);
			polset.setNumElements(newNumElements);
			polset.setElements(newElements);
		}
		// Put in modified vectofields.
		for (int i = 0; i < numVectorFields; i++) {
			PgVectorField vectorField = polset.getVectorField(i);
			if (vectorField.getBasedOn() == 1) {
				vectorField.setNumVectors(newNumElements);
			}
			else {
				vectorField.setNumVectors(newNumVertices);
			}
			vectorField.setVectors(vectorFieldVectors[i]);
		}
		// Element colors: make new colorfield.
		if (polset.hasElementColors()) {
			// Colors are filled from the end because every new index is at least the old element
			// index. Going forward, for two triangles, element 0 would overwrite index 1 before
			// element 1's color was read. Backward, element 1 fills 5,4,3 and element 0 then fills
			// 2,1,0.
			count = newNumElements-1;
			for (elem = punchElems.length-1; elem >= 0; elem--) {
				int size = punchElems[elem].getSize();
				for (int n = 0; n < size; n++) {
					polset.setElementColor(count, polset.getElementColor(elem));
					count--;
				}
			}
		}
		// Element colors on back side: make new colorfield.
		if (polset.hasElementBackColors()) {
			count = newNumElements-1;
			for (elem = punchElems.length-1; elem >= 0; elem--) {
				int size = punchElems[elem].getSize();
				for (int n = 0; n < size; n++) {
					polset.setElementBackColor(count, polset.getElementBackColor(elem));
					count--;
				}
			}
		}

		// Neighbours and normals are rebuilt from the new connectivity.
		polset.makeNeighbour();
		polset.makeElementNormals();
		polset.makeVertexNormals();
		// Rebuild element indices of boundaries, drop them if this fails.
		if (polset.hasBoundary()) {
			PgBndPolygon bnd[] = polset.getBoundaries();
			for (int i = 0; i < bnd.length; i++) {
				boolean res = bnd[i].makeElementInd();
				if (res == false) {
					polset.removeBoundaries();
					return;
				}
			}
		}
	}

	/**
	* Makes a dual of the object.
	*/
	public static void dual(PgElementSet elems) {
		// After cleaning, each vertex has a single fan of elements, and only then are the counts
		// read.
		elems.removeUnusedVertices();
		PuCleanMesh.removeDegenerateElements(elems);
		PwCleanMesh.splitNonManifoldVertices(elems);

		int numVertices = elems.getNumVertices();
		int numElements = elems.getNumElements();
		PiVector this_elements[] = elems.getElements();
		PiVector this_neighbours[] = elems.getNeighbours();

		Vector faceList = null;
		PiVector star, link, newStar, elem, faceElem, bndElem;
		PiVector polys[], polysneigh[];
		int ind1, numEdges, numStarElements, i, k, m, a, b, n, s, e, newVertex;

		// Create a new list with the new elements.
		faceList = new Vector();
		for (e = 0; e < numElements; e++)
			faceList.addElement(new PiVector());
		newVertex = numElements;
		// polys[v] is the dual polygon of old vertex v, listing adjacent elements, which are dual
		// vertex indices; polysneigh[v] holds its neighbour polygons.
		polys = new PiVector[numVertices]; // this will be the new elements
		polysneigh = new PiVector[numVertices]; // neighbours of the new elements

		// tagged guarantees that each vertex's star is built only once, from the first element
		// that contains it.
		boolean tagged[] = new boolean[numVertices];
		for (n = 0; n < numVertices; n++) tagged[n] = false;

		// Tag bit 1 first marks the end vertices of open boundaries; the same bit is cleared on
		// every vertex at the end.
		for (n = 0; n < numVertices; n++) {
			elems.clearTagVertex(n, 1);
		}
		// Tag both end vertices of boundaries which are not closed.
		if (elems.hasBoundary()) {
			PgBndPolygon boundaries[] = elems.getBoundaries();
			int numBoundaries = elems.getNumBoundaries();
			for (int bnd = 0; bnd < numBoundaries; bnd++) {
				int numBndVertices = boundaries[bnd].getNumVertices();
				int lastInd = boundaries[bnd].getVertexInd().m_data[numBndVertices-1];
				int firstInd = boundaries[bnd].getVertexInd().m_data[0];

				if (lastInd != firstInd) {
					elems.setTagVertex(boundaries[bnd].getVertexInd().m_data[numBndVertices-1], 1);
					elems.setTagVertex(boundaries[bnd].getVertexInd().m_data[0], 1);
				}
			}
		}
		PgVertexStar vertexStar = new PgVertexStar();
		for (e = 0; e < numElements; e++) {
			elem = this_elements[e]; // elem knows the number of edges
			numEdges = elem.getSize(); // tells number of neighbours
			((PiVector) faceList.elementAt(e)).setSize(numEdges);
			((PiVector) faceList.elementAt(e)).copy(elem);
			for (n = 0; n < numEdges; n++) {
				ind1 = elem.m_data[n];
				if (!tagged[ind1]) {
					// create the vertex star
					vertexStar.makeVertexStar(elems, elem.m_data[n], e);
					if (vertexStar.isClosed()) {
						polys[ind1] = PiVector.copyNew( vertexStar.getElement());
						polysneigh[ind1] = new PiVector( polys[ind1].getSize());
					}
					else {
						// vertex is on boundary
						star = vertexStar.getElement();
						numStarElements = vertexStar.getSize()+2;
						polys[ind1] = new PiVector(numStarElements);
						polysneigh[ind1] = new PiVector(numStarElements);
						for (i = 0; i < numStarElements-2; i++)
							polys[ind1].m_data[i+1] = star.m_data[i];
						link = vertexStar.getLink(); // border : store encoded end vertices of the link
						polys[ind1].m_data[0] = -1-link.m_data[0];
						polys[ind1].m_data[numStarElements-1] = -1-link.m_data[numStarElements-2];
						// Slot numStarElements-2 is set to -1 as an initial no-neighbour marker.
						polysneigh[ind1].m_data[numStarElements-2] = -1; // may have no neighbours
					}
					tagged[ind1] = true;
				}
			}

			for (n = 0; n < numEdges; n++) {
				// Edge n lies between corners n+1 and n+2, and each interior edge is handled once,
				// from its lower-numbered element. The slot k where e and m follow each other in a
				// star is the dual edge between them, so its neighbour is the other corner's dual
				// polygon.
				if ((m = this_neighbours[e].m_data[n]) > e) { // neighbour not treated
					// store the neighbour across the edge in the star of vertex n+1
					newStar = polys[elem.m_data[(n+1)%numEdges]];
					numStarElements = newStar.getSize();
					for (k = 0; k < numStarElements; k++) {
						if ((newStar.m_data[(k+1)%numStarElements] == e &&
							newStar.m_data[(k+2)%numStarElements] == m) ||
							(newStar.m_data[(k+2)%numStarElements] == e &&
							newStar.m_data[(k+1)%numStarElements] == m)) {
							polysneigh[elem.m_data[(n+1)%numEdges]].m_data[k] = elem.m_data[(n+2)%numEdges];
							break;
						}
					}
					// and in the star of vertex n+2
					newStar = polys[elem.m_data[(n+2)%numEdges]];
					numStarElements = newStar.getSize();
					for (k = 0; k < numStarElements; k++) {
						if ((newStar.m_data[(k+1)%numStarElements] == e &&
							newStar.m_data[(k+2)%numStarElements] == m) ||
							(newStar.m_data[(k+2)%numStarElements] == e &&
							newStar.m_data[(k+1)%numStarElements] == m)) {
							polysneigh[elem.m_data[(n+2)%numEdges]].m_data[k] = elem.m_data[(n+1)%numEdges];
							break;
						}
					}
				}
				// A boundary edge gets a new dual vertex recorded as (a,b,e). In each endpoint's
				// star, the encoded end equal to -1 minus the other endpoint is replaced by
				// newVertex, and the neighbour slot beside it is set.
				if (this_neighbours[e].m_data[n] == -1) { // boundary edge
					faceList.addElement(new PiVector(elem.m_data[(n+1)%numEdges],
						elem.m_data[(n+2)%numEdges],e));
					newStar = polys[elem.m_data[(n+1)%numEdges]];
					numStarElements = newStar.getSize();
					if (newStar.m_data[0] ==
						-1 - elem.m_data[(n+2)%numEdges]) {
						newStar.m_data[0] = newVertex;
						polysneigh[elem.m_data[(n+1)%numEdges]].m_data[numStarElements-1] =
							elem.m_data[(n+2)%numEdges];
					}
					else {
						newStar.m_data[numStarElements-1] = newVertex;
						polysneigh[elem.m_data[(n+1)%numEdges]].m_data[numStarElements-3] =
							elem.m_data[(n+2)%numEdges];
					}
					newStar = polys[elem.m_data[(n+2)%numEdges]];
					numStarElements = newStar.getSize();
				if (newStar.m_data[0] ==
						-1 - elem.m_data[(n+1)%numEdges]) {
						newStar.m_data[0] = newVertex;
						polysneigh[elem.m_data[(n+2)%numEdges]].m_data[numStarElements-1] =
							elem.m_data[(n+1)%numEdges];
					}
					else {
						newStar.m_data[numStarElements-1] = newVertex;
						polysneigh[elem.m_data[(n+2)%numEdges]].m_data[numStarElements-3] =
							elem.m_data[(n+1)%numEdges];
					}

					++newVertex;
				}
			}
		}
		// Stars that are still open get one more dual vertex appended, and neighbour entries shift
		// so -1 sits at s-2. The condition covers a vertex with a single element, where slot 1 is
		// still -1, and the tagged ends of open boundaries.
		for (n = 0; n < numVertices; n++) {
			if (((polysneigh[n]).getSize() == 3 && polysneigh[n].m_data[1] == -1)
				|| elems.hasTagVertex(n, 1)) { // vertexstar on border -> close it
				s = polys[n].getSize()+1;
					polys[n].setSize(s);
				polys[n].m_data[s-1] = newVertex;
					polysneigh[n].setSize(s);
				polysneigh[n].m_data[s-1] = polysneigh[n].m_data[s-2];
				polysneigh[n].m_data[s-2] = -1;
				// i and k are the dual vertices at the two open ends. The endpoint shared by their
				// edges becomes the corner: edges (3,5) and (5,9) give 5.
				i = polys[n].m_data[0];
				k = polys[n].m_data[s-2];
				a = ((PiVector) faceList.elementAt(i)).m_data[0];
				b = ((PiVector) faceList.elementAt(i)).m_data[1];
				m = ((PiVector) faceList.elementAt(k)).m_data[0];
				e = ((PiVector) faceList.elementAt(k)).m_data[1];

				if (a == m || a == e)
					s = a;
				else
					s = b;
				faceList.addElement(new PiVector(s,((PiVector) faceList.elementAt(i)).m_data[2]));
				++newVertex;
			}
		}

		// create vertices
		PdVector vertices[] = elems.getVertices();
		// Dual vertices are element centroids, then midpoints for three-entry records and copies
		// of the corner vertex for two-entry records.
		PdVector dualvertices[] = new PdVector[newVertex];

		for (i = 0; i < numElements; i++) {
			faceElem = (PiVector) faceList.elementAt(i);
			numEdges = faceElem.getSize();
			// create midpoint the hard way
			dualvertices[i] = PdVector.copyNew(vertices[faceElem.m_data[0]]);
			for (k = 1; k < numEdges; k++)
				dualvertices[i].add(vertices[faceElem.m_data[k]]);
			dualvertices[i].multScalar(1.0/(double) numEdges);
		}

		for (i = numElements; i < newVertex; i++) {
			bndElem = ((PiVector) faceList.elementAt(i));
			if (bndElem.getSize() == 3) {
				dualvertices[i] = PdVector.blendNew(
					0.5, vertices[bndElem.m_data[0]],
					0.5, vertices[bndElem.m_data[1]]);
			}
			else {
				dualvertices[i] = PdVector.copyNew( vertices[bndElem.m_data[0]]);
			}
		}
		// Read vertex colors.
		Color oldVertexColors[] = null;
		// Old attributes are read before the rebuild because roles swap: vertex data will become
		// element data and vice versa.
		boolean oldHasVertexColors = elems.hasVertexColors();
		boolean oldShowVertexColors = elems.isShowingVertexColors();
		if (oldHasVertexColors) {
			oldVertexColors = elems.getVertexColors();
		}
		// Read element colors.
		Color oldFaceColors[] = null;
		boolean oldHasElementColors = elems.hasElementColors();
		boolean oldShowElementColors = elems.isShowingElementColors();
		if (oldHasElementColors) {
			oldFaceColors = new Color[newVertex];
			// Each extra dual vertex takes the color of the element stored in its record, at index
			// 2 for edge records and index 1 for corner records.
			for (int m1 = 0; m1 < numElements; m1++) oldFaceColors[m1] = elems.getElementColor(m1);
			for (int m1 = numElements; m1 < newVertex; m1++) {
				bndElem = ((PiVector) faceList.elementAt(m1));
				if (bndElem.getSize() == 3) {
					oldFaceColors[m1] = elems.getElementColor(bndElem.m_data[2]);
				}
				else {
					oldFaceColors[m1] = elems.getElementColor(bndElem.m_data[1]);
				}
			}
		}
		// Read vertex normals.
		PdVector oldVertexNormals[] = null;
		boolean oldHasVertexNormals = ((PgPointSet)elems).hasVertexNormals();
		boolean oldShowVertexNormals = ((PgPointSet)elems).isShowingVertexNormals();
		if (oldHasVertexNormals) {
			oldVertexNormals = ((PgPointSet)elems).getVertexNormals();
		}
		// Read element normals.
		PdVector oldFaceNormals[] = null;
		boolean oldHasElementNormals = elems.hasElementNormals();
		boolean oldShowElementNormals = elems.isShowingElementNormals();
		if (oldHasElementNormals) {
			// Face normals get one buffer per dual vertex, sized by the vertex dimension, and are
			// filled like the colors.
			oldFaceNormals = PdVector.realloc(null, newVertex, ((PgGeometry)elems).getDimOfVertices());
			for (int m1 = 0; m1 < numElements; m1++) oldFaceNormals[m1].copyArray(elems.getElementNormal(m1));
			for (int m1 = numElements; m1 < newVertex; m1++) {
				bndElem = ((PiVector) faceList.elementAt(m1));
				if (bndElem.getSize() == 3) {
					oldFaceNormals[m1].copyArray(elems.getElementNormal(bndElem.m_data[2]));
				}
				else {
					oldFaceNormals[m1].copyArray(elems.getElementNormal(bndElem.m_data[1]));
				}
			}
		}
		//
		// Set new vertex textures (averaged from the old vertex textures)
		//
		boolean oldHasVertexTextures = false;
		boolean oldShowVertexTextures = false;
		PdVector vertexTextures[] = null;
		// New vertex textures are derived exactly like positions: centroids, midpoints, or copies.
		if (((PgPointSet)elems).hasVertexTextures()) {
			oldHasVertexTextures = true;
			oldShowVertexTextures = ((PgPointSet)elems).isShowingVertexTexture();
			vertexTextures = new PdVector[newVertex];
			PdVector elementTextures[] = elems.getVertexTextures();

			for (i = 0; i < numElements; i++) {
				faceElem = (PiVector) faceList.elementAt(i);
				numEdges = faceElem.getSize();
				// create midpoint the hard way
				vertexTextures[i] = PdVector.copyNew(elementTextures[faceElem.m_data[0]]);
				for (k = 1; k < numEdges; k++)
					vertexTextures[i].add(elementTextures[faceElem.m_data[k]]);
				vertexTextures[i].multScalar(1.0/(double) numEdges);
			}
			for (i = numElements; i < newVertex; i++) {
				bndElem = ((PiVector) faceList.elementAt(i));
				if (bndElem.getSize() == 3) {
					vertexTextures[i] = PdVector.blendNew(
						0.5, elementTextures[bndElem.m_data[0]],
						0.5, elementTextures[bndElem.m_data[1]]);
				}
				else {
					vertexTextures[i] = PdVector.copyNew(elementTextures[bndElem.m_data[0]]);
				}
			}
		}
		// Element textures have no mapping onto the dual and are removed.
		if (elems.hasElementTextures()) {
			// Element textures are removed.
			elems.setElementTextures((PdVector[][]) null);
		}
		elems.showElementTexture(false);

		/*
		* Take care of vector fields: element based fields become vertex based
		* and vice versa.
		*/
		int numVectorFields = ((PgPointSet)elems).getNumVectorFields();
		for (int i1 = 0; i1 < numVectorFields; i1++) {
			PgVectorField vectorField = ((PgPointSet)elems).getVectorField(i1);
			// Element-based fields become vertex based and are extended to the extra dual vertices
			// from the record's element. Vertex-based fields become element based without change,
			// since dual polygon v belongs to old vertex v.
			if (vectorField.getBasedOn() == 1) {
				vectorField.setBasedOn(0);
				vectorField.setNumVectors(newVertex);
				for (int m1 = numElements; m1 < newVertex; m1++) {
					bndElem = ((PiVector) faceList.elementAt(m1));
					if (bndElem.getSize() == 3) {
						vectorField.setVector(m1, PdVector.copyNew( vectorField.getVector(bndElem.m_data[2])));
					}
					else {
						vectorField.setVector(m1, PdVector.copyNew( vectorField.getVector(bndElem.m_data[1])));
					}
				}
			}
			else {
				vectorField.setBasedOn(1);
			}
		}
		//
		// Modify vertices and elements.
		//
		((PgPointSet)elems).setNumVertices(newVertex);
		((PgPointSet)elems).setVertices(dualvertices);
		elems.setNumElements(numVertices);
		elems.setElements(polys);
		elems.assureDimOfElements();
		elems.setNeighbours(polysneigh);
		// Set Flag on doublepolys.
		for (int el = numElements; el < newVertex; el++) {
			if (((PiVector) faceList.elementAt(el)).getSize() == 2) {
				// Double polygon: set mark.
				((PgPointSet)elems).setTagVertex(el, 1);
			}
		}
		// Make boundary for new object.
		if (elems.hasBoundary()) PwBoundary.makeBoundary(elems);
		// Remove flags from all vertices.
		for (n = 0; n < newVertex; n++) {
			((PgPointSet)elems).clearTagVertex(n, 1);
		}
		// Old vertex normals become element normals and old element normals become vertex normals,
		// and the show flags follow the same swap.
		if (oldHasVertexNormals) {
			elems.setElementNormals(oldVertexNormals);
		}
		else elems.setElementNormals(null);
		elems.showElementNormals(oldShowVertexNormals);
		if (oldHasElementNormals) {
			((PgPointSet)elems).setVertexNormals(oldFaceNormals);
		}
		else ((PgPointSet)elems).setVertexNormals(null);
		((PgPointSet)elems).showVertexNormals(oldShowElementNormals);
		if (oldHasVertexColors) {
			elems.setElementColors(oldVertexColors);
		}
		else elems.setElementColors(null);
		elems.showElementColors(oldShowVertexColors);
		// Back colors have no counterpart on the dual and are dropped.
		elems.showElementBackColors(false);
		elems.setElementBackColors(null);
		if (oldHasElementColors) {
			((PgPointSet)elems).setVertexColors(oldFaceColors);
		}
		else ((PgPointSet)elems).setVertexColors(null);
		((PgPointSet)elems).showVertexColors(oldShowElementColors);
		// Vertex textures are installed only when the original set had them.
		if (oldHasVertexTextures) {
			((PgPointSet)elems).setVertexTextures(vertexTextures);
			elems.showVertexTexture(oldShowVertexTextures);
		}
	}
}
