package com.sydalia.fs.view.server;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * GetMultiReportList request: the report lists of several contexts at once, one apptier element
 * (env_id, apptier, lang children, as GetMultiProperties reads its params) for each; a context the
 * user may not see is left out.
 */
public class ReportMultiListRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("response");
        response.setAttribute("id", request.getAttributeValue("id"));
        for (Element param : XmlUtility.getChildren(request.getChild("params"), "param"))
        {
            String envId = param.getChildText("env_id");
            String apptierId = param.getChildText("apptier");
            Element apptier = new Element("apptier");
            // A context the user may not see gets no element. The apptier element handed to the
            // check is dropped.
            if (!checkContextPermission(userId, apptierId, envId, apptier))
                continue;
            apptier.setAttribute(ID, apptierId);
            apptier.setAttribute(ENVID, envId);
            try
            {
                // lang is passed as given, null when absent, with none of the "en" default that
                // ReportListRequest applies.
                ReportListRequest.addReports(apptier, m_contextId, param.getChildText("lang"));
            } catch (Exception exp)
            {
                ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520002",
                        "Error while trying to get the report list of context: " + m_contextId, new Object[] { m_contextId });
                // One failing context ends the whole request. Earlier contexts stay in the
                // response, the failing one is dropped, and later ones are not read.
                response.addContent(buildErrorElement(GET_INFO_ERROR, null, null));
                return response;
            }
            response.addContent(apptier);
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }
}
