package com.sydalia.javaperf.heatseeker.analyzer;
import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.console.Utilities;
import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationType;
import com.sydalia.javaperf.util.io.Path;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AnalysisUtilities 
{
    public static HashMap excludeWorkTimeList  = null;
    private static HashMap allMethodsWithSignatureHashMap = null;
    private static HashMap allMethodHashMap = null;
    private static HashMap blownBudgetMethodHashMap=null;
    private static HashMap blownBudgetMethodInvocationHashMap=null;
    private static HashMap logger_call_map = null;
    private static long    logger_call_count = 0;
    private static long    logger_call_exectime = 0;
    private static double  logger_call_avg_time = 0.0;
    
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
    
    private static long InvocationBudget = 100000;
    private static TabularContentWriter log_csv_writer = null;
    private static String log_path = ".";
    public static AnalysisCSV_XMLWriter analysis_csv_xml_writer = null;
}
