package com.lge.upnp2.dcp.ra.cmnutils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RAXMLRemoveUtils {

	public static void RMN(Node remove_node)
	{
		if(remove_node == null)
			return;
    	
    	// Throws NullPointerException for a detached node; REFXN guards against that.
    	remove_node.getParentNode().removeChild(remove_node);
	}
	
	public static void REFXN(Node node)
	{
		if(node == null || node.getParentNode() == null)
		{
			return;
		}
		
    	RMN(node);
	}
	
	public static Document REFXD(String remove_element_name, Document doc)
	{
		if(remove_element_name == null || doc == null)
			return doc;
		
		// Only the first match in document order is removed.
		NodeList nodeList = doc.getElementsByTagName(remove_element_name);
		if(nodeList == null)
			return doc;
		
    	if(nodeList.getLength() > 0)
    	{
        	RMN(nodeList.item(0));
    	}
    
		return doc;
	}
	
	public static Document REFXDA(String element_name, Document doc, String attr_name, String attr_value)
	{
		if(element_name == null || doc == null || attr_name == null)
			return doc;
		
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return doc;
		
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
        				// Removal makes the live NodeList shift, so returning at once keeps
        				// indices valid and removes just one element.
        				RMN(node);
        				return doc;
    				}
    			}
    		}
    	}
		return doc;
	}
	
	public static Document REFXDC(String element_name, Document doc, String child_name, String child_value)
	{
		if(element_name == null || doc == null)
			return doc;
		
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return doc;
		
		int i;
    	for(i=0; i<nodelist.getLength(); i++)
    	{
    		Node node = nodelist.item(i);
    		Node result = RAXMLGetUtils.GetMatchedChildNode(node, child_name, child_value, true);
    		if(result != null)
    			break;
    	}

    	if(i<nodelist.getLength())
    	{
    		RMN(nodelist.item(i));
    	}
		
		return doc;
	}
	
	public static Document REFXD(String element_name, Document doc, String value)
	{
		if(element_name == null || doc == null || value == null)
			return doc;
		
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return doc;
		
		int i;
		for(i=0; i<nodelist.getLength(); i++)
		{
			Node node = nodelist.item(i);
			// An element's getNodeValue is null in DOM, so its text content is compared instead.
			if(value.equals(node.getTextContent()))
				break;
		}

		if(i<nodelist.getLength())
		{
    		// The parent of the matched node is removed, not the node itself.
    		RMN(nodelist.item(i).getParentNode());
		}
		
		return doc;
	}
	
	public static Document REFXD(String remove_element_name, Document doc, String parent_name, String search_element_name, String child_name, String child_value)
	{
		if(remove_element_name == null || doc == null || parent_name == null || search_element_name == null)
			return doc;
		
		NodeList nodelist = doc.getElementsByTagName(search_element_name);
		if(nodelist == null)
			return doc;
		
		Node found_node = null;
		Node remove_node = null;
		for(int i=0; i<nodelist.getLength(); i++)
		{
			Node node = nodelist.item(i);
			// parent_name is searched at any depth, but remove_element_name must be its direct
			// child. Only the first qualifying search element is changed.
			Node parent_node = RAXMLGetUtils.GetMatchedChildNode(node, parent_name, null, true);
			if(parent_node == null)
				continue;
			
			Node child_name_value_node = RAXMLGetUtils.GetMatchedChildNode(node, child_name, child_value, true);
			if(child_name_value_node == null)
				continue;
			
			Node result = RAXMLGetUtils.GetMatchedChildNode(parent_node, remove_element_name, null, false);
			if(result != null)
			{
				found_node = parent_node;
				remove_node = result;
				break;
			}
		}
		
		if(found_node != null)
		{
			RMN(remove_node);
		}
		
		return doc;
	}
	
	public static Document REFXD(Node target_node, Document doc)
	{
		if(target_node == null || doc == null)
		{
			return doc;
		}
		
		// target_node comes from another tree, so an equal node in doc is found by
		// RAXMLUtils.IsSameNode and removed.
		Node result_node = RAXMLGetUtils.GetMatchedNode(target_node, doc);
		if(result_node != null)
		{
			RMN(result_node);
		}
		return doc;
	}
	

