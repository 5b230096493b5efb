package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.CallType;
import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities {

	public static HashMap excludeWorkTimeList = null;

	private static ArrayList interestingWorkTimeMethodArrayList = null;

	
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
	 * Used only in the summary log lines. It is separate from the budgets passed to the analysis
	 * methods.
	 */
	private static long InvocationBudget = 100000;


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
}
