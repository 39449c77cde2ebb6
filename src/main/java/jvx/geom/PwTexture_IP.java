/*
 * Inspector panel for a texture workshop. init builds two buttons, a size label and an empty
 * panel, which setParent fills with the inspector of the workshop's size parameter. The compute
 * button lays out element texture coordinates through a static PwTexture method and shows the
 * resulting size. The burn button hands off to the workshop.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Creates PwTexture_IP GUI-elements for PwTexture.
 *
 */
public class PwTexture_IP extends PjWorkshop_IP {
	protected PwTexture m_pwTexture; // parent
	/**
	 * Cleared and refilled in setParent, so a repeated setParent shows only one size inspector.
	 */
	protected PsPanel m_pSize;
	protected Button m_bComputeTexSize;
	protected Button m_bBurn;
	protected Label m_lTextureSize;

	public PwTexture_IP() {
		if (this.getClass() == PwTexture_IP.class)
			init();
	}

	/**
	 * Initializes the GUI-Elements of PwTexture_IP.
	 */
	public void init() {
		super.init();
	
		setTitle(PsConfig.getMessage(54380));
		Panel pButtons = new Panel();
		pButtons.setLayout(new GridLayout(2, 2));

		m_bComputeTexSize = new Button(PsConfig.getMessage(54381));
		m_bComputeTexSize.addActionListener(this);
		pButtons.add(m_bComputeTexSize);

		m_bBurn = new Button(PsConfig.getMessage(54382));
		m_bBurn.addActionListener(this);
		pButtons.add(m_bBurn);

		m_lTextureSize = new Label("");
		pButtons.add(m_lTextureSize);

		add(pButtons);

		m_pSize = new PsPanel();
		add(m_pSize);
	}

	/**
	 * Assigns the parent object. Here parent must be of class
	 * <CODE>PwTexture</CODE>.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwTexture = (PwTexture) parent;

		m_pSize.removeAll();
		m_pSize.add(m_pwTexture.m_LICSize.assureInspector("Info", "_IP"));
		m_pSize.validate();
	}

	public boolean update(Object event) {
		if (m_pwTexture == null)
			return true;
		// No control here mirrors workshop fields, so an update from the workshop needs no work.
		if (event == m_pwTexture)
			return true;
		return super.update(event);
	}

	public Dimension getDialogSize() {
		return new Dimension(370, 400);
	}

	public String getNotice() {
		return PsConfig.getMessage(54383);
	}

	public void actionPerformed(ActionEvent event) {
		// Clicks before setParent are ignored because there is no workshop to act on.
		if (m_pwTexture == null)
			return;

		Object source = event.getSource();

		if (source == m_bBurn) {
			m_pwTexture.burn();
		} else if (source == m_bComputeTexSize) {
			Color bg = m_bComputeTexSize.getBackground();
			// Red marks the computation in progress; the old background is restored on both exits
			// below.
			m_bComputeTexSize.setBackground(Color.red);
			int edgeLength = m_pwTexture.m_LICSize.getValue();
			double[] dim = PwTexture.makeElementTextureCoords(
					m_pwTexture.m_geom, edgeLength);
			// A first entry near zero is taken as failure: the label keeps its old text.
			if (dim[0] < 1.0e-10) {
				m_bComputeTexSize.setBackground(bg);
				return;
			}
			// Sizes are truncated to int, e.g. 255.9 becomes 255.
			int xsize = (int) dim[1];
			int ysize = (int) dim[2];

			m_lTextureSize.setText(PsConfig.getMessage(54307)+": "+xsize+" x "+ysize);
			m_bComputeTexSize.setBackground(bg);
		} else
			super.actionPerformed(event);
	}
}
