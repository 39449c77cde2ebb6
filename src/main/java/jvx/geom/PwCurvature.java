package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;
import jv.vecmath.PuVectorGeom;

import jvx.numeric.PnJacobi;
import jvx.numeric.PnMassMatrix;

public class PwCurvature extends PsObject {

  /** 
   * The curvature is color coded according to the Gauss curvature over the 
   * geometry.
   */
  public static void makeColorFromGaussCurvature(PgElementSet gep) {
    gep.assureElementColors();
    ((PgPointSet)gep).assureVertexColors();
    PdVector curv = new PdVector(((PgPointSet)gep).getNumVertices());
    getGaussCurvature(gep,curv);
    double max = curv.max();
    double min = curv.min();
    double maxdiff = 255.;
    if (max-min > 1.e-10) maxdiff /= (max - min);
    double m_data[] = curv.m_data;
    for (int i=((PgPointSet)gep).getNumVertices()-1; i >=0; i--) 
    {
      ((PgPointSet)gep).setVertexColor(i,
                    PdColor.hsv2rgb((int) ((m_data[i] - min)
                                          * maxdiff),255,255));
    }
    gep.makeElementFromVertexColors();
    return;
  }

  /**
   * Compute Gauss curvature at vertices.
   * The curvature is computed only for closed surface patches.
   * At every vertex of a closed surface patch the Gauss curvature
   * is computed as the angle defect (2 Pi - sum of angles) at that vertex. 
   *
   * @param gep    input mesh
   * @param curv if passed, put gauss curvature in curv
   * @return       Gauss Curvature
   */
  public static double getGaussCurvature(PgElementSet gep, PdVector curv){
    // Basic initializations.
    if (gep==null){
      PsDebug.warning("missing element set.");
      return 0;
    }
    int ne = gep.getNumElements();
    int nv = ((PgPointSet)gep).getNumVertices();
    PiVector[] pvale = gep.getElements();
    PiVector[] pvaln = gep.getNeighbours();
    PdVector[] pvaly = ((PgPointSet)gep).getVertices();
    if(curv==null)
      curv = new PdVector(nv);
    else {
      if(curv.getSize()!=nv)
        curv.setSize(nv);
      curv.setConstant(0);
    }

    int l, m, g;
    double[] m_data = curv.m_data;
    PdVector[] vnode;
    // Angles at vertex
    double angle[] = new double[3];

    // Compute open boundary vertices
    for (g=0;g<nv;g++) {
      ((P_Vector)pvaly[g]).clearTag(0);
    }
    for (g=0;g<ne;g++) {
      l = pvale[g].getSize();
      for (m=0;m<l;m++) {
        ((P_Vector)pvaly[pvale[g].m_data[m]]).setTag(0);
      }
      vnode = gep.getElementVertices(g);
      if (l>3) {
        PiVector[] tr = jv.geom.PgUtil.triangulate(vnode, l);
        for (int i=0;i<l-2;i++){
          PdVector.angle(angle, vnode[tr[i].m_data[0]],
                                 vnode[tr[i].m_data[1]], vnode[tr[i].m_data[2]]);
          for (int k=0;k<3;k++) m_data[pvale[g].m_data[tr[i].m_data[k]]] += angle[k];
        }
      } else if (l==3) {
        PdVector.angle(angle, vnode);
        for (int i=0;i<3;i++) m_data[pvale[g].m_data[i]] += angle[i];
      }
    }
    for (g=0;g<ne;g++) {
      l = pvale[g].m_data.length;
      for (m=0;m<l;m++) if (pvaln[g].m_data[m]==-1) {
        ((P_Vector)pvaly[pvale[g].m_data[(m+1)%l]]).clearTag(0);
        ((P_Vector)pvaly[pvale[g].m_data[(m+2)%l]]).clearTag(0);
      }
    }
    // Compute the sum of angles
    double sum = 0.;
    for (g=0;g<nv;g++) {
        if (((P_Vector)pvaly[g]).hasTag(0)) {
          curv.m_data[g] = 2.*Math.PI - m_data[g];
          sum += curv.m_data[g];
        } else {
          curv.m_data[g] = 0.;
        }
    }
    return sum;
  }

