package jvx.geom;

import java.util.Vector;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * <p>
 * The <code>PwTopology</code> is a PjWorkshop with topological operations on element sets,
 * such as building star neighbourhoods, boundary loops and element strips.
 * </p>
 * 
 * @see PwModel
 * @see PwCleanMesh
 */

public class PwTopology extends PjWorkshop {

	/**
	 * Constructor setting the workshop name.
	 */
	public PwTopology() {
		super(PsConfig.getMessage(51070));
		// Call the workshops init method only if this class is the actual class.
		if(getClass() == (pwTopologyClass == null ? (pwTopologyClass = class$("jvx.geom.PwTopology")) : pwTopologyClass)) init();
	}


	/** 
	 * Reset the geometry to the saved state.
	 */
	public void reset ()	{
		super.reset();
		m_geom.copy(m_geomSave);
		update(this);
	}


	/** Set edits finished and close the workshop. */
	public void ok ()	{
		close();
	}


	/**
	 * Get nearest neighborhood of elements, starting the traversal at element 0.
	 * The elements must be in a connected surface.
	 * If the geometry has more than one connectivity component a warning is issued
	 * and the neighbours of the element set are returned.
	 * @param elSet the element set.
	 * @return the surface neighborhood.
	 */
    protected static PiVector[] getStarNeighbourhood(
        PgElementSet elSet) {
        return getStarNeighbourhood(elSet,0);
    }
    
