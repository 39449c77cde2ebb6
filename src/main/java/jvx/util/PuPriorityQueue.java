package jvx.util;

import jv.object.PsDebug;
import jv.object.PsObject;

/**
 * This class represents a min-heap based Priority Queue of integer elements. Each element
 * has a cost associated (represented by the variable <i>key</i>), and the element with the
 * smallest key is always at the front of the queue.
 * <p>
 * Internally, it works with three arrays: the first one stores the keys (or costs) indexed
 * by element, the second one stores the elements in heap order.
 * In addition, the class uses an array to get fast access to the position of a given element
 * in the heap, in such a way that the element having the lowest cost can be accessed,
 * and elements can be inserted, deleted or have their keys changed.
 * <p>
 * Most operations are done in Logarithmic time.
 */
public final class PuPriorityQueue extends PsObject{

	/**
	 * This vector stores the keys (or costs) of each element, the key in the
	 * position <i>i</i> of the vector being the key of the element <i>i</i>.
	 */		
	protected double m_keys[];
	
	/**
	 * This vector stores the elements (or nodes) in heap order, the
	 * element with the smallest key being in position 0.
	 */		
	protected int m_elements[];
	
	/**
	 * This vector stores the positions of each element in the 
	 * heap data structure. It is used gain access to the 
	 * position of a given element in a constant time.
	 */	
	protected int m_positions[];
	
	/**
	 * The capactiy of the heap, it contains the maximum number
	 * of elements that can be stored at the same time in this heap.
	 */	
	protected int m_capacity;
	
	/**
	 * The size of the heap, it is the number of elements stored in 
	 * heap at a given time. 
	 */		
	protected int m_heapSize;
	
	/**
	 * Creates an empty heap that can contain up to <code>capacity</code>
	 * elements. The initial heap size is 0. The elements are inserted with an
	 * <code>enqueue</code> command.
	 * @param capacity int maximum number of elements in the heap.
	 */
	public PuPriorityQueue(int capacity) {
		m_capacity  = capacity;
		m_elements = new int[capacity]; 
		m_positions = new int[capacity];  
		m_keys = new double[capacity]; 
		m_heapSize = 0;
		for (int i = 0; i < capacity; i++){
			m_keys[i] = Double.MAX_VALUE;
			m_elements[i] = -1;
			m_positions[i] = Integer.MAX_VALUE;
		}
	}
	/**
	 * Builds a heap from the element keys given by the keys array.
	 * The heap size and the capacity are set to the length of the keys array.
	 * @param keys vector containing the keys of initial elements for the new heap.
	 */
	public PuPriorityQueue(double keys[]) {
		m_capacity  = keys.length;
		m_elements = new int [keys.length]; 
		m_positions = new int [keys.length];  
		m_keys = new double[keys.length]; 
		m_heapSize = keys.length;
		for(int i = 0; i < keys.length; i++){
			m_keys[i] = keys[i];
			m_elements[i] = i;
			m_positions[i] = i;
		}
		/* Rearrenge the heap array to make a min heap */
		for (int i = (m_heapSize >> 1); i >= 0; i--) 
			heapify(i);
	}
	/**
	 * Builds a full heap with a predefined number of elements.
	 * The keys of each element is set to the values given by the  <code>key</code> parameter.
	 * @param heapSize number of elements in the new heap, which is also its capacity
	 * @param key the keys of each element in the heap
	 */
	public PuPriorityQueue(int heapSize, double key){
		m_capacity  = heapSize;
		m_elements = new int[heapSize]; 
		m_positions = new int[heapSize];  
		m_keys = new double[heapSize]; 
		m_heapSize = heapSize ;
		for(int i = 0; i < heapSize; i++){
			m_keys[i] = key;
			m_elements[i] = i;
			m_positions[i] = i;
		}
	}
	/**
	 * Get the capacity of the heap. This value contains the number of 
	 * nodes that can be added at the most to the heap.
	 * @return int number of nodes that can be added at the most to the heap.
	 */
	public int getCapacity(){
		return m_capacity;
	}

