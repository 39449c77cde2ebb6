package jvx.cellular;

import java.awt.Color;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Random;

import jv.geom.PgElementSet;
import jv.number.PdColor;
import jv.object.PsConfig;
import jv.project.PgGeometry;
import jv.project.PvCameraIf;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Demonstration module, that plays the snake game with JavaView.
 */

public class PwSnake extends PjWorkshop implements KeyListener, Runnable {

	/** thread of this process */
	private volatile Thread	m_thread;
	/** Speed. Time to sleep in milli seconds between updates. */
	protected int m_sleepTime = 100;
	/** Do we want to continue with the game? */
	protected volatile boolean m_bAlive;
	/** Position of the head of the snake. */
	private int m_headPosition = 0;
	/** Position of the head of the snake in the last step. */
	private int m_oldPosition;
	/** Position of the tail of the snake. */
	private int m_tailPosition = 0;
	/** Position of the tail in the last step. */
	private int m_oldTailPosition;
	/** Position of the food in snake's world. */
	private int m_foodPosition = -1;
	/** Random number generator. */
	protected Random m_random;
	/** Number of elements. */
	private int m_noe = 0;
	/** Number of vertices. */
	private int m_nov = 0;
	/** Colors of the faces */
	private Color m_faceColor[];
	/** 
	 * A smooth coloring mode, using all color values between head and tail. 
	 */
	protected boolean m_bSmoothColoring = true;
	private Color m_smoothSnakeColor[];
	/** Color of an empty square. */
	private Color m_emptyColor = new Color(255, 255, 255); // white
	/** Color of an empty square. */
	protected PdColor m_emptyPdColor = new PdColor();
	/** Color of the snake's tail. */
	private Color m_snakeTailColor = new Color(255, 255, 0);
	/** Color of the snake's tail. */
	protected PdColor m_snakeTailPdColor = new PdColor();
	/** Color of the snake's head. */
	private Color m_snakeHeadColor = new Color(0, 0, 85); // blue
	/** Color of the snake's head. */
	protected PdColor m_snakeHeadPdColor = new PdColor();
	/** Color of the snake's food. */
	private Color m_foodColor = new Color(255, 0, 0); // red
	/** Color of the snake's food. */
	protected PdColor m_foodPdColor = new PdColor();
	/** Is the right arrow pressed */
	private boolean m_bRPressed = false;
	/** Is the left arrow pressed */
	private boolean m_bLPressed = false;
	/** Direction in which the head will move. */
	private int m_direction;
	/** Summand to direction in next step. */
	private int m_summand;
	/** Ordered list of neighbours. */
	private PiVector m_neigh;
	/** Size of list of neighbours. */
	private int m_neighSize = 3;
	/** Vertex Valence. */
	private int m_vertexValence[];
	/** Field to store for each element the number of the element, 
	  * following the current element in the snake. 
	  */
	private int m_nextEl[];
	/** Length of snake. */
	private int m_length = 0;
	/** A counter for the number of elements remaining to be added to snake. */
	private int m_addLength;
	/** Starting Length of snake. */
	private static int m_startLength = 12;
	/** Text field of length. */
	protected TextField m_tLength;
	/** Keys. */
	private int m_currentKey = 0;
	private	int	m_numKeys = 0;
	private static int	m_maxNumKeys = 4;
	private	static boolean	RIGHT = true;
	private	static boolean	LEFT  = false;
	private boolean[] m_key = new boolean[m_maxNumKeys];
	protected boolean m_bUpdateCamera;
	/** Is the process paused? */
	protected boolean m_bPause = false;

