/*
 * Unfolds a triangulated surface into the plane by cutting neighbour links in the working copy
 * m_geom and keeping the uncut connectivity and positions in m_geomSave. The cut structure is a
 * forest: m_linTree lists triangles with each branch stored contiguously, and m_linTreeParent
 * holds for each triangle the local edge towards its parent. computeTrafo builds a 2x3 affine map,
 * a rotation plus translation and possibly a reflection, that carries a detached piece across a
 * cut edge onto its original neighbour. moveTree and moveComponent use that map to rejoin an edge,
 * re-point the shared vertex indices, re-root the parent chain and move the affected vertices.
 * start, stop and run drive improveUnfolding on a background thread, coordinated through the flags
 * m_bRunning, m_bStopped and m_bStopImproving.
 */
package jvx.geom;

import jv.anim.PsAnimation;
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
 * Workshop to unfold a 3D surface approximated by a triangulation into the
 * plane.
 * 
 * @see jv.anim.PsAnimation
 */
public class PwUnfold extends PjWorkshop implements PsTimeListenerIf, Runnable {
	/**
	 * Geometry to be unfolded.
	 */
	protected PgElementSet m_geom;

	/**
	 * Save copy of the original geometry to display unfolding.
	 */
	protected PgElementSet m_geomSave;

	/**
	 * Describes the linear tree as an array of triangle ids. Each branch
	 * starts with a triangle without parent and is followed by the triangles
	 * hanging from it.
	 */
	protected int[] m_linTree;

	/**
	 * Describes for each triangle its parent position in the linear tree.
	 * m_linTreeParent[i] is the local index of the edge of triangle i which
	 * separates it from its parent triangle, or -1 if triangle i has no
	 * parent.
	 */
	protected int[] m_linTreeParent;

	/**
	 * True if client want stop improving unfolding.
	 */
	protected boolean m_bStopImproving = false;

	/**
	 * Animation which displays the unfolding in time.
	 */
	protected PsAnimation m_anim;

	/**
	 * Flag which is true if thread is running.
	 */
	protected boolean m_bRunning = false;

	/**
	 * Flag which is true if thread has been stopped or has been finished.
	 */
	protected boolean m_bStopped = true;

	/**
	 * Thread to run improvation of unfolding.
	 */
	protected Thread m_thread;

