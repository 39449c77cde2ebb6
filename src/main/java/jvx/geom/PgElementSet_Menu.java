/*
 * Extends a geometry's method menu with entries for polygonal meshes and carries out the entry a
 * user picks. init lets the parent menu build the point-set menus first, then places labels from
 * m_elementSetMethod into named submenus for fixing, analysis, texture, transformation, boundary,
 * vector fields and simulation. applyMethod offers the picked label to the parent first. If the
 * parent does not handle it, the label is turned back into its position in m_elementSetMethod, and
 * a switch on the MTHD constants either changes the mesh in place or opens a workshop in a dialog.
 * The constants, the label array and the switch cases are tied together only by position.
 */
package jvx.geom;

import java.awt.Color;
import java.awt.Menu;
import java.util.Enumeration;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PuCleanMesh;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.objectGui.PsMethodMenu;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;

import jvx.cellular.PnCellOperator;
import jvx.cellular.PnMinesweeper;
import jvx.cellular.PwSnake;
import jvx.curve.PgTube;
import jvx.numeric.PnDiriEnergy;
import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_Dialog;
import jvx.surface.PgParmSurface;
import jvx.thirdParty.acmeGui.ErrorBox;
import jvx.thirdParty.acmeGui.YesNoBox;
import jvx.vector.PwHodge;
import jvx.vector.PwIntegralLine;
import jvx.vector.PwIntegralLineSet;
import jvx.vector.PwIntegralLine_Dialog;
import jvx.vector.PwIsoline;
import jvx.vector.PwLIC;
import jvx.vector.PwRotDiv;
import jvx.vector.PwScalarField;
import jvx.vector.PwSeeds;

/**
 * Menu for PgElementSet geometries, layered on the point-set menu; every label this class adds or
 * handles comes from m_elementSetMethod.
 */
public class PgElementSet_Menu extends PgPointSet_Menu {

