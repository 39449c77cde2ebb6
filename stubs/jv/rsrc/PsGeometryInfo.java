/* Stand-in for the core library's (jv.*) descriptive information of a geometry; written from jvx's callers. */
package jv.rsrc;

import jv.object.PsObject;
import jv.object.PsPanel;

/**
 * Description of a geometry: keywords, primary and secondary mathematical subject classification,
 * the software that made it, an abstract and a detailed text.
 */
public class PsGeometryInfo extends PsObject {
	private String[] m_keyword = new String[0];
	private String m_mscPrimary;
	private String m_mscSecondary;
	private String m_software;
	private String m_abstract;
	private String m_detail;
	private boolean m_bDetailTextOnly;

	public PsGeometryInfo() {
		if (getClass() == PsGeometryInfo.class)
			init();
	}
	/** Clear all fields. */
	public void init() {
		super.init();
		m_keyword = new String[0];
		m_mscPrimary = null;
		m_mscSecondary = null;
		m_software = null;
		m_abstract = null;
		m_detail = null;
	}

	public String[] getKeywords() { return m_keyword.clone(); }
	public void setKeywords(String[] keywords) { m_keyword = keywords == null ? new String[0] : keywords.clone(); }
	public String getMscPrimary() { return m_mscPrimary; }
	public void setMscPrimary(String msc) { m_mscPrimary = msc; }
	public String getMscSecondary() { return m_mscSecondary; }
	public void setMscSecondary(String msc) { m_mscSecondary = msc; }
	/** Software that made the geometry. */
	public String getSoftware() { return m_software; }
	public void setSoftware(String software) { m_software = software; }
	public String getAbstract() { return m_abstract; }
	public void setAbstract(String text) { m_abstract = text; }
	public String getDetail() { return m_detail; }
	public void setDetail(String text) { m_detail = text; }
	/** True if the detailed text is plain text: markup brackets typed into it are kept as text. */
	public boolean isDetailTextOnly() { return m_bDetailTextOnly; }
	public void setDetailTextOnly(boolean flag) { m_bDetailTextOnly = flag; }

	/** Info panel, registered under the name "Info". */
	public PsPanel getInfoPanel() { return assureInspector("Info", "_IP"); }

	/** The description as an XML node "description". */
	public PsXmlNode getXmlNode() {
		PsXmlNode node = new PsXmlNode("description");
		addClassification(node);
		node.addChild("software", m_software);
		node.addChild("abstract", m_abstract);
		node.addChild("detail", m_detail);
		return node;
	}
	private void addClassification(PsXmlNode node) {
		PsXmlNode kw = node.addChild("keywords");
		for (String k : m_keyword)
			kw.addChild("keyword", k);
		PsXmlNode msc = node.addChild("msc2000");
		msc.addChild("primary", m_mscPrimary);
		msc.addChild("secondary", m_mscSecondary);
	}
	/**
	 * Take the description from an XML node as written by getXmlNode. Keywords and classification
	 * are read from the second node if it is given (files that keep them in a node "classification").
	 */
	public void setXmlNode(PsXmlNode description, PsXmlNode classification) {
		init();
		if (description == null)
			return;
		PsXmlNode cl = classification != null ? classification : description;
		PsXmlNode kw = cl.getChild("keywords");
		if (kw != null) {
			PsXmlNode[] k = kw.getChildren();
			java.util.Vector<String> list = new java.util.Vector<>();
			for (PsXmlNode n : k)
				if ("keyword".equals(n.getType()) && n.getValue() != null)
					list.add(n.getValue());
			m_keyword = list.toArray(new String[0]);
		}
		PsXmlNode msc = cl.getChild("msc2000");
		m_mscPrimary = PsXmlSrc.getRsrc(msc, "primary");
		m_mscSecondary = PsXmlSrc.getRsrc(msc, "secondary");
		m_software = PsXmlSrc.getRsrc(description, "software");
		m_abstract = PsXmlSrc.getRsrc(description, "abstract");
		m_detail = PsXmlSrc.getRsrc(description, "detail");
	}

	public Object clone() {
		PsGeometryInfo info = (PsGeometryInfo) super.clone();
		if (info != null)
			info.m_keyword = m_keyword.clone();
		return info;
	}
}
