package jvx.geom;

import jv.object.PsDebug;
import jv.object.PsObject;

/**
 * Class implementing a priority queue.
 *
 * For each element x a key(x) is given which defines the relative priority of x 
 * with respect to all other elements stored in the heap. 
 * These keys are used to make the extraction of the element with currently 
 * minimal key cheap. (This class implements a heap.)
 *
 * The set of elements for which the heap is built is a subset of the integers 
 * from 0, ..., n. During the life time of the heap elements can be added to 
 * or removed from the heap, these constraints hold all the time. Elements 
 * with minimal keys can be extracted from the heap efficiently.
 *
 * Elements are enqueued or dequeued to the heap. The order of the elements
 * within the heap is determined by the given keys.
 */
public final class PuPriorityQueue extends PsObject {
	/**
	 * contains the elements currently stored in the generated
	 * heap.
	 * Element means here the Id of the element.
	 */
	protected int[]      m_elements;

	/**
	 * assigns to each element, which might be stored in the heap,
	 * its key. 
	 */
	protected double[]   m_keys;

	/**
	 * reflects the current position of each element in m_elements.
	 * p = m_position[x] is the position of the element with id x.
	 * if x is not an element of the heap m_positions[x] is at least the heap size.
	 */
	protected int[]      m_positions;

	/**
	 * indicates the current number of elements stored in the heap.
	 */
	protected int        m_heapSize;


	/**
	 * Returns true if specified element is enqueued to the heap, otherwise false.
	 * @param element element to check for
	 * @return returns true if specified element is enqueued to the heap, otherwise false.
	 */
	public     boolean     isElement(int element) {
		// Ids outside the arrays are reported as absent instead of throwing, so callers may probe
		// any integer.
		if ((element < 0) || (m_positions.length <= element))
			return false;
		// Absent ids are marked by a position of at least the heap size, so no separate membership
		// flag is kept.
		if (m_positions[element] >= m_heapSize)
			return false;
		else
			return true;
	}

	/**
	 * Returns the element enqueued to this heap which is located at the specified 
	 * position inside the array representing the heap.
	 * If the position is out of range -1 is returned.
	 * @param pos specified position where to find the element.
	 * @return the element located at specified position 
	 * (inside the array representing the heap), 
	 * -1 if the position is out of range.
	 */
	public     int          getElement(int pos) {
		// The range check uses the array length and not the heap size, so positions between
		// heapSize and length-1 still return a leftover id.
		if ((pos >= m_elements.length) || (pos < 0)) {
			PsDebug.warning("specified position: " + pos + " "
				      + "is out of the range of the heap.");
			return -1;
		} else {
			return m_elements[pos];
		}
	}

	/**
	 * Returns an array containing all the elements which are enqueued to the heap. 
	 * Be aware, this array may contain more elements as the heap size is, it contains 
	 * values at position 0 to heapSize - 1. The rest of the array is filled with 'random' 
	 * (ids of elements not stored inside the heap) values. 
	 * These additional ids are taken from the removed elements during all former activities.
	 * @return an array containing all the elements which are enqueued to the heap. 
	 */
	public     int[]        getElements() {
		// This is the live backing array, not a copy; writing into it breaks the position index.
		return m_elements;
	}

	/**
	 * Returns the array of keys, indexed by the id of the element.
	 * Entries of elements not stored in the heap keep their last values.
	 * @return the array of keys.
	 */
	public     double[]     getKeys() {
		return m_keys;
	}

	/**
	 * Returns the key stored for the specified element.
	 * If the element is out of the range of this heap infinity is returned.
	 * @param  element specified element which should be searched
	 * @return the key of the specified element, 
	 * infinity if the element is out of range.
	 */
	public     double       getKey(int element) {
		// Out-of-range ids get infinity, which sorts after every finite key.
		if ((element < 0) || (m_positions.length <= element)) {
			PsDebug.warning("specified element: " + element + " "
				      + "is out of the range of the heap.");
			return Double.POSITIVE_INFINITY;
		} else {
			return m_keys[element];
		}
	}

