package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PiVector;

/**
 * This class implemets the VertexStar and DualVertexStar data structures
 * of vertices. Routines for initialisation and comparison are implemented.
 */

public class PgVertexStar extends PsObject {

/**
 * array with element indices
 */
  protected PiVector m_element = new PiVector();

/**
 * array with vertex indices adjacent to m_vertex
 */
  protected PiVector m_link = new PiVector();

/**
 * array with local indices of m_vertex
 */
  protected PiVector m_vertexLocInd = new PiVector();

/**
 * true if the vertexstar is closed, false otherwise
 */
  protected boolean m_bClosed;

/**
 * index of the first element given at construction,
 * 0 if the vertex stars starts at the boundary,
 * >0 if the list has been shifted due to an open vertexstar
 */
  protected int m_firstElemInd;

  // static
  static Class pgVertexStarClass;

/**
 * VertexStar constructor.
 *
 */
public PgVertexStar ()
{
  super();
  if (getClass() == (pgVertexStarClass== null ? (pgVertexStarClass= classForName("jvx.geom.PgVertexStar")) : pgVertexStarClass))
    init();
}
/**
 * VertexStar initialization.
 */
public void init ()
{
  super.init();
  m_element.setSize(0);
  m_link.setSize(0);
  m_vertexLocInd.setSize(0);
}
/**
 * toString method: creates a formated String representation of VertexStar.
 */
public String toString() {
  StringBuffer buf = new StringBuffer("");
  buf.append(super.toString());
  buf.append("\t ******* PgVertexStar ***********\n");
  buf.append("\t " + PsConfig.getMessage(63003) + " = " + m_element.toShortString());
  buf.append("\t " + PsConfig.getMessage(63004) + "\t= " + m_link.toShortString());
  buf.append("\t " + PsConfig.getMessage(63005) + " = " + m_vertexLocInd.toShortString());
  buf.append("\t " + PsConfig.getMessage(63001) + " = " + m_bClosed + "\n");
  buf.append("\t " + PsConfig.getMessage(63002) + " = " + m_firstElemInd + "\n");
  return buf.toString();
}
/**
 * Copy all values from an original object into here.
 * @param original PsObject original object.
 */
public void copy (PsObject original) {
  super.copy(original);
  if (!(original instanceof PgVertexStar)) {
    return;
  }
  PgVertexStar orig = (PgVertexStar)original;
  m_element.copy(orig.getElement());
  m_link.copy(orig.getLink());
  m_vertexLocInd.copy(orig.getVertexLocInd());
  m_bClosed = orig.isClosed();
  m_firstElemInd = orig.getFirstElemInd();
}
/**
 * get list of element indices.
 *
 * @return list of element indices
 */
public PiVector getElement()
{
  return m_element;
}
/**
 * get vertex/ect. Is between Elements.
 *
 * @return list of vertex indices
 */
public PiVector getLink()
{
  return m_link;
}
/**
 * get local vertex indices
 *
 * @return list of local vertex indices
 */
public PiVector getVertexLocInd()
{
  return m_vertexLocInd;
}
/**
 * return true if VertexStar is closed
 *
 * @return true if VertexStar is closed
 */
public boolean isClosed()
{
  return m_bClosed;
}
/**
 * get index of first element
 * In the case of an open VertexStar, the index which is returned refers to
 * the first element which was given to makeVertexStar(). This might be
 * a different value then 0, which is always returned if also the elements
 * clock-wise to the other side of the VertexStar should have been detected.
 *
 * In the case of an closed VertexStar, the index returned is always 0.
 *
 * @return index of the first element given at construction
 */
public int getFirstElemInd()
{
  return m_firstElemInd;
}
/**
 * return number of elements in VertexStar
 *
 * @return number of elements in VertexStar
 */
public int getSize()
{
  return m_element.getSize();
}
/**
 * set size of VertexStar
 * Set isClosed = true if the VertexStar reaches around a vertex
 * Set isClosed = false if the VertexStar starts and ends at a boundary
 *
 *  @param size number of elements in vertex star
 *  @param isClosed true if the vertex star is closed
 */
public void setSize(int size, boolean isClosed)
{
  m_element.setSize(size);
  m_vertexLocInd.setSize(size);
  m_bClosed = isClosed;
  if (!m_bClosed)
    size++;
  m_link.setSize(size);
}
/**
 * get index of some element containing a specific vertex.
 * Pre-computed array can be used in navigation on a triangulation.
 * @return array with elements pre-computed for each vertex.
 */
public static PiVector getElementPerVertex(PgElementSet polygon) {
  if (polygon == null) return null;

  PiVector[] neighbours = polygon.getNeighbours();
  int numElem = polygon.getNumElements();
  boolean[] bOnBoundary = new boolean[((PgPointSet)polygon).getNumVertices()];

  PiVector elementPerVertex = new PiVector(((PgPointSet)polygon).getNumVertices());
  elementPerVertex.setConstant(-1);
    for (int i = 0; i < numElem; i++) {
      PiVector elem = polygon.getElement(i);
      int dim = elem.getSize();
      for (int k = 0; k < dim; k++) {
        int currVertex = elem.m_data[k];
        if (currVertex < 0)
	  continue;
        if (!bOnBoundary[currVertex]) {
          elementPerVertex.m_data[currVertex] = i;
          // Once an element with a boundary edge at this vertex
          // is found, it is kept for this vertex.
          bOnBoundary[currVertex] = ((neighbours != null) && ((neighbours[i].m_data[(dim+ k - 1) % dim] == -1) || (neighbours[i].m_data[(dim+ k - 2) % dim] == -1)));
        }
      }
    }
  return elementPerVertex;
}
/**
 * Make arrays of neighbour vertices of elements at a vertex.
 *
 * @return list of vertices adjacent to each vertex
 */
public static PiVector[] makeVertexNeighbours(PgElementSet polygon) {
	int numVert = ((PgPointSet)polygon).getNumVertices();
	// Number of neighbour vertices already stored for each vertex.
	int []elemAdjToVert = new int[numVert];
	PiVector valence = PgElementSet.getVertexValence(polygon);
	PiVector[] neighbourVertices = PiVector.realloc(null,numVert);
	for (int i=0; i<numVert; i++) {
		neighbourVertices[i].setSize(valence.m_data[i]);
	}
	int numElem = polygon.getNumElements();
	for (int ie=0; ie<numElem; ie++) {
		PiVector neighbor = polygon.getNeighbour(ie);
		PiVector elem = polygon.getElement(ie);
		int dim = elem.getSize();
		for (int i=0; i<dim; i++) {
			int nel = neighbor.m_data[i];
			if (nel > ie) {
				continue;
			}
			int iv1 = elem.m_data[(i+1) % dim];
			int iv2 = elem.m_data[(i+2) % dim];
			neighbourVertices[iv1].setEntry(elemAdjToVert[iv1]++, iv2);
			neighbourVertices[iv2].setEntry(elemAdjToVert[iv2]++, iv1);
		}
	}
	return neighbourVertices;
}
/**
 * For each (vertex|ect) of the VertexStar, get the index of that
 * edge, which contains (vertex|ect) as its origin. For the
 * last (vertex|ect) get the edge index where for a closed VertexStar
 * the start (vertex|ect) of the VertexStar has the edge origin.
 *
 * If the VertexStar hasn't been initialized, wrong results are returned.
 *
 * @param elementSet on which the edge list is based.
 * @param storeEdges which the result is written in,
 * 	if not specified, storeEdges is allocated.
 * @return the parameter or if null was given, the allocated PiVector
 *		of edge indices.
 */
public PiVector findEdges(PgElementSet elementSet, PiVector storeEdges) {
  if (this.getSize() <= 0) {
      PsDebug.warning("Vertex star is not initialized!");
  }
  if (elementSet.getElementEdges() == null) {
	PsDebug.warning("Edges of elemSet not initialized.");
	return null;
  }
  int length = getSize();
  if (storeEdges == null) {

    /*
     * This value is returned, if the computation is successfull
     */
    storeEdges = new PiVector(length);

  } else {

    // Old result is overwritten    
    storeEdges.setSize(length);
  }
  for (int i = 0; i < length; i++) {
    storeEdges.m_data[i] = findEdge(elementSet, i);
  }
  return storeEdges;
}
/**
 * Find edge index given a local index in vertex star.
 * The given local index must be < size(),
 * the implicit element neighbor edges must be initialized.
 *
 * @param localInd index which points into vertex star
 * @return edge index of that edge whoich contains (vertex|ect) at index localInd.
 */
public int findEdge(PgElementSet elementSet, int localInd) {
  if (this.getSize() <= 0) {
      PsDebug.warning("Vertex star is not initialized!");
      return -1;
  }
  if (elementSet.getElementEdges() == null) {
	PsDebug.warning("Edges of elemSet not initialized.");
	return -1;
  }
  if ((localInd < 0) || (localInd >= m_link.getSize())) {
    PsDebug.warning("Local index out of range.");
    return -1;
  }
  int size = m_element.getSize();
  int e;

  /*
   * Check if auxillary element link was accessed
   */
  if (!isClosed() && (localInd >= size)) {
    e = m_element.m_data[size-1];

    /*
     * Local index of (vertex|ect) within element = locInd
     */
    int locInd = m_vertexLocInd.m_data[size-1];
    int dim = elementSet.getDimOfElement(e);
    return elementSet.getElementEdge(e,
        (getElementOrientation(elementSet,size-1)? (locInd + 1) % dim: (locInd + 2) % dim)	
    );

  } else {
    e = m_element.m_data[localInd];

    /*
     * Local index of (vertex|ect) within element
     */
    int locInd = m_vertexLocInd.m_data[localInd];
    int dim = elementSet.getDimOfElement(e);
    return elementSet.getElementEdge(e,
	 ( getElementOrientation(elementSet,localInd)?
	(dim + locInd - 1) % dim:
	(dim + locInd - 2) % dim
	));
  }
}
/**
 * Check local orientation of elements at one vertex.
 * Returns true if currElem and the neighbour Element are locally oriented equally
 * (the orientation is determined relative to the vertex and its successor in the elements).
 *
 * @return boolean flag true if orientation is equal
 */
public boolean getElementOrientation(PgElementSet polygon, int locInd) {
	PiVector elem = polygon.getElement(m_element.m_data[locInd]);
	int index = m_vertexLocInd.m_data[locInd];
	int dim = elem.getSize();
	return m_link.m_data[locInd] == elem.m_data[(index + 1) % dim];
}
/**
 * Create vertex star for an element of a set and an inner
 * or boundary vertex of the element.
 * Neighbours must be initialized in order to
 * work properly.
 * @param polygon PgElementSet the structure is based on.
 * @param vertexIndex index of a vertex the vertex star may 
 *	be constructed around
 * @param elemIndex is the index of the element given as start for rotating around the vertex.
 */
public void makeVertexStar(PgElementSet polygon, int vertexIndex, int elemIndex)
{
  PiVector[] neighbours = polygon.getNeighbours();
  if (neighbours == null || neighbours.length == 0) {
    PsDebug.warning("missing neighbour array in elementSet="+polygon.getName());
    return;
  }
  int elem;			/*	walks through element list */
  int prevLocInd;		/*	walks though VertexStar, prev. position */
  int nextElem;			/*	walks through element list, next elem. */
  int startElem = 0;		/*	first element for forward sweep */
  int startLocInd = 0;
  int endElem = 0;		/*	first element for backward sweep */
  int endLocInd = 0;
  int currLocInd;		/*	walks though the VertexStar, current pos.*/
  int currTriaDim;		/*	Current dimension of triangle. */
  int nextTriaDim;		/*	Next dimension of triangle. */
  int counter;			/*	counter for element of VS */
  boolean closed = true;	/*	set false if open VS */
  boolean orientation;
  
  int numElem = polygon.getNumElements();
  PiVector[] elements = polygon.getElements();

  /*
   * Resolve vertexIndex, get element of index
   */
  boolean vertexRefGiven = true;
  if (elemIndex == -1) {	  /*	No element was given */
    vertexRefGiven = false;
    boolean found = false;
    for (int i=0; i<numElem; i++) {
      if(elements[i].getIndexOf(vertexIndex) != -1) {
        found = true;
	elemIndex = i;
        break;
      }	
    }
    if (!found) {
      PsDebug.warning("vertexInd="+vertexIndex+" not referenced in elementSet");
      return;
    }
  }

  /*
   * Initialize starting values from Startelem
   */
  vertexIndex = elements[elemIndex].getIndexOf(vertexIndex);
  counter = 1;
  elem = endElem = elemIndex;
  currTriaDim = elements[elem].getSize();
  currLocInd = endLocInd = vertexIndex;
  prevLocInd = (vertexIndex + currTriaDim - 1) % currTriaDim;
  nextElem = neighbours[elem].m_data[prevLocInd];
  orientation = false;
  
  /*
   * Sweep around vertex in forward direction
   * and count number of elements
   * Initialize orientation, increment on change of element orientation,
   * set vertex location index,
  */
  while((nextElem != -1) && (nextElem != elemIndex)) {
    counter++;
    nextTriaDim = elements[nextElem].getSize();
    /*
     * Test if neighbor element contains adjacent vertex
     */
    int locInd = polygon.getOppVertexLocInd(elem, prevLocInd);
    if (locInd == -2) {
	PsDebug.warning("opposite element does not reference this element, elem = " + elem);
	return;
    }
    /*
     * Compute new orientation and move
     */
    if (elements[elem].m_data[(prevLocInd + 1) % currTriaDim] 
          == elements[nextElem].m_data[(locInd + 1) % nextTriaDim]) {

      orientation = !orientation;
    }
    if (orientation)  { //	Sweep around vertex right-handed
      currLocInd = (locInd + 1) % nextTriaDim;
      prevLocInd = (currLocInd - 2 +nextTriaDim) % nextTriaDim;
    } else {
      currLocInd = (locInd + 2) % nextTriaDim;
      prevLocInd = (currLocInd - 1 +nextTriaDim) % nextTriaDim;
    }
    elem = nextElem;
    currTriaDim = nextTriaDim;
    nextElem = neighbours[elem].m_data[prevLocInd];
  }
  closed = (nextElem == elemIndex);
  if (closed || (!vertexRefGiven)) {
	m_firstElemInd = 0;
  } else {
	/*
	 * Offset of the given element, since the open vertex star
	 * starts at the element where the forward sweep ended.
	 */
	m_firstElemInd = counter-1;
  }
  /*
   * Initialize starting values from endElem
   */
  if (!closed) {
    startElem = elem;
    startLocInd = currLocInd; 
    elem = endElem;
    currTriaDim = elements[elem].getSize();
    vertexIndex = endLocInd;
    currLocInd = vertexIndex;
    prevLocInd = (vertexIndex + currTriaDim -2) % currTriaDim;
    nextElem = neighbours[elem].m_data[prevLocInd];
    orientation = false;
    while((nextElem != -1) && (nextElem != elemIndex)) {
      counter++;
      nextTriaDim = elements[nextElem].getSize();
      /*
       * Test if neighbor element contains adjacent vertex
       */
      int locInd =  polygon.getOppVertexLocInd(elem, prevLocInd);
      if (locInd ==  -2) {
	  PsDebug.warning("opposite element does not reference this element, elem = " + elem);
	  return;
      }
      /*
       * Compute new orientation and move
       */
      if (elements[elem].m_data[(prevLocInd+1) % currTriaDim] 
          == elements[nextElem].m_data[(locInd+1) % nextTriaDim]) {
          orientation = !orientation;
      }
      if (orientation) {
         currLocInd = (locInd+2) % nextTriaDim;
         prevLocInd = (currLocInd -1 + nextTriaDim) % nextTriaDim;
      } else {
	currLocInd = (locInd+1) % nextTriaDim;
        prevLocInd = (currLocInd -2 + nextTriaDim) % nextTriaDim;
      }
      elem = nextElem;
      currTriaDim = nextTriaDim;
      nextElem = neighbours[elem].m_data[prevLocInd];
    }
  }

  /*
   * set length of VS arrays according to counter
   */
  setSize(counter, closed);
  /*
   * Initialize last start from first element
   */
  elem = closed? elemIndex : startElem;	
  currTriaDim = elements[elem].getSize();
  currLocInd = closed? vertexIndex: startLocInd;
  prevLocInd = (currLocInd + currTriaDim -2) % currTriaDim;
  nextElem   = neighbours[elem].m_data[prevLocInd];

  /*
   * Reverse orientation if root-element is not inside.
   * (Element by edges given by vertex and ccw neighbour).
   */
  if (nextElem == -1) {
    if (neighbours[elem].m_data[(currLocInd - 1 + currTriaDim) % currTriaDim] != -1) {
      orientation = true;
      prevLocInd  = (currLocInd + currTriaDim -1) % currTriaDim;
      nextElem    = neighbours[elem].m_data[prevLocInd];
    } else {
      orientation = false;
    }
  } else {
    orientation = false;
  }

  for (int i = 0; i < counter; i++) {
    m_element.setEntry(i,elem);
    m_vertexLocInd.setEntry(i,currLocInd);
    if (orientation) {	//	proceed forwards.
      m_link.setEntry(i,elements[elem].m_data[(currLocInd - 1 + currTriaDim) % currTriaDim]);
    } else {
      m_link.setEntry(i,elements[elem].m_data[(currLocInd + 1 + currTriaDim) % currTriaDim]);
    }
    if ( (i== (counter-1)) && !closed) {
      if (orientation) {   //	Get link for open VertexStar.
        m_link.setEntry(counter, elements[elem].m_data[(currLocInd + 1 + currTriaDim) % currTriaDim]);
      } else {
        m_link.setEntry(counter, elements[elem].m_data[(currLocInd - 1 + currTriaDim) % currTriaDim]);
      } 
    } else {
	currTriaDim = elements[nextElem].getSize();
        if (elements[elem].m_data[(prevLocInd + 1) % elements[elem].getSize()]
          == elements[nextElem].m_data[(polygon.getOppVertexLocInd(elem, prevLocInd) +1) % currTriaDim]) {
          orientation = !orientation;
        }
        if (orientation)  { //	Sweep around vertex right-handed
          currLocInd = (polygon.getOppVertexLocInd(elem, prevLocInd) +2) % currTriaDim;
          prevLocInd = (currLocInd + currTriaDim -1) % currTriaDim;
	} else {
          currLocInd = (polygon.getOppVertexLocInd(elem, prevLocInd) +1) % currTriaDim;
          prevLocInd = (currLocInd + currTriaDim  -2) % currTriaDim;
        }
      elem = nextElem;
      nextElem = neighbours[elem].m_data[prevLocInd];
    }
  }
}
/**
 * Reverse's global orientation of the vertex star.
 * globally reverse means that cw order becomes ccw order.
 * Works on closed and open vertex stars.
 *
 */
public void reverse()
{
  m_element.invert();
  m_vertexLocInd.invert();
  if (isClosed()) {
      m_element.shift(-1);
      m_vertexLocInd.shift(-1);
  }
  m_link.invert();
  if (m_element.getSize() > 0 && !isClosed()) {
	m_firstElemInd = m_element.getSize() - 1 - m_firstElemInd;
  }
}
//	static
  static Class classForName (String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError (e.getMessage());
    }
  }
}
