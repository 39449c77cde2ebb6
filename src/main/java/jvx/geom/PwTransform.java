/*
 * Interactive workshop that applies step-by-step affine edits to a point set, its vertex or
 * element texture coordinates and its selected vector field, and that can rebuild vertex
 * coordinates through a user function of the saved coordinates. Each slider holds an absolute
 * value. update() routes a slider change to transformGeometries, which acts on the workshop
 * geometry, on every point set of the display, or on the visible ones only. transformGeometry
 * turns the difference or ratio between the slider and its stored previous value into one step.
 * The previous values are overwritten only after every target geometry has handled the event, so
 * the steps add up to the slider's absolute value. setDimension must allocate the per-axis arrays
 * before init fills them, and setGeometry calls the two in that order.
 */
package jvx.geom;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PdVector_IP;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PuReflect;

import jvx.project.PjWorkshop;

/**
 * This class scales, transforms, rotates, and computes data set. In particular this is used to transform point sets.
 * @see PuFunction
 */
public class PwTransform extends PjWorkshop {

    ///////////////////////////////// tranvec ///////////////////////////////
    /** Scale uniform. */
    protected PuDouble      m_scale[];
    /** Translate. */
    protected PuDouble m_trans[];
    /** Rotate around canonical Euclidean axis named x, y, or z. */
    protected PuDouble m_rotate[];
    /** Scale valid for all directions. */
    protected PuDouble m_scaleAll;
    /** Backup old values. */
    private  double   m_scaleOld[];
    /**
     * Slider values already applied to the geometry; transformGeometry derives each step from the
     * gap between a slider and its entry here.
     */
    private  double   m_transOld[];
    /**
     * Rotation angles in degrees already applied, one per rotation axis; setDimension sizes this
     * array.
     */
    private  double   m_rotateOld[];
    /**
     * Uniform scale already applied; moving m_scaleAll from 2 to 3 scales by 3/2 = 1.5, so the
     * total factor from the start value 1 is 3.
     */
    private  double   m_scaleAllOld;

    ///////////////////////// transvec texture coordinates ///////////////
    /** Scale texture coordinates. */
    protected PuDouble m_scaleTex[];
    /** Translate texture coordinates. */
    protected PuDouble m_transTex[];
    /** Rotate texture coordinates. */
    protected PuDouble m_rotateTex[];
    /** Scale valid for all directions.  */
    protected PuDouble m_scaleAllTex;

    /** Backup old values. */
    private double        m_scaleTexOld[];
    /**
     * Texture counterparts of m_scaleOld and m_transOld, fixed at two coordinates.
     */
    private double        m_transTexOld[];
    /**
     * Only index 0 is read or written, matching the single texture rotation slider.
     */
    private double        m_rotateTexOld[];
    private double        m_scaleAllTexOld;

    ///////////////////////// transvec vector field tangentially ///////////////
    /** Scale vectors of the selected vector field. */
    protected PuDouble m_scaleVectorFields;
    /** Rotate around normal axis in tangent plane. */
    protected PuDouble m_rotateVectorFields;

    /** Backup old values. */
    private double        m_scaleVectorFieldsOld;
    /**
     * Tangent rotation in degrees already applied; the step is converted with 2*PI*diff/360, so a
     * move from 0 to 90 turns each vector by PI/2.
     */
    private double        m_rotateVectorFieldsOld;

    ////////////////////////////////// compute //////////////////////////////
    /** Current geometry. */
    protected PgPointSet m_geom;
    /** Dimension of point set m_geom. */
    protected int        m_dim       = 0;
    /** Number of rotation axis: 3 in 3D, 1 in 2D. */
    protected int        m_numRotateAxis;
    /** Apply transformations to all geometries of display. */
    protected boolean    m_bWholeScene;
    /** Apply transformations to all visible geometries of display, unless m_bWholeScene is set. */
    protected boolean    m_bSelectedGeometriesOnly;
    /** Point set holding the origin used as center of transformations. */
    protected PgPointSet m_pCenter;

    /** Use the barycenter of the geometry as center of transformations instead of the given origin. */
    protected boolean    m_bUseBaryCenterOfGeom;
    /** Apply scaling etc. to all SELECTED VERTICES only. */
    protected boolean    m_bSelectedVerticesOnly;
    /** The given origin in an easier to use interface. */
    protected PdVector_IP m_center_IP;
    /** The given origin for texture mapping in an easier to use interface. */
    protected PdVector_IP m_centerTex_IP;
    /** Function for compute data set. */
    protected PuFunction  m_function;
    /** Default expression for function field. */
    protected static String        m_defExpr[] = { "u", "v", "sin(u)*cos(v)" };





