/*
 * Builds the AWT inspector panel for PwIntegralLines: four checkboxes for the workshop's flags,
 * inspector panels of its numeric parameters, and Compute and Reset buttons. Checkbox changes go
 * straight to the workshop's setters. When the workshop itself arrives as an update event, update
 * copies its flags back into the checkboxes and enables or disables the controls that depend on
 * them. Compute runs makeIntegralLines and then notifies the workshop's action listeners; Reset
 * restores its defaults through init.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * PwIntegralLines_IP handles the user interface for PwIntegralLines.
 */
public class PwIntegralLines_IP extends PjWorkshop_IP
	implements ActionListener, ItemListener {
    /**
     * Set in setParent; the event handlers return early while it is null.
     */
    protected PwIntegralLines m_project;

    // Layout:
    protected              PsPanel         m_pParams;
    protected              Button          m_bCompute;
    protected              Button          m_bReset;
    protected              Checkbox        m_cFast; 
    protected              Checkbox        m_cForwardBackward;
    protected              Checkbox        m_cLimitNumLinesPerElement;
    protected              Checkbox        m_cIgnoreDir;
    private                static Class    ipClass;

    public PwIntegralLines_IP() {
        super();
        setTitle(PsConfig.getMessage(48007));

        // Panel of parameters.
        m_pParams = new PsPanel();
        // Stays empty until setParent fills it with the workshop's controls.
        add(m_pParams);

        // Add buttons.
        m_bCompute= new Button(PsConfig.getMessage(54100));
        m_bCompute.addActionListener(this);
        m_bReset= new Button(PsConfig.getMessage(54015));
        m_bReset.addActionListener(this);

        m_cFast  = new Checkbox(PsConfig.getMessage(54115), false);
        m_cFast.addItemListener(this);
        m_cForwardBackward  = new Checkbox(PsConfig.getMessage(54301), false);
        m_cForwardBackward.addItemListener(this);
        m_cLimitNumLinesPerElement  = new Checkbox(PsConfig.getMessage(54302), false);
        m_cLimitNumLinesPerElement.addItemListener(this);
        m_cIgnoreDir = new Checkbox(PsConfig.getMessage(54303), false);
        m_cIgnoreDir.addItemListener(this);

        Panel bpane= new Panel();
        bpane.add(m_bCompute);
        bpane.add(m_bReset);

        add(bpane);
        validate();
        // init runs only for this exact class, not for a subclass instance.
        if (getClass() == (ipClass != null ? ipClass : (ipClass = loadClass("jvx.geom.PwIntegralLines_IP"))))
            init();
    }

    public void itemStateChanged( ItemEvent event) {
        if (m_project == null)
            return;

        // Each checkbox maps to exactly one workshop setter.
        if (event.getSource() == m_cFast) {
            m_project.setFast(m_cFast.getState()); 
        } else  if (event.getSource() == m_cForwardBackward) {
            m_project.setBackwardIntegration(m_cForwardBackward.getState());
        } else if (event.getSource() == m_cLimitNumLinesPerElement) {
            m_project.setLimitNumLinesPerElement(m_cLimitNumLinesPerElement.getState());
        } else if (event.getSource() == m_cIgnoreDir)
            m_project.setIgnoreDirection(m_cIgnoreDir.getState());
        
    }
    
    public void setParent( PsUpdateIf parent) {
        super.setParent( parent);
        // The parent must be a PwIntegralLines or the cast fails; clearing the panel keeps
        // repeated calls from stacking controls.
        m_project= (PwIntegralLines)parent;
        m_pParams.removeAll();

        // A two-by-two grid holding all four checkboxes.
        Panel pane= new Panel(); pane.setLayout(new GridLayout(2,2));
        pane.add(m_cForwardBackward);
        pane.add(m_cLimitNumLinesPerElement);
        pane.add(m_cIgnoreDir);
        pane.add(m_cFast);
        m_pParams.add(pane);

        // The workshop's protected fields are reachable because both classes share a package; each
        // parameter contributes its own inspector panel.
        if (m_project.m_vfIndex != null) {
            PsPanel pane1 = ((PsObject)m_project.m_vfIndex).assureInspector("Info", "_IP");
            m_pParams.add(pane1);
        }
        if (m_project.m_stepsize != null) {
            PsPanel pane1 = ((PsObject)m_project.m_stepsize).assureInspector("Info", "_IP");
            m_pParams.add(pane1);
        }
        if (m_project.m_numSteps != null) {
            PsPanel pane1 = ((PsObject)m_project.m_numSteps).assureInspector("Info", "_IP");
            m_pParams.add(pane1);
        }
        if (m_project.m_whichElements != null) {
            PsPanel pane1 = ((PsObject)m_project.m_whichElements).assureInspector("Info", "_IP");
            m_pParams.add(pane1);
        }
        if (m_project.m_maxNumLinesPerElement != null) {
            PsPanel pane1 = ((PsObject)m_project.m_maxNumLinesPerElement).assureInspector("Info", "_IP");
            m_pParams.add(pane1);
        }
    }
    public String getNotice() {
        return PsConfig.getMessage(54101);
    }

    /**
     * PsUpdate interface.
     */
    public boolean update( Object event) {
        if (m_project == null)
            return super.update( event);
        // Only the workshop's own events are mirrored into the controls.
        if (event == m_project) {
            m_cFast.setState(m_project.getFast());
            m_cForwardBackward.setState(m_project.getBackwardIntegration());
            m_cLimitNumLinesPerElement.setState(m_project.getLimitNumLinesPerElement());
            // The cap field is editable only while limiting is on.
            if (m_project.m_maxNumLinesPerElement != null)
                m_project.m_maxNumLinesPerElement.setEnabled(m_project.getLimitNumLinesPerElement());
            // getVectorFieldIndex returns -1 when no field is selected, so the checkbox below
            // stays disabled then.
            m_cIgnoreDir.setState(m_project.getIgnoreDirection());
            // Ignoring the direction is only possible for vertex based vector fields (0).
            if (m_project.getGeometry() != null && 
                m_project.getVectorFieldIndex()>= 0 &&
                (((PgElementSet)m_project.getGeometry()).getVectorField(m_project.getVectorFieldIndex()).getBasedOn() 
                 == 0) )
            m_cIgnoreDir.setEnabled(true);
            else 
            m_cIgnoreDir.setEnabled(false);
                                
                                        
            // The superclass receives null instead of the workshop event once the controls are
            // synchronized.
            event = null;
        }

        return super.update( event);
    }

    public void actionPerformed( ActionEvent event) {
        Object source= event.getSource();
        if (m_project == null)
            return;
        if (source == m_bCompute) {
            // Compute lines, marking the button as busy meanwhile.
            m_bCompute.setEnabled( false);
            // The button stays disabled and red while makeIntegralLines runs within this call; the
            // old color and state return afterward.
            Color temp= m_bCompute.getBackground();
            m_bCompute.setBackground( Color.red);
            m_project.makeIntegralLines();
            m_bCompute.setEnabled( true);
            m_bCompute.setBackground( temp);

            // Inform observers.
            m_project.fireAction( new ActionEvent( m_project,
                ActionEvent.ACTION_PERFORMED, "compute"));
        } else if (source == m_bReset) {
            // Restores all parameter defaults, which also removes the computed lines.
            m_project.init();
        } else
            super.actionPerformed( event);
    }

    /**
     * Turns a missing class into the unchecked NoClassDefFoundError.
     */
    static private Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
