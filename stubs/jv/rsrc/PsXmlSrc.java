/* Stand-in for the core library's (jv.*) XML document and its writer; written from jvx's callers. */
package jv.rsrc;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * An XML document: the name of its document type, the location of its DTD, its root element and the
 * file it was read from. Static methods look up the text and the children of elements.
 */
public class PsXmlSrc {
	private String m_docName;
	private String m_docType;
	private PsXmlNode m_root;
	private String m_rsrcFile;

	public String getDocName() { return m_docName; }
	/** Name of the document type, the tag of the root element. */
	public void setDocName(String name) { m_docName = name; }
	public String getDocType() { return m_docType; }
	/** Location of the DTD of the document. */
	public void setDocType(String type) { m_docType = type; }
	public PsXmlNode getRootNode() { return m_root; }
	public void setRootNode(PsXmlNode root) { m_root = root; }
	/** File the document was read from, or null. */
	public String getRsrcFile() { return m_rsrcFile; }
	public void setRsrcFile(String file) { m_rsrcFile = file; }

	/** Text of the first child of the type, null if the node or the child is missing. */
	public static String getRsrc(PsXmlNode node, String type) {
		PsXmlNode child = getRsrcNode(node, type);
		return child == null ? null : child.getValue();
	}
	/** First child of the type, null if the node or the child is missing. */
	public static PsXmlNode getRsrcNode(PsXmlNode node, String type) {
		return node == null ? null : node.getChild(type);
	}
	/** All children of the node, null if the node is missing. */
	public static PsXmlNode[] getRsrcNodes(PsXmlNode node) {
		return node == null ? null : node.getChildren();
	}

	/** The document as text, null if it has no root element. */
	public static String write(PsXmlSrc src) {
		if (src == null || src.m_root == null)
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (src.m_docType != null) {
			String name = src.m_docName != null ? src.m_docName : src.m_root.getType();
			sb.append("<!DOCTYPE ").append(name).append(" SYSTEM \"").append(src.m_docType).append("\">\n");
		}
		write(sb, src.m_root, 0);
		return sb.toString();
	}
	/** Write the document to the writer. */
	public static void write(PrintWriter writer, PsXmlSrc src) throws IOException {
		String text = write(src);
		if (text == null)
			throw new IOException("missing root element");
		writer.print(text);
		writer.flush();
		if (writer.checkError())
			throw new IOException("could not write document");
	}
	private static void write(StringBuilder sb, PsXmlNode node, int depth) {
		for (int i = 0; i < depth; i++)
			sb.append('\t');
		sb.append('<').append(node.getType());
		for (String name : node.getAttributeNames())
			sb.append(' ').append(name).append("=\"").append(escape(node.getAttribute(name))).append('"');
		PsXmlNode[] child = node.getChildren();
		String value = node.getValue();
		if (child.length == 0 && (value == null || value.length() == 0)) {
			sb.append("/>\n");
			return;
		}
		sb.append('>');
		if (value != null)
			sb.append(escape(value));
		if (child.length > 0) {
			sb.append('\n');
			for (PsXmlNode c : child)
				write(sb, c, depth + 1);
			for (int i = 0; i < depth; i++)
				sb.append('\t');
		}
		sb.append("</").append(node.getType()).append(">\n");
	}
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
