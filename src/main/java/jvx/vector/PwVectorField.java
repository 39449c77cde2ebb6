package jvx.vector;

import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuReflect;
import jv.vecmath.PuVectorGeom;

import jvx.geom.PgVertexStar;
import jvx.project.PjWorkshop;
import jvx.util.PuPriorityQueue;

/**
 * Workshop for experimentally creating vector fields.
 *
 * Predefined base fields are placed around center points and added
 * on top of a saved vector field. Among the predefined fields are a rotation,
 * a gradient and a straight field. In 2D also a linear field, a z^k field
 * and a 1/z^k field are available.
 * The center points are added as vertices to a point set. Each center has
 * a field type and a set of parameters.
 *
 * The geometry must be a PgPointSet, some features require a PgElementSet.
 */
public class PwVectorField extends PjWorkshop {
	/**
	 * Size of vertices showing the center points.
	 */
	private static final double SINGULARITY_VERTEX_SIZE=3.;
	/**
	 * vector field types for predefined vector fields
	 *
	 * rotation field around a center
	 * the following parameters are used: slope, principleA, principleB, angleExp
	 */
	public static final int TYPE_ROTATION  	= 0;
	/**
	 * vector field type of a gradient vector field
	 * the following parameters are used: slope2
	 */
	public static final int TYPE_GRADIENT  	= 1;
	/**
	 * vector field type of a straight line field
	 * the following parameters are used: centerInfluence, angleStraight
	 */
	public static final int TYPE_STRAIGHT  	= 2;
	/**
	 * vector field type of a linear field (only 2D)
	 * the following parameters are used: xStretch, yStretch, rotation, sheer, decay, decInner
	 */
	public static final int TYPE_LINEAR  	= 3;
	/**
	 * vector field type of a Z^k vector field (only 2D)
	 * the following parameters are used: zkFact, power
	 */
	public static final int TYPE_Z_K 		= 4;
	/**
	 * vector field type of a 1/Z^k vector field (only 2D)
	 * the following parameters are used: 1_zkFact, 1_zkPower
	 */
	public static final int TYPE_1_Z_K 		= 5;

	/**
	 * largest allowed vector field type, in 3D TYPE_STRAIGHT, in 2D TYPE_1_Z_K
	 */
	protected int TYPE_MAX 		= 5;

	/**
	 * vector field type strings for predefined vector fields, same order as ids
	 */
	protected static final String TYPE_STRINGS[] = {    PsConfig.getMessage(54210),
														PsConfig.getMessage(54211),
														PsConfig.getMessage(54212),
														PsConfig.getMessage(54213),
														PsConfig.getMessage(54214),
														PsConfig.getMessage(54395),
												 		};

	/**
	 * Reference to geometry edited by workshop.
	 */
	protected PgElementSet m_elemSet;
	/**
	 * Reference to geometry edited by workshop.
	 */
	protected PgPointSet m_pointSet;

	/**
	 * Allow conversion between vertex based and element based vector fields.
	 * Default yes.
	 */
	protected boolean m_bAllowConvert = true;

	/**
	 * Field type of each center point.
	 */
	protected PiVector			m_centerType;
	/**
	 * Point set containing
	 * the vertices representing center points of predefined fields.
	 */
	protected PgPointSet		m_centers;


	/**
	* Dimension of point set.
	*/
	protected int m_dim;

	/**
	 * Slider to select current edited center field.
	 */
	protected PuInteger m_centerIndex;
	/**
	* Make vectors tangential to geometry.
	*/
	protected boolean m_bMakeTangential;
	/**
	* Kept version of number of vector fields in a point set.
	* -1 for not initialized.
	*/
	protected int m_numVF = -1;

	/**
	* Saved copy of the selected vector field.
	*/
	protected PgVectorField m_saveVF;
	/**
	* Pointer to selected vector field to change.
	*/
	protected PgVectorField m_vf;
	/**
	* Pointer to display where to display center points.
	*/
	protected PvDisplayIf m_disp;

	protected PuDouble m_slope;
	protected PuDouble m_principleA;
	protected PuDouble m_principleB;
	protected PuDouble m_angleExp;

	protected PuDouble m_slope2;			// slope of gradient field
	protected PuDouble m_centerInfluence;	// influence of straight field
	protected PuDouble m_angleStraight;	// angle of straight field
	protected PuDouble m_xStretch;
	protected PuDouble m_yStretch;
	protected PuDouble m_rotation;
	protected PuDouble m_sheer;			// sheer
	protected PuDouble m_decay;			// decay
	protected PuDouble m_decInner;		// innerRadius where to keep constant

	protected PuDouble	m_zkFact;
	protected PuInteger 	m_power;
	protected PuDouble	m_1_zkFact;
	protected PuInteger	m_1_zkPower;

	protected PuDouble m_scale;			// global scaling

	protected static final int P_INFL = 0;
	protected static final int P_ANGSTR = 1;
	protected static final int P_SLOP = 2;
	protected static final int P_PRINCA = 3;
	protected static final int P_PRINCB = 4;
	protected static final int P_ANGEXP = 5;
	protected static final int P_SLOP2 = 6;
	protected static final int P_XSTRETCH = 7;
	protected static final int P_YSTRETCH = 8;
	protected static final int P_ROTATION = 9;
	protected static final int P_SHEER = 10;
	protected static final int P_DECAY = 11;
	protected static final int P_DECINNER = 12;
	protected static final int P_ZKFACT = 13;
	protected static final int P_POWER = 14;
	protected static final int P_1_ZKFACT = 15;
	protected static final int P_1_ZKPOWER = 16;
	protected static final int NUM_PARAMS = 17;
	/**
	 * Default values of parameters.
	 * This table is used also for adding new center points.
	 */
	protected static final double P_DEF_VALUES[] = {    1.,
														0.,
														.5,
														1.,
														1.,
														0.,
														.5,
														.1,
														.1,
														.1,
														0.,
														0.,
														0.,
														1., 2.,
														1., 1.
														};

	/**
	 * Parameters of the center points, one vector per parameter
	 * with one entry per center, indexed by the P_ constants.
	 */
	protected PdVector m_parameters[] = new PdVector[NUM_PARAMS];

	/**
	 * Constructor.
	 */
	public PwVectorField() {
		this(null);
	}

	/**
	 * Constructor .
	 */
	public PwVectorField(PvDisplayIf disp) {
		super(PsConfig.getMessage(51090));

		// create all user entries
		m_centerIndex 	= new PuInteger(PsConfig.getMessage(54217), this);
		m_centerIndex.setEnabledConfigButton(false);

		m_slope 	= new PuDouble(PsConfig.getMessage(54218), this);
		m_slope2 	= new PuDouble(PsConfig.getMessage(54218), this);
		m_principleA= new PuDouble(PsConfig.getMessage(54219), this);
		m_principleB= new PuDouble(PsConfig.getMessage(54220), this);
		m_angleExp 	= new PuDouble(PsConfig.getMessage(54179), this);

		m_centerInfluence= new PuDouble(PsConfig.getMessage(54307), this);
		m_angleStraight	= new PuDouble(PsConfig.getMessage(54179), this);
		m_xStretch	= new PuDouble(PsConfig.getMessage(54486), this);
		m_yStretch	= new PuDouble(PsConfig.getMessage(54487), this);
		m_rotation	= new PuDouble(PsConfig.getMessage(54488), this);
		m_sheer	= new PuDouble(PsConfig.getMessage(54331), this);
		m_decay		= new PuDouble(PsConfig.getMessage(54489), this);
		m_decInner	= new PuDouble(PsConfig.getMessage(54490), this);

		m_zkFact	= new PuDouble ( PsConfig.getMessage(54225), this);
		m_power		= new PuInteger( PsConfig.getMessage(54226), this);
		m_1_zkFact	= new PuDouble ( PsConfig.getMessage(54225), this);
		m_1_zkPower	= new PuInteger( PsConfig.getMessage(54226), this);

		m_scale 	= new PuDouble(PsConfig.getMessage(54491), this);
		// center point set is attached to the workshop to receive its updates

		m_centers 	= new PgPointSet(3);
		setCenterGeometryProperties();
		m_centers.setParent(this);
		m_centerType	= new PiVector(0);
		m_centerType.setName(PsConfig.getMessage(45051));
		for (int i=0; i<NUM_PARAMS; i++) {
			m_parameters[i] = new PdVector(0);
			m_parameters[i].setName(PsConfig.getMessage(45052)+" "+(i +1));
		}
		// initialize other variables
		setDisplay(disp);
		if (getClass()==PwVectorField.class) init();
	}

