package com.sydalia.pw.summary;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public class SummaryRegistryHelper
{

/*
 * Transforms the rowset with the given id of a registry response
 * into a property list.
 */
public static Properties transformResponseToProerties(RegistryResponseHandler rh, int id) throws PssInternalException
{
    // Returns null when no rowset has the given id.
    Properties ht = null;

    Element e = null;
    int currentElement = 0;

    // Loop to the element that represents the appropriate rowset
    List<Element> eList = null;
    // If getting the children fails, eList stays null and the size call below then throws
    // NullPointerException.
    try
    {
        eList =  XmlUtility.getChildren( rh.getResponse(), "rowset");
    }
    catch (Exception ec)
    {

    }
    while (null == e && currentElement < eList.size()) {
        e = eList.get(currentElement);
        // A rowset without an id attribute makes this comparison throw NullPointerException.
        if ( ! e.getAttributeValue("id").equals(Integer.toString(id)))
        {
            e = null;
            currentElement++;
        }
    }
    if (null != e ) {
        String errorCode = e.getChild("error").getChildText("code");
        if (null == errorCode)
        {
            throw (new PssInternalException("Error error code could not be found in XML"));
        } else if (!errorCode.equals("0"))
        {
            throw (new PssInternalException("Error getting registry information, returned code: "+errorCode ));
        } else {
            // The error block is removed so that it does not show up as a property.
            if (!e.removeChild("error"))
            {
                throw (new PssInternalException("ERROR unable to delete the error block from the response"));
            }
        }
        ht = new Properties();
        // Keys are the element paths joined with dots, without the rowset name. Example:
        // <a><b>5</b></a> gives a.b=5.
        buildProperties("", XmlUtility.getChildren(e), ht);
    }
    return ht;
}

/*
 * The function recursively builds the arrays and property
 * list(s)  needed for the XML.
 */
private static void buildProperties(String initial,
                                    List<Element> elementList,
                                    Properties ht)
{
    List<Element> eList = null;
    String value = null;
    if (0 == elementList.size())
    {
        return;
    }
    for (int listCounter = 0; listCounter < elementList.size(); listCounter++)
    {
        Element elementIndex =
                elementList.get(listCounter);
        eList = XmlUtility.getChildren(elementIndex);
        // Only leaf elements produce keys; an element that has children contributes only through
        // its children.
        if ( eList.size() > 0 )
        {
            // this tag has children and hence we have to
            // recursevly check for children of children.

            buildProperties(initial + elementIndex.getName() + ".", eList, ht);
        }
        else
        {
            // no children add element
            if ((value = elementIndex.getTextTrim()) != null)
            {
                // A later leaf with the same path overwrites the earlier value.
                ht.put(initial + elementIndex.getName(), value);
            }
        }
    }
}



}