	/**
	 * Returns the position of the specified element in this priority queue, if element not stored in this heap -1 returned.
	 * @param  element specified element which should be searched
	 * @return the position of the specified element in this priority queue, 
	 * if element not stored in this heap -1 returned.
	 */
	public     int          getPosition(int element) {
		if ((element < 0) || (m_positions.length <= element)) {
			PsDebug.warning("specified element: " + element + " "
				      + "is out of the range of the heap.");
			return -1;
		} else {
			// A stored position at or beyond the heap size means the element was removed or never
			// enqueued, so -1 is returned.
			if (m_positions[element] < m_heapSize)
				return m_positions[element];
			else
				return -1;
		}
	}

	/**
	 * Returns the array of positions, indexed by the id of the element.
	 * Entries of elements not stored in the heap are at least the heap size.
	 * @return the array of positions.
	 */
	public     int[]        getPositions() {
		return m_positions;
	}

	/**
	 * Returns the (current) key of the element which is currently stored as 
	 * the head of the heap, i.e. the element having the minimal key
	 * @return the (current) key of the head element of this heap,
	 * infinity if heap empty.
	 */
	public     double       getKeyOfMin() {
		if (m_heapSize < 1) {
			PsDebug.warning("cannot return the key of the minimun, because the heap is empty.");
			return Double.POSITIVE_INFINITY;
		} else {
			// The root at position 0 always holds the minimal key while the heap property is kept.
			return m_keys[m_elements[0]];
		}
	}
	
	/**
	 * Returns the number of currently stored elements.
	 * @return the current heap size.
	 */
	public     int          getHeapSize() {
		return m_heapSize;
	}


	/**
	 * Constructs a heap containing no elements for a maximum of the
	 * specified number of elements. The empty heap can be used to enqueue 
	 * elements later on to the heap.
	 * This constructor is highly recommended for usage within a priority 
	 * queue which enqueues elements using the enqueue method.
	 * The construction of an empty heap needs $O(n)$ steps.
	 * The possible maximum number of elements are 0,...,size - 1.
	 * The heap array needs for the upper given 'size' additionally 
	 * 3 vectors with many fields, i.e. $3n$ where n stands for size.
	 * @param  size  the number of maximal elements to enqueue to the heap,  
	 * elements from 0 to size -1 can be ordered.
	 * @see enqueue
	 */
	public     PuPriorityQueue(int size) {
		// All three arrays have the same length, which bounds the ids to 0..size-1 for the whole
		// life of the queue.
		m_elements  = new int[size];
		m_positions = new int[size];
		m_keys      = new double[size];
		m_heapSize  = 0;
		double k = Double.MAX_VALUE;

		for (int i = 0; i < size; i++) {
			m_keys[i] = k;
			m_elements[i] = i;
			// Integer.MAX_VALUE is never below the heap size, so every id starts out absent.
			m_positions[i] = Integer.MAX_VALUE;
		}
	}

	/**
	 * Constructs a heap for elements specified in this array and for keys given 
	 * within this array, by constructing first up a binary heap with O(n) steps. 
	 * The assignment between the keys and the ids of the elements is given by 
	 * their position within the array, i.e. the key of the 
	 * element with id k is stored at keys[k].
	 * The possible maximum number of elements are 0,...,keys.length - 1.
	 * The heap array needs for the upper given 'keys.length' additionally 
	 * 3 vectors with many fields, i.e. $3n$ where n stands for keys.length.
	 * @param keys  contains the keys of each element. The key of the element 
	 * with id k is stored at keys[k].
	 * @see changeKey
	 */
	public     PuPriorityQueue(double[] keys) {
		m_elements  = new int[keys.length];
		m_positions = new int[keys.length];
		m_keys      = new double[keys.length];
		m_heapSize  = keys.length;
		for (int i = 0; i < keys.length; i++) {
			m_keys[i]     = keys[i];
			m_elements[i] = i;
			m_positions[i] = i;
		}
		// Bottom-up heap construction runs in O(n); for 10 elements it calls heapify for positions
		// 5 down to 0, and heapify ignores children beyond the heap size.
		for (int i = m_heapSize >> 1; i >= 0; i--) {
			heapify(i);
		}
	}

