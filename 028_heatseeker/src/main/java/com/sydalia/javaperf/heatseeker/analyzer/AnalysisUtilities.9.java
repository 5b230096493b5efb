package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities
{
    private static ArrayList interestingExecTimeMethodArrayList = null;
    private static ArrayList SRsubgraphMethodList = null;
    private static ArrayList OthersubgraphMethodList = null;
    private static HashMap threadNodeBeenThereMap = null;
    private static HashMap srNodeBeenThereMap = null;
    public static InvocationBudget sr_budget = null;
    public static InvocationBudget threads_budget = null;
    public static ExceededBudgetException sr_exceeded_budget = null;
    public static ExceededBudgetException threads_exceeded_budget = null;
    private static TabularContentWriter log_csv_writer = null;
    private static BufferedWriter runtimestatus_writer = null;
    public static HeatseekerPolicyConfiguration config = null;
    public static AnalysisCSV_XMLWriter analysis_csv_xml_writer = null;
    /**
     * This long shares its name with the InvocationBudget type; in expressions the simple name
     * refers to this field, while the budget parameters keep the type.
     */
    private static long InvocationBudget = 100000;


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
}
