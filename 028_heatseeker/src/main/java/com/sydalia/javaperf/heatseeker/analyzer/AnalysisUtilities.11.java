package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Static analysis state shared by the budget calculation. Callers must set config, log_csv_writer,
 * analysis_csv_xml_writer, the method and logger maps and the subgraph lists before calling into
 * this class, because none of them are created here.
 */
public class AnalysisUtilities
{

	public static HashMap excludeBudgetList = null;
	public static HashMap includeSRRootList = null;
	private static HashMap allMethodHashMap = null;


	private static HashMap logger_call_map = null;

	private static long logger_call_count = 0;
	private static long logger_call_exectime = 0;
	private static double logger_call_avg_time = 0;

	private static long absolute_OIP_threashold_logger_call_exectime_microsecs = 0;


	private static long application_sr_worktime = 0;
	private static ArrayList SRsubgraphMethodList = null;

	private static long application_nonsr_worktime = 0;
	private static ArrayList OthersubgraphMethodList = null;
	private static ArrayList InfrasubgraphMethodList = null;

	private static HashMap threadNodeBeenThereMap = null;
	private static HashMap srNodeBeenThereMap = null;
	private static HashMap infraNodeBeenThereMap = null;

	public static InvocationBudget sr_budget = null;
	public static InvocationBudget threads_budget = null;

	private static TabularContentWriter log_csv_writer = null;
	public static HeatseekerPolicyConfiguration config = null;
	public static AnalysisCSV_XMLWriter analysis_csv_xml_writer = null;


	private static long InvocationBudget = 100000;



/**
 * Splits the application's measured work time into service-request (SR), threads and
 * infrastructure areas. It then turns each area's overhead target into a count of instrumented
 * invocations, the invocation budget, stores the results in sr_budget and threads_budget, and
 * finally instruments the methods the policy already includes.
 */
public static void calculate_budget_setupMultiThreadedServices( Collection classModels ) throws Exception
{

		System.out.println("Calculating application time using calculate_budget_setupMultiThreadedServices");

		writeSingleRow(log_csv_writer, " ");
		writeSingleRow(log_csv_writer, "Calculating application time using calculate_budget_setupMultiThreadedServices");
		writeSingleRow(log_csv_writer, " ");

		double tmpthreads_target = getInputOverheadBudget();
		// The threads area may have its own target in percent, for example 2.0 becomes 0.02. A
		// negative value, or the option being disabled, leaves the general input budget in place.
		if (config.getEnableThreadsAreaOverheadBudget() && config.getThreadsAreaOverheadBudgetPercent() >= 0.0)
			tmpthreads_target = config.getThreadsAreaOverheadBudgetPercent() * 0.01;
		// Opens the budget section. Percentages are written as 0..100, while the targets are kept
		// as fractions. The section is closed by start_end_budget(false, ...) at the end of this
		// method.
		analysis_csv_xml_writer.start_end_budget(true, getInputOverheadBudget() * 100.0, tmpthreads_target * 100.0 );


		if (isVeryVerbose())
		{
			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, " ");
			Iterator keyIterator = excludeBudgetList.keySet().iterator();
			if (keyIterator.hasNext())
				writeSingleRow(log_csv_writer, "Excluding these methods from Budget Calculation:" );

			while (keyIterator.hasNext())
			{
				String key = (String) keyIterator.next();
				writeSingleRow(log_csv_writer, (new StringBuffer()).append("").append(
						key).toString());
			}//while
			writeSingleRow(log_csv_writer, " ");

		}//if


		ArrayList resultMethodList = find_root_contexts_methods_not_calledfrom_anywhere(classModels);
		getSRNodes(classModels, resultMethodList);

		// remove duplicate roots by key
		HashMap newresultlist = new HashMap();
		Iterator resultIterator = resultMethodList.iterator();
		MethodModel mm = null;
		while (resultIterator.hasNext())
		{
			mm = (MethodModel) resultIterator.next();
			// Roots are keyed by method key, so a method reached through more than one root path
			// counts once. For equal keys the last entry wins.
			newresultlist.put(mm.key(), mm);
		}//while

		// The list is rebuilt from the map, so its order is the HashMap's order until the sort
		// below fixes it.
		resultMethodList.clear();

		resultIterator = newresultlist.keySet().iterator();
		String name = null;
		while (resultIterator.hasNext())
		{
			name = (String) resultIterator.next();
			mm = (MethodModel) newresultlist.get(name);
			resultMethodList.add(mm);
		}//while

