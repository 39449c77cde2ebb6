package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

import jvx.numeric.PnMassMatrix;
import jvx.numeric.PnStraightestGeodesic;

public class PgPolygonOnElementSet	extends		PgPolygon {

	//	static attributes
	public static double BARYEPS = 0.005;
	
	//	attributes
	public	double				m_eps = BARYEPS;		// approx. accuracy.
	
	
	/**
	 *  The underlying geometry
	 */
	protected	PgElementSet		m_geom;
	
	
	/** Barycentric coordinates of the vertices w.r.t. the underlying geometry. */
	protected PdBary[] 			m_vertexBary = new PdBary[0];

	protected transient PnStraightestGeodesic	m_exp;
	
	private transient PdVector[] m_bary = new PdVector[3];
	private transient PdBaryDir m_diff = new PdBaryDir(3);
	private transient int[] m_notzero = new int[2];
	private transient int[] m_zero = new int[2];
	private transient int[] m_numzero = new int[2];
	private transient PdBary[] m_v = null;
	private transient int[] m_n = new int[2];
	/** Candidate elements containing the end points of the current segment. */
	private transient PiVector[] m_altElem = null;
	private transient PgVertexStar[] m_star = null;
	private transient boolean[] m_bStarUsed = new boolean[2];
	
	protected	static final int m_dimOfElements = 3;

	/**
	 * Constructor on the given element set.
	 */
	public	PgPolygonOnElementSet(PgElementSet geom)	{
		this(((PgGeometry)geom).getDimOfVertices());
		setGeometry(geom);
	}
	
	/** Constructor with given vertex dimension. */
	public	PgPolygonOnElementSet(int dim)	{
		super(dim);
		if(getClass() == PgPolygonOnElementSet.class)
			init();
	}
	
	public void	init()	{
		super.init();
	}
	
	/** Debug string. */
	public	String toString()	{
		StringBuffer out = new StringBuffer(super.toString());
		out.append("\t ******* PgPolygonOnElementSet ******\n");
		out.append("\t ******* m_vertexBary *******\n");
		if(m_vertexBary != null && m_numVertices > 0)
			for(int i=0; i< m_numVertices; i++)
				out.append("\t ["+i+"] = "+m_vertexBary[i].toShortString());
		else
			out.append("\t m_vertexBary = null\n");
		return out.toString();
	}
	
	/**
	 * Return the underlying geometry.
	 */
	public PgElementSet	getGeometry()	{
		return m_geom;
	}
	/**
	 * Set the underlying geometry.
	 */
	public	void setGeometry(PgElementSet geom)	{
		if(geom.getDimOfElements() != m_dimOfElements) {
			PsDebug.warning("geometry is not triangulated.");
			return;
		}
		m_geom = geom;
		if(geom.getDimOfVertices() != m_dim)
			setDimOfVertices(geom.getDimOfVertices());
		if(m_exp != null)
			m_exp.setGeometry(geom);
	}
	
	/**
	 * Makes a clone of this geometric object.
	 */
	public Object clone()	{
		PgPolygonOnElementSet geom = (PgPolygonOnElementSet) super.clone();
		if(geom == null)
			return null;
		if(m_geom != null)
			geom.setGeometry(m_geom);
		geom.m_exp = null;
		if(m_vertexBary != null)
			geom.m_vertexBary = (PdBary[])P_Vector.clone(m_vertexBary);
		return geom;
	}
	/** Copy all data of given object into this object. */
	public void copy(PsObject o) {
		super.copy(o);
		if(o == null)
			return;
		if(!(o instanceof PgPolygonOnElementSet))
			return;
		PgPolygonOnElementSet tmp = (PgPolygonOnElementSet)o;
		m_eps = tmp.m_eps;
		m_exp  = null;
		PdBary.copy( m_vertexBary, 0, tmp.getVertexBary(), 0, m_numVertices);
	}
	
	/**
	 * Copies the data of the given polygon, see copy(PsObject).
	 */
	public void	copyIntrinsicData(PgPolygonOnElementSet polygon)	{
		copy(polygon);
	}
	

	/**
	 * Set the maximal size of the geometry. If the current size exceeds the
	 * given limit, the geometry is truncated.
	 */
	public void setMaxNumVertices(int size)	{
		if( m_maxNumVertices == size )
			return;
		else if (((PgGeometry)this).isEnabledInstanceSharing())	{
			m_maxNumVertices = size;
			return;
		}

		super.setMaxNumVertices(size);
		m_vertexBary = PdBary.realloc(m_vertexBary, size, m_dimOfElements);
	}
	
	/**
	 * Returns the vertex baryzentric coordinates.
	 */
	public	PdBary[] getVertexBary()	{
		return m_vertexBary;
	}

	/**
	 * Returns the vertex baryzentric coordinates 
	 * of one given vertex vertexIdx.
	 */
	public PdBary getVertexBary(int vertexIdx)	{
		if(vertexIdx < 0 || vertexIdx >= m_numVertices)	{
			PsDebug.warning("Vertex index out of bounds: "+vertexIdx+".");
			return null;
		}
		return m_vertexBary[vertexIdx];
	}
	
	/**
	 * Returns the element index of the given vertex wrt. m_vertexBary.
	 */
	public	int getVertexElemInd(int vertexIdx)	{
		if(vertexIdx < 0 || vertexIdx >= m_numVertices)	{
			PsDebug.warning("Vertex index out of bounds: "+vertexIdx+".");
			return -1;
		}
		return m_vertexBary[vertexIdx].getElementInd();
	}