  /* Auxillary objects: */
	private PdVector m_edgeMidPoint = new PdVector(3);
	private PdVector m_oldEdgeMidPoint = new PdVector(3);
	private PdVector m_center = new PdVector(3);
	private PdVector m_viewDir = new PdVector(3);
	private PdVector m_upVector = new PdVector(3);



//---------------------------------------------------------------
// Methods

/**
 * Constructor
 */
public PwSnake() {
	super("Snake");
  m_random = new Random(); 
  m_tLength=new TextField("0", 8);
  m_tLength.setEditable(false);
  if(getClass() == PwSnake.class) init();
}

/**
 * Initialize project.
 */
public void init() {
	m_emptyPdColor.setName("Empty");
	m_emptyPdColor.setColor(m_emptyColor);
	m_emptyPdColor.addUpdateListener(this);
	m_snakeTailPdColor.setName("Tail");
	m_snakeTailPdColor.setColor(m_snakeTailColor);
	m_snakeTailPdColor.addUpdateListener(this);
	m_snakeHeadPdColor.setName("Head");
	m_snakeHeadPdColor.setColor(m_snakeHeadColor);
	m_snakeHeadPdColor.addUpdateListener(this);
	m_foodPdColor.setName("Food");
	m_foodPdColor.setColor(m_foodColor);
	m_foodPdColor.addUpdateListener(this);
	super.init();
}
/**
 * This method does initialize geometry.
 * @param geometry PgGeometry geometry to work with.
 */
public void setGeometry(PgGeometry geometry) {
	super.setGeometry(geometry);
  m_nov = ((PgElementSet)m_geom).getNumVertices();
  m_noe = ((PgElementSet)m_geom).getNumElements();
	m_vertexValence = new int[m_nov];
  m_nextEl = new int[m_noe];
  for (int i=0; i<m_noe; i++) {
    m_nextEl[i] = -1;
    m_neigh = ((PgElementSet)m_geom).getElement(i);
    m_neighSize =m_neigh.getSize();
    for (int j=0; j<m_neighSize; j++) 
      m_vertexValence[m_neigh.m_data[j]]++;
   }
  m_faceColor = new Color[m_noe];
	m_smoothSnakeColor = new Color[m_noe];
  ((PgElementSet)m_geom).showElementColors(true);
}
/**
 * Reset.
 */
public void reset() {
	// Reset flag alive.
	m_bAlive = false;
	// Make sure Thread is ready to be restarted.
	while (m_thread != null);
	// Make head color the color for the first element.
	m_smoothSnakeColor[0] = m_snakeHeadColor;
	// Color all faces to the empty color.
  for (int i=0; i<m_noe; i++) {
    m_faceColor[i] = m_emptyColor;
		m_nextEl[i] = -1;
	}
  ((PgElementSet)m_geom).setElementColors(m_faceColor);
	// Choose a random starting position for snake.
	int pos = Math.abs(m_random.nextInt())%(m_noe);
  m_faceColor[pos] = m_snakeHeadColor;
  m_headPosition = pos;
  m_oldPosition = pos;
  m_tailPosition = pos;
  m_oldTailPosition = pos;
	// Set the initial neighbourlist of the starting position in array m_neigh.
  m_neigh = ((PgElementSet)m_geom).getNeighbour(m_headPosition);
	// Get the neighbour size.
  m_neighSize = m_neigh.getSize();
	// Set the first food item.
	setFood();
	// Reset Length to 1;
	m_length = 1;
	// Reset add length.
	m_addLength = m_startLength-1;
	// Reset text field.
	m_tLength.setText(""+m_length);
  // Randomly choose a direction in which the snake should move.
  m_direction = Math.abs(m_random.nextInt())%(m_neighSize);
	// Reset m_summand.
	m_summand = 0;
	m_currentKey = 0;
	m_numKeys = 0;

}
/** Inspectors call this method when changed. */
public boolean update(Object event) {
  if (event == m_emptyPdColor) {
		m_emptyColor = m_emptyPdColor.getColor();
		for (int i = 0; i < m_noe; i++){
			if((m_nextEl[i] == -1)&&(i != m_headPosition)&&(i != m_foodPosition))
        ((PgElementSet)m_geom).setElementColor(i, m_emptyColor);
		}
    m_geom.update(null);
	}else
  if (event == m_snakeTailPdColor) {
		m_snakeTailColor = m_snakeTailPdColor.getColor();
		int current = m_tailPosition;
		makeSnakeColor();
 		for (int i = 0; i < m_length; i++){	
      ((PgElementSet)m_geom).setElementColor(current, m_smoothSnakeColor[i]);
			current = m_nextEl[current];
		}
    m_geom.update(null);
	}else
  if (event == m_snakeHeadPdColor) {
		m_snakeHeadColor = m_snakeHeadPdColor.getColor();
		int current = m_tailPosition;
		makeSnakeColor();
 		for (int i = 0; i < m_length; i++){	
      ((PgElementSet)m_geom).setElementColor(current, m_smoothSnakeColor[i]);
			current = m_nextEl[current];
		}
    m_geom.update(null);
	}else
  if (event == m_foodPdColor) {
		m_foodColor = m_foodPdColor.getColor();
		if(m_foodPosition != -1){
    	((PgElementSet)m_geom).setElementColor(m_foodPosition, m_foodColor);
		}
    m_geom.update(null);
	}

	return super.update(event);
}
/**
 * This method does initialize the display.
 * @param display display to work with.
 */
public void setDisplay(PvDisplayIf display) {
  super.setDisplay(display);
  display.addKeyListener(this);
}
/** Destroy module. */
public void close() {
	m_bAlive = false;
	// Make sure Thread is ready to be destroyed.
	while (m_thread != null);
  if (m_geomSave != null) {
	  m_geom.copy(m_geomSave);
		m_geom.update(m_geom);
	}
  m_display.removeKeyListener(this);
	super.close();
}

