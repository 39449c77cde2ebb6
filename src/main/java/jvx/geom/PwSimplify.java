package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgEdgeStar;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Workshop holding the state of one simplification run; everything from prepare to the write-back
 * at the end of simplify(int) lives in the fields below and is rebuilt by the next prepare.
 */
public class PwSimplify extends PjWorkshop {
    /**
     * Geometry that prepare reads and simplify(int) writes back into; null until a constructor or
     * setGeometry assigns it, and cleared again by close.
     */
    protected PgElementSet m_elementSet;
    /**
     * When non-null, simplify(int) writes the running element count into its m_tNumEl text field
     * as collapses progress.
     */
    protected PwSimplify_IP m_infoPanel;

    // EdgeList, MinVector and MinValue arrays
    private PiVector[] m_edgeList;
    /**
     * Heap array: slot p holds an edge number, with its children at 2p+1 and 2p+2. It is one slot
     * longer than the edge count, so the slot after the last live entry always holds -1 as a
     * sentinel; this lets checkRelation test for a missing right child without a bounds check.
     */
    private PiVector m_index;
    /**
     * Inverse of m_index, giving the heap slot of each edge, or -1 once the edge has left the
     * heap; removeEdge and simplify use -1 to skip dead edges.
     */
    private PiVector m_location;
    /**
     * Set when an edge fails the collapse tests; computeMinimum clears it again whenever it
     * recomputes that edge.
     */
    private boolean[] m_isDenied;
    /**
     * Heap slot of the last live entry; it reaches -1 when the heap is empty, which ends the main
     * loop.
     */
    private int m_maxIndex;
    /**
     * Equals (m_maxIndex - 1) / 2, the last slot that can have a child; sifting down stops beyond
     * it. Example: m_maxIndex 9 gives 4, whose children are slot 9 and the -1 sentinel in slot 10.
     */
    private int m_lastNode;
    /**
     * Per edge, the point both endpoints move to on collapse; after a collapse the same object
     * becomes the surviving vertex.
     */
    private PdVector[] m_minVector;
    /**
     * Heap key per edge. It is the quadric error at m_minVector, a negative reciprocal length for
     * error-free edges, or the plain edge length; refused edges have it raised.
     */
    private PdVector m_minValue;
    private int m_numEdges;
    /**
     * Live element count. It starts at the element set's count and drops by one for each triangle
     * tagged in a collapse, and it is what the main loop compares with the target.
     */
    protected int m_numEl;
    // quadrics
    private PdMatrix[] m_quadMatrix;
    /**
     * Together with m_quadMatrix and m_quadScalar this forms a per-vertex quadric: for a point x
     * the error is scalar - 2 vector·x + x·matrix·x.
     */
    private PdVector[] m_quadVector;
    private PdVector m_quadScalar;
    // neigbourhood
    private PiVector[] m_edgesAtVertex;
    /**
     * Extended neighbourhood, filled only when m_bBigNeighbourhood is set. For each vertex it
     * holds every edge with an endpoint that shares an element with that vertex, and removeEdge
     * recomputes the costs of all of them.
     */
    private PiVector[] m_edgesAtVertex2;
    /**
     * Elements using each vertex; entries can still point at elements tagged 2, so readers test
     * the tag.
     */
    private PiVector[] m_elementsAtVertex;

    // options
    private boolean m_bKeepBoundary;
    /**
     * When set, checkEdge refuses any edge that has an endpoint carrying vertex tag 1.
     */
    private boolean m_bKeepMarkedVertices;
    /**
     * Threshold on (a + b - c) / c, where c is the longest side of a triangle; the value 2 means
     * no limit is in effect. computeMinInOut lowers it to the worst value found in the input, and
     * each forced relaxation round shrinks it by 10 percent.
     */
    private double m_minInOut; // minimum inradius/outradius of triangle
    /**
     * Enables checkNewElements, and makes removeEdge rebuild quadrics from the current elements
     * instead of summing them.
     */
    private boolean m_bCheckAngles;
    /**
     * When set, checkNormalAngles refuses collapses that would turn a surrounding element normal
     * by more than m_maxAngle; setGeometry and simplify turn it off unless vertices are
     * 3-dimensional.
     */
    private boolean m_bCheckNormals;
    /**
     * When every edge in the heap is refused, relax the thresholds and go on instead of stopping.
     */
    private boolean m_bForceSimplify;
    private boolean m_bFlipEdges;
    /**
     * prepare resets it to 15, and each forced relaxation round raises it by 2.5 while it is below
     * 180.
     */
    private double m_maxAngle; // maximum difference between old and new element normals
    private boolean m_bBigNeighbourhood; // use the extended edge neighbourhood m_edgesAtVertex2

    // variables for label geometry
    private boolean m_bShowNumTriangles = false;

    // reference variables to the original ElementSet
    private PdVector[] m_vertex;
    /**
     * References taken from the element set in prepare and edited in place: removeEdge rewrites
     * vertex indices, neighbour slots and element sizes here.
     */
    private PiVector[] m_element;
    /**
     * Neighbour table with one slot per element corner; when a triangle collapses, its two
     * surviving neighbours are relinked to point at each other.
     */
    private PiVector[] m_neighbour;
    /**
     * Element normals used for the quadrics and the angle tests; checkNormalAngles(true) replaces
     * entries with the normals of the post-collapse elements.
     */
    private PdVector[] m_elementNormal;
    private int m_numVF;
    private PgVectorField[] m_vectorField;
    private boolean m_hasVertexNormals;
    private boolean m_hasElementNormals;
    private boolean m_hasVertexTextures;
    private PdVector[] m_vertexTexture;
    private boolean m_hasElementTextures;
    /**
     * Per element, one texture point per corner; removeEdge replaces an entry with a shorter array
     * when a polygon loses a corner.
     */
    private PdVector[][] m_elementTexture;
    private boolean m_hasVertexColors;
    private Color[] m_vertexColor;
    private int m_dimOfVertices;
    private int m_dimOfVectors;
    private int m_dimOfElements;
    private boolean m_hasBoundary;
    private int m_numBnd;
    /**
     * Working copies of the boundary vertex index lists; simplify turns the lists that survive
     * back into boundary polygons.
     */
    private PiVector[] m_bndList;

    // some local variables to accelerate calculation
    private int m_edgeNr;
    /**
     * Entries 0 and 1 are the endpoints of the current edge, smaller index first; entry 1 is the
     * vertex that disappears.
     */
    private int[] m_vertexIndex = new int[3]; // third entry: opposite vertex of a collapsing element
    /**
     * Scratch doubles: side lengths in the angle tests, interpolation weights in removeEdge, area
     * and plane offset in computeQuadric. removeEdge uses up its weights before calling
     * computeQuadric or computeMinimum, which overwrite them.
     */
    private double[] dLoc = new double[4];
    /**
     * Loop counters kept as fields and shared across methods; simplify declares local counters
     * with the same names because checkEdge, checkNewElements and checkNormalAngles overwrite
     * these.
     */
    private int ii, jj, kk, ll, mm;
    /**
     * Scratch lengths. Slot 6, together with count[2] and m_index2[8], is used only by
     * replaceBndVertex, so that method can run inside removeEdge and checkEdge without disturbing
     * their slots.
     */
    private int[] size = new int[7];
    private int[] count = new int[3];
    private int[] m_index2 = new int[9];
    /**
     * Set by checkEdge when it has closed a two-segment boundary, so that it compacts all lists
     * with replaceBndVertex before returning.
     */
    private boolean ceRemoveBnd;
    private boolean ceDd;
    private PiVector ceBndInd, ceElement;
    /**
     * Elements whose recomputed normals checkNormalAngles collects, kept parallel to its local
     * normal array.
     */
    private PiVector cnElNr = new PiVector();
    private PiVector cnOldElement;
    /**
     * Normal of the element under test; it keeps its previous value when checkNormalAngles skips
     * recomputing it.
     */
    private PdVector cnNormal = new PdVector(0, 0, 1);
    private PdVector cnNor;
    private PdVector cnVertexA, cnVertexB, cnVertexC, cnEdgeB, cnEdgeC;
    private PiVector cneElement;
    private PiVector reElement, reNeighbour;
    private boolean reDoubleEdge;
    private boolean reEdgeIsSaved;
    /**
     * 3x3 scratch for computeMinimum: cmQ is the summed quadric matrix, cmA its inverse, cmV the
     * summed vector, and cmQx the product of cmQ with a point.
     */
    private PdMatrix cmA = new PdMatrix(3);
    private PdMatrix cmQ = new PdMatrix(3);
    private PdVector cmV = new PdVector(3);
    private PdVector cmQx = new PdVector(3);

    /**
     * Number of elements to be reached by simplification.
     */
    protected PuInteger m_targetNumber;
    /**
     * In this mode m_targetNumber is read as a percentage of the current element count.
     */
    public final static int PERCENT_SLIDER = 0;
    /**
     * In this mode m_targetNumber is read as a number of elements.
     */
    public final static int ABSOLUTE_SLIDER = 1;
    public int m_sliderType = ABSOLUTE_SLIDER;
    /**
     * Last target value in each mode; update keeps the two consistent, so switching modes shows a
     * matching value.
     */
    private int m_percentSliderValue = 80;
    private int m_absoluteSliderValue = 0;

    /**
     * One-vertex point set whose name shows the element count; showNumTriangles creates it when
     * first needed.
     */
    private PgPointSet m_labelGeom = null;

    /**
     * When set, simplify fills m_vertexMap so that each original vertex index maps to the index,
     * in the simplified set, of the vertex it finally merged into.
     */
    public boolean m_bGenerateVertexMap = false;
    public PiVector m_vertexMap = new PiVector();
    /**
     * When set, or when vertices are not 3-dimensional, edges are ranked by length and collapsed
     * to their midpoint instead of being ranked by quadric error.
     */
    public boolean m_bPrioritiseByEdgeLength = false;

    // temporary variables for heap operations
    private int heapJ, heapK, heapN;

    /**
     * Constructs an PwSimplify from element set el.
     */
    public PwSimplify(PgElementSet el) {
        // Stores the set directly; unlike setGeometry, it does not pass the set to the superclass,
        // adjust the normal check or update the slider.
        this();
        m_elementSet = el;
    }

    /**
     * Constructs an PwSimplify.
     */
    public PwSimplify() {
        super(PsConfig.getMessage(48013));
        m_targetNumber = new PuInteger(PsConfig.getMessage(true, 54000,
                "Target #Faces"), this);
        // init runs here only when the runtime class is exactly PwSimplify; for a subclass this
        // constructor leaves it uncalled.
        if (getClass() == PwSimplify.class)
            init();
    }

    /**
     * (Re)Initializes the actual Workshop.
     */
    public void init() {
        // Restores the option defaults; m_bBigNeighbourhood keeps its value, because only
        // setEnabledCheckAngles changes it.
        super.init();
        m_bKeepBoundary = false;
        m_bKeepMarkedVertices = true;
        m_bCheckNormals = true;
        m_bForceSimplify = true;
        m_bCheckAngles = false;
        m_bFlipEdges = false;
        updateSlider();
    }

    /**
     * Set the geometry to work on.
     */
    public void setGeometry(PgElementSet el) {
        super.setGeometry(el);
        m_elementSet = el;
        // Normal checks need 3-dimensional vertices, so they start switched on only for 3D sets.
        m_bCheckNormals = ((PgGeometry) m_elementSet).getDimOfVertices() == 3;
        updateSlider();
    }

    /**
     * update slider
     */
    public void updateSlider() {
        // Without geometry the slider is left as it is. Example: 1000 elements at 80 percent give
        // an absolute value of 1000 * 80 / 100 = 800, with bounds 2 to 1000.
        if (m_elementSet != null) {
            int numElements = m_elementSet.getNumElements();
            m_absoluteSliderValue = numElements * m_percentSliderValue / 100;
            if (m_sliderType == ABSOLUTE_SLIDER) {
                m_targetNumber.setDefBounds(2, numElements, 1,
                        numElements / 10);
                m_targetNumber.setDefValue(m_absoluteSliderValue);
            } else {
                m_targetNumber.setDefBounds(1, 100, 1, 10);
                m_targetNumber.setDefValue(m_percentSliderValue);
            }
            m_targetNumber.init();
        }
    }

