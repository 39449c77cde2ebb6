/*
 * Builds the AWT inspector panel for the geodesic workshop: radio groups choose the shortest or
 * straightest method and whether the first or last element is picked, a choice lists shortest
 * modes, and a label shows the path length. setParent binds the workshop and refills a sub-panel
 * with inspectors for whichever of its start, end, maximum-length and angle objects exist. Item
 * events write user choices back to the workshop, and method or mode changes also recompute the
 * path. When update receives the workshop itself, updateFromParent copies the workshop's state
 * back into the controls; both paths do nothing until setParent has run.
 */
package jvx.geom;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.util.Locale;

import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * PwGeodesic_IP represents the parameters of the 
 * geodesic workshop PwGeodesic.
 **/
public class PwGeodesic_IP extends PjWorkshop_IP implements ItemListener {
	
	/**
	 * Null until setParent runs, which is why itemStateChanged and updateFromParent return early
	 * on null.
	 */
	protected PwGeodesic	m_pwGeodesic;
	protected PsPanel		m_pConn;
	/**
	 * Emptied and refilled on every setParent call, so rebinding replaces the inspectors instead
	 * of stacking them.
	 */
	protected PsPanel		m_pParent;

	// pick first or last
	protected Checkbox		m_cFirst, m_cLast;
	protected CheckboxGroup	m_gGroup;
    // add shortest / straightest choice
    protected Checkbox      m_cShortest, m_cStraightest;
    protected CheckboxGroup m_gGroup2;
    protected Label         m_lShortestMode;
    protected Choice        m_shortestMode;

	protected Label			m_lLen;

	public PwGeodesic_IP() {
		this.setTitle(PsConfig.getMessage(51020));

		m_pConn = new PsPanel();
		this.add(m_pConn);

        // Add shortest / straightest choice
        m_gGroup2 = new CheckboxGroup();
        // The panel starts with shortest selected; itemStateChanged maps this box to method 0 and
        // straightest to method 1.
        m_cShortest = new Checkbox(PsConfig.getMessage(54071), m_gGroup2, true);
        m_cShortest.addItemListener(this);
        m_cStraightest = new Checkbox(PsConfig.getMessage(54072), m_gGroup2, false);
        m_cStraightest.addItemListener(this);

        Panel dPan = new Panel();
		dPan.setLayout(new GridLayout(2,2));
		dPan.add(new Label(PsConfig.getMessage(54073)));
		dPan.add(m_cShortest);
		dPan.add(new Label());
		dPan.add(m_cStraightest);
		
		m_pConn.add(dPan);

        // add shortest mode combo box
        Panel dPan0 = new Panel(new GridLayout(1,2));

        m_shortestMode = new Choice();
        m_shortestMode.add(PsConfig.getMessage(54414));
        m_shortestMode.add(PsConfig.getMessage(54415));
        m_shortestMode.add(PsConfig.getMessage(54416));
        m_shortestMode.add(PsConfig.getMessage(54417));
        // The selected index goes straight to setShortestMode, so the entry order must match the
        // workshop's mode numbering, with this fifth entry being index 4.
        m_shortestMode.add("Dijkstra Homotopic");
        // Starts disabled; updateFromParent enables the label and the choice only while the method
        // is 0.
        m_shortestMode.setEnabled(false);
        m_shortestMode.addItemListener(this);
        m_lShortestMode = new Label(PsConfig.getMessage(54418));
        m_lShortestMode.setEnabled(false);
        dPan0.add(m_lShortestMode);
        dPan0.add(m_shortestMode);

        m_pConn.add(dPan0);

        // add select first or last item.
		m_pConn.addLine(1);
		m_gGroup = new CheckboxGroup();
		m_cFirst = new Checkbox(PsConfig.getMessage(54074), m_gGroup, true);
		m_cFirst.addItemListener(this);
		m_cLast = new Checkbox(PsConfig.getMessage(54075), m_gGroup, false);
		m_cLast.addItemListener(this);
		
		Panel pPan = new Panel();
		pPan.setLayout(new GridLayout(1,2));
		pPan.add(m_cFirst);
		pPan.add(m_cLast);
		
		m_pConn.add(pPan);
		
		m_pParent = new PsPanel();
		m_pConn.add(m_pParent);
		
		m_lLen = new Label();

	    // Running init only for the exact class keeps it from running before a subclass
	    // constructor has built its own controls.
	    if(this.getClass() == PwGeodesic_IP.class) {
			init();  // if we are at the bottom of inheritance hierarchy
	    }
	}

	public String getNotice() {
		return PsConfig.getMessage(54076);
	}

	public Dimension getDialogSize() {
		return new Dimension(400, 400);
	}
	