    /**
     * Builds the origin point and all sliders that do not depend on dimension; per-axis sliders
     * wait for setDimension because m_dim is still 0 here.
     */
    public PwTransform() {
        super(PsConfig.getMessage(48024));
        ////////////////////////////////////////////////////////////////////////////////////
        // create origin
        m_pCenter = new PgPointSet(m_dim);
        // A single vertex forms the origin and its name labels the point set; registering the
        // listener makes edits of the point reach update() with m_pCenter as the event.
        m_pCenter.setNumVertices(1);
        P_Vector vert         = ((PgPointSet)m_pCenter).getVertex(0);
        vert.setName(PsConfig.getMessage(54471));
        ((PsObject)m_pCenter).setName(vert.getName());
        m_pCenter.showVertexLabels(true);
        ((PsObject)m_pCenter).addUpdateListener(this);
        // initialise center point
        m_center_IP = new PdVector_IP();
        ((PsPanel)m_center_IP).setTitle("Origin");
        ((PsPanel)m_center_IP).setParent(this);
        // The panel is bound to the origin vertex, and update() keeps the two in step in each
        // direction.
        m_center_IP.setVector(m_pCenter.getVertex(0));


        //////////////////////////////////////////////////////////////////////////////
        // init objects
        //////////////////////////////////////////////////////////////////////////////
        m_scaleAll       = new PuDouble(PsConfig.getMessage(54470),this);

        int i;
        ////////////////////////////////////////////////////////////////////////////////////
        // init texture coordinates
        m_scaleTex       = new PuDouble[2];
        m_transTex       = new PuDouble[2];
        m_rotateTex      = new PuDouble[1];
        m_scaleTexOld    = new double[2];
        m_transTexOld    = new double[2];
        m_rotateTexOld   = new double[2];
        for (i=0; i<2; i++) {
            m_scaleTex[i]  = new PuDouble(PsConfig.getMessage(54384)+" "+i,this);
            m_transTex[i]  = new PuDouble(PsConfig.getMessage(54386)+" "+i,this);
        }
        m_rotateTex[0] = new PuDouble(PsConfig.getMessage(54385)+" "+0,this);
        m_scaleAllTex    = new PuDouble(PsConfig.getMessage(54470),this);
        m_centerTex_IP   = new PdVector_IP();
        ((PsPanel)m_centerTex_IP).setTitle("Origin");
        ((PsPanel)m_centerTex_IP).setParent(this);
        // Texture transformations pivot by default around (0.5,0.5), the middle of the unit
        // texture square.
        m_centerTex_IP.setVector(new PdVector(0.5,0.5));

        ////////////////////////////////////////////////////////////////////////////////////
        // init scaling of vector fields
        m_scaleVectorFields  = new PuDouble("Scale", this);
        m_rotateVectorFields = new PuDouble("Rotate in tangent plane", this);

        // init runs here only when the runtime class is exactly PwTransform; a subclass
        // constructor must call init itself.
        if (getClass() == PwTransform.class)
            init();
    }

    /** Initialise fields. */
    public void init() {
        // Resets every slider to its default and every stored previous value to match, so the next
        // slider change is measured from the identity. The loops over m_dim and m_numRotateAxis do
        // nothing until setDimension has allocated the arrays.
        super.init();

        int i;
        // Scale sliders have lower bound 0.1, so while values stay in bounds the ratio against a
        // stored previous value never divides by zero.
        m_scaleAll.setDefBounds(0.1, 10, 0.1, 1);
        m_scaleAll.setDefValue(1.0);
        m_scaleAll.init();
        m_scaleAllOld       = 1.0;

        // Default mode transforms only the workshop geometry, about its own barycenter, with all
        // vertices included.
        m_bUseBaryCenterOfGeom = true;
        m_bWholeScene       = false;
        m_bSelectedGeometriesOnly = false;
        m_bSelectedVerticesOnly   = false;
        for (i=0; i<2; i++) {
            m_scaleTexOld[i]     = 1.0;
            m_transTexOld[i]     = 0.0;
            m_scaleTex[i].setDefBounds( 0.1,  10, 0.1, 1);
            m_scaleTex[i].setDefValue(1.0);
            m_scaleTex[i].init();
            m_transTex[i].setDefBounds(-1, 1, 0.05, 0.1);
            m_transTex[i].setDefValue(0.0);
            m_transTex[i].init();
        }
        m_rotateTexOld[0]     = 0.0;
        m_rotateTex[0].setDefBounds(-360, 360, 1, 10);
        m_rotateTex[0].setDefValue(0.0);
        m_rotateTex[0].init();
        m_scaleAllTex.setDefBounds( 0.1,  10, 0.1, 1);
        m_scaleAllTex.setDefValue(1.0);
        m_scaleAllTex.init();
        m_scaleAllTexOld   = 1.0;

        m_scaleVectorFields.setDefBounds(0.1, 10, 1, 1);
        m_scaleVectorFields.setDefValue(1.0);
        m_scaleVectorFields.init();
        m_scaleVectorFieldsOld = 1.0;
        m_rotateVectorFields.setDefBounds(-360, 360, 1, 1);
        m_rotateVectorFields.setDefValue(0.0);
        m_rotateVectorFields.init();
        m_rotateVectorFieldsOld = 0.0;


        // init rotation and scaling in dim directions
        for (i=0; i<m_dim; i++) {
            // Each previous value must equal the default just set; otherwise the first slider move
            // would apply a wrong step.
            m_scaleOld[i]     = 1.0;
            m_transOld[i]     = 0.0;
            m_scale[i].setDefBounds(0.1, 10, 0.1, 1);
            m_scale[i].setDefValue(1.0);
            m_scale[i].init();
            m_trans[i].setDefBounds(-10, 10, 0.1, 1);
            m_trans[i].setDefValue(0.0);
            m_trans[i].init();
        }
        for (i=0; i<m_numRotateAxis; i++) {
            m_rotateOld[i] = 0.0;
            m_rotate[i].setDefBounds( -360, 360, 1, 10);
            m_rotate[i].setDefValue(0.0);
            m_rotate[i].init();
        }
        // m_function exists only after setDimension, so the call from the constructor skips it.
        if (m_function!= null)
            m_function.init();
    }

