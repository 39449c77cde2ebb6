/*
 * Builds the control panel of a mesh refinement workshop and keeps it in step with that workshop.
 * The panel holds thirteen refinement checkboxes in one exclusive group, refine and undo buttons,
 * a control-geometry toggle, a list of applied steps and a description label. Selecting a checkbox
 * writes its type code, 0 to 12, into the workshop's m_lastRefinement and shows the
 * DESCRIPTION_TEXT entry for that code. Pressing refine calls the matching workshop method and
 * then asks the workshop to update. update reads m_lastRefinement and m_refineSequence back to set
 * the selection, the description and the list, so both directions must share one code numbering;
 * setParent must run before any event or update.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMultiLineLabel;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop_IP;

public class PwRefineElementSet_IP extends PjWorkshop_IP implements ItemListener {

	/**
	 * Workshop this panel drives, set by setParent; every handler dereferences it.
	 */
	protected PwRefineElementSet 	m_workshop;
	/**
	 * Groups the thirteen refinement checkboxes so that selecting one deselects the others;
	 * m_cShowControl is not part of it.
	 */
	protected CheckboxGroup m_gRefine;
	protected Checkbox	m_cRivara;
	protected Checkbox	m_cDooSabin;
	protected Checkbox	m_cIntoFour;
	protected Checkbox	m_cButterfly;
	protected Checkbox	m_cQuadrisection;
	protected Checkbox	m_cCatmullClark;
	protected Checkbox	m_cLoop;
	protected Checkbox	m_cSqrt3;	
	
	protected Checkbox	m_cSqrt2;
	protected Checkbox	m_cSqrt2Quad;
	protected Checkbox	m_cSqrt2QuadFlat;
	protected Checkbox	m_cBarycentric;
	protected Checkbox	m_cSplitCentral;
	/**
	 * Independent toggle for displaying the control grid, outside m_gRefine.
	 */
	protected Checkbox	m_cShowControl;
	protected Button	m_bRefine;
	protected Button	m_bUndo;
	/**
	 * Shows the steps recorded in the workshop's m_refineSequence and is rebuilt on every workshop
	 * update.
	 */
	protected List		m_list;
	protected PsMultiLineLabel m_description;
	
	/** Description texts, indexed by refinement type. */
	protected static final String[] DESCRIPTION_TEXT;
	static {
		// Entries 0 to 7 come from message ids and entries 8 to 12 from getMessage with a built-in
		// fallback text. The array position must equal the refinement type code used in update and
		// itemStateChanged, e.g. code 9 (Barycentric) reads index 9. Index 8 describes the
		// cell-based Sqrt(2) scheme, 10 the face-based smooth variant, 11 the flat quad variant.
		DESCRIPTION_TEXT = new String[] {
			PsConfig.getMessage(58034),
			PsConfig.getMessage(58035),
			PsConfig.getMessage(58036),
			PsConfig.getMessage(58037),
			PsConfig.getMessage(58038),
			PsConfig.getMessage(58039),
			PsConfig.getMessage(58040),
			PsConfig.getMessage(58041),
		    PsConfig.getMessage(true, 58000,
		    	"Sqrt(2) (or 4-8) Subdivision (Luiz Velho and Denis Zorin): New vertices will be inserted at the mid points of cells. The default cells are two neighbouring triangles, not triangular faces or triangles without cell neighbour are used as cells. Each cell gets parted into triangles, each touching two of the original cell vertices and the new cell mid point. The new position of an original vertex touching n cells gets recomputed by blending half its original position with 1/(2n) times the sum of all old neighbouring vertices."),
		    PsConfig.getMessage(true, 58000,
		    	"Barycentric subdivision scheme: splits each element of valence k in 2*k triangles."),
		    PsConfig.getMessage(true, 58000,
		    	"Sqrt(2) (or 4-8) Subdivision (Luiz Velho and Denis Zorin): New vertices will be inserted at the mid points of faces. New faces are built fromneighbouring old vertices and the two new vertices in adjacent faces. The new position of an original vertex touching n faces gets recomputed by blending half its original position with 1/(2n) times the sum of all old neighbouring vertices."),
		    PsConfig.getMessage(true, 58000,
		    	"Sqrt(2) Quad Refinement New vertices will be inserted at the mid points of faces. New faces are built from neighbouring old vertices and the two new vertices in adjacent faces."),
		    PsConfig.getMessage(true, 58000,
		    	"Central split by inserting a mid point to each face and connecting it to all vertices of theface by new edges."),
		};
	}
	
