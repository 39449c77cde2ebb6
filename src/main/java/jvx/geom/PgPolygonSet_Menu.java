/*
 * Extends the point-set menu with polygon-set entries for refining, building a tube and joining
 * edges. init first builds every point-set item, then adds these three to the 21053 and 21110
 * menus. applyMethod gives the parent's dispatch the first chance, so a label found in both tables
 * runs the point-set action. Only labels the parent rejects are looked up in m_polygonSetMethod.
 */
package jvx.geom;

import java.util.Enumeration;

import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.objectGui.PsMethodMenu;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;

import jvx.curve.PgTube;
import jvx.project.PjWorkshop_Dialog;

/**
* PopUpMenu for project levels of type PgPolygonSet.
*/

public class PgPolygonSet_Menu extends PgPointSet_Menu {

	/** static method constants identifying the set of methods. */
    public static final int MTHD_RESOLUTION		= 0;
    /**
     * These indices overlap numerically with the PgPointSet_Menu constants, which is harmless
     * because each applyMethod resolves a label against its own array.
     */
    public static final int MTHD_GET_TUBE		= 1;
	public static final int MTHD_JOIN_EDGES		= 2;

	/** array of methods */
    public String[] m_polygonSetMethod = {
		PsConfig.getMessage(51060),							// Refine Polygons
		PsConfig.getMessage(51061),							// Get Tube
		PsConfig.getMessage(51062),							// Join Edges
	};

// Internal:

    /** Polygon set to which menu is connected. */
    protected PgPolygonSet m_polygonSet;


//-----------------------------------------------------------------------------
// Methods
//-----------------------------------------------------------------------------

	/**
	* Initialize Menu with Object 'o'.
	*/
    public void init(PsObject o) {
		super.init(o);
		// The parent has already cast the same object to PgPointSet; this field keeps it typed as
		// a polygon set.
		m_polygonSet		= (PgPolygonSet)o;		
		String message 		= PsConfig.getMessage(21053);
		this.addMenu(message);
		this.addMenuItem(message, 			m_polygonSetMethod[MTHD_JOIN_EDGES]);
		message 			= PsConfig.getMessage(21110);
		this.addMenu(message);
		this.addMenuItem(message, 			m_polygonSetMethod[MTHD_GET_TUBE]);
		this.addMenuItem(message, 			m_polygonSetMethod[MTHD_RESOLUTION]);
    }

    /**
	* Applies the method specified by the string 'method'.
	*/
    public boolean applyMethod(String method) {
		// Apply first the method of a potential base class.
		if (super.applyMethod(method)) {
			return true;
		}
		// The display list is read before the switch, but only the tube case uses it.
		Enumeration enumeration = 	((PgGeometry)m_polygonSet).getDisplayList().elements();
		PvDisplayIf display=null;
		PvViewerIf viewer = getViewer();
		if (viewer==null)	 		PsDebug.warning("missing viewer");
		else						display = viewer.getDisplay();
		switch(PsMethodMenu.getIndexOfMethod(m_polygonSetMethod, method)) {
		 // Method not found
			case -1: 
				return false;
		 // Shape Operations
			case MTHD_RESOLUTION:
				PwRefinePolygon refine = new PwRefinePolygon();
				refine.setGeometry(m_polygonSet);
				refine.setDisplay(display);
				PjWorkshop_Dialog resolutionDial = new PjWorkshop_Dialog(false);
				resolutionDial.setParent(refine);
				resolutionDial.update(refine);
				resolutionDial.setVisible(true);
				break;
			case MTHD_GET_TUBE:
				// The tube uses the polygon set's vertex dimension and a name made from message
				// 45000 plus the set's name. It is added to, and updated in, every display that
				// already contains the polygon set.
				PgTube tube = new PgTube(((PgGeometry)m_polygonSet).getDimOfVertices());
				tube.setName(PsConfig.getMessage(45000)+" "+m_polygonSet.getName());
				tube.setPolygonSet(m_polygonSet);
				for (;enumeration.hasMoreElements();) {
					PvDisplayIf curDis = (PvDisplayIf)enumeration.nextElement();
					if (!curDis.containsGeometry(m_polygonSet))
						continue;
					curDis.addGeometry(tube);
					curDis.update(curDis);
				}
				// The tube is selected in the viewer's display, and panel 17 is opened only when a
				// viewer exists.
				if (display==null)	PsDebug.warning("missing display");
				else				display.selectGeometry(tube);
				if (viewer!=null)	viewer.showPanel(17);
				break;			
			case MTHD_JOIN_EDGES:
				// Polygons are joined in place on the live set, which is then updated.
				PwCleanMesh.joinPolygons(m_polygonSet);
				m_polygonSet.update(m_polygonSet);
				break;
			default:
				PsDebug.warning("xmethod string = "+method+" does not match a constant");
				return false;
		}
		return true;
    }
}