    /**
	 * Get nearest neighborhood of elements by traversing the vertex stars.
	 * The elements must be in a connected surface.
	 * If the geometry has more than one connectivity component a warning is issued
	 * and the neighbours of the element set are returned.
	 * The resulting neighborhood list is similar to the default list, but
	 * entries which are not reached by the traversal are set to -1.
	 * @param elSet the element set.
	 * @param startElement index of the element to start the traversal with.
	 * @return the surface neighborhood.
	 */
    protected static PiVector[] getStarNeighbourhood(
        PgElementSet elSet,
        int startElement) {
        int i,ii,jj;
        PiVector elements[] = elSet.getElements();
        PiVector neighbours[] = elSet.getNeighbours();
        if(PwCleanMesh.getNumComponents(elSet) != 1) {
            PsDebug.warning("Geometry is not just one connectivity component.");
            return neighbours;
        }
        
        int num = elSet.getNumElements();
        final int   ON   = -1;
        final int   OFF  = -2;
        int numv = ((PgPointSet)elSet).getNumVertices();
        PiVector markEl [] = new PiVector[num];
        for(i = 0; i < num; i++) {
            markEl[i] = new PiVector(neighbours[i].getSize());
            markEl[i].setConstant(OFF);
        }
        int [] stack = new int[num];
        // Initialize first element as current.
        stack[0]     = startElement;
        int      num0 = 1;
        PiVector marks  = new PiVector(num);
        marks.setConstant(ON);
        marks.m_data[startElement] = 1;

        boolean[] bIsDone = new boolean[numv];
        for(i = 0; i < numv; i++) { 
            bIsDone[i] = false;
        }
        int  stack0;
        PgVertexStar pStar = new PgVertexStar();
        for (ii = 0; ii < num; ii++ )   {
            stack0 = stack[ii];
            int elementSize = elements[stack0].getSize(); 
            for (i = 0; i < elementSize; i++) {
                int si0 = elements[stack0].m_data[i];    
                if(bIsDone[si0])
                    continue;
                pStar.makeVertexStar(elSet, si0, stack0);
                // find the current element position in the star.
                int pos = -1;
                int it;
                PiVector starEl = pStar.getElement();
                PiVector starVertInd = pStar.getVertexLocInd();
                int starNum = pStar.getSize();
                for(it = 0; it < starNum; it++) {
                    if(starEl.m_data[it] == stack0) {
                        pos = it;
                        break;
                    }
                }
                marks.m_data[stack0] = 0;
                // first look along positive cycling.
                int curEl = stack0;
                 // Find first adjacent element if any.
                int step = (pos+1)%starNum;
                int indVert = starVertInd.m_data[pos];
                int ei = starEl.m_data[step];
                if(ei == markEl[stack0].m_data[(indVert-1+elementSize)%elementSize]
                    || ei == markEl[stack0].m_data[(indVert-2+elementSize)%elementSize]) {
                }
                else
                    ei = ON;
                while(true) {
                    if(ei < 0)
                        break;
                    if(marks.m_data[ei] == 0) {
                        ei = -1;
                        break;
                    }
                    marks.m_data[ei] = 0;
                    // move one more element in positive direction.
                    curEl  = ei;
                    step = (step+1)%starNum;
                    ei = starEl.m_data[step];
                    indVert = starVertInd.m_data[step]; 
                    int elsize = elements[starEl.m_data[step]].getSize();
                    if(curEl == markEl[starEl.m_data[step]].m_data[(indVert-1+elsize)%elsize]
                        || curEl == markEl[starEl.m_data[step]].m_data[(indVert-2+elsize)%elsize]) {
                    }
                    else // not yet found, maybe it is at next position.
                        ei = ON;
                }

                // second look along negative cycling.
                step = (pos-1+starNum)%starNum;
				indVert = starVertInd.m_data[pos];
				ei = starEl.m_data[step];
				if (ei == markEl[stack0].m_data[(indVert-1+elementSize)%elementSize]
					|| ei == markEl[stack0].m_data[(indVert-2+elementSize)%elementSize]) { 
				} 
				else
					ei = ON;
				curEl = stack0;

				while (true) {
					if (ei < 0)
						break;
					if (marks.m_data[ei] == 0) {
						ei = -1;
						break;
					}
					marks.m_data[ei] = 0;
					// move one more element in negative direction.
					curEl = ei;
					step = (step - 1 + starNum) % starNum;
					ei = starEl.m_data[step];
					
					indVert = starVertInd.m_data[step];
					int elsize = elements[starEl.m_data[step]].getSize();
					if (curEl == markEl[starEl.m_data[step]].m_data[(indVert-1+elsize)%elsize]
						|| curEl == markEl[starEl.m_data[step]].m_data[(indVert-2+elsize)%elsize]) {
					} 
					else
						// not yet found, maybe it is at next position.
						ei = ON;
				}

                if (!pStar.isClosed() && pos == starNum - 1) { // The vertex is a boundary
					// look at the edges of the current element at this vertex.
					int ind = (starVertInd.m_data[pos]);
					if(neighbours[stack0].m_data[(ind-1+elementSize)%elementSize] == -1)
						markEl[stack0].m_data[(ind-1+elementSize)%elementSize] = -1;
					if(neighbours[stack0].m_data[(ind-2+elementSize)%elementSize] == -1)
						markEl[stack0].m_data[(ind-2+elementSize)%elementSize] = -1;
				}
                else {// Look whether we can make an adjacency by using this vertex.
                    /* if the vertex is not a boundary vertex or boundary is only at the very first element */

					curEl = stack0;
					// find first forward poly with neighbur.
					step = (pos + 1) % starNum;
					ei = starEl.m_data[step];
					indVert = starVertInd.m_data[step]; // index of the vertex in ei sharing the common vertex.
					int elsize;
					int count;
					for(count = 0; count <= starNum; count++) {
						if(ei < 0) // we reached a boundary element 
							break;
						elsize = elements[ei].getSize();
						// the element was already visited in this star.
						if (marks.m_data[ei] == 0) {
							if ((markEl[ei].m_data[(indVert-1+elsize)%elsize] != neighbours[ei].m_data[(indVert-1+elsize)%elsize])
								&& (neighbours[ei].m_data[(indVert-1+elsize)%elsize] == curEl)) {
                                // we found a possible vertex neighbour curEl is left to source vertex stack0
								int nextEl  = neighbours[starEl.m_data[step]].m_data[(indVert-1+elsize)%elsize];
                                markEl[starEl.m_data[step]].m_data[(indVert-1+elsize)%elsize]    = nextEl;
                                int  ind2 = elSet.getOppVertexLocInd(ei, (indVert-1+elsize)%elsize);
								markEl[nextEl].m_data[ind2] = neighbours[nextEl].m_data[ind2];
								for (int k = 0; k < starNum; k++)
									marks.m_data[starEl.m_data[k]] = 1;
								bIsDone[si0] = true;
								break;
							} else if ((markEl[ei].m_data[(indVert-2+elsize)%elsize] != neighbours[ei].m_data[(indVert-2+elsize)%elsize])
								&& (neighbours[ei].m_data[(indVert-2+elsize)%elsize] == curEl)) {
								// curEl is right to source vertex stack0
									int nextEl  = neighbours[starEl.m_data[step]].m_data[(indVert-2+elsize)%elsize];
                                    markEl[starEl.m_data[step]].m_data[(indVert-2+elsize)%elsize]    = nextEl;
                                    int  ind2 = elSet.getOppVertexLocInd(ei, (indVert-2+elsize)%elsize);
									markEl[nextEl].m_data[ind2] = neighbours[nextEl].m_data[ind2];
								for (int k = 0; k < starNum; k++)
									marks.m_data[starEl.m_data[k]] = 1;
                                bIsDone[si0] = true;
                                break;
							}
						}
						else if(marks.m_data[ei] != -1) { // close a polygon
							if (neighbours[ei].m_data[(indVert-1+elsize)%elsize] == curEl) {
								markEl[ei].m_data[(indVert-1+elsize)%elsize] = -1;
								int  ind2    = elSet.getOppVertexLocInd(ei, (indVert-1+elsize)%elsize);
								markEl[curEl].m_data[ind2] = -1;
							} else {
								markEl[ei].m_data[(indVert-2+elsize)%elsize] = -1;
								int  ind2    = elSet.getOppVertexLocInd(ei, (indVert-2+elsize)%elsize);
								markEl[curEl].m_data[ind2] = -1;
							}
							break;
						}
						else { // marks.m_data[ei] == -1, element not yet visited.
							marks.m_data[ei] = 0;
							stack[num0++] = ei;
							// look at current polygon
							if (neighbours[ei].m_data[(indVert-1+elsize)%elsize] == curEl) {
								markEl[ei].m_data[(indVert-1+elsize)%elsize] = curEl;
								int  ind2    = elSet.getOppVertexLocInd(ei, (indVert-1+elsize)%elsize);
								markEl[curEl].m_data[ind2] = ei;
							} else {
                                markEl[ei].m_data[(indVert-2+elsize)%elsize] = curEl;
								int  ind2    = elSet.getOppVertexLocInd(ei, (indVert-2+elsize)%elsize);
								markEl[curEl].m_data[ind2] = ei;
							}
						}
						if (!pStar.isClosed() && step == starNum - 1) { // The vertex is a boundary
							// look at last edge on positive side.
                            elsize = elements[ei].getSize();
							if (neighbours[ei].m_data[(indVert-1+elsize)%elsize] == -1)
								markEl[ei].m_data[(indVert-1+elsize)%elsize] = -1;
  							if (neighbours[ei].m_data[(indVert-2+elsize)%elsize] == -1)
								markEl[ei].m_data[(indVert-2+elsize)%elsize] = -1;
							break; // we are ready here.
						}
						// go one step further to next element
						curEl = ei;
                        step = (step+1)%starNum;
                        ei = starEl.m_data[step];
						indVert = starVertInd.m_data[step]; // index of the vertex in ei sharing the common vertex.
					}
					if(count > starNum) // the whole star has been traversed.
						bIsDone[si0] = true;
				}
                // find first backward poly with neighbur.                
				if (!pStar.isClosed() && pos == 0) { // The vertex is a boundary
					// look at the edges of the current element at this vertex.
                    int ind = (starVertInd.m_data[pos]);
					if(neighbours[stack0].m_data[(ind-1+elementSize)%elementSize] == -1)
						markEl[stack0].m_data[(ind-1+elementSize)%elementSize] = -1;
					if(neighbours[stack0].m_data[(ind-2+elementSize)%elementSize] == -1)
						markEl[stack0].m_data[(ind-2+elementSize)%elementSize] = -1;
				}
				else if(bIsDone[si0] == false) { 
					curEl  = stack0;
					step = (pos-1+starNum)%starNum;
					ei  = starEl.m_data[step];
					// index of the vertex not in sharing the common vertex in element ei
					indVert = starVertInd.m_data[step];
					int elsize = 0;
					while(ei >= 0) {
                        elsize = elements[ei].getSize();
						if(marks.m_data[ei] != 0) {
							if(marks.m_data[ei] != -1) {
								if(neighbours[ei].m_data[(indVert-1+elsize)%elsize] == curEl) {
									markEl[ei].m_data[(indVert-1+elsize)%elsize]         = -1;
									int  ind2          = elSet.getOppVertexLocInd(ei, (indVert-1+elsize)%elsize);
									markEl[curEl].m_data[ind2]     = -1;
								} else { // check the following neighbor
									markEl[ei].m_data[(indVert-2+elsize)%elsize]         = -1;
									int  ind2          = elSet.getOppVertexLocInd(ei, (indVert-2+elsize)%elsize);
									markEl[curEl].m_data[ind2]     = -1;
								}
								break;
							} else { // marks == -1 
								marks.m_data[ei] = 0;
								stack[num0++] = ei;
								if (neighbours[ei].m_data[(indVert-1+elsize)%elsize] == curEl) {
									markEl[ei].m_data[(indVert-1+elsize)%elsize] = curEl;
									int  ind2    = elSet.getOppVertexLocInd(ei, (indVert-1+elsize)%elsize);
									markEl[curEl].m_data[ind2] = ei;
								} else {
									markEl[ei].m_data[(indVert-2+elsize)%elsize] = curEl;
									int  ind2    = elSet.getOppVertexLocInd(ei, (indVert-2+elsize)%elsize);
									markEl[curEl].m_data[ind2] = ei;
								}
							}
						}	 
						if (!pStar.isClosed() && step == 0) { // The vertex is a boundary
							// look at last edge on negative side.
							if (neighbours[ei].m_data[(indVert-1+elsize)%elsize] == -1)
								markEl[ei].m_data[(indVert-1+elsize)%elsize] = -1;
							if (neighbours[ei].m_data[(indVert-2+elsize)%elsize] == -1)
								markEl[ei].m_data[(indVert-2+elsize)%elsize] = -1;
							break; // we are ready here.
						}
						curEl = ei;
						// go one step further to next element
						step = (step+starNum-1)%starNum;
						ei = starEl.m_data[step];
						// index of the vertex in ei sharing the common vertex.
						indVert = starVertInd.m_data[step]; 
					}
				}
                // mark the visited star elements and count the marked ones.
                int dc = 0;                
                for(jj = 0; jj < starNum; jj++) {
                    if(marks.m_data[starEl.m_data[jj]] == 0)
                        marks.m_data[starEl.m_data[jj]] = 1;
                    if(marks.m_data[starEl.m_data[jj]] == 1)
                        dc++;
                }
                if(dc == starNum) // all star elements marks.m_data == 1.
                    bIsDone[si0] = true;
            }
		}
		// Where the vertex marker is OFF, put ON on the marker.
		for(i = 0; i < num; i++) {
			for(int j = 0; j < markEl[i].getSize(); j++) {
				if(markEl[i].m_data[j] == OFF)
					markEl[i].m_data[j] = ON;
			}
		}
		return markEl;
	}


    /**
     * Get a polygon set of all edges which are boundary edges or where the given
     * neighbourhood differs from the neighbourhood of the element set.
     * Adjacent edges are joined to polygons.
     */
    protected static PgPolygonSet getLoopPolygonSet(PgElementSet elSet, PiVector neighbours0[]) {
        int i, j;
        PiVector neighbours[] = elSet.getNeighbours();
        PiVector elements [] = elSet.getElements();
        int num;
        PgPolygonSet loopSet = new PgPolygonSet(((PgGeometry)elSet).getDimOfVertices());
        ((PgPointSet)loopSet).setNumVertices(((PgPointSet)elSet).getNumVertices());
        ((PgPointSet)loopSet).setVertices(((PgPointSet)elSet).getVertices());
        Vector v1 = new Vector();
        int numElements = elSet.getNumElements();
        for(j = 0; j < numElements; j++) {
            num = neighbours[j].getSize();
            for(i = 0; i < num; i++) {
                if(neighbours[j].m_data[i] == -1) {
                    v1.addElement(new PiVector(elements[j].m_data[(i+1)%num], 
                        elements[j].m_data[(i+2)%num]));
                }
                else if(neighbours[j].m_data[i] != neighbours0[j].m_data[i] && neighbours[j].m_data[i] > j) {
                    v1.addElement(new PiVector(elements[j].m_data[(i+1)%num], 
                        elements[j].m_data[(i+2)%num]));
                }
            }
        }
        num       = v1.size();
        loopSet.setNumPolygons(num);
        PiVector ivec;
        for(i = 0; i < loopSet.getNumPolygons(); i++) { 
            ivec = (PiVector)v1.elementAt(i);
            loopSet.setPolygon(i, ivec);
        }
        PwCleanMesh.joinPolygons(loopSet);
        return loopSet;        
	}

