package jvx.geom;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;
import jv.viewer.PvViewer;

import jvx.numeric.PnBiconjugateGradient;
import jvx.numeric.PnMassMatrix;
import jvx.numeric.PnPreconditionerJacobi;
import jvx.numeric.PnSparseMatrix;
import jvx.numeric.PnStiffAniso;
import jvx.project.PjWorkshop;

/**
* This is a Workshop to smoothen surfaces.
**/

public class PwSmooth extends PjWorkshop implements Runnable {
	/**
	* Pointer to the geometry on which the smoothing operations are applied.
	*/
	protected PgElementSet	m_geom;

	/**
	* The method that is used for smoothing.
	*/
	protected 	int				m_method;

	public static int		METHOD_ANISOTROPIC 	= 0;
	public static int		METHOD_ANSIO_PRECRIBED = 1;

	/**
	* Parameter for anisotropic surface smoothing.
	*/
	protected PuDouble		m_featureDetect;

	/**
	* Parameter for the step width for each iteration step.
	*/
	protected double			m_stepwidth;
	/**
	* Parameter for how often the view is upadated.
	* 
	*/
	protected int				m_numOfStepBetweenUpdates;

	/**
	* Counts the numbers of loops during autement,
	* 
	*/
	protected int				m_currLoop;
	/**
	* Defines how often a flow is done .
	*/
	protected int				m_maxNumLoops;

	/**
	* If this flag is set, the marked vertices will not move during
	* smoothing / fairing
	*/
	protected boolean			m_bkeepSelected;

	/**
	* If this flag is set, the vertices at the boundary elements will
	* not move during smoothing / fairing
	*/
	protected boolean			m_bkeepBoundary;

	/**
	* If this flag is set, the vertex colors are updated to show the features.
	*/
	protected boolean			m_bshowVertCol;

	/**
	* If this flag is set, vertices are colored red or green instead of using the color map.
	*/
	protected boolean			m_bUseRedGreen;

	/**
	* If this flag is set, implicit Euler step is used for smoothing.
	*/
	protected boolean			m_bImplicit;

	/**
	* If this flag is set, real bifurcation not the approximsted step function is used.
	*/
	protected boolean			m_bStepFunc;
	/**
	*  number of Smooth steps in Method 1
	*/
	protected int				m_prescSteps;
	/**
	*  StepWidth for smoothing Steps in Method 1
	*/
	protected double			m_prescStepWidth;
	
	/**
	*  recompute Vector in Method 1
	*/
	protected int				m_prescRecompute;
	/**
	*  real flag for recompute Vector in Method 1
	*/
	protected boolean			m_bprescRecompute;


	/**
	* If this flag is set, the normal vectors of the elements are renewed after
	* each step.
	*/
	protected boolean			m_bUpdateElementNormals;

	/**
	* If this flag is set, the normal vectors are renewed after each step.
	*/
	protected boolean			m_bUpdateVertexNormals;

	/**
	* If this flag is set, the gradient vector field is shown.
	*/
	protected boolean			m_bShowGradient;

	/**
	* flag to change detection area
	*/
	protected int				m_methodDetect;
	
	/**
	* If this flag is set, the marked features are marked in the geom .
	*/
	protected boolean			m_bMarkFeatures;

	/**
	* If this flag is set, the gradient is flipped
	*/
	protected boolean			m_bFlip;

	/**
	* Stores the gradient of the aniso area functional.
	*/
	protected PdVector[]		anisoAreaGrad;

	/**
	* Stores the gradient of the volume functional.
	*/
	protected PdVector[]		volGrad;

	/**
	* Vector field displaying the gradient.
	*/
	PgVectorField				m_vf;
	
	double m_fac = 0.8;
	double m_val = 1;
	boolean m_b = true;
		
	
	private boolean btest = false;
	
	/**
	* Stores the mean curvature at each point.
	*/
	protected PdVector			m_mean;

	/**
	* Stores the vector that extends the volume gradient in METHOD_ANSIO_PRECRIBED.
	*/
	protected PdVector[]		aVolGrad;
	
	/**
	* Stores whether indices are on an feature edge or not.
	*/
	protected boolean[]	onEdge;
	
	protected boolean m_useScaleColor = false;
	protected double m_scaleColor = 0.004;
	protected double colVal = 0;
	

	/**
	 * Biconjugate gradient solver for implicit smoothing steps
	 */
	protected PnBiconjugateGradient m_solver;

	/**
	 * Member implemented as preconditioner for the biconjugate gradient solver 
	 */
	protected PnPreconditionerJacobi m_preconditioner;

	/**
	 * Member implemented to hold a temporary vertex coordinate vector on iterating 
	 */
	protected PdVector m_Coord;

	/**
	 * Member implemented to hold a temporary vertex coordinate vector on iterating 
	 */
	protected PdVector m_newCoord;

	/**
	 * Member implemented to hold the matrix of the smoothing process
	 */
	protected PnStiffAniso m_A;
	
	private PnMassMatrix m_massMatrix;
	
	/**
	 * If this flag is set, the mass matrix is used.
	 */
	protected boolean m_bUseMassMatrix;

	/**
	 * If this flag is set, the lumped mass matrix is used.
	 */
	protected boolean m_bUseLumpedMass;
	
	/**
	 * Thread on which the iteration may run
	 */
	protected volatile Thread	  m_thread;

	/**
	 * Flag indicates if the smoothing process iteration is running
	 */
	protected volatile boolean	  m_bRunning = false;

	/**
	 * Flag indicates if the smoothing process iteration has terminated
	 */
	protected volatile boolean	  m_bStopped = true;

	// Recording images during smoothing
	// ---------------------------------
	private boolean createImages	= false;
	private int imagenr				= 1;
	private String imagename		= "d:\\_tmp\\geom";
	private int width				= 1280;
	private int height				= 1024;
	private int type				= 64;
	private String fileExt			= ".ppm";
	public PvViewer viewer;

	// Recording models during smoothing
	// ---------------------------------
	private boolean createModels	= false;
	private boolean createDispFile	= true;
	private int modelType			= 52;
	private int dispFileType		= 59;
	private String modelFileExt		= ".obj";
	
	/**
	 *  Duration of the last smoothing step in milliseconds
	 */
	protected long m_time = 0;
	/**
	 *  Actual error of solver.
	 */
	protected double m_solverErr = 0.;
	/**
	 *  Actual number of iterations taken by biconjugate gradient.
	 */
	protected int m_solverIter = 0;

