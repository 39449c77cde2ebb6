/*
 * Perturbs the vertices of a point set by random offsets scaled by an amplitude slider.
 * setGeometry copies the original positions and normals, allocates one noise vector and one on/off
 * flag per vertex, then calls reset, which rescales the slider to the geometry's diameter and
 * draws fresh noise. noise() rebuilds every vertex from the stored originals, so repeated calls
 * with different amplitudes never accumulate. update reapplies noise when the slider, the
 * frequency or the geometry changes. setGeometry must run before newFrequence, newNoise or noise,
 * because they dereference the point set and the arrays.
 */
package jvx.geom;

import java.util.Random;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PuData;

import jvx.project.PjWorkshop;

/**
*	Add some noise to vertex positions or to face. 
*/

public class PwNoise extends PjWorkshop {
/**
* Point set to be noised.
*/
	protected PgPointSet		m_pointSet;
	/**
	 * The same object as m_pointSet when the geometry is an element set, otherwise null; it is
	 * used only for boundary marking and element normals.
	 */
	protected PgElementSet		m_elemSet;
/**
* Stored vertex positions and vertex normals.
*/
	protected PdVector[]		m_vertices;
	protected PdVector[]		m_normals;
	/**
	 * One random vector per vertex, kept between noise() calls so an amplitude change rescales the
	 * same pattern instead of drawing a new one.
	 */
	protected PdVector[]		m_noise;
	/**
	 * Per-vertex mask; a false entry makes noise() restore that vertex's original position.
	 */
	protected boolean[]			m_bNoise;

/**
* Frequency of noised vertices and amplitude of the noise.
*/
	protected PuInteger 		m_frequency = new PuInteger(PsConfig.getMessage(54311),this);
	protected PuDouble 			m_eps = new PuDouble(PsConfig.getMessage(54133),this);
/**
* Options controlling which vertices are kept and in which direction noise is applied.
*/
	protected boolean			m_bKeepBoundary;
	protected boolean			m_bKeepSelected;
	protected boolean			m_bTangential;
	protected boolean			m_bNormal;
	protected boolean			m_bUpdateNormals;
	protected boolean			m_bHasElementNormals;
	protected boolean			m_bHasVertexNormals;

/**
* Create the workshop and initialize the amplitude slider.
*/
    public PwNoise() {
		super(PsConfig.getMessage(54128));
		m_eps.setDefValue(0.);
		m_eps.setDefBounds(0.,1.,0.001,0.01);
		m_eps.init();
		// Runs init only when the object is exactly a PwNoise, so an overriding init in a subclass
		// is not called from this constructor.
		if (this.getClass() == PwNoise.class) init();
	}

	public void init() {
		super.init();
		m_bKeepBoundary	= false;
		m_bKeepSelected	= false;
		m_bTangential	= false;
		m_bNormal		= true;
		m_bUpdateNormals= true;
		m_bHasElementNormals = false;
		m_bHasVertexNormals = false;
		// A frequency value f noises about nVertices/f vertices, e.g. 100 vertices with f = 4
		// gives 25 randomly chosen ones.
		m_frequency.setDefBounds(1, 10, 1, 2);
		m_frequency.setDefValue(1);		
		m_frequency.init();
	}

