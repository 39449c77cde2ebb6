package jvx.rsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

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

	static final String MODEL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<eg-model>\n<title>Old Title</title>\n<modelname>cube</modelname>\n"
		+ "<authors><author><firstname>Ada</firstname><lastname>Lovelace</lastname></author></authors>\n"
		+ "<description><abstract>A unit cube.</abstract></description>\n"
		+ "<files><file_master format=\"off\"><filename>cube_Master.off</filename></file_master></files>\n"
		+ "</eg-model>\n";

	/** Press Ok of the export dialog once it shows. */
	static Thread pressOkOfExportDialog() {
		Thread t = new Thread(() -> {
			for (int i = 0; i < 400; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof PgExport_Dialog && w.isShowing()) {
						Button ok = button((Container) w, "Ok");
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
		t.setDaemon(true);
		t.start();
		return t;
	}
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

		ip.m_tTitle.setText("New Title");
		for (int i = 0; i < 20; i++)
			ip.m_cAutoGen[i].setState(false);
		PsJavaView.setDirectory(7, m_folder.getRoot().getPath());
		Thread ok = pressOkOfExportDialog();
		ip.actionPerformed(new ActionEvent(dialog, 32, "32"));
		ok.join(20000);
		dialog.dispose();

		PsModelInfo back = new PsModelInfo();
		assertTrue(back.read(new File(m_folder.getRoot(), "cube.xml").getPath()));
		assertEquals("New Title", back.m_title);
		assertEquals("cube", back.m_modelName);
		PsXmlNode author = back.getAuthorInfo().getXmlNode().getChild("author");
		assertEquals("Lovelace", author.getChild("lastname").getValue());
		assertEquals("A unit cube.", back.getGeometryInfo().getXmlNode().getChild("abstract").getValue());
		assertEquals("cube_Master.off", back.m_fileName[0]);
	}
}