	public PwSmooth() {
		super(PsConfig.getMessage(48023));
		m_featureDetect	= new PuDouble(PsConfig.getMessage(54354), this );
		m_featureDetect.setDefBounds(0., 1., 0.01, 0.1);
		m_featureDetect.setDefValue(0.5);

		if(this.getClass() == PwSmooth.class)
			init();
	}

	public void init() {
		super.init();
		m_method		= METHOD_ANISOTROPIC;
		m_stepwidth		= 0.01;
		m_maxNumLoops		= 100000;
		m_numOfStepBetweenUpdates	= 10;
		m_currLoop = 1;
		m_bStepFunc = true;

		m_bImplicit = false;
		m_featureDetect.init();
		m_bkeepSelected		= false;
		m_bkeepBoundary		= true;

		m_bshowVertCol		= false;
		m_bUseRedGreen		= false;
		m_bUpdateElementNormals	= true;
		m_bUpdateVertexNormals	= true;
		m_bShowGradient		= false;
		m_bUseMassMatrix	= true;
		m_bUseLumpedMass	= true;

		m_bFlip = false;
		m_prescSteps = 5;
		m_prescStepWidth = 0.4;
		m_prescRecompute = 1;
		m_bprescRecompute = true;
		m_methodDetect = 0;
	}

	/**
	* This method gets called if an observed object has changed.
	* @param event the changed object.
	*/
	public boolean update( Object event )	{
		boolean bUsed = false;
		if(m_bShowGradient) {
			showGradient();
			bUsed = true;
		} else if(m_vf != null)	{
			showNone();
			bUsed = true;
		}

		if(m_bshowVertCol) {
			updateColors();
			bUsed = true;
		} 
		
		if(bUsed)
			m_geom.update(m_geom);

		if(event == m_featureDetect)
			// already updated all panels
			return true;
		return super.update(event);
	}

	/**
	* Sets the geometry on which this workshop operates.
	* Make sure, that the neighbours of the element set are valid,
	* otherwise a warning is issued and the geometry is not used.
	* The geometry is triangulated if needed, its boundary is marked
	* and the feature detection slider is adjusted.
	* @param geom PgElementSet object which describes the geometry on which
	* this workshop operates.
	*/
	public void setGeometry( PgElementSet geom ){
		super.setGeometry( geom );
		if (!geom.checkNeighbour(true)) {
			PsDebug.warning("Workshop surface smoothing cannot process geometry "+((PsObject)geom).getName()+". "+
							"The neighbour infomation is incorrect." + " " +
							"Call makeNeighbour to creat new neighbour information.");
			return;
		}
		m_geom = geom;
		if(m_geom.getDimOfElements() != 3)
			PgElementSet.triangulate( m_geom );
		m_geom.markBoundary();

		adjustSlider();
		m_massMatrix = null;
		m_stepwidth = 0.01;
	}

	/**
	* Restores the display settings of the stored geometry and cancels the workshop.
	*/
	 public void cancel() {
		 if(m_geomSave != null){
			 PgElementSet geomSave	= (PgElementSet)m_geomSave;
			 ((PgPointSet)m_geom	).showVertices(		((PgPointSet)geomSave).isShowingVertices());
			 ((PgPointSet)m_geom	).showVertexColors( ((PgPointSet)geomSave).isShowingVertexColors());
			 m_geom.showElementColors(					geomSave.isShowingElementColors());
			 m_geom.showElementFromVertexColors(		geomSave.isShowingElementFromVertexColors());
			 m_geom.showSmoothElementColors(			geomSave.isShowingSmoothElementColors());
		 }
		 super.cancel();
	 }

	/**
	* Sets the position of the vertices of m_geom equal to the position of the
	* vertices of the array m_geomSave->getVert....
	*/
	protected void resetVertices() {
		PdVector[] vSave = ((PgPointSet)m_geom).getVertices();
		PdVector[]  v	= ((PgElementSet)m_geomSave).getVertices();
		int nSize = ((PgPointSet)m_geom).getNumVertices();
		for( int i=0; i<nSize; i++ )
			System.arraycopy( v[i].m_data, 0, vSave[i].m_data, 0, 3);
		if( m_bUpdateElementNormals )
			m_geom.makeElementNormals();
		if( m_bUpdateVertexNormals )
			m_geom.makeVertexNormals();
	}
	
	protected void anisoAreaGrad() {
		int numVerts = ((PgPointSet)m_geom).getNumVertices();
		if(anisoAreaGrad == null || anisoAreaGrad.length < numVerts)
			anisoAreaGrad = PdVector.realloc(null, numVerts, 3);
		else 
			for(int i = 0; i < numVerts; i++)
				anisoAreaGrad[i].setConstant(0.);
		int numCells = m_geom.getNumElements();
		PiVector[] cells = m_geom.getElements();
		PiVector[] neighs = m_geom.getNeighbours();
		PdVector[] refCoord = ((PgPointSet)m_geom).getVertices();
		int dim = ((PgGeometry)m_geom).getDimOfVertices();
		PdVector vec = new PdVector(dim);
		double[] angles = new double[3];
		double detectVal = m_featureDetect.getValue();
		double[] angles2 = new double[3];
		for(int i = 0; i < numCells; i++) {
			PiVector cell = cells[i];
			PuVectorGeom.ctg(angles, refCoord[cell.m_data[0]], refCoord[cell.m_data[1]], refCoord[cell.m_data[2]]);
			for(int j = 0; j < 3; j++) {
				if(neighs[i].m_data[j] >= i) {
					PiVector cell2 = cells[neighs[i].m_data[j]];
					PuVectorGeom.ctg(angles2, refCoord[cell2.m_data[0]], refCoord[cell2.m_data[1]], refCoord[cell2.m_data[2]]);
					int indnei = m_geom.getOppVertexLocInd(i, j);
					int opp = cell.m_data[j];
					int left = cell.m_data[(j + 1) % 3];
					int right = cell.m_data[(j + 2) % 3];
					int opp2 = cell2.m_data[indnei];
					int left2 = cell2.m_data[(indnei + 1) % 3];
					int right2 = cell2.m_data[(indnei + 2) % 3];
					for(int k = 0; k < dim; k++)
						vec.m_data[k] = 1.0 / 2.0 *	(
										angles[(j + 1) % 3] * (refCoord[right].m_data[k] 
																	- refCoord[opp].m_data[k]		)
									+	angles[(j + 2) % 3] * (refCoord[left].m_data[k]
																	- refCoord[opp].m_data[k]		)
									+	angles2[(indnei + 1) % 3] * (refCoord[right2].m_data[k] 
																			- refCoord[opp2].m_data[k]		)
									+	angles2[(indnei + 2) % 3] * (refCoord[left2].m_data[k]
																			- refCoord[opp2].m_data[k]		)
										);
					double weight = vec.length();
					if(btest) {
						double  area = (PdVector.area(	refCoord[cell.m_data[0]], refCoord[cell.m_data[1]], refCoord[cell.m_data[2]])
								+		PdVector.area(	refCoord[cell2.m_data[0]], refCoord[cell2.m_data[1]], refCoord[cell2.m_data[2]]))
								/ 2;
						PsDebug.message(i + "," + j + " , " + weight + " : " + (weight/area));
					}
					if(m_methodDetect == 1) {
						double edgeLen = 	((PdVector)(PdVector.subNew( refCoord[cell.m_data[(j + 1) % 3 ]],
													refCoord[cell.m_data[(j + 2) % 3]]))).length();
						if(edgeLen > 1e-10)
							weight /= edgeLen;
					}
					if(weight > detectVal) {
						if(!m_bStepFunc)
							vec.multScalar(detectVal * detectVal / (	detectVal * detectVal
																			+	10. * (weight - detectVal) * (weight - detectVal)	)	);
						else 
							continue;

					}
					anisoAreaGrad[left].sub(vec);  
					anisoAreaGrad[right].sub(vec);
				}
			}
		}		
	}

