/*
 * Answers path queries on one DOM node through the JDK XPath API. Every query goes through select,
 * which evaluates the path as a node set and wraps any failure in XPathException. The string,
 * number and boolean getters read the text of the first selected node. getIterator and getXPath
 * wrap selected nodes as new XPath objects made by the factory, and write streams the node's
 * subtree to a SAX handler.
 */
package com.sydalia.javaperf.lib.xml.provider.xalan;

import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.lib.xml.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XPath over a DOM node, evaluated by the JDK's XPath engine (Xalan). A path that selects
 * nothing is absent: getString, getInt, getLong and getDouble then throw, the forms with a
 * default value return it, getStringIf and getXPath return null and getBoolean returns false.
 */
class XalanXPath extends XPath {
    private final XalanXPathFactory factory;
    private final Node node;

    XalanXPath(XalanXPathFactory factory, Node node) {
        this.factory = factory;
        this.node = node;
    }

    public Object getNode() {
        return node;
    }

    /**
     * A new XPath engine is built for each call; any failure, such as a path that does not compile
     * or a result that is not a node set, is rethrown as XPathException.
     */
    private NodeList select(String path) throws XPathException {
        try {
            return (NodeList) javax.xml.xpath.XPathFactory.newInstance().newXPath()
                .evaluate(path, node, XPathConstants.NODESET);
        }
        catch (Throwable cause) {
            throw new XPathException(cause);
        }
    }

    public String getStringIf(String path) throws XPathException {
        NodeList nodes = select(path);
        // Only the first selected node counts; its text content joins the text of all its
        // descendants.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    public String getString(String path) throws XPathException {
        String value = getStringIf(path);
        if (value == null) throw new XPathException("No node at " + path);
        return value;
    }

    public String getString(String path, String defaultValue) throws XPathException {
        String value = getStringIf(path);
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(String path) throws XPathException {
        String value = getStringIf(path);
        // True only for a value that reads "true", ignoring case and surrounding whitespace; an
        // absent path gives false.
        return value != null && Boolean.valueOf(value.trim()).booleanValue();
    }

    public int getInt(String path) throws XPathException {
        // Parsed as a long through getLong and then cast to int.
        return (int) getLong(path);
    }

    public int getInt(String path, int defaultValue) throws XPathException {
        // Checks for presence first and then evaluates the path again through getInt, so a value
        // that is present but not numeric still throws.
        return getStringIf(path) == null ? defaultValue : getInt(path);
    }

    public long getLong(String path) throws XPathException {
        try {
            // Surrounding whitespace is trimmed before parsing; an absent path throws from
            // getString, and a value that does not parse throws a wrapped NumberFormatException.
            return Long.parseLong(getString(path).trim());
        }
        catch (NumberFormatException cause) {
            throw new XPathException(cause);
        }
    }

    public long getLong(String path, long defaultValue) throws XPathException {
        return getStringIf(path) == null ? defaultValue : getLong(path);
    }

    public double getDouble(String path) throws XPathException {
        try {
            return Double.parseDouble(getString(path).trim());
        }
        catch (NumberFormatException cause) {
            throw new XPathException(cause);
        }
    }

    /**
     * An Iterator of XPath, one for each selected node in document order.
     */
    public Iterator getIterator(String path) throws XPathException {
        // Built eagerly: every wrapper is created before the iterator is returned.
        NodeList nodes = select(path);
        List xpaths = new ArrayList(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            xpaths.add(factory.createXPath(nodes.item(i)));
        }
        return xpaths.iterator();
    }

    public XPath getXPath(String path) throws XPathException {
        NodeList nodes = select(path);
        return nodes.getLength() == 0 ? null : factory.createXPath(nodes.item(0));
    }

    public void write(DefaultHandler handler) throws XPathException {
        try {
            // An identity transform turns the node's subtree into SAX events for the handler.
            TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(node), new SAXResult(handler));
        }
        catch (Throwable cause) {
            throw new XPathException(cause);
        }
    }
}
