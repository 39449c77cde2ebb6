/* Stand-in for the core library's (jv.*) author information of a model; written from jvx's callers. */
package jv.rsrc;

import java.util.Vector;

import jv.object.PsObject;
import jv.object.PsPanel;

/**
 * Authors of a model, each with first and last name, organization, address, email and web page,
 * together with the role (profession) in which they are named.
 */
public class PsAuthorInfo extends PsObject {
	/** Fields of an author, in the order of the arrays held per author. */
	static final String[] FIELD = {"firstname", "lastname", "organization", "address", "email", "url"};
	private Vector<String[]> m_author = new Vector<>();
	private String m_profession;
	private boolean m_bEnabledLoading;

	public PsAuthorInfo() {
		if (getClass() == PsAuthorInfo.class)
			init();
	}
	/** Remove all authors. */
	public void init() {
		super.init();
		m_author.clear();
	}

	public int getNumAuthors() { return m_author.size(); }
	/** Field (index into FIELD) of an author, null if not given. */
	String getAuthor(int ind, int field) { return m_author.get(ind)[field]; }
	/** Replace the authors by the given ones, each an array of the fields. */
	void setAuthors(Vector<String[]> authors) {
		m_author = new Vector<>();
		for (String[] a : authors)
			m_author.add(a.clone());
	}

	/** Role in which the authors are named, e.g. author of a model. */
	public String getProfession() { return m_profession; }
	public void setProfession(String profession) { m_profession = profession; }
	/** True if the info panel offers to load the authors from a file. */
	public boolean isEnabledLoading() { return m_bEnabledLoading; }
	public void setEnabledLoading(boolean flag) { m_bEnabledLoading = flag; }

	/** Info panel, registered under the name "Info". */
	public PsPanel getInfoPanel() { return assureInspector("Info", "_IP"); }

	/** The authors as an XML node "authors" with one child "author" per author. */
	public PsXmlNode getXmlNode() {
		PsXmlNode node = new PsXmlNode("authors");
		for (String[] a : m_author) {
			PsXmlNode an = node.addChild("author");
			for (int f = 0; f < FIELD.length; f++)
				an.addChild(FIELD[f], a[f]);
		}
		return node;
	}
	/** Take the authors from an XML node as written by getXmlNode; null removes all authors. */
	public void setXmlNode(PsXmlNode node) {
		m_author.clear();
		if (node == null)
			return;
		for (PsXmlNode an : node.getChildren()) {
			if (!"author".equals(an.getType()))
				continue;
			String[] a = new String[FIELD.length];
			for (int f = 0; f < FIELD.length; f++)
				a[f] = PsXmlSrc.getRsrc(an, FIELD[f]);
			m_author.add(a);
		}
	}

	/** Copy with its own list of authors. */
	public Object clone() {
		PsAuthorInfo info = (PsAuthorInfo) super.clone();
		if (info != null)
			info.setAuthors(m_author);
		return info;
	}
}
