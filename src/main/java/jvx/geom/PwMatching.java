package jvx.geom;

import java.util.Random;
import java.util.Vector;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

public class PwMatching extends PjWorkshop {

	/**
	 * The element set.
	 */
	protected PgElementSet m_elementSet;

	/**
	 * The matching: m_matching[i] is the number of the element that is matched
	 * with the i-th element; if i is unmatched, m_matching[i] = -1.
	 */
	private int m_matching[];

	/**
	 * The number of elements in m_elementSet.
	 */
	private int m_noe;

	/**
	 * The number of unmatched triangles.
	 */
	private int m_numUnmatched;

	/**
	 * The queue of outer elements that may be used to extend the alternating
	 * tree. Each entry is {outer element, neighbour, root}.
	 */
	private Vector m_outer;

	/**
	 * Outer elements that are refused to be used as a shortcut during the
	 * matching.
	 */
	private Vector m_refusedOuter;

	/**
	 * m_iPreviousOuter[i] is the outer element which pushed the inner
	 * element i into the alternating tree. -1 for elements that weren't
	 * pushed yet.
	 */
	private int m_iPreviousOuter[];

	/**
	 * For outer elements created by a blossom, m_oDeviation[i] is the element
	 * at which the path back to the root deviates. m_oDeviation[i] is -1 if no
	 * deviation was assigned to i.
	 */
	private int m_oDeviation[];

	/**
	 * Links between the elements of the path currently traced back to a root;
	 * -1 if unset.
	 */
	private int m_currentWay[];

	/**
	 * m_root[i] stores the root (of the alternating tree) of i.
	 */
	private int m_root[];

	/**
	 * m_triangleType[i] is 0 if i is a root element, 1 if i is an inner
	 * element, and 2 if i is an outer element; if i isn't in the alternating
	 * tree m_triangleType[i] is -1.
	 */
	private int m_triangleType[];

	// Constatnts showing if an element is up in the alternating structure.
	private static final int UNUSED = -1;

	private static final int ROOT = 0;

	private static final int INNER = 1;

	private static final int OUTER = 2;

	// Definition of preMatching constatnts.
	private int m_preMatching = 0;

	public static final int CONSERVATIVE = 0;

	public static final int DIJKSTRA = 1;

	public static final int GREEDY = 2;

	public static final int NONE = 3;

	/**
	 * Constructs an empty matching workshop. If a class inherits from this this
	 * constructor won't call init().
	 */
	public PwMatching() {
		super(PsConfig.getMessage(54441));
		if (getClass() == jvx.geom.PwMatching.class)
			init();
	}

	/**
	 * Set the geometry of the workshop, which is supposed to be a element set.
	 * Calls init() afterwards.
	 * 
	 * @param elementSet
	 *            element set for the workshop
	 */
	public void setGeometry(PgElementSet elementSet) {
		m_elementSet = elementSet;
		super.setGeometry(elementSet);
		init();
	}

	public void setPreMatching(int type) {
		m_preMatching = type;
	}

	/**
	 * Initialize the workshop.
	 */
	public void init() {
		super.init();
		if (m_elementSet != null) {
			if (m_elementSet.getDimOfElements() != 3)
				PsDebug.warning("Geometry is not triangulated.");
			// Initialize quadrangulation relevant information.
			if (!m_elementSet.checkNeighbour(false))
				m_elementSet.makeNeighbour();
			m_noe = m_elementSet.getNumElements();
			m_matching = new int[m_noe];
			m_iPreviousOuter = new int[m_noe];
			m_oDeviation = new int[m_noe];
			m_currentWay = new int[m_noe];
			m_root = new int[m_noe];
			m_triangleType = new int[m_noe];
			// Set everything to symbolise unused.
			for (int i = 0; i < m_noe; i++) {
				m_matching[i] = UNUSED;
				m_iPreviousOuter[i] = UNUSED;
				m_oDeviation[i] = UNUSED;
				m_currentWay[i] = UNUSED;
				m_root[i] = UNUSED;
				m_triangleType[i] = UNUSED;
			}
			// Initialize data structure.
			m_outer = new Vector();
			m_refusedOuter = new Vector();
		}
	}

