package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
* This is a mass matrix of a triangle based geometry. It is derived from PnStiffMatrix since A
* mass matrix can be handled like a stiffness matrix.
*
*
* An mass matrix can be created by passing it a polygonal geometry as an PgElementSet object
* together with a boolean stating whether it should be lumped. Lumping means to concentrate
* the mass of each vertex on the diagonal of the matrix.
*/
public class PnMassMatrix extends PnStiffMatrix {

	/**
	* Lumped.
	*/
	protected boolean		m_bLumped;

	/**
	* Geometry for which mass computed.
	*/
	protected PgElementSet		m_geom;

	/**
	* Iterative solver used to solve the linear system.
	*/
	protected PnBiconjugateGradient	m_solver;

	/**
	* Storage of vectors needed for the computation of multiplication with inverse mass matrix.
	*/
	private PdVector[]		m_store;

	/**
	* Constructor, initializes an unlumped mass matrix.
	*/
	public PnMassMatrix (PgElementSet geom) {
		this(geom, false);
	}

	/**
	* Constructor, initializes lumped/unlumped.
	*/
	public PnMassMatrix (PgElementSet geom, boolean bLumped) {
		super(geom);
		m_geom = geom;
		m_bLumped = bLumped;
		setSize(geom.getNumVertices());
		m_noe = geom.getNumElements();
		allocateArrays(geom,m_bLumped);
		if (getClass() == PnMassMatrix.class)
		    init(); 
	}

	/**
	* Initialize sparse arrays of sparse square matrix.
	*/
	protected void allocateArrays(PgElementSet geom, boolean bLumped) {
		PiVector[] el= geom.getElements();
		int nv;
		PiVector[] neigh= geom.getNeighbours();
		m_snoe.setConstant(0);
		if (!m_bLumped) {
			for(int i= 0; i < m_noe; i++) {
				nv= el[i].getSize();
				for(int j= 0; j < nv; j++) {
					if (neigh[i].m_data[j] < 0 ||
						neigh[i].m_data[j] > i) {
						m_snoe.m_data[el[i].m_data[(j+1)%nv]]++;
						m_snoe.m_data[el[i].m_data[(j+2)%nv]]++;
					}
				}
			}
			// correct to account for entry on diagonal
			for(int i= 0; i < m_iSize; i++) {
				if (m_snoe.m_data[i] > 0)
					m_snoe.m_data[i]++;
			}
		} else {
			for(int i= 0; i < m_iSize; i++) {
				m_snoe.m_data[i]++;
			}
		}
		for(int i= 0; i < m_iSize; i++) {
			if (m_snoe.m_data[i] > 0) {
				if (m_sindx[i] == null) {
					m_sindx[i]= new PiVector(m_snoe.m_data[i]);
				} else {
					m_sindx[i].setSize(m_snoe.m_data[i]);
				}
				if (m_stiff[i] == null)
					m_stiff[i]= new PdVector(m_snoe.m_data[i]);
				else
					m_stiff[i].setSize(m_snoe.m_data[i]);
			}
		}
	} // allocateArrays()

	/**
	* Initialize, but first check whether it is the same geometry as before.
	*/
	public void init(PgElementSet geom) {
		if (geom != m_geom) {
			PsDebug.warning("given surface is not the surface of this matrix.");
			// try anyway if dimensions allow ...
			if ((((PgPointSet)geom).getNumVertices() != m_iSize) || (geom.getNumElements() != m_noe))
				return;
			m_geom= geom;
			allocateArrays(geom,m_bLumped);
		}
		init();
	}

