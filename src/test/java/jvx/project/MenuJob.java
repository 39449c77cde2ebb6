package jvx.project;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import jv.project.PgGeometry;
import jv.viewer.PvViewer;

/** Runs an item of a geometry's Method menu as a person does in the viewer, and finds the workshop it opened. */
public class MenuJob {
	/**
	 * Show the geometry in the viewer, which selects it and makes its method menu, choose the item
	 * with the label, and return the workshop of the dialog the item opened, or null if it opened none.
	 */
	public static PjWorkshop run(PvViewer viewer, PgGeometry geom, String label) {
		viewer.addGeometry(geom);
		List<Window> before = Arrays.asList(Window.getWindows());
		assertTrue(label, viewer.getMethodMenu().applyMethod(label));
		for (Window w : Window.getWindows())
			if (w instanceof PjWorkshop_Dialog && w.isVisible() && !before.contains(w))
				for (Component c : ((PjWorkshop_Dialog) w).getComponents())
					if (c instanceof PjWorkshop_IP)
						return (PjWorkshop) ((PjWorkshop_IP) c).getFather();
		return null;
	}
}
