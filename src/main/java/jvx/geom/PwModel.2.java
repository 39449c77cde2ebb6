/*
 * Cuts every corner off a polygonal surface in place: each vertex is replaced by new points placed
 * a fraction of the way along its incident edges. Every original element keeps its index but gets
 * twice as many corners, and with the boundary option each vertex also becomes a new cap element.
 * The single static method walks the elements and builds each vertex's star once, on first visit.
 * It fills parallel arrays for points, vertex colors, vertex textures, element colors and vector
 * fields, all indexed by a running new-vertex counter. Only after all stars are processed are
 * these arrays written back, boundaries rebuilt or dropped, and normals and neighbours recomputed,
 * so the original elements and neighbours stay readable throughout the walk.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Workshop class whose shown content is one static geometry operation; that operation uses no
 * instance state.
 */
public class PwModel extends PjWorkshop {

	/**
	 * Replaces the contents of set by its truncation. ratio is the fraction of each edge cut off
	 * at each end, so with ratio 0.25 a new point on edge v-w sits at 0.75*v + 0.25*w.
	 * withBoundary adds one cap element per original vertex and rebuilds boundary polygons through
	 * the new vertices; without it, boundaries are removed.
	 */
	public static void truncate(PgElementSet set, double ratio, boolean withBoundary) {
		// Reused for every vertex: each makeVertexStar call refills it with the elements around
		// one vertex, that vertex's local index in each element, and the link vertices read below.
		PgVertexStar star = new PgVertexStar();
		// the complement of ratio:
		double complement = 1.0 - ratio;
		// Holds the index of current new element to make, new elements follow the original ones:
		int elemMakeInd = set.getNumElements();
		// Holds the index of current vertex to be made:
		int vertMakeInd = 0;
		// number of (new) vertices to make
		int numVertices;
		// the number of elements in original element set:
		int numE = set.getNumElements();
		// the elements and neighbors:
		PiVector[] elements = set.getElements();
		// Original connectivity is read from these arrays during the whole walk; the set's own
		// elements are overwritten only at the end, after which neighbours are rebuilt.
		PiVector[] neighbors = set.getNeighbours();
		boolean isVertexColor = ((PgPointSet) set).hasVertexColors();
		boolean isVertexTex = ((PgPointSet) set).hasVertexTextures();
		boolean isElemTex = set.hasElementTextures();
		boolean isElementColor = set.hasElementColors();
		boolean isElementBackColor = set.hasElementBackColors();
		int numVectorFields = ((PgPointSet) set).getNumVectorFields();
		// Marks vertices that keep an unmoved copy of themselves in the result: the first and last
		// vertex index of every boundary polygon. Entries stay false without withBoundary.
		boolean oldV[] = new boolean[((PgPointSet) set).getNumVertices()];
		// will old vertices be present in the truncated set?
		if (withBoundary) {
			for (int i = 0; i < ((PgPointSet) set).getNumVertices(); i++) {
				oldV[i] = false;
			}  // for
			if (set.hasBoundary()) {
				PgBndPolygon[] bnds = set.getBoundaries();
				for (int j = 0; j < bnds.length; j++) {
					// Both ends of each boundary polygon are marked; if a polygon ends on its
					// start vertex, both writes hit the same entry.
					oldV[bnds[j].getVertexInd().m_data[0]] = true;
					oldV[bnds[j].getVertexInd().m_data[bnds[j].getVertexInd().getSize() - 1]] = true;
				}  // for
			} // if
		}  // if
		   // the new elements:
		PiVector[] newE;
		int n;
		if (withBoundary) {
			// One slot per original element, which keep their indices, plus with withBoundary one
			// cap slot per original vertex; for example, 4 triangles on 4 vertices give 8 slots.
			n = set.getNumElements() + ((PgPointSet) set).getNumVertices();
		}
		else {
			n = set.getNumElements();
		}
		newE = new PiVector[n];
		// the old element textures:
		PdVector elemTextsN[][];
		// the new element textures:
		PdVector elemTexts[][] = new PdVector[n][];
		if (isElemTex == true) {
			elemTextsN = set.getElementTextures();
			// compute element textures based on corner midpoints of elements
			// as new element textures:
			int m;
			numE = set.getNumElements();
			for (int i = 0; i < numE; i++) {
				PdVector[] et = elemTextsN[i];
				m = et.length;
				// Two points of each point of et:
				elemTexts[i] = new PdVector[2 * m];
				for (int j = 0; j < m; j++) {
					// Corner j of the old texture polygon becomes new texture corners 2j (toward
					// corner j-1) and 2j+1 (toward corner j+1), the same slot layout used for
					// element vertices below. For a triangle, j=2 writes slots 5 (near et[2]) and
					// 0 (near et[0], through the modulo), so all six slots are filled.
					elemTexts[i][2 * j + 1] = PdVector.blendNew(complement, et[j], ratio, et[(j + 1) % m]);
					elemTexts[i][(2 * j + 2) % (2 * m)] = PdVector.blendNew(ratio, et[j], complement, et[(j + 1) % m]);
				}  // for
			}  // for
		}  // if 
		   // check whether colors of elements need to be copied:
		Color col[] = new Color[n];
		// Original element colors go into the first numE slots; cap slots are filled later with
		// averages. The back-color pass below uses the same layout.
		if (isElementColor == true) {
			numE = set.getNumElements();
			for (int i = 0; i < numE; i++) {
				col[i] = set.getElementColor(i);
			}  // for
		}  // if
		Color backCol[] = new Color[n];
		if (isElementBackColor == true) {
			numE = set.getNumElements();
			for (int i = 0; i < numE; i++) {
				backCol[i] = set.getElementBackColor(i);
			}  // for
		}  // if
		// Counts how many element corners reference each vertex; a count of 1 means the vertex
		// lies in a single element, and the boundary rebuild tests this count.
		PiVector vertUse = new PiVector(((PgPointSet) set).getNumVertices());
		// Compute number of vertices in resulting set:
		numVertices = set.getNumUnusedVertices();
		// Counts one new point per element corner plus one per boundary edge. A closed star of k
		// elements needs k points and an open star of k elements needs k+1, and the boundary-edge
		// term supplies those extra points across the mesh.
		for (int i = 0; i < set.getNumElements(); i++) {
			for (int j = 0; j < elements[i].m_data.length; j++) {
				numVertices++;
				if (neighbors[i].m_data[j] == -1) { // boundary
					numVertices++;
				} // if
				vertUse.m_data[elements[i].m_data[j]]++;
			}  // for
		}  // for 
		for (int i = 0; i < ((PgPointSet) set).getNumVertices(); i++) {
			// With withBoundary, each vertex used by one element or marked in oldV gets one more
			// slot, which holds an unmoved copy of the original vertex placed right after its
			// star's cut points.
			if (withBoundary && (vertUse.m_data[i] == 1 || oldV[i])) {
				numVertices++;
			} // if
		} // for
		  // the new points:
		PdVector newPoints[] = new PdVector[numVertices];
		// the new vertex colors, if set has vertex colors:
		Color newVertexColor[] = new Color[numVertices];
		// the new vertex textures, if set has vertex textures:
		PdVector newVertexTextures[] = new PdVector[numVertices];
		// old textures:
		PdVector vertexTex[] = set.getVertexTextures();
		// New vector fields:
		PdVector vfNew[][] = new PdVector[numVectorFields][];
		// Create new vector fields based on old vertices and elements:
		for (int i = 0; i < numVectorFields; i++) {
			PgVectorField vf = ((PgPointSet) set).getVectorField(i);
			// Element-based fields get n slots: the existing vectors are copied into the first
			// slots and cap slots are averaged during the walk. Vertex-based fields get
			// numVertices slots, filled as points are made.
			if (vf.getBasedOn() == 1) {
				// based on elements:
				vfNew[i] = new PdVector[n];
				numE = vf.getNumVectors();
				for (int k = 0; k < numE; k++) {
					vfNew[i][k] = PdVector.copyNew(vf.getVector(k));
				} // for
			}
			else {
				// based on vertices:
				vfNew[i] = new PdVector[numVertices];
			} // else
		} // for all vector fields
		  // compute reordering and textures and colors for elements:
		int d = ((PgPointSet) set).getDimOfTextures();
		int incidentV;
		int lineEnd;
		int dim = ((PgPointSet) set).getNumVertices();
		// Ensures each vertex's star is processed once even though the vertex appears in several
		// elements. Visit order follows the first element and corner that mention the vertex, and
		// this fixes the order of the new vertex indices and of the cap elements.
		boolean marked[] = new boolean[dim];
		// Mark all vertices as not visited:
		for (int i = 0; i < dim; i++) {
			marked[i] = false;
		}  // for
		numE = set.getNumElements();
		int indV;
		for (int i = 0; i < numE; i++) {
			indV = elements[i].getSize();
			for (int j = 0; j < indV; j++) {
				incidentV = elements[i].m_data[j];
				// check if vertex is already considered
				if (marked[incidentV] == false) {
					// mark vertex as reached:
					marked[incidentV] = true;
					// Builds the star starting from element i; lineEnd is the number of link
					// vertices, which equals the number of star elements for a closed star and is
					// one more for an open star.
					star.makeVertexStar(set, incidentV, i);
					lineEnd = star.getLink().getSize();
					// 2) Make new element in the case of a boundary and check if it had been
					// considered before:
					// if vertex had not been considered before and is a boundary vertex and
					// has been visited by more then 2 elements make new element: 
					if (withBoundary) {
						// Caps reference the new vertices this star is about to receive, starting
						// at vertMakeInd, so they are made before vertMakeInd advances. With oldV
						// set, the cap gets one more corner: the unmoved copy appended after the
						// star's points.
						if (lineEnd > 2) {
							if (oldV[incidentV] == true) {
								newE[elemMakeInd] = new PiVector(lineEnd + 1);
								for (int k = 0; k < lineEnd + 1; k++) {
									newE[elemMakeInd].m_data[k] = vertMakeInd + k;
								} // for
								if (isElemTex == true) {
									elemTexts[elemMakeInd] = PdVector.realloc(null, lineEnd + 1, d);
								} // if
								elemMakeInd++;
							}
							else {
								newE[elemMakeInd] = new PiVector(lineEnd);
								for (int k = 0; k < lineEnd; k++) {
									newE[elemMakeInd].m_data[k] = vertMakeInd + k;
								} // for
								if (isElemTex == true) {
									elemTexts[elemMakeInd] = PdVector.realloc(null, lineEnd, d);
								} // if
								elemMakeInd++;
							} // else
						}
						else {
							// A star with at most two link vertices still gets a triangle: slots 0
							// and 1 are the two cut points and slot 2 is the next index, which
							// holds the copied original vertex when lineEnd is 2.
							newE[elemMakeInd] = new PiVector(3);
							newE[elemMakeInd].m_data[0] = vertMakeInd;
							newE[elemMakeInd].m_data[1] = vertMakeInd + 1;
							newE[elemMakeInd].m_data[2] = vertMakeInd + 2;
							if (isElemTex == true) {
								elemTexts[elemMakeInd] = PdVector.realloc(null, 3, d);
							} // if
							elemMakeInd++;
						} // else 

						// copy element color to new element if elements have colors:
						if (isElementColor) {
							// The cap was just stored at elemMakeInd-1. Its color is the
							// per-channel integer average over the star's elements; for example,
							// reds 255 and 0 give 127 because the division truncates.
							PiVector adjE = star.getElement();
							int red = 0;
							int green = 0;
							int blue = 0;
							int s = adjE.getSize();
							for (int k = 0; k < s; k++) {
								Color c = set.getElementColor(adjE.m_data[k]);
								red += c.getRed();
								green += c.getGreen();
								blue += c.getBlue();
							} // for
							red /= s;
							green /= s;
							blue /= s;
							// new truncated element gets average colors:
							col[elemMakeInd - 1] = new Color(red, green, blue);
						} // if

						// copy element backside color to new element if elements have colors:
						if (isElementBackColor) {
							PiVector adjE = star.getElement();
							int red = 0;
							int green = 0;
							int blue = 0;
							int s = adjE.getSize();
							for (int k = 0; k < s; k++) {
								Color c = set.getElementBackColor(adjE.m_data[k]);
								red += c.getRed();
								green += c.getGreen();
								blue += c.getBlue();
							} // for
							red /= s;
							green /= s;
							blue /= s;
							// new truncated element gets average colors:
							backCol[elemMakeInd - 1] = new Color(red, green, blue);
						} // if

						// Copy element based vector field to truncated element:													
						for (int k = 0; k < numVectorFields; k++) {
							PgVectorField vf = ((PgPointSet) set).getVectorField(k);
							if (vf.getBasedOn() == 1) {
								// when vectorfield is on elements then aisn't on vertices:
								PiVector adjE = star.getElement();
								// new average:
								int s = adjE.getSize();
								// The cap's vector is the mean of the star elements' vectors. The
								// first vector is copied so that add and multScalar do not change
								// the field's stored vector.
								PdVector newV = PdVector.copyNew(vf.getVector(adjE.m_data[0]));
								for (int l = 1; l < s; l++) {
									newV.add(vf.getVector(adjE.m_data[l]));
								} // for
								newV.multScalar(1.0 / s);
								vfNew[k][elemMakeInd - 1] = newV;
							} // if
						} // for
					} // if
					  // Make new vertex for every star ele of this vertex:
					PiVector adjE = star.getElement();
					PiVector adjVIndex = star.getVertexLocInd();
					int id;
					int neighInd;
					// reverse is reset for every vertex and stays false for the first star
					// element, so that element fixes the orientation the later ones are compared
					// against.
					boolean reverse = false;
					int lastId;
					int locVertInd;
					// Closed star: star element k lies between link vertices k and k+1, so it
					// receives new points k and (k+1) mod lineEnd; with lineEnd 5, element 4 gets
					// points 4 and 0.
					if (star.isClosed() == true) {
						// Given vertex is not on the boundary: 
						for (int k = 0; k < lineEnd; k++) {
							// this determines how must be mapped or connected newVertices to 
							// new vertices
							id = adjE.m_data[k];
							// locVertInd is the vertex's corner index inside element id; the
							// truncated element stores that corner's two cut points at
							// 2*locVertInd and 2*locVertInd+1.
							locVertInd = adjVIndex.m_data[k];

							// 1.) Do book keeping on newE: find out if we must connect the
							// newVertices incident to a newelement clockwise or anticlockwise by looking
							// at the neighbors from a triangle in the star of the vertex:
							if (newE[id] == null) {
								// make new element if not yet present:
								newE[id] = new PiVector(2 * elements[id].m_data.length);
							} // if
							if (k > 0) {
								// test if adjE.m_data[k-1] is a neighbor of id and not
								// jumping over the vertex
								lastId = adjE.m_data[k - 1];
								PiVector neighbors_idV = neighbors[id];
								int nsize = neighbors_idV.getSize();
								// Element id's neighbour at index locVertInd-1, wrapped, is
								// compared with the previous star element. When they match, the
								// two are walked in the same sense and the point order is kept;
								// otherwise it is swapped. With nsize 3 and locVertInd 0, index 2
								// is read.
								neighInd = neighbors_idV.m_data[(locVertInd - 1 + nsize) % (nsize)];
								if (neighInd == lastId) {
									// incident triangle with last id is oriented in the same direction
									reverse = false;
								}
								else {
									reverse = true;
								}  // else
							}  // if
							// Slot 2*loc+1 gets point k and slot 2*loc gets the following point,
							// or the other way round, so that consecutive slots of the doubled
							// element follow its outline.
							if (reverse == false) {
								// neighbour for incoming id is id+1:
								newE[id].m_data[2 * locVertInd + 1] = vertMakeInd + k;
								newE[id].m_data[2 * locVertInd] = vertMakeInd + (k + 1) % (lineEnd);
							}  // if
							else {
								// neighbour for incoming id is id-1:
								newE[id].m_data[2 * locVertInd] = vertMakeInd + k;
								newE[id].m_data[2 * locVertInd + 1] = vertMakeInd + (k + 1) % (lineEnd);
							}  // else
							   // 2.) Find the new points:
							newPoints[vertMakeInd + k] = PdVector.blendNew(complement, ((PgPointSet) set).getVertex(incidentV), ratio, ((PgPointSet) set).getVertex(star.getLink().m_data[k]));

							// 3.) Find new colors of vertices:
							if (isVertexColor) {
								// Vertex colors, textures and vertex-based field vectors are
								// blended with the same weights as the point, so every attribute
								// sits at the same fraction along the edge.
								newVertexColor[vertMakeInd + k] = PdColor.blend(complement, ((PgPointSet) set).getVertexColor(incidentV), ratio, ((PgPointSet) set).getVertexColor(star.getLink().m_data[k]));
							} // if

							// 4.) Find new textures:
							if (isVertexTex) {
								newVertexTextures[vertMakeInd + k] = PdVector.blendNew(complement, vertexTex[incidentV], ratio, vertexTex[star.getLink().m_data[k]]);
							} // if

							// 5.) Copy vector field based on vertices:
							for (int l = 0; l < numVectorFields; l++) {
								PgVectorField vf = ((PgPointSet) set).getVectorField(l);
								if (vf.getBasedOn() == 0) {
									// copy vector of old vertices
									// vector copying and averaging:
									vfNew[l][vertMakeInd + k] = PdVector.blendNew(complement, vf.getVector(incidentV), ratio, vf.getVector(star.getLink().m_data[k]));
								} // if
							} // for
							
						} // ~ closed vertex star
						// update index of vertices:
						vertMakeInd += lineEnd; // lineEnd equals elements because star is closed
					}
					else {
						// incident vertex is on the boundary:
						for (int k = 0; k < lineEnd - 1; k++) {
							// this determines how must be mapped or connected newVertices to 
							// new vertices
							id = adjE.m_data[k];
							// Open star: lineEnd-1 elements share lineEnd link vertices, so
							// element k gets points k and k+1 with no wrap-around; the point for
							// the last link vertex is made after the loop.
							locVertInd = adjVIndex.m_data[k];
							// 1.) Do book keeping on newE: find out if we must connect the
							// newVertices incident to a newelement clockwise or anticlockwise by looking
							// at the neighbors from a triangle in the star of the vertex:
							if (newE[id] == null) {
								// make new element if not yet present:
								newE[id] = new PiVector(2 * elements[id].m_data.length);
							} // if
							// The first element has no predecessor, so it is compared with the
							// next one instead and the meaning of a match is inverted. With
							// lineEnd 2 the star has one element and reverse stays false.
							if (k == 0 && lineEnd > 2) {
								// test if adjE.m_data[1] is a neighbor of id and not
								// jumping over the vertex
								lastId = adjE.m_data[1];
								PiVector neighbors_idV = neighbors[id];
								int nsize = neighbors_idV.getSize();
								neighInd = neighbors_idV.m_data[(locVertInd - 1 + nsize) % (nsize)];
								if (neighInd == lastId) {
									// incident triangle with last id is oriented in the same direction
									reverse = true;
								}
								else {
									reverse = false;
								}  // else
							} // if
							if (k > 0) {
								// test if adjE.m_data[k-1] is a neighbor of id and not
								// jumping over the vertex
								lastId = adjE.m_data[k - 1];
								PiVector neighbors_idV = neighbors[id];
								int nsize = neighbors_idV.getSize();
								neighInd = neighbors_idV.m_data[(locVertInd - 1 + nsize) % (nsize)];
								if (neighInd == lastId) {
									// incident triangle with last id is oriented in the same direction
									reverse = false;
								}
								else {
									reverse = true;
								}  // else
							} // if
							if (reverse == false) {
								// neighbour for incoming id is id+1:
								newE[id].m_data[2 * locVertInd + 1] = vertMakeInd + k;
								newE[id].m_data[2 * locVertInd] = vertMakeInd + k + 1;
							}
							else {
								// neighbour for incoming id is id-1:
								newE[id].m_data[2 * locVertInd] = vertMakeInd + k;
								newE[id].m_data[2 * locVertInd + 1] = vertMakeInd + k + 1;
							} // else
							  // 2.) Find the new points:
							newPoints[vertMakeInd + k] = PdVector.blendNew(complement, ((PgPointSet) set).getVertex(incidentV), ratio, ((PgPointSet) set).getVertex(star.getLink().m_data[k]));

							// 3.) Find new colors of vertices:
							if (isVertexColor) {
								newVertexColor[vertMakeInd + k] = PdColor.blend(complement, ((PgPointSet) set).getVertexColor(incidentV), ratio, ((PgPointSet) set).getVertexColor(star.getLink().m_data[k]));
							} // if

							// 4.) Find new textures:
							if (isVertexTex) {
								newVertexTextures[vertMakeInd + k] = PdVector.blendNew(complement, vertexTex[incidentV], ratio, vertexTex[star.getLink().m_data[k]]);
							} // if

							// 5.) Copy vector field based on vertices:
							for (int l = 0; l < numVectorFields; l++) {
								PgVectorField vf = ((PgPointSet) set).getVectorField(l);
								if (vf.getBasedOn() == 0) {
									// copy vector of old vertices
									// vector copying and averaging:
									vfNew[l][vertMakeInd + k] = PdVector.blendNew(complement, vf.getVector(incidentV), ratio, vf.getVector(star.getLink().m_data[k]));
								} // if
							} // for

						} // ~ open vertex star
						
						// treat the vertex of star that hasn't been treated yet:
						newPoints[vertMakeInd + lineEnd - 1] = PdVector.blendNew(complement, ((PgPointSet) set).getVertex(incidentV), ratio, ((PgPointSet) set).getVertex(star.getLink().m_data[lineEnd - 1]));
						// 3.) Find new colors of vertices:
						if (isVertexColor) {
							// The last link vertex belongs to no loop iteration, so its point and
							// attributes are made here at index vertMakeInd+lineEnd-1.
							newVertexColor[vertMakeInd + lineEnd - 1] = PdColor.blend(complement, ((PgPointSet) set).getVertexColor(incidentV), ratio, ((PgPointSet) set).getVertexColor(star.getLink().m_data[lineEnd - 1]));
						}  // if
						   // 4.) Find new textures:
						if (isVertexTex) {
							newVertexTextures[vertMakeInd + lineEnd - 1] = PdVector.blendNew(complement, vertexTex[incidentV], ratio, vertexTex[star.getLink().m_data[lineEnd - 1]]);
						}  // if
						   // 5.) Copy vector field based on vertices:
						for (int l = 0; l < numVectorFields; l++) {
							PgVectorField vf = ((PgPointSet) set).getVectorField(l);
							if (vf.getBasedOn() == 0) {
								// copy vector of old vertices
								// vector copying and averaging:
								vfNew[l][vertMakeInd + lineEnd - 1] = PdVector.blendNew(complement, vf.getVector(incidentV), ratio, vf.getVector(star.getLink().m_data[lineEnd - 1]));
							} // if
						} // for
						// After the lineEnd cut points, the optional unmoved copy takes the next
						// index. Its condition corresponds to the extra count made earlier: a
						// single-element open star has lineEnd 2 and vertUse 1.
						vertMakeInd += lineEnd;
						// make vertex colinear with boundary:
						if (withBoundary && (lineEnd == 2 || oldV[incidentV] == true)) {
							// incidentV is a vertex of the boundary we duplicate the vertex,
							// if it also appears in a boundary element:
							newPoints[vertMakeInd] = PdVector.copyNew(((PgPointSet) set).getVertex(incidentV));
							// copy color:
							if (isVertexColor) {
								newVertexColor[vertMakeInd] = ((PgPointSet) set).getVertexColor(incidentV);
							} // if
							// copy textures:
							if (isVertexTex) {
								newVertexTextures[vertMakeInd] = PdVector.copyNew(vertexTex[incidentV]);
							} // if
							// copy vector field:
							for (int l = 0; l < numVectorFields; l++) {
								PgVectorField vf = ((PgPointSet) set).getVectorField(l);
								if (vf.getBasedOn() == 0) {
									// copy vector of old vertices
									vfNew[l][vertMakeInd] = PdVector.copyNew(vf.getVector(incidentV));
								} // if
							} // for
							  // increase counter for vertices:
							vertMakeInd++;
						} // if
					}  // else
				} // if ( marked[..])
			} // for all adjacent elements
		} // for all elements

		  // truncate the boundaries:
		boolean hasBnds = set.hasBoundary();
		if (hasBnds) {
			if (withBoundary) {
				PgBndPolygon[] bnds = set.getBoundaries();
				numE = set.getNumElements();
				for (int bi = 0; bi < bnds.length; bi++) {
					// for all boundaries make new boundary polygon consisting of:
					// innerelement, vertex, outerelement:
					PgBndPolygon bnd = bnds[bi];
					int nv = ((PgPointSet) bnd).getNumVertices();
					PiVector newF = new PiVector(3 * nv);
					PiVector ia;
					int iele = 1;
					// Each new boundary polygon starts at the last corner of the cap for its first
					// vertex, which is the copied original vertex when that vertex is marked in
					// oldV. The cap is looked up at numE plus the vertex index.
					newF.m_data[0] = newE[numE + bnd.getVertexInd().m_data[0]].m_data[newE[numE + bnd.getVertexInd().m_data[0]].getSize() - 1];
					int ev;
					PiVector b;
					// Each boundary edge j contributes the two cut points that lie on it, read
					// from the truncated element ev that contains the edge.
					for (int j = 0; j < nv - 1; j++) {
						// search index of element and make triangle for it:
						ev = bnd.getElementInd().m_data[j];
						// make triangle:
						// find corresponding edge:
						int va = -1;
						int vb = -1;
						b = set.getElement(ev);
						int s = b.getSize();
						for (int k = 0; k < s; k++) {
							if (b.m_data[k] == bnd.getVertexInd().m_data[j]) {
								va = k;
							} // if
							if (b.m_data[k] == bnd.getVertexInd().m_data[j + 1]) {
								vb = k;
							} // if
						} // for
						ia = newE[ev];
						// If vb follows va in ev's corner order, the points on edge va-vb are slot
						// 2va+1 (after corner va) and slot 2vb (before corner vb); otherwise slots
						// 2va and 2vb+1 are used. For example, in a triangle with va 0 and vb 1
						// the slots are 1 and 2.
						if ((va + 1) % s == vb) {
							newF.m_data[iele] = ia.m_data[2 * va + 1]; iele++;
							newF.m_data[iele] = ia.m_data[2 * vb]; iele++;
						}
						else {
							newF.m_data[iele] = ia.m_data[2 * va]; iele++;
							newF.m_data[iele] = ia.m_data[2 * vb + 1]; iele++;
						}  // else
						   // this is for boundary points:
						if (vertUse.m_data[bnd.getVertexInd().m_data[j]] == 1) {
							// For a vertex used by one element, except at the first edge and the
							// one before last, the third corner of the next vertex's cap is
							// inserted as well; newF was sized 3*nv to leave room for these
							// extras.
							if (j == nv - 2 || j == 0) {
								continue;
							} // if
							  // we need another triangle , his corresponds to the old vertex index of bnd
							newF.m_data[iele] = newE[numE + bnd.getVertexInd().m_data[j + 1]].m_data[2]; iele++;
						} // if
					} // for
					// Closes the polygon with the last corner of the last vertex's cap; setSize
					// then trims newF to the entries actually written before it replaces the
					// polygon's indices.
					b = newE[numE + bnd.getVertexInd().m_data[nv - 1]];
					newF.m_data[iele] = b.m_data[b.getSize() - 1]; iele++;
					// crop the size of newF to current indices:
					newF.setSize(iele);
					((PgPolygon)bnd).setNumVertices(iele);
					bnd.getVertexInd().copy(newF);
				} // bnds
			} // ~ with boundary
			else {
				// truncate boundary informations from element set:
				set.removeBoundaries();
			} // if ( withBoundary)
		}  // if (hasBoundary)
		// Without caps, every element just doubles its corner count, so triangles become hexagons
		// and dimension 3 becomes 6. With caps, or when the set has no fixed dimension, the
		// dimension is marked -1.
		if (set.getDimOfElements() > -1 && withBoundary == false) {
			// option is avalilable only for no boundary situation because boundarys get
			// truncated and collapsed
			set.setDimOfElements(2 * set.getDimOfElements());
		}  // if
		else {
			set.setDimOfElements(-1);
		}   // else

		// set the vertex and element data of vertex set:
		((PgPointSet) set).setNumVertices(numVertices);
		// The set is resized before vertices and elements are written. Elements are copied slot by
		// slot into fresh vectors because their lengths differ from the old ones.
		set.setNumElements(n);
		// copy elements again, size of elements is dynamic!:
		PiVector[] e = set.getElements();
		for (int i = 0; i < n; i++) {
			// copy new Elements in old location:
			e[i] = new PiVector(newE[i].m_data.length);
			for (int k = 0; k < newE[i].m_data.length; k++) {
				e[i].m_data[k] = newE[i].m_data[k];
			}  // for
		}  // for
		if (isElementColor) {
			for (int i = 0; i < n; i++) {
				set.setElementColor(i, col[i]);
			} // for
		} // if
		if (isElementBackColor) {
			for (int i = 0; i < n; i++) {
				set.setElementBackColor(i, backCol[i]);
			} // for
		} // if
		// Vertex colors are set one by one after the resize, while vertex textures replace the
		// texture array as a whole.
		if (isVertexColor) {
			for (int i = 0; i < numVertices; i++) {
				((PgPointSet) set).setVertexColor(i, newVertexColor[i]);
			} // for
		} // if
		if (isVertexTex) {
			((PgPointSet) set).setVertexTextures(newVertexTextures);
		} // if

		// Set new vector fields, either based on vertices or elements:
		for (int i = 0; i < numVectorFields; i++) {
			// Each field is resized to match what it is based on, vertices or elements, before the
			// vector array built during the walk is installed.
			PgVectorField vf = ((PgPointSet) set).getVectorField(i);
			if (vf.getBasedOn() == 0) {
				vf.setNumVectors(numVertices);
			} // if
			else {
				// vector field is based on elements:
				vf.setNumVectors(n);
			}
			vf.setVectors(vfNew[i]);
		} // for

		// set the vertex data:
		for (int i = 0; i < ((PgPointSet) set).getNumVertices(); i++) {
			((PgPointSet) set).getVertex(i).copy(newPoints[i]);
		} // for
		if (isElemTex == true) {
			set.setElementTextures(elemTexts);
		} // if
		// Normals and neighbours are recomputed from the new elements. The boundary check below
		// runs after makeNeighbour, and if any polygon's element indices cannot be made, all
		// boundaries are removed.
		set.makeElementNormals();
		set.makeVertexNormals();
		set.makeNeighbour();
		if (withBoundary && set.hasBoundary()) {
			PgBndPolygon[] bnds = set.getBoundaries();
			for (int i = 0; i < bnds.length; i++) {
				if (bnds[i].makeElementInd() == false) {
					set.removeBoundaries();
					break;
				} // if || no satisfactory ElemInd found for this polygon
			} // for
		} // if
	}  // truncate

} // PwModel
