package jvx.geom;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;
import java.util.Random;

import jv.anim.PsAnimation;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.project.PvPickEvent;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;
import jvx.thirdParty.acmeGui.GuiUtils;
import jvx.thirdParty.acmeGui.OkDialog;

/**
 * PnMinesweeper class.
 * JavaView game Minesweeper.
 *  
 * The elements of an element set are the cells of the game.
 * Picking an element opens it, picking with the shift key pressed
 * sets or removes a flag.
 * @see jv.geom.PgPointSet
 * @see jv.geom.PgElementSet
 * @see jv.vecmath.PiVector
 * @see jv.vecmath.P_Vector
 */
public class PnMinesweeper extends PnCellOperator implements KeyListener, Runnable {
	protected int m_numMines;							// number of mines to set
	protected int m_numOpen;							// number of opened cells
	protected PiVector m_minedNeighbours;				// neighbouring cells with mines
	protected boolean m_bShift = false;					// shift key pressed - marking not digging
	protected boolean[] m_bMines;						// for each cell: is it a mine
	protected Random m_random;							// for random mine placement
	protected boolean m_bFirstPick;						// first element to pick =>don't make it a mine
	protected volatile boolean m_bExploding;			// during explosion some actions are disabled
	protected long m_startTime;							// time when mine placement is run
	protected long m_endTime;							// time when last non-mine element is hit
	protected String[] m_origElNames;					// original element names of point set
	protected boolean m_bShowIndices;					// original element showing indices
	private int m_origDisplayMode;						// save display mode here
	protected volatile boolean m_bRunning = false;		// explosion thread is running

	public void stop(){
		m_bRunning = false;
	}
	
	/** 
	 * Set a suitable number of mines when user hits the first element.
	 * Should produce between 1 and 20% mines. 
	 * Don't mark user's element, nor any of it's neighbours to prevent having one close by.
	 */
	public void setMines(int curElement) {
		// ..............................................................
		// determine how many mines to place 
		int numEl = super.m_geom.getNumElements();
		// About 20% of cells become mines: 12 elements give 12 / 5 = 2 mines; 2 to 4 elements give
		// 1; 0 or 1 give none.
		if ( numEl >= 5 ) {
			m_numMines = numEl / 5;
		} else if (numEl >1 ) {
			m_numMines = 1;
		} else {
			m_numMines = 0;
		}
		m_numOpen = 0;
		// ..............................................................
		// determine where to place mines randomly
		int nbSize = super.m_infCell[curElement].getSize();
		int randomElement;
		int count = 0;
		boolean bNeighbour = false;
		while ( count < m_numMines) {
			// Math.abs(Integer.MIN_VALUE) stays negative, so this index can be negative in that
			// rare case.
			randomElement = Math.abs(m_random.nextInt()) %numEl;
			bNeighbour = (super.m_infCell[curElement].getIndexOf(randomElement) > -1);
			// When the picked cell's neighbourhood plus mines already placed leave too few cells,
			// neighbours may be mined; the picked cell itself never is.
			if (( nbSize+count>=numEl ) && randomElement!= curElement) {
				; // rather this neighbour than an empty cell
			} else if ( bNeighbour) {
				continue; // this one is not allowed to be a mine
			}
			// Duplicates are skipped without counting, so the loop runs until m_numMines distinct
			// cells are mined.
			if (! m_bMines[randomElement]) {
				m_bMines[randomElement] = true;
				count++;
			}
		}
		// ..............................................................
		m_minedNeighbours = new PiVector(numEl);
		for (int el = 0; el < numEl; el++) {
			m_minedNeighbours.m_data[el] = 0;
			nbSize = super.m_infCell[el].getSize();
			for (int n = 1; n < nbSize; n++) {
				randomElement = super.m_infCell[el].m_data[n];
				// Negative indices mark missing neighbours and are ignored.
				if (randomElement > -1)
					if (m_bMines[randomElement])
						m_minedNeighbours.m_data[el]++;
			}
		}	
		// The game timer starts at the first pick, when mines are placed.
		m_startTime = new Date().getTime();
	}

	/** 
	 * Free memory.
	 */
	public void close() {
		m_display.removeKeyListener(this);
		// Restores the display mode saved in setDisplay before this plugin switched to picking.
		m_display.setMajorMode(m_origDisplayMode);
		super.close();
	}

	/** 
	 * Set Display also used during explosion.
	 */
	public void setExplodeDisplay(jv.project.PvDisplayIf display) {
		setDisplay(display);
	}
	
	/** 
	 * Set Display and attach key listener.
	 */
	public void setDisplay(jv.project.PvDisplayIf display) {
		super.setDisplay(display);
		display.addKeyListener(this);
		this.m_origDisplayMode = display.getMajorMode();
		// Picking elements is how the game is played, so the display is switched to mode 6.
		display.setMajorMode(6); // element picking mode
	}