		// sort by execution time, largest first
		Collections.sort(resultMethodList, new Comparator() {
			// Sorts by execution time in descending order. Collections.sort is stable, so roots
			// with equal times keep their relative order.
			public int compare(Object lhs, Object rhs)
			{
				MethodModel lhsModel = (MethodModel) lhs;
				MethodModel rhsModel = (MethodModel) rhs;
				double diff = lhsModel.getExecutionTime() - rhsModel.getExecutionTime();
				if (diff > 0.0)
					return -1;
				if (diff < 0.0)
					return 1;
				return 0;

			}
	});

		if (isExtremelyVerbose())
		{
			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, "Calculate application time using these roots" );
			writeSingleRow(log_csv_writer, " ");

			// write these header rows
		log_csv_writer.startRow();
		column(log_csv_writer, "Category");//row
		column(log_csv_writer, "Invocation Count");
		column(log_csv_writer, "Execution Time");
		column(log_csv_writer, "Work Time ");
		column(log_csv_writer, "isIndirectCaller");
		column(log_csv_writer, "isInstrumented");
		column(log_csv_writer, "method");
		log_csv_writer.endRow();
		}

		writeSingleRow(log_csv_writer, "");

		for (int i = 0; i < resultMethodList.size(); i++)
		{
			MethodModel methodModel = (MethodModel) resultMethodList.get(i);
			// A root goes to the SR area only when it is an HTTP or EJB entry point. Every other
			// root goes to the threads area.
			if (isHttp(methodModel) || isEjb(methodModel))
			{
				// These static lists are only appended to here, never reset.
				SRsubgraphMethodList.add(methodModel);
				if (isExtremelyVerbose())
				{
					log_csv_writer.startRow();
					column(log_csv_writer, "SR=");//row
					column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
					column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
					column(log_csv_writer, "" + methodModel.isIndirectCaller());
					column(log_csv_writer, "" + methodModel.isInstrumented());
					column(log_csv_writer, (String) methodModel.key());
					log_csv_writer.endRow();
				}
			} else
			{
				OthersubgraphMethodList.add(methodModel);
				if (isExtremelyVerbose())
				{
					log_csv_writer.startRow();
					column(log_csv_writer, "Threads=");//row
					column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
					column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
					column(log_csv_writer, "" + methodModel.isIndirectCaller());
					column(log_csv_writer, "" + methodModel.isInstrumented());
					column(log_csv_writer, (String) methodModel.key());
					log_csv_writer.endRow();
				}
			}//if
		}//for

		threadNodeBeenThereMap = new HashMap();
		// The threads area must be walked before the SR area. The SR walk uses
		// threadNodeBeenThereMap as a filter, so a node already counted for threads is not counted
		// again as SR work.
		long notsrtime = calcWorkTimeAndCaptureComplete(OthersubgraphMethodList, threadNodeBeenThereMap, false, "false", "Other worktime Accumulator");

		// now process SR

		HashMap newRootMap = new HashMap();

		srNodeBeenThereMap = new HashMap();
		// newRootMap is shared with the infrastructure walk below.
		long srtime = calcWorkTimeWithRootNodeFilter(threadNodeBeenThereMap, newRootMap, SRsubgraphMethodList, srNodeBeenThereMap, true, "true", "SR worktime Accumulator");

		if (isExtremelyVerbose())
		{
			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, "Mapped these nodes to NEITHER other threads or service requests" );
			log_csv_writer.startRow();
			column(log_csv_writer, "Category");//row
			column(log_csv_writer, "");
			column(log_csv_writer, "Invocation Count");
			column(log_csv_writer, "Execution Time");
			column(log_csv_writer, "Work Time ");
			column(log_csv_writer, "isIndirectCaller");
			column(log_csv_writer, "isInstrumented");
			column(log_csv_writer, "calledFrom size");
			column(log_csv_writer, "isCycle");
			column(log_csv_writer, "islooseCycle");
			column(log_csv_writer, "isHttp or isEjb");
			column(log_csv_writer, "method");
			log_csv_writer.endRow();
			writeSingleRow(log_csv_writer, " ");
		}


