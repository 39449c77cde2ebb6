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
package jvx.geom;
import java.util.Enumeration;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PvCameraIf;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvCamera;
import jvx.project.PjWorkshop;

/**
 * PwUnfold for unfolding a triangulated discrete point set object.
 *
 */
public class PwUnfold extends PjWorkshop
	implements  PsTimeListenerIf, Runnable  {
    
    /** current geometry. */
	protected PgElementSet			m_geom;
    
    /** backup of the original geometry (number of vertices, vertex connectivity and position). */
    protected PgElementSet		  	m_geomSave;
    
    /** order list for traversing the element tree. */
    protected int[]                 m_linTree;            
    
    /** forward link for traversing the element tree. */
    protected int[]                 m_linTreeParent;
    
    /** is the surface currently presented flattened. */
    protected boolean               m_isFlat;
    
    /** pointset if a splice has been produced. */
    protected PgElementSet		    m_splice;
    
    /** is the surface presented in splices and unfolded. */
    protected boolean               m_isUnfold;
    
    /** number of currently shown splices. */
    protected int                   m_numOfParts = 0;
    
    /** animation responsible for refreshing the geometry. */
    protected PsAnimation			m_anim;
    
    /** results of the splice operation, giving for each splice a vector of IDs of the contained vertices. */
    protected int[][]               m_vertOfPolygons;
    
    /** bounding boxes of the current polygons. */
    protected double[][]            m_BBoxdata;
    
    /** translation of each polygon in the plane. */
    protected double[][]            m_translatePolygons;
    
    /** store auto fit of display. */
    protected boolean               m_bAutoFit;
    
    /** diameter of bounding box for starting and ending fit. */
    protected double[]              m_diamBB;
    
    /** fixed element during flattening. */
    protected int                   m_fixedElement    = -1;
    
    /** flag indicating that animation is running a time step. */
    protected boolean				m_bAnimIsRunning;

    /** is improving progress running. */
    protected boolean 			    m_isImproving = false;
    
    /** no (geometric) overlaps */
    private boolean noOverlaps = false;
    
    /** request to stop the improving progress. */
    protected boolean				m_bStopImproving = false;
    
    /** do fast improving progress, skipping the deep improvement. */
    protected boolean				m_bquickImprove = false;
    
    /** do update while improve progress running. */
    protected boolean			    m_bUpdateWhileImprove = true;
    
    
    /**
     * Set true only for the duration of the final flatten call in improveUnfolding, together with
     * noOverlaps.
     */
    private boolean m_bNoImprove = false;
    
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

}
