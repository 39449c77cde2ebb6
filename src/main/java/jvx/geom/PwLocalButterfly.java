/*
 * Locally refines a triangle mesh. Elements carrying tag 1, set by hand, by markBySize or by
 * markByCurvature, are split by inserting vertices on edges, with new positions from a butterfly,
 * Loop or planar midpoint rule. init() copies the element set into parallel Vectors that share one
 * numbering: positions, per-vertex int records (output index, grades, parent edge, boundary flag,
 * neighbour ring), per-triangle int records (type, corners, neighbours), and colors, textures,
 * normals and vector fields. refine() hands each tagged original triangle to refineTriangle, which
 * asks refineEdge for edge vertices; refineEdge builds a stencil with getButterflyVertices and
 * computeVertex appends the new position. refine() then writes every list back into the element
 * set, so init() must first have run on the current geometry.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Vector;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;

import jvx.project.PjWorkshop;

/**
 * This is an interactive workshop for doing a local butterfly subdivision.
 * It allows the combination of local
 * butterfly refinement with a curvature based or area based element marking
 * tool.
 */

public class	PwLocalButterfly	extends		PjWorkshop {

	/** Geometry to which this workshop is applied. */
	protected PgElementSet	m_elementSet;
	
	/**
	 * Current element count. It starts at the mesh size in init() and grows by one, two or three
	 * per split in refineTriangle, so it is also the index the next appended triangle record
	 * receives.
	 */
	private	int	m_noe;				// Number of elements.
	/**
	 * Number of vertices that have an index in the output mesh; refineTriangle hands out m_nov as
	 * the INDEX of each inserted vertex and then increments it.
	 */
	private	int	m_nov;				// Number of vertices.
	/**
	 * Number of entries in m_vertexInfo, including vertices created by refineEdge that have no
	 * place in the mesh yet (INDEX -1); refineEdge uses it as the number of the vertex it is about
	 * to append.
	 */
	private	int	m_novAll;			// Number of all vertices
	/**
	 * Element count at the start of the current refine() pass; only indices below it are scanned
	 * for tags, and refine() sets it to m_noe at the end of the pass.
	 */
	private	int	m_origNoe;			// Original number of
										// elements.
	private	Vector	m_vertex;			// Vector of vertices
										// (PdVector objects).
	private	Vector	m_vertexInsert;		// For Loop - vector with
										// inserted positions,
										// those are the positions
										// from the previous
										// refinement step.
	private	Vector	m_vertexCOG;		// For Loop - center of
										// gravity position.
	private	Vector	m_vertexInfo;		// Vector of vertex
										// information (integer
										// arrays).
	private	static int	INDEX = 0;		// Component in vertex
										// information array after
										// the element; contains
										// the index of the vertex
										// in the resulting mesh.
	private	static int	REFINEMENT_GRADE = 1;
										// Component in vertex
										// information array after
										// the element; containes
										// the highest refinement
										// level of the vertex.
	private	static int	SUBDIVISION_GRADE = 2;
										// Component in vertex
										// information array after
										// the element; contains
										// the level of
										// subivision of the
										// current vertex.
	private	static int	PARENT_EDGE_0 = 3;
										// Component in vertex
										// information array after
										// the element; contains
										// the first endpoint
										// index of parent edge.
	private	static int	PARENT_EDGE_1 = 4;
										// Component in vertex
										// information array after
										// the element; contains
										// the second endpoint
										// index of parent edge.
	private	static int	POSITION = 5;	// Component in vertex
										// information array after
										// the element; contains
										// the position of the
										// vertex in the mesh,
										// which decides about the
										// number of neighbours
										// contained in this
										// vector.
	private	static int	BOUNDARY = 0;	// Value of POSITION if a
										// vertex is on the
										// boundary.
	private	static int	INTERIOR = 1;	// Value of POSITION if a
										// vertex is in the
										// interior of the mesh.
	private	static int	NN_START = 6;	// Value of the component
										// in the vertex
										// information array after
										// the element POSITION,
										// where the list of
										// neighbour vertices of
										// the current vertex
										// starts. The nearest
										// neighbour of the first
										// endpoint of the current
										// vertex has this index.
										// The next neighbour can
										// be found in the next
										// component. First
										// neighbour of the other
										// parent vertex is at the
										// end of the vector,
										// followd by the next
										// neighbour. For
										// boundary vertices the
										// last neighbour of the
										// vector is the other
										// boundary neighbour. For
										// interior vertices, the
										// butterfly vertices that
										// are not attached to
										// this edge are at the
										// end of the vector, in
										// clockwise order.

	private	int	m_subdivisionScheme = BUTTERFLY;	// Subdivision scheme.
	
	/**
	 * Planar subdivision scheme.
	 */

	public static int	PLANAR = 0;

	/**
	 * Butterfly subdivision scheme.
	 */

	public static int	BUTTERFLY = 1;

	/**
	 * Loop subdivision.
	 */

	public static int	LOOP = 2;

	/**
	 * Names take the form refinement grade, slash, subdivision grade, for example "2/3", and are
	 * set in refine() on each pass.
	 */
	boolean				m_bVertexNameByLevel = false;
										// If true the name of the
										// vertex gets set to its
										// level of refinement.
	
	private	Vector	m_triangleInfo;		// Vector of triangle
										// information integer
										// arrays.
	private	static int	TRIANGLE_TYPE = 0;	// Component in triangle
										// information array after
										// the elment; contains a
										// value describing the
										// triangle's place in the
										// refinement scheme.
	private	static int	START = 0;		// Value for START, one of
										// the original triangles.
	private	static int	RIGHT = 1;		// Value for RIGHT, a new
										// special triangle arising
										// directly from an
										// original triangle.
	private	static int	LEFT = 2;		// Value for LEFT, a new
										// special triangle arising
										// directly from an
										// original triangle.
	private	static int	R_RIGHT = 3;	// Value for R_RIGHT, a new
										// triangle arising from a
										// RIGHT triangle.
	private	static int	L_LEFT = 4;		// Value for L_LEFT, a new
										// tirangle arising from a
										// LEFT triangle.

	private	boolean		m_bHasBoundary;
										// If true the original
										// mesh has a boundary.
	private	PiVector[]	m_boundary;		// List of indices of the
										// vertices on the boundary
										// of the mesh. An index is
										// in the boundary vector
										// if the respective vertex
										// is class BOUNDARY.
										// There is an element of
										// this array for every
										// component of the
										// boundary.
	
	private	boolean		m_bHasElementTexture;
										// If true, the element
										// set has texture
										// coordinates of its
										// elements.
	private	Vector		m_elementTexture;
										// Vector with texture
										// coordinates of elements.
	private	boolean		m_bHasElementColors;
										// If true, the element
										// set has colors for every
										// element.
	private	Vector		m_elementColor;	// Vector with colors of
										// the elements.
	private	boolean		m_bHasElementBackColors;
										// If true, the element
										// set has backside colors
										// for every element.
	private	Vector		m_elementBackColor;
										// Vector of backside
										// colors.
	private	boolean		m_bHasElementNormals;
										// If true, the element
										// set has normal vectors
										// for every element.
	private	Vector		m_elementNormal;
										// Vector of element
										// normal vectors.
	
	private	int		m_numVectorFields;
										// Number of vector fields.
	private	Vector[]	m_vectorField;	// Vectors of each vector
										// field.
	private	int[]	m_vectorFieldIsBasedOn;
										// Value of the flag
										// determines whether the
										// vector has to be based
										// on vertices or elements.
										// 0 for vertex, 1 for
										// element based.
	
	private	boolean		m_bHasVertexTexture;
										// If true, the element
										// set has texture
										// coordinates of its
										// vertices.
	private	Vector		m_vertexTexture;
										// Vector with texture
										// coordinates of
										// vertices.
	private	boolean		m_bHasVertexColors;
										// If true the element
										// set has colors for every
										// vertex.
	private	Vector		m_vertexColor;	// Vector with colors of
										// the vertices.
	private	boolean		m_bHasVertexNormals;
										// If true, the element
										// set has normal vecotros
										// for every vertex.
	private	Vector		m_vertexNormal;	// Vector of vertex normal
										// vectors.
	/**
	 * Tolerance for marking elements with high curvature.
	 */

	public PuDouble						m_tolerance;
	
	/**
	 * Maximum number of steps of refinement.
	 */

	public PuInteger					m_maxNumSteps;
	
	/**
	 * Percentage of elements, the largest by area, that are marked
	 * for refinement.
	 */

	public  PuDouble						m_percentage;
	
	/**
	 * Mark by hand
	 */
	public static final int HAND=0;


	/**
	 * Mark by curvature.
	 */

	public static final int CURVATURE=1;
	
	/** 
	 * Mark by element sizes.
	 */

	public static final int AREA=2;

	/**
	 * Integer for state of marking
	 */

	public int m_markBy=HAND;

	/**
	 * Interface panel of the workshop.
	 */

	protected	PwLocalButterfly_IP				m_ip;

	/**
	 * Creates the workshop and its parameters.
	 */

	public	PwLocalButterfly  ()	{
		super(PsConfig.getMessage(54433));

		// Butterfly stays the scheme until setScheme() is called, which re-runs init() because the
		// stored position data differ for LOOP.
		m_subdivisionScheme = BUTTERFLY;

		// The lists are allocated once here and only emptied in init(), so init() can run again
		// for each new geometry or scheme.
		m_vertex = new Vector();
		m_vertexInsert = new Vector();
		m_vertexCOG = new Vector();
		m_vertexInfo = new Vector();
		m_triangleInfo = new Vector();

		m_elementTexture = new Vector();
		m_elementColor = new Vector();
		m_elementBackColor = new Vector();
		m_elementNormal = new Vector();

		m_vertexTexture = new Vector();
		m_vertexColor = new Vector();
		m_vertexNormal = new Vector();

		// Changing this value reaches update(), which marks elements again by curvature against
		// it; its initial value is 0.1.
		m_tolerance = new PuDouble(PsConfig.getMessage(54434), this);
		m_tolerance.setDefBounds(0.,1.0,0.01,0.1);
		m_tolerance.init();
		m_tolerance.setValue(0.1);

		// Read only by refineByCurvature() as the cap on refine passes, so update() accepts
		// changes without further work; initial value 5.
		m_maxNumSteps = new PuInteger(PsConfig.getMessage(54435), this);
		m_maxNumSteps.setDefBounds(1,20,1,5);
		m_maxNumSteps.init();
		m_maxNumSteps.setValue(5);
		
		// Changing this value reaches update(), which marks elements again by area; the initial
		// value 10 means 10 percent.
		m_percentage = new PuDouble(PsConfig.getMessage(54436),this);
		m_percentage.setDefBounds(0.0,100.0,1.0,10.0);
		m_percentage.init();
		m_percentage.setValue(10.0);
	}

	/**
	 * Sets the geometry for this workshop and initializes data.
	 * @param g geometry to work on.
	 */

	public void		setGeometry (PgElementSet g) {
		// The superclass gets the geometry first; init() then rebuilds all per-vertex and
		// per-triangle lists from it, so no earlier refinement state survives.
		super.setGeometry(g);
		m_elementSet = (PgElementSet) g;
		init();
	}
	
	/**
	 * Sets the subdivision scheme for this workshop.
	 * @param subdivisionScheme subdivision scheme to use. Most common
	 * values are BUTTERFLY, PLANAR, LOOP.
	 */

	public void		setScheme (int subdivisionScheme) {

		// init() reads the current element set again, so any refinement already done becomes the
		// new level-0 mesh, and the LOOP lists m_vertexInsert and m_vertexCOG are filled only when
		// the new scheme is LOOP.
		m_subdivisionScheme = subdivisionScheme;
		init();
	}

	/** 
	 * Initializes internal variables and indicator arrays.
	 */