	/**
	 * Initialize workshop.
	 * We set the parameters to default values.
	 */
	public void	init() {
		super.init();
		m_bMakeTangential = true;
		boolean isCenter =true;
		if (m_centers.getNumVertices()==0) isCenter=false;
		m_centerIndex.setDefBounds (isCenter?1:0, m_centers.getNumVertices(), 1, 2);
		m_centerIndex.setDefValue  (m_centers.getNumVertices());
		m_centerIndex.init();
		m_slope.setDefBounds(-2, 2, .05, .5);
		m_slope.setDefValue(.5);
		m_slope.init();
		m_principleA.setDefBounds(.01, 5, .1, 1);
		m_principleA.setDefValue(1);
		m_principleA.init();
		m_principleB.setDefBounds(.01, 5, .1, 1);
		m_principleB.setDefValue(1);
		m_principleB.init();
		m_angleExp.setDefBounds(-180, 180, 1., 10.);
		m_angleExp.setDefValue(0.);
		m_angleExp.init();
		m_slope2.setDefBounds(-2, 2, .05, .5);
		m_slope2.setDefValue(.5);
		m_slope2.init();
		m_centerInfluence.setDefBounds(-5., 5., .1, 1.);
		m_centerInfluence.setDefValue(1.);
		m_centerInfluence.init();
		m_angleStraight.setDefBounds(-180, 180, 1., 10.);
		m_angleStraight.setDefValue(0.);
				m_angleStraight.init();

		m_xStretch.setDefBounds(-2, 2, .05, .5);
		m_xStretch.setDefValue(.1);
		m_xStretch.init();
		m_yStretch.setDefBounds(-2, 2, .05, .5);
		m_yStretch.setDefValue(.1);
		m_yStretch.init();
		m_rotation.setDefBounds(-2, 2, .05, .5);
		m_rotation.setDefValue(.1);
		m_rotation.init();
		m_sheer.setDefBounds(-3, 3, .1, .5);
		m_sheer.setDefValue(0);	// sheer
		m_sheer.init();
		m_decay.setDefBounds(0, 10, .1, .5);
		m_decay.setDefValue(P_DEF_VALUES[P_DECAY]);	// decay
		m_decay.init();
		m_decInner.setDefBounds(0, 10, .1, .5);
		m_decInner.setDefValue(P_DEF_VALUES[P_DECINNER]);	// inner radius
		m_decInner.init();

		m_zkFact.setDefBounds(0, 3, .1, .5);
		m_zkFact.setDefValue(.1);
		m_zkFact.init();
		m_power.setDefBounds(0, 6, 1, 2);
		m_power.setDefValue(2);
		m_power.init();
		m_1_zkFact.setDefBounds(0, 3, .1, .5);
		m_1_zkFact.setDefValue(.1);
		m_1_zkFact.init();
		m_1_zkPower.setDefBounds(0, 6, 1, 2);
		m_1_zkPower.setDefValue(2);
		m_1_zkPower.init();

		m_scale.setDefBounds(0, 10, .1, .5);
		m_scale.setDefValue(1.);
		m_scale.init();
	}

	/**
	 * Set display to interactively pick center points.
	 * we remove the center point set from previous display.
	 * @param disp display to install to.
	 */
	public void setDisplay(PvDisplayIf disp) {

		if (m_disp!=null && m_centers!=null)
			m_disp.removeGeometry(m_centers);
		super.setDisplay(disp);
		m_disp = disp;
		if (m_disp!=null && m_centers!=null) {
			m_disp.addGeometry(m_centers);
			m_disp.selectGeometry(m_centers);
		}
	}

