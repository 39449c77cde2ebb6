/*
 * Opens the export dialog through the viewer's File menu. It puts a width that is no number into
 * the panel and presses Ok by sending the dialog an action event. The dialog must stay visible,
 * and the width field must show the stored image width again. Windows that existed before the menu
 * action are ignored when looking for the new dialog.
 */
package jvx.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Menu;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jv.viewer.PvViewer;
import jvx.project.PjWorkshop_Dialog;

/** File &gt; Export... refuses an Ok with a width that is no number and stays open to correct it. */
public class PsExportInfo_IPTest {
	@Test
	public void refusedOkKeepsDialogOpen() {
		PvViewer viewer = new PvViewer();
		// Windows that were open beforehand are noted, so the dialog found below is the one the
		// menu item opened.
		List<Window> before = Arrays.asList(Window.getWindows());
		Menu file = viewer.getFrame().getMenuBar().getMenu(0);
		// Item 1 of menu 0 is the Export... entry; its listener is called directly instead of
		// clicking.
		file.getItem(1).getActionListeners()[0].actionPerformed(new ActionEvent(file.getItem(1), 0, "Export..."));
		PjWorkshop_Dialog dialog = null;
		for (Window w : Window.getWindows())
			if (w instanceof PjWorkshop_Dialog && w.isVisible() && !before.contains(w))
				dialog = (PjWorkshop_Dialog) w;
		// The dialog holds the export panel in the center of its BorderLayout and its buttons in
		// the south; the first button is taken as Ok.
		PsExportInfo_IP ip = (PsExportInfo_IP) ((BorderLayout) dialog.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		ip.m_tWidth.setText("abc");
		Container buttons = (Container) ((BorderLayout) dialog.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		Button ok = (Button) buttons.getComponent(0);
		dialog.actionPerformed(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "Ok"));
		assertTrue(dialog.isVisible());
		// The refused text is replaced by the current static image width.
		assertEquals(String.valueOf(PsExportInfo.m_imageWidth), ip.m_tWidth.getText());
		dialog.dispose();
		viewer.getFrame().dispose();
	}
}
