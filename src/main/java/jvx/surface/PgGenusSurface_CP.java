package jvx.surface;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMultiLineLabel;
import jv.objectGui.PsSlotLayout;

/** 
*<p>GenusSurface_CP is a customizer Panel for PgGenusSurface.
* Properties of the surface can be changed here via the GUI.
*/
public class PgGenusSurface_CP extends PsPanel implements ItemListener {
	protected PgGenusSurface	m_geom;

	protected PsPanel			m_pSlider;
	protected Checkbox			m_cRow, m_cCircle;
	protected Checkbox			m_cFitSurface;

	// Constructor.
	public PgGenusSurface_CP() {
		// Set up this panel.
		setInsetSize(4);
		setBorderType(1);
		addTitle(PsConfig.getMessage(58083));
		
		PsPanel pPnt = new PsPanel();
		pPnt.setInsetSize(5);
		String s = PsConfig.getMessage(54402);
		pPnt.add(new PsMultiLineLabel(s));
		add(pPnt);
		
		addSubTitle(PsConfig.getMessage(54403));
		// Add the option buttons.
		Container p = new Panel(new PsSlotLayout(2));
		CheckboxGroup grCurve = new CheckboxGroup();
		m_cRow    = new Checkbox(PsConfig.getMessage(54343), grCurve, true);
		m_cCircle = new Checkbox(PsConfig.getMessage(54344), grCurve, false);
		m_cRow.addItemListener(this);
		m_cCircle.addItemListener(this);
		p.add("1", m_cRow);
		p.add("1", m_cCircle);
		PsPanel pAnchorCurve = new PsPanel();
		pAnchorCurve.setInsetSize(5);
		pAnchorCurve.add(p);
		add(pAnchorCurve);
		// Initialize the panel.
		if(getClass() == ownClass)
			init();
	}
	// This method initializes the panel (called from the constructor).
	public void init() {
		super.init();
	}
	// Class of this panel; init() is only called from the constructor for this exact class.
	static Class ownClass = jvx.surface.PgGenusSurface_CP.class;
	public boolean update(Object event) {
		if(event == m_geom) { 
			if(m_geom.m_type==PgGenusSurface.TYPE_HOLES_IN_A_ROW && !m_cRow.getState())
				m_cRow.setState(true);
			else if(m_geom.m_type==PgGenusSurface.TYPE_HOLES_ON_A_CIRCLE && !m_cCircle.getState())
				m_cCircle.setState(true);
			setState(m_cFitSurface, m_geom.m_bfitSurface);
		} 
		return super.update(event);
	}
	/**
	 * Set the parent object for this panel to be this geometry module 
	 */
	public void setParent(PsUpdateIf module) {
		super.setParent(module);
		m_geom = (PgGenusSurface)module;

		addSubTitle(PsConfig.getMessage(54404));
		Container c = new Panel(new GridLayout(1, 1));

		c.add(m_geom.m_genus.newInspector("_IP"));
		add(c);

		addSubTitle(PsConfig.getMessage(54405));
		m_pSlider = new PsPanel();
		if(m_geom.m_type==PgGenusSurface.TYPE_HOLES_IN_A_ROW) {
			m_cRow.setState(true);
			m_pSlider.removeAll();
			m_pSlider.add(m_geom.m_xSize.newInspector("_IP"));
			m_pSlider.add(m_geom.m_ySize.newInspector("_IP"));
			m_pSlider.add(m_geom.m_zSize.newInspector("_IP"));
			m_pSlider.add(m_geom.m_holeBySize.newInspector("_IP"));
			m_pSlider.add(m_geom.m_ySizeOfHole.newInspector("_IP"));
			
		} else if(m_geom.m_type==PgGenusSurface.TYPE_HOLES_ON_A_CIRCLE) {
			m_cCircle.setState(true);
			m_pSlider.removeAll();
			m_pSlider.add(m_geom.m_zSize.newInspector("_IP"));
			m_pSlider.add(m_geom.m_radius.newInspector("_IP"));
			m_pSlider.add(m_geom.m_radius1.newInspector("_IP"));
			m_pSlider.add(m_geom.m_radius2.newInspector("_IP"));
		}
		add(m_pSlider);
		
		PsPanel pOptions = new PsPanel();
		pOptions.setInsetSize(5);
		// Add the fit surface option.
		m_cFitSurface = new Checkbox(PsConfig.getMessage(54406));
		m_cFitSurface.addItemListener(this);
		setState(m_cFitSurface, m_geom.m_bfitSurface);
		pOptions.add(m_cFitSurface);
		add(pOptions);
	}
	/**
	* Invoked when an item has been selected or deselected by the user.
	* The code written for this method performs the operations
	* that need to occur when an item is selected (or deselected).
	*/
	public void itemStateChanged(ItemEvent event) {
		Object src = event.getSource();
		if (src == m_cRow) {
			m_geom.m_genus.setBounds(1, m_geom.m_genus.getMax());
			m_geom.m_genus.updatePanels(m_geom.m_genus);
			m_geom.m_xSize.setValue(m_geom.m_oldQuot*m_geom.m_genus.getValue());
			m_geom.m_xSize.updatePanels(m_geom.m_xSize);

			m_geom.setOrderingOfHoles(PgGenusSurface.TYPE_HOLES_IN_A_ROW);

			m_pSlider.removeAll();
			m_pSlider.add(m_geom.m_xSize.newInspector("_IP"));
			m_pSlider.add(m_geom.m_ySize.newInspector("_IP"));
			m_pSlider.add(m_geom.m_zSize.newInspector("_IP"));
			m_pSlider.add(m_geom.m_holeBySize.newInspector("_IP"));
			m_pSlider.add(m_geom.m_ySizeOfHole.newInspector("_IP"));

			validate();
			m_geom.update(m_geom);
			if(m_geom.m_bfitSurface)
				m_geom.fitSurface();	

		} else if(src == m_cCircle) {
			m_geom.m_genus.setBounds(3, m_geom.m_genus.getMax());
			m_geom.m_genus.updatePanels(m_geom.m_genus);

			m_geom.setOrderingOfHoles(PgGenusSurface.TYPE_HOLES_ON_A_CIRCLE);

			m_pSlider.removeAll();
			m_pSlider.add(m_geom.m_zSize.newInspector("_IP"));
			m_pSlider.add(m_geom.m_radius.newInspector("_IP"));
			m_pSlider.add(m_geom.m_radius1.newInspector("_IP"));
			m_pSlider.add(m_geom.m_radius2.newInspector("_IP"));

			validate();
			m_geom.update(m_geom);
			if(m_geom.m_bfitSurface)
				m_geom.fitSurface();	

		} else if (src == m_cFitSurface) {
			m_geom.m_bfitSurface = m_cFitSurface.getState();
			m_geom.update(m_geom);
			m_geom.fitSurface();
		} 
	}
	
}
