/*
 * Control dialog for the polytope explosion: it shows the animation panel and, when the explosion
 * flag is set, three sliders for the explosion center. Callers set the center, animation panel and
 * flag before init, and the exploder before any slider event. Slider changes write into the shared
 * center vector and replay the current animation time so the pieces move at once. Closing the
 * dialog stops the animation and rewinds it to zero.
 */
package jvx.geom;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

import jv.anim.PsAnimation_IP;
import jv.anim.PsTimeEvent;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.vecmath.PdVector;

public class PnExplode_Dialog extends PsDialog {

	protected PdVector			m_center;
	protected boolean			m_bExplodePolytope;
	protected PuDouble			m_centerX;
	protected PuDouble			m_centerY;
	protected PuDouble			m_centerZ;
	protected PnExplodePolytope		m_expPolytope;		
	protected PsAnimation_IP		m_animPanel;
	/**
	 * Half-width of each slider's range around the starting coordinate.
	 */
	protected double			m_diam = 1.;

//-----------------------------------------------------------------------------
// CONSTRUCTORS
//-----------------------------------------------------------------------------
	public PnExplode_Dialog(String name) {
		super(PsConfig.getFrame(), name, false);
		setSize(300 + 50, 250 + 50);
	}

//-----------------------------------------------------------------------------
// INIT()
//-----------------------------------------------------------------------------
	public void init() {
		super.init();
		if (m_bExplodePolytope) {
			// One label row plus one slider per coordinate; m_center must hold at least three
			// entries.
			Panel centerPanel = new Panel(new GridLayout(4, 1)); 
			centerPanel.add(new Label(PsConfig.getMessage(54037)));
			m_centerX = new PuDouble(PsConfig.getMessage(54038), this);
			// With m_diam 1 and an x of 0.5 the slider spans -0.5 to 1.5, starting at 0.5.
			m_centerX.setBounds(m_center.m_data[0] - m_diam, m_center.m_data[0] + m_diam);
			m_centerX.setDefValue(m_center.m_data[0]);
			m_centerX.init();
	       	centerPanel.add(m_centerX.getInfoPanel());    
			m_centerY = new PuDouble(PsConfig.getMessage(54039), this);
			m_centerY.setBounds(m_center.m_data[1] - m_diam, m_center.m_data[1] + m_diam);
			m_centerY.setDefValue(m_center.m_data[1]);
			m_centerY.init();
			centerPanel.add(m_centerY.getInfoPanel());    
			m_centerZ = new PuDouble(PsConfig.getMessage(54040), this);
			m_centerZ.setBounds(m_center.m_data[2] - m_diam, m_center.m_data[2] + m_diam);
			m_centerZ.setDefValue(m_center.m_data[2]);
			m_centerZ.init();
			centerPanel.add(m_centerZ.getInfoPanel());    
			add(centerPanel);
		}
		add(m_animPanel);
		validate();
	}

	public void setAnimPanel(PsAnimation_IP animPanel) {
		m_animPanel = animPanel;
	}

	public void setCenter(PdVector center) {
		m_center = center;
	}

	public void setExpPolytope(PnExplodePolytope expPolytope) {
		m_expPolytope = expPolytope; 
	}

	public void explodePolytope(boolean bExplodePolytope) {
		m_bExplodePolytope = bExplodePolytope; 
	}

//-----------------------------------------------------------------------------
// UPDATE()
//-----------------------------------------------------------------------------	
    public boolean update(Object event){
		// m_center is the exploder's own vector, so writing it and calling setTime with the
		// unchanged time redraws the pieces against the new center without advancing the
		// animation.
		if (event == m_centerX) {
			m_center.m_data[0] = m_centerX.getValue();
			m_expPolytope.setTime(new PsTimeEvent(m_expPolytope.getAnimation().getTime()));
		}
		else if (event == m_centerY) {
			m_center.m_data[1] = m_centerY.getValue();
			m_expPolytope.setTime(new PsTimeEvent(m_expPolytope.getAnimation().getTime()));
		}
		else if (event == m_centerZ) {
			m_center.m_data[2] = m_centerZ.getValue();
			m_expPolytope.setTime(new PsTimeEvent(m_expPolytope.getAnimation().getTime()));
		}
		else {
			return super.update(event);
		}
		return true;
    }
		
//-----------------------------------------------------------------------------
// DISPOSE()
//-----------------------------------------------------------------------------
	public void dispose() {
		// The exploder is used only when the explosion flag is set; its animation is stopped and
		// set back to time zero before the window closes.
		if (m_bExplodePolytope) {
			m_expPolytope.getAnimation().stop();
			m_expPolytope.getAnimation().setTime(0.);
		}
		super.dispose();
	}
}
