/*
 * Builds the control panel of a polygon refinement workshop: four exclusive algorithm checkboxes
 * (Chaikin, DLG, DFH, Linear), Refine and Coarsen buttons, a control-geometry toggle and a list of
 * applied steps. A button press records a step code through addSequenceEntry, runs the matching
 * static PwRefinePolygon method on either a single PgPolygon or a PgPolygonSet, and asks the
 * workshop to update. update rebuilds the list from m_refinementSequence with the same codes:
 * refine and coarsen are 2 and 3 for Chaikin, 0 and 1 for DLG, 6 and 7 for DFH, 4 and 5 for
 * Linear. setParent must run before any event.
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

import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.object.PsUpdateIf;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop_IP;

public class PwRefinePolygon_IP extends PjWorkshop_IP implements ItemListener {
	protected Button	 		m_bRefine;
	protected Button	 		m_bCoarsen;
	protected Checkbox 		    m_cChaikin;
	protected Checkbox 		    m_cDLG;
	protected Checkbox 		    m_cDFH;
	/**
	 * Selects the Linear algorithm; actionPerformed reaches Linear through its final else branch
	 * rather than by reading this state.
	 */
	protected Checkbox			m_cRefine;
	protected CheckboxGroup     m_gAlgorithm;
	protected List 				m_list;
	protected Checkbox			m_cShowControl;
	/**
	 * Workshop set by setParent; supplies the geometry, the single-polygon flag and the step
	 * sequence.
	 */
	protected PwRefinePolygon	m_wRefinePolygon;

public PwRefinePolygon_IP() {
	super();
	setTitle(PsConfig.getMessage(54170)); // "Refine Polygon"
	// Call init() only when this exact class is instantiated, not when a subclass is.
	if (this.getClass() == PwRefinePolygon_IP.class) init();
}
public Dimension getDialogSize() {return new Dimension(350,350);
}
public void init()	{
	super.init();

	m_bRefine = new Button( PsConfig.getMessage(54160) ); //"Refine" 
	m_bRefine.addActionListener(this);

	m_bCoarsen = new Button( PsConfig.getMessage(54171) ); //"Coarsen" 
	m_bCoarsen.addActionListener(this);

	m_gAlgorithm = new CheckboxGroup();
	// Chaikin starts selected, so a button press before any choice uses Chaikin.
	m_cChaikin = new Checkbox( PsConfig.getMessage( 54172 ), m_gAlgorithm, true ); //"Chaikin Refine/Coarsen"
	m_cChaikin.addItemListener(this);

	m_cDLG = new Checkbox( PsConfig.getMessage( 54173 ), m_gAlgorithm, false ); //"DLG Refine/Coarsen"
	m_cDLG.addItemListener(this);
	
	m_cDFH = new Checkbox( PsConfig.getMessage( true, 54000, "DFH" ), m_gAlgorithm, false );
	m_cDFH.addItemListener(this);
	
	m_cRefine = new Checkbox( PsConfig.getMessage( true, 54000, "Linear" ), m_gAlgorithm, false );
	m_cRefine.addItemListener(this);

	Container container = new Panel(new FlowLayout(FlowLayout.CENTER));
	// One row of four columns keeps the algorithm choices side by side.
	Container ctr= new Panel(new GridLayout(1,4) );
	ctr.add(m_cChaikin);
	ctr.add(m_cDLG);
	ctr.add(m_cDFH);
	ctr.add(m_cRefine);
	container.add(ctr);
	add(container);

	container = new Panel(new FlowLayout(FlowLayout.CENTER));
	container.add( m_bRefine );
	container.add( m_bCoarsen );
	add(container);
	
	container = new Panel(new FlowLayout(FlowLayout.CENTER));
	m_cShowControl = new Checkbox( PsConfig.getMessage(54174), false ); //"Show Control Geometry"
	m_cShowControl.addItemListener(this);
	container.add(m_cShowControl);
	add(container);

	container = new Panel(new GridLayout(1,1));
	m_list = new List( 4 );
	container.add( m_list );
	add(container);	
}
public String getNotice()	{
	return PsConfig.getMessage(58044); 
}

protected int getDialogButtons()
{
	int buttons = super.getDialogButtons();
	// ORs the flag value 8 into the inherited dialog buttons, keeping the others.
	return (buttons | 8);
}
/**
 * Only the control toggle is acted on; the algorithm checkboxes also notify here but are ignored,
 * since actionPerformed reads their state at press time.
 */