public PwRefineElementSet_IP() {
	super();
	
	// Set Panel Title.
	setTitle(PsConfig.getMessage(54150)); // Refine ...
	
	// Call init() only when this exact class is instantiated,
	// not when a subclass is.
	if (this.getClass() == PwRefineElementSet_IP.class) init();
}

/**
 * Builds the widgets and adds them in a fixed top-to-bottom order: three checkbox grids, refine
 * and undo buttons, the control toggle, the step list and the description.
 */
public void init() {
	super.init();

	
	
	Container container;
	// The three grids split the group's checkboxes, pBtn getting six, pMacro four and pMode three;
	// all share m_gRefine whichever grid shows them.
	Container pBtn      = new Panel(new GridLayout(3,2));
	Container 	pMacro	= new Panel(new GridLayout(2,2));
	Container 	pMode	= new Panel(new GridLayout(2,2));

	// set up global quadrisection mode checkbox
    m_gRefine = new CheckboxGroup();
	m_cIntoFour = new Checkbox(PsConfig.getMessage(54151), m_gRefine, false); 
	m_cIntoFour.addItemListener(this);
	pBtn.add(m_cIntoFour);
	
	// Set up quadrisection mode checkbox.
	m_cQuadrisection = new Checkbox( PsConfig.getMessage(54152), m_gRefine, false); 
	m_cQuadrisection.addItemListener(this);
	pBtn.add(m_cQuadrisection);
	
	// Set up butterfly mode checkbox.
	m_cButterfly = new Checkbox( PsConfig.getMessage(54153), m_gRefine, false); 
	m_cButterfly.addItemListener(this);
	pMacro.add(m_cButterfly);

	// Set up loop checkbox.
	m_cLoop = new Checkbox( PsConfig.getMessage(54154), m_gRefine, false); 
	m_cLoop.addItemListener(this);
	pMacro.add(m_cLoop);

	// Set up Sqrt2 subdivision scheme.
	m_cSqrt2 = new Checkbox( PsConfig.getMessage(54155), m_gRefine, false); 
	m_cSqrt2.addItemListener(this);
	pMacro.add(m_cSqrt2);

	// Set up Sqrt3 subdivision scheme.
	m_cSqrt3 = new Checkbox( PsConfig.getMessage(54156), m_gRefine, false); 
	m_cSqrt3.addItemListener(this);
	pMacro.add(m_cSqrt3);

	// Set up Doo-Sabin subdivision mode checkbox.
	m_cDooSabin = new Checkbox( PsConfig.getMessage(54157), m_gRefine, true); 
	m_cDooSabin.addItemListener(this);
	pMode.add(m_cDooSabin);
	
	// Set up Catmull-Clark subdivision surface checkbox.
	m_cCatmullClark = new Checkbox( PsConfig.getMessage(54158), m_gRefine, false); 
	m_cCatmullClark.addItemListener(this);
	pMode.add(m_cCatmullClark);

	// Set up Rivara Mode checkbox.
	m_cRivara = new Checkbox( PsConfig.getMessage(54159), m_gRefine, false); 
	m_cRivara.addItemListener(this);
	pBtn.add(m_cRivara);

	m_cBarycentric =  new Checkbox( PsConfig.getMessage(true, 54000, "Barycentric"),  m_gRefine, false);
	m_cBarycentric.addItemListener(this);
	pBtn.add(m_cBarycentric);
	
	m_cSqrt2Quad = new Checkbox( PsConfig.getMessage(true, 54000, "Sqrt(2) (Quad) Smooth"),  m_gRefine, false);
	m_cSqrt2Quad.addItemListener(this);
	pMode.add(m_cSqrt2Quad);
	
	m_cSqrt2QuadFlat = new Checkbox( PsConfig.getMessage(true, 54000, "Sqrt(2) (Quad) Flat"),  m_gRefine, false);
	m_cSqrt2QuadFlat.addItemListener(this);
	pBtn.add(m_cSqrt2QuadFlat);
	
    m_cSplitCentral = new Checkbox( PsConfig.getMessage(true, 54000, "Central Split"),  m_gRefine, false);
	m_cSplitCentral.addItemListener(this);
	pBtn.add(m_cSplitCentral);
    
	
	// Add radiobutton panel and separation line.
	add(pBtn);
	addLine(1);

	// Add subdivision mode panel and separation line.
	add(pMacro);
	addLine(1);

	add(pMode);
	
	
	// Set up refine and undo buttons.
    Container pButtons = new Panel();
    pButtons.setLayout(new FlowLayout(FlowLayout.CENTER));
	// Both buttons report to actionPerformed, which tells them apart by event source.
	m_bRefine = new Button( PsConfig.getMessage(54160) );
 	m_bRefine.addActionListener(this);
    pButtons.add(m_bRefine);
	
	m_bUndo = new Button( PsConfig.getMessage(54161) );
 	m_bUndo.addActionListener(this);
    pButtons.add(m_bUndo);
    
    add(pButtons);

    
    
	// Set up check box to turn on display of control geometry.
    container = new Panel(new FlowLayout(FlowLayout.CENTER));    	
	m_cShowControl = new Checkbox( PsConfig.getMessage(54162), false );
	m_cShowControl.addItemListener(this);
	container.add(m_cShowControl);

	// Set up list of refinement operations.
	add(container);
    container = new Panel(new GridLayout(1,1));
    // Four visible rows; longer sequences scroll.
    m_list = new List(4);
    container.add(m_list);
	add(container);
	
	// Set up description field.
    m_description = new PsMultiLineLabel();
    // Doo-Sabin is the only checkbox created selected, so the label starts with index 2,
    // Doo-Sabin's type code.
    m_description.setText(DESCRIPTION_TEXT[2]);
    PsPanel pDescription = new PsPanel();
    pDescription.setInsetSize(10);
    pDescription.setBorderType(3);
    pDescription.add(m_description);
    this.add(pDescription);    
}