    /** Reset geometry to its original state. */
    public void reset() {
        // Restores the coordinates from the saved copy m_geomSave and moves both transformation
        // origins back to their defaults; update(m_center_IP) then refreshes the origin point set.
        super.reset();
        m_geom.copy(m_geomSave);
        ((PgPointSet)m_pCenter).getVertex(0).set(0,0,0);
        m_centerTex_IP.getVector().set(0.5, 0.5);
        update(m_center_IP);
    }

    /** Close workshop. */
    public void close() {
        // remove center point
        if (m_display != null && ((PgGeometry)m_pCenter).hasDisplay(m_display) ) {
            // Removes the origin point from the display only if it is shown there, then redraws,
            // before the base class closes.
            m_display.removeGeometry(m_pCenter);
            m_display.update(m_display);
        }
        super.close();
    }

    /** Set geometry and adapt workshop to new geometry. */
    public void setGeometry(PgGeometry geom) {
        // Only point sets are accepted; for any other geometry the workshop keeps its current
        // geometry.
        if (!(geom instanceof PgPointSet)) {
            PsDebug.warning("workshop requires instance of PgPointSet.");
            return;
        }
        super.setGeometry(geom);
        m_geom = (PgPointSet)geom;

        // The dimension must be set before init, because init fills the per-axis arrays that
        // setDimension allocates.
        setDimension(((PgGeometry)m_geom).getDimOfVertices());
        init();
        // adjust values:
        double diam = ((PgGeometry)m_geom).getDiameter();
        int i;
        for (i=0; i<m_dim; i++) {
            // The translation range follows the geometry's size: a diameter of 2 yields the values
            // -6, 6, 0.02 and 0.2.
            m_trans[i].setBounds(-3*diam, 3*diam, 0.01*diam, 0.1*diam);
            ((PsObject)m_trans[i]).update(m_trans[i]);
        }
    }

    /** Set dimension in all related elements. */
    public void setDimension(int dim) {
        // An unchanged dimension keeps the existing sliders and their values. A new dimension
        // discards them and builds fresh ones, which need init before use.
        if (dim == m_dim)
            return;
        m_dim  = dim;
        // Rotation axes are the three coordinate axes in 3D and one implicit z axis in 2D; any
        // other dimension gets none, so no rotation sliders exist.
        if (m_dim == 3)
            m_numRotateAxis = 3;
        else if (m_dim == 2)
            m_numRotateAxis = 1;
        else
            m_numRotateAxis = 0;

        m_scale       = new PuDouble[m_dim];
        m_trans       = new PuDouble[m_dim];
        m_rotate      = new PuDouble[m_numRotateAxis];
        m_scaleOld    = new double[m_dim];
        m_transOld    = new double[m_dim];
        m_rotateOld   = new double[m_numRotateAxis];

        int  i;
        for (i=0; i<m_dim; i++) {
            m_scale[i]  = new PuDouble(PsConfig.getMessage(54384)+" "+i,this);
            m_trans[i]  = new PuDouble(PsConfig.getMessage(54386)+" "+i,this);
        }
        for (i=0; i<m_numRotateAxis; i++) {
            m_rotate[i] = new PuDouble(PsConfig.getMessage(54385)+" "+i,this);
        }

        //////////////////////////////////////////////////////////////////////////////
        m_pCenter.setDimOfVertices(m_dim);
        // Rebinds the panel after the origin's dimension change so it stays tied to the resized
        // vertex.
        m_center_IP.setVector(m_pCenter.getVertex(0));

        // The function maps m_dim inputs to m_dim outputs. Only the first min(m_dim,3) default
        // expressions are set, so in 2D these are u and v.
        m_function  = new PuFunction(m_dim, m_dim);
        m_function.setParent(this);
        m_function.setName(PsConfig.getMessage(15044));

        int num       = Math.min(m_dim, m_defExpr.length);
        for (i=0; i<num; i++)
            m_function.setExpression(i, m_defExpr[i]);
    }

