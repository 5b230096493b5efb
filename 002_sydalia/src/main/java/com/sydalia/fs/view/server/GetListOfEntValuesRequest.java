package com.sydalia.fs.view.server;

import com.sydalia.fs.shared.Parameter;
import com.sydalia.fs.shared.ParameterList;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.view.server.UDR.UDRListOfValuesRequest;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * GetListOfEntValues request: the entities that a list-of-values (K) parameter of a report
 * offers (params report_id, lang, param with the parameter's name): the values of the objects
 * tree object that the parameter's data names.
 */
public class GetListOfEntValuesRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        String envId = request.getAttributeValue("env_id");
        // The answer is a rowset element, so a refusal or an error also comes back in a rowset.
        Element response = new Element("rowset");
        if (!checkRequestPermission(userId, request, request.getAttributeValue("apptier"), response))
            return response;
        Element params = request.getChild("params");
        String reportId = params.getChildText("report_id");
        Parameter param = null;
        try
        {
            // A failure is only logged; param stays null and the check below sends GET_INFO_ERROR.
            param = ParameterList.getParameters(m_contextId, reportId, "", params.getChildText("lang"))
                    .getItem(params.getChildText(PARAM));
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520002",
                    "Error while trying to get information for report id: " + reportId, new Object[] { reportId });
        }
        if (param == null)
        {
            response.addContent(buildErrorElement(GET_INFO_ERROR, null, null));
            return response;
        }
        // The parameter's data is the id of the objects tree object whose values are listed,
        // within the environment of env_id.
        return UDRListOfValuesRequest.addValues(response, new Element(OBJECT).setAttribute(ID, param.getData()), envId);
    }
}
