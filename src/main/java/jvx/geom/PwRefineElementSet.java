/*
 * Keeps an editable copy of a mesh, called the control grid, and applies a recorded series of
 * subdivision steps to the workshop's geometry. Each public refine method adds its ID to
 * m_refineSequence and then changes m_geom in place. When the control grid changes, or when undo
 * drops the last step, sequenceRefine copies the control grid back into m_geom and runs every
 * recorded step again in order. The static refineIntoFour holds the Butterfly and Loop rules: it
 * computes the new edge points and, for Loop, the moved old vertices from the unrefined mesh, then
 * splits every triangle into four and writes those positions into the new vertex slots.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;

import jvx.project.PjWorkshop;

/**
 *	PwRefineElementSet is a refinement algorithm wrapped as a workshop.
 *	
 */
 
public class PwRefineElementSet extends PjWorkshop {

    /**
     * IDs stored in m_refineSequence; sequenceRefine matches them against literal case labels 0 to
     * 12, so a renumbered constant must also change there.
     */
    public static final int REFINE_GLOBAL_INTO_FOUR=0;
    public static final int REFINE_RIVARA=1;
    public static final int REFINE_DOO_SABIN=2;
    public static final int REFINE_BUTTERFLY=3;
    public static final int REFINE_QUADRISECTION=4;
    public static final int REFINE_CATMULL_CLARK=5;
    public static final int REFINE_LOOP=6;
    public static final int REFINE_SQRT3=7;
    public static final int REFINE_SQRT2=8;
    public static final int REFINE_BARYCENTRIC=9;
    public static final int REFINE_SQRT2_QUAD=10;
    public static final int REFINE_SQRT2_QUAD_FLAT=11;
    public static final int REFINE_SPLIT_CENTRAL=12;

	/**
	 * The mesh the user edits; m_geom is always rebuilt from it and never refined directly.
	 */
	protected PgElementSet m_controlElementSet;/* control polygon elementset */

    /**
     * Refinement IDs in the order they were applied; replaying them on the control grid reproduces
     * m_geom.
     */
    protected PiVector m_refineSequence = new PiVector();

    protected boolean m_bShowingControl=false;

    /**
     * undo stores the ID of the step it removed here.
     */
    protected int m_lastRefinement = REFINE_CATMULL_CLARK;
	
public PwRefineElementSet() {
	super(PsConfig.getMessage(48011));
	  // init runs here only when the object is exactly this class, so a subclass constructor does
	  // not get it from this call.
	  if (getClass() == PwRefineElementSet.class) {
		  init();
	  }
}

    public void setGeometry(PgElementSet geom) {
        super.setGeometry(geom);
        // The control grid starts as an unrefined clone and is styled as red edges with blue
        // vertices and no faces, so it can be seen over the refined surface.
        m_controlElementSet=(PgElementSet)geom.clone();
        m_controlElementSet.setName(
                PsConfig.getMessage(45042)+" "+geom.getName());
        m_controlElementSet.showElements(false);
        m_controlElementSet.showVertices(true);
        m_controlElementSet.setGlobalVertexSize(3.0);
        m_controlElementSet.setGlobalVertexColor(Color.blue);
        m_controlElementSet.showEdges(true);
        m_controlElementSet.setGlobalEdgeSize(2.0);
        m_controlElementSet.setGlobalEdgeColor(Color.red);
        m_controlElementSet.showBoundaries(false);
        m_controlElementSet.showTaggedElements(true);
        // A new geometry starts with no recorded steps, matching the unrefined clone.
        m_refineSequence.setSize(0);
    }

    public boolean update(Object event){
        // An edited control grid invalidates m_geom, so all steps are replayed; listeners are then
        // told that the workshop changed.
        if (event == m_controlElementSet){
            sequenceRefine();
            return super.update(this);
        } else
            return super.update(event);
    }

    public void reset() {
        super.reset();
        m_refineSequence.setSize(0);
        if (m_geom == null) return;
        // m_geom returns to its saved state and the control grid copies it, so both meshes start
        // again from the same unrefined data.
        m_geom.copy(m_geomSave);
        m_controlElementSet.copy(m_geom);
        m_controlElementSet.setName(
                PsConfig.getMessage(45042)+" "+m_geom.getName());
        m_controlElementSet.showElements(false);
        m_controlElementSet.showVertices(true);
        m_controlElementSet.setGlobalVertexSize(3.0);
        m_controlElementSet.setGlobalVertexColor(Color.blue);
        m_controlElementSet.showVertexColors(false);
        m_controlElementSet.showEdges(true);
        m_controlElementSet.setGlobalEdgeSize(2.0);
        m_controlElementSet.setGlobalEdgeColor(Color.red);
        m_controlElementSet.showBoundaries(false);
        m_controlElementSet.showTaggedElements(true);
        // If the workshop is registered as a listener, this reaches update, which replays the now
        // empty sequence and just copies the control grid into m_geom.
        m_controlElementSet.update(m_controlElementSet);
    }

	/**
	 * Return showing control grid.
	 */
	public boolean isShowingControlGrid() {
		return m_bShowingControl;
	}


	/**
	 *	Show or hide the control grid in the display.
	 *  While shown, the workshop listens to updates of the control grid.
	 */
	public void showControlGrid (boolean show) {
		// Showing the grid adds it to the display only once, selects it for editing and subscribes
		// to its updates; hiding undoes all three and reselects m_geom.
		if (show) {
			if (!m_display.containsGeometry(m_controlElementSet)) {
				m_display.addGeometry(m_controlElementSet);
			}
			m_display.selectGeometry(m_controlElementSet);
            m_controlElementSet.addUpdateListener(this);
		} else {
			if (m_display.containsGeometry(m_controlElementSet)) {
				m_display.removeGeometry(m_controlElementSet);
				m_display.selectGeometry(m_geom);
			}
            // The null check allows a call after close has cleared the control grid.
            if (m_controlElementSet!=null
                && m_controlElementSet.hasUpdateListener(this))
				  m_controlElementSet.removeUpdateListener(this);
		}
		m_bShowingControl = show;
	}

	/**
	 * Overwrite close function of workshop.
	 */
  	public void close() {
		// Must run before the field is nulled, because showControlGrid reads m_controlElementSet.
		showControlGrid(false);
		m_controlElementSet = null;
        m_refineSequence.setSize(0);
    	super.close();
  	}

    /**
     * Undo, delete the last refine operation.
     */
    public void undo(){
      // With no recorded steps there is nothing to undo, and m_geom is left untouched.
      int size = m_refineSequence.getSize();
        // check conditions.
      if (size==0) return;
      m_lastRefinement = m_refineSequence.getLastEntry();
      // Dropping the last ID and replaying the rest gives the mesh as it was before that step.
      m_refineSequence.setSize(size - 1);

        // redefine the mesh.
      sequenceRefine();
    }

    /**
     * Redefines Geometry.
     */
	private void sequenceRefine(){
	  // save control geometry before resequencing.
	  String name = m_controlElementSet.getName();
      // Before the copy, the control grid takes m_geom's name and display settings, so that m_geom
      // keeps its own look after copying; the control grid's own values are saved in locals and
      // restored right after the copy.
      m_controlElementSet.setName(m_geom.getName());
      boolean b_ElementsVisible = m_controlElementSet.isShowingElements();
      m_controlElementSet.showElements(((PgElementSet)m_geom).isShowingElements());

      boolean b_vertVisible = m_controlElementSet.isShowingVertices();
      m_controlElementSet.showVertices(((PgElementSet)m_geom).isShowingVertices());
      double pointSize = m_controlElementSet.getGlobalVertexSize();
      m_controlElementSet.setGlobalVertexSize(((PgElementSet)m_geom).getGlobalVertexSize());
      Color vertCol = m_controlElementSet.getGlobalVertexColor();
      m_controlElementSet.setGlobalVertexColor(((PgElementSet)m_geom).getGlobalVertexColor());
      boolean b_vertColVisible = m_controlElementSet.isShowingVertexColors();
      m_controlElementSet.showVertexColors(((PgElementSet)m_geom).isShowingVertexColors());

      boolean b_edges = m_controlElementSet.isShowingEdges();
      m_controlElementSet.showEdges(((PgElementSet)m_geom).isShowingEdges());
      double edgeSize = m_controlElementSet.getGlobalEdgeSize();
      m_controlElementSet.setGlobalEdgeSize(((PgElementSet)m_geom).getGlobalEdgeSize());
      Color edgeCol = m_controlElementSet.getGlobalEdgeColor();
      m_controlElementSet.setGlobalEdgeColor(((PgElementSet)m_geom).getGlobalEdgeColor());

      boolean b_boundary = m_controlElementSet.isShowingBoundaries();
      m_controlElementSet.showBoundaries(((PgElementSet)m_geom).isShowingBoundaries());
      boolean b_marked = m_controlElementSet.isShowingTaggedElements();
      m_controlElementSet.showTaggedElements(((PgElementSet)m_geom).isShowingTaggedElements());

      boolean b_transpPoints = m_controlElementSet.isShowingTransparency();
      m_controlElementSet.showTransparency(((PgElementSet)m_geom).isShowingTransparency());
      double transp = m_controlElementSet.getTransparency();
      m_controlElementSet.setTransparency(((PgElementSet)m_geom).getTransparency());
      // copy controlElementSet into geom
      m_geom.copy(m_controlElementSet);
      m_controlElementSet.setName(name);
      m_controlElementSet.showElements(b_ElementsVisible);
      // restore control geometry cosmetics after resequencing.
      m_controlElementSet.showVertices(b_vertVisible);
      m_controlElementSet.setGlobalVertexSize(pointSize);
      m_controlElementSet.setGlobalVertexColor(vertCol);
      m_controlElementSet.showVertexColors(b_vertColVisible);
      m_controlElementSet.showEdges(b_edges);
      m_controlElementSet.setGlobalEdgeSize(edgeSize);
      m_controlElementSet.setGlobalEdgeColor(edgeCol);
      m_controlElementSet.showBoundaries(b_boundary);
      m_controlElementSet.showTaggedElements(b_marked);
      m_controlElementSet.showTransparency(b_transpPoints);
      m_controlElementSet.setTransparency(transp);

      // With no steps, m_geom is now just an unrefined copy of the control grid.
      int size = m_refineSequence.getSize();
        // check conditions.
      if (size==0) return;

      // clone the array of refinements, since the refine methods append to it again.
      PiVector refineSequenceCopy = (PiVector)m_refineSequence.clone();
      // clear refinement sequence.
      m_refineSequence.setSize(0);

      // redefine the geometry.
      for (int i = 0; i < size ; i++){

        // The case labels are the REFINE_ constants' values; the called methods act on m_geom in
        // place, so each step refines the output of the one before.
        switch (refineSequenceCopy.getEntry(i)){
        case 0: refineGlobalIntoFour();
                break;
        case 1: refineRivara();
                break;
        case 2: refineDooSabin();
                break;
        case 3: refineButterfly();
                break;
        case 4: refineQuadrisection();
                break;
        case 5: refineCatmullClark();
                break;
        case 6: refineLoop();
                break;
        case 7: refineSqrt3();
                break;
        case 8: refineSqrt2();
                break;
        case 9: refineBarycentric();
                break;
        case 10: refineQuadSqrt2();
                 break;
        case 11: refineQuadSqrt2Flat();
                 break;
        case 12: refineSplitCentral();
                 break;
        // An unknown ID is skipped with a warning, and the remaining steps still run.
        default: PsDebug.warning("unknown refinement ID = "+
                           refineSequenceCopy.getEntry(i));
                 break;
        }
      }
    }

/**
 * refines m_geom into 4
 */
public void refineGlobalIntoFour() {
    // The ID is recorded before any work, so a replay sees the same entry even if the step does
    // nothing.
    m_refineSequence.addEntry(REFINE_GLOBAL_INTO_FOUR);
    PgElementSet geom=(PgElementSet)m_geom;
	int dimE=geom.getDimOfElements();
    // Non-triangle meshes are triangulated first, and neighbour data is built if missing, because
    // the split works on triangles.
    if (dimE != 3) {
        PgElementSet.triangulate(geom);
    }
	if (!geom.checkNeighbour(false)) {
        geom.makeNeighbour();
	}
    // Passes true here, whereas refineIntoFour passes false and writes the new vertex coordinates
    // itself afterwards.
    geom.refineGlobalIntoFour(true);
}

/**
 * refineRivara
 */
public void refineRivara() {
    // Refines only elements tagged 1, then passes the tag on to new elements so that later Rivara
    // steps keep refining the same region.
    m_refineSequence.addEntry(REFINE_RIVARA);
    PgElementSet geom=(PgElementSet)m_geom;
	int dimE=geom.getDimOfElements();
	if (dimE != 3) {
        PgElementSet.triangulate(geom);
	}
	if (!geom.checkNeighbour(false)) {
        geom.makeNeighbour();
	}
	// find element for bisection
    PiVector el[]=geom.getElements();
	// Counts taken before bisection; indices at or above NoVer and NoEl afterwards belong to
	// vertices and elements the bisection created.
	int NoEl=geom.getNumElements();
    int NoVer=((PgPointSet)geom).getNumVertices();
	//find elements with 'marked' flag (tag 1)
	int[] in=null;
	int num = 0;
	// Two passes: the first counts the tagged elements to size in, the second fills it with their
	// indices.
	for (int i=0;i<NoEl;i++)
		if (((P_Vector)el[i]).hasTag(1))
			num++;
	// With no tags the mesh is unchanged, NoEl1 equals NoEl and the tagging loop below does
	// nothing.
	if (num==0) {
		PsDebug.warning("no elements marked for refinement.");
	} else {
		in=new int[num];
		int k=0;
		for (int i=0;i<NoEl;i++)
			if (((P_Vector)el[i]).hasTag(1))
                in[k++]=i;
		// refine the marked elements
        new PwRivaraBisection().rivaraRefinement(geom,in);
	}


	// Check which new elements have to be 'marked'
	int NoEl1=geom.getNumElements();
	// Only elements added by the bisection are visited; each one takes tag 1 from an existing
	// neighbour chosen by its shape.
	for (int i=NoEl;i<NoEl1;i++) {
        PiVector elem=geom.getElement(i);

        PiVector neigh=geom.getNeighbour(i);

		//count number of new nodes
		int k=0;
		// k counts corners that are new vertices, that is, with index at or above NoVer.
		for (int j=0;j<3;j++)
			if (elem.m_data[j]>=NoVer)
		k++;
		// With exactly one new corner, the tag comes from the neighbour across local edge 1, which
		// lies opposite corner 1.
		if (k==1) {
			if (geom.hasTagElement(neigh.m_data[1],1))
                geom.setTagElement(i,1);
		} else {//check both opposite vertices
			// Old corner 2: the tag comes from the element across edge 0 of the neighbour that
			// lies across edge 2.
			if (elem.m_data[2]<NoVer) {
				int nInd=geom.getNeighbour(neigh.m_data[2]).m_data[0];
				if (geom.hasTagElement(nInd,1))
                    geom.setTagElement(i,1);
			} else {
				// Corner 2 is new: an old neighbour across edge 1 (index below NoEl) is used if
				// there is one, otherwise the neighbour across edge 0.
				if (neigh.m_data[1]<NoEl) {
                if (geom.hasTagElement(neigh.m_data[1],1))
                        geom.setTagElement(i,1);
				} else {
                    if (geom.hasTagElement(neigh.m_data[0],1))
                        geom.setTagElement(i,1);
				}
			}
		}
	 }
}


/**
 * refineDooSabin.
 */
public void refineDooSabin() {
    // Unused vertices are removed, neighbour data is built if missing and non-manifold vertices
    // are split before the Doo-Sabin step runs.
    m_refineSequence.addEntry(REFINE_DOO_SABIN);

    PgElementSet geom=(PgElementSet)m_geom;
    // remove all vertices not used by any element.
    geom.removeUnusedVertices();

    // check neighbours.
	if (!geom.checkNeighbour(false)) {
        geom.makeNeighbour();
	}

    PwCleanMesh.splitNonManifoldVertices(geom);
    refineDooSabin(geom);
}

/**
 * refineButterfly
 */
public void refineButterfly() {
    m_refineSequence.addEntry(REFINE_BUTTERFLY);

	// Butterfly and Loop share refineIntoFour and differ only in how edge points are computed and
	// whether old vertices move.
	refineIntoFour((PgElementSet)m_geom, REFINE_BUTTERFLY);
}

/**
 * refineLoop
 */
public void refineLoop() {
  m_refineSequence.addEntry(REFINE_LOOP);
  refineIntoFour((PgElementSet)m_geom, REFINE_LOOP);
}

/**
 * refineBarycentric
 */
public void refineBarycentric() {
  // The step is recorded, then the static overload with the same name does the work.
  m_refineSequence.addEntry(REFINE_BARYCENTRIC);
  refineBarycentric((PgElementSet)m_geom);
}

/**
 * refineIntoFour Subdivision rules (i.e., used by Butterfly and Loop):
 * Each triangle splits into four via adding averages of the vertices. There
 * are two in-place rules to compute these new vertex positions. Also, for Loop
 * the old vertex positions are recomputed as weighted averages of their neighbours.
 * @param geom PgElementSet
 * @param refineType int equal to REFINE_LOOP or REFINE_BUTTERFLY
 */
  public static void refineIntoFour(PgElementSet geom, int refineType) {

      // Other element sizes are triangulated first, because the edge rules below index corners
      // modulo 3.
      int dimE=geom.getDimOfElements();
      if (dimE != 3) {
        PgElementSet.triangulate(geom);
  }

	if (!geom.checkNeighbour(false)) {
        geom.makeNeighbour();
	}

   if (refineType==REFINE_LOOP) {
       // Loop fills newB only for vertices found through elements; removing unused vertices first
       // means setVertices receives no null entries.
       geom.removeUnusedVertices();
   }

    // allocate an array for the mid-points of the edges
    //
    int ne=geom.getNumEdges();
    // avg[i] is later written to vertex nv+i, so the edge order used here must match the way
    // refineGlobalIntoFour numbers its new edge vertices.
    PdVector avg[] = new PdVector[ne];



    // visit each edge, average the two vertices
    //
    PiVector neigh[]=geom.getNeighbours();
    PiVector el[]=geom.getElements();
    int nv=((PgPointSet)geom).getNumVertices();
    int NoEl=geom.getNumElements();
    int ct=0;
    // Textures are only blended for Loop; the array holds nv old textures followed by ne edge
    // textures, the size of the refined vertex list.
    boolean bHaveTexture = ((PgPointSet)geom).hasVertexTextures();
    PdVector vtxtTmp[] = null;
    if (refineType == REFINE_LOOP && bHaveTexture) {
        vtxtTmp = new PdVector[nv+ne];
    }

    // Elements are visited from the highest index down, and an edge is taken when the neighbour
    // index is lower, including -1 for the boundary; each shared edge is therefore counted once,
    // from its higher-index element.
    for (int i=NoEl-1;i>=0;i--) {
        for (int j=0;j<3;j++) {
            // Local edge j lies opposite corner j, with endpoints at corners (j+1)%3 and (j+2)%3.
            if (neigh[i].m_data[j] < i) { // not visited before?
                if (refineType == REFINE_BUTTERFLY) {
                    if (neigh[i].m_data[j] != -1)
                        avg[ct] = schemeButterfly(i, j, neigh[i].m_data[j],
                                                  geom.getOppVertexLocInd(i, j),
                                                  geom);
                    else
                        avg[ct] = schemeDlg(i, j, geom);
                }
                else if (refineType == REFINE_LOOP) {
	            // loop: if interior edge, use 3/8 rule. Otherwise, plain average
              if (neigh[i].m_data[j] != -1) {
                  // Interior Loop edge point: 3/8 of each endpoint plus 1/8 of each of the two
                  // opposite corners, one in this triangle and one in the neighbour; the weights
                  // add up to 1.
                  avg[ct] = PdVector.blendNew(3.0/8.0,
                          ((PgPointSet)geom).getVertex(el[i].m_data[(j + 1) % 3]),
                          3.0/8.0,
                          ((PgPointSet)geom).getVertex(el[i].m_data[(j + 2) % 3]),
                          1.0/8.0,
                          ((PgPointSet)geom).getVertex(el[i].m_data[j]),
                          1.0/8.0,
                          ((PgPointSet)geom).getVertex(el[neigh[i].m_data[j]].m_data[geom.getOppVertexLocInd(i, j)]));
                  if (bHaveTexture) {
                      vtxtTmp[nv + ct] = PdVector.blendNew(3.0/8.0,
                              ((PgPointSet)geom).getVertexTexture(el[i].m_data[(j + 1) % 3]),
                              3.0/8.0,
                              ((PgPointSet)geom).getVertexTexture(el[i].m_data[(j + 2) % 3]),
                              1.0/8.0,
                              ((PgPointSet)geom).getVertexTexture(el[i].m_data[j]),
                              1.0/8.0,
                              ((PgPointSet)geom).getVertexTexture(el[neigh[i].m_data[j]].m_data[geom.getOppVertexLocInd(i, j)]));
                  }

              } else {
                  // Boundary Loop edges have no second opposite corner, so their point is the
                  // plain midpoint, and the texture follows the same rule.
                  avg[ct] = PdVector.blendNew(0.5,
                          ((PgPointSet)geom).getVertex(el[i].m_data[(j + 1) % 3]),
                          0.5,
                          ((PgPointSet)geom).getVertex(el[i].m_data[(j + 2) % 3]));
                  if (bHaveTexture) {
                      vtxtTmp[nv + ct] = PdVector.blendNew(0.5,
                              ((PgPointSet)geom).getVertexTexture(el[i].m_data[(j + 1) % 3]),
                              0.5,
                              ((PgPointSet)geom).getVertexTexture(el[i].m_data[(j + 2) % 3]));
                  }

	      }
	    } else { // plain edge midpoint.
              // Any other refineType takes the midpoint; (j+3-1)%3 equals (j+2)%3, so this is the
              // same edge as above.
              PiVector tri=el[i];
                avg[ct] = PdVector.blendNew(0.5,
                        ((PgPointSet)geom).getVertex(tri.m_data[(j + 3 - 1) % 3]),
                        0.5, ((PgPointSet)geom).getVertex(tri.m_data[(j + 1) % 3]));
	    }
            ct++;
	}
      }
    }

    // New old-vertex positions go into newB while every blend still reads the unmoved coordinates;
    // setVertices runs only after all vertices are done.
    if (refineType == REFINE_LOOP) {// refine to 1 loop subdiv. level.
        PgVertexStar vs=new PgVertexStar();
        PdVector newB[]=new PdVector[nv];
        // A vertex shared by several triangles is moved only once, when first seen.
        boolean visited[] = new boolean[nv];
        for (int i = 0; i < NoEl; i++) {
            int size=el[i].getSize();
            for (int j = 0; j < size; j++) {
                int gi = el[i].m_data[j];
                if (visited[gi]) continue;
                visited[gi] = true;
                // The star is built around gi starting from element i; its link holds the
                // neighbour vertices and sz is the star size.
                vs.makeVertexStar(geom,gi,i);
                PiVector vx=vs.getLink();
                int sz=vs.getSize();
                newB[gi] = (PdVector)
                              ((PgPointSet)geom).getVertex(el[i].m_data[j]).clone();
                if (vs.isClosed()){//compute weighted average.
                    // Loop weights: for sz=6, cos(pi/3)=0.5 gives w=0.5, d=0.625-0.25=0.375 and
                    // Beta=1/16, so the new point is 0.625 times v plus 1/16 of each of the six
                    // neighbours, and the weights add up to 1.
                    double w=0.375+0.25*Math.cos(2*Math.PI/sz);
                    double d=0.625-PuMath.sqr(w);
                    double Beta=d/sz;
                    newB[gi].multScalar(1.0 - d);

                    for (int k = 0; k < sz; k++)
                      newB[gi].blendBase(newB[gi],
                                    Beta,
                                    ((PgPointSet)geom).getVertex(vx.m_data[k]));
                } else {//open star: vertices at the end of a boundary polygon are not moved,
                    //others get the boundary rule
                    boolean on_boundary = false;
                    // A vertex that is the first or last vertex of some boundary polygon keeps its
                    // position.
                    if (geom.hasBoundary()) {
                        PgBndPolygon[] bounds = geom.getBoundaries();
                        for (int Idd = 0, Num = bounds.length; Idd < Num; Idd++) {
                            PiVector bInd = bounds[Idd].getVertexInd();
                            int siz = ((PgPointSet)bounds[Idd]).getNumVertices();
                            if ((bInd.m_data[0] == gi) || (bInd.m_data[siz - 1] == gi)) {
                                on_boundary = true;
                            }

                        }

                    }
                    if (!on_boundary) {
                        // Boundary rule: 3/4 of the vertex plus 1/8 of each end of the open link,
                        // at positions 0 and sz.
                        newB[gi].blend(0.75, newB[gi],
                                       0.125, ((PgPointSet)geom).getVertex(vx.m_data[0]),
                                       0.125, ((PgPointSet)geom).getVertex(vx.m_data[sz]));
                    }
                }
                // The same closed and open rules are applied to the vertex texture, stored at
                // index gi of vtxtTmp.
                if (bHaveTexture) {
                    vtxtTmp[gi] = (PdVector)((PgPointSet)geom).getVertexTexture(gi).clone();
                    if (vs.isClosed()){//compute weighted average.
                        double w=0.375+0.25*Math.cos(2*Math.PI/sz);
                        double d=0.625-PuMath.sqr(w);
                        double Beta=d/sz;
                        vtxtTmp[gi].multScalar(1.0 - d);
                        for (int k = 0; k < sz; k++)
                          vtxtTmp[gi].blendBase(vtxtTmp[gi], Beta,
                                                ((PgPointSet)geom).getVertexTexture(vx.m_data[k]));
                    } else {
                        boolean on_boundary = false;
                        if (geom.hasBoundary()) {
                            PgBndPolygon[] bounds = geom.getBoundaries();
                            for (int Idd = 0, Num = bounds.length; Idd < Num; Idd++) {
                                PiVector bInd = bounds[Idd].getVertexInd();
                                int siz = ((PgPointSet)bounds[Idd]).getNumVertices();
                                if ((bInd.m_data[0] == gi) || (bInd.m_data[siz -1] == gi)) {
                                    on_boundary = true;
                                }
                            }
                        }
                        if (!on_boundary) {
                            vtxtTmp[gi].blend(0.75, vtxtTmp[gi],
                                              0.125, ((PgPointSet)geom).getVertexTexture(vx.m_data[0]),
                                              0.125, ((PgPointSet)geom).getVertexTexture(vx.m_data[sz]));
                        }
                    }
                }
            }
        }
        ((PgPointSet)geom).setVertices(newB);
    }

    // refine elements into 4.
    //
    geom.refineGlobalIntoFour(false);
    // Textures are set after the split, because vtxtTmp already holds entries for both old
    // vertices and edge points.
    if (refineType == REFINE_LOOP && bHaveTexture) {
        ((PgPointSet)geom).setVertexTextures(vtxtTmp);
    }

    // initialize edge midpoints' coordinates.
    for (int i = 0; i < ne; i++)
      ((PgPointSet)geom).setVertex(i + nv, avg[i]);

    // recompute vertex normals if there are any.
    if (((PgPointSet)geom).hasVertexNormals()) {
      // The positions changed, so existing vertex and element normals are computed again, and edge
      // stars are rebuilt when edges are enabled.
      geom.makeVertexNormals();
    }

        // recompute element normals if there are any.
        if (geom.hasElementNormals()) {
            geom.makeElementNormals();
        }
    // make edge stars.
    if (geom.isEnabledEdges()) geom.makeEdgeStars();

}

