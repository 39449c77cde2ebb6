package jvx.cellular;

import java.awt.Color;
import java.util.Arrays;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.number.PdColor;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PgVertexStar;
import jvx.project.PjWorkshop;

/**
* The PnCellOperator runs cellular automata on the elements of an element set.
* The state of each element is shown either by tagging elements or by element colors.
* One of the available rules is the "Game of Life".
*/
public class PnCellOperator extends PjWorkshop implements PvPickListenerIf, Runnable {
	
	/**
	 * Available types of rules used.
	 */
	public static final int LIFE 			= 0;
	public static final int MAJORITY 		= 1;
	
	/**
	 * Current rule used.
	 */
	protected int rule;

	/**
	 * Available types of influence taken into account for rule.
	 */
	public static final int NEIGHBOUR		= 0;
	public static final int CORONA 			= 1;
	
	/**
	 * Current influence taken into account for rule.
	 */
	protected int influence;

	/**
	 * Time in ms which the threaded cellular operator sleeps between two iterations.
	 */
	protected int m_sleepTime;
	
	/**
	 * Geometry the cellular automaton works on.
	 */
	protected PgElementSet m_geom;
	
	/**
	 * Colors when element colors are shown during animation.
	 */
	protected Color m_color[];	
	
	/**
	 * Types where the output of the algorithm is shown.
	 */
	protected static final int SET_ELEMENT_TAG 	= 0;
	protected static final int SET_COLOR 		= 1;
	
	/**
	 * Current type used.
	 */
	protected int m_outputType = SET_ELEMENT_TAG;

	/**
	 * The states. They are initialized with 0.
	 */
	protected PiVector m_markI;	
	/**
	 * The number of states.
	 */
	protected int m_numStates = 2;

	/**
	 * Influence cells for each element. Each influence cell contains at index 0 the element itself.
	 */
	protected PiVector m_infCell[];

	/**
	 * These are used for fast traversal of neighbouring element
	 */
	protected PiVector m_geomElement[];
  protected PiVector m_geomNeighbour[];

	/**
	 * Thread for continous computation.
	 */
	protected volatile Thread m_thread;
	
	/**
	 * Number of iterations which are done in threaded mode
	 */
	protected int m_numLoops;

	/**
	 * Current number of iterations done in threaded mode.
	 */
	protected int m_currLoop;
	
	/**
	 * Flag for marking gliders when picking.
	 */
	protected boolean m_bMarkGlider;

