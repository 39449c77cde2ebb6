/*
 * Intersects element sets that share displays with the workshop's geometry. updateGeomList
 * collects every distinct element set from those displays into m_geomList. It fills both lists
 * with their names in the same order, so a list index maps directly to m_geomList. The intersect
 * button pairs every selected passive entry with every selected active one and either cuts the
 * meshes or adds polygon sets of the intersection to the passive mesh's displays. The split button
 * replaces each selected passive mesh with its first component and adds the remaining components
 * to its displays.
 */
package jvx.geom;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.object.PsUpdateIf;
import jv.objectGui.PsList;
import jv.project.PgGeometryIf;
import jv.viewer.PvDisplay;

import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_IP;

/**
* UI for intersection tool.
*/
public class PwIntersectElementSet_IP	extends PjWorkshop_IP
									implements ItemListener {

/**
 * Both lists hold the same names in m_geomList order; an index selected in either list is looked
 * up directly in m_geomList.
 */
protected List			m_listActive;
protected List			m_listPassive;
protected Button   		m_bIntersect;
protected Button        m_bSplitToComponents;
/**
 * When checked, breakElements(0, true) replaces cutAlongIntersection. It is disabled while the
 * polygon-set option is checked, because that mode never reads it.
 */
protected Checkbox 		m_cFractionize0;
/**
 * Switches the intersect button from cutting meshes to extracting intersection polygon sets.
 */
protected Checkbox		m_bGetPolygonSet2;
/**
 * Distinct element sets gathered by updateGeomList, indexed like both lists.
 */
protected Vector		m_geomList;
protected PwIntersectElementSet 	m_intersectElementSet;

static Class pwIntersectElementSetClass;

public PwIntersectElementSet_IP()	{
	setTitle(PsConfig.getMessage(54102));
	// Only the superclass init runs here. Building the lists needs the parent's geometry, so the
	// full init happens in setParent.
	if (getClass() == (pwIntersectElementSetClass == null ? (pwIntersectElementSetClass = loadClass("jvx.geom.PwIntersectElementSet_IP")) : pwIntersectElementSetClass))
		super.init();
}

public Dimension getDialogSize() {
	return new Dimension(350,480);
}

public String getNotice() {
	return PsConfig.getMessage(58029);
}

public void init() {
	super.init();
	Panel panel;
	panel = new Panel(new GridLayout(1,2));
	m_cFractionize0	= new Checkbox(PsConfig.getMessage(54103), false); 
	m_cFractionize0.addItemListener(this);
	panel.add(m_cFractionize0);
	m_bGetPolygonSet2 = new Checkbox(PsConfig.getMessage(54104), false); 
	m_bGetPolygonSet2.addItemListener(this);
	panel.add(m_bGetPolygonSet2);
	add(panel);

	Panel panel4 = new Panel();
	panel4.setLayout(new GridLayout(1,2));
	Panel panel5 = new Panel();
	panel5.setLayout(new BorderLayout());
	panel5.add(new Label(PsConfig.getMessage(54105)), BorderLayout.NORTH); 
	m_listPassive = new PsList(5, true);
	m_listPassive.addItemListener(this);;
	panel5.add(m_listPassive, BorderLayout.CENTER);
	panel4.add(panel5);
	Panel panel6 = new Panel();
	panel6.setLayout(new BorderLayout());
	panel6.add(new Label(PsConfig.getMessage(54106)), BorderLayout.NORTH); 
	m_listActive = new PsList(5, true);
	m_listActive.addItemListener(this);;
	panel6.add(m_listActive, BorderLayout.CENTER);
	panel4.add(panel6);
	add(panel4);
	// Runs after both lists exist, because it fills them.
	updateGeomList();

	panel = new Panel(new GridLayout(1,2));
	m_bIntersect 	= new Button(PsConfig.getMessage(54107));
	m_bIntersect.addActionListener(this);	
	panel.add(m_bIntersect);
	m_bSplitToComponents = new Button(PsConfig.getMessage(54108));
	m_bSplitToComponents.addActionListener(this);	
	panel.add(m_bSplitToComponents);
	add(panel);
}

public void updateGeomList() {
	Vector pvec = ((PjWorkshop)m_intersectElementSet).getGeometry().getDisplayList();
	int pn= pvec.size();
	// Rebuilt from scratch on each call, so geometries no longer in any display drop out.
	m_geomList = new Vector();
	for (int p = 0; p < pn; p++)	{
		PgGeometryIf geom[] = ((PvDisplay)pvec.elementAt(p)).getGeometries();
		int gn = geom.length;
		for (int g = 0; g < gn; g++)	{
			// check if already in list
			if (!m_geomList.contains(geom[g]))	{
				int type = geom[g].getType();
				// only element sets are listed
				if (type == 33)
					m_geomList.addElement(geom[g]);
			}
		}
	}

	int gn = m_geomList.size();
	// Both lists are cleared and refilled in the same order, which discards any previous
	// selection.
	m_listActive.removeAll();
	m_listPassive.removeAll();
	for (int g = 0; g < gn; g++)	{
		String name = ((PgGeometryIf)m_geomList.elementAt(g)).getName();
		m_listPassive.add(name);
		m_listActive.add(name);
	}
}

public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	m_intersectElementSet = (PwIntersectElementSet)parent;
	// The full panel is built here, because updateGeomList reads the parent's geometry.
	init();
}


public void itemStateChanged(ItemEvent e) {
	Object source = e.getSource();
	if (source == m_bGetPolygonSet2)	{
		m_cFractionize0.setEnabled(!m_bGetPolygonSet2.getState());
	}
}

