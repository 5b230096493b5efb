/*
 * Answers a request for the objects tree. It sets the context from the apptier or environment,
 * then checks the user's permission. It returns the shared tree in a rowset that echoes the
 * request's id. A denied permission and a failure to build the tree each give their own error
 * code.
 */
package com.sydalia.fs.view.server.UDR;

import com.sydalia.fs.repgen.udr.ObjectTree;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.view.server.AbstractRequester;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * GetTree request: the objects trees that user-defined reports are built from, for a user who may
 * execute reports in the context.
 */
public class UDRTreeRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        String envId = request.getAttributeValue(ENVID);
        String apptierId = request.getAttributeValue(APPTIERID);
        if (apptierId == null)
            apptierId = CROSSAPPTIER_ID;
        // The context is set before the permission check.
        setContextId(apptierId, envId);

        Element response = new Element("rowset");
        // The request's id is echoed so the caller can match the answer to its request.
        response.setAttribute(ID, request.getAttributeValue(ID));
        try
        {
            checkPermission(userId, apptierId, envId);
        }
        catch (PssInternalException exp)
        {
            // Denial is logged at CONFIG level, not SEVERE, and ends the request with only the
            // error element.
            ForesightLogger.log(exp, ForesightLogger.CONFIG, "2520048",
                    "User does not have permission to perform this operation.");
            response.addContent(buildErrorElement("28059", null, null));
            return response;
        }
        try
        {
            // ObjectTree.instance() takes nothing from the request or context, so every permitted
            // user gets the same tree.
            response.addContent(ObjectTree.instance().asElement());
            response.addContent(buildErrorElement("0", null, null));
        }
        catch (PssInternalException exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520036", "Error while trying to get the Objects tree.", null);
            response.addContent(buildErrorElement("28022", null, null));
        }
        return response;
    }

    /**
     * The results of the hasPermission calls are not read. getResponse counts a denial only when
     * one of them throws PssInternalException.
     */
    protected void checkPermission(String userId, String apptierId, String envId) throws PssInternalException
    {
        if (isApptierMode())
            hasPermissionByApptier(userId, apptierId, getPermission());
        else
            hasPermissionByEnvironment(userId, envId, getPermission());
    }
}
