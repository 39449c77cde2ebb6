/*
 * Refines a triangle mesh in place by inserting a centroid in each triangle, splitting it into
 * three, and then flipping old interior edges so that each joins the centroids on its two sides. A
 * first pass classifies each triangle as interior, split alone at the boundary, or paired with a
 * neighbouring boundary triangle. From that it counts the vertices and elements the result needs,
 * so arrays, vector fields and boundary polygons are resized before any geometry is built. A
 * second pass builds the new elements and neighbour rows, fills in new vertices with their colors,
 * textures and vector values, and gathers smoothed positions of the old vertices in a side array.
 * Old positions are read from the geometry throughout and overwritten only at the end, after which
 * elements, neighbours and boundaries are installed and normals and edge stars rebuilt.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Has no fields; the static refineSqrt3 routine below does all its work on the element set it is
 * given.
 */
public class PwRefineElementSet extends PjWorkshop {

	// Square-root-3 refinement: splits triangles and fixes up neighbour and boundary data.
	public static void refineSqrt3(PgElementSet geom) {
		// The splitting below assumes every element has exactly three corners, so other polygons
		// are triangulated first.
		if (geom.getDimOfElements() != 3) {
			PgElementSet.triangulate(geom);
		}

		// Later steps read neighbour slot k as the element across the edge opposite corner k, with
		// -1 for a boundary edge, so a missing or inconsistent neighbour table is rebuilt.
		if (!geom.checkNeighbour(false)) {
			geom.makeNeighbour();
		}
		geom.removeUnusedVertices();
		geom.markBoundary();

		// These arrays describe the unrefined mesh and stay in the geometry until setElements and
		// setNeighbours near the end, so vertex stars and old positions remain readable during the
		// second pass.
		int numOldElements = geom.getNumElements();
		int numOldVertices = geom.getNumVertices();
		PiVector[] elements = geom.getElements();
		PiVector[] neighbours = geom.getNeighbours();

		// -1: interior element, -2: boundary element split on its own, otherwise the paired element
		PiVector pairing = new PiVector(numOldElements);
		pairing.setConstant(-1);
		// extraVertices counts vertices beyond the one centroid reserved per old element and can
		// go negative for pairs; numNewElements is the final total, with each old element keeping
		// its index as one of its children.
		int extraVertices = 0, numNewElements = 0;

		// Only the first and last vertex of each boundary polygon are flagged; flagged vertices
		// block pairing and are exempt from the boundary smoothing rules.
		boolean[] isBnd = new boolean[numOldVertices];

		// vertices holds the new positions of old vertices; smooth marks vertices already given
		// the closed-star rule, so a vertex shared by several triangles gets that rule once.
		PdVector[] vertices = new PdVector[numOldVertices];
		boolean[] smooth = new boolean[numOldVertices];

		geom.markBoundary();
		if (geom.hasBoundary()) {
			PgBndPolygon[] bnd = geom.getBoundaries();
			int numBnds = bnd.length;
			for (int j = 0; j < numBnds; j++) {
				int nv = bnd[j].getNumVertices();
				PiVector vertex = bnd[j].getVertexInd();
				isBnd[vertex.m_data[0]] = true;
				isBnd[vertex.m_data[nv - 1]] = true;
			}
		}

		for (int i = 0; i < numOldVertices; i++) {
			// Interior vertices tagged 14 start as a zero vector, so their result is only what the
			// later blends add; all others start as a copy of their current position.
			if (geom.hasTagVertex(i, 14) && !isBnd[i])
				vertices[i] = new PdVector(geom.getDimOfVertices());
			else
				vertices[i] = PdVector.copyNew(geom.getVertex(i));
		}

		// Elements already paired by a lower-index partner are skipped, so each pair is counted
		// once.
		for (int i = 0; i < numOldElements; i++) {
			if (pairing.m_data[i] == -1) {

				if (neighbours[i].m_data[0] == -1 || neighbours[i].m_data[1] == -1 || neighbours[i].m_data[2] == -1) {

					// With two or three boundary edges the triangle is split on its own into three
					// children plus one child and one midpoint vertex per boundary edge; two
					// boundary edges give five elements and two extra vertices.
					if ((neighbours[i].m_data[0] == -1 && neighbours[i].m_data[1] == -1) || (neighbours[i].m_data[0] == -1 && neighbours[i].m_data[2] == -1)
							|| (neighbours[i].m_data[1] == -1 && neighbours[i].m_data[2] == -1)) {
						pairing.m_data[i] = -2;
						numNewElements += 3;

						if (neighbours[i].m_data[0] == -1) {
							numNewElements++;
							extraVertices++;
						}
						if (neighbours[i].m_data[1] == -1) {
							numNewElements++;
							extraVertices++;
						}
						if (neighbours[i].m_data[2] == -1) {
							numNewElements++;
							extraVertices++;
						}
					} else {
						// Exactly one boundary edge here; j becomes the corner opposite it.
						int j = 0;
						if (neighbours[i].m_data[1] == -1)
							j = 1;
						if (neighbours[i].m_data[2] == -1)
							j = 2;

						// The smaller of the other two corner indices decides which interior
						// neighbour is tried as a partner: the one across the edge opposite that
						// corner.
						if (elements[i].m_data[(j + 1) % 3] < elements[i].m_data[(j + 2) % 3]) {
							int pos = neighbours[i].m_data[(j + 1) % 3];
							// nbInd becomes the candidate's corner that equals corner j of this
							// triangle.
							int nbInd = 0;
							if (elements[pos].m_data[1] == elements[i].m_data[j])
								nbInd = 1;
							if (elements[pos].m_data[2] == elements[i].m_data[j])
								nbInd = 2;

							int oppInd = geom.getOppVertexInd(i, (j + 1) % 3);

							// Pairing needs the candidate's edge opposite the shared corner to be
							// a boundary edge, its other listed edge to be interior, its opposite
							// vertex index not to exceed the shared boundary vertex, that vertex
							// not to be flagged, and both triangles to hold the shared corner at
							// position 0, which the pair branch below relies on.
							if ((neighbours[pos].m_data[nbInd] == -1) && (oppInd <= elements[i].m_data[(j + 2) % 3])
									&& (!isBnd[elements[i].m_data[(j + 2) % 3]])
									&& (neighbours[pos].m_data[(nbInd + 2) % 3] != -1) && (j == 0) && (nbInd == 0)) {
								// Two triangles become three elements sharing one new vertex: the
								// -2 here plus the +1 below take back all but one of the two
								// reserved centroids.
								pairing.m_data[i] = pos;
								pairing.m_data[pos] = i;
								numNewElements += 3;
								extraVertices -= 2;
							} else {
								// Without a partner the triangle is split alone into four
								// elements, and with the +1 below it gets a centroid plus a
								// boundary midpoint.
								pairing.m_data[i] = -2;
								numNewElements += 4;
							}
						} else {
							int pos = neighbours[i].m_data[(j + 2) % 3];
							int nbInd = 0;
							if (elements[pos].m_data[1] == elements[i].m_data[j])
								nbInd = 1;
							if (elements[pos].m_data[2] == elements[i].m_data[j])
								nbInd = 2;

							int oppInd = geom.getOppVertexInd(i, (j + 2) % 3);

							if ((neighbours[pos].m_data[nbInd] == -1) && (oppInd <= elements[i].m_data[(j + 1) % 3])
									&& (!isBnd[elements[i].m_data[(j + 1) % 3]])
									&& (neighbours[pos].m_data[(nbInd + 1) % 3] != -1) && (j == 0) && (nbInd == 0)) {
								pairing.m_data[i] = pos;
								pairing.m_data[pos] = i;
								numNewElements += 3;
								extraVertices -= 2;
							} else {
								pairing.m_data[i] = -2;
								numNewElements += 4;
							}
						}
						extraVertices += 1;
					}
				} else {
					// Interior triangles become three children around their centroid.
					pairing.m_data[i] = -1;
					numNewElements += 3;
				}
			}
		}

		// For example 10 old vertices and 4 old elements, two interior and one pair, give
		// extraVertices -1 and 13 vertices: two centroids plus one pair vertex.
		int numNewVertices = numOldVertices + numOldElements + extraVertices;
		// Each boundary polygon grows by one slot per edge whose element is split alone or is the
		// lower-index member of a pair; the gaps are filled with vertex indices during the second
		// pass.
		if (geom.hasBoundary()) {
			PgBndPolygon[] bnd = geom.getBoundaries();
			int numBnds = bnd.length;
			for (int j = 0; j < numBnds; j++) {
				int oldNum = bnd[j].getNumVertices();
				PiVector elementInd = bnd[j].getElementInd();
				int nv = oldNum;

				for (int k = 0; k < (oldNum - 1); k++) {
					if (pairing.m_data[elementInd.m_data[k]] == -2)
						nv++;
					else if (pairing.m_data[elementInd.m_data[k]] > elementInd.m_data[k])
						nv++;
				}
				bnd[j].setNumVertices(nv);

				PiVector vertex = bnd[j].getVertexInd();
				int l = nv - 1;
				vertex.m_data[l] = vertex.m_data[oldNum - 1];

				// Entries move back to front so the target index l never drops below the source
				// index k and no unread entry is overwritten; for a pair only one of its two edges
				// gets a -1 gap, so each pair adds exactly one slot.
				for (int k = oldNum - 2; k >= 0; k--) {
					if (pairing.m_data[elementInd.m_data[k]] == -2) {
						vertex.m_data[--l] = -1;
						vertex.m_data[--l] = vertex.m_data[k];
					} else if (pairing.m_data[elementInd.m_data[k]] > elementInd.m_data[k]) {
						vertex.m_data[--l] = vertex.m_data[k];
					} else {
						vertex.m_data[--l] = -1;
						vertex.m_data[--l] = vertex.m_data[k];
					}
				}
			}
		}
		// The vertex array now has room for the new vertices, which are written from index
		// numOldVertices upwards.
		geom.setNumVertices(numNewVertices);

		// Fields based on 0 are sized like the vertex array and those based on 1 like the element
		// array; their new entries are filled alongside the geometry below.
		if (geom.getNumVectorFields() > 0) {
			int nf = geom.getNumVectorFields();
			for (int k = 0; k < nf; k++) {
				PgVectorField vf = geom.getVectorField(k);
				if (vf.getBasedOn() == 0)
					vf.setNumVectors(numNewVertices);
				else if (vf.getBasedOn() == 1)
					vf.setNumVectors(numNewElements);
			}
		}

		// Element colors are gathered in fresh arrays indexed like newElem and installed only at
		// the end; element textures are dropped rather than split.
		Color[] eColors = new Color[0];
		Color[] eBackColors = new Color[0];
		if (geom.hasElementColors())
			eColors = new Color[numNewElements];
		if (geom.hasElementBackColors())
			eBackColors = new Color[numNewElements];
		if (geom.hasElementTextures())
			geom.removeTexture();

		int newVertexInd = numOldVertices;
		PiVector[] newElem = new PiVector[numNewElements];
		PiVector[] newNb = new PiVector[numNewElements];

		// Old element i keeps index i as its first child, so its row is copied in place and
		// rewritten later; new children are appended from numOldElements.
		for (int i = 0; i < numOldElements; i++)
			newNb[i] = PiVector.copyNew(neighbours[i]);

		int newElemInd = numOldElements;
		PgVertexStar vertStar = new PgVertexStar();
		for (int i = 0; i < numOldElements; i++) {
			// Interior and lone-split triangles are handled here; a pair is handled once at its
			// lower index by the branch further down.
			if (pairing.m_data[i] < 0) {
				// The centroid averages the three corners, e.g. (0,0), (3,0) and (0,3) give (1,1).
				PdVector vec = PdVector.copyNew(geom.getVertex(elements[i].m_data[0]));
				vec.add(geom.getVertex(elements[i].m_data[1]));
				vec.add(geom.getVertex(elements[i].m_data[2]));
				vec.multScalar(1 / 3.);
				geom.setVertex(newVertexInd, vec);

				if (geom.hasVertexColors()) {
					// Blending the first two colors half and half and then taking 2/3 of that with
					// 1/3 of the third gives each corner an equal third.
					geom.setVertexColor(newVertexInd, PdColor.blend(2 / 3., PdColor.blend(0.5,
							geom.getVertexColor(elements[i].m_data[0]), 0.5, geom.getVertexColor(elements[i].m_data[1])), 1/3.,
						geom.getVertexColor(elements[i].m_data[2])));
				}

				if (geom.hasVertexTextures()) {
					PdVector[] texture = geom.getVertexTextures();
					// The texture coordinate sums a third of each corner, the third term being
					// added by blendBase.
					texture[newVertexInd] = PdVector.blendNew(1 / 3., texture[elements[i].m_data[0]], 1
							/ 3., texture[elements[i].m_data[1]]);
					texture[newVertexInd].blendBase(texture[newVertexInd], 1 / 3., texture[elements[i].m_data[2]]);
				}

				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 0)
							vf.setVector(
								newVertexInd,
								PdVector.blendNew(1 / 3., vf.getVector(elements[i].m_data[0]), 1 / 3.,
									vf.getVector(elements[i].m_data[1]), 1 / 3.,
									vf.getVector(elements[i].m_data[2])));
					}
				}

