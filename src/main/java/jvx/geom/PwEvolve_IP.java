package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Interface panel for evolution of point sets. 
 * Allows to start or stop an animation.
 * 
 * 
 * @see		jvx.geom.PwEvolve
 */
public class PwEvolve_IP extends PjWorkshop_IP
								implements ItemListener {
	
	/**
	 * Associated Evolution workshop
	 */
	protected PwEvolve					m_pjEvolve;

	/* Button to start/stop animation */
	protected Button					m_bAnimate;
	/* Button to reset points */
	protected Button					m_bReset;	
	/* Check boxes to set evolution style */
	protected Checkbox					m_cNormal;
	protected Checkbox					m_cVector;
	protected Checkbox					m_cMean, m_cGauss;
	/* Checkbox to flip direction */
	protected Checkbox					m_cFlip;
	/* Checkbox to enable update of normals */
	protected Checkbox					m_cUpdateNormals;
	/**
	 * panel to display the inspector of the offset factor
	 */
	protected PsPanel					m_pFactor;

	/**
	 * Constructor with initialisation.
	 */	
	public PwEvolve_IP() {
		super();
		
		this.setTitle(PsConfig.getMessage(51056));
		
		// Evolution Style
		PsPanel p = new PsPanel();
		p.addTitle(PsConfig.getMessage(54010));
		Panel bp = new PsPanel(new GridLayout(2, 3));
		CheckboxGroup cbg = new CheckboxGroup();
		m_cNormal = new Checkbox(PsConfig.getMessage(54011),cbg,true);
		m_cNormal.setEnabled(false);
		m_cNormal.addItemListener(this);
		bp.add(m_cNormal);
		m_cVector = new Checkbox(PsConfig.getMessage(54012),cbg,false);
		m_cVector.setEnabled(false);
		m_cVector.addItemListener(this);
		bp.add(m_cVector);
		m_cMean = new Checkbox(PsConfig.getMessage(54013),cbg,false);
		m_cMean.setEnabled(false);
		m_cMean.addItemListener(this);
		bp.add(m_cMean);
		m_cGauss = new Checkbox(PsConfig.getMessage(54014),cbg,false);
		m_cGauss.setEnabled(false);
		m_cGauss.addItemListener(this);		
		bp.add(m_cGauss);
		p.add(bp);
		this.add(p);

		this.addLine(1);
		
		// gui for flipping direction.
		PsPanel pPanel = new PsPanel(new GridLayout(1, 2));
		pPanel.setInsetSize(5);
		m_cFlip = new Checkbox(PsConfig.getMessage(54298));
		m_cFlip.setEnabled(true);
		m_cFlip.addItemListener(this);
		pPanel.add(m_cFlip);
		
		m_cUpdateNormals = new Checkbox(PsConfig.getMessage(54299));
		m_cUpdateNormals.setEnabled(true);
		m_cUpdateNormals.addItemListener(this);
		pPanel.add(m_cUpdateNormals);
		this.add(pPanel);
		
		// Offset factor
		m_pFactor = new PsPanel();

		this.add(m_pFactor);
		
		// Add Buttons for Reset and Animation start/stop
		Panel bPanel = new Panel(new FlowLayout(FlowLayout.CENTER));

		m_bReset = new Button(PsConfig.getMessage(54015));
		m_bReset.addActionListener(this);
		bPanel.add(m_bReset);

		m_bAnimate = new Button(PsConfig.getMessage(54016));
		m_bAnimate.addActionListener(this);
		bPanel.add(m_bAnimate);

		this.add(bPanel);	
		// initialize only on instantiation of this class not a derived class.
		if(getClass() == PwEvolve_IP.class) 
			init();
	}
	
	
	public void init() {
		super.init();
	}
	
	/** Get Notice */
	public String getNotice() {
		return PsConfig.getMessage(54017);
	}


	/** Set associated PwEvolve */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pjEvolve =(PwEvolve)parent;

		// create Gui for offset factor
		m_pFactor.removeAll();
		m_pFactor.add(((PsObject)m_pjEvolve.m_offsetFactor).newInspector("_IP"));
		// Update it
		validate();
	}
	
	public boolean update(Object event)
	{
		// check if update event comes from null.
		if(event == null) 	return false;
		
		// check if data was set.
		if(m_pjEvolve == event) {
			int types = m_pjEvolve.m_types;
			// enable specific possibilities for evolution types
			if (this.m_cNormal.isEnabled() != ((types & 2)!= 0))
				m_cNormal.setEnabled(!m_cNormal.isEnabled());
			if (m_cVector.isEnabled() != ((types & 4)!= 0))
				m_cVector.setEnabled(!m_cVector.isEnabled());
			if (m_cMean.isEnabled() != ((types & 8)!= 0))
				m_cMean.setEnabled(!m_cMean.isEnabled());
			if (m_cGauss.isEnabled() != ((types & 16)!= 0))
				m_cGauss.setEnabled(!m_cGauss.isEnabled());
			
			// set checkbox for flipping direction
			PsPanel.setState(m_cFlip, m_pjEvolve.isEnabledFlip());
			// set checkbox for updating normals
			PsPanel.setState(m_cUpdateNormals, m_pjEvolve.isEnabledUpdateNormals());
			
			// select appropriate direction if available
			Checkbox newSelect = m_cNormal;
			switch (m_pjEvolve.getDirection()) {
				case 2:
					newSelect = m_cNormal;
					break;
				case 4:
					newSelect = m_cVector;
					break;
				case 8:
					newSelect = m_cMean;
					break;
				case 16:
					newSelect = m_cGauss;
					break;
				default:
					break; // nothing gets done...
			
			}
			if(newSelect.getState() == false) {
				newSelect.setState(true);
			}
			
		    return true;
		}
		return super.update(event);
	}


	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		if(s == m_bReset) {
			m_pjEvolve.stop();			// Stop animation, if running
			m_bAnimate.setLabel(PsConfig.getMessage(54016));
			m_pjEvolve.reset();
			// This does already the correct update
			m_pjEvolve.update(m_pjEvolve);
			
		} else if(s == m_bAnimate) {
			if(m_bAnimate.getLabel().equals(PsConfig.getMessage(54018))) {
				m_bAnimate.setLabel(PsConfig.getMessage(54016));
				m_pjEvolve.stop();
			} else {
				m_bAnimate.setLabel(PsConfig.getMessage(54018));
				m_pjEvolve.start();
			}
		} else super.actionPerformed(e);
	}


	public void itemStateChanged(ItemEvent a) {
		// select appropriate direction
		Object s = a.getSource();
		if(s == m_cNormal) {
			m_pjEvolve.setDirection(2);
		} else if (s == m_cVector) {
			m_pjEvolve.setDirection(4);
		} else if (s == m_cMean) {
			m_pjEvolve.setDirection(8);
		} else if (s == m_cGauss) {
			m_pjEvolve.setDirection(16);
		} else if (s == m_cFlip) {
			m_pjEvolve.setEnabledFlip(m_cFlip.getState());
		} else if (s == m_cUpdateNormals) {
			m_pjEvolve.setEnabledUpdateNormals(m_cUpdateNormals.getState());
		}
		
	}
}