	public void		init ()	{
	
		super.init();
		PgVertexStar	star;
		// Every later step assumes three corners per element, since triangle records hold exactly
		// three vertex and three neighbour slots, so other polygons are triangulated first.
		if( m_elementSet.getDimOfElements() != 3)   {
			PgElementSet.triangulate( m_elementSet);
		}

		// Neighbour indices are copied into the triangle records below and steer the split
		// propagation in refineTriangle, so they are rebuilt when checkNeighbour reports them
		// wrong.
		if (!m_elementSet.checkNeighbour(false)) {
            PsDebug.warning("Neighbourhood information not correct.");
			m_elementSet.makeNeighbour();
		}
		m_bHasBoundary = m_elementSet.hasBoundary();
		if (m_bHasBoundary) {
			// Each boundary polygon's vertex indices are copied into a PiVector trimmed to the
			// polygon's vertex count. refineEdge later inserts new boundary vertices into these
			// copies, and refine() rebuilds the polygons from them.
			PgBndPolygon[] boundary = m_elementSet.getBoundaries();
			int nOB = boundary.length;
			m_boundary = new PiVector[nOB];
			for (int b=0; b<nOB; b++) {
				m_boundary[b] = PiVector.copyNew(boundary[b].getVertexInd());
				m_boundary[b].setSize(((PgPointSet) boundary[b]).getNumVertices());
			}
		}
		// At this point every vertex is in the output mesh, so the output count m_nov and the
		// total count m_novAll agree.
		m_noe = m_elementSet.getNumElements();
		m_origNoe = m_noe;
		m_nov = ((PgPointSet) m_elementSet).getNumVertices();
		m_novAll = m_nov;
		m_vertex.removeAllElements();
		m_vertexInsert.removeAllElements();
		m_vertexCOG.removeAllElements();
		m_vertexInfo.removeAllElements();
		m_triangleInfo.removeAllElements();
		star = new PgVertexStar();
		
		// For each vertex, elemToVertex records the lowest-numbered element containing it; that
		// element seeds the vertex star built further below.
		boolean[] visited = new boolean[m_nov];
		for (int v=0; v<m_nov; v++) {
			visited[v] = false;
		}
		int[] elemToVertex = new int[m_nov];
		for (int e=0; e<m_noe; e++) {
			PiVector elemInd = m_elementSet.getElement(e);
			for (int j=0; j<3; j++) {
				if (!visited[elemInd.m_data[j]]) {
					visited[elemInd.m_data[j]] = true;
					elemToVertex[elemInd.m_data[j]] = e;
				}
			}
			PiVector neighbour = m_elementSet.getNeighbour(e);

			// Record layout: [0] type, [1..3] corner indices into m_vertexInfo, [4..6] neighbour
			// element indices. refineTriangle treats slot 4+k as the triangle across the edge
			// opposite corner 1+k, so slot 4 lies across the edge between corners 2 and 3; -1
			// means there is no neighbour.
			int[] triangleInfo = new int[7];
			triangleInfo[TRIANGLE_TYPE] = START;
			triangleInfo[1] = elemInd.m_data[0];
			triangleInfo[2] = elemInd.m_data[1];
			triangleInfo[3] = elemInd.m_data[2];
			triangleInfo[4] = neighbour.m_data[0];
			triangleInfo[5] = neighbour.m_data[1];
			triangleInfo[6] = neighbour.m_data[2];
			m_triangleInfo.addElement(triangleInfo);
		}
		
		m_bHasElementTexture = m_elementSet.hasElementTextures();
		m_elementTexture.removeAllElements();
		if (m_bHasElementTexture) {
			// Element textures are stored as the per-element PdVector arrays, one coordinate per
			// corner, which refineTriangle rotates and splits in place.
			for (int e=0; e<m_noe; e++) m_elementTexture.addElement(m_elementSet.getElementTexture(e));
		}

		m_bHasElementColors = m_elementSet.hasElementColors();
		m_elementColor.removeAllElements();
		m_bHasElementBackColors = m_elementSet.hasElementBackColors();
		m_elementBackColor.removeAllElements();
		if (m_bHasElementColors) {
			for (int e=0; e<m_noe; e++) m_elementColor.addElement(m_elementSet.getElementColor(e));
		}
		if (m_bHasElementBackColors) {
			for (int e=0; e<m_noe; e++) m_elementBackColor.addElement(m_elementSet.getElementBackColor(e));
		}

		m_bHasElementNormals = m_elementSet.hasElementNormals();
		m_elementNormal.removeAllElements();
		if (m_bHasElementNormals) {
			for (int e=0; e<m_noe; e++) m_elementNormal.addElement(m_elementSet.getElementNormal(e));
		}
		
		// basedOn 1 means one vector per element, any other value one per vertex. refineTriangle
		// copies element vectors for new triangles, while computeVertex blends vertex vectors for
		// new vertices.
		m_numVectorFields = ((PgPointSet) m_elementSet).getNumVectorFields();
		m_vectorField = new Vector[m_numVectorFields];
		m_vectorFieldIsBasedOn = new int[m_numVectorFields];
		for (int vf=0; vf<m_numVectorFields; vf++) {
			PgVectorField pgPVF = ((PgPointSet) m_elementSet).getVectorField(vf);
			m_vectorFieldIsBasedOn[vf] = pgPVF.getBasedOn();
			m_vectorField[vf] = new Vector();
			if ( m_vectorFieldIsBasedOn[vf] == 1 ) {
				for (int e=0; e<m_noe; e++) m_vectorField[vf].addElement((PdVector) pgPVF.getVector(e));
			} else {
				for (int v=0; v<m_nov; v++) m_vectorField[vf].addElement((PdVector) pgPVF.getVector(v));
			}
		}

		for (int vNN=0; vNN<m_nov; vNN++) {
			// The link of the star is the ring of neighbour vertices around vNN; its length is the
			// vertex's valence and fixes the record length as NN_START plus that count.
			star.makeVertexStar(m_elementSet, vNN, elemToVertex[vNN]);

			PiVector nn = star.getLink();

			int nOfN = nn.getSize();
			int[] vertexInfo = new int[NN_START + nOfN];
			// Original vertices keep their own index in the output mesh, refinement and
			// subdivision grade 0, and -1 for both parent edge endpoints, which marks them as
			// having no parents.
			vertexInfo[INDEX] = vNN;
			vertexInfo[REFINEMENT_GRADE] = 0;
			vertexInfo[SUBDIVISION_GRADE] = 0;
			vertexInfo[PARENT_EDGE_0] = -1;
			vertexInfo[PARENT_EDGE_1] = -1;
			
			// An open star marks a boundary vertex. The code then relies on the first and last
			// link entries being its two boundary neighbours, as edgeIsBoundary and the LOOP
			// midpoint below read them.
			if (star.isClosed()) {
				vertexInfo[POSITION] = INTERIOR;
			} else {
				vertexInfo[POSITION] = BOUNDARY;
			}

			// The ring keeps the order given by the link, because getButterflyVertices reads
			// stencil vertices at fixed offsets before and after a neighbour's position in this
			// list.
			for (int j=0; j<nOfN; j++) {
				vertexInfo[NN_START + j] = nn.m_data[j];
			}

			m_vertexInfo.addElement(vertexInfo);
			
			// For butterfly and planar the vertex object from getVertex is stored and
			// computeVertex later appends to the list; LOOP instead rebuilds m_vertex on each
			// refine() pass.
			if (m_subdivisionScheme!=LOOP) m_vertex.addElement(((PgPointSet) m_elementSet).getVertex(vNN));
			
			if (m_subdivisionScheme==LOOP) {
				// m_vertexInsert holds each vertex's position at the level where it was inserted,
				// copied so that later writes into the element set leave it unchanged.
				m_vertexInsert.addElement(PdVector.copyNew(((PgPointSet) m_elementSet).getVertex(vNN)));

				PdVector diff = new PdVector( ((PgGeometry) m_elementSet).getDimOfVertices() );
				diff.setConstant(0.);
				// m_vertexCOG holds the plain average of the ring for interior vertices, for
				// example weight 1/6 each at valence 6, and the midpoint of the two boundary
				// neighbours otherwise; positionForLevel blends it with the inserted position.
				if ( vertexInfo[POSITION] == INTERIOR ) {
					for (int j=0; j<nOfN; j++) {
						diff.add( ((PgPointSet) m_elementSet).getVertex(nn.m_data[j]) );
					}
					diff.multScalar(1./nOfN);
				} else {
					diff = PdVector.blendNew( .5, ((PgPointSet) m_elementSet).getVertex(nn.m_data[0]), .5, ((PgPointSet) m_elementSet).getVertex(nn.m_data[nn.getSize()-1]));
				}
				m_vertexCOG.addElement(diff);
			}
		}

		// Vertex attributes use the same numbering as m_vertexInfo, and computeVertex appends one
		// entry per new vertex so the numbering stays aligned.
		m_bHasVertexTexture = ((PgPointSet) m_elementSet).hasVertexTextures();
		m_vertexTexture.removeAllElements();
		if (m_bHasVertexTexture) {
			for (int v=0; v<m_nov; v++) m_vertexTexture.addElement(((PgPointSet) m_elementSet).getVertexTexture(v));
		}
		m_bHasVertexColors = ((PgPointSet) m_elementSet).hasVertexColors();
		m_vertexColor.removeAllElements();
		if (m_bHasVertexColors) {
			for (int v=0; v<m_nov; v++) m_vertexColor.addElement(((PgPointSet) m_elementSet).getVertexColor(v));
		}
		m_bHasVertexNormals = ((PgPointSet) m_elementSet).hasVertexNormals();
		m_vertexNormal.removeAllElements();
		if (m_bHasVertexNormals) {
			for (int v=0; v<m_nov; v++) m_vertexNormal.addElement(((PgPointSet) m_elementSet).getVertexNormal(v));
		}

	}

	/**
	 * Marks the percentage of largest triangles to be refined.
	 */

	public void		markBySize()	{

		// The cast applies to the product before dividing, so integer division rounds down: 10
		// percent of 57 elements gives 570/100 = 5, and 12.5 percent of 10 gives 125/100 = 1. The
		// clamps keep the count within 0..m_noe.
		int nOL = (int)(m_percentage.getValue() * m_noe)/100;
		if (nOL> m_noe ) nOL = m_noe;
		if (nOL<0) nOL=0;

		// size comparisons
		double[] areas = new double[m_noe];
		for (int e=0; e<m_noe; e++) {
			areas[e] = m_elementSet.getAreaOfElement(e);
		}

		// pick out largest elements, tag 1 marks elements for refinement
		int[] index = new int[m_noe];
		// The loops below treat index as element numbers ordered by ascending area, so the last
		// nOL entries are the largest elements.
		PuMath.heapsort(m_noe, areas, index);
		// With m_noe 57 and nOL 5, positions 56 down to 52 are tagged and 51 down to 0 cleared, so
		// every element ends with a definite tag state and any earlier marking is overwritten.
		for (int i=m_noe-1; i>=m_noe-nOL; i--) {
			m_elementSet.setTagElement(index[i], 1);
		}
		for (int i=m_noe-nOL-1; i>=0; i--) {
			m_elementSet.clearTagElement(index[i], 1);
		}
	}


	/**
	 * Processes events from the parameter fields of the workshop.
	 * @param  e contains the information about the event.
	 */

	public boolean update (Object e)	{

		// Each marking change updates the element set so the new tags are shown; a new step count
		// needs no work because refineByCurvature reads it when it runs.
		if (e == m_percentage ) {
			markBySize();
			return m_elementSet.update(m_elementSet);
		} else if (e == m_tolerance) {
			markByCurvature();
			return m_elementSet.update(m_elementSet);
		} else if (e == m_maxNumSteps) {
			return true;
		} else
			return super.update(e);
	}

	/**
	 * Unselects all selected elements of the element set that is currently
	 * worked on.
	 */

	public void		unselectAllElements() {
		// cancel old selection
		for (int e=0; e<m_noe; e++) {
    		// Tag 1 is the refinement mark that refine() reads; only the first m_noe elements are
    		// cleared.
    		m_elementSet.clearTagElement(e, 1);
    	}
	}

	/** 
	 * Refines the marked elements and marks the elements with high
	 * curvature again, until maxNumSteps refinements are done or no
	 * element is marked anymore.
	 */

	public void		refineByCurvature() {
		
		// numMarked starts at 1, so refine() runs at least once even when nothing is tagged. With
		// max 5 there are at most five passes, ending earlier once markByCurvature finds no
		// element above the tolerance.
		int refinement = 0;
		int max = m_maxNumSteps.getValue();
		int numMarked = 1;
		while (numMarked>0 && refinement<max) {
			refine();
			numMarked = markByCurvature();
			refinement++;
	    }
	}
	
	/**
	 * Marks the elements having a vertex with curvature larger than the
	 * tolerance for refinement.
	 * @return number of marked elements.
	 */
	
	private	int		markByCurvature() {

		double threshold = m_tolerance.getValue();

		// The curvature vector is sized by m_nov, the vertex count refine() last set on the
		// element set, so its indices follow the current mesh.
		PdVector gaussCurv = new PdVector(m_nov);
		PwCurvature.getGaussCurvature(m_elementSet,gaussCurv);

		// Double the curvature at vertices tagged by markBoundary().
		m_elementSet.markBoundary();
		for (int v=0; v<m_nov; v++) {
			if (((PgPointSet) m_elementSet).hasTagVertex(v, 14)) {
				gaussCurv.m_data[v] *= 2.;
			}
		}
		// The first and last entries of each stored boundary list get curvature 0, so those
		// vertices alone never cause an element to be marked.
		if (m_bHasBoundary) {
			int nOB = m_boundary.length;
			for (int b=0; b<nOB; b++) {
				int nobV = m_boundary[b].getSize();
				gaussCurv.m_data[m_boundary[b].m_data[0]] = 0.;
				gaussCurv.m_data[m_boundary[b].m_data[nobV-1]] = 0.;
			}
		}
		
		// All tags are cleared first, so the result reflects the current curvature only and drops
		// any elements tagged by hand.
		for (int e=0; e<m_noe; e++) {
    		m_elementSet.clearTagElement(e, 1);
    	}
		
		int numMarked = 0;
		// An element is marked when any corner exceeds the tolerance in absolute value: with
		// threshold 0.1 and corner curvatures 0.02, -0.15 and 0.05, the second corner marks it.
		for (int e=0; e<m_noe; e++) {
			if (Math.abs(gaussCurv.m_data[m_elementSet.getElement(e).m_data[0]]) > threshold
				|| Math.abs(gaussCurv.m_data[m_elementSet.getElement(e).m_data[1]]) > threshold
				|| Math.abs(gaussCurv.m_data[m_elementSet.getElement(e).m_data[2]]) > threshold ) {
				m_elementSet.setTagElement(e, 1);
				numMarked++;
			}
		}
		
		return numMarked;
	}

	/** 
	 * Does a local refinement on elements that are marked.
	 */

	public void		refine() {

		// Refine the marked elements.
		for (int e=0; e<m_origNoe; e++) {
			// Only elements that existed when this pass started are scanned; triangles appended by
			// refineTriangle lie above m_origNoe. A tagged triangle that was already split while
			// refining a neighbour has its tag cleared there, so it is not split twice in one
			// pass.
			if (m_elementSet.hasTagElement(e, 1)) refineTriangle(e);
		}

		// From here on the triangle records and attribute lists are written back into the element
		// set, sized by the counts refineTriangle has advanced.
		m_elementSet.setNumElements(m_noe);
		PiVector[] tri = new PiVector[m_noe];
		PiVector[] neighbours = new PiVector[m_noe];

		for (int e=0; e<m_noe; e++) {
			// Record corners are m_vertexInfo indices and are mapped through INDEX to output
			// numbering. Neighbour slots are element indices, which already match because new
			// triangles are appended in creation order.
			int[] triangleInfo = (int[]) m_triangleInfo.elementAt(e);
			
			// Create the elements with the new index numbers.
			tri[e] = new PiVector(((int[]) m_vertexInfo.elementAt(triangleInfo[1]))[INDEX],((int[]) m_vertexInfo.elementAt(triangleInfo[2]))[INDEX],((int[]) m_vertexInfo.elementAt(triangleInfo[3]))[INDEX]);
			neighbours[e] = new PiVector(triangleInfo[4],triangleInfo[5],triangleInfo[6]);
			
			// In a Loop subdivision, all vertices of a triangle are evaluated at the finest level of the triangle.
			if (m_subdivisionScheme==LOOP) {
				// max is the largest REFINEMENT_GRADE among the three corners, and each corner's
				// SUBDIVISION_GRADE is raised to it but never lowered. Grades 0, 1 and 2 lift all
				// three corners to at least 2, so positionForLevel evaluates them at that level.
				int max = ((((int[]) m_vertexInfo.elementAt(triangleInfo[1]))[REFINEMENT_GRADE] > (((int[]) m_vertexInfo.elementAt(triangleInfo[2]))[REFINEMENT_GRADE]))?(((int[]) m_vertexInfo.elementAt(triangleInfo[1]))[REFINEMENT_GRADE]):(((int[]) m_vertexInfo.elementAt(triangleInfo[2]))[REFINEMENT_GRADE]));
				max = (max > (((int[]) m_vertexInfo.elementAt(triangleInfo[3]))[REFINEMENT_GRADE]))?(max):(((int[]) m_vertexInfo.elementAt(triangleInfo[3]))[REFINEMENT_GRADE]);
				for (int tcn=0; tcn<3; tcn++) {
					if (((int[]) m_vertexInfo.elementAt(triangleInfo[1+tcn]))[SUBDIVISION_GRADE] < max) {
						((int[]) m_vertexInfo.elementAt(triangleInfo[1+tcn]))[SUBDIVISION_GRADE] = max;
					}
				}
			}
		}

		m_elementSet.setElements(tri);
		
		m_elementSet.setNeighbours(neighbours);
		((PgPointSet) m_elementSet).setNumVertices(m_nov);
		
		// For LOOP, m_vertex is rebuilt from scratch below because every position depends on the
		// vertex's current SUBDIVISION_GRADE.
		if (m_subdivisionScheme==LOOP) m_vertex.removeAllElements();
		
		// Set the vertices back into the element set.
		for (int vNN=0; vNN<m_novAll; vNN++) {
			int[] vertexInfo = (int[]) m_vertexInfo.elementAt(vNN);

			if (m_subdivisionScheme==LOOP) {
				PdVector newPosition = positionForLevel(vNN, vertexInfo[SUBDIVISION_GRADE]);
				m_vertex.addElement(newPosition);
			}

			if (m_bVertexNameByLevel) ((PdVector) m_vertex.elementAt(vNN)).setName(""+vertexInfo[REFINEMENT_GRADE]+"/"+vertexInfo[SUBDIVISION_GRADE]);

			if (vertexInfo[INDEX] != -1) ((PgPointSet) m_elementSet).setVertex(vertexInfo[INDEX], (PdVector) m_vertex.elementAt(vNN));
		}

		// Change the boundaries.
		if (m_bHasBoundary) {
			// Each polygon is resized to the number of list entries that have an output index and
			// filled in list order. A list 4, 20, 7 whose entry 20 has INDEX -1 yields a
			// two-vertex polygon of the outputs of 4 and 7. assignVertices and makeElementInd then
			// run on the new indices.
			int nOB = m_boundary.length;
			PgBndPolygon[] boundary = m_elementSet.getBoundaries();
			for (int b=0; b<nOB; b++) {
				int nobV = m_boundary[b].getSize();
				int size = 0;
				for (int bv=0; bv<nobV; bv++) {
					if (((int[]) m_vertexInfo.elementAt(m_boundary[b].m_data[bv]))[INDEX] > -1) size++;
				}
				((PgPolygon) boundary[b]).setNumVertices(size);
				PiVector polyInd = boundary[b].getVertexInd();
				int j = 0;
				for (int bv=0; bv<nobV; bv++) {
					if (((int[]) m_vertexInfo.elementAt(m_boundary[b].m_data[bv]))[INDEX] > -1) {
						polyInd.m_data[j] = ((int[]) m_vertexInfo.elementAt(m_boundary[b].m_data[bv]))[INDEX];
						j++;
					}
				}
				boundary[b].assignVertices();
				boundary[b].makeElementInd();
			}
		}

		if (m_bHasElementTexture) {
			for (int e=0; e<m_noe; e++) m_elementSet.setElementTexture(e, (PdVector[]) m_elementTexture.elementAt(e));
		}

		if (m_bHasElementColors) {
			// assureElementColors runs before setElementColor because the element count grew; each
			// color was taken from the parent triangle when that triangle was split.
			m_elementSet.assureElementColors();
			for (int e=0; e<m_noe; e++) m_elementSet.setElementColor(e, (Color) m_elementColor.elementAt(e));
		}

		if (m_bHasElementBackColors) {
			m_elementSet.assureElementBackColors();
			for (int e=0; e<m_noe; e++) m_elementSet.setElementBackColor(e, (Color) m_elementBackColor.elementAt(e));
		}

		if (m_bHasElementNormals) {
			// Element normals are recomputed from the new geometry, not taken from
			// m_elementNormal.
			m_elementSet.makeElementNormals();
		}

		for (int vf=0; vf<m_numVectorFields; vf++) {
			PgVectorField pgPVF = ((PgPointSet) m_elementSet).getVectorField(vf);
			// Element-based fields map one-to-one onto the new elements, while vertex-based fields
			// are sized to m_nov and filled through INDEX, skipping helper vertices.
			if ( m_vectorFieldIsBasedOn[vf] == 1 ) {
				pgPVF.setNumVectors(m_noe);
				for (int e=0; e<m_noe; e++) pgPVF.setVector(e,(PdVector) m_vectorField[vf].elementAt(e));
			} else {
				pgPVF.setNumVectors(m_nov);
				for (int v=0; v<m_novAll; v++) {
					int[] vertexInfo = (int[]) m_vertexInfo.elementAt(v);
					if (vertexInfo[INDEX] != -1) pgPVF.setVector(vertexInfo[INDEX], (PdVector) m_vectorField[vf].elementAt(v));
				}
			}
		}

		// Texture coordinates and colors are placed by INDEX like positions; vertex normals are
		// recomputed by makeVertexNormals instead.
		if (m_bHasVertexTexture) {
			((PgPointSet) m_elementSet).assureVertexTextures();
			for (int v=0; v<m_novAll; v++) {
				int[] vertexInfo = (int[]) m_vertexInfo.elementAt(v);
				if (vertexInfo[INDEX] != -1) ((PgPointSet) m_elementSet).setVertexTexture(vertexInfo[INDEX],(PdVector) m_vertexTexture.elementAt(v));
			}
		}

		if (m_bHasVertexColors) {
			((PgPointSet) m_elementSet).assureVertexColors();
			for (int v=0; v<m_novAll; v++) {
				int[] vertexInfo = (int[]) m_vertexInfo.elementAt(v);
				if (vertexInfo[INDEX] != -1) ((PgPointSet) m_elementSet).setVertexColor(vertexInfo[INDEX],(Color) m_vertexColor.elementAt(v));
			}
		}

		if (m_bHasVertexNormals) {
			m_elementSet.makeVertexNormals();
		}
		
		m_elementSet.update(m_elementSet);

		// The next pass scans all elements present now, including the ones created in this pass.
		m_origNoe = m_noe;
	}