	/**
	 * Creates and returns the array of element indices wrt. m_vertexBary.
	 */
	public PiVector getVertexElemInd()	{
		PiVector elemInd = new PiVector(m_numVertices);
		for(int i=0; i < m_numVertices; i++) {
			elemInd.m_data[i] = m_vertexBary[i].getElementInd();
		}
		return elemInd;
	}

	/**
	 * Sets the vertex baryzentric coordinates.
	 */
	public void setVertexBary(int vertexIdx, int elementIdx, PdBary newBary)	{
		if( newBary == null )	{
			PsDebug.warning("Missing bary vector.");
			return;
		}
		if(vertexIdx < 0 || vertexIdx >= m_numVertices)	{
			PsDebug.warning("Vertex index out of bounds: "+vertexIdx+".");
			return;
		}
		if( elementIdx < 0 || m_geom != null && elementIdx >= m_geom.getNumElements() )	{
			PsDebug.warning("Element index out of bounds: "+elementIdx+".");
			return;
		}
		if(m_geom != null) {
			PiVector el = m_geom.getElement(elementIdx);
			newBary.getVertex(m_vertex[vertexIdx],
					m_geom.getVertex(el.m_data[0]),
					m_geom.getVertex(el.m_data[1]),
					m_geom.getVertex(el.m_data[2]));
		}
		m_vertexBary[vertexIdx].copy(newBary);
		m_vertexBary[vertexIdx].setElementInd(elementIdx);
	}
	/**
	 * Sets the vertex baryzentric coordinates, using the element index stored in newBary.
	 */
	public void setVertexBary(int vertexIdx, PdBary newBary)	{
		if( newBary == null )	{
			PsDebug.warning("Missing bary vector.");
			return;
		}
		setVertexBary(vertexIdx, newBary.getElementInd(), newBary);
	}
	
	/**
	 * Computes all vertex coordinates from their baryzentric coordinates.
	 */
	public void computeVertices()	{
		if(m_geom == null)	{
			PsDebug.warning("Missing surface.");
			return;
		}
		if(m_numVertices == 0)		return;
		for(int i=0; i< m_numVertices; i++) {
			int ind = m_vertexBary[i].getElementInd();
			if( ind == -1 )	{
				PsDebug.warning("Missing element index in vertexBary[" +
								 i + "]");
				return; // No bary coords
			}
			// geometric averaging function
			PiVector p = m_geom.getElement(ind);
			m_vertexBary[i].getVertex(m_vertex[i], m_geom.getVertex(p.m_data[0]),
											  m_geom.getVertex(p.m_data[1]),
											  m_geom.getVertex(p.m_data[2]));
		}
	}