  /**
   * Compute Gauss curvature at single vertex.
   * The curvature is computed only for closed surface patches.
   * When the vertex star is not closed, the method returns 0.
   *
   * @param geom    input mesh
   * @param vertex  Vertex where the angle is computed
   * @param refel   Reference element to start the corner spanning process. 
   *                It has to contain vertex or must be -1. If less than 0
   *                take first element containing vertex.
   */
  public static double getGaussCurvature(PgElementSet geom, int vertex, int refel)
  {
    // Basic initializations.
    if (geom==null){
      PsDebug.warning("Missing element set.");
      return 0;
    }
    if (vertex<0 || vertex>=((PgPointSet)geom).getNumVertices()){
      PsDebug.warning("Vertex index out of range.");
      return 0;
    }
    if (refel<-1 || refel>=geom.getNumElements()){
      refel = -1;
      PsDebug.message("Element index out of range, using -1.");
    }

    PgVertexStar star = new PgVertexStar();
    star.makeVertexStar(geom,vertex,refel);
    if (!star.isClosed()) return 0.;
    double sum  = 0;
    for (int s=0; s<star.getSize(); s++)
    {
      int nr = star.getElement().getEntry(s);
      int dim = geom.getDimOfElement(nr);
      if (dim==3){
        sum +=  (PdVector.angle(((PgPointSet)geom).getVertex(vertex),
                               ((PgPointSet)geom).getVertex(star.getLink().getEntry(s)),
                               ((PgPointSet)geom).getVertex(star.getLink().getEntry((s+1)%star.getSize())))
                               * Math.PI / 180.);
      }
      if (dim>3){
        PdVector[] poly = geom.getElementVertices(nr);
        PiVector[] tr   = jv.geom.PgUtil.triangulate(poly, dim);
        for (int j=0; j<dim-2; j++)
        {
          int ntr = tr[j].getIndexOf(star.getVertexLocInd().getEntry(s));
          if (ntr>=0) sum +=  (PdVector.angle(poly[tr[j].m_data[ntr]],
                                             poly[tr[j].m_data[(ntr+1)%3]],
                                             poly[tr[j].m_data[(ntr+2)%3]])
                                             * Math.PI / 180.);
        }
      }
    }
    return 2.*Math.PI - sum;
  }

