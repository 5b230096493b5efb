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

	public static HashMap excludeBudgetList = null;
	private static HashMap blownBudgetMethodInvocationHashMap = null;
	private static ArrayList OthersubgraphMethodList = null;
	private static TabularContentWriter log_csv_writer = null;
	public static AnalysisCSV_XMLWriter analysis_csv_xml_writer = null;
	private static long InvocationBudget = 100000L;
	private static double TopNCutOffPct = 0.0;
 
	// caller method models, sort sublists in descending order of execution time pct
	// and then for each sub list take items while we haven't got to TopNCutOffPct
	public static void policy_root_context_analysis( Collection classModels, 
		InvocationBudget budget, HashMap methodModelHashMap_allThreads ) throws Exception,
						ExceededBudgetException
	{

		Iterator iinvocationModel;
		MethodModel methodModel;
		MethodInvocationModel invocationModel;
		writeSingleRow(log_csv_writer," ");
		writeSingleRow(log_csv_writer,"Policy for Root Context Analysis ");
		writeSingleRow(log_csv_writer," ");
		
		if ( isVerbose() ) {
			log_csv_writer.startRow();
			column( log_csv_writer, "Callee Count" );
			column( log_csv_writer, "Callee Exec Time" );
			column( log_csv_writer, "Caller Count" );
			column( log_csv_writer, "Caller Exec Time" );
			column( log_csv_writer, "Work Time" );
			column( log_csv_writer, "Category" );
			column( log_csv_writer, "BudgetRemaining" );
			column( log_csv_writer, "Accum%" );
			column( log_csv_writer, "Call" );
			log_csv_writer.endRow();
		}


		String comment;
		long executionTime, invocationCount,internalTime;
		long totalinvocationCount=0, totalexecutionTime=0, totalinternalTime=0;
		
		
		boolean ins_method;
		boolean ins_special;
		// clone list of roots 
		
		ArrayList resultMethodList = new ArrayList(OthersubgraphMethodList.size());
		resultMethodList.addAll(OthersubgraphMethodList);
     
		for(int i = 0; i < resultMethodList.size(); i++) {
			methodModel = (MethodModel)resultMethodList.get(i);
			
			// this says we have root context
			if(  methodModelHashMap_allThreads.get(methodModel.key()) != null ) {
				invocationCount = methodModel.getInvocationCount();
				executionTime = methodModel.getExecutionTime();
				internalTime = methodModel.getWorkTime();
				
				writeSingleRow(log_csv_writer,"");
				
				comment="INSTRUMENTING THIS METHOD";
				ins_method=true;
				ins_special=false;
				// A negative work time together with a zero execution time marks a method that
				// never returned. Such a method is not instrumented, and ins_special routes its
				// calls to the selection block.
				if ( (  internalTime < 0 ) && executionTime == 0  ) {
					if( isVerbose() ) {
						writeSingleRow(log_csv_writer,"MATCHED NEVER ENDING ROOT (WorkTime < 0 && exectime == 0)");
					}
					ins_special=true;
					comment="NEVER ENDING METHOD, NOT INSTRUMENTING THIS METHOD";
					ins_method=false;
				} else {
					// The budget is checked only for roots that are not never ending. A budget
					// breaker is logged but not instrumented.
					if( budget.blowsBudget(methodModel.getInvocationCount()) ) {
						comment="BUDGET BREAKER, NOT INSTRUMENTING THIS METHOD";
						ins_method=false;
					}	
				}	
				if(ins_method==true) {
					// Methods on excludeBudgetList are logged as excluded instead of being
					// instrumented, even when they fit the budget.
					if ( excludeBudgetList.get(methodModel.key()) != null ) {
					  analysis_csv_xml_writer.write_param("POLICY EXCLUDE method", (String)methodModel.key(),log_csv_writer);
					} else {
						addInstrumentMethod(methodModel," Root Policy top level context",budget);

					}
				}


				if ( isVerbose() ) {
					log_csv_writer.startRow();
					column( log_csv_writer, Long.toString(invocationCount) ); // callee 
					column( log_csv_writer, Long.toString(executionTime) );
					column( log_csv_writer, "" );
					column( log_csv_writer, "" ); // c exec time
					column( log_csv_writer, Long.toString(internalTime) ); // w time
					column( log_csv_writer, ""+getNodeCategory(methodModel) );
					column( log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()) );
					column( log_csv_writer, "" );
					column( log_csv_writer, ""+methodModel.key() );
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
					column( log_csv_writer, "" ); 
					column( log_csv_writer, ""+"isAssignableTo(java.lang.Thread || java.lang.Runnable)="+ isThread(methodModel)
	 				);
					log_csv_writer.endRow();
				}
				
				// These running totals are accumulated but never reported or returned within this
				// method.
				totalinternalTime += internalTime;
				totalexecutionTime += executionTime;
				totalinvocationCount += invocationCount;

				// walk the children
				iinvocationModel = methodModel.getMethodInvocationModels().iterator();
				while( iinvocationModel.hasNext() ) {
				 	invocationModel = (MethodInvocationModel) iinvocationModel.next();
					invocationCount = invocationModel.getInvocationCount();
					executionTime = invocationModel.getExecutionTime();
					totalexecutionTime += executionTime;
					totalinvocationCount += invocationCount;
					comment="";
					// For a never-ending root, a visible child whose "caller+callee" key appears
					// in blownBudgetMethodInvocationHashMap is hidden here. Because this runs
					// before the selection block below, such calls are no longer candidates there.
					if (ins_special==true){
						comment="INSTRUMENTING THIS CALL";
						if ( invocationModel.isHidden() == false ) {
							// The key is the method key and the invocation key joined by a plus
							// sign, and it must match how blownBudgetMethodInvocationHashMap was
							// filled.
							if( blownBudgetMethodInvocationHashMap.get(""+methodModel.key()+"+"+invocationModel.key()) != null  ){
								comment="BUDGET BREAKER, NOT INSTRUMENTING THIS CALL";
								invocationModel.setHidden(true); 
								if ( isVeryVerbose() ) {
									log_csv_writer.startRow();
									column( log_csv_writer, Long.toString(invocationModel.getInvocationCount()) ); // callee 
									column( log_csv_writer, "INVOCATION HIDDEN" ); 
									column( log_csv_writer, methodModel.toString() ); // caller 
									column( log_csv_writer, invocationModel.toString() );
									log_csv_writer.endRow();
								}
							}
						} else {
							comment="HIDDEN CALL, NOT INSTRUMENTING THIS CALL";
						}
					} else {
						if ( isVerbose() ) {
							log_csv_writer.startRow();
							column( log_csv_writer, Long.toString(invocationCount) ); // callee 
							column( log_csv_writer, Long.toString(executionTime) );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" ); // c exec time
							column( log_csv_writer, "" ); // w time
							column( log_csv_writer, ""+getNodeCategory(invocationModel.getCalleeModel()) );
							column( log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()) );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, invocationModel.toString() );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, "" );
							column( log_csv_writer, comment );
							log_csv_writer.endRow();

						}
					}
				}
			

			// This block runs once per root, after its child loop, and only for roots classed as
			// never ending (work time below zero and execution time zero). Such roots are not
			// instrumented themselves, so their heaviest visible calls are chosen instead.
			if(ins_special == true){
			// never ending root: instrument its heaviest visible calls instead
			  MethodInvocationModel theInvocationModel=null;
			  Collection imIterator = methodModel.getMethodInvocationModels();
			  Iterator icall;
			  int j;
		
			  ArrayList interestingcalls = new ArrayList();
			  long total_exec_time=0;
			  for ( icall=imIterator.iterator(),
					j=0; j < imIterator.size(); j++ ) {
					theInvocationModel = (MethodInvocationModel)icall.next();
					
					if ( theInvocationModel.isHidden() == false ) {
					// The method key is tested here, not the callee's. When the root itself is on
					// excludeBudgetList, every visible call logs an exclude row and none is added
					// to interestingcalls.
					if ( excludeBudgetList.get(methodModel.key()) != null ) {
						analysis_csv_xml_writer.write_param("POLICY EXCLUDE method", (String)methodModel.key(),log_csv_writer);
					} else 
					if ( excludeBudgetList.get(theInvocationModel.key()) != null ) {
						analysis_csv_xml_writer.write_param("POLICY EXCLUDE invocation", (String)theInvocationModel.key(),log_csv_writer);

					} else { // process this caller for root context
						interestingcalls.add(theInvocationModel);
						executionTime=theInvocationModel.getExecutionTime();		
						total_exec_time+= executionTime;
						// The percentage is reset so that a value left by an earlier pass does not
						// decide the sort order below.
						theInvocationModel.setPct(0.0);
					}
					}
			  		
			  }
			  for( j = 0; j < interestingcalls.size(); j++ ) {
				theInvocationModel = (MethodInvocationModel)interestingcalls.get(j);
				executionTime=theInvocationModel.getExecutionTime();		
				double thisExecTimePct=0;
				// Calls with zero execution time keep a percentage of 0. When a call has time,
				// total_exec_time is at least that time, so the division always has a positive
				// divisor. Example: calls of 300 and 100 give 75.0 and 25.0.
				if( executionTime > 0  ) {
					thisExecTimePct= ((double)executionTime/(double)total_exec_time)*100D;
				}

				theInvocationModel.setPct(thisExecTimePct);

			  }
			
			// sort by percentage of execution time, descending
			Collections.sort( interestingcalls, new Comparator() {
		       public int compare(Object lhs, Object rhs)
			{
			  double diff = ((MethodInvocationModel)lhs).getPct() -
				   		  ((MethodInvocationModel)rhs).getPct();
			   if(diff > 0) {
				 return -1;
				}
			   if(diff < 0) {
				 return 1;
				}
		              return 0;
			}
		     }
		    );
		    /*
		     * of these take calls until their accumulated
		     * percentage reaches TopNCutOffPct
		     */
			 double accum_pct = 0D;
             // Calls are taken while the running total is still below TopNCutOffPct, so the call
             // that crosses the cutoff is included too. Example: with a cutoff of 80 and sorted
             // percentages 50, 40 and 10, the first two are taken and the total reaches 90. With
             // TopNCutOffPct at 0.0, no call is taken.
             for( icall=interestingcalls.iterator(),
                    j=0; icall.hasNext() && accum_pct < TopNCutOffPct; j++ ) {
                       theInvocationModel = (MethodInvocationModel)icall.next();
					accum_pct+=theInvocationModel.getPct();
					addInstrumentCallsFromMethodToMethod(methodModel,theInvocationModel,null," Root Policy",budget,true);
			
					if ( isVerbose() ) {
						log_csv_writer.startRow();
						column( log_csv_writer, ""+methodModel.getInvocationCount() ); // callee 
						column( log_csv_writer, ""+methodModel.getExecutionTime() );
						column( log_csv_writer, ""+theInvocationModel.getInvocationCount() ); // c ec
						column( log_csv_writer, ""+theInvocationModel.getExecutionTime () ); // c exec time
						column( log_csv_writer, ""+theInvocationModel.getPct() );
						column( log_csv_writer, ""+getNodeCategory(methodModel));
						column( log_csv_writer, ""+budget.getInvocationBudgetRemaining()); // bud
						column( log_csv_writer, ""+accum_pct ); // % so far
						column( log_csv_writer, "" );
						column( log_csv_writer, ""+ theInvocationModel.key() );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						column( log_csv_writer, "" );
						// comment still holds the value set for the last child in the earlier
						// loop, not a value for this call.
						column( log_csv_writer, comment );
						log_csv_writer.endRow();
					}

       			 }
			 }
			}
		} // over methods in invocation models subgraph 

		writeSingleRow(log_csv_writer," ");
		writeSingleRow(log_csv_writer," ");


	} // end policy root context


	/*
	 * collects the nodes reachable from each source root through
	 * descendCallPathWithRootFilter and sums their work time, skipping
	 * sleep/wait (unless included) and excluded methods.
	 */
	private static long calcWorkTimeWithRootNodeFilter( HashMap threadNodeMap, HashMap newRootMap,
	 ArrayList source, HashMap beenThereMap, 
		boolean include_sleep_n_wait, String msg,String worktimemsg) throws IOException {
		if( isVeryVerbose() ) {
			writeSingleRow(log_csv_writer," ");
			writeSingleRow(log_csv_writer,"Policy 0 : Deep WorkTime Calculator using list of roots below for "+ worktimemsg);
			writeSingleRow(log_csv_writer," ");
			log_csv_writer.startRow();
			column( log_csv_writer, "InvocationCount" );
			column( log_csv_writer, "ExecutionTime" );
			column( log_csv_writer, "WorkTime");
			column( log_csv_writer, "WorkTime no neg" );
			column( log_csv_writer, "WorkTime all" );
			column( log_csv_writer, "Is_HTTP_or_EJB");
			column( log_csv_writer, "Invocation");
			log_csv_writer.endRow();
		}

		ArrayList nodes = new ArrayList();

		Iterator isource = source.iterator();
		MethodModel methodModel;
		while( isource.hasNext() ) {
			methodModel =(MethodModel) isource.next();

			// beenThereMap is shared across all roots, so a node reached from two roots should be
			// collected only once. It is not cleared here, which means a map reused from an
			// earlier call also suppresses nodes.
			descendCallPathWithRootFilter( threadNodeMap, newRootMap, methodModel, nodes, beenThereMap, include_sleep_n_wait,1,msg,true);
		}
		if( isVeryVerbose()  ) {
			writeSingleRow(log_csv_writer,"");
			writeSingleRow(log_csv_writer,worktimemsg);
			writeSingleRow(log_csv_writer,"");
			log_csv_writer.startRow();
			column( log_csv_writer, "Count" );
			column( log_csv_writer, "Exectime" );
			column( log_csv_writer, "Worktime" );
			column( log_csv_writer, "Accumulated Worktime" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "Method name" );
			log_csv_writer.endRow();
		}
		long wt = 0;
		isource = nodes.iterator();
		while( isource.hasNext() ) {
			methodModel =(MethodModel) isource.next();
			String name= methodModel.getMethodName();
			// Methods named sleep or wait are skipped by simple name alone, whatever their class,
			// unless include_sleep_n_wait is true.
			if ( include_sleep_n_wait == false && ((name.equals("sleep")) || (name.equals("wait")) )) {
				if(isVeryVerbose()){
					log_csv_writer.startRow();
					column( log_csv_writer,""+ methodModel.getInvocationCount());
					column( log_csv_writer,""+ methodModel.getExecutionTime());
					column( log_csv_writer,""+ methodModel.getWorkTime() );
					column( log_csv_writer,""+ "EXCLUDED" );
					column( log_csv_writer,""+ "" );
					column( log_csv_writer,(String)methodModel.key() );
					log_csv_writer.endRow();
				}
				continue;
			}
			if ( excludeBudgetList.get(methodModel.key()) != null ) {
				if(isVeryVerbose()){
					log_csv_writer.startRow();
					column( log_csv_writer,""+ methodModel.getInvocationCount());
					column( log_csv_writer,""+ methodModel.getExecutionTime());
					column( log_csv_writer,""+ methodModel.getWorkTime() );
					column( log_csv_writer,""+ "EXCLUDED" );
					column( log_csv_writer,""+ "" );
					column( log_csv_writer,(String)methodModel.key() );
					log_csv_writer.endRow();
				}
				continue;
			}
			// Negative work times, such as those of never-ending methods, are summed as they are
			// and lower the total.
			wt+= methodModel.getWorkTime();


			if( isVeryVerbose() ) {
				log_csv_writer.startRow();
				column( log_csv_writer,""+ methodModel.getInvocationCount());
				column( log_csv_writer,""+ methodModel.getExecutionTime());
				column( log_csv_writer,""+ methodModel.getWorkTime() );
				column( log_csv_writer,""+ wt );

				column( log_csv_writer,"" );
				column( log_csv_writer,(String)methodModel.key() );
				log_csv_writer.endRow();
			}
				
		}

		return wt;
	}


	/*
	 * collects the nodes reachable from each source root through
	 * descendCallPathCaptureComplete, then displays and sums their work
	 * times, skipping sleep/wait (unless included) and excluded methods.
	 */
	private static long calcWorkTimeAndCaptureComplete( ArrayList source, HashMap beenThereMap, boolean include_sleep_n_wait, String msg,String worktimemsg) throws IOException {
		if( isVeryVerbose() ) {
			writeSingleRow(log_csv_writer," ");
			writeSingleRow(log_csv_writer,"Policy 0 : Deep WorkTime Calculator using list of roots below for "+ worktimemsg);
			writeSingleRow(log_csv_writer," ");
			log_csv_writer.startRow();
			column( log_csv_writer, "InvocationCount" );
			column( log_csv_writer, "ExecutionTime" );
			column( log_csv_writer, "WorkTime");
			column( log_csv_writer, "WorkTime no neg" );
			column( log_csv_writer, "WorkTime all" );
			column( log_csv_writer, "Is_HTTP_or_EJB");
			column( log_csv_writer, "Invocation");
			log_csv_writer.endRow();
		}

		ArrayList nodes = new ArrayList();

		Iterator isource = source.iterator();
		MethodModel methodModel;
		while( isource.hasNext() ) {
			methodModel =(MethodModel) isource.next();

			descendCallPathCaptureComplete( methodModel, nodes, beenThereMap, include_sleep_n_wait,1,msg,true);
		}
		if( isVeryVerbose() ) {
			writeSingleRow(log_csv_writer,"");
			writeSingleRow(log_csv_writer,worktimemsg);
			writeSingleRow(log_csv_writer,"");
			log_csv_writer.startRow();
			column( log_csv_writer, "Invocation Count" );
			column( log_csv_writer, "Exectime" );
			column( log_csv_writer, "Worktime" );
			column( log_csv_writer, "Accumulated Worktime" );
			column( log_csv_writer, "" );
			column( log_csv_writer, "Method name" );
			log_csv_writer.endRow();
		}
		long wt = 0;
		isource = nodes.iterator();
		while( isource.hasNext() ) {
			methodModel =(MethodModel) isource.next();
			String name= methodModel.getMethodName();
			if ( include_sleep_n_wait == false && ((name.equals("sleep")) || (name.equals("wait")) )) {
				if(isVeryVerbose()){
					log_csv_writer.startRow();
					column( log_csv_writer,""+ methodModel.getInvocationCount());
					column( log_csv_writer,""+ methodModel.getExecutionTime());
					column( log_csv_writer,""+ methodModel.getWorkTime() );
					column( log_csv_writer,""+ "EXCLUDED" );
					column( log_csv_writer,""+ "" );
					column( log_csv_writer,(String)methodModel.key() );
					log_csv_writer.endRow();
				}
				continue;
			}
			if ( excludeBudgetList.get(methodModel.key()) != null ) {
				if(isVeryVerbose()){
					log_csv_writer.startRow();
					column( log_csv_writer,""+ methodModel.getInvocationCount());
					column( log_csv_writer,""+ methodModel.getExecutionTime());
					column( log_csv_writer,""+ methodModel.getWorkTime() );
					column( log_csv_writer,""+ "EXCLUDED" );
					column( log_csv_writer,""+ "" );
					column( log_csv_writer,(String)methodModel.key() );
					log_csv_writer.endRow();
				}
				continue;
			}
			wt+= methodModel.getWorkTime();


			if( isVeryVerbose() ) {	
			  // Only nodes with nonzero work time are logged, but zero values have already been
			  // added to the total above.
			  if ( methodModel.getWorkTime() != 0 ) {
				log_csv_writer.startRow();
				column( log_csv_writer,""+ methodModel.getInvocationCount());
				column( log_csv_writer,""+ methodModel.getExecutionTime());
				column( log_csv_writer,""+ methodModel.getWorkTime() );
				column( log_csv_writer,""+ wt );

				column( log_csv_writer,"" );
				column( log_csv_writer,(String)methodModel.key() );
				log_csv_writer.endRow();
			  }
			}
				
		}
		return wt;
	}

	
}
