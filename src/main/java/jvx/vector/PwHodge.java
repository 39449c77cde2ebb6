/*
 * Splits the element-based vector field chosen on a triangulated surface into three per-element
 * fields: the discrete gradient of a vertex potential u, the discrete co-gradient of a vertex
 * potential v, and the remainder, which is stored as the harmonic part. setGeometry copies the
 * surface into three display domains and into the two potentials, and selectVectorField hands the
 * chosen field to both Hodge energies. decompose then starts the u and v energy minimizers. When
 * update() learns that a minimizer has stopped, it builds the matching gradient or co-gradient
 * field and its singularity features; once both flags are set, it computes the remainder. Feature
 * detection treats each potential graph as a height field, marks its extrema and saddles, and
 * derives two principal directions per singularity from a symmetric 2x2 tensor summed over the
 * vertex ring.
 */
package jvx.vector;

import java.awt.Color;
import java.awt.Frame;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PgVertexStar;
import jvx.geom.PwBary;
import jvx.numeric.PnEnergyMinimizer;
import jvx.numeric.PnHodgeU;
import jvx.numeric.PnHodgeW;
import jvx.project.PjWorkshop;
import jvx.surface.PgSurfaceGraph;

/**
 * This workshop computes a discrete Hodge decomposition of an element
 * based vector field into a rotation free (discrete gradient),
 * a divergence free (discrete co-gradient), and a harmonic part.
 */
 
public class PwHodge extends PjWorkshop {
    /**
     * Passed to both minimizers through setNumLoops in the constructor.
     */
    private static final int M_NUM_LOOPS = 1;
    /**
     * Starts at 2 so the constructor can size its fields; setGeometry replaces it with the vertex
     * dimension of the accepted surface, and the gradient loops only fill this many components.
     */
    protected int               m_dimOfDomain = 2;
    /**
     * The triangulated surface from setGeometry, or null after removeGeometry; selectVectorField
     * and decompose do nothing while it is null.
     */
    protected PgElementSet      m_domain;
    /**
     * Three copies of m_domain: index 0 carries m_gradU, 1 carries m_coGradV and 2 carries
     * m_harmW, and display i shows copy i.
     */
    protected PgElementSet[]    m_decDomain;

    // The vector field which gets decomposed
	protected PgVectorField		m_vf;                        
    
    // The scalar field u 
    protected PnEnergyMinimizer m_diriU;
	/**
	 * One scalar per vertex (dimension 1) with the element structure of m_domain; m_diriU
	 * minimizes into it and m_uGraph lifts it over m_decDomain[0].
	 */
	protected PgElementSet		m_u;
    protected PgSurfaceGraph    m_uGraph;
    
    // The discrete gradient of u. A rotation free vector field
    protected PgVectorField 	m_gradU;

    // The scalar field v 	
    protected PnEnergyMinimizer m_diriV;
	/**
	 * Counterpart of m_u for the co-gradient potential, lifted by m_vGraph over m_decDomain[1].
	 */
	protected PgElementSet		m_v;
    protected PgSurfaceGraph    m_vGraph;

    // The discrete cogradient of v. A divergence free vector field
    protected PgVectorField 	m_coGradV;

    // The harmonic vector field orthogonal to grad u and to gradj v.    
    protected PgVectorField 	m_harmW;
    
    // Index of the selected vector field which gets decomposed
    protected PuInteger			m_selectedVF;
    /**
     * Vector field count of the last accepted geometry; it sets the upper bound of m_selectedVF.
     */
    protected int				m_numVF;
    
    // True so set zero boundary conditions on u and w otherwise leaves it free.
    protected boolean           m_bZeroBoundsU = false;   
    /**
     * Both flags start false, so the potentials are left free at the boundary until one of the
     * setZeroBounds methods is called.
     */
    protected boolean           m_bZeroBoundsV = false;    
    
    // Hodge energy functionals.
    protected PnHodgeU          m_hodgeUEnergy;
    /**
     * Each energy receives the selected field in selectVectorField, and its minimizer writes the
     * potential into m_u or m_v.
     */
    protected PnHodgeW          m_hodgeVEnergy;
    
    /**
     * When true, setGeometry ends by calling decompose unless a minimization is already in
     * progress.
     */
    protected boolean           m_bAutoDecompose = false;
    /**
     * When true, the displays are refit after setGeometry and after graph updates.
     */
    protected boolean           m_bAutoFit       = false;
    /**
     * Set when the u minimizer stops and cleared by decompose and setGeometry; the harmonic part
     * is computed only when this flag and m_bVComputed are both true.
     */
    private   boolean           m_bUComputed     = false;
    private   boolean           m_bVComputed     = false;
    /**
     * Held true while selectVectorField swaps the field; decompose returns without starting
     * anything while it is set.
     */
    private   boolean 			m_bLock          = false;
    /**
     * True from decompose until completeDecomposition or stop, so a second decompose call cannot
     * restart the minimizers halfway through.
     */
    private	  boolean			m_bMinimizing    = false;
    /**
     * Reset to true on every field selection and cleared by completeDecomposition; while it is
     * true, graph and emblem events skip feature recomputation because the potentials belong to an
     * older field.
     */
    private	  boolean			m_bFirstTime	 = true;
    
    
    /**
     * Both arrays stay null until allocateDisplays, which fills three entries in each.
     */
    protected PvDisplayIf[]  	m_display;
    protected Frame				m_frames[];
    
    // Vertex star based singularity detection
    // rotation field singularities
    protected PgPolygonSet      m_rotSing;
    // divergence field singularities
    protected PgPolygonSet      m_divSing;
    // iconic display
    protected PgPolygonSet      m_rotIcon;
    protected PgPolygonSet      m_divIcon;
    /**
     * Vertex-based fields on the singularity sets; for singularity i only entry 2*i+1 is set, to
     * the first (dir1) or second (dir2) principal direction, and the other entries stay zero.
     */
    protected PgVectorField     m_rotDir1;
    protected PgVectorField     m_divDir1;
    protected PgVectorField     m_rotDir2;
    protected PgVectorField     m_divDir2;

    /**
     * m_offset lifts the graphs in the planar case, m_scale sets the graph scaling factor, and
     * m_scaleEmblem multiplies the squared length of the separatrix arrows.
     */
    protected PuDouble			m_offset;
    protected PuDouble			m_scale;
    protected PuDouble          m_scaleEmblem;
    
    /**
     * Bit mask built from the constants below; the default 0 makes computeFeatures return at once.
     * For example, DETECT_SINKS_SOURCES|DETECT_SADDLES = 5 marks extrema and saddles of u but only
     * saddles of v.
     */
    private   int               m_detectionFlag = 0;
    public static final int     DETECT_SINKS_SOURCES = 1;
    public static final int     DETECT_VORTICES = 2;
    public static final int     DETECT_SADDLES = 4;