	/**
	 * Does the refinement operation for one triangle of the mesh to be refined.
	 * @param tri index of triangle to refine.
	 */

	private	void	refineTriangle (int tri) {

		// The triangle's own tag is cleared so a later iteration of refine() does not split it
		// again; triangles at or above m_origNoe carry no tags to clear.
		if (tri < m_origNoe) {
			m_elementSet.clearTagElement(tri, 1);
		}		
		int[] triangleInfo = (int[]) m_triangleInfo.elementAt(tri);
		int neighbour = triangleInfo[4];
		int newEdge;
		
		// See if it's a R_RIGHT or L_LEFT triangle and if the neighbour does not match, refine the
		// neighbour first.
		if (neighbour != -1) {
			// An R_RIGHT triangle pairs with an L_LEFT across slot 4, and the reverse. When the
			// pairing fails the neighbour is refined first, and because that split rewrites this
			// triangle's slot 4, the neighbour index is read again afterwards.
			int[] neighbourInfo = (int[]) m_triangleInfo.elementAt(neighbour);
			if ( (triangleInfo[TRIANGLE_TYPE] == R_RIGHT && neighbourInfo[TRIANGLE_TYPE] != L_LEFT)
				|| (triangleInfo[TRIANGLE_TYPE] == L_LEFT && neighbourInfo[TRIANGLE_TYPE] != R_RIGHT)) {
				refineTriangle(neighbour);
				
				// The neighbour is new.
				neighbour = triangleInfo[4];
				neighbourInfo =(int[]) m_triangleInfo.elementAt(neighbour);
			}
		}
		// For R_RIGHT and L_LEFT the inserted vertex is the one refineEdge finds or creates
		// between this triangle's first corner and the first corner of its slot-4 neighbour. For
		// the other types it lies on the edge between corners 2 and 3, the edge shared with slot
		// 4.
		if (triangleInfo[TRIANGLE_TYPE] == R_RIGHT || triangleInfo[TRIANGLE_TYPE] == L_LEFT) {
			int[] neighbourInfo =(int[]) m_triangleInfo.elementAt(neighbour);
			newEdge = refineEdge(triangleInfo[1], neighbourInfo[1]);
		} else {
			newEdge = refineEdge(triangleInfo[2], triangleInfo[3]);
		}
		
		// Create vertex for newEdge.
		((int[]) m_vertexInfo.elementAt(newEdge))[INDEX] = m_nov;
		m_nov++;
		
		// splitTri keeps the number of the triangle cut in place, and splitSide is the number its
		// new half will get, which is m_noe before the increment below.
		int splitTri = tri;

		int splitSide = m_noe;
		// Type transitions for a two-way split, giving the kept triangle first and the new half
		// second: START gives RIGHT and LEFT, LEFT gives START and L_LEFT, RIGHT gives R_RIGHT and
		// START, and L_LEFT or R_RIGHT give LEFT and RIGHT.
		int[] splitTriangle = new int[7];

		// Update the triangle information.
		if (triangleInfo[TRIANGLE_TYPE] == START) {
			triangleInfo[TRIANGLE_TYPE] = RIGHT;
			splitTriangle[TRIANGLE_TYPE] = LEFT;
		} else if (triangleInfo[TRIANGLE_TYPE] == LEFT) {
			triangleInfo[TRIANGLE_TYPE] = START;
			splitTriangle[TRIANGLE_TYPE] = L_LEFT;
		} else if (triangleInfo[TRIANGLE_TYPE] == RIGHT) {
			triangleInfo[TRIANGLE_TYPE] = R_RIGHT;
			splitTriangle[TRIANGLE_TYPE] = START;
		} else if (triangleInfo[TRIANGLE_TYPE] == L_LEFT || triangleInfo[TRIANGLE_TYPE] == R_RIGHT) {
			triangleInfo[TRIANGLE_TYPE] = LEFT;
			splitTriangle[TRIANGLE_TYPE] = RIGHT;
		}

		// Split the current triangle, direction to the newly created vertex to the split triangle.
		splitTriangle[1] = newEdge;
		// With corners (a, b, c) and new vertex m on edge b-c, the new half becomes (m, a, b) and
		// the kept triangle (m, c, a). Both keep the cyclic order of the original, and the new
		// vertex sits in corner 1.
		splitTriangle[2] = triangleInfo[1];
		splitTriangle[3] = triangleInfo[2];
		
		triangleInfo[2] = triangleInfo[3];
		triangleInfo[3] = triangleInfo[1];
		triangleInfo[1] = newEdge;
		
		// Update the neighbour indices
		
		if (triangleInfo[6] != -1) {
			// The former slot-6 neighbour lies across edge a-b, which now belongs to the new half,
			// so its back reference to splitTri is redirected to splitSide.
			int[] nextNeighbourInfo = (int[]) m_triangleInfo.elementAt(triangleInfo[6]);
			
			for (int neighbourIndex=4; neighbourIndex<7; neighbourIndex++) {
				if (nextNeighbourInfo[neighbourIndex] == splitTri) {
					nextNeighbourInfo[neighbourIndex] = splitSide;
					break;
				}
			}
		}
		// Slot 4 of the new half (edge a-b) takes the old slot-6 neighbour, and slot 4 of the kept
		// triangle (edge c-a) takes the old slot-5 neighbour. The halves face each other across
		// edge m-a through split slot 6 and kept slot 5. The sides along the cut edge are filled
		// in by the loop below.
		splitTriangle[4] = triangleInfo[6];
		triangleInfo[4] = triangleInfo[5];
		splitTriangle[6] = splitTri;
		triangleInfo[5] = splitSide;

		// Appending here makes the record's position equal splitSide, the number already written
		// into neighbour slots.
		m_triangleInfo.addElement(splitTriangle);

		m_noe++;

		if (m_bHasElementTexture) {
			PdVector[] texture = (PdVector[]) m_elementTexture.elementAt(tri);
			PdVector[] splitTexture = new PdVector[3];
			// Texture coordinates follow the corner rotation. The new half gets the midpoint of
			// the second and third coordinates, a copy of the first, and the second; the kept
			// triangle gets a copy of that midpoint, the third and the first. The midpoint is
			// linear even when the vertex position comes from a butterfly or Loop rule.
			splitTexture[0] = PdVector.blendNew(.5, texture[1], .5, texture[2]);
			splitTexture[1] = PdVector.copyNew(texture[0]);
			splitTexture[2] = texture[1];
			
			texture[1] = texture[2];
			texture[2] = texture[0];
			texture[0] = PdVector.copyNew(splitTexture[0]);

			m_elementTexture.addElement(splitTexture);
		}
		
		// Colors are shared by reference with the parent, while normals and element-based vectors
		// are copied with copyNew.
		if (m_bHasElementColors) m_elementColor.addElement(m_elementColor.elementAt(tri));
		if (m_bHasElementBackColors) m_elementBackColor.addElement(m_elementBackColor.elementAt(tri));
		if (m_bHasElementNormals) m_elementNormal.addElement(PdVector.copyNew((PdVector) m_elementNormal.elementAt(tri)));
		
		for (int vf=0; vf<m_numVectorFields; vf++) {
			if ( m_vectorFieldIsBasedOn[vf] == 1 ) {
				m_vectorField[vf].addElement(PdVector.copyNew((PdVector) m_vectorField[vf].elementAt(tri)));
			}
		}

		// Loop around the new vertex and split the neighbouring triangles.
		int[] neighbourInfo;
		// The walk crosses the cut edge to the neighbour on the other side. If that neighbour's
		// own split edge points back, it is bisected after the loop. Otherwise it needs a second
		// vertex on its own split edge, is cut into three, and the walk continues across that
		// edge.
		while (true) {

			// Which slot of each half faces the cut edge depends on whether the new vertex sits in
			// corner 1 of that record.
			if (neighbour == -1) {
				// Boundary reached, the split triangles have no neighbour on this side.
				if (triangleInfo[1] == newEdge) triangleInfo[6] = -1;
				else triangleInfo[4] = -1;
				
				if (splitTriangle[1] == newEdge) splitTriangle[5] = -1;
				else splitTriangle[4] = -1;
				return;
			}
			
			// A tagged neighbour split during this walk has its tag cleared so refine() does not
			// process it again.
			if (neighbour < m_origNoe && m_elementSet.hasTagElement(neighbour, 1)) {
				m_elementSet.clearTagElement(neighbour, 1);
			}

			neighbourInfo = (int[]) m_triangleInfo.elementAt(neighbour);
			int nextNeighbour = neighbourInfo[4];

			// The neighbour's slot 4 pointing back at splitTri means both triangles split the same
			// edge, so a two-way split after the loop ends the walk.
			if (nextNeighbour == splitTri) break;
			
			int nextEdge;
			// The neighbour's own split vertex is found as in the opening step. For R_RIGHT and
			// L_LEFT it lies between the neighbour's first corner and the split vertex of the next
			// triangle; otherwise it lies on the neighbour's edge between corners 2 and 3.
			if (neighbourInfo[TRIANGLE_TYPE] == R_RIGHT || neighbourInfo[TRIANGLE_TYPE] == L_LEFT) {
				int[] nextTriangleInfo = (int[]) m_triangleInfo.elementAt(nextNeighbour);
				int rightMax;
				if (nextTriangleInfo[TRIANGLE_TYPE] == L_LEFT || nextTriangleInfo[TRIANGLE_TYPE] == R_RIGHT) {
					rightMax = nextTriangleInfo[1];
				} else {
					rightMax = refineEdge(nextTriangleInfo[2], nextTriangleInfo[3]);
				}
				nextEdge = refineEdge(neighbourInfo[1], rightMax);
			} else {
				nextEdge = refineEdge(neighbourInfo[2], neighbourInfo[3]);
			}
			

			((int[]) m_vertexInfo.elementAt(nextEdge))[INDEX] = m_nov;
			m_nov++;
			
			// Here the cut edge is the neighbour's edge between corners 1 and 2. With neighbour
			// (p, q, r), m on p-q and n on q-r, the pieces are newSplit (m, q, n), anotherSplit
			// (m, n, p) and the kept neighbour (n, r, p).
			if (neighbourInfo[6] == splitTri) {
				// The neighbour has to be split also.

				int origNeighbour = neighbour;
				int newSplitSide = m_noe;
				int anotherSplitSide = m_noe+1;
				int[] newSplitTriangle = new int[7];
				// Type transitions for this three-way split, in the order kept neighbour,
				// newSplit, anotherSplit: START gives RIGHT, START, L_LEFT; LEFT gives START,
				// LEFT, RIGHT; RIGHT gives R_RIGHT, RIGHT, LEFT; L_LEFT or R_RIGHT give LEFT,
				// R_RIGHT, START.
				int[] anotherSplitTriangle = new int[7];
				
				// Update the triangle information.
				if (neighbourInfo[TRIANGLE_TYPE] == START) {
					neighbourInfo[TRIANGLE_TYPE] = RIGHT;
					newSplitTriangle[TRIANGLE_TYPE] = START;
					anotherSplitTriangle[TRIANGLE_TYPE] = L_LEFT;
				} else if (neighbourInfo[TRIANGLE_TYPE] == LEFT) {
					neighbourInfo[TRIANGLE_TYPE] = START;
					newSplitTriangle[TRIANGLE_TYPE] = LEFT;
					anotherSplitTriangle[TRIANGLE_TYPE] = RIGHT;
				} else if (neighbourInfo[TRIANGLE_TYPE] == RIGHT) {
					neighbourInfo[TRIANGLE_TYPE] = R_RIGHT;
					newSplitTriangle[TRIANGLE_TYPE] = RIGHT;
					anotherSplitTriangle[TRIANGLE_TYPE] = LEFT;
				} else if(neighbourInfo[TRIANGLE_TYPE] == L_LEFT || neighbourInfo[TRIANGLE_TYPE] == R_RIGHT) {
					neighbourInfo[TRIANGLE_TYPE] = LEFT;
					newSplitTriangle[TRIANGLE_TYPE] = R_RIGHT;
					anotherSplitTriangle[TRIANGLE_TYPE] = START;
				}

				// Split the neighbour element into three triangles.
				newSplitTriangle[1] = newEdge;
				newSplitTriangle[2] = neighbourInfo[2];
				newSplitTriangle[3] = nextEdge;
				
				anotherSplitTriangle[1] = newEdge;
				anotherSplitTriangle[2] = nextEdge;
				anotherSplitTriangle[3] = neighbourInfo[1];
				
				neighbourInfo[2] = neighbourInfo[3];
				neighbourInfo[3] = neighbourInfo[1];
				neighbourInfo[1] = nextEdge;
				
				// Update the neighbour information.

				anotherSplitTriangle[4] = origNeighbour;
				// Inner edges: anotherSplit and the kept neighbour share n-p, and newSplit and
				// anotherSplit share m-n. The kept neighbour's slot 4 takes its old slot-5
				// neighbour across r-p.
				neighbourInfo[4] = neighbourInfo[5];

				newSplitTriangle[5] = anotherSplitSide;
				anotherSplitTriangle[6] = newSplitSide;
				neighbourInfo[5] = anotherSplitSide;

				// Decides which piece of the previous split faces which piece of this one. If
				// corner 3 of the kept neighbour (p in the example) is neither corner 2 nor corner
				// 3 of the current record, newSplit borders the current triangle and anotherSplit
				// its split half; otherwise the roles are swapped.
				if (triangleInfo[2] != neighbourInfo[3] && triangleInfo[3] != neighbourInfo[3]) {
					if (triangleInfo[1] == newEdge)	triangleInfo[6] = newSplitSide;
					else triangleInfo[4] = newSplitSide;
					
					if (splitTriangle[1] == newEdge)	splitTriangle[5] = anotherSplitSide;
					else splitTriangle[4] = anotherSplitSide;
					
					anotherSplitTriangle[5] = splitSide;
					newSplitTriangle[6] = splitTri;
				} else {
					if (triangleInfo[1] == newEdge)	triangleInfo[6] = anotherSplitSide;
					else triangleInfo[4] = anotherSplitSide;
					
					if (splitTriangle[1] == newEdge)	splitTriangle[5] = newSplitSide;
					else splitTriangle[4] = newSplitSide;
					
					anotherSplitTriangle[5] = splitTri;
					newSplitTriangle[6] = splitSide;
				}
				

				// The append order must match the numbers chosen above: newSplit gets m_noe and
				// anotherSplit m_noe plus 1.
				m_triangleInfo.addElement(newSplitTriangle);
				m_triangleInfo.addElement(anotherSplitTriangle);
				m_noe = m_noe + 2;

				if (m_bHasElementTexture) {
					PdVector[] texture = (PdVector[]) m_elementTexture.elementAt(neighbour);
					
					PdVector[] splitTexture = new PdVector[3];
					PdVector[] anotherSplitTexture = new PdVector[3];
					// For (p, q, r) with coordinates t0, t1, t2: newSplit (m, q, n) gets
					// mid(t0,t1), t1, mid(t1,t2); anotherSplit (m, n, p) gets copies of both
					// midpoints and of t0; the kept (n, r, p) gets a copy of mid(t1,t2), t2 and
					// t0.
					splitTexture[0] = PdVector.blendNew(.5, texture[0], .5, texture[1]);
					splitTexture[1] = texture[1];
					splitTexture[2] = PdVector.blendNew(.5, texture[1], .5, texture[2]);
					
					anotherSplitTexture[0] = PdVector.copyNew(splitTexture[0]);
					anotherSplitTexture[1] = PdVector.copyNew(splitTexture[2]);
					anotherSplitTexture[2] = PdVector.copyNew(texture[0]);
					
					texture[1] = texture[2];
					texture[2] = texture[0];
					texture[0] = PdVector.copyNew(splitTexture[2]);
					
					m_elementTexture.addElement(splitTexture);
					m_elementTexture.addElement(anotherSplitTexture);
				}

				if (m_bHasElementColors) {
					// Two entries are appended per list, one for each new piece, in the same order
					// as the triangle records.
					m_elementColor.addElement(m_elementColor.elementAt(neighbour));
					m_elementColor.addElement(m_elementColor.elementAt(neighbour));
				}

				if (m_bHasElementBackColors) {
					m_elementBackColor.addElement(m_elementBackColor.elementAt(neighbour));
					m_elementBackColor.addElement(m_elementBackColor.elementAt(neighbour));
				}

				if (m_bHasElementNormals) {
					m_elementNormal.addElement(PdVector.copyNew((PdVector) m_elementNormal.elementAt(neighbour)));
					m_elementNormal.addElement(PdVector.copyNew((PdVector) m_elementNormal.elementAt(neighbour)));
				}

				for (int vf=0; vf<m_numVectorFields; vf++) {
					if ( m_vectorFieldIsBasedOn[vf] == 1 ) {
						m_vectorField[vf].addElement(PdVector.copyNew((PdVector) m_vectorField[vf].elementAt(neighbour)));
						m_vectorField[vf].addElement(PdVector.copyNew((PdVector) m_vectorField[vf].elementAt(neighbour)));
					}
				}

				// The kept neighbour and newSplit now flank the neighbour's split edge at n, so
				// they take the roles of current triangle and split half for the next step of the
				// walk.
				splitTri = origNeighbour;
				splitSide = newSplitSide;
				triangleInfo = neighbourInfo;
				splitTriangle = newSplitTriangle;

			} else if (neighbourInfo[5] == splitTri) {
				// The neighbour has to be split also.
				// This special case is necessary to maintain symmetry in refinement.

				int origNeighbour = neighbour;
				// Here the cut edge is the neighbour's edge between corners 3 and 1. With
				// neighbour (p, q, r), m on r-p and n on q-r, the pieces are newSplit (n, p, q),
				// anotherSplit (m, p, n) and the kept neighbour (m, n, r).
				int newSplitSide = m_noe;
				int anotherSplitSide = m_noe+1;
				int[] newSplitTriangle = new int[7];
				// Type transitions here: START stays START with LEFT and R_RIGHT; LEFT stays LEFT
				// with L_LEFT and RIGHT; RIGHT stays RIGHT with START and LEFT; L_LEFT or R_RIGHT
				// become L_LEFT with RIGHT and START.
				int[] anotherSplitTriangle = new int[7];
				
				// Update the triangle information.
				if (neighbourInfo[TRIANGLE_TYPE] == START) {
					neighbourInfo[TRIANGLE_TYPE] = START;
					newSplitTriangle[TRIANGLE_TYPE] = LEFT;
					anotherSplitTriangle[TRIANGLE_TYPE] = R_RIGHT;
				} else if (neighbourInfo[TRIANGLE_TYPE] == LEFT) {
					neighbourInfo[TRIANGLE_TYPE] = LEFT;
					newSplitTriangle[TRIANGLE_TYPE] = L_LEFT;
					anotherSplitTriangle[TRIANGLE_TYPE] = RIGHT;
				} else if (neighbourInfo[TRIANGLE_TYPE] == RIGHT) {
					neighbourInfo[TRIANGLE_TYPE] = RIGHT;
					newSplitTriangle[TRIANGLE_TYPE] = START;
					anotherSplitTriangle[TRIANGLE_TYPE] = LEFT;
				} else if(neighbourInfo[TRIANGLE_TYPE] == L_LEFT || neighbourInfo[TRIANGLE_TYPE] == R_RIGHT) {
					neighbourInfo[TRIANGLE_TYPE] = L_LEFT;
					newSplitTriangle[TRIANGLE_TYPE] = RIGHT;
					anotherSplitTriangle[TRIANGLE_TYPE] = START;
				}
				
				// Split the neighbour element into three triangles.
				newSplitTriangle[1] = nextEdge;
				newSplitTriangle[2] = neighbourInfo[1];
				newSplitTriangle[3] = neighbourInfo[2];
				
				anotherSplitTriangle[1] = newEdge;
				anotherSplitTriangle[2] = neighbourInfo[1];
				anotherSplitTriangle[3] = nextEdge;
				
				neighbourInfo[2] = nextEdge;
				neighbourInfo[1] = newEdge;
				
				
				// Update the neighbour information.
				anotherSplitTriangle[4] = newSplitSide;
				
				// anotherSplit shares p-n with newSplit and m-n with the kept neighbour. The
				// former slot-6 neighbour across p-q now borders newSplit, so its back reference
				// is redirected before newSplit inherits it.
				if (neighbourInfo[6] != -1) {
					int[] nextNeighbourInfo = (int[]) m_triangleInfo.elementAt(neighbourInfo[6]);
					
					for (int neighbourIndex=4; neighbourIndex<7; neighbourIndex++) {
						if (nextNeighbourInfo[neighbourIndex] == origNeighbour) {
							nextNeighbourInfo[neighbourIndex] = newSplitSide;
							break;
						}
					}
				}
				
				newSplitTriangle[4] = neighbourInfo[6];
				
				neighbourInfo[6] = anotherSplitSide;
				newSplitTriangle[6] = anotherSplitSide;
				
				anotherSplitTriangle[5] = origNeighbour;
				
				
				// Same pairing test as in the other three-way case, deciding whether anotherSplit
				// or the kept neighbour borders the current triangle along the cut edge.
				if (triangleInfo[2] != neighbourInfo[3] && triangleInfo[3] != neighbourInfo[3]) {
					if (triangleInfo[1] == newEdge)	triangleInfo[6] = anotherSplitSide;
					else triangleInfo[4] = anotherSplitSide;
					
					if (splitTriangle[1] == newEdge)	splitTriangle[5] = origNeighbour;
					else splitTriangle[4] = origNeighbour;
					
					anotherSplitTriangle[6] = splitTri;
					neighbourInfo[5] = splitSide;

				} else {
					if (triangleInfo[1] == newEdge)	triangleInfo[6] = origNeighbour;
					else triangleInfo[4] = origNeighbour;
					
					if (splitTriangle[1] == newEdge)	splitTriangle[5] = anotherSplitSide;
					else splitTriangle[4] = anotherSplitSide;
					
					anotherSplitTriangle[6] = splitSide;
					neighbourInfo[5] = splitTri;
				}

				m_triangleInfo.addElement(newSplitTriangle);
				m_triangleInfo.addElement(anotherSplitTriangle);
				m_noe = m_noe + 2;

				if (m_bHasElementTexture) {
					PdVector[] texture = (PdVector[]) m_elementTexture.elementAt(neighbour);
					
					PdVector[] splitTexture = new PdVector[3];
					PdVector[] anotherSplitTexture = new PdVector[3];
					// For (p, q, r) with coordinates t0, t1, t2: newSplit (n, p, q) gets
					// mid(t1,t2), t0, t1; anotherSplit (m, p, n) gets mid(t0,t2), t0 and that
					// first midpoint; the kept (m, n, r) gets copies of both midpoints and keeps
					// t2.
					splitTexture[0] = PdVector.blendNew(.5, texture[1], .5, texture[2]);
					splitTexture[1] = PdVector.copyNew(texture[0]);
					splitTexture[2] = texture[1];
					
					anotherSplitTexture[0] = PdVector.blendNew(.5, texture[0], .5, texture[2]);
					anotherSplitTexture[1] = texture[0];
					anotherSplitTexture[2] = PdVector.copyNew(splitTexture[0]);
					
					texture[0] = PdVector.copyNew(anotherSplitTexture[0]);
					texture[1] = PdVector.copyNew(anotherSplitTexture[2]);
					
					m_elementTexture.addElement(splitTexture);
					m_elementTexture.addElement(anotherSplitTexture);
				}

				if (m_bHasElementColors) {
					m_elementColor.addElement(m_elementColor.elementAt(neighbour));
					m_elementColor.addElement(m_elementColor.elementAt(neighbour));
				}

				if (m_bHasElementBackColors) {
					m_elementBackColor.addElement(m_elementBackColor.elementAt(neighbour));
					m_elementBackColor.addElement(m_elementBackColor.elementAt(neighbour));
				}

				if (m_bHasElementNormals) {
					m_elementNormal.addElement(PdVector.copyNew((PdVector) m_elementNormal.elementAt(neighbour)));
					m_elementNormal.addElement(PdVector.copyNew((PdVector) m_elementNormal.elementAt(neighbour)));
				}

				for (int vf=0; vf<m_numVectorFields; vf++) {
					if ( m_vectorFieldIsBasedOn[vf] == 1 ) {
						m_vectorField[vf].addElement(PdVector.copyNew((PdVector) m_vectorField[vf].elementAt(neighbour)));
						m_vectorField[vf].addElement(PdVector.copyNew((PdVector) m_vectorField[vf].elementAt(neighbour)));
					}
				}

				// As in the other case, the kept neighbour and newSplit share the split edge at n
				// and become the current pair.
				splitTri = origNeighbour;
				splitSide = newSplitSide;
				triangleInfo = neighbourInfo;
				splitTriangle = newSplitTriangle;
			}

			// The next step crosses the edge that carries nextEdge.
			newEdge = nextEdge;
			neighbour = nextNeighbour;
			
		} // loop around point to refine
		
		// This is the last split of the refinement.
		
		int newSplitSide = m_noe;
		// Final two-way split of a neighbour whose split edge is the cut edge, with the same
		// corner pattern and type transitions as the opening split: (p, q, r) with m on q-r
		// becomes newSplit (m, p, q) and kept (m, r, p).
		int[] newSplitTriangle = new int[7];
		
		// Update the triangle information.
		if (neighbourInfo[TRIANGLE_TYPE] == START) {
			neighbourInfo[TRIANGLE_TYPE] = RIGHT;
			newSplitTriangle[TRIANGLE_TYPE] = LEFT;
		} else if (neighbourInfo[TRIANGLE_TYPE] == LEFT) {
			neighbourInfo[TRIANGLE_TYPE] = START;
			newSplitTriangle[TRIANGLE_TYPE] = L_LEFT;
		} else if (neighbourInfo[TRIANGLE_TYPE] == RIGHT) {
			neighbourInfo[TRIANGLE_TYPE] = R_RIGHT;
			newSplitTriangle[TRIANGLE_TYPE] = START;
		} else if (neighbourInfo[TRIANGLE_TYPE] == L_LEFT || neighbourInfo[TRIANGLE_TYPE] == R_RIGHT) {
			neighbourInfo[TRIANGLE_TYPE] = LEFT;
			newSplitTriangle[TRIANGLE_TYPE] = RIGHT;
		}
		
		// Split the neighbour element into two triangles.
		newSplitTriangle[1] = newEdge;
		newSplitTriangle[2] = neighbourInfo[1];
		newSplitTriangle[3] = neighbourInfo[2];
		
		neighbourInfo[2] = neighbourInfo[3];
		neighbourInfo[3] = neighbourInfo[1];
		neighbourInfo[1] = newEdge;
		

		// Update the neighbour indices.

		if (neighbourInfo[6] != -1) {
			// The former slot-6 neighbour across p-q now borders newSplit, so its back reference
			// is redirected.
			int[] nextNeighbourInfo = (int[]) m_triangleInfo.elementAt(neighbourInfo[6]);
			
			for (int neighbourIndex=4; neighbourIndex<7; neighbourIndex++) {
				if (nextNeighbourInfo[neighbourIndex] == neighbour) {
					nextNeighbourInfo[neighbourIndex] = newSplitSide;
					break;
				}
			}
		}
		
		newSplitTriangle[4] = neighbourInfo[6];
		neighbourInfo[4] = neighbourInfo[5];
		newSplitTriangle[6] = neighbour;
		neighbourInfo[5] = newSplitSide;

		// Pairing test: if the kept neighbour's corner 2 (r in the example) is not corner 2 or 3
		// of the current record, newSplit borders the current triangle; otherwise the kept
		// neighbour does.
		if (triangleInfo[2] != neighbourInfo[2]	&& triangleInfo[3] != neighbourInfo[2]) {
			if (triangleInfo[1] == newEdge)	{
				triangleInfo[6] = newSplitSide;
			} else {
				triangleInfo[4] = newSplitSide;
			}
			
			if (splitTriangle[1] == newEdge) splitTriangle[5] = neighbour;
			else splitTriangle[4] = neighbour;
			
			neighbourInfo[6] = splitSide;
			newSplitTriangle[5] = splitTri;
		} else {
			if (triangleInfo[1] == newEdge)	{
				triangleInfo[6] = neighbour;
			} else {
				triangleInfo[4] = neighbour;
			}
			
			if (splitTriangle[1] == newEdge) splitTriangle[5] = newSplitSide;
			else splitTriangle[4] = newSplitSide;
			
			neighbourInfo[6] = splitTri;
			newSplitTriangle[5] = splitSide;
		}

		m_triangleInfo.addElement(newSplitTriangle);
		m_noe++;

		// Texture coordinates are split as in the opening two-way split.
		if (m_bHasElementTexture) {
			PdVector[] texture = (PdVector[]) m_elementTexture.elementAt(neighbour);
			PdVector[] splitTexture = new PdVector[3];
			splitTexture[0] = PdVector.blendNew(.5, texture[1], .5, texture[2]);
			splitTexture[1] = PdVector.copyNew(texture[0]);
			splitTexture[2] = texture[1];
			
			texture[1] = texture[2];
			texture[2] = texture[0];
			texture[0] = PdVector.copyNew(splitTexture[0]);

			m_elementTexture.addElement(splitTexture);
		}
		
		if (m_bHasElementColors) m_elementColor.addElement(m_elementColor.elementAt(neighbour));
		if (m_bHasElementBackColors) m_elementBackColor.addElement(m_elementBackColor.elementAt(neighbour));
		if (m_bHasElementNormals) m_elementNormal.addElement(PdVector.copyNew((PdVector) m_elementNormal.elementAt(neighbour)));
		
		for (int vf=0; vf<m_numVectorFields; vf++) {
			if ( m_vectorFieldIsBasedOn[vf] == 1 ) {
				m_vectorField[vf].addElement(PdVector.copyNew((PdVector) m_vectorField[vf].elementAt(neighbour)));
			}
		}

	}

