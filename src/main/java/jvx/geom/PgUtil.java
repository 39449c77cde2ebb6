package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * The class PgUtil is a collection of routines for
 * geometry/vector quantities.
 *
 * @see PdVector
 */

public class PgUtil {
/**
 * Get length between adjacent vertices of the polygon.
 * @return current PdVector.
 * @param polygon PgElementSet for which the adjacency structure is defined.
 * @param edgeLengths PdVector to compute edge lengths.
 * @param all boolean: if true all lengths are computed, <br>
 * 		else double entries for internal edges are ignored.
 *
 */
public static PdVector getEdgeLengths (PgElementSet polygon, PdVector edgeLengths, boolean all) {
	int numStrings = polygon.getNumElementIndices();
	if (edgeLengths == null) {
		edgeLengths = new PdVector();
	}
	edgeLengths.setSize(numStrings);
	int numElem = polygon.getNumElements();
	PiVector[] elemArray  = polygon.getElements();
	PiVector[] neighbours = polygon.getNeighbours();
	int counter = 0;
	for (int i=0; i<numElem; i++) {
		int dim = elemArray[i].getSize();
		for (int j=0; j<dim; j++) {
			if (all || (neighbours == null) || (neighbours[i].m_data[j] < i)) {
					// If all String lengths are calculated 
					// or the indexed element is the one with lower
					// index compute the length and store into EdgeLength.
				edgeLengths.setEntry(counter++, polygon.getEdgeLength(i,j));
			}
		}
	}
	edgeLengths.setSize(counter);
	return edgeLengths;
}
/**
 * Get angles of vertices of elements.
 * @return current PdVector.
 * @param elemSet PgElementSet for which the adjacency structure is defined.
 * @param vertexAngles PdVector to compute vertex angles.
 * @param all boolean: if true vertex angles of all element vertices are computed, <br>
 * 		else angles at boundary vertices are ignored.
 *
 */
public static PdVector getVertexAngles (PgElementSet elemSet, PdVector vertexAngles, boolean all) {
	int numVert = elemSet.getNumElementIndices();
	if (vertexAngles == null) {
		vertexAngles = new PdVector();
	}
	vertexAngles.setSize(numVert);
	int numElem = elemSet.getNumElements();
	PiVector elemArray[] = elemSet.getElements();
	PdVector vectArray[] = ((PgPointSet)elemSet).getVertices();
	elemSet.markBoundary();
	int counter = 0;

	for (int ie=0; ie<numElem; ie++) {
		PiVector currElem = elemArray[ie];
		int dim = currElem.getSize();
		for (int i=0; i<dim; i++) {
			int index  = currElem.getEntry(i%dim);
			// Tag 14 marks boundary vertices.
			if ((all == true) || (((P_Vector)vectArray[index]).hasTag(14) == false)) {
					// If all Angles are calculated 
					// or the vertex is not located on the boundary
					// compute the angle and store into VertexAngles.
				int index_prev = currElem.getEntry((i-1+dim)%dim);
				int index_next = currElem.getEntry((i+1)%dim);
				vertexAngles.setEntry(counter++, 
					PdVector.angle(vectArray[index], vectArray[index_prev], vectArray[index_next])
				);
			}
		}
	}
	vertexAngles.setSize(counter);
	return vertexAngles;
}
/**
 * Get average length between adjacent vertices of the polygon.
 * @return average distance of vertices.
 * @param elemSet PgElementSet for which the adjacency structure is defined.
 */
public static double averageEdgeLength(PgElementSet elemSet) {
	PdVector length = getEdgeLengths(elemSet, null, true);
	return length.average();
}
/**
 * Compute gradient vector at a triangle which gradiently interpolates
 * the values at the vertices of the element.
 * Following the openGL convention we get the identity on a reference triangle.
 *			2
 *		     /  \				grad_x =  y_2 - y_1;
 *		   /	  \			 grad_y =  x_1 - x_2;
 *		 /	    \			
 *		0 -------  1
 * @param elemSet PgElementSet to get vertices of element from.
 * @param elemIndex=element index.
 * @param funct       - function values at vertices.
 * @param gradient    - gradient of function.
 */
public static PdVector calcLinearGradient (PgElementSet elemSet, int elemIndex, PdVector funct, PdVector gradient) {
	PiVector elem = elemSet.getElement(elemIndex);
	if (elem.getSize() != 3) {
		PsDebug.warning("Element is not a triangle.");
		return null;
	}
	return calcLinearGradient(((PgPointSet)elemSet).getVertex(elem.m_data[0]),((PgPointSet)elemSet).getVertex(elem.m_data[1]),((PgPointSet)elemSet).getVertex(elem.m_data[2]), funct, gradient);
}
/**
 * Compute gradient vectors at a triangle which will be nongradiently interpolated.
 * The linear gradient of the element is scaled by -2.
 * @param elemSet PgElementSet to get vertices of element from.
 * @param elemId=element index.
 * @param funct       - function values at vertices.
 * @param gradient    - gradient of function.
 */
public static PdVector calcLinearGradientNonConforming (PgElementSet elemSet, int elemId, PdVector funct, PdVector gradient) {
	if (elemSet.getDimOfElement(elemId) != 3) {
		PsDebug.warning("Element is not a triangle.");
		return null;
	}
	PdVector grad = calcLinearGradient (elemSet, elemId, funct, gradient);
	if (grad == null) {
		return null;
	}
	grad.multScalar(-2);
	return grad;
}

/**
 * Compute Gradient of function f accross a triangle.
 *
 * @param v1,v2,v3= coordinates of vertices.
 * @param f       - function values at vertices.
 * @param grad    - gradient of function.
 */
public static PdVector calcLinearGradient (PdVector v1, PdVector v2, PdVector v3, PdVector f, PdVector grad) {
	if (grad == null) {
		grad = new PdVector(3);
	}

	double a1,a2,a3; // Squares of edge lengths.
	double al;       // Dot product of the edges at v1.
	double ay,by;    // Coefficients of v2 and v3 in the gradient.
	double d;		// Equation determinant.

	a1 = v1.sqrDist(v2);
	a2 = v1.sqrDist(v3);
	a3 = v2.sqrDist(v3);

	al = (a2+a1-a3)/2;

	// Now we solve ay and by.
	ay = al*(f.m_data[2]-f.m_data[0]) - a2*(f.m_data[1]-f.m_data[0]);
	by = al*(f.m_data[1]-f.m_data[0]) - a1*(f.m_data[2]-f.m_data[0]);
	d = a1*a2-al*al;
	al = (ay+by)/d;
	ay /= d;
	by /= d;

	// Find gradient.
	grad.blend(al, v1, -ay, v2, -by, v3);
	return grad;
}
/**
 * Derive texture data of a geometry. A texture vector gives a gradient
 * for each element. The length of the vectors of an element is proportional
 * to the norm of the gradient.
 * @param geom geometry of which the texture is processed
 * @return vectorfield describing gradient the texture.
 * 	The array length equals geom.getDimOfTexture(). If either vertex textures
 * 	or element textures are given, the returned vector field has one
 *	vector per element. Otherwise null is returned.
 */
public static PgVectorField[] deriveTexture (PgElementSet geom) {
    boolean hasVertexTextures = geom.hasVertexTextures();
    if (!hasVertexTextures && !geom.hasElementTextures()) {
      PsDebug.warning("No texture found");
      return null;
    }
    int texDim = geom.getDimOfTextures();
    PgVectorField[] vf = new PgVectorField[texDim];
    for (int i=0; i<texDim; i++) {
      // One vector per element.
      vf[i] = new PgVectorField(3, 1);
   	  vf[i].setGeometry(geom);
      vf[i].setName("VF["+i+"]");
    }
    int numElements = geom.getNumElements();
    for (int i=0; i<numElements; i++) {
      PiVector elem = geom.getElement(i);
      int elemDim = elem.getSize();
      // Make array of texture data of current element.
      PdVector[] texData = PdVector.realloc(null, texDim, elemDim);
      for (int j=0; j<elemDim; j++) {
	if (hasVertexTextures) {
	  int vi = elem.m_data[j];
	  for (int k=0; k<texDim; k++) {
            texData[k].m_data[j] = geom.getVertexTexture(vi).m_data[k];
	  }
	} else {
	  for (int k=0; k<texDim; k++) {
            texData[k].m_data[j] = (geom.getElementTexture(i)[j]).m_data[k];
	  }
	}
      }
      for (int k=0; k<texDim; k++) {
        calcLinearGradient(geom, i, texData[k], vf[k].getVector(i));
      }
    }
    return vf;
  }
/**
 * Get areas spanned by texture coordinates. Return array of areas. For
 * each element twice its signed area is computed and inserted. The elements must be
 * 2-dimensional i.e. lie in the texture domain e.g. the x-y-plane.
 *
 * @param geom  geometry containing texture coordinates in the plane.
 * @return PdVector of areas one for each element.  null if no coordinates.
 */
public static PdVector computeTextureAreas(PgElementSet geom) {

	if (geom == null) {
	    PsDebug.warning("Missing geometry.");
	    return null;
	}
	if (!(geom.hasElementTextures() || geom.hasVertexTextures())) {
	    PsDebug.warning("Geometry has no textures");
	    return null;
	}

	// Get different geometry types.
	PdVector[] textures = null;
	if(geom.hasVertexTextures()) {
		textures = geom.getVertexTextures();
	}
	PdVector[][] elTex = null;
	if(geom.hasElementTextures()) {
		 elTex = geom.getElementTextures();
	}

	boolean elementTextures = (elTex != null);

	int numElem = geom.getNumElements();

        int dim = 3;

	// Make array of texture data of current element.
        PdVector[] texData  = elementTextures ? null : PdVector.realloc(null, dim, 2);

	// Initialize areas.
	PdVector areas = new PdVector(numElem);

	for (int ie=0; ie<numElem; ie++) {
		int elemDim = geom.getDimOfElement(ie);
		// Transfer Texture data for current element into TexData.
		if (elementTextures) {	// Element Textures specified.
			texData = elTex[ie];
		} else {		// Vertex Textures specified.
			PiVector elem = geom.getElement(ie);
			if (elemDim > dim) {
				dim = elemDim;
				texData  = PdVector.realloc(null, dim, 2);
			}
			for (int iv=0; iv<elemDim; iv++) {
				texData[iv].copy(textures[elem.m_data[iv]]);
			}
		}	

		// Calculate area.
		double area = 0.;
		for (int ii=0; ii<elemDim-2; ii++) {
			area += (texData[ii+1].m_data[0] - texData[ii].m_data[0]) * (texData[ii+2].m_data[1] - texData[ii].m_data[1])
				- (texData[ii+1].m_data[1] - texData[ii].m_data[1]) * (texData[ii+2].m_data[0] - texData[ii].m_data[0]);
		}
		areas.m_data[ie] = area;
	}
	return areas;
}



}
