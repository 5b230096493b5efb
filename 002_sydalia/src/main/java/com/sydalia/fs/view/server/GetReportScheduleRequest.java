/*
 * Returns the schedule of one report so the client can edit it and send it back through
 * SetSchedule. The request first sets its context from the apptier and env_id attributes and
 * checks the permission against one of them. It then asks ReportScheduler for the report's timing
 * and writes the translated report name. Next comes one schedule element, chosen by repeat type
 * and built by the static create methods. These all start from createElement, which writes the
 * start date in GMT, and addChild adds the minute, week day or month day when the type has one.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.shared.Report;
import com.sydalia.fs.shared.Schedule;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;

import org.jdom.Element;

/**
 * On demand GetSchedule request: the name and the schedule of a report, in the form that
 * SetSchedule takes it back: an element named after the repeat type (once, hourly, daily, weekly,
 * monthly, never) with the start date in GMT and the minute, week day or month day of the run.
 */
public class GetReportScheduleRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        String id = request.getAttributeValue("id");
        String envId = request.getAttributeValue("env_id");
        String apptierId = request.getAttributeValue("apptier");
        // The context is set before the lookups because getReportTiming below is passed
        // m_contextId.
        setContextId(apptierId, envId);

        Element params = request.getChild("params");
        // params must contain both report_id and lang, because getChild returns null for a missing
        // child.
        String reportId = params.getChild("report_id").getText();
        String language = params.getChild("lang").getText();

        Element response = new Element("response");
        response.setAttribute("id", id);
        try
        {
            // Only a thrown PssInternalException counts as a refusal here; the return values of
            // the two checks are not read.
            if (isApptierMode())
                hasPermissionByApptier(userId, apptierId, getPermission());
            else
                hasPermissionByEnvironment(userId, envId, getPermission());
        } catch (PssInternalException exp)
        {
            ForesightLogger.log(exp, ForesightLogger.CONFIG, "2520048",
                    "User does not have permission to perform this operation.");
            response.addContent(buildErrorElement("28059", null, null));
            return response;
        }

        Report rep = null;
        try
        {
            rep = ReportScheduler.getInstance().getReportTiming(reportId, m_contextId, language);
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520007",
                    "Error while trying to get report schedule information for report: " + reportId,
                    new Object[] { reportId });
        }
        // rep is still null both when getReportTiming throws and when it finds nothing; either way
        // error 28019 goes back without a report name.
        if (rep == null)
        {
            response.addContent(buildErrorElement("28019", null, null));
            return response;
        }

        Element reportName = new Element("report_name");
        reportName.setText(rep.getTranName());
        response.addContent(reportName);
        // Repeat types 5 and 6, or any other value not listed, add no schedule element, but the
        // response still ends with error code "0".
        switch (rep.getSchedule().getRepeatType())
        {
            case 0 : response.addContent(createOnceElement(rep)); break;
            case 1 : response.addContent(createHourElement(rep)); break;
            case 2 : response.addContent(createDayElement(rep)); break;
            case 3 : response.addContent(createWeekElement(rep)); break;
            case 4 : response.addContent(createMonthElement(rep)); break;
            case 7 : response.addContent(GetMultiScheduling.createNeverElement(rep)); break;
            default : break;
        }
        response.addContent(buildErrorElement("0", null, null));
        return response;
    }

    /** A schedule element with the report's start date, in GMT as SetSchedule reads it. */
    private static Element createElement(String name, Report rep)
    {
        Element element = new Element(name);
        Element startDate = new Element("start_date");
        // The offset is subtracted before formatting; for example, with an offset of 3,600,000 ms
        // a start of 10:00 is written as 09:00 GMT.
        long start = rep.getSchedule().getRepeatStartTime().getTime() - I3Time.getOffsetMilliseconds();
        startDate.setText(PsDateFormat.formatGMT(start));
        element.addContent(startDate);
        return element;
    }

    /**
     * Returns the parent rather than the child, so the create methods can wrap createElement in a
     * single expression.
     */
    private static Element addChild(Element element, String name, String text)
    {
        Element child = new Element(name);
        child.setText(text);
        element.addContent(child);
        return element;
    }

    /**
     * Public and static, so elements of the same form can be built without a request instance;
     * type 7 uses GetMultiScheduling.createNeverElement instead.
     */
    public static Element createOnceElement(Report rep)
    {
        return createElement("once", rep);
    }

    public static Element createHourElement(Report rep)
    {
        Schedule sch = rep.getSchedule();
        return addChild(createElement("hourly", rep), "minutes", sch.getMinutes());
    }

    public static Element createDayElement(Report rep)
    {
        return createElement("daily", rep);
    }

    public static Element createWeekElement(Report rep)
    {
        return addChild(createElement("weekly", rep), "weekday", rep.getSchedule().getWeekday());
    }

    public static Element createMonthElement(Report rep)
    {
        return addChild(createElement("monthly", rep), "monthday", rep.getSchedule().getMonthday());
    }
}