	/**
	 * Traces the polygon in baryzentric coordinates by steps of fixed length.
	 * The baryzentric coordinates of the trace points are written into coords0, coords1 and coords2,
	 * their element indices into elemInds. All vectors are resized as needed.
	 * @param traceStepSize		length of one trace step.
	 * @return length of the last, possibly shorter, step.
	 */
	public double eval(PdVector coords0,PdVector coords1,PdVector coords2, PiVector elemInds, double traceStepSize) {
		if (m_geom == null) {
			PsDebug.warning("Missing geometry (forgot to call of 'setGeometry(..)'?).");
			return 0.0;
		}

		if(m_numVertices < 1)		{
			coords0.setSize(0); coords1.setSize(0); coords2.setSize(0);  elemInds.setSize(0);
			return 0.0;
		}
		
		//Number of trace points added on each enlargement
		final int append = 100;
		int numTracePts = coords0.getSize();
		if (numTracePts < 2) {
			numTracePts = append;
		}
		
		//Keep old array.
		m_bary[0] = coords0;
		m_bary[1] = coords1;
		m_bary[2] = coords2;
		for (int i=0;i<3;i++) {
			m_bary[i].setSize(numTracePts);
		}
		
		elemInds.setSize(numTracePts);
		
		//stores current trace length
		double traceLength = 0.0, nextLength = 0.0;
		//trace length reached before the current step
		double prevLength = 0.0;
		
		
		//move size of trace and size of the point
		double stepSize = traceStepSize;
		double pointSize = 0.0;
		
		int posEI = 0;
		
		//Index of the current poly point.
		int polyPtInd = 0;
		//Element index of the current polygon segment.
		int fE = 0;

		if (m_v == null) {
			m_v = PdBary.realloc(null, 2, m_dimOfElements);
		}
		if (m_star == null) {
			m_star = new PgVertexStar[2];
			m_star[0] = new PgVertexStar();
			m_star[1] = new PgVertexStar();
		}
		if (m_altElem == null) {
			m_altElem = PiVector.realloc(null,2);
		}

		boolean done = false;
		
		//Set start coordinates and index of its containing element.
		for (int i=0;i<3;i++) {
			m_bary[i].m_data[posEI] = m_vertexBary[0].m_data[i];
		}
		elemInds.m_data[posEI] = m_vertexBary[0].m_elementInd;
		posEI++;
		


		//Loop until we are done with generating all necessary trace points
		while ( !done ) {
			prevLength = nextLength;

			//Add a constant length movement to the target length.
			nextLength += stepSize;
			double targetLength = nextLength;

			//Find the polygon point with a lower running length than target length
			while ((traceLength+pointSize) <= targetLength && polyPtInd+1<m_numVertices) {
				traceLength = traceLength+pointSize;
				
				/*
				 * Jetzt die Ecken (Baryzentrischen Koordinaten) speziell behandeln...?
				 * Also am liebsten wir laufen hier direkt "quer" ueber benachbarte
				 * Elemente, so dass wir nicht unnoetig Zwischenpunkte speichern
				 */
				if (m_vertexBary[polyPtInd].m_elementInd != m_vertexBary[polyPtInd+1].m_elementInd) {
					//Wo liegen die 0er?
					for (int i=0;i<2;i++) {
						m_notzero[i] = -1;
						m_zero[i] = -1;
						m_numzero[i] = 0;
						for (int n=0;n<3;n++) {
							if (Math.abs(m_vertexBary[polyPtInd+i].m_data[n]) > 0.0000000001) {
								m_notzero[i] = n;
							}
							else {
								m_numzero[i]++;
								m_zero[i] = n;
							}
						}
					}
					
					if (m_numzero[0] < 1 && m_numzero[1] < 1) {
						PsDebug.warning("Cannot do it in barycoords.");
						return 0.0;
					}
					

					//In wievielen Elementen liegt der naechste Punkt im stern des festliegenden?
					m_bStarUsed[0] = false;
					m_bStarUsed[1] = false;
					for (int i=0;i<2;i++) {
						int curElem = m_vertexBary[polyPtInd+i].m_elementInd;
						if (curElem == -1) {
							PsDebug.message("hmm");
						}
						//Falls ein Punkt in 2 Elementen liegt, muessen wir den Stern extra behandeln
						if (m_numzero[i] == 2) {
							m_bStarUsed[i] = true;
							m_star[i].makeVertexStar(m_geom,m_geom.getElement(curElem).m_data[m_notzero[i]],curElem);
							m_altElem[i] = m_star[i].getElement();
						}
						else if (m_numzero[i] == 1) {
							m_altElem[i].setSize(2);
							m_altElem[i].m_data[0] = curElem;
							m_altElem[i].m_data[1] = m_geom.getNeighbour(curElem).m_data[m_zero[i]];
						}
						else {
							m_altElem[i].setSize(1);
							m_altElem[i].m_data[0] = curElem;
						}
					}
					
					//Find a shared element
					int se = -1;
					int bSize = m_altElem[0].getSize();
					int eSize = m_altElem[1].getSize();
					m_n[0] = 0;
					while(m_n[0] < bSize) {
						m_n[1] = 0;
						while(m_n[1] < eSize) {
							if (m_altElem[0].m_data[m_n[0]] == m_altElem[1].m_data[m_n[1]]) {
								se = m_altElem[0].m_data[m_n[0]];
								break;
							}
							m_n[1]++;
						}
						
						if (se != -1) break;
						m_n[0]++;
					}
	
					
					
					if (se == -1) {
						PsDebug.warning("Cannot do it in barycoords.");
						return 0.0;
					}
					
					//Express both end points in the shared element
					for (int i=0;i<2;i++) {
						int curElem = m_vertexBary[polyPtInd+i].m_elementInd;
						if (m_bStarUsed[i]) {
							//Modify barycoordinates
							int n = m_star[i].getVertexLocInd().m_data[m_n[i]];
							m_v[i].m_data[n] = 1.0;
							m_v[i].m_data[(n+1)%3] = 0.0;
							m_v[i].m_data[(n+2)%3] = 0.0;
						}
						else if (m_numzero[i] == 1 && curElem != se) {
							//Modify vertex coordinates
							int q = m_geom.getOppVertexLocInd(curElem,m_zero[i]);
							m_v[i].m_data[q] = 0.0;
							int q2 = (q+1)%3;
							int q3 = (q+2)%3;
							int zi2 = (m_zero[i]+1)%3;
							int zi3 = (m_zero[i]+2)%3;
							double temp = m_vertexBary[polyPtInd+i].m_data[zi3];
							m_v[i].m_data[q2] = temp;
							temp = m_vertexBary[polyPtInd+i].m_data[zi2];
							m_v[i].m_data[q3] = temp;
						}
						else {
							m_v[i].copy(m_vertexBary[polyPtInd+i]);
						}
					}
					fE = se;
				}
				else {
					m_v[0].copy(m_vertexBary[polyPtInd]);
					m_v[1].copy(m_vertexBary[polyPtInd+1]);
					fE = m_vertexBary[polyPtInd].m_elementInd;
				}
				
				for (int i=0;i<3;i++) {
					m_diff.m_data[i] = ( m_v[1].m_data[i] - m_v[0].m_data[i] );
				}
				
				//Precalculate the size of the edge
				pointSize = PwBary.norm(m_geom,fE,m_diff,posEI==0);
				
				polyPtInd++;
			}

			//Are we heading towards the edge/point(i+1) in this iteration?
			if ((traceLength+pointSize)<=targetLength) {
				traceLength = traceLength+pointSize;
				pointSize = 0.0;
				targetLength = traceLength;
				for (int i=0;i<3;i++) {
					m_bary[i].m_data[posEI] = m_v[1].m_data[i];
				}
				elemInds.m_data[posEI] = fE;
				done = true;
			}
			else {
				//Move the remaining distance along the current segment.
				double factor = (targetLength-traceLength)/pointSize;
				for (int i=0;i<3;i++) {
					m_bary[i].m_data[posEI] = (factor * m_diff.m_data[i] + m_v[0].m_data[i]);
				}
				elemInds.m_data[posEI] = fE;
			}

			posEI++;

			//Enlarge the trace arrays if needed.
			if (posEI >= numTracePts) {
				numTracePts+=append;
				for(int i=0;i<3;i++) {
					m_bary[i].setSize(numTracePts);
				}
				elemInds.setSize(numTracePts);
			}

		}


		for (int i=0;i<3;i++) {
			m_bary[i].setSize(posEI);
		}
		elemInds.setSize(posEI);

		return (traceLength-prevLength);		
	}




