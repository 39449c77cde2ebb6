/*
 * Thickens a surface mesh in place into a closed shell. extrude doubles the vertex list, with one
 * copy shifted along the vertex normals, and lays out the elements in three blocks. The originals
 * stay at 0..m-1, reversed copies on the second vertex layer go at m..2m-1, and one quadrilateral
 * per boundary edge starts at 2m. Neighbour links are rebuilt for all three blocks. Colours,
 * textures and vector fields of the new items are copied from their source vertex or element, and
 * normals are recomputed at the end.
 */
package jvx.geom;
import java.util.Vector;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

public class PwModel extends PjWorkshop {

	/**
	 * Extrudes with the original surface kept as the back layer and the front layer moved by depth
	 * along the normals.
	 */
	public static void extrude(PgElementSet geom, double depth) {
		extrude(geom, depth, false);
	}
	
	public static void extrude(PgElementSet geomold, double depth, boolean bCullBack) {
				
		int dim = geomold.getDimOfElements();		
		// elements that are not quadrilaterals get a variable dimension
		if (dim != 4) {			 
			geomold.setDimOfElements(-1);
		}		
		PgPointSet pointSet = (PgPointSet) geomold;
		
		int i;
		int nTmpVertices = pointSet.getNumVertices();
		int nTmpElements = geomold.getNumElements();
		int nFinalElements = 2*nTmpElements;
		int nFinalVertices = 2*nTmpVertices;
		
		Vector elems = new Vector();
		Vector nbrs = new Vector();
		PiVector edgeNew = new PiVector(nTmpVertices);
		// Holds, per vertex, the index in elems of a side quad already made at that vertex whose
		// neighbour slot still waits for its partner; -1 means none is pending.
		edgeNew.setConstant(-1);
		
		// Vertex normals give the offset direction for every new vertex, so they must exist before
		// positions change.
		if (!pointSet.hasVertexNormals()) {
			geomold.makeVertexNormals();
		}
		// The vertex arrays are grown first so that indices i + nTmpVertices can be written.
		pointSet.setNumVertices(nFinalVertices);
		for (i = 0; i < nTmpVertices; i++) {
			// With bCullBack the new back vertex is v - depth*normal and v moves to v +
			// depth*normal, giving a shell 2*depth thick centred on the input. Otherwise the back
			// vertex takes the input position and the front one moves by depth.
			if (bCullBack) {
				pointSet.setVertex(i + nTmpVertices, 
					PdVector.blendNew(1., pointSet.getVertex(i), -1*depth, 
						   pointSet.getVertexNormal(i)));
				pointSet.getVertex(i).blendBase(pointSet.getVertex(i), 
							depth, pointSet.getVertexNormal(i));
			} else {
				pointSet.setVertex(i + nTmpVertices, pointSet.getVertex(i));
				pointSet.setVertex(i, 
					PdVector.blendNew(1., pointSet.getVertex(i + nTmpVertices), 
						   depth, pointSet.getVertexNormal(i)));
			}
		}
		PiVector elem, nbr, tmpelem, tmpnbr;
		int k;
		for (i = 0; i < nTmpElements; i++) {
			nbr = geomold.getNeighbour(i);
			int lm = nbr.getSize();			
			for (k = 0; k < lm; k++) {
				// boundary edge: change neighbours and create a new side element
				if (nbr.m_data[k] == -1) {
					// The boundary edge opposite vertex k now links to the side quad about to be
					// appended, whose final index is nFinalElements.
					nbr.m_data[k] = nFinalElements;
					elem = geomold.getElement(i);
					elems.addElement(new PiVector(
						 elem.m_data[(k + 2) % lm],
						 elem.m_data[(k + 1) % lm],
						 elem.m_data[(k + 1) % lm] + nTmpVertices,
						 elem.m_data[(k + 2) % lm] + nTmpVertices));
					// Slot 3 is always the source element i and slot 1 its back copy; slots 0 and
					// 2 are the neighbouring side quads, filled from edgeNew or patched later.
					nbrs.addElement(new PiVector(edgeNew.m_data[elem.m_data[(k + 1) % lm]] + 2 * nTmpElements,
								i + nTmpElements, 
								edgeNew.m_data[elem.m_data[(k + 2) % lm]] + 2 * nTmpElements, 
								i));								
					for (int j = 1; j < 3; j++) {
						// because every edge is adjacent to only 2 faces, we only have
						// to fill the fields twice with a well defined value						
						if (edgeNew.m_data[elem.m_data[(k + j) % lm]] == -1) {
							// Example: with two triangles (m = 2), the first side quad has index 4
							// and is stored here as 4 - 2*2 = 0, its position in elems.
							edgeNew.m_data[elem.m_data[(k + j) % lm]] = 
										  nFinalElements - 2 * nTmpElements;														
						} else {
							// A second side quad meets this vertex, so the earlier quad's waiting
							// slot is pointed at the current quad and the vertex is cleared.
							PiVector nb = (PiVector)nbrs.elementAt(edgeNew.m_data[elem.m_data[(k + j) % lm]]);
							if (((PiVector)elems.elementAt(edgeNew.m_data[elem.m_data[(k + j) % lm]])).m_data[0] == elem.m_data[(k + j) % lm]) {
								nb.m_data[2] = nFinalElements;
							}	else {
									nb.m_data[0] = nFinalElements;
								}
							edgeNew.m_data[elem.m_data[(k + j) % lm]] =  -1;
						}
					}
					nFinalElements++;				
				}
			}
		}
		
		// nFinalElements is now 2m plus the number of boundary edges.
		geomold.setNumElements(nFinalElements);

		// set color and textures of new vertices
		if (pointSet.hasVertexColors()) {
			for (i = 0; i < nTmpVertices; i++) {
				pointSet.setVertexColor(i + nTmpVertices, pointSet.getVertexColor(i));
			}
		}
		if (pointSet.hasVertexTextures()) {
			for (i = 0; i < nTmpVertices; i++) {
				pointSet.setVertexTexture(i + nTmpVertices, PdVector.copyNew(pointSet.getVertexTexture(i)));
			}
		}
		
		int ind2, ind3, size;
		PiVector[] nbrs2 = geomold.getNeighbours();
		
		for (i = 0; i < nTmpElements; i++) {
			elem = geomold.getElement(i);
			nbr = geomold.getNeighbour(i);
			size = elem.getSize();
			tmpelem = new PiVector(size);
			tmpnbr = new PiVector(size);
			for (k = 1; k <= size; k++) {
				tmpelem.m_data[size - k] = elem.m_data[k - 1] + nTmpVertices;
				// Links below m point to input elements and shift to their back copies; larger
				// values are side quads set above and stay as they are.
				if (nbr.m_data[k - 1] < nTmpElements) {
					// Reversing the vertex order also moves each neighbour slot: for a triangle,
					// slot 0 goes to 2, 1 to 1 and 2 to 0.
					tmpnbr.m_data[(2 * size - k - 3) % size] = nbr.m_data[k - 1] + nTmpElements;
				} else {
					tmpnbr.m_data[(2 * size - k - 3) % size] = nbr.m_data[k - 1];
				}
			}
			geomold.setElement(i + nTmpElements, tmpelem);
			
			nbrs2[i + nTmpElements] =  tmpnbr;
		}
		// Side quads are written only after the back copies because both blocks read the first m
		// elements.
		for (i = 0; i < nFinalElements - 2 * nTmpElements; i++) {
			geomold.setElement(i + 2 * nTmpElements, (PiVector)elems.elementAt(i));
			nbrs2[i +  2 * nTmpElements] = (PiVector)nbrs.elementAt(i);
		}

		// set color of new elements
		if (geomold.hasElementColors()) {
			for (i = 0; i < nTmpElements; i++) {
				geomold.setElementColor(i + nTmpElements, 
									   geomold.getElementColor(i));
			}
			
			for (i = 0; i < nFinalElements - 2 * nTmpElements; i++) {
				geomold.setElementColor(i + 2 * nTmpElements, 
								  geomold.getElementColor(nbrs2[i + 2 * nTmpElements].m_data[3]));
			}
		}
		if (geomold.hasElementBackColors()) {
			for (i = 0; i < nTmpElements; i++) {
				geomold.setElementBackColor(i + nTmpElements, 
									   geomold.getElementBackColor(i));
			}
			
			for (i = 0; i < nFinalElements - 2 * nTmpElements; i++) {
				geomold.setElementBackColor(i + 2 * nTmpElements, 
								  geomold.getElementBackColor(nbrs2[i + 2 * nTmpElements].m_data[3]));
			}
		}
		// set textures of new elements
		if (geomold.hasElementTextures()) {
			 
			int lm;
			PdVector[][] onetex = geomold.getElementTextures();
			for (i = 0; i < nTmpElements; i++) {
				lm = geomold.getElement(i).getSize();
				PdVector[] newTex = new PdVector[lm];
				for (k = 1; k <= lm; k++) {
					newTex[lm - k] = PdVector.copyNew(onetex[i][k - 1]);
				}
				geomold.setElementTexture(i + nTmpElements, newTex);
			}
			
			for (i = 0; i < nFinalElements - 2 * nTmpElements; i++) {
				PdVector[] newTex = new PdVector[4];
				// The corners come from the source element's textures at offsets +2 and +1 from
				// ind2, and the top and bottom layers share the same coordinates.
				ind2 = geomold.getOppVertexLocInd(i + 2 * nTmpElements, 3);
				ind3 = geomold.getNeighbour(i + 2 * nTmpElements).m_data[3];
				lm = geomold.getElement(ind3).getSize();
				newTex[0] = PdVector.copyNew(onetex[ind3][(ind2 + 2) % lm]);
				newTex[1] = PdVector.copyNew(onetex[ind3][(ind2 + 1) % lm]);
				newTex[2] = PdVector.copyNew(onetex[ind3][(ind2 + 1) % lm]);
				newTex[3] = PdVector.copyNew(onetex[ind3][(ind2 + 2) % lm]);
				geomold.setElementTexture(i + 2 * nTmpElements, newTex);
			}
		}
				
		int nVectorFields = pointSet.getNumVectorFields();
		PgVectorField field;
		for (i = 0; i < nVectorFields; i++) {
			field = pointSet.getVectorField(i);
			// 0: field based on vertices, 1: field based on elements
			if (field.getBasedOn() == 0) {
				field.setNumVectors(2 * nTmpVertices);
				for (k = 0; k < nTmpVertices; k++) {
					field.setVector(k + nTmpVertices, PdVector.copyNew(field.getVector(k)));
				}
			} else if (field.getBasedOn() == 1) {
				field.setNumVectors(nFinalElements);
				for (k = 0; k < nTmpElements; k++) {
					field.setVector(k + nTmpElements, PdVector.copyNew(field.getVector(k)));
				}
				for (k = 0; k < nFinalElements - 2 * nTmpElements; k++) {
					field.setVector(k + 2 * nTmpElements, 
						PdVector.copyNew(field.getVector(geomold.getNeighbour(k + 2 * nTmpElements).m_data[3])));
				}
			}		
		}

		// Positions and elements changed, so both kinds of normal are rebuilt.
		geomold.makeVertexNormals();
		geomold.makeElementNormals();
		
		return;
	}
	
	// Loads a class by name, rethrowing a missing class as an error
	static Class class$(String name) {
		Class c;
		try {
			c = Class.forName(name);
		} catch (ClassNotFoundException x) {
			// Turns the checked exception into an error so callers need not declare it.
			throw new NoClassDefFoundError(x.getMessage());
		}
		return c;
	}
	
	
}
