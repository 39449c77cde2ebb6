/* Stand-in for the core library's (jv.*) small toolbar button; written from jvx's callers. */
package jv.objectGui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsActionSupport;

/**
 * A small button. An item of type TYPE_CHOICE that has choices pops up a menu of them, and the chosen
 * one is sent as the action command; otherwise pressing sends the action string. The source of the
 * ActionEvent is this item.
 */
public class PsToolbarItem extends Panel implements ActionListener {
	/** Type of a plain button and of a button with a menu of choices. */
	public static final int TYPE_BUTTON = 0, TYPE_CHOICE = 2;
	protected int m_type;
	protected String m_actionString = "";
	protected Button m_button;
	protected PopupMenu m_popup;
	private final PsActionSupport m_listener = new PsActionSupport();

	public PsToolbarItem(int type) {
		super(new BorderLayout());
		m_type = type;
		m_button = new Button(type == TYPE_CHOICE ? "v" : "...");
		m_button.addActionListener(this);
		add(m_button, BorderLayout.CENTER);
		m_popup = new PopupMenu();
		add(m_popup);
	}

	/** Command sent when the button is pressed, also shown as its tool tip text in the popup title. */
	public void setActionString(String text) {
		m_actionString = text != null ? text : "";
		m_popup.setLabel(m_actionString);
	}
	/** Add a choice to the menu of the item. */
	public void addChoice(String choice) {
		MenuItem item = new MenuItem(choice);
		item.setActionCommand(choice);
		item.addActionListener(this);
		m_popup.add(item);
	}

	public void addActionListener(ActionListener l) { m_listener.addActionListener(l); }
	public void removeActionListener(ActionListener l) { m_listener.removeActionListener(l); }

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_button) {
			if (m_type == TYPE_CHOICE && m_popup.getItemCount() > 0) {
				m_popup.show(m_button, 0, m_button.getHeight());
				return;
			}
			m_listener.fireAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, m_actionString));
		} else if (e.getSource() instanceof MenuItem) {
			m_listener.fireAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, e.getActionCommand()));
		}
	}
}
