/*
 * Handles an on-demand request that changes or cancels the run schedule of a stored report, and
 * answers with a JDOM response element. getResponse sets the context and checks the user's
 * permission by apptier or by environment. Unless the repeat type is "never", it parses the start
 * date, splits it into calendar fields, and passes them with a per-type code to the report's
 * schedule before ReportScheduler.updateReportTiming stores it. Each failure returns early with
 * one error element, and success adds code "0". The static main runs a similar date split on a
 * fixed timestamp and prints the fields.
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

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import org.jdom.Element;

/**
 * On demand SetReportSchedule request.
 * 
 */
public class SetReportScheduleRequest extends AbstractRequester
{
      
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        
        
        String id = request.getAttributeValue("id");
        String envId = request.getAttributeValue("env_id");
        String apptierId = request.getAttributeValue("apptier");
        setContextId(apptierId, envId); // on demand -- sets m_contextId
       
        Element params = request.getChild("params");

        
        String reportId = params.getChild("report_id").getText();
        String language = params.getChild("lang").getText();
        // Log the operation
        ForesightLogger.log(ForesightLogger.DEBUG, "2520024",
                "Changing schedule information for report: " + reportId,
                new Object[]
                { reportId });
        
        String errorCode = "0";
        
         // /Create the response ////////////////////////
         // <response> attributes:
         // id - The ID of the corresponding request
        // / \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
         
        Element response = new Element("response");
        response.setAttribute("id", id);
        
        // Permission check
        try
        {
            // Permission is checked before any schedule field is read, so a refused user gets
            // 28059 even when those fields are malformed; isApptierMode decides which of the two
            // checks runs.
            if (isApptierMode())
            {
                hasPermissionByApptier(userId, apptierId, getPermission());
            } else
            {
                hasPermissionByEnvironment(userId, envId, getPermission());
            }
        } catch (PssInternalException exp)
        {
            ForesightLogger.log(exp, ForesightLogger.CONFIG,
                    "2520048",
                    "User does not have permission to perform this operation.");

            errorCode= "28059";  // no permission
            Element error = buildErrorElement(errorCode, null, null);
            response.addContent(error);

            return response;
        }
        
        
        // the schedule parameters
        String repeatType = params.getChild("repeat_type").getText();
        String start_date = params.getChild("start_date").getText();

        Timestamp ts = null;
        Calendar c = null;

        // For "never" no date is parsed, c stays null, and every field built below stays an empty
        // string.
        if (!repeatType.equals("never"))
        {
            try
            {
                // parse the date
                long startLong = PsDateFormat.parseGMT(start_date).getTime() + I3Time.getOffsetMilliseconds();

                // The start date is read as GMT and shifted by I3Time.getOffsetMilliseconds before
                // the calendar reads its fields. For example, with a +2 h offset and a GMT default
                // zone, 09:00 becomes hour "11".
                ts = new Timestamp(startLong);

                c = Calendar.getInstance();

                c.setTime(ts);
            } catch (ParseException exp)
            {
                ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520025", "Error while trying to parse date: " + start_date, new Object[] {start_date} );

                errorCode = "28015";
                Element error = buildErrorElement(errorCode, null, null);
                response.addContent(error);

                return response;
            } catch (Exception exp)
            {
                ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520026", "Error while trying to change report scheduling for report id: " + reportId, new Object[] {reportId} );

                errorCode = "28009";
                Element error = buildErrorElement(errorCode, null, null);
                response.addContent(error);

                return response;
            }
        }

