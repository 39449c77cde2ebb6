/*
 * Provides an input panel that edits the flags of a PwMarkWithSphere workshop and triggers its
 * sphere operations. The init method builds the widgets. The setParent method must then bind the
 * panel to a workshop before any event arrives, because update and both handlers read
 * m_pwWorkshop. Checkbox changes write the workshop's flags, recompute its marks or circle, and
 * then update the affected geometry. The clip and split buttons build an implicit sphere function
 * from the workshop's center and radius and pass it to PwClip or PwIntersectWithFunction.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;

import jvx.project.PjWorkshop_IP;

/** Graphical input panel for Workshop to apply a sphere to a polyhedron
 * and to mark the vertices intersecting the sphere. Additional functions 
 * to clip and split display.
 *
 */

public class PwMarkWithSphere_IP extends PjWorkshop_IP implements ItemListener{

	protected PwMarkWithSphere	m_pwWorkshop;
	protected PsPanel			m_pSliderPanel;
	protected Checkbox			m_cInvert;
	protected Checkbox			m_cMarkElements;
	protected Checkbox			m_cAddToSelection;
	protected Checkbox			m_cVisCircle;
	protected Checkbox			m_cVisSphere;
	protected Button			m_bClip;
	protected Button			m_bSplit;


/** 
 * Constructor which initializes the panel only if this is not an instance of a subclass.
 */
public PwMarkWithSphere_IP()	{
	// Only an exact instance runs init here; a subclass object skips it, so init is not called
	// from this constructor before the subclass constructor body has run.
	if (getClass() == PwMarkWithSphere_IP.class)
		init();
}

/**
 * Initialize the panel.
 */
public void init() {
	super.init();
	setTitle(PsConfig.getMessage(54309));

	// Add panel for parameter sliders.
	m_pSliderPanel= new PsPanel();
	add(m_pSliderPanel);
    Panel pAll= new Panel(new GridLayout(1, 2));

	// Add check box to view circle or sphere.
	CheckboxGroup group= new CheckboxGroup();
    m_cVisCircle= new Checkbox(PsConfig.getMessage(48025), group, true);
	m_cVisCircle.addItemListener(this);
	pAll.add(m_cVisCircle);

	m_cVisSphere= new Checkbox(PsConfig.getMessage(48026), group, false);
	m_cVisSphere.addItemListener(this);
	pAll.add(m_cVisSphere);
	add(pAll);
	pAll= new Panel(new GridLayout(2, 2));

	// Add check box for invert marks.
	m_cInvert= new Checkbox(PsConfig.getMessage(48019));
	m_cInvert.addItemListener(this);
	pAll.add(m_cInvert);
	
	// Add check box for mark elements.
	m_cMarkElements= new Checkbox(PsConfig.getMessage(48020));
	m_cMarkElements.addItemListener(this);
	pAll.add(m_cMarkElements);

	// Add check box for workshop to add marked vertices to current selection.
	m_cAddToSelection= new Checkbox(PsConfig.getMessage(48021));
	m_cAddToSelection.addItemListener(this);
	pAll.add(m_cAddToSelection);
	add(pAll);
	pAll= new Panel();
	m_bClip= new Button(PsConfig.getMessage(48027));
	m_bClip.addActionListener(this);
	pAll.add(m_bClip);
	m_bSplit= new Button(PsConfig.getMessage(48028));
	m_bSplit.addActionListener(this);
	pAll.add(m_bSplit);
	add(pAll);
}

/**
 * Set parent for the panel. Automatically updates panel if parent has changed.
 * @param parent parent.
 */
public void setParent(PsUpdateIf parent){
	super.setParent(parent);
	// The cast throws ClassCastException if the parent is not a PwMarkWithSphere; every later
	// handler depends on this field being set.
	m_pwWorkshop= (PwMarkWithSphere)parent;

	// Create slider panel.
	m_pSliderPanel.removeAll();
	m_pSliderPanel.add(m_pwWorkshop.m_Radius.newInspector("_IP"));
	m_pSliderPanel.add(m_pwWorkshop.m_center_IP);
	m_cInvert.setState(m_pwWorkshop.m_bInvertMarks);
	m_cMarkElements.setState(m_pwWorkshop.m_bMarkElem);
	m_cAddToSelection.setState(m_pwWorkshop.m_bAddToSelection);
	m_cVisCircle.setState(m_pwWorkshop.m_bVisCircle);
	// Both boxes share one CheckboxGroup, so the sphere box takes the opposite of the circle flag
	// and exactly one of them shows as selected.
	m_cVisSphere.setState(!m_pwWorkshop.m_bVisCircle);
	validate();
}

/** 
* Update panel according to the state of the parent. Enable clip and split according to dimension of parent.
*/
public boolean update(Object event) {
	// Clip and split read coordinates 0 to 2 of the sphere center and use three variables u, v and
	// w, so they are enabled only for three-dimensional vertices.
	boolean bIsThreeD = ((PgGeometry)(m_pwWorkshop.m_geom)).getDimOfVertices()==3;
	m_bClip.setEnabled(bIsThreeD);
	m_bSplit.setEnabled(bIsThreeD);
	return super.update(event);
}

/** 
 *  Gives the buttons of the dialog box.
 */
protected int getDialogButtons(){
	return 4;
}

/**
 * Specifies notice.
 * @return The notice for the parameter dialog displayed for this operator.
 */
public String getNotice(){
	return PsConfig.getMessage(54310);
}

