/*
 * Traces integral lines of a vector field over a triangulated PgElementSet and gathers them as
 * polygons in one PgPolygonSet. setGeometry stores the surface and registers this workshop as its
 * update listener, so update keeps the vector-field selector's bounds matched to the surface's
 * fields. The instance makeIntegralLines reads the current parameters and flags and passes them to
 * the static makeIntegralLines. That method starts one line at the barycenter of every
 * whichElements-th element, can also integrate backward and join both halves, and can cap how many
 * lines enter each element. The result is kept in m_lines and shown on the current display until
 * removed.
 */
package jvx.geom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsActionSupport;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdBary;
import jv.vecmath.PiVector;

import jvx.numeric.PnElementRK;
import jvx.numeric.PnGeodesicRK;
import jvx.numeric.PnVertexRK;
import jvx.numeric.PnVertexRKIgnoreDirection;
import jvx.project.PjWorkshop;

/**
 * PwIntegralLines creates lines following vector fields
 * given on surfaces (PgElementSets).
 */
public class PwIntegralLines extends PjWorkshop {

    /**
     * Selected vector field as a 1-based index, 0 when the surface has none; setVectorFieldIndex
     * and getVectorFieldIndex convert to and from 0-based.
     */
    protected              PuInteger          m_vfIndex;
    protected              PuDouble           m_stepsize;
    /**
     * Number of integration steps for each line and each direction.
     */
    protected              PuInteger          m_numSteps;
    /**
     * Stride between start elements; 1 starts a line in every element.
     */
    protected              PuInteger          m_whichElements;
    /**
     * Cap on lines entering one element, sent to the computation only while
     * m_bLimitNumLinesPerElement is set.
     */
    protected              PuInteger          m_maxNumLinesPerElement;
    // result geometry
    protected              PgPolygonSet 	    m_lines             = null;
    // memorize surface
    protected              PgElementSet		m_elemset           = null;
    /**
     * Holds the listeners that fireAction notifies.
     */
    private                PsActionSupport    m_actionSupport     = new PsActionSupport();

    /**
     * Passed to the static makeIntegralLines as firstOrder, which sets the integrator's
     * first-order mode.
     */
    protected boolean m_bFast                   = false; 
    protected boolean m_bBackward               = false; 
    /**
     * Decides whether the instance makeIntegralLines sends m_maxNumLinesPerElement or -1, meaning
     * no cap.
     */
    protected boolean m_bLimitNumLinesPerElement = false; 
    /**
     * Has an effect only for vertex-based vector fields, where it selects
     * PnVertexRKIgnoreDirection.
     */
    protected boolean m_bIgnoreDir              = false; 

    /**
     * Class object of this workshop, loaded on first construction and compared in the constructor
     * to decide whether init runs.
     */
    private static   Class workshopClass;

    public void setLimitNumLinesPerElement(boolean bLimit) {
        m_bLimitNumLinesPerElement = bLimit;
        // Each flag setter passes this workshop as the update event, which falls through to
        // super.update.
        update(this);
    }
    public boolean getLimitNumLinesPerElement() {
        return m_bLimitNumLinesPerElement;
    }

    public void setFast(boolean bFast) {
        m_bFast = bFast;
        update(this);
    }
    public boolean getFast() {
        return m_bFast;
    }

    public void setIgnoreDirection(boolean b) {
        m_bIgnoreDir = b;
        update(this);
    }

    public boolean getIgnoreDirection() {
        return m_bIgnoreDir;
    }


    // PsUpdate interface
    public boolean update(Object event) {
        if (event == null)
            return true;

        // A change of the stored surface refreshes the vector-field bounds; e.g. a surface with 3
        // fields allows indices 1 to 3, while one with none pins the index to 0, which
        // makeIntegralLines then rejects.
        if(event == m_elemset) {
            PgPointSet pps = (PgPointSet)m_elemset;
            int numVF = pps.getNumVectorFields();
            if(numVF > 0) {
                m_vfIndex.setBounds(1, numVF, 1, 2);
                 m_vfIndex.update(m_vfIndex);
            } else {
                m_vfIndex.setBounds(0, 0, 1, 2);
                m_vfIndex.setValue(0);
                
                m_vfIndex.update(m_vfIndex);
            }
            // After the bounds are adjusted the superclass receives null, not the geometry event.
            return super.update(null);
        }
        return super.update(event);
    }

    public void setNumSteps(int numSteps) {
        m_numSteps.setValue(numSteps);
    }

