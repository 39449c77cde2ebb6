package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;

import jvx.numeric.PnElementRK;
import jvx.numeric.PnGeodesicRK;
import jvx.numeric.PnVertexRK;
import jvx.numeric.PnVertexRKIgnoreDirection;
import jvx.project.PjWorkshop;

/**
 * This class computes an integral line for a given bary coordinate and element
 * index on a given vector field of a triangulated element set. The vector field
 * index can be given for element sets with more than one vector field. The bary
 * coodinate and element index can be set using the mouse when picking is turned
 * on (you might want to set the display from edit mode to pick mode). It will
 * be displayed as a Polygon on Mesh. Number of steps and step size can be given
 * too.
 */
public class PwSingleIntegralLine extends PjWorkshop implements
	PvPickListenerIf {

	/**
	 * Index of vectorfield to compute the integral line.
	 */
	protected PuInteger m_vfIndex;

	/**
	 * Stepsize.
	 */
	protected PuDouble m_stepsize;

	/**
	 * Number of steps to compute.
	 */
	protected PuInteger m_numSteps;

	/**
	 * Flag indicating use of fast computation.
	 */
	protected boolean m_bFast = false;

	/**
	 * Polygon for integral line.
	 */
	protected PgPolygon m_line = null;

	/**
	 * Actual element set.
	 */
	protected PgElementSet m_elemset = null;

	/**
	 * Flag indicating if elements of elem set has been turned off.
	 */
	protected boolean m_bSwitchedElementsOff = false;

	/**
	 * Flag indicating if edges of elem set has been turned on.
	 */
	protected boolean m_bSwitchedEdgesOn = false;

	/**
	 * Current element index.
	 */
	protected int m_elemIndex = 0;

	/**
	 * Current intial position.
	 */
	protected PdBary m_bary = null;

	/**
	 * Flag indicating that compute routines should ignore the direction.
	 */
	protected boolean m_bIgnoreDir = false;

	/**
	 * Flag used inside method update to skip geometry updates caused by this workshop.
	 */
	private boolean m_bSkipGeomUpdate = false;

	/**
	 * Constructor.
	 */
	public PwSingleIntegralLine() {
		super(PsConfig.getMessage(51027));
		setModal(false);
		m_vfIndex = new PuInteger(PsConfig.getMessage(54096), this);
		m_stepsize = new PuDouble(PsConfig.getMessage(54097), this);
		m_numSteps = new PuInteger(PsConfig.getMessage(54098), this);
		if (getClass() == PwSingleIntegralLine.class)
			init();
	}

	/**
	 * Remove polygon from display.
	 */
	public void removeIntegralLine() {
		if (m_line != null) {
			if (m_display != null) {
				m_display.removeGeometry(m_line);
				m_display.update(null);
			}
			m_line = null;
			m_bary = null;
		}
	}

	/**
	 * Set flag to use fast computation (Euler for one step).
	 */
	public void setFast(boolean bFast) {
		m_bFast = bFast;
	}

	/**
	 * Get flag to use fast computation (Euler for one step).
	 */
	public boolean getFast() {
		return m_bFast;
	}

	/**
	 * Turn on/off the direction flag.
	 */
	public void setIgnoreDirection(boolean b) {
		m_bIgnoreDir = b;
		update(this);
		recompute();
	}

	/**
	 * Get flag which indicates that the direction given by the vector field is
	 * ignored. 
	 */
	public boolean getIgnoreDirection() {
		return m_bIgnoreDir;
	}

	/**
	 * Update on changed vectorfield or geometry.
	 */
	public boolean update(Object event) {
		if (event == null)
			return true;
		if (event == m_elemset) {
			// This is set while this workshop itself triggers an update. Without it, updating the
			// vector field bounds would re-enter here.
			if (m_bSkipGeomUpdate)
				return true;
			int numvf = m_elemset.getNumVectorFields();
			if (numvf > 0) {
				// The spinner is 1-based, running from 1 to numvf. Callers subtract 1, so value 0
				// stands for "no field" and maps to index -1.
				m_vfIndex.setBounds(1, numvf, 1, 2);
				m_vfIndex.update(m_vfIndex);
			} else {
				// no vector fields
				m_vfIndex.setBounds(0, 0, 1, 2);
				m_vfIndex.setValue(0);
				m_vfIndex.update(m_vfIndex);
			}
			return true;
		} else if (event == m_vfIndex || event == m_numSteps
			|| event == m_stepsize) {
			recompute();
			// super.update(this) may propagate back to the element set. The flag blocks that echo
			// from resetting the bounds.
			m_bSkipGeomUpdate = true;
			boolean ret = super.update(this);
			m_bSkipGeomUpdate = false;
			return ret;
		}
		return false;
	}

	/**
	 * Compute an integral line with given bary center coordinates in the given
	 * element from a given vector field, respecting the direction of the
	 * vector field. If the given PgVectorField is vertex based, the vectors
	 * are interpolated in the elements.
	 * 
	 * @param elemSet
	 *          the element set to compute the integral line on.
	 * @param vfIndex
	 *          the index of the vectorfield.
	 * @param elemIndex
	 *          the element where the integral line starts.
	 * @param bary
	 *          start position.
	 * @param numSteps
	 *          the number of computation steps.
	 * @param stepSize
	 *          the step size for one step.
	 * @param bFast
	 *          flag indicating use of fast computation (Euler for one step).
	 * @param pgon
	 *          Already existing PgPolygon to store the line. If null, a new one
	 *          is created, otherwise this one is used. IMPORTANT: the dimension
	 *          of the PgPolygon has to be the same as the vertex size of the
	 *          elemset.
	 * @return PgPolygon the integral line. This is also stored in pgon.
	 */
	public PgPolygon computeIntegralLine(PgElementSet elemSet, int vfIndex,
		int elemIndex, PdBary bary, int numSteps, double stepSize, boolean bFast,
		PgPolygon pgon) {
		return computeIntegralLine(elemSet, vfIndex, elemIndex, bary, numSteps,
			stepSize, bFast, pgon, false);
	}

	/**
	 * Store picked element as new starting point.
	 */
	public void dragInitial(PvPickEvent event) {
		pickInitial(event);
	}

	/**
	 * Computes a integral line with given starting position and element. It can
	 * be decided if the direction or only the vectorline is to be computed.
	 */
	public PgPolygon computeIntegralLine(PgElementSet elemSet, int vfIndex,
		int elemIndex, PdBary bary, int numSteps, double stepSize, boolean bFast,
		PgPolygon pgon, boolean bIgnoreDirection) {
		if (elemSet == null) {
			return null;
		}
		// A vfIndex that is too large or negative returns null, as does a missing element set or a
		// wrong bary size.
		if (((PgPointSet) elemSet).getNumVectorFields() <= vfIndex) {
			return null;
		}
		if (vfIndex < 0) {
			return null;
		}
		// Only the upper bound of elemIndex is checked. Negative indices are not rejected.
		if (elemSet.getNumElements() <= elemIndex) {
			return null;
		}
		if (bary == null || bary.getSize() != 3) {
			return null;
		}
		// Zero steps are allowed. The polygon is then only what the solver emits for no steps.
		if (numSteps < 0) {
			return null;
		}
		if (stepSize <= 0) {
			return null;
		}
		if (pgon == null) {
			pgon = new PgPolygon(elemSet.getDimOfVertices());
			pgon.setName(PsConfig.getMessage(45047) + "[" + PsObject.getNumObjects()
				+ "]");
		}
		PgVectorField vf = ((PgPointSet) elemSet).getVectorField(vfIndex);
		PnGeodesicRK solver;
		// Vectors given at vertices.
		if (vf.getBasedOn() == 0) {
			if (bIgnoreDirection) {
				solver = new PnVertexRKIgnoreDirection(elemSet);
				((PnVertexRKIgnoreDirection) solver).setVectorField(vf);
			} else {
				solver = new PnVertexRK(elemSet);
				((PnVertexRK) solver).setVectorField(vf);
			}
		} else {
			solver = new PnElementRK(elemSet);
			((PnElementRK) solver).setVectorField(vf);
		}
		PgPolygonOnElementSet pgonElem = new PgPolygonOnElementSet(elemSet);
		solver.setFirstOrder(bFast);
		solver.solve(pgonElem, elemIndex, bary, stepSize, numSteps);
		pgonElem.getPolygon(pgon);
		return pgon;
	}

	/**
	 * Set number of steps.
	 */
	public void setNumSteps(int steps) {
		m_numSteps.setValue(steps);
	}

	/**
	 * Get number of steps.
	 */
	public int getNumSteps() {
		return m_numSteps.getValue();
	}

	/**
	 * Listen to vertex drags.
	 */
	public void dragVertex(PgGeometryIf geom, int index, PdVector coord) {
	}

	/**
	 *  Set step size.
	 */
	public void setStepSize(double stepSize) {
		m_stepsize.setValue(stepSize);
	}

	/**
	 * Get step size.
	 */
	public double getStepSize() {
		return m_stepsize.getValue();
	}

	/**
	 * Listen to vertex picks.
	 */
	public void unmarkVertices(PvPickEvent e) {
	}

	/**
	 * Store picked element as new starting point.
	 */
	public void pickInitial(PvPickEvent event) {
		// Picks on other geometries, including the line itself, are ignored.
		if (event.getGeometry() != m_geom)
			return;
		// The bary is copied so that later changes to the pick event do not move the start point.
		m_bary = PdBary.copyNew(event.getBary());
		m_elemIndex = event.getElementInd();
		recompute();
	}

	/**
	 * Workshop is canceld.
	 */
	public void cancel() {
		removeIntegralLine();
		super.cancel();
	}

	/**
	 * Listen to vertex picks.
	 */
	public void markVertices(PvPickEvent e) {
	}

	/**
	 * Workshop is closed. Here we take off the geom from its originating
	 * display.
	 */
	public void close() {
		setDisplay(null);
		super.close();
	}

	/**
	 * Set display for workshop. Attach geom to this display and add workshop as
	 * listener to it.
	 */
	public void setDisplay(PvDisplayIf display) {
		if (m_display != null)
			m_display.removePickListener(this);
		super.setDisplay(display);
		if (m_display != null)
			m_display.addPickListener(this);
		// A line computed earlier is re-attached after the display changes.
		if (m_display != null && m_line != null)
			m_display.addGeometry(m_line);
	}

	/**
	 * Select a geometry.
	 */
	public void selectGeometry(PgGeometryIf geom) {
	}

	/**
	 * Set geometry.
	 */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("Geometry is no element set");
			return;
		}
		PgElementSet elemSet = (PgElementSet) geom;
		// After the instanceof check elemSet cannot be null, so only the triangle test applies.
		if ((elemSet != null) && (elemSet.getDimOfElements() != 3)) {
			PsDebug.warning("Geometry is not triangulated - aborted.");
			return;
		}
		// The previous element set's listener and visibility flags are restored before the new
		// mesh replaces it.
		if (m_elemset != null)
			removeGeometry();
		super.setGeometry(elemSet);
		m_elemset = elemSet;

		if (m_elemset != null) {
			m_elemset.addUpdateListener(this);
			if (m_elemset.isShowingElements()) {
				m_bSwitchedElementsOff = true;
				m_elemset.showElements(false);
			}
			if (!m_elemset.isShowingEdges()) {
				m_bSwitchedEdgesOn = true;
				m_elemset.showEdges(true);
			}
			update(m_elemset);
		}
	}
	/**
	 * Set the index of the vectorfield of the workshop.
	 */
	public void setVectorFieldIndex(int index) {
		// The public API is 0-based, while the spinner is 1-based.
		m_vfIndex.setValue(index + 1);
		update(m_vfIndex);
	}
	/**
	 * Get the index of the vectorfield of the workshop.
	 */
	public int getVectorFieldIndex() {
		return m_vfIndex.getValue() - 1;
	}
	/**
	 * Listen to display drags.
	 */
	public void dragDisplay(PvPickEvent e) {
	}

	/**
	 * Listen to display picks.
	 */
	public void pickDisplay(PvPickEvent e) {
	}

	/**
	 * Initiate Modifier Panel. This method is called during construction and
	 * initializes the modifier panel for the input of parameters in the window.
	 */
	public void init() {
		m_vfIndex.setDefBounds(0, 0, 1, 2);
		m_vfIndex.setDefValue(0);
		m_vfIndex.init();
		if (m_elemset != null)
			update(m_elemset);

		m_stepsize.setDefBounds(0.001, 1., 0.01, 0.1);
		m_stepsize.setDefValue(0.4);
		m_stepsize.init();

		m_numSteps.setDefBounds(1, 1000, 1, 25);
		m_numSteps.setDefValue(20);
		m_numSteps.init();

		removeIntegralLine();
	}

	/**
	 * Workshop is removed from display. Here we take off the point set from its
	 * original geometry.
	 */
	public void removeGeometry() {
		// This assumes a geometry is set, and it fails if m_elemset is null. The switch flags are
		// cleared afterwards.
		m_elemset.removeUpdateListener(this);
		if (m_bSwitchedElementsOff) {
			m_elemset.showElements(true);
			m_elemset.update(null);
			m_bSwitchedElementsOff = false;
		}
		if (m_bSwitchedEdgesOn) {
			m_elemset.showEdges(false);
			m_elemset.update(null);
			m_bSwitchedEdgesOn = false;
		}
		super.removeGeometry();
	}
	
	/**
	 * Get computed polygon 
	 */
	public PgPolygon getIntegralLine(){
		return m_line;
	}

	/**
	 * Compute polygon and update it in display.
	 */
	private void recompute() {
		// The line is added to the display only when it is first created. Reusing m_line keeps the
		// same displayed object.
		boolean bOldPolygon = (m_line != null);
		if (m_elemset != null
			&& ((PgPointSet) m_elemset).getNumVectorFields() > 0 && m_bary != null) {
			PgPolygon line =
				computeIntegralLine(
					m_elemset,
					m_vfIndex.getValue() - 1,
					m_elemIndex,
					m_bary,
					m_numSteps.getValue(),
					m_stepsize.getValue(),
					m_bFast,
					m_line,
					m_bIgnoreDir);
			// line is null if computeIntegralLine rejected its inputs, for example a vfIndex
			// that is out of range. The previous line is then removed.
			if (line == null) {
				removeIntegralLine();
				return;
			}
			m_line = line;
			if (!bOldPolygon && m_display != null){
				m_display.addGeometry(m_line);
			}
			m_line.update(null);
		}
	}

	/**
	 * Select vertices for path.
	 */
	public void pickVertex(PgGeometryIf geom, int index, PdVector v) {
	}

}