	/*
	 * Refines polygonal element sets in place, changing both the vertex list and the element topology.
	 * Barycentric refinement turns each element with n corners into 2n triangles around its center,
	 * with one new vertex at the midpoint of each edge. New vertices are appended in a fixed order:
	 * first one center per element, then one midpoint per edge. Vertex colors, normals, textures and
	 * vertex-based vector fields are extended in that same order. The instance methods record a method
	 * code in the refine sequence and then run quadrisection or Catmull-Clark on the workshop
	 * geometry.
	 */
/**
 * Barycentric refinement, each element is split into two triangles per edge.
 */
public static void refineBarycentric( PgElementSet geometry)	{
	// Make sure neighbour information is available.
	if( geometry.checkNeighbour( false) == false)
		geometry.makeNeighbour();
	
	// The old element count is needed for the whole method, because the element count is replaced
	// by the number of sons near the end.
	int numElements = geometry.getNumElements();

	// Add some new vertices, initialize already.
	int nverts = geometry.getNumVertices();
	// elStart[ie] is the index of the first son of element ie, and its sons are stored one after
	// another. For example, a triangle followed by a quad gives elStart = {0, 6} and isort = 14.
	int[] elStart = new int[numElements];;
	int isort = 0;
	PiVector[] elements;
	elements = geometry.getElements();

	PiVector[] neighbours;
	neighbours = geometry.getNeighbours();

	// Room is made for the original vertices, one center per element and one midpoint per edge.
	// Each edge is counted once, which matches the single midpoint created per shared edge below.
	geometry.setNumVertices(nverts + numElements + geometry.getNumEdges());
	for( int ie=0; ie<numElements; ie++)	{
		int esize = elements[ie].getSize();
		elStart[ie] = isort;
		isort += 2*esize;
		// The center of element ie always goes to index nverts+ie.
		geometry.setVertex( nverts + ie, PgGeometry.getCenterOfElement( null, geometry.getVertices(), elements[ie].m_data));
		if( geometry.hasVertexColors())	{
			// The first two corner colors are blended with weight 1/esize each, and every further
			// corner adds another 1/esize, so the result is the plain average.
			Color col = PdColor.blend( 1.0/esize, geometry.getVertexColor( elements[ie].m_data[0]),
									   1.0/esize, geometry.getVertexColor( elements[ie].m_data[1]));
			for( int j=2; j<esize; j++)
				col = PdColor.blend( 1.0, col, 1.0/esize, geometry.getVertexColor( elements[ie].m_data[j]));
			geometry.setVertexColor( nverts + ie, col);
		}
		if( geometry.hasVertexNormals())	{
			// A new vector is built so that the averaging does not change the corner normal.
			PdVector vec = PdVector.copyNew( geometry.getVertexNormal( elements[ie].m_data[0]));
			for( int j=1; j<esize; j++)
				vec.add( geometry.getVertexNormal( elements[ie].m_data[j]));
			vec.multScalar( 1.0/esize);
			geometry.setVertexNormal( nverts + ie, vec);
		}
		if( geometry.hasVertexTextures())	{
			PdVector[] textures = geometry.getVertexTextures();
			// This texture entry is overwritten in place with the average of the corner textures.
			PdVector vec = textures[nverts + ie];
			vec.copy( textures[elements[ie].m_data[0]]);
			for( int j=1; j<esize; j++)
				vec.add( textures[elements[ie].m_data[j]]);
			vec.multScalar( 1.0/esize);
		}
		// Set values for vector fields.
		if( geometry.getNumVectorFields() > 0)	{
			int numFields= geometry.getNumVectorFields();
			for( int ifld=0; ifld<numFields; ifld++)	{
				PgVectorField field= geometry.getVectorField( ifld);
				if( field.getBasedOn() == 0) { // vertex based field
					// The field is grown one entry at a time, so index nverts+ie exists before it
					// is written.
					field.setNumVectors( nverts+ie+1);
					PdVector vec = PdVector.copyNew( field.getVector( elements[ie].m_data[0]));
					for( int j=1; j<esize; j++)
						vec.add( field.getVector( elements[ie].m_data[j]));
					vec.multScalar( 1.0/esize);
					field.setVector( nverts+ie, vec);
				}
			}
		}
	}

	// Both arrays are indexed by son number; a neighbour slot k holds the son across the edge
	// opposite local vertex k.
	PiVector[] elSons = new PiVector[isort];
	PiVector[] nbSons = new PiVector[isort];

	// The per-element attributes are taken before the element count changes, so the old values can
	// still be copied onto the sons afterwards.
	Color[] colors = geometry.getElementColors();
	Color[] backColors= geometry.getElementBackColors();
	PdVector[] normals = geometry.getElementNormals();
	PdVector[][] texture= new PdVector[0][];
	// Each boundary polygon is stretched from nvb to 2*nvb-1 entries. The old indices move to the
	// even slots, working from the end so that no entry is overwritten before it is moved. For
	// example, a,b,c becomes a,_,b,_,c, and the odd slots are later filled with midpoints.
	if( geometry.hasBoundary())	{
		PgBndPolygon[] bnd = geometry.getBoundaries();
		int nbnd = bnd.length;
		for( int ib=0; ib<nbnd; ib++) {
			int nvb = ((PgPointSet)bnd[ib]).getNumVertices();

			((PgPolygon)bnd[ib]).setNumVertices( 2*nvb-1);
			PiVector vinds = bnd[ib].getVertexInd();
			for( int j=nvb; j>0; j--)
				vinds.m_data[2*j-2] = vinds.m_data[j-1];
		}
	}
	if( geometry.hasElementTextures()) // rather new memory
		texture= new PdVector[isort][3];
	// ind is the next free midpoint index, just after all the centers.
	int ind = nverts+numElements;
	for( int ie=0; ie<numElements; ie++)	{
		int esize = elements[ie].getSize();
		int i1 = elStart[ie];
		// Edge j runs from local vertex j+1 to j+2. Son 2j is (center, v[j+1], midpoint) and son
		// 2j+1 is (center, midpoint, v[j+2]). Their inner neighbours are each other and the sons
		// of the next and previous edges. For j=0 the wrap gives 2*esize-1.
		for( int j=0; j<esize; j++)	{
			int i10 = 2*j;
			int i11 = 2*j+1;
			elSons[i1+i10] = new PiVector(3);
			nbSons[i1+i10] = new PiVector(3);
			elSons[i1+i10].m_data[0] = nverts+ie;
			elSons[i1+i10].m_data[1] = elements[ie].m_data[(j+1)%esize];
			nbSons[i1+i10].m_data[1] = i1+i11;
			nbSons[i1+i10].m_data[2] = i1+(i10-1+2*esize)%(2*esize);
			elSons[i1+i11] = new PiVector(3);
			nbSons[i1+i11] = new PiVector(3);
			elSons[i1+i11].m_data[0] = nverts+ie;
			elSons[i1+i11].m_data[2] = elements[ie].m_data[(j+2)%esize];
			nbSons[i1+i11].m_data[1] = i1+(i11+1)%(2*esize);
			nbSons[i1+i11].m_data[2] = i1+i10;
		}
		for( int j=0; j<esize; j++)	{
			// A shared edge is handled only by its higher-numbered element, so it gets exactly one
			// midpoint. A boundary edge has neighbour -1, which is below every ie, so it is always
			// handled.
			if( neighbours[ie].m_data[j] < ie)	{
				// Add new vertex at edge.
				geometry.setVertex( ind,
					PdVector.blendNew( 0.5, geometry.getVertex( elements[ie].m_data[(j+1)%esize]),
									   0.5, geometry.getVertex( elements[ie].m_data[(j+2)%esize])));
				if( geometry.hasVertexColors())	{
					geometry.setVertexColor( ind,
						PdColor.blend( 0.5, geometry.getVertexColor( elements[ie].m_data[(j+1)%esize]),
									   0.5, geometry.getVertexColor( elements[ie].m_data[(j+2)%esize])));
				}
				if( geometry.hasVertexNormals())	{
					geometry.setVertexNormal( ind,
						PdVector.blendNew( 0.5, geometry.getVertexNormal( elements[ie].m_data[(j+1)%esize]),
										   0.5, geometry.getVertexNormal( elements[ie].m_data[(j+2)%esize])));
				}
				if( geometry.hasVertexTextures())	{
					PdVector[] textures = geometry.getVertexTextures();
					textures[ind] =
						PdVector.blendNew( 0.5, textures[elements[ie].m_data[(j+1)%esize]],
										   0.5, textures[elements[ie].m_data[(j+2)%esize]]);
				}
				if( geometry.getNumVectorFields() > 0)	{
					int numFields= geometry.getNumVectorFields();
					for( int ifld=0; ifld<numFields; ifld++)	{
						PgVectorField field= geometry.getVectorField( ifld);
						if( field.getBasedOn() == 0) { // vertex based field
							field.setNumVectors( ind+1);
							PdVector vec =
								PdVector.blendNew( 0.5, field.getVector( elements[ie].m_data[(j+1)%esize]),
												   0.5, field.getVector( elements[ie].m_data[(j+2)%esize]));
							field.setVector( ind, vec);
						}
					}
				}
				int j10 = 2*j;
				int j11 = 2*j+1;
				elSons[i1+j10].m_data[2] = ind;
				elSons[i1+j11].m_data[1] = ind;
				// On a boundary edge the outer side of both sons has no neighbour. The midpoint
				// goes into the odd polygon slot between the edge's endpoints, whichever way the
				// polygon runs.
				if( neighbours[ie].m_data[j] == -1)	{
					nbSons[i1+j10].m_data[0] = -1;
					nbSons[i1+j11].m_data[0] = -1;
					// Enter vertex into PgPolygons.
					if( geometry.hasBoundary())	{
						PgBndPolygon[] bnd = geometry.getBoundaries();
						int nbnd = bnd.length;
						for( int ib=0; ib<nbnd; ib++) {
							// After stretching, (2*nvb-1)/2 equals nvb-1, which is the number of
							// segments; segment k runs from slot 2k to slot 2k+2.
							int nvb2 = ((PgPointSet)bnd[ib]).getNumVertices()/2;
							PiVector vinds = bnd[ib].getVertexInd();
							for( int k=0; k<nvb2; k++) {
								if( (vinds.m_data[2*k  ] ==  elements[ie].m_data[(j+1)%esize]) &&
									(vinds.m_data[2*k+2] ==  elements[ie].m_data[(j+2)%esize])  ||
									(vinds.m_data[2*k  ] ==  elements[ie].m_data[(j+2)%esize]) &&
									(vinds.m_data[2*k+2] ==  elements[ie].m_data[(j+1)%esize]))
									vinds.m_data[2*k+1] = ind;
							}
						}
					}
				} else {// Neighbor triangle "bd"
					int bd = neighbours[ie].m_data[j];
					int bdsize = elements[bd].getSize();
					// We rebuild corresponding vertex ind
					int lbd = geometry.getOppVertexLocInd( ie, j);
					int j20 = 2*lbd;
					int j21 = 2*lbd+1;
					int i2 = elStart[bd];
					elSons[i2+j20].m_data[2] = ind;
					elSons[i2+j21].m_data[1] = ind;
					// This test decides which sons of the two elements meet. If v[j+1] of ie is
					// v[lbd+2] of bd, the edge runs the other way in bd, so the even son of ie
					// meets the odd son of bd. Otherwise even meets even and odd meets odd.
					if( elements[ie].m_data[(j+1)%esize] == elements[bd].m_data[(lbd+2)%bdsize]) {
						nbSons[i1+j10].m_data[0] = i2+j21;
						nbSons[i1+j11].m_data[0] = i2+j20;
						nbSons[i2+j21].m_data[0] = i1+j10;
						nbSons[i2+j20].m_data[0] = i1+j11;
					} else {
						nbSons[i1+j10].m_data[0] = i2+j20;
						nbSons[i1+j11].m_data[0] = i2+j21;
						nbSons[i2+j20].m_data[0] = i1+j10;
						nbSons[i2+j21].m_data[0] = i1+j11;
					}
				}
				ind++;
			}
		}
		if( geometry.hasElementTextures())	{
			// project original texture on new texture positions
			PdVector[] otex = geometry.getElementTexture( ie);
			PdVector pp = PdVector.copyNew( otex[0]);
			for( int j=1; j<esize; j++)	{
				pp.add( otex[j]);
			}
			// The average of the corner texture coordinates becomes the center coordinate shared
			// by all 2*esize sons.
			pp.multScalar( 1./esize);
			int k;
			for( k=0; k<2*esize; k++)
				texture[elStart[ie]+k][0] = PdVector.copyNew( pp);
			for( k=0; k<esize; k++)	{
				PdVector p    = otex[(k+1)%esize];
				PdVector pfwd = otex[(k+2)%esize];
				pp = PdVector.blendNew( .5, p, .5, pfwd);
				texture[elStart[ie]+2*k  ][1] = PdVector.copyNew( p);
				texture[elStart[ie]+2*k  ][2] = PdVector.copyNew( pp);
				texture[elStart[ie]+2*k+1][1] = PdVector.copyNew( pp);
				texture[elStart[ie]+2*k+1][2] = PdVector.copyNew( pfwd);
			}
		}
	}
	// Set back fields.
	geometry.setNumElements( isort);
	if( geometry.hasElementColors()) {
		// The colors taken earlier are repeated on each of the element's 2*dim consecutive sons.
		for( int ie=numElements-1; ie>=0; ie--)	{
			int dim = 2*geometry.getDimOfElement( ie);
			for( int j=0; j<dim; j++)
				geometry.setElementColor( elStart[ie]+j, colors[ie]);
		}
	}
	if( geometry.hasElementBackColors()) {
		for( int ie=numElements-1; ie>=0; ie--)	{
			int dim = 2*geometry.getDimOfElement( ie);
			for( int j=0; j<dim; j++)
				geometry.setElementBackColor( elStart[ie]+j, backColors[ie]);
		}
	}
	if( geometry.hasElementNormals()) {
		for( int ie=numElements-1; ie>=0; ie--)	{
			int dim = 2*geometry.getDimOfElement( ie);
			for( int j=0; j<dim; j++)
				geometry.setElementNormal( elStart[ie]+j, normals[ie]);
		}
	}
	// Set values for vector fields.
	if( geometry.getNumVectorFields() > 0)	{
		int numFields= geometry.getNumVectorFields();
		for( int ifld=0; ifld<numFields; ifld++)	{
			PgVectorField field= geometry.getVectorField( ifld);
			// Each element vector is copied onto its sons. The outer loop runs from the last
			// element down, because sons of element i sit at indices at or above i, so lower
			// entries stay unread-but-intact. The inner loop writes backwards, so for element 0
			// its own entry is overwritten last.
			if( field.getBasedOn() == 1) { // element based field
				field.setNumVectors( isort);
				for( int i=numElements-1; i>=0; i--) {
					// The old element is still read here, because the new elements are only set
					// further down.
					int dim= geometry.getElement( i).getSize();
					dim*=2;
					for( int j=0; j<dim; j++) {
						PdVector vec= PdVector.copyNew( field.getVector( i));
						field.setVector( elStart[i]+dim-1-j, vec);
					}
				}
			}
		}
	}
	// All sons are triangles, so the elements and the neighbour arrays are replaced together.
	geometry.setDimOfElements( 3);
	geometry.setElements( elSons);
	geometry.setNeighbours( nbSons);
	if( geometry.hasBoundary()) {
		PgBndPolygon[] bnd= geometry.getBoundaries();
		for( int i=0; i<bnd.length; i++)
			 if( bnd[i].makeElementInd() == false) {
				 geometry.removeBoundaries();
				 break;
			 }
	}
	if( geometry.hasElementTextures() == true)
		geometry.setElementTextures( texture);
	if( geometry.isEnabledEdges())
		geometry.makeEdgeStars();
}

/**
 * Computes the butterfly point for the edge opposite loc0 in el0, shared with el1 at loc1. The
 * edge ends v3 and v4 weigh 1/2, the opposite corners v1 and v6 weigh 1/8, and the four wing
 * vertices weigh -1/16, so the weights sum to 1.
 */
private static PdVector schemeButterfly( int el0, int loc0, int el1, int loc1, PgElementSet geom)	{
	double   w[] = {-0.0625, 0.125, -0.0625, 0.5, 0.5, -0.0625, 0.125, -0.0625};
	int		 v[] 		 = new int[8];
	PiVector el0Verts	 = geom.getElement(el0);
	v[0]  = geom.getOppVertexInd(el0, (loc0+3-1)%3);
	v[1]  = el0Verts.m_data[loc0];
	v[2]  = geom.getOppVertexInd(el0, (loc0+1)%3);
	v[3]  = el0Verts.m_data[(loc0+1)%3];
	v[4]  = el0Verts.m_data[(loc0+3-1)%3];
	// A missing wing vertex (-1) is replaced by the opposite corner on the same side, which keeps
	// the sum of the weights at 1.
	if( v[0] == -1) v[0] = v[1];
	if( v[2] == -1) v[2] = v[1];
	v[5]  = geom.getOppVertexInd( el1, (loc1+1)%3);
	v[6]  = geom.getElement( el1).m_data[loc1];
	v[7]  = geom.getOppVertexInd( el1, (loc1+3-1)%3);
	if( v[5] == -1) v[5] = v[6];
	if( v[7] == -1) v[7] = v[6];
	PdVector pn = new PdVector( geom.getDimOfVertices());
	// pn starts at zero and adds one weighted vertex per step.
	for( int i=0; i<8; i++)	pn.blendBase( pn, w[i], geom.getVertex(v[i]));
	return pn;
}
/**
 * Use on a boundary the DLG scheme.
 */
private static PdVector schemeDlg( int el0, int loc0, PgElementSet geom)	{
	// The four-point weights sum to 1. v1 and v2 are the edge ends, and v0 and v3 are the next
	// vertices beyond them.
	double   w[] = {-0.0625, 0.5625, 0.5625, -0.0625};
	int		 v[] 		 = new int[4];
	PiVector el0Verts = geom.getElement( el0);
	v[1]	= el0Verts.m_data[(loc0+1)%3];
	v[2]	= el0Verts.m_data[(loc0+3-1)%3];
	boolean isSet= false;
	if( geom.hasBoundary()) {
		PgBndPolygon[] bnd= geom.getBoundaries();
		for( int i=0, n=bnd.length; i<n; i++) {
			PiVector vind= bnd[i].getVertexInd();
			int sz=((PgPointSet)bnd[i]).getNumVertices();
			for( int j=0; j<sz-1; j++) {
				if( ( vind.m_data[j  ] ==  v[1] &&
					  vind.m_data[j+1] ==  v[2]) ||
					( vind.m_data[j  ] == v[2] &&
					  vind.m_data[j+1] == v[1])) {
					isSet= true;
					// When the polygon runs from v1 to v2, v0 is the entry before and v3 the entry
					// after. Otherwise the two are swapped. At a polygon end the edge vertex
					// itself is reused.
					if( vind.m_data[j] == v[1]) {
						if( j > 0) v[0]= vind.m_data[j-1];
						else v[0]= v[1];
						if( j < sz-2) v[3]= vind.m_data[j+2];
						else v[3]= v[2];
					} else {
						if( j > 0) v[3]= vind.m_data[j-1];
						else v[3]= v[2];
						if( j < sz-2) v[0]= vind.m_data[j+2];
						else v[0]= v[1];
					}
				}
			}
		}
	}
	// The other end of v1's vertex star link, the one that is not v2, is used as the outer vertex;
	// the link has size+1 entries.
	if( isSet == false)	{ // edge not on a boundary polygon, use the vertex stars
		PgVertexStar vs= new PgVertexStar();
		vs.makeVertexStar( geom, v[1], el0);
		PiVector link_i = vs.getLink();
		int size_i = vs.getSize();
		if( link_i.m_data[0] == v[2]) 
			v[0]= link_i.m_data[size_i];
		else
			v[0]= link_i.m_data[0];
		vs.makeVertexStar( geom, v[2], el0);
		link_i = vs.getLink();
		size_i = vs.getSize();
		if( link_i.m_data[0] == v[1])	
			v[3]= link_i.m_data[size_i];
		else
			v[3]= link_i.m_data[0];
	}
	PdVector pn = new PdVector( geom.getDimOfVertices());
	for( int j=0; j<4; j++)	{
		pn.blendBase( pn, w[j], geom.getVertex(v[j]));
	}
	return pn;
}
//*****************************************************************************
// Quadrisection and Catmull-Clark subdivision.
//*****************************************************************************
/**
 * refineQuadrisection() performs 'Quadrisection' subdivision.
 */
public void refineQuadrisection() {
	// Code 4 records a quadrisection step.
	m_refineSequence.addEntry( 4);
	quadrisection( (PgElementSet)m_geom, 4);
}
/**
 * refineCatmullClark() performs 'CatmullClark' subdivision.
 */
public void refineCatmullClark() {
	// Code 5 records a Catmull-Clark step.
	m_refineSequence.addEntry( 5);
	quadrisection( (PgElementSet)m_geom, 5);
}
/**
 * quadrisection() performs one step 'quadrisection' subdivision (method 4)
 * or one step 'Catmull-Clark' subdivision (method 5).
 */
public static void quadrisection( PgElementSet geometry, int subdivMethod)	{
	// Any other method code only rebuilds normals and edge stars.
	if( subdivMethod == 4)
		quadrisection( geometry, true);
	if( subdivMethod == 5)	{
		PiVector[]  nbs;
		// Cleanup geometry.
		geometry.removeUnusedVertices();
		PiVector[] 		els = geometry.getElements();
		nbs = geometry.getNeighbours();
		int nverts = geometry.getNumVertices(); // point positions
		int nele   = geometry.getNumElements(); // elements 0-(nele-1)
		// New positions use the same layout: originals, face points at nverts+ie, then edge points
		// in element order, one per shared edge.
		PdVector[] vnew = new PdVector[nverts+nele+ geometry.getNumEdges()]; // the new vertices
		int ielVertStart = nverts;
		// find new element points
		for( int ie=0; ie<nele; ie++)
			vnew[ie+ielVertStart] = 
				PgGeometry.getCenterOfElement( null, geometry.getVertices(), els[ie].m_data);
		// find new edge points and interpolate corner points
		int inewv = ielVertStart+nele;
		for( int ie=0; ie<nele; ie++)	{
			int ne = els[ie].getSize();
			for( int j=0; j<ne; j++)	{
				int nb = nbs[ie].m_data[j];
				if( nb < ie) { // new edge point
					PdVector vj   = geometry.getVertex( els[ie].m_data[(j+1)%ne]);
					PdVector vjp1 = geometry.getVertex( els[ie].m_data[(j+2)%ne]);
					// An inner edge point averages the two edge ends and the two face points. For
					// example, ends (0,0) and (2,0) with face points (1,1) and (1,-1) give (1,0).
					// A boundary edge point is the plain midpoint.
					if( nb > -1)
						vnew[inewv] = PdVector.blendNew( 0.25, vj,
										0.25, vjp1,
										0.25, vnew[ielVertStart+ie],
										0.25, vnew[ielVertStart+nb]);
					else
						vnew[inewv] = PdVector.blendNew( .5, vj, .5, vjp1);
					inewv++;
				}
			}
		}
		// perform quadrisection first, then move
		quadrisection( geometry, false);
		PiVector[] elsnew = geometry.getElements();
		// move
		PgVertexStar vstar= new PgVertexStar();
		int nbound;
		// The first and last vertex of each boundary polygon are marked so that they stay fixed.
		boolean[] isbound= new boolean[nverts];

		if( geometry.hasBoundary()) {
			PgBndPolygon[] bnd= geometry.getBoundaries();
			for( int ib=0, nbnd= bnd.length; ib<nbnd; ib++) {
				nbound = ((PgPointSet)bnd[ib]).getNumVertices();
				PiVector vbound = bnd[ib].getVertexInd();
				isbound[vbound.m_data[0]       ]= true;
				isbound[vbound.m_data[nbound-1]]= true;
			}
		}
		// One element per vertex gives the starting element for its star.
		PiVector el4vert= PgVertexStar.getElementPerVertex( geometry);
		for( int iv=0; iv<nverts; iv++)	{
			vstar.makeVertexStar( geometry, iv, el4vert.m_data[iv]);
			PiVector link_i = vstar.getLink();
			vnew[iv] = geometry.getVertex( iv);
			int size_i= vstar.getSize();
			// For a closed star of valence n, the weights are (1-3/n) on the old point, 1/n² on
			// each face point and 2/n² on each edge point. With n=4 that is 0.25, 1/16 and 1/8,
			// which sum to 1.
			if( vstar.isClosed())  {
				double beta = 2./size_i;
				double gamma  = 1./size_i;
				PiVector ielm = vstar.getElement();
				PiVector vloc = vstar.getVertexLocInd();
				vnew[iv].multScalar( 1. - beta - gamma);
				for( int j2=0; j2<size_i; j2++)	{	
					int iel     = ielm.m_data[j2];
					int ival    = vloc.m_data[j2];
					// Slot (ival+2)%4 of a new quad is the corner across from iv, which is a face
					// point.
					vnew[iv].blend( 1., vnew[iv], 
							gamma/size_i, vnew[elsnew[iel].m_data[(ival+2)%4]],
							beta/size_i,  vnew[link_i.m_data[j2]]);
				}	
			} else {
				// Not closed, end points of boundary polygons are kept.
				if( (isbound[iv] == false ))	{
					// An open boundary vertex keeps half its weight and takes a quarter from each
					// of the two end vertices of its link.
					vnew[iv].blend( 0.5, vnew[iv],
									0.25, vnew[link_i.m_data[0]],
									0.25, vnew[link_i.m_data[size_i]]);
				}
			}
		}
		// The moved positions replace all vertices in one step.
		geometry.setVertices( vnew);
	}
	// Normals are rebuilt because positions or topology have changed.
	if( geometry.hasVertexNormals()) 
		geometry.makeVertexNormals();
	if( geometry.hasElementNormals()) 
		geometry.makeElementNormals();
	if( geometry.isEnabledEdges())
		geometry.makeEdgeStars();
}


