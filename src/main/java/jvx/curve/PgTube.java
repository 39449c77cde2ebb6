package jvx.curve;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuData;
import jv.vecmath.PuMath;

import jvx.geom.PgFrame;

/**
 * Class to generate tubes and handle the transformation to surfaces.
 */
public class PgTube extends PgElementSet {
	/**
	 * Is tube enabled?
	 */
	protected boolean m_bEnabled;
	/**
	 * Optional element set whose edges are thickened.
	 */
	protected PgElementSet m_elementSet;
	/**
	 * Optional polyline to be turned into a tube.
	 */
	protected PgPolygon m_polygon;
	/**
	 * Optional polyline set to be turned into a tube.
	 */
	protected PgPolygonSet m_polygonSet;
	/**
	 * Flags telling for each polygon of the polygon set whether it is not
	 * degenerated. A degenerated polygon gets no frames.
	 */
	protected boolean[] m_bNotDegenerated;
	/**
	 * Number of frames of discrete tube.
	 */
	protected int m_numFrames;
	/**
	 * Moving frames along the polygon(s) forming the tube.
	 */
	protected PgFrame[] m_frame;
	/**
	 * Discretisation of the tube, number of sampling points along the cross
	 * cylce.
	 */
	protected PuInteger m_discr;
	private int m_defDiscr = 5;
	private int[] m_defDiscrBounds = { 1, 20, 1, 2 }; // initialisation
														// values for
														// discr.
	/**
	 * Thickness of the tube, width of the cross cylce.
	 */
	protected PuDouble m_thickness;
	private double m_defThick = 0.5;
	private double[] m_defThickBounds = { 0, 5, 0.1, 1 }; // initialisation
															// values for
															// thickness.
	/**
	 * Thickness of the arrows at the end of the tube, relative to the tube
	 * thickness in %.
	 */
	protected PuDouble m_arrowThickness;
	private double m_defArrThick = 180.0;
	private double[] m_defArrThickBounds = { 100, 300, 5, 10 }; // initialisation
																// values for
																// arrow
																// thickness.
	/**
	 * Length of the arrows at the end of the tube, relative to the tube
	 * thickness in %.
	 */
	protected PuDouble m_arrowLength;
	private double m_defArrLen = 125.0;
	private double[] m_defArrLenBounds = { 50, 300, 5, 10 }; // initialisation
																// values for
																// arrow length.
	/**
	 * Shows arrow at the start of the tube?
	 */
	protected boolean m_bShowStartArrow;
	/**
	 * Shows arrow at the end of the tube?
	 */
	protected boolean m_bShowEndArrow;
	/**
	 * Shows tube with elementColors?
	 */
	protected boolean m_bInduceColors;
	/**
	 * Flag to control if arrow panel is to be displayed.
	 */
	protected boolean m_bEnabledArrowPanel;

	/**
	 * Constructor for new tube of dimension dim.
	 */
	public PgTube(int dim) {
		super(dim);
		if (dim != 3)
			PsDebug.warning("dimension of tube must be 3.");
		setTag(10);
		m_discr = new PuInteger(PsConfig.getMessage(54003), this);
		m_thickness = new PuDouble(PsConfig.getMessage(54004), this);
		m_arrowThickness = new PuDouble(PsConfig.getMessage(54196), this);
		m_arrowLength = new PuDouble(PsConfig.getMessage(54221), this);
		m_bEnabled = true;
		m_bEnabledArrowPanel = true;
		m_bShowStartArrow = false;
		m_bShowEndArrow = false;
		m_bInduceColors = false;
		if (this.getClass() == PgTube.class)
			init();
	}

	/**
	 * Standard Initialisation of an object.
	 */
	public void init() {
		super.init();
		m_discr.setDefBounds(m_defDiscrBounds[0], m_defDiscrBounds[1],
				m_defDiscrBounds[2], m_defDiscrBounds[3]);
		m_discr.setDefValue(m_defDiscr);
		m_discr.init();
		m_thickness.setDefBounds(m_defThickBounds[0], m_defThickBounds[1],
				m_defThickBounds[2], m_defThickBounds[3]);
		m_thickness.setDefValue(m_defThick);
		m_thickness.init();
		m_arrowThickness.setDefBounds(m_defArrThickBounds[0],
				m_defArrThickBounds[1], m_defArrThickBounds[2],
				m_defArrThickBounds[3]);
		m_arrowThickness.setDefValue(m_defArrThick);
		m_arrowThickness.init();
		m_arrowLength.setDefBounds(m_defArrLenBounds[0], m_defArrLenBounds[1],
				m_defArrLenBounds[2], m_defArrLenBounds[3]);
		m_arrowLength.setDefValue(m_defArrLen);
		m_arrowLength.init();
		m_bNotDegenerated = new boolean[0];
		if (m_polygon != null)
			update(m_polygon);
		else if (m_elementSet != null)
			update(m_elementSet);
		else if (m_polygonSet != null)
			update(m_polygonSet);
		else {
			m_frame = null;
			m_numFrames = 0;
		}
	}

	public boolean isEnabledArrowPanel() {
		return m_bEnabledArrowPanel;
	}

	public void setEnabledArrowPanel(boolean enable) {
		m_bEnabledArrowPanel = enable;
	}

	// ---------------------------------------------------------------------------------------------
	// Enable:
	// ---------------------------------------------------------------------------------------------

	/**
	 * Is tube enabled?
	 */
	public boolean isEnabled() {
		return m_bEnabled;
	}