	/**
	* Catch key pressed events.
	*/
	public synchronized void keyPressed(KeyEvent event) {
	if (KeyEvent.VK_RIGHT == event.getKeyCode()) {
			if(!m_bRPressed){
				m_bRPressed=true;
				m_key[(m_currentKey + m_numKeys)%m_maxNumKeys] = RIGHT;
				if(m_numKeys == m_maxNumKeys){
						m_currentKey = (m_currentKey+1) % m_maxNumKeys;
				}else{
						m_numKeys++;
				}
			}
	} else if(KeyEvent.VK_LEFT== event.getKeyCode()){
			if(!m_bLPressed){
				m_bLPressed=true;
				m_key[(m_currentKey + m_numKeys)%m_maxNumKeys] = LEFT;
				if(m_numKeys == m_maxNumKeys){
						m_currentKey = (m_currentKey+1) % m_maxNumKeys;
				}else{
						m_numKeys++;
				}
			}
	}
	}
	/**
	* Catch key release events.
	*/
	public void keyReleased(KeyEvent event) {
	if (KeyEvent.VK_RIGHT == event.getKeyCode()) {
			m_bRPressed=false;
	} else if(KeyEvent.VK_LEFT== event.getKeyCode()){
			m_bLPressed=false;
	}
	}
	/**
	 * Handle key typed events.
	 */
	public void keyTyped(KeyEvent event) {
	}

