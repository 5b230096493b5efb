/*
 * Handles a request that changes a report's parameters. After a permission check it takes one of
 * two paths. With no items in the request, it saves the stored parameters and starts the report
 * again. With items, it merges them into the stored parameter list, validates them, and then
 * either saves only the changed parameters (mode "save") or adds the report description to the
 * response, saves everything and starts the job. getResponse drives the flow.
 * buildReportParameters fills the maps of changed, checked and switch values, and checkParams runs
 * the validators in a fixed order. The fields parList, repDict, paramMap and rep are set by
 * getResponse before the helpers read them.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.shared.HistoryException;
import com.sydalia.fs.shared.Parameter;
import com.sydalia.fs.shared.ParameterList;
import com.sydalia.fs.shared.Report;
import com.sydalia.fs.shared.ReportLister;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.jdom.Element;

/**
 * Handles the Save Report Params call by saving the latest parameter changes of a report to
 * the DB, and rerunning the report unless only a save was requested.
 * The response carries an error element whose code tells the outcome.
 */
public class SetReportParamsRequest extends AbstractRequester
{
	
	/** The fixed format. */
	public static final NumberFormat FIXED_FORMAT = new DecimalFormat("0.0");
	
	/** The par list. */
	protected ParameterList parList = null;
	
	/** The rep dict. */
	protected MultiLevelDictionary repDict = null;
	
	/** The param map. */
	protected Map<String, Object> paramMap = null;
	
