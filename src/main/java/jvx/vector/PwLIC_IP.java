/*
 * Builds the AWT inspector panel for a PwLIC workshop and keeps it in step with the workshop's
 * state. setParent lays out three option checkboxes, the inspectors of the workshop's parameter
 * objects, three buttons and two labels. The buttons start or stop a full or preview computation
 * or recompute the texture size; the checkboxes write straight to the workshop's setters. When the
 * event is the workshop itself, update refreshes the labels, checkbox states and button look,
 * showing the progress percentage while the thread is alive and the last elapsed time otherwise.
 */
package jvx.vector;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
* Inspector for the PwLIC workshop.
*/

public class PwLIC_IP extends PjWorkshop_IP implements ItemListener {

	/** option to use only first order approx.	*/
	protected Checkbox m_cFast;

	/** option to ignore direction field of vector field on vertex (only for point norms)	*/
	protected Checkbox m_cIgnoreDir;

	/** option to send intermediate updates after each element	*/
	protected Checkbox m_cManyUpdates;

	/** lic workshop	*/
	protected PwLIC m_pwLic;

	/** panel to hold the parameter objects with their individual inspectors	*/
	protected PsPanel m_pLIC;

	/** labels for all objects      */
	protected Label m_lTime;
	protected Label m_lTextureSize;

	/** buttons to start and stop numeric */
	protected Button m_bMakeLIC, m_bComputePreview;
 	protected Button m_bComputeTexSize;

    /** Constructor with default title name. */
    public PwLIC_IP()
    {
    	super();
		setTitle(PsConfig.getMessage(54109));


		m_pLIC = new PsPanel();
		m_lTime = new Label("");
		m_lTextureSize = new Label("");
 
		m_cFast = new Checkbox(PsConfig.getMessage(54115), false);
		m_cFast.addItemListener(this);	

		m_bMakeLIC = new Button(PsConfig.getMessage(54034));
		m_bMakeLIC.addActionListener(this);	
 
		m_bComputeTexSize = new Button(PsConfig.getMessage(54116)+":");
		m_bComputeTexSize.addActionListener(this);

		m_cIgnoreDir = new Checkbox(PsConfig.getMessage(54303), false);
		m_cIgnoreDir.addItemListener(this);	

		m_cManyUpdates = new Checkbox(PsConfig.getMessage(54305), false);
		m_cManyUpdates.addItemListener(this);	

		m_bComputePreview = new Button(PsConfig.getMessage(54306));
		m_bComputePreview.addActionListener(this);

		add(m_pLIC);

    	// init runs only for this exact class, so subclasses call it themselves after
    	// construction.
    	if (this.getClass() == PwLIC_IP.class) init();		
	}

	public void init() 
	{
		super.init();
 	}

	public String getNotice()
	{
	 return PsConfig.getMessage(54117); 	
	}

