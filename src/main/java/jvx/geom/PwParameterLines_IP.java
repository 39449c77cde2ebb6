package jvx.geom;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/** 
 *	Interactive parameter panel of the workshop PwParameterLines.
 */
public class PwParameterLines_IP extends PjWorkshop_IP {

	// Attributes
	PwParameterLines m_pwParameterLines;
	PsPanel     m_pSlider;
	Button  m_bGenerateBoundary;
	Button	m_bRefine;
	Button	m_bGetPolygonSet;

	/**
	 * Constructor.
	 */
	public PwParameterLines_IP(){
		if( this.getClass() == PwParameterLines_IP.class) {
			this.init();
		}
	}

	/** 
	 * Initialize panel.
	 */
	public void init(){
		super.init();
		this.setTitle( PsConfig.getMessage( 54451));
		// Create Button for making a boundary.
		PsPanel optionWindow = new PsPanel();
		optionWindow.setLayout( new FlowLayout() );
		m_bGenerateBoundary = new Button( PsConfig.getMessage( 54453));
		m_bGenerateBoundary.addActionListener( this);
		optionWindow.add( m_bGenerateBoundary);
		this.add( optionWindow);
		this.m_pSlider = new PsPanel();
		this.m_pSlider.setLayout( new GridLayout( 1, 1 ));
		this.add(this.m_pSlider);
		// Create Button for refining the parameter line.
		optionWindow = new PsPanel();
		optionWindow.setLayout( new FlowLayout() );
		m_bRefine = new Button( PsConfig.getMessage( 54454));
		m_bRefine.addActionListener( this);
		optionWindow.add( m_bRefine);
		m_bGetPolygonSet = new Button( PsConfig.getMessage( 54455));
		m_bGetPolygonSet.addActionListener( this);
		optionWindow.add( m_bGetPolygonSet);
		this.add( optionWindow);
	}

	/**
	 * Get theory notice of this workshop.
	 */
	public String getNotice() {
		return PsConfig.getMessage( 58089);
	} 

	/** 
	 * Add an additional dialog button flag to the inherited ones.
	 */
	protected int getDialogButtons() {
		return super.getDialogButtons() | 8;
	}

	/** 
	 * Give back a preferred size.
	 */
	public Dimension getDialogSize() {
		return new Dimension( 400, 400);
	}

	/** 
	 * This method is called by the workshop which wants to have this
	 * object as its parent panel.
	 * @param parent PsUpdateIf workshop which wants to have this object as 
	 *			        its parent panel.
	 **/
	public void setParent( PsUpdateIf parent ) {
		super.setParent(parent);
		this.m_pwParameterLines = (PwParameterLines) parent;
		this.m_pSlider.add(((PsObject)this.m_pwParameterLines.m_grade).newInspector("_IP"));  
		this.validate();
	}

	/** 
	 * Handle action events of components. 
	 * @param event ActionEvent describing the action of the occured event
	 */
	public void actionPerformed(ActionEvent event) {
		Object value = event.getSource();
		// Generate boundary Button.
		if (value == m_bGenerateBoundary) {
			PwBoundary.makeBoundary(this.m_pwParameterLines.m_elementSet);
		}
		// Refine Button 
		else if (value == this.m_bRefine) {
			this.m_pwParameterLines.refineParameterLines();
			this.m_pwParameterLines.m_elementSet.update(this.m_pwParameterLines.m_elementSet);
		}
		// Get polygon set Button. 
		else if (value == this.m_bGetPolygonSet) {
			this.m_pwParameterLines.getParameterLines();
		} else {
			super.actionPerformed( event);
		}
	}
}