	/** The rep. */
	protected Report rep = null;
	
	

	   
    public SetReportParamsRequest()
    {
		
    }	
	/* (non-Javadoc)
	 * @see com.sydalia.fs.view.server.AbstractRequester#getResponse(org.jdom.Element, java.lang.String)
	 */
	public Element getResponse(Element request, String userId) throws PssInternalException
	{
		// The id is echoed back on the response. The apptier and environment ids decide the
		// context that later parameter loads and job starts use through m_contextId.
		String id = request.getAttributeValue("id");
		String envId = request.getAttributeValue("env_id");
		
	    String apptierId = request.getAttributeValue("apptier");
		// This must come before any ParameterList or ReportScheduler call, because those calls
		// take m_contextId.
		setContextId(apptierId, envId);
		
		// The report id and language read here are needed on both paths: a plain rerun when items
		// is absent, and a parameter change when items is present.
		Element params = request.getChild("params");
		String reportId = params.getChild("report_id").getText();
		String language = params.getChild("lang").getText();
		  // check if it is a new run on a rerun or saved report
		Element items = request.getChild("items");

		ForesightLogger.log(ForesightLogger.DEBUG,
                "2520020",
                "Changing report parameters for report: " + reportId,
                new Object[]{reportId});
		
		// The dictionary is built once per request for the given language and kept in repDict.
		// Display names and the report explanation are translated through it later.
		repDict = new MultiLevelDictionary();
		repDict.setDict(language, DictionaryManager.getTheDictionary());

			
		// "0" is the success code. Each later branch either overwrites it with a failure code or
		// sends it unchanged in the final error element.
		String errorCode = "0";
		Element response = new Element("response");
		response.setAttribute("id", id);
		  /** Check if the user has permission to change report parameters
		    */
		try {
			// Permission is checked against the apptier when the context was set in apptier mode,
			// and against the environment otherwise. Either check signals refusal by throwing.
			if(isApptierMode())
			{
				hasPermissionByApptier(userId, apptierId, getPermission());
			}
			else
			{
				hasPermissionByEnvironment(userId, envId, getPermission());
			}
		} catch(PssInternalException exp) {
			ForesightLogger.log(exp,
                    ForesightLogger.CONFIG,
                    "2520048",
                    "User does not have permission to perform this operation.");
			
			// Refusal ends the request at once with code 28059. Nothing is loaded, saved or
			// started.
			errorCode = "28059";
			Element error = buildErrorElement(errorCode, null, null);
			response.addContent(error);;
			return response;
		}
		
		// The distribution element is detached so it can later be added to the response. In JDOM
		// an element can have only one parent.
		Element dist = request.getChild("distribution");
		// This stays null when the request has no distribution element. It is an empty list when
		// the element is present but holds no address children.
		ArrayList<String> addressesList = null;
		String sendMail = null;
		  // Get the Report addresses
		if (dist != null)
		{
			dist.detach();
			sendMail = dist.getAttributeValue("send");
			List<Element> distList = XmlUtility.getChildren(dist, "address");
			addressesList = new ArrayList<String>();
			if (distList != null)
			{
				for (Element address : distList)
				{
					String addName = address.getAttributeValue("name");

					addressesList.add(addName);
				}
			}
		}

		
		// With no items, the stored parameters are reused as they are. The report is restarted
		// without any validation.
		if (items == null)
		{
			  //run from run options tab (rerun and saved reports)
			try
			{
				// The parameters are loaded in "refresh" mode, not in the mode from the request,
				// which is only read on the items path.
				parList = ParameterList.getParameters(m_contextId, reportId, "refresh", language);
				
				// startJob returning false means the report is already running. The response then
				// gets code 28037, with the quoted report name and id as the rep_id value, for
				// example "Sales" (42).
				if (!ReportScheduler.getInstance().startJob(reportId, m_contextId))
				{
					String ReportName = "\""+ReportUtil.reportName(reportId,repDict)+"\" (" + reportId + ")"; 
					ForesightLogger.log(ForesightLogger.WARN,
		                    "2510223",
		                    "Report " + ReportName + " is already running.",
		                    new Object[]{ReportName});

					errorCode = "28037";
					String[] name = { "rep_id" };
					String[] value = { ReportName };

					response.addContent(buildErrorElement(errorCode, name, value));
					return response;
				}
			  	// save returns a count; any value above zero turns the success code into 28000
			  	// while still returning normally.
			  	int isEmpty =  parList.save();
				if (isEmpty > 0)
				{
				  errorCode = "28000";
				}

				response.addContent(buildErrorElement(errorCode, null, null));
				return response;

			}
			catch (ResourceNotFoundException exp)
			{
				// Template not found
				errorCode = "28008";
				response.addContent(buildErrorElement(errorCode, null, null));
				return response;
			}
			catch (RepGenException exp)
			{
				//General error from RepGen
				errorCode = "28008";
				response.addContent(buildErrorElement(errorCode, null, null));
				return response;
			}
			catch (Exception exp)
			{
				// A HistoryException is answered with 28028 without being logged. Any other
				// exception is logged first and then mapped to 28007 for SQLException or 28008 for
				// anything else.
				if(exp instanceof HistoryException)
				{
					errorCode = "28028";;
					response.addContent(buildErrorElement(errorCode, null, null));
					return response;
				}
				ForesightLogger.log(exp,
                        ForesightLogger.SEVERE,
                        "2520022",
                        "Error while trying to rerun report: " + reportId,
                        new Object[]{reportId});
				if (exp instanceof SQLException)
				{
					errorCode = "28007";
				}
				else
				{
					errorCode = "28008";
				}
				response.addContent(buildErrorElement(errorCode, null, null));
				return response;
			}
		}
		
		// initialize locals

		String mode = params.getChild("mode").getText();
		// The category picks which checks apply; only "load" adds the top up/down server limit.
		String category = params.getChild("category").getText();
		// Every child of items is one submitted value. The element name is the parameter or switch
		// name, and the text is its value.
		List<Element> parameters = XmlUtility.getChildren(items);
		// parameter names and their checked check boxes values
		HashMap<String, String> radioshash = new HashMap<String, String>();;
		// Parameters that changed from the save Parameters
		HashMap<String, Parameter> changedParamsList = new HashMap<String, Parameter>();
		// List of the changed and unchanged parameters
		HashMap<String, Parameter> allParamsList = new HashMap<String, Parameter>();
		// checkList collects the joined checked tokens of group parameters. They are applied to
		// the stored parameters after all items are read.
		HashMap<String, String> checkList = new HashMap<String, String>();
		try
		{
			// build the list of the parameters from the request
			ReportLister rl = new ReportLister(language);
			// The report definition goes into the rep field. buildReportParameters uses it for the
			// addresses, and buildResponseXml uses it for the translated name.
			rep = rl.getReport(ReportUtil.reportFileName(m_contextId, reportId));
			// The stored parameter list is loaded in the requested mode. buildReportParameters
			// then changes the values in place with setValue, so parList ends up holding the
			// merged values.
			parList = ParameterList.getParameters(m_contextId, reportId, mode, language);
			paramMap = parList.getParameterMap();
			// Any exception while loading or merging ends the request with 28019. Validation and
			// saving do not run.
			buildReportParameters(rl, addressesList, sendMail, items, response, errorCode, parameters, 
					changedParamsList, allParamsList, checkList, radioshash);
		}
		catch (Exception exp)
		{
			ForesightLogger.log(exp,
                    ForesightLogger.SEVERE,
                    "2520002",
                    "Error while trying to get information for report: " + reportId,
                    new Object[]{reportId});
			errorCode = "28019";
			Element error = buildErrorElement(errorCode, null, null);
			response.addContent(error);
			return response;
		}
		// checkParams returns an error element with no code child when all checks pass. That is
		// the signal tested here.
		Element error = checkParams(allParamsList, radioshash, category);
		if(error.getChild("code")==null)
		{
			// Any mode other than "save" builds the report view and starts the job. "save" only
			// stores the changed parameters.
			if(!mode.equals("save"))
			{
				// The name, description, tab elements and distribution are added before startJob
				// is tried. They stay in the response even when the job is already running.
				buildResponseXml(response,dist);
				try
				{
					if (!ReportScheduler.getInstance().startJob(reportId, m_contextId))
					{
						String ReportName = "\""+ReportUtil.reportName(reportId,repDict)+"\" (" + reportId + ")"; 
						ForesightLogger.log(ForesightLogger.WARN,
			                    "2510223",
			                    "Report " + ReportName + " is already running.",
			                    new Object[]{ReportName});

						errorCode = "28037";
						String[] name = { "rep_id" };
						String[] value = { ReportName };

						response.addContent(buildErrorElement(errorCode, name, value));
						return response;
					}
					// This saves the whole merged list, unlike the save branch below, which passes
					// only the changed parameters.
					int isEmpty =  parList.save();
					if (isEmpty > 0)
					{
						  errorCode = "28000";
					}

					// no exceptions were thrown so we are good;
				}
				catch (RepGenException exp)
				{
					//General error from RepGen
					errorCode = "28008";
					response.addContent(buildErrorElement(errorCode, null, null));
					return response;
				}
				catch (ResourceNotFoundException exp)
				{
					// Template not found 
					errorCode = "28008";
					response.addContent(buildErrorElement(errorCode, null, null));
					return response;
				}
				catch (Exception exp)
				{
					if(exp instanceof HistoryException)
					{
						errorCode = "28028";;
						response.addContent(buildErrorElement(errorCode, null, null));
						return response;
					}
					ForesightLogger.log(exp,
                            ForesightLogger.SEVERE,
                            "2520022",
                            "Error while trying to rerun report: " + reportId,
                            new Object[]{reportId});
					if (exp instanceof SQLException)
					{
						errorCode = "28007";
					}
					else
					{
						errorCode = "28008";
					}
					response.addContent(buildErrorElement(errorCode, null, null));
					return response;
				}
			}
			else
			{
				try
				{
					// Only the parameters whose value differed from the stored one are written.
					// Any failure here is answered with 28007.
					parList.save(changedParamsList);
				}
				catch (Exception exp)
				{
					errorCode = "28007";
					response.addContent(buildErrorElement(errorCode, null, null));
					return response;
				}
			}
			// This is reached only when no branch returned early. errorCode is then "0", or
			// "28000" from a save that reported a count above zero.
			response.addContent(buildErrorElement(errorCode, null, null));
		}
		else
		{
			response.addContent(error);
		}
		
		return response;
	}
	/**
	 * Builds the response xml.
	 *
	 * @param response the response
	 * @param dist the dist
	 */
	private void buildResponseXml(Element response,Element dist)
	{
		// Displayable parameters are grouped by tab ID: "F" for filter, "T" for time and "G" for
		// general. A parameter with any other tab ID, or one that is not displayable, is left out.
		ArrayList<Parameter> filterArray = new ArrayList<Parameter>();
		ArrayList<Parameter> timeArray = new ArrayList<Parameter>();
		ArrayList<Parameter> generalArray = new ArrayList<Parameter>();
		int paramCount = parList.getCount();
		for (int i = 0; i < paramCount; i++)
		{
			if(parList.getItem(i).getIsDisplayable())
			{
				if(parList.getItem(i).getTabID().equals("F"))
				{
					filterArray.add(parList.getItem(i));
				}
				else if(parList.getItem(i).getTabID().equals("T"))
				{
					timeArray.add(parList.getItem(i));
				}
				else if(parList.getItem(i).getTabID().equals("G"))
				{
					generalArray.add(parList.getItem(i));
				}
			}
		}
		
		// The translated report name comes from the rep field, so getResponse must have loaded rep
		// before this runs.
		String repName = rep.getTranName();
		Element report_name = new Element("report_name");
		report_name.setText(repName);
		response.addContent(report_name);
		Element descChild = new Element("description");
		// Get the text description
		Parameter explain = parList.getItem("report_explanation");
		// The explanation's stored value is looked up in the dictionary with paramMap as
		// substitution values. If the report has no report_explanation parameter, the description
		// is empty.
		if (explain != null)
		{
			descChild.setText(repDict.get(explain.getRealValue(), paramMap,null));
		}
		else
		{
			descChild.setText("");
		}
		response.addContent(descChild);

		// build the parameter xml
		try
		{
			Element generalChild,timeChild,filterChild;
			// Tabs are emitted in the order general, time, filter, and a tab with no parameters is
			// omitted. buildTabElement comes from the parent class.
			if(!generalArray.isEmpty())
			{
				generalChild =buildTabElement("general", generalArray,parList, paramMap, rep, repDict);
				response.addContent(generalChild);
			}
			if(!timeArray.isEmpty())
			{
				timeChild =buildTabElement("time", timeArray,parList, paramMap, rep, repDict);
				response.addContent(timeChild);
			}
			if(!filterArray.isEmpty())
			{
				filterChild =buildTabElement("filter", filterArray,parList, paramMap, rep, repDict);
				response.addContent(filterChild);
			}
		}
		catch(ParseException e)
		{
			// A parse failure in the time values adds a 28015 error element and the method returns
			// normally. The caller still goes on to start the job.
			ForesightLogger.log(e,
					ForesightLogger.SEVERE,
					"2520003",
					"Error while trying to parse the time parameters.",
					null);
			String errorCode = "28015";
			Element error = buildErrorElement(errorCode, null, null);
			response.addContent(error);;
		}
		catch (Exception exp)
		{
			ForesightLogger.log(exp,
                    ForesightLogger.SEVERE,
                    "2520021",
                    "Error while trying to save changes for report: " + repName,
                    new Object[]{repName});
			String errorCode = "28007";
			Element error = buildErrorElement(errorCode, null, null);
			response.addContent(error);;
		}
		// The distribution detached in getResponse is placed back into the response, after the tab
		// elements.
		if (dist != null)
		{
			response.addContent(dist);
		}
	}
	/**
	 * Check params.
	 *
	 * @param list the list
	 * @param radios the radios
	 * @param category the category
	 * @return the element
	 */
	protected Element checkParams(HashMap<String, Parameter> list, HashMap<String, String> radios, String category)
	{
		// The validators run in a fixed order, and each later one runs only while no error has
		// been found. The response therefore reports at most one problem, the first in this order.
		Element error = null;
		error = getEmptyError(list, radios,repDict,paramMap);
		if (error == null)
		{
			error = getInclusionError(list, radios);
		}
		if (error == null)
		{
			error = getExpPctError(list);
		}
		if (error == null)
		{
			error = getMinMaxError(list);
		}
		if (error == null)
		{
			error = getPeriodError(list, radios, category);
		}
		if (error == null)
		{
			error = getCheckedError(list, radios,category);
		}
		// The top up/down check applies only to the "load" category and, like the others, only if
		// nothing failed before it.
		if (category.equals("load"))
		{
			if (error == null)
			{
				error = getUpDownError(list);
			}
		}
		if (error == null)
		{
			// An error element without children is the success marker that getResponse checks for.
			error = new Element("error");
		}

		return error;
	}

