package com.sydalia.fs.view.server.UDR;

import com.sydalia.fs.repgen.udr.ListOfValues;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.view.server.AbstractRequester;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import org.jdom.Element;

/**
 * GetListOfValues request: the values that an object of the objects tree takes (object element
 * with the object's id and an optional filter on it), one row with a VALUE each.
 */
public class UDRListOfValuesRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        String envId = request.getAttributeValue(ENVID);
        Element response = new Element("rowset");
        String apptierId = request.getAttributeValue(APPTIERID);
        // Without an apptier attribute the check is made for CROSSAPPTIER_ID.
        if (!checkRequestPermission(userId, request, apptierId == null ? CROSSAPPTIER_ID : apptierId, response))
            return response;
        // A request without an object child passes null on to ListOfValues.
        return addValues(response, request.getChild(OBJECT), envId);
    }

    /** Adds the values of the object, and the error element, to the response. */
    public static Element addValues(Element response, Element object, String envId)
    {
        // The error element is added here, so callers return the response as it is. Values added
        // before a failure stay, ahead of LIST_VALUES_ERROR.
        try
        {
            for (String value : new ListOfValues(object, envId).getValues())
                response.addContent(new Element(ROW).addContent(new Element("VALUE").setText(value)));
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520038", "Error while trying to get the list of values.");
            response.addContent(buildErrorElement(LIST_VALUES_ERROR, null, null));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }

    protected Permission getPermission()
    {
        // The same permission as running a report.
        return UserPermissionsManager.MONITOR_EXECUTE;
    }
}
