package jvx.project;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Abstract infopanel for Workshops
 */
public   abstract class PjWorkshop_IP extends PsPanel
							            implements ActionListener {
	protected PjWorkshop m_workshop;

	/**
 * Constructor for dialog.
 */
public PjWorkshop_IP() {
	super();
	setInsetSize(4);
	addTitle(PsConfig.getMessage(54020));
}
/**
 * Set the workshop this panel belongs to.
 * @param parent workshop of this panel.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	m_workshop = (PjWorkshop)parent;
}

	/**
	 * Notice that is to be inserted in front of the dialog buttons,
	 * if implemented, e.g. describes purpose of dialog.
	 * should typically not be implemented by info panel since it is to be
	 * shown outside in dialog context.
	 * @return Description of dialog to be displayed at upper part of dialog.
	 */
public String getNotice() {
		return null;
	}
	
/**
 * @return Title of dialog if implemented,
 * @return String with title text or null.
 */
public String getDialogTitle() {
	return null;
}
/**
 * @return Size of dialog if implemented.
 */
public Dimension getDialogSize() {
	return new Dimension(400, 350);
}

/**
 * Specifies the buttons shown by the dialog as a bit mask.
 * By default the ok and cancel buttons are shown.
 */
protected int getDialogButtons() {
	return 5;
}
/**
 * Get Events from dialog.
 * @param event which triggered.
 */
public void actionPerformed(ActionEvent event) {
	if (m_workshop == null)
		return;
	int id = event.getID();
	if (id == 4) {
		m_workshop.ok();
	} else if (id == 1) {
		m_workshop.cancel();
	} else if (id == 16) {
		m_workshop.close();
	} else if (id == 32) {
		// ignored
	} else if (id == 8) {
		m_workshop.reset();
		m_workshop.update(m_workshop);
	} 
}
}