	/**
	 * Reconnect triangle 'elemA' with its original neighbour across edge
	 * 'slotA', cut triangle 'elemB' from its neighbour across edge 'slotB' and
	 * move the subcomponent of 'elemB' with the given transformation.
	 * 
	 * @param elemA
	 *            number of triangle whose 'slotA'th edge is joined again
	 * @param slotA
	 *            edge location index of neigbour edge in triangle 'elemA'
	 * @param elemB
	 *            number of triangle whose 'slotB'th edge is cut
	 * @param slotB
	 *            edge location index of neigbour edge in triangle 'elemB'
	 * @param mat
	 *            transformation applied to the moved vertices
	 * @param ranges
	 *            array of start and end indices of phases used when constructing
	 *            linear tree
	 */
	protected void moveComponent(int elemA, int slotA, int elemB, int slotB,
			PdMatrix mat, int[] ranges) {
		PiVector[] T = m_geom.getElements();
		PdVector[] v = ((PgPointSet) m_geom).getVertices();
		PiVector[] pT = m_geomSave.getNeighbours();
		int[] boundingIndices = new int[4];
		// getSubComponent fills boundingIndices with positions in ranges, and the spans
		// ranges[0..1] and ranges[2..3] of m_linTree are the triangles moved below; -1 in entries
		// 2 or 3 means there is no second span.
		getSubComponent(elemB, pT[elemB].m_data[slotB], boundingIndices);

		int nAdjElemA = pT[elemA].m_data[slotA];
		// Local edge k of a triangle is the one opposite vertex k, so nAdjLocIndA is the slot in
		// nAdjElemA of the edge shared with elemA.
		int nAdjLocIndA = m_geomSave.getOppVertexLocInd(elemA, slotA);
		int adjElemSize = T[nAdjElemA].getSize();

		int nElemSize = T[elemA].getSize();
		// The endpoints of edge slotA sit at slots slotA+1 and slotA+2 modulo the size; for
		// slotA=2 in a triangle these are slots 0 and 1.
		int nCommonVert0 = T[elemA].m_data[(slotA + 1) % nElemSize];
		int nCommonVert1 = T[elemA].m_data[(slotA + 2) % nElemSize];
		int nTmpVert0;
		int nTmpVert1;

		// The comparison runs in the saved geometry, where both triangles index the same vertex,
		// so that nTmpVert0 is paired with the same endpoint as nCommonVert0 even when the two
		// sides use different indices in m_geom.
		if (m_geomSave.getElement(elemA).m_data[(slotA + 1) % nElemSize] == m_geomSave
				.getElement(nAdjElemA).m_data[(nAdjLocIndA + 1) % adjElemSize]) {
			nTmpVert0 = T[nAdjElemA].m_data[(nAdjLocIndA + 1) % adjElemSize];
			nTmpVert1 = T[nAdjElemA].m_data[(nAdjLocIndA + 2) % adjElemSize];
		} else {
			nTmpVert0 = T[nAdjElemA].m_data[(nAdjLocIndA + 2) % adjElemSize];
			nTmpVert1 = T[nAdjElemA].m_data[(nAdjLocIndA + 1) % adjElemSize];
		}

		int nElemBSize = T[elemB].getSize();
		int nNewVert0 = T[elemB].m_data[(slotB + 1) % nElemBSize];
		int nNewVert1 = T[elemB].m_data[(slotB + 2) % nElemBSize];

		// Move components along m_linTree which lie on the same component just
		// left or on to the same component as elemA does.
		for (int i = ranges[boundingIndices[0]]; i <= ranges[boundingIndices[1]]; i++) {
			int elem = m_linTree[i];
			int size = T[elem].getSize();
			for (int j = 0; j < size; j++) {
				if (T[elem].m_data[j] == nCommonVert0)
					T[elem].m_data[j] = nTmpVert0;
				if (T[elem].m_data[j] == nCommonVert1)
					T[elem].m_data[j] = nTmpVert1;
			}
		}

		if (boundingIndices[2] != -1 && boundingIndices[3] != -1) {
			// Move elements on the other side of link on the same component
			for (int i = ranges[boundingIndices[2]]; i <= ranges[boundingIndices[3]]; i++) {
				int elem = m_linTree[i];
				int size = T[elem].getSize();
				for (int j = 0; j < size; j++) {
					if (T[elem].m_data[j] == nCommonVert0)
						T[elem].m_data[j] = nTmpVert0;
					if (T[elem].m_data[j] == nCommonVert1)
						T[elem].m_data[j] = nTmpVert1;
				}
			}
		}

		// Place now triangles on other site of link from elemB.
		if (nCommonVert0 == nNewVert1 || nCommonVert1 == nNewVert0) {
			int nTmp = nNewVert0;
			nNewVert0 = nNewVert1;
			nNewVert1 = nTmp;
		}

		// The freed indices take the coordinates of elemB's edge endpoints so they can serve as a
		// separate copy of that edge for the piece being cut off.
		for (int j = 0; j < ((PgGeometry) m_geom).getDimOfVertices(); j++) {
			v[nCommonVert0].m_data[j] = v[nNewVert0].m_data[j];
			v[nCommonVert1].m_data[j] = v[nNewVert1].m_data[j];
		}

		// Move components along m_linTree which lie on the same component just
		// left or on to the same component as elemA does.
		for (int i = ranges[boundingIndices[0]]; i <= ranges[boundingIndices[1]]; i++) {
			int elem = m_linTree[i];
			int size = T[elem].getSize();
			for (int j = 0; j < size; j++) {
				if (T[elem].m_data[j] == nNewVert0)
					T[elem].m_data[j] = nCommonVert0;
				if (T[elem].m_data[j] == nNewVert1)
					T[elem].m_data[j] = nCommonVert1;
			}
		}

		if (boundingIndices[2] != -1 && boundingIndices[3] != -1) {
			// Move elements on the other site of link on the same component
			for (int i = ranges[boundingIndices[2]]; i <= ranges[boundingIndices[3]]; i++) {
				int elem = m_linTree[i];
				int size = T[elem].getSize();
				for (int j = 0; j < size; j++) {
					if (T[elem].m_data[j] == nNewVert0)
						T[elem].m_data[j] = nCommonVert0;
					if (T[elem].m_data[j] == nNewVert1)
						T[elem].m_data[j] = nCommonVert1;
				}
			}
		}

		// Update neighbourship relation
		PiVector[] N = m_geom.getNeighbours();
		// The original neighbour pair is restored in both directions from the saved neighbours,
		// and the slotB edge is then marked cut (-1) on both sides.
		N[elemA].m_data[slotA] = pT[elemA].m_data[slotA];
		nAdjElemA = pT[elemA].m_data[slotA];
		nAdjLocIndA = m_geomSave.getOppVertexLocInd(elemA, slotA);
		N[nAdjElemA].m_data[nAdjLocIndA] = pT[nAdjElemA].m_data[nAdjLocIndA];

		N[elemB].m_data[slotB] = -1;
		int nAdjElemB = pT[elemB].m_data[slotB];
		int nAdjLocIndB = m_geomSave.getOppVertexLocInd(elemB, slotB);
		N[nAdjElemB].m_data[nAdjLocIndB] = -1;

		// Update linear tree
		// Rearrange edges of moved subcomponent for the component which
		// includes elemA
		int e1 = elemA;
		// Re-roots elemA's branch by walking the parent chain and reversing each pointer: for a
		// chain A to P to root R, P's parent becomes its edge to A and R's parent its edge to P,
		// then elemA's parent becomes slotA below.
		int i = m_linTreeParent[elemA];
		int j = -1;
		if (i != -1) {
			j = N[elemA].m_data[i];
			// getOppVertexLocInd(e1, i) gives the slot in the parent of the edge it shares with
			// e1; the loop ends at the old root, whose parent is -1.
			while (j != -1 && m_linTreeParent[j] != -1) {
				int l = m_linTreeParent[j];
				m_linTreeParent[j] = m_geom.getOppVertexLocInd(e1, i);
				e1 = j;
				j = N[j].m_data[l];
				i = l;
			}
			if (j != -1)
				m_linTreeParent[j] = m_geom.getOppVertexLocInd(e1, i);
		}

		// Last rearrangement of the used indices: the neighbour of elemB
		// loses its parent if it depended on elemB.
		j = pT[elemB].m_data[slotB];
		// i is the slot in j of the edge facing elemB, so equality means j's parent was elemB
		// across the edge that was just cut.
		i = m_geomSave.getOppVertexLocInd(elemB, slotB);
		if (m_linTreeParent[j] == i)
			m_linTreeParent[j] = -1;

		m_linTreeParent[elemA] = slotA;

		// Move geometry elements. We move only part of the component along elem.
		// PT[elemA] is not connected to PT[nAdjElemA] any more. Now we have to
		// move the subcomponent of nAdjElemA where vertices nTmpVert0 and
		// nTmpVert1 are not in it.
		PdVector temp = new PdVector(((PgGeometry) m_geom).getDimOfVertices());

		for (int k = ranges[boundingIndices[0]]; k <= ranges[boundingIndices[1]]; k++) {
			int elem = m_linTree[k];
			int size = T[elem].getSize();
			// For a triangle the start (p+3)%3 equals p and the stop is p+1, so only the vertex
			// opposite the parent edge is visited; with p=1 the loop visits slot 1 and stops at
			// slot 2.
			for (i = (m_linTreeParent[elem] + 3) % size; i != (m_linTreeParent[elem] + 1)
					% size; i = (i + 1) % size) {
				// The rejoined edge endpoints already lie at the neighbour's position, so they are
				// left where they are.
				if (T[elem].m_data[i] != nTmpVert0
						&& T[elem].m_data[i] != nTmpVert1) {
					// The source is copied to temp first because transform reads and writes the
					// same vertex.
					temp.copy(v[T[elem].m_data[i]]);
					transform(mat, temp, v[T[elem].m_data[i]]);
				}
			}
		}

		if (boundingIndices[2] != -1 && boundingIndices[3] != -1) {
			// Now move elements on the side of elemB which shares vertices
			// nNewVert0, nNewVert1
			for (int k = ranges[boundingIndices[2]]; k <= ranges[boundingIndices[3]]; k++) {
				int elem = m_linTree[k];
				int size = T[elem].getSize();
				for (i = (m_linTreeParent[elem] + 3) % size; i != (m_linTreeParent[elem] + 1)
						% size; i = (i + 1) % size) {
					if (T[elem].m_data[i] != nTmpVert0
							&& T[elem].m_data[i] != nTmpVert1) {
						temp.copy(v[T[elem].m_data[i]]);
						transform(mat, temp, v[T[elem].m_data[i]]);
					}
				}
			}
		}
	}

