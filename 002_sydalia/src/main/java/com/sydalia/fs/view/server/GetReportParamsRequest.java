/*
 * Builds the property response of one report. It loads the report by its file name, and the
 * parameter list by context, report, mode and language. It then adds the name and up to three tab
 * elements (general, time and filter), each holding only the displayable parameters whose tab id
 * matches. The mail distribution comes last, and only when the report was found. A date parse
 * failure and any other failure end the response with different error codes.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.shared.Parameter;
import com.sydalia.fs.shared.ParameterList;
import com.sydalia.fs.shared.Report;
import com.sydalia.fs.shared.ReportLister;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.util.exception.PssInternalException;

import java.text.ParseException;
import java.util.ArrayList;

import org.jdom.Element;

/**
 * GetReportParams request: the properties of one report (params report_id, lang and an optional
 * mode) as SetReportParams takes them back: its name, the general, time and filter tabs of its
 * displayable parameters, and its mail distribution.
 */
public class GetReportParamsRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element params = request.getChild("params");
        String reportId = params.getChildText("report_id");
        String language = params.getChildText("lang");
        // A missing mode is passed to getParameters as "".
        String mode = params.getChildText(MODE);
        Element response = new Element("response");
        if (!checkRequestPermission(userId, request, request.getAttributeValue("apptier"), response))
            return response;
        MultiLevelDictionary repDict = new MultiLevelDictionary();
        repDict.setDict(language, DictionaryManager.getTheDictionary());
        try
        {
            ReportLister rl = new ReportLister(language);
            Report rep = rl.getReport(ReportUtil.reportFileName(m_contextId, reportId));
            ParameterList parList = ParameterList.getParameters(m_contextId, reportId, mode == null ? "" : mode, language);
            // An unknown report yields an empty name rather than a failure, and its tabs are still
            // built, with rep null.
            response.addContent(new Element(REPORTNAME).setText(rep == null ? "" : rep.getTranName()));
            // Each pair maps a tab id found in the parameters to the element name of its tab. The
            // order here is the order of the tabs in the response.
            String[][] tabs = { { "G", GENERAL }, { "T", TIME }, { "F", FILTER } };
            for (String[] tab : tabs)
            {
                ArrayList<Parameter> list = new ArrayList<Parameter>();
                // The whole list is scanned once for each tab, so a parameter whose tab id is not
                // G, T or F appears in no tab.
                for (int i = 0; i < parList.getCount(); i++)
                {
                    Parameter item = parList.getItem(i);
                    if (item.getIsDisplayable() && item.getTabID().equals(tab[0]))
                        list.add(item);
                }
                // A tab with no matching parameter is left out rather than sent empty.
                if (!list.isEmpty())
                    response.addContent(buildTabElement(tab[1], list, parList, parList.getParameterMap(), rep, repDict));
            }
            if (rep != null)
            {
                Element dist = new Element("distribution");
                // The send attribute comes from the report's mail setting, followed by one address
                // element for each mail address of the report.
                dist.setAttribute("send", rl.getReportSendMail(rep));
                for (String address : rl.getReportMailAddresses(rep))
                    dist.addContent(new Element("address").setAttribute(NAME, address));
                response.addContent(dist);
            }
        } catch (ParseException exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520003", "Error while trying to parse the time parameters.");
            // ParseException is caught before the general handler, so a bad time parameter gives
            // PARSE_DATE_ERROR and any other failure gives GET_INFO_ERROR. Either way, elements
            // added so far stay in the response.
            response.addContent(buildErrorElement(PARSE_DATE_ERROR, null, null));
            return response;
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520002",
                    "Error while trying to get information for report id: " + reportId, new Object[] { reportId });
            response.addContent(buildErrorElement(GET_INFO_ERROR, null, null));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }
}