    /**
	 * Find a loop of boundary edges and store its edges as boundary polygons.
     */
    protected static void getBoundaryLoop(PgElementSet elSet) {
        int i;
        PiVector elements[] = elSet.getElements();
        PiVector neighbours[] = elSet.getNeighbours();
        int   num;
        num = elSet.getNumElements();
		int el = -1, v1 = -1, v0 = -1;
        for(i = 0; i < num; i++) {
            int size = elements[i].getSize();
            int j;
            for(j = 0; j < size; j++) {
                if(neighbours[i].m_data[j] == -1) {
                    el = i;
                    v1 = elements[i].m_data[(j+2)%size];
                    v0 = elements[i].m_data[(j+1)%size];
                    break;
                }
            }
            if(j < size) 
                break;
        }
        int v0Start = v0;
        int v1Start = v1;
        int elStart = el;
		if(v0Start == -1) // no boundary point found
            return;
        Vector bndList = new Vector();
        PgVertexStar pStar = new PgVertexStar(); 
		do {
            PgBndPolygon poly = new PgBndPolygon(((PgGeometry)elSet).getDimOfVertices());
            poly.setGeometry(elSet);
            ((PgPolygon)poly).setNumVertices(2);
            PiVector polyVertInd = poly.getVertexInd();
            PiVector polyElInd = poly.getElementInd();
            polyVertInd.m_data[0] = v0;
            polyVertInd.m_data[1] = v1;
            polyElInd.m_data[0] = el;
            bndList.addElement(poly);
            pStar.makeVertexStar(elSet, v1, el);
            int    pStarSize = pStar.getSize();
            PiVector starLink   = pStar.getLink();
            PiVector starElement= pStar.getElement();
            if(starElement.m_data[0] == el)
                el = starElement.m_data[pStarSize-1];
            else
                el = starElement.m_data[0];
            if(starLink.m_data[0] == v0) {
                v0 = v1;
				v1 = starLink.m_data[pStarSize];
			} else {
                v0 = v1;
                v1 = starLink.m_data[0];
			}
		} while( (v0 != v0Start) || (v1 != v1Start) || (el != elStart) );
        num = bndList.size();
        PgBndPolygon pBnd[] = new PgBndPolygon[num];
        for(i = 0; i < num; i++) {
            pBnd[i] = (PgBndPolygon)bndList.elementAt(i);
            pBnd[i].assignVertices();
        }
        elSet.setBoundary(pBnd);
	}


	/**
	 * The function joins the single boundary edges to boundary curves,
	 * which are split at vertices where several boundary parts meet.
	 */
	protected static void joinBndLoopPolygons(PgElementSet elSet) {
		if(!elSet.hasBoundary())
			return;
		PgBndPolygon [] pBnd  = elSet.getBoundaries();
		int numBnd= elSet.getNumBoundaries();
		int numVert= elSet.getNumVertices();
		PiVector nextVert = new PiVector(numVert);
		PiVector orderPoly= new PiVector(numBnd);
		nextVert.setConstant(0);
		int i,j,k;
        Vector pNeighbour[] = new Vector[numVert];  // Unpaired boundary edges at each vertex.
		for(i = 0; i < numVert; i++)
			pNeighbour[i] = new Vector();
		for(i = 0; i < numBnd; i++) {
			PiVector ivec = pBnd[i].getVertexInd();
			orderPoly.m_data[i] = ivec.m_data[0];
			nextVert.m_data[orderPoly.m_data[i]]++;
			for(j = 0; j < 2; j++) {
				k = ivec.m_data[j];
				int loopNeSize = pNeighbour[k].size();
				int kk = -1;
				for(int ii = 0; ii < loopNeSize; ii++) {
					PiVector iee = (PiVector)pNeighbour[k].elementAt(ii);
					if((iee.m_data[0] == ivec.m_data[0]) && (iee.m_data[1] == ivec.m_data[1])) {
						kk = ii;
						break;
					}
					else if((iee.m_data[0] == ivec.m_data[1]) && (iee.m_data[1] == ivec.m_data[0])) {
						kk = ii;
						break;
					}
				}
				if(kk == -1) 
					pNeighbour[k].addElement(ivec);
				else
					pNeighbour[k].removeElementAt(kk);
			}
		}
        for(i = 0; i < numVert; i++) {
            if(pNeighbour[i].size() > 0) {
                nextVert.m_data[i]++;
			}
        }
		int singVert = -1;
		for(i = 0; i < numBnd; i++) {
			if(nextVert.m_data[orderPoly.m_data[i]] > nextVert.m_data[orderPoly.m_data[(i+1)%numBnd]]) {
				singVert = i;
				break;
			}
		}
		PgBndPolygon newPoly[] = new PgBndPolygon[0];
		if(singVert == -1) {
			if(numBnd%2 == 0 && (pBnd[0].getVertexInd().m_data[0] == pBnd[numBnd/2].getVertexInd().m_data[0])) { // even and the end point meets the start point!
				newPoly  = new PgBndPolygon[2];
				newPoly[0] = new PgBndPolygon(((PgGeometry)elSet).getDimOfVertices());
				newPoly[1] = new PgBndPolygon(((PgGeometry)elSet).getDimOfVertices());
				newPoly[0].setGeometry(elSet);
				newPoly[1].setGeometry(elSet);
				((PgPolygon)newPoly[0]).setNumVertices(numBnd/2+1);
				((PgPolygon)newPoly[1]).setNumVertices(numBnd/2+1);
				PiVector ivec0 = newPoly[0].getVertexInd();
				PiVector ivec1 = newPoly[1].getVertexInd();
				PiVector ielem0 = newPoly[0].getElementInd();
				PiVector ielem1 = newPoly[1].getElementInd();
				for(i = 0; i < (numBnd/2); i++) {
					ivec0.m_data[i] = orderPoly.m_data[i];
					ivec1.m_data[i] = orderPoly.m_data[i+(numBnd/2)];
					ielem0.m_data[i]= pBnd[i].getElementInd().m_data[0];
					ielem1.m_data[i]= pBnd[i+(numBnd/2)].getElementInd().m_data[0];
				}
				ivec0.m_data[numBnd/2] = orderPoly.m_data[0];
				ivec1.m_data[numBnd/2] = orderPoly.m_data[0];
				newPoly[0].assignVertices();
				newPoly[1].assignVertices();
			} 
			else { // a single closed curve
				newPoly = new PgBndPolygon[1];
				newPoly[0] = new PgBndPolygon(((PgGeometry)elSet).getDimOfVertices());
				newPoly[0].setGeometry(elSet);
				((PgPolygon)newPoly[0]).setNumVertices(numBnd+1);
				PiVector ivec0 = newPoly[0].getVertexInd();
				PiVector ielem0 = newPoly[0].getElementInd();
				for(i = 0; i < numBnd; i++) {
					ivec0.m_data[i] = orderPoly.m_data[i];
					ielem0.m_data[i]= pBnd[i].getElementInd().m_data[0];
				}
				ivec0.m_data[numBnd] = orderPoly.m_data[0];
                newPoly[0].assignVertices();
            }
		} else {
			Vector pVector = new Vector();
			i = singVert;
			while(i < (singVert+numBnd)) {
				int  line = 1;
				while(nextVert.m_data[orderPoly.m_data[(i+line)%numBnd]] == 2) 
					line++;
				PgBndPolygon poly = new PgBndPolygon(((PgGeometry)elSet).getDimOfVertices());
                poly.setGeometry(elSet);
				((PgPolygon)poly).setNumVertices(line+1);
				PiVector ivec0 = poly.getVertexInd();
				PiVector ielem = poly.getElementInd();
				for(k = 0; k < line; k++) {
					ivec0.m_data[k] = orderPoly.m_data[(i+k)%numBnd];
					ielem.m_data[k] = pBnd[(i+k)%numBnd].getElementInd().m_data[0];
				}
				ivec0.m_data[line] = orderPoly.m_data[(i+line)%numBnd];
				poly.assignVertices();
				pVector.addElement(poly);
				i += line;
			}
            int polyNum = pVector.size();
            newPoly = new PgBndPolygon[polyNum];
            for(i = 0; i < polyNum; i++)
                newPoly[i] = (PgBndPolygon)pVector.elementAt(i);
		}
        elSet.setBoundary(newPoly);
	}