    /**
     * setSliderType to either PERCENT_SLIDER or ABSOLUTE_SLIDER
     */
    public void setSliderType(int type) {
        // Switching recomputes nothing; the stored value of the target mode is restored. An
        // unknown type changes nothing, and the absolute mode needs m_elementSet to be set.
        if (m_sliderType == type)
            return;
        if (type == ABSOLUTE_SLIDER) {
            m_sliderType = type;
            int numElements = m_elementSet.getNumElements();
            m_targetNumber
                    .setDefBounds(2, numElements, 1, numElements / 10);
            m_targetNumber.setDefValue(m_absoluteSliderValue);
            m_targetNumber.init();
        }
        if (type == PERCENT_SLIDER) {
            m_sliderType = type;
            m_targetNumber.setDefBounds(1, 100, 1, 10);
            m_targetNumber.setDefValue(m_percentSliderValue);
            m_targetNumber.init();
        }
    }

    /**
     * Resets Surface to original.
     */
    public void reset() {
        super.reset();
        // m_geom and m_geomSave are inherited; the saved copy is restored over the working
        // geometry, and the slider bounds then follow the restored element count.
        if (m_geom == null)
            return;
        m_geom.copy(m_geomSave);
        updateSlider();
    }

    /**
     * Frees surface.
     */
    public void close() {
        m_elementSet = null;
        // Clearing the display first takes the label geometry off the old display.
        setDisplay(null);
        super.close();
    }

    /**
     * Builds all working state for one run, and returns false when there is no set or the set has
     * no elements. It must run before any heap or collapse method; since each call rebuilds
     * everything, options changed between runs take effect at the next one.
     */
    protected boolean prepare() {
        if (m_elementSet == null)
            return false;
        m_numEl = m_elementSet.getNumElements();
        if (m_numEl == 0)
            return false;
        // The collapse code relinks neighbour slots, so a neighbour table must exist.
        if (m_elementSet.getNeighbours() == null) {
            m_elementSet.makeNeighbour();
        }
        // Retrieve references to element set contents
        m_vertex = ((PgPointSet) m_elementSet).getVertices();
        m_element = m_elementSet.getElements();
        m_neighbour = m_elementSet.getNeighbours();
        m_numVF = ((PgPointSet) m_elementSet).getNumVectorFields();
        if (m_numVF > 0) {
            m_vectorField = new PgVectorField[m_numVF];
            for (int i = 0; i < m_numVF; i++)
                m_vectorField[i] = ((PgPointSet) m_elementSet)
                        .getVectorField(i);
        }
        m_hasVertexTextures = ((PgPointSet) m_elementSet)
                .hasVertexTextures();
        if (m_hasVertexTextures)
            m_vertexTexture = m_elementSet.getVertexTextures();
        m_hasElementTextures = m_elementSet.hasElementTextures();
        if (m_hasElementTextures)
            m_elementTexture = m_elementSet.getElementTextures();
        m_hasVertexColors = ((PgPointSet) m_elementSet).hasVertexColors();
        if (m_hasVertexColors)
            m_vertexColor = ((PgPointSet) m_elementSet).getVertexColors();
        m_hasVertexNormals = ((PgPointSet) m_elementSet)
                .hasVertexNormals();
        // Normals are always needed for the quadrics and angle tests. When the set has none, they
        // are generated, the reference is kept, and they are removed from the set again so its
        // normal flag stays as it was.
        m_hasElementNormals = m_elementSet.hasElementNormals();
        if (!m_hasElementNormals)
            m_elementSet.makeElementNormals();
        m_elementNormal = m_elementSet.getElementNormals();
        if (!m_hasElementNormals)
            m_elementSet.removeElementNormals();
        m_dimOfVertices = ((PgGeometry) m_elementSet).getDimOfVertices();
        m_dimOfVectors = ((PgPointSet) m_elementSet).getDimOfVectors();
        m_dimOfElements = m_elementSet.getDimOfElements();
        m_hasBoundary = m_elementSet.hasBoundary();
        m_numBnd = m_elementSet.getNumBoundaries();
        // Boundary lists are copied, so collapses can edit them without touching the set's
        // boundary polygons until the write-back.
        if (m_hasBoundary) {
            m_bndList = new PiVector[m_numBnd];
            PgBndPolygon[] boundaries = m_elementSet.getBoundaries();
            for (int i = 0; i < m_numBnd; i++) {
                m_bndList[i] = PiVector.copyNew(boundaries[i]
                        .getVertexInd());
                // The index vector can be longer than the polygon, so it is cut to the polygon's
                // vertex count.
                m_bndList[i]
                        .setSize(((PgPointSet) boundaries[i]).getNumVertices());
                // tag 2 marks removed boundaries and elements
                if (((PsObject) boundaries[i]).hasTag(2))
                    ((P_Vector) m_bndList[i]).setTag(2);
            }
        }
        int numVertices = ((PgPointSet) m_elementSet).getNumVertices();
        cnNor = new PdVector(m_dimOfVectors);
        cnEdgeB = new PdVector(m_dimOfVertices);
        cnEdgeC = new PdVector(m_dimOfVertices);
        // Reset on every run, so relaxations made by forced simplification do not carry over to
        // the next call.
        m_maxAngle = 15;
        // Create edges
        PgEdgeStar[] stars = m_elementSet.makeEdgeStars();
        m_numEdges = stars.length;
        // Two rows: row 0 holds the smaller endpoint and row 1 the larger; removeEdge keeps this
        // order when it re-points edges.
        m_edgeList = PiVector.realloc(m_edgeList, 2, m_numEdges);
        m_minVector = new PdVector[m_numEdges];
        m_minValue = new PdVector(m_numEdges);
        m_isDenied = new boolean[m_numEdges];
        // Create quadrics
        m_quadMatrix = new PdMatrix[numVertices];
        m_quadVector = new PdVector[numVertices];
        m_quadScalar = new PdVector(numVertices);
        // Create edges at vertices
        m_edgesAtVertex = new PiVector[numVertices];
        // Each vertex list starts with six slots while vector counts the real entries. A full list
        // doubles: the 7th edge at a vertex grows it to 12. The loop after this one trims each
        // list to its count.
        PiVector.realloc(m_edgesAtVertex, numVertices, 6);
        PiVector vector = new PiVector(numVertices);
        vector.setConstant(0);
        // add edge i at both vertices
        for (int i = 0; i < m_numEdges; i++) {
            m_isDenied[i] = false;
            PgEdgeStar star = stars[i];
            // the edge list keeps the smaller vertex index first
            int vertexInd = Math.min(star.getVertexInd(0), star.getVertexInd(1));
            int vertexInd1 = Math.max(star.getVertexInd(0), star.getVertexInd(1));
            m_edgeList[0].m_data[i] = vertexInd;
            m_edgeList[1].m_data[i] = vertexInd1;
            // vertexIndex
            int size = m_edgesAtVertex[vertexInd].getSize();
            if (vector.m_data[vertexInd] == size)
                m_edgesAtVertex[vertexInd].setSize(2 * size);
            m_edgesAtVertex[vertexInd].m_data[((vector.m_data[vertexInd])++)] = i;
            // vertexIndex1
            int size1 = m_edgesAtVertex[vertexInd1].getSize();
            if (vector.m_data[vertexInd1] == size1)
                m_edgesAtVertex[vertexInd1].setSize(2 * size1);
            m_edgesAtVertex[vertexInd1].m_data[((vector.m_data[vertexInd1])++)] = i;
        }
        for (int i = 0; i < numVertices; i++)
            m_edgesAtVertex[i].setSize(vector.m_data[i]);
        // Create elements at vertices
        m_elementsAtVertex = new PiVector[numVertices];
        // Same grow-and-trim scheme for elements; an element is listed once for each of its
        // corners at that vertex.
        PiVector.realloc(m_elementsAtVertex, numVertices, 6);
        vector.setConstant(0);
        for (int i = 0; i < m_numEl; i++) {
            int size = m_element[i].getSize();
            for (int j = 0; j < size; j++) {
                int vertexInd = m_element[i].m_data[j];
                int size1 = m_elementsAtVertex[vertexInd].getSize();
                if (vector.m_data[vertexInd] == size1)
                    m_elementsAtVertex[vertexInd].setSize(2 * size1);
                m_elementsAtVertex[vertexInd].m_data[((vector.m_data[vertexInd])++)] = i;
            }
        }
        for (int i = 0; i < numVertices; i++) {
            m_elementsAtVertex[i].setSize(vector.m_data[i]);
        }
        // Needs m_edgeList and m_elementsAtVertex to be complete at this point.
        if (m_bBigNeighbourhood)
            generateEdgesAtVertex2();
        // Mark boundary and set quadrics
        m_elementSet.markBoundary();
        // Quadrics exist only for 3-dimensional vertices; in other dimensions computeMinimum takes
        // its length branch and never reads them.
        if (m_dimOfVertices == 3) {
            m_quadMatrix = PdMatrix.realloc(null, numVertices, 3, 3);
            PdVector.realloc(m_quadVector, numVertices, 3);
            for (int i = 0; i < numVertices; i++) {
                computeQuadric(i);
            }
        }
        // Each edge gets a target point of vertex dimension, which computeMinimum then fills
        // together with its key.
        PdVector.realloc(m_minVector, m_numEdges, m_dimOfVertices);
        for (int i = 0; i < m_numEdges; i++) {
            computeMinimum(i);
        }
        // Create backbone of heap (balanced binary tree) binary tree
        m_index = new PiVector(m_numEdges + 1);
        m_location = new PiVector(m_numEdges);
        m_maxIndex = m_numEdges - 1;
        m_lastNode = (m_maxIndex - 1) / 2;
        for (int i = 0; i < m_numEdges; i++) {
            m_index.m_data[i] = i;
            m_location.m_data[i] = i;
        }
        // Sentinel after the last live slot; sifting down from m_lastNode back to slot 0 then
        // turns the array into a heap. deleteValue keeps a sentinel in place as the heap shrinks.
        m_index.m_data[m_maxIndex + 1] = -1;
        // Create heap
        for (int i = m_lastNode; i > -1; i--)
            checkRelation(i);
        // The value 2 lies above anything computeMinInOut can produce, since (a + b - c) / c is at
        // most 1, so the threshold only matters once it is lowered.
        m_minInOut = 2;
        if (m_bCheckAngles) {
            computeMinInOut();
        }
        return true;
    }

    /**
     * Sets m_minInOut to the smallest (a + b - c) / c over all triangles, with c the longest side,
     * so new triangles may not be thinner than the thinnest one already present. Example: sides 3,
     * 4 and 5 give (3 + 4 - 5) / 5 = 0.4. Only triangle sets are measured.
     */
    private void computeMinInOut() {
        if (m_dimOfElements != 3)
            return;
        for (int i = 0; i < m_numEl; i++) {
            dLoc[0] = PdVector.dist(m_vertex[m_element[i].m_data[0]],
                    m_vertex[m_element[i].m_data[1]]);
            dLoc[1] = PdVector.dist(m_vertex[m_element[i].m_data[0]],
                    m_vertex[m_element[i].m_data[2]]);
            dLoc[2] = PdVector.dist(m_vertex[m_element[i].m_data[1]],
                    m_vertex[m_element[i].m_data[2]]);
            // A side of length 1e-10 or less sets the threshold to 0, which in effect turns the
            // thin-triangle test off.
            if (dLoc[0] > 0.0000000001 && dLoc[1] > 0.0000000001
                    && dLoc[2] > 0.0000000001) {
                if (dLoc[0] > dLoc[1] && dLoc[0] > dLoc[2])
                    dLoc[3] = (dLoc[1] + dLoc[2] - dLoc[0]) / dLoc[0];
                else if (dLoc[1] > dLoc[2])
                    dLoc[3] = (dLoc[0] + dLoc[2] - dLoc[1]) / dLoc[1];
                else
                    dLoc[3] = (dLoc[0] + dLoc[1] - dLoc[2]) / dLoc[2];
                if (dLoc[3] < m_minInOut)
                    m_minInOut = dLoc[3];
            } else
                m_minInOut = 0;
        }
    }

