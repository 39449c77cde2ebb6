package jvx.geom;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * PnMinesweeper_IP class.
 * Panel interface for PnMinesweeper process.
 * @see PnMinesweeper
 */
public class PnMinesweeper_IP extends PjWorkshop_IP implements ActionListener {
	protected PnMinesweeper m_minesweeper;	// .......link to the based plugin 
	protected Button       m_bReset;	// .......interface reset button

	/**
	 * The dialog shows only the reset button.
	 */
	protected int getDialogButtons() { return 16; } // reset button only

	/** 
	 * Default constructor.
	 */
	public PnMinesweeper_IP() {
		// panel title .....................................................
		setTitle(PsConfig.getMessage(51012));

		// Buttons .........................................................
		Panel pnButtons = new Panel( new FlowLayout(FlowLayout.CENTER) );
		// Reset button
		this.m_bReset = new Button(PsConfig.getMessage(54015));
		this.m_bReset.addActionListener(this);
		pnButtons.add(m_bReset);
		this.add( pnButtons);

		// Only the exact class calls init here, so subclasses can call it after their own setup.
		if (this.getClass() == PnMinesweeper_IP.class) 
			init();
	}

	/**
	 * Set parent interface, i.e. plugin for which this is interface panel.
	 * @param p PsUpdateIf (=PnMinesweeper) plugin.
	 */
	public void setParent(PsUpdateIf p) {
		super.setParent(p);
		// The plugin must be set before the reset button is used.
		m_minesweeper = (PnMinesweeper) p;
	}

	/**
	 * Get notice text.
	 * @return text
	 */
	public String getNotice() {
		return PsConfig.getMessage(58023); 
	}


	/**
	 * Check which button was pressed by user.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		if (source == this.m_bReset) {
			this.m_minesweeper.reset();
			// After reset the plugin is updated with itself so display and panels refresh.
			this.m_minesweeper.update(this.m_minesweeper);
		} else {
			super.actionPerformed(evt);
		}
	}
	
	/**
	 * Initialize interface parameters.
	 */
	public void init() {
		super.init();
	}    

}
