package com.sydalia.javaperf.util.xml.xpath;

import java.util.Iterator;

import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Node;

/**
 * {@link XPathHelper} on the Jaxen xpath engine; the typed queries are those of
 * {@link XalanXPathHelper}, on the evaluation below.
 */
public class JaxenXPathHelper extends XalanXPathHelper
{
    public JaxenXPathHelper()
    {
    }

    protected JaxenXPathHelper(Node node)
    {
        super(node);
    }

    protected XPathHelper createInstance(Node node)
    {
        // Keeps the helpers made for sub-nodes on the Jaxen engine.
        return new JaxenXPathHelper(node);
    }

    /**
     * Returns a {@link String}, {@link Boolean} or {@link Double} for an expression of that type, and a
     * {@link java.util.List} of nodes for a path.
     */
    public Object evaluate(Node data, String xpath) throws XPathException
    {
        try
        {
            // A new DOMXPath is compiled on every call; a syntax error is reported as an
            // XPathException.
            return new DOMXPath(xpath).evaluate(data);
        } catch (JaxenException je)
        {
            throw new XPathException("Unable to evaluate " + xpath, je);
        }
    }

    public Object evaluate(Node data, String xpath, Class type) throws XPathException
    {
        try
        {
            DOMXPath path = new DOMXPath(xpath);
            // Classes are compared by identity, so Double.class or any other type falls through to
            // the untyped evaluate below.
            if (type == Boolean.class)
            {
                return Boolean.valueOf(path.booleanValueOf(data));
            } else if (type == String.class)
            {
                return path.stringValueOf(data);
            } else if (type == Number.class)
            {
                // Only Number.class itself reaches numberValueOf.
                return path.numberValueOf(data);
            } else if (type == Iterator.class)
            {
                // For an expression that selects no nodes, the iterator is empty.
                return path.selectNodes(data).iterator();
            }
            return path.evaluate(data);
        } catch (JaxenException je)
        {
            throw new XPathException("Unable to evaluate " + xpath, je);
        }
    }
}
