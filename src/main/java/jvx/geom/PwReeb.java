package jvx.geom;

import java.awt.Color;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygonSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;

import jvx.project.PjWorkshop;
import jvx.vector.PwIsoline;

/**
 * This workshop takes a surface and an expression for a scalar function
 * defined on the surface and computes the Reeb graph of the function.
 * <p>
 * Consider the equivalence relation on M given by: p ~ q if and only if p and q
 * are in the same connected component of the same level set. The quotient of M
 * by this relation is the Reeb graph of (M,f).
 * <p>
 * The nodes of the computed graph lie alternatingly on level sets through
 * irregular vertices of the function and on the regions between two such
 * level sets.
 */
public class PwReeb extends PjWorkshop {

	//-----------------------------------------------------------------------------
	// Attributes
	//-----------------------------------------------------------------------------
	/**
	 * The triangulated surface the workshop works on.
	 */
	protected PgElementSet m_geom;

	/**
	 * values of the scalar function on all vertices of the surface m_geom
	 */
	protected PdVector m_scalar;

	/**
	 * The scalar function which is defined on the surface m_geom.
	 */
	protected PuFunction m_function;

	/**
	 * Definition of the function m_function. Default is height function.
	 */
	protected String m_defFunc = "u";

	/**
	 * Function value for which the level set is computed.
	 */
	protected PuDouble m_val;

	/**
	 * Distance between neighbouring level sets when several isocurves are shown.
	 */
	protected PuDouble m_discr;

	/**
	 * Selects which isocurves are shown: 0 only the curve at m_val, 1 the curves
	 * from the minimum up to m_val, 2 the curves from m_val up to the maximum,
	 * 3 all curves from the minimum to the maximum.
	 */
	protected int m_showCurves = 0;

	/**
	 * Sorted distinct function values at the irregular vertices of the function.
	 */
	protected double[] intervalPartition;

	/**
	 * For the e-th element of the surface, elemToReeb[e].m_data[0] is the lowest
	 * and elemToReeb[e].m_data[1] the highest level the element meets. The
	 * entries from index 2 on are the indices of the Reeb nodes the element
	 * belongs to, one per level starting with the lowest.
	 */
	protected PiVector[] elemToReeb;

	/**
	 * reebPoints.m_data[i] is the number of nodes in the Reeb graph at level i.
	 */
	protected PiVector reebPoints;

	/**
	 * reebParents[k][j] lists the nodes of level k+1 which are connected to the
	 * j-th node of level k.
	 */
	protected PiVector[][] reebParents;

	/**
	 * reebChildren[k][j] lists the nodes of level k-1 which are connected to the
	 * j-th node of level k.
	 */
	protected PiVector[][] reebChildren;

	protected PgPointSet m_irrVert, m_vertWithValue;

	protected PgPolygonSet m_graph;

	protected PgPolygonSet m_isoCurves;

	protected PgPolygonSet m_irrIsocurves;

	protected PdVector m_irrIsocurveValue;

//-----------------------------------------------------------------------------
// Public methods
//-----------------------------------------------------------------------------
	/**
	 * Constructor.
	 */
	public PwReeb() {
		super(PsConfig.getMessage(48010));
		m_function = new PuFunction(3, 1);
		m_function.setParent(this);
		m_function.setName(PsConfig.getMessage(45038));
		m_val = new PuDouble(PsConfig.getMessage(54456), this);
		m_discr = new PuDouble(PsConfig.getMessage(54097), this);
		if (this.getClass() == PwReeb.class)
			init();
	}

	/**
	 * Initialize this workshop.
	 */
	public void init() {
		super.init();
		m_function.setExpression(m_defFunc);
		m_val.init();
		m_discr.setDefBounds(0., 10., 0.1, 1.);
		m_discr.setDefValue(0.5);
		m_discr.init();
	}