	/**
	 * Get a complete array containing the elements in the heap. Only the entries 
	 * with indexes from 0 to heap-size are used as elements in the heap. Elements
	 * not in the heap have values of <code>Integer.MAX_VALUE</code> in the 
	 * <code>positions</code> array.
	 * @return int vector of the elements in heap order.
	 */
	public int[] getElements(){
		return m_elements;
	}
	/**
	 * Access the element in the <i>i</i> position of the heap.
	 * @param i the position in the heap.
	 * @return int element in the <i>i</i> position of the heap.
	 */
	public int getElement(int i){
		return m_elements[i];
	}
	/**
	 * Get a complete array containing the positions in the heap for each element. It can be used to 
	 * avoid a linear search to get the position of an element in the heap. The element
	 * <i>i</i> is in the heap iff its position is smaller than the heap size, otherwise it is not 
	 * a element of the heap.
	 * @return int vector containing the positions in the heap for each element.
	 */
	public int[] getPositions(){
		return m_positions;
	}
	/**
	 * This method returns the position of the given element in the heap if it contains this element, otherwise 
	 * returns -1 indicating this element is out of the range of the heap. 
	 * @param element int the element in the heap we want to access.
	 * @return int the position of the specified element inside the heap. 
	 */
	public int getPosition(int element){
		if (element < 0 || m_positions.length <= element)
		{
			PsDebug.warning("specified element: "+element+" is out of the range of the heap.");
			return -1;
		}
		else
			return (m_positions[element] <  m_heapSize) ? m_positions[element] : -1;
	}
	/**
	 * Get the key array of the heap. Note that the entry <i>i</i> has the 
	 * key of the element <i>i</i> instead of the <i>i</i>-th entry in the <code>elements</code> vector.
	 * @return double the key array of the heap, indexed by element.
	 */
	public double[] getKeys(){
		return m_keys;
	}
	/**
	 * Access the key of the specified element. The <i>key</i> is the cost value 
	 * associated to the element <i>i</i>.
	 * @param i the element whose key value is returned.
	 * @return double the key value of the specified element.
	 */
	public double getKey(int i){
		if (i < 0 || m_positions.length <= i){
			PsDebug.warning("specified element: "+i+" is out of the range of the heap.");
			return Double.POSITIVE_INFINITY;
		}
		else	
			return m_keys[i];
	}
	/**
     * Get the index of the left child of the <i>i</i> node
     * @param i int the index of the parent from the <i>i</i> node.
     * @return int the left child's index of a node.
	 */
	final protected int left(int i) 
    {       
		return (i << 1) + 1;
    }   
	/**
     * Return the right child node's index of a <i>i</i> node
     * @param i int the index of the parent from the <i>i</i> node.
     * @return int the right child's index of a node.
	 */
	final protected int right(int i) 
    {       
		return (i << 1) + 2;
    }   
	/**
     * Returns the parent node's index of a <i>i</i> node
     * @param i int the index of the node.
     * @return int the parent's index of a node.
	 */
    final protected int parent(int i) 
    {       
           return (i == 0) ? -1 : (i - 1) >> 1;
    }
    /**
     * Rearranges the Queue in order to maintain the condition of a min-heap.
     * It moves the element at the given position down until it is not larger than its left and
     * right children.
     * @param i the position of the element to fix the heap to hold the required condition.
     */
    final protected void heapify(int i) {
    	 int leftIndex, rightIndex, smallerIndex;
    	 while(true)
    	 {
    		 leftIndex = (i << 1) + 1;   // 2*i+1
    		 rightIndex = (i << 1) + 2;  // 2*i+2
    		 smallerIndex = i;
    		 if( leftIndex< m_heapSize && m_keys[m_elements[leftIndex]] < m_keys[m_elements[i]]){
    			 smallerIndex = leftIndex;
    		 }
    		 if (rightIndex < m_heapSize && 
    				 m_keys[m_elements[rightIndex]] < m_keys[m_elements[smallerIndex]] ){
    			 smallerIndex = rightIndex;
    		 }
    		 if (smallerIndex == i )
    			 return;
    		 else{
    			 int element = m_elements[i];
    			 m_positions[element] = smallerIndex;
    			 m_elements[i] = m_elements[smallerIndex];
    			 m_positions[m_elements[smallerIndex]] = i;
    			 m_elements[smallerIndex] = element;
    			 i = smallerIndex;   
    		 }
    	 } 
    }
    