public Dimension getDialogSize() { return new Dimension(400,560); }

public String getNotice() {
	return PsConfig.getMessage(58043); 
}

/**
 * Adds the flag value 8 to the inherited dialog button set with a bitwise OR, so flags already
 * present are kept.
 */
protected int getDialogButtons() {
	int buttons = super.getDialogButtons();
	return (buttons | 8);
}
/**
 * Stores the parent cast to PwRefineElementSet; a parent of any other type throws
 * ClassCastException here.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	m_workshop = (PwRefineElementSet)parent;
}

/**
 * Refreshes the panel only when the event is the workshop itself; super.update is called in every
 * case.
 */
public boolean update(Object event) {
	if (event == m_workshop) {
		// Manage show control geometry check box.
		setState(m_cShowControl, m_workshop.isShowingControlGrid());

		// Manage refinement checkbox group.
		Checkbox checkbox = null;
		// Maps the type code to its checkbox with the numbering used in itemStateChanged, e.g. 6
		// picks m_cLoop; a code outside 0 to 12 leaves checkbox null.
		int lastRefinement = m_workshop.m_lastRefinement;
		if (lastRefinement == 3)
			checkbox = m_cButterfly;
		else
		if (lastRefinement == 2)
			checkbox = m_cDooSabin;
		else
		if (lastRefinement == 1)
			checkbox = m_cRivara;
		else
		if (lastRefinement == 0)
			checkbox = m_cIntoFour;
		else
		if (lastRefinement == 4)
			checkbox = m_cQuadrisection;
		else
		if (lastRefinement == 5)
			checkbox = m_cCatmullClark;
		else
		if (lastRefinement == 6)
			checkbox = m_cLoop;		
		else
		if (lastRefinement == 7)
			checkbox = m_cSqrt3;		
		 else
         if (lastRefinement == 8)
                checkbox = m_cSqrt2;           
         else        
         if (lastRefinement == 9)
            checkbox = m_cBarycentric;
         else
         if (lastRefinement == 10)
            checkbox = m_cSqrt2Quad;
         else
         if (lastRefinement == 11)
            checkbox = m_cSqrt2QuadFlat;
         else
         if (lastRefinement == 12)
            checkbox = m_cSplitCentral;
		

		// Manage description label.
		if (checkbox != m_gRefine.getSelectedCheckbox()) {
			// Selection and description are replaced only when they differ, so repeated updates
			// with an unchanged type leave the label alone.
			m_gRefine.setSelectedCheckbox(checkbox);
			m_description.setText(DESCRIPTION_TEXT[lastRefinement]);
			m_description.validate();
		}
		
		// Manage list of invoked refinement operations.
		m_list.removeAll();
		// Each recorded code becomes one list line. Codes 0 and 4 reuse the checkbox captions
		// 54151 and 54152, the others use separate step captions, and a code outside 0 to 12 adds
		// no line, so the list can be shorter than the sequence.
		PiVector v = m_workshop.m_refineSequence;
		int n = v.getSize();
		for (int i=0; i<n; i++) {
			int entry = v.getEntry(i);
						    
			if ( entry == 3 )
                m_list.add(PsConfig.getMessage(54163)); 
            else
            if ( entry == 2 )
                m_list.add(PsConfig.getMessage(54164)); 
            else
            if ( entry == 1 )
                m_list.add(PsConfig.getMessage(54165)); 
            else
			if ( entry == 0 )
				m_list.add(PsConfig.getMessage(54151)); 
			else
            if ( entry == 4 )
                m_list.add(PsConfig.getMessage(54152)); 
            else
            if ( entry == 5 )
                m_list.add(PsConfig.getMessage(54166)); 
            else
			if ( entry == 6 )
				m_list.add(PsConfig.getMessage(54167)); 
            else
            if ( entry == 7 )
                m_list.add(PsConfig.getMessage(54168)); 
            else
            if ( entry == 8 )
                m_list.add(PsConfig.getMessage(54169)); 
			
			else
            	if ( entry == 9 )         
                m_list.add(PsConfig.getMessage(true, 54000, "Barycentric")); 
            else
            	if ( entry == 10 )
				m_list.add(PsConfig.getMessage(true, 54000, "Sqrt(2) (Quad) Smooth"));
            else
            	if ( entry == 11 )
                m_list.add(PsConfig.getMessage(true, 54000, "Sqrt(2) (Quad) Flat")); 
            else
            	if ( entry == 12 )
                m_list.add(PsConfig.getMessage(true, 54000, "Central Split")); 
		}		
		m_list.validate();
		
	}
	return super.update(event);
}