	/**
	 * Restores the saved geometry and reinitializes the workshop.
	 */
	public void reset() {
		m_geom.copy(m_geomSave);
		m_elementSet.copy(m_geom);
		m_elementSet.update(m_elementSet);
		init();
	}

	/**
	 * The Dijkstra-based pre-matching. The distance map is computed from the
	 * vertices tagged with 1, or from the first vertex if no vertex is tagged.
	 * A triangle is matched across the edge opposite to the vertex whose
	 * distance is strictly smaller or strictly larger than the distances of
	 * both other vertices. Non-mutual matchings are dropped, after that a
	 * greedy matching is performed.
	 */
	public void dijkstraMatching() {
		int nov = ((PgPointSet) m_elementSet).getNumVertices();
		int noDijkstra = 0;
		for (int i = 0; i < nov; i++) {
			if (((PgPointSet) m_elementSet).hasTagVertex(i, 1))
				noDijkstra++;
		}
		PiVector dijkstraVector = new PiVector();
		if (noDijkstra == 0) {
			dijkstraVector.setSize(1);
			dijkstraVector.m_data[0] = 0;
		} else {
			dijkstraVector.setSize(noDijkstra);
			int helpCounter = 0;
			for (int i = 0; i < nov; i++) {
				if (((PgPointSet) m_elementSet).hasTagVertex(i, 1)) {
					dijkstraVector.m_data[helpCounter] = i;
					helpCounter++;
				}
			}
		}
		PiVector distance = PwGeodesic.getDijkstraDistance(m_elementSet,
				dijkstraVector);
		for (int i = 0; i < m_noe; i++)
			m_matching[i] = UNUSED;
		// Assign the matching.
		for (int element = 0; element < m_noe; element++) {
			PiVector elem = m_elementSet.getElement(element);
			PiVector neighbour = m_elementSet.getNeighbour(element);
			for (int i = 0; i < 3; i++) {
				if ((distance.m_data[elem.m_data[i]] < distance.m_data[elem.m_data[(i + 1) % 3]]
						&& distance.m_data[elem.m_data[i]] < distance.m_data[elem.m_data[(i + 2) % 3]])
						|| (distance.m_data[elem.m_data[i]] > distance.m_data[elem.m_data[(i + 1) % 3]] && distance.m_data[elem.m_data[i]] > distance.m_data[elem.m_data[(i + 2) % 3]])) {
					m_matching[element] = neighbour.m_data[i];
				}
			}
		}
		// make sure it is a clear matching
		for (int i = 0; i < m_noe; i++)
			if (m_matching[i] != UNUSED)
				if (m_matching[m_matching[i]] != i)
					m_matching[i] = UNUSED;
		greedyMatching();
	}

	/**
	 * Matches each triangle with its first neighbour if that neighbour's first
	 * neighbour is the triangle itself. Afterwards the greedy-method is used to
	 * match all remaining elements.
	 */
	public void conservativeMatching() {
		for (int i = 0; i < m_noe; i++)
			m_matching[i] = UNUSED;
		for (int i = 0; i < m_noe; i++) {
			if (m_matching[i] == UNUSED) {
				int neighbour = m_elementSet.getNeighbour(i).m_data[0];
				if (neighbour != -1 && m_elementSet.getNeighbour(neighbour).m_data[0] == i) {
					m_matching[i] = neighbour;
					m_matching[neighbour] = i;
				}
			}
		}
		// Use greedy matching for the remaining elements.
		greedyMatching();
	}