	public void reset() {
		super.reset();
		if (m_pointSet != null) {
			double diameter = m_pointSet.getDiameter();
			m_eps.setDefValue(0.);
			// For example, diameter 10 gives an amplitude range 0..2 with steps 0.01 and 0.1.
			m_eps.setDefBounds(0.,diameter/5.,diameter/1000.,diameter/100.);
			m_eps.init();
			m_bHasVertexNormals = m_pointSet.hasVertexNormals();
			// Without vertex normals both directions are forced on, which selects the mixed branch
			// in noise(), the only branch that does not read m_normals.
			if (!m_bHasVertexNormals) {
				m_normals = null;
				m_bNormal = true;
				m_bTangential = true;
			}
		}
		if (m_elemSet != null) {
			m_bHasElementNormals = m_elemSet.hasElementNormals();
		} else m_bHasElementNormals = false;
		// With neither kind of normal there is nothing to recompute after noising.
		if (!m_bHasElementNormals && !m_bHasVertexNormals) {
			m_bUpdateNormals = false;
		}
		if (m_pointSet != null) newNoise();
	}

	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgPointSet)) {
			PsDebug.warning("workshop requires instance of PgPointSet.");
			return;
		}
		super.setGeometry(geom);	
		m_pointSet = (PgPointSet)geom;
		m_pointSet.addUpdateListener(this);
		int nVert;
		int nDim;
		nVert = m_pointSet.getNumVertices();
		nDim = m_pointSet.getDimOfVertices();
		// Untouched copy of the positions; noise() always starts from these.
		m_vertices = PdVector.realloc(m_vertices, nVert, nDim);
		PdVector.copy(m_vertices, 0, m_pointSet.getVertices(),0, nVert);
		m_bHasVertexNormals = m_pointSet.hasVertexNormals();
		if (m_bHasVertexNormals) {
			m_normals = PdVector.realloc(m_normals, nVert, nDim);
			PdVector.copy(m_normals, 0, m_pointSet.getVertexNormals(),0, nVert);
		} else {
			m_normals = null;
			m_bNormal = true;
			m_bTangential = true;
		}
		m_noise = PdVector.realloc(m_noise, nVert, nDim);
		// New mask entries default to true, so every vertex is noised until newFrequence runs.
		m_bNoise = (boolean[])PuData.realloc(m_bNoise, nVert, true);
		if (geom instanceof PgElementSet) {
			m_elemSet = (PgElementSet)geom;
			m_elemSet.markBoundary();
		} else m_elemSet = null;
		// Called last because reset calls newNoise, which needs m_noise allocated.
		reset();
	}

	public void setAmplitude(double amplitude) {
		m_eps.setValue(amplitude);
	}
	public double getAmplitude() {
		return m_eps.getValue();
	}
	public boolean isEnabledKeepBoundary() {
		return m_bKeepBoundary;
	}
	public void setEnabledKeepBoundary(boolean enabled) {
		m_bKeepBoundary = enabled;
	}
	public boolean isEnabledKeepSelected() {
		return m_bKeepSelected;
	}
	public void setEnabledKeepSelected(boolean enabled) {
		m_bKeepSelected = enabled;
	}
	public boolean isEnabledNoiseTangential() {
		return m_bTangential;
	}
	public void setEnabledNoiseTangential(boolean enabled) {
		m_bTangential = enabled;
	}
	public boolean isEnabledNoiseNormal() {
		return m_bNormal;
	}
	public void setEnabledNoiseNormal(boolean enabled) {
		m_bNormal = enabled;
	}
	public boolean isEnabledUpdateNormals() {
		return m_bUpdateNormals;
	}
	public void setEnabledUpdateNormals(boolean enabled) {
		m_bUpdateNormals = enabled;
	}
	public void keepBoundary(boolean enabled) {
		m_bKeepBoundary = enabled;
	}
	public void keepSelected(boolean enabled) {
		m_bKeepSelected = enabled;
	}
	public void noiseTangential(boolean enabled) {
		m_bTangential = enabled;
	}
	public void noiseNormal(boolean enabled) {
		m_bNormal = enabled;
	}
	public void updateNormals(boolean enabled) {
		m_bUpdateNormals = enabled;
	}
/**
* This method is called if something relevant happened.
* For instance when the associated PgPointSet has changed.
* @param event object which sent the update.
* The return value indicates success.
* Virtual method.
*/
	public boolean update(Object event) {
		if (event == m_pointSet) {
			// Events this workshop sent itself, or arriving while it is modal, are ignored so its
			// own edits don't re-trigger it.
			if (isUpdateSender()) return true;
			if (isModal()) return true;
			// Takes the changed positions as the new originals before noising again.
			setGeometry(m_pointSet);
			noise();
			return super.update(this);
		} else if (event == m_frequency) {
			newFrequence();
			noise();
			return super.update(this);
		} else if (event == m_eps) {
			// Reuses the existing noise vectors, only the scale changes.
			noise();
			return super.update(this);
		} else return super.update(event);
	}
