package com.sydalia.shared.connectionpool;

import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * Flattens a registry response into dotted property keys.
 */
public class ConnectionPoolRegistryHelper {

	/**
	 * Given a response handler transform the output into Properties
	 * @param rh The response handler
	 * @param id The element in the response handler that is required
	 * @return Properties of all children of the element
	 * @throws ConnectionPoolException
	 */
    public static Properties transformResponseToProerties(RegistryResponseHandler rh, int id)
    throws ConnectionPoolException
    {
    	Properties ht = null;
    	Element e = null;
    	int currentElement = 0;
    	List<Element> eList = null;
    	try
    	{
    		eList = XmlUtility.getChildren(rh.getResponse());
    	} catch (Exception ec){}
    	// Finds the first response element whose id attribute equals id; an element with no id
    	// attribute throws a NullPointerException.
    	while (null == e 
    			&& eList != null
    			&& currentElement < eList.size())
    	{
    		e = eList.get(currentElement);
    		if (!e.getAttributeValue("id").equals(Integer.toString(id)))
    		{
    			e = null;
    			currentElement++;
    		}
    	}
    	// Returns null when no element matches or the response could not be read, and throws if
    	// the error code is missing or not "0".
    	if (e != null)
    	{
    		String errorCode = e.getChild("error").getChildText("code");
    		if (null == errorCode)
    		{
    			throw new ConnectionPoolException("Error error code could not be found in XML");
    		} else
    		{
    			if (!errorCode .equals("0"))
    			{
    				throw new ConnectionPoolException("Error getting registry information, returned code: "
    						+ errorCode);
    			}
    		}
    		//I must remove the errors section of the response if not it will be
    		// included with each value read
    		if (!e.removeChild("error"))
			{
				throw new ConnectionPoolException("ERROR unable to delete the error block from the response");
			}
    		ht = new Properties ();
    		buildProperties("",XmlUtility.getChildren(e),ht);
    	}

    	return ht;
    }

    private static void buildProperties(String initial,List<Element> elementList, Properties ht)
    {
    	List<Element> eList = null;
    	String value = null;
    	if (0 == elementList.size())
    	{
    		return;
    	}
    	for (int listCounter = 0; listCounter < elementList.size(); listCounter++)
    	{
    		Element index = elementList.get(listCounter);
    		eList= XmlUtility.getChildren(index);
    		if (eList.size() > 0)
    		{
    			// Nested names are joined with dots, so a path like pool, then host becomes the
    			// key "pool.host".
    			buildProperties(initial + index.getName()+".",eList, ht);
    		} else // It is value
    		{
    			// getTextTrim never returns null here, so empty leaves are stored as empty
    			// strings.
    			if ((value=index.getTextTrim()) != null)
    			{
    				//only add if text is not null
    				ht.put(initial+index.getName(), value);
    			}
    		}
    	}
    }
    
}