	/**
	 * Enable or disable the tube and its parameters.
	 */
	public void setEnabled(boolean enabled) {
		if (m_bEnabled == enabled)
			return;
		m_bEnabled = enabled;
		m_discr.setEnabled(m_bEnabled);
		m_thickness.setEnabled(m_bEnabled);
		m_arrowThickness.setEnabled(m_bEnabled);
		m_arrowLength.setEnabled(m_bEnabled);
	}

	// ---------------------------------------------------------------------------------------------
	// Discretisation of Tube:
	// ---------------------------------------------------------------------------------------------

	/** Return discretisation of the tube. */
	public PuInteger getDiscr() {
		return m_discr;
	}

	/** Set discretisation of the tube. */
	public void setDiscr(int discr) {
		m_discr.setValue(discr);
	}

	/** Set discretisation default coefficient of the tube. */
	public void setDefDiscr(int defDiscr) {
		m_defDiscr = defDiscr;
	}

	/** Set discretisation default Bounds of the tube. */
	public void setDefDiscrBounds(int minBound, int maxBound, int minShift,
			int maxShift) {
		m_defDiscrBounds[0] = minBound;
		m_defDiscrBounds[1] = maxBound;
		m_defDiscrBounds[2] = minShift;
		m_defDiscrBounds[3] = maxShift;
	}

	// ---------------------------------------------------------------------------------------------
	// Thickness of Tube:
	// ---------------------------------------------------------------------------------------------

	/**
	 * Guess a reasonable bounds and step width for thickness, given a standard
	 * diameter where a pronounced default is desired. A good value is often
	 * that diameter divided by 100.
	 */
	public boolean guessThicknessFromDiameter(double diameter) {
		if (diameter < 1.e-10)
			return false;

		// Order diameter to nearest 10th of value.
		diameter = PuMath.precision(
				PuMath.exp(10.0,
						Math.round(Math.log(diameter) / Math.log(10) + 0.5)),
				0.001);
		// Set bounds relative to the diameter.
		setDefThicknessBounds(0, diameter / 10, diameter / 2000, diameter / 500);
		// Set default value.
		setDefThickness(diameter / 100);
		// Set current value.
		setThickness(diameter / 100);
		// All done, now propagate updates.
		init();
		return true;
	}

	/** Return thickness of the tube. */
	public PuDouble getThickness() {
		return m_thickness;
	}

	/** Set thickness of the tube. */
	public void setThickness(double thickness) {
		m_thickness.setValue(thickness);
	}

	/** Set thickness default coefficient of the tube. */
	public void setDefThickness(double defThick) {
		m_defThick = defThick;
	}

	/** Set thickness default Bounds of the tube. */
	public void setDefThicknessBounds(double minBound, double maxBound,
			double minShift, double maxShift) {
		m_defThickBounds[0] = minBound;
		m_defThickBounds[1] = maxBound;
		m_defThickBounds[2] = minShift;
		m_defThickBounds[3] = maxShift;
	}

	// ---------------------------------------------------------------------------------------------
	// Arrow Thickness:
	// ---------------------------------------------------------------------------------------------

	/**
	 * Return thickness of the arrows at the end of the tube, relative to the
	 * tube thickness in %.
	 */
	public PuDouble getArrowThickness() {
		return m_arrowThickness;
	}

	/**
	 * Set thickness of the arrows at the end of the tube, relative to the tube
	 * thickness in %.
	 */
	public void setArrowThickness(double arrowThickness) {
		m_arrowThickness.setValue(arrowThickness);
	}

	/**
	 * Set thickness of the arrows at the end of the tube, relative to the tube
	 * thickness in %.
	 */
	public void setDefArrowThickness(double defArrThick) {
		m_defArrThick = defArrThick;
	}

	/**
	 * Set Bounds of the thickness of the arrows at the end of the tube,
	 * relative to the tube thickness in %.
	 */
	public void setDefArrowThicknessBounds(double minBound, double maxBound,
			double minShift, double maxShift) {
		m_defArrThickBounds[0] = minBound;
		m_defArrThickBounds[1] = maxBound;
		m_defArrThickBounds[2] = minShift;
		m_defArrThickBounds[3] = maxShift;
	}

	// ---------------------------------------------------------------------------------------------
	// Arrow Length:
	// ---------------------------------------------------------------------------------------------

	/**
	 * Return length of the arrows at the end of the tube, relative to the tube
	 * thickness in %.
	 */
	public PuDouble getArrowLength() {
		return m_arrowLength;
	}

	/**
	 * Set length of the arrows at the end of the tube, relative to the tube
	 * thickness in %.
	 */
	public void setArrowLength(double arrowLength) {
		m_arrowLength.setValue(arrowLength);
	}

	/**
	 * Set length of the arrows at the end of the tube, relative to the tube
	 * thickness in %.
	 */
	public void setDefArrowLength(double defArrLen) {
		m_defArrLen = defArrLen;
	}

	/**
	 * Set Bounds of the length of the arrows at the end of the tube, relative
	 * to the tube thickness in %.
	 */
	public void setDefArrowLengthBounds(double minBound, double maxBound,
			double minShift, double maxShift) {
		m_defArrLenBounds[0] = minBound;
		m_defArrLenBounds[1] = maxBound;
		m_defArrLenBounds[2] = minShift;
		m_defArrLenBounds[3] = maxShift;
	}

	// ---------------------------------------------------------------------------------------------
	// Enable Arrows:
	// ---------------------------------------------------------------------------------------------

	/** Shows arrow at the start of the tube? */
	public boolean isEnabledStartArrow() {
		return m_bShowStartArrow;
	}

