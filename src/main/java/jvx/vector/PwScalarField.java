package jvx.vector;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

import jvx.geom.PwCurvature;
import jvx.numeric.PnMassMatrix;
import jvx.project.PjWorkshop;

/**
 * Workshop and interface to compute various real-valued functions defined on
 * a domain, especially curvature functions defined on a surface or a
 * 3-dimensional region.<br>
 * All of the scalar fields computed by this workshop are created as 1-fields, see {@link jv.geom.PgVectorField vector fields}
 * of dimension 1.<br>
 *
 * Computes a scalar field defined on the vertices of the specified geometry.<br>
 * The scalar field may be chopped to specified bounds. Chopping of the field and colorization of the given
 * geometry is computed on the specified fields in updateColor() and chopField().<br>
 *
 * @see jvx.geom.PwCurvature
 *
 * @see jvx.numeric.PnMassMatrix
 *
 * @see jvx.project.PjWorkshop
 *
 * @see jv.vecmath.P_Vector
 *
 * @see jv.geom.PgElementSet
 * @see jv.geom.PgPointSet
 * @see jv.geom.PgVectorField
 *
 * @see jv.number.PuDouble
 *
 * @see jv.vecmath.PdVector
 * @see jv.vecmath.PuMath
 *
 */
public class PwScalarField extends PjWorkshop {

/////////////////////////////////////////////////////////////////////////
//	FIELDS
/////////////////////////////////////////////////////////////////////////

  /**
	 * Names of the known scalar fields, scalar functions on surfaces.
	 */
	public final String[] m_scalarFieldName = {PsConfig.getMessage(45070),
                                             PsConfig.getMessage(45071),
                                             PsConfig.getMessage(45072),
                                             PsConfig.getMessage(true,45000,"t-Height"),
                                             PsConfig.getMessage(45073),
                                             PsConfig.getMessage(45074),
                                             PsConfig.getMessage(45075),
                                             PsConfig.getMessage(45076),
                                             PsConfig.getMessage(45075)+" ("
                                             +PsConfig.getMessage(true,45000,"Absolute Value")+")",
                                             PsConfig.getMessage(45076)+" ("
                                             +PsConfig.getMessage(true,45000,"Absolute Value")+")",
                                             PsConfig.getMessage(true,45000,"Difference of Principal Curvatures"),
                                             PsConfig.getMessage(true,45000,"Sqrt(k1^2+k2^2)"),
                                             PsConfig.getMessage(true,45000,"k1*k2"),
                                             PsConfig.getMessage(45077)
                                            };

  /* Name Constants for the known scalar fields.
   */
	/** X coordinate of a vertex of a geometry.*/
	public static final int SCALAR_X_HEIGHT          =  0;
	/** Y coordinate of a vertex of a geometry.*/
	public static final int SCALAR_Y_HEIGHT          =  1;
	/** Z coordinate of a vertex of a geometry.*/
	public static final int SCALAR_Z_HEIGHT          =  2;
	/** T coordinate of a vertex of a geometry.*/
	public static final int SCALAR_T_HEIGHT          =  3;
	/** Gaussian curvature of a geometry.*/
	public static final int SCALAR_GAUSS_CURVATURE   =  4;
	/** Mean curvature of a geometry.*/
	public static final int SCALAR_MEAN_CURVATURE    =  5;
	/** Max principal curvature of a geometry.*/
	public static final int SCALAR_MAX_PRINCIPAL     =  6;
	/** Min principal curvature of a geometry.*/
	public static final int SCALAR_MIN_PRINCIPAL     =  7;
	/** Max principal curvature in absolute values of a geometry.*/
	public static final int SCALAR_MAX_PRINCIPAL_ABS =  8;
	/** Min principal curvature in absolute values of a geometry.*/
	public static final int SCALAR_MIN_PRINCIPAL_ABS =  9;
	/** Diff principal curvature of a geometry.*/
	public static final int SCALAR_DIFF_PRINCIPAL    = 10;
	/** Total curvature of a geometry.*/
	public static final int SCALAR_TOTAL_CURVATURE   = 11;
	/** Gaussian curvature via principal curvatures of a geometry.*/
	public static final int SCALAR_GAUSS_VIA_PRINCIPAL=12;
   /** Imported scalar field, typically by opening ASCII with scalar entries.*/
	public static final int SCALAR_IMPORTED_FUNCTION =13;
  /** Number of known scalar fields.*/
	protected static final int m_numScalarTypes=14;
  /** Extremalities, curvature extremalities.*/
	public static final int SCALAR_EXTREMALITY       =14;