    /**
     * generates the edges at a vertex-star of the vertices, which are in the
     * neighbourhood of the edges im m_edgesAtVertex array
     */
    private void generateEdgesAtVertex2() {
        int numVertices = ((PgPointSet) m_elementSet).getNumVertices();
        m_edgesAtVertex2 = new PiVector[numVertices];
        PiVector.realloc(m_edgesAtVertex2, numVertices, 6);
        PiVector vector = new PiVector(numVertices);
        vector.setConstant(0);
        int i = -1;
        int sizeOfEdgeList = m_edgeList[0].getSize();
        int[] sorted0 = new int[2];
        for (int edge = 0; edge < sizeOfEdgeList; edge++) {
            for (int k = 0; k < 2; k++)
                sorted0[k] = m_edgeList[k].m_data[edge];
            for (int k = 0; k < 2; k++) {
                int size = m_elementsAtVertex[sorted0[k]].getSize();
                for (int j = 0; j < size; j++) {
                    i = m_element[m_elementsAtVertex[sorted0[k]].m_data[j]]
                            .getSize();
                    // These kk, ll and mm are locals that shadow the shared scratch fields of the
                    // same names.
                    for (int kk = 0; kk < i; kk++) {
                        int ll = m_element[m_elementsAtVertex[sorted0[k]].m_data[j]].m_data[kk];
                        int sizeAtVertex = m_edgesAtVertex2[ll].getSize();
                        boolean mm = false;
                        for (int u = 0; u < vector.m_data[ll]; u++) {
                            if (m_edgesAtVertex2[ll].m_data[u] == edge) {
                                mm = true;
                                break;
                            }
                        }
                        if (mm == false) {
                            if (vector.m_data[ll] == sizeAtVertex) {
                                m_edgesAtVertex2[ll].setSize(2 * sizeAtVertex);
                            }
                            m_edgesAtVertex2[ll].m_data[vector.m_data[ll]++] = edge;
                        }
                    }
                }
            }
        }

        for (int u = 0; u < numVertices; u++)
            m_edgesAtVertex2[u].setSize(vector.m_data[u]);
    }

    /**
     * Do we have to keep the vertices on the boundary? If true, the edges at the
     * boundary are not removed and the number of geometry elements cannot be
     * reduced to desired percentale.
     */
    public boolean isEnabledKeepBoundary() {
        return m_bKeepBoundary;
    }

    /**
     * Should we keep the vertices on the boundary?
     */
    public void setEnabledKeepBoundary(boolean bKeep) {
        m_bKeepBoundary = bKeep;
    }

    /**
     * Do we have to keep the vertices, which are marked? If true, the edges
     * between these vertices are not removed and the number of geometry elements
     * cannot be reduced to desired percentale.
     */
    public boolean isEnabledKeepMarkedVertices() {
        return m_bKeepMarkedVertices;
    }

    /**
     * Should we keep the vertices, which are marked?
     */
    public void setEnabledKeepMarkedVertices(boolean bKeep) {
        m_bKeepMarkedVertices = bKeep;
    }

    /**
     * Do we have to check the normalweights of the triangles?
     */
    public boolean isEnabledCheckNormals() {
        return m_bCheckNormals;
    }

    /**
     * Check normal weights of edge triangles.
     */
    public void setEnabledCheckNormals(boolean bKeep) {
        // Reads the geometry's dimension, so a set must be assigned first; for vertices that are
        // not 3-dimensional the request is refused and the check is switched off.
        if (((PgGeometry) m_elementSet).getDimOfVertices() != 3) {
            PsDebug.warning("normals are disabled if dimOfVertices!=3.");
            m_bCheckNormals = false;
            return;
        }
        m_bCheckNormals = bKeep;
    }

    /**
     * Should we force the simplification to give percent back, if every edge is
     * denied?
     */
    public boolean isEnabledForceSimplify() {
        return m_bForceSimplify;
    }

    /**
     * Should we force the simplification to give percent back, if every edge is
     * denied?
     */
    public void setEnabledForceSimplify(boolean bForce) {
        m_bForceSimplify = bForce;
    }

    /**
     * Check angles of triangles?
     */
    public boolean isEnabledCheckAngles() {
        return m_bCheckAngles;
    }

    /**
     * Check angles of triangles?
     */
    public void setEnabledCheckAngles(boolean bCheck) {
        // Angle checks turn the extended neighbourhood on or off along with them; prepare builds
        // that neighbourhood, so the change applies from the next simplify call.
        m_bCheckAngles = bCheck;
        m_bBigNeighbourhood = bCheck;
    }

    public boolean isEnabledFlipEdges() {
        return m_bFlipEdges;
    }

    /**
     * Check for flipping edges?
     */
    public void setEnabledFlipEdges(boolean bFlip) {
        m_bFlipEdges = bFlip;
    }

    /**
     * Assigns new display to this workshop. The label geometry is moved from the
     * old display to the new one.
     */
    public void setDisplay(PvDisplayIf display) {
        // The label geometry follows the workshop to the new display; with a null display it is
        // only removed.
        if (m_display != null && m_labelGeom != null
                && m_display.containsGeometry(m_labelGeom)) {
            m_display.removeGeometry(m_labelGeom);
        }
        super.setDisplay(display);
        if (display != null && m_labelGeom != null)
            m_display.addGeometry(m_labelGeom);
    }

    /**
     * Creates the label once, placed at the first entry returned by getBounds, and afterwards only
     * toggles its visibility and name display; update sets the text itself.
     */
    public void showNumTriangles(boolean bShow) {
        m_bShowNumTriangles = bShow;
        if (bShow) {
            if (m_labelGeom == null) {
                m_labelGeom = new PgPointSet(3);
                m_labelGeom.showVertices(false);
                m_labelGeom.setNumVertices(1);
                if (m_elementSet != null) {
                    PdVector[] bounds = ((PgPointSet) m_elementSet)
                            .getBounds();
                    if (bounds != null)
                        m_labelGeom.setVertex(0, bounds[0]);
                }
                if (m_display != null)
                    m_display.addGeometry(m_labelGeom);
            }
            ((PgGeometry) m_labelGeom).showName(true);
            ((PgGeometry) m_labelGeom).setVisible(true);
        } else if (m_labelGeom != null) {
            ((PgGeometry) m_labelGeom).setVisible(false);
            ((PgGeometry) m_labelGeom).showName(false);
        }
    }

    public boolean isShowingNumTriangles() {
        return m_bShowNumTriangles;
    }

    // ###############################################################################
    // methods for heap

    private void checkRelation(int x) {
        // Sifts down from slot x: the entry swaps with its smaller child while it is not smaller
        // than that child, and the sift continues in that child if the child can have children.
        // Callers pass only x up to m_lastNode, so the left child is a live slot and the right
        // child is at worst the -1 sentinel. Ties also swap.
        heapJ = 2 * x + 1;
        heapK = 2 * x + 2;
        if (m_index.m_data[heapJ] != -1
                && !(m_minValue.m_data[m_index.m_data[x]] < m_minValue.m_data[m_index.m_data[heapJ]])) {
            // Both children are present and the right one is not larger than the left, so the
            // right child is the smaller and moves up.
            if (m_index.m_data[heapK] != -1
                    && !(m_minValue.m_data[m_index.m_data[heapJ]] < m_minValue.m_data[m_index.m_data[heapK]])) {
                heapN = m_index.m_data[heapK];
                m_index.m_data[heapK] = m_index.m_data[x];
                m_index.m_data[x] = heapN;
                m_location.m_data[m_index.m_data[x]] = x;
                m_location.m_data[m_index.m_data[heapK]] = heapK;
                if (heapK <= m_lastNode)
                    checkRelation(heapK);
            } else {
                // The left child is the smaller one; both m_location entries are updated to keep
                // them in step with m_index.
                heapN = m_index.m_data[heapJ];
                m_index.m_data[heapJ] = m_index.m_data[x];
                m_index.m_data[x] = heapN;
                m_location.m_data[m_index.m_data[x]] = x;
                m_location.m_data[m_index.m_data[heapJ]] = heapJ;
                if (heapJ <= m_lastNode)
                    checkRelation(heapJ);
            }
        } else {
            // The parent is below the left child, so only the right child can still be smaller.
            if (m_index.m_data[heapK] != -1
                    && m_minValue.m_data[m_index.m_data[x]] >= m_minValue.m_data[m_index.m_data[heapK]]) {
                heapN = m_index.m_data[heapK];
                m_index.m_data[heapK] = m_index.m_data[x];
                m_index.m_data[x] = heapN;
                m_location.m_data[m_index.m_data[x]] = x;
                m_location.m_data[m_index.m_data[heapK]] = heapK;
                if (heapK <= m_lastNode)
                    checkRelation(heapK);
            }
        }
    }

    /**
     * Restores heap order after the key of the edge at slot index has changed. If the key is now
     * below its parent's, the entry bubbles up until its parent is smaller or it reaches the root;
     * otherwise, if the slot has children, it sifts down. Each swap updates m_location for both
     * edges.
     */
    private void valueChanged(int index) {
        if (index > 0
                && m_minValue.m_data[m_index.m_data[index]] < m_minValue.m_data[m_index.m_data[(index - 1) / 2]]) {
            while (index > 0
                    && m_minValue.m_data[m_index.m_data[index]] < m_minValue.m_data[m_index.m_data[(index - 1) / 2]]) {
                heapJ = (index - 1) / 2;
                // exchange
                heapN = m_index.m_data[index];
                m_index.m_data[index] = m_index.m_data[heapJ];
                m_index.m_data[heapJ] = heapN;
                m_location.m_data[m_index.m_data[index]] = index;
                m_location.m_data[m_index.m_data[heapJ]] = heapJ;
                index = heapJ;
            }
        } else if (index <= m_lastNode) {
            checkRelation(index);
        }
    }

    /**
     * Removes the entry at slot index: its edge's location becomes -1, the last entry moves into
     * the hole and is re-sifted in either direction, and the vacated last slot becomes the new -1
     * sentinel. Example: deleting slot 2 of a 6-entry heap moves slot 5 into slot 2, so m_maxIndex
     * becomes 4 and m_lastNode 1.
     */
    private void deleteValue(int index) {
        if (index == m_maxIndex) {
            m_location.m_data[m_index.m_data[index]] = -1;
            m_index.m_data[index] = -1;
            m_maxIndex--;
            m_lastNode = (m_maxIndex - 1) / 2;
        } else {
            m_location.m_data[m_index.m_data[index]] = -1;
            m_index.m_data[index] = m_index.m_data[m_maxIndex];
            m_location.m_data[m_index.m_data[index]] = index;
            m_index.m_data[m_maxIndex] = -1;
            m_maxIndex--;
            m_lastNode = (m_maxIndex - 1) / 2;
            valueChanged(index);
        }
    }

    // methods for simplification //
    // ############################
    private void computeQuadric(int i) {
        // Rebuilds the quadric of vertex i from scratch from its elements not tagged 2. Each
        // element adds area * n nᵀ to the matrix, area * d * n to the vector and area * d² to the
        // scalar, with d = n · v_i, so the error at x sums area * (n · x - d)² over those
        // elements.
        if (m_dimOfVertices != 3)
            return;
        m_quadScalar.m_data[i] = 0;
        m_quadVector[i].setConstant(0.0);
        m_quadMatrix[i].setConstant(0.0);
        size[1] = m_elementsAtVertex[i].getSize();
        for (jj = 0; jj < size[1]; jj++) {
            m_index2[0] = m_elementsAtVertex[i].m_data[jj];
            if (!((P_Vector) m_element[m_index2[0]]).hasTag(2)) {
                dLoc[0] = m_elementSet.getAreaOfElement(m_index2[0]);
                dLoc[1] = PdVector.dot(m_elementNormal[m_index2[0]], m_vertex[i]);
                m_quadScalar.m_data[i] += dLoc[0] * dLoc[1] * dLoc[1];
                for (kk = 0; kk < 3; kk++) {
                    m_quadVector[i].m_data[kk] += dLoc[0] * dLoc[1]
                            * m_elementNormal[m_index2[0]].m_data[kk];
                    for (ll = 0; ll < 3; ll++) {
                        m_quadMatrix[i].m_data[kk][ll] += dLoc[0]
                                * m_elementNormal[m_index2[0]].m_data[kk]
                                * m_elementNormal[m_index2[0]].m_data[ll];
                    }
                }
            }
        }
    }

