package jvx.geom;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/** 
 *  Computation of the conjugate surface of a given polygon surface.
 */
public class PnConjugate {

	/** Reconstruct conjugate to vectorfield of surface or conjugate of surface.
	 * @param surface surface to store the resulting surface in, if null new will be created.
	 * @param geometry surface which should be conjugated, must be triangular surface.
	 * @param vectorfield surface whose vertices are used for the cotangent weights.
	 * If missing conjugate of geometry is computed.
	 */
	public static PgElementSet conjugate(
		PgElementSet surface,
		PgElementSet geometry,
		PgElementSet vectorfield) {
			
		int i, j;
		if (geometry == null) {
			PsDebug.warning("missing surface");
			return null;
		}
		if (geometry.getDimOfElements() != 3) {
			PsDebug.warning("dim of elements must be 3", geometry);
			return null;
		}
		
		// Set some initial Variables.
		int dim = ((PgPointSet) geometry).getDimOfVertices();
		int dimOfElements = geometry.getDimOfElements();
		int numOfElements = geometry.getNumElements();
		PdVector[] vertices = ((PgPointSet) geometry).getVertices();
		PiVector[] elements = geometry.getElements();
		PiVector[] neighbours = geometry.getNeighbours();
		// Create new surface if output is missing and assign a name.
		if (surface == null) {
			surface = new PgElementSet(dim);
			surface.setName(PsConfig.getMessage(45002) + " "+ geometry.getName());
		}
		// Define an orientation factor correcting the normal orientation
		// in the case of hyperbolic points.
		double orientationSign;
		if (vectorfield == null || !vectorfield.isConforming())
			orientationSign = 2.;
		else
			orientationSign = -1.;
		// Copy structure of input to output
		surface.copy(geometry);
			
		// First make surface non conforming since the derivative data are specific to each triangle only.
		if( geometry.isConforming()) makeNonConforming(surface);
		
		// Test if vectorfield available.
		PdVector[] vf = null;
		if( vectorfield != null)
			vf = ((PgPointSet)vectorfield).getVertices();
		else
			vf = ((PgPointSet)geometry).getVertices();
		
		// Build up Rotated Boundary Curve Vectors.
		PdVector rotCurve[] = PdVector.realloc(null, dimOfElements, dim);
		PdVector vDumm = new PdVector(dim);
		PdVector bndCurve[] = PdVector.realloc(
			null,
			dimOfElements * numOfElements,
			dim);
		double[] ct = new double[dimOfElements];
		for (i = 0; i < numOfElements; i++) {
			int[] eli = elements[i].m_data;
			// Compute cotangents of triangle.
			PuVectorGeom.ctg(ct, vf[eli[0]], vf[eli[1]], vf[eli[2]]);
			// Local normals can be directly computed from input data. Instead of building normals of length "cotan" and add them afterwards
			// we directly insert the normal times the cotan in order to save some computation time.
			bndCurve[dimOfElements * i].setConstant(0.);
			for (j = 0; j < dimOfElements; j++) {
				rotCurve[j].sub(
					vertices[eli[(j + 2) % dimOfElements]],
					vertices[eli[(j + 1) % dimOfElements]]);
				rotCurve[j].multScalar(orientationSign * ct[j]);
			}
			// Compute boundary curve of surface from rotated boundary curves.
			for (j = 1; j < dimOfElements; j++) {
				vDumm.sub(
					rotCurve[(j + 2) % dimOfElements],
					rotCurve[(j) % dimOfElements]);
				bndCurve[dimOfElements * i + j].add(
					bndCurve[dimOfElements * i + j - 1],
					vDumm);
			}
		}
		// Compute Boundary Curves of Elements using the initial information.
		PdVector vshift[][] =
			PdVector.alloc(numOfElements, dimOfElements, dim);
		for (i = 0; i < numOfElements; i++) {
			for (j = 0; j < dimOfElements; j++) {
				vshift[i][j].blend(
					0.5,
					bndCurve[dimOfElements * i + ((j + 1) % dimOfElements)],
					0.5,
					bndCurve[dimOfElements * i + ((j + 2) % dimOfElements)]);
			}
		}
		
		// We use now a growing algorithm. Start with the first triangle.
		int nonSet = 0;
		int waitList = 1;
		int isSet = 2;
		int counter = 0;
		int currentTri = 0;
		PiVector tTag = new PiVector(numOfElements);
		PdVector tOff[] = PdVector.realloc(null, numOfElements, dim);
		PdVector verticesE[] = ((PgPointSet)surface).getVertices();
		
		tTag.setConstant(nonSet);
		tTag.m_data[currentTri] = waitList;
		tOff[0].setConstant(0.);
		while ((currentTri = tTag.getIndexOf(waitList)) != -1){
			tTag.m_data[currentTri] = isSet;
			// Compute surface points.
			int[] eli = elements[currentTri].m_data;
			// Finally fill up data.
			for (j = 0; j < dimOfElements; j++) {
				int currentTriN = neighbours[currentTri].m_data[j];
				// Skip the edge if the neighbour tri is already set, since its
				// surface point has been computed already.
				if (currentTriN != -1 && tTag.m_data[currentTriN] == isSet)
					continue;
				verticesE[counter].add(vshift[currentTri][j], tOff[currentTri]);
				counter++;
				// if it is no border and the neighbour triangle is not inside the list of triangles which needs
				// futher neighbour update.
				if (currentTriN != -1 && tTag.m_data[currentTriN] != waitList) {
					// The point is not yet put intot the surface but has to be put into the list of next surface points.
					int nnj =
						geometry.getOppVertexLocInd(currentTri, j);
					tOff[currentTriN].sub(
					  verticesE[counter-1], 
					  vshift[currentTriN][nnj]);
						
					tTag.m_data[currentTriN] = waitList;
				}
			}
		}
		return surface;
	}
	/** Reconstruct conjugate of surface with reconstruction of full vertex coordinate set
	 * (i.e. for triangular surfaces numTriangles*3). This version generates for a surface A
	 * a conjugate B with separate vertices for each element, where one can establish
	 * an isometry between A and B (identify the vertices of the elements of A with the 
	 * corresponding elements of B), which is not possible using the conforming version of 
	 * this method.
	 * @param out output surface, if null new will be created. Its number of vertices is
	 * increased to three vertices per element.
	 */
	public static PgElementSet conjugateToFull(PgElementSet out,
				                               PgElementSet in,
											   PgElementSet vectorfield) {
		int i, j;
		if (in == null) {
			PsDebug.warning("missing surface");
			return null;
		}
		int dimOfElements = in.getDimOfElements();
		if (dimOfElements != 3) {
			PsDebug.warning("dim of elements must be 3", in);
			return null;
		}
		
		// Set some initial Variables.
		int dim = ((PgPointSet) in).getDimOfVertices();
		int numOfElements = in.getNumElements();
		PdVector[] vertices = ((PgPointSet) in).getVertices();
		PiVector[] elements = in.getElements();
		PiVector[] neighbours = in.getNeighbours();
		
		// Create new surface if output is missing.
		if (out == null) {
			out = new PgElementSet(dim);
		}
		
		// Define an orientation factor correcting the normal orientation
		// in the case of hyperbolic points.
		double orientationSign;
		if (vectorfield == null || !vectorfield.isConforming())
			orientationSign = 2.;
		else
			orientationSign = -1.;

		// Copy input data to output.
		out.copy(in);
		out.setName(PsConfig.getMessage(45002) + " "+ in.getName());
		out.setNumElements(numOfElements);
		((PgPointSet)out).setNumVertices(numOfElements*3);
			
		// Adapt elements structure
		PiVector[] outElements = out.getElements();
		for(i=0; i < numOfElements; i++)
	      for (j=0; j<dimOfElements; j++)
			  outElements[i].m_data[j] = i*dimOfElements+j;
				
		// Test if vectorfield available.
		PdVector[] vf=null;
		if( vectorfield != null)
			vf = ((PgPointSet)vectorfield).getVertices();
		else
			vf = ((PgPointSet)in).getVertices();
		
		// Build up Rotated Boundary Curve Vectors.
		PdVector rotCurve[] = PdVector.realloc(null, dimOfElements, dim);
		PdVector vDumm = new PdVector(dim);
		PdVector bndCurve[] = PdVector.realloc(
			null,
			dimOfElements * numOfElements,
			dim);
		double[] ct = new double[dimOfElements];
		for (i = 0; i < numOfElements; i++) {
			int[] eli = elements[i].m_data;
			// Compute cotangents of triangle.
			PuVectorGeom.ctg(ct, vf[eli[0]], vf[eli[1]], vf[eli[2]]);
			// Local normals can be directly computed from input data. Instead of building normals of length "cotan" and add them afterwards
			// we directly insert the normal times the cotan in order to save some computation time.
			bndCurve[dimOfElements * i].setConstant(0.);
			for (j = 0; j < dimOfElements; j++) {
				rotCurve[j].sub(
					vertices[eli[(j + 2) % dimOfElements]],
					vertices[eli[(j + 1) % dimOfElements]]);
				rotCurve[j].multScalar(orientationSign * ct[j]);
			}
			// Compute boundary curve of surface from rotated boundary curves.
			for (j = 1; j < dimOfElements; j++) {
				vDumm.sub(
					rotCurve[(j + 2) % dimOfElements],
					rotCurve[(j) % dimOfElements]);
				bndCurve[dimOfElements * i + j].add(
					bndCurve[dimOfElements * i + j - 1],
					vDumm);
			}
		}

		// Compute Boundary Curves of Elements using the initial information.
		PdVector vshift[][] = PdVector.alloc (numOfElements, dimOfElements, dim);
		for (i = 0; i < numOfElements; i++) {
			for (j = 0; j < dimOfElements; j++) {
				vshift[i][j].blend(
					0.5,
					bndCurve[dimOfElements * i + ((j + 1) % dimOfElements)],
					0.5,
					bndCurve[dimOfElements * i + ((j + 2) % dimOfElements)]);
			}
		}
			
		// We use now a growing algorithm. Start with the first triangle.
		
		int nonSet = 0;
		int waitList = 1;
		int isSet = 2;
		int counter = 0;
		int currentTri = 0;
		PiVector tTag = new PiVector(numOfElements);
		PdVector tOff[] = PdVector.realloc(null, numOfElements, dim);
		tTag.setConstant(nonSet);
		tTag.m_data[currentTri] = waitList;
		tOff[0].setConstant(0.);
		while ((currentTri = tTag.getIndexOf(waitList)) != -1){
			tTag.m_data[currentTri] = isSet;
			for (j = 0; j < outElements[currentTri].m_data.length; j++) {

				int currentTriN = neighbours[currentTri].m_data[j];
				// if this is border or neighbour tri is already visited just continue.
				if (currentTriN == -1 || tTag.m_data[currentTriN]!=nonSet)
					continue;
				// Compute the offset of the neighbour triangle from the shared edge
				// and put it into the list of triangles which need further neighbour update.
				int nnj = neighbours[currentTriN].getIndexOf(currentTri);
				tOff[currentTriN].sub(
				  vshift[currentTri][j],vshift[currentTriN][nnj]);
				tOff[currentTriN].add( tOff[currentTri]);
					
				tTag.m_data[currentTriN] = waitList;
			}
		}	
	
		PdVector verticesE[] = ((PgPointSet)out).getVertices();
		counter=0;
		for (i=0;i<numOfElements;i++)
		  for (j=0;j<dimOfElements;j++) {
			verticesE[counter].add(bndCurve[counter],tOff[i]);
			counter ++;
		}
		out.setConforming(true);
		return out;
	}
	
	
	/** Make surface non conforming and store structure. */
	public static boolean makeNonConforming(PgElementSet surface) {
		int i, j;
		if (!surface.isConforming())
			return true;
		
		// Number of existing elements.
		int ne = surface.getNumElements();
		// Nothing to rebuild for a surface without elements.
		if (ne == 0) {
			surface.setConforming(false);
			return true;
		}
		
		// Initialize some values needed later.
		int numOfVertices = surface.getNumEdges();
		surface.setSavedNumVertices(((PgPointSet)surface).getNumVertices());
		PdVector vertices[] = ((PgPointSet)surface).getVertices();
		PiVector neighbours[] = surface.getNeighbours();
		PiVector elements[] = surface.getElements();

		// Copy of the elements which receives the indices of the edge vertices,
		// the original elements are saved for a later reconstruction.
		PiVector bufElements[] = PiVector.copyNew(elements, surface.getMaxNumElements());
		// Create buffer tEdge which contains the edge midpoints of the triangles,
		// these become the vertices of the non conforming surface.
		PdVector Vl =
			new PdVector(((PgGeometry) surface).getDimOfVertices());
		PdVector tEdge[] =
			PdVector.realloc(
				null,
				numOfVertices,
				((PgGeometry) surface).getDimOfVertices());
		
		// Build up structure of non conforming surface.
		int EdgeOff = 0;
		int nonSet = 0;
		int waitList = 1;
		int isSet = 2;
		int currentTri = 0;
		PiVector tTag = new PiVector(ne);
		tTag.setConstant(nonSet);
		tTag.m_data[currentTri] = waitList;
		while ((currentTri = tTag.getIndexOf(waitList)) != -1){
			tTag.m_data[currentTri] = isSet;
			for (j = 0; j < elements[currentTri].getSize(); j++) {
				int currentTriN = neighbours[currentTri].m_data[j];
				if (currentTriN != -1 && tTag.m_data[currentTriN] == isSet)
					continue;
				// Generate edge vertex at the corresponding element vertices.
				Vl.blend(
					0.5,
					vertices[elements[currentTri].m_data[(j + 1) % elements[currentTri].getSize()]],
					0.5,
					vertices[elements[currentTri].m_data[(j + 2) % elements[currentTri].getSize()]]);
				bufElements[currentTri].m_data[j] = EdgeOff;
				tEdge[EdgeOff].copy(Vl);
				if (currentTriN != -1) {
					bufElements[currentTriN].m_data[
					  surface.getOppVertexLocInd(currentTri, j)] = EdgeOff;
					tTag.m_data[currentTriN] = waitList;
				}
				EdgeOff++;
			}
		}
		
		// Copy Edge Vertex Array to Vertex Array, once the corners have been read.
		((PgPointSet)surface).setNumVertices(numOfVertices);
		vertices = ((PgPointSet)surface).getVertices();
		for (i = 0; i < numOfVertices; i++)
			vertices[i].copy(tEdge[i]);
		// Reset element array.
		surface.setSavedElements(elements);
		surface.setElements(bufElements);
		
		if (surface.hasBoundary()) {
			PgBndPolygon b[] = surface.getBoundaries();
			for (i = 0; i < b.length; i++)
				b[i].makeNonConforming();
		}
		surface.setConforming(false);
		return true;
	}
	
