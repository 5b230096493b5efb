/*
 * Maps the "action" attribute of a message element to a schema script: "install ddml" gives
 * "pw-install-schema", "uninstall ddml" gives "pw-uninstall-schema", and any other value throws
 * InfraException.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class SdkMessageFactory {

    static public SdkMessage getMessage(Element message) throws PssInternalException {
        SdkMessage sdkMessage;
        // If the element has no action attribute, JDOM returns null and this comparison throws
        // NullPointerException.
        if (message.getAttributeValue("action").equals("install ddml")) {
            sdkMessage = new SchemaScript("pw-install-schema");
        } else if (message.getAttributeValue("action").equals("uninstall ddml")) {
            sdkMessage = new SchemaScript("pw-uninstall-schema");
        } else {
            throw new InfraException(new Exception(), "no valid message type" + message.getAttributeValue("action"));
        }

        return sdkMessage;
    }

}
