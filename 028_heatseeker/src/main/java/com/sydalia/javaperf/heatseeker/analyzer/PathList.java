/*
 * Holds an ordered path of PathItem steps, each pairing a callee with a caller, and acts on it by
 * position. Items come in through append, prepend or append_all and are read back through get,
 * size and iterator. print walks the list and gives each item its index as a depth.
 * instrument_one_level_fixedcaller takes the item at one index and passes its callee, caller and
 * indirect-invocation data to AnalysisUtilities, which instruments them against an
 * InvocationBudget. The exclusion list, the caller-conditional switch and the verbose flag it
 * consults are all static state of AnalysisUtilities.
 */
package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class PathList {
    ArrayList pathlist;
    String message = "";
    long count;
    long exectime;
    long worktime;
    long totalcount;
    long totalexectime;
    long totalworktime;
    double pctcount;
    double pctexectime;
    double pctworktime;
    
    PathList(String msg)
    {
        pathlist = new ArrayList();
        // message starts as an empty string, so the result equals msg; a null msg makes
        // String.concat throw NullPointerException.
        message = message.concat(msg);
    }
    
    void append(Object o)
    {
        pathlist.add(o);
    }
    
    /**
     * Adds each item's dup() instead of the item itself; every element of p must be a PathItem or
     * the cast throws ClassCastException.
     */
    void append_all(PathList p)
    {
        Iterator pathIterator = p.iterator();
        while (pathIterator.hasNext())
        {
            PathItem i = (PathItem) pathIterator.next();
            append(i.dup());
        }
    }
    
    void prepend(Object o)
    {
        // Inserting at index 0 shifts every existing element one place toward the end.
        pathlist.add(0, o);
    }
    
    /**
     * An out-of-range index, negative or at least size(), yields null instead of throwing, so
     * callers can test whether a level exists with a plain null check.
     */
    Object get(int idx)
    {
        try
        {
            return pathlist.get(idx);
        } catch (IndexOutOfBoundsException re)
        {
            return null;
        }
    }
    
    int size()
    {
        return pathlist.size();
    }
    
    Iterator iterator()
    {
        return pathlist.iterator();
    }
    
    void print(TabularContentWriter log_csv_writer) throws IOException
    {
        // The first item prints at depth 0, the next at 1 and so on, so each item's depth is its
        // index in the list.
        int depth = 0;
        Iterator pathIterator = iterator();
        while (pathIterator.hasNext())
        {
            PathItem i = (PathItem) pathIterator.next();
            i.print(log_csv_writer, depth++);
        }
    }
    
    /**
     * Delegates to the four-argument overload with the same writer, level, message and budget.
     */
    boolean instrument_one_level_fixedcaller(TabularContentWriter log_csv_writer, int level, String msg, InvocationBudget budget, boolean isCallerFixed) throws Exception, ExceededBudgetException
    {
        return instrument_one_level_fixedcaller(log_csv_writer, level, msg, budget);
    }
    
    /**
     * Returns false without logging when no item sits at level or the item lacks a callee or
     * caller. Returns false after logging a POLICY EXCLUDE line when the caller's key is in the
     * budget exclusion list. Otherwise the result is whatever addInstrumentCallsFromMethodToMethod
     * reports.
     */
    boolean instrument_one_level_fixedcaller(TabularContentWriter log_csv_writer, int level, String msg, InvocationBudget budget) throws Exception, ExceededBudgetException
    {
        boolean instrumented = false;
        if (get(level) != null)
        {
            PathItem i = (PathItem) get(level);
            if (i == null || i.callee == null || i.caller == null) return false;
            
            //check if the caller is in the budget exclusion list
            if (AnalysisUtilities.excludeBudgetList.get(i.caller.key()) != null)
            {
                AnalysisUtilities.analysis_csv_xml_writer.write_param("POLICY EXCLUDE method", (String) i.caller.key(), log_csv_writer);
                return false;
            }
            
            //without caller-conditional instrumentation, fall back to callee-only instrumentation
            boolean _isCallerConditionalEnabled = AnalysisUtilities.isCallerConditionalEnabled(i.callee, i.caller, i.indirectinvocation);
            if (!_isCallerConditionalEnabled)
            {
                msg = msg + " Survey callee only conversion";
                instrumented = AnalysisUtilities.addInstrumentCallsFromMethodToMethod(i.callee, i.caller, i.indirectinvocation, msg, budget, true);
            } else
            {
                instrumented = AnalysisUtilities.addInstrumentCallsFromMethodToMethod(i.callee, i.caller, i.indirectinvocation, msg, budget, false);
            }
            // The verbose row is written whether or not instrumentation succeeded, and the
            // remaining budget is read after the call, so it shows the state that attempt left.
            if (AnalysisUtilities.isVerbose())
            {
                log_csv_writer.startRow();
                AnalysisUtilities.column(log_csv_writer, Long.toString(i.caller.getInvocationCount())); /*Invkn Count (Self)*/
                AnalysisUtilities.column(log_csv_writer, Long.toString(i.caller.getExecutionTime())); /*Exec Time (Self)*/
                AnalysisUtilities.column(log_csv_writer, ""); /*Time/Invkn*/
                AnalysisUtilities.column(log_csv_writer, ""); /*Exclusion Candidate*/
                AnalysisUtilities.column(log_csv_writer, ""); /*Callee Share of Budget*/
                AnalysisUtilities.column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(i.caller.getCalleeModel())); /*Method Categories*/
                AnalysisUtilities.column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining())); /*Budget Remaining*/
                AnalysisUtilities.column(log_csv_writer, ""); /*Node ID*/
                AnalysisUtilities.column(log_csv_writer, "" + i.callee.key()); /*Callee Name*/
                AnalysisUtilities.column(log_csv_writer, " > "); /*Calls*/
                AnalysisUtilities.column(log_csv_writer, "" + i.caller.key()); /*Caller Name*/
                AnalysisUtilities.column(log_csv_writer, ""); /*Invkn Count for this context*/
                AnalysisUtilities.column(log_csv_writer, ""); /*Exec Time for this context*/
                AnalysisUtilities.column(log_csv_writer, ""); /*Time/Invkn for this context*/
                AnalysisUtilities.column(log_csv_writer, ""); /*Ind (inst,exc)*/
                AnalysisUtilities.column(log_csv_writer, ""); /*Cond (inst,exc)*/
                AnalysisUtilities.column(log_csv_writer, msg); /*Message*/
                log_csv_writer.endRow();
            }
        }
        return instrumented;
    }
}