	protected void volGradient() {
		if(m_geom == null) {
			PsDebug.warning("gemetry is null.");
			return;
		}
		int numVerts = ((PgPointSet)m_geom).getNumVertices();
		if(volGrad == null || volGrad.length < numVerts)
			volGrad = PdVector.realloc(null, numVerts, 3);
		PdVector[] refCoord = ((PgPointSet)m_geom).getVertices();
		int numCells = m_geom.getNumElements();
		PiVector[] cells = m_geom.getElements();
		m_geom.makeElementNormals();
		PdVector[] cellNormals = m_geom.getElementNormals();
		PdVector vec = new PdVector(3);
		for(int i = 0; i < numVerts; i++)
			volGrad[i].setConstant(0.);
		for(int i = 0; i < numCells; i++) {
			double area = PdVector.area(	refCoord[cells[i].m_data[0]], 
												refCoord[cells[i].m_data[1]], 
												refCoord[cells[i].m_data[2]]);
			vec.copyArray(cellNormals[i]);
			vec.multScalar(area);
			for(int j = 0; j < 3; j++)
				volGrad[cells[i].m_data[j]].add(vec);
		}
	}
	
	/**
	 * 
	 * moves the Vertices.
	 * 
	 * @param aVert
	 */
	private void moveVertices(PdVector[] aVert) {
		double stepwidth = m_stepwidth;
		if(m_bUseMassMatrix) {
			stepwidth *= 3. * m_geom.getArea() / ((PgPointSet)m_geom).getNumVertices();
		}
		PdVector[] refCoord = ((PgPointSet)m_geom).getVertices();
		int numvert = ((PgPointSet)m_geom).getNumVertices();
		// tag 14 marks boundary vertices, tag 1 marks selected vertices
		if(!m_bkeepSelected) {
			if(!m_bkeepBoundary) {
				for(int i = 0; i < numvert; i++) {
					refCoord[i].blendBase(refCoord[i], stepwidth, aVert[i]);
				}
			} else {
				for(int i = 0; i < numvert; i++) {
					if(!((P_Vector)refCoord[i]).hasTag(14)) {
						refCoord[i].blendBase(refCoord[i], stepwidth, aVert[i]);
					}
				}
			}
		} else {
			if(!m_bkeepBoundary) {
				for(int i = 0; i < numvert; i++) {
					if(!((P_Vector)refCoord[i]).hasTag(1)) {
						refCoord[i].blendBase(refCoord[i], stepwidth, aVert[i]);
					}
				}
			} else {
				for(int i = 0; i < numvert; i++) {
					if(	!((P_Vector)refCoord[i]).hasTag(1) && 
						!((P_Vector)refCoord[i]).hasTag(14)) {
						refCoord[i].blendBase(refCoord[i], stepwidth, aVert[i]);
					}
				}
			}
		}
	}
	
	/**
	* Sets the method to smoothen the triangulation.
	* @param method Method to smoothen: one of METHOD_ANISOTROPIC or
	* METHOD_ANSIO_PRECRIBED.
	*/
	public void setMethod( int method ) {
		if (method < 0 || method > 1) {
			PsDebug.warning("Cannot set Method. Method "+method+" is unknown.");
		}
		this.m_method = method;
	}

	/**
	* Returns the method for smoothing the triangulation.
	* @return Method: METHOD_ANISOTROPIC or METHOD_ANSIO_PRECRIBED.
	*/
	public int getMethod() {
		return m_method;
	}

	/**
	* Sets the value of the feature detection parameter.
	* @param feature feature detection value.
	*/
	public void setFeatureDetect( double feature ) {
		m_featureDetect.setValue( feature );
	}

	/**
	* Returns the value of the feature detection parameter.
	* @return feature detection value.
	*/
	public double getFeatureDetect() {
		return m_featureDetect.getValue();
	}

	/**
	* Has no effect, the implicit flag is not changed.
	*/
	public void useImplicit( boolean bImpl ) {
	}

	/**
	* Returns whether a filter based step (real) or an implicit step (l_S)
	* is to be performed.
	* @return  flag
	*/
	public boolean isUsingImplicit() {
		return m_bImplicit;
	}

	/**
	* Sets the value for the step width for the smoothming method.
	* @param stepwidth double value within range.
	*/
	public void setStepWidth( double stepwidth ) {
		this.m_stepwidth = stepwidth;
	}

	/**
	* Returns the value for the step width for the fairing method.
	* @return double value within range.
	*/
	public double getStepWidth() {
		return m_stepwidth;
	}

	/**
	* Sets the maximum of smoothing loops.
	* @param maxNumLoops int value within range.
	*/
	public void setMaxNumLoops( int maxNumLoops ) {
		this.m_maxNumLoops = maxNumLoops;
	}

	/**
	* Returns the maximum of smoothing loops.
	* @return  int value within range.
	*/
	public int getMaxNumLoops() {
		return m_maxNumLoops;
	}