	/**
	 * Set the Geometry on which the Workshop works. Does not accept Geometries
	 * that do not have correct neighbourhood information.
	 * 
	 * Non-triangulated geometries are triangulated.
	 * 
	 * @param geom
	 *            PgElementSet
	 */
	public void setGeometry(PgElementSet geom) {
		super.setGeometry(geom);
		if (!geom.checkNeighbour(true)) {
			PsDebug.warning("Workshop surface smoothing can process geometry "
					+ geom.getName() + ". " + "The neighbour infomation is incorrect."
					+ " " + "Call makeNeighbour to creat new neighbour information.");
			return;
		}

		m_geom = geom;
		if (m_geom.getDimOfElements() != 3) {
			PgElementSet.triangulate(m_geom);
		}

		m_geom.setTransparency(0.8);
		m_geom.showTransparency(true);

		m_isoCurves = new PgPolygonSet(m_geom.getDimOfVertices());
		m_isoCurves.setName(PsConfig.getMessage(45039) + " "
				+ m_geom.getName());

		m_irrIsocurves = new PgPolygonSet(m_geom.getDimOfVertices());
		m_irrIsocurves.setName(PsConfig.getMessage(45040));
		m_irrIsocurves.setGlobalPolygonColor(Color.red);
		m_irrIsocurves.showVertices(false);
		m_irrIsocurveValue = new PdVector(0);

		m_irrVert = new PgPointSet(m_geom.getDimOfVertices());
		m_irrVert.setName("Irregular Vertices of " + m_geom.getName());

	}// end of setGeometry

	/**
	 * Cancel the workshop: removes the added geometries from the display and
	 * restores the transparency of the surface.
	 */
	public void cancel() {
		// Removes isocurves from the display
		if (m_display != null) {
			if (m_graph != null && m_display.containsGeometry(m_graph))
				m_display.removeGeometry(m_graph);
			if (m_isoCurves != null && m_display.containsGeometry(m_isoCurves))
				m_display.removeGeometry(m_isoCurves);
			if (m_irrIsocurves != null && m_display.containsGeometry(m_irrIsocurves))
				m_display.removeGeometry(m_irrIsocurves);
			if (m_irrVert != null && m_display.containsGeometry(m_irrVert))
				m_display.removeGeometry(m_irrVert);
			m_display.update(m_display);
		}
		PgPointSet geomSave = (PgElementSet) m_geomSave;
		if (geomSave != null) {
			m_geom.showTransparency(geomSave.isShowingTransparency());
			m_geom.setTransparency(geomSave.getTransparency());
			m_geom.update(m_geom);
		}
		super.cancel();
	}

	/**
	 * Gets called by a sender object which has been registered earlier via
	 * addUpdateListener(...). Recomputes the function values, the Reeb graph or
	 * the isocurves depending on the caller.
	 * 
	 * @param caller
	 *            Object
	 * @return boolean
	 */
	public boolean update(Object caller) {
		if (caller == m_function) {
			// use the PuFunction to generate function 'm_scalar'.
			setPuFunction();
			return true;
		} else if (caller == m_scalar) {
			double min = m_scalar.m_data[0], max = min;
			int size = m_scalar.getSize();

			for (int i = 1; i < size; i++) {
				if (m_scalar.m_data[i] > max)
					max = m_scalar.m_data[i];
				if (m_scalar.m_data[i] < min)
					min = m_scalar.m_data[i];
			}
			m_val.setBounds(min, max, (max - min) / 100, (max - min) / (double) 25);
			m_discr.setBounds(0, (max - min) / 2., (max - min) / 100., (max - min) / (double) 25);

			makeReebGraph();
			m_val.update(m_val);
			m_discr.update(m_discr);
			return true;
		} else if (caller == m_val || caller == m_discr) {
			// check whether isocurves have to be updated
			PdVector w = null;
			double max, min = .0, step = .0;
			switch (m_showCurves) {
			case 1:
				// only regular curves one above
				min = m_val.getMin();
				step = m_discr.getValue();
				int indexMax = (int) Math.ceil((m_val.getValue() - min) / step);
				indexMax++; // regular curve above lower one
				if (indexMax <= 0)
					;
				else {
					w = new PdVector(indexMax);
					max = min;
					for (int i = 0; i < indexMax - 1; i++) {
						w.m_data[i] = max;
						max += step;
					}
					w.m_data[indexMax - 1] = m_val.getValue();
				}
				break;
			case 2:
				// only regular curves above
				min = m_val.getMin();
				max = m_val.getMax();
				step = m_discr.getValue();
				int indexMin = (int) Math.ceil((m_val.getValue() - min) / step);
				min = min + indexMin * step;
				int indexMax2 = (int) Math.ceil((max - min) / step);
				indexMax2++; // regular curve above lower one
				if (indexMax2 <= 0)
					;
				else {
					w = new PdVector(indexMax2);
					max = min;
					for (int i = 1; i < indexMax2; i++) {
						w.m_data[i] = max;
						max += step;
					}
					w.m_data[0] = m_val.getValue();
				}
				break;
			case 3:
				// all regular curves
				min = m_val.getMin();
				step = m_discr.getValue();
				int dimen = (int) Math.ceil((m_val.getMax() - min) / step);
				dimen++; // regular curve above lower one
				if (dimen <= 0)
					;
				else {
					w = new PdVector(dimen);
					max = min;
					for (int i = 0; i < dimen - 1; i++) {
						w.m_data[i] = max;
						max += step;
					}
					w.m_data[dimen - 1] = m_val.getMax();
				}
				break;
			default:
				w = new PdVector(1);
				w.m_data[0] = m_val.getValue();
			}
			if (w == null)
				return true;
			makeIsocurves(w, m_isoCurves);
			if (!m_isoCurves.isVisible()) {
				m_isoCurves.setVisible(true);
				m_isoCurves.update(m_isoCurves);
			}
			return true;
		}
		return super.update(caller);
	}

