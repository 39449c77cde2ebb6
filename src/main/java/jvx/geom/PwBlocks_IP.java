package jvx.geom;

import java.awt.Button;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/*****************************************************************************************
 * Interactive panel of PwBlocks.
 */
public class PwBlocks_IP extends PjWorkshop_IP {

	protected PuInteger m_discrX;
	protected PuInteger m_discrY;
	protected PuInteger m_discrZ;
	
	protected Button	m_bBlocks;

	protected PwBlocks m_blocks;

	public PwBlocks_IP() {
		if (getClass() == PwBlocks_IP.class) {
			init();
		}
	}

	/**
	* Initialize this interactive panel.
	*/
	public void init() {
		super.init();
	}

	/**
	* Return information about this interactive panel.
	* @return String
	*/
	public String getNotice() {
		return PsConfig.getMessage(58084);
	}

	/**
	* Set parent workshop and setup interactive panel.
	* @param parent PsUpdateIf
	*/
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
        Container panel = new Panel(new GridLayout(4, 1));

		m_blocks = (PwBlocks) parent;
		
		m_discrX = new PuInteger(PsConfig.getMessage(54041), this);
		m_discrX.setDefBounds(1, 100, 1, 10);
		m_discrX.setDefValue(10);
		m_discrX.init();
		panel.add((m_discrX).getInfoPanel());

		m_discrY = new PuInteger(PsConfig.getMessage(54042), this);
		m_discrY.setDefBounds(1, 100, 1, 10);
		m_discrY.setDefValue(10);
		m_discrY.init();
		panel.add((m_discrY).getInfoPanel());

		m_discrZ = new PuInteger(PsConfig.getMessage(54043), this);
		m_discrZ.setDefBounds(1, 100, 1, 10);
		m_discrZ.setDefValue(10);
		m_discrZ.init();
		panel.add((m_discrZ).getInfoPanel());

		m_bBlocks = new Button(PsConfig.getMessage(54044));
		m_bBlocks.addActionListener(this);
		panel.add(m_bBlocks);
		add(panel);
	}

	/**
	* Update interactive panel
	* This is called by the workshop to inform changes in the
	* main data structure (geometry).
	* @param event Object
	* @return boolean
	*/
	public boolean update(Object event) {
		return super.update(event);
	}

	/**
	* Listen for button actions if the corresponding button was pressed,
	* otherwise hand over to super class.
	* @param e java.awt.event.ActionEvent
	*/
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_bBlocks) {
			m_blocks.getGeometry().copy(m_blocks.getSavedGeometry());
			m_blocks.setDiscr(0, m_discrX.getValue());
			m_blocks.setDiscr(1, m_discrY.getValue());
			m_blocks.setDiscr(2, m_discrZ.getValue());
			m_blocks.reset();
			m_blocks.blocks();
			m_blocks.update(m_blocks);
		} else {
			super.actionPerformed(e);
		}
	}
}