	/**
	 * The function removes pairs of consecutive boundary curves which run back
	 * along the same edges, and glues the elements on both sides as neighbours.
	 */
	protected static void removeBoundaryLoopEnds(PgElementSet elSet) {
		PgBndPolygon [] pBnd  = elSet.getBoundaries();
		int bndSize = elSet.getNumBoundaries();
		int bndNum = bndSize;
		Vector v0 = new Vector(); // stores boundaries.
		int i;
		for(i = 0; i < bndSize; i++)
			v0.addElement(pBnd[i]);
		// if the second vertex of the next boundary is the second last vertex
		// of this boundary we have a double edge.
		i = 0;
		while(i < bndNum) {
			// at least two boundary curves must be present.
			if(bndNum <= 1)
				break;
			PgBndPolygon  poly0 = (PgBndPolygon)v0.elementAt(i);
			PgBndPolygon  poly1 = (PgBndPolygon)v0.elementAt((i+1)%bndNum);

			PiVector ind0   = poly0.getVertexInd();
			PiVector ind1   = poly1.getVertexInd();
			int      numVert= ((PgPointSet)poly0).getNumVertices();
			if(ind1.m_data[1] == ind0.m_data[numVert-2]) {
				PiVector ele0   = poly0.getElementInd();
				PiVector ele1   = poly1.getElementInd();
				for(int j = 0; j < (numVert-1); j++) {
					int en = -1;
					int jn = -1;
					int val0   = ele0.m_data[j];
					int val1   = ele1.m_data[numVert-j-2];
					PiVector v0j   = elSet.getElement(val0);
					PiVector v1j   = elSet.getElement(val1);
					int  jvert0 = ind0.m_data[j];
					int  jvert1 = ind0.m_data[j+1];
					int s0 = v0j.getSize();
					int s1 = v1j.getSize();
					for(int k = 0; k < s0; k++) {
						if((v0j.m_data[(k+1)%s0] == jvert0 && v0j.m_data[(k+2)%s0] == jvert1)
						|| (v0j.m_data[(k+1)%s0] == jvert1 && v0j.m_data[(k+2)%s0] == jvert0)) {
							en = k;
							break;
						}
					}
					for(int k = 0; k < s1; k++) {
						if((v1j.m_data[(k+1)%s1] == jvert0 && v1j.m_data[(k+2)%s1] == jvert1)
						|| (v1j.m_data[(k+1)%s1] == jvert1 && v1j.m_data[(k+2)%s1] == jvert0)) {
							jn = k;
							break;
						}
					}

					// Neighbour of element val0 at side en is val1.
					elSet.getNeighbour(val0).m_data[en] = val1;
					// Neighbour of element val1 at side jn is val0.
					elSet.getNeighbour(val1).m_data[jn] = val0;
                }
                v0.removeElementAt(i);
				if((i+1) == bndNum) {
					v0.removeElementAt(0);
					if(i > 0)
						i--;
				}
				else
					v0.removeElementAt(i);
				if(i > 0)
					i--;
				bndNum -=2;
			} else 
				i++;
        }
        // Now rewrite the new boundary curve set.
        if(bndSize != bndNum) {
         if(bndNum == 0)
            elSet.removeBoundaries();
         else {
                pBnd  = new PgBndPolygon[bndNum];
                for(int j = 0; j < bndNum; j++) 
                    pBnd[j] = (PgBndPolygon)v0.elementAt(j);
                elSet.setBoundary(pBnd);
            }
        }
    }

	/**
	 * The function cuts an element set along marked edges. An edge is marked
	 * if both of its vertices carry vertex tag 1. The neighbour relation along
	 * marked edges is removed and then the non-manifold vertices are split.
	 *
	 * @param elSet the element set.
	 * @return always true.
	 */
	public static boolean splitAlongMarkedEdges(PgElementSet elSet) {
		PiVector[] neighbours = elSet.getNeighbours();
		PiVector elements[] = elSet.getElements();
		int num0, num1;
		PdVector vertices[] = ((PgPointSet)elSet).getVertices();
		// mark all edges with non-manifold part as not adjacent so the 
		// splitNonManifoldVertices run through correctly.
		num1 = elSet.getNumElements();
		for(num0 = 0; num0 < num1; num0++) {
			int elementSize = elements[num0].getSize();
			for(int j = 0; j < elementSize; j++) {
				int i0 = elements[num0].m_data[(j+1)%elementSize];
				int i1 = elements[num0].m_data[(j+2)%elementSize];
				if( ((P_Vector)vertices[i0]).hasTag(1) &&
				    ((P_Vector)vertices[i1]).hasTag(1))
					neighbours[num0].m_data[j] = -1;
			}
		}
		PwCleanMesh.splitNonManifoldVertices(elSet);
        return true;
	}

	/**
	 * The function cuts an element set along a polygon by marking
	 * the corresponding edges with -1 in the edge marker.
	 *
	 * @param elSet the element set.
	 * @param polygon the polygon to cut along.
	 * @param edgeMarks the neighbor marker. Must be computed before.
	 * @return false if an edge of the polygon could not be found or has no neighbour.
	 */
	public static boolean splitAlongPolygon(PgElementSet elSet, PiVector polygon, PiVector []edgeMarks) {
		PiVector[] neighbours = elSet.getNeighbours();
		PiVector elements[] = elSet.getElements();
		int num = -1;
		int j, k = -1, k0 = -1;
		int i;
		int pe;
		PiVector element;
		PgVertexStar pStar = new PgVertexStar();
		// find an element containing the first edge of the polygon.
		int num1 = elSet.getNumElements();
		for(int num0 = 0; num0 < num1; num0++) {
			int elementSize = elements[num0].getSize();
			for(j = 0; j < elementSize; j++) {
				if((elements[num0].m_data[j] == polygon.m_data[0] && elements[num0].m_data[(j+1)%elementSize] == polygon.m_data[1]) 
					|| (elements[num0].m_data[j] == polygon.m_data[1] && elements[num0].m_data[(j+1)%elementSize] == polygon.m_data[0])) {
					k = (j+elementSize-1)%elementSize;
					num = num0;
					break;
				}
			}
			if(j < elementSize)
				break;
		}
		if(num == -1)
			return false;
		pe = neighbours[num].m_data[k];
		if(pe == -1) 
			return false;
		j = 0;
		int val2k0 = elements[pe].getSize();
		while(j < val2k0) {
			if((elements[pe].m_data[j] == polygon.m_data[0] 
				&& elements[pe].m_data[(j+1)%val2k0] == polygon.m_data[1]) 
				|| (elements[pe].m_data[j] == polygon.m_data[1]
				&& elements[pe].m_data[(j+1)%val2k0] == polygon.m_data[0])) {
				k0 = (j+val2k0-1)%val2k0;
				break;
			}
			j++;
		}
		edgeMarks[pe].m_data[k0] = -1;
        edgeMarks[num].m_data[k] = -1;
		int arrayLen = polygon.getSize();
		for(i = 1; i < arrayLen-1; i++) {
			pStar.makeVertexStar(elSet, polygon.m_data[i], num);
			element = pStar.getElement();
			int starSize = pStar.getSize();
			num = -1;
			for(j = 0; j < starSize; j++) {
				int vezk = element.m_data[j];
				int val1k0 = elements[vezk].getSize();
				boolean breakLoop = false;
				for(int k00 = 0; k00 < val1k0; k00++) {
					if((elements[vezk].m_data[k00] == polygon.m_data[i] && elements[vezk].m_data[(k00+1)%val1k0] == polygon.m_data[i+1]) 
						|| (elements[vezk].m_data[k00] == polygon.m_data[i+1] && elements[vezk].m_data[(k00+1)%val1k0] == polygon.m_data[i])) {
						k = (k00+val1k0-1)%val1k0;
						num = element.m_data[j];
						breakLoop = true;
						break;
					}
				}
				if(breakLoop)
					break;
			}
			if(num == -1)
				return false;
			pe = neighbours[num].m_data[k];        
			if(pe == -1) 
				return false;
			j = 0;
			val2k0 = elements[pe].getSize();
			k0 = -1;
            while(j < val2k0) {
				if((elements[pe].m_data[j] == polygon.m_data[i] && elements[pe].m_data[(j+1)%val2k0] == polygon.m_data[i+1]) 
					|| (elements[pe].m_data[j] == polygon.m_data[i+1] && elements[pe].m_data[(j+1)%val2k0] == polygon.m_data[i])) {
					k0 = (j+val2k0-1)%val2k0;
					break;
				}
				j++;
			}
			edgeMarks[pe].m_data[k0] = -1;
			edgeMarks[num].m_data[k] = -1;
        } 
		return true;
	}

