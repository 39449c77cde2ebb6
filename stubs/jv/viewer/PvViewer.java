/* Stand-in for the host program: one frame with the display, the selected geometry's control panel and the File, Geometry and Method menus. */
package jv.viewer;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsViewerIf;
import jv.loader.PgLoader;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PgGeometry_Menu;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;
import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_Dialog;

/**
 * The viewer: <code>java -jar jvx.jar [file ...] [class name ...]</code> opens a frame whose display
 * shows the geometries read from the files and those created from the class names.
 */
public class PvViewer implements PvViewerIf, PsViewerIf {
	private final Frame m_frame;
	/** The display; the menus and the control panel follow the geometries it holds and selects. */
	private final PvDisplay m_display = new PvDisplay() {
		public boolean addGeometry(PgGeometryIf geom) { return refresh(super.addGeometry(geom)); }
		public boolean removeGeometry(PgGeometryIf geom) { return refresh(super.removeGeometry(geom)); }
		public void selectGeometry(PgGeometryIf geom) {
			super.selectGeometry(geom);
			refresh(true);
		}
	};
	private final Panel m_panel = new Panel(new BorderLayout());
	private final MenuBar m_menuBar = new MenuBar();
	private final Menu m_geometryMenu = new Menu("Geometry");
	private Menu m_methodMenu;
	private PgGeometry_Menu m_method;
	/** The export settings and the model information, kept from one opening to the next. */
	private final HashMap<Class<?>, PjWorkshop> m_workshop = new HashMap<>();

	public PvViewer() {
		PsConfig.addResource(new jvx.rsrc.PsResource());
		m_frame = new Frame("Viewer");
		m_display.setViewer(this);
		PsConfig.setFrame(m_frame);
		PsConfig.setViewer(this);
		Menu file = new Menu("File");
		file.add(item("Open...", () -> open()));
		addWorkshopItem(file, "Export...", "jvx.loader.PsExportInfo");
		addWorkshopItem(file, "Model Information...", "jvx.rsrc.PsModelInfo");
		file.addSeparator();
		file.add(item("Quit", () -> System.exit(0)));
		m_menuBar.add(file);
		m_menuBar.add(m_geometryMenu);
		m_frame.setMenuBar(m_menuBar);
		m_frame.setLayout(new BorderLayout());
		m_frame.add(m_display, BorderLayout.CENTER);
		m_frame.add(m_panel, BorderLayout.EAST);
		m_frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		m_frame.setSize(900, 600);
	}
	private static MenuItem item(String label, Runnable action) {
		MenuItem mi = new MenuItem(label);
		mi.addActionListener(e -> action.run());
		return mi;
	}
	/** Add an item that opens the workshop of the class, if it is in the program. */
	private void addWorkshopItem(Menu menu, String label, String className) {
		try {
			Class<?> c = Class.forName(className);
			menu.add(item(label, () -> openWorkshop(c, false)));
		} catch (ClassNotFoundException e) {
			// not in the program
		}
	}

