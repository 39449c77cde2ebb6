package jvx.surface;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsTabPanel;

/** User interface for PgGraph.
 * It is a control panel possibly consisting of several tab panels.
 */
public class PgGraph_CP extends PsPanel implements ItemListener, ActionListener {

	/** Instance variable. */
	protected PgGraph m_graph;
	/** Panel for function widgets. */
	protected PsPanel m_pFunction;
	/** Configuration panel. */
	protected PsPanel m_pConfig;
	/** Panel for checkboxes. */
	protected PsPanel m_pCb;
	/** Panel for tabs. */
	protected PsTabPanel m_tabPanel;
	/** Show domain. */
	protected Checkbox	m_cShowDomain;
	/** Show walls. */
	protected Checkbox	m_cShowWalls;
	/** Enable synchronization. */
	protected Checkbox	m_cSynchonize;
	/** Reset button. */
	protected Button m_bReset;
	/** Panel for bottom buttons. */
	protected Panel m_pBottomButtons;

	/** Constructor. */
	public PgGraph_CP() {
		if (getClass() == PgGraph_CP.class) init();
	}

	/** initialize all values. */
	public void init() {
		super.init();
		// build control panel.
		setInsetSize(4);
		setBorderType(1);
		addTitle("");

		// initialize tab panel.
		m_tabPanel = new PsTabPanel();
		add(m_tabPanel);

		// add function panel
		m_pFunction = new PsPanel();
			m_pConfig = new PsPanel();
			m_pCb = new PsPanel(new GridLayout(1, 2));
				m_cShowDomain = new Checkbox(PsConfig.getMessage(54501));
				m_cShowDomain.addItemListener(this);
				m_pCb.add(m_cShowDomain);
				m_cShowWalls = new Checkbox(PsConfig.getMessage(54502));
				m_cShowWalls.addItemListener(this);
				m_pCb.add(m_cShowWalls);
			m_pBottomButtons = new Panel(new FlowLayout(FlowLayout.CENTER));
			m_bReset = new Button(PsConfig.getMessage(54015));
			m_bReset.addActionListener(this);
			m_pBottomButtons.add(m_bReset);
	}

	/** Set pointer to parent object.
	 * @param parent parent object of this.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_graph = (PgGraph)parent;
		if (m_graph.m_domain == null) {
			PsDebug.warning("missing instance variable in graph.");
			return;
		}
		setTitle(PsConfig.getMessage(51054)+" "+m_graph.getName()); // control panel for graph.
		PsPanel dom = null;
		if (m_graph.m_domain.hasTag(10)) {
			dom = m_graph.m_domain.newInspector("_CP");
			dom.removeTitle();
		}
		m_pFunction.removeAll();
			if (m_graph.m_function != null) {
			PsPanel func = m_graph.m_function.newInspector("_IP");
				func.removeTitle();
				m_pFunction.add(func);
			}
				m_pFunction.add(m_pConfig);
					if (m_graph.m_scalingFactor != null)
						m_pFunction.add(m_graph.m_scalingFactor.newInspector("_IP"));
					if (m_graph.m_offset != null)
						m_pFunction.add(m_graph.m_offset.newInspector("_IP"));
				m_pFunction.add(m_pCb);
			Enumeration params = (m_graph.m_function != null) ? m_graph.m_function.getParameters() : null;
			if (params != null) {
				m_pFunction.addSubTitle("Global Parameter");
				while (params.hasMoreElements()) {
					PsObject param = (PsObject)params.nextElement();
					m_pFunction.add(param.newInspector("_IP"));
				}
			}
			m_pFunction.add(m_pBottomButtons);
		m_pFunction.validate();

		// create tab containing all tab panels.
		m_tabPanel.init();
		if (dom != null) {
			m_tabPanel.addPanel(PsConfig.getMessage(51073), dom); // domain.
		}
		m_tabPanel.addPanel(PsConfig.getMessage(51074), m_pFunction); // function.

		// initialize first pane.
		m_tabPanel.setVisible(PsConfig.getMessage(51074)); // function.
	}
	
/** Update panels. 
 * @param event is source of broadcast. */
	public boolean update(Object event){
		if (m_graph == null) {
			PsDebug.warning("missing graph");
			return true;
		}
		if(event == m_graph) {
			setTitle(PsConfig.getMessage(51054)+" "+m_graph.getName()); // control panel for graph.
			PsPanel.setState(m_cShowDomain, m_graph.isShowingDomain());
			PsPanel.setState(m_cShowWalls, m_graph.isShowingWalls());
			if(m_cSynchonize != null) PsPanel.setState(m_cSynchonize, m_graph.isEnabledSynchronization());
			return true;
		}
		return super.update(event);
	}

	/** Set the visible tab. */
	public boolean setVisible(String visible) {
		m_tabPanel.setVisible(visible);
		return true;
	}

	/** Reaction to check box states. */
	public void itemStateChanged(ItemEvent e) {
		if (m_graph == null) return;
		Object o = e.getSource();

		if (o == m_cShowDomain) {
			boolean state = m_cShowDomain.getState();
			m_graph.setShowingDomain(state);
			m_graph.update(m_graph);			
		} else if (o == m_cShowWalls) {
			boolean state = m_cShowWalls.getState();
			m_graph.setShowingWalls(state);
			m_graph.update(m_graph);			
		} else if (o == m_cSynchonize) {
			m_graph.setEnabledSynchronization(m_cSynchonize.getState());
			m_graph.update(m_graph);
		} 


	}

	/** Action listener implementation for button reactions. */
	public void actionPerformed(ActionEvent e) {
		if (m_graph == null) return;
		Object src = e.getSource();
		if (src == m_bReset) {
			m_graph.init();
			m_graph.update(m_graph);
		}
	}
}
