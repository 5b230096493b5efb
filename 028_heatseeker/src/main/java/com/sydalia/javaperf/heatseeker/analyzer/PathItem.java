/*
 * PathItem is one step of a call path being traced back through the call tree: a callee method
 * model, optionally the invocation model that records the caller->callee edge, and optionally a
 * third indirect invocation. Analysis code copies steps with dup(), matches them with equals(),
 * and writes CSV debug rows through TabularContentWriter's startRow/column/endRow sequence. The
 * instrument, ignore and disable methods first check the exclude or include policy maps held
 * statically in AnalysisUtilities. Only if no policy entry blocks the step do they call the
 * matching AnalysisUtilities helper with the budget, then set is_instrumented or is_ignored. The
 * case handled depends on which of callee and caller are non-null: callee alone acts on the whole
 * method, both act on the single call edge.
 */
package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

import java.io.IOException;
import java.util.HashMap;

import static com.sydalia.javaperf.heatseeker.analyzer.AnalysisUtilities.*;

/**
 *
 * class helps with the backtracing of the tree, and print info for debugging
 */
public class PathItem {

    /**
     * Method model at the called end of this step; its key() is what the policy maps are looked up
     * by in the method-level cases, and null means no method is attached.
     */
    public MethodModel callee = null;
    /**
     * Invocation model for the caller->callee edge, not a method; its own invocation count and
     * execution time fill the caller columns of the rows, and its key() is checked against
     * excludeBudgetList for invocation-level exclusion.
     */
    public MethodInvocationModel caller = null;
    /**
     * Optional extra invocation passed through to the conversion helpers and compared in equals();
     * null when the step has no indirect link.
     */
    public MethodInvocationModel indirectinvocation = null;
    /**
     * Starts empty and the constructor appends its argument; setMsg replaces it outright.
     */
    public String message = "";
    /**
     * Set to true after any instrument call reaches its helper, whatever the helper returned, so
     * it records an attempt rather than success.
     */
    public boolean is_instrumented = false;
    /**
     * Set by both ignore_callee_or_caller and disable_callee_or_caller; the two actions share this
     * one flag.
     */
    public boolean is_ignored = false;
    /**
     * Copied by dup() but not read by print(writer, depth), which takes the indentation as a
     * parameter instead.
     */
    public int depth = 0;

    /**
     * msg must be non-null, because String.concat throws NullPointerException on a null argument;
     * appending to "" gives a copy equal to msg.
     */
    PathItem(MethodModel _invokermethod, MethodInvocationModel _invocation, MethodInvocationModel _indirectinvocation,String msg) {
        callee = _invokermethod;
        caller = _invocation;
        this.indirectinvocation = _indirectinvocation;
        message = message.concat(msg);
    }

    /**
     * Shallow copy: the three model references are shared with the original, while flags, depth
     * and message text are carried over so the copy compares equal to this item.
     */
    PathItem dup() {
        PathItem p = new PathItem(this.callee,this.caller,indirectinvocation,this.message);
        p.is_instrumented = this.is_instrumented;
        p.is_ignored = this.is_ignored;
        p.depth = this.depth;
        return p;
    }

    // "caller" is the methodinvocationmodel that records the caller->callee relationship
    public boolean equals(Object o) {
        // Equality is reference identity of all three links, not model equality. The unchecked
        // cast expects a PathItem, so another type throws ClassCastException and a null argument
        // throws NullPointerException.
        PathItem that = (PathItem)o;
        if ((this.caller == that.caller) && 
            (this.callee == that.callee) &&
            (this.indirectinvocation == that.indirectinvocation))
            return true;
        else
            return false;
    }

    public void setMsg(String msg) {
        this.message = msg;
    }