				// The children are (c,v0,v1) at i, (c,v1,v2) at newElemInd and (c,v2,v0) at
				// newElemInd+1, with centroid c first; each keeps the old neighbour across its
				// outer edge in slot 0 and its two siblings in slots 1 and 2.
				newElem[i] = new PiVector(newVertexInd, elements[i].m_data[0], elements[i].m_data[1]);
				newElem[newElemInd] = new PiVector(newVertexInd, elements[i].m_data[1], elements[i].m_data[2]);
				newNb[newElemInd] = new PiVector(newNb[i].m_data[0], newElemInd + 1, i);

				// The outer neighbour of the new child still lists i, so that entry is redirected
				// to keep adjacency symmetric.
				if (newNb[i].m_data[0] != -1)
					for (int k = 0; k < 3; k++)
						if (newNb[newNb[newElemInd].m_data[0]].m_data[k] == i)
							newNb[newNb[newElemInd].m_data[0]].m_data[k] = newElemInd;

				newElem[newElemInd + 1] = new PiVector(newVertexInd, elements[i].m_data[2],
					elements[i].m_data[0]);
				newNb[newElemInd + 1] = new PiVector(newNb[i].m_data[1], i, newElemInd);

				if (newNb[i].m_data[1] != -1)
					for (int k = 0; k < 3; k++)
						if (newNb[newNb[newElemInd + 1].m_data[0]].m_data[k] == i)
							newNb[newNb[newElemInd + 1].m_data[0]].m_data[k] = newElemInd + 1;
				newVertexInd++;
				// Child i keeps the old neighbour across v0-v1, whose back-reference already
				// points to i.
				newNb[i] = new PiVector(newNb[i].m_data[2], newElemInd, newElemInd + 1);

