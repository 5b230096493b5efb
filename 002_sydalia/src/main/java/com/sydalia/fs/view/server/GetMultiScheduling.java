/*
 * Builds the scheduling XML response for several selected reports at once. getResponse collects
 * each param into a report list, then fetches each report's timing through ReportScheduler,
 * stopping at the first report whose repeat type or next execution differs from the first one's.
 * If all match, the last fetched report's repeat type picks the schedule element; otherwise a
 * daily schedule starting at 06:00 today is set on the last fetched report. Schedule elements come
 * from GetReportScheduleRequest, except the never element built here.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.shared.Report;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class GetMultiScheduling extends AbstractRequester {

	/**
	 * Rebuilt for every param, so translation uses the last report's language.
	 */
	protected  MultiLevelDictionary repDict = null;
	

    public Element getResponse(Element request, String userId) throws PssInternalException{

          	
        String envId = null;
        String ctxId= null;
        String reportId=null;	
        String language = "en";
        ArrayList<Object []> reportList = new ArrayList<Object []>(); 
        int reportCounter = 0;

        // The responsed ID token
        String id = request.getAttributeValue("id"); 

        // The param element
        Element params = request.getChild("params");

        // Each param child describes one selected report.
        List<Element> paramList = XmlUtility.getChildren(params, "param");

        Element response = new Element("response");
        response.setAttribute("id", id); 

        // After this loop, language holds the last report's value and getReportTiming uses it for
        // every report.
        for (Element paramElement : paramList)
        {
            envId = paramElement.getChild( "env_id" ).getText();
            ctxId = paramElement.getChild( "apptier" ).getText();
            reportId = paramElement.getChild( "report_id" ).getText();
            language = paramElement.getChild( "lang" ).getText();

            //Build the dictionary for translation.
            repDict = new MultiLevelDictionary();
            repDict.setDict( language, DictionaryManager.getTheDictionary() );

            // Creating an array containing all the selected reports

            reportList.add( reportCounter ++, new Object[] {envId, ctxId, reportId} );

            ForesightLogger.log(ForesightLogger.DEBUG,
                "2520001",
                "Getting report parameters for report id: " + reportId,
                new Object[] { reportId });

        }
		
        String errorCode = "0";
        //Get the report information from the Report Warehouse.
        Report report = null;
        // Stays 0 when no param is given: report then stays null and createOnceElement is called
        // with null.
        int type = 0;

        //If all reports selected
        int prevRepType = -1;
        Date prevNextExecution = null;
        Date nextExecution = null;
        // Also ends the loop below as soon as a mismatch is found, so later reports are not
        // fetched.
        boolean sameExecutionTime = true;




        // Loop through each selected report and check if they all same next execution time or not

        for(int i =0 ; i< reportList.size() && sameExecutionTime ; i++)
        {
            Object [] reportDetails = reportList.get(i);
        	
            // Index 2 is the report id and index 1 the context id, as stored in the loop above.
            reportId = reportDetails[2].toString();
            ctxId = reportDetails[1].toString();

            try {
                //Create the Report Object.
                report = ReportScheduler.getInstance().getReportTiming(reportId, ctxId, language);

                // Specify Date for the null execution date		

                if(report.getNext_execution() == null)
                {
                    // A null next execution is replaced by one fixed timestamp, so two reports
                    // without a next run compare equal.
                    nextExecution = new Timestamp(1968L);
                } 
                else
                {
                    nextExecution = report.getNext_execution(); 
                }


                // The first report sets the comparison values, so it always passes the check
                // below.
                if( prevNextExecution == null )
                {
                    prevNextExecution = nextExecution;

                    prevRepType = report.getSchedule().getRepeatType();

                }

                // Example: report A repeats daily with next run at 08:00 and report B repeats
                // daily at 09:00; the dates differ, sameExecutionTime becomes false and the loop
                // stops before a third report.
                if( ( prevRepType == report.getSchedule().getRepeatType()) &&
                        (prevNextExecution.equals(nextExecution)) )
                {
                    prevRepType = report.getSchedule().getRepeatType();

                    prevNextExecution = nextExecution;

                }else{

                    sameExecutionTime = false;

                }
                
            } catch(Exception exp)
            {
                // A failure on any report returns only error 28019, without a report_name element.
                ForesightLogger.log(exp,
                	ForesightLogger.SEVERE,
                	"2520007",
                	"Error while trying to get report schedule information for report: " + reportId,
                	new Object[] { reportId });

                errorCode = "28019";
                Element error = buildErrorElement(errorCode,null,null);
                response.addContent(error);
			 
                return response;
            }
			
        }

        // The name is always the generic all-reports text, with an English fallback when the
        // translation is empty.
        Element report_name = new Element("report_name");
        String translateText = repDict.getTranslatedStr("ALLReportSelected");
        if(translateText.equals("")){ // no translation available
            report_name.setText("All Reports Selected");
		 
        }
        else {
            report_name.setText(translateText);
        }

        response.addContent(report_name);
                        
        // report is the last one fetched; on a mismatch it is the first report that differed.
        if(sameExecutionTime && report != null)
        {
            type = report.getSchedule().getRepeatType();

        }
        else if(report != null)
        {
            // Schedules differ: fall back to a daily schedule starting at 06:00

            type = 2;

            // Calendar set to today's date at 06:00:00 local time.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 6);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND , 0);
            // The I3Time value is replaced at once by the calendar time on the next line.
            Timestamp defaultDate = new Timestamp(I3Time.getTime());
            defaultDate.setTime(cal.getTimeInMillis());

            // The start time is changed only on this Report object, which is what the day element
            // is built from.
            report.setRepeatStartTime(defaultDate);
        }

        // Types 0 to 4 and 7 each add one schedule element; any other type adds none.
        switch(type){
	
            case 0 :
                response.addContent(GetReportScheduleRequest.createOnceElement(report));
                break;
            case 1 :
                response.addContent(GetReportScheduleRequest.createHourElement(report));
                break;
            case 2 :
                response.addContent(GetReportScheduleRequest.createDayElement(report));
                break;
            case 3 :
                response.addContent(GetReportScheduleRequest.createWeekElement(report));
                break;
            case 4 :
                response.addContent(GetReportScheduleRequest.createMonthElement(report));
                break;
            case 7 :
                response.addContent(createNeverElement(report));
                break;
            default : break;}

        response.addContent(buildErrorElement(errorCode,null,null));
        return response;
    }


    /**
     * Builds an OR of (report id, context id) pairs and runs it, but no rows are read; the
     * result set and statement are closed and the connection freed before returning.
     */
    public void getReportTiming(ArrayList<Object []> reportList) throws Exception{


        // The connection is obtained before the try, so if this fails there is nothing to free.
        Connection con = PWUtil.getPWConnection();
        Statement stmt = null;
        ResultSet rs = null;
        try {

        //Get the schedule information from the Report Warehouse
        String reportString = null;

        for(Object [] reportDetails : reportList)
        {
            // The ids are concatenated into the query, so only numeric ids are accepted
            Long.parseLong(reportDetails[2].toString().trim());
            // The context id is concatenated into the query too, so it is checked the same way.
            Long.parseLong(reportDetails[1].toString().trim());

            if(reportString == null)
            { 
            	// Example: pairs (5, 2) and (9, 2) give "( FSRS_FSRP_ID = 5 AND FSRS_CTX_ID = 2)
            	// or ( FSRS_FSRP_ID = 9 AND FSRS_CTX_ID = 2)".
            	reportString = "( FSRS_FSRP_ID = " + reportDetails[2].toString() + " AND FSRS_CTX_ID = " + reportDetails[1].toString() + ")"  ;
            } else {
                reportString = reportString + " or ( FSRS_FSRP_ID = " + reportDetails[2].toString() + " AND FSRS_CTX_ID = " + reportDetails[1].toString() + ")"  ;
            }
            	
        }
        	
        String getReportScheduling = "select FSRS_NEXT_EXECUTION_TIME, FSRS_TIME_UNITS, FSRS_MONTHDAY, FSRS_WEEKDAY, FSRS_START_TIME from " +
            "PS_FSRS_REPORT_SCHEDULING WHERE " + reportString;

        stmt = con.createStatement();
        rs = stmt.executeQuery(getReportScheduling);

        while(rs.next()){
            
        }	
        } finally {
            // The nested finally frees the connection even when closing the result set or
            // statement throws.
            try {
                if (rs != null) { rs.close(); }
                if (stmt != null) { stmt.close(); }
            } finally {
                PWUtil.freePWConnection(con);
            }
        }
		
    }

    /**
     * Returns an empty never element; rep is not read.
     */
    public static Element createNeverElement(Report rep)
    {

        //Create the Never element.
        Element neverChild = new Element("never");
        return neverChild;
    }


    /**
     * Viewing monitor data is enough to run this request.
     */
    @Override
    protected Permission getPermission() {

        return UserPermissionsManager.MONITOR_VIEW;

    }

}
