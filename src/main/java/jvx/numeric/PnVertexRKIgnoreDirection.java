package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.project.PgGeometry;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PwBary;

/** Runge-Kutta integration of a vertex based vector field whose vectors
 * are projected onto the elements. The direction of the vectors is ignored,
 * i.e. the evaluated vector is flipped to agree with the incoming direction.
 */
public class PnVertexRKIgnoreDirection extends PnGeodesicRK {
	protected PdBaryDir m_vec[][];

	public PnVertexRKIgnoreDirection(PgElementSet geom) {
		super(geom);

		if (geom.getDimOfElements() != 3)
			throw new IllegalArgumentException("geometry is no triangulation");

		m_vec = null;
	}

	public void setVectorField(PdBaryDir vec[][]) {

		m_vec = vec;
	}

	public void setVectorField(PgVectorField vectorField) {
		int numVectors = vectorField.getNumVectors();
		int nElems = m_geom.getNumElements();

		m_vec = new PdBaryDir[nElems][3];

		PdVector inputVecs[] = vectorField.getVectors();
		PiVector inputElems[] = m_geom.getElements();
		PdVector vec = new PdVector(((PgGeometry) m_geom).getDimOfVertices());

		int vertIdx;
		for (int i = 0; i < nElems; i++) {
			int elemSize = inputElems[i].getSize();
			for (int j = 0; j < elemSize; j++) {
				vertIdx = inputElems[i].m_data[j];

				m_vec[i][j] = new PdBaryDir(3);

				if (vertIdx < numVectors) {
					vec.copy(inputVecs[vertIdx]);

					/* orient all vectors of the element consistently with the
					 * vector at its first vertex */
					if (j > 0)
						if (PdVector.dot(inputVecs[inputElems[i].m_data[0]], vec) < 0.0)
							vec.multScalar(-1.0);

					PwBary.projectOntoElement(m_geom, i, vec, m_vec[i][j]);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see jvx.numeric.PnGeodesicRK#eval(int, jv.vecmath.PdBary, jv.vecmath.PdBaryDir)
	 */
	public void eval(int elem, PdBary pos, PdBaryDir vec) {
		vec.setSize(3);

		PdBaryDir origVec = PdBaryDir.copyNew(vec);

		for (int i = 0; i < 3; i++) {
			/* interpolate the projected vertex vectors at the barycentric position */

			vec.m_data[i] = 0.0;
			for (int j = 0; j < 3; j++)
				vec.m_data[i] += pos.m_data[j] * m_vec[elem][j].m_data[i];
		}

		if (m_bInvert)
			for (int i = 0; i < 3; i++)
				vec.m_data[i] = -vec.m_data[i];

		if (PwBary.scalar(m_geom, elem, origVec, vec, false) < 0.0)
			for (int i = 0; i < 3; i++)
				vec.m_data[i] = -vec.m_data[i];
	}

}
