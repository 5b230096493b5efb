package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AnalysisUtilities
{
	public static HashMap excludeBudgetList = null;

	private static ArrayList SRsubgraphMethodList = null;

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

	private static long InvocationBudget = 100000L;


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
}
