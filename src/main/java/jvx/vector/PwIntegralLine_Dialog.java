/*
 * Dialog that shows two tabs, one holding the inspector of a single PwIntegralLine workshop and
 * one holding the inspector of a PwIntegralLineSet workshop, each preceded by its notice. After
 * layout, the constructor shows each tab in turn to measure it and resizes the dialog to the
 * taller tab. The close button then closes both workshops.
 */
package jvx.vector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.objectGui.PsTabPanel;

import jvx.project.PjWorkshop_Dialog;
import jvx.project.PjWorkshop_IP;

public class PwIntegralLine_Dialog extends PsDialog {
	
	protected PwIntegralLine	m_pwILSingle;
	
	protected PwIntegralLineSet	m_pwIL;
	
	protected PsTabPanel		m_tabPanel;

	/**
	 * Constructor.
	 */
	public PwIntegralLine_Dialog(PwIntegralLine pwILSingle, 
								PwIntegralLineSet pwIL) {
		super(PsConfig.getFrame(), PsConfig.getMessage(51046), false);
		String pwILSingleName=PsConfig.getMessage(54396);
		String pwILName=PsConfig.getMessage(54397);
		m_pwILSingle=pwILSingle;
		m_pwIL=pwIL;

		setLayout(new BorderLayout());

		// create tab panel
		m_tabPanel = new PsTabPanel();
		// The tab panel is initialised before any panel is added to it.
		m_tabPanel.init();

		// add first TabPanel
		PjWorkshop_IP pwILSingleInspector = 
			(PjWorkshop_IP)m_pwILSingle.newInspector("_IP");
		// The inspector's own title is removed; its tab label takes its place.
		pwILSingleInspector.removeTitle();
		Component notice = PjWorkshop_Dialog.createNotice(
			pwILSingleInspector.getNotice());
		PsPanel inspectorPanel = new PsPanel();
		inspectorPanel.add(notice);
		inspectorPanel.add(pwILSingleInspector);
		m_tabPanel.addPanel(pwILSingleName, inspectorPanel);
	
		// add second TabPanel
		PjWorkshop_IP pwILInspector = (PjWorkshop_IP)m_pwIL.newInspector("_IP");
		pwILInspector.removeTitle();
		Component notice2 = PjWorkshop_Dialog.createNotice(
			pwILInspector.getNotice());
		PsPanel inspectorPanel2 = new PsPanel();
		inspectorPanel2.add(notice2);
		inspectorPanel2.add(pwILInspector);
		m_tabPanel.addPanel(pwILName, inspectorPanel2);

		// finish setup of panel
		add(m_tabPanel, BorderLayout.CENTER);
		Component bottomButtons = getBottomButtons(16);
		add(bottomButtons, "South");

		if (getClass()==jvx.vector.PwIntegralLine_Dialog.class)
			init();
		pack();
		// The dialog gets a provisional size of 400x400 and is validated, so the components have
		// laid-out sizes for the measurement below.
		setSize(400,400);
		validate();

		// calc correct size for dialog as max for both inspectors
		m_tabPanel.setVisible(pwILName);
		// Each tab is shown in turn so its panel reports a real height. The set tab is measured
		// first and the single-line tab second, so the single-line tab stays visible afterwards.
		int heightBoth=inspectorPanel2.getSize().height +
			notice2.getSize().height;
		m_tabPanel.setVisible(pwILSingleName);
		int heightBoth2=inspectorPanel.getSize().height + 
			notice.getSize().height;
		// The width is kept and only the height changes. For example, tab heights 300 and 250,
		// buttons 40, top inset 30 and bottom inset 5 give 300 + 40 + 30 + 5 = 375.
		setSize(getSize().width, Math.max(heightBoth2,heightBoth)+
			bottomButtons.getSize().height+
			getInsets().top+getInsets().bottom);
	}

	/**
	 * Handle actions in Inspector.
	 */
	public void actionPerformed(ActionEvent e) {
		// Both workshops are closed before the superclass handles the close button.
		if (e.getSource() == m_bClose) {
			m_pwILSingle.close();
			m_pwIL.close();
			super.actionPerformed(e);
			return;
		}
		super.actionPerformed(e);
	}

	/**
	 * Close both workshops and pass the window event on.
	 */
	public void windowClosing(WindowEvent e) {
		// Both workshops are closed, and then the event is passed to windowClosing.
		m_pwILSingle.close();
		m_pwIL.close();
		super.windowClosing(e);
	}
}
