package com.sydalia.javaperf.heatseeker.analyzer;
import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities
{
	private static TabularContentWriter log_csv_writer = null;

	/**
	 * Recursively walks a call-path to collect every method underneath this one.
	 *
	 * Nodes on the far side of indirect invocations are visited but not collected.
	 */
	private static void descendCallPathCaptureComplete(final MethodModel methodModel, final ArrayList nodes, final HashMap beenThereMap, final boolean include_sleep_n_wait, int depth, String msg, boolean addworktime) throws IOException
	{
		// A method already in beenThereMap is never revisited, so cycles end here and a method
		// reached by several paths is collected only once. It is marked before its children are
		// walked so that recursion back into it returns at once.
		if (beenThereMap.get(methodModel.key()) != null) {
			return;
		}
		beenThereMap.put(methodModel.key(), methodModel);
		// Only methods reached with addworktime still true and with non-negative work time are
		// collected; the rest are still walked so their own callees can be marked as visited.
		if (addworktime && (methodModel.getWorkTime() >= 0)) {
			nodes.add(methodModel);
		}

		long invocationCount = methodModel.getInvocationCount();
		long executionTime = methodModel.getExecutionTime();
		long workTime = methodModel.getWorkTime();
		if (isVeryVerbose()) {
			log_csv_writer.startRow();
			column(log_csv_writer, Long.toString(invocationCount));
			column(log_csv_writer, Long.toString(executionTime));

			column(log_csv_writer, Long.toString(workTime));

			// The log shows work time three ways: raw, clamped at zero, and as an absolute value.
			// For example, -40 is logged as -40, 0 and 40.
			long no_negworkTime = workTime;
			if (no_negworkTime < 0) {
				no_negworkTime = 0;
			}
			column(log_csv_writer, Long.toString(no_negworkTime));

			long allworkTime = workTime;
			if (allworkTime < 0) {
				allworkTime *= -1;
			}
			column(log_csv_writer, Long.toString(allworkTime));

			if ((depth == 1) && (msg != null)) {
				column(log_csv_writer, msg);
			} else {
				column(log_csv_writer, "");
			}
			column(log_csv_writer, "");
			// One empty column per depth level indents the method key so the CSV reads as a tree.
			for (int j = 0; j < depth; j++) {
				column(log_csv_writer, "");
			}
			column(log_csv_writer, (String) methodModel.key());
			log_csv_writer.endRow();
		}

		// Descend into each invocation
		Iterator invocationModelIterator = methodModel.getMethodInvocationModels().iterator();
		// A method with no invocations is a leaf and has nothing more to walk.
		if (!invocationModelIterator.hasNext()) {
			return;
		}
		while (invocationModelIterator.hasNext()) {
			boolean addworktimebelow = addworktime;
			MethodInvocationModel invocationModel = (MethodInvocationModel) invocationModelIterator.next();
			// A hidden invocation is still walked, but nothing beneath it is collected.
			if (invocationModel.isHidden()) {
				addworktimebelow = false;
			}
			String name = invocationModel.getMethodName();
			// Calls whose names start with this prefix are skipped entirely, so nothing under them
			// is visited or collected.
			if (name.startsWith("com_sydalia_log")) {
				continue;
			}

			// The targets of an indirect caller are walked with collection turned off, three
			// levels deeper in the log. Afterwards the invocation key is stored in beenThereMap.
			// There is no continue here, so the code below still applies to this invocation.
			if (invocationModel.isIndirectCaller()) {
				addworktimebelow = false;
				if (isVeryVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "HIDING THIS INDIRECT CALLER ");
					column(log_csv_writer, methodModel.toString());
					column(log_csv_writer, invocationModel.toString());
					log_csv_writer.endRow();
				}
				Collection indirectcalls = invocationModel.getIndirectCalleeModels();
				Iterator it = indirectcalls.iterator();
				while (it.hasNext()) {
					MethodInvocationModel call = (MethodInvocationModel) it.next();
					if (isVeryVerbose()) {
						log_csv_writer.startRow();
						column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
						column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						for (int j = 0; j < depth; j++) {
							column(log_csv_writer, "");
						}
						column(log_csv_writer, "");
						column(log_csv_writer, "HIDDEN INDIRECT CALLER ");
						column(log_csv_writer, invocationModel.toString());
						column(log_csv_writer, call.toString());
						log_csv_writer.endRow();
					}
					descendCallPathCaptureComplete(call.getCalleeModel(), nodes, beenThereMap, include_sleep_n_wait, depth + 3, null, addworktimebelow);
				}
				beenThereMap.put(invocationModel.key(), invocationModel.getCalleeModel());
			}

			// Unless include_sleep_n_wait is set, sleep and wait calls are not walked. Their
			// invocation key is recorded as visited instead.
			if (!include_sleep_n_wait && (name.equals("sleep") || name.equals("wait"))) {
				if (isVeryVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "SKIPPED sleep/wait");
					column(log_csv_writer, methodModel.toString());
					column(log_csv_writer, invocationModel.toString());
					log_csv_writer.endRow();
				}
				beenThereMap.put(invocationModel.key(), invocationModel.getCalleeModel());
				continue;
			}

			// A direct call passes on the caller's addworktime, not addworktimebelow.
			descendCallPathCaptureComplete(invocationModel.getCalleeModel(), nodes, beenThereMap, include_sleep_n_wait, depth + 1, null, addworktime);
		}
	}


	/**
	 * Recursively walks a call-path to collect every method underneath this one.
	 *
	 * Nodes on the far side of indirect invocations are visited but not collected.
	 * Calls to nodes found in threadNodeMap are hidden and recorded in newRootMap
	 * instead of being descended into.
	 */
	private static void descendCallPathWithRootFilter(HashMap threadNodeMap, HashMap newRootMap, final MethodModel methodModel, final ArrayList nodes, final HashMap beenThereMap, final boolean include_sleep_n_wait, int depth, String msg, boolean addworktime) throws IOException
	{
		// This guard works the same way as in descendCallPathCaptureComplete: a method is marked
		// before its children, so each method is visited once per shared beenThereMap.
		if (beenThereMap.get(methodModel.key()) != null) {
			return;
		}
		beenThereMap.put(methodModel.key(), methodModel);
		if (addworktime && (methodModel.getWorkTime() >= 0)) {
			nodes.add(methodModel);
		}

		long invocationCount = methodModel.getInvocationCount();
		long executionTime = methodModel.getExecutionTime();
		long workTime = methodModel.getWorkTime();
		if (isVeryVerbose()) {
			log_csv_writer.startRow();
			column(log_csv_writer, Long.toString(invocationCount));
			column(log_csv_writer, Long.toString(executionTime));

			column(log_csv_writer, Long.toString(workTime));

			long no_negworkTime = workTime;
			if (no_negworkTime < 0) {
				no_negworkTime = 0;
			}
			column(log_csv_writer, Long.toString(no_negworkTime));

			long allworkTime = workTime;
			if (allworkTime < 0) {
				allworkTime *= -1;
			}
			column(log_csv_writer, Long.toString(allworkTime));

			if ((depth == 1) && (msg != null)) {
				column(log_csv_writer, msg);
			} else {
				column(log_csv_writer, "");
			}
			column(log_csv_writer, "");
			for (int j = 0; j < depth; j++) {
				column(log_csv_writer, "");
			}
			column(log_csv_writer, (String) methodModel.key());
			log_csv_writer.endRow();
		}

		// Descend into each invocation
		Iterator invocationModelIterator = methodModel.getMethodInvocationModels().iterator();
		if (!invocationModelIterator.hasNext()) {
			return;
		}
		while (invocationModelIterator.hasNext()) {
			boolean addworktimebelow = addworktime;
			MethodInvocationModel invocationModel = (MethodInvocationModel) invocationModelIterator.next();
			if (invocationModel.isHidden()) {
				addworktimebelow = false;
			}
			String name = invocationModel.getMethodName();
			if (name.startsWith("com_sydalia_log")) {
				continue;
			}

			/* Collapse call to a thread node here */
			if (threadNodeMap.get(invocationModel.key()) != null) {
				newRootMap.put(invocationModel.key(), Boolean.TRUE);
				invocationModel.setHidden(true);
				if (isVeryVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "");
					column(log_csv_writer, "CALL TO THREAD NODE 1 ");
					column(log_csv_writer, invocationModel.toString());
					log_csv_writer.endRow();
				}
				continue;
			}

			// Unlike descendCallPathCaptureComplete, this walk also marks the indirect caller and
			// each of its targets hidden on the model.
			if (invocationModel.isIndirectCaller()) {
				invocationModel.setHidden(true);
				addworktimebelow = false;
				if (isVeryVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "");
					column(log_csv_writer, "HIDING THIS INDIRECT CALLER ");
					column(log_csv_writer, invocationModel.toString());
					log_csv_writer.endRow();
				}
				Collection indirectcalls = invocationModel.getIndirectCalleeModels();
				Iterator it = indirectcalls.iterator();
				while (it.hasNext()) {
					MethodInvocationModel call = (MethodInvocationModel) it.next();
					call.setHidden(true);

					/* Collapse indirect call to a thread node here */
					if (threadNodeMap.get(call.key()) != null) {
						newRootMap.put(call.key(), Boolean.TRUE);
						if (isVeryVerbose()) {
							log_csv_writer.startRow();
							column(log_csv_writer, Long.toString(call.getInvocationCount()));
							column(log_csv_writer, Long.toString(call.getExecutionTime()));
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							column(log_csv_writer, "");
							for (int j = 0; j < depth; j++) {
								column(log_csv_writer, "");
							}
							column(log_csv_writer, "");
							column(log_csv_writer, "CALL TO THREAD NODE 2");
							column(log_csv_writer, call.toString());
							log_csv_writer.endRow();
						}
						continue;
					}

					if (isVeryVerbose()) {
						log_csv_writer.startRow();
						column(log_csv_writer, Long.toString(call.getInvocationCount()));
						column(log_csv_writer, Long.toString(call.getExecutionTime()));
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						column(log_csv_writer, "");
						for (int j = 0; j < depth; j++) {
							column(log_csv_writer, "");
						}
						column(log_csv_writer, "");
						column(log_csv_writer, "INDIRECT CALL");
						column(log_csv_writer, call.toString());
						log_csv_writer.endRow();
					}
					// Indirect targets are walked three levels deeper in the log, with collection
					// turned off.
					descendCallPathWithRootFilter(threadNodeMap, newRootMap, call.getCalleeModel(), nodes, beenThereMap, include_sleep_n_wait, depth + 3, null, addworktimebelow);
				}
				beenThereMap.put(invocationModel.key(), invocationModel.getCalleeModel());
			}

			if (!include_sleep_n_wait && (name.equals("sleep") || name.equals("wait"))) {
				if (isVeryVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(invocationModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(invocationModel.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					column(log_csv_writer, "");
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "SKIPPED sleep/wait");
					column(log_csv_writer, methodModel.toString());
					column(log_csv_writer, invocationModel.toString());
					log_csv_writer.endRow();
				}
				beenThereMap.put(invocationModel.key(), invocationModel.getCalleeModel());
				continue;
			}

			descendCallPathWithRootFilter(threadNodeMap, newRootMap, invocationModel.getCalleeModel(), nodes, beenThereMap, include_sleep_n_wait, depth + 1, null, addworktime);
		}
	}


	/**
	 * Walk the "calledFrom" hierarchy from a leaf toward its callers,
	 * recording the call paths found into allpaths.
	 * Methods not present in nodelist are not walked.
	 */
	private static void recordCalledFromCallPath100pctOfCallers(TabularContentWriter log_csv_writer, int depth, PathList allpaths, PathList inpath, final MethodModel methodModel, final Collection classModels, final HashMap beenThereMap, final HashMap nodelist) throws IOException, ExceededBudgetException
	{
		// The walk stops at a null method, at a method with no callers, and at a method outside
		// nodelist. In those cases nothing is added to allpaths.
		if (methodModel == null) {
			return;
		}

		ArrayList calledfrom = getCallersOfMethod(methodModel);
		if ((calledfrom == null) || (calledfrom.size() == 0)) {
			return;
		}

		if (nodelist.get(methodModel.key()) == null) {
			if (isExtremelyVerbose()) {
				log_csv_writer.startRow();
				column(log_csv_writer, "OutOfArea3");
				column(log_csv_writer, "" + getNodeCategory(methodModel));
				column(log_csv_writer, "" + (String) methodModel.key());
				log_csv_writer.endRow();
			}
			return;
		}

		long executionTime = 0;
		long total_exec_time = 0;

		/* Sum the execution time of all callers */
		for (int j = 0; j < calledfrom.size(); j++) {
			CalledFrom cf = (CalledFrom) calledfrom.get(j);

			executionTime = cf.invokerMethod.getExecutionTime();
			total_exec_time += executionTime;
		}

		/* Set all percentages */
		for (int j = 0; j < calledfrom.size(); j++) {
			CalledFrom cf = (CalledFrom) calledfrom.get(j);

			executionTime = cf.invokerMethod.getExecutionTime();
			double thisExecTimePct = 0.0;

			// A caller with zero or negative execution time keeps 0%. This guard also avoids
			// dividing by a zero total. For example, callers taking 30 and 10 give 75% and 25%.
			if (executionTime > 0) {
				thisExecTimePct = ((double) (executionTime) / ((double) total_exec_time)) * 100.0;
			}

			cf.setPct(thisExecTimePct);
		}

		/* Sort them from most-significant to least-significant */

		Collections.sort(calledfrom, new Comparator()
		{
			public int compare(Object lhs, Object rhs)
			{
				CalledFrom lhsCalledFrom = (CalledFrom) lhs;
				CalledFrom rhsCalledFrom = (CalledFrom) rhs;

				double diff = lhsCalledFrom.getPct() - rhsCalledFrom.getPct();

				if (diff > 0.0) {
					return -1;
				} else if (diff < 0) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		/* Record the call paths, most significant caller first. */
		PathList thispath = null;
		double pctAccum = 0;
		double stopAtPctAccum = 0;
		// At depths 1 and 2 the loop keeps going while the running total is at most 100%, which in
		// practice means every caller. Deeper down the limit is 0%, so the loop ends after the
		// first caller with a non-zero share: only the dominant caller is followed. For example,
		// at depth 3, a first caller at 60% brings the total to 60 and the loop stops after it.
		if ((depth == 1) || (depth == 2)) {
			stopAtPctAccum = 100.0;
		} else {
			stopAtPctAccum = 0.0;
		}
		for (Iterator it = calledfrom.iterator(); it.hasNext() && (pctAccum <= stopAtPctAccum);)
		{
			CalledFrom cf = (CalledFrom) it.next();

			pctAccum += cf.getPct();
			// At depth 3 and beyond, callers with a 0% share are skipped. They do not end the
			// loop.
			if ((depth > 2) && (cf.getPct() == 0.0) && (stopAtPctAccum == 0.0)) {
				continue;
			}

			// At depth 1 each caller starts a fresh path from the leaf, and that path is added to
			// allpaths.
			if (depth == 1) {
				thispath = inpath = new PathList("" + methodModel.getWorkTimePct() + "% " + methodModel.key() + " total work time ");
				inpath.append(new PathItem(methodModel, null, null, "leaf"));
				allpaths.append(inpath);
			}

			if (cf.indirectinvocation != null) {
				// Indirect invocations that were never called are left out of the paths.
				if (cf.indirectinvocation.getInvocationCount() == 0) {
					continue;
				}

				if (isVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(cf.indirectinvocation.getInvocationCount()));
					column(log_csv_writer, Long.toString(cf.indirectinvocation.getInvocationCount()));
					column(log_csv_writer, Long.toString(cf.indirectinvocation.getExecutionTime()));
					column(log_csv_writer, "");
					column(log_csv_writer, Double.toString(cf.getPct()));
					column(log_csv_writer, "");
					column(log_csv_writer, "" + cf.indirectinvocation.isIndirectCaller());
					column(log_csv_writer, "" + cf.indirectinvocation.isIndirectCallee());
					column(log_csv_writer, "" + getNodeCategory(cf.indirectinvocation.getCalleeModel()));
					column(log_csv_writer, "" + depth);
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "" + cf.indirectinvocation.key());
					log_csv_writer.endRow();
				}
				// This changes depth for the rest of this iteration and for every later caller in
				// this loop, not just for this indirect caller.
				depth++;
				if (isVerbose()) {
					log_csv_writer.startRow();
					column(log_csv_writer, Long.toString(cf.invokerMethod.getInvocationCount()));
					column(log_csv_writer, Long.toString(cf.invocation.getInvocationCount()));
					column(log_csv_writer, Long.toString(cf.invokerMethod.getExecutionTime()));
					column(log_csv_writer, Long.toString(cf.invokerMethod.getWorkTime()));
					column(log_csv_writer, Double.toString(cf.getPct()));
					column(log_csv_writer, "");
					column(log_csv_writer, "" + cf.invocation.isIndirectCaller());
					column(log_csv_writer, "" + cf.invocation.isIndirectCallee());
					column(log_csv_writer, "" + getNodeCategory(cf.invokerMethod));
					column(log_csv_writer, "" + depth);
					for (int j = 0; j < depth; j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "" + cf.invokerMethod.key());
					log_csv_writer.endRow();
				}
			} else if (isVerbose()) {
				// Callers with zero invocations are skipped only when verbose logging is on.
				// Otherwise they still go into the path.
				if (cf.invokerMethod.getInvocationCount() == 0) {
					continue;
				}

				log_csv_writer.startRow();
				column(log_csv_writer, Long.toString(cf.invokerMethod.getInvocationCount()));
				column(log_csv_writer, Long.toString(cf.invocation.getInvocationCount()));
				column(log_csv_writer, Long.toString(cf.invokerMethod.getExecutionTime()));
				column(log_csv_writer, Long.toString(cf.invokerMethod.getWorkTime()));
				column(log_csv_writer, Double.toString(cf.getPct()));
				column(log_csv_writer, "");
				column(log_csv_writer, "" + cf.invocation.isIndirectCaller());
				column(log_csv_writer, "" + cf.invocation.isIndirectCallee());
				column(log_csv_writer, "" + getNodeCategory(cf.invokerMethod));
				column(log_csv_writer, "" + depth);
				for (int j = 0; j < depth; j++) {
					column(log_csv_writer, "");
				}
				column(log_csv_writer, "" + cf.invokerMethod.key());
				log_csv_writer.endRow();
			}

			if ((cf.invokerMethod != null) && (cf.indirectinvocation != null)) {
				// At depth 2 each caller branches into its own copy of the incoming path. Deeper
				// levels extend the incoming path in place, because only one caller is followed
				// there.
				if (depth == 2) {
					thispath = new PathList("" + methodModel.getWorkTimePct() + "% " + methodModel.key() + " total work time ");
					thispath.append_all(inpath);
					allpaths.append(thispath);
				} else {
					thispath = inpath;
				}
				thispath.append(new PathItem(cf.invokerMethod, cf.indirectinvocation, cf.invocation, "Indirect call"));
			} else if ((cf.invokerMethod != null) && (cf.invocation != null)) {
				if (depth == 2) {
					thispath = new PathList("" + methodModel.getWorkTimePct() + "% " + methodModel.key() + " total work time ");
					thispath.append_all(inpath);
					allpaths.append(thispath);
				} else {
					thispath = inpath;
				}
				thispath.append(new PathItem(cf.invokerMethod, cf.invocation, null, "Direct call"));
			}

			/* Skip direct self-recursion */
			if (cf.invokerMethod.key().equals(cf.invocation.key())) {
				if (isVerbose()) {
					log_csv_writer.startRow();
					for (int j = 0; j < (depth + 9); j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "");
					column(log_csv_writer, "CF CYCLE DETECTED");
					log_csv_writer.endRow();
				}
				continue;
			}

			/* Visit each caller only once. */
			String key = (String) cf.invokerMethod.key();

			// Reaching a caller that was already visited returns from the whole method, so any
			// remaining callers at this level are not walked.
			if (beenThereMap.get(key) != null) {
				if (isVerbose()) {
					log_csv_writer.startRow();
					for (int j = 0; j < (depth + 10); j++) {
						column(log_csv_writer, "");
					}
					column(log_csv_writer, "CF BEEN THERE (" + key + ")");
					log_csv_writer.endRow();
				}
				return;
			}
			// Callers are marked with Boolean.TRUE before the recursion, so a cycle further up
			// returns instead of looping.
			beenThereMap.put(key, Boolean.TRUE);
			recordCalledFromCallPath100pctOfCallers(log_csv_writer, depth + 1, allpaths, thispath, cf.invokerMethod, classModels, beenThereMap, nodelist);
		}
	}

}
