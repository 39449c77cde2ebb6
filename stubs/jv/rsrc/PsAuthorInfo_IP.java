/* Stand-in for the core library's (jv.*) info panel of author information; written from jvx's callers. */
package jv.rsrc;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import jv.loader.PsXmlLoader;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Edits the authors of an author information: one row of fields per author and an empty row for a
 * further author. The edits are stored by accept(), which the ok button of a dialog calls.
 */
public class PsAuthorInfo_IP extends PsPanel implements ActionListener {
	private static final String[] LABEL = {"First Name", "Last Name", "Organization", "Address", "Email", "URL"};
	protected PsAuthorInfo m_authorInfo;
	private final Panel m_pAuthors = new Panel();
	private final Vector<TextField[]> m_tField = new Vector<>();
	private final Button m_bLoad = new Button("Load...");

	public PsAuthorInfo_IP() {
		addTitle(PsConfig.getMessage(54333));
		add(m_pAuthors);
		m_bLoad.addActionListener(this);
		if (getClass() == PsAuthorInfo_IP.class)
			init();
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_authorInfo = (PsAuthorInfo) parent;
		update(m_authorInfo);
	}

	/** Show the authors of the author information, followed by an empty row. */
	public boolean update(Object event) {
		if (m_authorInfo == null || event != m_authorInfo)
			return super.update(event);
		if (m_authorInfo.getProfession() != null)
			setTitle(m_authorInfo.getProfession());
		int num = m_authorInfo.getNumAuthors();
		m_pAuthors.removeAll();
		m_tField.clear();
		m_pAuthors.setLayout(new GridLayout(num + 2, LABEL.length));
		for (String l : LABEL)
			m_pAuthors.add(new Label(l));
		for (int i = 0; i <= num; i++) {
			TextField[] row = new TextField[LABEL.length];
			for (int f = 0; f < LABEL.length; f++) {
				String text = i < num ? m_authorInfo.getAuthor(i, f) : null;
				row[f] = new TextField(text == null ? "" : text);
				m_pAuthors.add(row[f]);
			}
			m_tField.add(row);
		}
		if (m_authorInfo.isEnabledLoading()) {
			if (m_bLoad.getParent() == null)
				add(m_bLoad);
		} else if (m_bLoad.getParent() != null)
			remove(m_bLoad);
		validate();
		return true;
	}

	/** Store the rows that name an author as the authors of the author information. */
	public void accept() {
		if (m_authorInfo == null)
			return;
		Vector<String[]> authors = new Vector<>();
		for (TextField[] row : m_tField) {
			String[] a = new String[row.length];
			boolean named = false;
			for (int f = 0; f < row.length; f++) {
				String text = row[f].getText().trim();
				a[f] = text.length() == 0 ? null : text;
				if (a[f] != null && f < 2)
					named = true;
			}
			if (named)
				authors.add(a);
		}
		m_authorInfo.setAuthors(authors);
		m_authorInfo.update(m_authorInfo);
	}

	public String getDialogTitle() { return PsConfig.getMessage(54333); }
	public String getNotice() { return null; }
	/** Ok and cancel. */
	public int getDialogButtons() { return PsDialog.BUTTON_OK | PsDialog.BUTTON_CANCEL; }
	public Dimension getDialogSize() { return new Dimension(640, 300); }

	/** Ok of the dialog stores the edits, reset shows the stored authors again, Load reads a file. */
	public void actionPerformed(ActionEvent event) {
		if (m_authorInfo == null)
			return;
		if (event.getSource() == m_bLoad) {
			load();
		} else if (event.getID() == PsDialog.BUTTON_OK) {
			accept();
		} else if (event.getID() == PsDialog.BUTTON_RESET) {
			update(m_authorInfo);
		}
	}
	/** Read the authors from an XML file whose root, or a child of it, is an authors node. */
	private void load() {
		FileDialog fd = new FileDialog(PsConfig.getFrame(), "Load", FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getFile() == null)
			return;
		PsXmlSrc src = PsXmlLoader.read(new File(fd.getDirectory(), fd.getFile()).getPath());
		if (src == null)
			return;
		PsXmlNode root = src.getRootNode();
		PsXmlNode node = "authors".equals(root.getType()) ? root : root.getChild("authors");
		if (node == null) {
			PsDebug.warning("no authors in file = " + fd.getFile());
			return;
		}
		m_authorInfo.setXmlNode(node);
		update(m_authorInfo);
	}
}