	/**
	 * Gets the inclusion error.
	 *
	 * @param list the list
	 * @param radios the radios
	 * @return the inclusion error
	 */
	 private Element getInclusionError(HashMap<String, Parameter> list, HashMap<String, String> radios)
	 {
		 Element error = null;
		 boolean err = false;

		 // min and max keep the bounds of the last parameter visited. After a break these are the
		 // bounds of the failing parameter, which the error message quotes.
		 double min = 0.0,max = 0.0;
		 Parameter specificParam = null;
		 // HashMap iteration order is unspecified, so when several parameters are out of range,
		 // which one is reported can vary.
		 for (Parameter param : list.values())
		 {	
			 specificParam = param;
			 String name = param.getName();
			 String value = param.getRealValue();
			 min = param.getMinValue();
			 max = param.getMaxValue();
			 // A parameter whose bounds are still (-Double.MAX_VALUE, Double.MAX_VALUE) has no
			 // range set and is skipped. A parameter whose switch is off is skipped as well.
			 if ((min == -Double.MAX_VALUE) && (max == Double.MAX_VALUE))
			 {
				 continue;
			 }

			 // A switch value of "false" disables the range check for this parameter. A missing
			 // switch or any other value keeps the check.
			 String radioValue = radios.get(name);
			 if ((radioValue != null) && (radioValue.equals("false")))
			 {
				 continue;
			 }
			 boolean inclusion = param.getInclusion();

			 double val = 0.0;
			 try
			 {
				 // A value that does not parse as a number fails the check in the same way as an
				 // out-of-range value.
				 val = Double.parseDouble(value);
			 }
			 catch (NumberFormatException exp)
			 {
				 err = true;
				 break;
			 }

			 // If inclusion is false, the bounds themselves are rejected. With min 0 and max 100,
			 // the value 100 fails here but passes in the inclusive branch.
			 if (inclusion == false)
			 { // exclusive
				 if ((val <= min) || (val >= max))
				 {
					 err = true;
					 break;
				 }
			 }
			 else
			 { // inclusive
				 if ((val < min) || (val > max))
				 {
					 err = true;
					 break;
				 }
			 }
		 }
		 // specificParam is non-null whenever the list had any entry. It is err that decides
		 // whether an error is built.
		 if (err && specificParam != null)
		 {
			 ArrayList<String> showList = specificParam.getSplitShowName(repDict, paramMap);
			 String name = showList.get(0);
			 String errorCode = "28030";
			 String[] errorname = new String[3];
			 String[] errorvalue = new String[3];
			 errorname[0] = "name";
			 errorname[1] = "min";
			 errorname[2] = "max";
			 errorvalue[0] = "\""+name+"\"";
			 // The bounds are shown with one decimal, for example 5 becomes "5.0" and 100 becomes
			 // "100.0".
			 errorvalue[1] = FIXED_FORMAT.format(min);
			 errorvalue[2] = FIXED_FORMAT.format(max);
			 error = buildErrorElement(errorCode,errorname,errorvalue);
		 }
		return error;
	}
	/**
	 * Gets the empty error.
	 *
	 * @param list the list
	 * @param radios the radios
	 * @param repDict the rep dict
	 * @param paramMap the param map
	 * @return the empty error
	 */
	public static Element getEmptyError(HashMap<String,Parameter> list, HashMap<String, String> radios,  MultiLevelDictionary repDict, Map<String, Object> paramMap)
	{
		// This is static and receives the dictionary and parameter map as arguments, so it can run
		// without an instance.
		Element error =null;
		for(Parameter param: list.values())
		{
			String name = param.getName();
			String value = param.getRealValue();

			// Only an empty string counts as empty. A null value is skipped.
			if((value != null) && (value.equals("")))
			{
				// An empty value is an error when its switch is missing or "true". A switch of
				// "false", or any other value, lets an empty value pass.
				if((radios.get(name) == null) || ((radios.get(name)!=null)&&(radios.get(name).equals("true"))))
				{	
					// The first part of the split show name is used as the label quoted in message
					// 28005.
					ArrayList<String> showList = param.getSplitShowName(repDict, paramMap);
					String name1 = showList.get(0);

					String errorCode = "28005";
					String[]errorname= new String[1];
					String[]errorvalue= new String[1];
					errorname[0]="name1";
					errorvalue[0]="\""+name1+"\"";
					error = buildErrorElement(errorCode,errorname,errorvalue);
					break;
				}
			}
		}
		return error;
	}
	/**
	 * Gets the min max error.
	 *
	 * @param list the list
	 * @return the min max error
	 */
	private Element getMinMaxError(HashMap<String,Parameter> list)
	{
		Element error = null;

		double value1 = 0.,value2 = 0.;
		// The stored list decides whether min_x and max_x exist. For each, the submitted value is
		// used if it was sent, and the stored value otherwise.
		Parameter param1 = parList.getItem("min_x");
		Parameter param2 = parList.getItem("max_x");
		Parameter param = null;
		ArrayList<String> showList;
		String name1 = null, name2 = null;
		if (param1 != null)
		{
			param = list.get("min_x");
			if (param == null)
			{
				param = param1;
				value1 = Double.parseDouble(param.getRealValue());
				showList = param.getSplitShowName(repDict, paramMap);
				name1 = showList.get(0);
			}
			else
			{
				value1 = Double.parseDouble(param.getRealValue());
				showList = param.getSplitShowName(repDict, paramMap);
				name1 = showList.get(0);
			}
		}
		if (param2 != null)
		{
			param = list.get("max_x");
			if (param == null)
			{
				param = param2;
				value2 = Double.parseDouble(param.getRealValue());
				showList = param.getSplitShowName(repDict, paramMap);
				name2 = showList.get(0);
			}
			else
			{
				value2 = Double.parseDouble(param.getRealValue());
				showList = param.getSplitShowName(repDict, paramMap);
				name2 = showList.get(0);
			}
		}

		// When only one of the pair exists, the other stays 0 and the comparison runs against 0.
		// With min_x 5 and no max_x, 0 < 5 gives 28043.
		if (value2 < value1)
		{
			String errorCode = "28043";
			String[] errorname = new String[2];
			String[] errorvalue = new String[2];
			errorname[0] = "name1";
			errorname[1] = "name2";
			errorvalue[0] = "\""+name1+"\"";
			errorvalue[1] = "\""+name2+"\"";

			error = buildErrorElement(errorCode,errorname,errorvalue);
		}
		return error;
	}
	
