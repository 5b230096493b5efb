package com.sydalia.javaperf.heatseeker.analyzer;
import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.trace.TraceLevel;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities {

	// WorkTime Configuration
	public static HashMap excludeWorkTimeList = null;

	// WorkTime Analysis
	private static ArrayList interestingWorkTimeMethodArrayList = null;

	// Internal Controls
	private static HashMap threadNodeBeenThereMap = null;
	private static HashMap srNodeBeenThereMap = null;
	public static InvocationBudget sr_budget = null;
	public static InvocationBudget threads_budget = null;
	private static TabularContentWriter log_csv_writer = null;
	private static BufferedWriter runtimestatus_writer = null;
	public static HeatseekerPolicyConfiguration config = null;
	private static long InvocationBudget = 100000;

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

}
