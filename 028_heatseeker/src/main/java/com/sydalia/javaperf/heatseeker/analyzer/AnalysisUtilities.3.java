package com.sydalia.javaperf.heatseeker.analyzer;
import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationType;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This is a useful class which has static methods and properties used by the
 * sophisticated policy driven analysis offered by Heatseeker.  Many of the
 * key policies are located here.
 * 
 */
public class AnalysisUtilities {
    

    private static StringBuffer instrumenter_config = null;
    
    private static HashMap logger_call_map = null;
    
    private static HashMap threadNodeBeenThereMap = null;
    
    private static HashMap srNodeBeenThereMap = null;
        
    public static InvocationBudget sr_budget = null;
    public static InvocationBudget threads_budget = null;
     
    private static TabularContentWriter log_csv_writer = null;
    private static BufferedWriter runtimestatus_writer = null;
        
    public static HeatseekerPolicyConfiguration config = null;
    
    public static AnalysisCSV_XMLWriter analysis_csv_xml_writer = null;
    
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
 
}
