package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PwBary;

/**
* Runge-Kutta solver for point-wise vector fields on general surfaces.
* Uses trivial parallel transport, i.e. parallel displacement on tangent plane.
*
*/
public class PnVertexRK extends PnGeodesicRK {
      //vector field in barycentric coordinates
	protected PdBaryDir[][] m_vec;


/*
* Constructor
* @param geom PgElementSet, geodesics are computed on the specified geometry.
*/
public
PnVertexRK(PgElementSet geom)	{
	super(geom);
		if (geom.getDimOfElements() != 3) {
            throw new IllegalArgumentException("geometry is no triangulation");
        }
		m_vec = null;
}// PnVertexRK


/**
* Prepares the Runge Kutta iterator using the given vector field.
* No scaling is applied.
* @param outdir first index is the element, second the vertex within the element.
*/
public
void setVectorField(PdBaryDir[][] outdir) {
	m_vec = outdir;
}


public
void setVectorField(PgVectorField vf) {
    int nVert = vf.getNumVectors();
    int nElem = m_geom.getNumElements();

    m_vec = new PdBaryDir[nElem][3];

    PdVector[] verts = vf.getVectors();
    PiVector[] elems = m_geom.getElements();
    for (int iElem = 0; iElem < nElem; iElem++) {
        int nEntries = elems[iElem].getSize();
        for (int iEntry=0; iEntry<nEntries; iEntry++) {
            int index = elems[iElem].getEntry(iEntry);
            m_vec[iElem][iEntry] = new PdBaryDir(3);
            if (index < nVert) {
                // express the vertex vector in barycentric coordinates of the element
                PwBary.projectOntoElement(m_geom, iElem, verts[index], m_vec[iElem][iEntry]);
            }
        }
    }
}



/**
* Evaluates the vector field at a point by barycentric interpolation
* of the vectors at the element vertices.
* @param elem index of element in which point lies
* @param bary barycentric coordinates of input point
* @param outdir barycentric coordinates of output direction
*/
public
void eval(int elem, PdBary bary, PdBaryDir outdir) {
  if (bary == null) {
      PsDebug.warning("missing bary parameter");
      return;
  }
  if (outdir == null) {
      PsDebug.warning("missing output parameter");
      return;
  }
  PdBaryDir[] D = m_vec[elem];
	for (int i=0; i<3; i++) {
		outdir.m_data[i] = 0;
		for (int j=0; j<3; j++) {
			outdir.m_data[i] += bary.m_data[j]*D[j].m_data[i];
        }
    }
    if (m_bInvert) {
		for (int i=0; i<3; i++) {
			outdir.m_data[i] = -outdir.m_data[i];
        }
    }
}
}