	/**
	 * Set geometry to edit.
	 * Geometry must be an instance of PgPointSet.
	 */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgPointSet)) {
			PsDebug.warning("workshop requires instance of PgPointSet.");
			return;
		}
		if (geom!=m_pointSet) {
			// geometry has changed, remove workshop from old geometry first
			removeGeometry();
			super.setGeometry(geom);
		}
		if (geom instanceof PgElementSet) m_elemSet = (PgElementSet)geom;
		else {
			m_elemSet = null;
			m_bMakeTangential = false;
		}
		m_pointSet = (PgPointSet)geom;
		m_pointSet.showVectorArrows(true);
		m_pointSet.showSingleVectorField(true);
		// determine space dimension of mesh
		m_dim = m_pointSet.getDimOfVertices();
		// in case prepare vertex normals and element normals
		if (m_elemSet!=null) {
			m_elemSet.makeElementNormals();
			m_elemSet.makeVertexNormals();
		}
		if (m_dim>2) {
			// enable 3D
			m_principleA.setEnabled(true);
			m_principleB.setEnabled(false);
			m_angleExp.setEnabled(false);
			TYPE_MAX = TYPE_STRAIGHT;			// no other fields in 3D
		} else {
			// enable 2D
			m_principleA.setEnabled(true);
			m_principleB.setEnabled(true);
			m_angleExp.setEnabled(true);
			TYPE_MAX = TYPE_1_Z_K;				// all fields in 2D
		}
		// keep selected vector field if existing
		PgVectorField vf = m_pointSet.getSelectedVectorField();
		if (vf!=null) {
			if (vf==m_vf && (m_saveVF==null || vf.getNumVectors()==m_saveVF.getNumVectors())) {
				// just reload from save vector field, if vf exist and numVectors are same.
				if (m_saveVF!=null) m_vf.copy(m_saveVF);
			} else {
				// switch to the selected vector field of the geometry
				setSelectedVF(m_pointSet.getIndexOfVectorField(vf));
			}
		} else {
			// selected vf is not existing, reset internal references to it
			m_vf = null;
			m_saveVF = null;
		}

		// create center set if not yet there
		// center point set may have other dimension in case of setting a new geometry
		if (m_centers==null || m_centers.getDimOfVertices()!=m_dim) {
			if (m_centers!=null && m_disp!=null) m_disp.removeGeometry(m_centers);
			m_centers = new PgPointSet(m_dim);
			setCenterGeometryProperties();
			m_centers.setParent(this);
			if (m_disp!=null) m_disp.addGeometry(m_centers);
		}

		if (m_pointSet.getNumVectorFields()==0) {
			// add a new vertex based vector field and a random center inside the bounds
			makeNewVF(0);
			PdVector extent[] = m_pointSet.getBounds();
			double maxSize= 0.;
			PdVector newCenter = new PdVector(m_dim);
			for (int i=0; i<m_dim; i++) {
				double dist = extent[1].m_data[i] - extent[0].m_data[i];
				newCenter.m_data[i] = Math.random()*dist/2. + extent[0].m_data[i] + dist/4.;
				if (Math.abs(dist)>maxSize) maxSize = Math.abs(dist);
			}
			if (maxSize<=0.) maxSize=.001;
			addCenter(newCenter, TYPE_ROTATION, Math.log(maxSize));
			calculateVF();
		}

	}

	/**
	 * Remove geometry from workshop and reset references to it.
	 */
	public void removeGeometry() {
		m_pointSet = null;
		m_elemSet = null;
		m_vf = null;
		m_saveVF = null;
		super.removeGeometry();
	}

	/**
	 * Process user settings.
	 * @param source one of the user interface items send the update message.
	 * @return true, if update was successful.
	 */
	public boolean update(Object source) {
		if (isUpdateSender()) return true;	// prevent self updating!
		if (source==null) return super.update(source);
		int cenIndex = m_centerIndex.getValue();

		if (source==this) {
			setUpdateSender(true);

			if (m_centers!=null)
				m_centers.update(m_centers);
			if (m_centerIndex!=null)
				m_centerIndex.update(m_centerIndex);

			setUpdateSender(false);
		} else if (source==m_centers) {
			// check if size changed
			adaptParametersToSize();

		} else if (source==m_centerIndex) {
			// select new center point
			setUpdateSender(true);
			selectCenter(m_centerIndex.getValue()-1);
			m_centers.update(m_centers);	// show center
			setUpdateSender(false);

		} else if (source==m_centerInfluence) {
			// copy new value to selected center
			if (cenIndex>0) m_parameters[P_INFL].setEntry(cenIndex-1, m_centerInfluence.getValue());
		} else if (source==m_angleStraight && cenIndex>0) {
			if (cenIndex>0) m_parameters[P_ANGSTR].setEntry(cenIndex-1, m_angleStraight.getValue());
		} else if (source==m_slope) {
			if (cenIndex>0) m_parameters[P_SLOP].setEntry(cenIndex-1, m_slope.getValue());
		} else if (source==m_principleA) {
			if (cenIndex>0) m_parameters[P_PRINCA].setEntry(cenIndex-1, m_principleA.getValue());
		} else if (source==m_principleB) {
			if (cenIndex>0) m_parameters[P_PRINCB].setEntry(cenIndex-1,   m_principleB.getValue());
		} else if (source==m_angleExp) {
			if (cenIndex>0) m_parameters[P_ANGEXP].setEntry(cenIndex-1, m_angleExp.getValue());
		} else if (source==m_slope2) {
			if (cenIndex>0) m_parameters[P_SLOP2].setEntry(cenIndex-1, m_slope2.getValue());
		} else if (source==m_xStretch) {
			if (cenIndex>0) m_parameters[P_XSTRETCH].setEntry(cenIndex-1, m_xStretch.getValue());
		} else if (source==m_yStretch) {
			if (cenIndex>0) m_parameters[P_YSTRETCH].setEntry(cenIndex-1, m_yStretch.getValue());
		} else if (source==m_rotation) {
			if (cenIndex>0) m_parameters[P_ROTATION].setEntry(cenIndex-1, m_rotation.getValue());
		} else if (source==m_sheer) {
			if (cenIndex>0) m_parameters[P_SHEER].setEntry(cenIndex-1, m_sheer.getValue());
		} else if (source==m_decay) {
			if (cenIndex>0) m_parameters[P_DECAY].setEntry(cenIndex-1, m_decay.getValue());
		} else if (source==m_decInner) {
			if (cenIndex>0) m_parameters[P_DECINNER].setEntry(cenIndex-1, m_decInner.getValue());
		} else if (source==m_zkFact) {
			if (cenIndex>0) m_parameters[P_ZKFACT].setEntry(cenIndex-1, m_zkFact.getValue());
		} else if (source==m_power) {
			if (cenIndex>0) m_parameters[P_POWER].setEntry(cenIndex-1, m_power.getValue());
		} else if (source==m_1_zkFact) {
			if (cenIndex>0) m_parameters[P_1_ZKFACT].setEntry(cenIndex-1, m_1_zkFact.getValue());
		} else if (source==m_1_zkPower) {
			if (cenIndex>0) m_parameters[P_1_ZKPOWER].setEntry(cenIndex-1, m_1_zkPower.getValue());
		} else if (source==m_scale) {
			// recalculate with new scale

		} else {
			return super.update(source);
		}
		if (m_vf!=null) calculateVF();

		return super.update(this);
	}
	/**
	 * Adapt center types and parameters to the current number of centers.
	 * New centers get default values. Afterwards the first tagged center
	 * is selected in the slider.
	 */
	private void adaptParametersToSize() {

		if (m_centers.getNumVertices()>m_centerType.getSize()) {
			// added a new center
			int orNumVerts = m_centerType.getSize();	// previous number of vertices
			int numVerts = m_centers.getNumVertices();	// new number of vertices
			// resize center type
			m_centerType.setSize(numVerts);
			// resize all parameters to same size
			for (int i=0; i<NUM_PARAMS; i++) m_parameters[i].setSize(numVerts);

			for (int i=orNumVerts; i<numVerts; i++) {
				((P_Vector)m_centers.getVertex(i)).setName(i + 1 + "");
				m_centerType.setEntry(i, TYPE_ROTATION);		// set default center type
				for (int j=0; j<NUM_PARAMS; j++) {
					m_parameters[j].setEntry(i, P_DEF_VALUES[j]);
				}
			}
			m_centerIndex.setBounds(1, numVerts, 1, 2);		// extend bounds!
		} else if (m_centers.getNumVertices()<m_centerType.getSize()) {
			// centers were removed
			int numVerts = m_centers.getNumVertices();	// new number of vertices
			// resize center type
			m_centerType.setSize(numVerts);
			// resize all parameters to same size
			for (int i=0; i<NUM_PARAMS; i++) m_parameters[i].setSize(numVerts);
			m_centerIndex.setBounds(1, numVerts, 1, 2);
		}
		// if a center was tagged in the display, make the first tagged one the selected center
		int numVerts = m_centers.getNumVertices();
		int orIndex = m_centerIndex.getValue();
		for (int i=0; i<numVerts; i++) {
			if (!m_centers.hasTagVertex(i, 11)) continue;
			if (orIndex==i+1) break;	// no change, so leave it
			if (orIndex>0 && orIndex<=numVerts) {
				// deselect last original center
				m_centers.clearTagVertex(orIndex -1, 1);
			}
			m_centers.setTagVertex(i, 1);
			m_centerIndex.setValue(i+1);
			break;
		}
	}

	/**
	 * Set this true in order to enable vector field conversion
	 * between vertex based and element based.
	 */
	public void setEnabledConvert(boolean flag) {
		m_bAllowConvert = flag;
	}

	/**
	 * See if vector field conversion between vertex and element based is enabled.
	 */
	public boolean isEnabledConvert() {
		return m_bAllowConvert;
	}

	/**
	 * Make sure, centers point set geometry has the following properties.
	 */
	private void setCenterGeometryProperties() {
		m_centers.setName(PsConfig.getMessage(45050));	// set geometry name
		m_centers.setGlobalVertexSize(SINGULARITY_VERTEX_SIZE);
		m_centers.setNumVertices(0);
		m_centers.showVertexLabels(true);
	}

	/**
	 * Set type of center vector field.
	 */
	public void setCenterType(int index, int type) {
		if (m_centers==null) {
			PsDebug.warning("No centers.");
			return;
		}
		if (index<0 ||  index>=m_centers.getNumVertices()) {
			PsDebug.warning("Invalid center index = "+index+".");
			return;
		}
		if (type<0 ||  type>TYPE_MAX) {
			PsDebug.warning("Invalid center type = "+type+".");
			return;
		}
		m_centerType.setEntry(index, type);
	}

	/**
	 * Set influence of center vector field.
	 */
	public void setCenterInfluence(int index, double influence) {
		int numCenters = m_centers.getNumVertices();
		if (index<0 || numCenters<=index) {
			PsDebug.warning("Invalid center index = "+index+".");
			return;
		}
		m_parameters[P_INFL].setEntry(index, influence);
	}

	/**
	 * Select given center point.
	 */
	public void selectCenter(int index) {
		if (index!=getSelectedCenter()) m_centerIndex.setValue(index + 1);
		// check bounds
		int numCenters = m_centers.getNumVertices();
		if (index<0 || numCenters<=index) {
			PsDebug.warning("Invalid center index = "+index+".");
			return;
		}
		// tag selected point, untag all other points
		for (int i=0; i<numCenters; i++) m_centers.clearTagVertex(i, 1);
		m_centers.setTagVertex(index, 1);
	}

	/**
	 * Get type of center vector field.
	 */
	public int getCenterType(int index) {
		if (m_centerType==null) return -1;
		return m_centerType.getEntry(index);
	}

	/**
	 * Get number of centers.
	 */
	public int getNumCenters() {
		if (m_centers==null) return -1;
		return m_centers.getNumVertices();
	}

	/**
	 * Get number of currently selected center index.
	 * First center has index 0.
	 */
	public int getSelectedCenter() {
		return m_centerIndex.getValue()-1;
	}

	/**
	 * Get index of selected vector field.
	 * Index of first vector field is 0.
	 */
	public int getSelectedVFIndex() {
		if (m_pointSet==null) return -1;
		return m_pointSet.getIndexOfVectorField(m_pointSet.getSelectedVectorField());
	}

	/**
	 * Get reference to selected vector field.
	 * The vector field can be modified.
	 */
	public PgVectorField getSelectedVF() {
		return m_vf;
	}

	/**
	 * Add new center of given type at a random position with default parameters.
	 */
	public void addCenter(int type) {
		if (m_centers==null) {
			PsDebug.warning("missing centers.");
			return;
		}
		PdVector center = new PdVector(m_dim);
		center.setConstant(Math.random()/2.);
		((P_Vector)center).setName(m_centers.getNumVertices()+1 + "");
		m_centers.addVertex(center);

		int numCenters = m_centers.getNumVertices();
		m_centerType.setSize(numCenters);
		m_centerType.setEntry(numCenters-1, type);
		// set parameters of new center to default value
		for (int i=0; i<NUM_PARAMS; i++) {
			m_parameters[i].setSize(numCenters);
			m_parameters[i].setEntry(numCenters-1, P_DEF_VALUES[i]);
		}
		m_centerIndex.setBounds(1, numCenters, 1, 2);
		if (m_centers.getNumVertices()==1) selectCenter(0);
	}

	/**
	 * Add new center with given type and all parameters set to given value.
	 * New center is initialzed with random position near to origin.
	 */
	public void addCenter(int type, double empiricalValue) {
		if (m_centers==null) {
			PsDebug.warning("No centers.");
			return;
		}
		PdVector center = new PdVector(m_dim);
		center.setConstant(Math.random()/2.);
		((P_Vector)center).setName(m_centers.getNumVertices()+1 + "");

		m_centers.addVertex(center);

		int numCenters = m_centers.getNumVertices();
		m_centerType.setSize(numCenters);
		m_centerType.setEntry(numCenters-1, type);
		// set parameters of new center to given value
		for (int i=0; i<NUM_PARAMS; i++) {
			m_parameters[i].setSize(numCenters);
			m_parameters[i].setEntry(numCenters-1, empiricalValue);
		}
		m_centerIndex.setBounds(1, numCenters, 1, 2);
		if (m_centers.getNumVertices()==1) selectCenter(0);
	}

	/**
	 * Add new center with given type and all parameters set to given value at given position.
	 */
	 public void addCenter(PdVector position, int type, double empiricalValue) {
		if (m_centers==null) {
			PsDebug.warning("No centers.");
			return;
		}
		PdVector newCenter = new PdVector(m_dim);
		newCenter.copy(position);
		((P_Vector)newCenter).setName(m_centers.getNumVertices()+1 + "");

		m_centers.addVertex(newCenter);

		int numCenters = m_centers.getNumVertices();
		m_centerType.setSize(numCenters);
		m_centerType.setEntry(numCenters-1, type);
		// set parameters of new center to given value
		for (int i=0; i<NUM_PARAMS; i++) {
			m_parameters[i].setSize(numCenters);
			m_parameters[i].setEntry(numCenters-1, empiricalValue);
		}
		m_centerIndex.setBounds(1, numCenters, 1, 2);
		if (m_centers.getNumVertices()==1) selectCenter(0);
	}

	/**
	 * Add new center with given type at given position and all parameters set to default value.
	 */
	 public void addCenter(PdVector position, int type) {
		if (m_centers==null) {
			PsDebug.warning("missing centers.");
			return;
		}
		PdVector newCenter = new PdVector(m_dim);
		newCenter.copy(position);
		((P_Vector)newCenter).setName(m_centers.getNumVertices()+1 + "");

		m_centers.addVertex(newCenter);

		int numCenters = m_centers.getNumVertices();
		m_centerType.setSize(numCenters);
		m_centerType.setEntry(numCenters-1, type);
		// set parameters of new center to default value
		for (int i=0; i<NUM_PARAMS; i++) {
			m_parameters[i].setSize(numCenters);
			m_parameters[i].setEntry(numCenters-1, P_DEF_VALUES[i]);
		}
		m_centerIndex.setBounds(1, numCenters, 1, 2);
		if (m_centers.getNumVertices()==1) selectCenter(0);
	}

	/**
	 * Remove given center.
	 */
	public void removeCenter(int index) {
		if (m_centers==null) {
			PsDebug.warning("No centers.");
			return;
		}
		if (index<0 ||  index>=m_centers.getNumVertices()) return;
		m_centers.removeVertex(index);
		// shift names, types and parameters of following centers
		int numCenters  = m_centers.getNumVertices();
		for (int i=index; i<numCenters; i++) {
			((P_Vector)m_centers.getVertex(i)).setName(i + 1 + "");
			m_centerType.setEntry(i, m_centerType.getEntry(i+1));
			for (int j=0; j<NUM_PARAMS; j++)
				m_parameters[j].setEntry(i, m_parameters[j].getEntry(i+1));
		}
		m_centerType.setSize(numCenters);
		for (int i=0; i<NUM_PARAMS; i++)
			m_parameters[i].setSize(numCenters);

		m_centerIndex.setBounds(1, numCenters, 1, 2);		// reset bounds!

		adaptParametersToSize();
	}

	/**
	 * Remove all centers.
	 * Afterwards also the parameter arrays and the list of centers is empty.
	 */
	 public void clearCenter() {
		if (m_centers==null) {
			PsDebug.warning("No centers.");
			return;
		}
		m_centers.setNumVertices(0);
		m_centerType.setSize(0);
		for (int i=0; i<NUM_PARAMS; i++) m_parameters[i].setSize(0);
		m_centerIndex.setBounds(0, 0, 0, 0);
	}

	/**
	 * Make new vector field attached to geometry.
	 * The vector field is selected if it is the first one of the geometry.
	 * @param basedOn 0 for vertex based, 1 for element based.
	 */
	public void makeNewVF(int basedOn) {
		if (m_pointSet==null) {
			PsDebug.warning("No geometry set.");
			return;
		}
	 	if (basedOn==1 && m_elemSet==null) {
			PsDebug.warning("No element set set.");
			return;
		}
	 	PgVectorField vf = new PgVectorField(m_dim, basedOn);
	 	vf.setName(PsConfig.getMessage(45053)+"["
			+PsObject.getNumObjects()+"]");
	 	vf.setGeometry(m_pointSet);
	 	m_pointSet.addVectorField(vf);
		// in case it is the first one select
		if (m_pointSet.getNumVectorFields()==1)
			setSelectedVF(0);

	}

	/**
	 * Set chosen vector field as currently edited one.
	 * @param index the index in pointSet.
	 */
	public void setSelectedVF(int index) {
		if (m_pointSet==null) {
			PsDebug.warning("Missing geometry of workshop.");
			return;
		}
		if (index<0 || index>=m_pointSet.getNumVectorFields()) {
			PsDebug.warning("No valid vector field index = "+index+".");
			return;
		}
		// restore previous vector field and change to new one
		if (m_saveVF!=null && m_vf!=null) m_vf.copy(m_saveVF);
		m_vf = m_pointSet.getVectorField(index);
		if (m_saveVF==null) {
			m_saveVF = new PgVectorField(m_dim);
			m_saveVF.setGeometry(m_pointSet);
		}
		m_saveVF.copy(m_vf);
		m_pointSet.selectVectorField(m_vf);
	}

	/**
	 * Copy selected vector field to save vector field and remove all centers.
	 */
	public void fixVF() {
		if (m_vf==null) {
			PsDebug.warning("missing vector field.");
			return;
		}
		if (m_saveVF==null) {
			m_saveVF = new PgVectorField(m_dim);
			m_saveVF.setGeometry(m_pointSet);
		}
		m_saveVF.copy(m_vf);

		clearCenter();

		// reset scale after fixing
		m_scale.setValue(1.);
	}

	/**
	 * Make vector tangential to surface.
	 */
	public void setMakeTangential(boolean flag) {
		m_bMakeTangential = flag;
	}

	/**
	 * Convert vector field into the other representation.
	 * Element based vector fields are converted to vertex based using area weights
	 * in the vertex star, vertex based ones are averaged over each element.
	 */
	protected void convertToOtherBase(PgVectorField vf) {
		if (vf==null) {
			PsDebug.warning("missing vector field");
			return;
		}
		if (vf.getBasedOn()==1) {
			// element based, so interpolate to vertices
			vf.copy(getInterpolatedVertexBased(vf, null));
		} else {
			// vertex based, so interpolate to elements
			if (!(vf.getGeometry() instanceof PgElementSet)) {
				PsDebug.warning("geometry is not an element set");
				return;
			}
			vf.copy(getInterpolatedElementBased(vf, null));
		}
	}

	/**
	 * Restore saved vector field and cancel.
	 */
	public void	cancel() {
		if (m_saveVF!=null && m_vf!=null) m_vf.copy(m_saveVF);
		super.cancel();
	}

	/**
	 * Close workshop, remove centers from display and release references.
	 */
	public void	close() {
		if (m_centers!=null) {
			clearCenter();
			if (m_disp!=null) {
				m_disp.removeGeometry(m_centers);
				m_disp.update(m_disp);
			}
		}
		m_disp = null;
		m_saveVF = null;
		m_vf = null;
		m_elemSet = null;
		m_pointSet = null;
		super.close();
	}

	/**
	 * Apply current settings.
	 */
	public void	ok() {
		fixVF();
		super.ok();
	}

	/**
	 * Does nothing.
	 */
	public void	reset() {
	}

	/**
	 * Calculate vector field based on parameters of this workshop.
	 * The fields of all centers are added to the saved vector field
	 * and the result is scaled.
	 */
	public void calculateVF() {
		if (m_vf==null) {
			PsDebug.warning("No vector field selected.");
			return;
		}
		if (m_centers==null) {
			PsDebug.warning("No centers.");
			return;
		}
		int numCenters = m_centers.getNumVertices();
		if (numCenters==0) {
			// no centers, copy back saved vector field
			m_vf.copy(m_saveVF);
		}

		int numSVects = m_saveVF.getNumVectors();
		int basedOn = m_saveVF.getBasedOn();
		// adapt base of edited vector field to the saved one
		if (m_vf.getBasedOn()!=basedOn) {
			m_vf.setBasedOn(basedOn);
			if (basedOn==1) m_vf.setGeometry(m_elemSet);	// element based
			else m_vf.setGeometry(m_pointSet);
		}
		int numVects = m_vf.getNumVectors();
		if (numVects<1) return;

		int i, j;

		PdVector vertices[] = m_pointSet.getVertices();
		PiVector elements[] = null;
		PdVector normals[] = null, vnormals[] = null;
		if (m_elemSet!=null) {
			elements = m_elemSet.getElements();
			normals = m_elemSet.getElementNormals();
			vnormals = m_elemSet.getVertexNormals();
		}

		PdVector vf[] = m_vf.getVectors();
		// starting vector field is the saved vector field
		PdVector saveVF[] = m_saveVF.getVectors();
		// helper vectors
		PdVector help 	= new PdVector(m_dim);
		PdVector help2 	= new PdVector(m_dim);
		double val;
		PdVector position	= null;
		PdVector normal		= null;
		// iterate over vector field and centers
		for (i=0; i<numVects; i++) {
			// 1. store save or zero vector into selected vector field
			if (i<numSVects)
				vf[i].copy(saveVF[i]);
			else
				vf[i].setConstant(0);
			// get position and normal at our vertex or element
			if (basedOn==0) {
				position = vertices[i];
				if (vnormals!=null) normal = vnormals[i];
			} else if (basedOn==1) {
				// use element center
				position = new PdVector(m_dim);
				int esize = elements[i].getSize();
				for (j=0; j<esize; j++)
					position.add(vertices[elements[i].getEntry(j)]);
				position.multScalar(1./esize);
				if (normals!=null) normal = normals[i];
			}
			if (normal!=null) normal.normalize();
			if (m_bMakeTangential && m_dim>2) PuVectorGeom.projectOntoPlane(vf[i], normal);
			// 2. add predefined vector fields for each center point
			for (j=0; j<numCenters; j++) {

				PdVector center = m_centers.getVertex(j);
				switch(m_centerType.getEntry(j)) {
				case TYPE_ROTATION:
					help.sub(center, position);
					if (m_dim>2) {
						// length decays exponentially with distance
						help.multScalar(Math.exp(-2*help.length()/Math.max(m_parameters[P_PRINCA].getEntry(j), .0001)));
						if (m_bMakeTangential && m_elemSet!=null)
							PuVectorGeom.projectOntoPlane(help, normal);
						help.multScalar(m_parameters[P_SLOP].getEntry(j));
						if (m_elemSet!=null) {
							help2.cross(normal, help);
						} else {
							help2.cross(center, help);	// if no normal is available, use center position
						}
						help2.setLength(help.length());
					} else {
						double var;
						var = m_parameters[P_PRINCA].getEntry(j);
						var *= var;
						if (var < 1e-10) var = 1e-10;
						double varA = var;
						var = m_parameters[P_PRINCB].getEntry(j);
						var *= var;
						if (var < 1e-10) var = 1e-10;
						double varB = var;
						double s = m_parameters[P_SLOP].getEntry(j);
						double rad = Math.sqrt(Math.exp(1));
						double a = m_parameters[P_ANGEXP].getEntry(j)/180.*Math.PI;
						double sa = Math.sin(a);
						double ca = Math.cos(a);
						double x = help.m_data[0];
						double y = help.m_data[1];
						// coordinates rotated by angle a
						double rx =  x*ca + y*sa;
						double ry =  y*ca - x*sa;
						// rotated gradient of an anisotropic gaussian
						help2.m_data[0] =  -rad*s* .5*(varA+varB)*(rx*sa/varA + ry*ca/varB)* Math.exp(-.5*(rx*rx/varA+ry*ry/varB));	// x
						help2.m_data[1] =   rad*s*.5*(varA+varB)*(rx*ca/varA - ry*sa/varB)* Math.exp(-.5*(rx*rx/varA+ry*ry/varB));	// y
					}
					vf[i].add(help2);
					break;
				case TYPE_GRADIENT:
					// radial field towards center
					help.sub(center, position);
					val = 2 * Math.exp(-2*help.length()*.6);
					help.multScalar(val);
					if (m_bMakeTangential && m_dim>2 && m_elemSet!=null) {
							PuVectorGeom.projectOntoPlane(help, normal);
					}
					help.multScalar(m_parameters[P_SLOP2].getEntry(j));	// slope2
					vf[i].add(help);
					break;
				case TYPE_STRAIGHT:
					if (m_dim>2) {
						help2.copy(center);
						if (m_bMakeTangential && m_elemSet!=null) {
							// project center position to tangential plane
							PuVectorGeom.projectOntoPlane(help2, normal);
						}
						if (help2.length()>1e-10) help2.normalize();
					} else {
						// constant direction given by angle
						val = m_parameters[P_ANGSTR].getEntry(j)/180.*Math.PI;
						help2.m_data[0] = java.lang.Math.cos(val);
						help2.m_data[1] = java.lang.Math.sin(val);
					}
					help2.multScalar(m_parameters[P_INFL].getEntry(j));
					vf[i].add(help2);
					break;
				case TYPE_LINEAR:
					// field linear in the position relative to the center, only in 2D.
					// It decays with the distance to the center minus decInner,
					// i.e. it is not decaying within radius decInner.

					if (m_dim==2) {
						help.sub(position, center);
						double x1, x2;
						x1 = help.m_data[0];
						x2 = help.m_data[1];
						double decay = m_parameters[P_DECAY].getEntry(j);
						double decInner =  m_parameters[P_DECINNER].getEntry(j);
						val = Math.sqrt(x1*x1 + x2*x2) -  decInner;
						if (val<0.) val = 0.;
						val = Math.exp(-decay * val*val /2.);
						x1 *= val;
						x2 *= val;

						double sx = m_parameters[P_XSTRETCH].getEntry(j);
						double sy = m_parameters[P_YSTRETCH].getEntry(j);
						double st = m_parameters[P_ROTATION].getEntry(j);
						double pa = m_parameters[P_SHEER].getEntry(j);
						double xx = -st*x2 + pa*x2 ;
						double yy = st*x1 ;
						help.m_data[0] = sx*x1 + xx;
						help.m_data[1] = sy*x2 + yy;
						vf[i].add(help);
					}

					break;
				case TYPE_Z_K:
					// z^k kind of field, only in 2D
					if (m_dim==2) {
						val = 8.;

						help.sub(center, position);
						double x = help.m_data[0]/val;
						double y = -help.m_data[1]/val;
						PdVector tmp = help;
						int rep = ((int)m_parameters[P_POWER].getEntry(j)) -1;
						double fact = m_parameters[P_ZKFACT].getEntry(j);
						if (rep==0) {
							tmp.m_data[0] = 1; tmp.m_data[1] = 0;
						} else if (rep<0)  {
							tmp.m_data[0] = 0; tmp.m_data[1] = 0;
						} else {
							double xx = x, yy = y, x0 = x, y0 = y;
							for (int k=1; k<rep; k++) {
								xx = x*x0-y*y0;		// multiply by z
								yy = x*y0+y*x0;
								x = xx;
								y = yy;
							}
							fact *= rep+1;
							tmp.m_data[0] = x*fact;
							tmp.m_data[1] = y*fact;
						}
						vf[i].add(tmp);
					}
					break;
				case TYPE_1_Z_K:
					// 1/z^k kind of field, only in 2D
					if (m_dim==2) {
						help.sub(center, position);
						double x = help.m_data[0];
						double y = help.m_data[1];

						int rep = ((int)m_parameters[P_1_ZKPOWER].getEntry(j)) +1;
						PdVector tmp = help;
						if (rep<1) {
							tmp.m_data[0] = 0; tmp.m_data[1] = 0;
						} else {
							double div = x*x + y*y;
							for (int k=1; k<rep; k++) div *= x*x + y*y;
							if (div < 1e-10) {
								tmp.m_data[0] = 0; tmp.m_data[1] = 0;
							} else {
								double xx = x, yy = y, x0 = x, y0 = y;
								for (int k=1; k<rep; k++) {
									xx = x*x0-y*y0;
									yy = x*y0+y*x0;
									x = xx;
									y = yy;
								}
								double fact = m_parameters[P_1_ZKFACT].getEntry(j);
								fact = -(rep-1)*fact/div;
								tmp.m_data[0] = x*fact;
								tmp.m_data[1] = y*fact;
							}
						}
						vf[i].add(tmp);
					}
					break;

				} // switch center type
			} // iterate centers
			vf[i].multScalar(m_scale.getValue());
		} // for each vector
	}


	//====================================================
	// --- static services
	//====================================================

	/**
	 * Create element based vector field from input vector field:
	 * - if input is element based, result is a copy of input
	 * - if input is vertex based, result is the average over the vertices of each element
	 * The result is stored in the given result field, or in a new field if result is null.
	 */
	public static PgVectorField getInterpolatedElementBased(
			PgVectorField input, PgVectorField result) {

		PgPointSet geom = input.getGeometry();
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("underlying geometry of vector field is no element set");
			return null;
		}
		PgElementSet elemSet = (PgElementSet)geom;
		int basedOn = input.getBasedOn();
		int dim = input.getDimOfVectors();
		PdVector vf[] = input.getVectors();

		if (result==null) {
			result =  new PgVectorField(dim);
			result.setName(PsConfig.getMessage(45054)+" "+input.getName());
		}

		if (basedOn==1) {
			result.copy(input);
			return result;
		}
		// get vector field based on elements
		result.setBasedOn(1);
		result.setGeometry(elemSet);
		int numElems = elemSet.getNumElements();
		PiVector elems[] = elemSet.getElements();
		// average vectors of element vertices
		for (int i=0; i<numElems; i++) {
			PdVector v = new PdVector(dim);
			v.setConstant(0.);
			int size = elems[i].getSize();
			for (int k=0; k<size; k++)
				v.add(vf[elems[i].getEntry(k)]);
			v.multScalar(1./size);
			result.setVector(i, v);
		}
		return result;
	}

	/**
	 * Create vertex based vector field from input vector field:
	 * - if input is vertex based, result is a copy of input
	 * - if input is element based, result is the area weighted average over the vertex star
	 * The result is stored in the given result field, or in a new field if result is null.
	 */
	public static PgVectorField getInterpolatedVertexBased(
			PgVectorField input, PgVectorField result) {

		PgPointSet geom = input.getGeometry();
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("underlying geometry of vector field is no element set");
			return null;
		}
		PgElementSet elemSet = (PgElementSet)geom;
		int basedOn = input.getBasedOn();
		int dim = input.getDimOfVectors();
		PdVector vf[] = input.getVectors();

		if (result==null) {
			result =  new PgVectorField(dim);
			result.setName(PsConfig.getMessage(45054)+" "+input.getName());
		}

		if (basedOn==0) {
			result.copy(input);
			return result;
		}
		// get vector field based on vertices
		result.setBasedOn(0);
		result.setGeometry(elemSet);
		int numVerts = ((PgPointSet)elemSet).getNumVertices();
		PgVertexStar vertexStar = new PgVertexStar();
		PdVector help = new PdVector(dim);
		for (int i=0; i<numVerts; i++) {
			PdVector interpol = new PdVector(dim);
			interpol.setConstant(0.);
			vertexStar.makeVertexStar(elemSet, i, -1);	// make one-ring neighborhood elements
			PiVector elems = vertexStar.getElement();
			int numStarElems = elems.getSize();
			double sumArea = 0;
			// sum area weighted vectors of all elements in the vertex star
			for (int k=0; k<numStarElems; k++) {
				int elIndex = elems.m_data[k];
				double area = elemSet.getAreaOfElement(elIndex);
				help.copy(vf[elIndex]);
				help.multScalar(area);
				interpol.add(help);
				sumArea +=area;
			}
			if (sumArea>0.) interpol.multScalar(1./sumArea);
			result.setVector(i, interpol);

		}
		return result;
	}

	/**
	 * Make two given vertex based vector fields consistent over the surface.
	 * At each vertex the two vectors may be swapped and their signs flipped
	 * such that they match the vectors of neighbouring vertices after rotating
	 * the vertex normals onto each other.
	 * The given vectors are modified and returned.
	 */
	public static PdVector[][] vectorFieldFromEigenVectors(PdVector vf[][], PgElementSet elemSet) {

		if (elemSet==null) {
			PsDebug.warning("Given geometry is null. No action.");
			return vf;
		}
		int numVerts = ((PgPointSet)elemSet).getNumVertices();
		if (vf.length<2 || vf[0].length<numVerts || vf[1].length<numVerts) {
			PsDebug.warning("Given vectors do not have the necessary size.");
			return vf;
		}

		PiVector elems[] = elemSet.getElements();
		PiVector neighbours[] = elemSet.getNeighbours();
		int numElems = elemSet.getNumElements();
		int i,j;
		int v, w;
		double val;

		PdVector help 	= new PdVector(3);
		boolean reverse[] = new boolean[numVerts];	// true if the two vectors at a vertex are swapped
		PdVector vhelp 	= new PdVector(3);
		PdVector vhelp2[] = PdVector.realloc(null, 2, 3);
		PdMatrix phase = new PdMatrix(3);

		// make an adjacency list of the vertices
		Vector adjacent[] = new Vector[numVerts];
		for (i=0; i<numVerts; i++)
			adjacent[i] = new Vector(6,6);
		for (i=0; i<numElems; i++) {
			int esize = elems[i].getSize();
			for (j=0; j<esize; j++) {
				// handle each inner edge once, boundary edges have no neighbour
				if (neighbours[i].m_data[j]>i) continue;
				int a = elems[i].m_data[(j+1)%esize];
				int b = elems[i].m_data[(j+2)%esize];
				Integer elemB = new Integer(b);
				Integer elemA = new Integer(a);
				adjacent[b].addElement(elemA);
				adjacent[a].addElement(elemB);
			}
		}
		// convert into PiVector
		PiVector adjVert[] = new PiVector[numVerts];
		for (i=0; i<numVerts; i++) {
			int size = adjacent[i].size();
			adjVert[i] = new PiVector(size);
			for (j=0; j<size; j++)
				adjVert[i].m_data[j] = ((Integer)adjacent[i].elementAt(j)).intValue();
		}

		// Prim's traversal preferring edges between long vectors of the first field
		boolean mark[] = new boolean[numVerts];	// visited vertices
		int order[] = new int[numVerts];	// traversal order
		int p[] = new int[numVerts];	// parent in traversal tree
		PuPriorityQueue queue = new PuPriorityQueue(numVerts);
		int added = 0;
		queue.enqueue(0, 0.);
		p[0] = -1;
		while (added<numVerts) {
			int source = queue.extractMin();
			if (source == -1) {
				// start a new tree at a vertex not yet visited
				for (v=0; v<numVerts; v++) {
					if (!mark[v]) {
						queue.enqueue(v, 0.);
						p[v] = v;
						break;
					}
				}
				continue;
			}
			order[added++] = source;
			mark[source] = true;
			int ringSize = adjVert[source].getSize();
			for (j=0; j<ringSize; j++) {
				w = adjVert[source].m_data[j];
				if (mark[w]) continue;
				val = -Math.min(vf[0][source].length(), vf[0][w].length());
				if (queue.isElement(w)) {
					if (queue.getKey(w)>val) {
						queue.decreaseKey(w, val);
						p[w] = source;
					}
				} else {
					queue.enqueue(w, val);
					p[w] = source;
				}
			}
		}
		elemSet.makeVertexNormals();
		PdVector vnormals[] = ((PgPointSet)elemSet).getVertexNormals();
		PdVector vfserve[][] = new PdVector[2][];
		vfserve[0] = PdVector.realloc(null, numVerts, 3);
		vfserve[1] = PdVector.realloc(null, numVerts, 3);
		// unit vectors
		for (int k=0; k<2; k++)
			for (v=0; v<numVerts; v++) {
				vfserve[k][v].copyArray(vf[k][v]);
				vfserve[k][v].normalize();
			}

		// decide swapping along the traversal tree by comparing with the parent
		for (int k=1; k<numVerts; k++) {
			v = order[k];
			w = p[v];
			// rotate normal of parent onto normal of vertex
			vhelp.cross(vnormals[w], vnormals[v]);
			val = PdVector.angleWithOrientation(vnormals[w], vnormals[v], vhelp);
			PuReflect.makeRotation(phase, vhelp, val);
			vhelp2[0].leftMultMatrix(phase, vfserve[0][w]);
			vhelp2[1].leftMultMatrix(phase, vfserve[1][w]);
			double setF, setS;
			if (reverse[w]) {
				setS = Math.abs(PdVector.dot(vfserve[0][v], vhelp2[0])) + Math.abs(PdVector.dot(vfserve[1][v], vhelp2[1]));
				setF = Math.abs(PdVector.dot(vfserve[1][v], vhelp2[0])) + Math.abs(PdVector.dot(vfserve[0][v], vhelp2[1]));
			} else {
				setF = Math.abs(PdVector.dot(vfserve[0][v], vhelp2[0])) + Math.abs(PdVector.dot(vfserve[1][v], vhelp2[1]));
				setS = Math.abs(PdVector.dot(vfserve[1][v], vhelp2[0])) + Math.abs(PdVector.dot(vfserve[0][v], vhelp2[1]));
			}
			if (setS>setF) {
				reverse[v] =true;
			}
		}

		// improve swapping by comparing with all neighbours
		int maxIter = Math.max(numElems/10, 50);
		int changed = 1;
		int iter = 0;
		while (changed!=0 && iter<maxIter) {
			changed = 0;
			iter++;
			for (v=0; v<numVerts; v++) {
				int ringSize = adjVert[v].getSize();
				int fa, sa;
				if (reverse[v]) {
					fa = 1; sa = 0;
				} else {
					fa = 0; sa = 1;
				}
				double same = 0.;
				double swapped = 0.;
				for (j=0; j<ringSize; j++) {
					int nb = adjVert[v].m_data[j];
					int nbF, nbS;
					if (reverse[nb]) {
						nbF = 1; nbS = 0;
					} else {
						nbF = 0; nbS = 1;
					}
					vhelp.cross(vnormals[nb], vnormals[v]);
					val = PdVector.angleWithOrientation(vnormals[nb], vnormals[v], vhelp);
					PuReflect.makeRotation(phase, vhelp, val);
					vhelp2[0].leftMultMatrix(phase, vfserve[0][nb]);
					vhelp2[1].leftMultMatrix(phase, vfserve[1][nb]);
					same += Math.abs(PdVector.dot(vfserve[fa][v], vhelp2[nbF]))
							+ Math.abs(PdVector.dot(vfserve[sa][v], vhelp2[nbS]));
					swapped += Math.abs(PdVector.dot(vfserve[sa][v], vhelp2[nbF]))
							+ Math.abs(PdVector.dot(vfserve[fa][v], vhelp2[nbS]));
				}
				if (swapped>same) {
					changed = 1;
					reverse[v] = !reverse[v];
				}
			}
		}

		// swap vectors
		for (v=0; v<numVerts; v++) {
			if (reverse[v]) {
				help.copyArray(vf[0][v]);
				vf[0][v].copyArray(vf[1][v]);
				vf[1][v].copyArray(help);
			}
		}

		// orient vectors along the traversal tree
		for (int k=1; k<numVerts; k++) {
			v = order[k];
			w = p[v];
			vhelp.cross(vnormals[w], vnormals[v]);
			val = PdVector.angleWithOrientation(vnormals[w], vnormals[v], vhelp);
			PuReflect.makeRotation(phase, vhelp, val);
			vhelp2[0].leftMultMatrix(phase, vf[0][w]);
			vhelp2[1].leftMultMatrix(phase, vf[1][w]);
			if (PdVector.dot(vf[0][v], vhelp2[0])<0.) vf[0][v].multScalar(-1.);
			if (PdVector.dot(vf[1][v], vhelp2[1])<0.) vf[1][v].multScalar(-1.);
		}

		for (int k=0; k<2; k++)
			for (v=0; v<numVerts; v++) {
				vfserve[k][v].copyArray(vf[k][v]);
				vfserve[k][v].normalize();
			}

		// improve orientation by comparing with all neighbours
		changed = 1;
		iter = 0;
		while (changed!=0 && iter<maxIter) {
			changed = 0;
			iter++;
			for (v=0; v<numVerts; v++) {
				int ringSize = adjVert[v].getSize();
				double a = 0.;
				double b = 0.;
				for (j=0; j<ringSize; j++) {
					int nb = adjVert[v].m_data[j];
					vhelp.cross(vnormals[nb], vnormals[v]);
					val = PdVector.angleWithOrientation(vnormals[nb], vnormals[v], vhelp);
					PuReflect.makeRotation(phase, vhelp, val);
					vhelp2[0].leftMultMatrix(phase, vfserve[0][nb]);
					vhelp2[1].leftMultMatrix(phase, vfserve[1][nb]);
					a += PdVector.dot(vfserve[0][v], vhelp2[0]);
					b += PdVector.dot(vfserve[1][v], vhelp2[1]);
				}
				if (a<0.) {
					changed = 1;
					vf[0][v].multScalar(-1.);
					vfserve[0][v].multScalar(-1.);
				}
				if (b<0.) {
					changed = 1;
					vf[1][v].multScalar(-1.);
					vfserve[1][v].multScalar(-1.);
				}
			}
		}
		return vf;
	}

	/**
	 * Rotate each vector of the vector field by 90 degrees within the tangent plane.
	 * Dimension of space must be 2 or 3. In 3D the vertex or element normals
	 * of the geometry are used.
	 * @param vf vector field to be rotated.
	 */
	public static void rotateVectorField(PgVectorField vf) {
		if (vf==null)  {
			PsDebug.warning("missing vector field.");
			return;
		}
		PgPointSet geom = vf.getGeometry();
		if (geom==null)  {
			PsDebug.warning("missing geometry of vector field.");
			return;
		}
		int dim = geom.getDimOfVertices();
		if (dim!=2 && dim!=3) {
			PsDebug.warning("void dimension of vertices, currently muss be 2 or 3, found dim="+String.valueOf(dim));
			return;
		}
		PdVector vect[] = vf.getVectors();
		int numVec = vf.getNumVectors();
		PdVector normals[] = null;
		if (dim==2) {
			for (int i=0; i<numVec; i++) {
				vect[i].set(-vect[i].m_data[1], vect[i].m_data[0]);
			}
		} else {
			if (vf.getBasedOn()==1) {
				if (!(geom instanceof PgElementSet)) {
					PsDebug.warning("geometry not instance of elementSet but has element-based vector field.");
					return;
				}
				PgElementSet elemSet =(PgElementSet) geom;
				elemSet.makeElementNormals();
				normals = elemSet.getElementNormals();
			} else {	// otherwise assume vertices
				geom.makeVertexNormals();
				normals = geom.getVertexNormals();
			}
			for (int i=0; i<numVec; i++) {
				vect[i].cross(normals[i], vect[i]);
			}
		}
	}

	/**
	 * Rotate vector field about an angle within the tangent plane.
	 * Dimension of space must be 3. The vertex or element normals
	 * of the geometry are used.
	 * @param vf vector field to be rotated.
	 * @param angle angle of rotation in radians.
	 */
	public static void rotateVectorField(PgVectorField vf, double angle) {
		if (vf==null)  {
			PsDebug.warning("missing vector field.");
			return;
		}
		PgPointSet geom = vf.getGeometry();
		if (geom==null)  {
			PsDebug.warning("missing geometry of vector field.");
			return;
		}
		int dim = geom.getDimOfVertices();
		if (dim!=3) {
			PsDebug.warning("void dimension of vertices, currently muss be 3, found dim="+String.valueOf(dim));
			return;
		}
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		PdVector help;
		PdVector vect[] = vf.getVectors();
		int numVec = vf.getNumVectors();
		if (dim==2) {
			for (int i=0; i<numVec; i++) {
				vect[i].set(c*vect[i].m_data[0] - s*vect[i].m_data[1],
							  s*vect[i].m_data[0] + c*vect[i].m_data[1]);
			}
		} else {
			PdVector normals[] = null;
			help = new PdVector(3);
			if (vf.getBasedOn()==1) {
				if (!(geom instanceof PgElementSet)) {
					PsDebug.warning("geometry not instance of elementSet but has element-based vector field.");
					return;
				}
				PgElementSet elemSet =(PgElementSet) geom;
				elemSet.makeElementNormals();
				normals = elemSet.getElementNormals();
			} else {	// otherwise assume vertices
				geom.makeVertexNormals();
				normals = geom.getVertexNormals();
			}
			for (int i=0; i<numVec; i++) {
				help.cross(normals[i], vect[i]);
				vect[i].blend(c, vect[i], s, help);
			}
		}
	}

	/**
	 * Normalize all vectors of given vector field.
	 */
	public static void normalizeVectorField(PgVectorField vf) {
		if (vf==null)  {
			PsDebug.warning("missing vector field.");
			return;
		}
		int numVec = vf.getNumVectors();
		PdVector vect[] = vf.getVectors();
		for (int i=0; i<numVec; i++) {
			vect[i].normalize();
		}
	}

}