	/** The point set to compute the scalar field has to belong to this point set equivalently to the specified geometry.*/
  protected PgElementSet m_geom;
  /** Computed scalar field on the specified domain.*/
  protected PgVectorField m_scalar;
  /** Default scalar identifier for the initialization of this workshop.*/
  protected int m_defScalarField;
  /** Scalar field to be computed.*/
  protected int m_scalarType;
  /** Basis type of the computed scalar field, either vertex or element based.*/
  protected int m_basisType;
  /** Shall the resulting gradient being computed?*/
	protected boolean m_bShowGradient;
  /** Gradient of the computed scalar field.*/
  protected PgVectorField m_gradient;
  /** Normal offset vector field of the scalar field.*/
  protected PgVectorField m_offsetVectorField;
  /** Shall the 3d vector field be computed onto the geometry?*/
	protected boolean m_bShowVectorField;
  /** If true, the curvatures are not divided by the vertex masses, i.e., integrated curvatures are used.*/
	protected boolean m_bUseTotalCurv;
  /** Shall the scalar field be chopped in values?*/
  protected boolean m_bChopField;
  /** Minimum scalar value for chopped field.*/
  protected PuDouble m_chopMin;
  /** Maximum scalar value for chopped field.*/
  protected PuDouble m_chopMax;
  /** Backup of field to chop without recomputing everything.*/
  protected PdVector  m_backupField;
  /** Backup of imported field if any.*/
  protected PdVector  m_backupOfImportedField;
  /** Imported function if any? Imported function typically by opening ASCII with scalar entries.*/
  protected boolean m_hasImportedFunction;
  /** Shall the field be colored immediately?*/
  protected boolean m_bShowColor;
	/** Shall the coloring interval be adjusted to the values of the scalar field?*/
	protected boolean m_bAdjustColoring;
	/** If true, nonlinear coloring is used, i.e., finer values have a finer color interpolation.*/
	protected boolean m_bNonLinColoring;
  /** Minimum value for the colorization of the field. */
  protected PuDouble m_colorMin;
  /** Maximum value for the colorization of the field. */
  protected PuDouble m_colorMax;
  /** Shall the color or only gray levels be used?*/
  protected  boolean   m_bUseGrayLevel;
  /** Shall the absolute value of the scalar field be used? */
  protected boolean m_bUseAbsValue;
  /** For the color interval, shall the interval be symmetric? */
  protected boolean m_bUseSymmetricInterval;
  /** Available scalar fields on the given geometry and basis type. */
  protected boolean[] m_bFieldAvailable;
	/** If true, outliers are ignored (if possible) when the coloring
	 * properties are adjusted.
	 */
	protected boolean m_bIgnoreOutliersWhenColoring;
	/** Coloring via color map shall be inverted. */
	protected boolean m_bInvertColor;

  /** stores the original name of an imported scalar field if it coincides
   * with the name of a known scalar field
   */
  private String m_backUpNameOfField=null;

  private static double[] m_ColorMapCurvatureIntervals  =   {0.05, 0.1, 0.2, 0.4, 0.45, 0.55, 0.85};

  private static double[] m_ColorMapLinearIntervals     =   {0.1,  0.2, 0.35, 0.5, 0.65, 0.8, 0.9};

  private static double[] m_ColorMapOldIntervals        =   {0.10, 0.15, 0.4,  0.5, 0.75, 0.82, 0.88};
  
/////////////////////////////////////////////////////////////////////////
//	CONSTRUCTOR
/////////////////////////////////////////////////////////////////////////

  /**
   * Constructs an interface and a workshop to compute scalar fields on a point set.
   * The interface consists of the fields
   * <li>- scalar type
   * <li>- edit lower bound value
   * <li>- edit upper bound value
   * <li>- show scalar field as color in 3D view
   * <li>- compute the gradient as an additional vector field of the point set
   */
  public PwScalarField() {
	  super(PsConfig.getMessage(54519));
    // set default parameter
    m_defScalarField=0;
    m_hasImportedFunction=false;
    // create new coloring and chopping intervals
	  m_chopMin			   = new  PuDouble (PsConfig.getMessage(54520),this);
	  m_chopMax			   = new  PuDouble (PsConfig.getMessage(54521),this);
    // now coloring sliders
    m_colorMax   = new PuDouble (PsConfig.getMessage(54522), this);
    m_colorMin   = new PuDouble (PsConfig.getMessage(54523), this);
    // availability of the scalar fields, set in init()
    m_bFieldAvailable= new boolean[m_numScalarTypes];
    // initialize
    if(getClass()==PwScalarField.class) init();
  }

  /**
	 * Initialize this scalar field workshop.
	 */
	public void init() {
    super.init();
    m_scalarType = m_defScalarField;
    m_basisType  = 0;
    m_bChopField = false;
    m_bUseTotalCurv = false;
    m_bShowGradient = false;
		m_bShowVectorField = false;
    m_bShowColor = true;
		m_bAdjustColoring = true;
 		m_bUseGrayLevel = false;
 		m_bUseAbsValue = false;
 		m_bNonLinColoring = false;
		m_bIgnoreOutliersWhenColoring = false;
    m_bUseSymmetricInterval = false;
		m_bInvertColor = false;

    m_chopMax.init();
    m_chopMin.init();
		m_chopMax.setEnabled(m_bChopField);
		m_chopMin.setEnabled(m_bChopField);
    m_colorMax.init();
    m_colorMin.init();
    // all fields are available until a geometry restricts them
    for (int i=0;i<m_numScalarTypes;i++) m_bFieldAvailable[i]=true;
    // if a scalar field is existing init it
    if (m_scalar!=null) {
			m_scalar.init();
			m_scalar.setType(m_basisType);
		}
	}

	/**
	 * Reset this scalar field workshop.
	 */
  @Override
  public void reset(){
	  super.reset();
		if (m_geom!=null && m_geomSave!=null) m_geom.copy(m_geomSave);
		setGeometry(m_geom);
	}