	public void setParent(PsUpdateIf thePw)
	{
		super.setParent(thePw);
		// The parent must be a PwLIC, or this cast fails.
		m_pwLic = (PwLIC)thePw;

		// Compose Dialog panel
		m_pLIC.removeAll();

		Component c;
		Container pLeft, pRight;
		

			pLeft = new Panel(new GridLayout(2, 2));
			pLeft.add(m_cIgnoreDir);
			pLeft.add(m_cFast);
			pLeft.add(m_cManyUpdates);

            m_pLIC.add(pLeft);

			// VectorField index
			if (m_pwLic.m_vfIndex != null) {
 		 		// Each non-null parameter contributes its own inspector, added in the order below.
 		 		c = ((PsObject)m_pwLic.m_vfIndex).assureInspector("Info", "_IP");
				m_pLIC.add(c);
			}			

			// stepWidth
			if (m_pwLic.m_stepSize != null) {
 		 		c = ((PsObject)m_pwLic.m_stepSize).assureInspector("Info", "_IP");
				m_pLIC.add(c);
			}			

			// convolutionWidth
			if (m_pwLic.m_conv != null) {
 		 		c = ((PsObject)m_pwLic.m_conv).assureInspector("Info", "_IP");
				m_pLIC.add(c);
			}			

			// minimal convolutionWidth
			if (m_pwLic.m_minConv != null) {
 		 		c = ((PsObject)m_pwLic.m_minConv).assureInspector("Info", "_IP");
				m_pLIC.add(c);
			}			

			// coarseness
			if (m_pwLic.m_coarseness != null) {
 		 		c = ((PsObject)m_pwLic.m_coarseness).assureInspector("Info", "_IP");
				m_pLIC.add(c);
			}			

			// contrast
			if (m_pwLic.m_contrast != null) {
 		 		c = ((PsObject)m_pwLic.m_contrast).assureInspector("Info", "_IP");
				m_pLIC.add(c);
			}			

			// LIC size
			if (m_pwLic.m_licSize != null) {
 		 		c = ((PsObject)m_pwLic.m_licSize).assureInspector("Info", "_IP");
				m_pLIC.add(c);
			}			

				// Two rows of three cells hold the three buttons and the two labels.
				pRight = new Panel(new GridLayout(2, 3));
				pRight.add(m_bComputeTexSize);
				pRight.add(m_bMakeLIC);				
				pRight.add(m_bComputePreview);				
 				pRight.add(m_lTextureSize);
				pRight.add(m_lTime);

			m_pLIC.add(pRight);
	}


	 
	public boolean update(Object event)
	{
		if (m_pwLic == null) {
			PsDebug.warning("missing lic");
			return true;
		}


		// Only the workshop's own events refresh this panel; every event is still passed to the
		// superclass.
		if (event == m_pwLic) {
			
			Dimension dim = m_pwLic.getTextureSize();

			// A 0 x 0 size, left by setLICSize until a recompute, is shown as placeholders.
			if (dim.width != 0 && dim.height != 0) 
				m_lTextureSize.setText(PsConfig.getMessage(54307)+(": ")+dim.width+" x "+dim.height);
			else
				m_lTextureSize.setText(PsConfig.getMessage(54307)+(": -- x --"));

			m_lTextureSize.invalidate();
			m_pLIC.validate();

			m_cFast.setState(m_pwLic.getFast());	
			m_cIgnoreDir.setState(m_pwLic.getIgnoreDirection());	
			m_cManyUpdates.setState(m_pwLic.getSendManyUpdates());	

			// ignoring the direction is only possible for vector fields based on vertices (basedOn 0)
			if (m_pwLic.getGeometry()!=null && m_pwLic.getVectorFieldIndex() >=0 && ((PgElementSet)m_pwLic.getGeometry()).getVectorField(m_pwLic.getVectorFieldIndex()).getBasedOn() == 0) {
				m_cIgnoreDir.setEnabled(true);
			} else {
				m_cIgnoreDir.setEnabled(false);
			} 
			

			// check whether numeric running 
			if (!m_pwLic.isComputingLIC()) {
				m_bMakeLIC.setLabel(PsConfig.getMessage(54034));
				m_bMakeLIC.setBackground(null);
				setTime(m_pwLic.getLicTime());
				m_bComputeTexSize.setEnabled(true);
			} else {

				m_bComputeTexSize.setEnabled(false);
				m_bMakeLIC.setLabel(PsConfig.getMessage(54018));
				m_bMakeLIC.setBackground(Color.red);

				int percent = m_pwLic.getWorkPercent();
				setTime(percent+"%");				

			}	
		}

		return super.update(event);
	}
    
	public void actionPerformed(ActionEvent event) 	
	{
		if (m_pwLic == null)
			return;	

		Object obj = event.getSource();

		// The same button stops a running computation or starts a full one.
		if (obj == m_bMakeLIC) {
			if (m_pwLic.isComputingLIC()) {
				m_pwLic.stopLIC();	
			} else {
				m_pwLic.startLIC(false);	
			}
			
		} else if (obj == m_bComputePreview) {
			// The preview button also stops any running computation, including a full one.
			if (m_pwLic.isComputingLIC()) {
				m_pwLic.stopLIC();	
			} else {
				m_pwLic.startLIC(true);	
			}
		} else 	if (obj == m_bComputeTexSize) {
			 
			Color bg = m_bComputeTexSize.getBackground();
			// The button stays red while the size is computed on this thread, then gets back its
			// earlier colour.
			m_bComputeTexSize.setBackground(Color.red);		
			m_pwLic.computeTextureSize();
			m_bComputeTexSize.setBackground(bg);		

		} else {
	        super.actionPerformed(event);
		}
	}    

	public void itemStateChanged(ItemEvent event) 	
	{
		if (m_pwLic == null)
			return;	

		Object obj = event.getSource();

		if (obj == m_cFast) {
			// The fast option reads the event's state change, while the other two read the
			// checkbox state.
			m_pwLic.setFast((event.getStateChange() == ItemEvent.SELECTED)); 
		} else if (obj == m_cIgnoreDir) {
			m_pwLic.setIgnoreDirection(m_cIgnoreDir.getState()); 

		} else if (obj == m_cManyUpdates) {
			m_pwLic.setSendManyUpdates(m_cManyUpdates.getState()); 
		}
	}    


	public void setTime(long time)
	{
		// A negative time, as before any run has finished, is shown as a placeholder.
		if (time < 0)
			m_lTime.setText(PsConfig.getMessage(54118)+(": --"));
		else 
			m_lTime.setText(PsConfig.getMessage(54118)+(": ")+time+" "+PsConfig.getMessage(54119));
	}


	public void setTime(String time)
	{
	 	m_lTime.setText(PsConfig.getMessage(54118)+(": ")+time);
	} 

    /** Get dialog size of this inspector. */
    public Dimension getDialogSize()
    {	
		return new Dimension(400, 580);
    }		
}
