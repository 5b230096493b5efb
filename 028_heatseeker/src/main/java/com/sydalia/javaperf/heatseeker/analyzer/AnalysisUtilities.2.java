package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.policy.AbstractPolicy;
import com.sydalia.javaperf.heatseeker.policy.ExcludeMethodList;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import com.sydalia.javaperf.heatseeker.policy.IncludeMethodList;
import com.sydalia.javaperf.heatseeker.policy.Method;
import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.io.Path;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities {
	private static HashMap instrumentCallsFromMethodToMethodHashMap = null;
	private static HashMap instrumentCallsByMethodHashMap = null;
	private static HashMap instrumentMethodHashMap = null;
	private static HashMap ignoreMethodHashMap = null;
	private static HashMap ignoreCallsByMethodHashMap = null;
	private static HashMap ignoreCallsFromMethodToMethodHashMap = null;
	private static HashMap disableMethodHashMap = null;
	private static HashMap disableCallsByMethodHashMap = null;
	private static HashMap disableCallsFromMethodToMethodHashMap = null;
	public static HashMap excludeWorkTimeList = null;
	public static HashMap excludeBudgetList = null;
	public static HashMap includeSRRootList = null;
	private static HashMap allMethodsWithSignatureHashMap = null;
	private static HashMap allMethodHashMap = null;
	private static HashMap allMethod_called_from_map = null;
	private static HashMap top_level_sr_map = null;
	private static HashMap blownBudgetMethodHashMap = null;
	private static HashMap blownBudgetMethodInvocationHashMap = null;
	private static ArrayList interestingWorkTimeMethodArrayList = null;
	private static ArrayList interestingExecTimeMethodArrayList = null;
	private static HashMap logger_call_map = null;
	private static long logger_call_count = 0;
	private static long logger_call_exectime = 0;
	private static double logger_call_avg_time = 0;
	private static long application_sr_worktime = 0;
	private static ArrayList SRsubgraphMethodList = null;
	private static long application_nonsr_worktime = 0;
	private static ArrayList OthersubgraphMethodList = null;
	private static ArrayList InfrasubgraphMethodList = null;
	private static HashMap threadNodeBeenThereMap = null;
	private static HashMap srNodeBeenThereMap = null;
	private static TabularContentWriter log_csv_writer = null;
	private static BufferedWriter runtimestatus_writer = null;
	public static HeatseekerPolicyConfiguration config = null;
	public static java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
	public static String endFileName = "";
	public static String beginFileName = "";
	public static AnalysisCSV_XMLWriter analysis_csv_xml_writer = null;

    /**
	 * Executes each enabled policy's execute method and returns the sum of the instrumented method
	 * counts taken before each enabled policy runs.
	 */
	public static int runPolicyList(ArrayList policyList, Collection classModels) throws Exception {
		String msg = null;
		int total_method_count = 0;
		int instr_method_count = 0;
		try {
			for (Iterator policyIterator = policyList.iterator(); policyIterator.hasNext();) {
				AbstractPolicy policy = (AbstractPolicy) policyIterator.next();
				if (!policy.getEnabled()) {
					continue;
				}

				// The memory figures are taken before System.gc(), so the log shows the state
				// before collection.
				long freemem = Runtime.getRuntime().freeMemory();
				long totalmem = Runtime.getRuntime().totalMemory();

				// call garbage collector
				System.gc();
				
				trace.log(TraceLevel.DEBUG, "Total Memory " + (totalmem/1024) + " Kb, Free " + (freemem/1024) + " Kb");

				// The instrumented count is read before the policy executes, so the total adds up
				// the counts seen at the start of each enabled policy. Disabled policies add
				// nothing.
				instr_method_count = AnalysisUtilities.getInstrumentedMethodCount();
				total_method_count = total_method_count + instr_method_count;
				
				AnalysisUtilities.writeStatusMsg(AnalysisUtilities.runtimestatus_writer, "");
				AnalysisUtilities.writeLocalizedStatusMsg(AnalysisUtilities.runtimestatus_writer, "");
				AnalysisUtilities.writeStatusMsg(AnalysisUtilities.runtimestatus_writer,policy.getIdentifier() + "");
				AnalysisUtilities.writeLocalizedStatusMsg(AnalysisUtilities.runtimestatus_writer,policy.getClassName().trim() + "");

				AnalysisUtilities.writeSingleRow(AnalysisUtilities.log_csv_writer, "");
				msg = "Executing " + policy.getIdentifier() + " at " + new java.util.Date();
				System.out.println(msg);
				AnalysisUtilities.writeSingleRow(AnalysisUtilities.log_csv_writer, msg);
				AnalysisUtilities.writeSingleRow(AnalysisUtilities.log_csv_writer, "");

				analysis_csv_xml_writer.start_end_policy(true, XMLEncoder.encode(policy.getIdentifier() + ""));
				// The start of the finish message is built before execute(), but its time is
				// appended only afterwards.
				msg = "Finished " + policy.getIdentifier() + " at ";
				policy.execute(classModels);
				AnalysisUtilities.writeSingleRow(AnalysisUtilities.log_csv_writer, "");
				msg = msg + new java.util.Date();
				System.out.println(msg);
				AnalysisUtilities.writeSingleRow(AnalysisUtilities.log_csv_writer, msg);
				analysis_csv_xml_writer.start_end_policy(false, msg);
				
			}
		} catch (Exception e) {
			// The policy section in the CSV/XML output is closed with the encoded exception text
			// before the exception is rethrown to the caller.
			msg = XMLEncoder.encode(e.toString());
			analysis_csv_xml_writer.start_end_policy(false, msg);
			throw e;
		}

		return total_method_count;

	}


	/**
	 * Merges the '#'-separated entries of the tac.heatseeker.ignore file in the default directory
	 * into the given include list. Any error is logged and the list is returned as it stands.
	 */
	 static
	 IncludeMethodList mergeIncludesFromTAC(IncludeMethodList icl) {
		try {
		 boolean verbose = false;
		 String fname = AnalysisUtilities.getDefaultDir() + Path.separator + "tac.heatseeker.ignore";
		 java.io.File file = new java.io.File(fname);
		 long length = file.length();

		 // The whole file is read in a single call into a buffer sized by the file length. A file
		 // that does not exist ends up in the Throwable handler, leaving the list unchanged.
		 byte[] bytes = new byte[(int)length];
		 FileInputStream fis = new FileInputStream(file);
		 fis.read(bytes);
		 String content = new String(bytes);
		 int strLength = content.length();
		 int count = 0;
		 int position = 0;
		 String substring = null;

		 // The entries are split on '#'. With "a#b#c", "a" and "b" are added, and "c" is dropped
		 // because no '#' follows it. Content without any '#' adds nothing.
		 while (count + 1 <= strLength) {
		  if (count == 0) {
		   // first entry
		   position = content.indexOf('#');
		   if (-1 != position) {
			 substring = content.substring(0, position);
		   } else {
			 // no further '#' separator
			 break;
		   }
		   position++;
		  }
		  else {
		   // The search starts one character past count, so an empty entry between two adjacent
		   // '#' characters is skipped rather than added.
		   position = content.indexOf('#', count + 1);
		   if (-1 != position) {
			 substring = content.substring(count, position);
		   } else {
			 // no further '#' separator
			 break;
		   }
		   position++;
		  }

		  // count moves to the character just after the '#' that was found, which is where the
		  // next entry starts.
		  count = position;
		  Method m = new Method();
		  m.setName(substring);
		  icl.addMethod(m);
		 }

		}
		catch (Throwable tt) {
		   String ifno = "ERROR processing tac.heatseeker.ignore" + tt;
		   if (trace.isTraceLevelEnabled(TraceLevel.ERROR)) {
		 trace.log(TraceLevel.ERROR, "ERROR processing tac.heatseeker.ignore", tt);
		   }
		}
		finally {

		   // Returning from finally hands back the list in every case, even after an exception,
		   // and any entries added before the failure are kept.
		   return icl;
		}
	 }


	public static void load_policy_config() throws Exception {
		String loaded_config_file_name = "";
		try {
			loaded_config_file_name = getHeatseekerPolicyConfigurationFileName(true);
			config = HeatseekerPolicyConfiguration.unmarshal(new InputStreamReader(new Path(loaded_config_file_name).createInputStream(), "UTF-8"));
		}
		catch (Exception e) {
			trace.log(TraceLevel.DEBUG, "Exception loading JVM specific policy config "
								+ AnalysisUtilities.getHeatseekerPolicyConfigurationFileName(true) + " "
								+ XMLEncoder.encode(e.getMessage()), e);
			config = null;
		}

		// The JVM-specific configuration file is tried first; when it cannot be loaded, the
		// general file is read instead, and a failure there is logged and rethrown to the caller.
		if (null == config){
			try {
				loaded_config_file_name = getHeatseekerPolicyConfigurationFileName(false);
				config = HeatseekerPolicyConfiguration.unmarshal(new InputStreamReader(new Path(loaded_config_file_name).createInputStream(), "UTF-8"));
			}
			catch (Exception e) {
				trace.log(TraceLevel.WARNING, "Exception loading policy config "
									+ XMLEncoder.encode(e.getMessage()), e);
				config = null;
				throw e;
			}
		}

		if (null == config){
			// Reached only when the JVM-specific file parsed without an exception but yielded a
			// null configuration, since a failure of the general file has already been rethrown
			// above.
			throw new Exception("Uncaught exception or error loading Adaptive config '" + loaded_config_file_name +"'");
		}

	   analysis_csv_xml_writer.start_end_config(true, "Configuration and Policy File Settings");
	   analysis_csv_xml_writer.write_param("Adaptive Instrumentation run", "" + new java.util.Date(), AnalysisUtilities.log_csv_writer);
		// Parsing starts just after the "survey_" prefix, so the file name must carry that prefix
		// followed by a timestamp in the MM_dd_yyyy_HH_mm_ss pattern. The parsed date is left null
		// when the text does not match.
		java.text.ParsePosition pos = new java.text.ParsePosition("survey_".length() );
	   java.util.Date filedate = AnalysisUtilities.formatter.parse(AnalysisUtilities.beginFileName, pos);
	   analysis_csv_xml_writer.write_param("file_begin_date", "" + filedate, AnalysisUtilities.log_csv_writer);
		pos = new java.text.ParsePosition("survey_".length() );
	   filedate = AnalysisUtilities.formatter.parse(AnalysisUtilities.endFileName, pos);
	   analysis_csv_xml_writer.write_param("file_end_date", "" + filedate, AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("file_begin_name", "" + AnalysisUtilities.beginFileName, AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("file_end_name", "" + AnalysisUtilities.endFileName, AnalysisUtilities.log_csv_writer);
	   
	   analysis_csv_xml_writer.write_param("POLICY Loaded HeatseekerPolicyConfiguration file", "" + loaded_config_file_name, AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getBudgetAvgTimePerLoggerCallSiteTopN", "" + config.getBudgetAvgTimePerLoggerCallSiteTopN(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getEnableBudgetAvgTimePerLoggerCallSiteTopN", "" + config.getEnableBudgetAvgTimePerLoggerCallSiteTopN(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getBudgetDefaultAvgTimePerLoggerCallMilliseconds", "" + config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getEnableAlwaysUseDefaultAvgTimePerLoggerCallMilliseconds", "" + config.getEnableAlwaysUseDefaultAvgTimePerLoggerCallMilliseconds(), AnalysisUtilities.log_csv_writer);
		setUseManualAvgLoggerTimeSetting(config.getEnableAlwaysUseDefaultAvgTimePerLoggerCallMilliseconds());
		// Read the cut-off percentages from the config only if they have not been set already.
		if (AnalysisUtilities.getTopNCutOffPct() <= 0)
			AnalysisUtilities.setTopNCutOffPct(config.getAnalyzeTopNPercentageOfMethodCalls());
		if (AnalysisUtilities.getBudgetCutOffPct() <= 0)
			AnalysisUtilities.setBudgetCutOffPct(config.getPerMethodInvocationBudgetUsageCutOffPercentage());
	   analysis_csv_xml_writer.write_param("POLICY getAnalyzeTopNPercentageOfMethodCalls", "" + AnalysisUtilities.getTopNCutOffPct(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getPerMethodInvocationBudgetUsageCutOffPercentage", "" + AnalysisUtilities.getBudgetCutOffPct(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getCallPathLeafAdditionalInstrumentationDepth", "" + config.getCallPathLeafAdditionalInstrumentationDepth(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getCallPathRootAdditionalInstrumentationDepth", "" + config.getCallPathRootAdditionalInstrumentationDepth(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getCallPathServiceRequestAdditionalInstrumentationDepth", "" + config.getCallPathServiceRequestAdditionalInstrumentationDepth(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getSurveyCalibrationInvocationBudgetCutOffPercentage", "" + config.getSurveyCalibrationInvocationBudgetCutOffPercentage(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getSurveyCalibrationEngagerMinimumCount", "" + config.getSurveyCalibrationEngagerMinimumCount(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getSurveyCalibrationEnableOipBudgetMultiplierAndMinimum", "" + config.getSurveyCalibrationEnableOipBudgetMultiplierAndMinimum(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getSurveyCalibrationOipBudgetMultiplier", "" + config.getSurveyCalibrationOipBudgetMultiplier(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getSurveyCalibrationOipMinimum", "" + config.getSurveyCalibrationOipMinimum(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getSurveyCalibrationEnableAbsoluteOipModification", "" + config.getSurveyCalibrationEnableAbsoluteOipModification(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getSurveyCalibrationEnableAbsoluteOipBudgetMultiplier", "" + config.getSurveyCalibrationEnableAbsoluteOipBudgetMultiplier(), AnalysisUtilities.log_csv_writer);
	   analysis_csv_xml_writer.write_param("POLICY getSurveyCalibrationAbsoluteOipBudgetMultiplier", "" + config.getSurveyCalibrationAbsoluteOipBudgetMultiplier(), AnalysisUtilities.log_csv_writer);
		// The survey calibration cut-off is never allowed to fall below the per-invocation budget
		// cut-off; when it does, it is raised to that value and a warning row is written.
		if (config.getSurveyCalibrationInvocationBudgetCutOffPercentage() < AnalysisUtilities.getBudgetCutOffPct() ) {
		   analysis_csv_xml_writer.write_param("WARNING getSurveyCalibrationInvocationBudgetCutOffPercentage is less than the getPerMethodInvocationBudgetUsageCutOffPercentage.  Setting both to the getPerMethodInvocationBudgetUsageCutOffPercentage", "" + AnalysisUtilities.getBudgetCutOffPct(), AnalysisUtilities.log_csv_writer);
			config.setSurveyCalibrationInvocationBudgetCutOffPercentage( (float)AnalysisUtilities.getBudgetCutOffPct()  );
		}
	  // Load the list of methods to include from the policy

	  if (config.getEnableIncludeMethodList() ) {
		 // The map is created only when it is still null, so entries left from an earlier load are
		 // kept and merged with the new ones.
		 if(includeSRRootList == null)
		 {
			 includeSRRootList = new HashMap(32);
		 }
		 // get the list from the policy
		 IncludeMethodList icl = config.getIncludeMethodList();

		 // merge in the tac.heatseeker.ignore file
		 icl = mergeIncludesFromTAC(icl);

		 for(java.util.Enumeration e = icl.enumerateMethod() ; e.hasMoreElements() ;) {
			String line = ((Method)e.nextElement()).getName();
		   line = line.trim();

		   // Allow for comments starting with ['/']
		   if (line.startsWith("/") || line.length() == 0 ) {
			 continue;
		   }

           // Names are unencoded twice, so an entry that was XML-encoded twice becomes the raw
           // method name used as the map key.
           line = XMLEncoder.unencode(XMLEncoder.unencode(line));
		   AnalysisUtilities.includeSRRootList.put(line, Boolean.TRUE);

		  analysis_csv_xml_writer.write_param("POLICY INCLUDE method", "" + line, AnalysisUtilities.log_csv_writer);
		 }
	   }  // if (config.getEnableIncludeMethodList()

		if (config.getEnableExcludeMethodList() ) {
		 if(excludeBudgetList == null)
		 {
			excludeBudgetList = new HashMap(32);
		 }
		 if(excludeWorkTimeList == null)
		 {
			 excludeWorkTimeList = new HashMap(32);
		 }
		 // get the list from the policy
		 ExcludeMethodList icl = config.getExcludeMethodList();

		 for(java.util.Enumeration e = icl.enumerateMethod() ; e.hasMoreElements() ;) {
			String line = ((Method)e.nextElement()).getName();
		   line = line.trim();

		   // Allow for comments starting with ['/']
		   if (line.startsWith("/") || line.length() == 0 ) {
			 continue;
		   }

           // Names are unencoded twice, as for the include list, so both exclude maps are keyed by
           // the raw method name.
           line = XMLEncoder.unencode(XMLEncoder.unencode(line));
		     // If an exclude list was already loaded prior to this one, the two lists are merged
		     AnalysisUtilities.excludeBudgetList.put(line, Boolean.TRUE);
		     AnalysisUtilities.excludeWorkTimeList.put(line, Boolean.TRUE);

		  analysis_csv_xml_writer.write_param("POLICY EXCLUDE method", "" + line, AnalysisUtilities.log_csv_writer);
		 }
		}
	   analysis_csv_xml_writer.start_end_config(false, "");
	}


	/**
	 * Resets the class variables so that maps left over from a previous analysis are not reused,
	 * then rebuilds the called-from map and reloads the exclude and include lists.
	 */
	public static void initClassVariables(Collection classModels) throws Exception {

		instrumentCallsFromMethodToMethodHashMap = null;
		instrumentCallsByMethodHashMap = null;
		instrumentMethodHashMap = null;
		ignoreMethodHashMap = null;
		ignoreCallsByMethodHashMap = null;
		ignoreCallsFromMethodToMethodHashMap = null;
		disableMethodHashMap = null;
		disableCallsByMethodHashMap = null;
		disableCallsFromMethodToMethodHashMap = null;
		allMethodsWithSignatureHashMap = null;
		allMethodHashMap = null;
		allMethod_called_from_map = null;
		top_level_sr_map = null;
		blownBudgetMethodHashMap = null;
		blownBudgetMethodInvocationHashMap = null;
		interestingWorkTimeMethodArrayList = null;
		interestingExecTimeMethodArrayList = null;
		logger_call_map = null;
		logger_call_count = 0;
		logger_call_exectime = 0;
		logger_call_avg_time = 0;
		application_sr_worktime = 0;
		SRsubgraphMethodList = null;
		application_nonsr_worktime = 0;
		OthersubgraphMethodList = null;
		// Every map is replaced by a new, empty instance, so state from an earlier run cannot leak
		// into this analysis.
		instrumentCallsFromMethodToMethodHashMap = new HashMap();
		instrumentCallsByMethodHashMap = new HashMap();
		instrumentMethodHashMap = new HashMap();
		ignoreMethodHashMap = new HashMap();
		ignoreCallsByMethodHashMap = new HashMap();
		ignoreCallsFromMethodToMethodHashMap = new HashMap();
		disableMethodHashMap = new HashMap();
		disableCallsByMethodHashMap = new HashMap();
		disableCallsFromMethodToMethodHashMap = new HashMap();
		SRsubgraphMethodList = new ArrayList();
		OthersubgraphMethodList = new ArrayList();
		InfrasubgraphMethodList = new ArrayList();
		threadNodeBeenThereMap = new HashMap(1000);
		srNodeBeenThereMap = new HashMap(1000);
		top_level_sr_map = new HashMap();
		// The called-from map is rebuilt from the class models given for this run.
		allMethod_called_from_map = make_called_from_map(classModels);
		// The exclude and include lists are not cleared here. They are passed into the loaders
		// along with their current contents, so entries already loaded, such as those from the
		// policy config, can be kept.
		excludeWorkTimeList = loadWorkTimeExcludeListFromFile(excludeWorkTimeList);
		excludeBudgetList = loadListFromFile(excludeBudgetList, getBudgetExcludeList());
		includeSRRootList = loadListFromFile(includeSRRootList, getSRRootIncludeList());
		blownBudgetMethodHashMap = new HashMap();
		blownBudgetMethodInvocationHashMap = new HashMap();
	}
}
