package jvx.geom;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.number.PdColor;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

public class PwRivaraBisection extends PsObject {
   protected PdVector[]  m_vertex;
   protected PiVector[]  m_element;
   protected PiVector[]  m_neighbour;
   protected PgElementSet m_geom;
   protected PdVector[]  m_elementNormal;
   protected PdVector[]  m_vertexNormal;

   // Enlargement parameters:
   protected int         caNewSize = 50;
   protected int         caElementUsedSize;
   protected int         caElementMaxSize;
   protected int         caVertexUsedSize;
   protected int         caVertexMaxSize;
   protected int         caNeighbourUsedSize;
   protected int         caNeighbourMaxSize;
   // Temporary help variables for geometry.
   protected boolean     m_hasElementNormals;
   protected boolean     m_hasVertexNormals;
   protected boolean     m_hasVertexColors;
   protected Color[]     m_vertexColor;
   protected boolean     m_hasElementColors;
   protected Color[]     m_elementColor;
   protected boolean     m_hasElementBackColors;
   protected Color[]     m_elementBackColor;
   protected boolean     m_hasVertexTextures;
   protected PdVector[]  m_vertexTextures;
   protected boolean     m_hasElementTextures;
   protected PdVector[][] m_elementTextures;

   public PwRivaraBisection() {
      m_geom = null;
   }

   /**
    * Calculation of the vertex based on the two refined edge vertices. This method defines the refinement strategy. If implemented another strategy, e.g. Bank's
    * strategy, then override this method to compute a new vertex on the bisected egde.
    */
   protected PdVector rivaraRefineEdge(int element, PdVector v1, PdVector v2) {
      // Default: Rivara's strategy.
      PdVector v = PdVector.blendNew(0.5, v1, 0.5, v2);
      return v;
   }

