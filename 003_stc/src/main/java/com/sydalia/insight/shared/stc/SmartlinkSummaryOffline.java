package com.sydalia.insight.shared.stc;

import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.jdom.Document;
import org.jdom.Element;

public class SmartlinkSummaryOffline {
	SmartlinkLoggerInterface SmartlinkLogger;
	String techId;
	String currentPath;
	String instanceName;
	String serverName;

	SmartlinkSummary smartlinkSummary = null;

	int durationOverExecutionForTopNGrade;
	int topnNoFilterActiveThreshold;



	// Constructors
	public SmartlinkSummaryOffline(SmartlinkLoggerInterface logger) {
		SmartlinkLogger = logger;
	}

	public SmartlinkSummaryOffline(String aTechId, String aCurrentPath, SmartlinkLoggerInterface aLogger) {
		SmartlinkLogger = aLogger;
		techId = aTechId;
		currentPath = aCurrentPath;
		smartlinkSummary = new SmartlinkSummary(techId, SmartlinkLogger);
		smartlinkSummary.initPrevFolder(aCurrentPath);
		try
		{
			String regPath = "/registry/products/insight/focalpoint/stc/";
			durationOverExecutionForTopNGrade = QuickRegistry.getValueInt(regPath + "topn-duration-over-execution-grade");
			topnNoFilterActiveThreshold = QuickRegistry.getValueInt(regPath + "topn-no-filter-active-threshold");
		}
		catch(PssInternalException e)
		{
			SmartlinkLogger.logSevere("3010507", "Failed to read topN threshold from registry. TopN filtering will be disabled!", null, e);
			// Only the grade gets a fallback value here. If the first read succeeded but the
			// second failed, topnNoFilterActiveThreshold stays 0. With 0, any action that has
			// active executions is exempt from TopN deletion.
			durationOverExecutionForTopNGrade =2;
		}
	}// SmartlinkSummaryOffline

	public boolean createSummaryFile(String pathName, String fileNamePrefix){

		String SummaryFileName = pathName + fileNamePrefix + ".ssa";
		Matcher m = StcConstants.STC_FILENAME_PATTERN.matcher(fileNamePrefix);
		String localTechId;
		String localInstanceId;
		long ts;
		String css;

		if (m.find())
		{
			localTechId = m.group(1);
			localInstanceId = m.group(2);
			ts = Long.valueOf(m.group(3)).longValue();
			css = m.group(4);
			if (smartlinkSummary != null)
			{
				smartlinkSummary.initSlice(ts, false, localInstanceId, css);
			}
			else
			{
				smartlinkSummary = new SmartlinkSummary(localTechId, localInstanceId, ts, SmartlinkLogger, css);
				smartlinkSummary.initPrevFolder(pathName);
			}
		}
		else
		{
			SmartlinkLogger.logSevere("3010492", "Error on files handling", new String[]{fileNamePrefix,SummaryFileName});
			return false;
		}

		File file = new File(SummaryFileName);
		if (file.exists())
		{
			boolean isDeleted = file.delete();
			if (isDeleted == false)
			{
				SmartlinkLogger.logSevere("3010495","Unable to delete file", new String[]{file.getPath()});
				return false;
			}
		}

		// The name ends in ".ssa", so cutting the last two characters and adding "ok" gives the
		// ".sok" stamp for this summary. Both the summary and its stamp are removed before the
		// summary is rebuilt.
		String SummaryFileNameDOK = SummaryFileName.substring(0, SummaryFileName.length() - 2) + "ok";
		file = new File(SummaryFileNameDOK);
		if (file.exists())
		{
			boolean isDeleted = file.delete();
			if (isDeleted == false)
			{
				SmartlinkLogger.logSevere("3010495","Unable to delete file", new String[]{file.getPath()});
				return false;
			}
		}

		// Only .dsa files that have a matching .dok stamp are loaded. When there are none, the
		// method returns false and deletes nothing.
		List filesList = GetStampFilesList(pathName, fileNamePrefix);
		if (filesList.size()==0)
			return false;

		for(Iterator it=filesList.iterator(); it.hasNext();)
		{
			smartlinkSummary.LoadFile((String)it.next(), SummaryFileName);
		}

		smartlinkSummary.Filter();
		smartlinkSummary.SaveSummary(SummaryFileName, null);

		// Input files are deleted only after SaveSummary. A failed delete is logged but does not
		// change the return value.
		deleteDsaFiles(filesList);

		return true;
	} //createSummaryFile

