package jvx.vector;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 *	PwSeeds_IP is an interactive panel belonging to workshop PwSeeds. 
 *
 *	@see PwSeeds
 */
public class PwSeeds_IP extends    PjWorkshop_IP
						implements ItemListener {
	/**
	*  Attached workshop.
	*/
	protected PwSeeds m_pwWorkshop;
 	
	/**
	* Main panel to which all other panels are added.
	*/
	protected PsPanel m_pMain;

	/**
	* Panel with buttons controlling the animation of the seeds.
	*/
	protected Panel m_pControl;
	
	/**
	*  Check box to motivate the integrator to use Euler method instead
	*  of Runge Kutta. 
	*/
	protected Checkbox m_cUseEuler;
	
	/**
	*  Button to trigger one integration step of the particles. 
	*/
	protected Button m_bNextStepButton;
	
	/**
	*  Button to trigger init. 
	*/
	protected Button m_bInitButton;
	
	/**
	*  Button to trigger start of the animation. 
	*/
	protected Button m_bStartButton;
	
	/**
	*  Button to trigger stop of the animation.
	*/
	protected Button m_bStopButton;
		
	/**
	*	Names of different title strings.
	*/
	private static String TITLE		= "Seeds";
	private static String INIT		= "Init";
	private static String NEXTSTEP	= "Next Step";
	private static String START		= "Start";
	private static String STOP		= "Stop";
	private static String EULER		= "Use Euler";

	
	/**
	*  Construct interactive panel.
	*/
    public PwSeeds_IP() {
    	this.setTitle(TITLE);
		
		// build main panel and all subpanels 
		m_pMain = new PsPanel();

		// checkbox to control integrator
		m_cUseEuler = new Checkbox(EULER, false);
		m_cUseEuler.addItemListener(this);
		       
		m_pControl = new Panel();

		m_pControl.setLayout(new GridLayout(2, 2));
		
		m_bInitButton = new Button(INIT);
		m_bInitButton.addActionListener(this);
		
		m_bNextStepButton = new Button(NEXTSTEP);
		m_bNextStepButton.addActionListener(this);
		
		m_bStartButton = new Button(START);
		m_bStartButton.addActionListener(this);
		
		m_bStopButton = new Button(STOP);
		m_bStopButton.addActionListener(this);
		
		
		m_pControl.add(m_bInitButton);
		m_pControl.add(m_bNextStepButton);
		m_pControl.add(m_bStartButton);
		m_pControl.add(m_bStopButton);
		
		
		this.add(m_pMain);	
    }


	/**
	 * Write a little notice about this plugin.	
	 * Reimplemented to add more information on the tool. 
	 */
	public String getNotice() {
		return "Seeds:\n"+			  
			"Visualization of a vector field by animated particles.";
	}


	/**
    *	Determine standard size of dialog.
    */
	public Dimension getDialogSize() {
    	return new Dimension(400, 450);
    }

	
    /**
    *	Set update target and insert elements in main panel.
    */
    public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
	 
		m_pwWorkshop = (PwSeeds) parent;
		// build container for inspector selection
		m_pMain.init();

		if (m_pwWorkshop.m_vectorFieldIndex != null)
			m_pMain.add(m_pwWorkshop.m_vectorFieldIndex.assureInspector("Info", "_IP"));
		if (m_pwWorkshop.m_numSeeds != null)
			m_pMain.add(m_pwWorkshop.m_numSeeds.assureInspector("Info", "_IP"));
		if (m_pwWorkshop.m_stepSize != null)
			m_pMain.add(m_pwWorkshop.m_stepSize.assureInspector("Info", "_IP"));	

		m_pMain.add(m_cUseEuler);
		m_pMain.add(m_pControl);						

		m_pMain.validate();
    }	


	/** 
	 * Update panel according to changes of relevant objects.
	 */			
	public boolean update(Object event){
		if (event == m_pwWorkshop){
	    	return true;
		}
	    else return super.update(event);
	}


	/**
	 * Interactively triggered action. 
	 */
	public void actionPerformed(ActionEvent ae) {
		if (m_pwWorkshop == null) return;
			
		Object source = ae.getSource();
		if (source == m_bNextStepButton) {
			if (!m_pwWorkshop.getAnimation().isRunning())
				m_pwWorkshop.setTime(null);
		} else if (source == m_bInitButton) {
			m_pwWorkshop.init();		
		} else if (source == m_bStartButton) {
			m_pwWorkshop.getAnimation().start();
		} else if (source == m_bStopButton) {
			m_pwWorkshop.getAnimation().stop();
		} else {
		    super.actionPerformed(ae);
		}
	}

	
	/**
	 * Interactively triggered action. 
	 */
	public void itemStateChanged(ItemEvent ie) {
		Object source = (Object) ie.getSource();
		if (m_pwWorkshop == null) return;
		if (source ==  m_cUseEuler)
			// switch between first and second order method
			m_pwWorkshop.setFirstOrder(m_cUseEuler.getState());
	}
		
}