public void itemStateChanged(ItemEvent evt)
{
	Object source = evt.getSource();
	
	// Is invoked by show control geometry check box?
	if (source == m_cShowControl) {
	    m_wRefinePolygon.showControlGrid(m_cShowControl.getState());
		m_wRefinePolygon.update(m_wRefinePolygon);
		return;
	}
}
public void setParent(PsUpdateIf parent){
  super.setParent(parent);
  // Casts the parent to PwRefinePolygon; another parent type throws ClassCastException.
  m_wRefinePolygon = (PwRefinePolygon)parent;
}
public boolean update(Object event) {
	if (event == m_wRefinePolygon) {
		m_list.removeAll();
		// Reads the raw m_data array but stops at getSize, so only recorded entries are shown, and
		// an unknown code adds no line. Example: the sequence 2, 2, 3 lists the Chaikin refine
		// caption twice and then the Chaikin coarsen caption.
		PiVector v = m_wRefinePolygon.m_refinementSequence;
		int n = v.getSize();
		for (int i=0; i<n; i++) {
    		if ( v.m_data[i] == 2 )	   //"Chaikin Refine"
				m_list.add(PsConfig.getMessage(54175) ); 
    		else
    		if ( v.m_data[i] == 3 )  //"Chaikin Coarsen"
				m_list.add(PsConfig.getMessage(54176) ); 
    		else
    		if ( v.m_data[i] == 0 )	   //"DLG Refine"
				m_list.add(PsConfig.getMessage(54177) ); 
    		else
    		if ( v.m_data[i] == 1 )      //"DLG Coarsen"
				m_list.add(PsConfig.getMessage(54178) ); 
    		else
    		if ( v.m_data[i] == 6 )	   
				m_list.add(PsConfig.getMessage( true, 54000, "DFH Refine") ); 
            else
            if ( v.m_data[i] == 7 )  
                m_list.add(PsConfig.getMessage(true, 54000, "DFH Coarsen" ) );
          else
          if ( v.m_data[i] == 4 )	   
             m_list.add(PsConfig.getMessage( true, 54000, "Linear Refine" ) ); 
          else
          if ( v.m_data[i] == 5 )  
              m_list.add(PsConfig.getMessage(true, 54000, "Linear Coarsen" ) );
		}
		m_list.validate();
	}
	return super.update(event);
}
public void actionPerformed(ActionEvent evt) {

	Object source = evt.getSource();
	// Exactly one of poly and polyset is set from m_bSinglePolygon, and the branches below read
	// the same flag to pick the overload. The cast runs before the source check, so every action,
	// even one passed to super, needs the geometry type to match the flag.
	PgPolygon poly = null;
	PgPolygonSet polyset   = null;
	if (m_wRefinePolygon.m_bSinglePolygon)
	    poly = (PgPolygon)m_wRefinePolygon.getGeometry();
	else polyset = (PgPolygonSet)m_wRefinePolygon.getGeometry();

	if (source == m_bRefine) {
		if (m_cChaikin.getState()) {
		    // The step is recorded before the geometry changes; the update that follows lists it.
		    m_wRefinePolygon.addSequenceEntry(2);
			if ( m_wRefinePolygon.m_bSinglePolygon)
			    PwRefinePolygon.refineChaikin(poly);
			else PwRefinePolygon.refineChaikin(polyset);
			m_wRefinePolygon.update(m_wRefinePolygon);
		} else
		if (m_cDLG.getState()) {
		    m_wRefinePolygon.addSequenceEntry(0);
			if (m_wRefinePolygon.m_bSinglePolygon)
			    PwRefinePolygon.refineDLG(poly);
			else PwRefinePolygon.refineDLG(polyset);
			m_wRefinePolygon.update(m_wRefinePolygon);
		} else
		if (m_cDFH.getState()) {
		  m_wRefinePolygon.addSequenceEntry(6);
		  // DFH refinement takes the four-point mask from getFourPointMask, while DFH coarsening
		  // below passes no mask.
		  if (m_wRefinePolygon.m_bSinglePolygon)
		      PwRefinePolygon.refineDFH(poly, PwRefinePolygon.getFourPointMask());
		  else PwRefinePolygon.refineDFH(polyset, PwRefinePolygon.getFourPointMask());
		  m_wRefinePolygon.update(m_wRefinePolygon);
		} else { // refinement with linear refinement mask
		  // Reached whenever Chaikin, DLG and DFH are all unselected, which within the group means
		  // Linear.
		  m_wRefinePolygon.addSequenceEntry(4);
		  if (m_wRefinePolygon.m_bSinglePolygon)
		      PwRefinePolygon.refineLinear(poly);
		  else PwRefinePolygon.refineLinear(polyset);
		  m_wRefinePolygon.update(m_wRefinePolygon);
		} 
	} else
	if (source == m_bCoarsen) {
		if (m_cChaikin.getState()) {
		    m_wRefinePolygon.addSequenceEntry(3);
			if ( m_wRefinePolygon.m_bSinglePolygon)
		        PwRefinePolygon.coarsenChaikin(poly);
		    else PwRefinePolygon.coarsenChaikin(polyset);
			m_wRefinePolygon.update(m_wRefinePolygon);
		} else
		if (m_cDLG.getState()) {
		    m_wRefinePolygon.addSequenceEntry(1);
			if ( m_wRefinePolygon.m_bSinglePolygon)
		        PwRefinePolygon.coarsenDLG(poly);
		    else PwRefinePolygon.coarsenDLG(polyset);
			m_wRefinePolygon.update(m_wRefinePolygon);
		} else 
        if (m_cDFH.getState()) {
            m_wRefinePolygon.addSequenceEntry(7);
            if ( m_wRefinePolygon.m_bSinglePolygon)
                PwRefinePolygon.coarsenDFH(poly);
            else PwRefinePolygon.coarsenDFH(polyset);
            m_wRefinePolygon.update(m_wRefinePolygon);
        } else {
            m_wRefinePolygon.addSequenceEntry(5);
          if ( m_wRefinePolygon.m_bSinglePolygon)
              PwRefinePolygon.coarsenLinear(poly);
          else PwRefinePolygon.coarsenLinear(polyset);
          m_wRefinePolygon.update(m_wRefinePolygon);
        }
        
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
