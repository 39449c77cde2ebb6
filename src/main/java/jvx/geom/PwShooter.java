package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * This workshop visualizes the 'geodesic shooting' of points on parameterized
 * surfaces. A start point with a shooting direction is shown on the surface.
 * The point to be hit is shown by a small sphere on the surface.
 */
public class PwShooter extends PjWorkshop implements Runnable {

	/**
	 * Number of games so far.
	 */
	protected int m_numGames = 0;

	/**
	 * Number of shots so far.
	 */
	protected int m_shots = 0;

	/**
	 * Number of peeks so far.
	 */
	protected int m_peeks = 0;

	/**
	 * Actual element set.
	 */
	protected PgElementSet m_elemSet = null;

	/**
	 * Original transparency value of the element set.
	 */
	protected double m_transparency = 0;

	/**
	 * Flag indicating use of transparency.
	 */
	protected boolean m_transparent = false;

	/**
	 * Starting point for geodesic.
	 */
	protected PgPointSet m_start = null;

	/**
	 * Flag indicating if start point is in display.
	 */
	protected boolean m_startInDisplay = false;

	/**
	 * Starting element for geodesic.
	 */
	protected int m_startElem = 0;

	/**
	 * Starting parameters for geodesic in element.
	 */
	protected PdBary m_startBary = null;

	/**
	 * Random sphere on surface to be hit.
	 */
	protected PgElementSet m_sphere = null;

	/**
	 * Flag indicating if sphere is in display.
	 */
	protected boolean m_sphereInDisplay = false;

	/**
	 * Element containing the sphere.
	 */
	protected int m_sphereElem = 0;

	/**
	 * Parameters of the sphere position in its element.
	 */
	protected PdBary m_sphereBary = null;

	/**
	 * Radius of sphere.
	 */
	protected double m_sphereRadius = 0.05;

	/**
	 * Discretization parameter for sphere.
	 */
	protected int m_sphereDiscr = 8;

	/**
	 * Sphere dissolve animation.
	 */
	protected PwExplode m_expl;

	/**
	 * Direction in single element. The length of this bary-vector represents
	 * the length.
	 */
	protected PdBaryDir m_dir = null;

	/**
	 * Vector field for transport. In our case, there is only one vector.
	 */
	protected PgVectorField m_vf;

	/**
	 * Angle for shooting.
	 */
	protected PuInteger m_angle = new PuInteger("", this);

	/**
	 * Scaling factor for shooting.
	 */
	protected PuDouble m_dist = new PuDouble("", null);
	/**
	 * Remove start point and sphere from display if present.
	 */
	private void removeFromDisplay() {
		if (m_start != null && m_display != null) {
			if (m_startInDisplay) {
				m_display.removeGeometry(m_start);
				m_startInDisplay = false;
			}
		}
		if (m_sphere != null && m_display != null) {
			if (m_sphereInDisplay) {
				m_display.removeGeometry(m_sphere);
				m_sphereInDisplay = false;
			}
		}
	}

	/**
	 * Set new display and attach geometry.
	 */
	public void setDisplay(PvDisplayIf pdi) {
		// The markers are detached from the old display before switching, so they are never left
		// in a display the workshop no longer owns.
		removeFromDisplay();
		super.setDisplay(pdi);
		if (pdi == null) {
			PsDebug.warning("missing display");
			return;
		}
		addToDisplay();
	}

	/**
	 * Reset parameters at each restart
	 */
	public void reset() {
		// Starts at -1 because startGame, called next, increments it first, so the first game is
		// counted as 0.
		m_numGames = -1;
		m_shots = 0;
		m_peeks = 0;
		startGame();
	}

	/**
	 * Constructor.
	 */
	public PwShooter() {
		super(PsConfig.getMessage(51069));
		// Only the exact class calls init here. A subclass is expected to call it after its own
		// construction.
		if (getClass() == PwShooter.class)
			init();
	}

	/**
	 * Update workshop if angle changes.
	 */
	public boolean update(Object event) {
		if (event == m_angle) {
			computeVector();
			if (m_elemSet != null) {
				m_vf.update(null);
				m_elemSet.update(null);
			}
			return super.update(null);
		}
		return super.update(event);
	}