	/**
	 * The function glues an element set along a polygon by restoring
	 * the neighbours of the corresponding edges in the edge marker.
	 *
	 * @param elSet the element set.
	 * @param polygon the polygon to glue along.
	 * @param edgeMarks the neighbor marker. Must be computed before.
	 * @return false if an edge of the polygon could not be found or has no neighbour.
	 */
	public static boolean joinAlongPolygon(PgElementSet elSet, PiVector polygon, PiVector []edgeMarks) {
		PiVector[] neighbours = elSet.getNeighbours();
		PiVector elements[] = elSet.getElements();
		int num;
		int j, k = -1, k0 = -1;
		int i;
		int pe;
		PiVector element;
		PgVertexStar pStar = new PgVertexStar();
		// find an element containing the first edge of the polygon.
		num = -1;
		int num1 = elSet.getNumElements();
		for(int num0 = 0; num0 < num1; num0++) {
			int elementSize = elements[num0].getSize();
			for(j = 0; j < elementSize; j++) {
				if((elements[num0].m_data[j] == polygon.m_data[0] && elements[num0].m_data[(j+1)%elementSize] == polygon.m_data[1]) 
					|| (elements[num0].m_data[j] == polygon.m_data[1] && elements[num0].m_data[(j+1)%elementSize] == polygon.m_data[0])) {
					k = (j+elementSize-1)%elementSize;
					num = num0;
					break;
				}
			}
			if(j < elementSize)
				break;
		}
		if(num == -1)
			return false;
		pe = neighbours[num].m_data[k];
		if(pe == -1) 
			return false;
		j = 0;
		int val2k0 = elements[pe].getSize();
		while(j < val2k0) {
			if((elements[pe].m_data[j] == polygon.m_data[0] && elements[pe].m_data[(j+1)%val2k0] == polygon.m_data[1]) 
				|| (elements[pe].m_data[j] == polygon.m_data[1] && elements[pe].m_data[(j+1)%val2k0] == polygon.m_data[0])) {
					k0 = (j+val2k0-1)%val2k0;
					break;
				}
			j++;
		}
        edgeMarks[pe].m_data[k0] = neighbours[pe].m_data[k0];
        edgeMarks[num].m_data[k] = neighbours[num].m_data[k];
		int arrayLen = polygon.getSize();
		for(i = 1; i < arrayLen-1; i++) {
			pStar.makeVertexStar(elSet, polygon.m_data[i], num);
			element = pStar.getElement();
			int starSize = pStar.getSize();
			num = -1;
			for(j = 0; j < starSize; j++) {
				int vezk = element.m_data[j];
				int val1k0 = elements[vezk].getSize();
				boolean breakLoop = false;
				for(int k00 = 0; k00 < val1k0; k00++) {
					if((elements[vezk].m_data[k00] == polygon.m_data[i] && elements[vezk].m_data[(k00+1)%val1k0] == polygon.m_data[i+1]) 
						|| (elements[vezk].m_data[k00] == polygon.m_data[i+1] && elements[vezk].m_data[(k00+1)%val1k0] == polygon.m_data[i])) {
						k = (k00+val1k0-1)%val1k0;
						num = element.m_data[j];
						breakLoop = true;
						break;
					}
				}
				if(breakLoop)
					break;
			}
			if(num == -1)
				return false;
			pe = neighbours[num].m_data[k];        
			if(pe == -1) 
				return false;
			j = 0;
			val2k0 = elements[pe].getSize();
			k0 = -1;
            while(j < val2k0) {
				if((elements[pe].m_data[j] == polygon.m_data[i] && elements[pe].m_data[(j+1)%val2k0] == polygon.m_data[i+1]) 
					|| (elements[pe].m_data[j] == polygon.m_data[i+1] && elements[pe].m_data[(j+1)%val2k0] == polygon.m_data[i])) {
					k0 = (j+val2k0-1)%val2k0;
					break;
				}
				j++;
			}
			edgeMarks[pe].m_data[k0] = neighbours[pe].m_data[k0];
			edgeMarks[num].m_data[k] = neighbours[num].m_data[k];
        } 
		return true;
	}


	/**
	 * The function tries to shorten the loop polygons by replacing each of them
	 * by a shorter inner polygon between its end vertices, if cutting along the
	 * inner polygon keeps the mesh connected.
	 * @return the total number of vertices the loop polygons were shortened by.
	 */
    protected static int improveLoopPolygons(PgElementSet elSet, PiVector edgeMarks[], PgPolygonSet loopSet) {		
		PiVector elements[] = elSet.getElements(); 
		PiVector neighbours[] = elSet.getNeighbours(); 
        PiVector neighboursI[]  = PiVector.copyNew(neighbours);
		int sum = 0;
		PiVector loop;
		int pNum, i, j;
		int num = loopSet.getNumPolygons();
		int j0, k0;
		int elementSize;
		int loopSize;
		for(pNum = 0; pNum < num; pNum++) {  // for each polygon in the loop set.
			loop = loopSet.getPolygon(pNum);
			loopSize = loop.getSize();
			if(loopSize <= 2)
				continue;
			j0 = k0 = -1;
			i = 0;
            int numElements = elSet.getNumElements();
            while(i < numElements) {
                elementSize = elements[i].getSize();
				for(j = 0; j < elementSize; j++) {
					if( (elements[i].m_data[j] == loop.m_data[0] 
						&& elements[i].m_data[(j+1)%elementSize] == loop.m_data[1])
						|| (elements[i].m_data[j] == loop.m_data[1] 
						&& elements[i].m_data[(j+1)%elementSize] == loop.m_data[0])) {
							k0 = i;
							break;
						}
				}
				for(j = 0; j < elementSize; j++) {
					if( (elements[i].m_data[j] == loop.m_data[loopSize-2] 
						&& elements[i].m_data[(j+1)%elementSize] == loop.m_data[loopSize-1])
						|| (elements[i].m_data[j] == loop.m_data[loopSize-1] 
						&& elements[i].m_data[(j+1)%elementSize] == loop.m_data[loopSize-2])) {
							j0 = i;
							break;
						}
				}
				if(j0 != -1 && k0 != -1)
					break;
				i++;
			}
			
			// glue the mesh along the loop polygon.
			joinAlongPolygon(elSet, loop, edgeMarks);
			elSet.setNeighbours(edgeMarks);
			PiVector iVect = findInnerPolygon(elSet, loop.m_data[0], k0, loop.m_data[loopSize-1], j0);
			
            // If a shorter inner polygon has been found then cut along it and
			// replace the loop by this polygon in the loop polygon list.
			int newSize = loopSize; // default size.
            PiVector.copy(neighbours, 0, neighboursI, 0, numElements);
			
			if(iVect != null) {
				newSize = iVect.getSize();
				boolean bSplit = true;
				if(loopSize <= newSize)
					bSplit = false;
				if(iVect.getSize() == 3 && iVect.m_data[0] == iVect.m_data[2])
					bSplit = false;
				if(bSplit) {
					splitAlongPolygon(elSet, iVect, edgeMarks);
					elSet.setNeighbours(edgeMarks);
					if(PwCleanMesh.getNumComponents(elSet) != 1) {
						bSplit = false;
                    }
                    PiVector.copy(neighbours, 0, neighboursI, 0, numElements);
				}
				if(!bSplit) { // split again along loop.
					joinAlongPolygon(elSet, iVect, edgeMarks);
					splitAlongPolygon(elSet, loopSet.getPolygon(pNum), edgeMarks);                    
					newSize = loopSize;
				}
				else
					loopSet.setPolygon(pNum, iVect);
			} else
				splitAlongPolygon(elSet, loopSet.getPolygon(pNum), edgeMarks);

			// update statistics.
			sum += (loopSize-newSize);
        } 
        return sum;
    }

