package com.lge.upnp2.dcp.ra.cmnutils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lookup helpers over DOM trees. String overloads parse the text first and yield null when any
 * required argument is null or parsing fails, so callers cannot tell "absent" from "bad input".
 */
public class RAXMLGetUtils {

	/**
	 * Returns the value of the named attribute on this one node, or null if it has none.
	 */
	public static String GEAVFN(String attribute_name, Node node)
	{
		if(attribute_name == null || node == null)
			return null;

		// getAttributes() is null for non-element nodes, so node must be an element or the loop
		// throws.
		NamedNodeMap attributeMap = node.getAttributes();
		for(int i=0; i<attributeMap.getLength(); i++)
		{
			Node attrNode = attributeMap.item(i);
			if(attribute_name.equals(attrNode.getNodeName())){
				return attrNode.getNodeValue();
			}
		}

		return null;
	}
	public static String GEAVFX(String element_name, String attribute_name, String xmlstr)
	{
		if(element_name == null || xmlstr == null || attribute_name == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GEAVFX(element_name, attribute_name, doc);
	}

	public static String GEVFX(String element_name, String xmlstr, String attribute_name, String attribute_value)
	{
		if(element_name == null || xmlstr == null || attribute_name == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GEVFX(element_name, doc, attribute_name, attribute_value);
	}
	public static String GEAVFX(String parent_name, String attribute_name, String xmlstr, String child_name, String child_value)
	{
		if(parent_name == null || xmlstr == null || attribute_name == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GEAVFX(parent_name, attribute_name, doc, child_name, child_value);
	}

	public static Node GENFX(String element_name, String xmlstr)
	{
		if(element_name == null || xmlstr == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GENFX(element_name, doc);
	}

	public static Node GENFXA(String element_name, String xmlstr, String attr_name, String attr_value)
	{
		if(element_name == null || xmlstr == null || attr_name == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GENFXA(element_name, doc, attr_name, attr_value);
	}
	public static Node GENFXC(String element_name, String xmlstr, String child_element, String child_value)
	{
		if(element_name == null || xmlstr == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GENFXC(element_name, doc, child_element, child_value);
	}

	public static String GESFX(String element_name, String xmlstr)
	{
		if(element_name == null || xmlstr == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GESFX(element_name, doc);
	}

	public static String GESFXA(String element_name, String xmlstr, String attr_name, String attr_value)
	{
		if(element_name == null || xmlstr == null || attr_name == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GESFXA(element_name, doc, attr_name, attr_value);
	}
	public static String GESFXC(String element_name, String xmlstr, String child_element_name, String child_element_name_value)
	{
		if(element_name == null || xmlstr == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GESFXC(element_name, doc, child_element_name, child_element_name_value);
	}

	/**
	 * Returns text only for an element whose sole child is one text node; mixed content, CDATA or
	 * an empty element gives null.
	 */
	public static String GEVFN(Node node)
	{
		if(node == null || (node.getFirstChild() == null) || !node.getFirstChild().getNodeName().equals("#text") || (node.getFirstChild().getNextSibling() != null))
			return null;

		return node.getFirstChild().getNodeValue();
	}

	/**
	 * Package-private and not static, unlike its siblings, so it needs an instance.
	 */
	String[] GEVSFX(String element_name, String xmlstr)
	{
		if(element_name == null || xmlstr == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GEVSFX(element_name, doc);
	}

	public static String GEVFX(String element_name, String xmlstr)
	{
		if(element_name == null || xmlstr == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GEVFX(element_name, doc);
	}

	public static String GEVFX(String element_name, String xmlstr, String parent_name, String child_name, String child_value)
	{
		if(element_name == null || xmlstr == null || parent_name == null)
			return null;

		Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return null;

		return GEVFX(element_name, doc, parent_name, child_name, child_value);
	}


	/**
	 * Depth-first search in document order. A direct child is tested before descending into it,
	 * but an earlier sibling's subtree wins over a later direct child.
	 */
	public static Node GetChildNode(Node parent_node, String child_node_name, boolean isRecursive){
		Node found_node = null;
		if(parent_node == null || child_node_name == null)
			return null;

		if(parent_node.hasChildNodes() == false)
			return null;

		NodeList childNodes = parent_node.getChildNodes();
		for(int i=0; i<childNodes.getLength(); i++){
			Node child = childNodes.item(i);
			if(child_node_name.equals( child.getNodeName() )){
				return child;
			}
			if(isRecursive){
				// The recursive result is kept only when found; otherwise the next sibling
				// overwrites found_node.
				found_node = GetChildNode(child, child_node_name, isRecursive);
				if(found_node != null)
					break;
			}
		}
		return found_node;
	}
	// Matches by name only, by value only (returning the node that owns the value) or by name and text value
	public static Node GetMatchedChildNode(Node parent_node, String child_node_name, String child_node_value, boolean isRecursive){
		Node found_node = null;
		if(parent_node == null)
			return null;

		if(child_node_name == null && child_node_value == null)
			return null;

		if(parent_node.hasChildNodes() == false)
			return null;

		NodeList childNodes = parent_node.getChildNodes();
		for(int i=0; i<childNodes.getLength(); i++){
			Node child = childNodes.item(i);

			// In value-only mode, text and attribute-free nodes match on getNodeValue, so the
			// match is usually a text node and its owning element is returned instead.
			if(child_node_name == null){
				if(child_node_value.equals( child.getNodeValue() )){
					return child.getParentNode();
				}
			}else if(child_node_value ==  null){
				if(child_node_name.equals( child.getNodeName() )){
					return child;
				}
			}else{
				// Only the first child's value is compared, so "<a>x<b/></a>" matches value "x".
				if(child_node_name.equals( child.getNodeName() ) && child.getFirstChild() != null && child_node_value.equals( child.getFirstChild().getNodeValue() )){
					return child;
				}
			}
			if(isRecursive){
				found_node = GetMatchedChildNode(child, child_node_name, child_node_value, isRecursive);
				if(found_node != null)
					break;
			}
		}
		return found_node;
	}
	/**
	 * Searches the subtree of node for one that RAXMLUtils.IsSameNode considers equal to
	 * parent_node; the argument names are reversed relative to that meaning.
	 */
	public static Node GetMatchedNode(Node parent_node, Node node)
	{
		Node found_node = null;
		if(parent_node == null || node == null)
			return null;

		if(RAXMLUtils.IsSameNode(parent_node, node))
			return node;

		NodeList childNodes = node.getChildNodes();

		if(childNodes == null)
			return null;

		for(int i=0; i<childNodes.getLength(); i++){
			Node child = childNodes.item(i);
			found_node = GetMatchedNode(parent_node, child);
			if(found_node != null)
				return found_node;
		}
		return found_node;
	}

	public static Node GetMatchedNode(Node target_node, Document doc)
	{
		if(target_node == null || doc == null)
			return null;

		// Searches every top-level child in order, so the root is reached even after a leading
		// comment or processing instruction.
		Node found_node = null;
		for(Node child = doc.getFirstChild(); child != null && found_node == null; child = child.getNextSibling())
			found_node = GetMatchedNode(target_node, child);
		return found_node;
	}

	public static Node GENFX(String element_name, Document doc)
	{
		if(element_name == null || doc == null)
			return null;

		Node result_node = null;
		// getElementsByTagName walks the whole tree in document order, so "first" means first in
		// that order at any depth.
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return null;

		if(nodelist.getLength() > 0)
		{
			result_node = nodelist.item(0);
		}
		return result_node;
	}

	public static Node GENFXA(String element_name, Document doc, String attr_name, String attr_value)
	{
		if(element_name == null || doc == null || attr_name == null)
			return null;

		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return null;

		for(int i=0; i<nodelist.getLength(); i++)
		{
			Node node = nodelist.item(i);
			// Attributes are scanned by getNodeName, so a prefixed attribute must be given with
			// its prefix. A null attr_value accepts any value.
			NamedNodeMap attributeMap = node.getAttributes();
			for(int j=0; j<attributeMap.getLength(); j++)
			{
				Node attrNode = attributeMap.item(j);
				if(attr_name.equals(attrNode.getNodeName()))
				{
					if(attr_value == null || attr_value.equals(attrNode.getNodeValue()))
					{
						return node;
					}
				}
			}
		}
		return null;
	}

	public static Node GENFXC(String element_name, Document doc, String child_name, String child_value)
	{
		if(element_name == null || doc == null)
			return null;

		Node result_node = null;
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return null;

		// i is kept outside the loop so the break position picks the element. The matched child
		// itself is discarded.
		int i;
		for(i=0; i<nodelist.getLength(); i++)
		{
			Node node = nodelist.item(i);
			Node result = GetMatchedChildNode(node, child_name, child_value, true);
			if(result != null)
				break;
		}
		if(i<nodelist.getLength())
		{
			result_node =  nodelist.item(i);
		}
		return result_node;
	}

	public static String GESFX(String element_name, Document doc)
	{
		if(element_name == null || doc == null)
			return null;

		String result_str = null;
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return null;

		if(nodelist.getLength() > 0)
		{
			result_str = RAXMLUtils.ConvN2XS(nodelist.item(0));
		}

		return result_str;
	}

	public static String GESFXA(String element_name, Document doc, String attr_name, String attr_value)
	{
		Node node = GENFXA(element_name, doc, attr_name, attr_value);
		if(node == null)
			return null;

		return RAXMLUtils.ConvN2XS(node);
	}

	public static String GESFXC(String element_name, Document doc, String child_name, String child_value)
	{
		Node node = GENFXC(element_name, doc, child_name, child_value);
		if(node == null)
			return null;

		return RAXMLUtils.ConvN2XS(node);
	}

	public static String GEVFX(String element_name, Document doc, String attr_name, String attr_value)
	{
		if(element_name == null || doc == null || attr_name == null)
			return null;

		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return null;

		for(int i=0; i<nodelist.getLength(); i++)
		{
			Node node = nodelist.item(i);
			NamedNodeMap attributeMap = node.getAttributes();
			for(int j=0; j<attributeMap.getLength(); j++)
			{
				Node attrNode = attributeMap.item(j);
				if(attr_name.equals(attrNode.getNodeName()))
				{
					if(attr_value == null || attr_value.equals(attrNode.getNodeValue()))
					{
						// An element whose attribute matches but whose content is not plain text
						// is skipped, and the search continues with later elements.
						if(!(node.getFirstChild() == null) && node.getFirstChild().getNodeName().equals("#text") && (node.getFirstChild().getNextSibling() == null))
						{
							return node.getFirstChild().getNodeValue();
						}
					}
				}
			}
		}
		return null;
	}

	String[] GEVSFX(String element_name, Document doc)
	{
		if(element_name == null || doc == null)
			return null;

		String[] values = null;
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist != null && nodelist.getLength() > 0)
		{
			// Entries stay null for elements without a single text child, so the array length
			// always equals the element count.
			values = new String[nodelist.getLength()];
			for(int i=0; i<nodelist.getLength(); i++)
			{
				Node node = nodelist.item(i);
				Node firstChild = node.getFirstChild();
				if((firstChild != null) && firstChild.getNodeName().equals("#text") && (firstChild.getNextSibling() == null))
				{
					values[i] = firstChild.getNodeValue();
				}
			}
		}
		return values;
	}

	public static String GEVFX(String element_name, Document doc)
	{
		if(element_name == null || doc == null)
			return null;

		String value = null;
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist != null && nodelist.getLength() > 0)
		{
			Node firstChild = nodelist.item(0).getFirstChild();
			if((firstChild != null) && firstChild.getNodeName().equals("#text") && (firstChild.getNextSibling() == null))
			{
				value = firstChild.getNodeValue();
			}
		}
		return value;
	}

	public static String GEAVFX(String element_name, String attribute_name, Document doc)
	{
		if(element_name == null || doc == null || attribute_name == null)
			return null;

		NodeList nodelist = doc.getElementsByTagName(element_name);

		if(nodelist == null)
			return null;

    	// Returns the attribute from the first element that carries it, not necessarily the first
    	// element with that name.
    	for(int i=0; i<nodelist.getLength(); i++)
    	{
    		Node node = nodelist.item(i);
    		NamedNodeMap attributeMap = node.getAttributes();
    		for(int j=0; j<attributeMap.getLength(); j++)
    		{
    			Node attrNode = attributeMap.item(j);
    			if(attribute_name.equals(attrNode.getNodeName()))
    				return attrNode.getNodeValue();
    		}
    	}


		return null;
	}

	public static String GEAVFX(String element_name, String attribute_name, Document doc, String child_name, String child_value)
	{
		if(element_name == null || doc == null || attribute_name == null)
			return null;

		NodeList nodelist = doc.getElementsByTagName(element_name);

		if(nodelist == null)
			return null;

    	for(int i=0; i<nodelist.getLength(); i++)
    	{
    		Node node = nodelist.item(i);
    		NamedNodeMap attributeMap = node.getAttributes();

    		// child_name and child_value both null makes GetMatchedChildNode return null, so every
    		// element is skipped and the result is null.
    		Node child_node = GetMatchedChildNode(node, child_name, child_value, true);
    		if(child_node == null)
    			continue;

    		for(int j=0; j<attributeMap.getLength(); j++)
    		{
    			Node attrNode = attributeMap.item(j);
    			if(attribute_name.equals(attrNode.getNodeName()))
    				return attrNode.getNodeValue();
    		}
    	}

		return null;
	}


	public static String GEVFX(String target_node_name, Document doc, String parent_node_name, String child_name, String child_value)
	{
		if(target_node_name == null || doc == null || parent_node_name == null)
			return null;

		String return_value = null;
		Node found_node = null;
		NodeList nodelist = doc.getElementsByTagName(parent_node_name);

		if(nodelist == null)
			return null;

		int i;
    	for(i=0; i<nodelist.getLength(); i++)
    	{
    		Node node = nodelist.item(i);
    		// The target must be a direct child of the parent, while the name/value child may sit
    		// at any depth under the same parent.
    		Node target_node = GetMatchedChildNode(node, target_node_name, null, false);
    		if(target_node == null)
    			continue;

    		Node child_node = GetMatchedChildNode(node, child_name, child_value, true);
    		if(child_node == null)
    			continue;

    		found_node = target_node;
    		break;
    	}

    	if(found_node == null)
    		return null;

		if((found_node.getFirstChild() != null) && found_node.getFirstChild().getNodeName().equals("#text") && (found_node.getFirstChild().getNextSibling() == null))
		{
			return_value =  found_node.getFirstChild().getNodeValue();
		}
		return return_value;
	}
}
