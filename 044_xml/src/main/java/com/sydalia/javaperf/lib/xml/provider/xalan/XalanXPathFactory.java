package com.sydalia.javaperf.lib.xml.provider.xalan;

import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.lib.xml.XPathException;
import com.sydalia.javaperf.lib.xml.XPathFactory;

import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class XalanXPathFactory extends XPathFactory {

    public XPath createXPath(Object o) throws XPathException {
        if (o == null) return null;
        if (o instanceof NodeIterator) {
            // Only the iterator's first node is used; an empty iterator yields null.
            o = ((NodeIterator) o).nextNode();
            if (o == null) return null;
        }
        // The lookup and the put share one lock, so concurrent callers for one node share a single
        // instance.
        synchronized (cache) {
            XPath path = (XPath) cache.get(o);
            if (path != null) return path;
            path = new XalanXPath(this, (Node) o);
            cache.put(o, path);
            return path;
        }
    }

    // XPath instances per context node, released when the node is no longer referenced
    private static Map cache = new WeakHashMap();

}