	/** 
	 * Reset geometry and select initial cell. 
	 */
	public void reset() {
		super.reset();
		if (super.m_geom == null)
			return;
		((PgPointSet) super.m_geom).showIndices(true); 
		int numEl = super.m_geom.getNumElements();
		for (int i=0; i<numEl; i++)
			super.m_geom.getElement(i).setName("");
		// A fresh mine array per reset; mines are placed only at the first pick.
		m_bMines = new boolean[numEl];
		for (int i=0; i<numEl; i++)
			m_bMines[i] = false; // some elements later marked mines
		this.m_numOpen = 0;
		this.m_numMines = 0;
		// Three states: 0 closed, 1 flagged, 2 opened.
		super.m_numStates = 3;
		super.m_color = new java.awt.Color[super.m_numStates];
		this.m_color[0] = new java.awt.Color(255, 255, 255); // white
		this.m_color[1] = new java.awt.Color(255, 0, 0); // red
		this.m_color[2] = new java.awt.Color(107, 157, 255); // light blue
		setColors();
		this.update(this);
	}

	/**
	 * Fill out neighbouring cells that have no mines.
	 */
	protected void openNeighbours(int curElement)  {
		int nbSize = super.m_infCell[curElement].getSize();
		for (int n = 1; n < nbSize; n++) {
			if (super.m_infCell[curElement].m_data[n] > -1) { // skip invalid neighbour indices
				// Only closed cells are opened, which also stops the recursion from revisiting
				// cells; flagged cells stay closed.
				if (super.m_markI.m_data[super.m_infCell[curElement].m_data[n]] == 0) {
					super.markElement(super.m_infCell[curElement].m_data[n], 2);
					super.m_geom.getElement(super.m_infCell[curElement].m_data[n]).setName(
									String.valueOf(m_minedNeighbours.m_data[super.m_infCell[curElement].m_data[n]]));
					this.m_numOpen++;
					// A neighbour with no adjacent mines opens its own neighbours, flood-filling
					// the empty region.
					if (m_minedNeighbours.m_data[super.m_infCell[curElement].m_data[n]] == 0)
						openNeighbours(super.m_infCell[curElement].m_data[n]); // recursive call
				}
			}
		}	
	}

	/**
	 * Initialize.
	 */
	public PnMinesweeper() {
		m_random = new Random();	   	
		if (this.getClass() == PnMinesweeper.class)
			init();
	}

	/**
	 * Key typed.
	 */ 
	public void keyTyped(KeyEvent e) {}  

