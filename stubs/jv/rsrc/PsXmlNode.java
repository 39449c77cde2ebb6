/* Stand-in for the core library's (jv.*) node of an XML document; written from jvx's callers. */
package jv.rsrc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/** An XML element: its type (tag name), its text, its attributes and its child elements in order. */
public class PsXmlNode {
	private String m_type;
	private String m_value;
	private final Map<String, String> m_attribute = new LinkedHashMap<>();
	private final Vector<PsXmlNode> m_child = new Vector<>();

	public PsXmlNode(String type) {
		this(type, null);
	}
	public PsXmlNode(String type, String value) {
		m_type = type;
		m_value = value;
	}

	/** Tag name of the element. */
	public String getType() { return m_type; }
	/** Text of the element, null if it has none. */
	public String getValue() { return m_value; }
	public void setValue(String value) { m_value = value; }

	public void addAttribute(String name, String value) {
		if (name != null && value != null)
			m_attribute.put(name, value);
	}
	/** Value of the attribute, null if the element has none of that name. */
	public String getAttribute(String name) { return m_attribute.get(name); }
	/** Names of the attributes in the order they were added. */
	public String[] getAttributeNames() { return m_attribute.keySet().toArray(new String[0]); }

	/** Append a new empty child of the type and return it. */
	public PsXmlNode addChild(String type) {
		return addChild(new PsXmlNode(type));
	}
	/** Append a new child of the type holding the text and return it. */
	public PsXmlNode addChild(String type, String value) {
		return addChild(new PsXmlNode(type, value));
	}
	/** Append the node as the last child and return it; null is ignored. */
	public PsXmlNode addChild(PsXmlNode child) {
		if (child != null)
			m_child.add(child);
		return child;
	}
	/** First child of the type, null if there is none. */
	public PsXmlNode getChild(String type) {
		for (PsXmlNode c : m_child)
			if (c.m_type.equals(type))
				return c;
		return null;
	}
	/** All children in their order. */
	public PsXmlNode[] getChildren() { return m_child.toArray(new PsXmlNode[0]); }
	public int getNumChildren() { return m_child.size(); }
}
