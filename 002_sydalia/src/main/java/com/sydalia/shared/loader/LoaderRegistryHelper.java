package com.sydalia.shared.loader;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public class LoaderRegistryHelper {

    /**
     * Converts the response element with the given id into flat properties,
     * using dot-separated element paths as keys
     * @param rh registry response handler
     * @param id id of the response element to convert
     * @return the properties, or null if no element with the given id was found
     * @throws PssInternalException if the response carries an error code
     */
    public static Properties transformResponseToProerties(RegistryResponseHandler rh, int id) throws PssInternalException {
        Properties ht = null;
        Element e = null;
        int currentElement = 0;
        List<Element> eList = null;
        try {
            eList = XmlUtility.getChildren(rh.getResponse());
        } catch (Exception ec) {

        }
        while (null == e && eList != null && currentElement < eList.size()) {
            e = eList.get(currentElement);
            if (!e.getAttributeValue("id").equals(Integer.toString(id))) {
                e = null;
                currentElement++;
            }
        }
        if (e != null) {
            // The element must hold an error/code child: a missing code throws, and any code other
            // than "0" throws. A missing error element causes a NullPointerException instead.
            String errorCode = e.getChild("error").getChildText("code");
            if (null == errorCode) {
                throw new PssInternalException("Error error code could not be found in XML");
            }
            if (!errorCode.equals("0")) {
                throw new PssInternalException("Error getting registry information, returned code: " + errorCode);
            }
            // The error block is removed before flattening so that it does not appear among the
            // properties.
            if (!e.removeChild("error")) {
                throw new PssInternalException("ERROR unable to delete the error block from the response");
            }
            ht = new Properties();
            buildProperties("", XmlUtility.getChildren(e), ht);
        }
        return ht;
    }

    /**
     * Flattens nested elements into dotted keys: a leaf c under a/b becomes "a.b.c" with its
     * trimmed text. When two leaves share a path, the later one overwrites the earlier.
     */
    private static void buildProperties(String initial, List<Element> elementList, Properties ht) {
        List<Element> eList = null;
        String value = null;
        if (0 == elementList.size())
            return;
        for (int listCounter = 0; listCounter < elementList.size(); listCounter++) {
            eList = XmlUtility.getChildren(elementList.get(listCounter));
            if (eList.size() > 0) {
                buildProperties(initial + elementList.get(listCounter).getName() + ".", eList, ht);
            } else {
                if ((value = elementList.get(listCounter).getTextTrim()) != null)
                    ht.put(initial + elementList.get(listCounter).getName(), value);
            }
        }
    }

}
