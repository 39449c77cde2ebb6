/*
 * Builds the right-click menu for a point set and runs the chosen entry. init adds labelled items
 * under several submenus, and applyMethod maps a clicked label back to its position in
 * m_pointSetMethod. Most entries create a workshop bound to m_pointSet and show it in a new
 * PjWorkshop_Dialog. The two vector-field entries instead change the selected field directly.
 * Labels the base class handles first, and labels missing from this table return false so a
 * subclass menu can try its own.
 */
package jvx.geom;

import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.objectGui.PsMethodMenu;
import jv.project.PgGeometry_Menu;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;

import jvx.project.PjWorkshop_Dialog;
import jvx.vector.PwVectorField;

/**
* PopUpMenu for project levels of type PgPointSet.
*/

public class PgPointSet_Menu extends PgGeometry_Menu {

	/** static method constants identifying the set of methods. */
    public static final int MTHD_EVOLVE				= 0;
    /**
     * Each constant is the index of its label in m_pointSetMethod, so the array order and these
     * values must stay in step, or applyMethod will dispatch a click to the wrong case.
     */
    public static final int MTHD_IDENTIFY_VERTICES	= 1;
    public static final int MTHD_NOISE				= 2;
    public static final int MTHD_MODEL_VECTOR_FIELD	= 3;
	public static final int MTHD_MARK_WITH_SPHERE	= 4;
    public static final int MTHD_TRANSFORM			= 5;
	public static final int MTHD_ROTATE_VECTOR_FIELD	= 6;
	public static final int MTHD_NORMALIZE_VECTOR_FIELD	= 7;

	/** array of methods */
    public String[] m_pointSetMethod = {
		PsConfig.getMessage(51056),					// Evolve
		PsConfig.getMessage(51057),					// Identify vertices
		PsConfig.getMessage(51058),					// Noise
		PsConfig.getMessage(51089),					// Model Vector Field
		PsConfig.getMessage(51078),					// Sphere
		PsConfig.getMessage(51076),					// Transform
		PsConfig.getMessage(true, 51000, "Rotate Vector Field by 90 Degress"),	// Rotate Vector Field
		PsConfig.getMessage(true, 51000, "Normalize Vector Field"),	// Normalize Vector Field
	};

// Internal:

    /** Point set to which menu is connected. */
    protected PgPointSet m_pointSet;


//-----------------------------------------------------------------------------
// Methods
//-----------------------------------------------------------------------------

	/** initialize Menu with Object 'o'. */
    public void init(PsObject o) {
		// The base menu is set up before items are added, and the cast means only PgPointSet
		// objects can be attached; any other object throws ClassCastException here.
		super.init(o);
		m_pointSet = (PgPointSet)o;
		this.addMenuItem(PsConfig.getMessage(21050), 	m_pointSetMethod[MTHD_MARK_WITH_SPHERE]);
		// 3D Transform dialog
		String message = PsConfig.getMessage(21053);
		// Transform and Identify vertices are both filed under the menu labelled by message 21053.
		this.addMenuItem(message, 			m_pointSetMethod[MTHD_TRANSFORM]);
		this.addMenuItem(message, 			m_pointSetMethod[MTHD_IDENTIFY_VERTICES]);

		message 		= PsConfig.getMessage(21110);
		this.addMenu(message);
		this.addMenuItem(message, 			m_pointSetMethod[MTHD_NOISE]);

		message 		= PsConfig.getMessage(51052);
		this.addMenu(message);
		this.addMenuItem(message, 			m_pointSetMethod[MTHD_MODEL_VECTOR_FIELD]);
		this.addMenuItem(message, 			m_pointSetMethod[MTHD_EVOLVE]);
		this.addMenuItem(message, 			m_pointSetMethod[MTHD_ROTATE_VECTOR_FIELD]);
		this.addMenuItem(message, 			m_pointSetMethod[MTHD_NORMALIZE_VECTOR_FIELD]);
    }

