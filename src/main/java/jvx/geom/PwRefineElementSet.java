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
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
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

}