  /**
   * Each step the snake moves one Element ahead or dies. 
   */ 
	protected void step(){
 		// Update the direction of the head, if necessary.
    if (m_neighSize%2 == 1) {
    	m_direction += m_summand; m_summand = ( m_summand + 1 ) % 2;
    }
		synchronized (this) {
		if(m_numKeys > 0){
			if(m_key[m_currentKey] == RIGHT) {
	  		if (m_neigh.m_data[(m_direction+m_neighSize-1)%m_neighSize] != m_oldPosition){
					m_direction += m_neighSize-1;
					m_numKeys--;
					m_currentKey = (m_currentKey+1) % m_maxNumKeys;
      		if (m_neighSize == 3) m_summand = ( m_summand + 1 ) % 2;
				}
			}else{
	  		if (m_neigh.m_data[(m_direction+1)%m_neighSize] != m_oldPosition){
					m_direction++;
					m_numKeys--;
					m_currentKey = (m_currentKey+1) % m_maxNumKeys;
      		if (m_neighSize == 3) m_summand = ( m_summand + 1 ) % 2;
				}
			}
    }
		}
		// Save old position.
    m_oldPosition = m_headPosition;
		// Die if the next element is a border or part of the snake other than its tail.
    if (m_neigh.m_data[(m_direction)%m_neighSize] == -1 || (m_nextEl[m_neigh.m_data[(m_direction)%m_neighSize]] != -1
              && m_neigh.m_data[(m_direction)%m_neighSize] != m_tailPosition) ){
			die();
		}else{
  	  int directionNumber = m_direction%m_neighSize; 
      m_headPosition = m_neigh.m_data[(m_direction)%m_neighSize];
			// Connect old position with new position.
      m_nextEl[m_oldPosition] = m_headPosition;
  
      m_neigh = ((PgElementSet)m_geom).getNeighbour(m_headPosition);
      m_neighSize = m_neigh.getSize();

			boolean found=false;
      for (int i=0; (i<m_neighSize)&&(!found); i++)
        if (m_neigh.m_data[i] == m_oldPosition){
              found = true;
              m_direction = i+m_neighSize/2;
							if((m_neighSize==3)&&(m_vertexValence[( ((PgElementSet)m_geom).getElement(m_headPosition)).m_data[(i+2)%3]] > 5)&&(m_vertexValence[( ((PgElementSet)m_geom).getElement(m_headPosition)).m_data[(i+1)%3]] < 5) && (m_summand == 1))
								m_summand = ( m_summand + 1 ) % 2;
							else
							if((m_vertexValence[( ((PgElementSet)m_geom).getElement(m_headPosition)).m_data[(i+1)%3]] > 5)&&(m_vertexValence[( ((PgElementSet)m_geom).getElement(m_headPosition)).m_data[(i+2)%3]] < 5) && (m_summand == 0))
								m_summand = ( m_summand + 1 ) % 2;
            }
						// Check, if the new position is food.
						if(m_headPosition == m_foodPosition){  
    	  		// Set head color to a new position and set a new snake element.
							if(setFood()==true) m_addLength++;
						}
						// Check, if we have to add a square to the snake since the last step.
						if(m_addLength ==0){
							((PgElementSet)m_geom).setElementColor(m_tailPosition, m_emptyColor);
							m_oldTailPosition = m_tailPosition;
							m_tailPosition = m_nextEl[m_oldTailPosition];
							m_nextEl[m_oldTailPosition] = -1;
						}else{
							m_addLength--;
							m_length++;
							m_tLength.setText(""+m_length);
							if(m_bSmoothColoring) makeSnakeColor();
						}
						if(m_bSmoothColoring){
							int current = m_tailPosition;
 							for (int i = 0; i < m_length; i++){	
      					((PgElementSet)m_geom).setElementColor(current, m_smoothSnakeColor[i]);
								current = m_nextEl[current];
							}
						}else{
    	  			((PgElementSet)m_geom).setElementColor(m_headPosition, m_snakeHeadColor); 
      				((PgElementSet)m_geom).setElementColor(m_oldPosition, m_snakeTailColor);
						}  
						if(m_bUpdateCamera){
							PiVector el =  m_geom.getElement(m_oldPosition);
							int size = el.getSize();
							PdVector p1 = (PdVector)m_geom.getVertex(el.m_data[(directionNumber+1)%size]);
							PdVector p2 = (PdVector)(m_geom.getVertex(el.m_data[(directionNumber+2)%size]));

							m_edgeMidPoint.copy(p1);
							m_edgeMidPoint.add(p2);
							m_edgeMidPoint.multScalar(0.5);
							getCenterOfElement(m_headPosition, m_center);

							m_viewDir.copy(((PgElementSet)m_geom).getElementNormal(m_headPosition));
							m_viewDir.multScalar(-1.0);
				
							m_upVector.copy(m_edgeMidPoint);
							m_upVector.sub(m_oldEdgeMidPoint);
							m_upVector.normalize();

        			PvCameraIf camera = getDisplay().getCamera();
        			camera.setInterest(m_center);
		  				camera.setViewDir(m_viewDir);
		  				camera.setUpVector(m_upVector);
							m_oldEdgeMidPoint.copy(m_edgeMidPoint);
						}
      			m_geom.update(null);
					}
			}
	/**
	* Create Snake Color.
	*/
	private void makeSnakeColor(){
		int i;
		float[] tailColor = Color.RGBtoHSB(m_snakeTailColor.getRed(),m_snakeTailColor.getGreen(),m_snakeTailColor.getBlue(),null);
		float[] headColor = Color.RGBtoHSB(m_snakeHeadColor.getRed(),m_snakeHeadColor.getGreen(),m_snakeHeadColor.getBlue(),null);
 		for (i = 0; i < m_length; i++){	
				m_smoothSnakeColor[i] = Color.getHSBColor((i*headColor[0]+(m_length-i-1)*tailColor[0])/(m_length-1), (i*headColor[1]+(m_length-i-1)*tailColor[1])/(m_length-1), (i*headColor[2]+(m_length-i-1)*tailColor[2])/(m_length-1));
		}
		if (m_length == 1) m_smoothSnakeColor[0] = m_snakeHeadColor;
	}

