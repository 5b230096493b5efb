/*
 * Builds the XML response that lists the parameters shared by every report in a multi-report
 * selection. getResponse reads each param element into a report list and accumulates the id list
 * and three OR clauses in fields. getParametersQuery splices those fields into SQL, so it can only
 * run after that loop. Rows whose count equals the number of requested reports become
 * joinedParameters, which ParameterList resolves into items that are sorted into general, time and
 * filter tabs. The response also gets a translated report name, distribution settings from the
 * last report and a trailing error element, and any failure returns only an error element.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.shared.HourGroups;
import com.sydalia.fs.shared.Parameter;
import com.sydalia.fs.shared.ParameterList;
import com.sydalia.fs.shared.Report;
import com.sydalia.fs.shared.ReportLister;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class GetMultiProperties extends AbstractRequester {

	

    /**
     * Parameters resolved from joinedParameters for all selected reports; its items and map feed
     * every buildTabElement call.
     */
    protected ParameterList allParList =null;
    protected ArrayList<?> allFilterArray = new ArrayList<Object>();
    protected ArrayList<?> allTimeArray = new ArrayList<Object>();
    /**
     * Each entry is {Integer parameter id, prompt text}, one for each parameter present in all
     * selected reports, kept in the query's tab id and index order.
     */
    protected ArrayList<Object []> joinedParameters = new ArrayList<Object []>();
    protected ArrayList<?> reportInfromation  = new ArrayList<Object>();
    protected Map<String, Object> paramMap = null;
    protected Report rep  = null;
    protected MultiLevelDictionary repDict = null;
    /**
     * Comma-separated ids placed inside the SQL IN list, for example "5 , 9".
     */
    private String reportIdList = null;
    /**
     * OR chain over pv.FSPV_FSRP_ID, used by the report-level prompt branch of getParametersQuery.
     */
    private String pvReportClause = null;
    /**
     * OR chain over rg.FSRG_FSRP_ID, used by the group-level prompt branch.
     */
    private String rgReportClause = null;
    /**
     * Same OR chain as rgReportClause, used by the branch that falls back to the parameter's own
     * prompt text.
     */
    private String rgDisplayClause = null;

    /**
     * Columns are read by position below: 1 is the parameter id, 2 the prompt text, 3 the row
     * count per group.
     */
    private String selectJoinedParameters = "select parameter.FSRA_ID, prompt.FSPV_PROMPT_TEXT, count(*)";
    /**
     * Grouping by tab, index, id and prompt turns count(*) into the number of joined rows for one
     * parameter and prompt pair; ordering by tab and index fixes the order of joinedParameters.
     */
    private String groupingJoinedParamters = " WHERE parameter.FSRA_ID=fsra.FSRA_ID group by fsra.FSRA_TAB_ID,fsra.FSRA_INDEX, parameter.FSRA_ID, prompt.FSPV_PROMPT_TEXT  order by fsra.FSRA_TAB_ID,fsra.FSRA_INDEX";



	@SuppressWarnings("unchecked")
    public Element getResponse(Element request, String userId) throws PssInternalException{
    	
        // Declaring the variables

        int reportCount = 0;
        String envId = null;
        String ctxId= null;
        String reportId=null;
        String language = "en";

        ArrayList<Object []> reportList = new ArrayList<Object []>(); 
        int reportCounter = 0;
        ResultSet rs = null;
        Connection con = null;
        Statement stmt = null;

        // The responsed ID token
           String id = request.getAttributeValue("id"); 

        // The param element
        Element params = request.getChild("params");

        // Each param child describes one selected report.
        List<?> paramList = params.getChildren("param");

        Element response = new Element("response");
        response.setAttribute("id", id); 

        // env, context, report id and language are overwritten on each pass, so after the loop
        // they hold the last report's values, which getReport and the log messages use.
        for (int counter = 0 ; counter < paramList.size(); counter ++)
        {
            Element paramElement = (Element) paramList.get(counter);
            envId = paramElement.getChild("env_id").getText();
            ctxId = paramElement.getChild("apptier").getText();
            reportId = paramElement.getChild("report_id").getText();
            language = paramElement.getChild("lang").getText();

            // Creating an array containing all the selected reports

            reportList.add( reportCounter ++, new Object[] {envId, ctxId, reportId} );

            ForesightLogger.log(ForesightLogger.DEBUG,
                "2520001",
                "Getting report parameters for report id: " + reportId,
                new Object[] { reportId });

            //Build the dictionary for translation.
            repDict = new MultiLevelDictionary();
            // The dictionary is rebuilt on each pass, so only the last report's language is used
            // for translation.
            repDict.setDict( language, DictionaryManager.getTheDictionary() );

            // Compared later with count(*) to decide whether a parameter is shared by all reports.
            reportCount++;

            // Creating a String containing all the reportIds
            if(reportIdList == null) {
                // First report starts each clause without a leading "or".
                reportIdList = reportId;
            	pvReportClause = " pv.FSPV_FSRP_ID = " + reportId;
            	rgReportClause = " rg.FSRG_FSRP_ID = " + reportId;
            	rgDisplayClause = " rg.FSRG_FSRP_ID = " + reportId;
            } else {
            	// Example: ids 5 then 9 give reportIdList "5 , 9" and pvReportClause "
            	// pv.FSPV_FSRP_ID = 5 or  pv.FSPV_FSRP_ID = 9".
            	reportIdList = reportIdList + " , " + reportId;
            	pvReportClause = pvReportClause + " or  pv.FSPV_FSRP_ID = " + reportId;
            	rgReportClause = rgReportClause + " or rg.FSRG_FSRP_ID = " + reportId;
            	rgDisplayClause = rgDisplayClause + " or  rg.FSRG_FSRP_ID = " + reportId;
            }
        }

        // "0" marks success; each error path replaces it before returning.
        String errorCode = "0";	


        //Declare the variables that will be used.

        ArrayList<Parameter> filterArray = new ArrayList<Parameter>();
        ArrayList<Parameter> timeArray = new ArrayList<Parameter>();
        ArrayList<Parameter> generalArray = new ArrayList<Parameter>();
        String reportParameters = null;

        //Get the information about this report from the Report Warehouse.

        // Selecting joined parameters for all selected reports or one report

        reportParameters = selectJoinedParameters + getParametersQuery() + groupingJoinedParamters;
		
        // A non-numeric id makes Long.parseLong throw before any connection is opened, and the
        // catch below turns that into error 28019.
        try{

            // The report ids are concatenated into the query, so only numeric ids are accepted
            for (Object[] reportDetails : reportList) {
                Long.parseLong(reportDetails[2].toString().trim());
            }

            con = PWUtil.getPWConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(reportParameters);

            // Example: with three reports selected, a row counted 3 is kept and a row counted 2 is
            // dropped.
            while(rs.next())
            {
                if (rs.getInt(3) == reportCount) // to check if parameter is global(it appeared for all reports)
                {
                    // A null prompt is stored as an empty string so later code always gets a
                    // String.
                    String promptText = "";
                    if (rs.getString(2) != null)
                    	promptText = rs.getString(2);
                    joinedParameters.add(new Object[] { new Integer(rs.getInt(1)), promptText });
                }
            }
 
        }
        catch(Exception exp){
                  	
            ForesightLogger.log(exp, 
    		ForesightLogger.SEVERE, 
    		"2520002", 
    		"Error while trying to get information for report id: " + reportId, 
    		new Object[] { reportId });
   
            errorCode = "28019";
            Element error = buildErrorElement(errorCode,null,null);
            response.addContent(error);
            return response;
        
        }
        finally{
            // Resources are closed in the order result set, statement, connection, and the
            // connection is handed back through PWUtil.freePWConnection; exceptions from this
            // cleanup are ignored.
            try{
                if (rs != null) {
                    rs.close();
                    rs = null;
                }

                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }

                if (con != null) {
                    PWUtil.freePWConnection(con);
                    con = null;
                }
            }
            catch(Exception sqle){}
        }

        
        ReportLister rl = null;
        try{
            // rl is kept outside the try because the distribution step reuses it.
            rl = new ReportLister(language);
            //Create the Report Object.
            rep = rl.getReport(ReportUtil.reportFileName(ctxId,reportId));

            //Create a vector containing all the parameters. 
            allParList = ParameterList.getSpecificParameters(reportList, joinedParameters);

            // Shared map passed to each tab builder together with allParList.
            paramMap = allParList.getParameterMap();

            //Get the number of parameters.
            int paramCount = allParList.getCount();

            //Add the parameters the array that is related to them.
            for(int i=0; i<paramCount; i++){
                //Get the Parameter.
                Parameter item = allParList.getItem(i);
                // Only displayable items with tab id F, T or G are placed; any other tab id is
                // left out of the response.
                if(item.getIsDisplayable()){
                    if(item.getTabID().equals("F")){
                        filterArray.add(item);
                    }
                    else if(item.getTabID().equals("T")){
                        timeArray.add(item);
                    }
                    else if(item.getTabID().equals("G")){
                        generalArray.add(item);
                    }
                }
            }

        }
        catch(Exception exp){

            ForesightLogger.log(exp, 
    		ForesightLogger.SEVERE, 
    		"2520002", 
    		"Error while trying to get information for report id: " + reportId, 
    		new Object[] { reportId });
  
            errorCode = "28019";
            Element error = buildErrorElement(errorCode,null,null);
            response.addContent(error);

            return response;
        }
		
        // The name is always the generic all-reports text rather than any single report's name.
        Element report_name = new Element("report_name");
        String translateText = repDict.getTranslatedStr("ALLReportSelected");
        // An empty translation falls back to the English text.
        if(translateText.equals("")){ // no translation available
            report_name.setText("All Reports Selected");
 
        }
        else {
            report_name.setText(translateText);
        }

        response.addContent(report_name);


        // Create the tab elements.

        try{
            // Tabs are added in the order general, time, filter, and a tab with no items is
            // omitted.
            if(!generalArray.isEmpty()){
                Element generalChild = buildTabElement("general", generalArray, allParList, paramMap, rep, repDict);
                response.addContent(generalChild);
            }

            if(!timeArray.isEmpty()){
                Element timeChild = buildTabElement("time", timeArray, allParList, paramMap, rep, repDict);
                response.addContent(timeChild);
            }

            if(!filterArray.isEmpty()){
                Element filterChild = buildTabElement("filter", filterArray, allParList, paramMap, rep, repDict);
                response.addContent(filterChild);
            }
        }
        catch(ParseException e){
            // A ParseException from building a tab maps to error 28015 instead of 28019.
            ForesightLogger.log(e, 
    		ForesightLogger.SEVERE, 
    		"2520003", 
    		"Error while trying to parse the time parameters.", null);
           
            errorCode = "28015";
            Element error = buildErrorElement(errorCode,null,null);
            response.addContent(error);

            return response;
        }

        //Create the distribution element.
        Element distChild = new Element("distribution");

        try{

            // Send flag and addresses come from rep, the report of the last param.
            String sendMail = rl.getReportSendMail(rep);
            distChild.setAttribute("send", sendMail);

            ArrayList<?> addressList = rl.getReportMailAddresses(rep);
            for(int i=0; i<addressList.size(); i++){
                // Each list entry is cast to String and becomes an address element with a name
                // attribute.
                String data = (String)addressList.get(i);

                Element address = new Element("address"); 
                address.setAttribute("name", data);

                distChild.addContent(address);
            }
        }
        catch(Exception e){
        
            ForesightLogger.log(e, 
    		ForesightLogger.SEVERE, 
    		"2520002", 
    		"Error while trying to get information for report id: " + reportId, 
    		new Object[] { reportId });
   
            errorCode = "28019";
            Element error = buildErrorElement(errorCode,null,null);
            response.addContent(error);

            return response;
        }

        response.addContent(distChild);

        // The final error element carries "0" when every step succeeded.
        response.addContent(buildErrorElement(errorCode,null,null)); 
        return response;

    }



  

    /**
     * Maps each parameter name to its string value. Names starting with hour_group map the hour
     * group id to its name through HourGroups, with id "0" giving "All"; other values use
     * getRealValue, and when isConvert is true every '%' becomes '*', so "ab%" becomes "ab*". A
     * later duplicate name overwrites an earlier one.
     */
    public Map<String, String> getParameterMap(ArrayList<?> parameterList)
    {
        // Get the prepared data in HashMap
        Map<String, String> reportParameters = new HashMap<String, String>();
		
        //Get all the parameters needed
        for(int i =0; i < parameterList.size(); i++)
        {
            Parameter param = (Parameter) parameterList.get(i);

            String name = param.getName();
            String value = null;

            ForesightLogger.log(ForesightLogger.DEBUG,
                    "2520226",
                    "Setting the value of the report parameter " + name + " to " + param,
                    new Object[] { name, param });

            if (name.startsWith("hour_group"))
            {
            //Hour Group.
                String hour_id  = param.getRealValue();
                String hour_name = null;
				
                // A non-numeric hour group id other than "0" makes Integer.parseInt throw
                // NumberFormatException out of this method.
                if (hour_id.equals("0"))
                    hour_name = "All";
                else
                    hour_name = HourGroups.getInstance().getNameById(Integer.parseInt(hour_id));

                reportParameters.put(name, hour_name);
            }
            else
            {
			
                value = param.isConvert() ? param.getRealValue().replace('%', '*') : param.getRealValue();
                reportParameters.put(name, value);   
					
            }
        }
        return reportParameters;
    }

	 /**
	  * Returns the FROM and WHERE body for the joined-parameter query, built from reportIdList,
	  * pvReportClause, rgReportClause and rgDisplayClause. The parameter subquery lists each
	  * parameter id reachable through a selected report's parameter groups. The prompt subquery
	  * unions three sources: prompts set on the report, prompts set on its groups when the report
	  * has none for that parameter, and the parameter's own prompt for displayable parameters with
	  * no prompt at either level.
	  */
	 private String getParametersQuery(){
         return  " from " +
            "PS_FSRA_REPORT_PARAMETERS fsra, " +
            "{pss outer( " +
            "(" +
            "SELECT  distinct FSPG_FSRA_ID as FSRA_ID, FSRG_FSRP_ID  " +
            "FROM PS_FSRG_REPORT_PARAM_GROUPS, PS_FSPG_PARAMETER_GROUPS " +
            " where FSRG_FSRP_ID in ( " + reportIdList + ") " +
            " and FSPG_ID = FSRG_FSPG_ID ) parameter," +             
            "(" +
            "SELECT DISTINCT  pv.FSPV_FSRP_ID as FSRP_ID,  FSPV_FSRA_ID, FSPV_PROMPT_TEXT FROM PS_FSPV_PARAMETER_VALUES pv  " +
            "WHERE (" + pvReportClause + ") and pv.FSPV_PROMPT_TEXT is not null " +
            "UNION ALL " + 
            "SELECT distinct  rg.FSRG_FSRP_ID as FSRP_ID,FSPV_FSRA_ID, FSPV_PROMPT_TEXT FROM PS_FSPV_PARAMETER_VALUES pv, PS_FSRG_REPORT_PARAM_GROUPS rg  " +
            " WHERE( " + rgReportClause + ") and pv.FSPV_FSPG_ID = rg.FSRG_FSPG_ID and pv.FSPV_PROMPT_TEXT is not null and NOT EXISTS  " + 
            "(SELECT 1 FROM PS_FSPV_PARAMETER_VALUES pv1 " +
            " WHERE ( pv1.FSPV_FSRP_ID = rg.FSRG_FSRP_ID " +
            ") and pv1.FSPV_FSRA_ID = pv.FSPV_FSRA_ID and pv1.FSPV_PROMPT_TEXT is not NULL) " +
            "UNION ALL " + 
            "SELECT distinct rg.FSRG_FSRP_ID as FSRP_ID,  FSRA_ID, FSRA_PROMPT_TEXT from PS_FSRA_REPORT_PARAMETERS ra, PS_FSRG_REPORT_PARAM_GROUPS rg, PS_FSPG_PARAMETER_GROUPS pg " +
            "where ra.FSRA_IS_DISPLAYABLE='T' " + 
            " and (" + rgDisplayClause + ") and rg.FSRG_FSPG_ID = pg.FSPG_ID and pg.FSPG_FSRA_ID = ra.FSRA_ID  " +
            "and not exists  " +
            "(select 1 from PS_FSPV_PARAMETER_VALUES pv where pv.FSPV_PROMPT_TEXT is not null and pv.FSPV_FSRA_ID = ra.FSRA_ID " +
            " and ((pv.FSPV_FSRP_ID= rg.FSRG_FSRP_ID "+
            ") or pv.FSPV_FSPG_ID = pg.FSPG_ID))) prompt, " +
            " parameter.FSRA_ID = prompt.FSPV_FSRA_ID and  parameter.FSRG_FSRP_ID = prompt.FSRP_ID)} ";
    }
	

    /**
     * Viewing monitor data is enough to run this request.
     */
    @Override
    protected Permission getPermission() {

        return UserPermissionsManager.MONITOR_VIEW;

    }
}
