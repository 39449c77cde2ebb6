/*
 * Validates a polyhedral mesh and prepares it for unfolding into the plane, then rebuilds that
 * preparation whenever the mesh or the user's edge choices change. setGeometry must run first: it
 * cleans the mesh, keeps a restore copy, and sizes every per-element and per-edge array that the
 * other methods index. It also builds a polygon set with one two-vertex polygon per element edge,
 * and m_partnerPolygon, m_polygonIsSelected and m_edgeFoldingAngle all share that polygon
 * numbering. update routes three kinds of event: picks on the polygon set toggle cut edges and
 * call recompute, picks on the splice toggle flip flags, and mesh changes rerun setGeometry. Flag
 * fields guard each update this class sends itself, so the echo is ignored. recompute restores the
 * mesh from the saved copy, and buildTreeLevelInformation later orders the elements into
 * breadth-first trees for flattening.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Random;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgEdgeStar;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygonSet;
import jv.geom.PuCleanMesh;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PvCameraIf;
import jv.project.PvDisplayIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuReflect;
import jv.viewer.PvCamera;

import jvx.numeric.PnMatrix;
import jvx.project.PjWorkshop;
import jvx.util.PuPriorityQueue;

/**
 * This workshop interactively computes a layout of the vertices of a given 
 * polyhedral mesh such that each polygon of the mesh resides in the plane.
 * This layout allows to <i>unfold</i> (or <i>flatten</i>) the polyhedral mesh.    
 * 
 */