	/**
	 * Performes a greedy matching, i.e. matching each unmatched element with a
	 * free neighbour if there is one.
	 */
	public void greedyMatching() {
		for (int element = 0; element < m_noe; element++) {
			PiVector neighbour = m_elementSet.getNeighbour(element);
			if (m_matching[element] == UNUSED) {
				for (int i = 0; i < 3; i++) {
					if (neighbour.m_data[i] != UNUSED
							&& m_matching[neighbour.m_data[i]] == UNUSED) {
						m_matching[neighbour.m_data[i]] = element;
						m_matching[element] = neighbour.m_data[i];
						break;
					}
				}
			}
		}
	}

	/**
	 * Initializes all relevant data relating to the alternating trees: all
	 * unmatched triangles become roots of an alternating tree and their
	 * neighbours are queued as candidates.
	 */
	protected void setRoots() {
		m_numUnmatched = 0;
		for (int element = 0; element < m_noe; element++) {
			if (m_matching[element] == UNUSED) {
				m_numUnmatched++;
				m_triangleType[element] = ROOT;
				m_root[element] = element;
				// Make outer elements of a root.
				makeOuter(element);
			} else {
				m_root[element] = UNUSED;
				m_triangleType[element] = UNUSED;
			}
			m_iPreviousOuter[element] = UNUSED;
			m_oDeviation[element] = UNUSED;
			m_currentWay[element] = UNUSED;
		}
	}

	/**
	 * Puts the neighbours of an outer element into the queue of outer
	 * elements.
	 */
	private void makeOuter(int outerElem) {
		// Queue all neighbours which aren't matched to the element and which
		// aren't its previous outer element.
		PiVector neighbour = m_elementSet.getNeighbour(outerElem);
		for (int j = 0; j < 3; j++) {
			if (neighbour.m_data[j] != -1
					&& m_matching[neighbour.m_data[j]] != outerElem
					&& neighbour.m_data[j] != -1
					&& neighbour.m_data[j] != m_iPreviousOuter[outerElem]) {
				int help[] = new int[3];
				help[0] = outerElem;
				help[1] = neighbour.m_data[j];
				help[2] = m_root[outerElem];
				m_outer.addElement(help);
			}
		}
	}

	/**
	 * Looks for a way from the current root to an other root. Returns true if
	 * it was found a possibility to extend the alternating tree of the current
	 * root to an other root, false otherwise.
	 * 
	 * @return true if a root was reached
	 */
	protected boolean findMatching() {
		boolean foundANewRoot = false;
		while (!(m_outer.isEmpty())) {
			// Take an outer element from the queue.
			int actNbhs[] = (int[]) m_outer.elementAt(0);
			// Case: outer element is not up to date
			if (actNbhs[2] != m_root[actNbhs[0]] || m_matching[m_root[actNbhs[0]]] != -1) {
				m_outer.removeElementAt(0);
				continue;
			}
			int smallerElement = actNbhs[1];
			// Case: new inner element found.
			if ((m_triangleType[smallerElement] != UNUSED && m_matching[m_root[smallerElement]] != UNUSED)
					|| m_triangleType[smallerElement] == UNUSED) {
				m_outer.removeElementAt(0);
				int bigElement = m_matching[smallerElement];
				m_iPreviousOuter[bigElement] = UNUSED;
				m_oDeviation[smallerElement] = UNUSED;
				m_oDeviation[bigElement] = UNUSED;
				m_currentWay[smallerElement] = UNUSED;
				m_currentWay[bigElement] = UNUSED;
				m_triangleType[smallerElement] = INNER;
				m_triangleType[bigElement] = OUTER;
				m_iPreviousOuter[smallerElement] = actNbhs[0];
				m_root[smallerElement] = m_root[actNbhs[0]];
				m_root[bigElement] = m_root[actNbhs[0]];
				// Let the neighbours of the new outer element be candidates.
				makeOuter(bigElement);
			} else {
				// Case: smaller neighbour is outer element
				if (m_triangleType[smallerElement] == OUTER
						|| m_triangleType[smallerElement] == ROOT) {
					// These two elements are in the same alternating tree:
					// blossom is detected.
					if (m_root[actNbhs[0]] == m_root[smallerElement]) {
						m_outer.removeElementAt(0);
						createBlossom(actNbhs[0], smallerElement);
					} else {
						// These two elements are in different alternating
						// trees: alternating way between the two roots is
						// detected.
						m_outer.removeElementAt(0);
						// Extend matching.
						rematch(actNbhs[0], smallerElement);
						foundANewRoot = true;
						break;
					}
				} else {
					/*
					 * Refuse the usage of this outer element as short cut, but
					 * only if its root is not the root of the neighbour.
					 */
					if (m_root[actNbhs[0]] != m_root[smallerElement])
						m_refusedOuter.addElement(actNbhs);
					m_outer.removeElementAt(0);
				}
			}
		}
		return foundANewRoot;
	}

