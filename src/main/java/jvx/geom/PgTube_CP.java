package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMultiLineLabel;

/**
 * Control panel for the tube class PgTube.
 * */
public class PgTube_CP extends PsPanel implements ItemListener {
/**
 * Tube, instance of PgTube.
 */
protected PgTube m_tube;
/**
 * Panel, which contains parameter panels of the tube.
 */
protected PsPanel m_pTube;
protected Button m_bReset;
protected Checkbox m_cStartArrow;
protected Checkbox m_cEndArrow;
protected Checkbox m_cInduceColors;
/**
 * Constructs the control panel.
 */
public PgTube_CP() {
	// Subclasses call init themselves, so it runs only once.
	if (this.getClass() == PgTube_CP.class)
		this.init();
}
/**
 * Handles checkbox changes.
 * @param event ItemEvent.
 */
public void itemStateChanged(ItemEvent event) {
	Object object = event.getSource();

	// Events arriving before a tube is attached are ignored.
	if ((object == null) || (m_tube == null)) {
		return;
	} else if (object == m_cStartArrow) {
		m_tube.setEnabledStartArrow(m_cStartArrow.getState());
		m_tube.computeTube();
	} else if (object == m_cEndArrow) {
		m_tube.setEnabledEndArrow(m_cEndArrow.getState());
		m_tube.computeTube();
	} else if (object == m_cInduceColors) {
		m_tube.setEnabledInduceColors(m_cInduceColors.getState());
		m_tube.computeTube();
	} else {
		return;
	}
	// Reached only for the three known checkboxes, after the tube has been recomputed.
	m_tube.update(m_tube);
}
/**
 * Sets the tube.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	m_tube = (PgTube)parent;

	// Clears panels of a previous tube so repeated setParent calls do not stack them.
	m_pTube.removeAll();
	m_pTube.add(m_tube.getDiscr().getInfoPanel());
	m_pTube.add(m_tube.getThickness().getInfoPanel());

	// Change panel according to the type of tube:
	if (m_tube.isEnabledArrowPanel()) {
		PsPanel p = new PsPanel();
		p.addTitle("Arrows");
		
		m_cStartArrow = new Checkbox(PsConfig.getMessage(54034));
		m_cEndArrow = new Checkbox(PsConfig.getMessage(54295));
		m_cStartArrow.addItemListener(this);
		m_cEndArrow.addItemListener(this);
		
		Container c = new Panel(new GridLayout(1,3));
		p.add(new PsMultiLineLabel(PsConfig.getMessage(54296)));
		c.add(new Label(PsConfig.getMessage(54297)));
		c.add(m_cStartArrow);
		c.add(m_cEndArrow);
		p.add(c);
		p.add(m_tube.getArrowThickness().getInfoPanel());	
		p.add(m_tube.getArrowLength().getInfoPanel());
		m_pTube.add(p);
	}

	validate();
}
/**
 * Update Method. Is called, if instance which calls this control panel
 * send an update message.
 * @param event Object update event.
 * @return boolean return code of update event.
 */
public boolean update(Object event) {
	if (event == m_tube) {

		// m_cInduceColors is created in init, so unlike the arrow boxes it needs no null test.
		setState(m_cInduceColors, m_tube.isEnabledInduceColors());
		if (m_cStartArrow != null) {
			setState(m_cStartArrow, m_tube.isEnabledStartArrow());
		}
		if (m_cEndArrow != null) {
			setState(m_cEndArrow, m_tube.isEnabledEndArrow());
		}
		setEnabled(this, m_tube.isEnabled());
	} else
		return super.update(event);

	return true;
}
/**
 * Initializes the control panel.
 */
public void init() {
	super.init();
	setInsetSize(2);
	PsPanel inner;

	inner = new PsPanel(new GridLayout(1,2));
	inner.addTitle(PsConfig.getMessage(54005));
	m_cInduceColors = new Checkbox(PsConfig.getMessage(54345));
	m_cInduceColors.addItemListener(this);
	inner.add(m_cInduceColors);
	add(inner);

	m_pTube = new PsPanel();
	add(m_pTube);
}
/**
 * Sets the whole control panel enabled or disabled.
 * @param enabled boolean enable flag.
 */
public void setEnabled(boolean enabled) {
	super.setEnabled(enabled);
	setEnabled(m_cInduceColors, enabled);
	
	// Arrow boxes follow the enable flag only when the tube has no element set.
	if ((m_tube.m_elementSet == null)) {
		if (m_cStartArrow != null) {
			setEnabled(m_cStartArrow, enabled);
		}
		if (m_cEndArrow != null) {
			setEnabled(m_cEndArrow, enabled);
		}
	}
}
}
