/* Stand-in for the core library's (jv.*) dialog that shows a text and saves it to a file; written from jvx's callers. */
package jv.loader;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.File;
import java.io.PrintWriter;

import jv.object.PsDebug;
import jv.object.PsDialog;
import jv.object.PsUtil;
import jv.rsrc.PsJavaView;

/**
 * Shows a text, e.g. an XML document, with the folder and file name to save it under. Ok saves the
 * text to the file, adding the file name extension if it is missing; cancel saves nothing.
 * The folder starts as the folder of the last export.
 */
public class PgExport_Dialog extends PsDialog {
	private final TextArea m_tText = new TextArea(20, 80);
	private final TextField m_tDirectory = new TextField();
	private final TextField m_tFilename = new TextField();
	private String m_extension;

	public PgExport_Dialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		String dir = PsJavaView.getDirectory(7);
		if (dir == null || dir.length() == 0)
			dir = new File("").getAbsolutePath();
		m_tDirectory.setText(PsUtil.assureFileSeparator(dir, true));
		if (getClass() == PgExport_Dialog.class)
			init();
	}
	public void init() {
		super.init();
		setLayout(new BorderLayout());
		m_tText.setEditable(false);
		add(m_tText, BorderLayout.CENTER);
		Panel south = new Panel(new BorderLayout());
		Panel fields = new Panel(new java.awt.GridLayout(2, 2));
		fields.add(new Label("Folder"));
		fields.add(m_tDirectory);
		fields.add(new Label("File Name"));
		fields.add(m_tFilename);
		south.add(fields, BorderLayout.CENTER);
		south.add(getBottomButtons(BUTTON_OK | BUTTON_CANCEL), BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);
		addActionListener(e -> {
			if (e.getID() == BUTTON_OK)
				save();
		});
	}

	public void setText(String text) { m_tText.setText(text == null ? "" : text); }
	public String getText() { return m_tText.getText(); }
	/** Extension of the file, without dot. */
	public void setFilenameExtension(String ext) { m_extension = ext; }
	public void setFilename(String name) { m_tFilename.setText(name == null ? "" : name); }
	/** File name with its extension. */
	public String getFilename() {
		String name = m_tFilename.getText().trim();
		if (name.length() == 0)
			return null;
		if (m_extension != null && !name.toLowerCase().endsWith("." + m_extension.toLowerCase()))
			name += "." + m_extension;
		return name;
	}
	/** Folder of the file, ending with a separator. */
	public String getDirectory() {
		String dir = m_tDirectory.getText().trim();
		return dir.length() == 0 ? null : PsUtil.assureFileSeparator(dir, true);
	}
	/** Write the text to the file. */
	private void save() {
		String dir = getDirectory();
		String name = getFilename();
		if (dir == null || name == null) {
			PsDebug.warning("missing file name.");
			return;
		}
		PrintWriter writer = PsUtil.writeFile(dir + name);
		if (writer == null)
			return;
		writer.print(getText());
		writer.close();
		if (writer.checkError())
			PsDebug.warning("could not write file = " + dir + name);
	}
}
