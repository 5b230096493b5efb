/*
 * Runs typed xpath queries through the jvm's javax.xml.xpath engine. Every typed query and each
 * evaluate form ends in the three-argument evaluate, so a subclass that overrides that one method
 * moves all of them to another engine. Node sets come back as an Iterator over a list copy.
 */
package com.sydalia.javaperf.util.xml.xpath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@link XPathHelper} on the xpath engine of the jvm (javax.xml.xpath), used when Jaxen can't be loaded.
 */
public class XalanXPathHelper extends XPathHelper
{
    public XalanXPathHelper()
    {
    }

    protected XalanXPathHelper(Node node)
    {
        super(node);
    }

    protected XPathHelper createInstance(Node node)
    {
        return new XalanXPathHelper(node);
    }

    public Iterator query(Node data, String xpath) throws XPathException
    {
        return evaluateAsIterator(data, xpath);
    }

    /**
     * Returns the string value of the expression.
     */
    public Object evaluate(Node data, String xpath) throws XPathException
    {
        // Asks for String.class, so even a path yields only the string value of its first node,
        // for example "a" for two nodes "a" and "b".
        return evaluate(data, xpath, String.class);
    }

    public boolean evaluateAsBoolean(Node data, String xpath) throws XPathException
    {
        return ((Boolean) evaluate(data, xpath, Boolean.class)).booleanValue();
    }

    public int evaluateAsInt(Node data, String xpath) throws XPathException
    {
        // The NUMBER result is a Double, and intValue truncates toward zero: 2.9 gives 2, -2.9
        // gives -2, and NaN from non-numeric text gives 0.
        return ((Number) evaluate(data, xpath, Number.class)).intValue();
    }

    public Iterator evaluateAsIterator(Node data, String xpath) throws XPathException
    {
        return (Iterator) evaluate(data, xpath, Iterator.class);
    }

    public String evaluateAsString(Node data, String xpath) throws XPathException
    {
        return (String) evaluate(data, xpath, String.class);
    }

    public Object evaluate(String xpath, Class type) throws XPathException
    {
        // Queries the inherited node field rather than a node passed in.
        return evaluate(node, xpath, type);
    }

    public Object evaluate(Node data, String xpath, Class type) throws XPathException
    {
        // STRING is the fallback, so String.class, null or any other class yields the string
        // value.
        QName returnType = XPathConstants.STRING;
        if (type == Boolean.class)
        {
            returnType = XPathConstants.BOOLEAN;
        } else if (type == Number.class)
        {
            returnType = XPathConstants.NUMBER;
        } else if (type == Iterator.class)
        {
            returnType = XPathConstants.NODESET;
        }
        try
        {
            // A new factory and XPath are built, and the expression compiled, on each call.
            Object result = XPathFactory.newInstance().newXPath().evaluate(xpath, data, returnType);
            // A NODESET result is copied into a list so callers get an Iterator, as the Jaxen
            // subclass returns; an empty node set gives an empty iterator.
            if (result instanceof NodeList)
            {
                NodeList nodes = (NodeList) result;
                List list = new ArrayList(nodes.getLength());
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    list.add(nodes.item(i));
                }
                return list.iterator();
            }
            return result;
        } catch (XPathExpressionException xee)
        {
            throw new XPathException("Unable to evaluate " + xpath, xee);
        }
    }
}
