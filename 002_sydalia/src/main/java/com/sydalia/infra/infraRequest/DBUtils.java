package com.sydalia.infra.infraRequest;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.util.exception.InfraException;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalAddException;

/**
 * Utilities for db table i3 queries <br>
 * 
 */

public class DBUtils
{
    /**
     * Finds an element in the parent element or throws an exception if the sub element is not found
     * 
     * @param e -
     *            parent element
     * @param name -
     *            name of Child element
     * @throws java.lang.Exception thrown if was not found
     * @return Element - child
     */
    public static Element getSubElement(Element e, String name) throws java.lang.Exception
    {
        // Throws instead of returning null, so callers can use the result directly.
        Element node = e.getChild(name);
        if (node == null)
        {
            throw new java.lang.Exception(new StringBuffer().append("element (").append(name).append(") not found in xml").toString());
        }
        return node;
    }

    /**
     * Finds an element in the parent element or throws an exception if the sub element is not found
     * 
     * @param e -
     *            parent element
     * @param name -
     *            name of Child element
     * @throws java.lang.Exception thrown if was not found
     * @return String - child text
     */
    public static String getSubElementText(Element e, String name) throws java.lang.Exception
    {
        // Throws when the child is missing. An existing empty child returns an empty string.
        Element node = e.getChild(name);
        if (node == null)
        {
            throw new java.lang.Exception(new StringBuffer().append("element (").append(name).append(") not found in xml").toString());
        }
        return node.getText();
    }

    /**
     * performs an I3i query or throws error of it does not success
     * 
     * @param parms -
     *            paremters to be bind by the query
     * @param file -
     *            focal file
     * @param query -
     *            query name in the focal file
     * @param dbName -
     *            datbasename
     * @throws java.lang.Exception -
     *             if error in query then exception is thrown
     * @return Element - the root element of the query result
     */
    public static Element performQuery(Parameters parms, String file, String query, String dbName) throws java.lang.Exception
    {
        InfraQueriesBuilder rqb = new InfraQueriesBuilder(dbName, false);
        // Without number-of-records, -1 is passed as the row count.
        Integer rows = parms.getParameterValueAsInteger("number-of-records", false);
        if (rows == null) rows = new Integer(-1);
        Integer pages = parms.getParameterValueAsInteger("page-number", false);
        if (pages == null)
        {
            pages = new Integer(0);
        }
        else
        {
            // The page number becomes a row offset. For example, page 3 with 20 rows gives (3 - 1)
            // * 20 = 40. Without a page number the offset is 0.
            pages = new Integer((pages.intValue() - 1) * rows.intValue());
        }

        MetaDataBuilder metaDataBuilder = new MetaDataBuilder(rows.intValue(), pages.intValue(), 1000);
        rqb.addPredefinedInfra("in", query, null, null, file, metaDataBuilder, parms.getJre14Parameters(), null);
        Document doc;
        try
        {
            doc = rqb.runRequestInFocal();
        }
        catch (Exception e)
        {
            // Wraps any failure with the query name for the log.
            throw new InfraException(e, new StringBuffer().append("error in query ").append(query).toString());
        }

        Element main = doc.getRootElement();
        // Both the root and each rowset child are checked. The first non-zero error code throws.
        checkError(main);
        return main;
    }

    /**
     * checks if an  element has deals with error and if so throws exception
     * 
     * @param e -
     *            Element
     * @throws java.lang.Exception report is error is found.
     */
    private static void checkError(Element e) throws java.lang.Exception
    {
        checkElementError(e);
        Element rowset;
        Iterator<?> rowsets = e.getChildren("rowset").iterator();
        while (rowsets.hasNext())
        {
            rowset = (Element) rowsets.next();
            checkElementError(rowset);
        }
    }

    /**
     * checks if a result set has error and throws exception if so
     * 
     * @param e -
     *            Element
     * @throws java.lang.Exception -
     *             if error is found.
     */
    static void checkElementError(Element e) throws java.lang.Exception
    {
        Element error = e.getChild("error");
        if (error == null)
        {
            return;
        }
        // Only the code "0" counts as success. Any other code throws with the element name, code
        // and description.
        if (!error.getChildText("code").equals("0"))
        {
            throw new java.lang.Exception(new StringBuffer().append("Error in element (").append(e.getName()).append(")").append(error
                    .getChildText("code")).append(" ").append(error.getChildText("description")).toString());
        }

    }

    /**
     * build an error element given an error code
     * 
     * @param errorCode
     * @return Element - error element
     */

    public static Element getErrorElement(String errorCode)
    {
        // Builds an error element holding only a code, with no description child.
        Element errorElement = new Element("error");
        Element errorCodeElement = new Element("code");
        errorCodeElement.setText(errorCode);
        try
        {
            errorElement.addContent(errorCodeElement);
        }
        catch (IllegalAddException e)
        {
            e.printStackTrace();
        }
        return errorElement;
    }

    /**
     * build an error element given an error code and description
     * 
     * @param errorCode
     * @param errorDescription
     * @return Element - error element
     */
    public static Element getErrorElement(String errorCode, String errorDescription)
    {
        // Builds an error element holding a code and a description, in that order.
        Element errorElement = new Element("error");
        Element errorCodeElement = new Element("code");
        Element errorDescriptionElem = new Element("description");
        errorCodeElement.setText(errorCode);
        errorDescriptionElem.setText(errorDescription);
        try
        {
            errorElement.addContent(errorCodeElement);
            errorElement.addContent(errorDescriptionElem);
        }
        catch (IllegalAddException e)
        {
            e.printStackTrace();
        }
        return errorElement;
    }

}