//  look for infrastructure worktime ( no Threads or SR coverage )
		ArrayList infralist = new ArrayList();

		Iterator methodIterator = null;
		MethodModel methodModel = null;
		Iterator classIterator = classModels.iterator();
		ClassModel classModel = null;
		while (classIterator.hasNext())
		{
			classModel = (ClassModel) classIterator.next();
			methodIterator = classModel.getMethodModels().iterator();
			while (methodIterator.hasNext())
			{
				methodModel = (MethodModel) methodIterator.next();

				// skip methods that were never invoked
				if (methodModel.getInvocationCount() == 0)
					continue;

				String mname = (String) methodModel.key();

				// Infrastructure means an invoked method that neither the threads walk nor the SR
				// walk reached.
				if ( threadNodeBeenThereMap.get(mname) == null && srNodeBeenThereMap.get(mname) == null)
				{
					// not sr nor standard thread handling code

					infralist.add(methodModel);

					// Only methods with a loose cycle and exactly one caller become infrastructure
					// root candidates. All unreached methods still go into infralist for the time
					// calculation.
					if (isLooseCyclePresent(methodModel) && (get_number_of_callers_of_method(methodModel) == 1)) {

						InfrasubgraphMethodList.add( methodModel );

						log_csv_writer.startRow();
					       column(log_csv_writer, "Infrastructure Root Candidate"); //row
					       column(log_csv_writer, "");
					       column(log_csv_writer, ""+methodModel.key());
					       log_csv_writer.endRow();

					}

					if (isExtremelyVerbose())
					{
						log_csv_writer.startRow();
						column(log_csv_writer, "INFRA METHOD");//row
						column(log_csv_writer, "");
						column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
						column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
						column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
						column(log_csv_writer, "" + methodModel.isIndirectCaller());
						column(log_csv_writer, "" + methodModel.isInstrumented());

						column(log_csv_writer, "" + get_number_of_callers_of_method(methodModel));
						column(log_csv_writer, "" + isCyclePresent(methodModel));
						column(log_csv_writer, "" + isLooseCyclePresent(methodModel));
						column(log_csv_writer, "" + (isHttp(methodModel) || isEjb(methodModel)));
						column(log_csv_writer, mname);
						log_csv_writer.endRow();
					}
				}//if

			}
		}


		// do allInfraNodes


				 infraNodeBeenThereMap = new HashMap();

				long infratime = 0;

				if (infralist.size()>0) {
					writeSingleRow(log_csv_writer, "");
					writeSingleRow(log_csv_writer, (new StringBuffer()).append("Found ").append( infralist.size()).append(" Infrastructure Methods").toString());

					// The filter is the union of the threads and SR nodes, so infrastructure time
					// excludes anything already counted in either area. The map is presized to the
					// sum of both map sizes.
					HashMap appmap = new HashMap(threadNodeBeenThereMap.size()+srNodeBeenThereMap.size());
					appmap.putAll(threadNodeBeenThereMap);
					appmap.putAll(srNodeBeenThereMap);

					infratime = calcWorkTimeWithRootNodeFilter(appmap, newRootMap, infralist, infraNodeBeenThereMap, true, "true", "Infrastructure worktime accumulator");

					writeSingleRow(log_csv_writer, (new StringBuffer()).append("Computed ").append(  infratime).append(" Infrastructure Work Time").toString());

					// add Infrastructure to the Threads category
					writeSingleRow(log_csv_writer,  "Adding Infrastructure Nodes and Work Time to Threads");
					// Infrastructure is folded into the threads area. Its time is added to
					// notsrtime, its roots to the threads roots, and its nodes to the thread node
					// map. This must happen before the logger loop, so that logger sites in
					// infrastructure code count as thread sites rather than unknown ones.
					notsrtime+=infratime;
					OthersubgraphMethodList.addAll( InfrasubgraphMethodList );
					threadNodeBeenThereMap.putAll(infraNodeBeenThereMap);
				}



		if (isVerbose()) {

				writeSingleRow(log_csv_writer, " ");
				writeSingleRow(log_csv_writer, "Calculated application times using these roots" );
				writeSingleRow(log_csv_writer, " ");
				// write these header rows
				log_csv_writer.startRow();
				column(log_csv_writer, "Category");//row
				column(log_csv_writer, "Invocation Count");
				column(log_csv_writer, "Execution Time");
				column(log_csv_writer, "Work Time ");
				column(log_csv_writer, "isIndirectCaller");
				column(log_csv_writer, "isInstrumented");
				column(log_csv_writer, "method");
				log_csv_writer.endRow();

				writeSingleRow(log_csv_writer, "");

				ArrayList allRoots = new ArrayList();
				allRoots.addAll( SRsubgraphMethodList );
				allRoots.addAll( OthersubgraphMethodList );
				Iterator rootIterator = allRoots.iterator();
				while (rootIterator.hasNext())
				{
					methodModel = (MethodModel) rootIterator.next();

					log_csv_writer.startRow();
					column(log_csv_writer, "" + getNodeCategory(methodModel)); // row
					column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
					column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
					column(log_csv_writer, Long.toString(methodModel.getWorkTime()));
					column(log_csv_writer, "" + methodModel.isIndirectCaller());
					column(log_csv_writer, "" + methodModel.isInstrumented());
					column(log_csv_writer, (String) methodModel.key());

					  log_csv_writer.endRow();

					analysis_csv_xml_writer.write_root_method( (String) methodModel.key(), methodModel.getInvocationCount(), methodModel.getExecutionTime(), methodModel.getWorkTime(), ""+getNodeCategory(methodModel), methodModel.isInstrumented() );

				}
		}


				if (isVeryVerbose())
				{
					writeSingleRow(log_csv_writer, " ");
					writeSingleRow(log_csv_writer, " ");
					writeSingleRow(log_csv_writer, "Mapped these existing instrumentation calls to these areas");
				}

				// display invocation counts for logger call site
				// keep separate counters for threads and sr logger calls

				long threads_logger_call_count = 0, threads_logger_call_exectime=0;
				long sr_logger_call_count = 0, sr_logger_call_exectime=0;
				long unknown_logger_call_count = 0, unknown_logger_call_exectime = 0;

				long top_n_logger_call_count = 0, top_n_logger_call_exectime = 0;
				// The initial capacity is N, the configured top-N size. The list never holds more
				// than N models once an iteration ends.
				final ArrayList top_n_logger_rt_sites = new ArrayList(config.getBudgetAvgTimePerLoggerCallSiteTopN());

				mm = null;
				Iterator loggerIterator = logger_call_map.keySet().iterator();
				while (loggerIterator.hasNext())
				{
					name = (String) loggerIterator.next();

					// need to get the invocation counts

					if ((mm = (MethodModel)threadNodeBeenThereMap.get(name)) != null) {

						if (isVeryVerbose())
						{
							log_csv_writer.startRow();
							column(log_csv_writer, "ThreadNodeInstrumentation"); //row
							column(log_csv_writer, "");
							column(log_csv_writer, (new StringBuffer()).append("").append( name).toString());
							log_csv_writer.endRow();
						}//if

					threads_logger_call_count+= mm.getDataCollectionCount();
					threads_logger_call_exectime+= mm.getDataCollectionTime();

					} else if ((mm=(MethodModel)srNodeBeenThereMap.get(name)) != null) {

						if (isVeryVerbose())
						{
							log_csv_writer.startRow();
							column(log_csv_writer, "SRNodeInstrumentation"); //row
							column(log_csv_writer, "");
							column(log_csv_writer, (new StringBuffer()).append("").append( name).toString());
							log_csv_writer.endRow();
						}//if

					sr_logger_call_count+=mm.getDataCollectionCount();
					sr_logger_call_exectime+= mm.getDataCollectionTime();

					} else {
						// A logger site reached by no walk is still counted, as unknown, using its
						// model from the full method map.
						mm = (MethodModel) allMethodHashMap.get(name);
						log_csv_writer.startRow();
						column(log_csv_writer, "UNKNOWN/WARNING"); //row
					    column(log_csv_writer, "");
					    column(log_csv_writer,  (new StringBuffer()).append("").append( name).toString());
					    log_csv_writer.endRow();

					unknown_logger_call_count+=mm.getDataCollectionCount();
					unknown_logger_call_exectime+=mm.getDataCollectionTime();


				}//else

				// Keeps a running top-N list. The site is added, the list is sorted by average
				// collection time per count in descending order, and then the smallest entry is
				// dropped if the list grew past N. Since only one entry is added per iteration,
				// removing one is enough.
				top_n_logger_rt_sites.add(mm);

				// sort by average time
				Collections.sort(top_n_logger_rt_sites, new Comparator() {
				    public int compare(Object lhs, Object rhs)
				    {
				        MethodModel lhsModel = (MethodModel) lhs;
				        MethodModel rhsModel = (MethodModel) rhs;

				        double lavg = (double) lhsModel.getDataCollectionTime()/lhsModel.getDataCollectionCount();
				        double ravg= (double) rhsModel.getDataCollectionTime()/rhsModel.getDataCollectionCount();
				        if (lavg>ravg) return -1;
				        if (lavg<ravg) return 1;
				        return 0;

				    }
				});

				if (top_n_logger_rt_sites.size() > config.getBudgetAvgTimePerLoggerCallSiteTopN())
				{
					top_n_logger_rt_sites.remove(top_n_logger_rt_sites.size()-1);//the last one is smallest
				}

			}//for all loggers