public class PwUnfold extends PjWorkshop implements 
    PsTimeListenerIf, Runnable {

    /**
     * Working mesh, where cut edges have neighbour -1; its element numbering must match
     * m_geomSave's, because computeSplices reads both neighbour tables with the same element and
     * edge indices.
     */
    protected PgElementSet m_geom;
	/**
	 * Reference mesh that computeUnfolding only queries, for neighbours, opposite-vertex indices
	 * and original vertex indices; these stay meaningful while the elements of m_geom are relinked
	 * to new vertices.
	 */
	protected PgElementSet 	m_geomSave;

	/**
	 * Describes the linear tree as an array of triangle ids. Each branch
	 * starts with a triangle without parent and is followed by the triangles
	 * hanging from it.
	 */
	protected int[] m_linTree;
	/**
	 * For each element, the slot in its neighbour list that points to the tree parent it is hinged
	 * to, or -1 for a root; that slot also names the shared edge, between local vertices slot+1
	 * and slot+2. m_linTree receives elements in the order they are placed, and both arrays need
	 * one entry per element.
	 */
	protected int[]			m_linTreeParent;

    /** Depth of linear tree. */
    protected int			m_linTreeDepth;

    /** The level in the linear tree of the element. */
    protected int[]			m_linTreeLevel;

    /** Version of the flattening, FLATTEN_UNIFORMLY or FLATTEN_ALONG_TREE. */
    protected int m_flattenVersion = 0;
       
    /** Do the flattening without any additional information. But each 
     * poylgon should get a good starting position. */
    protected static final int FLATTEN_UNIFORMLY = 0;
    /** Use the results of the traversal tree. Therefore in each stage of the 
     * flattening just the polygons with an already known position are updated. */
    protected static final int FLATTEN_ALONG_TREE = 1;
    
    // For selection method
    /** Weight edges by length to find tupel for unfolding. */
    public static final int WEIGHT_EDGELENGTH = 0;
    /** Weight edges by index of element to find tupel for unfolding. */
    public static final int WEIGHT_ELEMENTINDEX = 1;
    /** Let user decide about selected polygons. */
    public static final int WEIGHT_BY_SELECTION = 2;
    /**
     * Together with m_isFlat and m_bFixElem, this gates transformSplice; all three must be true
     * for it to move anything.
     */
    protected boolean m_showSplice;
    /** Is the mesh simply flattened by a tree traversal and no optimization algorithm was used. */
    protected boolean m_isFlat;			    
    /**
     * One quad per cut edge, splice k owning vertices 4k to 4k+3; computeSplices resizes and
     * overwrites it completely.
     */
    protected PgElementSet m_splice;
    
    /** is the surface presented in splices and unfolded. */
    protected boolean               m_isUnfold;

    /** Number of distinct pieces after unfolding. 0 means there was no unfolding. */
    protected int m_numOfParts = 0; 				

    // variables for animation control
    protected PsAnimation m_anim; 				// the timer for the animations
    
    /** results of the splice operation, giving for each splice a vector of IDs of the contained vertices. */
    protected int[][]               m_vertOfPolygons;
  /** translation which maps the polygon's bounding box */
  protected double[][] m_translatePolygons;
    
    /** bounding boxes of the current polygons. */
    protected double[][]            m_BBoxdata;
    /** automatically compute best BBox? */
    protected boolean m_bAutoFit;				
	/**
	 * Index 1 receives the diagonal length of the unfolded mesh's bounding box at the end of
	 * computeUnfolding.
	 */
	protected double[]		m_diamBB;
    /** Should clicked elements be set as new fixed element? */
    protected boolean m_bPickFixElem;		 	
  /** flag whether an element is kept at its original position */
  protected boolean m_bFixElem;
    /**
     * -1 means no element is chosen, and transformSplice does nothing until this is at least 0.
     */
    protected int m_fixedElement = -1;

    /**
     * Example: on an edge from x=0 to x=8 the base corners sit at 1 and 7; with no clamping fA = h
     * / (h / SPLICES_SECOND) = 0.325, so the top corners sit at 2.6 and 5.4, a tenth of the edge
     * away from it.
     */
    protected static double SPLICES_FIRST = 1. / 8.; // position of the splice
                                                      // corners along the edge
    protected static double SPLICES_SECOND = 13. / 40.; // run of the slanted
                                                         // splice sides
    protected static double SPLICES_THIRD = 1. / 10.; // height of the splices
    /** Fixed size of the splice. */ 
    private static boolean m_bFixedSpliceSize = true;	

    /** Distance between the bounding boxes of the single parts. */
    private static final double  m_boxDistFactor = 1.05;     

    /** For weighting of edges to find triple of elements for unfolding. */
    protected int m_weight;

    /** For the underlying structure used to select which of the small polygons 
     * build an edge. */
    protected boolean		m_bShowPolygonSet = false;  
  /** polygon set following the vertices of the flattened elements */
  protected PgPolygonSet m_polygonSet;
    /** Any given polygon can be selecte, to form an edge (used or unused)
     * in one piece. This field marks the polygons, that can be selected. */
    protected boolean[]		m_polygonIsSelected; 
    /** The small polygon at position i borders to the polygon at position given
     * by the entry in the array. An entry of -1 means there is no partner-polygon. */
    protected int[]			m_partnerPolygon;    
    /** Signals to the polygonset, that an update is sent. */
    private boolean m_bPolygonSetUpdate = false; 
    /** Signals to the splice, that an update is sent. */
    private boolean m_bSpliceUpdate = false;    

    /**
     * One flag per splice, indexed by splice number (s_curr / 4 in computeSplices); true puts the
     * quad on the neighbour's copy of the cut edge instead of element ei's copy.
     */
    private boolean[] m_bFlipSplice; // flip splices?

    /** Color for boundary edges in the polygon set. */
    private static final Color m_edgeBoundaryColor = Color.blue;
    /** Color for inner edges in the polygon set, that are marked. */
    private static final Color m_edgeSelectedColor = Color.red;
    /** Color for inner edges in the polygon set, that are not marked. */
    private static final Color m_edgeUnselectedColor = Color.black;
    
    /** Shows labels of polygons in the polygonSet. */ 
    private static final boolean m_bLabeLPolygons = false;
    /** Defines which kind of labels are printed in the polygons. */
    private final int m_polygonLabelType = 1;
    /** Polygons labeled with the index of the dihedral edge. */
    private static final int EDGE_NUMBER = 0;
    /** Polygons labeled with the angle of their dihedral edge. */
    private static final int EDGE_ANGLE = 1;
    /** Keep the values of the angles as computed in setGeometry. */
    private int[] m_edgeFoldingAngle;
    
    /** Turn on to color the polygons of PolygonSet by hue-value derived from
     * the internal angle. */
    private static final boolean m_bColorPolygonsByHue = false;

  /* for fix element */
  /** matrix of size 9x9 to fit initial triangle */
  private PdMatrix m_eq;
  /** first triangle */
  private PdVector m_tri;
  /** transformed triangle */
  private PdVector m_oriTri;
    /**
     * With m_trans, defines the map of transformSplice: each splice vertex v becomes m_trafo times
     * (v - m_trans), plus the anchor vertex.
     */
    private PdMatrix m_trafo;
  /** plus a translation. */
  private PdVector m_trans;
    /**
     * Scratch edge vectors for normalOfElement; they must hold at least three components before it
     * runs, since it writes into them without allocating.
     */
    private PdVector m_helpEdge1;
    private PdVector m_helpEdge2;
    
    /** flag indicating that animation is running a time step. */
    protected boolean				m_bAnimIsRunning;


    // variables for improving
    /** Is an improvement currently running? */
    protected boolean m_isImproving = false;		
    /** Are there overlapping parts of the unfolding? */
    private boolean noOverlaps = false;			
	/**
	 * resort checks this before each element and returns early when it is set.
	 */
	protected volatile boolean m_bStopImproving = false;
    /** Shall a quick improving be applied (without any time counting due to animation). */
    protected boolean m_bquickImprove = false; 	

  /** Flag whether improveUnfolding updates the geometry while improving. */
  protected boolean m_bUpdateWhileImprove = true;
    
    
    /**
     * Set true only for the duration of the final flatten call in improveUnfolding, together with
     * noOverlaps.
     */
    private boolean m_bNoImprove = false;
	
	/**
	 * Per element, the number of its tree, counting from 0 in m_linTree order.
	 */
	protected int[] m_elemTreeTable;

    /** Thread for executing the iterative improve. */
    protected Thread            m_thread;    
    /** Is thread currently running? (Is animation currently running?) */
    protected volatile boolean  m_bRunning = false;

	/**
	 * Flag which is true if thread has been stopped or has been finished.
	 */
	protected volatile boolean m_bStopped = true;

    /**
     * Constructor.
     */
    public PwUnfold()    {
        // The workshop title is looked up by key from the PsConfig message catalogue.
        super(PsConfig.getMessage(48014));

		// generate animation for transition
		m_anim = new PsAnimation();
		m_anim.setName(PsConfig.getMessage(54207));
		// The workshop listens to its own animation, so time changes reach it through the time
		// listener interface.
		m_anim.addTimeListener( this );
		// Time runs from 0 to 100. recompute reads the current time back, and setGeometry rewinds
		// it to the minimum.
		m_anim.setTimeInterval(0.0, 100.0, 2.0, 4.0 );
		m_anim.update(m_anim);
		
		// init missing variables
		m_diamBB = new double[2];
        
        // if called directly initialze my parameters.
        if( getClass() == PwUnfold.class)
            init();
    }

    /**
     * Initialize the workshop.
     */
    public void init() {
        // Only flags and scratch vectors are reset here. The per-element arrays stay unallocated
        // until setGeometry runs.
        super.init();
        // set default Values
        if(m_splice != null)
            removeSplice(); // removes Splice in display
        m_showSplice = false;
        m_isFlat = false;
        // The reference is dropped only after removeSplice has been given the old splice.
        m_splice = null;
        m_isUnfold = false;
        m_bAutoFit = false;
        m_bPickFixElem = false;
        m_bFixElem = false;
        // Edges are weighted by length by default when choosing how to unfold.
        m_weight = WEIGHT_EDGELENGTH;
        m_bAnimIsRunning = false;
		// The scratch edge vectors have three components, matching the vertex dimension that
		// setGeometry requires.
		m_helpEdge1 = new PdVector(3);
		m_helpEdge2 = new PdVector(3);
		
        stopAnimation();
    }

    /**
     * Restore the original geometry. Extended from PjWorkshop class. 
     */
    public void reset() {
        stopAnimation();
        super.reset();
        // Acts only if a geometry has been set. The saved mesh is copied back into the same
        // object, and setGeometry then rebuilds all per-element and per-edge arrays for it.
        if( m_geom != null && m_geomSave != null)	{
        	m_geom.copy( m_geomSave);
        	setGeometry(m_geom);
        }
    }

    /** Applies the current transformation to the geometry. */
    public void ok()    {
        stopAnimation();
        // The edge-selection overlay is hidden before the base class applies the result, and the
        // splice stays in place.
        showPolygonSet(false);
        super.ok();
    }

    /**
     * Undo all changes.
     */
    public void cancel() {
        stopAnimation();
        // Unlike ok, cancel also removes the splice from the display.
        removeSplice();
		showPolygonSet(false);
        super.cancel();
    }

    /**
     * This method is called whenever the observed object is changed. An
     * application should call the <code>update</code> method whenever it
     * changes the data of some geometry.
     * 
     * @param event	Event that has occurred.
     * @return   true if event is accepted.
     */
    public boolean update(Object event) {
        // Mesh changes made elsewhere trigger a full rebuild. Updates this workshop sent itself
        // are ignored, so it does not rebuild in answer to its own update.
        if(event == m_geom)	{
			if(isUpdateSender())
				return true;
			stopAndWait();
        	setGeometry(m_geom);
        	return true;
        }
		else if(event == m_polygonSet)	{
			// m_bPolygonSetUpdate is true only while this class notifies the polygon set itself
			// (see the branch for event == this), so that echo is skipped.
			if(m_bPolygonSetUpdate)
				return true;
			stopAndWait();
			// check which polygons are selected
			
			// number of small polygons in polyggonSet	
			int numberPolygons = m_polygonSet.getNumPolygons();
			
			// find for 2 polygons, that represent an edge an representends
			// there use as selected or not use as selected versions
			
			for (int i = 0; i < numberPolygons; i++) {
				// tag 1 marks polygons picked by the user
				if(m_polygonSet.hasTagPolygon(i, 1) == true)	{
					// remove flag 
					m_polygonSet.clearTagPolygon(i, 1);
					
					// now toggle in- & out- of set for both polygons, corresp. to edge
					if( m_partnerPolygon[i] != -1)	{
						// The pick tag is cleared on both halves of the edge, so the partner is
						// not toggled a second time when the loop reaches it. Boundary polygons
						// have no partner and are never toggled.
						m_polygonSet.clearTagPolygon(m_partnerPolygon[i], 1);
                                   				
						// This is a toggle that keeps both halves of an edge in the same state.
						// For example, a pick on polygon 5 with partner 9, both unselected, makes
						// both selected and red.
						if(m_polygonIsSelected[i] == false)	{
							m_polygonIsSelected[i] = true;
							m_polygonIsSelected[m_partnerPolygon[i]] = true;
						
							m_polygonSet.setPolygonColor(i, m_edgeSelectedColor);
							m_polygonSet.setPolygonColor(m_partnerPolygon[i], m_edgeSelectedColor);
						}
						else	{
							m_polygonIsSelected[i] = false;
							m_polygonIsSelected[m_partnerPolygon[i]] = false;
							
							m_polygonSet.setPolygonColor(i, m_edgeUnselectedColor);
							m_polygonSet.setPolygonColor(m_partnerPolygon[i], m_edgeUnselectedColor);
						}
					}
				}
			}								
			// Any change of the cut-edge selection invalidates the current unfolding, so
			// everything is rebuilt from the saved mesh.
			recompute();
			return true;
		}
		else if (event == m_splice) {	// something got changed in model of m_splice
			// This guard is true only while this branch sends its own splice update further down.
			if( m_bSpliceUpdate)
				return true;
			// update m_flips
			int numElementsSplice = m_splice.getNumElements();
			// Each splice element tagged 1 flips its entry in m_bFlipSplice once. Clearing the tag
			// stops the next event from flipping it again.
			for( int i=0; i<numElementsSplice; i++)	{
				// if touched (only one flag per element)
				if(m_splice.hasTagElement(i, 1) )	{
					m_splice.clearTagElement(i, 1);
					m_bFlipSplice[i] = !m_bFlipSplice[i];
				}
			}

			
			// recreate spls
			showSplices();
			
			// tell source update
			m_bSpliceUpdate = true;
			// The update is sent with the guard set, so this branch returns at once when it is
			// called back with m_splice.
			m_splice.update(m_splice);
			m_bSpliceUpdate = false;
			return true;
		}
		else if(event == this && m_bShowPolygonSet)	{ // explicitely trigered
			// This branch runs on update(this) while the overlay is shown. The polygon set is laid
			// out again and then notified under the guard, so the branch above does not treat the
			// notification as a user pick and recompute.
			flattenPolygonSet();
			m_bPolygonSetUpdate = true;
			m_polygonSet.update(null);
			m_bPolygonSetUpdate = false;
		}

        // The self-triggered branch and all unrecognised events end here. The other three handled
        // events have already returned.
        return super.update(event);
    }

    /**Labels the edges in the polygonSet. Which kind of label the polygons get 
     * can be set in the field m_polygonLabelType. */
    private void labelPolygons()	{
    	
    	int numberPolygons = m_polygonSet.getNumPolygons();
    	// Numeric labels start at 1.
    	int shownNumber = 1;
    	
    	// number of polygons that should be printed
    	int polyToPrint = 0;
    	// Counts each unselected interior edge once: of a pair (i, p), only the polygon with the
    	// smaller index passes the test partner > i.
    	for(int i = 0; i < numberPolygons; i++)	{
    		// only count the edges not selected that have two adjacent polygons
    		if(m_polygonIsSelected[i] == false && m_partnerPolygon[i] > i)	{
    			polyToPrint++;
    		}
    	}
    	
		// Select labels for polygons
    	for(int i = 0; i < numberPolygons; i++)	{
    		
    		// polygon polygonSet not selected, 
    		if(m_polygonIsSelected[i] == false)	{
    			// decide if to draw label
    			
    			// label each inner edge once, from the polygon with the lower index
    			if(m_partnerPolygon[i] > i)	{
    				// Both halves of the edge get the same label. For example, pair (3, 8) is
    				// labelled at i = 3, and at i = 8 the partner 3 < 8 fails the test, so 8 is
    				// not relabelled.
    				if(m_polygonLabelType == EDGE_NUMBER)	{
						((P_Vector)m_polygonSet.getPolygon(i)).setName(""+ shownNumber);
						((P_Vector)m_polygonSet.getPolygon(m_partnerPolygon[i])).
							setName(""+ shownNumber);
						shownNumber++;
						continue;
					}
					else if(m_polygonLabelType == EDGE_ANGLE)	{
						((P_Vector)m_polygonSet.getPolygon(i)).setName(""+ 
							m_edgeFoldingAngle[i]);
						((P_Vector)m_polygonSet.getPolygon(m_partnerPolygon[i])).
							setName(""+ m_edgeFoldingAngle[m_partnerPolygon[i]]);
						shownNumber++;
						continue;
					}
    			}
    			// boundary polygon without partner
    			else if(m_partnerPolygon[i] == -1)	{
    				// leave empty
    				((P_Vector)m_polygonSet.getPolygon(i)).setName("");
    				continue;
    			}
    		}
    		// polygon in polygonSet selected
    		else	{
				if(m_polygonLabelType == EDGE_NUMBER)	{
					((P_Vector)m_polygonSet.getPolygon(i)).setName(""+ shownNumber);
					shownNumber++;
					if(m_partnerPolygon[i] != -1)	{
						((P_Vector)m_polygonSet.getPolygon(m_partnerPolygon[i])).
							setName(""+ shownNumber);
						shownNumber++;
					}
    			}
				else if(m_polygonLabelType == EDGE_ANGLE)	{
					((P_Vector)m_polygonSet.getPolygon(i)).setName(""+ 
						m_edgeFoldingAngle[i]);
					// Each half shows its own stored angle. setGeometry stores the same signed
					// value for both halves of an edge.
					if(m_partnerPolygon[i] != -1)	{
						((P_Vector)m_polygonSet.getPolygon(m_partnerPolygon[i])).
							setName(""+ m_edgeFoldingAngle[m_partnerPolygon[i]]);
					}
				}
    		}
		}
		// Labels are switched on only after every polygon has been named.
		m_polygonSet.showPolygonLabels(true);
    }

    /** Recompute current situation. */
    protected void recompute() {
        // param.
        double time = m_anim.getTime();

        // Reset
        this.removeSplice();
		// Every tree slot and parent entry is set back to -1. The arrays must already have been
		// allocated by setGeometry for the current element count.
		for( int iElem = 0; iElem < m_geom.getNumElements(); iElem++ ) {
			m_linTreeParent[ iElem] = -1;
			m_linTree[ iElem] = -1;
		}
		// Cached tree data, working matrices, part layout and bounding-box data are dropped, so
		// the next unfolding starts from nothing.
		m_elemTreeTable = null;
		m_eq = null;
		m_tri = null;
		m_oriTri = null;
		m_trafo = null;
		m_trans = null;
        m_numOfParts = 0;
        m_helpEdge1 = new PdVector(3);
        m_helpEdge2 = new PdVector(3);
        m_vertOfPolygons = (int[][]) null;
        m_translatePolygons = (double[][]) null;
        m_BBoxdata = (double[][]) null;
        m_diamBB = new double[2];
        m_isFlat = false;
        m_isUnfold = false;

		// The mesh is restored in place from the copy kept by setGeometry. That copy may be the
		// cleaned and triangulated mesh rather than the input as first given.
		m_geom.copy(m_geomSave); // get original configuration back
        
        // The workshop is evaluated again at the time read before the reset, so the animation
        // resumes at the same point on the restored mesh.
        timestep(time);
    }

    /**
     * Set Polyhedral mesh to new geometry.
     */
    public void setGeometry(PgElementSet geom) {
    	if (geom == null) {
			PsDebug.warning("Cannot compute unfolding of geometry, given geometry is null");
			return;
    	}
		
        // Only three-dimensional vertices are accepted. Normals, the dot product for the fold sign
        // and the three-component scratch vectors all assume this.
        if (((PgGeometry) geom).getDimOfVertices() != 3) {
			PsDebug.warning("Cannot compute unfolding of geometry, dimension of vertices is "
                + ((PgGeometry) geom).getDimOfVertices() + ". "
                + "Vertices must have dimension 3.");
            return;
        }

		// Neighbour information is required, because edge partners and tree traversal both rely on
		// getNeighbour and getOppVertexLocInd.
		if ( !geom.checkNeighbour( false)) {
			PsDebug.warning("Cannot unfold this geometry: "
				+ ((PsObject) geom).getName() + "."
				+ " Problems computing the neighbour information.");
	        return;
		}		
		
		// The listener is detached while the time is rewound to the minimum, so the rewind sends
		// no time event to this workshop. It is attached again afterwards.
		stopAnimation();
		m_anim.removeTimeListener( this);
		m_anim.setTime( m_anim.getMinTime());		
		m_anim.addTimeListener( this);		
		
        this.removeSplice();
        m_splice = null;
		
        // Clearing the base-class copy lets the test below tell whether super.setGeometry stored a
        // fresh one. If it stays null, a local clone is taken.
        super.m_geomSave = null;
		super.setGeometry(geom);

		m_geom = (PgElementSet) geom;
		boolean isChanged = false;
		
		// Elements that are not planar within tolerance 0.01 are split into triangles, because
		// each polygon must lie flat in the unfolding.
		if ( !PwCleanMesh.hasPlanarElements(m_geom, 0.01)) {
			// Triangulate elements
			PgElementSet.triangulate(m_geom);
			isChanged = true;
		}
		// Degenerate meshes get coincident vertices merged within 1e-10, then degenerate elements
		// removed.
		if (PwCleanMesh.isDegenerated(m_geom)) {
			// Identify coincident vertices
			PuCleanMesh.identifyVertices(m_geom, 1.e-10);
			// Remove degenerate elements
			PuCleanMesh.removeDegenerateElements(m_geom);
			isChanged = true;
		}		
		if (super.m_geomSave == null)
			isChanged = true;
			
		// If this method changed the mesh, or the base class saved nothing, the restore copy is a
		// clone of the cleaned mesh. Otherwise the base-class copy object is shared.
		if ( isChanged) {
			// both modules are changing m_geom directly - which should 
			// never be necessary
			m_geomSave = (PgElementSet) m_geom.clone();
		}
		else
			m_geomSave = (PgElementSet) super.m_geomSave;

		// Allocate storage
		int numElem = geom.getNumElements();
		// All tree arrays are indexed by element, so they are sized by the element count after
		// cleaning.
		m_linTree = new int[numElem];
        m_linTreeParent = new int[numElem];
        m_linTreeLevel = new int[numElem];
        m_linTreeDepth = 0;
		
        for( int iElem = 0; iElem < numElem; iElem++ )	{
			// A parent entry of -1 marks an element as a root or not yet placed in a tree.
			m_linTreeParent[ iElem] = -1;	
		}
		
		// params
		m_isFlat = false;
        m_isUnfold = false;

		// actual diameter
		PdVector[] minmaxVectors = ((PgPointSet)m_geom).getBounds();
		// Entry 0 of m_diamBB is the diagonal of the axis-aligned bounding box. For example,
		// bounds (0,0,0) and (3,4,0) give 5.
		m_diamBB[0] = PdVector.dist(minmaxVectors[0], minmaxVectors[1]);

        // construct polygonSet
		// get the number of small polygons
		boolean bShowPolygonSet = m_bShowPolygonSet;
		if (m_polygonSet != null && m_bShowPolygonSet)
			showPolygonSet(false);
		m_polygonSet =  new PgPolygonSet( ((PgGeometry) m_geom).getDimOfVertices());
		m_polygonSet.setName( "Edges of " + m_geom.getName());
		
		// numbers of all small polygons in polygon of given geometry
		int numberPolygons = 0;
		
		// walk through all elements and add up their vertices
		int numberElements = m_geom.getNumElements();
		// There is one small polygon per element edge. For example, two triangles and one quad
		// give 3 + 3 + 4 = 10 polygons.
		for(int iElem = 0; iElem < numberElements; iElem++)	{
			numberPolygons += m_geom.getElement(iElem).getSize();
		}
		// set number of vertices of polygonSet
		m_polygonSet.setNumVertices(numberPolygons);
		
		// Vertex and polygon counts are equal because each element owns a block of elSize
		// vertices, which its own elSize polygons use.
		m_polygonSet.setNumPolygons(numberPolygons);
		
		// get new fields for selected flag and partners
		m_polygonIsSelected = new boolean[numberPolygons];
		m_partnerPolygon = new int[numberPolygons];
		
		// Create one small polygon for each edge of each element
		
		// Neighbours of all Elements
		PiVector[] geomNeighbour = new PiVector[numberElements];
		
		// vertices of the current element and its neighbours
		PiVector Elem, neighbour;
		// number of vertices
		int elSize;
		
		// one small polygon
		PiVector poly;
		// number of the small polygon in the polygonSet (starting from 0)
		int countForIndex = 0;
		
		// array for angle of the normal's of the adjacent elements
		m_edgeFoldingAngle = new int[numberPolygons];
		
		// Polygons are numbered in element order, so element e's block starts at the sum of the
		// sizes of the elements before it.
		for( int iElemLook = 0; iElemLook < numberElements; iElemLook++)	{
			// current mesh element
			Elem = m_geom.getElement(iElemLook);
			// neighbours of current element
			neighbour = m_geom.getNeighbour(iElemLook);
			
			// number of vertices
			elSize =  Elem.getSize();
            
			// prepare field to hold connection to other elements
			geomNeighbour[iElemLook] = new PiVector(elSize);
			
			// make next new small polygon
			for(int iVert = 0; iVert < elSize; iVert++) {
				// we have now a new small polygon
				poly = new PiVector(2);
				
				// get the right number for the vertices 
				// that builts the polygon (only 2)
				// look at next and next-next vertex
				if(iVert < elSize - 1)	{
					// Polygon iVert joins local vertices iVert+1 and iVert+2, wrapping around. For
					// a triangle at block start 6: iVert 0 gives (7,8), iVert 1 gives (8,6) and
					// iVert 2 gives (6,7). The same local index iVert selects the neighbour below.
					poly.m_data[0] = countForIndex + 1;
				}
				else	{
					poly.m_data[0] = countForIndex - elSize + 1;
				}
				
				if(iVert < elSize - 2)	{
					poly.m_data[1] = countForIndex + 2;
				}
				else	{
					poly.m_data[1] = countForIndex + 2 - elSize;
				}
				
				// store new small polygon
				m_polygonSet.setPolygon(countForIndex, poly);
				
				// set up list for the geometry
				geomNeighbour[iElemLook].m_data[iVert] = countForIndex;
				
				// find neighbour polygon
				if(neighbour.m_data[iVert] != -1)	{
					// Partners are linked only once the neighbour has been processed, because
					// until then its geomNeighbour entry is null. The later of the two elements
					// writes the link in both directions, using the edge's local index inside the
					// neighbour.
					if(geomNeighbour[neighbour.m_data[iVert]] != null)	{
						m_partnerPolygon[countForIndex] = 
							geomNeighbour[neighbour.m_data[iVert]].
							m_data[m_geom.getOppVertexLocInd(iElemLook, iVert)];
						m_partnerPolygon[m_partnerPolygon[countForIndex]] = countForIndex;

						// for label --- angle between normals, walk all vertices of the element
						if( m_geom.hasElementNormals()){
							// The angle between the two element normals is rounded to the nearest
							// integer by adding 0.5 before truncation. For example, 29.6 becomes
							// 30.
							m_edgeFoldingAngle[countForIndex] = (int) ( PdVector.angle( 
								m_geom.getElementNormal( iElemLook), 
								m_geom.getElementNormal( neighbour.m_data[iVert])) + 0.5);
							// The angle is made negative when the neighbour's far vertex lies on
							// the side of the element plane that its normal points to. Both halves
							// of the edge then store the same signed value.
							if( PdVector.dot( PdVector.subNew( 
								((PgPointSet)m_geom).getVertex( m_geom.getOppVertexInd( iElemLook, iVert)), 
								((PgPointSet)m_geom).getVertex( Elem.m_data[iVert])), 
								m_geom.getElementNormal( iElemLook)) > 0)
									m_edgeFoldingAngle[countForIndex] *= -1;
							m_edgeFoldingAngle[m_partnerPolygon[countForIndex]] = m_edgeFoldingAngle[countForIndex];
						}	// for label
						else	{
							// Without element normals no fold angle is known, so both halves get
							// 0.
							m_edgeFoldingAngle[countForIndex] = 0;
							m_edgeFoldingAngle[m_partnerPolygon[countForIndex]] = 0;
						}
					}
				}
				else	{
					// A boundary edge has no partner. It is marked -1 and shows angle 0.
					m_partnerPolygon[countForIndex] = -1;
					m_edgeFoldingAngle[countForIndex] = 0;
				}	// for label
				
				// increase count for next small polygon
				countForIndex++;
			}
		}
		
		// for label
		flattenPolygonSet();
		
		// if some edges are already selected as cut edges, take them into account
		if( m_geom.isEnabledEdges()){
			// copy edges in case we change them
			PgEdgeStar[] helpEdges = (PgEdgeStar[]) P_Vector.clone(m_geom.getEdgeStars());
			int numEdges = helpEdges.length;
			// update edges, the tags of the copies are matched against the new edges below
			m_geom.makeEdgeStars();
			PgEdgeStar[] newEdges = m_geom.getEdgeStars();
			// The number of edge stars may have changed during makeEdgeStars due to extraordinary
			// vertices on the boundary of the face selection. Don't mark those.
			if( newEdges.length < numEdges)
				numEdges = newEdges.length;
			// identify edges that are marked those that have been marked before
			for( int i = 0; i < numEdges; i++){
				// The search for the matching new edge starts at the same index i and wraps
				// around, so an unchanged list matches at j = 0. Edge direction is ignored.
				if( helpEdges[i].hasTag( 1)){
					for( int j = 0; j < numEdges; j++){
						if( (helpEdges[i].getVertexInd( 0) == newEdges[(i+j)%numEdges].getVertexInd( 0) &&
							 helpEdges[i].getVertexInd( 1) == newEdges[(i+j)%numEdges].getVertexInd( 1)) ||
							(helpEdges[i].getVertexInd( 0) == newEdges[(i+j)%numEdges].getVertexInd( 1) &&
							 helpEdges[i].getVertexInd( 1) == newEdges[(i+j)%numEdges].getVertexInd( 0))){
							newEdges[(i+j)%numEdges].setTag( 1);
							break;
						}
					}
				}
			}
			// walk all edges and find out which polygons should be selected because their
			// associated edge is selected
			int numEdge = newEdges.length;
			int numPol;
			for( int i = 0; i < numEdge; i++){
				// Only edges with two adjacent elements map to a polygon pair. For each side,
				// getNeighbourLocInd gives the edge's local index, which geomNeighbour turns into
				// the polygon index, and the selection copies the edge tag.
				if( (numPol = newEdges[i].getValence()) == 2){
					for( int j = 0; j < numPol; j++)
						m_polygonIsSelected[ geomNeighbour[ newEdges[i].getElementInd( j)].m_data[ newEdges[i].getNeighbourLocInd( j)]] = 
							newEdges[ i].hasTag( 1);
				}
			}
		}
		else{
			// To initialize elements -> all not marked
			for(int i = 0; i < numberPolygons; i++)	{
				// Without edge stars no cut edges are carried over, so all polygons start
				// unselected.
				m_polygonIsSelected[i] = false;
			}
		}
		
		// color polygons by boundary and selection state
		m_polygonSet.assurePolygonColors();
		for(int i = 0; i < numberPolygons; i++)	{
			if(m_partnerPolygon[i] == -1)	{
				// set patches on the boundary to other color
				m_polygonSet.setPolygonColor(i, m_edgeBoundaryColor);
			}
			else	{
				if( m_polygonIsSelected[i] == false)	{
					m_polygonSet.setPolygonColor(i, m_edgeUnselectedColor);
				}
				else	{
					m_polygonSet.setPolygonColor(i, m_edgeSelectedColor);
				}
			}
		}
		
		m_polygonSet.showPolygonColors(true);
		((PgPointSet)m_polygonSet).showVertices(false);
		if (bShowPolygonSet)
			showPolygonSet(true);
    }

    /** Show polygonSet in display or not. */
    public void showPolygonSet(boolean onOff)	{
    	
    	m_bShowPolygonSet = onOff;
    	
    	// While the overlay is shown, the workshop is registered as update listener, so user picks
    	// on polygons reach update.
    	if(onOff)	{
    		// show the polygon
    		m_display.addGeometry(m_polygonSet);
    		m_display.selectGeometry(m_polygonSet);
			m_polygonSet.addUpdateListener(this);
    	}
    	else	{
    		// The mesh is selected again in the display only if the overlay was actually there.
    		if(m_display.containsGeometry(m_polygonSet) == true)	{
				// remove geometry from display
    			m_display.removeGeometry(m_polygonSet);
				m_display.selectGeometry(m_geom);
			}
    		if( m_polygonSet.hasUpdateListener(this))
    			m_polygonSet.removeUpdateListener(this);
    	}
    }

    /** Unselect all edges */
    public void unselectAllEdges()	{
    	
    	// Only the selection array and colours change here. No recompute and no update are sent.
    	int numberPolygons = m_polygonSet.getNumPolygons();
		
		for(int i = 0; i < numberPolygons; i++)	{
			// mark polygon as unselected
			m_polygonIsSelected[i] = false;
			if(m_partnerPolygon[i] == -1)	{
				m_polygonSet.setPolygonColor(i, m_edgeBoundaryColor);
			}
			else	{
				m_polygonSet.setPolygonColor(i, m_edgeUnselectedColor);
			}
		}
    }
    
    /** Set weight for selecting algorithm. */
    public void setWeight(int weighting)	{
    	// The value is expected to be WEIGHT_EDGELENGTH, WEIGHT_ELEMENTINDEX or
    	// WEIGHT_BY_SELECTION.
    	m_weight = weighting;
    }
    
    /** Get weight for selecting algorithm. */
    public int getWeight()	{
    	return m_weight;
    }
    
	/**
	 * Computes a level value for each element by a breadth first traversal
	 * of the mesh using the neighbour information. The level value is the
	 * number of hops from the element to the root element of its tree.
	 *
	 * The fixed element, if any, is the first root. Whenever the traversal
	 * runs out of elements, a new root is chosen among the unvisited elements,
	 * preferring elements with tag 1, else the first unvisited element.
	 * Afterwards the linear tree of elements is built starting from all
	 * elements of level 0.
	 */
	protected void buildTreeLevelInformation(){

		int numElem = m_geom.getNumElements();
		
		// reset depth of linear tree
		m_linTreeDepth = 0;
		
		// elemList is the breadth-first queue. In elemParent, -2 means unvisited, -1 means root,
		// and any other value is the index of the parent element.
		int[] elemList = new int[numElem];
		int[] elemParent = new int[numElem];
		
		// create list in which the element center is inserted
		int startElem, currElem;
		int head = 0, tail = 0;
		for(int i = 0; i < numElem; i++){
			// Only the fixed element starts queued. If there is none, the first root is chosen
			// inside the loop.
			if(m_fixedElement == i){ // fixed element is root of the first tree
				elemList[tail] = i;
				m_linTreeLevel[i] = 0;	// put level to 0 and set parent pointer to -1
				elemParent[i] = -1;
				tail++;
			}
			else{
				m_linTreeLevel[i] = -1;		// reset level array
				elemParent[i] = -2;			// set to 'unvisited value'
			}
		}
		// startElem only moves forward, because every element before it already has a level.
		startElem = 0;
		
		// visit all vertices by traversing the mesh breadth first
		boolean vertVisited[] = new boolean[numElem];
		// Each element is queued exactly once, since elemParent leaves -2 as soon as it is queued.
		// The loop therefore ends after numElem elements have been taken.
		while(head < numElem){
			// An empty queue means the current connected piece is finished.
			if(head == tail){		// meaning there are still vertices unvisited
				
				// find first unvisited element on the surface
				while(m_linTreeLevel[startElem] != -1){
					startElem++;
				}
				
				// check whether there is another tagged element and build tree on that
				int elemSelected = -1;
                // Unvisited elements tagged 1 are preferred as the next root.
                for (int iElem = startElem; iElem < numElem; iElem++) {
                    if (m_geom.hasTagElement(iElem, 1)
                            && m_linTreeLevel[iElem] == -1) {
						// found selected element that is not yet used
						elemSelected = iElem;
						break;
					}
				}
				// if no such element found use first non marked element into tree
				if(elemSelected != -1)
					currElem = elemSelected;
				else{
					currElem = startElem;
					startElem++;
				}
				m_linTreeLevel[currElem] = 0;	// put level to 0 and set parent pointer to -1
				elemList[tail] = currElem;
				elemParent[currElem] = -1;
				tail++;
			}
			// move in list from head to tail push down neighbours
			currElem = elemList[head];
			// A non-root takes its level from its parent, which was taken from the queue earlier.
			// For example, root 0 with neighbour 4, and 4 with neighbour 7, gives levels 0, 1 and
			// 2.
			if(elemParent[currElem] > -1)
				m_linTreeLevel[currElem] = m_linTreeLevel[elemParent[currElem]] + 1;
			if(m_linTreeLevel[currElem] > m_linTreeDepth)
				m_linTreeDepth = m_linTreeLevel[currElem];	// update tree depth information

			// visit unvisited neighbours of element
			PiVector neighbour = m_geom.getNeighbour(currElem);
			int size = neighbour.getSize();
			for(int i = 0; i < size; i++){
				// A neighbour entry of -1 is a boundary edge and is skipped.
				if(neighbour.m_data[i] > -1 && elemParent[neighbour.m_data[i]] == -2){
					// element not touched yet
					elemList[tail] = neighbour.m_data[i];
					elemParent[neighbour.m_data[i]] = currElem;
					tail++;
				}
			}																					
			head++;
		}
		
		// build an information array for storing the traversal order of the tree
		// add the root to the linearized tree and add all root children to 
		// the list from left to right
		int treeHead = 0, treeTail = 0;
		// reset visited flags
		for(int i = 0; i < numElem; i++){
			vertVisited[i] = false;
		}
		// add all elements of level 0 to the tree
		for(int startTriangle = 0; startTriangle < numElem; startTriangle++){
			// Each level-0 element starts its own breadth-first tree. Trees take up consecutive
			// ranges of m_linTree, because treeHead equals treeTail when each new root is written.
			if( m_linTreeLevel[startTriangle] == 0){
				m_linTree[treeHead] = startTriangle;
                vertVisited[startTriangle] = true;
				m_linTreeParent[m_linTree[treeHead]] = -1;
				treeTail++;			// element pushed behind tail
				
				// go through tree in an breadth first manner
				while(treeHead < treeTail){
					// push all child triangles behind tail
					PiVector neighbour = m_geom.getNeighbour(m_linTree[treeHead]);
					int size = neighbour.getSize();
					for(int i = 0; i < size; i++){
						
						// neighbor not yet used for tree?
						// neighbor on lower level than current element?
						if (neighbour.m_data[i] > -1 && !vertVisited[neighbour.m_data[i]] 
								&& m_linTreeLevel[neighbour.m_data[i]] > m_linTreeLevel[m_linTree[treeHead]]) {	
							
							// insert neighbor at tail
							m_linTree[treeTail] = neighbour.m_data[i];
							// The stored value is not the parent's index. It is the local index,
							// inside the child, of the edge shared with the parent.
							m_linTreeParent[m_linTree[treeTail]] = m_geom.getOppVertexLocInd(m_linTree[treeHead], i);	
							treeTail++;
							vertVisited[neighbour.m_data[i]] = true;		// set as visited
						}
					}
					treeHead++;			
				}
			}
		}
	}

	/*
	 * Interpolates a polygonal surface between its saved 3D shape and a flat layout by rotating whole
	 * subtrees of elements about the edge each element shares with its parent in a spanning tree of
	 * element neighbours. flatten first restores every vertex from m_geomSave. It then walks m_linTree
	 * backwards, so each hinge rotation moves a subtree that is already flat. Finally it lays out
	 * polygon pieces, can realign one element through fixElement, and rebuilds normals. The tree
	 * arrays and m_fixedElement are filled by the first flatten call that finds m_isUnfold false, and
	 * later calls reuse them. storeEdges and showSplices call flatten themselves and rely on what it
	 * leaves in m_geom, m_trafo and m_trans.
	 */
  /**
   * Interpolate between the original geometry (factor 0) and its unfolding
   * (factor 1); if necessary build the information for the linear connectivity
   * tree.
   */
  public void flatten(double factor) {
    // Every later step reads both m_geom and m_geomSave, so nothing is changed when the geometry
    // is missing.
    if (m_geom == null) {
      PsDebug.warning("Missing Geometry. Set Geometry first.");
      return;
    }

    // Only a factor of exactly 1 counts as flat. Any other factor clears the flag, and tabs are
    // only kept while the flag is set.
    if (factor == 1) {
      this.m_isFlat = true;
    } else {
      this.m_isFlat = false;
    }
    if (!m_isFlat) {
      if (m_splice != null) {
        removeSplice();
        m_splice = null;
      }
    }

    // The tree is built lazily: this block runs only while m_isUnfold is false.
    if (!m_isUnfold) {
      this.computeUnfolding();
      if (!m_bNoImprove) {
        // temporarily pretend to be flat for improveUnfolding
        if (m_weight != 2) {
          // improveUnfolding runs with m_isFlat forced to true and with updating while improving
          // switched off; both are restored afterwards. It is skipped for 250 or more elements,
          // when m_weight is 2, or when m_bNoImprove is set.
          boolean flat = m_isFlat;
          this.m_isFlat = true;
          // improve only when not too many elements
          if (m_geom.getNumElements() < 250) {
            m_bUpdateWhileImprove = false;
            improveUnfolding();
            m_bUpdateWhileImprove = true;
          }
          // After this block m_fixedElement is overwritten with the center element, which replaces
          // any value given to setFixedElement.
          this.m_isFlat = flat;
        }
      }
      // computes center element, independently of fixElem
      this.m_fixedElement = computeCenterElement();
    }
    // Level information is needed only by the staged mode, where m_linTreeLevel and m_linTreeDepth
    // decide when each hinge starts to turn.
    if (m_flattenVersion == 1) {
      this.buildTreeLevelInformation();
    }
    PdVector[] source_ver = ((PgPointSet) m_geomSave).getVertices();
    PiVector[] source_elem = m_geomSave.getElements();
    PdVector[] dest_ver = ((PgPointSet) m_geom).getVertices();
    PiVector[] dest_elem = m_geom.getElements();

    // reset vertices to the saved geometry
    int count = m_geom.getNumElements();

    // Restores every corner of every element from the saved geometry, matching corners by their
    // position in equal elements. Each call therefore starts from the 3D shape, and results of
    // earlier factors do not add up.
    for (int i = 0; i < count; ++i) {
      for (int j = 0; j < dest_elem[i].getSize(); ++j)
        for (int c = 0; c < 3; ++c)
          dest_ver[dest_elem[i].m_data[j]].m_data[c] = source_ver[source_elem[i].m_data[j]].m_data[c];
    }

    // no unfolding: keep the original shape
    if (factor == 0) {
      // Factor 0 means the saved shape itself, so only the normals are rebuilt.
      m_geom.makeElementNormals();
      m_geom.makeVertexNormals();
      return;
    }

    // Walks m_linTree from its end towards index 0. The rotations come out right when every
    // element appears after its parent, so that each subtree is flattened first and is then
    // carried along by its ancestors' rotations.
    int vert_pos = m_linTree.length - 1;// tree level
    // vSet collects the vertex indices moved by the current step; resetting vSet_pos after each
    // step empties it.
    int[] vSet = new int[((PgPointSet) m_geom).getNumVertices()];// vertices rotated for given element
    int vSet_pos = 0; // current position in vertices set
    PiVector links[];
    links = m_geom.getNeighbours();

    PdMatrix rotation = new PdMatrix(4);
    PdMatrix orientation = new PdMatrix(3);
    PdVector a = new PdVector(3);
    PdVector b = new PdVector(3);
    PdVector c = new PdVector(3);
    PdVector rotAxis = new PdVector(3);
    // Target direction for a root normal, so the layout ends in a plane parallel to xy.
    PdVector axis = new PdVector(0,0,1);
    
    int dim = 3;
    int prev = -1;
    // Explicit stack for the depth-first walk over a subtree; it has room for count entries.
    int[] stack = new int[count];
    int elemnum, sp;
    while (vert_pos >= 0) {
      elemnum = m_linTree[vert_pos];
      // m_linTreeParent holds the local neighbour index that leads to the parent element, or -1
      // for a root.
      prev = m_linTreeParent[elemnum];

      // A root collects its own corners plus everything below it, so the whole component is turned
      // and lifted together.
      if (prev == -1) {
        sp = 0; // position in stack
        stack[sp] = elemnum;

        int noe = dest_elem[elemnum].getSize();

        for (int i = 0; i < noe; i++) {
          vSet[vSet_pos] = dest_elem[elemnum].m_data[i];
          vSet_pos++;
        }

        // sp drops to -1 so the root is not visited again; the walk starts from its neighbours.
        sp--;
        // push the children of element at stack
        for (int i = 0; i < noe; i++) {
          if (links[elemnum].m_data[i] >= 0) {
            sp++;
            stack[sp] = links[elemnum].m_data[i];
          }
        }

        while (sp >= 0) {
          // collect the indices of the vertices to be rotated
          elemnum = stack[sp];
          prev = m_linTreeParent[elemnum];
          noe = dest_elem[elemnum].getSize();
          // For an element reached through local neighbour index prev, the shared edge runs from
          // corner prev+1 to prev+2, so the corners from prev+3 around to prev are the free ones.
          // For a triangle with prev 1 that is corner 1 only; for a quad with prev 1 it is corners
          // 0 and 1.
          for (int i = (prev + 3) % noe; i != (prev + 1) % noe; i = (i + 1)
              % noe) {
            vSet[vSet_pos] = dest_elem[elemnum].m_data[i];
            vSet_pos++;
          }
          sp--;
          // push the children of element at stack
          for (int i = (prev + 1) % noe; i != (prev) % noe; i = (i + 1) % noe) {
            // Every neighbour slot except the parent's is pushed, so the walk ends only if the
            // neighbour links below this element form a tree.
            if (links[elemnum].m_data[i] >= 0) {
              sp++;
              stack[sp] = links[elemnum].m_data[i];
            }
          }
        }

        elemnum = m_linTree[vert_pos];
        prev = m_linTreeParent[elemnum];
        PiVector p = m_geom.getElement(m_linTree[vert_pos]);
        normalOfElement(m_linTree[vert_pos], a);
        double rot_angle;
        // rotate the root element towards the z-axis
        rot_angle = (PdVector.angle(a, axis)) * factor;
        // The root's angle to the z-axis, scaled by factor, is applied about the axis a × z
        // through the root's first corner; 90 degrees at factor 0.5 gives a 45-degree turn. The
        // angle is treated as degrees, as the later conversion by PI/180 shows.
        b.cross(a,axis);
        // A normal already parallel to the z-axis gives a near-zero cross product, and then only
        // the height shift is applied.
        if (b.sqrLength() < 1.0e-10)
          rotation = null;
        else {
          double angle = rot_angle * Math.PI / 180;

          // The returned matrix is applied to the vertices through leftMultAffin as an affine map.
          rotation = PuReflect.rotateLine(((PgPointSet) m_geom).getVertex(p.m_data[0]),
              b, angle);
        }
        // z-coordinates: move the component to the height of the center of gravity
        double centerVertic = ((PgPointSet) m_geom).getVertex(p.m_data[0]).m_data[2];
        // The shift moves the root's first corner toward the height of the saved geometry's center
        // of gravity, scaled by factor. centerVertic is read before the loop below shifts that
        // corner.
        double transVertic = ((PgPointSet) m_geomSave).getCenterOfGravity().m_data[2];

        // Rotate
        if (rotation != null) {
          for (int i = 0; i < vSet_pos; i++) {
            PdVector rotVert = (PdVector) ((PgPointSet) m_geom).getVertex(vSet[i]);
            c.copy(rotVert);
            // c holds a copy because the product writes into rotVert itself.
            rotVert.leftMultAffin(rotation, c, true);
            rotVert.m_data[2] += factor * (transVertic - centerVertic);
          }
        }

        else // no rotation axis
        {
          for (int i = 0; i < vSet_pos; i++) {

            PdVector rotVert = (PdVector) ((PgPointSet) m_geom).getVertex(vSet[i]);
            rotVert.m_data[2] += factor * (transVertic - centerVertic);
          }
        }
        // Steps to the previous tree entry and empties the vertex set for it.
        vert_pos--;
        vSet_pos = 0;

      }

      else {

        // A non-root step moves only the subtree below this element, its own free corners
        // included, collected with the same walk as above.
        sp = 0; // position in stack
        stack[sp] = elemnum;

        while (sp >= 0) {
          // collect the indices of the vertices to be rotated
          elemnum = stack[sp];
          prev = m_linTreeParent[elemnum];
          int noe = dest_elem[elemnum].getSize();
          for (int i = (prev + 3) % noe; i != (prev + 1) % noe; i = (i + 1)
              % noe) {
            vSet[vSet_pos] = dest_elem[elemnum].m_data[i];
            vSet_pos++;
          }
          sp--;
          // push the children of element at stack
          for (int i = (prev + 1) % noe; i != (prev) % noe; i = (i + 1) % noe) {
            if (links[elemnum].m_data[i] >= 0) {
              sp++;
              stack[sp] = links[elemnum].m_data[i];
            }
          }
        }

        elemnum = m_linTree[vert_pos];
        prev = m_linTreeParent[elemnum];
        PiVector p = m_geom.getElement(m_linTree[vert_pos]);
        int noe = p.getSize();

        int indPrev = m_linTreeParent[m_linTree[vert_pos]];
        // q is the parent element, found through neighbour slot indPrev.
        PiVector q = m_geom.getElement(links[m_linTree[vert_pos]].m_data[indPrev]);
        double r = 0;
        // compare the orientation with the parent element
        if (p.m_data[(indPrev + 1) % noe] == q.m_data[(m_geom.getOppVertexLocInd(
            m_linTree[vert_pos], indPrev) + 1)
            % q.getSize()]) {
          // If the shared edge runs the same way in both elements, their orientations disagree.
          // The parent normal is then negated so that both normals refer to a common side before
          // the angle is measured.
          normalOfElement(m_linTree[vert_pos], a);
          normalOfElement(links[m_linTree[vert_pos]].m_data[indPrev], b);
          b.multScalar(-1.0);
        }

        else {
          normalOfElement(m_linTree[vert_pos], a);
          normalOfElement(links[m_linTree[vert_pos]].m_data[indPrev], b);
        }

        // u is the fold angle between the two normals, in degrees.
        double u = PdVector.angle(a, b);
        // Version 0 opens every hinge by the same fraction, factor.
        if (m_flattenVersion == 0)
          r = u * factor;
        else {

          if (m_linTreeLevel[elemnum] == 0)
            r = u * factor;
          else {
            // Staged mode uses the larger level of the element and its parent. With s = factor *
            // depth - level, the hinge is fully open for s >= 0, open by the fraction 1 + s for -1
            // <= s < 0, and closed below that. With depth 4 and factor 0.6, s is 0.4 at level 2
            // (full), -0.6 at level 3 (40 percent) and -1.6 at level 4 (closed).
            int actLevel = m_linTreeLevel[elemnum];
            if (links[elemnum].m_data[indPrev] > -1
                && m_linTreeLevel[links[elemnum].m_data[indPrev]] > actLevel)
              actLevel = m_linTreeLevel[links[elemnum].m_data[indPrev]];

            if ((factor * m_linTreeDepth - actLevel) >= 0)
              r = u * 1.0;
            else if ((factor * m_linTreeDepth - actLevel) >= -1)
              r = u * (1.0 + factor * m_linTreeDepth - actLevel);
            else
              r = u * 0.0;
          }
        }
        rotAxis.sub(((PgPointSet) m_geom).getVertex(p.m_data[(indPrev + 2)
            % noe]), ((PgPointSet) m_geom).getVertex(p.m_data[(indPrev + 1)
            % noe]));
        // The sign of the turn comes from the handedness of hinge direction, element normal and
        // parent normal; a negative determinant reverses r.
        orientation.setColumn(0, rotAxis);
        orientation.setColumn(1, a);
        orientation.setColumn(2, b);

        PdMatrix eigen;
        eigen = orientation;
        double det;
        double m_det;
        det = eigen.det();
        m_det = det;
        if (m_det < 0.0) {
          r = -r;
        }

        rotAxis.sub(((PgPointSet) m_geom).getVertex(p.m_data[(indPrev + 2)
            % noe]), ((PgPointSet) m_geom).getVertex(p.m_data[(indPrev + 1)
            % noe]));
        // A hinge of near-zero length gives no rotation for this subtree.
        if (rotAxis.sqrLength() < 1.0e-10)
          rotation = null;
        else
          rotation = PuReflect.rotateLine(((PgPointSet) m_geom).getVertex(p.m_data[(indPrev + 1)
              % noe]), rotAxis, r * Math.PI / 180);

        // Rotate
        if (rotation != null) {
          // Rotates the subtree by r degrees, converted to radians, about the line through hinge
          // corner indPrev+1.
          for (int i = 0; i < vSet_pos; i++) {
            PdVector rotVert = (PdVector) ((PgPointSet) m_geom).getVertex(vSet[i]);
            c.copy(rotVert);
            rotVert.leftMultAffin(rotation, c, true);
          }
        }

        vert_pos--;
        vSet_pos = 0;
      }

    }

    // now we can unfold the polygons too
    for (int i = 0; i < m_vertOfPolygons.length; i++) {
      // Each polygon piece in m_vertOfPolygons is laid out by its box data. When entry 2 is zero
      // it is only shifted, by factor times the offset from box corner to target; otherwise it is
      // also given a quarter turn.
      for (int j = 0; j < m_vertOfPolygons[i].length; j++) {
        if (m_BBoxdata[i][dim - 1] == 0) {
          dest_ver[m_vertOfPolygons[i][j]].m_data[0] += factor
              * (m_translatePolygons[i][0] - m_BBoxdata[i][0]);
          dest_ver[m_vertOfPolygons[i][j]].m_data[1] += factor
              * (m_translatePolygons[i][1] - m_BBoxdata[i][1]);

        } else {
          // x is saved because the new y needs the old x. With T = m_translatePolygons[i] and B =
          // m_BBoxdata[i], factor 1 maps (x, y) to (-y + T0 + B3, x + T1 - B0), a 90-degree turn
          // in xy plus a shift, and smaller factors blend linearly toward it.
          double x = dest_ver[m_vertOfPolygons[i][j]].m_data[0];
          dest_ver[m_vertOfPolygons[i][j]].m_data[0] += factor
              * (-dest_ver[m_vertOfPolygons[i][j]].m_data[0 + 1] - dest_ver[m_vertOfPolygons[i][j]].m_data[0])
              + factor * (m_translatePolygons[i][0] + m_BBoxdata[i][dim]);
          dest_ver[m_vertOfPolygons[i][j]].m_data[0 + 1] += factor
              * (x - dest_ver[m_vertOfPolygons[i][j]].m_data[0 + 1])
              + factor * (m_translatePolygons[i][0 + 1] - m_BBoxdata[i][0]);
        }
      }
    }

    // fix element, i. e. align fixed element to its initial position
    if (m_bFixElem && m_fixedElement >= 0 && m_fixedElement < count) {
      // Runs only with fixing enabled and a valid index; showSplices sets m_fixedElement to -1 to
      // skip this step.
      fixElement(m_fixedElement);
    }

    // Compute E NORMALS.
    m_geom.makeElementNormals();

    // Compute V NORMALS.
    m_geom.makeVertexNormals();
    
    if (m_bShowPolygonSet) {
      // Runs after the fixing step, so the copy sees the final positions.
      flattenPolygonSet();
    }

  }

  /**
   * Copies the vertices of the flattened elements into the polygon set.
   */
  private void flattenPolygonSet() {
    // Walks the elements in order and copies their corners into consecutive polygon-set vertices.
    // m_polygonSet must therefore hold at least one vertex per element corner, in this same order.
    PdVector[] veList = ((PgPointSet) m_geom).getVertices();
    int noe = m_geom.getNumElements();
    int polyve=0;
    for (int e=0;e<noe;e++) {
      PiVector elem= m_geom.getElement(e);
      for (int ve = 0; ve < elem.getSize(); ++ve) {
        ((PgPointSet) m_polygonSet).getVertex(polyve).copy(veList[elem.m_data[ve]]);
        polyve++;
      }
    }
  }
  
  /**
   * Marks the edges of the spanning tree on the original geometry, opens the
   * viewer dialog and restores the current state afterwards.
   */
  public void storeEdges() {
    // Saves the animation time and a clone of the current shape so both can be restored after the
    // dialog.
    double time = m_anim.getTime();
    PgElementSet geomCopy = (PgElementSet) m_geom.clone();

    PgGeometryIf geom = m_display.getSelectedGeometry();
    m_display.selectGeometry(m_geom);

    // The polygon set is taken out of the display while the dialog is open and put back
    // afterwards.
    boolean oldPresentPolSet = false;
    if (m_display.containsGeometry(m_polygonSet)) {
      oldPresentPolSet = true;
      m_display.removeGeometry(m_polygonSet);
    }

    // Marks are made on the unflattened shape copied from m_geomSave.
    this.m_geom.copy(m_geomSave);

    boolean bIsEdgeEnabled = m_geom.isEnabledEdges();
    m_geom.setEnabledEdges(true);
    // mark the edges of the spanning tree with tag 1 and clear all other edges
      PgEdgeStar elemStar[];
      elemStar = m_geom.makeEdgeStars();

      int noe = elemStar.length;
      for (int e_num = 0; e_num < noe; e_num++) {

        // An edge counts as a tree edge when it joins exactly two elements and at least one of
        // them has its parent across it. Boundary edges, edges of higher valence and cut edges
        // lose tag 1.
        if (elemStar[e_num].getValence() != 2
            || !(m_linTreeParent[elemStar[e_num].getElementInd(0)] == elemStar[e_num]
                .getNeighbourLocInd(0)
            || m_linTreeParent[elemStar[e_num].getElementInd(1)] == elemStar[e_num]
                .getNeighbourLocInd(1)))
          elemStar[e_num].clearTag(1);
        else
          elemStar[e_num].setTag(1);
      }

    if(m_display!=null && m_display.getViewer()!=null)
      m_display.getViewer().showDialog(47);

    // Restores edge display, the polygon set, the previous selection and the flattened shape, then
    // calls timestep with the saved time.
    m_geom.setEnabledEdges(bIsEdgeEnabled);
    if (oldPresentPolSet==true) m_display.addGeometry(m_polygonSet);
    m_display.selectGeometry(geom);
    this.m_geom.copy(geomCopy);
    timestep(time);
  }

  /**
   * Enable or disable fixing of an element when flattening.
   * 
   * @param bEnable
   *          set true to enable fixing of an element.
   */
  public void setEnabledFixingElement(boolean bEnable) {
    // Enabling also arms picking of the element to be fixed; disabling clears both.
    m_bFixElem = bEnable;
    m_bPickFixElem = bEnable;
  }

  /**
   * Ask whether flattener fixes fixed element when flattening.
   * 
   * @return true if fixing is active.
   */
  public boolean isEnabledFixingElement() {
    return m_bFixElem;
  }

  /**
   * Set the fixed element. If the flattening procedure fixes the element this
   * method defines which element is to be fixed.
   * 
   * @param element
   *          to be fixed.
   */
  public void setFixedElement(int element) {
    // Overwritten by the center element the next time flatten computes the unfolding.
    m_fixedElement = element;
  }

  /**
   * Get fixed element. If the flattening procedure fixes an element this method
   * returns the number of the fixed one.
   * 
   * @return the fixed element.
   */
  public int getFixedElement() {
    return m_fixedElement;
  }

  /**
   * Set/unset geometry fitting.
   * 
   * @param bEnable
   *          set true to enable geometry fitting.
   */
  public void fitGeometry(boolean bEnable) {
    m_bAutoFit = bEnable;
  }

  /**
   * Ask whether geometry fitting is enabled.
   * 
   * @return true if auto fitting is active.
   */
  public boolean isFittingGeometry() {
    return m_bAutoFit;
  }

  /**
   * Moves the flattened geometry so that the given element lies at its
   * original position.
   */
  private void fixElement(int fixElem) {
    // Work matrices are allocated on first use and reused. m_trafo and m_trans keep the last
    // transformation after the method returns.
    if (m_eq == null) {
      m_eq = new PdMatrix(9);
      m_tri = new PdVector(9);
      m_oriTri = new PdVector(9);
      m_trafo = new PdMatrix(3);
      m_trans = new PdVector(3);
    }

    // Corner lists of the element in both geometries are matched by position; the first, second
    // and last corners span the frame.
    int[] tri = m_geom.getElement(fixElem).m_data;
    int[] oriTri = m_geomSave.getElement(fixElem).m_data;
    PdVector[] tmpVerts = ((PgPointSet) m_geom).getVertices();
    PdVector[] origVerts = ((PgPointSet) m_geomSave).getVertices();

    double[] t = m_tri.m_data;
    double[] ori = m_oriTri.m_data;
    // vCount indexes the last corner, so triangles and larger polygons both work.
    int vCount = tri.length - 1;

    int p = 0;
    // make edges
    PdVector e1 = new PdVector(3);
    // Entries 0-5 of t and ori get the edge vectors v1-v0 and vlast-v0 of the flattened and the
    // original element.
    for (int c = 0; c < 3; c++) {
      t[c] = tmpVerts[tri[1]].m_data[c] - tmpVerts[tri[0]].m_data[c];
      t[c + 3] = tmpVerts[tri[vCount]].m_data[c]
          - tmpVerts[tri[0]].m_data[c];

      ori[c] = origVerts[oriTri[1]].m_data[c] - origVerts[oriTri[0]].m_data[c];
      ori[c + 3] = origVerts[oriTri[vCount]].m_data[c]
          - origVerts[oriTri[0]].m_data[c];

    }// for c

    // add normal vector
    e1.m_data[0] = t[1] * t[5] - t[2] * t[4];
    // Entries 6-8 get the unit normal, the cross product of the two edges, which completes a 3D
    // frame.
    e1.m_data[1] = t[2] * t[3] - t[0] * t[5];
    e1.m_data[2] = t[0] * t[4] - t[1] * t[3];
    e1.normalize();
    for (int c = 0; c < 3; c++)
      t[c + 6] = e1.m_data[c];

    e1.m_data[0] = ori[1] * ori[5] - ori[2] * ori[4];
    e1.m_data[1] = ori[2] * ori[3] - ori[0] * ori[5];
    e1.m_data[2] = ori[0] * ori[4] - ori[1] * ori[3];
    e1.normalize();
    for (int c = 0; c < 3; c++)
      ori[c + 6] = e1.m_data[c];

    // block diagonal system of equations
    m_eq.setConstant(0d);

    // The 9x9 system has three equal 3x3 blocks whose rows are the flattened edge1, edge2 and
    // normal. Block a solves for row a of a matrix M with M·edge1, M·edge2 and M·normal equal to
    // the original edge1, edge2 and normal.
    p = 0;
    // first block
    for (int i = 0; i < 3; i++) {
      m_eq.m_data[i][0] = t[p++];
      m_eq.m_data[i][1] = t[p++];
      m_eq.m_data[i][2] = t[p];
      ++p;
    }

    // second block
    p = 0;
    for (int i = 3; i < 6; i++) {
      m_eq.m_data[i][3] = t[p++];
      m_eq.m_data[i][4] = t[p++];
      m_eq.m_data[i][5] = t[p];
      ++p;
    }

    // third block
    p = 0;
    for (int i = 6; i < 9; i++) {
      m_eq.m_data[i][6] = t[p++];
      m_eq.m_data[i][7] = t[p++];
      m_eq.m_data[i][8] = t[p];
      ++p;
    }

    // The right-hand side must give one coordinate of all three original vectors per block, so ori
    // is transposed with t as scratch: e1, e2, n stored one after another become e1x, e2x, nx,
    // e1y, and so on.
    for (int c = 0; c < 9; c++)
      t[c] = ori[c];
    // transpose ori
    ori[1] = t[3];
    ori[2] = t[6];
    ori[3] = t[1];
    ori[5] = t[7];
    ori[6] = t[2];
    ori[7] = t[5];

    // solve the systems of equations
    PnMatrix.invert(m_eq.m_data, m_eq.m_data, 9);
    // get result
    m_tri.leftMultMatrix(m_eq, m_oriTri);

    // the result should be now a matrix
    double[][] m = m_trafo.m_data;
    // After the in-place inversion and product, m_tri holds the solution, read row by row into
    // m_trafo.
    p = 0;
    for (int a = 0; a < 3; a++) {
      for (int b = 0; b < 3; b++)
        m[a][b] = t[p++];
    }

    // copy translation point
    m_trans.copyArray(tmpVerts[tri[0]]);

    int ver = 0;
    PdVector neu = new PdVector(3);
    // Every vertex v moves to M(v - v0) + v0orig, so the fixed element's first corner lands
    // exactly on its original position.
    for (ver = 0; ver < m_geom.getNumVertices(); ver++) {
      tmpVerts[ver].sub(m_trans);

      neu.copyArray(tmpVerts[ver]);
      tmpVerts[ver].leftMultMatrix(m_trafo, neu);

      tmpVerts[ver].add(origVerts[oriTri[0]]);

    } // for ver

  }

  /**
   * Returns the element whose barycenter is closest to the center of gravity.
   */
  protected int computeCenterElement() {
    // Barycenters are plain corner averages of the current positions. Because of the strict
    // comparison the lowest index wins ties, and 0 is returned when there are no elements.
    double minDist = Double.POSITIVE_INFINITY;
    int minElem = 0;
    double dist;
    PdVector cog = ((PgPointSet) m_geom).getCenterOfGravity();
    int noe = m_geom.getNumElements();
    PiVector elems[] = m_geom.getElements();
    PdVector verts[] = ((PgPointSet) m_geom).getVertices();
    PdVector center = new PdVector(3);
    int[] v;
    for (int i = 0; i < noe; i++) {
      v = elems[i].m_data;
      center.copyArray(verts[v[0]]);
      for (int j = 1; j < v.length; j++) {
        center.add(verts[v[j]]);
      }
      center.multScalar(1.0 / v.length);
      dist = PdVector.sqrDist(center, cog);
      if (dist < minDist) {
        minElem = i;
        minDist = dist;
      }
    }
    return minElem;
  }

  /**
   * Retrieve the switch whether the tabs are shown.
   */
  public boolean isShowingSplices() {
    return m_showSplice;
  }

  /**
   * Set the switch whether the tabs are shown
   */
  public void showSplices(boolean showSplice) {
    // The switch is stored first because showSplices() checks m_showSplice again.
    m_showSplice = showSplice;
    if (m_showSplice)
      showSplices();
    else
      removeSplice();
  }

  /** Shows or hides the tabs of the flattened geometry. */
  protected void showSplices() {

    // Tabs exist only on the fully flat shape. m_bSpliceUpdate stays raised around the changes and
    // the final update.
    if (m_isFlat && m_showSplice) {
      m_bSpliceUpdate = true;
      if (m_splice == null) {
        // Built once with white faces and this object as update listener, then added to every
        // display that shows the geometry.
        m_splice = new PgElementSet(3);
        m_splice.setName(PsConfig.getMessage(true, 45000,"Tabs of unfolded Geometry"));
        m_splice.setGlobalElementColor(Color.white);
        m_splice.setGlobalElementBackColor(Color.white);
        m_splice.addUpdateListener(this);

        if (m_bFixElem) {
          // With fixing on, tabs are computed on the unfixed layout. m_fixedElement is set to -1
          // so flatten(1) skips fixElement, then restored and flattened again with fixing, and
          // transformSplice runs while m_trafo and m_trans hold that transformation. Factor 1
          // keeps m_isFlat set, so the tabs are not removed in between.
          int fixElem = m_fixedElement;
          m_fixedElement = -1;
          this.flatten(1);
          computeSplices();
          m_fixedElement = fixElem;
          this.flatten(1);
          transformSplice();
        } else {
          this.computeSplices();
        }
        Enumeration enumeration = m_geom.getDisplayList().elements();
        while (enumeration.hasMoreElements())
          ((PvDisplayIf) enumeration.nextElement()).addGeometry(m_splice);

      } else {
        // Existing tabs are recomputed the same way and shown again if hidden.
        if (m_bFixElem) {
          int fixElem = m_fixedElement;
          m_fixedElement = -1;
          this.flatten(1);
          computeSplices();
          m_fixedElement = fixElem;
          this.flatten(1);
          transformSplice();
        } else {
          this.computeSplices();
        }

        if (!m_splice.isVisible())
          m_splice.setVisible(true);
      }
      m_splice.update(m_splice);
      m_bSpliceUpdate = false;
    } else if (m_splice != null) {
      // When not flat or switched off, existing tabs are hidden but kept.
      if (m_splice.isVisible()) {
        m_bSpliceUpdate = true;
        m_splice.setVisible(false);
        m_splice.update(m_splice);
        m_bSpliceUpdate = false;
      }
    }
  }


	/*
	 * Builds quadrilateral splices for a mesh that has been cut open and laid flat: every edge that
	 * had a neighbour in the saved mesh m_geomSave but has none in the working mesh m_geom gets one
	 * quad in m_splice. computeSplices first counts the cut edges and their mean length, then sums the
	 * surface angle around every vertex, then places each quad in the xy plane beside one copy of its
	 * edge, narrowing the slanted sides to fit the angles free at both endpoints. transformSplice then
	 * moves the finished quads with m_trafo and m_trans so they follow a chosen element of the saved
	 * mesh. normalOfElement computes a face normal of m_geom using two scratch vector fields.
	 */
    /**
     * Moves every splice vertex in place, so calling it twice applies the map twice; it belongs
     * after computeSplices has rebuilt the vertices. Unless all gating flags are set, m_trafo
     * exists and an element is fixed, m_splice is left untouched.
     */
    private void transformSplice() {
        PdVector[] newVerts;
        PdVector fixedVert = null;
        PdVector dummy = new PdVector(3);
        int i, dim;

        if (m_isFlat && m_showSplice && m_bFixElem && m_trafo != null && m_fixedElement >= 0) {
            newVerts = ((PgPointSet) m_splice).getVertices();
            // The anchor is the first vertex of the fixed element in the saved mesh, not in the
            // working mesh.
            fixedVert = ((PgPointSet) m_geomSave).getVertex(m_geomSave.getElement(m_fixedElement).m_data[0]);

            dim = ((PgPointSet) m_splice).getNumVertices();
            for (i = 0; i < dim; i++) {
                newVerts[i].sub(m_trans);
                // The product is taken from a separate copy, so the vertex being written is never
                // also the input of the multiplication.
                dummy.copyArray(newVerts[i]);
                newVerts[i].leftMultMatrix(m_trafo, dummy);
                newVerts[i].add(fixedVert);
            }
        }
    }

    /**
     * Two passes over the same edge test keep the splice count, the flag array and the written
     * quads in step: pass one sizes m_splice and finds the mean cut length, pass two writes four
     * vertices per cut edge in the same order, so quad k matches the k-th cut edge.
     */
    private void computeSplices() {
        PdVector[] vertices, spliceVerts;
        PiVector[] elems, neighbours, neighboursSave;
        PiVector el;
        double b, fA, fB, h, angA, angB, dist, sum, meanLength;
        PdVector e0, n, DAB, tmp, elementNormal;
        int i, k, sz, elSize, starElSize, loc, vi, ei, s_curr, baseNr, flipped, eA, eB, first, starSize,
                numVertices;
        PgVertexStar v_star;
        PiVector starElems, locInd;
        PdVector vertexAngle;
        double angleWithOrientation, a_neg, b_neg, x0, x1, y0, y1;

        i = 0;
        meanLength = 0.;
        neighbours = m_geom.getNeighbours();
        neighboursSave = m_geomSave.getNeighbours();
        elems = m_geom.getElements();
        for (ei = 0, sz = m_geom.getNumElements(); ei < sz; ei++) {
            for (vi = 0, elSize = elems[ei].getSize(); vi < elSize; vi++) {
                // Edge vi joins local vertices vi+1 and vi+2, as the length below shows; it counts
                // only from the lower-numbered of its two original elements, so each cut is
                // counted once, and original boundary edges (neighbour -1) never pass ei < -1.
                if (ei < neighboursSave[ei].m_data[vi] && neighbours[ei].m_data[vi] == -1) {
                    i++;
                    if (m_bFixedSpliceSize) {
                        // the edge to subdivide
                        meanLength += PdVector.dist(((PgPointSet) m_geom).getVertex(elems[ei].m_data[(vi + 1) % elSize]),
                                ((PgPointSet) m_geom).getVertex(elems[ei].m_data[(vi + 2) % elSize]));
                    }
                }
            }
        }
        // With no cut edges this is 0/0, giving NaN, and m_splice is emptied; the NaN is never
        // read because the placement loop then finds no edge.
        meanLength /= i;
        m_splice.setNumElements(i);
        ((PgPointSet) m_splice).setNumVertices(4 * i);

        // Flags survive recomputation only while the number of cut edges stays the same; otherwise
        // all splices return to the unflipped side.
        if (m_bFlipSplice == null || m_bFlipSplice.length != i) {
            m_bFlipSplice = new boolean[i];
            for (i = 0; i < m_bFlipSplice.length; i++) {
                m_bFlipSplice[i] = false;
            }
        }
        s_curr = 0;
        tmp = new PdVector(3);
        // Only x and y are computed from here on, so every splice vertex lies in the plane z = the
        // saved mesh's centre-of-gravity z.
        tmp.m_data[2] = ((PgPointSet) m_geomSave).getCenterOfGravity().m_data[2];
        PiVector[] neighboursCur = m_geom.getNeighbours();
        PiVector[] neighboursOld = m_geomSave.getNeighbours();
        vertices = ((PgPointSet) m_geom).getVertices();
        spliceVerts = ((PgPointSet) m_splice).getVertices();
        elems = m_geom.getElements();

        first = -1;

        numVertices = ((PgPointSet) m_geom).getNumVertices();

        // compute surface angle at each vertex
        vertexAngle = new PdVector(numVertices);
        // -1 marks a vertex not yet visited, so each vertex star is walked once although the
        // vertex appears in several elements.
        vertexAngle.setConstant(-1.);
        v_star = new PgVertexStar();
        for (ei = 0, sz = m_geom.getNumElements(); ei < sz; ei++) {
            for (vi = 0, elSize = elems[ei].getSize(); vi < elSize; vi++) {
                if (vertexAngle.m_data[elems[ei].m_data[vi]] < 0.) {
                    vertexAngle.m_data[elems[ei].m_data[vi]] = 0.;
                    v_star.makeVertexStar(m_geom, elems[ei].m_data[vi], ei);
                    starSize = v_star.getSize();
                    starElems = v_star.getElement();
                    locInd = v_star.getVertexLocInd();
                    for (i = 0; i < starSize; i++) {
                        // test each element
                        el = m_geom.getElement(starElems.m_data[i]);
                        starElSize = el.getSize();
                        loc = locInd.m_data[i];
                        e0 = PdVector.subNew(((PgPointSet) m_geom).getVertex(el.m_data[(loc + starElSize - 1) % starElSize]),
                                ((PgPointSet) m_geom).getVertex(el.m_data[loc]));
                        n = m_geom.getElementNormal(starElems.m_data[i]);
                        // Angle at the star vertex between the edge to the next and the edge to
                        // the previous vertex, measured about the element normal and wrapped into
                        // [0, 2π); the sum is the total surface angle at the vertex, e.g. 2π
                        // inside an unbroken flat region.
                        angleWithOrientation = PdVector.angleWithOrientation(
                                PdVector.subNew(((PgPointSet) m_geom).getVertex(el.m_data[(loc + 1) % starElSize]),
                                        ((PgPointSet) m_geom).getVertex(el.m_data[loc])),
                                e0, n);
                        if (angleWithOrientation < 0) {
                            angleWithOrientation += 2 * Math.PI;
                        }
                        vertexAngle.m_data[elems[ei].m_data[vi]] += angleWithOrientation;
                    }
                }
            }
        }

        eA = -1;
        eB = -1;
        b = -1.;
        angB = -1.;

        for (ei = 0, sz = m_geom.getNumElements(); ei < sz; ei++) {
            for (vi = 0, elSize = elems[ei].getSize(); vi < elSize; vi++) {
                if (ei < neighboursOld[ei].m_data[vi] && neighboursCur[ei].m_data[vi] == -1) {
                    // edge that has been cut open
                    loc = m_geomSave.getOppVertexLocInd(ei, vi);
                    flipped = 0;
                    // Set when, in the saved mesh, the neighbour lists the shared edge in the
                    // opposite order to ei; the branches below then swap which corner angle
                    // becomes a_neg, so a_neg always belongs to endpoint eA and b_neg to eB.
                    if (m_geomSave.getElement(neighboursOld[ei].m_data[vi]).m_data[(loc + 1)
                            % elems[neighboursOld[ei].m_data[vi]].getSize()] == (m_geomSave.getElement(ei)
                                    .m_data[(vi + 2) % elems[ei].getSize()])) {
                        flipped = 1;
                    }
                    // Flipped quad: placed on the neighbour's edge copy, with corner angles
                    // measured in element ei on the other side of the cut.
                    if (m_bFlipSplice[s_curr / 4]) {
                        elementNormal = m_geom.getElementNormal(neighboursOld[ei].m_data[vi]);
                        x0 = vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()]].m_data[0];
                        y0 = vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()]].m_data[1];
                        x1 = vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()]].m_data[0];
                        y1 = vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()]].m_data[1];
                        eA = elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()];
                        eB = elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()];
                        if (flipped != 0) {
                            // Corner angles of ei at the two edge endpoints, each between the edge
                            // itself and the element's adjacent side; for a triangle vi+3 wraps
                            // back to vi.
                            b_neg = PdVector.angleWithOrientation(
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]]),
                                    PdVector.subNew(vertices[elems[ei].m_data[vi]],
                                            vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]]),
                                    m_geom.getElementNormal(ei));
                            a_neg = PdVector.angleWithOrientation(
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 3) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]]),
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]]),
                                    m_geom.getElementNormal(ei));
                        } else {
                            a_neg = PdVector.angleWithOrientation(
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]]),
                                    PdVector.subNew(vertices[elems[ei].m_data[vi]],
                                            vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]]),
                                    m_geom.getElementNormal(ei));
                            b_neg = PdVector.angleWithOrientation(
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 3) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]]),
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]]),
                                    m_geom.getElementNormal(ei));
                        }
                    } else {
                        // Unflipped quad: placed on ei's edge copy, with corner angles measured in
                        // the original neighbour.
                        elementNormal = m_geom.getElementNormal(ei);
                        x0 = vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]].m_data[0];
                        y0 = vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]].m_data[1];
                        x1 = vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]].m_data[0];
                        y1 = vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]].m_data[1];
                        eA = elems[ei].m_data[(vi + 1) % elems[ei].getSize()];
                        eB = elems[ei].m_data[(vi + 2) % elems[ei].getSize()];
                        if (flipped != 0) {
                            b_neg = PdVector.angleWithOrientation(PdVector.subNew(
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    PdVector.subNew(vertices[elems[neighboursOld[ei].m_data[vi]].m_data[loc]],
                                            vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                                    % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    m_geom.getElementNormal(neighboursOld[ei].m_data[vi]));
                            a_neg = PdVector.angleWithOrientation(PdVector.subNew(
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 3)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    PdVector.subNew(vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                            vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                                    % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    m_geom.getElementNormal(neighboursOld[ei].m_data[vi]));
                        } else {
                            a_neg = PdVector.angleWithOrientation(PdVector.subNew(
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    PdVector.subNew(vertices[elems[neighboursOld[ei].m_data[vi]].m_data[loc]],
                                            vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                                    % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    m_geom.getElementNormal(neighboursOld[ei].m_data[vi]));
                            b_neg = PdVector.angleWithOrientation(PdVector.subNew(
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 3)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    PdVector.subNew(vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                            vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                                    % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    m_geom.getElementNormal(neighboursOld[ei].m_data[vi]));
                        }
                    }
                    // Wrapped into [0, 2π) so the degree clamps below compare against positive
                    // angles.
                    if (a_neg < 0.) {
                        a_neg += 2 * Math.PI;
                    }
                    if (b_neg < 0.) {
                        b_neg += 2 * Math.PI;
                    }
                    // Base corners at SPLICES_FIRST from each end, the one near (x0, y0) written
                    // first.
                    tmp.m_data[0] = x0 * (1. - SPLICES_FIRST) + x1 * SPLICES_FIRST;
                    tmp.m_data[1] = y0 * (1. - SPLICES_FIRST) + y1 * SPLICES_FIRST;
                    spliceVerts[s_curr++].copyArray(tmp);
                    tmp.m_data[0] = x0 * SPLICES_FIRST + x1 * (1. - SPLICES_FIRST);
                    tmp.m_data[1] = y0 * SPLICES_FIRST + y1 * (1. - SPLICES_FIRST);
                    spliceVerts[s_curr++].copyArray(tmp);

                    // Length of ei's copy of the edge, used even for a flipped quad.
                    dist = PdVector.dist(vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]],
                            vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]]);
                    // h is relative to this edge, because the offsets below scale the unnormalised
                    // edge vector; with meanLength 2 and dist 4, h = 0.05 and the absolute height
                    // is 0.05 × 4 = 0.2, the same tenth of the mean for every quad. Near-zero
                    // edges fall back to a tenth of their own length.
                    if (m_bFixedSpliceSize && (dist > 0.0000000001)) {
                        h = meanLength * SPLICES_THIRD / dist;
                    } else {
                        h = SPLICES_THIRD;
                    }

                    // Slant angle of the sides in degrees: atan(h / SPLICES_SECOND), about 17.1°
                    // for h = 0.1; 90° when SPLICES_SECOND is zero.
                    angA = 90.;
                    if (SPLICES_SECOND != 0.) {
                        angA = 180. / Math.PI * Math.atan(h / SPLICES_SECOND);
                    }
                    angB = angA;
                    // Each slant may not exceed the opposite face's corner angle at its endpoint,
                    // nor the free angle 360° minus that vertex's summed surface angle; a smaller
                    // angle pushes the top corner further along the edge.
                    if (angA > 180. / Math.PI * a_neg) {
                        angA = 180. / Math.PI * a_neg;
                    }
                    if (angB > 180. / Math.PI * b_neg) {
                        angB = 180. / Math.PI * b_neg;
                    }
                    if (angA > 360. - 180. / Math.PI * vertexAngle.m_data[eA]) {
                        angA = 360. - 180. / Math.PI * vertexAngle.m_data[eA];
                    }
                    if (angB > 360. - 180. / Math.PI * vertexAngle.m_data[eB]) {
                        angB = 360. - 180. / Math.PI * vertexAngle.m_data[eB];
                    }
                    // Run of each slanted side as a fraction of the edge; unclamped this equals
                    // SPLICES_SECOND.
                    fA = h / Math.tan(Math.PI / 180. * angA);
                    fB = h / Math.tan(Math.PI / 180. * angB);
                    // If the two runs would make the top corners pass each other, both and the
                    // height are divided by their sum: fA = fB = 0.6 become 0.5 each, and h
                    // shrinks by 1.2.
                    if ((fA + fB) > 1.) {
                        sum = fA + fB;
                        fA /= sum;
                        fB /= sum;
                        h /= sum;
                    }

                    // n is the edge turned a right angle clockwise; the quad rises on the side
                    // where DAB × elementNormal points, which for an element counterclockwise
                    // about its normal is outside that element.
                    DAB = new PdVector(x1 - x0, y1 - y0, 0.);
                    n = new PdVector(y1 - y0, -x1 + x0, 0.);
                    if (PdVector.dot(PdVector.crossNew(DAB, elementNormal), n) > 0) {
                        // Top corners in the order near (x1, y1), then near (x0, y0), so the four
                        // vertices of a splice run around the quad without crossing.
                        tmp.m_data[0] = (-y0 + y1) * h + x0 * fB + x1 * (1 - fB);
                        tmp.m_data[1] = (x0 - x1) * h + y0 * fB + y1 * (1 - fB);
                        spliceVerts[s_curr++].copyArray(tmp);
                        tmp.m_data[0] = (-y0 + y1) * h + x0 * (1 - fA) + x1 * fA;
                        tmp.m_data[1] = (x0 - x1) * h + y0 * (1 - fA) + y1 * fA;
                        spliceVerts[s_curr++].copyArray(tmp);
                    } else {
                        tmp.m_data[0] = (y0 - y1) * h + x0 * fB + x1 * (1 - fB);
                        tmp.m_data[1] = (-x0 + x1) * h + y0 * fB + y1 * (1 - fB);
                        spliceVerts[s_curr++].copyArray(tmp);
                        tmp.m_data[0] = (y0 - y1) * h + x0 * (1 - fA) + x1 * fA;
                        tmp.m_data[1] = (-x0 + x1) * h + y0 * (1 - fA) + y1 * fA;
                        spliceVerts[s_curr++].copyArray(tmp);
                    }
                }
            }
        }
        // Element k joins vertices 4k to 4k+3 in the order they were written above.
        for (k = 0, sz = m_splice.getNumElements(); k < sz; k++) {
            baseNr = 4 * k;
            m_splice.setElement(k, baseNr, baseNr + 1, baseNr + 2, baseNr + 3);
        }
        // Normals are rebuilt because every vertex position has changed.
        m_splice.makeVertexNormals();
        m_splice.makeElementNormals();
    }

    /**
     * Both unfold and refold call flatten, with 1.0 and 0.0 as the two end values.
     */
    public void unfold() {
        flatten(1.0);
    }

    public void refold() {
        flatten(0.0);
    }

    /**
     * Overwrites normal with the unit normal of element elem of m_geom, built from cross products
     * of the two edges leaving a vertex, the edge to the previous vertex first.
     */
    private void normalOfElement(int elem, PdVector normal) {
        PdVector[] vertices;
        int i, length;
        PiVector element;
        element = m_geom.getElement(elem);
        vertices = ((PgPointSet) m_geom).getVertices();
        normal.setConstant(0);

        length = element.m_data.length;
        // For vertices (0,0,0), (1,0,0), (0,1,0) in that order, the edges (-1,0,0) and (-1,1,0)
        // give (0,0,-1).
        if (length == 3) { // if the element is a triangle
            m_helpEdge1.sub(vertices[element.m_data[0]], vertices[element.m_data[1]]);
            m_helpEdge2.sub(vertices[element.m_data[2]], vertices[element.m_data[1]]);
            normal.m_data[0] += m_helpEdge1.m_data[1] * m_helpEdge2.m_data[2]
                    - m_helpEdge1.m_data[2] * m_helpEdge2.m_data[1];
            normal.m_data[1] += -m_helpEdge1.m_data[0] * m_helpEdge2.m_data[2]
                    + m_helpEdge1.m_data[2] * m_helpEdge2.m_data[0];
            normal.m_data[2] += m_helpEdge1.m_data[0] * m_helpEdge2.m_data[1]
                    - m_helpEdge1.m_data[1] * m_helpEdge2.m_data[0];
        } else {
            // Sums the same cross product at every corner, so all corners contribute and for a
            // planar polygon they add along one direction.
            for (i = 0; i < length; i++) {
                m_helpEdge1.sub(vertices[element.m_data[i]], vertices[element.m_data[(i + 1) % length]]);
                m_helpEdge2.sub(vertices[element.m_data[(i + 2) % length]], vertices[element.m_data[(i + 1) % length]]);
                normal.m_data[0] += m_helpEdge1.m_data[1] * m_helpEdge2.m_data[2]
                        - m_helpEdge1.m_data[2] * m_helpEdge2.m_data[1];
                normal.m_data[1] += -m_helpEdge1.m_data[0] * m_helpEdge2.m_data[2]
                        + m_helpEdge1.m_data[2] * m_helpEdge2.m_data[0];
                normal.m_data[2] += m_helpEdge1.m_data[0] * m_helpEdge2.m_data[1]
                        - m_helpEdge1.m_data[1] * m_helpEdge2.m_data[0];
            }
        }

        // Only the direction is kept; the summed length, which grows with the element's size, is
        // discarded.
        normal.normalize();
    }


	/*
	 * Flattens a polygon mesh into the z = 0 plane by growing trees of faces across shared edges.
	 * computeUnfolding drains a priority queue of elements. An element without a parent is rotated
	 * flat and starts a new patch. An element with a parent is laid out in 2D beside its already
	 * placed parent, hinged on their common edge, and is kept only if its edges cross none of the
	 * patch's recorded edges. Placed elements offer their neighbours to the queue with per-edge costs
	 * chosen by m_weight, and rejected ones are requeued to become later roots; m_geom is rewritten in
	 * place, while m_geomSave supplies the original connectivity.
	 */
	
	/**
	 * Preconditions: m_linTree, m_linTreeParent and m_diamBB must be allocated, and the first
	 * element taken from the queue must have parent -1, since it starts the first patch; all keys
	 * start at Double.MAX_VALUE, so the order is set only by costs that placed elements offer to
	 * their neighbours.
	 */
	private void computeUnfolding(){
		// Without m_geom nothing runs; m_geomSave is not checked here and must also be set.
		if (m_geom == null) {
			PsDebug.warning("Missing Geometry. Set Geometry first.");
			return;
		}
		double shrink = 1.0;

		// Connectivity is read from the saved mesh because the elements of m_geom get new vertex
		// indices as pieces are glued together.
		PgElementSet geom = m_geomSave;
		
        // Generate Neighbour Information
		PiVector[] neighbour = geom.getNeighbours();

		// Use EdgeWeights of surface for the cost-values
		PiVector[] elements = m_geom.getElements();
		// cost[i][j] is the cost of crossing from element i to the neighbour in its slot j; lower
		// costs leave the queue first and so decide which edges become folds.
		int size = m_geom.getNumElements();
		double[][] cost = new double[size][];
		int csize;
		// Mode 1: cost is the distance between element indices, e.g. elements 4 and 7 give 3, so
		// elements with close indices are joined first.
		if (m_weight == 1) {
			for (int i = 0; i < size; i++) {
				csize = elements[i].getSize();
				cost[i] = new double[csize];
				for (int j = 0; j < csize; j++)
					cost[i][j] = Math.abs(i - (neighbour[i]).m_data[j]);
			}
		} else if (m_weight == 2) {
			// Mode 2: m_polygonIsSelected is read with a running count over all element corners in
			// element order, so it needs at least the sum of all element sizes. Selected slots
			// cost 0 and the others are infinite, which never beats the initial key
			// Double.MAX_VALUE in the queue update below.
			int counter = 0;
			for (int i = 0; i < size; i++) {
				csize = elements[i].getSize();
				cost[i] = new double[csize];
				for (int j = 0; j < csize; j++) {
					if (m_polygonIsSelected[counter]) {
						cost[i][j] = 0;
					} else {
						cost[i][j] = Double.POSITIVE_INFINITY;
					}
					counter++;
				}
			}
		} else
			for (int i = 0; i < size; i++) {
				// Default mode: negated edge length, so longer shared edges are taken first;
				// lengths 2 and 3 give keys -2 and -3, and -3 leaves the queue before -2.
				csize = elements[i].getSize();
				cost[i] = new double[csize];
				for (int j = 0; j < csize; j++)
					cost[i][j] = -m_geom.getEdgeLength(i, j);
			}

		// Shrink Model towards barycentres
		PwModel.shrink(m_geom, shrink);
		// From here on these vertex objects are overwritten in place with the unfolded positions.
		PdVector[] vertices = ((PgPointSet) m_geom).getVertices();

		// Initialize Priority-Queue with Number of Elements and maximal costs.
		PuPriorityQueue queue = new PuPriorityQueue(size, Double.MAX_VALUE);

		// Initialize auxiliaryArrays
		int lastElem = -1;
		int lastIndex = -1;
		PdVector elemNorm = new PdVector(3);
		PdMatrix rotMat = new PdMatrix(4);
		PdMatrix rotationAffine;
		PdVector unitZ = new PdVector(0, 0, 1); // NormalUnit

		PdVector norm = new PdVector(3);
		PdVector initVec = new PdVector(3);
		PdVector diffVec = new PdVector(3);
		PdVector solEdgeVec = new PdVector(3);
		PdVector diffNeg = new PdVector(3);
		PdVector tempVector;
		double angle;

		// Invariants for Solution:
		// linearSolutiontree
		int linTreePos = 0;
		// Box
		PdVector[] coords = new PdVector[2];
		// Per vertex of the current element, its local coordinates along the hinge (index 0) and
		// across it (index 1); they are resized to each element's size.
		coords[0] = new PdVector(3);
		coords[1] = new PdVector(3);
		// Edges of the solution with their bounding boxes
		double[][] solEdges = new double[m_geom.getNumEdges()][4];
		
		// Each solution edge is kept as a box [minX, maxX, minY, maxY] plus solInv: true when the
		// segment runs from (minX, minY) to (maxX, maxY), false when it runs from (minX, maxY) to
		// (maxX, minY). The intersection test rebuilds the segment from these five values.
		boolean[] solInv = new boolean[solEdges.length];
		// Owner of each solution edge: the element index and the neighbour slot facing that edge.
		// For the edge from vertex k to k+1 of an n-gon this is (k-1+n)%n, and it is what lets the
		// parent's hinge entry be recognised.
		int[][] solEdgesSrc = new int[solEdges.length][2];
		int solEdgesCount = 0;
		int solEdgeStart, solEdgeEnd;
		double[] startPoint = new double[2];
		// 2D positions of the current element's vertices after placement; the array is reused and
		// reallocated only when the element size differs.
		double[][] solVec = new double[3][2];
		// Box of the placed element in the same [minX, maxX, minY, maxY] layout as the solution
		// edges.
		double[] boundingBox = new double[4];
		boolean overl;
	
		// auxiliary variables for shared edge:
		int sharedSolEdgePos = -1;

		// Tolerance
		double epsilon = 1e-10 * 100.0;
		double cwEdge = -1;
		double ccwEdge = -1;

		// Compute Elem
		int currElem;
		// extractMin returns -1 once the queue is empty; a rejected element is put back and comes
		// out again as a root, so every element is eventually placed.
		while ((currElem = queue.extractMin()) != -1) {
			int currElemSize = elements[currElem].getSize();
			// No parent: this element starts a new patch, so it is rotated flat on its own instead
			// of being attached to a neighbour.
			if (m_linTreeParent[currElem] == -1) {
				// Initialisation
				// Compute Normall of Heap-Element
				normalOfElement(currElem, elemNorm);
				// Rotate Element:
				angle = PdVector.angle(elemNorm, unitZ);
				// The rotation axis is normal × z; when it is nearly zero the normal is already
				// parallel to z and no rotation is built.
				tempVector = new PdVector(3);
				tempVector.cross(elemNorm, unitZ);
				if (tempVector.sqrLength() < 1e-10) {
					rotationAffine = null;
				} else {
					// The angle is multiplied by π/180, so PdVector.angle is taken as degrees.
					rotationAffine = PuReflect.rotateLine(
							vertices[elements[currElem].m_data[0]], tempVector,
							angle * Math.PI / 180.0);
				}
				// Already parallel to z or nearly so: the element is flattened by dropping the z
				// coordinates only.
				if (Math.abs(angle) < 1e-10 || rotationAffine == null) {
					for (int i = 0; i < currElemSize; i++)
						vertices[elements[currElem].m_data[i]].m_data[2] = 0;
				} else {
					tempVector = new PdVector(3);
					tempVector.cross(elemNorm, unitZ);
					if (tempVector.sqrLength() < 1e-10) {
						rotationAffine = null;
					} else {
						rotationAffine = PuReflect.rotateLine(
								vertices[elements[currElem].m_data[0]],
								tempVector, angle * Math.PI / 180.0);
					}
					// The rotation about a line through vertex 0 keeps that vertex where it is, so
					// lowering the translation's z by that vertex's height brings the whole
					// element into z = 0.
					rotationAffine.m_data[2][3] -= vertices[elements[currElem].m_data[0]]
							.m_data[2];
					// The product reads from a fresh copy of each vertex while the result is
					// written into the vertex itself.
					for (int i = 0; i < currElemSize; i++) {
						tempVector = new PdVector(3);
						tempVector.copy(vertices[elements[currElem].m_data[i]]);
						vertices[elements[currElem].m_data[i]].leftMultAffin(
								rotationAffine, tempVector, true);
					}
				}

				// Create BoundingBoxes
				for (int bbCount = 0; bbCount < currElemSize - 1; bbCount++) {
					// The edge from vertex k to k+1 is owned by slot (k-1+n)%n; in a triangle,
					// edge 0→1 gets slot 2.
					solEdgesSrc[bbCount][0] = currElem;
					solEdgesSrc[bbCount][1] = (bbCount - 1 + currElemSize)
							% currElemSize;
					// solInv is true when both coordinates rise along the edge or both fall, and
					// false when one rises while the other falls.
					if (vertices[elements[currElem].m_data[bbCount]].m_data[0] < vertices[elements[currElem].m_data[bbCount + 1]].m_data[0]) {
						solEdges[bbCount][0] = vertices[elements[currElem].m_data[bbCount]].m_data[0];
						solEdges[bbCount][1] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[0];
						if (vertices[elements[currElem].m_data[bbCount]].m_data[1] < vertices[elements[currElem].m_data[bbCount + 1]].m_data[1]) {
							// vertex ----> vertex+1 entspricht der Right-Hand-Rule
							solEdges[bbCount][2] = vertices[elements[currElem].m_data[bbCount]].m_data[1];
							solEdges[bbCount][3] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[1];
							solInv[bbCount] = true;
						} else {
							solEdges[bbCount][2] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[1];
							solEdges[bbCount][3] = vertices[elements[currElem].m_data[bbCount]].m_data[1];
							solInv[bbCount] = false;
						}
					} else {
						solEdges[bbCount][0] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[0];
						solEdges[bbCount][1] = vertices[elements[currElem].m_data[bbCount]].m_data[0];
						if (vertices[elements[currElem].m_data[bbCount]].m_data[1] < vertices[elements[currElem].m_data[bbCount + 1]].m_data[1]) {
							// vertex ----> vertex+1 entspricht der Right-Hand-Rule
							solEdges[bbCount][2] = vertices[elements[currElem].m_data[bbCount]].m_data[1];
							solEdges[bbCount][3] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[1];
							solInv[bbCount] = false;
						} else {
							solEdges[bbCount][2] = vertices[elements[currElem].m_data[bbCount + 1]].m_data[1];
							solEdges[bbCount][3] = vertices[elements[currElem].m_data[bbCount]].m_data[1];
							solInv[bbCount] = true;
						}
					}
				}
				// Closing edge from vertex n-1 back to vertex 0, owned by slot n-2.
				solEdgesSrc[currElemSize - 1][0] = currElem;
				solEdgesSrc[currElemSize - 1][1] = currElemSize - 2;
				if (vertices[elements[currElem].m_data[currElemSize - 1]].m_data[0] < vertices[elements[currElem].m_data[0]].m_data[0]) {
					solEdges[currElemSize - 1][0] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[0];
					solEdges[currElemSize - 1][1] = vertices[elements[currElem].m_data[0]].m_data[0];
					if (vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1] < vertices[elements[currElem].m_data[0]].m_data[1]) {
						// vertex ----> vertex+1 entspricht der Right-Hand-Rule
						solEdges[currElemSize - 1][2] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1];
						solEdges[currElemSize - 1][3] = vertices[elements[currElem].m_data[0]].m_data[1];
						solInv[currElemSize - 1] = true;
					} else {
						solEdges[currElemSize - 1][2] = vertices[elements[currElem].m_data[0]].m_data[1];
						solEdges[currElemSize - 1][3] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1];
						solInv[currElemSize - 1] = false;
					}
				} else {
					solEdges[currElemSize - 1][0] = vertices[elements[currElem].m_data[0]].m_data[0];
					solEdges[currElemSize - 1][1] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[0];
					if (vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1] < vertices[elements[currElem].m_data[0]].m_data[1]) {
						solEdges[currElemSize - 1][2] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1];
						solEdges[currElemSize - 1][3] = vertices[elements[currElem].m_data[0]].m_data[1];
						solInv[currElemSize - 1] = false;
					} else {
						solEdges[currElemSize - 1][2] = vertices[elements[currElem].m_data[0]].m_data[1];
						solEdges[currElemSize - 1][3] = vertices[elements[currElem].m_data[currElemSize - 1]].m_data[1];
						solInv[currElemSize - 1] = true;
					}
				}
				// Restarting the count discards the previous patch's edges, so later elements are
				// tested only against the edges of their own patch.
				solEdgesCount = currElemSize;

		
			// Solution is initialized
			m_linTree[linTreePos] = currElem;
			linTreePos++;
		} else {
			// if (Parent is solution) begin
			// Put Element currElem in Plane in dependance of Element
			// lastElem:

			// Create 2D-Base of the Plane
			// Local Coord:
			// PlaneBase e1=(x1-x0, y1-y0, z1-z0);
			// PlaneBase path : x0(x1,y1,z1)--->x0+1(x2,y2,z2)
			// PlaneVec1 : x0+2-x0+1 PlaneVec2: x0-x0+1
			// 1. e1 = VecPlane1 / |VecPlane1|
			// 2. e2 = VecPlane2 - (e1*VecPlane2) * e1
			// 3. e2 = e2/|e2|
			// 4. Local Coord for VecPlane1,2 x0'={VecPlane1*e1, VecPlane1*e2}
			// and x0'+1 =(0,0)
			// 5. Points in Local2 (x0'+1+a(VecPlane1*e1), x0'+1+2(VecPlane1*e2)

			// solution
			// LocalCoord LcoordSol = x0'+1;

			// The global Coord for a point x0'+1+a(VecPlane1*e1),
			// x0'+1+2(VecPlane1*e2)

			solEdgeVec.sub(vertices[elements[currElem].m_data[(m_linTreeParent[currElem] + 2)
			% currElemSize]], vertices[elements[currElem].m_data[(m_linTreeParent[currElem] + 1)
			% currElemSize]]);
			// With p = m_linTreeParent[currElem], the hinge runs from local vertex p+1 to p+2, and
			// solEdgeVec is its unit direction in 3D.
			solEdgeVec.normalize();

			// diffVec starts as the vector to vertex p and has its hinge component removed, then
			// is normalised. This gives a unit in-plane vector perpendicular to the hinge, on
			// which vertex p has a positive coordinate.
			diffVec.sub(vertices[elements[currElem].m_data[m_linTreeParent[currElem]]], vertices[elements[currElem].m_data[(m_linTreeParent[currElem] + 1)
			% currElemSize]]);
			tempVector = new PdVector(3);
			tempVector.multScalar(solEdgeVec, PdVector.dot(solEdgeVec, diffVec));
			diffVec.sub(tempVector);
			diffVec.normalize();
			// Transform vertices into solution LocalCoords
			coords[0].setSize(currElemSize);
			coords[1].setSize(currElemSize);
			// Local frame with vertex p+1 as origin. For example, a triangle with hinge length 2
			// and apex height 1 gives (0,0), (2,0) and (a,1) for vertices p+1, p+2 and p.
			PdVector basePoint = vertices[elements[currElem].m_data[(m_linTreeParent[currElem] + 1)
			% currElemSize]];
			for (int atCount = 0; atCount < currElemSize; atCount++) {
				tempVector.sub(vertices[elements[currElem].m_data[atCount]], basePoint);
				coords[0].setEntry(atCount, PdVector.dot(solEdgeVec, tempVector));
				tempVector.sub(vertices[elements[currElem].m_data[atCount]], basePoint);
				coords[1].setEntry(atCount, PdVector.dot(diffVec, tempVector));
			}
			
			// Compute startVertex of the Solution

			// move solution into the plane
			// find direction of the plane by lastElem a
			lastElem = neighbour[currElem].m_data[m_linTreeParent[currElem]];
			// find edge of lastElem, which is neighbored to elem
			int currElemSize2 = elements[lastElem].getSize();
			// find entrance-corner at lastElem
			lastIndex = geom.getOppVertexLocInd(currElem,
					m_linTreeParent[currElem]);
			// lastElem is the parent across slot p, and lastIndex is its vertex opposite the
			// shared edge, which therefore runs between the parent's lastIndex+1 and lastIndex+2.
			// cWInv records whether the child's p+1 is the parent's lastIndex+1 (false) or
			// lastIndex+2 (true), compared on the original indices in m_geomSave.
			boolean cWInv = true;
			if (m_geomSave.getElement(currElem).m_data[(m_linTreeParent[currElem] + 1)
			% currElemSize] == m_geomSave.getElement(lastElem).m_data[(lastIndex + 1)
			% currElemSize2]) {
				cWInv=false;
				
				// initVec is the placed 2D hinge direction from the parent's copy of the child's
				// vertex p+1 to its copy of p+2, and diffVec is initVec turned 90 degrees in the
				// plane.
				initVec.sub(vertices[elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2]], vertices[elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2]]);
				initVec.normalize();
				diffVec.m_data[0] = -initVec.m_data[1];
				diffVec.m_data[1] = initVec.m_data[0];
				diffVec.m_data[2] = 0;
				// diffNeg points from the hinge start to the parent's opposite vertex; if diffVec
				// leans that way it is flipped, so the child unfolds on the far side of the hinge
				// instead of covering its parent.
				diffNeg.sub(vertices[elements[lastElem].m_data[lastIndex]],
						vertices[elements[lastElem].m_data[(lastIndex + 1)
						                                                   % currElemSize2]]);
				if (PdVector.dot(diffVec, diffNeg) > 0)
					diffVec.multScalar(-1);

				// Placed position of the parent vertex that matches the child's vertex p+1.
				startPoint[0] = vertices[elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2]].m_data[0];
				startPoint[1] = vertices[elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2]].m_data[1];
			} else {
				
				// Same construction with the parent's edge traversed the other way, so initVec
				// again runs from the vertex matching p+1 to the one matching p+2.
				initVec.sub(vertices[elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2]], vertices[elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2]]);
				initVec.normalize();
				diffVec.m_data[0] = -initVec.m_data[1];
				diffVec.m_data[1] = initVec.m_data[0];
				diffVec.m_data[2] = 0;
				diffNeg.sub(vertices[elements[lastElem].m_data[lastIndex]],
						vertices[elements[lastElem].m_data[(lastIndex + 2)
						                                                   % currElemSize2]]);
				if (PdVector.dot(diffVec, diffNeg) > 0)
					diffVec.multScalar(-1);

				startPoint[0] = vertices[elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2]].m_data[0];
				startPoint[1] = vertices[elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2]].m_data[1];
			}
			// Now the diffVec as defined for rotation automat.
			if (solVec.length != currElemSize) {
				solVec = new double[currElemSize][2];
			}
			// Maps local coordinates into the plane as startPoint + coords[0]*initVec +
			// coords[1]*diffVec. In the triangle example, p+2 lands at startPoint + 2*initVec and
			// p lands at startPoint + a*initVec + diffVec.
			for (int atCount = 0; atCount < currElemSize; atCount++) {
				solVec[atCount][0] = startPoint[0]
						+ coords[0].m_data[atCount]
								* initVec.m_data[0]
										+ coords[1].m_data[atCount]
												* diffVec.m_data[0];
				solVec[atCount][1] = startPoint[1]
						+ coords[0].m_data[atCount]
								* initVec.m_data[1]
										+ coords[1].m_data[atCount]
												* diffVec.m_data[1];
			}

			// find bounding of element
			boundingBox[0] = solVec[0][0];
			boundingBox[1] = solVec[0][0];
			boundingBox[2] = solVec[0][1];
			boundingBox[3] = solVec[0][1];
			// The box lets the loop below skip solution edges that cannot meet the element.
			for (int atCount = 1; atCount < currElemSize; atCount++) {
				boundingBox[0] = Math.min(boundingBox[0],
						solVec[atCount][0]);
				boundingBox[1] = Math.max(boundingBox[1],
						solVec[atCount][0]);
				boundingBox[2] = Math.min(boundingBox[2],
						solVec[atCount][1]);
				boundingBox[3] = Math.max(boundingBox[3],
						solVec[atCount][1]);
			}

			// now it is possible to check all bounding boxes
			// so we will not add bounding box of incident vertices

			// Run
			solEdgeStart = (m_linTreeParent[currElem] + 1) % currElemSize;
			solEdgeEnd = (m_linTreeParent[currElem] + 2) % currElemSize;
			overl = false;
			lastElem = m_geomSave.getNeighbour(currElem)
					.m_data[m_linTreeParent[currElem]];
			lastIndex = m_geomSave.getOppVertexLocInd(currElem,
					m_linTreeParent[currElem]);
			// Tests every recorded edge of the current patch whose box meets the element's box,
			// and stops at the first overlap.
			for (int atCount = 0;
			atCount < solEdgesCount && overl == false;
			atCount++) {
				// BeforeBound
				if (solEdges[atCount][0] > boundingBox[1])
					continue;
				// AfterBound
				if (solEdges[atCount][1] < boundingBox[0])
					continue;
				// AboveBound
				if (solEdges[atCount][2] > boundingBox[3])
					continue;
				// LowerBound
				if (solEdges[atCount][3] < boundingBox[2])
					continue;
				// Check if it is a sharedge
				if (solEdgesSrc[atCount][0] == lastElem
						&& solEdgesSrc[atCount][1] == lastIndex) {
					// The parent's entry for the hinge always touches the new element, so it is
					// left out of the test and its position is kept for reuse when the element's
					// edges are recorded.
					sharedSolEdgePos = atCount;
					// Should not perform an intersecton test here
					continue;
				}
				// Intersection Test
				double ax, ay, bx, by, cx, cy, dx, dy, r, s;
				// Normalized:
				if (solInv[atCount]) {
					// Rebuilds the existing segment as c + s*d from its box and flag; d always has
					// dx >= 0.
					cx = solEdges[atCount][0];
					cy = solEdges[atCount][2];
					dx = solEdges[atCount][1] - cx;
					dy = solEdges[atCount][3] - cy;
				} else {
					cx = solEdges[atCount][0];
					cy = solEdges[atCount][3];
					dx = solEdges[atCount][1] - cx;
					dy = solEdges[atCount][2] - cy;
				}
				// New edges start at vertex p+2 and go round to vertex p+1, which covers every
				// edge of the element except the hinge; each is written as a + r*b.
				for (int btCount = (m_linTreeParent[currElem] + 2)
				% currElemSize;
				btCount != (m_linTreeParent[currElem] + 1)
				% currElemSize;
				btCount = (btCount + 1) % currElemSize) {
					ax = solVec[btCount][0];
					ay = solVec[btCount][1];
					// by*dx - bx*dy is the cross product of the two directions; near zero means
					// parallel or collinear edges, which this test never counts as crossing.
					bx = solVec[(btCount + 1) % currElemSize][0]
							- ax;
							by = solVec[(btCount + 1) % currElemSize][1]
									- ay;
									// Nenner !!!
									if (Math.abs(by * dx - bx * dy) <= epsilon)
										continue;
									// r is the crossing parameter on the new edge and s the one on
									// the existing edge; values outside [0, 1] by more than
									// epsilon mean the segments miss each other.
									r = ((ax - cx) * dy - (ay - cy) * dx)
											/ (by * dx - bx * dy);
									if (r <= -epsilon || r >= 1 + epsilon)
										continue;
									s = ((ay - cy) * bx - (ax - cx) * by)
											/ (bx * dy - by * dx);
									if (s <= -epsilon || s >= 1 + epsilon)
										continue;
									// Intersection Possibility
									// Special cases
									if (r > epsilon && r < 1 - epsilon
											&& s > epsilon && s < 1 - epsilon) {
										// Intersection
										overl = true;
										// When noOverlaps is set, a detected crossing is cleared
										// again and only the inner loop stops, so the element is
										// accepted.
										if (noOverlaps)
											overl = false;
										break;
									}
									// Both parameters at endpoints means the edges only touch at a
									// corner, which is allowed.
									if (((r < epsilon) || (r > 1 - epsilon))
											&& ((s < epsilon) || (s > 1 - epsilon)))
										continue;
									// Contact at the new edge's start: the element overlaps if the
									// edge's other end a+b lies left of the existing edge, i.e. d
									// × (a − c) > 0.
									if (r < epsilon) {
										ax += bx;
										ay += by;
										if ((dx * (ay - cy) - dy * (ax - cx)) > 0) {
											overl = true;
											if (noOverlaps)
												overl = false;
											break;
										}
									} else if (r > 1 - epsilon) {
										// Contact at the new edge's end: the same side test is
										// applied to its start a.
										if ((dx * (ay - cy) - dy * (ax - cx)) > 0) {
											overl = true;
											if (noOverlaps)
												overl = false;
											break;
										}
									} else if (s < epsilon) {
										// The existing edge's start lies on the new edge: overlap
										// if its end c+d lies left of the new edge.
										if ((bx * (cy + dy - ay) - by * (cx + dx - ax)) > 0) {
											overl = true;
											if (noOverlaps)
												overl = false;
											break;
										}
									} else if (s > 1 - epsilon) {
										// The existing edge's end lies on the new edge: the same
										// test is applied to its start c.
										if ((bx * (cy - ay) - by * (cx - ax)) > 0) {
											overl = true;
											if (noOverlaps)
												overl = false;
											break;
										}
									}
				}
			}

			// if there is a intersection
			if (overl) {
				// Rejected: requeued with key +infinity, above every finite key including
				// Double.MAX_VALUE, and with its parent cleared, so it comes out later as the root
				// of a new patch.
				queue.enqueue(currElem, Double.POSITIVE_INFINITY);
				m_linTreeParent[currElem] = -1;
				currElem = 0; // Continue
				continue;
			}
			
			// In mode 2, a child whose own cost for the hinge slot is infinite (an unselected
			// corner) is rejected in the same way.
			if (m_weight == 2
					&& m_linTreeParent[currElem] != -1
					&& cost[currElem][m_linTreeParent[currElem]] == Double.POSITIVE_INFINITY) {
				
				queue.enqueue(currElem, Double.POSITIVE_INFINITY);
				m_linTreeParent[currElem] = -1;
				continue; // Continue
			}			
			// Now the points are valid points for the solution
			// Transform points and add solution :

			// Search for cwIndex
			if (cWInv) {
				// Glues along the hinge: the child's hinge corners are pointed at the parent's
				// vertex indices in matching order, so the two share those vertices. The child's
				// former hinge vertices become unused and are dropped by removeUnusedVertices at
				// the end.
				elements[currElem].m_data[(m_linTreeParent[currElem] + 1) % currElemSize] = elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2];
				elements[currElem].m_data[(m_linTreeParent[currElem] + 2) % currElemSize] = elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2];
			} else {
				elements[currElem].m_data[(m_linTreeParent[currElem] + 1) % currElemSize] = elements[lastElem].m_data[(lastIndex + 1)
				% currElemSize2];
				elements[currElem].m_data[(m_linTreeParent[currElem] + 2) % currElemSize] = elements[lastElem].m_data[(lastIndex + 2)
				% currElemSize2];
			}

			// Writes the 2D positions into the vertices, including the shared hinge vertices,
			// which receive the child's computed copies of positions the parent already had.
			for (int i = 0; i < currElemSize; i++) {
				vertices[elements[currElem].m_data[i]].m_data[0] = solVec[i][0];
				vertices[elements[currElem].m_data[i]].m_data[1] = solVec[i][1];
				vertices[elements[currElem].m_data[i]].m_data[2] = 0;
			}

			// This elem have valid points -> Put to solution-heap
			m_linTree[linTreePos] = currElem;
			linTreePos++;

			// add solEdges
			// Create BoundingBoxes
			int bbCount;
			// Records the element's edges 0→1 through (n-2)→(n-1) as new solution edges, in the
			// same box-and-flag form and slot numbering as for a root.
			for (bbCount = 0; bbCount < currElemSize - 1; bbCount++) {
				solEdgesSrc[solEdgesCount][0] = currElem;
				solEdgesSrc[solEdgesCount][1] = (bbCount - 1 + currElemSize)
				% currElemSize;
				if (solVec[bbCount][0] < solVec[bbCount + 1][0]) {
					solEdges[solEdgesCount][0] = solVec[bbCount][0];
					solEdges[solEdgesCount][1] = solVec[bbCount + 1][0];
					if (solVec[bbCount][1] < solVec[bbCount + 1][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[solEdgesCount][2] = solVec[bbCount][1];
						solEdges[solEdgesCount][3] = solVec[bbCount + 1][1];
						solInv[solEdgesCount] = true;
					} else {
						solEdges[solEdgesCount][2] = solVec[bbCount + 1][1];
						solEdges[solEdgesCount][3] = solVec[bbCount][1];
						solInv[solEdgesCount] = false;
					}
				} else {
					solEdges[solEdgesCount][0] = solVec[bbCount + 1][0];
					solEdges[solEdgesCount][1] = solVec[bbCount][0];
					if (solVec[bbCount][1] < solVec[bbCount + 1][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[solEdgesCount][2] = solVec[bbCount][1];
						solEdges[solEdgesCount][3] = solVec[bbCount + 1][1];
						solInv[solEdgesCount] = false;
					} else {
						solEdges[solEdgesCount][2] = solVec[bbCount + 1][1];
						solEdges[solEdgesCount][3] = solVec[bbCount][1];
						solInv[solEdgesCount] = true;
					}
				}
				solEdgesCount++;
			}

			// SharedSolEdge Singification
			if (sharedSolEdgePos >= 0) {
				solEdgesSrc[sharedSolEdgePos][0] = currElem;
				solEdgesSrc[sharedSolEdgePos][1] = currElemSize - 2;
				if (solVec[currElemSize - 1][0] < solVec[0][0]) {
					solEdges[sharedSolEdgePos][0] = solVec[currElemSize - 1][0];
					solEdges[sharedSolEdgePos][1] = solVec[0][0];
					if (solVec[currElemSize - 1][1] < solVec[0][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[sharedSolEdgePos][2] = solVec[currElemSize - 1][1];
						solEdges[sharedSolEdgePos][3] = solVec[0][1];
						solInv[sharedSolEdgePos] = true;
					} else {
						solEdges[sharedSolEdgePos][2] = solVec[0][1];
						solEdges[sharedSolEdgePos][3] = solVec[currElemSize - 1][1];
						solInv[sharedSolEdgePos] = false;
					}
				} else {
					solEdges[sharedSolEdgePos][0] = solVec[0][0];
					solEdges[sharedSolEdgePos][1] = solVec[currElemSize - 1][0];
					if (solVec[bbCount][1] < solVec[0][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[sharedSolEdgePos][2] = solVec[currElemSize - 1][1];
						solEdges[sharedSolEdgePos][3] = solVec[0][1];
						solInv[sharedSolEdgePos] = false;
					} else {
						solEdges[sharedSolEdgePos][2] = solVec[0][1];
						solEdges[sharedSolEdgePos][3] = solVec[currElemSize - 1][1];
						solInv[sharedSolEdgePos] = true;
					}
				}
				// Reset so the next element cannot reuse this position.
				sharedSolEdgePos=-1;
			} else {

				// No hinge entry was found, so the closing edge is appended.
				solEdgesSrc[solEdgesCount][0] = currElem;
				solEdgesSrc[solEdgesCount][1] = currElemSize - 2;
				if (solVec[currElemSize - 1][0] < solVec[0][0]) {
					solEdges[solEdgesCount][0] = solVec[currElemSize - 1][0];
					solEdges[solEdgesCount][1] = solVec[0][0];
					if (solVec[currElemSize - 1][1] < solVec[0][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[solEdgesCount][2] = solVec[currElemSize - 1][1];
						solEdges[solEdgesCount][3] = solVec[0][1];
						solInv[solEdgesCount] = true;
					} else {
						solEdges[solEdgesCount][2] = solVec[0][1];
						solEdges[solEdgesCount][3] = solVec[currElemSize - 1][1];
						solInv[solEdgesCount] = false;
					}
				} else {
					solEdges[solEdgesCount][0] = solVec[0][0];
					solEdges[solEdgesCount][1] = solVec[currElemSize - 1][0];
					if (solVec[bbCount][1] < solVec[0][1]) {
						// vertex ----> vertex+1 entspricht der
						// Right-Hand-Rule
						solEdges[solEdgesCount][2] = solVec[currElemSize - 1][1];
						solEdges[solEdgesCount][3] = solVec[0][1];
						solInv[solEdgesCount] = false;
					} else {
						solEdges[solEdgesCount][2] = solVec[0][1];
						solEdges[solEdgesCount][3] = solVec[currElemSize - 1][1];
						solInv[solEdgesCount] = true;
					}
				}
				solEdgesCount++;
				}
				
				}

				// Create Heap
				// put Elements with neighbours into the queue
				for (int atCount = 0; atCount < currElemSize;atCount++){
					// Offers each neighbour still in the queue; -1 marks a boundary slot. A
					// neighbour takes this element as parent only if the crossing cost beats its
					// current key, so a later, cheaper offer can replace an earlier parent.
					int aPos = neighbour[currElem].m_data[atCount];
					if (aPos==-1)
						continue;
						//look for aPos on Queue
					if(queue.isElement(aPos)){
						if(cost[currElem][atCount]<queue.getKey(aPos)){
								//Search for parent
							for (int btCount=0;btCount<neighbour[aPos].getSize() ;btCount++)
								if (neighbour[aPos].m_data[btCount]==currElem){
									// The parent link is stored as the slot in the neighbour's own
									// list, since later steps index that neighbour's neighbour
									// list and cost row with it.
									m_linTreeParent[aPos]=btCount;
									break;
								}
								//Add parent only to eligible, not to not eligible
							queue.decreaseKey(aPos,cost[currElem][atCount]);
						}
					}
				}
			}

		// Now the Patches are nicely placed to the plane
		m_geom.removeUnusedVertices();
		// The vertex array is fetched again after removeUnusedVertices, so no stale array is held.
		vertices = ((PgPointSet) m_geom).getVertices();
		arrangeParts();
		m_isUnfold = true;
		// Connectivity and normals are rebuilt because the glued elements now share different
		// vertices than before.
		m_geom.makeNeighbour();
		m_geom.makeElementNormals();
		m_geom.makeVertexNormals();
		PdVector[] bounds = ((PgPointSet) m_geom).getBounds();
		// Diagonal of the bounding box of the unfolded mesh.
		m_diamBB[1] = PdVector.dist(bounds[0], bounds[1]);
	}


	/*
	 * Unfolds a triangulated element set into planar parts and animates the flattening. The spanning
	 * forest of elements is kept in two parallel arrays: m_linTreeParent holds for each element the
	 * local edge index leading to its parent, or -1 for a root, and m_linTree lists the elements part
	 * by part with each root before its descendants, as the two rebuild methods produce. An animation
	 * drives setTime, which calls timestep to flatten by a time-derived ratio, show the splices and
	 * fit the camera; m_bAnimIsRunning is shared with stopAnimation so a caller can wait for a step to
	 * end. improveUnfolding pauses the animation, repeatedly resorts the tree to reduce the number of
	 * parts, then resets the tree and flattens again, while arrangeParts lays the flattened parts side
	 * by side on a grid.
	 */
    
	//////////////////////////////////////////////////////////////////
	// protected methods

    /**
     * Arranges parts in 2D plane next to each other.
     */
	private void arrangeParts() {
		// Works on the current x and y of the vertices, so the parts are expected to lie in the
		// plane; it reads m_linTree and m_linTreeParent and overwrites the vertices, m_numOfParts,
		// m_vertOfPolygons, m_BBoxdata and m_translatePolygons.
		int numElements = m_geom.getNumElements();
        PiVector[] elements= m_geom.getElements();
        PdVector[] vertices=  ((PgPointSet) m_geom).getVertices();
        // This local variable shadows the field with the PgPointSet type; only its centre of
        // gravity is read below.
        PgPointSet m_geomSave= this.m_geomSave;
		int i, j, k;
        double maxX, minX, maxY, minY;
        double maxOfX=0, maxOfY=0, log2= Math.log(2.0);
        double sumOfSubElements;
        double sumOfLevelparts;
        int aLevel, maxOfLevels=0, p;

        // m_numOfParts holds later number of polygons
		m_numOfParts=0;
		// Every root of the element tree (parent link -1) starts one part, so counting the roots
		// gives the number of parts.
		for (i=0 ; i<numElements; i++) {
			if (m_linTreeParent[i]==-1) {
				m_numOfParts++;
			}
		}

        // allocate the vertex list of each part
        k=0;
        p=0;
        m_vertOfPolygons=new int[m_numOfParts][];
        // Walks m_linTree backwards and relies on each root being listed before the elements of
        // its part: non-root elements are tallied until their root is reached, which closes the
        // part. A child shares an edge, and so two vertices, with its parent and adds only size-2
        // new ones. For example, one root triangle with two children holds 3+1+1 = 5 vertices.
        // Parts are numbered in reverse order of their roots.
        for (i=numElements-1 ; i>=0; i--) {
			if (m_linTreeParent[m_linTree[i]]==-1) {
			    k=k+elements[m_linTree[i]].getSize();
                m_vertOfPolygons[p]=new int[k];
                p++;
                k=0;
			}
            else {
                k=k+elements[m_linTree[i]].getSize()-2;
            }
		}

        // collect the vertices of each part
        k=0;
        p=0;
		// Uses the same backward walk as the count, so part index k and slot p line up with the
		// arrays just allocated.
		for (i=numElements-1 ; i>=0; i--) {
			if (m_linTreeParent[m_linTree[i]]==-1) {
                for (j=0; j<elements[m_linTree[i]].getSize(); j++) {
                    m_vertOfPolygons[k][p]=elements[m_linTree[i]].getEntry(j);
                    p++;
                }
                k++;
                p=0;
			}
            else {
                sumOfSubElements=elements[m_linTree[i]].getSize();
                for (j=0; j<sumOfSubElements-2; j++) {
                    // For a triangle (size 3) j takes only the value 0, so the entry read is
                    // (parent+3)%3, the vertex whose local index equals the parent link.
                    m_vertOfPolygons[k][p]=elements[m_linTree[i]].getEntry(
                        (m_linTreeParent[m_linTree[i]]-j+(int)sumOfSubElements)
                        %(int)sumOfSubElements);
                    p++;
                }
            }
		}
		
        // compute bounding boxes
        double[][] m_deltaXY=new double[m_numOfParts][2];
        // For each part, index 0 holds minX, index 1 minY and index 3 maxY. Index 2 is not written
        // here, so it stays zero. m_deltaXY keeps the width and height, and maxOfX and maxOfY keep
        // the largest of each.
        m_BBoxdata=new double[m_numOfParts][4];
		for (i=0 ; i<m_numOfParts; i++) {
            // initialize BB
            minX=vertices[m_vertOfPolygons[i][0]].m_data[0];
            maxX=minX;
            minY=vertices[m_vertOfPolygons[i][0]].m_data[1];
            maxY=minY;
            m_BBoxdata[i][0]= minX;
            m_BBoxdata[i][3]= maxY;
            m_BBoxdata[i][1]= minY;
            // check if max or min
            for (j=1; j< m_vertOfPolygons[i].length; j++) {
                if (vertices[m_vertOfPolygons[i][j]].m_data[0]>maxX){
                    maxX=vertices[m_vertOfPolygons[i][j]].m_data[0];
                }
                else if (vertices[m_vertOfPolygons[i][j]].m_data[0]<minX){
                    minX=vertices[m_vertOfPolygons[i][j]].m_data[0];
                    m_BBoxdata[i][0]= minX;
                }
                if (vertices[m_vertOfPolygons[i][j]].m_data[1]>maxY){
                    maxY=vertices[m_vertOfPolygons[i][j]].m_data[1];
                    m_BBoxdata[i][3]= maxY;
                }
                else if (vertices[m_vertOfPolygons[i][j]].m_data[1]<minY){
                    minY=vertices[m_vertOfPolygons[i][j]].m_data[1];
                    m_BBoxdata[i][1]= minY;
                }
            }
            m_deltaXY[i][0]=maxX-minX;
            m_deltaXY[i][1]=maxY-minY;
            if (m_deltaXY[i][0]>maxOfX){
                maxOfX=m_deltaXY[i][0];
            }
            if (m_deltaXY[i][1]>maxOfY){
                maxOfY=m_deltaXY[i][1];
            }
		}

        // stretch the axes, if relation y:x is great (e.g. >2:1)
        if (maxOfX>maxOfY){
            if (maxOfX>2*maxOfY){
                maxOfY=Math.pow(2.0, (Math.floor(Math.log(maxOfX/maxOfY)/log2)))*maxOfY;
            }
        }
        else {
            if (maxOfY>2*maxOfX){
                maxOfX=Math.pow(2.0, (Math.floor(Math.log(maxOfY/maxOfX)/log2)))*maxOfX;
            }
        }

        // relative sizes of m_delta (log_2)
        // aLevel indicates the level of division by 2: 0=->same size, 1=->half, 2=->fourth of bounding box
        int[] minLevelArray=new int[m_numOfParts];
        // Level 2a means the part fits into the reference box halved a times on both axes; level
        // 2a+1 means its width also fits into one further half. With maxOfX=maxOfY=8, a part 1
        // wide and 3 high gives a=floor(min(3,1.41))=1, and 1*4<8 gives level 3. A part 3 wide and
        // 1 high also gives a=1, but 3*4>=8, so it gets level 2.
        for (i=0 ; i<m_numOfParts; i++) {
            aLevel = (int)Math.floor(Math.min((Math.log(maxOfX/m_deltaXY[i][0])/log2),
                (Math.log(maxOfY/m_deltaXY[i][1])/log2)));
            if (m_deltaXY[i][0]*Math.pow(2.0, ((double)aLevel+1))<maxOfX) {
                minLevelArray[i] = aLevel*2+1;
            }
            else {
                minLevelArray[i] = aLevel*2;
            }
            if (minLevelArray[i]>maxOfLevels) {
                maxOfLevels= minLevelArray[i];
            }
        }
        // Buckets part indices by level so that the larger parts, with lower levels, are placed
        // first.
        PiVector[] levelParts=new PiVector[maxOfLevels+1];
        for (i=0; i<maxOfLevels+1; i++){
            levelParts[i]=new PiVector(0);
        }
        // each part is added to PiVector of corresponding level
        for (i=0 ; i<m_numOfParts; i++) {
            levelParts[minLevelArray[i]].addEntry(i);
        }

        // number of grid cells along each axis needed to place all parts,
        // a part of level i occupies 2^-i of a full sized cell
        sumOfLevelparts=0;
        // A part of level i covers 2^-i of a full cell, so the sum is the total area in full
        // cells, and k, the ceiling of its square root, is the side of a square of full cells. For
        // example, three level-0 parts and two level-1 parts give 3+1=4 and k=2.
        for (i=0 ; i<maxOfLevels+1; i++) {
            sumOfLevelparts+=levelParts[i].getSize()/Math.pow(2.0, (double)i);
        }
        k=(int)Math.ceil(Math.sqrt((int)Math.ceil(sumOfLevelparts)));

		// initialize m_translatePolygons
		m_translatePolygons=new double[m_numOfParts][2];

        // place the parts on a grid of cells of the smallest level;
        // limitsAlongXArray holds the first free column of each row
        int counterAlongX=0, counterAlongY=0;
        // The grid uses cells of the finest level, with 2^ceil(L/2) columns and 2^floor(L/2) rows
        // per full cell, where L is maxOfLevels. The array length, k full cells' worth of columns,
        // serves as both the row width limit and the number of rows.
        int[] limitsAlongXArray=new int[(int)((double)k*(Math.pow(2.0, Math.ceil((double)maxOfLevels/2))))];
        PdVector centerOfGravityOfOriginal=m_geomSave.getCenterOfGravity();
        // size of a grid cell
        double xStretch=maxOfX/(Math.pow(2.0, Math.ceil((double)maxOfLevels/2)));
        double yStretch=maxOfY/(Math.pow(2.0, Math.floor((double)maxOfLevels/2)));
        // stretchFactor to set space between parts
        double stretchFactorForFit=1.05;
        // The cell pitch includes a 5% gap between neighbouring parts.
        double sizeX=xStretch*stretchFactorForFit;
        double sizeY=yStretch*stretchFactorForFit;
        // Fills rows left to right. A part of level i spans 2^(ceil(L/2)-ceil(i/2)) columns and
        // 2^(floor(L/2)-floor(i/2)) rows, and every row it covers has its first free column raised
        // to the new cursor. Once the cursor passes the row width, it moves down a row and resumes
        // at that row's limit; k is reused as the row counter. With L=0, k=2 and four parts, the
        // cells are (0,0) and (1,0), then the cursor reaches 2 and moves to row 1, giving (0,1)
        // and (1,1).
        for (i=0 ; i<maxOfLevels+1; i++) {
            for (j=0;j<levelParts[i].getSize();j++) {
                m_translatePolygons[levelParts[i].m_data[j]][0]=counterAlongX*sizeX;
                m_translatePolygons[levelParts[i].m_data[j]][1]=counterAlongY*sizeY;
                counterAlongX+=(int)Math.pow(2.0, (Math.ceil((double)maxOfLevels/2)-Math.ceil((double)i/2)));
                int sumXLine=counterAlongY+(int)Math.pow(2.0, (Math.floor((double)maxOfLevels/2)-Math.floor((double)i/2)));
                for (k=counterAlongY; k<sumXLine;k++) {
                    limitsAlongXArray[k]=counterAlongX;
                }
                while (counterAlongX>=limitsAlongXArray.length && counterAlongY<limitsAlongXArray.length-1) {
                    counterAlongY++;
                    counterAlongX=limitsAlongXArray[counterAlongY];
                }
            }
        }

        // shift parts into new position
        for (i=0; i<m_vertOfPolygons.length; i++) {
            for (j=0; j<m_vertOfPolygons[i].length; j++) {
                if (m_BBoxdata[i][2]==0){
                    vertices[m_vertOfPolygons[i][j]].m_data[0]+=
                        m_translatePolygons[i][0]-m_BBoxdata[i][0];
                    vertices[m_vertOfPolygons[i][j]].m_data[1]+=
                        (m_translatePolygons[i][1]-m_BBoxdata[i][1]);
                }
                else {
                    sumOfSubElements=vertices[m_vertOfPolygons[i][j]].m_data[0];
                    vertices[m_vertOfPolygons[i][j]].m_data[0]+=
                        -vertices[m_vertOfPolygons[i][j]].m_data[1]-
                        vertices[m_vertOfPolygons[i][j]].m_data[0]+
                        (m_translatePolygons[i][0]+m_BBoxdata[i][3]);
                    vertices[m_vertOfPolygons[i][j]].m_data[1]+=
                        (sumOfSubElements-
                        vertices[m_vertOfPolygons[i][j]].m_data[1])+
                        (m_translatePolygons[i][1]-m_BBoxdata[i][0]);
                }
            }
        }
        // update m_translatePolygons
        // find difference between cog of original and move
        PdVector centerOfGravityOfMoved=((PgPointSet) m_geom).getCenterOfGravity();
        int numOfCoordinatesToMove= centerOfGravityOfOriginal.m_data.length;
        double[] translate=new double[numOfCoordinatesToMove];
        for (i=0; i<2; i++){
            translate[i]=
                centerOfGravityOfOriginal.m_data[i]-centerOfGravityOfMoved.m_data[i];
        }
        // translate the m_translatePolygons
        for (i=0 ; i<maxOfLevels+1; i++) {
            for (j=0;j<levelParts[i].getSize();j++) {
                m_translatePolygons[levelParts[i].m_data[j]][0]+=translate[0];
                m_translatePolygons[levelParts[i].m_data[j]][1]+=translate[1];
            }
        }

        // translate the array containing the positions
        for (i=0; i<m_vertOfPolygons.length; i++) {
            for (j=0; j<m_vertOfPolygons[i].length; j++) {
                vertices[m_vertOfPolygons[i][j]].m_data[0]+=translate[0];
                vertices[m_vertOfPolygons[i][j]].m_data[1]+=translate[1];
            }
        }
        
        // Lifts every vertex of the geometry, not only those in parts, by the z of the saved
        // centre of gravity; this needs vertices with at least three coordinates.
        int numOfGeometryVertices=((PgPointSet) m_geom).getNumVertices();
        for (i=0; i<numOfGeometryVertices; i++){
            vertices[i].m_data[2]+=centerOfGravityOfOriginal.m_data[2];
        }
	}
	
	/** Clear memory from splices from previous use of unfolding. */
	protected void removeSplice(){
		// clear old splices
        if (m_splice == null) return;
        // Detaches the splice geometry from every display that lists it and repaints each of those
        // displays.
        Enumeration      enums = ((PgGeometry)m_splice).getDisplayList().elements();
        while (enums.hasMoreElements()) {
            PvDisplayIf pdi = (PvDisplayIf)enums.nextElement();
            pdi.removeGeometry(m_splice);
            pdi.update(pdi);
        }
        // remove the stored pointset
        if (((PsObject)m_splice).hasUpdateListener(this))
        	((PsObject)m_splice).removeUpdateListener(this);
		m_splice= null;
	}

	/** Stop currently running animation. */
	protected void stopAnimation() {
		// After stop(), waits in 100 ms steps for setTime to clear m_bAnimIsRunning, so that no
		// time step is still changing the geometry when this returns. It gives up with a warning
		// after 10 s, and does nothing when no animation is running.
		if (m_anim != null && m_anim.isRunning()) {
	        int sleepInt = 100;
    	    int sleepTime = 0;
    	    m_anim.stop();
    	    while (m_bAnimIsRunning && sleepTime<10000) {
				try {
				    Thread.sleep(sleepInt);
				}
				catch (Exception e) {}
				sleepTime+= sleepInt;
    	    }
    	    if (sleepTime==10000)
    	    	PsDebug.warning("animation has not been stopped properly.");
		}
	}

	/** Get the animation for timeSteps. */
	public PsAnimation getAnimation() {
		return m_anim;
	}

	/** Returns true if unfold has an animation. */
	public boolean hasAnimation() {
		return m_anim != null;
	}

	/** Set the animation. */
	public void setAnimation(PsAnimation anim) {
		m_anim = anim;
	}

	/**
	 * Call back method for the animation.
	 * Called for each time step.
	 */
	public boolean setTime(PsTimeEvent event) {
		// While improveUnfolding runs, time steps are ignored but still reported as handled, so
		// the animation does not touch the geometry being optimized.
		if (m_isImproving){
		    return true;
		}
        // The flag brackets the step so that stopAnimation can wait for it to finish.
        m_bAnimIsRunning = true;
        timestep(event.getTime());

        m_bAnimIsRunning=false;
		return true;
	}

	/**
	 * Called for a given time step.
	 * Flattens the surface for the given time, shows the splices and fits the display.
	 */
	protected void timestep(double t) {
        // Maps the animation time linearly to a flattening ratio in [0,1]; for example, min 0, max
        // 10 and t=2.5 give 0.25.
        flatten((t - m_anim.getMinTime()) / (m_anim.getMaxTime() - m_anim.getMinTime()));
        showSplices();
    	if (m_bAutoFit && m_display != null) {
    		PvCameraIf cam= m_display.getCamera();
    		if (cam instanceof PvCamera) {
    			PvCamera pvcam= (PvCamera)cam;
		    	// The same ratio blends the zoom between the start and end diameters, here
		    	// 0.75*m_diamBB[0]+0.25*m_diamBB[1]; cameras that are not a PvCamera only fit the
		    	// display.
		    	double ratio=((t-m_anim.getMinTime())/(m_anim.getMaxTime()-m_anim.getMinTime()));
		    	pvcam.fit((1-ratio)*m_diamBB[0]+ratio*m_diamBB[1]);
    		} else {
    			m_display.fit();
    		}
    	}
        update(this); // update of scene (repaint)
	}

	/**
	 * Optimize mesh to enhance the unfolding.
	 * @return true if unfolding has been improved.
	 */
	public boolean improveUnfolding() {
		// When updates are shown while improving, the animation is halted first and the surface is
		// fully flattened with no fixed element, and m_fixedElement is restored afterwards.
		if (m_anim.isRunning() && m_bUpdateWhileImprove)
			stopAnimation();
		if (m_bUpdateWhileImprove) {
	    	int index =this.m_fixedElement;
	        this.m_fixedElement=-1;
			flatten(1);
			this.m_fixedElement=index;
		}
		m_isImproving = true;
		// assureElemTreeTable returns the current number of parts. The count taken here decides
		// the final result, and with one part or none the method does nothing and returns false.
		int numOfPartsAtBeginning= assureElemTreeTable();
		
		int numOfPartsTmp= numOfPartsAtBeginning;
		boolean bIsNewArrangement;
		int count, localCount=0;
		// go on only if more than 1 part
		if (numOfPartsAtBeginning<= 1) {
			m_isImproving = false;
			return false;
		}
		// 1) shallow improvement
		// ---------------------------------------
		bIsNewArrangement=false;
		// In the shallow pass, resort(false) is retried up to ten times until it returns true, and
		// the parts are recounted after every try; a stop request ends the pass.
		for (count=0; !bIsNewArrangement && count<10; count++) {
			bIsNewArrangement=resort(false);
			numOfPartsTmp= assureElemTreeTable();
			if (m_bStopImproving)
				break;
		}
		
		// 2) deep improvement, repeated until ten rounds did not reduce the number of parts
		// ---------------------------------------
		if (!m_bquickImprove) {
			improveLoop:
			while (localCount<10 && numOfPartsTmp>1) {
				int numOfPartsBefore= numOfPartsTmp;
				// 2.1) make improvement on parts
				bIsNewArrangement=false;
				for (count=0; !bIsNewArrangement && count<10; count++) {
					// Within each round, resort(true) and then resort(false) are each retried up
					// to ten times until they return true.
					bIsNewArrangement=resort(true);
					numOfPartsTmp= assureElemTreeTable();
					if (m_bStopImproving)
						break improveLoop;
				}

				// 2.2) make improvement on poly-polys
				bIsNewArrangement=false;
				for (count=0; !bIsNewArrangement && count<10; count++) {
					bIsNewArrangement=resort(false);
					numOfPartsTmp= assureElemTreeTable();
					if (m_bStopImproving)
						break improveLoop;
				}

				if (numOfPartsBefore<=numOfPartsTmp) {
					localCount++;
					continue;
				}
				// Only a reduction is shown: the new count is stored and the scene repainted, with
				// a 50 ms pause so that the display can follow.
				if (m_numOfParts!=numOfPartsTmp && m_bUpdateWhileImprove) {
					m_numOfParts= numOfPartsTmp;
					// show the new parts
                    update(this);
					try {
						Thread.sleep(50);
					}
					catch (InterruptedException e) {}
				}
			}
		}
		
		// Writes the result back and resets the tree state, so every element becomes a root and
		// both flags are cleared before the final flatten.
		this.setVertexPos();
		// remove vertices which are no longer referenced
		m_geom.removeUnusedVertices();
		// reset the element tree
		int numOfElements=m_geom.getNumElements();
		for(int i=0; i<numOfElements; i++){
			m_linTreeParent[i]=-1;
		}
		m_isFlat=false;
		m_isUnfold=false;
		// keep a copy of the neighbours of the original geometry
		numOfElements=m_geom.getNumElements();
		// Makes an element-by-element copy of the saved geometry's neighbour vectors, which
		// assumes the saved geometry has at least as many elements as the current one. The two
		// PiVector.copy calls use the arrays in swapped roles, so the saved neighbours are put
		// back after the final flatten.
		PiVector oldNeighbors[]= new PiVector[numOfElements];
		PiVector oldNeighbors2[]=this.m_geomSave.getNeighbours();
		PiVector currentNeighbors[]= m_geom.getNeighbours();
		for(int i=0; i<numOfElements; i++){
			int length=oldNeighbors2[i].getSize();
			oldNeighbors[i]= new PiVector(length);
			for(int k=0; k<length; k++){
				oldNeighbors[i].m_data[k]=oldNeighbors2[i].m_data[k];
			}
		}
		PiVector.copy(oldNeighbors2, 0, currentNeighbors, 0, numOfElements);
		// noOverlaps and m_bNoImprove are set only for this one flatten call.
		noOverlaps=true;
		m_bNoImprove=true;
		flatten(1.0);
		m_bNoImprove=false;
		noOverlaps=false;
		// compute the new center element
		this.m_fixedElement= this.computeCenterElement();
		PiVector.copy(oldNeighbors2, 0, oldNeighbors, 0, numOfElements);
		m_isImproving = false;
		rebuildLinTreeBreadthFirst();
		// Returns true only when the number of parts differs from the count at the start.
		if (numOfPartsAtBeginning==numOfPartsTmp)
			return false;
		return true;
	}

	/**
	 * Rebuilds the table of indices for the elements in order to traverse the element tree.
	 * Fills an integer array parallel to the tree by depth first traversal,
	 * walking around each part along the neighbours of its elements.
	 */
	protected void rebuildLinTreeDepthFirst() {	
		// Stores each root, then walks around its part: at each element the edges are tried in
		// cyclic order, starting after the one the walk entered through. The parent link leads
		// back, -1 is skipped, and any other neighbour is entered as a child and appended. Because
		// every non -1 neighbour other than the parent is taken as a child, the neighbour table
		// must hold only tree edges, and m_linTreeParent must give the local edge back to the
		// parent.
		PiVector	  neighbors[]= m_geom.getNeighbours();
        int numOfElements=m_geom.getNumElements();
        int i, j, numOfNeighbors, currentIndex, currentElement, edge, previousIndex;

        // fill the linear tree
        currentIndex=0;
        for (i=0; i<numOfElements; i++){
            // only roots of the tree start a traversal
            if (m_linTreeParent[i]!=-1){
                continue;
            }
            m_linTree[currentIndex]=i;
            currentIndex++;
            
            // search for first neighbour
            numOfNeighbors=neighbors[i].getSize();
            // j becomes the root's first edge that has a neighbour; the walk ends when it comes
            // back to the root at this edge.
            for (j=0; j<numOfNeighbors && neighbors[i].m_data[j]==-1; j++) {}
            if (j==numOfNeighbors) {
                // isolated element
                continue;
            }

            currentElement=neighbors[i].m_data[j];
            numOfNeighbors=neighbors[currentElement].getSize();
            // continue with the edge following the one we came over
            edge= (m_geom.getOppVertexLocInd(i, j)+1)%numOfNeighbors;
            m_linTree[currentIndex]=currentElement;
            currentIndex++;
            // walk around the part until we are back at the first edge of the root
            while (currentElement!=i || edge!=j) {
                // Stepping back through the parent link resumes the parent at the edge after the
                // child, so each child is entered only once.
                if (edge==m_linTreeParent[currentElement]) {
                    // step back to the parent
                    previousIndex=currentElement;
                    currentElement=neighbors[currentElement].m_data[edge];
                    numOfNeighbors=neighbors[currentElement].getSize();
                    edge= (m_geom.getOppVertexLocInd(previousIndex, edge)+1)%numOfNeighbors;
                    continue;
                }
                if (neighbors[currentElement].m_data[edge]==-1) {
                    // border or cut edge, move on
                    edge= (edge+1)%numOfNeighbors;
                    continue;
                }
                // step into the child and store it
                previousIndex=currentElement;
                currentElement=neighbors[currentElement].m_data[edge];
                numOfNeighbors=neighbors[currentElement].getSize();
                edge= (m_geom.getOppVertexLocInd(previousIndex, edge)+1)%numOfNeighbors;
                m_linTree[currentIndex]=currentElement;
                currentIndex++;
            }
        }
	}
	
	/**
	 * Rebuild the element storage in a list differently than already done.
	 * Our rebuilding here works along the breadth.
	 */
	protected void rebuildLinTreeBreadthFirst() {
		int numOfElements;
        int i, j, s, parentIndex;
        
        numOfElements=m_geom.getNumElements();
        boolean[] visitedArray= new boolean[numOfElements];
        
        for (i=0; i<numOfElements; i++) {
            visitedArray[i]=false;
        }
        
        // fill the linear tree
        parentIndex=0;
        i=0;
        s=0;
		PiVector[] elements= m_geom.getNeighbours();
        while (parentIndex<numOfElements){
            j= parentIndex;
            // go up to the root of the part
            while (m_linTreeParent[j]!=-1) {
                j= elements[j].m_data[m_linTreeParent[j]];
            }
            m_linTree[s]=j;
            visitedArray[j]=true;
            s++;
   
            // run over neighbours
            while (i!=s) {
                // fill queue with children
                int len=elements[m_linTree[i]].m_data.length;
                for (j=0; j<len; j++){
                    // There is no visited check when enqueuing: every non -1 neighbour other than
                    // the parent link is taken as a child, which relies on the neighbour table
                    // holding only tree edges.
                    if (elements[m_linTree[i]].m_data[j]!=-1
                        && !(j==m_linTreeParent[m_linTree[i]])
                        ) {
                        m_linTree[s]= elements[m_linTree[i]].m_data[j];
                        visitedArray[elements[m_linTree[i]].m_data[j]]=true;
                        s++;
                    }
                }
                i++;
            }
            // find new element that was not yet visited
            while (parentIndex<numOfElements && visitedArray[parentIndex]) {
                parentIndex++;
            }
        }
	}


	/*
	 * Improves a flat unfolding of a triangle mesh that has been cut into several trees of elements.
	 * Cut edges show as -1 in the neighbour table of m_geom, and m_geomSave still holds the uncut
	 * neighbours. resort looks for a cut edge between two trees and asks doIntersect whether an
	 * element, plus any chain of pieces hanging off it, fits against the other tree under the
	 * transform from computeTrafo; if so it calls moveComponent or moveTree. After every move,
	 * assureElemTreeTable rebuilds the tree order and numbering that resort, and later colorPieces,
	 * read.
	 */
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


	/*
	 * Tests and rearranges pieces of an element set that is unfolded along a spanning tree of its
	 * elements, where each piece is a contiguous range of the linear tree array. getSubComponent walks
	 * neighbour lists clockwise and counterclockwise, guided by the parent slots in m_linTreeParent,
	 * to find the first and last elements of the pieces that meet at a shared edge. doIntersect checks
	 * whether two such ranges overlap in the plane, each optionally moved by an affine 2 x 3 matrix
	 * applied through transform. moveComponent builds the element-to-position inverse of the linear
	 * tree and hands it on together with a transformation. All three read m_geom, m_linTree and
	 * m_linTreeParent, which must be filled and consistent with each other before any of them is
	 * called.
	 */
	
	
	
	/**
	 * Test whether components sub1 and sub2 intersect.
	 * @param root1 start of component 1 in linear tree.
	 * @param last1 index of sub-tree end in linear tree.
	 * @param matrix1 transformation matrix of component 1 or null for no transformation.
	 * @param root2 start of component 2 in linear tree.
	 * @param last2 index of sub-tree end in linear tree.
	 * @param matrix2 transformation matrix of component 2 or null for no transformation.
	 */
	protected boolean doIntersect(int root1, int last1, PdMatrix matrix1, int root2, int last2, PdMatrix matrix2) {
		// Tolerance for the parallel test and for deciding whether a crossing parameter lies at an
		// edge end rather than strictly inside the edge.
		double eps = 1.E-12;
		// A neighbour entry of -1 marks a boundary edge; only edges with such an entry are
		// intersected below.
		PiVector[] neighboured = m_geom.getNeighbours();
		PdVector vertices[] = ((PgPointSet) m_geom).getVertices();
		PiVector[] elements = m_geom.getElements();
		
		// initialize identity matrix if null.
		if (matrix1 == null) {
			// Build the identity affine map so the edge loop can call transform unconditionally; a
			// null matrix2 is instead checked at each use.
			matrix1 = new PdMatrix(2, 3);
			matrix1.m_data[0][0] = 1.;
			matrix1.m_data[1][1] = 1.;
			matrix1.m_data[1][0] = 0.;
			matrix1.m_data[0][1] = 0.;
			matrix1.m_data[1][2] = 0.;
			matrix1.m_data[0][2] = 0.;
		}
		double x0 = 0., y0 = 0., x1 = 0., y1 = 0.;
		// compute bounding box of component 2.
		if (matrix2 == null) {
			// compute max and min co-ordinates of component 2.
			x0 = ((PdVector) (vertices[elements[m_linTree[root2]].m_data[0]])).m_data[0];
			y0 = ((PdVector) (vertices[elements[m_linTree[root2]].m_data[0]])).m_data[1];
			// The box starts at the first vertex of the root element so the min/max updates have a
			// real value to compare against; the range root2..last2 is inclusive.
			x1 = x0; y1 = y0;
			int size;
			for (int i = root2; i < last2+1; i++) {
				size = elements[m_linTree[i]].getSize();
				for (int j = 0; j < size; j++) {
					// compute minimum and maximum x and y values. 
					if (vertices[elements[m_linTree[i]].m_data[j]].m_data[0] < x0) x0 = vertices[elements[m_linTree[i]].m_data[j]].m_data[0];
					else if (vertices[elements[m_linTree[i]].m_data[j]].m_data[0] > x1) x1 = vertices[elements[m_linTree[i]].m_data[j]].m_data[0];
					if (vertices[elements[m_linTree[i]].m_data[j]].m_data[1] < y0) y0 = vertices[elements[m_linTree[i]].m_data[j]].m_data[1];
					else if (vertices[elements[m_linTree[i]].m_data[j]].m_data[1] > y1) y1 = vertices[elements[m_linTree[i]].m_data[j]].m_data[1];
				}
			}
		// else compute max/min of the transformed vertices.
		} else {
			// compute max and min co-ordinates of component 2.
			PdVector vec = new PdVector(((PgGeometry) m_geom).getDimOfVertices());
			// The scratch vector vec is overwritten by every transform call, so each coordinate is
			// read right after its own call.
			x0 = ((PdVector) transform(matrix2, vertices[elements[m_linTree[root2]].m_data[0]], vec)).m_data[0];
			y0 = ((PdVector) transform(matrix2, vertices[elements[m_linTree[root2]].m_data[0]], vec)).m_data[1];
			x1 = x0; y1 = y0;
			int size;
			for (int i = root2; i < last2+1; i++) {
				size = elements[m_linTree[i]].getSize();
				for (int j = 0; j < size; j++) {
					// compute minimum and maximum x and y values. 
					if (transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[0] < x0) x0 = transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[0];
					else if (transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[0] > x1) x1 = transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[0];
					if (transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[1] < y0) y0 = transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[1];
					else if (transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[1] > y1) y1 = transform(matrix2, vertices[elements[m_linTree[i]].m_data[j]], vec).m_data[1];
				}
			}
		}
		
		
		
		// test each boundary edge of component 1 against the bounding box and the boundary edges of component 2.
		PdVector vec = new PdVector(3);
		// denomU, denomT, t and u start as placeholders only; each is recomputed for every edge
		// pair.
		double x = 0., y = 0., xB = 0., yB = 0., xA = 0., yA = 0., xC = 0., yC = 0., denomU = 1.,
			denomT = 1., t = 0., u = 0.;
		for (int i = root1; i < last1 + 1; i++) {
			int n1 = elements[m_linTree[i]].getSize();
			for (int j = 0; j < n1; j++) {
				// Boundary slot j is taken as the edge from local vertex j+1 to vertex j+2, with
				// indices wrapping modulo the element size.
				if (neighboured[m_linTree[i]].m_data[j] == -1) {
					transform(matrix1, vertices[elements[m_linTree[i]].m_data[(j + 1) % n1]], vec);
					xA = vec.m_data[0]; yA = vec.m_data[1];
					transform(matrix1, vertices[elements[m_linTree[i]].m_data[(j + 2) % n1]], vec);
					xB = vec.m_data[0]; yB = vec.m_data[1];
					// do we have any chance to hit the bound box of component 2.
					if (Math.min(xA, xB) > x1 || Math.max(xA, xB) < x0 || Math.min(yA, yB) > y1 || Math.max(yA, yB) < y0)
						continue;
					// From here (xB, yB) is the edge direction rather than its end point, so the
					// end is xA + xB, as used in the bounding tests below.
					xB = xB - xA; yB = yB - yA;
					// orient edge A->B so that vertex j does not lie on its negative side.
					transform(matrix1, vertices[elements[m_linTree[i]].m_data[j]], vec);
					// Cross product of the edge with the vector to vertex j; if it is negative,
					// the end points are swapped so the element lies on the left, and a positive
					// cross product below then means the inner side of this element of component
					// 1.
					if (xB * (vec.m_data[1] - yA) - yB * (vec.m_data[0] - xA) < 0) {
						xA += xB; yA += yB; xB = -xB; yB = -yB;
					}
					// test if here exists a hit with the boundaries of comp2.
					// Every boundary edge of component 2 is tested for intersection.
					for (int k = root2; k < last2 + 1; k++) {
						int n2 = elements[m_linTree[k]].getSize();
						for (int l = 0; l < n2; l++) {
							if (neighboured[m_linTree[k]].m_data[l] == -1) {
								// test if boundary of component 2 has any chance to be hit by 
								// boundary of component 1.
								if (matrix2 != null) {
									transform(matrix2, vertices[elements[m_linTree[k]].m_data[(l + 1) % n2]], vec);
									x = vec.m_data[0]; y = vec.m_data[1];
									transform(matrix2, vertices[elements[m_linTree[k]].m_data[(l + 2) % n2]], vec);
									xC = vec.m_data[0]; yC = vec.m_data[1];
									// Strict >= and <= here, unlike the > and < test against the
									// whole box, drop edge pairs whose boxes only touch.
									if (Math.min(x, xC) >= Math.max(xA, xB + xA) ||
										Math.max(x, xC) <= Math.min(xA, xB + xA) ||
										Math.min(y, yC) >= Math.max(yA, yB + yA) ||
										Math.max(y, yC) <= Math.min(yA, yB + yA))
										continue;
									xC = xC - x; yC = yC - y;
									// orient edge so that vertex l does not lie on its negative side.
									transform(matrix2, vertices[elements[m_linTree[k]].m_data[l]], vec);
									if (xC * (vec.m_data[1] - y) - yC * (vec.m_data[0] - x) < 0) {
										x = x + xC; y = y + yC; xC = -xC; yC = -yC;
									}
								} else {
									// Without matrix2 the raw vertex coordinates are used,
									// matching the untransformed bounding box.
									x = vertices[elements[m_linTree[k]].m_data[(l + 1) % n2]].m_data[0];
									y = vertices[elements[m_linTree[k]].m_data[(l + 1) % n2]].m_data[1];
									xC = vertices[elements[m_linTree[k]].m_data[(l + 2) % n2]].m_data[0];
									yC = vertices[elements[m_linTree[k]].m_data[(l + 2) % n2]].m_data[1];
									if (Math.min(x, xC) >= Math.max(xA, xB + xA) ||
										Math.max(x, xC) <= Math.min(xA, xB + xA) ||
										Math.min(y, yC) >= Math.max(yA, yB + yA) ||
										Math.max(y, yC) <= Math.min(yA, yB + yA))
										continue;
									xC = xC - x; yC = yC - y;
									// orient edge so that vertex l does not lie on its negative side.
									vec.copy(vertices[elements[m_linTree[k]].m_data[l]]);
									if (xC * (vec.m_data[1] - y) - yC * (vec.m_data[0] - x) < 0) {
										x = x + xC; y = y + yC; xC = -xC; yC = -yC;
									}
								}
								// now intersect edge (xA, yA)+(xB, yB) with edge (x, y)+(xC, yC) 
								denomU = (yC * xB - xC * yB);
								// Nearly parallel edges with |denomU| <= eps are skipped,
								// collinear overlaps included.
								if (!(denomU > eps || -1.*denomU > eps)) continue;
								t = (((x - xA) * yB - (y - yA) * xB) / denomU);
								if (!(t > -1.*eps && t < 1 + eps)) continue;
								// denomT is the negative of denomU, so it is also non-zero here.
								denomT = (xC * yB - yC * xB);
								u = (((y - yA) * xC - (x - xA) * yC) / denomT);
								if (!(u > -1.*eps && u < 1 + eps)) continue;
								// A crossing strictly inside both edges, outside the eps bands at
								// their ends, always counts as overlap.
								if (t > eps && t < (1 - eps) && u > eps && u < (1 - eps))
									return true;
								// some special cases at the edge ends for which hit may be true.
								if (!(t < eps) && !(t > (1 - eps)) || !(u < eps) && !(u > (1 - eps))) {
									// Reached only when one parameter lies within [eps, 1-eps] and
									// the other sits at an end, so one edge passes through an end
									// point of the other; corner-to-corner contacts fall through
									// without a result. Here the component 2 edge starts on A->B,
									// and it counts as overlap when its far end lies on the inner,
									// positive side of A->B.
									if (t < eps) {
										if ((xB * (y + yC - yA) - yB * (x + xC - xA)) > 0) return true;
									} else if (t > (1 - eps)) {
										// The component 2 edge ends on A->B, so its start point is
										// tested instead.
										if ((xB * (y - yA) - yB * (x - xA)) > 0) return true;
									} else if (u < eps) {
										// Same cases with the roles swapped: an end of edge A->B
										// is tested against the inner side of the component 2
										// edge.
										if ((xC * (yA + yB - y) - yC * (xA + xB - x)) > 0) return true;
									} else if (u > (1 - eps) && (xC * (yA - y) - yC * (xA - x)) > 0)
										return true;
								}
							}
						}
					}
				}
			}
		}
		// Also reached when every boundary edge of component 1 misses the bounding box of
		// component 2.
		return false;
	}

	/**
	 * Apply the affine 2 x 3 matrix to the first two coordinates of vecIn:
	 * vecOut(0..1) = matrix * [vecIn(0); vecIn(1); 1]
	 */
	protected final PdVector transform(PdMatrix matrix, PdVector vecIn, PdVector vecOut) {
		// Only entries 0 and 1 of vecOut are written, and any third coordinate of vecIn is
		// ignored; vecOut is returned so calls can be chained. Example: matrix rows (1, 0, 3) and
		// (0, 1, -2) map (1, 1) to (4, -1).
		vecOut.m_data[0] = matrix.m_data[0][0] * vecIn.m_data[0] + matrix.m_data[0][1] * vecIn.m_data[1] + matrix.m_data[0][2];
		vecOut.m_data[1] = matrix.m_data[1][0] * vecIn.m_data[0] + matrix.m_data[1][1] * vecIn.m_data[1] + matrix.m_data[1][2];
		return vecOut;
	}	

	
	/**
	 * Calculates sub-components at the edge between elemIndx and neighbFromElem.
	 * componentIndx receives four element indices [start, end, 3rdElem, 4thElem];
	 * 3rdElem and 4thElem are -1 if they do not exist.
	 */
	protected void getSubComponent(int elemIndx, int neighbFromElem, int[] componentIndx) {
		// Invalid input only prints a warning and leaves componentIndx unchanged, so the caller
		// still sees whatever the array held before; the array needs at least four entries.
		if (elemIndx < 0 || elemIndx >= m_geom.getNumElements()) {
			PsDebug.warning("Cannot compute component " + elemIndx + " is not an index of an element.");
			return;
		}
		if (neighbFromElem < 0 || neighbFromElem >= m_geom.getNumElements()) {
			PsDebug.warning("Cannot compute subcomponent. " + neighbFromElem + " is not an index of an element.");
			return;
		}
		PiVector[] neighbours = m_geom.getNeighbours();
		int n = neighbours[elemIndx].getSize();
		// Local slot of neighbFromElem in the neighbour list of elemIndx; if it stays -1, the two
		// elements share no edge.
		int oppVertexN = -1; // index of neighbFromElem in elemIndx.
		for (int i = 0; i < n; i++)
			if (neighbours[elemIndx].m_data[i] == neighbFromElem) {
				oppVertexN = i;
				break;
			}
		if (oppVertexN == -1) {
			PsDebug.warning("Cannot compute subcomponent. Elements " + elemIndx + " and " + neighbFromElem + " are not neighbours.");
			return;
		}
		int nextNeighb;
		// m_linTreeParent stores a local slot, so the parent element is looked up through the
		// neighbour list.
		if (m_linTreeParent[elemIndx] != -1 && neighbours[elemIndx].m_data[m_linTreeParent[elemIndx]] == neighbFromElem) {
			// here if neighbFromElem is the tree parent of elemIndx
			componentIndx[0] = elemIndx;
			componentIndx[1] = componentIndx[0];
			nextNeighb = -1;
			// Step clockwise, meaning to decreasing local indices, from the slot just before the
			// parent, stop before returning to the parent slot, and take the first neighbour that
			// is not boundary.
			for (int i = (m_linTreeParent[componentIndx[1]] - 1 + n) % n; i != m_linTreeParent[componentIndx[1]]; i = (i - 1 + n) % n)
				if (neighbours[componentIndx[1]].m_data[i] > -1) {
					nextNeighb = i;
					break;
				}
			// traverse until we have reach end in direction clock wise. 
			while (nextNeighb != -1) {
				// Keep descending into that neighbour; the last element reached, which has no
				// non-boundary neighbour apart from its parent, is the end of the piece hanging
				// below elemIndx.
				componentIndx[1] = neighbours[componentIndx[1]].m_data[nextNeighb];
				int n1 = neighbours[componentIndx[1]].getSize();
				// next element neighbour is clock wise in neighbour list (mind ccw orientation!)
				nextNeighb = -1;
				for (int i = (m_linTreeParent[componentIndx[1]] - 1 + n1) % n1; i != m_linTreeParent[componentIndx[1]] ;i = (i - 1 + n1) % n1)
					if (neighbours[componentIndx[1]].m_data[i] != -1) {
						nextNeighb = i;
						break;
					}
			}
			// no third and fourth element exist.
			componentIndx[2] = -1;
			componentIndx[3] = -1;
			return;
		}
		
		// first element is the root of the tree containing elemIndx.
		componentIndx[0] = elemIndx;
		// Climb the parent links until an element with parent -1, the root of the tree that
		// contains elemIndx.
		while (m_linTreeParent[componentIndx[0]] > -1)
			componentIndx[0] = neighbours[componentIndx[0]].m_data[m_linTreeParent[componentIndx[0]]];
		
		nextNeighb = -1;
		int n1 = neighbours[elemIndx].getSize();
		// oppNextVert is a local index returned by the geometry for the parent slot of
		// neighbFromElem; the clockwise search below starts one slot before it in the list of
		// elemIndx.
		int oppNextVert = m_geom.getOppVertexLocInd(neighbFromElem, m_linTreeParent[neighbFromElem]);
		int n2;
		// find stop index in this face: tree parent or last neighbour.
		if (m_linTreeParent[elemIndx] != -1)
			n2 = m_linTreeParent[elemIndx];
		else n2 = n1 - 1;
		// get first neighbour (clockwise) which is no boundary.
		for (int i = (oppNextVert - 1 + n1) % n1; i != n2; i = (i - 1 + n1) % n1)
			if (neighbours[elemIndx].m_data[i] != -1) {
				nextNeighb = i;
				break;
			}
		
		// traverse until we have reach end in direction clock wise. 
		componentIndx[1] = elemIndx;
		// Same clockwise descent as above, now starting from elemIndx, to find the end element.
		while (nextNeighb != -1) {
			// get next element as actual neighbour.
			componentIndx[1] = neighbours[componentIndx[1]].m_data[nextNeighb];
			n1 = neighbours[componentIndx[1]].getSize();
			// next element neighbour is clock wise in neighbour list (mind ccw orientation!)
			nextNeighb = -1;
			for (int i = (m_linTreeParent[componentIndx[1]] - 1 + n1) % n1; i != m_linTreeParent[componentIndx[1]] ;i = (i - 1 + n1) % n1)
				if (neighbours[componentIndx[1]].m_data[i] != -1) {
					nextNeighb = i;
					break;
				}
		}

		// get third element.
		nextNeighb = -1;
		// find neighbour counter clockwise starting at the vertex opposite of neighbFromElem
		oppNextVert = m_geom.getOppVertexLocInd(neighbFromElem, m_linTreeParent[neighbFromElem]);
		// The third element is searched counterclockwise, meaning increasing local indices; if an
		// element has no usable neighbour before its stop slot, the search moves up to the parent
		// and resumes after the slot of the child it came from.
		componentIndx[2] = elemIndx;
		while (true) {
			n1 = neighbours[componentIndx[2]].getSize();
			// stop at tree parent if there is one, else at first neighbour.
			if (m_linTreeParent[componentIndx[2]] != -1) n2 = m_linTreeParent[componentIndx[2]];
			else n2 = 0;
			// do not take tree parent.
			for (int i = (oppNextVert + 1) % n1; i != n2; i = (i + 1) % n1)
				if (neighbours[componentIndx[2]].m_data[i] != -1) {
					nextNeighb = i;
					break;
				}
			// if neighbour exists take next element.
			if (nextNeighb != -1) {
				componentIndx[2] = neighbours[componentIndx[2]].m_data[nextNeighb];
				break;
			}
			// if there is no parent tree is traversed completely.
			if (m_linTreeParent[componentIndx[2]] == -1) {
				// Reaching the root without a candidate means no further piece exists.
				componentIndx[2] = -1;
				break;
			}
			// no neighbour in this elem: take parent and traverse up the tree.
			oppNextVert = m_geom.getOppVertexLocInd(componentIndx[2], m_linTreeParent[componentIndx[2]]);
			componentIndx[2] = neighbours[componentIndx[2]].m_data[m_linTreeParent[componentIndx[2]]];
		}
			
		if (componentIndx[2] != -1) {
			// search backward in neighbours of componentIndx[0] for first valid neighbour
			componentIndx[3] = componentIndx[0];
			n1 = neighbours[componentIndx[3]].getSize();
			nextNeighb = -1;
			for (int i = n1 - 1; i >= 0; i--)
				if (neighbours[componentIndx[3]].m_data[i] > -1) {
					nextNeighb = i;
					break;
				}
			while (nextNeighb != -1) {
				componentIndx[3] = neighbours[componentIndx[3]].m_data[nextNeighb];
				n1 = neighbours[componentIndx[3]].getSize();
				nextNeighb = -1;
				// get next element in clockwise direction.
				for (int i = (m_linTreeParent[componentIndx[3]] - 1 + n1) % n1; i != m_linTreeParent[componentIndx[3]] ;i = (i - 1 + n1) % n1)
					if (neighbours[componentIndx[3]].m_data[i] != -1) {
						nextNeighb = i;
						break;
					}
			}
		} else { // end of geometry reached: fourth element does not exist.
			componentIndx[3] = -1;
		}
	}
	
	/** 
	 * Move a component by the transformation computed for element elemIndx and its neighbour neighbFromElem.
	 */
	protected void moveComponent(int elemIndx, int neighbFromElem, int startLinInd, int endLinInd) {
		PdMatrix trafo = computeTrafo(elemIndx, neighbFromElem);
		int nSubComp1 = m_geom.getNumElements();
		// invertedTree maps an element index to its position in m_linTree, assuming m_linTree
		// holds every element exactly once. Example: m_linTree = {2, 0, 1} gives invertedTree =
		// {1, 2, 0}.
		int[] invertedTree = new int[nSubComp1];
		// compute inverted tree: position of each element in the linear tree.
		for (int i = 0; i < nSubComp1; i++)
			invertedTree[m_linTree[i]] = i;
		// The overload receives the transformation and the inverse map built here, while
		// startLinInd and endLinInd are passed through unchanged.
		moveComponent(elemIndx, neighbFromElem, startLinInd, endLinInd, trafo, invertedTree);
	}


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
	 * Stop improving and wait until the thread has ended, so that no other thread changes the
	 * mesh while it runs.
	 */
	private void stopAndWait() {
		Thread thread = m_thread;
		stop();
		if (thread != null && thread != Thread.currentThread())
			try {
				thread.join();
			} catch (InterruptedException e) {}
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