	/** Show arrow at the start of the tube? */
	public void setEnabledStartArrow(boolean enabled) {
		m_bShowStartArrow = enabled;
	}

	/** Show arrow at the end of the tube? */
	public boolean isEnabledEndArrow() {
		return m_bShowEndArrow;
	}

	/** Show arrow at the end of the tube? */
	public void setEnabledEndArrow(boolean enabled) {
		m_bShowEndArrow = enabled;
	}

	/** Show colors of the source geometry on the tube? */
	public boolean isEnabledInduceColors() {
		return m_bInduceColors;
	}

	/** Show colors of the source geometry on the tube? */
	public void setEnabledInduceColors(boolean enabled) {
		if (m_bInduceColors == enabled)
			return;
		m_bInduceColors = enabled;
		if (m_bInduceColors == false) {
			removeVertexColors();
			removeElementColors();
		}
		showElementColors(m_bInduceColors);
	}

	/** Clone tube to be independent from the following changes. */
	public Object clone() {
		PgTube tube = (PgTube) super.clone();
		if (tube == null)
			return null;
		if (m_elementSet != null)
			m_elementSet.addUpdateListener(tube);
		if (m_polygon != null)
			m_polygon.addUpdateListener(tube);
		if (m_polygonSet != null)
			m_polygonSet.addUpdateListener(tube);
		tube.m_numFrames = 0;
		tube.m_frame = null;

		tube.m_bNotDegenerated = PuData.copy(null, m_bNotDegenerated);
		tube.m_defDiscrBounds = m_defDiscrBounds.clone();
		tube.m_defThickBounds = m_defThickBounds.clone();
		tube.m_defArrThickBounds = m_defArrThickBounds.clone();
		tube.m_defArrLenBounds = m_defArrLenBounds.clone();
		tube.m_discr = (PuInteger)m_discr.clone();
		tube.m_discr.setParent(tube);
		tube.m_thickness = (PuDouble)m_thickness.clone();
		tube.m_thickness.setParent(tube);
		tube.m_arrowLength = (PuDouble)m_arrowLength.clone();
		tube.m_arrowLength.setParent(tube);
		tube.m_arrowThickness = (PuDouble)m_arrowThickness.clone();
		tube.m_arrowThickness.setParent(tube);

		return tube;
	}

	/** Copy tube, make this independent from the following changes. */
	public void copy(PsObject o) {
		super.copy(o);
		if (o == null)
			return;
		if (o instanceof PgTube == false)
			return;
		PgTube tube = (PgTube) o;
		m_bEnabled = tube.m_bEnabled;
		m_defDiscr = tube.m_defDiscr;
		m_defThick = tube.m_defThick;
		m_defArrThick = tube.m_defArrThick;
		m_defArrLen = tube.m_defArrLen;
		m_bShowStartArrow = tube.m_bShowStartArrow;
		m_bShowEndArrow = tube.m_bShowEndArrow;
		m_bInduceColors = tube.m_bInduceColors;
		m_bEnabledArrowPanel = tube.m_bEnabledArrowPanel;
		m_numFrames = 0;
		m_frame = null;
		PuData.copy(m_bNotDegenerated, tube.m_bNotDegenerated);
		PuData.copy(m_defDiscrBounds, tube.m_defDiscrBounds);
		PuData.copy(m_defThickBounds, tube.m_defThickBounds);
		PuData.copy(m_defArrThickBounds, tube.m_defArrThickBounds);
		PuData.copy(m_defArrLenBounds, tube.m_defArrLenBounds);
		m_discr.copy(tube.m_discr);
		m_thickness.copy(tube.m_thickness);
		m_arrowLength.copy(tube.m_arrowLength);
		m_arrowThickness.copy(tube.m_arrowThickness);
	}

	// ---------------------------------------------------------------------------------------------
	// Element Set Data:
	// ---------------------------------------------------------------------------------------------

	/**
	 * Set an optional element set whose edges are thickened.
	 */
	public void setElementSet(PgElementSet elementSet) {
		if (elementSet == null) {
			PsDebug.warning("missing elementSet");
			return;
		}
		if (m_elementSet == elementSet)
			return;
		removeElementSet();
		m_elementSet = elementSet;
		m_elementSet.addUpdateListener(this);
		// try to estimate sensible values for tube parameters
		double diameter = m_elementSet.getDiameter();
		guessThicknessFromDiameter(diameter);
	}

	/**
	 * Remove the element set whose edges are thickened.
	 */
	public void removeElementSet() {
		if (m_elementSet == null)
			return;
		m_elementSet.removeUpdateListener(this);
		m_elementSet = null;
	}

	// ---------------------------------------------------------------------------------------------
	// Polygon Data:
	// ---------------------------------------------------------------------------------------------

	/**
	 * Set an optional polygon to define the tube.
	 */
	public void setPolygon(PgPolygon polygon) {
		if (polygon == null) {
			PsDebug.warning("missing polygon");
			return;
		}
		if (m_polygon == polygon)
			return;
		removePolygon();
		m_polygon = polygon;
		m_polygon.addUpdateListener(this);
		// try to estimate sensible values for tube parameters
		double diameter = m_polygon.getDiameter();
		guessThicknessFromDiameter(diameter);
	}

	/**
	 * Remove the polygon defining a tube.
	 */
	public void removePolygon() {
		if (m_polygon == null)
			return;
		m_polygon.removeUpdateListener(this);
		m_polygon = null;
	}

	// ---------------------------------------------------------------------------------------------
	// Polygon Set Data:
	// ---------------------------------------------------------------------------------------------