    /**
     * Decrease the cost value of a given element in the queue.
     * The element is moved up towards the front of the queue until the
     * min-heap condition holds again.
     * 
     * @param element the element to decrease the cost.
     * @param newKey the new key for the given element.  
     * @return boolean <code>true</code> If the key was decreased successfully, otherwise <code>false</code>
     */
    public boolean decreaseKey(int element, double newKey){
    	if (!isElement(element))
    		return false;
    	else if(m_keys[element] < newKey)
    		return false;
    	else{
    		/* The new key for the element is calculated replacing its old key, and then it is rearranged 
    		 * between its parents until find his correct position in the queue */
    		int parentPos, currentPos; 
    		parentPos = m_positions[element];
    		currentPos = (parentPos - 1) >> 1;
    		m_keys[element] = newKey;
    		while (currentPos >= 0 && m_keys[element] < m_keys[m_elements[currentPos]]){
    			int itemToSwap = m_elements[parentPos];
    			int itemToSwapPos = parentPos;
    			m_positions[m_elements[parentPos]] = currentPos;
    			m_elements[parentPos] = m_elements[currentPos];
    			m_positions[m_elements[currentPos]] = itemToSwapPos; 
    			m_elements[currentPos] = itemToSwap; 
    			parentPos  = currentPos; 
    			currentPos = (parentPos - 1) >> 1;
    		}
    	}
		return true;
    }
    /**
     * Increase the cost of a given node in the queue. The PuPriorityQueue is rearranged
     * in such a way the order of the queue is keep when the cost of the specified 
     * element has increased.
     * @param element the element to increase its cost .
     * @param newKey the new key for given element.
     * @return boolean <code>true</code> If the key was increased successfully, otherwise 
     * the method returns <code>false</code>
     */
    public boolean increaseKey(int element, double newKey){
    	if(!isElement(element))
    		return false;
    	else if (m_keys[element] > newKey)
    		return false;
    	else{
    		m_keys[element] = newKey;
    		heapify(m_positions[element]);
    	}
		return true;
    }
    
    /**
     * This method can be used to modify the value of the given element
     * in the PuPriorityQueue chanching it.Depending on whether the new 
     * value is greater or smaller than the element's key, the method
     * invokes the decreaseKey or increaseKey method and rearrange the queue
     * in the correct order.Note that the method considers the key as a cost, 
     * so an increase on the cost of the given element, means the new key is
     * greater than the old one.
     * @param value the value of the element to be changed.
     * @param newKey the new key for the element.
     * @return true if the elements was found in the queue and its value was changed,
     * otherwise returns false.
     */
    public boolean changeKey(int value, double newKey){
    	if(!isElement(value))
    		return false;
    	else if (m_keys[value] < newKey)
    		increaseKey(value, newKey);
    	else if(m_keys[value] > newKey)
    		decreaseKey(value, newKey);
		return true;
    }
    
    /**
     * This method is intended to return the value of the element
     * with the smallest key in the heap, it is used to inspect the 
     * queue and determine the element with smallest key in the heap.
     * @return the value of the key of the element with the smallest 
     * key in the heap. If the heap is empty it returns 
     * Double.POSITIVE_INFINITY as value of the key and print a warning
     * message in the PsDebug. 
     */
    public double getKeyOfMin(){
       if(m_heapSize < 1)
       {
    	   PsDebug.warning("cannot return the key of the minimun, because the heap is empty.");
    	   return Double.POSITIVE_INFINITY;
       }
       else
    	  return m_keys[m_elements[0]];
    }
    /**
     * Extracts the smallest element in the heap and rearranges the data structure to 
     * maintain the properties of the heap. The element is eliminated from the heap 
     * and its position in the heap is set to Integer.MAX_VALUE; its key is kept.
     * @return int the index of the smaller element in the queue, or -1 if the queue is empty.
     */
	public int extractMin() {
			int min;	
			if ( m_heapSize > 1){
				min = m_elements[0];
				m_positions[min] = Integer.MAX_VALUE;
				m_positions[m_elements[m_heapSize - 1]] = 0;
				m_elements[0] =  m_elements[m_heapSize - 1];
				m_heapSize--;
				heapify(0);
				return min;
			}
			else if(m_heapSize == 1){
				min = m_elements[0];
				m_heapSize = 0;
				m_positions[min] = Integer.MAX_VALUE;
				return min;
			}
			else
				return -1;
			
	}
	