  /**
   * Receive a message from an updating object this scalar field
   * workshop depends on.
   * @param sender can be either the user interface or the geometry.
   * @return true if update was done properly.
   */
  @Override
  public boolean update(Object sender) {
    if (isUpdateSender()) return(true);
    if (sender==m_geom) {
      if (isModal()) return(true);
			setGeometry(m_geom);
      return(true);
    } else if (sender==this) {
			computeScalar(m_geom, m_scalarType);
			adjustChopSliders();
	  	m_chopMin.update(m_chopMin);
	  	m_chopMax.update(m_chopMax);
			if (m_bAdjustColoring) {
				adjustColorSliders();
				m_colorMax.update(m_colorMax);
	    	m_colorMin.update(m_colorMin);
			}
			updateGradient();
	  	if (m_bShowColor) updateColor();
			if (m_bChopField) chopField();
			updateGeometry();
			return(super.update(this));
    } else if (sender==m_chopMin || sender==m_chopMax) {
    	if (!m_bChopField) return(true); // no action necessary
      chopField();
      updateGradient();
      updateColor();

      m_bUpdateSender = true;
      m_scalar.update(m_scalar);
      m_bUpdateSender = false;
      updateGeometry();

      return(true);
    } else if (sender==m_colorMax || sender==m_colorMin) {
    	if (m_bUseSymmetricInterval) {
				if (sender==m_colorMax) {
    			m_colorMin.setValue(-m_colorMax.getValue());
					m_colorMin.updatePanels(m_colorMin);
				} else {
					m_colorMax.setValue(-m_colorMin.getValue());
					m_colorMax.updatePanels(m_colorMax);
				}
    	}
			updateColor();
      updateGeometry();
      return(true);
    } else if (sender==m_scalar && !m_bUpdateSender) {
			adjustChopSliders();
	  	m_chopMin.update(m_chopMin);
	  	m_chopMax.update(m_chopMax);
			if (m_bAdjustColoring) {
				adjustColorSliders();
				m_colorMax.update(m_colorMax);
	    	m_colorMin.update(m_colorMin);

    }
			updateGradient();
	  	if (m_bShowColor) updateColor();
			if (m_bChopField) chopField();
			updateGeometry();
      return(true);

    }
		return(super.update(sender));
  }

  /**
   * Update the point set.
   */
  private void updateGeometry() {
		m_bUpdateSender = true;
		m_geom.update(m_geom);
		m_bUpdateSender = false;
  }

  /**
   * Reset colors of the given geometry when the workshop is cancelled.
   */
  @Override
  public void cancel() {
    resetColors();
    super.cancel();
  }

	/**
	 * Set/reset using only gray levels.
	 * @param showOnlyGrayLevels: if true,  only gray levels are used.
	 */
	public void showOnlyGrayLevels(boolean showOnlyGrayLevels) {
		m_bUseGrayLevel = showOnlyGrayLevels;
	}

	/**
	 * Check if only gray levels are used.
	 * @return true  if only gray levels are used.
	 */
	public boolean isShowingOnlyGrayLevels(boolean showOnlyGrayLevels) {
		return m_bUseGrayLevel;
	}

  public void setColorMin(double min) {
		m_colorMin.setValue(min);
  }
  public double getColorMin() {
		return(m_colorMin.getValue());
  }

  public void setColorMax(double max) {
		m_colorMax.setValue(max);
  }
  public double getColorMax() {
		return(m_colorMax.getValue());
  }

	/**
	 * Receive the specified geometry, compute the scalar field and set the bounds for the
	 * chop and color sliders.
	 * @param geom PgElementSet: point set to manipulate the color of the elements/vertices.
	 */
  public void setGeometry(PgElementSet geom) {
  	super.setGeometry(geom);
    m_geom = geom;
    m_scalar = null;

    // if there is an imported scalar field on that geometry, use it as scalar field
    PgVectorField scalar = ((PgPointSet)m_geom).getSelectedVectorField();
    if (scalar!=null && scalar.getDimOfVectors()==1) {
      m_scalar = scalar;
      m_scalarType = SCALAR_IMPORTED_FUNCTION;
      m_hasImportedFunction=true;
      // check also that the name is unique to avoid user confusion in case of multiple scalars than keep it...
      boolean equalityFound=false;
      String strName=((PsObject)scalar).getName();
      for (int i=0;i<m_numScalarTypes;i++)
        if (strName.equals(m_scalarFieldName[i]))
        {
          equalityFound=true;
          m_backUpNameOfField= new String(strName);
          break;
          }
        if (!equalityFound)
        {
          // name the imported field after the field itself
          m_scalarFieldName[SCALAR_IMPORTED_FUNCTION] = strName;
          m_backUpNameOfField = null;
          }
      backupImportedField();
      } else {
        m_bFieldAvailable[SCALAR_IMPORTED_FUNCTION]=false;
        m_scalar = new PgVectorField(1);
        m_scalar.setType(m_basisType);
        m_scalar.setGeometry(m_geom);
        m_scalar.setVisible(false);
        ((PgPointSet)m_geom).addVectorField(m_scalar);
      }
      // check dimensions, coordinate heights need the corresponding coordinates
      if(m_geom.getDimOfVertices() < 4) m_bFieldAvailable[SCALAR_T_HEIGHT]=false;
      if(m_geom.getDimOfVertices() < 3) m_bFieldAvailable[SCALAR_Z_HEIGHT]=false;
      if(m_geom.getDimOfVertices() < 2) m_bFieldAvailable[SCALAR_Y_HEIGHT]=false;
      if (m_geom.getDimOfElements()!=3) m_bFieldAvailable[SCALAR_MEAN_CURVATURE]=false;
      computeScalar(m_geom, m_scalarType);
      adjustChopSliders();
			adjustColorSliders();
	  	m_chopMin.update(m_chopMin);
	  	m_chopMax.update(m_chopMax);
			m_colorMax.update(m_colorMax);
	    m_colorMin.update(m_colorMin);
      updateGeometry();
      m_scalar.addUpdateListener(this);
  	}
  /**
	 * Get the scalar field type.
	 */
  public int getScalarType() {
    return(m_scalarType);
  }
  /**
   * Set the scalar field type.
   */
  public void setScalarType(int type) {
    m_scalarType = type;
  }

  /**
	 * Enable adjustment of coloring values.
	 */
	public void setAdjustColoring(boolean adjust) {
		m_bAdjustColoring = adjust;
	}
	/**
	 * returns true if coloring parameters are adjusted
	 */
	public boolean getAdjustColoring() {
		return(m_bAdjustColoring);
	}

