package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Task that samples one metric for its parent node, by a stored procedure or an OS script, and
 * stores the rows in currResultTable as string arrays.
 */
public class Indicator extends Task 
{
	public String indicatorId;
	public String samplerName = "sampler name not initialized";
	public JKMNode parentNode;
	public double warning;
	public double critical;
	public long sampleRate;
	public long samplePeriod;
	//Top N parameter
	public int topN = 50;
	public String includeList[] = new String[0];
	public String excludeList[] = new String[0];
	//Parameters 
	Hashtable<String, String> paramHash = new Hashtable<String, String>();
	//Results array
	String currResultTable[][] = (String[][]) null;
	//Processing type - NONE no special processing, COMBINED the first rowset holds the parameters
	private String processingType = "NONE";
	private double minValueToSample;
	private String includeExcludeColumn;
	private boolean noDataFound = false;
	private static LogServices m_logger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT", true);
	private long sampleRangeStartTime = -1;
	private long sampleRangeEndTime = -1;
	private String indicatorName;

	/**
	 * Multiple XML list of columns i.e.
	 *  <predicate>
	 *   <first-arg arg-type="column">
	 *    <column name="OBJECT_NAME"/>
	 *   </first-arg>
	 *   <operator>like</operator>
	 *   <second-arg arg-type="value">
	 *    <data>SYSTEM%</data>
	 *   </second-arg>
	 *  </predicate>
	 */
	private String replaceMultipleXmlLists(String srcStr) {

		// Each occurrence of the token becomes one predicate per list entry, so an empty list
		// removes the token. The search always continues in the remaining tail, so inserted
		// predicates are never rescanned.
		String resultStr = "";
		int result;

		//{@MULTIPLE_XML_INCLUDE_LIST}
		result = srcStr.indexOf("@MULTIPLE_XML_INCLUDE_LIST");
		while (-1 != result) {

			resultStr += srcStr.substring(0, result);

			// The "OR" product gets lowercase "like" and "not-like"; every other product gets
			// "LIKE" and "NOTLIKE". Keep the two branches in step when editing the predicate
			// layout.
			if (parentNode.nodeProduct.equalsIgnoreCase("OR")) {
				for (int i=0; i<includeList.length; i++) {

					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""+includeExcludeColumn+"\"/></first-arg>";
					resultStr += "<operator>like</operator><second-arg arg-type=\"value\">";
					resultStr += "<data>"+includeList[i]+"</data></second-arg></predicate>";
				}
			} else {
				for (int i=0; i<includeList.length; i++) {

					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""+includeExcludeColumn+"\"/></first-arg>";
					resultStr += "<operator>LIKE</operator><second-arg arg-type=\"value\">";
					resultStr += "<data>"+includeList[i]+"</data></second-arg></predicate>";
				}
			}
			srcStr = srcStr.substring(result+"@MULTIPLE_XML_INCLUDE_LIST".length());
			result = srcStr.indexOf("@MULTIPLE_XML_INCLUDE_LIST");
		}
		// Text after the last token is appended unchanged. With no token, the input comes back as
		// is.
		resultStr += srcStr;
		srcStr = resultStr;

		//{@MULTIPLE_XML_EXCLUDE_LIST}
		result = srcStr.indexOf("@MULTIPLE_XML_EXCLUDE_LIST");
		// Must be reset here, or the include pass's output would be written twice.
		resultStr = "";
		while (-1 != result) {

			resultStr += srcStr.substring(0, result);

			if (parentNode.nodeProduct.equalsIgnoreCase("OR")) {
				for (int i=0; i<excludeList.length; i++) {
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""+includeExcludeColumn+"\"/></first-arg>";
					resultStr += "<operator>not-like</operator><second-arg arg-type=\"value\">";
					resultStr += "<data>"+excludeList[i]+"</data></second-arg></predicate>";
				}
			} else {
				for (int i=0; i<excludeList.length; i++) {
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""+includeExcludeColumn+"\"/></first-arg>";
					resultStr += "<operator>NOTLIKE</operator><second-arg arg-type=\"value\">";
					resultStr += "<data>"+excludeList[i]+"</data></second-arg></predicate>";
				}
			}
			srcStr = srcStr.substring(result+"@MULTIPLE_XML_EXCLUDE_LIST".length());
			result = srcStr.indexOf("@MULTIPLE_XML_EXCLUDE_LIST");
		}
		resultStr += srcStr;
		srcStr = resultStr;

		return srcStr;
	}	