	/**
	 * This method eliminates the element with the index <i>i</i> from the PuPriorityQueue.
	 * The method stores the value of the key of the specified element before eliminated it from
	 * the queue, to rearrange the queue, and then after rearranging the queue, this key is
	 * reasigned to the eliminated element before returning such a key as result of the
	 * method.
	 * If the specified element (parameter) of the method is out of the range it returns <code>Double.NaN</code>.
	 * @param i int the index of the element to be eliminated.
	 * @return double the key value of the specified element if this element was present in queue,
	 * or Double.NaN otherwise. 
	 */
	public double extractElement(int i) {
		double key;
		if (i >= 0 && i < m_positions.length && isElement(i)){
			key = m_keys[i];
			decreaseKey(i,  Double.NEGATIVE_INFINITY);
			extractMin();
			m_keys[i] = key;
		}
		else{
			PsDebug.warning("Index out of range.");
			key = Double.NaN;
		}
		return key;		
	}  
	/**
	 * Access the current size of the heap, which is the number of elements in the heap. 
	 * @return int the size of the heap.
	 */
	public int getHeapSize(){
		return m_heapSize;
	}
	/**
	 * Indicates whether heap is empty or not.
	 * @return boolean <code>true</code> if heap contains no elements, and <code>false</code> otherwise.
	 */
	public boolean isEmpty(){
		return (m_heapSize == 0);
	}
	/**
	 * Creates a copy of the object, copying the heap size and the
	 * keys, elements and positions arrays.
	 * @return Object the clone of the object.
	 */
	public Object clone(){
		PuPriorityQueue heap;
		heap = (PuPriorityQueue)super.clone();
		heap.m_heapSize = m_heapSize;
		heap.m_keys = new double[m_keys.length];
		heap.m_elements = new int[m_elements.length];
		heap.m_positions = new int[m_positions.length];
		for (int i = 0; i < m_keys.length; i++){
			heap.m_keys[i] = m_keys[i];
			heap.m_elements[i] =  m_elements[i]; 
			heap.m_positions[i] = m_positions[i];
		}
		return heap;		
	}
	/**
	 * Checks if this element is already in the queue, in order to avoid
	 * a repetitive adding of one element to the queue by mistake.
	 * This method has complexity O(1).
	 * @param element the element of the node node to be checked.
	 * @return boolean true if the element is already in the queue, otherwise returns false.
	 */
	public boolean isElement(int element){
		return (m_positions[element] < m_heapSize);
	}
	/**
	 * Inserts a new element at the end of the heap arranging the 
	 * elements to keep the heap invariant properties of the heap.
	 * @param element the element of the node to be added to the queue.
	 * @param key the key or cost of the element to be inserted in the heap.
	 * @return boolean <code>true</code> if the element was successfully inserted, and 
	 * <code>false</code> otherwise.
	 */
	public boolean enqueue(int element, double key){
		if (element >= 0 && element < m_capacity){
			if(isElement(element))
				return false;
			m_keys[element] = key;
			m_elements[m_heapSize] = element;
			m_positions[element] = m_heapSize;
			m_heapSize++;
			decreaseKey(element, key);
			return true;
		}
		PsDebug.warning("Element index out of bounds");
		return false;
	} 
	/**
	 * This function inserts or decreases the key of the element depending 
	 * on whether the element is already in the queue. If the element is in the queue and
	 * the new key is smaller than its key in the queue, it rearranges 
	 * the queue by decreasing such a key, otherwise if the element is not in the queue
	 * it enqueues the new element in the PuPriorityQueue.
	 * @param element the element of the node to be inserted to the queue.
	 * @param key the key of the element to be inserted to the  queue.
	 * @return true if the element was enqueued or its key decreased, otherwise returns false.
	 */
	public boolean enqueueOrDecrease(int element, double key){
		if(isElement(element)){
			if(m_keys[element] > key){
				decreaseKey(element, key);
				return true;
			}
		}
		else{
			enqueue(element, key);
			return true;
		}
		return false;		
	}
	
	/**
	 * This method empties the queue by eliminating all the elements from the queue by
	 * settting its keys to Double.MAX_VALUE, its elements to -1 and its positions to
	 * Integer.MAX_VALUE, and setting also the heapSize to 0. Note that the capacity is not
	 * changed.
	 */
	public void emptyHeap(){
	  for (int i = m_heapSize - 1; i >= 0; i--){
		 m_keys[m_elements[i]] = Double.MAX_VALUE;
		 m_positions[m_elements[i]] = Integer.MAX_VALUE;
		 m_elements[i] = -1; 
	  }
	  m_heapSize = 0;
	}
	/**
	 * Provides a String representation of the state in the PuPriorityQueue data structure.
	 * This function prints the heap size, the capacity, and the elements in the heap
	 * together with their keys.
	 * @return String with the state in the PuPriorityQueue.
	 */
	public String toString(){
		StringBuffer outPut = new StringBuffer("");
		outPut.append("\t ******* PuPriorityQueue *******\n");
		outPut.append("\t Heap Size: "+ m_heapSize + "\n");
		outPut.append("\t Capacity:  "+ m_elements.length + "\n");
		outPut.append("\t Elements: (");
		for(int i = 0; i < m_heapSize; i++)
			outPut.append(m_elements[i] + ", "); 
		outPut.setLength(outPut.length() -2);
		outPut.append(")\n");
		outPut.append("\t Keys: ("); 
		for(int i = 0; i < m_heapSize; i++)
			outPut.append(m_keys[m_elements[i]] + ", "); 
		outPut.setLength(outPut.length() -2);
		outPut.append(")\n");
		return outPut.toString();
	}

}
