/*
 * Adds two polygon entries to the popup menu inherited from the point-set menu and runs the one
 * whose label is chosen. init must run first, because it stores the polygon and builds the submenu
 * from m_polygonMethod, whose positions match the method constants. applyMethod first offers the
 * label to the superclass. Otherwise it either builds a tube around the polygon and shows it, or
 * opens a refinement workshop dialog tied to the viewer's current display.
 */
package jvx.geom;

import java.util.Enumeration;

import jv.geom.PgPolygon;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsDialog;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;

import jvx.curve.PgTube;
import jvx.project.PjWorkshop_Dialog;

/**
 * Popup menu for polygon.
 */
public class PgPolygon_Menu extends PgPointSet_Menu {

	/**
	 * Method contants
	 */
	public final static int MTHD_RESOLUTION = 0;
	public final static int MTHD_GET_TUBE = 1;

	/**
	 * The order in this array must match main method indices above.
	 */
	public String[] m_polygonMethod = {
		PsConfig.getMessage(51063),
		PsConfig.getMessage(51061)
	};

	/**
	 * polygon which is operated on
	 */
	protected PgPolygon m_polygon;

	/**
	 * Extends initialisation and adds its manu entries to the manu.
	 */
	public void init (PsObject object) {
		super.init (object);
		m_polygon = (PgPolygon) object;
		String menuTitle = PsConfig.getMessage(21110);
		addMenu(menuTitle);
		addMenuItem (menuTitle, m_polygonMethod[MTHD_GET_TUBE]);
		addMenuItem (menuTitle, m_polygonMethod[MTHD_RESOLUTION]);
	}

	/**
	 * Applies method based on xmethod string name.
	 */
	public boolean applyMethod(String xmethod) {

		// Labels handled by the superclass menu take precedence, so a label equal to one of theirs
		// never reaches the switch below.
		if (super.applyMethod(xmethod)) {
			return true;
		}

		Enumeration e = ((PgGeometry)m_polygon).getDisplayList().elements();
		PvDisplayIf display = null;
		PvViewerIf viewer = getViewer();
		if (viewer == null) {
			PsDebug.warning("missing viewer");
		} else {
			display = viewer.getDisplay();
		}

		// A result of -1 means the label belongs to neither entry here, so returning false lets
		// callers try other handlers.
		switch (getIndexOfMethod(m_polygonMethod,xmethod)) {
			case -1 :	return false;
			case MTHD_GET_TUBE: {
				PgTube tube;
				tube = new PgTube(((PgGeometry)m_polygon).getDimOfVertices());
				tube.setName(PsConfig.getMessage(45000)+" "+m_polygon.getName());
				tube.setPolygon(m_polygon);
				while (e.hasMoreElements()) {
					PvDisplayIf disp = (PvDisplayIf)e.nextElement();
					// The tube is added only to displays already showing the polygon, and each is
					// refreshed after the add.
					if (!disp.containsGeometry(m_polygon)) { 
						continue;
					}
					disp.addGeometry(tube);
					disp.update(disp);
				}
				// Selection uses the viewer's current display, which may not be one of the
				// displays walked above.
				if (display == null) {
					PsDebug.warning("missing display");
				} else {
					display.selectGeometry(tube);
				}
				if (viewer != null) {
					viewer.showPanel(17);
				}
			} break;
			case MTHD_RESOLUTION:
				PwRefinePolygon workshop = new PwRefinePolygon();
				workshop.setGeometry(m_polygon);
				workshop.setDisplay(display);
				PsDialog dialog = new PjWorkshop_Dialog(false);
				dialog.setParent(workshop);
				dialog.update(workshop);
				dialog.setVisible(true);
				break;
			default :
				PsDebug.warning("xmethod string = "+xmethod+" does not match a constant");
			return false;
		}
		return true;
	}
}
