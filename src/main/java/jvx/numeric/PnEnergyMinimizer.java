package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.project.PgGeometry;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

/**
 * Energy minimization program with steepest descent and conjugate gradient
 * method.
 * <p>
 * Energy minimization of geometrical constructs.
 */
public class PnEnergyMinimizer extends PsObject implements Runnable {

	//-----------------------------------------------------------------------------------
	// Static Data
	//-----------------------------------------------------------------------------------
	/** Indicates Dirichlet energy. */
	public static final int DIRICHLET	= 1;
	/** Indicates Area energy. */
	public static final int AREA		= 2;
	/** Indicates Conformal energy. */
	public static final int CONFORMAL	= 3;
	/** Indicates Spring energy. */
	public static final int SPRING		= 4;
	/** Indicates Alignment energy. */
	public static final int ALIGNMENT	= 5;
	/** Indicates Volume energy. */
	public static final int VOLUME		= 6;
	/** Indicates Gauss energy. */
	public static final int GAUSS		= 7;

	//-----------------------------------------------------------------------------------
	// State Fields
	//-----------------------------------------------------------------------------------
	/** The surface that is minimized. */
	protected PgElementSet		m_surface;
	/** Optional auxiliary input surface for energy computation. */
	protected PgElementSet		m_domain;
	/** Current active computed vector field of the input surface. */
	protected PgVectorField 		m_vf;

	// flags
	/** Flag to fix marked vertices. */
	protected boolean 			m_bFixMarkedVertices = true;
	/** Switch for printing energy at each loop. */
	protected boolean 			m_bLogEnergy			= false;
	/** Switch to minimize redraw of surface. */
	protected boolean 			m_bReduceRedraw		= false;
	/** Switch for vertex normals update in each loop. */
	protected boolean 			m_bUpdateNormals		= false;
	/** Switch, if the update of the domain surface is enabled. */
	protected boolean 			m_bUpdateDomain		= true;
	/** Current initial energy at begin of minimization. */
	protected double				m_initialEnergy;
	/** Current final energy after minimization. */
	protected double				m_finalEnergy;
	/** Current number of loops that should be performed. */
	protected int 				m_numLoops;
	/** Number of iterations of the conjugate gradient method in the last run. */
	protected int				m_numIterations;
	/** Stop switch for conjugate gradient method eps.*/
	protected double 				m_cgEps;

	// switches
	/** Flag, if the Hessian is l2-normalized. */
	protected boolean				m_bHessianIsL2Normalized		= true;
	/** Flag to use a user specified constrain matrix for the energy
	 * functional instead of a standard mass matrix. */
	protected boolean				m_bUseConstrainMatrix= false;

	/** Flag to compute steepest descent steps instead of minimization. */
	protected boolean 			m_bUseSteps 			= false;
	/** Internal flag when minimization is running. */
	protected volatile boolean 			m_bRunning 			= false;
	/** Internal flag when minimization is stopped. */
	protected volatile boolean 			m_bStopped 			= true;
	/** Current loop index within current job. */
	protected int				m_currLoop;
	/** Initial stepsize for stepwise gradient descent. */
	protected double				m_step	= 0.01;

	// containers
	/** Vector container for vertex coordinates. */
	protected PdVector			m_coord;
	/** Computed Hessian matrix with respect to vertex coordinates. */
	protected PdMatrix			m_hessian;
	/** Container for computed eigenvectors for ordered eigenvalues. */
	protected PdVector[]			m_eVector;
	/** Computed eigenvalues in increasing order. */
	protected PdVector			m_eValue;
	/** Computed sorting index vector for eigenvalues. */
	protected int[]				m_evSortInd;

	// numerical methods
	/** Numerical Conjugate gradient method. */
	protected PnConjugateGradient m_cgMethod;
	/** Energy functional with Hessian. */
	protected PnEnergy 			m_energy;
	/** Solver for small eigenvalue problems. */
	protected PnJacobi		m_jacobi = new PnJacobi();
	/** Numerical thread, null when conjugate gradient method is not running. */
	protected volatile Thread 				m_thread;

