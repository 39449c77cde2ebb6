/*
 * Subdivides a polygonal surface in place. Triangle pairs that share the edge opposite vertex 0 in
 * both become four triangles around the centre of their quad. Boundary triangles become two
 * triangles around the midpoint of their open edge. Every other element becomes a fan of triangles
 * around its centroid. A first pass pairs the elements and counts the output, then the set is
 * resized, and a second pass writes the pieces; each original slot gets the first piece and the
 * rest are appended, with colours, textures and vector fields following the same slots. Old
 * vertices are then pulled toward their neighbours, and boundaries, normals and edges are rebuilt.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Workshop whose instance method runs the static subdivision on its own geometry and records each
 * call in m_refineSequence.
 */
public class PwRefineElementSet extends PjWorkshop {
  // parameter for refinement
  protected PiVector m_refineSequence = new PiVector();
  
  
  public void refineSqrt2() {
	  // The recorded sequence gains one entry on every call, before the geometry is changed.
	  m_refineSequence.addEntry(8);
	  // m_geom must hold a PgElementSet, or the cast throws ClassCastException.
	  refineSqrt2((PgElementSet)m_geom);
  }
  
  /**
   * sqrt_2 subdivision of elements in a simplicial complex.
   */
  public static void refineSqrt2(PgElementSet set) {
      // Neighbour k of a triangle is read as the element across the edge opposite vertex k. Both
      // the pairing test and all link rewiring below depend on these links being current.
      if (!set.checkNeighbour(false))
        set.makeNeighbour();
      
      // After this, oldNumVes counts only vertices used by elements, and new vertices are appended
      // right after them.
      set.removeUnusedVertices();
      int oldNumEls = set.getNumElements();
      int oldNumVes = ((PgPointSet)set).getNumVertices();
      PiVector[] oldEl = set.getElements();
      PiVector[] oldNe = set.getNeighbours();
      
      // partner[i] is the element paired with i, or -1. It is written for both members of a pair,
      // so neither pass handles a pair twice.
      PiVector partner = new PiVector(oldNumEls);
      partner.setConstant(-1);
      int i;
      int newNumEls = 0;
      int newNumVes = oldNumVes;
      
      // make list of neighboring triangle pairs
      for (i=0; i<oldNumEls; i++) {
          if (partner.m_data[i] == -1) {        // partner is not yet computed
              int n = oldNe[i].m_data[0];
              int size = oldEl[i].getSize();
              // A pair needs two triangles, each being the other's neighbour 0, so the shared edge
              // lies opposite vertex 0 in both. A triangle whose neighbour 0 does not point back
              // takes the last branch and is fanned into three.
              if (n != -1  && size==3 && oldEl[n].getSize()==3 && oldNe[n].m_data[0]==i) {  // is inner element pair
                  partner.m_data[i] = n;
                  partner.m_data[n] = i;
                  newNumEls += 4;  // two elements will be divided into four
              } else if (n == -1 && size==3) {
                  // The edge opposite vertex 0 is open, so the triangle is split into two at that
                  // edge's midpoint.
                  newNumEls += 2;
              } else {
                  // Quads, other polygons and unpaired inner triangles become size triangles
                  // around their centroid; a pentagon adds 5.
                  newNumEls += size;   // all other ones will be divided into their original number
              }
              // Example: one pair plus one boundary triangle give newNumEls 6 and newNumVes
              // oldNumVes+2.
              newNumVes++;             // one vertex per element or pair will be appended
          }
      }
      set.markBoundary();
      
      // create new element structure
      set.setNumElements(newNumEls);
      // Arrays are fetched again after resizing. The second pass reads the original elements and
      // links from the slots below oldNumEls and overwrites them piece by piece.
      PiVector[] newEl = set.getElements();
      PiVector[] newNe = set.getNeighbours();
      ((PgPointSet)set).setNumVertices(newNumVes);
      boolean textured = set.hasElementTextures();
      PdVector[][] texCoords = new PdVector[newNumEls][];
      if (textured) {
    	  // Per-element texture coordinates of the old elements are copied so they can be split
    	  // and rotated before being installed at the end.
    	  for (i=0; i<oldNumEls; i++) {
    		  texCoords[i] = PdVector.copyNew(set.getElementTextures()[i]);
    	  }
      }
      if (((PgPointSet)set).getNumVectorFields() > 0) {
          int vsize = ((PgPointSet)set).getNumVectorFields();
          for (i=0;i<vsize;i++) {
              PgVectorField vf = ((PgPointSet)set).getVectorField(i);
              // Fields with getBasedOn 0 are sized to the new vertex count, those with 1 to the
              // new element count.
              if (vf.getBasedOn() == 0) vf.setNumVectors(newNumVes);
              if (vf.getBasedOn() == 1) vf.setNumVectors(newNumEls);
          }
      }
      
      // calculate midpoints
      int elInd = oldNumEls;  // index into new element set
      // Appended elements start at oldNumEls and new vertices at oldNumVes.
      int veInd = oldNumVes;  // index into new vertex set
      // count and centroid, indexed by old vertex, gather neighbour sums for the smoothing step.
      PiVector count = new PiVector(oldNumVes);
      boolean boundary[] = new boolean[oldNumVes];
      if (set.hasBoundary()) {
          PgBndPolygon[] bd = set.getBoundaries();
          int bdsize = bd.length;
          for (int j=0;j<bdsize;j++) {
              PiVector el = bd[j].getVertexInd();
              int eltemp = ((PgPointSet)bd[j]).getNumVertices();
              boundary[el.m_data[0]]=true;
              boundary[el.m_data[eltemp-1]]=true;
          }
      }
      PdVector[] centroid = PdVector.realloc(null, oldNumVes, ((PgGeometry)set).getDimOfVertices());
      for (i=0; i<oldNumEls; i++) {
          int p = partner.m_data[i];
          // p > i handles each pair once, from its lower index. When p < i the pair is already
          // done, and p == -1 takes the single-element branch.
          if (p > i) {    // pair of two neighboring elements
              ((PgPointSet)set).setVertex( veInd, PdVector.blendNew(  .25,((PgPointSet)set).getVertex(newEl[i].m_data[0]),
                                                                      .25,((PgPointSet)set).getVertex(newEl[p].m_data[0]),
                                                                      .25,((PgPointSet)set).getVertex(newEl[i].m_data[1]),
                                                                      .25,((PgPointSet)set).getVertex(newEl[i].m_data[2]))
                                                                      );
              // The new vertex colour is built in three blend calls, each further vertex colour
              // entering with weight .25, like the position.
              if (((PgPointSet)set).hasVertexColors()) {
                  Color col1 = PdColor.blend( .25,((PgPointSet)set).getVertexColor(newEl[i].m_data[0]),
                                              .25,((PgPointSet)set).getVertexColor(newEl[p].m_data[0]));
                  Color col = PdColor.blend( 1.,col1, .25, ((PgPointSet)set).getVertexColor(newEl[i].m_data[1]));
                  col = PdColor.blend( 1.,col, .25, ((PgPointSet)set).getVertexColor(newEl[i].m_data[2]));
                  ((PgPointSet)set).setVertexColor( veInd, col);
              }
              if (((PgPointSet)set).hasVertexTextures()) {
                  PdVector[] tex = set.getVertexTextures();
                  tex[veInd] = PdVector.blendNew( .25,tex[newEl[i].m_data[0]],
                                                  .25,tex[newEl[p].m_data[0]],
                                                  .25,tex[newEl[i].m_data[1]],
                                                  .25,tex[newEl[i].m_data[2]]);
              }
              if (((PgPointSet)set).getNumVectorFields() > 0) {
                  int vsize = ((PgPointSet)set).getNumVectorFields();
                  for (int i1=0;i1<vsize;i1++) {
                      PgVectorField vf = ((PgPointSet)set).getVectorField(i1);
                      if (vf.getBasedOn() == 0) vf.setVector( veInd, PdVector.blendNew(   .25,vf.getVector(newEl[i].m_data[0]),
                                                                                          .25,vf.getVector(newEl[p].m_data[0]),
                                                                                          .25,vf.getVector(newEl[i].m_data[1]),
                                                                                          .25,vf.getVector(newEl[i].m_data[2])));
                  }
              }
              // With i=(a,b,c) and p=(d,c,b), the diagonal bc is replaced by (v,c,a), (v,a,b),
              // (v,b,d) and (v,d,c). Each keeps the new vertex at position 0, so its neighbour 0
              // is the old outer neighbour across its old edge.
              PiVector el0 = new PiVector( veInd, newEl[i].m_data[2], newEl[i].m_data[0]);
              PiVector el1 = new PiVector( veInd, newEl[i].m_data[0], newEl[i].m_data[1]);
              PiVector el2 = new PiVector( veInd, newEl[p].m_data[2], newEl[p].m_data[0]);
              PiVector el3 = new PiVector( veInd, newEl[p].m_data[0], newEl[p].m_data[1]);
              // Inner links: el0 and el1 meet along v-a, el1 and el2 along v-b, el2 and el3 along
              // v-d, el3 and el0 along v-c. el0 and el2 keep slots i and p, while el1 and el3 go
              // to elInd and elInd+1.
              PiVector ne0 = new PiVector( newNe[i].m_data[1], elInd, elInd+1 );
              PiVector ne1 = new PiVector( newNe[i].m_data[2], p, i );
              PiVector ne2 = new PiVector( newNe[p].m_data[1], elInd+1, elInd );
              PiVector ne3 = new PiVector( newNe[p].m_data[2], i, p );
              // Appended pieces inherit the colour of the element they came from; slots i and p
              // keep theirs.
              if (set.hasElementColors()) {
                  set.setElementColor( elInd, set.getElementColor(i));
                  set.setElementColor( elInd+1, set.getElementColor(p));
              }
              if (set.hasElementBackColors()) {
                  set.setElementBackColor( elInd, set.getElementBackColor(i));
                  set.setElementBackColor( elInd+1, set.getElementBackColor(p));
              }
              if (set.hasElementTextures()) {
            	  // In texture space the new vertex is the midpoint of the shared edge in each
            	  // triangle. The appended piece gets (mid,a,b), and slot i is rotated to
            	  // (mid,c,a). i[1] must be read into the new piece before it is overwritten.
            	  PdVector t0 = PdVector.blendNew(.5, texCoords[i][1],.5, texCoords[i][2]);
            	  texCoords[elInd] = new PdVector[3];
            	  texCoords[elInd][0] = PdVector.copyNew(t0);
            	  texCoords[elInd][1] = PdVector.copyNew(texCoords[i][0]);
            	  texCoords[elInd][2] = texCoords[i][1];
            	  texCoords[i][1] = texCoords[i][2];
            	  texCoords[i][2] = texCoords[i][0];
            	  texCoords[i][0] = t0;
            	  t0 = PdVector.blendNew(.5, texCoords[p][1],.5, texCoords[p][2]);
            	  texCoords[elInd+1] = new PdVector[3];
            	  texCoords[elInd+1][0] = PdVector.copyNew(t0);
            	  texCoords[elInd+1][1] = PdVector.copyNew(texCoords[p][0]);
            	  texCoords[elInd+1][2] = texCoords[p][1];
            	  texCoords[p][1] = texCoords[p][2];
            	  texCoords[p][2] = texCoords[p][0];
            	  texCoords[p][0] = t0;
              }
              if (((PgPointSet)set).getNumVectorFields() > 0) {
                  int vsize = ((PgPointSet)set).getNumVectorFields();
                  for (int i2=0;i2<vsize;i2++) {
                      PgVectorField vf = ((PgPointSet)set).getVectorField(i2);
                      if (vf.getBasedOn() == 1) {
                                  // Element-based field values are duplicated into the appended
                                  // slots.
                                  vf.setVector( elInd, PdVector.copyNew(vf.getVector(i)));
                                  vf.setVector( elInd+1, PdVector.copyNew(vf.getVector(p)));
                      }
                  }
              }
              // Equal vertices at position 1 mean the pair is oriented oppositely; the inner links
              // set above are then re-pointed.
              if (newEl[i].m_data[1]==newEl[p].m_data[1]) { // elements of the pair have opposite orientation
                  ne0.m_data[2] = p;
                  ne1.m_data[1] = elInd+1;
                  ne2.m_data[2] = i;
                  ne3.m_data[2] = elInd+1;
              }
              // The outer neighbour across a-b pointed at i but now borders el1 at elInd. The one
              // across c-a still borders slot i and needs no change.
              int n1 = ne1.m_data[0];
              if (n1 != -1) {
                  int size = newNe[n1].getSize();
                  for (int j=0; j<size; j++) {
                      if (newNe[n1].m_data[j]==i)
                          newNe[n1].m_data[j] = elInd;
                  }
              }
              // Likewise, p's outer neighbour across el3's old edge now borders slot elInd+1.
              int n3 = ne3.m_data[0];
              if (n3 != -1) {
                  int size = newNe[n3].getSize();
                  for (int j=0; j<size; j++) {
                      if (newNe[n3].m_data[j]==p)
                          newNe[n3].m_data[j] = elInd+1;
                  }
              }
              // Pieces are stored only after every read of the old newEl and newNe entries above,
              // since these writes replace them.
              newEl[ i] = el0;  newNe[ i] = ne0;
              newEl[ elInd] = el1;  newNe[ elInd] = ne1;
              newEl[ p] = el2;  newNe[ p] = ne2;
              newEl[ elInd+1] = el3;  newNe[ elInd+1] = ne3;
              elInd += 2;
              veInd++;
          } else if (partner.m_data[i] == -1) {                 // element without partner
              int size = newEl[i].getSize();
              // Position, colour, texture and vertex-based fields of the new vertex are all the
              // average of vertices 1 and 2, the ends of the open edge.
              if (size==3 && newNe[i].m_data[0] == -1){
                  // boundary triangle is split at the midpoint of its boundary edge
                  ((PgPointSet)set).setVertex( veInd, PdVector.blendNew(   .5,((PgPointSet)set).getVertex(newEl[i].m_data[1]),
                                                                            .5,((PgPointSet)set).getVertex(newEl[i].m_data[2])));
                  if (((PgPointSet)set).hasVertexColors()) {
                      ((PgPointSet)set).setVertexColor( veInd, PdColor.blend( .5,((PgPointSet)set).getVertexColor(newEl[i].m_data[1]),
                                                                               .5,((PgPointSet)set).getVertexColor(newEl[i].m_data[2])));
                  }
                  if (((PgPointSet)set).hasVertexTextures()) {
                      PdVector[] tex = set.getVertexTextures();
                      tex[veInd] = PdVector.blendNew(   .5,tex[newEl[i].m_data[1]],
                                                        .5,tex[newEl[i].m_data[2]]);
                  }
                  if (((PgPointSet)set).getNumVectorFields() > 0) {
                      int vsize = ((PgPointSet)set).getNumVectorFields();
                      for (int i1=0;i1<vsize;i1++) {
                          PgVectorField vf = ((PgPointSet)set).getVectorField(i1);
                          if (vf.getBasedOn() == 0) vf.setVector( veInd, PdVector.blendNew(   .5,vf.getVector(newEl[i].m_data[1]),
                                                                                              .5,vf.getVector(newEl[i].m_data[2])));
                      }
                  }
                  PiVector el0 = new PiVector( veInd, newEl[i].m_data[2], newEl[i].m_data[0]);
                  PiVector el1 = new PiVector( veInd, newEl[i].m_data[0], newEl[i].m_data[1]);
                  // Each half has -1 across its half of the open edge: for el0 that is v-c, for
                  // el1 it is v-b.
                  PiVector ne0 = new PiVector( newNe[i].m_data[1], elInd, -1 );
                  PiVector ne1 = new PiVector( newNe[i].m_data[2], -1, i );
                  if (set.hasElementColors()) {
                      set.setElementColor( elInd, set.getElementColor(i));
                  }
                  if (set.hasElementBackColors()) {
                      set.setElementBackColor( elInd, set.getElementBackColor(i));
                  }
                  if (set.hasElementTextures()) {
                	  PdVector t0 = PdVector.blendNew(.5, texCoords[i][1],.5, texCoords[i][2]);
                	  texCoords[elInd] = new PdVector[3];
                	  texCoords[elInd][0] = PdVector.copyNew(t0);
                	  texCoords[elInd][1] = PdVector.copyNew(texCoords[i][0]);
                	  texCoords[elInd][2] = texCoords[i][1];
                	  texCoords[i][1] = texCoords[i][2];
                	  texCoords[i][2] = texCoords[i][0];
                	  texCoords[i][0] = t0;
                  }
                  if (((PgPointSet)set).getNumVectorFields() > 0){
                      int vsize = ((PgPointSet)set).getNumVectorFields();
                      for (int i2=0;i2<vsize;i2++) {
                          PgVectorField vf = ((PgPointSet)set).getVectorField(i2);
                          if (vf.getBasedOn() == 1) vf.setVector( elInd, PdVector.copyNew(vf.getVector(i)));
                      }
                  }
                  // The neighbour across a-b now borders the appended half at elInd.
                  int n = newNe[i].m_data[2];
                  if (n != -1) {
                      int size1 = newNe[n].getSize();
                      for (int j=0; j<size1; j++) {
                          if (newNe[n].m_data[j]==i)
                              newNe[n].m_data[j] = elInd;
                      }
                  }
                  // The new vertex is spliced into any boundary polygon between the two ends of
                  // the split edge, in either order.
                  if (set.hasBoundary()) {
                      PgBndPolygon[] bd = set.getBoundaries();
                      int bsize = bd.length;
                      for (int bi=0;bi<bsize;bi++) {
                          PiVector el = bd[bi].getVertexInd();
                          int eltemp = ((PgPointSet)bd[bi]).getNumVertices();
                          int ind = -1;
                          // If the edge occurs more than once, the last match sets ind.
                          for (int j =0;j<eltemp-1;j++) {
                              if (   (el.m_data[j] == newEl[i].m_data[1] && el.m_data[j+1] == newEl[i].m_data[2])
                                  || (el.m_data[j] == newEl[i].m_data[2] && el.m_data[j+1] == newEl[i].m_data[1])){
                                  ind = j+1;
                              }
                          }
                          if (ind != -1) {
                                  ((PgPolygon)bd[bi]).setNumVertices(++eltemp);
                                  // Example: ends b,c at positions 4,5 give ind 5. The entries
                                  // from 5 on shift up by one and v is written at 5.
                                  for (int j =eltemp-1;j>ind;j--) el.m_data[j] = el.m_data[j-1];
                                  el.m_data[ind] = veInd;
                          }
                      }
                  }
                  newEl[i] = el0;  newNe[i] = ne0;
                  newEl[ elInd] = el1;  newNe[ elInd] = ne1;
                  elInd++;
                  veInd++;
              } else {

                  // The centroid is the sum of all vertices scaled by 1/size; a quad (a,b,c,d)
                  // gives (a+b+c+d)/4. Colours, vertex textures and vertex-based fields are
                  // averaged the same way.
                  PdVector v = PdVector.blendNew( 1.,((PgPointSet)set).getVertex(newEl[i].m_data[0]), 1.,((PgPointSet)set).getVertex(newEl[i].m_data[1]));
                  int k;
                  for (k=2; k<size; k++) {
                      v.add(((PgPointSet)set).getVertex(newEl[i].m_data[k]));
                  }
                  v.multScalar(1./size);
    
                  if (((PgPointSet)set).hasVertexColors()) {
                      Color col = PdColor.blend( 1./size, ((PgPointSet)set).getVertexColor(newEl[i].m_data[0]),
                                      1./size, ((PgPointSet)set).getVertexColor(newEl[i].m_data[1]));
                      for (int j = 2;j<size;j++) {
                          col = PdColor.blend( 1., col, 1./size, ((PgPointSet)set).getVertexColor(newEl[i].m_data[j]));
                      }
                      ((PgPointSet)set).setVertexColor( veInd, col);
                  }
    
                  if (((PgPointSet)set).hasVertexTextures()) {
                      PdVector[] tex = set.getVertexTextures();
                      tex[veInd] = PdVector.blendNew( 1.,tex[newEl[i].m_data[0]],
                                      1.,tex[newEl[i].m_data[1]]);
                      for (int j=2;j<size;j++) {
                          tex[veInd].add(tex[newEl[i].m_data[j]]);
                      }
                      tex[veInd].multScalar(1./size);
                  }
                  
                  if (((PgPointSet)set).getNumVectorFields() > 0) {
                      int vsize = ((PgPointSet)set).getNumVectorFields();
                      for (int i1=0;i1<vsize;i1++) {
                          PgVectorField vf = ((PgPointSet)set).getVectorField(i1);
                          if (vf.getBasedOn() == 0) {
                          PdVector vec = PdVector.blendNew( 1.,vf.getVector(newEl[i].m_data[0]), 1.,vf.getVector(newEl[i].m_data[1]));
                          for (int j = 2;j<size;j++) {
                              vec.add(vf.getVector(newEl[i].m_data[j]));
                          }
                          vec.multScalar(1./size);
                          vf.setVector(veInd, vec);
                          }
                      }
                  }
                  
                  ((PgPointSet)set).setVertex(veInd, v);
                  PiVector[] el = new PiVector[size];
                  PiVector[] ne = new PiVector[size];
                  for (k=0; k<size; k++) {
                      // Piece k is (v, vertex k, vertex k+1), wrapping at the end, so vertex 0 of
                      // every piece is the new vertex.
                      el[k] = new PiVector( veInd, newEl[i].m_data[k], newEl[i].m_data[(k+1)%size]);
                      // The old link at (k+size-1)%size is taken as the neighbour across edge
                      // k,k+1; for a triangle, edge 0-1 uses index 2. Inner links point to pieces
                      // k+1 and k-1, whose slots are elInd+k and elInd+k-2.
                      ne[k] = new PiVector( newNe[i].m_data[(k+size-1)%size], elInd+k, elInd+(size+k-2)%size );
                  }
                  for (k=0; k<size-1; k++) {
                      // Old link k lies across edge k+1,k+2, which now belongs to piece k+1 at
                      // slot elInd+k. Link size-1 stays with piece 0 in slot i.
                      int n = newNe[i].m_data[k];
                      if (n != -1) {
                          int size1 = newNe[n].getSize();
                          for (int j=0; j<size1; j++) {
                              if (newNe[n].m_data[j]==i)
                                  newNe[n].m_data[j] = elInd+k;
                          }
                      }
                  }
                  // Piece 0 sits in slot i rather than elInd-1, so the two links that wrap to it
                  // are patched. Example: size 3 and elInd E place pieces at i, E and E+1.
                  ne[1].m_data[2] = i;
                  ne[size-1].m_data[1] = i;
                  newEl[ i] = el[0];  newNe[ i] = ne[0];
                  for (k=1; k<size; k++) {
                      newEl[ elInd-1+k] = el[k];  newNe[ elInd-1+k] = ne[k];
                      if (set.hasElementColors()) {
                          set.setElementColor( elInd-1+k, set.getElementColor(i));
                      }
                      if (set.hasElementBackColors()) {
                          set.setElementBackColor( elInd-1+k, set.getElementBackColor(i));
                      }
                  }
                  
                  if (set.hasElementTextures()) {
                    // Texture coordinates use the element's own texture centroid, and each piece
                    // gets fresh copies of its three coordinates.
                    PdVector tv = PdVector.blendNew(1., texCoords[i][0], 1., texCoords[i][1]);
                    for (int kt = 2; kt<size; kt++) {
                      tv.add(texCoords[i][kt]);
                    }
                    tv.multScalar(1./size);
                    PdVector[][] t = new PdVector[size][];
                    for (int kt=0; kt<size; kt++) {
                      t[kt] = new PdVector[3];
                      t[kt][0] = PdVector.copyNew(tv);
                      t[kt][1] = PdVector.copyNew(texCoords[i][kt]);
                      t[kt][2] = PdVector.copyNew(texCoords[i][(kt+1)%size]);
                    }
                    texCoords[i] = t[0];
                    for (int kt=1; kt<size; kt++) {
                      texCoords[elInd-1+kt] = t[kt];
                    }                 
                  }
                  
                  if (((PgPointSet)set).getNumVectorFields() > 0) {
                      int vsize = ((PgPointSet)set).getNumVectorFields();
                      for (int i2=0;i2<vsize;i2++) {
                          PgVectorField vf = ((PgPointSet)set).getVectorField(i2);
                          if (vf.getBasedOn() == 1) {
                              for (int i3=1;i3<size;i3++) {
                                  vf.setVector( elInd-1+i3, PdVector.copyNew(vf.getVector(i)));
                              }
                          }
                      }
                  }
                  
                  // Only size-1 slots were appended, since piece 0 reused slot i.
                  elInd += size-1;
                  veInd++;
              }
          }
      }
      
      // Every element written above has exactly three vertices.
      set.setDimOfElements(3);   // set tri-format anyway
      
      // set element textures
      if (textured) {
		// Texture storage is ensured for the new element count before the split coordinates are
		// installed.
		set.assureElementTextures();
		set.setElementTextures(texCoords);
      }

      // smoothen
      
      for (i=0; i<newNumEls; i++) {                                 // center the vertices
          PiVector el0 = set.getElement(i);
          // Every piece has the new vertex at 0, so its edge 1-2 is an original edge. The edge is
          // counted by the element with the larger index, and boundary edges by their only element
          // since -1 < i. Example: an edge shared by elements 5 and 12 is added once, by 12.
          if (set.getNeighbour(i).m_data[0]<i) {
              centroid[el0.m_data[1]].add(((PgPointSet)set).getVertex(el0.m_data[2]));
              count.m_data[el0.m_data[1]]++;
              centroid[el0.m_data[2]].add(((PgPointSet)set).getVertex(el0.m_data[1]));
              count.m_data[el0.m_data[2]]++;
          }
      }
      // All sums are complete before any vertex moves, so each average uses unsmoothed positions.
      // Untagged old vertices move halfway to it, and new vertices never move.
      for (i=0;i<oldNumVes;i++) {
          if (!((PgPointSet)set).hasTagVertex(i,14)) {
              centroid[i].multScalar(1./count.m_data[i]);
              ((PgPointSet)set).setVertex(i,PdVector.blendNew(  .5, ((PgPointSet)set).getVertex(i),
                                                          .5, centroid[i]));
          }
      }
      
      // recalculate boundary polygon index lists
      if (set.hasBoundary()) {
          PgBndPolygon[] bd = set.getBoundaries();
          int bdsize = bd.length;
          int j =0;
          while (j<bdsize) {                                              // handle boundaries
              // Boundary element indices are rebuilt from the new elements. If any polygon fails,
              // all boundaries are removed.
              boolean temp = bd[j].makeElementInd();
              if (!temp) {
                  bd = null;
                  break;
              }
              j++;
          }
          if (bd == null) set.removeBoundaries();
      }
      // Normals and edge stars are recomputed only if they existed before, since the topology and
      // positions have changed.
      if (((PgPointSet)set).hasVertexNormals()) set.makeVertexNormals();                                // (re)compute vertex normals
      if (set.hasElementNormals())    set.makeElementNormals();                                // (re)compute element normals
      if (set.isEnabledEdges())       set.makeEdgeStars();                                                    // (re)compute edges
    }
}