	/**
	 * Setup both element set and marker.
	 */
	public void setGeometry(PgGeometry geom) {
		if (geom == null)
			return;
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is no element set - aborting");
			return;
		}
		// m_elemSet is assigned only after this check passes, so a rejected mesh leaves the
		// current one in place.
		if (((PgElementSet) geom).getDimOfElements() != 3) {
			PsDebug.warning("geometry is not triangulated - aborting");
			return;
		}
		m_elemSet = (PgElementSet) geom;
		super.setGeometry(geom);
		// The original transparency is saved before it is overwritten so that removeGeometry can
		// restore it.
		m_transparency = m_elemSet.getTransparency();
		m_transparent = m_elemSet.isShowingTransparency();
		m_elemSet.setTransparency(0.4);
		m_elemSet.showTransparency(true);
		m_elemSet.update(null);

		// Old markers are taken off before new objects replace them. Otherwise the display would
		// keep geometries that the flags no longer track.
		removeFromDisplay();
		int dim = m_elemSet.getDimOfVertices();

		// Shoot-out start.
		// ********************
		m_start = new PgPointSet(dim);
		m_start.setName(PsConfig.getMessage(45045));
		m_start.setNumVertices(1);
		m_start.setGlobalVertexSize(3.0);
		m_start.showVectorArrows(true);
		m_vf = new PgVectorField(dim);
		m_vf.setGeometry(m_start);
		m_start.addVectorField(m_vf);
		m_vf.update(m_vf);

		m_sphere = new PgElementSet(dim);
		m_sphere.setName(PsConfig.getMessage(45046));

