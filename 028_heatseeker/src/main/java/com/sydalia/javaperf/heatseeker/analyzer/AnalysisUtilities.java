package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.console.Utilities;
import com.sydalia.javaperf.heatseeker.policy.AbstractPolicy;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import com.sydalia.javaperf.heatseeker.policy.Policy;
import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.io.Path;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

public class AnalysisUtilities
{
    private static Trace trace = Trace.getInstance(AnalysisUtilities.class);
    private static StringBuffer instrumenter_config = null;
    private static HashMap instrumentCallsFromMethodToMethodHashMap = null;
    private static HashMap instrumentCallsByMethodHashMap = null;
    private static HashMap instrumentMethodHashMap = null;
    private static HashMap ignoreMethodHashMap = null;
    private static HashMap ignoreCallsByMethodHashMap = null;
    private static HashMap ignoreCallsFromMethodToMethodHashMap = null;
    private static HashMap disableMethodHashMap = null;
    private static HashMap disableCallsByMethodHashMap = null;
    private static HashMap disableCallsFromMethodToMethodHashMap = null;

    private static long InvocationBudgetRemaining;

    public static HashMap excludeWorkTimeList = null;
    public static HashMap excludeBudgetList = null;
    public static HashMap includeSRRootList = null;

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
    private static double inputOverheadBudgetPct = 10;
    private static long InvocationBudget = 100000L;
    private static double TopNCutOffPct = 0;
    private static double BudgetCutOffPct = 0;
    private static String beginSlice = null;
    private static String defaultDirName = null;
    private static final String heatseekerPolicyConfigurationFile = "HeatseekerPolicyConfiguration.xml";
    private static String heatseekerPolicyConfigurationFileName = null;
    private static Path instrumenterFile = null;
    private static String instrumenterFileName = null;
    private static String excludeWorkTimeListFileName = null;
    private static String excludeBudgetListFileName = null;
    private static String includeSRRootListFileName = null;
    private static String showCallData = null;
    private static boolean enableAnalysis = false;
    private static boolean verbose = false;
    private static boolean veryverbose = false;
    private static boolean extremelyverbose = false;

    private static boolean UseInvocationBudget = true;
    private static boolean enableBudget = false;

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
            String defaultSetup = "com.sydalia.javaperf.heatseeker.policy.setupMultiThreadedServices";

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


} // end AnalysisUtilities class