//////////////////////////////String methods///////////////////////////////////////////////
	
	public static String REFXS(String remove_element_name, String xmlstr)
	{
		if(remove_element_name == null || xmlstr == null)
			return xmlstr;

    	Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return xmlstr;
	    
		NodeList nodeList = doc.getElementsByTagName(remove_element_name);
		if(nodeList == null)
			return xmlstr;
		
    	if(nodeList.getLength() > 0)
    	{
        	RMN(nodeList.item(0));
        	// The text is reserialized only when something was removed; otherwise the input string
        	// is returned unchanged.
        	xmlstr = RAXMLUtils.ConvXD2XS(doc);
    	}
    
		return xmlstr;
	}
	
	public static String REFXSA(String element_name, String xmlstr, String attr_name, String attr_value)
	{
		if(element_name == null || xmlstr == null || attr_name == null)
			return xmlstr;
		
    	Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return xmlstr;
	    
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return xmlstr;
		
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
        				RMN(node);
        				return RAXMLUtils.ConvXD2XS(doc);
    				}
    			}
    		}
    	}
		return xmlstr;
	}
	
	public static String REFXSC(String element_name, String xmlstr, String child_name, String child_value)
	{
		if(element_name == null || xmlstr == null)
			return xmlstr;
		
    	Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return xmlstr;
	    
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return xmlstr;
		
		int i;
    	for(i=0; i<nodelist.getLength(); i++)
    	{
    		Node node = nodelist.item(i);
    		Node result = RAXMLGetUtils.GetMatchedChildNode(node, child_name, child_value, true);
    		if(result != null)
    			break;
    	}

    	if(i<nodelist.getLength())
    	{
    		RMN(nodelist.item(i));
    		xmlstr = RAXMLUtils.ConvXD2XS(doc);
    	}
		
		return xmlstr;
	}
	
	public static String REFXS(String element_name, String xmlstr, String value)
	{
		if(element_name == null || xmlstr == null || value == null)
			return xmlstr;
		
    	Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return xmlstr;
	    
		NodeList nodelist = doc.getElementsByTagName(element_name);
		if(nodelist == null)
			return xmlstr;
		
		int i;
		for(i=0; i<nodelist.getLength(); i++)
		{
			Node node = nodelist.item(i);
			if(value.equals(node.getTextContent()))
				break;
		}

		if(i<nodelist.getLength())
		{
    		RMN(nodelist.item(i).getParentNode());
    		xmlstr = RAXMLUtils.ConvXD2XS(doc);
		}
		
		return xmlstr;
	}
	
	public static String REFXS(String element_name, String xmlstr, String parent_name, String search_element_name, String child_name, String child_value)
	{
		if(element_name == null || xmlstr == null || parent_name == null || search_element_name == null)
			return xmlstr;

    	Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return xmlstr;
		
		// REFXD returns null only when doc is null, which the check above already excludes, so the
		// result is always reserialized even when nothing matched.
		if(REFXD(element_name, doc, parent_name, search_element_name, child_name, child_value) == null)
			return xmlstr;
	    
		return RAXMLUtils.ConvXD2XS(doc);
	}
	
	public static String REFXS(Node target_node, String xmlstr)
	{
		if(target_node == null || xmlstr == null)
		{
			return xmlstr;
		}
		
    	Document doc = RAXMLUtils.ConvXS2XD(xmlstr);
		if(doc == null)
			return xmlstr;
	    
		Node result_node = RAXMLGetUtils.GetMatchedNode(target_node, doc);
		if(result_node != null)
		{
			RMN(result_node);
    		return RAXMLUtils.ConvXD2XS(doc);
		}
		return xmlstr;
	}
}