   /**
	 * Find the shortest vertex path from vertex a to vertex b which avoids
	 * the boundary vertices of the element set.
	 * If elemA is not -1, the path starts at a and continues with a link vertex of
	 * the star of a at elemA; likewise the path ends at b if elemB is not -1.
    *
    * @param a start vertex of the path.
    * @param elemA element at the start vertex, or -1.
    * @param b end vertex of the path.
    * @param elemB element at the end vertex, or -1.
    * @return the path, or null if no path was found.
	 */
    private static PiVector findInnerPolygon(PgElementSet elSet, int a, int elemA, int b, int elemB) {

        // Save element information.
        PiVector elements[] = elSet.getElements(); 
        PiVector elementsI[] = PiVector.copyNew(elements);
        // Set dimension to -1
        int  dimOfElements = elSet.getDimOfElements();
        elSet.setDimOfElements(-1);
        int num    = elSet.getNumElements();
        int numVert= elSet.getNumVertices();
		int i,j,k,val;
		PgVertexStar pStar = new PgVertexStar();

        // Mark the boundary. Vertices with tag 14 are excluded from the path.
        elSet.markBoundary();
        PiVector eltmp;
        PiVector link;
        
        // get all possible starting vertex indices.
        PiVector orgVert;
        int orgVertSize = 0;
        int pStarSize;
        if(elemA != -1) {
            pStar.makeVertexStar(elSet, a, elemA);
            link   = pStar.getLink();
            pStarSize = pStar.getSize();
            if(!pStar.isClosed())
                pStarSize++;
            orgVertSize = 0;
            for(int ii = 0; ii < pStarSize; ii++) {
                if(!((PgPointSet)elSet).hasTagVertex(link.m_data[ii], 14))
                orgVertSize += 1;
			}
            if(orgVertSize == 0) {
                elSet.setDimOfElements(dimOfElements);
                return null;
            }
			orgVert= new PiVector(orgVertSize);
            for(int ii = 0, jj = 0; ii < pStarSize; ii++) {
                if(((PgPointSet)elSet).hasTagVertex(link.m_data[ii], 14)) 
                    continue;
                else {
                    orgVert.m_data[jj] = link.m_data[ii];
                    jj++; 
                }
            }
        } else {
            orgVertSize = 1;
            orgVert  = new PiVector(orgVertSize);
            orgVert.m_data[0] = a;
        }

        // get all possible destination indices.
        PiVector destVert;
        int destVertSize = 0;
        if(elemB != -1) {
            pStar.makeVertexStar(elSet, b, elemB);
            link   = pStar.getLink();
            pStarSize = pStar.getSize();
            if(!pStar.isClosed())
                pStarSize++;
            destVertSize = 0;
            for(int ii = 0; ii < pStarSize; ii++) {
                if(!((PgPointSet)elSet).hasTagVertex(link.m_data[ii], 14))
                destVertSize += 1;
			}
            if(destVertSize == 0) {
                elSet.setDimOfElements(dimOfElements);
                return null;
            }
			destVert= new PiVector(destVertSize);
            for(int ii = 0, jj = 0; ii < pStarSize; ii++) {
                if(((PgPointSet)elSet).hasTagVertex(link.m_data[ii], 14)) 
                    continue;
                else {
                    destVert.m_data[jj] = link.m_data[ii];
                    jj++; 
                }
            }
        } else {
            destVertSize = 1;
            destVert  = new PiVector(destVertSize);
            destVert.m_data[0] = b;
            pStar.makeVertexStar(elSet, b, -1);
            link   = pStar.getLink();
            pStarSize = pStar.getSize();
		}

		// split the elements.
		for(int ii = 0; ii < num; ii++ ) {
			eltmp   = elements[ii];
			val   = eltmp.getSize();
			int  jj5 = -1;
			for(int json = 0; json < val; json++ ) {
				if ( ((PgPointSet)elSet).hasTagVertex(eltmp.m_data[json], 14) ) {
					jj5 = json;
					break;
				}
			}
			if (jj5 != -1) {
				PiVector  elementChain[] = new PiVector[val];
				int chainCount = 0;
				int jj  = 0;
				for (int json = jj5; json < val + jj5 ; json++ ) {
					if ( !((PgPointSet)elSet).hasTagVertex(eltmp.m_data[(json+1)%val], 14) 
						&& ((PgPointSet)elSet).hasTagVertex(eltmp.m_data[json%val], 14)) {
						elementChain[chainCount] = new PiVector(val);
					}
					if ( !((PgPointSet)elSet).hasTagVertex(eltmp.m_data[json%val], 14)) {
						elementChain[chainCount].m_data[jj] = eltmp.m_data[json%val];
						jj++;
					}
					if (((PgPointSet)elSet).hasTagVertex(eltmp.m_data[(json+1)%val], 14)
						&& !((PgPointSet)elSet).hasTagVertex(eltmp.m_data[json%val], 14)) {
						elementChain[chainCount].setSize(jj);
						chainCount += 1;
						jj  = 0;
					}
				}
				// no chain left
				if(chainCount == 0)
					eltmp.setSize(0);
				// we have a single chain, make element out of it.
				else if(chainCount == 1) { 
					eltmp.setSize(2*elementChain[0].getSize()-2);
					int chainCount0 = elementChain[0].getSize();
					if(chainCount0 > 1) 
						eltmp.m_data[0] = elementChain[0].m_data[0];
					int json = 1;
					while(json < chainCount0) {
						eltmp.m_data[json] = elementChain[0].m_data[json];
						eltmp.m_data[2*chainCount0-2-json] = elementChain[0].m_data[json];    
						json++;
					}
				} else { // chainCount must be greater than 1.
                    boolean bOverwrite = false;
					for(int i0 = 0; i0 < chainCount; i0++) {
                        val = elementChain[i0].getSize();
						if(val > 1) {
                            if(!bOverwrite) {
                                bOverwrite = true;
								eltmp.setSize(2*val-2);
								eltmp.m_data[0] = elementChain[i0].m_data[0];
								int json = 1;
								while(json < val) {
									eltmp.m_data[json] = elementChain[i0].m_data[json];
									eltmp.m_data[2*val-2-json] = elementChain[i0].m_data[json];    
									json++;
								}
							} else {
								PiVector addedElement = new  PiVector(2*val-2);
								addedElement.m_data[0] = elementChain[i0].m_data[0];
								int json = 1;
								while(json < val) {
									addedElement.m_data[json] = elementChain[i0].m_data[json];
									addedElement.m_data[2*val-2-json] = elementChain[i0].m_data[json];    
									json++;
								}
								if(addedElement.getSize() == 2) {
									addedElement.setSize(4);
									addedElement.m_data[2] = addedElement.m_data[0];
									addedElement.m_data[3] = addedElement.m_data[1];
								}
								elSet.addElement(addedElement);
							}
						}
					}
					if(!bOverwrite) {
						eltmp.setSize(0);
					}
				}
			} // if jj5 != -1 
		} // for ii = 0; ii < num

		// clear all tag vertex.
		for(i = 0; i < numVert; i++)
			((PgPointSet)elSet).clearTagVertex(i, 14);

        // compute paths
        PiVector dijkstra = PwGeodesic.getDijkstraDistance(elSet, orgVert);

        // restore elements.
		elSet.setNumElements(num);
		for(i = 0; i < num; i++) {
			elements[i].setSize(elementsI[i].getSize());
			elements[i].copy(elementsI[i]);
		}
		elSet.setDimOfElements(dimOfElements);

        // Find valid destination vertex with shortest path.
        int dVertMin = -1;
        int iiii;
        for(iiii = 0; iiii < destVertSize; iiii++) {
            if(dijkstra.m_data[destVert.m_data[iiii]] != -1) {
                dVertMin = iiii;
                break;
            }
        }
        if(dVertMin == -1)
            return null;
        for(iiii = 0; iiii < destVertSize; iiii++) {
            if(dijkstra.m_data[destVert.m_data[iiii]] != -1
                && dijkstra.m_data[destVert.m_data[iiii]] < dijkstra.m_data[destVert.m_data[dVertMin]]) {
                    dVertMin = iiii;
                }
        }
        k = destVert.m_data[dVertMin];
        int    outerCount = dijkstra.m_data[k] + 1;

        // Add one more vertex for each of the given start and end elements.
		PiVector sPath;
        if(elemA != -1 && elemB != -1)
			sPath = new PiVector(outerCount+2);
        else if(elemA == -1 && elemB == -1)
			sPath = new PiVector(outerCount);
        else
			sPath = new PiVector(outerCount+1);
        if(elemA != -1)
            sPath.m_data[0] = a;
        if(elemB != -1) {
            if(elemA != -1)
                sPath.m_data[outerCount+1] = b;
            else 
                sPath.m_data[outerCount] = b;
        }
        // find the shortest path as the route of minimum distance values near by the vertex k. 
		for(j = outerCount; j > 0; j--) {
			int step  = -1;
            // move the star to vertex k.
            if((j == outerCount && elemB != -1) || j != outerCount) {
                for(int i5 = 0; i5 < pStarSize; i5++) {
                    if(link.m_data[i5] == k) {
                        step = i5;
                        break;
                    }
                }
                pStar.makeVertexStar(elSet, k, pStar.getElement().m_data[step]);
            }
			if(elemA != -1)
                sPath.m_data[j] = k;               
            else
                sPath.m_data[j-1] = k;               
            link   = pStar.getLink();
            pStarSize = pStar.getSize();
            if(!pStar.isClosed()) {
				pStarSize++;
			}
			for(int i5 = 0; i5 < pStarSize; i5++) {
				if(dijkstra.m_data[k] > dijkstra.m_data[link.m_data[i5]] 
				  && dijkstra.m_data[link.m_data[i5]] != -1) {
					k = link.m_data[i5];
					break;
				}
			}
		}
		return sPath;
    }