	/**
	 * Get the indices of all vertices of a function on a geometry.
	 * 
	 * The i-th entry of mIndices is set to the index of the i-th vertex of the
	 * geometry with respect to the function given by score; it is zero for
	 * regular vertices.
	 * 
	 * @param geom
	 *            geometry of surface
	 * @param score
	 *            value of function on surface.
	 * @param mIndices
	 *            vector of indices of all vertices (if a vertex is non regular the
	 *            entry is its index, if regular the value is zero).
	 * 
	 * @return total number of irregular vertices, or -1 if the surface is not a
	 *         triangulation.
	 */
	public static int getVertexIndicesOfMorseFunction(PgElementSet geom, PiVector score, PiVector mIndices) {
		PdVector sScore = new PdVector(score.getSize());
		sScore.set(score.m_data, 0, score.getSize());
		return getVertexIndicesOfMorseFunction(geom, sScore, mIndices);
	}

	public static int getVertexIndicesOfMorseFunction(PgElementSet geom, PdVector score, PiVector mIndices) {
		if (geom.getDimOfElements() != 3) {
			PsDebug.warning("Surface must be a triangulation.");
			return -1;
		}
		PiVector[] elements = geom.getElements();
		PdVector[] vertices = ((PgPointSet) geom).getVertices();
		PgVertexStar vstar = new PgVertexStar();
		int count = 0;

		// tag vertices
		int e, i;
		int numElements = geom.getNumElements();
		int numVertices = ((PgPointSet) geom).getNumVertices();
		if (mIndices.getSize() < numVertices)
			mIndices.setSize(numVertices);

		// clear all tags
		for (e = 0; e < numVertices; e++)
			((P_Vector) vertices[e]).clearTag(0);

		for (e = 0; e < numElements; e++) {
			PiVector ee = elements[e];
			for (i = 0; i < 3; i++) {
				if (!((P_Vector) vertices[ee.m_data[i]]).hasTag(0)) {
					((P_Vector) vertices[ee.m_data[i]]).setTag(0);
					int vertInd = ee.m_data[i];
					vstar.makeVertexStar(geom, vertInd, e);

					PiVector link = vstar.getLink();
					int linkSize = link.getSize();
					int firstEntry = link.getFirstEntry();
					int lastEntry = link.getLastEntry();
					int eulerCh = 0;

					boolean U1 = score.m_data[lastEntry] > score.m_data[vertInd]
							|| (score.m_data[lastEntry] == score.m_data[vertInd]
									&& (lastEntry > vertInd));
					boolean U2;
					for (int k = 0; k < linkSize; k++) {
						int linkElem = link.m_data[k];
						U2 = score.m_data[linkElem] > score.m_data[vertInd]
								|| (score.m_data[linkElem] == score.m_data[vertInd]
										&& (linkElem > vertInd));

						if (U1 != U2)
							// count sign changes along the link
							eulerCh++;
						U1 = U2;
					}
					// the link of a boundary vertex is not closed
					if (!vstar.isClosed()) {
						boolean U3 = score.m_data[lastEntry] > score.m_data[vertInd]
								|| (score.m_data[lastEntry] == score.m_data[vertInd]
										&& (lastEntry > vertInd));
						boolean U4 = score.m_data[firstEntry] > score.m_data[vertInd]
								|| (score.m_data[firstEntry] == score.m_data[vertInd]
										&& (firstEntry > vertInd));

						if (U3 != U4) // boundary vertex!
							eulerCh--;
						eulerCh *= 2;
					}
					mIndices.m_data[vertInd] = 1 - eulerCh / 2;
					if (mIndices.m_data[vertInd] != 0)
						// it is irregular vertex
						count++;
				}
			}
		}

		for (i = 0; i < numVertices; i++)
			((P_Vector) vertices[i]).clearTag(0);
		return count;
	}