	/*
	 * Refines a polygonal element set in place by quadrisection: an element with n corners becomes n
	 * quadrilaterals, each made of the element's center, the midpoint of the edge before a corner, the
	 * corner, and the midpoint of the edge after it. The static quadrisection first appends center
	 * vertices with averaged colors, textures and vertex-based vectors. It then walks every edge once
	 * to add midpoints, link neighbouring sub-quads and split boundary polygons. Finally it expands
	 * per-element data and installs the new elements. The instance method records a level in the
	 * refine sequence before delegating to refineSqrt3.
	 */
	
	public static void quadrisection(PgElementSet geom, boolean refine) {
		// Neighbours are built when the check fails, because the edge pass reads neighbour[i] for
		// every edge of every element.
		if (!geom.checkNeighbour(false)) {
			geom.makeNeighbour();
		}
		int numElements, newNumElements, numVertices;
		int i, j, k;
		numElements = geom.getNumElements();
		numVertices = ((PgPointSet)geom).getNumVertices();
		int newInd[] = new int[numElements];
		newNumElements = 0;
		PiVector[]  elements 	= geom.getElements();
		PiVector[]  neighbour 	= geom.getNeighbours();
		((PgPointSet)geom).setNumVertices(numVertices + numElements + geom.getNumEdges());
		PiVector em;
		int num;
		for (i = 0; i < numElements; i++) {
			em 			= elements[i];
			num 		= em.getSize();
			// newInd[i] is the first index of element i's sub-quads, a running sum of element
			// sizes; sizes 3,4,3 give 0,3,7 and 10 new elements.
			newInd[i] 	= newNumElements;
			newNumElements += num;
			// Positions of new vertices are computed only when refine is true, while colors,
			// textures and vectors are interpolated in either case.
			if ((refine == true))
				((PgPointSet)geom).setVertex((numVertices+i), PgGeometry.getCenterOfElement(null, ((PgPointSet)geom).getVertices(), em.m_data));
			if (((PgPointSet)geom).hasVertexColors()) {
				// The first blend and the later ones with weight 1.0 on the running color give
				// every corner color the weight 1/num, so the result is the plain average.
				Color col = PdColor.blend(1.0 / num, ((PgPointSet)geom).getVertexColor(em.m_data[0]), 1.0 / num, ((PgPointSet)geom).getVertexColor(em.m_data[1]));
				for (int m=2; m<num; m++) {
					col = PdColor.blend(1.0, col, 1.0 / (double)num, ((PgPointSet)geom).getVertexColor(em.m_data[m]));
				}
				((PgPointSet)geom).setVertexColor(numVertices+i, col);
			}
			if (((PgPointSet)geom).hasVertexTextures()) {
				PdVector veTex[] = geom.getVertexTextures();
				PdVector col = PdVector.copyNew(veTex[em.m_data[0]]);
				for (int m=1; m<num; m++) {
					col.add(veTex[em.m_data[m]]);
				}
				col.multScalar(1.0 / (double) num);
				veTex[numVertices+i] = col;
			}
			if (((PgPointSet)geom).getNumVectorFields()>0) {
				int nVF = ((PgPointSet)geom).getNumVectorFields();
				for (int m=0; m<nVF; m++) {
					PgVectorField vf = ((PgPointSet)geom).getVectorField(m);
					// vector field based on vertices
					if (vf.getBasedOn()==0) {
						// The vector count grows one slot at a time so that the slot for center i
						// exists before setVector writes it.
						vf.setNumVectors(numVertices +i + 1);
						PdVector co = PdVector.copyNew(vf.getVector(em.m_data[0]));
						for (int ll=1; ll<num; ll++) {
							co.add(vf.getVector(em.m_data[ll]));
						}
						co.multScalar(1.0/(double)num);
						vf.setVector(numVertices+i, co);
					}
				}
			}
		}
		PiVector[] newElements 		= new PiVector[newNumElements];
		PiVector[] newNeighbours 	= new PiVector[newNumElements];
		PiVector nElem, nNeigh;
		PdVector[][] newTexture = new PdVector[0][];
		// edNum is the next free midpoint index and advances once per handled edge.
		int edNum = numElements + numVertices;
		if (geom.hasBoundary()) {
			PgBndPolygon bounds[] = geom.getBoundaries();
			int numBounds = bounds.length;
			for (i = 0; i < numBounds; i++) {
				int nNum = ((PgPointSet)bounds[i]).getNumVertices();
				((PgPolygon)bounds[i]).setNumVertices(2 * nNum - 1);
				PiVector ve = bounds[i].getVertexInd();
				for (j = nNum; j > 0; j--) {
					ve.m_data[2 * j - 2] = ve.m_data[j - 1];
				}
			}
		}
		if(geom.hasElementTextures()) {
			newTexture 	= new PdVector[newNumElements][];
		}
		for (i = 0; i < numElements; i++) {
			em = elements[i];
			num = em.getSize();
			for (k = 0; k < num; k++) {
				nElem = new PiVector(4);
				nNeigh = new PiVector(4);
				newElements[newInd[i] + k] = nElem;
				newNeighbours[newInd[i] + k] = nNeigh;
				// Sub-quad k holds [0] center, [1] midpoint before corner k, [2] corner k, [3]
				// midpoint after it; neighbour slots [2] and [3] are the next and previous
				// sub-quads of the same element, and [0], [1] are filled in the edge pass.
				nElem.m_data[0] = i + numVertices;
				nElem.m_data[2] = em.m_data[k];
				nNeigh.m_data[2] = newInd[i] + (k + 1) % num;
				nNeigh.m_data[3] = newInd[i] + (k - 1 + num) % num;
			}
			for (k = 0; k < num; k++) {
				// Each edge is handled once: a boundary value of -1 passes for every element, and
				// an interior edge only from the element with the larger index, so the neighbour's
				// sub-quads already exist.
				if ((neighbour[i].m_data[k] < i)) {
					if ((refine == true)) {
						((PgPointSet)geom).setVertex(edNum, PdVector.blendNew(0.5,((PgPointSet)geom).getVertex(em.m_data[(k + 1) % num]), 0.5,((PgPointSet)geom).getVertex(em.m_data[(k + 2) % num])));
					}
					if (((PgPointSet)geom).hasVertexColors()) {
						((PgPointSet)geom).setVertexColor(edNum, PdColor.blend(0.5, ((PgPointSet)geom).getVertexColor(em.m_data[(k + 1) % num]), 0.5,  ((PgPointSet)geom).getVertexColor(em.m_data[(k + 2) % num])));
					}
					if (((PgPointSet)geom).hasVertexTextures()) {
						PdVector veTex[] = geom.getVertexTextures();
						veTex[edNum] = PdVector.blendNew(0.5, veTex[em.m_data[(k + 1) % num]], 0.5, veTex[em.m_data[(k + 2) % num]]);
					}
					if (((PgPointSet)geom).getNumVectorFields() > 0) {
						int nVF = ((PgPointSet)geom).getNumVectorFields();
						for (int m = 0; m < nVF; m++) {
							PgVectorField vf = ((PgPointSet)geom).getVectorField(m);
							// vector field based on vertices
							if (vf.getBasedOn() == 0) {
								vf.setNumVectors(edNum + 1);
								vf.setVector(edNum, PdVector
										.blendNew(0.5, vf.getVector(em.m_data[(k + 1)
																			  % num]),
																		0.5, vf
																		.getVector(em.m_data[(k + 2) % num])));
							}
						}
					}
					// The midpoint is the after-corner point of sub-quad k+1 and the before-corner
					// point of sub-quad k+2.
					newElements[newInd[i] + (k + 1) % num].m_data[3]  = edNum;
					newElements[newInd[i] + (k + 2) % num].m_data[1]  = edNum;
					if ((neighbour[i].m_data[k] == -1)) {
						newNeighbours[newInd[i] + (k + 1) % num].m_data[1] = -1;
						newNeighbours[newInd[i] + (k + 2) % num].m_data[0] = -1;
						if (geom.hasBoundary()) {
							PgBndPolygon bounds[] = geom.getBoundaries();
							int nNum = bounds.length;
							for (int m = 0; m < nNum; m++) {
								// An expanded boundary of 2n-1 entries has n-1 edges; the midpoint
								// goes into the odd slot between the two matching corners, matched
								// in either direction.
								int eNum = ((PgPointSet)bounds[m]).getNumVertices() / 2;
								PiVector el = bounds[m].getVertexInd();
								for (j = 0; j < eNum; j++) {
									if (((el.m_data[2 * j] == em.m_data[(k + 1) % num]) && (el.m_data[2 * j
      +
      2] == em.m_data[(k + 2) % num])) || ((el.m_data[2 * j] == em.m_data[(k + 2) % num]) && (el.m_data[2 * j + 2] == em.m_data[(k + 1) % num]))) {
										el.m_data[2 * j + 1] = edNum;
									}
								}
							}
						}
					} else {
						int ne = neighbour[i].m_data[k];
						int nnum = elements[ne].getSize();
						// ny locates the shared edge inside element ne, whose endpoints are its
						// corners ny+1 and ny+2, so its sub-quads nny and nnny receive the same
						// midpoint.
						int ny = geom.getOppVertexLocInd(i, k);
						int nny = (ny + 1) % nnum;
						int nnny = (ny + 2) % nnum;
						newElements[newInd[ne] + nny].m_data[3]  = edNum;
						newElements[newInd[ne] + nnny].m_data[1] = edNum;
						// If corner k+1 of i equals corner nnny of ne, the two elements run the
						// edge in opposite directions and slot 1 pairs with slot 0; otherwise both
						// run it the same way and slots pair 1 with 1 and 0 with 0.
						if (elements[i].m_data[(k + 1) % num] ==elements[ne].m_data[nnny]) {
							newNeighbours[newInd[i] + (k + 1) % num].m_data[1] 				= newInd[ne]+nnny;
							newNeighbours[newInd[ne] + nnny].m_data[0]						= newInd[i]+(k + 1) % num;
							newNeighbours[newInd[i] + (k + 2) % num].m_data[0] 				= newInd[ne] +nny;
							newNeighbours[newInd[ne] + nny].m_data[1]						= newInd[i]+(k + 2) % num;
						} else {
							newNeighbours[newInd[i] + (k + 1) % num].m_data[1] 				= newInd[ne] +nny;
							newNeighbours[newInd[ne] + nny].m_data[1] 						= newInd[i]+(k + 1) % num;
							newNeighbours[newInd[i] + (k + 2) % num].m_data[0] 				= newInd[ne] +nnny;
							newNeighbours[newInd[ne] + nnny].m_data[0] 						= newInd[i]+(k + 2) % num;
						}
					}
					edNum 	= edNum+1;
				}
			}
			if (geom.hasElementTextures()) {
				PdVector[] textEl = geom.getElementTexture(i);
				// The center texture coordinate is the average of the corner coordinates; each
				// sub-quad gets its own copies, with edge midpoints shared by neighbouring
				// sub-quads k and k+1.
				PdVector textCent = PdVector.copyNew(textEl[0]);
				for (k=1; k<num; k++)
					textCent.add(textEl[k]);
				textCent.multScalar(1.0/(double)num);
				for(k=0; k<num; k++)
					newTexture[newInd[i]+k] = new PdVector[4];
				for(k=0; k<num; k++) {
					newTexture[newInd[i]+k][0] = PdVector.copyNew(textCent);
					newTexture[newInd[i]+k][2] = PdVector.copyNew(textEl[k]);
					PdVector textEd = PdVector.blendNew(0.5,textEl[k], 0.5, textEl[(k+1)%num]);
					newTexture[newInd[i]+k][3] = PdVector.copyNew(textEd);
					newTexture[newInd[i]+(k+1)%num][1] = PdVector.copyNew(textEd);
				}
			}
		}
		geom.setNumElements(newNumElements);
		if (geom.hasElementColors()) {
			// Colors are expanded in place; walking elements and corners backwards means element i
			// is read before any write reaches slot i, since newInd[i] is at least i. Element 0
			// with 3 corners writes slots 2, 1, then 0.
			for (i = numElements - 1; i >= 0; i--) {
				num 					= geom.getDimOfElement(i);
				for (k = 0; k < num; k++) {
					geom.setElementColor(newInd[i] +num - 1 - k, new Color(((geom.getElementColor(i)).getRGB()) ));
				}
			}
		}
		if (geom.hasElementBackColors()) {
			for (i = numElements - 1; i >= 0; i--) {
				num 					= geom.getDimOfElement(i);
				for (k = 0; k < num; k++) {
					geom.setElementBackColor(newInd[i] +num - 1 - k, new Color(((geom.getElementBackColor(i)).getRGB()) ));
				}
			}
		}
		if (((PgPointSet)geom).getNumVectorFields()>0) {
			int nVF = ((PgPointSet)geom).getNumVectorFields();
			for (int m=0; m<nVF; m++) {
				PgVectorField vf = ((PgPointSet)geom).getVectorField(m);
				// vector field based on elements
				if (vf.getBasedOn()==1) {
					// Element-based vectors use the same backward expansion; the new elements are
					// installed only below, so getElement(i) still gives the original size.
					vf.setNumVectors(newNumElements);
					for (i = numElements - 1; i >= 0; i--) {
						int self = geom.getElement(i).getSize();
						for (k = 0; k < self; k++) {
							vf.setVector(newInd[i]+self-1-k, PdVector.copyNew(vf.getVector(i)));
						}
					}
				}
			}
		}
		geom.setDimOfElements(4);
		geom.setElements(newElements);
		geom.setNeighbours(newNeighbours);
		if (geom.hasBoundary()) {
			PgBndPolygon bounds[] = geom.getBoundaries();
			for (PgBndPolygon b:bounds)
				if (!b.makeElementInd()) {
					geom.removeBoundaries();
					break;
				}
		}
		if(geom.hasElementTextures()) geom.setElementTextures(newTexture);
		// Edge stars are rebuilt because connectivity changed.
		if (geom.isEnabledEdges()) geom.makeEdgeStars();
		
	}	// quadrisection

    /**
     * RefineSqrt3 level.
     */
    public void refineSqrt3() {
        // The level is recorded before the element-set overload refines the workshop's geometry.
        m_refineSequence.addEntry(7);
        refineSqrt3((PgElementSet) m_geom);
    }


