package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdMatrix;

/**
 * Dirichlet energy of a surface with respect to a domain, both given as
 * triangular meshes.
 */
public class PnDiriEnergy extends PnEnergy {

/**
  * Constructor, get a surface to work on. 
  * 
  * Note: If the domain for this class is subclassed, 
  * init() will not be called automatically, therefore
  * don't make you own initialization in the constructor, 
  * but overwrite init() instead.
  */
  public PnDiriEnergy() {
     if (getClass() == PnDiriEnergy.class) {
        init();
     }
  }

/**
 * Default initialization.
 */
	public void init()	{
		super.init();
	}

/**
 * Setup specific initialisation routine with given geometries.
 */
	public void initSurface(PgElementSet domain, PgElementSet target) {
		if (domain == null)	{
			PsDebug.warning("missing domain geometry.");
			return;
		}
		if (target == null)	{
			PsDebug.warning("missing surface geometry.");
			return;
		}
		if (m_stiffMatrix == null) {
			PsDebug.warning("missing m_stiffMatrix, call setSurface before.");
			return;
		}

		super.initSurface(domain, target);
		m_stiffMatrix.init(domain);
	}

/**
 * Set up the properties to work on.
 *
 * @param domain    reference entity on which the values of the surface  
 *                  are defined.
 * @param surface   surface whose energy is computed.
 */
	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		if (domain == null)	{
			PsDebug.warning("missing domain geometry.");
			return false;
		}
		if (surface == null)	{
			PsDebug.warning("missing surface geometry.");
			return false;
		}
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
			m_stiffMatrix = new PnStiffDiriConforming(domain);
		else
			m_stiffMatrix= new PnStiffDiriNonConforming(domain);
		return true;
	}

/**
 * Compute and return the Hessian of this function from the entries
 * of the stiffness matrix.
 */
	public PdMatrix evalHessian(PdMatrix result) {
		if (result == null) {
			result = new PdMatrix();
		}
		int n = m_index.length;
		result.setSize(m_dim * n);
		result.setConstant(0.0);
		for (int i = 0; i < n; i++)	{
			for (int k = 0; k < ((PnSparseMatrix)m_stiffMatrix).m_snoe.m_data[m_index[i]]; k++)	{
				int I = m_invIndex[((PnSparseMatrix)m_stiffMatrix).m_sindx[m_index[i]].m_data[k]];
				if (I != -1) {
					for (int d = 0; d < m_dim; d++) {
						result.m_data[i * m_dim + d][I * m_dim + d]
							= ((PnSparseMatrix)m_stiffMatrix).m_stiff[m_index[i]].m_data[k];
					}
				}
			}
		}
		return result;
	}
}