	/**
	 * Set an optional polygon set to define the tube. Each polygon must form one
	 * connected component of the polygon set.
	 */
	public void setPolygonSet(PgPolygonSet polygonSet) {
		if (polygonSet == null) {
			PsDebug.warning("missing polygonSet");
			return;
		}
		if (m_polygonSet == polygonSet)
			return;
		removePolygonSet();
		m_polygonSet = polygonSet;
		m_polygonSet.addUpdateListener(this);
		// try to estimate sensible values for tube parameters
		double diameter = m_polygonSet.getDiameter();
		guessThicknessFromDiameter(diameter);
	}

	/**
	 * Remove the polygon set defining a tube.
	 */
	public void removePolygonSet() {
		if (m_polygonSet == null)
			return;
		m_polygonSet.removeUpdateListener(this);
		m_polygonSet = null;
	}

	// ---------------------------------------------------------------------------------------------
	// Compute transformations:
	// ---------------------------------------------------------------------------------------------

	/** React on updates of the source geometries and the parameters. */
	public boolean update(Object event) {
		if (event != null && event == m_elementSet) {
			computeTube();
			return super.update(this);
		}
		if (event != null && event == m_polygon) {
			generateFrames();
			computeTube();
			return super.update(this);
		}
		if (event != null && event == m_polygonSet) {
			generatePolygonSetFrames();
			computeTube();
			return super.update(this);
		}
		if (event == m_discr) {
			computeTube();
			return super.update(this);
		}
		if (event == m_thickness) {
			computeTube();
			return super.update(this);
		}
		if (event == m_arrowThickness) {
			computeTube();
			return super.update(this);
		}
		if (event == m_arrowLength) {
			computeTube();
			return super.update(this);
		}
		return super.update(event);
	}

	/**
	 * Compute the tube.
	 */
	public void computeTube() {
		if (m_polygon != null)
			generateTube();
		else if (m_polygonSet != null) // priority is for polygonSet
			generateTube();
		else if (m_elementSet != null) // elementSet only if no polygonSet
			generateThickEdges();

	}

	/**
	 * Generate frames.
	 */
	public PgFrame[] generateFrames() {
		if (m_polygon == null) {
			PsDebug.warning("missing polygon");
			return null;
		}
		if (m_polygon.getDimOfVertices() != 3) {
			PsDebug
					.warning("dimension of polygon must be 3, no tube computed.");
			return null;
		}
		int numV = m_polygon.getNumVertices();
		m_numFrames = numV;
		if (m_polygon.isClosed())
			m_numFrames++;
		m_frame = (PgFrame[]) PgFrame.realloc(m_frame, m_numFrames, m_dim);
		PdVector edge = new PdVector(m_dim);
		double len = 0;

		PgFrame f0 = new PgFrame(m_dim);
		PgFrame f1 = new PgFrame(m_dim);
		PdVector[] vt = m_polygon.getVertices();

		// determine a sensible first edge of the tube
		int i;
		for (i = 1; i < numV; i++) {
			edge.sub(vt[i], vt[i - 1]);
			len = edge.length();
			if (len > 0)
				break;
		}
		if (len == 0) {
			// seems that this is a polygon with no slope, it's constant
			return null;
		}
		f0.e1.copy(edge); // e1 points along the first edge
		f0.e1.normalize();
		f0.e2.normalToVector(f0.e1);
		f0.e3.cross(f0.e1, f0.e2);

		// take the first vertex as base point:
		f0.base.copy(vt[0]);

		// set start frame to the frame that was just generated:
		m_frame[0].copy(f0);

		for (i = 1; i < m_numFrames - 1; i++) {
			edge.sub(vt[(i + 1) % numV], vt[i]);
			f1.parallelTranslate(f0, m_frame[i], vt[i], edge);
			f0.copy(f1);
		}
		if (m_polygon.isClosed()) {
			// tube is closed:
			f1.parallelTranslate(f0, m_frame[m_numFrames - 1], vt[0],
					m_frame[0].e1);
			f0.copy(m_frame[0]);
			// search for sensible last edge of the tube:
			for (i = numV; i > 0; i--) {
				edge.sub(vt[i % numV], vt[i - 1]);
				if (edge.length() > 0)
					break;
			}
			f1.parallelTranslate(f0, m_frame[0], vt[0], edge);

			// Transform frames on first edge to the frames on last edge
			// to align frames correct to the ends of the polygon.
			PdVector w0 = PdVector.crossNew(m_frame[0].e2, edge);
			PdVector w1 = PdVector.crossNew(m_frame[m_numFrames - 1].e2, edge);
			if (w0.normalize() == false) {
				w0 = PdVector.crossNew(m_frame[0].e3, edge);
				w1 = PdVector.crossNew(m_frame[m_numFrames - 1].e3, edge);
			}

			double angle = PdVector
					.angleWithOrientation(w0, w1, edge);
			double stepAngle;
			// Distribute the twist evenly over the frames.
			stepAngle = angle / (double) (m_numFrames - 1);
			double cos, sin;
			PdVector e2new;
			PdVector e3new;
			for (i = 1; i < m_numFrames; i++) {
				cos = Math.cos(((double) i) * stepAngle);
				sin = Math.sin(((double) i) * stepAngle);
				e2new = PdVector.blendNew(cos, m_frame[i].e2, -sin,
						m_frame[i].e3);
				e3new = PdVector.blendNew(sin, m_frame[i].e2, cos,
						m_frame[i].e3);
				m_frame[i].e2 = e2new;
				m_frame[i].e3 = e3new;
			}
		} else {
			// line is open, last frame is the last translated frame
			// moved to the last vertex.
			f0.base.copy(vt[(m_numFrames - 1) % numV]);
			m_frame[m_numFrames - 1].copy(f0);
		}

		return m_frame;
	}