  /**
   * Compute mean curvature vector at vertices of a triangular surface.
   *
   * @param gep      input mesh
   * @param pvalhvl  if not null, put the result there
   * @return         mean curvature vector
   */
  public static PdVector[] getMeanCurvature(PgElementSet gep, PdVector[] pvalhvl){
    if(gep.getDimOfElements()!=3){
      PsDebug.warning("elements must be triangular, no action");
      return pvalhvl;
    }
    int dim =   ((PgGeometry)gep).getDimOfVertices();
    int ne  =   gep.getNumElements();
    int nv  =   ((PgPointSet)gep).getNumVertices();

    PiVector[] pvale = gep.getElements();
    PdVector[] pvaly = ((PgPointSet)gep).getVertices();

    PdVector[] hvl = PdVector.realloc(pvalhvl,nv,dim);
    PdVector.setConstant(hvl, 0.);

    double area;
    PdVector[] y = new PdVector[3];
    double[][] l = new double[3][3];
    PdVector[] e = new PdVector[3];
    PdVector v = new PdVector(dim);
    PdVector vec;

    double[] areasum = new double[nv];

    // create neighbour relationship
    gep.makeNeighbour();
    PiVector[] pvaln = gep.getNeighbours();

    for(int k=0; k<3;k++) e[k] = new PdVector(dim);

    for (int g=0; g<nv;g++) ((P_Vector) pvaly[g]).clearTag(0);

    for (int g=0; g<ne;g++) {
        y = gep.getElementVertices(g);
        area = PdVector.area(y);
        // compute cotangents of angles of element
        PuVectorGeom.ctg(l[0], y[0], y[1], y[2]);
        for (int k=0; k<3;k++){
            vec = e[k];
            vec.sub(y[(k-1+3)%3], y[(k+1+3)%3]);
        }
        for (int i = 0; i<3;i++){
            int i1 = (i-1+3)%3;
            int i2 = (i+1+3)%3;
            PiVector nv2 = pvaln[g];
            if (nv2.m_data[i1]==-1){
                if (nv2.m_data[i2]==-1){
                    v.setConstant(0.);
                }else{
                    // edge opposite to vertex i1 lies on the boundary
                    v.blend(-l[0][i1], e[i1], l[0][i], e[i]);
                }
            }else{
                if (nv2.m_data[i2]==-1){
                    v.blend(-l[0][i], e[i], l[0][i2], e[i2]);
                }else{
                    // interior case
                    v.blend(-l[0][i1], e[i1], l[0][i2], e[i2]);
                }
            }
            hvl[pvale[g].m_data[i]].add(v);
            ((P_Vector)pvaly[pvale[g].m_data[i]]).setTag(0);
            areasum[pvale[g].m_data[i]] += area;
        }
    }
    for (int g=0; g<nv;g++){
        hvl[g].multScalar(0.5);
    }
  return hvl;
  }

  /**
   * Store the mean curvature vectors as vertex normals of the mesh.
   * Vertices not contained in any element get zero normals.
   *
   * @param gep    input mesh
   * @return       false if the elements are not triangular
   */
  public static boolean getMeanCurvature(PgElementSet gep){
    if(gep.getDimOfElements()!=3){
      PsDebug.warning("elements must be triangular, no action");
      return false;
    }

    int nv  =   ((PgPointSet)gep).getNumVertices();
    PdVector[] pvaly = ((PgPointSet)gep).getVertices();
    ((PgPointSet)gep).assureVertexNormals();
    PdVector[] hvl = getMeanCurvature(gep,(PdVector[])null);
    PdVector[] vn  = ((PgPointSet)gep).getVertexNormals();

    for (int g=0; g<nv;g++){
        if (((P_Vector) pvaly[g]).hasTag(0)) {
          vn[g].copy(hvl[g]);
        } else {
          vn[g].setConstant(0);
        }
    }
    return true;
  }
  /**
   * Compute signed mean curvature at vertices as the length of the
   * mean curvature vector, signed by its orientation relative to the
   * vertex normal.
   *
   * @param gep    input mesh
   * @param hl     if not null, put the result there
   * @return       mean curvature at vertices
   */

  public static PdVector getMeanCurvature(PgElementSet gep, PdVector hl){
    if(gep.getDimOfElements()!=3){
      PsDebug.warning("elements must be triangular, no action");
      return hl;
    }

    int nv  =   ((PgPointSet)gep).getNumVertices();
    PdVector[] pvaly = ((PgPointSet)gep).getVertices();

    if(!((PgPointSet)gep).hasVertexNormals())gep.makeVertexNormals();
    PdVector[] pvaln = ((PgPointSet)gep).getVertexNormals();

    if(hl==null) hl = new PdVector(nv);
    else if(hl.getSize()<nv) hl.setSize(nv);

    PdVector[] hvl = getMeanCurvature(gep,(PdVector[])null);

    for (int g=0; g<nv;g++){
        hl.m_data[g] = 0;
        if (((P_Vector) pvaly[g]).hasTag(0)) {
          if (PdVector.dot(hvl[g], pvaln[g])>0)
            hl.m_data[g] =   hvl[g].length();
          else
            hl.m_data[g] =   -hvl[g].length();
          double[] m_data = hvl[g].m_data;
        }
    }
  return hl;
  }