	/**
	 * Gets the up down error.
	 *
	 * @param list the list
	 * @return the up down error
	 */
	private Element getUpDownError(HashMap<String,Parameter> list)
	{
		Element error = null;

		int value1 = 0, value2=0;
		// topUpSrv and topDownSrv are read as integers, taking the submitted value when present
		// and the stored one otherwise. A missing parameter counts as 0.
		Parameter param1 = parList.getItem("topUpSrv");
		Parameter param2 = parList.getItem("topDownSrv");
		Parameter p = null;
		ArrayList<String> showList;
		String name1 = null, name2 = null; 
		if (param1 != null)
		{
			p = list.get("topUpSrv");
			if (p == null)
			{
				p = param1;
				value1 = Integer.parseInt(p.getRealValue());
				showList = p.getSplitShowName(repDict, paramMap);
				name1 = showList.get(0);
			}
			else
			{
				value1 = Integer.parseInt(p.getRealValue());
				showList = p.getSplitShowName(repDict, paramMap);
				name1 = showList.get(0);
			}
		}
		if (param2 != null)
		{
			p = list.get("topDownSrv");
			if (p == null)
			{
				p = param2;
				value2 = Integer.parseInt(p.getRealValue());
				showList = p.getSplitShowName(repDict, paramMap);
				name2 = showList.get(0);
			}
			else
			{
				value2 = Integer.parseInt(p.getRealValue());
				showList = p.getSplitShowName(repDict, paramMap);
				name2 = showList.get(0);
			}
		}
		// Their sum may not exceed 30. For example, 20 up plus 15 down gives 35 and error 28039,
		// while 15 plus 15 passes.
		if (value1+value2 > 30)
		{
			String errorCode = "28039";
			String[] errorname = new String[2];;
			String[] errorvalue = new String[2];
			errorname[0] = "name1";
			errorname[1] = "name2";
			errorvalue[0] = "\""+name1+"\"";
			errorvalue[1] = "\""+name2+"\"";
			error = buildErrorElement(errorCode,errorname,errorvalue);
		}
		return error;
	} 
	
