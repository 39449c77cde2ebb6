/*
 * Non-modal dialog with two tabs, one for the single-line workshop inspector and one for the
 * multi-line one, each preceded by its notice text. The constructor packs the dialog and sizes it
 * to 400 by 300. It then measures each notice's spare height by showing each tab in turn and fixes
 * the final height. Both close paths close both workshops before the superclass handling runs.
 */
package jvx.geom;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.objectGui.PsTabPanel;

import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_Dialog;
import jvx.project.PjWorkshop_IP;

/**
 * Tabbed dialog showing the inspectors of PwSingleIntegralLine and PwIntegralLines.
 */

public class PwVectorFieldVis_Dialog extends PsDialog {
	
	protected PwSingleIntegralLine m_pwILSingle;
	protected PwIntegralLines m_pwIL;
	protected PsTabPanel m_tabPanel;	
	
	public PwVectorFieldVis_Dialog(PwSingleIntegralLine pwILSingle, PwIntegralLines pwIL) {
		super(PsConfig.getFrame(), PsConfig.getMessage(51046), false);
		m_pwILSingle = pwILSingle;
		m_pwIL = pwIL;
		setLayout(new BorderLayout());
		m_tabPanel = new PsTabPanel();
		m_tabPanel.init();
		
		// The inspector's own title is removed and its notice is shown in a separate panel above
		// it.
		PjWorkshop_IP pwILSingle_ip = (PjWorkshop_IP)m_pwILSingle.newInspector("_IP");	
		pwILSingle_ip.removeTitle();
		PsPanel notice = PjWorkshop_Dialog.createNotice(pwILSingle_ip.getNotice());
		PsPanel panelS = new PsPanel();
		panelS.add(notice);
		panelS.add(pwILSingle_ip);
		m_tabPanel.addPanel(PsConfig.getMessage(54396), panelS);
		
		PjWorkshop_IP pwIL_ip = (PjWorkshop_IP)m_pwIL.newInspector("_IP");	
		pwIL_ip.removeTitle();
		PsPanel noticeM = PjWorkshop_Dialog.createNotice(pwIL_ip.getNotice());
		PsPanel panelM = new PsPanel();
		panelM.add(noticeM);
		panelM.add(pwIL_ip);
		m_tabPanel.addPanel(PsConfig.getMessage(54397), panelM);
		
		// The first tab is the one visible when the dialog opens.
		m_tabPanel.setVisible(PsConfig.getMessage(54396));
		
		add(m_tabPanel, BorderLayout.CENTER);
		
		Container bottomButtons = getBottomButtons(16);
		add(bottomButtons, BorderLayout.SOUTH);
		// Same pattern as the inspector: init runs only for this exact class.
		if (this.getClass() == PwVectorFieldVis_Dialog.class) {
			init();
		}
		pack();
		setSize(400, 300);
		validate();

		// resize the dialog so that the larger notice of both tabs fits
		int dH = notice.getSize().height - notice.getPreferredSize().height;
		// The second tab is shown so its notice can be measured, then the first tab is restored.
		m_tabPanel.setVisible(PsConfig.getMessage(54397));
		dH = Math.max(dH, noticeM.getSize().height - noticeM.getPreferredSize().height);
		m_tabPanel.setVisible(PsConfig.getMessage(54396));

		// Keeps the current width and sums dH, the tab panel, the bottom buttons and the window
		// insets for the height.
		setSize(getSize().width, dH + m_tabPanel.getPreferredSize().height + 
				bottomButtons.getPreferredSize().height + getInsets().top + getInsets().bottom);
		
	}
	
	public void windowClosing(WindowEvent event) {
		// Delegates to WindowClosing, which closes both workshops.
		WindowClosing(event);
	}
	
	public void WindowClosing(WindowEvent event) {
		m_pwILSingle.close();
		((PjWorkshop)m_pwIL).close();		
		super.windowClosing(event);
	}
	
	public void actionPerformed(ActionEvent e) {
		// The close button also closes both workshops first. Any other source goes straight to the
		// superclass.
		if (e.getSource() == super.m_bClose) {
			m_pwILSingle.close();
			((PjWorkshop)m_pwIL).close();		
			super.actionPerformed(e);
		} else {
			super.actionPerformed(e);
		}
	}
	

}