  /**
   * Compute shape operator (curvature tensor) at vertices.
   * @param gep input mesh
   * @param pvalcvtl result parameter
   * @return shape operator at vertex
   */
  public static PdMatrix[] getShapeOperator(PgElementSet gep,
                                            PdMatrix[] pvalcvtl){
    return getShapeOperator( gep, pvalcvtl, true);
  }

  /**
   * Compute shape operator at vertices of a triangular surface.
   *
   * @param gep       input mesh
   * @param pvalcvtl  result parameter
   * @param appnorm   if true, edge directions are projected onto the
   *                  tangent planes given by the vertex normals
   * @return shape operator at vertex
   */
  public static PdMatrix[] getShapeOperator(PgElementSet gep,
                                            PdMatrix[] pvalcvtl,
                                            boolean appnorm){
    // Basic initializations.
    if(gep==null){
      PsDebug.warning("Cannot compute shape operator. Given geometry is null.");
      return pvalcvtl;
    }
    int nv = ((PgPointSet)gep).getNumVertices();
    int dim = ((PgGeometry)gep).getDimOfVertices();
    if(pvalcvtl!=null && pvalcvtl.length>=nv){
      for(int idx=0 ; idx<nv; ++idx){
        if(pvalcvtl[idx]!=null && pvalcvtl[idx].getISize()==dim
           && pvalcvtl[idx].getJSize()==dim)
          pvalcvtl[idx].setConstant(0.);
        else pvalcvtl[idx]=new PdMatrix(dim,dim);
      }
    }else{
      pvalcvtl = PdMatrix.realloc(null,nv,dim,dim);
    }

    PiVector[] ve   = gep.getElements();
    PiVector[] vn   = gep.getNeighbours();
    PdVector[] vv   = ((PgPointSet)gep).getVertices();
    int ne          = gep.getNumElements();
    double[] ctangle = new double[3];
    PdVector besN   = new PdVector(dim); // edge direction
    PdVector besT   = new PdVector(dim); // mean curvature vector at edge
    PdVector tmpE0  = new PdVector(dim);
    PdVector tmpE1  = new PdVector(dim);
    PdMatrix matE   = new PdMatrix(dim, dim);
    PdVector proj   = new PdVector(3);
    if(!((PgPointSet)gep).hasVertexNormals())gep.makeVertexNormals();
    PdVector[] vnorm = ((PgPointSet)gep).getVertexNormals();
    gep.assureElementNormals();

    for (int idx=0 ; idx<ne ; idx++ ) {
      int size = ve[idx].getSize();
      for (int j=0 ; j<size ; ++j ) {
        if(vn[idx].m_data[j]<idx) continue; // only calc. once, at smallest element number

        PdVector T0 = vv[ve[idx].m_data[j]];
        PdVector T1 = vv[ve[idx].m_data[(j+1)%size]];
        PdVector T2 = vv[ve[idx].m_data[(j+2)%size]];
        PuVectorGeom.ctg(ctangle, T0, T1, T2);
        for(int p=0;p<dim;++p)
          tmpE0.m_data[p] = ctangle[1]*(T2.m_data[p]-T0.m_data[p])
                          + ctangle[2]*(T1.m_data[p]-T0.m_data[p]);
        // opposite vertex in the neighbouring element
        PdVector T3 = vv[gep.getOppVertexInd(idx, j)];
        PuVectorGeom.ctg(ctangle, T3, T1, T2);
        for(int p=0;p<dim;++p)
          tmpE1.m_data[p] = ctangle[1]*(T2.m_data[p]-T3.m_data[p])
                          + ctangle[2]*(T1.m_data[p]-T3.m_data[p]);
        besT.add(tmpE0, tmpE1);
        double norm = besT.length();
        if (norm<1.e-10) continue;

        if (PdVector.dot(besT, vnorm[ve[idx].m_data[(j+1)%size]])<0.)
          norm *= -1.;
        besT.normalize();
        besN.sub(tmpE0, tmpE1);
        besN.normalize();
        if(appnorm){
          proj.copyArray(vnorm[ve[idx].m_data[(j+1)%size]]);
          proj.multScalar(-PdVector.dot(besN, proj)); // Project onto plane
          proj.add(besN);
          proj.normalize();
          matE.adjoint(proj);
          matE.multScalar(norm/2.*Math.abs(PdVector.dot(besT,
                                 vnorm[ve[idx].m_data[(j+1)%size]])));
          pvalcvtl[ve[idx].m_data[(j+1)%size]].add(matE);
          proj.copyArray(vnorm[ve[idx].m_data[(j+2)%size]]);
          proj.multScalar(-PdVector.dot(besN, proj)); // Project onto plane
          proj.add(besN);
          proj.normalize();
          matE.adjoint(proj);
          matE.multScalar(norm/2.*Math.abs(PdVector.dot(besT,
                                 vnorm[ve[idx].m_data[(j+2)%size]])));
          pvalcvtl[ve[idx].m_data[(j+2)%size]].add(matE);
        }else{
          matE.adjoint(besN);
          matE.multScalar(norm/2.);
          pvalcvtl[ve[idx].m_data[(j+1)%size]].add(matE);
          matE.adjoint(besN);
          matE.multScalar(norm/2.);
          pvalcvtl[ve[idx].m_data[(j+2)%size]].add(matE);
        }
      }
    }
    return pvalcvtl;
  }