	/**
	 * Get the irregular vertices of a function on a geometry, sorted by their
	 * function values.
	 * 
	 * @param geom
	 *            PgElementSet
	 * @param score
	 *            PdVector
	 * @return PiVector of the indices of the irregular vertices sorted by
	 *         function value, or null if the surface is not a triangulation.
	 */
	public static PiVector getIrregularVerticesOfMorseFunction(PgElementSet geom, PdVector score) {

		if (geom.getDimOfElements() != 3) {
			PsDebug.warning("Surface must be a triangulation.");
			return null;
		}

		int numVertices = ((PgPointSet) geom).getNumVertices();
		PiVector mIndices = new PiVector(numVertices);
		int count = getVertexIndicesOfMorseFunction(geom, score, mIndices);
		if (count == -1)
			return null;
		PiVector irrVert = new PiVector(count);
		PdVector irrVal = new PdVector(count);

		int irrCount = 0;
		for (int i = 0; i < numVertices; i++) {
			if (mIndices.m_data[i] != 0) {
				irrVert.m_data[irrCount] = i;
				irrVal.m_data[irrCount] = score.m_data[i];
				irrCount++;
			}
		}

		int[] indexM = new int[count];
		int[] newIndex = new int[count];
		PdVector whatever = irrVal;

		for (int j = 0; j < count; j++)
			// copy
			indexM[j] = irrVert.m_data[j];

		PuMath.heapsort(count, whatever.m_data, newIndex);

		// adjust irregular vertices to new order.
		for (int j = 0; j < count; j++)
			irrVert.m_data[j] = indexM[newIndex[j]];

		return irrVert;
	}

	/**
	 * Show the irregular vertices of the current function on the geometry of
	 * the workshop, labelled by their indices.
	 */
	protected void showIrrVertices() {
		PiVector mIndices = new PiVector(((PgPointSet) m_geom).getNumVertices());
		getVertexIndicesOfMorseFunction(m_geom, m_scalar, mIndices);
		int chiEuler = 0;
		PiVector irrVert = getIrregularVerticesOfMorseFunction(m_geom, m_scalar);
		int count = irrVert.getSize();
		PdVector[] vertices = ((PgPointSet) m_geom).getVertices();
		m_irrVert.setNumVertices(count);
		for (int i = 0; i < count; i++) {

			m_irrVert.setVertex(i, vertices[irrVert.m_data[i]]);
			((P_Vector) m_irrVert.getVertex(i)).setName(Integer
					.toString(mIndices.m_data[irrVert.m_data[i]]));
			chiEuler += mIndices.m_data[irrVert.m_data[i]];
		}
		m_irrVert.showVertexLabels(true);
		m_irrVert.showVertices(true);

		if (m_display != null)
			m_display.addGeometry(m_irrVert);
		m_irrVert.update(m_irrVert);
		if (m_display != null)
			m_display.update(m_display);

		PsDebug.message("The sum of the indices of all irrgular vertices of the current function on "
				+ m_geom.getName() + " is: " + chiEuler);

	}

	protected void showVerticesWithValue(double value) {
		m_vertWithValue = new PgPointSet(3);
		int numVert = ((PgPointSet) m_geom).getNumVertices();
		m_vertWithValue.setNumVertices(numVert);
		m_vertWithValue.setNumVertices(0);

		for (int i = 0; i < numVert; i++) {
		}
	}

	/**
	 * Parse Expression of m_function and receive vertex values into field.
	 */
	private void setPuFunction() {
		int numVert = ((PgPointSet) m_geom).getNumVertices();
		PdVector[] vertices = ((PgPointSet) m_geom).getVertices();
		if (m_scalar == null || m_scalar.m_data.length != numVert)
			m_scalar = new PdVector(numVert);
		for (int i = 0; i < numVert; i++) {
			m_scalar.m_data[i] = m_function.eval(0, vertices[i].m_data);
		}
		update(m_scalar);
	}// end of method

	/**
	 * Uses the height in z-direction as function on the geometry m_geom. This
	 * function is used to compute the reeb graph.
	 */
	public void setHeightFunction() {
		setHeightFunction(new PdVector(0., 0., 1.));
	}