	/**
	 * Creates a blossom from two outer elements of the same alternating tree.
	 * Marks the ways of both elements back to the root via markPath, stores
	 * them, resets and then reassigns the roots of the outer elements on these
	 * ways, and turns the inner elements of the blossom into outer elements.
	 */
	private void createBlossom(int firstElement, int secondElement) {
		int root = m_root[firstElement];
		int firstSaveElem[] = new int[2];
		firstSaveElem[0] = firstElement;
		firstSaveElem[1] = secondElement;
		int restoredOuter = -1;
		// Save the elements of both ways in their own arrays.
		int wayLock[][] = new int[2][];
		for (int firstWay = 0; firstWay < 2; firstWay++) {
			// Mark the way to the root.
			markPath(firstSaveElem[firstWay], root);
			int nextIndex = 1;
			int elem = firstSaveElem[firstWay];
			// Count the length of the way and reset the roots of its outer
			// elements; remember the first one that had no root already.
			while (elem != root) {
				nextIndex = nextIndex + 2;
				if (restoredOuter == -1 && m_root[elem] == -1)
					restoredOuter = elem;
				m_root[elem] = -1;
				elem = m_currentWay[m_matching[elem]];
			}
			wayLock[firstWay] = new int[nextIndex];
			// Store the way as pairs of an outer element and its match,
			// ending with the root.
			int wayIndex = 0;
			elem = firstSaveElem[firstWay];
			while (elem != root) {
				wayLock[firstWay][wayIndex] = elem;
				wayIndex++;
				wayLock[firstWay][wayIndex] = m_matching[elem];
				wayIndex++;
				elem = m_currentWay[m_matching[elem]];
			}
			wayLock[firstWay][wayIndex] = elem;
			// Clean m_currentWay referenzs.
			for (int j = 0; j < nextIndex; j = j + 2) {
				m_currentWay[wayLock[firstWay][j]] = UNUSED;
			}
		}
		// Set new blossoms root.
		for (int firstWay = 0; firstWay < 2; firstWay++) {
			int length = wayLock[firstWay].length;
			for (int j = 0; j < length; j = j + 2) {
				m_root[wayLock[firstWay][j]] = root;
			}
		}
		/*
		 * All elements of the blossom were in the alternating tree of root
		 * already.
		 */
		if (restoredOuter == -1)
			restoredOuter = root;
		for (int firstWay = 0; firstWay < 2; firstWay++) {
			// Walk the way up to restoredOuter, set missing previous outer
			// elements and turn inner elements into outer elements with a
			// deviation reference.
			int elem = firstSaveElem[firstWay];
			int indexInWay = 0;
			int backRef;
			if (m_iPreviousOuter[firstSaveElem[firstWay]] != UNUSED)
				backRef = firstSaveElem[firstWay];
			else
				backRef = -1;
			boolean setNewBackRef = true;
			while (elem != restoredOuter) {
				indexInWay++;
				// The way is stored in pairs, so the next outer element is
				// two steps ahead.
				indexInWay++;
				if (wayLock[firstWay][indexInWay] != restoredOuter
						&& m_iPreviousOuter[wayLock[firstWay][indexInWay]] == UNUSED)
					m_iPreviousOuter[wayLock[firstWay][indexInWay]] = m_matching[elem];
				if (m_triangleType[m_matching[elem]] == INNER) {
					m_triangleType[m_matching[elem]] = OUTER;

					// Queue the neighbours of the new outer element.
					makeOuter(m_matching[elem]);

					// Remember where the way to the root deviates.
					m_oDeviation[m_matching[elem]] = backRef;
					if (setNewBackRef) {
						setNewBackRef = false;
						backRef = UNUSED;
					}
				} else {
					if (setNewBackRef == false) {
						setNewBackRef = true;
						backRef = elem;
					}
				}
				elem = wayLock[firstWay][indexInWay];
			}
		}
		/*
		 * Set the new m_iPreviousOuter pointing to the other end of the way, if
		 * it was not yet pointing anywhere else.
		 */
		for (int firstWay = 0; firstWay < 2; firstWay++) {
			if (firstSaveElem[firstWay] != restoredOuter
					&& m_iPreviousOuter[firstSaveElem[firstWay]] == UNUSED)
				m_iPreviousOuter[firstSaveElem[firstWay]] = firstSaveElem[(firstWay + 1) % 2];
		}
	}