		addToDisplay();
		// reset() must follow the creation of m_start and m_sphere, because startGame writes into
		// both.
		reset();
	}

	/**
	 * Set up the next round of the game.
	 */
	protected void startGame() {
		if (m_geom == null)
			return;
		m_numGames++;

		// Shoot-out start.
		// ********************
		PdVector verts[] = m_elemSet.getVertices();
		int ne = m_elemSet.getNumElements();

		// Math.random() is in [0,1), so the index stays in 0..ne-1. With ne = 0 it is 0 and the
		// later getElement call has no element to return.
		m_startElem = (int) (ne * Math.random());
		m_startBary = randomBary();
		PiVector elem = m_elemSet.getElement(m_startElem);
		PdVector v = new PdVector(m_elemSet.getDimOfVertices());
		PdBary.getVertex(v, m_startBary, verts[elem.m_data[0]],
			verts[elem.m_data[1]], verts[elem.m_data[2]]);
		m_start.setVertex(0, v);
		// A fresh direction is created here because computeVector, reached through
		// update(m_angle), writes into m_dir and then rotates it in the new start element.
		m_dir = new PdBaryDir(3);

		// Put randomly distributed sphere on surface.
		// ********************
		m_sphereElem = (int) (ne * Math.random());
		m_sphereBary = randomBary();
		PiVector elem1 = m_elemSet.getElement(m_sphereElem);
		PdBary.getVertex(v, m_sphereBary, verts[elem1.m_data[0]],
			verts[elem1.m_data[1]], verts[elem1.m_data[2]]);
		// The sphere is rebuilt at the origin each game and then translated. Translating the old
		// mesh again would add up the offsets from earlier games.
		m_sphere.computeSphere(m_sphereDiscr, m_sphereDiscr, m_sphereRadius);
		m_sphere.translate(v);
		m_sphere.update(null);
		// Update direction.
		update(m_angle);
		// Passing this lets listeners such as the panel refresh the game counters.
		update(this);
	}

	/**
	 * Attach start point and sphere to display if not yet present.
	 */
	private void addToDisplay() {
		if (m_start != null && m_display != null) {
			if (!m_startInDisplay) {
				m_display.addGeometry(m_start);
				m_startInDisplay = true;
			}
		}
		if (m_sphere != null && m_display != null) {
			if (!m_sphereInDisplay) {
				m_display.addGeometry(m_sphere);
				m_sphereInDisplay = true;
			}
		}
	}

	/**
	 * Show end of geodesic and restart new game.
	 */
	public void run() {
		// m_expl is set only by endGame, so run assumes endGame started this thread.
		m_expl.getAnimation().start();
		// Wait until the explode animation has finished.
		try {
			// Polls once per second instead of joining the animation. An interrupt skips the
			// waiting and starts the next game at once.
			do {
				Thread.sleep(1000);
			} while (m_expl.getAnimation().isRunning());
		} catch (InterruptedException ex) {
		}
		// startGame runs on this worker thread, not on the thread that pressed the button.
		startGame();
	}

	/**
	 * Define modifier Panel. 
	 */
	public void init() {
		super.init();
		m_angle.setName(PsConfig.getMessage(54179));
		m_dist.setName(PsConfig.getMessage(54054));
		// Angle.
		m_angle.setDefBounds(0, 360, 1, 5);
		m_angle.setDefValue(0);
		m_angle.init();
		// Dist.
		m_dist.setDefBounds(0, 1000, 0.5, 10);
		m_dist.setDefValue(1.);
		m_dist.init();
	}

	/**
	 * Workshop is removed from display. Here we take off the point set from its
	 * originating geometry.
	 */
	public void removeGeometry() {
		removeFromDisplay();
		if (m_elemSet != null) {
			m_elemSet.setTransparency(m_transparency);
			m_elemSet.showTransparency(m_transparent);
			m_elemSet.update(null);
		}
		m_elemSet = null;
		super.removeGeometry();
	}

	/**
	 * Generate bary center coordinates for random point in triangle.
	 */
	private PdBary randomBary() {
		PdBary ret = new PdBary(3);
		// The first entry is uniform on [0,1). The other two split the remainder 1 - t1, so all
		// three are non-negative and sum to 1. For example t1 = 0.5 and t2 = 0.2 give (0.5, 0.1,
		// 0.4).
		double t1 = Math.random();
		ret.setEntry(0, t1);
		double t2 = Math.random();
		ret.setEntry(1, t2 * (1 - t1));
		ret.setEntry(2, (1 - t2) * (1 - t1));
		ret.validate();
		return ret;
	}

	/**
	 * Compute a unit vector attached to the start point from m_angle.
	 */
	private void computeVector() {
		if (m_elemSet == null)
			return;
		// Vector in non-global coordinates in element.
		m_dir.m_data[0] = 1.;
		m_dir.m_data[1] = -1.;
		m_dir.m_data[2] = 0.;
		PwBary.rotateInElement(m_elemSet, m_startElem, m_dir,
			m_angle.getValue() / 180. * Math.PI, m_dir, true);
		// Update vector field on vertex based on this direction.
		PdVector vv = new PdVector(m_elemSet.getDimOfVertices());
		PdVector verts[] = m_elemSet.getVertices();
		PiVector elem = m_elemSet.getElement(m_startElem);
		// Dividing by the norm in element space makes the shown vector unit length. A zero norm
		// leaves the direction unscaled, so there is no division by zero.
		double len = PwBary.norm(m_elemSet, m_startElem, m_dir, true);
		if (len > 0.)
			m_dir.multScalar(1. / len);
		PdBaryDir.getVector(vv, m_dir, verts[elem.m_data[0]],
			verts[elem.m_data[1]], verts[elem.m_data[2]]);
		m_vf.setVector(0, vv);
	}

	/**
	 * End game with explosion.
	 */
	protected void endGame() {
		// Send the sphere on to animate.
		m_expl = new PwExplode();
		m_expl.setGeometry(m_sphere);
		m_expl.setDisplay(getDisplay());
		m_expl.setGravity(0.);
		double dia = m_elemSet.getDiameter();
		m_expl.setRotationSpeed(0.5);
		m_expl.setSpeed(0.1 * dia);
		// The explosion plays once with no repeat, so the wait loop in run ends.
		m_expl.reset();
		m_expl.getAnimation().setRepeat(0);
		Thread t = new Thread(this);
		t.start();
	} 
}
