package com.sydalia.fs.view.server;

import com.sydalia.fs.util.RegistryElement;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * GetMailSettings request: the mail settings that ReportSender reads from the registry, one
 * element a setting; the password is not sent.
 */
public class GetMailSettings extends AbstractRequester
{
    public static final String MAIL_PATH = "/registry/products/foresight/focalpoint/mail/";
    /**
     * The password is not in this list, so this request never sends it.
     */
    public static final String[] SETTINGS = { "sendMail", "mailServer", "port", "useAuth", "user", "sender", "recipientType" };

    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("response");
        // The request's id is sent back on the response.
        response.setAttribute("id", request.getAttributeValue("id"));
        for (String name : SETTINGS)
            response.addContent(new Element(name).setText(new RegistryElement(MAIL_PATH + name).getString("")));
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }
}