	/**
	 * Generate frames for all polygons of the polygon set.
	 */
	public PgFrame[] generatePolygonSetFrames() {
		if (m_polygonSet == null) {
			PsDebug.warning("missing polygonSet");
			return null;
		}

		int nop = m_polygonSet.getNumPolygons();
		int nof = 0;
		m_numFrames = 0;
		// compute needed amount of frames
		for (int i = 0; i < nop; i++) {
			int laa = m_polygonSet.getPolygon(i).getSize(); // number of
			// vertices
			// in
			// polygon
			m_numFrames += laa;
		}
		m_frame = (PgFrame[]) PgFrame.realloc(m_frame, m_numFrames, m_dim);
		m_bNotDegenerated = new boolean[nop];

		for (int i = 0; i < nop; i++) {
			PiVector pi = m_polygonSet.getPolygon(i);
			int numV = pi.getSize();
			int laa = numV; // number of frames in polygon
			boolean closed = false;
			// Determine closure
			if (pi.m_data[0] == pi.m_data[numV - 1]) {
				closed = true;
			}
			PdVector edge = new PdVector(m_dim);
			double len = 0;

			PgFrame f0 = new PgFrame(m_dim);
			PgFrame f1 = new PgFrame(m_dim);
			PdVector[] vt = m_polygonSet.getVertices();

			// determine a sensible first edge of the tube
			int j;
			for (j = 1; j < numV; j++) {
				edge.sub(vt[pi.m_data[j]], vt[pi.m_data[j - 1]]);
				len = edge.length();
				if (len > 0)
					break;
			}
			if (len == 0) {
				// seems that this is a degenerated polygon,
				// update the flag array
				m_bNotDegenerated[i] = false;
				// No frames are generated for degenerated polygons
				// Update the number of frames
				m_numFrames -= laa;
				// Shrink the frame array.
				m_frame = (PgFrame[]) PgFrame.realloc(m_frame, m_numFrames,
						m_dim);
			}

			else {
				m_bNotDegenerated[i] = true;
				f0.e1.copy(edge); // e1 points along the first edge
				f0.e1.normalize();
				f0.e2.normalToVector(f0.e1);
				f0.e3.cross(f0.e1, f0.e2);

				// take the first vertex of the polygon as base point:
				f0.base.copy(vt[pi.m_data[0]]);

				// set start frame to the frame that was just generated:
				m_frame[nof].copy(f0);

				for (j = 1; j < laa - 1; j++) {
					edge.sub(vt[pi.m_data[(j + 1) % numV]], vt[pi.m_data[j]]);
					f1.parallelTranslate(f0, m_frame[nof + j], vt[pi.m_data[j]],
							edge);
					f0.copy(f1);
				}
				if (closed) {
					// tube is closed:
					f1.parallelTranslate(f0, m_frame[nof + laa - 1],
							vt[pi.m_data[0]], m_frame[nof].e1);
					f0.copy(m_frame[nof]);
					// search for sensible last edge of the tube:
					for (j = laa - 1; j > 0; j--) {
						edge.sub(vt[pi.m_data[j]], vt[pi.m_data[j - 1]]);
						if (edge.length() > 0)
							break;
					}

					f1.parallelTranslate(f0, m_frame[nof], vt[pi.m_data[0]],
							edge);

					// Transform frames on first edge to the frames on last edge
					// to align frames correct to the ends of the polygon.
					PdVector w0 = PdVector.crossNew(m_frame[nof].e2, edge);
					PdVector w1 = PdVector.crossNew(
							m_frame[nof + laa - 1].e2, edge);
					if (w0.normalize() == false) {
						w0 = PdVector.crossNew(m_frame[nof].e3, edge);
						w1 = PdVector.crossNew(m_frame[nof + laa - 1].e3,
								edge);
					}

					double angle = PdVector.angleWithOrientation(w0, w1,
							edge);
					double stepAngle;
					// Distribute the twist evenly over the frames.
					stepAngle = angle / (double) (laa - 1);
					double cos, sin;
					PdVector e2new;
					PdVector e3new;
					for (j = 1; j < laa; j++) {
						cos = Math.cos(((double) j) * stepAngle);
						sin = Math.sin(((double) j) * stepAngle);
						e2new = PdVector.blendNew(cos,
								m_frame[nof + j].e2, -sin,
								m_frame[nof + j].e3);
						e3new = PdVector.blendNew(sin,
								m_frame[nof + j].e2, cos,
								m_frame[nof + j].e3);
						m_frame[nof + j].e2 = e2new;
						m_frame[nof + j].e3 = e3new;
					}
				} else {
					// line is open, last frame is the last translated frame
					// moved to the last vertex.
					f0.base.copy(vt[pi.m_data[(laa - 1) % numV]]);
					m_frame[nof + laa - 1].copy(f0);

				}
				nof += laa;
			}

		}
		return m_frame;
	}