	/**
	 * Traces the polygon in baryzentric coordinates by steps of fixed length.
	 * @param baryCoordinates			three vectors receiving the baryzentric coordinates of the trace points,
	 * 									so that baryCoordinates[0].m_data[i] is the first coordinate of the i-th point.
	 * 									They are resized as needed.
	 * @param tracePosElementIndices	receives the element indices of the trace points.
	 * @param traceStepSize				length of one trace step.
	 * @return the number of trace points written, or 0 on failure.
	 */
	public int eval(PdVector[] baryCoordinates, PiVector tracePosElementIndices, double traceStepSize) {
		if (m_geom == null) {
			PsDebug.warning("Missing geometry (forgot call of 'setGeometry(..)'?).");
			return 0;
		}

		if(m_numVertices < 1)		return 0;
		
		//Number of trace points added on each enlargement
		final int append = 100;
		int numTracePts = baryCoordinates[0].getSize();
		if (numTracePts < 2) {
			numTracePts = append;
		}
		
		//Keep old array.
		for (int i=0;i<3;i++) {
			baryCoordinates[i].setSize(numTracePts);
		}
		tracePosElementIndices.setSize(numTracePts);
		
		//stores current trace length
		double traceLength = 0.0, nextLength = 0.0;
		
		
		//move size of trace and size of the point
		double stepSize = traceStepSize;
		double pointSize = 0.0;
		
		int posEI = 0;
		
		//Index of the current poly point.
		int polyPtInd = 0;
		//Element index of the current polygon segment.
		int fE = 0;


		if (m_v == null) {
			m_v = PdBary.realloc(null, 2, m_dimOfElements);
		}
		PdBary fromBary = m_v[0];
		PdBary toBary = m_v[1];
		if (m_star == null) {
			m_star = new PgVertexStar[2];
			m_star[0] = new PgVertexStar();
			m_star[1] = new PgVertexStar();
		}
		
		
		
		//Set start coordinates and index of its containing element.
		for (int i=0;i<3;i++) {
			baryCoordinates[i].m_data[posEI] = m_vertexBary[0].m_data[i];
		}
		tracePosElementIndices.m_data[posEI] = m_vertexBary[0].m_elementInd;
		posEI++;
		


		//Loop until we are done with generating all necessary trace points
		while ( true ) {
			//Length of the step we want to make
			nextLength += stepSize;
			double targetLength = nextLength;

			//Find the polygon point with a lower running length than target length
			while ((traceLength+pointSize) <= targetLength && polyPtInd+1<m_numVertices) {
				traceLength = traceLength+pointSize;
				
				fromBary = m_vertexBary[polyPtInd];
				fE = fromBary.m_elementInd;
				toBary = m_vertexBary[polyPtInd+1];
				
				/*
				 * Jetzt die Ecken (Baryzentrischen Koordinaten) speziell behandeln...?
				 * Also am liebsten wir laufen hier direkt "quer" ueber benachbarte
				 * Elemente, so dass wir nicht unnoetig Zwischenpunkte speichern
				 */
				if (fE != toBary.m_elementInd) {
					int notzero = -1,  zero = -1;
					int numzero = 0;
					for (int n=0;n<3;n++) {
						if (Math.abs(toBary.m_data[n]) > 0.0000000001) {
							notzero = n;
						}
						else {
							numzero++;
							zero = n;
						}
					}
					
					boolean isZeroTwo = (numzero == 2);
					boolean isZeroOne = (numzero == 1);
					
					int se = toBary.m_elementInd;
					
					if (isZeroOne) {
						//End point lies on an edge: express it in the neighbouring start element.
						if (fE != m_geom.getNeighbour(se).m_data[zero]) {
							PsDebug.warning("Consecutive elements must be neighbors.");
							return 0;
						}
						int q = m_geom.getOppVertexLocInd(se,zero);
						m_v[1].m_data[q] = 0.0;
						int q2 = (q+1)%3;
						int q3 = (q+2)%3;
						int zi2 = (zero+1)%3;
						int zi3 = (zero+2)%3;
						double temp = toBary.m_data[zi3];
						m_v[1].m_data[q2] = temp;
						temp = toBary.m_data[zi2];
						m_v[1].m_data[q3] = temp;
						m_v[1].m_elementInd = fromBary.m_elementInd;
						
					}
					else if (isZeroTwo) {
						//End point is a vertex: find it in the vertex star.
						m_star[1].makeVertexStar(m_geom,m_geom.getElement(se).m_data[notzero],se);
						int eSize = m_star[1].getElement().m_data.length;
						int n = eSize-1;
						while (n >= 0 && m_star[1].getElement().m_data[n] != fE) {
							n--;
						}
						if (n == -1) {
							PsDebug.warning("Consecutive elements must be neighbors.");
							return 0;
						}
						int q = m_star[1].getVertexLocInd().m_data[n];
						m_v[1].copy(PdBary.TRIANGLE_VERTEX[q]);
					}
					else {
						PsDebug.warning("Cannot do it in barycoords.");
						return 0;
					}
					toBary = m_v[1];
					toBary.m_elementInd = fromBary.m_elementInd;
				}
				
				m_diff.sub(toBary, fromBary);
	
				pointSize = PwBary.norm(m_geom,fE,m_diff,posEI==0);
				polyPtInd++;
			}

			//Are we heading towards the edge/point(i+1) in this iteration?
			if ((traceLength+pointSize)<=targetLength) {
				for (int i=0;i<3;i++) {
					baryCoordinates[i].m_data[posEI] = toBary.m_data[i];
				}
				tracePosElementIndices.m_data[posEI] = fE;
				posEI++;
				return posEI;
			}
			else	{
				double factor = (targetLength-traceLength)/pointSize;
				for (int i=0;i<3;i++) {
					baryCoordinates[i].m_data[posEI] = (factor * m_diff.m_data[i] + fromBary.m_data[i]);
				}
				tracePosElementIndices.m_data[posEI] = fE;
			}
			posEI++;

			//Enlarge the trace arrays if needed.
			if (posEI >= numTracePts) {
				numTracePts += append;
				for(int i=0;i<3;i++) {
					baryCoordinates[i].setSize(numTracePts);
				}
				tracePosElementIndices.setSize(numTracePts);
			}
		}
	}
	
	
	
