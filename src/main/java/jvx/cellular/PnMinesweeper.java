/*
 * Plays Minesweeper on the elements of a geometry, using the cellular operator's per-element marks
 * (m_markI) and influence lists (m_infCell). Mark 0 is closed, 1 is flagged and 2 is opened; reset
 * colours them white, red and light blue. Opened elements show their mined-neighbour count as
 * their name. Mines are laid on the first opening pick, keeping that element and its influence
 * list free, and the neighbour counts are computed then. pickInitial toggles flags with shift
 * held, opens elements, flood-opens through zero counts and opens around an opened element once
 * enough neighbours are flagged. Hitting a mine starts an explode thread that restores the
 * geometry and resets. The game is won when opened plus mined elements equal the element count.
 */
package jvx.cellular;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;
import java.util.Random;

import jv.anim.PsAnimation;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.vecmath.P_Vector;
import jv.vecmath.PiVector;

import jvx.geom.PwExplode;
import jvx.project.PjWorkshop;
import jvx.thirdParty.acmeGui.GuiUtils;
import jvx.thirdParty.acmeGui.OkDialog;

public class PnMinesweeper extends    PnCellOperator
						   implements KeyListener {

	//	===================================================================
	// Attributes
	//	===================================================================
	protected int			m_numMines;
	/**
	 * Count of opened elements; the win test compares it plus m_numMines with the element count.
	 */
	protected int			m_numOpen;
	/**
	 * Per element, the number of mined entries in its influence list, filled by setMines.
	 */
	protected PiVector		m_minedNeighbours;
	/**
	 * Shift state tracked through the key listener, because pick events are handled separately;
	 * true while shift is held.
	 */
	protected boolean		m_bShift=false;
	/**
	 * Mine flag per element, recreated with the field size in each reset.
	 */
	protected boolean		m_bMines[];
	protected Random		m_random = new Random();
	/**
	 * True until the first opening pick; no mines exist before it, so flagging is ignored.
	 */
	protected boolean		m_bFirstPick;
	/**
	 * Volatile because the explode thread writes it while pick handling reads it; while true,
	 * picks are ignored.
	 */
	protected volatile boolean	m_bExploding;
	protected long			m_startTime;
	protected long			m_endTime;
	/**
	 * Element names as they were before the game overwrote them, put back by restoreColors.
	 */
	protected String		m_origElNames[];
	protected boolean		m_bShowIndices;
	/**
	 * Display major mode before setDisplay switched it to 6, restored on close.
	 */
	private int				m_origDisplayMode;
	/**
	 * Keeps at most one explode thread alive at a time.
	 */
	protected volatile boolean	m_bRunning = false;

	//	===================================================================
	// Construction
	//	===================================================================

	/**
	 * Default Constructor.
	 */
	public PnMinesweeper() {
		super();		
		if (PnMinesweeper.class == getClass()) {
			init();
		}
	}

	/**
	 * Construct minesweeper on given element set.
	 * @param geom element set used as playing field.
	 */
	public PnMinesweeper(PgElementSet geom) {
		this();
		setGeometry(geom);
		reset();
	}

	/**
	 * Asserts right initialization.
	 */
	public void init() {
		super.init();
		m_bFirstPick = true;
		m_bExploding = false;
	}


	//	===================================================================
	// Methods
	//	===================================================================
	
	/**
 	 * Restart the game on the geometry if the geometry was updated.
 	 */
	public boolean update(Object event) {
		// if update comes from ourselfes return directly
		if (event == m_geom) {
			// When isUpdateSender or isModal reports true, the update is not treated as a geometry
			// change, so the game's own redraws do not restart it.
			if (isUpdateSender()) {
				return true;
			} else if (isModal()) {
				return true;
			}
			setGeometry(m_geom);
			reset();
			return true;
		}
		return super.update(event);
	}
	
	/**
	 * Set attribute m_geom to new PgElementSet.
	 */
	public void setGeometry(PgElementSet geom) {
		// The same geometry with names already saved keeps the earlier show-indices setting,
		// because reading it now would return the game's own showIndices(true).
		boolean bSame = (geom == m_geom && m_origElNames != null);
		super.setGeometry(geom);
		if (!bSame) {
			m_bShowIndices = ((PgPointSet) m_geom).isShowingIndices();
		}
		int numElem  = m_geom.getNumElements();
		// Names are saved again when the geometry is new or its element count has changed.
		if (!bSame || m_origElNames.length != numElem) {
			m_origElNames = new String[numElem];
			for (int i=0; i<numElem; i++) {
				m_origElNames[i] = ((P_Vector)m_geom.getElement(i)).getName();
			}
			setOutputType(1);
		}
	}

	/**
	 * Close associated frame.
	 */
	public void close() {
		m_display.removeKeyListener(this);
		m_display.setMajorMode(m_origDisplayMode);
		super.close();
	}

	/**
	 * Reset the playing field.
	 */
	public void reset() {
		super.reset();
		m_numOpen = 0;
		m_numMines = 0;
		// Without a geometry only the counters are reset.
		if (m_geom == null) return;
		m_geom.assureElementColors();
		m_geom.showElementColors(true);
		((PgPointSet) m_geom).showIndices(true);
		int  numElem = m_geom.getNumElements();
		// Clearing the names hides numbers on closed elements.
		for (int i=0; i<numElem; i++) {
			((P_Vector) m_geom.getElement(i)).setName("");
		}
		m_bMines = new boolean[numElem];
		for (int i=0; i<numElem; i++) {
			m_bMines[i] = false;
		}
		// Three colour states, one for each mark value used by the game.
		m_numStates	= 3;
		m_color		= new Color[m_numStates];
		// white: closed
		m_color[0]	= new Color( 255, 255, 255 );
		// red: marked
		m_color[1]	= new Color( 255, 0, 0 );
		// light blue: opened
		m_color[2]	= new Color( 107, 157, 255 );
		setColors();
		update(this);
	}

	/**
	 * Set the display used by the game.
	 * @param display display to be used.
	 */ 
	public void setExplodeDisplay(PvDisplayIf display) {
		setDisplay(display);
	}

	/**
	 * Set current display.
	 */
	public void setDisplay(PvDisplayIf display) {
		super.setDisplay(display);
		display.addKeyListener(this);
		m_origDisplayMode = display.getMajorMode();
		display.setMajorMode(6);
	}
	
	/**
	 * Set mines in the field.
	 */
	public void setMines(int ignoreElem) {
		int numMine = 0;
		int numElem = m_geom.getNumElements();
		// Mine count: one fifth of the elements, rounded down (23 elements give 4 mines); 2 to 4
		// elements give 1 mine, and 0 or 1 elements give none.
		if (numElem>=5) {
			m_numMines = numElem/5;
		} else if (numElem > 1) {
			m_numMines = 1;
		} else {
			m_numMines = 0;
		}
		m_numOpen = 0;
		int orgInfSize = m_infCell[ignoreElem].getSize();
		boolean keepInf;
		while (numMine < m_numMines) {
			int rand = Math.abs(m_random.nextInt()) % numElem;
			// keep the picked element and its neighbours free of mines,
			// only the picked element itself if too few elements are left
			keepInf = m_infCell[ignoreElem].contains(rand);
			// Once the influence list plus the mines placed so far fill the field, only the picked
			// element stays reserved. For example, with 4 elements, 1 mine and an influence size
			// of 4, 4+0>=4, so any other element can take the mine and the loop can finish.
			if (orgInfSize+numMine >= numElem) {
				if (rand != ignoreElem) {
					keepInf = false;
				}
			}
			// An index that is already mined or reserved is skipped and another random one is
			// drawn.
			if (m_bMines[rand] == false) {
				if (keepInf == false) {
					m_bMines[rand] = true;
					numMine++;
				}
			}
		}
		m_minedNeighbours = new PiVector(numElem);
		for (int elem=0; elem<numElem; elem++) {
			m_minedNeighbours.m_data[elem] = 0;
			int size = m_infCell[elem].getSize();
			// Index 0 of each influence list is skipped and -1 entries are ignored, so only real
			// neighbours are counted.
			for (int i=1; i<size; i++) {
				int vertex = m_infCell[elem].m_data[i];
				if (vertex > -1) {
					if (m_bMines[vertex] == true)
						m_minedNeighbours.m_data[elem]++;
				}
			}
		}
		Date date = new Date();
		// Game time runs from the first opening pick.
		m_startTime = date.getTime();
	}
	
	//	===================================================================
	// Interface KeyListener
	//	===================================================================
	/**
	 * Listener to Key interface event
	 * @param e KeyEvent
	 */
	public void keyPressed(KeyEvent e) {
		if (java.awt.event.KeyEvent.VK_SHIFT == e.getKeyCode()) {
			m_bShift = true;
		}
	}

	/**
	 * Listener to Key interface event
	 * @param e KeyEvent
	 */
	public void keyReleased(KeyEvent e) {
		if (java.awt.event.KeyEvent.VK_SHIFT == e.getKeyCode()) {
			m_bShift = false;
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	//	===================================================================
	// Interface PiInitialPickListener
	//	===================================================================
	/**
	 * Open or mark the picked element.
	 * With shift pressed the element is marked or unmarked.
	 * @param e pick event.
	 */
	public void pickInitial(PvPickEvent e) {
		// Picks are ignored while the explosion runs.
		if (m_bExploding) return;
		int pick = e.getElementInd();
		if (pick != -1) {
			if (m_bShift) {
				if (!m_bFirstPick) {
					// Shift-click toggles between closed (0) and flagged (1); opened elements are
					// left as they are.
					if (m_markI.m_data[pick] == 0) {
						markElement(pick, 1);
						setColors();
						update(this);
					} else if (m_markI.m_data[pick] == 1) {
						markElement(pick, 0);
						setColors();
						update(this);
					}
				}
			} else {
				if (m_markI.m_data[pick] == 0) {
					// The first pick always lands here, because all mine flags are false until
					// setMines runs.
					if (m_bMines[pick] == false) {
						markElement(pick, 2);
						if (m_bFirstPick) {
							// Mines are laid after the pick is marked opened. setMines zeroes
							// m_numOpen, and the increment that follows counts this first element.
							setMines(pick);
							m_bFirstPick = false;
						}
						m_numOpen++;
						((P_Vector)m_geom.getElement(pick)).setName(String.valueOf(m_minedNeighbours.m_data[pick]));	
						if ((m_minedNeighbours.m_data[pick] == 0)) {
							// A zero count opens every closed neighbour, cascading through
							// openNeighbours.
							openNeighbours(pick);
						}
						setColors();
						update(this);
					} else {
						explode();
					}
				} else if (m_markI.m_data[pick] == 2) {
					// Counts flagged neighbours and checks whether any unflagged neighbour is
					// mined. For example, with a count of 2 and two flags, one of them on a safe
					// element, the counts match but the real mine is unflagged, so it explodes.
					int ndNeighbour = 0;
					boolean bmarked;
					boolean bmined = false;
					for (int i=1; i<m_infCell[pick].getSize(); i++) {
						bmarked = false;
						int vertex = m_infCell[pick].m_data[i];
						if (vertex > -1) {
							if (m_markI.m_data[m_infCell[pick].m_data[i]] == 1) {
								ndNeighbour++;
								bmarked = true;
							}
							if ((m_bMines[m_infCell[pick].m_data[i]] == true) && (bmarked == false)) {
								bmined = true;
							}
						}
					}
					if (ndNeighbour == m_minedNeighbours.m_data[pick]) {
						if (bmined == false) {
							openNeighbours(pick);
						} else {
							explode();
						}
					}
					setColors();
					update(this);
				}
			}
		}
		// Checked after every pick. For example, 25 elements with 5 mines are won after 20
		// openings; the time is whole seconds since the first pick.
		if (m_numOpen + m_numMines == m_geom.getNumElements()) {
			Date date = new Date();
			m_endTime = date.getTime();
			int sectime = (int)((m_endTime-m_startTime)/1000);
			Frame frame = PsConfig.getFrame();
			OkDialog dlg = new OkDialog(frame, GuiUtils.noticeIcon(frame), 
				PsConfig.getMessage(58019)+" "
				+m_numMines+" "
				+PsConfig.getMessage(58020)+" "
				+m_geom.getNumElements()+" "
				+PsConfig.getMessage(58021)+" "
				+sectime+" "
				+PsConfig.getMessage(58022));
			dlg.setVisible(true);
			dlg.toFront();
			reset();
		}
	}

	/**
	 * Recursively opens closed neighbours, leaving flagged ones alone, and recurses from each
	 * opened neighbour whose count is zero. The recursion depth grows with the size of the zero
	 * region.
	 */
	protected void openNeighbours(int pick) {
		int size = m_infCell[pick].getSize();
		for (int i=1; i<size; i++) {
			int vertex = m_infCell[pick].m_data[i];
			if (vertex > -1) {
				if (m_markI.m_data[m_infCell[pick].m_data[i]] == 0) {
					markElement(m_infCell[pick].m_data[i], 2);
					((P_Vector)m_geom.getElement(m_infCell[pick].m_data[i])).setName(String.valueOf(m_minedNeighbours.m_data[m_infCell[pick].m_data[i]]));	
					m_numOpen++;
					if ((m_minedNeighbours.m_data[m_infCell[pick].m_data[i]] == 0)) {
						openNeighbours(m_infCell[pick].m_data[i]);
					}
				}
			}
		}
	}
	
	protected void explode() {
		// A second mine hit while an explosion thread is running starts no new thread.
		if (m_bRunning) return;
		Thread thread = new Thread( this, "JavaView: Explode" );
		m_bRunning = true;
		m_bExploding = true;
		thread.start();
	}
	
	/**
	 * Runs on the explode thread. After starting the animation it copies m_geomSave back into the
	 * geometry and resets the game, and only then clears both flags so picks and new explosions
	 * are allowed.
	 */
	public void run() {
		PwExplode explode = new PwExplode();
		explode.setGeometry(m_geom);
		explode.setDisplay((PvDisplayIf) getDisplay());
		explode.reset();
		PsAnimation anim = explode.getAnimation();
		anim.setModal(true);
		m_bExploding = true;
		anim.start();
		m_geom.copy(m_geomSave);
		reset();
		m_bExploding = false;
		m_bRunning = false;
	}

	public void restoreColors() {
		super.restoreColors();		
		int numElem  = m_geom.getNumElements();
		// Names are restored only if the element count still matches the saved array.
		if (numElem == m_origElNames.length) {
			for (int i=0; i<numElem; i++) {
				((P_Vector)m_geom.getElement(i)).setName(m_origElNames[i]);
			}
		}
 		((PgPointSet) m_geom).showIndices(m_bShowIndices);
	}
	/**
	 * Does nothing, the game has no continuous loop.
	 */
	public void start() {
		return;
	}

	/**
	 * Stop thread. 
	 */
	public void stop() {
		// Only clears m_bRunning; an explode thread already running continues, but another may now
		// be started.
		m_bRunning = false;
	}
	
}