	/**
	 * Get the name of the scalar field defined by the specified index.
	 * @param index int: scalar field index.
	 * @return String: name of the scalar field index.
	 */
	public String getScalarName(int index) {
		return(m_scalarFieldName[index]);
	}

	/**
	 * Compute a scalar field of the specified type on the workshop's geometry.
	 * @return true if scalar field is successfully computed.
	 */
  public boolean computeScalar() {
 	   return(computeScalar((PgElementSet)getGeometry(), getScalarType()));
  }
	/**
	 * Compute a scalar field on the specified point set. The new computed
   * field is copied into the scalar basis m_scalar.
	 * @param geom PgElementSet: point set to manipulate the color of the elements/vertices.
	 * @param type int: scalar field type:
	 * SCALAR_X_HEIGHT, SCALAR_Y_HEIGHT, SCALAR_Z_HEIGHT, SCALAR_T_HEIGHT,
	 * SCALAR_GAUSS_CURVATURE, SCALAR_MEAN_CURVATURE.
	 * @return true if scalar field is successfully computed.
	 */
	public boolean computeScalar(PgElementSet geom, int type) {
		// check scalar field type
	  if (type < 0 || type >= m_numScalarTypes) {
			PsDebug.warning(new StringBuffer().append("scalar type out of bounds, type = ").append(type).toString());
			return(false);
  	} else {
			PdVector trans = null;
			if (type==SCALAR_X_HEIGHT || type==SCALAR_Y_HEIGHT
	    || type==SCALAR_Z_HEIGHT || type==SCALAR_T_HEIGHT)
        trans = new PdVector(geom.getDimOfVertices());
	    switch (type) {
	      case SCALAR_X_HEIGHT:             trans.setEntry(0, 1.); break;
  	    case SCALAR_Y_HEIGHT:             trans.setEntry(1, 1.); break;
  	    case SCALAR_Z_HEIGHT:             trans.setEntry(2, 1.); break;
  	    case SCALAR_T_HEIGHT:             trans.setEntry(3, 1.); break;
	  		case SCALAR_GAUSS_CURVATURE:
	      case SCALAR_MEAN_CURVATURE:
	      case SCALAR_MAX_PRINCIPAL:
	      case SCALAR_MIN_PRINCIPAL:
	      case SCALAR_MAX_PRINCIPAL_ABS:
	      case SCALAR_MIN_PRINCIPAL_ABS:
	      case SCALAR_DIFF_PRINCIPAL:
	      case SCALAR_TOTAL_CURVATURE:
	      case SCALAR_GAUSS_VIA_PRINCIPAL:
        case SCALAR_IMPORTED_FUNCTION:
        case SCALAR_EXTREMALITY:     break;
  	    default:                          return(false);
  		}

  	  int nv = geom.getNumVertices();
  	  PdVector[] sfield = m_scalar.getVectors();

			if (type == SCALAR_X_HEIGHT || type == SCALAR_Y_HEIGHT
				|| type == SCALAR_Z_HEIGHT || type == SCALAR_T_HEIGHT ) {
		    if (geom.getBounds()==null) {
          PsDebug.warning("missing bounding box");
          return(false);
        }
			  for (int j = 0; j < nv; j++) {
				  double h = PdVector.dot(trans, geom.getVertex(j));
				  sfield[j].m_data[0] = h;
			  }
			} else if (type == SCALAR_GAUSS_CURVATURE) {
				PdVector gauss = new PdVector(nv);
				PwCurvature.getGaussCurvature(geom, gauss);
				for (int j = 0; j < nv; j++)
					sfield[j].m_data[0] = gauss.m_data[j];
					// divide by vertex masses unless total curvature is requested
      		if (!m_bUseTotalCurv)
						PnMassMatrix.multInvMassMatrix(m_geom, m_scalar.getVectors(), true);
			} else if (type == SCALAR_MEAN_CURVATURE) {
				PdVector mean = new PdVector(nv);
				PwCurvature.getMeanCurvature(geom, mean);
				for (int j = 0; j < nv; j++)
					sfield[j].m_data[0] = mean.m_data[j]/2.;
					// divide by vertex masses unless total curvature is requested
      		if (!m_bUseTotalCurv)
						PnMassMatrix.multInvMassMatrix(m_geom, m_scalar.getVectors(), true);
			} else if (type == SCALAR_MAX_PRINCIPAL) {
				PdVector[] pcurvature = PdVector.realloc(null, 2, nv);
				PwCurvature.getPrincipalCurvatures(geom, pcurvature, (PdVector[][]) null);
				for (int j = 0; j < nv; j++) {
					sfield[j].m_data[0] = pcurvature[0].m_data[j];
				}
				if (!m_bUseTotalCurv)
					PnMassMatrix.multInvMassMatrix(m_geom, m_scalar.getVectors(), true);
			} else if (type == SCALAR_MIN_PRINCIPAL) {
				PdVector[] pcurvature = PdVector.realloc(null, 2, nv);
				PwCurvature.getPrincipalCurvatures(geom, pcurvature, (PdVector[][]) null);
				for (int j = 0; j < nv; j++) {
					sfield[j].m_data[0] = pcurvature[1].m_data[j];
				}
				if (!m_bUseTotalCurv)
					PnMassMatrix.multInvMassMatrix(m_geom, m_scalar.getVectors(), true);
			} else if (type == SCALAR_MAX_PRINCIPAL_ABS) {
				PdVector[] pcurvature = PdVector.realloc(null, 2, nv);
				PwCurvature.getPrincipalCurvatures(geom, pcurvature, (PdVector[][]) null);
				// select largest absolute value of both
				for (int j = 0; j < nv; j++) {
				  if (Math.abs(pcurvature[0].m_data[j]) >= Math.abs(pcurvature[1].m_data[j]) )
				  	sfield[j].m_data[0] = pcurvature[0].m_data[j];
				  else
				  	sfield[j].m_data[0] = pcurvature[1].m_data[j];
				}
      	if (!m_bUseTotalCurv)
					PnMassMatrix.multInvMassMatrix(m_geom, m_scalar.getVectors(), true);
			} else if (type == SCALAR_MIN_PRINCIPAL_ABS) {
				PdVector[] pcurvature = PdVector.realloc(null, 2, nv);
				PwCurvature.getPrincipalCurvatures(geom, pcurvature, (PdVector[][]) null);
				// select smallest absolute value of both
				for (int j = 0; j < nv; j++) {
	        if (Math.abs(pcurvature[0].m_data[j]) >= Math.abs(pcurvature[1].m_data[j]) )
				  	sfield[j].m_data[0] = pcurvature[1].m_data[j];
				  else
	          sfield[j].m_data[0] = pcurvature[0].m_data[j];
				}
      	if (!m_bUseTotalCurv)
					PnMassMatrix.multInvMassMatrix(m_geom, m_scalar.getVectors(), true);
			} else if (type == SCALAR_DIFF_PRINCIPAL) {
				PdVector[] pcurvature = PdVector.realloc(null, 2, nv);
				PwCurvature.getPrincipalCurvatures(geom, pcurvature, (PdVector[][]) null);
				for (int j = 0; j < nv; j++)
				  sfield[j].m_data[0] = Math.abs(Math.abs(pcurvature[0].m_data[j])
                                        -Math.abs(pcurvature[1].m_data[j]));
      	if (!m_bUseTotalCurv)
					PnMassMatrix.multInvMassMatrix(m_geom, m_scalar.getVectors(), true);
			} else if (type == SCALAR_TOTAL_CURVATURE) {
				PdVector[] pcurvature = PdVector.realloc(null, 2, nv);
				PwCurvature.getPrincipalCurvatures(geom, pcurvature, (PdVector[][]) null);
      	if (!m_bUseTotalCurv)
				{
				PnMassMatrix.multInvMassMatrix(m_geom, pcurvature[0], true);
				PnMassMatrix.multInvMassMatrix(m_geom, pcurvature[1], true);
				}
				for (int j = 0; j < nv; j++)
					sfield[j].m_data[0] = Math.sqrt(pcurvature[0].m_data[j]*pcurvature[0].m_data[j]
                                          +pcurvature[1].m_data[j]*pcurvature[1].m_data[j]);
      } else if (type == SCALAR_GAUSS_VIA_PRINCIPAL) {
				PdVector[] pcurvature = PdVector.realloc(null, 2, nv);
				PwCurvature.getPrincipalCurvatures(geom, pcurvature, (PdVector[][]) null);
      	if (!m_bUseTotalCurv)
					{
          PnMassMatrix.multInvMassMatrix(m_geom, pcurvature[0], true);
          PnMassMatrix.multInvMassMatrix(m_geom, pcurvature[1], true);
          }
        for (int j = 0; j < nv; j++)
        	sfield[j].m_data[0] = pcurvature[0].m_data[j]*pcurvature[1].m_data[j];

      } else if (type == SCALAR_IMPORTED_FUNCTION) {
      // restore the imported field from its backup
      if (m_backupOfImportedField!=null)
      restoreField(m_backupOfImportedField);
      }
      if ( type == SCALAR_IMPORTED_FUNCTION && m_backUpNameOfField!=null)
      ((PsObject)m_scalar).setName(m_backUpNameOfField);
      else
			((PsObject)m_scalar).setName(m_scalarFieldName[type]);
      backupField();
    }
    if (m_bUseAbsValue) computeAbsField();
		return(true);
	}

