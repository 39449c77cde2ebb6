package jvx.geom;

import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PuReflect;

/**
 * The class PnPolygon contains various methods working on polygonal geometry
 * objects.
 * 
 */
public class PnPolygon {

  /**
   * Compute the discrete scalar curvature at every vertex of the polygon. The
   * discrete curvature is computed using the normal curvature formula
   * kn = (sum of two edgevector)/(edgelengths x normalvector) for ambient
   * dimension two, and the approximation kn = 2|dif edgevector|/(edgelengths)
   * for ambient dimension three. In dimension three, the sign is not added.
   * @param aPolygon polygon with vertex normals.
   * @param vCurvature array used to store the curvatures.
   * @param bUniformWeigths if true the edge lengths are not used as weights.
   * @return vCurvature containing curvatures for every vertex as scalar vector,
   *         null is returned in case of an error.
   */
  public static PdVector computeCurvature(PgPolygon aPolygon,
      PdVector vCurvature, boolean bUniformWeigths) {

    return computeCurvature(aPolygon, null, vCurvature, bUniformWeigths);

  }

  /**
   * Compute scalar curvature at every vertex for a PgPolygon. If the edge
   * lengths are not given they are computed. If the
   * dimension of the vertices is 2 the vertex normals of the polygon must be
   * given. Depending on the ambient dimension the curvature is a normal
   * curvature or an estimate of such a curvature.
   * @param aPolygon polygon with vertex normals
   * @param edgeLengths array containing edge lengths of aPolygon, may be null.
   * @param vCurvature array used to store the curvatures.
   * @return vCurvature containing curvatures for every vertex as scalar vector,
   *         null is returned in case of an error.
   */
  private static PdVector computeCurvature(PgPolygon aPolygon,
      PdVector edgeLengths, PdVector vCurvature, boolean bUniformWeigths) {

    if (aPolygon == null) {
      PsDebug.warning("missing polygon");
      return null;
    }
    int nv = aPolygon.getNumVertices();
    if (vCurvature == null) {
      vCurvature = new PdVector(nv);
    } else {
      if (vCurvature.getSize() < nv) {
        vCurvature.setSize(nv);
      }
    }
    if (nv < 3) {
      vCurvature.setConstant(0.0);
      return vCurvature;
    }
    // get space dimension
    int dim = aPolygon.getDimOfVertices();
    // vertex normals must exist for dim 2
    if (dim == 2 && !aPolygon.hasVertexNormals()) {
      PsDebug.warning("missing vertex normals");
      return null;
    }

    if (edgeLengths == null) {
      edgeLengths = new PdVector(nv);
      computeEdgeLengths(aPolygon, edgeLengths);
    }

    // retrieve geometry data
    PdVector vn[] = aPolygon.getVertexNormals();
    PdVector v[] = aPolygon.getVertices();

    PdVector d1 = new PdVector(dim);
    PdVector d2 = new PdVector(dim);
    PdVector d3 = new PdVector(dim);

    int end;
    int next, prev;
    PdVector n, EV1, EV2;

    // set start and end index. Only compute vertices whose curvature is
    // well defined, i.e. if there is no double counting.
    int i;
    if (!aPolygon.isClosed()) {
      // for an open polygon the curvature at the end points is set to zero
      vCurvature.m_data[0] = 0.;
      vCurvature.m_data[nv - 1] = 0.;
      i = 1;
      end = nv - 1;
    } else {
      // for a closed polygon all vertex curvatures are computed.
      i = 0;
      end = nv;
    }

    next = (i + 1) % nv;
    prev = i - 1;
    if (prev == -1) {
      prev = nv - 1;
    }
    for (; i < end; i++, prev = i - 1, next = (i + 1) % nv) {
      // check for degenerated edges
      if (edgeLengths.m_data[i] < 1.E-10) {
        PsDebug.warning("degenerated edge after vertex " + i + ". stopping.");
        return vCurvature;
      } else if (edgeLengths.m_data[prev] < 1.E-10) {
        PsDebug.warning("degenerated edge after vertex " + prev
            + ". stopping.");
        return vCurvature;
      }
      d1.sub(v[i], v[prev]);
      d2.sub(v[i], v[next]);
      d1.multScalar(1 / edgeLengths.m_data[prev]);
      d2.multScalar(1 / edgeLengths.m_data[i]);
      EV1 = d1;
      EV2 = d2;
      d3.add(EV1, EV2);
      double norm = 1.;
      // Scale the norm by the sum of the lengths of the adjacent edges
      if (!bUniformWeigths) {
        norm *= edgeLengths.m_data[(i + nv - 1) % nv] + edgeLengths.m_data[i];
      }
      // What to do with higher ambient dimensions and no normal curvatures???
      // For computing the scalar curvature it is sufficient to return any
      // value
      // derived from 'd3'. We could allow the curvature to be a vector of
      // length 3
      // (one value per coordinate axis??).
      if (dim == 2) {
        n = vn[i];
        vCurvature.m_data[i] = PdVector.dot(d3, n);
        if (vCurvature.m_data[i] < 0.) {
          vCurvature.m_data[i] = 1.;
        } else {
          vCurvature.m_data[i] = -1.;
        }
        vCurvature.m_data[i] *= 2 * d3.length() / norm;
      } else { // could be wrong ... take absolute value in any case ...
        vCurvature.m_data[i] = 2 * d3.length() / norm;
      }
      next++;
      if (next >= nv) {
        next %= nv;
      }
    }
    return vCurvature;
  }