    /**
     * Chooses the collapse point of edgeNr, computes its heap key and clears its denied flag. In
     * 3D quadric mode the endpoint quadrics are summed: a single boundary endpoint pins the point,
     * two boundary endpoints give the midpoint, and otherwise the summed quadric is minimised. In
     * length mode the point is the single boundary endpoint or the midpoint, and the key is the
     * edge length.
     */
    private void computeMinimum(int edgeNr) {
        m_isDenied[edgeNr] = false;
        if (m_dimOfVertices == 3 && !m_bPrioritiseByEdgeLength) {
            cmQ.setConstant(0.0);
            cmA.setConstant(0.0);
            cmV.setConstant(0.0);
            // The summed quadric of both endpoints scores the collapse point against the elements
            // around both ends.
            dLoc[0] = m_quadScalar.m_data[m_edgeList[0].m_data[edgeNr]]
                    + m_quadScalar.m_data[m_edgeList[1].m_data[edgeNr]];
            cmQ.add(m_quadMatrix[m_edgeList[0].m_data[edgeNr]],
                    m_quadMatrix[m_edgeList[1].m_data[edgeNr]]);
            cmV.add(m_quadVector[m_edgeList[0].m_data[edgeNr]],
                    m_quadVector[m_edgeList[1].m_data[edgeNr]]);
            // tag 14 marks boundary vertices
            if (((P_Vector) m_vertex[m_edgeList[0].m_data[edgeNr]]).hasTag(14)) {
                if (!((P_Vector) m_vertex[m_edgeList[1].m_data[edgeNr]])
                        .hasTag(14)) {
                    m_minVector[edgeNr].copy(m_vertex[m_edgeList[0].m_data[edgeNr]]);
                } else {
                    m_minVector[edgeNr].blend(0.5,
                            m_vertex[m_edgeList[0].m_data[edgeNr]], 0.5,
                            m_vertex[m_edgeList[1].m_data[edgeNr]]);
                }
            } else {
                if (((P_Vector) m_vertex[m_edgeList[1].m_data[edgeNr]])
                        .hasTag(14)) {
                    m_minVector[edgeNr].copy(m_vertex[m_edgeList[1].m_data[edgeNr]]);
                } else {
                    // A near-singular matrix, as when all surrounding normals coincide, has no
                    // unique minimiser; the point is then chosen on the segment by comparing the
                    // error at each endpoint.
                    if (Math.abs(cmQ.det()) < 0.0000000001) {
                        cmQx.leftMultMatrix(cmQ,
                                m_vertex[m_edgeList[0].m_data[edgeNr]]);
                        double err0 = Math.abs(dLoc[0] - 2
                                * PdVector.dot(cmV,
                                m_vertex[m_edgeList[0].m_data[edgeNr]])
                                + PdVector.dot(cmQx,
                                m_vertex[m_edgeList[0].m_data[edgeNr]]));
                        cmQx.leftMultMatrix(cmQ,
                                m_vertex[m_edgeList[1].m_data[edgeNr]]);
                        double err1 = Math.abs(dLoc[0] - 2
                                * PdVector.dot(cmV,
                                m_vertex[m_edgeList[1].m_data[edgeNr]])
                                + PdVector.dot(cmQx,
                                m_vertex[m_edgeList[1].m_data[edgeNr]]));
                        // If exactly one endpoint is error-free, it is taken. If both errors are
                        // non-zero, each endpoint is weighted by the other's error: err0 = 1 and
                        // err1 = 3 give 0.75 v0 + 0.25 v1, pulling the point toward the better
                        // end. If both errors are about zero, the midpoint is used.
                        if (err0 > 0.0000000001 && err1 < 0.0000000001) {
                            m_minVector[edgeNr]
                                    .copy(m_vertex[m_edgeList[1].m_data[edgeNr]]);
                        } else if (err0 < 0.0000000001
                                && err1 > 0.0000000001) {
                            m_minVector[edgeNr]
                                    .copy(m_vertex[m_edgeList[0].m_data[edgeNr]]);
                        } else if (err0 > 0.0000000001
                                && err1 > 0.0000000001) {
                            m_minVector[edgeNr].blend(err1
                                    / (err0 + err1), m_vertex[m_edgeList[0].m_data[edgeNr]],
                                    err0 / (err0 + err1), m_vertex[m_edgeList[1].m_data[edgeNr]]);
                        } else {
                            m_minVector[edgeNr].blend(0.5, m_vertex[m_edgeList[0].m_data[edgeNr]], 0.5,
                                    m_vertex[m_edgeList[1].m_data[edgeNr]]);
                        }
                    } else {
                        // Regular case: the minimiser solves cmQ x = cmV, so x = cmQ⁻¹ cmV.
                        cmA.invert(cmQ);
                        m_minVector[edgeNr].leftMultMatrix(cmA, cmV);
                    }
                }
            }
            // The key is the quadric error s - 2 v · x + x · Q x at the chosen point, made
            // non-negative.
            cmQx.leftMultMatrix(cmQ, m_minVector[edgeNr]);
            m_minValue.m_data[edgeNr] = dLoc[0]
                    - 2
                    * PdVector.dot(cmV, m_minVector[edgeNr])
                    + PdVector.dot(cmQx,
                    m_minVector[edgeNr]);
            if (m_minValue.m_data[edgeNr] < 0)
                m_minValue.m_data[edgeNr] *= -1;
            // Error-free edges get -1 / (length + 1e-10), so they come before every positive key
            // and the shortest comes first: length 0.5 gives about -2, length 2 gives -0.5.
            if (m_minValue.m_data[edgeNr] < 0.0000000001)
                m_minValue.m_data[edgeNr] = -1
                        / (PdVector.dist(
                        m_vertex[m_edgeList[0].m_data[edgeNr]],
                        m_vertex[m_edgeList[1].m_data[edgeNr]]) + 0.0000000001);
        } else {
            // Length mode: a single boundary endpoint pins the point, otherwise the midpoint is
            // used; the key is the edge length, so the shortest edges collapse first.
            if (((P_Vector) m_vertex[m_edgeList[0].m_data[edgeNr]]).hasTag(14)
                    && !((P_Vector) m_vertex[m_edgeList[1].m_data[edgeNr]])
                    .hasTag(14)) {
                m_minVector[edgeNr].copy(m_vertex[m_edgeList[0].m_data[edgeNr]]);
            } else {
                if (!((P_Vector) m_vertex[m_edgeList[0].m_data[edgeNr]])
                        .hasTag(14)
                        && ((P_Vector) m_vertex[m_edgeList[1].m_data[edgeNr]])
                        .hasTag(14)) {
                    m_minVector[edgeNr].copy(m_vertex[m_edgeList[1].m_data[edgeNr]]);
                } else {
                    m_minVector[edgeNr].blend(0.5, m_vertex[m_edgeList[0].m_data[edgeNr]], 0.5,
                            m_vertex[m_edgeList[1].m_data[edgeNr]]);
                }
            }
            m_minValue.m_data[edgeNr] = PdVector.dist(
                    m_vertex[m_edgeList[0].m_data[edgeNr]],
                    m_vertex[m_edgeList[1].m_data[edgeNr]]);
        }
    }