	/**
	 * Compute the componentwise absolute value of the vector field m_scalar.
	 */
	protected void computeAbsField() {
		int numVects = ((PgPointSet)m_geom).getNumVertices();
		PdVector[] vects = m_scalar.getVectors();
		for (int i = 0; i < numVects; i++) {
      if (vects[i].m_data[0]<0.0)
			vects[i].m_data[0] = -vects[i].m_data[0];
		}
	}

  /**
   * Colorize the specified point set according to the scalar field m_scalar.
   * Called upon recomputation, upon change of a slider and if the view shall
   * be updated.
   */
	protected void updateColor() {
		int numElements = m_scalar.getNumVectors();
		if (numElements<=0) return;
    PdVector vects[] = m_scalar.getVectors();
    double max = m_colorMax.getValue();
    double min = m_colorMin.getValue();
		double fac = 0.;
		if (max-min>1.e-10)
			fac = 1/(max-min);

		// basis type 0: scalar field is vertex based
		boolean scalarVertexBased = m_scalar.getBasedOn()==0;
		int i;
    if (m_bNonLinColoring) {
    for(i = 0; i < numElements; i++) {
      double colorParameter = fac*(vects[i].m_data[0]-min);
      if (colorParameter<1. && colorParameter>0.)
				colorParameter = 1.-(1.+Math.cos(Math.PI*colorParameter))/2.;
			if (m_bInvertColor) colorParameter = 1.-colorParameter;
      Color brush = m_bUseGrayLevel?colorMapGray(colorParameter):colorMapCurvature(colorParameter);
			if (scalarVertexBased)
				((PgPointSet)m_geom).setVertexColor(i, brush);
			else
				m_geom.setElementColor(i, brush);
    }
  	} else {
    	for(i = 0; i < numElements; i++) {
      	double colorParameter = fac*(vects[i].m_data[0]-min);
				if (m_bInvertColor) colorParameter = 1.-colorParameter;
	      Color brush =(m_bUseGrayLevel?colorMapGray(colorParameter):colorMap(colorParameter));
				if (scalarVertexBased)
					((PgPointSet)m_geom).setVertexColor(i, brush);
				else
					m_geom.setElementColor(i, brush);
    	}
  	}
  }