public void actionPerformed(ActionEvent e) {
	if (e.getSource() == m_bIntersect)	{
		// The button is relabeled, colored red and disabled during the computation, then restored
		// at the end with the saved background.
		Color bgCol = m_bIntersect.getBackground();
		m_bIntersect.setLabel(PsConfig.getMessage(54350));
		m_bIntersect.setBackground(Color.red);
		m_bIntersect.setEnabled(false);

		int an = m_listActive.getItemCount();
		int pn = m_listPassive.getItemCount();

		// Loops are nested, so with passives P1 and P2 and actives A1 and A2 selected, intersect
		// runs four times and each passive is updated once after its actives.
		if (!m_bGetPolygonSet2.getState())	{
			// case: compute intersection
			for (int f = 0; f < pn; f++)	{
				if (m_listPassive.isIndexSelected(f))	{
					PgElementSet passive = (PgElementSet)m_geomList.elementAt(f);
					for (int a = 0; a < an; a++)	{
						if (m_listActive.isIndexSelected(a))	{
							m_intersectElementSet.setGeometries(passive, (PgElementSet)m_geomList.elementAt(a));
							m_intersectElementSet.breakElements(1, false);
							if (!m_cFractionize0.getState())
								m_intersectElementSet.cutAlongIntersection(0, true);
							else 
								m_intersectElementSet.breakElements(0, true);
							m_intersectElementSet.intersect();
						}
					}
					passive.update(passive);
				} // end if
			} // end for
		} // end intersection
		else {
			// case: get polygon set of first active and passive
			for (int f = 0; f < pn; f++)	{
				if (m_listPassive.isIndexSelected(f))	{
					PgElementSet passive = (PgElementSet)m_geomList.elementAt(f);
					for (int a = 0; a < an; a++)	{
						if (m_listActive.isIndexSelected(a))	{
							PgElementSet active = (PgElementSet)m_geomList.elementAt(a);
							
							m_intersectElementSet.setGeometries(passive, active);
							m_intersectElementSet.breakElements(1, false);
							m_intersectElementSet.breakElements(0, false);
							m_intersectElementSet.intersect();
							// A clone goes to the displays, so the object added there is separate
							// from m_polygonSet.
							PgPolygonSet ps = (PgPolygonSet)m_intersectElementSet.m_polygonSet.clone();
							
							// add intersection to displays
							int vn = ps.getNumVertices();
							// An empty intersection adds nothing to the displays.
							if (vn > 0)	{
								PwCleanMesh.joinPolygons(ps);
								// The name joins the message text with the active and passive
								// names, for example "<text> A & B".
								ps.setName(PsConfig.getMessage(45018)+ " " + active.getName()+" & "+passive.getName());
								Vector pvec 	= passive.getDisplayList();
								int pn2 = pvec.size();
								for (int p = 0; p < pn2; p++)	{
									PvDisplay pvd = (PvDisplay)pvec.elementAt(p);
									pvd.addGeometry(ps);;
									pvd.update(pvd);
								}
								// update mesh properties
								ps.update(ps);	
								m_intersectElementSet.addGeomToRemoveList(ps);
							}
						}
					}
				}
			}
		}
		m_bIntersect.setLabel(PsConfig.getMessage(54107));
		m_bIntersect.setBackground(bgCol);
		m_bIntersect.setEnabled(true);
	}
	else if (e.getSource() == m_bSplitToComponents)	{
		int pn = m_listPassive.getItemCount();
		for (int f = 0; f < pn; f++)	{
			if (m_listPassive.isIndexSelected(f))	{
				PgElementSet passive = (PgElementSet)m_geomList.elementAt(f);
				// The mesh is added to the update list before splitting, even if it turns out to
				// have a single component.
				m_intersectElementSet.addGeomToUpdateList(passive);	 // mark to update selected vertices
				PgElementSet subs[] = PwCleanMesh.splitIntoComponents(passive);
				
				// A mesh with one component is left unchanged.
				if (subs.length == 1) continue;
				int pn2 = subs.length;
				// The original object keeps its identity and displays by copying the first
				// component into it. Example: three components make the passive mesh equal to
				// subs[0], and subs[1] and subs[2] are added as new geometries.
				passive.copy(subs[0]);
				passive.setName(subs[0].getName());
				passive.update(passive);
				
				for (int p = 1; p < pn2; p++)	{
					// These are the displays of the original mesh, so each new component appears
					// wherever that mesh was shown.
					Vector pvec = ((PgElementSet)m_geomList.elementAt(f)).getDisplayList();
					int pn3 = pvec.size();
					for (int p1 = 0; p1 < pn3; p1++)	{
						PvDisplay pvd = (PvDisplay)pvec.elementAt(p1);
						pvd.addGeometry(subs[p]);;
						// Each display is updated only once, after the last component has been
						// added.
						if (p == pn2-1)
							pvd.update(pvd);
					}
					subs[p].update(subs[p]);
					m_intersectElementSet.addGeomToRemoveList(subs[p]);
				}				
			}
		}
		// The lists are rebuilt so the new components can be selected, and validate lays out the
		// panel again.
		updateGeomList();
		validate();
	}
	else
		super.actionPerformed(e);
}

/**
 * Same lazy class lookup as the constructor uses, turning a missing class into an unchecked error.
 */
static Class loadClass(String className) {
	try {
		return Class.forName(className);
	} catch(ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
}
}
