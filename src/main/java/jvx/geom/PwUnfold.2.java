/*
 * Interpolates a polygonal surface between its saved 3D shape and a flat layout by rotating whole
 * subtrees of elements about the edge each element shares with its parent in a spanning tree of
 * element neighbours. flatten first restores every vertex from m_geomSave. It then walks m_linTree
 * backwards, so each hinge rotation moves a subtree that is already flat. Finally it lays out
 * polygon pieces, can realign one element through fixElement, and rebuilds normals. The tree
 * arrays and m_fixedElement are filled by the first flatten call that finds m_isUnfold false, and
 * later calls reuse them. storeEdges and showSplices call flatten themselves and rely on what it
 * leaves in m_geom, m_trafo and m_trans.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Enumeration;

import jv.anim.PsAnimation;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgEdgeStar;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuReflect;

import jvx.numeric.PnMatrix;
import jvx.project.PjWorkshop;

/**
 * The class PwUnfold unfolds a surface onto a plane. The unfolding is done
 * along a spanning tree of the elements, and the geometry can be interpolated
 * between its original 3D shape and the flat shape by a parameter between 0
 * and 1.
 */
public class PwUnfold extends PjWorkshop implements PsTimeListenerIf,
    Runnable {
  /** Original geometry. */
  protected PgElementSet m_geom;
  /** Backup geometry. */
  protected PgElementSet m_geomSave;

  /** lin tree index */
  protected int[] m_linTree;
  /** lin tree parent indices */
  protected int[] m_linTreeParent;
  /** depth of the lin tree */
  protected int m_linTreeDepth;
  /** lin tree level indices */
  protected int[] m_linTreeLevel;
  /** flatten mode */
  protected int m_flattenVersion = 0;

  /** Flag set whether geometry is already flattened. */
  protected boolean m_isFlat;
  /** Flag set whether splices are shown. */
  protected boolean m_showSplice;
  /** tabs (splices) of the unfolded geometry */
  protected PgElementSet m_splice;
  /** flag whether the unfolding has been computed */
  protected boolean m_isUnfold;
  /** animation for unfolding */
  protected PsAnimation m_anim;
  /** vertex indices for the polygon */
  protected int[][] m_vertOfPolygons;
  /** translation which maps the polygon's bounding box */
  protected double[][] m_translatePolygons;
  /** bounding box of the polygon */
  protected double[][] m_BBoxdata;
  /** autofit */
  protected boolean m_bAutoFit;
  /** prepare picking a fixed element */
  protected boolean m_bPickFixElem;
  /** flag whether an element is kept at its original position */
  protected boolean m_bFixElem;
  /** fixed element, set to the center element when the unfolding is computed */
  protected int m_fixedElement = -1;
  /** improvement mode; the value 2 skips improveUnfolding */
  protected int m_weight;
  /** flag whether the polygon set is updated when flattening */
  protected boolean m_bShowPolygonSet = false;
  /** polygon set following the vertices of the flattened elements */
  protected PgPolygonSet m_polygonSet;
  /** flag if splice needs update */
  private boolean m_bSpliceUpdate = false;

  /* for fix element */
  /** matrix of size 9x9 to fit initial triangle */
  private PdMatrix m_eq;
  /** first triangle */
  private PdVector m_tri;
  /** transformed triangle */
  private PdVector m_oriTri;
  /** two triangles are connected by a 3x3 transformation */
  private PdMatrix m_trafo;
  /** plus a translation. */
  private PdVector m_trans;

  /** Flag whether improveUnfolding updates the geometry while improving. */
  protected boolean m_bUpdateWhileImprove = true;
  /** Flag to skip improveUnfolding. */
  private boolean m_bNoImprove = false;

  /**
   * Interpolate between the original geometry (factor 0) and its unfolding
   * (factor 1); if necessary build the information for the linear connectivity
   * tree.
   */
  public void flatten(double factor) {
    // Every later step reads both m_geom and m_geomSave, so nothing is changed when the geometry
    // is missing.
    if (m_geom == null) {
      PsDebug.warning("Missing Geometry. Set Geometry first.");
      return;
    }

    // Only a factor of exactly 1 counts as flat. Any other factor clears the flag, and tabs are
    // only kept while the flag is set.
    if (factor == 1) {
      this.m_isFlat = true;
    } else {
      this.m_isFlat = false;
    }
    if (!m_isFlat) {
      if (m_splice != null) {
        removeSplice();
        m_splice = null;
      }
    }

    // The tree is built lazily: this block runs only while m_isUnfold is false.
    if (!m_isUnfold) {
      this.computeUnfolding();
      if (!m_bNoImprove) {
        // temporarily pretend to be flat for improveUnfolding
        if (m_weight != 2) {
          // improveUnfolding runs with m_isFlat forced to true and with updating while improving
          // switched off; both are restored afterwards. It is skipped for 250 or more elements,
          // when m_weight is 2, or when m_bNoImprove is set.
          boolean flat = m_isFlat;
          this.m_isFlat = true;
          // improve only when not too many elements
          if (m_geom.getNumElements() < 250) {
            m_bUpdateWhileImprove = false;
            improveUnfolding();
            m_bUpdateWhileImprove = true;
          }
          // After this block m_fixedElement is overwritten with the center element, which replaces
          // any value given to setFixedElement.
          this.m_isFlat = flat;
        }
      }
      // computes center element, independently of fixElem
      this.m_fixedElement = computeCenterElement();
    }
    // Level information is needed only by the staged mode, where m_linTreeLevel and m_linTreeDepth
    // decide when each hinge starts to turn.
    if (m_flattenVersion == 1) {
      this.buildTreeLevelInformation();
    }
    PdVector[] source_ver = ((PgPointSet) m_geomSave).getVertices();
    PiVector[] source_elem = m_geomSave.getElements();
    PdVector[] dest_ver = ((PgPointSet) m_geom).getVertices();
    PiVector[] dest_elem = m_geom.getElements();

    // reset vertices to the saved geometry
    int count = m_geom.getNumElements();

    // Restores every corner of every element from the saved geometry, matching corners by their
    // position in equal elements. Each call therefore starts from the 3D shape, and results of
    // earlier factors do not add up.
    for (int i = 0; i < count; ++i) {
      for (int j = 0; j < dest_elem[i].getSize(); ++j)
        for (int c = 0; c < 3; ++c)
          dest_ver[dest_elem[i].m_data[j]].m_data[c] = source_ver[source_elem[i].m_data[j]].m_data[c];
    }

    // no unfolding: keep the original shape
    if (factor == 0) {
      // Factor 0 means the saved shape itself, so only the normals are rebuilt.
      m_geom.makeElementNormals();
      m_geom.makeVertexNormals();
      return;
    }

    // Walks m_linTree from its end towards index 0. The rotations come out right when every
    // element appears after its parent, so that each subtree is flattened first and is then
    // carried along by its ancestors' rotations.
    int vert_pos = m_linTree.length - 1;// tree level
    // vSet collects the vertex indices moved by the current step; resetting vSet_pos after each
    // step empties it.
    int[] vSet = new int[((PgPointSet) m_geom).getNumVertices()];// vertices rotated for given element
    int vSet_pos = 0; // current position in vertices set
    PiVector links[];
    links = m_geom.getNeighbours();

    PdMatrix rotation = new PdMatrix(4);
    PdMatrix orientation = new PdMatrix(3);
    PdVector a = new PdVector(3);
    PdVector b = new PdVector(3);
    PdVector c = new PdVector(3);
    PdVector rotAxis = new PdVector(3);
    // Target direction for a root normal, so the layout ends in a plane parallel to xy.
    PdVector axis = new PdVector(0,0,1);
    
    int dim = 3;
    int prev = -1;
    // Explicit stack for the depth-first walk over a subtree; it has room for count entries.
    int[] stack = new int[count];
    int elemnum, sp;
    while (vert_pos >= 0) {
      elemnum = m_linTree[vert_pos];
      // m_linTreeParent holds the local neighbour index that leads to the parent element, or -1
      // for a root.
      prev = m_linTreeParent[elemnum];

      // A root collects its own corners plus everything below it, so the whole component is turned
      // and lifted together.
      if (prev == -1) {
        sp = 0; // position in stack
        stack[sp] = elemnum;

        int noe = dest_elem[elemnum].getSize();

        for (int i = 0; i < noe; i++) {
          vSet[vSet_pos] = dest_elem[elemnum].m_data[i];
          vSet_pos++;
        }

        // sp drops to -1 so the root is not visited again; the walk starts from its neighbours.
        sp--;
        // push the children of element at stack
        for (int i = 0; i < noe; i++) {
          if (links[elemnum].m_data[i] >= 0) {
            sp++;
            stack[sp] = links[elemnum].m_data[i];
          }
        }

        while (sp >= 0) {
          // collect the indices of the vertices to be rotated
          elemnum = stack[sp];
          prev = m_linTreeParent[elemnum];
          noe = dest_elem[elemnum].getSize();
          // For an element reached through local neighbour index prev, the shared edge runs from
          // corner prev+1 to prev+2, so the corners from prev+3 around to prev are the free ones.
          // For a triangle with prev 1 that is corner 1 only; for a quad with prev 1 it is corners
          // 0 and 1.
          for (int i = (prev + 3) % noe; i != (prev + 1) % noe; i = (i + 1)
              % noe) {
            vSet[vSet_pos] = dest_elem[elemnum].m_data[i];
            vSet_pos++;
          }
          sp--;
          // push the children of element at stack
          for (int i = (prev + 1) % noe; i != (prev) % noe; i = (i + 1) % noe) {
            // Every neighbour slot except the parent's is pushed, so the walk ends only if the
            // neighbour links below this element form a tree.
            if (links[elemnum].m_data[i] >= 0) {
              sp++;
              stack[sp] = links[elemnum].m_data[i];
            }
          }
        }

        elemnum = m_linTree[vert_pos];
        prev = m_linTreeParent[elemnum];
        PiVector p = m_geom.getElement(m_linTree[vert_pos]);
        normalOfElement(m_linTree[vert_pos], a);
        double rot_angle;
        // rotate the root element towards the z-axis
        rot_angle = (PdVector.angle(a, axis)) * factor;
        // The root's angle to the z-axis, scaled by factor, is applied about the axis a × z
        // through the root's first corner; 90 degrees at factor 0.5 gives a 45-degree turn. The
        // angle is treated as degrees, as the later conversion by PI/180 shows.
        b.cross(a,axis);
        // A normal already parallel to the z-axis gives a near-zero cross product, and then only
        // the height shift is applied.
        if (b.sqrLength() < 1.0e-10)
          rotation = null;
        else {
          double angle = rot_angle * Math.PI / 180;

          // The returned matrix is applied to the vertices through leftMultAffin as an affine map.
          rotation = PuReflect.rotateLine(((PgPointSet) m_geom).getVertex(p.m_data[0]),
              b, angle);
        }
        // z-coordinates: move the component to the height of the center of gravity
        double centerVertic = ((PgPointSet) m_geom).getVertex(p.m_data[0]).m_data[2];
        // The shift moves the root's first corner toward the height of the saved geometry's center
        // of gravity, scaled by factor. centerVertic is read before the loop below shifts that
        // corner.
        double transVertic = ((PgPointSet) m_geomSave).getCenterOfGravity().m_data[2];

        // Rotate
        if (rotation != null) {
          for (int i = 0; i < vSet_pos; i++) {
            PdVector rotVert = (PdVector) ((PgPointSet) m_geom).getVertex(vSet[i]);
            c.copy(rotVert);
            // c holds a copy because the product writes into rotVert itself.
            rotVert.leftMultAffin(rotation, c, true);
            rotVert.m_data[2] += factor * (transVertic - centerVertic);
          }
        }

        else // no rotation axis
        {
          for (int i = 0; i < vSet_pos; i++) {

            PdVector rotVert = (PdVector) ((PgPointSet) m_geom).getVertex(vSet[i]);
            rotVert.m_data[2] += factor * (transVertic - centerVertic);
          }
        }
        // Steps to the previous tree entry and empties the vertex set for it.
        vert_pos--;
        vSet_pos = 0;

      }

      else {

        // A non-root step moves only the subtree below this element, its own free corners
        // included, collected with the same walk as above.
        sp = 0; // position in stack
        stack[sp] = elemnum;

        while (sp >= 0) {
          // collect the indices of the vertices to be rotated
          elemnum = stack[sp];
          prev = m_linTreeParent[elemnum];
          int noe = dest_elem[elemnum].getSize();
          for (int i = (prev + 3) % noe; i != (prev + 1) % noe; i = (i + 1)
              % noe) {
            vSet[vSet_pos] = dest_elem[elemnum].m_data[i];
            vSet_pos++;
          }
          sp--;
          // push the children of element at stack
          for (int i = (prev + 1) % noe; i != (prev) % noe; i = (i + 1) % noe) {
            if (links[elemnum].m_data[i] >= 0) {
              sp++;
              stack[sp] = links[elemnum].m_data[i];
            }
          }
        }

        elemnum = m_linTree[vert_pos];
        prev = m_linTreeParent[elemnum];
        PiVector p = m_geom.getElement(m_linTree[vert_pos]);
        int noe = p.getSize();

        int indPrev = m_linTreeParent[m_linTree[vert_pos]];
        // q is the parent element, found through neighbour slot indPrev.
        PiVector q = m_geom.getElement(links[m_linTree[vert_pos]].m_data[indPrev]);
        double r = 0;
        // compare the orientation with the parent element
        if (p.m_data[(indPrev + 1) % noe] == q.m_data[(m_geom.getOppVertexLocInd(
            m_linTree[vert_pos], indPrev) + 1)
            % q.getSize()]) {
          // If the shared edge runs the same way in both elements, their orientations disagree.
          // The parent normal is then negated so that both normals refer to a common side before
          // the angle is measured.
          normalOfElement(m_linTree[vert_pos], a);
          normalOfElement(links[m_linTree[vert_pos]].m_data[indPrev], b);
          b.multScalar(-1.0);
        }

        else {
          normalOfElement(m_linTree[vert_pos], a);
          normalOfElement(links[m_linTree[vert_pos]].m_data[indPrev], b);
        }

        // u is the fold angle between the two normals, in degrees.
        double u = PdVector.angle(a, b);
        // Version 0 opens every hinge by the same fraction, factor.
        if (m_flattenVersion == 0)
          r = u * factor;
        else {

          if (m_linTreeLevel[elemnum] == 0)
            r = u * factor;
          else {
            // Staged mode uses the larger level of the element and its parent. With s = factor *
            // depth - level, the hinge is fully open for s >= 0, open by the fraction 1 + s for -1
            // <= s < 0, and closed below that. With depth 4 and factor 0.6, s is 0.4 at level 2
            // (full), -0.6 at level 3 (40 percent) and -1.6 at level 4 (closed).
            int actLevel = m_linTreeLevel[elemnum];
            if (links[elemnum].m_data[indPrev] > -1
                && m_linTreeLevel[links[elemnum].m_data[indPrev]] > actLevel)
              actLevel = m_linTreeLevel[links[elemnum].m_data[indPrev]];

            if ((factor * m_linTreeDepth - actLevel) >= 0)
              r = u * 1.0;
            else if ((factor * m_linTreeDepth - actLevel) >= -1)
              r = u * (1.0 + factor * m_linTreeDepth - actLevel);
            else
              r = u * 0.0;
          }
        }
        rotAxis.sub(((PgPointSet) m_geom).getVertex(p.m_data[(indPrev + 2)
            % noe]), ((PgPointSet) m_geom).getVertex(p.m_data[(indPrev + 1)
            % noe]));
        // The sign of the turn comes from the handedness of hinge direction, element normal and
        // parent normal; a negative determinant reverses r.
        orientation.setColumn(0, rotAxis);
        orientation.setColumn(1, a);
        orientation.setColumn(2, b);

        PdMatrix eigen;
        eigen = orientation;
        double det;
        double m_det;
        det = eigen.det();
        m_det = det;
        if (m_det < 0.0) {
          r = -r;
        }

        rotAxis.sub(((PgPointSet) m_geom).getVertex(p.m_data[(indPrev + 2)
            % noe]), ((PgPointSet) m_geom).getVertex(p.m_data[(indPrev + 1)
            % noe]));
        // A hinge of near-zero length gives no rotation for this subtree.
        if (rotAxis.sqrLength() < 1.0e-10)
          rotation = null;
        else
          rotation = PuReflect.rotateLine(((PgPointSet) m_geom).getVertex(p.m_data[(indPrev + 1)
              % noe]), rotAxis, r * Math.PI / 180);

        // Rotate
        if (rotation != null) {
          // Rotates the subtree by r degrees, converted to radians, about the line through hinge
          // corner indPrev+1.
          for (int i = 0; i < vSet_pos; i++) {
            PdVector rotVert = (PdVector) ((PgPointSet) m_geom).getVertex(vSet[i]);
            c.copy(rotVert);
            rotVert.leftMultAffin(rotation, c, true);
          }
        }

        vert_pos--;
        vSet_pos = 0;
      }

    }

    // now we can unfold the polygons too
    for (int i = 0; i < m_vertOfPolygons.length; i++) {
      // Each polygon piece in m_vertOfPolygons is laid out by its box data. When entry 2 is zero
      // it is only shifted, by factor times the offset from box corner to target; otherwise it is
      // also given a quarter turn.
      for (int j = 0; j < m_vertOfPolygons[i].length; j++) {
        if (m_BBoxdata[i][dim - 1] == 0) {
          dest_ver[m_vertOfPolygons[i][j]].m_data[0] += factor
              * (m_translatePolygons[i][0] - m_BBoxdata[i][0]);
          dest_ver[m_vertOfPolygons[i][j]].m_data[1] += factor
              * (m_translatePolygons[i][1] - m_BBoxdata[i][1]);

        } else {
          // x is saved because the new y needs the old x. With T = m_translatePolygons[i] and B =
          // m_BBoxdata[i], factor 1 maps (x, y) to (-y + T0 + B3, x + T1 - B0), a 90-degree turn
          // in xy plus a shift, and smaller factors blend linearly toward it.
          double x = dest_ver[m_vertOfPolygons[i][j]].m_data[0];
          dest_ver[m_vertOfPolygons[i][j]].m_data[0] += factor
              * (-dest_ver[m_vertOfPolygons[i][j]].m_data[0 + 1] - dest_ver[m_vertOfPolygons[i][j]].m_data[0])
              + factor * (m_translatePolygons[i][0] + m_BBoxdata[i][dim]);
          dest_ver[m_vertOfPolygons[i][j]].m_data[0 + 1] += factor
              * (x - dest_ver[m_vertOfPolygons[i][j]].m_data[0 + 1])
              + factor * (m_translatePolygons[i][0 + 1] - m_BBoxdata[i][0]);
        }
      }
    }

    // fix element, i. e. align fixed element to its initial position
    if (m_bFixElem && m_fixedElement >= 0 && m_fixedElement < count) {
      // Runs only with fixing enabled and a valid index; showSplices sets m_fixedElement to -1 to
      // skip this step.
      fixElement(m_fixedElement);
    }

    // Compute E NORMALS.
    m_geom.makeElementNormals();

    // Compute V NORMALS.
    m_geom.makeVertexNormals();
    
    if (m_bShowPolygonSet) {
      // Runs after the fixing step, so the copy sees the final positions.
      flattenPolygonSet();
    }

  }

  /**
   * Copies the vertices of the flattened elements into the polygon set.
   */
  private void flattenPolygonSet() {
    // Walks the elements in order and copies their corners into consecutive polygon-set vertices.
    // m_polygonSet must therefore hold at least one vertex per element corner, in this same order.
    PdVector[] veList = ((PgPointSet) m_geom).getVertices();
    int noe = m_geom.getNumElements();
    int polyve=0;
    for (int e=0;e<noe;e++) {
      PiVector elem= m_geom.getElement(e);
      for (int ve = 0; ve < elem.getSize(); ++ve) {
        ((PgPointSet) m_polygonSet).getVertex(polyve).copy(veList[elem.m_data[ve]]);
        polyve++;
      }
    }
  }
  
  /**
   * Marks the edges of the spanning tree on the original geometry, opens the
   * viewer dialog and restores the current state afterwards.
   */
  public void storeEdges() {
    // Saves the animation time and a clone of the current shape so both can be restored after the
    // dialog.
    double time = m_anim.getTime();
    PgElementSet geomCopy = (PgElementSet) m_geom.clone();

    PgGeometryIf geom = m_display.getSelectedGeometry();
    m_display.selectGeometry(m_geom);

    // The polygon set is taken out of the display while the dialog is open and put back
    // afterwards.
    boolean oldPresentPolSet = false;
    if (m_display.containsGeometry(m_polygonSet)) {
      oldPresentPolSet = true;
      m_display.removeGeometry(m_polygonSet);
    }

    // Marks are made on the unflattened shape copied from m_geomSave.
    this.m_geom.copy(m_geomSave);

    boolean bIsEdgeEnabled = m_geom.isEnabledEdges();
    m_geom.setEnabledEdges(true);
    // mark the edges of the spanning tree with tag 1 and clear all other edges
      PgEdgeStar elemStar[];
      elemStar = m_geom.makeEdgeStars();

      int noe = elemStar.length;
      for (int e_num = 0; e_num < noe; e_num++) {

        // An edge counts as a tree edge when it joins exactly two elements and at least one of
        // them has its parent across it. Boundary edges, edges of higher valence and cut edges
        // lose tag 1.
        if (elemStar[e_num].getValence() != 2
            || !(m_linTreeParent[elemStar[e_num].getElementInd(0)] == elemStar[e_num]
                .getNeighbourLocInd(0)
            || m_linTreeParent[elemStar[e_num].getElementInd(1)] == elemStar[e_num]
                .getNeighbourLocInd(1)))
          elemStar[e_num].clearTag(1);
        else
          elemStar[e_num].setTag(1);
      }

    if(m_display!=null && m_display.getViewer()!=null)
      m_display.getViewer().showDialog(47);

    // Restores edge display, the polygon set, the previous selection and the flattened shape, then
    // calls timestep with the saved time.
    m_geom.setEnabledEdges(bIsEdgeEnabled);
    if (oldPresentPolSet==true) m_display.addGeometry(m_polygonSet);
    m_display.selectGeometry(geom);
    this.m_geom.copy(geomCopy);
    timestep(time);
  }

  /**
   * Enable or disable fixing of an element when flattening.
   * 
   * @param bEnable
   *          set true to enable fixing of an element.
   */
  public void setEnabledFixingElement(boolean bEnable) {
    // Enabling also arms picking of the element to be fixed; disabling clears both.
    m_bFixElem = bEnable;
    m_bPickFixElem = bEnable;
  }

  /**
   * Ask whether flattener fixes fixed element when flattening.
   * 
   * @return true if fixing is active.
   */
  public boolean isEnabledFixingElement() {
    return m_bFixElem;
  }

  /**
   * Set the fixed element. If the flattening procedure fixes the element this
   * method defines which element is to be fixed.
   * 
   * @param element
   *          to be fixed.
   */
  public void setFixedElement(int element) {
    // Overwritten by the center element the next time flatten computes the unfolding.
    m_fixedElement = element;
  }

  /**
   * Get fixed element. If the flattening procedure fixes an element this method
   * returns the number of the fixed one.
   * 
   * @return the fixed element.
   */
  public int getFixedElement() {
    return m_fixedElement;
  }

  /**
   * Set/unset geometry fitting.
   * 
   * @param bEnable
   *          set true to enable geometry fitting.
   */
  public void fitGeometry(boolean bEnable) {
    m_bAutoFit = bEnable;
  }

  /**
   * Ask whether geometry fitting is enabled.
   * 
   * @return true if auto fitting is active.
   */
  public boolean isFittingGeometry() {
    return m_bAutoFit;
  }

  /**
   * Moves the flattened geometry so that the given element lies at its
   * original position.
   */
  private void fixElement(int fixElem) {
    // Work matrices are allocated on first use and reused. m_trafo and m_trans keep the last
    // transformation after the method returns.
    if (m_eq == null) {
      m_eq = new PdMatrix(9);
      m_tri = new PdVector(9);
      m_oriTri = new PdVector(9);
      m_trafo = new PdMatrix(3);
      m_trans = new PdVector(3);
    }

    // Corner lists of the element in both geometries are matched by position; the first, second
    // and last corners span the frame.
    int[] tri = m_geom.getElement(fixElem).m_data;
    int[] oriTri = m_geomSave.getElement(fixElem).m_data;
    PdVector[] tmpVerts = ((PgPointSet) m_geom).getVertices();
    PdVector[] origVerts = ((PgPointSet) m_geomSave).getVertices();

    double[] t = m_tri.m_data;
    double[] ori = m_oriTri.m_data;
    // vCount indexes the last corner, so triangles and larger polygons both work.
    int vCount = tri.length - 1;

    int p = 0;
    // make edges
    PdVector e1 = new PdVector(3);
    // Entries 0-5 of t and ori get the edge vectors v1-v0 and vlast-v0 of the flattened and the
    // original element.
    for (int c = 0; c < 3; c++) {
      t[c] = tmpVerts[tri[1]].m_data[c] - tmpVerts[tri[0]].m_data[c];
      t[c + 3] = tmpVerts[tri[vCount]].m_data[c]
          - tmpVerts[tri[0]].m_data[c];

      ori[c] = origVerts[oriTri[1]].m_data[c] - origVerts[oriTri[0]].m_data[c];
      ori[c + 3] = origVerts[oriTri[vCount]].m_data[c]
          - origVerts[oriTri[0]].m_data[c];

    }// for c

    // add normal vector
    e1.m_data[0] = t[1] * t[5] - t[2] * t[4];
    // Entries 6-8 get the unit normal, the cross product of the two edges, which completes a 3D
    // frame.
    e1.m_data[1] = t[2] * t[3] - t[0] * t[5];
    e1.m_data[2] = t[0] * t[4] - t[1] * t[3];
    e1.normalize();
    for (int c = 0; c < 3; c++)
      t[c + 6] = e1.m_data[c];

    e1.m_data[0] = ori[1] * ori[5] - ori[2] * ori[4];
    e1.m_data[1] = ori[2] * ori[3] - ori[0] * ori[5];
    e1.m_data[2] = ori[0] * ori[4] - ori[1] * ori[3];
    e1.normalize();
    for (int c = 0; c < 3; c++)
      ori[c + 6] = e1.m_data[c];

    // block diagonal system of equations
    m_eq.setConstant(0d);

    // The 9x9 system has three equal 3x3 blocks whose rows are the flattened edge1, edge2 and
    // normal. Block a solves for row a of a matrix M with M·edge1, M·edge2 and M·normal equal to
    // the original edge1, edge2 and normal.
    p = 0;
    // first block
    for (int i = 0; i < 3; i++) {
      m_eq.m_data[i][0] = t[p++];
      m_eq.m_data[i][1] = t[p++];
      m_eq.m_data[i][2] = t[p];
      ++p;
    }

    // second block
    p = 0;
    for (int i = 3; i < 6; i++) {
      m_eq.m_data[i][3] = t[p++];
      m_eq.m_data[i][4] = t[p++];
      m_eq.m_data[i][5] = t[p];
      ++p;
    }

    // third block
    p = 0;
    for (int i = 6; i < 9; i++) {
      m_eq.m_data[i][6] = t[p++];
      m_eq.m_data[i][7] = t[p++];
      m_eq.m_data[i][8] = t[p];
      ++p;
    }

    // The right-hand side must give one coordinate of all three original vectors per block, so ori
    // is transposed with t as scratch: e1, e2, n stored one after another become e1x, e2x, nx,
    // e1y, and so on.
    for (int c = 0; c < 9; c++)
      t[c] = ori[c];
    // transpose ori
    ori[1] = t[3];
    ori[2] = t[6];
    ori[3] = t[1];
    ori[5] = t[7];
    ori[6] = t[2];
    ori[7] = t[5];

    // solve the systems of equations
    PnMatrix.invert(m_eq.m_data, m_eq.m_data, 9);
    // get result
    m_tri.leftMultMatrix(m_eq, m_oriTri);

    // the result should be now a matrix
    double[][] m = m_trafo.m_data;
    // After the in-place inversion and product, m_tri holds the solution, read row by row into
    // m_trafo.
    p = 0;
    for (int a = 0; a < 3; a++) {
      for (int b = 0; b < 3; b++)
        m[a][b] = t[p++];
    }

    // copy translation point
    m_trans.copyArray(tmpVerts[tri[0]]);

    int ver = 0;
    PdVector neu = new PdVector(3);
    // Every vertex v moves to M(v - v0) + v0orig, so the fixed element's first corner lands
    // exactly on its original position.
    for (ver = 0; ver < m_geom.getNumVertices(); ver++) {
      tmpVerts[ver].sub(m_trans);

      neu.copyArray(tmpVerts[ver]);
      tmpVerts[ver].leftMultMatrix(m_trafo, neu);

      tmpVerts[ver].add(origVerts[oriTri[0]]);

    } // for ver

  }

  /**
   * Returns the element whose barycenter is closest to the center of gravity.
   */
  protected int computeCenterElement() {
    // Barycenters are plain corner averages of the current positions. Because of the strict
    // comparison the lowest index wins ties, and 0 is returned when there are no elements.
    double minDist = Double.POSITIVE_INFINITY;
    int minElem = 0;
    double dist;
    PdVector cog = ((PgPointSet) m_geom).getCenterOfGravity();
    int noe = m_geom.getNumElements();
    PiVector elems[] = m_geom.getElements();
    PdVector verts[] = ((PgPointSet) m_geom).getVertices();
    PdVector center = new PdVector(3);
    int[] v;
    for (int i = 0; i < noe; i++) {
      v = elems[i].m_data;
      center.copyArray(verts[v[0]]);
      for (int j = 1; j < v.length; j++) {
        center.add(verts[v[j]]);
      }
      center.multScalar(1.0 / v.length);
      dist = PdVector.sqrDist(center, cog);
      if (dist < minDist) {
        minElem = i;
        minDist = dist;
      }
    }
    return minElem;
  }

  /**
   * Retrieve the switch whether the tabs are shown.
   */
  public boolean isShowingSplices() {
    return m_showSplice;
  }

  /**
   * Set the switch whether the tabs are shown
   */
  public void showSplices(boolean showSplice) {
    // The switch is stored first because showSplices() checks m_showSplice again.
    m_showSplice = showSplice;
    if (m_showSplice)
      showSplices();
    else
      removeSplice();
  }

  /** Shows or hides the tabs of the flattened geometry. */
  protected void showSplices() {

    // Tabs exist only on the fully flat shape. m_bSpliceUpdate stays raised around the changes and
    // the final update.
    if (m_isFlat && m_showSplice) {
      m_bSpliceUpdate = true;
      if (m_splice == null) {
        // Built once with white faces and this object as update listener, then added to every
        // display that shows the geometry.
        m_splice = new PgElementSet(3);
        m_splice.setName(PsConfig.getMessage(true, 45000,"Tabs of unfolded Geometry"));
        m_splice.setGlobalElementColor(Color.white);
        m_splice.setGlobalElementBackColor(Color.white);
        m_splice.addUpdateListener(this);

        if (m_bFixElem) {
          // With fixing on, tabs are computed on the unfixed layout. m_fixedElement is set to -1
          // so flatten(1) skips fixElement, then restored and flattened again with fixing, and
          // transformSplice runs while m_trafo and m_trans hold that transformation. Factor 1
          // keeps m_isFlat set, so the tabs are not removed in between.
          int fixElem = m_fixedElement;
          m_fixedElement = -1;
          this.flatten(1);
          computeSplices();
          m_fixedElement = fixElem;
          this.flatten(1);
          transformSplice();
        } else {
          this.computeSplices();
        }
        Enumeration enumeration = m_geom.getDisplayList().elements();
        while (enumeration.hasMoreElements())
          ((PvDisplayIf) enumeration.nextElement()).addGeometry(m_splice);

      } else {
        // Existing tabs are recomputed the same way and shown again if hidden.
        if (m_bFixElem) {
          int fixElem = m_fixedElement;
          m_fixedElement = -1;
          this.flatten(1);
          computeSplices();
          m_fixedElement = fixElem;
          this.flatten(1);
          transformSplice();
        } else {
          this.computeSplices();
        }

        if (!m_splice.isVisible())
          m_splice.setVisible(true);
      }
      m_splice.update(m_splice);
      m_bSpliceUpdate = false;
    } else if (m_splice != null) {
      // When not flat or switched off, existing tabs are hidden but kept.
      if (m_splice.isVisible()) {
        m_bSpliceUpdate = true;
        m_splice.setVisible(false);
        m_splice.update(m_splice);
        m_bSpliceUpdate = false;
      }
    }
  }

}
