package jvx.geom;

import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

/** Methods to evolve a surface in time. */

public class PnEvolve {
    public static final int OFFSET_VERTEX_NORMAL        = 2;
    public static final int OFFSET_VERTEX_VECTOR         = 4 ;
    public static final int OFFSET_MEAN_CURVATURE       = 8;
    public static final int OFFSET_GAUSS_CURVATURE      = 16;

  /** Evolve the surface along the vertex normal directions<br>
    * @param surface surface to evolve, only surface is altered, geometry must be same instance afterwards
    * @param localTimestep Evolution parameter.
    * @return true if it was possible to evolve.
    */
  public static boolean evolveParallel(PgPointSet surface, double localTimestep) {

    if ( !surface.hasVertexNormals()) {
         surface.makeVertexNormals();
    }
    PdVector normal[] = surface.getVertexNormals();
    if( normal==null) {
        PsDebug.warning("missing vertex normals");
        return false;
    }
    evolve(surface.getNumVertices(), 
           surface.getVertices(),
           normal,
           localTimestep);
    return true;
  }

  /** Evolve the surface along vector field <br>
    * @param surface surface to evolve
    * @param localTimestep Evolution parameter.
    * @return true if it was possible to evolve.
    */
  public static boolean evolveVectorField(PgPointSet surface, double localTimestep) {

    if (surface.getNumVectorFields() < 1) {
      PsDebug.warning("missing vector field.");
      return false;
    }
    
    PgVectorField field = surface.getSelectedVectorField();
    
    if  (field == null) {
      PsDebug.warning("missing selected vector field, taking first vf.");
      field = surface.getVectorField(0);
    }
    if  (field == null) {
      PsDebug.warning("missing vector field");
      return false;
    }
    if (field.getBasedOn()!=0) {
      PsDebug.warning("vector field is not vertex based.");
      return false;
    }
    
 
    PdVector[] vectors = field.getVectors();

    evolve(surface.getNumVertices(), 
           surface.getVertices(),
           vectors,
           localTimestep);
   
    return true;
  }

/** Move all vertices along the direction specified by the corresponding
    * normal by timestep.
    * @param nVer number of vertices
    * @param ver array of vertices
    * @param nrm array of directions the vertices should be moved in.
    * @param timestep parameter specifying the movement.
    */
    private static void evolve(int nVer, PdVector[] ver, PdVector[] nrm, double timestep) {
    for (int i = 0; i<nVer; i++)
      ver[i].blendBase (ver[i], timestep, nrm[i]);      
}

}