	/**
	 * Constructs a heap containing all elements 0,...,size - 1,
	 * each of them with the same specified key.
	 * @param size number of elements stored in the heap
	 * @param key  key of every element
	 */
	public     PuPriorityQueue(int size, double key) {
		m_elements  = new int[size];
		m_positions = new int[size];
		m_keys      = new double[size];
		m_heapSize  = size;
		// all keys are equal, thus the identity order is already a heap
		for (int i = 0; i < size; i++) {
			m_keys[i]      = key;
			m_elements[i]  = i;
			m_positions[i] = i;
		}
	}

	/**
	 * Enqueues an element once to this heap with the specified key. 
	 * The element is appended at the end of the heap and then moved up
	 * to its place, which needs O(log n) steps.
	 * Only elements with ids from 0 to the maximum given at construction
	 * can be enqueued.
	 * @param  key key to order the new element within the heap
	 * @param  element element to enqueue with specified key
	 * @return true if element was succesfully enqueued. (Element was not already an element of this heap!),
	 * false if element could not enqueued.
	 * @see decreaseKey
	 */
	public     boolean     enqueue(int element, double key) {
		// This check guards the array accesses below, so an out-of-range id is warned about
		// instead of throwing.
		if ((element < m_keys.length) && (element >= 0)) {
			//no element added twice
			if (m_positions[element] < m_heapSize)
				return false;
			/* first add the element at the end */
			m_keys[element]           = key;
			// Appending first gives the element a valid position, so decreaseKey sees it as a
			// member and sifts it up; with an equal key decreaseKey is still accepted.
			m_elements[m_heapSize]    = element;
			m_positions[element]      = m_heapSize;
			m_heapSize++;
			/* move the element up to its place */
			decreaseKey(element, key);
			return true;
		} else {
			PsDebug.warning("Element: "+element+" is out of range for the heap.");
			return false;
		}
	}


	/**
	 * Returns the position of the left child of the specified position.
	 * @param i specified element node 
	 * @return the position of the left child of the element
	 * at position i.
	 */
	protected final int          left(int i) {
		// Zero-based layout: position 2 has children 5 and 6, and parent (2-1)>>1 = 0.
		return (i << 1) + 1;
	}

	/**
	 * Returns the position of the right child of the specified position.
	 * @param i specified element node 
	 * @return the position of the right child of the element
	 * at position i.
	 */
	protected final int          right(int i) {
		return (i << 1) + 2;
	}

	/**
	 * Returns the position of the parent of the specified position.
	 * @param i specified element node 
	 * @return the position of the parent of the element
	 * at position i.
	 * returns -1 if no parent available, i.e. i == 0.
	 */
	protected final int          parent(int i) {
		// the parent of 0 is root, which has no parent
		if (i == 0) {
			return -1;
		} else {
			return (i - 1) >> 1;
		}
	}
    

