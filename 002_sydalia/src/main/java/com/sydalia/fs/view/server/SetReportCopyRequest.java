/*
 * Handles an on-demand request to copy an existing report under a new name, possibly into another
 * context and tech type, and answers with a JDOM response element. getResponse reads the request
 * attributes and the params and items children, works out the target context, and rejects a name
 * already used there. It then opens the source report through a RepGenSession, registers the copy
 * with ReportScheduler to get its new id, and saves the report file and its parameter list under
 * that id. Every exit adds exactly one element built by buildErrorElement, and success carries
 * code "0".
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.repgen.RepGenFactoryManager;
import com.sydalia.fs.repgen.RepGenReport;
import com.sydalia.fs.repgen.RepGenSession;
import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.shared.ParameterList;
import com.sydalia.fs.shared.ReportLister;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.util.exception.PssInternalException;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.jdom.Element;

/**
 * On demand SetReportCopy request.
 * 
 */
public class SetReportCopyRequest extends AbstractRequester
{
     
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        // / Parse the request ////////////////////////
        String errorCode = "0";
        String id = request.getAttributeValue("id");
        String envId = request.getAttributeValue("env_id"); // - ID of the environment
        String apptierId = request.getAttributeValue("apptier"); // - ID of the app tier
        setContextId(apptierId, envId); // on demand
        // The target context starts as the source context set by setContextId; the items below may
        // redirect it, while loading later still reads from m_contextId.
        String newCtxId = m_contextId;

        String language = request.getAttributeValue("language");

        // params
        Element params = request.getChild("params");
        String reportId = params.getChild("report_id").getText();
        params.getChild("report_name").getText();

        // items
        Element items = request.getChild("items");
        String reportNewName = items.getChildText("report_new_name");
        String set = items.getChildText("set");
        String tech = items.getChildText("apptier");
        String appId = items.getChildText("apptier_id");

        if (appId != null)
        {
            // An apptier_id of "-88" sends the copy to the environment itself; any other value is
            // used directly as the target context, e.g. "12" gives target context "12".
            newCtxId = appId.equals("-88") ? envId : appId;
        }

        ForesightLogger.log(ForesightLogger.DEBUG, "2520018", "Creating a new report by coping report: " + reportId,
                new Object[]
                { reportId });

        // Tech "CA", in any case, is stored as "ALL" and overrides any apptier_id choice with the
        // environment id. This remap must come before the name check so the check looks in the
        // context and tech the copy will land in.
        if (tech.equalsIgnoreCase("CA"))
        {
            tech = "ALL";
            newCtxId = envId; //always set env id when setting into ALL tech type.
        }
        // / Create the response ////////////////////////
        // <response> attributes:
        // id - The ID of the corresponding request
        // \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

        Element response = new Element("response");
        response.setAttribute("id", id);

        ReportLister rl;
        try
        {
            rl = new ReportLister(language);

            // A duplicate name stops the copy before anything is created. Any exception from the
            // lister, including its construction, is answered with 28027 instead of propagating.
            boolean exists = rl.checkReportName(newCtxId, tech, reportNewName);
            if (exists)
            {
                ForesightLogger.log(ForesightLogger.SEVERE, "2520041", "The new report name is already exists.", null);
                errorCode = "28032"; 
                Element error = buildErrorElement(errorCode, null, null);
                response.addContent(error);
                return response;
            }
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520019", "Error while trying to create a new report.",
                    null);

            errorCode = "28027"; // error while trying to create the report.
            Element error = buildErrorElement(errorCode, null, null);
            response.addContent(error);
            return response;
        }

        ParameterList parList = null;
        try
        {
            // The parameters and the report file are loaded from the source context m_contextId,
            // not from the target.
            parList = ParameterList.getParameters(m_contextId, reportId, "", language);
            RepGenSession session = RepGenFactoryManager.getInstance().getFactory(reportId).openSession();
            RepGenReport report = session.openReport(ReportUtil.reportFileName(m_contextId, reportId));

            // This value is kept as the set id when no set is given or tech is ALL. Otherwise the
            // lookup below replaces it, and a failed lookup returns 28010 with set and tech echoed
            // as name/value pairs.
            String setId = "999";

            if ((set != null) && (!tech.equalsIgnoreCase("ALL")))
            {
                try
                {
                    setId = ReportLister.getCategoryId(set, tech);
                } catch (Exception e)
                {
                    ForesightLogger.log(e, ForesightLogger.SEVERE, "2520010",
                            "Error while trying to get set id for setFilter: " + set + " and techFilter: " + tech,
                            new Object[]
                            { set, tech });

                    errorCode = "28010";

                    String[] name =
                    { "set", "tech" };
                    String[] value =
                    { set, tech };
                    Element error = buildErrorElement(errorCode, name, value);
                    response.addContent(error);

                    return response;
                }
            }

            String oldName = report.getName();

            // The scheduler assigns the new report id, so this call has to run before the file
            // name can be built. The file is then saved under the target context and that id, and
            // the parameter list is saved under the same pair.
            int repId = ReportScheduler.getInstance().newReport(oldName, newCtxId, reportNewName, tech, setId, report.getReportType(), reportId);
            String rId = String.valueOf(repId);
            String fileName = ReportUtil.reportFileName(newCtxId, rId);
            report.saveAs(fileName);

            // A null or empty new name is written into the report_name parameter as a single
            // space; the parameter is updated only when the list has that item.
            if ((reportNewName == null) || (reportNewName.equals("")))
            {
                reportNewName = " ";
            }

            if (parList.getItem("report_name") != null)
            {
                parList.getItem("report_name").setValue(reportNewName);
            }

            parList.save(newCtxId, rId);
            
        } catch (ResourceNotFoundException exp)
        {
            errorCode = "28014"; // report file not found
            Element error = buildErrorElement(errorCode, null, null);
            response.addContent(error);
            return response;
        } catch (RepGenException exp)
        {
            errorCode = "28014"; // report file not found
            Element error = buildErrorElement(errorCode, null, null);
            response.addContent(error);
            return response;
        } catch (Exception exp)
        {
            // Any other failure after the name check, including one from newReport or saveAs, is
            // logged and answered with 28019; this method makes no attempt to roll back steps
            // already completed.
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520019", "Error while trying to create new report.", null);
            errorCode = "28019"; // error while trying to create the report.

            Element error = buildErrorElement(errorCode, null, null);
            response.addContent(error);

            return response;
        }

        // This line is reached only when every step succeeded, so the element carries the initial
        // code "0".
        response.addContent(buildErrorElement(errorCode, null, null));

        return response;

    }
}