	public boolean Summary(String pathName, String fileNamePrefix) {
		boolean bSuccess = false;

		// Server time summary is always used
		boolean bIsSTS = true;

		// bIsSTS is always true, so createSummaryFile is never reached from here.
		if (bIsSTS) {
			bSuccess = stsSummary(pathName,fileNamePrefix);
		} else {
			bSuccess = createSummaryFile(pathName, fileNamePrefix);// Regular Streams
		}

		return bSuccess;
	}// Summary
	/*
	 * Performs a Summary of a STS stream: loads, filters (including topN) and saves the data to STS.
	 * @param aPathName - the path of the DSA files to be summarized.
	 * @param aFilePrefix - the stream name.
	 */
	public boolean stsSummary(String aPathName, String aFilePrefix) {
		String localTechId;
		String localInstanceId;
		long ts;
		String css;

		Matcher m = StcConstants.STC_FILENAME_PATTERN.matcher(aFilePrefix);

		if (m.find())
		{
			localTechId = m.group(1);
			localInstanceId = m.group(2);
			ts = Long.valueOf(m.group(3)).longValue();
			css = m.group(4);
			if (techId == null)
				techId = localTechId;
			if (smartlinkSummary != null)
			{
				// A summary object that already exists is reused for the new slice instead of
				// being rebuilt. The true flag marks this slice as a server time summary, where
				// createSummaryFile passes false.
				smartlinkSummary.initSlice(ts, true, localInstanceId, css);
			}
			else
			{
				smartlinkSummary = new SmartlinkSummary(localTechId, localInstanceId, ts, SmartlinkLogger, css);
				smartlinkSummary.initPrevFolder(aPathName);
			}
		}
		else
		{
			SmartlinkLogger.logSevere("3010499", "Wrong DSA file format name", new String[]{aFilePrefix, (aPathName + aFilePrefix + ".dsa")});
			// A stream name that does not match the pattern can never be summarized. Its .dsa and
			// .dok files are removed so they are not picked up again; the results of those deletes
			// are ignored.
			File delDsaFile = new File( (aPathName + aFilePrefix + ".dsa") );
			File delDokFile = new File( (aPathName + aFilePrefix + ".dok") );
			if(delDsaFile.exists())
			{
				delDsaFile.delete();
			}
			if(delDokFile.exists())
			{
				delDokFile.delete();
			}
			return false;
		}

		List filesList = GetStampFilesList(aPathName, aFilePrefix);
		if (filesList.size()==0)
			return false;

		for(Iterator iterator=filesList.iterator(); iterator.hasNext();)
		{
			smartlinkSummary.stsLoadFile ((String)iterator.next());
		}
		smartlinkSummary.Filter();

		// filter the top n slow actions
		int threshold = -1;
		try
		{
			// A failure here is logged and leaves threshold at -1, which turns TopN filtering off
			// for this slice. The summary is still saved.
			threshold = getThreshold(localInstanceId);
		}
		catch(PssInternalException e)
		{
			SmartlinkLogger.logSevere("3010507", "Failed to read topN threshold from registry. TopN filtering will be disabled!", null, e);
		}
		SmartlinkLogger.logFine(techId + " topN threshold = " + threshold);
		try{
			if (threshold>-1)
			{
				filterTopN(threshold, smartlinkSummary.actions);
			}
			smartlinkSummary.saveSummaryToSts();
		}
		catch(PssInternalException e){
			SmartlinkLogger.logSevere("3010503", "Couldn't load summarized data.", new String[]{aPathName + aFilePrefix + ".dsa"},e);
			return false;
		}

		return true;

	}// stsSummary

	/**
	 * Calculates the filtering threshold for the TopN filters based on registry and configuration information (for J2EE).
	 * For some techs the value is retrieved from the registry and is independent of the instance id.
	 * For others a uniform percentage of the system wide value (in collector.xml) is done
	 * @param aLocalInstanceId - the instance id that the summary file belong to
	 * @return the topn threshold
	 * @throws PssInternalException if the registry or the configuration could not be read
	 */
	private int getThreshold(String aLocalInstanceId) throws PssInternalException {
		boolean isJ2ee = techId.equals("JE");
		String registryPath = "/registry/products/insight/focalpoint/stc/";
		// A registry value of 0 means "not set". Only JE then derives its threshold from
		// collector.xml. For other techs 0 is returned as is, so every root past index 0 becomes a
		// deletion candidate.
		int threshold = QuickRegistry.getValueIntWithDefault(registryPath + (isJ2ee ? "j2ee-topn-threshold" :"dotnet-topn-threshold"), 0);
		if (threshold == 0 && isJ2ee)
		{
			float percentage = (float)QuickRegistry.getValueIntWithDefault(registryPath + "j2ee-topn-threshold-percentage",50);
			percentage /= 100.0f;
			// This fills instanceName and serverName, which the collector.xml lookup just below
			// depends on. The call must therefore come before the FilesHandler is built.
			loadInstanceAndServerName(aLocalInstanceId);
			FilesHandler filesHandler = new FilesHandler(serverName);
			String content = filesHandler.getFileContent("/products/j2ee/config/" + instanceName + "/collector.xml");
			Element element = XmlBuilder.loadString(content).getRoot().getChild("filteringMaxInvocationTrees");
			if (element == null)
				throw new PssInternalException("Could not find tag filteringMaxInvocationTrees");
			// The threshold is a percentage of the system-wide maximum, truncated toward zero.
			// Example: filteringMaxInvocationTrees 300 at the default 50% gives 150.
			threshold = (int)(Integer.parseInt(element.getText())*percentage);
		}
		return threshold;
	}

