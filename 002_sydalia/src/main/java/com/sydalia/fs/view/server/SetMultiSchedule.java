/*
 * Puts one schedule on several reports in a single request. A first pass over the params entries
 * checks access to each context and records the env, context and report of each; the repeat type
 * and start date are then read once from the params element itself. A second pass, per report,
 * turns the start date into calendar fields, maps the repeat type to a numeric schedule kind on
 * the report's schedule, and hands the report to the ReportScheduler singleton. The first failure
 * returns a single error element, so reports earlier in the list keep their new timing.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.shared.Report;
import com.sydalia.fs.shared.ReportLister;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jdom.Element;

public class SetMultiSchedule extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        // One {envId, ctxId, reportId} array per entry; reportCounter tracks its size, so the
        // indexed add appends.
        ArrayList<Object[]> reportList = new ArrayList<Object[]>();
        int reportCounter = 0;

        String envId = null;
        String ctxId = null;
        String reportId = null;
        String language = "en";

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

            // lang is overwritten by each entry, so the last entry's language is used to load
            // every report.
            language = paramElement.getChild("lang").getText();

            reportList.add(reportCounter++, new Object[]
            { envId, ctxId, reportId });
            ForesightLogger.log(ForesightLogger.DEBUG, "2520024",
                    "Changing schedule information for report: " + reportId,
                    new Object[]
                    { reportId });
        }

        String errorCode = "0";

        // the schedule parameters
        String repeatType = params.getChild("repeat_type").getText();
        String start_date = params.getChild("start_date").getText();

        // ts and c live outside the loop; since repeatType never changes, c is either recomputed
        // from the same date on every pass or stays null throughout.
        Timestamp ts = null;
        Calendar c = null;

        for (int i = 0; i < reportCounter; i++)
        {
            try
            {
                Object[] reportDetails = reportList.get(i);

                reportId = reportDetails[2].toString();
                ctxId = reportDetails[1].toString();

                // Skipped for never, which cancels and needs no date; otherwise the start date is
                // parsed as GMT and shifted by the millisecond offset I3Time returns, and a parse
                // failure becomes code 28015.
                if (!repeatType.equals("never"))
                {
                    // parse the date
                    long startLong = PsDateFormat.parseGMT(start_date).getTime() + I3Time.getOffsetMilliseconds();
                    ts = new Timestamp(startLong);

                    // Calendar.getInstance uses the JVM default time zone, so the fields read
                    // below are in that zone.
                    c = Calendar.getInstance();
                    c.setTime(ts);
                }
            } catch (ParseException exp)
            {
                ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520025",
                        "Error while trying to parse date: " + start_date,
                        new Object[]
                        { start_date });

                errorCode = "28015";
                Element error = buildErrorElement(errorCode, null, null);
                response.addContent(error);

                return response;
            } catch (Exception exp)
            {
                // Any other failure in this block returns 28009, the same code used when applying
                // the schedule fails.
                ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520026",
                        "Error while trying to change report scheduling for report id: " + reportId,
                        new Object[]
                        { reportId });

                errorCode = "28009";
                Element error = buildErrorElement(errorCode, null, null);
                response.addContent(error);

                return response;
            }

            try
            {
                ReportLister rl = new ReportLister(language);
                Report rep = rl.getReport(ReportUtil.reportFileName(ctxId, reportId));

                int y = 0;
                String year = "";
                String month = "";
                String day = "";
                String hour = "";
                String minutes = "";
                String seconds = "";
                String endYear = "";

                // With repeat type never all date strings stay empty, and the cancel call below
                // takes none of them.
                if ((c != null) && (!repeatType.equals("never")))
                {
                    y = c.get(Calendar.YEAR);
                    year = String.valueOf(y);
                    month = String.valueOf(c.get(Calendar.MONTH) + 1); // jan = 0
                    day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
                    hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
                    minutes = String.valueOf(c.get(Calendar.MINUTE));
                    seconds = String.valueOf(c.get(Calendar.SECOND));
                    // A repeating schedule ends 30 years after its start, on the same month and
                    // day: a start year y gives an end year of y + 30.
                    endYear = String.valueOf(y + 30);
                }

                // once
                if (repeatType.equals("once"))
                {
                    // Kinds passed to setSchedule are 0 once, 1 hourly, 2 daily, 3 weekly, 4
                    // monthly and 7 never; the trailing 0L is the same for kinds 0 to 4.
                    rep.getSchedule().setSchedule(0, year, month, day, hour, minutes, seconds, 0L);
                } // hourly
                else
                    if (repeatType.equals("hourly"))
                    {
                        // Hourly takes its minute from the request's minutes element instead of
                        // the start date, but keeps the start date's seconds.
                        String minute = params.getChild("minutes").getText();

                        rep.getSchedule().setSchedule(1, year, month, day, endYear, month, day, minute, seconds, 0L);
                    } // daily
                    else
                        if (repeatType.equals("daily"))
                        {
                            // Daily passes the string "0" where weekly and monthly pass their
                            // weekday or monthday.
                            rep.getSchedule().setSchedule(2, year, month, day, endYear, month, day, hour, minutes, seconds, "0",
                                    0L);
                        } // weekly
                        else
                            if (repeatType.equals("weekly"))
                            {
                                // Parsing to int and back requires a numeric weekday and
                                // normalises it, so "03" is stored as "3"; a non-numeric value
                                // throws and is reported as 28009.
                                int weekday = Integer.parseInt(params.getChild("weekday").getText());

                                rep.getSchedule().setSchedule(3, year, month, day, endYear, month, day, hour, minutes, seconds,
                                        String.valueOf(weekday), 0L);
                            } // monthly
                            else
                                if (repeatType.equals("monthly"))
                                {
                                    // monthday is passed on as text without any check.
                                    String monthday = params.getChild("monthday").getText();

                                    rep.getSchedule().setSchedule(4, year, month, day, endYear, month, day, hour, minutes, seconds,
                                            monthday, 0L);
                                } // never (cancel)
                                else
                                    if (repeatType.equals("never"))
                                    {
                                        rep.getSchedule().setSchedule(7);
                                    }

                // Called after every branch, including a repeat type that matched none and left
                // the loaded schedule unchanged.
                ReportScheduler.getInstance().updateReportTiming(rep, ctxId);
            } catch (Exception exp)
            {

                ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520026",
                        "Error while trying to change report scheduling for report id: " + reportId,
                        new Object[]
                        { reportId });

                // The first failing report ends the request; earlier reports have already been
                // rescheduled.
                errorCode = "28009";
                Element error = buildErrorElement(errorCode, null, null);
                response.addContent(error);

                return response;
            }
        }

        // Reached only when all reports succeeded, so the code is always 0.
        response.addContent(buildErrorElement(errorCode, null, null));

        return response;
    }
}
