package jvx.geom;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PvDisplayIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuReflect;
import jv.vecmath.PuVectorGeom;

import jvx.project.PjWorkshop;

/**
 * Workshop to design vector fields on manifolds.
 * 
 */
public class PwVectorField extends PjWorkshop {

	private final static double SINGULARITY_VERTEX_SIZE = 3.;

	//------------------------------ Constants -----------------------------
	
	/**
	 * Center type: ROTATION.
	 */
	public final static int 	TYPE_ROTATION = 0;

	/**
	 * Center type: GRADIENT.
	 */
	public final static int 	TYPE_GRADIENT = TYPE_ROTATION+1;

	/**
	 * Center type: STRAIGHT.
	 */
	public final static int 	TYPE_STRAIGHT = TYPE_GRADIENT+1;

	/**
	 * Center type: LINEAR.
	 */
	public final static int 		TYPE_LINEAR = TYPE_STRAIGHT+1;

	/**
	 * Center type: Z_K.
	 */
	public final static int 		TYPE_Z_K = TYPE_LINEAR+1;

	/**
	 * Center type: 1_Z_K.
	 */
	public final static int 	TYPE_1_Z_K = TYPE_Z_K+1;

	/**
	 * Largest valid center type.
	 */
	protected int 	TYPE_MAX = TYPE_1_Z_K;
	
	/**
	 * String representations of the center types.
	 */
	protected final String[] TYPE_STRINGS={
		PsConfig.getMessage(54210), 
		PsConfig.getMessage(54211), 
		PsConfig.getMessage(54212), 
		PsConfig.getMessage(54213), 
		PsConfig.getMessage(54214),
		PsConfig.getMessage(54395)
	};

	/**
	 * Color for a non selected center.
	 */
	private final static Color COLOR_NOTSELECTED=Color.yellow;
	
	/**
	 * Color for a selected center.
	 */
	private final static Color COLOR_SELECTED=Color.red;
	
	
	//------------------------------ Members -------------------------------

	/**
	 * Selected geometry.
	 */
	protected PgElementSet m_elemSet;

	/**
	 * Selected geometry.
	 */
	protected PgPointSet m_pointSet;

	/**
	 * Flag, whether currently a conversion between vertex and
	 * element based vector field is possible.
	 */
	protected boolean		m_bAllowConvert = true;

	/**
	 * The vector field centers' type.
	 */
	protected PiVector m_centerType;

	/**
	 * The vector field centers.
	 */
	protected PgPointSet m_centers;

	/**
	 * The dimension of the vertices.
	 */
	protected int m_dim;

	/**
	 * The index of the selected center.
	 */
	protected PuInteger m_centerIndex;

	/**
	 * Flag, whether vector field should be tangential to underlying geometry.
	 */
	protected boolean m_bMakeTangential = true;

	/**
	 * The number of vertices or elements the vector field was defined for.
	 */
	protected int m_numVF=-1;

	/**
	 * Copy of the selected vector field without the contributions of the centers.
	 */
	protected PgVectorField m_saveVF;
	
	/**
	 * Selected vector field based upon 'm_pointSet'.
	 */
	protected PgVectorField m_VF;

	/**
	 * Display to add/remove managed geometries.
	 */
	protected PvDisplayIf m_disp;

	/**
	 * Slope of gradient or rotation field.
	 */
	protected PuDouble m_slope;

	/**
	 * Slope in principle direction A.
	 */
	protected PuDouble m_principleA;

	/**
	 * Slope in principle direction B.
	 */
	protected PuDouble m_principleB;

	/**
	 * Angle of the principle directions.
	 */
	protected PuDouble m_angleExp;

	/**
	 * Slope of gradient or rotation field.
	 */
	protected PuDouble m_slope2;

	/**
	 * Influence range of the center.
	 */
	protected PuDouble m_centerInfluence;
	
		/**
	 * Angle in which the field is pointing.
	 */
	protected PuDouble m_angleStraight;

	/**
	 * linearized multiplier X-Direction.
	 */
	protected PuDouble m_xStretch;

	/**
	 * linearized multiplier Y-Direction.
	 */
	protected PuDouble m_yStretch;

	/**
	 * Rotation for linearized vector field on plane.
	 */
	protected PuDouble m_rotation;

	/**
	 * Sheer for linearized vector field on plane.
	 */
	protected PuDouble m_sheer;

	/**
	 * Decay for linearized vector field on plane.
	 */
	protected PuDouble m_decay;

	/**
	 * Decay of inner part for linearized vector field on plane.
	 */
	protected PuDouble m_decInner;

	/**
	 * Factor of z_k vector field.
	 */
	protected PuDouble m_zkFact;

	/**
	 * power of z_k vector field.
	 */
	protected PuInteger m_power;

	/**
	 * Factor of 1_z_k vector field.
	 */
	protected PuDouble m_1_zkFact;

	/**
	 * power of 1_z_k vector field.
	 */
	protected PuInteger m_1_zkPower;

	/**
	 * Scaling factor for vector field.
	 */
	protected PuDouble m_scale;

	//------------------------------ Parameter constants -----------------------------

	/**
	 * Parameter index: 0
	 */
	protected final static	int			 P_INFL = 0;

	/**
	 * Parameter index: 1
	 */
	protected final static	int		 P_ANGSTR = 1;
	
	/**
	 * Parameter index: 2
	 */
	protected final static	int		 P_SLOP = 2;
	
	/**
	 * Parameter index: 3
	 */
	protected final static	int		 P_PRINCA = 3;
	
	/**
	 * Parameter index: 4
	 */
	protected final static	int		 P_PRINCB = 4;
	
	/**
	 * Parameter index: 5
	 */
	protected final static	int		 P_ANGEXP = 5;
	
	/**
	 * Parameter index: 6
	 */
	protected final static	int		 P_SLOP2 = 6;

	/**
	 * Parameter index: 7
	 */
	protected final static	int		 P_XSTRETCH = 7;
	
	/**
	 * Parameter index: 8
	 */
	protected final static	int		 P_YSTRETCH = 8;
	
	/**
	 * Parameter index: 9
	 */
	protected final static	int		 P_ROTATION = 9;
	
	/**
	 * Parameter index: 10
	 */
	protected final static	int		 P_SHEER = 10;
	
	/**
	 * Parameter index: 11
	 */
	protected final static	int		 P_DECAY = 11;
	
	/**
	 * Parameter index: 12
	 */
	protected final static	int			 P_DECINNER = 12;

	/**
	 * Parameter index: 13
	 */
	protected final static	int		 P_ZKFACT = 13;
	
	/**
	 * Parameter index: 14
	 */
	protected final static	int		 P_POWER = 14;
	
	/**
	 * Parameter index: 15
	 */
	protected final static	int		 P_1_ZKFACT = 15;
	
	/**
	 * Parameter index: 16
	 */
	protected final static	int		 P_1_ZKPOWER = 16;

	/**
	 * number of used Parameters: 17
	 */
	protected final static	int		 NUM_PARAMS = 17;

	/**
	 * Default values for parameters.
	 */
	protected final static	double[]		 P_DEF_VALUES = {
		1.,    // P_INFL = 0;
		0.,    // P_ANGSTR = 1;
		0.2,   // P_SLOP = 2
		2.0,   // P_PRINCA = 3
		1.0,   // P_PRINCB = 4
		30,	   // P_ANGEXP = 5
		1.0,   // P_SLOP2 = 6
		0.1,   // P_XSTRETCH = 7
		0.1,   // P_YSTRETCH = 8
		0.1,   // P_ROTATION = 9
		0.0,   // P_SHEER = 10
		0.0,   // P_DECAY = 11
		0.,    // P_DECINNER = 12
		1.0,    // P_ZKFACT = 13
		2,      // P_POWER = 14
		1.0,    // P_1_ZKFACT = 15
		1       // P_1_ZKPOWER = 16	
	};

	/**
	 * Parameters of the centers, one vector for each parameter index.
	 */
	protected PdVector m_parameters[]=new PdVector[NUM_PARAMS];

	//------------------------------ Methods -------------------------------

	/**
	 * Set a center type.
	 * @param index		index of the center.
	 * @param type		type of the center.
	 */
	public void setCenterType(int index, int type) {
		if (m_centers == null) {
			PsDebug.warning("No centers.");
			return;
		}
		if (index < 0 || index >= m_centers.getNumVertices()) {
			PsDebug.warning("Invalid center index = " + index + ".");	
			return;
		}
		if (type < 0 || type > TYPE_MAX) {
			PsDebug.warning("Invalid center type = " + type + ".");
			return;
		}
		m_centerType.setEntry(index, type);
		return;
	}

	/**
	 * Delete all centers and their settings.
	 */
	public void clearCenter() {
		if (m_centers == null) {
			PsDebug.warning("No centers.");
			return ;
		} 
		// The centers, their types and all 17 parameter vectors shrink together. Every per-center
		// array is indexed by center number, and their sizes must stay equal.
		m_centers.setNumVertices(0);
		m_centerType.setSize(0);
		int i=0;
		do {
			m_parameters[i].setSize(0);
		} while (++i<NUM_PARAMS);
		// The bounds 0..0 leave the index at 0, which means no center is selected.
		m_centerIndex.setBounds(0,0,0,0);
	}
	