	/**
	 * This methods creates the trafo matrix to move the subcomponent.
	 * 
	 * @param nElem
	 *            number of triangle to cross
	 * @param nEdge
	 *            number of edge to cross
	 */
	protected PdMatrix computeTrafo(int nElem, int nEdge) {
		// Allocates a fresh 2x3 matrix on every call; the three-argument form lets callers reuse
		// one.
		return computeTrafo(nElem, nEdge, new PdMatrix(2, 3));
	}

	/**
	 * This methods creates the trafo matrix to move the subcomponent.
	 * 
	 * @param nElem
	 *            number of triangle to cross
	 * @param nEdge
	 *            number of edge to cross
	 * @param pMat
	 *            predefine matrix to avoid new allocation each time trafo is
	 *            asked for
	 */
	protected PdMatrix computeTrafo(int nElem, int nEdge, PdMatrix pMat) {
		// Compute affine map for data from new component.
		// For the angle we have to determine the plane on which the triangles
		// are
		if (m_geom.getNeighbour(nElem).m_data[nEdge] != -1)
			return null;

		double pX, pY, rot;
		PiVector[] T = m_geom.getElements();
		PdVector[] v = ((PgPointSet) m_geom).getVertices();
		int nAdjElem = m_geomSave.getNeighbour(nElem).m_data[nEdge];
		// nAdjElemSize holds the size of nElem, and nAdjElemSize2 the size of nAdjElem.
		int nAdjElemSize = T[nElem].getSize();
		int nAdjElemSize2 = T[nAdjElem].getSize();
		int nAdjLocIndA = m_geomSave.getOppVertexLocInd(nElem, nEdge);
		boolean bFlip = false;

		// If both triangles list the shared edge in the same order, nElem's slot nEdge+2 matches
		// nAdjElem's slot nAdjLocIndA+2; otherwise slot nEdge+1 matches, which the else branch
		// uses.
		if (m_geomSave.getElement(nElem).m_data[(nEdge + 1) % nAdjElemSize] == m_geomSave
				.getElement(nAdjElem).m_data[(nAdjLocIndA + 1) % nAdjElemSize2]) {
			// (pX, pY) is the offset from nElem's copy of the matched endpoint to the neighbour's
			// copy of that endpoint, using only the first two coordinates.
			pX = v[T[nAdjElem].m_data[(nAdjLocIndA + 2) % nAdjElemSize2]].m_data[0]
					- v[T[nElem].m_data[(nEdge + 2) % nAdjElemSize]].m_data[0];
			pY = v[T[nAdjElem].m_data[(nAdjLocIndA + 2) % nAdjElemSize2]].m_data[1]
					- v[T[nElem].m_data[(nEdge + 2) % nAdjElemSize]].m_data[1];
			// rot is the signed angle about the z axis that turns nElem's copy of the edge
			// direction into the neighbour's copy.
			rot = PdVector.angleWithOrientation(PdVector.subNew(
					v[T[nElem].m_data[(nEdge + 2) % nAdjElemSize]],
					v[T[nElem].m_data[(nEdge + 1) % nAdjElemSize]]),
					PdVector.subNew(
							v[T[nAdjElem].m_data[(nAdjLocIndA + 2)
									% nAdjElemSize2]],
							v[T[nAdjElem].m_data[(nAdjLocIndA + 1)
									% nAdjElemSize2]]), new PdVector(0.0, 0.0, 1.0));

			// In 3D case we have to check, if we have to mirror the intrinsic
			// coordinates => face normal are not parallel
			PdVector n = new PdVector(3);
			PdVector m = new PdVector(3);

			// Determine elements x ,normal element
			n.normalOfPlane(v[T[nElem].m_data[nEdge]],
					v[T[nElem].m_data[(nEdge + 1) % nAdjElemSize]],
					v[T[nElem].m_data[(nEdge + 2) % nAdjElemSize]]);
			m.normalOfPlane(v[T[nAdjElem].m_data[nAdjLocIndA]],
					v[T[nAdjElem].m_data[(nAdjLocIndA + 1) % nAdjElemSize2]],
					v[T[nAdjElem].m_data[(nAdjLocIndA + 2) % nAdjElemSize2]]);

			// A reflection is chosen when a positive normal product comes with the same edge order
			// here, or a negative one comes with the reversed order in the else branch.
			if ((PdVector.dot(n, m) > 0))
				bFlip = true;
		} else {
			pX = v[T[nAdjElem].m_data[(nAdjLocIndA + 2) % nAdjElemSize2]].m_data[0]
					- v[T[nElem].m_data[(nEdge + 1) % nAdjElemSize]].m_data[0];
			pY = v[T[nAdjElem].m_data[(nAdjLocIndA + 2) % nAdjElemSize2]].m_data[1]
					- v[T[nElem].m_data[(nEdge + 1) % nAdjElemSize]].m_data[1];
			rot = PdVector
					.angleWithOrientation(
							PdVector
									.subNew(
											v[T[nElem].m_data[(nEdge + 1)
													% nAdjElemSize]],
											v[T[nElem].m_data[(nEdge + 2)
													% nAdjElemSize]]),
							PdVector
									.subNew(
											v[T[nAdjElem].m_data[(nAdjLocIndA + 2)
													% nAdjElemSize2]],
											v[T[nAdjElem].m_data[(nAdjLocIndA + 1)
													% nAdjElemSize2]]),
							new PdVector(0.0, 0.0, 1.0));
			// In 3D case we have to check, if we have to mirror the intrinsic
			// coordinates => face normal are not parallel
			PdVector n = new PdVector(3);
			PdVector m = new PdVector(3);

			// Determine elements x ,normal element
			n.normalOfPlane(v[T[nElem].m_data[nEdge]],
					v[T[nElem].m_data[(nEdge + 1) % nAdjElemSize]],
					v[T[nElem].m_data[(nEdge + 2) % nAdjElemSize]]);
			m.normalOfPlane(v[T[nAdjElem].m_data[nAdjLocIndA]],
					v[T[nAdjElem].m_data[(nAdjLocIndA + 1) % nAdjElemSize2]],
					v[T[nAdjElem].m_data[(nAdjLocIndA + 2) % nAdjElemSize2]]);

			if ((PdVector.dot(n, m) < 0))
				bFlip = true;
		}

		double fSin = Math.sin(rot);
		double fCos = Math.cos(rot);
		// dbBC is the neighbour's copy of the matched endpoint and serves as the fixed point of
		// the map.
		PdVector dbBC = v[T[nAdjElem].m_data[(nAdjLocIndA + 2) % nAdjElemSize2]];

		// A missing or too small matrix is replaced, so callers must use the returned matrix and
		// not the one they passed.
		if (pMat == null || pMat.getISize() < 2 || pMat.getJSize() < 3)
			pMat = new PdMatrix(2, 3);

		// The map is x' = R(x - q) + dbBC with q = dbBC - (pX, pY), the matched endpoint in
		// nElem's copy; the translation column stores dbBC - R(dbBC - p) with p = (pX, pY), so q
		// is sent exactly onto dbBC.
		pMat.m_data[0][0] = fCos;
		pMat.m_data[0][1] = -fSin;
		pMat.m_data[0][2] = dbBC.m_data[0] - fCos * (dbBC.m_data[0] - pX)
				+ fSin * (dbBC.m_data[1] - pY);
		pMat.m_data[1][0] = fSin;
		pMat.m_data[1][1] = fCos;
		pMat.m_data[1][2] = dbBC.m_data[1] - fSin * (dbBC.m_data[0] - pX)
				- fCos * (dbBC.m_data[1] - pY);

		// In 3D we might have to flip coordinates. Use Householder to reflect
		if (bFlip) {
			// The reflection line runs along the neighbour's shared edge, and normal is that edge
			// direction turned 90 degrees in the xy plane.
			PdVector normal = PdVector.subNew(
					v[T[nAdjElem].m_data[(nAdjLocIndA + 2) % nAdjElemSize2]],
					v[T[nAdjElem].m_data[(nAdjLocIndA + 1) % nAdjElemSize2]]);

			// Rotate normal 90 degree
			double temp = normal.m_data[0];
			normal.m_data[0] = -normal.m_data[1];
			normal.m_data[1] = temp;
			normal.m_data[2] = 0;
			normal.normalize();
			double x = normal.m_data[0];
			double y = normal.m_data[1];
			// distOA is the distance of the line from the origin along normal; for an edge along
			// the x axis the normal is (0,1) and distOA equals the line's y value.
			double distOA = PdVector.dot(
					v[T[nAdjElem].m_data[(nAdjLocIndA + 2) % nAdjElemSize2]],
					normal);

			// The old entries are saved because the rows are overwritten in place while both rows
			// are still needed.
			double m0 = pMat.m_data[0][0];
			double m1 = pMat.m_data[0][1];
			double m2 = pMat.m_data[0][2];
			double m3 = pMat.m_data[1][0];
			double m4 = pMat.m_data[1][1];
			double m5 = pMat.m_data[1][2];

			// Applies H(y) = y - 2 (n.y - distOA) n after the existing map, so points on the edge
			// line stay fixed and, for the horizontal example, y goes to 2*distOA - y.
			pMat.m_data[0][0] = (1 - 2 * x * x) * m0 - (2 * y * x) * m3;
			pMat.m_data[0][1] = (1 - 2 * x * x) * m1 - (2 * y * x) * m4;
			pMat.m_data[0][2] = (1 - 2 * x * x) * m2 - (2 * y * x) * m5
					+ 2 * distOA * x;
			pMat.m_data[1][0] = (-2 * x * y) * m0 + (1 - 2 * y * y) * m3;
			pMat.m_data[1][1] = (-2 * x * y) * m1 + (1 - 2 * y * y) * m4;
			pMat.m_data[1][2] = (-2 * x * y) * m2 + (1 - 2 * y * y) * m5
					+ 2 * distOA * y;
		}

		return pMat;
	}