   /**
    * Bisection of an element (1-->2 triangles) by newest node bisection. Assumes that longest edge of element is the edge opposite entry 0.
    * @param element
    *           number of element to refine.
    * @param split
    *           receives [index of element, index of new element].
    * @param newVertex
    *           index of new vertex if already created, else -1.
    * @return index of new vertex, if newly created, else newVertex.
    */
   protected final int rivaraRefineElement(int element, int[] split,
         int newVertex) {
      int neib;
      neib = m_neighbour[element].getEntry(1);
      caElementUsedSize++;
      if (caElementUsedSize > caElementMaxSize) {
         m_element = PiVector.realloc(m_element, m_element.length + caNewSize, 3);
         if (m_hasElementNormals)
            m_elementNormal = PdVector.realloc(
               m_elementNormal, m_elementNormal.length + caNewSize, 3);
         if (m_hasElementColors)
            m_elementColor = PdColor.realloc(m_elementColor, m_elementColor.length
                  + caNewSize);
         if (m_hasElementBackColors)
            m_elementBackColor = PdColor.realloc(m_elementBackColor,
                  m_elementBackColor.length + caNewSize);
         if (m_hasElementTextures) {
            int len = m_elementTextures.length;
            PdVector[][] textures = new PdVector[len + caNewSize][3];
            for (int i = 0; i < len; i++) {
               textures[i] = m_elementTextures[i];
            }
            m_elementTextures = textures;
         }
         caElementMaxSize += caNewSize;
      }

      // Update neighbour list length:
      caNeighbourUsedSize++;
      if (caNeighbourUsedSize > caNeighbourMaxSize) {
         m_neighbour = PiVector.realloc(m_neighbour, m_neighbour.length + caNewSize,
            3);
         caNeighbourMaxSize += caNewSize;
      }
      int newElement = caElementUsedSize - 1;

      if (newVertex == -1) {
         caVertexUsedSize++;
         if (caVertexUsedSize > caVertexMaxSize) {
            m_vertex = PdVector.realloc(m_vertex, m_vertex.length + caNewSize,
               ((PgGeometry) m_geom).getDimOfVertices());
            if (m_hasVertexColors)
               m_vertexColor = PdColor.realloc(m_vertexColor, m_vertexColor.length
                     + caNewSize);
            if (m_hasVertexTextures)
               m_vertexTextures = PdVector.realloc(m_vertexTextures,
                  m_vertexTextures.length + caNewSize, ((PgPointSet) m_geom).getDimOfTextures());
            if (m_hasVertexNormals)
               m_vertexNormal = PdVector.realloc(m_vertexNormal, m_vertexNormal.length
                     + caNewSize, 3);
            caVertexMaxSize += caNewSize;
         }
         newVertex = caVertexUsedSize - 1;

         PdVector v = rivaraRefineEdge(
            element,
            m_vertex[m_element[element].getEntry(1)],
            m_vertex[m_element[element].getEntry(2)]);
         m_vertex[newVertex].copy(v);
         
         if (m_hasVertexColors) {
            m_vertexColor[newVertex] = PdColor.blend(0.5,
                  m_vertexColor[m_element[element].getEntry(1)], 0.5,
                  m_vertexColor[m_element[element].getEntry(2)]);
         }
         if (m_hasVertexTextures) {
            m_vertexTextures[newVertex] = PdVector.blendNew(0.5,
                  m_vertexTextures[m_element[element].getEntry(1)], 0.5,
                  m_vertexTextures[m_element[element].getEntry(2)]);
         }
         if (m_hasVertexNormals) {
            m_vertexNormal[newVertex] = PdVector.blendNew(0.5,
                  m_vertexNormal[m_element[element].getEntry(1)], 0.5,
                  m_vertexNormal[m_element[element].getEntry(2)]);
            m_vertexNormal[newVertex].normalize();
         }
      }

      // Bisect element and update neighbours.
      m_element[newElement].set(newVertex, m_element[element].getEntry(2),
         m_element[element].getEntry(0));
      m_element[element].set(newVertex, m_element[element].getEntry(0),
         m_element[element].getEntry(1));
      m_neighbour[newElement].set(m_neighbour[element].getEntry(1), element, -1);
      m_neighbour[element].set(m_neighbour[element].getEntry(2), -1, newElement);
      if (m_hasElementColors)
         m_elementColor[newElement] = new Color(m_elementColor[element].getRGB());
      if (m_hasElementBackColors)
         m_elementBackColor[newElement] = new Color(
               m_elementBackColor[element].getRGB());
      if (m_hasElementNormals)
         m_elementNormal[newElement] = PdVector.copyNew(m_elementNormal[element]);
      if (m_hasElementTextures) {
         PdVector[] tex = m_elementTextures[element];
         PdVector v = PdVector.blendNew(0.5, tex[1], 0.5, tex[2]);
         m_elementTextures[newElement] = new PdVector[3];
         m_elementTextures[newElement][0] = PdVector.copyNew(v);
         m_elementTextures[newElement][1] = PdVector.copyNew(tex[2]);
         m_elementTextures[newElement][2] = PdVector.copyNew(tex[0]);
         tex[2] = tex[1];
         tex[1] = tex[0];
         tex[0] = v;
      }

      // Adjust neighbour of neighbour element.
      if (neib >= 0) {
         for (int i = 0; i < 3; i++) {
            if (m_neighbour[neib].getEntry(i) == element) {
               m_neighbour[neib].setEntry(i, newElement);
            }
         }
      }
      split[0] = element;
      split[1] = newElement;
      return newVertex;
   }