	/**
	 * Set all vectors to unit length.
	 * @param vf	given vector field
	 */
	public static void normalizeVectorField(PgVectorField vf) {
		if (vf==null)	return;
		PdVector[]	vv = vf.getVectors();
		for (int i=0; i<vv.length; i++) {
			vv[i].normalize();
		}
	}
		
	/**
	 * Set the current selected vector field according to the centers.
	 */
	public void fixVF() {
		// This bakes the current field into the saved copy and drops every center, so later
		// recalculations start from the result. The scale is reset so that it is not applied
		// twice.
		if (m_VF==null) return ;
		if (m_saveVF == null) {
			m_saveVF = new PgVectorField(m_dim);
		}
		m_saveVF.copy(m_VF);
		clearCenter();
		m_scale.setValue(1.0);
	}
	
	/**
	 * Recalculate the vector field.
	 */
	public void calculateVF() {
		if (m_centers == null) {
			PsDebug.warning("No centers.");
			return ;
		}
		if (m_VF == null) {
			PsDebug.warning("No vector field selected.");
			return ;
		}
		// The saved copy may be shorter than the live field. Entries past numv start from zero
		// instead of from saved data.
		int	numv = m_saveVF.getNumVectors();
		
		int geomSize = m_centers.getNumVertices();
		// Center indices in m_centerIndex are 1-based, and 0 means no center is selected. The
		// entry value-1 is therefore colored as selected.
		if (m_centerIndex.getValue() > 0 && m_centers.getNumVertices() > 0 ) {
			for (int i = 0; i < geomSize; i++) {
				m_centers.setVertexColor(i, COLOR_NOTSELECTED);
			}
			m_centers.setVertexColor(m_centerIndex.getValue() - 1, COLOR_SELECTED);
		}
		// Base 0: vertex based, base 1: element based.
		int	basedOn = m_saveVF.getBasedOn();
		if (m_VF.getBasedOn() != basedOn) {
			m_VF.setBasedOn(basedOn);
			if (basedOn==1) {
				m_VF.setGeometry(m_elemSet);
			} else {
				m_VF.setGeometry(m_pointSet);
			}
		}
		int		numVect=m_VF.getNumVectors();
		if (numVect<1) return ;
		int 		i, j;
		PdVector 	vertex; 
		PdVector[] 	vertices = m_pointSet.getVertices();
		PiVector  	elements[] = null;
		PdVector  	enormals[] = null;
		PdVector  	normal = null, vnormals[] = null;
		PdVector  	pos = null;
		PdVector[]	vv = m_VF.getVectors();
		PdVector[]	savv = m_saveVF.getVectors();
		
		PdVector contrib = new PdVector(m_dim);
		PdVector dir = new PdVector(m_dim);


		if (m_elemSet != null) {
			elements = m_elemSet.getElements();
			enormals = m_elemSet.getElementNormals();
			vnormals  = ((PgPointSet)m_elemSet).getVertexNormals();
		}

		// Every vector is rebuilt from the saved copy plus the sum of the center contributions.
		// Repeated calls therefore never accumulate on top of each other.
		for (j = 0; j<numVect; j++) {
			// Copy old vector field if possible.
			if (j < numv) {
				vv[j].copy(savv[j]);
			} else {
				vv[j].setConstant(0.);
			}
			if (basedOn==0) {
				// For a vertex-based field, the normal comes from the vertex normals only when an
				// element set exists. Otherwise the normal may be null, or left over from an
				// earlier iteration.
				pos = vertices[j];
				if (vnormals != null) {
					normal = vnormals[j];
				}
			} else if (basedOn==1) {
				// Approximate center of element for rotation field.
				pos = new PdVector(m_dim);
				int elen = elements[j].getSize();
				for (i = 0; i < elen; i++) {
					pos.add(vertices[elements[j].getEntry(i)]);
				}
				pos.multScalar(1. / elen);
				normal = enormals[j];
			}
			if (normal != null) {
				normal.normalize();
			}
			// Make all vectors tangential to underlying geometry.
			if (m_bMakeTangential && m_dim > 2) {
				PuVectorGeom.projectOntoPlane(vv[j], normal);
			}

			for (int c = 0; c < geomSize; c++) {
				vertex = m_centers.getVertex(c);

				switch (m_centerType.getEntry(c)) {
				case TYPE_GRADIENT:
					// Calculate distance to center.
					dir.sub(vertex, pos);
					// Form of gradient field.
					dir.multScalar(Math.exp(-2 * dir.length()
							* 0.15));
					if (m_bMakeTangential && m_dim > 2 && m_elemSet != null) {
						// Make all vectors tangential to underlying geometry.
						PuVectorGeom.projectOntoPlane(dir, normal);
					}
					// Add up the contributions.
					dir.multScalar(m_parameters[P_SLOP2].getEntry(c));
					vv[j].add(dir);
					break;

				case TYPE_STRAIGHT:
					// Calculate distance to center.
					if (m_dim > 2) {
						dir.copy(vertex);
						if (m_bMakeTangential && m_elemSet != null) {
							// Make all vectors tangential to underlying
							// geometry.
							PuVectorGeom.projectOntoPlane(dir, normal);
						}
						if( dir.length() > 0.0000000001) {
							dir.normalize();
						}
					} else {
						double angl = m_parameters[P_ANGSTR].getEntry(c) / 180. * Math.PI;
						dir.setEntry(0, Math.cos(angl));
						dir.setEntry(1, Math.sin(angl));
					}
					// Add up the contributions.
					dir.multScalar(m_parameters[P_INFL].getEntry(c));
					vv[j].add(dir);
					break;

				case TYPE_ROTATION:
					// Calculate distance to center.
					dir.sub(vertex, pos);
					if (m_dim > 2) {
						// Form of rotation field.
						dir.multScalar(Math.exp(-2 * dir.length()
								/ Math.max(m_parameters[P_PRINCA].getEntry(c),0.0001)));
						if (m_bMakeTangential && m_elemSet != null) {
							// Make all vectors tangential to underlying geometry.
							PuVectorGeom.projectOntoPlane(dir, normal);
						}
						dir.multScalar(m_parameters[P_SLOP].getEntry(c));
						// On a surface the rotation is n x dir, which stays tangential. Without
						// elements, the cross product is taken with the center position instead.
						// The result is then reset to the length of dir, so only its direction
						// comes from the cross product.
						if (m_elemSet != null)
							contrib.cross(normal, dir);
						else
							contrib.cross(vertex, dir);
						contrib.setLength(dir.length());
					} else {
						double princA = m_parameters[P_PRINCA].getEntry(c);
						// A and B are the squared principal slopes, clamped to 1e-10 so that the
						// divisions below cannot divide by zero when a slope is 0.
						double A = princA*princA;
						if (A < 0.0000000001) A=0.0000000001;
						double princB = m_parameters[P_PRINCB].getEntry(c);
						double B = princB*princB;
						if (B < 0.0000000001) B=0.0000000001;
						double factor = m_parameters[P_SLOP].getEntry(c);
						// The value sq is sqrt(e), about 1.6487. Together with (A+B)/2 it sets the
						// strength of the elliptic rotation.
						double sq = Math.sqrt( Math.exp(1.) );
						double angl = m_parameters[P_ANGEXP].getEntry(c)/180.*Math.PI;
						double sinus = Math.sin(angl);
						double cosin = Math.cos(angl);
						double px = dir.getEntry(0);
						double py = dir.getEntry(1);
						// The offset is rotated into the principal axes by the angle P_ANGEXP,
						// given in degrees. For example, 30 degrees gives cos 0.866 and sin 0.5.
						double pxx = px*cosin + py*sinus;
						double pyy = py*cosin - px*sinus;
						// This is a Gaussian with variances A and B along the rotated axes. The
						// contribution is the rotated gradient of that Gaussian scaled by P_SLOP,
						// so the field circles the center.
						double exppart = Math.exp( -0.5*( (pxx*pxx)/A + (pyy*pyy)/B ) );
						contrib.setEntry(0, -factor* (sq/2. )*(A+B)*( pxx*sinus/A + pyy*cosin/B )*exppart );
						contrib.setEntry(1, factor* (sq/2. )*(A+B)*( pxx*cosin/A - pyy*sinus/B )*exppart );
					}
					// Add up the contributions.
					vv[j].add(contrib);
					break;

				case TYPE_LINEAR:
					if (m_dim == 2) {
						// The linear field uses pos - vertex, the opposite sign from the other
						// types. Inside radius P_DECINNER there is no decay. Outside it, the decay
						// is exp(-decay*r^2/2).
						dir.sub( pos, vertex );
						double px = dir.getEntry(0);
						double py = dir.getEntry(1);
						double decay = m_parameters[P_DECAY].getEntry(c);
						double radialDist = Math.sqrt(px*px+py*py) - m_parameters[P_DECINNER].getEntry(c);
						if (radialDist < 0.) radialDist = 0.;
						double exppart = Math.exp( -decay * (radialDist*radialDist)/2. );
						px = exppart*px;
						py = exppart*py;
						double rot = m_parameters[P_ROTATION].getEntry(c);
						double shear = m_parameters[P_SHEER].getEntry(c);
						contrib.setEntry(0, 
							m_parameters[P_XSTRETCH].getEntry(c) * px 	- rot * py + shear * py );
						contrib.setEntry(1, 
							m_parameters[P_YSTRETCH].getEntry(c) * py  + rot* px );
						// Add up the contributions.
						vv[j].add(contrib);
					}
					break;

				case TYPE_Z_K:
					if (m_dim!=2) break;
					dir.sub( vertex, pos );
					// The complex point is taken as (x - i*y)/8, which is the conjugate of the
					// offset scaled by 1/8.
					double px = dir.getEntry(0)/8.;
					double py = - dir.getEntry(1)/8.;
					// The stored value P_POWER is k, and power=k-1 is the derivative order. k<=0
					// gives zero, k=1 gives the constant 1, and higher k multiply the value by the
					// point (power-1) times, which gives z^(k-1). The
					// result is scaled by (power+1)*factor.
					int power = (int)m_parameters[P_POWER].getEntry(c)-1;
					// Negative powers give no contribution.
					if (power < -1) power = -1;
					double qx,qy;
					switch(power) {
					case -1:
						qx = 0.;
						qy = 0.;
						break;
					case 0:
						qx = 1.;
						qy = 0.;
						break;
					default:
						// One complex multiplication step maps (px,py) to (px*zx-py*zy, px*zy+py*zx).
						// The old py is kept in pxx because py is overwritten first.
						double zx = px, zy = py;
						for (int _k=1;_k < power;_k++) {
							double pxx = py;
							py = px*zy + py*zx;
							px = px*zx - pxx*zy;
						}
						double factor = m_parameters[P_ZKFACT].getEntry(c);
						qx = (power+1) *factor * px;
						qy = (power+1) *factor * py;
						break;
					}
					contrib.setEntry( 0, qx );
					contrib.setEntry( 1, qy );
					// Add up the contributions.
					vv[j].add(contrib);
					break;

			case TYPE_1_Z_K:
				if (m_dim!=2) break;
				// From here px, py, qx, qy and power reuse the variables declared under TYPE_Z_K
				// in the same switch block.
				dir.sub( vertex, pos );
				px = dir.getEntry(0);
				py = dir.getEntry(1);
				// The stored value P_1_ZKPOWER is k, and power=k+1. Negative values are clamped to
				// 0, which gives no contribution. For k=0, power=1, so the factor -(power-1) is 0
				// and the contribution is zero as well.
				power = (int)m_parameters[P_1_ZKPOWER].getEntry(c)+1;
				// Negative powers give no contribution.
				if (power < 0) power = 0;
				switch(power) {
				case 0:
					qx = 0.;
					qy = 0.;
					break;
				default:
					double radsqu = px*px + py*py;
					double zx = px, zy = py;
					for (int _k=1;_k < power;_k++) {
						// The squared radius is multiplied by r^2 (power-1) times, so the denominator
						// is r^(2*power). Near the center it is cut off below 1e-10, and the
						// contribution there is set to zero.
						radsqu = radsqu*(zx*zx + zy*zy);
					}
					if (radsqu < 0.0000000001) {
						qx = 0.;
						qy = 0.;
					} else {
						for (int _k=1;_k < power;_k++) {
							double pxx = py;
							py = px*zy + py*zx;
							px = px*zx - pxx*zy;
						}
						double factor =  m_parameters[P_1_ZKFACT].getEntry(c);
						qx = px*(-(power-1)* factor/radsqu);
						qy = py*(-(power-1)* factor/radsqu);
					}
					break;
				}
				contrib.setEntry( 0, qx );
				contrib.setEntry( 1, qy );
				// Add up the contributions.
				vv[j].add(contrib);
				break;

				}
			}

			// Rescale the resulting vector.
			vv[j].multScalar(m_scale.getValue());
		}
		if (m_VF.hasInspector("Info") && 
		 		((Component)m_VF.getInspector("Info")).isShowing()) {
			m_VF.getInspector("Info").update(m_VF);
		}
	}

	
	/**
	 * Set the influence of a center.
	 * @param index		index of the center.
	 * @param influence	influence of the center.
	 */
	public void setCenterInfluence(int index, double influence) {
		if (m_centers == null) {
			PsDebug.warning("No centers.");
			return ;
		}
		if (index < 0 || index >= m_centers.getNumVertices()) {
			PsDebug.warning("Invalid center index = " + index + ".");	
			return ;
		}
		m_parameters[P_INFL].setEntry(index, influence);
	}

