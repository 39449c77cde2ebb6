package jvx.surface;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsTabPanel;

/**
 * Control panel for parametric surface.
 */
public class PgParmSurface_CP extends PsPanel implements ActionListener {

	/** Instance variables. */
	protected PgParmSurface m_parmSurface;

	/** Panel for tabs. */
	protected PsTabPanel m_tabPanel;

	/** Reset button. */
	protected Button m_bReset;
	/** Panel for bottom buttons. */
	protected Panel m_pBottomButtons;

	/** Constructor. */
	public PgParmSurface_CP() {
		if (getClass() == PgParmSurface_CP.class) init();
	}

	/** initialize all values. */
	public void init() {
		super.init();
		// set inset size.
		setInsetSize(4);
		setBorderType(1);
		addTitle("");

		// initialize tab panel.
		m_tabPanel = new PsTabPanel();
		add(m_tabPanel);

		// Panel for resetting configuration.
		m_pBottomButtons = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bReset = new Button(PsConfig.getMessage(54015));
		m_bReset.addActionListener(this);
		m_pBottomButtons.add(m_bReset);
	}

	/** Set pointer to parent object.
	 * @param parent parent object of this.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_parmSurface = (PgParmSurface)parent;
		// needed instance variables
		PsObject m_descr = m_parmSurface.m_domainDescr;
		PsObject m_function = m_parmSurface.m_function;
		if((m_descr == null) || (m_parmSurface.m_function == null)) {
			// no domain or no function defined.
			PsDebug.warning("missing instance variable in parmSurface.");
			return;
		}
		setTitle(PsConfig.getMessage(51054)+" "+m_parmSurface.getName()); // control panel for parmSurface.
		// initialize tab panel.
		m_tabPanel.init();
		PsPanel dom = m_descr.newInspector("_IP");
		m_tabPanel.addPanel(PsConfig.getMessage(51073), dom); // domain.
		PsPanel func = m_function.newInspector("_IP");
		Enumeration params = m_parmSurface.m_function.getParameters();
		if (params != null) {
			func.addSubTitle("Global Parameter");
			while (params.hasMoreElements()) {
				PsObject param = (PsObject)params.nextElement();
				func.add(param.newInspector("_IP"));
			}
		}
		func.add(m_pBottomButtons);
		func.validate();
		m_tabPanel.addPanel(PsConfig.getMessage(51075), func);
		m_tabPanel.setVisible(PsConfig.getMessage(51075)); // function.
		m_tabPanel.validate();
	}

	/** Update view.
	 * @param event event that caused the update. */
	public boolean update(Object event) {
		if (m_parmSurface == null) {
			PsDebug.warning("missing parmSurface");
			return true;
		}
		if(event == m_parmSurface) {
			setTitle(PsConfig.getMessage(51054)+" "+m_parmSurface.getName()); // control panel for parmSurface.
			return true;
		}
		return super.update(event);
	}

	/** Set the visible tab. */
	public boolean setVisible(String visible) {
		m_tabPanel.setVisible(visible);
		return true;
	}

	/** Action listener implementation for button reactions. */
	public void actionPerformed(ActionEvent e) {
		if (m_parmSurface == null) return;
		Object src = e.getSource();
		if (src == m_bReset) {
			m_parmSurface.init();
			m_parmSurface.update(m_parmSurface);
		}
	}
}