	/**
	 * Computes the vertex for an edge, or gets the index of the new vertex,
	 * if it already exists.
	 * @param  a,b vertex indices of edge.
	 * @return	   index of vertex computed by this method.
	 */

	private	int  refineEdge (int a, int bIndex) {

		// The edge is given by two m_vertexInfo indices in either order. neighbourInfo holds their
		// records, whose rings this method rewrites.
		int[] vIndex = new int[2];	// Index numbers of parents
										// in old list.
		vIndex[0] = a;
		vIndex[1] = bIndex;

		int[][] neighbourInfo = new int[2][];	// Vertex information
												// of a and b.
	
		int[] vNum =  new int[2];		// Length of vertex information of a and b.

		for (int i=0; i<2; i++) {
			neighbourInfo[i] = (int[]) m_vertexInfo.elementAt(vIndex[i]);
			vNum[i] = neighbourInfo[i].length;
		}
	
		// See if the edge has already been refined.
		
		boolean	isRefined = true;	// True if b is no direct
									// neighbour of a anymore.
		int k = NN_START;
		// When an edge is split, each endpoint's ring gets the new vertex in place of the other
		// endpoint (below), so b missing from a's ring means this edge was split before.
		while (isRefined && k < vNum[0]) {
			if (neighbourInfo[0][k] == vIndex[1]) isRefined = false;
			k++;
		}
		
		// The new vertex lies one grade above the finer endpoint: endpoints of grade 1 and 2 give
		// grade 3.
		int newRefinement = (((neighbourInfo[0][REFINEMENT_GRADE] > neighbourInfo[1][REFINEMENT_GRADE])?(neighbourInfo[0][REFINEMENT_GRADE] + 1):(neighbourInfo[1][REFINEMENT_GRADE] + 1)));
		// If it exists return it's index.
		if (isRefined) {
			// Each ring entry of a is walked toward coarser vertices through its finer parent
			// until its grade is at most newRefinement, and the vertex whose parents are exactly a
			// and b is returned. If none matches, a warning is printed and 0 is returned.
			k = NN_START;
			while (k < vNum[0]) {
				int tempIndex = neighbourInfo[0][k];
				if (tempIndex != -1) {
					int[] vertexInfo = (int[]) m_vertexInfo.elementAt(tempIndex);
					while (vertexInfo[REFINEMENT_GRADE] > newRefinement) {
						// Vertex has been refined more then the two original vertices, find new vertex.
						if (((int[]) m_vertexInfo.elementAt(vertexInfo[PARENT_EDGE_0]))[REFINEMENT_GRADE] > ((int[]) m_vertexInfo.elementAt(vertexInfo[PARENT_EDGE_1]))[REFINEMENT_GRADE]) {
							tempIndex = vertexInfo[PARENT_EDGE_0];
						} else {
							tempIndex = vertexInfo[PARENT_EDGE_1];
						}
						vertexInfo = (int[]) m_vertexInfo.elementAt(tempIndex);
					}
					if ((vertexInfo[PARENT_EDGE_0] == vIndex[0] && vertexInfo[PARENT_EDGE_1] ==	vIndex[1])	|| (vertexInfo[PARENT_EDGE_0] == vIndex[1] && vertexInfo[PARENT_EDGE_1] == vIndex[0])) {
						return tempIndex;
					}
				}
				k++;
			}
            PsDebug.warning("Index of existing vertex not found.");
			return 0;
		}
		
		// A boundary edge vertex gets four ring slots and keeps POSITION 0, which is BOUNDARY; an
		// interior one gets six, the regular valence.
		int[] centerVTemp;

		// Create new vertex info.
		if (edgeIsBoundary(neighbourInfo[0], vIndex[1])) {
			centerVTemp = new int [NN_START+4];
		} else {
			centerVTemp = new int[NN_START+6];
			centerVTemp[POSITION] = INTERIOR;
		}
		
		// INDEX -1 keeps the vertex out of the output mesh until refineTriangle assigns one;
		// vertices created only to complete a stencil in getButterflyVertices keep -1.
		centerVTemp[INDEX] = -1;
		centerVTemp[REFINEMENT_GRADE] = newRefinement;
		centerVTemp[SUBDIVISION_GRADE] = newRefinement;
		centerVTemp[PARENT_EDGE_0] = vIndex[0];
		centerVTemp[PARENT_EDGE_1] = vIndex[1];
		// Ring layout of a new vertex: slot 0 is a and slot 3 is b; slots 1 and 2 hold the common
		// neighbours on one side and slots 4 and 5 those on the other, filled below.
		centerVTemp[NN_START + 0] = vIndex[0];
		centerVTemp[NN_START + 3] = vIndex[1];

		// partNum[i] is the ring position where endpoint i lists the other endpoint, or -1 if it
		// is absent.
		int[] partNum = new int[2];
		for (int i=0; i<2; i++) {
			partNum[i] = -1;
			k = NN_START;
			while (partNum[i] == -1 && k < vNum[i]) {
				if (neighbourInfo[i][k] == vIndex[1-i]) partNum[i] = k;
				k++;
			}
		}

		// The stencil is read before the rings change in the next step, because
		// getButterflyVertices locates vertices relative to partNum.
		int[][] butterflyVertices;
		// Special vertex ordering, first four vertex indices are the
		// two endpoints, and their neighbours.

		if (centerVTemp[POSITION] == INTERIOR) {
			butterflyVertices = getButterflyVertices(vIndex, partNum, neighbourInfo, true);
		} else {
			butterflyVertices = getButterflyVertices(vIndex, partNum, neighbourInfo, false);
		}
				
		// Change the neighbourInfo neighbour list to point at new neighbour.
		for (int i=0; i<2; i++) {
			// Each endpoint now lists the new vertex, numbered m_novAll, in place of the other
			// endpoint; this replacement is what the test at the top of this method detects.
			neighbourInfo[i][partNum[i]] = m_novAll;
		}

		// If we are inserting a vertex on boundary, things get trickier.
		if (centerVTemp[POSITION] == BOUNDARY && m_bHasBoundary) {
			// Search the boundary for one of the vertices.
			// If found, append the new vertex in the correct place in the boundary vector.
			int nOB = m_boundary.length;
			boolean found = false;
			// Only consecutive positions bv and bv+1 of a list are tested. A match shifts the tail
			// one place and puts the new number between them, so a list 3, 8, 5 whose edge 8-5 is
			// split becomes 3, 8, N, 5.
			for (int b=0; b<nOB; b++) {
				int nobV = m_boundary[b].getSize();
				for (int bv=0; bv<nobV-1; bv++) {
					if ( (m_boundary[b].m_data[bv] == vIndex[0] && m_boundary[b].m_data[bv+1] == vIndex[1])
					   ||(m_boundary[b].m_data[bv] == vIndex[1] && m_boundary[b].m_data[bv+1] == vIndex[0]) ) {
						// Edge is on boundary, append the new vertex in the vector.
						m_boundary[b].setSize(nobV+1);
						for (int bv1=nobV; bv1>bv+1; bv1--) {
							m_boundary[b].m_data[bv1] = m_boundary[b].m_data[bv1-1];
						}
						m_boundary[b].m_data[bv+1] = m_novAll;
						found = true;
					}
					if (found) break;
				}
				if (found) break;
			}
		}
		
		// ----------------------------------------------------------------------------------------------
		
		// Positions of the neighbours of a (index 0) and b (index 1) next to the edge
		// in their neighbour lists, -1 if there is none on a boundary.
		int[][] positionIndex = new int[2][2];
		// positionIndex[i][0] and [1] are the ring positions just before and after the other
		// endpoint in endpoint i's ring. They wrap around for interior edges and are -1 past the
		// open end of a boundary ring, and are then turned into vertex indices.
		for (int i=0; i<2; i++) {
			if (partNum[i] == vNum[i]-1) {
				if (centerVTemp[POSITION] == INTERIOR) {
					positionIndex[i][1] = NN_START;
				} else {
					positionIndex[i][1] = -1;
				}
			} else {
				positionIndex[i][1] = partNum[i] + 1;
			}
			if (partNum[i] == NN_START) {
				if (centerVTemp[POSITION] == INTERIOR) {
					positionIndex[i][0] = vNum[i]-1;
				} else {
					positionIndex[i][0] = -1;
				}
			} else {
				positionIndex[i][0] = partNum[i] - 1;
			}
		}
		
		// Generate search list for neighbours.
		for (int i=0; i<2; i++) {
			for (int j=0; j<2; j++) {
				if (positionIndex[i][j] != -1) {
					positionIndex[i][j] = neighbourInfo[i][positionIndex[i][j]];
				}
			}
		}

		// Get the common neighbours of a and b.
		
		int[][] neighbourInfoWithReference = new int[2][2];
		// Each of those neighbours is walked back to the new vertex's grade. If it then has that
		// grade, its reference is its parent other than the endpoint; if it is coarser, it is its
		// own reference and positionIndex is cleared, since there is no vertex on this level to
		// link.
		for (int i=0; i<2; i++) {
			for (int j=0; j<2; j++) {
				if (positionIndex[i][j] != -1) {
					// Walk up to the vertex with the refinement grade of the new vertex.
					int[] nextNeighbourInfo = (int[]) m_vertexInfo.elementAt(positionIndex[i][j]);
					while (nextNeighbourInfo[REFINEMENT_GRADE] > newRefinement) {
						if (nextNeighbourInfo[PARENT_EDGE_0] == vIndex[i]) {
							positionIndex[i][j] = nextNeighbourInfo[PARENT_EDGE_1];
						} else {
							positionIndex[i][j] = nextNeighbourInfo[PARENT_EDGE_0];
						}
						nextNeighbourInfo = (int[]) m_vertexInfo.elementAt(positionIndex[i][j]);
					}
					if (nextNeighbourInfo[REFINEMENT_GRADE] == newRefinement) {
						// Neighbour vertex originates from the same refinement step as the inserted vertex.
						if (nextNeighbourInfo[PARENT_EDGE_0] == vIndex[i]) {
							neighbourInfoWithReference[i][j] = nextNeighbourInfo[PARENT_EDGE_1];
						} else {
							neighbourInfoWithReference[i][j] = nextNeighbourInfo[PARENT_EDGE_0];
						}
					} else {
						// Neighbour vertex lies at a lower level than the inserted vertex.
						neighbourInfoWithReference[i][j] = positionIndex[i][j];
						positionIndex[i][j] = -1;
					}
				} else {
					neighbourInfoWithReference[i][j] = -1;
				}
			}
		}
		
		// Common neighbours.
		int[][] commonNeighbours = new int[2][2];
		for (int i=0; i<2; i++) {
			for (int j=0; j<2; j++) {
				commonNeighbours[i][j] = -1;
			}
		}
		boolean commonFound = false;
		// Equal references seen from a and from b identify a triangle on one side of the edge. The
		// first match fills column 0 and a second fills column 1; these pairs become the new
		// vertex's ring slots 1 and 2 and, for interior vertices, 4 and 5.
		for (int i=0; i<2; i++) {
			for (int j=0; j<2; j++) {
				if ((neighbourInfoWithReference[0][i] == neighbourInfoWithReference[1][j]) && (neighbourInfoWithReference[0][i] != -1)) {
					if (commonFound) {
						commonNeighbours[0][1] = positionIndex[0][i];
						commonNeighbours[1][1] = positionIndex[1][j];
					} else {
						commonNeighbours[0][0] = positionIndex[0][i];
						commonNeighbours[1][0] = positionIndex[1][j];
						commonFound = true;// This is the first common neighbour.
					}
				}
			}
		}
		
		// Get common neighbours for center vertex.
		centerVTemp[NN_START+1] = commonNeighbours[0][0];
		centerVTemp[NN_START+2] = commonNeighbours[1][0];
		if (centerVTemp[POSITION] == INTERIOR) {
			centerVTemp[NN_START+4] = commonNeighbours[1][1];
			centerVTemp[NN_START+5] = commonNeighbours[0][1];
		}
		
		// Add center vertex to the neighbour lists of the common neighbours.
		for (int i=0; i<2; i++) {
			// Each common neighbour gets the new vertex in one of its slots 1, 2, 4 or 5. The slot
			// depends on whether that neighbour was created on an edge of a or of b, and on which
			// vertex already fills the matching slot; for boundary edges only column 0 is used.
			for (int j=0; j<2; j++) {
				if ((j != 0  && centerVTemp[POSITION] != INTERIOR) || commonNeighbours[i][j] == -1) {
					// j must be 0 for boundary.
				} else {
					int[] vertexInf = (int[]) m_vertexInfo.elementAt(commonNeighbours[i][j]);

					if (commonNeighbours[1-i][j] == -1) {

						// Belongs to only one endpoint so check, which of PARENT_EDGE_0 and PARENT_EDGE_1 it belongs to.
						if(vertexInf[NN_START+1] == -1 && vertexInf[NN_START+2] == -1) {
							if(vertexInf[PARENT_EDGE_0] == vIndex[i]) {
								vertexInf[NN_START+1] = m_novAll;
							} else {
								vertexInf[NN_START+2] = m_novAll;
							}
						} else {
							if(vertexInf[PARENT_EDGE_1] == vIndex[i]) {
								vertexInf[NN_START+4] = m_novAll;
							} else {
								vertexInf[NN_START+5] = m_novAll;
							}
						}
					} else {
						// Belongs to both endpoints, replace the old one.
						// Check by which parent edge the neighbour is associated.
						if(vertexInf[PARENT_EDGE_0] == vIndex[i]) {
							// PARENT_EDGE_0, see to which edge the other neighbour belongs.
							if (vertexInf[NN_START+2] == commonNeighbours[1-i][j]) {
								vertexInf[NN_START+1] = m_novAll;
							} else {
								vertexInf[NN_START+5] = m_novAll;
							}
						} else {
							// PARENT_EDGE_1, see to which edge the other neighbour belongs.
							if (vertexInf[NN_START+1] == commonNeighbours[1-i][j]) {
								vertexInf[NN_START+2] = m_novAll;
							} else {
								vertexInf[NN_START+4] = m_novAll;
							}
						}
					}
				}
			}
		}

		// Appending makes the record's index equal the old m_novAll, the number already written
		// into rings and boundary lists above.
		m_vertexInfo.addElement(centerVTemp);
		m_novAll++;

		// computeVertex appends the position and vertex attributes at the same index.
		if (centerVTemp[POSITION] == INTERIOR) {
			computeVertex(butterflyVertices, true, centerVTemp[REFINEMENT_GRADE]);
		} else {
			computeVertex(butterflyVertices, false, centerVTemp[REFINEMENT_GRADE]);
		}

		return m_novAll-1;
	}