	/** Reconstruct conforming triangle mesh from non conforming one.*/
	public static boolean makeConforming(PgElementSet surface) {
		int i, k, j;
		// avoid messing it up if already conform.
		if (surface.isConforming())
			return true;
		
		// Number of existing elements.
		int ne = surface.getNumElements();
		// Nothing to rebuild for a surface without elements.
		if (ne == 0) {
			surface.setConforming(true);
			return true;
		}
		
		if (surface.getDimOfElements() != 3) {
			PsDebug.warning(
				"dimOfElements!=3, for a reconstruction at most 3 vertices per element");
			return false;
		}
		
		PdVector verticesI[] = new PdVector[3];
		int numOfVertices = surface.getNumEdges();
			
		// Copy vertices to Buffer.
		PdVector vertices[] = ((PgPointSet)surface).getVertices();
		PiVector elements[] = surface.getElements();
		PdVector tEdge[] =
			PdVector.realloc(
				null,
				numOfVertices,
				((PgGeometry) surface).getDimOfVertices());
		for (i = 0; i < numOfVertices; i++)
			tEdge[i].copy(vertices[i]);
		// Reset the size to normal.
		((PgPointSet) surface).setNumVertices(surface.getSavedNumVertices());
		vertices = ((PgPointSet)surface).getVertices();
		// Get back the elements.
		PiVector bufElement[] = surface.getSavedElements();
		if (bufElement == null) {
			PsDebug.warning("missing saved elements.");
			return false;
		}
		
		// Build up structure of conform surface.
		j = 3;
		int counter = 0;
		for (i = 0; i < ne; i++) {
			for (k = 0; k < j; k++)
				verticesI[k] = tEdge[elements[i].m_data[k]];
			for (k = 0; k < j; k++) {
				vertices[bufElement[i].m_data[k]].add(
					verticesI[(k + 1) % j],
					verticesI[(k + 2) % j]);
				vertices[bufElement[i].m_data[k]].sub(verticesI[k]);
			}
		}
		
		surface.setElements(bufElement);
		surface.setSavedElements(null);
		
		if (surface.hasBoundary()) {
			PgBndPolygon b[] = surface.getBoundaries();
			for (i = 0; i < b.length; i++)
				b[i].makeConforming();
		}
		surface.setConforming(true);
		return true;

	}
	