	/**
	* Initialize mass matrix.
	*/
	public void init() {
		PgElementSet geom= m_geom;
		for(int i= 0; i < m_iSize; i++) {
			m_sindx[i].setConstant(-1);
			m_stiff[i].setConstant(0.);
		}
		int noe= geom.getNumElements();
		PiVector[] el= geom.getElements();
		PdVector[] vert= ((PgPointSet)geom).getVertices();
		double area;
		int[] vn;
		if (!m_bLumped) { // use a consistent mass matrix
			for(int i= 0; i < noe; i++) {
				vn= el[i].m_data;
				area= PdVector.area(vert[vn[0]],vert[vn[1]],vert[vn[2]]);
				m_stiff[vn[0]].m_data[getIndex(vn[0], vn[0])]+= area/6.;
				m_stiff[vn[1]].m_data[getIndex(vn[1], vn[1])]+= area/6.;
				m_stiff[vn[2]].m_data[getIndex(vn[2], vn[2])]+= area/6.;
				m_stiff[vn[0]].m_data[getIndex(vn[0], vn[1])]+= area/12.;
				m_stiff[vn[0]].m_data[getIndex(vn[0], vn[2])]+= area/12.;
				m_stiff[vn[1]].m_data[getIndex(vn[1], vn[0])]+= area/12.;
				m_stiff[vn[1]].m_data[getIndex(vn[1], vn[2])]+= area/12.;
				m_stiff[vn[2]].m_data[getIndex(vn[2], vn[0])]+= area/12.;
				m_stiff[vn[2]].m_data[getIndex(vn[2], vn[1])]+= area/12.;
			}
		} else { // use a lumped mass matrix
			for(int i= 0; i < noe; i++) {
				vn= el[i].m_data;
				area= PdVector.area(vert[vn[0]],vert[vn[1]],vert[vn[2]]);
				m_stiff[vn[0]].m_data[getIndex(vn[0], vn[0])]+= area;
				m_stiff[vn[1]].m_data[getIndex(vn[1], vn[1])]+= area;
				m_stiff[vn[2]].m_data[getIndex(vn[2], vn[2])]+= area;
			}
			for(int i= 0; i < m_iSize; i++) {
				m_stiff[i].m_data[0]/= 3.;
			}			
		}
	}

	/**
	* Indicate whether a lumped or unlumped mass matrix should be used.
	*/
	public void useLumpedMass(boolean bLumped) {
		if (m_bLumped == bLumped)
			return;
		m_bLumped= bLumped;
		allocateArrays(m_geom,m_bLumped);
		init();
	}

	/**
	* Are we using a lumped mass matrix?
	*/
	public boolean isUsingLumpedMass() {
		return m_bLumped;
	}

	/**
	* Returns an instance of the linear solver used.
	*/
	public PnBiconjugateGradient getSolver() {
		return m_solver;
	}

	/**
	* Multiplication with the inverse of the mass matrix. This operation is needed,
	* for example, for computing dynamical evolutions. For unlumped mass matrices
	* the computation of multiplication with inverse mass matrix is trickier and more
	* computationally expensive. Several systems of linear equations have to be solved.
	* We use the conjugate gradient solver included with the package jvx.numeric
	* in the class PnBiconjugateGradient.
	* @param vec Array of PdVector out of jv.vecmath which will be multiplied with inverse mass
	*		matrix.
	*/
	public PdVector[] multInvMassMatrix(PdVector[] vec) {
		if ((vec == null) || (vec.length != m_iSize)) {
			PsDebug.warning("Cannot multiply with inverse mass matrix. Invalid size of given vector.");
			return vec;
		}
		if (m_bLumped) {
			int index;
			double val;
			for(int i= 0; i < m_iSize; i++) {
				if (m_snoe.m_data[i] == 0)
					continue;
				index= getIndex(i, i);
				val= m_stiff[i].m_data[index];
				if (val < 1e-10)
					PsDebug.warning("Problems computing multiplication with inverse lumped mass matrix. Area of star of vertex "+ i + " is smaller then " + val + ".");
				else
					vec[i].multScalar(1.0/val);
			}
			return vec;			
		} else {
			int dim= vec[0].m_data.length;
			if (m_store == null)
				m_store= new PdVector[2];
			if (m_store[0] == null)
				m_store[0]= new PdVector(m_iSize);
			else if (m_store[0].m_data.length != m_iSize)
				m_store[0].setSize(m_iSize);
			if (m_store[1] == null)
				m_store[1]= new PdVector(m_iSize);
			else if (m_store[1].m_data.length != m_iSize)
				m_store[1].setSize(m_iSize);
			if (m_solver == null)
				m_solver= new PnBiconjugateGradient();
			m_solver.setDimension(1);
			double error;
			for(int i= 0; i < dim; i++) {
				for(int j= 0; j < m_iSize; j++)
					m_store[1].m_data[j]= vec[j].m_data[i];
				error= m_solver.solve(this, m_store[0],m_store[1]);
				if (error > 1e-10 || error < 0) {
						PsDebug.warning("Solving linear system to compute multiplication with inverse mass matrix produced an esimated error of " + error + ". Mass matrix seems to have bad condition.");
				}
				for(int j= 0; j < m_iSize; j++)
					vec[j].m_data[i]= m_store[0].m_data[j];
			}		
			return vec;
		}

	} // multInvMassMatrix()

