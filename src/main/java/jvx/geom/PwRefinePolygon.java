/*
 * Subdivides polygons and polygon sets and keeps a replayable history of those steps. The workshop
 * holds a clone of the input as control geometry and a list of step codes. Each update event from
 * the control copies the control into m_geom and replays the whole list, so afterwards m_geom is
 * the control shape with every recorded step applied. The static methods do the work: midpoint
 * insertion, the four-point scheme, Chaikin corner cutting and a scheme driven by a symmetric
 * mask, each with a coarsening step. Single polygons get new vertex arrays or lose tagged
 * vertices; polygon sets append new vertices, rebuild their index lists and, in several steps,
 * remove vertices no list uses any more.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Vector;

import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.number.PdColor;
import jv.object.PsConfig;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Both geometry modes share one step list. m_bSinglePolygon selects which control object and which
 * static overloads are used, and it is set by whichever setGeometry overload ran last.
 */
public class PwRefinePolygon extends PjWorkshop {


	/*************************************************************************
	 * Field variables 
	 *************************************************************************/

	// Polygon for control elements.
	protected boolean m_bSinglePolygon;
	/**
	 * Clone of the single input polygon. It keeps the unrefined shape, and while it is shown its
	 * update events make the workshop rebuild m_geom.
	 */
	protected PgPolygon m_controlPolygon;
	/**
	 * Counterpart of m_controlPolygon for polygon-set input; only one of the two is in use, as
	 * chosen by m_bSinglePolygon.
	 */
	protected PgPolygonSet m_controlPolygonSet;
	/**
	 * Step codes in the order they are applied. sequenceRefine replays them from the first, and
	 * addSequenceEntry drops the last code instead of storing its inverse.
	 */
	protected PiVector m_refinementSequence = new PiVector();
	/**
	 * Holds the last value passed to showControlGrid.
	 */
	protected boolean m_bShowControl = false;

	/**
	 * Step codes stored in m_refinementSequence. Each refine code is even and its coarsen partner
	 * is the next odd value, for example REFINE_CHAIKIN 2 and COARSEN_CHAIKIN 3.
	 */
	public final static int REFINE_DLG = 0;
	public final static int COARSEN_DLG = 1;
	public final static int REFINE_CHAIKIN = 2;
	public final static int COARSEN_CHAIKIN = 3;
	public final static int REFINE_LINEAR = 4;
	public final static int COARSEN_LINEAR = 5;
	public final static int REFINE_DFH = 6;
	public final static int COARSEN_DFH = 7;

	/*************************************************************************
	 * Constructors 
	 *************************************************************************/
       /**
 	* Constructor of workshop. `PsConfig.getMessage' returns string of name
 	* 'key' in current locale (find name in "Properties" object).
 	*/
     	public PwRefinePolygon() {
 		super(PsConfig.getMessage(48012));
  		// init runs here only when the object is exactly this class, so a subclass constructor
  		// does not get init called from here.
  		if (getClass() == PwRefinePolygon.class) {
  			init();
  		}
     	}

	/************************************************************************
 	* Methods
 	************************************************************************/

	/**
 	* Set polygon to work on and create a control polygon as a copy of it.
 	*/
 	public void setGeometry(PgPolygon polygon) {
		// The input goes to the base workshop first. The clone made next becomes the control
		// polygon, so refinement steps act on m_geom while the control keeps the original
		// vertices.
		super.setGeometry(polygon);
        	m_bSinglePolygon = true;
		m_controlPolygon = (PgPolygon)polygon.clone();
		m_controlPolygon.setName(PsConfig.getMessage(45043)+" "+polygon.getName());
		m_controlPolygon.setGlobalEdgeColor(Color.blue);
        	// A fresh step list means steps recorded for an earlier geometry are not replayed on
        	// this one.
        	m_refinementSequence = new PiVector();
 	}

	/**
	 * Same as the single-polygon overload but for a set. m_bSinglePolygon becomes false, so
	 * update, reset and sequenceRefine use m_controlPolygonSet and the set overloads of the
	 * refinement methods.
	 */
	public void setGeometry(PgPolygonSet polygonSet) {
		super.setGeometry(polygonSet);
        	m_bSinglePolygon = false;
		m_controlPolygonSet = (PgPolygonSet)polygonSet.clone();
		m_controlPolygonSet.setName(PsConfig.getMessage(45044)+" "+polygonSet.getName());
		m_controlPolygonSet.setGlobalPolygonColor(Color.red);
        	m_refinementSequence = new PiVector();
 	}

 	/**
 	* Update.
 	*/
 	public boolean update (Object event) {
        	// An event from the control object rebuilds m_geom from scratch: copy the control
        	// shape, then replay every recorded step. Because the replay starts from the control
        	// rather than from the refined result, edits of the control vertices show up at every
        	// refinement level.
        	if(event == m_controlPolygon || event == m_controlPolygonSet){
            		if(m_bSinglePolygon){		// single polygon
                		m_geom.copy(m_controlPolygon);
				sequenceRefine();
			}
			else {		// polygon set
                		m_geom.copy(m_controlPolygonSet);
				sequenceRefine();
			}
        	}
        	else if (event == this) {
           		m_geom.update(m_geom);
           		return super.update(this);
        	} else {
           		// Any other event goes to the base workshop unchanged.
           		return super.update(event);
		}
		// Reached only after a control rebuild; the workshop then reports itself as the source of
		// the change.
		return super.update(this);
 	}

 	/**
 	*Reset. Copy entries from 'm_geomSave' back to 'm_geom',
 	*and update view.
 	*/
 	public void reset() {
 		// Restores both the control object and m_geom from m_geomSave, and clears the step list so
 		// nothing is replayed on the restored shape.
 		super.reset();
		if(m_bSinglePolygon){		// single polygon
			m_controlPolygon.copy(m_geomSave);
			m_controlPolygon.setName(PsConfig.getMessage(45043)+" "+m_geomSave.getName());
			// When this workshop listens to the control (see showControlGrid), this update can
			// call back into update, which replays the still uncleared step list into m_geom.
			m_controlPolygon.update(m_controlPolygon);
		}
		else {		// polygon set
			m_controlPolygonSet.copy(m_geomSave);
			m_controlPolygonSet.setName(PsConfig.getMessage(45044)+" "+m_geomSave.getName());
			m_controlPolygonSet.update(m_controlPolygonSet);
		}

		// Cleared only after the control update above. m_geom is then copied from m_geomSave
		// again, so any replay triggered by that update is overwritten.
		m_refinementSequence = new PiVector();
		m_geom.copy(m_geomSave);
		// Sends the restored m_geom through the event == this branch of update.
		update(this);
 	}

	public boolean isShowingControlGrid(){
		return m_bShowControl;
	}

	/**
	 * Showing adds the control object to the display, selects it and registers the workshop as its
	 * listener, which is what lets edits of the control reach update. Hiding undoes each part only
	 * when it is present, so hiding an already hidden control makes no display or listener change.
	 */
	public void showControlGrid(boolean show){
		m_bShowControl = show;
		if(show){
			if(m_bSinglePolygon){
				m_display.addGeometry(m_controlPolygon);
				m_display.selectGeometry(m_controlPolygon);
				m_controlPolygon.addUpdateListener(this);
			} else {
				m_display.addGeometry(m_controlPolygonSet);
				m_display.selectGeometry(m_controlPolygonSet);
				m_controlPolygonSet.addUpdateListener(this);
			}
		} else {
			if(m_bSinglePolygon){
				if(m_display.containsGeometry(m_controlPolygon)){
					m_display.removeGeometry(m_controlPolygon);
					// The refined geometry becomes the selection again once the control leaves the
					// display.
					m_display.selectGeometry(m_geom);
				}
				if(m_controlPolygon.hasUpdateListener(this)){
					m_controlPolygon.removeUpdateListener(this);
				}
			} else {
				if(m_display.containsGeometry(m_controlPolygonSet)){
					m_display.removeGeometry(m_controlPolygonSet);
					m_display.selectGeometry(m_geom);
				}
				if(m_controlPolygonSet.hasUpdateListener(this)){
					m_controlPolygonSet.removeUpdateListener(this);
				}
			}
		}
	}

	 /**
	  * Hide the control polygon and close the workshop.
	  */
 	public void close() {
		// Hiding first takes the control off the display and removes the listener before the base
		// workshop closes.
		showControlGrid(false);
		super.close();
 	}


    /**
     * Append a step to the refinement sequence. A step that undoes
     * the last one removes that step instead.
     */
    public void addSequenceEntry(int entry){
        // Cancellation only looks at the last stored code. Example: [REFINE_DLG, REFINE_CHAIKIN]
        // plus COARSEN_CHAIKIN gives [REFINE_DLG]; adding COARSEN_LINEAR then gives an empty list,
        // because a linear coarsening also cancels a four-point refinement.
        int i = m_refinementSequence.getSize();

        // An empty list has no last step to cancel, so the entry is appended.
        if(i>0){
            int j =m_refinementSequence.m_data[i-1];
            // Besides the plain inverse pairs, COARSEN_DLG after REFINE_LINEAR and COARSEN_LINEAR
            // after REFINE_DLG also cancel. coarsenDLG delegates to coarsenLinear, so both coarsen
            // codes do the same thing.
            if(      (entry==REFINE_CHAIKIN && j==COARSEN_CHAIKIN)
                 ||  (entry==COARSEN_CHAIKIN && j==REFINE_CHAIKIN)
                 ||  (entry==REFINE_DLG && j==COARSEN_DLG)
                 ||  (entry==COARSEN_DLG && j==REFINE_DLG)
                 ||  (entry==REFINE_DFH && j==COARSEN_DFH)
                 ||  (entry==COARSEN_DFH && j==REFINE_DFH)
                 ||  (entry==COARSEN_DLG && j==REFINE_LINEAR)
                 ||  (entry==COARSEN_LINEAR && j==REFINE_DLG)
                 ||  (entry==REFINE_LINEAR && j==COARSEN_LINEAR)
                 ||  (entry==COARSEN_LINEAR && j==REFINE_LINEAR))
                     m_refinementSequence.setSize(i-1);
            else {
            // setSize grows the list by one, and the code is then written at the new last index.
            m_refinementSequence.setSize(i+1);
            m_refinementSequence.m_data[i] = entry;
            }
        } else {
            m_refinementSequence.setSize(i+1);
            m_refinementSequence.m_data[i] = entry;
        }
    }

    /**
     * Applies the steps cumulatively to m_geom, so m_geom must already hold the control shape;
     * update copies it in before calling this. Codes run in list order, unknown codes are skipped,
     * and m_geom.update is called once after the last step rather than after each step.
     */
    public void sequenceRefine(){
        int n = m_refinementSequence.getSize();

        if(m_bSinglePolygon){
            for(int i=0; i<n; i++){
                    // The casts match the geometry type chosen by setGeometry. DFH steps always
                    // use the default four-point mask.
                    if(m_refinementSequence.m_data[i]==REFINE_CHAIKIN)
                        refineChaikin((PgPolygon)m_geom);
                    else if(m_refinementSequence.m_data[i]==COARSEN_CHAIKIN)
                        coarsenChaikin((PgPolygon)m_geom);
                    else if(m_refinementSequence.m_data[i]==REFINE_DLG)
                        refineDLG((PgPolygon)m_geom);
                    else if(m_refinementSequence.m_data[i]==COARSEN_DLG)
                        coarsenDLG((PgPolygon)m_geom);
                    else if(m_refinementSequence.m_data[i]==REFINE_LINEAR)
                        refineLinear((PgPolygon)m_geom);
                    else if(m_refinementSequence.m_data[i]==COARSEN_LINEAR)
                        coarsenLinear((PgPolygon)m_geom);
					else if(m_refinementSequence.m_data[i]==REFINE_DFH)
						refineDFH((PgPolygon)m_geom, getFourPointMask());
					else if(m_refinementSequence.m_data[i]==COARSEN_DFH)
						coarsenDFH((PgPolygon)m_geom);
            }
            m_geom.update(m_geom);
        }
        else {
            // Same replay for polygon sets, using the set overloads.
            for(int i=0; i<n; i++){
                    if(m_refinementSequence.m_data[i]==REFINE_CHAIKIN)
                        refineChaikin((PgPolygonSet)m_geom);
                    else if(m_refinementSequence.m_data[i]==COARSEN_CHAIKIN)
                        coarsenChaikin((PgPolygonSet)m_geom);
                    else if(m_refinementSequence.m_data[i]==REFINE_DLG)
                        refineDLG((PgPolygonSet)m_geom);
                    else if(m_refinementSequence.m_data[i]==COARSEN_DLG)
                        coarsenDLG((PgPolygonSet)m_geom);
                    else if(m_refinementSequence.m_data[i]==REFINE_LINEAR)
                        refineLinear((PgPolygonSet)m_geom);
                    else if(m_refinementSequence.m_data[i]==COARSEN_LINEAR)
                        coarsenLinear((PgPolygonSet)m_geom);
					else if(m_refinementSequence.m_data[i]==REFINE_DFH)
						refineDFH((PgPolygonSet)m_geom, getFourPointMask());
					else if(m_refinementSequence.m_data[i]==COARSEN_DFH)
						coarsenDFH((PgPolygonSet)m_geom);
            }
            m_geom.update(m_geom);
        }
    }