	public PvDisplayIf getDisplay() { return m_display; }
	public Frame getFrame() { return m_frame; }
	/** A new display in a frame of its own, shown if asked. */
	public PvDisplayIf newDisplay(String name, boolean bShow) {
		PvDisplay display = new PvDisplay();
		display.setViewer(this);
		display.setName(name);
		Frame frame = new Frame(name);
		frame.add(display);
		frame.setSize(400, 400);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				frame.setVisible(false);
			}
		});
		frame.setVisible(bShow);
		return display;
	}
	/** A new display in a frame of its own; this viewer has no further option. */
	public PvDisplayIf newDisplay(String name, boolean bShow, boolean bOption) {
		return newDisplay(name, bShow);
	}
	/** The viewer has no key shortcuts of its own. */
	public void keyPressed(KeyEvent e) {}
	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}
	/** Close the frame of a display made by newDisplay. */
	public void removeDisplay(PvDisplayIf display) {
		Frame frame = display.getFrame();
		if (frame != null && frame != m_frame)
			frame.dispose();
	}
	/** Bring the control panel of the selected geometry forward. */
	public void showPanel(int panel) {
		showControlPanel();
		m_frame.toFront();
	}

	/** Write an image of the display at its size, or the geometries; see export(int,String,int,int). */
	public void export(int format, String fileName) {
		export(format, fileName, Math.max(1, m_display.getWidth()), Math.max(1, m_display.getHeight()));
	}
	/**
	 * Write an image of the display of the given size (a negative height keeps the display's aspect)
	 * where the file's extension is an image format, else the geometries of the display through
	 * the loader of the extension.
	 */
	public void export(int format, String fileName, int width, int height) {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		if (!ImageIO.getImageWritersBySuffix(ext).hasNext()) {
			new PgLoader().saveGeometry(m_display.getGeometries(), fileName);
			return;
		}
		if (height < 0)
			height = Math.max(1, width * Math.max(1, m_display.getHeight()) / Math.max(1, m_display.getWidth()));
		try {
			ImageIO.write(m_display.getImage(width, height), ext, new File(fileName));
		} catch (IOException e) {
			PsDebug.warning(e, "could not write " + fileName);
		}
	}
	/** Set the size of the fonts of the frame. */
	public void updateFonts(int size) {
		m_frame.setFont(new Font("Dialog", Font.PLAIN, size));
		m_frame.validate();
	}

	/** The method menu of the selected geometry, null if it has none. */
	public PgGeometry_Menu getMethodMenu() { return m_method; }

	/** Add a geometry to the display and select it. */
	public void addGeometry(PgGeometry geom) {
		m_display.addGeometry(geom);
		selectGeometry(geom);
	}
	/** Select the geometry: its control panel and method menu are shown. */
	public void selectGeometry(PgGeometryIf geom) {
		m_display.selectGeometry(geom);
	}
	/** Rebuild the Geometry and Method menus and the control panel if the display changed; returns bChanged. */
	private boolean refresh(boolean bChanged) {
		if (!bChanged)
			return false;
		m_geometryMenu.removeAll();
		for (PgGeometryIf g : m_display.getGeometries())
			m_geometryMenu.add(item(String.valueOf(g.getName()), () -> selectGeometry(g)));
		if (m_methodMenu != null)
			m_menuBar.remove(m_methodMenu);
		m_methodMenu = null;
		PgGeometryIf sel = m_display.getSelectedGeometry();
		m_method = sel instanceof PgGeometry ? newMethodMenu((PgGeometry) sel) : null;
		if (m_method != null) {
			m_methodMenu = m_method.getMenu();
			m_menuBar.add(m_methodMenu);
		}
		showControlPanel();
		return true;
	}
	private void showControlPanel() {
		m_panel.removeAll();
		PgGeometryIf sel = m_display.getSelectedGeometry();
		if (sel instanceof PsObject) {
			PsObject obj = (PsObject) sel;
			PsPanel cp = obj.hasInspector("_CP") ? obj.getInspector("_CP") : obj.newInspector("_CP");
			if (cp != null) {
				cp.update(obj);
				m_panel.add(cp, BorderLayout.CENTER);
			}
		}
		m_frame.validate();
	}
	/** The first menu jvx.geom.Name_Menu walking up the geometry's classes, initialized with it. */
	private PgGeometry_Menu newMethodMenu(PgGeometry geom) {
		for (Class<?> c = geom.getClass(); c != null; c = c.getSuperclass()) {
			try {
				PgGeometry_Menu menu = (PgGeometry_Menu) Class.forName("jvx.geom." + c.getSimpleName() + "_Menu")
					.getDeclaredConstructor().newInstance();
				menu.setViewer(this);
				menu.init(geom);
				return menu;
			} catch (ClassNotFoundException e) {
				// try the superclass
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				PsDebug.warning("could not create method menu of " + c.getName() + ": " + e);
				return null;
			}
		}
		return null;
	}

	/** Read the geometries of a file into the display; a warning and no geometry if it can't be read. */
	public boolean load(String fileName) {
		PgGeometry[] geoms = new PgLoader().loadGeometry(fileName);
		if (geoms == null)
			return false;
		for (PgGeometry g : geoms)
			addGeometry(g);
		return true;
	}
	private void open() {
		FileDialog fd = new FileDialog(m_frame, "Open", FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getFile() != null)
			load(new File(fd.getDirectory(), fd.getFile()).getPath());
	}
	/**
	 * Create the geometry of the class as the host does (constructor with dimension 3, else the plain one),
	 * compute it, show it and update it. Null with a warning if it can't be created.
	 */
	public PgGeometry create(Class<?> c) {
		Object obj;
		try {
			try {
				obj = c.getConstructor(int.class).newInstance(3);
			} catch (NoSuchMethodException e) {
				obj = c.getConstructor().newInstance();
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			PsDebug.warning(e, "could not create " + c.getName());
			return null;
		}
		if (!(obj instanceof PgGeometry)) {
			PsDebug.warning("not a geometry: " + c.getName());
			return null;
		}
		PgGeometry geom = (PgGeometry) obj;
		if (geom.getName() == null)
			geom.setName(c.getSimpleName());
		try {
			c.getMethod("compute").invoke(geom);
		} catch (ReflectiveOperationException e) {
			// nothing to compute
		}
		addGeometry(geom);
		geom.update(geom);
		return geom;
	}
	/** Show the dialog of the given kind; 47 is the export of the selected geometry. */
	public void showDialog(int dialog) {
		if (dialog != 47) {
			PsDebug.warning("no dialog " + dialog);
			return;
		}
		try {
			openWorkshop(Class.forName("jvx.loader.PsExportInfo"), true);
		} catch (ClassNotFoundException e) {
			PsDebug.warning("no export in the program");
		}
	}
	/** Open the workshop of the class on the selected geometry in a dialog; the workshop is made once and kept. */
	private void openWorkshop(Class<?> c, boolean modal) {
		try {
			PjWorkshop ws = m_workshop.get(c);
			if (ws == null)
				m_workshop.put(c, ws = (PjWorkshop) c.getDeclaredConstructor().newInstance());
			ws.setViewer(this);
			ws.setDisplay(m_display);
			PgGeometryIf sel = m_display.getSelectedGeometry();
			if (sel instanceof PgGeometry)
				ws.setGeometry((PgGeometry) sel);
			PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(modal);
			dialog.setParent(ws);
			dialog.update(ws);
			dialog.setVisible(true);
		} catch (ReflectiveOperationException | RuntimeException e) {
			PsDebug.warning(e, "could not open " + c.getName());
		}
	}

	public static void main(String[] args) {
		PvViewer viewer = new PvViewer();
		for (String arg : args) {
			Class<?> c = null;
			if (!new File(arg).exists()) {
				try {
					c = Class.forName(arg);
				} catch (ClassNotFoundException | LinkageError e) {
					// a file name
				}
			}
			if (c != null)
				viewer.create(c);
			else if (!viewer.load(arg))
				PsDebug.warning("could not load " + arg);
		}
		viewer.m_frame.setVisible(true);
	}
}