    public int getNumSteps() {
        return m_numSteps.getValue(); 
    }

    public void setStepSize(double stepSize) {
        m_stepsize.setValue(stepSize);
    }

    public double getStepSize() {
        return m_stepsize.getValue(); 
    }

    public void cancel() {
        // The result lines leave the display before the superclass cancels the workshop.
        removeIntegralLines();
        super.cancel();
    }

   /**
     * Set flag to also integrate backward from each start point.
     */
    public void setBackwardIntegration(boolean bBackward) {
        m_bBackward = bBackward;
        update(this);
    }

    // Move result lines from the old display to the new one.
    public void setDisplay(PvDisplayIf display) {
        // The result set is taken off the old display before the switch and put on the new one
        // afterward, so it is never left on both.
        if (m_display != null && m_lines != null) {
            m_display.removeGeometry(m_lines);
        }
        super.setDisplay(display);
        if (m_display != null && m_lines != null) {
            m_display.addGeometry(m_lines);
        }
    }

    public boolean getBackwardIntegration() {
        return m_bBackward;
    }

    /**
     * Inform listeners about software events occuring during project events.
     */
    protected void fireAction(ActionEvent event) {
        m_actionSupport.fireAction(event);
    }

    /**
     * Constructor.
     */
    public PwIntegralLines() {
        super(PsConfig.getMessage(51067));
            setModal(false);

        // The parameters get their bounds and defaults only in init.
        m_vfIndex = new    PuInteger(PsConfig.getMessage(54096), null);
        m_stepsize = new   PuDouble(PsConfig.getMessage(54097), null);
        m_numSteps = new    PuInteger(PsConfig.getMessage(54098), null);
        m_whichElements = new    PuInteger(PsConfig.getMessage(54099), null);
        m_maxNumLinesPerElement = new    PuInteger(PsConfig.getMessage(54300), null);
        // init runs here only when the runtime class is exactly PwIntegralLines; for a subclass
        // instance it is skipped.
        if (getClass() == (workshopClass != null ? workshopClass : (workshopClass = loadClass("jvx.geom.PwIntegralLines"))))
            init();
    }

    /**
     * Remove an action listener.
     */
    public void removeActionListener( ActionListener listener) {
        m_actionSupport.removeActionListener( listener);
    }

    /**
     * Compute integral lines of the selected vector field on current geometry.
     */
    public void makeIntegralLines() {
        if (m_elemset == null) {
            PsDebug.warning("no geometry, use setGeometry(...).");
            return;
        }

        // The index is 1-based, so valid values run from 1 to the number of fields; 0 means none
        // selected.
        if(m_vfIndex.getValue() <= 0 || 
            m_vfIndex.getValue() > ((PgPointSet)m_elemset).getNumVectorFields()) {
            PsDebug.warning("no valid vector field selected");
            return;
        }

        // Captured before the call reassigns m_lines: an existing set is refilled in place and is
        // already on the display, so only a newly created set is added.
        boolean newIntegralLines = (m_lines == null);
        
        PgVectorField vecField = ((PgPointSet)m_elemset).getVectorField(m_vfIndex.getValue()-1);
        double stepSize   = m_stepsize.getValue();
        int    numSteps   = m_numSteps.getValue();
        int    whichElems = m_whichElements.getValue(); 
        int [] numLinesPerElement = null; 
        int maxNumLinesPerElement= -1; 
        if (m_bLimitNumLinesPerElement) {
            // A fresh counter array each run, one slot per element, so counts never carry over
            // from earlier computations.
            numLinesPerElement = new int[m_elemset.getNumElements()];
            maxNumLinesPerElement = m_maxNumLinesPerElement.getValue();
        }
        m_lines	= makeIntegralLines(m_elemset, vecField, m_lines, stepSize, numSteps, whichElems, 
            m_bFast, m_bIgnoreDir, m_bBackward, maxNumLinesPerElement, numLinesPerElement);

        // Add computed geometry into display and update display.
	   	if (newIntegralLines && (m_lines != null) && (m_display != null)) 
            m_display.addGeometry(m_lines);
		// Notifies the set's listeners of the new content, also when the set was reused.
		if (m_lines != null)
			m_lines.update(m_lines);
    }

	/**
	 * Remove computed integral lines from the display.
	 */
	public void removeIntegralLines() {
	    // Remove old geometry.
        if (m_lines != null) {
	        if (m_display != null) {
	            m_display.removeGeometry(m_lines);
				m_display.update(null);
	        }
	        // Clearing the reference makes the next computation create a new set and add it to the
	        // display again.
	        m_lines= null;
        }
	}