	/**
	 * Sample the indicator by running a user defined stored procedure
	 * (MSSQL instances are sampled by a script)
	 */
	private int sampleIndicatorByStoredProcedure()  {

		try {
			// "SQ" instances never use the focal request below. Any exception from the script path
			// maps to 204, the same code as a parse failure here.
			if (parentNode.nodeTechnologyId.equals("SQ")) {
				return sampleMSSQLIndicatorStoredProcedureByScript();
			}
		} catch (Exception e) {
			m_logger.finer("3520125: "+samplerName+": Error sampling The MSSQL stored procedure indicator by running a script", e);
			// Return codes: 0 means sampled or no data, 201 means the request failed or got no
			// reply, 203 means the reply carried an error, and 204 means an exception while
			// sampling or parsing.
			return 204;
		}

		MetaDataBuilder mtbd = null;
		QueriesBuilder qb = null;
		Hashtable<String, String> ht = null;
		Document xmlDoc = null;
		String xmlIn = null;

		try {
			String query = getConvertedApi();
			qb = new QueriesBuilder(parentNode.nodeInstance+"-"+parentNode.nodeServer, false);
			mtbd = new MetaDataBuilder();
			// The load config timeout is narrowed to int for the builder.
			mtbd.setTimeout((int) getLoadConfig().getTimeout());
			ht = new Hashtable<String, String>();
			// The converted API string is passed as the procedure name for the
			// "UdfStoredProcedure" request.
			ht.put("~FUNCTION_NAME~", query);
			qb.addPreDefinedRequest("500", "UdfStoredProcedure", null, null, "or_pulse.xml", mtbd, ht, null);
			xmlDoc = qb.runRequestInFocal();
		} catch (Exception e) {
			m_logger.log(2, "3520126", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			return 201;
		}

		if (null == xmlDoc) {
			m_logger.log(2, "3520127", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
			return 201;
		}

		xmlIn = new XMLOutputter().outputString(xmlDoc);
		if (m_logger.finerActive()) {
			m_logger.finer("3520128:"+samplerName+":Recieved xml reply from run user define stored procedure (UdfStoredProcedure):"+xmlIn);
		}

		try {
			Element xmlRootElement = xmlDoc.getRootElement();
			Vector<String> stringVec = new Vector<String>();
			Vector<String[]> linesVec = new Vector<String[]>();
			int rowsetCounter = 0;

			if (true == checkForXmlErrors(xmlRootElement, xmlIn)) {
				// With no data found the method still returns success, but currResultTable keeps
				// whatever the previous sample left in it.
				if (noDataFound) {
					return 0;
				}
				return 203;
			}

			List<?> xmlRowsetList = xmlRootElement.getChildren("rowset");

			//The first rowset holds the parameters
			if (processingType.equals("COMBINED")) {
				// A reply without the expected rowset throws here and ends as 204.
				Element xmlRowsetElement = (Element) xmlRowsetList.get(rowsetCounter);
				if (true == checkForXmlErrors(xmlRowsetElement, xmlIn)) {
					if (noDataFound) {
						return 0;
					}
					return 203;
				}
				List<?> xmlRowList = xmlRowsetElement.getChildren("row");
				paramHash = new Hashtable<String, String>();
				// rowsetCounter is still 0 here, so only the first row of the parameter rowset is
				// read.
				Element xmlRowElement = (Element) xmlRowList.get(rowsetCounter);
				List<?> xmlItemsList = xmlRowElement.getChildren();
				for (int j=0; j<xmlItemsList.size(); j++) {
					Element xmlItemElement = (Element) xmlItemsList.get(j);
					String textValue = xmlItemElement.getText();
					// Element names have '-' turned into '_' as keys; a repeated name keeps the
					// last value.
					paramHash.put(xmlItemElement.getName().replace('-', '_'), textValue);
				}
				// The data rowset follows the parameter rowset, so it is read at index 1 in
				// COMBINED mode and at index 0 otherwise.
				rowsetCounter++;
			}

			Element xmlRowsetElement = (Element) xmlRowsetList.get(rowsetCounter);
			if (true == checkForXmlErrors(xmlRowsetElement, xmlIn)) {
				if (noDataFound) {
					return 0;
				}
				return 203;
			}

			List<?> xmlRowList = xmlRowsetElement.getChildren("row");
			for (int i=0; i<xmlRowList.size(); i++) {
				// stringVec is reused for every row. Each row is copied into its own array, so
				// stored lines never share storage.
				stringVec.removeAllElements();
				Element xmlRowElement = (Element) xmlRowList.get(i);
				List<?> xmlItemsList = xmlRowElement.getChildren();
				for (int j=0; j<xmlItemsList.size(); j++) {
					Element xmlItemElement = (Element) xmlItemsList.get(j);
					String textValue = xmlItemElement.getText();
					stringVec.addElement(textValue);
				}
				int elements = stringVec.size();
				String line[] = new String[elements];
				for (int j=0; j<elements; j++) {
					line[j] = stringVec.elementAt(j);
				}
				linesVec.addElement(line);
			}

			int elements = linesVec.size();
			if (elements > 0) {
				currResultTable = new String[elements][];
				for (int i=0; i<elements; i++) {
					currResultTable[i] = linesVec.elementAt(i);
				}
			} else {
				// An empty rowset leaves a null table, not a zero-length one.
				currResultTable = (String[][]) null;
			}
			return 0;
		} catch (Exception e) {
			m_logger.log(2, "3520129", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			return 204;
		}
	}

	/**
	 * Sample the indicator by running an OS script from the user program path
	 */
	private int sampleIndicatorByScript()  {

		String xmlOut = "";
		try {
			xmlOut = getConvertedApi();
			// The check runs on the bare converted API, before the user program path is prefixed.
			xmlOut = Util.securityCheck(xmlOut);
			xmlOut = Util.USER_PROGRAM_PATH + xmlOut;
			if (m_logger.finerActive()) {
				m_logger.finer("3520130:"+samplerName+":Sample os srcipt type by running:"+xmlOut);
			}
			Vector<String[]> outputLines = executeFile(xmlOut);
			// A null result from executeFile is a failure (204). An empty output instead gives a
			// zero-length table.
			if (null == outputLines) {
				m_logger.log(2, "3520131", new Object[]{samplerName, xmlOut}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				return 204;
			}
			int linesNo = outputLines.size();
			currResultTable = new String[linesNo][];
			for (int i=0; i<linesNo; i++) {
				currResultTable[i] = outputLines.elementAt(i);
			}
			return 0;
		} catch (Exception e) {
			// xmlOut holds whatever stage it reached before the exception, so the log shows the
			// path as far as it was built.
			m_logger.log(2, "3520132", new Object[]{samplerName, indicatorName, indicatorId, xmlOut, xmlOut}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			return 204;
		}
	}

	
	
	/**
	 * Replace the @ and $ dynamic parameters
	 */
	protected String convertDynamicIndParameters(String srcStr)   {

		// "@" tokens are replaced before "$" tokens. A value inserted by the first pass that
		// contains "$" is therefore also subject to the second pass.
		srcStr = convertDynamicIndStrudelParameters(srcStr);
		srcStr = convertDynamicIndDollarParameters(srcStr);

		return srcStr;
	}

	/**
	 * Replace the @ dynamic parameters
	 */
	private String convertDynamicIndStrudelParameters(String srcStr)   {

		//Check @
		int result = srcStr.indexOf("@");
		// With no "@" anywhere, every replacement below is skipped.
		if (-1 != result) {
			//Sampling period
			srcStr = replace(srcStr, "@SAMPLING_PERIOD",Long.toString(samplePeriod/60000));
			//Sampling rate
			srcStr = replace(srcStr, "@SAMPLING_RATE",Long.toString(sampleRate/60000));
			//The warning threshold
			srcStr = replace(srcStr, "@WARNING_THRESHOLD",Double.toString(warning));
			//The critical threshold
			srcStr = replace(srcStr, "@CRITICAL_THRESHOLD",Double.toString(critical));
			//min_value
			srcStr = replace(srcStr, "@MIN_VALUE",Double.toString(minValueToSample));
			//Include list
			srcStr = replace(srcStr, "@INCLUDE_LIST",getString(includeList));
			//Exclude list
			srcStr = replace(srcStr, "@EXCLUDE_LIST",getString(excludeList));

			//instance_id
			srcStr = replace(srcStr, "@INSTANCE_ID",parentNode.nodeInstanceId);
			//instance_name
			srcStr = replace(srcStr, "@INSTANCE_NAME",parentNode.nodeInstance);
			//instance_server_machine_name
			srcStr = replace(srcStr, "@SERVER_MACHINE_NAME",parentNode.nodeServer);
			//The TopN parameter
			srcStr = replace(srcStr, "@FETCH_ROWS", String.valueOf(topN));
			//MetricId
			srcStr = replace(srcStr, "@METRIC_ID", indicatorId);
			//MetricName
			srcStr = replace(srcStr, "@METRIC_NAME", indicatorName);
			//instance_server_machine_name
			srcStr = replace(srcStr, "@INSTANCE_SERVER_MACHINE_NAME", parentNode.nodeServer);
			//Instance Technology type
			srcStr = replace(srcStr, "@TECHNOLOGY_CODE", parentNode.nodeTechnologyId);

			//Time range start/end
			srcStr = replace(srcStr, "@ANSI_TIME_SLICE_END_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));
			// Start and end come from sampleRangeStartTime and sampleRangeEndTime, both -1 until
			// they are set. The slice, none-slice and current-time tokens all take these same two
			// values.
			srcStr = replace(srcStr, "@ANSI_TIME_SLICE_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "@ANSI_NONE_TIME_SLICE_END_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));
			srcStr = replace(srcStr, "@ANSI_NONE_TIME_SLICE_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "@ANSI_SAMPLING_PERIOD_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "@ANSI_CURRENT_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));

			// Raw epoch milliseconds, for example 1000 for one second after the epoch.
			srcStr = replace(srcStr, "@MILLISECONDS_TIME_SLICE_END_TIME", Long.toString(sampleRangeEndTime));
			srcStr = replace(srcStr, "@MILLISECONDS_TIME_SLICE_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "@MILLISECONDS_NONE_TIME_SLICE_END_TIME", Long.toString(sampleRangeEndTime));
			srcStr = replace(srcStr, "@MILLISECONDS_NONE_TIME_SLICE_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "@MILLISECONDS_SAMPLING_PERIOD_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "@MILLISECONDS_CURRENT_TIME", Long.toString(sampleRangeEndTime));


			//List of each column <|value1<|value2<|value3
			srcStr = replaceMultipleLists(srcStr);
			//Multiple XML list of columns
			srcStr = replaceMultipleXmlLists(srcStr);
			//max_items
			srcStr = getMaxItems(srcStr);

			//Check and enable replace columns
			srcStr = replaceNextConditionXmlLists(srcStr);

			// The filter tokens are built from the lists only after the column and list
			// replacements above have run.
			srcStr = replace(srcStr, "@FILTER_EXCLUDE_LIST",builtFilterXmlExcludePredicates());
			srcStr = replace(srcStr, "@FILTER_INCLUDE_LIST",builtFilterXmlIncludePredicates());
			srcStr = replace(srcStr, "@FILTER_INCLUDE_EXCLUDE_LIST",builtFilterXmlIncludeExcludePredicates());
			srcStr = replace(srcStr, "@MULTIPLE_COLUMN_AS_IS_EXCLUDE_LIST",buildMultipleExcludeAsIsPredicates());
		}

		return srcStr;
	}

	/**
	 * Replace the $ dynamic parameters
	 */
	private String convertDynamicIndDollarParameters(String srcStr)   {

		//Check For Dollars
		int result = srcStr.indexOf("$");
		// With no "$" anywhere, every replacement below is skipped.
		if (-1 != result) {
			//Sampling period
			srcStr = replace(srcStr, "$SAMPLING_PERIOD",Long.toString(samplePeriod/60000));
			//Sampling rate
			srcStr = replace(srcStr, "$SAMPLING_RATE",Long.toString(sampleRate/60000));
			//The warning threshold
			srcStr = replace(srcStr, "$NEAR_CRITICAL_THRESHOLD",Double.toString(warning));
			//The critical threshold
			srcStr = replace(srcStr, "$CRITICAL_THRESHOLD",Double.toString(critical));
			//min_value
			srcStr = replace(srcStr, "$MIN_VALUE",Double.toString(minValueToSample));
			//Include list
			srcStr = replace(srcStr, "$INCLUDE_LIST",getString(includeList));
			//Exclude list
			srcStr = replace(srcStr, "$EXCLUDE_LIST",getString(excludeList));

			//instance_id
			srcStr = replace(srcStr, "$INSTANCE_ID",parentNode.nodeInstanceId);
			//instance_name
			srcStr = replace(srcStr, "$INSTANCE_NAME",parentNode.nodeInstance);
			//instance_server_machine_name
			srcStr = replace(srcStr, "$SERVER_MACHINE_NAME",parentNode.nodeServer);
			//The TopN parameter
			srcStr = replace(srcStr, "$FETCH_ROWS", String.valueOf(topN));
			//MetricId
			srcStr = replace(srcStr, "$METRIC_ID", indicatorId);
			//MetricName
			srcStr = replace(srcStr, "$METRIC_NAME", indicatorName);
			//instance_server_machine_name
			srcStr = replace(srcStr, "$INSTANCE_SERVER_MACHINE_NAME", parentNode.nodeServer);
			//Instance Technology type
			srcStr = replace(srcStr, "$TECHNOLOGY_CODE", parentNode.nodeTechnologyId);

			//Time range start/end
			srcStr = replace(srcStr, "$ANSI_TIME_SLICE_END_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));
			// Same time mapping as the "@" set: start and end are the only two values used.
			srcStr = replace(srcStr, "$ANSI_TIME_SLICE_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "$ANSI_NONE_TIME_SLICE_END_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));
			srcStr = replace(srcStr, "$ANSI_NONE_TIME_SLICE_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "$ANSI_SAMPLING_PERIOD_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "$ANSI_CURRENT_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));

			srcStr = replace(srcStr, "$MILLISECONDS_TIME_SLICE_END_TIME", Long.toString(sampleRangeEndTime));
			srcStr = replace(srcStr, "$MILLISECONDS_TIME_SLICE_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "$MILLISECONDS_NONE_TIME_SLICE_END_TIME", Long.toString(sampleRangeEndTime));
			srcStr = replace(srcStr, "$MILLISECONDS_NONE_TIME_SLICE_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "$MILLISECONDS_SAMPLING_PERIOD_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "$MILLISECONDS_CURRENT_TIME", Long.toString(sampleRangeEndTime));

			//List of each column <|value1<|value2<|value3
			srcStr = replaceMultipleDollarLists(srcStr);
			//Multiple XML list of columns
			srcStr = replaceMultipleDollarXmlLists(srcStr);
			//max_items
			srcStr = getMaxDollarItems(srcStr);

			//Check and enable replace columns
			srcStr = replaceNextConditionXmlListsDollar(srcStr);

			// Unlike the "@" pass, there is no as-is exclude list token in the "$" set.
			srcStr = replace(srcStr, "$FILTER_EXCLUDE_LIST",builtFilterXmlExcludePredicates());
			srcStr = replace(srcStr, "$FILTER_INCLUDE_LIST",builtFilterXmlIncludePredicates());
			srcStr = replace(srcStr, "$FILTER_INCLUDE_EXCLUDE_LIST",builtFilterXmlIncludeExcludePredicates());
		}

		return srcStr;
	}
}
