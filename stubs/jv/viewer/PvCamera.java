/* Stand-in for the core library's (jv.*) camera of a display; the flat display only keeps its vectors. */
package jv.viewer;

import jv.project.PvCameraIf;
import jv.vecmath.PdVector;

/** Camera looking down the z-axis at the origin; its vectors are kept as set. */
public class PvCamera implements PvCameraIf {
	private PdVector m_interest = new PdVector(0., 0., 0.);
	private PdVector m_viewDir = new PdVector(0., 0., -1.);
	private PdVector m_upVector = new PdVector(0., 1., 0.);

	/** The flat display always fits its drawing to the canvas, so any diameter is shown whole. */
	public void fit(double diameter) {}
	public PdVector getInterest() { return m_interest; }
	public void setInterest(PdVector interest) { m_interest = PdVector.copyNew(interest); }
	public PdVector getViewDir() { return m_viewDir; }
	public void setViewDir(PdVector dir) { m_viewDir = PdVector.copyNew(dir); }
	public PdVector getUpVector() { return m_upVector; }
	public void setUpVector(PdVector up) { m_upVector = PdVector.copyNew(up); }
}