				if (geom.hasElementColors()) {
					eColors[i] = geom.getElementColor(i);
					eColors[newElemInd] = geom.getElementColor(i);
					eColors[newElemInd + 1] = geom.getElementColor(i);
				}

				if (geom.hasElementBackColors()) {
					eBackColors[i] = geom.getElementBackColor(i);
					eBackColors[newElemInd] = geom.getElementBackColor(i);
					eBackColors[newElemInd + 1] = geom.getElementBackColor(i);
				}

				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 1) {
							vf.setVector(newElemInd, PdVector.copyNew(vf.getVector(i)));
							vf.setVector(newElemInd + 1, PdVector.copyNew(vf.getVector(i)));
						}
					}
				}

				// numDone counts children appended for this triangle, two so far; each boundary
				// edge adds one more.
				int numDone = 2;
				for (int k = 0; k < 3; k++) {
					// k visits child i, then newElemInd, then newElemInd+1.
					int pos = newElemInd + k - 1;
					if (k == 0)
						pos = i;

					// A child with no outer neighbour lies on a boundary edge, which is split at
					// its midpoint m into (c,v1,m), kept at pos, and (c,m,v2), appended.
					if (newNb[pos].m_data[0] == -1) {
						geom.setVertex(
							newVertexInd,
							PdVector.blendNew(1 / 2., geom.getVertex(newElem[pos].m_data[1]), 1 / 2.,
								geom.getVertex(newElem[pos].m_data[2])));
						if (geom.hasVertexColors()) {
							geom.setVertexColor(newVertexInd, PdColor.blend(0.5,
								geom.getVertexColor(newElem[pos].m_data[1]), 0.5,
								geom.getVertexColor(newElem[pos].m_data[2])));
						}
						if (geom.hasVertexTextures()) {
							PdVector[] texture = geom.getVertexTextures();
							texture[newVertexInd] = PdVector.blendNew(1 / 2., texture[newElem[pos].m_data[1]],
								1 / 2., texture[newElem[pos].m_data[2]]);
						}

						if (geom.getNumVectorFields() > 0) {
							int nf = geom.getNumVectorFields();
							for (int l = 0; l < nf; l++) {
								PgVectorField vf = geom.getVectorField(l);
								if (vf.getBasedOn() == 0)
									vf.setVector(newVertexInd, PdVector.blendNew(1 / 2., vf
										.getVector(newElem[pos].m_data[1]), 1 / 2., vf
										.getVector(newElem[pos].m_data[2])));
							}
						}

						// The midpoint fills the -1 gap between the edge's two endpoints in the
						// boundary polygon, in either direction of travel.
						if (geom.hasBoundary()) {
							PgBndPolygon[] bnd = geom.getBoundaries();
							int numBnds = bnd.length;
							for (int l = 0; l < numBnds; l++) {
								int nv = bnd[l].getNumVertices();
								PiVector vertex = bnd[l].getVertexInd();
								for (int s = 0; s < nv - 2; s++) {
									if ((vertex.m_data[s] == newElem[pos].m_data[1] && vertex.m_data[s + 2] == newElem[pos].m_data[2])
											|| (vertex.m_data[s + 2] == newElem[pos].m_data[1] && vertex.m_data[s] == newElem[pos].m_data[2]))
										vertex.m_data[s + 1] = newVertexInd;
								}
							}
						}

						newElem[newElemInd + numDone] = PiVector.copyNew(newElem[pos]);
						newNb[newElemInd + numDone] = PiVector.copyNew(newNb[pos]);

						newElem[newElemInd + numDone].m_data[1] = newVertexInd;
						if (geom.hasElementColors()) {
							eColors[newElemInd + numDone] = eColors[pos];
						}
						if (geom.hasElementBackColors()) {
							eBackColors[newElemInd + numDone] = eBackColors[pos];
						}
						if (geom.getNumVectorFields() > 0) {
							int nf = geom.getNumVectorFields();
							for (int l = 0; l < nf; l++) {
								PgVectorField vf = geom.getVectorField(l);
								if (vf.getBasedOn() == 1)
									vf.setVector(newElemInd + numDone, PdVector.copyNew(vf.getVector(pos)));
							}
						}

						// pos and the copy now share edge c-m, and the sibling that faced edge
						// c-v2 is redirected from pos to the copy.
						newElem[pos].m_data[2] = newVertexInd;
						newNb[newElemInd + numDone].m_data[2] = pos;
						newNb[pos].m_data[1] = newElemInd + numDone;

						for (int l = 0; l < 3; l++)
							if (newNb[newNb[newElemInd + numDone].m_data[1]].m_data[l] == pos)
								newNb[newNb[newElemInd + numDone].m_data[1]].m_data[l] = newElemInd + numDone;
						numDone++;
						newVertexInd++;
					}
				}
				// A triangle with two boundary edges ends with numDone 4, which with i itself
				// gives the five elements counted earlier.
				newElemInd += numDone;

				// The star is built from the unrefined elements and positions, since neither is
				// replaced in geom until after this loop.
				for (int k = 0; k < 3; k++) {
					if (! smooth[elements[i].m_data[k]]) {
						vertStar.makeVertexStar(geom, elements[i].m_data[k], i);

						PiVector vertexLink = vertStar.getLink();

						if (vertStar.isClosed()) {
							int nv = vertexLink.getSize();
							// For a closed star of valence n the vertex becomes (1-alpha) of
							// itself plus alpha/n of each link vertex; with n = 6, alpha =
							// (4-2*0.5)/9 = 1/3, giving weights 2/3 and 1/18.
							double alpha = (4 - 2 * Math.cos((2 * Math.PI) / nv)) / 9.;
							vertices[elements[i].m_data[k]].multScalar((1 - alpha));

							double lv = alpha / nv;
							for (int l = 0; l < nv; l++) {
								vertices[elements[i].m_data[k]].blendBase(
									vertices[elements[i].m_data[k]], lv, geom.getVertex(vertexLink.m_data[l]));
							}
							smooth[elements[i].m_data[k]] = true;
						} else if ((pairing.m_data[i] == -2) && ! isBnd[elements[i].m_data[k]]) {
							if (neighbours[i].m_data[(k + 1) % 3] == -1) {
								vertices[elements[i].m_data[k]].blend(
									1, vertices[elements[i].m_data[k]], 7 / 18., geom
										.getVertex(elements[i].m_data[k]), 1 / 9., geom
										.getVertex(elements[i].m_data[(k + 2) % 3]));
							}

							if (neighbours[i].m_data[(k + 2) % 3] == -1) {
								vertices[elements[i].m_data[k]].blend(
									1, vertices[elements[i].m_data[k]], 7 / 18., geom
										.getVertex(elements[i].m_data[k]), 1 / 9., geom
										.getVertex(elements[i].m_data[(k + 1) % 3]));
							}
						}
					}
				}
			}
			else if (pairing.m_data[i] > i) {

				if (! smooth[elements[i].m_data[0]]) {
					vertStar.makeVertexStar(geom, elements[i].m_data[0], i);

					PiVector vertexLink = vertStar.getLink();
					int nv = vertexLink.getSize();

					double alpha = (4 - 2 * Math.cos((2 * Math.PI) / nv)) / 9.;
					vertices[elements[i].m_data[0]].multScalar(1 - alpha);

					double lv = alpha / nv;
					for (int k = 0; k < nv; k++) {
						vertices[elements[i].m_data[0]].blendBase(vertices[elements[i].m_data[0]], lv,
							geom.getVertex(vertexLink.m_data[k]));
					}
					smooth[elements[i].m_data[0]] = true;
				}

				newElem[i] = PiVector.copyNew(elements[i]);

				// vertMove, the larger of the other two corner indices, is the boundary vertex the
				// partner shares, and fix1 is the far end of this triangle's boundary edge; either
				// rotation puts vertMove first, sets the boundary slot to -1 and points the
				// partner slot at the new middle element.
				int vertMove = elements[i].m_data[1];
				int fix1 = elements[i].m_data[2];

				if (elements[i].m_data[2] > elements[i].m_data[1]) {
					vertMove = elements[i].m_data[2];
					fix1 = elements[i].m_data[1];

					newElem[i].m_data[0] = elements[i].m_data[2];
					newElem[i].m_data[1] = elements[i].m_data[0];
					newElem[i].m_data[2] = elements[i].m_data[1];

					newNb[i].m_data[0] = newNb[i].m_data[2];
					newNb[i].m_data[2] = newElemInd;
					newNb[i].m_data[1] = -1;
				} else {
					newElem[i].m_data[0] = elements[i].m_data[1];
					newElem[i].m_data[1] = elements[i].m_data[2];
					newElem[i].m_data[2] = elements[i].m_data[0];

					newNb[i].m_data[0] = newNb[i].m_data[1];
					newNb[i].m_data[1] = newElemInd;
					newNb[i].m_data[2] = -1;
				}

				// The partner's copy at newElemInd becomes the middle triangle; which corner takes
				// the new vertex depends on whether the partner lists vertMove at position 2 or 1.
				int pos = pairing.m_data[i];

				newElem[newElemInd] = PiVector.copyNew(elements[pos]);
				newNb[newElemInd] = PiVector.copyNew(newNb[pos]);

				if (geom.hasElementColors()) {
					eColors[i] = geom.getElementColor(i);
					eColors[pos] = geom.getElementColor(pos);
					eColors[newElemInd] = PdColor.blend(0.5, eColors[i], 0.5, eColors[pos]);
				}

				if (geom.hasElementBackColors()) {
					eBackColors[i] = geom.getElementBackColor(i);
					eBackColors[pos] = geom.getElementBackColor(pos);
					eBackColors[newElemInd] = PdColor.blend(0.5, eBackColors[i], 0.5, eBackColors[pos]);
				}

				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 1)
							vf.setVector(newElemInd, PdVector.blendNew(1 / 2., vf.getVector(i), 1 / 2., vf
								.getVector(pos)));
					}
				}

				newElem[pos] = PiVector.copyNew(elements[pos]);

				int vertexInd = -1;
				int move = -1;
				if (elements[pos].m_data[2] == vertMove) {
					// move is the partner's far boundary end; afterwards the three triangles fan
					// around corner 0, with pos holding the new vertex first beside move.
					move = elements[pos].m_data[1];

					newElem[newElemInd].m_data[1] = newVertexInd;

					newElem[pos].m_data[2] = newElem[pos].m_data[1];
					newElem[pos].m_data[1] = newElem[pos].m_data[0];
					newElem[pos].m_data[0] = newVertexInd;

					newNb[newElemInd].m_data[2] = pos;

					newNb[pos].m_data[1] = newNb[pos].m_data[0];
					newNb[pos].m_data[0] = newNb[pos].m_data[2];
					newNb[pos].m_data[2] = newElemInd;
				} else {
					move = elements[pos].m_data[2];
					newElem[newElemInd].m_data[2] = newVertexInd;

					newElem[pos].m_data[1] = newElem[pos].m_data[2];
					newElem[pos].m_data[2] = newElem[pos].m_data[0];
					newElem[pos].m_data[0] = newVertexInd;

					newNb[newElemInd].m_data[1] = pos;

					newNb[pos].m_data[2] = newNb[pos].m_data[0];
					newNb[pos].m_data[0] = newNb[pos].m_data[1];
					newNb[pos].m_data[1] = newElemInd;
				}

				// Unflagged fix1 and move get 2/15 of vertMove's old position and 11/30 of their
				// own added, and like the lone-split rule these add up across triangles.
				if (! isBnd[fix1]) {
					vertices[fix1].blend(1, vertices[fix1], 2 / 15., geom.getVertex(vertMove), 11 / 30.,
						geom.getVertex(fix1));
				}

				if (! isBnd[move]) {
					vertices[move].blend(1, vertices[move], 2 / 15., geom.getVertex(vertMove), 11 / 30.,
						geom.getVertex(move));
				}

				// The four boundary slots from fix1 to move, including the gap written earlier,
				// become fix1, vertMove, new vertex, move in travel order.
				if (geom.hasBoundary()) {
					PgBndPolygon[] bnd = geom.getBoundaries();
					int numBnds = bnd.length;
					for (int k = 0; k < numBnds; k++) {
						int nv = bnd[k].getNumVertices();
						PiVector vertex = bnd[k].getVertexInd();

						for (int l = 0; l < nv - 3; l++) {
							if ((vertex.m_data[l] == fix1 && vertex.m_data[l + 3] == move)) {
								vertex.m_data[l + 1] = vertMove;
								vertex.m_data[l + 2] = newVertexInd;
							} else if ((vertex.m_data[l] == move && vertex.m_data[l + 3] == fix1)) {
								vertex.m_data[l + 2] = vertMove;
								vertex.m_data[l + 1] = newVertexInd;
							}
						}
					}
				}

				// The two boundary edges are resampled into three: the new vertex lies at 1/3 move
				// + 2/3 vertMove and vertMove moves to 1/3 fix1 + 2/3 vertMove; fix1, vertMove,
				// move at -3, 0, 3 give -1 and 1, an even spacing.
				geom.setVertex(
					newVertexInd,
					PdVector.blendNew(1 / 3., geom.getVertex(move), 2 / 3., geom
						.getVertex(vertMove)));
				if (geom.hasVertexColors()) {
					geom.setVertexColor(newVertexInd, PdColor.blend(1/3., geom.getVertexColor(move), 2/3., geom.getVertexColor(vertMove)));
				}
				if (geom.hasVertexTextures()) {
					PdVector[] texture = geom.getVertexTextures();
					texture[newVertexInd] = PdVector.blendNew(1/3., texture[move], 2/3., texture[vertMove]);
				}
				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 0)
							vf.setVector(newVertexInd, PdVector.blendNew(1 / 3., vf.getVector(move), 2 / 3.,
								vf.getVector(vertMove)));
					}
				}

				newVertexInd++;

				// The moved position goes to the side array with the other old-vertex updates,
				// while its color, texture and vector values are overwritten in geom at once.
				vertices[vertMove] = PdVector.blendNew(1 / 3., geom.getVertex(fix1), 2 / 3., geom
					.getVertex(vertMove));
				if (geom.hasVertexColors()) {
					geom.setVertexColor(vertMove, PdColor.blend(1/3., geom.getVertexColor(fix1), 2/3., geom.getVertexColor(vertMove)));
				}
				if (geom.hasVertexTextures()) {
					PdVector[] texture = geom.getVertexTextures();
					texture[vertMove] = PdVector.blendNew(1/3., texture[fix1], 2/3., texture[vertMove]);
				}

				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 0)
							vf.setVector(vertMove, PdVector.blendNew(1 / 3., vf.getVector(fix1), 2 / 3.,
								vf.getVector(vertMove)));
					}
				}

				// One appended element per pair, matching the three elements counted earlier.
				newElemInd++;
			}
		}

		// Each element whose slot-0 neighbour has a higher index gets that shared edge flipped, so
		// every such edge is flipped once and -1 slots are skipped; for split children corner 0 is
		// the centroid, so an old edge becomes one joining two centroids.
		for (int i = 0; i < numNewElements; i++) {
			int pos = newNb[i].m_data[0];
			if (pos > i) {
				PiVector e1 = PiVector.copyNew(newElem[i]);
				PiVector e2 = PiVector.copyNew(newElem[pos]);
				PiVector n1 = PiVector.copyNew(newNb[i]);
				PiVector n2 = PiVector.copyNew(newNb[pos]);

				// With e1 = (a,b,c) and e2 = (d,c,b) the results are (c,a,d) and (b,d,a); the else
				// branch takes e2 listed as (d,b,c). Both keep each other in slot 0 across the new
				// edge a-d, so the visit from pos is skipped.
				if (e1.m_data[1] == e2.m_data[2]) {
					newElem[i].m_data[0] = e1.m_data[2];
					newElem[i].m_data[1] = e1.m_data[0];
					newElem[i].m_data[2] = e2.m_data[0];

					newElem[pos].m_data[0] = e2.m_data[2];
					newElem[pos].m_data[1] = e2.m_data[0];
					newElem[pos].m_data[2] = e1.m_data[0];

					// Each triangle takes over one outer edge of the other, so the element across
					// that edge is redirected from its old owner to the new one.
					newNb[i].m_data[1] = n2.m_data[2];
					newNb[i].m_data[2] = n1.m_data[1];

					newNb[pos].m_data[1] = n1.m_data[2];
					newNb[pos].m_data[2] = n2.m_data[1];

					if (newNb[i].m_data[1] != -1)
						for (int k = 0; k < 3; k++)
							if (newNb[newNb[i].m_data[1]].m_data[k] == pos)
								newNb[newNb[i].m_data[1]].m_data[k] = i;
					if (newNb[pos].m_data[1] != -1)
						for (int k = 0; k < 3; k++)
							if (newNb[newNb[pos].m_data[1]].m_data[k] == i)
								newNb[newNb[pos].m_data[1]].m_data[k] = pos;
				} else {
					newElem[i].m_data[0] = e1.m_data[2];
					newElem[i].m_data[1] = e1.m_data[0];
					newElem[i].m_data[2] = e2.m_data[0];

					newElem[pos].m_data[0] = e2.m_data[1];
					newElem[pos].m_data[1] = e1.m_data[0];
					newElem[pos].m_data[2] = e2.m_data[0];

					newNb[i].m_data[1] = n2.m_data[1];
					newNb[i].m_data[2] = n1.m_data[1];

					newNb[pos].m_data[1] = n2.m_data[2];
					newNb[pos].m_data[2] = n1.m_data[2];

					if (newNb[i].m_data[1] != -1)
						for (int k = 0; k < 3; k++)
							if (newNb[newNb[i].m_data[1]].m_data[k] == pos)
								newNb[newNb[i].m_data[1]].m_data[k] = i;
					if (newNb[pos].m_data[2] != -1)
						for (int k = 0; k < 3; k++)
							if (newNb[newNb[pos].m_data[2]].m_data[k] == i)
								newNb[newNb[pos].m_data[2]].m_data[k] = pos;
				}

				// Both flipped triangles get the average of their two element colors and element
				// vector values.
				if (geom.hasElementColors()) {
					eColors[i] = PdColor.blend(0.5, eColors[i], 0.5, eColors[pos]);
					eColors[pos] = eColors[i];
				}

				if (geom.hasElementBackColors()) {
					eBackColors[i] = PdColor.blend(0.5, eBackColors[i], 0.5, eBackColors[pos]);
					eBackColors[pos] = eBackColors[i];
				}

				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 1) {
							vf.setVector(i, PdVector
								.blendNew(0.5, vf.getVector(i), 0.5, vf.getVector(pos)));
							vf.setVector(pos, PdVector.copyNew(vf.getVector(i)));
						}
					}
				}
			}
		}

		// Old vertices take their new positions only now, after every smoothing and resampling
		// step has read the original ones.
		for (int i = 0; i < numOldVertices; i++)
			geom.setVertex(i, vertices[i]);

		// Refined elements and neighbour rows replace the old ones together, since every neighbour
		// index refers to a position in newElem.
		geom.setNumElements(numNewElements);
		geom.setElements(newElem);
		if (geom.hasElementColors()) {
			geom.setElementColors(eColors);
		}
		if (geom.hasElementBackColors()) {
			geom.setElementBackColors(eBackColors);
		}
		geom.setNeighbours(newNb);

		if (geom.hasBoundary()) {
			boolean buildBnd = true;
			PgBndPolygon[] bnd = geom.getBoundaries();

			// Element indices of each boundary polygon are rebuilt from its refined vertex list;
			// if any polygon fails, all boundaries are removed.
			for (PgBndPolygon element : bnd) {
				boolean bnd_success = element.makeElementInd();
				if (! bnd_success) {
					buildBnd = false;
					break;
				}
			}

			if (! buildBnd)
				geom.removeBoundaries();
		}

		// Normals and edge stars are rebuilt only where they existed, since the old ones no longer
		// match the refined mesh.
		if (geom.hasVertexNormals()) {
			geom.makeVertexNormals();
		}

		if (geom.hasElementNormals()) {
			geom.makeElementNormals();
		}

		if (geom.isEnabledEdges()) {
			geom.makeEdgeStars();
		}
	}
}