	/** Reconstruct triangle mesh with separate vertices for each element.*/
	public static boolean makeConformingToFull(PgElementSet surface) {
		int i, j;
		if (surface == null) {
			PsDebug.warning("missing surface");
			return false;
		}
		if (surface.getDimOfElements() != 3) {
			PsDebug.warning("dim of elements must be 3", surface);
			return false;
		}
		// Set some initial Variables.
		int dim = ((PgPointSet) surface).getDimOfVertices();
		int dimOfElements = surface.getDimOfElements();
		int numOfElements = surface.getNumElements();
		PdVector[] vertices = ((PgPointSet) surface).getVertices();
		PiVector[] elements = surface.getElements();
		PiVector[] neighbours = surface.getNeighbours();

		// Build up vertex positions of each element relative to its first vertex.
		PdVector vShift[] = PdVector.realloc(
			null,
			dimOfElements * numOfElements,
			dim);
		for (i = 0; i < numOfElements; i++) {
			int[] eli = elements[i].m_data;
			if (surface.isConforming()) {
				vShift[dimOfElements * i].setConstant(0.);
				for (j = 1; j < dimOfElements; j++) {
					vShift[dimOfElements * i + j].sub(
						vertices[eli[j]],
						vertices[eli[0]]);
				}
			} else {
				// Reconstruct the triangle corners from the edge midpoints.
				for (j = 0; j < dimOfElements; j++) {
					vShift[dimOfElements * i + j].add(
						vertices[eli[(j - 1 + dimOfElements) % dimOfElements]],
						vertices[eli[(j + 1) % dimOfElements]]);
					vShift[dimOfElements * i + j].sub(vertices[eli[j]]);
				}
				for (j = 1; j < dimOfElements; j++) {
					vShift[dimOfElements * i + j].sub(
						vShift[dimOfElements * i]);
				}
				vShift[dimOfElements * i].sub(vShift[dimOfElements * i]);
			}
		}
		
		// Compute Boundary Curves of Elements using the initial information.
		PdVector vshift[][] =
			PdVector.alloc(numOfElements, dimOfElements, dim);
		for (i = 0; i < numOfElements; i++) {
			for (j = 0; j < dimOfElements; j++) {
				vshift[i][j].blend(
					0.5,
					vShift[dimOfElements * i + ((j + 1) % dimOfElements)],
					0.5,
					vShift[dimOfElements * i + ((j + 2) % dimOfElements)]);
			}
		}
		
		// Save the number of vertices and use three vertices per element.
		surface.setSavedNumVertices(((PgPointSet)surface).getNumVertices());
		((PgPointSet)surface).setNumVertices(numOfElements*3);
		// Adapt elements structure
		PiVector[] outElements = surface.getElements();
		for(i=0; i < numOfElements; i++)
		  for (j=0; j<dimOfElements; j++)
		      outElements[i].m_data[j] = i*dimOfElements+j;

		// We use now a growing algorithm. Start with the first triangle.
		
		int nonSet = 0;
		int waitList = 1;
		int isSet = 2;
		int currentTri = 0;
		PiVector tTag = new PiVector(numOfElements);
		PdVector tOff[] = PdVector.realloc(null, numOfElements, dim);
		tTag.setConstant(nonSet);
		tTag.m_data[currentTri] = waitList;
		tOff[0].setConstant(0.);
		while ((currentTri = tTag.getIndexOf(waitList)) != -1){
			tTag.m_data[currentTri] = isSet;
			for (j = 0; j < outElements[currentTri].m_data.length; j++) {
				int currentTriN = neighbours[currentTri].m_data[j];
				// if this is border or neighbour tri is already visited just continue.
				if (currentTriN == -1 || tTag.m_data[currentTriN]!=nonSet)
					continue;
				// Compute the offset of the neighbour triangle from the shared edge
				// and put it into the list of triangles which need further neighbour update.
				int nnj = neighbours[currentTriN].getIndexOf(currentTri);
				tOff[currentTriN].sub(
				  vshift[currentTri][j],vshift[currentTriN][nnj]);
				tOff[currentTriN].add( tOff[currentTri]);
					
				tTag.m_data[currentTriN] = waitList;
			}
		}	

	
		int vIndex = 0;
		PdVector[] outVertices = ((PgPointSet)surface).getVertices();
		for(i=0; i < numOfElements; i++)
		  for (j=0; j<dimOfElements; j++) {
			  outVertices[vIndex].add(vShift[vIndex],tOff[i]);
			  vIndex++;
		  }

		surface.setConforming(true);
		return true;
	}

}