	/**
	 * Called from findMatching, when a way between two roots was found. Marks
	 * the way of both elements to their roots via markPath, flips the matching
	 * along these ways, matches the two elements with each other and resets
	 * the data of all elements of the found way. Refused outer elements that
	 * became usable are queued again.
	 */
	private void rematch(int left, int right) {
		int leftRight[] = new int[2];
		leftRight[0] = left;
		leftRight[1] = right;
		// Flip matching.
		for (int i = 0; i < 2; i++) {
			int lrElem2 = leftRight[i];
			int root = m_root[lrElem2];
			markPath(leftRight[i], root);
			int lrElem1 = m_matching[lrElem2];
			while (lrElem2 != root) {
				int temp = lrElem1;
				lrElem2 = m_currentWay[temp];
				lrElem1 = m_matching[lrElem2];
				m_matching[lrElem2] = temp;
				m_matching[temp] = lrElem2;
				// Deselect all referenz-data: it's flipped.
				m_triangleType[lrElem2] = UNUSED;
				m_triangleType[temp] = UNUSED;
				m_oDeviation[lrElem2] = UNUSED;
				m_oDeviation[temp] = UNUSED;
				m_iPreviousOuter[lrElem2] = UNUSED;
				m_iPreviousOuter[temp] = UNUSED;
				// Remove relation to root too: it's flipped yet.
				m_root[lrElem2] = UNUSED;
				m_root[temp] = UNUSED;
				// Deselect way that is not needed.
				m_currentWay[lrElem2] = UNUSED;
				m_currentWay[temp] = UNUSED;
			}
			// Match the two elements with each other.
			m_matching[leftRight[i]] = leftRight[(i + 1) % 2];
			m_triangleType[leftRight[i]] = UNUSED;
			m_oDeviation[leftRight[i]] = UNUSED;
			m_iPreviousOuter[leftRight[i]] = UNUSED;
			m_currentWay[leftRight[i]] = UNUSED;
		}
		// Enable suitable stored outer elements into the outer list again.
		for (int i = m_refusedOuter.size() - 1; i >= 0; i--) {
			int helpNeighbours[] = (int[]) m_refusedOuter.elementAt(i);
			int otherRoot = helpNeighbours[2];
			if ((m_root[helpNeighbours[1]] == m_root[leftRight[0]]
					|| m_root[helpNeighbours[1]] == m_root[leftRight[1]] || m_root[helpNeighbours[1]] == UNUSED)
					&& m_root[helpNeighbours[0]] != m_root[leftRight[0]]
					&& m_root[helpNeighbours[0]] != m_root[leftRight[1]]
					&& m_matching[otherRoot] == UNUSED) {
				m_outer.addElement(helpNeighbours);
				m_refusedOuter.removeElementAt(i);
			} else {
				if (otherRoot == m_root[leftRight[0]]
						|| otherRoot == m_root[leftRight[1]]
						|| m_matching[otherRoot] != UNUSED) {
					m_refusedOuter.removeElementAt(i);
				}
			}
		}
		// Reset root made to match.
		m_root[leftRight[0]] = UNUSED;
		m_root[leftRight[1]] = UNUSED;
		m_numUnmatched -= 2;
	}