  /**
   * Reset the color display flags of the geometry to the saved values.
   */
	protected void resetColors() {
    if (m_geomSave==null || !(m_geomSave instanceof PgElementSet))
      return;
    PgElementSet gsave = (PgElementSet)m_geomSave;
		m_geom.showElementColors(gsave.isShowingElementColors());
		m_geom.showElementFromVertexColors(gsave.isShowingElementFromVertexColors());
		m_geom.showElementBackColor(gsave.isShowingElementBackColor());
  }

  /**
   * Compute the gradient of the current scalar field if requested and
   * set its visibility.
   */
  protected void updateGradient() {
  	if (m_bShowGradient) {
      m_gradient = computeGradient(m_gradient);
    	((PgPointSet)m_geom).addVectorField(m_gradient);
  	}
  	if (m_gradient!=null)
	 		m_gradient.setVisible(m_bShowGradient);
  }

  /**
   * Compute the normal offset vector field if requested and set its visibility.
   */
  protected void update3dVectorField() {
		if (m_bShowVectorField) {
			m_offsetVectorField = computer3dVectorField(m_offsetVectorField);
    	((PgPointSet)m_geom).addVectorField(m_offsetVectorField);
  	}
  	if (m_offsetVectorField!=null)
	 		m_offsetVectorField.setVisible(m_bShowVectorField);
  }

  /**
   *  Adjust the values used for the color-interval of the geometry.
   *  Sets the boundaries for the coloring and sets the slider positions to the maximum and minimum
   *  values for the coloring mapping.
   */
  protected void adjustColorSliders(){
    // initial colors
    double minValue;
    double maxValue;
    double range;
  	int numVectors= m_scalar.getNumVectors();
  	if (numVectors<1)
      return;
    PdVector vects[] = m_scalar.getVectors();
		if (m_bIgnoreOutliersWhenColoring) {
	    // compute initial colors for sliders, we use the 10% percentil
	    // i.e., 10% of the points are treated as outliers
	    int sortInd[] = new int[numVectors];
	    double sfield[] = scalarField2Array(m_scalar, null);
  		PuMath.heapsort(numVectors, sfield, sortInd);
	    int maxIndex=sortInd[numVectors-1-numVectors/10];
	    maxValue = vects[maxIndex].m_data[0];
			if (m_bUseAbsValue)
				minValue = 0.0;
			else {
		    int minIndex=sortInd[numVectors/10];
		    minValue = vects[minIndex].m_data[0];
	    }
			if (m_bUseSymmetricInterval && !m_bUseAbsValue) {
				if (maxValue<-minValue)
					maxValue=-minValue;
				else
					minValue=-maxValue;
	    }
	    range=maxValue-minValue;
		} else {
	    minValue=vects[0].m_data[0];
	    maxValue=minValue;
	    for(int i = 1; i < numVectors; i++) {
		    if (vects[i].m_data[0]<minValue)
			    minValue = vects[i].m_data[0];
		    else if (vects[i].m_data[0]>maxValue)
					maxValue = vects[i].m_data[0];
	    }
			if (m_bUseAbsValue)
				minValue = 0.0;

			if (m_bUseSymmetricInterval && !m_bUseAbsValue) {
				if (maxValue<-minValue)
					maxValue=-minValue;
				else
					minValue=-maxValue;
	    }

	    range=maxValue-minValue;
		}
		m_colorMin.setBounds(minValue-range, maxValue+range, range/33.0, range/3.0);
    m_colorMax.setBounds(minValue-range, maxValue+range, range/33.0, range/3.0);

    m_colorMax.setValue(maxValue);
    m_colorMin.setValue(minValue);
  }

  /**
   * Symmetrize the bounds and values of the color sliders.
   */
  protected void symmetrizeColorSliders(){
		if (m_bUseAbsValue) return;

		// just take the larger bounds of the two
		double max = m_colorMax.getMax();
		double min = m_colorMax.getMin();
		if (max<-min) {
			m_colorMin.setBounds(min, -min);
			m_colorMax.setBounds(min, -min);
		} else {
			m_colorMin.setBounds(-max, max);
			m_colorMax.setBounds(-max, max);
		}
		// also symmetrize values
		max = m_colorMax.getValue();
		min = m_colorMin.getValue();
		if (max<-min) {
			m_colorMax.setValue(-min);
		} else {
			m_colorMin.setValue(-max);
		}
  }

  /**
   * Adjust the values  used for the chop-interval of the geometry.
   * Sets the boundaries for the chop sliders and sets the slider positions to the maximum and minimum
   * values for the chop mapping.
   */
  protected void adjustChopSliders(){
    // initial colors
    PdVector vects[] = m_scalar.getVectors();
  	int numVectors = m_scalar.getNumVectors();
  	if (numVectors<1) return;

    // compute initial values for sliders, we use the 10% percentil
    int sortInd[] = new int[numVectors];
    double sfield[] = scalarField2Array(m_scalar, null);
  	PuMath.heapsort(numVectors, sfield, sortInd);

    int maxind=sortInd[numVectors-1-numVectors/10];
    int minind=sortInd[numVectors/10];
    double maxcol = vects[maxind].m_data[0];
		double mincol = 0.0;
		if (!m_bUseAbsValue)
			mincol = vects[minind].m_data[0];

    double range=maxcol-mincol;
    // slider bounds are the extreme values of the field
    double min;
    double max;

    max = vects[sortInd[numVectors-1]].m_data[0];

    if (m_bUseAbsValue)
	    min = 0.0;
    else
	    min = vects[sortInd[0]].m_data[0];


    m_chopMin.setBounds(min, max, range/100.0, range/10.0);
    m_chopMax.setBounds(min, max, range/100.0, range/10.0);

    if (m_bChopField) return;
    m_chopMax.setValue(maxcol);
    m_chopMin.setValue(mincol);
  }