	/**
	 * Key pressed.
	 */ 
	public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
		if (java.awt.event.KeyEvent.VK_SHIFT == key)
			m_bShift = true;
	}

	/**
	 * Constructor.
	 */
	public PnMinesweeper(jv.geom.PgElementSet geom) {
		this();
		setGeometry(geom);
		reset(); // init cells
	}
	
	/**
	 * Restore colors and names of geometry.
	 */		 
	public void restoreColors() {
		super.restoreColors();
		int numEl = super.m_geom.getNumElements();
		// Names are restored only when the element count still matches the saved names.
		if (numEl == this.m_origElNames.length) {
			for (int i=0; i<numEl; i++)
				super.m_geom.getElement(i).setName(this.m_origElNames[i]);
		}
		((PgPointSet) super.m_geom).showIndices(this.m_bShowIndices); 
	}
	
	/**
	 * Update plugin with current geometry.
	 * Geometry can either be set by this.setGeometry(PgElementSet geom) or as 
	 * a update message from a different module in which case this method is invoked.
	 * @param event update event.
	 */
	public boolean update(Object event) {
		if (event == super.m_geom) {
			// Updates sent by this plugin or arriving while modal are ignored; other geometry
			// changes restart the game.
			if (this.isUpdateSender()) {
				return true;
			} else if (this.isModal()) {
				return true;
			} else {
				this.setGeometry(super.m_geom);
				this.reset();
				return true;
			}
		} else
			return super.update(event);
	}

	/**
	 * Key Released.
	 */ 
	public void keyReleased(KeyEvent e) {
		int key = e.getKeyCode();
		if (java.awt.event.KeyEvent.VK_SHIFT == key)
			m_bShift = false;
	}  

	/** 
	 * Assigns the new geometry and saves its element names.
	 */
	public void setGeometry(jv.geom.PgElementSet geom) {
		boolean bSame = (geom == super.m_geom && this.m_origElNames != null);
		super.setGeometry(geom);
		if (!bSame)
			this.m_bShowIndices = ((PgPointSet) super.m_geom).isShowingIndices(); 
	    int numEl = super.m_geom.getNumElements();
	    if (!bSame || this.m_origElNames.length != numEl) {
	    	this.m_origElNames = new String[numEl];
	    	for (int i=0; i<numEl; i++)
	    		this.m_origElNames[i] = super.m_geom.getElement(i).getName();
	    	// Element names are saved before the game overwrites them with mine counts.
	    	setOutputType(1);
	    }
	}

	/**
	 * Does nothing.
	 */
	public void start() {
		// Minesweeper geometry can only be started by picking.
	}

	/**
	 * The "explode"-method runs in a separate thread, plays the explosion
	 * animation and then restores the geometry.
	 */
	public void run() {
		PwExplode explode = new PwExplode();
		((PjWorkshop) explode).setGeometry(super.m_geom);
		((PjWorkshop) explode).setDisplay(((PjWorkshop)this).getDisplay());
		explode.reset();
		explode.runOnce(true);
		
		PsAnimation para = explode.getAnimation();
		// Modal animation blocks start() in this thread until the explosion ends, so m_bExploding
		// covers the whole animation.
		para.setModal(true);
		this.m_bExploding = true;
		para.start();
		
		// The geometry is restored from the saved copy before the game is reset.
		super.m_geom.copy(m_geomSave);
		reset(); // init cells
		this.m_bExploding = false;
		m_bRunning = false;
	}
	
	
	/**
	 * Initialize default parameters. 
	 */
	public void init() {
		super.init(); 
		this.m_bFirstPick = true;
		this.m_bExploding = false;
	}    

	/**
	 * Mouse pick on element: open a cell, set or remove a flag,
	 * or open the neighbours of an opened cell.
	 */
	public void pickInitial(PvPickEvent pe) {
		if (this.m_bExploding)
			return;
		int curElement = pe.getElementInd();
		if (curElement != -1) {
			if (this.m_bShift) {
				// set/delete flag.....................
				if (!this.m_bFirstPick) {
					// Flags are allowed only after the first pick, since mines do not exist before
					// it.
					if (super.m_markI.m_data[curElement] == 0) {
						super.markElement(curElement, 1);
						setColors();
						update(this);
					} else if (super.m_markI.m_data[curElement] == 1 ) { // delete flag			
						super.markElement(curElement, 0);
						setColors();
						update(this);
					}
				}
			} else {			
				if (super.m_markI.m_data[curElement] == 0) {
					// Mines are placed after marking the first cell, so setMines never mines the
					// picked cell.
					if (! m_bMines[curElement]) {
						super.markElement(curElement, 2);
						if (this.m_bFirstPick) {
							setMines(curElement);
							this.m_bFirstPick = false;
						}
						this.m_numOpen++;
						super.m_geom.getElement(curElement).setName(
									String.valueOf(m_minedNeighbours.m_data[curElement]));
						if (m_minedNeighbours.m_data[curElement] == 0)
							openNeighbours(curElement);
						setColors();
						update(this);
					} else
						// cell is mine
						explode();					
				} else if (super.m_markI.m_data[curElement] == 2) {
					// Check if there are unmarked mines around and we can open free neighbours.
					boolean bRestFree = false;
					boolean bFlagged;
					int flagNum = 0;
					for (int n = 1; n < super.m_infCell[curElement].getSize(); n++) {
						bFlagged = false;
						if (super.m_infCell[curElement].m_data[n] > -1) {
							if (super.m_markI.m_data[super.m_infCell[curElement].m_data[n]] == 1 ){
								flagNum++;
								bFlagged = true;
							}
							if (m_bMines[super.m_infCell[curElement].m_data[n]])
								if (! bFlagged)
									bRestFree = true;
						}
					}
					if (flagNum == m_minedNeighbours.m_data[curElement])
						if (! bRestFree)
							openNeighbours(curElement);
						else
							explode();
					setColors();
					update(this);
				}
			}
		}
		// Won when every non-mine cell is open; time is whole seconds since the first pick.
		if (this.m_numOpen + this.m_numMines == super.m_geom.getNumElements()) {
			this.m_endTime = new Date().getTime();
			int time = (int) ((this.m_endTime  - this.m_startTime) / 1000);
			Frame frame = PsConfig.getFrame();
			OkDialog dlg = new OkDialog(
								frame, 
								GuiUtils.noticeIcon(frame),
								PsConfig.getMessage(58019) + " " + m_numMines+ " " + 
								PsConfig.getMessage(58020) + " " + super.m_geom.getNumElements() + " " +
								PsConfig.getMessage(58021) + " " + time + " " +
								PsConfig.getMessage(58022));
			dlg.show();
			dlg.toFront();
			reset(); // init cells		
		}	
	}

	/**
	 * Start the explosion in a separate thread unless one is already running.
	 */
	protected void explode() {
		// A running explosion thread blocks a second one.
		if (this.m_bRunning)
			return;
		Thread runIt = new Thread(this, "JavaView: Explode");
	    this.m_bRunning = true;
	    this.m_bExploding = true;
	    runIt.start();
	  }

}