	/**
	* Sets the property for keeping the boundary elements fixed or free.
	* @param bkeepBoundary boolean.
	*/
	public void setKeepBoundary( boolean bkeepBoundary ) {
		this.m_bkeepBoundary = bkeepBoundary;
	}

	/**
	* Returns the property for keeping the boundary elements fixed or free.
	* @return boolean property.
	*/
	public boolean getKeepBoundary() {
		return m_bkeepBoundary;
	}

	/**
	* Sets the property for keeping the selected elements fixed or free.
	* @param bkeepSelected boolean.
	*/
	public void setKeepSelected( boolean bkeepSelected ) {
		this.m_bkeepSelected = bkeepSelected;
	}

	/**
	* Returns the property for keeping the selected elements fixed or free.
	* @return boolean property.
	*/
	public boolean getKeepSelected() {
		return m_bkeepSelected;
	}

	/**
	* Show movement by showing the gradient field of the functional.
	*/
	protected void showGradient() {
		m_vf = ((PgPointSet)m_geom).getVectorField(PsConfig.getMessage(45069));
		if( m_vf == null ) {
			m_vf = new PgVectorField( 3 );
			((PsObject)m_vf).setName(PsConfig.getMessage(45069));
			((PgPointSet)m_geom).addVectorField(m_vf);
		}	
		m_vf.setGeometry(m_geom);
		int numVerts = ((PgPointSet)m_geom).getNumVertices();
		PdVector[] vectors = m_vf.getVectors();
		boolean bprescRecompute	= this.m_bprescRecompute;
		this.m_bprescRecompute = true;
		computeGradient();
		this.m_bprescRecompute = bprescRecompute;
		PdVector[] refCoord = ((PgPointSet)m_geom).getVertices();
		double stepwidth = 1.0;
		if(m_bUseMassMatrix) {
			stepwidth = 3. * m_geom.getArea() / ((PgPointSet)m_geom).getNumVertices();
		}
		for(int i = 0; i < numVerts; i++) {
			if(			(m_bkeepSelected	&&  ((P_Vector)refCoord[i]).hasTag(1)		)
					||	(m_bkeepBoundary	&&  ((P_Vector)refCoord[i]).hasTag(14)	)	) 
				vectors[i].setConstant(0.);
			else {
				for(int k = 0; k < 3; k++)
					vectors[i].m_data[k] = - stepwidth * anisoAreaGrad[i].m_data[k];
			}
		}
	}

	/**
	* Show no movement by removing vector field of functional.
	*/
	protected void showNone() {
		((PgPointSet)m_geom).removeVectorField(m_vf);
		m_vf = null;
	}

	/**
	* Compute gradient (can also be used by other methods to compute a vector field of forces)
	*/
	private PdVector[] computeGradient() {
		if(m_method == METHOD_ANISOTROPIC)
			anisoAreaGrad();
		else {
			if(!m_bprescRecompute && aVolGrad != null)
				anisoAreaGrad();
			else {
				aVolGrad();
				computeHE();
				smoothHE();
			}

			int numVerts = ((PgPointSet)m_geom).getNumVertices();
			int dim = ((PgGeometry)m_geom).getDimOfVertices();
			for(int i = 0; i < numVerts; i++)
				for(int k = 0; k < dim; k++)
					anisoAreaGrad[i].m_data[k] += m_mean.m_data[i] * aVolGrad[i].m_data[k];
		}
		if(btest) {
			volGradient();
			int numVerts = ((PgPointSet)m_geom).getNumVertices();
			for(int i = 0; i < numVerts; i++)
				PsDebug.message(i + " volgrad: " + (3 * anisoAreaGrad[i].length() / volGrad[i].length()));
		}
		if(m_bUseMassMatrix) {
			if(m_massMatrix == null)
				m_massMatrix = new PnMassMatrix(m_geom, m_bUseLumpedMass);
			else {
				m_massMatrix.useLumpedMass(m_bUseLumpedMass);
				m_massMatrix.init();
			}
			m_massMatrix.multInvMassMatrix(anisoAreaGrad);
		}
		if(btest) {
			int numVerts = ((PgPointSet)m_geom).getNumVertices();
			for(int i = 0; i < numVerts; i++)
				PsDebug.message(i + " : " + anisoAreaGrad[i].length());
		}
		return anisoAreaGrad;
	}
	
	/**
	* Performs one smoothing step.
	*/
	public void smoothingStep(){
		if(m_bImplicit)
			smoothImplicit();
		else {
			moveVertices(computeGradient());
		}
		if(m_bUpdateElementNormals) m_geom.makeElementNormals();
		if(m_bUpdateVertexNormals) m_geom.makeVertexNormals(); 
	}
	
	private void aVolGrad() {
		if(m_geom == null) {
			PsDebug.warning("gemetry is null.");
			return;
		}
		int numVerts = ((PgPointSet)m_geom).getNumVertices();
		if(aVolGrad == null || aVolGrad.length < numVerts)
			aVolGrad = PdVector.realloc(null, numVerts, 3);
		PdVector[] refCoord = ((PgPointSet)m_geom).getVertices();
		int numCells = m_geom.getNumElements();
		PiVector[] cells = m_geom.getElements();
		PdVector vec = new PdVector(3);
		anisoAreaGrad();
		volGradient();
		detectEdges();
		for(int i = 0; i < numVerts; i++)
			aVolGrad[i].setConstant(0.);			
		double[] angles = new double[3];
		for(int i = 0; i < numCells; i++) {
			PdVector.angle(angles, refCoord[cells[i].m_data[0]], 
									refCoord[cells[i].m_data[1]], 
									refCoord[cells[i].m_data[2]]);
			for(int j = 0; j < 3; j++) {
				if(onEdge[cells[i].m_data[j]]) {
					vec.copyArray(anisoAreaGrad[cells[i].m_data[(j + 1) % 3]]);
					vec.multScalar(angles[j]);
					aVolGrad[cells[i].m_data[j]].add(vec);
					vec.copyArray(anisoAreaGrad[cells[i].m_data[(j + 2) % 3]]);
					vec.multScalar(angles[j]);
					aVolGrad[cells[i].m_data[j]].add(vec);
				}
			}
		}
		double s = 1;
		for(int i = 0; i < numVerts; i++) {
			if(onEdge[i]) {
				aVolGrad[i].normalize();
				vec.copyArray(anisoAreaGrad[i]);
				vec.setLength(s);
				aVolGrad[i].add(vec);
				aVolGrad[i].normalize();
				if(PdVector.dot(volGrad[i], aVolGrad[i]) < 0)
					aVolGrad[i].multScalar(-1);
			} else
				aVolGrad[i].copyArray(volGrad[i]);
		}
		m_geom.makeElementNormals();		
		PdVector[] cellNormals = m_geom.getElementNormals();
		double[] cellArea = new double[numVerts];
		for(int i = 0; i < numCells; i++) {
			double area = PdVector.area(	refCoord[cells[i].m_data[0]], 
												refCoord[cells[i].m_data[1]], 
												refCoord[cells[i].m_data[2]]);
			vec.copyArray(cellNormals[i]);
			vec.multScalar(area);
			for(int j = 0; j < 3; j++) {
				if(onEdge[cells[i].m_data[j]]) {
					cellArea[cells[i].m_data[j]] += area * Math.abs(PdVector.dot(aVolGrad[cells[i].m_data[j]], cellNormals[i]));
				}
			}
		}
		for(int i = 0; i < numVerts; i++) {
			if(onEdge[i])
				aVolGrad[i].multScalar(cellArea[i]);
		}
	}

	
	
