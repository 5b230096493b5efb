package com.sydalia.javaperf.verifier.diagnostics;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;

/**
 * A Errors instance is initialized with a DOM document containing a collection
 * of error messages, each with a known unique id (known to the verifiers). When
 * asked for an error, it returns just the message part.
 */

public class Errors
{

    /**
     * Constructs Errors instance with a DOM document bearing an error and
     * exception ids and corresponding text to be displayed later on.
     * 
     */

    public Errors(Document errorsDoc)
    {
        // Only the root is kept; each lookup walks the "verifiers" children again.
        rootElement = new DOMBuilder().build(errorsDoc).getRootElement();
    }

    public Element getErrorElement(String errorId)
    {
        // Throws if the root has no "verifiers" child.
        List children = rootElement.getChild("verifiers").getChildren();
        Element candidate = null;
        Iterator iter = children.iterator();
        while (iter != null && iter.hasNext())
        {
            candidate = (Element)iter.next();
            // Matches on the "verifier_id" attribute and returns the first hit; a child lacking
            // that attribute throws on equals.
            if (candidate.getAttributeValue("verifier_id").equals(errorId))
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns a <code>String</code> bearing the error message if it exists
     * (corresponding to the supplied errorId) and null if it does not exist.
     * 
     */

    public String getErrorMessage(String errorId)
    {
        Element error = getErrorElement(errorId);
        String errorMessage = null;
        if (error == null)
        {
            return errorMessage;
        }
        // Returns the trimmed element text, so surrounding whitespace from the XML is dropped.
        return error.getTextTrim();
    }

    /**
     * Returns a <code>String</code> bearing the I3 Resource Id if it exists
     * (corresponding to the supplied errorId) and null if it does not exist.
     */

    public String getI3ResourceId(String errorId)
    {
        Element error = getErrorElement(errorId);
        String resourceID = null;
        if (error == null)
        {
            return resourceID;
        }
        // The resource id comes from the "id" attribute, which may be null even when the error
        // exists.
        return error.getAttributeValue("id");
    }

    private Element rootElement;
}
