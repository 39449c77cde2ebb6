package jvx.geom;

import java.awt.Choice;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Panel of the histogram workshop PwHistogram: a choice of the quantity and the panel of the histogram.
 */
public class PwHistogram_IP extends PjWorkshop_IP implements ItemListener {
	protected PwHistogram m_pwHistogram;
	/** Choice of the quantity. */
	protected Choice m_cQuantity;
	/** Place of the histogram's panel. */
	protected PsPanel m_pHistogram;

	public PwHistogram_IP() {
		setTitle("Histogram");
		Panel panel = new Panel(new GridLayout(1, 2));
		panel.add(new Label("Quantity"));
		m_cQuantity = new Choice();
		m_cQuantity.addItemListener(this);
		panel.add(m_cQuantity);
		add(panel);
		m_pHistogram = new PsPanel();
		add(m_pHistogram);
		if (getClass() == PwHistogram_IP.class)
			init();
	}

	public Dimension getDialogSize() {
		return new Dimension(500, 600);
	}

	/** Fill the choice with the quantities of the workshop and show the panel of its histogram. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwHistogram = (PwHistogram) parent;
		m_cQuantity.removeAll();
		for (String q : m_pwHistogram.getQuantities())
			m_cQuantity.add(q);
		m_cQuantity.select(m_pwHistogram.getQuantity());
		m_pHistogram.removeAll();
		PsPanel panel = m_pwHistogram.getHistogram().getInfoPanel();
		if (panel != null)
			m_pHistogram.add(panel);
		validate();
	}

	/** Show the chosen quantity of the workshop. */
	public boolean update(Object event) {
		if (m_pwHistogram != null && event == m_pwHistogram) {
			if (m_cQuantity.getSelectedIndex() != m_pwHistogram.getQuantity())
				m_cQuantity.select(m_pwHistogram.getQuantity());
			return true;
		}
		return super.update(event);
	}

	public void itemStateChanged(ItemEvent ev) {
		if (m_pwHistogram == null)
			return;
		if (ev.getSource() == m_cQuantity)
			m_pwHistogram.setQuantity(m_cQuantity.getSelectedIndex());
	}
}