    /** 
     * Compute integral lines on element set on each of its elements.
     */
    public static PgPolygonSet makeIntegralLines(
        PgElementSet             elemset,
        PgVectorField    vecField,
        PgPolygonSet 	         lines,
        double                   stepSize,
        int                      numSteps) {
            // Every element is a start, first-order mode off, direction respected, no backward
            // pass and no cap.
            return makeIntegralLines(elemset, vecField, lines, stepSize, numSteps, 1, false, false, false, -1, null);
    }

    public static PgPolygonSet makeIntegralLines(
        PgElementSet   elemset,
        PgVectorField  vecField,
        PgPolygonSet 	lines,
        double         stepSize,
        int            numSteps,
        int            whichElements) {
            // Same defaults as above, but with a chosen stride.
            return makeIntegralLines(elemset, vecField, lines, stepSize, numSteps, whichElements, false, false, false, -1, null);
    }

    /** 
     * Compute integral lines on element set, starting at every whichElements-th element.
     * Use polygonset lines, if given, reset and fill it, else create new.
     */
    public static PgPolygonSet makeIntegralLines(
        PgElementSet   elemset,
        PgVectorField  vecField,
        PgPolygonSet 	lines,
        double         stepSize,
        int            numSteps,
        int            whichElements,
        boolean        firstOrder, 
        boolean        ignoreDir, 
        boolean        backward, 
        int            maxNumLinesPerElem, 
        int []         numLinesPerElem
                                ) {
        // Check parameters.
        if (elemset == null)
            PsDebug.warning("missing geometry");
        if (elemset.getDimOfElements() != 3)
            PsDebug.warning("geometry is not triangulated");
        if (vecField == null)
            PsDebug.warning("missing vector field");

        // Create output geometry.
        int dimVert = elemset.getDimOfVertices();
        if (lines == null) {
            lines = new PgPolygonSet(dimVert);
            // A new set is named from a message, the field's name and the current object count.
            lines.setName(PsConfig.getMessage(45017)+" "+vecField.getName()+" ["+PsObject.getNumObjects()+"]");

            double size = 1; 
            lines.setGlobalPolygonSize(size);
        }

        // Get number of elements.
        int numElem = elemset.getNumElements();

        // Reset output geometry.
        lines.setNumVertices(0);
        // Both counts are reset so vertex indices restart at 0, in step with cntV below.
        lines.setNumPolygons(0);
        lines.showVertices(false);

        // Start point at barycenter of each element.
        PdBary pt = new PdBary(1. / 3., 1. / 3., 1. / 3.);

        // Integrator for vertex or element based vector fields.
        PnGeodesicRK f = null;
     // 0: vectors based on vertices
     if (vecField.getBasedOn() == 0) {
         // Based-on value 0 marks a vertex-based field, and ignoreDir is considered only there;
         // any other value gets the element-based integrator.
         if (ignoreDir) {
             f = new PnVertexRKIgnoreDirection(elemset);
             ((PnVertexRKIgnoreDirection)f).setVectorField(vecField);
         } else {
             f = new PnVertexRK(elemset);
             ((PnVertexRK)f).setVectorField(vecField);
         }
     } else {
         f = new PnElementRK(elemset);
         ((PnElementRK)f).setVectorField(vecField);
     }
     f.setFirstOrder(firstOrder);

        // Number of lines per element
        if (maxNumLinesPerElem > 0 && numLinesPerElem == null) {
            // A caller of the static method that passes a positive cap but no array gets a local
            // counter array.
            numLinesPerElem = new int[numElem]; 

        }

        // Result element for stream lines.
        PgPolygonOnElementSet pose = new PgPolygonOnElementSet(elemset);
        // Reused for every start: solve refills pose and getPolygon fills polygon from it.
        PgPolygon             polygon = new PgPolygon(dimVert);

        // Backward lines:
        PgPolygonOnElementSet poseBack = null;
        PgPolygon polygonBack = null;
        PiVector elemIndBack = null;
        // Backward buffers exist only with backward set, and the loop touches them only under that
        // flag.
        if (backward) {
            poseBack = new PgPolygonOnElementSet(elemset);
            polygonBack = new PgPolygon(dimVert);
        }
        PiVector elemInd = null; 
        int numPts = 0; 
        int numPtsBack = 0; 

        // Start a stream line on every whichElements-th element.
        int cntV   = 0, i = 0, k = 0; 
        PiVector polbuf = null, polbufBack = null; 
        // The loop advances by whichElements, so it needs a stride of at least 1; e.g. 10 elements
        // and stride 3 start lines in elements 0, 3, 6 and 9.
        while (i < numElem) {
            // Compute forward stream line.
            f.solve(pose, i, pt, stepSize, numSteps);

            // Fetch computed polygon of element.
            pose.getPolygon(polygon);
            // Holds per polygon vertex the element it lies in, indexed like the vertices.
            elemInd = pose.getElemInd(); // only for limiting # lines per element

            // Copy stream line into lines geometry.
            numPts = polygon.getNumVertices();
            // The loop runs to the longer of the two lines so both are copied in one pass.
            int nth = numPts;
            polbuf = new PiVector(0); 
            if (backward) {
                // The direction is inverted only for this solve and restored at once, since the
                // same integrator computes the next forward line.
                f.setInvertDirection(true);
                f.solve(poseBack, i, pt, stepSize, numSteps);
                f.setInvertDirection(false);
                poseBack.getPolygon(polygonBack);
                elemIndBack = poseBack.getElemInd(); // only for limiting # lines per element
                numPtsBack = polygonBack.getNumVertices();
                if (numPtsBack > numPts) {
                    nth = numPtsBack; 
                }
                polbufBack = new PiVector(0);
            }
            // Both directions are appended alternately, so while both run, forward indices are
            // even and backward ones odd, e.g. forward 0,2,4 and backward 1,3,5.
            for (int j = 0; j < nth; j++) {
                if (j < numPts) {
                    lines.addVertex(polygon.getVertex(j));
                    polbuf.addEntry(cntV++);    // append vertex index 

                    // A line counts against an element only when it enters it, at j 0 or where the
                    // element index changes. If that element already holds the maximum, the vertex
                    // just added is taken back and numPts becomes -1, which ends the forward copy
                    // because j < numPts fails from then on.
                    if(maxNumLinesPerElem  >0 &&
                        (j==0 || elemInd.m_data[j-1] != elemInd.m_data[j]) &&
                        numLinesPerElem[elemInd.m_data[j]] >= maxNumLinesPerElem) {
                            cntV--;
                            lines.setNumVertices(lines.getNumVertices()-1);
                            polbuf.setSize(polbuf.getSize()-1);
                            numPts = -1; 
                    } else 
                        if (maxNumLinesPerElem > 0 && 
                            (j==0 || elemInd.m_data[j-1] != elemInd.m_data[j])) 
                                numLinesPerElem[elemInd.m_data[j]]++;
                }
                if (backward && j < numPtsBack) {
                    lines.addVertex(polygonBack.getVertex(j));
                    polbufBack.addEntry(cntV++);    // append vertex index 

                    // At j 0 the backward line starts in the forward line's element, so that
                    // element is checked and counted here only if the forward line was rejected
                    // there (numPts -1); otherwise each line counts its start element once.
                    if(maxNumLinesPerElem  >0 &&
                        (j==0 || elemIndBack.m_data[j-1] != elemIndBack.m_data[j]) &&
                        (j!=0 || numPts == -1) &&
                        numLinesPerElem[elemIndBack.m_data[j]] >= maxNumLinesPerElem) {
                        // Setting numPtsBack to -1 ends the backward line; as in the forward
                        // branch the vertex just added is taken back.
                        cntV--;
                        lines.setNumVertices(lines.getNumVertices()-1);
                        polbufBack.setSize(polbufBack.getSize()-1);
                        numPtsBack= -1; 
                    } else 
                        if (maxNumLinesPerElem > 0 && 
                            (j==0 || elemIndBack.m_data[j-1] != elemIndBack.m_data[j]) && 
                            (j!=0 || numPts == -1)) 
                                numLinesPerElem[elemIndBack.m_data[j]]++;
                }
            }
            // A backward part with at most its start point is ignored. Otherwise it is reversed
            // and its last index, the start point duplicated by the forward line, is overwritten
            // by the forward indices; e.g. backward [1,3,5] and forward [0,2,4] give [5,3,0,2,4].
            if (backward && polbufBack.getSize() > 1) {
                polbufBack.invert();
                k = polbufBack.getSize()-1; 
                int sz = polbuf.getSize(); 
                polbufBack.setSize(k+sz);
                for (int l = 0; l < sz; l++) {
                    polbufBack.m_data[k+l] = polbuf.m_data[l];
                }
                // polbuf is resized to the joined length before the copy so it holds the whole
                // line.
                polbuf.setSize(k+sz);
                polbuf.copy(polbufBack);
            }
            // Lines of a single point are not added, leaving their vertices unreferenced.
            if (polbuf.getSize() > 1) {
                lines.addPolygon(polbuf);
            }
            // Jump to next element.
            i += whichElements;
        }
        
        // Drops vertices no polygon uses, such as duplicated backward start points and points of
        // skipped lines.
        lines.removeUnusedVertices();

        return lines;
    }

