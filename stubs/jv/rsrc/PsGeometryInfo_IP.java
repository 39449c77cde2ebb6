/* Stand-in for the core library's (jv.*) info panel of a geometry's description; written from jvx's callers. */
package jv.rsrc;

import java.awt.Dimension;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Edits the description of a geometry: keywords (comma separated), classification, software,
 * abstract and detailed text. The edits are stored by accept().
 */
public class PsGeometryInfo_IP extends PsPanel implements ActionListener {
	protected PsGeometryInfo m_geometryInfo;
	private final TextField m_tKeywords = new TextField();
	private final TextField m_tPrimary = new TextField();
	private final TextField m_tSecondary = new TextField();
	private final TextField m_tSoftware = new TextField();
	private final TextArea m_tAbstract = new TextArea("", 3, 40);
	private final TextArea m_tDetail = new TextArea("", 6, 40);

	public PsGeometryInfo_IP() {
		addTitle(PsConfig.getMessage(54334));
		addLabelComponent("Keywords", m_tKeywords);
		addLabelComponent("MSC Primary", m_tPrimary);
		addLabelComponent("MSC Secondary", m_tSecondary);
		addLabelComponent("Software", m_tSoftware);
		addLabelComponent("Abstract", m_tAbstract);
		addLabelComponent("Detail", m_tDetail);
		if (getClass() == PsGeometryInfo_IP.class)
			init();
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_geometryInfo = (PsGeometryInfo) parent;
		update(m_geometryInfo);
	}

	/** Show the fields of the description. */
	public boolean update(Object event) {
		if (m_geometryInfo == null || event != m_geometryInfo)
			return super.update(event);
		setText(m_tKeywords, String.join(", ", m_geometryInfo.getKeywords()));
		setText(m_tPrimary, text(m_geometryInfo.getMscPrimary()));
		setText(m_tSecondary, text(m_geometryInfo.getMscSecondary()));
		setText(m_tSoftware, text(m_geometryInfo.getSoftware()));
		setText(m_tAbstract, text(m_geometryInfo.getAbstract()));
		setText(m_tDetail, text(m_geometryInfo.getDetail()));
		return true;
	}
	private static String text(String s) { return s == null ? "" : s; }
	private static String value(String s) {
		s = s.trim();
		return s.length() == 0 ? null : s;
	}

	/**
	 * Store the fields in the description. If the detail is text only, its angle brackets are
	 * stored encoded so that they are not read as markup.
	 */
	public void accept() {
		if (m_geometryInfo == null)
			return;
		Vector<String> kw = new Vector<>();
		for (String k : m_tKeywords.getText().split(","))
			if (value(k) != null)
				kw.add(value(k));
		m_geometryInfo.setKeywords(kw.toArray(new String[0]));
		m_geometryInfo.setMscPrimary(value(m_tPrimary.getText()));
		m_geometryInfo.setMscSecondary(value(m_tSecondary.getText()));
		m_geometryInfo.setSoftware(value(m_tSoftware.getText()));
		m_geometryInfo.setAbstract(value(m_tAbstract.getText()));
		String detail = value(m_tDetail.getText());
		if (detail != null && m_geometryInfo.isDetailTextOnly())
			detail = detail.replace("<", "&lt;").replace(">", "&gt;");
		m_geometryInfo.setDetail(detail);
		m_geometryInfo.update(m_geometryInfo);
	}

	public String getDialogTitle() { return PsConfig.getMessage(54334); }
	public String getNotice() { return null; }
	/** Ok and cancel. */
	public int getDialogButtons() { return PsDialog.BUTTON_OK | PsDialog.BUTTON_CANCEL; }
	public Dimension getDialogSize() { return new Dimension(500, 450); }

	/** Ok of the dialog stores the edits, reset shows the stored description again. */
	public void actionPerformed(ActionEvent event) {
		if (m_geometryInfo == null)
			return;
		if (event.getID() == PsDialog.BUTTON_OK)
			accept();
		else if (event.getID() == PsDialog.BUTTON_RESET)
			update(m_geometryInfo);
	}
}
