/*
 * Looks up the translated name of one report. A dictionary is set up for the requested language,
 * the name is found through ReportUtil, and it is returned in a REPORTNAME element that echoes the
 * request id. A report that cannot be named gives a missing-report error.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/** GetTitle request: the translated name of a report (params report_id, lang). */
public class GetTitleRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element params = request.getChild("params");
        String reportId = params.getChildText("report_id");
        MultiLevelDictionary repDict = new MultiLevelDictionary();
        // The dictionary must be set to the request's language before reportName uses it to
        // translate.
        repDict.setDict(params.getChildText("lang"), DictionaryManager.getTheDictionary());

        Element response = new Element("response");
        response.setAttribute("id", request.getAttributeValue("id"));
        String name = null;
        try
        {
            name = ReportUtil.reportName(reportId, repDict);
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520002",
                    "Error while trying to get information for report id: " + reportId, new Object[] { reportId });
        }
        // name is null both when reportName throws and when it finds nothing; either case answers
        // REPORT_MISSING_ERROR with the report id as its parameter.
        if (name == null)
        {
            response.addContent(buildErrorElement(REPORT_MISSING_ERROR, new String[] { REPORTID }, new String[] { reportId }));
            return response;
        }
        response.addContent(new Element(REPORTNAME).setText(name));
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }
}