    /**
     * Memorize geometry.
     */
    public void setGeometry(PgGeometry geom) {
        // Check if geometry is compatible .
        if (!(geom instanceof PgElementSet) || geom==null) {
            PsDebug.warning("geometry is no PgElementSet");
            return;
        }

        PgElementSet geomNew = (PgElementSet) geom;

        // Warn if not triangulated.
        if ((geomNew != null) && (geomNew.getDimOfElements() != 3)) {
            PsDebug.warning("Geometry is not triangulated - aborted.");
            return;
        }

        // A previous surface is detached through removeGeometry, which also unregisters this
        // listener.
        if (m_elemset != null) 
            removeGeometry();

        super.setGeometry(geomNew);
        m_elemset = geomNew;
        if (m_elemset != null) {
            // Listening lets surface edits reach update; the direct update call sets the
            // vector-field bounds for the new surface right away.
            m_elemset.addUpdateListener(this);
            update(m_elemset);
        }
    }

    public void setVectorFieldIndex(int idx) {
        // Converts the 0-based argument to the stored 1-based index; e.g. 0 selects the first
        // field, stored as 1.
        m_vfIndex.setValue(idx+1);
    }
    public int getVectorFieldIndex() {
        // Returns -1 when no vector field is selected.
        return m_vfIndex.getValue()-1;
    }