	/**
	 * Mask for weight w = 1, that is (-7, 105, 35, -5)/128.
	 */
	public static PdVector getFourPointMask() {
		return getFourPointMask(1.);
	}

	/**
	 * The w terms -7, 9, 3 and -5 (in 128ths) sum to zero, so the mask sums to 1 for every w and
	 * the results stay affine combinations. With w = 0 the mask is (0, 0.75, 0.25, 0), and
	 * refineDFH then produces exactly the Chaikin points 0.75u_i + 0.25u_{i+1} and 0.25u_i +
	 * 0.75u_{i+1}.
	 */
	public static PdVector getFourPointMask(double w) {
		return new PdVector(-7.*w/128.,
							0.75+9.*w/128.,
							0.25+3.*w/128.,
							-5.*w/128.);
	}


    /**
     * Refine given polygon,
     * $u_{2i} = u_i$. $u_{2i+1} = .5(u_{i+1}+u_{i})$.
     *
     * @param p polygon to refine.
     */
    public static void refineLinear(PgPolygon p) {
    	// Polygons with fewer than two vertices are left untouched. Old vertex i moves to index 2i
    	// and the midpoint of edge (i, i+1) fills 2i+1; a closed polygon also gets the midpoint of
    	// its closing edge at 2vn-1. Example: an open polygon with vn = 4 becomes 7 vertices, a
    	// closed one becomes 8.
    	int vn = p.getNumVertices();
    	if(vn<2) return;

    	boolean closed = p.isClosed();
	    int n = closed ? 2*vn : 2*vn-1;

	    PdVector vertices[] = new PdVector[n];
	    boolean hasN = p.hasVertexNormals();
	    PdVector nors[] = new PdVector[0];
	    if(hasN) nors = new PdVector[n];

	    boolean hasC = p.hasEdgeColors();
	    Color colors[] = new Color[0];

	    if(hasC) {
	        Color old[] = p.getEdgeColors();
	        // Each old edge splits into two halves that both keep its color, so new edge i takes
	        // old color i/2; new edges 4 and 5, for example, take old edge 2's color. A closed
	        // polygon goes from vn edges to 2vn, an open one from vn-1 to 2vn-2.
	        colors = new Color[closed ? 2*vn : 2*vn-2];
	        for(int i=0; i<colors.length; i++)
	        	colors[i] = old[i/2];
	    }

	    PdVector vOld[] = p.getVertices();

	    // Copy old vertices to even positions in the new vertices
	    for (int i = 0; i<vn; i++){
	      vertices[2*i] = PdVector.copyNew(vOld[i]);
	      if(hasN) nors[2*i] = PdVector.copyNew(p.getVertexNormal(i));
	     }

	    if(closed){
	        // In a closed polygon of two vertices both edges join the same pair of points, so both
	        // inserted points are the same midpoint.
	        if(vn==2){ // Special treatment for 2 closed vertices.
	        	vertices[1] = PdVector.blendNew(.5, vOld[0],
	        		.5, vOld[1]);
	        	vertices[3] = PdVector.blendNew(.5, vOld[0],
	        		.5, vOld[1]);
	        }
	        else {
	        	// The first edge, the last edge and, for closed polygons, the closing edge are set
	        	// here; the loop below fills odd indices 3 to 2vn-5. Trace for closed vn = 4:
	        	// indices 0, 2, 4, 6 hold old vertices, 1, 5 and 7 come from here and 3 from the
	        	// loop.
	        	vertices[1] =
	        		PdVector.blendNew(.5, vOld[0],
	        		.5, vOld[1]);
	        	vertices[2*vn-3] =
	        		PdVector.blendNew(.5, vOld[vn-2],
	        		.5, vOld[vn-1]);
	        	vertices[2*vn-1] =
	        		PdVector.blendNew(.5, vOld[vn-1],
	        		.5, vOld[0]);
	      	}
		}

	    else{ //Open polygon
	        if(vn==2){ // Special treatment for 2 open vertices.
	        	vertices[1] =
	        		PdVector.blendNew(.5, vOld[0],
	        		.5, vOld[1]);
	        }
	        else {
	        	vertices[1] =
	        		PdVector.blendNew(.5, vOld[0],
	        		.5, vOld[1]);
	        	vertices[2*vn-3] =
	        		PdVector.blendNew(.5, vOld[vn-1],
	        		.5, vOld[vn-2]);
	      	}
	    }

	    // Interpolate remaining vertices, all positions are odd.
	    for(int i=2; i<vn-1; i++) {
	    	// For i from 2 to vn-2 this writes the midpoint of edge (i-1, i) at index 2i-1. With
	    	// vn = 3 the loop is empty because both edges are handled above.
	    	vertices[2*i-1] =
	        	PdVector.blendNew(.5, vOld[i-1],
	        	.5, vOld[i]);
	    }

	    // Normals follow the same midpoint pattern and are normalized, since the average of two
	    // different unit normals is shorter than unit length.
	    if(hasN){
	        if(closed){
	            if(vn==2){ // Special treatment for 2 closed vertices.
	            	nors[1] = PdVector.blendNew(.5, p.getVertexNormal(0),
	            		.5, p.getVertexNormal(1));
                       	nors[1].normalize();
                   	nors[3] = PdVector.blendNew(.5, p.getVertexNormal(0),
                       	.5, p.getVertexNormal(1));
                   		nors[3].normalize();
                }
                else {
                	nors[1] =
                		PdVector.blendNew(.5, p.getVertexNormal(0),
	   	                	.5, p.getVertexNormal(1));
                	nors[1].normalize();
                  	nors[2*vn-3] =
                  		PdVector.blendNew(.5, p.getVertexNormal(vn-2),
                       	.5, p.getVertexNormal(vn-1));
                   	nors[2*vn-3].normalize();
		            nors[2*vn-1] =
		           		PdVector.blendNew(.5, p.getVertexNormal(vn-1),
	   	                .5, p.getVertexNormal(0));
	            	nors[2*vn-1].normalize();
	           	}
            }

			else{ //Open polygon
				if(vn==2){ // Special treatment for 2 open vertices.
    	        	nors[1] =
    	        		PdVector.blendNew(.5, p.getVertexNormal(0),
	                	.5, p.getVertexNormal(1));
                	nors[1].normalize();
            	}
            	else {
                	nors[1] =
                		PdVector.blendNew(.5, p.getVertexNormal(0),
	                	.5, p.getVertexNormal(1));
	                nors[1].normalize();
                	nors[2*vn-3] =
                		PdVector.blendNew(.5, p.getVertexNormal(vn-1),
		                .5, p.getVertexNormal(vn-2));
	               	nors[2*vn-3].normalize();
            	}
	       }

	   		// Interpolate remaining normals, all positions are odd.
	   		for(int i=2; i<vn-1; i++) {
	   			nors[2*i-1] = 	PdVector.blendNew(.5, p.getVertexNormal(i-1),
		        	.5, p.getVertexNormal(i));
		        nors[2*i-1].normalize();
	    	}
	  	}

	  	// The vertex count changes before the new arrays are set. The vertex colors below are read
	  	// after this resize and written at indices up to 2vn-1 for closed and 2vn-2 for open
	  	// polygons.
	  	if(closed)
			p.setNumVertices(2*vn);
		else
			p.setNumVertices(2*vn-1);
		p.setVertices(vertices);

		if(hasN) p.setVertexNormals(nors);
		if(hasC) p.setEdgeColors(colors);

		// color in shading mode
		if(p.hasVertexColors()) {
			// Old colors are spread from the top down, c[2i] = c[i] for i from vn-1 down to 1.
			// Going upwards would overwrite c[2] with vertex 1's color before vertex 2's color had
			// been moved to c[4].
			Color c[] = p.getVertexColors();
			for(int i=vn-1; i>0; i--)
				c[2*i] = c[i];
			// Each inserted vertex gets the average color of its two neighbours. The closing edge
			// of a closed polygon blends the last old vertex with vertex 0.
			for(int i=0; i<vn-1; i++)
				c[2*i+1] = PdColor.blend(.5, c[2*i], .5, c[2*i+2]);
			if(closed)
	   			c[2*vn-1] = PdColor.blend(.5, c[2*vn-2], .5, c[0]);
		}
    }


    /**
     * Refine given polygon p one level further with the four point scheme.
     * Old vertices stay unchanged at even positions, new vertices at odd positions
     * are $-0.0625u_{i-1} + 0.5625u_i + 0.5625 u_{i+1} - 0.0625 u_{i+2}$.
     *
     * @param p polygon to refine.
     */
    public static void refineDLG(PgPolygon p) {
    	// get nr. of polygon vertices
    	int vn = p.getNumVertices();
    	// Same layout and color handling as refineLinear, but inserted points use the four-point
    	// weights -1/16, 9/16, 9/16, -1/16, which sum to 1. Fewer than two vertices returns
    	// unchanged, and two vertices fall back to the midpoint.
    	if(vn<2) return;

    	boolean closed = p.isClosed();
	    int n = closed ? 2*vn : 2*vn-1;

	    PdVector vertices[] = new PdVector[n];
	    boolean hasN = p.hasVertexNormals();
	    PdVector nors[] = new PdVector[0];
	    if(hasN) nors = new PdVector[n];

	    boolean hasC = p.hasEdgeColors();
	    Color colors[] = new Color[0];

	    if(hasC) {
	        Color old[] = p.getEdgeColors();
	        colors = new Color[closed ? 2*vn : 2*vn-2];
	        for(int i=0; i<colors.length; i++)
	        	colors[i] = old[i/2];
	    }

	    PdVector vOld[] = p.getVertices();

	    // Copy old vertices to even positions in the new vertices
	    for (int i = 0; i<vn; i++){
	      vertices[2*i] = PdVector.copyNew(vOld[i]);
	      if(hasN) nors[2*i] = PdVector.copyNew(p.getVertexNormal(i));
	     }

	    if(closed){
	        // Two closed vertices do not have four neighbours around an edge, so both inserted
	        // points are the plain midpoint.
	        if(vn==2){ // Special treatment for 2 closed vertices.
	        	vertices[1] = PdVector.blendNew(.5, vOld[0],
	        		.5, vOld[1]);
	        	vertices[3] = PdVector.blendNew(.5, vOld[0],
	        		.5, vOld[1]);
	        }
	        else {
	        	// (9*u_0+9*u_1-u_(N-1)-u_2)/16
	        	vertices[1] =
	        		PdVector.blendNew(-.0625, vOld[vn-1],
	        		.5625, vOld[0]);
	       		// blendBase adds the next weighted vertex to the running sum, giving (-u_{vn-1} +
	       		// 9u_0 + 9u_1 - u_2)/16 for edge (0, 1).
	       		vertices[1].blendBase(vertices[1], .5625, vOld[1]);
	       		vertices[1].blendBase(vertices[1], -.0625, vOld[2]);

	        	// Edge (vn-2, vn-1) wraps forward to u_0, and the closing edge (vn-1, 0) uses
	        	// u_{vn-2}, u_{vn-1}, u_0 and u_1. With vn = 3 these three edges are all the
	        	// edges, and the inner loop does nothing.
	        	vertices[2*vn-3] =
	        		PdVector.blendNew(-.0625, vOld[0],
	        		.5625, vOld[vn-1]);
	       	 	vertices[2*vn-3].blendBase(vertices[2*vn-3], .5625, vOld[vn-2]);
	       	 	vertices[2*vn-3].blendBase(vertices[2*vn-3], -.0625, vOld[vn-3]);


	        	vertices[2*vn-1] =
	        		PdVector.blendNew(-.0625, vOld[1],
	        		.5625, vOld[0]);
  	      	 	vertices[2*vn-1].blendBase(vertices[2*vn-1], .5625, vOld[vn-1]);
  	      	 	vertices[2*vn-1].blendBase(vertices[2*vn-1], -.0625, vOld[vn-2]);
	      	}
		}

	    else{ //Open polygon
	        if(vn==2){ // Special treatment for 2 open vertices.
	        	vertices[1] =
	        		PdVector.blendNew(.5, vOld[0],
	        		.5, vOld[1]);
	        }
	        else {
	        	// At an open end the missing outer neighbour is taken as the end vertex itself, so
	        	// its -1/16 joins u_0's 9/16 to give 0.5: the point is 0.5u_0 + 0.5625u_1 -
	        	// 0.0625u_2.
	        	vertices[1] = PdVector.blendNew(.5, vOld[0],
	        		.5625, vOld[1], -.0625, vOld[2]);

	        	// Mirror image for the last edge, weighting u_{vn-1}, u_{vn-2} and u_{vn-3}.
	        	vertices[2*vn-3] =
	        		PdVector.blendNew(.5, vOld[vn-1],
	        		.5625, vOld[vn-2], -.0625, vOld[vn-3]);
	      	}
	    }

	    // Interpolate remaining vertices, all positions are odd.
	    for(int i=2; i<vn-1; i++) {
	        // Inner edge (i-1, i) uses u_{i-2} to u_{i+1}; the loop starts at i = 2 so that
	        // u_{i-2} exists.
	        vertices[2*i-1] =
	        	PdVector.blendNew(-.0625, vOld[i-2],
	        	.5625, vOld[i-1]);
	       	vertices[2*i-1].blendBase(vertices[2*i-1], .5625, vOld[i]);
	       	vertices[2*i-1].blendBase(vertices[2*i-1], -.0625, vOld[i+1]);
	    }

	    // Normals get the same weights and are normalized afterwards, because negative weights and
	    // averaging both change their length.
	    if(hasN){
	        if(closed){
	            if(vn==2){ // Special treatment for 2 closed vertices.
	            	nors[1] = PdVector.blendNew(.5, p.getVertexNormal(0),
	            		.5, p.getVertexNormal(1));
                       	nors[1].normalize();
                   	nors[3] = PdVector.blendNew(.5, p.getVertexNormal(0),
                       	.5, p.getVertexNormal(1));
                   		nors[3].normalize();
                }
                else {
	            	// (9*u_0+9*u_1-u_(N-1)-u_2)/16
	            	nors[1] = PdVector.blendNew(-.0625, p.getVertexNormal(vn-1),
	            		.5625, p.getVertexNormal(0));
	            	nors[1].blendBase(nors[1], .5625, p.getVertexNormal(1));
	            	nors[1].blendBase(nors[1], -.0625, p.getVertexNormal(2));
	            	nors[1].normalize();

	            	nors[2*vn-3] = PdVector.blendNew(-.0625, p.getVertexNormal(0),
	            		.5625, p.getVertexNormal(vn-1));
	            	nors[2*vn-3].blendBase(nors[2*vn-3], .5625, p.getVertexNormal(vn-2));
	            	nors[2*vn-3].blendBase(nors[2*vn-3], -.0625, p.getVertexNormal(vn-3));
	            	nors[2*vn-3].normalize();

			    	nors[2*vn-1] = PdVector.blendNew(-.0625, p.getVertexNormal(1),
			       		.5625, p.getVertexNormal(0));
		        	nors[2*vn-1].blendBase(nors[2*vn-1], .5625, p.getVertexNormal(vn-1));
		        	nors[2*vn-1].blendBase(nors[2*vn-1], -.0625, p.getVertexNormal(vn-2));
		        	nors[2*vn-1].normalize();
	           	}
            }

			else{ //Open polygon
				if(vn==2){ // Special treatment for 2 open vertices.
    	        	nors[1] =
    	        		PdVector.blendNew(.5, p.getVertexNormal(0),
	                	.5, p.getVertexNormal(1));
                	nors[1].normalize();
            	}
            	else {
                	nors[1] =
                		PdVector.blendNew(.5, p.getVertexNormal(0),
                		.5625, p.getVertexNormal(1));
                	nors[1].blendBase(nors[1], -.0625, p.getVertexNormal(2));
	                nors[1].normalize();

                	nors[2*vn-3] =
                		PdVector.blendNew(.5, p.getVertexNormal(vn-1),
                		.5625, p.getVertexNormal(vn-2));
                	nors[2*vn-3].blendBase(nors[2*vn-3], -.0625, p.getVertexNormal(vn-3));
	                nors[2*vn-3].normalize();
            	}
	       }

	  		// Interpolate remaining normals, all positions are odd.
	   		for(int i=2; i<vn-1; i++) {
	   			nors[2*i-1] = 	PdVector.blendNew(-.0625, p.getVertexNormal(i-2),
		        	.5625, p.getVertexNormal(i-1));
   				nors[2*i-1].blendBase(nors[2*i-1], .5625 , p.getVertexNormal(i));
    			nors[2*i-1].blendBase(nors[2*i-1], -.0625 , p.getVertexNormal(i+1));
		        nors[2*i-1].normalize();
	    	}
	  	}

	  	if(closed)
			p.setNumVertices(2*vn);
		else
			p.setNumVertices(2*vn-1);
		p.setVertices(vertices);

		if(hasN) p.setVertexNormals(nors);
		if(hasC) p.setEdgeColors(colors);

		// color in shading mode
		if(p.hasVertexColors()) {
			// Colors are spread and averaged as in refineLinear; they blend linearly even though
			// the positions use four-point weights.
			Color c[] = p.getVertexColors();
			for(int i=vn-1; i>0; i--)
				c[2*i] = c[i];
			for(int i=0; i<vn-1; i++)
				c[2*i+1] = PdColor.blend(.5, c[2*i], .5, c[2*i+2]);
			if(closed)
	   			c[2*vn-1] = PdColor.blend(.5, c[2*vn-2], .5, c[0]);
		}
    }

