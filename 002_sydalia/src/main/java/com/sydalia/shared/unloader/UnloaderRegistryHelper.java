/*
 * Turns a registry service response into a Properties object. It finds the response child whose id
 * attribute matches the requested id and checks that its error code is "0". It then removes the
 * error element and flattens the remaining nested elements into dotted keys.
 */
package com.sydalia.shared.unloader;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
* Helper functions for reading registry responses.
*/


class UnloaderRegistryHelper
{
    protected static Logger log =
        LogService.loadLogger(
            "com.sydalia.shared.unloader",
            null,
            "IN",
            "INBA",
            null,null,false,null,null);
            
    /**
     * Transform the response from the registry service, to a Properties object.
     * @return A Properties object containing name:value pairs.
     */
    static public Properties transformResponseToProerties(RegistryResponseHandler rh, 
    int id) throws UnloaderException {

        // Returns null when the response can't be read or no child has a matching id. It throws
        // when the matched entry has a missing or non-zero error code.
        Properties ht = null;
        Element e = null;
        int currentElement = 0;
        List<?> eList = null;

        // If reading the response or its children throws, eList stays null and the method returns
        // null.
        try {
            eList = rh.getResponse().getChildren();
        } catch (Exception ec){
            //register response did not contained any child. Thus the id 
            //requested could not be returned.
        }

        // Linear search for the first child whose id attribute equals the decimal form of id; for
        // example, id 7 matches id="7" but not "07".
        while (null == e && eList != null && currentElement  < eList.size()) {
            e = (Element) eList.get(currentElement);
            if (!(e.getAttributeValue("id").equals(Integer.toString(id)))) {
                e = null;
                currentElement++;
            }
        }
            
        if (e != null) {

            // A missing code and a non-zero code raise different errors, and the non-zero code is
            // passed into the message.
            String errorCode = e.getChild("error").getChildText("code");
            if (null == errorCode)
                throw new UnloaderException(log.getMSGTranslation("2050131",null,null));
            else if (!errorCode.equals("0"))
                throw new UnloaderException(log.getMSGTranslation("2050132",null,
                    new Object[] { errorCode }));

            // The error element is removed first so it is not flattened into properties.
            if (!e.removeChild("error"))
                throw new UnloaderException(log.getMSGTranslation("2050133",null,null));

            ht = new Properties();

            buildProperties("", e.getChildren(), ht);
        }

        return ht;
    }

    /**
     * Elements with children recurse with their name and a dot appended to the prefix, and leaf
     * elements store their trimmed text. For example, a db element holding host with text x gives
     * the key "db.host" with value "x". A later leaf with the same key replaces the earlier value.
     */
    private static void buildProperties(String initial, List<?> elementList, Properties ht){

        List<?> eList = null;
        String value = null;

        if (0 == elementList.size())
            return;

        for (int listCounter = 0; listCounter < elementList.size(); listCounter++){
            eList = ((Element)elementList.get(listCounter)).getChildren();

            if (eList.size() > 0)
                buildProperties(new StringBuffer().append(initial).
                    append(((Element)elementList.get(listCounter)).getName()).
                        append(".").toString(), eList, ht);
            else if ((value =((Element)elementList.get(listCounter)).getTextTrim()) != null){
                ht.put(new StringBuffer().append(initial).append(((Element)elementList.
                    get(listCounter)).getName()).toString(), value);
            }
        }
    }
}