  /**
   * Remember the scalar field on input.
   */
  protected void backupField() {
    PdVector vects[] = m_scalar.getVectors();
    int numVectors = m_scalar.getNumVectors();
    if (m_backupField == null)
			m_backupField = new PdVector(numVectors);
    else if (m_backupField.m_data.length < numVectors)
      m_backupField.setSize(numVectors);

    for(int i = 0; i < numVectors; i++)
      m_backupField.m_data[i] = vects[i].m_data[0];
  }

  /**
   * Remember the imported scalar field on input.
   * This function must be called upon assiging a new geometry!
   */
  protected void backupImportedField() {
    PdVector vects[] = m_scalar.getVectors();
    int numVectors = m_scalar.getNumVectors();
    if (m_backupOfImportedField == null) {
      m_backupOfImportedField = new PdVector(numVectors);
      } else if (m_backupOfImportedField.m_data.length < numVectors) {
        m_backupOfImportedField.setSize(numVectors);
        }
      for(int i = 0; i < numVectors; i++)
      m_backupOfImportedField.m_data[i] = vects[i].m_data[0];
    }

  /**
   * Copy the specified values into the scalar field.
   */
  protected void restoreField(PdVector backup) {
    PdVector vects[] = m_scalar.getVectors();
    int numVectors = m_scalar.getNumVectors();
    for(int i = 0; i < numVectors; i++)
		vects[i].m_data[0]=backup.m_data[i];
    }


  /**
   * Chops the function values of the geometry specified by the min/max entries of the PuDouble values.
   */
  protected void chopField() {
    int numVectors = m_scalar.getNumVectors();
    PdVector vects[] = m_scalar.getVectors();

    double minV = m_chopMin.getValue();
    double maxV = m_chopMax.getValue();
    for(int i = 0; i < numVectors; i++) {
      if (m_backupField.m_data[i]<minV)
        vects[i].m_data[0]=minV;
      else if (m_backupField.m_data[i]>maxV)
        vects[i].m_data[0]=maxV;
      else
        vects[i].m_data[0]=m_backupField.m_data[i];
    }
  }

	/**
	 * Compute the gradient of the current scalar field.
	 * @param grad PgVectorField: reused Gradient vector, if grad==null
	 * a vector is created in this method.
	 * @return gradient as a vector set on the point set.
	 */
	public PgVectorField computeGradient(PgVectorField grad) {
  	int dimSpace = m_geom.getDimOfVertices();
    // dimension of gradient is the same as for the coordinates
    if (grad==null) grad = new PgVectorField(dimSpace);
	  grad.setName(new StringBuffer().append(PsConfig.getMessage(45078))
                                   .append(" ")
                                   .append(m_scalarFieldName[m_scalarType])
                                   .toString());
    grad.computeGradient(m_geom, m_scalar.getVectors(), 0);

    ((PgPointSet)m_geom).addVectorField(grad);
	  return(grad);
  }


  /**=============================================================================================================
   * Copy array into scalar field within domain.
   *	Basis of scalar field will be vertices!
	*
   * @param domain PgPointSet: points set containing the domain for the new scalar field.
	 * @param values double[]: array for specifying the scalar field.
   * @param sfield PgVectorField: the field of the domain points. If it is null, a new scalar
   * field is created.
  */
  public static PgVectorField array2ScalarField(PgPointSet domain, double values[], PgVectorField sfield) {
    // Consistent input?
    if (domain==null) {
      PsDebug.warning("specified domain is null.");
      return(sfield);
    }
    int ll = domain.getNumVertices();
  	if (values==null || values.length != ll) {
      PsDebug.warning("length of array specifying a piecewise linear function, does not match with the number of vertices of the domain.");
      return(sfield);
    }
    // realloc the scalar field, assuming sfield might be null!
    if (sfield==null) sfield = new PgVectorField(1);
    // Basis type will be vertices.
    sfield.setBasedOn(0);
    if (domain!=sfield.getGeometry()) sfield.setGeometry(domain);
	  // Copy array into scalar field.
    PdVector vects[] = sfield.getVectors();
    for(int i = 0; i < ll; i++)
        vects[i].m_data[0]=values[i];
  return(sfield);
  }

  /**
	 * Return the values of a scalar field as an array of size scalarField.getNumVectors.
   * @param sField PgVectorField: scalar field being converted into a double array.
   * @param valueArray double[]: reused array, a new one is created if it is null or has the wrong length.
	 * @return double[]: values as the field's respresentation as a double array.
	 */
	public static double[] scalarField2Array(PgVectorField sField,double[] valueArray) {
  	// store basic field information
    if(sField==null) {
      PsDebug.warning("given scalar field is null.");
      return(valueArray);
  	}
		int numElements = sField.getNumVectors();
    if(valueArray == null || valueArray.length != numElements) {
			valueArray = new double[numElements];
    }

    // copy function values
    PdVector[] vects = sField.getVectors();
    for(int i = 0; i < numElements; i++)
	  	valueArray[i] = vects[i].m_data[0];

    return(valueArray);
  }

	/**
	 * Return a gray level Color interpolating from black to white.
	 * @return Color that is used for mapping to color.
	 */
  public static Color colorMapGray(double height) {
    if(height<0.)
      height=0.;
    if (height>1.)
      height=1.;
		float gray = (float)height;
		return(new Color(gray, gray, gray));
  }