/**
 * Handles the control toggle and the refinement group; the mesh itself is only refined when the
 * refine button is pressed.
 */
public void itemStateChanged(ItemEvent evt) {
	Object source = evt.getSource();
	
	// Is invoked by show control geometry check box?
	if (source == m_cShowControl) {
	    // Passes the new toggle state to the workshop and triggers its update, then returns
	    // because the toggle carries no refinement type.
	    m_workshop.showControlGrid(m_cShowControl.getState());
		m_workshop.update(m_workshop);
		return;
	}
	
	// Has any refinement check box been checked?
	int refineType = -1;
	if (source == m_cRivara)
		refineType = 1;
	else
	if (source == m_cDooSabin)
		refineType = 2;
	else
	if (source == m_cIntoFour)
		refineType = 0;
	else
	if (source == m_cButterfly)
		refineType = 3;
	else
	if (source == m_cQuadrisection)
		refineType = 4;
	else
	if (source == m_cCatmullClark)
		refineType = 5;
	else
	if (source == m_cLoop) {
		refineType = 6;
	}
	else
	if (source == m_cSqrt3){
		refineType = 7;
	}
	else
    if (source == m_cSqrt2){
        refineType = 8;
	}
    else
    if (source == m_cBarycentric){
        refineType = 9;
    }
    else
    if (source == m_cSqrt2Quad){
        refineType = 10;
    }
    else
    if (source == m_cSqrt2QuadFlat){
        refineType = 11;
    }
    else
    if (source == m_cSplitCentral){
        refineType = 12;
    }
    

	// If one of the refinement check boxes has been selected
	// remember it and show its description.
	if (refineType != -1) {
		// Writing m_lastRefinement keeps the workshop in step, so a later update reselects this
		// checkbox instead of reverting it. Example: clicking Sqrt(3) stores 7 and shows
		// DESCRIPTION_TEXT[7].
		m_workshop.m_lastRefinement = refineType;
		m_description.setText(DESCRIPTION_TEXT[refineType]);
		m_description.repaint();
	}  
}
/**
 * Refine calls the workshop method of the selected refinement checkbox, undo reverts the last
 * step, and every other source goes to super.
 */