	/**
	 * Compute discrete tube.
	 * 
	 * In the case of a polygon set, a degenerated polygon is not connected to
	 * the tube. If the first or the last polygon is degenerated then the arrow
	 * in that direction is suppressed.
	 */
	public void generateTube() {
		if (m_polygon == null && m_polygonSet == null) {
			PsDebug.warning("missing polygon resp. polygonSet");
			return;
		}
		if (m_polygon != null && m_polygon.getDimOfVertices() != 3) {
			PsDebug
					.warning("dimension of polygon must be 3, no tube computed.");
			return;
		}
		if (m_polygonSet != null && m_polygonSet.getDimOfVertices() != 3) {
			PsDebug
					.warning("dimension of polygonSet must be 3, no tube computed.");
			return;
		}
		// tube parameters:
		double thick;
		int discr;

		thick = m_thickness.getValue();
		discr = m_discr.getValue();

		// Creating the tube
		// -----------------------------------------------------------------
		int numFrames = m_numFrames; // same for polygon and polygonSet
		// e2,e3 are perpendicular to e1!!

		// store vertices
		setNumVertices(numFrames * discr);
		assureVertexNormals();

		// sin and cos tables:
		double[] cosTable = new double[discr];
		double[] sinTable = new double[discr];

		double w, t;
		t = 2.0 * Math.PI / discr;
		for (int i = 0; i < discr; i++) {
			w = t * i;
			cosTable[i] = Math.cos(w);
			sinTable[i] = Math.sin(w);
		}
		int i, j;
		int k = 0;

		for (i = 0; i < numFrames; i++) {
			for (j = 0; j < discr; j++) {
				// Vertex normals:
				m_vertexNormal[k].blend(cosTable[j], m_frame[i].e2, sinTable[j],
						m_frame[i].e3);
				// Vertices:
				m_vertex[k].blend(1., m_frame[i].base, thick,
						m_vertexNormal[k]);
				k++;
			}
		}
		makeCylinderConn(numFrames, discr);
		if (m_bShowStartArrow
				&& (m_polygonSet == null || (m_polygonSet.getNumPolygons() > 0 && m_bNotDegenerated[0])))
			// add arrow at the beginning
			addArrow(0, -1, 0);

		if (m_bShowEndArrow
				&& (m_polygonSet == null || (m_polygonSet.getNumPolygons() > 0 && m_bNotDegenerated[m_polygonSet
						.getNumPolygons() - 1]))) {
			// add arrow at the end
			addArrow((m_numFrames - 1), 1, m_polygonSet == null ? (m_numFrames - 1)
					- 1 : (m_polygonSet.getNumPolygons() - 1));
		}
		if ((m_polygon != null) && (m_bShowStartArrow || m_bShowEndArrow))
			makeNeighbour();

		if (m_polygon != null && m_bInduceColors) {
			setGlobalElementColor(m_polygon.getGlobalEdgeColor());

			if (m_polygon.hasEdgeColors()) {
				assureElementColors();
				Color[] edgeColors = m_polygon.getEdgeColors();

				k = 0;
				for (i = 0; i < (m_numFrames - 1); i++) {
					for (j = 0; j < discr; j++) {
						setElementColor(k, edgeColors[i]);
						k++;
					}
				}

			}
			showElementColors(m_polygon.isShowingEdgeColors());
			showSmoothElementColors(m_polygon.isShowingSmoothEdgeColors());

		}
		if (m_polygonSet != null) {
			int nop = m_polygonSet.getNumPolygons();
			int iof = 0;
			int polyCounter = 0;
			int laa = 0; // polySize

			if (m_polygonSet.hasPolygonColors() && m_bInduceColors) {
				assureElementColors();
				if (m_polygonSet.isShowingPolygonColors())
					showElementColors(true);
				else
					showElementColors(false);
			}

			for (i = 0; i < nop - 1; i++) {
				laa = m_polygonSet.getPolygon(i).getSize(); // number of frames
				// in
				// polygon
				// (number of sampling rings)
				if (!m_bNotDegenerated[i])
					continue;
				// mark the elements joining the i-th polygon to the next one,
				// they are removed below
				for (j = 0; j < discr; j++) {
					setTagElement(iof + (laa - 1) * discr + j, 2);
				}

				polyCounter += laa;
				// insert end arrows for the last side of the i-th
				// polygon:
				if (m_bShowEndArrow) {
					addArrow(polyCounter - 1, 1, i);
				}
				if (m_bNotDegenerated[i + 1] && m_bShowStartArrow) {
					// insert start arrows for the first side of the
					// (i+1)-th polygon
					addArrow(polyCounter, -1, i + 1);
				}
				// Treating all the j-elements together
				if (m_polygonSet.hasPolygonColors() && m_bInduceColors) {
					for (int jj = 0; jj < discr; jj++) {
						for (int ii = 0; ii < laa - 1; ii++) {
							setElementColor(iof + ii * (discr) + jj,
									m_polygonSet.getPolygonColor(i));
						}
					}
				}

				iof += laa * discr;
			}
			// For the last polygon which is always generated
			if (m_polygonSet.hasPolygonColors() && m_bInduceColors) {
				laa = m_polygonSet.getPolygon(nop - 1).getSize(); // number of
				// frames in
				// polygon
				// (number
				// of
				// sampling
				// rings)
				for (j = 0; j < discr; j++) {
					for (int ii = 0; ii < laa - 1; ii++) {
						setElementColor(iof + (ii) * (discr) + j,
								m_polygonSet.getPolygonColor(nop - 1));
					}
				}

			}

			if (m_bShowStartArrow || m_bShowEndArrow) {
				makeNeighbour();
			}
			removeMarkedElements();
		}
		makeElementNormals();
	}