	/**
	 * Returns a PgPolygon who's vertices are evaluated by our point set.
	 * The vertices are computed and geometrically valid, but this object 
	 * holds no baryzentric data.
	 */
	public PgPolygon getPolygon()	{
		if(m_geom == null)	{
			PsDebug.warning("Missing element set.");
			return null;
		}
		PgPolygon poly = new PgPolygon(m_geom.getDimOfVertices());
		getPolygon(poly);
		return poly;
	}
	
	/**
	 * Fills the given PgPolygon with vertices evaluated by our point set.
	 * The vertices are computed and geometrically valid, but the polygon 
	 * holds no baryzentric data.
	 */
	public boolean getPolygon(PgPolygon poly)	{
		if(m_geom == null)	{
			PsDebug.warning("Missing element set.");
			return false;
		}
		if(poly == null)	{
			PsDebug.warning("Missing polygon.");
			return false;
		}
		PdVector p1 = new PdVector(m_dim);
		int nE = m_geom.getNumElements();
		PiVector[] el = m_geom.getElements();
		poly.setDimOfVertices(m_dim);
		poly.setNumVertices(m_numVertices);
		for(int i=0; i< m_numVertices; i++) 	{
			int ind = m_vertexBary[i].m_elementInd;
			if( nE <= ind || ind <= -1 )	{
				poly.setNumVertices(i);
				PsDebug.warning("Element index "+ind+" out of bounds: vertex"+i+".");
				return false;
			}
			// geometric averaging function
			int data[] = el[ind].m_data;
			m_vertexBary[i].getVertex( p1, 
					m_geom.getVertex(data[0]),
					m_geom.getVertex(data[1]),
					m_geom.getVertex(data[2]) );
			poly.setVertex(i, p1);
		}
		return true;
	}
	

	/**
	 * Swaps the baryzentric coordinates of length consecutive vertices of this polygon,
	 * starting at start1, with those of the given polygon, starting at start2.
	 * Both polygons are enlarged if needed.
	 * @param poly		Given polygon.
	 * @param start1	First vertex index in this polygon.
	 * @param start2	First vertex index in the given polygon.
	 * @param length	Number of consecutive vertices to swap.
	 * @return the last bary moved into this polygon, or null if nothing was swapped.
	 */
	public PdBary swap(PgPolygonOnElementSet poly, int start1, int start2, int length)	{
		int end1 = start1 + length;
		int end2 = start2;
		
		// Resize the polys, in case we have to store new data.
		if(poly.getNumVertices() < end2+length)
			poly.setNumVertices(end2+length);
		
		if(m_numVertices < end1) 		
			setNumVertices(end1);
		
		PdBary[] oBary =  poly.getVertexBary();
		PdBary tmpBary = null;

		while(start1 < end1)		{
			tmpBary = oBary[end2];
			oBary[end2] = m_vertexBary[start1];
			m_vertexBary[start1] = tmpBary;
			start1++;	end2++;
		}
		return tmpBary;
	}
	
	
	/**
	 * Swaps BARYs of given vertices.
	 */
	public void swap(int i, int j) {
		PdBary p;
		p = m_vertexBary[i];
		m_vertexBary[i] = m_vertexBary[j];
		m_vertexBary[j] = p;
	}

	
	
	/**
	 * Add the vertices from components given polygon to our polygon.
	 * @param iP Given polygon to take vertices from.
	 */
	public boolean merge(PgGeometryIf iP) {
		int v1 = getNumVertices();

		boolean bOk = super.merge(iP);
		if (!bOk) {
			return false;
		}
		if (!(iP instanceof PgPolygonOnElementSet)) {
			return false;
		}
		PgPolygonOnElementSet poly2 = ((PgPolygonOnElementSet)iP);
		int v2 = ((PgPointSet)poly2).getNumVertices();

		if (v1+v2 != m_numVertices) {
			v1--;
		}
		PdBary.copy(m_vertexBary, v1, poly2.getVertexBary(), 0, v2);
		return true;
	}
	
	/**
	 * Blend given polygons.
	 * @param a			first factor
	 * @param a1			first poly
	 * @param b			second factor
	 * @param a2			second poly
	 */
	public boolean blend(double a, PgGeometry a1, double b, PgGeometry a2) {
		boolean bOk = super.blend(a, a1, b, a2);
		if (!bOk) {
			return false;
		}

		if ((a1 instanceof PgPolygonOnElementSet) && (a2 instanceof PgPolygonOnElementSet)) {
			
		}
		else	{
			return false;
		}
		PgPolygonOnElementSet p1 = (PgPolygonOnElementSet) a1;
		PgPolygonOnElementSet p2 = (PgPolygonOnElementSet) a2;
		int n = p1.getNumVertices();

		for (int i=0; i<n; i++) {
			m_vertexBary[i].blend(a, p1.m_vertexBary[i], b, p2.m_vertexBary[i]);
		}
		return true;
	}
	
	/**
	 * Set  maximal accuracy used for any operation.
	 * @param eps The accuracy used for projecting, straightest geodesic stepping and so on.
	 */
	public void setAccuracy(double eps)	{
		m_eps = Math.abs(eps);
		if(m_exp != null)
			m_exp.setAccuracy(eps);
	}
	
