/* Stand-in for the DorviTor kernel, the host that loads these modules; it is not part of this project. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a DOM node by XPath.
 */
public class XMLReadable {
	private final Node mNode;

	public XMLReadable(Node aNode) {
		mNode = aNode;
	}

	public List<Node> getNodes(String aXPath) throws XPathExpressionException {
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(aXPath, mNode, XPathConstants.NODESET);
		List<Node> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add(nodes.item(i));
		}
		return result;
	}

	/** The text of the first node the XPath selects, "" when it selects none. */
	public String getText(String aXPath) throws XPathExpressionException {
		return XPathFactory.newInstance().newXPath().evaluate(aXPath, mNode);
	}
}