  /**
   * Compute shape operator at vertices, averaged over all vertices
   * within the given distance and weighted by the adjacent element areas.
   * @param gep       input mesh
   * @param radius    maximal distance of vertices taken into account
   * @return shape operator at vertex
   */
  public static PdMatrix[] getShapeOperator(PgElementSet gep, double radius){
    PdMatrix[] pvalcvtl = getShapeOperator(gep, null, false);
    int nv = ((PgPointSet)gep).getNumVertices();
    int ne = gep.getNumElements();
    int dim = ((PgGeometry)gep).getDimOfVertices();
    PiVector[] pvale = gep.getElements();
    PdVector[] pvaly = ((PgPointSet)gep).getVertices();
    // get first element at vertex
    int em[] = new int[nv];
    int ssize, i,j,k, vertex;
    double area;

    for (i=0;i<ne;i++){
      ssize = pvale[i].m_data.length;
      for (j=0;j<ssize;j++){
        if (em[pvale[i].m_data[j]]==0){
          em[pvale[i].m_data[j]] = i;
        }
      }
    }

    // accumulate areas of adjacent elements at each vertex
    double[] pval3p = new double[nv];

    for (i=0;i<ne;i++){
      ssize = pvale[i].m_data.length;
      area = gep.getAreaOfElement(i);
      for (k=0;k<ssize;k++) pval3p[pvale[i].m_data[k]] += area;
    }

    PdMatrix[] pvalsum = PdMatrix.realloc(null, nv, dim, dim);
    PgVertexStar vs = new PgVertexStar();
    double sumarea;
    boolean[] pv = new boolean[nv];
    PiVector stack = new PiVector(25);
    int[] vnumb;
  
    // Calc curvature tensor at every vertex
    for (i=0;i<nv;i++) {
      sumarea = 0;
      j=0; k=1;
      stack.m_data[0] = i;
      pv[i] = true;
      while (j<k) {
        vertex = stack.m_data[j++];
        pvalsum[i].add(pvalcvtl[vertex]);
        sumarea += pval3p[vertex];
        vs.makeVertexStar(gep,vertex,em[vertex]);
        vnumb = vs.getLink().m_data;
        for (int n=0;n<vnumb.length;n++) 
          if (!pv[vnumb[n]]) {
            if (PdVector.dist(pvaly[i], pvaly[vnumb[n]])>radius) continue;
            pv[vnumb[n]] = true;
            // put neighbours in stack
            if (stack.m_data.length==k){
              stack.setSize(2*k);
            }
            stack.m_data[k++] = vnumb[n];
          }
      }
      pvalsum[i].multScalar(1./sumarea);
      for (j=0;j<k;j++) pv[stack.m_data[j]] = false;
    }
    return pvalsum;
  }
  /**
   * Compute principal curvature at vertices.
   * @param gep input mesh
   * @param numbpvalcvtl a array of PdVector that store 2 curvature values
   * @param pvalcvdir a matrix pointer that store 2 direction vector
   */
  public static void getPrincipalCurvatures(PgElementSet gep,
                                             PdVector[] numbpvalcvtl,
                                             PdVector[][] pvalcvdir){
    PwCurvature.getPrincipalCurvatures(gep, null,
                                       numbpvalcvtl, pvalcvdir);
  }

