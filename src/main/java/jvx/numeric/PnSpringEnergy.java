package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * Spring energy based on PgElementSet connections, using a PnStiffSpring
 * stiffness matrix of the domain.
 */
public class PnSpringEnergy extends PnEnergy {

//  Constructor

    /** Constructor. */
    public PnSpringEnergy() {
        super();
        // init only if real class is instantiated
        if (getClass() == PnSpringEnergy.class) {
            init();
        }
    }

//	Method

    /** Initialize. */
    public void init() {
        super.init();
    }

    /** Initialize spring energy. */
    public void initSurface(PgElementSet domain, PgElementSet surface) {
        if (m_stiffMatrix == null) {
            PsDebug.warning("missing m_stiffMatrix, call setSurface before.");
            return;
        }
        super.initSurface(domain, surface);
        m_stiffMatrix.init(domain);
    }

    /**
     * Set new domain and surface. Domain and surface must both be conforming
     * or both be nonconforming.
     */
    public boolean setSurface(PgElementSet domain, PgElementSet surface) {
        if (!super.setSurface(domain, surface)) {
            return false;
        }
        if (domain.isConforming() != surface.isConforming()) {
            PsDebug.error("domain and surface have different conformality", this);
            return false;
        }
        if (m_domain.isConforming()) {
            m_stiffMatrix = new PnStiffSpring(domain);
        } else {
            m_stiffMatrix = new PnStiffSpring(domain);
        }
        return true;
    }

    /** Evaluate energy at a given point */
    public double eval(PdVector point) {
        double energy = super.eval(point);
        return energy;
    }

    /** Evaluate gradient of energy at a given point */
    public PdVector evalGradient(PdVector point, PdVector gradient) {
        return super.evalGradient(point, gradient);
    }
}
