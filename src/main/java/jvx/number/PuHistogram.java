/*
 * Holds a vector of samples together with the settings for binning, counting and display, and
 * turns the samples into equal-width bins whenever update is called with this object itself or
 * with its bin-count integer. computeHistogram fills the bin bounds, cumulative counts and per-bin
 * counts, and sets the count range. The setters only store their values, so a caller must send
 * update(this) afterwards to recompute. Turning the title, axis labels or axis ticks on or off
 * also grows or shrinks the pixel margins that the drawing canvas reads.
 */
package jvx.number;

import java.awt.Color;
import java.awt.Font;

import jv.number.PuInteger;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsUpdateIf;
import jv.vecmath.PdVector;

public final class PuHistogram extends PsObject {
	/**
	 * setBackground always writes both colours together.
	 */
	protected Color m_backgroundColor, m_backgroundColorDef;
	protected boolean m_enabled = true;
	public static final Color DEFAULT_FILL_COLOR = new Color(50, 50, 200);
	public static final Font DEFAULT_FONT_LABELS = new Font("TimesRoman", Font.PLAIN, 10);
	protected static final Font DEFAULT_FONT_TITLE = new Font("TimesRoman", Font.BOLD, 12);

	// type of binning
	public static final int NUMBINS_USER = 0;
	/**
	 * These values are also the item indexes of the panel's bin-count choice, which lists only the
	 * first two of them.
	 */
	public static final int NUMBINS_STURGES = 1;
	public static final int NUMBINS_SCOTT = 2;
	public static final int NUMBINS_FD = 3;

	// type of counting
	public static final int COUNT_ABSOLUTE = 0;
	public static final int COUNT_RELATIVE = 1;

	// array of samples
	protected PdVector m_samples;
	protected double m_sampleMin, m_sampleMax;
	/**
	 * When true, computeHistogram takes its range from m_sampleBnd instead of the samples' own
	 * minimum and maximum.
	 */
	protected boolean m_bUseSampleBnd;
	protected PdVector m_sampleBnd;
	// bounds of counts/relative counts
	protected double m_countMin, m_countMax;
	/**
	 * computeHistogram never reads these two fields; the info panel shows m_countBnd in place of
	 * the computed count range when the flag is set.
	 */
	protected boolean m_bUseCountBnd;
	protected PdVector m_countBnd;
	// histogram
	protected PuInteger m_numBins;
	/**
	 * For n bins, m_binBounds and m_binCumulative hold n+1 entries and m_binCount holds n entries.
	 */
	protected double[] m_binBounds, m_binCount, m_binCumulative;
	// output attributes
	protected boolean m_bShowBorder;
	protected boolean m_bShowCounts, m_bShowZeroCounts;
	protected boolean m_bShowAxisLabels, m_bShowAxisTicks, m_bShowTitle;
	protected String m_title, m_xLabel, m_yLabel;
	// user settings
	protected int m_classType;
	protected int m_countType;
	/**
	 * Pixel margins in the order bottom, right, top, left, each adjusted in place by the
	 * show-title, show-labels and show-ticks setters.
	 */
	protected int[] m_margins;
	protected Color m_fillColor;

	public PuHistogram(String name, PsUpdateIf parent) {
		super();
		setTag(4);
		setParent(parent);
		setName(name);
		// These flags are assigned directly rather than through their setters, so the starting
		// margins are not adjusted a second time.
		m_margins = new int[] { 10, 10, 20, 10 }; //bottom, right, top, left
		m_bShowTitle = false;
		m_bShowAxisLabels = false;
		m_bShowAxisTicks = false;
		m_bShowCounts = false;
		m_samples = new PdVector();
		// Created before init() because init configures this integer's bounds and default value.
		m_numBins = new PuInteger("Number of Bins", this);
		init();
	}

	public void init() {
		super.init();
		m_sampleMin = 0.0;
		m_sampleMax	= 1.0;
		setEnabledSampleBnd(false);
		m_sampleBnd = new PdVector(0.0, 1.0);
		m_bUseCountBnd = false;
		m_countBnd = new PdVector(0.0, 1.0);
		setBackground(Color.white);
		m_fillColor = DEFAULT_FILL_COLOR;
		setClassType(NUMBINS_USER);
		setCountType(COUNT_ABSOLUTE);
		setYAxisLabel("Abs Freq");
		m_bShowBorder = true;
		setEnabledShowCounts(true);
		m_bShowZeroCounts = false;
		m_numBins.setDefBounds(1, 100, 1, 5);
		m_numBins.setDefValue(5);
		m_numBins.init();
	}

	public void reset() {
		init();
		updatePanels(this);
	}