	/**
	 * Flip the orientation of the geometry.
	 */
	public	void	flipOrientation()	{
		super.flipOrientation();
		if(m_vertexBary != null)
			P_Vector.invert(m_vertexBary, m_numVertices);
	}
	
	
	
	/**
	 * Projects the given polygon onto the surface, starting at the given baryzentric point.
	 * Each edge is followed element by element towards the projection of its end vertex.
	 * @param surf				triangulated surface.
	 * @param poly3D			the given polygon (original vertex positions only).
	 * @param originPoint0		the barycoords origin on the surface; it may be modified.
	 * @param baryPoly0			if given, it is filled with the projected polygon.
	 * @return the baryzentric directions of the projected segments.
	 */
	public static PdBaryDir[] projectCurveOntoElementSet(
					PgElementSet surf,
					PgPolygon poly3D,
					PdBary originPoint0,
					PgPolygonOnElementSet baryPoly0) {

		if (baryPoly0 != null) {
			baryPoly0.setGeometry(surf);
			baryPoly0.setName("Projected "+poly3D.getName());
		}
				
		int numPoints = poly3D.getNumVertices();
		int numEdges = poly3D.getNumEdges();
		
		boolean isClosed = poly3D.isClosed();
		
		if (numPoints == 0) {
			return new PdBaryDir[0];
		}
		
		PdBary originPoint = originPoint0;
		
		if (originPoint.isOnEdge() != -1) {		// start point lies on an edge?
			PdBary[] fsmSet = PwBary.getBaryDescriptions(surf, originPoint, 1e-10);
			// choose the description whose element plane is closest to the second polygon vertex
			double distLen = Double.POSITIVE_INFINITY;
			int minDi = -1;
			for (int di=0; di<fsmSet.length; di++) {
				int elemInd = fsmSet[di].getElementInd();
				double curD = Math.abs(PuVectorGeom.distOfPointToPlane(poly3D.getVertex(1), surf.getVertex(surf.getElement(elemInd).m_data[0]), surf.getElementNormal(elemInd)));
				if (curD < distLen) {
					distLen = curD;
					minDi = di;
				}
			}
			originPoint = fsmSet[minDi];
		}
		
		// baryPoly points, enlarged on demand
		int dsz = 8;
		PdBary[] poly2DOut = new PdBary[dsz];
		PdBaryDir[] polyDirDat = new PdBaryDir[dsz];
		int dat = 1;
		poly2DOut[0] = PdBary.copyNew(originPoint);
		PdBary lastBary = new PdBary(3);
		lastBary.copy(poly2DOut[0]);
		PdBaryDir dir = new PdBaryDir(3);
		PdBary goalPoint = new PdBary(3);
		int nomIdx = originPoint.getElementInd();
		
		for (int polyIdx=0; polyIdx<numEdges; polyIdx++) {
			PdVector target = poly3D.getVertex((polyIdx+1) % numPoints);
			int prevElem = -1;
			double step;
			do {
				step = 1.0;
				PwBary.projectOntoElement(surf, nomIdx, target, goalPoint);
				dir.sub(goalPoint, originPoint);
				// find the edge where the direction leaves the current element
				int exitInd = -1;
				for (int ti=0; ti<3; ti++) {
					double t = -originPoint.m_data[ti] / dir.m_data[ti];
					if (dir.m_data[ti] < 0.0 && t >= 0.0 && t <= step + 1e-10) {
						step = Math.min(t, 1.0);
						exitInd = ti;
					}
				}
				dir.multScalar(step);
				originPoint.add(dir);
				if (exitInd >= 0) {
					if (dir.m_data[0]*dir.m_data[0] + dir.m_data[1]*dir.m_data[1] + dir.m_data[2]*dir.m_data[2] > 1e-10) {
						if (dat == dsz) {
							dsz *= 2;
							poly2DOut = PdBary.realloc(poly2DOut, dsz, 3);
							polyDirDat = PdBaryDir.realloc(polyDirDat, dsz, 3);
						}
						poly2DOut[dat] = PdBary.copyNew(originPoint);
						if (lastBary != null) {
							polyDirDat[dat] = new PdBaryDir(3);
							polyDirDat[dat].sub(originPoint, lastBary);
						}
						dat++;
					}
					// continue in the neighbour element across the exit edge
					PiVector elem = surf.getElement(nomIdx);
					int neighInd = surf.getNeighbour(nomIdx).m_data[exitInd];
					if (neighInd < 0) {
						PsDebug.warning("Polygon cutted at surface boundary.");
						isClosed = false;
						polyIdx = numEdges + 1;
						break;
					}
					PiVector neighElem = surf.getElement(neighInd);
					if (neighInd == prevElem) {
						break;
					}
					prevElem = nomIdx;
					int loc1 = (exitInd+1)%3;
					int neighLoc1 = neighElem.getIndexOf(elem.m_data[loc1]);
					int loc2 = (exitInd+2)%3;
					int neighLoc2 = neighElem.getIndexOf(elem.m_data[loc2]);
					PdBary neighBary = new PdBary(0.0, 0.0, 0.0);
					neighBary.m_data[neighLoc1] = originPoint.m_data[loc1];
					neighBary.m_data[neighLoc2] = originPoint.m_data[loc2];
					originPoint.copy(neighBary);
					nomIdx = neighInd;
					originPoint.setElementInd(nomIdx);
					lastBary.copy(originPoint);
				}
			} while (step < 1.0);
		}
		
		int start = 0;
		int numDirs = dat;
		dat++;
		PdBary lastPoint = originPoint;
		PdBaryDir lastDir = new PdBaryDir(3);
		lastDir.sub(lastPoint, lastBary);
		if (isClosed) {
			if (poly2DOut[0].isOnEdge() == -1) {
				dat--;
			}
			else {
				start = 1;
				dat -= 2;
				numDirs--;
			}
			lastPoint = poly2DOut[dat-1];
			lastDir = polyDirDat[numDirs];
		}
		
		if (baryPoly0 != null) {
			baryPoly0.setNumVertices(dat);
			for (int i1=0; i1<dat-1; i1++) {
				baryPoly0.setVertexBary(i1, poly2DOut[start].getElementInd(), poly2DOut[start]);
				start++;
			}
			baryPoly0.setVertexBary(dat-1, lastPoint.getElementInd(), lastPoint);
			baryPoly0.setClosed(isClosed);
		}
		
		PdBaryDir[] retVal = new PdBaryDir[numDirs];
		System.arraycopy(polyDirDat, 1, retVal, 0, numDirs-1);
		retVal[numDirs-1] = lastDir;

		return retVal;
	}

	
	
