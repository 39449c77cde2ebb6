/* Stand-in for the core library's (jv.*) reader of XML documents; written from jvx's callers. */
package jv.loader;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import jv.object.PsDebug;
import jv.rsrc.PsXmlNode;
import jv.rsrc.PsXmlSrc;

/** Reads an XML file into a document of nodes. The DTD named by the file is not fetched. */
public final class PsXmlLoader {
	private PsXmlLoader() {}

	/** The document in the file, null with a warning if it cannot be read or parsed. */
	public static PsXmlSrc read(String fileName) {
		if (fileName == null || !new File(fileName).isFile()) {
			PsDebug.warning("could not open = " + fileName);
			return null;
		}
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null);
			doc = builder.parse(new File(fileName));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			PsDebug.warning("could not parse = " + fileName + ": " + e.getMessage());
			return null;
		}
		PsXmlSrc src = new PsXmlSrc();
		src.setRsrcFile(fileName);
		Element root = doc.getDocumentElement();
		DocumentType type = doc.getDoctype();
		src.setDocName(type != null ? type.getName() : root.getTagName());
		if (type != null)
			src.setDocType(type.getSystemId());
		src.setRootNode(toNode(root));
		return src;
	}
	/** Node of the element with its attributes, its text and its child elements. */
	private static PsXmlNode toNode(Element elem) {
		PsXmlNode node = new PsXmlNode(elem.getTagName());
		NamedNodeMap attr = elem.getAttributes();
		for (int i = 0; i < attr.getLength(); i++)
			node.addAttribute(attr.item(i).getNodeName(), attr.item(i).getNodeValue());
		StringBuilder text = new StringBuilder();
		NodeList list = elem.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
				node.addChild(toNode((Element) n));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		}
		String value = text.toString().trim();
		node.setValue(value.length() == 0 ? null : value);
		return node;
	}
}