  /**
   * Compute for each vertex of the polygon aPolygon the sum of the curvatures
   * of all vertices whose distance along the polygon from this vertex is less
   * than r.
   * @param aPolygon The polygon for which we compute the curvatures.
   * @param edgeLengths array used to store the vertex curvatures.
   * @param r The maximal distance along the polygon.
   */
  public static PdVector computeCurvature(PgPolygon aPolygon,
      PdVector edgeLengths, double r) {

    PdVector curvature = computeCurvature(aPolygon, edgeLengths, true);
    if (curvature == null) {
      return null;
    }

    int i, j, k;
    int n_vertices = aPolygon.getNumVertices();
    PdVector meanCurv = new PdVector(n_vertices);

    for (i = 0; i < n_vertices; i++) {
      // Init sum with the curvature of the center vertex.
      meanCurv.m_data[i] += curvature.m_data[i];
      double dist = 0; // This is the distance of the current vertex to i.
      // Start the walk at vertex i.
      j = i;
      // Walk forward from i. Stop when all vertices lying
      // within distance r have been processed (i.e. when dist > r).
      while (dist < r) {
        if (!(j == (n_vertices - 1) && !aPolygon.isClosed())) {
          double tmp = aPolygon.getLengthOfEdge(j);
          dist += tmp;
          j = (j + 1) % n_vertices;
          // Only process the current vertex if distance to i is small enough
          if (dist < r) {
            meanCurv.m_data[i] += curvature.m_data[j];
          }
        } else {
          break;
        }
      }
      dist = 0;
      k = i;
      // Again start the walk at vertex i, now walking backward.
      // Stop when all vertices lying within distance r have been processed
      // (i.e. when dist > r).
      for (;;) {
        k--;
        if (k == -1) {
          if (aPolygon.isClosed()) {
            k = n_vertices - 1;
          } else {
            break;
          }
        }
        double tmp = aPolygon.getLengthOfEdge(k);
        dist += tmp;
        // Only process the current vertex if distance to i is small enough
        if (dist < r) {
          meanCurv.m_data[i] += curvature.m_data[k];
        } else {
          break;
        }
      }
    }
    return (meanCurv);
  }