    /**
     * Cached by the constructor for its exact-class test, so Class.forName runs at most once while
     * the cache holds a value.
     */
    static Class pwHodgeClass;

//==============================================================================
// constructors / init() / close() / update()
//==============================================================================

public PwHodge() {
    super(PsConfig.getMessage(51021));
    
    // The three decomposed fields are element based (basedOn 1), matching the input field that
    // selectVectorField requires.
    m_gradU = new PgVectorField(m_dimOfDomain);
    m_gradU.setBasedOn(1);
    m_gradU.setName(PsConfig.getMessage(45011)+" u" );
    
    m_coGradV = new PgVectorField(m_dimOfDomain);
    m_coGradV.setBasedOn(1);
    m_coGradV.setName(PsConfig.getMessage(45013)+" v" );

    m_harmW = new PgVectorField(m_dimOfDomain);
    m_harmW.setBasedOn(1);
    m_harmW.setName(PsConfig.getMessage(45014)+" w" );

    m_u = new PgElementSet(1);
    m_u.setName("u");

    m_v = new PgElementSet(1);
    m_v.setName("v");
    
    // Only vector arrows are shown on these copies; elements and edges are hidden, and the copies
    // stay invisible until setVisibleComponent is called.
    m_decDomain = new PgElementSet[3];
    for (int i=0; i<3; i++) {    
        m_decDomain[i] = new PgElementSet(m_dimOfDomain);
        m_decDomain[i].setName(PsConfig.getMessage(45015)+" "+i);
        m_decDomain[i].showElements(false);
        m_decDomain[i].showEdges(false);
        ((PgPointSet)m_decDomain[i]).showVectorArrows(true);
        ((PgPointSet)m_decDomain[i]).setGlobalVectorColor(Color.black);
        m_decDomain[i].setVisible(false);
    }
    ((PgPointSet)m_decDomain[0]).addVectorField(m_gradU);
    m_gradU.setGeometry(m_decDomain[0]);
    ((PgPointSet)m_decDomain[1]).addVectorField(m_coGradV);
    m_coGradV.setGeometry(m_decDomain[1]);
    ((PgPointSet)m_decDomain[2]).addVectorField(m_harmW);
    m_harmW.setGeometry(m_decDomain[2]);

    // Graphs have one more coordinate than the domain to hold the height; planar domains are
    // lifted by a fixed offset, while higher dimensional ones vary along the normal.
    m_uGraph = new PgSurfaceGraph(m_dimOfDomain+1);
    m_uGraph.setName(PsConfig.getMessage(45012) + " u");
    m_uGraph.setSurfaces(m_decDomain[0], m_u);
    if (m_dimOfDomain>2)
        m_uGraph.showAsNormalVariation(true);
    else
        m_uGraph.setOffset(4.);
    m_uGraph.showTransparency(true);
    m_uGraph.setVisible(false);

    m_vGraph = new PgSurfaceGraph(m_dimOfDomain+1);
    m_vGraph.setName(PsConfig.getMessage(45012) + " v");
    m_vGraph.setSurfaces(m_decDomain[1], m_v);
    if (m_dimOfDomain>2)
        m_vGraph.showAsNormalVariation(true);
    else
        m_vGraph.setOffset(4.);
    m_vGraph.showTransparency(true);
    m_vGraph.setVisible(false);

    // The energies start with the current zero-bound flags, which are false here.
    m_hodgeUEnergy = new PnHodgeU();
    m_hodgeUEnergy.setZeroGradientAtBounds(m_bZeroBoundsU);
    m_hodgeVEnergy = new PnHodgeW();
    m_hodgeVEnergy.setZeroGradientAtBounds(m_bZeroBoundsV);

    // With this workshop as parent, the minimizer's updates arrive in update() as event ==
    // m_diriU, which is how the end of a minimization is noticed.
    m_diriU = new PnEnergyMinimizer();
	m_diriU.setName("u "+PsConfig.getMessage(45010));
	m_diriU.setParent(this);
	m_diriU.setEnergy(m_hodgeUEnergy);
	m_diriU.enableUpdateDomain(false);
	m_diriU.setNumLoops(M_NUM_LOOPS);

    m_diriV = new PnEnergyMinimizer();
    m_diriV.setName("v "+PsConfig.getMessage(45010));
    m_diriV.setParent(this);
    m_diriV.setEnergy(m_hodgeVEnergy);
    m_diriV.enableUpdateDomain(false);
    m_diriV.setNumLoops(M_NUM_LOOPS);

    // singularity display
    m_rotSing = new PgPolygonSet(m_dimOfDomain+1);
    m_rotSing.setName(PsConfig.getMessage(45060));
    m_rotSing.setVisible(false);
    
    m_divSing = new PgPolygonSet(m_dimOfDomain+1);
    m_divSing.setName(PsConfig.getMessage(45061));
    m_divSing.setVisible(false);
    
    m_rotDir1 = new PgVectorField(m_dimOfDomain+1);
    m_rotDir1.setName(PsConfig.getMessage(45062));
    m_rotDir1.setBasedOn(0);
    
    m_divDir1 = new PgVectorField(m_dimOfDomain+1);
    m_divDir1.setName(PsConfig.getMessage(45063));
    m_divDir1.setBasedOn(0);
    
    m_rotDir2 = new PgVectorField(m_dimOfDomain+1);
    m_rotDir2.setName(PsConfig.getMessage(45064));
    m_rotDir2.setBasedOn(0);
    
    m_divDir2 = new PgVectorField(m_dimOfDomain+1);
    m_divDir2.setName(PsConfig.getMessage(45065));
    m_divDir2.setBasedOn(0);
    
    // iconic display of singularities
    m_rotIcon = new PgPolygonSet(m_dimOfDomain);
    m_rotIcon.setName(PsConfig.getMessage(45066));
    m_rotIcon.setVisible(false);
    
    m_divIcon = new PgPolygonSet(m_dimOfDomain);
    m_divIcon.setName(PsConfig.getMessage(45067));
    m_divIcon.setVisible(false);

	// Add vector field selection.
	m_selectedVF = new PuInteger(PsConfig.getMessage(54078),this);
    m_offset = new PuDouble(PsConfig.getMessage(54419), this);
    m_scale = new PuDouble(PsConfig.getMessage(54420), this);
    m_scaleEmblem = new PuDouble(PsConfig.getMessage(54421), this);

    // init() runs here only when the runtime class is exactly PwHodge, so a subclass constructor
    // does not get init() from this call.
    if (getClass() == (pwHodgeClass == null ?
               (pwHodgeClass = loadClass("jvx.vector.PwHodge"))
                   : pwHodgeClass))
    		init();
}

public void init() {
    // Example: m_numVF = 3 gives bounds -1..2 and default 2; with no fields both become 0. The
    // value is then forced to -1, meaning no field is chosen yet.
    m_selectedVF.setDefBounds(-1,Math.max(0,m_numVF-1), 1, 2);
    m_selectedVF.setDefValue(Math.max(0,m_numVF-1));
    m_selectedVF.init();
	m_selectedVF.setValue(-1);
	m_selectedVF.setEnabled(m_numVF>0);
    
    // Ranges and defaults of the visual parameters: offset -50..50 with default 4, graph scale
    // 0..10 with default 1, emblem scale 0..10 with default 1.
    m_offset.setDefBounds(-50.,50., 1, 5.);
    m_offset.setDefValue(4.);
    m_offset.init();
    m_scale.setDefBounds(0.,10., 0.001, 0.5);
    m_scale.setDefValue(1.);
    m_scale.init();
    m_scaleEmblem.setDefBounds(0.,10., 0.1, 0.5);
    m_scaleEmblem.setDefValue(1.);
    m_scaleEmblem.init();

    super.init();
}


/**
 * Drops the geometry first, then removes each existing display from the viewer and clears its
 * slot.
 */
public void close() {
    removeGeometry();
    if (m_display != null) {
        PvViewerIf viewer = getViewer();
        for (int i=0; i<3; i++) {
            if (m_display[i] != null) {
                if (viewer != null)
                    viewer.removeDisplay(m_display[i]);
                m_display[i] = null;
            }
        }
    }
    super.close();
}

public void reset() {
}

/**
 * Removes geometry from Workshop.
 */
public void removeGeometry() {
	m_domain = null;
	super.removeGeometry();
}

/**
 * Sets geometry to work on.
 */
public void setGeometry(PgGeometry geom)
{
    // Any geometry other than a PgElementSet is rejected with a warning, and the current state is
    // kept.
    if (geom == null || geom instanceof PgElementSet == false) {
        PsDebug.warning("geometry is no instance of PgElementSet");
        return;
    }
    PgElementSet eset = (PgElementSet)geom;
    int numVectorFields = eset.getNumVectorFields();
    
    // Without vector fields the selector is narrowed to -1..0 and disabled, and nothing else
    // changes.
    if (numVectorFields <= 0) {
        PsDebug.warning("argument geom has no vector field");
		m_selectedVF.setBounds(-1,0, 1, 2);
		m_selectedVF.setEnabled(false);
        return;
    }

    // The geometry's own selected field wins if it is element based; otherwise the first
    // element-based field is used. Example: fields [vertex-based, element-based, element-based]
    // with the first one selected gives index 1.
    int index = -1;
    PgVectorField selVectorField = eset.getSelectedVectorField();
    if (selVectorField != null && selVectorField.getBasedOn() == 1)
        index = eset.getIndexOfVectorField(selVectorField);
    
    if (index == -1) {
        for (int i=0; i<numVectorFields; i++) {
            if (eset.getVectorField(i).getBasedOn() == 1) {
                index = i;
            	break;
			}
        }
    }

    // A surface whose fields are all vertex based is refused before any state changes.
    if (index == -1) {
        PsDebug.warning("missing element based vector field in geometry");
		m_selectedVF.setBounds(-1,0, 1, 2);
		m_selectedVF.setEnabled(false);
        return;
    }

	// The field count is stored only after an element-based field has been found, so the selector
	// bounds never count a rejected geometry.
	m_numVF = numVectorFields;

    super.setGeometry(geom);

    // Triangulation runs after super.setGeometry, and later code reads exactly three corners per
    // element (computeGradient, star angles, barycentric rotation).
    if (eset.getDimOfElements() != 3) {
        PsDebug.warning("Geometry not triangulated. Triangulating.");
        PgElementSet.triangulate(eset);
    }
        
    m_domain = eset;
    m_dimOfDomain = m_domain.getDimOfVertices();
    
    // The vertex count is set before copyElementSet so that every vertex of the domain has a
    // scalar slot; the minimizer then pairs the domain with this potential.
    m_u.setNumVertices(m_domain.getNumVertices());
    m_u.copyElementSet(m_domain);
    m_diriU.setSurface(m_domain, m_u);
    
    m_v.setNumVertices(m_domain.getNumVertices());
    m_v.copyElementSet(m_domain);
    m_diriV.setSurface(m_domain, m_v);
    
    // Each copy shares the domain's element indexing, so element k of a decomposed field matches
    // element k of the input field.
    for (int i=0; i<3; i++)
        m_decDomain[i].copy(m_domain);
    // the graphs are over the copied domains, in one dimension more
    m_uGraph.setDimOfVertices(m_dimOfDomain+1);
    m_uGraph.setSurfaces(m_decDomain[0], m_u);
    m_vGraph.setDimOfVertices(m_dimOfDomain+1);
    m_vGraph.setSurfaces(m_decDomain[1], m_v);
    if (m_dimOfDomain>2) {
        m_uGraph.showAsNormalVariation(true);
        m_vGraph.showAsNormalVariation(true);
    } else {
        m_uGraph.setOffset(m_offset.getValue());
        m_vGraph.setOffset(m_offset.getValue());
    }
    // the copy may have changed the parts: they are element based in the dimension of the domain
    m_gradU.setBasedOn(1);
    m_gradU.setDimOfVectors(m_dimOfDomain);
    m_coGradV.setBasedOn(1);
    m_coGradV.setDimOfVectors(m_dimOfDomain);
    m_harmW.setBasedOn(1);
    m_harmW.setDimOfVectors(m_dimOfDomain);
    m_gradU.setGeometry(m_decDomain[0]);
    ((PgPointSet)m_decDomain[0]).addVectorField(m_gradU);
    m_coGradV.setGeometry(m_decDomain[1]);
    ((PgPointSet)m_decDomain[1]).addVectorField(m_coGradV);
    m_harmW.setGeometry(m_decDomain[2]);
    ((PgPointSet)m_decDomain[2]).addVectorField(m_harmW);

    // Any earlier results belong to the old surface, so a decomposition must finish both
    // potentials again.
    m_bUComputed = false;
    m_bVComputed = false;

	// The field is selected again when the chosen index differs from either the selector or the
	// current m_vf, for example after the previous surface was replaced.
	if (index != m_selectedVF.getValue() || index != getVectorFieldIndex())
		selectVectorField(index);		

	// Unlike init(), the lower bound is now 0, because a valid element-based field exists.
	m_selectedVF.setBounds(0,Math.max(0,m_numVF-1), 1, 2);
	m_selectedVF.setEnabled(true);

    if (m_bAutoFit && m_display != null) {
        m_display[0].fit();
        m_display[1].fit();
        m_display[2].fit();
    }
    if (isEnabledAutoDecompose() && !m_bMinimizing)
        decompose();
}

/**
 * update: overrides standard PjWorkshop update handling for sub workshops.
 */
public synchronized boolean update(Object event){
    // While this workshop is pushing updates to its children, their callbacks end here, which
    // prevents recursion.
    if (isUpdateSender())
        return true;
    
    // Sender unknown ? pass update to itself.
    if (event == null) {
        return super.update(null);
    }
    
    // Own event ? inform field and dependends to update themselves.
    if (event == this) {
        // The sender flag stays set while the copies and feature sets are updated, so those calls
        // do not come back into this branch.
        setUpdateSender(true);
        // Pass update to children.
        for (int i=0; i<3; i++)
            if (m_decDomain[i] != null)
                m_decDomain[i].update(null);
        
        if (m_divSing != null)  m_divSing.update(null);
        if (m_divIcon != null)  m_divIcon.update(null);
        if (m_rotSing != null)  m_rotSing.update(null);
        if (m_rotIcon != null)  m_rotIcon.update(null);
        setUpdateSender(false);
    } else if (event == m_diriU) {
        // Each minimizer update is seen here, but work is done only after the loop has stopped;
        // whichever potential finishes second completes the decomposition and announces it with
        // update(this).
        if (m_diriU.isStopped()) {
            // Loop has stopped. Compute the gradient field and its features.
            computeGradient();
            computeFeatures(true);
            m_bUComputed = true;
            
            if (m_bVComputed) {
                completeDecomposition();
                update(this);
            }
        }
        // don't propagate further;
        return true;
    } else if (event == m_diriV) {
        // Same sequence for v: co-gradient first, then the rotation features, then the harmonic
        // part if u is already done.
        if (m_diriV.isStopped()) {
            // Loop has stopped. Compute the co-gradient field and its features.
            computeJGradient();
            computeFeatures(false);
            m_bVComputed = true;
            
            if (m_bUComputed) {
                completeDecomposition();
                update(this);
            }
        }
        // don't propagate further;
        return true;
    } else if (event == m_selectedVF) {
    	// A new value on the selector switches the field and announces the change to the children
    	// and to the superclass.
    	selectVectorField(m_selectedVF.getValue());
        // Inform that the vector field is changed.
        update(this);
        return super.update(null);
    } else if (event == m_offset) {
        // Just some visual parameter changed -> pass event to the graphs.
        if (m_uGraph != null) {
            m_uGraph.setOffset(m_offset.getValue());
            m_uGraph.update(m_uGraph);
        }
        if (m_vGraph != null) {
            m_vGraph.setOffset(m_offset.getValue());
            m_vGraph.update(m_vGraph);
        }
        return super.update(null);
    } else if (event == m_scale) {
        // Just some visual parameter changed -> pass event to the graphs.
        if (m_uGraph != null) {
            m_uGraph.setScalingFactor(m_scale.getValue());
            m_uGraph.update(m_uGraph);
        }
        if (m_vGraph != null) {
            m_vGraph.setScalingFactor(m_scale.getValue());
            m_vGraph.update(m_vGraph);
        }
        return super.update(null);
    } else if (event == m_uGraph) {
        // A changed u graph shifts the heights used by singularity detection, so the divergence
        // features are rebuilt, but only once a full decomposition exists.
        if (alreadyGotSomething()) {
            computeFeatures(true);
            setUpdateSender(true);
            m_divSing.update(null);
            m_divIcon.update(null);
            m_decDomain[0].update(null);
            setUpdateSender(false);
        }
        if (m_bAutoFit)
            m_display[0].fit();
        return super.update(null);
    } else if (event == m_vGraph) {
        // The v graph drives the rotation features and m_decDomain[1].
        if (alreadyGotSomething()) {
            computeFeatures(false);
            setUpdateSender(true);
            m_rotSing.update(null);
            m_rotIcon.update(null);
            m_decDomain[1].update(null);
            setUpdateSender(false);
        }
        if (m_bAutoFit)
            m_display[1].fit();
        return super.update(null);
    } else if (event == m_scaleEmblem) {
        // The emblem scale enters the arrow lengths of both feature sets, so both are recomputed.
        if (alreadyGotSomething()) {
            computeFeatures(true);
            computeFeatures(false);
            setUpdateSender(true);
            m_divSing.update(null);
            m_divIcon.update(null);
            m_rotSing.update(null);
            m_rotIcon.update(null);
            m_decDomain[0].update(null);
            m_decDomain[1].update(null);
            setUpdateSender(false);
        }
        return super.update(null);
    }

    // Otherwise pass event to superclass (PjWorkshop).
    return super.update(event);
}

//==============================================================================
// accessing methods
//==============================================================================

public int getVectorFieldIndex() {
	// Returns -1 when no surface or no field is set.
	if (m_vf != null && m_domain != null)
		return m_domain.getIndexOfVectorField(m_vf);
	else
		return -1;
}

/**
 * Checks run in order: surface present, any fields, index in range, field element based; each
 * failure warns and keeps the old field. An empty field list with index 0 returns without a
 * warning.
 */
public void selectVectorField(int index) {
	if (m_domain == null) {
		PsDebug.warning("missing surface.");
		return;
	}

	int numVectorFields = m_domain.getNumVectorFields();
	
	if (numVectorFields == 0) {
		if (index != 0)
			PsDebug.warning("missing vector field, index="+index+".");
		return;
	}

	if (index < 0 || numVectorFields <= index) {
		PsDebug.warning("vector field index out of range, index="+index+".");
		return;
	} else if (m_domain.getVectorField(index).getBasedOn() != 1) {
        PsDebug.warning("selected vector field is not element based.");
		return;
	}

	// Minimizers are stopped before the field changes, so they do not keep working with the old
	// field.
	stop();
	m_bLock = true;
	// Marks existing potentials as stale until the next complete decomposition.
	m_bFirstTime = true;

    m_selectedVF.setValue(index);

	m_vf = m_domain.getVectorField(index);
	m_domain.selectVectorField(m_vf);

    // Both energies must see the same field, since the harmonic part subtracts both results from
    // it.
    m_hodgeUEnergy.setVectorField(m_vf);
    m_hodgeVEnergy.setVectorField(m_vf);

	m_bLock = false;
}

/**
 * Applies one flag to both potentials; each potential is reset to zero and handed back to its
 * minimizer together with its energy, so the next decompose starts from zero.
 */
public void setZeroBounds(boolean bSetZeroBounds)
{
    m_bZeroBoundsU = bSetZeroBounds;    
    m_bZeroBoundsV = bSetZeroBounds;
    
    m_hodgeUEnergy.setZeroGradientAtBounds(bSetZeroBounds);
    m_hodgeVEnergy.setZeroGradientAtBounds(bSetZeroBounds);

    int num = m_u.getNumVertices();
    for (int i = 0; i < num; ++i) {
        m_u.setVertex(i, 0.0);
    }
    m_diriU.setSurface(m_domain, m_u);
	m_diriU.setEnergy(m_hodgeUEnergy);
	
    num = m_v.getNumVertices();
    for (int i = 0; i < num; ++i) {
        m_v.setVertex(i, 0.0);
    }
    m_diriV.setSurface(m_domain, m_v);
	m_diriV.setEnergy(m_hodgeVEnergy);

}

/**
 * Only u is affected; u is always reset to zero, whatever value the flag takes.
 */
public void setZeroBoundsU(boolean bSetZeroBounds)
{
    m_bZeroBoundsU = bSetZeroBounds;    
    
    m_hodgeUEnergy.setZeroGradientAtBounds(bSetZeroBounds);

    int num = m_u.getNumVertices();
    for (int i = 0; i < num; ++i) {
        m_u.setVertex(i, 0.0);
    }
    m_diriU.setSurface(m_domain, m_u);
	m_diriU.setEnergy(m_hodgeUEnergy);

}

public boolean getZeroBoundsU()
{
    return m_bZeroBoundsU;
}

/**
 * Unlike setZeroBoundsU, v is reset to zero only when the flag is switched on; switching it off
 * keeps the current v as the starting point.
 */
public void setZeroBoundsV(boolean bSetZeroBounds)
{
    
    m_bZeroBoundsV = bSetZeroBounds;    

    m_hodgeVEnergy.setZeroGradientAtBounds(bSetZeroBounds);
    
    if (bSetZeroBounds) {
        int num = m_v.getNumVertices();
        for (int i = 0; i < num; ++i) {
            m_v.setVertex(i, 0.0);
        }
    }
    
    m_diriV.setSurface(m_domain, m_v);
	m_diriV.setEnergy(m_hodgeVEnergy);


}

public boolean getZeroBoundsV()
{
    return m_bZeroBoundsV;
}

public boolean isEnabledAutoDecompose()
{
    return m_bAutoDecompose;
}

public void setEnabledAutoDecompose(boolean enable)
{
    m_bAutoDecompose = enable;
}

/**
 * The returned fields live on the copies in m_decDomain, not on the input surface.
 */
public PgVectorField getRotationFree()
{
    return m_gradU;
}

public PgVectorField getDivergenceFree()
{
    return m_coGradV;
}

public PgVectorField getHarmonic()
{
    return m_harmW;
}
    
public PgElementSet getPotentialU() {
    return m_u;
}

/**
 * Returns the potential v of the co-gradient part.
 */
public PgElementSet getPotentialW() {
    return m_v;
}

public PgSurfaceGraph getUGraph() {
    return m_uGraph;
}

/**
 * Returns the graph of v.
 */
public PgSurfaceGraph getWGraph() {
    return m_vGraph;
}

/**
 * i selects 0 gradient, 1 co-gradient or 2 harmonic copy; the update is sent with the sender flag
 * set, so update() does not react to it.
 */
public void setVisibleComponent(int i, boolean on) {
    m_decDomain[i].setVisible(on);
    setUpdateSender(true);
    m_decDomain[i].update(null);
    setUpdateSender(false);
}

public boolean getVisibleComponent(int i) {
    return m_decDomain[i].isVisible();
}

/**
 * i = 0 is the u graph and 1 the v graph; other values are ignored.
 */
public void setVisibleGraph(int i, boolean on) {
    if (i==0)  {
        m_uGraph.setVisible(on);
        setUpdateSender(true);
        m_uGraph.update(null);
        setUpdateSender(false);
    }
    else if (i==1)  {
        m_vGraph.setVisible(on);
        setUpdateSender(true);
        m_vGraph.update(null);
        setUpdateSender(false);
    }
}

public boolean getVisibleGraph(int i) {
    if (i==0)
        return m_uGraph.isVisible();
    else if (i==1)
        return m_vGraph.isVisible();
    else
        return false;
}

/**
 * i = 0 shows the divergence features built from the u graph, 1 the rotation features from the v
 * graph; other values are ignored.
 */
public void setVisibleFeat(int i, boolean on) {
    if (i==0)  {
        m_divSing.setVisible(on);
        m_divIcon.setVisible(on);
        setUpdateSender(true);
        m_divSing.update(null);
        m_divIcon.update(null);
        setUpdateSender(false);
    }
    else if (i==1)  {
        m_rotSing.setVisible(on);
        m_rotIcon.setVisible(on);
        setUpdateSender(true);
        m_rotSing.update(null);
        m_rotIcon.update(null);
        setUpdateSender(false);
    }
}

public boolean getVisibleFeat(int i) {
    if (i==0)
        return m_divSing.isVisible();
    else if (i==1)
        return m_rotSing.isVisible();
    else
        return false;
}

/**
 * The flags take effect at the next computeFeatures call; nothing is recomputed here.
 */
public void setDetectionFlags(int flags) {
    m_detectionFlag = flags;
}

public int getDetectionFlags() {
    return m_detectionFlag;
}

public void setIconScale(double scale) {
    m_scaleEmblem.setValue(scale);
}

//==============================================================================
// implementation
//==============================================================================

protected void computeGradient() {
    
    // One gradient vector per element and corner from the u energy; with no such data the field
    // keeps its old values.
    PdVector[][] grad = ((PnHodgeU)m_diriU.getEnergy()).getGradFi();
    if (grad==null)
        return;
    int numEle = m_domain.getNumElements();
    PiVector[] ele = m_domain.getElements();
    PdVector[] u = m_u.getVertices();
    PdVector[] y = m_gradU.getVectors();
    
    // For each triangle the gradient is the sum over its three corners of u at the corner times
    // that corner's basis gradient. Example: corner values 1, 0, 2 give 1*g0 + 2*g2. Only the
    // first m_dimOfDomain components are written.
    for (int k=0; k<numEle; k++) {
        y[k].setConstant(0.0);
        for (int vi=0; vi<3; vi++) {
            int i = (int) ele[k].m_data[vi];
            for (int j=0; j<m_dimOfDomain; j++)
                y[k].m_data[j] += u[i].m_data[0] * grad[k][vi].m_data[j];
        }
    }
}

protected void computeJGradient() {
    
    // Same sum as computeGradient, but with v and the per-corner J-gradients from the v energy.
    PdVector[][] grad = ((PnHodgeW)m_diriV.getEnergy()).getJGradFi();
    if (grad==null)
        return;
    int numEle = m_domain.getNumElements();
    PiVector[] ele = m_domain.getElements();
    PdVector[] u = m_v.getVertices();
    PdVector[] y = m_coGradV.getVectors();
    
    // The whole array is cleared at once, before the loop, rather than per element.
    PdVector.setConstant(y, 0.0);
    
    for (int k=0; k<numEle; k++) {
        for (int vi=0; vi<3; vi++) {
            int i = (int) ele[k].m_data[vi];
            for (int j=0; j<m_dimOfDomain; j++)
                y[k].m_data[j] += u[i].m_data[0] * grad[k][vi].m_data[j];
        }
    }
}

/**
 * Element by element, w = field - gradient - co-gradient. Example: field (1,2), gradient
 * (0.5,0.5), co-gradient (0.25,1) give w = (0.25,0.5).
 */
protected void computeHarmonic() {
    // Indices are ok since grad and vf should have the same indexing.
    int numEle = m_domain.getNumElements();
    PdVector[] w = m_harmW.getVectors();
    for (int i=0; i<numEle; i++) {
        w[i].sub(m_vf.getVector(i), m_gradU.getVector(i));
        w[i].sub(m_coGradV.getVector(i));
    }
}

protected void computeFeatures(boolean primal) 
{
    // Extrema of u are divergence features and those of v rotation features, so each potential is
    // paired with its own singularity, icon and direction sets.
    if (primal) 
        computeFeatures(
                m_uGraph, m_decDomain[0], 
                m_divSing, m_divIcon, 
                m_divDir1, m_divDir2, primal,
                m_detectionFlag);
    else 
        computeFeatures(
                m_vGraph, m_decDomain[1], 
                m_rotSing, m_rotIcon, 
                m_rotDir1, m_rotDir2, primal,
                m_detectionFlag);
}

private void computeFeatures(
        PgElementSet graph, PgElementSet domain, 
        PgPolygonSet singular, PgPolygonSet icon, 
        PgVectorField dir1, PgVectorField dir2, 
        boolean primal, int detectionFlag)
{
    // Example: flags DETECT_VORTICES|DETECT_SADDLES = 6 with primal true gives no extrema but
    // saddles; with primal false it gives both.
    boolean mustComputeExtrema = (primal && (detectionFlag & DETECT_SINKS_SOURCES)!=0) || (!primal && (detectionFlag & DETECT_VORTICES)!=0);
    boolean mustComputeSaddles = (detectionFlag & DETECT_SADDLES)!=0;

    if (!mustComputeExtrema && !mustComputeSaddles)
        return;
    
    int dim = ((PgGeometry)domain).getDimOfVertices();
    PdVector[] gVert = ((PgPointSet)graph).getVertices();
    PdVector[] dVert = ((PgPointSet)domain).getVertices();
    int numVert = ((PgPointSet)domain).getNumVertices();
    PdVector vertU = new PdVector(numVert);
    for (int k=0; k<numVert; k++)
        vertU.m_data[k] = gVert[k].m_data[dim];
    
    PgVertexStar star = new PgVertexStar();
    double ex1 = 0, ex2 = 0, ex3 = 0;

    PiVector ellipseIndices = new PiVector();
    PdBaryDir initialDir = new PdBaryDir(3);
    PdBaryDir endDir = new PdBaryDir(3);
    PdVector endPoint = new PdVector(dim);
    PdVector v2 = new PdVector(dim+1);
    PdVector v3 = new PdVector(dim+1);
    PdVector sumEV = new PdVector(dim+1);

    // reset icon polygons
    icon.setNumPolygons(0);
    ((PgPointSet)icon).setNumVertices(0);
    ((PgPointSet)icon).showVertices(false);
    // Icons are rebuilt from scratch on every call, so each run starts from an empty polygon set.
    icon.showPolygonColors(true);
    
    PdVector sum = new PdVector(dim+1);
    final PdVector e1 = new PdVector(dim+1);
    final PdVector e2 = new PdVector(dim+1);

    // detect singular vertices of the graph
    PiVector[] singIndex = computeSingularities(graph, singular, v2, mustComputeExtrema, mustComputeSaddles);
    // singIndex[0] holds graph vertex indices, and singIndex[1] holds their types: 1 maximum, -1
    // minimum, otherwise the sign-change count of a saddle.
    int numSing = singIndex[0].getSize();
    
    ((PgPointSet)singular).removeAllVectorFields();
    ((PgPointSet)graph).removeAllVectorFields();
    
    // The singular set has two vertices per singularity, so these fields get 2*numSing vectors;
    // all are zeroed before the tips at 2*i+1 are filled.
    dir1.setGeometry(singular);
    dir2.setGeometry(singular);

    int nVec = dir1.getNumVectors();
    v2.setConstant(0.);
    for (int j=0; j<nVec; j++) {
        dir1.setVector(j, v2);
        dir2.setVector(j, v2);
    }
    // compute the discrete laplacian normal
    PgVectorField normalField = new PgVectorField(3);
    sumEV.setName("laplacian discrete");
    // Rebuilds a unit cotangent-sum vector at each interior graph vertex and attaches it, hidden,
    // to the graph.
    computeLaplacianNormalDiscrete(graph, normalField, star, v2, v3, sum, e1, e2);

    // eigenvectors and scratch vector
    PdVector ev1 = new PdVector(2);
    PdVector ev2 = new PdVector(2);
    PdVector pos = new PdVector(2);
    
    // Per singularity and per direction, these keep the barycentric end direction and the triangle
    // reached by the rotation.
    PdBaryDir[][] ee = new PdBaryDir[2][numSing];
    int[][] ringIndex = new int[2][numSing];
    
    PdVector[] vertexNormals = ((PgPointSet)graph).getVertexNormals();
    
    // scale the graph height; the original vertices are restored after the loop
    PdVector[] gVertCopy = PdVector.copyNew(gVert, numVert);
    double ratio = 1.;
    for (int i=0; i<numVert; i++) {
        gVert[i].m_data[dim] *= ratio;
    }
    
    // for every singularity, compute 2 vectors in the tangent space
    
    for (int i = 0; i < numSing; ++i) {
        // The singular vertex index is used on both the graph and the domain copy, which share
        // vertex numbering.
        int v = singIndex[0].m_data[i];

        star.makeVertexStar(domain, singIndex[0].m_data[i], -1);
        PiVector r = star.getLink();
        int ringSize = r.getSize();

        // compute the principal directions at this singularity.
        double a = 0., b = 0;
        double c = 0.;
        // The corner angles around v are normalised by their sum so the ring directions below
        // cover one full turn.
        PdVector angles = new PdVector(star.getSize());
        double sumAngles = PwBary.getVertexAngles(star, graph, angles);
        double theta0 = Math.PI / 2;
        
        sum.setConstant(0.);

        // First pass: sums the averaged cotangent vectors of all ring edges to get the reference
        // normal direction at v.
        for (int j = 0, n1 = 1, n2=ringSize-1; j < ringSize; j++) {
            
            rotate90(gVert[v], gVert[r.m_data[j]], gVert[r.m_data[n1]], e1, v2, v3);
            rotate90(gVert[v], gVert[r.m_data[j]], gVert[r.m_data[n2]], e2, v2, v3);
            v3.add(e1,e2);
            v3.multScalar(0.5);
            
            sum.add(v3);
            
            n1++;
            n2++;
            if (n1 == ringSize)
                n1 = 0;
            if (n2 == ringSize)
                n2 = 0;
        }

        // Second pass: projects each edge's cotangent vector onto the normalised sum and adds it
        // into the tensor [[a,b],[b,c]] along the edge's angular direction. Example: four equal 90
        // degree corners place the edges at theta = pi/2, pi, 3pi/2 and 2pi.
        for (int j = 0, n1 = 1, n2=ringSize-1; j < ringSize; j++) {
            
            rotate90(gVert[v], gVert[r.m_data[j]], gVert[r.m_data[n1]], e1, v2, v3);
            rotate90(gVert[v], gVert[r.m_data[j]], gVert[r.m_data[n2]], e2, v2, v3);
            v3.add(e1,e2);
            v3.multScalar(0.5);
            double len = v3.length();
            v3.normalize();
            v2.copyArray(sum);
            v2.normalize();
            // For planar domains with vertex normals, the reference direction is flipped to agree
            // with the graph normal, so the sign of each contribution is consistent.
            if (dim==2 && vertexNormals!=null && PdVector.dot(v2, vertexNormals[v]) < 0.)
                v2.multScalar(-1.);
            double dot = len * PdVector.dot(v3, v2);
            
            double sct = Math.cos(theta0);
            final double sst = Math.sin(theta0);
            
            a += sct*sct * dot;
            b += sst*sct * dot;
            c += sst*sst * dot;
            
            theta0 += angles.m_data[j] / sumAngles * 2. * Math.PI;
            // Loop over the ring.
            n1++;
            n2++;
            if (n1 == ringSize)
                n1 = 0;
            if (n2 == ringSize)
                n2 = 0;
        }

         //Compute the vertex's eigenvectors.
         
        compute2DEV(a, b, c, endPoint, ev1, ev2);
        
        // The eigenvectors come back scaled by their eigenvalues, so these lengths are the
        // absolute eigenvalues, with l1 >= l2.
        final double l1 = ev1.length();
        final double l2 = ev2.length();

        // blend eigenvectors at saddles of the dual potential
        if (!primal && singIndex[1].m_data[i]>1) {
            ev1.normalize();
            ev2.normalize();
            pos.copy(ev1);
            ev1.blend(Math.sqrt(Math.abs(l2/l1)), pos, 1., ev2);
            ev2.blend(-Math.sqrt(Math.abs(l2/l1)), pos, 1., PdVector.copyNew(ev2));
        }

        ev1.normalize();
        ev2.normalize();
        double angle1;
        // acos alone covers only 0..pi; the guard avoids NaN when rounding leaves the x component
        // slightly above 1.
        if (ev1.m_data[0] <= 1.)
            angle1 = Math.acos(ev1.m_data[0]);
        else
            angle1 = 0.;

        // A negative y mirrors the angle into pi..2pi. Example: (0,-1) gives pi/2, then 3pi/2.
        if (ev1.m_data[1] < 0.)
            angle1 = -angle1 + 2.*Math.PI;

		// The rotation starts in the first element of the star, along the triangle edge picked by
		// the vertex's local corner index, and turns by angle1 across the graph.
		int edgeIndex = star.getVertexLocInd().m_data[0];
        initialDir.copyArray(PdBaryDir.TRIANGLE_EDGE[(edgeIndex + 2) % 3]);
        int triangle = PwBary.rotateAtVertex(graph, 
                star.getElement().m_data[0], star.getVertexLocInd().m_data[0], 
                initialDir, endDir, new PdBary(3), angle1);
        
        // set decrease separatrix field!        
        PiVector e = graph.getElement(triangle);
        // The barycentric end direction in the reached triangle becomes a vector in domain
        // coordinates.
        PdBaryDir.getVector(
                endPoint, endDir, 
                dVert[e.m_data[0]], dVert[e.m_data[1]], dVert[e.m_data[2]]);
        v2.copy(endPoint);
        // Arrow length is sqrt(|l1| * emblem scale). Example: l1 = 4 and scale 1 give length 2. It
        // is stored at the projected base vertex 2*i+1.
        v2.multScalar(Math.sqrt(Math.abs(l1)*m_scaleEmblem.getValue())/v2.length());
        
        dir1.setVector(2*i+1, v2);
        ee[0][i] = PdBaryDir.copyNew(endDir);
        ringIndex[0][i] = triangle;
        
        double angle2;
        if (ev2.m_data[0] <= 1.)
            angle2 = Math.acos(ev2.m_data[0]);
        else
            angle2 = 0.;

        if (ev2.m_data[1] < 0.)
            angle2 = -angle2 + 2.*Math.PI;

        // Same rotation as for the first direction, now by angle2 and for the second eigenvalue.
        edgeIndex = star.getVertexLocInd().m_data[0];
        initialDir.copyArray(PdBaryDir.TRIANGLE_EDGE[(edgeIndex + 2) % 3]);
        triangle = PwBary.rotateAtVertex(graph, 
                star.getElement().m_data[0], star.getVertexLocInd().m_data[0], 
                initialDir, endDir, new PdBary(3), angle2);
        
        // set increase separatrix fields
        e = graph.getElement(triangle);
        PdBaryDir.getVector(
                endPoint, endDir, 
                dVert[e.m_data[0]], dVert[e.m_data[1]], dVert[e.m_data[2]]);

        v2.copy(endPoint);
        v2.multScalar(Math.sqrt(Math.abs(l2)*m_scaleEmblem.getValue())/v2.length());

        dir2.setVector(2*i+1, v2);
        ee[1][i] = PdBaryDir.copyNew(endDir);
        ringIndex[1][i] = triangle;
        
        // Ellipse icons are drawn only for planar domains and only at extrema (type 1 or -1), not
        // at saddles.
        if (dim < 3) {
			int ev = singIndex[1].m_data[i];
			if (ev <= 1) {
				endPoint.copyArray(dVert[v]);
				ev1.copy(dir1.getVector(2*i+1));
				ev2.copy(dir2.getVector(2*i+1));
				final double l01 = ev1.length();
				final double l02 = ev2.length();
				// The shorter axis is stretched by the squared length ratio, so the axis ratio is
				// inverted. Example: lengths 2 and 1 become 2 and 4. Near-zero axes skip this step
				// to avoid dividing by them.
				if (l01>1.e-10 && l02>1.e-10) {
					if (l01>l02)
						ev2.multScalar(l01*l01/l02/l02);
					else
				   		ev1.multScalar(l02*l02/l01/l01);
				}
				addEllipse(icon, ellipseIndices, dVert[v], ev1, ev2, pos, ev);
			}
        }
    }
    // Restores the graph vertices from the copy taken before the loop.
    PdVector.copy(gVert, 0, gVertCopy, 0, numVert);
    ((PgPointSet)singular).addVectorField(dir1);
    ((PgPointSet)singular).addVectorField(dir2);
    ((PgPointSet)singular).setGlobalVectorColor(Color.red);
    ((PgPointSet)singular).setGlobalVectorSize(3);
    ((PgPointSet)singular).showVectorArrows(true);
}

/**
 * Appends 41 vertices and three polygons to geom: the closed ellipse outline and its two axes, all
 * colored by the extremum type.
 */
private void addEllipse(PgPolygonSet geom, PiVector index, PdVector center, 
        PdVector ev1, PdVector ev2, PdVector pos, int ev) 
{
    // Add an ellipse with its two axes as polygons to geom.
    int numVert = ((PgPointSet)geom).getNumVertices();
    int n = 41;
    index.setSize(n);
    for (int i=0; i<n; i++) {
        index.m_data[i] = numVert;
        numVert++;
        // Angles run from 0 to 2pi in steps of pi/20, so the last point repeats the first and
        // closes the outline.
        double w = i * Math.PI / ((n-1) / 2);
        double wc = Math.cos(w);
        double ws = Math.sin(w);
        pos.m_data[0] = center.m_data[0] + wc * ev1.m_data[0] + ws * ev2.m_data[0];
        pos.m_data[1] = center.m_data[1] + wc * ev1.m_data[1] + ws * ev2.m_data[1];
        ((PgPointSet)geom).addVertex(pos);
    }
    geom.addPolygon(index);
    index.setSize(2);

    // The first axis joins the point at angle 2pi (center+ev1) to the one at pi (center-ev1).
    index.m_data[0] = numVert-1;
    index.m_data[1] = numVert-1 - (n-1)/2;
    geom.addPolygon(index);

    // The second axis joins the points at 3pi/2 (center-ev2) and pi/2 (center+ev2).
    index.m_data[0] = numVert-1 - (n-1)/4;
    index.m_data[1] = numVert-1 - 3*(n-1)/4;

    geom.addPolygon(index);
    Color color = Color.black;
    if (ev == -1) color = Color.red;
    else if (ev == 1) color = Color.green;
    // The three polygons just added are the last three in geom.
    geom.setPolygonColor(geom.getNumPolygons()-3, color);
    geom.setPolygonColor(geom.getNumPolygons()-2, color);
    geom.setPolygonColor(geom.getNumPolygons()-1, color);
}

private void computeLaplacianNormalDiscrete(PgElementSet g, PgVectorField lap,
        PgVertexStar star, PdVector v0, PdVector v1, PdVector sum, PdVector e1, PdVector e2) 
{
    final PdVector[] gv = ((PgPointSet)g).getVertices();
    final int numVert = ((PgPointSet)g).getNumVertices();
    lap.setBasedOn(0);
    lap.setGeometry(g);
    for (int i=0; i<numVert; i++) {
        star.makeVertexStar(g, i, -1);
        // Only closed stars are handled; boundary vertices keep whatever vector the field already
        // holds for them.
        if (star.isClosed()) {
            final PiVector ring = star.getLink();
            int ringSize = ring.getSize();
            int n1 = 1, n2 = ringSize-1;
            sum.setConstant(0.);
            for (int j = 0; j < ringSize; ++j) {
                rotate90(gv[i], gv[ring.m_data[j]], gv[ring.m_data[n1]], e1, v0, v1);
                rotate90(gv[i], gv[ring.m_data[j]], gv[ring.m_data[n2]], e2, v0, v1);
                v1.add(e1,e2);
                v1.multScalar(0.5);
                sum.add(v1);
                n1++;
                n2++;
                if (n1 == ringSize)
                    n1 = 0;
                if (n2 == ringSize)
                    n2 = 0;
            }
            // Sums shorter than 1e-10 are stored unnormalised rather than divided by almost zero.
            double len = sum.length();
            if (len>1.e-10)
                sum.multScalar(1./len);
            lap.setVector(i, sum);
        }
    }
    lap.setGeometry(g);
    ((PgPointSet)g).addVectorField(lap);
    lap.setVisible(false);
    ((PgPointSet)g).setGlobalVectorSize(3);
    ((PgPointSet)g).showVectorArrows(true);
}

/*
 * Marks the height extrema and saddles of g in geom and returns their
 * vertex indices and types.
 */
private PiVector[] computeSingularities(PgElementSet g, PgPolygonSet geom, PdVector pos, 
        boolean mustComputeExtrema, boolean mustComputeSaddles) 
{
    PdVector[] v = ((PgPointSet)g).getVertices();
    PiVector[] extrema = getZExtrema(g, 1.e-10);
    int numExtrema = extrema[0].getSize();
    PiVector index[] = new PiVector[2];
    index[0] = new PiVector(numExtrema);
    index[1] = new PiVector(numExtrema);
    // n counts the singularities kept by the flags; the sets are sized for all extrema first and
    // cut to n at the end.
    int n = 0;
    ((PgPointSet)geom).setNumVertices(2*numExtrema);
    geom.setNumPolygons(numExtrema);
    geom.assurePolygonColors();
    ((PgPointSet)geom).assureVertexColors();
    ((PgPointSet)geom).setGlobalVertexSize(3);
    ((PgPointSet)geom).showVertexColors(true);
    geom.showPolygonColors(true);
    ((PgPointSet)geom).showVertexLabels(true);

    for (int i = 0; i < numExtrema; i++) {
        Color color;
        String name;
        // Type -1 is a minimum (red, "-") and type 1 a maximum (green, "+"); both are skipped
        // unless extrema are requested.
        if (extrema[1].m_data[i] == -1) {
            if (!mustComputeExtrema)
                continue;
            color = Color.red;
            name = " -";
        } else if (extrema[1].m_data[i] == 1) {
            if (!mustComputeExtrema)
                continue;
            color = Color.green;
            name = " +";
        } else {
            if (!mustComputeSaddles)
                continue;
            color = Color.blue;
            name = " "+extrema[1].m_data[i];
        }
        geom.setPolygonColor(n, color);
        ((PgPointSet)geom).setVertexColor(2*n, color);
        ((PgPointSet)geom).setVertexColor(2*n+1, color);
        // set the vector tips.
        pos.copyArray(v[extrema[0].m_data[i]]);
        // Vertex 2n sits on the graph and carries the type as its label.
        pos.setName(name);
        ((PgPointSet)geom).setVertex(2*n, pos);
        // Vertex 2n+1 is the same point with its last coordinate set to 0, so each singularity is
        // drawn as a segment from the graph down to the base plane.
        pos.setEntry(pos.getSize()-1, 0);
        ((PgPointSet)geom).setVertex(2*n+1, pos);
        
        // Create the vector.
        geom.setPolygon(n, new PiVector(2*n, 2*n+1));
        
        index[0].m_data[n] = extrema[0].m_data[i];
        index[1].m_data[n] = extrema[1].m_data[i];
        n++;
    }
    // Trims the presized sets and index vectors to the n kept singularities.
    geom.setNumPolygons(n);
    ((PgPointSet)geom).setNumVertices(2*n);
    index[0].setSize(n);
    index[1].setSize(n);
    return index;
}

/**
 * Takes the symmetric matrix [[ex1,ex2],[ex2,ex3]] and returns eigenvectors scaled by their
 * eigenvalues, the one with the larger absolute eigenvalue in ev1; v0 is not read.
 */
private static void compute2DEV(double ex1, double ex2, double ex3, 
                        PdVector v0, PdVector ev1, PdVector ev2) 
{
    // A near-zero off-diagonal means the axes are the eigenvectors, scaled by the diagonal entries
    // and ordered by magnitude.
    if (Math.abs(ex2) < 1.e-10) {
        if (Math.abs(ex1) >= Math.abs(ex3)) {
            ev1.set(ex1, 0);
            ev2.set(0, ex3);
        } else {
            ev1.set(0, ex3);
            ev2.set(ex1, 0);
        }
    } else {
        // Eigenvalues are e ± sqrt(((ex1-ex3)/2)^2 + ex2^2); a slightly negative radicand from
        // rounding is clamped to 0.
        double e = (ex1 + ex3) / 2.;
        double f = e*e - ex1*ex3 + ex2*ex2;
        double g;
        if (f < 0.) {
            g = 0.;
        } else {
            g = Math.sqrt(f);
        }
        double l1 = e + g;
        double l2 = e - g;

        if (Math.abs(l1) < Math.abs(l2)) {
            double ltemp = l1;
            l1 = l2;
            l2 = ltemp;
        }
        
        // Each vector solves one row of (A - l)x = 0. Example: ex1 = 2, ex2 = 1, ex3 = 2 give l1 =
        // 3 with ev1 along (1,1) and l2 = 1 with ev2 along (1,-1).
        ev1.set(-(ex3 - l1) / ex2, 1.);
        ev2.set(1., -(ex1 - l2) / ex2);
        ev1.normalize();
        ev1.multScalar(l1);

        ev2.normalize();
        ev2.multScalar(l2);
    }
}

/**
 * True only when vertex vi lies inside the ring polygon and no other listed vertex does.
 */
protected static boolean isOk2D(PgPolygonSet domain, int ring, PgElementSet g, PiVector vertices, int vi) 
{
    if (!inside2D(domain, ring, ((PgPointSet)g).getVertex(vertices.m_data[vi])))
        return false;
    int vn = vertices.getSize();
    for (int j=0; j<vn; j++)
        if (j!=vi && inside2D(domain, ring, ((PgPointSet)g).getVertex(vertices.m_data[j])))
            return false;
    return true;
}

/**
 * Checks if a point is inside a closed planar polygon
 * by counting the crossings of a ray with its edges.
 */
protected static boolean inside2D(PgPolygonSet domain, int ring, PdVector v) {
    // Open polygons are never reported as containing a point.
    if (!domain.isClosed(ring))
        return false;
    int dim = ((PgGeometry)domain).getDimOfVertices();
    PdVector[] verts = ((PgPointSet)domain).getVertices();
    PiVector boundary = domain.getPolygon(ring);
    int inside = 0;
    // The first size-1 boundary entries form the cycle, and the last edge wraps back to entry 0.
    int loop = boundary.getSize() - 1;
    PdVector w1 = new PdVector(dim);
    PdVector w2 = new PdVector(dim);

    for (int index1 = 0; index1 < loop; index1++) {
        int index2 = index1+1;
        if (index2 >= loop)
            index2 -= loop;
        w1.copyArray(verts[boundary.m_data[index1]]);
        w2.copyArray(verts[boundary.m_data[index2]]);

        // An edge counts only if it spans the point's y value and meets the horizontal line at or
        // to the right of the point. Example: three such crossings give an odd count, so the point
        // is inside.
        if ((w1.m_data[0] < v.m_data[0] && w2.m_data[0] < v.m_data[0]) ||
            (w1.m_data[1] < v.m_data[1] && w2.m_data[1] < v.m_data[1]) ||
            (w1.m_data[1] > v.m_data[1] && w2.m_data[1] > v.m_data[1]) ||
            (w2.m_data[0] - (w2.m_data[1] - v.m_data[1]) / 
                    (w2.m_data[1] - w1.m_data[1]) * (w2.m_data[0] - w1.m_data[0])
                    < v.m_data[0])) {    // Check if the ray intersects with edge.
            continue;
        }

        inside++;
    }

    if (inside%2 == 0) {
        return false;
    }
    else {
        return true;
    }
    
}


/**
 * Writes into u the sum cot(angle at vcenter)*(v1-v0) + cot(angle at v0)*(v1-vcenter); v and w are
 * scratch vectors, and callers here read u directly.
 */
private PdVector rotate90(final PdVector vcenter, final PdVector v0, final PdVector v1, 
        PdVector u, PdVector v, PdVector w) 
{
    int n = vcenter.getSize();
    if (u == null)
        u = new PdVector(n);
    if (v == null)
        v = new PdVector(n);
    if (w == null)
        w = new PdVector(n);
    
    v.sub(v1, v0);
    w.sub(v1, vcenter);
    u.sub(v0, vcenter);
    // PdVector.angle gives degrees, hence the conversion to radians before taking cos and sin.
    double theta0 = PdVector.angle(w, u) * Math.PI / 180.;
    u.multScalar(-1.);
    // Negating u turns it into vcenter - v0, so this angle is measured at v0.
    double theta1 = PdVector.angle(v, u) * Math.PI / 180.;
    // combine the edges weighted by the cotangents of the angles.
    v.multScalar(Math.cos(theta0) / Math.sin(theta0));
    w.multScalar(Math.cos(theta1) / Math.sin(theta1));
    u.add(v, w);
    return u;
}

//==================================================================
// Display Management
//==================================================================

/**
 * Returns whether the frame of the specified display is visible.
 */
public boolean isShowingDisplay(int i) {
    // Valid only after allocateDisplays has built the frames.
    return m_frames[i].isVisible();
}

/**
 * Displays the surface in a specified Display.
 */
public void showDisplay(int i, boolean on) {
    // Displays are created on first use; without a viewer nothing is shown.
    if (!allocateDisplays()) {
        PsDebug.warning("allocation of displays failed");
        return;
    }
    
    m_frames[i].setVisible(on);

    // If the frame did not become visible, no update or fit is done.
    if (!m_frames[i].isVisible()) return;

    if (on) {
        m_display[i].update(m_display[i]);
        m_display[i].fit();
        m_frames[i].toFront();
    }
}

/**
 * Creates and initializes the displays of the workshop,
 * unless they already exist.
 */
private boolean allocateDisplays() {
    if (m_display != null) return true;
    
    PvViewerIf viewer = getViewer();
    if (viewer == null) {
        PsDebug.warning("missing viewer to open displays (use setViewer)");
        return false;
    }

    // Display 0 shows the u graph with divergence features and the gradient copy, display 1 the v
    // graph with rotation features and the co-gradient copy, and display 2 the harmonic copy.
    m_display = new PvDisplayIf[3];
    m_display[0] = viewer.newDisplay(PsConfig.getMessage(54079), true);
    m_display[1] = viewer.newDisplay(PsConfig.getMessage(54080), true);
    m_display[2] = viewer.newDisplay(PsConfig.getMessage(54081), true);
    
    m_display[0].addGeometry(m_uGraph);
    m_display[1].addGeometry(m_vGraph);
    
    m_display[0].addGeometry(m_divSing);
    m_display[0].addGeometry(m_divIcon);
    m_display[1].addGeometry(m_rotSing);
    m_display[1].addGeometry(m_rotIcon);

    for (int i=0; i<3; i++) {
        m_display[i].addGeometry(m_decDomain[i]);
        m_display[i].fit();
    }

    int width = 350;
    int height = 270;

    m_frames = new Frame[3];
    for (int i=0; i<3; i++) {
        m_frames[i] = m_display[i].getFrame();
        // i/3 is 0 for all three frames, so they share x = 10 and stack vertically at y = 10, 280
        // and 550.
        m_frames[i].setBounds(i/3*width+10, (i%3)*height+10, width,height);
        m_frames[i].setVisible(false);
    }
    return true;
}

public PvDisplayIf getDisplay(int i) {
    if (m_display==null)
        return null;
    return m_display[i];
}

//==================================================================
// Decomposition Management
//==================================================================