	/**
	 * Gets the butterfly vertices for an edge.
	 * @param parentVert array with indices of endpoints of edge.
	 * @param partNum array with indices of neighbour endpoint in
	 * neighbourhood vectors of endpoints.
	 * @param neighbourInfo neighbourhood information for endpoints.
	 * @param isInterior if true all neighbours are there, else -2 is
	 * filled in for missing neighbours.
	*/

	private	int[][]		getButterflyVertices(int[] parentVert, int[] partNum, int[][] neighbourInfo, boolean isInterior) {

		int[] vNum = new int[2];
		for (int i=0; i<2; i++) vNum[i] = neighbourInfo[i].length;
		
		int[][] butterflyVertices;
		
		int[][] butterflyVerticesTemp = new int[2][4];
		
		// For each endpoint i, temp[i][1] and [2] are the ring entries just before and after the
		// other endpoint, and temp[i][0] and [3] the next ones outward, wrapping around the ring.
		// -2 marks a slot that would cross an open boundary.
		for (int i=0; i<2; i++) {
			// Left vertex
			if (partNum[i] == NN_START){ //b is first (other) parent index so already on neighbour list.
				if (isInterior) {
					butterflyVerticesTemp[i][0] = neighbourInfo[i][vNum[i]-2];
					butterflyVerticesTemp[i][1] = neighbourInfo[i][vNum[i]-1];
				} else {
					butterflyVerticesTemp[i][0] = -2;
					butterflyVerticesTemp[i][1] = -2;
				}
			} else if (partNum[i] == NN_START+1) {
				//New vertex is first neighbour on list.
				butterflyVerticesTemp[i][1] = neighbourInfo[i][NN_START+0];
				if (edgeIsBoundary(neighbourInfo[i], butterflyVerticesTemp[i][1])) {
					butterflyVerticesTemp[i][0] = -2;
				} else {
					butterflyVerticesTemp[i][0] = neighbourInfo[i][vNum[i]-1];
				}
			} else {
				butterflyVerticesTemp[i][0] = neighbourInfo[i][partNum[i]-2];
				butterflyVerticesTemp[i][1] = neighbourInfo[i][partNum[i]-1];
			}
				
			// Right vertex
			if (partNum[i] == vNum[i]-1) {
				//First neighbour.
				if (isInterior) {
					butterflyVerticesTemp[i][3] = neighbourInfo[i][NN_START+1];
					butterflyVerticesTemp[i][2] = neighbourInfo[i][NN_START+0];
				} else {
					butterflyVerticesTemp[i][3] = -2;
					butterflyVerticesTemp[i][2] = -2;
				}
			} else if (partNum[i] == vNum[i]-2) { 
				// New vertex is last neighbour, problem with neighourhood list structure, before last comes first.
				butterflyVerticesTemp[i][2] = neighbourInfo[i][vNum[i]-1];
				if (edgeIsBoundary(neighbourInfo[i], butterflyVerticesTemp[i][2])) {
					butterflyVerticesTemp[i][3] = -2;
				} else {
					butterflyVerticesTemp[i][3] = neighbourInfo[i][NN_START];
				}
			} else {
				butterflyVerticesTemp[i][3] = neighbourInfo[i][partNum[i]+2];
				butterflyVerticesTemp[i][2] = neighbourInfo[i][partNum[i]+1];
			}
		}
		// We now get the correct refinement grade vertices.
		
		if (neighbourInfo[0][REFINEMENT_GRADE] == neighbourInfo[1][REFINEMENT_GRADE]) {
			// Both endpoints have the same refinement grade.
			for (int j=0; j<4; j++) {
				// Equal grades: every stencil vertex is walked back through its parent other than
				// endpoint i until it lies on the endpoints' grade.
				for (int i=0; i<2; i++) {
					if (butterflyVerticesTemp[i][j] > -1) {
						int vertexIndex = butterflyVerticesTemp[i][j];
						int[] vertexInfo = (int[]) m_vertexInfo.elementAt(vertexIndex);
						while (vertexInfo[REFINEMENT_GRADE] > neighbourInfo[0][REFINEMENT_GRADE]) {
							// Vertex has been refined more then the two original vertices, find new vertex.
							if (vertexInfo[PARENT_EDGE_0] == parentVert[i]) {
								vertexIndex = vertexInfo[PARENT_EDGE_1];
							} else {
								vertexIndex = vertexInfo[PARENT_EDGE_0];
							}
							vertexInfo = (int[]) m_vertexInfo.elementAt(vertexIndex);
						}
						butterflyVerticesTemp[i][j] = vertexIndex;
					}
				}
			}

			// Beyond level 0, where both endpoints have an inner entry of -1 on the same side, one
			// shared vertex is created by refineEdge between their outer entries. Outer entries
			// still at -1 are created by splitting from the inner entry toward a coarser ring
			// neighbour until the grade matches. For i 1 with a valence-3 interior inner vertex,
			// the entry is copied from the other endpoint instead.
			if (neighbourInfo[0][REFINEMENT_GRADE] != 0) {
				// Otherwise it is a first step.
				if (butterflyVerticesTemp[0][1] == butterflyVerticesTemp[1][1] && butterflyVerticesTemp[0][1] == -1) {
					// The top of the left triangle is not on the same level. Create one vertex.
					butterflyVerticesTemp[0][1] = refineEdge(butterflyVerticesTemp[0][0], butterflyVerticesTemp[1][0]);
					butterflyVerticesTemp[1][1] = butterflyVerticesTemp[0][1];
				} else if (butterflyVerticesTemp[0][1] == butterflyVerticesTemp[1][2] && butterflyVerticesTemp[0][1] == -1) {
					// The top of the left triangle is not on the same level. Create one vertex.
					butterflyVerticesTemp[0][1] = refineEdge(butterflyVerticesTemp[0][0], butterflyVerticesTemp[1][3]);
					butterflyVerticesTemp[1][2] = butterflyVerticesTemp[0][1];
				}

				if (butterflyVerticesTemp[0][2] == butterflyVerticesTemp[1][2] && butterflyVerticesTemp[0][2] == -1) {
					// The top of the right triangle is not on the same level. Create one vertex.
					butterflyVerticesTemp[0][2] = refineEdge(butterflyVerticesTemp[0][3], butterflyVerticesTemp[1][3]);
					butterflyVerticesTemp[1][2] = butterflyVerticesTemp[0][2];
				} else if (butterflyVerticesTemp[0][2] == butterflyVerticesTemp[1][1] && butterflyVerticesTemp[0][2] == -1) {
					// The top of the right triangle is not on the same level. Create one vertex.
					butterflyVerticesTemp[0][2] = refineEdge(butterflyVerticesTemp[0][3], butterflyVerticesTemp[1][0]);
					butterflyVerticesTemp[1][1] = butterflyVerticesTemp[0][2];
				}
				
				for (int i=0; i<2; i++) {
					for (int j=0; j<2; j++) {
						if (butterflyVerticesTemp[i][j*3] == -1) {
							// Find the vertex with a lower refinement grade.
							int redun = -1;
							int[] vertexInfo = ((int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[i][1+j]));
							int nNN = vertexInfo.length;
							if (!((i == 1) && (nNN == NN_START+3) && (vertexInfo[POSITION] == INTERIOR))) {
								// Search the position of the endpoint in the neighbour list.
								for (int k=NN_START; k<nNN; k++) {
									int tempInt = vertexInfo[k];
									if (vertexInfo[k] != -1) {
										int[] inf = (int[]) m_vertexInfo.elementAt(tempInt);
										while (inf[REFINEMENT_GRADE] > neighbourInfo[0][REFINEMENT_GRADE]) {
											if (inf[PARENT_EDGE_0] == butterflyVerticesTemp[i][1+j]) {
												tempInt = inf[PARENT_EDGE_1];
											} else {
												tempInt = inf[PARENT_EDGE_0];
											}
											inf = ((int[]) m_vertexInfo.elementAt(tempInt));
										}
									}
									if (tempInt == parentVert[i]) {
										redun = k;
										break;
									}
								}
								int index;
								if (redun == NN_START) {
									if (((int[]) m_vertexInfo.elementAt(vertexInfo[NN_START+1]))[REFINEMENT_GRADE] < neighbourInfo[0][REFINEMENT_GRADE]) {
										index = NN_START+1;
									} else {
										index = nNN-1;
									}
								} else {
									if (((int[]) m_vertexInfo.elementAt(vertexInfo[redun-1]))[REFINEMENT_GRADE] < neighbourInfo[0][REFINEMENT_GRADE]) {
										index = redun-1;
									} else if (redun == nNN-1) {
										index = NN_START+0;
									} else {
										index = redun+1;
									}
								}
								int centerParEdge = refineEdge(butterflyVerticesTemp[i][1+j], vertexInfo[index]);
								vertexInfo = (int[]) m_vertexInfo.elementAt(centerParEdge);
								// Refine until the refinement grade is reached.
								while (vertexInfo[REFINEMENT_GRADE] > neighbourInfo[0][REFINEMENT_GRADE]) {
									centerParEdge = refineEdge(butterflyVerticesTemp[i][1+j], centerParEdge);
									vertexInfo = (int[]) m_vertexInfo.elementAt(centerParEdge);
								}
								butterflyVerticesTemp[i][j*3] = centerParEdge;
							} else {
								// Take the vertex from the other endpoint.
								if (butterflyVerticesTemp[i][1+j] == butterflyVerticesTemp[(i+1)%2][1]) {
									butterflyVerticesTemp[i][j*3] = butterflyVerticesTemp[(i+1)%2][0];
								} else {
									butterflyVerticesTemp[i][j*3] = butterflyVerticesTemp[(i+1)%2][3];
								}
							}
						}
					}
				}
			}

		} else {
			// Different grades: coarsestIndex names the coarser endpoint. Its stencil is moved to
			// the finer endpoint's grade by walking back or by splitting toward the coarse
			// endpoint, and the finer endpoint's outer entries are walked back to its own grade.
			int coarsestIndex;
			if (neighbourInfo[0][REFINEMENT_GRADE] < neighbourInfo[1][REFINEMENT_GRADE]) {
				coarsestIndex = 0;
			} else {
				coarsestIndex = 1;
			}
			for (int j=0; j<4; j++) {
				if (butterflyVerticesTemp[coarsestIndex][j] == -2) {
				} else {
					int vertexIndex = butterflyVerticesTemp[coarsestIndex][j];
					int[] vertexInfo = (int[]) m_vertexInfo.elementAt(vertexIndex);
					while (vertexInfo[REFINEMENT_GRADE] > neighbourInfo[1-coarsestIndex][REFINEMENT_GRADE]) {
						if (vertexInfo[PARENT_EDGE_0] == parentVert[coarsestIndex]) {
							vertexIndex = vertexInfo[PARENT_EDGE_1];
						} else {
							vertexIndex = vertexInfo[PARENT_EDGE_0];
						}
						vertexInfo = (int[]) m_vertexInfo.elementAt(vertexIndex);
					}
					if (vertexInfo[REFINEMENT_GRADE]<neighbourInfo[1-coarsestIndex][REFINEMENT_GRADE]) {
						vertexIndex = refineEdge(vertexIndex, parentVert[coarsestIndex]);
					}
					butterflyVerticesTemp[coarsestIndex][j] = vertexIndex;
				}

			}
			for (int j=0; j<2; j++) {
				if (butterflyVerticesTemp[1-coarsestIndex][j*3] > -1) {
					int vertexIndex = butterflyVerticesTemp[1-coarsestIndex][j*3];
					int[] vertexInfo = (int[]) m_vertexInfo.elementAt(vertexIndex);
					while (vertexInfo[REFINEMENT_GRADE] > neighbourInfo[1-coarsestIndex][REFINEMENT_GRADE]) {
						if (vertexInfo[PARENT_EDGE_0] == parentVert[1-coarsestIndex]) {
							vertexIndex = vertexInfo[PARENT_EDGE_1];
						} else {
							vertexIndex = vertexInfo[PARENT_EDGE_0];
						}
						vertexInfo = (int[]) m_vertexInfo.elementAt(vertexIndex);
					}
					butterflyVerticesTemp[1-coarsestIndex][j*3] = vertexIndex;
				}
			}
			
			// A missing outer entry of the finer endpoint is created by splitting the edge from
			// upSide, the finer endpoint's parent other than the coarse endpoint, toward longSideL
			// or longSideR, the far parents of the coarse side's inner entries.
			if (butterflyVerticesTemp[1-coarsestIndex][0] == -1 || butterflyVerticesTemp[1-coarsestIndex][3] == -1) {
				// Determine the vertices through which to refine the sides.
				int[] vertexInfo = (int[]) m_vertexInfo.elementAt(parentVert[1-coarsestIndex]);
				int upSide;
				if (vertexInfo[PARENT_EDGE_0] == parentVert[coarsestIndex]) {
					upSide = vertexInfo[PARENT_EDGE_1];
				} else {
					upSide = vertexInfo[PARENT_EDGE_0];
				}
				
				int longSideL;
				
				if(butterflyVerticesTemp[coarsestIndex][1] != -2) {
					vertexInfo = (int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[coarsestIndex][1]);
					if (vertexInfo[PARENT_EDGE_0] == parentVert[coarsestIndex]) {
						longSideL = vertexInfo[PARENT_EDGE_1];
					} else {
						longSideL = vertexInfo[PARENT_EDGE_0];
					}
				} else {
					longSideL = -1;
				}
				
				int longSideR;
				if(butterflyVerticesTemp[coarsestIndex][2] != -2) {
					vertexInfo = (int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[coarsestIndex][2]);
					if (vertexInfo[PARENT_EDGE_0] == parentVert[coarsestIndex]) {
						longSideR = vertexInfo[PARENT_EDGE_1];
					} else {
						longSideR = vertexInfo[PARENT_EDGE_0];
					}
				} else {
					longSideR = -1;
				}
				
				if (butterflyVerticesTemp[1-coarsestIndex][0] > -1) {
					vertexInfo = (int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[1-coarsestIndex][0]);
					if (vertexInfo[PARENT_EDGE_0] != longSideL && vertexInfo[PARENT_EDGE_1] != longSideL) {
						butterflyVerticesTemp[1-coarsestIndex][3] = refineEdge(upSide,longSideL);
					} else {
						butterflyVerticesTemp[1-coarsestIndex][3] = refineEdge(upSide,longSideR);
					}
				} else {
					if (butterflyVerticesTemp[1-coarsestIndex][3] > -1) {
						vertexInfo = (int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[1-coarsestIndex][3]);
						if (vertexInfo[PARENT_EDGE_0] != longSideL && vertexInfo[PARENT_EDGE_1] != longSideL) {
							butterflyVerticesTemp[1-coarsestIndex][0] = refineEdge(upSide,longSideL);
						} else {
							butterflyVerticesTemp[1-coarsestIndex][0] = refineEdge(upSide,longSideR);
						}
					} else {
						if (butterflyVerticesTemp[1-coarsestIndex][3] != -2) {
							if (longSideR != -1) {
								butterflyVerticesTemp[1-coarsestIndex][3] = refineEdge(upSide,longSideR);
							} else {
								butterflyVerticesTemp[1-coarsestIndex][3] = refineEdge(upSide,longSideL);
							}
						}
						if (butterflyVerticesTemp[1-coarsestIndex][0] != -2) {
							if (longSideL != -1) {
								butterflyVerticesTemp[1-coarsestIndex][0] = refineEdge(upSide,longSideL);
							} else {
								butterflyVerticesTemp[1-coarsestIndex][0] = refineEdge(upSide,longSideR);
							}
						}
					}
				}
			}


			// Now determine by parents what orientation is correct for the left and right vertices.
			
			if (butterflyVerticesTemp[1-coarsestIndex][0] != -2) {
				// The finer endpoint's inner entries are copied from the coarse side, and swapped
				// when its outer entry shares no parent with the matching coarse inner entry, so
				// that left and right line up.
				int[] vertexInfo = (int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[1-coarsestIndex][0]);
				if (butterflyVerticesTemp[coarsestIndex][1] != -2) {
					int[] inf = (int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[coarsestIndex][1]);
					if (vertexInfo[PARENT_EDGE_0] != inf[PARENT_EDGE_0] && vertexInfo[PARENT_EDGE_1] != inf[PARENT_EDGE_0] && vertexInfo[PARENT_EDGE_0] != inf[PARENT_EDGE_1] && vertexInfo[PARENT_EDGE_1] != inf[PARENT_EDGE_1]) {
						// They are not common at the top.
						butterflyVerticesTemp[1-coarsestIndex][1] = butterflyVerticesTemp[coarsestIndex][2];
						butterflyVerticesTemp[1-coarsestIndex][2] = butterflyVerticesTemp[coarsestIndex][1];
					} else {
						// The first vertex is top.
						butterflyVerticesTemp[1-coarsestIndex][1] = butterflyVerticesTemp[coarsestIndex][1];
						butterflyVerticesTemp[1-coarsestIndex][2] = butterflyVerticesTemp[coarsestIndex][2];
					}
				} else {
					int[] inf = (int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[coarsestIndex][2]);
					if (vertexInfo[PARENT_EDGE_0] != inf[PARENT_EDGE_0] && vertexInfo[PARENT_EDGE_1] != inf[PARENT_EDGE_0] && vertexInfo[PARENT_EDGE_0] != inf[PARENT_EDGE_1] && vertexInfo[PARENT_EDGE_1] != inf[PARENT_EDGE_1]) {
						// They are not common at the top.
						butterflyVerticesTemp[1-coarsestIndex][1] = butterflyVerticesTemp[coarsestIndex][1];
						butterflyVerticesTemp[1-coarsestIndex][2] = butterflyVerticesTemp[coarsestIndex][2];
					} else {
						// The first vertex is top.
						butterflyVerticesTemp[1-coarsestIndex][1] = butterflyVerticesTemp[coarsestIndex][2];
						butterflyVerticesTemp[1-coarsestIndex][2] = butterflyVerticesTemp[coarsestIndex][1];
					}
				}
			} else {
				if (butterflyVerticesTemp[1-coarsestIndex][3] != -2) {
					int[] vertexInfo = (int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[1-coarsestIndex][3]);
					if (butterflyVerticesTemp[coarsestIndex][1] != -2) {
						int[] inf = (int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[coarsestIndex][1]);
						if (vertexInfo[PARENT_EDGE_0] != inf[PARENT_EDGE_0] && vertexInfo[PARENT_EDGE_1] != inf[PARENT_EDGE_0] && vertexInfo[PARENT_EDGE_0] != inf[PARENT_EDGE_1] && vertexInfo[PARENT_EDGE_1] != inf[PARENT_EDGE_1]) {
							// They are not common at the top.
							butterflyVerticesTemp[1-coarsestIndex][1] = butterflyVerticesTemp[coarsestIndex][1];
							butterflyVerticesTemp[1-coarsestIndex][2] = butterflyVerticesTemp[coarsestIndex][2];
						} else {
							// The first vertex is top.
							butterflyVerticesTemp[1-coarsestIndex][1] = butterflyVerticesTemp[coarsestIndex][2];
							butterflyVerticesTemp[1-coarsestIndex][2] = butterflyVerticesTemp[coarsestIndex][1];
						}
					} else {
						int[] inf = (int[]) m_vertexInfo.elementAt(butterflyVerticesTemp[coarsestIndex][2]);
						if (vertexInfo[PARENT_EDGE_0] != inf[PARENT_EDGE_0] && vertexInfo[PARENT_EDGE_1] != inf[PARENT_EDGE_0] && vertexInfo[PARENT_EDGE_0] != inf[PARENT_EDGE_1] && vertexInfo[PARENT_EDGE_1] != inf[PARENT_EDGE_1]) {
							// They are not common at the top.
							butterflyVerticesTemp[1-coarsestIndex][1] = butterflyVerticesTemp[coarsestIndex][2];
							butterflyVerticesTemp[1-coarsestIndex][2] = butterflyVerticesTemp[coarsestIndex][1];
						} else {
							// The first vertex is top.
							butterflyVerticesTemp[1-coarsestIndex][1] = butterflyVerticesTemp[coarsestIndex][1];
							butterflyVerticesTemp[1-coarsestIndex][2] = butterflyVerticesTemp[coarsestIndex][2];
						}
					}
				} else {
					butterflyVerticesTemp[1-coarsestIndex][1] = butterflyVerticesTemp[coarsestIndex][1];
					butterflyVerticesTemp[1-coarsestIndex][2] = butterflyVerticesTemp[coarsestIndex][2];
				}
			}
		}

		butterflyVertices = new int[2][];
		// Interior result for endpoint i: slot 0 is the other endpoint. For an original interior
		// vertex the array length equals its valence: three uses both inner entries, four adds one
		// outer entry, five uses all four, and larger valences fill the middle slots from the
		// ring, matched to the other endpoint's grade. Any other vertex gets the five-entry
		// regular stencil.
		if (isInterior) {
			// Project vertices to same refinement level.
			for (int i=0; i<2; i++) {
				if (neighbourInfo[i][REFINEMENT_GRADE] == 0 && neighbourInfo[i][POSITION] == INTERIOR) {
					if (neighbourInfo[i].length == NN_START+3) {
						butterflyVertices[i] = new int[3];
						butterflyVertices[i][0] = parentVert[(i+1)%2];
						butterflyVertices[i][1] = butterflyVerticesTemp[i][1];
						butterflyVertices[i][2] = butterflyVerticesTemp[i][2];
					} else if (neighbourInfo[i].length == NN_START+4) {
						butterflyVertices[i] = new int[4];
						butterflyVertices[i][0] = parentVert[(i+1)%2];
						butterflyVertices[i][1] = butterflyVerticesTemp[i][1];
						butterflyVertices[i][2] = butterflyVerticesTemp[i][0];
						butterflyVertices[i][3] = butterflyVerticesTemp[i][2];
					} else if (neighbourInfo[i].length == NN_START+5) {
						butterflyVertices[i] = new int[5];
						butterflyVertices[i][0] = parentVert[(i+1)%2];
						butterflyVertices[i][1] = butterflyVerticesTemp[i][2];
						butterflyVertices[i][2] = butterflyVerticesTemp[i][3];
						butterflyVertices[i][3] = butterflyVerticesTemp[i][0];
						butterflyVertices[i][4] = butterflyVerticesTemp[i][1];
					} else {
						int size = neighbourInfo[i].length - NN_START;
						butterflyVertices[i] = new int[size];
						butterflyVertices[i][0] = parentVert[(i+1)%2];
						butterflyVertices[i][1] = butterflyVerticesTemp[i][2];
						butterflyVertices[i][2] = butterflyVerticesTemp[i][3];
						butterflyVertices[i][size-2] = butterflyVerticesTemp[i][0];
						butterflyVertices[i][size-1] = butterflyVerticesTemp[i][1];
						for (int j=3; j<size-2; j++) {
							// j counts ring positions onward from partNum, wrapped modulo the
							// valence.
							butterflyVertices[i][j] = neighbourInfo[i][NN_START+(partNum[i]-NN_START+j)%size];
							int refine = neighbourInfo[(i+1)%2][REFINEMENT_GRADE];
							int[] vD = (int[]) m_vertexInfo.elementAt(butterflyVertices[i][j]);
							while (vD[REFINEMENT_GRADE] > refine) {
								if (vD[PARENT_EDGE_0] == parentVert[i]) {
									butterflyVertices[i][j] = vD[PARENT_EDGE_1];
								} else {
									butterflyVertices[i][j] = vD[PARENT_EDGE_0];
								}
								vD = (int[]) m_vertexInfo.elementAt(butterflyVertices[i][j]);
							}
							while (vD[REFINEMENT_GRADE] < refine) {
								butterflyVertices[i][j] = refineEdge(butterflyVertices[i][j], parentVert[i]);
								vD = (int[]) m_vertexInfo.elementAt(butterflyVertices[i][j]);
							}
						}
					}
				} else {
					butterflyVertices[i] = new int[5];
					butterflyVertices[i][0] = parentVert[(i+1)%2];
					butterflyVertices[i][1] = butterflyVerticesTemp[i][2];
					butterflyVertices[i][2] = butterflyVerticesTemp[i][3];
					butterflyVertices[i][3] = butterflyVerticesTemp[i][0];
					butterflyVertices[i][4] = butterflyVerticesTemp[i][1];
				}
			}

		} else {
		// For the boundary only the endpoints and their other boundary neighbours are used.
			for (int i=0; i<2; i++) {
				// Boundary result: for each endpoint, the other endpoint and its own neighbour on
				// the far side along the boundary, as the four-point rule needs.
				butterflyVertices[i] = new int[2];
				butterflyVertices[i][0] = parentVert[(i+1)%2];
		
				int[] vNI = (int[]) m_vertexInfo.elementAt(parentVert[i]);

				// which side is the boundary?
				if (vNI[NN_START]==parentVert[(i+1)%2]) {
					butterflyVertices[i][1] = vNI[vNI.length-1];
				} else {
					butterflyVertices[i][1] = vNI[NN_START];
				}

				int lev;
				int ref;

				int[] v0I = (int[]) m_vertexInfo.elementAt(butterflyVertices[i][0]);
				// If the other endpoint is coarser, the outer neighbour is walked back to one
				// grade below endpoint i and never refined (lev 0); otherwise it is matched to the
				// other endpoint's grade. Grades 2 for i and 1 for the other give ref 1 and lev 0.
				if (v0I[REFINEMENT_GRADE] < vNI[REFINEMENT_GRADE]) {
					lev = 0;
					ref = vNI[REFINEMENT_GRADE] - 1;
				} else {
					lev = v0I[REFINEMENT_GRADE];
					ref = lev;
				}

				int[] v1I = (int[]) m_vertexInfo.elementAt(butterflyVertices[i][1]);
				if (v1I[REFINEMENT_GRADE] > ref) {
					while (v1I[REFINEMENT_GRADE] > ref) {
						if (v1I[PARENT_EDGE_0] == parentVert[i]) {
							butterflyVertices[i][1] = v1I[PARENT_EDGE_1];
						} else {
							butterflyVertices[i][1] = v1I[PARENT_EDGE_0];
						}
						v1I = (int[]) m_vertexInfo.elementAt(butterflyVertices[i][1]);
					}
				}
				while (v1I[REFINEMENT_GRADE] < lev) {
					butterflyVertices[i][1] = refineEdge(butterflyVertices[i][1],parentVert[i]);
					v1I = (int[]) m_vertexInfo.elementAt(butterflyVertices[i][1]);
				}
			}
		}
		
		return butterflyVertices;
	}