	/**
	 * Function to move the whole subtree of 'elem' along its common edge with
	 * the neighbouring triangle 'slot'.
	 * 
	 * @param elem
	 *            triangle number for which subcomponent is to be moved
	 * @param slot
	 *            number of the neighbouring triangle in the original geometry
	 */
	protected void moveTree(int elem, int slot) {
		PiVector neigh = m_geomSave.getNeighbour(elem);
		// slot is a triangle number, so the loop looks for the local edge whose original neighbour
		// is that triangle and warns if none is adjacent.
		int size = neigh.getSize();
		int l = 0;
		while ((l < size) && (neigh.m_data[l] != slot))
			l++;
		if (l == size)
			PsDebug.warning("Cannot move tree.");
		else
			moveTree(elem, l, computeTrafo(elem, l));
	}

	/**
	 * Function to move the whole subtree of 'elemA' beginning with edge
	 * 'slotA'.
	 * 
	 * @param elemA
	 *            triangle number for which subcomponent is to be moved
	 * @param slotA
	 *            edge index to go to triangle for which subcomponent is to be
	 *            moved
	 * @param mat
	 *            transformation applied to the moved vertices
	 */
	protected void moveTree(int elemA, int slotA, PdMatrix mat) {
		// Needs at least a 2x3 matrix; a null result from computeTrafo on a connected edge falls
		// into the warning branch.
		if (mat != null && mat.getISize() >= 2 && mat.getJSize() >= 3) {
			PiVector[] T = m_geom.getElements();
			PdVector[] v = ((PgPointSet) m_geom).getVertices();
			PiVector[] N = m_geom.getNeighbours();
			int nAdjElemA;
			int nElemA1, nElemA2;
			int nAdjElemA0, nAdjElemA1;
			int i;

			// Localize the head of the branch which includes triangle elemA
			// and its index in the linear tree
			i = 0;
			int nLinTreeIndForBranchHead = elemA;
			// The branch head is found by following parent edges through the current neighbours
			// until a triangle has no parent; its position is then found by a linear search in
			// m_linTree.
			while (m_linTreeParent[nLinTreeIndForBranchHead] != -1)
				nLinTreeIndForBranchHead = N[nLinTreeIndForBranchHead].m_data[m_linTreeParent[nLinTreeIndForBranchHead]];

			while (m_linTree[i] != nLinTreeIndForBranchHead)
				i++;

			int nLinTreeStartInd = i;
			// Last index in the linear tree which belongs to this branch
			int nLinTreeEndInd = i + 1;
			int nSize = m_geom.getNumElements();
			// The scan stops at the next parentless triangle or at the end of the list, and the
			// decrement then lands on the branch's last member; with the head at 4 and 7 the next
			// head, the range ends at 6.
			while (nLinTreeEndInd < nSize
					&& m_linTreeParent[m_linTree[nLinTreeEndInd]] != -1)
				nLinTreeEndInd++;
			if (nLinTreeEndInd != nLinTreeStartInd)
				nLinTreeEndInd--;

			PiVector[] pT = m_geomSave.getNeighbours();

			// Reconnect elemA with its original neighbour across edge slotA
			N[elemA].m_data[slotA] = pT[elemA].m_data[slotA];
			nAdjElemA = pT[elemA].m_data[slotA];
			int nAdjLocIndA = m_geomSave.getOppVertexLocInd(elemA, slotA);
			N[nAdjElemA].m_data[nAdjLocIndA] = pT[nAdjElemA].m_data[nAdjLocIndA];

			// if j!=-1 the next element of the up-pointer list was cut off from
			// the List
			int e1 = elemA;
			// Same parent-chain reversal as in moveComponent, so elemA becomes a child of its
			// restored neighbour.
			i = m_linTreeParent[elemA];
			int j = -1;
			if (i != -1) {
				j = N[elemA].m_data[i];
				while (j != -1 && m_linTreeParent[j] != -1) {
					int l = m_linTreeParent[j];
					m_linTreeParent[j] = m_geom.getOppVertexLocInd(e1, i);
					e1 = j;
					j = N[j].m_data[l];
					i = l;
				}

				if (j != -1)
					m_linTreeParent[j] = m_geom.getOppVertexLocInd(e1, i);
			}
			m_linTreeParent[elemA] = slotA;

			// Triangle on the other side of edge slotA
			nAdjElemA = pT[elemA].m_data[slotA];
			int nAdjLocIndA2 = m_geomSave.getOppVertexLocInd(elemA, slotA);
			int nElemSize = T[elemA].getSize();
			int adjElemSize2 = T[nAdjElemA].getSize();
			nElemA1 = T[elemA].m_data[(slotA + 1) % nElemSize];
			nElemA2 = T[elemA].m_data[(slotA + 2) % nElemSize];

			// Pairs nElemA1 with the neighbour's endpoint that is the same vertex in the saved
			// geometry, as in moveComponent.
			if (m_geomSave.getElement(elemA).m_data[(slotA + 1)
					% nElemSize] == m_geomSave.getElement(nAdjElemA).m_data[(nAdjLocIndA2 + 1)
					% pT[nAdjElemA].getSize()]) {
				nAdjElemA0 = T[nAdjElemA].m_data[(nAdjLocIndA2 + 1)
						% adjElemSize2];
				nAdjElemA1 = T[nAdjElemA].m_data[(nAdjLocIndA2 + 2)
						% adjElemSize2];
			} else {
				nAdjElemA0 = T[nAdjElemA].m_data[(nAdjLocIndA2 + 2)
						% adjElemSize2];
				nAdjElemA1 = T[nAdjElemA].m_data[(nAdjLocIndA2 + 1)
						% adjElemSize2];
			}

			// Move components along m_linTree which are on the same connected
			// component as elemA. We have not cut off this component anymore
			for (int k = nLinTreeStartInd; k <= nLinTreeEndInd; k++) {
				int size = T[m_linTree[k]].getSize();
				for (int l = 0; l < size; l++) {
					if (T[m_linTree[k]].m_data[l] == nElemA1)
						T[m_linTree[k]].m_data[l] = nAdjElemA0;
					if (T[m_linTree[k]].m_data[l] == nElemA2)
						T[m_linTree[k]].m_data[l] = nAdjElemA1;
				}
			}

			// Move geometry elements. We move only part of the component along
			// elemA. PT[elemA] is not connected to PT [nAdjElemA] anymore. Now
			// we have
			// to move the subcomponent of nAdjElemA where vertices nAdjElemA0
			// and nAdjElemA1 are not in it.
			PdVector temp = new PdVector(((PgGeometry) m_geom).getDimOfVertices());

			for (int k = nLinTreeStartInd; k <= nLinTreeEndInd; k++) {
				int nCount = m_linTree[k];
				int size = T[nCount].getSize();
				// As in moveComponent, each triangle moves only the vertex opposite its parent
				// edge, while the welded edge endpoints are skipped because they already sit on
				// the neighbour.
				for (int l = (m_linTreeParent[nCount] + 3) % size; l != (m_linTreeParent[nCount] + 1)
						% size; l = (l + 1) % size) {
					if (T[nCount].m_data[l] != nAdjElemA0
							&& T[nCount].m_data[l] != nAdjElemA1) {
						temp.copy(v[T[nCount].m_data[l]]);
						transform(mat, temp, v[T[nCount].m_data[l]]);
					}
				}
			}
		} else
			PsDebug
					.warning("Cannot move tree. Missing transformation matrix.");
	}

