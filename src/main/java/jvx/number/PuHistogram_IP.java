/*
 * Provides an AWT panel that shows and edits a PuHistogram. A canvas draws bars from the
 * histogram's count arrays. A strip of checkboxes, two choices and a bounds vector forwards each
 * user change to the histogram's setters and then calls update on the histogram to recompute it.
 * When update is called with the histogram itself, the panel copies the histogram's state back
 * into its controls and repaints the canvas. setParent must run after init, because it appends the
 * bin-count info panel to the strip that init creates. The panel and its canvas read the
 * histogram's protected fields directly, since both classes share a package.
 */
package jvx.number;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.number.PdVector_IP;
import jv.number.PuString;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.vecmath.PdVector;

public final class PuHistogram_IP extends PsPanel implements ItemListener {
    protected PuHistogram         m_histogram;  //associated histogram
    protected PuHistogramCanvas   m_pHistogram;
    protected Choice              m_cClassType;
    protected Choice              m_cCountType;
    protected Checkbox            m_cSampleBnd;
    protected Checkbox            m_cShowTitle;
    protected Checkbox            m_cShowLabels;
    protected Checkbox            m_cShowTicks;
    protected Checkbox            m_cShowCounts;
    private Panel                 m_pSlider;
    private PdVector_IP           m_pXMinMax;
    private PdVector              m_xMinMax;
    private PdVector_IP           m_pYMinMax;
    private PdVector              m_yMinMax;


  /**
   * Default constructor.
   */
  public PuHistogram_IP() {
    // init runs here only when the runtime class is exactly this class.
    if (getClass() == PuHistogram_IP.class) {
      init();
    }
  }

  /**
   * Initialize main panel.
   * Override to add/set/modify main panel.
   */
  public void init() {
    super.init();
    setLayout(new BorderLayout());
    m_pHistogram = new PuHistogramCanvas(this);
    add(m_pHistogram, BorderLayout.CENTER);

    // A four-row grid: the checkboxes, the sample-bounds editor, the bin and count choices, and,
    // last, the bin-count info panel added by setParent.
    m_pSlider = new Panel(new GridLayout(4, 1));
    Panel panel1 = new Panel(new GridLayout(1, 5));
    m_cSampleBnd = new Checkbox("Use Bounds");
    m_cSampleBnd.addItemListener(this);
    panel1.add(m_cSampleBnd);
    m_cShowTitle = new Checkbox("Show Title");
    m_cShowTitle.addItemListener(this);
    panel1.add(m_cShowTitle);
    m_cShowLabels = new Checkbox("Axis Labels");
    m_cShowLabels.addItemListener(this);
    panel1.add(m_cShowLabels);
    m_cShowTicks = new Checkbox("Axis Ticks");
    m_cShowTicks.addItemListener(this);
    panel1.add(m_cShowTicks);
    m_cShowCounts = new Checkbox("Bin Counts");
    m_cShowCounts.addItemListener(this);
    panel1.add(m_cShowCounts);
    m_pSlider.add(panel1);
    m_pXMinMax = new PdVector_IP();
    m_pXMinMax.setTitle("Bounds of Samples");
    // Setting this panel as parent lets edits to the bounds reach the m_pXMinMax branch of update.
    m_pXMinMax.setParent(this);
    m_xMinMax = new PdVector(2);
    m_pXMinMax.setVector(m_xMinMax);
    m_pSlider.add(m_pXMinMax);
    m_pYMinMax = new PdVector_IP();
    m_pYMinMax.setTitle("Bounds of Counts");
    m_pYMinMax.setParent(this);
    m_yMinMax = new PdVector(2);
    m_pYMinMax.setVector(m_yMinMax);
    Panel panel2 = new Panel(new GridLayout(1, 4));
    Label l = new Label("Number of Bins");
    panel2.add(l);
    // The item index is passed straight to setClassType, so "Manual" must stay at NUMBINS_USER (0)
    // and "Sturges' rule" at NUMBINS_STURGES (1).
    m_cClassType = new Choice();
    m_cClassType.addItemListener(this);
    m_cClassType.add("Manual");
    m_cClassType.add("Sturges' rule");
    panel2.add(m_cClassType);
    l = new Label("Counting");
    panel2.add(l);
    m_cCountType = new Choice();
    m_cCountType.addItemListener(this);
    // Item order matches COUNT_ABSOLUTE (0) and COUNT_RELATIVE (1).
    m_cCountType.add("Absolute");
    m_cCountType.add("Relative");
    panel2.add(m_cCountType);
    m_pSlider.add(panel2);
    add(m_pSlider, BorderLayout.SOUTH);
  }

