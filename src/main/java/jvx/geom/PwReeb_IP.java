/*
 * Builds the panel for a Reeb graph workshop: a function inspector with a Dijkstra distance
 * button, iso-value sliders with checkboxes choosing which isocurves to show, and four display
 * buttons. setParent binds the PwReeb parent, adds its function inspector and the info panels of
 * m_val and m_discr, and picks a starting function, so it must run before any event. The handlers
 * set the workshop's fields or call its methods, then send an update so the geometry or graph
 * redraws.
 */
package jvx.geom;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMultiLineLabel;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop_IP;

public class PwReeb_IP extends PjWorkshop_IP implements ItemListener {

	protected PwReeb m_pwReeb;
	protected PsPanel m_pFunc;
	protected Panel m_pSetFunc;
	protected Button m_bDijk;
	protected Panel m_pDijk;
	protected Panel m_pIso;
	protected Panel m_pCheckb;
	protected Panel m_pBut;
	protected PsPanel m_pIsoSliders;
	protected CheckboxGroup m_cbg;
	protected Checkbox m_cSmaller, m_cEqual, m_cBigger, m_cAll;
	protected Button m_bReebPolygon;
	protected Button m_bIrrCurves;
	protected Button m_bIrrVert;
	protected Button m_bShowFct;
	
	/**	
	 * Reeb graph interface panel.
	 */
	public PwReeb_IP()  {
		m_pFunc = new PsPanel();

		//--- function ---
		addSubTitle(PsConfig.getMessage(54138));
		add(new PsMultiLineLabel(
			PsConfig.getMessage(54351)));

		// function inspector:
		m_pSetFunc = new Panel();
		m_pSetFunc.setLayout(new BorderLayout());
		m_pFunc.add("Center",m_pSetFunc);

		//->		Panel  m_pDijk     , containing:
		m_pDijk    = new Panel ();
		//->			Button m_bDijk       {Dijkstra distance}
		m_bDijk = new Button(PsConfig.getMessage(54139));
		m_bDijk.addActionListener(this);
		m_pDijk.add(m_bDijk);
		//<-		~Panel
		m_pFunc.addSubTitle(PsConfig.getMessage(54140));
		m_pFunc.add(m_pDijk);

		add(m_pFunc);
		//<-	~PsPanel
	
		//--- isocurves ---
		addLine(1);
		addSubTitle(PsConfig.getMessage(54141));
		add(new PsMultiLineLabel(
			PsConfig.getMessage(54352)));
	
		//->	Panel
		m_pIso		     = new Panel (new BorderLayout());
		//->		PsPanel        	  "Center" containing:
		m_pIsoSliders      = new PsPanel ();
		m_pIso.add("Center",m_pIsoSliders);
		//->		Panel  	          "South"  containing:
		m_pCheckb          = new Panel ();
		//->			CheckboxGroup m_cbg    containing:
		m_cbg     = new CheckboxGroup();
		m_cSmaller = new Checkbox("<=",m_cbg,false);
		m_cSmaller.addItemListener(this);
		m_pCheckb.add(m_cSmaller);
		// "=" starts selected; choosing it sets m_showCurves to 0 in itemStateChanged.
		m_cEqual   = new Checkbox("=" ,m_cbg,true);
		m_cEqual.addItemListener(this);
		m_pCheckb.add(m_cEqual);
		m_cBigger  = new Checkbox(">=",m_cbg,false);
		m_cBigger.addItemListener(this);
		m_pCheckb.add(m_cBigger);
		m_cAll = new Checkbox(PsConfig.getMessage(54142),m_cbg,false);
		m_cAll.addItemListener(this);
		m_pCheckb.add(m_cAll);
		//<-		~Panel
		m_pIso.add("South",m_pCheckb);
		//<-	~Panel
		add(m_pIso);

		//--- display ---
		addLine(1);
		addSubTitle(PsConfig.getMessage(54143));
		//->	Panel m_pBut , containing:
		m_pBut             = new Panel (new GridLayout(2,2,8,3));
		//->		Button m_bReebPolygon
		m_bReebPolygon = new Button(PsConfig.getMessage(54144));
		m_bReebPolygon.addActionListener(this);
		m_pBut.add(m_bReebPolygon);
		//->		Button m_bIrrCurves
		m_bIrrCurves = new Button(PsConfig.getMessage(54145));
		m_bIrrCurves.addActionListener(this);
		m_pBut.add(m_bIrrCurves);
		//->		Button m_bIrrVert
		m_bIrrVert = new Button(PsConfig.getMessage(54146));
		m_bIrrVert.addActionListener(this);
		m_pBut.add(m_bIrrVert);
		//->		Button m_bShowFct
		m_bShowFct = new Button(PsConfig.getMessage(54147));
		m_bShowFct.addActionListener(this);
		m_pBut.add(m_bShowFct);
		//<-	~Panel
		add(m_pBut);
		//<- 	this workshop's panel finished.
	
		// return if inherited instance
		if (getClass() != PwReeb_IP.class)
			return;
		init();
	}

	/**	
	 * Initialization.
	 */
	public void init()  {
		super.init();
	}

	/**
	 * Get information text of IP.
	 */
	public String getNotice() {
		return PsConfig.getMessage(54353);
	}