	/**
	 * Accesses insight database in order to retrieve instance name and host name
	 * @param anInstanceId
	 * @throws RetrieverException
	 */
	private void loadInstanceAndServerName(String anInstanceId) throws RetrieverException
	{
		Hashtable parameters = new Hashtable();
		parameters.put("~instanceIds~", anInstanceId);

		// Build a request
		QueriesBuilder queryBuilder = new QueriesBuilder("IS", true);
		queryBuilder.addPreDefinedRequest("getInstanceAndServerName", "getInstanceAndServerName",null, null,
                "ps_is_predefined_queries.xml",null, parameters, null);
		Document response = queryBuilder.sendRequestToFocal();
		String error = getQueryError(response);
		if (error != null)
			throw new RetrieverException("Error occurred in query: " + error);

		// Only the first row is used. An empty rowset makes get(0) throw instead of returning a
		// RetrieverException.
		Element curr = (Element) response.getRootElement().getChild("rowset").getChildren("row").get(0);
		instanceName = curr.getChildText("INCE_NAME");
		serverName = curr.getChildText("INSM_NAME");
	}

	/**
	 * Parses the response from insight DB
	 * @param aResponse - the response document
	 * @return response error (if any)
	 */
	private String getQueryError(Document aResponse)
	{
		StringBuffer error = new StringBuffer();
		Element rowsetsElement = aResponse.getRootElement().getChild("rowsets");

		if (rowsetsElement != null) {
			Element errorElement = rowsetsElement.getChild("error");

			if(errorElement != null) {
				Element description = errorElement.getChild("description");

				if(description != null) {
					error.append(description.getText()).append(", ");
				}
			}
		}

		// A query error can be reported under rowsets/error or under rowset/error, so both places
		// are collected into one message. null means neither place held any error text.
		rowsetsElement = aResponse.getRootElement();
		if(rowsetsElement != null) {
			Element rowset = rowsetsElement.getChild("rowset");
			if(rowset != null) {
				Element errorElement = rowset.getChild("error");
				if(errorElement != null) {
					Element code = errorElement.getChild("code");

					if(code != null) {
						error.append(code.getText()).append(", ");
					}

					Element description = errorElement.getChild("description");
					if(description != null) {
						error.append(description.getText());
					}
				}
			}
		}

		return (error.length() > 0 ? error.toString() : null);
	}

