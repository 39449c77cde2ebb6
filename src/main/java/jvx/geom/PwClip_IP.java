package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dimension;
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
import jv.project.PgGeometry;

import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_IP;

/**
 * Instance panel for workshop Clip.
 */
public class PwClip_IP extends PjWorkshop_IP implements ItemListener {

	protected PwClip m_pjClip;
	protected PsPanel m_pFun;
	protected Checkbox m_cPositive;
	protected Button m_bSave;

	/** Constructor
 	 */
	public PwClip_IP() {
		setTitle(PsConfig.getMessage(54060));
		if (this.getClass() == (pwClipIpClass == null
				? (pwClipIpClass = classForName("jvx.geom.PwClip_IP")) : pwClipIpClass)) init();
	}
	
	/** 
 	  * Make default Dialog Buttons.
 	 */
	protected int getDialogButtons() {
		return super.getDialogButtons() | 8;
	}

  	/**
	 * Determine preffered size of dialog.
	 */
	public Dimension getDialogSize() {
		return new Dimension(350,280);
	}

 	/** 
 	  * Get descriptive text.
	 */
	public String getNotice() {
		String notice = PsConfig.getMessage((true), 58000, 
			"Clip a surface at a level function." );
		return notice;
	}

	/** 
 	  * Init panel. Build up workshop components and organise panel components.
	 */
	public void init() {
		super.init();
		// Build separate Panel for function and level property.
		m_pFun = new PsPanel(new GridLayout(2,1));
		add(m_pFun);

		// Positive.
		Panel positivePanel = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_cPositive = new Checkbox(PsConfig.getMessage(54062), false);
		m_cPositive.addItemListener(this);
		positivePanel.add(m_cPositive);
		add(positivePanel);
		
		// Buttons.
		Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bSave = new Button(PsConfig.getMessage(54066));
		m_bSave.addActionListener(this);
		buttonPanel.add(m_bSave);
		add(buttonPanel);
	}


	/**
	 * Set parent object, which is the clip workshop.
	 * Parent is used to get events.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pjClip = (PwClip)parent;
		m_pjClip.m_function.addUpdateListener(this);

		// Change Inspector.
		PsPanel pPro = m_pjClip.m_function.getInfoPanel();
		pPro.removeTitle();
		m_pFun.add(pPro);
		m_pFun.add(m_pjClip.m_level.newInspector("_IP"));
	}

 	/**
 	  * Update Panel components on external change..
 	  */
	public boolean update(Object event) {
		if(event == m_pjClip) {
			m_pjClip.m_function.getInfoPanel().update(m_pjClip.m_function);
			PsPanel.setState(m_cPositive, m_pjClip.isEnabledPositive());
			return true;
		}
		return super.update(event);
	}

	/**
	 * Reclip the geometry when the positive checkbox changes.
	 */
	public void itemStateChanged(ItemEvent event) {
		if (event.getSource() == m_cPositive) {
			m_pjClip.setEnabledPositive(m_cPositive.getState());
			m_pjClip.clipAtFunction();
			PgGeometry geom = m_pjClip.getGeometry();
			geom.update(geom);
		}
	}
	
	/** 
 	 * Actions for buttons.
 	 */
 	public void actionPerformed(ActionEvent event) {
 		if (event.getSource() == m_bSave) {
 			PgGeometry geom = m_pjClip.getGeometry();
 			m_pjClip.getSavedGeometry().copy(geom);
 			m_pjClip.update(m_pjClip);
 		} else {
 			super.actionPerformed(event);
 		}
 	}

    /**
     * Class to be instantiated.
     */
    static Class pwClipIpClass; 

    /**
     * Default class creation.
     * @param class_name  name of the class that shall be created.
     */
	static Class classForName(String class_name) {
		try {
			return Class.forName(class_name);
		} catch (ClassNotFoundException e) {
			throw new  NoClassDefFoundError(e.getMessage());
		}
	}
}
