package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;

/**
 * Conformal energy of a surface with respect to a domain, both given as
 * triangular meshes.
 */
public class PnConfEnergy extends PnEnergy {

/**
  * Constructor, get a surface to work on. 
  * 
  * Note: If the domain for this class is subclassed, 
  * init() will not be called automatically, therefore
  * don't make you own initialization in the constructor, 
  * but overwrite init() instead.
  */
  public PnConfEnergy() {
    if (getClass() == PnConfEnergy.class) {
      init();
    }
  }

/**
 * Default initialization.
 */
	public void init() 	{
		super.init();
	}

/**
 * Setup specific initialisation routine with given geometries.
 */
	public void initSurface(PgElementSet domain, PgElementSet target) {
		if (m_stiffMatrix == null) {
			PsDebug.warning("missing m_stiffMatrix, call setSurface before.");
			return;
		}
		super.initSurface(domain, target);
		m_stiffMatrix.init(domain, target);
	}

/**
 * Correspondence between m_surface and m_stiffMatrix
 */
	private void initStiff(PdVector source) {
		if (m_surface == null)
			return;
		PdVector[] vert = ((PgPointSet)m_surface).getVertices();
		int index = 0;
		for (int i = 0; i < m_nop; i++)
			for (int j = 0; j < m_dim; j++)
				vert[i].m_data[j] = source.m_data[index++];
        m_stiffMatrix.init(m_domain, m_surface);
	}

/**
 * Set up the properties to work on.
 *
 * @param domain    reference entity on which the values of the surface  
 *                  are defined.
 * @param surface   surface whose energy is computed.
 */
	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		if (!super.setSurface(domain, surface)) //will set "m_domain"
			return false;

        if (domain.isConforming() != surface.isConforming()) {
            PsDebug.error("domain and surface have different conformality", this);
            return false;
        }
        if (domain.getDimOfElements() != 3) {
            PsDebug.warning("domain=" + ((PsObject)domain).getName()
                            + " not triangulated");
            PgElementSet.triangulate(domain);
        }
        if (surface.getDimOfElements() != 3) {
            PsDebug.warning("surface=" + ((PsObject)surface).getName()
                            + " not triangulated");
            PgElementSet.triangulate(surface);
        }
		if (m_domain.isConforming())
			m_stiffMatrix = new PnStiffConformal(domain, surface);
		else
			m_stiffMatrix= new PnStiffConformal(domain, surface);
		return true;
	}

/**
 * Set up the given source vector as vertices of m_surface, normalize its
 * blocks if m_bNormal is not set, and compute the energy.
 */
	public double eval(PdVector source) {
		initStiff(source);
		if (!m_bNormal) {
			PdVector vix = new PdVector(m_dim);
			int k = 0;
			for (int i = 0; i < m_nop; i++) {
				for (int j = 0; j < m_dim; j++)
					vix.m_data[j] = source.m_data[k + j];
				vix.normalize();
				for (int j = 0; j < m_dim; j++)
					source.m_data[k + j] = vix.m_data[j];
				k += m_dim;
			}
		}
		return super.eval(source);
	}

/**
 * Set up the given source vector as vertices of m_surface
 * and compute the energy gradient.
 */
	public PdVector evalGradient(PdVector source, PdVector result) {
		initStiff(source);
		if (!m_bNormal && ((PgPointSet)m_surface).hasVertexNormals()) {
			PdVector[] vtn = ((PgPointSet)m_surface).getVertexNormals();
			int k = 0;
			for (int i = 0; i < m_nop; i++) {
				for (int j = 0; j < m_dim; j++) {
					vtn[i].m_data[j] = source.m_data[k + j];
				}
				vtn[i].normalize();
				k += m_dim;
			}
		}
		return super.evalGradient(source, result);
	}

/**
 * Not implemented, returns the given matrix unchanged.
 */
	public PdMatrix evalHessian(PdMatrix result) {
		PsDebug.warning("method not implemented yet");
		return result;
	}
}