	/**
	 * Each MTHD constant is the index of its label in m_elementSetMethod, and applyMethod switches
	 * on that index, so a constant, its array entry and its case must keep the same number; for
	 * example MTHD_SIMPLIFY is 14, its label is the fifteenth entry (message 51014), and case 14
	 * opens the simplify workshop.
	 */
	public static final int 	MTHD_COLOR_FROM_GAUSS_CURVATURE = 0;
	public static final int 	MTHD_MEAN_CURVATURE_NORMALS = 1;
	public static final int  	MTHD_PRINCIPAL_CURVATURE = 2;
	public static final int  	MTHD_PRINCIPAL_CURVATURE_AREA = 3;
	public static final int  	MTHD_PRINCIPAL_CURVATURE_ANGLE = 4;
	public static final int  	MTHD_NON_CONFORMING = 5;
	public static final int 	MTHD_CONFORMING = 6;
	public static final int 	MTHD_CONFORMING_TO_FULL = 7;
	public static final int  	MTHD_NON_CONFORMING_TO_FULL = 8;
	public static final int 	MTHD_NON_CONFORMING_TO_QUARTER = 9;
	public static final int 	MTHD_MODELING = 10;
	public static final int 	MTHD_CELLOPERATOR = 11;
	public static final int 	MTHD_MINESWEEPER = 12;
	public static final int 	MTHD_RIVARA_BISECTION = 13;
	public static final int 	MTHD_SIMPLIFY = 14;
	public static final int 	MTHD_CLIP = 15;
	public static final int 	MTHD_REMOVE_DEGENERATE_ELEMENTS = 16;
	public static final int		MTHD_REMOVE_UNUSED_VERTICES = 17;
	public static final int 	MTHD_MAKE_ORIENTATION = 18;
	public static final int 	MTHD_SHORTEST_GEODESIC = 19;
	public static final int 	MTHD_HODGE = 20;
	/**
	 * MTHD_HODGE_SPLIT shares index 20 with MTHD_HODGE, so both name the same label and the single
	 * MTHD_HODGE case handles it.
	 */
	public static final int 	MTHD_HODGE_SPLIT = 20;
	public static final int 	MTHD_EXPLODE_POLYTOPE = 21;
	public static final int 	MTHD_EXPLODE_ELEMENTSET = 22;
	public static final int 	MTHD_THICK_EDGES = 23;
	public static final int 	MTHD_UNFOLD = 24;
	public static final int 	MTHD_REFINE = 25;
	public static final int 	MTHD_COMPUTE_INTEGRAL_LINE = 26;
	public static final int 	MTHD_MINIMIZE = 27;
	public static final int 	MTHD_MAKE_BOUNDARY = 28;
	public static final int 	MTHD_DIJKSTRA_STRIPES = 29;
	public static final int 	MTHD_SPLIT_TO_COMPONENTS = 30;
	public static final int 	MTHD_FIX_BOUNDARY = 31;
	public static final int 	MTHD_BOOLEAN_INTERSECTION = 32;
	/**
	 * MTHD_INTERSECT_WITH_PLANE shares index 32 with MTHD_BOOLEAN_INTERSECTION; the switch handles
	 * that index under MTHD_INTERSECT_WITH_PLANE.
	 */
	public static final int 	MTHD_INTERSECT_WITH_PLANE = 32;
	public static final int 	MTHD_REMOVE_MULTIPLE_ELEMENTS = 33;
	public static final int 	MTHD_PARAMETER_LINES = 34;
	/**
	 * The numbering jumps from 34 to 36 here; the array still holds a label at position 35
	 * (message 51036), which no constant names and init does not add to any menu.
	 */
	public static final int 	MTHD_TEXTURE_PATCH = 36;
	public static final int 	MTHD_MAKE_MANIFOLD = 37;
	public static final int 	MTHD_TOPOLOGY = 38;
	public static final int 	MTHD_COMPUTE_LOCAL_EXTREMA = 39;
	public static final int 	MTHD_REEB = 40;
	public static final int 	MTHD_GEODESICFLOW = 41;
	public static final int 	MTHD_CONSTRUCTION_BLOCKS = 42;
	public static final int 	MTHD_DUAL = 43;
	public static final int 	MTHD_TEXTURE_FROM_UV = 44;
	public static final int 	MTHD_TEXTURE_FROM_ROT_DIV = 45;
	public static final int 	MTHD_LIC = 46;
	public static final int 	MTHD_SMOOTHING = 47;
	public static final int 	MTHD_BURN_TEXTURE = 48;
	public static final int 	MTHD_SPLIT_ALONG_POLYGON = 49;
	public static final int 	MTHD_LOCAL_BUTTERFLY = 50;
	public static final int 	MTHD_CLOSE_HOLES = 51;
	public static final int 	MTHD_MATCH_TRIANGLES = 52;
	public static final int 	MTHD_SCALAR_FIELD = 53;
	public static final int 	MTHD_ISOLINE = 54;
	public static final int 	MTHD_IDENTIFY_ELEMENTS = 55;
	public static final int 	MTHD_INTERSECT_WITH_FUNCTION = 56;
	public static final int 	MTHD_SNAKE = 57;
	public static final int 	MTHD_SEEDS = 58;
	public static final int		MTHD_CHECK_ORIENTABILITY = 59;
	public static final int		MTHD_CHECK_MANIFOLD = 60;
	public static final int		MTHD_MAKE_MANIFOLD2 = 61;
	public static final int		MTHD_CLEAN_MESH = 62;
	public static final int		MTHD_HISTOGRAM = 63;

/**
 * The geometry this menu acts on, stored by init; every case of applyMethod reads or changes it.
 */
protected PgElementSet m_elementSet;
/**
 * Menu labels, one per MTHD constant and in the same order, 64 entries for indices 0 to 63. Each
 * label is both the visible menu text and the command string handed back to applyMethod, so
 * entries are matched by their text. Most labels come from message keys; the ones built with a
 * literal string pass that text along with key 51000.
 */
public String 	m_elementSetMethod[] = {
			PsConfig.getMessage(51000),
			PsConfig.getMessage(51001),
			PsConfig.getMessage(51002),
			PsConfig.getMessage(51003),
			PsConfig.getMessage(51004),
			PsConfig.getMessage(51005),
			PsConfig.getMessage(51006),
			PsConfig.getMessage(51007),
			PsConfig.getMessage(51008),
			PsConfig.getMessage(51009),
			PsConfig.getMessage(51010),
			PsConfig.getMessage(51011),
			PsConfig.getMessage(51012),
			PsConfig.getMessage(51013),
			PsConfig.getMessage(51014),
			PsConfig.getMessage(51015),
			PsConfig.getMessage(51016),
			PsConfig.getMessage(51017),
			PsConfig.getMessage(51018),
			PsConfig.getMessage(51020),
			PsConfig.getMessage(51021),
			PsConfig.getMessage(51022),
			PsConfig.getMessage(51023),
			PsConfig.getMessage(51024),
			PsConfig.getMessage(51025),
			PsConfig.getMessage(51026),
			PsConfig.getMessage(51046),
			PsConfig.getMessage(51028),
			PsConfig.getMessage(51029),
			PsConfig.getMessage(51030),
			PsConfig.getMessage(51031),
			PsConfig.getMessage(51032),
			PsConfig.getMessage(51033),
			PsConfig.getMessage(51034),
			PsConfig.getMessage(51081),
			PsConfig.getMessage(51036),
			PsConfig.getMessage(51037),
			PsConfig.getMessage(51038),
			PsConfig.getMessage(51039),
			PsConfig.getMessage(51040),
			PsConfig.getMessage(51041),
			PsConfig.getMessage(true, 51000,"Geodesic Flow ...") , 
			PsConfig.getMessage(51043),
			PsConfig.getMessage(51044),
			PsConfig.getMessage(51045),
			PsConfig.getMessage(51077),
			PsConfig.getMessage(51047),
			PsConfig.getMessage(51048),
			PsConfig.getMessage(51049),
			PsConfig.getMessage(51082),
			PsConfig.getMessage(true, 51000,"Adaptive Subdivision ...") , 
			PsConfig.getMessage(51084),
			PsConfig.getMessage(51085),
			PsConfig.getMessage(51086),
			PsConfig.getMessage(51087),
			PsConfig.getMessage(51088),
			PsConfig.getMessage(true, 51000,"Intersect with Function ...") , 
			PsConfig.getMessage(true, 51000,"Snake ...") , 
			PsConfig.getMessage(true, 51000,"Seeds ...") , 
			PsConfig.getMessage(true, 51000,"Check Orientability"), 
			PsConfig.getMessage(true, 51000,"Check Manifold"), 
			PsConfig.getMessage(true, 51000,"Make Manifold"),
			PsConfig.getMessage(true, 51000,"Clean Mesh..."), 
			PsConfig.getMessage(true, 51000,"Histogram ...") 
};

