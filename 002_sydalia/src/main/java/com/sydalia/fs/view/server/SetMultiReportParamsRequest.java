/*
 * Applies one set of submitted report parameters to several reports in a single request, using the
 * single-report logic inherited from SetReportParamsRequest. A first pass over the params entries
 * checks the caller's access to each context and records an env, context and report triple per
 * entry. A second pass loads each report, fills the inherited rep, parList and paramMap fields,
 * builds and validates the parameters, and saves them when the mode is save. The first failure
 * ends the request, so reports handled before it keep any changes already saved, and the reply
 * then carries only that error element.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.shared.Parameter;
import com.sydalia.fs.shared.ParameterList;
import com.sydalia.fs.shared.ReportLister;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

public class SetMultiReportParamsRequest extends SetReportParamsRequest
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        // Holds one {envId, ctxId, reportId} array per params entry; reportCounter always equals
        // its size, so the indexed add appends.
        ArrayList<Object[]> reportList = new ArrayList<Object[]>();
        int reportCounter = 0;

        String envId = null;
        String ctxId = null;
        String reportId = null;
        String language = "en";
        String mode = "";
        String category = "";

        String id = request.getAttributeValue("id");
        Element params = request.getChild("params");
        List<Element> paramList = XmlUtility.getChildren(params, "param");

        Element response = new Element("response");
        response.setAttribute("id", id);

        for (Element paramElement : paramList)
        {
            envId = paramElement.getChild("env_id").getText();
            ctxId = paramElement.getChild("apptier").getText();
            reportId = paramElement.getChild("report_id").getText();
            if (!checkContextPermission(userId, ctxId, envId, response))
                return response;
            // mode, category and lang are overwritten on each pass, so the last entry's values
            // apply to every report; for example, a first entry with mode save followed by one
            // with any other mode means nothing is saved.
            mode = paramElement.getChild("mode").getText();
            category = paramElement.getChild("category").getText();

            language = paramElement.getChild("lang").getText();

            reportList.add(reportCounter++, new Object[]
            { envId, ctxId, reportId });
            ForesightLogger.log(ForesightLogger.DEBUG, "2520020",
                    "Changing report parameters for report: " + reportId,
                    new Object[]
                    { reportId });
        }

        // the parameters that client wishes to save
        Element items = request.getChild("items");

        // Runs after the loop, so reportId here is the last entry's, or null when there are no
        // entries.
        ForesightLogger.log(ForesightLogger.DEBUG, "2520020",
                "Changing report parameters for report: " + reportId,
                new Object[]
                { reportId });

        // The inherited dictionary is built once, in the last entry's language, and shared by all
        // reports.
        repDict = new MultiLevelDictionary();
        repDict.setDict(language, DictionaryManager.getTheDictionary());
        String errorCode = "0";

        // distribution
        Element dist = request.getChild("distribution");
        // Detaching removes the distribution element from the request tree; the same send flag and
        // address names are then passed for every report.
        dist.detach();
        String sendMail = dist.getAttributeValue("send");

        List<Element> distList = XmlUtility.getChildren(dist, "address");

        ArrayList<String> addressesList = new ArrayList<String>();

        for (Element address : distList)
        {
            String addName = address.getAttributeValue("name");

            addressesList.add(addName);
        }

        // Every child of items, whatever its tag, is a candidate parameter, and the same list is
        // reused for each report.
        List<Element> parameters = XmlUtility.getChildren(items);

        for (int j = 0; j < reportCounter; j++)
        {
            Object[] reportDetails = reportList.get(j);

            // Fresh maps per report, so the radio, changed and full parameter sets of one report
            // never carry into the next.
            HashMap<String, String> radioshash = new HashMap<String, String>();
            HashMap<String, Parameter> changedParamsList = new HashMap<String, Parameter>();
            HashMap<String, Parameter> allParamsList = new HashMap<String, Parameter>();
            HashMap<String, String> checkList = new HashMap<String, String>();

            try
            {
                ReportLister rl = new ReportLister(language);

                reportId = reportDetails[2].toString();
                ctxId = reportDetails[1].toString();
                // These assign inherited fields rather than locals, so each report overwrites the
                // state left by the previous one before it is built.
                rep = rl.getReport(ReportUtil.reportFileName(ctxId, reportId));
                parList = ParameterList.getParameters(ctxId, reportId, mode, language);
                paramMap = parList.getParameterMap();

                // errorCode is still "0" here, and being a String passed by value it cannot be
                // changed by the callee.
                buildReportParameters(rl, addressesList, sendMail, items, response, errorCode, parameters,
                        changedParamsList, allParamsList, checkList, radioshash);
            } catch (Exception exp)
            {
                ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520002",
                        "Error while trying to get information for report: " + reportId,
                        new Object[]
                        { reportId });
                // Any exception while loading or building one report ends the request with code
                // 28019, and later reports are not touched.
                errorCode = "28019";
                Element error = buildErrorElement(errorCode, null, null);
                response.addContent(error);
                return response;
            }

            // checkParams signals failure by giving the returned element a code child; without
            // one, processing goes on.
            Element error = checkParams(allParamsList, radioshash, category);

            // if checkParams was failed
            if (error.getChild("code") != null)
            {
                response.addContent(error);

                return response;
            }

            ///////////////////////////////////////////////////////////////////////////////
            // save the parameters if the mode is set to save
            ///////////////////////////////////////////////////////////////////////////////

            if (mode.equals("save"))
            {
                try
                {
                    // Only the changed parameters are written; a failure returns 28007 while
                    // earlier reports stay saved.
                    parList.save(changedParamsList);
                } catch (Exception exp)
                {
                    errorCode = "28007"; // error while trying to save the report properties.
                    response.addContent(buildErrorElement(errorCode, null, null));
                    return response;
                }
            }

        }

        // Reached only when every report passed, so this always carries code 0.
        response.addContent(buildErrorElement(errorCode, null, null));

        return response;
    }
}
