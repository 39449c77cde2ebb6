/*
 * Improves a flat unfolding of a triangle mesh that has been cut into several trees of elements.
 * Cut edges show as -1 in the neighbour table of m_geom, and m_geomSave still holds the uncut
 * neighbours. resort looks for a cut edge between two trees and asks doIntersect whether an
 * element, plus any chain of pieces hanging off it, fits against the other tree under the
 * transform from computeTrafo; if so it calls moveComponent or moveTree. After every move,
 * assureElemTreeTable rebuilds the tree order and numbering that resort, and later colorPieces,
 * read.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Random;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.vecmath.PdMatrix;
import jv.vecmath.PiVector;
import jvx.project.PjWorkshop;

public class PwUnfold extends PjWorkshop implements PsTimeListenerIf, Runnable {

	/**
	 * Geometry being edited; a -1 in its neighbour table marks a cut edge.
	 */
	protected PgElementSet m_geom;
	/**
	 * Holds the uncut neighbour table, used to find the element on the far side of a cut edge.
	 */
	protected PgElementSet m_geomSave;
	/**
	 * Maps a position to an element index; each tree is a contiguous run that starts with its
	 * root.
	 */
	protected int[] m_linTree;
	/**
	 * Per element, the local index of the neighbour edge leading to its parent, or -1 for a tree
	 * root.
	 */
	protected int[] m_linTreeParent;
	/**
	 * resort checks this before each element and returns early when it is set.
	 */
	protected boolean m_bStopImproving = false;
	
	/**
	 * Per element, the number of its tree, counting from 0 in m_linTree order.
	 */
	protected int[] m_elemTreeTable;

	// Tries to move elements or whole trees across cut edges into a neighbouring tree
	// without creating intersections. Returns true if nothing was moved.
	protected boolean resort(boolean bJustTrees) {
		int i,k;
		PiVector[] neighbours=m_geom.getNeighbours();
		PiVector[] originalNbhs = m_geomSave.getNeighbours();
		int numVertices= 3;
		int numElements= m_geom.getNumElements();
		PdMatrix subTrafo=new PdMatrix(2,numVertices);
		
		// number of elements of each tree
		int[] varis = new int[assureElemTreeTable()];
		// assureElemTreeTable rebuilds the tables first and returns the tree count, so varis has
		// exactly one slot per tree.
		for (i=0; i < numElements; i++) {
			varis[m_elemTreeTable[i]]++;
		}
		// find the largest tree
		int maxElemTree = 0;
		int maxVaris = varis[0];
		for (i=1; i < varis.length; i++) {
			if (varis[i] > maxVaris) {
				maxElemTree = i;
				maxVaris = varis[i];
			}
		}
		
		// Inverse of m_linTree, giving each element's position: m_linTree = {2,0,1} gives {1,2,0}.
		int[] linTreeNumbering=new int[numElements];
		for (i=0; i < numElements; i++) {
			linTreeNumbering[m_linTree[i]] = i;
		}
		int tNbhElem,ltckt,currNbhPos,currNbhElem;
		boolean bInterSect;
		boolean interSectWithParent=false;
		PdMatrix actualTrafo;
		int firstMovingNbhLocInd = -1;
		int gain = 1;
		boolean bOneToMuchMovement = false;
		// Stays true until some move happens and is the return value.
		boolean exchangeBorderLines = true;
		int numberOfAdjBorderLines = 1;
		int numberOfAdjLines = 1;
		int sProBo = -1;
		int sContBo = -1;
		
		int[] debugBuffer = new int[4];
		debugBuffer[0] = -1;
		debugBuffer[1] = -1;
		debugBuffer[2] = -1;
		debugBuffer[3] = -1;

		int[] currLocPosBuffer = new int[6];

		// visit the elements in random order
		int[] buffArr = new int[numElements];
		for (i = 0; i < numElements; i++) {
			buffArr[i] = i;
		}
		int ind1;
		int ind2;
		int switchIndex;
		// The shuffle only swaps entries, so every element is still visited exactly once.
		int halfiterations = numElements / 2;
		Random rand = new Random();
		for (i = 0; i < halfiterations; i++) {
			ind1 = Math.abs(rand.nextInt()) % numElements;
			ind2 = Math.abs(rand.nextInt()) % numElements;
			switchIndex = buffArr[ind1];
			buffArr[ind1] = buffArr[ind2];
			buffArr[ind2] = switchIndex;
		}

		for (k = 0; k < numElements; k++) {
			if (m_bStopImproving) return exchangeBorderLines;
			i = buffArr[k]; // position-counter (= number of actual element)
			// In element mode the largest tree never gives up elements.
			if (!bJustTrees && m_elemTreeTable[i] == maxElemTree) continue;
			int tablen = neighbours[i].getSize();
			for (tNbhElem = 0; tNbhElem < tablen; tNbhElem++) {
				// Candidate edge: cut now, present in the original mesh, and leading into a
				// different tree.
				if (neighbours[i].m_data[tNbhElem] == -1 && originalNbhs[i].m_data[tNbhElem] != -1 && m_elemTreeTable[i] != m_elemTreeTable[originalNbhs[i].m_data[tNbhElem]]) {
					// Tree mode only moves from a tree at least as large as the target; element
					// mode only moves toward a tree at least as large as the source.
					if (bJustTrees ? varis[m_elemTreeTable[i]] >= varis[m_elemTreeTable[originalNbhs[i].m_data[tNbhElem]]] : varis[m_elemTreeTable[i]] <= varis[m_elemTreeTable[originalNbhs[i].m_data[tNbhElem]]]) {
					actualTrafo = computeTrafo(i,tNbhElem);
					// root of the neighbouring tree
					ltckt = linTreeNumbering[originalNbhs[i].m_data[tNbhElem]];
					// Follows parent edges upward until it reaches a root, so ltckt becomes the
					// root's position.
					while (m_linTreeParent[m_linTree[ltckt]] != -1) {
						ltckt = linTreeNumbering[neighbours[m_linTree[ltckt]].m_data[m_linTreeParent[m_linTree[ltckt]]]];
					}
					// last position of the neighbouring tree in linTree
					currNbhPos = ltckt+1;
					while (currNbhPos < linTreeNumbering.length && m_linTreeParent[m_linTree[currNbhPos]] != -1) currNbhPos++;
					currNbhPos--;

					if (currLocPosBuffer.length < tablen) {
						currLocPosBuffer = new int[tablen];
					}
					// Element i is unlinked so that the test below sees it with every edge cut;
					// its neighbours are restored right afterwards.
					for (int i2 = 0; i2 < tablen; i2++) {
						currLocPosBuffer[i2] = neighbours[i].m_data[i2];
						neighbours[i].m_data[i2] = -1;
					}
					bInterSect = doIntersect(linTreeNumbering[i],linTreeNumbering[i],actualTrafo,ltckt,currNbhPos,null);
					for (int i2 = 0; i2 < tablen; i2++) {
						neighbours[i].m_data[i2] = currLocPosBuffer[i2];
					}
					if (!bInterSect) {
						// and now: the chain-handling....
						gain = 1;
						// Checks each piece still attached to i. getSubComponent fills debugBuffer
						// with two elements whose positions bound a run, plus an optional second
						// run in [2],[3], which is negative when absent. Only one piece may need
						// to move with i; a second one sets bOneToMuchMovement.
						for (currNbhElem = 0; currNbhElem < tablen; currNbhElem++) {
							if (neighbours[i].m_data[currNbhElem] == -1) continue;
							getSubComponent(neighbours[i].m_data[currNbhElem],i,debugBuffer);
							bInterSect = doIntersect(linTreeNumbering[debugBuffer[0]],linTreeNumbering[debugBuffer[1]],actualTrafo,ltckt,currNbhPos,null);
							if (debugBuffer[2] >= 0 && debugBuffer[3] >= 0) {
								interSectWithParent = doIntersect(linTreeNumbering[debugBuffer[2]],linTreeNumbering[debugBuffer[3]],actualTrafo,ltckt,currNbhPos,null);
							}
							else interSectWithParent = false;
							if (!(bInterSect ||interSectWithParent)) {
								if (!bJustTrees) continue;
								if (debugBuffer[2] >= 0 && debugBuffer[3] >= 0) {
									// gain counts the position span of pieces that could follow i
									// without overlap.
									gain += linTreeNumbering[debugBuffer[1]] - linTreeNumbering[debugBuffer[0]] + linTreeNumbering[debugBuffer[3]] - linTreeNumbering[debugBuffer[2]];
								}
								else {
									gain += linTreeNumbering[debugBuffer[1]] - linTreeNumbering[debugBuffer[0]];
								}
										// Example: source 10, target 4, gain 4 gives 10-8=2<4, so
										// this piece counts as having to move.
										if (varis[m_elemTreeTable[i]] - 2*gain < varis[m_elemTreeTable[originalNbhs[i].m_data[tNbhElem]]]) {
											if (firstMovingNbhLocInd == -1) firstMovingNbhLocInd = currNbhElem;
											else {
												bOneToMuchMovement = true;
												break;
												}
										}
									
							}
							else {
								if (firstMovingNbhLocInd == -1) firstMovingNbhLocInd = currNbhElem;
								else {
									bOneToMuchMovement = true;
									break;
								}
							}
						}

						// With exactly one piece marked, the chain through it is followed; with
						// none, the whole tree is moved below.
						if (!bOneToMuchMovement) {
							if (firstMovingNbhLocInd != -1) {
								int s1 = i; // last stopped element
								int s2 = neighbours[i].m_data[firstMovingNbhLocInd]; // next element to test
								int s3 = firstMovingNbhLocInd;
								int s4 = -1;
								// ks is the local index in s2 that the chain loop skips, taken
								// from getOppVertexLocInd for the edge just crossed.
								int ks = m_geom.getOppVertexLocInd(i,firstMovingNbhLocInd);
								boolean bStop = false;
								int s5 = neighbours[s2].getSize();
								// Each step tests s2 alone. If it overlaps, the chain ends at s1;
								// otherwise s2's other pieces are checked. One piece that must
								// move extends the chain to it, two end the walk, and none ends it
								// with the edge (s1,s3) as the last one crossed.
								while (!bStop) {
									if (currLocPosBuffer.length < s5) {
										currLocPosBuffer = new int[s5];
									}
									for (int i2 = 0; i2 < s5; i2++) {
										currLocPosBuffer[i2] = neighbours[s2].m_data[i2];
										neighbours[s2].m_data[i2] = -1;
									}									
									if (doIntersect(linTreeNumbering[s2],linTreeNumbering[s2],actualTrafo,ltckt,currNbhPos,null)) {
										for (int i2 = 0; i2 < s5; i2++) {
											neighbours[s2].m_data[i2] = currLocPosBuffer[i2];
										}
										bStop = true;
										break;
									}
									for (int i2 = 0; i2 < s5; i2++) {
										neighbours[s2].m_data[i2] = currLocPosBuffer[i2];
									}
									for (int s6 = 0; s6 < s5; s6++) {
										if (s6 == ks || neighbours[s2].m_data[s6] == -1) continue;
										getSubComponent(neighbours[s2].m_data[s6],s2,debugBuffer);								
										bInterSect = doIntersect(linTreeNumbering[debugBuffer[0]],linTreeNumbering[debugBuffer[1]],actualTrafo,ltckt,currNbhPos,null);
										if (debugBuffer[2] >= 0 && debugBuffer[3] >= 0) {
											interSectWithParent = doIntersect(linTreeNumbering[debugBuffer[2]],linTreeNumbering[debugBuffer[3]],actualTrafo,ltckt,currNbhPos,null);
										}
										else interSectWithParent = false;
										if (bInterSect || interSectWithParent) {
											if (s4 == -1) s4 = s6;
											else {
												bStop = true;
												break;
											}
										}
										else if (bJustTrees) {										
											if (debugBuffer[2] >= 0 && debugBuffer[3] >= 0) {
												gain += linTreeNumbering[debugBuffer[1]] - linTreeNumbering[debugBuffer[0]] + linTreeNumbering[debugBuffer[3]] - linTreeNumbering[debugBuffer[2]];
											}
											else {
												gain += linTreeNumbering[debugBuffer[1]] - linTreeNumbering[debugBuffer[0]];
											}											
											if (varis[m_elemTreeTable[i]] - 2*gain < varis[m_elemTreeTable[originalNbhs[i].m_data[tNbhElem]]] ) {
												if (s4 == -1) s4 = s6;
												else {
													bStop = true;
													break;
												}
											}
										}
									}
									if (!bStop) {
										if (s4 != -1) {
											// update s2,s1,s4,s5,ks									
											ks = m_geom.getOppVertexLocInd(s2,s4);
											s1 = s2;
											s3 = s4;
											s2 = neighbours[s1].m_data[s3];
											s4 = -1;
											s5 = neighbours[s2].getSize();
										}
										else {
											bStop = true;
										}
									}									
								}
								// Each move changes tree membership and order, so the tree table,
								// the positions and the tree sizes are all rebuilt before the next
								// element.
								if (!bJustTrees) {
									moveComponent(i,tNbhElem,s1,s3,actualTrafo,linTreeNumbering);
									exchangeBorderLines = false;
									assureElemTreeTable();
									for (int i2 = 0; i2 < numElements; i2++) {
										linTreeNumbering[m_linTree[i2]] = i2;
									}						
									for (int i2 = 0; i2 < varis.length; i2++) varis[i2] = 0; 
									for (int i2 = 0; i2 < numElements; i2++) {
										varis[m_elemTreeTable[i2]]++;
									}
								}
								else {
									// Tree mode takes the size of the part beyond edge (s1,s3)
									// plus one. Example: source 20, target 5, gain 6 gives
									// 20-12=8>5, so the move goes ahead.
									getSubComponent(s1,neighbours[s1].m_data[s3],debugBuffer);
									if (debugBuffer[2] >= 0 && debugBuffer[3] >= 0) {
										gain = linTreeNumbering[debugBuffer[1]] - linTreeNumbering[debugBuffer[0]] + linTreeNumbering[debugBuffer[3]] - linTreeNumbering[debugBuffer[2]] + 1;
									}
									else {
										gain = linTreeNumbering[debugBuffer[1]] - linTreeNumbering[debugBuffer[0]] + 1;
									}									
									if (varis[m_elemTreeTable[i]] - 2*gain > varis[m_elemTreeTable[originalNbhs[i].m_data[tNbhElem]]] ) {
										moveComponent(i,tNbhElem,s1,s3,actualTrafo,linTreeNumbering);
										exchangeBorderLines = false;
										assureElemTreeTable();
										for (int i2 = 0; i2 < numElements; i2++) {
											linTreeNumbering[m_linTree[i2]] = i2;
										}						
										for (int i2 = 0; i2 < varis.length; i2++) varis[i2] = 0; 
										for (int i2 = 0; i2 < numElements; i2++) {
											varis[m_elemTreeTable[i2]]++;
										}										
									}
								}
							}
							else {
								// No attached piece has to move.
								moveTree(i,tNbhElem,actualTrafo);
								exchangeBorderLines = false;
								assureElemTreeTable();
								for (int i2 = 0; i2 < numElements; i2++) {
									linTreeNumbering[m_linTree[i2]] = i2;
								}						
								for (int i2 = 0; i2 < varis.length; i2++) varis[i2] = 0; 
								for (int i2 = 0; i2 < numElements; i2++) {
									varis[m_elemTreeTable[i2]]++;
								}
							}
						}
						// The flags are reset for the next element, and break limits element i to
						// its first qualifying edge.
						firstMovingNbhLocInd = -1;
						bOneToMuchMovement = false;
						break;

					}
					else for (int i2 = 0; i2 < tablen; i2++) {
						neighbours[i].m_data[i2] = currLocPosBuffer[i2];
					}
				}
				}
			}
		}	
		return exchangeBorderLines;
	}


	/**
	 * Rebuilds m_linTree depth-first, then counts roots in order to number the trees. Example:
	 * root, child, child, root gives 0,0,0,1 and returns 2. The table is reallocated only when its
	 * length no longer matches.
	 */
	protected int assureElemTreeTable() {
		rebuildLinTreeDepthFirst();
		// assure nice table
		if (m_elemTreeTable == null || m_elemTreeTable.length != m_linTree.length) m_elemTreeTable = new int[m_linTree.length];
		
		// number the trees in the order of linTree
		int k = -1;
		for (int i = 0; i < m_linTree.length; i++) {
			if (m_linTreeParent[m_linTree[i]] == -1) {
				k++;
			}
			m_elemTreeTable[m_linTree[i]] = k;
		}
		return k+1;
	}

	/**
	 * Colors each element by its tree number, blending two neighbouring entries of colTab.
	 */
	protected void colorPieces() {
		/* colorTable
		 * 0.  yellow 		255		255		0
		 * 1. *red 			255		0		0
		 * 2. *lightpink	255		175		175
		 * 3. *green		0		255		0
		 * 4. *magenta		255		0		255
		 * 5. *cyan			0		255		255
		 * 6. *blue			0		0		255
		 * 7.  orange		255		200		0
		 * 8.  red			255		0		0
		 */
		int numberOfTrees = assureElemTreeTable();
		// Number of trees per table step: 20 trees gives ceil(20/8)=3.
		int colorChanges = (int) Math.ceil(numberOfTrees / 8.0F);
		int[][] colTab = {{255, 255, 0}, {255, 0, 0}, {255, 175, 175}, {0, 255, 0}, {255, 0, 255}, {0, 255, 255},
				{0, 0, 255}, {255, 200, 0}, {255, 0, 0}};
		double currElementColorChanges;
		int tableOffset = 0;
		int colorRed;
		int colorGreen;
		int colorBlue;
		Color colorWritten;
		for (int i = 0; i < m_elemTreeTable.length; i++) {
			// Example with colorChanges 3: tree 7 gives tableOffset 2 and fraction 1/3, so the
			// color is 1/3 of entry 2 plus 2/3 of entry 3. Since colorChanges*8 is at least the
			// tree count, tableOffset stays at most 7 and tableOffset+1 fits the 9-entry table.
			tableOffset = m_elemTreeTable[i]/colorChanges;
			currElementColorChanges = ((double) (m_elemTreeTable[i] % colorChanges)) / ((double) colorChanges) ;

			// A fraction of 0 gives entry tableOffset+1 in full, not entry tableOffset.
			colorRed = (int) (currElementColorChanges * ((double)colTab[tableOffset][0]) + (1.0 - currElementColorChanges) * ((double)colTab[tableOffset+1][0]));
			colorGreen = (int) (currElementColorChanges * ((double)colTab[tableOffset][1]) + (1.0 - currElementColorChanges) * ((double)colTab[tableOffset+1][1]));
			colorBlue = (int) (currElementColorChanges * ((double)colTab[tableOffset][2]) + (1.0 - currElementColorChanges) * ((double)colTab[tableOffset+1][2]));
			colorWritten = new Color(colorRed,colorGreen,colorBlue);
			m_geom.setElementColor(i,colorWritten);
		}
	}
}