	/**
	* Multiplication of a vector with inverse of Mass-Matrix.
	* @param vec PdVector which is to be multiplied with inverse mass matrix.
	*/
	public PdVector multInvMassMatrix(PdVector vec) {
		return multInvMassMatrix(vec, 1);
	}

	/**
	* Multiplication of a vector with inverse of (block-)Mass-Matrix.
	* @param vec PdVector which is to be multiplied with inverse mass matrix.
	* @param iDim Number of entries per vertex in vec.
	*/
	public PdVector multInvMassMatrix(PdVector vec, int iDim) {
		if ((vec == null) || (vec.m_data.length != m_iSize*iDim)) {
			PsDebug.warning("Cannot multiply with inverse mass matrix. Invalid size of given vector.");
			return vec;
		}
		if (m_bLumped) {
			int index;
			double val;
			for(int i= 0; i < m_iSize; i++) {
				if (m_snoe.m_data[i] == 0)
					continue;
				index= getIndex(i, i);
				val= m_stiff[i].m_data[index];
				if (val < 1e-10)
					PsDebug.warning("Problems computing multiplication with inverse lumped mass matrix. Area of star of vertex "+ i + " is smaller then " + val + ".");
				else {
					val= 1./val;
					for(int j= 0; j < iDim; j++)
						vec.m_data[i*iDim + j]*= val;
				}
			}
			return vec;			
		} else {
			if (m_store == null)
			m_store= new PdVector[2];
			if (m_store[0] == null)
				m_store[0]= new PdVector(m_iSize*iDim);
			else if (m_store[0].m_data.length != m_iSize*iDim)
				m_store[0].setSize(m_iSize*iDim);
			if (m_store[1] == null)
				m_store[1]= new PdVector(m_iSize*iDim);
			else if (m_store[1].m_data.length != m_iSize*iDim)
				m_store[1].setSize(m_iSize*iDim);
			if (m_solver == null)
				m_solver= new PnBiconjugateGradient();
			m_solver.setDimension(iDim);
			double error;
			int size= m_iSize*iDim;
			for(int j= 0; j < size; j++)
				m_store[1].m_data[j]= vec.m_data[j];
			error= m_solver.solve(this, m_store[0],m_store[1]);
			if (error > 1e-10 || error < 0) {
					PsDebug.warning("Solving linear system to compute multiplication with inverse mass matrix produced an esimated error of " + error + ". Mass matrix seems to have bad condition.");
			}
			for(int j= 0; j < size; j++)
				vec.m_data[j]= m_store[0].m_data[j];
			return vec;
		}

	} // multInvMassMatrix()

	/**
	* Multiplication of a vertex function with inverse lumped mass matrix.
	* @param geom Geometry which mass matrix is used.
	* @param vec Vector with one entry per vertex which will be multiplied with inverse mass
	*		matrix.
	* @param bLumped Not used, the lumped mass matrix is always used.
	*/
	public static PdVector multInvMassMatrix(PgElementSet geom, PdVector vec, boolean bLumped) {
		int nv= ((PgPointSet)geom).getNumVertices();
		if (vec.m_data.length != nv) {
			PsDebug.warning("length of given vector does not match with the number of vertices of the given geometry.");
			return vec;
		}
		int noe= geom.getNumElements();
		double[] dual= new double[nv];
		int[] vid;
		double area;
		PiVector[] elem= geom.getElements();
		for(int i= 0; i < noe; i++) {
			area= geom.getAreaOfElement(i);
			vid= elem[i].m_data;
			for(int j= 0; j < vid.length; j++) {
				dual[vid[j]]+= area;
			}
		}
		for(int i= 0; i < nv; i++) {
			vec.m_data[i]*= 3.0/dual[i];
		}
		return vec;
	} // multInvMassMatrix()

