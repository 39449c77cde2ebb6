/*
 * Refines a polygonal element set in place by quadrisection: an element with n corners becomes n
 * quadrilaterals, each made of the element's center, the midpoint of the edge before a corner, the
 * corner, and the midpoint of the edge after it. The static quadrisection first appends center
 * vertices with averaged colors, textures and vertex-based vectors. It then walks every edge once
 * to add midpoints, link neighbouring sub-quads and split boundary polygons. Finally it expands
 * per-element data and installs the new elements. The instance method records a level in the
 * refine sequence before delegating to refineSqrt3.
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
 * Application class for refining element set.
 */

public class PwRefineElementSet extends PjWorkshop {

    /**
     * Sequence of refine levels.
     */
    protected PiVector m_refineSequence = new PiVector();
	
	public static void quadrisection(PgElementSet geom, boolean refine) {
		// Neighbours are built when the check fails, because the edge pass reads neighbour[i] for
		// every edge of every element.
		if (!geom.checkNeighbour(false)) {
			geom.makeNeighbour();
		}
		int numElements, newNumElements, numVertices;
		int i, j, k;
		numElements = geom.getNumElements();
		numVertices = ((PgPointSet)geom).getNumVertices();
		int newInd[] = new int[numElements];
		newNumElements = 0;
		PiVector[]  elements 	= geom.getElements();
		PiVector[]  neighbour 	= geom.getNeighbours();
		((PgPointSet)geom).setNumVertices(numVertices + numElements + geom.getNumEdges());
		PiVector em;
		int num;
		for (i = 0; i < numElements; i++) {
			em 			= elements[i];
			num 		= em.getSize();
			// newInd[i] is the first index of element i's sub-quads, a running sum of element
			// sizes; sizes 3,4,3 give 0,3,7 and 10 new elements.
			newInd[i] 	= newNumElements;
			newNumElements += num;
			// Positions of new vertices are computed only when refine is true, while colors,
			// textures and vectors are interpolated in either case.
			if ((refine == true))
				((PgPointSet)geom).setVertex((numVertices+i), PgGeometry.getCenterOfElement(null, ((PgPointSet)geom).getVertices(), em.m_data));
			if (((PgPointSet)geom).hasVertexColors()) {
				// The first blend and the later ones with weight 1.0 on the running color give
				// every corner color the weight 1/num, so the result is the plain average.
				Color col = PdColor.blend(1.0 / num, ((PgPointSet)geom).getVertexColor(em.m_data[0]), 1.0 / num, ((PgPointSet)geom).getVertexColor(em.m_data[1]));
				for (int m=2; m<num; m++) {
					col = PdColor.blend(1.0, col, 1.0 / (double)num, ((PgPointSet)geom).getVertexColor(em.m_data[m]));
				}
				((PgPointSet)geom).setVertexColor(numVertices+i, col);
			}
			if (((PgPointSet)geom).hasVertexTextures()) {
				PdVector veTex[] = geom.getVertexTextures();
				PdVector col = PdVector.copyNew(veTex[em.m_data[0]]);
				for (int m=1; m<num; m++) {
					col.add(veTex[em.m_data[m]]);
				}
				col.multScalar(1.0 / (double) num);
				veTex[numVertices+i] = col;
			}
			if (((PgPointSet)geom).getNumVectorFields()>0) {
				int nVF = ((PgPointSet)geom).getNumVectorFields();
				for (int m=0; m<nVF; m++) {
					PgVectorField vf = ((PgPointSet)geom).getVectorField(m);
					// vector field based on vertices
					if (vf.getBasedOn()==0) {
						// The vector count grows one slot at a time so that the slot for center i
						// exists before setVector writes it.
						vf.setNumVectors(numVertices +i + 1);
						PdVector co = PdVector.copyNew(vf.getVector(em.m_data[0]));
						for (int ll=1; ll<num; ll++) {
							co.add(vf.getVector(em.m_data[ll]));
						}
						co.multScalar(1.0/(double)num);
						vf.setVector(numVertices+i, co);
					}
				}
			}
		}
		PiVector[] newElements 		= new PiVector[newNumElements];
		PiVector[] newNeighbours 	= new PiVector[newNumElements];
		PiVector nElem, nNeigh;
		PdVector[][] newTexture = new PdVector[0][];
		// edNum is the next free midpoint index and advances once per handled edge.
		int edNum = numElements + numVertices;
		if (geom.hasBoundary()) {
			PgBndPolygon bounds[] = geom.getBoundaries();
			int numBounds = bounds.length;
			for (i = 0; i < numBounds; i++) {
				int nNum = ((PgPointSet)bounds[i]).getNumVertices();
				((PgPolygon)bounds[i]).setNumVertices(2 * nNum - 1);
				PiVector ve = bounds[i].getVertexInd();
				for (j = nNum; j > 0; j--) {
					ve.m_data[2 * j - 2] = ve.m_data[j - 1];
				}
			}
		}
		if(geom.hasElementTextures()) {
			newTexture 	= new PdVector[newNumElements][];
		}
		for (i = 0; i < numElements; i++) {
			em = elements[i];
			num = em.getSize();
			for (k = 0; k < num; k++) {
				nElem = new PiVector(4);
				nNeigh = new PiVector(4);
				newElements[newInd[i] + k] = nElem;
				newNeighbours[newInd[i] + k] = nNeigh;
				// Sub-quad k holds [0] center, [1] midpoint before corner k, [2] corner k, [3]
				// midpoint after it; neighbour slots [2] and [3] are the next and previous
				// sub-quads of the same element, and [0], [1] are filled in the edge pass.
				nElem.m_data[0] = i + numVertices;
				nElem.m_data[2] = em.m_data[k];
				nNeigh.m_data[2] = newInd[i] + (k + 1) % num;
				nNeigh.m_data[3] = newInd[i] + (k - 1 + num) % num;
			}
			for (k = 0; k < num; k++) {
				// Each edge is handled once: a boundary value of -1 passes for every element, and
				// an interior edge only from the element with the larger index, so the neighbour's
				// sub-quads already exist.
				if ((neighbour[i].m_data[k] < i)) {
					if ((refine == true)) {
						((PgPointSet)geom).setVertex(edNum, PdVector.blendNew(0.5,((PgPointSet)geom).getVertex(em.m_data[(k + 1) % num]), 0.5,((PgPointSet)geom).getVertex(em.m_data[(k + 2) % num])));
					}
					if (((PgPointSet)geom).hasVertexColors()) {
						((PgPointSet)geom).setVertexColor(edNum, PdColor.blend(0.5, ((PgPointSet)geom).getVertexColor(em.m_data[(k + 1) % num]), 0.5,  ((PgPointSet)geom).getVertexColor(em.m_data[(k + 2) % num])));
					}
					if (((PgPointSet)geom).hasVertexTextures()) {
						PdVector veTex[] = geom.getVertexTextures();
						veTex[edNum] = PdVector.blendNew(0.5, veTex[em.m_data[(k + 1) % num]], 0.5, veTex[em.m_data[(k + 2) % num]]);
					}
					if (((PgPointSet)geom).getNumVectorFields() > 0) {
						int nVF = ((PgPointSet)geom).getNumVectorFields();
						for (int m = 0; m < nVF; m++) {
							PgVectorField vf = ((PgPointSet)geom).getVectorField(m);
							// vector field based on vertices
							if (vf.getBasedOn() == 0) {
								vf.setNumVectors(edNum + 1);
								vf.setVector(edNum, PdVector
										.blendNew(0.5, vf.getVector(em.m_data[(k + 1)
																			  % num]),
																		0.5, vf
																		.getVector(em.m_data[(k + 2) % num])));
							}
						}
					}
					// The midpoint is the after-corner point of sub-quad k+1 and the before-corner
					// point of sub-quad k+2.
					newElements[newInd[i] + (k + 1) % num].m_data[3]  = edNum;
					newElements[newInd[i] + (k + 2) % num].m_data[1]  = edNum;
					if ((neighbour[i].m_data[k] == -1)) {
						newNeighbours[newInd[i] + (k + 1) % num].m_data[1] = -1;
						newNeighbours[newInd[i] + (k + 2) % num].m_data[0] = -1;
						if (geom.hasBoundary()) {
							PgBndPolygon bounds[] = geom.getBoundaries();
							int nNum = bounds.length;
							for (int m = 0; m < nNum; m++) {
								// An expanded boundary of 2n-1 entries has n-1 edges; the midpoint
								// goes into the odd slot between the two matching corners, matched
								// in either direction.
								int eNum = ((PgPointSet)bounds[m]).getNumVertices() / 2;
								PiVector el = bounds[m].getVertexInd();
								for (j = 0; j < eNum; j++) {
									if (((el.m_data[2 * j] == em.m_data[(k + 1) % num]) && (el.m_data[2 * j
      +
      2] == em.m_data[(k + 2) % num])) || ((el.m_data[2 * j] == em.m_data[(k + 2) % num]) && (el.m_data[2 * j + 2] == em.m_data[(k + 1) % num]))) {
										el.m_data[2 * j + 1] = edNum;
									}
								}
							}
						}
					} else {
						int ne = neighbour[i].m_data[k];
						int nnum = elements[ne].getSize();
						// ny locates the shared edge inside element ne, whose endpoints are its
						// corners ny+1 and ny+2, so its sub-quads nny and nnny receive the same
						// midpoint.
						int ny = geom.getOppVertexLocInd(i, k);
						int nny = (ny + 1) % nnum;
						int nnny = (ny + 2) % nnum;
						newElements[newInd[ne] + nny].m_data[3]  = edNum;
						newElements[newInd[ne] + nnny].m_data[1] = edNum;
						// If corner k+1 of i equals corner nnny of ne, the two elements run the
						// edge in opposite directions and slot 1 pairs with slot 0; otherwise both
						// run it the same way and slots pair 1 with 1 and 0 with 0.
						if (elements[i].m_data[(k + 1) % num] ==elements[ne].m_data[nnny]) {
							newNeighbours[newInd[i] + (k + 1) % num].m_data[1] 				= newInd[ne]+nnny;
							newNeighbours[newInd[ne] + nnny].m_data[0]						= newInd[i]+(k + 1) % num;
							newNeighbours[newInd[i] + (k + 2) % num].m_data[0] 				= newInd[ne] +nny;
							newNeighbours[newInd[ne] + nny].m_data[1]						= newInd[i]+(k + 2) % num;
						} else {
							newNeighbours[newInd[i] + (k + 1) % num].m_data[1] 				= newInd[ne] +nny;
							newNeighbours[newInd[ne] + nny].m_data[1] 						= newInd[i]+(k + 1) % num;
							newNeighbours[newInd[i] + (k + 2) % num].m_data[0] 				= newInd[ne] +nnny;
							newNeighbours[newInd[ne] + nnny].m_data[0] 						= newInd[i]+(k + 2) % num;
						}
					}
					edNum 	= edNum+1;
				}
			}
			if (geom.hasElementTextures()) {
				PdVector[] textEl = geom.getElementTexture(i);
				// The center texture coordinate is the average of the corner coordinates; each
				// sub-quad gets its own copies, with edge midpoints shared by neighbouring
				// sub-quads k and k+1.
				PdVector textCent = PdVector.copyNew(textEl[0]);
				for (k=1; k<num; k++)
					textCent.add(textEl[k]);
				textCent.multScalar(1.0/(double)num);
				for(k=0; k<num; k++)
					newTexture[newInd[i]+k] = new PdVector[4];
				for(k=0; k<num; k++) {
					newTexture[newInd[i]+k][0] = PdVector.copyNew(textCent);
					newTexture[newInd[i]+k][2] = PdVector.copyNew(textEl[k]);
					PdVector textEd = PdVector.blendNew(0.5,textEl[k], 0.5, textEl[(k+1)%num]);
					newTexture[newInd[i]+k][3] = PdVector.copyNew(textEd);
					newTexture[newInd[i]+(k+1)%num][1] = PdVector.copyNew(textEd);
				}
			}
		}
		geom.setNumElements(newNumElements);
		if (geom.hasElementColors()) {
			// Colors are expanded in place; walking elements and corners backwards means element i
			// is read before any write reaches slot i, since newInd[i] is at least i. Element 0
			// with 3 corners writes slots 2, 1, then 0.
			for (i = numElements - 1; i >= 0; i--) {
				num 					= geom.getDimOfElement(i);
				for (k = 0; k < num; k++) {
					geom.setElementColor(newInd[i] +num - 1 - k, new Color(((geom.getElementColor(i)).getRGB()) ));
				}
			}
		}
		if (geom.hasElementBackColors()) {
			for (i = numElements - 1; i >= 0; i--) {
				num 					= geom.getDimOfElement(i);
				for (k = 0; k < num; k++) {
					geom.setElementBackColor(newInd[i] +num - 1 - k, new Color(((geom.getElementBackColor(i)).getRGB()) ));
				}
			}
		}
		if (((PgPointSet)geom).getNumVectorFields()>0) {
			int nVF = ((PgPointSet)geom).getNumVectorFields();
			for (int m=0; m<nVF; m++) {
				PgVectorField vf = ((PgPointSet)geom).getVectorField(m);
				// vector field based on elements
				if (vf.getBasedOn()==1) {
					// Element-based vectors use the same backward expansion; the new elements are
					// installed only below, so getElement(i) still gives the original size.
					vf.setNumVectors(newNumElements);
					for (i = numElements - 1; i >= 0; i--) {
						int self = geom.getElement(i).getSize();
						for (k = 0; k < self; k++) {
							vf.setVector(newInd[i]+self-1-k, PdVector.copyNew(vf.getVector(i)));
						}
					}
				}
			}
		}
		geom.setDimOfElements(4);
		geom.setElements(newElements);
		geom.setNeighbours(newNeighbours);
		if (geom.hasBoundary()) {
			PgBndPolygon bounds[] = geom.getBoundaries();
			for (PgBndPolygon b:bounds)
				if (!b.makeElementInd()) {
					geom.removeBoundaries();
					break;
				}
		}
		if(geom.hasElementTextures()) geom.setElementTextures(newTexture);
		// Edge stars are rebuilt because connectivity changed.
		if (geom.isEnabledEdges()) geom.makeEdgeStars();
		
	}	// quadrisection

    /**
     * RefineSqrt3 level.
     */
    public void refineSqrt3() {
        // The level is recorded before the element-set overload refines the workshop's geometry.
        m_refineSequence.addEntry(7);
        refineSqrt3((PgElementSet) m_geom);
    }

}