	 /**
	  * Coarsen given polygon p by removing every second vertex.
	  * @param p The given polygon.
	  */
	 public static void coarsenDLG(PgPolygon p) {
		 // refineDLG leaves the old vertices at even indices, so removing the odd ones brings back
		 // the polygon from before that refinement.
		 coarsenLinear(p);
	 }

	 /**
	  * Coarsen given polygon p by one level.
	  * Removes every second vertex.
	  */
	public static void coarsenLinear(PgPolygon p) {
		// Coarsen, marking the vertices for removal
		int n = p.getNumVertices();
		// Odd indices below n-1 are tagged, so the last vertex of an open polygon stays. Example:
		// open n = 5 keeps 0, 2, 4; open n = 6 keeps 0, 2, 4, 5.
		for(int i=0; i<n-1; i++) {		// keep last vertex
			if(i%2==1)
				p.setTagVertex(i, 2);
		}
		// A closed polygon with even n ends on an inserted closing-edge vertex, which is removed
		// as well. Closed n = 8 keeps 0, 2, 4, 6, which undoes refineLinear of four vertices.
		if(p.isClosed() && n%2==0)		// closed polygon, but last vertex used as odd one.
			p.setTagVertex(n-1, 2);

      	// Set edge colors
      	boolean hasC = p.hasEdgeColors();
      	Color colors[] = new Color[0];
      	if(hasC) {
        	Color old[] = p.getEdgeColors();
        	// Kept edge i starts at old vertex 2i and takes old edge color 2i. An open polygon
        	// keeps n/2 edges (n = 5 keeps colors 0 and 2, n = 6 keeps 0, 2 and 4); a closed one
        	// keeps (n+1)/2.
        	int ncol = n/2;
        	if(p.isClosed())	// closed polygon?
        		ncol = (n+1)/2;
        	colors = new Color[ncol];
        	for(int i=0; i<colors.length; i++)
        		colors[i] = old[i*2];
      	}

      	// The vertices tagged above are dropped here. Edge colors are set afterwards so they match
      	// the shorter polygon.
      	p.removeMarkedVertices();

    	if(hasC) p.setEdgeColors(colors);
	}

    /**
     * Refine given polygon 'p' one level further, using Chaikin's schema,
     * generalized for nonclosed polygons, with u_{2i} = 0.75*u_i+0.25*u_{i+1}
     * and u_{2i+1} = 0.25*u_i+0.75*u_{i+1}.
     * @param p polygon to refine.
     */
    public static void refineChaikin(PgPolygon p) {
    	// a = 0.25 and b = 0.75 are the corner-cutting weights. Example on one axis: an edge from
    	// 0 to 4 yields the points 1 and 3.
    	double a = 0.25, b = 1. - a;

    	// get nr. of polygon vertices
    	int vn = p.getNumVertices();
    	if(vn<2) return;
    	// An open polygon of two vertices has no corner to cut, so it gets the four-point step
    	// instead, which inserts the midpoint.
    	if(vn==2 && !p.isClosed()){
            refineDLG(p);
    		return;
    	}

    	boolean closed = p.isClosed();
    	// Closed polygons replace each of their vn edges by two points, giving 2vn vertices. Open
    	// ones keep both end vertices and put a single midpoint on each end edge, giving 2vn-2.
    	int n;
	    if(closed)
	    	n = 2*vn;
	    else
	    	n = 2*vn-2;


	    PdVector vertices[] = new PdVector[n];
	    boolean hasN = p.hasVertexNormals();
	    PdVector nors[] = new PdVector[0];
	    if(hasN) nors = new PdVector[n];

	    boolean hasC = p.hasEdgeColors();
	    Color colors[] = new Color[0];

	    if(hasC) {
	        Color old[] = p.getEdgeColors();
	        if(closed)
	        	colors = new Color[2*vn];
	        else
	        	colors = new Color[2*vn-3];
	        // New edge 2i keeps old edge i's color. New edge 2i+1, the short edge cut across the
	        // corner at vertex i+1, blends edges i and i+1. Open polygons have vn-1 and vn-2 of
	        // these, 2vn-3 in total.
	        for(int i=0; i<vn; i++){
				if(closed || i < vn-1)
		        	colors[2*i] = old[i];
				if(closed || i < vn-2)
					colors[2*i+1] = PdColor.blend(.5, old[i], .5, old[(i+1)%vn]);

	        }
	    }
	    PdVector vOld[] = p.getVertices();
	    if(closed){
	        //interpolate new vertices
	        for (int i = 0; i<vn; i++){
				// (i+1)%vn makes the last edge wrap to vertex 0.
				vertices[2*i]   = PdVector.blendNew(b, vOld[i],
							a, vOld[(i+1)%vn]);
		        vertices[2*i+1] = PdVector.blendNew(a, vOld[i],
					b, vOld[(i+1)%vn]);
		    }
		    p.setNumVertices(2*vn);
	    }

		else{ //Open polygon
	        // Inner edges 1 to vn-3 get the usual quarter points at 2i and 2i+1.
	        for(int i=1; i<vn-2; i++) {
	            vertices[2*i] =
	            	PdVector.blendNew(b, vOld[i],
		            a, vOld[i+1]);
	            vertices[2*i+1] =
		        	PdVector.blendNew(a, vOld[i],
			        b, vOld[i+1]);
	        }
        	vertices[0] = PdVector.copyNew(vOld[0]);
        	if(vn>2){
	        	// End edges get their midpoint (2a = 0.5, b-a = 0.5) instead of two quarter
	        	// points. Trace for vn = 3: u_0, mid(u_0, u_1), mid(u_1, u_2), u_2.
	        	vertices[1] = PdVector.blendNew(2.*a, vOld[0],
	        		b-a, vOld[1]);
	        	vertices[2*vn-4] =
	        		PdVector.blendNew(b-a, vOld[vn-2],
		            2.*a, vOld[vn-1]);
        	}
		    vertices[2*vn-3] = PdVector.copyNew(vOld[vn-1]);
	        p.setNumVertices(2*vn-2);
	   	}

	    // The normals below are read by old vertex index through getVertexNormal and are written
	    // back only once the whole new array is built, so no new normal is read as an old one.
	    p.setVertices(vertices);

    	// Normals follow the vertex weights and are normalized. The end normals of open polygons
    	// are copies of the old end normals.
    	if(hasN) {
    		if(closed){
		        for (int i = 0; i<vn; i++){
		        	nors[2*i]   = PdVector.blendNew(b, p.getVertexNormal(i),
					a, p.getVertexNormal((i+1)%vn));
                    nors[2*i].normalize();
		        	nors[2*i+1] = PdVector.blendNew(a, p.getVertexNormal(i),
						b, p.getVertexNormal((i+1)%vn));
                    nors[2*i+1].normalize();
		      	}
    		}
    		else {
		        for(int i=1; i<vn-2; i++) {
		            nors[2*i] =
		            	PdVector.blendNew(b, p.getVertexNormal(i),
			            a, p.getVertexNormal(i+1));
					nors[2*i].normalize();
		            nors[2*i+1] =
			        	PdVector.blendNew(a, p.getVertexNormal(i),
				        b, p.getVertexNormal(i+1));
					nors[2*i+1].normalize();
		        }
            	nors[0] = PdVector.copyNew(p.getVertexNormal(0));
            	nors[0].normalize();
            	if(vn>2){
		        	nors[1] = PdVector.blendNew(2.*a, p.getVertexNormal(0),
		        		b-a, p.getVertexNormal(1));
                   	nors[1].normalize();
		           	nors[2*vn-4] =
		           		PdVector.blendNew(b-a, p.getVertexNormal(vn-2),
	   	                2.*a, p.getVertexNormal(vn-1));
				   	nors[2*vn-4].normalize();
            	}
			    nors[2*vn-3] = PdVector.copyNew(p.getVertexNormal(vn-1));
            	nors[2*vn-3].normalize();
    		}
    		p.setVertexNormals(nors);
    	}
		if(hasC) p.setEdgeColors(colors);

		// color in shading mode
		if(p.hasVertexColors()) {
			// Each new pair on edge (i-1, i) takes the colors of that edge's ends: c[2i-2] from
			// vertex i-1 and c[2i-1] from vertex i. Filling from the top down reads c[i] and
			// c[i-1] before any write reaches them, since earlier steps only wrote at index 2i or
			// higher.
			Color c[] = p.getVertexColors();
			for(int i=vn-1; i>0; i--){
				c[2*i-1] = c[i];
				c[2*i-2] = c[i-1];
			}
			// The closing edge's pair takes the colors of vertex vn-1, already at c[2vn-3], and of
			// vertex 0.
			if(closed) {
            	c[2*vn-2] = c[2*vn-3];
            	c[2*vn-1] = c[0];
		    }
		}
    }