	public void setHeightFunction(PdVector heightDirection) {
		int numVert = ((PgPointSet) m_geom).getNumVertices();
		PdVector[] vertices = ((PgPointSet) m_geom).getVertices();
		if (m_scalar == null || m_scalar.getSize() < numVert)
			m_scalar = new PdVector(numVert);
		for (int i = 0; i < numVert; i++) {
			m_scalar.m_data[i] = PdVector.dot(vertices[i], heightDirection);
		}
		update(m_scalar);
	}// end of  Method

	public void setDijkstraDistanceFunction(PiVector sourcePoints) {
		PiVector D = PwGeodesic.getDijkstraDistance(m_geom, sourcePoints);
		int numVert = ((PgPointSet) m_geom).getNumVertices();
		if (m_scalar == null || m_scalar.getSize() < numVert)
			m_scalar = new PdVector(numVert);
		for (int i = 0; i < numVert; i++) {
			m_scalar.m_data[i] = D.m_data[i];
		}
		update(m_scalar);
	}// end of  Method

	public void setFunction(PdVector f) {
		if (f == null
				|| m_geom == null || f.getSize() < ((PgPointSet) m_geom).getNumVertices())
			PsDebug.warning("Cannot set function. No geometry set, or given PdVector either is null or does not contain enough elements.");
		else {
			int numVert = ((PgPointSet) m_geom).getNumVertices();
			if (m_scalar == null || m_scalar.getSize() < numVert)
				m_scalar = new PdVector(numVert);
			m_scalar.copyArray(f);

			update(m_scalar);
		}
	}// end of  Method

	public PdVector getFunction(PdVector f) {
		return m_scalar;
	}

	/**
	 * Computes the reeb graph of the function m_scalar on the geometry m_geom.
	 * Fills the fields intervalPartition, elemToReeb, reebPoints, reebParents
	 * and reebChildren.
	 */
	protected void makeReebGraph() {
		PiVector[] elements = m_geom.getElements();
		int numElements = m_geom.getNumElements();

		PiVector irrVert = getIrregularVerticesOfMorseFunction(m_geom, m_scalar);

		// count the distinct function values at irregular vertices
		double testVal = Double.NEGATIVE_INFINITY;
		int oldTestVal = 0;
		int numVertices = irrVert.getSize();
		for (int i = 0; i < numVertices; i++) {
			if (m_scalar.m_data[irrVert.m_data[i]] != testVal)
				oldTestVal++;
			testVal = m_scalar.m_data[irrVert.m_data[i]];
		}

		// fill the field intervalPartition with the distinct function values
		// at irregular vertices in increasing order.
		intervalPartition = new double[oldTestVal];
		int counter = 0;
		testVal = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < numVertices; i++) {
			if (m_scalar.m_data[irrVert.m_data[i]] != testVal)
				intervalPartition[counter++] = m_scalar.m_data[irrVert.m_data[i]];
			testVal = m_scalar.m_data[irrVert.m_data[i]];
		}

		elemToReeb = new PiVector[numElements];

		for (int i = 0; i < numElements; i++) {
			PiVector w = elements[i];
			double min = m_scalar.m_data[w.m_data[0]];
			double max = min;
			for (int j = 1; j < 3; j++) {
				if (m_scalar.m_data[w.m_data[j]] < min)
					min = m_scalar.m_data[w.m_data[j]];
				if (m_scalar.m_data[w.m_data[j]] > max)
					max = m_scalar.m_data[w.m_data[j]];
			}
			int j;
			for (j = 0; min > intervalPartition[j]; j++)
				; // first partition value not below min
			int minIndex, maxIndex;
			if (min == intervalPartition[j])
				minIndex = j * 2;
			else
				minIndex = j * 2 - 1; // reeb nodes lay alternatingly on level
									  // sets and between level sets.

			for (j = intervalPartition.length - 1; max < intervalPartition[j]; j--)
				; // last partition value not above max
			if (max == intervalPartition[j])
				maxIndex = j * 2;
			else
				maxIndex = j * 2 + 1; // reeb nodes lay alternatingly on level
									  // sets and between level sets.

			elemToReeb[i] = new PiVector(maxIndex - minIndex + 3);
			// The 0-th and 1-th entry of elemToReeb store the lowest and
			// highest level of the element and the entries from index 2 on
			// store the nodes in the reeb graph which correspond to the
			// element.
			elemToReeb[i].m_data[0] = minIndex;
			elemToReeb[i].m_data[1] = maxIndex;
			// mark all entries with -1 which means that the element is not
			// assigned to a node yet.
			for (j = 2; j < elemToReeb[i].m_data.length; j++)
				elemToReeb[i].m_data[j] = -1;
		}

