package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.console.Utilities;
import com.sydalia.javaperf.heatseeker.model.CallType;
import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.policy.AbstractPolicy;
import com.sydalia.javaperf.heatseeker.policy.DisableConfig;
import com.sydalia.javaperf.heatseeker.policy.ExcludeMethodList;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import com.sydalia.javaperf.heatseeker.policy.IncludeMethodList;
import com.sydalia.javaperf.heatseeker.policy.Method;
import com.sydalia.javaperf.heatseeker.policy.Policy;
import com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall;
import com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationConfig;
import com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod;
import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationType;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.io.Path;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import javax.swing.JOptionPane;

/**
 * This is a useful class which has static methods and properties used by the
 * sophisticated policy driven analysis offered by Heatseeker.  Many of the
 * key policies are located here.
 * 
 */
public class AnalysisUtilities
{
    private static Trace trace = Trace.getInstance(AnalysisUtilities.class);
    // basic XML tag format
    //
    // <java-class><class-name><method><name>tag</name>
    // <signature><param>type</param></signature></method></java-class>
    private static StringBuffer instrumenter_config = null;
    /**
     * Key is "callerKey+calleeKey". The value is the single CalledFrom for that call edge, so the
     * edge is kept once however often it is registered.
     */
    private static HashMap instrumentCallsFromMethodToMethodHashMap = null;
    /**
     * Caller method key to the list of CalledFrom edges to instrument from that caller. The list
     * holds the same objects as the map above.
     */
    private static HashMap instrumentCallsByMethodHashMap = null;
    /**
     * Class name to an inner map of method name plus signature to CalledFrom. This is the shape
     * addInstrumentMethod builds.
     */
    private static HashMap instrumentMethodHashMap = null;
    private static HashMap ignoreMethodHashMap = null;
    /**
     * Caller key to its list of ignored calls. writeMethodIgnoreConfig reads the caller's identity
     * from the first entry of each list.
     */
    private static HashMap ignoreCallsByMethodHashMap = null;
    private static HashMap ignoreCallsFromMethodToMethodHashMap = null;
    private static HashMap disableMethodHashMap = null;
    /**
     * Values are lists of CalledFrom entries, grouped so all entries in one list share one
     * invoker.
     */
    private static HashMap disableCallsByMethodHashMap = null;
    private static HashMap disableCallsFromMethodToMethodHashMap = null;

    private static long InvocationBudgetRemaining;

    public static HashMap excludeWorkTimeList = null;
    public static HashMap excludeBudgetList = null;
    public static HashMap includeSRRootList = null;

    // key - classname.method+signature

    // value - methodModel(cloned)

    private static HashMap allMethodsWithSignatureHashMap = null;
    private static HashMap allMethodHashMap = null;
    private static HashMap allMethod_called_from_map = null;

    private static HashMap top_level_sr_map = null;

    private static long http_method_count = 0L;
    private static long ejb_methods_count = 0L;
    private static long jdbc_methods_count = 0L;
    private static long custom_methods_count = 0L;
    private static long ignore_methods_count = 0L;
    private static long ignore_calls_count = 0L;
    private static long disabled_methods_count = 0L;

    private static HashMap blownBudgetMethodHashMap = null;
    private static HashMap blownBudgetMethodInvocationHashMap = null;

    private static ArrayList interestingWorkTimeMethodArrayList = null;
    private static ArrayList interestingExecTimeMethodArrayList = null;

    private static HashMap logger_call_map = null;
    private static long logger_call_count = 0;
    private static long logger_call_exectime = 0;
    private static double logger_call_avg_time = 0;
    private static long absolute_OIP_threashold_logger_call_exectime_microsecs = 0;

    private static long application_sr_worktime = 0;

    private static ArrayList SRsubgraphMethodList = null;

    private static long application_nonsr_worktime = 0;

    private static ArrayList OthersubgraphMethodList = null;
    private static ArrayList InfrasubgraphMethodList = null;

    private static HashMap totalNodeBeenThereMap = null;
    private static HashMap threadNodeBeenThereMap = null;
    private static HashMap srNodeBeenThereMap = null;
    private static HashMap infraNodeBeenThereMap = null;

    public static InvocationBudget total_budget = null;
    public static InvocationBudget sr_budget = null;
    public static InvocationBudget threads_budget = null;

    /**
     * When set, these are rethrown unchanged by analyze(Collection, Path, Path, Path, String,
     * String) rather than logged as warnings, so a blown budget reaches the caller without a
     * status warning.
     */
    public static ExceededBudgetException total_exceeded_budget = null;
    public static ExceededBudgetException sr_exceeded_budget = null;
    public static ExceededBudgetException threads_exceeded_budget = null;

    private static TabularContentWriter log_csv_writer = null;
    private static BufferedWriter runtimestatus_writer = null;
    private static String log_path = ".";

    public static HeatseekerPolicyConfiguration config = null;

    public static NumberFormat nf = null;

    public static SimpleDateFormat formatter = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");

    public static String endFileName = "";

    public static String beginFileName = "";

    public static AnalysisCSV_XMLWriter analysis_csv_xml_writer = null;

    public static final String logger_method =
        "com_sydalia_log";

    static final String METHOD_CALL_DELIMITER = " - ";
    public static long ignoreBudget = 0L;
    public static long disableBudget = 0L;
    private static boolean usemanualavgloggertimesetting = false;
    /**
     * Input OIP
     */
    private static double inputOverheadBudgetPct = 10; // user-chosen overhead budget as a percentage.
    /**
     * This field has the same name as the InvocationBudget type. Java keeps the two apart by
     * context.
     */
    private static long InvocationBudget = 100000L; // user-chosen invocation budget for instrumentation
    private static double TopNCutOffPct = 0; // cut-off percentage for the top N methods
    private static double BudgetCutOffPct = 0; // cut-off percentage of the budget
    private static String beginSlice = null; // slice at which the analysis begins
    private static String defaultDirName = null; // Default location containing the heatseeker configuration file.
    private static final String heatseekerPolicyConfigurationFile = "HeatseekerPolicyConfiguration.xml";
    private static String heatseekerPolicyConfigurationFileName = null; // Full filename of heatseeker configuration xml
    private static Path instrumenterFile = null; // instrumenter file input
    private static String instrumenterFileName = null; // instrumenter file input
    private static String excludeWorkTimeListFileName = null; // work time exclude list file name
    private static String excludeBudgetListFileName = null; // budget exclude list file name
    private static String includeSRRootListFileName = null; // SR root include list file name
    private static String showCallData = null; // show call data setting
    private static boolean enableAnalysis = false; // whether analysis is enabled
    private static boolean verbose = false; // level of verbose reporting.
    private static boolean veryverbose = false; // level of verbose reporting.
    private static boolean extremelyverbose = false; // level of verbose reporting.

    private static boolean UseInvocationBudget = true; // whether the invocation budget is used
    private static boolean enableBudget = false; // whether the budget is enabled

    /**
     * Do the analysis and write out the parameters and results.
     */
    public static void analyze(Collection classModels, Path log, Path xml, Path statusoh, String endfile, String beginfile) throws Exception
    {
        // All counters are static, so they are zeroed at the start of every run; otherwise a
        // second analysis in the same JVM would add onto the first run's totals.
        application_nonsr_worktime = 0;
        application_sr_worktime = 0;
        logger_call_exectime = 0;
        logger_call_count = 0;
        disabled_methods_count = 0;
        ignore_calls_count = 0;
        ignore_methods_count = 0;
        custom_methods_count = 0;
        jdbc_methods_count = 0;
        ejb_methods_count = 0;
        http_method_count = 0;
        logger_call_avg_time = 0.0;

        try
        {
            endFileName = endfile;
            beginFileName = beginfile;

            System.out.println("OUTPUT Analyzing " + endFileName + " and " + beginFileName);
            System.out.println("OUTPUT Analyzing using overhead " + format(getInputOverheadBudgetPct()) + "%");

            System.out.println("OUTPUT Logging progress to " + log.getAbsolutePath());
            System.out.println("OUTPUT Logging runtime progress to " + statusoh.getAbsolutePath());
            System.out.println("OUTPUT Writing Instrumentation to " + xml.getAbsolutePath());

            // Open a status log to write progress.
            runtimestatus_writer = new BufferedWriter(new Path(statusoh).createWriter(true));

            writeStatusMsg(runtimestatus_writer, "Beginning Adaptive Instrumentation Analysis");
            writeLocalizedStatusMsg(runtimestatus_writer, "begin_analysis");

            setInstrumenterFile(xml);

            // Heatseeker.analysis.xml is placed beside the progress log; with no parent directory
            // it goes in the current directory.
            if (log.getParent() != null)
            {
                log_path = log.getParent();
            }
            // This writer must exist before analyze(classModels, out) runs, because status
            // messages and the config error path call into it.
            analysis_csv_xml_writer = new AnalysisCSV_XMLWriter
                (new BufferedWriter(new Path(log_path,"Heatseeker.analysis.xml").createWriter()));

            // Not closed if analysis throws; only the success path reaches Utilities.close(out).
            Writer out = new Path(log).createWriter();

            analyze(classModels, out);

            analysis_csv_xml_writer.write_status_msgs();
            analysis_csv_xml_writer.close();

            Utilities.close(out);

            System.out.println("OUTPUT Closing progress log " + log.getAbsolutePath());
        }
        catch (ExceededBudgetException bee)
        {
            // Budget overruns are passed straight up without the warning output below; the finally
            // block still writes the closing status and clears the static state.
            throw bee;
        }
        catch (Exception e)
        {
            writeStatusMsg(runtimestatus_writer, "Warning : " + XMLEncoder.encode(e.toString()));
            ArrayList localizedmsglist = beginLocalizedStatusMsg("warning");
            endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, XMLEncoder.encode(e.toString()));
            System.out.println(XMLEncoder.encode(e.toString()));
            System.err.println(XMLEncoder.encode(e.toString()));
            throw e;
        }
        finally
        {
            // Runs on success and on failure, so the status log always ends with a closing entry.
            // The write is skipped when the writer is null, as when opening the status file itself
            // failed.
            writeStatusMsg(runtimestatus_writer, "Done Running Adaptive Instrumentation Analysis");
            writeLocalizedStatusMsg(runtimestatus_writer, "end_analysis");
            if (runtimestatus_writer != null)
            {
                runtimestatus_writer.close();
            }

            // Try to help the garbage collector.

            instrumenter_config = null;
            // Every static map, list, budget and writer is cleared after each run, so the next
            // call starts from nothing. Any caller that reads these statics must do so before
            // analyze returns.
            instrumentCallsFromMethodToMethodHashMap = null;
            instrumentCallsByMethodHashMap = null;
            instrumentMethodHashMap = null;
            ignoreMethodHashMap = null;
            ignoreCallsByMethodHashMap = null;
            ignoreCallsFromMethodToMethodHashMap = null;
            disableMethodHashMap = null;
            disableCallsByMethodHashMap = null;
            disableCallsFromMethodToMethodHashMap = null;
            excludeWorkTimeList = null;
            excludeBudgetList = null;
            includeSRRootList = null;
            allMethodsWithSignatureHashMap = null;
            allMethodHashMap = null;
            allMethod_called_from_map = null;
            top_level_sr_map = null;
            blownBudgetMethodHashMap = null;
            blownBudgetMethodInvocationHashMap = null;
            interestingWorkTimeMethodArrayList = null;
            interestingExecTimeMethodArrayList = null;
            logger_call_map = null;
            SRsubgraphMethodList = null;
            OthersubgraphMethodList = null;
            InfrasubgraphMethodList = null;
            totalNodeBeenThereMap = null;
            threadNodeBeenThereMap = null;
            srNodeBeenThereMap = null;
            infraNodeBeenThereMap = null;
            total_budget = null;
            sr_budget = null;
            threads_budget = null;
            total_exceeded_budget = null;
            sr_exceeded_budget = null;
            threads_exceeded_budget = null;
            log_csv_writer = null;
            runtimestatus_writer = null;
            // Reset to the working directory, because the next run only replaces it when its log
            // path has a parent.
            log_path = ".";
            config = null;
            nf = null;
            endFileName = "";
            beginFileName = "";
            analysis_csv_xml_writer = null;
        }


    }

    /**
     * Starts a list of localized fragments, usually a message key followed by values and more
     * keys. A null first key gives an empty list, which writeLocalizedStatusMsg then skips.
     */
    static ArrayList beginLocalizedStatusMsg(String msg)
    {
        ArrayList msglist = new ArrayList();
        if (msg != null)
        {
            msglist.add(msg);
        }
        return msglist;
    }

    /**
     * Appends an optional last fragment and writes the whole list as one localized status item.
     */
    static void endLocalizedStatusMsg(BufferedWriter writer, ArrayList msglist, String msg) throws Exception
    {
        if (msg != null)
        {
            msglist.add(msg);
        }
        writeLocalizedStatusMsg(writer, msglist);
    }

    static void writeLocalizedStatusMsg(BufferedWriter writer, String msg) throws Exception
    {
        if (msg == null)
        {
            return;
        }
        ArrayList msglist = new ArrayList();
        msglist.add(msg);
        writeLocalizedStatusMsg(writer, msglist);
    }

    /**
     * Each fragment becomes its own message element, in list order. An empty or null list writes
     * nothing. Fragments are put into the attribute as they are, so callers pass values that are
     * already encoded, as the warning path does with XMLEncoder.
     */
    static void writeLocalizedStatusMsg(BufferedWriter writer, ArrayList msglist) throws Exception
    {
        if (msglist == null || msglist.size() == 0)
        {
            return;
        }
        StringBuffer msg = new StringBuffer();
        for (int i = 0; i < msglist.size(); i++)
        {
            msg.append("<message fragment=\"" + (String) msglist.get(i) + "\"/>");
        }
        // The step numbers 4 of 7 are fixed for every status item written through these helpers.
        writeStatusMsg(writer, "localized-status-item", msg.toString(), 4, 7);
    }

    static void writeStatusMsg(BufferedWriter writer, String msg) throws Exception
    {
        writeStatusMsg(writer, "status-item", "<message>" + msg + "</message>", 4, 7);
    }

    /**
     * Newlines are stripped only from the copy sent to the trace log and the analysis XML; the
     * status file gets the message as passed. A null writer makes the call a no-op, so callers
     * need not check for one, but a null msg would throw.
     */
    static void writeStatusMsg(BufferedWriter writer, String tag, String msg, int step, int totalsteps) throws Exception
    {
        if (writer == null)
        {
            return;
        }

        // Whole seconds since the epoch, for example 1700000000123 ms becomes 1700000000.
        long timestampSeconds = System.currentTimeMillis() / 1000;
        StringBuffer sb = new StringBuffer();
        char[] chars = msg.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] != '\n')
            {
                sb.append(chars[i]);
            }
        }
        String newMsg = sb.toString();

        trace.log(TraceLevel.DEBUG, newMsg);

        String dateString = "" + new Date();
        writer.write("<" + tag + ">");
        // Plain status items get extra padding; localized items do not.
        if ("status-item".equals(tag))
        {
            writer.write("          ");
        }
        writer.write("<!-- " + dateString + " -->" +
            " <timestamp>" + timestampSeconds + "</timestamp>" +
            " " + msg +
            " <current-step> " + step + " </current-step>" +
            " <total-steps> " + totalsteps + " </total-steps>" +
            " </" + tag + ">\n");

        if (analysis_csv_xml_writer != null)
        {
            analysis_csv_xml_writer.add_status_msg(dateString, newMsg);
        }
    }

    /**
     * Do the analysis and write out the parameters and results.
     */
    public static void analyze(Collection classModels, Writer out) throws Exception
    {

        ArrayList policyList = new ArrayList();
        ArrayList atexitpolicies = new ArrayList();

        String msg = null;

        // The argument 44 is passed to the table writer, which here only ever receives single-cell
        // rows through writeSingleRow.
        log_csv_writer = new TabularContentWriter(out, 44);
        log_csv_writer.startContent();

        try
        {
            load_policy_config();

            // Instantiate the configured policy classes.
            System.out.println();

            // Policies flagged run-at-exit are kept apart so they run after all ordinary policies.
            for (Enumeration e = config.getPolicies().enumeratePolicy(); e.hasMoreElements();)
            {
                Policy p = (Policy) e.nextElement();
                AbstractPolicy policy = null;

                try
                {
                    Class policyClass = Class.forName(p.getClassName().trim());
                    Object policyObject = policyClass.newInstance();
                    // A class that is not an AbstractPolicy is never added to either list, and
                    // policy stays null, so the setters below throw NullPointerException. That
                    // ends the loop and goes to the configuration error handler.
                    if (policyObject instanceof AbstractPolicy)
                    {
                        policy = (AbstractPolicy) policyObject;

                        if (p.getRunAtExitPolicy())
                        {
                            atexitpolicies.add(policy);
                        }
                        else
                        {
                            policyList.add(policy);
                        }
                    }
                    policy.setIdentifier(p.getIdentifier().trim());
                    policy.setClassName(p.getClassName().trim());
                    policy.setEnabled(p.getEnabled());
                    policy.setMinOverheadPolicy(p.getMinOverheadPolicy());
                    policy.setRunAtExitPolicy(p.getRunAtExitPolicy());
                }
                catch (java.lang.ClassNotFoundException cnfe)
                {
                    // A missing policy class is marked disabled and skipped, and the remaining
                    // policies still load.
                    p.setEnabled(false);
                    msg = "POLICY Not Loading " + p.getIdentifier().trim() + " class = " + p.getClassName().trim() + " ClassNotFoundException Enabled = " + p.getEnabled() + "";
                    System.out.println(msg);
                    writeSingleRow(log_csv_writer, msg);
                    continue;
                }
                msg = "POLICY Loaded " + p.getIdentifier().trim() + " class = " + p.getClassName().trim() + "  Enabled = " + p.getEnabled() + "";
                System.out.println(msg);
                writeSingleRow(log_csv_writer, msg);
            }
        }
        catch (Exception ex)
        {
            String mo_msg = "POLICY ERROR Unable to load configuration files "
                + getHeatseekerPolicyConfigurationFileName(true)
                + " or " + getHeatseekerPolicyConfigurationFileName(false)
                + ": " + XMLEncoder.encode(ex.getMessage());
            // Any failure while reading the configuration or loading policies stops the run as an
            // IOException that names both the primary and the alternate config file names.
            analysis_csv_xml_writer.write_param("CONFIG", mo_msg, log_csv_writer);
            throw new IOException(mo_msg);
        }
        finally
        {
            // Ends the policy-loading table whether or not loading succeeded; a second table is
            // ended at the bottom of the method.
            log_csv_writer.endContent();
        }

        writeSingleRow(log_csv_writer, "");
        writeSingleRow(log_csv_writer, "");

        long freemem = Runtime.getRuntime().freeMemory();
        long totalmem = Runtime.getRuntime().totalMemory();
        // Both memory figures are read before the collection, so the trace shows usage before
        // System.gc() runs.
        System.gc();

        trace.log(TraceLevel.DEBUG, "Total Memory " + (totalmem / 1024) + " Kb, Free " + (freemem / 1024) + " Kb");

        // The setup policy comes from the adaptivesetuppolicy property if set, else from the config, else the default.
        try
        {
            // Priority order: the adaptivesetuppolicy bootstrap property wins over the config
            // setting, which wins over this default.
            String defaultSetup = "com.sydalia.javaperf.heatseeker.policy.SetupMultiThreadedServices";

            if (config.getSetupPolicyName() != null)
            {
                defaultSetup = config.getSetupPolicyName().trim();
                System.out.println("INPUT CONFIG adaptivesetuppolicy = " + defaultSetup);
            }
            if (BootstrapProperties.getInstance().getProperty("adaptivesetuppolicy") != null)
            {
                defaultSetup = BootstrapProperties.getInstance().getProperty("adaptivesetuppolicy").trim();
                System.out.println("INPUT CMDLINE ARG adaptivesetuppolicy = " + defaultSetup);
            }

            System.out.println("Loading and running setup policy: " + defaultSetup);
            Class policySetupClass = Class.forName(defaultSetup);
            AbstractPolicy policySetup = (AbstractPolicy) policySetupClass.newInstance();

            // Setup must run before any policy, because the policies run against the classModels
            // it has prepared.
            policySetup.setup(classModels, out);

	        //Do the normal cases & Do the at exit cases.
            runPolicyList(policyList, classModels);
            runPolicyList(atexitpolicies, classModels);

            writeStatusMsg(runtimestatus_writer, "");
            writeLocalizedStatusMsg(runtimestatus_writer, "");
            writeStatusMsg(runtimestatus_writer, "End Adaptive Instrumentation Policies");
            writeLocalizedStatusMsg(runtimestatus_writer, "end_policies");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            writeSingleRow(log_csv_writer, XMLEncoder.encode(e.toString()));
        }

        writeInstrumenterConfig();
        writeStatusMsg(runtimestatus_writer, "");
        writeLocalizedStatusMsg(runtimestatus_writer, "");
        // Disabled methods are subtracted because they are instrumented but have conditional
        // logging turned off. For example, 120 instrumented with 20 disabled reports 100.
        writeStatusMsg(runtimestatus_writer, "Total Instrumented Method Count is "
            + (getInstrumentedMethodCount() - disabled_methods_count)
            + " out of " + allMethodsWithSignatureHashMap.size() + " Total Invoked Methods  ");
        // The localized form interleaves keys with values: key, count, key, total, key.
        ArrayList localizedmsglist = beginLocalizedStatusMsg("total_instrumented_1");
        localizedmsglist.add(""+(getInstrumentedMethodCount() - disabled_methods_count));
        localizedmsglist.add("total_instrumented_2");
        localizedmsglist.add(""+(allMethodsWithSignatureHashMap.size()));
        endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "total_instrumented_3");

        writeStatusMsg(runtimestatus_writer, "Instrumented " + http_method_count + " HTTP methods ");
        localizedmsglist = beginLocalizedStatusMsg("instrumented_methods");
        localizedmsglist.add(""+(http_method_count));
        endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "instrumented_methods_2");

        writeStatusMsg(runtimestatus_writer, "Instrumented " + ejb_methods_count + " EJB methods ");
        localizedmsglist = beginLocalizedStatusMsg("instrumented_methods");
        localizedmsglist.add(""+(ejb_methods_count));
        endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "instrumented_methods_3");

        writeStatusMsg(runtimestatus_writer, "Instrumented " + jdbc_methods_count + " JDBC methods ");
        localizedmsglist = beginLocalizedStatusMsg("instrumented_methods");
        localizedmsglist.add(""+(jdbc_methods_count));
        endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "instrumented_methods_4");

        writeStatusMsg(runtimestatus_writer, "Instrumented " + custom_methods_count + " Custom methods ");
        localizedmsglist = beginLocalizedStatusMsg("instrumented_methods");
        localizedmsglist.add(""+(custom_methods_count));
        endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "instrumented_methods_5");

        writeStatusMsg(runtimestatus_writer, "Disabled conditional logging on " + disabled_methods_count + " instrumented methods ");
        localizedmsglist = beginLocalizedStatusMsg("disabled_methods_1");
        localizedmsglist.add(""+(disabled_methods_count));
        endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "disabled_methods_2");

        writeStatusMsg(runtimestatus_writer, "Ignored " + ignore_methods_count + " methods and " + ignore_calls_count + " calls");
        localizedmsglist = beginLocalizedStatusMsg("ignored_methods_1");
        localizedmsglist.add(""+(ignore_methods_count));
        localizedmsglist.add("ignored_methods_2");
        localizedmsglist.add(""+(ignore_calls_count));
        endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "ignored_methods_3");

        writeStatusMsg(runtimestatus_writer, "");
        writeLocalizedStatusMsg(runtimestatus_writer, "");

        writeSingleRow(log_csv_writer, "Finished Adaptive Instrumentation run '" + new Date() + "'.");
        log_csv_writer.endContent();
    }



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
    
    /**
     * Order matters. The class variables and the CSV writer must exist before the graph passes log
     * through them, and budgets are calculated before either safe-graph pass consumes them.
     */
    public static void setupMultiThreadedServices(Collection classModels, Writer out)
    throws Exception
    {   	
    	initClassVariables(classModels);
    	
        /*
         * The Service Request Area pass runs first, the Threads Area pass
         * after it.
         */

        System.out.println();
        System.out.println ("POLICY Executing setupMultiThreadedServices Policy 0 at " + new Date());
        // log_csv_writer is only created further down. On a first call it is still null here,
        // unless initClassVariables sets it.
        writeSingleRow(log_csv_writer, "POLICY Executing setupMultiThreadedServices Policy 0 at " + new Date());
        
        
        // A fresh buffer is started on each call, so a repeated setup discards any previously
        // generated configuration text.
        instrumenter_config = new StringBuffer();
        
        instrumenter_config.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        instrumenter_config.append("<!--\nThis file was automatically generated on " + 
                new Date() + " by " + "Adaptive Instrumentation \n-->\n");
        instrumenter_config.append("<instrumenter-config client-type=\"ADAPTIVE\">\n");
        
        // The writer is built with 44 as its second argument. Diagnostic rows elsewhere in this
        // class write about 20 columns.
        log_csv_writer = new TabularContentWriter(out, 44);
        log_csv_writer.startContent();
                       
        show_all_graph_items(classModels);
        
        getDataCollectionTime(classModels);
                
        calculate_budget_setupMultiThreadedServices(classModels);
        
        show_all_graph_items(classModels);
                
        debug_call_graph();
        
        // The Service Request Area pass runs before the Threads Area pass. Each pass uses its own
        // budget and its own visited map, so a node visited in one pass is still visited in the
        // other.
        make_safe_graph_setupMultiThreadedServices(classModels, sr_budget, srNodeBeenThereMap);
        make_safe_graph_setupMultiThreadedServices(classModels, threads_budget, threadNodeBeenThereMap);
        
        writeSingleRow(log_csv_writer, "POLICY Finished setupMultiThreadedServices Policy 0 at " + new Date());
        System.out.println ("POLICY Finished setupMultiThreadedServices Policy 0 at " + new Date());
        
        // The empty plain and localized messages go out before the initialization message, which
        // starts the status output with a blank entry.
        writeStatusMsg(runtimestatus_writer, "");
        writeLocalizedStatusMsg(runtimestatus_writer, "");
        writeStatusMsg(runtimestatus_writer, "Adaptive Instrumentation Initialized");
        
        writeLocalizedStatusMsg(runtimestatus_writer, "begin_adaptive");
        // Separate budgets are reported only when the Threads Area budget is enabled and its
        // percentage is zero or more. Otherwise a single combined starting budget is shown.
        if ((config.getEnableThreadsAreaOverheadBudget()) && (config.getThreadsAreaOverheadBudgetPercent()>=0))
        {
        	writeStatusMsg(runtimestatus_writer, "Starting Budget for Service Request Area is " + 
                    format(getInputOverheadBudgetPct()) + "%");
        	ArrayList localizedmsglist = beginLocalizedStatusMsg("starting_sr_budget");
        	localizedmsglist.add("" + format(getInputOverheadBudgetPct()));
        	endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "budget_percent");
        	
        	writeStatusMsg(runtimestatus_writer, "Starting Budget for Threads Area is " + 
                    format(config.getThreadsAreaOverheadBudgetPercent()) + "%");
            localizedmsglist = beginLocalizedStatusMsg("starting_threads_budget");
            localizedmsglist.add("" + format(config.getThreadsAreaOverheadBudgetPercent()));
            endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "budget_percent");
        }
        else
        {
        	writeStatusMsg(runtimestatus_writer, "Starting Budget is " + 
                    format(getInputOverheadBudgetPct()) + "%");
        	ArrayList localizedmsglist = beginLocalizedStatusMsg("starting_budget");
        	localizedmsglist.add("" + format(getInputOverheadBudgetPct()));
        	endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "budget_percent");
        }
    }

    
    /**
     * Builds PathItems for pre-existing logger instrumentation found in logger_call_map.
     * initClassVariables must have populated that map before this runs, or the iterator call fails
     * on null.
     */
    public static ArrayList recordTraditionalDataCollectionItems(HashMap nodelist)
    throws Exception
    {
        ArrayList instrumentation = new ArrayList();
               
        Iterator imm = logger_call_map.values().iterator();
       
        while (imm.hasNext()) {
            MethodModel methodModel = (MethodModel)imm.next();
            
            //only methods present in the node list are considered
            if (nodelist.get(methodModel.key()) == null) continue; 	               
                        
            Set inset = methodModel.getInstrumentationSet();
            if (inset == null) continue;
            
            Iterator iset = inset.iterator();
            
            while (iset.hasNext()) {
                        
                Instrumentation i = (Instrumentation)iset.next();
                InstrumentationType it = i.getInstrumentationType();
                                                
                if (
                        (it == InstrumentationType.SURVEY) ||
                        (it == InstrumentationType.ARGUMENT_PROPAGATION) ||
                        (it == InstrumentationType.ARGUMENT_CAPTURE_PROPAGATION) ||
                        (it == InstrumentationType.ARGUMENT_CAPTURE)
                   ) 
                {
                    //survey and argument instrumentation is skipped
                    continue; 
                }
                                
                // A CALLEE entry is recorded here only when the method itself has logging enabled.
                // Otherwise it falls through and is treated like a caller entry, which needs a
                // parseable invocation index.
                if (it == InstrumentationType.CALLEE) {
                    if (methodModel.isLoggingEnabled()) {
                        PathItem pi = new PathItem(methodModel, null, null, "Found " + i);
                        instrumentation.add(pi);                    
                        continue;
                    }
                }
                
                // A negative index means the instrumentation name carried no usable caller index.
                // Such entries are dropped without a warning.
                int idx = getCallerInstrumentationMethodInvocationIndex(i);

                if (idx < 0) continue;
                                
                MethodInvocationModel mmi = methodModel.getMethodInvocationModel(idx);
                
                // Only a non-negative index with no matching invocation model gets the WARNING
                // row.
                if (mmi == null) {
                    //the index could not be matched to a method invocation
                    
                    analysis_csv_xml_writer.write_param(
                            "WARNING",
                            XMLEncoder.encode(
                                    "Unexpected null caller found at index " + idx + " for method " + 
                                    (String)methodModel.key() + " for pre-existing instrumentation " +
                                    i.toString() + " " + it                                        
                                    ),
                            log_csv_writer                                        
                    );                
                    continue;
                }
                               
                // A matched invocation is recorded only if that call site itself has logging
                // enabled, not the enclosing method.
                if (mmi.isLoggingEnabled()) {
                    PathItem pi = new PathItem(methodModel, mmi, null, "Found " + i);
                    instrumentation.add(pi);                    
                }
                
            }
        }
         
        return instrumentation;
    }


    
    
    //nice little debugging screen
    public static void printDefaultDataCollectionTime() throws IOException
    {
    
        // The same verbosity check is repeated inside the loop. When it is false, this early
        // return already skips all output.
        if (!isVeryVerbose()) return;
        
        writeSingleRow(log_csv_writer, "");
        writeSingleRow(log_csv_writer, "Methods Discovered to Contain Traditional Data Collection (Logger)");   
        writeSingleRow(log_csv_writer, "");
        
        log_csv_writer.startRow();
        column(log_csv_writer, "DataCollectionCount");
        column(log_csv_writer, "DataCollectionTime");
        column(log_csv_writer, "ExecTime");
        column(log_csv_writer, "ExecCount");
        column(log_csv_writer, "WorkTime");
        column(log_csv_writer, "callee");
        column(log_csv_writer, "caller");
        log_csv_writer.endRow();
            
        
        Iterator imm = logger_call_map.values().iterator();
               
        while (imm.hasNext()) {
            MethodModel methodModel = (MethodModel)imm.next();

            // With the early return above, this check is always true at this point.
            if (isVeryVerbose()) {	                           
                
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(methodModel.getDataCollectionCount()));
                column(log_csv_writer, Long.toString(methodModel.getDataCollectionTime()));
                column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
                column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
                column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
                column(log_csv_writer, (String)methodModel.key());
                log_csv_writer.endRow();
                
            }
            
            Set inset = methodModel.getInstrumentationSet();
            if (inset == null) continue;
            
            Iterator iset = inset.iterator();
            
            while (iset.hasNext()) {
                Instrumentation i = (Instrumentation)iset.next();
                int idx = getCallerInstrumentationMethodInvocationIndex(i);
                // Unlike recordTraditionalDataCollectionItems, this loop does not skip idx < 0. A
                // -1 index goes straight to getMethodInvocationModel, and a null result is written
                // as a row holding only the instrumentation text.
                MethodInvocationModel mmi = methodModel.getMethodInvocationModel(idx);
                
                if (mmi == null) 
                {
                	if (isVeryVerbose()) 
                	{	                                        
                		log_csv_writer.startRow();
                		column(log_csv_writer, "");
                		column(log_csv_writer, "");
                		column(log_csv_writer, "");
                		column(log_csv_writer, "");
                		column(log_csv_writer, "");
                		column(log_csv_writer, "");
                		column(log_csv_writer, "" + i);
                		column(log_csv_writer, "");
                		log_csv_writer.endRow();                    
                               
                 }
                 
                 continue;
                    
                }
                       
                // Each matched call site gets a row with its invocation's execution time and
                // count, placed under the method row it belongs to.
                if (isVeryVerbose()) 
                {	                           
                	log_csv_writer.startRow();
                	column(log_csv_writer, "");
                	column(log_csv_writer, "");                           
                	column(log_csv_writer, Long.toString(mmi.getExecutionTime()));
                	column(log_csv_writer, Long.toString(mmi.getInvocationCount()));
                                        
                	column(log_csv_writer, "");
                	column(log_csv_writer, "");
                	column(log_csv_writer, "" + i);                     
                	column(log_csv_writer, "" + mmi.key() );
                                        
                	log_csv_writer.endRow();
                    
                 }
                     
                
            }
            
        }
                  
    }

    
    /*
     * Reads the method invocation index that follows the first '#' or '>'
     * in the instrumentation's string form; -1 if there is none.
     */
    public static int getCallerInstrumentationMethodInvocationIndex(Instrumentation inst)
    {
        try {
            String iname = inst.toString();
            // The tokenizer splits on both '#' and '>' and skips empty tokens, so the index is the
            // second non-empty token. For example "foo#3" and "foo>3" both give 3, and "a#b#7"
            // gives "b", which fails to parse and returns -1.
            StringTokenizer stok = new StringTokenizer(iname, "#>");
            stok.nextToken();
            String tok2 = stok.nextToken();
            // nextToken never returns null. A string with no second token throws
            // NoSuchElementException, and that exception, not this check, is what produces -1.
            if (tok2 == null) return -1;
            return Integer.parseInt(tok2);
        } catch (Exception ignore) {
            return -1;
        }
    }
    
    
    public static boolean isCallerConditionalEnabled(MethodModel mm, MethodInvocationModel mim,
            MethodInvocationModel indirectmim) throws IOException
    {
        return isCallerInstrumentationTypeEnabled(mm, mim, indirectmim, InstrumentationType.CONDITIONAL_CALLER);
    }
    
    
    public static boolean isCallerSurveyEnabled(MethodModel mm, MethodInvocationModel mim,
            MethodInvocationModel indirectmim) throws IOException
    {
        return isCallerInstrumentationTypeEnabled(mm, mim, indirectmim, InstrumentationType.SURVEY_CALLER);
    }
    
    
    /**
     * Returns true when mm carries an instrumentation of callertype whose invocation index
     * resolves to an invocation with the same key as mim. A null mim always yields false.
     */
    public static boolean isCallerInstrumentationTypeEnabled(MethodModel mm, MethodInvocationModel mim,
            MethodInvocationModel indirectmim, InstrumentationType callertype) throws IOException
    {
        boolean retval = false;
        
        try {
            
            if (mim == null) return false;
            
            Set inset = mm.getInstrumentationSet();
            if (inset != null) {
                
                Iterator iset = inset.iterator();
                
                // The loop stops at the first match, because retval guards the loop condition.
                while (!retval && iset.hasNext()) {
                    Instrumentation i = (Instrumentation)iset.next();
                    InstrumentationType it = i.getInstrumentationType();
                    
                    if (it == callertype) {
                        int idx = getCallerInstrumentationMethodInvocationIndex(i);
                        MethodInvocationModel mmi = mm.getMethodInvocationModel(idx);
                        // If the index is -1 or unmatched, mmi may be null. The resulting
                        // exception is swallowed below and leaves retval false.
                        if (((String)mmi.key()).equals(mim.key())) {
                            retval = true;
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            //a failed lookup leaves the caller reported as not enabled
        } finally {
            
            // The finally block logs the decision even after the early return for a null mim, so
            // every query produces one verbose row. If mm itself is null, mm.key() throws from
            // here.
            if (isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "" + callertype + "?");
                column(log_csv_writer, "" + retval);
                column(log_csv_writer, "" + mm.key());
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, "");
                
                if (mim != null) {
                    column(log_csv_writer, "" + mim.key());
                    column(log_csv_writer, Long.toString(mim.getExecutionTime()));
                    column(log_csv_writer, Long.toString(mim.getInvocationCount()));
                } else {
                    column(log_csv_writer, "MethodInvocationModel == null");
                    column(log_csv_writer, "");
                    column(log_csv_writer, "");
                }
                
                // The column is omitted entirely when mim is null. Rows therefore vary in width
                // depending on which inputs were present.
                if ((mim != null) && mim.isIndirectCallee()) {
                    column(log_csv_writer, "isIndirectCallee=true");
                } else if ((mim != null) && !mim.isIndirectCallee()) {
                    column(log_csv_writer, "isIndirectCallee=false");
                }
                
                if (indirectmim != null) {
                    column(log_csv_writer, "" + indirectmim.key());
                }
                
                log_csv_writer.endRow();
            }
        }
        
        return retval;
    }
    
    /**
     * Scans every method of every class for existing data collection calls, totals their count and
     * time, and writes the maximum and average per-call logger time; the per-method table is
     * written only in verbose mode.
     */
    @SuppressWarnings("unchecked")
    public static void getDataCollectionTime (Collection classModels) throws Exception
    {
        // Resets the accumulated totals on each call so repeated analyses do not add to earlier
        // results.
        logger_call_map = new HashMap();
        logger_call_count = 0;
        logger_call_exectime = 0;

        double maxloggertime = 0.0;
        if ( isVerbose() ) 
        { 
            writeSingleRow(log_csv_writer, "");
            writeSingleRow(log_csv_writer,"Methods Discovered to Contain Existing Instrumentation"); 
            writeSingleRow(log_csv_writer, "");

            log_csv_writer.startRow();
            column (log_csv_writer, "DataCollectionCount");
            column (log_csv_writer, "DataCollectionTime");
            column (log_csv_writer, "AvgDataCollectionTime");
            column (log_csv_writer, "ExecTime");
            column (log_csv_writer, "ExecCount");
            column (log_csv_writer, "WorkTime");
            column (log_csv_writer, "Logging On ?");
            column (log_csv_writer, "methodModel");
            log_csv_writer.endRow();
        }
        
        for (Iterator iclassModel = classModels.iterator(); iclassModel.hasNext(); ) 
        {
            ClassModel classModel = (ClassModel)iclassModel.next();
            
            for (Iterator imethodModel = classModel.getMethodModels().iterator(); imethodModel.hasNext(); ) 
            {
                MethodModel methodModel = (MethodModel)imethodModel.next();
                
                // Only methods that actually performed data collection are recorded, which also
                // keeps the average below from dividing by zero.
                if ( methodModel.getDataCollectionCount() == 0 ) continue;
                    
                logger_call_map.put(methodModel.key(),methodModel);
                logger_call_count += methodModel.getDataCollectionCount() ;
                logger_call_exectime += methodModel.getDataCollectionTime() ;
                if ( isVerbose() ) 
                {
                    log_csv_writer.startRow();
                    column (log_csv_writer, Long.toString(methodModel.getDataCollectionCount()));
                    column (log_csv_writer, Long.toString(methodModel.getDataCollectionTime()));
                    // Count is halved to pair begin and end calls, so the average is time per
                    // (begin+end)/2 call; count is nonzero here because zero-count methods were
                    // skipped above.
                    double avg = ( methodModel.getDataCollectionTime() / (methodModel.getDataCollectionCount()/2.0) );
                    column (log_csv_writer, ""+ avg );
                    if ( avg > maxloggertime ) maxloggertime = avg;
                    
                    column (log_csv_writer, Long.toString(methodModel.getExecutionTime()));
                    column (log_csv_writer, Long.toString(methodModel.getInvocationCount()));
                    column (log_csv_writer, Long.toString(methodModel.getWorkTime()));

                    column (log_csv_writer, ""+ methodModel.isLoggingEnabled() );
                    column (log_csv_writer, ( String)methodModel.key());
                    log_csv_writer.endRow();
                }
                
                Set inset = methodModel.getInstrumentationSet();
                // Methods with no instrumentation set have nothing further to list.
                if ( inset == null ) continue;
                for (Iterator iset = inset.iterator(); iset.hasNext(); ) 
                {
                    Instrumentation i = (Instrumentation)iset.next();
                    InstrumentationType it = i.getInstrumentationType();
                    // Survey and argument capture or propagation instrumentation have no caller
                    // invocation to report, so only the remaining types are resolved to an
                    // invocation index.
                    if ( it == InstrumentationType.SURVEY || it == InstrumentationType.ARGUMENT_PROPAGATION 
                            || it == InstrumentationType.ARGUMENT_CAPTURE_PROPAGATION
                            || it == InstrumentationType.ARGUMENT_CAPTURE )
                    {
                         continue;
                    }
                    int idx = getCallerInstrumentationMethodInvocationIndex(i);

                    if (isExtremelyVerbose() ) 
                    {
                        log_csv_writer.startRow();
                        column (log_csv_writer,"");
                        column (log_csv_writer,"");
                        column (log_csv_writer,"");
                        column (log_csv_writer,"");
                        column (log_csv_writer,"");
                        column (log_csv_writer,"");
                        column (log_csv_writer,"");
                        column (log_csv_writer,""+i);
                        log_csv_writer.endRow();                        
                    }
                    
                    MethodInvocationModel mmi = methodModel.getMethodInvocationModel(idx);
                    // The invocation model is looked up before idx is checked, so
                    // getMethodInvocationModel may be called with a negative index; both a missing
                    // model and a negative index skip the row.
                    if ( mmi == null || idx < 0 ) continue;
                    if (isExtremelyVerbose() ) 
                    {
                        log_csv_writer.startRow();
                        column (log_csv_writer,"");
                        column (log_csv_writer,"");
                        column (log_csv_writer,"");

                        column (log_csv_writer,Long.toString(mmi.getExecutionTime()));
                        column (log_csv_writer,Long.toString(mmi.getInvocationCount()));
                        column (log_csv_writer,"");

                        column (log_csv_writer,""+ mmi.isLoggingEnabled() );
                        column (log_csv_writer, ( String)mmi.key());
                        log_csv_writer.endRow();                        
                    }
                }
            }
        }
        // Guards the average against dividing by zero when no method recorded any data collection;
        // logger_call_avg_time then keeps its previous value.
        if ( logger_call_count > 0.0 ) 
        {
             // The count is halved because each data collection is counted twice, once at begin
             // and once at end, so the average is per begin/end pair; this also turns the long
             // into half its value with truncation.
             logger_call_count /= 2.0;
             logger_call_avg_time = ((double)logger_call_exectime / (double)logger_call_count) ;
        }
        writeSingleRow(log_csv_writer, " ");
        analysis_csv_xml_writer.write_param("Max Logger call time ( (begin+end)/2 )",
                ""+ maxloggertime,log_csv_writer);
        analysis_csv_xml_writer.write_param("Avg Total Logger call time ( (begin+end)/2 )" ,
                ""+ logger_call_avg_time,log_csv_writer);
        writeSingleRow(log_csv_writer, " ");
        
    }
    
    /**
     * Rebuilds both lookup maps from scratch and unhides every invocation, so hidden flags from an
     * earlier pass never carry over.
     */
    @SuppressWarnings("unchecked")
    public static void show_all_graph_items(Collection classModels) throws IOException
    {
        allMethodHashMap = new HashMap(5000);
        allMethodsWithSignatureHashMap = new HashMap (15000);

        for (Iterator iclassModel = classModels.iterator(); iclassModel.hasNext(); ) 
        {
            ClassModel classModel = (ClassModel)iclassModel.next();
            
            for (Iterator imethodModel = classModel.getMethodModels().iterator(); imethodModel.hasNext(); ) 
            {
                MethodModel methodModel = (MethodModel)imethodModel.next();
                for (Iterator iinvocationModel = methodModel.getMethodInvocationModels().iterator(); iinvocationModel.hasNext(); ) 
                {
                    MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();
                    // Invocations are keyed by method plus invocation so they share one map with
                    // plain method keys without colliding; a method key is added after its
                    // invocations.
                    allMethodsWithSignatureHashMap.put(""+getMmAndMimKey(methodModel, invocationModel),invocationModel);

                    invocationModel.setHidden(false);
                }
                allMethodHashMap.put(methodModel.key(),methodModel);
                allMethodsWithSignatureHashMap.put(""+methodModel.key(),methodModel);
            }
        }        
    }
        
    /**
     * Marks as budget breakers every method in nodelist, and every invocation inside those
     * methods, whose invocation count blows the budget; blown methods are also excluded from work
     * time.
     */
    @SuppressWarnings("unchecked")
    public static void make_safe_graph_setupMultiThreadedServices
    (Collection classModels, InvocationBudget budget, HashMap nodelist ) throws IOException
    {
        writeSingleRow(log_csv_writer, "Make Graph Safe to instrument for MultiThreadedServices nodes "+budget.getName());
        writeSingleRow(log_csv_writer, "");
        writeSingleRow(log_csv_writer,"Total Invocation Budget = "+budget.getInvocationBudgetRemaining());
        writeSingleRow(log_csv_writer,"Largest Invocation Budget Consumer = "+budget.getBudgetCutOffPct()+"% of budget");
        // Shows the cut-off percentage converted into an absolute invocation count, e.g. 100000
        // remaining at 5% gives 5000.0 invocations.
        writeSingleRow(log_csv_writer,"Largest Invocation Budget Consumer = "+
                (budget.getInvocationBudgetRemaining()*(budget.getBudgetCutOffPct()/100.0))+" invocations");
        writeSingleRow(log_csv_writer, "TopNCutOffPct for Analysis of Calls or Callers= "+getTopNCutOffPct());
        writeSingleRow(log_csv_writer, " ");
        writeSingleRow(log_csv_writer, " ");
        if ( isExtremelyVerbose() ) 
        { 
            writeSingleRow(log_csv_writer,
                    "Policy 0 : Budget Breaker Method Ignore List for MultiThreadedServices nodes "
                    +budget.getName()); 
            writeSingleRow(log_csv_writer,"Call Types");
            writeSingleRow(log_csv_writer,"BB=CALLEE budget breaker");
            writeSingleRow(log_csv_writer,"CFBB=called from a budget breaker");
            writeSingleRow(log_csv_writer,"SCRUB=deep JDBC method to ignore");

            log_csv_writer.startRow();
            column (log_csv_writer,"Count");
            column (log_csv_writer,"");
            column (log_csv_writer,"Method Name");
            log_csv_writer.endRow();
        }

        for (Iterator imethodModel = nodelist.keySet().iterator(); imethodModel.hasNext(); ) 
        {
            Object key = imethodModel.next();
            MethodModel methodModel = (MethodModel)nodelist.get(key);
            boolean blows = budget.blowsBudget(methodModel.getInvocationCount());
            if ( blows ) 
            {
                if ( isVeryVerbose() && methodModel.getInvocationCount()  > 0  )
                {
                    log_csv_writer.startRow();
                    column (log_csv_writer,Long.toString(methodModel.getInvocationCount()));
                    column (log_csv_writer,"BB1");
                    column (log_csv_writer,methodModel.toString());
                    log_csv_writer.endRow();
                } 
                // blownBudgetMethodHashMap and excludeWorkTimeList must already be created before
                // this call, since this method only adds to them.
                blownBudgetMethodHashMap.put(methodModel.key(),methodModel);
                excludeWorkTimeList.put(methodModel.key(),Boolean.TRUE);
            }
        }
        if ( isExtremelyVerbose() ) 
        {
            writeSingleRow(log_csv_writer, "");
            writeSingleRow(log_csv_writer,"Policy 0 : Budget Breaker Method Invocation Ignore List");
            writeSingleRow(log_csv_writer, "");
        
            log_csv_writer.startRow();
            column (log_csv_writer,"Count");
            column (log_csv_writer,"Call Type");
            column (log_csv_writer,"Method Name");
            column (log_csv_writer,"Invocation Name");
            log_csv_writer.endRow();
        }
        
        for (Iterator imethodModel = nodelist.keySet().iterator(); imethodModel.hasNext(); ) 
        {
            // Keys of nodelist are cast to String here, so nodelist must be keyed by String method
            // keys.
            String methodmodelkey = (String)imethodModel.next();
            MethodModel methodModel = (MethodModel)nodelist.get(methodmodelkey);

            for (Iterator iinvocationModel = methodModel.getMethodInvocationModels().iterator(); iinvocationModel.hasNext(); ) 
            {
                CalledFrom cf = null;
                MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();

                boolean blows = budget.blowsBudget(invocationModel.getInvocationCount());

                if ( blows ) 
                {
                    cf = new CalledFrom(methodModel,invocationModel);
                    cf.blowsBudget = true;
                    if ( isExtremelyVerbose() && invocationModel.getInvocationCount()  > 0   )
                    {
                        log_csv_writer.startRow();
                        column (log_csv_writer,Long.toString(invocationModel.getInvocationCount()));
                        column (log_csv_writer,"BB2");
                        column (log_csv_writer,methodModel.toString());
                        column (log_csv_writer,invocationModel.toString());
                        log_csv_writer.endRow();
                    }                        
                } 
                // cf is only set when the invocation blows the budget, so only those invocations
                // are recorded and hidden from the graph.
                if ( cf != null ) 
                {
                    // The key joins method and invocation keys with "+", so one invocation reached
                    // from different methods is stored separately.
                    blownBudgetMethodInvocationHashMap.put
                    (methodModel.key()+"+"+invocationModel.key(),cf);
                    // Hiding the invocation takes the budget breaking call out of later graph
                    // processing; show_all_graph_items clears this flag again.
                    invocationModel.setHidden(true);
                    
                    if ( isExtremelyVerbose() && invocationModel.getInvocationCount()  > 0  )
                    {
                        log_csv_writer.startRow();
                        column (log_csv_writer,Long.toString(invocationModel.getInvocationCount()));
                        column (log_csv_writer,"BB/CFBB/SCRUB HIDDEN");
                        column (log_csv_writer,methodModel.toString());
                        column (log_csv_writer,invocationModel.toString());
                        log_csv_writer.endRow();
                    }                        
                } 
            }
        }
    }
    
    /**
     * Writes Methods.analysis.csv listing every method in allMethodsWithSignatureHashMap, then,
     * when a show-call method is set, dumps that method and its calls to the log;
     * show_all_graph_items must have run first or the maps are null.
     */
    @SuppressWarnings({ "unchecked", "unchecked" })
    public static void debug_call_graph() throws IOException
    {
        try {
            TabularContentWriter debug_writer = 
                new TabularContentWriter(new Path(log_path, "Methods.analysis.csv").createWriter(),44);
            debug_writer.startRow();
            column (debug_writer,"InvocationCount");
            column (debug_writer,"ExecutionTime");
            column (debug_writer,"Instrumented");
            column (debug_writer,"Invocations");
            debug_writer.endRow();

            Class mmclass = null;
            mmclass = Class.forName("com.sydalia.javaperf.heatseeker.model.MethodModel");

            // The map holds both method and invocation entries, but only method entries are
            // written below.
            ArrayList methodset = new ArrayList(allMethodsWithSignatureHashMap.keySet());
            Collections.sort(methodset,new SurveyCalibrationDepthOfViewDataSorter());
            Iterator it = methodset.iterator();
            while(it.hasNext())
            {
                String modelkey = (String)it.next();
                Object o = allMethodsWithSignatureHashMap.get(modelkey);
                if ( o == null) 
                {
                    System.out.println("debug_call_graph 0=null key="+modelkey);
                    debug_writer.startRow();
                    column (debug_writer,"");
                    column (debug_writer,"");
                    column (debug_writer,"");
                    column (debug_writer,modelkey);
                    debug_writer.endRow();
                    continue;
                }
                // Skips invocation entries, which share the map with method entries.
                if (mmclass.isInstance(o) )
                {
                    MethodModel mmodel = (MethodModel)o;
                    debug_writer.startRow();
                    column (debug_writer,Long.toString(mmodel.getInvocationCount()));
                    column (debug_writer,Long.toString(mmodel.getExecutionTime()));
                    column (debug_writer,""+mmodel.isInstrumented());
                    column (debug_writer,modelkey);
                    debug_writer.endRow();
                }
            }
            debug_writer.endContent();
            Utilities.close(debug_writer);
        } 
        catch (Exception e) {
            e.printStackTrace(); }
        
        if ( getShowCallData() != null ) 
        {
            System.out.println(""+getShowCallData());
            writeSingleRow(log_csv_writer, "");
            MethodModel methodModel  = (MethodModel)allMethodHashMap.get(getShowCallData());
            if ( methodModel == null ) 
            { 
                log_csv_writer.startRow();
                column (log_csv_writer,"");
                column (log_csv_writer,"Error - can't find this method");
                column (log_csv_writer,"");
                column (log_csv_writer,getShowCallData());
                log_csv_writer.endRow();
                // Stops when the named method is unknown, leaving only the error row.
                return;
            }
            
            log_csv_writer.startRow();
            column (log_csv_writer,"InvocationCount");
            column (log_csv_writer,"ExecutionTime");
            column (log_csv_writer,"WorkTime");
            column (log_csv_writer,"IndCallee");
            column (log_csv_writer,"IndCaller");
            column (log_csv_writer,"Invocation");
            log_csv_writer.endRow();

            log_csv_writer.startRow();
            column (log_csv_writer,Long.toString(methodModel.getInvocationCount()));
            column (log_csv_writer,Long.toString(methodModel.getExecutionTime()));
            column (log_csv_writer,Long.toString(methodModel.getWorkTime()));
            column (log_csv_writer,"");
            column (log_csv_writer,""+methodModel.key());
            log_csv_writer.endRow();

            Iterator iinvocationModel = methodModel.getMethodInvocationModels().iterator();
            if ( !iinvocationModel.hasNext() ) 
            {                 
                log_csv_writer.startRow();
                column (log_csv_writer,"");
                column (log_csv_writer,"Warning - this method has no calls");
                column (log_csv_writer,"");
                column (log_csv_writer,getShowCallData());
                log_csv_writer.endRow();
                // A method with no invocations gets a warning row and nothing else.
                return;
            }
            
            while ( iinvocationModel.hasNext() )
            {
                MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();
                // An indirect caller is listed together with each of its indirect callees on the
                // rows that follow it.
                if (invocationModel.isIndirectCaller() ) 
                {
                    log_csv_writer.startRow();
                    column (log_csv_writer,Long.toString(invocationModel.getInvocationCount()));
                    column (log_csv_writer,Long.toString(invocationModel.getExecutionTime()));
                    column (log_csv_writer,"");
                    column (log_csv_writer,""+invocationModel.isIndirectCaller());
                    column (log_csv_writer,""+invocationModel.isIndirectCallee());
                    column (log_csv_writer,"");
                    column (log_csv_writer,""+invocationModel.key());
                    log_csv_writer.endRow();
                    
                    Collection indirectcalls = invocationModel.getIndirectCalleeModels();
                    for(Iterator icall = indirectcalls.iterator(); icall.hasNext();) 
                    {
                        MethodInvocationModel call = (MethodInvocationModel)icall.next();
                        log_csv_writer.startRow();
                        column (log_csv_writer,Long.toString(call.getInvocationCount()));
                        column (log_csv_writer,Long.toString(call.getExecutionTime()));
                        column (log_csv_writer,"");
                        column (log_csv_writer,""+call.isIndirectCaller());
                        column (log_csv_writer,""+call.isIndirectCallee());
                        column (log_csv_writer,"");
                        column (log_csv_writer,"");
                        column (log_csv_writer,""+call.key());
                        log_csv_writer.endRow();
                    }
                } 
                // Indirect callees are skipped here because they are already listed under their
                // indirect caller.
                if (invocationModel.isIndirectCallee() ) 
                {
                    continue;
                }
                log_csv_writer.startRow();
                column (log_csv_writer,Long.toString(invocationModel.getInvocationCount()));
                column (log_csv_writer,Long.toString(invocationModel.getExecutionTime()));
                column (log_csv_writer,"");
                column (log_csv_writer,""+invocationModel.isIndirectCaller());
                column (log_csv_writer,""+invocationModel.isIndirectCallee());
                column (log_csv_writer,"");
                column (log_csv_writer,""+invocationModel.key());
                log_csv_writer.endRow();
            }
        } 
    }


	/**
	 * Rebuilds the list of work time candidates for one budget and assigns each candidate work
	 * time and execution time percentages. A method is kept only when it is in nodelist, not in
	 * excludeWorkTimeList, and has no correlated indirect callees or callers. excludeWorkTimeList
	 * and log_csv_writer must already be set, because they are dereferenced without null checks.
	 */
	public static void analyze_setup_pcts (Collection classModels, HashMap nodelist, InvocationBudget budget, boolean excludeWTPctforSleepnWait) throws IOException  {

		
		if (isExtremelyVerbose())	{
			
			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, "Setup top methods for Work Time (Internal Time) Analysis "+budget.getName());
			writeSingleRow(log_csv_writer, "Excluding these methods:");
			Iterator ikeys = AnalysisUtilities.excludeWorkTimeList.keySet().iterator();
			while (ikeys.hasNext()) {
				String key = (String) ikeys.next();
				writeSingleRow(log_csv_writer,  ""+key );
			}
			writeSingleRow(log_csv_writer, "Excluding methods with indirect correlated invocations.  We will still pick them up as the callee");
			writeSingleRow(log_csv_writer, " ");
		}
		// Replaced on every call, so candidates from an earlier budget do not carry over.
		AnalysisUtilities.interestingWorkTimeMethodArrayList = new ArrayList (7500);
			
		Iterator iclassModel = classModels.iterator();

		while (iclassModel.hasNext()) {
			ClassModel classModel = (ClassModel) iclassModel.next();

			Iterator imethodModel = classModel.getMethodModels().iterator();
			while (imethodModel.hasNext()) {
				MethodModel methodModel = (MethodModel) imethodModel.next();

				// Preclusion
				if (nodelist.get(methodModel.key()) == null)  {
					if (isExtremelyVerbose())	{
						log_csv_writer.startRow();
						column(log_csv_writer, "");
						column(log_csv_writer,  "Skipping "+methodModel.key() );
						log_csv_writer.endRow();
					}
					continue;
				}

				if (isExtremelyVerbose())	{
					log_csv_writer.startRow();
					column(log_csv_writer, "");
					column(log_csv_writer,  "Examining "+methodModel.key() );
					log_csv_writer.endRow();
				}

				// Preclusion
				if (AnalysisUtilities.excludeWorkTimeList.get(methodModel.key()) != null) {

					if (isExtremelyVerbose())	{
						log_csv_writer.startRow();
						column(log_csv_writer, "Excluding manually specified or budget blower or scrubbed method"); 
						column(log_csv_writer,   ""+methodModel.getInvocationCount()); 
						column(log_csv_writer,   ""+methodModel.getExecutionTime()); 
						column(log_csv_writer,   ""+methodModel.getWorkTime()); 
						column(log_csv_writer,   ""+methodModel.key());
						log_csv_writer.endRow();
					}
					continue;	
				}


				// Preclusion of wrappers that have been correlated
				// Pick these up in their callee step
				int indirectexectime = 0;
				Collection invocations = methodModel.getMethodInvocationModels();
				if (invocations != null) {

					Iterator iinvocations = invocations.iterator();
					while (iinvocations.hasNext()) {
						MethodInvocationModel methodIModel = (MethodInvocationModel) iinvocations.next();

						if (isExtremelyVerbose())	{
							log_csv_writer.startRow();
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							column(log_csv_writer,  "getMethodInvocationModels = "+methodIModel.key() );
							log_csv_writer.endRow();
						}

						if (methodIModel.isIndirectCaller()) {
							if (isExtremelyVerbose())	{
								log_csv_writer.startRow();
								column(log_csv_writer, ""); column(log_csv_writer, "");
								column(log_csv_writer,  "indirect caller "+methodIModel.key());
								log_csv_writer.endRow();
							}

							// Get the correlated (indirect callee) methods
							Collection indirectModels = methodIModel.getIndirectCalleeModels();
							if (indirectModels != null) {
								Iterator  correlatedinvokers = indirectModels.iterator();
								while (correlatedinvokers.hasNext()) {

									MethodInvocationModel correlatedIModel = (MethodInvocationModel)  correlatedinvokers.next();
									// Only CORRELATION links count on the outgoing side. The
									// caller-side check below also accepts REFLECTION.
									if (correlatedIModel.getCallType() == CallType.CORRELATION) {

										// Execution time is summed into an int, so totals above
										// Integer.MAX_VALUE would wrap. Only a value above zero
										// triggers exclusion.
										indirectexectime += correlatedIModel.getExecutionTime();
										if (isExtremelyVerbose())	{
											log_csv_writer.startRow();
											column(log_csv_writer, "");
											column(log_csv_writer, ""); 
											column(log_csv_writer,   "");
											column(log_csv_writer,  ""+
													correlatedIModel.getCallType().toString()+" "+indirectexectime+" ms "+correlatedIModel.key());
											log_csv_writer.endRow();
										}

									}
								}
							}
						}
					}
					// A method that correlates out to indirect callees is dropped from work time
					// analysis. Its time is counted at the callee instead.
					if (indirectexectime > 0) {
						if (isExtremelyVerbose())	{
							log_csv_writer.startRow();
							column(log_csv_writer, "Excluding this method with correlated invocations from WorkTime Analysis"); 
							column(log_csv_writer, "Indirectexectime="); 
							column(log_csv_writer,   ""+indirectexectime); 
							column(log_csv_writer, "InvCount="); 
							column(log_csv_writer,   ""+methodModel.getInvocationCount()); 
							column(log_csv_writer, "Worktime="); 
							column(log_csv_writer,   ""+methodModel.getWorkTime()); 

							column(log_csv_writer, "Exectime="); 
							column(log_csv_writer,   ""+methodModel.getExecutionTime()); 

							column(log_csv_writer,   ""+methodModel.key());

							log_csv_writer.endRow();
						}
						continue;	
					}
				}




				// Preclusion of wrappers that were marked correlated
				int exectime = 0;
				Collection invokers = methodModel.getCallerMethodInvocationModels();

				if (invokers != null) {

					Iterator iinvokers = invokers.iterator();
					while (iinvokers.hasNext())	{
						MethodInvocationModel methodIModel = (MethodInvocationModel) iinvokers.next();

						boolean show_calledby = false;

						// See if someone correlated into this method from the caller
						Collection correlatedlist = methodIModel.getIndirectCalleeModels();
						if (correlatedlist != null) {

							Iterator correlatedinvokers = correlatedlist.iterator();
							while (correlatedinvokers.hasNext()) {

								MethodInvocationModel correlatedIModel = (MethodInvocationModel)  correlatedinvokers.next();
								// A method reached through a correlated or reflective call from
								// any caller is excluded, so the same time is not counted under
								// both the wrapper and the target.
								if ((correlatedIModel.getCallType() == CallType.CORRELATION) || (correlatedIModel.getCallType() == CallType.REFLECTION)) {

									// The "called by" line is logged once per caller, on its first
									// matching indirect callee.
									if (! show_calledby) {

										if (isExtremelyVerbose())	{
											log_csv_writer.startRow();
											column(log_csv_writer, ""); 
											column(log_csv_writer, ""); 
											column(log_csv_writer,  "called by "+methodIModel.getCallerModel().key());
											log_csv_writer.endRow();
										}

										show_calledby = true;
									}


									exectime += correlatedIModel.getExecutionTime();

									if (isExtremelyVerbose())	{
										log_csv_writer.startRow();
										column(log_csv_writer, ""); 
										column(log_csv_writer, ""); 
										column(log_csv_writer,  "");  
										column(log_csv_writer,   ""); 
										column(log_csv_writer,  ""+
												correlatedIModel.getCallType().toString()+" "+exectime+":"+correlatedIModel.getExecutionTime()+" ms "+correlatedIModel.key());
										log_csv_writer.endRow();
									}

								}
							}
						}
					}
					if (exectime > 0) {
						if (isExtremelyVerbose())	{
							log_csv_writer.startRow();
							column(log_csv_writer, "Excluding this method with correlated callers "); 
							column(log_csv_writer, "correlatedexectime="); 
							column(log_csv_writer,   ""+exectime); 
							column(log_csv_writer, "InvCount="); 
							column(log_csv_writer,   ""+methodModel.getInvocationCount()); 
							column(log_csv_writer, "Worktime="); 
							column(log_csv_writer,   ""+methodModel.getWorkTime()); 

							column(log_csv_writer, "Exectime="); 
							column(log_csv_writer,   ""+methodModel.getExecutionTime()); 

							column(log_csv_writer,   ""+methodModel.key());

							log_csv_writer.endRow();
						}
						continue;	
					}
				}

				// We have a good method for analysis

				if (isExtremelyVerbose())	{
					log_csv_writer.startRow();
					column(log_csv_writer, "Including this work time method");
					column(log_csv_writer,   ""+methodModel.getInvocationCount());
					column(log_csv_writer,   ""+methodModel.getWorkTime()); 
					column(log_csv_writer,   ""+ methodModel.getExecutionTime());
					column(log_csv_writer,   ""+methodModel.key());
					log_csv_writer.endRow();
				}

				AnalysisUtilities.interestingWorkTimeMethodArrayList.add(methodModel);
			}
			// Loop classModels
		}

		long totalWorkTime = 0;
		long totalInvocationCount = 0;
		long totalExecTime = 0;

		writeSingleRow(log_csv_writer, "Work time methods interestingWorkTimeMethodArrayList.size() = "+interestingWorkTimeMethodArrayList.size());

		Iterator imethodModel = interestingWorkTimeMethodArrayList.iterator();
		while (imethodModel.hasNext()) {
			MethodModel methodModel = (MethodModel) imethodModel.next();

			// Sleep and wait are kept out of the totals only when the flag is set, so they do not
			// inflate the denominators used for every other method's percentage.
			if (excludeWTPctforSleepnWait && (methodModel.getMethodName().equals(("sleep")) || methodModel.getMethodName().equals(("wait")))) {
				continue;
			} else {
				long internalTime = methodModel.getWorkTime();
				// Only positive work time is summed, so a negative value cannot shrink the
				// denominator below the sum of the valid entries.
				if (internalTime > 0) totalWorkTime = totalWorkTime + internalTime;
				totalInvocationCount += methodModel.getInvocationCount();
				totalExecTime += methodModel.getExecutionTime();
			}
		}
		
				writeSingleRow(log_csv_writer, " ");
				writeSingleRow(log_csv_writer, "Inputs");
				writeSingleRow(log_csv_writer, " ");
				writeSingleRow(log_csv_writer, "Total InvocationCount "+totalInvocationCount);
				writeSingleRow(log_csv_writer, "Total TotalWorkTime "+totalWorkTime);
				writeSingleRow(log_csv_writer, "Total totalExecTime "+totalExecTime);

				imethodModel = interestingWorkTimeMethodArrayList.iterator();
				while (imethodModel.hasNext()) {
					MethodModel methodModel = (MethodModel) imethodModel.next();

					// This check cannot match, because excluded methods were already skipped
					// before being added to the list. Membership here would need the exclusion map
					// to change in between.
					if (excludeWorkTimeList.get(methodModel.key()) != null){
						methodModel.setWorkTimePct(0);
						methodModel.setExecutionTimePct(0);
					}
					else
					{
						long executionTime = methodModel.getExecutionTime();
						long internalTime = methodModel.getWorkTime();

						double thisInternalTimePct = 0;
						// Negative work time is treated as zero, both here and in the total. For
						// example, work times 30, -5 and 70 give a total of 100 and shares of 30%,
						// 0% and 70%.
						if ((internalTime > 0) && (totalWorkTime != 0)) {
							thisInternalTimePct = ((double) internalTime / (double) totalWorkTime) * 100.0;	
						}

						double thisExecutionTimePct = 0;
						// A zero total leaves every execution share at 0 rather than dividing by
						// zero. This happens when the list is empty or all times are 0.
						if (totalExecTime != 0) {
							thisExecutionTimePct = ((double) executionTime / (double) totalExecTime) * 100.0;
						}


						// With the flag set, sleep and wait are pinned to 100%. They were left out
						// of the totals, so a computed share would not compare with other methods.
						if (excludeWTPctforSleepnWait && (methodModel.getMethodName().equals(("sleep")) || methodModel.getMethodName().equals(("wait")))) {
							methodModel.setWorkTimePct(100);
							methodModel.setExecutionTimePct(100);
						} else {
							
							methodModel.setWorkTimePct(thisInternalTimePct);
							methodModel.setExecutionTimePct(thisExecutionTimePct);
						}
					}
				}

			


		writeSingleRow(log_csv_writer, "Total Invocation Budget = "+InvocationBudget);

		// Integer division: if getBudgetCutOffPct() returns an integral type, any value below 100
		// makes this factor 0 and the logged consumer size 0. A double return gives e.g. 100000 *
		// (5.0/100) = 5000.0.
		writeSingleRow(log_csv_writer, "Largest Invocation Budget Consumer ("+getBudgetCutOffPct()+"% of budget) = "+(InvocationBudget * (getBudgetCutOffPct()/100))+" invocations");
		writeSingleRow(log_csv_writer, "TopNCutOffPct for Analysis of Calls or Callers= "+getTopNCutOffPct());
		writeSingleRow(log_csv_writer, " ");
	}








	
	/**
	 * Runs the service request pass, then the threads pass. Each runs only until its budget is
	 * first exhausted. The stored exception keeps an exhausted area from running again on later
	 * calls, and the threads pass also depends on the configuration flag.
	 */
	public static void policy_ignore_instrumentation_analysis_MultiThreadedServices (Collection classModels) throws Exception, ExceededBudgetException {
		
		int instr_method_count = 0;
		
		// The instrumented method count is snapshotted before each pass, so the status message
		// reports only methods added by that pass.
		instr_method_count = getInstrumentedMethodCount();
		if (sr_exceeded_budget == null) {
			try {
				// Budget exhaustion is recorded and reported rather than rethrown, so the threads
				// pass still runs after the service request budget runs out.
				if (sr_exceeded_budget == null) 	policy_ignore_instrumentation_analysis (classModels, sr_budget,srNodeBeenThereMap);
			} catch (ExceededBudgetException e) {
				
				sr_exceeded_budget = e;
				writeStatusMsg(runtimestatus_writer, sr_budget.getName()+" Budget Exhausted");
				writeLocalizedStatusMsg(runtimestatus_writer, "service_request_budget_exhausted");
				analysis_csv_xml_writer.write_param("SR Budget Exhausted","Remaining "+sr_budget.getInvocationBudgetRemainingPct(),null);	
			}
			if (getInstrumentedMethodCount() -instr_method_count > 0) {	
				double pct_budget_remaining = sr_budget.getInvocationBudgetRemainingPct();
				writeStatusMsg(runtimestatus_writer, "Instrumented "+(getInstrumentedMethodCount()-instr_method_count)+" Service Request Methods");
				ArrayList localizedmsglist = beginLocalizedStatusMsg("instrumented_methods");
				localizedmsglist.add(""+(getInstrumentedMethodCount()-instr_method_count));
				endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "service_request_methods");
				writeStatusMsg(runtimestatus_writer, "Service Request Budget Remaining is "+format(pct_budget_remaining)+"%");
				localizedmsglist = beginLocalizedStatusMsg("service_request_budget_remaining");
				localizedmsglist.add(""+format(pct_budget_remaining));
				endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "budget_percent");
			} else {
				writeStatusMsg(runtimestatus_writer, "No Additional Service Request methods were instrumented by this policy");
				writeLocalizedStatusMsg(runtimestatus_writer, "service_request_methods_not_instrumented");
			}
		}
		

		// The snapshot is taken again so the threads count excludes methods added by the service
		// request pass.
		instr_method_count = getInstrumentedMethodCount();

		if ((threads_exceeded_budget == null ) && (config.getEnableThreadsAreaAnalysis())) {
			try {
				if (threads_exceeded_budget == null) policy_ignore_instrumentation_analysis (classModels, threads_budget,threadNodeBeenThereMap);
			} catch (ExceededBudgetException e) {
				
				threads_exceeded_budget = e;
				writeStatusMsg(runtimestatus_writer, threads_budget.getName()+" Budget Exhausted");
				writeLocalizedStatusMsg(runtimestatus_writer, "threads_budget_exhausted");
				analysis_csv_xml_writer.write_param("Threads Budget Exhausted","Remaining "+threads_budget.getInvocationBudgetRemainingPct(),null);	
			}
			if (getInstrumentedMethodCount() -instr_method_count > 0) {	
				double pct_budget_remaining = threads_budget.getInvocationBudgetRemainingPct();
				writeStatusMsg(runtimestatus_writer, "Instrumented "+(getInstrumentedMethodCount()-instr_method_count)+" Threads Methods");
				ArrayList localizedmsglist = beginLocalizedStatusMsg("instrumented_methods");
				localizedmsglist.add(""+(getInstrumentedMethodCount()-instr_method_count));
				endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "threads_methods");
				writeStatusMsg(runtimestatus_writer, "Threads Budget Remaining is "+format(pct_budget_remaining)+"%");
				localizedmsglist = beginLocalizedStatusMsg("threads_methods_budget_remaining");
				localizedmsglist.add(""+format(pct_budget_remaining));
				endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "budget_percent");
			} else {
				writeStatusMsg(runtimestatus_writer, "No Additional Threads methods were instrumented by this policy");
				writeLocalizedStatusMsg(runtimestatus_writer, "threads_methods_not_instrumented");
			}
		}

		
		


	}
	


	/**
	 * Retains existing instrumentation in retention order until the budget is exhausted. It then
	 * disables, in ignore order, every item that is still not instrumented. Any budget exception
	 * is rethrown only after both passes finish.
	 */
	public static void policy_ignore_instrumentation_analysis (Collection classModels, InvocationBudget budget, HashMap nodelist) throws Exception, ExceededBudgetException {
		ExceededBudgetException is_budget_exceeded = null;

		printDefaultDataCollectionTime();

		ArrayList instrumentation = recordTraditionalDataCollectionItems(nodelist);
		orderInstrumentationToRetain(instrumentation);

		
		try {
			writeSingleRow(log_csv_writer, "");
			writeSingleRow(log_csv_writer,  "Retaining detected existing instrumentation for "+budget.getName());
			writeSingleRow(log_csv_writer, "");

			log_csv_writer.startRow();
			column(log_csv_writer,  "Callee Count" );
			column(log_csv_writer,  "Callee ExecTime" );

			column(log_csv_writer,  "Caller Count" );
			column(log_csv_writer,  "Caller ExecTime" );


			column(log_csv_writer,  "" );
			column(log_csv_writer,  "Category");
			column(log_csv_writer,  "Budget Remaining");
			column(log_csv_writer,  "" );
			column(log_csv_writer,  "Callee");
			column(log_csv_writer,  "Caller");
			log_csv_writer.endRow();

			Iterator it = instrumentation.iterator();
			while (it.hasNext()) {
				PathItem pi = (PathItem) it.next();
				// Only items allowed for this budget's node map are retained.
				if (pi.ok_to_instrument_in_callee(nodelist)) {
					pi.instrument_callee_or_caller (log_csv_writer, "Retention of existing instrumentation for "+budget.getName(),budget, false);
				}
			}

		} catch (ExceededBudgetException ebe) {
			writeSingleRow(log_csv_writer,  "");
			writeSingleRow(log_csv_writer, "Exceeded budget"); 
			writeSingleRow(log_csv_writer, ebe.toString());
			writeSingleRow(log_csv_writer,  "");
			is_budget_exceeded = ebe;
		}



		writeSingleRow(log_csv_writer,  "");
		writeSingleRow(log_csv_writer,  "Ignoring detected instrumentation that is not instrumented for "+budget.getName());

		log_csv_writer.startRow();
		column(log_csv_writer,  "Callee Count" );
		column(log_csv_writer,  "Callee ExecTime" );

		column(log_csv_writer,  "Caller Count" );
		column(log_csv_writer,  "Caller ExecTime" );

		column(log_csv_writer,  "" );
		column(log_csv_writer,  "Category");
		column(log_csv_writer,  "Budget Remaining");
		column(log_csv_writer,  "" );
		column(log_csv_writer,  "Callee");
		column(log_csv_writer,  "Caller");
		log_csv_writer.endRow();

		orderInstrumentationToIgnore(instrumentation);
		Iterator it = instrumentation.iterator();
		while (it.hasNext()) {
			PathItem pi = (PathItem) it.next();
			// Only items the retention pass left uninstrumented are disabled. The retention pass
			// must therefore run first, or every item would be disabled.
			if ((! pi.is_instrumented)) {
				// Passing a null budget here gives this call nothing to charge against. The
				// following disable call is the one charged to the budget.
				pi.instrument_callee_or_caller (log_csv_writer, "Retention of existing instrumentation for "+budget.getName(), null, false);
				pi.disable_callee_or_caller(log_csv_writer, "Disabling existing instrumentation for "+budget.getName(),budget);
			}
		}

		writeSingleRow(log_csv_writer,  "");
		writeSingleRow(log_csv_writer,  "");
		
		// The budget exception is held back until the ignore pass has run, so unused
		// instrumentation is still disabled after the retention pass runs out of budget.
		if (is_budget_exceeded != null) throw is_budget_exceeded;
	}




	// Leaves the order of the instrumentation list unchanged
	public static void orderInstrumentationToIgnore(ArrayList instrumentation) {

	}

	//	 Order the list
	public static void orderInstrumentationToRetain(ArrayList instrumentation) {
		// Sorts in place: descending by callee execution time, and on equal time ascending by
		// callee invocation count, so the costliest callee comes first and among equals the one
		// called least often leads.
		Collections.sort(instrumentation, new Comparator() {
			public int compare(Object lhs, Object rhs) {
				PathItem lhsItem = ((PathItem) lhs);
				PathItem rhsItem = ((PathItem) rhs);
				// The difference is held as a double and compared by sign rather than returned, so
				// large long values cannot overflow an int return.
				double diff = (lhsItem.callee.getExecutionTime() - rhsItem.callee.getExecutionTime());
				if (diff > 0)
					return -1;
				if (diff < 0)
					return 1;
				// else both exec times equal
				diff = (lhsItem.callee.getInvocationCount() - rhsItem.callee.getInvocationCount());
				// order ascending by invocation count if exec same
				if (diff > 0)
					return 1;
				if (diff < 0)
					return -1;
				// if exec and invocation count both same order is not significant
				return 0;
			}
		});

	}

	/**
	 * Logs the methods within the top-N work-time percentage, then walks all callers of each of
	 * them and returns the collected paths; with verbose tracing off, only the path walk and the
	 * very-verbose path dump can produce output.
	 */
	public static PathList record_100pct_work_time_caller_paths(Collection classModels, HashMap nodelist, InvocationBudget budget,
			boolean excludeWTPctforSleepnWait) throws IOException, ExceededBudgetException {

		long totalWorkTime = 0;
		long totalInvocationCount = 0;

		// Fills interestingWorkTimeMethodArrayList and the node maps that the loops below and
		// getNodeCategory read.
		analyze_setup_pcts(classModels, nodelist, budget, excludeWTPctforSleepnWait);

		writeSingleRow(log_csv_writer, " ");
		writeSingleRow(log_csv_writer, "Descending and Recording All Work Time Paths for " + budget.getName());
		writeSingleRow(log_csv_writer, " ");

		// Sort the list in descending order by workTimePct

		Collections.sort(interestingWorkTimeMethodArrayList, new Comparator() {
			public int compare(Object lhs, Object rhs) {
				MethodModel lhsModel = ((MethodModel) lhs);
				MethodModel rhsModel = ((MethodModel) rhs);
				double diff = lhsModel.getWorkTimePct() - rhsModel.getWorkTimePct();
				if (diff > 0)
					return -1;
				if (diff < 0)
					return 1;
				else
					return 0;
			}
		});

		// header
		if (isVerbose()) {
			log_csv_writer.startRow();
			column(log_csv_writer, "Invocation Count");
			column(log_csv_writer, "Execution Time");
			column(log_csv_writer, "Work Time");
			column(log_csv_writer, "Work Time %");
			column(log_csv_writer, "Work Time % Accumulated");
			column(log_csv_writer, "Category");
			column(log_csv_writer, "");
			column(log_csv_writer, "");
			column(log_csv_writer, "Call Class.Method.Signature");
			log_csv_writer.endRow();
		}

		totalInvocationCount = 0;
		totalWorkTime = 0;
		double runningTotalTimePct = 0; // running total of WorkTimePct

		// for each...
		for (int i = 0; i < interestingWorkTimeMethodArrayList.size(); i++) {
			MethodModel methodModel = (MethodModel) interestingWorkTimeMethodArrayList.get(i);
			// check inv count non zero ( shouldn't happen)
			if (methodModel.getInvocationCount() == 0) {
				// A method with no invocations is skipped and neither counted nor logged.
				continue; // shouldn't happen

			}

			// check to see if this should be skipped as in the user specified excludeWorkTime list
			if (excludeWorkTimeList.get(methodModel.key()) != null) {
				continue;

			}

			// check to see if this should be excluded because it is either Sleep or Wait
			if ((excludeWTPctforSleepnWait) && ((methodModel.getMethodName().equals("sleep")) || (methodModel.getMethodName().equals("wait"))))

			{

				if (isVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
					column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
					column(log_csv_writer, Double.toString(methodModel.getWorkTimePct()));
					column(log_csv_writer, Double.toString(runningTotalTimePct));
					column(log_csv_writer, "" + getNodeCategory(methodModel));
					column(log_csv_writer, "EXCLUDE from WT %");
					column(log_csv_writer, "");
					column(log_csv_writer, "" + methodModel.key());
					log_csv_writer.endRow();
				}
				continue; // skip just now
			}

			// check to see if (still) under the WorkTimeTopNCutOff
			// Get WorkTimeTopNCutOff

			if (runningTotalTimePct < getTopNCutOffPct()) {

				// increment the runningTimeTotal after we know this item is being included within the bubble
				runningTotalTimePct += methodModel.getWorkTimePct();
				long invocationCount = methodModel.getInvocationCount();
				long executionTime = methodModel.getExecutionTime();
				long internalTime = methodModel.getWorkTime();

				totalWorkTime += internalTime;
				totalInvocationCount += invocationCount;
				if (isVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationCount));
					column(log_csv_writer, Long.toString(executionTime));
					column(log_csv_writer, Long.toString(internalTime));
					column(log_csv_writer, Double.toString(methodModel.getWorkTimePct()));
					column(log_csv_writer, Double.toString(runningTotalTimePct));
					column(log_csv_writer, "" + getNodeCategory(methodModel));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "" + methodModel.key());
					log_csv_writer.endRow();

				}
			}

		}

		if (isVerbose()) {
			writeSingleRow(log_csv_writer, " ");
			log_csv_writer.startRow();
			column(log_csv_writer, Long.toString(totalInvocationCount));
			column(log_csv_writer, "");
			column(log_csv_writer, Long.toString(totalWorkTime));
			column(log_csv_writer, "");
			column(log_csv_writer, "");
			column(log_csv_writer, "");
			column(log_csv_writer, "");
			column(log_csv_writer, "");
			column(log_csv_writer, "");
			column(log_csv_writer, "Totals");
			log_csv_writer.endRow();
			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, " ");
		}

		// We now have a list of nodes that should be used to construct the complete path. From each of this node
		// work backwards to find all threads and/or the paths used in this spike.

		// header if verbose
		if (isVerbose()) {
			log_csv_writer.startRow();
			column(log_csv_writer, "Callee Count");
			column(log_csv_writer, "Caller Count");
			column(log_csv_writer, "Callee Execution Time");
			column(log_csv_writer, "Callee Work Time");
			column(log_csv_writer, "Callee Work Time %");
			column(log_csv_writer, "Callee Work Accum");
			column(log_csv_writer, "Indirect Caller");
			column(log_csv_writer, "Indirect Callee");
			column(log_csv_writer, "Category");
			column(log_csv_writer, "Depth");
			column(log_csv_writer, "Call");
			log_csv_writer.endRow();
		}

		totalInvocationCount = 0;
		totalWorkTime = 0;
		// The totals are reset so that the second pass does not add onto the counts from the first
		// table.
		PathList work_time_paths = new PathList("All top " + getTopNCutOffPct() + "% work time paths");

		// for each of this
		Iterator pathIterator = interestingWorkTimeMethodArrayList.iterator();
		HashMap beenThereMap = new HashMap();
		runningTotalTimePct = 0;
		// The second pass stops as soon as the running percentage reaches the top-N cut-off, so
		// only the leading methods of the sorted list have their caller paths recorded.
		while (pathIterator.hasNext() && (runningTotalTimePct < getTopNCutOffPct())) {

			// get the method
			MethodModel methodModel = (MethodModel) pathIterator.next();
			// check to see if this should be excluded because it is either Sleep or Wait
			if ((!excludeWTPctforSleepnWait) || (!(methodModel.getMethodName().equals("sleep")) && (!(methodModel.getMethodName().equals("wait"))))) {
				runningTotalTimePct += methodModel.getWorkTimePct();
			}
			long invocationCount = methodModel.getInvocationCount();
			long executionTime = methodModel.getExecutionTime();
			long internalTime = methodModel.getWorkTime();
			if (isVerbose()) {
				log_csv_writer.startRow();
				column(log_csv_writer, Long.toString(invocationCount));
				column(log_csv_writer, "");
				column(log_csv_writer, Long.toString(executionTime));
				column(log_csv_writer, Long.toString(internalTime));
				column(log_csv_writer, Double.toString(methodModel.getWorkTimePct()));
				column(log_csv_writer, Double.toString(runningTotalTimePct));
				column(log_csv_writer, "");
				column(log_csv_writer, "");
				column(log_csv_writer, "" + getNodeCategory(methodModel));
				column(log_csv_writer, "");
				column(log_csv_writer, "" + methodModel.key());
				log_csv_writer.endRow();
			}

			// add to the list of paths walked
			recordCalledFromCallPath100pctOfCallers(log_csv_writer, 1, work_time_paths, null, methodModel, classModels, beenThereMap, nodelist);
			if (isVerbose()) {
				writeSingleRow(log_csv_writer, "");
			}

		}

		// the call tree is complete, lets print out the list.
		if (isVeryVerbose()) {

			// print out all the method models we used
			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, "Path Items for " + work_time_paths.message);
			writeSingleRow(log_csv_writer, " ");
			// header
			log_csv_writer.startRow();
			column(log_csv_writer, "Caller Count");
			column(log_csv_writer, "Callee Count");
			column(log_csv_writer, "Caller Execution Time");
			column(log_csv_writer, "Callee Execution Time");
			column(log_csv_writer, "Caller as % of Callee ");
			column(log_csv_writer, "");
			// final column
			column(log_csv_writer, "Call ");
			log_csv_writer.endRow();

			pathIterator = work_time_paths.iterator();
			while (pathIterator.hasNext()) {
				PathList a_path = (PathList) pathIterator.next();

				writeSingleRow(log_csv_writer, "");
				writeSingleRow(log_csv_writer, ("" + a_path.message));
				a_path.print(log_csv_writer);

			}

		}

		return work_time_paths;

	}

	public static boolean wasMethodSkippedDuringBudgetCalc(MethodModel methodModel) {
		// skip methods that were sleep or wait

		if (	 ((MethodModel) threadNodeBeenThereMap.get(methodModel.key()) != null)		 && ("sleep".equals(methodModel.getMethodName())) || ("wait".equals(methodModel.getMethodName()))

		)
			return true;
		return false;

	}

	/**
	 * The thread map is checked first, so a key present in both maps is reported as ThreadNode.
	 */
	public static String getNodeCategory(MethodModel methodModel) {

		String mname = (String) methodModel.key();
		if ((MethodModel) threadNodeBeenThereMap.get(mname) != null)
			return "ThreadNode";

		if ((MethodModel) srNodeBeenThereMap.get(mname) != null)
			return "SRNode";

		return "UNKNOWN";

	}

	/**
	 * Runs the calibration against the combined starting budgets of both SR and thread budgets,
	 * with the configured percentage turned into a fraction; e.g. 25 becomes 0.25.
	 */
	public static void policy_DepthOfViewSurveyCalibration(Collection classModels) throws Exception, ExceededBudgetException {

		// the status messages are only written out if the policy completes successfully
		StringBuffer msg = new StringBuffer();
		long this_exclude_count = 0;

		ArrayList finallocalizedmsg = new ArrayList();
		try {
			this_exclude_count = policy_DepthOfViewSurveyCalibration(classModels, sr_budget.getStartingInvocationBudget() + threads_budget.getStartingInvocationBudget(), config
					.getSurveyCalibrationInvocationBudgetCutOffPercentage()
					/ 100.0, msg, finallocalizedmsg);
		} catch (Exception e) {
			// trap these exceptions, notify and continue
			writeStatusMsg(runtimestatus_writer, "Warning : " + XMLEncoder.encode(e.toString()));
			ArrayList localizedmsglist = beginLocalizedStatusMsg("warning");
			endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, XMLEncoder.encode(e.toString()));
			trace.log(TraceLevel.WARNING, "WARNING", e);
			return;
		}

		// A positive count means methods were excluded and the overhead goes down; a negative
		// count means methods were added back and visibility goes up; zero means nothing changed.
		if (this_exclude_count > 0) {
			writeStatusMsg(runtimestatus_writer, msg.toString());
			writeLocalizedStatusMsg(runtimestatus_writer, finallocalizedmsg);
			writeStatusMsg(runtimestatus_writer, "");
			writeLocalizedStatusMsg(runtimestatus_writer, "");
			// Each English status line is followed by its localized counterpart key, so both
			// outputs keep the same order.
			writeStatusMsg(runtimestatus_writer, "Note: A significant reduction in monitoring overhead will not be achieved unless the following manual step is performed.");
			writeLocalizedStatusMsg(runtimestatus_writer, "calibration_task_1");
			writeStatusMsg(runtimestatus_writer, "");
			writeLocalizedStatusMsg(runtimestatus_writer, "");
			writeStatusMsg(runtimestatus_writer,
					"Step 1) Restart your monitored JVM for the calibration to be loaded.  This calibration will decrease the instrumentation visibility and thereby lower the associated overhead.");
			writeLocalizedStatusMsg(runtimestatus_writer, "calibration_task_2");
			writeStatusMsg(runtimestatus_writer, "");
			writeLocalizedStatusMsg(runtimestatus_writer, "");
			writeStatusMsg(runtimestatus_writer,
					"Note: To reset instrumentation visibility and overhead to the default configuration, clear the 'Enable Adaptive Instrumentation' checkbox in the Adaptive Instrumentation Wizard, click Next, and then restart the monitored JVM.");
			writeLocalizedStatusMsg(runtimestatus_writer, "calibration_task_3");
		} else if (this_exclude_count < 0) {
			writeStatusMsg(runtimestatus_writer, msg.toString());
			writeLocalizedStatusMsg(runtimestatus_writer, finallocalizedmsg);
			writeStatusMsg(runtimestatus_writer, "");
			writeLocalizedStatusMsg(runtimestatus_writer, "");
			writeStatusMsg(runtimestatus_writer, "Note: A significant change in instrumentation visibility and overhead will not be achieved unless the following manual step is performed.");
			writeLocalizedStatusMsg(runtimestatus_writer, "calibration_task_survey_include_3");
			writeStatusMsg(runtimestatus_writer, "");
			writeLocalizedStatusMsg(runtimestatus_writer, "");
			writeStatusMsg(runtimestatus_writer,
					"Step 1) Restart your monitored JVM for the calibration to be loaded.  This calibration will increase the instrumentation visibility and thereby raise the associated overhead.");
			writeLocalizedStatusMsg(runtimestatus_writer, "calibration_task_survey_include_4");
			writeStatusMsg(runtimestatus_writer, "");
			writeLocalizedStatusMsg(runtimestatus_writer, "");
			writeStatusMsg(runtimestatus_writer,
					"Note: To reset instrumentation visibility and overhead to the default configuration, clear the 'Enable Adaptive Instrumentation' checkbox in the Adaptive Instrumentation Wizard, click Next, and then restart the monitored JVM.");
			writeLocalizedStatusMsg(runtimestatus_writer, "calibration_task_3");

		} else {
			writeStatusMsg(runtimestatus_writer, msg.toString());
			writeLocalizedStatusMsg(runtimestatus_writer, finallocalizedmsg);
			writeStatusMsg(runtimestatus_writer, "No Additional Methods were excluded by this policy");
			writeLocalizedStatusMsg(runtimestatus_writer, "calibration_no_methods_found");
		}
	}
	
	// Runs the depth-of-view survey calibration policy: updates the over-instrumentation
	// thresholds in system.properties, counts survey invocations, and builds the method and
	// call ignore lists written to SurveyCalibration.xml, with debug output alongside.
	public static long policy_DepthOfViewSurveyCalibration(Collection classModels,long budget, double budget_factor, StringBuffer statusmsg, ArrayList finallocalizedmsg) throws Exception {
		HashMap excluded_methods = new HashMap();
		HashMap excluded_calls = new HashMap();  
		TabularContentWriter debug_writer = null;
		long total_ignore_method_count = 0;
		long total_ignore_invocation_count = 0;
		long total_invocation_count = 0;
		long total_retained_ignore_method_count = 0;
		long total_excluded_ignore_method_count = 0;
		try
		{
			Class mmclass = Class.forName("com.sydalia.javaperf.heatseeker.model.MethodModel");
			Class scmclass = Class.forName("com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod");
			Class arraylistclass = Class.forName("java.util.ArrayList");
			
			debug_writer = new TabularContentWriter(new Path(log_path, "SurveyCalibration.analysis.csv").createWriter(),44);

			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, "Policy for Survey Calibration Analysis ");
			writeSingleRow(log_csv_writer, " ");
			
			if (config.getSurveyCalibrationEnableOipBudgetMultiplierAndMinimum()
				|| config.getSurveyCalibrationEnableAbsoluteOipModification()) {
				String adaptive_mod = "#The next lines were added by Adaptive Instrumentation, please do not edit this identifier.";
				String adaptive_rem = "#The next line was commented out by Adaptive Instrumentation";
				String oip_id = "indepth.j2ee.runtime.overInstrumentationProtection.threshold=";
				String abs_id = "indepth.j2ee.runtime.overInstrumentationProtection.absolute.threshold=";
								
				boolean has_adaptive_mod = false;
				boolean has_abs_added = false;
				boolean has_abs_added_by_adaptive = false;
				long oip_thr = 0;
				
				ArrayList sysprop = new ArrayList();
				
				//Open it for read, and copy the lines to a pending ArrayList, dropping the lines
				//of an earlier adaptive section and commenting out the oip_id line being replaced
				BufferedReader br = null;
				try {
				 String line;
				 br = new BufferedReader(new Path(log_path, "system.properties").createReader());
				 
				 while (br.ready()) {
					 line = br.readLine();
					 if (line.startsWith(adaptive_mod)) {
						 has_adaptive_mod = true;
					 } else if (line.startsWith(oip_id) && has_adaptive_mod) {
						 // dropped, it is written again below
					 } else if (line.startsWith(abs_id) && has_adaptive_mod) {
						 has_abs_added_by_adaptive = true;
					 } else if (line.startsWith(oip_id) && config.getSurveyCalibrationEnableOipBudgetMultiplierAndMinimum()) {
						 sysprop.add(adaptive_rem + " on " + (new Date()));
						 sysprop.add("#" + line);
						 
					 } else if (line.startsWith(abs_id) && config.getSurveyCalibrationEnableAbsoluteOipModification()) {
							 has_abs_added = true;
							 sysprop.add(line);
					 } else {
						 sysprop.add(line);
					 }
				 }
				 
				} catch (FileNotFoundException fnf) {
				 br = null;
				} catch (Exception e) {
				 e.printStackTrace();
				} finally {
					if (br != null)
						br.close();
				}
				
				//Write the kept lines back, followed by the adaptive section with the new thresholds
				BufferedWriter bw = null;
				try{
					bw = new BufferedWriter(new Path(log_path, "system.properties").createWriter());
					
					Iterator it = sysprop.iterator();
					while (it.hasNext()) {
						String line = (String)it.next();
						if (!line.endsWith("\n"))
							bw.write(line + "\n");
						else
							bw.write(line);
					}
					
						bw.write(adaptive_mod + "\n");
						
						if (config.getSurveyCalibrationEnableOipBudgetMultiplierAndMinimum()) {
							oip_thr = (long)(config.getSurveyCalibrationOipBudgetMultiplier() * getInputOverheadBudgetPct());
							if (oip_thr < config.getSurveyCalibrationOipMinimum())
								oip_thr = config.getSurveyCalibrationOipMinimum();
							bw.write(oip_id + oip_thr + "\n");
							analysis_csv_xml_writer.write_param(oip_id, ""+oip_thr, log_csv_writer);
						}					
					
					if (config.getSurveyCalibrationEnableAbsoluteOipModification() && (has_abs_added_by_adaptive || !has_abs_added)) {
						if (!config.getSurveyCalibrationEnableAbsoluteOipBudgetMultiplier()) {
							bw.write(abs_id +Long.toString(absolute_OIP_threashold_logger_call_exectime_microsecs) + "\n");
							analysis_csv_xml_writer.write_param(abs_id, Long.toString(absolute_OIP_threashold_logger_call_exectime_microsecs), log_csv_writer);
						} else {
							long newabs = (long)(absolute_OIP_threashold_logger_call_exectime_microsecs * config.getSurveyCalibrationAbsoluteOipBudgetMultiplier() * getInputOverheadBudgetPct());
							analysis_csv_xml_writer.write_param("Calculated via multiplier " + abs_id, Long.toString(newabs), log_csv_writer);
							if (newabs * 1000.0 < config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()) {
								newabs = (long)(1000.0 * config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds());
								analysis_csv_xml_writer.write_param("Minimum getBudgetDefaultAvgTimePerLoggerCallMilliseconds breached by multiplier (reset) " + abs_id, Long.toString(newabs), log_csv_writer);
							}
							bw.write(abs_id + Long.toString(newabs) + "\n");
							analysis_csv_xml_writer.write_param(abs_id, Long.toString(newabs), log_csv_writer);
						}
					}
				} catch (Exception e) {
				 e.printStackTrace();
				} finally {
					if (bw != null)
						bw.close();
				}
			
			}
			
			Iterator it = null;
			String modelkey = null;
			Object o = null;

			it = allMethodsWithSignatureHashMap.keySet().iterator();
			while (it.hasNext()) {
				modelkey = (String)it.next();
				o = allMethodsWithSignatureHashMap.get(modelkey);       
					
				if (o == null) {
					System.out.println("policy_DepthOfViewSurveyCalibration1 0=null key=" + modelkey);
						debug_writer.startRow();
						column(debug_writer, "");
						column(debug_writer,"");
						column(debug_writer,"");
						column(debug_writer, modelkey);
						debug_writer.endRow();
				} else if (mmclass.isInstance(o)) {
					MethodModel mmodel = (MethodModel)o; 

					if (mmodel.getInvocationCount() == 0 || ! mmodel.isInstrumented()) {
						continue;
					}
					
					total_invocation_count += mmodel.getInvocationCount();

					Iterator iinvocationModel = mmodel.getMethodInvocationModels().iterator();
					while (iinvocationModel.hasNext()) {
						MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();

						total_invocation_count += invocationModel.getInvocationCount();
						
					}					
				}	
			}
			writeSingleRow(log_csv_writer, "This policy counted " + total_invocation_count + " survey invocations");
			analysis_csv_xml_writer.write_param("total survey invocation count", "" + total_invocation_count, log_csv_writer);
			
			if (total_invocation_count < config.getSurveyCalibrationEngagerMinimumCount()) {
				String msg = "Not enough activity was measured to change the Survey Calibration"; 
				writeSingleRow(log_csv_writer, msg);
				writeStatusMsg(runtimestatus_writer, msg);
				writeLocalizedStatusMsg(runtimestatus_writer, "calibration_survey_methods_found_3");
				msg = "" + config.getSurveyCalibrationEngagerMinimumCount() + " total surveyed invocations are required to engage the calibrator.";
				writeSingleRow(log_csv_writer, msg);
				writeStatusMsg(runtimestatus_writer, msg);
				ArrayList localizedmsglist = beginLocalizedStatusMsg("" + config.getSurveyCalibrationEngagerMinimumCount());
				endLocalizedStatusMsg(runtimestatus_writer,  localizedmsglist, "calibration_survey_methods_found_4");
				
				return 0;
			}
			
			SurveyCalibrationConfig survey_calibration_config = null;
			String survey_calibration_path = log_path + File.separator + "SurveyCalibration.xml";
			try {
				survey_calibration_config = SurveyCalibrationConfig.unmarshal(new InputStreamReader(new FileInputStream(survey_calibration_path),"UTF-8"));
				Path sc = new Path(survey_calibration_path);
				Path scbak = new Path(survey_calibration_path + ".bak");
				sc.renameTo(scbak);
			} catch (FileNotFoundException fnfe) {
				survey_calibration_config = null;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			writeSingleRow(debug_writer, "Survey Calibration counted " + total_invocation_count + " invocations in the current survey");
	
			debug_writer.startRow();
			column(debug_writer, "InvCount");
			column(debug_writer, "ExecTime");
			column(debug_writer, "Info");
			column(debug_writer, "Instrumented");      
			column(debug_writer,"Ignored");
			column(debug_writer,"Relationship");
			column(debug_writer,"Invocation");
			column(debug_writer,"CallInvocationCount");
			column(debug_writer,"CallExecutionTime");
			column(debug_writer,"Call");
			debug_writer.endRow();


			ArrayList methodset = new ArrayList(allMethodsWithSignatureHashMap.keySet());
			Collections.sort(methodset, new SurveyCalibrationDepthOfViewDataSorter());
			it = methodset.iterator();
			
			while (it.hasNext()) {
				modelkey = (String)it.next();
				o = allMethodsWithSignatureHashMap.get(modelkey);       
					
				if (o == null) {
					System.out.println("policy_DepthOfViewSurveyCalibration1 0=null key=" + modelkey);
					debug_writer.startRow();
					column(debug_writer, "");
					column(debug_writer,"");
					column(debug_writer,"");
					column(debug_writer, modelkey);
					debug_writer.endRow();
				} else if (mmclass.isInstance(o)) {
					MethodModel mmodel = (MethodModel)o; 

					if (mmodel.getInvocationCount() == 0) {
						continue;
					}

					boolean ignored = false;
					
					
					if (mmodel.getInvocationCount() > (budget * budget_factor))
						ignored = true;
					
					if (ignored && mmodel.isInstrumented()) {
						if (excluded_methods.get(mmodel.key()) == null) {
							excluded_methods.put(mmodel.key(), mmodel);
						} 

						writeSingleRow(debug_writer, "");
						debug_writer.startRow();
						column(debug_writer,Long.toString(mmodel.getInvocationCount()));
						column(debug_writer,Long.toString(mmodel.getExecutionTime()));
      			column(debug_writer, "MMinst");
      			column(debug_writer, mmodel.isInstrumented() + "");
						column(debug_writer,ignored + "");
						column(debug_writer,"method");
						column(debug_writer, modelkey);
						debug_writer.endRow();

	  				ArrayList contribs = new ArrayList(mmodel.getMethodInvocationModels());
	  				Collections.sort(contribs, new SurveyCalibrationDepthOfViewDataSorter());
	  				Iterator iinvocationModel = contribs.iterator();
						while (iinvocationModel.hasNext()) {
							MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();
							if (invocationModel.getInvocationCount() == 0)
								continue;
							debug_writer.startRow();
							column(debug_writer, Long.toString(mmodel.getInvocationCount()));
							column(debug_writer,"");
							column(debug_writer, "MMinst.MIM");
							column(debug_writer,"");
							column(debug_writer,"");
							column(debug_writer,"calls");
							column(debug_writer,modelkey);
							column(debug_writer,Long.toString(invocationModel.getInvocationCount()));
							column(debug_writer,Long.toString(invocationModel.getExecutionTime()));
      			column(debug_writer,invocationModel.keyWithoutCallee() + "");
							debug_writer.endRow();
						}					

						ArrayList calls = (ArrayList)allMethod_called_from_map.get(modelkey);
						if (calls == null)
							continue;
						Collections.sort(calls, new SurveyCalibrationDepthOfViewDataSorter());
						Iterator icalls = calls.iterator();
						while (icalls.hasNext()) {
							MethodInvocationModel call = (MethodInvocationModel)icalls.next();

							if (call.getInvocationCount() == 0)
								continue;
							
							ignored = false;
							if (call.getInvocationCount() > (budget * budget_factor)) {
								ignored = true;

								if (excluded_calls.get(call.getCallerModel().key() + " - " + modelkey) == null) {
									excluded_calls.put(call.getCallerModel().key() + " - " + modelkey, call.getCallerModel());
								} else {
			debug_writer.startRow();
			column(debug_writer, Long.toString(mmodel.getInvocationCount()));
			column(debug_writer,"");
			column(debug_writer, "excluded_calls != null");
			column(debug_writer,"");
			column(debug_writer,ignored + "");
			column(debug_writer,"calledFrom");
			column(debug_writer,modelkey);
			column(debug_writer,Long.toString(call.getInvocationCount()));
			column(debug_writer,Long.toString(call.getExecutionTime()));
			column(debug_writer,call.getCallerModel().key() + "");
			debug_writer.endRow();
								}
							}
							
							debug_writer.startRow();
							column(debug_writer, Long.toString(mmodel.getInvocationCount()));
							column(debug_writer,"");
							column(debug_writer, "MMinst.call");
							column(debug_writer,"");
							column(debug_writer,ignored + "");
							column(debug_writer,"calledFrom");
							column(debug_writer,modelkey);
							column(debug_writer,Long.toString(call.getInvocationCount()));
							column(debug_writer,Long.toString(call.getExecutionTime()));
							column(debug_writer,call.getCallerModel().key() + "");
							debug_writer.endRow();
						}					
					} else if (ignored && !mmodel.isInstrumented()) {
						writeSingleRow(debug_writer, "");
						debug_writer.startRow();
						column(debug_writer,Long.toString(mmodel.getInvocationCount()));
						column(debug_writer,Long.toString(mmodel.getExecutionTime()));
      			column(debug_writer, "MMnoinst.call");
      			column(debug_writer, mmodel.isInstrumented() + "");
						column(debug_writer,ignored + "");
						column(debug_writer,"method");
						column(debug_writer, modelkey);
						debug_writer.endRow();
						
						{
							ArrayList calls = (ArrayList)allMethod_called_from_map.get(modelkey);
							if (calls == null)
								continue;
							Collections.sort(calls, new SurveyCalibrationDepthOfViewDataSorter());
							Iterator icalls = calls.iterator();
							while (icalls.hasNext()) {
								MethodInvocationModel call = (MethodInvocationModel)icalls.next();
	
								if (call.getInvocationCount() == 0)
									continue;
								
								ignored = false;
								if (call.getInvocationCount() > (budget * budget_factor)) {
									ignored = true;

									if (excluded_calls.get(call.getCallerModel().key() + " - " + modelkey) == null) {
										excluded_calls.put(call.getCallerModel().key() + " - " + modelkey, call.getCallerModel());
									} else {
			debug_writer.startRow();
			column(debug_writer, Long.toString(mmodel.getInvocationCount()));
			column(debug_writer,"");
			column(debug_writer, "excluded_calls != null");
			column(debug_writer,"");
			column(debug_writer,ignored + "");
			column(debug_writer,"calledFrom");
			column(debug_writer,modelkey);
			column(debug_writer,Long.toString(call.getInvocationCount()));
			column(debug_writer,Long.toString(call.getExecutionTime()));
			column(debug_writer,call.getCallerModel().key() + "");
			debug_writer.endRow();
									}
								}
								debug_writer.startRow();
								column(debug_writer, Long.toString(mmodel.getInvocationCount()));
								column(debug_writer,"");
								column(debug_writer, "MMnoinst.call");
								column(debug_writer,"");
								column(debug_writer,ignored + "");
								column(debug_writer,"calledFrom");
								column(debug_writer,modelkey);
								column(debug_writer,Long.toString(call.getInvocationCount()));
								column(debug_writer,Long.toString(call.getExecutionTime()));
								column(debug_writer,call.getCallerModel().key() + "");
								debug_writer.endRow();
							}					
						}
					}
				}
			}

			if (survey_calibration_config != null) {
				writeSingleRow(debug_writer, "");
				writeSingleRow(debug_writer, "");
				writeSingleRow(debug_writer, "SurveyCalibration.xml found with " + survey_calibration_config.getDisableConfig().getSurveyCalibrationMethodCount() + " or more ignored.");

				debug_writer.startRow();
				column(debug_writer, "CalleeInvocationCount");
				column(debug_writer,"CalleeExecutionTime");
				column(debug_writer,"Info");
				column(debug_writer, "RetainedIgnore?");
				column(debug_writer, "Method");
				column(debug_writer,"Caller");
				column(debug_writer, "CallerInvocationCount");
				column(debug_writer, "CallerExecutionTime");
				debug_writer.endRow();
				  
				SurveyCalibrationMethod[] previous_ignore_method_list = survey_calibration_config.getDisableConfig().getSurveyCalibrationMethod();
				for (int ii = 0; ii < previous_ignore_method_list.length; ii++) {
					boolean retained_ignore = false;
					if ( previous_ignore_method_list[ii].getInvocationCount() > (budget * budget_factor)) {
						MethodModel mmodel = (MethodModel)allMethodsWithSignatureHashMap.get(previous_ignore_method_list[ii].getMethodName());
						if (mmodel != null && mmodel.isInstrumented()) {
							analysis_csv_xml_writer.write_param("This previous SurveyCalibration xml entry is not retained because it was found instrumented (a new ignore may be created)", mmodel.key() + "", log_csv_writer);
							total_excluded_ignore_method_count++;
							debug_writer.startRow();
							column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
							column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
							column(debug_writer, "Not Retained Because Found Instrumented (survey reset)");
							column(debug_writer, retained_ignore + "");
							column(debug_writer, previous_ignore_method_list[ii].getMethodName());
							debug_writer.endRow();

						} else {
							retained_ignore = true;
							if (excluded_methods.get(previous_ignore_method_list[ii].getMethodName()) == null) {
								excluded_methods.put(previous_ignore_method_list[ii].getMethodName(), previous_ignore_method_list[ii]);
								total_retained_ignore_method_count++;
							} 
							analysis_csv_xml_writer.write_survey_retained_ignore_method(previous_ignore_method_list[ii].getMethodName(), "", previous_ignore_method_list[ii].getInvocationCount(), previous_ignore_method_list[ii].getExecutionTime(), 0L, 0L);
	
							debug_writer.startRow();
							column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
							column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
							column(debug_writer, "Retaining Method Ignore");
							column(debug_writer, retained_ignore + "");
							column(debug_writer, previous_ignore_method_list[ii].getMethodName());
							debug_writer.endRow();
						}
					} else {
						debug_writer.startRow();
						column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
						column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
						column(debug_writer, "Examining This Method's Calls to Ignore");
						column(debug_writer, retained_ignore + "");
						column(debug_writer, previous_ignore_method_list[ii].getMethodName());
						debug_writer.endRow();

						SurveyCalibrationCall[] previous_ignore_call_list = previous_ignore_method_list[ii].getSurveyCalibrationCall();
						for (int iii = 0; iii < previous_ignore_call_list.length; iii++) {
							if ( previous_ignore_call_list[iii].getInvocationCount() > (budget * budget_factor)) {
								MethodModel m1 = (MethodModel)allMethodsWithSignatureHashMap.get(previous_ignore_method_list[ii].getMethodName());
								MethodModel m2 = (MethodModel)allMethodsWithSignatureHashMap.get(previous_ignore_call_list[iii].getMethodName());
								MethodInvocationModel c2 = null;
								boolean is_survey_enabled = false;
								
								if (m1 != null && m2 != null) {
									c2 = m1.getMethodInvocationModel(m2);
									is_survey_enabled = isCallerSurveyEnabled(m1,c2,null);
								}
								
								debug_writer.startRow();
								column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
								column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
								column(debug_writer, "Examining Ignore Candidate");
								column(debug_writer, is_survey_enabled + " == isCallerSurveyed?");
								column(debug_writer, previous_ignore_method_list[ii].getMethodName());
								column(debug_writer, previous_ignore_call_list[iii].getMethodName());
								column(debug_writer, previous_ignore_call_list[iii].getInvocationCount() + "");
								column(debug_writer, previous_ignore_call_list[iii].getExecutionTime() + "");
								debug_writer.endRow();

								if (is_survey_enabled) {
									analysis_csv_xml_writer.write_param("This previous SurveyCalibration xml call entry is not retained because it was found instrumented (a new ignore may be created)", previous_ignore_method_list[ii].getMethodName() + " - " +previous_ignore_call_list[iii].getMethodName(), log_csv_writer);
									total_excluded_ignore_method_count++;
									debug_writer.startRow();
									column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
									column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
									column(debug_writer, "Not Retained Because Found Instrumented (survey reset)");
									column(debug_writer, retained_ignore + "");
									column(debug_writer, previous_ignore_method_list[ii].getMethodName());
									column(debug_writer, previous_ignore_call_list[iii].getMethodName());
									column(debug_writer, previous_ignore_call_list[iii].getInvocationCount() + "");
									column(debug_writer, previous_ignore_call_list[iii].getExecutionTime() + "");
									debug_writer.endRow();
									
								} else { 
									if (excluded_calls.get(previous_ignore_method_list[ii].getMethodName() + " - " +previous_ignore_call_list[iii].getMethodName()) == null) {
										ArrayList callpair = new ArrayList(2);
										callpair.add(previous_ignore_method_list[ii]);
										callpair.add(previous_ignore_call_list[iii]);
										excluded_calls.put(previous_ignore_method_list[ii].getMethodName() + " - " +previous_ignore_call_list[iii].getMethodName(), callpair);
									}
									
									analysis_csv_xml_writer.write_survey_retained_ignore_call(previous_ignore_method_list[ii].getMethodName(), previous_ignore_call_list[iii].getMethodName(), previous_ignore_method_list[ii].getInvocationCount(), previous_ignore_method_list[ii].getExecutionTime(), previous_ignore_call_list[iii].getInvocationCount(), previous_ignore_call_list[iii].getExecutionTime());
									
									debug_writer.startRow();
									column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
									column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
									column(debug_writer, "Retained");
									column(debug_writer, retained_ignore + "");
									column(debug_writer, previous_ignore_method_list[ii].getMethodName());
									column(debug_writer, previous_ignore_call_list[iii].getMethodName());
									column(debug_writer, previous_ignore_call_list[iii].getInvocationCount() + "");
									column(debug_writer, previous_ignore_call_list[iii].getExecutionTime() + "");
									debug_writer.endRow();
								}
							} else {
								debug_writer.startRow();
								column(debug_writer, previous_ignore_call_list[iii].getInvocationCount() + "");
								column(debug_writer, previous_ignore_call_list[iii].getExecutionTime() + "");
								column(debug_writer, "No action");
								column(debug_writer, "FALSE");
								column(debug_writer, previous_ignore_method_list[ii].getMethodName());
								column(debug_writer, previous_ignore_call_list[iii].getMethodName());
								debug_writer.endRow();
							}
						}
					}
				}
			} else {
				writeSingleRow(debug_writer, "SurveyCalibration.xml not found, will create one from the current survey .");
			}
		
			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "Ignoring these methods");
			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "");
			
			SurveyCalibrationConfig new_survey_calibration_config = new SurveyCalibrationConfig();
			DisableConfig new_disable_config = new DisableConfig();
			new_survey_calibration_config.setDisableConfig(new_disable_config);
			new_survey_calibration_config.setEndFileName(endFileName);
			new_survey_calibration_config.setBeginFileName(beginFileName);

			methodset = new ArrayList(excluded_methods.keySet());
			Collections.sort(methodset, new SurveyCalibrationDepthOfViewDataSorter());
			it = methodset.iterator();
			while (it.hasNext()) {
				modelkey = (String)it.next();
				o = excluded_methods.get(modelkey);  
				if (scmclass.isInstance(o)) {
					SurveyCalibrationMethod scmmodel = (SurveyCalibrationMethod)o; 
					new_disable_config.addSurveyCalibrationMethod(scmmodel);
					debug_writer.startRow();
					column(debug_writer, Long.toString(scmmodel.getInvocationCount()));
					column(debug_writer, Long.toString(scmmodel.getExecutionTime()));
					column(debug_writer,"Retain Previous Ignore");
					column(debug_writer,scmmodel.getMethodName());
					debug_writer.endRow();
					
					SurveyCalibrationCall[] previous_ignore_call_list = scmmodel.getSurveyCalibrationCall();
					for (int iii = 0; iii < previous_ignore_call_list.length; iii++) {
						debug_writer.startRow();
						column(debug_writer,Long.toString(scmmodel.getInvocationCount()));
						column(debug_writer,Long.toString(scmmodel.getExecutionTime()));
						column(debug_writer,"By Side-effect Ignored");
						column(debug_writer,"");
						column(debug_writer,"");
						column(debug_writer,"calls");                      
						column(debug_writer,scmmodel.getMethodName());     
						column(debug_writer,previous_ignore_call_list[iii].getInvocationCount()+"");
						column(debug_writer,previous_ignore_call_list[iii].getExecutionTime()+"");
						column(debug_writer,previous_ignore_call_list[iii].getMethodName());
						debug_writer.endRow();
					}
					
					if (includeSRRootList.get(scmmodel.getMethodName()) != null) {
						analysis_csv_xml_writer.write_param("POLICY INCLUDE method", scmmodel.getMethodName(), log_csv_writer);
					} else {
						ignoreMethod(scmmodel.getMethodName(), scmmodel.getInvocationCount(), scmmodel.getExecutionTime(),  "Excluded by Survey Calibration Policy (retained)");  
					}
				} else if (mmclass.isInstance(o)) {
					MethodModel mmodel = (MethodModel)o; 

					if (includeSRRootList.get(modelkey) != null) {
						analysis_csv_xml_writer.write_param("POLICY INCLUDE method", modelkey, log_csv_writer);
						continue;
					}

					writeSingleRow(debug_writer, "");
					debug_writer.startRow();
					column(debug_writer, Long.toString(mmodel.getInvocationCount()));
					column(debug_writer, Long.toString(mmodel.getExecutionTime()));
					column(debug_writer,"Ignore Surveyed Method ");
					column(debug_writer,modelkey);
					debug_writer.endRow();

		      if (ignoreMethod(mmodel, "Excluded by Survey Calibration Policy")) {
		      	total_ignore_method_count++;
		      	total_ignore_invocation_count += mmodel.getInvocationCount();
		      }

					
		      SurveyCalibrationMethod scmethod = new SurveyCalibrationMethod();
		      new_disable_config.addSurveyCalibrationMethod(scmethod);
					scmethod.setInvocationCount(mmodel.getInvocationCount());
					scmethod.setExecutionTime(mmodel.getExecutionTime());
					scmethod.setMethodName(modelkey);

	  				ArrayList contribs = new ArrayList(mmodel.getMethodInvocationModels());
	  				Collections.sort(contribs, new SurveyCalibrationDepthOfViewDataSorter());
	  				Iterator iinvocationModel = contribs.iterator();
						while (iinvocationModel.hasNext()) {
							MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();

							debug_writer.startRow();
							column(debug_writer,"");
							column(debug_writer,"");
							column(debug_writer,"By Side-effect Ignored");
							column(debug_writer,"");
							column(debug_writer,"");
							column(debug_writer,"calls");                      
							column(debug_writer,modelkey);     
							column(debug_writer,Long.toString(invocationModel.getInvocationCount()));
							column(debug_writer,Long.toString(invocationModel.getExecutionTime()));
      				column(debug_writer,invocationModel.keyWithoutCallee() + "");
							debug_writer.endRow();

							total_ignore_invocation_count += invocationModel.getInvocationCount();
							
			      	SurveyCalibrationCall sccall = new SurveyCalibrationCall();
			      	scmethod.addSurveyCalibrationCall(sccall);
			      	sccall.setInvocationCount(invocationModel.getInvocationCount());
			      	sccall.setExecutionTime(invocationModel.getExecutionTime());
							sccall.setMethodName(invocationModel.keyWithoutCallee()+"");

						}	
				} else { 
					debug_writer.startRow();
					column(debug_writer, "");
					column(debug_writer,"");
					column(debug_writer, "Unknown?");
					column(debug_writer,modelkey);
					debug_writer.endRow();
				}
			}
			
			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "Ignoring these calls");
			writeSingleRow(debug_writer, "");
			methodset = new ArrayList(excluded_calls.keySet());
			Collections.sort(methodset, new SurveyCalibrationDepthOfViewDataSorter());
			it = methodset.iterator();
			while (it.hasNext()) {
				String callee = null;
				String caller = null;
				String msg = "Excluded by Survey Calibration Policy";
				int idx = 0;
				long caller_exec_time = 0;
				long caller_count = 0; 
				long callee_exec_time = 0;
				long callee_count = 0; 
				String key = (String)it.next();
				o = excluded_calls.get(key);  
				if (arraylistclass.isInstance(o)) {
					ArrayList callpair = (ArrayList)o;
					SurveyCalibrationMethod retainedmethod = (SurveyCalibrationMethod)callpair.get(0);
					SurveyCalibrationCall retainedcall = (SurveyCalibrationCall)callpair.get(1);
					caller = retainedcall.getMethodName();
					callee = retainedmethod.getMethodName();
					caller_exec_time = retainedcall.getExecutionTime();
					caller_count = retainedcall.getInvocationCount();
					callee_exec_time = retainedmethod.getExecutionTime();
					callee_count = retainedmethod.getInvocationCount();
					msg = msg + " (retained)";
				} else { 
					MethodModel calleemodel = (MethodModel)o; 
					callee = (String)calleemodel.key(); 
					idx = key.indexOf(" - ") + " - ".length();
					caller = key.substring(idx, key.length()); 
					MethodInvocationModel callermodel = calleemodel.getMethodInvocationModel((MethodModel)allMethodsWithSignatureHashMap.get(caller));
					caller_exec_time = callermodel.getExecutionTime();
					caller_count = callermodel.getInvocationCount();
					callee_exec_time = calleemodel.getExecutionTime();
					callee_count = calleemodel.getInvocationCount();
				}

				debug_writer.startRow();
				column(debug_writer, callee_count + "");
				column(debug_writer,"");
				column(debug_writer,"Examining");
				column(debug_writer,"");
				column(debug_writer,"");
				column(debug_writer,"call");
				column(debug_writer,callee);
				column(debug_writer,caller_count + "");
				column(debug_writer,caller_exec_time + "");
				column(debug_writer,caller);
				debug_writer.endRow();
				
				if (includeSRRootList.get(caller) != null) {
					analysis_csv_xml_writer.write_param("POLICY INCLUDE method", caller, log_csv_writer);
					debug_writer.startRow();
					column(debug_writer,"POLICY INCLUDE method");
					column(debug_writer,caller + "");
					debug_writer.endRow();
					continue;
				}

        if (ignoreCallsFromMethodToMethod(callee,
	                                            caller,
	                                            caller_count, 
	                                            msg)) {
					total_ignore_method_count++;
					total_ignore_invocation_count += caller_count;
				} else {
		      debug_writer.startRow();
		      column(debug_writer, callee_count + "");
		      column(debug_writer,"");
		      column(debug_writer,"ignoreCallsFromMethodToMethod == false");
		      column(debug_writer,"");
		      column(debug_writer,"");
		      column(debug_writer,"call");
		      column(debug_writer,callee);
		      column(debug_writer,caller_count + "");
		      column(debug_writer,caller_exec_time + "");
		      column(debug_writer,caller + "");
		      debug_writer.endRow();
				}

				{
					//Record the call under its method in the new calibration, adding the method when it is missing
					SurveyCalibrationMethod[] previous_ignore_method_list = new_survey_calibration_config.getDisableConfig().getSurveyCalibrationMethod();
					boolean found_method = false;
					boolean found_call = false;
					
					for (int ii = 0; ii < previous_ignore_method_list.length && !found_method && !found_call; ii++)
						if (callee.equals(previous_ignore_method_list[ii].getMethodName())) {   
							found_method = true;
							SurveyCalibrationCall[] previous_ignore_call_list = previous_ignore_method_list[ii].getSurveyCalibrationCall();
							for (int iii = 0; iii < previous_ignore_call_list.length && !found_call; iii++)
								if (caller.equals(previous_ignore_call_list[iii].getMethodName())) {
									found_call = true;
									debug_writer.startRow();
									column(debug_writer,callee_count+"");
									column(debug_writer,callee_exec_time+"");
									column(debug_writer,"Calibration Already Ignored or Retained this Caller");
									column(debug_writer,"");
									column(debug_writer,"");
									column(debug_writer,"call");
									column(debug_writer,callee);
									column(debug_writer,caller_count + "");
									column(debug_writer,caller_exec_time + "");
									column(debug_writer,caller);
									debug_writer.endRow();
								}
							if (!found_call) {
				      	SurveyCalibrationCall sccall = new SurveyCalibrationCall();
				      	previous_ignore_method_list[ii].addSurveyCalibrationCall(sccall);
				      	sccall.setInvocationCount(caller_count);
				      	sccall.setExecutionTime(caller_exec_time);
								sccall.setMethodName(caller);
	
								debug_writer.startRow();
								column(debug_writer,callee_count+"");
								column(debug_writer,callee_exec_time+"");
								column(debug_writer,"Calibration Adding New Caller Ignore");
								column(debug_writer,"");
							  column(debug_writer,"");
								column(debug_writer,"call");
								column(debug_writer,callee);
								column(debug_writer,caller_count + "");
								column(debug_writer,caller_exec_time + "");
								column(debug_writer,caller);
								debug_writer.endRow();
							}
						}	

					if (!found_method) {
						SurveyCalibrationMethod scmethod = new SurveyCalibrationMethod();
						new_survey_calibration_config.getDisableConfig().addSurveyCalibrationMethod(scmethod);
						scmethod.setInvocationCount(callee_count);
						scmethod.setExecutionTime(callee_exec_time);
						scmethod.setMethodName(callee);    
					
						{
			      	SurveyCalibrationCall sccall = new SurveyCalibrationCall();
			      	scmethod.addSurveyCalibrationCall(sccall);
			      	sccall.setInvocationCount(caller_count);
			      	sccall.setExecutionTime(caller_exec_time);
							sccall.setMethodName(caller);

							debug_writer.startRow();
							column(debug_writer,callee_count+"");
							column(debug_writer,callee_exec_time+"");
							column(debug_writer,"Calibration Adding New Caller Ignore");
							column(debug_writer,"");
						  column(debug_writer,"");
							column(debug_writer,"call");
							column(debug_writer,callee);
							column(debug_writer,caller_count + "");
							column(debug_writer,caller_exec_time + "");
							column(debug_writer,caller);
							debug_writer.endRow();
						}
					}
				}
			}

			new_survey_calibration_config.marshal(new OutputStreamWriter(new FileOutputStream(survey_calibration_path),"UTF-8"));

			debug_writer.startRow();
			column(debug_writer, "sum");
			column(debug_writer,"=");
			column(debug_writer,"" + total_ignore_invocation_count);
			debug_writer.endRow();

			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "");

			debug_writer.startRow();
			column(debug_writer, "Total Budget");
			column(debug_writer,"" + budget);
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Total Budget", ""+budget, log_csv_writer);

			debug_writer.startRow();
			column(debug_writer, "Depth Factor");
			column(debug_writer,"" + budget_factor);
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Depth Factor", ""+budget_factor, log_csv_writer);
			
			debug_writer.startRow();
			column(debug_writer, "Exclude Cutoff ");
			column(debug_writer,"" + (budget * budget_factor));
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Exclude Cutoff", ""+(budget * budget_factor), log_csv_writer);

			debug_writer.startRow();
			column(debug_writer, "Instrumented Methods total invocation count");
			column(debug_writer,total_invocation_count+"");
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Instrumented Methods total invocation count", ""+total_invocation_count, log_csv_writer);				

			debug_writer.startRow();
			column(debug_writer, "Number of New Methods Ignored");
			column(debug_writer,total_ignore_method_count+"");
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Number of New Methods Ignored", ""+total_ignore_method_count, log_csv_writer);	
			
			debug_writer.startRow();
			column(debug_writer, "Ignored Instrumented Methods total invocation count");
			column(debug_writer,total_ignore_invocation_count+"");
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Ignored Instrumented Methods total invocation count", ""+total_ignore_invocation_count, log_csv_writer);	

			debug_writer.startRow();
			column(debug_writer, "Previously Ignored Instrumented Methods Retained");
			column(debug_writer,total_retained_ignore_method_count+"");
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Previously Ignored Instrumented Methods Retained", ""+total_retained_ignore_method_count, log_csv_writer);	

			debug_writer.startRow();
			column(debug_writer, "Previously Ignored Instrumented Methods now Excluded");
			column(debug_writer,total_excluded_ignore_method_count+"");
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Previously Ignored Instrumented Methods now Excluded", ""+total_excluded_ignore_method_count, log_csv_writer);	
			
			double exclude_pct = 0;
			exclude_pct = ((double)total_ignore_invocation_count / (double)total_invocation_count) * 100;
			if (exclude_pct  > 99.9)
				exclude_pct = 99.9;
			debug_writer.startRow();
			column(debug_writer,"Total excluded Pct");
			column(debug_writer,"" + new DecimalFormat("###0.0").format(exclude_pct));
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Total excluded Pct", ""+new DecimalFormat("###0.0").format(exclude_pct), log_csv_writer);
				

			if (total_ignore_method_count > 0) {
				statusmsg.append("This calibration will exclude " + total_ignore_invocation_count + " invocations (made by " + total_ignore_method_count + " additional methods or calls) from the data collection after the next restart.  A " + new DecimalFormat("###0.0").format(exclude_pct) + "% reduction in overhead should be realized after restarting this monitored JVM .");
				finallocalizedmsg.add("calibration_survey_exclude_1");
				finallocalizedmsg.add(total_ignore_invocation_count+"");
				finallocalizedmsg.add("calibration_survey_exclude_2");
				finallocalizedmsg.add(total_ignore_method_count+"");
	 			finallocalizedmsg.add("calibration_survey_exclude_3");
	 			finallocalizedmsg.add(new DecimalFormat("###0.0").format(exclude_pct)+"");
	 			finallocalizedmsg.add("calibration_survey_exclude_4");
			} else if (total_excluded_ignore_method_count > 0) {
				statusmsg.append("This calibration will include " + total_excluded_ignore_method_count + " methods in the data collection after the next restart.  More details about the application may be displayed after restarting this monitored JVM.");
				finallocalizedmsg.add("calibration_survey_include_1");
				finallocalizedmsg.add(total_excluded_ignore_method_count+"");
				finallocalizedmsg.add("calibration_survey_include_2");
			}
	 			
		} catch (Exception e) {
				if (debug_writer != null) {
					debug_writer.startRow();
					column(debug_writer,e.toString());
					debug_writer.endRow();
				}
				
				if (statusmsg != null) {    
					statusmsg.append(XMLEncoder.encode(e.toString()));			
					finallocalizedmsg.add(XMLEncoder.encode(e.toString()));			
				}
				e.printStackTrace();
				throw e;
		} finally {   
      if (debug_writer != null) {
      	debug_writer.endContent();
      	Utilities.close(debug_writer);
      }
		}

		if (total_ignore_method_count > 0)
			return total_ignore_method_count;
		if (total_excluded_ignore_method_count > 0)
			return -1 * total_excluded_ignore_method_count;
		return 0;
	}

	/**
	 * Builds a map key from the model key alone, or joins the model key and the invocation key
	 * with "~". For example, keys 12 and 7 give "12~7".
	 */
	public static String getMmAndMimKey(MethodModel methodModel, MethodInvocationModel invocationModel) {
		if (invocationModel == null)
			return "" + methodModel.key();
		return "" + methodModel.key() + "~" + invocationModel.key();
		
	}
	
	
	public static void policy_work_time_MultiThreadedServices(Collection classModels) throws Exception, ExceededBudgetException {
		// Takes the count before the run. The difference after the run is the number of methods
		// this policy instrumented.
		int instr_method_count = getInstrumentedMethodCount();
		// Once a service-request budget overrun is stored, this area is skipped on every later
		// call.
		if (sr_exceeded_budget == null) {
			try {
				if (sr_exceeded_budget == null)
				{
					AnalysisUtilities.policy_work_time(classModels,
							sr_budget, 
							srNodeBeenThereMap,
							false);
				}
			}
			catch (ExceededBudgetException e) {
				// Stores the overrun so that later policies skip this area. The status lines below
				// still run and report the partial count.
				sr_exceeded_budget = e;
				writeStatusMsg(runtimestatus_writer, sr_budget.getName()
						+ " Budget Exhausted");
				{
					ArrayList msglist = beginLocalizedStatusMsg("service_request_name");
					endLocalizedStatusMsg(runtimestatus_writer, msglist, "budget_exhausted");
				}
				analysis_csv_xml_writer.write_param("SR Budget Exhausted", "Remaining " + sr_budget.getInvocationBudgetRemainingPct(), null);
			}
			
			// Runs both after a normal finish and after an overrun.
			double pct_budget_remaining = sr_budget.getInvocationBudgetRemainingPct();
			writeStatusMsg(runtimestatus_writer, "Instrumented "
					+ (getInstrumentedMethodCount() - instr_method_count) 
					+ " Service Request Methods");
			{
				ArrayList msglist = beginLocalizedStatusMsg("instrumented_methods");
				msglist.add(""+ (getInstrumentedMethodCount() - instr_method_count));
				endLocalizedStatusMsg(runtimestatus_writer, msglist, "service_request_methods");
			}

						
			writeStatusMsg(runtimestatus_writer, "Service Request Budget Remaining is "
					+ format(pct_budget_remaining) + "%");
			
			{
				ArrayList msglist = beginLocalizedStatusMsg("service_request_budget_remaining");
				msglist.add("" + format(pct_budget_remaining));
				endLocalizedStatusMsg(runtimestatus_writer, msglist, "budget_percent");
			}
			
		}
		
		// Resets the baseline so the threads count does not include the service-request methods
		// counted above.
		instr_method_count = getInstrumentedMethodCount();
		// The threads area runs only when it is enabled in the config and its budget has not yet
		// been exhausted. It runs even when the service-request budget is exhausted.
		if (threads_exceeded_budget == null && config.getEnableThreadsAreaAnalysis()) {
			try {
				if (threads_exceeded_budget == null)
				{
					AnalysisUtilities.policy_work_time(classModels,
							threads_budget, 
							threadNodeBeenThereMap,
							true);
				}
			}
			catch (ExceededBudgetException e) {
				// Stores the threads overrun the same way as the service-request one, so this area
				// is skipped on later calls.
				threads_exceeded_budget = e;
				writeStatusMsg(runtimestatus_writer, threads_budget.getName()
						+ " Budget Exhausted");
				{
					ArrayList msglist = beginLocalizedStatusMsg("threads_methods");
					endLocalizedStatusMsg(runtimestatus_writer, msglist, "budget_exhausted");
				}
				analysis_csv_xml_writer.write_param("Threads Budget Exhausted", "Remaining " + threads_budget.getInvocationBudgetRemainingPct(), null);
			}
			
			double pct_budget_remaining = threads_budget.getInvocationBudgetRemainingPct();
			writeStatusMsg(runtimestatus_writer, "Instrumented "
					+ (getInstrumentedMethodCount() - instr_method_count) 
					+ " Threads Methods");
			{
				ArrayList msglist = beginLocalizedStatusMsg("instrumented_methods");
				msglist.add("" + (getInstrumentedMethodCount() - instr_method_count));
				endLocalizedStatusMsg(runtimestatus_writer, msglist, "threads_methods");
			}
			writeStatusMsg(runtimestatus_writer, "Threads Budget Remaining is "
					+ format(pct_budget_remaining) + "%");
			{
				ArrayList msglist = beginLocalizedStatusMsg("threads_methods_budget_remaining");
				msglist.add("" + format(pct_budget_remaining));
				endLocalizedStatusMsg(runtimestatus_writer, msglist, "budget_percent");			
			}
		}

		
	}

	
	/**
	 * Work time policy: records the work time caller paths and instruments them in stages,
	 * logging each stage to log_csv_writer. In each path the first item is the leaf and the
	 * last item is the root.
	 */
	public static void policy_work_time(Collection classModels,
										InvocationBudget budget,
										HashMap nodelist,
										boolean excludeWTPctforSleepnWait
										) throws Exception, ExceededBudgetException {

		// Every pass below iterates this same recorded path set. Their order sets which calls take
		// the budget first; a budget overrun throws out of the method and stops the later passes.
		PathList work_time_paths = record_100pct_work_time_caller_paths(classModels,
				                                                        nodelist,
				                                                        budget,
				                                                        excludeWTPctforSleepnWait
				                                                        );
		    
		
		writeSingleRow(log_csv_writer,"");

		log_csv_writer.startRow();
		column(log_csv_writer,"Caller Count");
		column(log_csv_writer,"Caller Exec Time");
		column(log_csv_writer,"Callee Count");
		column(log_csv_writer,"Callee Exec Time");
		column(log_csv_writer,"");
		column(log_csv_writer,"Category");
		column(log_csv_writer,"BudgetRemaining");
		column(log_csv_writer,"");
		column(log_csv_writer,"Callee ");
		column(log_csv_writer,"");
		column(log_csv_writer,"Caller ");
		log_csv_writer.endRow();

		
		writeSingleRow(log_csv_writer,"");
		
		/**
		 * Instrument caller from each path beginning with leaf, level 1
		 */
		writeSingleRow(log_csv_writer,"Instrumenting caller to leaf");
		
		Iterator pathIterator = work_time_paths.iterator();
		while (pathIterator.hasNext()) {
			PathList a_path = (PathList) pathIterator.next();
			// Level 1 is the caller of the leaf (item index 0 is the leaf).
			a_path.instrument_one_level_fixedcaller(log_csv_writer,1,"Work time caller of leaf ",budget,true);
		}


		/**
		 * Instrument caller from each path beginning with leaf's caller's caller, level 2
		 */
		writeSingleRow(log_csv_writer,"Instrumenting caller to caller to leaf");
		
		pathIterator = work_time_paths.iterator();
		while (pathIterator.hasNext()) {
			PathList a_path = (PathList) pathIterator.next();
			a_path.instrument_one_level_fixedcaller(log_csv_writer,2,"Work time caller of caller of leaf ",budget,true);
		}

		/**
		 * Instrument additional work time callers from each path below levels 1 & 2
		 */
		writeSingleRow(log_csv_writer,"Instrumenting parameterized depth of additional work time callers below levels 1 and 2");

		// A depth of 0 or less skips this pass.
		if (config.getCallPathLeafAdditionalInstrumentationDepth() > 0) {
			pathIterator = work_time_paths.iterator();
			while (pathIterator.hasNext()) {
				PathList a_path = (PathList) pathIterator.next();
				// count starts at 0 and the level i starts at 3, so a depth of 2 covers levels 3
				// and 4. Levels 1 and 2 are handled by the earlier passes.
				for (int i=3,count=0;
					count++ < config.getCallPathLeafAdditionalInstrumentationDepth();
					i++) {
					a_path.instrument_one_level_fixedcaller(log_csv_writer,
							                                i,
															"Work time leaf additional instrumentation depth level "+i,
															budget,
															true
															);
				}
			}
		}

		/** 
		 * Instrument calls to EJB methods on each path
		 */
		writeSingleRow(log_csv_writer,"Instrumenting calls to EJB methods");

		pathIterator = work_time_paths.iterator();
		while (pathIterator.hasNext()) {
			PathList a_path = (PathList) pathIterator.next();
			for (int i=0; i<a_path.size();i++) {
				PathItem item = ((PathItem) a_path.get(i));
				// The caller's callee is tested first. The indirect invocation is tried only when
				// that test fails, so an item is instrumented at most once in this pass.
				if (item.caller!=null && isEjb(item.caller.getCalleeModel())) {
					item.instrument_fixedcaller(log_csv_writer,"Work time path call to EJB",budget,true);
				}
				else		
					if (item.indirectinvocation!=null && isEjb(item.indirectinvocation.getCalleeModel())) {
						item.instrument_fixedcaller(log_csv_writer,"Work time path call to EJB",budget,true);
				}
			}
		}
		
		
		/**
		 * Instrument calls to HTTP methods on each path
		 */
		writeSingleRow(log_csv_writer,"Instrumenting calls to HTTP methods");

		pathIterator = work_time_paths.iterator();
		while (pathIterator.hasNext()) {
			PathList a_path = (PathList) pathIterator.next();
			for (int i=0; i<a_path.size();i++) {
				PathItem item = ((PathItem) a_path.get(i));
				if (item.caller!=null && isHttp(item.caller.getCalleeModel())) {
					item.instrument_fixedcaller(log_csv_writer,"Work time path call to HTTP method",budget,true);
				}
			else		
				if (item.indirectinvocation!=null && isHttp(item.indirectinvocation.getCalleeModel())) {
					item.instrument_fixedcaller(log_csv_writer,"Work time path call to HTTP method",budget,true);
			}
		}
		}

		/**
		 * Instrument calls from EJB and HTTP methods and the configured number of items below them
		 */
		writeSingleRow(log_csv_writer,"Instrumenting calls from EJB and HTTP methods and additional depth");

		pathIterator = work_time_paths.iterator();
		while (pathIterator.hasNext()) {
			PathList a_path = (PathList) pathIterator.next();
			// Walks each path from the root (last index) toward the leaf (index 0). The inner
			// depth loops below also lower i.
			for (int i=a_path.size()-1; i >= 0;i--) {
				PathItem item = ((PathItem) a_path.get(i));
				if (isEjb(item.callee) ) {
					item.instrument_fixedcaller(log_csv_writer,"Work time call from EJB",budget,true);
					for (int count=0;
					     count++ < config.getCallPathServiceRequestAdditionalInstrumentationDepth();
					     ) { 
						    // Walks the path back toward the leaf from the EJB item. The loop
						    // reuses the outer index, so every extra item handled here is also
						    // skipped by the outer loop. When the configured depth reaches past
						    // the leaf, --i goes below zero and the get call is made with a
						    // negative index.
						    PathItem nextitem = (PathItem) a_path.get(--i);
						    if (nextitem != null)
						    	nextitem.instrument_fixedcaller(log_csv_writer,
						    			                        "Work time call from EJB additional instrumentation depth level " + count,
						    			                        budget,
						    			                        true
						    			                        );
						    }
				}
				else if (isHttp(item.callee)) {
					item.instrument_fixedcaller(log_csv_writer,"Work time call from HTTP",budget,true);
					for (int count=0;
					     count++ < config.getCallPathServiceRequestAdditionalInstrumentationDepth();
						) { 
					    // Same as the EJB branch: the outer index moves toward the leaf, and a
					    // depth larger than the remaining items gives a negative index.
					    PathItem nextitem = (PathItem) a_path.get(--i);
					    if (nextitem != null)
					    	nextitem.instrument_fixedcaller(log_csv_writer,
					    			                        "Work time call from HTTP additional instrumentation depth level " + count,
					    			                        budget,
					    			                        true
					    			                        );
					    }
				    
				}  
			}
		}

		/**
		 * Instrument the call from the root of each path and the configured number of items below it
		 */
		writeSingleRow(log_csv_writer,"Instrumenting calls from roots and additional depth");

		pathIterator = work_time_paths.iterator();
		while (pathIterator.hasNext()) {
			PathList a_path = (PathList) pathIterator.next();
			int i=a_path.size()-1;
			// Empty paths are skipped. For the rest, the last item is the root.
			if (i >= 0) {
				PathItem item = ((PathItem) a_path.get(i));
				item.instrument_fixedcaller(log_csv_writer,"Work time call from root depth " + i,budget,true);
				for (int count=0;
				     count++ < config.getCallPathRootAdditionalInstrumentationDepth();
					) { 
					    // Moves from the root toward the leaf, one item per configured depth
					    // level. With a path of 2 items (i=1) and a depth of 3, the indices are 0,
					    // then -1, so the depth must not go past the leaf.
					    PathItem nextitem = (PathItem) a_path.get(--i);
					    if (nextitem != null)
					    	nextitem.instrument_fixedcaller(log_csv_writer,
					    			                        "Work time call from root additional instrumentation depth level " + i,
					    			                        budget,
					    			                        true
					    			                        );
					    }
				    
			} 
		}

		/**
		 * Walk each path from the root side to the leaf side and, wherever an item's caller is an
		 * indirect caller, instrument the callee of the item that follows it.
		 */
		writeSingleRow(log_csv_writer,"Instrumenting all indirect caller correlated targets (using callee) in the path");

		pathIterator = work_time_paths.iterator();
		while (pathIterator.hasNext()) {
			boolean instrument_next_callee=false;
			PathList a_path = (PathList) pathIterator.next();
			for (int i=a_path.size()-1;
			     i >= 0
			     ;i--) {
				PathItem item = ((PathItem) a_path.get(i));

				// Instruments the callee of the item that comes right after an indirect caller, in
				// root-to-leaf order. The flag is cleared first, so each indirect caller marks
				// only one following item.
				if (instrument_next_callee) {
					instrument_next_callee = false;
					item.instrument_callee(log_csv_writer,
							               "Work time path correlated method", 
							               budget);
				}

				// Sets the flag for the next item, the one nearer the leaf. This check runs after
				// the flag is used, so an item never marks its own callee.
				if (item.caller!=null && item.caller.isIndirectCaller()) {
					instrument_next_callee = true;
				}

			}
		}
		
		/**
		 * Instrument all remaining items of each path, from the leaf to the root.
		 */

		writeSingleRow(log_csv_writer,"Instrumenting all remaining work time path items beginning at leaf and descending to root");

		pathIterator = work_time_paths.iterator();
		while (pathIterator.hasNext()) {
			PathList a_path = (PathList) pathIterator.next();
			for (int i=0;
			     i < a_path.size()
				 ;i++) {
				PathItem item = ((PathItem) a_path.get(i));
				// This is the final completion pass and covers every item. It is the only call in
				// the method that leaves out the trailing true argument.
				item.instrument_fixedcaller(log_csv_writer,"Work time path completion",budget);
			}
		}


	}

	
	
	/**
	 * Does the same area split as policy_work_time_MultiThreadedServices. The difference is that
	 * when no methods were added, it reports that instead of a count and percentage.
	 */
	public static void policy_all_roots_exec_time_analysis_MultiThreadedServices(Collection classModels) throws Exception, ExceededBudgetException {
		int instr_method_count = getInstrumentedMethodCount();
		if (sr_exceeded_budget == null) {
			try {
				if (sr_exceeded_budget == null)
				{
					AnalysisUtilities.policy_all_roots_exec_time_analysis(classModels,
							sr_budget, 
							srNodeBeenThereMap);
				}
			}
			catch (ExceededBudgetException e) {
				sr_exceeded_budget = e;
				writeStatusMsg(runtimestatus_writer, sr_budget.getName()
						+ " Budget Exhausted");
				{
					ArrayList msglist = beginLocalizedStatusMsg("service_request_name");
					endLocalizedStatusMsg(runtimestatus_writer, msglist, "budget_exhausted");
				}
				analysis_csv_xml_writer.write_param("SR Budget Exhausted", "Remaining " + sr_budget.getInvocationBudgetRemainingPct(), null);
			}
			
			// A positive difference means this policy added instrumentation in this area.
			if (getInstrumentedMethodCount() - instr_method_count > 0) {
				double pct_budget_remaining = sr_budget.getInvocationBudgetRemainingPct();
				writeStatusMsg(runtimestatus_writer, "Instrumented "
						+ (getInstrumentedMethodCount() - instr_method_count) 
						+ " Additional Service Request Methods");
				{
					ArrayList msglist = beginLocalizedStatusMsg(
							"instrumented_methods");
					msglist.add(""+ (getInstrumentedMethodCount() - instr_method_count));
					endLocalizedStatusMsg(runtimestatus_writer, msglist, "service_request_methods_instrumented");
				}
				writeStatusMsg(runtimestatus_writer, "Service Request Budget Remaining is "
						+ format(pct_budget_remaining) + "%");
				{
					ArrayList msglist = beginLocalizedStatusMsg(
							"service_request_budget_remaining");
					msglist.add("" + format(pct_budget_remaining));
					endLocalizedStatusMsg(runtimestatus_writer, msglist, "budget_percent");
				}
			}
			else {
				writeStatusMsg(runtimestatus_writer, "No Additional Service Request methods were instrumented by this policy");
				writeLocalizedStatusMsg(runtimestatus_writer, "service_request_methods_not_instrumented");
			}
		}
		
		// The baseline is reset here, so the threads figures count only the methods added by the
		// threads run.
		instr_method_count = getInstrumentedMethodCount();
		if (threads_exceeded_budget == null && config.getEnableThreadsAreaAnalysis()) {
			try {
				if (threads_exceeded_budget == null)
				{
					AnalysisUtilities.policy_all_roots_exec_time_analysis(classModels,
							threads_budget, 
							threadNodeBeenThereMap);
				}
			}
			catch (ExceededBudgetException e) {
				threads_exceeded_budget = e;
				writeStatusMsg(runtimestatus_writer, threads_budget.getName()
						+ " Budget Exhausted");
				{
					ArrayList msglist = beginLocalizedStatusMsg("threads_methods");
					endLocalizedStatusMsg(runtimestatus_writer, msglist, "budget_exhausted");				}
				analysis_csv_xml_writer.write_param("Threads Budget Exhausted", "Remaining " + threads_budget.getInvocationBudgetRemainingPct(), null);
			}

			if (getInstrumentedMethodCount() - instr_method_count > 0) {
				double pct_budget_remaining = threads_budget.getInvocationBudgetRemainingPct();
				writeStatusMsg(runtimestatus_writer, "Instrumented "
						+ (getInstrumentedMethodCount() - instr_method_count) 
						+ " Additional Threads Methods");
				{
					ArrayList msglist = beginLocalizedStatusMsg("instrumented_methods");
					msglist.add(""+ (getInstrumentedMethodCount() - instr_method_count));
					endLocalizedStatusMsg(runtimestatus_writer, msglist, "threads_methods_instrumented");
				}
				writeStatusMsg(runtimestatus_writer, "Threads Budget Remaining is "
						+ format(pct_budget_remaining) + "%");
				{
					ArrayList msglist = beginLocalizedStatusMsg("threads_methods_budget_remaining");
					msglist.add("" + format(pct_budget_remaining));
					endLocalizedStatusMsg(runtimestatus_writer, msglist, "budget_percent");
				}
			}
			else {
				writeStatusMsg(runtimestatus_writer,"No Additional Threads methods were instrumented by this policy");
				writeLocalizedStatusMsg(runtimestatus_writer, "threads_methods_not_instrumented");
			}
		}


		
	}

	

	
	/**
	 * This method will enable instrumentation of the paths with the longest response time
	 * all the way from the root to the leaf, depth by depth.
	 */
	public static void policy_all_roots_exec_time_analysis(Collection classModels, 
			                                               InvocationBudget budget,
			                                               HashMap nodelist
			                                               )
			throws Exception, ExceededBudgetException {

		
		writeSingleRow(log_csv_writer, " ");
		writeSingleRow(log_csv_writer, "Policy for All Longest Response Time Paths Analysis for "+budget.getName());
		writeSingleRow(log_csv_writer, " ");

		PathList exec_time_paths = record_exec_time_analysis_paths(classModels,
				                                                   nodelist
				);
	 	

	    //instrument all the paths from top to bottom - there can be more than one for the same top-node

	    writeSingleRow(log_csv_writer,"Instrumenting these calls from All Longest Root Paths");

	    writeSingleRow(log_csv_writer,"");

		log_csv_writer.startRow();
		column(log_csv_writer,"Callee Count");
		column(log_csv_writer,"Callee Exec Time");
		column(log_csv_writer,"Caller Count");
		column(log_csv_writer,"Caller Exec Time");
		column(log_csv_writer,"");
		column(log_csv_writer,"Category");
		column(log_csv_writer,"BudgetRemaining");
		column(log_csv_writer,"");
		column(log_csv_writer,"Callee ");
		column(log_csv_writer,"");
		column(log_csv_writer,"Caller ");
		log_csv_writer.endRow();

		
		writeSingleRow(log_csv_writer,"");

		// Paths are walked in iterator order. The flag is reset for each path, so an indirect
		// caller at the end of one path does not affect the next path.
		Iterator exec_time_pathsIterator = exec_time_paths.iterator();
		while (exec_time_pathsIterator.hasNext()) {
			PathList toppath = (PathList) exec_time_pathsIterator.next();
			int itemcount = 0;
			boolean instrument_next_callee = false;
			Iterator toppathIterator = toppath.iterator();
			while (toppathIterator.hasNext()) {
				PathItem item = (PathItem) toppathIterator.next();
				itemcount += 1;

				item.instrument_fixedcaller(log_csv_writer, 
						                    " All Longest RT Paths node " + itemcount, 
						                    budget);
				
				// Checked after the item's own caller is instrumented, so the correlated callee
				// gets its row after it.
				if (instrument_next_callee) {
					instrument_next_callee = false;
					item.instrument_callee(log_csv_writer,
							               " All Longest RT Paths correlated node depth " + item.depth,
							               budget);
				}
			
				if (item.caller != null && item.caller.isIndirectCaller()) {
					instrument_next_callee = true;
				}
				
			}
		}
      
        //record the sub-paths of the longest root paths

		exec_time_paths = record_exec_time_analysis_subpaths(classModels, budget, nodelist); 
	    
	    // The deepest item depth across all sub-paths sets how many depth passes run below. Depths
	    // are assumed to be 0 or more, because the passes start at 0.
	    int maxdepth = 0;
		exec_time_pathsIterator = exec_time_paths.iterator();
		while (exec_time_pathsIterator.hasNext()) {
			PathList apath = (PathList) exec_time_pathsIterator.next();
			Iterator apathIterator = apath.iterator();
			while (apathIterator.hasNext()) {
				PathItem item = (PathItem) apathIterator.next();
				if (item.depth > maxdepth) // found a deeper one
					maxdepth=item.depth;
			}
		}
	    writeSingleRow(log_csv_writer,"Instrumenting these sub-paths from All Longest Root Paths; path depth max="+maxdepth);

	    writeSingleRow(log_csv_writer,"");

		log_csv_writer.startRow();
		column(log_csv_writer,"Callee Count");
		column(log_csv_writer,"Callee Exec Time");
		column(log_csv_writer,"Caller Count");
		column(log_csv_writer,"Caller Exec Time");
		column(log_csv_writer,"");
		column(log_csv_writer,"Category");
		column(log_csv_writer,"BudgetRemaining");
		column(log_csv_writer,"");
		column(log_csv_writer,"Callee ");
		column(log_csv_writer,"");
		column(log_csv_writer,"Caller ");
		log_csv_writer.endRow();

		writeSingleRow(log_csv_writer,"");

		exec_time_pathsIterator = exec_time_paths.iterator();
		while (exec_time_pathsIterator.hasNext()) {
			PathList apath = (PathList) exec_time_pathsIterator.next();
			boolean instrument_next_callee = false;
			Iterator apathIterator = apath.iterator();
			while (apathIterator.hasNext()) {
				PathItem item = (PathItem) apathIterator.next();
				// This loop only instruments correlated callees. The sub-path items themselves are
				// instrumented in the depth passes that follow.
				if (instrument_next_callee) {
					instrument_next_callee = false;
					item.instrument_callee(log_csv_writer,
							                    " Top N RT Sub Path correlated node depth " + item.depth,
							                    budget);
				}
			
				if (item.caller != null && item.caller.isIndirectCaller()) {
					instrument_next_callee = true;
				}
				
			}
		}

		// Each depth is swept across all sub-paths before moving to the next one. So if the budget
		// runs out, the shallower items have been instrumented first. Each pass costs one full
		// scan, giving (maxdepth+1) times the total item count.
		for (int d=0;  //instrument the sub-path items of the same depth together, depth by depth
		     d <= maxdepth 
		     ;d++)
		{
			exec_time_pathsIterator = exec_time_paths.iterator();
			while (exec_time_pathsIterator.hasNext()) {
				PathList apath = (PathList) exec_time_pathsIterator.next();
				int itemcount = 0;
				Iterator apathIterator = apath.iterator();
				while (apathIterator.hasNext()) {
					PathItem item = (PathItem) apathIterator.next();
					
					// itemcount is counted here but not read afterward.
					if (d == item.depth) {
						itemcount += 1;

						item.instrument_fixedcaller(log_csv_writer,
							                    " Top N RT Sub Path node depth " + item.depth, 
							                    budget,
							                    true);
					}
				}
			}
		
		}
	}


    /*
     * ANALYZE AND INSTRUMENT EXECUTION TIME HOTSPOT IN Service Request (SR) TREE
     */
    public static void policy_exec_time_analysis_MultiThreadedServices(Collection classModels) throws Exception, ExceededBudgetException
    {
        // ANALYZE AND INSTRUMENT EXECUTION TIME HOTSPOT IN Service Request (SR) TREE
        int instr_method_count = getInstrumentedMethodCount();
        // Once a budget is exhausted its exception is stored and this whole area is skipped on
        // every later call, so an exhausted budget is never retried within the life of these
        // static fields.
        if (sr_exceeded_budget == null)
        {
            // The repeated null check inside the try has the same effect as the outer one; the
            // exception stored in the catch is what stops later calls.
            try { if (sr_exceeded_budget == null) policy_exec_time_analysis(classModels, sr_budget, srNodeBeenThereMap); }
            catch (ExceededBudgetException e) 
            { 
                sr_exceeded_budget = e; 
                writeStatusMsg(runtimestatus_writer, sr_budget.getName() + " Budget Exhausted");  
                writeLocalizedStatusMsg(runtimestatus_writer,"service_request_budget_exhausted");
                analysis_csv_xml_writer.write_param("SR Budget Exhausted", "Remaining " + sr_budget.getInvocationBudgetRemainingPct(), null);
            }
            // The instrumented count is read before and after the analysis, so this difference
            // counts only methods added by this call, including those added before an exhausted
            // budget stopped it.
            if ((getInstrumentedMethodCount() - instr_method_count) > 0)
            {
                // The remaining percentage is read after the analysis so the report shows what is
                // left once this policy has spent its share.
                double pct_budget_remaining = sr_budget.getInvocationBudgetRemainingPct();
                writeStatusMsg(runtimestatus_writer, "Instrumented " + (getInstrumentedMethodCount() - instr_method_count) + " Additional Service Request Methods"); 
                
                ArrayList localizedmsglist = beginLocalizedStatusMsg("instrumented_methods");
                localizedmsglist.add("" + (getInstrumentedMethodCount() - instr_method_count));
                endLocalizedStatusMsg(runtimestatus_writer,localizedmsglist, "service_request_methods_instrumented");
                
                writeStatusMsg(runtimestatus_writer, "Service Request Budget Remaining is " + format(pct_budget_remaining) + "%");  
                
                localizedmsglist = beginLocalizedStatusMsg("service_request_budget_remaining");
                localizedmsglist.add("" + format(pct_budget_remaining));
                endLocalizedStatusMsg(runtimestatus_writer,localizedmsglist, "budget_percent");
            }
            else
            {
                writeStatusMsg(runtimestatus_writer, "No Additional Service Request methods were instrumented by this policy");  
                writeLocalizedStatusMsg(runtimestatus_writer,"service_request_methods_not_instrumented");
            }
        }
        
        // ANALYZE AND INSTRUMENT EXECUTION TIME HOTSPOT IN Threads Tree
        instr_method_count = getInstrumentedMethodCount();
        // The Threads area runs only when the configuration enables it, and it has its own budget
        // and visited map, separate from the Service Request ones.
        if (threads_exceeded_budget == null && config.getEnableThreadsAreaAnalysis())             
        {
            try { if (threads_exceeded_budget == null) policy_exec_time_analysis(classModels, threads_budget, threadNodeBeenThereMap); }
            catch (ExceededBudgetException e) 
            { 
                threads_exceeded_budget = e; 
                writeStatusMsg(runtimestatus_writer, threads_budget.getName() + " Budget Exhausted");    
                writeLocalizedStatusMsg(runtimestatus_writer,"threads_budget_exhausted");
                analysis_csv_xml_writer.write_param("Threads Budget Exhausted", "Remaining " + threads_budget.getInvocationBudgetRemainingPct(), null);
             }
            if ((getInstrumentedMethodCount() - instr_method_count) > 0)
            {    
                double pct_budget_remaining = threads_budget.getInvocationBudgetRemainingPct();
                writeStatusMsg(runtimestatus_writer, "Instrumented " + (getInstrumentedMethodCount() - instr_method_count) + " Additional Threads Methods");   
                
                ArrayList localizedmsglist = beginLocalizedStatusMsg("instrumented_methods");
                localizedmsglist.add("" + (getInstrumentedMethodCount() - instr_method_count));
                endLocalizedStatusMsg(runtimestatus_writer,localizedmsglist, "threads_methods_instrumented");
                
                writeStatusMsg(runtimestatus_writer, "Threads Budget Remaining is " + format(pct_budget_remaining) + "%");   
                
                localizedmsglist = beginLocalizedStatusMsg("threads_methods_budget_remaining");
                localizedmsglist.add("" + format(pct_budget_remaining));
                endLocalizedStatusMsg(runtimestatus_writer,localizedmsglist, "budget_percent");
            }
            else
            {
                writeStatusMsg(runtimestatus_writer, "No Additional Threads methods were instrumented by this policy");   
                writeLocalizedStatusMsg(runtimestatus_writer,"threads_methods_not_instrumented");
            }
        }
    }
    
    /*
     * ANALYZE EXECUTION TIME HOTSPOT PATHS AND INSTRUMENT THE LONGEST PATH
     *      1. Record the execution time call paths of the nodes in nodelist, sorted longest to shortest
     *      2. Instrument each node of the longest path, and the callee that follows an indirect caller
     */
    public static void policy_exec_time_analysis(Collection classModels, InvocationBudget budget, HashMap nodelist) throws Exception, ExceededBudgetException
    {
        writeSingleRow(log_csv_writer, " ");
        writeSingleRow(log_csv_writer, "Policy for Single Longest Path Exec Time Analysis for " + budget.getName());
        writeSingleRow(log_csv_writer, " ");

        PathList exec_time_paths = record_exec_time_analysis_paths(classModels, nodelist);
        
        writeSingleRow(log_csv_writer, "Instrumenting these calls");
        writeSingleRow(log_csv_writer, "");
        log_csv_writer.startRow();
        column(log_csv_writer, "Callee Count");
        column(log_csv_writer, "Callee Exec Time");
        column(log_csv_writer, "Caller Count");
        column(log_csv_writer, "Callee Exec Time");
        column(log_csv_writer, "");
        column(log_csv_writer, "BudgetRemaining");
        column(log_csv_writer, "");
        column(log_csv_writer, "Callee ");
        column(log_csv_writer, "");
        column(log_csv_writer, "Caller ");
        log_csv_writer.endRow();
        writeSingleRow(log_csv_writer, "");

        Iterator exec_time_pathsIterator = exec_time_paths.iterator();
        // Only the first path is instrumented; because the list was sorted by descending execution
        // time percentage, this is the node with the largest share. An empty nodelist or empty
        // subgraph lists give no paths, and nothing is instrumented.
        if (exec_time_pathsIterator.hasNext())
        {
            PathList toppath = (PathList) exec_time_pathsIterator.next();
            int itemcount = 0;
            boolean instrument_next_callee = false;
            for (Iterator toppathIterator = toppath.iterator(); toppathIterator.hasNext();)
            {
                PathItem item = (PathItem) toppathIterator.next();
                itemcount++;
               // instrument both callers and callees
               item.instrument_fixedcaller(log_csv_writer, " Longest RT Path node " + itemcount, budget, true);
               // This check sits after instrument_fixedcaller and before the flag is set for the
               // current item, so the callee instrumented here is the one following an item whose
               // caller was indirect, never the current item's own.
               if (instrument_next_callee)
               {
                   // the previous PathItem had an indirect caller, so instrument this callee
                   instrument_next_callee = false;
                   item.instrument_callee(log_csv_writer, " Longest RT Path correlated node depth " + item.depth, budget);
               }
               // Setting the flag last means it applies to the next PathItem; if the final item of
               // the path has an indirect caller the flag is left set and no further callee is
               // instrumented.
               if (item.caller != null && item.caller.isIndirectCaller())
               {
                   // this PathItem has an indirect caller, so on the next iteration, instrument its callee
                   instrument_next_callee = true;
               }
            }
        }
    }


    public static PathList record_exec_time_analysis_paths(Collection classModels, HashMap nodelist) throws IOException, ExceededBudgetException
    {
        long totalInvocationCount = 0;
        long totalExecTime = 0;
        writeSingleRow(log_csv_writer, " ");
        writeSingleRow(log_csv_writer, "Recording Longest Paths for Execution Time Analysis");
        writeSingleRow(log_csv_writer, " ");

        // The list is rebuilt on every call, so it holds only the nodes of the current nodelist.
        interestingExecTimeMethodArrayList = new ArrayList();
       
        ArrayList graphList = new ArrayList();
        for (Iterator imModel = SRsubgraphMethodList.iterator(); imModel.hasNext(); )
        {
            MethodModel model = (MethodModel) imModel.next();
            // A node is graphed only when nodelist holds a non-null value for its key; the value
            // itself is not used.
            if (nodelist.get(model.key()) == null) continue;  // only graph those nodes referenced by nodelist
            graphList.add(model);
        }
        for (Iterator imModel = OthersubgraphMethodList.iterator(); imModel.hasNext(); )
        {
            MethodModel model = (MethodModel) imModel.next();
            if (nodelist.get(model.key()) == null) continue;  // only graph those nodes referenced by nodelist
            graphList.add(model);
        }

        // compute each node's share of the total execution time
        for (Iterator iinvocationModel = graphList.iterator(); iinvocationModel.hasNext();)
        {
            MethodModel invocationModel = (MethodModel) iinvocationModel.next();
            totalExecTime += invocationModel.getExecutionTime();
        }
        for (Iterator iinvocationModel = graphList.iterator(); iinvocationModel.hasNext();)
        {
            MethodModel invocationModel = (MethodModel) iinvocationModel.next();
            long executionTime = invocationModel.getExecutionTime();
            // A zero total occurs when no nodes match nodelist or all their execution times are
            // zero; every node then gets 0% instead of dividing by zero. Example: times 300, 100
            // and 100 give a total of 500 and shares of 60%, 20% and 20%.
            if (totalExecTime > 0)
                invocationModel.setExecutionTimePct((double) executionTime / totalExecTime * 100.0);
            else
                invocationModel.setExecutionTimePct(0.0);
            interestingExecTimeMethodArrayList.add(invocationModel);
        }

        // Sort descending by execution time percentage
        Collections.sort(interestingExecTimeMethodArrayList, new Comparator()
        {
            public int compare(Object lhs, Object rhs)
            {
                MethodModel lhs0 = (MethodModel) lhs;
                MethodModel rhs0 = (MethodModel) rhs;
                // The difference is compared by sign rather than cast to int, so gaps of less than
                // one percent still order correctly; a positive difference returns -1 to place the
                // larger share first.
                double diff = lhs0.getExecutionTimePct() - rhs0.getExecutionTimePct();
                if (diff > 0) return -1;
                else if (diff < 0) return 1;
                else
                    return 0;
            }
        });

        // create PathList to record all exec time paths
        if (isVerbose())
        {
            log_csv_writer.startRow();
            column(log_csv_writer, "Invocation Count");
            column(log_csv_writer, "Work Time");
            column(log_csv_writer, "Execution Time");
            column(log_csv_writer, "Exec Time %");
            column(log_csv_writer, "Category");
            column(log_csv_writer, "");
            column(log_csv_writer, "Call");
            log_csv_writer.endRow();
        }

        PathList exec_time_paths = new PathList("Execution time paths sorted longest to shortest");
        // The running percentage is accumulated but never written out in this method.
        double runningTotalTimePct = 0;
        for (int i = 0; i < interestingExecTimeMethodArrayList.size(); i++)
        {
            MethodModel methodModel = (MethodModel) interestingExecTimeMethodArrayList.get(i);
            runningTotalTimePct += methodModel.getExecutionTimePct();
            totalInvocationCount += methodModel.getInvocationCount();
            // Each root gets an empty path, named by its share and key, which recordCallsCallPath
            // fills in the second loop.
            PathList one_exec_time_path = new PathList("" + methodModel.getExecutionTimePct() + "% " + methodModel.key() + " total exec time ");
            exec_time_paths.append(one_exec_time_path);
            if (isVerbose())
            {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
                column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
                column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
                column(log_csv_writer, Double.toString(methodModel.getExecutionTimePct()));
                column(log_csv_writer, "" + getNodeCategory(methodModel));
                column(log_csv_writer, "");
                column(log_csv_writer, (String) methodModel.key());
                log_csv_writer.endRow();
            }
        }

        if (isVerbose())
        {
            log_csv_writer.startRow();
            column(log_csv_writer, Long.toString(totalInvocationCount));
            column(log_csv_writer, "");
            // Work time and percent columns of the total row are left blank; only invocation count
            // and execution time are summed.
            column(log_csv_writer, Long.toString(totalExecTime));
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "Total");
            log_csv_writer.endRow();
        }

        writeSingleRow(log_csv_writer, " ");
        writeSingleRow(log_csv_writer, "Descending Top Longest Paths for Execution Time Analysis");
        writeSingleRow(log_csv_writer, " ");

        if (isVerbose())
        {
            log_csv_writer.startRow();
            column(log_csv_writer, "Invocation Count");
            column(log_csv_writer, "Work Time");
            column(log_csv_writer, "Execution Time");
            column(log_csv_writer, "Exec Time %");
            column(log_csv_writer, "Category");
            column(log_csv_writer, "");
            column(log_csv_writer, "Indirect Caller");
            column(log_csv_writer, "Indirect Callee");
            column(log_csv_writer, "");
            column(log_csv_writer, "Call");
            log_csv_writer.endRow();
            writeSingleRow(log_csv_writer, " ");
        }

        runningTotalTimePct = 0;
        // A single beenThereMap is shared by every root in this pass, so a node already recorded
        // under a higher-ranked path is seen as visited when a lower-ranked root reaches it;
        // moving this inside the loop would change which path each node lands in.
        HashMap beenThereMap = new HashMap();
        // exec_time_paths was filled by appending one sub-list per entry of
        // interestingExecTimeMethodArrayList in the same order, so this second iterator is
        // advanced without its own hasNext check; the two sequences must keep the same length and
        // order or the paths are recorded under the wrong node.
        for (Iterator exectimerootsIterator = interestingExecTimeMethodArrayList.iterator(), exec_time_pathIterator = exec_time_paths.iterator(); exectimerootsIterator
                .hasNext();)
        {
            MethodModel methodModel = (MethodModel) exectimerootsIterator.next();
            PathList one_exec_time_path = (PathList) exec_time_pathIterator.next();
            if (isVerbose())
            {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
                column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
                column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
                column(log_csv_writer, Double.toString(methodModel.getExecutionTimePct()));
                column(log_csv_writer, "" + getNodeCategory(methodModel));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, (String) methodModel.key());
                log_csv_writer.endRow();
            }

            // Recursively record the callers of this node into its path.

            recordCallsCallPath(log_csv_writer, 1, methodModel, classModels, beenThereMap, one_exec_time_path, nodelist);
            if (isVerbose()) writeSingleRow(log_csv_writer, " ");

        }

        if (isVeryVerbose())
        {
            for (Iterator pathIterator = exec_time_paths.iterator(); pathIterator.hasNext();)
            {
                PathList a_path = (PathList) pathIterator.next();
                writeSingleRow(log_csv_writer, "");
                writeSingleRow(log_csv_writer, "" + a_path.message);
                a_path.print(log_csv_writer);
            }
        }
        return exec_time_paths;
    }

    /**
     * Works like record_exec_time_analysis_paths but sorts graphList itself rather than the shared
     * static list, prints the remaining invocation budget in its rows, and records sub paths
     * through recordCallsCallSubPath.
     */
    public static PathList record_exec_time_analysis_subpaths(Collection classModels, InvocationBudget budget, HashMap nodelist) throws IOException, ExceededBudgetException
    {
        long totalInvocationCount = 0;
        long totalExecTime = 0;
        writeSingleRow(log_csv_writer, " ");
        writeSingleRow(log_csv_writer, "Recording Longest Sub Paths for Execution Time Analysis");
        writeSingleRow(log_csv_writer, " ");

        ArrayList graphList = new ArrayList();
        for (Iterator imModel = SRsubgraphMethodList.iterator(); imModel.hasNext(); )
        {
            MethodModel model = (MethodModel) imModel.next();
            if (nodelist.get(model.key()) == null) continue;  // only graph those nodes referenced by nodelist
            graphList.add(model);
        }
        for (Iterator imModel = OthersubgraphMethodList.iterator(); imModel.hasNext(); )
        {
            MethodModel model = (MethodModel) imModel.next();
            if (nodelist.get(model.key()) == null) continue;  // only graph those nodes referenced by nodelist
            graphList.add(model);
        }

        // compute each node's share of the total execution time
        for (Iterator iinvocationModel = graphList.iterator(); iinvocationModel.hasNext();)
        {
            MethodModel invocationModel = (MethodModel) iinvocationModel.next();
            totalExecTime += invocationModel.getExecutionTime();
        }
        for (Iterator iinvocationModel = graphList.iterator(); iinvocationModel.hasNext();)
        {
            MethodModel invocationModel = (MethodModel) iinvocationModel.next();
            long executionTime = invocationModel.getExecutionTime();
            // As in record_exec_time_analysis_paths, a zero total gives every node 0% instead of
            // dividing by zero.
            if (totalExecTime > 0)
                invocationModel.setExecutionTimePct((double) executionTime / totalExecTime * 100.0);
            else
                invocationModel.setExecutionTimePct(0.0);
        }

        // Sort descending by execution time percentage
        Collections.sort(graphList, new Comparator()
        {
            public int compare(Object lhs, Object rhs)
            {
                MethodModel lhs0 = (MethodModel) lhs;
                MethodModel rhs0 = (MethodModel) rhs;
                double diff = lhs0.getExecutionTimePct() - rhs0.getExecutionTimePct();
                // Returns -1 when lhs has the larger share, so the sort is descending; equal
                // shares return 0 and, since the sort is stable, keep their graph order with
                // Service Request nodes ahead of Other nodes.
                if (diff > 0) return -1;
                else if (diff < 0) return 1;
                else
                    return 0;
            }
        });

        // create PathList to record all exec time paths
        if (isVerbose())
        {
            log_csv_writer.startRow();
            column(log_csv_writer, "Invocation Count");
            column(log_csv_writer, "Execution Time");
            column(log_csv_writer, "Exec Time %");
            column(log_csv_writer, "Exec Accum %");
            column(log_csv_writer, "Category");
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "Call");
            log_csv_writer.endRow();
        }

        PathList exec_time_paths = new PathList("Execution time subpaths");
        double runningTotalTimePct = 0;
        for (int i = 0; i < graphList.size(); i++)
        {
            MethodModel methodModel = (MethodModel) graphList.get(i);
            runningTotalTimePct += methodModel.getExecutionTimePct();
            totalInvocationCount += methodModel.getInvocationCount();
            PathList one_exec_time_path = new PathList("" + methodModel.getExecutionTimePct() + "% " + methodModel.key() + " total exec time ");
            exec_time_paths.append(one_exec_time_path);
            if (isVerbose())
            {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
                column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
                column(log_csv_writer, Double.toString(methodModel.getExecutionTimePct()));
                column(log_csv_writer, "");
                column(log_csv_writer, "" + getNodeCategory(methodModel));
                // The remaining budget is printed in each row; nothing in this loop spends budget,
                // so the value is the same on every row.
                column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                column(log_csv_writer, "");
                column(log_csv_writer, (String) methodModel.key());
                log_csv_writer.endRow();
            }
        }

        if (isVerbose())
        {
            log_csv_writer.startRow();
            column(log_csv_writer, Long.toString(totalInvocationCount));
            column(log_csv_writer, Long.toString(totalExecTime));
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "Total");
            log_csv_writer.endRow();
        }

        writeSingleRow(log_csv_writer, " ");
        writeSingleRow(log_csv_writer, "Descending Sub Paths for Execution Time Analysis");
        writeSingleRow(log_csv_writer, " ");

        if (isVeryVerbose())
        {
            log_csv_writer.startRow();
            column(log_csv_writer, "Invocation Count");
            column(log_csv_writer, "Execution Time");
            column(log_csv_writer, "Exec Time %");
            column(log_csv_writer, "Exec Accum %");
            column(log_csv_writer, "Category");
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "Call");
            log_csv_writer.endRow();
            writeSingleRow(log_csv_writer, " ");
        }

        runningTotalTimePct = 0;
        // One visited map for all roots, as in record_exec_time_analysis_paths, so a node recorded
        // under a longer sub path is shared rather than recorded again for a shorter one.
        HashMap beenThereMap = new HashMap();
        // The path iterator is advanced in lockstep with graphList and relies on exec_time_paths
        // having received exactly one appended sub-list per graphList entry, in sorted order, in
        // the loop above.
        for (Iterator exectimerootsIterator = graphList.iterator(), exec_time_pathIterator = exec_time_paths.iterator(); exectimerootsIterator
                .hasNext();)
        {
            MethodModel methodModel = (MethodModel) exectimerootsIterator.next();
            PathList one_exec_time_path = (PathList) exec_time_pathIterator.next();
            if (isVeryVerbose())
            {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
                column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
                column(log_csv_writer, Double.toString(methodModel.getExecutionTimePct()));
                column(log_csv_writer, "");
                column(log_csv_writer, "" + getNodeCategory(methodModel));
                column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                column(log_csv_writer, "");
                column(log_csv_writer, (String) methodModel.key());
                log_csv_writer.endRow();
            }

            // Recursively record the callers of this node into its sub path.

            recordCallsCallSubPath(log_csv_writer, 1, methodModel, classModels, beenThereMap, one_exec_time_path, nodelist);
            if (isVeryVerbose()) writeSingleRow(log_csv_writer, " ");

        }

        return exec_time_paths;
    }

    /**
     * Depth-first walk that appends a path item for each invocation in descending time order until
     * the running percentage passes the top-N cut-off, recursing into each callee not yet in
     * beenThereMap. Methods whose key is not in nodelist end the walk at that point.
     */
    private static void recordCallsCallSubPath(TabularContentWriter log_csv_writer, int depth, MethodModel methodModel, Collection classModels, HashMap beenThereMap, PathList path, HashMap nodelist) throws IOException, ExceededBudgetException {

        if( null==methodModel ){
        	return;
        }

        // A method absent from nodelist is outside the analysed area: nothing is appended to the
        // path, and the row is written only in extremely verbose mode.
        if ( null == nodelist.get( methodModel.key() ) ) {
	        if ( true == AnalysisUtilities.isExtremelyVerbose() ) {
	            log_csv_writer.startRow();
	            column(log_csv_writer, "OutOfArea1");
	            column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(methodModel));
	            column(log_csv_writer, "" + (String)methodModel.key());
	            log_csv_writer.endRow();
	           }
        	return;
        }

    	long execTime  = 0;
    	long execTotal = 0;
    	ArrayList<MethodInvocationModel> topNInvocationlist = new ArrayList<MethodInvocationModel>();

    	execTotal = methodModel.getExecutionTime();


        HashMap indirectmap = new HashMap();
        Iterator it = methodModel.getMethodInvocationModels().iterator();
        while (it.hasNext()) {

            MethodInvocationModel invocationModel = (MethodInvocationModel) it.next();
            if (invocationModel.isHidden()) {
                continue;
            }

            // Indirect callers are not ranked themselves; each of their indirect callees is mapped
            // back to them by key so the callee can later be paired with its direct invocation. A
            // later caller with the same callee key overwrites the earlier entry.
            if (invocationModel.isIndirectCaller()) {
            	Collection indirectcallees = invocationModel.getIndirectCalleeModels();
            	Iterator it1 = indirectcallees.iterator();
            	while( it1.hasNext() ) {
            		MethodInvocationModel indirectCallee = (MethodInvocationModel)it1.next();
            		indirectmap.put( indirectCallee.key(), invocationModel );
            	}
            	continue;
            }

        	execTime = invocationModel.getExecutionTime();
            // Percentage of the parent's execution time, e.g. 250 of 1000 gives 25.0. A zero or
            // negative parent total gives 0, so the division never runs on zero.
            if ( execTotal > 0 ) {
            	invocationModel.setPct( execTime / (double) execTotal * 100.00);
            } else {
            	invocationModel.setPct( (double)0 );
            }

            topNInvocationlist.add( invocationModel );
        }

    	// largest execution time first
    	Collections.sort(topNInvocationlist, new Comparator() {
    	    public int compare(Object o1, Object o2) {
        		MethodInvocationModel lhs = (MethodInvocationModel)o1;
        		MethodInvocationModel rhs = (MethodInvocationModel)o2;

    	        long lExecTime = lhs.getExecutionTime();
    	        long rExecTime = rhs.getExecutionTime();

    	        // The difference of two longs is widened to double and only its sign is used, so
    	        // the order is by descending execution time; equal times keep their list order
    	        // because Collections.sort is stable.
    	        double result = lExecTime - rExecTime;
    	        if ( result > 0.00 ) {
    	            return -1;
    	        } else if ( result < 0 ) {
    	            return 1;
    	        } else {
    	            return 0;
    	        }
    	    }
    	});


        double runningTotalTimePct = (double)0;

        // display call traversal CSV data.

        it = topNInvocationlist.iterator();

        if ( true == AnalysisUtilities.isVeryVerbose() ) {
	        // The loop condition is checked before the current row's percentage is added, so the
	        // row that pushes the running total past the cut-off is still written; with a cut-off
	        // below zero nothing is written.
	        while( runningTotalTimePct <= AnalysisUtilities.getTopNCutOffPct() &&
	        	   it.hasNext() ) {

	        	MethodInvocationModel invocationModel = (MethodInvocationModel) it.next();

	            if ( invocationModel.isIndirectCallee() ) {
	            	MethodInvocationModel directInvocationModel = (MethodInvocationModel)indirectmap.get( invocationModel.key() );
	            	if( null != directInvocationModel ) {
	                    log_csv_writer.startRow();
	                    column(log_csv_writer, Long.toString( directInvocationModel.getInvocationCount() ) );
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, Long.toString( directInvocationModel.getExecutionTime() ) );
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(methodModel));
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "" + directInvocationModel.isIndirectCaller());
	                    column(log_csv_writer, "" + directInvocationModel.isIndirectCallee());
	                    column(log_csv_writer, "");
	                    for (int i = 0; i < depth; i++) {
	                     column(log_csv_writer, "");
	                    }
	                    column(log_csv_writer, "indirect caller = " + (String) directInvocationModel.key());
	                    log_csv_writer.endRow();
	            	} else {
	                    log_csv_writer.startRow();
	                    column(log_csv_writer, "WARNING");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    for (int i = 0; i < depth; i++) {
	                     column(log_csv_writer, "");
	                    }
	                    column(log_csv_writer, "NULL==indirectmap.get( invocationModel.key() ) for " + (String) invocationModel.key());
	                    log_csv_writer.endRow();
	            	}

	            }

	            log_csv_writer.startRow();
	            column(log_csv_writer, Long.toString( invocationModel.getInvocationCount() ) );
	            column(log_csv_writer, Long.toString( invocationModel.getExecutionTime() ) );
	            column(log_csv_writer, Double.toString( invocationModel.getPct() ) );
	            runningTotalTimePct += invocationModel.getPct();
	            column(log_csv_writer, Double.toString( runningTotalTimePct ) );
	            column(log_csv_writer, "");
	            column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(methodModel));
	            column(log_csv_writer, "");
	            column(log_csv_writer, "" + invocationModel.isIndirectCaller());
	            column(log_csv_writer, "" + invocationModel.isIndirectCallee());
	            column(log_csv_writer, "");
	            for (int i = 0; i < depth; i++) {
	             column(log_csv_writer, "");
	            }
	            column(log_csv_writer, (String) methodModel.key());
	            column(log_csv_writer, (String) invocationModel.key());
	            log_csv_writer.endRow();
	        }
        }

        // now traverse call tree.

        runningTotalTimePct = (double)0;
        it = topNInvocationlist.iterator();
        // The cut-off works as in the display loop: the invocation that crosses the threshold is
        // still followed, and only the ones after it are dropped.
        while (runningTotalTimePct <= AnalysisUtilities.getTopNCutOffPct() && it.hasNext()) {
            MethodInvocationModel invocationModel = (MethodInvocationModel) it.next();
            runningTotalTimePct += invocationModel.getPct();

            if ( invocationModel.isIndirectCallee() ) {
            	MethodInvocationModel directInvocationModel = (MethodInvocationModel)indirectmap.get( invocationModel.key() );
            	// directInvocationModel may be null here when no indirect caller listed this
            	// callee; the path item is built with it anyway.
            	PathItem pathItem = new PathItem( methodModel, directInvocationModel, invocationModel, "" );
            	pathItem.depth = depth;
            	path.append(pathItem);
            	// Only the local depth is bumped, so later rows and path items of this loop are
            	// indented one level deeper after an indirect callee; the change is never undone
            	// within the loop.
            	depth++;
            } else {
            	PathItem pathItem = new PathItem(methodModel, invocationModel, null, "");
            	pathItem.depth = depth;
            	path.append( pathItem );
            }

            MethodModel calleemodel = invocationModel.getCalleeModel();
            if (beenThereMap.get(calleemodel.key()) != null) {
                if ( true == AnalysisUtilities.isVeryVerbose() ) {
                    log_csv_writer.startRow();
                    for (int i = 0; i < depth + 8; i++) {
                        column(log_csv_writer, "");
                    }
                    column(log_csv_writer, "BEEN THERE (" + calleemodel.key() + ")");
                    log_csv_writer.endRow();
                }
                // This returns from the whole method, not just this iteration, so once one callee
                // has already been visited the remaining top-N invocations of this method are not
                // traversed.
                return;
            }

            // The callee is marked before recursing, so cycles back to it from deeper levels stop
            // at the BEEN THERE check instead of recursing forever.
            beenThereMap.put(calleemodel.key(), true);
            recordCallsCallSubPath( log_csv_writer, depth + 1, calleemodel, classModels, beenThereMap, path, nodelist );
        }
    }

    /**
     * Follows the invocation with the largest execution time at each level and appends it to the path,
     * recursing into its callee until a method without invocations, an already visited callee or a
     * method outside the node list is reached.
     */
    private static void recordCallsCallPath(TabularContentWriter log_csv_writer, int depth, MethodModel methodModel, Collection classModels, HashMap beenThereMap, PathList path, HashMap nodelist) throws IOException, ExceededBudgetException {

        // sanity check #1 examine the method model.

        if( null == methodModel ) {
            return;
        }

        // No sub-tree, therefore there is nothing to follow from the current node.
        if( 0==methodModel.getExecutionTime() ) {
        	return;
        }

        if ( null == nodelist.get( methodModel.key() ) ) {
	        if ( true == AnalysisUtilities.isExtremelyVerbose() ) {
	            log_csv_writer.startRow();
	            column(log_csv_writer, "OutOfArea2");
	            column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(methodModel));
	            column(log_csv_writer, "" + (String)methodModel.key());
	            log_csv_writer.endRow();
	           }
        	return;
        }

        // 1, Build a sorted list of the pertinent invocations of this method.

    	long execTime  = 0;
    	long execTotal = 0;
    	ArrayList<MethodInvocationModel> topNInvocationlist = new ArrayList<MethodInvocationModel>();

        HashMap indirectmap = new HashMap();

        Iterator it = methodModel.getMethodInvocationModels().iterator();
    	execTotal =  methodModel.getExecutionTime();

        it = methodModel.getMethodInvocationModels().iterator();
        while (it.hasNext()) {

            MethodInvocationModel invocationModel = (MethodInvocationModel) it.next();

            // no sub-tree, skip this method invocation.
            if( 0==invocationModel.getExecutionTime() ) {
            	continue;
            }

            // skip hidden invocations
            if (invocationModel.isHidden()) {
                continue;
            }

            // record the indirect calls, do not add them to the invocation list
            if (invocationModel.isIndirectCaller()) {
            	Collection indirectcallees = invocationModel.getIndirectCalleeModels();
            	Iterator it1 =indirectcallees.iterator();
            	while( it1.hasNext() ) {
            		MethodInvocationModel indirectCallee = (MethodInvocationModel)it1.next();
            		indirectmap.put( indirectCallee.key(), invocationModel );
            	}
            	continue;
            }

        	execTime = invocationModel.getExecutionTime();
        	if( execTotal > 0 ) {
            	invocationModel.setPct( execTime / (double) execTotal * 100.00);
            } else {
            	invocationModel.setPct( (double)0 );
            }
            topNInvocationlist.add( invocationModel );
        }

    	// smallest execution time first
    	Collections.sort(topNInvocationlist, new Comparator() {
    	    public int compare(Object o1, Object o2) {
        		MethodInvocationModel lhs = (MethodInvocationModel)o1;
        		MethodInvocationModel rhs = (MethodInvocationModel)o2;

    	        long lExecTime = lhs.getExecutionTime();
    	        long rExecTime = rhs.getExecutionTime();

    	        // Same sign test as the other comparator but reversed: ascending execution time,
    	        // so the largest invocation ends up last and is read with size()-1.
    	        double result = lExecTime - rExecTime;
    	        if ( result < 0.00 ) {
    	            return -1;
    	        } else if ( result > 0 ) {
    	            return 1;
    	        } else {
    	            return 0;
    	        }
    	    }
    	} );

        // 2, stop recursion if there are no invocations to look at.
        if( topNInvocationlist.size() <= 0 ) {
        	return;
        }

        // 3, get the invocation with the largest time, the last one in the sorted list.

        MethodInvocationModel invocationModel = topNInvocationlist.get( topNInvocationlist.size()-1 );

        MethodInvocationModel directinvocationModel = null;

        // if this is  indirect method invocation,
        if ( invocationModel.isIndirectCallee() ) {

        	// then get its corresponding direct invocation
        	directinvocationModel = (MethodInvocationModel)indirectmap.get( invocationModel.key() );

        	// from which it is related to, if any..
        	if( null != directinvocationModel ) {
        		// and construct our self -> call -> self call.
        		path.append(new PathItem( methodModel, directinvocationModel, invocationModel, "" ) );
        	} else {
        		// no matching direct invocation, log it.
        		log_csv_writer.startRow();
                // This row has the invocation count, an empty column and the execution time,
                // unlike the rows above that put execution time in the third column after
                // percentages.
                column(log_csv_writer, Long.toString( invocationModel.getInvocationCount() ) );
                column(log_csv_writer, "" );
                column(log_csv_writer, Long.toString( invocationModel.getExecutionTime() ) );
                column(log_csv_writer, "NULL==indirectmap.get(invocationModel.key())  )");
                column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(invocationModel.getCalleeModel()));
                column(log_csv_writer, "");
                column(log_csv_writer, "" + invocationModel.isIndirectCaller());
                column(log_csv_writer, "" + invocationModel.isIndirectCallee());
                column(log_csv_writer, "");
                for (int i = 0; i < depth; i++) {
                  column(log_csv_writer, "");
                }
                column(log_csv_writer, (String) invocationModel.key());
                log_csv_writer.endRow();

        		// and construct the direct call instead.
        		path.append( new PathItem(methodModel, invocationModel, null, "" ) );
        	}

        	// stats/debug/useful:
        	if ( true == AnalysisUtilities.isVerbose() && null != directinvocationModel ) {
            		log_csv_writer.startRow();
                    column(log_csv_writer, Long.toString( directinvocationModel.getInvocationCount() ) );
                    column(log_csv_writer, "" );
                    column(log_csv_writer, Long.toString( directinvocationModel.getExecutionTime() ) );
                    column(log_csv_writer, "");
                    column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(directinvocationModel.getCalleeModel()));
                    column(log_csv_writer, "");
                    column(log_csv_writer, "" + directinvocationModel.isIndirectCaller());
                    column(log_csv_writer, "" + directinvocationModel.isIndirectCallee());
                    column(log_csv_writer, "");
                    for (int i = 0; i < depth; i++) {
                     column(log_csv_writer, "");
                    }
                    column(log_csv_writer, (String) directinvocationModel.key() );
                    log_csv_writer.endRow();
        	}
        	depth++;

        // else a direct invocation of me from the last caller in the list.
        } else {
        	path.append( new PathItem( methodModel, invocationModel, null, "" ) );
        }

        // stats/debug/useful:
        if ( true == AnalysisUtilities.isVerbose() ) {
	            log_csv_writer.startRow();
	            column(log_csv_writer, Long.toString( invocationModel.getInvocationCount() ) );
	            column(log_csv_writer, "" );
	            column(log_csv_writer, Long.toString( invocationModel.getExecutionTime() ) );
	            column(log_csv_writer, "");
	            column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(invocationModel.getCalleeModel()));
	            column(log_csv_writer, "");
	            column(log_csv_writer, "" + invocationModel.isIndirectCaller());
	            column(log_csv_writer, "" + invocationModel.isIndirectCallee());
	            column(log_csv_writer, "");
	            for (int i = 0; i < depth; i++) {
	             column(log_csv_writer, "");
	            }
	            column(log_csv_writer, (String) invocationModel.key());
	            log_csv_writer.endRow();
        }

        // stop recursion if the callee was already visited.
        MethodModel calleemodel = invocationModel.getCalleeModel();
        // The visited check uses the callee method's key while the logged text uses the
        // invocation's key.
        if ( beenThereMap.get( calleemodel.key() ) != null ) {
        	if ( true == AnalysisUtilities.isVerbose() ) {
	                log_csv_writer.startRow();
	                for (int i = 0; i < depth + 9; i++) {
	                    column(log_csv_writer, "");
	                }
	                column(log_csv_writer, "BEEN THERE (" + invocationModel.key() + ")");
	                log_csv_writer.endRow();
        	}
            return;
        }

        beenThereMap.put( calleemodel.key(), true );

        // successor
        recordCallsCallPath( log_csv_writer, depth + 1, calleemodel, classModels, beenThereMap, path, nodelist );
    }

    /**
     * Builds a map from an invoked method's key to every invocation of it found in all classes,
     * including the indirect callees of indirect callers. Invocations with a zero count are left
     * out, so such a callee counts as never called. The verbose output goes to the static
     * log_csv_writer, which must be set first.
     */
    public static HashMap make_called_from_map(Collection classModels) throws IOException {

    	HashMap map = new HashMap(10000);
    	if ( true == isVerbose() ) {
    		log_csv_writer.startRow();
    		column(log_csv_writer, "Description" );
    		column(log_csv_writer, "Callee Count" );
    		column(log_csv_writer, "Caller Count" );
    		column(log_csv_writer, "Callee Exec Time");
    		column(log_csv_writer, "Callee Work Time");
    		column(log_csv_writer, "Callee" );
    		column(log_csv_writer, ">" );
    		column(log_csv_writer, "Caller" );
    		log_csv_writer.endRow();
    	}

    	/*
    	 * build an intermediary map to cache invocations made of each
    	 * key: method/function using its key().
    	 * value: list of the invocations of it.
    	 */
    	Iterator classModelIterator = classModels.iterator();
        while( classModelIterator.hasNext() ) {
            ClassModel classModel = (ClassModel) classModelIterator.next();
            Iterator methodModelIterator = classModel.getMethodModels().iterator();
            while( methodModelIterator.hasNext() ) {
                MethodModel methodModel = (MethodModel) methodModelIterator.next();
                Iterator invocationModelIterator = methodModel.getMethodInvocationModels().iterator();
                while(invocationModelIterator.hasNext() ) {
                	MethodInvocationModel invocationModel = (MethodInvocationModel)invocationModelIterator.next();

                	// A method whose invocation has the same key calls itself; it is reported as a
                	// CYCLE in verbose mode and still added to the map below.
                	if ( ((String)methodModel.key()).equals( ((String)invocationModel.key()) ) ) {
                		if ( true == isVerbose() ) {
                    		log_csv_writer.startRow();
                    		column(log_csv_writer, "CYCLE" );
                    		column(log_csv_writer, Long.toString( methodModel.getInvocationCount() ) );
                    		column(log_csv_writer, Long.toString( invocationModel.getInvocationCount() ) );
                    		column(log_csv_writer, Long.toString( methodModel.getExecutionTime() ) );
                    		column(log_csv_writer, Long.toString( methodModel.getWorkTime() ) );

                    		column(log_csv_writer, (String)methodModel.key() );
                    		column(log_csv_writer, ">" );
                    		column(log_csv_writer, (String)invocationModel.key() );
                    		log_csv_writer.endRow();
                		}
                    }

                	if ( 0 == invocationModel.getInvocationCount() ) {
                		continue;
                	}

                	ArrayList invocationlist = null;

                	invocationlist = (ArrayList)map.get( invocationModel.key() );
                	if ( null == invocationlist ) {
                		invocationlist = new ArrayList();
                		invocationlist.add ( invocationModel );
                		map.put( invocationModel.key(), invocationlist );
                	} else {
                		invocationlist.add ( invocationModel );
                	}

                	// if an indirect caller, do the same for my call's callee's
                	if ( invocationModel.isIndirectCaller() ) {
                		Collection indirectcalls = invocationModel.getIndirectCalleeModels();
                		Iterator calls_iterator = indirectcalls.iterator();
                		while ( calls_iterator.hasNext() ) {
                			MethodInvocationModel call = (MethodInvocationModel)calls_iterator.next();
                			invocationlist = (ArrayList)map.get( call.key() );
                        	if ( null == invocationlist ) {
                        		invocationlist = new ArrayList();
                        		invocationlist.add ( call );
                        		map.put( call.key(), invocationlist );
                        	} else {
                        		invocationlist.add ( call );
                        	}
                		}
                	}
                }
            }
        }
        return( map );
    }


    private static void getSRNodes( Collection classModels, ArrayList source ) throws IOException {

    	writeSingleRow(log_csv_writer, "");

    	Iterator classModelIterator = classModels.iterator();
        while( classModelIterator.hasNext() ) {
            ClassModel classModel = (ClassModel) classModelIterator.next();
            Iterator methodModelIterator = classModel.getMethodModels().iterator();
            while( methodModelIterator.hasNext() ) {
                MethodModel mm = (MethodModel) methodModelIterator.next();
                // Only instrumented HTTP or EJB methods that were invoked at least once become
                // source nodes.
                if ( (AnalysisUtilities.isHttp(mm) || AnalysisUtilities.isEjb(mm) ) && 0 < mm.getInvocationCount() && mm.isInstrumented() ) {
                	source.add( mm );
                }
            }
        }
        writeSingleRow(log_csv_writer, "");
    }
    public static int get_number_of_callers_of_method( MethodModel methodModel ) throws IOException {

        ArrayList invocationlist = null;

        // allMethod_called_from_map must already be set, otherwise this throws a
        // NullPointerException. A method with no entry counts as having zero callers.
        invocationlist = (ArrayList)allMethod_called_from_map.get(methodModel.key() );
        if ( null == invocationlist ) {
        	return( 0 );
        }

        return( invocationlist.size() );
    }

    // look through the list of methods
    // find those who are not called from anywhere...
    public static ArrayList find_root_contexts_methods_not_calledfrom_anywhere(Collection classModels) throws IOException {

        ArrayList root_contextsMethodList = new ArrayList();

        Iterator classModelIterator = classModels.iterator();

        while (classModelIterator.hasNext()) {
            ClassModel classModel = (ClassModel) classModelIterator.next();
            Iterator methodModelIterator = classModel.getMethodModels().iterator();

            while (methodModelIterator.hasNext()) {
                MethodModel methodModel = (MethodModel) methodModelIterator.next();

                // Methods with no calls, execution time or work time are ignored, so unused
                // methods are not reported as roots.
                if (methodModel.getInvocationCount() == 0 && methodModel.getExecutionTime() == 0 && methodModel.getWorkTime() == 0) {
                    continue;
                }

		        // allMethod_called_from_map must be set before this is called. A method with no
		        // recorded caller is a root; both branches below add it, whatever the sign of its
		        // work time.
		        boolean not_called_from_anywhere = (null==allMethod_called_from_map.get(methodModel.key())) ? true : false;
		        if ( true == not_called_from_anywhere && methodModel.getWorkTime() < 0 ) {
                	root_contextsMethodList.add(methodModel);
            	} else if ( true == not_called_from_anywhere ) {
                    root_contextsMethodList.add(methodModel);
                    continue;
                }
            }
        }
        return (root_contextsMethodList);
    }



/**
 * Splits the application's measured work time into service-request (SR), threads and
 * infrastructure areas. It then turns each area's overhead target into a count of instrumented
 * invocations, the invocation budget, stores the results in sr_budget and threads_budget, and
 * finally instruments the methods the policy already includes.
 */
public static void calculate_budget_setupMultiThreadedServices( Collection classModels ) throws Exception
{

		System.out.println("Calculating application time using calculate_budget_setupMultiThreadedServices");

		writeSingleRow(log_csv_writer, " ");
		writeSingleRow(log_csv_writer, "Calculating application time using calculate_budget_setupMultiThreadedServices");
		writeSingleRow(log_csv_writer, " ");

		double tmpthreads_target = getInputOverheadBudget();
		// The threads area may have its own target in percent, for example 2.0 becomes 0.02. A
		// negative value, or the option being disabled, leaves the general input budget in place.
		if (config.getEnableThreadsAreaOverheadBudget() && config.getThreadsAreaOverheadBudgetPercent() >= 0.0)
			tmpthreads_target = config.getThreadsAreaOverheadBudgetPercent() * 0.01;
		// Opens the budget section. Percentages are written as 0..100, while the targets are kept
		// as fractions. The section is closed by start_end_budget(false, ...) at the end of this
		// method.
		analysis_csv_xml_writer.start_end_budget(true, getInputOverheadBudget() * 100.0, tmpthreads_target * 100.0 );


		if (isVeryVerbose())
		{
			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, " ");
			Iterator keyIterator = excludeBudgetList.keySet().iterator();
			if (keyIterator.hasNext())
				writeSingleRow(log_csv_writer, "Excluding these methods from Budget Calculation:" );

			while (keyIterator.hasNext())
			{
				String key = (String) keyIterator.next();
				writeSingleRow(log_csv_writer, (new StringBuffer()).append("").append(
						key).toString());
			}//while
			writeSingleRow(log_csv_writer, " ");

		}//if


		ArrayList resultMethodList = find_root_contexts_methods_not_calledfrom_anywhere(classModels);
		getSRNodes(classModels, resultMethodList);

		// remove duplicate roots by key
		HashMap newresultlist = new HashMap();
		Iterator resultIterator = resultMethodList.iterator();
		MethodModel mm = null;
		while (resultIterator.hasNext())
		{
			mm = (MethodModel) resultIterator.next();
			// Roots are keyed by method key, so a method reached through more than one root path
			// counts once. For equal keys the last entry wins.
			newresultlist.put(mm.key(), mm);
		}//while

		// The list is rebuilt from the map, so its order is the HashMap's order until the sort
		// below fixes it.
		resultMethodList.clear();

		resultIterator = newresultlist.keySet().iterator();
		String name = null;
		while (resultIterator.hasNext())
		{
			name = (String) resultIterator.next();
			mm = (MethodModel) newresultlist.get(name);
			resultMethodList.add(mm);
		}//while

		// sort by execution time, largest first
		Collections.sort(resultMethodList, new Comparator() {
			// Sorts by execution time in descending order. Collections.sort is stable, so roots
			// with equal times keep their relative order.
			public int compare(Object lhs, Object rhs)
			{
				MethodModel lhsModel = (MethodModel) lhs;
				MethodModel rhsModel = (MethodModel) rhs;
				double diff = lhsModel.getExecutionTime() - rhsModel.getExecutionTime();
				if (diff > 0.0)
					return -1;
				if (diff < 0.0)
					return 1;
				return 0;

			}
	});

		if (isExtremelyVerbose())
		{
			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, "Calculate application time using these roots" );
			writeSingleRow(log_csv_writer, " ");

			// write these header rows
		log_csv_writer.startRow();
		column(log_csv_writer, "Category");//row
		column(log_csv_writer, "Invocation Count");
		column(log_csv_writer, "Execution Time");
		column(log_csv_writer, "Work Time ");
		column(log_csv_writer, "isIndirectCaller");
		column(log_csv_writer, "isInstrumented");
		column(log_csv_writer, "method");
		log_csv_writer.endRow();
		}

		writeSingleRow(log_csv_writer, "");

		for (int i = 0; i < resultMethodList.size(); i++)
		{
			MethodModel methodModel = (MethodModel) resultMethodList.get(i);
			// A root goes to the SR area only when it is an HTTP or EJB entry point. Every other
			// root goes to the threads area.
			if (isHttp(methodModel) || isEjb(methodModel))
			{
				// These static lists are only appended to here, never reset.
				SRsubgraphMethodList.add(methodModel);
				if (isExtremelyVerbose())
				{
					log_csv_writer.startRow();
					column(log_csv_writer, "SR=");//row
					column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
					column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
					column(log_csv_writer, "" + methodModel.isIndirectCaller());
					column(log_csv_writer, "" + methodModel.isInstrumented());
					column(log_csv_writer, (String) methodModel.key());
					log_csv_writer.endRow();
				}
			} else
			{
				OthersubgraphMethodList.add(methodModel);
				if (isExtremelyVerbose())
				{
					log_csv_writer.startRow();
					column(log_csv_writer, "Threads=");//row
					column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
					column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
					column(log_csv_writer, "" + methodModel.isIndirectCaller());
					column(log_csv_writer, "" + methodModel.isInstrumented());
					column(log_csv_writer, (String) methodModel.key());
					log_csv_writer.endRow();
				}
			}//if
		}//for

		threadNodeBeenThereMap = new HashMap();
		// The threads area must be walked before the SR area. The SR walk uses
		// threadNodeBeenThereMap as a filter, so a node already counted for threads is not counted
		// again as SR work.
		long notsrtime = calcWorkTimeAndCaptureComplete(OthersubgraphMethodList, threadNodeBeenThereMap, false, "false", "Other worktime Accumulator");

		// now process SR

		HashMap newRootMap = new HashMap();

		srNodeBeenThereMap = new HashMap();
		// newRootMap is shared with the infrastructure walk below.
		long srtime = calcWorkTimeWithRootNodeFilter(threadNodeBeenThereMap, newRootMap, SRsubgraphMethodList, srNodeBeenThereMap, true, "true", "SR worktime Accumulator");

		if (isExtremelyVerbose())
		{
			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, "Mapped these nodes to NEITHER other threads or service requests" );
			log_csv_writer.startRow();
			column(log_csv_writer, "Category");//row
			column(log_csv_writer, "");
			column(log_csv_writer, "Invocation Count");
			column(log_csv_writer, "Execution Time");
			column(log_csv_writer, "Work Time ");
			column(log_csv_writer, "isIndirectCaller");
			column(log_csv_writer, "isInstrumented");
			column(log_csv_writer, "calledFrom size");
			column(log_csv_writer, "isCycle");
			column(log_csv_writer, "islooseCycle");
			column(log_csv_writer, "isHttp or isEjb");
			column(log_csv_writer, "method");
			log_csv_writer.endRow();
			writeSingleRow(log_csv_writer, " ");
		}


//  look for infrastructure worktime ( no Threads or SR coverage )
		ArrayList infralist = new ArrayList();

		Iterator methodIterator = null;
		MethodModel methodModel = null;
		Iterator classIterator = classModels.iterator();
		ClassModel classModel = null;
		while (classIterator.hasNext())
		{
			classModel = (ClassModel) classIterator.next();
			methodIterator = classModel.getMethodModels().iterator();
			while (methodIterator.hasNext())
			{
				methodModel = (MethodModel) methodIterator.next();

				// skip methods that were never invoked
				if (methodModel.getInvocationCount() == 0)
					continue;

				String mname = (String) methodModel.key();

				// Infrastructure means an invoked method that neither the threads walk nor the SR
				// walk reached.
				if ( threadNodeBeenThereMap.get(mname) == null && srNodeBeenThereMap.get(mname) == null)
				{
					// not sr nor standard thread handling code

					infralist.add(methodModel);

					// Only methods with a loose cycle and exactly one caller become infrastructure
					// root candidates. All unreached methods still go into infralist for the time
					// calculation.
					if (isLooseCyclePresent(methodModel) && (get_number_of_callers_of_method(methodModel) == 1)) {

						InfrasubgraphMethodList.add( methodModel );

						log_csv_writer.startRow();
					       column(log_csv_writer, "Infrastructure Root Candidate"); //row
					       column(log_csv_writer, "");
					       column(log_csv_writer, ""+methodModel.key());
					       log_csv_writer.endRow();

					}

					if (isExtremelyVerbose())
					{
						log_csv_writer.startRow();
						column(log_csv_writer, "INFRA METHOD");//row
						column(log_csv_writer, "");
						column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
						column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
						column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
						column(log_csv_writer, "" + methodModel.isIndirectCaller());
						column(log_csv_writer, "" + methodModel.isInstrumented());

						column(log_csv_writer, "" + get_number_of_callers_of_method(methodModel));
						column(log_csv_writer, "" + isCyclePresent(methodModel));
						column(log_csv_writer, "" + isLooseCyclePresent(methodModel));
						column(log_csv_writer, "" + (isHttp(methodModel) || isEjb(methodModel)));
						column(log_csv_writer, mname);
						log_csv_writer.endRow();
					}
				}//if

			}
		}


		// do allInfraNodes


				 infraNodeBeenThereMap = new HashMap();

				long infratime = 0;

				if (infralist.size()>0) {
					writeSingleRow(log_csv_writer, "");
					writeSingleRow(log_csv_writer, (new StringBuffer()).append("Found ").append( infralist.size()).append(" Infrastructure Methods").toString());

					// The filter is the union of the threads and SR nodes, so infrastructure time
					// excludes anything already counted in either area. The map is presized to the
					// sum of both map sizes.
					HashMap appmap = new HashMap(threadNodeBeenThereMap.size()+srNodeBeenThereMap.size());
					appmap.putAll(threadNodeBeenThereMap);
					appmap.putAll(srNodeBeenThereMap);

					infratime = calcWorkTimeWithRootNodeFilter(appmap, newRootMap, infralist, infraNodeBeenThereMap, true, "true", "Infrastructure worktime accumulator");

					writeSingleRow(log_csv_writer, (new StringBuffer()).append("Computed ").append(  infratime).append(" Infrastructure Work Time").toString());

					// add Infrastructure to the Threads category
					writeSingleRow(log_csv_writer,  "Adding Infrastructure Nodes and Work Time to Threads");
					// Infrastructure is folded into the threads area. Its time is added to
					// notsrtime, its roots to the threads roots, and its nodes to the thread node
					// map. This must happen before the logger loop, so that logger sites in
					// infrastructure code count as thread sites rather than unknown ones.
					notsrtime+=infratime;
					OthersubgraphMethodList.addAll( InfrasubgraphMethodList );
					threadNodeBeenThereMap.putAll(infraNodeBeenThereMap);
				}



		if (isVerbose()) {

				writeSingleRow(log_csv_writer, " ");
				writeSingleRow(log_csv_writer, "Calculated application times using these roots" );
				writeSingleRow(log_csv_writer, " ");
				// write these header rows
				log_csv_writer.startRow();
				column(log_csv_writer, "Category");//row
				column(log_csv_writer, "Invocation Count");
				column(log_csv_writer, "Execution Time");
				column(log_csv_writer, "Work Time ");
				column(log_csv_writer, "isIndirectCaller");
				column(log_csv_writer, "isInstrumented");
				column(log_csv_writer, "method");
				log_csv_writer.endRow();

				writeSingleRow(log_csv_writer, "");

				ArrayList allRoots = new ArrayList();
				allRoots.addAll( SRsubgraphMethodList );
				allRoots.addAll( OthersubgraphMethodList );
				Iterator rootIterator = allRoots.iterator();
				while (rootIterator.hasNext())
				{
					methodModel = (MethodModel) rootIterator.next();

					log_csv_writer.startRow();
					column(log_csv_writer, "" + getNodeCategory(methodModel)); // row
					column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
					column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
					column(log_csv_writer, "" + methodModel.isIndirectCaller());
					column(log_csv_writer, "" + methodModel.isInstrumented());
					column(log_csv_writer, (String) methodModel.key());

					  log_csv_writer.endRow();

					analysis_csv_xml_writer.write_root_method( (String) methodModel.key(), methodModel.getInvocationCount(), methodModel.getExecutionTime(), methodModel.getWorkTime(), ""+getNodeCategory(methodModel), methodModel.isInstrumented() );

				}
		}


				if (isVeryVerbose())
				{
					writeSingleRow(log_csv_writer, " ");
					writeSingleRow(log_csv_writer, " ");
					writeSingleRow(log_csv_writer, "Mapped these existing instrumentation calls to these areas");
				}

				// display invocation counts for logger call site
				// keep separate counters for threads and sr logger calls

				long threads_logger_call_count = 0, threads_logger_call_exectime=0;
				long sr_logger_call_count = 0, sr_logger_call_exectime=0;
				long unknown_logger_call_count = 0, unknown_logger_call_exectime = 0;

				long top_n_logger_call_count = 0, top_n_logger_call_exectime = 0;
				// The initial capacity is N, the configured top-N size. The list never holds more
				// than N models once an iteration ends.
				final ArrayList top_n_logger_rt_sites = new ArrayList(config.getBudgetAvgTimePerLoggerCallSiteTopN());

				mm = null;
				Iterator loggerIterator = logger_call_map.keySet().iterator();
				while (loggerIterator.hasNext())
				{
					name = (String) loggerIterator.next();

					// need to get the invocation counts

					if ((mm = (MethodModel)threadNodeBeenThereMap.get(name)) != null) {

						if (isVeryVerbose())
						{
							log_csv_writer.startRow();
							column(log_csv_writer, "ThreadNodeInstrumentation"); //row
							column(log_csv_writer, "");
							column(log_csv_writer, (new StringBuffer()).append("").append( name).toString());
							log_csv_writer.endRow();
						}//if

					threads_logger_call_count+= mm.getDataCollectionCount();
					threads_logger_call_exectime+= mm.getDataCollectionTime();

					} else if ((mm=(MethodModel)srNodeBeenThereMap.get(name)) != null) {

						if (isVeryVerbose())
						{
							log_csv_writer.startRow();
							column(log_csv_writer, "SRNodeInstrumentation"); //row
							column(log_csv_writer, "");
							column(log_csv_writer, (new StringBuffer()).append("").append( name).toString());
							log_csv_writer.endRow();
						}//if

					sr_logger_call_count+=mm.getDataCollectionCount();
					sr_logger_call_exectime+= mm.getDataCollectionTime();

					} else {
						// A logger site reached by no walk is still counted, as unknown, using its
						// model from the full method map.
						mm = (MethodModel) allMethodHashMap.get(name);
						log_csv_writer.startRow();
						column(log_csv_writer, "UNKNOWN/WARNING"); //row
					    column(log_csv_writer, "");
					    column(log_csv_writer,  (new StringBuffer()).append("").append( name).toString());
					    log_csv_writer.endRow();

					unknown_logger_call_count+=mm.getDataCollectionCount();
					unknown_logger_call_exectime+=mm.getDataCollectionTime();


				}//else

				// Keeps a running top-N list. The site is added, the list is sorted by average
				// collection time per count in descending order, and then the smallest entry is
				// dropped if the list grew past N. Since only one entry is added per iteration,
				// removing one is enough.
				top_n_logger_rt_sites.add(mm);

				// sort by average time
				Collections.sort(top_n_logger_rt_sites, new Comparator() {
				    public int compare(Object lhs, Object rhs)
				    {
				        MethodModel lhsModel = (MethodModel) lhs;
				        MethodModel rhsModel = (MethodModel) rhs;

				        double lavg = (double) lhsModel.getDataCollectionTime()/lhsModel.getDataCollectionCount();
				        double ravg= (double) rhsModel.getDataCollectionTime()/rhsModel.getDataCollectionCount();
				        if (lavg>ravg) return -1;
				        if (lavg<ravg) return 1;
				        return 0;

				    }
				});

				if (top_n_logger_rt_sites.size() > config.getBudgetAvgTimePerLoggerCallSiteTopN())
				{
					top_n_logger_rt_sites.remove(top_n_logger_rt_sites.size()-1);//the last one is smallest
				}

			}//for all loggers


writeSingleRow(log_csv_writer, " ");
analysis_csv_xml_writer.write_param("Top N Logger RT Call Sites ", (new StringBuffer()).append("").append(config.getBudgetAvgTimePerLoggerCallSiteTopN()).toString(), log_csv_writer);

log_csv_writer.startRow();
column(log_csv_writer, "DataCollectionCount"); //row
column(log_csv_writer, "DataCollectionTime");
column(log_csv_writer, "AvgTime");
column(log_csv_writer, "ExecTime");
column(log_csv_writer, "ExecCount");
column(log_csv_writer, "WorkTime");
column(log_csv_writer, "callee");
column(log_csv_writer, "caller");
log_csv_writer.endRow();


		Iterator topIterator = top_n_logger_rt_sites.iterator();
			while (topIterator.hasNext())
			{
				methodModel = (MethodModel) topIterator.next();

				log_csv_writer.startRow();
				column(log_csv_writer, Long.toString(methodModel.getDataCollectionCount())); // row
				column(log_csv_writer, Long.toString(methodModel.getDataCollectionTime()));

				// each logger call is counted at begin and at end
				double ravg = methodModel.getDataCollectionTime()/((double) methodModel.getDataCollectionCount()/2.0);

				column(log_csv_writer, (new StringBuffer()).append("").append(ravg).toString());

				column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
				column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
				column(log_csv_writer, Long.toString(methodModel.getWorkTime()));

				column(log_csv_writer, "" + (String) methodModel.key());

				log_csv_writer.endRow();

				analysis_csv_xml_writer.write_param("TopNLoggerCallSiteRT="+methodModel.key(), ""+ravg, (TabularContentWriter)null );

				top_n_logger_call_count+=methodModel.getDataCollectionCount();
				top_n_logger_call_exectime+=methodModel.getDataCollectionTime();

			}//while


			// each logger call is counted at begin and at end
			top_n_logger_call_count =(long) (((double) top_n_logger_call_count)/2.0);
			double top_n_logger_call_avg = (double) top_n_logger_call_exectime/(double) top_n_logger_call_count;

			log_csv_writer.startRow();
			analysis_csv_xml_writer.write_param("Top N Logger RT Call Site Average Time", (new StringBuffer()).append("").append(top_n_logger_call_avg).toString(), log_csv_writer);
			log_csv_writer.endRow();

			writeSingleRow(log_csv_writer, " ");


			// each logger call is counted at begin and at end
			threads_logger_call_count =(long) (((double) threads_logger_call_count)/2.0);
			sr_logger_call_count =(long) (((double) sr_logger_call_count)/2.0);
			unknown_logger_call_count=(long) (((double) unknown_logger_call_count)/2.0);

			application_sr_worktime = srtime;
			application_nonsr_worktime = notsrtime;



			writeSingleRow(log_csv_writer, " ");
			// The areas report time in msec. SR time includes sleep and wait, while time spent
			// outside SR excludes them, as the label states.
			writeSingleRow(log_csv_writer, "Budget Calculator ( includes SR sleep()/wait(), excludes Other Non-SR sleep()/wait() from work time )");
			writeSingleRow(log_csv_writer, " ");


			analysis_csv_xml_writer.write_param("SR Work time msec", (new StringBuffer()).append("").append(srtime).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Threads Work time msec", (new StringBuffer()).append("").append(notsrtime).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Infra Work time (included in Threads) msec", Long.toString(infratime), log_csv_writer);

			analysis_csv_xml_writer.write_param("Total Work time msec", Long.toString(notsrtime+srtime), log_csv_writer);


//		 calculate anticipated logger ovberhead


analysis_csv_xml_writer.write_param("TopN Logger calls ( (begin+end)/2 )", (new StringBuffer()).append("").append(top_n_logger_call_count).toString(), log_csv_writer);
analysis_csv_xml_writer.write_param("TopN Logger time (total msec)", (new StringBuffer()).append("").append(top_n_logger_call_exectime).toString(), log_csv_writer);

			analysis_csv_xml_writer.write_param("Total Logger calls ( (begin+end)/2 )", (new StringBuffer()).append("").append(Long.toString(logger_call_count)).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Total Logger time (total msec)", (new StringBuffer()).append("").append(Long.toString(logger_call_exectime)).toString(), log_csv_writer);

			analysis_csv_xml_writer.write_param("SR Logger calls ( (begin+end)/2 )", (new StringBuffer()).append("").append(Long.toString(sr_logger_call_count)).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("SR Logger time (total msec)", (new StringBuffer()).append("").append(Long.toString(sr_logger_call_exectime)).toString(), log_csv_writer);

			analysis_csv_xml_writer.write_param("Threads Logger calls ( (begin+end)/2 )", (new StringBuffer()).append("").append(Long.toString(threads_logger_call_count)).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Threads Logger time (total msec)", (new StringBuffer()).append("").append(Long.toString(threads_logger_call_exectime)).toString(), log_csv_writer);

			analysis_csv_xml_writer.write_param("Unknown Logger calls ( (begin+end)/2 )", (new StringBuffer()).append("").append(unknown_logger_call_count).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Unknown Logger time (total msec)", (new StringBuffer()).append("").append(unknown_logger_call_exectime).toString(), log_csv_writer);

			analysis_csv_xml_writer.write_param("Calculated Avg Logger call time msec (per instrumented invocation either callee or caller)", (new StringBuffer()).append("").append(logger_call_avg_time).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Default Avg Logger call time msec ", (new StringBuffer()).append("").append(config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()).toString(), log_csv_writer);


			double totalmoh = 0.0;
			// Every overhead ratio is left at 0 when its denominator time is 0, which avoids
			// division by zero. An area with no work therefore always reports 0 %.
			if (notsrtime+srtime > 0)
				totalmoh=(double) logger_call_exectime/(double)(notsrtime+srtime);
			analysis_csv_xml_writer.write_param("Logger Measured OH for Total App Time", (new StringBuffer()).append("").append(Double.toString(totalmoh*100.0)).append(" %").toString(), log_csv_writer);
			double srmoh = 0.0;
			if (srtime > 0)
				srmoh=(double) sr_logger_call_exectime/(double)srtime;
			analysis_csv_xml_writer.write_param("Logger Measured OH for Sr Time Only", (new StringBuffer()).append("").append(Double.toString(srmoh*100.0)).append(" %").toString(), log_csv_writer);
			double threadmoh = 0.0;
			if (notsrtime>0)
				threadmoh=(double) threads_logger_call_exectime/(double)notsrtime;
			analysis_csv_xml_writer.write_param("Logger Measured OH for Threads Time Only", (new StringBuffer()).append("").append( Double.toString(threadmoh*100.0)).append(" %").toString(), log_csv_writer);

			double estmoh = 0.0;
			if (notsrtime+srtime > 0)
				estmoh=((double)logger_call_count * config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds())/(double)(notsrtime+srtime);
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Total App Time using Default Avg Logger call time msec ", (new StringBuffer()).append("").append(Double.toString(estmoh*100.0)).append(" %").toString(), log_csv_writer);
			double srestmoh = 0.0;
			if (srtime>0)
				srestmoh=((double)logger_call_count * config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds())/(double)srtime;
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Sr Time Only using Default Avg Logger call time msec ", (new StringBuffer()).append("").append(Double.toString(srestmoh*100.0)).append(" %").toString(), log_csv_writer);
			double threadestmoh = 0.0;
			if (notsrtime>0)
				threadestmoh=((double) logger_call_count * config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds())/(double)notsrtime;
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Threads Time Only using Default Avg Logger call time msec ", (new StringBuffer()).append("").append( Double.toString(threadestmoh*100.0)).append(" %").toString(), log_csv_writer);

			double totalesttopnmoh = 0.0;
			if (notsrtime+srtime > 0)
				totalesttopnmoh = ((double)logger_call_count * top_n_logger_call_avg)/(double) (notsrtime+srtime);
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Total App Time using Top N Logger RT Call Site Average Time ", (new StringBuffer()).append("").append(Double.toString(totalesttopnmoh*100.0)).append(" %").toString(), log_csv_writer);
			double sresttopnmoh = 0.0;
			if (srtime>0)
				sresttopnmoh = ((double)logger_call_count * top_n_logger_call_avg)/(double)srtime;
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Sr Time Only using Top N Logger RT Call Site Average Time ", (new StringBuffer()).append("").append(Double.toString(sresttopnmoh*100.0)).append(" %").toString(), log_csv_writer);
			double threadesttopnmoh = 0.0;
			if (notsrtime>0)
				threadesttopnmoh = ((double)logger_call_count * top_n_logger_call_avg)/(double)notsrtime;
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Threads Time Only using Top N Logger RT Call Site Average Time ", (new StringBuffer()).append("").append(Double.toString(threadesttopnmoh*100.0)).append(" %").toString(), log_csv_writer);



			// These are the same targets computed at the top of the method, recomputed here for
			// the budget formulas.
			double total_target = getInputOverheadBudget(), sr_target = getInputOverheadBudget(), threads_target = getInputOverheadBudget();
			if (config.getEnableThreadsAreaOverheadBudget() && config.getThreadsAreaOverheadBudgetPercent() >= 0.0)
				threads_target = config.getThreadsAreaOverheadBudgetPercent()* 0.01;


			analysis_csv_xml_writer.write_param("Target OH for SR Area ", (new StringBuffer()).append("").append( Double.toString(sr_target*100.0)).append(" %").toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Target OH for Threads Area ", (new StringBuffer()).append("").append( Double.toString(threads_target*100.0)).append(" %").toString(), log_csv_writer);

			double totalbudget = 0, srbudget = 0, threadsbudget = 0;

			// There are three ways to choose the cost per call: the top-N site average, the
			// measured average, or the configured default. In the first two, an area with no
			// logging falls back to the default formula.
			if (config.getEnableBudgetAvgTimePerLoggerCallSiteTopN())
			{
				if (totalesttopnmoh > 0 && logger_call_count>0) {
					analysis_csv_xml_writer.write_param("Using Top N Call Site Logger OH for Total budget", (new StringBuffer()).append("").append(top_n_logger_call_avg).toString(), log_csv_writer);
					// Dividing the call count by the overhead ratio gives calls per unit of
					// overhead. Since overhead = calls * avg / time, the budget equals target *
					// time / avg. For example, a target of 0.05, 1000 calls and an overhead of
					// 0.02 gives 2500 invocations, which is 500 msec of allowed cost divided by
					// 0.2 msec per call.
					totalbudget = total_target * ((double) logger_call_count / totalesttopnmoh);
					// The threshold is stored in microseconds, so the msec average is multiplied
					// by 1000. For example, 0.25 msec becomes 250.
					absolute_OIP_threashold_logger_call_exectime_microsecs = (long) (top_n_logger_call_avg*1000.0);
				} else {
					// T * (1 + t) - T simplifies to T * t, the allowed extra time. Dividing by the
					// default cost per call gives an invocation count. For example, T = 10000
					// msec, t = 0.05 and a default of 0.5 msec gives 1000.
					totalbudget = ((notsrtime+srtime) * (1.0 + total_target) - (notsrtime+srtime))/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
					analysis_csv_xml_writer.write_param("Using default BudgetDefaultAvgTimePerLoggerCallMilliseconds for Total budget", (new StringBuffer()).append("").append(config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()).toString(), log_csv_writer);
					absolute_OIP_threashold_logger_call_exectime_microsecs = (long) (config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()*1000.0);
				}

				if (sresttopnmoh > 0  && sr_logger_call_count > 0) {
					analysis_csv_xml_writer.write_param("Using Top N Call Site Logger OH for SR budget", (new StringBuffer()).append("").append(top_n_logger_call_avg).toString(), log_csv_writer);
					srbudget = sr_target * ((double) sr_logger_call_count / sresttopnmoh);
				} else {
					srbudget = (srtime*(1.0+sr_target) - srtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
					analysis_csv_xml_writer.write_param("Using default BudgetDefaultAvgTimePerLoggerCallMilliseconds for SR budget", (new StringBuffer()).append("").append(config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()).toString(), log_csv_writer);
				}

				if (threadesttopnmoh > 0 && threads_logger_call_count > 0) {
					analysis_csv_xml_writer.write_param("Using Top N Call Site Logger OH for Thread budget", (new StringBuffer()).append("").append(top_n_logger_call_avg).toString(), log_csv_writer);
					threadsbudget = threads_target * ((double) threads_logger_call_count / threadesttopnmoh);
				} else {
					threadsbudget= (notsrtime*(1.0+threads_target) - notsrtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
					analysis_csv_xml_writer.write_param("Using default BudgetDefaultAvgTimePerLoggerCallMilliseconds for Thread budget", (new StringBuffer()).append("").append(config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()).toString(), log_csv_writer);
				}
			} else if ((!useManualAvgLoggerTimeSetting()) && (totalmoh > 0)) {

				analysis_csv_xml_writer.write_param("Using Measured Logger OH (unless no logging is detected in a particular budget area then use default) ", "true", log_csv_writer);

				if (totalmoh > 0 && logger_call_count > 0) {
					totalbudget = total_target * ((double) logger_call_count / totalmoh);
				} else {
					totalbudget = ((notsrtime+srtime) * (1.0 + total_target) - (notsrtime+srtime))/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
				}

				if (srmoh > 0 && sr_logger_call_count > 0) {
					srbudget = sr_target * ((double) sr_logger_call_count / srmoh);
				} else {
					srbudget = (srtime*(1.0+sr_target) - srtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
				}

				if (threadmoh > 0 && threads_logger_call_count > 0) {
					threadsbudget = threads_target * ((double) threads_logger_call_count / threadmoh);
				} else {
					threadsbudget= (notsrtime*(1.0+threads_target) - notsrtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
				}

				// With measured overhead, the threshold comes from the overall calculated average
				// logger call time.
				absolute_OIP_threashold_logger_call_exectime_microsecs = (long) (logger_call_avg_time*1000.0);

			} else {


				if (useManualAvgLoggerTimeSetting()) {
					analysis_csv_xml_writer.write_param("Using Manual Override to Always use Default Avg Logger call time msec", "true", log_csv_writer);
				}

				if (totalmoh <= 0) {
					analysis_csv_xml_writer.write_param("Using Default Avg Logger call time msec ( no logging was measured )", "true", log_csv_writer);
				}


				totalbudget = ((notsrtime+srtime) * (1.0 + total_target) - (notsrtime+srtime)) / (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();


				srbudget = (srtime*(1.0+sr_target) - srtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
				threadsbudget= (notsrtime*(1.0+threads_target) - notsrtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();

				absolute_OIP_threashold_logger_call_exectime_microsecs = (long) (config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()*1000.0);


		}


			analysis_csv_xml_writer.write_param("Total Invocation Budget", (new StringBuffer()).append("").append(Double.toString(totalbudget)).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Service Request Invocation Budget", (new StringBuffer()).append("").append(Double.toString(srbudget)).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Threads Invocation Budget", (new StringBuffer()).append("").append(Double.toString(threadsbudget)).toString(), log_csv_writer);

			// create budget objects
			// a zero budget is raised to one
			if (srbudget == 0)
				srbudget +=1;
			// The target is passed in percent, for example 0.05 becomes 5.0.
			sr_budget = new InvocationBudget((long) srbudget, sr_target * 100.0, getBudgetCutOffPct(), "Service Requests");

			if (threadsbudget == 0)
				threadsbudget +=1;
			threads_budget = new InvocationBudget((long) threadsbudget, threads_target * 100.0 , getBudgetCutOffPct(), "Threads");


			// instrument the methods the policy already includes
			Iterator includeIterator = includeSRRootList.keySet().iterator();

			// Policy-included methods are instrumented whatever the budget, and are looked up by
			// key in the full method map.
			while (includeIterator.hasNext())
			{
				name = (String) includeIterator.next();
				mm = (MethodModel) allMethodHashMap.get(name);
				addInstrumentMethod(mm, " POLICY INCLUDE method", null);

				analysis_csv_xml_writer.write_instrumented_method((new StringBuffer()).append("").append( mm.key()).toString(), "", mm.getInvocationCount(), mm.getExecutionTime(), mm.getWorkTime() );

				// write into csv
				log_csv_writer.startRow();
				column(log_csv_writer, "POLICY INCLUDE "+getNodeCategory(mm)+ " directed instrumentation"); // row
				column(log_csv_writer, "");
				column(log_csv_writer, (new StringBuffer()).append("").append( name).toString());
				log_csv_writer.endRow();
			}

			// Closes the budget section opened at the start of the method.
			analysis_csv_xml_writer.start_end_budget(false, 0, 0);

	}


	// ----------------------------------------------------------------------------
	// runs the top level service request analysis against the service request
	// budget, then (if enabled) against the threads budget, and reports how many
	// methods were instrumented and how much of each budget remains
	// ----------------------------------------------------------------------------
	public static void policy_top_level_sr_analysis_MultiThreadedServices ( Collection classModels ) throws Exception,
			ExceededBudgetException
	{
           int instr_method_count = getInstrumentedMethodCount();
           // Both snapshots are taken before any pass runs; instr_method_count measures the whole
           // call, instr_sr_method_count only the service request pass.
           int instr_sr_method_count = getInstrumentedMethodCount();

           if ( sr_exceeded_budget == null )
           {
             try
             {
               // The inner check repeats the outer one on purpose-free grounds only as far as this
               // code shows; both must stay consistent so a budget exhausted earlier in this run
               // is never re-entered.
               if ( sr_exceeded_budget == null )
                 policy_top_level_sr_analysis ( classModels, sr_budget,
                     srNodeBeenThereMap );
             }
             catch ( ExceededBudgetException e )
             {
               // Storing the exception marks the service request budget as spent for every later
               // call; no further service request analysis runs once this field is non-null.
               sr_exceeded_budget = e;
               writeStatusMsg ( runtimestatus_writer, sr_budget.getName () +
                   " Budget Exhausted" );
               writeLocalizedStatusMsg ( runtimestatus_writer, "service_request_budget_exhausted" );
               analysis_csv_xml_writer.write_param ( "SR Budget Exhausted","Remaining " + sr_budget.getInvocationBudgetRemainingPct (), null );
             }

             // Counts only methods added since the service request pass began, so an exhausted
             // budget still reports what it managed to instrument before the exception.
             if ( ( getInstrumentedMethodCount() - instr_sr_method_count ) > 0 )
             {
               double pct_budget_remaining = sr_budget.getInvocationBudgetRemainingPct ();
               writeStatusMsg ( runtimestatus_writer, "Instrumented " + ( getInstrumentedMethodCount() -
                   instr_sr_method_count ) + " Additional Service Request Methods" );
               ArrayList localizedmsglist = beginLocalizedStatusMsg ( "instrumented_methods" );
               localizedmsglist.add ( ( getInstrumentedMethodCount() -
                                          instr_sr_method_count ) + "" );
               endLocalizedStatusMsg ( runtimestatus_writer, localizedmsglist, "service_request_methods_instrumented" );
               writeStatusMsg ( runtimestatus_writer, "Service Request Budget Remaining is " +
                   format ( pct_budget_remaining ) +"%" );
               localizedmsglist = beginLocalizedStatusMsg ( "service_request_budget_remaining" );
               localizedmsglist.add ( format ( pct_budget_remaining ) + "" );
               endLocalizedStatusMsg ( runtimestatus_writer, localizedmsglist, "budget_percent" );
             }
           }

           // Taken after the service request pass so the threads report excludes methods it
           // already added; for example 40 before and 55 after the threads pass reports 15.
           int instr_threads_method_count = getInstrumentedMethodCount();

           // Runs even when the service request budget is exhausted, because each budget is
           // tracked by its own exception field.
           if ( ( threads_exceeded_budget == null ) && config.getEnableThreadsAreaAnalysis() )
           {
               try
               {
                 if ( ( threads_exceeded_budget == null ) && config.getEnableThreadsAreaAnalysis() )
                   policy_top_level_sr_analysis ( classModels, threads_budget,
                                                  threadNodeBeenThereMap );
               }
               catch ( ExceededBudgetException e )
               {
                 // Marks the threads budget as spent; this same field also stops
                 // policy_root_context_analysis_MultiThreadedServices from running its threads
                 // pass.
                 threads_exceeded_budget = e;
                 writeStatusMsg ( runtimestatus_writer, threads_budget.getName () +
                                  " Budget Exhausted" );
                 writeLocalizedStatusMsg ( runtimestatus_writer, "threads_budget_exhausted" );
				 analysis_csv_xml_writer.write_param ( "Threads Budget Exhausted", "Remaining " + threads_budget.getInvocationBudgetRemainingPct (), null );
               }

             if ( ( getInstrumentedMethodCount() - instr_threads_method_count ) > 0 )
             {
                 double pct_budget_remaining = threads_budget.getInvocationBudgetRemainingPct ();
                 writeStatusMsg ( runtimestatus_writer, "Instrumented " + ( getInstrumentedMethodCount() -
                                  instr_threads_method_count ) + " Additional Service Request methods found accessible from Threads methods" );
                 ArrayList localizedmsglist = beginLocalizedStatusMsg ( "instrumented_methods" );
                 localizedmsglist.add ( ( getInstrumentedMethodCount() -
                                          instr_threads_method_count ) + "" );
                 endLocalizedStatusMsg ( runtimestatus_writer, localizedmsglist, "threads_accessing_service_request_methods" );
		         writeStatusMsg ( runtimestatus_writer, "Threads Budget Remaining is " +
				                  format ( pct_budget_remaining ) +"%" );
        		 localizedmsglist = beginLocalizedStatusMsg ( "threads_methods_budget_remaining" );
                 localizedmsglist.add ( format ( pct_budget_remaining ) + "" );
                 endLocalizedStatusMsg ( runtimestatus_writer, localizedmsglist, "budget_percent" );
             }
           }

           // Zero here means neither pass added anything, including when both were skipped because
           // their budgets were already exhausted or threads analysis is disabled.
           if ( ( getInstrumentedMethodCount() - instr_method_count ) ==  0 )
           {
             writeStatusMsg ( runtimestatus_writer, "No Additional Service Request methods were instrumented by this policy" );
             writeLocalizedStatusMsg ( runtimestatus_writer, "service_request_methods_not_instrumented" );
           }
	}


	// --------------------------------------------------------------------------------------------
	// this policy is used for top level services requests; it walks the service
	// request subgraph methods that are present in the given node list and
	// instruments them against the given budget
	// --------------------------------------------------------------------------------------------
	public static void  policy_top_level_sr_analysis (
                                                       Collection classModels, InvocationBudget budget, HashMap nodelist) throws Exception,
			ExceededBudgetException
	{
		writeSingleRow( log_csv_writer, " ");
		writeSingleRow( log_csv_writer,
		    "Policy for Service Request Analysis for " + budget.getName());
		writeSingleRow( log_csv_writer, " ");

		if ( isVerbose() )
		{
           log_csv_writer.startRow();
			column( log_csv_writer, "Invocation Count");
			column( log_csv_writer, "Execution Time");
			column( log_csv_writer, "" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "Work Time");
			column( log_csv_writer, "Category");
			column( log_csv_writer, "BudgetRemaining");
			column( log_csv_writer, "" );
			column( log_csv_writer, "Call" );
            column( log_csv_writer, "Invocation" );
           log_csv_writer.endRow();
		}

        // The candidate list is shared static state; it must be populated before this method runs,
        // since a null list fails on the first size() call.
        ArrayList resultMethodList = SRsubgraphMethodList;

        // very verbose: list all candidates before instrumenting
        for (int i=0 ; i < resultMethodList.size() && isVeryVerbose() ; i++ )
        {
          MethodModel methodModel = ( MethodModel ) resultMethodList.get(i);

		  // Only methods present in the given node map are considered, which lets the same
		  // candidate list serve both the service request and the threads budgets.
		  if ( nodelist.get ( methodModel.key () ) != null )
		  {
            long invocationCount = methodModel.getInvocationCount();
			long executionTime = methodModel.getExecutionTime();
			long internalTime = methodModel.getWorkTime();
			log_csv_writer.startRow();
			column( log_csv_writer, Long.toString ( invocationCount ));
			column( log_csv_writer, Long.toString ( executionTime ));
			column( log_csv_writer, "" );
			column( log_csv_writer, "" );
			column( log_csv_writer, Long.toString ( internalTime));
       		column( log_csv_writer, "" + getNodeCategory ( methodModel ) );
			column( log_csv_writer, "" );
   		   	column( log_csv_writer, "" );
	     	column( log_csv_writer, "" + methodModel.key() );
			column( log_csv_writer, "" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "SR Candidate" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "isAssignableTo(java.lang.Thread || java.lang.Runnable)=" + isThread ( methodModel ) );
            log_csv_writer.endRow();
	      }
 	    }

        for (int i=0 ; i < resultMethodList.size(); i++ )
        {
          MethodModel methodModel = ( MethodModel ) resultMethodList.get(i);

		  if ( nodelist.get ( methodModel.key () ) != null )
		  {
            long invocationCount = methodModel.getInvocationCount();
			long executionTime = methodModel.getExecutionTime();
			long internalTime = methodModel.getWorkTime();
			writeSingleRow( log_csv_writer, "" );

	        boolean instrument_method = true;
    	    String comment = "INSTRUMENTING THIS METHOD";

	        // negative work time with no execution time: a method that never ends
	        if ( ( internalTime < 0 ) && ( executionTime == 0 ) )
	        {
		      if ( isVerbose() )
		        writeSingleRow( log_csv_writer, "POLICY 1 MATCHED SPECIAL (internalTime < 0), " +  methodModel.getClassName() + " DO TOP N CALLS INSTRUMENTATION" );
			  comment = "NEVER ENDING METHOD, NOT INSTRUMENTING THIS METHOD" ;
			  instrument_method = false;
	        }

		    if ( instrument_method )
            {
    		   // Excluded methods skip the verbose result row as well, because continue bypasses
    		   // the logging below; they are recorded only through write_param.
    		   if (excludeBudgetList.get( methodModel.key() ) != null )
               {
                  analysis_csv_xml_writer.write_param ( "POLICY EXCLUDE method", ( String ) methodModel.key(), log_csv_writer );
              	  continue;
               }
               // May throw ExceededBudgetException, which ends the loop early and propagates to
               // the caller, leaving later candidates unprocessed.
               addInstrumentMethod ( methodModel, " Top Level Service Request", budget );
            }

			if ( isVerbose() )
			{
               log_csv_writer.startRow();
			   column( log_csv_writer, Long.toString ( invocationCount ));
		 	   column( log_csv_writer, Long.toString ( executionTime ));
			   column( log_csv_writer, "" );
	           column( log_csv_writer, "" );
			   column( log_csv_writer, Long.toString ( internalTime));
			   column( log_csv_writer, "" + getNodeCategory ( methodModel ) );
			   // Shows the remaining budget after this method was charged, so successive rows show
			   // the budget shrinking.
			   column( log_csv_writer, Long.toString ( budget.getInvocationBudgetRemaining () ) );
			   column( log_csv_writer, "" );
			   column( log_csv_writer, "" + methodModel.key() );
			   column( log_csv_writer, "" );
			   column( log_csv_writer, "" );
			   column( log_csv_writer, "" );
			   column( log_csv_writer, "" );
			   column( log_csv_writer, "" );
			   column( log_csv_writer, "" );
			   column( log_csv_writer, "" );
			   column( log_csv_writer, "" );
			   column( log_csv_writer, comment );
			   column( log_csv_writer, "" );
			   column( log_csv_writer, "isAssignableTo(java.lang.Thread || java.lang.Runnable)=" + isThread ( methodModel ) );
               log_csv_writer.endRow();
				}
			}
     	}

		 if ( isVerbose() )
		 {
	        writeSingleRow( log_csv_writer, " " );
		    writeSingleRow( log_csv_writer, " " );
		 }
	}


	// ----------------------------------------------------------------------------
	// runs the root context analysis against the threads budget (if enabled) and
	// reports how many threads methods were instrumented
	// ----------------------------------------------------------------------------
	public static void policy_root_context_analysis_MultiThreadedServices ( Collection classModels ) throws Exception, ExceededBudgetException
	{
        int instr_method_count = getInstrumentedMethodCount();

        // The threads pass here shares threads_budget and threadNodeBeenThereMap with the top
        // level analysis, so both draw from the same budget.
        if ( ( threads_exceeded_budget == null ) && config.getEnableThreadsAreaAnalysis() )
        {
          try
          {
            if ( ( threads_exceeded_budget == null ) && config.getEnableThreadsAreaAnalysis() )
              policy_root_context_analysis ( classModels, threads_budget,   threadNodeBeenThereMap );
          }
          catch ( ExceededBudgetException e )
          {
            threads_exceeded_budget = e;
            writeStatusMsg ( runtimestatus_writer, threads_budget.getName () +
			    " Budget Exhausted" );
            writeLocalizedStatusMsg ( runtimestatus_writer, "threads_budget_exhausted" );
            analysis_csv_xml_writer.write_param ( "Threads Budget Exhausted", "Remaining " +
                                     threads_budget.getInvocationBudgetRemainingPct (), null );
          }

          // Unlike the top level variant, this method reports a no-instrumentation message only
          // inside the enabled branch; nothing is written when threads analysis is disabled or
          // already exhausted.
          if ( ( getInstrumentedMethodCount() - instr_method_count ) > 0 )
          {
            double pct_budget_remaining = threads_budget.getInvocationBudgetRemainingPct ();
            writeStatusMsg ( runtimestatus_writer, "Instrumented " + ( getInstrumentedMethodCount() -
                              instr_method_count ) +  " Additional Threads Methods" );
            ArrayList localizedmsglist = beginLocalizedStatusMsg ( "instrumented_methods" );
			localizedmsglist.add ( ( getInstrumentedMethodCount() - instr_method_count ) + "" );
            endLocalizedStatusMsg ( runtimestatus_writer, localizedmsglist, "threads_methods_instrumented" );
            writeStatusMsg ( runtimestatus_writer, "Threads Budget Remaining is " +
                format ( pct_budget_remaining ) +"%" );
            localizedmsglist = beginLocalizedStatusMsg ( "threads_methods_budget_remaining" );
            localizedmsglist.add ( format ( pct_budget_remaining ) + "" );
            endLocalizedStatusMsg ( runtimestatus_writer, localizedmsglist, "budget_percent" );
          }
          else
          {
            writeStatusMsg ( runtimestatus_writer, "No Additional Threads methods were instrumented by this policy" );
            writeLocalizedStatusMsg ( runtimestatus_writer, "threads_methods_not_instrumented" );
          }
        }

	}
 
	// caller method models, sort sublists in descending order of execution time pct
	// and then for each sub list take items while we haven't got to TopNCutOffPct
	public static void policy_root_context_analysis( Collection classModels, 
		InvocationBudget budget, HashMap methodModelHashMap_allThreads ) throws Exception,
						ExceededBudgetException
	{

		Iterator iinvocationModel;
		MethodModel methodModel;
		MethodInvocationModel invocationModel;
		writeSingleRow(log_csv_writer," ");
		writeSingleRow(log_csv_writer,"Policy for Root Context Analysis ");
		writeSingleRow(log_csv_writer," ");
		
		if ( isVerbose() ) {
			log_csv_writer.startRow();
			column( log_csv_writer, "Callee Count" );
			column( log_csv_writer, "Callee Exec Time" );
			column( log_csv_writer, "Caller Count" );
			column( log_csv_writer, "Caller Exec Time" );
			column( log_csv_writer, "Work Time" );
			column( log_csv_writer, "Category" );
			column( log_csv_writer, "BudgetRemaining" );
			column( log_csv_writer, "Accum%" );
			column( log_csv_writer, "Call" );
			log_csv_writer.endRow();
		}


		String comment;
		long executionTime, invocationCount,internalTime;
		long totalinvocationCount=0, totalexecutionTime=0, totalinternalTime=0;
		
		
		boolean ins_method;
		boolean ins_special;
		// clone list of roots 
		
		ArrayList resultMethodList = new ArrayList(OthersubgraphMethodList.size());
		resultMethodList.addAll(OthersubgraphMethodList);
     
		for(int i = 0; i < resultMethodList.size(); i++) {
			methodModel = (MethodModel)resultMethodList.get(i);
			
			// this says we have root context
			if(  methodModelHashMap_allThreads.get(methodModel.key()) != null ) {
				invocationCount = methodModel.getInvocationCount();
				executionTime = methodModel.getExecutionTime();
				internalTime = methodModel.getWorkTime();
				
				writeSingleRow(log_csv_writer,"");
				
				comment="INSTRUMENTING THIS METHOD";
				ins_method=true;
				ins_special=false;
				// A negative work time together with a zero execution time marks a method that
				// never returned. Such a method is not instrumented, and ins_special routes its
				// calls to the selection block.
				if ( (  internalTime < 0 ) && executionTime == 0  ) {
					if( isVerbose() ) {
						writeSingleRow(log_csv_writer,"MATCHED NEVER ENDING ROOT (WorkTime < 0 && exectime == 0)");
					}
					ins_special=true;
					comment="NEVER ENDING METHOD, NOT INSTRUMENTING THIS METHOD";
					ins_method=false;
				} else {
					// The budget is checked only for roots that are not never ending. A budget
					// breaker is logged but not instrumented.
					if( budget.blowsBudget(methodModel.getInvocationCount()) ) {
						comment="BUDGET BREAKER, NOT INSTRUMENTING THIS METHOD";
						ins_method=false;
					}	
				}	
				if(ins_method==true) {
					// Methods on excludeBudgetList are logged as excluded instead of being
					// instrumented, even when they fit the budget.
					if ( excludeBudgetList.get(methodModel.key()) != null ) {
					  analysis_csv_xml_writer.write_param("POLICY EXCLUDE method", (String)methodModel.key(),log_csv_writer);
					} else {
						addInstrumentMethod(methodModel," Root Policy top level context",budget);

					}
				}


				if ( isVerbose() ) {
					log_csv_writer.startRow();
					column( log_csv_writer, Long.toString(invocationCount) ); // callee 
					column( log_csv_writer, Long.toString(executionTime) );
					column( log_csv_writer, "" );
					column( log_csv_writer, "" ); // c exec time
					column( log_csv_writer, Long.toString(internalTime) ); // w time
					column( log_csv_writer, ""+getNodeCategory(methodModel) );
					column( log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()) );
					column( log_csv_writer, "" );
					column( log_csv_writer, ""+methodModel.key() );
					column( log_csv_writer, "" );
					column( log_csv_writer, "" );
					column( log_csv_writer, "" );
					column( log_csv_writer, "" );
					column( log_csv_writer, "" );
					column( log_csv_writer, "" );
					column( log_csv_writer, "" );
					column( log_csv_writer, "" );
					column( log_csv_writer, comment );
					column( log_csv_writer, "" );
					column( log_csv_writer, "" ); 
					column( log_csv_writer, ""+"isAssignableTo(java.lang.Thread || java.lang.Runnable)="+ isThread(methodModel)
	 				);
					log_csv_writer.endRow();
				}
				
				// These running totals are accumulated but never reported or returned within this
				// method.
				totalinternalTime += internalTime;
				totalexecutionTime += executionTime;
				totalinvocationCount += invocationCount;

				// walk the children
				iinvocationModel = methodModel.getMethodInvocationModels().iterator();
				while( iinvocationModel.hasNext() ) {
				 	invocationModel = (MethodInvocationModel) iinvocationModel.next();
					invocationCount = invocationModel.getInvocationCount();
					executionTime = invocationModel.getExecutionTime();
					totalexecutionTime += executionTime;
					totalinvocationCount += invocationCount;
					comment="";
					// For a never-ending root, a visible child whose "caller+callee" key appears
					// in blownBudgetMethodInvocationHashMap is hidden here. Because this runs
					// before the selection block below, such calls are no longer candidates there.
					if (ins_special==true){
						comment="INSTRUMENTING THIS CALL";
						if ( invocationModel.isHidden() == false ) {
							// The key is the method key and the invocation key joined by a plus
							// sign, and it must match how blownBudgetMethodInvocationHashMap was
							// filled.
							if( blownBudgetMethodInvocationHashMap.get(""+methodModel.key()+"+"+invocationModel.key()) != null  ){
								comment="BUDGET BREAKER, NOT INSTRUMENTING THIS CALL";
								invocationModel.setHidden(true); 
								if ( isVeryVerbose() ) {
									log_csv_writer.startRow();
									column( log_csv_writer, Long.toString(invocationModel.getInvocationCount()) ); // callee 
									column( log_csv_writer, "INVOCATION HIDDEN" ); 
									column( log_csv_writer, methodModel.toString() ); // caller 
									column( log_csv_writer, invocationModel.toString() );
									log_csv_writer.endRow();
								}
							}
						} else {
							comment="HIDDEN CALL, NOT INSTRUMENTING THIS CALL";
						}
					} else {
						if ( isVerbose() ) {
							log_csv_writer.startRow();
							column( log_csv_writer, Long.toString(invocationCount) ); // callee 
							column( log_csv_writer, Long.toString(executionTime) );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" ); // c exec time
							column( log_csv_writer, "" ); // w time
							column( log_csv_writer, ""+getNodeCategory(invocationModel.getCalleeModel()) );
							column( log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()) );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, invocationModel.toString() );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, comment );
							log_csv_writer.endRow();

						}
					}
				}
			

			// This block runs once per root, after its child loop, and only for roots classed as
			// never ending (work time below zero and execution time zero). Such roots are not
			// instrumented themselves, so their heaviest visible calls are chosen instead.
			if(ins_special == true){
			// never ending root: instrument its heaviest visible calls instead
			  MethodInvocationModel theInvocationModel=null;
			  Collection imIterator = methodModel.getMethodInvocationModels();
			  Iterator icall;
			  int j;
		
			  ArrayList interestingcalls = new ArrayList();
			  long total_exec_time=0;
			  for ( icall=imIterator.iterator(),
					j=0; j < imIterator.size(); j++ ) {
					theInvocationModel = (MethodInvocationModel)icall.next();
					
					if ( theInvocationModel.isHidden() == false ) {
					// The method key is tested here, not the callee's. When the root itself is on
					// excludeBudgetList, every visible call logs an exclude row and none is added
					// to interestingcalls.
					if ( excludeBudgetList.get(methodModel.key()) != null ) {
						analysis_csv_xml_writer.write_param("POLICY EXCLUDE method", (String)methodModel.key(),log_csv_writer);
					} else 
					if ( excludeBudgetList.get(theInvocationModel.key()) != null ) {
						analysis_csv_xml_writer.write_param("POLICY EXCLUDE invocation", (String)theInvocationModel.key(),log_csv_writer);

					} else { // process this caller for root context
						interestingcalls.add(theInvocationModel);
						executionTime=theInvocationModel.getExecutionTime();		
						total_exec_time+= executionTime;
						// The percentage is reset so that a value left by an earlier pass does not
						// decide the sort order below.
						theInvocationModel.setPct(0.0);
					}
					}
			  		
			  }
			  for( j = 0; j < interestingcalls.size(); j++ ) {
				theInvocationModel = (MethodInvocationModel)interestingcalls.get(j);
				executionTime=theInvocationModel.getExecutionTime();		
				double thisExecTimePct=0;
				// Calls with zero execution time keep a percentage of 0. When a call has time,
				// total_exec_time is at least that time, so the division always has a positive
				// divisor. Example: calls of 300 and 100 give 75.0 and 25.0.
				if( executionTime > 0  ) {
					thisExecTimePct= ((double)executionTime/(double)total_exec_time)*100D;
				}

				theInvocationModel.setPct(thisExecTimePct);

			  }
			
			// sort by percentage of execution time, descending
			Collections.sort( interestingcalls, new Comparator() {
		       public int compare(Object lhs, Object rhs)
			{
			  double diff = ((MethodInvocationModel)lhs).getPct() -
				   		  ((MethodInvocationModel)rhs).getPct();
			   if(diff > 0) {
				 return -1;
				}
			   if(diff < 0) {
				 return 1;
				}
		              return 0;
			}
		     }
		    );
		    /*
		     * of these take calls until their accumulated
		     * percentage reaches TopNCutOffPct
		     */
			 double accum_pct = 0D;
             // Calls are taken while the running total is still below TopNCutOffPct, so the call
             // that crosses the cutoff is included too. Example: with a cutoff of 80 and sorted
             // percentages 50, 40 and 10, the first two are taken and the total reaches 90. With
             // TopNCutOffPct at 0.0, no call is taken.
             for( icall=interestingcalls.iterator(),
                    j=0; icall.hasNext() && accum_pct < TopNCutOffPct; j++ ) {
                       theInvocationModel = (MethodInvocationModel)icall.next();
					accum_pct+=theInvocationModel.getPct();
					addInstrumentCallsFromMethodToMethod(methodModel,theInvocationModel,null," Root Policy",budget,true);
			
					if ( isVerbose() ) {
						log_csv_writer.startRow();
						column( log_csv_writer, ""+methodModel.getInvocationCount() ); // callee 
						column( log_csv_writer, ""+methodModel.getExecutionTime() );
						column( log_csv_writer, ""+theInvocationModel.getInvocationCount() ); // c ec
						column( log_csv_writer, ""+theInvocationModel.getExecutionTime () ); // c exec time
						column( log_csv_writer, ""+theInvocationModel.getPct() );
						column( log_csv_writer, ""+getNodeCategory(methodModel));
						column( log_csv_writer, ""+budget.getInvocationBudgetRemaining()); // bud
						column( log_csv_writer, ""+accum_pct ); // % so far
						column( log_csv_writer, "" );
						column( log_csv_writer, ""+ theInvocationModel.key() );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						// comment still holds the value set for the last child in the earlier
						// loop, not a value for this call.
						column( log_csv_writer, comment );
						log_csv_writer.endRow();
					}

       			 }
			 }
			}
		} // over methods in invocation models subgraph 

		writeSingleRow(log_csv_writer," ");
		writeSingleRow(log_csv_writer," ");


	} // end policy root context


	/*
	 * collects the nodes reachable from each source root through
	 * descendCallPathWithRootFilter and sums their work time, skipping
	 * sleep/wait (unless included) and excluded methods.
	 */
	private static long calcWorkTimeWithRootNodeFilter( HashMap threadNodeMap, HashMap newRootMap,
	 ArrayList source, HashMap beenThereMap, 
		boolean include_sleep_n_wait, String msg,String worktimemsg) throws IOException {
		if( isVeryVerbose() ) {
			writeSingleRow(log_csv_writer," ");
			writeSingleRow(log_csv_writer,"Policy 0 : Deep WorkTime Calculator using list of roots below for "+ worktimemsg);
			writeSingleRow(log_csv_writer," ");
			log_csv_writer.startRow();
			column( log_csv_writer, "InvocationCount" );
			column( log_csv_writer, "ExecutionTime" );
			column( log_csv_writer, "WorkTime");
			column( log_csv_writer, "WorkTime no neg" );
			column( log_csv_writer, "WorkTime all" );
			column( log_csv_writer, "Is_HTTP_or_EJB");
			column( log_csv_writer, "Invocation");
			log_csv_writer.endRow();
		}

		ArrayList nodes = new ArrayList();

		Iterator isource = source.iterator();
		MethodModel methodModel;
		while( isource.hasNext() ) {
			methodModel =(MethodModel) isource.next();

			// beenThereMap is shared across all roots, so a node reached from two roots should be
			// collected only once. It is not cleared here, which means a map reused from an
			// earlier call also suppresses nodes.
			descendCallPathWithRootFilter( threadNodeMap, newRootMap, methodModel, nodes, beenThereMap, include_sleep_n_wait,1,msg,true);
		}
		if( isVeryVerbose()  ) {
			writeSingleRow(log_csv_writer,"");
			writeSingleRow(log_csv_writer,worktimemsg);
			writeSingleRow(log_csv_writer,"");
			log_csv_writer.startRow();
			column( log_csv_writer, "Count" );
			column( log_csv_writer, "Exectime" );
			column( log_csv_writer, "Worktime" );
			column( log_csv_writer, "Accumulated Worktime" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "Method name" );
			log_csv_writer.endRow();
		}
		long wt = 0;
		isource = nodes.iterator();
		while( isource.hasNext() ) {
			methodModel =(MethodModel) isource.next();
			String name= methodModel.getMethodName();
			// Methods named sleep or wait are skipped by simple name alone, whatever their class,
			// unless include_sleep_n_wait is true.
			if ( include_sleep_n_wait == false && ((name.equals("sleep")) || (name.equals("wait")) )) {
				if(isVeryVerbose()){
					log_csv_writer.startRow();
					column( log_csv_writer,""+ methodModel.getInvocationCount());
					column( log_csv_writer,""+ methodModel.getExecutionTime());
					column( log_csv_writer,""+ methodModel.getWorkTime() );
					column( log_csv_writer,""+ "EXCLUDED" );
					column( log_csv_writer,""+ "" );
					column( log_csv_writer,(String)methodModel.key() );
					log_csv_writer.endRow();
				}
				continue;
			}
			if ( excludeBudgetList.get(methodModel.key()) != null ) {
				if(isVeryVerbose()){
					log_csv_writer.startRow();
					column( log_csv_writer,""+ methodModel.getInvocationCount());
					column( log_csv_writer,""+ methodModel.getExecutionTime());
					column( log_csv_writer,""+ methodModel.getWorkTime() );
					column( log_csv_writer,""+ "EXCLUDED" );
					column( log_csv_writer,""+ "" );
					column( log_csv_writer,(String)methodModel.key() );
					log_csv_writer.endRow();
				}
				continue;
			}
			// Negative work times, such as those of never-ending methods, are summed as they are
			// and lower the total.
			wt+= methodModel.getWorkTime();


			if( isVeryVerbose() ) {
				log_csv_writer.startRow();
				column( log_csv_writer,""+ methodModel.getInvocationCount());
				column( log_csv_writer,""+ methodModel.getExecutionTime());
				column( log_csv_writer,""+ methodModel.getWorkTime() );
				column( log_csv_writer,""+ wt );

				column( log_csv_writer,"" );
				column( log_csv_writer,(String)methodModel.key() );
				log_csv_writer.endRow();
			}
				
		}

		return wt;
	}


	/*
	 * collects the nodes reachable from each source root through
	 * descendCallPathCaptureComplete, then displays and sums their work
	 * times, skipping sleep/wait (unless included) and excluded methods.
	 */
	private static long calcWorkTimeAndCaptureComplete( ArrayList source, HashMap beenThereMap, boolean include_sleep_n_wait, String msg,String worktimemsg) throws IOException {
		if( isVeryVerbose() ) {
			writeSingleRow(log_csv_writer," ");
			writeSingleRow(log_csv_writer,"Policy 0 : Deep WorkTime Calculator using list of roots below for "+ worktimemsg);
			writeSingleRow(log_csv_writer," ");
			log_csv_writer.startRow();
			column( log_csv_writer, "InvocationCount" );
			column( log_csv_writer, "ExecutionTime" );
			column( log_csv_writer, "WorkTime");
			column( log_csv_writer, "WorkTime no neg" );
			column( log_csv_writer, "WorkTime all" );
			column( log_csv_writer, "Is_HTTP_or_EJB");
			column( log_csv_writer, "Invocation");
			log_csv_writer.endRow();
		}

		ArrayList nodes = new ArrayList();

		Iterator isource = source.iterator();
		MethodModel methodModel;
		while( isource.hasNext() ) {
			methodModel =(MethodModel) isource.next();

			descendCallPathCaptureComplete( methodModel, nodes, beenThereMap, include_sleep_n_wait,1,msg,true);
		}
		if( isVeryVerbose() ) {
			writeSingleRow(log_csv_writer,"");
			writeSingleRow(log_csv_writer,worktimemsg);
			writeSingleRow(log_csv_writer,"");
			log_csv_writer.startRow();
			column( log_csv_writer, "Invocation Count" );
			column( log_csv_writer, "Exectime" );
			column( log_csv_writer, "Worktime" );
			column( log_csv_writer, "Accumulated Worktime" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "Method name" );
			log_csv_writer.endRow();
		}
		long wt = 0;
		isource = nodes.iterator();
		while( isource.hasNext() ) {
			methodModel =(MethodModel) isource.next();
			String name= methodModel.getMethodName();
			if ( include_sleep_n_wait == false && ((name.equals("sleep")) || (name.equals("wait")) )) {
				if(isVeryVerbose()){
					log_csv_writer.startRow();
					column( log_csv_writer,""+ methodModel.getInvocationCount());
					column( log_csv_writer,""+ methodModel.getExecutionTime());
					column( log_csv_writer,""+ methodModel.getWorkTime() );
					column( log_csv_writer,""+ "EXCLUDED" );
					column( log_csv_writer,""+ "" );
					column( log_csv_writer,(String)methodModel.key() );
					log_csv_writer.endRow();
				}
				continue;
			}
			if ( excludeBudgetList.get(methodModel.key()) != null ) {
				if(isVeryVerbose()){
					log_csv_writer.startRow();
					column( log_csv_writer,""+ methodModel.getInvocationCount());
					column( log_csv_writer,""+ methodModel.getExecutionTime());
					column( log_csv_writer,""+ methodModel.getWorkTime() );
					column( log_csv_writer,""+ "EXCLUDED" );
					column( log_csv_writer,""+ "" );
					column( log_csv_writer,(String)methodModel.key() );
					log_csv_writer.endRow();
				}
				continue;
			}
			wt+= methodModel.getWorkTime();


			if( isVeryVerbose() ) {	
			  // Only nodes with nonzero work time are logged, but zero values have already been
			  // added to the total above.
			  if ( methodModel.getWorkTime() != 0 ) {
				log_csv_writer.startRow();
				column( log_csv_writer,""+ methodModel.getInvocationCount());
				column( log_csv_writer,""+ methodModel.getExecutionTime());
				column( log_csv_writer,""+ methodModel.getWorkTime() );
				column( log_csv_writer,""+ wt );

				column( log_csv_writer,"" );
				column( log_csv_writer,(String)methodModel.key() );
				log_csv_writer.endRow();
			  }
			}
				
		}
		return wt;
	}

	/**
	 * Recursively walks a call-path to collect every method underneath this one.
	 *
	 * Nodes on the far side of indirect invocations are visited but not collected.
	 */
	private static void descendCallPathCaptureComplete(final MethodModel methodModel, final ArrayList nodes, final HashMap beenThereMap, final boolean include_sleep_n_wait, int depth, String msg, boolean addworktime) throws IOException
	{
		// A method already in beenThereMap is never revisited, so cycles end here and a method
		// reached by several paths is collected only once. It is marked before its children are
		// walked so that recursion back into it returns at once.
		if (beenThereMap.get(methodModel.key()) != null) {
			return;
		}
		beenThereMap.put(methodModel.key(), methodModel);
		// Only methods reached with addworktime still true and with non-negative work time are
		// collected; the rest are still walked so their own callees can be marked as visited.
		if (addworktime && (methodModel.getWorkTime() >= 0)) {
			nodes.add(methodModel);
		}

		long invocationCount = methodModel.getInvocationCount();
		long executionTime = methodModel.getExecutionTime();
		long workTime = methodModel.getWorkTime();
		if (isVeryVerbose()) {
			log_csv_writer.startRow();
			column(log_csv_writer, Long.toString(invocationCount));
			column(log_csv_writer, Long.toString(executionTime));

			column(log_csv_writer, Long.toString(workTime));

			// The log shows work time three ways: raw, clamped at zero, and as an absolute value.
			// For example, -40 is logged as -40, 0 and 40.
			long no_negworkTime = workTime;
			if (no_negworkTime < 0) {
				no_negworkTime = 0;
			}
			column(log_csv_writer, Long.toString(no_negworkTime));

			long allworkTime = workTime;
			if (allworkTime < 0) {
				allworkTime *= -1;
			}
			column(log_csv_writer, Long.toString(allworkTime));

			if ((depth == 1) && (msg != null)) {
				column(log_csv_writer, msg);
			} else {
				column(log_csv_writer, "");
			}
			column(log_csv_writer, "");
			// One empty column per depth level indents the method key so the CSV reads as a tree.
			for (int j = 0; j < depth; j++) {
				column(log_csv_writer, "");
			}
			column(log_csv_writer, (String) methodModel.key());
			log_csv_writer.endRow();
		}

		// Descend into each invocation
		Iterator invocationModelIterator = methodModel.getMethodInvocationModels().iterator();
		// A method with no invocations is a leaf and has nothing more to walk.
		if (!invocationModelIterator.hasNext()) {
			return;
		}
		while (invocationModelIterator.hasNext()) {
			boolean addworktimebelow = addworktime;
			MethodInvocationModel invocationModel = (MethodInvocationModel) invocationModelIterator.next();
			// A hidden invocation is still walked, but nothing beneath it is collected.
			if (invocationModel.isHidden()) {
				addworktimebelow = false;
			}
			String name = invocationModel.getMethodName();
			// Calls whose names start with this prefix are skipped entirely, so nothing under them
			// is visited or collected.
			if (name.startsWith("com_sydalia_log")) {
				continue;
			}

			// The targets of an indirect caller are walked with collection turned off, three
			// levels deeper in the log. Afterwards the invocation key is stored in beenThereMap.
			// There is no continue here, so the code below still applies to this invocation.
			if (invocationModel.isIndirectCaller()) {
				addworktimebelow = false;
				if (isVeryVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "HIDING THIS INDIRECT CALLER ");
					column(log_csv_writer, methodModel.toString());
					column(log_csv_writer, invocationModel.toString());
					log_csv_writer.endRow();
				}
				Collection indirectcalls = invocationModel.getIndirectCalleeModels();
				Iterator it = indirectcalls.iterator();
				while (it.hasNext()) {
					MethodInvocationModel call = (MethodInvocationModel) it.next();
					if (isVeryVerbose()) {
						log_csv_writer.startRow();
						column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
						column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						for (int j = 0; j < depth; j++) {
							column(log_csv_writer, "");
						}
						column(log_csv_writer, "");
						column(log_csv_writer, "HIDDEN INDIRECT CALLER ");
						column(log_csv_writer, invocationModel.toString());
						column(log_csv_writer, call.toString());
						log_csv_writer.endRow();
					}
					descendCallPathCaptureComplete(call.getCalleeModel(), nodes, beenThereMap, include_sleep_n_wait, depth + 3, null, addworktimebelow);
				}
				beenThereMap.put(invocationModel.key(), invocationModel.getCalleeModel());
			}

			// Unless include_sleep_n_wait is set, sleep and wait calls are not walked. Their
			// invocation key is recorded as visited instead.
			if (!include_sleep_n_wait && (name.equals("sleep") || name.equals("wait"))) {
				if (isVeryVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "SKIPPED sleep/wait");
					column(log_csv_writer, methodModel.toString());
					column(log_csv_writer, invocationModel.toString());
					log_csv_writer.endRow();
				}
				beenThereMap.put(invocationModel.key(), invocationModel.getCalleeModel());
				continue;
			}

			// A direct call passes on the caller's addworktime, not addworktimebelow.
			descendCallPathCaptureComplete(invocationModel.getCalleeModel(), nodes, beenThereMap, include_sleep_n_wait, depth + 1, null, addworktime);
		}
	}


	/**
	 * Recursively walks a call-path to collect every method underneath this one.
	 *
	 * Nodes on the far side of indirect invocations are visited but not collected.
	 * Calls to nodes found in threadNodeMap are hidden and recorded in newRootMap
	 * instead of being descended into.
	 */
	private static void descendCallPathWithRootFilter(HashMap threadNodeMap, HashMap newRootMap, final MethodModel methodModel, final ArrayList nodes, final HashMap beenThereMap, final boolean include_sleep_n_wait, int depth, String msg, boolean addworktime) throws IOException
	{
		// This guard works the same way as in descendCallPathCaptureComplete: a method is marked
		// before its children, so each method is visited once per shared beenThereMap.
		if (beenThereMap.get(methodModel.key()) != null) {
			return;
		}
		beenThereMap.put(methodModel.key(), methodModel);
		if (addworktime && (methodModel.getWorkTime() >= 0)) {
			nodes.add(methodModel);
		}

		long invocationCount = methodModel.getInvocationCount();
		long executionTime = methodModel.getExecutionTime();
		long workTime = methodModel.getWorkTime();
		if (isVeryVerbose()) {
			log_csv_writer.startRow();
			column(log_csv_writer, Long.toString(invocationCount));
			column(log_csv_writer, Long.toString(executionTime));

			column(log_csv_writer, Long.toString(workTime));

			long no_negworkTime = workTime;
			if (no_negworkTime < 0) {
				no_negworkTime = 0;
			}
			column(log_csv_writer, Long.toString(no_negworkTime));

			long allworkTime = workTime;
			if (allworkTime < 0) {
				allworkTime *= -1;
			}
			column(log_csv_writer, Long.toString(allworkTime));

			if ((depth == 1) && (msg != null)) {
				column(log_csv_writer, msg);
			} else {
				column(log_csv_writer, "");
			}
			column(log_csv_writer, "");
			for (int j = 0; j < depth; j++) {
				column(log_csv_writer, "");
			}
			column(log_csv_writer, (String) methodModel.key());
			log_csv_writer.endRow();
		}

		// Descend into each invocation
		Iterator invocationModelIterator = methodModel.getMethodInvocationModels().iterator();
		if (!invocationModelIterator.hasNext()) {
			return;
		}
		while (invocationModelIterator.hasNext()) {
			boolean addworktimebelow = addworktime;
			MethodInvocationModel invocationModel = (MethodInvocationModel) invocationModelIterator.next();
			if (invocationModel.isHidden()) {
				addworktimebelow = false;
			}
			String name = invocationModel.getMethodName();
			if (name.startsWith("com_sydalia_log")) {
				continue;
			}

			/* Collapse call to a thread node here */
			if (threadNodeMap.get(invocationModel.key()) != null) {
				newRootMap.put(invocationModel.key(), Boolean.TRUE);
				invocationModel.setHidden(true);
				if (isVeryVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "");
					column(log_csv_writer, "CALL TO THREAD NODE 1 ");
					column(log_csv_writer, invocationModel.toString());
					log_csv_writer.endRow();
				}
				continue;
			}

			// Unlike descendCallPathCaptureComplete, this walk also marks the indirect caller and
			// each of its targets hidden on the model.
			if (invocationModel.isIndirectCaller()) {
				invocationModel.setHidden(true);
				addworktimebelow = false;
				if (isVeryVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "");
					column(log_csv_writer, "HIDING THIS INDIRECT CALLER ");
					column(log_csv_writer, invocationModel.toString());
					log_csv_writer.endRow();
				}
				Collection indirectcalls = invocationModel.getIndirectCalleeModels();
				Iterator it = indirectcalls.iterator();
				while (it.hasNext()) {
					MethodInvocationModel call = (MethodInvocationModel) it.next();
					call.setHidden(true);

					/* Collapse indirect call to a thread node here */
					if (threadNodeMap.get(call.key()) != null) {
						newRootMap.put(call.key(), Boolean.TRUE);
						if (isVeryVerbose()) {
							log_csv_writer.startRow();
							column(log_csv_writer, Long.toString(call.getInvocationCount()));
							column(log_csv_writer, Long.toString(call.getExecutionTime()));
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							for (int j = 0; j < depth; j++) {
								column(log_csv_writer, "");
							}
							column(log_csv_writer, "");
							column(log_csv_writer, "CALL TO THREAD NODE 2");
							column(log_csv_writer, call.toString());
							log_csv_writer.endRow();
						}
						continue;
					}

					if (isVeryVerbose()) {
						log_csv_writer.startRow();
						column(log_csv_writer, Long.toString(call.getInvocationCount()));
						column(log_csv_writer, Long.toString(call.getExecutionTime()));
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						for (int j = 0; j < depth; j++) {
							column(log_csv_writer, "");
						}
						column(log_csv_writer, "");
						column(log_csv_writer, "INDIRECT CALL");
						column(log_csv_writer, call.toString());
						log_csv_writer.endRow();
					}
					// Indirect targets are walked three levels deeper in the log, with collection
					// turned off.
					descendCallPathWithRootFilter(threadNodeMap, newRootMap, call.getCalleeModel(), nodes, beenThereMap, include_sleep_n_wait, depth + 3, null, addworktimebelow);
				}
				beenThereMap.put(invocationModel.key(), invocationModel.getCalleeModel());
			}

			if (!include_sleep_n_wait && (name.equals("sleep") || name.equals("wait"))) {
				if (isVeryVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "SKIPPED sleep/wait");
					column(log_csv_writer, methodModel.toString());
					column(log_csv_writer, invocationModel.toString());
					log_csv_writer.endRow();
				}
				beenThereMap.put(invocationModel.key(), invocationModel.getCalleeModel());
				continue;
			}

			descendCallPathWithRootFilter(threadNodeMap, newRootMap, invocationModel.getCalleeModel(), nodes, beenThereMap, include_sleep_n_wait, depth + 1, null, addworktime);
		}
	}


	/**
	 * Walk the "calledFrom" hierarchy from a leaf toward its callers,
	 * recording the call paths found into allpaths.
	 * Methods not present in nodelist are not walked.
	 */
	private static void recordCalledFromCallPath100pctOfCallers(TabularContentWriter log_csv_writer, int depth, PathList allpaths, PathList inpath, final MethodModel methodModel, final Collection classModels, final HashMap beenThereMap, final HashMap nodelist) throws IOException, ExceededBudgetException
	{
		// The walk stops at a null method, at a method with no callers, and at a method outside
		// nodelist. In those cases nothing is added to allpaths.
		if (methodModel == null) {
			return;
		}

		ArrayList calledfrom = getCallersOfMethod(methodModel);
		if ((calledfrom == null) || (calledfrom.size() == 0)) {
			return;
		}

		if (nodelist.get(methodModel.key()) == null) {
			if (isExtremelyVerbose()) {
				log_csv_writer.startRow();
				column(log_csv_writer, "OutOfArea3");
				column(log_csv_writer, "" + getNodeCategory(methodModel));
				column(log_csv_writer, "" + (String) methodModel.key());
				log_csv_writer.endRow();
			}
			return;
		}

		long executionTime = 0;
		long total_exec_time = 0;

		/* Sum the execution time of all callers */
		for (int j = 0; j < calledfrom.size(); j++) {
			CalledFrom cf = (CalledFrom) calledfrom.get(j);

			executionTime = cf.invokerMethod.getExecutionTime();
			total_exec_time += executionTime;
		}

		/* Set all percentages */
		for (int j = 0; j < calledfrom.size(); j++) {
			CalledFrom cf = (CalledFrom) calledfrom.get(j);

			executionTime = cf.invokerMethod.getExecutionTime();
			double thisExecTimePct = 0.0;

			// A caller with zero or negative execution time keeps 0%. This guard also avoids
			// dividing by a zero total. For example, callers taking 30 and 10 give 75% and 25%.
			if (executionTime > 0) {
				thisExecTimePct = ((double) (executionTime) / ((double) total_exec_time)) * 100.0;
			}

			cf.setPct(thisExecTimePct);
		}

		/* Sort them from most-significant to least-significant */

		Collections.sort(calledfrom, new Comparator()
		{
			public int compare(Object lhs, Object rhs)
			{
				CalledFrom lhsCalledFrom = (CalledFrom) lhs;
				CalledFrom rhsCalledFrom = (CalledFrom) rhs;

				double diff = lhsCalledFrom.getPct() - rhsCalledFrom.getPct();

				if (diff > 0.0) {
					return -1;
				} else if (diff < 0) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		/* Record the call paths, most significant caller first. */
		PathList thispath = null;
		double pctAccum = 0;
		double stopAtPctAccum = 0;
		// At depths 1 and 2 the loop keeps going while the running total is at most 100%, which in
		// practice means every caller. Deeper down the limit is 0%, so the loop ends after the
		// first caller with a non-zero share: only the dominant caller is followed. For example,
		// at depth 3, a first caller at 60% brings the total to 60 and the loop stops after it.
		if ((depth == 1) || (depth == 2)) {
			stopAtPctAccum = 100.0;
		} else {
			stopAtPctAccum = 0.0;
		}
		for (Iterator it = calledfrom.iterator(); it.hasNext() && (pctAccum <= stopAtPctAccum);)
		{
			CalledFrom cf = (CalledFrom) it.next();

			pctAccum += cf.getPct();
			// At depth 3 and beyond, callers with a 0% share are skipped. They do not end the
			// loop.
			if ((depth > 2) && (cf.getPct() == 0.0) && (stopAtPctAccum == 0.0)) {
				continue;
			}

			// At depth 1 each caller starts a fresh path from the leaf, and that path is added to
			// allpaths.
			if (depth == 1) {
				thispath = inpath = new PathList("" + methodModel.getWorkTimePct() + "% " + methodModel.key() + " total work time ");
				inpath.append(new PathItem(methodModel, null, null, "leaf"));
				allpaths.append(inpath);
			}

			if (cf.indirectinvocation != null) {
				// Indirect invocations that were never called are left out of the paths.
				if (cf.indirectinvocation.getInvocationCount() == 0) {
					continue;
				}

				if (isVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(cf.indirectinvocation.getInvocationCount()));
					column(log_csv_writer, Long.toString(cf.indirectinvocation.getInvocationCount()));
					column(log_csv_writer, Long.toString(cf.indirectinvocation.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, Double.toString(cf.getPct()));
					column(log_csv_writer, "");
					column(log_csv_writer, "" + cf.indirectinvocation.isIndirectCaller());
					column(log_csv_writer, "" + cf.indirectinvocation.isIndirectCallee());
					column(log_csv_writer, "" + getNodeCategory(cf.indirectinvocation.getCalleeModel()));
					column(log_csv_writer, "" + depth);
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "" + cf.indirectinvocation.key());
					log_csv_writer.endRow();
				}
				// This changes depth for the rest of this iteration and for every later caller in
				// this loop, not just for this indirect caller.
				depth++;
				if (isVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(cf.invokerMethod.getInvocationCount()));
					column(log_csv_writer, Long.toString(cf.invocation.getInvocationCount()));
					column(log_csv_writer, Long.toString(cf.invokerMethod.getExecutionTime()));
					column(log_csv_writer, Long.toString(cf.invokerMethod.getWorkTime()));
					column(log_csv_writer, Double.toString(cf.getPct()));
					column(log_csv_writer, "");
					column(log_csv_writer, "" + cf.invocation.isIndirectCaller());
					column(log_csv_writer, "" + cf.invocation.isIndirectCallee());
					column(log_csv_writer, "" + getNodeCategory(cf.invokerMethod));
					column(log_csv_writer, "" + depth);
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "" + cf.invokerMethod.key());
					log_csv_writer.endRow();
				}
			} else if (isVerbose()) {
				// Callers with zero invocations are skipped only when verbose logging is on.
				// Otherwise they still go into the path.
				if (cf.invokerMethod.getInvocationCount() == 0) {
					continue;
				}

				log_csv_writer.startRow();
				column(log_csv_writer, Long.toString(cf.invokerMethod.getInvocationCount()));
				column(log_csv_writer, Long.toString(cf.invocation.getInvocationCount()));
				column(log_csv_writer, Long.toString(cf.invokerMethod.getExecutionTime()));
				column(log_csv_writer, Long.toString(cf.invokerMethod.getWorkTime()));
				column(log_csv_writer, Double.toString(cf.getPct()));
				column(log_csv_writer, "");
				column(log_csv_writer, "" + cf.invocation.isIndirectCaller());
				column(log_csv_writer, "" + cf.invocation.isIndirectCallee());
				column(log_csv_writer, "" + getNodeCategory(cf.invokerMethod));
				column(log_csv_writer, "" + depth);
				for (int j = 0; j < depth; j++) {
					column(log_csv_writer, "");
				}
				column(log_csv_writer, "" + cf.invokerMethod.key());
				log_csv_writer.endRow();
			}

			if ((cf.invokerMethod != null) && (cf.indirectinvocation != null)) {
				// At depth 2 each caller branches into its own copy of the incoming path. Deeper
				// levels extend the incoming path in place, because only one caller is followed
				// there.
				if (depth == 2) {
					thispath = new PathList("" + methodModel.getWorkTimePct() + "% " + methodModel.key() + " total work time ");
					thispath.append_all(inpath);
					allpaths.append(thispath);
				} else {
					thispath = inpath;
				}
				thispath.append(new PathItem(cf.invokerMethod, cf.indirectinvocation, cf.invocation, "Indirect call"));
			} else if ((cf.invokerMethod != null) && (cf.invocation != null)) {
				if (depth == 2) {
					thispath = new PathList("" + methodModel.getWorkTimePct() + "% " + methodModel.key() + " total work time ");
					thispath.append_all(inpath);
					allpaths.append(thispath);
				} else {
					thispath = inpath;
				}
				thispath.append(new PathItem(cf.invokerMethod, cf.invocation, null, "Direct call"));
			}

			/* Skip direct self-recursion */
			if (cf.invokerMethod.key().equals(cf.invocation.key())) {
				if (isVerbose()) {
					log_csv_writer.startRow();
					for (int j = 0; j < (depth + 9); j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "");
					column(log_csv_writer, "CF CYCLE DETECTED");
					log_csv_writer.endRow();
				}
				continue;
			}

			/* Visit each caller only once. */
			String key = (String) cf.invokerMethod.key();

			// Reaching a caller that was already visited returns from the whole method, so any
			// remaining callers at this level are not walked.
			if (beenThereMap.get(key) != null) {
				if (isVerbose()) {
					log_csv_writer.startRow();
					for (int j = 0; j < (depth + 10); j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "CF BEEN THERE (" + key + ")");
					log_csv_writer.endRow();
				}
				return;
			}
			// Callers are marked with Boolean.TRUE before the recursion, so a cycle further up
			// returns instead of looping.
			beenThereMap.put(key, Boolean.TRUE);
			recordCalledFromCallPath100pctOfCallers(log_csv_writer, depth + 1, allpaths, thispath, cf.invokerMethod, classModels, beenThereMap, nodelist);
		}
	}

        private static ArrayList getCallersOfMethod( MethodModel method ) throws IOException {

                // given a method, return a list of its callers

                ArrayList callers = new ArrayList();

                Collection invocations = method.getCallerMethodInvocationModels();
                Iterator icall = invocations.iterator();

                while( icall.hasNext() ) {

                    MethodInvocationModel call = (MethodInvocationModel)icall.next();
                    // Call sites never invoked are left out, so a method whose callers all have
                    // zero counts gets an empty list.
                    if( call.getInvocationCount() == 0 ) {
                        continue;	// skip methods with zero invocation count
                    }

                    // get the caller model
                    MethodModel caller = call.getCallerModel();

                    CalledFrom cf = null;
                    // Indirect calls also keep the indirect caller's invocation so the CalledFrom
                    // can refer to it later.
                    if( call.isIndirectCallee() ) {
                        MethodInvocationModel indirect = call.getIndirectCallerModel();
                        cf = new CalledFrom(caller, call, indirect);
                    } else
                        cf = new CalledFrom(caller, call);

                    callers.add(cf);
                }

                return callers;
            }

        private static boolean isCyclePresent( MethodModel method ) {
                // walk this method's invocations looking for the presence of itself

                Iterator iinvocationModel = method.getMethodInvocationModels().iterator();
                while( iinvocationModel.hasNext() ) {
                    MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();
                    // Only a call with exactly the same key counts as a cycle; an overload of the
                    // same name does not.
                    if( invocationModel.key().equals(method.key()) )
                        return true;
                }

                return false;
            }

        private static boolean isLooseCyclePresent( MethodModel method ) {
                // just like isCyclePresent but looks to see if class and method
                // names are the same in any recursive call, not just call w/ exactly
                // the same signature

                Iterator iinvocationModel = method.getMethodInvocationModels().iterator();
                while( iinvocationModel.hasNext() ) {
                    MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();
                    // Matching on class and method name alone treats any overload calling another
                    // as a cycle.
                    if( invocationModel.getClassName().equals(method.getClassName()) &&
                        invocationModel.getMethodName().equals(method.getMethodName()) )
                        return true;
                }

                return false;
            }

        public static HashMap loadWorkTimeExcludeListFromFile( HashMap list ) throws Exception {
                HashMap excludeList = null;

                // A given map is filled in place and returned, so entries from several files pile
                // up in one map.
                if( list != null )
                    excludeList = list;
                else
                    excludeList = new HashMap(32);

                // With no exclude file set, the map is returned with only what it held on entry.
                if( getWorkTimeExcludeList() == null )
                    return excludeList;

                try {
                    BufferedReader in = new BufferedReader(new Path(getWorkTimeExcludeList()).createReader());
                    // ready() only says whether a read will not block, so this loop can stop
                    // before the end of some streams.
                    while( in.ready() ) {
                        String line = in.readLine();
                        line = line.trim();
                        if( line.startsWith("/") || line.length() == 0 ) {
                            continue;	// skip blank lines or comments
                        }

                        excludeList.put(line, Boolean.TRUE);
                        analysis_csv_xml_writer.write_param("FILE EXCLUDE method", line, log_csv_writer);
                    }
                    in.close();
                }
                catch( IOException e ) {
                    e.printStackTrace();
                }

                return excludeList;
            }

        public static HashMap loadListFromFile( HashMap list, String file ) throws Exception {
                HashMap aList = null;

                if( list != null )
                    aList = list;
                else
                    aList = new HashMap(32);

                if( file == null )
                    return aList;

                try {
                    BufferedReader in = new BufferedReader(new Path(file).createReader());
                    while( in.ready() ) {
                        String line = in.readLine();
                        line = line.trim();
                        if( line.startsWith("/") || line.length() == 0 ) {
                            continue;	// skip blank lines or comments
                        }

                        aList.put(line, Boolean.TRUE);
                        analysis_csv_xml_writer.write_param("FILE INCLUDE method", line, log_csv_writer);
                    }
                    in.close();
                }
                catch( IOException e ) {
                    e.printStackTrace();
                }

                return aList;
            }

        /**
         * The sum counts caller-call entries and callee method entries separately, so a method in
         * both maps counts twice.
         */
        public static int getInstrumentedMethodCount() {
                int method_count = getInstrumentedCallerMethodCount();
                method_count += getInstrumentedCalleeMethodCount();
                return method_count;
            }

        public static int getInstrumentedCalleeMethodCount() {
                int method_count = 0;

                // Each value is a per-class map of methods, so the count is the total methods
                // across all classes.
                Iterator icfhm = instrumentMethodHashMap.values().iterator();
                while ( icfhm.hasNext()) {
                    HashMap cfhm = (HashMap)icfhm.next();
                    method_count += cfhm.size();
                }

                return method_count;
            }

        public static int getInstrumentedCallerMethodCount() {
                int method_count = 0;

                Iterator icfal = instrumentCallsByMethodHashMap.values().iterator();
                while ( icfal.hasNext()) {
                    ArrayList cfal = (ArrayList)icfal.next();
                    method_count += cfal.size();
                }

                return method_count;
            }

        public static void writeInstrumenterConfig() throws Exception {

                writeSingleRow( log_csv_writer, "" );
                writeSingleRow( log_csv_writer, "" );
                writeSingleRow( log_csv_writer, "Writing Instrumenter Config contents" );
                writeSingleRow( log_csv_writer, "" );

                // print table hdr
                log_csv_writer.startRow();

                column(log_csv_writer, "Callee Type");
                column(log_csv_writer, "Callee Count");
                column(log_csv_writer, "Callee");
                column(log_csv_writer, "");	// spacer column
                column(log_csv_writer, "Caller Count");
                column(log_csv_writer, "Caller");
                column(log_csv_writer, "Message");

                log_csv_writer.endRow();

                writeSingleRow(log_csv_writer, ""); // blank separator line

                // walk the list of CalledFrom classes
                Iterator icfal = instrumentCallsByMethodHashMap.values().iterator();
                // The enclosing element is opened and closed only when at least one caller list
                // has entries; both checks must agree or the XML is left unbalanced.
                if( getInstrumentedCallerMethodCount() > 0 )
                    instrumenter_config.append("\t<calls-from-method-to-method>\n");
                while ( icfal.hasNext()) {
                    ArrayList cfal = (ArrayList)icfal.next();
                    if ( cfal.size() == 0 )
                        continue;

                    // All CalledFrom entries in one list share the same invoker, so the first
                    // entry is enough to open the element for that invoker.
                    CalledFrom cf = (CalledFrom)cfal.get(0);
                    writeCallsFromMethod(cf.invokerMethod);

                    // iterate the calls recorded for this invoker
                    Iterator icf = cfal.iterator();
                    while ( icf.hasNext()) {
                        cf = (CalledFrom)icf.next();
                        writeCallsFromMethodToMethod(cf.invocation, cf.message);

                        // print a row in the table
                        log_csv_writer.startRow();

                        column(log_csv_writer, "");

                        if( cf.invokerMethod != null ) {
                            column(log_csv_writer, "" + cf.invokerMethod.getInvocationCount());
                            column(log_csv_writer, "" + cf.invokerMethod.key());
                        } else {
                            column(log_csv_writer, "n/a");
                            column(log_csv_writer, "n/a");
                        }

                        column(log_csv_writer, "calls");

                        if( cf.invocation != null ) {
                            column(log_csv_writer, "" + cf.invocation.getInvocationCount());
                            column(log_csv_writer, "" + cf.invocation.key());
                        } else {
                            // Entries made from strings have no invocation model, so the stored
                            // count and name are printed instead.
                            column(log_csv_writer, "" + cf.invocationCount);
                            column(log_csv_writer, cf.invocationName);
                        }

                        column(log_csv_writer, cf.message);

                        // end row of table
                        log_csv_writer.endRow();
                    }

                    // Each invoker's element is closed here after all its calls are written,
                    // matching the element opened by writeCallsFromMethod above.
                    instrumenter_config.append("\t\t</invocation-relationship>\n");
                }

                if( getInstrumentedCallerMethodCount() > 0 )
                    instrumenter_config.append("\t</calls-from-method-to-method>\n");

                // The ignore, disable and instrument sections are appended after the calls-from
                // section and before the closing root tag, so this order fixes the layout of the
                // written file.
                writeMethodIgnoreConfig();
                writeMethodDisableConfig();
                writeMethodInstrumenterConfig();

                instrumenter_config.append("</instrumenter-config>\n\n");

                // With no target file the whole config goes to standard output; a failed write is
                // shown in an error dialog rather than thrown.
                if ( getInstrumenterFile() == null ) {
                    System.out.println( instrumenter_config );
                } else {
                    try {
                        System.out.println( "Writing " + getInstrumenterFile().getAbsolutePath());
                        Path outputfile = getInstrumenterFile();
                        BufferedWriter bw = new BufferedWriter(outputfile.createWriter());
                        bw.write(instrumenter_config.toString());
                        bw.close();
                        System.out.println( "Done Writing " + getInstrumenterFile().getAbsolutePath());
                    } catch ( Throwable t ) {
                        JOptionPane.showMessageDialog(null, t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

        public static boolean ignoreMethod( MethodModel mm, String msg ) throws Exception {
                return ignoreMethod( "" + mm.key(), mm.getInvocationCount(), mm.getExecutionTime(), msg );
            }
        public static boolean ignoreMethod( String key, long count, long exec_time, String msg ) throws Exception {
                String classnamemethodname = "";
                String classname = "";
                String methodname = "";
                String signature = "";

                // the key is expected to look like class.method(signature)
                try {
                    // The key must look like class.method(signature); a key with no '(' or no '.'
                    // before it makes substring throw, which lands in the catch below and leaves
                    // the method unignored.
                    classnamemethodname = key.substring(0, key.indexOf('('));
                    classname = classnamemethodname.substring(0,classnamemethodname.lastIndexOf('.'));
                    methodname = classnamemethodname.substring(classnamemethodname.lastIndexOf('.')+1,classnamemethodname.length());
                    // lastIndexOf('(') is used for the signature while indexOf('(') ends the name,
                    // so for a key with one '(' both cut at the same place, e.g. "a.B.m(I)V" gives
                    // class "a.B", method "m", signature "(I)V".
                    signature = key.substring(key.lastIndexOf('('), key.length());

                    log_csv_writer.startRow();
                    column(log_csv_writer, "ignoreMethod");
                    column(log_csv_writer, "" + key);
                    log_csv_writer.endRow();
                }
                catch( Exception ignore ) {
                    // A parse failure is reported both as a plain status line and as a localized
                    // message built from keys and the count, and then false tells the caller
                    // nothing was recorded.
                    String errmsg = "Warning, this method (invoked " + count + " times) is not being ignored because of a parse error in '" +
                                    key + "'";
                    trace.log(TraceLevel.WARNING, errmsg, ignore);
                    writeStatusMsg(runtimestatus_writer, errmsg );
                    ArrayList localizedmsglist = beginLocalizedStatusMsg("calibration_survey_warning_2");
                    localizedmsglist.add("" + count);
                    localizedmsglist.add("calibration_survey_warning_3");
                    endLocalizedStatusMsg( runtimestatus_writer, localizedmsglist, "'" + key + "'");

                    return false;
                }

                HashMap cfhm = (HashMap)ignoreMethodHashMap.get(classname);
                if ( cfhm == null ) {
                    cfhm = new HashMap();
                    ignoreMethodHashMap.put(classname, cfhm);
                }
                // Entries are grouped by class name and then keyed by method name plus signature,
                // so overloads of one method stay separate entries.
                CalledFrom cf = (CalledFrom)cfhm.get(methodname + signature);
                if ( cf == null ) {
                    cf = new CalledFrom(classname, methodname, signature);
                    cf.message = msg;
                    cf.invocationCount = count;
                    cfhm.put(methodname + signature, cf);
                }
                else if ( msg != null )
                    cf.message = msg + "; " + cf.message;

                // The ignored method is written to the analysis output on every call, including
                // repeats that added no new entry.
                analysis_csv_xml_writer.write_ignored_method("" + key, "", count, exec_time, 0 );

                return true;
            }

        public static boolean disableMethod( MethodModel mm, String msg ) throws Exception {
                // disable a method
                String key = mm.getClassName();
                HashMap cfhm = (HashMap)disableMethodHashMap.get(key);
                if ( cfhm == null ) {
                    cfhm = new HashMap();
                    disableMethodHashMap.put(key, cfhm);
                }

                key = mm.getMethodName() + mm.getSignature();
                CalledFrom cf = (CalledFrom)cfhm.get(key);
                if ( cf == null ) {
                    // The null invocation is cast so the (MethodModel, MethodInvocationModel)
                    // constructor is the one chosen.
                    cf = new CalledFrom(mm, (MethodInvocationModel)null);
                    cf.message = msg;
                    cfhm.put(key, cf);

                    // The budget grows by the method's invocation count only the first time a
                    // method is disabled, so disabling the same method twice does not count it
                    // twice.
                    setDisableBudgetRemaining(getDisableBudgetRemaining() + mm.getInvocationCount());
                }
                else if ( msg != null )
                    cf.message = msg + "; " + cf.message;

                analysis_csv_xml_writer.write_disabled_method( "" + mm.key(), "", mm.getInvocationCount(), mm.getExecutionTime(), 0 );

                return true;
            }

        public static boolean disableCallsFromMethodToMethod( MethodModel mm,
                                                              MethodInvocationModel mim,
                                                              String msg ) throws Exception {

                // A null side is reported and skipped with false rather than thrown.
                if ( mm == null || mim == null ) {

                    System.out.println("NPE at " + msg + " in disableCallsFromMethodToMethod");
                    return false;
                }

                // The pair key joins caller and callee keys with '+', so each caller/callee pair
                // gets exactly one CalledFrom in the pair map.
                String key = mm.key() + "+" + mim.key();

                // disable each call from/to
                CalledFrom cf = (CalledFrom)disableCallsFromMethodToMethodHashMap.get(key);
                if ( cf == null ) {
                    cf = new CalledFrom(mm, mim);
                    cf.message = msg;
                    disableCallsFromMethodToMethodHashMap.put(key, cf);
                }

                // subsequent mim's to the same mm may have the same msg attached!
                ArrayList cfal = (ArrayList)disableCallsByMethodHashMap.get(mm.key());
                if ( cfal == null ) {
                    cfal = new ArrayList();
                    disableCallsByMethodHashMap.put(mm.key(), cfal);
                }
                // contains and indexOf find the same CalledFrom held in the pair map, so a repeat
                // of the pair only grows its message rather than adding a second list entry.
                if ( !cfal.contains(cf) )
                    cfal.add(cf);
                else if ( msg != null ) {
                    int idx = cfal.indexOf(cf);
                    cf = (CalledFrom)cfal.get(idx);
                    cf.message = msg + "; " + cf.message;
                }

                analysis_csv_xml_writer.write_disabled_method( "" + mm.key(), "" + mim.key(), mim.getInvocationCount(), mim.getExecutionTime(), 0 );

                return true;
            }

        public static boolean ignoreCallsFromMethodToMethod( String mm,
                                                             String mim,
                                                             long count,
                                                             String msg ) throws Exception {

                if ( mm == null || mim == null ) {

                    System.out.println("NPE at " + msg + " in ignoreCallsFromMethodToMethod");
                    return false;
                }

                // if method that calls mim is already ignored...don't bother ignoring call to mim
                String classnamemethodname = "";
                String classname = "";
                String methodname = "";
                String signature = "";

                // the key is expected to look like class.method(signature)
                try {
                    classnamemethodname = mm.substring(0, mm.indexOf('('));
                    classname = classnamemethodname.substring(0,classnamemethodname.lastIndexOf('.'));
                    methodname = classnamemethodname.substring(classnamemethodname.lastIndexOf('.')+1,classnamemethodname.length());
                    signature = mm.substring(mm.lastIndexOf('('), mm.length());

                    log_csv_writer.startRow();
                    column(log_csv_writer, "ignoreMethod's Call");
                    column(log_csv_writer, "" + mm);
                    column(log_csv_writer, "calls");
                    column(log_csv_writer, "" + mim);
                    log_csv_writer.endRow();
                }
                catch( Exception ignore ) {
                    String errmsg = "Warning, this method's call (invoked " + count + " times) is not being ignored because of a parse error in '" +
                                    mm + "'";
                    trace.log(TraceLevel.WARNING, errmsg, ignore);
                    writeStatusMsg(runtimestatus_writer, errmsg );
                    ArrayList localizedmsglist = beginLocalizedStatusMsg("calibration_survey_warning_4");
                    localizedmsglist.add("" + count);
                    localizedmsglist.add("calibration_survey_warning_5");
                    endLocalizedStatusMsg( runtimestatus_writer, localizedmsglist, "'" + mm + "'");

                    return false;
                }

                // When the calling method itself is already ignored, the message is attached to
                // that method's entry instead and no call entry is made; the callee name is
                // XML-encoded because the message goes into the XML config.
                HashMap mcfhm = (HashMap)ignoreMethodHashMap.get(classname);
                if ( mcfhm != null ) {
                    CalledFrom mcf = (CalledFrom)mcfhm.get(methodname + signature);
                    if ( mcf != null ) {
                        // The callee name is XML-encoded because this message ends up inside the
                        // instrumenter XML config.
                        if ( msg != null )
                            mcf.message = "Call to " + XMLEncoder.encode(mim) + " " + msg + "; " + mcf.message;

                        return false;
                    }
                }

                String key = mm + "+" + mim;

                // ignore each call from/to
                CalledFrom cf = (CalledFrom)ignoreCallsFromMethodToMethodHashMap.get(key);
                if ( cf == null ) {
                    cf = new CalledFrom(classname, methodname, signature, mim);
                    cf.message = msg;
                    cf.invocationCount = count;
                    ignoreCallsFromMethodToMethodHashMap.put(key, cf);
                }

                // subsequent mim's to the same mm may have the same msg attached!
                ArrayList cfal = (ArrayList)ignoreCallsByMethodHashMap.get(mm);
                if ( cfal == null ) {
                    cfal = new ArrayList();
                    ignoreCallsByMethodHashMap.put(mm, cfal);
                }
                // Only a newly listed call returns true and is written to the analysis output; a
                // repeat returns false.
                if ( !cfal.contains(cf) ) {
                    cfal.add(cf);
                    analysis_csv_xml_writer.write_ignored_method_call( mm, mim, count );
                    return true;
                }
                else if ( msg != null ) {
                    int idx = cfal.indexOf(cf);
                    cf = (CalledFrom)cfal.get(idx);
                    if ( cf.message == null )
                        cf.message = msg;
                    else if ( cf.message.indexOf(msg) == -1 )
                        cf.message = msg + "; " + cf.message;
                }
                return false;
            }

    /**
     * The caller method mm must not be JDBC. A refusal, or a failed lookup, returns false and
     * records nothing. The result is true only when something new was registered. For an edge
     * already registered, only its message is updated.
     */
    public static boolean addInstrumentCallsFromMethodToMethod(
            MethodModel mm,
            MethodInvocationModel mim,
            MethodInvocationModel indirectmim,
            String msg,
            InvocationBudget budget,
            boolean do_caller_to_callee_conversion)
            throws ExceededBudgetException, Exception {
        // Registers the call edge mm -> mim for instrumentation; with caller-to-callee conversion
        // the invoked (or indirectly invoked) method is instrumented instead. Calls from JDBC methods are refused.
        if(mm == null || mim == null) {

            System.out.println("NPE at " + msg + " in addInstrumentCallsFromMethodToMethod");
            return false;
        }
        // The callee is resolved by keyWithoutCallee, not key(). If the invoked method is unknown,
        // the call is dropped.
        MethodModel m = (MethodModel) AnalysisUtilities.allMethodsWithSignatureHashMap.get(mim.keyWithoutCallee());
        if(m == null) {

            System.out.println("addInstrumentCallsFromMethodToMethod\tm == null allMethodsWithSignatureHashMap.get(mim); key=" + mim.keyWithoutCallee());
            return false;
        }
        // The check is on the calling class, and isAssignableTo also catches implementations of
        // these interfaces. A JDBC caller is refused even when conversion is requested.
        if(mm.getClassModel().isAssignableTo("java.sql.Connection") ||
           mm.getClassModel().isAssignableTo("java.sql.Statement")) {
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, Long.toString(mim.getInvocationCount()));
                column(log_csv_writer, Long.toString(mim.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, ">"); // arrow
                column(log_csv_writer, mim.key() + "");
                if(indirectmim != null)
                    column(log_csv_writer, indirectmim.key() + "");
                else
                    column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "REFUSING TO INSTRUMENT A CALL from a JDBC METHOD");
                log_csv_writer.endRow();
            }
            return false;
        } else {
            if(do_caller_to_callee_conversion) {
                // Both branches register the same method. They differ only in the output row: for
                // Http, Ejb and Jolt methods the work time is left out.
                if(isHttp(m) || isEjb(m) || isJolt(m)) {
                    {
                        boolean rc = false;
                        if(indirectmim != null) {
                            // The indirect method is looked up by its full key(), while the direct
                            // one uses keyWithoutCallee. The two keys are not interchangeable.
                            MethodModel indirectm = (MethodModel) AnalysisUtilities.allMethodsWithSignatureHashMap.get(indirectmim.key());
                            if(indirectm == null) {
                    
                                String err = "ERROR indirectm == null allMethodsWithSignatureHashMap.get(" + indirectmim.key() + ")";
                                System.out.println(err);
                                log_csv_writer.startRow();
                                column(log_csv_writer, err);
                                log_csv_writer.endRow();
                                return false;
                            }
                            // " (indirect)" is appended so the stored message shows the method was
                            // reached through another invocation. This also keeps the message
                            // distinct from a direct registration of the same method.
                            rc = addInstrumentMethod(indirectm,  msg + " (indirect)", budget);
                            // This row is written whatever addInstrumentMethod returned, so
                            // refused methods still appear in the output.
                            analysis_csv_xml_writer.write_instrumented_method(indirectm.key() + "",
                                    "",
                                    indirectm.getInvocationCount(),
                                    indirectm.getExecutionTime());
                        } else {
                            rc = addInstrumentMethod(m,  msg, budget);
                            analysis_csv_xml_writer.write_instrumented_method(m.key() + "",
                                    "",
                                    m.getInvocationCount(),
                                    m.getExecutionTime());
                        }
                        return rc;
                    }
                } else {
                    {
                        boolean rc = false;
                        if(indirectmim != null) {
                            MethodModel indirectm = (MethodModel) AnalysisUtilities.allMethodsWithSignatureHashMap.get(indirectmim.key());
                            if(indirectm == null) {
                    
                                String err = "ERROR indirectm == null allMethodsWithSignatureHashMap.get(" + indirectmim.key() + ")";
                                System.out.println(err);
                                writeSingleRow(log_csv_writer, err);
                                return false;
                            }
                            rc = addInstrumentMethod(indirectm,  msg + " (indirect)", budget);
                            analysis_csv_xml_writer.write_instrumented_method(indirectm.key() + "",
                                    "",
                                    indirectm.getInvocationCount(),
                                    indirectm.getExecutionTime());
                        } else {
                            rc = addInstrumentMethod(m,  msg, budget);
                            analysis_csv_xml_writer.write_instrumented_method(m.key() + "",
                                    "",
                                    m.getInvocationCount(),
                                    m.getExecutionTime(),
                                    m.getWorkTime());
                        }
                        return rc;
                    }
                }
            } else {
                // The "+" separator makes the edge key ordered: A calls B and B calls A are
                // distinct entries.
                String key = mm.key() + "+" + mim.key();
                CalledFrom cf = (CalledFrom) instrumentCallsFromMethodToMethodHashMap.get(key);
                // The first registration fixes the stored message and invocation count for the
                // edge. Later calls reuse this object.
                if(cf == null) {
                    cf = new CalledFrom(mm, mim);
                    cf.message = msg;
                    cf.invocationCount = mim.getInvocationCount();
                    instrumentCallsFromMethodToMethodHashMap.put(key, cf);
                }
        
                ArrayList cfal = (ArrayList) instrumentCallsByMethodHashMap.get(mm.key()); // calls to instrument, grouped by calling method
                if(cfal == null) {
                    cfal = new ArrayList();
                    instrumentCallsByMethodHashMap.put(mm.key(), cfal);
                }
                
                // The budget is charged only the first time an edge joins its caller's list. If
                // checkAndSetInvocationBudget throws, the edge stays in the edge map but is
                // missing from the caller list, so a later call charges again.
                if(!cfal.contains(cf)) {
                    if(budget != null) {
                        // The charge is the callee's invocation count. For example, an edge called
                        // 5000 times consumes 5000 of the remaining budget.
                        budget.checkAndSetInvocationBudget(mm.key() + " -- calls --} " + mim.key(), mim.getInvocationCount());
                    }
            
                    cfal.add(cf);
                    analysis_csv_xml_writer.write_instrumented_method(mm.key() + "",
                            mim.key() + "",
                            mim.getInvocationCount(),
                            mim.getExecutionTime(),
                            0L);
                    return true;
                } else {
                    // On a repeat registration nothing is charged and the call returns false. A
                    // new message is prepended once; the check is by substring, so a message
                    // contained in an existing one is not added.
                    if(msg != null) {
                        int idx = cfal.indexOf(cf);
                        cf = (CalledFrom) cfal.get(idx);
                        if(cf.message == null) {
                            cf.message = msg;
                        } else {
                            if(cf.message.indexOf(msg) == -1) {
                                // add the message if it's not in the existing message
                                cf.message = msg + "; " + cf.message;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Refuses methods that never end, finalize, JDBC methods and Thread/Runnable run(). Refusals
     * return false without touching the budget. Otherwise it registers under class name, then
     * method name plus signature.
     */
    public static boolean addInstrumentMethod(MethodModel mm, String msg, InvocationBudget budget)
            throws ExceededBudgetException, Exception {
        // The class name is the outer map key. The same variable is reused below for the inner
        // name+signature key.
        String key = mm.getClassName();

        boolean rc = false;
        
        // A method with negative work time and no execution time is treated as never ending
        if(mm.getWorkTime() < 0 && mm.getExecutionTime() == 0) {
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "REFUSING TO INSTRUMENT A NEVER ENDING METHOD i.e. WORKTIME < 0 and EXECTIME == 0");
                log_csv_writer.endRow();
            }
            return false;
        }

        // The check is by method name only, so any finalize overload is refused.
        if("finalize".equals(mm.getMethodName())) {
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "REFUSING TO INSTRUMENT A FINALIZE METHOD");
                log_csv_writer.endRow();
            }
            return false;
        }

        // JDBC methods and Thread/Runnable run() are not instrumented as callees
        if(mm.getClassModel().isAssignableTo("java.sql.Connection") ||
           mm.getClassModel().isAssignableTo("java.sql.Statement")) {
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "REFUSING TO INSTRUMENT A JDBC METHOD AS CALLEE");
                log_csv_writer.endRow();
            }
            return false;
        } else if(("java.lang.Thread".equals(mm.getClassName())
                || "java.lang.Runnable".equals(mm.getClassName()))
                && "run".equals(mm.getMethodName())) {
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "REFUSING TO INSTRUMENT " + mm.getClassName() + ".run() AS CALLEE");
                log_csv_writer.endRow();
            }
            return false;
        } else {
            // Instrument a method
            HashMap cfhm = (HashMap) instrumentMethodHashMap.get(key);
            if(cfhm == null) {
                cfhm = new HashMap();
                instrumentMethodHashMap.put(key, cfhm);
            }
            // Overloads differ by signature, so each gets its own entry.
            key = mm.getMethodName() + mm.getSignature();
            CalledFrom cf = (CalledFrom) cfhm.get(key);
            if(cf == null) {
                // The budget is charged before the entry is stored. A budget exception therefore
                // leaves nothing registered, and a retry charges again.
                if(budget != null)
                    budget.checkAndSetInvocationBudget((String) mm.key(), mm.getInvocationCount());

                cf = new CalledFrom(mm, (MethodInvocationModel)null);
                cf.message = msg;
                cfhm.put(key, cf);
            } else {
                if(cf.message == null) {
                    cf.message = msg;
                } else {
                    if(cf.message.indexOf(msg) == -1) {
                        // add the message if it's not in the existing message
                        cf.message = msg + "; " + cf.message;
                    }
                }
                rc = false;
            }
            // Any method that reaches here returns true, including one already registered.
            rc = true;
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, msg + "");
                log_csv_writer.endRow();
            }
            String methodKey = mm.key() + "";
            String indirectMethodKey = "";
            long methodKeyInvocationCount = mm.getInvocationCount();
            long methodKeyExecutionTime = mm.getExecutionTime();
            long methodKeyWorkTime = mm.getWorkTime();
            // Written on every non-refused call, so a repeated registration produces another
            // output row.
            analysis_csv_xml_writer.write_instrumented_method(methodKey,
                    indirectMethodKey,
                    methodKeyInvocationCount,
                    methodKeyExecutionTime,
                    methodKeyWorkTime);
        }
        return rc;
    }

    /**
     * Both budget setters store the value as is and return it.
     */
    public static long setIgnoreBudgetRemaining(long value) {
        ignoreBudget = value;
        return ignoreBudget;
    }

    public static long getIgnoreBudgetRemaining() {
        return ignoreBudget;
    }

    public static long setDisableBudgetRemaining(long value) {
        disableBudget = value;
        return disableBudget;
    }

    public static long getDisableBudgetRemaining() {
        return disableBudget;
    }

    /**
     * Appends the <ignore-config> block to instrumenter_config and logs one CSV row per ignored
     * call and method. Call edges are written first, then the <java-classes> tree, in this order
     * inside the block.
     */
    public static void writeMethodIgnoreConfig() throws Exception {
        
        instrumenter_config.append("\t<ignore-config>\n"); // Ignore config XML tree start
        
        
        {
            Iterator icfal = ignoreCallsByMethodHashMap.values().iterator();
            while(icfal.hasNext()) {
                ArrayList cfal = (ArrayList) icfal.next();
                // Empty lists are skipped, so no caller header is written without a matching
                // closing tag.
                if(cfal.size() == 0)
                    continue;
                // All entries in a list share the caller, so the first one supplies the caller's
                // class, method and signature.
                CalledFrom cf = (CalledFrom) cfal.get(0);
                writeCallsFromMethod(cf.classname, cf.methodname, cf.signature);
                
                Iterator icf = cfal.iterator();
                while(icf.hasNext()) {
                    cf = (CalledFrom) icf.next();
                    writeCallsFromMethodToMethod(cf.call, cf.message);
                    ++ignore_calls_count;
                    
                    log_csv_writer.startRow();
                    column(log_csv_writer, "");
                    column(log_csv_writer, "");
                    column(log_csv_writer, cf.classname + "." + cf.methodname + "(" + cf.signature + ")");
                    column(log_csv_writer, "calls");
                    column(log_csv_writer, cf.invocationCount + "");
                    column(log_csv_writer, cf.call + "");
                    column(log_csv_writer, cf.message);
                    log_csv_writer.endRow();
                }
                // This closes the relationship block started for this caller, once per non-empty
                // list.
                instrumenter_config.append("\t\t</invocation-relationship>\n");
            }
        }
        
        instrumenter_config.append("\t\t<java-classes>\n");
        Iterator iclass = ignoreMethodHashMap.keySet().iterator();
        while(iclass.hasNext()) {
            String classname = (String) iclass.next();
            instrumenter_config.append("\t\t\t<java-class>\n");
            instrumenter_config.append("\t\t\t\t<class-name>\n");
            instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
            instrumenter_config.append("\t\t\t\t</class-name>\n");
            
            HashMap cfhm = (HashMap) ignoreMethodHashMap.get(classname);
            Iterator imethod = cfhm.values().iterator();
            instrumenter_config.append("\t\t\t\t<methods>\n");
            
            while(imethod.hasNext()) {
                CalledFrom cf = (CalledFrom) imethod.next();
                ++ignore_methods_count;
                if(cf.message != null) {
                    // explain why the method is being ignored
                    instrumenter_config.append("\t\t\t\t<!-- " + cf.message + " -->\n");
                }
                
                instrumenter_config.append("\t\t\t\t\t<method>\n");

                String methodname = null;
                long cnt = 0;
                // A CalledFrom built from strings carries its own name and count; otherwise both
                // come from the invoker model.
                if(cf.isStringRepresentation) {
                    methodname = cf.methodname;
                    cnt = cf.invocationCount;
                } else {
                    methodname = cf.invokerMethod.getMethodName();
                    cnt = cf.invokerMethod.getInvocationCount();
                }
                // The callee suffix must be stripped before the constructor comparisons below, or
                // "<init>" would not match.
                methodname = MethodModel.removeCalleefromMethodName(methodname);
                // Constructor and static-initialiser names contain angle brackets, which must be
                // escaped as entities to keep the XML well formed. Other names are written
                // unescaped.
                if("<init>".equals(methodname)) {
                    instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
                } else if("<clinit>".equals(methodname)) {
                    instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
                } else {
                    instrumenter_config.append("\t\t\t\t\t<name>" + methodname + "</name>\n");
                }
                
                instrumenter_config.append("\t\t\t\t\t</method>\n");
                
                log_csv_writer.startRow();
                column(log_csv_writer, "Ignore");
                column(log_csv_writer, cnt + "");
                column(log_csv_writer, cf.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, cf.message);
                log_csv_writer.endRow();
            }
            
            instrumenter_config.append("\t\t\t\t</methods>\n");
            instrumenter_config.append("\t\t\t</java-class>\n");
        }
        // The closing tags mirror the two openings above; the ignore-config close must come last.
        instrumenter_config.append("\t\t</java-classes>\n");
        // Ignore config XML tree end
        instrumenter_config.append("\t</ignore-config>\n");
    }

    public static void writeMethodDisableConfig() throws IOException {
        instrumenter_config.append("\t<disable-config>\n");
        Iterator icfal = disableCallsByMethodHashMap.values().iterator();
        ArrayList cfal;
        CalledFrom cf;
        while (icfal.hasNext()) {
            // Each value is a list of CalledFrom entries sharing one invoker, so the first entry
            // names the invoker and the whole list becomes one invocation-relationship block.
            cfal = (ArrayList) icfal.next();
            // An empty list is skipped before the open tag is written, which keeps the close tag
            // after the inner loop matched.
            if (cfal.size() == 0)
                continue;
            cf = (CalledFrom) cfal.get(0);

            writeDisableCallsFromMethod(cf.invokerMethod);
            Iterator icf = cfal.iterator();
            while (icf.hasNext()) {
                cf = (CalledFrom) icf.next();
                writeDisableCallsFromMethodToMethod(cf.invocation, cf.message);
                // The count goes up once per disabled call pair here and once per disabled method
                // below, so it counts entries, not distinct methods.
                disabled_methods_count++;

                log_csv_writer.startRow();
                column(log_csv_writer, "disable");
                column(log_csv_writer, "" + cf.invokerMethod.getInvocationCount());
                column(log_csv_writer, "" + cf.invokerMethod.key());

                column(log_csv_writer, "calls");
                column(log_csv_writer, "" + cf.invocation.getInvocationCount());
                column(log_csv_writer, "" + cf.invocation.key());

                column(log_csv_writer, cf.message);
                log_csv_writer.endRow();
            }
            // This closes the invocation-relationship opened for the invoker above; each callee in
            // between was written as a child.
            instrumenter_config.append("\t\t</invocation-relationship>\n");
        }

        String classname;
        instrumenter_config.append("\t\t<java-classes>\n");
        Iterator iclass = disableMethodHashMap.keySet().iterator();
        while (iclass.hasNext()) {
            classname = (String) iclass.next();
            instrumenter_config.append("\t\t\t<java-class>\n");
            instrumenter_config.append("\t\t\t\t<class-name>\n");
            instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
            instrumenter_config.append("\t\t\t\t</class-name>\n");
            HashMap cfhm = (HashMap) disableMethodHashMap.get(classname);

            Iterator imethod = cfhm.values().iterator();
            instrumenter_config.append("\t\t\t\t<methods>\n");
            while (imethod.hasNext()) {
                cf = (CalledFrom) imethod.next();

                disabled_methods_count++;
                if (cf.message != null) {
                    instrumenter_config.append("\t\t\t\t<!-- " + cf.message + " -->\n");
                }
                instrumenter_config.append("\t\t\t\t\t<method>\n");
                // Constructor and static initializer names hold angle brackets, which would break
                // the XML, so they are written as entities.
                if ("<init>".equals(cf.invokerMethod.getMethodName())) {
                    instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
                } else if ("<clinit>".equals(cf.invokerMethod.getMethodName())) {
                    instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
                } else {
                    instrumenter_config.append("\t\t\t\t\t<name>" + cf.invokerMethod.getMethodName() + "</name>\n");
                }

                instrumenter_config.append("\t\t\t\t\t</method>\n");

               	log_csv_writer.startRow();
	            column(log_csv_writer, "disable");
                column(log_csv_writer, "" + cf.invokerMethod.getInvocationCount());
                column(log_csv_writer, "" + cf.invokerMethod.key());

                column(log_csv_writer, "" );
                column(log_csv_writer, "" );
                column(log_csv_writer, "" );

                column(log_csv_writer, cf.message);
                log_csv_writer.endRow();

            }
            instrumenter_config.append("\t\t\t\t</methods>\n");
            instrumenter_config.append("\t\t\t</java-class>\n");
        }
        instrumenter_config.append("\t\t</java-classes>\n");
        instrumenter_config.append("\t</disable-config>\n");
    }

    public static void writeMethodInstrumenterConfig() throws IOException {

        ArrayList http_methods = new ArrayList();
        ArrayList ejb_methods = new ArrayList();
        ArrayList custom_methods = new ArrayList();

        CalledFrom cf;
        String classname;

        Iterator iclass = instrumentMethodHashMap.keySet().iterator();
        while (iclass.hasNext()) {
            classname = (String) iclass.next();
            HashMap cfhm = (HashMap) instrumentMethodHashMap.get(classname);

            Iterator imethod = cfhm.values().iterator();
            while (imethod.hasNext()) {
                cf = (CalledFrom) imethod.next();

                log_csv_writer.startRow();

                // HTTP is checked before EJB, so a method matching both tests goes only to the
                // servlet section; anything matching neither goes to custom.
                if (isHttp(cf.invokerMethod)) {
                    http_methods.add(cf);
                    column(log_csv_writer, "HTTP");
                } else if (isEjb(cf.invokerMethod)) {
                    ejb_methods.add(cf);
                    column(log_csv_writer, "EJB");
                } else {
                    custom_methods.add(cf);
                    column(log_csv_writer, "Custom");
                }

	            // This check comes after isHttp and isEjb have already dereferenced invokerMethod,
	            // so it only guards the log columns.
	            if( cf.invokerMethod != null ) {
                    column(log_csv_writer, "" + cf.invokerMethod.getInvocationCount());
    	            column(log_csv_writer, "" + cf.invokerMethod.key());
        	    } else {
            	    column(log_csv_writer, "n/a" );
                	column(log_csv_writer, "n/a" );
            	}

                // Three empty columns fill the callee count, key and "calls" fields so these rows
                // line up with the disable rows.
                column(log_csv_writer, "" );
                column(log_csv_writer, "" );
                column(log_csv_writer, "" );

                column(log_csv_writer, cf.message);

                log_csv_writer.endRow();
            }
        }

        // Section order in the output is fixed as servlet, EJB, then custom; each writer emits
        // nothing for an empty list.
        writeHttpMethodInstrumenterConfig(http_methods);
        writeEjbMethodInstrumenterConfig(ejb_methods);
        writeCustomMethodInstrumenterConfig(custom_methods);
    }

    public static void writeEjbMethodInstrumenterConfig(ArrayList list) throws IOException {
        if (list.size() == 0)
            return;

        // Sorting by invoker key puts methods of one class next to each other, which the loop
        // below needs to emit each java-class block once; without it a class could show up in
        // several blocks.
        Collections.sort(list, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                CalledFrom lhs0 = (CalledFrom) lhs;
                CalledFrom rhs0 = (CalledFrom) rhs;
                // The key is concatenated onto "" so a null key compares as the text "null"
                // instead of throwing.
                String lname = "" + lhs0.invokerMethod.key();
                String rname = "" + rhs0.invokerMethod.key();
                return lname.compareTo(rname);
            }
        });

        CalledFrom cf;
        String classname;

        instrumenter_config.append("\t<ejb-config>\n");

        instrumenter_config.append("\t\t<java-classes>\n");

        classname = "";
        String previousclassname = "";
        // The first class opens without closing anything; each later class change first closes the
        // previous methods and java-class elements.
        boolean is_first_class = true;

        Iterator ilist = list.iterator();
        while (ilist.hasNext()) {
            cf = (CalledFrom) ilist.next();
            classname = cf.invokerMethod.getClassName();
            // previousclassname starts as "", so the first method always opens a class block; a
            // blank class name would be treated as a continuation.
            if (!classname.equals(previousclassname)) {
                if (!is_first_class) {
                    instrumenter_config.append("\t\t\t\t</methods>\n");
                    instrumenter_config.append("\t\t\t</java-class>\n");
                }

                // new class
                instrumenter_config.append("\t\t\t<java-class>\n");
                instrumenter_config.append("\t\t\t\t<class-name>\n");
                instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
                instrumenter_config.append("\t\t\t\t</class-name>\n");
                instrumenter_config.append("\t\t\t\t<methods>\n");

                is_first_class = false;
            }
            previousclassname = classname;

            ejb_methods_count++;
            if (cf.message != null) {
                instrumenter_config.append("\t\t\t\t\t<!-- " + cf.message + " -->\n");
            }
            instrumenter_config.append("\t\t\t\t\t<method>\n");
            if ("<init>".equals(cf.invokerMethod.getMethodName()))
                instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
            else if ("<clinit>".equals(cf.invokerMethod.getMethodName())) {
                instrumenter_config.append("\t\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
            } else {
                instrumenter_config.append("\t\t\t\t\t\t<name>" + cf.invokerMethod.getMethodName() + "</name>\n");
            }
            writeSignatureParams("\t\t\t\t\t\t", cf.invokerMethod.getSignature());
            instrumenter_config.append("\t\t\t\t\t</method>\n");
        }

        // These close tags finish the last class block; the early return for an empty list keeps
        // them from being written unmatched.
        instrumenter_config.append("\t\t\t\t</methods>\n");
        instrumenter_config.append("\t\t\t</java-class>\n");
        instrumenter_config.append("\t\t</java-classes>\n");
        instrumenter_config.append("\t</ejb-config>\n");
    }

    public static void writeHttpMethodInstrumenterConfig(ArrayList list) throws IOException {
        if (list.size() == 0)
            return;

        Collections.sort(list, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                CalledFrom lhs0 = (CalledFrom) lhs;
                CalledFrom rhs0 = (CalledFrom) rhs;
                String lname = "" + lhs0.invokerMethod.key();
                String rname = "" + rhs0.invokerMethod.key();
                return lname.compareTo(rname);
            }
        });

        CalledFrom cf;
        String classname;

        instrumenter_config.append("\t<servlet-config>\n");
        instrumenter_config.append("\t\t<java-classes>\n");

        classname = "";
        String previousclassname = "";
        boolean is_first_class = true;

        Iterator ilist = list.iterator();
        while (ilist.hasNext()) {
            cf = (CalledFrom) ilist.next();
            classname = cf.invokerMethod.getClassName();
            if (!classname.equals(previousclassname)) {
                if (!is_first_class) {
                    instrumenter_config.append("\t\t\t\t</methods>\n");
                    instrumenter_config.append("\t\t\t</java-class>\n");
                }
                instrumenter_config.append("\t\t\t<java-class>\n");
                instrumenter_config.append("\t\t\t\t<class-name>\n");
                instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
                instrumenter_config.append("\t\t\t\t</class-name>\n");
                instrumenter_config.append("\t\t\t\t<methods>\n");

                is_first_class = false;
            }
            previousclassname = classname;

            http_method_count++;

            if (cf.message != null) {
                instrumenter_config.append("\t\t\t\t\t<!-- " + cf.message + " -->\n");
            }
            instrumenter_config.append("\t\t\t\t\t<method>\n");
            if ("<init>".equals(cf.invokerMethod.getMethodName()))
                instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
            else if ("<clinit>".equals(cf.invokerMethod.getMethodName())) {
                instrumenter_config.append("\t\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
            } else {
                instrumenter_config.append("\t\t\t\t\t\t<name>" + cf.invokerMethod.getMethodName() + "</name>\n");
            }
            // Every servlet entry point captures parameter 0.
            instrumenter_config.append("\t\t\t\t\t\t<capture-param-index>0</capture-param-index>\n");
            writeSignatureParams("\t\t\t\t\t\t", cf.invokerMethod.getSignature());
            instrumenter_config.append("\t\t\t\t\t</method>\n");
        }

        instrumenter_config.append("\t\t\t\t</methods>\n");
        instrumenter_config.append("\t\t\t</java-class>\n");

        instrumenter_config.append("\t\t</java-classes>\n");
        instrumenter_config.append("\t</servlet-config>\n");
    }

    public static void writeCustomMethodInstrumenterConfig(ArrayList list) throws IOException {
        if (list.size() == 0)
            return;

        Collections.sort(list, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                CalledFrom lhs0 = (CalledFrom) lhs;
                CalledFrom rhs0 = (CalledFrom) rhs;
                String lname = "" + lhs0.invokerMethod.key();
                String rname = "" + rhs0.invokerMethod.key();
                return lname.compareTo(rname);
            }
        });

        CalledFrom cf;
        String classname;

        instrumenter_config.append("\t<custom-config>\n");

        instrumenter_config.append("\t\t<java-classes>\n");

        classname = "";
        String previousclassname = "";
        boolean is_first_class = true;
        boolean already_done_jolt_capture = false;

        Iterator ilist = list.iterator();
        while (ilist.hasNext()) {
            cf = (CalledFrom) ilist.next();
            classname = cf.invokerMethod.getClassName();
            if (!classname.equals(previousclassname)) {
                if (!is_first_class) {
                    instrumenter_config.append("\t\t\t\t</methods>\n");
                    instrumenter_config.append("\t\t\t</java-class>\n");
                }
                instrumenter_config.append("\t\t\t<java-class>\n");
                instrumenter_config.append("\t\t\t\t<class-name>\n");
                instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
                instrumenter_config.append("\t\t\t\t</class-name>\n");
                instrumenter_config.append("\t\t\t\t<methods>\n");

                is_first_class = false;
            }
            previousclassname = classname;

            if (cf.message != null) {
                instrumenter_config.append("\t\t\t\t\t<!-- " + cf.message + " -->\n");
            }

            custom_methods_count++;
            // All Jolt calls are written as method "call" under whatever class block is open,
            // since isJolt matches one class and one method name.
            if ( isJolt(cf.invokerMethod) ) {
                // make sure there is a very simple jolt capture method
                if( !already_done_jolt_capture ) {
                    instrumenter_config.append("\t\t\t\t\t<capture-method>\n");
                    instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
                    instrumenter_config.append("\t\t\t\t\t\t<capture-param-index>0</capture-param-index>\n");
                    instrumenter_config.append("\t\t\t\t\t</capture-method>\n");
                    already_done_jolt_capture = true;
                }

                // no need for any capture parms
                instrumenter_config.append("\t\t\t\t\t<method>\n");
                instrumenter_config.append("\t\t\t\t\t\t<name>call</name>\n");
                writeSignatureParams("\t\t\t\t\t\t", cf.invokerMethod.getSignature());
                instrumenter_config.append("\t\t\t\t\t</method>\n");
                // The continue skips the non-Jolt branch; the method element is already closed.
                continue;
            } else {
                instrumenter_config.append("\t\t\t\t\t<method>\n");

                if ("<init>".equals(cf.invokerMethod.getMethodName()))
                    instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
                else if ("<clinit>".equals(cf.invokerMethod.getMethodName())) {
                    instrumenter_config.append("\t\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
                } else {
                    instrumenter_config.append("\t\t\t\t\t\t<name>" + cf.invokerMethod.getMethodName() + "</name>\n");
                }

                writeSignatureParams("\t\t\t\t\t\t", cf.invokerMethod.getSignature());
                instrumenter_config.append("\t\t\t\t\t</method>\n");
            }
        }
        instrumenter_config.append("\t\t\t\t</methods>\n");
        instrumenter_config.append("\t\t\t</java-class>\n");

        instrumenter_config.append("\t\t</java-classes>\n");
        instrumenter_config.append("\t</custom-config>\n");
    }

    public static boolean isHttp(MethodModel mm) {
        ClassModel cm = mm.getClassModel();
        // Only the named request entry points count, and only on classes assignable to HttpServlet
        // or HttpJspPage; other methods of those classes go to the other sections.
        if ((cm.isAssignableTo("javax.servlet.http.HttpServlet") ||
                cm.isAssignableTo("javax.servlet.jsp.HttpJspPage")) &&
                ("doPost".equals(mm.getMethodName()) || "doGet".equals(mm.getMethodName()) ||
                        "service".equals(mm.getMethodName()) || "_jspService".equals(mm.getMethodName()))) {
            return true;
        }
        return false;
    }

    public static boolean isJolt(MethodModel mm) {
        // <java-class> <class-name>bea.jolt.JoltRemoteService</class-name>
        //   <methods> <method><name>call</name>
        // <signature><param>*</param></signature></method>

        if ("bea.jolt.JoltRemoteService".equals(mm.getClassName()) &&
                "call".equals(mm.getMethodName())) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEjb(MethodModel mm) {
        ClassModel cm = mm.getClassModel();

        // Any class assignable to EJBObject, EntityBean, SessionBean or EnterpriseBean makes every
        // one of its methods count as EJB.
        if (cm.isAssignableTo("javax.ejb.EJBObject")) {
            return true;
        }
        if (cm.isAssignableTo("javax.ejb.EntityBean") ||
                cm.isAssignableTo("javax.ejb.SessionBean")) {
            return true;
        }
        if (cm.isAssignableTo("javax.ejb.EnterpriseBean")) {
            return true;
        }

        String mname = mm.getMethodName();
        // On home interfaces only methods whose names start with create, find or remove count, so
        // other home methods fall through to false.
        if (cm.isAssignableTo("javax.ejb.EJBHome")) {
            if (mname.startsWith("create") ||
                    mname.startsWith("find") ||
                    mname.startsWith("remove")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isThread(MethodModel mm) {
        ClassModel cm = mm.getClassModel();
        if (cm.isAssignableTo("java.lang.Thread") ||
                cm.isAssignableTo("java.lang.Runnable")) {
            return true;
        }
        return false;
    }

    public static void writeCallsFromMethod(MethodModel mm) throws IOException {

        String classname = mm.getClassName();
        String methodname = mm.getMethodName();
        String signature = mm.getSignature();

        writeCallsFromMethod(classname, methodname, signature);
    }

    public static void writeCallsFromMethod(String classname, String methodname, String signature) throws IOException {
        // The invocation-relationship element is left open here; the caller adds the called
        // methods and then closes it.
        instrumenter_config.append("\t\t<invocation-relationship>\n");
        instrumenter_config.append("\t\t\t<java-class>\n");
        instrumenter_config.append("\t\t\t\t<class-name>\n");
        instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
        instrumenter_config.append("\t\t\t\t</class-name>\n");
        instrumenter_config.append("\t\t\t\t<methods>\n");
        instrumenter_config.append("\t\t\t\t\t<method>\n");

        if ("<init>".equals(methodname))
            instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
        else if ("<clinit>".equals(methodname)) {
            instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
        } else {
            instrumenter_config.append("\t\t\t\t\t<name>" + methodname + "</name>\n");
        }

        writeSignatureParams("\t\t\t\t\t", signature);

        instrumenter_config.append("\t\t\t\t\t</method>\n");
        instrumenter_config.append("\t\t\t\t</methods>\n");
        instrumenter_config.append("\t\t\t</java-class>\n");
    }

    // from the key in the call stack write the ignore parms for callandadopt
    public static void writeCallsFromMethodToMethod(MethodInvocationModel mim,
                                                    String message) throws Exception {
        // The message parameter is reassigned here only for printing; the caller never sees the
        // new text.
        if (mim == null) {
            message = "NPE mim == null in writeCallsFromMethodToMethod()";
            System.out.println(message);
            return;
        }
        String name = mim.getMethodName();
        if (name == null) {
            message = "NPE name == null in writeCallsFromMethodToMethod()";
            System.out.println(message);
            return;
        }
        // Only a name ending in the bare <init> or <clinit> is escaped; the part before the marker
        // is kept and the angle brackets become entities so the config stays well-formed XML.
        if (name.endsWith("<init>")) {
            int idx = name.indexOf("<init>");
            String newname = name.substring(0, idx);
            name = newname.concat("&lt;init&gt;");
        } else if (name.endsWith("<clinit>")) {
            int idx = name.indexOf("<clinit>");
            String newname = name.substring(0, idx);
            name = newname.concat("&lt;clinit&gt;");
        }

        MethodModel mm = null;
        boolean jdbc = false;
        // The signature-keyed lookup decides JDBC versus custom counting; with no entry nothing is
        // written and neither counter moves.
        mm = (MethodModel) allMethodsWithSignatureHashMap.get(mim.key());
        if (mm == null) {
            System.out.println(message = "writeCallsFromMethodToMethod mm == null key=" + mim.key());
            return;
        }
        // Connection and Statement subtypes count as JDBC; any other callee counts as custom.
        if (mm.getClassModel().isAssignableTo("java.sql.Connection") ||
                mm.getClassModel().isAssignableTo("java.sql.Statement")) {
            jdbc = true;
        }

        if (jdbc) {
            jdbc_methods_count++;
        } else {
            custom_methods_count++;
        }

        writeCallsFromMethodToMethod(mim.getClassName(), name, mim.getSignature(), message);
    }

    public static void writeCallsFromMethodToMethod(String fullname, String message) throws Exception {
        String classnamemethodname = "";
        String classname = "";
        String methodname = "";
        String signature = "";

        try {
            // No '(' or no '.' makes indexOf or lastIndexOf return -1 and substring throw, which
            // the catch below turns into a warning so that one bad rule does not stop the rest of
            // the config.
            classnamemethodname = fullname.substring(0, fullname.indexOf('('));
            classname = classnamemethodname.substring(0, classnamemethodname.lastIndexOf('.'));
            // The method name is everything after the last dot before the first '('; for
            // "a.b.C.m(I)V" the class is "a.b.C", the method is "m" and the signature is "(I)V".
            methodname = classnamemethodname.substring(classnamemethodname.lastIndexOf('.') + 1, classnamemethodname.length());
            // The signature starts at the last '(' while the class and method part ends at the
            // first '(', so a name holding more than one '(' gives two parts that overlap.
            signature = fullname.substring(fullname.lastIndexOf('('), fullname.length());

            log_csv_writer.startRow();
            column(log_csv_writer, "Ignore Call");
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "");

            column(log_csv_writer, "" + classnamemethodname);
            column(log_csv_writer, "" + message);
            log_csv_writer.endRow();
        } catch (Exception ignore) {
            // report the ignore rules that don't parse correctly;
            // if we can't parse it, the call will not be ignored
            String msg = "Warning, this call is not being ignored because of a parse error in '" + fullname + "'";
            trace.log(TraceLevel.WARNING, msg, ignore);
            writeStatusMsg(runtimestatus_writer, msg);
            ArrayList localizedmsglist = beginLocalizedStatusMsg("calibration_survey_warning_1");
            endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "'" + fullname + "'");
            return;
        }

        writeCallsFromMethodToMethod(classname, methodname, signature, message);
    } // whether the budget is enabled
    
    
	// Writes an invoked-method entry for the given class, method and signature.
	public static void writeCallsFromMethodToMethod(String classname, String methodname, String signature, String message) throws Exception
	{
		        // The message argument is replaced by the error text here, but nothing is written
		        // to instrumenter_config.
		        if (methodname == null) {
		            message = "NPE methodname == null in writeCallsFromMethodToMethod()";
		            System.out.println(message);
		            return;
		        }

		        // '<' and '>' are written as XML entities so "<init>" and "<clinit>" can go inside
		        // the element text. Only the trailing occurrence is escaped.
		        if (methodname.endsWith("<init>")) {
		            int idx = methodname.indexOf("<init>");
		            String newname = methodname.substring(0, idx);
		            methodname = newname.concat("&lt;init&gt;");
		        } else if (methodname.endsWith("<clinit>")) {
		            int idx = methodname.indexOf("<clinit>");
		            String newname = methodname.substring(0, idx);
		            methodname = newname.concat("&lt;clinit&gt;");
		        }

		        // The message is emitted as an XML comment just before the entry it describes.
		        if (message != null)
		            instrumenter_config.append(new StringBuffer().append("\t\t\t<!-- ").append(message).append(" -->\n").toString());

		        instrumenter_config.append("\t\t\t<invoked-method>\n");

		        // Example: class a.B, method m and descriptor "(IJ)V" write the line
		        // "a.B.m(int,long)".
		        instrumenter_config.append(new StringBuffer().append("\t\t\t\t").append(classname).append(".").append(methodname).append(getPattern(signature)).append("\n").toString());

		        instrumenter_config.append("\t\t\t</invoked-method>\n");
			
		    }
	
	// Builds a parenthesized, comma-separated parameter list from a method descriptor.
		public static String getPattern(String signature) {
	        StringBuffer pattern = new StringBuffer();
	        int count = 0;
	        String tok;
	        ArrayList sig;

	        pattern.append("(");

	        // Entries are joined with commas, and count makes sure no comma comes before the first
	        // kept entry. Example: "()V" gives "()".
	        sig = getSignatureComponents(signature);
	        for (Iterator sigit = sig.iterator(); sigit.hasNext();) {
	            tok = (String)sigit.next();
	            // A null entry is written as marker text instead of stopping the output.
	            if (tok == null) { tok = "NULL PARAM INTERNAL ERROR"; }
	            else if (tok.length() == 0) { continue; }
	            if (count > 0) {
	                pattern.append(",");
	            }
	            pattern.append(tok);
	            count++;
	        }
	        pattern.append(")");

	        return pattern.toString();
	    }
	
	
	 /**
	  * header is used as the indent prefix for every line, and each non-empty parameter is written
	  * as its own <param> element.
	  */
	 public static void writeSignatureParams(String header, String signature) {

	        instrumenter_config.append(new StringBuffer().append(header).append("<params>\n").toString());

	        String tok;
	        ArrayList sig;
	        sig = getSignatureComponents(signature);
	        for (Iterator sigit = sig.iterator(); sigit.hasNext();) {
	            tok = (String)sigit.next();
	            if (tok == null) { tok = "NULL PARAM INTERNAL ERROR"; }
	            else if (tok.length() == 0) { continue; }
	            instrumenter_config.append(new StringBuffer().append(header).append("\t<param>").append(tok).append("</param>\n").toString());
	        }

	        instrumenter_config.append(new StringBuffer().append(header).append("</params>\n").toString());
	    }
	 
	
	    public static ArrayList getSignatureComponents(String signature) {
	        String tok;
	        char chartok;
	        String tok2;
	        char chartok2;
	        String tok3;
	        char chartok3;
	        ArrayList sig;
	        int i;
	        int idx;

	        // Tokenize our signature.
	        // i.e. signature: (II)I
	        // B byte signed byte
	        // C char Unicode character code point in the Basic Multilingual Plane, encoded with UTF-16
	        // D double double-precision IEEE 754 floating-point value
	        // F float single-precision IEEE 754 floating-point value
	        // I int integer
	        // J long long integer
	        // L ClassName;  reference an instance of class ClassName
	        // S short signed short
	        // Z boolean true or false
	        // [ reference one array dimension
	        sig = new ArrayList();

	        // Walks the descriptor one character at a time; a token that consumes more than one
	        // character moves i itself, and the loop's i++ then steps past the last character it
	        // used. Example: "(ILjava/lang/String;[J)V" gives "", "int", "java.lang.String",
	        // "long[]", then stops at ')'.
	        for (i = 0; i < signature.length(); i++) {
	            chartok = signature.charAt(i);

	            tok = getExternalName(chartok);
	            if (tok == null) {
	                if (")".startsWith( "" + chartok)) {
	                    // stop at the end of the parameter list
	                        i = signature.length(); 
	                        tok = "";
	                }
	                else if ("L".startsWith( "" + chartok)) {
	                    // A descriptor with no ';' after 'L' makes indexOf return -1, and
	                    // substring then throws StringIndexOutOfBoundsException.
	                    idx = signature.indexOf(";", i);
	                    tok = signature.substring(i + 1, idx);
	                    tok = tok.replace('/', '.');
	                    // point at the ';'
	                    i = idx;
	                }
	                else if ("[".startsWith( "" + chartok)) {
	                    // Reads the element type after '[' at a higher index; a descriptor ending
	                    // in '[' throws StringIndexOutOfBoundsException here.
	                    i = i + 1;
	                    chartok2 = signature.charAt(i);
	                    // Only two array dimensions are recognized. For a third '[' the token is
	                    // "[] []" appended to null, so the parameter reads "null[] []".
	                    if ("[".startsWith( "" + chartok2)) {
	                        i = i + 1;
	                        chartok3 = signature.charAt(i);

	                        tok3 = getExternalName(chartok3);
	                        // A null result here means an object element type, so the class name
	                        // between 'L' and ';' is used. Example: "[[Ljava/lang/Object;" gives
	                        // "java.lang.Object[] []".
	                        if (tok3 == null) {
	                            idx = signature.indexOf(";", i);
	                            tok = signature.substring(i + 1, idx);
	                            tok = new StringBuffer().append(tok.replace('/', '.')).append("[] []").toString();
	                            // point at the ';'
	                            i = idx;
	                        }
	                        else {
	                            tok = new StringBuffer().append(tok3).append("[] []").toString();
	                        }
	                    }
	                    else {
	                        tok2 = getExternalName(chartok2);
	                        // Example: "[Ljava/lang/String;" gives "java.lang.String[]" and "[I"
	                        // gives "int[]".
	                        if (tok2 == null) {
	                            idx = signature.indexOf(";", i);
	                            tok = signature.substring(i + 1, idx);
	                            tok = new StringBuffer().append(tok.replace('/', '.')).append("[]").toString();
	                            // point at the ';'
	                            i = idx;
	                        }
	                        else {
	                            tok = new StringBuffer().append(tok2).append("[]").toString();
	                        }
	                    }
	                }
	                else {
	                    // Mark an unrecognized token
	                    tok = new StringBuffer().append(tok).append(" unknown").toString();
	                }
	            }
	            // Every character consumed adds one entry, so the list also holds "" for '(' and
	            // for the closing ')'; callers skip empty entries to drop them.
	            sig.add(tok);
	        }

	        return sig;
	    }
	    
	    /**
	     * 
	     * @param tokchar the character to check
	     * @return the external type name, an empty string for '(' and ';', or null for '[', 'L' and ')' which need further processing
	     */
	    public static String getExternalName(char tokchar) {
	        String tok;

	        // Building a one-character string lets each case be checked with startsWith.
	        tok = "" + tokchar;

	        if (tok.startsWith("B")) {
	            return "byte";
	        }
	        else if (tok.startsWith("C")) {
	            return "char";
	        }
	        else if (tok.startsWith("D")) {
	            return "double";
	        }
	        else if (tok.startsWith("F")) {
	            return "float";
	        }
	        else if (tok.startsWith("I")) {
	            return "int";
	        }
	        else if (tok.startsWith("J")) {
	            return "long";
	        }
	        else if (tok.startsWith("S")) {
	            return "short";
	        }
	        else if (tok.startsWith("Z")) {
	            return "boolean";
	        }
	        else if (tok.startsWith("V")) {
	            return "void";
	        }
	        else if (tok.startsWith("[")) {
	            // '[', 'L' and ')' start tokens that getSignatureComponents has to finish by
	            // reading further into the descriptor.
	            return null;
	        }
	        else if (tok.startsWith("L")) {
	            return null;
	        }
	        else if (tok.startsWith(";")) {
	            // ';' and '(' add nothing to the parameter list; the empty string tells callers to
	            // skip them.
	            return "";
	        }
	        else if (tok.startsWith("(")) {
	            return "";
	        }
	        else if (tok.startsWith(")")) {
	            return null;
	        }
	        // Unrecognized characters are marked as unknown
	        return new StringBuffer().append(tok).append(" unknown").toString(); 
	    }
	    
  // Writes the class and method entry of an invocation relationship for the given method.
  public static void writeIgnoreCallsFromMethod(MethodModel mm) {
    if (mm == null) {
      System.out.println("NPE mm == null in writeIgnoreCallsFromMethod()");
      return;
    }
    String classname = mm.getClassName();
    String methodname = mm.getMethodName();

    instrumenter_config.append("\t\t<invocation-relationship>\n");
    instrumenter_config.append("\t\t\t<java-class>\n");
    instrumenter_config.append("\t\t\t\t<class-name>\n");
    instrumenter_config.append(new StringBuffer().append("\t\t\t\t\t").append(classname).append("\n").toString());
    instrumenter_config.append("\t\t\t\t</class-name>\n");
    instrumenter_config.append("\t\t\t\t<methods>\n");
    instrumenter_config.append("\t\t\t\t\t<method>\n");

    // Unlike the other writers, this one escapes only a method name that is exactly "<init>" or
    // "<clinit>".
    if ("<init>".equals(methodname)) {
      instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
    } else if ("<clinit>".equals(methodname)) {
      instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
    } else {
      instrumenter_config.append(new StringBuffer().append("\t\t\t\t\t<name>").append(methodname).append("</name>\n").toString());
    }

    writeSignatureParams("\t\t\t\t\t", mm.getSignature());

    instrumenter_config.append("\t\t\t\t\t</method>\n");
    instrumenter_config.append("\t\t\t\t</methods>\n");
    instrumenter_config.append("\t\t\t</java-class>\n");
  }

  public static void writeDisableCallsFromMethod(MethodModel mm) {
    writeIgnoreCallsFromMethod(mm);
  }

  /**
   * Writes the same invoked-method entry as writeCallsFromMethodToMethod, but takes the class,
   * name and signature from mim.
   */
  public static void writeIgnoreCallsFromMethodToMethod(MethodInvocationModel mim, String message) {
    if (mim == null) {
      System.out.println("NPE mim == null in writeIgnoreCallsFromMethodToMethod()");
      return;
    }

    String name = mim.getMethodName();
    if (name == null) { System.out.println("NPE name == null in writeIgnoreCallsFromMethodToMethod()"); return; }

    if (name.endsWith("<init>")) {
      int idx = name.indexOf("<init>");
      String newname = name.substring(0, idx);
      name = newname.concat("&lt;init&gt;");
    } else if (name.endsWith("<clinit>")) {
      int idx = name.indexOf("<clinit>");
      String newname = name.substring(0, idx);
      name = newname.concat("&lt;clinit&gt;");
    }

    if (message != null )
        instrumenter_config.append(new StringBuffer().append("\t\t\t<!-- ").append(message).append(" -->\n").toString());

    instrumenter_config.append("\t\t\t<invoked-method>\n");
      instrumenter_config.append(new StringBuffer().append("\t\t\t\t").append(mim.getClassName()).append(".").append(name).append(getPattern(mim.getSignature())).append("\n").toString());

    instrumenter_config.append("\t\t\t</invoked-method>\n");
  }

  public static void writeDisableCallsFromMethodToMethod(MethodInvocationModel mim, String message) {
    writeIgnoreCallsFromMethodToMethod(mim, message);
  }

    public static boolean useManualAvgLoggerTimeSetting()      {
        return usemanualavgloggertimesetting;
    }
    
    public static void setUseManualAvgLoggerTimeSetting(boolean i) {
        usemanualavgloggertimesetting = i;
    }
    
    public static boolean getUseManualAvgLoggerTimeSetting() {
        return usemanualavgloggertimesetting;
    }
    
    public static void setInputOverheadBudgetPct(double i) {
        inputOverheadBudgetPct = i;
    }
   
    /**
     * An int percentage is widened to double. Example: 10 is stored as 10.0.
     */
    public static void setInputOverheadBudgetPct(int i) {
        inputOverheadBudgetPct = i;
    }
   
    public static double getInputOverheadBudgetPct() {
        return inputOverheadBudgetPct;
    }
   
    /**
     * Turns the percentage into a fraction. Example: 10.0 gives 0.1.
     */
    public static double getInputOverheadBudget() {
        return inputOverheadBudgetPct/100.0;
    }
    
    public static void setInvocationBudget(long i) {
        InvocationBudget = i;
    }
    
    public static long getInvocationBudget() {
        return InvocationBudget ;
    }
    
    public static void setTopNCutOffPct(double i) {
        TopNCutOffPct = i;
    }
    
    public static double getTopNCutOffPct() {
        return TopNCutOffPct ;
    }
    
    public static void setBudgetCutOffPct(double i) {
        BudgetCutOffPct = i;
    }
    
    public static double getBudgetCutOffPct() {
        return BudgetCutOffPct ;
    }
    
    public static void setBeginSlice(String i) {
        beginSlice = i;
    }
    
    public static String getBeginSlice() {
        return beginSlice ;
    }
    
    public static void setDefaultDir(String i) {
        defaultDirName = i;
    }
    
    public static String getDefaultDir() {
        return defaultDirName ;
    }
    
    public static void setHeatseekerPolicyConfigurationFileName(String i) {
        heatseekerPolicyConfigurationFileName = i;
    }
    
    public static String getHeatseekerPolicyConfigurationFileName(boolean jvm_specific_dir) {
        String file = "";
    
        // When no explicit file name has been set, the file is built from the default directory:
        // directly inside it for a JVM-specific lookup, otherwise in its parent. An explicitly set
        // name always wins, and if neither is set the result is null.
        if (jvm_specific_dir && heatseekerPolicyConfigurationFileName == null && defaultDirName != null) { 
            file = new StringBuffer().append(getDefaultDir()).append(Path.separator).append("HeatseekerPolicyConfiguration.xml").toString();
        } else if (!jvm_specific_dir && heatseekerPolicyConfigurationFileName == null && defaultDirName != null) {
            // Look for the configuration file in the parent of the default directory
            file = new StringBuffer().append(getDefaultDir()).append(Path.separator).append("..").append(Path.separator).append("HeatseekerPolicyConfiguration.xml").toString(); 
        } else {
            file = heatseekerPolicyConfigurationFileName ;
        }
        
        // trace is not declared in this class as shown.
        trace.log(TraceLevel.DEBUG, new StringBuffer().append("getHeatseekerPolicyConfigurationFileName=").append(file).toString());
        return file ;
    }   
    
    public static void setInstrumenterFile(Path i) {
        instrumenterFile = i;
    }
    
    public static Path getInstrumenterFile() {
        return instrumenterFile;
    }

    public static void setInstrumenterFileName(String i) {
        instrumenterFileName = i;
    }
    
    public static String getInstrumenterFileName() {
        return instrumenterFileName;
    }
    
    public static void setWorkTimeExcludeList(String i) {
        excludeWorkTimeListFileName = i;
    }
    
    public static String getWorkTimeExcludeList() {
        return excludeWorkTimeListFileName;
    }
    
    public static void setBudgetExcludeList(String i) {
        excludeBudgetListFileName = i;
    }
    
    public static String getBudgetExcludeList() {
        return excludeBudgetListFileName;
    }
    
    public static void setSRRootIncludeList(String i) {
        includeSRRootListFileName = i;
    }
    
    public static String getSRRootIncludeList() {
        return includeSRRootListFileName;
    }
    
    public static void setShowCallData(String i) {
        showCallData = i ;
    }
    
    public static String getShowCallData() {
        return showCallData ;
    }

    /**
     * Only "true" in any case, with surrounding spaces ignored, turns analysis on. Any other
     * non-null value leaves the current setting unchanged, and null turns it off.
     */
    public static void setEnableAnalysis(String i) {
        if ( i != null)
        {
            i.trim();

            if ( StringUtilities.upper(i.trim()).equals("TRUE") )
            {
                enableAnalysis = true ;
            }
        }
        else
        {
            enableAnalysis = false ;
        }
    }
    
    public static boolean getEnableAnalysis() {
        return enableAnalysis ;
    }
    
    public static boolean isAnalysisEnabled() {
        return enableAnalysis ;
    }

    public static void setVerbose(boolean i) {
        verbose = i ;
    }
    

    public static boolean isVerbose() {
        // The verbose levels nest, so extremely verbose implies very verbose, which implies
        // verbose.
        return verbose || isVeryVerbose() || isExtremelyVerbose();
    }
    
    public static void setVeryVerbose(boolean i) {
        veryverbose = i ;
    }
    
    public static boolean isVeryVerbose() {
        return veryverbose || isExtremelyVerbose() ;
    }
    
    public static void setExtremelyVerbose(boolean i) {
        extremelyverbose = i ;
    }
    
    public static boolean isExtremelyVerbose() {
        return extremelyverbose ;
    }

    /**
     * Only "false" in any case, with surrounding spaces ignored, turns the budget off. Any other
     * non-null value leaves the setting unchanged, and null turns it back on.
     */
    public static void setUseInvocationBudget(String i) {
        if ( i != null) 
        {
            i.trim();

            if ( StringUtilities.upper(i.trim()).equals("FALSE") )
            {
                UseInvocationBudget = false;
            }
        }
        else
        {
            UseInvocationBudget = true;
        }
    }

    public static void setUseInvocationBudget(boolean i) {
        UseInvocationBudget = i;
    }
    
    public static boolean getUseInvocationBudget() {
        return UseInvocationBudget ;
    }
    
    public static boolean isUseInvocationBudgetEnabled() {
        return UseInvocationBudget ;
    }

    /**
     * Works the same way as setUseInvocationBudget(String): "false" disables the budget, null
     * enables it, and any other value changes nothing.
     */
    public static void setEnableBudget(String i) {
        if ( i != null) 
        {
            i.trim();

            if ( StringUtilities.upper(i.trim()).equals("FALSE") )
            {
                enableBudget = false;
            }
        }
        else
        {
            enableBudget = true;
        }
    }
    
    public static void setEnableBudget(boolean i) {
        enableBudget = i;
    }
    
    public static boolean getEnableBudget() {
        return enableBudget ;
    }
    public static boolean isBudgetEnabled() {
        return enableBudget ;
    }
    
    public static void column(TabularContentWriter log_csv_writer, String chars) throws IOException {
        // Writes the whole string as one column.
        log_csv_writer.column(chars.toCharArray(), 0, chars.length());
    }

    /**
     *
     * truncate the number to 2 decimal digits
     * @param number number to be formated of type double
     * @return the formated result  of type double
     *
     */
    public static double format(double number) {
        // The int cast truncates toward zero instead of rounding. Example: 3.14159 gives 3.14 and
        // -2.567 gives -2.56. Values beyond about 21 million overflow the int.
        int x = (int) (number * 100);
        double num = x / 100.0;
        return num;
    }

    private static void writeSingleRow(TabularContentWriter writer, String stringToWrite) throws IOException {
        writer.startRow();
        column(writer, stringToWrite);
        writer.endRow();
    }

    /**
     * Class.forName runs for each new instance, so the constructor declares the checked exception
     * it can throw.
     */
    public static class SurveyCalibrationDepthOfViewDataSorter implements Comparator {

        final Class mmclass = Class.forName("com.sydalia.javaperf.heatseeker.model.MethodModel");
        final Class mimclass = Class.forName("com.sydalia.javaperf.heatseeker.model.MethodInvocationModel");
        final Class sclass = Class.forName("java.lang.String");

        public SurveyCalibrationDepthOfViewDataSorter() throws Exception {
        }

        /**
         * Orders method data by descending invocation count, then by key.
         * String arguments are looked up in allMethodsWithSignatureHashMap.
         */
        public int compare(Object o1, Object o2) {

            Object m1 = null;
            Object m2 = null;
            long cnt1 = 0;
            long cnt2 = 0;
            String key1 = null ;
            String key2 = null ;

            // A String argument is a key into allMethodsWithSignatureHashMap, and the key itself
            // is kept as the tie-breaker. A key with no entry leaves the count at 0.
            if (sclass.isInstance(o1)) {
                m1 = allMethodsWithSignatureHashMap.get(o1);
                key1 = (String)o1 ;
            } else {
                // Leave in incoming MethodModel or MethodInvocationModel
                m1 = o1;
            }
            if (sclass.isInstance(o2)) {
                m2 = allMethodsWithSignatureHashMap.get(o2);
                key2 = (String)o2 ;
            } else {
                // Leave in incoming MethodModel or MethodInvocationModel
                m2 = o2;
            }

            /** Get the incoming object's count */
            if (mmclass.isInstance(m1)) {
                MethodModel mmodel = (MethodModel) m1;
                if (mmodel != null) {
                    cnt1 = mmodel.getInvocationCount();
                }
                // The model's own key is used only when the argument was a model, not a String
                // key.
                if (key1 == null ) { key1 = (String) mmodel.key() ; }
            } else {
                MethodInvocationModel mimodel = (MethodInvocationModel) m1;
                if (mimodel != null) {
                    cnt1 = mimodel.getInvocationCount();
                }
                if (key1 == null ) { key1 = (String) mimodel.key() ; }
            }
            if (mmclass.isInstance(m2)) {
                MethodModel mmodel = (MethodModel) m2;
                if (mmodel != null) {
                    cnt2 = mmodel.getInvocationCount();
                }
                if (key2 == null) { key2 = (String) mmodel.key(); }
            } else {
                MethodInvocationModel mimodel = (MethodInvocationModel) m2;
                if (mimodel != null) {
                    cnt2 = mimodel.getInvocationCount();
                }
                if (key2 == null ) { key2 = (String) mimodel.key() ; }
            }

            int returnInt = 0 ;

            // Higher counts sort first
            if (cnt1 == cnt2) {
                // If the counts are the same, then sort by key
                returnInt = (key1.compareTo(key2)) ;
            }
            else
            {
                if (cnt1 > cnt2) {
                    returnInt = -1;
                }
                else
                {
                    returnInt = 1 ;
                }
            }
            return returnInt ;
        }

        public boolean equals(Object obj) {
            // This delegates to obj.equals, so a null argument throws NullPointerException.
            return obj.equals(this);
        }
    }

} // end AnalysisUtilities class