	/**
	 * Gets the exp pct error.
	 *
	 * @param list the list
	 * @return the exp pct error
	 */
	private Element getExpPctError(HashMap<String,Parameter> list)
	{
		// The three thresholds exp_pct, exp_pct1 and exp_pct2 must not decrease. For each one, the
		// submitted value is used if it was sent, and the stored value otherwise.
		Element error = null;

		double value = 0., value1=0., value2=0.;
		Parameter p1 = null;
		Parameter p2 = null;
		Parameter p3 = null;
		ArrayList<String> showList;
		String name1 = null, name2 = null, name3 = null;
		if (parList.getItem("exp_pct") != null)
		{ 	
			p1 = list.get("exp_pct");
			if (p1 == null)
			{
				Parameter par = parList.getItem("exp_pct");
				if (par != null)
				{
					value = new Double(par.getRealValue());
					showList = par.getSplitShowName(repDict, paramMap);
					name1 = showList.get(0);
				}
			}
			else
			{
				value = new Double(p1.getRealValue());
				showList = p1.getSplitShowName(repDict, paramMap);
				name1 = showList.get(0);
			}
		}

		if (parList.getItem("exp_pct1") != null)  // param exists
		{	
			p2 = list.get("exp_pct1");
			if (p2 == null)
			{
				Parameter par = parList.getItem("exp_pct1");
				if (par != null)
				{
					value1 = new Double(par.getRealValue());
					showList = par.getSplitShowName(repDict, paramMap);
					name2 = showList.get(0);
				}
			}
			else
			{
				String rValue = p2.getRealValue();
				// A submitted "0" for exp_pct1 means nothing was chosen, so it takes exp_pct's
				// value. With exp_pct 80 and exp_pct1 "0", value1 becomes 80.
				if (rValue.equals("0"))
				{
					value1 = value; // if nothing selected on client, send 0 as value
				}
				else
				{	
					value1 = new Double(rValue);
				}
				showList = p2.getSplitShowName(repDict, paramMap);
				name2 = showList.get(0);
			}
		}
		else
		{ // param doesn't exist at all
			// If exp_pct1 does not exist, it takes exp_pct's value, so the ordering check compares
			// exp_pct straight with exp_pct2.
			value1 = value;
		}

		if (parList.getItem("exp_pct2") != null)  // param exists
		{
			p3 = list.get("exp_pct2");
			if (p3 == null)
			{
				Parameter par = parList.getItem("exp_pct2");
				if (par != null)
				{
					value2 = new Double(par.getRealValue());
					showList = par.getSplitShowName(repDict, paramMap);
					name3 = showList.get(0);
				}
			}
			else
			{
				String rValue = p3.getRealValue();
				// A submitted "0" for exp_pct2 copies value1 in the same way as above, so an
				// unchosen last level never breaks the ordering.
				if (rValue.equals("0"))
				{
					value2 = value1;// if nothing selected on client, send 0 as value
				}
				else
				{
					value2 = new Double(rValue);
				}
				showList = p3.getSplitShowName(repDict, paramMap);
				name3 = showList.get(0);
			}
		}
		else
		{ // param doesn't exist at all
			value2 = value1;
		}

		// The check runs only if at least one of the three was submitted. Stored values alone are
		// not rechecked.
		if (!((p1==p2) && (p2==p3) && (p3==null)))
		{
			// Example: exp_pct 80, exp_pct1 70 and exp_pct2 90 fails because 80 > 70, giving 28002
			// with the three display names.
			if ((value > value1) || (value1 > value2))
			{
				String errorCode = "28002";
				String[] errorname = new String[3];;
				String[] errorvalue = new String[3];
				errorname[0] = "name1";
				errorname[1] = "name2";
				errorname[2] = "name3";
				errorvalue[0] = "\""+name1+"\"";
				errorvalue[1] = "\""+name2+"\"";
				errorvalue[2] = "\""+name3+"\"";
				error = buildErrorElement(errorCode,errorname,errorvalue);
			}
		}
		return error;
	}
	
	/**
	 * Gets the checked error.
	 *
	 * @param list the list
	 * @param radios the radios
	 * @param category the category
	 * @return the checked error
	 */
	private Element getCheckedError(HashMap<String,Parameter> list,HashMap<String, String> radios,String category)
	{
		Element error = null;
		// Only type "G" (group) parameters are checked. Their radios entry holds the comma-joined
		// tokens of the checked boxes, built by buildReportParameters.
		for(Parameter param : list.values())
		{
			String name = param.getName();

			if (param.getType().equals("G"))
			{
				// The group parameter's data field names another parameter. That parameter's
				// display name is the one used in the message.
				String showName = parList.getItem(name).getData();
				Parameter p = parList.getItem(showName);
				ArrayList<String> showList = p.getSplitShowName(repDict, paramMap);
				String name1 = showList.get(0);

				String radio = radios.get(name);
				// If no box is checked, the entry is the empty string, and that gives 28004.
				if ((radio == null) || (radio.length() <= 0))
				{
					String errorCode = "28004";
					String[] errorname = new String[1];;
					String[] errorvalue = new String[1];
					errorname[0] = "name1";
					errorvalue[0] = "\""+name1+"\"";
					error = buildErrorElement(errorCode,errorname,errorvalue);
					break;
				}
				else
				{
					StringTokenizer tokens = new StringTokenizer(radio, ",");
					// More than six checked tokens give 28006. For example, "a,b,c,d,e,f,g" has
					// seven tokens.
					if  (tokens.countTokens() > 6)
					{
						String errorCode = "28006";
						String[] errorname = new String[1];
						String[] errorvalue = new String[1];
						errorname[0] = "name1";
						errorvalue[0] = "\""+name1+"\"";
						error = buildErrorElement(errorCode, errorname, errorvalue);
						break;
					}
				}
			}
		}
		return error;
	}

