/*
 * Turns an XML document into a tree of XMLData nodes, each keeping its tag name, its attributes,
 * its child elements and its concatenated text. parse reads the whole stream into memory first, so
 * an empty or blank input returns null before the DOM parser sees it; the private constructor then
 * walks the DOM recursively.
 */
package net.taldatec.transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ein Element eines XML-Dokuments mit seinen Attributen, Kind-Elementen und seinem Text
 */
public class XMLData {

	private String name;
	/**
	 * LinkedHashMap keeps the attributes in the order the DOM lists them.
	 */
	private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private Vector<XMLData> children = new Vector<XMLData>();
	private StringBuilder text = new StringBuilder();

	private XMLData(Element e) {
		name = e.getTagName();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// Only element, text and CDATA nodes are kept; comments and processing instructions
			// are dropped, and text pieces on both sides of a child are joined, so for
			// <a>x<b/>y</a> the text is xy.
			if (n.getNodeType() == Node.ELEMENT_NODE)
				children.add(new XMLData((Element) n));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		}
	}

	/**
	 * Liest ein XML-Dokument; liefert null bei leerer Eingabe, fehlerhaftes XML wirft eine Exception
	 */
	public static XMLData parse(InputStream in) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			bout.write(buffer, 0, n);
		// UTF-8 decoding is used only for this blank test; the parser gets the raw bytes and reads
		// the encoding itself.
		if (new String(bout.toByteArray(), "UTF-8").trim().isEmpty())
			return null;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(bout.toByteArray())).getDocumentElement();
		return new XMLData(root);
	}

	public String getName() {
		return name;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public Vector<XMLData> getChildren() {
		return children;
	}

	public String getText() {
		return text.toString();
	}
}