	public void setParent(PsUpdateIf pui) {
		super.setParent(pui);
		// The cast throws ClassCastException if the parent is not a PwGeodesic.
		m_pwGeodesic = (PwGeodesic)pui;

		// put inspectors for start and end elements
		m_pParent.removeAll();
		
		if(m_pwGeodesic.m_startElem != null) {
			m_pParent.add(((PsObject)m_pwGeodesic.m_startElem).assureInspector("Info", "_IP"));
		}
		if(m_pwGeodesic.m_endElem != null) {
			m_pParent.add(((PsObject)m_pwGeodesic.m_endElem).assureInspector("Info", "_IP"));
		}
		if(m_pwGeodesic.m_maxLen != null) {
			m_pParent.add(((PsObject)m_pwGeodesic.m_maxLen).assureInspector("Info", "_IP"));
		}
        if(m_pwGeodesic.m_angle != null) {
            m_pParent.add(((PsObject)m_pwGeodesic.m_angle).assureInspector("Info", "_IP"));
        }
		// The length label is added after the inspectors, so it always sits last.
		m_pParent.add(m_lLen);
		m_pParent.validate();
	}


	/** 
	 * Notification of changes in data, updates the panel if the workshop changed.
	 * @param event PsUpdateIf object notifying update.
	 */
	public boolean update(Object event) {
		// Null and unrelated events go to the superclass; only the bound workshop triggers a
		// refresh of these controls.
		if(event == null) {
			return super.update(event);
		} else if(event == m_pwGeodesic) {
		    updateFromParent();
		    return true;
		}
		return super.update(event);
	}
	
	/**
	 * Update interface according to workshop parameters.
	 */
	private void updateFromParent() {
		if(m_pwGeodesic == null) {
		  return;
		}
        // picking last and the shortest mode are only available for the shortest method.
		if(m_pwGeodesic.getMethod() == 0) {
            m_cLast.setEnabled(true);
            m_shortestMode.setEnabled(true);
            m_lShortestMode.setEnabled(true);
		} else {
            m_cLast.setEnabled(false);
            m_shortestMode.setEnabled(false);
            m_lShortestMode.setEnabled(false);
		}
		// Update element picking.
		if(m_pwGeodesic.getPickFirst()) {
			m_cFirst.setState(true);
		} else {
			m_cLast.setState(true);
		}
		
		// A length of -1 marks that no path exists and is shown as a dash.
		if(m_pwGeodesic.getActualLength() == -1) {
			m_lLen.setText(PsConfig.getMessage(54077) + ": -"); // no path.
		} else {
			// Formats in the configured language with 2 to 5 fraction digits, so in English 2.5
			// shows as 2.50 and 3.14159265 as 3.14159.
			NumberFormat nfTmp = NumberFormat.getNumberInstance(new Locale(PsConfig.getLanguage(), ""));
			nfTmp.setMinimumFractionDigits(2);
			nfTmp.setMaximumFractionDigits(5);
			m_lLen.setText(PsConfig.getMessage(54077) + ": " +
					nfTmp.format(m_pwGeodesic.getActualLength()));
		}
        // update the shortest mode selector
        if (m_pwGeodesic.getShortestMode() != m_shortestMode.getSelectedIndex())
          m_shortestMode.select(m_pwGeodesic.getShortestMode());
	}
	
    public void itemStateChanged(ItemEvent ev) {
		if(m_pwGeodesic == null) {
			return;
        }
		Object source=ev.getSource();
		// Each branch also checks getState, so an event from a box that was just cleared does
		// nothing; only the box now selected acts.
		if (source==m_cFirst && m_cFirst.getState()) {
			// Changing the pick only records the choice and does not recompute the path.
			m_pwGeodesic.setPickFirst();		
		} else if (source==m_cLast && m_cLast.getState()) {
			m_pwGeodesic.setPickLast();
		} else if (source==m_cShortest && m_cShortest.getState()) {
            m_pwGeodesic.setMethod(0);
            // Recomputes the path for the new method, then passes the workshop to its own update,
            // the same event this panel's update answers by refreshing its controls.
            m_pwGeodesic.computeWay();
            m_pwGeodesic.update(m_pwGeodesic);
        } else if (source==m_cStraightest && m_cStraightest.getState()) {
            m_pwGeodesic.setMethod(1);
            m_pwGeodesic.computeWay();
            m_pwGeodesic.update(m_pwGeodesic);
        } else if (source==m_shortestMode) {
            m_pwGeodesic.setShortestMode(m_shortestMode.getSelectedIndex());
            m_pwGeodesic.computeWay();
            m_pwGeodesic.update(m_pwGeodesic);
        }
  	}
}