  /**
   * Compute the discrete curvature vector at every vertex of the polygon.
   * The discrete curvature vector is evaluated for a vertex with respect to its
   * two adjacent neighbors as the sum of the two normalized edge vectors
   * pointing to the neighbors, scaled by 2 divided by the sum of the two edge
   * lengths.
   * @param aPolygon polygon with vertex normals.
   * @param aCurvature array used to store the curvatures.
   * @return array containing curvatures for every vertex as vector, null is
   *         returned in case of an error.
   */
  public static PdVector[] computeCurvatureVectors(PgPolygon aPolygon,
      PdVector[] aCurvature) {
    if (aPolygon == null) {
      PsDebug.warning("missing polygon");
      return null;
    }
    // get space dimension.
    int dim = aPolygon.getDimOfVertices();
    // get number of vertices
    int nv = aPolygon.getNumVertices();

    if (aCurvature == null || aCurvature.length < nv) {
      aCurvature = PdVector.realloc(aCurvature, nv, dim);
    }
    if (nv < 3) {
      PdVector.setConstant(aCurvature, 0.);
      return aCurvature;
    }
    // retrieve geometry data
    PdVector v[] = aPolygon.getVertices();

    int next, cur;
    int i, end;

    double l1, l2;

    PdVector d1, d2;
    d1 = new PdVector(dim);
    d2 = new PdVector(dim);

    // set start and end index. Only compute vertices whose curvature is
    // well defined, i.e. if there is no double counting.
    if (aPolygon.isClosed()) {
      end = nv;
      i = 0;
      cur = nv - 1;
      next = 1;
    } else {
      end = nv - 1;
      i = 1;
      aCurvature[0].setConstant(0.0);
      aCurvature[nv - 1].setConstant(0.0);
      cur = 0;
      next = 2;
    }
    d1.sub(v[i], v[cur]);
    l1 = aPolygon.getLengthOfEdge(cur);
    if (l1 < 1.E-10) {
      PsDebug.warning("degenerated edges");
      return aCurvature;
    }

    for (; i < end; i++, cur = i, next = (i + 1) % nv) {
      // check for degenerated edges
      d2.sub(v[i], v[next]);
      l2 = aPolygon.getLengthOfEdge(i);
      if (l2 < 1.E-10) {
        PsDebug.warning("degenerated edges");
        return aCurvature;
      }
      for (int j = 0; j < dim; j++) {
        aCurvature[i].m_data[j] = -d1.m_data[j] / l1 - d2.m_data[j] / l2;
        d1.m_data[j] = -d2.m_data[j];
      }
      aCurvature[i].multScalar(2.0 / (l1 + l2));
      l1 = l2;
      next++;
      if (next >= nv) {
        next %= nv;
      }
    }
    return aCurvature;
  }

  /**
   * Compute the length of all edges in the polygon.
   * @param aPolygon the input.
   * @param es an array to store all edge lengths.
   */
  public static void computeEdgeLengths(PgPolygon aPolygon, PdVector es) {
    if (aPolygon == null) {
      PsDebug.warning("missing polygon");
      return;
    }
    if (es == null) {
      PsDebug.warning("es must not be null");
      return;
    }
    int ne = aPolygon.getNumEdges();
    if (es.getSize() < ne) {
      es.setSize(ne);
    }
    for (int i = 0; i < ne; i++) {
      es.m_data[i] = aPolygon.getLengthOfEdge(i);
    }
  }

  /**
   * Compute the Frenet frame for polygon.
   * The frame array can be null. If it is provided it is only resized
   * in case it does not have enough elements.
   * @param aPolygon the polygon to be processed.
   * @param aFrame arrays of frames to be used as output.
   * @return inputed or newly created array containing the frames.
   */
  public static PgFrame[] computeFrenetFrame(PgPolygon aPolygon,
      PgFrame[] aFrame) {

    int nv = aPolygon.getNumVertices();
    if (aFrame == null || aFrame.length < nv) {
      aFrame = PgFrame.realloc(aFrame, nv, 3);
    }
    PdVector e1, e2, e3, e;

    aPolygon.makeVertexNormals();
    PdVector v[] = aPolygon.getVertices();
    for (int i = 0; i < nv; i++) {
      e2 = aFrame[i].getE2();
      e2.copy(aPolygon.getVertexNormal(i));

      e1 = aFrame[i].getE1();
      if (i == nv - 1) {
        e1.sub(v[nv - 1], v[nv - 2]);
      } else {
        e1.sub(v[i + 1], v[i]);
      }
      e = e1;
      e.blendBase(e, -PdVector.dot(e, e2), e2);
      e1.normalize();

      e3 = aFrame[i].getE3();
      e3.cross(e1, e2);
    }
    return aFrame;
  }