    void print(TabularContentWriter log_csv_writer) throws IOException  {
        // Percentage of the callee's total execution time spent through this caller edge.
        double p = 0;
        // Row layout: callee count, callee time, caller count, caller time, percentage, two empty
        // cells, callee key, caller key; any missing side leaves its cells empty so the columns
        // stay aligned.
        log_csv_writer.startRow();
        if (callee != null)
        column(log_csv_writer,Long.toString(callee.getInvocationCount()));
        else
        column(log_csv_writer,"");
        if (callee != null)
        column(log_csv_writer,Long.toString(this.callee.getExecutionTime()));
        else
        column(log_csv_writer,"");
        if (caller != null)
        column(log_csv_writer,Long.toString(this.caller.getInvocationCount()));
        else
        column(log_csv_writer,"");
        if (caller != null)
        column(log_csv_writer,Long.toString(this.caller.getExecutionTime()));
        else
        column(log_csv_writer,"");
        // The zero check keeps the percentage cell empty instead of printing Infinity or NaN.
        // Example: caller time 250 and callee time 1000 give 250/1000*100 = 25.0.
        if (caller != null && callee != null && callee.getExecutionTime() != 0){
            p = (double)this.caller.getExecutionTime()/(double)this.callee.getExecutionTime()*100;
            column(log_csv_writer,Double.toString(p));
        }
        else {
            column(log_csv_writer,"");
        }
        // Two empty cells sit between the percentage and the keys.
        column(log_csv_writer,"");
        column(log_csv_writer,"");
        if (callee != null)
        column(log_csv_writer,""+callee.key());
        else
        column(log_csv_writer,"");
        if (caller != null)
        column(log_csv_writer,""+this.caller.key());
        else
        column(log_csv_writer,"");
        log_csv_writer.endRow();
    }

    /**
     * Writes nothing unless both links are set and depth is non-negative. Unlike the other print,
     * times come before counts here.
     */
    void print(TabularContentWriter log_csv_writer, int depth) throws IOException  {
        if (this.caller != null && this.callee != null && depth >=0) {
            double p = 0;
            log_csv_writer.startRow();
            // Example: caller time 40 against callee time 200 gives 20.0.
            p = (double)this.caller.getExecutionTime()/(double)this.callee.getExecutionTime()*100;
            column(log_csv_writer,Long.toString(this.callee.getExecutionTime()));
            column(log_csv_writer,Long.toString(this.callee.getInvocationCount()));
            column(log_csv_writer,Long.toString(this.caller.getExecutionTime()));
            column(log_csv_writer,Long.toString(this.caller.getInvocationCount()));
            column(log_csv_writer,Double.toString(p));
            // One empty cell per depth level indents the message, so depth 3 puts three blanks
            // before it and shifts the key columns right by three.
            for (int j = 0; j < depth; j++) {
                column(log_csv_writer,"");
            }
            column(log_csv_writer,""+message);
            column(log_csv_writer,""+this.callee.key());
            column(log_csv_writer,""+this.caller.key());
            // The indirect key is appended only when present, so rows for the same depth can
            // differ in length by one cell.
            if (this.indirectinvocation != null) {
                column(log_csv_writer,""+this.indirectinvocation.key());
            }
            log_csv_writer.endRow();
        }
    }

    // Instrument calls to callee from caller; the boolean flag is ignored
    boolean instrument_fixedcaller(TabularContentWriter log_csv_writer, String msg, InvocationBudget budget,boolean survey_mode) throws Exception,ExceededBudgetException {
        // survey_mode is discarded; both overloads behave the same.
        return instrument_fixedcaller(log_csv_writer, msg,  budget);
    }