    /** Method to be implemented by client.
	* Applies the method named by the string 'method'.
	*/
    public boolean applyMethod(String method) {
		// Apply first the method of a potential base class.
		if (super.applyMethod(method)) {
			return true;
		}
		// Without a viewer the warning is logged but dispatch continues with a null display, which
		// then reaches the workshops that take a display (vector field, sphere, transform).
		PvDisplayIf display=null;
		PvViewerIf viewer = getViewer();
		if (viewer==null)	{
			PsDebug.warning("missing viewer");
		} else {
			display = viewer.getDisplay();
		}
		// A label absent from this table gives -1 and returns false, which lets a subclass such as
		// the polygon-set menu look the label up in its own table.
		switch(PsMethodMenu.getIndexOfMethod(m_pointSetMethod, method)) {
		 // Method not found
			case -1:
				return false;
		 // Shape Operations
		 	case MTHD_EVOLVE:
				// Each workshop follows the same order: bind the geometry, make the workshop the
				// dialog's parent, update the dialog from it, then show it.
				PwEvolve evolve = new PwEvolve();
				evolve.setGeometry(m_pointSet);
				PjWorkshop_Dialog evolutionDial = new PjWorkshop_Dialog(false);
				evolutionDial.setParent(evolve);
				evolutionDial.update(evolve);
				evolutionDial.setVisible(true);									
				break;

			case MTHD_IDENTIFY_VERTICES:
				PwIdentify identify = new PwIdentify();
				identify.setGeometry(m_pointSet);
				// The identification workshop gets an explicit inspector panel, registered under a
				// name and installed in the dialog before the parent is set.
				PwIdentifyVertices_IP ip = new PwIdentifyVertices_IP();
				identify.addInspector("Vertex Identifier", ip);
				PjWorkshop_Dialog identifyDial = new PjWorkshop_Dialog(false);
				identifyDial.setPanel(ip);
				identifyDial.setParent(identify);
				identifyDial.update(identify);
				identifyDial.setVisible(true);
				break;

			case MTHD_NOISE:
				PwNoise noise = new PwNoise();
				noise.setGeometry(m_pointSet);
				PjWorkshop_Dialog noiseDial = new PjWorkshop_Dialog(false);
				noiseDial.setParent(noise);
				noiseDial.update(noise);
				noiseDial.setVisible(true);
				break;
			
			case MTHD_MODEL_VECTOR_FIELD:
				PwVectorField vecfield = new PwVectorField(display);
				vecfield.setGeometry(m_pointSet);
				PjWorkshop_Dialog vecDialog = new PjWorkshop_Dialog(false);
				vecDialog.setParent(vecfield);
				vecDialog.update(vecfield);
				vecDialog.setVisible(true);
				break;

			case MTHD_MARK_WITH_SPHERE:
				PwMarkWithSphere sphere = new PwMarkWithSphere();
				sphere.setGeometry(m_pointSet);
				sphere.setDisplay(display);
				PjWorkshop_Dialog sphereDialog = new PjWorkshop_Dialog(false);
				sphereDialog.setParent(sphere);
				sphereDialog.update(sphere);
				sphereDialog.setVisible(true);
				break;

			case MTHD_TRANSFORM:		
				PwTransform transform = new PwTransform();
				transform.setDisplay(display);
				transform.setGeometry(m_pointSet);
				PjWorkshop_Dialog transFormDial = new PjWorkshop_Dialog(false);
				transFormDial.setParent(transform);
				transFormDial.update(transform);
				transFormDial.setVisible(true);									
				break;

			case MTHD_ROTATE_VECTOR_FIELD: {
				// Rotation changes the currently selected field in place; with no selection the
				// click still counts as handled (true), so no subclass retries it.
				PgVectorField curField = m_pointSet.getSelectedVectorField();
				if (curField==null)	{
					PsDebug.warning("missing selected vector field");
					return true;
				} 
				PwVectorField.rotateVectorField(curField);
				// The field is updated only after the change, so listeners see the rotated
				// vectors.
				curField.update(curField);
				} break;

			case MTHD_NORMALIZE_VECTOR_FIELD: {
				PgVectorField curField = m_pointSet.getSelectedVectorField();
				if (curField==null)	{
					PsDebug.warning("missing selected vector field");
					return true;
				} 
				// Normalizing works like rotation: it changes the selected field in place and then
				// updates it.
				PwVectorField.normalizeVectorField(curField);
				curField.update(curField);
				} break;

			// This is reached only when a label is in the array but has no matching case, for
			// example after adding an entry to m_pointSetMethod without handling it here.
			default:
				PsDebug.warning("method string = "+method+" does not match a constant");
				return false;
		}
		return true;
    }
}