writeSingleRow(log_csv_writer, " ");
analysis_csv_xml_writer.write_param("Top N Logger RT Call Sites ", (new StringBuffer()).append("").append(config.getBudgetAvgTimePerLoggerCallSiteTopN()).toString(), log_csv_writer);

log_csv_writer.startRow();
column(log_csv_writer, "DataCollectionCount"); //row
column(log_csv_writer, "DataCollectionTime");
column(log_csv_writer, "AvgTime");
column(log_csv_writer, "ExecTime");
column(log_csv_writer, "ExecCount");
column(log_csv_writer, "WorkTime");
column(log_csv_writer, "callee");
column(log_csv_writer, "caller");
log_csv_writer.endRow();


		Iterator topIterator = top_n_logger_rt_sites.iterator();
			while (topIterator.hasNext())
			{
				methodModel = (MethodModel) topIterator.next();

				log_csv_writer.startRow();
				column(log_csv_writer, Long.toString(methodModel.getDataCollectionCount())); // row
				column(log_csv_writer, Long.toString(methodModel.getDataCollectionTime()));

				// each logger call is counted at begin and at end
				double ravg = methodModel.getDataCollectionTime()/((double) methodModel.getDataCollectionCount()/2.0);

				column(log_csv_writer, (new StringBuffer()).append("").append(ravg).toString());

				column(log_csv_writer, Long.toString(methodModel.getExecutionTime()));
				column(log_csv_writer, Long.toString(methodModel.getInvocationCount()));
				column(log_csv_writer, Long.toString(methodModel.getWorkTime()));

				column(log_csv_writer, "" + (String) methodModel.key());

				log_csv_writer.endRow();

				analysis_csv_xml_writer.write_param("TopNLoggerCallSiteRT="+methodModel.key(), ""+ravg, (TabularContentWriter)null );

				top_n_logger_call_count+=methodModel.getDataCollectionCount();
				top_n_logger_call_exectime+=methodModel.getDataCollectionTime();

			}//while


			// each logger call is counted at begin and at end
			top_n_logger_call_count =(long) (((double) top_n_logger_call_count)/2.0);
			double top_n_logger_call_avg = (double) top_n_logger_call_exectime/(double) top_n_logger_call_count;

			log_csv_writer.startRow();
			analysis_csv_xml_writer.write_param("Top N Logger RT Call Site Average Time", (new StringBuffer()).append("").append(top_n_logger_call_avg).toString(), log_csv_writer);
			log_csv_writer.endRow();

			writeSingleRow(log_csv_writer, " ");


			// each logger call is counted at begin and at end
			threads_logger_call_count =(long) (((double) threads_logger_call_count)/2.0);
			sr_logger_call_count =(long) (((double) sr_logger_call_count)/2.0);
			unknown_logger_call_count=(long) (((double) unknown_logger_call_count)/2.0);

			application_sr_worktime = srtime;
			application_nonsr_worktime = notsrtime;



			writeSingleRow(log_csv_writer, " ");
			// The areas report time in msec. SR time includes sleep and wait, while time spent
			// outside SR excludes them, as the label states.
			writeSingleRow(log_csv_writer, "Budget Calculator ( includes SR sleep()/wait(), excludes Other Non-SR sleep()/wait() from work time )");
			writeSingleRow(log_csv_writer, " ");


			analysis_csv_xml_writer.write_param("SR Work time msec", (new StringBuffer()).append("").append(srtime).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Threads Work time msec", (new StringBuffer()).append("").append(notsrtime).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Infra Work time (included in Threads) msec", Long.toString(infratime), log_csv_writer);

			analysis_csv_xml_writer.write_param("Total Work time msec", Long.toString(notsrtime+srtime), log_csv_writer);