  /**
   * Set parent histogram and insert the info panel
   * of its number of bins.
   */
  public void setParent(PsUpdateIf parent) {
    super.setParent(parent);
    // The parent must be a PuHistogram, or this cast throws a ClassCastException.
    m_histogram = (PuHistogram) parent;
    String title = m_histogram.getName();
    String symbol = m_histogram.getSymbol();
    if (symbol != null)
      title = title + " (" + symbol + ")";
    setTitle(title);
    // Appends the histogram's bin-count panel as the grid's fourth row; validate re-lays out the
    // strip after it is added. Each further call to setParent appends another copy.
    PsPanel pa = m_histogram.m_numBins.getInfoPanel();
    m_pSlider.add(pa);
    m_pSlider.validate();
  }

  /**
   * Update panels according to update causer event.
   */
  public boolean update(Object event) {
    // Without a histogram, only a warning is logged and the event is reported as handled.
    if (m_histogram==null) {
      PsDebug.warning("missing double");
      return true;
    }
    // The histogram changed, so its flags, ranges and enabled state are copied into the controls
    // and the canvas is repainted.
    if (event == m_histogram) {
      boolean bActive = m_histogram.isEnabledSampleBnd();
      setState(m_cSampleBnd, bActive);
      setEnabled(m_pXMinMax, bActive);
      setState(m_cShowTitle,  m_histogram.isEnabledShowTitle());
      setState(m_cShowLabels, m_histogram.isEnabledShowAxisLabels());
      setState(m_cShowTicks,  m_histogram.isEnabledShowAxisTicks());
      setState(m_cShowCounts, m_histogram.isEnabledShowCounts());

      // Shows the user bounds when they are in use, otherwise the range that the last computation
      // used.
      if (m_histogram.m_bUseSampleBnd)
        m_xMinMax.copy(m_histogram.m_sampleBnd);
      else
        m_xMinMax.set(m_histogram.m_sampleMin, m_histogram.m_sampleMax);
      m_pXMinMax.update(m_xMinMax);
      // Shows the stored count bounds when that flag is set, otherwise the computed count range.
      if (m_histogram.m_bUseCountBnd)
        m_yMinMax.copy(m_histogram.m_countBnd);
      else
        m_yMinMax.set(m_histogram.m_countMin, m_histogram.m_countMax);
      m_pYMinMax.update(m_yMinMax);
      if (isEnabled() != m_histogram.m_enabled)
        setEnabled(m_histogram.m_enabled);
      m_pHistogram.repaint();

    } else if (event == m_pXMinMax) {
      // Stores the edited bounds and recomputes; they only affect the bins while "Use Bounds" is
      // checked.
      m_histogram.setSampleBnd(m_xMinMax.getEntry(0), m_xMinMax.getEntry(1));
      return m_histogram.update(m_histogram);

    } else if (event == m_pYMinMax) {
      // Writes the edited count range straight into the histogram's fields and then recomputes.
      m_histogram.m_countMin = m_yMinMax.getEntry(0);
      m_histogram.m_countMax = m_yMinMax.getEntry(1);
      return m_histogram.update(m_histogram);

    } else { // Default handler
      return super.update(event);
    }
    return true;
  }

  /**
   * ItemListener method responds to actions of choice.
   */
  public void itemStateChanged(ItemEvent e) {
    // Each branch applies one control's new value to the histogram; events from any other source
    // return before the shared recompute at the end.
    Object obj = e.getSource();
    if (obj == m_cClassType) {
      int choice = m_cClassType.getSelectedIndex();
      m_histogram.setClassType(choice);
    } else if (obj == m_cCountType) {
      int choice = m_cCountType.getSelectedIndex();
      m_histogram.setCountType(choice);
    } else if (obj == m_cSampleBnd) {
      boolean actual = m_cSampleBnd.getState();
      m_histogram.setEnabledSampleBnd(actual);
    } else if (obj == m_cShowTitle) {
      boolean actual = m_cShowTitle.getState();
      m_histogram.setEnabledShowTitle(actual);
    } else if (obj == m_cShowLabels) {
      boolean actual = m_cShowLabels.getState();
      m_histogram.setEnabledShowAxisLabels(actual);
    } else if (obj == m_cShowTicks) {
      boolean actual = m_cShowTicks.getState();
      m_histogram.setEnabledShowAxisTicks(actual);
    } else if (obj == m_cShowCounts) {
      boolean actual = m_cShowCounts.getState();
      m_histogram.setEnabledShowCounts(actual);
    } else return;
    m_histogram.update(m_histogram);
  }