	/**
	 * Gets the period error.
	 *
	 * @param list the list
	 * @param radios the radios
	 * @param category the category
	 * @return the period error
	 */
	private Element getPeriodError(HashMap<String,Parameter> list, HashMap<String, String> radios,String category)
	{
		Element error = null;
		String name1 = "", name2 = "";
		// fromDate/endDate hold the report period. setFromDate/setEndDate hold the comparison
		// period (exception, history or summary). All four start at the current time.
		Calendar fromDate = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();
		Calendar setFromDate = Calendar.getInstance();
		Calendar setEndDate = Calendar.getInstance();
		boolean reportPeriod = false, exceptionPeriod = false, summaryPeriod = false, historyPeriod = false;
		try
		{
			// A switch of "true" means an explicit "from,to" range. Any other non-null value means
			// a relative last-N range. A missing switch leaves the period unset.
			String radio = radios.get("reportPeriod");
			if ((radio != null) && (radio.equals("true")))
			{
				Parameter g = list.get("reportPeriod");
				if ((g != null) && (g.getRealValue().length() > 0))
				{	
					ArrayList<String> showList = g.getSplitShowName(repDict, paramMap);
					name1 = showList.get(0);
					String value = g.getRealValue();
					int index = value.indexOf(",");
					fromDate.setTime(PsDateFormat.parse(value.substring(0, index)));
					endDate.setTime(PsDateFormat.parse(value.substring(index + 1)));
					reportPeriod = true;
				}
			}
			else if (radio != null)
			{
				Parameter g = list.get("lastN");
				if ((g != null) && (g.getRealValue().length() > 0))
				{	ArrayList<String> showList = g.getSplitShowName(repDict, paramMap);
				name1 = showList.get(0);

				// The last N count is in days, or in weeks when the type is "Weeks". For 2 Weeks,
				// num is 14 and fromDate moves back 14 days, while endDate stays today.
				int num = Integer.parseInt(g.getRealValue());
				Parameter t = list.get("lastNType");
				if ((t != null) && (t.getRealValue().equals("Weeks")))
				{
					num *= 7;
				}
				fromDate.add(Calendar.DATE, -1 * num);
				reportPeriod = true;
				}
			}
			// The exception, history and summary periods all write into the same
			// setFromDate/setEndDate. A later period in this sequence overwrites an earlier one,
			// and name2 follows the last one set.
			radio = radios.get("exceptionPeriod");
			if ((radio != null) && (radio.equals("true")))
			{
				Parameter p = list.get("exceptionPeriod");
				if ((p != null) && (p.getRealValue().length() > 0))
				{	
					ArrayList<String> showList = p.getSplitShowName(repDict, paramMap);
					name2 = showList.get(0);

					String value = p.getRealValue();
					int index = value.indexOf(",");
					setFromDate.setTime(PsDateFormat.parse(value.substring(0, index)));
					setEndDate.setTime(PsDateFormat.parse(value.substring(index + 1)));
					exceptionPeriod = true;
				}
			}
			else  if (radio != null)
			{
				Parameter p = list.get("lastNExp");
				if ((p != null) && (p.getRealValue().length() > 0))
				{	
					ArrayList<String> showList = p.getSplitShowName(repDict, paramMap);
					name2 = showList.get(0);

					int num = Integer.parseInt(p.getRealValue());
					Parameter t = list.get("lastNExpType");
					if ((t != null) && (t.getRealValue().equals("Weeks")))
					{
						num *= 7;
					}					
					setFromDate.add(Calendar.DATE, -1 * num);
					// A relative exception period ends yesterday. A relative history period,
					// further below, keeps today as its end.
					setEndDate.add(Calendar.DATE, -1);
					exceptionPeriod = true;
				}
			}
			radio = radios.get("historyPeriod");
			if ((radio != null) && (radio.equals("true")))
			{
				Parameter p = list.get("historyPeriod");
				if ((p != null) && (p.getRealValue().length() > 0))
				{	
					ArrayList<String> showList = p.getSplitShowName(repDict, paramMap);
					name2 = showList.get(0);

					String value = p.getRealValue();
					int index = value.indexOf(",");
					setFromDate.setTime(PsDateFormat.parse(value.substring(0, index)));
					setEndDate.setTime(PsDateFormat.parse(value.substring(index + 1)));
					historyPeriod = true;
				}
			}
			else  if (radio != null)
			{
				Parameter p = list.get("lastNHistory");
				if ((p != null) && (p.getRealValue().length() > 0))
				{	
					ArrayList<String> showList = p.getSplitShowName(repDict, paramMap);
					name2 = showList.get(0);

					int num = Integer.parseInt(p.getRealValue());
					Parameter t = list.get("lastNHistoryType");
					if ((t != null) && (t.getRealValue().equals("Weeks")))
					{
						num *= 7;
					}					
					setFromDate.add(Calendar.DATE, -1 * num);
					historyPeriod = true;
				}
			}
			radio = radios.get("summaryPeriod");
			if ((radio != null) && (radio.equals("true")))
			{
				Parameter p = list.get("summaryPeriod");
				if ((p != null) && (p.getRealValue().length() > 0))
				{	
					ArrayList<String> showList = p.getSplitShowName(repDict, paramMap);
					name2 = showList.get(0);

					String value = p.getRealValue();
					int index = value.indexOf(",");
					setFromDate.setTime(PsDateFormat.parse(value.substring(0, index)));
					setEndDate.setTime(PsDateFormat.parse(value.substring(index + 1)));
					summaryPeriod = true;
				}
			}
			else  if (radio != null)
			{

				Parameter p = list.get("lastNSummary");
				if ((p != null) && (p.getRealValue().length() > 0))
				{	
					ArrayList<String> showList = p.getSplitShowName(repDict, paramMap);
					name2 = showList.get(0);

					int num = Integer.parseInt(p.getRealValue());
					Parameter t = list.get("lastNSummaryType");
					if ((t != null) && (t.getRealValue().equals("Weeks")))
					{
						num *= 7;
					}					
					setFromDate.add(Calendar.DATE, -1 * num);
					setEndDate.add(Calendar.DATE, -1);
					summaryPeriod = true;
				}
			}
			// The time of day is cleared on all four calendars, so the comparisons below work on
			// whole days. HOUR_OF_DAY is set after HOUR, and that later setting is the one that
			// applies.
			setFromDate.set(Calendar.HOUR, 0);		
			setFromDate.set(Calendar.MINUTE, 0);		
			setFromDate.set(Calendar.SECOND, 0);	
			setFromDate.set(Calendar.HOUR_OF_DAY, 0);	
			setFromDate.set(Calendar.MILLISECOND, 0);	

			fromDate.set(Calendar.HOUR, 0);
			fromDate.set(Calendar.MINUTE, 0);
			fromDate.set(Calendar.SECOND, 0);
			fromDate.set(Calendar.HOUR_OF_DAY, 0);
			fromDate.set(Calendar.MILLISECOND, 0);
			setEndDate.set(Calendar.HOUR, 0);			
			setEndDate.set(Calendar.MINUTE, 0);			
			setEndDate.set(Calendar.SECOND, 0);		
			setEndDate.set(Calendar.HOUR_OF_DAY, 0);		
			setEndDate.set(Calendar.MILLISECOND, 0);

			endDate.set(Calendar.HOUR, 0);
			endDate.set(Calendar.MINUTE, 0);		
			endDate.set(Calendar.SECOND, 0);	
			endDate.set(Calendar.HOUR_OF_DAY, 0);	
			endDate.set(Calendar.MILLISECOND, 0);
			// A period that starts after it ends gives 28040. The message names the comparison
			// period if that one is reversed, and the report period otherwise.
			if ((fromDate.after(endDate)) || (setFromDate.after(setEndDate)))
			{				
				String errorCode = "28040";
				String[] errorname = new String[1];;
				String[] errorvalue = new String[1];
				errorname[0] = "name1";
				errorvalue[0] = "\""+name1+"\"";
				if(setFromDate.after(setEndDate))
				{
					errorvalue[0] = "\""+name2+"\"";
				}
				error = buildErrorElement(errorCode,errorname,errorvalue);
				return error;
			}
			
			// The containment check needs a report period and at least one comparison period.
			// Having both an exception and a summary period also skips it.
			if(reportPeriod == false)
			{
				return null;
			}
			else if ((exceptionPeriod == true && summaryPeriod == true))
			{
				return null;
			}
			
			if ((reportPeriod == true) && (exceptionPeriod == false) 
					&& (summaryPeriod == false) && (historyPeriod == false))
			{
				return null;
			}
			
			
			// This branch depends on whether a historyPeriod parameter was submitted, not on its
			// switch. In that case the report period must lie inside the history period, and in
			// the other case the comparison period must lie inside the report period.
			if(list.get("historyPeriod") != null)
			{
				if ((fromDate.before(setFromDate)) || (endDate.after(setEndDate)))
				{
					String errorCode = "28003";
					String[] errorname = new String[2];;
					String[] errorvalue = new String[2];
					errorname[0] = "name1";
					errorname[1] = "name2";
					errorvalue[0] = "\""+name1+"\"";
					errorvalue[1] = "\""+name2+"\"";
					error = buildErrorElement(errorCode,errorname,errorvalue);
				}
			}
			else
			{
				if (( (setFromDate.before(fromDate)) ) || ( setEndDate.after(endDate)  ))
				{
						String errorCode = "28003";
						String[] errorname = new String[2];;
						String[] errorvalue = new String[2];
						errorname[0] = "name1";
						errorname[1] = "name2";
						errorvalue[0] = "\""+name2+"\"";
						errorvalue[1] = "\""+name1+"\"";
						error = buildErrorElement(errorCode,errorname,errorvalue);
				}
			}
		}
		catch (Exception exp)
		{
			// Any exception while reading periods, such as a missing comma or an unparsable date
			// or number, is logged and answered with 28018 using whatever names were read so far.
			ForesightLogger.log(exp,
                    ForesightLogger.SEVERE,
                    "2520025",
                    "Error while checking periods.",
                    null);
			String errorCode = "28018";
			String[] errorname = new String[2];;
			String[] errorvalue = new String[2];;
			errorname[0] = "name1";
			errorname[1] = "name2";
			errorvalue[0] = "\""+name1+"\"";
			errorvalue[1] = "\""+name2+"\"";
			error = buildErrorElement(errorCode,errorname,errorvalue);
		}
		return error;
	}