        try
        {
            ReportLister rl = new ReportLister(language);
            // The report is looked up by its file name in the request's context. Its schedule is
            // changed in place on that object before the object is handed to the scheduler.
            Report rep = rl.getReport(ReportUtil.reportFileName(m_contextId, reportId));

            int y = 0;
            String year = "";
            String month = "";
            String day = "";
            String hour = "";
            String minutes = "";
            String seconds = "";
            String endYear = "";

            // The fields are unpadded strings, and the end is fixed at 30 years after the start
            // year. For example, a start of 2004-06-01 09:04:05 gives month "6", day "1", minutes
            // "4", seconds "5" and endYear "2034".
            if ((c != null) && (!repeatType.equals("never")))
            {
                y = c.get(Calendar.YEAR);
                year = String.valueOf(y);
                month = String.valueOf(c.get(Calendar.MONTH) + 1); // jan = 0
                day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
                hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
                minutes = String.valueOf(c.get(Calendar.MINUTE));
                seconds = String.valueOf(c.get(Calendar.SECOND));
                endYear = String.valueOf(y + 30);
            }

            // once
            if (repeatType.equals("once"))
            {
                // Each repeat type passes its own leading code (once 0, hourly 1, daily 2, weekly
                // 3, monthly 4, never 7). Each of the first five also passes a trailing 0L. The
                // repeating types also pass an end date built from endYear with the start's month
                // and day.
                rep.getSchedule().setSchedule(0, year, month, day, hour, minutes, seconds, 0L);
            } // hourly
            else
                if (repeatType.equals("hourly"))
                {
                    // Hourly takes its minute from params/minutes instead of the parsed start
                    // minute, and passes no hour.
                    String minute = params.getChild("minutes").getText();

                    rep.getSchedule().setSchedule(1, year, month, day, endYear, month, day, minute, seconds, 0L);
                } // daily
                else
                    if (repeatType.equals("daily"))
                    {
                        rep.getSchedule().setSchedule(2, year, month, day, endYear, month, day, hour, minutes, seconds, "0", 0L);
                    } // weekly
                    else
                        if (repeatType.equals("weekly"))
                        {
                            // A non-numeric weekday throws NumberFormatException, which is caught
                            // below as 28009. Parsing and reformatting also drops leading zeros,
                            // so "03" is passed as "3".
                            int weekday = Integer.parseInt(params.getChild("weekday").getText());

                            rep.getSchedule().setSchedule(3, year, month, day, endYear, month, day, hour, minutes, seconds, String.valueOf(weekday), 0L);
                        } // monthly
                        else
                            if (repeatType.equals("monthly"))
                            {
                                // Monthday is passed exactly as given, without the integer parse
                                // that weekday goes through.
                                String monthday = params.getChild("monthday").getText();

                                rep.getSchedule().setSchedule(4, year, month, day, endYear, month, day, hour, minutes, seconds, monthday, 0L);
                            } // never (cancel)
                            else
                                if (repeatType.equals("never"))
                                {
                                    rep.getSchedule().setSchedule(7);
                                }

            // This call runs for every repeat type. A value matching none of the branches leaves
            // the schedule untouched, yet updateReportTiming is still called.
            ReportScheduler.getInstance().updateReportTiming(rep, m_contextId);
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520026", "Error while trying to change report scheduling for report id: " + reportId, new Object[] {reportId} );

            errorCode = "28009";
            Element error = buildErrorElement(errorCode, null, null);
            response.addContent(error);

            return response;
        }

        // This line is reached only on success, so the code is still "0".
        response.addContent(buildErrorElement(errorCode, null, null));

        return response;

    }

    /**
     * Parses a fixed timestamp with PsDateFormat.parse, not parseGMT, and shifts it by the default
     * zone's raw offset plus its DST savings whatever the date. It then prints the timestamp and
     * the resulting calendar fields.
     */
    public static void main(String[] args)
    {
        String start_date = "2004-06-01 09:14:00.0";

        Timestamp ts = null;
        Calendar c = null;

        try
        {
            // parse the date
            ts = PsDateFormat.parse(start_date);

            TimeZone tz = TimeZone.getDefault();
            int offset = tz.getRawOffset();
            int saving = tz.getDSTSavings();

            // With a 1 h raw offset and 1 h DST savings, this moves the instant two hours later,
            // so a value shown as 09:14 prints as 11:14.
            ts.setTime(ts.getTime() + offset + saving);

            c = Calendar.getInstance();

            c.setTime(ts);

            System.out.println("ts: " + ts);
        } catch (ParseException exp)
        {
        }

        // A parse failure is swallowed and leaves c null, so nothing is printed at all.
        if (c != null)
        {
            int y = c.get(Calendar.YEAR);
            String year = String.valueOf(y);
            String month = String.valueOf(c.get(Calendar.MONTH) + 1); // jan = 0
            String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
            String minutes = String.valueOf(c.get(Calendar.MINUTE));
            String seconds = String.valueOf(c.get(Calendar.SECOND));
            String endYear = String.valueOf(y + 30);

            System.out.println("year: " + year);
            System.out.println("month: " + month);
            System.out.println("day: " + day);
            System.out.println("hour: " + hour);
            System.out.println("minutes: " + minutes);
            System.out.println("seconds: " + seconds);
            System.out.println("endYear: " + endYear);
        }
    }
}
