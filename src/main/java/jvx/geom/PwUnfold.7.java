/*
 * Tests and rearranges pieces of an element set that is unfolded along a spanning tree of its
 * elements, where each piece is a contiguous range of the linear tree array. getSubComponent walks
 * neighbour lists clockwise and counterclockwise, guided by the parent slots in m_linTreeParent,
 * to find the first and last elements of the pieces that meet at a shared edge. doIntersect checks
 * whether two such ranges overlap in the plane, each optionally moved by an affine 2 x 3 matrix
 * applied through transform. moveComponent builds the element-to-position inverse of the linear
 * tree and hands it on together with a transformation. All three read m_geom, m_linTree and
 * m_linTreeParent, which must be filled and consistent with each other before any of them is
 * called.
 */
package jvx.geom;

import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jvx.project.PjWorkshop;

/**
 * Keeps the current geometry together with its spanning tree; m_linTree is indexed by linear
 * position and holds element indices, while m_linTreeParent is indexed by element number.
 */
public class PwUnfold	extends PjWorkshop			
	implements PsTimeListenerIf, Runnable 
{
	/**
	 * Current geometry.
	 */
	protected PgElementSet m_geom;
	
	/**
	 * Element indices of the spanning tree in linear order.
	 */
	protected int[] m_linTree;
	
	/**
	 * Parental array.
	 * -1 if the element is a root of the tree. 
	 * Else parent(elem) = neighbours[elem][ind] with ind = m_linTreeParent[elem]
	 */
	protected int[] m_linTreeParent;
	
	
	
	/**
	 * Test whether components sub1 and sub2 intersect.
	 * @param root1 start of component 1 in linear tree.
	 * @param last1 index of sub-tree end in linear tree.
	 * @param matrix1 transformation matrix of component 1 or null for no transformation.
	 * @param root2 start of component 2 in linear tree.
	 * @param last2 index of sub-tree end in linear tree.
	 * @param matrix2 transformation matrix of component 2 or null for no transformation.
	 */
	protected boolean doIntersect(int root1, int last1, PdMatrix matrix1, int root2, int last2, PdMatrix matrix2) {
		// Tolerance for the parallel test and for deciding whether a crossing parameter lies at an
		// edge end rather than strictly inside the edge.
		double eps = 1.E-12;
		// A neighbour entry of -1 marks a boundary edge; only edges with such an entry are
		// intersected below.
		PiVector[] neighboured = m_geom.getNeighbours();
		PdVector vertices[] = ((PgPointSet) m_geom).getVertices();
		PiVector[] elements = m_geom.getElements();
		
		// initialize identity matrix if null.
		if (matrix1 == null) {
			// Build the identity affine map so the edge loop can call transform unconditionally; a
			// null matrix2 is instead checked at each use.
			matrix1 = new PdMatrix(2, 3);
			matrix1.m_data[0][0] = 1.;
			matrix1.m_data[1][1] = 1.;
			matrix1.m_data[1][0] = 0.;
			matrix1.m_data[0][1] = 0.;
			matrix1.m_data[1][2] = 0.;
			matrix1.m_data[0][2] = 0.;
		}
		double x0 = 0., y0 = 0., x1 = 0., y1 = 0.;
		// compute bounding box of component 2.
		if (matrix2 == null) {
			// compute max and min co-ordinates of component 2.
			x0 = ((PdVector) (vertices[elements[m_linTree[root2]].m_data[0]])).m_data[0];
			y0 = ((PdVector) (vertices[elements[m_linTree[root2]].m_data[0]])).m_data[1];
			// The box starts at the first vertex of the root element so the min/max updates have a
			// real value to compare against; the range root2..last2 is inclusive.
			x1 = x0; y1 = y0;
			int size;
			for (int i = root2; i < last2+1; i++) {
				size = elements[m_linTree[i]].getSize();
				for (int j = 0; j < size; j++) {
					// compute minimum and maximum x and y values. 
					if (vertices[elements[m_linTree[i]].m_data[j]].m_data[0] < x0) x0 = vertices[elements[m_linTree[i]].m_data[j]].m_data[0];
					else if (vertices[elements[m_linTree[i]].m_data[j]].m_data[0] > x1) x1 = vertices[elements[m_linTree[i]].m_data[j]].m_data[0];
					if (vertices[elements[m_linTree[i]].m_data[j]].m_data[1] < y0) y0 = vertices[elements[m_linTree[i]].m_data[j]].m_data[1];
					else if (vertices[elements[m_linTree[i]].m_data[j]].m_data[1] > y1) y1 = vertices[elements[m_linTree[i]].m_data[j]].m_data[1];
				}
			}
		// else compute max/min of the transformed vertices.
		} else {
			// compute max and min co-ordinates of component 2.
			PdVector vec = new PdVector(((PgGeometry) m_geom).getDimOfVertices());
			// The scratch vector vec is overwritten by every transform call, so each coordinate is
			// read right after its own call.
			x0 = ((PdVector) transform(matrix2, vertices[elements[m_linTree[root2]].m_data[0]], vec)).m_data[0];
			y0 = ((PdVector) transform(matrix2, vertices[elements[m_linTree[root2]].m_data[0]], vec)).m_data[1];
			x1 = x0; y1 = y0;
			int size;
			for (int i = root2; i < last2+1; i++) {
				size = elements[m_linTree[i]].getSize();
				for (int j = 0; j < size; j++) {
					// compute minimum and maximum x and y values. 
					if (transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[0] < x0) x0 = transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[0];
					else if (transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[0] > x1) x1 = transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[0];
					if (transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[1] < y0) y0 = transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[1];
					else if (transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[1] > y1) y1 = transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[1];
				}
			}
		}
		
		
		
		// test each boundary edge of component 1 against the bounding box and the boundary edges of component 2.
		PdVector vec = new PdVector(3);
		// denomU, denomT, t and u start as placeholders only; each is recomputed for every edge
		// pair.
		double x = 0., y = 0., xB = 0., yB = 0., xA = 0., yA = 0., xC = 0., yC = 0., denomU = 1.,
			denomT = 1., t = 0., u = 0.;
		for (int i = root1; i < last1 + 1; i++) {
			int n1 = elements[m_linTree[i]].getSize();
			for (int j = 0; j < n1; j++) {
				// Boundary slot j is taken as the edge from local vertex j+1 to vertex j+2, with
				// indices wrapping modulo the element size.
				if (neighboured[m_linTree[i]].m_data[j] == -1) {
					transform(matrix1, vertices[elements[m_linTree[i]].m_data[(j + 1) % n1]], vec);
					xA = vec.m_data[0]; yA = vec.m_data[1];
					transform(matrix1, vertices[elements[m_linTree[i]].m_data[(j + 2) % n1]], vec);
					xB = vec.m_data[0]; yB = vec.m_data[1];
					// do we have any chance to hit the bound box of component 2.
					if (Math.min(xA, xB) > x1 || Math.max(xA, xB) < x0 || Math.min(yA, yB) > y1 || Math.max(yA, yB) < y0)
						continue;
					// From here (xB, yB) is the edge direction rather than its end point, so the
					// end is xA + xB, as used in the bounding tests below.
					xB = xB - xA; yB = yB - yA;
					// orient edge A->B so that vertex j does not lie on its negative side.
					transform(matrix1, vertices[elements[m_linTree[i]].m_data[j]], vec);
					// Cross product of the edge with the vector to vertex j; if it is negative,
					// the end points are swapped so the element lies on the left, and a positive
					// cross product below then means the inner side of this element of component
					// 1.
					if (xB * (vec.m_data[1] - yA) - yB * (vec.m_data[0] - xA) < 0) {
						xA += xB; yA += yB; xB = -xB; yB = -yB;
					}
					// test if here exists a hit with the boundaries of comp2.
					// Every boundary edge of component 2 is tested for intersection.
					for (int k = root2; k < last2 + 1; k++) {
						int n2 = elements[m_linTree[k]].getSize();
						for (int l = 0; l < n2; l++) {
							if (neighboured[m_linTree[k]].m_data[l] == -1) {
								// test if boundary of component 2 has any chance to be hit by 
								// boundary of component 1.
								if (matrix2 != null) {
									transform(matrix2, vertices[elements[m_linTree[k]].m_data[(l + 1) % n2]], vec);
									x = vec.m_data[0]; y = vec.m_data[1];
									transform(matrix2, vertices[elements[m_linTree[k]].m_data[(l + 2) % n2]], vec);
									xC = vec.m_data[0]; yC = vec.m_data[1];
									// Strict >= and <= here, unlike the > and < test against the
									// whole box, drop edge pairs whose boxes only touch.
									if (Math.min(x, xC) >= Math.max(xA, xB + xA) ||
										Math.max(x, xC) <= Math.min(xA, xB + xA) ||
										Math.min(y, yC) >= Math.max(yA, yB + yA) ||
										Math.max(y, yC) <= Math.min(yA, yB + yA))
										continue;
									xC = xC - x; yC = yC - y;
									// orient edge so that vertex l does not lie on its negative side.
									transform(matrix2, vertices[elements[m_linTree[k]].m_data[l]], vec);
									if (xC * (vec.m_data[1] - y) - yC * (vec.m_data[0] - x) < 0) {
										x = x + xC; y = y + yC; xC = -xC; yC = -yC;
									}
								} else {
									// Without matrix2 the raw vertex coordinates are used,
									// matching the untransformed bounding box.
									x = vertices[elements[m_linTree[k]].m_data[(l + 1) % n2]].m_data[0];
									y = vertices[elements[m_linTree[k]].m_data[(l + 1) % n2]].m_data[1];
									xC = vertices[elements[m_linTree[k]].m_data[(l + 2) % n2]].m_data[0];
									yC = vertices[elements[m_linTree[k]].m_data[(l + 2) % n2]].m_data[1];
									if (Math.min(x, xC) >= Math.max(xA, xB + xA) ||
										Math.max(x, xC) <= Math.min(xA, xB + xA) ||
										Math.min(y, yC) >= Math.max(yA, yB + yA) ||
										Math.max(y, yC) <= Math.min(yA, yB + yA))
										continue;
									xC = xC - x; yC = yC - y;
									// orient edge so that vertex l does not lie on its negative side.
									vec.copy(vertices[elements[m_linTree[k]].m_data[l]]);
									if (xC * (vec.m_data[1] - y) - yC * (vec.m_data[0] - x) < 0) {
										x = x + xC; y = y + yC; xC = -xC; yC = -yC;
									}
								}
								// now intersect edge (xA, yA)+(xB, yB) with edge (x, y)+(xC, yC) 
								denomU = (yC * xB - xC * yB);
								// Nearly parallel edges with |denomU| <= eps are skipped,
								// collinear overlaps included.
								if (!(denomU > eps || -1.*denomU > eps)) continue;
								t = (((x - xA) * yB - (y - yA) * xB) / denomU);
								if (!(t > -1.*eps && t < 1 + eps)) continue;
								// denomT is the negative of denomU, so it is also non-zero here.
								denomT = (xC * yB - yC * xB);
								u = (((y - yA) * xC - (x - xA) * yC) / denomT);
								if (!(u > -1.*eps && u < 1 + eps)) continue;
								// A crossing strictly inside both edges, outside the eps bands at
								// their ends, always counts as overlap.
								if (t > eps && t < (1 - eps) && u > eps && u < (1 - eps))
									return true;
								// some special cases at the edge ends for which hit may be true.
								if (!(t < eps) && !(t > (1 - eps)) || !(u < eps) && !(u > (1 - eps))) {
									// Reached only when one parameter lies within [eps, 1-eps] and
									// the other sits at an end, so one edge passes through an end
									// point of the other; corner-to-corner contacts fall through
									// without a result. Here the component 2 edge starts on A->B,
									// and it counts as overlap when its far end lies on the inner,
									// positive side of A->B.
									if (t < eps) {
										if ((xB * (y + yC - yA) - yB * (x + xC - xA)) > 0) return true;
									} else if (t > (1 - eps)) {
										// The component 2 edge ends on A->B, so its start point is
										// tested instead.
										if ((xB * (y - yA) - yB * (x - xA)) > 0) return true;
									} else if (u < eps) {
										// Same cases with the roles swapped: an end of edge A->B
										// is tested against the inner side of the component 2
										// edge.
										if ((xC * (yA + yB - y) - yC * (xA + xB - x)) > 0) return true;
									} else if (u > (1 - eps) && (xC * (yA - y) - yC * (xA - x)) > 0)
										return true;
								}
							}
						}
					}
				}
			}
		}
		// Also reached when every boundary edge of component 1 misses the bounding box of
		// component 2.
		return false;
	}

	/**
	 * Apply the affine 2 x 3 matrix to the first two coordinates of vecIn:
	 * vecOut(0..1) = matrix * [vecIn(0); vecIn(1); 1]
	 */
	protected final PdVector transform(PdMatrix matrix, PdVector vecIn, PdVector vecOut) {
		// Only entries 0 and 1 of vecOut are written, and any third coordinate of vecIn is
		// ignored; vecOut is returned so calls can be chained. Example: matrix rows (1, 0, 3) and
		// (0, 1, -2) map (1, 1) to (4, -1).
		vecOut.m_data[0] = matrix.m_data[0][0] * vecIn.m_data[0] + matrix.m_data[0][1] * vecIn.m_data[1] + matrix.m_data[0][2];
		vecOut.m_data[1] = matrix.m_data[1][0] * vecIn.m_data[0] + matrix.m_data[1][1] * vecIn.m_data[1] + matrix.m_data[1][2];
		return vecOut;
	}	

	
	/**
	 * Calculates sub-components at the edge between elemIndx and neighbFromElem.
	 * componentIndx receives four element indices [start, end, 3rdElem, 4thElem];
	 * 3rdElem and 4thElem are -1 if they do not exist.
	 */
	protected void getSubComponent(int elemIndx, int neighbFromElem, int[] componentIndx) {
		// Invalid input only prints a warning and leaves componentIndx unchanged, so the caller
		// still sees whatever the array held before; the array needs at least four entries.
		if (elemIndx < 0 || elemIndx >= m_geom.getNumElements()) {
			PsDebug.warning("Cannot compute component " + elemIndx + " is not an index of an element.");
			return;
		}
		if (neighbFromElem < 0 || neighbFromElem >= m_geom.getNumElements()) {
			PsDebug.warning("Cannot compute subcomponent. " + neighbFromElem + " is not an index of an element.");
			return;
		}
		PiVector[] neighbours = m_geom.getNeighbours();
		int n = neighbours[elemIndx].getSize();
		// Local slot of neighbFromElem in the neighbour list of elemIndx; if it stays -1, the two
		// elements share no edge.
		int oppVertexN = -1; // index of neighbFromElem in elemIndx.
		for (int i = 0; i < n; i++)
			if (neighbours[elemIndx].m_data[i] == neighbFromElem) {
				oppVertexN = i;
				break;
			}
		if (oppVertexN == -1) {
			PsDebug.warning("Cannot compute subcomponent. Elements " + elemIndx + " and " + neighbFromElem + " are not neighbours.");
			return;
		}
		int nextNeighb;
		// m_linTreeParent stores a local slot, so the parent element is looked up through the
		// neighbour list.
		if (m_linTreeParent[elemIndx] != -1 && neighbours[elemIndx].m_data[m_linTreeParent[elemIndx]] == neighbFromElem) {
			// here if neighbFromElem is the tree parent of elemIndx
			componentIndx[0] = elemIndx;
			componentIndx[1] = componentIndx[0];
			nextNeighb = -1;
			// Step clockwise, meaning to decreasing local indices, from the slot just before the
			// parent, stop before returning to the parent slot, and take the first neighbour that
			// is not boundary.
			for (int i = (m_linTreeParent[componentIndx[1]] - 1 + n) % n; i != m_linTreeParent[componentIndx[1]]; i = (i - 1 + n) % n)
				if (neighbours[componentIndx[1]].m_data[i] > -1) {
					nextNeighb = i;
					break;
				}
			// traverse until we have reach end in direction clock wise. 
			while (nextNeighb != -1) {
				// Keep descending into that neighbour; the last element reached, which has no
				// non-boundary neighbour apart from its parent, is the end of the piece hanging
				// below elemIndx.
				componentIndx[1] = neighbours[componentIndx[1]].m_data[nextNeighb];
				int n1 = neighbours[componentIndx[1]].getSize();
				// next element neighbour is clock wise in neighbour list (mind ccw orientation!)
				nextNeighb = -1;
				for (int i = (m_linTreeParent[componentIndx[1]] - 1 + n1) % n1; i != m_linTreeParent[componentIndx[1]] ;i = (i - 1 + n1) % n1)
					if (neighbours[componentIndx[1]].m_data[i] != -1) {
						nextNeighb = i;
						break;
					}
			}
			// no third and fourth element exist.
			componentIndx[2] = -1;
			componentIndx[3] = -1;
			return;
		}
		
		// first element is the root of the tree containing elemIndx.
		componentIndx[0] = elemIndx;
		// Climb the parent links until an element with parent -1, the root of the tree that
		// contains elemIndx.
		while (m_linTreeParent[componentIndx[0]] > -1)
			componentIndx[0] = neighbours[componentIndx[0]].m_data[m_linTreeParent[componentIndx[0]]];
		
		nextNeighb = -1;
		int n1 = neighbours[elemIndx].getSize();
		// oppNextVert is a local index returned by the geometry for the parent slot of
		// neighbFromElem; the clockwise search below starts one slot before it in the list of
		// elemIndx.
		int oppNextVert = m_geom.getOppVertexLocInd(neighbFromElem, m_linTreeParent[neighbFromElem]);
		int n2;
		// find stop index in this face: tree parent or last neighbour.
		if (m_linTreeParent[elemIndx] != -1)
			n2 = m_linTreeParent[elemIndx];
		else n2 = n1 - 1;
		// get first neighbour (clockwise) which is no boundary.
		for (int i = (oppNextVert - 1 + n1) % n1; i != n2; i = (i - 1 + n1) % n1)
			if (neighbours[elemIndx].m_data[i] != -1) {
				nextNeighb = i;
				break;
			}
		
		// traverse until we have reach end in direction clock wise. 
		componentIndx[1] = elemIndx;
		// Same clockwise descent as above, now starting from elemIndx, to find the end element.
		while (nextNeighb != -1) {
			// get next element as actual neighbour.
			componentIndx[1] = neighbours[componentIndx[1]].m_data[nextNeighb];
			n1 = neighbours[componentIndx[1]].getSize();
			// next element neighbour is clock wise in neighbour list (mind ccw orientation!)
			nextNeighb = -1;
			for (int i = (m_linTreeParent[componentIndx[1]] - 1 + n1) % n1; i != m_linTreeParent[componentIndx[1]] ;i = (i - 1 + n1) % n1)
				if (neighbours[componentIndx[1]].m_data[i] != -1) {
					nextNeighb = i;
					break;
				}
		}

		// get third element.
		nextNeighb = -1;
		// find neighbour counter clockwise starting at the vertex opposite of neighbFromElem
		oppNextVert = m_geom.getOppVertexLocInd(neighbFromElem, m_linTreeParent[neighbFromElem]);
		// The third element is searched counterclockwise, meaning increasing local indices; if an
		// element has no usable neighbour before its stop slot, the search moves up to the parent
		// and resumes after the slot of the child it came from.
		componentIndx[2] = elemIndx;
		while (true) {
			n1 = neighbours[componentIndx[2]].getSize();
			// stop at tree parent if there is one, else at first neighbour.
			if (m_linTreeParent[componentIndx[2]] != -1) n2 = m_linTreeParent[componentIndx[2]];
			else n2 = 0;
			// do not take tree parent.
			for (int i = (oppNextVert + 1) % n1; i != n2; i = (i + 1) % n1)
				if (neighbours[componentIndx[2]].m_data[i] != -1) {
					nextNeighb = i;
					break;
				}
			// if neighbour exists take next element.
			if (nextNeighb != -1) {
				componentIndx[2] = neighbours[componentIndx[2]].m_data[nextNeighb];
				break;
			}
			// if there is no parent tree is traversed completely.
			if (m_linTreeParent[componentIndx[2]] == -1) {
				// Reaching the root without a candidate means no further piece exists.
				componentIndx[2] = -1;
				break;
			}
			// no neighbour in this elem: take parent and traverse up the tree.
			oppNextVert = m_geom.getOppVertexLocInd(componentIndx[2], m_linTreeParent[componentIndx[2]]);
			componentIndx[2] = neighbours[componentIndx[2]].m_data[m_linTreeParent[componentIndx[2]]];
		}
			
		if (componentIndx[2] != -1) {
			// search backward in neighbours of componentIndx[0] for first valid neighbour
			componentIndx[3] = componentIndx[0];
			n1 = neighbours[componentIndx[3]].getSize();
			nextNeighb = -1;
			for (int i = n1 - 1; i >= 0; i--)
				if (neighbours[componentIndx[3]].m_data[i] > -1) {
					nextNeighb = i;
					break;
				}
			while (nextNeighb != -1) {
				componentIndx[3] = neighbours[componentIndx[3]].m_data[nextNeighb];
				n1 = neighbours[componentIndx[3]].getSize();
				nextNeighb = -1;
				// get next element in clockwise direction.
				for (int i = (m_linTreeParent[componentIndx[3]] - 1 + n1) % n1; i != m_linTreeParent[componentIndx[3]] ;i = (i - 1 + n1) % n1)
					if (neighbours[componentIndx[3]].m_data[i] != -1) {
						nextNeighb = i;
						break;
					}
			}
		} else { // end of geometry reached: fourth element does not exist.
			componentIndx[3] = -1;
		}
	}
	
	/** 
	 * Move a component by the transformation computed for element elemIndx and its neighbour neighbFromElem.
	 */
	protected void moveComponent(int elemIndx, int neighbFromElem, int startLinInd, int endLinInd) {
		PdMatrix trafo = computeTrafo(elemIndx, neighbFromElem);
		int nSubComp1 = m_geom.getNumElements();
		// invertedTree maps an element index to its position in m_linTree, assuming m_linTree
		// holds every element exactly once. Example: m_linTree = {2, 0, 1} gives invertedTree =
		// {1, 2, 0}.
		int[] invertedTree = new int[nSubComp1];
		// compute inverted tree: position of each element in the linear tree.
		for (int i = 0; i < nSubComp1; i++)
			invertedTree[m_linTree[i]] = i;
		// The overload receives the transformation and the inverse map built here, while
		// startLinInd and endLinInd are passed through unchanged.
		moveComponent(elemIndx, neighbFromElem, startLinInd, endLinInd, trafo, invertedTree);
	}

}