	/**
	 * Receives a map of Action objects and filters the topN root ones using the threshold.
	 * It deletes the non required Action objects. It does not touch their children.
	 * @param aThreshold - threshold according to which those values are filtered
	 * @param aMap - map of actions
	 * @throws PssInternalException
	 */
	private void filterTopN(int aThreshold, Map aMap) throws PssInternalException {
		List rootValues = getListOfRootActions(aMap);
		// if there aren't enough root actions there is no need to filter.
		if (rootValues.size() <= aThreshold)
			return;

		Comparator comparator = new Comparator(){
			public int compare(Object o1, Object o2){
				Action a1 = (Action)o1;
				Action a2 = (Action)o2;

				// A grade of 0.0 is taken to mean "not computed yet". It is worked out lazily and
				// stored on the Action, so each action's grade is computed once per sort. An
				// action whose real grade is 0.0 is recomputed on every comparison.
				if (a1.TopNGrade == 0.0) a1.TopNGrade = SmartlinkStsFilteringUtil.calcFilteringGrade(a1.completeExecutions, a1.completeDuration, 0.0, 0.0,durationOverExecutionForTopNGrade,0);
				if (a2.TopNGrade == 0.0) a2.TopNGrade = SmartlinkStsFilteringUtil.calcFilteringGrade(a2.completeExecutions, a2.completeDuration, 0.0, 0.0,durationOverExecutionForTopNGrade,0);

				boolean sameDuration = a1.TopNGrade - a2.TopNGrade == 0.0;
				// The order is by grade, highest first. Ties fall back to currentFullColor so that
				// equal grades still sort in a fixed order.
				return (sameDuration ? a1.currentFullColor.compareTo(a2.currentFullColor) : (a1.TopNGrade < a2.TopNGrade ? 1 : (a1.TopNGrade > a2.TopNGrade ? -1 : 0)));
			}
		};
		Collections.sort(rootValues, comparator);
		// Sorting puts the highest TopNGrade first, so after the sort the first aThreshold entries
		// are the ones kept. Here binarySearch finds a position whose entry compares equal to the
		// entry at aThreshold. That position can be earlier when several entries tie on grade and
		// color, which can drop more than the entries past the threshold. Example: 12 roots with
		// aThreshold 10 mark the roots at positions 10 and 11 for deletion.
		int index = Collections.binarySearch(rootValues, rootValues.get(aThreshold), comparator);
		// This subList is a view over the sorted rootValues. The loop below removes entries from
		// aMap, not from this list, so iterating the view stays valid.
		List actionsToDelete = rootValues.subList(index, rootValues.size());
		SmartlinkLogger.logFine("These are all the " + techId + " root actions: ", rootValues);
		SmartlinkLogger.logFine("These actions will be deleted: ", actionsToDelete);
		Collection values = aMap.values();
		for (Iterator iterator = actionsToDelete.iterator(); iterator.hasNext();) {
			Action action = (Action) iterator.next();
			// keep actions whose share of active executions exceeds the threshold (percent), remove the rest
			if (!(action.activeExecutions > 0 && (double) action.activeExecutions/(action.activeExecutions + action.completeExecutions) > topnNoFilterActiveThreshold/100.0))
			{
				// Removing through the values() view takes the entry out of aMap itself. Only root
				// Actions are removed; their children stay in the map.
				values.remove(action);
			}
		}
	}

	/**
	 * Given a map of action extracts all the roots represented as Actions (not Strings)
	 * @param aMap - a map whose values are Action objects.
	 * @return - a list with root actions
	 */
	private List getListOfRootActions(Map aMap) {
		List result = new ArrayList();
		for (Iterator iterator = aMap.values().iterator(); iterator.hasNext();) {
			Action action = (Action) iterator.next();
			if (action.isRoot())
			{
				result.add(action);
			}
		}
		return result;
	}

	private void deleteDsaFiles(List filesList)
	{
		File delFile;
		String fileNameDSA;
		String fileNameDOK;

		for (Iterator df=filesList.iterator(); df.hasNext();)
		{
			fileNameDSA = (String)df.next();
			// The ".dsa" suffix is swapped for ".dok" to reach the stamp file that belongs to this
			// data file.
			fileNameDOK = fileNameDSA.substring(0, fileNameDSA.length() - 3) + "dok";

			delFile = new File( fileNameDSA );
			if(delFile.exists())
			{
				boolean isDeleted = delFile.delete();
				if (isDeleted == false)
				{
					SmartlinkLogger.logSevere("3010495","Unable to delete file", new String[]{delFile.getPath()});
				}
			}

			delFile = new File( fileNameDOK );
			if(delFile.exists())
			{
				boolean isDeleted = delFile.delete();
				if (isDeleted == false)
				{
					SmartlinkLogger.logSevere("3010495","Unable to delete file", new String[]{delFile.getPath()});
				}
			}
		}
	}

	/**
	 * The method gets a list of dsa files with the required path
	 * that belong to the required stream name and keeps only those
	 * that have a stamp file with the same name (dok instead of dsa suffix)
	 * @param pathName - Path for the files
	 * @param fileNamePrefix - Stream name
	 * @return - list of full paths of dsa files which have stamp files
	 */
	private List GetStampFilesList(String pathName, String fileNamePrefix)
	{
		List ansList = new ArrayList();

		File file = new File(pathName);
		// The pattern is the prefix followed by anything and ending in .dsa. Regex characters in
		// the prefix are not escaped. file.list returns null when pathName is not a readable
		// directory.
		String[] filesList = file.list(new RegExFilenameFilter(fileNamePrefix + ".*\\.dsa$"));
		int fileNameLength;
		for (int i = 0; i < filesList.length; i++)
		{
			fileNameLength = filesList[i].length();
			file = new File(pathName + filesList[i].substring(0, fileNameLength - 3) + "dok");
			if (file.exists())
			{
				// pathName is joined directly to the file name, so it is expected to end with a
				// separator.
				ansList.add(pathName + filesList[i]);
			}
		}
		return ansList;
	}
}//SmartlinkSummaryOffline
