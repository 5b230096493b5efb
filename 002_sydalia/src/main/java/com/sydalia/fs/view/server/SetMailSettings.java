/*
 * Changes the mail settings after a permission check on a technology rather than on a context.
 * Each setting name listed in GetMailSettings.SETTINGS, then "password", is read from params. Each
 * one present is written straight to its registry entry under GetMailSettings.MAIL_PATH.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.RegistryElement;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * SetMailSettings request: writes the mail settings of the params element (those of
 * GetMailSettings, and the password) into the registry; a setting left out stays as it is.
 */
public class SetMailSettings extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("response");
        response.setAttribute("id", request.getAttributeValue("id"));
        try
        {
            // Permission is checked against the technology code "IN", not an apptier or
            // environment; a refusal shows up only as a thrown PssInternalException.
            hasPermissionByTechnology(userId, "IN", getPermission());
        } catch (PssInternalException exp)
        {
            ForesightLogger.log(exp, ForesightLogger.CONFIG, "2520048",
                    "User does not have permission to perform this operation.");
            response.addContent(buildErrorElement(PERMISSION_ERROR, null, null));
            return response;
        }
        Element params = request.getChild("params");
        try
        {
            // Each setting is written as soon as it is read, so a failure partway leaves the
            // earlier settings changed while the response reports SET_MAIL_ERROR.
            for (String name : GetMailSettings.SETTINGS)
                set(params, name);
            set(params, "password");
        } catch (PssInternalException exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520037",
                    "Error while trying to change the mail settings.");
            response.addContent(buildErrorElement(SET_MAIL_ERROR, null, null));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }

    private static void set(Element params, String name) throws PssInternalException
    {
        // A missing child gives null and is skipped; an empty child gives an empty string, which
        // is written.
        String value = params.getChildText(name);
        if (value != null)
            new RegistryElement(GetMailSettings.MAIL_PATH + name).setString(value);
    }
}