    public PgPolygonSet getIntegralLines() {
        return m_lines;
    }

    /**
     * Add an action listener.
     */
    public void addActionListener( ActionListener listener) {
        m_actionSupport.addActionListener( listener);
    }

    /**
     * Turns a missing class into the unchecked NoClassDefFoundError.
     */
    static private Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** 
     * Initialize project and restore the default values.
     */
    public void init() {
        super.init();
        // Init vector index variable.
        m_vfIndex.setDefBounds(0, 0, 1, 2);
        m_vfIndex.setDefValue(0);
        m_vfIndex.init();
        if (m_elemset != null) 
            update(m_elemset);

        // Step size ranges from 0.001 to 1 with default 0.4, steps from 1 to 200 with default 20,
        // stride from 1 to 1000 with default 1, cap from 1 to 1000 with default 3.
        m_stepsize.setDefBounds(0.001, 1, 0.01, 0.1);
        m_stepsize.setDefValue(.4);
        m_stepsize.init();
        m_numSteps.setDefBounds(1, 200, 1, 25);
        m_numSteps.setDefValue(20);
        m_numSteps.init();
        m_whichElements.setDefBounds(1, 1000, 1, 10);
        m_whichElements.setDefValue(1);
        m_whichElements.init();
        m_maxNumLinesPerElement.setDefBounds(1, 1000, 1, 5);
        m_maxNumLinesPerElement.setDefValue(3);
        m_maxNumLinesPerElement.init();

        // Remove all result geometries.
        removeIntegralLines();
    }

    public void removeGeometry() {
        // Needs a stored surface, since m_elemset is dereferenced unconditionally.
        m_elemset.removeUpdateListener(this);
        m_elemset= null;
        super.removeGeometry();
    }

    public void setMaxNumLinesPerElement(int max) {
        // Negative values become 0, and the bounds widen to fit, e.g. 2000 raises the maximum to
        // 2000. A cap of 0 turns limiting off, since the static method applies only positive caps.
        if (max < 0) max = 0; 
        if (m_maxNumLinesPerElement.getMax() < max)
            m_maxNumLinesPerElement.setBounds(m_maxNumLinesPerElement.getMin(), max);
        if (m_maxNumLinesPerElement.getMin() > max)
            m_maxNumLinesPerElement.setBounds(max, m_maxNumLinesPerElement.getMax());
        m_maxNumLinesPerElement.setValue(max); 
        m_maxNumLinesPerElement.update(null);
    }
    public int getMaxNumLinesPerElement() {
        return m_maxNumLinesPerElement.getValue();
    }
}