		// determine the number of nodes on each level by spreading each new
		// node over all connected elements which meet the same level.

		reebPoints = new PiVector(intervalPartition.length * 2 - 1);
		PiVector neighs = new PiVector(Math.max(numElements / 32, 20));

		PiVector[] neighbours = m_geom.getNeighbours();

		int neighsCounter = 0;

		for (int i = 0; i < numElements; i++) {
			PiVector w = elements[i];
			for (int j = 2; j < elemToReeb[i].m_data.length; j++) {
				if (elemToReeb[i].m_data[j] == -1) {
					int l = elemToReeb[i].m_data[0] + j - 2;
					double isoValue;
					double isoValue1;
					// even levels lie on a level set, odd levels between two
					isoValue = intervalPartition[l / 2];
					if (l % 2 == 0)
						isoValue1 = isoValue;
					else
						isoValue1 = intervalPartition[l / 2 + 1];
					int newIndex = reebPoints.m_data[l];
					elemToReeb[i].m_data[j] = newIndex;
					reebPoints.m_data[l]++;

					// compute neighbours of this new component, where they lay
					// on the same level.
					for (int m = 0; m < 3; m++) {
						if (neighbours[i].m_data[m] != -1) {
							// vertices of the edge opposite to vertex m, sorted
							// by function value
							int m1 = w.m_data[(m + 1) % 3], m2 = w.m_data[(m + 2) % 3];

							if (m_scalar.m_data[m1] > m_scalar.m_data[m2]) {
								m2 = m1;
								m1 = w.m_data[(m + 2) % 3];
							}
							// The neighbour lies in the same component if the
							// shared edge meets the level.

							if (((l % 2) == 1 && ((m_scalar.m_data[m1] < isoValue && m_scalar.m_data[m2] > isoValue)
									|| (m_scalar.m_data[m1] < isoValue1 && m_scalar.m_data[m2] > isoValue1)
									|| (m_scalar.m_data[m1] > isoValue && m_scalar.m_data[m1] < isoValue1)
									|| (m_scalar.m_data[m2] > isoValue && m_scalar.m_data[m2] < isoValue1) || ((m_scalar.m_data[m1] == isoValue || m_scalar.m_data[m1] == isoValue1)
									&& (m_scalar.m_data[m2] == isoValue || m_scalar.m_data[m2] == isoValue1) && m_scalar.m_data[m1] != m_scalar.m_data[m2])))
									|| ((l % 2) == 0 && isoValue >= m_scalar.m_data[m1] && isoValue <= m_scalar.m_data[m2])) {
								int oldIndex = neighbours[i].m_data[m];

								int someLev = l + 2
										- elemToReeb[oldIndex].m_data[0];

								if (elemToReeb[oldIndex].m_data[someLev] == -1) {
									elemToReeb[oldIndex].m_data[someLev] = newIndex;
									if (neighs.getSize() <= neighsCounter + 1)
										neighs.setSize(neighsCounter * 2);
									neighs.setEntry(neighsCounter, oldIndex);
									neighsCounter++;
									neighs.setEntry(neighsCounter, m_geom
											.getOppVertexLocInd(i, m));
									neighsCounter++;
								} // end if (elemToReeb neq ==-1)

							} // end if (intervalPartition)
						} // end if (neighbours ...)
					} // end for 3

					while (neighsCounter > 1) {
						// pop element and local index of the vertex opposite
						// to the edge it was reached through
						neighsCounter--;
						int oppVertLocInd = neighs.m_data[neighsCounter];
						neighsCounter--;
						int oldElem = neighs.m_data[neighsCounter];
						// spread over the other two edges of the element
						for (int m = (oppVertLocInd + 1) % 3; m != oppVertLocInd; m = (m + 1) % 3) {
							if (neighbours[oldElem].m_data[m] != -1) {
								// vertices of the edge opposite to vertex m,
								// sorted by function value
								int m1 = elements[oldElem].m_data[(m + 1) % 3], m2 = elements[oldElem].m_data[(m + 2) % 3];

								if (m_scalar.m_data[m1] > m_scalar.m_data[m2]) {
									m2 = m1;
									m1 = elements[oldElem].m_data[(m + 2) % 3];
								}
								// The neighbour lies in the same component if
								// the shared edge meets the level.

								if (((l % 2) == 1 && ((m_scalar.m_data[m1] < isoValue && m_scalar.m_data[m2] > isoValue)
										|| (m_scalar.m_data[m1] < isoValue1 && m_scalar.m_data[m2] > isoValue1)
										|| (m_scalar.m_data[m1] > isoValue && m_scalar.m_data[m1] < isoValue1)
										|| (m_scalar.m_data[m2] > isoValue && m_scalar.m_data[m2] < isoValue1) || ((m_scalar.m_data[m1] == isoValue || m_scalar.m_data[m1] == isoValue1)
										&& (m_scalar.m_data[m2] == isoValue || m_scalar.m_data[m2] == isoValue1) && m_scalar.m_data[m1] != m_scalar.m_data[m2])))
										|| ((l % 2) == 0 && isoValue >= m_scalar.m_data[m1] && isoValue <= m_scalar.m_data[m2])) {
									int oldIndex = neighbours[oldElem].m_data[m];

									int someLev = l + 2
											- elemToReeb[oldIndex].m_data[0];

									if (elemToReeb[oldIndex].m_data[someLev] == -1) {
										elemToReeb[oldIndex].m_data[someLev] = newIndex;
										if (neighs.getSize() <= neighsCounter + 1)
											neighs.setSize(neighsCounter * 2);
										neighs.setEntry(neighsCounter, oldIndex);
										neighsCounter++;
										neighs.setEntry(neighsCounter, m_geom
												.getOppVertexLocInd(oldElem, m));
										neighsCounter++;
									} // end if (elemToReeb neq ==-1)

								}
							} // end if(neighbours...)
						} // end for (m)
					} // end while(neighs.size..)
				} // end if (elemToReeb[i] ...)
			} // end for (j)
		} // end for (i)

