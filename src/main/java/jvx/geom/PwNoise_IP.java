/*
 * Builds the AWT control panel for the noise workshop: five checkboxes for its flags, a panel
 * holding its amplitude and frequency sliders, and a button that draws new random noise. setParent
 * binds the workshop and must come before any event, since every handler dereferences m_pwNoise.
 * Checkbox and button events write into the workshop, reapply the noise and call the workshop's
 * update, while update(event from the workshop) copies the workshop's flags back into the
 * checkboxes.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
* Info panel of the noise workshop.
*/
public class PwNoise_IP extends PjWorkshop_IP implements ItemListener {

	protected		PwNoise 			m_pwNoise;
	private			Checkbox			m_cNormal;
	private			Checkbox			m_cTangential;

	private			Checkbox			m_cKeepBoundary;
	private			Checkbox			m_cKeepSelected;
	private			Checkbox			m_cUpdateNormals;

	private			Button				m_scramble;
	private			Panel				m_sliderPanel;

/**
* Constructor, sets title;
*/
    public PwNoise_IP() {
		super();
        setTitle(PsConfig.getMessage(54128));
		// Guard so an overriding init in a subclass is not called from this constructor.
		if (this.getClass() == PwNoise_IP.class) init();
	}

/**
* Initialize interface.
* Virtual method, call for initializing.
*/
    public void init() {
		// select options layout.
        Panel paneInner = new Panel(new GridLayout(3,2));

		// Initial check states match the defaults set in the workshop's init; five boxes fill the
		// 3×2 grid, leaving one cell empty.
		m_cNormal = new Checkbox(PsConfig.getMessage(54129), true);
		m_cNormal.addItemListener(this);
		paneInner.add(m_cNormal);
		m_cTangential = new Checkbox(PsConfig.getMessage(54130), false);
		m_cTangential.addItemListener(this);
		paneInner.add(m_cTangential);
		
		m_cKeepBoundary = new Checkbox(PsConfig.getMessage(54131), false);
		m_cKeepBoundary.addItemListener(this);
		paneInner.add(m_cKeepBoundary);

		m_cKeepSelected = new Checkbox(PsConfig.getMessage(54132), false);		
        m_cKeepSelected.addItemListener(this);		
		paneInner.add(m_cKeepSelected);

		m_cUpdateNormals = new Checkbox(PsConfig.getMessage(54270), true);
		m_cUpdateNormals.addItemListener(this);
		paneInner.add(m_cUpdateNormals);

        add(paneInner);

		// select panel and button to be placed in layout.
		m_sliderPanel   = new Panel(new GridLayout(2,1));
        add(m_sliderPanel);
        Panel pane = new Panel();
			pane.setLayout(new FlowLayout(FlowLayout.CENTER));
            m_scramble = new Button(PsConfig.getMessage(54134));
            m_scramble.addActionListener(this);
            pane.add(m_scramble);
          add(pane);
	}

	public Dimension getDialogSize() {
		return new Dimension(400, 350);
	}

	public String getNotice() {
		return PsConfig.getMessage(58031);
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwNoise = (PwNoise)parent;
		// Clearing first keeps a repeated setParent from adding the sliders twice.
		m_sliderPanel.removeAll();
		m_sliderPanel.add(m_pwNoise.m_eps.getInfoPanel());
		m_sliderPanel.add(m_pwNoise.m_frequency.getInfoPanel());
		m_sliderPanel.validate();
	}
  
	public boolean update(Object event) {
		if (event == m_pwNoise) {
			boolean bNormal = m_pwNoise.m_bHasVertexNormals;
			// Enablement is changed only when it differs; without vertex normals the direction and
			// update-normals boxes are disabled, matching the workshop forcing both directions on.
			if (bNormal != m_cNormal.isEnabled()) {
				m_cNormal.setEnabled(bNormal);
				m_cTangential.setEnabled(bNormal);
				m_cUpdateNormals.setEnabled(bNormal);
			}
			PsPanel.setState(m_cNormal 			, m_pwNoise.isEnabledNoiseNormal());
			PsPanel.setState(m_cTangential		, m_pwNoise.isEnabledNoiseTangential());
			PsPanel.setState(m_cUpdateNormals	, m_pwNoise.isEnabledUpdateNormals());
			PsPanel.setState(m_cKeepBoundary	, m_pwNoise.isEnabledKeepBoundary());
			PsPanel.setState(m_cKeepSelected 	, m_pwNoise.isEnabledKeepSelected());
			return true;
		} else {
			return super.update(event);
		}
	}
  
	public void itemStateChanged(ItemEvent event) {
		Object source = event.getSource();
		if (source == m_cNormal) {
			m_pwNoise.setEnabledNoiseNormal(m_cNormal.getState());
		} else if (source == m_cTangential) {
			m_pwNoise.setEnabledNoiseTangential(m_cTangential.getState());
		} else if (source == m_cKeepBoundary) {
			m_pwNoise.setEnabledKeepBoundary(m_cKeepBoundary.getState());
		} else if (source == m_cKeepSelected) {
			m_pwNoise.setEnabledKeepSelected(m_cKeepSelected.getState());
		} else if (source == m_cUpdateNormals) {
			m_pwNoise.setEnabledUpdateNormals(m_cUpdateNormals.getState());
		} else {
			// Unknown sources return before noise is reapplied.
			return;
		}
		m_pwNoise.noise();
		// Passing the workshop itself skips the point-set, frequency and amplitude branches of
		// PwNoise.update and goes straight to its superclass update.
		m_pwNoise.update(m_pwNoise);		
	}

   /** Handle buttons. */  

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == m_scramble) {
			// New random vectors are drawn, then applied at the current amplitude and frequency
			// mask.
			m_pwNoise.newNoise();
			m_pwNoise.noise();
			m_pwNoise.update(m_pwNoise);
		} else {
		    super.actionPerformed(event);
		}
	}

}