	private void computeHE() {
		if(m_geom == null) {
			PsDebug.warning("gemetry is null.");
			return;
		}
		int numVerts = ((PgPointSet)m_geom).getNumVertices();
		if(m_mean == null || m_mean.getSize() < numVerts)
			m_mean = new PdVector(numVerts);
		for(int i = 0; i < numVerts; i++) {
			double len;
			if(PdVector.dot(volGrad[i], anisoAreaGrad[i]) < 0)
				m_mean.m_data[i] = anisoAreaGrad[i].length();
			else
				m_mean.m_data[i] = - anisoAreaGrad[i].length();
			if((len = aVolGrad[i].length()) > 1e-10)
				m_mean.m_data[i] /= len;
		}
	}
	
	protected void detectEdges() {
		int numVerts = ((PgPointSet)m_geom).getNumVertices();
		if(onEdge == null || onEdge.length < numVerts)
			onEdge = new boolean[numVerts];
		for(int i = 0; i < numVerts; i++)
			onEdge[i] = false;
		int numCells = m_geom.getNumElements();
		PiVector[] cells = m_geom.getElements();
		PdVector[] refCoord = ((PgPointSet)m_geom).getVertices();
		PiVector[] neighs = m_geom.getNeighbours();
		PdVector vec = new PdVector(3);
		PdVector vec2 = new PdVector(3);
		PdVector y = new PdVector(3);
		PdVector vec3 = new PdVector(3);
		m_geom.makeElementNormals();		
		PdVector[] cellNormals = m_geom.getElementNormals();
		double featureVal = m_featureDetect.getValue();
		for(int i = 0; i < numCells; i++) {
			for(int j = 0; j < 3; j++) {
				if(neighs[i].m_data[j] >= i) {
					vec3.sub(refCoord[cells[i].m_data[(j + 2) % 3]],
								refCoord[cells[i].m_data[(j + 1) % 3]]);
					vec.cross(cellNormals[i], vec3);
					vec3.multScalar(-1);
					vec2.cross(cellNormals[neighs[i].m_data[j]], vec3);
					y.add(vec, vec2);
					if(y.length() > featureVal) {
						onEdge[cells[i].m_data[(j + 1) % 3]] = true;
						onEdge[cells[i].m_data[(j + 2) % 3]] = true;
					}

				}
			}
		}
	}
	