		// build the lists of connected nodes on neighbouring levels.
		int kVal = reebPoints.getSize();
		reebParents = new PiVector[kVal][];
		reebChildren = new PiVector[kVal][];

		for (int k = 0; k < kVal; k++) {
			reebParents[k] = new PiVector[reebPoints.m_data[k] + 1];
			reebChildren[k] = new PiVector[reebPoints.m_data[k] + 1];
			for (int j = 0; j < reebPoints.m_data[k] + 1; j++) {
				reebChildren[k][j] = new PiVector(0);
				reebParents[k][j] = new PiVector(0);
			}
		}

		boolean checkDouble = false;
		for (int i = 0; i < numElements; i++) {
			int iSize = elemToReeb[i].getSize();
			for (int j = 2; j < iSize - 1; j++) {
				int vertId = elemToReeb[i].m_data[j];
				int vertId1 = elemToReeb[i].m_data[j + 1];

				int k = j - 2 + elemToReeb[i].m_data[0];

				int ijSize = reebParents[k][vertId].getSize();

				for (int l = 0; l < ijSize; l++) {
					// search if the connection between vertId and vertId1 is
					// already in the lists.
					if (reebParents[k][vertId].m_data[l] == vertId1)
						checkDouble = true;
				}
				if (!checkDouble)
					reebParents[k][vertId].addEntry(vertId1);
				checkDouble = false;
				k++;
				ijSize = reebChildren[k][vertId1].getSize();

				for (int l = 0; l < ijSize; l++) {
					// search if the connection between vertId and vertId1 is
					// already in the lists.
					if (reebChildren[k][vertId1].m_data[l] == vertId)
						checkDouble = true;
				}

				if (!checkDouble)
					reebChildren[k][vertId1].addEntry(vertId);

				checkDouble = false;
			}
		}

	}

	/**
	 * Computes the reeb graph of the function m_scalar on the geometry m_geom
	 * and shows it in the display.
	 * 
	 * @return the polygon set m_graph representing the graph, or null if no
	 *         geometry or no function is set.
	 */
	public PgPolygonSet computeReebGraph() {
		if (m_geom == null) {
			PsDebug.warning("Cannot compute Reeb graph. No geom set. Use method setGeometry(PgElementSet) for this.");
			return null;
		} else if (m_scalar == null) {
			PsDebug.warning("Cannot compute Reeb graph. No function set. Use setHeightFunction, set DijstraFunction or setFunction/getFunction for this.");
			return null;
		} else {
			makeReebGraph();
			showReebGraph();
			return m_graph;
		}

	}

	/**
	 * Builds the polygon set m_graph from the computed reeb graph and adds it to
	 * the display. Each node is placed at the average of the vertices of the
	 * elements belonging to it, and each node is connected to its parents on
	 * the next level.
	 */
	protected void showReebGraph() {
		// kVal is the number of node levels in the reeb graph

		int reebTot = 0, kVal;

		kVal = reebPoints.getSize();
		int[] levStart = new int[kVal];
		for (int i = 0; i < kVal; i++) {
			levStart[i] = reebTot;
			reebTot += reebPoints.m_data[i];
		}

		if (m_graph == null) {
			m_graph = new PgPolygonSet(m_geom.getDimOfVertices());
			m_graph.setName(PsConfig.getMessage(45041) + " "
					+ m_geom.getName());
			m_graph.setGlobalPolygonColor(Color.green);
		}

		m_graph.setNumVertices(reebTot);
		PdVector[] vertices = ((PgPointSet) m_graph).getVertices();
		for (int j = 0; j < reebTot; j++)
			vertices[j].setConstant(0);

		// compute the barycenters of the elements of each node.
		PiVector[] elements = m_geom.getElements();
		PdVector[] v = ((PgPointSet) m_geom).getVertices();
		int numElements = m_geom.getNumElements();
		int[] count = new int[reebTot];
		for (int i = 0; i < count.length; i++)
			count[i] = 0;

		for (int i = 0; i < numElements; i++) {
			PiVector w = elements[i];
			int iSize = elemToReeb[i].getSize();
			for (int j = 2; j < iSize; j++) {
				int vInd = levStart[j - 2 + elemToReeb[i].m_data[0]] + elemToReeb[i].m_data[j];
				vertices[vInd].add(v[w.m_data[0]]);
				count[vInd]++;
				vertices[vInd].add(v[w.m_data[1]]);
				count[vInd]++;
				vertices[vInd].add(v[w.m_data[2]]);
				count[vInd]++;
			}
		}

		for (int i = 0; i < count.length; i++)
			vertices[i].multScalar(1. / count[i]);

		m_graph.setNumPolygons(reebTot * 2);
		m_graph.setNumPolygons(0);
		// now the graph is sitting on the initial surface.
		for (int i = 0; i < reebParents.length - 1; i++) {
			int iParentsSize = reebParents[i].length;
			for (int j = 0; j < iParentsSize; j++) {
				int grphV = levStart[i] + j;
				// add an edge to each parent.
				int jParentsSize = reebParents[i][j].getSize();
				for (int l = 0; l < jParentsSize; l++) {
					int grphV1 = levStart[i + 1] + reebParents[i][j].m_data[l];
					m_graph.addPolygon(new PiVector(grphV, grphV1));
				}
			}
		}

		if (m_display != null)
			m_display.addGeometry(m_graph);
		m_graph.update(m_graph);
		if (m_display != null)
			m_display.update(m_display);
	}

	/**
	 * Make isocurves to the set.
	 * 
	 * @param w
	 *            function values of the isocurves
	 * @param isoCurves
	 *            polygon set receiving the isocurves
	 */
	protected void makeIsocurves(PdVector w, PgPolygonSet isoCurves) {

		PwIsoline.makeIsolines(m_geom, w, isoCurves, m_scalar);

		if (m_display != null)
			m_display.addGeometry(isoCurves);
		isoCurves.update(isoCurves);
	}// end of Method

	public static PgPolygonSet makeIsocurves(PgElementSet geom, PdVector w, PgPolygonSet isoCurves, PdVector scalar) {

		PwIsoline.makeIsolines(geom, w, isoCurves, scalar);

		return isoCurves;
	}// end of Method

	protected void showFunctionAsVertexLabels(boolean isVisible) {
		int numVertices = ((PgPointSet) m_geom).getNumVertices();
		PdVector[] vertices = ((PgPointSet) m_geom).getVertices();

		if (isVisible) {

			for (int i = 0; i < numVertices; i++) {
				((P_Vector) vertices[i]).setName(Double.toString(m_scalar.getEntry(i)));
			}
		} else {
			for (int i = 0; i < numVertices; i++) {
				((P_Vector) vertices[i]).setName(Integer.toString(i));
			}

		}
		((PgPointSet) m_geom).showVertices(isVisible);
		((PgPointSet) m_geom).showVertexLabels(true);

	}
}