  /**
   * Compute the parallel frame (discrete parallel transport) for polygon.
   * The frame array can be null. If it is provided it is only resized
   * in case it does not have enough elements.
   * @param aPolygon the polygon to be processed.
   * @param aFrame arrays of frames to be used as output.
   * @return inputed or newly created array containing the parallel frames.
   */
  public static PgFrame[] computeParallelFrame(PgPolygon aPolygon,
      PgFrame[] aFrame) {

    // pass frame from one point to next?
    // 0: parallel translate frame
    // 1: rotate frame in plane given by previous frame to current
    int mode = 1;

    if (aPolygon == null) {
      PsDebug.warning("missing polygon");
      return null;
    }
    int i;
    int nv = aPolygon.getNumVertices();
    boolean closed = aPolygon.isClosed();
    if (aFrame == null || aFrame.length < nv) {
      aFrame = PgFrame.realloc(aFrame, nv, 3);
    }
    PdVector v[] = aPolygon.getVertices();
    PdVector e1 = new PdVector(3);

    PdVector e3 = new PdVector(3);
    PgFrame f = new PgFrame(3);

    f.setBase(v[0]);

    // set first direction
    e1.sub(v[1], v[0]);
    if (!e1.normalize()) {
      System.err.println("degenerate 1");
    }
    // e1 is first tangent vector

    // if polygon is closed, average with last edge direction also
    if (mode != 0 && closed) {
      e3.sub(v[0], v[nv - 1]);
      e3.normalize();
      e3.add(e1);
      e3.normalize();
      f.setE1(e3);
    } else {
      f.setE1(e1);
    }

    e3.normalToVector(f.getE1());
    // e3 is first normal vector

    f.setE2(e3);

    e3.cross(f.getE1(), f.getE2());
    // e3 is cross product of e1 and e2 = first binormal

    f.setE3(e3);

    // first frame aFrame[0] is f
    aFrame[0].copyVectors(f);

    for (i = 1; i < nv; i++) {
      if (mode == 0) {
        // parallel transport of last frame

        if (!closed && i >= nv - 1) {
          aFrame[i].copyVectors(f);
        } else {
          e1.sub(v[(i + 1) % nv], v[i]);
          f.parallelTranslateConstantLength(f, aFrame[i], v[i], e1);
        }
      } else if (mode == 1) {
        // rotation of last frame

        // make tangent vector
        if (!closed && i >= nv - 1) {
          e3.copy(e1);
        } else {
          e3.copy(e1);
          e1.sub(v[(i + 1) % nv], v[i]);
          e1.normalize();
          e3.add(e1);
          e3.normalize();
        }
        frameTranslate(f, aFrame[i], v[i], e3);

      }

    }

    if (aPolygon.isClosed()) {
      // does last aFrame match first aFrame?
      // install closing geodesic
      PgFrame g = new PgFrame(3);

      if (mode == 0) {
        e1.sub(v[1], v[0]);
        f.parallelTranslateConstantLength(f, aFrame[0], v[0], e1);
        e1.sub(v[2], v[1]);
        f.parallelTranslateConstantLength(f, g, v[1], e1);
      } else if (mode == 1) {
        // f and aFrame[1] have same tangent
        frameTranslate(f, aFrame[0], v[0], aFrame[0].getE1());
        frameTranslate(f, g, v[1], aFrame[1].getE1());
      }

      double a = PdVector.angle(g.getE2(), aFrame[1].getE2());
      // distribute the closing rotation evenly over all frames
      if (Math.abs(a) > 0.01) {
        double da = -Math.PI / 180.0 * a / nv;
        a = da;

        PdMatrix rMat = new PdMatrix(3);
        for (i = 2; i < nv + 1; i++) {
          PuReflect.makeRotation(rMat, aFrame[i % nv].getE1(), a);
          aFrame[i % nv].leftMultMatrix(rMat);
          a += da;

        }
      }
    }

    return aFrame;
  }

  // given a frame "from" compute a frame "to" at point "v" whose tangent
  // is e1. Rotate about the axis (from.e1) cross (e1).
  private static void frameTranslate(PgFrame from, PgFrame to, PdVector v,
      PdVector e1) {

    PdMatrix rMat;

    to.setBase(v);

    // rotate about normal to e1 and first tangent

    double aa = PdVector.angle(from.getE1(), e1);

    if (Math.abs(aa) < 179.999 && Math.abs(aa) > 0.001) {
      aa = Math.PI / 180.0 * aa;

      PdVector axis;
      axis = new PdVector(3);
      axis.cross(from.getE1(), e1);
      axis.normalize();
      rMat = new PdMatrix(3);

      if (!PuReflect.makeRotation(rMat, axis, aa)) {
        return;
      }
      to.leftMultMatrix(rMat, from);
    } else {
      to.copyVectors(from);

    }

    from.copy(to);
  }