	protected void updateColors() {
		int numVerts = ((PgPointSet)m_geom).getNumVertices();
		PdVector[] refCoord = ((PgPointSet)m_geom).getVertices();
		int numCells = m_geom.getNumElements();
		PiVector[] cells = m_geom.getElements();
		PiVector[] neighs = m_geom.getNeighbours();
		int dim = ((PgGeometry)m_geom).getDimOfVertices();
		PdVector vec = new PdVector(dim);
		double[] angles = new double[3];
		double detectVal;
		if(m_useScaleColor)
			detectVal = m_scaleColor;
		else 
			detectVal= m_featureDetect.getValue();
		double[] angles2 = new double[3];
		double[] maxs = new double[numVerts];
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		for(int i = 0; i < numCells; i++) {
			PiVector cell = cells[i];
			PuVectorGeom.ctg(angles, refCoord[cell.m_data[0]], refCoord[cell.m_data[1]], refCoord[cell.m_data[2]]);
			for(int j = 0; j < 3; j++) {
				if(neighs[i].m_data[j] >= i) {
					PiVector cell2 = cells[neighs[i].m_data[j]];
					PuVectorGeom.ctg(angles2, refCoord[cell2.m_data[0]], refCoord[cell2.m_data[1]], refCoord[cell2.m_data[2]]);
					int indnei = m_geom.getOppVertexLocInd(i, j);
					int opp = cell.m_data[j];
					int left = cell.m_data[(j + 1) % 3];
					int right = cell.m_data[(j + 2) % 3];
					int opp2 = cell2.m_data[indnei];
					int left2 = cell2.m_data[(indnei + 1) % 3];
					int right2 = cell2.m_data[(indnei + 2) % 3];
					for(int k = 0; k < dim; k++)
						vec.m_data[k] = 1.0 / 2.0 *	(
										angles[(j + 1) % 3] * (refCoord[right].m_data[k] 
																	- refCoord[opp].m_data[k]		)
									+	angles[(j + 2) % 3] * (refCoord[left].m_data[k]
																	- refCoord[opp].m_data[k]		)
									+	angles2[(indnei + 1) % 3] * (refCoord[right2].m_data[k] 
																			- refCoord[opp2].m_data[k]		)
									+	angles2[(indnei + 2) % 3] * (refCoord[left2].m_data[k]
																			- refCoord[opp2].m_data[k]		)
										);
					double val = vec.length();
					if(m_methodDetect == 1) {
						double edgeLen = 	((PdVector)(PdVector.subNew( refCoord[cell.m_data[(j + 1) % 3 ]],
													refCoord[cell.m_data[(j + 2) % 3]]))).length();
						if(edgeLen > 1e-10)
							val /= edgeLen;
					}
					if(val > detectVal) {
						if(!m_bStepFunc)
							vec.multScalar(detectVal * detectVal / (	detectVal * detectVal
																			+	10. * (val - detectVal) * (val - detectVal)	)	);
					}
					if(maxs[left] < val)
						maxs[left] = val;
					if(maxs[right] < val)
						maxs[right] = val;
					if(max < val)
						max = val;
					if(min > val)
						min = val;
				}
			}
		}
		if(m_bUseRedGreen) {
			for(int i = 0; i < numVerts; i++) {
				if(maxs[i] > detectVal)
					((PgPointSet)m_geom).setVertexColor(i, Color.red);
				else
					((PgPointSet)m_geom).setVertexColor(i, Color.green);
			}
		} else {
			for(int i = 0; i < numVerts; i++) {
				((PgPointSet)m_geom).setVertexColor(i, colorMap(maxs[i] / detectVal));
			}
		}
		if(m_bMarkFeatures) {
			for(int i = 0; i < numVerts; i++) { 
				if(maxs[i] > detectVal)
					((P_Vector)(refCoord[i])).setTag(1);
				else
					((P_Vector)(refCoord[i])).clearTag(1);
			}
		}
		
		if(m_bkeepBoundary) {
			for(int i = 0; i < numVerts; i++) {
				if(((P_Vector)(refCoord[i])).hasTag(14))
						((PgPointSet)m_geom).setVertexColor(i, Color.red);				
			}
		}
	}
	
	
	protected void smoothHE() {
		// restriction : only interior vertices are allowed to vary.
		// step 0 : collect all interior vertices and compute edge valences.
		// step 1 : smooth for all interior vertices not on a feature edge.
		// step 2 : smooth for all interior vertices on a feature edge.
		int numVerts = ((PgPointSet)m_geom).getNumVertices();
		int numCells = m_geom.getNumElements();
		PiVector[] cells = m_geom.getElements();
		PdVector[] refCoord = ((PgPointSet)m_geom).getVertices();
		PiVector[] neighs = m_geom.getNeighbours();
		if(m_mean == null || m_mean.getSize() < numVerts)
			computeHE();
		PdVector work = new PdVector(numVerts);
		double stepwidth = m_prescStepWidth;
		int steps = m_prescSteps;
		int i = 0, k = 0;
		int[][] nei = new int[numVerts][];
		int edgeInts = 0, edgeBdr = 0;
		int[] valence = new int[numVerts];
		for(i = 0; i < numVerts; i++)
			valence[i] = 0;
		for(i = 0; i < numCells; i++) {
			for(int j = 0; j < 3; j++) {			
				if(neighs[i].m_data[j] >= i) {
					int v = cells[i].m_data[(j + 1) % 3];
					int w = cells[i].m_data[(j + 2) % 3];
			
					if(!((P_Vector)(refCoord[v])).hasTag(14)) {
						if(onEdge[v]) {
							if(!((P_Vector)(refCoord[w])).hasTag(14)) {
								if(onEdge[w]) {
									valence[v]++;
									valence[w]++;	
								}
							}
						} else {
							if(!((P_Vector)(refCoord[w])).hasTag(14)) {
								if(!onEdge[w]) {
									valence[v]++;
									valence[w]++;
								}
							}
						}
					}
				}
			}
		}
		for(i = 0; i < numVerts; i++) {
			if(!((P_Vector)(refCoord[i])).hasTag(14)) {
				if(onEdge[i])
					edgeInts++;			
				else 
					edgeBdr++;
			}
		}
		int[] edgeInds		= new int[edgeInts];
		int[] edgeBdrInds	= new int[edgeBdr];
		int edgeIndsIndex	= 0;
		int edgeBdrInsIndex	= 0;
		
  		
		for(i = 0; i < numVerts; i++) {
			if(!((P_Vector)(refCoord[i])).hasTag(14)) {
				if(onEdge[i]) {
					edgeInds[edgeIndsIndex] = i;
					edgeIndsIndex++;
				} else {
					edgeBdrInds[edgeBdrInsIndex] = i;
					edgeBdrInsIndex++;
				}
			}
		}
		for(i = 0; i < numVerts; i++) {
			nei[i] = new int[valence[i]];
			valence[i] = 0;
		}
		for(i = 0; i < numCells; i++) {
			for(int j = 0; j < 3; j++) {			
				if(neighs[i].m_data[j] >= i) {
					int v = cells[i].m_data[(j + 1) % 3];
					int w = cells[i].m_data[(j + 2) % 3];
			
					if(!((P_Vector)(refCoord[v])).hasTag(14)) {
						if(onEdge[v]) {
							if(!((P_Vector)(refCoord[w])).hasTag(14)) {
								if(onEdge[w]) {
									nei[v][valence[v]] = w;
									valence[v]++;
									nei[w][valence[w]] = v;
									valence[w]++;								}
							}
						} else {
							if(!((P_Vector)(refCoord[w])).hasTag(14)) {
								if(!onEdge[w]) {
									nei[v][valence[v]] = w;
									valence[v]++;
									nei[w][valence[w]] = v;
									valence[w]++;
								}
							}
						}
					}
				}
			}
		}
		int[] list = edgeBdrInds;
		int[] list2 = edgeInds;
		
		for(int step = 0; step < steps; step++) {
			work.setConstant(0.);
			for(int l = 0; l < list.length; l++) {
				i = list[l];
				for(k = 0; k < valence[i]; k++)
					work.m_data[i] += m_mean.m_data[nei[i][k]];
				if(valence[i] > 1)
					work.m_data[i] /= valence[i];
				else if(valence[i] < 1)
					continue;
				work.m_data[i] -= m_mean.m_data[i];
			}
			for(int l = 0; l < list.length; l++) {
				i = list[l];
				m_mean.m_data[i] += stepwidth * work.m_data[i];
			}
		}
		for(int step = 0; step < steps; step++) {
			work.setConstant(0.);
			for(int l = 0; l < list2.length; l++) {
				i = list2[l];
				for(k = 0; k < valence[i]; k++)
					work.m_data[i] += m_mean.m_data[nei[i][k]];
				if(valence[i] > 1)
					work.m_data[i] /= valence[i];
				else if(valence[i] < 1)
					continue;
				work.m_data[i] -= m_mean.m_data[i];
			}
			for(int l = 0; l < list2.length; l++) {
				i = list2[l];
				m_mean.m_data[i] += stepwidth * work.m_data[i];
			}
		}	
	}
	
	/**
	* Returns the output color specified by the color intensity value cT.
	* @param cT double Color intensity (should range from 0 to 1).
	* @return Color
	*/
	public static Color colorMapGray( double cT) {
		if( cT<0. )  cT =0.;
		if( cT>1.0 ) cT=1.;
		return new Color( (float)cT, (float)cT, (float)cT);
	}

