package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/** Interactive elements identification panel	*/

public class PwIdentifyElements_IP extends PjWorkshop_IP implements ItemListener {
	protected PwIdentify m_pjIdentify;

	// WidgetObjects
	protected Button m_bIdentify;
	protected PuDouble m_eps;
	protected Checkbox m_cPercent, m_cAbsolute;
	protected double m_diam;
	protected boolean m_bUsePercentValue;
	protected boolean m_bUseVertexStar;
	protected Checkbox m_cVertexStar, m_cEdge;
	
		
	/**
	* Constructor for PwIdentifyElements_IP.
	*/
	public PwIdentifyElements_IP() {
		super();
		setTitle(PsConfig.getMessage(54430));
		
		PsPanel cPanel = new PsPanel(new GridLayout(1,2));
		CheckboxGroup checkboxGroup1 = new CheckboxGroup();
		m_cPercent = new Checkbox(PsConfig.getMessage(54052), 
								  checkboxGroup1, true);
		m_bUsePercentValue = true;
		m_cPercent.addItemListener(this);
		cPanel.add(m_cPercent);

		m_cAbsolute= new Checkbox(PsConfig.getMessage(54053),
								checkboxGroup1, false);
		m_cAbsolute.addItemListener(this);
		cPanel.add(m_cAbsolute);
		add(cPanel);
		
		// Add epsilon PuDouble
		m_eps= new PuDouble(PsConfig.getMessage(54054), this);		
		add(((PsObject)m_eps).getInfoPanel());

		PsPanel cPanel2 = new PsPanel(new GridLayout(1,2));
		CheckboxGroup checkboxGroup2 = new CheckboxGroup();
		m_cVertexStar = new Checkbox(PsConfig.getMessage(54431), 
								  checkboxGroup2, true);
		m_bUseVertexStar = true;
		m_cVertexStar.addItemListener(this);
		cPanel2.add(m_cVertexStar);

		m_cEdge= new Checkbox(PsConfig.getMessage(54432),
								checkboxGroup2, false);
		m_cEdge.addItemListener(this);
		cPanel2.add(m_cEdge);
		add(cPanel2);

		// put ID button at end		
		Panel bPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bIdentify = new Button(PsConfig.getMessage(54055));
		m_bIdentify.addActionListener(this);
		bPanel.add(m_bIdentify);
		add(bPanel);

		if (this.getClass() == PwIdentifyElements_IP.class)
			init();
	}

	/**
	* A method that is called after the constructor, when some info can be
	* retrieved from the context.
	*/
	public void init() {
		super.init();
		m_diam= Math.PI;
		m_eps.setDefValue(1); // pi/100
		m_eps.setDefBounds(0, 10, 0.01, 0.1);                  
		m_eps.init();
	}


	/** Show a notice and help text.*/
	public String getNotice() {
		return PsConfig.getMessage(58085);
	}

	/**
	* Dialog size doesn't need to be too large.
	*/
	public Dimension getDialogSize() {
		return new Dimension(400, 350);
	}

	/**
	* Adds a further dialog button to those of the superclass.
	*/
	protected int getDialogButtons() {
		return super.getDialogButtons() | 8;
	}

	/**
	* This overwritten method is called by Geometry Workshop framework
	* in order to subscribe geometry, bounding box, frame and other parts
	* from parent Workshop object to register as listener to relevant objects.
	*/
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pjIdentify= (PwIdentify)parent;
		((PsObject)m_eps).update(m_eps);
	}

	/**
	* Method corresponds to PsUpdateIf interface.
	* Thus method provides update mechanism for radio buttons and dialogs.
	* @param event update event object.
	*/
	public boolean update(Object event) {
		if (event == m_eps) {
			updateMarks();
			return m_pjIdentify.update(m_pjIdentify);
		}
		return super.update(event);
	}

	private void updateMarks() {
		double eps;

		eps= m_eps.getValue();
		if (m_bUsePercentValue)
			eps *= m_diam/100;
		if (m_bUseVertexStar)
			m_pjIdentify.markFlatRegions(eps);
		else
			m_pjIdentify.markFlatEdges(eps);

	}

	public void itemStateChanged(ItemEvent e) {
		double eps, min, max, line, page;
		Object src= e.getSource();
		if (src==m_cPercent) {
			if (!m_bUsePercentValue) {
				eps= m_eps.getValue()*100/m_diam;
				min= m_eps.getMin()*100/m_diam;
				max= m_eps.getMax()*100/m_diam;
				line= m_eps.getLineIncr()*100/m_diam;
				page= m_eps.getPageIncr()*100/m_diam;
				m_eps.setBounds(min, max, line, page);
				m_eps.setValue(eps);
			}
			m_bUsePercentValue= true;
		}
		else if (src==m_cAbsolute) {
			if (m_bUsePercentValue) {
				eps= m_eps.getValue()*m_diam/100;
				min= m_eps.getMin()*m_diam/100;
				max= m_eps.getMax()*m_diam/100;
				line= m_eps.getLineIncr()*m_diam/100;
				page= m_eps.getPageIncr()*m_diam/100;
				m_eps.setBounds(min, max, line, page);
				m_eps.setValue(eps);
			}
			m_bUsePercentValue= false;
		}
		else if (src==m_cVertexStar) {
			m_bUseVertexStar= true;
			updateMarks();
			m_pjIdentify.update(m_pjIdentify);			
		}
		else if (src==m_cEdge) {
			m_bUseVertexStar= false;
			updateMarks();
			m_pjIdentify.update(m_pjIdentify);
		}
	}


	/**
	* Method corresponds to ActionListener interface.
	* This method reacts on clicks of the buttons.
	* @param event action event object.
	*/
	public void actionPerformed(ActionEvent event) {
		double eps;
		if (event.getSource() == m_bIdentify) {
			eps= m_eps.getValue();
			if (m_bUsePercentValue)
				eps *= m_diam/100;
			if (m_bUseVertexStar)
				m_pjIdentify.identifyFlatRegions(eps);
			else
				m_pjIdentify.identifyFlatEdges(eps);
			m_pjIdentify.update(m_pjIdentify);
		} else {	// other dialog buttons
			super.actionPerformed(event);
			if (event.getID() == 8) {
				updateMarks();
				m_pjIdentify.update(m_pjIdentify);
			}
		}
	}


	/**
	* Loads a class by name.
	*/
	static Class class$(String className) {
		try { return Class.forName(className); }
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