	/**
	 * Insert an arrow at the i-th frame. dir is -1 for an arrow at the start
	 * and 1 for an arrow at the end of the tube, m is the index of the polygon
	 * resp. edge whose color the arrow takes. The tube and the arrow are a
	 * common element set.
	 */
	private void addArrow(int i, int dir, int m) {

		if (getDimOfElements() != -1)
			setDimOfElements(-1);
		int j;
		int discr = m_discr.getValue();
		int k;
		int k0 = getNumVertices();
		int e = getNumElements();
		int neighColor = 0; // will get the index of the color

		double arrowThick = m_thickness.getValue() * m_arrowThickness.getValue()
				/ 100.;
		int l = i * discr;
		int head = k0 + discr;

		setNumVertices(k0 + discr + 1);
		assureVertexNormals();

		// Insert the spare vertices
		for (k = k0, j = 0; j < discr; j++, k++) {
			m_vertex[k].blend(1., m_frame[i].base, arrowThick,
					m_vertexNormal[l + j]);
			m_vertexNormal[k].copy(m_vertexNormal[l + j]);
		}
		m_vertex[k].blend(1., m_frame[i].base, dir * 2 * arrowThick
				* m_arrowLength.getValue() / 100., m_frame[i].e1);
		m_vertexNormal[k].copy(m_frame[i].base);
		// Turn around the frame direction
		m_vertexNormal[k].multScalar(-1.);

		// Store elements:
		setNumElements(e += (2 * discr));
		int f = e - 2 * discr;
		int g = e - discr;
		for (k = 0; k < discr; k++, f++) {
			// base of the tube
			m_element[f].setSize(4);
			m_element[f].set(l + k, l + (k + 1) % discr, k0 + (k + 1) % discr,
					k0 + k);
			// tube side of the arrow
			m_element[g].setSize(3);
			m_element[g].set(k0 + k, k0 + (k + 1) % discr, head);
			// Revert orientation if arrow is at the end of the tube
			if (dir > 0) {
				m_element[f].invert();
				m_element[g].invert();
			}
			g++;
		}

		// colorize
		if (m_polygonSet != null && m_polygonSet.hasPolygonColors()
				&& m_bInduceColors) {
			// the arrow takes the color of the polygon it belongs to
			neighColor = m;
			for (int c = e - 1; c >= e - 2 * discr; --c) {
				setElementColor(c, m_polygonSet.getPolygonColor(neighColor));
			}
		}

		// The case of tube
		if (m_polygon != null && m_polygon.hasEdgeColors() && m_bInduceColors) {
			neighColor = m;
			for (int c = e - 1; c >= e - 2 * discr; --c) {
				setElementColor(c, m_polygon.getEdgeColors()[neighColor]);
			}

		}

	}