	/**
	 * Function to set for all data points their correct coordinates. The
	 * vertices of each element get the coordinates of the corresponding
	 * vertices in the original geometry, and the neighbourhood is rebuilt.
	 */
	protected void setVertexPos() {
		PdVector[] v = ((PgPointSet) m_geom).getVertices();
		PiVector[] T = m_geom.getElements();

		// This is the original geometry
		PdVector[] v0 = ((PgPointSet) m_geomSave).getVertices();
		PiVector[] T0 = m_geomSave.getElements();

		int nSize = m_geom.getNumElements();
		// Element i's j-th vertex takes the coordinates of the saved element i's j-th vertex; this
		// relies on both sets having the same element count and sizes, and copies exactly three
		// coordinates.
		for (int i = 0; i < nSize; i++)
			for (int j = 0; j < T[i].getSize(); j++)
				for (int k = 0; k < 3; k++)
					v[T[i].m_data[j]].m_data[k] = v0[T0[i].m_data[j]].m_data[k];
		m_geom.makeNeighbour();
	}

	/**
	 * Return true if a thread is running to improve unfolding.
	 */
	public boolean isRunning() {
		return m_bRunning;
	}

	/**
	 * Return true if improve unfolding is stopped.
	 */
	public boolean isStopped() {
		return m_bStopped;
	}