	/**
	 * Rearrange this heap with the root node i.
	 * @param i position of the root node 
	 * @see decreaseKey
	 */
	protected final void        heapify(int i) {
		// Children at or beyond m_heapSize belong to removed elements and are ignored by the
		// bounds checks below.
		int l = left(i); // id of left node
		int r = right(i); // id of right node
		int min;

		// set the minimum
		if ((l < m_heapSize) && (m_keys[m_elements[l]] < m_keys[m_elements[i]]))
			min = l;
		else
			min = i;

		// Strict comparisons keep the root in place on ties, so equal keys do not cause swaps.
		if ((r < m_heapSize) && (m_keys[m_elements[r]] < m_keys[m_elements[min]]))
			min = r;

		// if min is not yet the minimum, reorder the nodes and 
		// rearrange with the new principle root
		if (min != i) {
			int tmp = m_elements[i];
			int oldI = i;

			// Positions and elements are swapped together so that m_positions[m_elements[p]] == p
			// holds after each step.
			m_positions[m_elements[i]]    = min; // set the root to the smaller value
			m_elements[i]                 = m_elements[min];
			m_positions[m_elements[min]]  = oldI; // set previous root node down
			m_elements[min]               = tmp;

			// Only the subtree the old root moved into can violate the heap property, so the
			// recursion goes down one path of depth log n.
			heapify(min);
		}
	}

	/**
	 * Removes the element with minimal key from this heap and returns it.
	 * @return the removed element,
	 * -1 if no element was stored inside this heap.
	 */
	public     int          extractMin() {
		// A single element is handled apart because the general path below would move the last
		// element onto itself and then mark it as present.
		if (m_heapSize <= 1) {
			if (m_heapSize == 1) {
				// only one element left, remove it
				m_heapSize = 0;
				// The array length is at least the new heap size of 0, so the removed element
				// counts as absent.
				m_positions[m_elements[0]] = m_keys.length;
				return m_elements[0];
			} else {
				// no element left in this heap
				return -1;
			}
		}
		int min;

		// delete the root, i.e. set the minimum to the root

		// set the position of the element to MAX_VALUE, 
		// to allow less checks that element is in the queue if
		// get position is used.
		min = m_elements[0];
		// This is set before the last element is moved into slot 0; if the root were the last
		// element it would be overwritten, but heap size is at least 2 here.
		m_positions[min] = Integer.MAX_VALUE;
		// change the number of elements
		// set the last element to the root
		m_positions[m_elements[m_heapSize - 1]] = 0;
		m_elements[0] = m_elements[m_heapSize - 1];

		// The heap size shrinks before heapify so that the old last slot is no longer treated as a
		// child.
		m_heapSize--;
		// get again a heap structure with the help of heapify
		heapify(0);

		return min;
	}


	/**
	 * Increases the key value of the specified element of this heap 
	 * to the given key and moves the element down to its place.
	 * The number of steps are bounded by the 
	 * depth of the heap, i.e. log(n).
	 * @param element Element to change the key for
	 * @param  key  new key value for element
	 * @return true if the key of the element was updated successfully, 
	 * false (heap unchanged) if element not stored in this heap or if new key smaller than old one.
	 * @see decreaseKey
	 * @see changeKey
	 */
	public     boolean     increaseKey(int element, double key) {
		if (!isElement(element))
			return false;
		// An equal key is accepted and still runs heapify, which then does nothing.
		if (m_keys[element] > key)
			return false;

		m_keys[element]      = key;
		// A larger key can only break the order toward the children, so sifting down is enough.
		heapify(m_positions[element]);

		return true;
	}


	/**
	 * Decreases the key value of the specified element of this heap 
	 * to the given key and moves the element up to its place.
	 * The needed number of steps are bounded by the depth of the heap, i.e. log(n).
	 * @param element Element to change the key for
	 * @param  key  new key value for element
	 * @return true if the key of the element was updated successfully,
	 * false (heap unchanged) if element not stored in this heap or if new key larger than old one.
	 * @see increaseKey
	 * @see changeKey
	 */
	public     boolean     decreaseKey(int element, double key) {
		if (!isElement(element)) 
			return false;
		// a larger key is rejected, heap remains unchanged
		if (m_keys[element] < key)
			return false;

		int pos    = m_positions[element];
		// For pos 0 this gives (−1)>>1 = −1, which ends the loop at once.
		int parent = (pos - 1) >> 1;
		m_keys[element]      = key;

		/* now order it around */
		while ((parent >= 0) && (m_keys[element] < m_keys[m_elements[parent]])) {
			//bring to top of queue if new minimum
			int tmp = m_elements[pos];
			int oldPos = pos;

			// Each swap keeps the positions array and the elements array consistent, just as
			// heapify does.
			m_positions[m_elements[pos]]    = parent;
			m_elements[pos]                 = m_elements[parent];
			m_positions[m_elements[parent]] = oldPos;
			m_elements[parent]              = tmp;
			pos                             = parent;
			parent                          = (pos - 1) >> 1;
		}
		return true; // decrease key successfully
	}


