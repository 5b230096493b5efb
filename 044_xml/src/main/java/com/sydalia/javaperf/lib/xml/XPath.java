/*
 * Abstract navigator over one node of a parsed document. It offers typed lookups by path string,
 * variants that return a default value, iteration over matches and sub-navigators rooted at a
 * match. write replays the node as SAX events, which is how XMLWriter.embed splices a node into
 * its output.
 */
package com.sydalia.javaperf.lib.xml;

import java.util.Iterator;

import org.xml.sax.helpers.DefaultHandler;

public abstract class XPath {
    protected XPath() {
    }

    public abstract Object getNode();

    public abstract boolean getBoolean(String path) throws XPathException;

    public abstract int getInt(String path) throws XPathException;

    public abstract int getInt(String path, int defaultValue) throws
        XPathException;

    public abstract long getLong(String path) throws XPathException;

    public abstract long getLong(String path, long defaultValue) throws
        XPathException;

    public abstract double getDouble(String path) throws
        XPathException;

    public abstract Iterator getIterator(String path) throws XPathException;

    public abstract XPath getXPath(String path) throws XPathException;

    public abstract String getString(String path) throws XPathException;

    public abstract String getString(String path, String defaultValue) throws
        XPathException;

    public abstract String getStringIf(String path) throws
        XPathException;

    /**
     * Sends this node's content to the handler as SAX callbacks.
     */
    public abstract void write(DefaultHandler handler) throws XPathException;
}