    /**
     * Collapses the current edge m_edgeNr, merging vertex m_vertexIndex[1] into m_vertexIndex[0]
     * at m_minVector[m_edgeNr]. It rewrites the elements, neighbours and attributes around the
     * merged vertex, tags triangles that degenerate, merges the edge and element tables, drops the
     * edge and any duplicate from the heap, then refreshes quadrics and the keys of nearby edges.
     * Callers set m_edgeNr and m_vertexIndex and run the checks first.
     */
    private void removeEdge() {
        if (m_bGenerateVertexMap)
            m_vertexMap.m_data[m_vertexIndex[1]] = m_vertexIndex[0];
        // Polygons can lose corners below, so a set with a fixed element size other than 3 is
        // switched to element dimension -1 before any element changes.
        if (m_dimOfElements != -1 && m_dimOfElements != 3) {
            m_elementSet.setDimOfElements(-1);
            m_dimOfElements = -1;
        }
        // Boundary lists must name v0 in place of v1 before v1 disappears.
        if (((P_Vector) m_vertex[m_vertexIndex[1]]).hasTag(14)) {
            replaceBndVertex(m_vertexIndex[1], m_vertexIndex[0]);
        }
        // The collapse point becomes the surviving vertex object, so tagging it 14 keeps that
        // vertex a boundary vertex for later checks.
        if (((P_Vector) m_vertex[m_vertexIndex[1]]).hasTag(14)
                || ((P_Vector) m_vertex[m_vertexIndex[0]]).hasTag(14)) {
            ((P_Vector) m_minVector[m_edgeNr]).setTag(14);
        }
        // Interpolation weights come from the distances to the new point: dLoc[0] = dist(new, v0)
        // / sum and dLoc[1] = 1 - dLoc[0]. v0's attributes get dLoc[1] and v1's get dLoc[0], so
        // the closer endpoint weighs more. Example: distances 1 and 3 give 0.75 for v0 and 0.25
        // for v1.
        if (m_hasElementTextures || m_hasVertexTextures || m_hasVertexColors
                || m_numVF > 0) {
            dLoc[0] = PdVector.dist(m_minVector[m_edgeNr],
                    m_vertex[m_vertexIndex[0]]);
            dLoc[1] = PdVector.dist(m_minVector[m_edgeNr],
                    m_vertex[m_vertexIndex[1]]);
            if (dLoc[0] + dLoc[1] > 0.0000000001) {
                dLoc[0] = dLoc[0] / (dLoc[0] + dLoc[1]);
                dLoc[1] = 1 - dLoc[0];
            } else {
                dLoc[0] = 0.5;
                dLoc[1] = 0.5;
            }
        }

        // Each live element at v1 gets v0 in place of v1; what follows depends on whether v0 sits
        // directly next to that corner.
        size[0] = m_elementsAtVertex[m_vertexIndex[1]].getSize();
        for (ii = 0; ii < size[0]; ii++) {
            m_index2[1] = m_elementsAtVertex[m_vertexIndex[1]].m_data[ii];
            if (!((P_Vector) m_element[m_index2[1]]).hasTag(2)) {
                reElement = m_element[m_index2[1]];
                size[1] = reElement.getSize();
                for (jj = 0; jj < size[1]; jj++) {
                    if (reElement.m_data[jj] == m_vertexIndex[1]) {
                        reElement.m_data[jj] = m_vertexIndex[0];
                        // v0 is not a direct neighbour of this corner, so the element keeps its
                        // size and is appended to v0's element list.
                        if (reElement.m_data[(jj + 1) % size[1]] != m_vertexIndex[0]
                                && reElement.m_data[(jj - 1 + size[1]) % size[1]] != m_vertexIndex[0]) {
                            // update the connection from vertex 0 to elements
                            size[2] = m_elementsAtVertex[m_vertexIndex[0]].getSize();
                            m_elementsAtVertex[m_vertexIndex[0]].setSize(size[2] + 1);
                            m_elementsAtVertex[m_vertexIndex[0]].m_data[(size[2])] = m_index2[1];
                        } else if (size[1] < 4) {
                            if (reElement.m_data[(jj + 1) % size[1]] == m_vertexIndex[0]) {
                                m_index2[2] = m_neighbour[m_index2[1]].m_data[jj];
                                m_index2[3] = m_neighbour[m_index2[1]]
                                        .m_data[(jj + 1) % size[1]];
                                m_vertexIndex[2] = reElement.m_data[(jj + 2) % size[1]];
                            } else {
                                m_index2[2] = m_neighbour[m_index2[1]]
                                        .m_data[(jj - 1 + size[1]) % size[1]];
                                m_index2[3] = m_neighbour[m_index2[1]].m_data[jj];
                                m_vertexIndex[2] = reElement.m_data[(jj + 1) % size[1]];
                            }
                            // The two outer neighbours are linked to each other in place of the
                            // vanishing triangle; -1 means there is no neighbour on that side.
                            if (m_index2[2] != -1) {
                                reNeighbour = m_neighbour[m_index2[2]];
                                size[2] = reNeighbour.getSize();
                                for (kk = 0; kk < size[2]; kk++)
                                    if (reNeighbour.m_data[kk] == m_index2[1])
                                        reNeighbour.m_data[kk] = m_index2[3];
                            }
                            if (m_index2[3] != -1) {
                                reNeighbour = m_neighbour[m_index2[3]];
                                size[2] = reNeighbour.getSize();
                                for (kk = 0; kk < size[2]; kk++)
                                    if (reNeighbour.m_data[kk] == m_index2[1])
                                        reNeighbour.m_data[kk] = m_index2[2];
                            }
                            // the opposite vertex would become isolated
                            if (m_index2[2] == -1 && m_index2[3] == -1) {
                                replaceBndVertex(m_vertexIndex[2], m_vertexIndex[0]);
                            }
                            ((P_Vector) m_element[m_index2[1]])
                                    .setTag(2);
                            // The triangle is only tagged and stays in m_element until simplify
                            // purges tagged elements, so every loop over elements must skip tag 2.
                            m_numEl--;
                            // Removes the triangle from the third corner's element list by
                            // shifting the tail one place to the left.
                            size[2] = m_elementsAtVertex[m_vertexIndex[2]].getSize();
                            for (kk = 0; kk < size[2]; kk++) {
                                if (m_elementsAtVertex[m_vertexIndex[2]].m_data[kk] == m_index2[1]) {
                                    m_index2[4] = kk;
                                }
                            }
                            for (kk = m_index2[4]; kk < size[2] - 1; kk++)
                                m_elementsAtVertex[m_vertexIndex[2]].m_data[kk] = m_elementsAtVertex[m_vertexIndex[2]].m_data[kk + 1];
                            m_elementsAtVertex[m_vertexIndex[2]].setSize(size[2] - 1);
                        } else {
                            // A polygon with four or more corners now has v0 twice in a row, so
                            // one corner and one neighbour slot are removed. m_index2[4] is the
                            // neighbour slot dropped: one before jj when the duplicate follows jj,
                            // two before when it precedes.
                            if (reElement.m_data[(jj + 1) % size[1]] == m_vertexIndex[0]) {
                                m_index2[4] = (jj - 1 + size[1]) % size[1];
                            } else {
                                m_index2[4] = (jj - 2 + size[1]) % size[1];
                            }
                            reNeighbour = m_neighbour[m_index2[1]];
                            size[2] = reNeighbour.getSize();
                            for (kk = m_index2[4]; kk < size[2] - 1; kk++)
                                reNeighbour.m_data[kk] = reNeighbour.m_data[kk + 1];
                            // The neighbour entries are rotated left by one position when the
                            // merged corner is at the start of the array, that is jj 0, or jj 1
                            // with the dropped slot at the end.
                            if (jj == 0 || (jj == 1 && m_index2[4] == size[1] - 1)) {
                                mm = reNeighbour.m_data[0];
                                for (kk = 0; kk < size[2] - 1; kk++)
                                    reNeighbour.m_data[kk] = reNeighbour.m_data[kk + 1];
                                reNeighbour.m_data[size[2] - 2] = mm;
                            }
                            // Corner jj is deleted by shifting the later corners down; the
                            // remaining copy of v0 keeps the merged position.
                            size[2] = reElement.getSize();
                            for (kk = jj; kk < size[2] - 1; kk++)
                                reElement.m_data[kk] = reElement.m_data[kk + 1];
                            // The texture points get one entry fewer, and the two corners merged
                            // into one receive a blend of their old points using the weights from
                            // above.
                            if (m_hasElementTextures) {
                                PdVector[] tex1 = m_elementTexture[m_index2[1]];
                                PdVector[] tex2 = new PdVector[size[1] - 1];
                                if (reElement.m_data[(jj + 1) % size[1]] == m_vertexIndex[0]) {
                                    for (kk = 0; kk < jj; kk++) {
                                        tex2[kk] = tex1[kk];
                                    }
                                    for (kk = jj + 1; kk < size[1] - 1; kk++) {
                                        tex2[kk] = tex1[kk + 1];
                                    }
                                    tex2[jj % (size[1] - 1)] = PdVector
                                            .blendNew(dLoc[0], tex1[jj],
                                                    dLoc[1], tex1[(jj + 1)
                                                    % size[1]]);
                                } else {
                                    for (kk = 0; kk < jj - 1; kk++) {
                                        tex2[kk] = tex1[kk];
                                    }
                                    for (kk = jj; kk < size[1] - 1; kk++) {
                                        tex2[kk] = tex1[kk + 1];
                                    }
                                    tex2[(jj - 2 + size[1]) % (size[1] - 1)] = PdVector
                                            .blendNew(dLoc[0], tex1[jj],
                                                    dLoc[1], tex1[(jj - 1 + size[1])
                                                    % size[1]]);
                                }
                                m_elementTexture[m_index2[1]] = tex2;
                            }
                            // Element and neighbour arrays shrink together, keeping one neighbour
                            // slot per corner.
                            size[1]--;
                            reElement.setSize(size[1]);
                            reNeighbour.setSize(size[1]);
                        }
                    }
                }
            }
        }
        // Vertex attributes are blended into v0 with the weights computed above, before the shared
        // dLoc slots are reused by the quadric and minimum updates further down.
        if (m_hasVertexTextures)
            m_vertexTexture[m_vertexIndex[0]].blend(dLoc[1],
                    m_vertexTexture[m_vertexIndex[0]], dLoc[0],
                    m_vertexTexture[m_vertexIndex[1]]);
        if (m_hasVertexColors) {
            m_vertexColor[m_vertexIndex[0]] = PdColor.blend(dLoc[1],
                    m_vertexColor[m_vertexIndex[0]], dLoc[0],
                    m_vertexColor[m_vertexIndex[1]]);
        }
        // Only vector fields based on vertices, where getBasedOn() is 0, are blended here.
        for (ii = 0; ii < m_numVF; ii++) {
            // vector fields based on vertices
            if (m_vectorField[ii].getBasedOn() == 0) {
                m_vectorField[ii].getVector(m_vertexIndex[0]).blend(
                        dLoc[1],
                        m_vectorField[ii].getVector(m_vertexIndex[0]),
                        dLoc[0],
                        m_vectorField[ii].getVector(m_vertexIndex[1]));
            }
        }
        // The surviving vertex now shares the PdVector object of m_minVector[m_edgeNr]; this edge
        // leaves the heap just below, and computeMinimum is only called on edges still in the
        // heap, so it never writes into this object again.
        m_vertex[m_vertexIndex[0]] = m_minVector[m_edgeNr];
        count[1] = 0;
        size[0] = m_elementsAtVertex[m_vertexIndex[0]].getSize();
        // Compacts v0's element list, dropping the triangles tagged in this collapse; v1 is left
        // with no elements.
        for (ii = 0; ii < size[0]; ii++) {
            if (!((P_Vector) m_element[m_elementsAtVertex[m_vertexIndex[0]].m_data[ii]])
                    .hasTag(2)) {
                m_elementsAtVertex[m_vertexIndex[0]].m_data[count[1]++] = m_elementsAtVertex[m_vertexIndex[0]].m_data[ii];
            }
        }
        m_elementsAtVertex[m_vertexIndex[0]].setSize(count[1]);
        m_elementsAtVertex[m_vertexIndex[1]].setSize(0);
        // Edge merge: v0's list gets room for both lists minus the shared edge, then is rebuilt in
        // place with count[1] as the write position.
        count[1] = 0;
        size[0] = m_edgesAtVertex[m_vertexIndex[0]].getSize();
        size[1] = m_edgesAtVertex[m_vertexIndex[1]].getSize();
        m_edgesAtVertex[m_vertexIndex[0]].setSize(size[0] + size[1] - 1);
        for (ii = 0; ii < size[0]; ii++) {
            m_index2[7] = m_edgesAtVertex[m_vertexIndex[0]].m_data[ii];
            // Since v0 < v1, the collapsed edge is the one at v0 whose second endpoint is v1; it
            // leaves the heap and the list.
            if (m_edgeList[1].m_data[m_index2[7]] == m_vertexIndex[1]) {
                if (m_location.m_data[m_index2[7]] != -1) {
                    deleteValue(m_location.m_data[m_index2[7]]);
                }
            } else {
                m_edgesAtVertex[m_vertexIndex[0]].m_data[(count[1]++)] = m_index2[7];
            }
        }
        for (ii = 0; ii < size[1]; ii++) {
            m_index2[7] = m_edgesAtVertex[m_vertexIndex[1]].m_data[ii];
            // Edges at v1 other than the collapsed one are re-pointed to v0, keeping the smaller
            // index first. Example: edge (4, v1) with v0 = 2 becomes (2, 4); with v0 = 6 it
            // becomes (4, 6).
            if (m_edgeList[0].m_data[m_index2[7]] != m_vertexIndex[0]) {
                if (m_edgeList[0].m_data[m_index2[7]] == m_vertexIndex[1]) {
                    m_edgeList[0].m_data[m_index2[7]] = m_vertexIndex[0];
                } else if (m_vertexIndex[0] > m_edgeList[0].m_data[m_index2[7]]) {
                    m_edgeList[1].m_data[m_index2[7]] = m_vertexIndex[0];
                } else {
                    m_edgeList[1].m_data[m_index2[7]] = m_edgeList[0].m_data[m_index2[7]];
                    m_edgeList[0].m_data[m_index2[7]] = m_vertexIndex[0];
                }
                // If the re-pointed edge equals one already kept at v0, as the two side edges of a
                // collapsed triangle do, it leaves the heap and the far endpoint's list, so only
                // the kept copy remains.
                reDoubleEdge = false;
                for (jj = 0; jj < count[1]; jj++)
                    if (m_edgeList[0].m_data[m_index2[7]] == m_edgeList[0].m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[jj]]
                            && m_edgeList[1].m_data[m_index2[7]] == m_edgeList[1].m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[jj]]) {
                        reDoubleEdge = true;
                    }
                if (!reDoubleEdge) {
                    m_edgesAtVertex[m_vertexIndex[0]].m_data[(count[1]++)] = m_index2[7];
                } else {
                    deleteValue(m_location.m_data[m_index2[7]]);
                    if (m_edgeList[0].m_data[m_index2[7]] == m_vertexIndex[0]) {
                        count[0] = 0;
                        size[2] = m_edgesAtVertex[m_edgeList[1].m_data[m_index2[7]]].getSize();
                        for (kk = 0; kk < size[2]; kk++)
                            if (m_edgesAtVertex[m_edgeList[1].m_data[m_index2[7]]].m_data[kk] != m_index2[7]) {
                                m_edgesAtVertex[m_edgeList[1].m_data[m_index2[7]]].m_data[(count[0]++)] = m_edgesAtVertex[m_edgeList[1]
                                        .m_data[m_index2[7]]].m_data[kk];
                            }
                        m_edgesAtVertex[m_edgeList[1].m_data[m_index2[7]]]
                                .setSize(size[2] - 1);
                    } else {
                        count[0] = 0;
                        size[2] = m_edgesAtVertex[m_edgeList[0].m_data[m_index2[7]]].getSize();
                        for (kk = 0; kk < size[2]; kk++)
                            if (m_edgesAtVertex[m_edgeList[0].m_data[m_index2[7]]].m_data[kk] != m_index2[7]) {
                                m_edgesAtVertex[m_edgeList[0].m_data[m_index2[7]]].m_data[(count[0]++)] = m_edgesAtVertex[m_edgeList[0]
                                        .m_data[m_index2[7]]].m_data[kk];
                            }
                        m_edgesAtVertex[m_edgeList[0].m_data[m_index2[7]]]
                                .setSize(size[2] - 1);
                    }
                }
            }
        }
        m_edgesAtVertex[m_vertexIndex[0]].setSize(count[1]);
        m_edgesAtVertex[m_vertexIndex[1]].setSize(0);
        // Without normal or angle checks, the two quadrics are simply summed. Otherwise v0 and
        // every vertex joined to it by an edge are rebuilt from their current elements, which also
        // picks up any normals stored by checkNormalAngles.
        if (!m_bCheckNormals && !m_bCheckAngles) {
            if (m_dimOfVertices == 3) {
                m_quadMatrix[m_vertexIndex[0]]
                        .add(m_quadMatrix[m_vertexIndex[1]]);
                m_quadVector[m_vertexIndex[0]]
                        .add(m_quadVector[m_vertexIndex[1]]);
                m_quadScalar.m_data[m_vertexIndex[0]] += m_quadScalar.m_data[m_vertexIndex[1]];
            }
        } else {
            computeQuadric(m_vertexIndex[0]);
            size[0] = m_edgesAtVertex[m_vertexIndex[0]].getSize();
            for (ii = 0; ii < size[0]; ii++) {
                if (m_edgeList[0].m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[ii]] == m_vertexIndex[0]) {
                    computeQuadric(m_edgeList[1].m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[ii]]);
                } else {
                    computeQuadric(m_edgeList[0].m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[ii]]);
                }
            }
        }
        // Basic neighbourhood: only the edges at v0 get a new point and key, and each is re-sifted
        // from its heap slot.
        if (!m_bBigNeighbourhood) {
            size[0] = m_edgesAtVertex[m_vertexIndex[0]].getSize();
            for (ii = 0; ii < size[0]; ii++) {
                if (m_location.m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[ii]] != -1) {
                    computeMinimum(m_edgesAtVertex[m_vertexIndex[0]].m_data[ii]);
                    valueChanged(m_location.m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[ii]]);
                }
            }
        } else {
            // Extended neighbourhood: v0's list becomes the union of both lists, minus the
            // collapsed edge in either orientation and minus edges no longer in the heap; entries
            // from v1 are checked against those already kept.
            size[0] = m_edgesAtVertex2[m_vertexIndex[0]].getSize();
            size[1] = m_edgesAtVertex2[m_vertexIndex[1]].getSize();
            m_edgesAtVertex2[m_vertexIndex[0]].setSize(size[0] + size[1]);
            count[1] = 0;
            for (ii = 0; ii < size[0]; ii++) {
                m_index2[5] = m_edgesAtVertex2[m_vertexIndex[0]].m_data[ii];
                if ((m_edgeList[0].m_data[m_index2[5]] != m_vertexIndex[1] || m_edgeList[1].m_data[m_index2[5]] != m_vertexIndex[0])
                        && (m_edgeList[0].m_data[m_index2[5]] != m_vertexIndex[0] || m_edgeList[1].m_data[m_index2[5]] != m_vertexIndex[1])
                        && m_location.m_data[m_index2[5]] != -1) {
                    m_edgesAtVertex2[m_vertexIndex[0]].m_data[count[1]++] = m_index2[5];
                }
            }
            for (ii = 0; ii < size[1]; ii++) {
                m_index2[5] = m_edgesAtVertex2[m_vertexIndex[1]].m_data[ii];
                if ((m_edgeList[0].m_data[m_index2[5]] != m_vertexIndex[0] || m_edgeList[1].m_data[m_index2[5]] != m_vertexIndex[1])
                        && (m_edgeList[0].m_data[m_index2[5]] != m_vertexIndex[1] || m_edgeList[1].m_data[m_index2[5]] != m_vertexIndex[0])) {
                    reEdgeIsSaved = false;
                    for (kk = 0; kk < count[1]; kk++) {
                        if (m_edgesAtVertex2[m_vertexIndex[0]].m_data[kk] == m_index2[5]) {
                            reEdgeIsSaved = true;
                            break;
                        }
                    }
                    if (reEdgeIsSaved == false && m_location.m_data[m_index2[5]] != -1)
                        m_edgesAtVertex2[m_vertexIndex[0]].m_data[(count[1]++)] = m_index2[5];
                }
            }
            m_edgesAtVertex2[m_vertexIndex[0]].setSize(count[1]);
            m_edgesAtVertex2[m_vertexIndex[1]].setSize(0);
            // Every edge in the merged list gets a new point and key.
            size[2] = m_edgesAtVertex2[m_vertexIndex[0]].getSize();
            for (ii = 0; ii < size[2]; ii++) {
                m_index2[5] = m_edgesAtVertex2[m_vertexIndex[0]].m_data[ii];
                if (m_location.m_data[m_index2[5]] != -1) {
                    computeMinimum(m_index2[5]);
                    valueChanged(m_location.m_data[m_index2[5]]);
                }
            }
            // Then each vertex of each live element at either end of such an edge has its extended
            // list compacted to edges still in the heap, and gets the edge appended if it is
            // missing, so those lists stay current for later collapses.
            size[2] = m_edgesAtVertex2[m_vertexIndex[0]].getSize();
            for (ii = 0; ii < size[2]; ii++) {
                m_index2[5] = m_edgesAtVertex2[m_vertexIndex[0]].m_data[ii];
                if (m_location.m_data[m_index2[5]] != -1) {
                    for (mm = 0; mm < 2; mm++) {
                        size[3] = m_elementsAtVertex[m_edgeList[mm].m_data[m_index2[5]]].getSize();
                        for (jj = 0; jj < size[3]; jj++) {
                            m_index2[1] = m_elementsAtVertex[m_edgeList[mm].m_data[m_index2[5]]].m_data[jj];
                            reElement = m_element[m_index2[1]];
                            if (!((P_Vector) m_element[m_index2[1]])
                                    .hasTag(2)) {
                                size[4] = reElement.getSize();
                                for (kk = 0; kk < size[4]; kk++) {
                                    count[0] = 0;
                                    reEdgeIsSaved = false;
                                    size[5] = m_edgesAtVertex2[reElement.m_data[kk]].getSize();
                                    for (ll = 0; ll < size[5]; ll++) {
                                        m_index2[6] = m_edgesAtVertex2[reElement.m_data[kk]].m_data[ll];
                                        if (m_location.m_data[m_index2[6]] != -1) {
                                            m_edgesAtVertex2[reElement.m_data[kk]].m_data[(count[0]++)] = m_index2[6];
                                            if (m_index2[5] == m_index2[6])
                                                reEdgeIsSaved = true;
                                        }
                                    }
                                    if (reEdgeIsSaved == false) {
                                        m_edgesAtVertex2[reElement.m_data[kk]].setSize(count[0] + 1);
                                        m_edgesAtVertex2[reElement.m_data[kk]].m_data[count[0]] = m_index2[5];
                                    } else {
                                        m_edgesAtVertex2[reElement.m_data[kk]].setSize(count[0]);
                                    }
                                }
                                // end of element-loop
                            }
                        }
                        // end of elementsAtVertex-loop
                    }
                    // end of edge-loop (two vertices)
                }
            }
        }
    }

    /**
     * With angle checks on for a triangle set, returns false if a triangle around the edge that
     * survives the collapse, meaning one not containing the other endpoint, would have (a + b - c)
     * / c below m_minInOut once its corner moves to the collapse point; c is the longest side.
     * Returns true in every other case. Example: new sides 1, 1 and 1.9 give 0.1 / 1.9, about
     * 0.05.
     */
    private boolean checkNewElements() {
        if (m_bCheckAngles && m_dimOfElements == 3) {
            for (ii = 0; ii < 2; ii++) {
                size[0] = m_elementsAtVertex[m_vertexIndex[ii]].getSize();
                for (jj = 0; jj < size[0]; jj++) {
                    cneElement = m_element[m_elementsAtVertex[m_vertexIndex[ii]].m_data[jj]];
                    if (!((P_Vector) m_element[m_elementsAtVertex[m_vertexIndex[ii]].m_data[jj]])
                            .hasTag(2)
                            && cneElement.m_data[0] != m_vertexIndex[(ii + 1) % 2]
                            && cneElement.m_data[1] != m_vertexIndex[(ii + 1) % 2]
                            && cneElement.m_data[2] != m_vertexIndex[(ii + 1) % 2]) {
                        // Side lengths with the moving corner replaced by the collapse point;
                        // which pairs are measured depends on the corner's position, but the ratio
                        // only needs the three lengths.
                        if (cneElement.m_data[0] == m_vertexIndex[ii]) {
                            dLoc[0] = PdVector.dist(m_minVector[m_edgeNr],
                                    m_vertex[cneElement.m_data[1]]);
                            dLoc[1] = PdVector.dist(m_minVector[m_edgeNr],
                                    m_vertex[cneElement.m_data[2]]);
                            dLoc[2] = PdVector.dist(m_vertex[cneElement.m_data[1]],
                                    m_vertex[cneElement.m_data[2]]);
                        } else if (cneElement.m_data[1] == m_vertexIndex[ii]) {
                            dLoc[0] = PdVector.dist(m_vertex[cneElement.m_data[0]],
                                    m_minVector[m_edgeNr]);
                            dLoc[1] = PdVector.dist(m_vertex[cneElement.m_data[0]],
                                    m_vertex[cneElement.m_data[2]]);
                            dLoc[2] = PdVector.dist(m_minVector[m_edgeNr],
                                    m_vertex[cneElement.m_data[2]]);
                        } else {
                            dLoc[0] = PdVector.dist(m_vertex[cneElement.m_data[0]],
                                    m_vertex[cneElement.m_data[1]]);
                            dLoc[1] = PdVector.dist(m_vertex[cneElement.m_data[0]],
                                    m_minVector[m_edgeNr]);
                            dLoc[2] = PdVector.dist(m_vertex[cneElement.m_data[1]],
                                    m_minVector[m_edgeNr]);
                        }
                        if (dLoc[0] > dLoc[1] && dLoc[0] > dLoc[2]) {
                            if ((dLoc[1] + dLoc[2] - dLoc[0]) / dLoc[0] < m_minInOut)
                                return false;
                        } else if (dLoc[1] > dLoc[2]) {
                            if ((dLoc[0] + dLoc[2] - dLoc[1]) / dLoc[1] < m_minInOut)
                                return false;
                        } else {
                            if ((dLoc[0] + dLoc[1] - dLoc[2]) / dLoc[2] < m_minInOut)
                                return false;
                        }
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Returns false if moving the edge's endpoints to the collapse point would turn some surviving
     * element's normal by more than m_maxAngle from its stored normal. Each element at either
     * endpoint is rebuilt with the visited endpoint at the new point and the other endpoint
     * dropped; elements left with two points or fewer are skipped. New normals are written into
     * m_elementNormal only when computeNormals is set and every element passed, so a refused edge
     * leaves the normals untouched.
     */
    private boolean checkNormalAngles(boolean computeNormals) {
        if (!m_bCheckNormals)
            return true;
        // watch whether all triangles have normaldeviations lower maxAngle
        for (ii = 0; ii < 2; ii++)
            size[ii] = m_elementsAtVertex[m_vertexIndex[ii]].getSize();
        cnElNr.setSize(size[0] + size[1]);
        PdVector[] tempNormals = new PdVector[size[0] + size[1]];
        PdVector.realloc(tempNormals, size[0] + size[1], 3);

        // count[1] counts the elements recorded for the write-back; skipped elements are not
        // recorded.
        count[1] = 0;
        for (kk = 0; kk < 2; kk++) {
            for (ii = 0; ii < size[kk]; ii++) {
                cnOldElement = m_element[m_elementsAtVertex[m_vertexIndex[kk]].m_data[ii]];
                if (!((P_Vector) m_element[m_elementsAtVertex[m_vertexIndex[kk]].m_data[ii]])
                        .hasTag(2)) {
                    size[2] = cnOldElement.getSize();
                    PdVector[] points = new PdVector[size[2]];
                    count[0] = 0;
                    for (jj = 0; jj < size[2]; jj++) {
                        if (cnOldElement.m_data[jj] == m_vertexIndex[kk]) {
                            points[(count[0]++)] = m_minVector[m_edgeNr];
                        } else if (cnOldElement.m_data[jj] == m_vertexIndex[(kk + 1) % 2]) {
                            // do nothing
                        } else {
                            points[(count[0]++)] = m_vertex[cnOldElement.m_data[jj]];
                        }
                    }
                    if (count[0] > 2) {
                        // The normal is the normalised sum of the unit cross products at each
                        // corner, skipping corners where the cross product cannot be normalised.
                        // For 1- or 2-dimensional vertices with 3-dimensional vectors, cnNormal is
                        // left as it was.
                        if (!(m_dimOfVertices == 1 || m_dimOfVertices == 2)
                                || m_dimOfVectors != 3) {
                            cnNormal.setConstant(0.0);
                            for (jj = 0; jj < count[0]; jj++) {
                                cnVertexA = points[jj];
                                cnVertexB = points[((jj + 1) % count[0])];
                                cnVertexC = points[((jj + 2) % count[0])];
                                cnEdgeB.sub(cnVertexA, cnVertexB);
                                cnEdgeC.sub(cnVertexC, cnVertexB);
                                cnNor.cross(cnEdgeC, cnEdgeB);
                                if (cnNor.normalize()) {
                                    cnNormal.add(cnNor);
                                }
                            }
                            cnNormal.normalize();
                        }
                        // The angle is compared in the units of m_maxAngle, which starts at 15 and
                        // is raised only while below 180.
                        if (PdVector
                                .angle(
                                cnNormal,
                                m_elementNormal[m_elementsAtVertex[m_vertexIndex[kk]].m_data[ii]])
                                > m_maxAngle)
                            return false;
                        cnElNr.m_data[count[1]] = m_elementsAtVertex[m_vertexIndex[kk]].m_data[ii];
                        // Each normal is copied out because cnNormal is reused for the next
                        // element.
                        tempNormals[count[1]++].copy(cnNormal);
                    }
                }
            }
        }
        if (computeNormals) {
            for (ii = 0; ii < count[1]; ii++) {
                m_elementNormal[cnElNr.m_data[ii]] = tempNormals[ii];
            }
        }
        return true;
    }

    /**
     * Returns true when the current edge must not be collapsed: its endpoints share more than two
     * neighbour vertices, two boundary endpoints share more than one element, a kept boundary
     * vertex or marked vertex is touched, or the edge ends a boundary list that is not a closed
     * two-vertex loop. As a side effect, it can close such a two-vertex loop by linking the two
     * elements across it and dropping the list.
     */
    private boolean checkEdge() {
        count[0] = 0;
        size[0] = m_edgesAtVertex[m_vertexIndex[0]].getSize();
        size[1] = m_edgesAtVertex[m_vertexIndex[1]].getSize();
        // Counts vertices joined by an edge to both v0 and v1 by comparing, for each pair of
        // edges, the endpoint other than v0 or v1 respectively. An interior edge between two
        // triangles has its two opposite corners here, giving count 2; a third common neighbour
        // refuses the collapse.
        for (ii = 0; ii < size[0]; ii++) {
            m_index2[0] = m_edgesAtVertex[m_vertexIndex[0]].m_data[ii];
            for (jj = 0; jj < size[1]; jj++) {
                m_index2[1] = m_edgesAtVertex[m_vertexIndex[1]].m_data[jj];
                if (m_edgeList[0].m_data[m_index2[0]] == m_vertexIndex[0]) {
                    if (m_edgeList[0].m_data[m_index2[1]] == m_vertexIndex[1]) {
                        if (m_edgeList[1].m_data[m_index2[0]] == m_edgeList[1]
                                .m_data[m_index2[1]])
                            count[0]++;
                    } else if (m_edgeList[1].m_data[m_index2[0]] == m_edgeList[0]
                            .m_data[m_index2[1]]) {
                        count[0]++;
                    }
                } else if (m_edgeList[0].m_data[m_index2[1]] == m_vertexIndex[1]) {
                    if (m_edgeList[0].m_data[m_index2[0]] == m_edgeList[1]
                            .m_data[m_index2[1]])
                        count[0]++;
                } else if (m_edgeList[0].m_data[m_index2[0]] == m_edgeList[0]
                        .m_data[m_index2[1]]) {
                    count[0]++;
                }
            }
        }
        if (count[0] > 2) {
            return true;
        }
        // When both endpoints lie on the boundary, sharing more than one element refuses the
        // collapse.
        if (((P_Vector) m_vertex[m_vertexIndex[0]]).hasTag(14)
                && ((P_Vector) m_vertex[m_vertexIndex[1]]).hasTag(14)) {
            count[0] = 0;
            size[2] = m_elementsAtVertex[m_vertexIndex[0]].getSize();
            size[3] = m_elementsAtVertex[m_vertexIndex[1]].getSize();
            for (ii = 0; ii < size[2]; ii++) {
                for (jj = 0; jj < size[3]; jj++) {
                    if (m_elementsAtVertex[m_vertexIndex[0]].m_data[ii] == m_elementsAtVertex[m_vertexIndex[1]].m_data[jj]) {
                        count[0]++;
                    }
                }
            }
            if (count[0] > 1) {
                return true;
            }
        }
        if (m_bKeepBoundary && (((P_Vector) m_vertex[m_vertexIndex[0]]).hasTag(14)
                        || ((P_Vector) m_vertex[m_vertexIndex[1]]).hasTag(14))) {
            return true;
        }
        if (m_bKeepMarkedVertices && (((P_Vector) m_vertex[m_vertexIndex[0]]).hasTag(1)
                        || ((P_Vector) m_vertex[m_vertexIndex[1]]).hasTag(1))) {
            return true;
        }
        // Looks for a live boundary list whose first or last segment is this edge.
        ceRemoveBnd = false;
        if (((P_Vector) m_vertex[m_vertexIndex[0]]).hasTag(14)
                && ((P_Vector) m_vertex[m_vertexIndex[1]]).hasTag(14)
                && m_hasBoundary) {
            for (ii = 0; ii < m_numBnd; ii++) {
                ceBndInd = m_bndList[ii];
                if (!((P_Vector) ceBndInd).hasTag(2)) {
                    size[4] = m_bndList[ii].getSize();
                    ceDd = false;
                    // Only the first and last segments of each list are compared.
                    if (size[4] > 1) {
                        if ((ceBndInd.m_data[0] == m_vertexIndex[0] && ceBndInd.m_data[1] == m_vertexIndex[1])
                                || (ceBndInd.m_data[0] == m_vertexIndex[1] && ceBndInd.m_data[1] == m_vertexIndex[0])
                                || (ceBndInd.m_data[size[4] - 2] == m_vertexIndex[0] && ceBndInd.m_data[size[4] - 1] == m_vertexIndex[1])
                                || (ceBndInd.m_data[size[4] - 2] == m_vertexIndex[1] && ceBndInd.m_data[size[4] - 1] == m_vertexIndex[0])) {
                            ceDd = true;
                        }
                    }
                    if (ceDd) {
                        // A list of three entries whose first and last are equal is a closed
                        // boundary of two segments between the same two vertices. The two elements
                        // holding v0 and v1 next to each other are collected into m_index2[0] and
                        // m_index2[1].
                        if (size[4] == 3 && ceBndInd.m_data[0] == ceBndInd.m_data[2]) {
                            m_index2[0] = -1;
                            m_index2[1] = -1;
                            for (ll = 0; ll < size[2]; ll++) {
                                for (kk = 0; kk < size[3]; kk++) {
                                    if (m_elementsAtVertex[m_vertexIndex[1]].m_data[kk] == m_elementsAtVertex[m_vertexIndex[0]].m_data[ll]) {
                                        ceElement = m_element[m_elementsAtVertex[m_vertexIndex[0]].m_data[ll]];
                                        size[5] = ceElement.getSize();
                                        for (mm = 0; mm < size[5]; mm++) {
                                            if (ceElement.m_data[mm] == m_vertexIndex[0]
                                                    && (ceElement.m_data[(mm + 1) % size[5]] == m_vertexIndex[1]
                                                    || ceElement.m_data[(mm - 1 + size[5]) % size[5]] == m_vertexIndex[1])) {
                                                if (m_index2[0] == -1) {
                                                    m_index2[0] = m_elementsAtVertex[m_vertexIndex[0]].m_data[ll];
                                                } else {
                                                    m_index2[1] = m_elementsAtVertex[m_vertexIndex[0]].m_data[ll];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // In each of the two elements, the neighbour slot is ll - 1 when v1
                            // follows v0 at position ll, and ll - 2 when v1 precedes it, both
                            // modulo the element size.
                            for (kk = 0; kk < 2; kk++) {
                                ceElement = m_element[m_index2[kk]];
                                size[5] = ceElement.getSize();
                                for (ll = 0; ll < size[5]; ll++) {
                                    if (ceElement.m_data[ll] == m_vertexIndex[0]) {
                                        if (ceElement.m_data[(ll + 1) % size[5]] == m_vertexIndex[1]) {
                                            m_index2[(kk + 2)] = (ll - 1 + size[5]) % size[5];
                                        }
                                        if (ceElement.m_data[(ll - 1 + size[5]) % size[5]] == m_vertexIndex[1]) {
                                            m_index2[(kk + 2)] = (ll - 2 + size[5]) % size[5];
                                        }
                                    }
                                }
                            }
                            // Links the two elements across the former hole; the list is reduced
                            // to a repeated vertex and tagged 2 as removed.
                            m_neighbour[m_index2[0]].m_data[m_index2[2]] = m_index2[1];
                            m_neighbour[m_index2[1]].m_data[m_index2[3]] = m_index2[0];
                            ceBndInd.m_data[1] = ceBndInd.m_data[0];
                            ceRemoveBnd = true;
                            ((P_Vector) ceBndInd).setTag(2);
                        } else {
                            // Any other list ending in this edge refuses it; boundaries already
                            // closed during this call are compacted first.
                            if (ceRemoveBnd)
                                replaceBndVertex(0, 0);
                            return true;
                        }
                    }
                }
            }
        }
        // replaceBndVertex(0, 0) replaces nothing; it only merges consecutive duplicates and tags
        // lists left with fewer than two entries.
        if (ceRemoveBnd)
            replaceBndVertex(0, 0);
        return false;
    }

    /**
     * Replaces a vertex index in all boundary lists and removes consecutive
     * duplicate entries. Boundaries with less than two vertices are marked as
     * removed.
     */
    private void replaceBndVertex(int oldVertex, int newVertex) {
        if (!m_hasBoundary)
            return;
        for (kk = 0; kk < m_numBnd; kk++) {
            if (!((P_Vector) m_bndList[kk]).hasTag(2)) {
                size[6] = m_bndList[kk].getSize();
                // Starting from -1 means the first entry always differs from the previous value
                // and is kept.
                m_index2[8] = -1;
                count[2] = 0;
                // Example: [3, 7, 9, 3] with 7 replaced by 9 becomes [3, 9, 9, 3] and compacts to
                // [3, 9, 3]; only neighbouring duplicates are merged, so the equal ends stay.
                for (ll = 0; ll < size[6]; ll++) {
                    if (m_bndList[kk].m_data[ll] == oldVertex) {
                        m_bndList[kk].m_data[ll] = newVertex;
                    }
                    if (m_bndList[kk].m_data[ll] != m_index2[8]) {
                        m_bndList[kk].m_data[(count[2]++)] = m_bndList[kk].m_data[ll];
                        m_index2[8] = m_bndList[kk].m_data[ll];
                    }
                }
                if (count[2] < 2) {
                    ((P_Vector) m_bndList[kk]).setTag(2);
                }
                m_bndList[kk].setSize(count[2]);
            }
        }
    }

    /**
     * Simplifies surface to the target given by m_targetNumber, either in
     * percent or as absolute number of elements.
     */
    public int simplify() {
        // Reads the slider in its current mode; a percent value becomes a factor, so 25 gives
        // 0.25. Afterwards the slider bounds follow the reduced element count. Returns -1 for an
        // unknown slider type.
        int numEl = -1;
        if (m_sliderType == PwSimplify.PERCENT_SLIDER) {
            numEl = simplifyByFactor(1.0 * m_targetNumber.getValue() / 100);
        } else if (m_sliderType == PwSimplify.ABSOLUTE_SLIDER) {
            numEl = simplify(m_targetNumber.getValue());
        }
        updateSlider();
        return numEl;
    }

    /**
     * Simplifies surface to fac percentale.
     */
    public int simplifyByFactor(double fac) {
        // The target count is the element count times fac, truncated: 1000 elements at 0.8 give
        // 800, and a factor of 1 returns at once through simplify(int). Returns the element count
        // afterwards, or -1 when there is no geometry or the factor is outside (0, 1].
        if (m_elementSet == null) {
            PsDebug.warning("missing geometry");
            return -1;
        }
        if (fac <= 0 || fac > 1) {
            PsDebug.warning("fac out of range (0,1], fac = " + fac);
            return -1;
        }
        simplify((int) (m_elementSet.getNumElements() * fac));
        return m_elementSet.getNumElements();
    }

    /**
     * Simplifies surface to desired number of elements.
     * RETURNS: the number of elements after simplifying (approximately desired).
     */
    public int simplify(final int desiredNumEl) {
        // Returns at once when the set already has the desired count; otherwise prepare builds
        // fresh working state, and -1 is returned if it cannot.
        if (m_elementSet.getNumElements() == desiredNumEl) {
            return desiredNumEl;
        }
        if (!prepare()) {
            PsDebug.warning("missing or empty geometry");
            return -1;
        }
        // Normal checks are switched off for non-3D vertices before the loop starts.
        if (((PgGeometry) m_elementSet).getDimOfVertices() != 3)
            m_bCheckNormals = false;
        int numDenied = 0;
        // Budget of consecutive refusals before the whole heap is examined: five times the edge
        // count at first, and five times m_maxIndex after each collapse.
        int maximalNumDenied = 5 * m_edgeList[0].getSize();
        int lastPercent = 0;
        // Starts as the identity map; removeEdge records each merged vertex's target.
        if (m_bGenerateVertexMap) {
            int numVertices = ((PgPointSet) m_elementSet).getNumVertices();
            m_vertexMap.setSize(numVertices);
            for (int ii = 0; ii < numVertices; ii++) {
                m_vertexMap.m_data[ii] = ii;
            }
        }
        // Runs while more elements remain than desired, the heap holds edges, and the refusal
        // budget is not used up; the cheapest edge sits at slot 0.
        while (desiredNumEl < m_numEl && m_maxIndex >= 0
                && numDenied < maximalNumDenied) {
            m_edgeNr = m_index.m_data[0];
            for (int ii = 0; ii < 2; ii++)
                m_vertexIndex[ii] = m_edgeList[ii].m_data[m_edgeNr];
            // The first clause reduces to m_bBigNeighbourhood && m_isDenied[m_edgeNr]: with the
            // extended neighbourhood, a refused edge stays refused until its key is recomputed.
            // checkNormalAngles(true) comes last because it stores new normals when it passes, and
            // removeEdge's quadric rebuild uses them; short-circuiting prevents writes for an edge
            // already refused.
            if ((m_bBigNeighbourhood && (!m_bBigNeighbourhood || m_isDenied[m_edgeNr]))
                    || checkEdge() || !checkNewElements()
                    || !checkNormalAngles(true)) {
                // A refused edge sinks in the heap: its key doubles, or becomes 1 when below
                // 1e-10, since doubling a negative key would lower it. Example: 0.3 becomes 0.6
                // and -0.5 becomes 1.
                m_isDenied[m_index.m_data[0]] = true;
                if (m_minValue.m_data[m_index.m_data[0]] < 0.0000000001)
                    m_minValue.m_data[m_index.m_data[0]] = 1;
                else
                    m_minValue.m_data[m_index.m_data[0]] *= 2;
                valueChanged(0);
                numDenied++;
                // Budget used up: if some edge in the heap is not marked as refused, the count
                // restarts and the loop goes on.
                if (numDenied == maximalNumDenied) {
                    boolean allDenied = true;
                    for (int ii = 0; ii <= m_maxIndex; ii++)
                        if (!m_isDenied[m_index.m_data[ii]])
                            allDenied = false;
                    if (!allDenied) {
                        numDenied = 0;
                    }
                    // there is no edge in the heap, that can be removed
                    else if (!m_bForceSimplify) {
                        // flag, whether no edge became removable
                        boolean noEdgeFreed = true;
                        // Unforced case: every key is recomputed, which clears the refused flags,
                        // and each edge is retested without storing normals; any edge that passes
                        // restarts the count. With the extended neighbourhood nothing is retested.
                        if (!m_bBigNeighbourhood) {
                            int sizeOfEdgeList = m_edgeList[0].getSize();
                            for (int kk = 0; kk < sizeOfEdgeList; kk++) {
                                if (m_location.m_data[kk] != -1) {
                                    computeMinimum(kk);
                                    valueChanged(m_location.m_data[kk]);
                                }
                            }
                            for (int ii = 0; ii <= m_maxIndex; ii++) {
                                m_edgeNr = m_index.m_data[ii];
                                for (int jj = 0; jj < 2; jj++)
                                    m_vertexIndex[jj] = m_edgeList[jj].m_data[m_edgeNr];
                                if (!checkEdge() && checkNewElements()
                                        && checkNormalAngles(false)) {
                                    m_isDenied[m_index.m_data[ii]] = false;
                                    noEdgeFreed = false;
                                    numDenied = 0;
                                }
                            }
                        }
                        // numDenied stays at the limit in this case, which ends the main loop.
                        if (noEdgeFreed) {
                            PsDebug
                                    .message("Simplifying stopped before reaching "
                                            + "given number of elements because "
                                            + "of normal or thin triangle criterium");
                        }
                    }
                    // forced simplification
                    else {
                        // flag, whether no edge became removable
                        boolean noEdgeFreed = true;
                        // counts the edges, which are close to a bad triangle
                        int numBadEdges = 0;
                        // recompute the minima of all edges still in the heap
                        int sizeOfEdgeList = m_edgeList[0].getSize();
                        // Forced case: every key is recomputed first, which clears all refused
                        // flags.
                        for (int kk = 0; kk < sizeOfEdgeList; kk++) {
                            if (m_location.m_data[kk] != -1) {
                                computeMinimum(kk);
                                valueChanged(m_location.m_data[kk]);
                            }
                        }
                        // Edges blocked by checkEdge are counted; without the extended
                        // neighbourhood the others are retested as in the unforced case.
                        if (!m_bBigNeighbourhood) {
                            for (int ii = 0; ii <= m_maxIndex; ii++) {
                                m_edgeNr = m_index.m_data[ii];
                                for (int jj = 0; jj < 2; jj++)
                                    m_vertexIndex[jj] = m_edgeList[jj].m_data[m_edgeNr];
                                if (checkEdge()) {
                                    numBadEdges++;
                                } else {
                                    if (checkNewElements()
                                            && checkNormalAngles(false)) {
                                        m_isDenied[m_index.m_data[ii]] = false;
                                        noEdgeFreed = false;
                                        numDenied = 0;
                                    }
                                }
                            }
                        } else {
                            for (int ii = 0; ii <= m_maxIndex; ii++) {
                                m_edgeNr = m_index.m_data[ii];
                                for (int jj = 0; jj < 2; jj++)
                                    m_vertexIndex[jj] = m_edgeList[jj].m_data[m_edgeNr];
                                if (checkEdge()) {
                                    numBadEdges++;
                                }
                            }
                        }

                        // The heap holds m_maxIndex + 1 edges, so this holds unless every one
                        // fails checkEdge. If none passed, the thresholds relax: m_maxAngle grows
                        // by 2.5 while below 180 (15 to 17.5 on the first round), m_minInOut
                        // shrinks by 10 percent, and the count restarts. If every edge fails
                        // checkEdge, the count stays at the limit and the loop ends.
                        if (numBadEdges <= m_maxIndex) {
                            if (noEdgeFreed) {
                                if (m_maxAngle < 180)
                                    m_maxAngle += 2.5;
                                m_minInOut *= 0.9;
                                numDenied = 0;
                            }
                        } else {
                            PsDebug
                                    .warning("Simplifying stopped before reaching "
                                            + "given number of elements to avoid "
                                            + "degenerating of surface");
                        }
                    }
                }
            } else {
                // After a collapse the refusal budget shrinks with the heap and the count
                // restarts.
                removeEdge();
                maximalNumDenied = 5 * m_maxIndex;
                numDenied = 0;
                if (m_infoPanel != null) {
                    // Progress against the slider range: a maximum of 1000, a target of 200 and
                    // 600 elements left give 100 * 400 / 800 = 50. The text field is refreshed
                    // only when this integer changes.
                    int tempPercent = 100 * (m_targetNumber.getMax() - m_numEl)
                            / (m_targetNumber.getMax() - m_targetNumber.getValue());
                    if (tempPercent != lastPercent) {
                        m_infoPanel.m_tNumEl.setText(String.valueOf(m_numEl));
                        lastPercent = tempPercent;
                    }
                }
            }
        }
        ((PgPointSet) m_elementSet).setVertices(m_vertex);
        // The vertex, element, neighbour and attribute arrays edited during the run are handed
        // back to the set before any cleanup.
        m_elementSet.setElements(m_element);
        m_elementSet.setNeighbours(m_neighbour);
        if (m_hasElementTextures)
            m_elementSet.setElementTextures(m_elementTexture);
        if (m_hasVertexTextures)
            ((PgPointSet) m_elementSet).setVertexTextures(m_vertexTexture);
        if (m_hasVertexColors)
            ((PgPointSet) m_elementSet).setVertexColors(m_vertexColor);
        // removeMarkedElements runs before makeNeighbour, so neighbours and vertex normals are
        // computed for the compacted element array.
        m_elementSet.removeMarkedElements();
        m_elementSet.makeNeighbour();
        if (m_hasVertexNormals)
            m_elementSet.makeVertexNormals();
        // Surviving boundary lists are counted, leaving out dropped lists and closed two-vertex
        // loops, then copied into the set's boundary polygons; if a polygon cannot find its
        // elements, all boundaries are removed.
        if (m_hasBoundary) {
            int newNumBnd = 0;
            for (int ii = 0; ii < m_numBnd; ii++) {
                int size = m_bndList[ii].getSize();
                if (!((P_Vector) m_bndList[ii]).hasTag(2)) {
                    if (size != 3 || m_bndList[ii].m_data[0] != m_bndList[ii].m_data[2]) {
                        newNumBnd++;
                    }
                }
            }
            if (newNumBnd > 0) {
                m_elementSet.assureBoundary(newNumBnd);
                PgBndPolygon[] boundaries = m_elementSet.getBoundaries();
                newNumBnd = 0;
                for (int ii = 0; ii < m_numBnd; ii++) {
                    int size = m_bndList[ii].getSize();
                    if (!((P_Vector) m_bndList[ii]).hasTag(2)) {
                        if (size != 3 || m_bndList[ii].m_data[0] != m_bndList[ii].m_data[2]) {
                            ((PgPolygon) boundaries[newNumBnd]).setNumVertices(size);
                            boundaries[newNumBnd].getVertexInd().copy(0,
                                    m_bndList[ii], 0, size);
                            if (!boundaries[newNumBnd].makeElementInd()) {
                                m_elementSet.removeBoundaries();
                                break;
                            }
                            newNumBnd++;
                        }
                    }
                }
            } else {
                m_elementSet.removeBoundaries();
            }
        }
        // Each map entry is followed to the vertex that finally survived: with 9 -> 5, 5 -> 2 and
        // 2 -> 2, entry 9 becomes 2. Merged vertices are tagged 2, the tag is cleared on every
        // vertex still used by an element, and the tagged vertices are removed; the returned index
        // table then turns each entry into its survivor's new index.
        if (m_bGenerateVertexMap) {
            int numVertices = ((PgPointSet) m_elementSet).getNumVertices();
            for (int ii = 0; ii < numVertices; ii++) {
                if (m_vertexMap.m_data[ii] != ii) {
                    while (m_vertexMap.m_data[m_vertexMap.m_data[ii]] != m_vertexMap.m_data[ii]) {
                        m_vertexMap.m_data[ii] = m_vertexMap.m_data[m_vertexMap.m_data[ii]];
                    }
                    ((PgPointSet) m_elementSet).setTagVertex(ii, 2);
                }
            }
            int numElements = m_elementSet.getNumElements();
            for (int ii = 0; ii < numElements; ii++) {
                PiVector curElem = m_elementSet.getElement(ii);
                int numRefs = curElem.getSize();
                for (int jj = 0; jj < numRefs; jj++)
                    ((PgPointSet) m_elementSet).clearTagVertex(
                            curElem.m_data[jj], 2);
            }
            int[] newVertexIndex = m_elementSet.removeMarkedVertices();
            for (int ii = 0; ii < numVertices; ii++)
                m_vertexMap.m_data[ii] = newVertexIndex[m_vertexMap.m_data[ii]];
        } else {
            // Without a vertex map, the vertices that no element uses are dropped.
            m_elementSet.removeUnusedVertices();
        }
        return m_elementSet.getNumElements();
    }

    // ===============================================================================
    // update
    // ===============================================================================

    /**
     * Method whenever update is called with this workshop as a receiver. The
     * source is either the workshop itself or the application. In case of
     * debugging and changing code, make sure to check out the right workshop
     * branches. Otherwise class cast exceptions may occur.
     */
    public boolean update(Object e) {
        // Calls with no event, or arriving while this workshop is itself sending, go straight to
        // the superclass.
        if (e == null || isUpdateSender())
            return super.update(null);
        // Own update: the label text is set to the element count, and the sender flag is raised
        // around the label's update, so any update it triggers back into this method takes the
        // first branch.
        if (e == this) {
            if (m_bShowNumTriangles && m_labelGeom != null) {
                String str = "" + m_elementSet.getNumElements() + " "
                        + PsConfig.getMessage(54464);
                m_labelGeom.setName(str);
            }
            setUpdateSender(true);
            if (m_labelGeom != null)
                m_labelGeom.update(m_labelGeom);
            setUpdateSender(false);
            return super.update(this);
        }
        // Keep absolute and relative slider values consistent
        if (e == m_targetNumber) {
            // Example with 1000 elements: 25 percent gives an absolute value of 250, and an
            // absolute value of 333 gives 33 percent by integer division. An unchanged value
            // returns at once.
            if (m_sliderType == PERCENT_SLIDER) {
                if (m_targetNumber.getValue() == m_percentSliderValue)
                    return true;
                m_percentSliderValue = m_targetNumber.getValue();
                m_absoluteSliderValue = m_elementSet.getNumElements()
                        * m_percentSliderValue / 100;
            } else if (m_sliderType == ABSOLUTE_SLIDER) {
                if (m_targetNumber.getValue() == m_absoluteSliderValue)
                    return true;
                m_absoluteSliderValue = m_targetNumber.getValue();
                int numElements = m_elementSet.getNumElements();
                m_percentSliderValue = m_absoluteSliderValue * 100
                        / numElements;
            }
            return true;
        }
        return super.update(e);
    }
}