	/**
	 * Marks the way from left to right in m_currentWay by following the
	 * previous outer elements, recursing through deviations where they are
	 * set.
	 */
	private void markPath(int left, int right) {
		if (left == right)
			return;
		if (m_matching[left] == right)
			return;
		int lrelem = left;
		while (m_oDeviation[lrelem] == UNUSED) {
			m_currentWay[m_matching[lrelem]] = m_iPreviousOuter[m_matching[lrelem]];
			m_currentWay[m_currentWay[m_matching[lrelem]]] = m_matching[lrelem];
			lrelem = m_currentWay[m_matching[lrelem]];
			if (lrelem == right)
				return;
		}
		// Mark the way from the deviation back to the match of lrelem.
		markPath(m_oDeviation[lrelem], m_matching[lrelem]);
		// Continue over a neighbour of the deviation which is neither its
		// match nor its previous outer element.
		PiVector deviationNeighbours = m_elementSet
				.getNeighbour(m_oDeviation[lrelem]);
		for (int j = 0; j < 3; j++) {
			if (deviationNeighbours.m_data[j] != m_matching[m_oDeviation[lrelem]]
					&& deviationNeighbours.m_data[j] != m_iPreviousOuter[m_oDeviation[lrelem]]) {
				m_currentWay[deviationNeighbours.m_data[j]] = m_oDeviation[lrelem];
				m_currentWay[m_oDeviation[lrelem]] = deviationNeighbours.m_data[j];
				markPath(deviationNeighbours.m_data[j], right);
				break;
			}
		}
	}

	/**
	 * Turn all triangles such that the edges, which form pairs through their
	 * triangles, start with the same index.
	 */
	public void turnTriangles() {
		int turnTo = -1;
		for (int element = 0; element < m_noe; element++) {
			PiVector neighbour = m_elementSet.getNeighbour(element);
			if (m_matching[element] == UNUSED)
				turnTo = 0;
			for (int j = 0; j < 3; j++) {
				if (neighbour.m_data[j] == m_matching[element]) {
					turnTo = j;
					break;
				}
			}
			if (turnTo == 1) {
				PiVector elem = m_elementSet.getElement(element);
				int help = elem.m_data[0];
				elem.m_data[0] = elem.m_data[1];
				elem.m_data[1] = elem.m_data[2];
				elem.m_data[2] = help;
				int helpNbhs = neighbour.m_data[0];
				neighbour.m_data[0] = neighbour.m_data[1];
				neighbour.m_data[1] = neighbour.m_data[2];
				neighbour.m_data[2] = helpNbhs;
			} else if (turnTo == 2) {
				PiVector elem = m_elementSet.getElement(element);
				int help = elem.m_data[0];
				elem.m_data[0] = elem.m_data[2];
				elem.m_data[2] = elem.m_data[1];
				elem.m_data[1] = help;
				int helpNbhs = neighbour.m_data[0];
				neighbour.m_data[0] = neighbour.m_data[2];
				neighbour.m_data[2] = neighbour.m_data[1];
				neighbour.m_data[1] = helpNbhs;
			}
		}
	}

	/**
	 * The core of the workshop: matches all triangles of the geometry.
	 * init() must be called before.
	 */
	public void match() {
		// Pre-match.
		if (m_preMatching == CONSERVATIVE)
			conservativeMatching();
		else if (m_preMatching == DIJKSTRA)
			dijkstraMatching();
		else if (m_preMatching == GREEDY)
			greedyMatching();
		// Initialize alternating trees.
		setRoots();
		// Find alternating ways between roots.
		while (m_numUnmatched >= 2 && findMatching()) {
		}
		// Turn triangles to order pairs.
		turnTriangles();
		m_elementSet.update(m_elementSet);
	}