 /**
  * Initialize menu: set-up default menu-items.
  */
 public void init(PsObject object) {
    // The parent init must run first: it creates the point-set menus and fills m_pointSetMethod,
    // which the vector field step below removes an item from and then adds again.
    super.init(object);
    // The cast throws a ClassCastException if init is given any object that is not a PgElementSet.
    m_elementSet=(PgElementSet)object;
    
	// add orientation menu
	String orstring = PsConfig.getMessage(21048);
    addMenu(orstring);
	// The orientation menu holds a single entry, the orientability check.
	addMenuItem(orstring, m_elementSetMethod[MTHD_CHECK_ORIENTABILITY]);

    String fixstring = PsConfig.getMessage(21051);
    addMenu(fixstring);
    // These two entries are inserted at fixed positions 12 and 13 of the fixing menu rather than
    // appended to its end.
    insertMenuItem(12, fixstring, m_elementSetMethod[MTHD_REMOVE_DEGENERATE_ELEMENTS],  null);
    insertMenuItem(13, fixstring, m_elementSetMethod[MTHD_REMOVE_MULTIPLE_ELEMENTS],  null);

	String genstring = PsConfig.getMessage(21052);
    // The Menu returned by addMenu gets a separator at once, so the Gauss curvature entry appended
    // next follows it.
    addMenu(genstring).addSeparator();
    addMenuItem(genstring, m_elementSetMethod[MTHD_COLOR_FROM_GAUSS_CURVATURE]);

	// add texture menu
	String texstring = PsConfig.getMessage(21054);
    addMenu(texstring);
	addMenuItem(texstring, m_elementSetMethod[MTHD_DIJKSTRA_STRIPES]);
	addMenuItem(texstring, m_elementSetMethod[MTHD_TEXTURE_PATCH]);
	// The u/v texture entry is offered only for PgParmSurface geometries, because applyMethod
	// casts the set to PgParmSurface for that entry and the cast would fail on any other element
	// set.
	if( m_elementSet instanceof PgParmSurface) {
		addMenuItem(texstring, m_elementSetMethod[MTHD_TEXTURE_FROM_UV]);
	}
	addMenuItem(texstring, m_elementSetMethod[MTHD_BURN_TEXTURE]);

	String ansstring = PsConfig.getMessage(21053);
	// The analysis menu is kept as a Menu object so a separator can be added to it further down.
	Menu ansmenu = addMenu(ansstring);
    // Make Orientation is inserted at position 9 of the analysis menu; the entries that follow are
    // appended after whatever the menu already holds.
    insertMenuItem(9, ansstring, m_elementSetMethod[MTHD_MAKE_ORIENTATION],	 null);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_CHECK_MANIFOLD]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_MAKE_MANIFOLD2]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_CLEAN_MESH]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_HISTOGRAM]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_IDENTIFY_ELEMENTS]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_MATCH_TRIANGLES]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_CLOSE_HOLES]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_COMPUTE_LOCAL_EXTREMA]);
	String micstring = PsConfig.getMessage(51005);
	// The conjugation entries go into a submenu of the analysis menu; its title uses message
	// 51005, the same key as the MTHD_NON_CONFORMING label.
	addMenu(ansstring, micstring);
	addMenuItem(micstring, m_elementSetMethod[MTHD_NON_CONFORMING]);
	addMenuItem(micstring, m_elementSetMethod[MTHD_CONFORMING]);
	addMenuItem(micstring, m_elementSetMethod[MTHD_CONFORMING_TO_FULL]);
	addMenuItem(micstring, m_elementSetMethod[MTHD_NON_CONFORMING_TO_FULL]);
	addMenuItem(micstring, m_elementSetMethod[MTHD_NON_CONFORMING_TO_QUARTER]);
	// The separator follows the conjugation submenu and sets the group starting with Dual apart
	// from the entries above it.
	ansmenu.addSeparator();
	addMenuItem(ansstring, m_elementSetMethod[MTHD_DUAL]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_MAKE_MANIFOLD]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_SPLIT_TO_COMPONENTS]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_SPLIT_ALONG_POLYGON]);
	addMenuItem(ansstring, m_elementSetMethod[MTHD_TOPOLOGY]);

	// add transformation menu
	String transstring = PsConfig.getMessage(21110);
	// Kept as a Menu object so the two separators below can split the entries into three groups:
	// clipping through Reeb, then simplify, refine, local butterfly and parameter lines, then
	// unfold and the two explode entries.
	Menu transmenu = addMenu(transstring);
	addMenuItem(transstring, m_elementSetMethod[MTHD_CLIP]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_INTERSECT_WITH_FUNCTION]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_INTERSECT_WITH_PLANE]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_SHORTEST_GEODESIC]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_GEODESICFLOW]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_MINIMIZE]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_SMOOTHING]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_THICK_EDGES]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_MODELING]);
    addMenuItem(transstring, m_elementSetMethod[MTHD_REEB]);
	transmenu.addSeparator();
	addMenuItem(transstring, m_elementSetMethod[MTHD_SIMPLIFY]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_REFINE]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_LOCAL_BUTTERFLY]);
    addMenuItem(transstring, m_elementSetMethod[MTHD_PARAMETER_LINES]);
	transmenu.addSeparator();
	addMenuItem(transstring, m_elementSetMethod[MTHD_UNFOLD]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_EXPLODE_ELEMENTSET]);
	addMenuItem(transstring, m_elementSetMethod[MTHD_EXPLODE_POLYTOPE]);

    // add boundary menu
	String bndstring = PsConfig.getMessage(21203);
	addMenu(bndstring);
	addMenuItem(bndstring, m_elementSetMethod[MTHD_MAKE_BOUNDARY]);
	addMenuItem(bndstring, m_elementSetMethod[MTHD_FIX_BOUNDARY]);
    	
	// add vector field menu
	String vecstring = PsConfig.getMessage(51052);
	Menu vecmenu = addMenu(vecstring);
	// The point-set item at m_pointSetMethod[3] is removed here and added again after the second
	// separator below, which moves it from wherever the parent placed it to the head of the group
	// after Principal Curvature.
	removeMenuItem(vecstring, m_pointSetMethod[3]);
	addMenuItem(vecstring, m_elementSetMethod[MTHD_MEAN_CURVATURE_NORMALS]);
	vecmenu.addSeparator();
	addMenuItem(vecstring, m_elementSetMethod[MTHD_PRINCIPAL_CURVATURE]);
	vecmenu.addSeparator();
	// re-add the removed point set item after the separator
	addMenuItem(vecstring, m_pointSetMethod[3]);
	addMenuItem(vecstring, m_elementSetMethod[MTHD_TEXTURE_FROM_ROT_DIV]);
	addMenuItem(vecstring, m_elementSetMethod[MTHD_HODGE]);
	addMenuItem(vecstring, m_elementSetMethod[MTHD_LIC]);
	addMenuItem(vecstring, m_elementSetMethod[MTHD_COMPUTE_INTEGRAL_LINE]);
	addMenuItem(vecstring, m_elementSetMethod[MTHD_SEEDS]);
	vecmenu.addSeparator();
	addMenuItem(vecstring, m_elementSetMethod[MTHD_SCALAR_FIELD]);
	addMenuItem(vecstring, m_elementSetMethod[MTHD_ISOLINE]);

	// add simulation menu
	String simstring = PsConfig.getMessage(51053);
	// Each of the four simulation entries opens a workshop dialog in applyMethod.
	addMenu(simstring);
	addMenuItem(simstring, m_elementSetMethod[MTHD_CELLOPERATOR]);
	addMenuItem(simstring, m_elementSetMethod[MTHD_MINESWEEPER]);
	addMenuItem(simstring, m_elementSetMethod[MTHD_SNAKE]);
	addMenuItem(simstring, m_elementSetMethod[MTHD_CONSTRUCTION_BLOCKS]);

  }

  /** 
   * Apply the menu action stored in the given string.
   * To be overwritten by derived classes.
   * @param strCommand String name of method to be applied
   * @return true if method was successfully applied, false otherwise
   */
	public boolean applyMethod(String strCommand)	{
		int k;
		// A label the parent menu handles never reaches the switch below.
		if(super.applyMethod(strCommand)) return true;
		int numViews;
		// The display list of the mesh is read once, before the switch; only the Thick Edges and
		// Split to Components cases walk it.
		Enumeration enumeration = ((PgElementSet)m_elementSet).getDisplayList().elements();
		PvDisplayIf display = null;
		// display is the viewer's current display, or null when no viewer is attached; many cases
		// below pass it on even when null, after only a warning.
		PvViewerIf viewer = getViewer();
		if(viewer != null)
			display = viewer.getDisplay();
		else
			PsDebug.warning("missing viewer");
		PgElementSet[] gset = null;
		// A case that assigns this local workshop leaves part of the setup to the block after the
		// switch; openDialog tells that block whether it should also open a dialog.
		PjWorkshop m_workshop = null;
		PwSimplify simplifyWork;
		PjWorkshop_Dialog optionDialogs;
		boolean openDialog = false;
		boolean oldMessage;

		// Turns the picked label back into its position in m_elementSetMethod, so the cases below
		// are the MTHD indices; any index without a case, including that of a label not in the
		// table, lands in default.
		int methodId = PsMethodMenu.getIndexOfMethod(m_elementSetMethod, strCommand);
		switch (methodId) {

		// Colors derived from Gauss curvature are switched on both per element and per vertex.
		case MTHD_COLOR_FROM_GAUSS_CURVATURE:				// Color from Gauss Curvature
			PwCurvature.makeColorFromGaussCurvature(m_elementSet);
			m_elementSet.showElementColors(true);
			m_elementSet.showVertexColors(true);
			break;

		case MTHD_MEAN_CURVATURE_NORMALS:			// Mean Curvature Normals
			// When mean curvature cannot be computed, nothing is shown and applyMethod returns
			// false, one of only three ways it can return false.
			if(!PwCurvature.getMeanCurvature(m_elementSet))
				return false;
			m_elementSet.showVertexNormals(true);
			m_elementSet.resetBoundaryNormals();
			break;

		case MTHD_PRINCIPAL_CURVATURE:				// Principal Curvature Vector Field
			// Messages are switched off only around the principal curvature computation and then
			// set back to their earlier state, which may already have been off.
			oldMessage = PsDebug.isMessage();
			PsDebug.setMessage(false);	// suppress too many messages
			PwCurvature.getPrincipalCurvatures( m_elementSet, true);
			PsDebug.setMessage(oldMessage);	// resume messages
			// The mesh is updated with itself as the source so views pick up the computed result.
			m_elementSet.update(m_elementSet);
			break;

		case MTHD_NON_CONFORMING:			// Non-conforming 
			PnConjugate.makeNonConforming( m_elementSet);
			break;

		case MTHD_CONFORMING:				// Conforming 
			PnConjugate.makeConforming( m_elementSet);
			break;

		case MTHD_CONFORMING_TO_FULL:				// Conforming to Full
			PnConjugate.makeConformingToFull( m_elementSet);
			break;

		case MTHD_NON_CONFORMING_TO_FULL:			// Non-conforming to Full
			PnConjugate.makeConformingToFull( m_elementSet);
			break;

		case MTHD_NON_CONFORMING_TO_QUARTER:		// Non-conforming to Quarter
			PnConjugate.makeConforming( m_elementSet);
			break;

		case MTHD_MODELING:				// Modeling Process
			// first check for unused vertices
			int numUnused = m_elementSet.getNumUnusedVertices();
			// Unused vertices are counted first; only answer 1 from the yes/no box removes them,
			// and the modelling workshop opens either way.
			if( numUnused > 0) {
				YesNoBox removeDialog = new YesNoBox(	PsConfig.getFrame(),
															PsConfig.getMessage(58010),
															PsConfig.getMessage(58011)+" "
																+numUnused+" "
																+PsConfig.getMessage(58012));
				removeDialog.setVisible(true);
				if( removeDialog.getAnswer() == 1)
					m_elementSet.removeUnusedVertices();
			}
			// The pattern most cases share: create the workshop, give it the mesh, reset it, then
			// open a non-modal PjWorkshop_Dialog(false) whose parent is the workshop and update it
			// before making it visible.
			PwModel modelWork = new PwModel();
			modelWork.setGeometry(m_elementSet);
			modelWork.reset();
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(modelWork);
			optionDialogs.update(modelWork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_CELLOPERATOR:		// Cell Operator
			PnCellOperator cellOperator = new PnCellOperator();
			cellOperator.setGeometry(m_elementSet);
			cellOperator.reset();
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(cellOperator);
			optionDialogs.update(cellOperator);
			optionDialogs.setVisible(true);
			break;

		case MTHD_MINESWEEPER:			// Mine Sweeper
			PnMinesweeper minesweeper = new PnMinesweeper();
			minesweeper.setGeometry(m_elementSet);
			// The minesweeper is given the display before reset, even when display is null.
			minesweeper.setDisplay(display);
			minesweeper.reset();
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(minesweeper);
			optionDialogs.update(minesweeper);
			optionDialogs.setVisible(true);
			break;

		case MTHD_SIMPLIFY:			// Simplify
			simplifyWork = new PwSimplify();
			simplifyWork.setGeometry(m_elementSet);
			// A missing display only raises a warning; the workshop still receives the null
			// display. Unfold, Refine, Reeb and Smoothing follow the same rule.
			if(display == null) PsDebug.warning("missing display.");
			simplifyWork.setDisplay(display);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(simplifyWork);
			optionDialogs.update(simplifyWork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_CLIP:				// Clip
			PwClip work = new PwClip();
			work.setGeometry(m_elementSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(work);
			optionDialogs.update(work);
			optionDialogs.setVisible(true);
			// The clip function is updated with null only after the dialog has become visible.
			work.m_function.update(null);
			break;
					
		case MTHD_REMOVE_DEGENERATE_ELEMENTS:			// Remove Degenerate Elements
			// Degenerate elements are removed directly on the mesh, with no dialog.
			PuCleanMesh.removeDegenerateElements( m_elementSet);
			break;

		case MTHD_MAKE_ORIENTATION:			// Make Orientation
			PwCleanMesh.makeOrientation( m_elementSet);
			break;

		case MTHD_SHORTEST_GEODESIC:			// Shortest Geodesic
			PwGeodesic geodesic = new PwGeodesic();
			// The geodesic workshop gets the display only when there is one, and is updated once
			// before its dialog opens.
			if(display != null) 
				geodesic.setDisplay(display);
			geodesic.setGeometry(m_elementSet);
			geodesic.update(geodesic);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(geodesic);
			optionDialogs.update(geodesic);
			optionDialogs.setVisible(true);
			break;

		case MTHD_HODGE:			// Hodge
			// Hodge needs at least one vector field; without one an error box is shown and the
			// case ends, while applyMethod still returns true.
			if( ((PgPointSet)m_elementSet).getNumVectorFields() < 1) {
				new ErrorBox(	PsConfig.getFrame(),
									PsConfig.getMessage(58017),
									PsConfig.getMessage(58014)).setVisible(true);
				break;
			}
			// Any element dimension other than 3, such as 4, triggers a prompt; answer 1
			// triangulates the mesh and updates it, any other answer ends the case without opening
			// the workshop.
			if( m_elementSet.getDimOfElements() != 3) {
				YesNoBox splitDialog = new YesNoBox(	PsConfig.getFrame(),
															PsConfig.getMessage(58017),
															PsConfig.getMessage(58015));
				splitDialog.setVisible(true);
				if( splitDialog.getAnswer() == 1) {
					PgElementSet.triangulate( m_elementSet);
					m_elementSet.update(null);
				} else
					break;
			}
			PwHodge hodgeWork = new PwHodge();
			// The Hodge workshop is the only one here that receives the viewer itself.
			hodgeWork.setViewer(getViewer());
			hodgeWork.setGeometry(m_elementSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(hodgeWork);
			optionDialogs.update(hodgeWork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_EXPLODE_POLYTOPE:				// Explode Polytope
			// Explode Polytope is handled entirely by a static call given the mesh.
			PnExplodePolytope.getDialog(m_elementSet);
			break;

		case MTHD_EXPLODE_ELEMENTSET:				// Explode ElementSet
			PwExplode explodeWork = new PwExplode();
			explodeWork.setGeometry(m_elementSet);
			explodeWork.setDisplay(display);
			explodeWork.reset();
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(explodeWork);
			optionDialogs.update(explodeWork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_THICK_EDGES:					// Thick Edges
			int dim = ((PgGeometry)m_elementSet).getDimOfVertices();
			// Tubes need vertices of dimension 3; with 2D vertices, for example, a warning is
			// logged and false is returned before any tube exists.
			if( dim != 3) {
				PsDebug.warning("dimension of surface must be 3, no thick edges computed.");
				return false;
			}
			// The tube is built for dimension 3, bound to the mesh and named after it, so it
			// follows the mesh's edges.
			PgTube tube = new PgTube( dim);
			tube.setElementSet( m_elementSet);
			tube.setName( "Edges of "+m_elementSet.getName());
			
			while (enumeration.hasMoreElements()) {
				PvDisplayIf listDisplay = (PvDisplayIf)enumeration.nextElement();
				// The tube is added only to displays that already show the mesh, and each such
				// display is updated; the others are skipped.
				if(!listDisplay.containsGeometry(m_elementSet)) 
					continue;
				listDisplay.addGeometry(tube);
				listDisplay.update(listDisplay);
			}
			// The tube is then selected in the viewer's display, and the viewer switches to panel
			// 17.
			if(display == null)
				PsDebug.warning("missing display");
			else 
				display.selectGeometry(tube);
			if ( viewer != null)
				viewer.showPanel(17);
			break;

		case MTHD_UNFOLD:				// Unfold
			PwUnfold unfoldWork = new PwUnfold();
			unfoldWork.setGeometry(m_elementSet);
			if(display == null) PsDebug.warning("missing display.");
			unfoldWork.setDisplay(display);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(unfoldWork);
			optionDialogs.update(unfoldWork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_REFINE:							// Refine
			PwRefineElementSet refineWork = new PwRefineElementSet();
			refineWork.setGeometry(m_elementSet);
			if(display == null) PsDebug.warning("missing display.");
			refineWork.setDisplay(display);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(refineWork);
			optionDialogs.update(refineWork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_COMPUTE_INTEGRAL_LINE:		// Compute Integral Line
			// Same vector field check and triangulation prompt as Hodge, with message 58016 as the
			// title.
			if( ((PgPointSet)m_elementSet).getNumVectorFields() < 1) {
				new ErrorBox(	PsConfig.getFrame(),
									PsConfig.getMessage(58016),
									PsConfig.getMessage(58014)).setVisible(true);
				break;
			}
			if( m_elementSet.getDimOfElements() != 3) {
				YesNoBox splitDialog = new YesNoBox(	PsConfig.getFrame(),
															PsConfig.getMessage(58016),
															PsConfig.getMessage(58015));
				splitDialog.setVisible(true);
				if( splitDialog.getAnswer() == 1) {
					PgElementSet.triangulate( m_elementSet);
					m_elementSet.update(null);
				} else
					break;
			}
			// Integral lines use two objects that both receive the mesh and the display, and
			// PwIntegralLine_Dialog takes both rather than the common workshop dialog.
			PwIntegralLine lineWork = new PwIntegralLine();
			PwIntegralLineSet lineSet = new PwIntegralLineSet();
			lineWork.setGeometry(m_elementSet);
			lineSet.setGeometry(m_elementSet);
			if( display == null) {
				PsDebug.warning("missing display");
				}
			lineSet.setDisplay(display);
			lineWork.setDisplay(display);
			new PwIntegralLine_Dialog(lineWork, lineSet).setVisible(true);
			break;

		case MTHD_MINIMIZE:				// Minimize Energy
			PwEnergy energy = new PwEnergy();
			energy.setGeometry(m_elementSet);
			// The energy is set to a new PnDiriEnergy before reset and before the dialog opens.
			energy.setEnergy( new PnDiriEnergy());
			energy.reset();
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(energy);
			optionDialogs.update(energy);
			optionDialogs.setVisible(true);
			break;

		case MTHD_MAKE_BOUNDARY:			// Make Boundary
			PwBoundary boundWork = new PwBoundary();
			// The boundary workshop takes its geometry from the inherited m_pointSet field.
			boundWork.setGeometry(m_pointSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(boundWork);
			optionDialogs.update(boundWork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_DIJKSTRA_STRIPES:			// Dijkstra Stripes
			PwTexture.makeDijkstraTexture( m_elementSet);
			// After the Dijkstra texture is made, elements are switched on only if they were
			// hidden.
			if( m_elementSet.isShowingElements() == false)
				m_elementSet.showElements( true);
			break;

		case MTHD_SPLIT_TO_COMPONENTS:		// Split to components
			// With three components, for example, the mesh itself becomes component 0 and
			// components 1 and 2 are added to every display in the list; with a single component
			// nothing changes.
			gset = PwCleanMesh.splitIntoComponents( m_elementSet);
			numViews = gset.length;
			if( numViews == 1) {
				break;
			}
			// The capacity limits are raised to the size of component 0 before copy, so the mesh
			// has room for its elements and vertices.
			m_elementSet.setMaxNumElements( gset[0].getNumElements());
			m_elementSet.setMaxNumVertices( gset[0].getNumVertices());
			m_elementSet.copy(gset[0]);
			m_elementSet.setName( gset[0].getName());
			while(enumeration.hasMoreElements()) {
				// display is reassigned on each pass; this leaves the block after the switch
				// unaffected, since m_workshop stays null in this case.
				display = (PvDisplayIf)enumeration.nextElement();
				for(k=1; k<numViews; k++) {
					display.addGeometry(gset[k]);
				}
				display.update(display);
			}
			break;

		case MTHD_FIX_BOUNDARY:			// Fix Boundary
			// Boundaries are fixed directly on the mesh, with no dialog.
			m_elementSet.fixBoundaries();
			break;

		case MTHD_INTERSECT_WITH_PLANE:			// Intersect with Plane
			// The dialog opens here, and because m_workshop is assigned, the block after the
			// switch sets the geometry again and passes the display after the dialog is visible;
			// openDialog stays false, so no second dialog opens. Topology behaves the same way.
			m_workshop = new PwIntersectElementSet();
			m_workshop.setGeometry(m_elementSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(m_workshop);
			optionDialogs.update(m_workshop);
			optionDialogs.setVisible(true);
			break;

		case MTHD_REMOVE_MULTIPLE_ELEMENTS:			// Remove multiple elements
			// Remove Multiple Elements works through identifyEqualElements on the mesh.
			PwCleanMesh.identifyEqualElements(m_elementSet);
			break;
			
		case MTHD_PARAMETER_LINES:		// Parameter Lines
			PwParameterLines plWork = new PwParameterLines();
			plWork.setGeometry(m_elementSet);
			plWork.setDisplay(display);
			plWork.reset();
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(plWork);
			optionDialogs.update(plWork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_TEXTURE_PATCH:		// Divide into texture patch
			PwTexture.makePatchTexture( m_elementSet);
			if( m_elementSet.isShowingElements() == false)
				m_elementSet.showElements( true);
			break;

		case MTHD_MAKE_MANIFOLD:		// Make Manifold
			PwCleanMesh.splitNonManifoldVertices(m_elementSet);
			break;

		case MTHD_TOPOLOGY:		// Topology
			m_workshop = new PwTopology();
			m_workshop.setGeometry(m_elementSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(m_workshop);
			optionDialogs.update(m_workshop);
			optionDialogs.setVisible(true);
			break;

		case MTHD_COMPUTE_LOCAL_EXTREMA:		// Compute Local Extrema
			// The three colors and the constant -1E-9 are passed through as given; only a
			// non-empty result gets vertex labels, vertex size 5 and a place in the display, and
			// an empty one is dropped.
			PgPointSet extremaSet = PwHodge.getZExtrema(m_elementSet, new Color( 96, 0, 0), new Color(19, 68, 251), new Color( 233, 236, 0), -1E-9);
			if( extremaSet.getNumVertices() != 0) {
				extremaSet.showVertexLabels( true);
				extremaSet.setGlobalVertexSize( 5.0);
				if( display == null)
					PsDebug.warning("missing display");
				else
					display.addGeometry( extremaSet);
				extremaSet.update(null);
				}
			break;

		case MTHD_REEB:					// Reeb Graph
			PwReeb reeb = new PwReeb();
			reeb.setGeometry(m_elementSet);
			if(display == null) PsDebug.warning("missing display.");
			reeb.setDisplay(display);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(reeb);
			optionDialogs.update(reeb);
			optionDialogs.setVisible(true);
			break;

		case MTHD_GEODESICFLOW:				// Geodesic Flow
			// Only the workshop is created here; the block after the switch gives it geometry and
			// display and, because openDialog is true, opens its dialog.
			m_workshop = new PwGeodesicFlow();
			openDialog = true;
			break;

		case MTHD_CONSTRUCTION_BLOCKS:				// Construction Blocks
			PwBlocks blocksWork = new PwBlocks();
			blocksWork.setGeometry(m_elementSet);
			blocksWork.reset();
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(blocksWork);
			optionDialogs.update(blocksWork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_DUAL:					// Dual
			// Dual works through a static call on the mesh.
			PwModel.dual( m_elementSet);
			break;

		// The cast depends on init offering this entry only for PgParmSurface geometries;
		// afterwards the vertex texture is shown, and the elements too if they were hidden.
		case MTHD_TEXTURE_FROM_UV:				// Texture from u/v-Parameter
			((PgParmSurface)m_elementSet).makeVertexTextureFromUV();
			m_elementSet.showVertexTexture(true);
			if(!m_elementSet.isShowingElements())
				m_elementSet.showElements(true);
			break;

		case MTHD_TEXTURE_FROM_ROT_DIV:		// Texture from Rotational Divergence
			// numVect ends at the first vector field whose getBasedOn() is 1; with three fields
			// based on 0, 1 and 0 it stops at 1, and if none matches it ends equal to the field
			// count.
			int numVect, vec = 0;
			// find the first vector field whose basedOn value is 1
			for( numVect=0; (numVect<((PgPointSet)m_elementSet).getNumVectorFields()) && ((PgPointSet)m_elementSet).getVectorField(numVect).getBasedOn() != 1; numVect++);

			// With no vector fields, numVect stays 0 and the second test fails too, so the error
			// box with message 58114 appears instead.
			if( (((PgPointSet)m_elementSet).getNumVectorFields() >= 1) && (numVect < ((PgPointSet)m_elementSet).getNumVectorFields()) ) {
				if( m_elementSet.getDimOfElements() != 3) {
					YesNoBox splitDialog = new YesNoBox(	PsConfig.getFrame(),
																PsConfig.getMessage(58113),
																PsConfig.getMessage(58015));
					splitDialog.setVisible(true);
					if( splitDialog.getAnswer() == 1) {
						PgElementSet.triangulate( m_elementSet);
						m_elementSet.update(null);
					} else
						break;
				}
				// The rotation/divergence workshop gets the mesh and its dialog is made visible
				// with it as parent.
				PwRotDiv RDiv = new PwRotDiv();
				RDiv.setGeometry( m_elementSet);
				optionDialogs = new PjWorkshop_Dialog(false);
				optionDialogs.setParent( RDiv);
				optionDialogs.setVisible( true);
			} else {
				new ErrorBox(	PsConfig.getFrame(),
									PsConfig.getMessage(58113),
									PsConfig.getMessage(58114)).setVisible(true);
			}

			break;

		case MTHD_LIC:							// Line Integral Convolution
			// Same vector field check and triangulation prompt as for integral lines.
			if( ((PgPointSet)m_elementSet).getNumVectorFields() < 1) {
				new ErrorBox(	PsConfig.getFrame(),
									PsConfig.getMessage(58016),
									PsConfig.getMessage(58014)).setVisible(true);
				break;
			}
			if( m_elementSet.getDimOfElements() != 3) {
				YesNoBox splitDialog = new YesNoBox(	PsConfig.getFrame(),
															PsConfig.getMessage(58016),
															PsConfig.getMessage(58015));
				splitDialog.setVisible(true);
				if( splitDialog.getAnswer() == 1) {
					PgElementSet.triangulate( m_elementSet);
					m_elementSet.update(null);
				} else
					break;
			}
			PwLIC liCinegralConvolution = new PwLIC();
			liCinegralConvolution.setGeometry(m_elementSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(liCinegralConvolution);
			optionDialogs.update(liCinegralConvolution);
			optionDialogs.setVisible(true);
			break;

		case MTHD_SMOOTHING:			// Smoothing Transform
			// The smoothing workshop receives the display even when null, after a warning.
			PwSmooth smoother = new PwSmooth();
			smoother.setGeometry(m_elementSet);
			if(display == null) PsDebug.warning("missing display.");
			smoother.setDisplay(display);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(smoother);
			optionDialogs.update(smoother);
			optionDialogs.setVisible(true);
			break;

		case MTHD_BURN_TEXTURE:					// Burn Texture
			// The burn texture workshop is given the mesh and the display before its dialog opens.
			PwTexture twork = new PwTexture();
			twork.setGeometry(m_elementSet);
			twork.setDisplay(display);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(twork);
			optionDialogs.update(twork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_SPLIT_ALONG_POLYGON:			// Split along marked edges
			// Splitting along marked edges works through a static call on the mesh.
			PwTopology.splitAlongMarkedEdges(m_elementSet);
			break;

		case MTHD_LOCAL_BUTTERFLY:				// Local butterfly
			// The local butterfly workshop gets only the mesh, no display.
			PwLocalButterfly bufly = new PwLocalButterfly();
			bufly.setGeometry(m_elementSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(bufly);
			optionDialogs.update(bufly);
			optionDialogs.setVisible(true);
			break;

		case MTHD_CLOSE_HOLES:				// Close Holes
			// Holes are closed directly on the mesh, with no dialog.
			PwCleanMesh.closeHoles(m_elementSet);
			break;

		case MTHD_MATCH_TRIANGLES:			// Matching Triangles
			// Matching needs triangles but no vector field; the prompt uses messages 58003 and
			// 58004 instead of 58015.
			if( m_elementSet.getDimOfElements() != 3) {
				YesNoBox splitDialog = new YesNoBox(	PsConfig.getFrame(),
															PsConfig.getMessage(58003),
															PsConfig.getMessage(58004));
				splitDialog.setVisible(true);
				if( splitDialog.getAnswer() == 1) {
					PgElementSet.triangulate( m_elementSet);
					m_elementSet.update(null);
				} else
					break;
			}
			// The matching workshop is reset after receiving the mesh and before its dialog opens.
			PwMatching match = new PwMatching();
			match.setGeometry(m_elementSet);
			match.reset();
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(match);
			optionDialogs.update(match);
			optionDialogs.setVisible(true);
			break;

		case MTHD_SCALAR_FIELD:		// Scalar field
			// Scalar field and Isoline open plain workshop dialogs with only the mesh attached.
			PwScalarField sfield = new PwScalarField();
			sfield.setGeometry(m_elementSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(sfield);
			optionDialogs.update(sfield);
			optionDialogs.setVisible(true);
			break;

		case MTHD_ISOLINE:			// Isolines
			PwIsoline isoline = new PwIsoline();
			isoline.setGeometry(m_elementSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(isoline);
			optionDialogs.update(isoline);
			optionDialogs.setVisible(true);
			break;

		case MTHD_IDENTIFY_ELEMENTS:		// Identify Elements
			PwIdentify identifyElements = new PwIdentify();
			// The identification workshop takes the inherited m_pointSet, and its inspector panel,
			// registered under "Element Identifier", is set on the dialog before the parent is
			// set.
			identifyElements.setGeometry( m_pointSet);
		    PwIdentifyElements_IP identifyElements_IP = new PwIdentifyElements_IP();
		    identifyElements.addInspector("Element Identifier",identifyElements_IP);
		    optionDialogs 	= new PjWorkshop_Dialog(false);
		    optionDialogs.setPanel(identifyElements_IP);
			optionDialogs.setParent(identifyElements);
			optionDialogs.update(identifyElements);
			optionDialogs.setVisible(true);
			break;

		case MTHD_INTERSECT_WITH_FUNCTION:			// Intersect with Function
			PwIntersectWithFunction iwf = new PwIntersectWithFunction();
			iwf.setGeometry(m_elementSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(iwf);
			optionDialogs.update(iwf);
			optionDialogs.setVisible(true);
			// As with Clip, the function is updated with null only after the dialog is visible.
			iwf.m_function.update(null);
			break;

		case MTHD_SNAKE:				// Snake
			// The snake gets the display before reset, even when display is null.
			PwSnake snake = new PwSnake();
			snake.setGeometry(m_elementSet);
			snake.setDisplay(display);
			snake.reset();
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(snake);
			optionDialogs.update(snake);
			optionDialogs.setVisible(true);
			break;

		case MTHD_SEEDS:				// Seeds
			// Seeds needs at least one vector field; its setup is then left to the block after the
			// switch, like Geodesic Flow.
			if( ((PgPointSet)m_elementSet).getNumVectorFields() < 1) {
				new ErrorBox(	PsConfig.getFrame(),
									PsConfig.getMessage(58016),
									PsConfig.getMessage(58014)).setVisible(true);
				break;
			}
			m_workshop = new PwSeeds();
			openDialog = true;
			break;

		case MTHD_CHECK_ORIENTABILITY:	// check orientability
			// The orientability result is only reported as a debug message.
			if( PwCleanMesh.isOrientatable( m_elementSet))
				PsDebug.message("Geometry is orientable");
			else
				PsDebug.message("Geometry is not orientable");
			break;

		case MTHD_CHECK_MANIFOLD:		// check manifold
			// The manifold check is passed true as its second argument.
			PwCleanMesh.checkManifold( m_elementSet, true);
			break;

		case MTHD_MAKE_MANIFOLD2:		// untangle non-manifold mesh
			// Uses makeManifold, while the other Make Manifold entry at index 37 uses
			// splitNonManifoldVertices.
			PwCleanMesh.makeManifold( m_elementSet);
			break;

		case MTHD_CLEAN_MESH:	// Clean mesh dialog
			// The mesh cleaner gets the display only when there is one; otherwise it gets just a
			// warning and the mesh.
			PwCleanMesh cleanMeshWork = new PwCleanMesh("Mesh Cleaner");
			if(display == null) PsDebug.warning("missing display.");
			else cleanMeshWork.setDisplay(display);
			cleanMeshWork.setGeometry(m_elementSet);
			optionDialogs 	= new PjWorkshop_Dialog(false);
			optionDialogs.setParent(cleanMeshWork);
			optionDialogs.update(cleanMeshWork);
			optionDialogs.setVisible(true);
			break;

		case MTHD_HISTOGRAM:					// Show histogram
			// The histogram workshop gets only the mesh before its dialog opens.
			PwHistogram histogram = new PwHistogram();
			histogram.setGeometry(m_elementSet);
			optionDialogs =new PjWorkshop_Dialog(false);
			optionDialogs.setParent(histogram);
			optionDialogs.update(histogram);
			optionDialogs.setVisible(true);
			break;

		default:
			// Logs the unmatched label and returns false so the caller knows it was not handled
			// here.
			PsDebug.warning("menu string = "+strCommand+" does not match a constant");
			return false;
		}

		// Deferred setup for cases that assigned m_workshop: it always receives the mesh and the
		// display, possibly null, and opens a dialog only when openDialog was set.
		if( m_workshop != null) {
			m_workshop.setGeometry(m_elementSet);
			if(display == null) PsDebug.warning("missing display.");
			m_workshop.setDisplay(display);
			if( openDialog == true) {
				// This block uses the no-argument PjWorkshop_Dialog constructor, while every case
				// above passes false.
				optionDialogs 	= new PjWorkshop_Dialog();
				optionDialogs.setParent(m_workshop);
				optionDialogs.update(m_workshop);
				optionDialogs.setVisible(true);
			}
		}	
		// true means the label was handled here, including cases that ended at an error box or a
		// declined prompt.
		return true;
	}

}