	//-----------------------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------------------
	/**
	 * Zero argument constructor.
	 */
	public PnEnergyMinimizer() {
		m_cgMethod = new PnConjugateGradient();
		m_energy = null;
		m_coord = new PdVector();
		if (getClass() == PnEnergyMinimizer.class)
			init();
	}

	/**
	 * Initialize new instance with defaults.
	 */
	public void init() {
		super.init();
		stop();
		m_numLoops  = 1;
		m_initialEnergy = Double.NaN;	// dummy
		m_finalEnergy = Double.NaN;	// dummy
		m_cgEps 	= 1.0e-10;		// Stop switch for conjugate gradient method
		m_jacobi.addUpdateListener(this);
		showNone();
	}

	//-----------------------------------------------------------------------------------
	// Listener Methods
	//-----------------------------------------------------------------------------------
	/**
	 * An instance of this class will be registered as update listener.
	 * React on incoming loose coupling events.
	 * @param event specify the event that occurred.
	 */
	public boolean update(Object event) {
		if (m_domain != null && m_domain == event) {	// if input surface was side by side edited
			return super.update(this);				// propagate update to listeners
		}
		else if (m_domain != null && event == m_jacobi) {
			showNone();
			m_domain.update(m_domain);
		}
		return super.update(event);
	}

	//-----------------------------------------------------------------------------------
	// Get/Set Methods
	//-----------------------------------------------------------------------------------
	/**
	 * Get energy functional.
	 * @return energy.
	 */
	public PnEnergy getEnergy() {
		return m_energy;
	}

	/** Set energy functional, set also surface through energy.
	 */
	public void setEnergy(PnEnergy energy) {
		m_energy = energy;
		if (m_surface != null) {
			m_energy.m_bFixMarkedVertices = isEnabledFixVertices();
			m_energy.setEnabledConstrainMatrix(isEnabledConstrainMatrix());
			m_energy.setSurface(m_domain, m_surface);
			m_initialEnergy = m_energy.eval(m_coord);
			m_finalEnergy = m_initialEnergy;
		}
		showNone();
	}

	/**
	 * Check, if fixing of marked vertices is enabled, forward to energy.
	 * @return true: fixing of vertices is active.
	 *         false: fixing of vertices inactive.
	 */
	public boolean isEnabledFixVertices() {
		return m_bFixMarkedVertices;
	}

	/**
	 * Enable/Disable fixing of marked vertices within algorithm,
	 * forward to energy.
	 * @param enable true enable, false disable.
	 */
	public void setEnabledFixVertices(boolean enable) {
		if (m_bFixMarkedVertices == enable)
			return;
		m_bFixMarkedVertices = enable;
		if (m_energy != null)
			m_energy.m_bFixMarkedVertices = enable;
	}

	/**
	 * Check, if usage of user defined constrain matrix is enabled.
	 * @see setEnabledConstrainMatrix(boolean)
	 * @return true usage of constrain matrix is enabled.
	 *         false usage of constrain matrix is disabled,
	 *               default implementation with standard mass matrix.
	 */
	public boolean isEnabledConstrainMatrix() {
		return m_bUseConstrainMatrix;
	}

	/**
	 * Enable/disable usage of user defined constrain matrix for the energy
	 * computation instead of the standard mass matrix. Forwarded also to
	 * energy, if it exists, otherwise enable for later use.
	 *
	 * @param enable boolean value to enable/disable the
	 *               usage of constrain matrix.
	 */
	public void setEnabledConstrainMatrix(boolean enable) {
		m_bUseConstrainMatrix = enable;
		showNone();
		if (m_energy != null) {
			m_energy.setEnabledConstrainMatrix(enable);
			m_energy.setSurface(m_domain, m_surface);
		}
	}

	/** Enable/Disable updating of the input surface.
	 */
	public void enableUpdateDomain(boolean enable) {
		m_bUpdateDomain = enable;
	}

	/**
	 * Get source surface that provides the data.
	 * @return source surface.
	 */
	public PgElementSet getDomain() {
		return m_domain;
	}

	/**
	 * Get surface that gets the modified data.
	 * @return destination surface.
	 */
	public PgElementSet getSurface() {
		return m_surface;
	}

