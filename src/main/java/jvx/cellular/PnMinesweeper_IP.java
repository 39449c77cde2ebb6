/*
 * Gives a minesweeper game a panel with a single reset button. setParent binds the panel to the
 * game; the button resets it and then sends it an update with itself as the event so the field is
 * redrawn. Other actions go to the base panel.
 */
package jvx.cellular;

import java.awt.Button;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

public class PnMinesweeper_IP extends    PjWorkshop_IP {
	
	//	===================================================================
	// Attributes
	//	===================================================================
	protected PnMinesweeper	 m_minesweeper;
	protected Button		 m_bReset;
	
	//	===================================================================
	// Construction
	//	===================================================================
	/**
	* Constructor.
	*/
	public PnMinesweeper_IP() {
		super();
		setTitle(PsConfig.getMessage(51012));
		Container comp = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bReset = new Button(PsConfig.getMessage(54015));
		m_bReset.addActionListener(this);
		comp.add(m_bReset);
		add(comp);

		// If this is the root IP make sure its components get initialized and laid out.
		if (PnMinesweeper_IP.class == getClass()) {
			// Only the exact class calls init here, so a subclass can finish its own construction
			// first.
			init();
		}
	}

	/**
	 * Asserts right initialization.
	 */
	public void init() {
		super.init();
	}

	/**
	 * Show Notice.
	 */
	public String getNotice() {
		return PsConfig.getMessage(58023);
	}

	protected int getDialogButtons() {
		return 16;
	}
	
	/**
	 * Set parent for panel.
	 * @param parent PsUpdateIf
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// The parent must be a PnMinesweeper, otherwise the cast throws ClassCastException.
		m_minesweeper = (PnMinesweeper)parent;
	}

	/**
	 * Global Listener.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_bReset) {
			m_minesweeper.reset();
			// reset already calls update(this) when a geometry is set; this second call also
			// covers the case without a geometry.
			m_minesweeper.update(m_minesweeper);
		} else {
			super.actionPerformed(e);
		}
	}

}
