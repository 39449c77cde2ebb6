/*
 * Abstract base for evaluating a finite-element function on one element of a surface from
 * per-vertex coefficients; here the scalar eval returns zero and the vector eval does nothing.
 */
package jvx.geom;

import jv.geom.PgElementSet;
import jv.object.PsObject;
import jv.vecmath.PdVector;

/**
 * Finite Element Method.
 * 
 */
public abstract class PgFem extends PsObject {

    public void init() {
        super.init();
    }

    public PgFem() {
        if (getClass() == jvx.geom.PgFem.class)
            init();
    }


    public double eval(PgElementSet surface, int comp, PdVector coeffs) {
        return 0;
    }
    
    public void eval(PgElementSet surface, int comp, PdVector coeffs,
                       PdVector value) {
    }
    
}