	/**
	 * A change to the bin count is re-dispatched as update(this), so it recomputes the histogram
	 * just like a direct request.
	 */
	public boolean update(Object event) {
		if (event == this) {
			computeHistogram();
			return super.update(this);
		} else if (event == m_numBins) {
			return update(this);
		} else return super.update(event);
	}

	private void computeHistogram() {
		// compute min/max
		if (m_bUseSampleBnd) {
			m_sampleMin = m_sampleBnd.getEntry(0);
			m_sampleMax = m_sampleBnd.getEntry(1);
		} else {
			m_sampleMin = m_samples.min();
			m_sampleMax = m_samples.max();
		}
		int numSamples = m_samples.getSize();
		// count number of samples between m_sampleMin and m_sampleMax (inclusive)
		int numInRange = 0;
		for (int i = 0; i < numSamples; i++) {
			double v = m_samples.getEntry(i);
			// The test is inclusive at both ends, and numInRange later becomes the divisor for
			// relative counts.
			if (m_sampleMin <= v && v <= m_sampleMax) numInRange++;
		}
		// With no sample in range, equally spaced bounds are still built for the current bin
		// count, the counts stay zero, the count range becomes 0..0, and m_binCumulative is left
		// all zero.
		if (numInRange < 1) {
			int n = m_numBins.getValue();
			m_binBounds     = new double[n + 1];
			m_binCumulative = new double[n + 1];
			m_binCount      = new double[n];
			for (int i = 0; i <= n; i++)
				m_binBounds[i] = m_sampleMin + (m_sampleMax - m_sampleMin) / n * i;
			m_countMin = 0;
			m_countMax = 0;
			return;
		}

		// decide on number of bins
		int numClasses = m_numBins.getValue();
		switch (m_classType) {
			// USER
		    case NUMBINS_USER:
			    break;
			// STURGES
		  	case NUMBINS_STURGES:
			    // Every type other than the user type sets numClasses to ceil(1 +
			    // log2(numSamples)); for example, 100 samples give ceil(1 + 6.64) = 8 bins.
			    numClasses =
				    (int) Math.ceil(1 + Math.log(numSamples) / Math.log(2));
	    		break;
			// SCOTT
		  	case NUMBINS_SCOTT:
	    		numClasses =
		    		(int) Math.ceil(1 + Math.log(numSamples) / Math.log(2));
			    break;
			// FREEDMAN&DIACONIS
		  	case NUMBINS_FD:
			    numClasses =
				    (int) Math.ceil(1 + Math.log(numSamples) / Math.log(2));
			    break;
		  	default :
			    numClasses =
				    (int) Math.ceil(1 + Math.log(numSamples) / Math.log(2));
		}
		// The computed count is written back, so getNumBins and the canvas agree with the array
		// sizes.
		if (m_classType != NUMBINS_USER && m_numBins.getValue() != numClasses)
			m_numBins.setValue(numClasses);

		// allocate arrays
		m_binBounds     = new double[numClasses + 1];
		m_binCumulative = new double[numClasses + 1];
		m_binCount      = new double[numClasses];
		// calculate size of classes
		double step = (m_sampleMax - m_sampleMin) / numClasses;
		// compute intervals
		for (int i = 0; i <= numClasses; i++)
			m_binBounds[i] = m_sampleMin + step*i;
		// The last bound is pinned to the maximum so that rounding in step*numClasses cannot leave
		// the largest sample outside the final bin.
		m_binBounds[numClasses] = m_sampleMax;
		// count cumulative number of elements up to each upper bin bound
		m_binCumulative[0] = 0;
		// Entry j counts the in-range samples that are <= bound j, so a sample lying exactly on an
		// inner bound goes to the lower bin; for bounds 0, 0.5, 1 and samples 0, 0.5, 1 this gives
		// 0, 2, 3 and bin counts 2 and 1.
		for (int j = 1; j <= numClasses; j++) {
			m_binCumulative[j] = 0;
			for (int i = 0; i < numSamples; i++) {
				double v = m_samples.getEntry(i);
				if (v < m_sampleMin || m_sampleMax < v) continue;
				if (v <= m_binBounds[j]) m_binCumulative[j]++;
			}
		}
		// second pass to derive bin counts from cumulative counts
		for (int i = 0; i < numClasses; i++) {
			// Relative counts divide by the number of in-range samples, so they sum to 1.
			if (m_countType == COUNT_RELATIVE)
				m_binCount[i] = (m_binCumulative[i+1] - m_binCumulative[i]) / numInRange;
			else
				m_binCount[i] = m_binCumulative[i+1] - m_binCumulative[i];
			// determine min and max count
			if (i == 0) {
				m_countMin = m_binCount[0];
				m_countMax = m_binCount[0];
			} else {
				if (m_binCount[i] < m_countMin)
					m_countMin = m_binCount[i];
				else if (m_binCount[i] > m_countMax)
					m_countMax = m_binCount[i];
			}
		}
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean enabled) {
		// Returns early when the value is unchanged, so the panels are not refreshed for nothing.
		if (m_enabled == enabled) return;
		m_enabled = enabled;
		updatePanels(this);
	}