    protected boolean alreadyGotSomething() { 
        // True once a full decomposition has finished for the current field.
        return !m_bFirstTime;
    }
	
	private void completeDecomposition() 
	{
        // Called only when both potentials are done, since the harmonic part subtracts both
        // fields.
        computeHarmonic();
        m_bMinimizing = false;
    	m_bFirstTime	= false;
	}

	protected boolean isMinimizing() {
	    return m_bMinimizing;
	}

public void decompose() {
	if (m_domain == null || m_vf == null) {
		PsDebug.warning("missing domain or vector field.");
        return;
	}

	if (m_bLock)
		return;
	
	if (m_bMinimizing) return;
	
	// Both completion flags are cleared so the harmonic part waits for two fresh results.
	m_bMinimizing = true;
	m_bUComputed  = false;
	m_bVComputed  = false;

	// Each minimizer is started only if it is not already running.
	if (!m_diriU.isRunning())
	    m_diriU.minimize();
    if (!m_diriV.isRunning())
        m_diriV.minimize();  
	return;
}

public void stop() {
	// Stopping also clears m_bMinimizing, so a later decompose can start again.
	m_diriU.stop();
    m_diriV.stop();
    m_bMinimizing = false;
}

//==================================================================
// Static methods
//==================================================================

public static PgPointSet getZExtrema(PgElementSet surface, Color minColor, Color otherColor, 
                               Color maxColor, double eps) 
{
    // Returns null for surfaces with fewer than three coordinates, because the last coordinate is
    // read as height.
    if (surface.getDimOfVertices() < 3)
        return null;
    PgPointSet extremaSpheres = new PgPointSet(surface.getDimOfVertices());
    extremaSpheres.setModelMatrix(surface.getModelMatrix());
    extremaSpheres.assureVertexColors();
    extremaSpheres.showVertexColors(true);
    extremaSpheres.setName(PsConfig.getMessage(45016) + " " + surface.getName());
	PdVector[] v = surface.getVertices();
	PdVector pos = new PdVector(surface.getDimOfVertices());

    PiVector[] extrema = getZExtrema(surface, eps);
    int numPoints = extrema[0].getSize();

    for (int i=0; i<numPoints; i++) {
        pos.copy(v[extrema[0].m_data[i]]);
        if (extrema[1].m_data[i] == 1) {
			pos.setName(" +");
			extremaSpheres.addVertex(pos);
            // Entry i of the point set corresponds to extremum i, since every extremum adds
            // exactly one vertex in order.
            extremaSpheres.setVertexColor(i, maxColor);
		} else if (extrema[1].m_data[i] == -1) {
			pos.setName(" -");
        	extremaSpheres.addVertex(pos);
        	extremaSpheres.setVertexColor(i, minColor);
		} else {
			pos.setName(" " + extrema[1].m_data[i]);
			extremaSpheres.addVertex(pos);
			extremaSpheres.setVertexColor(i, otherColor);
		}
    }
    
    return extremaSpheres;
}

/**
 * Returns the indices of the closed-star vertices which are height extrema
 * or saddles, and their types:
 *   1 local maximum
 *  -1 local minimum
 *   otherwise the number of sign changes around the vertex
 */
protected static PiVector[] getZExtrema(PgElementSet surface, double eps) {
    if (surface.getDimOfVertices() < 3)
        return null;
	// The last coordinate is the height.
	int down = surface.getDimOfVertices() - 1;
    int numPoints = surface.getNumVertices();
	PiVector extremumIndex = new PiVector();
	PiVector extremumType = new PiVector();
    PgVertexStar star = new PgVertexStar();
	PdVector[] v = surface.getVertices();
	int numExtremum = 0;
	// For each vertex, the highest-numbered element containing it is used as the starting element
	// of its star; vertices in no element keep -1.
	int[] vertex2Element = new int[numPoints];
	for (int i = 0; i < vertex2Element.length; i++)
		vertex2Element[i] = -1;
	PiVector[] element = surface.getElements();
	int numElements = surface.getNumElements();
	for (int i = 0; i < numElements; i++) {
		int numCorners = element[i].getSize();
		for (int j = 0; j < numCorners; j++)
			vertex2Element[element[i].m_data[j]] = i;
	}

    for (int i = 0; i < numPoints; ++i) {
        star.makeVertexStar(surface, i, vertex2Element[i]);
        PiVector r = star.getLink();
		// Only closed stars (interior vertices) are tested, so boundary vertices are never
		// reported.
		if (star.isClosed()) {  // We found a star, now we test it.
            double height = v[i].getEntry(down);
            // A neighbor counts as above only beyond height+eps and as below only beyond
            // height-eps; neighbors inside the band do not change the sign.
            double deltaUp = height + eps;
            double deltaDown = height - eps;
            int ringSize = r.getSize();
            boolean up = true;
            boolean down_ = true;
            // test for min and max
			int vertToVert = 0;
			int lastSign = 0;
			int firstSign = 0;
            for (int k = 0; k < ringSize; ++k) {
				double u = v[r.getEntry(k)].getEntry(down);
                if (u > deltaDown)
                    down_ = false;
                if (u < deltaUp)
                    up = false;
                // lastSign follows the most recent classified neighbor, and every switch between
                // above and below adds one change.
                if (u > deltaUp && lastSign < 0) {
					vertToVert++;
					lastSign = 1;
				} else if (u < deltaDown && lastSign > 0) {
					vertToVert++;
					lastSign = -1;
				} else if (lastSign == 0) {  // No neighbor classified yet.
					if (u > deltaUp)
						lastSign = 1;
					else if (u < deltaDown)
						lastSign = -1;
					firstSign = lastSign;
				}
            }
			final int valueToFind = 3;  // Minimum number of sign changes of a saddle.
			// Closes the cycle between the first and last classified neighbors, so the count is
			// cyclic and therefore even. Example: signs +,-,+,- give 3 changes plus 1 for the
			// wrap, which is 4, a saddle.
			if (firstSign != lastSign) vertToVert++;

            // Maximum takes priority over minimum, then saddle; a vertex whose neighbors all lie
            // within eps meets none of these and is not reported.
            if (down_ || up || vertToVert >= valueToFind) {
				extremumIndex.addEntry(i);
        		if (down_)
					extremumType.addEntry(1);
				else if (up)
					extremumType.addEntry(-1);
				else
					extremumType.addEntry(vertToVert);
				numExtremum++;
			}
        }
    }
	PiVector[] result = new PiVector[2];
	result[0] = extremumIndex;
	result[1] = extremumType;
	return result;
}

// class loading

static Class loadClass(String name) {
    // A missing class surfaces as NoClassDefFoundError, so callers need no checked exception
    // handling.
    try{
         return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
   }
}



}
