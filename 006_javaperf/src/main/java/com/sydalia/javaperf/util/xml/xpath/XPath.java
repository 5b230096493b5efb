package com.sydalia.javaperf.util.xml.xpath;

import java.util.Iterator;

/**
 * XPath queries against the node that an instance was created for.
 */
public interface XPath
{
    public boolean evaluateAsBoolean(String xpath) throws XPathException;

    public Iterator evaluateAsIterator(String xpath) throws XPathException;

    public String evaluateAsString(String xpath) throws XPathException;

    /**
     * type picks the result kind: in XalanXPathHelper, Boolean, Number and Iterator get their own
     * kinds, and any other type gives a String.
     */
    public Object evaluate(String xpath, Class type) throws XPathException;
}