	/**
	 * Clears the queue by setting the number of elements to 0 and resetting
	 * the keys, elements and positions.
	 */
	public     void     emptyHeap() {
		m_heapSize = 0;
		double k = Double.MAX_VALUE;

		// Elements are reset to the identity order so that a later enqueue sees no stale ids in
		// the array.
		for (int i = m_elements.length - 1; i >= 0; i--) {
			m_keys[i] = k;
			m_elements[i] = i;
			m_positions[i] = Integer.MAX_VALUE;
		}
	}

	/**
	 * Sets a new key for the given element of this heap.
	 * The needed number of steps depends heavily on the location of the changed
	 * key with respect to its old position. Think of an element with small key 
	 * at the top of this heap. Now an increase of the key yield to a necessary 
	 * heapify operation in order to restore the heap structure. The number of steps are 
	 * bounded by the depth of the heap, i.e. log(n).
	 * @param  element Element to change the key for
	 * @param  key  new value of the key for the element
	 * @return false if element not stored in this heap, otherwise true.
	 * @see increaseKey
	 * @see decreaseKey
	 */
	public     boolean     changeKey(int element, double key) {
		if (!isElement(element))
			return false;

		// Equal keys change nothing but still return true.
		if (m_keys[element] < key)
			increaseKey(element, key);
		else if (m_keys[element] > key)
			decreaseKey(element, key);

		return true;
	}

	/**
	 * If element is enqueued to this heap the current key of the element 
	 * is decreased if the given key is smaller than the previous key,
	 * otherwise the specified element is enqueued with the given key. 
	 *
	 * The number of steps are 
	 * bounded by the depth of the heap, i.e. log(n).
	 *
	 * This function should be used inside a dijkstra algorithm if it is possible
	 * to reach a node via different nodes (non double linked). Otherwise a decrease
	 * key function only has to be called if the element is not stored
	 * in the heap(isElement(element)).
	 *
	 * @param element Element to decreaseKey or enqueue
	 * @param key  new key for element
	 * @return false if element already stored in the queue and new key not smaller 
	 * than old one, otherwise true.
	 * @see increaseKey
	 * @see decreaseKey
	 */
	public     boolean     enqueueOrDecrease(int element, double key) {
		// There is no range check here, so an id outside 0..length-1 throws instead of warning,
		// unlike enqueue.
		if (m_positions[element] < m_heapSize) {
			/* the element is already in the queue, thus update the key of the element
			 * if new key is smaller than the previous stored key for the element */
			if (key < m_keys[element]) {
				decreaseKey(element, key);
				return true;
			} else {
				return false;
			}
		}
		/* element not in the queue -> therefore enqueue this element with the new key */
		enqueue(element, key);
		return true;
	}
	
	/**
	 * Make and return a copy of this object.
	 */
	public Object clone() {
		// The loop writes into queue's own arrays, allocated here so that they do not share storage
		// with this queue.
		PuPriorityQueue queue = (PuPriorityQueue)super.clone();
		queue.m_heapSize = m_heapSize;
		queue.m_keys = new double[m_keys.length];
		queue.m_elements = new int[m_elements.length];
		queue.m_positions = new int[m_positions.length];
		for (int i = 0; i < m_keys.length; i++) {
			queue.m_keys[i] = m_keys[i];
			queue.m_elements[i] = m_elements[i];
			queue.m_positions[i] = m_positions[i];
		}
		return queue;
	}
	
}
