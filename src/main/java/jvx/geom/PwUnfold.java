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

import jv.anim.PsAnimation;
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
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jvx.project.PjWorkshop;

/**
 * This workshop interactively computes a layout of the vertices of a given 
 * polyhedral mesh such that each polygon of the mesh resides in the plane.
 * This layout allows to <i>unfold</i> (or <i>flatten</i>) the polyhedral mesh.    
 * 
 */
public class PwUnfold extends PjWorkshop implements 
    PsTimeListenerIf, Runnable {

    /** Mesh that should be unfolded */
    protected PgElementSet  m_geom;			

    /** Stores geometry m_geom as given to workshop, in order to support reset */
    protected PgElementSet  m_geomSave;		

    
	/** Sequential list of elements in linear tree of elements for flattening. */
	protected int[]			m_linTree;
	/** For each element the local index of its edge to the parent in the flattening tree, -1 for roots. */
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
    
    // Variables that the user can change
    /** Should splices be showed? */
    protected boolean           m_showSplice;	    
    /** Is the mesh simply flattened by a tree traversal and no optimization algorithm was used. */
    protected boolean m_isFlat;			    
    /** Stores the splices to join the parts after unfolding. */
    protected PgElementSet      m_splice;	    
    /** Is the mesh unfolded? */
    protected boolean           m_isUnfold;	    

    /** Number of distinct pieces after unfolding. 0 means there was no unfolding. */
    protected int m_numOfParts = 0; 				

    // variables for animation control
    protected PsAnimation m_anim; 				// the timer for the animations

    /** Connectivity list of all small polygons */
    protected int[][] m_vertOfPolygons;  	
    /** Translates for all parts */
    protected double[][] m_translatePolygons;
    /** BoundingBox data for all parts. */
    protected double[][] m_BBoxdata;		 	
    /** automatically compute best BBox? */
    protected boolean m_bAutoFit;				
    /** Diameter of full geometry and longest diameter of BB of each part */
    protected double[] m_diamBB;				
    /** Should clicked elements be set as new fixed element? */
    protected boolean m_bPickFixElem;		 	
    /** Is there a fixed element? */
    protected boolean m_bFixElem;			
    /** Index of the fixed element, -1 if there is none. */
    protected int m_fixedElement = -1;		

    /** Standards for the SpliceSize. */
    protected static double SPLICES_FIRST = 0.125;
    protected static double SPLICES_SECOND = 0.325;
    protected static double SPLICES_THIRD = 0.100;
    /** Fixed size of the splice. */ 
    private static boolean m_bFixedSpliceSize = true;	

    /** Distance between the bounding boxes of the single parts. */
    private static final double  m_boxDistFactor = 1.05;     

    /** For weighting of edges to find triple of elements for unfolding. */
    protected int m_weight;

    /** For the underlying structure used to select which of the small polygons 
     * build an edge. */
    protected boolean		m_bShowPolygonSet = false;  
    /** Contains all small polygons building the fold edges. */
    protected PgPolygonSet	m_polygonSet;		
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
    /** For each element, has splice been flipped (those flipped and connect backwards to start). */
    private boolean[] m_bFlipSplice;			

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
    
    // for computing parts of geometry (better to allocate now)
    private PdMatrix m_eq;
    private PdVector m_tri;
    private PdVector m_oriTri;
	private PdMatrix m_trafo;
	private PdVector m_trans;
    private PdVector m_helpEdge1;
    private PdVector m_helpEdge2;

    /** Is the animation thread running? */
    protected boolean m_bAnimIsRunning;			


    // variables for improving
    /** Is an improvement currently running? */
    protected boolean m_isImproving = false;		
    /** Are there overlapping parts of the unfolding? */
    private boolean noOverlaps = false;			
    /** Shall the optimization be cancled? */
    protected boolean m_bStopImproving = false;	
    /** Shall a quick improving be applied (without any time counting due to animation). */
    protected boolean m_bquickImprove = false; 	
    /** Shall the updates of the parts already be made? */
    protected boolean m_bUpdateWhileImprove = true; 
    /** Flag to block improve while animation is running. */
    private boolean m_bNoImprove = false;			

    /** Table of elements in TreeSet for unfolding of polyhedral surface. */
    protected int[]				m_elemTreeTable;

    /** Thread for executing the iterative improve. */
    protected Thread            m_thread;    
    /** Is thread currently running? (Is animation currently running?) */
    protected boolean           m_bRunning = false;
    /** Is thread currently stopped? */
    protected boolean           m_bStopped = true;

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
        	setGeometry(m_geom);
        	return true;
        }
		else if(event == m_polygonSet)	{
			// m_bPolygonSetUpdate is true only while this class notifies the polygon set itself
			// (see the branch for event == this), so that echo is skipped.
			if(m_bPolygonSetUpdate)
				return true;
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
}
