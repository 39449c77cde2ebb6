/*
 * Flattens a polygon mesh into the z = 0 plane by growing trees of faces across shared edges.
 * computeUnfolding drains a priority queue of elements. An element without a parent is rotated
 * flat and starts a new patch. An element with a parent is laid out in 2D beside its already
 * placed parent, hinged on their common edge, and is kept only if its edges cross none of the
 * patch's recorded edges. Placed elements offer their neighbours to the queue with per-edge costs
 * chosen by m_weight, and rejected ones are requeued to become later roots; m_geom is rewritten in
 * place, while m_geomSave supplies the original connectivity.
 */
package jvx.geom;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuReflect;
import jvx.project.PjWorkshop;
import jvx.util.PuPriorityQueue;

/**
 * Keeps the mesh being unfolded, its reference copy and the per-element tree arrays that
 * computeUnfolding reads and fills.
 */
public class PwUnfold 
	extends 			PjWorkshop
	implements 			PsTimeListenerIf, Runnable{

// Parameters:

	// Geometry to process.
	protected PgElementSet 	m_geom;
	/**
	 * Reference mesh that computeUnfolding only queries, for neighbours, opposite-vertex indices
	 * and original vertex indices; these stay meaningful while the elements of m_geom are relinked
	 * to new vertices.
	 */
	protected PgElementSet 	m_geomSave;

	// Dual dataStructure
	protected int[]			m_linTree;
	/**
	 * For each element, the slot in its neighbour list that points to the tree parent it is hinged
	 * to, or -1 for a root; that slot also names the shared edge, between local vertices slot+1
	 * and slot+2. m_linTree receives elements in the order they are placed, and both arrays need
	 * one entry per element.
	 */
	protected int[]			m_linTreeParent;
	
	// keeps the flag that actual geometry is unfold.
	protected boolean		m_isUnfold;
	/**
	 * Index 1 receives the diagonal length of the unfolded mesh's bounding box at the end of
	 * computeUnfolding.
	 */
	protected double[]		m_diamBB;
	
	// cost model for unfolding
	protected int 			m_weight;
	
	// selected polygons ( only important when cost model is selected by polygons)
	protected boolean[] m_polygonIsSelected;
	
	// Auxiliary variables
	private boolean noOverlaps = false;
	
	/**
	 * Preconditions: m_linTree, m_linTreeParent and m_diamBB must be allocated, and the first
	 * element taken from the queue must have parent -1, since it starts the first patch; all keys
	 * start at Double.MAX_VALUE, so the order is set only by costs that placed elements offer to
	 * their neighbours.
	 */
	private void computeUnfolding(){
		// Without m_geom nothing runs; m_geomSave is not checked here and must also be set.
		if (m_geom == null) {
			PsDebug.warning("Missing Geometry. Set Geometry first.");
			return;
		}
		double shrink = 1.0;

		// Connectivity is read from the saved mesh because the elements of m_geom get new vertex
		// indices as pieces are glued together.
		PgElementSet geom = m_geomSave;
		
        // Generate Neighbour Information
		PiVector[] neighbour = geom.getNeighbours();

		// Use EdgeWeights of surface for the cost-values
		PiVector[] elements = m_geom.getElements();
		// cost[i][j] is the cost of crossing from element i to the neighbour in its slot j; lower
		// costs leave the queue first and so decide which edges become folds.
		int size = m_geom.getNumElements();
		double[][] cost = new double[size][];
		int csize;
		// Mode 1: cost is the distance between element indices, e.g. elements 4 and 7 give 3, so
		// elements with close indices are joined first.
		if (m_weight == 1) {
			for (int i = 0; i < size; i++) {
				csize = elements[i].getSize();
				cost[i] = new double[csize];
				for (int j = 0; j < csize; j++)
					cost[i][j] = Math.abs(i - (neighbour[i]).m_data[j]);
			}
		} else if (m_weight == 2) {
			// Mode 2: m_polygonIsSelected is read with a running count over all element corners in
			// element order, so it needs at least the sum of all element sizes. Selected slots
			// cost 0 and the others are infinite, which never beats the initial key
			// Double.MAX_VALUE in the queue update below.
			int counter = 0;
			for (int i = 0; i < size; i++) {
				csize = elements[i].getSize();
				cost[i] = new double[csize];
				for (int j = 0; j < csize; j++) {
					if (m_polygonIsSelected[counter]) {
						cost[i][j] = 0;
					} else {
						cost[i][j] = Double.POSITIVE_INFINITY;
					}
					counter++;
				}
			}
		} else
			for (int i = 0; i < size; i++) {
				// Default mode: negated edge length, so longer shared edges are taken first;
				// lengths 2 and 3 give keys -2 and -3, and -3 leaves the queue before -2.
				csize = elements[i].getSize();
				cost[i] = new double[csize];
				for (int j = 0; j < csize; j++)
					cost[i][j] = -m_geom.getEdgeLength(i, j);
			}

		// Shrink Model towards barycentres
		PwModel.shrink(m_geom, shrink);
		// From here on these vertex objects are overwritten in place with the unfolded positions.
		PdVector[] vertices = ((PgPointSet) m_geom).getVertices();

		// Initialize Priority-Queue with Number of Elements and maximal costs.
		PuPriorityQueue queue = new PuPriorityQueue(size, Double.MAX_VALUE);

		// Initialize auxiliaryArrays
		int lastElem = -1;
		int lastIndex = -1;
		PdVector elemNorm = new PdVector(3);
		PdMatrix rotMat = new PdMatrix(4);
		PdMatrix rotationAffine;
		PdVector unitZ = new PdVector(0, 0, 1); // NormalUnit

		PdVector norm = new PdVector(3);
		PdVector initVec = new PdVector(3);
		PdVector diffVec = new PdVector(3);
		PdVector solEdgeVec = new PdVector(3);
		PdVector diffNeg = new PdVector(3);
		PdVector tempVector;
		double angle;

		// Invariants for Solution:
		// linearSolutiontree
		int linTreePos = 0;
		// Box
		PdVector[] coords = new PdVector[2];
		// Per vertex of the current element, its local coordinates along the hinge (index 0) and
		// across it (index 1); they are resized to each element's size.
		coords[0] = new PdVector(3);
		coords[1] = new PdVector(3);
		// Edges of the solution with their bounding boxes
		double[][] solEdges = new double[m_geom.getNumEdges()][4];
		
		// Each solution edge is kept as a box [minX, maxX, minY, maxY] plus solInv: true when the
		// segment runs from (minX, minY) to (maxX, maxY), false when it runs from (minX, maxY) to
		// (maxX, minY). The intersection test rebuilds the segment from these five values.
		boolean[] solInv = new boolean[solEdges.length];
		// Owner of each solution edge: the element index and the neighbour slot facing that edge.
		// For the edge from vertex k to k+1 of an n-gon this is (k-1+n)%n, and it is what lets the
		// parent's hinge entry be recognised.
		int[][] solEdgesSrc = new int[solEdges.length][2];
		int solEdgesCount = 0;
		int solEdgeStart, solEdgeEnd;
		double[] startPoint = new double[2];
		// 2D positions of the current element's vertices after placement; the array is reused and
		// reallocated only when the element size differs.
		double[][] solVec = new double[3][2];
		// Box of the placed element in the same [minX, maxX, minY, maxY] layout as the solution
		// edges.
		double[] boundingBox = new double[4];
		boolean overl;
	
		// auxiliary variables for shared edge:
		int sharedSolEdgePos = -1;

		// Tolerance
		double epsilon = 1e-10 * 100.0;
		double cwEdge = -1;
		double ccwEdge = -1;

		// Compute Elem
		int currElem;
		// extractMin returns -1 once the queue is empty; a rejected element is put back and comes
		// out again as a root, so every element is eventually placed.
		while ((currElem = queue.extractMin()) != -1) {
			int currElemSize = elements[currElem].getSize();
			// No parent: this element starts a new patch, so it is rotated flat on its own instead
			// of being attached to a neighbour.
			if (m_linTreeParent[currElem] == -1) {
				// Initialisation
				// Compute Normall of Heap-Element
				normalOfElement(currElem, elemNorm);
				// Rotate Element:
				angle = PdVector.angle(elemNorm, unitZ);
				// The rotation axis is normal × z; when it is nearly zero the normal is already
				// parallel to z and no rotation is built.
				tempVector = new PdVector(3);
				tempVector.cross(elemNorm, unitZ);
				if (tempVector.sqrLength() < 1e-10) {
					rotationAffine = null;
				} else {
					// The angle is multiplied by π/180, so PdVector.angle is taken as degrees.
					rotationAffine = PuReflect.rotateLine(
							vertices[elements[currElem].m_data[0]], tempVector,
							angle * Math.PI / 180.0);
				}
				// Already parallel to z or nearly so: the element is flattened by dropping the z
				// coordinates only.
				if (Math.abs(angle) < 1e-10 || rotationAffine == null) {
					for (int i = 0; i < currElemSize; i++)
						vertices[elements[currElem].m_data[i]].m_data[2] = 0;
				} else {
					tempVector = new PdVector(3);
					tempVector.cross(elemNorm, unitZ);
					if (tempVector.sqrLength() < 1e-10) {
						rotationAffine = null;
					} else {
						rotationAffine = PuReflect.rotateLine(
								vertices[elements[currElem].m_data[0]],
								tempVector, angle * Math.PI / 180.0);
					}
					// The rotation about a line through vertex 0 keeps that vertex where it is, so
					// lowering the translation's z by that vertex's height brings the whole
					// element into z = 0.
					rotationAffine.m_data[2][3] -= vertices[elements[currElem].m_data[0]]
							.m_data[2];
					// The product reads from a fresh copy of each vertex while the result is
					// written into the vertex itself.
					for (int i = 0; i < currElemSize; i++) {
						tempVector = new PdVector(3);
						tempVector.copy(vertices[elements[currElem].m_data[i]]);
						vertices[elements[currElem].m_data[i]].leftMultAffin(
								rotationAffine, tempVector, true);
					}
				}

				// Create BoundingBoxes
				for (int bbCount = 0; bbCount < currElemSize - 1; bbCount++) {
					// The edge from vertex k to k+1 is owned by slot (k-1+n)%n; in a triangle,
					// edge 0→1 gets slot 2.
					solEdgesSrc[bbCount][0] = currElem;
					solEdgesSrc[bbCount][1] = (bbCount - 1 + currElemSize)
							% currElemSize;
					// solInv is true when both coordinates rise along the edge or both fall, and
					// false when one rises while the other falls.
					if (vertices[elements[currElem].m_data[bbCount]].m_data[0] < vertices[elements[currElem].m_data[bbCount + 1]].m_data[0]) {
						solEdges[bbCount][0] = vertices[elements[currElem].m_data[bbCount]].m_data[0];
						solEdges[bbCount][1] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[0];
						if (vertices[elements[currElem].m_data[bbCount]].m_data[1] < vertices[elements[currElem].m_data[bbCount + 1]].m_data[1]) {
							// vertex ----> vertex+1 entspricht der Right-Hand-Rule
							solEdges[bbCount][2] = vertices[elements[currElem].m_data[bbCount]].m_data[1];
							solEdges[bbCount][3] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[1];
							solInv[bbCount] = true;
						} else {
							solEdges[bbCount][2] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[1];
							solEdges[bbCount][3] = vertices[elements[currElem].m_data[bbCount]].m_data[1];
							solInv[bbCount] = false;
						}
					} else {
						solEdges[bbCount][0] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[0];
						solEdges[bbCount][1] = vertices[elements[currElem].m_data[bbCount]].m_data[0];
						if (vertices[elements[currElem].m_data[bbCount]].m_data[1] < vertices[elements[currElem].m_data[bbCount + 1]].m_data[1]) {
							// vertex ----> vertex+1 entspricht der Right-Hand-Rule
							solEdges[bbCount][2] = vertices[elements[currElem].m_data[bbCount]].m_data[1];
							solEdges[bbCount][3] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[1];
							solInv[bbCount] = false;
						} else {
							solEdges[bbCount][2] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[1];
							solEdges[bbCount][3] = vertices[elements[currElem].m_data[bbCount]].m_data[1];
							solInv[bbCount] = true;
						}
					}
				}
				// Closing edge from vertex n-1 back to vertex 0, owned by slot n-2.
				solEdgesSrc[currElemSize - 1][0] = currElem;
				solEdgesSrc[currElemSize - 1][1] = currElemSize - 2;
				if (vertices[elements[currElem].m_data[currElemSize - 1]].m_data[0] < vertices[elements[currElem].m_data[0]].m_data[0]) {
					solEdges[currElemSize - 1][0] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[0];
					solEdges[currElemSize - 1][1] = vertices[elements[currElem].m_data[0]].m_data[0];
					if (vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1] < vertices[elements[currElem].m_data[0]].m_data[1]) {
						// vertex ----> vertex+1 entspricht der Right-Hand-Rule
						solEdges[currElemSize - 1][2] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1];
						solEdges[currElemSize - 1][3] = vertices[elements[currElem].m_data[0]].m_data[1];
						solInv[currElemSize - 1] = true;
					} else {
						solEdges[currElemSize - 1][2] = vertices[elements[currElem].m_data[0]].m_data[1];
						solEdges[currElemSize - 1][3] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1];
						solInv[currElemSize - 1] = false;
					}
				} else {
					solEdges[currElemSize - 1][0] = vertices[elements[currElem].m_data[0]].m_data[0];
					solEdges[currElemSize - 1][1] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[0];
					if (vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1] < vertices[elements[currElem].m_data[0]].m_data[1]) {
						solEdges[currElemSize - 1][2] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1];
						solEdges[currElemSize - 1][3] = vertices[elements[currElem].m_data[0]].m_data[1];
						solInv[currElemSize - 1] = false;
					} else {
						solEdges[currElemSize - 1][2] = vertices[elements[currElem].m_data[0]].m_data[1];
						solEdges[currElemSize - 1][3] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1];
						solInv[currElemSize - 1] = true;
					}
				}
				// Restarting the count discards the previous patch's edges, so later elements are
				// tested only against the edges of their own patch.
				solEdgesCount = currElemSize;

		
			// Solution is initialized
			m_linTree[linTreePos] = currElem;
			linTreePos++;
		} else {
			// if (Parent is solution) begin
			// Put Element currElem in Plane in dependance of Element
			// lastElem:

			// Create 2D-Base of the Plane
			// Local Coord:
			// PlaneBase e1=(x1-x0, y1-y0, z1-z0);
			// PlaneBase path : x0(x1,y1,z1)--->x0+1(x2,y2,z2)
			// PlaneVec1 : x0+2-x0+1 PlaneVec2: x0-x0+1
			// 1. e1 = VecPlane1 / |VecPlane1|
			// 2. e2 = VecPlane2 - (e1*VecPlane2) * e1
			// 3. e2 = e2/|e2|
			// 4. Local Coord for VecPlane1,2 x0'={VecPlane1*e1, VecPlane1*e2}
			// and x0'+1 =(0,0)
			// 5. Points in Local2 (x0'+1+a(VecPlane1*e1), x0'+1+2(VecPlane1*e2)

			// solution
			// LocalCoord LcoordSol = x0'+1;

			// The global Coord for a point x0'+1+a(VecPlane1*e1),
			// x0'+1+2(VecPlane1*e2)

			solEdgeVec.sub(vertices[elements[currElem].m_data[(m_linTreeParent[currElem] + 2)
			% currElemSize]], vertices[elements[currElem].m_data[(m_linTreeParent[currElem] + 1)
			% currElemSize]]);
			// With p = m_linTreeParent[currElem], the hinge runs from local vertex p+1 to p+2, and
			// solEdgeVec is its unit direction in 3D.
			solEdgeVec.normalize();

			// diffVec starts as the vector to vertex p and has its hinge component removed, then
			// is normalised. This gives a unit in-plane vector perpendicular to the hinge, on
			// which vertex p has a positive coordinate.
			diffVec.sub(vertices[elements[currElem].m_data[m_linTreeParent[currElem]]], vertices[elements[currElem].m_data[(m_linTreeParent[currElem] + 1)
			% currElemSize]]);
			tempVector = new PdVector(3);
			tempVector.multScalar(solEdgeVec, PdVector.dot(solEdgeVec, diffVec));
			diffVec.sub(tempVector);
			diffVec.normalize();
			// Transform vertices into solution LocalCoords
			coords[0].setSize(currElemSize);
			coords[1].setSize(currElemSize);
			// Local frame with vertex p+1 as origin. For example, a triangle with hinge length 2
			// and apex height 1 gives (0,0), (2,0) and (a,1) for vertices p+1, p+2 and p.
			PdVector basePoint = vertices[elements[currElem].m_data[(m_linTreeParent[currElem] + 1)
			% currElemSize]];
			for (int atCount = 0; atCount < currElemSize; atCount++) {
				tempVector.sub(vertices[elements[currElem].m_data[atCount]], basePoint);
				coords[0].setEntry(atCount, PdVector.dot(solEdgeVec, tempVector));
				tempVector.sub(vertices[elements[currElem].m_data[atCount]], basePoint);
				coords[1].setEntry(atCount, PdVector.dot(diffVec, tempVector));
			}
			
			// Compute startVertex of the Solution

			// move solution into the plane
			// find direction of the plane by lastElem a
			lastElem = neighbour[currElem].m_data[m_linTreeParent[currElem]];
			// find edge of lastElem, which is neighbored to elem
			int currElemSize2 = elements[lastElem].getSize();
			// find entrance-corner at lastElem
			lastIndex = geom.getOppVertexLocInd(currElem,
					m_linTreeParent[currElem]);
			// lastElem is the parent across slot p, and lastIndex is its vertex opposite the
			// shared edge, which therefore runs between the parent's lastIndex+1 and lastIndex+2.
			// cWInv records whether the child's p+1 is the parent's lastIndex+1 (false) or
			// lastIndex+2 (true), compared on the original indices in m_geomSave.
			boolean cWInv = true;
			if (m_geomSave.getElement(currElem).m_data[(m_linTreeParent[currElem] + 1)
			% currElemSize] == m_geomSave.getElement(lastElem).m_data[(lastIndex + 1)
			% currElemSize2]) {
				cWInv=false;
				
				// initVec is the placed 2D hinge direction from the parent's copy of the child's
				// vertex p+1 to its copy of p+2, and diffVec is initVec turned 90 degrees in the
				// plane.
				initVec.sub(vertices[elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2]], vertices[elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2]]);
				initVec.normalize();
				diffVec.m_data[0] = -initVec.m_data[1];
				diffVec.m_data[1] = initVec.m_data[0];
				diffVec.m_data[2] = 0;
				// diffNeg points from the hinge start to the parent's opposite vertex; if diffVec
				// leans that way it is flipped, so the child unfolds on the far side of the hinge
				// instead of covering its parent.
				diffNeg.sub(vertices[elements[lastElem].m_data[lastIndex]],
						vertices[elements[lastElem].m_data[(lastIndex + 1)
						                                                   % currElemSize2]]);
				if (PdVector.dot(diffVec, diffNeg) > 0)
					diffVec.multScalar(-1);

				// Placed position of the parent vertex that matches the child's vertex p+1.
				startPoint[0] = vertices[elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2]].m_data[0];
				startPoint[1] = vertices[elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2]].m_data[1];
			} else {
				
				// Same construction with the parent's edge traversed the other way, so initVec
				// again runs from the vertex matching p+1 to the one matching p+2.
				initVec.sub(vertices[elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2]], vertices[elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2]]);
				initVec.normalize();
				diffVec.m_data[0] = -initVec.m_data[1];
				diffVec.m_data[1] = initVec.m_data[0];
				diffVec.m_data[2] = 0;
				diffNeg.sub(vertices[elements[lastElem].m_data[lastIndex]],
						vertices[elements[lastElem].m_data[(lastIndex + 2)
						                                                   % currElemSize2]]);
				if (PdVector.dot(diffVec, diffNeg) > 0)
					diffVec.multScalar(-1);

				startPoint[0] = vertices[elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2]].m_data[0];
				startPoint[1] = vertices[elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2]].m_data[1];
			}
			// Now the diffVec as defined for rotation automat.
			if (solVec.length != currElemSize) {
				solVec = new double[currElemSize][2];
			}
			// Maps local coordinates into the plane as startPoint + coords[0]*initVec +
			// coords[1]*diffVec. In the triangle example, p+2 lands at startPoint + 2*initVec and
			// p lands at startPoint + a*initVec + diffVec.
			for (int atCount = 0; atCount < currElemSize; atCount++) {
				solVec[atCount][0] = startPoint[0]
						+ coords[0].m_data[atCount]
								* initVec.m_data[0]
										+ coords[1].m_data[atCount]
												* diffVec.m_data[0];
				solVec[atCount][1] = startPoint[1]
						+ coords[0].m_data[atCount]
								* initVec.m_data[1]
										+ coords[1].m_data[atCount]
												* diffVec.m_data[1];
			}

			// find bounding of element
			boundingBox[0] = solVec[0][0];
			boundingBox[1] = solVec[0][0];
			boundingBox[2] = solVec[0][1];
			boundingBox[3] = solVec[0][1];
			// The box lets the loop below skip solution edges that cannot meet the element.
			for (int atCount = 1; atCount < currElemSize; atCount++) {
				boundingBox[0] = Math.min(boundingBox[0],
						solVec[atCount][0]);
				boundingBox[1] = Math.max(boundingBox[1],
						solVec[atCount][0]);
				boundingBox[2] = Math.min(boundingBox[2],
						solVec[atCount][1]);
				boundingBox[3] = Math.max(boundingBox[3],
						solVec[atCount][1]);
			}

			// now it is possible to check all bounding boxes
			// so we will not add bounding box of incident vertices

			// Run
			solEdgeStart = (m_linTreeParent[currElem] + 1) % currElemSize;
			solEdgeEnd = (m_linTreeParent[currElem] + 2) % currElemSize;
			overl = false;
			lastElem = m_geomSave.getNeighbour(currElem)
					.m_data[m_linTreeParent[currElem]];
			lastIndex = m_geomSave.getOppVertexLocInd(currElem,
					m_linTreeParent[currElem]);
			// Tests every recorded edge of the current patch whose box meets the element's box,
			// and stops at the first overlap.
			for (int atCount = 0;
			atCount < solEdgesCount && overl == false;
			atCount++) {
				// BeforeBound
				if (solEdges[atCount][0] > boundingBox[1])
					continue;
				// AfterBound
				if (solEdges[atCount][1] < boundingBox[0])
					continue;
				// AboveBound
				if (solEdges[atCount][2] > boundingBox[3])
					continue;
				// LowerBound
				if (solEdges[atCount][3] < boundingBox[2])
					continue;
				// Check if it is a sharedge
				if (solEdgesSrc[atCount][0] == lastElem
						&& solEdgesSrc[atCount][1] == lastIndex) {
					// The parent's entry for the hinge always touches the new element, so it is
					// left out of the test and its position is kept for reuse when the element's
					// edges are recorded.
					sharedSolEdgePos = atCount;
					// Should not perform an intersecton test here
					continue;
				}
				// Intersection Test
				double ax, ay, bx, by, cx, cy, dx, dy, r, s;
				// Normalized:
				if (solInv[atCount]) {
					// Rebuilds the existing segment as c + s*d from its box and flag; d always has
					// dx >= 0.
					cx = solEdges[atCount][0];
					cy = solEdges[atCount][2];
					dx = solEdges[atCount][1] - cx;
					dy = solEdges[atCount][3] - cy;
				} else {
					cx = solEdges[atCount][0];
					cy = solEdges[atCount][3];
					dx = solEdges[atCount][1] - cx;
					dy = solEdges[atCount][2] - cy;
				}
				// New edges start at vertex p+2 and go round to vertex p+1, which covers every
				// edge of the element except the hinge; each is written as a + r*b.
				for (int btCount = (m_linTreeParent[currElem] + 2)
				% currElemSize;
				btCount != (m_linTreeParent[currElem] + 1)
				% currElemSize;
				btCount = (btCount + 1) % currElemSize) {
					ax = solVec[btCount][0];
					ay = solVec[btCount][1];
					// by*dx - bx*dy is the cross product of the two directions; near zero means
					// parallel or collinear edges, which this test never counts as crossing.
					bx = solVec[(btCount + 1) % currElemSize][0]
							- ax;
							by = solVec[(btCount + 1) % currElemSize][1]
									- ay;
									// Nenner !!!
									if (Math.abs(by * dx - bx * dy) <= epsilon)
										continue;
									// r is the crossing parameter on the new edge and s the one on
									// the existing edge; values outside [0, 1] by more than
									// epsilon mean the segments miss each other.
									r = ((ax - cx) * dy - (ay - cy) * dx)
											/ (by * dx - bx * dy);
									if (r <= -epsilon || r >= 1 + epsilon)
										continue;
									s = ((ay - cy) * bx - (ax - cx) * by)
											/ (bx * dy - by * dx);
									if (s <= -epsilon || s >= 1 + epsilon)
										continue;
									// Intersection Possibility
									// Special cases
									if (r > epsilon && r < 1 - epsilon
											&& s > epsilon && s < 1 - epsilon) {
										// Intersection
										overl = true;
										// When noOverlaps is set, a detected crossing is cleared
										// again and only the inner loop stops, so the element is
										// accepted.
										if (noOverlaps)
											overl = false;
										break;
									}
									// Both parameters at endpoints means the edges only touch at a
									// corner, which is allowed.
									if (((r < epsilon) || (r > 1 - epsilon))
											&& ((s < epsilon) || (s > 1 - epsilon)))
										continue;
									// Contact at the new edge's start: the element overlaps if the
									// edge's other end a+b lies left of the existing edge, i.e. d
									// × (a − c) > 0.
									if (r < epsilon) {
										ax += bx;
										ay += by;
										if ((dx * (ay - cy) - dy * (ax - cx)) > 0) {
											overl = true;
											if (noOverlaps)
												overl = false;
											break;
										}
									} else if (r > 1 - epsilon) {
										// Contact at the new edge's end: the same side test is
										// applied to its start a.
										if ((dx * (ay - cy) - dy * (ax - cx)) > 0) {
											overl = true;
											if (noOverlaps)
												overl = false;
											break;
										}
									} else if (s < epsilon) {
										// The existing edge's start lies on the new edge: overlap
										// if its end c+d lies left of the new edge.
										if ((bx * (cy + dy - ay) - by * (cx + dx - ax)) > 0) {
											overl = true;
											if (noOverlaps)
												overl = false;
											break;
										}
									} else if (s > 1 - epsilon) {
										// The existing edge's end lies on the new edge: the same
										// test is applied to its start c.
										if ((bx * (cy - ay) - by * (cx - ax)) > 0) {
											overl = true;
											if (noOverlaps)
												overl = false;
											break;
										}
									}
				}
			}

			// if there is a intersection
			if (overl) {
				// Rejected: requeued with key +infinity, above every finite key including
				// Double.MAX_VALUE, and with its parent cleared, so it comes out later as the root
				// of a new patch.
				queue.enqueue(currElem, Double.POSITIVE_INFINITY);
				m_linTreeParent[currElem] = -1;
				currElem = 0; // Continue
				continue;
			}
			
			// In mode 2, a child whose own cost for the hinge slot is infinite (an unselected
			// corner) is rejected in the same way.
			if (m_weight == 2
					&& m_linTreeParent[currElem] != -1
					&& cost[currElem][m_linTreeParent[currElem]] == Double.POSITIVE_INFINITY) {
				
				queue.enqueue(currElem, Double.POSITIVE_INFINITY);
				m_linTreeParent[currElem] = -1;
				continue; // Continue
			}			
			// Now the points are valid points for the solution
			// Transform points and add solution :

			// Search for cwIndex
			if (cWInv) {
				// Glues along the hinge: the child's hinge corners are pointed at the parent's
				// vertex indices in matching order, so the two share those vertices. The child's
				// former hinge vertices become unused and are dropped by removeUnusedVertices at
				// the end.
				elements[currElem].m_data[(m_linTreeParent[currElem] + 1) % currElemSize] = elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2];
				elements[currElem].m_data[(m_linTreeParent[currElem] + 2) % currElemSize] = elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2];
			} else {
				elements[currElem].m_data[(m_linTreeParent[currElem] + 1) % currElemSize] = elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2];
				elements[currElem].m_data[(m_linTreeParent[currElem] + 2) % currElemSize] = elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2];
			}

			// Writes the 2D positions into the vertices, including the shared hinge vertices,
			// which receive the child's computed copies of positions the parent already had.
			for (int i = 0; i < currElemSize; i++) {
				vertices[elements[currElem].m_data[i]].m_data[0] = solVec[i][0];
				vertices[elements[currElem].m_data[i]].m_data[1] = solVec[i][1];
				vertices[elements[currElem].m_data[i]].m_data[2] = 0;
			}

			// This elem have valid points -> Put to solution-heap
			m_linTree[linTreePos] = currElem;
			linTreePos++;

			// add solEdges
			// Create BoundingBoxes
			int bbCount;
			// Records the element's edges 0→1 through (n-2)→(n-1) as new solution edges, in the
			// same box-and-flag form and slot numbering as for a root.
			for (bbCount = 0; bbCount < currElemSize - 1; bbCount++) {
				solEdgesSrc[solEdgesCount][0] = currElem;
				solEdgesSrc[solEdgesCount][1] = (bbCount - 1 + currElemSize)
				% currElemSize;
				if (solVec[bbCount][0] < solVec[bbCount + 1][0]) {
					solEdges[solEdgesCount][0] = solVec[bbCount][0];
					solEdges[solEdgesCount][1] = solVec[bbCount + 1][0];
					if (solVec[bbCount][1] < solVec[bbCount + 1][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[solEdgesCount][2] = solVec[bbCount][1];
						solEdges[solEdgesCount][3] = solVec[bbCount + 1][1];
						solInv[solEdgesCount] = true;
					} else {
						solEdges[solEdgesCount][2] = solVec[bbCount + 1][1];
						solEdges[solEdgesCount][3] = solVec[bbCount][1];
						solInv[solEdgesCount] = false;
					}
				} else {
					solEdges[solEdgesCount][0] = solVec[bbCount + 1][0];
					solEdges[solEdgesCount][1] = solVec[bbCount][0];
					if (solVec[bbCount][1] < solVec[bbCount + 1][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[solEdgesCount][2] = solVec[bbCount][1];
						solEdges[solEdgesCount][3] = solVec[bbCount + 1][1];
						solInv[solEdgesCount] = false;
					} else {
						solEdges[solEdgesCount][2] = solVec[bbCount + 1][1];
						solEdges[solEdgesCount][3] = solVec[bbCount][1];
						solInv[solEdgesCount] = true;
					}
				}
				solEdgesCount++;
			}

			// SharedSolEdge Singification
			if (sharedSolEdgePos >= 0) {
				solEdgesSrc[sharedSolEdgePos][0] = currElem;
				solEdgesSrc[sharedSolEdgePos][1] = currElemSize - 2;
				if (solVec[currElemSize - 1][0] < solVec[0][0]) {
					solEdges[sharedSolEdgePos][0] = solVec[currElemSize - 1][0];
					solEdges[sharedSolEdgePos][1] = solVec[0][0];
					if (solVec[currElemSize - 1][1] < solVec[0][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[sharedSolEdgePos][2] = solVec[currElemSize - 1][1];
						solEdges[sharedSolEdgePos][3] = solVec[0][1];
						solInv[sharedSolEdgePos] = true;
					} else {
						solEdges[sharedSolEdgePos][2] = solVec[0][1];
						solEdges[sharedSolEdgePos][3] = solVec[currElemSize - 1][1];
						solInv[sharedSolEdgePos] = false;
					}
				} else {
					solEdges[sharedSolEdgePos][0] = solVec[0][0];
					solEdges[sharedSolEdgePos][1] = solVec[currElemSize - 1][0];
					if (solVec[bbCount][1] < solVec[0][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[sharedSolEdgePos][2] = solVec[currElemSize - 1][1];
						solEdges[sharedSolEdgePos][3] = solVec[0][1];
						solInv[sharedSolEdgePos] = false;
					} else {
						solEdges[sharedSolEdgePos][2] = solVec[0][1];
						solEdges[sharedSolEdgePos][3] = solVec[currElemSize - 1][1];
						solInv[sharedSolEdgePos] = true;
					}
				}
				// Reset so the next element cannot reuse this position.
				sharedSolEdgePos=-1;
			} else {

				// No hinge entry was found, so the closing edge is appended.
				solEdgesSrc[solEdgesCount][0] = currElem;
				solEdgesSrc[solEdgesCount][1] = currElemSize - 2;
				if (solVec[currElemSize - 1][0] < solVec[0][0]) {
					solEdges[solEdgesCount][0] = solVec[currElemSize - 1][0];
					solEdges[solEdgesCount][1] = solVec[0][0];
					if (solVec[currElemSize - 1][1] < solVec[0][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[solEdgesCount][2] = solVec[currElemSize - 1][1];
						solEdges[solEdgesCount][3] = solVec[0][1];
						solInv[solEdgesCount] = true;
					} else {
						solEdges[solEdgesCount][2] = solVec[0][1];
						solEdges[solEdgesCount][3] = solVec[currElemSize - 1][1];
						solInv[solEdgesCount] = false;
					}
				} else {
					solEdges[solEdgesCount][0] = solVec[0][0];
					solEdges[solEdgesCount][1] = solVec[currElemSize - 1][0];
					if (solVec[bbCount][1] < solVec[0][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[solEdgesCount][2] = solVec[currElemSize - 1][1];
						solEdges[solEdgesCount][3] = solVec[0][1];
						solInv[solEdgesCount] = false;
					} else {
						solEdges[solEdgesCount][2] = solVec[0][1];
						solEdges[solEdgesCount][3] = solVec[currElemSize - 1][1];
						solInv[solEdgesCount] = true;
					}
				}
				solEdgesCount++;
				}
				
				}

				// Create Heap
				// put Elements with neighbours into the queue
				for (int atCount = 0; atCount < currElemSize;atCount++){
					// Offers each neighbour still in the queue; -1 marks a boundary slot. A
					// neighbour takes this element as parent only if the crossing cost beats its
					// current key, so a later, cheaper offer can replace an earlier parent.
					int aPos = neighbour[currElem].m_data[atCount];
					if (aPos==-1)
						continue;
						//look for aPos on Queue
					if(queue.isElement(aPos)){
						if(cost[currElem][atCount]<queue.getKey(aPos)){
								//Search for parent
							for (int btCount=0;btCount<neighbour[aPos].getSize() ;btCount++)
								if (neighbour[aPos].m_data[btCount]==currElem){
									// The parent link is stored as the slot in the neighbour's own
									// list, since later steps index that neighbour's neighbour
									// list and cost row with it.
									m_linTreeParent[aPos]=btCount;
									break;
								}
								//Add parent only to eligible, not to not eligible
							queue.decreaseKey(aPos,cost[currElem][atCount]);
						}
					}
				}
			}

		// Now the Patches are nicely placed to the plane
		m_geom.removeUnusedVertices();
		// The vertex array is fetched again after removeUnusedVertices, so no stale array is held.
		vertices = ((PgPointSet) m_geom).getVertices();
		arrangeParts();
		m_isUnfold = true;
		// Connectivity and normals are rebuilt because the glued elements now share different
		// vertices than before.
		m_geom.makeNeighbour();
		m_geom.makeElementNormals();
		m_geom.makeVertexNormals();
		PdVector[] bounds = ((PgPointSet) m_geom).getBounds();
		// Diagonal of the bounding box of the unfolded mesh.
		m_diamBB[1] = PdVector.dist(bounds[0], bounds[1]);
	}

	
	
	
}
