/* Stand-in for the core library's (jv.*) base object: name, tags, parent, inspectors and update listeners; written from jvx's callers. */
package jv.object;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Base of all objects in the update chain. An update of an object by itself,
 * <code>update(this)</code>, reaches its inspector panels, its update listeners and its parent.
 */
public class PsObject implements PsUpdateIf, Cloneable {
	protected String m_name;
	protected PsUpdateIf m_parent;
	private BitSet m_tag = new BitSet();
	private Map<String, PsPanel> m_inspector = new LinkedHashMap<>();
	private Vector<PsUpdateIf> m_listener = new Vector<>();
	private static int m_numObjects;

	public PsObject() {
		m_numObjects++;
	}
	/** Number of objects created so far, e.g. to make names unique. */
	public static int getNumObjects() { return m_numObjects; }

	/** Hook for subclasses to initialize their state. */
	public void init() {}

	public String getName() { return m_name; }
	/** Short symbol shown after the name, null if the object has none. */
	public String getSymbol() { return null; }
	public void setName(String name) { m_name = name; }

	public void setTag(int tag) { m_tag.set(tag); }
	public void clearTag(int tag) { m_tag.clear(tag); }
	public boolean hasTag(int tag) { return m_tag.get(tag); }

	public PsUpdateIf getFather() { return m_parent; }
	public void setParent(PsUpdateIf parent) { m_parent = parent; }

	/**
	 * An event sent by the object itself or by one of its children updates the inspectors and listeners
	 * of this object and is passed to the parent as an update of this object. A null event stands for the object itself.
	 */
	public boolean update(Object event) {
		if (event == null)
			event = this;
		if (event != this && !(event instanceof PsUpdateIf && ((PsUpdateIf) event).getFather() == this))
			return false;
		notifyPanelsAndListeners(event);
		if (m_parent != null && m_parent != event)
			m_parent.update(this);
		return true;
	}

	/** Update the inspectors and the update listeners (but the sender) with this object. */
	private void notifyPanelsAndListeners(Object sender) {
		updatePanels(this);
		for (PsUpdateIf listener : m_listener.toArray(new PsUpdateIf[0]))
			if (listener != sender)
				listener.update(this);
	}

	public void addUpdateListener(PsUpdateIf listener) {
		if (listener != null && !m_listener.contains(listener))
			m_listener.add(listener);
	}
	public void removeUpdateListener(PsUpdateIf listener) { m_listener.remove(listener); }
	public boolean hasUpdateListener(PsUpdateIf listener) { return m_listener.contains(listener); }

	/** Register a panel under a name and make this object its parent. */
	public void addInspector(String name, PsPanel panel) {
		if (panel == null)
			return;
		m_inspector.put(name, panel);
		panel.setParent(this);
	}
	public PsPanel getInspector(String name) { return m_inspector.get(name); }
	public boolean hasInspector(String name) { return m_inspector.containsKey(name); }
	public void removeInspector(PsPanel panel) { m_inspector.values().remove(panel); }
	public void removeInspector(String name) { m_inspector.remove(name); }

	/**
	 * Create the panel whose class is the name of this object's class, or of the nearest superclass
	 * that has one, followed by the suffix (e.g. "_IP"), register it under the suffix and show this object in it.
	 */
	public PsPanel newInspector(String suffix) {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			Class<?> ip;
			try {
				ip = Class.forName(c.getName() + suffix);
			} catch (ClassNotFoundException e) {
				continue;
			}
			try {
				PsPanel panel = (PsPanel) ip.getDeclaredConstructor().newInstance();
				addInspector(suffix, panel);
				panel.update(this);
				return panel;
			} catch (ReflectiveOperationException | ClassCastException e) {
				PsDebug.warning("could not create inspector " + ip.getName() + ": " + e);
				return null;
			}
		}
		return null;
	}
	/** Return the inspector registered under the name, created with the suffix when missing. */
	public PsPanel assureInspector(String name, String suffix) {
		PsPanel panel = m_inspector.get(name);
		if (panel == null) {
			panel = newInspector(suffix);
			if (panel != null && !name.equals(suffix)) {
				m_inspector.remove(suffix);
				m_inspector.put(name, panel);
			}
		}
		return panel;
	}
	/** Return the info panel of this object, created on first use. */
	public PsPanel getInfoPanel() {
		return assureInspector("_IP", "_IP");
	}

	/** Copy the name of another object; subclasses copy their data. */
	public void copy(PsObject object) {
		m_name = object.m_name;
	}
	/** Update the inspector panels of this object only. */
	public void updatePanels(Object event) {
		for (PsPanel panel : m_inspector.values().toArray(new PsPanel[0]))
			panel.update(event);
	}

	/** Shallow copy without inspectors, listeners and parent. */
	public Object clone() {
		try {
			PsObject obj = (PsObject) super.clone();
			obj.m_tag = (BitSet) m_tag.clone();
			obj.m_inspector = new LinkedHashMap<>();
			obj.m_listener = new Vector<>();
			obj.m_parent = null;
			return obj;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	/** Array of the same type holding clones of the objects. */
	public static PsObject[] clone(PsObject[] objects) {
		if (objects == null)
			return null;
		PsObject[] res = (PsObject[]) java.lang.reflect.Array.newInstance(objects.getClass().getComponentType(), objects.length);
		for (int i = 0; i < objects.length; i++)
			res[i] = objects[i] == null ? null : (PsObject) objects[i].clone();
		return res;
	}
	public String toString() {
		return getClass().getName() + "[" + m_name + "]";
	}
}