	/**
	 * Creates a polygon on a surface by projecting the given 3D polygon onto given surface,
	 * starting at the projection of its first vertex.
	 * @param surf				triangulated surface.
	 * @param poly3D			the given polygon (original vertex positions only)	in
	 * @param baryPoly2D		will be filled with the barycoords, if given		out
	 * @return the baryzentric directions of the projected segments, or null if the first vertex could not be projected.
	 */
	public static PdBaryDir[] projectCurveOntoElementSet(
					PgElementSet surf,
					PgPolygon poly3D,
					PgPolygonOnElementSet baryPoly2D) {

		if (((PgPointSet)poly3D).getNumVertices() ==0) {
			return new PdBaryDir[0];
		}
		
		PdBary startBary = PwBary.projectOntoElementSet(surf, poly3D.getVertex(0), null);
		
		if (startBary == null) {
			return null;
		}
		
		return projectCurveOntoElementSet(surf, poly3D, startBary, baryPoly2D);
	}
	
	
	/**
	 * Convert arbitrary BaryDir to fitting BaryPoint and do exp(&lt;bary&gt;,&lt;dir&gt;&lt;magnitude&gt;length). 
	 * @param startElement Element index
	 * @param start Start position (bary coords)
	 * @param dir Bary direction
	 * @param length Magnitude of point we want to get.
	 */
	
	public PdBaryDir exp(int startElement, PdBary start, PdBaryDir dir, double length)	{
		return exp(startElement, start, dir, length, null);
	}
	
	
	/**
	 * Convert arbitrary BaryDir to fitting BaryPoint and do exp(&lt;bary&gt;,&lt;dir&gt;&lt;magnitude&gt;length). 
	 * @param elemInd Element index
	 * @param start Start position (bary coords)
	 * @param sDir Bary direction
	 * @param length Magnitude of point we want to get.
	 * @param out If given, it is filled with the resulting polygon.
	 */
	public PdBaryDir exp(int elemInd, PdBary start, PdBaryDir sDir, double length, PgPolygon out)	{
		PdBaryDir dir = (PdBaryDir)sDir.clone();
		dir.multScalar(length);
		start.m_elementInd = elemInd;

		if(m_exp == null)	{
			m_exp = new PnStraightestGeodesic(m_geom, false);
			m_exp.setAccuracy(m_eps);
		}

		m_exp.eval(start, dir, this, dir);
			
		if(out != null)
			getPolygon(out);

		return dir;
	}
	
	public PdBary[] getBary(){
		return getVertexBary();
	}
	public PdBary getBary( int index){
		return getVertexBary(index);
	}
	
	public int getElemInd( int vertexIdx){
		return getVertexElemInd(vertexIdx);
	}
	public PiVector getElemInd(){
		return getVertexElemInd();
	}

	
	public void addPolygon(PgPolygonOnElementSet b){
		merge(b);
	}
	public void setBary(int vertexIdx, int elementIndex, PdBary newBary ){
		setVertexBary(vertexIdx, elementIndex, newBary );
	}
	
	/** Renamed to setVertexBary. */
	public void setVertex(int vertexIdx, int elementIndex, PdBary newBary){
		setVertexBary(vertexIdx, elementIndex, newBary);
	}
	/** Renamed to setVertexBary. */
	public void setVertex(int vertexIdx, PdBary newBary){
		setVertexBary(vertexIdx, newBary);
	}
	