	/**
	 * Return preferred dialog size.
	 */
	public Dimension getDialogSize() {
	    return new Dimension(450, 600);
	}

	/**	
	 * Set parent and connect with project and geometry.
	 */
	public void setParent(PsUpdateIf parent)  {
		super.setParent(parent);
		m_pwReeb = (PwReeb)parent;
		// fill options.
		PsPanel pInsp = (m_pwReeb.m_function).newInspector("_IP");
		m_pSetFunc.add(pInsp);
		m_pIsoSliders.add((m_pwReeb.m_val).getInfoPanel());
		m_pIsoSliders.add((m_pwReeb.m_discr).getInfoPanel());
		// Lays out the components added after construction.
		validate();

		PgVectorField vf=((PgPointSet)m_pwReeb.m_geom).getSelectedVectorField();
		// Without a selected field of one-value vectors, the function falls back to Dijkstra
		// distance from a one-entry index list holding 1.
		if (vf==null || vf.getDimOfVectors()!=1) {
			PiVector vi=new PiVector(1);
			vi.setEntry(0, 1);
			m_pwReeb.setDijkstraDistanceFunction(vi);
		}
		else m_pwReeb.setFunction(PdVector.flatten(vf.getVectors()));
	}

	/**
	 * Handle action events.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == m_bDijk) {
			// Gathers vertices tagged 1 as Dijkstra sources; e.g. tags on vertices 3 and 7 give
			// sources {3, 7}.
			PiVector indices=new PiVector(0);
			int vn=((PgPointSet)m_pwReeb.m_geom).getNumVertices();
			PdVector[] v=((PgPointSet)m_pwReeb.m_geom).getVertices();
			for (int i=0; i<vn; i++)
				if (((P_Vector)v[i]).hasTag(1)) 
					indices.addEntry(i);
			// With no tagged vertex, vertex 0 becomes the only source, so a distance function is
			// still set.
			if (indices.getSize()>0)
				m_pwReeb.setDijkstraDistanceFunction(indices);
			else {
				indices.addEntry(0);
				m_pwReeb.setDijkstraDistanceFunction(indices);
			}
			m_pwReeb.update(this);
			// compute Dijkstra distance from {selected} to all other nodes.
		}
		else if (source == m_bReebPolygon) {
			// Computes & displays the Reeb graph as a polygon.
			m_pwReeb.showReebGraph();
			// m_graph is checked for null; a hidden graph is made visible and updated, while a
			// visible one is left alone.
			if (m_pwReeb.m_graph != null)
				if (!m_pwReeb.m_graph.isVisible()) {
				m_pwReeb.m_graph.setVisible(true);
				m_pwReeb.m_graph.update(m_pwReeb.m_graph);
			}
		}
		else if (source == m_bIrrCurves) {
			// Computes & displays all isocurves of vertices with this value, in Reeb graph.
			m_pwReeb.makeIsocurves(new PdVector(m_pwReeb.intervalPartition),
								   m_pwReeb.m_irrIsocurves);
			// The curves were rebuilt at the values of intervalPartition; only a hidden
			// m_irrIsocurves is switched on and updated.
			if (!m_pwReeb.m_irrIsocurves.isVisible()) {
				m_pwReeb.m_irrIsocurves.setVisible(true);
				m_pwReeb.m_irrIsocurves.update(m_pwReeb.m_irrIsocurves);
			}
		}
		else if (source == m_bIrrVert) {
			// Selects all irregular vertices.
			m_pwReeb.showIrrVertices();
			// The geometry update makes the selection from showIrrVertices appear.
			m_pwReeb.m_geom.update(m_pwReeb.m_geom);
		}
		else if (source == m_bShowFct) {
			// Toggles display of function values as vertex labels.
			if (m_bShowFct.getLabel() == PsConfig.getMessage(54149)) {
				m_bShowFct.setLabel(PsConfig.getMessage(54147));
				m_pwReeb.showFunctionAsVertexLabels(false);
			}
			else {
				m_bShowFct.setLabel(PsConfig.getMessage(54149));
				m_pwReeb.showFunctionAsVertexLabels(true);
			}
			m_pwReeb.m_geom.update(m_pwReeb.m_geom);
		}
		else super.actionPerformed(e);
	}

	/**	
	 * Handle checkbox events.
	 */
	public void itemStateChanged(ItemEvent e){
		Object source = e.getSource();
		// Checking getState lets only the newly selected box act; the codes are 0 "=", 1 "<=", 2
		// ">=", 3 all, each followed by an update with m_val as the event.
		if ((source == m_cEqual) && m_cEqual.getState()) {
			m_pwReeb.m_showCurves = 0;
			m_pwReeb.update(m_pwReeb.m_val);
		}
		else if ((source == m_cSmaller) && m_cSmaller.getState()) {
			m_pwReeb.m_showCurves = 1;
			m_pwReeb.update(m_pwReeb.m_val);
		}
		else if ((source == m_cBigger) && m_cBigger.getState()) {
			m_pwReeb.m_showCurves = 2;
			m_pwReeb.update(m_pwReeb.m_val);
		}
		else if ((source == m_cAll) && m_cAll.getState()) {
			m_pwReeb.m_showCurves = 3;
			m_pwReeb.update(m_pwReeb.m_val);
		}
	}
}