/**
* Detach from the point set and release stored data.
* Virtual method.
*/
	public void close() {
		if (m_pointSet != null) m_pointSet.removeUpdateListener(this);
		m_pointSet = null;
		m_elemSet = null;
		m_noise = null;
		m_normals = null;
		m_vertices = null;
	}
	public void newFrequence() {
		int nVertices = m_pointSet.getNumVertices();
		// Count of vertices to noise; with value 1 it equals nVertices and the early branch
		// enables all, which also covers zero vertices.
		int freq = nVertices/m_frequency.getValue();
		if (nVertices <= freq) {
			for (int i = 0; i < nVertices; i++) m_bNoise[i] = true;
			return;
		}
		Random rand = new Random();
		for (int i = 0; i < nVertices; i++) m_bNoise[i] = false;
		int nr;
		for (int i = 0; i < freq; i++) {
			// Rejection sampling: redraws until an unflagged index is found, giving freq distinct
			// vertices; this ends because freq is below nVertices here.
			nr = Math.abs(rand.nextInt())%nVertices;
			while (m_bNoise[nr]) {
				nr = Math.abs(rand.nextInt()) % nVertices;
			}
			m_bNoise[nr] = true; 
		}
	}
	
	public void newNoise() {
		int nVertices = m_pointSet.getNumVertices();
		int nDim = m_pointSet.getDimOfVertices();
		for (int i = 0; i < nVertices; i++) {
			for (int k = 0; k < nDim; k++) {
				// Each component is uniform in [-1, 1).
				m_noise[i].m_data[k] = (Math.random()-0.5)*2.;
			}
		}
	}

/**
* Does nothing.
*/
	public void noise(double amount, boolean bKeepBoundary, boolean bKeepSelected, boolean tangential, boolean normal) {
	}

/**
* Noise current point set in current direction.
*/
	public void noise() {
		double eps = m_eps.getValue();
		int nDim = m_pointSet.getDimOfVertices();
		PdVector position = new PdVector(nDim);
		PdVector direction = new PdVector(nDim);
		// Both directions at once means the raw noise vector is used unprojected.
		boolean bMixed = m_bNormal && m_bTangential;
		// test which normals must be used for noising
		int nVertices = m_pointSet.getNumVertices();
		PdVector verticesList[] = m_pointSet.getVertices();
		for (int i = 0; i < nVertices; i++) { // loop over vertices
			PdVector xiNext;
			if (!m_bNoise[i]) xiNext = m_vertices[i];
			// tag 14 marks boundary vertices, tag 1 selected vertices, tag 3 vertices are always kept
			else if (m_bKeepBoundary && m_pointSet.hasTagVertex(i,14)
				|| (m_bKeepSelected && m_pointSet.hasTagVertex(i,1))
				|| m_pointSet.hasTagVertex(i,3)) {
				xiNext = m_vertices[i];
			} else if (bMixed || m_bNormal || m_bTangential) {
				if (bMixed) {
					direction.copyArray(m_noise[i]);
				} else if (m_bNormal) {
					// Keeps only the normal component (n·v)n, e.g. n=(0,0,1), v=(0.4,-0.2,0.6)
					// gives (0,0,0.6).
					double dot = PdVector.dot(m_normals[i] ,m_noise[i]);
					direction.multScalar(m_normals[i],dot);
				} else if (m_bTangential) {
					double dot = PdVector.dot(m_normals[i] ,m_noise[i]);
					// Removes the normal component, v - (n·v)n, giving (0.4,-0.2,0) for the same
					// example.
					direction.blendBase(m_noise[i],-dot,m_normals[i]);
				}
				// position = original + eps·direction; the shared buffer is safe because its
				// values are copied out before the next vertex.
				position.blendBase(m_vertices[i],eps,direction);
				xiNext = position;
			} else {
				xiNext = m_vertices[i];
			}				
			verticesList[i].copyArray(xiNext);
		}
		// Normals are recomputed on the point set only; m_normals keeps the original ones, so
		// later projections still use unnoised normals.
		if (m_bUpdateNormals && m_bHasVertexNormals) {
			m_pointSet.makeVertexNormals();
		}
		if (m_bUpdateNormals && m_bHasElementNormals && m_elemSet != null) {
			m_elemSet.makeElementNormals();
		}
	}
}