	/**
	 * Receive model update messages.
	 * This Method has to be implemented by all classes
	 * that add them selves to a model as update listeners.
	 * @param event	event that occured in the model.
	 */
	public boolean update(Object event) {
		int	value;

		if (event == null) {
			return super.update(event);
		}
		// While this workshop is sending updates itself, events that come back are forwarded
		// without any recalculation. This guard stops the update loop between the workshop, its
		// geometry and its controls.
		if (m_bUpdateSender) {
			return super.update(null);
		} 
		value = m_centerIndex.getValue();
		// The field is calculated twice: once before and once after the center index and center
		// geometry are refreshed, so it reflects any changes those updates made.
		if (event == this) {
			m_bUpdateSender = true;
			if (m_VF != null) {
				calculateVF();
				m_VF.update(null);
			}
			if (m_centers != null) {
				m_centers.update(m_centers);
			}
			if (m_centerIndex != null) {
				m_centerIndex.update(m_centerIndex);
			}
			if (m_VF != null) {
				calculateVF();
				m_VF.update(null);
			}
			if(m_pointSet != null) {
				m_pointSet.update(null);
			}
			m_bUpdateSender = false;
			return super.update(this);
		} else if (event == m_centers) {
			adaptParametersToSize();
			if (m_pointSet != null && m_VF != null) {
				calculateVF();
				m_VF.update(null);
				m_bUpdateSender =  true;		
				m_pointSet.update(null);
				m_bUpdateSender = false;		
			}
			return super.update(null);
		} else if (event  == m_centerIndex) {
			if (m_pointSet != null && m_VF != null) {
				calculateVF();
				m_bUpdateSender = true;		
				m_VF.update(null);
				m_pointSet.update(null);
				m_bUpdateSender = false;		
			}
			// The flag is already set when update(this) runs, so that recursive call returns at
			// the guard above and only forwards to the superclass.
			m_bUpdateSender = true;
			m_centers.update(m_centers);
			update(this);
			m_bUpdateSender = false;
			return super.update(null);
		} else if (event == m_pointSet)	{
			updateStateFromGeometry();
			update(this);
			return super.update(null);
		} else if (event == m_centerInfluence) {
			if (value > 0) {
				m_parameters[P_INFL].setEntry(value-1, m_centerInfluence.getValue());
			}
		} else if (event == m_angleStraight && value > 0) {
			if (value > 0) {
				m_parameters[P_ANGSTR].setEntry(value-1, m_angleStraight.getValue());
			}
		} else if (event == m_slope) {
			if (value > 0) {
				m_parameters[P_SLOP].setEntry(value-1, m_slope.getValue());
			}
		} else if (event == m_principleA) {
			if (value > 0) {
				m_parameters[P_PRINCA].setEntry(value-1, m_principleA.getValue());
			}
		} else if (event == m_principleB) {
			if (value > 0) {
				m_parameters[P_PRINCB].setEntry(value-1, m_principleB.getValue());
			}

		} else if (event == m_angleExp) {
			if (value > 0) {
				m_parameters[P_ANGEXP].setEntry(value-1, m_angleExp.getValue());
			}
		} else if (event == m_slope2) {
			if (value > 0) {
				m_parameters[P_SLOP2].setEntry(value-1, m_slope2.getValue());
			}
		} else if (event == m_xStretch) {
			if (value > 0) {
				m_parameters[P_XSTRETCH].setEntry(value-1, m_xStretch.getValue());
			}
		} else if (event == m_yStretch) {
			if (value > 0) {
				m_parameters[P_YSTRETCH].setEntry(value-1, m_yStretch.getValue());
			}
		} else if (event == m_rotation) {
			if (value > 0) {
				m_parameters[P_ROTATION].setEntry(value-1, m_rotation.getValue());
			}
		} else if (event == m_sheer) {
			if (value > 0) {
				m_parameters[P_SHEER].setEntry(value-1, m_sheer.getValue());
			}
		} else if (event == m_decay) {
			if (value > 0) {
				m_parameters[P_DECAY].setEntry(value-1, m_decay.getValue());
			}
		} else if (event == m_decInner) {
			if (value > 0) {
				m_parameters[P_DECINNER].setEntry(value-1, m_decInner.getValue());
			}
		} else if (event == m_zkFact) {
			if (value > 0) {
				m_parameters[P_ZKFACT].setEntry(value-1, m_zkFact.getValue());
			}
		} else if (event == m_power) {
			if (value > 0) {
				m_parameters[P_POWER].setEntry(value-1, m_power.getValue());
			}
		} else if (event == m_1_zkFact) {
			if (value > 0) {
				m_parameters[P_1_ZKFACT].setEntry(value-1, m_1_zkFact.getValue());
			}
		} else if (event == m_1_zkPower) {
			if (value > 0) {
				m_parameters[P_1_ZKPOWER].setEntry(value-1, m_1_zkPower.getValue());
			}
		} else if (event == m_scale) {
		} else {
			return super.update(event);
		}

		// Recalculate the vector field and notify the geometry.
		if (m_VF != null && m_pointSet != null) {
			calculateVF();
			m_bUpdateSender =  true;
			m_VF.update(null);
			m_bUpdateSender = false;
		}
		// Notify the point set, if one is present.
		if (m_pointSet != null) {
			m_bUpdateSender = true;
			m_pointSet.update(null);
			m_bUpdateSender = false;
		}

		return super.update(null);
	}

