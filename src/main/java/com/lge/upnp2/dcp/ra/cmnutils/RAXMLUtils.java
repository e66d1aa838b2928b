package com.lge.upnp2.dcp.ra.cmnutils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/**
 * Conversions between XML strings, documents and nodes. A conversion that fails gives null.
 */
public class RAXMLUtils {

	/** XML string to document. */
	public static Document ConvXS2XD(String xmlstr) {
		if (xmlstr == null)
			return null;
		try {
			// The factory's defaults apply, so the parse is not namespace-aware.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xmlstr)));
		} catch (Exception e) {
			// A null or unparsable string both give null. Only the parse failure is logged.
			RADebugPrint.ErrorPrintln("RAXMLUTILS", "ConvXS2XD : " + e);
			return null;
		}
	}

	/** Document to XML string. */
	public static String ConvXD2XS(Document doc) {
		return ConvN2XS(doc);
	}

	/** Node (and its subtree) to XML string, without the XML declaration. */
	public static String ConvN2XS(Node node) {
		if (node == null)
			return null;
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without this the string would begin with an <?xml ...?> declaration.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			RADebugPrint.ErrorPrintln("RAXMLUTILS", "ConvN2XS : " + e);
			return null;
		}
	}

	/** Inserts a copy of newChild, which may come from another document, as the last child of parent. */
	public static Node InsNewCN(Node parent, Node newChild) {
		if (parent == null || newChild == null)
			return null;
		// A document has no owner document of its own, so it stands in as the owner.
		Document owner = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
		// appendChild refuses a node of another document. The deep import copies the subtree and
		// leaves newChild in its own document.
		return parent.appendChild(owner.importNode(newChild, true));
	}

	/** Whether the two nodes, possibly of different documents, are equal with their subtrees. */
	public static boolean IsSameNode(Node node1, Node node2) {
		if (node1 == null || node2 == null)
			return false;
		// isEqualNode compares names, attributes, values and children, not identity. A node and
		// its imported copy are equal.
		return node1.isEqualNode(node2);
	}
}
