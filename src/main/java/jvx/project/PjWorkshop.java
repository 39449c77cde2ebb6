package jvx.project;

import java.util.Vector;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PjWorkshopIf;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;
import jv.rsrc.PsJavaView;

public abstract class PjWorkshop extends PsObject implements PjWorkshopIf {

	/** Geometry the Workshop is used for. */
	protected PgGeometry m_geom;

	/** Backup copy of the geometry. */
	protected PgGeometry m_geomSave;

	/** Display at which the workshop operates. */
	protected PvDisplayIf m_display;

	/** List of all Display objects. */
	protected Vector m_displayList;

	/** 3D-Viewer with display. */
	protected PvViewerIf m_viewer;

	/** Modus to be used. */
	protected int m_mode;

	/** Modal operation. */
	protected boolean m_bModal;

	/** True if workshop is itself the update sender. */
	protected boolean m_bUpdateSender;

	/** True if workshop update() method may be called. */
	protected boolean m_bStandalone;

	/**
	 * Constructor for PjWorkshop.
	 * 
	 */
	public PjWorkshop(String name) {
		super();
		setTag(4);
		setName(name);
        m_bUpdateSender = false;
        m_bStandalone = true;
        m_mode  = 0;
        m_bModal = true;
    }

	/**
	 * Initialize workshop.
	 */
	public void init() {
		super.init();
	}

	public boolean update(Object event) {
		if (event == this || event == null) {
			if (m_geom != null && isStandalone()) {
				// rescue for possible recursive calls due to event processing
				if (isUpdateSender())
					return true;
				setUpdateSender(true);
				m_geom.update(m_geom);
				setUpdateSender(false);
			}
		}
		return super.update(event);
	}


	/**
	 * Return safety copy of geometry.
	 * 
	 * @return the saved geometry
	 */
	public PgGeometry getSavedGeometry() {
		return m_geomSave;
	}

	/**
	 * Get geometry on which workshop works.
	 * 
	 * @return the changed geometry
	 */
	public PgGeometry getGeometry() {
		return m_geom;
	}

	/**
	 * Set geometry on which workshop works.
	 * Make a backup if workshop backup is enabled.
	 * 
	 * @param geom
	 *            the geometry to be changed
	 */
	public void setGeometry(PgGeometry geom) {
		if (geom == null) {
			PsDebug.warning("missing geometry");
			return;
		}
		m_geom = geom;
		if (PsJavaView.isEnabledWorkshopBackup())
			m_geomSave = (PgGeometry) m_geom.clone();
	}
	public void removeGeometry() {
		if (m_geom == null)
			return;
		m_geomSave = null;
		m_geom = null;
	}

	/**
	 * Return the viewer.
	 * 
	 * @return the viewer
	 */
	public PvViewerIf getViewer() {
		return m_viewer;
	}

	/**
	 * Set viewer.
	 * 
	 */
	public void setViewer(PvViewerIf viewer) {
		m_viewer = viewer;
	}

	/**
	 * Return the display.
	 * 
	 * @return the display
	 */
	public PvDisplayIf getDisplay() {
		return m_display;
	}

	/**
	 * Set display to be used.
	 * 
	 * @param display
	 *            to be used
	 */
	public void setDisplay(PvDisplayIf display) {
		m_display = display;
	}

	/**
	 * Return list of all display objects.
	 * 
	 * @return all displays
	 */
	public Vector getDisplays() {
		return m_displayList;
	}

	/**
	 * Set the list of all display objects.
	 * 
	 * @param displayList
	 *            to be used
	 */
	public void setDisplays(Vector displayList) {
		m_displayList = displayList;
	}
	/** True if update() method may not be called. 
	 * Checked by callers of update method to avoid recursive update. */
	protected boolean isUpdateSender() {
		return m_bUpdateSender;
	}
	/** Set true if update() method may not be called. */
	protected void setUpdateSender(boolean up) {
		m_bUpdateSender = up;	
	}
	/** True if update() of the workshop may update the geometry. */
	public boolean isStandalone() {
		return m_bStandalone;
	}
	/** Set true if update() of the workshop may update the geometry. */
	public void setStandalone(boolean standalone) {
		m_bStandalone = standalone;
	}
	/** @return Returns the operation mode. */
	public int getMode() {
		return m_mode;
	}
	/** Set the operation mode. */
	public void setMode(int mode) {
		m_mode = mode;
	}
	/** Get modal operation. */
	public boolean isModal() {
		return m_bModal;
	}
	/** Set modal operation. */
	public void setModal(boolean modal) {
		m_bModal = modal;
	} 
	/** Reset workshop by re-initialization. */
	public void reset() {
		init();
	}
	/** Accept changes and close workshop. */
	public void ok() {
		close();
	}
	/** Close workshop and release geometry. */
	public void close() {
		removeGeometry();
	}
	/** Restore saved geometry and close workshop. */
	public void cancel() {
		if (m_geom != null && m_geomSave != null) {
			m_geom.copy(m_geomSave);
			m_geom.update(m_geom);
		}
		close();
	}

}