	/**
	 * Make a new empty vector field based on the element set.
	 * @param basedOn		determine, if field is based on vertices or elements
	 */
	public void makeNewVF(int basedOn) {
		if (m_pointSet == null) {
			PsDebug.warning("No geometry set.");
			return;
		}
		if (basedOn==1 && m_elemSet == null) {
			PsDebug.warning("No element set set.");
			return;
		}
		// The field is registered with the point set even if it is element-based. Only the first
		// field added becomes selected automatically.
		PgVectorField vf = new PgVectorField(m_dim, basedOn);
		vf.setName(PsConfig.getMessage(45053) + "[" + PsObject.getNumObjects() + "]");
		vf.setGeometry( m_pointSet );
		m_pointSet.addVectorField(vf);
	  	if (m_pointSet.getNumVectorFields() == 1) {
			setSelectedVF(0);
		}
	}

	/**
	 * Get status of convert menu toggle button.
	 * @return Returns true if conversion between vertex and vector element
	 * field is allowed.
	 */
	public boolean isEnabledConvert() {
		return m_bAllowConvert;
	}

	/**
	 * Rotates given vector field on its underlying manifold.
	 * 
	 * @param vf
	 *            Given vector field.
	 */
	public static void rotateVectorField(PgVectorField vf) {
		if (vf == null)
			return;
		// A base of 1 means element-based with element normals. Anything else uses vertex normals.
		// Only 3D geometry is handled, and other dimensions are left unchanged.
		int basedOn = vf.getBasedOn();
		if (basedOn == 1) {
			// Retrieve geometry.
			PgPointSet geom = vf.getGeometry();
			if (geom != null && geom instanceof PgElementSet) {
				PgElementSet elemSet = (PgElementSet) geom;
				if (elemSet.getDimOfVertices() != 3) {
					return;
				}
				int numElements = elemSet.getNumElements();
				PdVector src = new PdVector(3);

				// Retrieve element normals.
				elemSet.assureElementNormals();
				PdVector[] elemNormals = elemSet
						.getElementNormals();

				// Retrieve vector data.
				PdVector vectors[] = vf.getVectors();

				// Rotate the vector field.
				for (int i = 0; i < numElements; i++) {
					// The rotation by 90 degrees is n x v. This is exact only for tangential
					// vectors, and a normal component is dropped.
					src.cross(elemNormals[i], vectors[i]);
					vectors[i].copyArray(src);
				}
			} else {
				return;
			}
		} else {
			// Retrieve geometry.
			PgPointSet pointSet = vf.getGeometry();
			if (pointSet.getDimOfVertices() != 3) {
				return;
			}
			int numVertices = pointSet.getNumVertices();
			PdVector src = new PdVector(3);

			// Retrieve vertex normals.
			pointSet.assureVertexNormals();
			PdVector[] vertexNormals = pointSet
					.getVertexNormals();

			// Retrieve vector data.
			PdVector vectors[] = vf.getVectors();

			// Rotate the vector field.
			for (int i = 0; i < numVertices; i++) {
				src.cross(vertexNormals[i], vectors[i]);
				vectors[i].copyArray(src);
			}
		}
	}

	/**
	 * Rotates given vector field on its underlying manifold.
	 * 
	 * @param vf
	 *            Given vector field.
	 * @param rot
	 *            Angle to rotate.
	 */
	public static void rotateVectorField(PgVectorField vf, double rot ) {
		if (vf == null)
			return;
		double	cosang = Math.cos(rot);
		double	sinang = Math.sin(rot);
		int basedOn = vf.getBasedOn();
		PdVector src = new PdVector( 3 );
		if (basedOn == 1) {
			
			// Retrieve geometry.
			PgPointSet geom = vf.getGeometry();
			if (geom != null && geom instanceof PgElementSet) {
				PgElementSet elemSet = (PgElementSet) geom;
				if (elemSet.getDimOfVertices() != 3) {
					return;
				}
				int numVertices = elemSet.getNumElements();

				// Retrieve element normals.
				elemSet.assureElementNormals();
				PdVector[] elemNormals = elemSet
						.getElementNormals();

				// Retrieve vector data.
				PdVector vectors[] = vf.getVectors();

				// Rotate the vector field.
				for (int i = 0; i < numVertices; i++) {
					// This applies Rodrigues' rotation without the axial term, v*cos + (n x
					// v)*sin, which is valid for vectors tangent to the unit normal. For example,
					// rot=pi/2 reduces it to n x v.
					src.cross(elemNormals[i], vectors[i]);
					src.multScalar(sinang);
					vectors[i].multScalar(cosang);
					vectors[i].add(src);
				}
			} else {
				return;
			}
		} else {
			// Retrieve geometry.
			PgPointSet pointSet = vf.getGeometry();
			if (pointSet.getDimOfVertices() != 3) {
				return;
			}
			int numVertices = pointSet.getNumVertices();
			
			// Retrieve vertex normals.
			pointSet.assureVertexNormals();
			PdVector[] vertexNormals = pointSet
					.getVertexNormals();
			
			// Retrieve vector data.
			PdVector vectors[] = vf.getVectors();

			// Rotate the vector field.
			for (int i = 0; i < numVertices; i++) {
				src.cross(vertexNormals[i], vectors[i]);
				src.multScalar(sinang);
				vectors[i].multScalar(cosang);
				vectors[i].add(src);
			}
		}
	}