  /**
   * Compute principal curvature at vertices.
   * @param gep input mesh
   */
  public static void getPrincipalCurvatures(PgElementSet gep){
    PwCurvature.getPrincipalCurvatures(gep, false);
  }

  /**
   * Compute principal curvature at vertices and add the principal
   * directions as vector fields to the geometry.
   * @param gep input mesh
   * @param massivated Set to true if curvature values should 
   * be massivated
   */
  public static void getPrincipalCurvatures(PgElementSet gep, boolean massivated){
    // Basic initializations.
    if(gep==null){
      PsDebug.warning("Cannot compute principal curvatures. Given geometry is null.");
      return;
    }
    int acdim = ((PgGeometry)gep).getDimOfVertices();
    int nv = ((PgPointSet)gep).getNumVertices();
    // two principal curvature values and directions per vertex
    PdVector[] pvacurvs = PdVector.realloc(null,2,nv);
    PdVector[][] pvacurvd =
        PdVector.alloc(2,nv,acdim);
    PwCurvature.getPrincipalCurvatures(gep, null,
                                       pvacurvs, pvacurvd);
    if (massivated){
      PnMassMatrix.multInvMassMatrix(gep,pvacurvs[0],true);
      PnMassMatrix.multInvMassMatrix(gep,pvacurvs[1],true);
    }
    for (int idx1=0 ; idx1<2 ; ++idx1) {
      for (int idx2=0 ; idx2<nv ; ++idx2) {
        pvacurvd[idx1][idx2].setLength(
            Math.abs(pvacurvs[idx1].m_data[idx2]));
      }
    }
    PgVectorField vectorFields[]=new PgVectorField[2];
    for (int i=0; i<2; i++) {
      vectorFields[i] = new PgVectorField(acdim, 0);
      vectorFields[i].setGeometry(gep);
      vectorFields[i].setVectors(pvacurvd[i]);
      ((PgPointSet)gep).addVectorField(vectorFields[i]);
    }
    vectorFields[0].setName("Max Principal Curvature Direction");
    vectorFields[1].setName("Min Principal Curvature Direction");
    
    // opposite directions
    vectorFields = new PgVectorField[2];
    for (int i=0; i<2; i++) {
      vectorFields[i] = new PgVectorField(acdim, 0);
      vectorFields[i].setGeometry(gep);
      vectorFields[i].setVectors(pvacurvd[i]);
      PdVector vectors[] = vectorFields[i].getVectors();
      for (int j=0; j<nv; j++) vectors[j].multScalar(-1.);
      ((PgPointSet)gep).addVectorField(vectorFields[i]);
    }
    vectorFields[0].setName("Max Principal Curvature Direction");
    vectorFields[1].setName("Min Principal Curvature Direction");

  }
  /**
   * Compute principal curvature at vertices.
   * @param gep input mesh
   * @param pvalcvtl a matrix pointer that store curvature tensor at
   * vertices (can also be null)
   * @param numbpvalcvtl a array of PdVector that store 2 curvature values
   * @param pvalcvdir a matrix pointer that store 2 direction vector
   */
  public static void getPrincipalCurvatures(PgElementSet gep,
                                            PdMatrix[] pvalcvtl,
                                            PdVector[] numbpvalcvtl,
                                            PdVector[][] pvalcvdir) {
    PwCurvature.getPrincipalCurvatures( gep, pvalcvtl,
                                        numbpvalcvtl,
                                        pvalcvdir, false);
  }
  /**
   * Compute principal curvature at vertices.
   * @param gep input mesh
   * @param pvalcvtl a matrix pointer that store curvature tensor at
   * vertices (can also be null)
   * @param numbpvalcvtl a array of PdVector that store 2 curvature values
   * @param pvalcvdir a matrix pointer that store 2 direction vector
   * @param fast if true, values are ordered by absolute value only
   */
  public static void getPrincipalCurvatures(PgElementSet gep,
                                            PdMatrix[] pvalcvtl,
                                            PdVector[] numbpvalcvtl,
                                            PdVector[][] pvalcvdir, boolean fast) {
    // Basic initializations.
    if(gep==null){
      PsDebug.warning("Cannot compute principal curvatures. Given geometry is null.");
      return;
    }
    int acdim = ((PgGeometry)gep).getDimOfVertices();
    int nv = ((PgPointSet)gep).getNumVertices();
    PdMatrix[] pvalcvtl2 = getShapeOperator(gep, pvalcvtl, true);
    PdVector val = new PdVector(acdim);
    PdVector[] vec = PdVector.realloc(null, acdim, acdim);
    int[] fhs = new int[acdim];
    PdVector vp = new PdVector(acdim);
    for (int i=0;i<nv;i++){
      PnJacobi.computeEigenvectors(pvalcvtl2[i], acdim, val, vec);
      for (int j=0;j<acdim;j++) vp.m_data[j] = Math.abs(val.m_data[j]);
      PuMath.heapsort(acdim,vp.m_data,fhs);
      if (fast || !(val.m_data[fhs[acdim-1]]<val.m_data[fhs[acdim-2]])){
        for (int j=0;j<2;j++){
          if (pvalcvdir!=null) pvalcvdir[j][i].copyArray(vec[fhs[acdim-1-j]]);
          if (numbpvalcvtl!=null) numbpvalcvtl[j].m_data[i] = val.m_data[fhs[acdim-1-j]];
        }
      }else{
        if (pvalcvdir!=null){
          pvalcvdir[0][i].copyArray(vec[fhs[acdim-2]]);
          pvalcvdir[1][i].copyArray(vec[fhs[acdim-1]]);
        }
        if (numbpvalcvtl!=null){
          numbpvalcvtl[0].m_data[i] = val.m_data[fhs[acdim-2]];
          numbpvalcvtl[1].m_data[i] = val.m_data[fhs[acdim-1]];
        }
      }
    }
  }

  /**
  * Computes the cotangent weighted edge vector of the edge (v2,v3)
  * shared by the triangles (v1,v2,v3) and (v4,v3,v2) into desti.
  */
  protected static PdVector getEdgeCurv(PdVector v1, PdVector v2,
                      PdVector v3, PdVector v4,
                      PdVector desti,
                      double[] cot) {
    int dim    = v1.m_data.length,
        indNo1 = 1, indNo2 = 2,
        indNo3 = 2, indNo4 = 1;
    if (desti==null  ||  desti.m_data.length<dim)
      desti = new PdVector(dim);
    if (cot==null  ||  cot.length<3)
      cot = new double[3];

    PuVectorGeom.ctg(cot, v1, v2, v3);
    for (int m=0; m<dim; m++)
      desti.m_data[m] = cot[indNo1] * (v3.m_data[m]-v1.m_data[m])
             + cot[indNo2] * (v2.m_data[m]-v1.m_data[m]);

    PuVectorGeom.ctg(cot, v4, v3, v2);
    for (int m=0; m<dim; m++)
      desti.m_data[m] += cot[indNo3] * (v3.m_data[m]-v4.m_data[m])
             + cot[indNo4] * (v2.m_data[m]-v4.m_data[m]);

    return desti;
  }
}