	/*
	 * Refines a triangle mesh in place by inserting a centroid in each triangle, splitting it into
	 * three, and then flipping old interior edges so that each joins the centroids on its two sides. A
	 * first pass classifies each triangle as interior, split alone at the boundary, or paired with a
	 * neighbouring boundary triangle. From that it counts the vertices and elements the result needs,
	 * so arrays, vector fields and boundary polygons are resized before any geometry is built. A
	 * second pass builds the new elements and neighbour rows, fills in new vertices with their colors,
	 * textures and vector values, and gathers smoothed positions of the old vertices in a side array.
	 * Old positions are read from the geometry throughout and overwritten only at the end, after which
	 * elements, neighbours and boundaries are installed and normals and edge stars rebuilt.
	 */
	// Square-root-3 refinement: splits triangles and fixes up neighbour and boundary data.
	public static void refineSqrt3(PgElementSet geom) {
		// The splitting below assumes every element has exactly three corners, so other polygons
		// are triangulated first.
		if (geom.getDimOfElements() != 3) {
			PgElementSet.triangulate(geom);
		}

		// Later steps read neighbour slot k as the element across the edge opposite corner k, with
		// -1 for a boundary edge, so a missing or inconsistent neighbour table is rebuilt.
		if (!geom.checkNeighbour(false)) {
			geom.makeNeighbour();
		}
		geom.removeUnusedVertices();
		geom.markBoundary();

		// These arrays describe the unrefined mesh and stay in the geometry until setElements and
		// setNeighbours near the end, so vertex stars and old positions remain readable during the
		// second pass.
		int numOldElements = geom.getNumElements();
		int numOldVertices = geom.getNumVertices();
		PiVector[] elements = geom.getElements();
		PiVector[] neighbours = geom.getNeighbours();

		// -1: interior element, -2: boundary element split on its own, otherwise the paired element
		PiVector pairing = new PiVector(numOldElements);
		pairing.setConstant(-1);
		// extraVertices counts vertices beyond the one centroid reserved per old element and can
		// go negative for pairs; numNewElements is the final total, with each old element keeping
		// its index as one of its children.
		int extraVertices = 0, numNewElements = 0;

		// Only the first and last vertex of each boundary polygon are flagged; flagged vertices
		// block pairing and are exempt from the boundary smoothing rules.
		boolean[] isBnd = new boolean[numOldVertices];

		// vertices holds the new positions of old vertices; smooth marks vertices already given
		// the closed-star rule, so a vertex shared by several triangles gets that rule once.
		PdVector[] vertices = new PdVector[numOldVertices];
		boolean[] smooth = new boolean[numOldVertices];

		geom.markBoundary();
		if (geom.hasBoundary()) {
			PgBndPolygon[] bnd = geom.getBoundaries();
			int numBnds = bnd.length;
			for (int j = 0; j < numBnds; j++) {
				int nv = bnd[j].getNumVertices();
				PiVector vertex = bnd[j].getVertexInd();
				isBnd[vertex.m_data[0]] = true;
				isBnd[vertex.m_data[nv - 1]] = true;
			}
		}

		for (int i = 0; i < numOldVertices; i++) {
			// Interior vertices tagged 14 start as a zero vector, so their result is only what the
			// later blends add; all others start as a copy of their current position.
			if (geom.hasTagVertex(i, 14) && !isBnd[i])
				vertices[i] = new PdVector(geom.getDimOfVertices());
			else
				vertices[i] = PdVector.copyNew(geom.getVertex(i));
		}

		// Elements already paired by a lower-index partner are skipped, so each pair is counted
		// once.
		for (int i = 0; i < numOldElements; i++) {
			if (pairing.m_data[i] == -1) {

				if (neighbours[i].m_data[0] == -1 || neighbours[i].m_data[1] == -1 || neighbours[i].m_data[2] == -1) {

					// With two or three boundary edges the triangle is split on its own into three
					// children plus one child and one midpoint vertex per boundary edge; two
					// boundary edges give five elements and two extra vertices.
					if ((neighbours[i].m_data[0] == -1 && neighbours[i].m_data[1] == -1) || (neighbours[i].m_data[0] == -1 && neighbours[i].m_data[2] == -1)
							|| (neighbours[i].m_data[1] == -1 && neighbours[i].m_data[2] == -1)) {
						pairing.m_data[i] = -2;
						numNewElements += 3;

						if (neighbours[i].m_data[0] == -1) {
							numNewElements++;
							extraVertices++;
						}
						if (neighbours[i].m_data[1] == -1) {
							numNewElements++;
							extraVertices++;
						}
						if (neighbours[i].m_data[2] == -1) {
							numNewElements++;
							extraVertices++;
						}
					} else {
						// Exactly one boundary edge here; j becomes the corner opposite it.
						int j = 0;
						if (neighbours[i].m_data[1] == -1)
							j = 1;
						if (neighbours[i].m_data[2] == -1)
							j = 2;

						// The smaller of the other two corner indices decides which interior
						// neighbour is tried as a partner: the one across the edge opposite that
						// corner.
						if (elements[i].m_data[(j + 1) % 3] < elements[i].m_data[(j + 2) % 3]) {
							int pos = neighbours[i].m_data[(j + 1) % 3];
							// nbInd becomes the candidate's corner that equals corner j of this
							// triangle.
							int nbInd = 0;
							if (elements[pos].m_data[1] == elements[i].m_data[j])
								nbInd = 1;
							if (elements[pos].m_data[2] == elements[i].m_data[j])
								nbInd = 2;

							int oppInd = geom.getOppVertexInd(i, (j + 1) % 3);

							// Pairing needs the candidate's edge opposite the shared corner to be
							// a boundary edge, its other listed edge to be interior, its opposite
							// vertex index not to exceed the shared boundary vertex, that vertex
							// not to be flagged, and both triangles to hold the shared corner at
							// position 0, which the pair branch below relies on.
							if ((neighbours[pos].m_data[nbInd] == -1) && (oppInd <= elements[i].m_data[(j + 2) % 3])
									&& (!isBnd[elements[i].m_data[(j + 2) % 3]])
									&& (neighbours[pos].m_data[(nbInd + 2) % 3] != -1) && (j == 0) && (nbInd == 0)) {
								// Two triangles become three elements sharing one new vertex: the
								// -2 here plus the +1 below take back all but one of the two
								// reserved centroids.
								pairing.m_data[i] = pos;
								pairing.m_data[pos] = i;
								numNewElements += 3;
								extraVertices -= 2;
							} else {
								// Without a partner the triangle is split alone into four
								// elements, and with the +1 below it gets a centroid plus a
								// boundary midpoint.
								pairing.m_data[i] = -2;
								numNewElements += 4;
							}
						} else {
							int pos = neighbours[i].m_data[(j + 2) % 3];
							int nbInd = 0;
							if (elements[pos].m_data[1] == elements[i].m_data[j])
								nbInd = 1;
							if (elements[pos].m_data[2] == elements[i].m_data[j])
								nbInd = 2;

							int oppInd = geom.getOppVertexInd(i, (j + 2) % 3);

							if ((neighbours[pos].m_data[nbInd] == -1) && (oppInd <= elements[i].m_data[(j + 1) % 3])
									&& (!isBnd[elements[i].m_data[(j + 1) % 3]])
									&& (neighbours[pos].m_data[(nbInd + 1) % 3] != -1) && (j == 0) && (nbInd == 0)) {
								pairing.m_data[i] = pos;
								pairing.m_data[pos] = i;
								numNewElements += 3;
								extraVertices -= 2;
							} else {
								pairing.m_data[i] = -2;
								numNewElements += 4;
							}
						}
						extraVertices += 1;
					}
				} else {
					// Interior triangles become three children around their centroid.
					pairing.m_data[i] = -1;
					numNewElements += 3;
				}
			}
		}

		// For example 10 old vertices and 4 old elements, two interior and one pair, give
		// extraVertices -1 and 13 vertices: two centroids plus one pair vertex.
		int numNewVertices = numOldVertices + numOldElements + extraVertices;
		// Each boundary polygon grows by one slot per edge whose element is split alone or is the
		// lower-index member of a pair; the gaps are filled with vertex indices during the second
		// pass.
		if (geom.hasBoundary()) {
			PgBndPolygon[] bnd = geom.getBoundaries();
			int numBnds = bnd.length;
			for (int j = 0; j < numBnds; j++) {
				int oldNum = bnd[j].getNumVertices();
				PiVector elementInd = bnd[j].getElementInd();
				int nv = oldNum;

				for (int k = 0; k < (oldNum - 1); k++) {
					if (pairing.m_data[elementInd.m_data[k]] == -2)
						nv++;
					else if (pairing.m_data[elementInd.m_data[k]] > elementInd.m_data[k])
						nv++;
				}
				bnd[j].setNumVertices(nv);

				PiVector vertex = bnd[j].getVertexInd();
				int l = nv - 1;
				vertex.m_data[l] = vertex.m_data[oldNum - 1];

				// Entries move back to front so the target index l never drops below the source
				// index k and no unread entry is overwritten; for a pair only one of its two edges
				// gets a -1 gap, so each pair adds exactly one slot.
				for (int k = oldNum - 2; k >= 0; k--) {
					if (pairing.m_data[elementInd.m_data[k]] == -2) {
						vertex.m_data[--l] = -1;
						vertex.m_data[--l] = vertex.m_data[k];
					} else if (pairing.m_data[elementInd.m_data[k]] > elementInd.m_data[k]) {
						vertex.m_data[--l] = vertex.m_data[k];
					} else {
						vertex.m_data[--l] = -1;
						vertex.m_data[--l] = vertex.m_data[k];
					}
				}
			}
		}
		// The vertex array now has room for the new vertices, which are written from index
		// numOldVertices upwards.
		geom.setNumVertices(numNewVertices);

		// Fields based on 0 are sized like the vertex array and those based on 1 like the element
		// array; their new entries are filled alongside the geometry below.
		if (geom.getNumVectorFields() > 0) {
			int nf = geom.getNumVectorFields();
			for (int k = 0; k < nf; k++) {
				PgVectorField vf = geom.getVectorField(k);
				if (vf.getBasedOn() == 0)
					vf.setNumVectors(numNewVertices);
				else if (vf.getBasedOn() == 1)
					vf.setNumVectors(numNewElements);
			}
		}

		// Element colors are gathered in fresh arrays indexed like newElem and installed only at
		// the end; element textures are dropped rather than split.
		Color[] eColors = new Color[0];
		Color[] eBackColors = new Color[0];
		if (geom.hasElementColors())
			eColors = new Color[numNewElements];
		if (geom.hasElementBackColors())
			eBackColors = new Color[numNewElements];
		if (geom.hasElementTextures())
			geom.removeTexture();

		int newVertexInd = numOldVertices;
		PiVector[] newElem = new PiVector[numNewElements];
		PiVector[] newNb = new PiVector[numNewElements];

		// Old element i keeps index i as its first child, so its row is copied in place and
		// rewritten later; new children are appended from numOldElements.
		for (int i = 0; i < numOldElements; i++)
			newNb[i] = PiVector.copyNew(neighbours[i]);

		int newElemInd = numOldElements;
		PgVertexStar vertStar = new PgVertexStar();
		for (int i = 0; i < numOldElements; i++) {
			// Interior and lone-split triangles are handled here; a pair is handled once at its
			// lower index by the branch further down.
			if (pairing.m_data[i] < 0) {
				// The centroid averages the three corners, e.g. (0,0), (3,0) and (0,3) give (1,1).
				PdVector vec = PdVector.copyNew(geom.getVertex(elements[i].m_data[0]));
				vec.add(geom.getVertex(elements[i].m_data[1]));
				vec.add(geom.getVertex(elements[i].m_data[2]));
				vec.multScalar(1 / 3.);
				geom.setVertex(newVertexInd, vec);

				if (geom.hasVertexColors()) {
					// Blending the first two colors half and half and then taking 2/3 of that with
					// 1/3 of the third gives each corner an equal third.
					geom.setVertexColor(newVertexInd, PdColor.blend(2 / 3., PdColor.blend(0.5,
							geom.getVertexColor(elements[i].m_data[0]), 0.5, geom.getVertexColor(elements[i].m_data[1])), 1/3.,
						geom.getVertexColor(elements[i].m_data[2])));
				}

				if (geom.hasVertexTextures()) {
					PdVector[] texture = geom.getVertexTextures();
					// The texture coordinate sums a third of each corner, the third term being
					// added by blendBase.
					texture[newVertexInd] = PdVector.blendNew(1 / 3., texture[elements[i].m_data[0]], 1
							/ 3., texture[elements[i].m_data[1]]);
					texture[newVertexInd].blendBase(texture[newVertexInd], 1 / 3., texture[elements[i].m_data[2]]);
				}

				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 0)
							vf.setVector(
								newVertexInd,
								PdVector.blendNew(1 / 3., vf.getVector(elements[i].m_data[0]), 1 / 3.,
									vf.getVector(elements[i].m_data[1]), 1 / 3.,
									vf.getVector(elements[i].m_data[2])));
					}
				}

				// The children are (c,v0,v1) at i, (c,v1,v2) at newElemInd and (c,v2,v0) at
				// newElemInd+1, with centroid c first; each keeps the old neighbour across its
				// outer edge in slot 0 and its two siblings in slots 1 and 2.
				newElem[i] = new PiVector(newVertexInd, elements[i].m_data[0], elements[i].m_data[1]);
				newElem[newElemInd] = new PiVector(newVertexInd, elements[i].m_data[1], elements[i].m_data[2]);
				newNb[newElemInd] = new PiVector(newNb[i].m_data[0], newElemInd + 1, i);

				// The outer neighbour of the new child still lists i, so that entry is redirected
				// to keep adjacency symmetric.
				if (newNb[i].m_data[0] != -1)
					for (int k = 0; k < 3; k++)
						if (newNb[newNb[newElemInd].m_data[0]].m_data[k] == i)
							newNb[newNb[newElemInd].m_data[0]].m_data[k] = newElemInd;

				newElem[newElemInd + 1] = new PiVector(newVertexInd, elements[i].m_data[2],
					elements[i].m_data[0]);
				newNb[newElemInd + 1] = new PiVector(newNb[i].m_data[1], i, newElemInd);

				if (newNb[i].m_data[1] != -1)
					for (int k = 0; k < 3; k++)
						if (newNb[newNb[newElemInd + 1].m_data[0]].m_data[k] == i)
							newNb[newNb[newElemInd + 1].m_data[0]].m_data[k] = newElemInd + 1;
				newVertexInd++;
				// Child i keeps the old neighbour across v0-v1, whose back-reference already
				// points to i.
				newNb[i] = new PiVector(newNb[i].m_data[2], newElemInd, newElemInd + 1);

				if (geom.hasElementColors()) {
					eColors[i] = geom.getElementColor(i);
					eColors[newElemInd] = geom.getElementColor(i);
					eColors[newElemInd + 1] = geom.getElementColor(i);
				}

