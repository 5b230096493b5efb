package com.sydalia.javaperf.heatseeker.analyzer;
import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities {

	/**
	 * Builds a map key from the model key alone, or joins the model key and the invocation key
	 * with "~". For example, keys 12 and 7 give "12~7".
	 */
	public static String getMmAndMimKey(MethodModel methodModel, MethodInvocationModel invocationModel) {
		if (invocationModel == null)
			return "" + methodModel.key();
		return "" + methodModel.key() + "~" + invocationModel.key();
		
	}
	
	/**
	 * These maps are passed to the path recorders, one for the service-request area and one for
	 * the threads area. They stay null unless something else sets them.
	 */
	private static HashMap threadNodeBeenThereMap=null;
	private static HashMap srNodeBeenThereMap=null;

	public static InvocationBudget sr_budget=null;
	public static InvocationBudget threads_budget=null;
	public static ExceededBudgetException sr_exceeded_budget=null;
	public static ExceededBudgetException threads_exceeded_budget=null;

	private static TabularContentWriter log_csv_writer=null;
	private static BufferedWriter runtimestatus_writer=null;
	public static HeatseekerPolicyConfiguration config=null;
	public static AnalysisCSV_XMLWriter analysis_csv_xml_writer=null;
	/**
	 * This field has the same name as the InvocationBudget type. Java keeps the two apart by
	 * context.
	 */
	private static long InvocationBudget = 100000;
	
	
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


}