	/**
	* Returns the output color specified by the color intensity value cT.
	* The color map goes from white over violet, blue, cyan and green
	* to yellow and red.
	* @param cT double Color intensity (should range from 0 to 1).
	* @return Color
	*/
	
	public static Color colorMap( double cT) {
		if( cT<0. )  cT =0.;
		if( cT>1.0 ) cT=1.;
		float hue;
		float sat;
		if(cT > 0.2) {
			sat = 1.0f;
			hue = (float)(0.75 - (cT - 0.2));
			if(hue < 0.)
				hue += 1.;
		} else {
			hue = 0.75f;
			cT *= 5;
			sat = (float)(cT * cT * cT);
		}	
		return Color.getHSBColor(hue, sat, 1);
	}
	
	protected void adjustSlider() {
		int numCells = m_geom.getNumElements();
		PiVector[] cells = m_geom.getElements();
		PdVector[] refCoord = ((PgPointSet)m_geom).getVertices();
		PiVector[] neighs = m_geom.getNeighbours();
		PdVector vec = new PdVector(3);
		PdVector vec2 = new PdVector(3);
		PdVector y = new PdVector(3);
		PdVector vec3 = new PdVector(3);
		m_geom.makeElementNormals();		
		PdVector[] cellNormals = m_geom.getElementNormals();
		double len = 0;
		int numLen = 0;
		
		
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		double val;
		for(int i = 0; i < numCells; i++) {
			for(int j = 0; j < 3; j++) {
				if(neighs[i].m_data[j] >= i) {
					vec3.sub(refCoord[cells[i].m_data[(j + 2) % 3]],
								refCoord[cells[i].m_data[(j + 1) % 3]]);
					len += vec3.length();
					numLen++;
					vec.cross(cellNormals[i], vec3);
					vec3.multScalar(-1);
					vec2.cross(cellNormals[neighs[i].m_data[j]], vec3);
					y.add(vec, vec2);
					val = y.length() / 2.;
					if(min > val)
						min = val;
					if(max < val)
						max = val;
				}
			}
		}
		len /= numLen;
		max = max * 2.;
		min = min / 2.;
		m_featureDetect.setBounds(min, max, (max - min) / 100, (max - min) / 10);
		m_featureDetect.setValue(len * 0.5);
		((PsObject)m_featureDetect).update(m_featureDetect);
	}

	/**
	* Scales the geometry about its center of gravity until its volume
	* is within eps of the wanted volume or maxIter iterations are done.
	* @return true if the loop ended before maxIter iterations.
	*/
	public static boolean scaleGeomByVolume(PgElementSet geom
												, double wantedVolume
												, double eps
												, int maxIter) {
		PdVector center = ((PgPointSet)geom).getCenterOfGravity();
		double  vol = geom.getVolume();
		int numVerts = ((PgPointSet)geom).getNumVertices();
		PdVector[] refCoord = ((PgPointSet)geom).getVertices();
		PdVector vec = new PdVector(3);
		double factor = 1e-2;
		int iter = 0;
		while( Math.abs(vol - wantedVolume) > eps && iter < maxIter) {
			for(int i = 0; i < numVerts; i++) {
				vec.sub(refCoord[i], center);
				vec.multScalar(vol < wantedVolume ? factor : -factor);
				refCoord[i].add(vec);	
			}
			vol = geom.getVolume();
			iter++;
		}
		return iter != maxIter;
	}


	// Implicit methods
	// ----------------

	/**
	 * Initialization for implicit smoothing steps
	 */
	private void initImplicit() {
		int numVert = ((PgPointSet)m_geom).getNumVertices();
		if (m_Coord == null) {
			m_Coord = new PdVector(3 *  numVert);
		} else {
			if (m_Coord.getSize() != 3 * numVert) {
				m_Coord.setSize(3 * numVert);
			}
		}
		if (m_newCoord == null) {
			m_newCoord = new PdVector(3 * numVert);
		} else {
			if (m_newCoord.getSize() != 3 * numVert) {
				m_newCoord.setSize(3 * numVert);
			}
		}
		if (m_A == null) {
			m_A = new PnStiffAniso(m_geom);
		} else {
			if (((PnSparseMatrix)m_A).getNumRows() != numVert) {
				m_A = new PnStiffAniso(m_geom);
			}
		}
		if (m_preconditioner == null) {
			m_preconditioner = new PnPreconditionerJacobi(m_A);
		}
		if (m_solver == null) {
			m_solver = new PnBiconjugateGradient();
			m_solver.setDimension(3);
			m_solver.setPreconditioner(m_preconditioner);
		}
		if(m_bUseMassMatrix) {
			if (m_massMatrix == null) {
				m_massMatrix = new PnMassMatrix(m_geom, m_bUseLumpedMass);
			} else {
				if (((PnSparseMatrix)m_massMatrix).getNumRows() != numVert) {
					m_massMatrix = new PnMassMatrix(m_geom, m_bUseLumpedMass);
				}
			}
		}
	}
		