    /**
     * Coarsen given polygon p by one level,
     *   according to Chaikins algorithm
     * @param p The given polygon.
     */
    public static void coarsenChaikin(PgPolygon p) {
    	// a0 = 1.5 and a1 = -0.5 invert a Chaikin pair: with x = 0.75u + 0.25v and y = 0.25u +
    	// 0.75v, 1.5x - 0.5y = u. b0 = -1/3 and b1 = 4/3 then give v = -u/3 + 4y/3.
    	double a = .25, b = 1.-a;
    	double a0 = b / (b*b-a*a), a1 = -a/(b*b-a*a);
    	double b0 = -a / b, b1 = 1. / b;

    	int vn = p.getNumVertices();
    	if(vn<2) return;

    	int padded = 0;
    	PdVector vertices1[];
    	// vertex colors of the fine polygon, read after the vertices are reduced
    	Color cOld[] = p.hasVertexColors() ? (Color[])p.getVertexColors().clone() : null;

    	// pad odd number of vertices by duplicating the last one
    	if(vn%2==1){
            // An odd count cannot be split into pairs, so the last vertex is duplicated and vn
            // becomes the padded length. padded records this for the edge colors and vertex colors
            // below.
            vertices1 = new PdVector[vn+1];
            padded = 1;
            for(int i=0; i<vn; i++) {
                vertices1[i] = p.getVertex(i);
            }
            vertices1[vn] = PdVector.copyNew(vertices1[vn-1]);
            vn++;
        }
        else
            vertices1 = p.getVertices();

	    boolean hasN = p.hasVertexNormals();

	    PdVector nors1[] = new PdVector[0];
        PdVector nors[] = new PdVector[0];
	    if(hasN)
        {
            if(padded == 1){
                nors1 = new PdVector[vn+1];
                for(int i=0; i<vn-1; i++) {
                    nors1[i] = p.getVertexNormal(i);
                }
                nors1[vn-1] = PdVector.copyNew(nors1[vn-2]);
            } else {
                nors1 = p.getVertexNormals();
            }
        }

	    boolean closed = p.isClosed();

        // n is the number of fine pairs. Closed polygons shrink to n vertices and open ones to
        // n+1, because both ends are kept. Example: an open polygon of 6 vertices (Chaikin of 4)
        // gives n = 3 and 4 coarse vertices.
        int n = vn/2;

        PdVector vertices[];
        if(closed)
            vertices = new PdVector[n];
        else
            vertices = new PdVector[n+1];

	    if(hasN){
            if(closed)
                nors = new PdVector[n];
            else
                nors = new PdVector[n+1];
        }

	    boolean hasC = p.hasEdgeColors();
	    Color colors[] = new Color[0];

	    if(hasC) {
	        Color old[] = p.getEdgeColors();
	        colors = new Color[n];
	        // Coarse edge i takes the fine color of edge 2i. With padding, the last coarse edge
	        // takes fine edge 2i-1 instead.
	        for(int i=0; i<n; i++){
				if(i==n-1 && padded==1)
		        	colors[i] = old[2*i-1];
				else
					colors[i] = old[2*i];
			}
	    }

	    if(closed){
	    	// reconstruct vertex pairs
	        for (int i = 0; i<n; i++){
				// Each pair (2i, 2i+1) is turned back into the ends (u, v) of its coarse edge. The
				// first line must run first: it overwrites slot 2i with u, which the second line
				// needs to recover v.
				vertices1[2*i] = PdVector.blendNew(a0, vertices1[2*i], a1, vertices1[2*i+1]);
		        vertices1[2*i+1] = PdVector.blendNew(b0, vertices1[2*i], b1, vertices1[2*i+1]);
		    }
	    }
		else{ //Open polygon
	        // Open polygons invert only the inner pairs here; the end pairs were made with
	        // midpoints and are handled below.
	        for (int i = 1; i<n-1; i++){
				vertices1[2*i] = PdVector.blendNew(a0, vertices1[2*i], a1, vertices1[2*i+1]);
		        vertices1[2*i+1] = PdVector.blendNew(b0, vertices1[2*i], b1, vertices1[2*i+1]);
		    }
	        if(n>1){
	        	// 1/(b-a) = 2 and 2a/(a-b) = -1, so slot 1 becomes 2x_1 - x_0. Since x_1 was the
	        	// midpoint of u_0 and u_1 and x_0 = u_0, this gives u_1. Slot 2n-2 recovers the
	        	// next-to-last coarse vertex the same way from the other end.
	        	vertices1[1] =
	        		PdVector.blendNew(1./(b-a), vertices1[1],
	        		2.*a/(a-b), vertices1[0]);
	        	vertices1[2*n-2] =
	        		PdVector.blendNew(1./(b-a), vertices1[2*n-2],
	        		2.*a/(a-b), vertices1[2*n-1]);
	        }
   	    }

	    // new vertices are midpoints of the reconstructed pairs
	    for (int i = 1; i<n; i++){
	    	// Coarse vertex i appears twice, as the end of pair i-1 and as the start of pair i,
	    	// and the two are averaged. For an exact Chaikin result they are equal; an open
	    	// polygon of 6 vertices gives back u_1 and u_2 exactly.
	    	vertices[i] = PdVector.blendNew(.5, vertices1[2*i-1], .5, vertices1[2*i]);
	    }
	    if(closed){
            // Vertex 0 of a closed polygon averages the start of pair 0 and the end of the last
            // pair.
            vertices[0] = PdVector.blendNew(.5, vertices1[0], .5, vertices1[vn-1]);
            p.setNumVertices(n);
	    } else {
	    	// Open ends are kept from the fine polygon.
	    	vertices[0] = vertices1[0];
	    	vertices[n] = vertices1[vn-1];
	    	p.setNumVertices(n+1);
	    }

	    p.setVertices(vertices);

  		// Normals go through the same reconstruction and averaging on nors1 and are normalized at
  		// the end.
  		if(hasN) {
  			if(closed){
	            for (int i = 0; i<n; i++){
					nors1[2*i] = PdVector.blendNew(a0, nors1[2*i], a1, nors1[2*i+1]);
			        nors1[2*i+1] =PdVector.blendNew(b0, nors1[2*i], b1, nors1[2*i+1]);
			    }
  			} else {
	    		for (int i = 1; i < n-1; i++){
					nors1[2*i] =
						PdVector.blendNew(a0, nors1[2*i], a1, nors1[2*i+1]);
			        nors1[2*i+1] =
			        	PdVector.blendNew(b0, nors1[2*i], b1, nors1[2*i+1]);
		    	}
	    		nors1[0] = PdVector.copyNew(nors1[0]);
	    		if(n>1){
        		nors1[1] =
        			PdVector.blendNew(1./(b-a), nors1[1],
        			2.*a/(a-b), nors1[0]);
    			nors1[2*n-2] =
    				PdVector.blendNew(1./(b-a), nors1[2*n-2],
    				2.*a/(a-b), nors1[2*n-1]);
	    		}
    			nors1[2*n-1] = PdVector.copyNew(nors1[2*n-1]);
  			}
            for (int i = 1; i<n; i++){
    			nors[i] = PdVector.blendNew(.5, nors1[2*i-1], .5, nors1[2*i]);
    		    nors[i].normalize();
    		}
  			if(closed){
				nors[0] = PdVector.blendNew(.5, nors1[0], .5, nors1[vn-1]);
                nors[0].normalize();
  			} else {
  				nors[0] = nors1[0];
  				nors[0].normalize();
  				nors[n] = nors1[vn-1];
  				nors[n].normalize();
  			}
  			p.setVertexNormals(nors);
        }

		if(hasC) p.setEdgeColors(colors);

		// color in shading mode
		if(p.hasVertexColors()) {
			Color c[] = p.getVertexColors();

			// Coarse vertex i takes the color of fine vertex 2i from the copy made before the
			// resize. An open polygon's last vertex takes the last fine color, at index vn-2 when
			// padding raised vn by one.
			for(int i=0; i<n; i++){
				c[i] = new Color(cOld[2*i].getRGB());
			}

	  		if(!closed){
            	if(padded==1)
	            	c[n] = cOld[vn-2];
	            else
	            	c[n] = cOld[vn-1];
	        }
		}
    }

    /**
     * Refine given polygon 'p' one level further with the symmetric
     * mask 'tau' of even length, e.g. the four point mask.
     * Masks of odd or zero length are ignored. At the ends of open
     * polygons the mask is reflected.
     * @param p polygon to refine.
     * @param tau subdivision mask.
     */
    public static void refineDFH(PgPolygon p, PdVector tau) {
   		// An odd or empty mask leaves the polygon unchanged. r is half the mask length, so a mask
   		// of length 4 uses two old vertices on each side of an edge.
   		int l = tau.getSize();
    	if(l % 2 !=0 ||l==0) return;
    	int r = l/2;

    	// get nr. of polygon vertices
    	int vn = p.getNumVertices();
    	if(vn<2) return;
    	// Same fall-backs as refineChaikin: fewer than two vertices returns, and an open
    	// two-vertex polygon gets the four-point midpoint.
    	if(vn==2 && !p.isClosed()){
            refineDLG(p);
    		return;
    	}

    	boolean closed = p.isClosed();
		int n;
	    if(closed)
	    	n = 2*vn;
	    else
	    	n = 2*vn-2;

	    PdVector vertices[] = new PdVector[n];
	    boolean hasN = p.hasVertexNormals();
	    PdVector nors[] = new PdVector[0];
	    if(hasN) nors = new PdVector[n];

	    boolean hasC = p.hasEdgeColors();
	    Color colors[] = new Color[0];

	    // Edge colors are laid out exactly as in refineChaikin.
	    if(hasC) {
	        Color old[] = p.getEdgeColors();
	        if(closed)
	        	colors = new Color[2*vn];
	        else
	        	colors = new Color[2*vn-3];
	        for(int i=0; i<vn; i++){
				if(closed || i < vn-1)
		        	colors[2*i] = old[i];
				if(closed || i < vn-2)
					colors[2*i+1] = PdColor.blend(.5, old[i], .5, old[(i+1)%vn]);

	        }
	    }
	    PdVector vv;
	    PdVector vOld[] = p.getVertices();
	    if(closed){
	        //interpolate new vertices
	        for (int i = 0; i<vn; i++){
				// Point 2i weighs u_i by tau[r-1] and u_{i+1} by tau[r]; point 2i+1 swaps these,
				// so the two points mirror each other on the edge. With the default mask point 2i
				// is (105u_i + 35u_{i+1} - 7u_{i-1} - 5u_{i+2})/128.
				vertices[2*i]   =
					PdVector.blendNew(tau.m_data[r-1], vOld[i],
						tau.m_data[r], vOld[(i+1)%vn]);
				vertices[2*i+1] =
		        	PdVector.blendNew(tau.m_data[r], vOld[i],
						tau.m_data[r-1], vOld[(i+1)%vn]);
				// shift index such that j-m stays non-negative
				int j;
				// Java's % can return a negative value, so j is i raised by whole multiples of vn
				// until j-(r-1) is at least 0. For vn = 5, r = 2, i = 0 this gives j = 5, and
				// (5-1)%5 = 4 picks the vertex before u_0.
				for(j=i; j-r+1<0; j+=vn) {}
				// Outer mask entries pair with vertices further out: for point 2i, tau[r-1-m] goes
				// with u_{i-m} and tau[r+m] with u_{i+1+m}; point 2i+1 uses the mirrored pairing.
				for(int m=1; m<r; m++){
					vertices[2*i].blendBase(vertices[2*i], tau.m_data[r-1-m], vOld[(j-m)%vn]);
					vertices[2*i].blendBase(vertices[2*i], tau.m_data[r+m], vOld[(j+1+m)%vn]);
					vertices[2*i+1].blendBase(vertices[2*i+1], tau.m_data[r-1-m], vOld[(j+1+m)%vn]);
					vertices[2*i+1].blendBase(vertices[2*i+1], tau.m_data[r+m], vOld[(j-m)%vn]);
				}
		    }
		    p.setNumVertices(2*vn);
	    }

		else{ //Open polygon
	        // il holds the old vertex index that each mask entry refers to. m is a working copy of
	        // the mask, refreshed from tau for every point because the end handling edits it.
	        int il[] = new int[l];
			PdVector m  = PdVector.copyNew(tau);
        	for(int i=0; i<vn-1; i++) {
        		for(int v=0; v<2; v++){
        			// The first and last points of an open polygon are its old end vertices.
        			if(i==0 && v==0)
			            vertices[2*i+v] = PdVector.copyNew(vOld[0]);
			        else if(i==vn-2 && v==1)
			            vertices[2*i+v] = PdVector.copyNew(vOld[vn-1]);
			        else {
			        	m.copy(tau);
						// The second point of each edge uses the inverted mask, the open-polygon
						// counterpart of the swapped weights in the closed branch.
						if(v==1) m.invert(l);
						// indices of the mask entries, reflected at the polygon ends
						int i0=-1, il0=-1;
						// Left-half indices run from i-r+1 to i and right-half indices from i+1 to
						// i+r. i0 and il0 record the mask positions that hit vertex 0 and vertex
						// vn-1.
						for(int k=0; k<r; k++){
							il[k] = i-r+1+k;
							if(il[k]==0)
								i0 = k;
							il[r+k] = i+k+1;
							if(il[r+k]==vn-1)
								il0 = r+k;
						}
						// An entry whose index -d is 0 or below becomes the point 2u_0 - u_{d+1}:
						// its weight is doubled onto u_0 and subtracted from the entry for
						// u_{d+1}, so the mask still sums to 1. The right end mirrors this at
						// u_{vn-1}. Example with the default mask, i = 1, v = 0 and vn of at least
						// 5: indices 0 to 3 and weights (-7, 105, 35, -5)/128 become (-14, 112,
						// 35, -5)/128.
						for(int k=0; k<r; k++){
							if(il[k]<1){
								m.m_data[i0+1-il[k]]-=m.m_data[k];
								il[k] = 0;
								m.m_data[k]*=2.;
								}
							if(il[l-1-k]>vn-2){
								m.m_data[il0-1-(il[l-1-k]-(vn-1))]-=m.m_data[l-1-k];
								il[l-1-k] = vn-1;
								m.m_data[l-1-k]*=2.;
								}
						}
						// The two central entries start the sum, and the loop adds the r-1 outer
						// pairs at their possibly reflected indices.
						vv =
				        	PdVector.blendNew(m.m_data[r-1], vOld[i],
								m.m_data[r], vOld[(i+1)%vn]);
			            for(int k=0; k<r-1; k++){
							vv.blendBase(vv, m.m_data[k], vOld[il[k]]);
							vv.blendBase(vv, m.m_data[l-1-k], vOld[il[l-1-k]]);
						}
						vertices[2*i+v] = vv;
					}
				}
	        }
		    p.setNumVertices(2*vn-2);
	    }

	    p.setVertices(vertices);
		// Normals ignore the mask and use Chaikin's quarter weights, with midpoints on open end
		// edges, exactly as in refineChaikin.
		double a = 0.25, b = 0.75;
    	if(hasN) {
    		if(closed){
	    		for(int i=0; i<vn; i++){
			        nors[2*i]   = PdVector.blendNew(b, p.getVertexNormal(i),
					    a, p.getVertexNormal((i+1)%vn));
	                nors[2*i].normalize();
			        nors[2*i+1] = PdVector.blendNew(a, p.getVertexNormal(i),
						b, p.getVertexNormal((i+1)%vn));
	                nors[2*i+1].normalize();
	            }
		    }
	    	else {
	        	for(int i=1; i<vn-2; i++) {
		            nors[2*i] =
		            	PdVector.blendNew(b, p.getVertexNormal(i),
			            a, p.getVertexNormal(i+1));
					nors[2*i].normalize();
		            nors[2*i+1] =
			        	PdVector.blendNew(a, p.getVertexNormal(i),
				        b, p.getVertexNormal(i+1));
					nors[2*i+1].normalize();
		        }
            	nors[0] = PdVector.copyNew(p.getVertexNormal(0));
            	nors[0].normalize();
            	if(vn>2){
		        	nors[1] = PdVector.blendNew(2.*a, p.getVertexNormal(0),
		        		b-a, p.getVertexNormal(1));
                   	nors[1].normalize();
		           	nors[2*vn-4] =
		           		PdVector.blendNew(b-a, p.getVertexNormal(vn-2),
	   	                2.*a, p.getVertexNormal(vn-1));
				   	nors[2*vn-4].normalize();
            	}
			    nors[2*vn-3] = PdVector.copyNew(p.getVertexNormal(vn-1));
            	nors[2*vn-3].normalize();
		    }
    		p.setVertexNormals(nors);
       }

		if(hasC) p.setEdgeColors(colors);

		// color in shading mode
		if(p.hasVertexColors()) {
			// Vertex colors are spread as in refineChaikin.
			Color c[] = p.getVertexColors();
			for(int i=vn-1; i>0; i--){
				c[2*i-1] = c[i];
				c[2*i-2] = c[i-1];
			}
			if(closed) {
            	c[2*vn-2] = c[2*vn-3];
            	c[2*vn-1] = c[0];
		    }
		}
    }