	/**
	 * Adapt parameter vectors dynamically to number of centers.
	 */
	private void adaptParametersToSize() {
		// When centers were added outside the add methods, the new slots get type ROTATION and
		// default parameters. When centers were removed, the arrays are cut down. In both cases
		// the index bounds become 1..size.
		if (m_centers.getNumVertices() > m_centerType.getSize()) {
			int oldSize = m_centerType.getSize();
			int	newSize = m_centers.getNumVertices();
			m_centerType.setSize(newSize);
			int ii=0;
			do {
				m_parameters[ii].setSize(newSize);
			} while (++ii<NUM_PARAMS);
			for (int i = oldSize; i < newSize; i++) {
				((P_Vector)m_centers.getVertex(i)).setName(String.valueOf(i+1));
				m_centerType.setEntry(i, TYPE_ROTATION);
				int ll=0;
				do {
					m_parameters[ll].setEntry(i, P_DEF_VALUES[ll]);
				} while (++ll<NUM_PARAMS);
			}
			m_centerIndex.setBounds(1,newSize,1,2);
		} else if (m_centers.getNumVertices() < m_centerType.getSize()) {
			int	newSize = m_centers.getNumVertices();
			m_centerType.setSize(newSize);
			int ii=0;
			do {
				m_parameters[ii].setSize(newSize);
			} while (++ii<NUM_PARAMS);
			m_centerIndex.setBounds(1,newSize,1,2);
		}
		// Select the first tagged center.
		int i = 0;
		int	centerSize = m_centers.getNumVertices();
		int value = m_centerIndex.getValue();
		for (i=0; i < centerSize; i++) {
			if ( m_centers.hasTagVertex(i, 11) ) {
				if (value != i+1) {
					m_centerIndex.setValue(i+1);
					return;
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Adds a center at a random position.
	 * @param type		Center type.
	 */
	public void addCenter(int type) {
		if (m_centers == null) {
			PsDebug.warning("missing centers.");
			return ;
		}
		PdVector vertex = new PdVector(m_dim);
		// Every coordinate gets the same random value in [0, 0.5), so a random center lies on the
		// diagonal.
		vertex.setConstant(Math.random() / 2.);
		((P_Vector)vertex).setName(String.valueOf(m_centers.getNumVertices()+1));
		m_centers.addVertex(vertex);
		int newSize = m_centers.getNumVertices();
		m_centerType.setSize(newSize);
		m_centerType.setEntry(newSize - 1, type);
		int ii=0;
		do {
			m_parameters[ii].setSize(newSize);
			m_parameters[ii].setEntry(newSize - 1, P_DEF_VALUES[ii]);
		} while (++ii<NUM_PARAMS);
		m_centerIndex.setBounds(1,newSize,1,2);
		if (m_centers.getNumVertices() == 1) {
			selectCenter(0);
		}
	}

	/**
	 * Add a center of the given type at a random position.
	 * @param type		Center type.
	 * @param size		initial value of all parameters of the center.
	 */
	public void addCenter(int type, double size) {
		if (m_centers == null) {
			PsDebug.warning("No centers.");
			return ;
		}
		PdVector vertex = new PdVector(m_dim);
		vertex.setConstant(Math.random() / 2.);
		((P_Vector)vertex).setName(String.valueOf(m_centers.getNumVertices()+1));
		m_centers.addVertex(vertex);
		int newSize = m_centers.getNumVertices();
		m_centerType.setSize(newSize);
		m_centerType.setEntry(newSize - 1, type);
		int ii=0;
		do {
			m_parameters[ii].setSize(newSize);
			m_parameters[ii].setEntry(newSize - 1, size);
		} while (++ii<NUM_PARAMS);
		m_centerIndex.setBounds(1,newSize,1,2);
		if (m_centers.getNumVertices() == 1) {
			selectCenter(0);
		}
	}

	/**
	 * Get status of update lock.
	 * @return	Returns false.
	 */
	public boolean isEnabledUpdates() {
		return false;
	}

	/**
	 * Add a center with the given type and parameter value to the given position.
	 * @param position	position of the center.
	 * @param type		Center type.
	 * @param size		initial value of all parameters of the center.
	 */
	public void addCenter(PdVector position, int type, double size) {
		if (m_centers == null) {
			PsDebug.warning("No centers.");
			return ;
		}
		PdVector vertex = new PdVector(m_dim);
		vertex.copy(position);
		((P_Vector)vertex).setName(String.valueOf(m_centers.getNumVertices()+1));
		m_centers.addVertex(vertex);
		int newSize = m_centers.getNumVertices();
		m_centerType.setSize(newSize);
		m_centerType.setEntry(newSize - 1, type);
		int ii=0;
		do {
			m_parameters[ii].setSize(newSize);
			m_parameters[ii].setEntry(newSize - 1, size);
		} while (++ii<NUM_PARAMS);
		m_centerIndex.setBounds(1,newSize,1,2);
		if (m_centers.getNumVertices() == 1) {
			selectCenter(0);
		}
	}

	/**
	 * Add a center at the given position.
	 * @param position	position of the center.
	 * @param type		Center type.
	 */
	public void addCenter(PdVector position, int type) {
		if (m_centers == null) {
			PsDebug.warning("missing centers.");
			return ;
		}
		PdVector vertex = new PdVector(m_dim);
		vertex.copy(position);
		((P_Vector)vertex).setName(String.valueOf(m_centers.getNumVertices()+1));
		m_centers.addVertex(vertex);
		int newSize = m_centers.getNumVertices();
		m_centerType.setSize(newSize);
		m_centerType.setEntry(newSize - 1, type);
		int ii=0;
		do {
			m_parameters[ii].setSize(newSize);
			m_parameters[ii].setEntry(newSize - 1, P_DEF_VALUES[ii]);
		} while (++ii<NUM_PARAMS);
		m_centerIndex.setBounds(1,newSize,1,2);
		if (m_centers.getNumVertices() == 1) {
			selectCenter(0);
		}
	}

	/**
	 * Converts the given vector field to the other type of base.
	 */
	protected void convertToOtherBase() {

		if (m_VF != null && m_saveVF != null) {
			if (m_elemSet == null) {
				PsDebug.warning("geometry is not an element set");
				return;
			}
			if( m_saveVF.getBasedOn() == 1) {
				m_saveVF.copy(getInterpolatedVertexBased(m_saveVF, null));
			} else {
				m_saveVF.copy(getInterpolatedElementBased(m_saveVF, null));
			}
		} else {
			PsDebug.warning("no vector field selected");
		}
	}

	/**
	 * Set status of tangential vector field.
	 * @param tangential	Flag: true makes field tangential.
	 */
	public void setMakeTangential(boolean tangential) {
		m_bMakeTangential = tangential;
	}

	/**
	 * Get number of centers.
	 * @return the number of centers read.
	 */
	public int getNumCenters() {
		if (m_centers == null) return -1;
		// This returns -1 rather than 0 when no center set exists.
		return m_centers.getNumVertices();
	}

	/**
	 * Cancel the workshop and remove it from the desktop.
	 */
	public void cancel() {
		if( m_saveVF != null) {
			// The live field goes back to its state from before the centers were added.
			m_VF.copy( m_saveVF );
		}
		clearCenter();
		m_bUpdateSender = true;
		m_pointSet.update(null);
		m_bUpdateSender = false;
		removeGeometry();
		if (m_centers != null && m_disp != null) {
			m_disp.removeGeometry(m_centers);
		}
		// update(this) runs after removeGeometry has nulled the point set.
		update(this);
		m_disp = null;
	}

	/**
	 * Get the selected vector field index.
	 * @return Selected vector field index.
	 */
	public int getSelectedVFIndex() {
		if (m_pointSet == null) return -1;
		return m_pointSet.getIndexOfVectorField(m_pointSet.getSelectedVectorField());
	}

	/**
	 * Close the workshop window and return results.
	 */
	public void close() {
		// fixVF must run before cancel, because cancel copies the saved field back. Baking first
		// makes the closed result the one that is kept.
		fixVF();
		update(this);
		cancel();
	}

	/**
	 * Sets display to add/remove 3D manifold.
	 * Only if a viewer is defined, this plug in will be actively working.
	 * @param disp		viewer to add manifold geometry to.
	 */
	public void setDisplay( PvDisplayIf disp ) {
		if (m_disp != null && m_centers != null) {
			m_disp.removeGeometry(m_centers);
		}
		super.setDisplay(disp);
		m_disp = disp;
		if (m_disp != null && m_centers != null) {
			m_disp.addGeometry(m_centers);
		}
	}
	
	public void reset() {
	}
	
	/**
	 * Constructor for embedding manifold into workshop.
	 */
	public PwVectorField() {
		this(null);
	}
	
	/**
	 * Compute an element based vector field from a vertex based one by
	 * averaging the vectors at the vertices of each element.
	 * @return the element based vector field, or null if the geometry is no element set.
	 */
	public static PgVectorField getInterpolatedElementBased(PgVectorField elemVF, PgVectorField vertexVF) {
		PgPointSet	geom = elemVF.getGeometry();
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("underlying geometry of vector field is no element set");
			return null;
		}
		PgElementSet	elemSet = (PgElementSet)geom;
		int	basedOn = elemVF.getBasedOn();
		int dim = elemVF.getDimOfVectors();
		PdVector[]	vects = elemVF.getVectors();
		// The instanceof test above already excludes null, so this branch never runs.
		if (elemSet == null) {
			PsDebug.warning("geometry of 'this' is no element set");
			return null;
		}
		if (vertexVF == null) {
			vertexVF = new PgVectorField(dim);
			vertexVF.setName(PsConfig.getMessage(45054) + " " + elemVF.getName());
		}
		// This method is a converter despite its parameter names. A field that is already
		// element-based is copied through, and only a vertex-based one is averaged.
		if (basedOn == 1) {
			vertexVF.copy( elemVF );
			return vertexVF;
		}
		vertexVF.setBasedOn(1);
		vertexVF.setGeometry(elemSet);
		// Average the vertex vectors of each element.
		int geomSize = elemSet.getNumElements();
		PiVector elements[] = elemSet.getElements();
		for (int j = 0; j < geomSize; j++) {
			PdVector vf = new PdVector(dim);
			vf.setConstant(0);
			int elementLength = elements[j].getSize();
			for (int k = 0; k < elementLength; k++) {
				vf.add(vects[elements[j].getEntry(k)] );
			}
			// The element vector is the plain mean of its vertex vectors. For example, vectors 1,
			// 2 and 3 on a triangle give 2.
			vf.multScalar(1. / elementLength);
			vertexVF.setVector(j, vf);
		}
		return vertexVF;
	}
	
	/**
	 * Compute a vertex based vector field from an element based one by
	 * area weighted averaging over the elements around each vertex.
	 * @return the vertex based vector field, or null if the geometry is no element set.
	 */
	public static PgVectorField getInterpolatedVertexBased(PgVectorField vertexVF, PgVectorField elemVF) {
		PgPointSet	geom = vertexVF.getGeometry();
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("underlying geometry of vector field is no element set");
			return null;
		}
		PgElementSet	elemSet = (PgElementSet)geom;
		int	basedOn = vertexVF.getBasedOn();
		int dim = vertexVF.getDimOfVectors();
		PdVector[]	vects = vertexVF.getVectors();
		if (elemSet == null) {
			PsDebug.warning("geometry of 'this' is no element set");
			return null;
		}
		if (elemVF == null) {
			elemVF = new PgVectorField(dim);
			elemVF.setName(PsConfig.getMessage(45054) + " " + vertexVF.getName());
		}
		// A field that is already vertex-based is copied through.
		if (basedOn == 0) {
			elemVF.copy( vertexVF );
			return elemVF;
		}
		elemVF.setBasedOn(0);
		elemVF.setGeometry(elemSet);
		// Area weighted average of the element vectors around each vertex.
		int geomSize = ((PgPointSet) elemSet).getNumVertices();
		PgVertexStar vstar = new PgVertexStar();
		PdVector tmpPdVector = new PdVector(dim);
		for (int j = 0; j < geomSize; j++) {
			PdVector vf = new PdVector(dim);
			vf.setConstant( 0 );
			vstar.makeVertexStar(elemSet, j, -1);
			PiVector elVect = vstar.getElement();
			int vstarSize = elVect.getSize();
			double	volume = 0;
			for (int i = 0; i < vstarSize; i++) {
				int k = elVect.m_data[i];
				double area = ((PgElementSet) elemSet).getAreaOfElement(k);
				tmpPdVector.copy(vects[k]);
				tmpPdVector.multScalar(area);
				vf.add(tmpPdVector);
				volume += area;
			}
			// A vertex with no surrounding element area keeps the zero vector instead of dividing
			// by zero.
			if (volume > 0) {
				vf.multScalar(1./volume);
			}
			elemVF.setVector(j, vf);
		}
		return elemVF;
	}
	
	/**
	 * Reorientate the given vectorfield on a triangle mesh.
	 * @param vectors		Given vector data.
	 * @param geom			Underlaying geometry.
	 * @return Oriented vector field.
	 */
	public static PdVector[][] vectorFieldFromEigenVectors(PdVector vectors[][], PgElementSet geom) {
		if (geom == null) {
			PsDebug.warning("Given geometry is null. No action.");
			return vectors;
		}
		int numVertices = geom.getNumVertices();
		if (vectors.length < 2 || vectors[0].length < numVertices
				|| vectors[1].length < numVertices) {
			PsDebug.warning("Given vectors do not have the necessary size.");
			return vectors;
		}

		// Create vertex adjacency lists from the edges of the elements.
		PiVector elements[] = (geom).getElements();
		PiVector neighbours[] = (geom).getNeighbours();
		int numElems = geom.getNumElements();
		PdVector eigVect0 = new PdVector(3);
		boolean recentlyChanged[] = new boolean[numVertices];
		PdVector eigVect1 = new PdVector(3);
		PdVector proj[] = PdVector.realloc(null, 2, 3);
		PdMatrix rot = new PdMatrix(3);
		Vector adjacent[] = new Vector[numVertices];
		for (int i = 0; i < numVertices; i++)
			adjacent[i] = new Vector<Integer>(6, 6);

		for (int i = 0; i < numElems; i++) {
			int num_v = elements[i].getSize();
			for (int j = 0; j < num_v; j++) {
				if (neighbours[i].m_data[j] > i)
					continue;
				// Each edge (v1,v2) of the element is visited from only one of its two elements:
				// the pass is skipped when the neighbour across edge j has a larger index, so
				// every shared edge enters the adjacency lists once per direction. A boundary edge
				// has a neighbour index below i, so it is always taken.
				int v1 = elements[i].m_data[(j + 1) % num_v];
				int v2 = elements[i].m_data[(j + 2) % num_v];
				adjacent[v1].addElement(new Integer(v2));
				adjacent[v2].addElement(new Integer(v1));
			}
		}

		// Prepare compact form of the adjacency-lists.
		PiVector adjacency[] = new PiVector[numVertices];
		for (int i = 0; i < numVertices; i++) {
			int size = adjacent[i].size();
			adjacency[i] = new PiVector(size);
			for (int j = 0; j < size; j++) {
				adjacency[i].m_data[j] = ((Integer) adjacent[i].elementAt(j)).intValue();
			}
		}

		// Create a minimum spanning tree with Prim's algorithm. The weight of an
		// edge is the negated minimum length of the first vectors at its ends.
		boolean Q[] = new boolean[numVertices];
		int A[] = new int[numVertices];
		int parent[] = new int[numVertices];
		PuPriorityQueue queue = new PuPriorityQueue(numVertices);
		int numUsed = 0;
		// The tree is grown from vertex 0. Its parent is -1, which is safe only because the later
		// loops start at j=1 and never read the parent of A[0].
		queue.enqueue(0, 0);
		parent[0] = -1;
		while (numUsed < numVertices) {
			int u = queue.extractMin();
			// When the queue runs empty before every vertex is used, the mesh has several
			// components. The first unused vertex starts a new tree and is made its own parent, so
			// its comparison against the parent compares the vertex with itself.
			if (u == -1) { // Queue was empty
				for (int i = 0; i < numVertices; i++) {
					if (Q[i] == false) { 
						// Vertex i is not yet member of queue.
						queue.enqueue(i, 0);
						parent[i] = i;
						break;
					}
				}
				continue;
			}
			A[numUsed++] = u;
			Q[u] = true;
			int numAdj = adjacency[u].getSize();
			for (int i = 0; i < numAdj; i++) {
				int v = adjacency[u].m_data[i];
				if (Q[v] != false) { // Vertex v is already in MST.
					continue;
				}
				// The weight is the negated smaller length of the first vectors at both ends. The
				// minimum-key extraction therefore follows the edges whose ends both carry long
				// vectors first. For example, lengths 3 and 5 give a weight of -3.
				double gewicht = -Math
						.min(vectors[0][u].length(), vectors[0][v].length());
				if (queue.isElement(v) == true) {
					// The key only ever decreases, and the parent is updated with it, so each
					// vertex ends up attached through its lightest known edge.
					if (queue.getKey(v) > gewicht) {
						queue.decreaseKey(v, gewicht);
						parent[v] = u;
					}
				} else {
					queue.enqueue(v, gewicht);
					parent[v] = u;
				}
			}
		}
		// ------------ Minimum spanning tree completed--------------

		// Calculate vertex normals.
		geom.makeVertexNormals();
		PdVector vertNorm[] = ((PgPointSet) geom).getVertexNormals();

		PdVector vectorCopy[][] = new PdVector[2][];
		vectorCopy[0] = PdVector.realloc(null, numVertices,3);
		vectorCopy[1] = PdVector.realloc(null, numVertices,3);

		// Normalize.
		int comp = 0;
		do {
			for (int j = 0; j < numVertices; j++) {
				vectorCopy[comp][j].copyArray(vectors[comp][j]);
				vectorCopy[comp][j].normalize();
			}
		} while (++comp < 2);

		// Compare the vectors of each vertex with those of its parent in the
		// tree and mark the vertex if its two vectors should be swapped.
		int minWeightVertexIndex;
		// Vertices are visited in tree order, so each parent's swap decision is already final when
		// its child is compared. A decision therefore spreads outward from the root along the
		// tree.
		for (int j = 1; j < numVertices; j++) {
			minWeightVertexIndex = A[j];
			int par = parent[minWeightVertexIndex];

			// Rotate the vectors of the parent into the tangent plane of the vertex.
			eigVect1.cross(vertNorm[par], vertNorm[minWeightVertexIndex]);
			PuReflect.makeRotation(rot, eigVect1, PdVector
					.angleWithOrientation(vertNorm[par],
							vertNorm[minWeightVertexIndex], eigVect1));
			proj[0].leftMultMatrix(rot, vectorCopy[0][par]);
			proj[1].leftMultMatrix(rot, vectorCopy[1][par]);

			double negativ, positiv;
			// If the parent is already marked for swapping, its slots 0 and 1 are read in
			// exchanged order, so the child is compared against the parent's directions as they
			// will be after the swap.
			if (recentlyChanged[par]) {
				// Calculate the correlation between p and its child.
				negativ =	Math.abs(PdVector.dot(vectorCopy[0][minWeightVertexIndex], proj[0]))
						  + Math.abs(PdVector.dot(vectorCopy[1][minWeightVertexIndex], proj[1]));
				positiv =	Math.abs(PdVector.dot(vectorCopy[1][minWeightVertexIndex], proj[0]))
						  + Math.abs(PdVector.dot(vectorCopy[0][minWeightVertexIndex], proj[1]));
			} else {
				// Absolute dot products make the measure blind to sign. Only a swap of the two
				// slots is decided here; sign is fixed in a later pass.
				positiv =	Math.abs(PdVector.dot(vectorCopy[0][minWeightVertexIndex], proj[0]))
						  + Math.abs(PdVector.dot(vectorCopy[1][minWeightVertexIndex], proj[1]));
				negativ =	Math.abs(PdVector.dot(vectorCopy[1][minWeightVertexIndex], proj[0]))
						  + Math.abs(PdVector.dot(vectorCopy[0][minWeightVertexIndex], proj[1]));
			}
			// Mark the vertex for swapping its two vectors.
			if (negativ > positiv) {
				recentlyChanged[minWeightVertexIndex] = true;
			}
		}

		boolean changed = true;

		// For some vectors it is unsure if they are strong correlated or not. The
		// decision depends on their neighboring vectors.
		int maxUncertainIterations = Math.max(numElems / 10, 50);
		int stepCounter = 0;
		while (changed && stepCounter < maxUncertainIterations) {
			changed = false;
			stepCounter++;
			// For each vertex in the graph
			for (int j = 0; j < numVertices; j++) {
				int numAdj = adjacency[j].getSize();
				int recentFlip;
				int deadFlip;
				// recentFlip is the slot that currently plays the role of the first vector at j.
				// deadFlip is the other slot.
				if (recentlyChanged[j]) {
					recentFlip = 1;
					deadFlip = 0;
				} else {
					recentFlip = 0;
					deadFlip = 1;
				}
				double possible = 0;
				double rightPossible = 0;

				for (int i = 0; i < numAdj; i++) {
					int index = adjacency[j].m_data[i];
					int indexRF;
					int indexDF;
					if (recentlyChanged[index]) {
						indexRF = 1;
						indexDF = 0;
					} else {
						indexRF = 0;
						indexDF = 1;
					}
					// Calculate rotation in tangential plane.
					eigVect1.cross(vertNorm[index], vertNorm[j]);
					PuReflect.makeRotation(rot, eigVect1, PdVector
							.angleWithOrientation(vertNorm[index], vertNorm[j], eigVect1));
					proj[0].leftMultMatrix(rot, vectorCopy[0][index]);
					proj[1].leftMultMatrix(rot, vectorCopy[1][index]);

					//  Calculate correlation values with this child. 
					possible += Math.abs(PdVector.dot(vectorCopy[recentFlip][j], proj[indexRF])) 
							  + Math.abs(PdVector.dot(vectorCopy[deadFlip][j], proj[indexDF]));
					rightPossible += Math.abs(PdVector.dot(vectorCopy[deadFlip][j], proj[indexRF])) 
								   + Math.abs(PdVector.dot(vectorCopy[recentFlip][j], proj[indexDF]));
				}

				// Determine if the correlation values give an evidence for a better correlation
				// of the opposite vector.
				// A better correlation implicates a flip of the current vectors.
				if (rightPossible > possible) {
					changed = true;
					recentlyChanged[j] = !recentlyChanged[j];
				}
			}
		}

		// ------------------- Now flip the corresponding vectors----------------

		for (int i = 0; i < numVertices; i++) {
			if (!recentlyChanged[i])
				continue;
			eigVect0.copyArray(vectors[0][i]);
			vectors[0][i].copyArray(vectors[1][i]);
			vectors[1][i].copyArray(eigVect0);
		}

		// ------------------------- Test for flips fixed -----------------------

		for (int j = 1; j < numVertices; j++) {
			int i = A[j];
			int par = parent[i];

			eigVect1.cross(vertNorm[par], vertNorm[i]);
			PuReflect.makeRotation(rot, eigVect1, PdVector
					.angleWithOrientation(vertNorm[par], vertNorm[i], eigVect1));
			proj[0].leftMultMatrix(rot, vectors[0][par]);
			proj[1].leftMultMatrix(rot, vectors[1][par]);

			double scal1 = PdVector.dot(vectors[0][i], proj[0]);
			double scal2 = PdVector.dot(vectors[1][i], proj[1]);

			if (scal1 < 0) {
				vectors[0][i].multScalar(-1);
			}

			if (scal2 < 0) {
				vectors[1][i].multScalar(-1);
			}
		}

		// ------------ Test if all vertices correlate with at least one neighbor
		// -------------

		// Normalize.
		comp = 0;
		do {
			for (int j = 0; j < numVertices; j++) {
				vectorCopy[comp][j].copyArray(vectors[comp][j]);
				vectorCopy[comp][j].normalize();
			}
		} while (++comp < 2);

		changed = true;
		stepCounter = 0;
		while (changed && stepCounter < maxUncertainIterations) {
			changed = false;
			stepCounter++;
			// For each point in the pointSet-manifold do the following:
			for (int j = 0; j < numVertices; j++) {
				int numNeighbors = adjacency[j].getSize();
				double possibleNegNegScal = 0;
				double possibleNegPosScal = 0;

				for (int n = 0; n < numNeighbors; n++) {
					int index = adjacency[j].m_data[n];
					eigVect1.cross(vertNorm[index], vertNorm[j]);
					PuReflect.makeRotation(rot, eigVect1, PdVector
							.angleWithOrientation(vertNorm[index], vertNorm[j], eigVect1));
					proj[0].leftMultMatrix(rot, vectorCopy[0][index]);
					proj[1].leftMultMatrix(rot, vectorCopy[1][index]);

					// These sums are signed, unlike the swap pass. A vertex whose first or second
					// vector points against its neighbours on balance has that vector negated. The
					// raw vector and its copy are flipped together so the next round sees the
					// change.
					possibleNegNegScal += PdVector.dot(vectorCopy[0][j], proj[0]);
					possibleNegPosScal += PdVector.dot(vectorCopy[1][j], proj[1]);

				}

				if (possibleNegNegScal < 0) {
					changed = true;
					vectors[0][j].multScalar(-1);
					vectorCopy[0][j].multScalar(-1);
				}

				if (possibleNegPosScal < 0) {
					changed = true;
					vectors[1][j].multScalar(-1);
					vectorCopy[1][j].multScalar(-1);
				}
			}
		}

		// The input arrays are changed in place and the same reference is returned. A short input
		// or a null geometry returns them unchanged.
		return vectors;
	}
		
	public PwVectorField(PvDisplayIf disp) {
		super(PsConfig.getMessage(51090));
		setName(PsConfig.getMessage(54215));
		
		// Initialize attributes.
		m_centerIndex = new PuInteger(PsConfig.getMessage(54217), this);
		m_centerIndex.setEnabledConfigButton(false);
		m_slope = new PuDouble(PsConfig.getMessage(54218), this);
		m_slope2 = new PuDouble(PsConfig.getMessage(54218), this);
		m_principleA = new PuDouble(PsConfig.getMessage(54219), this);
		m_principleB = new PuDouble(PsConfig.getMessage(54220), this);
		m_angleExp = new PuDouble(PsConfig.getMessage(54179), this);
		m_centerInfluence = new PuDouble(PsConfig.getMessage(54307), this);
		m_angleStraight = new PuDouble(PsConfig.getMessage(54179), this);
		m_xStretch = new PuDouble(PsConfig.getMessage(54486), this);
		m_yStretch = new PuDouble(PsConfig.getMessage(54487), this);
		m_rotation = new PuDouble(PsConfig.getMessage(54488), this);
		m_sheer = new PuDouble(PsConfig.getMessage(54331), this);
		m_decay = new PuDouble(PsConfig.getMessage(54489), this);
		m_decInner =new PuDouble(PsConfig.getMessage(54490), this);
		m_zkFact = new PuDouble(PsConfig.getMessage(54225), this);
		m_power = new PuInteger(PsConfig.getMessage(54226), this);
		m_1_zkFact = new PuDouble(PsConfig.getMessage(54225), this);
		m_1_zkPower = new PuInteger(PsConfig.getMessage(54226), this);
		m_scale = new PuDouble(PsConfig.getMessage(54491), this);
		
		m_centers = new PgPointSet(3);
		setCenterGeometryProperties();
		m_centers.setParent(this);
		
		m_centerType = new PiVector(0);
		m_centerType.setName(PsConfig.getMessage(45051));
		
		int	ii=0;
		do {
			m_parameters[ii] = new PdVector(0);
			m_parameters[ii].setName(PsConfig.getMessage(45052) + " " + (ii+1));
		} while(++ii<NUM_PARAMS);

		setDisplay(disp);

		// init() runs only for this exact class, so that a subclass can finish its own
		// construction before the defaults are set.
		if (getClass() == PwVectorField.class) {
			init();
		}
	}
	
	/**
	 * Get the selected vector field.
	 * @return the selected vector field.
	 */
	public PgVectorField getSelectedVF() {
		return m_VF; 
	}
	
	/**
	 * Set the selected vector field.
	 * @param index		Index of the selected vector field.
	 */
	public void setSelectedVF(int	index) {
		if (m_pointSet == null) {
			PsDebug.warning("No geometry set.");
			return;
		}
		// Selecting another field first restores the previous live field from its saved copy. This
		// drops any center contributions on it that were not baked.
		if (index < 0 || index >= m_pointSet.getNumVectorFields()) {
			PsDebug.warning("No valid vector field index = " + index + ".");
			return;
		}
		if( m_saveVF != null && m_VF != null ) {
			m_VF.copy(m_saveVF);
		}
		m_VF = m_pointSet.getVectorField(index);
		if (m_saveVF == null) {
			m_saveVF = new PgVectorField(m_dim);
		}
		m_saveVF.copy(m_VF);
		m_pointSet.selectVectorField(m_VF);
	  }
	
	  /**
	   * Set status of convert menu toggle button.
	   * @param b		Flag: true allows conversion.
	   */
	  public void setEnabledConvert(boolean b) {
	    m_bAllowConvert = b;
	  }
	  
	  /**
	   * Set the selected center.
	   * @param center		Selected center.
	   */
	  public void selectCenter(int center) {
	    m_centerIndex.setValue(center+1);
	  }

	  /**
	   * Get currently used element set.
	   * @return the currently used element set.
	   */
	  public PgElementSet getElementSet() {
		  	return m_elemSet;
	  }
	  
	  /**
	   * Set the manifold, on which vector fields can be defined.
	   * @param g		A surface geometry having vertices and
	   * elements.
	   */
	  public void setGeometry( PgPointSet g ) {
		  	removeGeometry();
		    super.setGeometry(g);
			if (g instanceof PgElementSet) {
				m_elemSet = (PgElementSet)g;
			} else {
				m_elemSet = null;
				// Tangential projection needs element normals, so it is turned off for a plain
				// point set.
				m_bMakeTangential = false;
			}
			m_pointSet = g;
			m_pointSet.addUpdateListener(this);
			m_pointSet.showVectorArrows(true);
			updateStateFromGeometry();
			if (m_pointSet.getNumVectorFields() == 0) {
				makeNewVF(0);
				PdVector bounds[] = m_pointSet.getBounds();
				int dim = m_pointSet.getDimOfVertices();
				double maxeXT = 0;
				PdVector p = new PdVector(dim);
				for (int i = 0; i < dim; i++) {
					double extent = bounds[1].m_data[i] - bounds[0].m_data[i];
					// The random center is placed in the middle half of the bounding box on every
					// axis.
					p.m_data[i] = Math.random()*extent/2. + bounds[0].m_data[i] + extent/4.;
					if (Math.abs(extent) > maxeXT) {
						maxeXT = Math.abs(extent);
					}
				}
				// test if the pointSet has length zero
				if (maxeXT <= 0.) {
					maxeXT = 0.001;
				}
				
				addCenter(p, TYPE_ROTATION, Math.log(maxeXT));
			}
			if (m_disp != null) {
				m_disp.selectGeometry(m_centers);
			}
	  }
	  
	  /**
	   * Get the selected center.
	   * @return	Index of the selected center.
	   */
	  public int getSelectedCenter() {
		  	return m_centerIndex.getValue()-1;
	  }
	  	  
	  /**
	   * Remove a center from the center list.
	   * @param index		Index of the center, that should be deleted.
	   */
	  public void removeCenter(int index) {
		  if (m_centers == null) {
			  PsDebug.warning("No centers.");
			  return ;
		  }
		  if (index < 0 || index >= m_centers.getNumVertices()) {
			  return;
		  }

		  m_centers.removeVertex(index);
		  int newSize = m_centers.getNumVertices();
		  int	i = index;
		  // Copy all following for the index.
		  for (; i < newSize; i++) {
			  ((P_Vector)m_centers.getVertex(i)).setName(String.valueOf(i+1));
			  // This loop shifts every later center down one slot. It reads entry i+1 before the
			  // arrays are shortened below.
			  m_centerType.setEntry(i, m_centerType.getEntry(i + 1));
			  int ll=0;
			  do {
				  m_parameters[ll].setEntry(i, m_parameters[ll].getEntry(i + 1));
			  } while (++ll<NUM_PARAMS);
		  }

		  // Adapt the sizes.
		  m_centerType.setSize(newSize);
		  int nn=0;
		  do {
			  m_parameters[nn].setSize(newSize);
		  } while (++nn<NUM_PARAMS);
		  m_centerIndex.setBounds(1,newSize,1,2);
		  adaptParametersToSize();
	  }
	  
	  /**
	   * Lock default notification and update management.
	   * If this lock is set, the normal notifying mechanism
	   * is initialized manually.
	   * Important, if the manifold is edited. 
	   * @param b		Update flag.
	   */
	  public void setEnabledUpdates(boolean b) {
	    // Enabling updates clears the guard flag, and disabling sets it, so that update() only
	    // forwards events.
	    m_bUpdateSender = !b;
	  }
	  	   
	  /**
	   * Set the properties for the centers.
	   */
	  private void setCenterGeometryProperties() {
		    m_centers.setName(PsConfig.getMessage(45050));
		    m_centers.setGlobalVertexSize(SINGULARITY_VERTEX_SIZE);
		    m_centers.setNumVertices(0);
		    m_centers.showVertexColors(true);
			m_centers.showVertexLabels( true );
	  }

	  /**
	   * Initialize the default bounds and values of the parameters.
	   */	
	  public void init() {
			
			int min_centers=1; 
			if (m_centers.getNumVertices() == 0)
				min_centers = 0;
			m_centerIndex.setDefBounds(min_centers,m_centers.getNumVertices(),1,2);
			m_centerIndex.setDefValue(m_centers.getNumVertices());
			m_centerIndex.init();
	
			m_slope.setDefBounds(-2., 2.,0.05,0.5 );
			m_slope.setDefValue( 0.3 );
			m_slope.init();
	
			m_principleA.setDefBounds(0.01,5,0.1,1.0);
			m_principleA.setDefValue(1.0);
			m_principleA.init();
	
			m_principleB.setDefBounds(0.01,5,0.1,1.0);
			m_principleB.setDefValue(1.0);
			m_principleB.init();
			
			m_angleExp.setDefBounds(-180,180,1.,10.);
			m_angleExp.setDefValue(0.);
			m_angleExp.init();
			
			m_slope2.setDefBounds(-2., 2.,0.05,0.5 );
			m_slope2.setDefValue(0.1 );
			m_slope2.init();
	
			m_centerInfluence.setDefBounds(-5., 5.,0.1,1. );
			m_centerInfluence.setDefValue(1 );
			m_centerInfluence.init();
	
			m_angleStraight.setDefBounds(-180,180,1.,10.);
			m_angleStraight.setDefValue(0.);
			m_angleStraight.init();
			
			m_xStretch.setDefBounds(-2., 2.,0.05,0.5 );
			m_xStretch.setDefValue(0.1 );
			m_xStretch.init();
	
			m_yStretch.setDefBounds(-2., 2.,0.05,0.5 );
			m_yStretch.setDefValue(0.1 );
			m_yStretch.init();
			
			m_rotation.setDefBounds(-2., 2.,0.05,0.5 );
			m_rotation.setDefValue(0.1 );
			m_rotation.init();
			
			m_sheer.setDefBounds(-3.,3.,0.1,0.5 );
			m_sheer.setDefValue(0. );
			m_sheer.init();
			
			m_decay.setDefBounds(0., 10,0.1,0.5 );
			m_decay.setDefValue(P_DEF_VALUES[P_DECAY] );
			m_decay.init();
			
			m_decInner.setDefBounds(0.,10.,0.1,0.5 );
			m_decInner.setDefValue(P_DEF_VALUES[P_DECINNER]);
			m_decInner.init();
			
			m_zkFact.setDefBounds(0.,3.,0.1,0.5 );
			m_zkFact.setDefValue(0.1 );
			m_zkFact.init();
			
			m_power.setDefBounds(0, 6,1,2 );
			m_power.setDefValue(2);
			m_power.init();
			
			m_1_zkFact.setDefBounds(0., 3.,0.1,0.5 );
			m_1_zkFact.setDefValue(0.1 );
			m_1_zkFact.init();
			
			m_1_zkPower.setDefBounds(0, 6,1,2 );
			m_1_zkPower.setDefValue(2);
			m_1_zkPower.init();
			
			m_scale.setDefBounds(0.,10 , 0.1,0.5);
			m_scale.setDefValue(1.);
			m_scale.init();
			
	  }
	  
	  /**
	   * Retrieve data from new geometry.
	   */
	  protected void updateStateFromGeometry() {
		  m_dim = m_pointSet.getDimOfVertices();
		  // The center set is recreated when the dimension changes, because centers must match the
		  // vertex dimension for the sub and copy calls in calculateVF.
		  if (m_centers == null || m_centers.getDimOfVertices() != m_dim) {
			if (m_centers != null && m_disp != null) {
				m_disp.removeGeometry(m_centers);
			}
			m_centers = new PgPointSet(m_dim);
			setCenterGeometryProperties();
			m_centers.setParent(this);
			if (m_disp != null) {
				m_disp.addGeometry(m_centers);
			}
		  }
		// Retrieve a selected vector field.
		if (m_pointSet.getSelectedVectorField() != m_VF) {
				setSelectedVF(m_pointSet.getIndexOfVectorField(m_pointSet.getSelectedVectorField()));
		}
		if (m_elemSet != null) {
			m_elemSet.makeElementNormals();
			m_elemSet.makeVertexNormals();
		}
		// Surfaces in 3D and higher allow only the types ROTATION, GRADIENT and STRAIGHT. The Z_K
		// and 1_Z_K formulas use 2D coordinates only.
		if (m_pointSet.getDimOfVertices() > 2) {
			m_principleA.setEnabled(true);
			m_principleB.setEnabled(false);
			m_angleExp.setEnabled(false);
			TYPE_MAX = TYPE_STRAIGHT;
		} else {
			m_principleA.setEnabled(true);
			m_principleB.setEnabled(true);
			m_angleExp.setEnabled(true);
			TYPE_MAX = TYPE_1_Z_K;
		}
	  }

	  /**
	   * Remove currently active geometry from host viewer.
	   */
		public void removeGeometry() {
			if (m_pointSet != null) {
				m_pointSet.removeUpdateListener(this);
			}
			m_pointSet = null;
			m_elemSet = null;
			m_VF = null;
			super.removeGeometry();
		}	  
		
	  /**
	   * Get the center type.
	   * @param index	Index of the center.
	   */
	  public int getCenterType(int index) {
		  	if (m_centerType == null) {
		  		return -1;
		  	}
		  	// The index is not checked here, unlike in the setters.
		  	return m_centerType.getEntry(index);
	  }
}