  // --- definition of internal class PuHistogramCanvas -------------------

  /**
   * Main graphical window (canvas).
   */
  protected static class PuHistogramCanvas extends Canvas {
    /**
     * Fixed at 400 by 300 px in the constructor and reported as the preferred size.
     */
    protected final int PREF_WIDTH;
    protected final int PREF_HEIGHT;
    private final PuHistogram_IP owner;

    /**
     * Default constructor.
     */
    protected PuHistogramCanvas(PuHistogram_IP parent) {
      owner = parent;
      PREF_WIDTH = 400;
      PREF_HEIGHT = 300;

    }

    /**
     * Paints the histogram.
     */
    public void paint(Graphics g) {
      super.paint(g);
      Dimension dim = super.getSize();
      int nWidth = dim.width;
      int nHeight = dim.height;
      // clear area
      g.setColor(Color.white);
      g.fillRect(0, 0, nWidth, nHeight);
      g.setColor(Color.black);
      // draw border
      if (owner.m_histogram != null && owner.m_histogram.m_bShowBorder)
        g.drawRect(0, 0, nWidth-1, nHeight-1);

      // if no histogram defined
      if (owner.m_histogram == null) {
        return;
      }
      // definitions
      int margins[] = owner.m_histogram.m_margins; // bottom, right, top, left
      double bin[] = owner.m_histogram.m_binCount;
      double xmin = owner.m_histogram.m_sampleMin;
      double xmax = owner.m_histogram.m_sampleMax;
      double ymin = 0;
      double ymax = owner.m_histogram.m_countMax;
      int x = 0;
      // y is the bottom edge of the canvas, and vertical positions are measured upward from it.
      int y = nHeight;
      int bottom = margins[0];
      int rightedge = margins[1];
      int top = margins[2];
      int leftedge = margins[3];
      // margins
      g.setFont(PuHistogram.DEFAULT_FONT_LABELS);
      FontMetrics fm = g.getFontMetrics();

      // no samples defined
      if (owner.m_histogram.m_samples.getSize() == 0) {
        String msg = "missing samples";
        g.setFont(PuHistogram.DEFAULT_FONT_TITLE);
        int staboff = fm.stringWidth(msg) / 2;
        g.drawString(msg, nWidth/2 - staboff, nHeight/2);
        return;
      }
      // other attributes
      int nClasses = owner.m_histogram.getNumBins();
      if (nClasses==0) return;
      // Pixels per bin and pixels per count unit; for example, a 400 px width with 10 px left and
      // right margins and 5 bins gives 76 px per bin.
      double width = (double) (nWidth - leftedge - rightedge) / nClasses;
      double height = (double) (nHeight - top - bottom) / (ymax - ymin);
      // draw axes
      // draw x-axis
      g.drawLine(x + leftedge,
                 y - bottom,
                 x + nWidth - rightedge,
                 y - bottom);
      // draw y-axis
      g.drawLine(x + leftedge,
                 y - bottom,
                 x + leftedge,
                 y - nHeight + top);

      // define ticks
      if (owner.m_histogram.isEnabledShowAxisTicks()) {
        int nTicks = 5;
        double del = (ymax)/(nTicks-1);
        if (owner.m_histogram.getCountType()==PuHistogram.COUNT_ABSOLUTE) {
          // For absolute counts the tick step becomes a whole number, floor((ymax+3)/4), and ymax
          // is raised to four steps: a maximum count of 10 gives a step of 3, a scale top of 12
          // and ticks 0, 3, 6, 9, 12. height is then recomputed so the bars match the new scale.
          del = (int) Math.floor((ymax + (double) nTicks-2)/(nTicks-1));
          ymax = del*(nTicks-1);
          height = (double) (nHeight - top - bottom) / (ymax - ymin);
        }
        for (int i = 0; i < nTicks; i++) {
          // define and draw y-ticks
          int tick = (int) (i * (nHeight - bottom - top) / (nTicks-1.0));
          g.drawLine(x + leftedge - 2,
                     y - bottom - tick,
                     x + leftedge,
                     y - bottom - tick);
          // draw labels for ticks
          String label = PuString.toString(i * del, 2);
          g.drawString(label,
                       x + leftedge - fm.stringWidth(label) - 4,
                       y - bottom - tick + 3);
          // define and draw x-ticks
          tick = (int) (i * (nWidth - leftedge - rightedge) / (nTicks-1.0));
          g.drawLine(x + leftedge + tick,
                     y - bottom,
                     x + leftedge + tick,
                     y - bottom + 5);
          // draw labels for ticks
          label = PuString.toString(xmin + i*(xmax-xmin)/(nTicks-1), 2);
          g.drawString(label,
                       x + leftedge + tick - fm.stringWidth(label)/2,
                       y - bottom + 15);
        }
      }

      // draw bars
      int prev = x + leftedge;
      for (int i = 0; i < nClasses; i++) {
        // Each right edge is computed from (i+1)*width rather than by adding width repeatedly, so
        // rounding does not add up; prev carries the last edge so the bars touch.
        int nextx = x + (int) ((i + 1) * width + leftedge);
        // The bar top is the top margin plus the gap between ymax and this bin's count, scaled to
        // pixels.
        int nexty = top + (int) ((ymax - bin[i]) * height);
        int ysize = y - bottom - nexty;
        // Bars one pixel tall or less are not drawn, though their count label may still be.
        if (ysize>1) {
          g.setColor(owner.m_histogram.m_fillColor);
          g.fillRect(prev, nexty, nextx-prev, ysize);
          g.setColor(Color.black);
          g.drawRect(prev, nexty, nextx-prev, ysize);
        }
        // A bin's count is written just above its bar when counts are shown and the count is
        // positive or zero counts are enabled.
        if (owner.m_histogram.isEnabledShowCounts()
                             && (bin[i]>0
                                 || owner.m_histogram.m_bShowZeroCounts)) {
          String valString = PuString.toString(bin[i], 2);
          g.drawString(valString,
                       prev + (int) ((width - fm.stringWidth(valString))
                                  / 2.0), nexty-1);
        }
        prev = nextx;
      }
      // axis labels
      g.setFont(PuHistogram.DEFAULT_FONT_LABELS);
      fm = g.getFontMetrics();
      // x-label
      if (owner.m_histogram.isEnabledShowAxisLabels()) {
        String label = owner.m_histogram.m_xLabel;
        if (label==null) label = "missing x-label";
        int stringindent = fm.stringWidth(label) / 2;
        g.drawString(label,
                     x + leftedge + (nWidth - leftedge - rightedge) / 2
                       - stringindent,
                     y - 8);
      }
      // y-label
      if (owner.m_histogram.isEnabledShowAxisLabels()) {
        String label = owner.m_histogram.m_yLabel;
        if (label==null) label = "missing y-label";
        // The y-label is drawn vertically, one character per step of three quarters of the line
        // height, as a column centred on the midpoint between the plot's top and bottom.
        int stringheight = 3 * fm.getHeight() / 4;
        int stringlength = label.length() * stringheight / 2;
        int top2bottom = (y - bottom + top) / 2;
        char[] oneChar = new char[1];
        for (int i = 0; i < label.length(); ++i) {
          oneChar[0] = label.charAt(i);
          String letter = new String(oneChar);
          // Each character is centred horizontally 12 px from the left edge.
          g.drawString(letter, x+12 - fm.stringWidth(letter)/2,
                                          top2bottom - stringlength
                                          + i * stringheight);
        }
      }
      // title
      if (owner.m_histogram.isEnabledShowTitle()) {
        String label = owner.m_histogram.m_title;
        if (label==null) label = "missing title";
        g.setFont(PuHistogram.DEFAULT_FONT_TITLE);
        int stringindent = fm.stringWidth(label) / 2;
        // Centred over the plot area and placed 15 px above the top of the plot.
        g.drawString(label,
                     x + leftedge + (nWidth - leftedge - rightedge) / 2
                       - stringindent,
                     y - nHeight + top - 15);
      }
    }

    /**
     * Returns the preferred size of this class.
     * Note that the preferred size of the component might be
     * specified by a layout manager.
     */
    public Dimension getPreferredSize() {
      return new Dimension(PREF_WIDTH, PREF_HEIGHT);
    }
  }
}
