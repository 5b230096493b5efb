package com.sydalia.javaperf.util.xml.xpath;

import com.sydalia.javaperf.util.xml.XMLUtilities;

import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * XPathHelper
 */
public abstract class XPathHelper implements XPath
{
    /**
     * The singleton instance of the xpath implementation being used
     */
    private static XPathHelper helper = null;

    /**
     * Cached node for this XPath instance
     */
    protected Node node;

    /**
     * Picks the implementation once, when the class loads: Jaxen first, and Xalan if constructing
     * Jaxen throws anything, such as a missing library. If both throw, the class fails to
     * initialise.
     */
    static
    {
        try
        {
            helper = new JaxenXPathHelper();
        } catch (Throwable t)
        {
            helper = new XalanXPathHelper();
        }
    }

    /**
     * Get the appropriate {@link XPathHelper} instance to use for queries.
     *
     * @return The abstract {@link XPathHelper} instance for queries
     */
    public static XPathHelper getInstance()
    {
        // Every caller shares this one instance. It has no node bound to it.
        return helper;
    }

    /**
     * Get the appropriate {@link XPathHelper} instance to use for queries.
     *
     * @param node The node identifying the object for this {@link XPath}
     *        instance
     *
     * @return The abstract {@link XPathHelper} instance for queries
     */
    public static XPathHelper getInstance(Node node)
    {
        // Each call builds a new helper bound to the given node, using the implementation picked
        // at class load.
        return XPathHelper.getInstance().createInstance(node);
    }

    /**
     * Implementations return a helper that keeps the given node in the node field.
     */
    protected abstract XPathHelper createInstance(Node node);

    protected XPathHelper()
    {
        // Nothing to do
    }

    protected XPathHelper(Node node)
    {
        this.node = node;
    }

    /**
     * Query the specified {@link String} as an xml document significant in the
     * specified xpath query string
     *
     * @param data The data to query against
     * @param xpath The {@link XPath} expression to apply
     *
     * @return The {@link Iterator} of query results
     */
    public Iterator query(String data, String xpath) throws XPathException
    {
        Iterator result = null;

        try
        {
            // Parse failures and query failures both surface as the same XPathException, with the
            // cause kept.
            Node node = XMLUtilities.stringToNode(data);
            result = query(node, xpath);
        } catch (Exception ex)
        {
            throw new XPathException("Unable to perform query", ex);
        }

        return result;
    }

    /**
     * Query the specified {@link Node} in the {@link org.w3c.dom.Document}
     * significant in the specified xpath query string
     *
     * @param data The data to query against
     * @param xpath The {@link XPath} expression to apply
     *
     * @return The {@link Iterator} of query results
     */
    public abstract Iterator query(Node data, String xpath)
            throws XPathException;

    /**
     * Evaluate the specified {@link Node} in the {@link org.w3c.dom.Document}
     * significant in the specified xpath query string. The return value depends
     * on the underlying XPath implementation. See the implementation for more
     * information.
     *
     * @param data The data to query against
     * @param xpath The {@link XPath} expression to apply
     *
     * @return The object representing the result of the evaluation
     */
    public abstract Object evaluate(Node data, String xpath)
            throws XPathException;

    /**
     * Query the specified {@link String} as an xml document significant in the
     * specified xpath query string
     *
     * @param data The data to query against
     * @param xpath The {@link XPath} expression to apply
     *
     * @return A {@link Node} from the iterator of query results
     */
    public Node querySingle(String data, String xpath)
            throws XPathException
    {
        Node result = null;

        Iterator it = query(data, xpath);
        // Only the first result is used, and an empty result gives null. The cast requires the
        // implementation to return Node results.
        if (it.hasNext())
        {
            result = (Node) it.next();
        }

        return result;
    }

    /**
     * Query the specified {@link Node} in the {@link org.w3c.dom.Document}
     * significant in the specified xpath query string
     *
     * @param data The data to query against
     * @param xpath The {@link XPath} expression to apply
     *
     * @return A {@link Node} from the iterator of query results
     */
    public Node querySingle(Node data, String xpath)
            throws XPathException
    {
        Node result = null;

        Iterator it = query(data, xpath);
        if (it.hasNext())
        {
            result = (Node) it.next();
        }

        return result;
    }

    /**
     * Query the specified {@link String} as an xml document significant in the
     * specified xpath query string
     *
     * @param data The data to query against
     * @param xpath The {@link XPath} expression to apply
     *
     * @return A {@link String} containing the value of the queried node
     */
    public String querySingleString(String data, String xpath)
            throws XPathException
    {
        // Gives null both when nothing matches and when the match has no node value, as with an
        // element node.
        Node n = querySingle(data, xpath);
        if (n != null)
        {
            return n.getNodeValue();
        }
        else
        {
            return null;
        }
    }

    /**
     * Query the specified {@link Node} in the {@link org.w3c.dom.Document}
     * significant in the specified xpath query string
     *
     * @param data The data to query against
     * @param xpath The {@link XPath} expression to apply
     *
     * @return A {@link String} containing the value of the queried node
     */
    public String querySingleString(Node data, String xpath)
            throws XPathException
    {
        Node n = querySingle(data, xpath);
        if (n != null)
        {
            return n.getNodeValue();
        }
        else
        {
            return null;
        }
    }

    /**
     * Filled on first use by the evaluate methods that take no node, then reused.
     */
    static Class booleanClass, iteratorClass, stringClass;

    public boolean evaluateAsBoolean(String xpath) throws XPathException
    {
        // True only when the implementation returns Boolean.TRUE; null or any other object counts
        // as false.
        return Boolean.TRUE.equals(evaluate(xpath, booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")): booleanClass));
    }

    public abstract boolean evaluateAsBoolean(Node data, String xpath)
            throws XPathException;

    public abstract int evaluateAsInt(Node data, String xpath)
            throws XPathException;

    public Iterator evaluateAsIterator(String xpath) throws XPathException
    {
        return (Iterator) evaluate(xpath, iteratorClass == null ? (iteratorClass = classForName("java.util.Iterator")): iteratorClass);
    }

    public abstract Iterator evaluateAsIterator(Node data, String xpath)
            throws XPathException;

    public String evaluateAsString(String xpath) throws XPathException
    {
        return (String) evaluate(xpath, stringClass == null ? (stringClass = classForName("java.lang.String")): stringClass);
    }

    public abstract String evaluateAsString(Node data, String xpath)
            throws XPathException;

    public abstract Object evaluate(String xpath, Class type)
            throws XPathException;

    public abstract Object evaluate(Node node, String string, Class type)
            throws XPathException;

    /**
     * Loads a class by name and throws any failure unchecked. A missing class becomes
     * NoClassDefFoundError with the ClassNotFoundException as its cause.
     */
    static Class classForName(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            // rethrow never returns normally; writing it as "throw rethrow(t)" lets this method
            // end without a return value.
            throw rethrow(t);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so the cast lets any Throwable, checked
     * or not, leave without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