    /** Informer method called by help objects to indicate change.
     * @param event identifies client object to uniquely identify event source. */
    public boolean update(Object event) {
        boolean ok = true;

        // Events are tested in this order: origin point, origin panel, texture origin, then
        // transformation sliders; anything unhandled goes to the base class.
        if (event == m_pCenter) {
            // Copies the moved origin vertex into the panel.
            m_center_IP.update(m_pCenter.getVertex(0));
            return true;

        } else if (event == m_center_IP) {
            m_pCenter.update(m_pCenter);
            return true;

        // filter tangential transformation modes
        } else if (event == m_centerTex_IP) {
            // An edit of the texture origin only changes the pivot for later texture steps and
            // moves no coordinates.
            return true;
        }

        // look for transformation events
        ok = transformGeometries(event);
        if(ok)
            return true;

        return super.update(event);
    }


    /**
     * Applies the event to the chosen geometries, then records the current value of every slider
     * as applied. It returns false, without recording anything, at the first geometry that does
     * not handle the event.
     */
    private boolean transformGeometries(Object event) {
        // Whole-scene mode takes precedence over visible-only mode, and the origin point set is
        // skipped in both, so it never moves with the geometry.
        if(m_bWholeScene) {
            PgGeometryIf[] geomAll = m_display.getGeometries();
            for(int i=0; i<geomAll.length; i++) {
                if(geomAll[i] instanceof PgPointSet && geomAll[i] != m_pCenter) {
                    if(!transformGeometry((PgPointSet)geomAll[i], event)) {
                        return false;
                    } else
                        ((PsUpdateIf)geomAll[i]).update(geomAll[i]);
                }
            }
        } else if(m_bSelectedGeometriesOnly) {
            PgGeometryIf[] geomSel = m_display.getVisibleGeometries();
            for(int i=0; i<geomSel.length; i++) {
                if(geomSel[i] instanceof PgPointSet && geomSel[i] != m_pCenter) {
                    if(!transformGeometry((PgPointSet)geomSel[i], event)) {
                        return false;
                    } else
                        ((PsUpdateIf)geomSel[i]).update(geomSel[i]);
                }
            }
        } else {
            if(!transformGeometry(m_geom, event))
                return false;
            // Signals the change of the workshop geometry.
            m_geom.update(m_geom);
        }

        // All sliders are recorded, not only the one that fired, so unchanged sliders give
        // difference 0 or ratio 1 next time.
        m_scaleAllOld = m_scaleAll.getValue();

        int i;
        for (i=0; i < m_dim; i++) {
            m_transOld[i] = m_trans[i].getValue();
            m_scaleOld[i] = m_scale[i].getValue();
        }
        for (i=0; i<m_rotate.length; i++)
            m_rotateOld[i] = m_rotate[i].getValue();
        m_scaleAllTexOld     = m_scaleAllTex.getValue();
        for (i=0; i<2; i++) {
            m_transTexOld[i] = m_transTex[i].getValue();
            m_scaleTexOld[i] = m_scaleTex[i].getValue();
        }
        m_rotateTexOld[0] = m_rotateTex[0].getValue();
        m_scaleVectorFieldsOld = m_scaleVectorFields.getValue();
        m_rotateVectorFieldsOld = m_rotateVectorFields.getValue();
        return true;
    }