				if (geom.hasElementBackColors()) {
					eBackColors[i] = geom.getElementBackColor(i);
					eBackColors[newElemInd] = geom.getElementBackColor(i);
					eBackColors[newElemInd + 1] = geom.getElementBackColor(i);
				}

				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 1) {
							vf.setVector(newElemInd, PdVector.copyNew(vf.getVector(i)));
							vf.setVector(newElemInd + 1, PdVector.copyNew(vf.getVector(i)));
						}
					}
				}

				// numDone counts children appended for this triangle, two so far; each boundary
				// edge adds one more.
				int numDone = 2;
				for (int k = 0; k < 3; k++) {
					// k visits child i, then newElemInd, then newElemInd+1.
					int pos = newElemInd + k - 1;
					if (k == 0)
						pos = i;

					// A child with no outer neighbour lies on a boundary edge, which is split at
					// its midpoint m into (c,v1,m), kept at pos, and (c,m,v2), appended.
					if (newNb[pos].m_data[0] == -1) {
						geom.setVertex(
							newVertexInd,
							PdVector.blendNew(1 / 2., geom.getVertex(newElem[pos].m_data[1]), 1 / 2.,
								geom.getVertex(newElem[pos].m_data[2])));
						if (geom.hasVertexColors()) {
							geom.setVertexColor(newVertexInd, PdColor.blend(0.5,
								geom.getVertexColor(newElem[pos].m_data[1]), 0.5,
								geom.getVertexColor(newElem[pos].m_data[2])));
						}
						if (geom.hasVertexTextures()) {
							PdVector[] texture = geom.getVertexTextures();
							texture[newVertexInd] = PdVector.blendNew(1 / 2., texture[newElem[pos].m_data[1]],
								1 / 2., texture[newElem[pos].m_data[2]]);
						}

						if (geom.getNumVectorFields() > 0) {
							int nf = geom.getNumVectorFields();
							for (int l = 0; l < nf; l++) {
								PgVectorField vf = geom.getVectorField(l);
								if (vf.getBasedOn() == 0)
									vf.setVector(newVertexInd, PdVector.blendNew(1 / 2., vf
										.getVector(newElem[pos].m_data[1]), 1 / 2., vf
										.getVector(newElem[pos].m_data[2])));
							}
						}

						// The midpoint fills the -1 gap between the edge's two endpoints in the
						// boundary polygon, in either direction of travel.
						if (geom.hasBoundary()) {
							PgBndPolygon[] bnd = geom.getBoundaries();
							int numBnds = bnd.length;
							for (int l = 0; l < numBnds; l++) {
								int nv = bnd[l].getNumVertices();
								PiVector vertex = bnd[l].getVertexInd();
								for (int s = 0; s < nv - 2; s++) {
									if ((vertex.m_data[s] == newElem[pos].m_data[1] && vertex.m_data[s + 2] == newElem[pos].m_data[2])
											|| (vertex.m_data[s + 2] == newElem[pos].m_data[1] && vertex.m_data[s] == newElem[pos].m_data[2]))
										vertex.m_data[s + 1] = newVertexInd;
								}
							}
						}

						newElem[newElemInd + numDone] = PiVector.copyNew(newElem[pos]);
						newNb[newElemInd + numDone] = PiVector.copyNew(newNb[pos]);

						newElem[newElemInd + numDone].m_data[1] = newVertexInd;
						if (geom.hasElementColors()) {
							eColors[newElemInd + numDone] = eColors[pos];
						}
						if (geom.hasElementBackColors()) {
							eBackColors[newElemInd + numDone] = eBackColors[pos];
						}
						if (geom.getNumVectorFields() > 0) {
							int nf = geom.getNumVectorFields();
							for (int l = 0; l < nf; l++) {
								PgVectorField vf = geom.getVectorField(l);
								if (vf.getBasedOn() == 1)
									vf.setVector(newElemInd + numDone, PdVector.copyNew(vf.getVector(pos)));
							}
						}

						// pos and the copy now share edge c-m, and the sibling that faced edge
						// c-v2 is redirected from pos to the copy.
						newElem[pos].m_data[2] = newVertexInd;
						newNb[newElemInd + numDone].m_data[2] = pos;
						newNb[pos].m_data[1] = newElemInd + numDone;

						for (int l = 0; l < 3; l++)
							if (newNb[newNb[newElemInd + numDone].m_data[1]].m_data[l] == pos)
								newNb[newNb[newElemInd + numDone].m_data[1]].m_data[l] = newElemInd + numDone;
						numDone++;
						newVertexInd++;
					}
				}
				// A triangle with two boundary edges ends with numDone 4, which with i itself
				// gives the five elements counted earlier.
				newElemInd += numDone;

				// The star is built from the unrefined elements and positions, since neither is
				// replaced in geom until after this loop.
				for (int k = 0; k < 3; k++) {
					if (! smooth[elements[i].m_data[k]]) {
						vertStar.makeVertexStar(geom, elements[i].m_data[k], i);

						PiVector vertexLink = vertStar.getLink();

						if (vertStar.isClosed()) {
							int nv = vertexLink.getSize();
							// For a closed star of valence n the vertex becomes (1-alpha) of
							// itself plus alpha/n of each link vertex; with n = 6, alpha =
							// (4-2*0.5)/9 = 1/3, giving weights 2/3 and 1/18.
							double alpha = (4 - 2 * Math.cos((2 * Math.PI) / nv)) / 9.;
							vertices[elements[i].m_data[k]].multScalar((1 - alpha));

							double lv = alpha / nv;
							for (int l = 0; l < nv; l++) {
								vertices[elements[i].m_data[k]].blendBase(
									vertices[elements[i].m_data[k]], lv, geom.getVertex(vertexLink.m_data[l]));
							}
							smooth[elements[i].m_data[k]] = true;
						} else if ((pairing.m_data[i] == -2) && ! isBnd[elements[i].m_data[k]]) {
							if (neighbours[i].m_data[(k + 1) % 3] == -1) {
								vertices[elements[i].m_data[k]].blend(
									1, vertices[elements[i].m_data[k]], 7 / 18., geom
										.getVertex(elements[i].m_data[k]), 1 / 9., geom
										.getVertex(elements[i].m_data[(k + 2) % 3]));
							}

							if (neighbours[i].m_data[(k + 2) % 3] == -1) {
								vertices[elements[i].m_data[k]].blend(
									1, vertices[elements[i].m_data[k]], 7 / 18., geom
										.getVertex(elements[i].m_data[k]), 1 / 9., geom
										.getVertex(elements[i].m_data[(k + 1) % 3]));
							}
						}
					}
				}
			}
			else if (pairing.m_data[i] > i) {

				if (! smooth[elements[i].m_data[0]]) {
					vertStar.makeVertexStar(geom, elements[i].m_data[0], i);

					PiVector vertexLink = vertStar.getLink();
					int nv = vertexLink.getSize();

					double alpha = (4 - 2 * Math.cos((2 * Math.PI) / nv)) / 9.;
					vertices[elements[i].m_data[0]].multScalar(1 - alpha);

					double lv = alpha / nv;
					for (int k = 0; k < nv; k++) {
						vertices[elements[i].m_data[0]].blendBase(vertices[elements[i].m_data[0]], lv,
							geom.getVertex(vertexLink.m_data[k]));
					}
					smooth[elements[i].m_data[0]] = true;
				}

				newElem[i] = PiVector.copyNew(elements[i]);

				// vertMove, the larger of the other two corner indices, is the boundary vertex the
				// partner shares, and fix1 is the far end of this triangle's boundary edge; either
				// rotation puts vertMove first, sets the boundary slot to -1 and points the
				// partner slot at the new middle element.
				int vertMove = elements[i].m_data[1];
				int fix1 = elements[i].m_data[2];

				if (elements[i].m_data[2] > elements[i].m_data[1]) {
					vertMove = elements[i].m_data[2];
					fix1 = elements[i].m_data[1];

					newElem[i].m_data[0] = elements[i].m_data[2];
					newElem[i].m_data[1] = elements[i].m_data[0];
					newElem[i].m_data[2] = elements[i].m_data[1];

					newNb[i].m_data[0] = newNb[i].m_data[2];
					newNb[i].m_data[2] = newElemInd;
					newNb[i].m_data[1] = -1;
				} else {
					newElem[i].m_data[0] = elements[i].m_data[1];
					newElem[i].m_data[1] = elements[i].m_data[2];
					newElem[i].m_data[2] = elements[i].m_data[0];

					newNb[i].m_data[0] = newNb[i].m_data[1];
					newNb[i].m_data[1] = newElemInd;
					newNb[i].m_data[2] = -1;
				}

				// The partner's copy at newElemInd becomes the middle triangle; which corner takes
				// the new vertex depends on whether the partner lists vertMove at position 2 or 1.
				int pos = pairing.m_data[i];

				newElem[newElemInd] = PiVector.copyNew(elements[pos]);
				newNb[newElemInd] = PiVector.copyNew(newNb[pos]);

				if (geom.hasElementColors()) {
					eColors[i] = geom.getElementColor(i);
					eColors[pos] = geom.getElementColor(pos);
					eColors[newElemInd] = PdColor.blend(0.5, eColors[i], 0.5, eColors[pos]);
				}

				if (geom.hasElementBackColors()) {
					eBackColors[i] = geom.getElementBackColor(i);
					eBackColors[pos] = geom.getElementBackColor(pos);
					eBackColors[newElemInd] = PdColor.blend(0.5, eBackColors[i], 0.5, eBackColors[pos]);
				}

				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 1)
							vf.setVector(newElemInd, PdVector.blendNew(1 / 2., vf.getVector(i), 1 / 2., vf
								.getVector(pos)));
					}
				}

				newElem[pos] = PiVector.copyNew(elements[pos]);

				int vertexInd = -1;
				int move = -1;
				if (elements[pos].m_data[2] == vertMove) {
					// move is the partner's far boundary end; afterwards the three triangles fan
					// around corner 0, with pos holding the new vertex first beside move.
					move = elements[pos].m_data[1];

					newElem[newElemInd].m_data[1] = newVertexInd;

					newElem[pos].m_data[2] = newElem[pos].m_data[1];
					newElem[pos].m_data[1] = newElem[pos].m_data[0];
					newElem[pos].m_data[0] = newVertexInd;

					newNb[newElemInd].m_data[2] = pos;

					newNb[pos].m_data[1] = newNb[pos].m_data[0];
					newNb[pos].m_data[0] = newNb[pos].m_data[2];
					newNb[pos].m_data[2] = newElemInd;
				} else {
					move = elements[pos].m_data[2];
					newElem[newElemInd].m_data[2] = newVertexInd;

					newElem[pos].m_data[1] = newElem[pos].m_data[2];
					newElem[pos].m_data[2] = newElem[pos].m_data[0];
					newElem[pos].m_data[0] = newVertexInd;

					newNb[newElemInd].m_data[1] = pos;

					newNb[pos].m_data[2] = newNb[pos].m_data[0];
					newNb[pos].m_data[0] = newNb[pos].m_data[1];
					newNb[pos].m_data[1] = newElemInd;
				}

				// Unflagged fix1 and move get 2/15 of vertMove's old position and 11/30 of their
				// own added, and like the lone-split rule these add up across triangles.
				if (! isBnd[fix1]) {
					vertices[fix1].blend(1, vertices[fix1], 2 / 15., geom.getVertex(vertMove), 11 / 30.,
						geom.getVertex(fix1));
				}

				if (! isBnd[move]) {
					vertices[move].blend(1, vertices[move], 2 / 15., geom.getVertex(vertMove), 11 / 30.,
						geom.getVertex(move));
				}

				// The four boundary slots from fix1 to move, including the gap written earlier,
				// become fix1, vertMove, new vertex, move in travel order.
				if (geom.hasBoundary()) {
					PgBndPolygon[] bnd = geom.getBoundaries();
					int numBnds = bnd.length;
					for (int k = 0; k < numBnds; k++) {
						int nv = bnd[k].getNumVertices();
						PiVector vertex = bnd[k].getVertexInd();

						for (int l = 0; l < nv - 3; l++) {
							if ((vertex.m_data[l] == fix1 && vertex.m_data[l + 3] == move)) {
								vertex.m_data[l + 1] = vertMove;
								vertex.m_data[l + 2] = newVertexInd;
							} else if ((vertex.m_data[l] == move && vertex.m_data[l + 3] == fix1)) {
								vertex.m_data[l + 2] = vertMove;
								vertex.m_data[l + 1] = newVertexInd;
							}
						}
					}
				}

				// The two boundary edges are resampled into three: the new vertex lies at 1/3 move
				// + 2/3 vertMove and vertMove moves to 1/3 fix1 + 2/3 vertMove; fix1, vertMove,
				// move at -3, 0, 3 give -1 and 1, an even spacing.
				geom.setVertex(
					newVertexInd,
					PdVector.blendNew(1 / 3., geom.getVertex(move), 2 / 3., geom
						.getVertex(vertMove)));
				if (geom.hasVertexColors()) {
					geom.setVertexColor(newVertexInd, PdColor.blend(1/3., geom.getVertexColor(move), 2/3., geom.getVertexColor(vertMove)));
				}
				if (geom.hasVertexTextures()) {
					PdVector[] texture = geom.getVertexTextures();
					texture[newVertexInd] = PdVector.blendNew(1/3., texture[move], 2/3., texture[vertMove]);
				}
				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 0)
							vf.setVector(newVertexInd, PdVector.blendNew(1 / 3., vf.getVector(move), 2 / 3.,
								vf.getVector(vertMove)));
					}
				}

				newVertexInd++;

				// The moved position goes to the side array with the other old-vertex updates,
				// while its color, texture and vector values are overwritten in geom at once.
				vertices[vertMove] = PdVector.blendNew(1 / 3., geom.getVertex(fix1), 2 / 3., geom
					.getVertex(vertMove));
				if (geom.hasVertexColors()) {
					geom.setVertexColor(vertMove, PdColor.blend(1/3., geom.getVertexColor(fix1), 2/3., geom.getVertexColor(vertMove)));
				}
				if (geom.hasVertexTextures()) {
					PdVector[] texture = geom.getVertexTextures();
					texture[vertMove] = PdVector.blendNew(1/3., texture[fix1], 2/3., texture[vertMove]);
				}

				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 0)
							vf.setVector(vertMove, PdVector.blendNew(1 / 3., vf.getVector(fix1), 2 / 3.,
								vf.getVector(vertMove)));
					}
				}

				// One appended element per pair, matching the three elements counted earlier.
				newElemInd++;
			}
		}

		// Each element whose slot-0 neighbour has a higher index gets that shared edge flipped, so
		// every such edge is flipped once and -1 slots are skipped; for split children corner 0 is
		// the centroid, so an old edge becomes one joining two centroids.
		for (int i = 0; i < numNewElements; i++) {
			int pos = newNb[i].m_data[0];
			if (pos > i) {
				PiVector e1 = PiVector.copyNew(newElem[i]);
				PiVector e2 = PiVector.copyNew(newElem[pos]);
				PiVector n1 = PiVector.copyNew(newNb[i]);
				PiVector n2 = PiVector.copyNew(newNb[pos]);

				// With e1 = (a,b,c) and e2 = (d,c,b) the results are (c,a,d) and (b,d,a); the else
				// branch takes e2 listed as (d,b,c). Both keep each other in slot 0 across the new
				// edge a-d, so the visit from pos is skipped.
				if (e1.m_data[1] == e2.m_data[2]) {
					newElem[i].m_data[0] = e1.m_data[2];
					newElem[i].m_data[1] = e1.m_data[0];
					newElem[i].m_data[2] = e2.m_data[0];

					newElem[pos].m_data[0] = e2.m_data[2];
					newElem[pos].m_data[1] = e2.m_data[0];
					newElem[pos].m_data[2] = e1.m_data[0];

					// Each triangle takes over one outer edge of the other, so the element across
					// that edge is redirected from its old owner to the new one.
					newNb[i].m_data[1] = n2.m_data[2];
					newNb[i].m_data[2] = n1.m_data[1];

					newNb[pos].m_data[1] = n1.m_data[2];
					newNb[pos].m_data[2] = n2.m_data[1];

					if (newNb[i].m_data[1] != -1)
						for (int k = 0; k < 3; k++)
							if (newNb[newNb[i].m_data[1]].m_data[k] == pos)
								newNb[newNb[i].m_data[1]].m_data[k] = i;
					if (newNb[pos].m_data[1] != -1)
						for (int k = 0; k < 3; k++)
							if (newNb[newNb[pos].m_data[1]].m_data[k] == i)
								newNb[newNb[pos].m_data[1]].m_data[k] = pos;
				} else {
					newElem[i].m_data[0] = e1.m_data[2];
					newElem[i].m_data[1] = e1.m_data[0];
					newElem[i].m_data[2] = e2.m_data[0];

					newElem[pos].m_data[0] = e2.m_data[1];
					newElem[pos].m_data[1] = e1.m_data[0];
					newElem[pos].m_data[2] = e2.m_data[0];

					newNb[i].m_data[1] = n2.m_data[1];
					newNb[i].m_data[2] = n1.m_data[1];

					newNb[pos].m_data[1] = n2.m_data[2];
					newNb[pos].m_data[2] = n1.m_data[2];

					if (newNb[i].m_data[1] != -1)
						for (int k = 0; k < 3; k++)
							if (newNb[newNb[i].m_data[1]].m_data[k] == pos)
								newNb[newNb[i].m_data[1]].m_data[k] = i;
					if (newNb[pos].m_data[2] != -1)
						for (int k = 0; k < 3; k++)
							if (newNb[newNb[pos].m_data[2]].m_data[k] == i)
								newNb[newNb[pos].m_data[2]].m_data[k] = pos;
				}

				// Both flipped triangles get the average of their two element colors and element
				// vector values.
				if (geom.hasElementColors()) {
					eColors[i] = PdColor.blend(0.5, eColors[i], 0.5, eColors[pos]);
					eColors[pos] = eColors[i];
				}

				if (geom.hasElementBackColors()) {
					eBackColors[i] = PdColor.blend(0.5, eBackColors[i], 0.5, eBackColors[pos]);
					eBackColors[pos] = eBackColors[i];
				}

				if (geom.getNumVectorFields() > 0) {
					int nf = geom.getNumVectorFields();
					for (int k = 0; k < nf; k++) {
						PgVectorField vf = geom.getVectorField(k);
						if (vf.getBasedOn() == 1) {
							vf.setVector(i, PdVector
								.blendNew(0.5, vf.getVector(i), 0.5, vf.getVector(pos)));
							vf.setVector(pos, PdVector.copyNew(vf.getVector(i)));
						}
					}
				}
			}
		}

		// Old vertices take their new positions only now, after every smoothing and resampling
		// step has read the original ones.
		for (int i = 0; i < numOldVertices; i++)
			geom.setVertex(i, vertices[i]);

		// Refined elements and neighbour rows replace the old ones together, since every neighbour
		// index refers to a position in newElem.
		geom.setNumElements(numNewElements);
		geom.setElements(newElem);
		if (geom.hasElementColors()) {
			geom.setElementColors(eColors);
		}
		if (geom.hasElementBackColors()) {
			geom.setElementBackColors(eBackColors);
		}
		geom.setNeighbours(newNb);

		if (geom.hasBoundary()) {
			boolean buildBnd = true;
			PgBndPolygon[] bnd = geom.getBoundaries();

			// Element indices of each boundary polygon are rebuilt from its refined vertex list;
			// if any polygon fails, all boundaries are removed.
			for (PgBndPolygon element : bnd) {
				boolean bnd_success = element.makeElementInd();
				if (! bnd_success) {
					buildBnd = false;
					break;
				}
			}

			if (! buildBnd)
				geom.removeBoundaries();
		}

		// Normals and edge stars are rebuilt only where they existed, since the old ones no longer
		// match the refined mesh.
		if (geom.hasVertexNormals()) {
			geom.makeVertexNormals();
		}

		if (geom.hasElementNormals()) {
			geom.makeElementNormals();
		}

		if (geom.isEnabledEdges()) {
			geom.makeEdgeStars();
		}
	}


	/*
	 * Performs one in-place step of Doo-Sabin subdivision on a polygonal element set, carrying element
	 * and vertex colors, textures and vector fields along with the geometry. It first sizes the new
	 * arrays from element, neighbour and boundary counts. It then walks each vertex star to number the
	 * new vertices, build one face per old vertex and record, for each old edge, the new vertices and
	 * elements on both its sides. A second pass places the new corners of every old element by
	 * weighted averaging, and a third turns each edge record into a quad and moves boundary-side
	 * vertices onto the old boundary edge. Finally the arrays are written back, boundary polygons are
	 * rebuilt from the edge records, and normals and edge stars are recomputed where the set had them.
	 */
	/**
	 * Refines the element set by one step of Doo-Sabin subdivision.
	 * Each old element, vertex and edge gives one element of the refined set.
	 * @param set element set, refined in place.
	 */
	public static void refineDooSabin(PgElementSet set) {

		double m_tempd1, m_temp1, m_tempd2;
		int  m_tempi1, m_tempi2, m_tempi3, m_tempi4;
		int i, j, k, l, num, length;
		double  sqrdis;
		Color   col, run_color;
		PdVector v1,v2,v3;
		PiVector nei, vert_indices, vert_links, elem_indices, locind, vert_loc;
		int rev_indices_eb, rev_indices_ef;
		// One star object is reused for every vertex; makeVertexStar refills it on each pass of
		// the vertex loop.
		PgVertexStar pvs = new PgVertexStar();
		// Next free vertex index in the refined set. New vertices are numbered from num_vert
		// upwards, while slot 0 of each vertex face reuses the old index i.
		int num_red_vert = 0;
		
		int num_elems = set.getNumElements();
		int num_vert = ((PgPointSet)set).getNumVertices();
		PiVector elements[] = set.getElements();
		PdVector vertices[] = ((PgPointSet)set).getVertices();
		boolean vert_col = ((PgPointSet)set).hasVertexColors();
		boolean vert_t = ((PgPointSet)set).hasVertexTextures();
		boolean elem_t = set.hasElementTextures();
		boolean elem_col = set.hasElementColors();
		boolean elem_back_col = set.hasElementBackColors();
		Color[] bcol_v = new Color[2];
		PdVector[] tcol_ef = new PdVector[2];
		PdVector[] tcol_ev = new PdVector[2];
		
		//边界
		boolean[] BND = new boolean[num_vert];
		// Only the first and last vertex of each boundary polygon are marked. These endpoints keep
		// a copy of their original position in the refined set.
		if ( set.hasBoundary() ) {
			PgBndPolygon[] bnd_set = set.getBoundaries();
			for (j = 0; j < bnd_set.length; ++j) {
				BND[bnd_set[j].getVertexInd().m_data[0]] = true;
				BND[bnd_set[j].getVertexInd().m_data[((PgPointSet)bnd_set[j]).getNumVertices()-1]] = true;
			}
		}	
		
		// count the vertices and elements of the refined set
		int mem_per_bnd_v = 0;
		// Elements = old elements (shrunk in place) + one face per old vertex + one face per edge.
		// The loop counts an edge once, in the element whose neighbour there has a smaller index;
		// -1 is smaller than every i, so boundary edges count as well. A cube of 6 quads, 8
		// vertices and 12 edges gives 26.
		int mem_per_elem = num_elems+num_vert;
		j=0;
		for (i=0; i< num_vert; ++i) {
			if (BND[i]) {++j;}
		}
		// Vertices = one per element corner (the k sums), two per boundary edge (the -1
		// neighbours), plus one per marked endpoint. The cube gives 24 corners and nothing else.
		// This must equal the indices handed out in the star walk, or the arrays overflow.
		mem_per_bnd_v += j;
		for (i=0; i<num_elems; ++i) {
			nei = set.getNeighbour(i);
			k = nei.getSize();
			for (j=0; j< k; ++j) {
				if (nei.m_data[j]<i) {++mem_per_elem;}
				if (nei.m_data[j] == -1) {mem_per_bnd_v+=2;}
			}
			mem_per_bnd_v += k;
		}
		
		// dual_ev[v] holds each edge from v to a higher-index vertex as 9 ints. Slot 0 is the
		// other endpoint; slots 1-4 are the new vertex and element before, then after, the edge as
		// seen from v. Slots 5-8 are the same as seen from the other endpoint, and -1 marks a
		// missing element on a boundary.
		PiVector[][] dual_ev;
		dual_ev = new PiVector[num_vert][];
		
		PdVector[] vert = new PdVector[mem_per_bnd_v];
		PiVector[] elem = new PiVector[mem_per_elem];
		
        // The first num_elems slots keep the old colors, because element i stays element i as the
        // shrunken inner face; the remaining slots are filled later.
        Color[] new_elem_col_bd = new Color[mem_per_elem];
        if ( elem_col ) {
			for (i = 0; i<num_elems; ++i) {
				new_elem_col_bd[i] = set.getElementColor(i);					
			}
        }
		
        Color[] new_elem_back_col_bd = new Color[mem_per_elem];
        if ( elem_back_col ) {
    		for (i = 0; i<num_elems; ++i) {
    					new_elem_back_col_bd[i] = set.getElementBackColor(i);
    		}
        }
        
        int num_vf = ((PgPointSet)set).getNumVectorFields();
        PgVectorField field;
        PdVector[][] new_field = new PdVector[num_vf][];
        // Element-based fields copy the vectors of the old elements now, while vertex-based fields
        // get empty arrays that the later passes fill.
        for (i=0; i< num_vf; ++i) {
			field = ((PgPointSet)set).getVectorField(i);
			// based on 1: vectors per element, 0: vectors per vertex
			if (field.getBasedOn() == 1) {
				new_field[i] = new PdVector[mem_per_elem];
				for (j=0; j<num_elems; ++j) {
					new_field[i][j] = PdVector.copyNew(field.getVector(j));
				}
			} else {
					new_field[i] = new PdVector[mem_per_bnd_v];
			}
		}      	

        Color[] vert_col_bd = new Color[mem_per_bnd_v];
        PdVector[] t_bd = new PdVector[mem_per_bnd_v];
		// new elements of the same size as the old elements
		for (i=0; i<num_elems; ++i) {
			elem[i] = new PiVector(elements[i].getSize());
		}
		
		// f_ind[v] becomes the face of old vertex v and is stored as element num_elems+v.
		PiVector[] f_ind = new PiVector[num_vert];
		
		//level0
		num_red_vert = num_vert;
		// Runs through the appended elements: vertex faces first
		// (num_elems..num_elems+num_vert-1), then edge faces.
		int pc_ind_e_old = num_elems;
		PiVector atv_old = PgVertexStar.getElementPerVertex(set);
		// Vertices must be visited in increasing order. An edge record is created at its lower
		// endpoint and completed at the higher one, and the completion lookup into
		// dual_ev[m_tempi3] relies on m_tempi3 < i having been processed already.
		for (i=0; i<num_vert; ++i ) {
			pvs.makeVertexStar(set, i, atv_old.m_data[i]);
			vert_indices = pvs.getElement();
			vert_links = pvs.getLink();
			locind = pvs.getVertexLocInd();
			num = pvs.getSize();
			// In a closed star with num elements, link edge j lies between element j-1 and element
			// j (cyclically). New vertex f_ind[j] is i's corner inside element vert_indices[j].
			if ( pvs.isClosed() ) {
				f_ind[i] = new PiVector(num);
				f_ind[i].m_data[0] = i;
				for (j=1; j<num; ++j) {
								f_ind[i].m_data[j] = num_red_vert;
								++num_red_vert;
				}
				for (j=0; j<num; ++j) {
								// Every corner of every incident element gets its own new vertex,
								// which is what pulls the faces apart.
								elem[vert_indices.m_data[j]].m_data[locind.m_data[j]] = f_ind[i].m_data[j];
				}
				
				m_tempi2 = 0;
				for (j=0; j<num; ++j) {
							if ( vert_links.m_data[j]>i ) {++m_tempi2;}
				}
				dual_ev[i] = new PiVector[m_tempi2];
				
				m_tempi2 = 0;
				for (j=0; j<num; ++j) {
							m_tempi3 = vert_links.m_data[j];
							if ( m_tempi3>i ) {
								dual_ev[i][m_tempi2] = new PiVector(9);
								dual_ev[i][m_tempi2].m_data[0] = m_tempi3;
								// (num+j-1)%num wraps j=0 to the last element; for example, num=4
								// and j=0 read slot 3.
								dual_ev[i][m_tempi2].m_data[1] = f_ind[i].m_data[(num+j-1)%num];
								dual_ev[i][m_tempi2].m_data[2] = vert_indices.m_data[(num+j-1)%num];
								dual_ev[i][m_tempi2].m_data[3] = f_ind[i].m_data[j];
								dual_ev[i][m_tempi2].m_data[4] = vert_indices.m_data[j];
								m_tempi2++;
							} else {
								m_tempi4 = dual_ev[m_tempi3].length;
								for (k=0; k<m_tempi4; ++k) {
												if ( dual_ev[m_tempi3][k].m_data[0] == i ) {
													dual_ev[m_tempi3][k].m_data[5] = f_ind[i].m_data[(num+j-1)%num];
													dual_ev[m_tempi3][k].m_data[6] = vert_indices.m_data[(num+j-1)%num];
													dual_ev[m_tempi3][k].m_data[7] = f_ind[i].m_data[j];
													dual_ev[m_tempi3][k].m_data[8] = vert_indices.m_data[j];
												}
								}
							}
				}
			} else {
				// An open star's link has num+1 vertices, so the first and last edges are boundary
				// edges with one element. The extra f_ind slots hold the vertices that will sit on
				// those edges.
				if (BND[i]) {
					// Layout for a marked endpoint: slot 0 (i) keeps the old position, slots 1 and
					// num+2 lie on the two boundary edges, and slots 2..num+1 are corners. For
					// example, num=2 gives 5 entries.
					f_ind[i] = new PiVector(num+3);
					f_ind[i].m_data[0] = i;
					// Only here is a vertex taken over unchanged, and its texture and vertex-field
					// vectors are copied with it below.
					vert[i] = PdVector.copyNew(vertices[i]);
					for (j=1; j<(num+3); ++j) {
										f_ind[i].m_data[j] = num_red_vert;
										++num_red_vert;
					}
					for (j=0; j<num; ++j) {
									elem[vert_indices.m_data[j]].m_data[locind.m_data[j]] = f_ind[i].m_data[j+2];
					}
					
					m_tempi2 = 0;
					// Edge j lies between element j-1 and element j. At j==0 there is no previous
					// element and at j==num no next one, so those sides are stored as -1.
					for (j=0; j<(num+1); ++j) {
								if ( vert_links.m_data[j]>i ) {++m_tempi2;}
					}
					dual_ev[i] = new PiVector[m_tempi2];
					
					m_tempi2 = 0;
					for (j=0; j<(num+1); ++j) {
									m_tempi3 = vert_links.m_data[j];
									if ( m_tempi3>i ) {
													dual_ev[i][m_tempi2] = new PiVector(9);
													dual_ev[i][m_tempi2].m_data[0] = m_tempi3;
													dual_ev[i][m_tempi2].m_data[1] = f_ind[i].m_data[j+1];
													if ( j==0 ) {
														dual_ev[i][m_tempi2].m_data[2] = -1;
													} else {
														dual_ev[i][m_tempi2].m_data[2] = vert_indices.m_data[j-1];
													}
													dual_ev[i][m_tempi2].m_data[3] = f_ind[i].m_data[j+2];
													if ( j==num ) {
														dual_ev[i][m_tempi2].m_data[4] = -1;
													} else {
														dual_ev[i][m_tempi2].m_data[4] = vert_indices.m_data[j];
													}
													m_tempi2++;
									} else {
												m_tempi4 = dual_ev[m_tempi3].length;
												for (k=0; k<m_tempi4; ++k) {
													if ( dual_ev[m_tempi3][k].m_data[0] == i ) {
																dual_ev[m_tempi3][k].m_data[5] = f_ind[i].m_data[j+1];
																if ( j==0 ) {
																	dual_ev[m_tempi3][k].m_data[6] = -1;
																} else {
																	dual_ev[m_tempi3][k].m_data[6] = vert_indices.m_data[j-1];
																}
																dual_ev[m_tempi3][k].m_data[7] = f_ind[i].m_data[j+2];
																if ( j==num ) {
																	dual_ev[m_tempi3][k].m_data[8] = -1;
																} else {
																	dual_ev[m_tempi3][k].m_data[8] = vert_indices.m_data[j];
																}
													}
												}
									}
					}
					
					if ( vert_t ) {
								t_bd[i] = ((PgPointSet)set).getVertexTexture(i);
					}
					for (j=0; j<num_vf; ++j) {
								field = ((PgPointSet)set).getVectorField(j);
								if ( field.getBasedOn() == 0 ) {
									new_field[j][i] = PdVector.copyNew(field.getVector(i));
								}
					}
				} else {
					// For an unmarked boundary vertex, slot 0 (i) and slot num+1 lie on the
					// boundary edges and slots 1..num are corners. No vertex keeps the old
					// position, and vert[i] is set only by the boundary projection later.
					f_ind[i] = new PiVector(num+2);
					f_ind[i].m_data[0] = i;
					for (j=1; j<num+2; ++j) {
								f_ind[i].m_data[j] = num_red_vert;
								++num_red_vert;
					}
					for (j=0; j<num; ++j) {
									elem[vert_indices.m_data[j]].m_data[locind.m_data[j]] = f_ind[i].m_data[j+1];
					}

					m_tempi2 = 0;
					for (j=0; j<(num+1); ++j) {
									if ( vert_links.m_data[j]>i ) {++m_tempi2;}
					}
					dual_ev[i] = new PiVector[m_tempi2];
					
					m_tempi2 = 0;
					for (j=0; j<(num+1); ++j) {
									m_tempi3 = vert_links.m_data[j];
									if ( m_tempi3>i ) {
													dual_ev[i][m_tempi2] = new PiVector(9);
													dual_ev[i][m_tempi2].m_data[0] = m_tempi3;
													dual_ev[i][m_tempi2].m_data[1] = f_ind[i].m_data[j];
													if ( j == 0 ) {
														dual_ev[i][m_tempi2].m_data[2] = -1;
													} else {
														dual_ev[i][m_tempi2].m_data[2] = vert_indices.m_data[j-1];
													}
													dual_ev[i][m_tempi2].m_data[3] = f_ind[i].m_data[j+1];
													if ( j==num ) {
														dual_ev[i][m_tempi2].m_data[4] = -1;
													} else {
														dual_ev[i][m_tempi2].m_data[4] = vert_indices.m_data[j];
													}
													m_tempi2++;
									} else {
													m_tempi4 = dual_ev[m_tempi3].length;
													for (k=0; k<m_tempi4; ++k) {
																	if ( dual_ev[m_tempi3][k].m_data[0] == i ) {
																		dual_ev[m_tempi3][k].m_data[5] = f_ind[i].m_data[j];
																		if (j==0) {
																			dual_ev[m_tempi3][k].m_data[6] = -1;
																		} else {
																			dual_ev[m_tempi3][k].m_data[6] = vert_indices.m_data[j-1];
																		}
																		dual_ev[m_tempi3][k].m_data[7] = f_ind[i].m_data[j+1];
																		if (j==num) {
																			dual_ev[m_tempi3][k].m_data[8] = -1;
																		} else {
																			dual_ev[m_tempi3][k].m_data[8] = vert_indices.m_data[j];
																		}
																	}
													}
									}
					}
				}
			}	//pvs_closed

			// The vertex face is f_ind itself, so its corner order is the star order.
			elem[pc_ind_e_old] = f_ind[i];

			// Integer mean of the incident element colors, truncated; for example, reds 100 and 51
			// give 75.
			if (elem_col) {
				m_tempi1 = 0;
				m_tempi2 = 0;
				m_tempi3 = 0;
				for (j=0; j<num; ++j) {
					run_color = set.getElementColor(vert_indices.m_data[j]);
					m_tempi1 += run_color.getRed();
					m_tempi2 += run_color.getGreen();
					m_tempi3 += run_color.getBlue();
				}
				new_elem_col_bd[pc_ind_e_old] = new Color(m_tempi1/num,m_tempi2/num,m_tempi3/num);
			}
			if ( elem_back_col ) {
				m_tempi1 = 0;
				m_tempi2 = 0;
				m_tempi3 = 0;
				for (j=0; j<num; ++j) {
					run_color = set.getElementBackColor(vert_indices.m_data[j]);
					m_tempi1 += run_color.getRed();
					m_tempi2 += run_color.getGreen();
					m_tempi3 += run_color.getBlue();
				}
				new_elem_back_col_bd[pc_ind_e_old] = new Color(m_tempi1/num,m_tempi2/num,m_tempi3/num);
			}

			// Element-based vectors of the vertex face are the mean over the incident elements.
			for (j=0; j<num_vf; ++j) {
						field = ((PgPointSet)set).getVectorField(j);
						if ( field.getBasedOn() == 1 ) {
										v1 = PdVector.copyNew(field.getVector(vert_indices.m_data[0]));
										for (k=1; k<num; ++k) {
														v1.add(field.getVector(vert_indices.m_data[k]));
										}
										v1.multScalar(1.0/num);
										new_field[j][pc_ind_e_old] = v1;
						}
			}
			++pc_ind_e_old;
		}

		//level_n
		PiVector elem_nei;
		PdVector[] vert_new;
		PdVector[] vert_old;
		PdVector[] m_vert_v, m_vert_new;
		PdVector[] t, t_new;
		PdVector weight;
		PiVector pos;
		int num_elem_vert;
		for (i=0; i<num_elems; ++i) {	// new vertices as weighted averages of the element's vertices
			pos = elements[i];
			elem_nei = elem[i];
			num_elem_vert = pos.getSize();
			vert_old = new PdVector[num_elem_vert];
			vert_new = new PdVector[num_elem_vert];
			weight = new PdVector(num_elem_vert);
			// weight[0] = (n+5)/(4n) is for the corner itself, and weight[j] =
			// (3+2cos(2πj/n))/(4n) is for the corner j steps ahead; the weights sum to 1. For a
			// quad: 9/16, 3/16, 1/16, 3/16. For a triangle: 2/3, 1/6, 1/6.
			weight.m_data[0] = (double)(5.0+(double)num_elem_vert)/(double)(4.0*(double)num_elem_vert);
			for (j=0; j<num_elem_vert; ++j) {	//k=0
					vert_old[j] = vertices[pos.m_data[j]];
					vert_new[j] = PdVector.copyNew( vert_old[j]);
					vert_new[j].multScalar(weight.m_data[0]);
					// vert keeps the same object that blendBase keeps accumulating into below, so
					// the array ends up holding the finished sum without a second assignment.
					vert[elem_nei.m_data[j]] = vert_new[j];
			}
			for (j=1; j<num_elem_vert; ++j) {	//k_for
							weight.m_data[j] = (double)(3.0 + 2.0*Math.cos(2.0*Math.PI*(double)j/(double)num_elem_vert))/(double)(4.0*(double)num_elem_vert);
							for (k=0; k<num_elem_vert; ++k) {
										// After all j, new corner k is the sum over j of
										// weight[j]·old[(k+j)%n].
										vert_new[k].blendBase(vert_new[k],weight.m_data[j],vert_old[(k+j)%num_elem_vert]);
							}
			}//k_for_end
			if (vert_col) {
				PdVector v1r = new PdVector(num_elem_vert);
				PdVector v1g = new PdVector(num_elem_vert);
				PdVector v1b = new PdVector(num_elem_vert);
				for (j=0; j<num_elem_vert; ++j) {
					col = ((PgPointSet)set).getVertexColor(pos.m_data[j]);
					m_tempd1 = col.getRed();
					m_temp1 = col.getGreen();
					m_tempd2 = col.getBlue();
					for (k=0; k<num_elem_vert; ++k) {
						// The index is (k-j) mod n rather than (j-k). This gives the same result
						// because cos(2πj/n) = cos(2π(n-j)/n) makes the weights symmetric. The int
						// cast truncates each channel.
						v1r.m_data[k] += m_tempd1*weight.m_data[(k-j+num_elem_vert)%num_elem_vert];
						v1g.m_data[k] += m_temp1*weight.m_data[(k-j+num_elem_vert)%num_elem_vert];
						v1b.m_data[k] += m_tempd2*weight.m_data[(k-j+num_elem_vert)%num_elem_vert];
					}
				}
				for (j=0; j<num_elem_vert; ++j) {
					vert_col_bd[elem_nei.m_data[j]] = new Color((int)v1r.m_data[j],(int)v1g.m_data[j],(int)v1b.m_data[j]);
				}
			}
			for (j=0; j<num_vf; ++j) {
						field = ((PgPointSet)set).getVectorField(j);
						if ( field.getBasedOn() == 0 ) {
										m_vert_v = new PdVector[num_elem_vert];
									 	m_vert_new = new PdVector[num_elem_vert];
									 	for (k=0; k<num_elem_vert; ++k) {
														m_vert_v[k] = field.getVector(pos.m_data[k]);
														m_vert_new[k] = PdVector.copyNew( m_vert_v[k]);
														m_vert_new[k].multScalar( weight.m_data[0]);
														// Same store-then-accumulate pattern as the
														// positions, using the same weights.
														new_field[j][elem_nei.m_data[k]] = m_vert_new[k];
									 	}
									 	for (k=1; k<num_elem_vert; ++k) {
												for (l=0; l<num_elem_vert; ++l) {
													m_vert_new[l].blendBase( m_vert_new[l], weight.m_data[k], m_vert_v[(l+k)%num_elem_vert]);
												}
									 	}
						}
			}
			if (vert_t) {
				t = new PdVector[num_elem_vert];
				for (j=0; j<num_elem_vert; ++j) {
					t[j] = set.getVertexTextures()[pos.m_data[j]];
				}
				t_new = new PdVector[num_elem_vert];
				for (j=0; j<num_elem_vert; ++j) {
					t_new[j] = PdVector.copyNew(t[j]);
					t_new[j].multScalar(weight.m_data[0]);
					t_bd[elem_nei.m_data[j]] = t_new[j];
				}
				for (j=1; j<num_elem_vert; ++j) {
						for (k=0; k<num_elem_vert; ++k) {
								t_new[k].blendBase( t_new[k], weight.m_data[j], t[(k+j)%num_elem_vert]);
						}
				}
			}
			if (elem_t) {
				PdVector[] e_t = set.getElementTexture(i);
				PdVector[] e_t_new = new PdVector[num_elem_vert];
				for (j=0; j<num_elem_vert; ++j) {
					e_t_new[j] = PdVector.copyNew(e_t[j]);
					e_t_new[j].multScalar(weight.m_data[0]);
				}
				for (j=1; j<num_elem_vert; ++j) {
						for (k=0; k<num_elem_vert; ++k) {
							e_t_new[k].blendBase( e_t_new[k], weight.m_data[j], e_t[(k+j)%num_elem_vert]);
						}
				}
				// The old element's texture is replaced in place before the element array is
				// swapped. Appended faces get zero textures at the end.
				set.setElementTexture(i,e_t_new);
			}
		}//for i each elem3D
		
		//level_n+1
		PiVector elem_edge, e;
		// One record per old edge, kept under its lower endpoint.
		for (i=0; i<num_vert; ++i) {
					length = dual_ev[i].length;
					for (j=0; j<length; ++j) {
								elem_edge = dual_ev[i][j];
								// On a boundary edge each endpoint has one side without an
								// element. The new vertex on that side first copies the position
								// of the corner next to it, then is moved onto the edge.
								if ( (elem_edge.m_data[2] == -1) || (elem_edge.m_data[4] == -1) ) {
									v1 = new PdVector(2);
									vert_loc = new PiVector(2);
									if ( elem_edge.m_data[2] == -1 ) {
											vert[elem_edge.m_data[1]] = PdVector.copyNew(vert[elem_edge.m_data[3]]);
											vert_loc.m_data[0] = elem_edge.m_data[1];
									} else {
											vert[elem_edge.m_data[3]] = PdVector.copyNew(vert[elem_edge.m_data[1]]);
											vert_loc.m_data[0] = elem_edge.m_data[3];
									}
									
									if ( elem_edge.m_data[6] == -1 ) {
											vert[elem_edge.m_data[5]] = PdVector.copyNew(vert[elem_edge.m_data[7]]);
											vert_loc.m_data[1] = elem_edge.m_data[5];
									} else {
											vert[elem_edge.m_data[7]] = PdVector.copyNew(vert[elem_edge.m_data[5]]);
											vert_loc.m_data[1] = elem_edge.m_data[7];
									}
									v2 = vertices[i];
									v3 = vertices[elem_edge.m_data[0]];
									// project the new vertices onto the boundary edge
									for (k=0; k<2; ++k) {
										// The dot value divided by the squared edge length is the
										// parameter t. The vertex becomes (1-t)·v2 + t·v3, on the
										// line from old vertex i (t=0) to the other endpoint
										// (t=1); for example, t=0.25 lies a quarter of the way
										// from i.
										sqrdis = v2.sqrDist(v3);
										v1.m_data[k] = PdVector.dot(v2, vert[vert_loc.m_data[k]] ,v3)/sqrdis;
										vert[vert_loc.m_data[k]].blend( 1.0-v1.m_data[k], v2, v1.m_data[k], v3);
									}
									// Colors, vertex-based vectors and textures are interpolated
									// with the same t, so they stay consistent with the moved
									// positions.
									if ( vert_col ) {
											bcol_v[0] = ((PgPointSet)set).getVertexColor(i);
											bcol_v[1] = ((PgPointSet)set).getVertexColor(elem_edge.m_data[0]);
											for (k=0; k<2; ++k) {
												vert_col_bd[vert_loc.m_data[k]] = PdColor.blend(1.0-v1.m_data[k], bcol_v[0], v1.m_data[k], bcol_v[1]);
											}
									}
									for (k=0; k<num_vf; ++k) {
										field = ((PgPointSet)set).getVectorField(k);
										if (field.getBasedOn() == 0) {
											tcol_ef[0] = field.getVector(i);
											tcol_ef[1] = field.getVector(elem_edge.m_data[0]);
											for (l=0; l<2; ++l) {
													new_field[k][vert_loc.m_data[l]] = PdVector.blendNew( 1.0-v1.m_data[l], tcol_ef[0], v1.m_data[l], tcol_ef[1]);
											}
										}
									}
									if ( vert_t ) {
										tcol_ev[0] = set.getVertexTextures()[i];
										tcol_ev[1] = set.getVertexTextures()[elem_edge.m_data[0]];
										for (k=0; k<2; ++k) {
											t_bd[vert_loc.m_data[k]] = PdVector.blendNew( 1.0-v1.m_data[k], tcol_ev[0], v1.m_data[k], tcol_ev[1]);
										}
									}
								}
								
								// Edge face quad: i's two corners [3],[1], then the other
								// endpoint's two. If [2]==[6], both records name the same element
								// before the edge, so [5] shares an element with [1] and follows
								// it; otherwise the pair is swapped. Either way, consecutive
								// corners share an old element or an old vertex.
								e = new PiVector(4);
								e.m_data[0] = elem_edge.m_data[3];
								e.m_data[1] = elem_edge.m_data[1];
								if (elem_edge.m_data[2] == elem_edge.m_data[6]) {
									e.m_data[2] = elem_edge.m_data[5];
									e.m_data[3] = elem_edge.m_data[7];
								} else {
									e.m_data[2] = elem_edge.m_data[7];
									e.m_data[3] = elem_edge.m_data[5];
								}
								elem[pc_ind_e_old] = e;

					// Averaged only over the sides that have an element, so m_tempi4 is 1 on a
					// boundary edge and 2 inside.
					if ( elem_col ) {
						m_tempi1 = 0;
						m_tempi2 = 0;
						m_tempi3 = 0;
						m_tempi4 = 0;
						for (k=0; k<2; ++k) {
									if ( elem_edge.m_data[2+2*k] != -1 ) {
													run_color = set.getElementColor(elem_edge.m_data[2+2*k]);
													m_tempi1 += run_color.getRed();
													m_tempi2 += run_color.getGreen();
													m_tempi3 += run_color.getBlue();
													m_tempi4++;
									}
						}
						new_elem_col_bd[pc_ind_e_old] =  new Color(m_tempi1/m_tempi4,m_tempi2/m_tempi4,m_tempi3/m_tempi4);
					}

										if ( elem_back_col ) {
														m_tempi1 = 0;
														m_tempi2 = 0;
														m_tempi3 = 0;
														m_tempi4 = 0;
														for (k=0; k<2; ++k) {
																		if ( elem_edge.m_data[2+2*k] != -1 ) {
																						run_color = set.getElementBackColor(elem_edge.m_data[2+2*k]);
																						m_tempi1 += run_color.getRed();
																						m_tempi2 += run_color.getGreen();
																						m_tempi3 += run_color.getBlue();
																						m_tempi4++;
																		}
														}
														new_elem_back_col_bd[pc_ind_e_old] =  new Color(m_tempi1/m_tempi4,m_tempi2/m_tempi4,m_tempi3/m_tempi4);
										}

										for (k=0; k<num_vf; ++k) {
														field = ((PgPointSet)set).getVectorField(k);
														if ( field.getBasedOn() == 1 ) {
																		v1 = new PdVector(field.getDimOfVectors());
																		m_tempi4 = 0;
																		for (l=0; l<2; ++l) {
																						if ( elem_edge.m_data[2+2*l] != -1 ) {
																										v1.add(field.getVector(elem_edge.m_data[2+2*l]));
																										m_tempi4++;
																						}
																		}
																		v1.multScalar( 1.0/(double)m_tempi4);
																		new_field[k][pc_ind_e_old] = v1;
														}
										}
										// After the last edge, this index should reach
										// mem_per_elem when the counting pass matched.
										++pc_ind_e_old;
					}
		}
		
		// store the refined geometry in the set
		((PgPointSet)set).setNumVertices(mem_per_bnd_v);
		((PgPointSet)set).setVertices(vert);
		set.setNumElements(mem_per_elem);
		set.setElements(elem);
		// After assureElementTextures, every appended face (index num_elems and up) gets all
		// texture coordinates set to zero; only the inner faces keep the averaged textures.
		if ( elem_t ) {
			set.assureElementTextures();
			PdVector[][] elem_t_new = set.getElementTextures();
			for (i=num_elems; i<mem_per_elem; ++i) {
				m_tempi1 = elem_t_new[i].length;
				for (j=0; j<m_tempi1; ++j) {
					elem_t_new[i][j].setConstant(0.0);
				}
			}
		}
		
		
		if ( elem_col ) {
			// The first num_elems colors are the originals copied at the start; the rest are the
			// averages computed for vertex and edge faces.
			for (i=0; i<mem_per_elem; ++i) {
				set.setElementColor(i,new_elem_col_bd[i]);
			}
		}
		if ( elem_back_col ) {
			for (i=0; i<mem_per_elem; ++i) {
				set.setElementBackColor(i,new_elem_back_col_bd[i]);
			}
		}
		
		if ( vert_col ) {
				for (i=0; i<mem_per_bnd_v; ++i) {
						((PgPointSet)set).setVertexColor(i,vert_col_bd[i]);
				}
		}
		if ( vert_t ) {
			((PgPointSet)set).setVertexTextures(t_bd);
		}
		// Each field is resized to match its basis: elements for based-on 1, vertices otherwise.
		for (i=0; i<num_vf; ++i) {
			field = ((PgPointSet)set).getVectorField(i);
			if ( field.getBasedOn() == 1 ) {
							field.setNumVectors(mem_per_elem);
			} else {
							field.setNumVectors(mem_per_bnd_v);
			}
			field.setVectors(new_field[i]);
		}
		
		// Neighbours are rebuilt from the new elements before the boundary polygons are rebuilt.
		set.makeNeighbour();
		if ( set.hasBoundary() ) {
			PgBndPolygon[] bndpol_set = set.getBoundaries();
			PiVector[] dual_ev_temp_1;
			// A boundary polygon of k vertices becomes 2k indices. The endpoints stay at 0 and
			// 2k-1, and old edge (j-1, j) adds its new vertex near j-1 at 2j-1 and its new vertex
			// near j at 2j. For example, k=3 gives 6.
			for ( i = 0; i < bndpol_set.length; ++i ) {
					vert_indices = bndpol_set[i].getVertexInd();
					k = ((PgPointSet)bndpol_set[i]).getNumVertices();
					elem_indices = new PiVector(k*2);
					elem_indices.m_data[0] = vert_indices.m_data[0];
					elem_indices.m_data[k*2-1] = vert_indices.m_data[k-1];
					for (j=1; j<k; ++j) {
									rev_indices_eb = -1;
									rev_indices_ef = -1;
									m_tempi3 = vert_indices.m_data[j - 1];
									m_tempi4 = vert_indices.m_data[j];
									// The record lives under the lower index. The side whose
									// element entry is -1 names the vertex on the boundary edge,
									// and when j is the lower endpoint the roles of eb and ef
									// swap.
									if (m_tempi3 < m_tempi4) {
										dual_ev_temp_1 = dual_ev[m_tempi3];
										m_tempi2 = dual_ev_temp_1.length;
										for (l=0; l<m_tempi2; ++l) {
												if ( dual_ev_temp_1[l].m_data[0] == m_tempi4 ) {
													if ( dual_ev_temp_1[l].m_data[2] == -1 ) {
														rev_indices_eb = dual_ev_temp_1[l].m_data[1];
													} else {
														rev_indices_eb = dual_ev_temp_1[l].m_data[3];
													}
													if ( dual_ev_temp_1[l].m_data[6] == -1 ) {
														rev_indices_ef = dual_ev_temp_1[l].m_data[5];
													} else {
														rev_indices_ef = dual_ev_temp_1[l].m_data[7];
													}
												}
										}
									} else {
										dual_ev_temp_1 = dual_ev[m_tempi4];
										m_tempi2 = dual_ev_temp_1.length;
										for (l=0; l<m_tempi2; ++l) {
												if ( dual_ev_temp_1[l].m_data[0] == m_tempi3 ) {
													if ( dual_ev_temp_1[l].m_data[2] == -1 ) {
														rev_indices_ef = dual_ev_temp_1[l].m_data[1];
													} else {
														rev_indices_ef = dual_ev_temp_1[l].m_data[3];
													}
													if ( dual_ev_temp_1[l].m_data[6] == -1 ) {
														rev_indices_eb = dual_ev_temp_1[l].m_data[5];
													} else {
														rev_indices_eb = dual_ev_temp_1[l].m_data[7];
													}
												}
										}
									}
									elem_indices.m_data[2*j-1] = rev_indices_eb;
									elem_indices.m_data[2*j] = rev_indices_ef;
					}
					((PgPolygon)bndpol_set[i]).setNumVertices(k*2);
					bndpol_set[i].getVertexInd().copy(elem_indices);
			}
			for (i = 0; i < bndpol_set.length; ++i) {
					// If element indices cannot be built for any polygon, all boundaries are
					// dropped rather than left inconsistent.
					if (!bndpol_set[i].makeElementInd()) {
									set.removeBoundaries();
									break;
					}
			}
		}
		// Normals and edge stars are rebuilt only when the set already had them.
		if ( set.hasElementNormals() ) {
			set.makeElementNormals();
		}
		if ( ((PgPointSet)set).hasVertexNormals() ) {
			set.makeVertexNormals();
		}
		if ( set.isEnabledEdges() ) {
			set.makeEdgeStars();
		}
	}


	/*
	 * Subdivides a polygonal surface in place. Triangle pairs that share the edge opposite vertex 0 in
	 * both become four triangles around the centre of their quad. Boundary triangles become two
	 * triangles around the midpoint of their open edge. Every other element becomes a fan of triangles
	 * around its centroid. A first pass pairs the elements and counts the output, then the set is
	 * resized, and a second pass writes the pieces; each original slot gets the first piece and the
	 * rest are appended, with colours, textures and vector fields following the same slots. Old
	 * vertices are then pulled toward their neighbours, and boundaries, normals and edges are rebuilt.
	 */
  
  
  public void refineSqrt2() {
	  // The recorded sequence gains one entry on every call, before the geometry is changed.
	  m_refineSequence.addEntry(8);
	  // m_geom must hold a PgElementSet, or the cast throws ClassCastException.
	  refineSqrt2((PgElementSet)m_geom);
  }
  
  /**
   * sqrt_2 subdivision of elements in a simplicial complex.
   */
  public static void refineSqrt2(PgElementSet set) {
      // Neighbour k of a triangle is read as the element across the edge opposite vertex k. Both
      // the pairing test and all link rewiring below depend on these links being current.
      if (!set.checkNeighbour(false))
        set.makeNeighbour();
      
      // After this, oldNumVes counts only vertices used by elements, and new vertices are appended
      // right after them.
      set.removeUnusedVertices();
      int oldNumEls = set.getNumElements();
      int oldNumVes = ((PgPointSet)set).getNumVertices();
      PiVector[] oldEl = set.getElements();
      PiVector[] oldNe = set.getNeighbours();
      
      // partner[i] is the element paired with i, or -1. It is written for both members of a pair,
      // so neither pass handles a pair twice.
      PiVector partner = new PiVector(oldNumEls);
      partner.setConstant(-1);
      int i;
      int newNumEls = 0;
      int newNumVes = oldNumVes;
      
      // make list of neighboring triangle pairs
      for (i=0; i<oldNumEls; i++) {
          if (partner.m_data[i] == -1) {        // partner is not yet computed
              int n = oldNe[i].m_data[0];
              int size = oldEl[i].getSize();
              // A pair needs two triangles, each being the other's neighbour 0, so the shared edge
              // lies opposite vertex 0 in both. A triangle whose neighbour 0 does not point back
              // takes the last branch and is fanned into three.
              if (n != -1  && size==3 && oldEl[n].getSize()==3 && oldNe[n].m_data[0]==i) {  // is inner element pair
                  partner.m_data[i] = n;
                  partner.m_data[n] = i;
                  newNumEls += 4;  // two elements will be divided into four
              } else if (n == -1 && size==3) {
                  // The edge opposite vertex 0 is open, so the triangle is split into two at that
                  // edge's midpoint.
                  newNumEls += 2;
              } else {
                  // Quads, other polygons and unpaired inner triangles become size triangles
                  // around their centroid; a pentagon adds 5.
                  newNumEls += size;   // all other ones will be divided into their original number
              }
              // Example: one pair plus one boundary triangle give newNumEls 6 and newNumVes
              // oldNumVes+2.
              newNumVes++;             // one vertex per element or pair will be appended
          }
      }
      set.markBoundary();
      
      // create new element structure
      set.setNumElements(newNumEls);
      // Arrays are fetched again after resizing. The second pass reads the original elements and
      // links from the slots below oldNumEls and overwrites them piece by piece.
      PiVector[] newEl = set.getElements();
      PiVector[] newNe = set.getNeighbours();
      ((PgPointSet)set).setNumVertices(newNumVes);
      boolean textured = set.hasElementTextures();
      PdVector[][] texCoords = new PdVector[newNumEls][];
      if (textured) {
    	  // Per-element texture coordinates of the old elements are copied so they can be split
    	  // and rotated before being installed at the end.
    	  for (i=0; i<oldNumEls; i++) {
    		  texCoords[i] = PdVector.copyNew(set.getElementTextures()[i]);
    	  }
      }
      if (((PgPointSet)set).getNumVectorFields() > 0) {
          int vsize = ((PgPointSet)set).getNumVectorFields();
          for (i=0;i<vsize;i++) {
              PgVectorField vf = ((PgPointSet)set).getVectorField(i);
              // Fields with getBasedOn 0 are sized to the new vertex count, those with 1 to the
              // new element count.
              if (vf.getBasedOn() == 0) vf.setNumVectors(newNumVes);
              if (vf.getBasedOn() == 1) vf.setNumVectors(newNumEls);
          }
      }
      
      // calculate midpoints
      int elInd = oldNumEls;  // index into new element set
      // Appended elements start at oldNumEls and new vertices at oldNumVes.
      int veInd = oldNumVes;  // index into new vertex set
      // count and centroid, indexed by old vertex, gather neighbour sums for the smoothing step.
      PiVector count = new PiVector(oldNumVes);
      boolean boundary[] = new boolean[oldNumVes];
      if (set.hasBoundary()) {
          PgBndPolygon[] bd = set.getBoundaries();
          int bdsize = bd.length;
          for (int j=0;j<bdsize;j++) {
              PiVector el = bd[j].getVertexInd();
              int eltemp = ((PgPointSet)bd[j]).getNumVertices();
              boundary[el.m_data[0]]=true;
              boundary[el.m_data[eltemp-1]]=true;
          }
      }
      PdVector[] centroid = PdVector.realloc(null, oldNumVes, ((PgGeometry)set).getDimOfVertices());
      for (i=0; i<oldNumEls; i++) {
          int p = partner.m_data[i];
          // p > i handles each pair once, from its lower index. When p < i the pair is already
          // done, and p == -1 takes the single-element branch.
          if (p > i) {    // pair of two neighboring elements
              ((PgPointSet)set).setVertex( veInd, PdVector.blendNew(  .25,((PgPointSet)set).getVertex(newEl[i].m_data[0]),
                                                                      .25,((PgPointSet)set).getVertex(newEl[p].m_data[0]),
                                                                      .25,((PgPointSet)set).getVertex(newEl[i].m_data[1]),
                                                                      .25,((PgPointSet)set).getVertex(newEl[i].m_data[2]))
                                                                      );
              // The new vertex colour is built in three blend calls, each further vertex colour
              // entering with weight .25, like the position.
              if (((PgPointSet)set).hasVertexColors()) {
                  Color col1 = PdColor.blend( .25,((PgPointSet)set).getVertexColor(newEl[i].m_data[0]),
                                              .25,((PgPointSet)set).getVertexColor(newEl[p].m_data[0]));
                  Color col = PdColor.blend( 1.,col1, .25, ((PgPointSet)set).getVertexColor(newEl[i].m_data[1]));
                  col = PdColor.blend( 1.,col, .25, ((PgPointSet)set).getVertexColor(newEl[i].m_data[2]));
                  ((PgPointSet)set).setVertexColor( veInd, col);
              }
              if (((PgPointSet)set).hasVertexTextures()) {
                  PdVector[] tex = set.getVertexTextures();
                  tex[veInd] = PdVector.blendNew( .25,tex[newEl[i].m_data[0]],
                                                  .25,tex[newEl[p].m_data[0]],
                                                  .25,tex[newEl[i].m_data[1]],
                                                  .25,tex[newEl[i].m_data[2]]);
              }
              if (((PgPointSet)set).getNumVectorFields() > 0) {
                  int vsize = ((PgPointSet)set).getNumVectorFields();
                  for (int i1=0;i1<vsize;i1++) {
                      PgVectorField vf = ((PgPointSet)set).getVectorField(i1);
                      if (vf.getBasedOn() == 0) vf.setVector( veInd, PdVector.blendNew(   .25,vf.getVector(newEl[i].m_data[0]),
                                                                                          .25,vf.getVector(newEl[p].m_data[0]),
                                                                                          .25,vf.getVector(newEl[i].m_data[1]),
                                                                                          .25,vf.getVector(newEl[i].m_data[2])));
                  }
              }
              // With i=(a,b,c) and p=(d,c,b), the diagonal bc is replaced by (v,c,a), (v,a,b),
              // (v,b,d) and (v,d,c). Each keeps the new vertex at position 0, so its neighbour 0
              // is the old outer neighbour across its old edge.
              PiVector el0 = new PiVector( veInd, newEl[i].m_data[2], newEl[i].m_data[0]);
              PiVector el1 = new PiVector( veInd, newEl[i].m_data[0], newEl[i].m_data[1]);
              PiVector el2 = new PiVector( veInd, newEl[p].m_data[2], newEl[p].m_data[0]);
              PiVector el3 = new PiVector( veInd, newEl[p].m_data[0], newEl[p].m_data[1]);
              // Inner links: el0 and el1 meet along v-a, el1 and el2 along v-b, el2 and el3 along
              // v-d, el3 and el0 along v-c. el0 and el2 keep slots i and p, while el1 and el3 go
              // to elInd and elInd+1.
              PiVector ne0 = new PiVector( newNe[i].m_data[1], elInd, elInd+1 );
              PiVector ne1 = new PiVector( newNe[i].m_data[2], p, i );
              PiVector ne2 = new PiVector( newNe[p].m_data[1], elInd+1, elInd );
              PiVector ne3 = new PiVector( newNe[p].m_data[2], i, p );
              // Appended pieces inherit the colour of the element they came from; slots i and p
              // keep theirs.
              if (set.hasElementColors()) {
                  set.setElementColor( elInd, set.getElementColor(i));
                  set.setElementColor( elInd+1, set.getElementColor(p));
              }
              if (set.hasElementBackColors()) {
                  set.setElementBackColor( elInd, set.getElementBackColor(i));
                  set.setElementBackColor( elInd+1, set.getElementBackColor(p));
              }
              if (set.hasElementTextures()) {
            	  // In texture space the new vertex is the midpoint of the shared edge in each
            	  // triangle. The appended piece gets (mid,a,b), and slot i is rotated to
            	  // (mid,c,a). i[1] must be read into the new piece before it is overwritten.
            	  PdVector t0 = PdVector.blendNew(.5, texCoords[i][1],.5, texCoords[i][2]);
            	  texCoords[elInd] = new PdVector[3];
            	  texCoords[elInd][0] = PdVector.copyNew(t0);
            	  texCoords[elInd][1] = PdVector.copyNew(texCoords[i][0]);
            	  texCoords[elInd][2] = texCoords[i][1];
            	  texCoords[i][1] = texCoords[i][2];
            	  texCoords[i][2] = texCoords[i][0];
            	  texCoords[i][0] = t0;
            	  t0 = PdVector.blendNew(.5, texCoords[p][1],.5, texCoords[p][2]);
            	  texCoords[elInd+1] = new PdVector[3];
            	  texCoords[elInd+1][0] = PdVector.copyNew(t0);
            	  texCoords[elInd+1][1] = PdVector.copyNew(texCoords[p][0]);
            	  texCoords[elInd+1][2] = texCoords[p][1];
            	  texCoords[p][1] = texCoords[p][2];
            	  texCoords[p][2] = texCoords[p][0];
            	  texCoords[p][0] = t0;
              }
              if (((PgPointSet)set).getNumVectorFields() > 0) {
                  int vsize = ((PgPointSet)set).getNumVectorFields();
                  for (int i2=0;i2<vsize;i2++) {
                      PgVectorField vf = ((PgPointSet)set).getVectorField(i2);
                      if (vf.getBasedOn() == 1) {
                                  // Element-based field values are duplicated into the appended
                                  // slots.
                                  vf.setVector( elInd, PdVector.copyNew(vf.getVector(i)));
                                  vf.setVector( elInd+1, PdVector.copyNew(vf.getVector(p)));
                      }
                  }
              }
              // Equal vertices at position 1 mean the pair is oriented oppositely; the inner links
              // set above are then re-pointed.
              if (newEl[i].m_data[1]==newEl[p].m_data[1]) { // elements of the pair have opposite orientation
                  ne0.m_data[2] = p;
                  ne1.m_data[1] = elInd+1;
                  ne2.m_data[2] = i;
                  ne3.m_data[1] = elInd;
              }
              // The outer neighbour across a-b pointed at i but now borders el1 at elInd. The one
              // across c-a still borders slot i and needs no change.
              int n1 = ne1.m_data[0];
              if (n1 != -1) {
                  int size = newNe[n1].getSize();
                  for (int j=0; j<size; j++) {
                      if (newNe[n1].m_data[j]==i)
                          newNe[n1].m_data[j] = elInd;
                  }
              }
              // Likewise, p's outer neighbour across el3's old edge now borders slot elInd+1.
              int n3 = ne3.m_data[0];
              if (n3 != -1) {
                  int size = newNe[n3].getSize();
                  for (int j=0; j<size; j++) {
                      if (newNe[n3].m_data[j]==p)
                          newNe[n3].m_data[j] = elInd+1;
                  }
              }
              // Pieces are stored only after every read of the old newEl and newNe entries above,
              // since these writes replace them.
              newEl[ i] = el0;  newNe[ i] = ne0;
              newEl[ elInd] = el1;  newNe[ elInd] = ne1;
              newEl[ p] = el2;  newNe[ p] = ne2;
              newEl[ elInd+1] = el3;  newNe[ elInd+1] = ne3;
              elInd += 2;
              veInd++;
          } else if (partner.m_data[i] == -1) {                 // element without partner
              int size = newEl[i].getSize();
              // Position, colour, texture and vertex-based fields of the new vertex are all the
              // average of vertices 1 and 2, the ends of the open edge.
              if (size==3 && newNe[i].m_data[0] == -1){
                  // boundary triangle is split at the midpoint of its boundary edge
                  ((PgPointSet)set).setVertex( veInd, PdVector.blendNew(   .5,((PgPointSet)set).getVertex(newEl[i].m_data[1]),
                                                                            .5,((PgPointSet)set).getVertex(newEl[i].m_data[2])));
                  if (((PgPointSet)set).hasVertexColors()) {
                      ((PgPointSet)set).setVertexColor( veInd, PdColor.blend( .5,((PgPointSet)set).getVertexColor(newEl[i].m_data[1]),
                                                                               .5,((PgPointSet)set).getVertexColor(newEl[i].m_data[2])));
                  }
                  if (((PgPointSet)set).hasVertexTextures()) {
                      PdVector[] tex = set.getVertexTextures();
                      tex[veInd] = PdVector.blendNew(   .5,tex[newEl[i].m_data[1]],
                                                        .5,tex[newEl[i].m_data[2]]);
                  }
                  if (((PgPointSet)set).getNumVectorFields() > 0) {
                      int vsize = ((PgPointSet)set).getNumVectorFields();
                      for (int i1=0;i1<vsize;i1++) {
                          PgVectorField vf = ((PgPointSet)set).getVectorField(i1);
                          if (vf.getBasedOn() == 0) vf.setVector( veInd, PdVector.blendNew(   .5,vf.getVector(newEl[i].m_data[1]),
                                                                                              .5,vf.getVector(newEl[i].m_data[2])));
                      }
                  }
                  PiVector el0 = new PiVector( veInd, newEl[i].m_data[2], newEl[i].m_data[0]);
                  PiVector el1 = new PiVector( veInd, newEl[i].m_data[0], newEl[i].m_data[1]);
                  // Each half has -1 across its half of the open edge: for el0 that is v-c, for
                  // el1 it is v-b.
                  PiVector ne0 = new PiVector( newNe[i].m_data[1], elInd, -1 );
                  PiVector ne1 = new PiVector( newNe[i].m_data[2], -1, i );
                  if (set.hasElementColors()) {
                      set.setElementColor( elInd, set.getElementColor(i));
                  }
                  if (set.hasElementBackColors()) {
                      set.setElementBackColor( elInd, set.getElementBackColor(i));
                  }
                  if (set.hasElementTextures()) {
                	  PdVector t0 = PdVector.blendNew(.5, texCoords[i][1],.5, texCoords[i][2]);
                	  texCoords[elInd] = new PdVector[3];
                	  texCoords[elInd][0] = PdVector.copyNew(t0);
                	  texCoords[elInd][1] = PdVector.copyNew(texCoords[i][0]);
                	  texCoords[elInd][2] = texCoords[i][1];
                	  texCoords[i][1] = texCoords[i][2];
                	  texCoords[i][2] = texCoords[i][0];
                	  texCoords[i][0] = t0;
                  }
                  if (((PgPointSet)set).getNumVectorFields() > 0){
                      int vsize = ((PgPointSet)set).getNumVectorFields();
                      for (int i2=0;i2<vsize;i2++) {
                          PgVectorField vf = ((PgPointSet)set).getVectorField(i2);
                          if (vf.getBasedOn() == 1) vf.setVector( elInd, PdVector.copyNew(vf.getVector(i)));
                      }
                  }
                  // The neighbour across a-b now borders the appended half at elInd.
                  int n = newNe[i].m_data[2];
                  if (n != -1) {
                      int size1 = newNe[n].getSize();
                      for (int j=0; j<size1; j++) {
                          if (newNe[n].m_data[j]==i)
                              newNe[n].m_data[j] = elInd;
                      }
                  }
                  // The new vertex is spliced into any boundary polygon between the two ends of
                  // the split edge, in either order.
                  if (set.hasBoundary()) {
                      PgBndPolygon[] bd = set.getBoundaries();
                      int bsize = bd.length;
                      for (int bi=0;bi<bsize;bi++) {
                          PiVector el = bd[bi].getVertexInd();
                          int eltemp = ((PgPointSet)bd[bi]).getNumVertices();
                          int ind = -1;
                          // If the edge occurs more than once, the last match sets ind.
                          for (int j =0;j<eltemp-1;j++) {
                              if (   (el.m_data[j] == newEl[i].m_data[1] && el.m_data[j+1] == newEl[i].m_data[2])
                                  || (el.m_data[j] == newEl[i].m_data[2] && el.m_data[j+1] == newEl[i].m_data[1])){
                                  ind = j+1;
                              }
                          }
                          if (ind != -1) {
                                  ((PgPolygon)bd[bi]).setNumVertices(++eltemp);
                                  // Example: ends b,c at positions 4,5 give ind 5. The entries
                                  // from 5 on shift up by one and v is written at 5.
                                  for (int j =eltemp-1;j>ind;j--) el.m_data[j] = el.m_data[j-1];
                                  el.m_data[ind] = veInd;
                          }
                      }
                  }
                  newEl[i] = el0;  newNe[i] = ne0;
                  newEl[ elInd] = el1;  newNe[ elInd] = ne1;
                  elInd++;
                  veInd++;
              } else {

                  // The centroid is the sum of all vertices scaled by 1/size; a quad (a,b,c,d)
                  // gives (a+b+c+d)/4. Colours, vertex textures and vertex-based fields are
                  // averaged the same way.
                  PdVector v = PdVector.blendNew( 1.,((PgPointSet)set).getVertex(newEl[i].m_data[0]), 1.,((PgPointSet)set).getVertex(newEl[i].m_data[1]));
                  int k;
                  for (k=2; k<size; k++) {
                      v.add(((PgPointSet)set).getVertex(newEl[i].m_data[k]));
                  }
                  v.multScalar(1./size);
    
                  if (((PgPointSet)set).hasVertexColors()) {
                      Color col = PdColor.blend( 1./size, ((PgPointSet)set).getVertexColor(newEl[i].m_data[0]),
                                      1./size, ((PgPointSet)set).getVertexColor(newEl[i].m_data[1]));
                      for (int j = 2;j<size;j++) {
                          col = PdColor.blend( 1., col, 1./size, ((PgPointSet)set).getVertexColor(newEl[i].m_data[j]));
                      }
                      ((PgPointSet)set).setVertexColor( veInd, col);
                  }
    
                  if (((PgPointSet)set).hasVertexTextures()) {
                      PdVector[] tex = set.getVertexTextures();
                      tex[veInd] = PdVector.blendNew( 1.,tex[newEl[i].m_data[0]],
                                      1.,tex[newEl[i].m_data[1]]);
                      for (int j=2;j<size;j++) {
                          tex[veInd].add(tex[newEl[i].m_data[j]]);
                      }
                      tex[veInd].multScalar(1./size);
                  }
                  
                  if (((PgPointSet)set).getNumVectorFields() > 0) {
                      int vsize = ((PgPointSet)set).getNumVectorFields();
                      for (int i1=0;i1<vsize;i1++) {
                          PgVectorField vf = ((PgPointSet)set).getVectorField(i1);
                          if (vf.getBasedOn() == 0) {
                          PdVector vec = PdVector.blendNew( 1.,vf.getVector(newEl[i].m_data[0]), 1.,vf.getVector(newEl[i].m_data[1]));
                          for (int j = 2;j<size;j++) {
                              vec.add(vf.getVector(newEl[i].m_data[j]));
                          }
                          vec.multScalar(1./size);
                          vf.setVector(veInd, vec);
                          }
                      }
                  }
                  
                  ((PgPointSet)set).setVertex(veInd, v);
                  PiVector[] el = new PiVector[size];
                  PiVector[] ne = new PiVector[size];
                  for (k=0; k<size; k++) {
                      // Piece k is (v, vertex k, vertex k+1), wrapping at the end, so vertex 0 of
                      // every piece is the new vertex.
                      el[k] = new PiVector( veInd, newEl[i].m_data[k], newEl[i].m_data[(k+1)%size]);
                      // The old link at (k+size-1)%size is taken as the neighbour across edge
                      // k,k+1; for a triangle, edge 0-1 uses index 2. Inner links point to pieces
                      // k+1 and k-1, whose slots are elInd+k and elInd+k-2.
                      ne[k] = new PiVector( newNe[i].m_data[(k+size-1)%size], elInd+k, elInd+(size+k-2)%size );
                  }
                  for (k=0; k<size-1; k++) {
                      // Old link k lies across edge k+1,k+2, which now belongs to piece k+1 at
                      // slot elInd+k. Link size-1 stays with piece 0 in slot i.
                      int n = newNe[i].m_data[k];
                      if (n != -1) {
                          int size1 = newNe[n].getSize();
                          for (int j=0; j<size1; j++) {
                              if (newNe[n].m_data[j]==i)
                                  newNe[n].m_data[j] = elInd+k;
                          }
                      }
                  }
                  // Piece 0 sits in slot i rather than elInd-1, so the two links that wrap to it
                  // are patched. Example: size 3 and elInd E place pieces at i, E and E+1.
                  ne[1].m_data[2] = i;
                  ne[size-1].m_data[1] = i;
                  newEl[ i] = el[0];  newNe[ i] = ne[0];
                  for (k=1; k<size; k++) {
                      newEl[ elInd-1+k] = el[k];  newNe[ elInd-1+k] = ne[k];
                      if (set.hasElementColors()) {
                          set.setElementColor( elInd-1+k, set.getElementColor(i));
                      }
                      if (set.hasElementBackColors()) {
                          set.setElementBackColor( elInd-1+k, set.getElementBackColor(i));
                      }
                  }
                  
                  if (set.hasElementTextures()) {
                    // Texture coordinates use the element's own texture centroid, and each piece
                    // gets fresh copies of its three coordinates.
                    PdVector tv = PdVector.blendNew(1., texCoords[i][0], 1., texCoords[i][1]);
                    for (int kt = 2; kt<size; kt++) {
                      tv.add(texCoords[i][kt]);
                    }
                    tv.multScalar(1./size);
                    PdVector[][] t = new PdVector[size][];
                    for (int kt=0; kt<size; kt++) {
                      t[kt] = new PdVector[3];
                      t[kt][0] = PdVector.copyNew(tv);
                      t[kt][1] = PdVector.copyNew(texCoords[i][kt]);
                      t[kt][2] = PdVector.copyNew(texCoords[i][(kt+1)%size]);
                    }
                    texCoords[i] = t[0];
                    for (int kt=1; kt<size; kt++) {
                      texCoords[elInd-1+kt] = t[kt];
                    }                 
                  }
                  
                  if (((PgPointSet)set).getNumVectorFields() > 0) {
                      int vsize = ((PgPointSet)set).getNumVectorFields();
                      for (int i2=0;i2<vsize;i2++) {
                          PgVectorField vf = ((PgPointSet)set).getVectorField(i2);
                          if (vf.getBasedOn() == 1) {
                              for (int i3=1;i3<size;i3++) {
                                  vf.setVector( elInd-1+i3, PdVector.copyNew(vf.getVector(i)));
                              }
                          }
                      }
                  }
                  
                  // Only size-1 slots were appended, since piece 0 reused slot i.
                  elInd += size-1;
                  veInd++;
              }
          }
      }
      
      // Every element written above has exactly three vertices.
      set.setDimOfElements(3);   // set tri-format anyway
      
      // set element textures
      if (textured) {
		// Texture storage is ensured for the new element count before the split coordinates are
		// installed.
		set.assureElementTextures();
		set.setElementTextures(texCoords);
      }

      // smoothen
      
      for (i=0; i<newNumEls; i++) {                                 // center the vertices
          PiVector el0 = set.getElement(i);
          // Every piece has the new vertex at 0, so its edge 1-2 is an original edge. The edge is
          // counted by the element with the larger index, and boundary edges by their only element
          // since -1 < i. Example: an edge shared by elements 5 and 12 is added once, by 12.
          if (set.getNeighbour(i).m_data[0]<i) {
              centroid[el0.m_data[1]].add(((PgPointSet)set).getVertex(el0.m_data[2]));
              count.m_data[el0.m_data[1]]++;
              centroid[el0.m_data[2]].add(((PgPointSet)set).getVertex(el0.m_data[1]));
              count.m_data[el0.m_data[2]]++;
          }
      }
      // All sums are complete before any vertex moves, so each average uses unsmoothed positions.
      // Untagged old vertices move halfway to it, and new vertices never move.
      for (i=0;i<oldNumVes;i++) {
          if (!((PgPointSet)set).hasTagVertex(i,14)) {
              centroid[i].multScalar(1./count.m_data[i]);
              ((PgPointSet)set).setVertex(i,PdVector.blendNew(  .5, ((PgPointSet)set).getVertex(i),
                                                          .5, centroid[i]));
          }
      }
      
      // recalculate boundary polygon index lists
      if (set.hasBoundary()) {
          PgBndPolygon[] bd = set.getBoundaries();
          int bdsize = bd.length;
          int j =0;
          while (j<bdsize) {                                              // handle boundaries
              // Boundary element indices are rebuilt from the new elements. If any polygon fails,
              // all boundaries are removed.
              boolean temp = bd[j].makeElementInd();
              if (!temp) {
                  bd = null;
                  break;
              }
              j++;
          }
          if (bd == null) set.removeBoundaries();
      }
      // Normals and edge stars are recomputed only if they existed before, since the topology and
      // positions have changed.
      if (((PgPointSet)set).hasVertexNormals()) set.makeVertexNormals();                                // (re)compute vertex normals
      if (set.hasElementNormals())    set.makeElementNormals();                                // (re)compute element normals
      if (set.isEnabledEdges())       set.makeEdgeStars();                                                    // (re)compute edges
    }


	/*
	 * Refines a polygonal element set by one step of a sqrt(2)-style scheme: every old element gets
	 * one new vertex, and every old edge becomes a new element joining the new vertices on its two
	 * sides. refineQuadSqrt2 first counts the new elements and resizes vertex, element and
	 * vector-field storage. It then makes the new vertices and elements in one pass over the old
	 * elements while summing each old vertex's edge neighbours. Last it installs the elements,
	 * rebuilds adjacency and optionally moves the old vertices towards those sums. The other methods
	 * log an operation code and delegate.
	 */
	public void refineQuadSqrt2( ){
		m_refineSequence.addEntry(10);
		PwRefineElementSet.refineQuadSqrt2( (PgElementSet)this.m_geom );
	}
	
	public void refineQuadSqrt2Flat(){
		m_refineSequence.addEntry( 11 );
		refineQuadSqrt2Flat( (PgElementSet)this.m_geom );
	}
	
	public static void refineQuadSqrt2Flat( PgElementSet geom ){
		refineQuadSqrt2( geom, 11 );
	}
	
	public static void refineQuadSqrt2( PgElementSet geom ){
		refineQuadSqrt2( geom, 10 );
	} 

	
	/**
	 * Mode 10 additionally smooths the old vertices, mode 11 keeps them in place.
	 */
	public static void refineQuadSqrt2( PgElementSet elemset, int mode ){
		// Adjacency drives both the counting and the building of elements; neighbour k of an
		// element is read as lying across the edge from vertex (k+1)%size to vertex (k+2)%size.
		if( !elemset.checkNeighbour(false))
			elemset.makeNeighbour();
		// remove unused vertices
		elemset.removeUnusedVertices();
		// Read after unused vertices are removed, so every old vertex lies on some element edge
		// and its neighbour count below is at least one.
		int numElems = elemset.getNumElements();
		int numVertices = ((PgPointSet)elemset).getNumVertices();
		PiVector[] elems = elemset.getElements();
		PiVector[] neighs = elemset.getNeighbours();
		int numNewElems = 0;
		// New vertex i of the result sits at index numVertices+i: the centroid of old element i,
		// or the midpoint of its boundary edge for a boundary triangle.
		int numNewVertices = numVertices+numElems;
		int size, numBndEdges;
		boolean[] isBndTriangle = new boolean[numElems];
		// count number of new elements and check for boundary edges.
		for( int i=0; i<numElems; i++){
			isBndTriangle[i] = false;
			size = elems[i].getSize();
			numBndEdges = 0;
			for( int j=0; j<size; j++){
				// Negative neighbours count as boundary edges and always pass this test. Each
				// interior edge is counted once, from its higher-indexed element. Example: two
				// triangles 0 and 1 sharing one edge, each with two boundary edges, give 2+3=5 new
				// elements.
				if( neighs[i].m_data[j] < i) numNewElems++;
				if(  neighs[i].m_data[j] < 0) numBndEdges++;
			}
			// A triangle with exactly one boundary edge makes no element for that edge, because
			// its new vertex is put on that edge instead.
			if( (size == 3) && (numBndEdges == 1)) {
				isBndTriangle[i] = true;
				numNewElems--;
			}
		}
		
		// mark the boundary
		elemset.markBoundary();
		elemset.setNumElements( numNewElems );
		elems = elemset.getElements();
		neighs = elemset.getNeighbours();
		((PgPointSet)elemset).setNumVertices( numNewVertices);
		// Old per-element textures can't map onto the new elements.
		if( elemset.hasElementTextures()) elemset.removeTexture();
		
		// reallocate the vector fields, 0 = based on vertices, 1 = based on elements
		PgVectorField vectorField;	
		int numVectorFields = ((PgPointSet)elemset).getNumVectorFields();
		PgVectorField[] vectorFieldsElem = new PgVectorField[numVectorFields];

		if( numVectorFields > 0) {
			for( int j=0; j<numVectorFields; j++){
				vectorField = ((PgPointSet)elemset).getVectorField(j);
				if( vectorField.getBasedOn() == 0) 
					vectorField.setNumVectors( numNewVertices);
				if( vectorField.getBasedOn() == 1) {
					// Element-based fields are filled in a temporary copy, since the old
					// per-element vectors must stay readable by old index until every new element
					// is written.
					vectorFieldsElem[j] = new PgVectorField( vectorField.getDimOfVectors());
					vectorFieldsElem[j].copy( vectorField );
					vectorFieldsElem[j].setGeometry( elemset);
					vectorFieldsElem[j].setNumVectors( numNewElems );
					vectorFieldsElem[j].setBasedOn( 1);
				}
			}
		}		
		
		// split triangles and add vertices
		int numE = 0;
		PiVector[] newElems = new PiVector[numNewElems];
		int neigh;
		PdVector v;
		int numBndVertices;
		PiVector vertexInd;
		int splitPos;
		// count number of neighbours of vertices for smoothing
		PiVector numNeighs = new PiVector(numVertices);
		boolean[] isBndVertex = new boolean[numVertices];
		if( elemset.hasBoundary()) {
			PgBndPolygon[] boundarys = elemset.getBoundaries();
			int numBndPolygon = boundarys.length;
			for( int j=0; j<numBndPolygon; j++){
				vertexInd = boundarys[j].getVertexInd();
				numBndVertices = ((PgPointSet)boundarys[j]).getNumVertices();
				isBndVertex[vertexInd.m_data[0]] = true;
				isBndVertex[vertexInd.m_data[numBndVertices-1]] = true;
			}
		}
		Color[] newElemColors;
		if( elemset.hasElementColors())
			newElemColors = new Color[numNewElems];
		else 
			newElemColors = new Color[0];
		Color[] newElemBackColors;
		if( elemset.hasElementBackColors())
			newElemBackColors = new Color[numNewElems];
		else 
			newElemBackColors = new Color[0];
		// Per old vertex, the sum of the other endpoints of every element edge touching it;
		// interior edges add twice, once per adjacent element.
		PdVector[] sumNeighVertices = PdVector.realloc( null, numVertices, ((PgGeometry)elemset).getDimOfVertices());

		for( int i=0; i<numElems; i++){
			size = elems[i].getSize();
//------------------------------------------------------------------
			if(  isBndTriangle[i]) {
				// find the boundary edge
				for( int k=0; k<size; k++){
					// Only reached for a boundary triangle; the midpoint of its boundary edge
					// takes the place of the centroid, and colours, vertex textures and
					// vertex-based vectors are averaged the same way.
					if( neighs[i].m_data[k] < 0) {
						// make the mid point
						((PgPointSet)elemset).setVertex( numVertices+i,
								PdVector.blendNew( 0.5, ((PgPointSet)elemset).getVertex( elems[i].m_data[(k+1)%size]),
								                    0.5, ((PgPointSet)elemset).getVertex( elems[i].m_data[(k+2)%size])));
						if( ((PgPointSet)elemset).hasVertexColors())
							((PgPointSet)elemset).setVertexColor( numVertices+i,
									PdColor.blend( 0.5, ((PgPointSet)elemset).getVertexColor( elems[i].m_data[(k+1)%size]),
							                            0.5, ((PgPointSet)elemset).getVertexColor( elems[i].m_data[(k+2)%size])));
						if( ((PgPointSet)elemset).hasVertexTextures()) {
							PdVector[] textures = elemset.getVertexTextures();
							textures[numVertices+i] = PdVector.blendNew( 0.5, textures[ elems[i].m_data[(k+1)%size]],
					                    0.5, textures[ elems[i].m_data[(k+2)%size]]);
						}
						
						if( ((PgPointSet)elemset).getNumVectorFields() > 0) {
							for( int j=0; j<numVectorFields; j++){
								vectorField = ((PgPointSet)elemset).getVectorField(j);
								if( vectorField.getBasedOn() == 0) 
									vectorField.setVector( numVertices+i, PdVector.blendNew(0.5, vectorField.getVector(elems[i].m_data[(k+1)%size]),
											                                                   0.5, vectorField.getVector(elems[i].m_data[(k+2)%size])));
							}
						} 

						if( elemset.hasBoundary()) {
							PgBndPolygon[] bnds = elemset.getBoundaries();
							int numBndPolygon = bnds.length;
							for( int j=0; j< numBndPolygon; j++){
								vertexInd = bnds[j].getVertexInd();
								numBndVertices = ((PgPointSet)bnds[j]).getNumVertices();
								// find position of the split edge in the boundary polygon
								splitPos = -1;
								// Looks for the split edge as two consecutive entries in either
								// order. Example: boundary [a,b,c] with edge (b,c) gives splitPos
								// 2, and the insertion below yields [a,b,m,c].
								for( int l=0; l<(numBndVertices-1); l++){
									if( ((vertexInd.m_data[l]   == elems[i].m_data[(k+1)%size])  &&
								         (vertexInd.m_data[l+1] == elems[i].m_data[(k+2)%size])) ||
								        ((vertexInd.m_data[l+1] == elems[i].m_data[(k+1)%size])  &&
		                                 (vertexInd.m_data[l]   == elems[i].m_data[(k+2)%size])))
										splitPos = l+1;
								}
								if( splitPos != -1) {
									// found splitpos, insert the mid point
									( (PgPolygon)bnds[j]).setNumVertices( numBndVertices+1);
									// Shifts the tail one slot right, from the end backwards so no
									// entry is overwritten before it is moved.
									for( int l=numBndVertices; l>splitPos; l--)
										vertexInd.m_data[l] = vertexInd.m_data[l-1];
									vertexInd.m_data[splitPos] = numVertices+i;
								}
							}
						}
						// A boundary triangle has exactly one boundary edge, so the search stops
						// at the first hit.
						break;
					}
				}
			} else { // no boundary element
				// make a point in the middle.
				v = PdVector.blendNew( 1.0, ((PgPointSet)elemset).getVertex( elems[i].m_data[0]),
						                1.0, ((PgPointSet)elemset).getVertex( elems[i].m_data[1]));
				for( int j=2; j<size; j++)
					v.add( ((PgPointSet)elemset).getVertex( elems[i].m_data[j]));					
				// Sum of all corners divided by size gives the centroid.
				v.multScalar(1.0/size);
				if( ((PgPointSet)elemset).hasVertexColors()){
					// Each corner colour gets weight 1/size, so a quad's corners are weighted 0.25
					// each.
					Color c = PdColor.blend( 1.0/size,  ((PgPointSet)elemset).getVertexColor( elems[i].m_data[0]),
	                        1.0/size, ((PgPointSet)elemset).getVertexColor( elems[i].m_data[1]));
					for( int j=2; j<size; j++)
						c = PdColor.blend( 1.0, c, 1.0/size, ((PgPointSet)elemset).getVertexColor( elems[i].m_data[j]));					
					((PgPointSet)elemset).setVertexColor( numVertices+i, c);
				}
				if( ((PgPointSet)elemset).hasVertexTextures()) {
					PdVector[] textures = elemset.getVertexTextures();
					textures[numVertices+i] = PdVector.blendNew( 1.0, textures[ elems[i].m_data[0]],
					                                                     1.0, textures[ elems[i].m_data[1]]);
					for( int j=2; j<size; j++)
						textures[numVertices+i].add( textures[ elems[i].m_data[j]]);					
					textures[numVertices+i].multScalar(1.0/(double)size);
				}
				if( ((PgPointSet)elemset).getNumVectorFields() > 0) {
					for( int k=0; k<numVectorFields; k++){
						vectorField = ((PgPointSet)elemset).getVectorField(k);
						if( vectorField.getBasedOn() == 0) {
							PdVector vecSum = PdVector.blendNew( 1.0, vectorField.getVector( elems[i].m_data[0]),
		                                                 1.0, vectorField.getVector( elems[i].m_data[1]));
							for( int j=2; j<size; j++)
								vecSum.add( vectorField.getVector( elems[i].m_data[j]));					
							vecSum.multScalar(1.0/size);
							vectorField.setVector( numVertices+i, vecSum);
						}
							
					}
				}
				((PgPointSet)elemset).setVertex( numVertices+i, v);
			}
			for( int k=0; k<size; k++){
				neigh = neighs[i].m_data[k];
				// A boundary edge of an ordinary element becomes the triangle (centroid, edge
				// start, edge end), inheriting the element's field vector and colours.
				if(( neigh < 0) && !isBndTriangle[i]){
					newElems[numE] = new PiVector( numVertices+i, elems[i].m_data[(k+1)%size],
							                                       elems[i].m_data[(k+2)%size]);
					// make vector field for elements
					for( int j=0; j<numVectorFields; j++){
						vectorField = ((PgPointSet)elemset).getVectorField(j);
						if( vectorField.getBasedOn() == 1) {
							vectorFieldsElem[j].setVector(numE, vectorField.getVector(i));
						}
					}
					if( elemset.hasElementColors())
						newElemColors[numE] = elemset.getElementColor( i);
					if( elemset.hasElementBackColors())
						newElemBackColors[numE] = elemset.getElementBackColor( i);
					numE++;
				} else if( neigh > i ) {
					// An interior edge becomes the quad (own new vertex, edge start, neighbour's
					// new vertex, edge end) only when the neighbour index is larger, matching the
					// single count made earlier. Its field vector and colours are the average of
					// the two elements.
					newElems[numE] = new PiVector( numVertices+i, elems[i].m_data[(k+1)%size],
							                       numVertices+neigh, elems[i].m_data[(k+2)%size]);
					// make vector field for elements
					for( int j=0; j<numVectorFields; j++){
						vectorField = ((PgPointSet)elemset).getVectorField(j);
						if( vectorField.getBasedOn() == 1) 
							vectorFieldsElem[j].setVector(numE, 
									PdVector.blendNew( 0.5, vectorField.getVector(i), 
																	0.5, vectorField.getVector(neigh)));						
					}
					if( elemset.hasElementColors())
						newElemColors[numE] = PdColor.blend( 0.5, elemset.getElementColor( i), 0.5, elemset.getElementColor( neigh));
					if( elemset.hasElementBackColors())
						newElemBackColors[numE] = PdColor.blend( 0.5, elemset.getElementBackColor( i), 0.5, elemset.getElementBackColor( neigh));
					numE++;
				}
				// sum up neighbour vertices to make geometry smooth
				sumNeighVertices[ elems[i].m_data[(k+1)%size]].add( ((PgPointSet)elemset).getVertex( elems[i].m_data[(k+2)%size]));
				numNeighs.m_data[ elems[i].m_data[(k+1)%size]]++;
				sumNeighVertices[ elems[i].m_data[(k+2)%size]].add( ((PgPointSet)elemset).getVertex( elems[i].m_data[(k+1)%size]));
				numNeighs.m_data[ elems[i].m_data[(k+2)%size]]++;
			}
		}
		// Fills exactly numNewElems slots when counting and building agree.
		elemset.setElements( newElems);
		if( elemset.hasElementColors()) elemset.setElementColors( newElemColors);
		if( elemset.hasElementBackColors()) elemset.setElementBackColors( newElemBackColors);
		// copy back element vector fields
		for( int j=0; j<numVectorFields; j++){
			vectorField = ((PgPointSet)elemset).getVectorField(j);
			if( vectorField.getBasedOn() == 1)
				vectorField.copy( vectorFieldsElem[j]);
		}
		
		
		// check and make new dimension
		elemset.assureDimOfElements();
		elemset.makeNeighbour();
		// Mode 11 skips this step and leaves the old vertices where they were.
		if( mode == 10) {
			// smooth old vertices, vertices with tag 14 keep their position
			for( int i=0; i<numVertices; i++){
				if( !((PgPointSet)elemset).hasTagVertex(i, 14)) {
					// Each moved vertex ends halfway between its old position and the mean of its
					// summed edge neighbours.
					sumNeighVertices[i].multScalar( 1.0/numNeighs.m_data[i]);
					((PgPointSet)elemset).setVertex( i, PdVector.blendNew( 0.5, ((PgPointSet)elemset).getVertex(i),
							                                               0.5, sumNeighVertices[i]));
				}
			}
		}
		if( elemset.hasBoundary()) {
			PgBndPolygon[] bpols = elemset.getBoundaries();
			for( PgBndPolygon poly:bpols)
				if( !poly.makeElementInd()) {
					elemset.removeBoundaries();
					break;
				}
		}
		// Normals and edge stars no longer match the new elements, so those already in use are
		// rebuilt.
		if( ((PgPointSet)elemset).hasVertexNormals()) elemset.makeVertexNormals();
		if( elemset.hasElementNormals()) elemset.makeElementNormals();
		if( elemset.isEnabledEdges())  elemset.makeEdgeStars();
	}
		
	public static void refineSplitCentral( PgElementSet geom ){
		// Delegates to PwModel.stellate with a parameter of 0.0.
		PwModel.stellate( geom, 0.0 );
	} 

	public void refineSplitCentral(){
		m_refineSequence.addEntry( 12 );
		PwModel.stellate( (PgElementSet)this.m_geom, 0.0 );
	}

}