  /**
   * Compute the parallel frame (discrete parallel transport) for polygon and
   * add two vector fields containing normal1 and normal2 to the polygon.
   * @param aPolygon the polygon to be processed.
   */
  public static void computeParallelFrame(PgPolygon aPolygon) {
    PgFrame[] rFrame;
    int dim = aPolygon.getDimOfVertices();
    if (dim != 3) {
      PsDebug.warning("wrong polygon dimension != 3");
      return;
    }
    int nv = aPolygon.getNumVertices();
    if (nv < 3) {
      PsDebug.warning("too few vertices < 3");
      return;
    }

    rFrame = computeParallelFrame(aPolygon, null);

    PgVectorField nm1 = new PgVectorField(dim);
    PgVectorField nm2 = new PgVectorField(dim);
    nm1.setGeometry(aPolygon);
    nm2.setGeometry(aPolygon);

    nm1.setName("parallel normal1");
    nm2.setName("parallel normal2");

    for (int i = 0; i < rFrame.length; i++) {
      nm1.setVector(i, rFrame[i].getE2());
      nm2.setVector(i, rFrame[i].getE3());
    }
    aPolygon.addVectorField(nm1);
    aPolygon.addVectorField(nm2);
  }

  /**
   * Compute the Frenet frame for polygon and add three vector fields containing
   * tangent, normal and binormal vector to the polygon.
   * @param aPolygon the polygon to be processed.
   */
  public static void computeFrenetFrame(PgPolygon aPolygon) {
    int dim = aPolygon.getDimOfVertices();
    if (dim != 3) {
      PsDebug.warning("wrong polygon dimension != 3");
      return;
    }

    int nv = aPolygon.getNumVertices();
    if (nv < 3) {
      PsDebug.warning("too few vertices < 3");
      return;
    }

    PgFrame rFrame[];

    PgVectorField t = new PgVectorField(dim);
    PgVectorField nm1 = new PgVectorField(dim);
    PgVectorField nm2 = new PgVectorField(dim);
    t.setGeometry(aPolygon);
    nm1.setGeometry(aPolygon);
    nm2.setGeometry(aPolygon);

    t.setName("frenet tangent");
    nm1.setName("frenet normal1");
    nm2.setName("frenet normal2");

    rFrame = computeFrenetFrame(aPolygon, null);

    for (int i = 0; i < nv; i++) {
      t.setVector(i, rFrame[i].getE1());
      nm1.setVector(i, rFrame[i].getE2());
      nm2.setVector(i, rFrame[i].getE3());
    }
    aPolygon.addVectorField(t);
    aPolygon.addVectorField(nm1);
    aPolygon.addVectorField(nm2);
  }

  /**
   * Identify consecutive vertices of a polygon with the given tolerance.
   * Marked double instances of the respective vertex are removed and the
   * polygon is set to be closed if its last vertex coincides with the first.
   * <br>
   * The method uses the default tolerance 1e-10.
   * @param aPolygon polygon to identify the vertices.
   */
  public static void identifyVertices(PgPolygon aPolygon) {
    identifyVertices(aPolygon, 1.0E-10);
  }

  /**
   * Identify consecutive vertices of a polygon with the given tolerance.
   * Marked double instances of the respective vertex are removed and the
   * polygon is set to be closed if its last vertex coincides with the first.
   * @param aPolygon polygon to identify the vertices.
   * @param tolerance to be used for identification.
   */
  public static void identifyVertices(PgPolygon aPolygon, double tolerance) {
    int nv = aPolygon.getNumVertices();
    PdVector vList[] = aPolygon.getVertices();

    for (int i = 0; i < nv; i++) {
      if (PdVector.dist(vList[(i + 1) % nv], vList[i]) < tolerance) {
        // tag the vertex for removal
        ((P_Vector) vList[i]).setTag(2);
      }
    }
    if (((P_Vector) vList[nv - 1]).hasTag(2)) {
      aPolygon.setClosed(true);
    }
    aPolygon.removeMarkedVertices();
  }

  /**
   * Reverse direction of the polygon. The polygon should be an mutable object.
   * @param aPolygon the polygon which's vertices are going to be flipped.
   */
  public static void reverse(PgPolygon aPolygon) {
    int nv = aPolygon.getNumVertices();
    int nvHalf = nv / 2;
    int dim = aPolygon.getDimOfVertices();
    PdVector dummy = new PdVector(dim);
    for (int i = 0; i < nvHalf; i++) {
      dummy.copy(aPolygon.getVertex(i));
      aPolygon.setVertex(i, aPolygon.getVertex(nv - i - 1));
      aPolygon.setVertex(nv - i - 1, dummy);
    }
  }

}