   /**
    * Helper function for rivaraSimpleConnect(). Finds which edge (index 0-2 and 0-2) of two triangles is shared and stores this as first (index 0-2) and second
    * (index 0-2) entry of array.
    * @param element1 index of triangle 1
    * @param element2 index of triangle 2
    * @param edge receives [index of edge in element1, index of edge in element2]
    * @return  true if the triangles share an edge
    */
   protected final boolean shareEdge(int element1, int element2, int[] edge) {
      int i, j;
      for (i = 0; i < 3; i++) {
         for (j = 0; j < 3; j++) {
            if ((m_element[element1].getEntry((i + 1) % 3) == m_element[element2]
                  .getEntry((j + 1) % 3) && m_element[element1].getEntry((i + 2) % 3) == m_element[element2]
                  .getEntry((j + 2) % 3))
                  || (m_element[element1].getEntry((i + 1) % 3) == m_element[element2]
                        .getEntry((j + 2) % 3) && m_element[element1].getEntry((i + 2) % 3) == m_element[element2]
                        .getEntry((j + 1) % 3))) {
               edge[0] = i;
               edge[1] = j;
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Sets the mutual neighbour entries between the two halves of one bisected element (element1, element2)
    * and the two halves of the other (element3, element4), pairing them by shared edges.
    * @param element1
    *           index of element 1.
    * @param element2
    *           index of element 2.
    * @param element3
    *           index of element 3.
    * @param element4
    *           index of element 4.
    */
   protected final void rivaraSimpleConnect(int element1, int element2,
         int element3, int element4) {
      int [] edge = new int [2];
      
      if (shareEdge(element1, element3, edge)) {
         m_neighbour[element1].setEntry(edge[0], element3);
         m_neighbour[element3].setEntry(edge[1], element1);
         shareEdge(element2, element4, edge);
         m_neighbour[element2].setEntry(edge[0], element4);
         m_neighbour[element4].setEntry(edge[1], element2);
      }
      else  {
         shareEdge(element1, element4, edge);
         m_neighbour[element1].setEntry(edge[0], element4);
         m_neighbour[element4].setEntry(edge[1], element1);
         shareEdge(element2, element3, edge);
         m_neighbour[element2].setEntry(edge[0], element3);
         m_neighbour[element3].setEntry(edge[1], element2);
      }
   }

   /**
    * Rivara refinement of the neighbour of an already bisected element. Assumes that longest edge of element is the edge opposite entry 0.
    * On return split is [-1, -1] if the neighbour's longest edge was the shared edge, else it holds the pair of elements to continue with.
    * @param element
    *           index of element.
    * @param split
    *           halves of the bisected element; receives the result pair.
    * @param neib
    *           index of neighbour of element.
    * @param newVertex
    *           index of new vertex on the shared edge.
    * @return  index of the vertex created on the longest edge of the neighbour.
    */
   protected final int rivaraRefineElement(int element, int[] split, int neib,
         int newVertex) {
      int vertNew = -1;
      int rel;
      int index1 = split[0];
      int index2 = split[1];
      // If neighbour has refined element as its longest edge as opposed to
      // element
      // (between which the common longest edge has been bisected). Check if
      // longest
      // edges of neighbour are edges of element or individual ones.
      if (m_neighbour[neib].getEntry(0) == element) {
         vertNew = rivaraRefineElement(neib, split, newVertex);
         rivaraSimpleConnect(neib, split[1], index1, index2);
         split[0] = -1;
         split[1] = -1;
      } else {
         int[] bisected = new int[2];
         // else, it has its individual longest edge bisected.
         if (m_neighbour[neib].getEntry(1) == element)
            rel = 1;
         else
            rel = 2;
         vertNew = rivaraRefineElement(neib, split, -1);
         int newElement = split[1];
         int elementNeib = rel == 2 ? neib : newElement;
         rivaraRefineElement(elementNeib, bisected, newVertex);
         rivaraSimpleConnect(elementNeib, bisected[1], index1, index2);
         if (rel == 2) {
            split[1] = newElement;
            split[0] = bisected[1];
         } else {
            split[0] = neib;
            split[1] = bisected[0];
         }
      }
      return vertNew;
   }
   
   protected boolean setGeometry(PgElementSet geometry) {
      if (geometry == null) {
         PsDebug.warning("missing geometry.");
         return false;
      }

      if (geometry.getDimOfElements() != 3) {
         PsDebug.warning("geometry does not consist of triangles.");
         return false;
      }

      m_geom = geometry;
      int numVertices = ((PgPointSet) m_geom).getNumVertices();
      int numElements = m_geom.getNumElements();
      m_vertex = PdVector.copyNew(((PgPointSet) m_geom).getVertices(), numVertices);
      m_element = PiVector.copyNew(m_geom.getElements(), numElements);
      m_neighbour = PiVector.copyNew(m_geom.getNeighbours(), numElements);
      
      // Remember optional data.
      m_hasVertexColors = ((PgPointSet) m_geom).hasVertexColors();
      if (m_hasVertexColors) { // For colored polygons:
         m_vertexColor = new Color[numVertices];
         PdColor.copy(m_vertexColor, 0, ((PgPointSet) m_geom).getVertexColors(),
            0, numVertices);
      }
      m_hasElementNormals = m_geom.hasElementNormals();
      if (m_hasElementNormals)
         m_elementNormal = PdVector.copyNew(m_geom.getElementNormals());
      m_hasVertexNormals = ((PgPointSet) m_geom).hasVertexNormals();
      if (m_hasVertexNormals)
         m_vertexNormal = PdVector.copyNew(((PgPointSet) m_geom).getVertexNormals());
      m_hasElementColors = m_geom.hasElementColors();
      if (m_hasElementColors) { // For colored polygons:
         m_elementColor = new Color[numElements];
         PdColor.copy(m_elementColor, 0, m_geom.getElementColors(), 0, numElements);
      }
      m_hasElementBackColors = m_geom.hasElementBackColors();
      if (m_hasElementBackColors) { // For backcolored polygons:
         m_elementBackColor = new Color[numElements];
         PdColor.copy(m_elementBackColor, 0, m_geom.getElementBackColors(), 0,
            numElements);
      }
      m_hasVertexTextures = ((PgPointSet) m_geom).hasVertexTextures();
      if (m_hasVertexTextures) {
         m_vertexTextures = PdVector.copyNew(m_geom.getVertexTextures(), numVertices);
      }
      m_hasElementTextures = m_geom.hasElementTextures();
      if (m_hasElementTextures) {
         m_elementTextures = new PdVector[numElements][];
         PdVector[][] tex = m_geom.getElementTextures();
         for (int i = 0; i < numElements; i++) {
            m_elementTextures[i] = PdVector.copyNew(tex[i], 3);
         }
      }
      return true;
   }
   
   protected void finish() {
      // Resize arrays.
      m_element = PiVector.realloc(m_element, caElementUsedSize);
      m_vertex = PdVector.realloc(m_vertex, caVertexUsedSize);
      m_neighbour = PiVector.realloc(m_neighbour, caNeighbourUsedSize);
      // Update geometry, elements, vertices and neighbours.
      ((PgPointSet) m_geom).setNumVertices(m_vertex.length);
      m_geom.setNumElements(m_element.length);
      ((PgPointSet) m_geom).setVertices(m_vertex);
      m_geom.setElements(m_element);
      m_geom.setNeighbours(m_neighbour);
      // Update rest of data.
      if (m_hasElementNormals) {
         m_geom.setElementNormals(m_elementNormal);
      }
      if (m_hasVertexNormals) {
         ((PgPointSet) m_geom).setVertexNormals(m_vertexNormal);
      }
      if (m_hasVertexColors) {
         ((PgPointSet) m_geom).setVertexColors(m_vertexColor);
      }
      if (m_hasElementColors) {
         m_geom.setElementColors(m_elementColor);
      }
      if (m_hasElementBackColors) {
         m_geom.setElementBackColors(m_elementBackColor);
      }
      if (m_hasVertexTextures) {
         ((PgPointSet) m_geom).setVertexTextures(m_vertexTextures);
      }
      if (m_hasElementTextures) {
         m_geom.setElementTextures(m_elementTextures);
      }
   }

   /**
    * Rivara refinement of given elements in a triangle element set.
    * @param geometry
    *           triangulated geometry
    * @param elements
    *           indices of element to refine
    * @return flag which if true indicates a valid operation and geometry contains subdivided polygonal geometry.
    */
   public boolean rivaraRefinement(PgElementSet geometry, int[] elements) {
      int neib;
      int[] bisected = new int[2];
      if (!setGeometry(geometry)) {
         return false;
      }
      
      boolean[] elemDone = new boolean[m_geom.getNumElements()];
      for (int k = 0; k < elements.length; k++)
         elemDone[elements[k]] = true;

      caElementUsedSize = caElementMaxSize = m_element.length;
      caVertexUsedSize = caVertexMaxSize = m_vertex.length;
      caNeighbourUsedSize = caNeighbourMaxSize = m_neighbour.length;
      // Loop over all elements to queue.
      for (int k = 0; k < elements.length; k++) {
         // Check if element still has to be refined.
         if (elemDone[elements[k]]) {
            // Starting element for Rivara procedure:
            int vertNew = -1;
            int elem0 = -1;
            int elem1 = -1;
            bisected[1] = -1;
            bisected[0] = -1;
            int elemLast = elements[k];
            int elemCurrent = m_neighbour[elemLast].getEntry(0);
            if (elemCurrent != -1)
               neib = m_neighbour[elemCurrent].getEntry(0);
            else
               neib = -1;
            if (elemLast < elemDone.length)
               elemDone[elemLast] = false;
            vertNew = rivaraRefineElement(elemLast, bisected, -1);
            while (elemCurrent != -1 && neib != -1 && neib != elemLast) {
               elem0 = elemLast;
               elemLast = elemCurrent;
               elemCurrent = neib;
               neib = m_neighbour[elemCurrent].getEntry(0);
               if (elemLast < elemDone.length)
                  elemDone[elemLast] = false;
               vertNew = rivaraRefineElement(
                  elem0,
                  bisected,
                  elemLast,
                  vertNew);
            }
            if (elemCurrent != -1 && neib != -1 && neib == elemLast
                  || elemCurrent != -1 && neib == -1) {
               // Neighbour cannot be bisected.
               elem0 = elemLast;
               elem1 = elemCurrent;
               if (elem1 < elemDone.length)
                  elemDone[elem1] = false;
               rivaraRefineElement(
                  elem0,
                  bisected,
                  elem1,
                  vertNew);
            }
         }
      }
      // Resize arrays.
      finish();
      return true;
   }
}
