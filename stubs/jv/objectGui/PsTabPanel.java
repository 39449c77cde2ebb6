/* Stand-in for the core library's (jv.*) panel with tabs; written from jvx's callers. */
package jv.objectGui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import jv.object.PsPanel;

/** Panels shown one at a time, chosen by a row of tab buttons named like the panels. */
public class PsTabPanel extends PsPanel implements ActionListener {
	protected Panel m_pTabs;
	protected Panel m_pCards;
	protected CardLayout m_cards;
	private final Map<String, Button> m_tab = new LinkedHashMap<>();
	private final Map<String, PsPanel> m_panel = new LinkedHashMap<>();
	private String m_visible;

	public PsTabPanel() {
		super(new BorderLayout());
		m_pTabs = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		m_cards = new CardLayout();
		m_pCards = new Panel(m_cards);
		add(m_pTabs, BorderLayout.NORTH);
		add(m_pCards, BorderLayout.CENTER);
	}

	/** Remove all tabs and their panels. */
	public void init() {
		m_pTabs.removeAll();
		m_pCards.removeAll();
		m_tab.clear();
		m_panel.clear();
		m_visible = null;
	}

	/** Add a panel with a tab of the name; the first panel added is shown. */
	public void addPanel(String name, PsPanel panel) {
		if (m_tab.containsKey(name)) {
			m_pTabs.remove(m_tab.remove(name));
			m_pCards.remove(m_panel.remove(name));
		}
		Button tab = new Button(name);
		tab.setActionCommand(name);
		tab.addActionListener(this);
		m_tab.put(name, tab);
		m_pTabs.add(tab);
		m_panel.put(name, panel);
		m_pCards.add(panel, name);
		if (m_visible == null || m_visible.equals(name))
			setVisible(name);
		else
			markTabs();
		validate();
	}

	/** Show the panel of the tab with the name. */
	public void setVisible(String name) {
		if (!m_tab.containsKey(name))
			return;
		m_visible = name;
		m_cards.show(m_pCards, name);
		markTabs();
	}
	/** Enable or disable the tab with the name; a disabled tab cannot be chosen. */
	public void setEnableTab(String name, boolean flag) {
		Button tab = m_tab.get(name);
		if (tab != null)
			tab.setEnabled(flag);
	}

	private void markTabs() {
		for (Map.Entry<String, Button> e : m_tab.entrySet()) {
			boolean shown = e.getKey().equals(m_visible);
			Button b = e.getValue();
			b.setFont(new Font("Dialog", shown ? Font.BOLD : Font.PLAIN, 12));
			b.setForeground(shown ? Color.black : Color.darkGray);
		}
	}

	public void actionPerformed(ActionEvent e) {
		setVisible(e.getActionCommand());
	}
}