    /**
     * Coarsen given polygon p by one level, using Chaikin's coarsening.
     * @param p The given polygon.
     */
    public static void coarsenDFH(PgPolygon p) {
        // Uses the Chaikin inverse, whose pair reconstruction relies on the 0.75/0.25 weights that
        // getFourPointMask(0) produces.
        coarsenChaikin(p);
    }


	/*******************************************************
	 * Polygon sets
	 *******************************************************/


	/**
	 * Refine all polygons of the given set by inserting edge midpoints.
	 * @param f the polygon set to refine.
	 */
	public static void refineLinear(PgPolygonSet f){
    	// Polygons index a shared vertex list. Old indices stay at the even positions of each new
    	// list, and each inserted midpoint becomes a new vertex numbered from the old count n0
    	// upward. The positions are collected in vv, and the normals in un, in the same order as k
    	// is handed out, so element i-n0 belongs to vertex i.
    	int np = f.getNumPolygons();
    	PiVector indices[] = new PiVector[np];
    	int n;
    	PiVector polygon;

    	// vtemp is read once before any vertex is added; the positions of new vertices are stored
    	// only after the loop over polygons.
    	PdVector vtemp[] = ((PgPointSet)f).getVertices();
    	Vector vv = new Vector();
    	Vector un = new Vector();
    	int k = ((PgPointSet)f).getNumVertices();
    	int n0 = k;
    	PdVector v, vlast;
    	boolean hasN = ((PgPointSet)f).hasVertexNormals();
    	boolean closed;

    	for(int p=0; p<np; p++){
        	// The closed branches below treat the last index of a closed list as repeating the
        	// first, so closed n = 3 describes two distinct vertices.
        	closed = ((PgPolygonSet)f).isClosed(p);
      		polygon = (PiVector)f.getPolygon(p);
		    n = polygon.getSize();

			// Lists too short to have an edge, and closed lists without two distinct vertices, are
			// copied unchanged.
			if(n<2 || (closed && n<3)){
				indices[p] = PiVector.copyNew(polygon);
				continue;
			}

    		//create new indices
    		indices[p] = new PiVector(2*n-1);

    		// Push vertices from polygon.
	    	for(int i=0; i<n; i++) {
			    // Old indices go to even positions, including the repeated last index of a closed
			    // list, so the list grows from n to 2n-1 entries.
			    indices[p].m_data[2*i] = polygon.m_data[i];
			}

			if(closed) {
		        // Closed n = 3 runs over the same two vertices twice, so both inserted points are
		        // the midpoint of p_0 and p_1, stored as two separate new vertices.
		        if(n==3) {
			        // first vertex
			        indices[p].m_data[1] = k;
		        	vv.addElement(PdVector.blendNew(.5, vtemp[polygon.m_data[0]],
		        		.5, vtemp[polygon.m_data[1]]));
			        k++;
			        //last vertex
			        indices[p].m_data[3] = k;
		        	vv.addElement(PdVector.blendNew(.5, vtemp[polygon.m_data[0]],
		        		.5, vtemp[polygon.m_data[1]]));
			        k++;

		        } else {
			        // first vertex
			       	vlast = PdVector.blendNew(.5, vtemp[polygon.m_data[0]],
		        		.5, vtemp[polygon.m_data[1]]);
			        // In a closed list, edge (n-2, n-1) is the closing edge, because p_{n-1}
			        // repeats p_0.
			        indices[p].m_data[1] = k;
				    vv.addElement(PdVector.copyNew(vlast));
			        k++;
			        //last vertex
			        vlast = PdVector.blendNew(.5, vtemp[polygon.m_data[n-2]],
		        		.5, vtemp[polygon.m_data[n-1]]);
			        indices[p].m_data[2*n-3] = k;
			        vv.addElement(PdVector.copyNew(vlast));
			        k++;
		      	}
		      }
		    else {
			    if(n==2){
			        indices[p].m_data[1] = k;
	          		vv.addElement(PdVector.blendNew(.5, vtemp[polygon.m_data[0]],
		        		.5, vtemp[polygon.m_data[1]]));
			        k++;
	      	    } else {
			        // first vertex
			        v=PdVector.blendNew(.5, vtemp[polygon.m_data[0]],
		        		.5, vtemp[polygon.m_data[1]]);
			        indices[p].m_data[1] = k;
				    vv.addElement(PdVector.copyNew(v));
			        k++;
			        //last vertex
			        vlast = PdVector.blendNew(.5, vtemp[polygon.m_data[n-1]],
		        		.5, vtemp[polygon.m_data[n-2]]);
			        indices[p].m_data[2*n-3] = k;
			        vv.addElement(PdVector.copyNew(vlast));
			        k++;
				}
		    }

	    	// inner vertices
	    	for(int i=2; i<n-1; i++) {
        		// Inner edge (i-1, i) gets a new vertex at odd position 2i-1. Vertices are
        		// appended in the order first, last, inner, and the normals below follow the same
        		// order.
        		v = PdVector.blendNew(.5, vtemp[polygon.m_data[i-1]],
      				.5, vtemp[polygon.m_data[i]]);
				indices[p].m_data[2*i-1] = k;
			    vv.addElement(v);
			    k++;
	  		}
      		// un must receive exactly one normal for each vertex added to vv, in the same order,
      		// since both are written back by index i-n0.
      		if(hasN) {
            	if(closed) {
                    if(n==3) {
                        // first vertex
    	        		un.addElement(PdVector.blendNew(.5,
	        				((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		            		.5, ((PgPointSet)f).getVertexNormal(polygon.m_data[1])));
    			        //last vertex
    	        		un.addElement(PdVector.blendNew(.5,
	        				((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		            		.5, ((PgPointSet)f).getVertexNormal(polygon.m_data[1])));
	              	} else {
    	        		un.addElement(PdVector.blendNew(.5,
	        				((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		            		.5, ((PgPointSet)f).getVertexNormal(polygon.m_data[1])));
    			        //last vertex
    	        		un.addElement(PdVector.blendNew(.5,
	        				((PgPointSet)f).getVertexNormal(polygon.m_data[n-2]),
		            		.5, ((PgPointSet)f).getVertexNormal(polygon.m_data[n-1])));
	              	}
    	       	} else {

        	        if(n==2){
			    		//  normals
                	    un.addElement(PdVector.blendNew(.5,
    			    		((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		    	    		.5,((PgPointSet)f).getVertexNormal(polygon.m_data[1])));
                	} else {
			    		// first normal
			        	un.addElement(PdVector.blendNew(.5,
    		      			((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		    	        	.5,((PgPointSet)f).getVertexNormal(polygon.m_data[1])));
			    		// last normal
			        	un.addElement(PdVector.blendNew(.5,
    			    		((PgPointSet)f).getVertexNormal(polygon.m_data[n-1]),
		    	    		.5,((PgPointSet)f).getVertexNormal(polygon.m_data[n-2])));
                	}
	            }
		    	// inner normals
		    	for(int i=2; i<n-1; i++) {
			    	un.addElement(PdVector.blendNew(.5,
	        			((PgPointSet)f).getVertexNormal(polygon.m_data[i-1]),
              			.5,((PgPointSet)f).getVertexNormal(polygon.m_data[i])));
			  	}
	      	}
      		// The vertex count is raised to k here so that the color array covers the new
      		// vertices; each inserted vertex then gets the average color of its edge ends.
      		if(((PgPointSet)f).hasVertexColors()) {
	      		((PgPointSet)f).setNumVertices(k);
	      		Color c[] = ((PgPointSet)f).getVertexColors();
	      		for(int i=0; i<n-1; i++) {
					c[indices[p].m_data[2*i+1]] =
						PdColor.blend(.5, c[polygon.m_data[i]],
							.5, c[polygon.m_data[i+1]]);
	      		}
	      	}
    	}
		((PgPointSet)f).setNumVertices(k);
    	// New positions are stored after the final resize; this loop writes only indices n0 and
    	// above.
    	for(int i=n0; i<k; i++)
      		((PgPointSet)f).setVertex(i, (PdVector)vv.elementAt(i-n0));

	    if(hasN)
			for(int i=n0; i<k; i++){
				((PdVector)un.elementAt(i-n0)).normalize();
          		((PgPointSet)f).setVertexNormal(i, (PdVector)un.elementAt(i-n0));
      		}
    	// The old vertices stay in the set, since every new list still uses them.
    	f.setPolygons(indices);

    }

	/**
	 * Refine all polygons of the given set once with the four point scheme.
	 * Old vertices stay unchanged.
	 * @param f the polygon set to refine.
	 */
	public static void refineDLG(PgPolygonSet f){
    	// Same bookkeeping as refineLinear for sets, with the four-point weights -1/16, 9/16,
    	// 9/16, -1/16 for inserted vertices and the weights 0.5, 9/16, -1/16 at open ends.
    	int np = f.getNumPolygons();
    	PiVector indices[] = new PiVector[np];
    	int n;
    	PiVector polygon;

    	PdVector vtemp[] = ((PgPointSet)f).getVertices();
    	Vector vv = new Vector();
    	Vector un = new Vector();
    	int k = ((PgPointSet)f).getNumVertices();
    	int n0 = k;
    	PdVector v, vlast;
    	boolean hasN = ((PgPointSet)f).hasVertexNormals();
    	boolean closed;

    	for(int p=0; p<np; p++){
        	closed = ((PgPolygonSet)f).isClosed(p);
      		polygon = (PiVector)f.getPolygon(p);
		    n = polygon.getSize();

			if(n<2 || (closed && n<3)){
				indices[p] = PiVector.copyNew(polygon);
				continue;
			}

    		//create new indices
    		indices[p] = new PiVector(2*n-1);

    		// Push vertices from polygon.
	    	for(int i=0; i<n; i++) {
			    indices[p].m_data[2*i] = polygon.m_data[i];
			}

			if(closed) {
		        // Closed n = 3 has only two distinct vertices, so the midpoint is used for both
		        // inserted points.
		        if(n==3) {
			        // first vertex
			        indices[p].m_data[1] = k;
		        	vv.addElement(PdVector.blendNew(.5, vtemp[polygon.m_data[0]],
		        		.5, vtemp[polygon.m_data[1]]));
			        k++;
			        //last vertex
			        indices[p].m_data[3] = k;
		        	vv.addElement(PdVector.blendNew(.5, vtemp[polygon.m_data[0]],
		        		.5, vtemp[polygon.m_data[1]]));
			        k++;

		        } else {
			        // first vertex
			       	vlast = PdVector.blendNew(-1./16, vtemp[polygon.m_data[n-2]],
		        		9./16, vtemp[polygon.m_data[0]]);
				    // Edge (0, 1) of a closed list takes its outer neighbour before p_0 from
				    // p_{n-2}, because p_{n-1} repeats p_0.
				    vlast.blendBase(vlast, 9./16 , vtemp[polygon.m_data[1]]);
				    vlast.blendBase(vlast, -1./16 , vtemp[polygon.m_data[2]]);
			        indices[p].m_data[1] = k;
				    vv.addElement(PdVector.copyNew(vlast));
			        k++;
			        //last vertex
			        vlast = PdVector.blendNew(-1./16, vtemp[polygon.m_data[1]],
		        		9./16, vtemp[polygon.m_data[n-1]]);
				  	// The closing edge (n-2, n-1) takes p_1 as the neighbour after p_{n-1}, which
				  	// equals p_0.
				  	vlast.blendBase(vlast, 9./16 , vtemp[polygon.m_data[n-2]]);
				    vlast.blendBase(vlast, -1./16 , vtemp[polygon.m_data[n-3]]);
			        indices[p].m_data[2*n-3] = k;
			        vv.addElement(PdVector.copyNew(vlast));
			        k++;
		      	}
		      }
		    else {
			    if(n==2){
			        indices[p].m_data[1] = k;
	          		vv.addElement(PdVector.blendNew(.5, vtemp[polygon.m_data[0]],
		        		.5, vtemp[polygon.m_data[1]]));
			        k++;
	      	    } else {
			        // first vertex
			        v=PdVector.blendNew(.5, vtemp[polygon.m_data[0]],
		        		9./16, vtemp[polygon.m_data[1]]);
				    // An open end counts its missing outer neighbour as the end vertex, so the end
				    // vertex weighs 0.5.
				    v.blendBase(v, -1./16 , vtemp[polygon.m_data[2]]);
			        indices[p].m_data[1] = k;
				    vv.addElement(PdVector.copyNew(v));
			        k++;
			        //last vertex
			        vlast = PdVector.blendNew(.5, vtemp[polygon.m_data[n-1]],
		        		9./16, vtemp[polygon.m_data[n-2]]);
				  	vlast.blendBase(vlast, -1./16 , vtemp[polygon.m_data[n-3]]);
			        indices[p].m_data[2*n-3] = k;
			        vv.addElement(PdVector.copyNew(vlast));
			        k++;
				}
		    }

	    	// inner vertices
	    	for(int i=2; i<n-1; i++) {
			    // Inner edge (i-1, i) uses p_{i-2} to p_{i+1}; starting the loop at i = 2 keeps
			    // p_{i-2} in range.
			    v = PdVector.blendNew(-1./16, vtemp[polygon.m_data[i-2]],
		        	9./16, vtemp[polygon.m_data[i-1]]);
				v.blendBase(v, 9./16 , vtemp[polygon.m_data[i]]);
				v.blendBase(v, -1./16 , vtemp[polygon.m_data[i+1]]);
				indices[p].m_data[2*i-1] = k;
			    vv.addElement(v);
			    k++;
	  		}
      		// Normals repeat the vertex weights in the same order and are normalized when they are
      		// written back.
      		if(hasN) {
            	if(closed) {
                    if(n==3) {
                        // first vertex
    	        		un.addElement(PdVector.blendNew(.5,
	        				((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		            		.5, ((PgPointSet)f).getVertexNormal(polygon.m_data[1])));
    			        //last vertex
    	        		un.addElement(PdVector.blendNew(.5,
	        				((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		            		.5, ((PgPointSet)f).getVertexNormal(polygon.m_data[1])));
	              	} else {
    			        // first vertex
    	       			v = PdVector.blendNew(-1./16,
    	       				((PgPointSet)f).getVertexNormal(polygon.m_data[n-2]),
		    	    		9./16, ((PgPointSet)f).getVertexNormal(polygon.m_data[0]));
			    		v.blendBase(v, 9./16 , ((PgPointSet)f).getVertexNormal(polygon.m_data[1]));
						v.blendBase(v, -1./16 , ((PgPointSet)f).getVertexNormal(polygon.m_data[2]));
        		  		un.addElement(v);
    			        //last vertex
    			        v = PdVector.blendNew(-1./16,
    			    		((PgPointSet)f).getVertexNormal(polygon.m_data[1]),
		    	    		9./16, ((PgPointSet)f).getVertexNormal(polygon.m_data[n-1]));
			    		v.blendBase(v, 9./16 , ((PgPointSet)f).getVertexNormal(polygon.m_data[n-2]));
						v.blendBase(v, -1./16 , ((PgPointSet)f).getVertexNormal(polygon.m_data[n-3]));

        		  		un.addElement(v);
				    }
    	       	} else {

        	        if(n==2){
			    		//  normals
        		  		un.addElement(PdVector.blendNew(.5,
    			    		((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		    	    		.5,((PgPointSet)f).getVertexNormal(polygon.m_data[1])));
                	} else {

			    		// first normal
			        	v = PdVector.blendNew(.5,
    		      			((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		    	        	9./16,((PgPointSet)f).getVertexNormal(polygon.m_data[1]));
			    		v.blendBase(v, -1./16 , ((PgPointSet)f).getVertexNormal(polygon.m_data[2]));
        		  		un.addElement(v);
			    		// last normal
			        	v = PdVector.blendNew(.5,
    			    		((PgPointSet)f).getVertexNormal(polygon.m_data[n-1]),
		    	    		9./16,((PgPointSet)f).getVertexNormal(polygon.m_data[n-2]));
			    		v.blendBase(v, -1./16 , ((PgPointSet)f).getVertexNormal(polygon.m_data[n-3]));
        		  		un.addElement(v);
                	}
	            }
		    	// inner normals
		    	for(int i=2; i<n-1; i++) {
					v = PdVector.blendNew(-1./16,
			    		((PgPointSet)f).getVertexNormal(polygon.m_data[i-2]),
				    	9./16,((PgPointSet)f).getVertexNormal(polygon.m_data[i-1]));
				    v.blendBase(v, 9./16 , ((PgPointSet)f).getVertexNormal(polygon.m_data[i]));
					v.blendBase(v, -1./16 , ((PgPointSet)f).getVertexNormal(polygon.m_data[i+1]));
	        	  	un.addElement(v);

			  	}
	      	}
      		// Colors of inserted vertices are edge-end averages, as in refineLinear for sets.
      		if(((PgPointSet)f).hasVertexColors()) {
	      		((PgPointSet)f).setNumVertices(k);
	      		Color c[] = ((PgPointSet)f).getVertexColors();
	      		for(int i=0; i<n-1; i++) {
					c[indices[p].m_data[2*i+1]] =
						PdColor.blend(.5, c[polygon.m_data[i]],
							.5, c[polygon.m_data[i+1]]);
	      		}
	      	}
    	}
		((PgPointSet)f).setNumVertices(k);
    	for(int i=n0; i<k; i++)
      		((PgPointSet)f).setVertex(i, (PdVector)vv.elementAt(i-n0));

	    if(hasN)
			for(int i=n0; i<k; i++){
				((PdVector)un.elementAt(i-n0)).normalize();
          		((PgPointSet)f).setVertexNormal(i, (PdVector)un.elementAt(i-n0));
      		}
    	// Old vertices are kept, since the four-point step leaves them in place.
    	f.setPolygons(indices);

    }

    /**
     * Coarsen all polygons of the given set by removing every second vertex.
     * @param f The given polygon set.
     */
	public static void coarsenDLG(PgPolygonSet f){
		coarsenLinear(f);
	}

	public static void coarsenLinear(PgPolygonSet f){
		// Keeps the even positions and the last entry of each list and tags the vertices at odd
		// positions. Example: n = 5 keeps p_0, p_2, p_4; n = 6 keeps p_0, p_2, p_4, p_5 and tags
		// p_1, p_3 and p_5.
		int np = f.getNumPolygons();
    	PiVector indices0[] = new PiVector[np];
		PiVector polygon;
		int n;

		for(int p=0; p<np; p++){
	    	polygon = f.getPolygon(p);
		    n = polygon.getSize();
    		// Lists of one or two entries are copied unchanged.
    		if(n<3){
				indices0[p] = PiVector.copyNew(polygon);
				continue;
			}

    		//create new indices
    		indices0[p] = new PiVector((n/2)+1);
    		// Slot n/2 always holds the last entry. For odd n that is the next even position, and
    		// for even n it is the odd last entry, kept so the list keeps its end.
    		indices0[p].m_data[n/2] = polygon.m_data[n-1];
	    	for(int i=0; i<n/2; i++){
			    indices0[p].m_data[i] = polygon.m_data[2*i];

		        //tag unused odd vertices for later killing.
		        ((PgPointSet)f).setTagVertex(polygon.m_data[2*i+1], 2);

		    }
    	}

		// keep vertices still used by the coarse polygons
		for(int p=0; p<np; p++){
			// Because vertices are shared, a vertex tagged as odd in one list but kept by another
			// must stay; clearing the tag for every index of every new list ensures that. This
			// also untags p_{n-1} for even n.
			n = indices0[p].getSize();
	    	for(int i=0; i<n; i++){
				((PgPointSet)f).clearTagVertex(indices0[p].m_data[i], 2);
	    	}
		}

      	((PgPolygonSet)f).setPolygons(indices0);
      	((PgPolygonSet)f).removeMarkedVertices();

	}

    /**
     * Refine all polygons of the given set one level further, using Chaikin's schema,
     * generalized for nonclosed polygons, with u_{2i} = 0.75*u_i+0.25*u_{i+1}
     * and u_{2i+1} = 0.25*u_i+0.75*u_{i+1}.
     * @param f polygon set to refine.
     */
    public static void refineChaikin(PgPolygonSet f) {
    	// Every point is a new vertex. Old vertices stay only where a new list still uses them,
    	// such as open ends, which the tag passes at the end take care of.
    	double a = 0.25, b = 1. - a;

    	int np = f.getNumPolygons();
    	PiVector indices[] = new PiVector[np];
    	int n;
    	PiVector polygon;

    	PdVector vtemp[] = ((PgPointSet)f).getVertices();
    	Vector vv = new Vector();
    	boolean h = ((PgPointSet)f).hasVertexNormals();
    	boolean closed;

    	// normals
    	Vector un = new Vector();

    	int k = ((PgPointSet)f).getNumVertices();
    	int n0 = k;

    	for(int p=0; p<np; p++){
      		polygon = (PiVector)f.getPolygon(p);
        	closed = ((PgPolygonSet)f).isClosed(p);
		    n = polygon.getSize();

		    if(n<2 || (closed && n<3)){
		  		indices[p] = PiVector.copyNew(polygon);
			    continue;
		    }

			if(closed) {
		        // closed polygon
		        indices[p]=new PiVector(2*n-1);

			    // A closed list has n-1 edges, because p_{n-1} repeats p_0. Each edge yields two
			    // new vertices, and the final entry repeats the first new one, giving 2n-1
			    // entries.
			    for(int i=0; i<n-1; i++) {
			        indices[p].m_data[2*i] = k;
					vv.addElement(PdVector.blendNew(b, vtemp[polygon.m_data[i]],
			            a, vtemp[polygon.m_data[(i+1)%n]]));
			        k++;
			        indices[p].m_data[2*i+1] = k;
				    vv.addElement(PdVector.blendNew(a, vtemp[polygon.m_data[i]],
			            b, vtemp[polygon.m_data[(i+1)%n]]));
	        	    k++;
			    }
			    indices[p].m_data[2*n-2] = indices[p].m_data[0];
	        } else if(n==2) {
		        // A single open edge is kept unchanged, whereas the single-polygon version inserts
		        // its midpoint.
		        indices[p] = PiVector.copyNew(polygon);
		    } else {
				// open polygon
			    indices[p] = new PiVector(2*n-2);
			    // Inner edges 1 to n-3 get the two quarter points at positions 2i and 2i+1.
			    for(int i=1; i<n-2; i++) {
			        indices[p].m_data[2*i] = k;
				    vv.addElement(PdVector.blendNew(b, vtemp[polygon.m_data[i]],
			            a, vtemp[polygon.m_data[i+1]]));
				    k++;
					indices[p].m_data[2*i+1] = k;
				    vv.addElement(PdVector.blendNew(a, vtemp[polygon.m_data[i]],
			            b, vtemp[polygon.m_data[i+1]]));
				    k++;
			    }
			    // Open ends keep the old vertices, and the end edges get midpoints (2a = 0.5, b-a
			    // = 0.5) at positions 1 and 2n-4. For n = 3 the list becomes p_0, mid(p_0, p_1),
			    // mid(p_1, p_2), p_2.
			    indices[p].m_data[0] = polygon.m_data[0];
			    indices[p].m_data[1] = k;
				vv.addElement(PdVector.blendNew(2.*a, vtemp[polygon.m_data[0]],
	        		b-a, vtemp[polygon.m_data[1]]));
				k++;
				indices[p].m_data[2*n-4] = k;
				vv.addElement(PdVector.blendNew(b-a, vtemp[polygon.m_data[n-2]],
	                2.*a, vtemp[polygon.m_data[n-1]]));
				k++;
				indices[p].m_data[2*n-3] = polygon.m_data[n-1];
   	        }
			// Normals are appended in the same order as the vertices: inner pairs first, then the
			// first and last midpoints for open lists.
			if(h) {
				if(closed) {
				    for(int i=0; i<n-1; i++) {
				    	un.addElement(PdVector.blendNew(b,
				    		((PgPointSet)f).getVertexNormal(polygon.m_data[i]),
				            a, ((PgPointSet)f).getVertexNormal(polygon.m_data[(i+1)%n])));
				    	un.addElement(PdVector.blendNew(a,
				    		((PgPointSet)f).getVertexNormal(polygon.m_data[i]),
				            b, ((PgPointSet)f).getVertexNormal(polygon.m_data[(i+1)%n])));
				    }
				} else if(n!=2) {
				    for(int i=1; i<n-2; i++) {
				    	un.addElement(PdVector.blendNew(b,
				    		((PgPointSet)f).getVertexNormal(polygon.m_data[i]),
				            a, ((PgPointSet)f).getVertexNormal(polygon.m_data[i+1])));
				    	un.addElement(PdVector.blendNew(a,
				    		((PgPointSet)f).getVertexNormal(polygon.m_data[i]),
				            b, ((PgPointSet)f).getVertexNormal(polygon.m_data[i+1])));
				    }
				    un.addElement(PdVector.blendNew(2.*a,
				    	((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		        		b-a, ((PgPointSet)f).getVertexNormal(polygon.m_data[1])));
				    un.addElement(PdVector.blendNew(b-a,
				    	((PgPointSet)f).getVertexNormal(polygon.m_data[n-2]),
		        		2.*a, ((PgPointSet)f).getVertexNormal(polygon.m_data[n-1])));
				}
			}
      		// Each new pair on edge i takes the colors of its ends. At open ends, positions 0 and
      		// 2n-3 are the old end vertices and keep their own colors.
      		if(((PgPointSet)f).hasVertexColors()) {
	      		((PgPointSet)f).setNumVertices(k);
	      		Color c[] = ((PgPointSet)f).getVertexColors();
	      		for(int i=0; i<n-1; i++){
					c[indices[p].m_data[2*i]] = c[polygon.m_data[i]];
					c[indices[p].m_data[2*i+1]] = c[polygon.m_data[i+1]];
	      		}
	      		if(closed)
                  	c[indices[p].m_data[2*n-2]] = c[indices[p].m_data[0]];
	      	}
	    }

	    	((PgPointSet)f).setNumVertices(k);
	    	for(int i=n0; i<k; i++){
	      		((PgPointSet)f).setVertex(i, (PdVector)vv.elementAt(i-n0));
	      	}

		    if(h)
		    	for(int i=n0; i<k; i++){
		        	((PdVector)un.elementAt(i-n0)).normalize();
	          		((PgPointSet)f).setVertexNormal(i, (PdVector)un.elementAt(i-n0));
	      		}

			// tag vertices of the old polygons as unused.
		    for(int i=0; i<np; i++){
				// Every vertex of the old lists is tagged. After the new lists are set, the tags
				// are cleared for every index they use, so removeMarkedVertices drops only
				// vertices no new polygon references. Tagging has to come before clearing, or kept
				// vertices would stay marked.
				polygon = (PiVector)f.getPolygon(i);
			    n = polygon.getSize();
			   	for(int j=0; j<n; j++){
					((PgPointSet)f).setTagVertex(polygon.m_data[j], 2);
				}
		    }

		    f.setPolygons(indices);

			// keep vertices used by the new polygons.
		    for(int i=0; i<np; i++){
				polygon = (PiVector)f.getPolygon(i);
			    n = polygon.getSize();
			   	for(int j=0; j<n; j++){
					((PgPointSet)f).clearTagVertex(polygon.m_data[j], 2);
				}
		    }

      	// remove unused vertices.
      	f.removeMarkedVertices();
    }


  /**
   * Coarsen all polygons of the given set by one level, inverting
   * Chaikin's scheme. Polygons with an unsuitable number of vertices
   * are padded by duplicating their last vertex.
   * @param f the polygon set to coarsen.
   */
     public static void coarsenChaikin(PgPolygonSet f) {
    	// a0 = 1.5 and a1 = -0.5: a0·x + a1·y recovers the first end u of a Chaikin pair, and a1·x
    	// + a0·y the second end v.
    	double a = .25, b = 1.-a;
        // used for reconstructing points.
        double a0 = b / (b*b-a*a), a1 = -a/(b*b-a*a);

    	int np = f.getNumPolygons();
    	PiVector indices0[] = new PiVector[np];
    	PiVector polygon;
    	int n;
		boolean closed;

		PdVector vtemp[] = ((PgPointSet)f).getVertices();
		Vector vv = new Vector();
		boolean h = ((PgPointSet)f).hasVertexNormals();
		Vector un = new Vector();
		int k = ((PgPointSet)f).getNumVertices();
		int n0 = k;

    	PdVector v0, v1;

	    for(int p=0; p<np; p++){
        	polygon =(PiVector)f.getPolygon(p);
		    n = polygon.getSize();
        	closed = ((PgPolygonSet)f).isClosed(p);

		    if(n<2 || (closed && n<3)){
				indices0[p] = PiVector.copyNew(polygon);
		    	continue;
		    }

			// Pairs need an even number of points. An open list must have even length, and a
			// closed one odd length because its last entry repeats the first; otherwise the last
			// index is repeated once more.
			if(n%2==1 && !closed ||
	    		 n%2==0 &&  closed){
	    		polygon.setSize(n+1);
	    		polygon.m_data[n] = polygon.m_data[n-1];
	    		n++;
	    	}

    		//create new indices
    		indices0[p] = new PiVector(n/2+1);

      		if(closed) {
      			// A closed list of three entries is one segment run twice and is kept as it is.
      			if(n==3) {
      				indices0[p] = PiVector.copyNew(polygon);
      			} else {
	        		// Coarse vertex 0 averages the end of the last pair, (n-3, n-2), with the
	        		// start of pair (0, 1). Entry n-1 is the repeated p_0 and takes no part.
	        		v0 = PdVector.blendNew(a1, vtemp[polygon.m_data[n-3]],
	        			a0, vtemp[polygon.m_data[n-2]]);
	        		v1 = PdVector.blendNew(a0, vtemp[polygon.m_data[0]],
	        			a1, vtemp[polygon.m_data[1]]);
	        		indices0[p].m_data[0] = k;
	        		vv.addElement(PdVector.blendNew(.5, v0, .5, v1));
		            k++;
		            // The coarse list is closed the same way, with its last entry repeating the
		            // first.
		            indices0[p].m_data[n/2] = indices0[p].m_data[0];
					// Coarse vertex i averages the end of pair (2i-2, 2i-1) and the start of pair
					// (2i, 2i+1).
					for(int i=1; i<n/2; i++){
						v0 = PdVector.blendNew(a1, vtemp[polygon.m_data[2*i-2]],
							a0, vtemp[polygon.m_data[2*i-1]]);
						v1 = PdVector.blendNew(a0, vtemp[polygon.m_data[2*i]],
							a1, vtemp[polygon.m_data[2*i+1]]);
						indices0[p].m_data[i]=k;
						vv.addElement(PdVector.blendNew(.5, v0, .5, v1));
						k++;
		        	}
      			}
	        } else if(n==2) { // only one edge
	            indices0[p] = PiVector.copyNew(polygon);
	        } else {
	        	// Open ends keep their old indices. The end pairs were made with midpoints, so
	        	// 2x_1 - x_0 recovers the second coarse vertex (1/(b-a) = 2, 2a/(a-b) = -1).
	        	indices0[p].m_data[0] = polygon.m_data[0];
	        	// Longer lists average each end recovery with the inverse of the neighbouring
	        	// inner pair, giving coarse entries 1 and n/2-1.
	        	if(n>4) {
	        		v0 = PdVector.blendNew(1./(b-a), vtemp[polygon.m_data[1]],
	        			2.*a/(a-b), vtemp[polygon.m_data[0]]);
	        		v1 = PdVector.blendNew(a0, vtemp[polygon.m_data[2]],
	        			a1, vtemp[polygon.m_data[3]]);
	        		indices0[p].m_data[1] = k;
	        		vv.addElement(PdVector.blendNew(.5, v0, .5, v1));
	        		k++;
	        		v0 = PdVector.blendNew(a1, vtemp[polygon.m_data[n-4]],
	        			a0, vtemp[polygon.m_data[n-3]]);
	        		v1 = PdVector.blendNew(1./(b-a), vtemp[polygon.m_data[n-2]],
	        			2.*a/(a-b), vtemp[polygon.m_data[n-1]]);
	        		indices0[p].m_data[n/2-1] = k;
	        		vv.addElement(PdVector.blendNew(.5, v0, .5, v1));
	        		k++;
	        	} else {
	        		// With n = 4 there is one inner coarse vertex, recovered from both ends and
	        		// averaged. For the list u_0, mid(u_0, u_1), mid(u_1, u_2), u_2 both
	        		// recoveries give u_1.
	        		v0 = PdVector.blendNew(1./(b-a), vtemp[polygon.m_data[1]],
	        			2.*a/(a-b), vtemp[polygon.m_data[0]]);
	        		v1 = PdVector.blendNew(1./(b-a), vtemp[polygon.m_data[n-2]],
	        			2.*a/(a-b), vtemp[polygon.m_data[n-1]]);
	        		indices0[p].m_data[1] = k;
	        		vv.addElement(PdVector.blendNew(.5, v0, .5, v1));
	        		k++;
	        	}
	        	indices0[p].m_data[n/2] = polygon.m_data[n-1];
				// The remaining inner coarse vertices, 2 to n/2-2, use the inner pair inverse on
				// both sides.
				for(int i=2; i<n/2-1; i++){
					v0 = PdVector.blendNew(a1, vtemp[polygon.m_data[2*i-2]],
						a0, vtemp[polygon.m_data[2*i-1]]);
					v1 = PdVector.blendNew(a0, vtemp[polygon.m_data[2*i]],
						a1, vtemp[polygon.m_data[2*i+1]]);
					indices0[p].m_data[i]=k;
					vv.addElement(PdVector.blendNew(.5, v0, .5, v1));
					k++;
	        	}
      		} // end not closed.

	    	// Normals go through the same reconstruction in the same order as the vertices. Closed
	    	// three-entry lists add none, matching the vertices.
	    	if(h) {
	    		if(closed) {
	    			if(n!=3) {
	    				un.addElement(PdVector.blendNew(.5,
	    					PdVector.blendNew(a1, ((PgPointSet)f).getVertexNormal(polygon.m_data[n-3]),
	    						a0, ((PgPointSet)f).getVertexNormal(polygon.m_data[n-2])), .5,
	    					PdVector.blendNew(a0, ((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
	    						a1, ((PgPointSet)f).getVertexNormal(polygon.m_data[1]))));
	    				for(int i=1; i<n/2; i++){
	    					un.addElement(PdVector.blendNew(.5,
	    						PdVector.blendNew(a1, ((PgPointSet)f).getVertexNormal(polygon.m_data[2*i-2]),
	    							a0, ((PgPointSet)f).getVertexNormal(polygon.m_data[2*i-1])), .5,
	    						PdVector.blendNew(a0, ((PgPointSet)f).getVertexNormal(polygon.m_data[2*i]),
	    							a1, ((PgPointSet)f).getVertexNormal(polygon.m_data[2*i+1]))));
	    				}
	    			}
	    		} else if(n!=2) {
	    			if(n>4) {
	    				un.addElement(PdVector.blendNew(.5,
	    					PdVector.blendNew(1./(b-a), ((PgPointSet)f).getVertexNormal(polygon.m_data[1]),
	    						2.*a/(a-b), ((PgPointSet)f).getVertexNormal(polygon.m_data[0])), .5,
	    					PdVector.blendNew(a0, ((PgPointSet)f).getVertexNormal(polygon.m_data[2]),
	    						a1, ((PgPointSet)f).getVertexNormal(polygon.m_data[3]))));
	    				un.addElement(PdVector.blendNew(.5,
	    					PdVector.blendNew(a1, ((PgPointSet)f).getVertexNormal(polygon.m_data[n-4]),
	    						a0, ((PgPointSet)f).getVertexNormal(polygon.m_data[n-3])), .5,
	    					PdVector.blendNew(1./(b-a), ((PgPointSet)f).getVertexNormal(polygon.m_data[n-2]),
	    						2.*a/(a-b), ((PgPointSet)f).getVertexNormal(polygon.m_data[n-1]))));
	    			} else {
	    				un.addElement(PdVector.blendNew(.5,
	    					PdVector.blendNew(1./(b-a), ((PgPointSet)f).getVertexNormal(polygon.m_data[1]),
	    						2.*a/(a-b), ((PgPointSet)f).getVertexNormal(polygon.m_data[0])), .5,
	    					PdVector.blendNew(1./(b-a), ((PgPointSet)f).getVertexNormal(polygon.m_data[n-2]),
	    						2.*a/(a-b), ((PgPointSet)f).getVertexNormal(polygon.m_data[n-1]))));
	    			}
	    			for(int i=2; i<n/2-1; i++){
	    				un.addElement(PdVector.blendNew(.5,
	    					PdVector.blendNew(a1, ((PgPointSet)f).getVertexNormal(polygon.m_data[2*i-2]),
	    						a0, ((PgPointSet)f).getVertexNormal(polygon.m_data[2*i-1])), .5,
	    					PdVector.blendNew(a0, ((PgPointSet)f).getVertexNormal(polygon.m_data[2*i]),
	    						a1, ((PgPointSet)f).getVertexNormal(polygon.m_data[2*i+1]))));
	    			}
	    		}
	    	}
      		// Coarse entry i takes the color of fine entry 2i, and the last coarse entry takes the
      		// color of the last fine entry.
      		if(((PgPointSet)f).hasVertexColors()) {
	      		((PgPointSet)f).setNumVertices(k);
	      		Color c[] = ((PgPointSet)f).getVertexColors();
	      		for(int i=0; i<n/2; i++){
					c[indices0[p].m_data[i]] = c[polygon.m_data[2*i]];
	      		}
	      		c[indices0[p].m_data[n/2]] = c[polygon.m_data[n-1]];
	      	}
    	}

	    ((PgPointSet)f).setNumVertices(k);
	    for(int i=n0; i<k; i++)
	    	((PgPointSet)f).setVertex(i, (PdVector)vv.elementAt(i-n0));

	    if(h)
	    	for(int i=n0; i<k; i++){
	        	((PdVector)un.elementAt(i-n0)).normalize();
          		((PgPointSet)f).setVertexNormal(i, (PdVector)un.elementAt(i-n0));
      		}

    	// tag vertices of the old polygons as unused.
    	for(int i=0; i<np; i++){
			polygon = (PiVector)f.getPolygon(i);
			int ks = polygon.getSize();
		   	for(int j=0; j<ks; j++){
				((PgPointSet)f).setTagVertex(polygon.m_data[j], 2);
			}
		}

		f.setPolygons(indices0);

    	// keep vertices used by the new polygons.
    	for(int i=0; i<np; i++){
			polygon = (PiVector)f.getPolygon(i);
			int ks = polygon.getSize();
		   	for(int j=0; j<ks; j++){
				((PgPointSet)f).clearTagVertex(polygon.m_data[j], 2);
			}
		}

      	// remove unused vertices.
      	f.removeMarkedVertices();
  }

    /**
     * Refine all polygons of the given set one level further with the
     * symmetric mask 'tau' of even length. Masks of odd or zero length
     * are ignored. At the ends of open polygons the mask is reflected.
     * @param f polygon set to refine.
     * @param tau subdivision mask.
     */
    public static void refineDFH(PgPolygonSet f, PdVector tau) {
   		// An odd or empty mask leaves the set unchanged; r is half the mask length.
   		int l = tau.getSize();
    	if(l % 2 !=0 ||l==0) return;
    	int r = l/2;

    	int np = f.getNumPolygons();
    	PiVector indices[] = new PiVector[np];
    	PiVector polygon;
    	int n;
    	boolean closed;

    	PdVector vtemp[] = ((PgPointSet)f).getVertices();
    	Vector vv = new Vector();
    	boolean h = ((PgPointSet)f).hasVertexNormals();
    	Vector un = new Vector();
    	int k = ((PgPointSet)f).getNumVertices();
    	int n0 = k;
    	// nv holds the two points of the current edge, and m is one mask buffer reused for every
    	// open-polygon point.
    	PdVector nv[] = new PdVector[2];
    	PdVector m = new PdVector(l);

    	for(int p=0; p<np; p++){
      		polygon = (PiVector)f.getPolygon(p);
        	closed = ((PgPolygonSet)f).isClosed(p);
		    n = polygon.getSize();

		    if(n<2 || (closed && n<3)){
		  		indices[p] = PiVector.copyNew(polygon);
			    continue;
		    }

		    if(closed) {
		    	indices[p] = new PiVector(2*n-1);
		    	// A closed list gives two new vertices for each of its n-1 edges, and the final
		    	// entry repeats the first new vertex.
		    	for(int i=0; i<n-1; i++) {
		    		indices[p].m_data[2*i] = k;
		    		k++;
		    		indices[p].m_data[2*i+1] = k;
		    		k++;
		    		nv[0] = PdVector.blendNew(tau.m_data[r-1], vtemp[polygon.m_data[i]],
		    			tau.m_data[r], vtemp[polygon.m_data[(i+1)%n]]);
		    		nv[1] = PdVector.blendNew(tau.m_data[r], vtemp[polygon.m_data[i]],
		    			tau.m_data[r-1], vtemp[polygon.m_data[(i+1)%n]]);
		    		// shift index such that j-mm stays non-negative; the last entry repeats the first
		    		int j;
		    		// Indices wrap modulo n-1, the number of distinct vertices, because the last
		    		// entry repeats the first. j is raised by n-1 until j-(r-1) is non-negative.
		    		// Example: n = 6, r = 2, i = 0 gives j = 5, and (5-1)%5 = 4 is the entry
		    		// before p_0.
		    		for(j=i; j-r+1<0; j+=n-1) {}
		    		for(int mm=1; mm<r; mm++){
		    			nv[0].blendBase(nv[0], tau.m_data[r-1-mm], vtemp[polygon.m_data[(j-mm)%(n-1)]]);
		    			nv[0].blendBase(nv[0], tau.m_data[r+mm], vtemp[polygon.m_data[(j+1+mm)%(n-1)]]);
		    			nv[1].blendBase(nv[1], tau.m_data[r-1-mm], vtemp[polygon.m_data[(j+1+mm)%(n-1)]]);
		    			nv[1].blendBase(nv[1], tau.m_data[r+mm], vtemp[polygon.m_data[(j-mm)%(n-1)]]);
		    		}
		    		vv.addElement(nv[0]);
		    		vv.addElement(nv[1]);
		    	}
		    	indices[p].m_data[2*n-2] = indices[p].m_data[0];
		    } else if(n==2) {
		    	indices[p] = PiVector.copyNew(polygon);
		    } else {
		    	// Open lists store every point, ends included, as a new vertex. The old end
		    	// vertices are then dropped by the tag passes unless another list still uses them.
		    	indices[p] = new PiVector(2*n-2);
		    	int il[] = new int[l];
		    	for(int i=0; i<n-1; i++) {
		    		for(int v=0; v<2; v++){
		    			indices[p].m_data[2*i+v] = k;
		    			if(i==0 && v==0)
		    				nv[0] = PdVector.copyNew(vtemp[polygon.m_data[0]]);
		    			else if(i==n-2 && v==1)
		    				nv[1] = PdVector.copyNew(vtemp[polygon.m_data[n-1]]);
		    			else {
		    				// Mask reflection at the ends works as in refineDFH for a single
		    				// polygon, with n-1 as the last index.
		    				m.copy(tau);
		    				if(v==1) m.invert(l);
		    				// indices of the mask entries, reflected at the polygon ends
		    				int i0=-1, il0=-1;
		    				for(int kk=0; kk<r; kk++){
		    					il[kk] = i-r+1+kk;
		    					if(il[kk]==0)
		    						i0 = kk;
		    					il[r+kk] = i+kk+1;
		    					if(il[r+kk]==n-1)
		    						il0 = r+kk;
		    				}
		    				for(int kk=0; kk<r; kk++){
		    					if(il[kk]<1){
		    						m.m_data[i0+1-il[kk]]-=m.m_data[kk];
		    						il[kk] = 0;
		    						m.m_data[kk]*=2.;
		    					}
		    					if(il[l-1-kk]>n-2){
		    						m.m_data[il0-1-(il[l-1-kk]-(n-1))]-=m.m_data[l-1-kk];
		    						il[l-1-kk] = n-1;
		    						m.m_data[l-1-kk]*=2.;
		    					}
		    				}
		    				// The two central entries start the sum, and the loop adds the outer
		    				// pairs at their possibly reflected indices.
		    				nv[v] = PdVector.blendNew(m.m_data[r-1], vtemp[polygon.m_data[i]],
		    					m.m_data[r], vtemp[polygon.m_data[(i+1)%n]]);
		    				for(int kk=0; kk<r-1; kk++){
		    					nv[v].blendBase(nv[v], m.m_data[kk], vtemp[polygon.m_data[il[kk]]]);
		    					nv[v].blendBase(nv[v], m.m_data[l-1-kk], vtemp[polygon.m_data[il[l-1-kk]]]);
		    				}
		    			}
		    			vv.addElement(nv[v]);
		    			k++;
		    		}
		    	}
		    }
		    // Normals use Chaikin weights as in the single-polygon version and are appended in
		    // vertex order: copied end normal, end midpoint, inner pairs, end midpoint, copied end
		    // normal.
		    if(h) {
		    	double a = 0.25, b = 1. - a;
		    	if(closed) {
		    		for(int i=0; i<n-1; i++) {
		    			un.addElement(PdVector.blendNew(b,
		    				((PgPointSet)f).getVertexNormal(polygon.m_data[i]),
		    				a, ((PgPointSet)f).getVertexNormal(polygon.m_data[(i+1)%n])));
		    			un.addElement(PdVector.blendNew(a,
		    				((PgPointSet)f).getVertexNormal(polygon.m_data[i]),
		    				b, ((PgPointSet)f).getVertexNormal(polygon.m_data[(i+1)%n])));
		    		}
		    	} else if(n!=2) {
		    		un.addElement(PdVector.copyNew(((PgPointSet)f).getVertexNormal(polygon.m_data[0])));
		    		un.addElement(PdVector.blendNew(2.*a,
		    			((PgPointSet)f).getVertexNormal(polygon.m_data[0]),
		    			b-a, ((PgPointSet)f).getVertexNormal(polygon.m_data[1])));
		    		for(int i=1; i<n-2; i++) {
		    			un.addElement(PdVector.blendNew(b,
		    				((PgPointSet)f).getVertexNormal(polygon.m_data[i]),
		    				a, ((PgPointSet)f).getVertexNormal(polygon.m_data[i+1])));
		    			un.addElement(PdVector.blendNew(a,
		    				((PgPointSet)f).getVertexNormal(polygon.m_data[i]),
		    				b, ((PgPointSet)f).getVertexNormal(polygon.m_data[i+1])));
		    		}
		    		un.addElement(PdVector.blendNew(b-a,
		    			((PgPointSet)f).getVertexNormal(polygon.m_data[n-2]),
		    			2.*a, ((PgPointSet)f).getVertexNormal(polygon.m_data[n-1])));
		    		un.addElement(PdVector.copyNew(((PgPointSet)f).getVertexNormal(polygon.m_data[n-1])));
		    	}
		    }
      		// Each new pair takes the colors of its edge ends, as in refineChaikin for sets.
      		if(((PgPointSet)f).hasVertexColors()) {
	      		((PgPointSet)f).setNumVertices(k);
	      		Color c[] = ((PgPointSet)f).getVertexColors();
	      		for(int i=0; i<n-1; i++){
					c[indices[p].m_data[2*i]] = c[polygon.m_data[i]];
					c[indices[p].m_data[2*i+1]] = c[polygon.m_data[i+1]];
	      		}
	      		if(closed)
                  	c[indices[p].m_data[2*n-2]] = c[indices[p].m_data[0]];
	      	}
    	}

    	((PgPointSet)f).setNumVertices(k);
    	for(int i=n0; i<k; i++)
      		((PgPointSet)f).setVertex(i, (PdVector)vv.elementAt(i-n0));

	    if(h)
	    	for(int i=n0; i<k; i++){
	        	((PdVector)un.elementAt(i-n0)).normalize();
          		((PgPointSet)f).setVertexNormal(i, (PdVector)un.elementAt(i-n0));
      		}

		// tag vertices of the old polygons as unused.
	    for(int i=0; i<np; i++){
			// Tag, set and clear run in the same order as in refineChaikin for sets, so only
			// vertices that no new list uses are removed.
			polygon = (PiVector)f.getPolygon(i);
		    n = polygon.getSize();
		   	for(int j=0; j<n; j++){
				((PgPointSet)f).setTagVertex(polygon.m_data[j], 2);
			}
	    }

	    f.setPolygons(indices);

		// keep vertices used by the new polygons.
	    for(int i=0; i<np; i++){
			polygon = (PiVector)f.getPolygon(i);
		    n = polygon.getSize();
		   	for(int j=0; j<n; j++){
				((PgPointSet)f).clearTagVertex(polygon.m_data[j], 2);
			}
	    }

      	// remove unused vertices.
      	f.removeMarkedVertices();
    }

    /**
     * Coarsen all polygons of the given set by one level, using Chaikin's coarsening.
     * @param f The given polygon set.
     */
    public static void coarsenDFH(PgPolygonSet f) {
        coarsenChaikin(f);
    }

} // EOC