	/**
	 * Return a Color from palette that is used for mapping according to
	 * the curvature values.
   * @param brightness double: value in the interval [0,1].
	 * @return Color that is used for mapping to color.
	 */
	private static final Color colorMapCurvature(double brightness) {
    if (brightness < 0.)
      brightness = 0.;
    if (brightness > 1.)
      brightness = 1.;

		float saturation, hue;

    // piecewise linear interpolation between the curvature intervals and the old intervals
		if (brightness < m_ColorMapCurvatureIntervals[0])
		  brightness = brightness/m_ColorMapCurvatureIntervals[0]*m_ColorMapOldIntervals[0];
		else {
  	  for(int i = 1; i < m_ColorMapOldIntervals.length; i++)
		    if(brightness < m_ColorMapCurvatureIntervals[i]) {
			    brightness = m_ColorMapOldIntervals[i-1] + (brightness - m_ColorMapCurvatureIntervals[i-1])     // x-minCurv
                                      /(m_ColorMapCurvatureIntervals[i]-m_ColorMapCurvatureIntervals[i-1])*  //(max-min)
                                       (m_ColorMapOldIntervals[i]-m_ColorMapOldIntervals[i-1]);                      // y=OldInt=minInt+m*(x-minCurv)

 	        break;
		    }
		}

		// above 0.2 the hue varies at full saturation, below the saturation grows cubically
 		if (brightness > 0.2)
	  {
      hue   = (float)(0.75-(brightness-.2));
			if (hue<0.) hue+=1.;

      saturation = 1.0f;
		}
		else
		{
			hue   = 0.75f;
      brightness *=5.;
      saturation = (float)( brightness* brightness* brightness);
    }

		return(Color.getHSBColor(hue, saturation, 1.0f));

  }


	/**
	 * Return a Color from palette that is used for mapping according to a curvature color plot.
   * Inner bounds with linear interpolation of the color palette are used.
   * @param brightness double: stored in the interval [0,1].
	 * @return Color that is used for mapping to color.
	 */
	public static Color colorMap(double brightness) {
  	// check clipping, assuming mapping onto [0,1]
    if (brightness < 0.)
      brightness = 0.;
    if (brightness > 1.)
      brightness = 1.;
		float saturation, hue;
    if (brightness < m_ColorMapLinearIntervals[0])
		  brightness = brightness/m_ColorMapLinearIntervals[0]*m_ColorMapOldIntervals[0];
    else {
  	  for(int i = 1; i < m_ColorMapOldIntervals.length; i++)
		    if(brightness < m_ColorMapLinearIntervals[i]) {
			    brightness = m_ColorMapOldIntervals[i-1] + (brightness - m_ColorMapLinearIntervals[i-1])     // x-minCurv
                                      /(m_ColorMapLinearIntervals[i]-m_ColorMapLinearIntervals[i-1])*  //(max-min)
                                       (m_ColorMapOldIntervals[i]-m_ColorMapOldIntervals[i-1]);                      // y=OldInt=minInt+m*(x-minCurv)

 	        break;
		    }
		}

		// above 0.2 the hue varies at full saturation, below the saturation grows cubically
 		if (brightness > 0.2)
	  {
      hue   = (float)(0.75-(brightness-.2));
			if (hue<0.) hue+=1.;

      saturation = 1.0f;
		}
		else
		{
			hue   = 0.75f;
      brightness *=5.;
      saturation = (float)( brightness* brightness* brightness);
    }

		return(Color.getHSBColor(hue, saturation, 1.0f));
  }

  /**
   * Compute the normal offset vector field of the scalar field and add it to the geometry.
   */
  protected PgVectorField computer3dVectorField(PgVectorField offset) {
    PgVectorField sfield = get3dVectorField(offset);
    ((PgPointSet)m_geom).addVectorField(sfield);
  	return(sfield);
  }


	/**
	 * Compute the offset of each vertex along its normal, the length of the offset
	 * is the function value at that vertex.
	 * @param offset PgVectorField: reused offset vector field, created if null.
	 * @return PgVectorField: the resulting vector field.
	 */
	protected PgVectorField get3dVectorField(PgVectorField offset) {
    if (offset==null) offset = new PgVectorField(3);
		offset.setBasedOn(0);
		offset.setGeometry(m_geom);
	  offset.setName(new StringBuffer().append("Normal offset of ")
                                     .append(m_scalar.getName())
                                     .toString());
		int numVectors = ((PgPointSet)m_geom).getNumVertices();
		((PgPointSet)m_geom).assureVertexNormals();
    PdVector[] normals = ((PgPointSet)m_geom).getVertexNormals();
    PdVector[] offsetV = offset.getVectors();
    PdVector[] sfield = m_scalar.getVectors();
    for (int i=0;i<numVectors;i++) {
			offsetV[i].multScalar(normals[i], sfield[i].m_data[0]);
    }
		return(offset);
	}

  /**
   * Display the function values as labels on the vertices of the given geometry.
   * The vertex label becomes the function value at that vertex or the vertex's index if no function values
   * are displayed.
   */
  protected void showFunctionAsVertexLabels(boolean showFunctValues) {
    int numElements=  ((PgPointSet)m_geom).getNumVertices();
    PdVector elements[]= ((PgPointSet)m_geom).getVertices();
    PdVector[] vects = m_scalar.getVectors();

    if (showFunctValues)
      for (int i=0;i<numElements;i++)
        ((P_Vector)elements[i]).setName(Double.toString(vects[i].m_data[0]));
    else
      for (int i=0;i<numElements;i++)
        ((P_Vector)elements[i]).setName(Integer.toString(i));
  }
}