	/**
	 * Computes an interpolatory vertex as average of two given sets of
	 * Butterfly neighbour vertices including edge endpoints.
	 * @param butterflyVertices array with indices of vertices around
	 * the inserted vertex
	 * @param isInterior if true the interior variant is applied, else
	 * the boundary variant.
	 * @param level refinement level of new vertex.
	*/

	private void computeVertex(int[][] butterflyVertices, boolean isInterior, int level) {

		// Compute the new vertex as an average within butterflyVertices.

		double[][] coefs = new double[2][];
		PdVector newCoord = null;
		
		// The coefficient arrays run parallel to butterflyVertices; entries with negative indices
		// are skipped in the sums below.
		if (m_subdivisionScheme == BUTTERFLY) {
			// Butterfly
			boolean[] special = new boolean[2];
			if (isInterior) {
				for (int i=0; i<2; i++) {
					coefs[i] = new double[butterflyVertices[i].length];
					// This reads endpoint i itself, held in slot 0 of the other side's array. For
					// an original interior endpoint other than valence 6, the weights depend on
					// the valence and each set sums to 1/4; the missing 3/4 is added on the
					// opposite endpoint below.
					int[] vNeighbour0 = (int[]) m_vertexInfo.elementAt(butterflyVertices[(i+1)%2][0]);
					if (vNeighbour0[REFINEMENT_GRADE] == 0 && vNeighbour0[POSITION] == INTERIOR) {
						if (butterflyVertices[i].length == 3) {
							// Valence three.
							special[i] = false;
							coefs[i][0] = 5./12.;
							coefs[i][1] = -1./12.;
							coefs[i][2] = -1./12.;
						} else if (butterflyVertices[i].length == 4) {
							// Valence four.
							special[i] = false;
							coefs[i][0] = 3./8.;
							coefs[i][1] = 0.;
							coefs[i][2] = -1./8.;
							coefs[i][3] = 0;
						} else if (butterflyVertices[i].length == 6) {
							// Valence six, regular butterfly.
							special[i] = true;
							coefs[i][0] = 1./2.;
							coefs[i][1] = +1./16.;
							coefs[i][2] = -1./16.;
							coefs[i][3] = 0.;
							coefs[i][4] = -1./16.;
							coefs[i][5] = +1./16.;
						} else {
							// General stencil for the other valences.
							int valence = butterflyVertices[i].length;
							special[i] = false;
							// For valence k the weight at ring position j is (1/4 + cos(2πj/k) +
							// cos(4πj/k)/2)/k; for k 5 and j 0 this gives (0.25 + 1 + 0.5)/5 =
							// 0.35.
							for (int j=0; j<valence; j++) {
								coefs[i][j] = (1./4.+Math.cos(2.*Math.PI*j/valence)
											+	 1./2.*Math.cos(4.*Math.PI*j/valence))/valence;
							}
						}
					} else {
						// Regular butterfly stencil, missing vertices are added to their neighbours.
						special[i] = true;
						// A negative slot marks a missing vertex, and its weight is folded into
						// the neighbouring slot so the total stays 1/2: if slot 2 is missing, slot
						// 1 becomes 1/16 - 1/16 = 0.
						coefs[i][0] = 1./2.;
						coefs[i][1] = +1./16.;
						coefs[i][2] = -1./16.;
						coefs[i][3] = -1./16.;
						coefs[i][4] = +1./16.;
						if (butterflyVertices[i][2] < 0) {
							coefs[i][1] = coefs[i][1] + coefs[i][2];
						}
						if (butterflyVertices[i][3] < 0) {
							coefs[i][4] = coefs[i][4] + coefs[i][3];
						}
						if (butterflyVertices[i][1] < 0) {
							coefs[i][4] = coefs[i][4] + coefs[i][1];
						}
						if (butterflyVertices[i][4] < 0) {
							coefs[i][1] = coefs[i][1] + coefs[i][4];
						}
					}
				}
				
				// Now for both coefs arrays the coefficients have to be determined.
	
				for (int i=0; i<2; i++) {
					// With one regular and one extraordinary side, the regular side puts 3/4 on
					// the extraordinary endpoint and nothing elsewhere, which with that endpoint's
					// 1/4 gives total 1. With two extraordinary sides, each gets 3/4 added on slot
					// 0 and both are halved, averaging the two stencils. Two regular sides add up
					// to 1/2 plus 1/2.
					if (special[i] && !special[(i+1)%2]) {
						coefs[i][0] = 3./4.;
						for (int j=1; j<coefs[i].length; j++) {
							coefs[i][j] = 0.;
						}
					}
				}
				
				if (!special[0] && !special[1]) {
					coefs[0][0] = coefs[0][0] + 3./4.;
					coefs[1][0] = coefs[1][0] + 3./4.;
					for (int i=0; i<2; i++) {
						for (int j=0; j<coefs[i].length; j++) {
							coefs[i][j] = coefs[i][j]/2.;
						}
					}
				}

			} else {
				// Four point rule on the boundary.
				for (int i=0; i<2; i++) {
					// Four-point rule: 9/16 for each endpoint and -1/16 for each outer boundary
					// neighbour.
					coefs[i] = new double[2];
					coefs[i][0] = 9./16.;
					coefs[i][1] = -1./16.;
				}

				// See if one of the endpoints is an end of a boundary.
				if (m_bHasBoundary) {
					// When an endpoint is the first or last entry of a stored boundary list, the
					// outer weight on its side is moved onto it, so it gets 9/16 - 1/16 = 1/2 and
					// the outer vertex gets 0.
					int nOB = m_boundary.length;
					for (int i=0; i<2; i++) {
						for (int b=0; b<nOB; b++) {
							int nObV = m_boundary[b].getSize();
							if ( (m_boundary[b].m_data[0] == butterflyVertices[i][0])
								 || (m_boundary[b].m_data[nObV-1] == butterflyVertices[i][0]) ) {
								coefs[i][0] = coefs[i][0] + coefs[(i+1)%2][1];
								coefs[(i+1)%2][1] = 0.;
							}
						}
					}
				}
			}

			// Calculate butterfly vertices.

			newCoord = PdVector.blendNew(coefs[0][0], (PdVector) m_vertex.elementAt(butterflyVertices[0][0]),
										  coefs[1][0], (PdVector) m_vertex.elementAt(butterflyVertices[1][0]));

			// Slot 0 of each side starts the blend, and blendBase adds each further weighted
			// vertex to it.
			for (int i=0; i<2; i++) {
				for (int j=1; j<butterflyVertices[i].length; j++) {
					if (butterflyVertices[i][j] > -1) newCoord.blendBase(newCoord, coefs[i][j], (PdVector) m_vertex.elementAt(butterflyVertices[i][j]));
				}
			}

			// Calculate vector field values.

			for (int vf=0; vf<m_numVectorFields; vf++) {
				// Vertex-based vector fields, textures, colors and normals use the same weights,
				// the normal is rescaled to unit length, and each appended entry lines up with the
				// new m_vertexInfo index.
				if (m_vectorFieldIsBasedOn[vf] == 0) {
					PdVector coord = PdVector.blendNew(coefs[0][0], (PdVector) m_vectorField[vf].elementAt(butterflyVertices[0][0]), coefs[1][0], (PdVector) m_vectorField[vf].elementAt(butterflyVertices[1][0]));

					for (int i=0; i<2; i++) {
						for (int j=1; j<butterflyVertices[i].length; j++) {
							if (butterflyVertices[i][j] > -1) coord.blendBase(coord, coefs[i][j], (PdVector) m_vectorField[vf].elementAt(butterflyVertices[i][j]));
						}
					}

					m_vectorField[vf].addElement(coord);
				}
			}
	
			// Calculate texture coordinates.
			if (m_bHasVertexTexture) {
				PdVector coord = PdVector.blendNew(coefs[0][0], (PdVector) m_vertexTexture.elementAt(butterflyVertices[0][0]),
												   coefs[1][0], (PdVector) m_vertexTexture.elementAt(butterflyVertices[1][0]));

				for (int i=0; i<2; i++) {
					for (int j=1; j<butterflyVertices[i].length; j++) {
						if (butterflyVertices[i][j] > -1) coord.blendBase(coord, coefs[i][j], (PdVector) m_vertexTexture.elementAt(butterflyVertices[i][j]));
					}
				}

				m_vertexTexture.addElement(coord);
			}
			
			// Calculate vertex colors.
			
			if (m_bHasVertexColors) {
				Color c = PdColor.blend(coefs[0][0], (Color) m_vertexColor.elementAt(butterflyVertices[0][0]), coefs[1][0], (Color) m_vertexColor.elementAt(butterflyVertices[1][0]));

				for (int i=0; i<2; i++) {
					for (int j=1; j<butterflyVertices[i].length; j++) {
						if (butterflyVertices[i][j] > -1) c = PdColor.blend(1., c, coefs[i][j], (Color) m_vertexColor.elementAt(butterflyVertices[i][j]));
					}
				}

				m_vertexColor.addElement(c);
			}

			// Calculate vertex normals.

			if (m_bHasVertexNormals) {
				PdVector norm = PdVector.blendNew(coefs[0][0], (PdVector) m_vertexNormal.elementAt(butterflyVertices[0][0]), coefs[1][0], (PdVector) m_vertexNormal.elementAt(butterflyVertices[1][0]));

				for (int i=0; i<2; i++) {
					for (int j=1; j<butterflyVertices[i].length; j++) {
						if (butterflyVertices[i][j] > -1) norm.blendBase(norm, coefs[i][j], (PdVector) m_vertexNormal.elementAt(butterflyVertices[i][j]));
					}
				}
				
				norm.normalize();

				m_vertexNormal.addElement(norm);
			}

			
		} else if (m_subdivisionScheme == LOOP) {
			// Loop
			double[][] coefsInsert = new double[2][3];
			// Loop edge rule for the inserted position, evaluated at the previous level: 3/8 for
			// each endpoint and 1/16 for the opposite vertices read from slot 1 and the last slot
			// of each side; on the boundary it is the plain midpoint.
			if (isInterior) {
				coefsInsert[0][0] = 3./8.;
				coefsInsert[1][0] = 3./8.;
				coefsInsert[0][1] = 1./16.;
				coefsInsert[1][1] = 1./16.;
				coefsInsert[0][2] = 1./16.;
				coefsInsert[1][2] = 1./16.;
			} else {
				coefsInsert[0][0] = .5;
				coefsInsert[1][0] = .5;
				coefsInsert[0][1] = 0.;
				coefsInsert[1][1] = 0.;
				coefsInsert[0][2] = 0.;
				coefsInsert[1][2] = 0.;
			}

			// Last level positions
			PdVector newPosition = PdVector.blendNew(coefsInsert[0][0], positionForLevel(butterflyVertices[0][0], level-1), coefsInsert[1][0], positionForLevel(butterflyVertices[1][0], level-1));
			// Sides.
			for (int i=0; i<2; i++) {
				if (butterflyVertices[i][1] > -1) newPosition.blendBase(newPosition, coefsInsert[i][1], positionForLevel(butterflyVertices[i][1], level-1));
				if (butterflyVertices[i][butterflyVertices[i].length-1] > -1) newPosition.blendBase(newPosition, coefsInsert[i][2], positionForLevel(butterflyVertices[i][butterflyVertices[i].length-1], level-1));
			}

			
			// The inserted position is stored per vertex so positionForLevel can start from it.
			m_vertexInsert.addElement(newPosition);
			
			double[][] coefsBarycenter = new double[2][5];
			double[][] coefsRefine = new double[2][5];
			// Interior
			if (isInterior) {
				
				// The coefficients for m_vertexCOG mix positions at this level and at the previous
				// level; for each of the four sides edgeIsBoundary selects a boundary set (1/18
				// and 1/36) or an interior set (1/16 and 1/48).
				coefsBarycenter[0][0] = 1./6.;
				coefsBarycenter[1][0] = 1./6.;
				for (int i=0; i<2; i++) {
					for (int j=1; j<5; j++) {
						coefsBarycenter[i][j] = 0.;
					}
				}
				
				int[] vertexInfo = (int[]) m_vertexInfo.elementAt(butterflyVertices[0][0]);
				if (edgeIsBoundary(vertexInfo,butterflyVertices[1][1])) {
					coefsBarycenter[0][0] = coefsBarycenter[0][0] + 1./18.;
					coefsBarycenter[1][1] = coefsBarycenter[1][1] + 1./18.;
					coefsRefine[0][0] = coefsRefine[0][0] + 1./36.;
					coefsRefine[1][1] = coefsRefine[1][1] + 1./36.;
				} else {
					coefsRefine[0][0] = coefsRefine[0][0] + 1./16.;
					coefsRefine[1][1] = coefsRefine[1][1] + 1./16.;
					coefsRefine[1][0] = coefsRefine[1][0] + 1./48.;
					coefsRefine[1][3] = coefsRefine[1][3] + 1./48.;
				}
				
				if (edgeIsBoundary(vertexInfo,butterflyVertices[1][butterflyVertices[1].length-1])) {
					coefsBarycenter[0][0] = coefsBarycenter[0][0] + 1./18.;
					coefsBarycenter[1][2] = coefsBarycenter[1][2] + 1./18.;
					coefsRefine[0][0] = coefsRefine[0][0] + 1./36.;
					coefsRefine[1][2] = coefsRefine[1][2] + 1./36.;
				} else {
					coefsRefine[0][0] = coefsRefine[0][0] + 1./16.;
					coefsRefine[1][2] = coefsRefine[1][2] + 1./16.;
					coefsRefine[1][0] = coefsRefine[1][0] + 1./48.;
					coefsRefine[1][4] = coefsRefine[1][4] + 1./48.;
				}
				
				vertexInfo = (int[]) m_vertexInfo.elementAt(butterflyVertices[1][0]);
				if (edgeIsBoundary(vertexInfo,butterflyVertices[0][1])) {
					coefsBarycenter[1][0] = coefsBarycenter[1][0] + 1./18.;
					coefsBarycenter[0][1] = coefsBarycenter[0][1] + 1./18.;
					coefsRefine[1][0] = coefsRefine[1][0] + 1./36.;
					coefsRefine[0][1] = coefsRefine[0][1] + 1./36.;
				} else {
					coefsRefine[1][0] = coefsRefine[1][0] + 1./16.;
					coefsRefine[0][1] = coefsRefine[0][1] + 1./16.;
					coefsRefine[0][0] = coefsRefine[0][0] + 1./48.;
					coefsRefine[0][3] = coefsRefine[0][3] + 1./48.;
				}
				
				if (edgeIsBoundary(vertexInfo,butterflyVertices[0][butterflyVertices[0].length-1])) {
					coefsBarycenter[1][0] = coefsBarycenter[1][0] + 1./18.;
					coefsBarycenter[0][2] = coefsBarycenter[0][2] + 1./18.;
					coefsRefine[1][0] = coefsRefine[1][0] + 1./36.;
					coefsRefine[0][2] = coefsRefine[0][2] + 1./36.;
				} else {
					coefsRefine[1][0] = coefsRefine[1][0] + 1./16.;
					coefsRefine[0][2] = coefsRefine[0][2] + 1./16.;
					coefsRefine[0][0] = coefsRefine[0][0] + 1./48.;
					coefsRefine[0][4] = coefsRefine[0][4] + 1./48.;
				}
			} else {
				// At the boundary.
				coefsBarycenter[0][0] = 1./3.;
				// On a boundary edge the center uses the two endpoints only: 1/3 each at this
				// level and 1/6 each at the previous level, total 1.
				coefsBarycenter[1][0] = 1./3.;
				for (int i=0; i<2; i++) {
					for (int j=1; j<5; j++) {
						coefsBarycenter[i][j] = 0.;
					}
				}
				
				coefsRefine[0][0] = 1./6.;
				coefsRefine[1][0] = 1./6.;
				for (int i=0; i<2; i++) {
					for (int j=1; j<5; j++) {
						coefsRefine[i][j] = 0.;
					}
				}
			}
			
			
			PdVector newBarycenter = PdVector.blendNew(coefsBarycenter[0][0], positionForLevel(butterflyVertices[0][0], level), coefsBarycenter[1][0], positionForLevel(butterflyVertices[1][0], level));
			
			newBarycenter.blendBase(newBarycenter,coefsRefine[0][0], positionForLevel(butterflyVertices[0][0], level-1));
			newBarycenter.blendBase(newBarycenter,coefsRefine[1][0], positionForLevel(butterflyVertices[1][0], level-1));
			
			if (isInterior) {
				for (int i=0; i<2; i++) {
						if (butterflyVertices[i][1] > -1) {
							newBarycenter.blendBase(newBarycenter,coefsRefine[i][1],positionForLevel(butterflyVertices[i][1],level-1));
							newBarycenter.blendBase(newBarycenter,coefsBarycenter[i][1],positionForLevel(butterflyVertices[i][1],level));
						}
						if (butterflyVertices[i][butterflyVertices[i].length-1] > -1) {
							newBarycenter.blendBase(newBarycenter,coefsRefine[i][2],positionForLevel(butterflyVertices[i][butterflyVertices[i].length-1],level-1));
							newBarycenter.blendBase(newBarycenter,coefsBarycenter[i][2],positionForLevel(butterflyVertices[i][butterflyVertices[i].length-1],level));
						}
						if (butterflyVertices[i][2] > -1) {
							newBarycenter.blendBase(newBarycenter,coefsRefine[i][3],positionForLevel(butterflyVertices[i][2],level-1));
							newBarycenter.blendBase(newBarycenter,coefsBarycenter[i][3],positionForLevel(butterflyVertices[i][2],level));
						}
						if (butterflyVertices[i][butterflyVertices[i].length-2] > -1) {
							newBarycenter.blendBase(newBarycenter,coefsRefine[i][4],positionForLevel(butterflyVertices[i][butterflyVertices[i].length-2],level-1));
							newBarycenter.blendBase(newBarycenter,coefsBarycenter[i][4],positionForLevel(butterflyVertices[i][butterflyVertices[i].length-2],level));
						}

				}
			}
	
			// Together, m_vertexInsert and m_vertexCOG let positionForLevel evaluate this vertex
			// at any later level.
			m_vertexCOG.addElement(newBarycenter);
		
			// Calculate vector field values.

			for (int vf=0; vf<m_numVectorFields; vf++) {
				// Under LOOP the other vertex attributes are plain midpoints of the two endpoints.
				if (m_vectorFieldIsBasedOn[vf] == 0) {

					PdVector coord = PdVector.blendNew(.5, (PdVector) m_vectorField[vf].elementAt(butterflyVertices[0][0]), .5, (PdVector) m_vectorField[vf].elementAt(butterflyVertices[1][0]));

					m_vectorField[vf].addElement(coord);
				}
			}
	
			// Calculate texture coordinates.
			if (m_bHasVertexTexture) {
				PdVector coord = PdVector.blendNew(.5, (PdVector) m_vertexTexture.elementAt(butterflyVertices[0][0]), .5, (PdVector) m_vertexTexture.elementAt(butterflyVertices[1][0]));

				m_vertexTexture.addElement(coord);
			}
			
			// Calculate vertex colors.
			
			if (m_bHasVertexColors) {
				Color c = PdColor.blend(.5, (Color) m_vertexColor.elementAt(butterflyVertices[0][0]), .5, (Color) m_vertexColor.elementAt(butterflyVertices[1][0]));

				m_vertexColor.addElement(c);
			}

			// Calculate vertex normals.

			if (m_bHasVertexNormals) {
				PdVector norm = PdVector.blendNew(.5, (PdVector) m_vertexNormal.elementAt(butterflyVertices[0][0]), .5, (PdVector) m_vertexNormal.elementAt(butterflyVertices[1][0]));

				norm.normalize();

				m_vertexNormal.addElement(norm);
			}
		} else {
			// Planar
			// Calculate the vertex in the middle of the edge.

			newCoord = PdVector.blendNew(.5, (PdVector) m_vertex.elementAt(butterflyVertices[0][0]),
										 .5, (PdVector) m_vertex.elementAt(butterflyVertices[1][0]));
			
			// Calculate vector field values.

			for (int vf=0; vf<m_numVectorFields; vf++) {
				// Planar: the position and every vertex attribute are plain midpoints of the two
				// endpoints, and normals are rescaled to unit length.
				if (m_vectorFieldIsBasedOn[vf] == 0) {

					PdVector coord = PdVector.blendNew(.5, (PdVector) m_vectorField[vf].elementAt(butterflyVertices[0][0]), .5, (PdVector) m_vectorField[vf].elementAt(butterflyVertices[1][0]));

					m_vectorField[vf].addElement(coord);
				}
			}
	
			// Calculate texture coordinates.
			if (m_bHasVertexTexture) {
				PdVector coord = PdVector.blendNew(.5, (PdVector) m_vertexTexture.elementAt(butterflyVertices[0][0]), .5, (PdVector) m_vertexTexture.elementAt(butterflyVertices[1][0]));

				m_vertexTexture.addElement(coord);
			}
			
			// Calculate vertex colors.
			
			if (m_bHasVertexColors) {
				Color c = PdColor.blend(.5, (Color) m_vertexColor.elementAt(butterflyVertices[0][0]), .5, (Color) m_vertexColor.elementAt(butterflyVertices[1][0]));

				m_vertexColor.addElement(c);
			}

			// Calculate vertex normals.

			if (m_bHasVertexNormals) {
				PdVector norm = PdVector.blendNew(.5, (PdVector) m_vertexNormal.elementAt(butterflyVertices[0][0]), .5, (PdVector) m_vertexNormal.elementAt(butterflyVertices[1][0]));

				norm.normalize();

				m_vertexNormal.addElement(norm);
			}
		}

		// LOOP positions are built in refine(); the other schemes append here so m_vertex stays
		// aligned with m_vertexInfo.
		if (m_subdivisionScheme!=LOOP) m_vertex.addElement(newCoord);
		
	}