	/**
	 * Copy of values for handling tagged and element colors in Geometry
	 */
	protected boolean m_bUseGlobalElementColor;
	protected boolean m_bHasElementColors;
	protected boolean m_bShowTaggedElements;
	protected Color[] m_originalColors;

  
/**
* Constructor.
*/
public PnCellOperator() {
	super(PsConfig.getMessage(48000));
		// Check class type, and initialize in case that instance
		// of this class and not a derived class is constructed.
	if( this.getClass() == PnCellOperator.class)
		init();
}
/**
 * @param geom Geometry which has to be modelled.
 * Do not access the geometry from a fast running thread since
 * it will continually apply a modeller sequence and fast update
 * which results in synchronization problems.
 */
public PnCellOperator( PgElementSet  geom)		{
	this();
	setGeometry(geom);
		// Initialize states and influence cells.
	reset();
}
/**
* Automatically called when workshop is activated or reset.
*/
public void init()	{
  super.init();
	setNumLoops(1000);
	m_sleepTime = 50; // in milliseconds
	m_bMarkGlider = false;
	rule = LIFE;
	influence = CORONA;
}
/**
* Reset calculation. This rebuilds new the influence cells for each element
* and sets states to 0. 
*/
public void reset()	{
  super.reset();
	if (m_geom==null )
		return;
  
	if( m_markI==null)
		m_markI = new PiVector();

	m_markI.setSize(m_geom.getNumElements());
	m_markI.setConstant( 0);

	m_infCell = (PiVector[])PiVector.realloc(m_infCell, m_geom.getNumElements());
	makeInfluence();
}
/**
* Method for updating the surface whenever the geometry sends update or because
* of internal reasons. 
 */
public boolean update( Object event)	{
	if( event == m_geom)	{
    // Avoid reentrance. Don't recalculate if this is sender.
    if( isUpdateSender())
 			return true;
 		// Don't run when in modal mode.
 		if( isModal())
 			return true;
 		setGeometry( m_geom);
		reset();
		evaluate();
 		// Update whole Geometry since only Elements are changed
  	setUpdateSender(true);
  	m_geom.update( m_geom);
  	setUpdateSender(false);
    return true;
  }
	return super.update(event);
}
/**
* Set geometry.
* Reconstruct Display renderer link.
*/
public void setGeometry(PgElementSet geom)	{
	super.setGeometry(geom);
	if( m_geom!=null)
		m_geom.removeUpdateListener( this);
	m_geom= geom;
	m_geom.addUpdateListener( this);
	requestPick();
	setName( PsConfig.getMessage(48001)+" "+m_geom.getName());
  
  m_bShowTaggedElements = m_geom.isShowingTaggedElements();
  m_geom.showTaggedElements(true);
  m_geomElement   = m_geom.getElements();
  m_geomNeighbour = m_geom.getNeighbours();
}
/**
* Remove geometry from updater list when workshop is closed.
*/
public void close() {
  if ( m_geom != null) {
    releasePick();
    m_geom.removeUpdateListener( this);
    if( m_outputType == SET_COLOR)
 			restoreColors();
    m_geom.showTaggedElements(m_bShowTaggedElements);
    m_geom.update( m_geom);
 	}
	super.close();
}
// *************** Pickable Implementation ****************
/**
* Request pick focus for a display.
*/
public void requestPick()	{
	Vector displays= ((PgGeometry) m_geom).getDisplayList();
	if( displays!=null)	{
		int size= displays.size();
		for( int i =0; i<size; i++)	{
			PvDisplayIf display= (PvDisplayIf)displays.elementAt( i);
			display.addPickListener(this);
			display.requestPickFocus( this);
		}
	}
}
/**
* Release pick focus for a display.
*/
public void releasePick()	{
	Vector displays= ((PgGeometry) m_geom).getDisplayList();
	if( displays!=null)	{
		int size= displays.size();
		for( int i =0; i<size; i++)	{
			PvDisplayIf display= (PvDisplayIf)displays.elementAt( i);
			display.releasePickFocus();
			display.removePickListener(this);
		}
	}
}
/**
* Pick geometry when picking initialized and initialize marking of elements
*/
public void pickInitial( PvPickEvent event)	{
	if( event.getGeometry()!=m_geom)
		return;

	markElement(event.getElementInd());
	evaluate();
	update(this);
}
/**
 * Gets called when a Geometry in the project is selected.
*/
public void selectGeometry(PgGeometryIf g)	{
}
/**
* Pick an element of geometry in display.
*/
public void pickDisplay( PvPickEvent e)				{
}
/**
* Pick an element of geometry while dragging.
*/
public void dragDisplay( PvPickEvent e)				{
	pickDisplay( e);
}
/**
 * Dragging initialized by user, handled like initial picking.
*/
public void dragInitial( PvPickEvent e)	{
	pickInitial( e);
}
/**
* Pick a vertex of the geometry by mouse.
*/
public void pickVertex( PgGeometryIf g, int v, PdVector vL) {
}
/**
* Drag a vertex of the geometry by mouse.
*/
public void dragVertex( PgGeometryIf g, int v, PdVector vL) {
	pickVertex( g, v, vL);
}
/**
* Mark part of the geometry when this is selected.
*/
public void markVertices( PvPickEvent e) {}
/**
* Deselect part of the geometry.
*/
public void unmarkVertices( PvPickEvent e) {}

/**
 * Set number of States (color classes)
 */
public void setNumStates( int value)  {
  if (value > 0)
    m_numStates = value;
  if (m_color != null && m_color.length < m_numStates)
    m_color = Arrays.copyOf(m_color, m_numStates);
}

/**
 * Get number of States (color classes)
 */
public int getNumStates( )  {
  return m_numStates;
}

/**
 * Set type of rule the cell operator is using.
 */
public void setRule(int type)		{
	rule= type;
}
/**
 * For setting from outside
 */  
public void setRule( String str)		{
	if (str.equalsIgnoreCase("Life"))
		rule= 0;
	else if (str.equalsIgnoreCase("Majority"))
		rule= 1;
}
/**
 * Set type of influence the cell operator is using.
 */
public void setInfluence(int type)		{
	influence= type;
}
public void setInfluence( String str)		{
	if (str.equalsIgnoreCase("NEIGHBOUR"))
		influence= 0;
	else if (str.equalsIgnoreCase("CORONA"))
		influence= 1;
}
/**
* Get the color at the index.
*/
public Color getColor(int index)	{	return m_color[index];	}
/**
* Set color of a particular index to a specified Color.
*/
public void setColor(int index, Color color)	{
	m_color[index] = color;
}
/**
 * Get number of iterations which are done in threaded mode.
 */
public int getNumLoops()	{
	return m_numLoops;
}
/**
 * Set number of iterations which are done in threaded mode.
 */
public void setNumLoops( int n) {
	m_numLoops = n;
}

/**
 * Set the current counter > 0 can be used to continue an already ending loop.
 */
public void setCurrLoop( int n) {
	m_currLoop = n;
}
/**
 * Set or unset state of a selected element.
 */
public synchronized void markElement( int uIndex)	{
  if( m_bMarkGlider)
    markGlider( uIndex, 1);
  else m_markI.m_data[uIndex] = ( m_markI.m_data[uIndex] + 1) % m_numStates;
}
/**
 * Set or unset state of a selected element.
 */
public void markElement( int uIndex, int color)	{
  if( color > -1 && color < m_numStates)
    m_markI.m_data[uIndex] = color;
}
/**
 * Mark a glider given by an initial position in the surface (center cell) and
 * an orientation between 0 and 7.
 */
public void markGlider( int origCell, int orient) {
  if (m_infCell[origCell].getSize() != 9) {
    PsDebug.warning("Can't generate glider at Cell "+origCell+" - wrong number of Influence Cells");
    return;
  }
  // Clear center, mark three sides with 1 and clear the fourth.
  m_markI.m_data[m_infCell[origCell].m_data[0]] = 0;
  if (m_infCell[origCell].m_data[(orient+1)%4+1] != -1)
    m_markI.m_data[m_infCell[origCell].m_data[(orient+1)%4+1]] = 1;
  if (m_infCell[origCell].m_data[(orient+2)%4+1] != -1)
    m_markI.m_data[m_infCell[origCell].m_data[(orient+2)%4+1]] = 1; 
  if (m_infCell[origCell].m_data[(orient+3)%4+1] != -1)
    m_markI.m_data[m_infCell[origCell].m_data[(orient+3)%4+1]] = 1; 
  if (m_infCell[origCell].m_data[(orient+4)%4+1] != -1)
    m_markI.m_data[m_infCell[origCell].m_data[(orient+4)%4+1]] = 0;

  // On 2 opposing corner mark one for state and the other for Anti-State.
  if (orient%8 < 4) {
    if (m_infCell[origCell].m_data[(orient+1)%4+5] != -1)
      m_markI.m_data[m_infCell[origCell].m_data[(orient+1)%4+5]] = 1;
    if (m_infCell[origCell].m_data[(orient+2)%4+5] != -1)
      m_markI.m_data[m_infCell[origCell].m_data[(orient+2)%4+5]] = 0; 
    if (m_infCell[origCell].m_data[(orient+3)%4+5] != -1)
      m_markI.m_data[m_infCell[origCell].m_data[(orient+3)%4+5]] = 0; 
    if (m_infCell[origCell].m_data[(orient+4)%4+5] != -1)
      m_markI.m_data[m_infCell[origCell].m_data[(orient+4)%4+5]] = 1;
  } else {
    if (m_infCell[origCell].m_data[(orient+1)%4+5] != -1)
      m_markI.m_data[m_infCell[origCell].m_data[(orient+1)%4+5]] = 0;
    if (m_infCell[origCell].m_data[(orient+2)%4+5] != -1)
      m_markI.m_data[m_infCell[origCell].m_data[(orient+2)%4+5]] = 1; 
    if (m_infCell[origCell].m_data[(orient+3)%4+5] != -1)
      m_markI.m_data[m_infCell[origCell].m_data[(orient+3)%4+5]] = 1; 
    if (m_infCell[origCell].m_data[(orient+4)%4+5] != -1)
      m_markI.m_data[m_infCell[origCell].m_data[(orient+4)%4+5]] = 0;
  }

}
/**
 * Clear all Cells.
 */
public void clear()	{
	int size = m_markI.getSize();
	for( int i = 0; i < size; i++)
		m_markI.m_data[i] = 0;
	evaluate();
}
/**
 * Get internal index value at specified index. If index is negative return -1, which
 * should model outer world.
 */
public int getState(int index)	{
  if (index < 0)
		return -1;
	else	return m_markI.m_data[index];
}
/**
 * Make the influence cells. These describe all elements the operator is taking into
 *	account for computation of new state.
*/
public void makeInfluence()	{
	// Create neighbour relationship.
	if (influence == NEIGHBOUR)	makeNeighbourInfluence();
	if (influence == CORONA)	makeCoronaInfluence();
}
/**
 * Make influence cell which takes all neighbours to state vector, including itself.
 */
public void makeNeighbourInfluence()	{
	int size = m_geom.getNumElements();
	for( int i = 0; i < size; i++)	{
    // create influence cell with neighbour elements
    int numNeighbours = m_geomNeighbour[i].getSize();
    m_infCell[i] = new PiVector(numNeighbours+1);
    m_infCell[i].m_data[0] = i;
    for (int j = 0; j < numNeighbours; j++)
      m_infCell[i].m_data[j+1] = m_geomNeighbour[i].m_data[j];
  }
}
/**
 * Make influence cell which takes crown (corona) of second neighbours to
 * state vector. This version calculates for each element the vertex star and
 * removes the neighbours and itself from the influence Cell.
 */
public void makeCoronaInfluence()	{
	PgVertexStar vertexStar = new PgVertexStar();
	
	int size = m_geom.getNumElements();
	for( int i = 0; i < size; i++)	{
    int distFirstEl = m_geomElement[i].getSize();
    // create influence cell with neighbour elements
    m_infCell[i] = new PiVector( distFirstEl+1);
    m_infCell[i].m_data[0] = i;
    
    int nextElement  = m_geomNeighbour[i].m_data[distFirstEl-2];
    int count = distFirstEl+1;
    
    // create links to neighbours and second ring neighbours
    for (int el = 0; el < distFirstEl; el++) {
      m_infCell[i].m_data[el+1] = m_geomNeighbour[i].m_data[el];
      vertexStar.makeVertexStar(m_geom, m_geomElement[i].m_data[el], i);
      PiVector sec = vertexStar.getElement();
      int precElement = nextElement;
      nextElement = m_geomNeighbour[i].m_data[(el+distFirstEl-1)%distFirstEl];
      int numSec    = sec.getSize();
      if (vertexStar.isClosed()) {
	// for closed sequence just set size of influence cell to final and write all the elements.
	m_infCell[i].setSize(count + sec.getSize() - 3);
	for (int k = 0; k < numSec; k++) 
	  if (sec.m_data[k] != i && sec.m_data[k] != precElement && sec.m_data[k] != nextElement) {
	    m_infCell[i].m_data[count] = (int)sec.m_data[k];
	    count ++;
	  }
      } else{
	// For an open vertex star grow the influence cell by each element taken.
	for (int k = 0; k < numSec; k++) 
	  if (sec.m_data[k] != i && sec.m_data[k] != precElement && sec.m_data[k] != nextElement){
        m_infCell[i].setSize(count+1);
	    m_infCell[i].m_data[count] = (int)sec.m_data[k];
	    count ++;
	  }
      }
	}
  }
}
/** 
* Perform computation. This routine sets up the new state for all elements.
*/
public synchronized void compute()	{
	PiVector c2 = PiVector.copyNew(m_markI);
	
	int size = m_markI.getSize();
	for( int i= 0; i < size; i++)	{
			c2.m_data[i] = cellOperator( i);
	}
	m_markI.copy( c2);
	evaluate();
}
/** 
* Transfer the new calculated tags at the geometry.
*/
public void evaluate()	{
	if (m_outputType == SET_COLOR)
		setColors();
	else if (m_outputType == SET_ELEMENT_TAG)  
		setElementTags();
}
/**
 * Set type of output
 */
public void setOutputType( int type)	{
	m_outputType = type;
	if ( type == SET_COLOR)	{
		// Save original element color settings
		m_bUseGlobalElementColor = !m_geom.isShowingElementColors();
		m_bHasElementColors =  m_geom.hasElementColors();
		if( m_bHasElementColors)
			m_originalColors = PdColor.copyNew( m_geom.getElementColors());
		
		// Show element colors
		m_color = new Color[Math.max(2, m_numStates)];
		if( m_bUseGlobalElementColor)
			m_color[0] = m_geom.getGlobalElementColor();
		else
			m_color[0] = new Color(0, 95, 159);
		m_color[1] = new Color(255, 0, 0);
		m_geom.assureElementColors();
		m_geom.showElementColors( true);
	}
  else if (m_outputType == SET_ELEMENT_TAG)
    m_geom.showTaggedElements(true);
}
/** Output by setting element color
*/
public void setColors()	{
	if( m_geom == null)	{
		PsDebug.warning("Missing geometry");
		return;
	}
	int size= m_geom.getNumElements();
	for( int i= 0; i< size; i++)	
		m_geom.setElementColor(i, m_color[m_markI.m_data[i]]);
}
/** Restore original element colors
*/
public void restoreColors()	{
	if( m_geom == null)	{
		PsDebug.warning("Missing geometry");
		return;
	}
	m_geom.showElementColors( !m_bUseGlobalElementColor);
	if( m_bHasElementColors)
		m_geom.setElementColors( m_originalColors);
}
/** Output by setting tags
 */
public void setElementTags() {
  if ( m_geom==null) {
    PsDebug.warning("Missing geometry");
    return;
  }
	int size= m_geom.getNumElements();
	for( int i= 0; i < size; i++)	{
    if( m_markI.m_data[i] > 0)	{
		  m_geom.setTagElement(i, 1);
	  } else	{
		  m_geom.clearTagElement(i, 1);
	  }
  }
}
/**
 * Get new state for element with index 'elemNr' by applying operator
 * on the influence cell using a rule.
 */
public int cellOperator(int elemNr)	{
	if (rule == LIFE)
		return ruleOfLife(elemNr);
	if (rule == MAJORITY)
		return ruleOfMajority(elemNr);
	return 0;
}
/**
 * Operator according to rule of Life. The relevant number is not the
 * number of cells holding a state but the sum of the positive states
 * in the influence cell, including the cell itself.
 * A living cell survives with a sum of 3 or 4, an empty cell is born with a sum of 3.
*/
public int ruleOfLife(int elemNr)	{
	int newState, val= 0;
	
	// Compute sum of neighbours values
	for (int n= 0; n < m_infCell[elemNr].getSize(); n++)
		if (getState( m_infCell[elemNr].m_data[n])>0)
			val += getState(m_infCell[elemNr].m_data[n]);
	// Implementation of rules
	if (m_markI.m_data[m_infCell[elemNr].m_data[0]] == 1)	{
		if ( val > 2 && val < 5)
			newState = 1;
		else	newState = 0;
	} else {
		if ( val == 3)	newState = 1;
			 else	newState = 0;
	}
	return newState;
}

/**
 * Operator according to rule of Majority. For a curve, it will
 * segment it in two set of elements forming curve with same state
 * 0 and 1.
 */
public int ruleOfMajority(int elemNr)
{
	int newState, val = 0, num = 0;
	
	// Compute sum of neighbours values
	for (int n = 0; n < m_infCell[elemNr].getSize(); n++)
		if (getState( m_infCell[elemNr].m_data[n])>-1)
		{
			val += getState( m_infCell[elemNr].m_data[n]);
			num++;
		}
	// Implementation of rules
	if ( 2*val > num)	newState = 1;
	else                     newState = 0;
	return newState;
}

/**
* Start threaded computation.
*/
public void start( ) {
	if( m_currLoop >= m_numLoops)
		return;
	if( m_thread != null)
		return;
	m_thread = new Thread( this, "JavaView: "+PsConfig.getMessage(48002));
	m_thread.setPriority( Thread.NORM_PRIORITY);
	m_thread.start();
}
/**
* Stop threaded computation.
*/
public void stop() {
	m_thread = null;
}
/**
* Threaded computation. Get a new state and transfer these values to
* the geometry when transition is computed.
*/
public void run() 	{
	while (m_thread == Thread.currentThread())	{
		m_currLoop++;
		if( m_currLoop >= m_numLoops)
			stop();
		compute();
		update(this);
		try {
			Thread.sleep( m_sleepTime);
		} catch (InterruptedException e)	{
		}
	}
}
}