   /**
	 * Remove open polygons with a free end vertex by gluing the mesh along them.
	 * This is repeated until no free ends remain, then the remaining polygons are joined.
     * 
     * @param elSet the element set.
     * @param edgeMarks the neighbor marker. Must be computed before.
     * @param loopSet the loop polygons, must be computed before by getLoopPolygonSet().
	 */
    protected static void removeTreeEnds(PgElementSet elSet, PiVector edgeMarks[], PgPolygonSet loopSet) {
        int numVert = elSet.getNumVertices();
        int numPoly = loopSet.getNumPolygons();
        PiVector openPolygon;
        PiVector degree = new PiVector(numVert);
        degree.setConstant(0);
        int i;
        for(i = 0; i < numPoly; i++) {
            openPolygon = loopSet.getPolygon(i);
            int openPolygonSize = openPolygon.getSize();
            // count polygon ends at each vertex
            degree.m_data[openPolygon.m_data[0]]++; 
            degree.m_data[openPolygon.m_data[openPolygonSize-1]]++;
        }
        boolean bJoin = true;
        // Some polygons were removed at last pass, try again!
        while(bJoin) {
            bJoin = false;
            for(i = 0; i < numPoly; i++) {
                openPolygon = loopSet.getPolygon(i);
                int openPolygonSize = openPolygon.getSize();
                if(!(degree.m_data[openPolygon.m_data[0]] == 1 || degree.m_data[openPolygon.m_data[openPolygonSize-1]] == 1))
                    continue;
                degree.m_data[openPolygon.m_data[0]] -= 1;
                degree.m_data[openPolygon.m_data[openPolygonSize-1]] -= 1;
                joinAlongPolygon(elSet, openPolygon, edgeMarks);
                // removePolygon will move each following polygon in one position down.
                loopSet.removePolygon(i);
                numPoly -= 1;
                // Search again since indices have changed.
                i = -1;
                bJoin = true;
            }
        }
        PwCleanMesh.joinPolygons(loopSet);
    }


	/**
	 * The function computes element strips between a start and an end element.
	 * The mesh is cut along its loop polygons, and paths are searched in the dual mesh.
     * <p>
     * The returned array contains 2*numPolygons+1 paths:
     * the first one from the start element to the end element, and for each
     * loop polygon two paths from the start element to the end element crossing
     * the middle edge of the loop polygon in both directions.
     * <p>
	 * @param elSet the element set.
	 * @param startElement the start element to use for building up the polygon loops.
     * @param endElement the end element of the strips.
	 */
    public static PiVector[] getElementStrips(PgElementSet elSet, 
        int startElement, int endElement) {
        int i,j,k;
		int pe;
        PiVector neighbours0[] = getStarNeighbourhood(elSet, startElement);
		PgPolygonSet polygonSet  = getLoopPolygonSet(elSet, neighbours0);

		// remove dangling trees and join adjacent open polygons  to bigger polygons.
        removeTreeEnds(elSet, neighbours0, polygonSet);

        // shorten the loop polygons by inner polygons.
        improveLoopPolygons(elSet, neighbours0, polygonSet);

        int numPoly = polygonSet.getNumPolygons();

        PgElementSet cloneElSet = (PgElementSet)elSet.clone();
        

        PiVector openPolygon;
        PiVector tearedOffPoly[] = new PiVector[numPoly];
        PiVector splitEdges[] = new PiVector[numPoly];
        // For each polygon the middle edge is used as split edge.
        for(i = 0; i < numPoly; i++) {
            openPolygon = polygonSet.getPolygon(i);
            int openPolygonSize = openPolygon.getSize();
            splitEdges[i]= new PiVector(2);
            tearedOffPoly[i] = new PiVector(2);
            splitEdges[i].m_data[0] =  openPolygon.m_data[openPolygonSize/2-1];
            splitEdges[i].m_data[1] =  openPolygon.m_data[openPolygonSize/2];
        }
        boolean[] mark   = new boolean [numPoly];
        boolean[] remove = new boolean [numPoly];
        for(i = 0; i < numPoly; i++) {
            remove[i] = false;
            mark[i]   = false;
        }

        PiVector elements[] = elSet.getElements();
        int num        = elSet.getNumElements();
        // find the elements on both sides of each split edge.
        int valNum = numPoly;
        for(i = 0; i < num; i++) {
            int elementSize = elements[i].getSize();
				for(j = 0; j < elementSize; j++) {
                int jj = elements[i].m_data[(j+1)%elementSize];
				int jj2= elements[i].m_data[(j+2)%elementSize];
                // only the split edges need to be marked.
				int ind5 = 0;
                for(int i5 = 0; i5 < numPoly; i5++) {
                    if(mark[i5]) {
                        ind5++;
                        continue;
                    }
                    if( (jj == splitEdges[i5].m_data[0]
                        && jj2 == splitEdges[i5].m_data[1])
                        ||
                        (jj == splitEdges[i5].m_data[1]
                        && jj2 == splitEdges[i5].m_data[0])) {
                        mark[i5] = true;
                        tearedOffPoly[i5].m_data[0] = i;
                        tearedOffPoly[i5].m_data[1] = elSet.getNeighbour(i).m_data[j];
                        // Check whether there is no neighbour
                        if(tearedOffPoly[i5].m_data[1] == -1) { 
                            remove[i5] = true;
                            valNum--;
                        }
                        ind5++;
                    }
                }
                if(ind5 == numPoly) { // all edges marked.
                    break;
                }
            }
            if(j < elementSize) 
                break;
        }
        // remove the polygons whose split edge has no neighbour element.
        if(valNum < numPoly) {
            PiVector tearedOffPoly2[] = new PiVector[valNum];
            j = 0;
            for(i = 0; i < numPoly; i++) {
                if( !remove[i]) {
                    tearedOffPoly2[j] = tearedOffPoly[i];
                    j++;
                }
            }
            tearedOffPoly = tearedOffPoly2;
            for(i = numPoly; i > 0; i--) { 
                if(remove[i-1])
                    polygonSet.removePolygon(i-1);
            }
            numPoly = valNum;
        }
        // Generate the strip definitions as PiVector array
        PwCleanMesh.cutAlongPolygonSet(cloneElSet, polygonSet);
        PwModel.dual(cloneElSet);
        PiVector stripVector[] = new PiVector[2*numPoly+1];
        pe = startElement;
        stripVector[0] = findInnerPolygon(cloneElSet, pe, -1, endElement, -1);
        if(stripVector[0] == null)
            stripVector[0] = new PiVector(0);
        k=1;
        for(i = 0; i < numPoly; i++) {
            PiVector path0 = findInnerPolygon(cloneElSet, pe, -1 , tearedOffPoly[i].m_data[0], -1);
            PiVector path1 = findInnerPolygon(cloneElSet, tearedOffPoly[i].m_data[1], -1, endElement, -1);
            if(path0 == null || path1 == null)
                path0 = path1 = new PiVector(0);
            int indSize0 = path0.getSize();
            int indSize1 = path1.getSize();
            stripVector[k] = new PiVector(indSize0+indSize1);
            for(j = 0; j < indSize0; j++)
                stripVector[k].m_data[j] = path0.m_data[j];
            for(j = 0; j < indSize1; j++)
                stripVector[k].m_data[j+indSize0] = path1.m_data[j];
            k++;
            // Cross the split edge in the opposite direction.
            path0 = findInnerPolygon(cloneElSet, pe, -1, tearedOffPoly[i].m_data[1], -1);
            path1 = findInnerPolygon(cloneElSet, tearedOffPoly[i].m_data[0], -1, endElement, -1);    
            if(path0 == null || path1 == null)
                path0 = path1 = new PiVector(0);
            indSize0 = path0.getSize();
            indSize1 = path1.getSize();

            stripVector[k] = new PiVector(indSize0+indSize1);
            for(j = 0; j < indSize0; j++)
                stripVector[k].m_data[j] = path0.m_data[j];
            for(j = 0; j < indSize1; j++)
                stripVector[k].m_data[j+indSize0] = path1.m_data[j];
            k++;
        }
        return stripVector;
    }