	public void updateVertices(){
		int dim = ((PgGeometry)m_geom).getDimOfVertices();
		if(dim < 0)	{
			PsDebug.warning("Element set must have a uniform vertex dimension.");
			return;
		}
		for(int i=0; i< m_numVertices; i++) 	{
			if(m_vertexBary[i] == null)				continue;
			if(m_vertex[i] == null)	m_vertex[i] = new PdVector(dim);
			PwBary.getVertex(m_vertex[i], m_geom, m_vertexBary[i]);
		}
	}
	
	
	/**
	 * Removes all marked vertices in the polygon including all other vertex
	 * based properties, like vector fields or attributes. Vertex marking is
	 * removed too.
	 * @return array indicating new vertex indeces. Entry is -1 if vertex is not
	 * anymore included in the polygon, otherwise entry contains new index.
	 */
	public int[] removeMarkedVertices()	{
		int m = -1;
		int n = getNumVertices();
		PdBary[] v = m_vertexBary;
		int[] o = super.removeMarkedVertices();

		// Change values of pointer array on object level.
		if(m_vertexBary != null)			
			for(int i=0; i< n; i++)	if(o[i] != m && o[i] < i)	m_vertexBary[o[i]] = v[i];
		
		return o;
		
	}
	

	

	
	/**
	 * Compute normal curvature in direction of the curve and add it as vector field.
	 * The shape operator of the underlying surface is computed at its vertices
	 * using {@link PwCurvature#getShapeOperator(PgElementSet, PdMatrix[], boolean)}.
	 */
	public void computeNormalCurvature()	{
		// First compute the shape operator over the whole surface...
		PgElementSet es = getGeometry();
		PdMatrix[] S = PwCurvature.getShapeOperator(es, null, false);
		// ... and correct the values at the vertices using *M^{-1}.
		PnMassMatrix.multInvMassMatrix(es, S, true);
		
		// Finally, compute the normal curvature.
		addVectorField(getNormalCurvature(this, S, null));		
	}

	
	/**
	 * Compute normal curvature in direction of the curve.
	 * The normal curvature depends on a given shape operator, 
	 * which can be evaluate at the vertices of the surface. 
	 * @param shapeOperator		the local shape operator at the vertices of the surface. Must not be null. 
	 * To compute the shape operator at every vertex and correct the values by multiplying with the inverse
	 * mass matrix do e.g.:
   	 * <verbatim> 
	 *		PdMatrix[] S = PwCurvature.getShapeOperator(surface, null, false);
	 *		PnMassMatrix.multInvMassMatrix(surface, S, true); 
	 * </verbatim> 
	 * (see also {@link PwCurvature#getShapeOperator(PgElementSet, PdMatrix[], boolean)})
	 * @param vecField			if a vector field is given, the information is written into it.
	 * This avoids the creation of new vector fields if during an algorithm normal curvatures are
	 * often requested.
	 * @return normalCurvature	the vector field carrying the normal curvature information. 
	 * If a vector field was given in the function call, this one is returned after modification.
	 */
	public static PgVectorField getNormalCurvature(PgPolygonOnElementSet polySurf, PdMatrix[] shapeOperator, PgVectorField vecField)	{
		if( polySurf == null || shapeOperator == null) {
			PsDebug.warning("given argument is null");
			return null;
		}
		
		int numVertices = polySurf.getNumVertices();
		int dim = ((PgGeometry)polySurf).getDimOfVertices();
		PdVector[] v = polySurf.getVertices();
		PdVector edgeDir = new PdVector(dim);
		PdVector tmp = new PdVector(dim);
		PdMatrix shapeOpMatrix = new PdMatrix(dim);
		PdBary[] baryPoly = polySurf.getVertexBary();
		PiVector eIndPoly = polySurf.getVertexElemInd();
		PgElementSet surf = polySurf.getGeometry();
		PiVector[] elem = surf.getElements();
		if (shapeOperator.length < surf.getNumVertices()) {
			PsDebug.warning("the size of the array shapeOperator is to small");
			return null;
		}
		
		// basedOn 0: vector field on vertices
		if (vecField == null) {
			vecField = new PgVectorField(1, 0);
			vecField.setGeometry(polySurf);				  	
		}
		else {
			if(vecField.getBasedOn() != 0)	
				vecField.setBasedOn(0);
			if(vecField.getGeometry() != polySurf)	
				vecField.setGeometry(polySurf);
		}		
			
		// Run over all vertices.
		for(int i=0; i< numVertices; i++) {
			// Compute tangent vector at the curve. 
			if(i == 0) {
				if(polySurf.isClosed()) {
					edgeDir.sub(v[1], v[numVertices-1]);
				}
				else {
					edgeDir.sub(v[1], v[0]);				
				}
			}
			else if(i == numVertices-1) {
				if(polySurf.isClosed()) {
					edgeDir.sub(v[0], v[numVertices-2]);				
				}
				else {
					edgeDir.sub(v[numVertices-1], v[numVertices-2]);				
					}
			}
			else {
				edgeDir.sub(v[i+1], v[i-1]);				
			}
			edgeDir.normalize();
			PiVector vInd = elem[ eIndPoly.m_data[i] ];
			shapeOpMatrix.blend(
					baryPoly[i],
					shapeOperator[ vInd.m_data[0] ],
					shapeOperator[ vInd.m_data[1] ],
					shapeOperator[ vInd.m_data[2] ]);
			tmp.leftMultMatrix( shapeOpMatrix, edgeDir);
			vecField.setVector(i, new PdVector(PdVector.dot(tmp, edgeDir)));
		} 
		return vecField;
	}
	
	public	void makeNormalsFromSurfaceNormals()	{
		makeNormalsFromSurfaceNormals(this);
	}

	/**
	 * Interpolates the vertex normals of the polygon from the vertex normals of the surface.
	 */
	public static void makeNormalsFromSurfaceNormals(PgPolygonOnElementSet polySurf)	{
		if( polySurf == null ) {
			PsDebug.warning("given argument is null");
			return;
		}
		
		int numVertices = polySurf.getNumVertices();
		int dim = ((PgGeometry)polySurf).getDimOfVertices();
		polySurf.assureVertexNormals();
		PdVector[] polyNormals = polySurf.getVertexNormals();
		PdBary[] baryPoly = polySurf.getVertexBary();
		PiVector eIndPoly = polySurf.getVertexElemInd();
		PgElementSet surf = polySurf.getGeometry();
		PiVector[] elem = surf.getElements();
		PdVector[] normals = surf.getVertexNormals();
		PdVector sum = new PdVector(dim);
		
		// Run over all vertices.
		for(int i=0; i< numVertices; i++) {
			PiVector vInd = elem[ eIndPoly.m_data[i] ];
			for(int k=0, sz=vInd.getSize(); k < sz; k++) {
				sum.blend(baryPoly[i].m_data[0], normals[vInd.m_data[0]], 
							  baryPoly[i].m_data[1], normals[vInd.m_data[1]],
							  baryPoly[i].m_data[2], normals[vInd.m_data[2]]);
			}
			sum.normalize();
			polyNormals[i].copyArray(sum);
		}
	}
}