	/**
	 * The same as match() but closes the holes of the geometry before
	 * matching and removes the added elements afterwards.
	 */
	public void matchAllInner() {
		// Save all boundary stuff, as closing holes would delete it.
		int noe = m_noe;
		PgBndPolygon pol[] = null;
		boolean hasBoundary = false;
		if (m_elementSet.hasBoundary()) {
			hasBoundary = true;
			pol = (PgBndPolygon[]) PsObject.clone(m_elementSet.getBoundaries());
		}
		// Closing holes.
		PwCleanMesh.closeHoles(m_elementSet);
		// Inner elements and boundary elements.
		init();
		// Pre-match.
		if (m_preMatching == CONSERVATIVE)
			conservativeMatching();
		else if (m_preMatching == DIJKSTRA)
			dijkstraMatching();
		else if (m_preMatching == GREEDY)
			greedyMatching();
		// Initialize alternating trees.
		setRoots();
		// Find alternating ways between roots.
		while (m_numUnmatched >= 2 && findMatching()) {
		}
		// Take out the matching of boundaries.
		for (int i = 0; i < noe; i++) {
			if (m_matching[i] >= noe)
				m_matching[i] = UNUSED;
			
			PiVector m_neighbours = m_elementSet.getNeighbour(i);
			
			for (int j = 0; j < 3; j++) {
				if (m_neighbours.m_data[j] >= noe)
					m_neighbours.m_data[j] = UNUSED;
			}
		}
		// Set back geometry.
		m_elementSet.setNumElements(noe);
		this.m_noe = noe;
		turnTriangles();
		if (hasBoundary)
			m_elementSet.setBoundary(pol);
		m_elementSet.update(m_elementSet);
		init();
	}