    private boolean transformGeometry(PgPointSet pointSet, Object event) {
        // Per-axis sliders are matched only up to the smaller of the workshop and geometry
        // dimensions; a 2D point set in a 3D workshop ignores third-axis translate and scale
        // events.
        int aUC = Math.min(m_dim, pointSet.getDimOfVertices());
        PdVector center;
        // use barycenter of geometry or the given origin of the workshop
        if(m_bUseBaryCenterOfGeom)
            center = pointSet.getCenterOfGravity();
        else
            center = ((PgPointSet)m_pCenter).getVertex(0);


        // transform texture coordinates
        PdVector  centerTex = m_centerTex_IP.getVector();
        PdVector[] vTextures = pointSet.getVertexTextures();
        PdVector[][] eTextures = null;
        // Element textures are used only when the set has no vertex textures, because each texture
        // branch below checks vTextures first.
        if(pointSet instanceof PgElementSet && ((PgElementSet)pointSet).hasElementTextures())
            eTextures = ((PgElementSet)pointSet).getElementTextures();

        // compute
        if (event == m_function) {
            // The function path rebuilds coordinates from the saved geometry instead of stepping
            // from the current ones.
            compute(pointSet, m_bSelectedVerticesOnly);
            return true;
        }

        // rescale coordinates
        else if (event == m_scaleAll) {
            // Ratio step: moving the slider from 1 to 2 scales by 2 around center, and moving it
            // back from 2 to 1 scales by 0.5, restoring the start.
            scale(pointSet, m_scaleAll.getValue()/m_scaleAllOld, center, m_bSelectedVerticesOnly);
            return true;

        } else if (event == m_scaleAllTex) {
            if(vTextures != null)
                scale(vTextures, m_scaleAllTex.getValue()/m_scaleAllTexOld, centerTex, m_bSelectedVerticesOnly);
            else if(eTextures != null)
                scale(eTextures, m_scaleAllTex.getValue()/m_scaleAllTexOld, centerTex, m_bSelectedVerticesOnly);
            return true;

        } else if (event == m_scaleVectorFields) {
            // Vector fields come from the workshop geometry even in whole-scene modes; with none
            // selected, a warning is issued and the event still counts as handled.
            PgVectorField vf = m_geom.getSelectedVectorField();
            if(vf==null) {
                PsDebug.warning("No vector field selected.");
                return true;
            }
            // A new zero vector as center scales each vector about the origin, so a positive
            // factor changes only its length.
            scale(vf.getVectors(), m_scaleVectorFields.getValue()/m_scaleVectorFieldsOld, new PdVector(3), m_bSelectedVerticesOnly);
            return true;

        } else if (event == m_rotateVectorFields) {
            PgVectorField vf = m_geom.getSelectedVectorField();
            if(vf==null) {
                PsDebug.warning("No vector field selected.");
                return true;
            }
            // 0: vectors are based on vertices, otherwise on elements
            if(vf.getBasedOn() == 0) {
                // Vertex-based vectors turn around the vertex normals and element-based ones
                // around the element normals; for point sets that are not element sets,
                // element-based fields are left unchanged.
                rotate(vf.getVectors(), 2*Math.PI*(m_rotateVectorFields.getValue()-m_rotateVectorFieldsOld)/360.,
                  m_geom.getVertexNormals(), new PdVector(3), m_bSelectedVerticesOnly);
            } else {
                if(m_geom instanceof PgElementSet)
                    rotate(vf.getVectors(), 2*Math.PI*(m_rotateVectorFields.getValue()-m_rotateVectorFieldsOld)/360.,
                      ((PgElementSet)m_geom).getElementNormals(), new PdVector(3), m_bSelectedVerticesOnly);
            }
            return true;

        } else {
            int i;
            for (i = 0; i < aUC; i++) {
                if (event == m_trans[i]) {
                    // Difference step: moving the slider from 1.0 to -0.5 shifts every coordinate
                    // i by -1.5.
                    translate(pointSet, m_trans[i].getValue() - m_transOld[i], i, m_bSelectedVerticesOnly);
                    return true;

                } else if (event == m_scale[i]) {
                    scale(pointSet, m_scale[i].getValue()/m_scaleOld[i], i, center, m_bSelectedVerticesOnly);
                    // Scaling one axis or rotating changes surface directions, so normals are
                    // rebuilt; uniform scaling and translation skip this.
                    updateNormals(pointSet);
                    return true;
                }
            }
            for (i = 0; i < m_rotate.length; i++) {
                if (event == m_rotate[i]) {
                    // Degrees become radians: a move from 30 to 75 rotates by PI*45/180 = PI/4
                    // about axis i through center.
                    rotate(pointSet, Math.PI*(m_rotate[i].getValue() - m_rotateOld[i])/180., i, center, m_bSelectedVerticesOnly);
                    updateNormals(pointSet);
                    return true;
                }
            }

            // translate and scale texture coordinates
            for (i = 0; i < 2; i++) {
                // Texture steps pass false for selection, so they act on every texture coordinate
                // regardless of selected vertices.
                if (event == m_transTex[i]) {
                    if(vTextures != null)
                        translate(vTextures, m_transTex[i].getValue() - m_transTexOld[i], i, false);
                    else if(eTextures != null)
                        translate(eTextures, m_transTex[i].getValue() - m_transTexOld[i], i, false);
                    return true;

                } else if (event == m_scaleTex[i]) {
                    if(vTextures != null)
                        scale(vTextures, m_scaleTex[i].getValue()/m_scaleTexOld[i], i, centerTex, false);
                    else if(eTextures != null)
                        scale(eTextures, m_scaleTex[i].getValue()/m_scaleTexOld[i], i, centerTex, false);
                    return true;
                }
            }

            // rotate texture coordinates
            if (event == m_rotateTex[0]) {
                if(vTextures != null)
                    rotate(vTextures, Math.PI*(m_rotateTex[0].getValue() - m_rotateTexOld[0])/180., 0, centerTex, false);
                else if(eTextures != null)
                    rotate(eTextures, Math.PI*(m_rotateTex[0].getValue() - m_rotateTexOld[0])/180., 0, centerTex, false);
                return true;
            }
        }

        // No slider matched, so transformGeometries leaves the event to the base class.
        return false;
    }