	/**
	 * Builds the report parameters.
	 *
	 * @param rl the rl
	 * @param addressesList the addresses list
	 * @param sendMail the send mail
	 * @param items the items
	 * @param response the response
	 * @param errorCode the error code
	 * @param parameters the parameters
	 * @param changedParamsList the changed params list
	 * @param allParamsList the all params list
	 * @param checkList the check list
	 * @param radioshash the radioshash
	 * @throws Exception the exception
	 */
	protected void buildReportParameters(ReportLister rl, ArrayList<String> addressesList, String sendMail, Element items, Element response,
			String errorCode,
			List<Element> parameters,
			HashMap<String, Parameter> changedParamsList,
			HashMap<String, Parameter> allParamsList,
			HashMap<String, String> checkList,
			HashMap<String, String> radioshash) throws Exception
	{

		// The distribution addresses and send flag are applied to the report definition before any
		// parameter is merged.
		rl.setReportAddresses(addressesList, sendMail, rep);

		// going over all the parameters
		
		for (int i = 0; i < parameters.size(); i++)
		{
			Element param = parameters.get(i);
			String name = param.getName();
			String value = param.getText();
			boolean isConvert = true;
			// Request items with no stored parameter of the same name get no type and keep
			// conversion on. Only switch and checkbox items like that take effect below.
			Parameter p = parList.getItem(name);
			String type = "";
			if (p != null)
			{
				isConvert = p.isConvert();
				type = p.getType();
			}
			if (isConvert)
			{
				// For convertible parameters, every '*' in the submitted text becomes '%'. For
				// example, "ab*" becomes "ab%".
				if (value.indexOf("*") != -1)
				{
					value = value.replace('*', '%');
				}
			}

			// an empty hour_group field defaults to 0
			if (name.equals("hour_group"))
			{
				if ((value == null) || (value.equals("")))
				{
					value = "0";
				}
			}
			// translating the checkbox values to the database values (T/F)
			if(type.equals("C"))
			{
				// Checkbox-type values are stored as "T" or "F". Any text other than "true" or
				// "false" is kept as it is.
				if(value.equals("true"))
				{
					value = "T";
				}
				else if(value.equals("false"))
				{
					value = "F";
				}
			}

			if (name.endsWith("Period"))
			{
				// A value without a comma is left untouched. Otherwise both ends are parsed as GMT
				// timestamps and rewritten in Timestamp.toString form.
				int index = value.indexOf(",");
				if (index != -1)
				{
					try
					{
						Timestamp startTime = PsDateFormat.parseGMT(value.substring(0, index));
						Timestamp endTime =  PsDateFormat.parseGMT(value.substring(index + 1));
						Calendar cal = Calendar.getInstance();
						cal.setTime(startTime);
						int hour = cal.get(Calendar.HOUR_OF_DAY);
						// A time later than 13:xx is pushed to hour 24, which the lenient Calendar
						// rolls into the next day. For example, 15:00 becomes 00:00 of the
						// following day, while the minutes and seconds are kept.
						if(hour > 13)
							cal.set(Calendar.HOUR_OF_DAY, 24);
						String start = (new Timestamp(cal.getTime().getTime())).toString();

						cal.setTime(endTime);
						hour = cal.get(Calendar.HOUR_OF_DAY);
						if(hour > 13)
							cal.set(Calendar.HOUR_OF_DAY, 24);
						String end = (new Timestamp(cal.getTime().getTime())).toString();
						value = start + "," + end;
					}
					catch(Exception exp)
					{
						ForesightLogger.log(exp,
			                    ForesightLogger.SEVERE,
			                    "2520003",
			                    "Error while trying to parse the time parameters.",
			                    null);
						// On a parse failure an error element is appended to the response, but the
						// loop goes on with the original value.
						errorCode = "28015";
						Element error = buildErrorElement(errorCode, null, null);
						response.addContent(error);;
					}
				}
			}
			// If the name starts w/ checkbox or radio, it's the switch of the parameter
			// named after the first '_'
			// keep those in a map of parameter name -> switch value
			if ((name.startsWith("checkbox")) || (name.startsWith("radio")))
			{
				// For a switch item, the text after the first '_' is the parameter it controls.
				// For example, "radio_reportPeriod" stores its value under "reportPeriod".
				int index = name.indexOf("_");
				name = name.substring(index + 1);
				radioshash.put(name, value);
			}
			else if (name.indexOf("checkbox") != -1)
			{
				// If the name contains checkbox_ , it's a group param.
				// in server we will check the values of these parameters themselves
				// so here we build the parameters value with the checked values of the
				// checkboxes
				int index = name.indexOf("_");
				// For a group checkbox item, the text before the first '_' is the group and the
				// text after the last '_' is the token. For example, a true "days_checkbox_Mon"
				// adds "Mon" to "days".
				String pName = name.substring(0, index);
				index = name.lastIndexOf("_");
				String token = name.substring(index + 1);

				if (value.equals("true"))
				{
					if (radioshash.get(pName) == null)
					{
						radioshash.put(pName,token );
					}
					else if (radioshash.get(pName).equals(""))
					{
						radioshash.put(pName, token);
					}
					else
					{
						// Checked tokens are appended in request order with commas. For example,
						// "Mon" then "Tue" gives "Mon,Tue".
						radioshash.put(pName, radioshash.get(pName) + "," + token);
					}
				}

				if (radioshash.get(pName) == null)
				{
					// A group whose boxes are all unchecked is stored as the empty string, which
					// getCheckedError later rejects with 28004.
					radioshash.put(pName, "");
				}

				// the checklist will be used to update parameters after the parameters check
				checkList.put(pName, radioshash.get(pName));
			}
			else if (p != null)
			{
				// a parameter whose switch is off is stored as 0
				if ((radioshash.get(name) != null) && (radioshash.get(name).equals("false")))
				{
					value = "0";
					if (!p.getRealValue().equals(value))
					{
						p.setValue(value);
						changedParamsList.put(p.getName(),p);
					}
				}
				else
				{
					if (!p.getRealValue().equals(value))
					{
						p.setValue(value);
						changedParamsList.put(p.getName(),p);
					}
				}
				// every received parameter takes part in the checks

				allParamsList.put(p.getName(), p);
				}//end else if
		}//end for

		// update the parameters lists with the checkbox parameters
		for (String name : checkList.keySet())
		{
			// The joined tokens become the group parameter's value. The parameter is always added
			// to the checked list, and added to the changed list only when the value differs.
			String value = checkList.get(name);
			Parameter p = parList.getItem(name);
			if (p != null)
			{
				allParamsList.put(p.getName(), p);
				if (!p.getRealValue().equals(value))
				{
					p.setValue(value);
					changedParamsList.put(p.getName(),p);
				}
			}
		}

	}
}