	/**
	 * Transforms the triangle set into a quad set given by the current
	 * matching. Unmatched triangles remain triangles.
	 */
	public void makeQuadrangulation() {
		int nUnpairs = 0;
		// Triangule neighbourship.
		PiVector help1[] = new PiVector[m_noe];
		// A converter from triangleNumbers to quadNumbers.
		int oldToNew[] = new int[m_noe];
		// Now we make all quads out of the set of triangles.
		for (int i = 0; i < m_noe; i++) {
			PiVector neighbours = m_elementSet.getNeighbour(i);
			// Keep the old neighbours unless the element becomes a quad.
			help1[i] = neighbours;
			// Sort out elements which were already merged into a quad.
			if (!m_elementSet.hasTagElement(i, 2)) {
				oldToNew[i] = i;
				// Unpaired elements are those that do not have 3 neighbours,
				// whose first neighbour is missing, or whose first neighbour's
				// first neighbour is not i.
				if (neighbours.getSize() != 3 || neighbours.m_data[0] == -1) {
					nUnpairs++;
					continue;
				}
				int matched = neighbours.m_data[0];
				PiVector matchedNeighbours = m_elementSet.getNeighbour(matched);
				if (matchedNeighbours.getSize() != 3 || matchedNeighbours.m_data[0] != i) {
					nUnpairs++;
					continue;
				}
				PiVector triangle1 = m_elementSet.getElement(i);
				PiVector triangle2 = m_elementSet.getElement(matched);
				// The order of the neighbours of the matched triangle depends
				// on whether both triangles share their second vertex.
				boolean turnTriangle = true;
				if (triangle1.m_data[1] == triangle2.m_data[1])
					turnTriangle = false;
				if (m_elementSet.getDimOfElements() == 3)
					m_elementSet.setDimOfElements(-1);
				if (turnTriangle) {
					help1[i] = new PiVector(
							matchedNeighbours.m_data[1],
							matchedNeighbours.m_data[2],
							neighbours.m_data[1],
							neighbours.m_data[2]);
				} else {
					help1[i] = new PiVector(
							matchedNeighbours.m_data[2],
							matchedNeighbours.m_data[1],
							neighbours.m_data[1],
							neighbours.m_data[2]);
				}
				// set quad instead of the triangle there
				m_elementSet.setElement(i,
						new PiVector(
								triangle1.m_data[0],
								triangle1.m_data[1],
								triangle2.m_data[0],
								triangle1.m_data[2]));
				// the current matched element is unused
				oldToNew[matched] = i;
				m_elementSet.setTagElement(matched, 2);
				// combine normals and colors
				if (m_elementSet.hasElementNormals()) {
					m_elementSet.getElementNormal(i).blend(0.5,
							m_elementSet.getElementNormal(i), 0.5,
							m_elementSet.getElementNormal(matched));
				}
				// Combine the vectors of element based vector fields.
				int nVec = ((PgPointSet) m_elementSet).getNumVectorFields();
				if (nVec > 0) {
					for (int row = 0; row < nVec; row++) {
						PgVectorField vectorField = ((PgPointSet) m_elementSet)
								.getVectorField(row);
						if (vectorField.getBasedOn() == 1) {
							vectorField.getVector(i).blend(0.5,
									vectorField.getVector(i), 0.5,
									vectorField.getVector(matched));
						}
					}
				}
				if (m_elementSet.hasElementColors()) {
					m_elementSet.setElementColor(i, PdColor.blend(0.5,
							m_elementSet.getElementColor(i), 0.5,
							m_elementSet.getElementColor(matched)));
				}
				if (m_elementSet.hasElementBackColors()) {
					m_elementSet.setElementBackColor(i, PdColor.blend(0.5,
							m_elementSet.getElementBackColor(i), 0.5, m_elementSet
									.getElementBackColor(matched)));
				}
			}
		}
		// Assure consistency of element textures.
		if (m_elementSet.hasElementTextures()) {
			m_elementSet.assureElementTextures();
		}
		// Substitute element indices of the new neighbourship.
		for (int i = 0; i < m_noe; i++) {
			int length = help1[i].getSize();
			for (int j = 0; j < length; j++) {
				if (help1[i].m_data[j] != -1) {
					help1[i].m_data[j] = oldToNew[help1[i].m_data[j]];
				}
			}
		}
		m_elementSet.setNeighbours(help1);
		// The neighbour array has been transformed to the new numeration, so now
		// the garbage can be removed.
		m_elementSet.removeMarkedElements();
		if (nUnpairs == 0)
			m_elementSet.setDimOfElements(4);
		else
			m_elementSet.setDimOfElements(-1);
		// Finalize.
		m_elementSet.update(m_elementSet);
	}

	/**
	 * Generates some random turns for the triangles of the geomettry.
	 */
	public void scrambleTriangles() {
		int turnTo = -1;
		Random rand = new Random();
		for (int element = 0; element < m_noe; element++) {
			turnTo = Math.abs(rand.nextInt()) % 3;
			if (turnTo == 1) {
				PiVector elem = m_elementSet.getElement(element);
				PiVector neighbour = m_elementSet.getNeighbour(element);
				int help = elem.m_data[0];
				elem.m_data[0] = elem.m_data[1];
				elem.m_data[1] = elem.m_data[2];
				elem.m_data[2] = help;
				int helpNbhs = neighbour.m_data[0];
				neighbour.m_data[0] = neighbour.m_data[1];
				neighbour.m_data[1] = neighbour.m_data[2];
				neighbour.m_data[2] = helpNbhs;
			} else if (turnTo == 2) {
				PiVector elem = m_elementSet.getElement(element);
				PiVector neighbour = m_elementSet.getNeighbour(element);
				int help = elem.m_data[0];
				elem.m_data[0] = elem.m_data[2];
				elem.m_data[2] = elem.m_data[1];
				elem.m_data[1] = help;
				int helpNbhs = neighbour.m_data[0];
				neighbour.m_data[0] = neighbour.m_data[2];
				neighbour.m_data[2] = neighbour.m_data[1];
				neighbour.m_data[1] = helpNbhs;
			}
		}
	}
}