	public Color getBackground() {
		return m_backgroundColor;
	};

	public void setBackground(Color color) {
		m_backgroundColorDef = color;
		m_backgroundColor = color;
	}

	// Setters and Getters

	public void setSamples(PdVector samples) {
		// A null argument empties the samples and logs a warning; otherwise the vector is resized
		// and then filled from the argument.
		if (samples == null) {
			PsDebug.warning("missing input data");
			m_samples.setSize(0);
			return;
		}
		m_samples.setSize(samples.getSize());
		m_samples.copy(samples);
	}

	public PdVector getSampleBnd() {
		return m_sampleBnd;
	}

	/**
	 * Only stores the bounds; they take effect once bounds are enabled and the histogram is
	 * recomputed.
	 */
	public void setSampleBnd(double min, double max) {
		m_sampleBnd.set(min, max);
	}

	public int getClassType() {
		return m_classType;
	}

	public void setClassType(int classType) {
		m_classType = classType;
		// The bin-count control can be edited only in manual mode, because every other mode
		// overwrites its value.
		m_numBins.setEnabled(classType == NUMBINS_USER);
	}

	public int getCountType() {
		return m_countType;
	}

	/**
	 * Switching the count type replaces any y-axis label set earlier.
	 */
	public void setCountType(int countType) {
		m_countType = countType;
		if (countType == COUNT_RELATIVE)
			setYAxisLabel("Rel Freq");
		else
			setYAxisLabel("Abs Freq");
	}

	public void setXAxisLabel(String xAxisLabel) {
		m_xLabel = xAxisLabel;
	}

	public void setYAxisLabel(String yAxisLabel) {
		m_yLabel = yAxisLabel;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	public int getNumBins() {
		return m_numBins.getValue();
	}

	public void setNumBins(int numBins) {
		m_numBins.setValue(numBins);
	}

	public boolean isEnabledShowCounts() {
		return m_bShowCounts;
	}

	public void setEnabledShowCounts(boolean showCounts) {
		m_bShowCounts = showCounts;
	}

	public boolean isEnabledShowAxisTicks() {
		return m_bShowAxisTicks;
	}

	/**
	 * Ticks reserve 15 px at the bottom, 25 px on the right and 10 px on the left; the inner
	 * guards apply the change only on a real toggle, so repeated calls cannot drift the margins.
	 */
	public void setEnabledShowAxisTicks(boolean showAxisTicks) {
		if (!showAxisTicks) {
			if (m_bShowAxisTicks) {
				m_margins[0] -= 15;
				m_margins[1] -= 25;
				m_margins[3] -= 10;
			}
		} else {
			if (!m_bShowAxisTicks) {
				m_margins[0] += 15;
				m_margins[1] += 25;
				m_margins[3] += 10;
			}
		}
		m_bShowAxisTicks = showAxisTicks;
	}

	public boolean isEnabledShowAxisLabels() {
		return m_bShowAxisLabels;
	}

	/**
	 * Axis labels reserve 12 px at the bottom and 12 px on the right, again only when the state
	 * actually changes.
	 */
	public void setEnabledShowAxisLabels(boolean showAxisLabels) {
		// adjust margins if changed
		if (!showAxisLabels) {
			if (m_bShowAxisLabels) {
				m_margins[0] -= 12;
				m_margins[1] -= 12;
			}
		} else {
			if (!m_bShowAxisLabels) {
				m_margins[0] += 12;
				m_margins[1] += 12;
			}
		}
		m_bShowAxisLabels = showAxisLabels;
	}

	public boolean isEnabledSampleBnd() {
		return m_bUseSampleBnd;
	}

	public void setEnabledSampleBnd(boolean useSampleBounds) {
		m_bUseSampleBnd = useSampleBounds;
	}

	public boolean isEnabledShowTitle() {
		return m_bShowTitle;
	}

	/**
	 * The title reserves 20 px at the top, adjusted only when the state changes.
	 */
	public void setEnabledShowTitle(boolean showTitle) {
		if (!showTitle) {
			if (m_bShowTitle) m_margins[2] -= 20;
		} else {
			if (!m_bShowTitle) m_margins[2] += 20;
		}
		m_bShowTitle = showTitle;
	}

}