public void actionPerformed(ActionEvent evt) {
	Object source = evt.getSource();
	
	if (source == m_bRefine) {
		// refine the element set.
		try { 
			// The checks run in a fixed order, but a CheckboxGroup allows at most one selection,
			// so at most one refine method runs; if none is selected nothing is refined, yet the
			// workshop update still runs.
			if (m_cRivara.getState())
				m_workshop.refineRivara();
			else
			if (m_cIntoFour.getState())
				m_workshop.refineGlobalIntoFour();
			else
			if (m_cDooSabin.getState())
				m_workshop.refineDooSabin();
			else
			if (m_cButterfly.getState())
				m_workshop.refineButterfly();
			else
			if (m_cLoop.getState())
				m_workshop.refineLoop();
			else
			if (m_cQuadrisection.getState())
				m_workshop.refineQuadrisection();
			else
			if (m_cCatmullClark.getState())
				m_workshop.refineCatmullClark();
			else
			if (m_cSqrt3.getState())
				m_workshop.refineSqrt3();
            else
            if (m_cSqrt2.getState())
                m_workshop.refineSqrt2();
            else
            if (m_cBarycentric.getState())
                m_workshop.refineBarycentric();
            else
            if (m_cSqrt2Quad.getState())
                m_workshop.refineQuadSqrt2();
            else
            if (m_cSqrt2QuadFlat.getState())
                m_workshop.refineQuadSqrt2Flat();
            else
            if (m_cSplitCentral.getState())
                m_workshop.refineSplitCentral();
          
            
			// Asks the workshop to update with itself as event, the same event value that update
			// here reacts to by rebuilding selection, description and list.
			m_workshop.update(m_workshop);
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError the error is reported through PsDebug.outOfMemory between two
			// console prints and the method returns, skipping the workshop update.
			System.out.println("Hey");
			PsDebug.outOfMemory(e);
			System.out.println("Heya");
			return;
		}
	} else
	if (source == m_bUndo) {
		// Undo last refinement step.
		m_workshop.undo();
		// Same update call as after refining, so the panel re-reads the workshop state after undo.
		m_workshop.update(m_workshop);
	} 
	else super.actionPerformed(evt);
}
/**
 * Looks up a class by name and rethrows a missing class as NoClassDefFoundError carrying the
 * original message.
 */
static Class class$(String className) {
	try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
}
}