//		 calculate anticipated logger ovberhead


analysis_csv_xml_writer.write_param("TopN Logger calls ( (begin+end)/2 )", (new StringBuffer()).append("").append(top_n_logger_call_count).toString(), log_csv_writer);
analysis_csv_xml_writer.write_param("TopN Logger time (total msec)", (new StringBuffer()).append("").append(top_n_logger_call_exectime).toString(), log_csv_writer);

			analysis_csv_xml_writer.write_param("Total Logger calls ( (begin+end)/2 )", (new StringBuffer()).append("").append(Long.toString(logger_call_count)).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Total Logger time (total msec)", (new StringBuffer()).append("").append(Long.toString(logger_call_exectime)).toString(), log_csv_writer);

			analysis_csv_xml_writer.write_param("SR Logger calls ( (begin+end)/2 )", (new StringBuffer()).append("").append(Long.toString(sr_logger_call_count)).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("SR Logger time (total msec)", (new StringBuffer()).append("").append(Long.toString(sr_logger_call_exectime)).toString(), log_csv_writer);

			analysis_csv_xml_writer.write_param("Threads Logger calls ( (begin+end)/2 )", (new StringBuffer()).append("").append(Long.toString(threads_logger_call_count)).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Threads Logger time (total msec)", (new StringBuffer()).append("").append(Long.toString(threads_logger_call_exectime)).toString(), log_csv_writer);

			analysis_csv_xml_writer.write_param("Unknown Logger calls ( (begin+end)/2 )", (new StringBuffer()).append("").append(unknown_logger_call_count).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Unknown Logger time (total msec)", (new StringBuffer()).append("").append(unknown_logger_call_exectime).toString(), log_csv_writer);

			analysis_csv_xml_writer.write_param("Calculated Avg Logger call time msec (per instrumented invocation either callee or caller)", (new StringBuffer()).append("").append(logger_call_avg_time).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Default Avg Logger call time msec ", (new StringBuffer()).append("").append(config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()).toString(), log_csv_writer);


			double totalmoh = 0.0;
			// Every overhead ratio is left at 0 when its denominator time is 0, which avoids
			// division by zero. An area with no work therefore always reports 0 %.
			if (notsrtime+srtime > 0)
				totalmoh=(double) logger_call_exectime/(double)(notsrtime+srtime);
			analysis_csv_xml_writer.write_param("Logger Measured OH for Total App Time", (new StringBuffer()).append("").append(Double.toString(totalmoh*100.0)).append(" %").toString(), log_csv_writer);
			double srmoh = 0.0;
			if (srtime > 0)
				srmoh=(double) sr_logger_call_exectime/(double)srtime;
			analysis_csv_xml_writer.write_param("Logger Measured OH for Sr Time Only", (new StringBuffer()).append("").append(Double.toString(srmoh*100.0)).append(" %").toString(), log_csv_writer);
			double threadmoh = 0.0;
			if (notsrtime>0)
				threadmoh=(double) threads_logger_call_exectime/(double)notsrtime;
			analysis_csv_xml_writer.write_param("Logger Measured OH for Threads Time Only", (new StringBuffer()).append("").append( Double.toString(threadmoh*100.0)).append(" %").toString(), log_csv_writer);

			double estmoh = 0.0;
			if (notsrtime+srtime > 0)
				estmoh=((double)logger_call_count * config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds())/(double)(notsrtime+srtime);
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Total App Time using Default Avg Logger call time msec ", (new StringBuffer()).append("").append(Double.toString(estmoh*100.0)).append(" %").toString(), log_csv_writer);
			double srestmoh = 0.0;
			if (srtime>0)
				srestmoh=((double)logger_call_count * config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds())/(double)srtime;
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Sr Time Only using Default Avg Logger call time msec ", (new StringBuffer()).append("").append(Double.toString(srestmoh*100.0)).append(" %").toString(), log_csv_writer);
			double threadestmoh = 0.0;
			if (notsrtime>0)
				threadestmoh=((double) logger_call_count * config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds())/(double)notsrtime;
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Threads Time Only using Default Avg Logger call time msec ", (new StringBuffer()).append("").append( Double.toString(threadestmoh*100.0)).append(" %").toString(), log_csv_writer);

			double totalesttopnmoh = 0.0;
			if (notsrtime+srtime > 0)
				totalesttopnmoh = ((double)logger_call_count * top_n_logger_call_avg)/(double) (notsrtime+srtime);
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Total App Time using Top N Logger RT Call Site Average Time ", (new StringBuffer()).append("").append(Double.toString(totalesttopnmoh*100.0)).append(" %").toString(), log_csv_writer);
			double sresttopnmoh = 0.0;
			if (srtime>0)
				sresttopnmoh = ((double)logger_call_count * top_n_logger_call_avg)/(double)srtime;
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Sr Time Only using Top N Logger RT Call Site Average Time ", (new StringBuffer()).append("").append(Double.toString(sresttopnmoh*100.0)).append(" %").toString(), log_csv_writer);
			double threadesttopnmoh = 0.0;
			if (notsrtime>0)
				threadesttopnmoh = ((double)logger_call_count * top_n_logger_call_avg)/(double)notsrtime;
			analysis_csv_xml_writer.write_param("Logger Estimated OH for Threads Time Only using Top N Logger RT Call Site Average Time ", (new StringBuffer()).append("").append(Double.toString(threadesttopnmoh*100.0)).append(" %").toString(), log_csv_writer);



			// These are the same targets computed at the top of the method, recomputed here for
			// the budget formulas.
			double total_target = getInputOverheadBudget(), sr_target = getInputOverheadBudget(), threads_target = getInputOverheadBudget();
			if (config.getEnableThreadsAreaOverheadBudget() && config.getThreadsAreaOverheadBudgetPercent() >= 0.0)
				threads_target = config.getThreadsAreaOverheadBudgetPercent()* 0.01;


			analysis_csv_xml_writer.write_param("Target OH for SR Area ", (new StringBuffer()).append("").append( Double.toString(sr_target*100.0)).append(" %").toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Target OH for Threads Area ", (new StringBuffer()).append("").append( Double.toString(threads_target*100.0)).append(" %").toString(), log_csv_writer);

			double totalbudget = 0, srbudget = 0, threadsbudget = 0;

			// There are three ways to choose the cost per call: the top-N site average, the
			// measured average, or the configured default. In the first two, an area with no
			// logging falls back to the default formula.
			if (config.getEnableBudgetAvgTimePerLoggerCallSiteTopN())
			{
				if (totalesttopnmoh > 0 && logger_call_count>0) {
					analysis_csv_xml_writer.write_param("Using Top N Call Site Logger OH for Total budget", (new StringBuffer()).append("").append(top_n_logger_call_avg).toString(), log_csv_writer);
					// Dividing the call count by the overhead ratio gives calls per unit of
					// overhead. Since overhead = calls * avg / time, the budget equals target *
					// time / avg. For example, a target of 0.05, 1000 calls and an overhead of
					// 0.02 gives 2500 invocations, which is 500 msec of allowed cost divided by
					// 0.2 msec per call.
					totalbudget = total_target * ((double) logger_call_count / (double) totalesttopnmoh);
					// The threshold is stored in microseconds, so the msec average is multiplied
					// by 1000. For example, 0.25 msec becomes 250.
					absolute_OIP_threashold_logger_call_exectime_microsecs = (long) (top_n_logger_call_avg*1000.0);
				} else {
					// T * (1 + t) - T simplifies to T * t, the allowed extra time. Dividing by the
					// default cost per call gives an invocation count. For example, T = 10000
					// msec, t = 0.05 and a default of 0.5 msec gives 1000.
					totalbudget = ((notsrtime+srtime) * (1.0 + total_target) - (notsrtime+srtime))/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
					analysis_csv_xml_writer.write_param("Using default BudgetDefaultAvgTimePerLoggerCallMilliseconds for Total budget", (new StringBuffer()).append("").append(config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()).toString(), log_csv_writer);
					absolute_OIP_threashold_logger_call_exectime_microsecs = (long) (config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()*1000.0);
				}

				if (sresttopnmoh > 0  && sr_logger_call_count > 0) {
					analysis_csv_xml_writer.write_param("Using Top N Call Site Logger OH for SR budget", (new StringBuffer()).append("").append(top_n_logger_call_avg).toString(), log_csv_writer);
					srbudget = sr_target * ((double) sr_logger_call_count / (double) sresttopnmoh);
				} else {
					srbudget = (srtime*(1.0+sr_target) - srtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
					analysis_csv_xml_writer.write_param("Using default BudgetDefaultAvgTimePerLoggerCallMilliseconds for SR budget", (new StringBuffer()).append("").append(config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()).toString(), log_csv_writer);
				}

				if (threadesttopnmoh > 0 && threads_logger_call_count > 0) {
					analysis_csv_xml_writer.write_param("Using Top N Call Site Logger OH for Thread budget", (new StringBuffer()).append("").append(top_n_logger_call_avg).toString(), log_csv_writer);
					threadsbudget = threads_target * ((double) threads_logger_call_count / (double) threadesttopnmoh);
				} else {
					threadsbudget= (notsrtime*(1.0+threads_target) - notsrtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
					analysis_csv_xml_writer.write_param("Using default BudgetDefaultAvgTimePerLoggerCallMilliseconds for Thread budget", (new StringBuffer()).append("").append(config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()).toString(), log_csv_writer);
				}
			} else if ((!useManualAvgLoggerTimeSetting()) && (totalmoh > 0)) {

				analysis_csv_xml_writer.write_param("Using Measured Logger OH (unless no logging is detected in a particular budget area then use default) ", "true", log_csv_writer);

				if (totalmoh > 0 && logger_call_count > 0) {
					totalbudget = total_target * ((double) logger_call_count / (double) totalmoh);
				} else {
					totalbudget = ((notsrtime+srtime) * (1.0 + total_target) - (notsrtime+srtime))/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
				}

				if (srmoh > 0 && sr_logger_call_count > 0) {
					srbudget = sr_target * ((double) sr_logger_call_count / (double) srmoh);
				} else {
					srbudget = (srtime*(1.0+sr_target) - srtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
				}

				if (threadmoh > 0 && threads_logger_call_count > 0) {
					threadsbudget = threads_target * ((double) threads_logger_call_count / (double) threadmoh);
				} else {
					threadsbudget= (notsrtime*(1.0+threads_target) - notsrtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
				}

				// With measured overhead, the threshold comes from the overall calculated average
				// logger call time.
				absolute_OIP_threashold_logger_call_exectime_microsecs = (long) (logger_call_avg_time*1000.0);

			} else {


				if (useManualAvgLoggerTimeSetting()) {
					analysis_csv_xml_writer.write_param("Using Manual Override to Always use Default Avg Logger call time msec", "true", log_csv_writer);
				}

				if (totalmoh <= 0) {
					analysis_csv_xml_writer.write_param("Using Default Avg Logger call time msec ( no logging was measured )", "true", log_csv_writer);
				}


				totalbudget = ((notsrtime+srtime) * (1.0 + total_target) - (notsrtime+srtime)) / (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();


				srbudget = (srtime*(1.0+sr_target) - srtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();
				threadsbudget= (notsrtime*(1.0+threads_target) - notsrtime)/ (double) config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds();

				absolute_OIP_threashold_logger_call_exectime_microsecs = (long) (config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()*1000.0);


		}


			analysis_csv_xml_writer.write_param("Total Invocation Budget", (new StringBuffer()).append("").append(Double.toString(totalbudget)).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Service Request Invocation Budget", (new StringBuffer()).append("").append(Double.toString(srbudget)).toString(), log_csv_writer);
			analysis_csv_xml_writer.write_param("Threads Invocation Budget", (new StringBuffer()).append("").append(Double.toString(threadsbudget)).toString(), log_csv_writer);

			// create budget objects
			// a zero budget is raised to one
			if (srbudget == 0)
				srbudget +=1;
			// The target is passed in percent, for example 0.05 becomes 5.0.
			sr_budget = new InvocationBudget((long) srbudget, sr_target * 100.0, getBudgetCutOffPct(), "Service Requests");

			if (threadsbudget == 0)
				threadsbudget +=1;
			threads_budget = new InvocationBudget((long) threadsbudget, threads_target * 100.0 , getBudgetCutOffPct(), "Threads");


			// instrument the methods the policy already includes
			Iterator includeIterator = includeSRRootList.keySet().iterator();

			// Policy-included methods are instrumented whatever the budget, and are looked up by
			// key in the full method map.
			while (includeIterator.hasNext())
			{
				name = (String) includeIterator.next();
				mm = (MethodModel) allMethodHashMap.get(name);
				addInstrumentMethod(mm, " POLICY INCLUDE method", null);

				analysis_csv_xml_writer.write_instrumented_method((new StringBuffer()).append("").append( mm.key()).toString(), "", mm.getInvocationCount(), mm.getExecutionTime(), mm.getWorkTime() );

				// write into csv
				log_csv_writer.startRow();
				column(log_csv_writer, "POLICY INCLUDE "+getNodeCategory(mm)+ " directed instrumentation"); // row
				column(log_csv_writer, "");
				column(log_csv_writer, (new StringBuffer()).append("").append( name).toString());
				log_csv_writer.endRow();
			}

			// Closes the budget section opened at the start of the method.
			analysis_csv_xml_writer.start_end_budget(false, 0, 0);

	}




}
