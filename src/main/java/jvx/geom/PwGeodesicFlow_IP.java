package jvx.geom;

import java.awt.Button;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * User interface for Geodesic Flow workshop.
 */
public class PwGeodesicFlow_IP
		extends PjWorkshop_IP {
	
	/** Workshop which is controlled. */
	protected PwGeodesicFlow m_pwWorkshop;
	
	/** Main panel for user interface of workshop. */
	protected PsPanel m_pMain;
	
	// GUI ELEMENTS
	//++++++++++++++++++++++++++++++++++++++++++++++
	/** Action buttons */
	protected Button m_bNextStepButton, m_bInitButton, m_bStartButton, m_bStopButton;

 	// STRINGS FOR INTERNATIONALIZATION
    //++++++++++++++++++++++++++++++++++++++++++++++
	private static final String INIT = "Init", NEXTSTEP = "Next Step",
		START = "Start", STOP = "Stop", TITLE = "Geodesic Flow",
		NOTICE = "Geodesic Flow:\nPick a point (i) on the surface. Particle waves are emitted from this "
					 + "point, moving with constant speed along straightest geodesics.";
 
	/** Constructor builds interface for PwGeodesicFlow
	  */
	public PwGeodesicFlow_IP() {
		setTitle( TITLE);
		m_pMain = new PsPanel();
		add ( m_pMain);
	}

	/** Message to be displayed in left part of status bar if pointer moves over interface.
	  */
	public String getNotice() {
		return NOTICE;
	}

	/** Update workshop to in parent context.
 	  * @param parent Workshop to which interface belongs.
 	  */
	public void setParent( PsUpdateIf parent) {
		super.setParent( parent);
		m_pwWorkshop = (PwGeodesicFlow) parent;
		m_pMain.init();

		if ( m_pwWorkshop.m_maxNumParticles != null)
			m_pMain.add( m_pwWorkshop.m_maxNumParticles.assureInspector( "Info", "_IP"));
		if ( m_pwWorkshop.m_speed != null)
			m_pMain.add( m_pwWorkshop.m_speed.assureInspector( "Info", "_IP"));
		if ( m_pwWorkshop.m_maxAge != null)
			m_pMain.add( m_pwWorkshop.m_maxAge.assureInspector( "Info", "_IP"));
		if ( m_pwWorkshop.m_emitInterval != null)
			m_pMain.add( m_pwWorkshop.m_emitInterval.assureInspector( "Info", "_IP"));

		// Add buttons
		Panel pp = new Panel();
		pp.setLayout( new GridLayout( 2, 2));
		m_bInitButton = new Button( INIT);
		m_bInitButton.addActionListener( this);
		pp.add( m_bInitButton);
		m_bNextStepButton = new Button( NEXTSTEP);
		m_bNextStepButton.addActionListener( this);
		pp.add( m_bNextStepButton);
		m_bStartButton = new Button( START);
		m_bStartButton.addActionListener( this);
		pp.add( m_bStartButton);
		m_bStopButton = new Button( STOP);
		m_bStopButton.addActionListener( this);
		pp.add( m_bStopButton);
		m_pMain.add( pp);
		 
		m_pMain.validate();
	} // setParent(...)

	/** Inform for updates from parent.
	 * Delegate updates from workshop (is parent object)
	 */
	public boolean update( Object obj) {
		if( obj == m_pwWorkshop)
			return true;
		return super.update( obj);
	}

	/** Event handling for buttons resp. menu items, and for changing Text fields.
	  * @param ev event for which the given action is intended.
	  */
	public void actionPerformed( ActionEvent ev) {
		if ( m_pwWorkshop == null)
			return;
		Object source = ev.getSource();
		if( source == m_bNextStepButton) {
			m_pwWorkshop.setTime( null);
		} else if( source == m_bInitButton) {
			m_pwWorkshop.initialize();
		} else if( source == m_bStartButton) {
			m_pwWorkshop.getAnimation().start();
		} else if( source == m_bStopButton) {
			m_pwWorkshop.getAnimation().stop();
		} else
			super.actionPerformed( ev);
	}
}