    // update normals calculated on faces
    private void updateNormals(PgPointSet pointSet) {
        // Vertex normals are rebuilt for any point set and element normals only for element sets;
        // the final update signals the workshop geometry even when pointSet is a different one.
        pointSet.makeVertexNormals();
        if(pointSet instanceof PgElementSet)
          ((PgElementSet)pointSet).makeElementNormals();
        m_geom.update(m_geom);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // compute methods
    ///////////////////////////////////////////////////////////////////////////////

    /** Compute point set coordinates from old ones via given function. */
    public void compute(PgPointSet pointSet, boolean bSelectedOnly) {
        // Vertex i of the saved geometry is paired with vertex i of pointSet, and each evaluation
        // receives a fresh copy of the saved vertex, never a previous result, alongside the live
        // coordinate array.
        int numVert   = pointSet.getNumVertices();
        PdVector vecOld, vec;
        PdVector vertices[] = pointSet.getVertices();

        // One scratch vector is reused across the loop; its size m_dim is the function's input
        // size.
        vec = new PdVector(m_dim);
        // loop over all vertices
        for (int i=0; i<numVert; i++) {
            vecOld    = m_geomSave.getVertex(i);
            vec.copy(vecOld);
            // tag 1 marks selected vertices
            if (!bSelectedOnly || ((P_Vector)vertices[i]).hasTag(1))
                m_function.eval(vertices[i].m_data, vec.m_data);
        }
        pointSet.makeVertexNormals();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // basic transformation methods
    ///////////////////////////////////////////////////////////////////////////////

    /** Translate vertex coordinates in direction 'axis'. */
    public static void translate(PgPointSet s, double diff, int axis) {
        // Convenience form that acts on every vertex.
        translate(s, diff, axis, false);
    }

    /** Translate vertex coordinates in direction 'axis'. */
    public static void translate(PgPointSet s, double diff, int axis, boolean bSelectedOnly) {
        if (s == null) {
            PsDebug.warning("Cannot translate geometry. Geometry s null.");
            return;
        }
        PdVector[]    vertices;
        vertices = s.getVertices();
        translate(vertices, diff, axis, bSelectedOnly);
    }

    /** Translate vertex coordinates in direction 'axis'. */
    private static void translate(PdVector[][] vertices, double diff, int axis, boolean bSelectedOnly) {
        if (vertices == null) {
            PsDebug.warning("Cannot translate. Vertices are null.");
            return;
        }
        // Each entry is one element's texture array and is shifted on its own.
        for(int j=0; j<vertices.length; j++)
            translate(vertices[j], diff, axis, bSelectedOnly);
    }

    /** Translate vertex coordinates in direction 'axis'. */
    private static void translate(PdVector[] vertices, double diff, int axis, boolean bSelectedOnly) {
        if (vertices == null) {
            PsDebug.warning("Cannot translate. Vertices are null.");
            return;
        }
        // An empty array is a no-op; otherwise the size of the first vertex bounds the axis and is
        // taken as the size of every vertex.
        if (vertices.length == 0)
            return;
        // take first vertex
        if (axis < 0 || axis >= vertices[0].getSize()) {
            PsDebug.warning("Cannot translate geometry. Given coordinate "+axis+" "+
                          "is out of range.");
            return;
        }
        int num  = vertices.length;
        // With bSelectedOnly set, only vertices carrying tag 1 move.
        if (!bSelectedOnly) {
            for (int j = 0; j < num; j++)
                vertices[j].m_data[axis] += diff;
        } else {
            for (int j = 0; j < num; j++) {
                if (((P_Vector)vertices[j]).hasTag(1))
                    vertices[j].m_data[axis] += diff;
            }
        }
    }

    /** Scale all vertex coordinates by 'fac'. */
    public static void scale(PgPointSet s, double fac) {
        // Convenience form that scales all vertices about their barycenter.
        scale(s, fac, s.getCenterOfGravity(), false);
    }

    /** Scale all vertex coordinates by 'fac'. */
    public static void scale(PgPointSet s, double fac, PdVector cen, boolean bSelectedOnly) {
        PdVector[]    vertices;
        vertices  = s.getVertices();

        scale(vertices, fac, cen,  bSelectedOnly);
    }

    /** Scale all vertex coordinates by 'fac'. */
    private static void scale(PdVector[][] vertices, double fac, PdVector cen, boolean bSelectedOnly) {
        if (vertices == null) {
            PsDebug.warning("Cannot scale. Vertices are null.");
            return;
        }
        for(int j=0; j<vertices.length; j++)
            scale(vertices[j], fac, cen, bSelectedOnly);
    }

    /** Scale all vertex coordinates by 'fac'. */
    private static void scale(PdVector[] vertices, double fac, PdVector cen, boolean bSelectedOnly) {
        if (vertices == null) {
            PsDebug.warning("Cannot scale. Vertices are null.");
            return;
        }
        if (vertices.length == 0)
            return;

        int num  = vertices.length;
        // Every coordinate j is scaled toward cen, which must have at least mdim entries: point
        // (2,4) with center (0,2) and fac 0.5 becomes (1,3).
        int mdim = vertices[0].getSize();
        if (!bSelectedOnly) {
            for (int i = 0; i < num; i++)
                for (int j = 0; j < mdim; j ++)
                    vertices[i].m_data[j] = (vertices[i].m_data[j]-cen.m_data[j])*fac + cen.m_data[j];
        } else {
            for (int i = 0; i < num; i++) {
                for (int j = 0; j < mdim; j ++) {
                    if  (((P_Vector)vertices[i]).hasTag(1))
                        vertices[i].m_data[j] = (vertices[i].m_data[j]-cen.m_data[j])*fac + cen.m_data[j];
                }
            }
        }
    }

    /** Scale vertex coordinates by 'fac' around center in coordinate 'axis'. */
    public static void scale(PgPointSet s, double fac, int axis) {
        // Convenience form that scales one axis about the barycenter for all vertices.
        scale(s, fac, axis, s.getCenterOfGravity(), false);
    }

    /** Scale vertex coordinates by 'fac' around center in coordinate 'axis'. */
    public static void scale(PgPointSet s, double fac, int axis, PdVector cen, boolean bSelectedOnly) {
        PdVector[]    vertices;
        vertices  = s.getVertices();

        scale(vertices, fac, axis, cen,  bSelectedOnly);
    }

    /** Scale vertex coordinates by 'fac' around center in coordinate 'axis'. */
    private static void scale(PdVector[][] vertices, double fac, int axis, PdVector cen, boolean bSelectedOnly) {
        if (vertices == null) {
            PsDebug.warning("Cannot scale. Vertices are null.");
            return;
        }
        for(int j=0; j<vertices.length; j++)
            scale(vertices[j], fac, axis, cen, bSelectedOnly);
    }

    /** Scale vertex coordinates by 'fac' around center in coordinate 'axis'. */
    private static void scale(PdVector[] vertices, double fac, int axis, PdVector cen, boolean bSelectedOnly) {
        if (vertices == null) {
            PsDebug.warning("Cannot scale. Vertices are null.");
            return;
        }
        if (vertices.length == 0)
            return;

        // take first vertex
        if (axis < 0 || axis >= vertices[0].getSize()) {
            PsDebug.warning("Cannot scale geometry. Given coordinate "+axis+" "+
                          "is out of range.");
            return;
        }

        int num  = vertices.length;
        // Only coordinate axis changes: value 3 with center 1 and fac 2 gives (3-1)*2+1 = 5.
        double cenc   = cen.m_data[axis];
        if (!bSelectedOnly) {
            for (int j = 0; j < num; j++)
                vertices[j].m_data[axis] = (vertices[j].m_data[axis] - cenc) * fac + cenc;
        } else {
            for (int j = 0; j < num; j++) {
                if  (((P_Vector)vertices[j]).hasTag(1))
                    vertices[j].m_data[axis] = (vertices[j].m_data[axis] - cenc) * fac + cenc;
            }
        }
    }

    /** Rotate vertex coordinates around axis given by direction 'axis'. */
    public static void rotate(PgPointSet s, double alpha, int axis) {
        // Rotates all vertices about the line through their barycenter.
        rotate(s, alpha, axis, s.getCenterOfGravity(), false);
    }

    /** Rotate vertex coordinates around axis given by direction 'axis'. */
    public static void rotate(PgPointSet s, double alpha, int axis, boolean bSelectedOnly) {
        // Same as above, but it can restrict the rotation to vertices tagged as selected.
        rotate(s, alpha, axis, s.getCenterOfGravity(), bSelectedOnly);
    }

    /** Rotate vertex coordinates around axis given by direction 'axis'. */
    public static void rotate(PgPointSet s, double alpha, int axis, PdVector cen, boolean bSelectedOnly) {
        PdVector[]    vertices;
        vertices  = s.getVertices();

        rotate(vertices, alpha, axis, cen, bSelectedOnly);
    }

    /** Rotate vertex coordinates around axis given by direction 'axis'. */
    public static void rotate(PgPointSet s, double alpha, int axis, PdVector cen) {
        rotate(s, alpha, axis, cen, false);
    }
    
    /** Rotate vertex coordinates around axis given by direction 'axis'. */
    private static void rotate(PdVector[][] vertices, double alpha, int axis, PdVector cen, boolean bSelectedOnly) {
        if (vertices == null) {
            PsDebug.warning("Cannot rotate. Vertices are null.");
            return;
        }
        // Each element's texture array is rotated on its own about the same pivot.
        for(int j=0; j<vertices.length; j++)
            rotate(vertices[j], alpha, axis, cen, bSelectedOnly);
    }

    /** Rotate vertex coordinates around axis given by direction 'axis'. */
    private static void rotate(PdVector[] vertices, double alpha, int axis, PdVector cen, boolean bSelectedOnly) {
        if (vertices == null) {
            PsDebug.warning("Cannot rotate. Vertices are null.");
            return;
        }
        if (vertices.length == 0)
            return;

        // In 2D the axis only has to lie below 2, and either value rotates about z below.
        if (axis < 0 || axis >= vertices[0].getSize()) {
            PsDebug.warning("Cannot rotate geometry. Given coordinate "+axis+" "+
                          "is out of range.");
            return;
        }
        int mdim = vertices[0].getSize();
        if (mdim != 2 && mdim != 3) {
            PsDebug.warning("Space dimension must be 2 or 3.");
            return;
        }
        // use vertex approach
        PdVector dir = new PdVector(3);
        PdVector p0  = cen;

        // The center must be non-null and have the same size as the vertices.
        if (cen == null || cen.getSize() != mdim) {
            PsDebug.warning("Cannot rotate geometry. Space dimension is not equal"+
                          " dimension of center.");
            return;
        }
        if (mdim == 2) {
            // 2D points turn within their plane, so the line runs along z through a 3D copy of the
            // center.
            dir.set(0,0,1);
            p0    = new PdVector(3);
            p0.copy(cen);
        } else  // mdim == 3
            dir.m_data[axis] = 1.0;

        // The affine matrix for a rotation by alpha radians about the line through p0 along dir is
        // built once and used for every vertex.
        PdMatrix trafonew = PuReflect.rotateLine(p0, dir, alpha);

        int num   = vertices.length;
        PdVector vertnew = new PdVector(3);
        if (!bSelectedOnly) {
            for (int i = 0; i < num; i++) {
                // leftMultAffin reads from the copy and writes into vertices[i], so its input and
                // output never alias.
                vertnew.copyArray(vertices[i]);
                vertices[i].leftMultAffin(trafonew, vertnew, true);
            }
        } else {
            for (int i = 0; i < num; i++) {
                if (((P_Vector)vertices[i]).hasTag(1)) {
                    vertnew.copyArray(vertices[i]);
                    vertices[i].leftMultAffin(trafonew, vertnew, true);
                }
            }
        }
    }

    /** Rotate vertex coordinates around axis given by normal vectors. */
    private void rotate(PdVector[] vertices, double alpha, PdVector[] axes, PdVector cen, boolean bSelectedOnly) {
        // Rotates each vector about its own axis axes[i] through cen, with one matrix per vector;
        // the vector field path calls it with a zero center.
        if (vertices == null) {
            PsDebug.warning("Cannot rotate. Vertices are null.");
            return;
        }
        if (vertices.length == 0)
            return;

        // Axes must pair one to one with vectors, for example one vertex normal per vertex-based
        // vector.
        if (axes == null || axes.length != vertices.length) {
            PsDebug.warning("Cannot rotate geometry. Given coordinate axes has wrong dimension.");
            return;
        }
        int mdim = vertices[0].getSize();
        // Only 3D is handled, since the rotation axes are normals.
        if (mdim != 3) {
            PsDebug.warning("Space dimension must be 3.");
            return;
        }
        // use vertex approach

        if (cen == null || cen.getSize() != mdim) {
            PsDebug.warning("Cannot rotate geometry. Space dimension is not equal"+
                          " dimension of center.");
            return;
        }
        PdMatrix trafonew;

        int num   = vertices.length;
        PdVector vertnew = new PdVector(3);
        if (!bSelectedOnly) {
            for (int i = 0; i < num; i++) {
                // A new matrix is built for each vector because its axis differs, which costs one
                // rotateLine call per vector.
                trafonew  = PuReflect.rotateLine(cen, axes[i], alpha);
                vertnew.copyArray(vertices[i]);
                vertices[i].leftMultAffin(trafonew, vertnew, true);
            }
        } else {
            for (int i = 0; i < num; i++) {
                if (((P_Vector)vertices[i]).hasTag(1)) {
                    trafonew  = PuReflect.rotateLine(cen, axes[i], alpha);
                    vertnew.copyArray(vertices[i]);
                    vertices[i].leftMultAffin(trafonew, vertnew, true);
                }
            }
        }
    }
}
