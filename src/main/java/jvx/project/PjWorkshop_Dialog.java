package jvx.project;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowEvent;

import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMultiLineLabel;
import jv.rsrc.PsJavaView;

/**
 * Dialog to display Workshop inspectors.
 */
public class PjWorkshop_Dialog extends PsDialog {

	protected PjWorkshop m_workshop;
    protected PjWorkshop_IP m_infoPanel;   // Inspector panel. Can be changed from outside.

/**
 * Constructor for PjWorkshop_Dialog.
 */
public PjWorkshop_Dialog() {
	  this(PsConfig.getMessage(54019), false); // Inspector
}

/**
 * PjWorkshop_Dialog constructor comment.
 * @param modal boolean
 */
public PjWorkshop_Dialog(boolean modal) {
	this(PsConfig.getMessage(54019), modal); // Inspector
}

/**
 * PjWorkshop_Dialog constructor comment.
 * @param title java.lang.String
 * @param modal boolean
 */
public PjWorkshop_Dialog(
	String title,
	boolean modal) {
	super(PsConfig.getFrame(), title, modal);
	// If constructor of child class is completely executed,
	// init may be called to complete the initialization.
	// Otherwise the child class has to call init().
	if (this.getClass() == PjWorkshop_Dialog.class) {
		init();
	}
}

/**
 * Initialize the dialog.
 */
public void init() {
	super.init();
	setLayout(new BorderLayout());
}
/**
 * Set the inspector panel and connect it as action listener of the dialog.
 */
public void setPanel(PjWorkshop_IP infoPanel) {
    // remove old action listener
	if (m_infoPanel != null) {
		removeActionListener(m_infoPanel);
	}
    m_infoPanel = infoPanel;
	// Connect dialog to infopanel
	addActionListener(m_infoPanel);
}


/**
 * Set workshop that dialogs belongs to.
 * @param parent workshop to belong to.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	m_workshop = (PjWorkshop)parent;
	removeAll();

	// Find info panel that may display widgets appropriate for the Workshop.
    if (m_infoPanel == null) {
	    setPanel((PjWorkshop_IP)m_workshop.newInspector("_IP"));
    }

	Dimension size = m_infoPanel.getDialogSize();
	if (size != null) {
		setSize(size);
	}
	String title = m_infoPanel.getDialogTitle();
	if (title == null) {
		Label label = m_infoPanel.getTitle();
		if (label != null) {
			if (PsConfig.getMessage(54019).equals(getTitle())) {
				// Remove addTitle() if no dialog title has been specified.
				m_infoPanel.remove(label);
				String label_text = label.getText();
				setTitle(label_text);
			}
		}
	} else
		setTitle(title);
	String notice = m_infoPanel.getNotice();
    if (notice != null) {
		Component n = createNotice(notice);
		add(n, BorderLayout.NORTH);
	}
	add(m_infoPanel, BorderLayout.CENTER);
	Panel buttons = getBottomButtons(m_infoPanel.getDialogButtons());
	if (buttons != null) {
		boolean doBackup = PsJavaView.isEnabledWorkshopBackup();
		if (m_bCancel != null)
			m_bCancel.setEnabled(doBackup);
		if (m_bReset != null)
			m_bReset.setEnabled(doBackup);
		add(buttons, BorderLayout.SOUTH);
	}
	validate();
}
/**
 * Receives events on behalf of the children.
 * @return true if event has been processed.
 * @param Object event that has been sent.
 */
public boolean update(Object event) {
	if (event == null)
		return false;
	if (event == m_workshop)
		return true;
	return super.update(event);
}
	/**
	 * Create Notice Instruction Panel, Typically a set of 1-3
	 * multi-line Labels with a caption and a frame.
	 */
	public static PsPanel createNotice(String notice) {
		if (PuString.isEmpty(notice))
			return null;
		PsPanel panel = new PsPanel();
		panel.setInsetSize(5);
		panel.setBorderType(3);
		panel.add(new PsMultiLineLabel(notice));
		return panel;
	}
/**
 * Cleanup dialog.
 */
public void windowClosed(WindowEvent event) {
	if (m_workshop != null && m_infoPanel != null)
		m_workshop.removeInspector(m_infoPanel);
	m_infoPanel = null;
	m_workshop = null;
	m_parent = null;
	super.windowClosed(event);
}

}
