package com.sydalia.shared.util.registry;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 
 * This class is used to parse the documents returned from the registry
 * after sending a <code>RegistryRequestBuilder</code>
 */

public class RegistryResponseHandler
{
    private RegistryElement responseElement = null;

    private int m_lastError = 0;

    public RegistryResponseHandler(Document document) throws PssInternalException
    {
        // The root of the response is wrapped once; getResponse(int) later removes error children
        // from this same tree.
        Element tempElement = document.getRootElement();
        responseElement = new RegistryElement(tempElement);

    }

    /**
     * This method will return the RegistryElement that is at the level
     * of the response root.
     *
     * @return    Element 
     */
    public Element getResponse() throws PssInternalException
    {
        return responseElement;
    }

    /**
     * This method will return element that has an attribute of id and
     * a value that equals the input param id.  This element is the result
     * from the registry request that contained id as an attribute.
     *
     * @param id int - the matching id for determining which element of the response
     * to return to the user
     *
     * @return    Element - the child w/ an attribute of id with 
     * value equal to param id, with its error block removed, or null if id does not match.
     */
    public Element getResponse(int id) throws PssInternalException
    {
        // The error is reset on each lookup, so getLastError only reports the result of the latest
        // call.
        m_lastError = 0;

        Element e = null;
        int currentElement = 0;
        
        List<?> eList = responseElement.getChildren();
        
        while ((null == e) && (currentElement < eList.size()))
        {
            e = (Element) eList.get(currentElement);
            // A child without an id attribute makes getAttributeValue return null, which throws
            // NullPointerException here.
            if (!e.getAttributeValue("id").equals(Integer.toString(id)))
            {
                e = null;
                currentElement++;
                continue;
            }
        }
        if (null != e)
        {
            /** Error block handling!**/
            //check for error
            String errorCode = e.getChild("error").getChildText("code");
            if (null == errorCode)
            {
                throw new InfraException(null,"Error error code could not be found in XML");
            }
            // a non-zero error code means the request failed
            if (!errorCode.equals("0"))
            {
                // A code that is not an integer makes this throw NumberFormatException instead of
                // InfraException.
                m_lastError = (new Integer(errorCode)).intValue();
                throw new InfraException(null,"Error getting registry information, returned code: " + errorCode);
            }
            else
            {
                // request succeeded, remove the error block
                if (!e.removeChild("error"))
                {
                    throw new InfraException(null,"ERROR unable to delete the error block from the response");
                }
            }
        }//end if match found
        
        // Null means no child had the requested id; that case does not throw and leaves the last
        // error at 0.
        return e;
    }

    /**
     * Returns the last error.
     *
     */
    public int getLastError()
    {
        return m_lastError;
    }
}