	/**
	 * Set surface, that shall be minimized, in separated flavour.
	 * @param domain original, undeformed state of geometry.
	 * @param surface deformed state to be minimized.
	 * @return true: set operation successful.
	 *         false: set operation with error.
	 */
	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		if(surface == null) {
			PsDebug.error("missing surface", this);
			return false;
		}
		if(domain != null && domain.getNumElements() != surface.getNumElements())
			domain.copy(surface);

		synchronized(this) {
			m_domain = domain;
			m_surface = surface;

			if (m_bUpdateNormals && (m_energy == null || (
					!m_energy.m_bTangential || !m_energy.m_bNormal))) {
				m_surface.makeVertexNormals();				
			}
			m_vf = ((PgPointSet)m_surface).getVectorField(PsConfig.getMessage(45053));	// gradient
			if(m_vf != null)
				m_vf.setGeometry(m_surface);
			else
				showNone();

			int dim = ((PgGeometry)m_surface).getDimOfVertices();
			int nv = ((PgPointSet)m_surface).getNumVertices();
			PdVector[] ver = ((PgPointSet)m_surface).getVertices();
			m_coord.setSize(dim*nv);
			int ipos = 0;
			for (int i=0; i < nv; i++) {
				for (int k=0; k < dim; k++) {
					m_coord.m_data[ipos++] = ver[i].m_data[k];
				}
			}
			m_initialEnergy = Double.NaN;
			m_finalEnergy = Double.NaN;

			if(m_energy != null) {
				if(!m_energy.setSurface(m_domain, m_surface)) {
					return false;
				}
				m_initialEnergy = m_energy.eval(m_coord);
				m_finalEnergy = m_initialEnergy;
			}
		}
		updatePanels(this);
		return true;
	}

	/**
	 * Set number of loops for the fully automatic job.
	 */
	public void setNumLoops(int numLoops) {
		m_numLoops = numLoops;
	}

	//-----------------------------------------------------------------------------------
	// Interaction
	//-----------------------------------------------------------------------------------
	/** Start job. */
	public double minimize() {
		start();
		return m_finalEnergy;
	}

	/**
	 * Minimize energy until convergence.
	 */
	private void minimizeStep() {
		m_eVector = null;	// 2Do: do not recompute all the time
		m_eValue	= null;	// 2Do: do not recompute all the time
		if(m_surface == null) {
			PsDebug.warning("missing elementSet");
			return;
		}
		synchronized(this) {
			m_energy.initSurface(m_domain, m_surface);

			m_initialEnergy = m_energy.eval(m_coord);
			m_finalEnergy = m_initialEnergy;
			if (m_bLogEnergy) {
				PsDebug.message("\t " + PsConfig.getMessage(63009) + " = " + m_initialEnergy);
			}
			if (!m_bReduceRedraw) updatePanels(this);
			m_finalEnergy = m_cgMethod.dfrprmn(m_coord, m_cgEps, m_energy);

			if (!m_bReduceRedraw) updatePanels(this);
			m_numIterations = m_cgMethod.getNumIterations();
			if(m_bLogEnergy) {
				PsDebug.message("\t " + PsConfig.getMessage(63010) +
						"     = "+ m_finalEnergy+" "+
						PsConfig.getMessage(63011) + " " + m_numIterations +
						" " + PsConfig.getMessage(63012));
			}
		// update input
			if (m_surface.getNumVertices()*m_surface.getDimOfVertices() != m_coord.getSize()) {
				return;	// 2Do: Message
			}
			PdVector[] ver = ((PgPointSet)m_surface).getVertices();
			int dim = ((PgGeometry)m_surface).getDimOfVertices();
			int nv = ((PgPointSet)m_surface).getNumVertices();
			int ipos = 0;
			for (int i=0; i < nv; i++) {
				for (int k=0; k < dim; k++) {
					ver[i].m_data[k] = m_coord.m_data[ipos++];
				}
			}
			if (m_bUpdateNormals)
				m_surface.makeVertexNormals();
			if (m_surface.hasElementNormals()) {
				m_surface.makeElementNormals();
			}

			if (m_domain != null && m_bUpdateDomain  && m_domain != m_surface &&
				((PgPointSet)m_domain).getNumVertices() == nv &&
				((PgGeometry)m_domain).getDimOfVertices() == dim) {
				m_domain.copy(m_surface);
			}
		}
	}

	/**
	 * Enable/disable updating of domain surface.
	 * In oder to work correctly you should add an update listener
	 * to your domain surface that propagates updates from the
	 * domain surface to the enery minimizer.
	 * @param enable boolean flag.
	 */
	public void setUpdateDomain(boolean enable) {
		if (m_bUpdateDomain == enable)
			return;
		m_bUpdateDomain = enable;
		if (enable && m_domain != null && m_surface != null && m_domain != m_surface &&
			((PgPointSet)m_domain).getNumVertices() == ((PgPointSet)m_surface).getNumVertices() &&
				((PgGeometry)m_domain).getDimOfVertices() == ((PgGeometry)m_surface).getDimOfVertices()) {
			m_domain.copy(m_surface);			
		}
	}

	/**
	 * Get initial step size for gradient descent methods.
	 * @return current stepsize.
	 */
	public double getInitialStepsize() {
		return m_step;
	}

	/**
	 * Set initial step size for gradient descent methods
	 * @param step stepsize.
	 */
	public void setInitialStepsize(double step) {
		m_step = step;
	}

	/**
	 * One step for the steepest descent method will be computed.
	 */
	public void step() {

		int dim = ((PgGeometry)m_surface).getDimOfVertices();
		int nv = ((PgPointSet)m_surface).getNumVertices();
		PdVector[] ver = ((PgPointSet)m_surface).getVertices();
		PdVector grad = null;

		// compute gradient of energy
		m_initialEnergy = m_energy.eval(m_coord);
		grad = m_energy.evalGradient(m_coord,grad);

		// proceed in a steepest descent
		int iter = 0;
		int maxIter = 15;
		double step = m_step;
		do {
			int ipos = 0;
			for (int i=0; i < nv; i++) {
				for (int k=0; k < dim; k++) {
					m_coord.m_data[ipos] = ver[i].m_data[k] - step * grad.m_data[ipos];
					ipos++;
				}
			}
			step /= 5.0;
			m_finalEnergy = m_energy.eval(m_coord);
		} while (++iter < maxIter && m_initialEnergy <= m_finalEnergy);

		if (iter < maxIter) {
			if(m_bLogEnergy) {
				PsDebug.message("\t " + PsConfig.getMessage(63010)+
					"     = " + m_energy.eval(m_coord)+" "+
					 PsConfig.getMessage(63013) + " h = " + step);
			}

			// update input
			int ipos = 0;
			for (int i=0; i < nv; i++) {
				for (int k=0; k < dim; k++) {
					ver[i].m_data[k] = m_coord.m_data[ipos++];
				}
			}
			if (m_bUpdateNormals)
				m_surface.makeVertexNormals();
			if (m_surface.hasElementNormals()) {
				m_surface.makeElementNormals();
			}
		}
		else {
			PsDebug.warning("unable" + " to do a steepest descent with stepsize = " + 5.0*step);
			restoreCoords(m_coord, ver, nv, dim);
			m_finalEnergy = m_initialEnergy;
		}
	}

	private void restoreCoords(PdVector coord, PdVector[] ver, int nv, int dim) {
		int ipos	= 0;
		for (int i=0; i < nv; i++) {
			for (int k=0; k < dim; k++) {
				coord.m_data[ipos++] = ver[i].m_data[k];
			}
		}
	}
	
	/** Starts the minimization thread performing steepest descent steps. */
	public void step(int nSteps) {
		m_bUseSteps = true;
		setNumLoops(nSteps);
		start();
	}

	/**
	 * Print the actual gradient vector without further analysis.
	 */
	public void printGradient() {
		PdVector g = m_energy.evalGradient(m_coord, null);

		int dim = ((PgGeometry)m_surface).getDimOfVertices();
		int nv  = ((PgPointSet)m_surface).getNumVertices();
		PdVector[] vx = ((PgPointSet)m_surface).getVertices();

		StringBuffer out = new StringBuffer( PsConfig.getMessage(63014) + " =\n");
		String s;
		int il = Integer.toString(nv).length() + 1;
		for (int i = 0; i < nv; i++) {
			s = PuString.intToString(i, il);
			out.append("\t [" + s + "] = {");
			out.append( String.valueOf(g.getEntry(i*dim)) );
			for (int k = 1; k < dim; k++) { // 2DO Dimension
				out.append(", " + String.valueOf(g.getEntry(i*dim+k)) );
			}
			if (vx[i].hasTag(14)) {
				out.append("} Attr = { BND, ... }");
			}
			out.append("}\n");
		}
		PsDebug.message(out.toString());
	}

	/**
	 * Display "no vectors".
	 */
	public void showNone() {
		if (m_surface != null)
			((PgPointSet)m_surface).removeAllVectorFields();
		m_vf = null;
		m_eVector = null;
		m_eValue = null;
		m_evSortInd = null;
	}

	/**
	 * Compute, attach and render gradient vector field on surface.
	 */
	public void showGradient() {
		PdVector g = m_energy.evalGradient(m_coord, null);

		int dim = ((PgGeometry)m_surface).getDimOfVertices();
		int nv  = ((PgPointSet)m_surface).getNumVertices();

		if (m_vf != null)
			m_vf = ((PgPointSet)m_surface).getVectorField(PsConfig.getMessage(45053));
		if(m_vf == null) {// add field
			m_vf = new PgVectorField(dim);
			m_vf.setName(PsConfig.getMessage(45053));
			((PgPointSet)m_surface).addVectorField(m_vf);
		}
		m_vf.setGeometry(m_surface);

		PdVector[] vec = m_vf.getVectors();
		int ipos = 0;
		for (int i=0; i < nv; i++) {
			for (int j=0; j < dim; j++) {
				vec[i].m_data[j] = g.m_data[ipos++];
			}
		}
	}

	/**
	 * Compute and print the actual second order approximation
	 * to the energy, without further analysis.
	 */
	public void printHessian() {
		m_hessian = m_energy.evalHessian(m_hessian);
		PsDebug.message(PsConfig.getMessage(63015)+" = \n" + m_hessian.toString());
	}

	/**
	 * Compute the approximation of the quadratic part of the energy.
	 * (Hessian matrix) and then the matrix on the eigenvalues.
	 * Actually the m_hessian matrix must be symmetric.
	 * @return Number of eigenvalues.
	 */
	public int computeEigenvectors() {
		PsDebug.message(PsConfig.getMessage(63016) + " ...");

		if(m_eValue == null)
			m_eValue = new PdVector();

		int n=0;

		PsDebug.message("\t"+PsConfig.getMessage(63017) + "      = "+ String.valueOf(m_bHessianIsL2Normalized));
		PsDebug.message("\t"+PsConfig.getMessage(63018) + " = " + m_bUseConstrainMatrix);
		PsDebug.message("\t... "+ PsConfig.getMessage(63019) + "           = " + m_energy.m_bUseConstrainMatrix);

		if (m_bHessianIsL2Normalized) {
			PsDebug.message("\t"+PsConfig.getMessage(63030));
			m_eVector = m_energy.getSpectrum(m_eValue, m_eVector);
			PsDebug.message("\t"+PsConfig.getMessage(63031));

			n = m_eValue.getSize();
			m_evSortInd = new int[n];
			PuMath.heapsort(n, m_eValue.m_data, m_evSortInd);
		}
		else {	// use Hessian of energy
			PsDebug.message("\t"+PsConfig.getMessage(63030));
			m_hessian = m_energy.evalHessian(m_hessian);
			PsDebug.message("\t"+PsConfig.getMessage(63031));

			n = m_hessian.getSize();
			if (n == -1) {
				PsDebug.message("\t..."+PsConfig.getMessage(63020));
				PsDebug.error("Hessian is non-square matrix", m_hessian);
				return -1;
			}

			// substitute the constrain matrix: H = C^T * H * C
			if (m_energy.m_bUseConstrainMatrix) {
				PsDebug.message("\t"+PsConfig.getMessage(63032));
				PdMatrix C = m_energy.m_constrain;
				PdMatrix M = new PdMatrix(n);
				M.mult(m_hessian,C);
				PdMatrix TC = C;
				TC.transpose();
				m_hessian.mult(TC,M);
				TC.transpose();
				PsDebug.message("\t"+PsConfig.getMessage(63031));
			}

			m_eValue.setSize(n);

			m_evSortInd = new int[n];

			m_eVector = PdVector.realloc(m_eVector, n, n);

			if (m_jacobi.isDoublePrecision()) {
				PsDebug.message("\t"+PsConfig.getMessage(63033));
				PnJacobi.computeEigenvectors(
					m_hessian, n, m_eValue, m_eVector);
			} else {
				PsDebug.message("\t"+PsConfig.getMessage(63034));
				PnJacobi.fcomputeEigenvectors(
					m_hessian, n, m_eValue, m_eVector);
			}
			if( PnJacobi.isInterrupted() ) {
				PsDebug.warning( "Computation of spectrum aborted by user." );
				return -1;
			}
			PsDebug.message("\t"+PsConfig.getMessage(63031));

			PuMath.heapsort(n, m_eValue.m_data, m_evSortInd);
		}
		PsDebug.message("\t..." + PsConfig.getMessage(63021));
		return n;
	}


	/**
	 * Compute and print eigenvalues.
	 */
	public void printEigenvalues() {
		if (m_eVector == null) {
			if(computeEigenvectors() == -1)
				return;
			// update info of InfoPanel using full update
			getInfoPanel().update(this);
		}
		PnJacobi.printEigenvalues(m_eValue.getSize(), m_eValue);
	}

	/**
	 * Compute and print both, eigenvalues and eigenvectors.
	 */
	public void printEigenvectors() {
		if (m_eVector == null) {
			if(computeEigenvectors() == -1)
				return;
			getInfoPanel().update(this);
		}
		PnJacobi.printEigenvectors(m_eValue.getSize(), m_eValue, m_eVector);
	}

	/**
	 * Compute all eigenvectors and save them all in several vectorFields
	 * associated to the element set.
	 */
	public void saveEigenvectors() {
		if (m_eVector == null) {
			if (computeEigenvectors() == -1) return;
			getInfoPanel().update(this);
		}

		((PgPointSet)m_surface).removeAllVectorFields();

		int dim = ((PgGeometry)m_surface).getDimOfVertices();
		int nv = ((PgPointSet)m_surface).getNumVertices();
		PdVector[] ver = ((PgPointSet)m_surface).getVertices();

		int n = m_eVector.length;
		for (int k=0; k < n; k++) {
			PgVectorField vf = new PgVectorField(dim);

			vf.setName(PsConfig.getMessage(45055) + "[" + String.valueOf(k) + "]");
			((PgPointSet)m_surface).addVectorField(vf);

			vf.setGeometry(m_surface);
			PdVector[] vec = vf.getVectors();
			int j = -1;
			int ipos = 0;
			for (int i=0; i < nv; i++) {
				try {
					if (!m_energy.m_bUseConstrainMatrix && ver[i].hasTag(14)) {	//2DO Fixed
						vec[i].setConstant(0.0);
					} else {
						for (j = 0; j < dim; j++) {
							vec[i].m_data[j] = m_eVector[m_evSortInd[k]].m_data[ipos];
							ipos++;
						}
					}
				} catch(ArrayIndexOutOfBoundsException aiobe) {
					PsDebug.warning("ArrayIndexOutOfBoundsException, i="+i
						+", k="+j+", ipos="+ipos);
				}
			}
		}
	}

	/**
	 * Compute specified eigenvector of Hessian matrix and show it as vectorField
	 * on surface.
	 * @param which Id for computed direction of Hessian.
	 */
	public void showEigenvector(int which) {	// 2ID: use boolean for indicating computed vectors
		int dim = ((PgGeometry)m_surface).getDimOfVertices();
		int nv = ((PgPointSet)m_surface).getNumVertices();
		PdVector[] ver = ((PgPointSet)m_surface).getVertices();

		if (m_eVector == null) {
			if (computeEigenvectors() == -1) return;
			getInfoPanel().update(this);
		}

		m_vf = ((PgPointSet)m_surface).getVectorField(PsConfig.getMessage(45053));
		if(m_vf == null) {
			m_vf = new PgVectorField(dim);
			m_vf.setName(PsConfig.getMessage(45053));
			((PgPointSet)m_surface).addVectorField(m_vf);
		}
		m_vf.setGeometry(m_surface);

		PdVector[] vec = m_vf.getVectors();
		int k = -1;
		int ipos = 0;
		for (int i=0; i < nv; i++) {
			try {
				if (!m_energy.m_bUseConstrainMatrix && ver[i].hasTag(14)) {
					vec[i].setConstant(0.0);
				} else {
					for (k = 0; k < dim; k++) {
						vec[i].m_data[k] = m_eVector[m_evSortInd[which]].m_data[ipos];
						ipos++;
					}
				}
			} catch(ArrayIndexOutOfBoundsException aiobe) {
				PsDebug.warning("ArrayIndexOutOfBoundsException, i="+i
					+", k="+k+", ipos="+ipos);
			}
		}
	}

	//-----------------------------------------------------------------------------------
	// Eigen Solver
	//-----------------------------------------------------------------------------------
	/**
	 * This Method provides access to a list of different eigensolvers.
	 * Currently for now only one eigensolver is available.
	 * @return Registered list with names of different eigen solvers.
	 */
	public String[] getEigenSolver() {
		String eigenSolverList[] = {
				PsConfig.getMessage(true, 54000, "Jacobi")
		};
		return eigenSolverList;
	}

	/**
	 * Connect to or get sub panel for eigen solver panel. One panel for each eigen solver
	 * is required.
	 * @param which index of the eigen solver.
	 * @return panel of the eigen solver, or null for an unknown index.
	 */
	public PsPanel getEigenSolverPanel(int which) {
		switch (which) {
			case 0 : {
				return m_jacobi.getInfoPanel();
			}
			default :
				return null;
		}
	}

	/** Select one of the different eigensolvers.
	 * Currently for now only one eigensolver is available.
	 * @param id specify id of active eigensolver to be used.
	 */
	public void setEigenSolver(int id) {
		// not available, currently only Jacobi used.
	}

	//-----------------------------------------------------------------------------------
	// Threading
	//-----------------------------------------------------------------------------------
	/**
	 * Check if conjugate gradient method is currently running.
	 * @return true conjugate gradient method is running.
	 *         false conjugate gradient method is idle.
	 */
	public boolean isRunning() {
		return m_bRunning;
	}

	/**
	 * Check if conjugate gradient method is stopping to compute.
	 * @return true conjugate gradient method has stopped.
	 *         false conjugate gradient method is running.
	 */
	public boolean isStopped() {
		return m_bStopped;
	}

	/**
	 * Start conjugate gradient optimization method.
	 */
	public void start() {
		if(!m_bStopped || m_bRunning)
			return;

		// reset counter
		m_currLoop	= 0;
		if(m_currLoop >= m_numLoops)
			return;

		m_bRunning = true;
		m_bStopped = false;

		// start new conjugate gradient method
		m_thread = new Thread(this, "JavaView: Energy Minimization");
		m_thread.setPriority(Thread.NORM_PRIORITY);
		m_thread.start();
	}

	/**
	 * Stop optimization algorithm.
	 */
	public void stop() {
		if(m_bRunning) {
			m_bRunning = false;
			m_thread = null;
			m_cgMethod.setStopped(true);
			updatePanels(this);
		}
		m_bUseSteps = false;
	}

	/**
	 * Do optimization of energy.
	 */
	public void run() {
		m_bStopped = false;
		while(m_thread != null && m_bRunning) {
			if(m_bUseSteps)
				step();
			else
				minimizeStep();	// one step of conjugate gradient method
			m_currLoop++;
			if (!m_bReduceRedraw || (((m_numLoops - m_currLoop) % 5) == 0))
				update(this);
			if(m_currLoop >= m_numLoops)
				stop();
			try{
				Thread.sleep(50);	// sleep for 50 ms
			} catch (InterruptedException e) {
			}
		}
		m_bStopped = true;
		update(this);
	}

}