	/**
	 * Checks, if two vertices are adjacent on the boundary of the mesh.
	 * @return true if they are adjacent, else false.
	 */

	private boolean	edgeIsBoundary(int[] vertexInfo, int check) {
		// Only boundary vertices qualify. The other boundary neighbour is read from the first ring
		// slot, from the last slot for original vertices, or from slot 3 for inserted ones, whose
		// ring is a, two common neighbours, b. A grade-0 boundary vertex with ring 5, 9, 2 returns
		// true for 5 or 2 and false for 9.
		if (vertexInfo[POSITION] == BOUNDARY) {
			if ( (vertexInfo[NN_START] == check)
				 || ( (vertexInfo[REFINEMENT_GRADE] == 0) && (vertexInfo[vertexInfo.length-1] == check) )
			  	 || ( (vertexInfo[REFINEMENT_GRADE] > 0) && (vertexInfo[NN_START+3] == check) ) ) {

				return true;
			}
		}

		return false;
	}
	
	/**
	 * Computes the position of a vertex at a given refinement level when
	 * applying Loop's subdivision scheme, by blending its inserted position
	 * with its center of gravity.
	 */

	private PdVector positionForLevel(int vIndex,int refinementLevel) {
		int[] vertexInfo = (int[]) m_vertexInfo.elementAt(vIndex);
		PdVector newCoord;
		// level is how many levels above its insertion grade the vertex is evaluated; 0 returns a
		// copy of the inserted position.
		int level = refinementLevel - vertexInfo[REFINEMENT_GRADE];
		if (level == 0) {
			newCoord = PdVector.copyNew((PdVector) m_vertexInsert.elementAt(vIndex));
		} else {
			if (vertexInfo[POSITION] == INTERIOR) {
				// Interior vertex, weight depends on the valence.
				int valence = vertexInfo.length - NN_START;
				// coef is 5/8 minus the square of 3/8 + cos(2π/k)/4, with k the ring size. For k 6
				// the bracket is 1/2 and coef is 3/8; temp starts at -1/4 and is multiplied by 1/4
				// for each further level, giving weight 3/8 on m_vertexCOG at level 1 and 15/32 at
				// level 2.
				double coef = 5./8. - (3./8. + 1./4. * Math.cos(2.*Math.PI/valence))*(3./8. + 1./4. * Math.cos(2.*Math.PI/valence));
				double temp = -5./8. + coef;
				for (int i=1; i<level; i++) {
					temp = temp*(5./8.-coef);
				}
				double temp2 = (temp+1.)/((3./8.)+coef)*coef;
				newCoord = PdVector.blendNew(1.-temp2, (PdVector) m_vertexInsert.elementAt(vIndex), temp2, (PdVector) m_vertexCOG.elementAt(vIndex));
			} else {
				// The boundary weight is (4^L - 1)/(3·4^L): 1/4 at level 1 and 5/16 at level 2,
				// approaching 1/3.
				double temp = 4.;
				for (int i=1; i<level; i++) {
					temp = temp*4.;
				}
				temp = (temp-1.)/(3.*temp);
				newCoord = PdVector.blendNew(1.-temp, (PdVector) m_vertexInsert.elementAt(vIndex), temp, (PdVector) m_vertexCOG.elementAt(vIndex));
			}
		}

		return newCoord;
	}

	public void		reset() {

		// Without geometry nothing happens. Otherwise the saved geometry is copied back, init()
		// rebuilds all lists, and the current marking mode is applied again through update(); HAND
		// mode does no marking.
		if (m_geom == null) return;
		// The panel's checkboxes are enabled again before the geometry is restored.
		if (m_ip != null) m_ip.enableCheckboxes();
		m_geom.copy(m_geomSave);
		init();
		if(m_markBy==CURVATURE) update(m_tolerance);
		else if (m_markBy==AREA) update(m_percentage);
	}

	public void		ok () {

		// Clear indicators.
		int noe = m_elementSet.getNumElements();
		// Tag 1 is cleared over the element set's current count so no refinement marks remain once
		// the result is accepted, and the set is then updated for display.
		for (int e=0; e<noe; e++) m_elementSet.clearTagElement(e, 1);
		super.ok();
		m_elementSet.update(m_elementSet);
	}

	public void		cancel() {

		// Clear indicators.
		int noe = m_elementSet.getNumElements();
		// Tags are cleared before the superclass cancels.
		for (int e=0; e<noe; e++) m_elementSet.clearTagElement(e, 1);
		super.cancel();
	}

}