	/**
	 * Do one smoothing step by solving an implicit equation
	 */
	protected void smoothImplicit() {
		initImplicit();
		int nsize = ((PgPointSet)m_geom).getNumVertices();
		PdVector[] v = ((PgPointSet)m_geom).getVertices();

		if(m_bUseMassMatrix) {
			if(m_bUseLumpedMass == m_massMatrix.isUsingLumpedMass())
				m_massMatrix.init();
			else
				m_massMatrix.useLumpedMass(m_bUseLumpedMass);
			for (int i = 0; i < 3; i++) {
				for (int k = 0; k < nsize; k++) {
					m_newCoord.m_data[3 * k + i] = v[k].m_data[i];
				}
			}
			m_Coord = PnSparseMatrix.rightMultVector(m_massMatrix, m_newCoord, m_Coord, 3);
		} else {
			for (int i = 0; i < nsize; i++) {
				for (int k = 0; k < 3; k++) {
					m_Coord.m_data[3 * i + k] = v[i].m_data[k];
				}
			}
		}
		
		m_A.setFeatureDetect(m_featureDetect.getValue());
		m_A.useStepFunction(m_bStepFunc);
		
		initImplicitEuler();
		double stepwidth = m_stepwidth;
		
		if(m_method == METHOD_ANSIO_PRECRIBED) {
			aVolGrad();
			computeHE();
			smoothHE();
			if(m_bUseMassMatrix)
				stepwidth *= 3. * m_geom.getArea() / ((PgPointSet)m_geom).getNumVertices();
		}
		
		m_newCoord.copyArray(m_Coord);
		m_preconditioner.setSparseMatrix(m_A);
		m_solver.solve(m_A, m_newCoord, m_Coord);
		m_solverErr = m_solver.getActualEstimatedError();
		m_solverIter = m_solver.getActualNumOfTakenIterations();

		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < nsize; k++) {
				if((!m_bkeepBoundary	||	!((P_Vector)v[k]).hasTag(14)	)
					&&		(!m_bkeepSelected	||	!((P_Vector)v[k]).hasTag(1)		)) {
					v[k].m_data[i] = m_newCoord.m_data[3 * k + i];
				}
			}
		}
		if(m_method == METHOD_ANSIO_PRECRIBED) {
			for(int i = 0; i < nsize; i++)
				aVolGrad[i].multScalar(m_mean.m_data[i]);
			if(m_bUseMassMatrix) 
				m_massMatrix.multInvMassMatrix(aVolGrad);
			for(int i = 0; i < nsize; i++)
				for(int k = 0; k < 3; k++)
					if(	(!m_bkeepBoundary	||	!((P_Vector)v[i]).hasTag(14)	)
						&&		(!m_bkeepSelected	||	!((P_Vector)v[i]).hasTag(1)		))
						v[i].m_data[k] += stepwidth * aVolGrad[i].m_data[k];
		}
	}

	/**
	 * sets member m_A implemented on the base of geometry
	*/
	protected void initImplicitEuler() {
		m_A.init(m_geom);
		double stepwidth = m_stepwidth;
		if(m_bUseMassMatrix)
			stepwidth *= 3. * m_geom.getArea() / ((PgPointSet)m_geom).getNumVertices();
		int nsize = ((PnSparseMatrix)m_A).getNumRows();
		for (int i = 0; i < nsize; i++) {
			for (int j = 0; j < ((PnSparseMatrix)m_A).getNumEntries(i); j++) {
				((PnSparseMatrix)m_A).getEntries(i).m_data[j] *= stepwidth;
			}
		}
		if(!m_bUseMassMatrix) {
			for (int i = 0; i < nsize; i++) {
				if (((PnSparseMatrix)m_A).getNumEntries(i) > 0) {			
					((PnSparseMatrix)m_A).getEntries(i).m_data[((PnSparseMatrix)m_A).getIndex(i,i)] += 1.;
				}
			}
		} else {
			int nsize2 = ((PnSparseMatrix)m_massMatrix).getNumRows();
			for (int i = 0; i < nsize2; i++) {
				for (int j = 0; j < ((PnSparseMatrix)m_massMatrix).getNumEntries(i); j++) {
					if(((PnSparseMatrix)m_massMatrix).getColIndex(i, j) >= 0)
						((PnSparseMatrix)m_A).getEntries(i).m_data[((PnSparseMatrix)m_A).getIndex(i,((PnSparseMatrix)m_massMatrix).getColIndex(i, j))] += ((PnSparseMatrix)m_massMatrix).getEntries(i).m_data[j];
				}
			}
		}
	}
	
	/**
	* Determines if the method is called.
	* @return true: the method is called, false: the method is not called
	*/
	public boolean isRunning() {
		return m_bRunning;
	}

	/**
	* Determines if the method is stopped.
	* @return true: the method is stopped, false: the method is running
	*/
	public boolean isStopped() {
		return m_bStopped;
	}

	/**
	* Starts to call the method.
	*/
	public void start(){
		if (!m_bStopped || m_bRunning) {
			return;
		}
		m_currLoop	= 0;
		m_bRunning	= true;
		m_thread	= new Thread(this, "JavaView: Smooth Surface");
		m_thread.setPriority(	Thread.MIN_PRIORITY + 
								(Thread.MAX_PRIORITY - Thread.MIN_PRIORITY) / 2);
		m_thread.start();
	}

	/**
	* Stops the calling  of method.
	*/
	public void stop(){
		if (m_bRunning) {
			m_bRunning	= false;
			m_thread	= null;
			updatePanels(this);
		}
	}

	/**
	* This is the run method for a Thread
	*/
	public void run(){
		m_bStopped = false;
		while (m_thread != null && m_bRunning) {

			// Decide wether the recompute information is needed in Method 1 or not
			if (m_currLoop%m_prescRecompute == 0) {
				m_bprescRecompute = true;
			} else {
				m_bprescRecompute = false;
			}
			m_time				= -System.currentTimeMillis();
			smoothingStep();
			m_time				+= System.currentTimeMillis();
			m_currLoop			+= 1;
			if ((m_maxNumLoops-m_currLoop)%m_numOfStepBetweenUpdates == 0) {
				update(this);
				try {
					Thread.sleep( 50);
				} catch (InterruptedException e) {
					}
				if (viewer != null) {
					if (this.createImages || this.createModels) {
						if (imagenr < 10) {
							if (this.createImages) {
								viewer.export(type, imagename+".000"+imagenr+fileExt, width, height);
							}
							if (this.createModels) {
								viewer.export(modelType, imagename+".000"+imagenr+modelFileExt);
								if (createDispFile) {
									viewer.export(dispFileType, imagename+".000"+imagenr+".jvd");
								}
							}
						} else if (imagenr < 100) {
							if (this.createImages) {
								viewer.export(type, imagename+".00"+imagenr+fileExt, width, height);
							}
							if (this.createModels) {
								viewer.export(modelType, imagename+".00"+imagenr+modelFileExt);
								if (createDispFile) {
									viewer.export(dispFileType, imagename+".00"+imagenr+".jvd");
								}
							}
						} else if (imagenr < 1000) {
							if (this.createImages) {
								viewer.export(type, imagename+".0"+imagenr+fileExt, width, height);
							}
							if (this.createModels) {
								viewer.export(modelType, imagename+".0"+imagenr+modelFileExt);
								if (createDispFile) {
									viewer.export(dispFileType, imagename+".0"+imagenr+".jvd");
								}
							}
						} else {
							if (this.createImages) {
								viewer.export(type, imagename+"."+imagenr+fileExt, width, height);
							}
							if (this.createModels) {
								viewer.export(modelType, imagename+"."+imagenr+modelFileExt);
								if (createDispFile) {
									viewer.export(dispFileType, imagename+"."+imagenr+".jvd");
								}
							}
						}
						imagenr++;
					}
				}
			}
			if (m_currLoop>=m_maxNumLoops) this.stop();
		}
		m_bStopped = true;
		// calls the update method to change Panels for running or stopped.
		update(this);
	}

}