	/** 
	 * Handle item state changes.
	 */
public void itemStateChanged(ItemEvent e) {
	Object source= e.getSource();

	if (source == m_cInvert) {
		// Invert marks.
		m_pwWorkshop.m_bInvertMarks= m_cInvert.getState();
		// invertMarks runs on every toggle, whether the box was checked or unchecked, so each
		// click flips the vertex marks; element marks are then rederived so they follow the
		// flipped vertices.
		m_pwWorkshop.invertMarks();
		if (m_pwWorkshop.m_bMarkElem)
			m_pwWorkshop.markElementsFromVertices();
		m_pwWorkshop.m_geom.update(m_pwWorkshop.m_geom);
	} else if (source == m_cMarkElements) {
		// Mark Elements.
		m_pwWorkshop.m_bMarkElem= m_cMarkElements.getState();
		// Unchecking removes element marks only when the geometry is a PgElementSet; other
		// geometries are just updated.
		if (m_cMarkElements.getState())
			m_pwWorkshop.markElementsFromVertices();
		else if (m_pwWorkshop.m_geom instanceof PgElementSet)
			PwMarkWithSphere.removeMarks((PgElementSet)(m_pwWorkshop.m_geom));
		m_pwWorkshop.m_geom.update(m_pwWorkshop.m_geom);
	} else if (source == m_cAddToSelection) {
		// Add to selection.
		m_pwWorkshop.m_bAddToSelection= m_cAddToSelection.getState();
	} else if (source == m_cVisCircle || source == m_cVisSphere) {
		// Both boxes of the group arrive here, and the flag is always read from the circle box;
		// the circle is recomputed with the stored normal and vertex count and its own geometry is
		// updated.
		m_pwWorkshop.m_bVisCircle= m_cVisCircle.getState();
		m_pwWorkshop.computeCircle(m_pwWorkshop.m_normal, m_pwWorkshop.m_numVertOfCircle);
		m_pwWorkshop.m_circle.update(m_pwWorkshop.m_circle);
	}
}

public void actionPerformed(ActionEvent e){
	Object source= e.getSource();
	if (source == m_bClip) {
		PwClip cl= new PwClip();
		cl.setGeometry(m_pwWorkshop.m_geom);
		PdVector v= m_pwWorkshop.m_centerOfSphere;
		// The function is the squared distance to the center minus the squared radius, so its zero
		// level is the sphere and inside points are negative; for center (1,2,3) and radius 2 it
		// reads "(1.0-u)*(1.0-u)+(2.0-v)*(2.0-v)+(3.0-w)*(3.0-w)-4.0".
		cl.setFunction("("+v.m_data[0]+"-u)*("+v.m_data[0]+"-u)+("+v.m_data[1]+"-v)*("+v.m_data[1]+"-v)+("+v.m_data[2]+"-w)*("+v.m_data[2]+"-w)"+ "-" + m_pwWorkshop.m_Radius.getValue()*m_pwWorkshop.m_Radius.getValue());
		cl.setLevel(0.0);
		// The invert checkbox state is passed to setEnabledPositive, which ties the clipped side
		// to the current invert setting.
		cl.setEnabledPositive(m_cInvert.getState());
		cl.clipAtFunction();
		m_pwWorkshop.m_geom.update(m_pwWorkshop.m_geom);
	} else if (source == m_bSplit) { 
		PwIntersectWithFunction cl= new PwIntersectWithFunction();
		cl.setGeometry(m_pwWorkshop.m_geom);
		PdVector v= m_pwWorkshop.m_centerOfSphere;
		cl.setFunction("("+v.m_data[0]+"-u)*("+v.m_data[0]+"-u)+("+v.m_data[1]+"-v)*("+v.m_data[1]+"-v)+("+v.m_data[2]+"-w)*("+v.m_data[2]+"-w)"+ "-" + m_pwWorkshop.m_Radius.getValue()*m_pwWorkshop.m_Radius.getValue());
		cl.setLevel(0.0);
		// The split returns a new element set, which is added to every display that shows the
		// original geometry.
		PgElementSet es=cl.splitAtFunction();
		Enumeration e1= ((PgGeometry)(m_pwWorkshop.m_geom)).getDisplays();
		while (e1.hasMoreElements())
			((PvDisplayIf)e1.nextElement()).addGeometry(es);
		m_pwWorkshop.m_geom.update(m_pwWorkshop.m_geom);
	} else
		super.actionPerformed(e);
}

}