    // Instrument calls to callee from caller
    boolean instrument_fixedcaller(TabularContentWriter log_csv_writer, String msg, InvocationBudget budget) throws Exception,ExceededBudgetException {
        boolean instrumented = false;
        // Both links are required; a step with either one missing returns false without logging.
        if (this.callee != null && this.caller != null)  {
            // An edge or callee never invoked is skipped before any policy lookup, helper call or
            // row.
            if (this.caller.getInvocationCount() == 0 || this.callee.getInvocationCount() == 0) {
                return false;
            }

            // Invocation-level exclusion is keyed by the caller invocation's key; a hit is logged
            // through write_param and stops before any conversion.
            if (excludeBudgetList.get(this.caller.key()) != null) {
                analysis_csv_xml_writer.write_param("POLICY EXCLUDE invocation",(String) this.caller.key(),log_csv_writer);
                return false;
            }

            // convert to conditional when eligible
            boolean _isCallerConditionalEnabled = isCallerConditionalEnabled(this.callee, this.caller, this.indirectinvocation);
            // The eligibility result is inverted into the helper's last argument: true when
            // caller-side conditional conversion is not allowed, false when it is. The suffix
            // added to msg is carried into both the helper and the verbose row.
            if(!_isCallerConditionalEnabled) {
                // If conversion not eligible then no caller side survey.
                msg = msg + " Survey callee only conversion";
                // If conversion not eligible then callee side conversion
                instrumented = addInstrumentCallsFromMethodToMethod(this.callee, this.caller, this.indirectinvocation, msg, budget, true);
                this.is_instrumented = true;
            }
            else {
                // If conversion eligible then callee or caller side conversion
                instrumented = addInstrumentCallsFromMethodToMethod(this.callee, this.caller, this.indirectinvocation, msg, budget, false);
                this.is_instrumented = true;
            }
            // Verbose row: callee count and time, caller count and time, blank, category of the
            // caller's callee model, remaining budget, blank, callee key, ">", caller key, six
            // blanks, message. budget is dereferenced without a null check here, so verbose runs
            // need a non-null budget.
            if (isVerbose())  {
                log_csv_writer.startRow();
                column(log_csv_writer,Long.toString(this.callee.getInvocationCount()));
                column(log_csv_writer,Long.toString(this.callee.getExecutionTime()));
                column(log_csv_writer,Long.toString(this.caller.getInvocationCount()));
                column(log_csv_writer,Long.toString(this.caller.getExecutionTime()));
                column(log_csv_writer,"");
                column(log_csv_writer,""+getNodeCategory(this.caller.getCalleeModel()));
                column(log_csv_writer,Long.toString(budget.getInvocationBudgetRemaining()));
                column(log_csv_writer,"");
                column(log_csv_writer,""+this.callee.key());
                column(log_csv_writer," > ");
                column(log_csv_writer,""+this.caller.key()); 
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,msg);
                log_csv_writer.endRow();
            }
            // Returns the helper's result, which may be false even though is_instrumented was set
            // above.
            return instrumented;
        }
        return false;
    }

    // Returns true if calls to this node should be instrumented in the context of its parent
    // If nodelist is null then it always returns true
    boolean ok_to_instrument_in_callee(HashMap nodelist) {
        // A null map means no restriction; otherwise the callee's key must be present as a map key
        // with a non-null value.
        if (nodelist == null) {
            return true;
        }
        if (this.callee == null) {
            return false;
        }

        if (nodelist.get(this.callee.key()) != null) {
            return true;
        }
        else {
            return false;
        }
    }

    // Instrument calls to the node from caller OR callee; the boolean flag is ignored
    boolean instrument_callee_or_caller(TabularContentWriter log_csv_writer, String msg, InvocationBudget budget, boolean survey_mode) throws Exception,ExceededBudgetException  {
        // survey_mode is discarded; both overloads behave the same.
        return instrument_callee_or_caller(log_csv_writer, msg,  budget);
    }

    // Instrument calls to the node from caller OR callee
    boolean instrument_callee_or_caller(TabularContentWriter log_csv_writer, String msg, InvocationBudget budget) throws Exception,ExceededBudgetException  {
        boolean instrumented = false;
        // A step with a caller but no callee matches none of the branches below and falls through
        // to return false with no row.
        if (this.callee == null && this.caller == null) {
            return false;
        }
        else if (this.callee != null && this.caller == null) {

            // Method-level exclusion is keyed by the callee's key.
            if (excludeBudgetList.get(this.callee.key()) != null) {
                analysis_csv_xml_writer.write_param("POLICY EXCLUDE method",(String) this.callee.key(), log_csv_writer);
                return false;
            }

            // With no caller edge the whole callee method is instrumented, not a single call site.
            instrumented = addInstrumentMethod(this.callee, msg, budget);
            this.is_instrumented = true;
            if (isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer,Long.toString(this.callee.getInvocationCount()));
                column(log_csv_writer,Long.toString(this.callee.getExecutionTime()));
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,""+getNodeCategory(this.callee));
                // Null budget is tolerated in this row, written as the text "null".
                if (budget != null) {
                    column(log_csv_writer,Long.toString(budget.getInvocationBudgetRemaining()));
                }
                else {
                    column(log_csv_writer,"null");
                }
                column(log_csv_writer,"");
                column(log_csv_writer,""+this.callee.key());
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,msg);
                log_csv_writer.endRow();
            }
        }
        else if (this.callee != null && this.caller != null) {

            // The callee is checked against the exclude list first, then the caller invocation, so
            // either entry alone blocks instrumenting the edge.
            if (excludeBudgetList.get(this.callee.key()) != null) {
                analysis_csv_xml_writer.write_param("POLICY EXCLUDE method",(String) this.callee.key(),log_csv_writer);
                return false;
            }

            if (excludeBudgetList.get(this.caller.key()) != null) {
                analysis_csv_xml_writer.write_param("POLICY EXCLUDE invocation",(String) this.caller.key(), log_csv_writer);
                return false;
            }

            // convert to conditional when eligible
            boolean _isCallerConditionalEnabled = isCallerConditionalEnabled(this.callee, this.caller, this.indirectinvocation);
            // Same eligibility inversion as in instrument_fixedcaller: ineligible steps pass true
            // and gain the survey suffix in msg.
            if(!_isCallerConditionalEnabled) {
                // instrument a callee but don't survey caller
                msg = msg + " Survey callee only conversion";
                // If conversion not eligible then callee side conversion
                instrumented = addInstrumentCallsFromMethodToMethod(this.callee, this.caller, this.indirectinvocation, msg, budget, true);
                this.is_instrumented = true;
            }
            else {
                // If conversion eligible then callee or caller side conversion
                instrumented = addInstrumentCallsFromMethodToMethod(this.callee, this.caller, this.indirectinvocation, msg, budget, false);
                this.is_instrumented = true;
            }

            // Verbose row for an edge: caller count and time, caller's category, budget or "null",
            // callee > caller > indirect key (or a placeholder), then the eligibility flag and the
            // message.
            if (isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,Long.toString(this.caller.getInvocationCount()));
                column(log_csv_writer,Long.toString(this.caller.getExecutionTime()));
                column(log_csv_writer,"");
                column(log_csv_writer,""+getNodeCategory(this.caller.getCalleeModel()));
                if (budget != null) {
                    column(log_csv_writer,Long.toString(budget.getInvocationBudgetRemaining()));
                }
                else {
                    column(log_csv_writer,"null");
                }
                column(log_csv_writer,"");
                column(log_csv_writer,""+this.callee.key());
                column(log_csv_writer,">");
                column(log_csv_writer,""+this.caller.key());
                column(log_csv_writer,">");
                if (this.indirectinvocation!=null)
                column(log_csv_writer,""+this.indirectinvocation.key());
                else
                column(log_csv_writer,"indirectinvocation = null");
                column(log_csv_writer,"");
                column(log_csv_writer,"_isCallerConditionalEnabled="+_isCallerConditionalEnabled);
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,msg);
                log_csv_writer.endRow();
            }
        }
        // Stays false when policy blocked nothing but no branch matched.
        return instrumented;
    }


    // Instrument the callee method itself
    boolean instrument_callee(TabularContentWriter log_csv_writer, String msg, InvocationBudget budget) throws Exception,ExceededBudgetException  {
        boolean instrumented = false;
        // Unlike instrument_callee_or_caller, a caller edge is ignored here and the callee method
        // is always instrumented as a whole.
        if (this.callee == null) {
            return false;
        }
        else if (this.callee != null) {

            // Exclusion uses the callee key only, as for any method-level action.
            if (excludeBudgetList.get(this.callee.key()) != null) {
                analysis_csv_xml_writer.write_param("POLICY EXCLUDE method",(String) this.callee.key(), log_csv_writer);
                return false;
            }

            instrumented = addInstrumentMethod(this.callee, msg, budget);
            this.is_instrumented = true;
            if (isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer,Long.toString(this.callee.getInvocationCount()));
                column(log_csv_writer,Long.toString(this.callee.getExecutionTime()));
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,""+getNodeCategory(this.callee));
                // budget is dereferenced unguarded, so a null budget fails here only when verbose
                // is on.
                column(log_csv_writer,Long.toString(budget.getInvocationBudgetRemaining()));
                column(log_csv_writer,"");
                column(log_csv_writer,""+this.callee.key());
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,"");
                column(log_csv_writer,msg);
                log_csv_writer.endRow();
            }
        }
        return instrumented;
    }

    // Ignore calls to the node from caller OR callee
    boolean ignore_callee_or_caller(TabularContentWriter log_csv_writer, String msg, InvocationBudget budget) throws Exception,ExceededBudgetException  {
        boolean instrumented = false;
        // Ignore mirrors the instrument cases but uses includeSRRootList as the opposing policy:
        // an included entry cannot be ignored.
        if (this.callee == null && this.caller == null) {
            return false;
        }
        else if (this.callee != null && this.caller == null) {

            // A callee with a non-null entry in includeSRRootList is logged and kept, returning
            // false.
            if ((AnalysisUtilities.includeSRRootList.get(this.callee.key())) != null) {
                analysis_csv_xml_writer.write_param("POLICY INCLUDE method",""+this.callee.key(), log_csv_writer);
                return false;
            }

            // is_ignored is set even when ignoreMethod returns false.
            instrumented = AnalysisUtilities.ignoreMethod(this.callee, msg);
            this.is_ignored = true;
            // This row is written regardless of verbosity, and budget is dereferenced unguarded,
            // so callers must pass a non-null budget.
            log_csv_writer.startRow();
            column(log_csv_writer,Long.toString(this.callee.getInvocationCount()));
            column(log_csv_writer,Long.toString(this.callee.getExecutionTime()));
            column(log_csv_writer,"");
            column(log_csv_writer,"");
            column(log_csv_writer,"");
            column(log_csv_writer,""+getNodeCategory(this.callee));
            column(log_csv_writer,Long.toString(budget.getInvocationBudgetRemaining()));
            column(log_csv_writer,"");
            column(log_csv_writer,""+this.callee.key());
            column(log_csv_writer,"");
            log_csv_writer.endRow();
        }
        else if (this.callee != null && this.caller != null) {

            // The include lookup uses the callee key while the logged value is the caller key.
            if ((AnalysisUtilities.includeSRRootList.get(this.callee.key())) != null) {
                analysis_csv_xml_writer.write_param("POLICY INCLUDE method",""+this.caller.key(), log_csv_writer);
                return false;
            }

            // The helper receives string forms of both keys plus the caller edge's invocation
            // count, rather than the model objects.
            instrumented = AnalysisUtilities.ignoreCallsFromMethodToMethod(""+this.callee.key(), ""+this.caller.key(), this.caller.getInvocationCount(), msg);
            this.is_ignored = true;
            // Written every time, with the same non-null budget requirement as the method-level
            // row.
            log_csv_writer.startRow();
            column(log_csv_writer,"");
            column(log_csv_writer,"");
            column(log_csv_writer,Long.toString(this.caller.getInvocationCount()));
            column(log_csv_writer,Long.toString(this.caller.getExecutionTime()));
            column(log_csv_writer,"");
            column(log_csv_writer,""+getNodeCategory(this.caller.getCalleeModel()));
            column(log_csv_writer,Long.toString(budget.getInvocationBudgetRemaining()));
            column(log_csv_writer,"");
            column(log_csv_writer,""+this.callee.key());
            column(log_csv_writer,""+this.caller.key());
            log_csv_writer.endRow();
        }
        return instrumented;
    }

    // Disable calls to the node from caller OR callee
    boolean disable_callee_or_caller(TabularContentWriter log_csv_writer, String msg, InvocationBudget budget) throws Exception,ExceededBudgetException  {
        // Same shape as ignore_callee_or_caller, but the rows tolerate a null budget and the
        // helpers take model objects.
        boolean instrumented = false;
        if (this.callee == null && this.caller == null) {
            return false;
        }
        else if (this.callee != null && this.caller == null) {

            // Method-level disable is blocked when the callee key has a non-null includeSRRootList
            // entry.
            if ((AnalysisUtilities.includeSRRootList.get(this.callee.key())) != null) {
                analysis_csv_xml_writer.write_param("POLICY INCLUDE method",""+this.callee.key(), log_csv_writer);
                return false;
            }

            // is_ignored doubles as the disabled marker; there is no separate disabled flag.
            instrumented = AnalysisUtilities.disableMethod(this.callee, msg);
            this.is_ignored = true;
            log_csv_writer.startRow();
            column(log_csv_writer,Long.toString(this.callee.getInvocationCount()));
            column(log_csv_writer,Long.toString(this.callee.getExecutionTime()));
            column(log_csv_writer,"");
            column(log_csv_writer,"");
            column(log_csv_writer,"");
            column(log_csv_writer,""+getNodeCategory(this.callee));
            if (budget != null) {
                column(log_csv_writer,Long.toString(budget.getInvocationBudgetRemaining()));
            }
            else {
                column(log_csv_writer,"null");
            }
            column(log_csv_writer,"");
            column(log_csv_writer,""+this.callee.key());
            column(log_csv_writer,"");
            log_csv_writer.endRow();
        }
        else if (this.callee != null && this.caller != null) {

            // Edge-level disable checks the caller invocation's key against the include list,
            // whereas the ignore edge case checks the callee key.
            if ((AnalysisUtilities.includeSRRootList.get(this.caller.key())) != null) {
                analysis_csv_xml_writer.write_param("POLICY INCLUDE method",""+this.caller.key(), log_csv_writer);
                return false;
            }

            // The returned flag is whatever disableCallsFromMethodToMethod reports, passed back
            // unchanged.
            instrumented = AnalysisUtilities.disableCallsFromMethodToMethod(this.callee, this.caller, msg);
            this.is_ignored = true;
            log_csv_writer.startRow();
            column(log_csv_writer,"");
            column(log_csv_writer,"");
            column(log_csv_writer,Long.toString(this.caller.getInvocationCount()));
            column(log_csv_writer,Long.toString(this.caller.getExecutionTime()));
            column(log_csv_writer,"");
            column(log_csv_writer,""+getNodeCategory(this.caller.getCalleeModel()));
            // Null budget is written as the text "null" instead of failing, unlike the ignore
            // rows.
            if (budget != null) {
                column(log_csv_writer,Long.toString(budget.getInvocationBudgetRemaining()));
            }
            else {
                column(log_csv_writer,"null");
            }
            column(log_csv_writer,"");
            column(log_csv_writer,""+this.callee.key());
            column(log_csv_writer,""+this.caller.key());
            log_csv_writer.endRow();
        }
        return instrumented;
    }


}