	/**
	 * The function computes element strips between the first two elements
	 * carrying element tag 1. If only one element is tagged, it is used as start and end.
     * <p>
     * The strips are stored in a polygon set.
     * Each polygon corresponds to a strip.
     * The element set is cut along its loop polygons.
     * <p>
	 * @param elSet the element set.
	 * @return the strips, or null if no element is tagged.
	 */
    public static PgPolygonSet getElementStrips(PgElementSet elSet) {
        int i,j;
		int startElement = -1;		// The element defining the path start.
		int endElement   = -1;			// The element defining the path end.
        int num        = elSet.getNumElements();
        for(i = 0; i < num; i++ ) {
            if(elSet.hasTagElement(i, 1)) {
				if(startElement == -1) {
					startElement = i;
				} else {
					endElement = i;
					break;
				}
			}
        }
		if(endElement == -1)
			endElement   = startElement;
        if(startElement == -1) 
			return null;
		PiVector stripVector[] = getElementStrips(elSet, startElement, endElement);
		PgPolygonSet polygonSet = new PgPolygonSet(((PgGeometry)elSet).getDimOfVertices());
        PiVector neighbours0[] = getStarNeighbourhood(elSet, startElement);
		PgPolygonSet polyOpen = getLoopPolygonSet(elSet, neighbours0);

		// remove dangling trees and join adjacent open polygons to bigger polygons.
        removeTreeEnds(elSet, neighbours0, polyOpen);

        // shorten the loop polygons by inner polygons.
        improveLoopPolygons(elSet, neighbours0, polyOpen);

        int numPoly = polyOpen.getNumPolygons();

        PgElementSet cloneElSet = (PgElementSet)elSet.clone();
        

        PiVector openPolygon;
        PiVector tearedOffPoly[] = new PiVector[numPoly];
        PiVector splitEdges[] = new PiVector[numPoly];
        // For each polygon the middle edge is used as split edge.
        for(i = 0; i < numPoly; i++) {
            openPolygon = polyOpen.getPolygon(i);
            int openPolygonSize = openPolygon.getSize();
            splitEdges[i]= new PiVector(2);
            tearedOffPoly[i] = new PiVector(2);
            splitEdges[i].m_data[0] =  openPolygon.m_data[openPolygonSize/2-1];
            splitEdges[i].m_data[1] =  openPolygon.m_data[openPolygonSize/2];
        }
        boolean[] mark   = new boolean [numPoly];
        boolean[] remove = new boolean [numPoly];
        for(i = 0; i < numPoly; i++) {
            remove[i] = false;
            mark[i]   = false;
        }

        PiVector elements[] = elSet.getElements();
        num        = elSet.getNumElements();
        // find the elements on both sides of each split edge.
        int valNum = numPoly;
        for(i = 0; i < num; i++) {
            int elementSize = elements[i].getSize();
				for(j = 0; j < elementSize; j++) {
                int jj = elements[i].m_data[(j+1)%elementSize];
				int jj2= elements[i].m_data[(j+2)%elementSize];
                // only the split edges need to be marked.
				int ind5 = 0;
                for(int i5 = 0; i5 < numPoly; i5++) {
                    if(mark[i5]) {
                        ind5++;
                        continue;
                    }
                    if( (jj == splitEdges[i5].m_data[0]
                        && jj2 == splitEdges[i5].m_data[1])
                        ||
                        (jj == splitEdges[i5].m_data[1]
                        && jj2 == splitEdges[i5].m_data[0])) {
                        mark[i5] = true;
                        tearedOffPoly[i5].m_data[0] = i;
                        tearedOffPoly[i5].m_data[1] = elSet.getNeighbour(i).m_data[j];
                        // Check whether there is no neighbour
                        if(tearedOffPoly[i5].m_data[1] == -1) { 
                            remove[i5] = true;
                            valNum--;
                        }
                        ind5++;
                    }
                }
                if(ind5 == numPoly) { // all edges marked.
                    break;
                }
            }
            if(j < elementSize) 
                break;
        }
        // remove the polygons whose split edge has no neighbour element.
        if(valNum < numPoly) {
            PiVector tearedOffPoly2[] = new PiVector[valNum];
            j = 0;
            for(i = 0; i < numPoly; i++) {
                if( !remove[i]) {
                    tearedOffPoly2[j] = tearedOffPoly[i];
                    j++;
                }
            }
            tearedOffPoly = tearedOffPoly2;
            for(i = numPoly; i > 0; i--) { 
                if(remove[i-1])
                    polyOpen.removePolygon(i-1);
            }
            numPoly = valNum;
        }
        PwCleanMesh.cutAlongPolygonSet(cloneElSet, polyOpen);
        PwModel.dual(cloneElSet);
        PwCleanMesh.cutAlongPolygonSet(elSet, polyOpen);
		((PgPointSet)polygonSet).setNumVertices(((PgPointSet)cloneElSet).getNumVertices());
		((PgPointSet)polygonSet).setVertices(((PgPointSet)cloneElSet).getVertices());
		polygonSet.setNumPolygons(stripVector.length);
		polygonSet.setPolygons(stripVector);
		polygonSet.removeUnusedVertices();
        return polygonSet;
	}


	/**
	 * The function builds the boundary polygons of an element set
	 * from its star neighbourhood.
	 * @param elSet the element set.
	 */
	public static void makeBndPolygonLoop(PgElementSet elSet) {
        PiVector neighbour[] = getStarNeighbourhood(elSet);
        elSet.setNeighbours(neighbour);
		getBoundaryLoop (elSet);			// get a boundary loop
		joinBndLoopPolygons (elSet);	// join boundary edges to boundary curves
	}


	/**
	 * The function builds the boundary polygons of an element set
	 * from its star neighbourhood.
	 * Boundary curves running back along the same edges are removed.
	 * @param elSet the element set.
	 */
	public static void makeBndPolygonLoopWithoutEnds(PgElementSet elSet) {
        PiVector neighbour[] = getStarNeighbourhood(elSet);
        elSet.setNeighbours(neighbour);
		getBoundaryLoop (elSet);			// get a boundary loop
		removeBoundaryLoopEnds (elSet);	// remove ends of a boundary curve
		joinBndLoopPolygons (elSet);	// join boundary edges to boundary curves
	}
	
	/**
	 * Helper function for getting class by name.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	

	/** Cached class object of this workshop. */
	static Class pwTopologyClass;
	
}
