package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PwBary;

/**
* Runge-Kutta solver for translation representation of geodesics on general surfaces.
*/
public class PnTranslationRK extends PnGeodesicRK {
	protected double[][][] m_ABT;
	protected PdBaryDir[][] m_base;    //unit base direction along an edge, per element and vertex


/*
* Constructor
* @param geom PgElementSet, geodesics are computed on the specified geometry.
*/
public
PnTranslationRK(PgElementSet geom)	{
    super(geom);

    //allocate memory for translation representation
    m_ABT = new double[geom.getNumElements()][3][3];

    m_base = new PdBaryDir[geom.getNumElements()][3];
}// PnTranslationRK


/**
* sets vector field for translation approximation and preprocesses data for
* faster application
* @param elem elements of starting points
* @param bary starting directions in barycentric coordinates
* @param edge ith edge of elements
*/
public
void setVectorField(int[] elem, PdBaryDir[] bary, int[] edge) {
	int i, j, k, n;
	double theta, norm;
	PiVector v0, v1;
	PdVector tvec;

    n = ((PgPointSet)m_geom).getNumVertices();

	for (i=0; i<n; i++) {
		//get angle on edges and angles to vertices
		v0 = new PiVector();
		v1 = new PiVector();
		tvec = new PdVector();
		theta = PwBary.getTransRepresentationValues(m_geom, elem[i], bary[i], edge[i], v0, v1, tvec);
		norm = PwBary.norm(m_geom, elem[i], bary[i], false);

		//save data in faster indexing version (using vertices instead of edges)
		k = v0.getSize();
		for (j=0; j<k; j++) {
			int i0 = v0.getEntry(j);
			int i1 = v1.getEntry(j);
			m_ABT[i0][i1][0] = tvec.getEntry(j);
			m_ABT[i0][i1][1] = theta;
			m_ABT[i0][i1][2] = norm;
			m_base[i0][i1] = new PdBaryDir(3);

			//set the base of tangent space to the "standard" base parallel to first edge
			m_base[i0][i1].m_data[i1] = -1;
			m_base[i0][i1].m_data[(i1+1) % 3] = 1;
			m_base[i0][i1].m_data[(i1+2) % 3] = 0;
			double bnorm = PwBary.norm(m_geom, i0, m_base[i0][i1], false);

            if (bnorm < 1e-10) PsDebug.warning("Edges degenerated");
            else {
                m_base[i0][i1].multScalar(1/bnorm);
            }

		}
	}
}


/**
* Generates the next point and tangent in each step.
* @param elem ray pointsonto element no. elem
* @param bary incoming point given in barycentric coordinates
* @param outdir outgoing tangent vector given in barycentric coordinates
*/
public
void eval(int elem, PdBary bary, PdBaryDir outdir) {
	try {
		double theta;
		double bnorm;
		int i, j, k;
		PdBaryDir[] p = new PdBaryDir[3];

		//set size of outdir
		outdir.setSize(3);

		for (i=0; i<3; i++) {

			//set origin for element
			outdir.m_data[i] = 0;
			p[i] = new PdBaryDir(3);
			p[i].m_data[i] = -1;
			p[i].m_data[(i+1)%3] = 0;
			p[i].m_data[(i+1)%3] = 0;

            //offset by the barycentric coordinates of the point
			for (j=0; j<3; j++) {
				p[i].m_data[j] += bary.m_data[j];
			}

			//length of direction from vertex i to the point
            bnorm = PwBary.norm(m_geom,elem,p[i],false);
			if (bnorm < 1e-10) {
				//careful: point coincides with vertex
				p[i].m_data[i] = -1;
				p[i].m_data[(i+1)%3] = 0;
				p[i].m_data[(i+2)%3] = 1;
				theta = PwBary.getOrientedAngle(m_geom, elem, m_base[elem][i], p[i], false)/2;
			} else {
				theta = PwBary.getOrientedAngle(m_geom, elem, m_base[elem][i], p[i], false);
            }

			theta = theta - 2*Math.PI/m_ABT[elem][i][1]*(m_ABT[elem][i][0] + theta);

			//rotate in element by theta at i
			PwBary.rotateInElement(m_geom, elem, m_base[elem][i],theta,p[i],false);

			//scale to the stored norm
			p[i].multScalar(m_ABT[elem][i][2]);
		}

        //extrapolate p to outdir by applying barycentric coordinates

		for (j=0; j<3; j++) {
			for (k=0; k<3; k++) {
				outdir.m_data[j] += bary.m_data[k] * p[k].m_data[j];
			}
		}

	} catch (ArrayIndexOutOfBoundsException e) {
		PsDebug.warning("Invalid vector field.");
		throw e;
	} catch (NullPointerException e) {
		PsDebug.warning("Invalid vector field or missing outdir.");
		throw e;
	}
}
}
