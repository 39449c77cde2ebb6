package jvx.geom;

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

import jvx.project.PjWorkshop;

/**  
 *	Workshop to 2D cell evolution.
 *	The cell state can be set interactively on the geometry.
 *	Evaluated cell are stored and can be extracted as tagged 
 *	or colored elements of the geometry.
 *	<p> 
 *	Currently two methods for generating the cell order
 *	relation are present, built using the neighbour cell
 *	or all cells in the corona.
 *	Two methods are present to generate the state of the
 *	cell, generating Conway's life or majority.
 */

public class PnCellOperator extends PjWorkshop 
							implements PvPickListenerIf, Runnable
{	// Constants.
	public final static int LIFE = 0;
	public final static int MAJORITY = 1;

	/** Rule used to compute the next state of a cell, LIFE or MAJORITY. */
	protected int rule;

	public final static int NEIGHBOUR = 0; // cells sharing an edge
	public final static int CORONA = 1;
	protected int	m_sleepTime;	// time in msec to rest between two steps
	protected PgElementSet 	m_geom;			// Source geometry.
	protected Color[] m_color;		// Element colors for state 0,1,...,n.
	
	protected final static int SET_ELEMENT_TAG = 0;	// Mode for output elements.
	protected final static int SET_COLOR = 1;		// Mode for output elements.
	
	protected int	m_outputType ;
	protected PiVector m_markI;					// Ints for element marking.
	protected int   m_numStates  = 2;		// Number of possible states.
	protected PiVector[] m_geomElement;	// Eliminates lookup through geom.
	protected PiVector[] m_geomNeighbour;	// Eliminates lookup through geom.
	// Kind of influence region, NEIGHBOUR or CORONA.
	protected int influence;
	// The cells at which every cell is influenced
	protected PiVector[] m_infCell;

	protected volatile Thread	m_thread;						// Thread variable.
	protected int m_numLoops;
	protected int m_currLoop;
	protected boolean m_bMarkGlider;

	// hold global "ClearElementColor" settings for ease use / reset
	protected boolean m_bUseGlobalElementColor;
	/**
	 * Backup Section for element colors.
	 * Keep a copy of original element color in the incident geometry.
	 */
	protected boolean m_bHasElementColors;
	protected boolean m_bShowTaggedElements;						// showing tagged elements?
	protected Color[] m_originalColors;					// original element colors.
	
public PnCellOperator () {
	super(PsConfig.getMessage(48000)); 
	m_outputType = 0;
	// Only the exact class initialises here, so subclasses can call init themselves after their
	// own setup.
	if (getClass() == PnCellOperator.class)
		init();
}
public PnCellOperator(	PgElementSet p_geom) {
	this();
	setGeometry(p_geom);
	reset();
}
public Color getColor(int i) {   return m_color[i];  }

public void setColor(int i, Color c) {
	m_color[i] = c;
}
public void init()	{
	// Initialize parameter of the application.
	super.init();
	this.setNumLoops(1000);
	m_sleepTime = 50;
	m_bMarkGlider = false;
	// conway life
       rule = LIFE;
       influence = CORONA;
}
public void setNumStates(int numStates) {
	if (numStates > 0)
		m_numStates = numStates;
	if (m_color != null && m_color.length < m_numStates)
		m_color = Arrays.copyOf(m_color, m_numStates);
}
public int getNumStates() {
	return m_numStates;
}
public synchronized void markElement(int i)	{
	// Set state of element indexed by i according to marking mode.
	if (m_bMarkGlider) {
		markGlider(i, 1);
	} else {
		// Cycles through the states 0..m_numStates-1, so each pick advances the cell by one state
		// and wraps around to 0.
		m_markI.m_data[i] = (m_markI.m_data[i] + 1) % m_numStates;
	}
}
public void markElement(int i, int m_outputType)	{
	// Set state to m_outputType (< m_numStates) of element indexed by i.
		if((m_outputType>-1) && (m_outputType < m_numStates)) {
			m_markI.m_data[i] = m_outputType;
			}
}
public void markVertices(PvPickEvent e)		{
	// Dummy, to be overwritten if vertex picking is needed.
}
public synchronized void compute () {
       // Every new state is computed into a copy, so all cells read the old generation. Writing
       // into m_markI in place would let cells already updated influence the rest.
       PiVector future = PiVector.copyNew(m_markI);
	int num = m_markI.getSize();

	// go through all cells in the field and call the CA-function
         for (int i = 0; i<num; i++) {
               future.m_data[i] = cellOperator(i);
          }
         // having these results a wink call copy with the new values
         m_markI.copy(future);
	 // update the output on the geometry
	 evaluate();
}
	/**
	* This is the Cellular Automaton function.
	* It returns the next state of the cell with the given element index,
	* computed with the current rule.
*/

 public int cellOperator(int element) 
    {
       if(rule == LIFE) return ruleOfLife(element);
       if(rule == MAJORITY) return ruleOfMajority(element);
       // An unknown rule value makes every cell die in the next step.
       return 0;
    }
public void setColors()	{
	// Mark Element using states indexing color vector.
	if(m_geom == null) {
		PsDebug.warning("Missing geometry");
		return;
	}
	int num = m_geom.getNumElements();
	for(int i=0; i<num; i++)
		m_geom.setElementColor(i,  m_color[m_markI.m_data[i]]); 
}
public void setElementTags()	{
	if(m_geom == null) {
		PsDebug.warning("Missing geometry");
		return;
	}
	int num=m_geom.getNumElements();
	for(int i=0;i<num;i++) {
		// is it a living cell ?
		if(m_markI.m_data[i] > 0)
			// set it
			m_geom.setTagElement(i,1);
		else
			// clear the tag
			m_geom.clearTagElement(i,1);
	}
}
public void makeInfluence() {
	if(influence==NEIGHBOUR)
 		makeNeighbourInfluence();
	if (influence==CORONA)
 		makeCoronaInfluence();
}
public boolean update(Object p_event) {
	// A change of the geometry rebuilds the state and the influence lists. The update-sender flag
	// keeps the change that is sent back from re-entering this branch.
	if(p_event == m_geom) {
		// Ignores the echo of the change this method sends itself, which would otherwise recurse.
		if(isUpdateSender())
			return true;
		if(isModal()) 
			return true;
		setGeometry(m_geom);
		reset();
		evaluate();
		setUpdateSender(true);
		m_geom.update(m_geom);
		setUpdateSender(false);
		return true;
	}
	return super.update(p_event);
}
public void evaluate()	{
	if(m_outputType == SET_COLOR)		
		setColors();
	else if(m_outputType == SET_ELEMENT_TAG)		
		setElementTags();
}
public void dragInitial(PvPickEvent e)	{
	pickInitial(e);
}
public void pickInitial(PvPickEvent e)		{
	if (e.getGeometry() != m_geom) return;
	markElement(e.getElementInd());
	evaluate();
	update(this);
}
/**
 * Sums the positive states of every cell in the influence list, including the cell itself at slot
 * 0, so a live center counts toward sumAll. Survival then needs 3 or 4 (two or three live
 * neighbours plus itself), and birth needs exactly 3.
 */
public int ruleOfLife(int element) {
	int num = m_infCell[element].getSize();
	int sumAll = 0;

	for (int i=0; i<num; i++) {
     		if (getState(m_infCell[element].m_data[i]) > 0) 
       			sumAll += getState(m_infCell[element].m_data[i]);
       }

	// check particularly the center cell and then the state
       if (m_markI.m_data[m_infCell[element].m_data[0]]==1)
         if ( sumAll>2 && sumAll<5 ) return 1; else return 0;
       else if (sumAll==3) return 1;
       return 0;
}
public int ruleOfMajority(int element) {
	int num = m_infCell[element].getSize();
	int sumAll = 0;
	int numValid = 0;

	// sum the states of all existing influence cells
	for (int i=0; i<num; i++) {
		// Entries of -1 mark a missing cell at a border or hole; getState returns -1 for them, so
		// they are left out of both the sum and the count of valid cells.
		if (getState(m_infCell[element].m_data[i]) > -1) {
			sumAll += getState(m_infCell[element].m_data[i]);
			numValid++;
		}
	}
	// A strict majority of the valid cells, center included, must be 1. For example, 4 live out of
	// 7 valid gives 8 > 7, so the result is 1, while 3 out of 6 gives 6 > 6, which is false, so
	// the result is 0.
	if (2*sumAll > numValid) return 1;
	return 0;
}
public void releasePick()		{
	// Release event notification from PgGeometry.
	if(m_geom == null) return;
	Vector displays = ((PgGeometry)m_geom).getDisplayList();
	if(displays == null) return;
	int nd = displays.size();
	PvDisplayIf d;
	for(int ii=0;ii<nd;ii++) {// remove from all displays.
		d = (PvDisplayIf)displays.elementAt(ii);
		d.releasePickFocus();
		d.removePickListener(this);
	}
}
public void requestPick()				{
	// Issue event notification for dragging and picking events
	// from PgGeometry.
	Vector displays = ((PgGeometry)m_geom).getDisplayList();
	if(displays == null) return;
	int nd = displays.size();
	PvDisplayIf d;
	for(int ii=0;ii<nd;ii++) {				// add to all displays.
		d = (PvDisplayIf)displays.elementAt(ii);
		d.addPickListener(this);
		d.requestPickFocus(this);
	}
}
public void run()			{
	// Thread run method.
	while( m_thread == Thread.currentThread())	{
		// The loop count is checked before compute, so the step that passes m_numLoops still runs
		// once after stop() clears m_thread.
		m_currLoop++;
		if (m_currLoop>m_numLoops) this.stop();
		compute();
		this.update(this);
		try {Thread.sleep(m_sleepTime);} catch (InterruptedException e) {};
	}
}
public void setRule(int rule) {
       this.rule = rule;    // sets the simulated cell life constant
    }
public void setRule(String s) {
       // "Life" and "Majority" are matched ignoring case. Any other string leaves
       // the rule unchanged.
       if (s.equalsIgnoreCase("Life")) {rule=LIFE;return;}
       if (s.equalsIgnoreCase("Majority")) {rule=MAJORITY;return;}
}
public void selectGeometry(PgGeometryIf geometry)		{}
public void setGeometry(PgElementSet geometry)	{
	// Set geometry to perform CellOperator on.
	super.setGeometry(geometry);
	if(m_geom!=null)
		m_geom.removeUpdateListener(this);
	m_geom = geometry;
	// The old listener is removed above before the new geometry is registered, so only one
	// geometry notifies this workshop.
	m_geom.addUpdateListener(this);
	requestPick();
	setName(PsConfig.getMessage(48001)+" "+ m_geom.getName());
	m_bShowTaggedElements = m_geom.isShowingTaggedElements();			
	m_geom.showTaggedElements(true);
	// the some more detailed values have now to be generated from the geometry.
	m_geomElement = m_geom.getElements();
	m_geomNeighbour = m_geom.getNeighbours();
 }
public void setInfluence(int infl) {
       this.influence = infl;
    }
public void setInfluence(String s) {
       if (s.equalsIgnoreCase("NEIGHBOUR")) {influence=NEIGHBOUR;return;}
       if (s.equalsIgnoreCase("CORONA")) {influence=CORONA;return;}
}
public void setNumLoops(int l) {
	m_numLoops=l;
	}
public void setCurrLoop(int c) {
	m_currLoop=c;
	}
public int getNumLoops() {
	return m_numLoops;
	}
public void dragVertex(PgGeometryIf pgi, int i, PdVector  t)			{
	// Called if registered on Geometry for drag event.
	pickVertex(pgi, i, t);
}
public void pickVertex(PgGeometryIf pgi, int j, PdVector  t)	{
	// Called if registered on Geometry for pick vertex event.
}
public void pickDisplay(PvPickEvent e)		{
	// Called if registered on display for pick event.
}
public void dragDisplay(PvPickEvent e)		{
	// Called if registered on display for drag event.
	pickDisplay(e);
}
public void reset()		{
	// Update Workshop.
	super.reset();
	if(m_geom == null) return;
	if(m_markI == null) 
		m_markI = new PiVector();
	// Resizes to the current element count and kills all cells. Must happen before makeInfluence,
	// which fills one entry per element.
	m_markI.setSize(m_geom.getNumElements());
	m_markI.setConstant(0);
       m_infCell = PiVector.realloc(m_infCell, m_geom.getNumElements());
      makeInfluence();
}
public void stop()		{
	// Stop Thread.
	m_thread = null;
}
public void start()		{
	// Start Thread.
	if (m_currLoop>=m_numLoops) return;
	if (m_thread != null) return;
	m_thread = new Thread(	this, 
							"JavaView: "+PsConfig.getMessage(48002));
	m_thread.setPriority(5);
	m_thread.start();
}
public void clear()		{
	// Clear all marks.
	for(int i=0; i<m_markI.getSize(); i++)
		m_markI.m_data[i] = 0;
	evaluate();
}
public void close()		{
	releasePick();
	if(m_geom != null) {
            ((PsObject)m_geom).removeUpdateListener(this);
		if(m_outputType == SET_COLOR)
			restoreColors();			
		m_geom.showTaggedElements(m_bShowTaggedElements);
	    m_geom.update(m_geom);
	}
	super.close();
}
public void restoreColors()		{
	if(m_geom == null) {
		PsDebug.warning("Missing geometry");
		return;
	}
	m_geom.showElementColors(!m_bUseGlobalElementColor);
	if (m_bHasElementColors)
		m_geom.setElementColors(m_originalColors);
}
public void unmarkVertices(PvPickEvent e)	{
}
public void setOutputType(int type)	{
		m_outputType = type;
		if(type == SET_COLOR)	{
			// Records the display state before it is overwritten, so restoreColors in close() can
			// bring back the original element colors.
			m_bUseGlobalElementColor = !m_geom.isShowingElementColors();
			m_bHasElementColors = m_geom.hasElementColors();
					if (m_bHasElementColors)
						m_originalColors = PdColor.copyNew(m_geom.getElementColors());
			// One color per state; states from 2 on get theirs through setColor.
			m_color = new Color[Math.max(2, m_numStates)];
					if (m_bUseGlobalElementColor)
						m_color[0] = m_geom.getGlobalElementColor();
					else
								m_color[0]= new Color(0,95,159);	// ...state 0.
			m_color[1] = new Color(255, 0, 0);	// ...state 1.
			m_geom.assureElementColors();
					m_geom.showElementColors(true);

		} else if (type == SET_ELEMENT_TAG) 
			m_geom.showTaggedElements(true);
}

/**
 * Negative indices mark absent neighbours and return -1, which the rules treat as no cell.
 */
public int getState(int vertexIndex) {
            // fetch the data
        if (vertexIndex<0) return -1;
        return m_markI.m_data[vertexIndex];
}

/**
 * Generate a Glider at position i.
 * The direction is chosen by rotating the pattern in steps of
 * 90 degrees, dir%8 selects the mirrored form.
 */
public void markGlider(int i, int dir) {
       // Needs the 3x3 layout of a quad cell in corona mode: center, four edge neighbours at 1..4
       // and four corner cells at 5..8.
       if (m_infCell[i].getSize() != 9) {
               PsDebug.warning  ("Can't generate glider at Cell " + i +
                                                 " - wrong number of Influence Cells" );
               return;
       }
       m_markI.m_data[m_infCell[i].m_data[0]] = 0;
       // Offsets (n+dir)%4 rotate the pattern by one quarter turn for each step of dir. Neighbour
       // slots equal to -1 lie outside the mesh and are skipped.
       if (m_infCell[i].m_data[(1+dir)%4+1]!=-1)
               m_markI.m_data[m_infCell[i].m_data[(1+dir)%4+1]] = 1;
       if (m_infCell[i].m_data[(2+dir)%4+1]!=-1)
               m_markI.m_data[m_infCell[i].m_data[(2+dir)%4+1]] = 1;
       if (m_infCell[i].m_data[(3+dir)%4+1]!=-1)
               m_markI.m_data[m_infCell[i].m_data[(3+dir)%4+1]] = 1;
       if (m_infCell[i].m_data[(4+dir)%4+1]!=-1)
               m_markI.m_data[m_infCell[i].m_data[(4+dir)%4+1]] = 0;
       // turn the glider direction according to the call
       
       if (dir%8<4) {
	       if (m_infCell[i].m_data[(1+dir)%4+5]!=-1)
	               m_markI.m_data[m_infCell[i].m_data[(1+dir)%4+5]] = 1;
	       if (m_infCell[i].m_data[(2+dir)%4+5]!=-1)
	               m_markI.m_data[m_infCell[i].m_data[(2+dir)%4+5]] = 0;
	       if (m_infCell[i].m_data[(3+dir)%4+5]!=-1)
	               m_markI.m_data[m_infCell[i].m_data[(3+dir)%4+5]] = 0;
	       if (m_infCell[i].m_data[(4+dir)%4+5]!=-1)
	               m_markI.m_data[m_infCell[i].m_data[(4+dir)%4+5]] = 1;
               return;
       }
       else {
	       if (m_infCell[i].m_data[(1+dir)%4+5]!=-1)
	               m_markI.m_data[m_infCell[i].m_data[(1+dir)%4+5]] = 0;
	       if (m_infCell[i].m_data[(2+dir)%4+5]!=-1)
	               m_markI.m_data[m_infCell[i].m_data[(2+dir)%4+5]] = 1;
	       if (m_infCell[i].m_data[(3+dir)%4+5]!=-1)
	               m_markI.m_data[m_infCell[i].m_data[(3+dir)%4+5]] = 1;
	       if (m_infCell[i].m_data[(4+dir)%4+5]!=-1)
		               m_markI.m_data[m_infCell[i].m_data[(4+dir)%4+5]] = 0;
        }
 }
public void makeNeighbourInfluence()  {
       PiVector infCellH;
       int size;
       int numOfEl=m_geom.getNumElements();
       for (int i=0; i<numOfEl; i++) {
           size = m_geomNeighbour[i].getSize();
           infCellH=new PiVector(size+1);
           infCellH.m_data[0] = i;
           // copying values
           for (int k=0; k<size; k++) 
	           infCellH.m_data[k+1]=m_geomNeighbour[i].m_data[k];
           m_infCell[i] = infCellH;
       }
   }
/**
 * This method generates the influence relations between the coronacells which
 * are not the neighbour cells but the cells near them as well as the next
 * corners - giving more data and accuracy when the cell loses connections to the
 * remaining geometry such as at holes or the border of the surface.
 */
public void makeCoronaInfluence() {
   int i, j, k, size, prevNeighbor, num;
   int before;
   PiVector s2;
   PgVertexStar star = new PgVertexStar();

   int numOfEl=m_geom.getNumElements();
   // computation for each cell in the geometry
   for (i=0; i<numOfEl; i++) {
           size = m_geomElement[i].getSize();
           m_infCell[i]=new PiVector(size+1);
           m_infCell[i].m_data[0] = i;
           // start with the cell equal to the last
           prevNeighbor = m_geomNeighbour[i].m_data[size-2];
           k = size+1;
           for (j=0; j<size; j++) {
                   // copy all neighbours quite easy
                   m_infCell[i].m_data[j+1]=m_geomNeighbour[i].m_data[j];

                   // try to get the cells around each vertex by making the vertex star
                   star.makeVertexStar(m_geom,
                                                           m_geomElement[i].m_data[j], i);
           s2 = star.getElement();
                   before = prevNeighbor;
                   prevNeighbor = m_geomNeighbour[i].m_data[(j+size-1)%size];
                   num = s2.getSize();
                   // at closed meshes it is easy to detect all cells around the vertex
                   if (star.isClosed()) {
                           // resize the array
                           m_infCell[i].setSize(k+s2.getSize()-3);
                           // and examine each of the numbers if it is already included
                           // if not, insert into array
                           for (int idx=0;idx<num;idx++) {
                                   if ((s2.m_data[idx]!=i) &&
                                           (s2.m_data[idx]!=before) &&
                                           (s2.m_data[idx]!=prevNeighbor)) {
                                           m_infCell[i].m_data[k]=s2.m_data[idx];
                                           k++;
                                   }
                           }
                   }
                   else {
                           // at open meshes grow the array cell by cell
                           for (int idx=0;idx<s2.getSize();idx++) {
                                   if ((s2.m_data[idx]!=i) &&
                                           (s2.m_data[idx]!=before) &&
                                           (s2.m_data[idx]!=prevNeighbor)) {
                                           // An open star may lack some of the excluded cells, so
                                           // the array grows one slot per accepted entry instead
                                           // of a fixed amount.
                                           m_infCell[i].setSize(k+1);
                                           m_infCell[i].m_data[k]=s2.m_data[idx];
                                           k++;
                                   }
                           }
                   }
           }
   }
}

}
