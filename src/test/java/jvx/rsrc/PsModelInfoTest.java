/*
 * Drives the model-information workshop through its panel. It reads an XML model description into
 * PsModelInfo, checks the panel's fields, edits the title and saves through the export dialog,
 * which a helper thread confirms, and then reads the written file back. One test opens the dialog
 * from the viewer's File menu, saves, closes and reopens it to see that the edit is kept. Another
 * test checks that a master file without a format attribute is still written.
 */
package jvx.rsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import jv.loader.PgExport_Dialog;
import jv.rsrc.PsJavaView;
import jv.rsrc.PsXmlNode;
import jv.viewer.PvViewer;
import jvx.loader.TestFolder;
import jvx.project.PjWorkshop_Dialog;

/** File &gt; Model Information... shows a model's description and keeps its edits. */
public class PsModelInfoTest {
	@Rule
	public TestFolder m_folder = new TestFolder();

	/**
	 * The template has one author, an abstract and one master file; after saving, the file is
	 * looked up as cube.xml, matching the modelname.
	 */
	static final String MODEL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<eg-model>\n<title>Old Title</title>\n<modelname>cube</modelname>\n"
		+ "<authors><author><firstname>Ada</firstname><lastname>Lovelace</lastname></author></authors>\n"
		+ "<description><abstract>A unit cube.</abstract></description>\n"
		+ "<files><file_master format=\"off\"><filename>cube_Master.off</filename></file_master></files>\n"
		+ "</eg-model>\n";

	/** Press Ok of the export dialog once it shows. */
	static Thread pressOkOfExportDialog() {
		// The polling runs on its own thread beside the test thread, which is busy in the Save
		// action. It checks every 50 ms for at most 400 rounds, about 20 seconds, matching the
		// 20000 ms join in save.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 400; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof PgExport_Dialog && w.isShowing()) {
						Button ok = button((Container) w, "Ok");
						// The Ok press is queued on the AWT event thread, where the dialog's
						// events are handled.
						EventQueue.invokeLater(() -> ((PgExport_Dialog) w).actionPerformed(
							new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "Ok")));
						return;
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// As a daemon the thread cannot keep the JVM running while it is still polling for a
		// dialog that never shows.
		t.setDaemon(true);
		t.start();
		return t;
	}
	/**
	 * Searches nested containers depth-first for the first button with exactly this label, and
	 * returns null if there is none.
	 */
	static Button button(Container c, String label) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof Button && label.equals(((Button) comp).getLabel()))
				return (Button) comp;
			if (comp instanceof Container) {
				Button b = button((Container) comp, label);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Set the title, keep the other fields as they are, and press Save of the dialog, answering the file dialog with Ok. */
	void save(PsModelInfo_IP ip, PjWorkshop_Dialog dialog, String title) throws InterruptedException {
		ip.m_tTitle.setText(title);
		// Clearing the 20 auto-generation boxes keeps the other fields at the values read, as the
		// method comment asks.
		for (int i = 0; i < 20; i++)
			ip.m_cAutoGen[i].setState(false);
		// The directory setting with index 7 is pointed at the temporary folder, where the tests
		// later read cube.xml.
		PsJavaView.setDirectory(7, m_folder.getRoot().getPath());
		Thread ok = pressOkOfExportDialog();
		// The event id and command 32 are passed as they stand; the panel takes this event as the
		// Save press.
		ip.actionPerformed(new ActionEvent(dialog, 32, "32"));
		// Waits at most 20 s for the Ok thread. A timeout is not reported here; the later read of
		// the file fails instead.
		ok.join(20000);
	}

	@Test
	public void showsModelAndKeepsEditedTitle() throws Exception {
		String template = m_folder.file("template.xml", MODEL);
		PsModelInfo info = new PsModelInfo();
		info.setViewer(new PvViewer());
		assertTrue(info.read(template));
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(info);
		info.update(info);
		PsModelInfo_IP ip = (PsModelInfo_IP) info.getInspector("_IP");
		assertEquals("Old Title", ip.m_tTitle.getText());
		assertEquals("cube", ip.m_tModelName.getText());

		save(ip, dialog, "New Title");
		dialog.dispose();

		PsModelInfo back = new PsModelInfo();
		// The saved file is named after the model name cube and lies in the directory set in save.
		assertTrue(back.read(new File(m_folder.getRoot(), "cube.xml").getPath()));
		assertEquals("New Title", back.m_title);
		assertEquals("cube", back.m_modelName);
		PsXmlNode author = back.getAuthorInfo().getXmlNode().getChild("author");
		assertEquals("Lovelace", author.getChild("lastname").getValue());
		assertEquals("A unit cube.", back.getGeometryInfo().getXmlNode().getChild("abstract").getValue());
		assertEquals("cube_Master.off", back.m_fileName[0]);
	}

	@Test
	public void writesFileWithoutFormat() throws IOException {
		PsModelInfo info = new PsModelInfo();
		// Removing the format attribute leaves file_master without a format, yet the written XML
		// must still hold the filename.
		assertTrue(info.read(m_folder.file("plain.xml", MODEL.replace(" format=\"off\"", ""))));
		assertTrue(jv.rsrc.PsXmlSrc.write(info.getXml()).contains("cube_Master.off"));
	}

	/** Choose File &gt; Model Information... of the viewer; the panel of the dialog it opened. */
	static PsModelInfo_IP openModelInfo(PvViewer viewer) {
		// Menu 0 of the frame's menu bar is taken as File. Each listener of the matching item is
		// called directly, as a click would call it.
		Menu file = viewer.getFrame().getMenuBar().getMenu(0);
		for (int i = 0; i < file.getItemCount(); i++)
			if (file.getItem(i).getLabel().equals("Model Information..."))
				for (ActionListener l : file.getItem(i).getActionListeners())
					l.actionPerformed(new ActionEvent(file.getItem(i), ActionEvent.ACTION_PERFORMED, ""));
		// Returns the panel of the first visible workshop dialog that holds a PsModelInfo_IP, or
		// null if there is none.
		for (Window w : Window.getWindows())
			if (w instanceof PjWorkshop_Dialog && w.isVisible())
				for (Component c : ((PjWorkshop_Dialog) w).getComponents())
					if (c instanceof PsModelInfo_IP)
						return (PsModelInfo_IP) c;
		return null;
	}

	@Test
	public void keepsSavedModelAfterCloseAndReopen() throws Exception {
		PvViewer viewer = new PvViewer();
		PsModelInfo_IP ip = openModelInfo(viewer);
		PjWorkshop_Dialog dialog = (PjWorkshop_Dialog) SwingUtilities.getWindowAncestor(ip);
		save(ip, dialog, "Kept Title");
		// Close only hides the dialog, so reopening it must show the title that was saved before.
		dialog.actionPerformed(new ActionEvent(button(dialog, "Close"), ActionEvent.ACTION_PERFORMED, "Close"));
		assertFalse(dialog.isVisible());

		ip = openModelInfo(viewer);
		assertEquals("Kept Title", ip.m_tTitle.getText());
		SwingUtilities.getWindowAncestor(ip).dispose();
		viewer.getFrame().dispose();
	}
}
