/*
 * Intersects the workshop's element set with a function or along a normal, using a
 * PwIntersectWithFunction parent. init creates empty panels, and setParent fills them with
 * inspectors for the parent's function, level and normal vector, so init must come first. Mode
 * changes, the fractionize option and edits to the normal all go through intersect. intersect
 * copies the checkbox into the parent's fractionize flag, reruns the parent's intersection and
 * updates the geometry. Buttons save the current geometry, split it into two named parts, or add
 * the intersection curves as a polygon set to the geometry's displays.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.number.PdVector_IP;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.project.PgGeometry;
import jv.viewer.PvDisplay;

import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_IP;

/**
 * UI to intersect surface with function.
 */
public class PwIntersectWithFunction_IP extends PjWorkshop_IP implements
		ItemListener {

	/**
	 * Checkbox to determine if intersection curves are fractionized.
	 */
	protected Checkbox m_cFractionize;

	/**
	 * Button to save geometry.
	 */
	protected Button m_bSave;

	/**
	 * Clipping project and geometry to modify.
	 */
	protected PwIntersectWithFunction m_clip;

	/**
	 * Button to split contour of intersection
	 */
	protected Button m_bSplit;

	/**
	 * Button to get polygon set of intersection
	 */
	protected Button m_bGetPolygonSet;

	/**
	 * Holds the function and level inspectors that setParent adds.
	 */
	protected PsPanel m_cp;

	protected Checkbox m_cFunction;
	protected Checkbox m_cData;
	/**
	 * Holds the normal-vector inspector that setParent adds.
	 */
	protected PsPanel m_np;
	protected PdVector_IP m_normalIP;

	static Class pwIntersectWithFunctionClass;

	public PwIntersectWithFunction_IP() {
		setTitle(PsConfig.getMessage(54060));
		// init runs only for this exact class, so a subclass can finish constructing first.
		if (getClass() == (pwIntersectWithFunctionClass == null ? (pwIntersectWithFunctionClass = loadClass("jvx.geom.PwIntersectWithFunction_IP"))
				: pwIntersectWithFunctionClass))
			init();
	}

	public Dimension getDialogSize() {
		return new Dimension(350, 480);
	}

	public String getNotice() {
		return PsConfig.getMessage(58026);
	}

	public void init() {
		super.init();
		Panel panel;
		panel = new PsPanel(new GridLayout(1, 2));
		CheckboxGroup group = new CheckboxGroup();
		m_cFunction = new Checkbox(PsConfig.getMessage(true, 54000,
				"Function"), group, true);
		m_cFunction.addItemListener(this);
		panel.add(m_cFunction);
		m_cData = new Checkbox(PsConfig.getMessage(true, 54000, "Normal"),
				group, false);
		m_cData.addItemListener(this);
		panel.add(m_cData);
		add(panel);
		// Left empty here; setParent inserts the normal inspector into it.
		m_np = new PsPanel(new GridLayout(1, 1));
		add(m_np);
		m_cp = new PsPanel(new GridLayout(2, 1));
		add(m_cp);
		panel = new Panel(new GridLayout(1, 2));
		m_bSplit = new Button(PsConfig.getMessage(54063));
		m_bSplit.addActionListener(this);
		panel.add(m_bSplit);
		m_bGetPolygonSet = new Button(PsConfig.getMessage(54064));
		m_bGetPolygonSet.addActionListener(this);
		panel.add(m_bGetPolygonSet);
		add(panel);
		panel = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_cFractionize = new Checkbox(PsConfig.getMessage(54065), false);
		m_cFractionize.addItemListener(this);
		panel.add(m_cFractionize);
		add(panel);
		panel = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bSave = new Button(PsConfig.getMessage(54066));
		m_bSave.addActionListener(this);
		panel.add(m_bSave);
		add(panel);
	}

	/**
	 * Set reference to parent object.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_clip = (PwIntersectWithFunction) parent;
		// The function inspector's title is removed before it is embedded in m_cp.
		PsPanel evaluate = m_clip.m_function.newInspector("_IP");
		if (evaluate.hasTitle())
			evaluate.remove(evaluate.getTitle());
		m_cp.add(evaluate);
		m_cp.add(m_clip.m_level.newInspector("_IP"));
		((PwIntersectElementSet) m_clip).m_bFractionize[0] = m_cFractionize
				.getState();
		// The normal inspector gets this panel as its parent, so edits to the vector reach update,
		// which reruns the intersection. Just before this, the parent's fractionize flag is set to
		// match the checkbox.
		m_normalIP = new PdVector_IP();
		m_normalIP.setParent(this);
		m_normalIP.setVector(m_clip.m_normal);
		m_np.add(m_normalIP);
	}

	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		// Toggling the option reruns the intersection, so the new flag takes effect immediately.
		if (source == m_cFractionize) {
			intersect();
			m_clip.update(m_clip);
		}
		if (source == m_cFunction || source == m_cData) {
			// mode 0 intersects with the function, mode 1 uses the normal
			if (m_cFunction.getState())
				m_clip.setMode(0);
			// Both checkboxes are tested, because either one can fire the event; only the selected
			// one sets the mode.
			if (m_cData.getState())
				m_clip.setMode(1);
			intersect();
			m_clip.update(m_clip);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// The geometry is fetched for every action, including the ones passed on to the
		// superclass.
		PgGeometry geom = ((PjWorkshop) m_clip).getGeometry();
		if (e.getSource() == m_bSave) {
			((PjWorkshop) m_clip).getSavedGeometry().copy(geom);
			m_clip.update(m_clip);
		} else if (e.getSource() == m_bSplit) {
			PgElementSet clonedSurf = m_clip.splitFunctionIntersectedGeometry();
			// If the split leaves either part without vertices, nothing is added or renamed.
			if (clonedSurf.getNumVertices() == 0
					|| ((PgElementSet) geom).getNumVertices() == 0)
				return;
			Vector pvec = geom.getDisplayList();
			int pn = pvec.size();
			for (int p = 0; p < pn; p++) {
				PvDisplay pvd = (PvDisplay) pvec.elementAt(p);
				pvd.addGeometry(clonedSurf);
			}
			// Example: a geometry named Torus becomes "Torus -" and the split-off surface "Torus
			// +".
			String name = geom.getName();
			geom.setName(name + " -");
			clonedSurf.setName(name + " +");
			// The saved geometry then takes the reduced mesh, as the save button does.
			geom.update(geom);
			((PjWorkshop) m_clip).getSavedGeometry().copy(geom);
		} else if (e.getSource() == m_bGetPolygonSet) {

			PgPolygonSet poly = (PgPolygonSet) ((PwIntersectElementSet) m_clip)
					.getIntersection().clone();
			// Unused vertices are removed first, so the emptiness test counts only vertices that
			// remain in the clone.
			poly.removeUnusedVertices();
			int vn = poly.getNumVertices();
			if (vn > 0) {
				// The name joins the message text and the current level value.
				poly.setName(PsConfig.getMessage(45006) + " "
						+ Double.toString(m_clip.m_level.getValue()));
				Vector pvec = geom.getDisplayList();
				int pn = pvec.size();
				for (int p = 0; p < pn; p++) {
					PvDisplay pvd = (PvDisplay) pvec.elementAt(p);
					pvd.addGeometry(poly);
					pvd.update(pvd);
				}
				// update mesh properties
				poly.update(poly);
			}
		} else
			super.actionPerformed(e);
	}

	/**
	 * Update things if some object has changed.
	 *
	 * @param source
	 *            Object which has changed its state.
	 */
	public boolean update(Object source) {
		PgGeometry geom = ((PjWorkshop) m_clip).getGeometry();
		// This panel is removed as a listener before clipping, so the geom.update that follows is
		// not delivered back to this branch.
		if (source == geom) {
			geom.removeUpdateListener(this);
			m_clip.clipAtFunction(true);
			return geom.update(geom);
		}
		if (source == m_normalIP) {
			intersect();
			m_clip.update(m_clip);
		}
		return super.update(source);
	}

	private void intersect() {
		((PwIntersectElementSet) m_clip).m_bFractionize[0] = m_cFractionize
				.getState();
		m_clip.intersect();
		PgGeometry geom = ((PjWorkshop) m_clip).getGeometry();
		// Boundaries are switched on only when fractionizing is active.
		if (((PwIntersectElementSet) m_clip).m_bFractionize[0])
			((PgElementSet) geom).showBoundaries(true);
		geom.update(geom);
	}

	/**
	 * Lazy class lookup for the constructor's exact-class test, turning a missing class into an
	 * unchecked error.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