	/**
	 * Start to improve unfolding as thread.
	 */
	public void start() {
		// Repeated calls are ignored while a run is active, and because both flags are set before
		// the thread starts, a second call right afterwards also returns.
		if (!m_bStopped || m_bRunning)
			return;
		m_bRunning = true;
		m_bStopped = false;
		m_thread = new Thread(this, "JavaView: Improve Unfolding");
		m_thread.setPriority(Thread.NORM_PRIORITY);
		m_thread.start();
	}

	/**
	 * Stop to improving unfolding.
	 */
	public void stop() {
		if (m_bRunning) {
			// stop does not wait for the thread: m_bRunning stays true and m_bStopped false until
			// run finishes and resets them.
			m_bStopImproving = true;
			m_thread = null;
		}
	}

	/**
	 * Run improve unfolding as Runnable interface.
	 */
	public void run() {
		improveUnfolding();
		// The flags are reset only after improveUnfolding returns, so isStopped turns true only
		// when the work has ended.
		m_bRunning = false;
		m_bStopImproving = false;
		m_bStopped = true;
		// The animation is moved to its end time; if it is already there, showSplices is called
		// directly instead.
		if (m_anim.getTime() != m_anim.getMaxTime())
			m_anim.setTime(m_anim.getMaxTime());
		else
			showSplices();
		update(this);
	}
}