	private PdVector getCenterOfElement( int element, PdVector center ) {
		if ( center == null ) center = new PdVector(3);
		center.setConstant(0.);
		PiVector el = m_geom.getElement(element);
		int size = el.getSize();
		for (int i=0; i<size; i++) {
			center.add( (PdVector)m_geom.getVertex( el.m_data[i] ) );
		}
		center.multScalar(1./size);
		return center;
	}

	/**
	* Die, snake, die.
	*/
	private void die(){
		int j;
		m_bAlive = false;
		for(int i=0; i<5; i++){
      for(j=0 ; j<m_noe; j++){
			 if(m_nextEl[j] != -1 ) ((PgElementSet)m_geom).setElementColor(j, m_emptyColor);
       else ((PgElementSet)m_geom).setElementColor(j, m_snakeTailColor);
      }
      ((PgElementSet)m_geom).setElementColor(m_headPosition,m_foodColor);
      m_geom.update(null);
      try {Thread.sleep(50);
			} catch (InterruptedException e) {}
      for(j= 0; j<m_noe; j++){
			 if(m_nextEl[j] != -1 ) ((PgElementSet)m_geom).setElementColor(j, m_snakeTailColor);
       else ((PgElementSet)m_geom).setElementColor(j, m_emptyColor);
      }
			((PgElementSet)m_geom).setElementColor(m_headPosition,m_snakeHeadColor);
				if(m_bSmoothColoring){
					int current = m_tailPosition;
 					for (j = 0; j < m_length; j++){	
      			((PgElementSet)m_geom).setElementColor(current, m_smoothSnakeColor[j]);
						current = m_nextEl[current];
					}
				}
      m_geom.update(null);
      try {Thread.sleep(50);
			} catch (InterruptedException e) {}
		}
	}
	/**
	* Set a new food item to a random position.
	*/
	private boolean setFood(){ 
		int position = -1;
		if(m_length+1 == m_noe){
			m_foodPosition = -1;
			return false;
		}else{
			do{
    		position = Math.abs(m_random.nextInt())%(m_noe);
			}while((m_nextEl[position] >= 0)||(position == m_headPosition));
		}
		if(m_foodPosition > -1)((PgElementSet)m_geom).setElementColor(m_foodPosition, m_emptyColor);
		m_foodPosition = position;
    ((PgElementSet)m_geom).setElementColor(m_foodPosition, m_foodColor);
		return true;
	}

  /************************************************************************
   *  Make the object runnable.  Start, stop and run thread.   
   ************************************************************************/
/** Start the process in a thread. */                                         
public void start() {                                                        
	m_thread = new Thread(this, "JavaView: " + PsConfig.getMessage(48002)); 
	m_thread.setPriority(Thread.NORM_PRIORITY);
	m_bAlive = true;
	m_thread.start();                                                          
}                                                                            
/** Stop the process.  */                                                      
public void stop() {                                                         
  m_thread = null;                                                           
}                                                            
/** Pause the process.  */                                                      
public void pause() {                                                         
	m_bPause=true;
}                                                            
/** Resume the process.  */                                                      
public void resume() {                                                         
	m_bPause=false;
}                                                            
/** The method which will be executed in the thread.  */                       
public void run() {                                                          
	while (m_thread != null) {                                               
		if(!m_bPause)step();
		if(!m_bAlive){
			stop();
			return;
		}
		try {Thread.sleep(m_sleepTime);                                         
		} catch (InterruptedException e) {}                                     
	}                                                                        
}

} // End of Class
