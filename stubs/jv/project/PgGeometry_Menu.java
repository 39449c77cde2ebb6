/* Stand-in for the core library's (jv.*) base of the method menus of geometries; written from jvx's menus. */
package jv.project;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import jv.object.PsObject;
import jv.objectGui.PsMethodMenu;

/**
 * Method menu of a geometry: submenus named by their titles, whose items call
 * <code>applyMethod(label)</code> when chosen.
 */
public class PgGeometry_Menu extends PsObject implements ActionListener {
	private final Menu m_menu = new Menu("Method");
	private final Map<String, Menu> m_subMenu = new HashMap<>();
	private PvViewerIf m_viewer;

	/** Initialize the menu with the object it belongs to. */
	public void init(PsObject object) {
		setParent(object);
	}
	/** Apply the method of the given label; subclasses return true if they know it. */
	public boolean applyMethod(String method) {
		return false;
	}

	public PvViewerIf getViewer() { return m_viewer; }
	public void setViewer(PvViewerIf viewer) { m_viewer = viewer; }
	/** The AWT menu holding the submenus. */
	public Menu getMenu() { return m_menu; }

	/** Index of the method in the list, -1 if absent. */
	public static int getIndexOfMethod(String[] methods, String method) {
		return PsMethodMenu.getIndexOfMethod(methods, method);
	}

	/** Return the submenu of the title, added at the end if absent. */
	public Menu addMenu(String title) {
		return addMenu(m_menu, title);
	}
	/** Return the submenu of the title inside the menu of the parent title, added if absent. */
	public Menu addMenu(String parent, String title) {
		return addMenu(addMenu(parent), title);
	}
	private Menu addMenu(Menu parent, String title) {
		Menu menu = m_subMenu.get(title);
		if (menu == null) {
			menu = new Menu(title);
			parent.add(menu);
			m_subMenu.put(title, menu);
		}
		return menu;
	}
	/** Add an item at the end of the submenu of the title. */
	public MenuItem addMenuItem(String menu, String item) {
		return insertMenuItem(Integer.MAX_VALUE, menu, item, null);
	}
	/** Insert an item at the position of the submenu of the title, or at its end if the position is past it. */
	public MenuItem insertMenuItem(int pos, String menu, String item, String shortcut) {
		Menu m = addMenu(menu);
		MenuItem mi = new MenuItem(item);
		mi.setActionCommand(item);
		mi.addActionListener(this);
		m.insert(mi, Math.min(Math.max(pos, 0), m.getItemCount()));
		return mi;
	}
	/** Remove the item with the label from the submenu of the title. */
	public void removeMenuItem(String menu, String item) {
		Menu m = m_subMenu.get(menu);
		if (m == null)
			return;
		for (int i = 0; i < m.getItemCount(); i++)
			if (item.equals(m.getItem(i).getLabel())) {
				m.remove(i);
				return;
			}
	}
	/** Apply the chosen item's method, then show the changed geometry. */
	public void actionPerformed(ActionEvent e) {
		applyMethod(e.getActionCommand());
		if (getFather() instanceof PgGeometry)
			((PgGeometry) getFather()).update(getFather());
	}
}