	/**
	 * Compute thick edges of the element set.
	 */
	public void generateThickEdges() {
		// -----------------------------------------------------------------
		// Retrieve geometry, and test on dimension and presence of elements.
		// -----------------------------------------------------------------
		if (m_elementSet == null) {
			PsDebug.warning("missing elementSet");
			return;
		}
		PgElementSet geom = m_elementSet;
		if (geom.getDimOfVertices() != 3) {
			PsDebug
					.warning("dimension of surface must be 3, no thick edges computed.");
			return;
		}
		int nelem = geom.getNumElements();
		if (nelem == 0) {
			PsDebug
					.warning("missing elements in surface, no thick edges computed.");
			return;
		}
		int nov = geom.getNumVertices();
		PdVector[] v = geom.getVertices();
		PiVector[] t = geom.getElements();
		PdVector[] n = null;
		if (geom.hasVertexNormals()) {
			n = geom.getVertexNormals();
		} else {

			geom.makeVertexNormals();
			n = geom.getVertexNormals();
			geom.removeVertexNormals();
		}

		// Input parameters
		double thick;

		thick = m_thickness.getValue();
		int discr = m_discr.getValue();
		int i, j;

		PdVector pv = new PdVector(3);
		PdVector v0 = new PdVector(3);
		PdVector v1 = new PdVector(3);
		PdVector e1 = new PdVector(3);
		PdVector e2 = new PdVector(3);

		// Initialize the normals:
		int k = 0;

		int numv = (nov * 2);
		for (i = 0; i < nelem; i++)
			numv += discr * t[i].getSize();
		setNumVertices(numv);
		assureVertexNormals();
		// vertices on both sides of each original vertex, offset along its normal
		for (k = 0; k < nov; k++) {
			PdVector normal = n[k];
			PdVector base = v[k];
			m_vertexNormal[k].copyArray(normal);
			m_vertexNormal[k + nov].copyArray(normal);
			m_vertexNormal[k + nov].multScalar(-1);

			m_vertex[k].blendBase(base, thick, normal);
			m_vertex[k + nov].blendBase(base, -thick, normal);

		}

		// sin and cos table
		double angle;
		double[] cos = new double[discr];
		double[] sin = new double[discr];
		double t1 = 0;
		double a;

		// compute factor required for sin and cos tabulation
		t1 = Math.PI / (discr + 1);

		// tabulate sin and cos
		for (i = 0; i < discr; i++) {
			a = t1 * (i + 1);
			cos[i] = Math.cos(a);
			sin[i] = Math.sin(a);
		}
		k = 2 * nov;
		for (i = 0; i < nelem; i++) {
			int vertexcount = t[i].getSize();
			for (j = 0; j < vertexcount; j++) {
				// extract three following [considering periodicity] vertices
				int p0 = t[i].m_data[j];
				int p1 = t[i].m_data[(j + 1) % vertexcount];
				int p2 = t[i].m_data[(j + 2) % vertexcount];
				v0.sub(v[p2], v[p1]);
				v0.normalize();
				v1.sub(v[p0], v[p1]);
				v1.normalize();
				// unit normal of the plane spanned by both edges at p1
				e1.cross(v1, v0);
				e1.setLength(1.0);
				// orient the plane normal like the vertex normal
				double dot = PdVector.dot(n[p1], e1);
				if (dot < 0.0) {
					e1.multScalar(-1);
					dot = -dot;
				}

				double alpha = 0;
				// bisector of both edges
				e2.add(v0, v1);
				angle = PdVector.angle(v0, v1);

				if (Math.abs(angle) > 179.999) {
					// straight corner: plane normal from the vertex normal,
					// bisector perpendicular to the edge within the plane
					e1.blend(1., n[p1], -PdVector.dot(n[p1], v0), v0);
					e1.normalize();
					e2.cross(e1, v0);
					dot = PdVector.dot(n[p1], e1);
				} else if (Math.abs(angle) > 1e-10) {
					e2.setLength(1. / Math.sin(angle / 2.0 * Math.PI / 180.0));
				} else
					e2.setLength(1.0);

				// angle of the first point of the cross section at p1
				alpha = Math.atan(PdVector.dot(n[p1], e2) / dot / e2.sqrLength());
				// vertices of the cross section
				for (int sub = 0; sub < discr; ++sub) {
					a = t1 * (sub + 1);
					cos[sub] = Math.cos(a + alpha);
					sin[sub] = Math.sin(a + alpha);
					pv.blend(cos[sub], e1, sin[sub], e2);
					m_vertex[k].blendBase(v[p1], thick, pv);
					k++;
				}
				pv.blend(Math.cos(alpha), e1, Math.sin(alpha), e2);
				m_vertex[p1].blendBase(v[p1], thick, pv);
				m_vertex[p1 + nov].blendBase(v[p1], -thick, pv);

			}
		}
		k = 0;
		int oldNE = nelem;
		for (i = 0; i < oldNE; ++i)
			k += t[i].getSize();
		nelem = k * (discr + 1);

		setNumElements(nelem);
		setDimOfElements(4);

		if (m_bInduceColors == true) {
			setGlobalElementBackColor(geom.getGlobalElementBackColor());
			setGlobalElementColor(geom.getGlobalElementColor());
			if (geom.hasVertexColors()) {
				// blend the colors of the edge vertices
				Color[] c = new Color[nelem];
				int count = 0;
				for (i = 0; i < oldNE; ++i)
					for (j = 0; j < t[i].getSize(); ++j)
						for (int ii = 0; ii < discr + 1; ++ii, ++count)
							c[count] = PdColor.blend(0.5,
									geom.getVertexColor(t[i].m_data[(j + 1)
											% t[i].getSize()]),
									0.5,
									geom.getVertexColor(t[i].m_data[(j + 2)
											% t[i].getSize()]));
				setElementColors(c);
				showElementColors(true);
			} else if (geom.hasElementColors()) {
				Color[] c = new Color[nelem];
				int count = 0;
				for (i = 0; i < oldNE; ++i)
					for (j = 0; j < t[i].getSize(); ++j)
						for (int ii = 0; ii < discr + 1; ++ii, ++count)
							c[count] = geom.getElementColor(i);
				setElementColors(c);
				showElementColors(true);
			}
		}
		int f = 0;
		k = 2 * nov;
		int np = 0;
		for (i = 0; i < oldNE; ++i) {
			np = t[i].getSize();
			// first cross section vertex of this element
			int first = k;
			int p;
			for (p = 0, j = 0; j < (np - 1); ++j, ++p) {

				m_element[f].m_data[0] = t[i].m_data[(p + 1) % np];
				m_element[f].m_data[1] = t[i].m_data[(p + 2) % np];
				// we fill the cut plane first
				m_element[f].m_data[2] = k + discr;
				m_element[f].m_data[3] = k;
				++f;
				++k;
				// we now fill every part of the calice
				for (int ii = 0; ii < discr - 1; ++ii, ++f, ++k) {
					m_element[f].m_data[0] = k - 1;
					m_element[f].m_data[1] = k + discr - 1;
					m_element[f].m_data[2] = k + discr;
					m_element[f].m_data[3] = k;
				}

				// we finish with the second cut plane
				m_element[f].m_data[0] = k - 1;
				m_element[f].m_data[1] = k + discr - 1;
				m_element[f].m_data[2] = t[i].m_data[(p + 2) % np] + (nov);
				m_element[f].m_data[3] = t[i].m_data[(p + 1) % np] + (nov);
				++f;
			}
			int ba = t[i].m_data[(p + 1) % np];
			int ex = t[i].m_data[(p + 2) % np];
			// ---------------------------------------------------------------------------------------------
			// the last edge closes the element by connecting to its first
			// cross section
			m_element[f].m_data[0] = ba;
			m_element[f].m_data[1] = ex;
			m_element[f].m_data[2] = first;
			m_element[f].m_data[3] = k;
			++f;
			++k;
			++first;
			// we now fill every part of the calice
			for (int ii = 0; ii < discr - 1; ++ii, ++f, ++k, ++first) {
				m_element[f].m_data[0] = k - 1;
				m_element[f].m_data[1] = first - 1;
				m_element[f].m_data[2] = first;
				m_element[f].m_data[3] = k;
			}
			// we finish with the second cut plane
			m_element[f].m_data[0] = k - 1;
			m_element[f].m_data[1] = first - 1;
			m_element[f].m_data[2] = ex + (nov);
			m_element[f].m_data[3] = ba + (nov);
			++f;

		}

		makeNeighbour();
		makeElementNormals();
		makeVertexNormals();

	}
}
