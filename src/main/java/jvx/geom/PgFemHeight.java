/*
 * Evaluates a height on one surface element: the element's vertices are combined with per-vertex
 * coefficients into a point, which is projected onto a direction normalized at construction.
 */
package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Simple finite element.
 * 
 */
public class PgFemHeight extends PgFem {

    protected PdVector m_dir;

    public void init() {
        super.init();
    }

    public PgFemHeight(PdVector dir) {
        m_dir = dir;
        m_dir.normalize();
        if (getClass() == jvx.geom.PgFemHeight.class)
            init();
    }


    public double eval(PgElementSet surface, int comp, PdVector coeffs) {
        PiVector vertexInd = surface.getElement(comp);
        PdVector[] vertex = ((PgPointSet)surface).getVertices();
        int dim = ((PgGeometry)surface).getDimOfVertices();
        // Sizes the direction to the vertex dimension so the final dot product matches temp.
        if (dim != m_dir.getSize())
            m_dir.setSize(dim);
        
        PdVector temp = new PdVector(dim);
        
        for (int i = 0; i < dim; i++) {
            temp.m_data[i] = 0;
            // Example: coefficients (1/3, 1/3, 1/3) on a triangle give its centroid.
            for (int k = vertexInd.getSize() - 1; k >= 0; k--)
                temp.m_data[i] += vertex[vertexInd.m_data[k]].m_data[i] * coeffs.m_data[k];
        }

        return m_dir.dot(temp);    
    }

}