	/**
	* Computation of multiplication with inverse mass matrix.
	* This operation is needed, for example, for computing dynamical
	* evolutions. In the lumped case it is just a little cheaper than
	* creating a mass matrix and calling multInvMassMatrix on it.
	* @param geom Geometry which mass matrix is used.
	* @param vec Array of vertex attribute vectors which will be multiplied with inverse mass
	*		matrix.
	* @param bLumped Whether the mass matrix is lumped
	*/
	public static PdVector[] multInvMassMatrix(PgElementSet geom, PdVector[] vec, boolean bLumped) {
		int nv= ((PgPointSet)geom).getNumVertices();
		if (vec.length != nv) {
			PsDebug.warning("given array of vectors does not match with the number of vertices of the given geometry");
			return vec;
		}
		if (bLumped) {
			int noe= geom.getNumElements();
			double[] dual= new double[nv];
			int[] vid;
			double area;
			PiVector[] elem= geom.getElements();
			for(int i= 0; i < noe; i++) {
				area= geom.getAreaOfElement(i);
				vid= elem[i].m_data;
				for(int j= 0; j < vid.length; j++) {
					dual[vid[j]]+= area;
				}
			}
			double tmp= 0.;
			for(int i= 0; i < nv; i++) {
				tmp= 3.0/dual[i];
				for(int j= 0; j < vec[i].m_data.length; j++)
					vec[i].m_data[j]*= tmp;
			}
		} else {
			vec= (new PnMassMatrix(geom)).multInvMassMatrix(vec);
		}
		return vec;
	} // multInvMassMatrix()

	/**
	* Multiplication of matrices with inverse lumped mass matrix.
	* @param geom Geometry which mass matrix is used.
	* @param vec Array of matrices, one per vertex.
	* @param bLumped Not used, the lumped mass matrix is always used.
	*/
	public static PdMatrix[] multInvMassMatrix(PgElementSet geom, PdMatrix[] vec, boolean bLumped) {

		int nv= ((PgPointSet)geom).getNumVertices();
		if (vec.length != nv) {
			PsDebug.warning("given array of matrices does not match with the number of vertices of the given geometry");
			return vec;
		}
		int noe= geom.getNumElements();
		double[] dual= new double[nv];
		int[] vid;
		double area;
		PiVector[] elem= geom.getElements();
		for(int i= 0; i < noe; i++) {
			area= geom.getAreaOfElement(i);
			vid= elem[i].m_data;
			for(int j= 0; j < vid.length; j++) {
				dual[vid[j]]+= area;
			}
		}
		double tmp= 0.;
		for(int i= 0; i < nv; i++) {
			tmp= 3.0/dual[i];
			vec[i].multScalar(tmp);
		}
		return vec;
	} // multInvMassMatrix()

	/**
	* Inverse of the lumped mass matrix in vector form for piecewise linear elements
	* out of jv.geom.PgElementSet.
	* @param geom Geometry to be used.
	* @param vec Vector to fill, created if null.
	*/
	public static PdVector getInvLumpedMassMatrix(PgElementSet geom, PdVector vec) {

		int noe= geom.getNumElements();
		int nv= ((PgPointSet)geom).getNumVertices();

		if (vec == null)
			vec= new PdVector(nv);
		else if (vec.m_data.length != nv)
			vec.setSize(nv);
		vec.setConstant(0.0);
		double[] mass= vec.m_data;

		PiVector[] el= geom.getElements();
		double area;
		for(int i= 0; i < noe; i++) {
			area= geom.getAreaOfElement(i);
			for(int j= 0; j < el[i].m_data.length; j++)
				mass[el[i].m_data[j]]+= area;
		}
		for(int i= 0; i < nv; i++) {
			mass[i]= 3.0/mass[i];
		}

		return vec;
	}

	/**
	* Lumped mass matrix in vector form for piecewise linear elements
	* out of jv.geom.PgElementSet in debugger-friendly form.
	* For computations inv(M) is needed, however.
	* @param geom Geometry to be used.
	*/
	public static PdVector getLumpedMassMatrix(PgElementSet geom, PdVector vec) {

		int noe= geom.getNumElements();
		int nv= ((PgPointSet)geom).getNumVertices();

		if (vec == null)
			vec= new PdVector(nv);
		else if (vec.m_data.length != nv)
			vec.setSize(nv);
		vec.setConstant(0.0);
		double[] mass= vec.m_data;

		PiVector[] el= geom.getElements();
		double area;
		for(int i= 0; i < noe; i++) {
			area= geom.getAreaOfElement(i);
			for(int j= 0; j < el[i].m_data.length; j++)
				mass[el[i].m_data[j]]+= area;
		}
		double factor= (1.0/3.0);
		for(int i= 0; i < nv; i++) {
			mass[i]*= factor;
		}

		return vec;
	}

}
