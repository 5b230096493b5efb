package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities {

    /**
     * Depth-first walk that appends a path item for each invocation in descending time order until
     * the running percentage passes the top-N cut-off, recursing into each callee not yet in
     * beenThereMap. Methods whose key is not in nodelist end the walk at that point.
     */
    private static void recordCallsCallSubPath(TabularContentWriter log_csv_writer, int depth, MethodModel methodModel, Collection classModels, HashMap beenThereMap, PathList path, HashMap nodelist) throws IOException, ExceededBudgetException {

        if( null==methodModel ){
        	return;
        }

        // A method absent from nodelist is outside the analysed area: nothing is appended to the
        // path, and the row is written only in extremely verbose mode.
        if ( null == nodelist.get( methodModel.key() ) ) {
	        if ( true == AnalysisUtilities.isExtremelyVerbose() ) {
	            log_csv_writer.startRow();
	            column(log_csv_writer, "OutOfArea1");
	            column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(methodModel));
	            column(log_csv_writer, "" + (String)methodModel.key());
	            log_csv_writer.endRow();
	           }
        	return;
        }

    	long execTime  = 0;
    	long execTotal = 0;
    	ArrayList<MethodInvocationModel> topNInvocationlist = new ArrayList<MethodInvocationModel>();

    	execTotal = methodModel.getExecutionTime();


        HashMap indirectmap = new HashMap();
        Iterator it = methodModel.getMethodInvocationModels().iterator();
        while (it.hasNext()) {

            MethodInvocationModel invocationModel = (MethodInvocationModel) it.next();
            if (invocationModel.isHidden()) {
                continue;
            }

            // Indirect callers are not ranked themselves; each of their indirect callees is mapped
            // back to them by key so the callee can later be paired with its direct invocation. A
            // later caller with the same callee key overwrites the earlier entry.
            if (invocationModel.isIndirectCaller()) {
            	Collection indirectcallees = invocationModel.getIndirectCalleeModels();
            	Iterator it1 = indirectcallees.iterator();
            	while( it1.hasNext() ) {
            		MethodInvocationModel indirectCallee = (MethodInvocationModel)it1.next();
            		indirectmap.put( indirectCallee.key(), invocationModel );
            	}
            	continue;
            }

        	execTime = invocationModel.getExecutionTime();
            // Percentage of the parent's execution time, e.g. 250 of 1000 gives 25.0. A zero or
            // negative parent total gives 0, so the division never runs on zero.
            if ( execTotal > 0 ) {
            	invocationModel.setPct( execTime / (double) execTotal * 100.00);
            } else {
            	invocationModel.setPct( (double)0 );
            }

            topNInvocationlist.add( invocationModel );
        }

    	// largest execution time first
    	Collections.sort(topNInvocationlist, new Comparator() {
    	    public int compare(Object o1, Object o2) {
        		MethodInvocationModel lhs = (MethodInvocationModel)o1;
        		MethodInvocationModel rhs = (MethodInvocationModel)o2;

    	        long lExecTime = lhs.getExecutionTime();
    	        long rExecTime = rhs.getExecutionTime();

    	        // The difference of two longs is widened to double and only its sign is used, so
    	        // the order is by descending execution time; equal times keep their list order
    	        // because Collections.sort is stable.
    	        double result = lExecTime - rExecTime;
    	        if ( result > 0.00 ) {
    	            return -1;
    	        } else if ( result < 0 ) {
    	            return 1;
    	        } else {
    	            return 0;
    	        }
    	    }
    	});


        double runningTotalTimePct = (double)0;

        // display call traversal CSV data.

        it = topNInvocationlist.iterator();

        if ( true == AnalysisUtilities.isVeryVerbose() ) {
	        // The loop condition is checked before the current row's percentage is added, so the
	        // row that pushes the running total past the cut-off is still written; with a cut-off
	        // below zero nothing is written.
	        while( runningTotalTimePct <= AnalysisUtilities.getTopNCutOffPct() &&
	        	   it.hasNext() ) {

	        	MethodInvocationModel invocationModel = (MethodInvocationModel) it.next();

	            if ( invocationModel.isIndirectCallee() ) {
	            	MethodInvocationModel directInvocationModel = (MethodInvocationModel)indirectmap.get( invocationModel.key() );
	            	if( null != directInvocationModel ) {
	                    log_csv_writer.startRow();
	                    column(log_csv_writer, Long.toString( directInvocationModel.getInvocationCount() ) );
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, Long.toString( directInvocationModel.getExecutionTime() ) );
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(methodModel));
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "" + directInvocationModel.isIndirectCaller());
	                    column(log_csv_writer, "" + directInvocationModel.isIndirectCallee());
	                    column(log_csv_writer, "");
	                    for (int i = 0; i < depth; i++) {
	                     column(log_csv_writer, "");
	                    }
	                    column(log_csv_writer, "indirect caller = " + (String) directInvocationModel.key());
	                    log_csv_writer.endRow();
	            	} else {
	                    log_csv_writer.startRow();
	                    column(log_csv_writer, "WARNING");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    column(log_csv_writer, "");
	                    for (int i = 0; i < depth; i++) {
	                     column(log_csv_writer, "");
	                    }
	                    column(log_csv_writer, "NULL==indirectmap.get( invocationModel.key() ) for " + (String) invocationModel.key());
	                    log_csv_writer.endRow();
	            	}

	            }

	            log_csv_writer.startRow();
	            column(log_csv_writer, Long.toString( invocationModel.getInvocationCount() ) );
	            column(log_csv_writer, Long.toString( invocationModel.getExecutionTime() ) );
	            column(log_csv_writer, Double.toString( invocationModel.getPct() ) );
	            runningTotalTimePct += invocationModel.getPct();
	            column(log_csv_writer, Double.toString( runningTotalTimePct ) );
	            column(log_csv_writer, "");
	            column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(methodModel));
	            column(log_csv_writer, "");
	            column(log_csv_writer, "" + invocationModel.isIndirectCaller());
	            column(log_csv_writer, "" + invocationModel.isIndirectCallee());
	            column(log_csv_writer, "");
	            for (int i = 0; i < depth; i++) {
	             column(log_csv_writer, "");
	            }
	            column(log_csv_writer, (String) methodModel.key());
	            column(log_csv_writer, (String) invocationModel.key());
	            log_csv_writer.endRow();
	        }
        }

        // now traverse call tree.

        runningTotalTimePct = (double)0;
        it = topNInvocationlist.iterator();
        // The cut-off works as in the display loop: the invocation that crosses the threshold is
        // still followed, and only the ones after it are dropped.
        while (runningTotalTimePct <= AnalysisUtilities.getTopNCutOffPct() && it.hasNext()) {
            MethodInvocationModel invocationModel = (MethodInvocationModel) it.next();
            runningTotalTimePct += invocationModel.getPct();

            if ( invocationModel.isIndirectCallee() ) {
            	MethodInvocationModel directInvocationModel = (MethodInvocationModel)indirectmap.get( invocationModel.key() );
            	// directInvocationModel may be null here when no indirect caller listed this
            	// callee; the path item is built with it anyway.
            	PathItem pathItem = new PathItem( methodModel, directInvocationModel, invocationModel, "" );
            	pathItem.depth = depth;
            	path.append(pathItem);
            	// Only the local depth is bumped, so later rows and path items of this loop are
            	// indented one level deeper after an indirect callee; the change is never undone
            	// within the loop.
            	depth++;
            } else {
            	PathItem pathItem = new PathItem(methodModel, invocationModel, null, "");
            	pathItem.depth = depth;
            	path.append( pathItem );
            }

            MethodModel calleemodel = invocationModel.getCalleeModel();
            if (beenThereMap.get(calleemodel.key()) != null) {
                if ( true == AnalysisUtilities.isVeryVerbose() ) {
                    log_csv_writer.startRow();
                    for (int i = 0; i < depth + 8; i++) {
                        column(log_csv_writer, "");
                    }
                    column(log_csv_writer, "BEEN THERE (" + calleemodel.key() + ")");
                    log_csv_writer.endRow();
                }
                // This returns from the whole method, not just this iteration, so once one callee
                // has already been visited the remaining top-N invocations of this method are not
                // traversed.
                return;
            }

            // The callee is marked before recursing, so cycles back to it from deeper levels stop
            // at the BEEN THERE check instead of recursing forever.
            beenThereMap.put(calleemodel.key(), true);
            recordCallsCallSubPath( log_csv_writer, depth + 1, calleemodel, classModels, beenThereMap, path, nodelist );
        }
    }

    /**
     * Follows the invocation with the largest execution time at each level and appends it to the path,
     * recursing into its callee until a method without invocations, an already visited callee or a
     * method outside the node list is reached.
     */
    private static void recordCallsCallPath(TabularContentWriter log_csv_writer, int depth, MethodModel methodModel, Collection classModels, HashMap beenThereMap, PathList path, HashMap nodelist) throws IOException, ExceededBudgetException {

        // sanity check #1 examine the method model.

        if( null == methodModel ) {
            return;
        }

        // No sub-tree, therefore there is nothing to follow from the current node.
        if( 0==methodModel.getExecutionTime() ) {
        	return;
        }

        if ( null == nodelist.get( methodModel.key() ) ) {
	        if ( true == AnalysisUtilities.isExtremelyVerbose() ) {
	            log_csv_writer.startRow();
	            column(log_csv_writer, "OutOfArea2");
	            column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(methodModel));
	            column(log_csv_writer, "" + (String)methodModel.key());
	            log_csv_writer.endRow();
	           }
        	return;
        }

        // 1, Build a sorted list of the pertinent invocations of this method.

    	long execTime  = 0;
    	long execTotal = 0;
    	ArrayList<MethodInvocationModel> topNInvocationlist = new ArrayList<MethodInvocationModel>();

        HashMap indirectmap = new HashMap();

        Iterator it = methodModel.getMethodInvocationModels().iterator();
    	execTotal =  methodModel.getExecutionTime();

        it = methodModel.getMethodInvocationModels().iterator();
        while (it.hasNext()) {

            MethodInvocationModel invocationModel = (MethodInvocationModel) it.next();

            // no sub-tree, skip this method invocation.
            if( 0==invocationModel.getExecutionTime() ) {
            	continue;
            }

            // skip hidden invocations
            if (invocationModel.isHidden()) {
                continue;
            }

            // record the indirect calls, do not add them to the invocation list
            if (invocationModel.isIndirectCaller()) {
            	Collection indirectcallees = invocationModel.getIndirectCalleeModels();
            	Iterator it1 =indirectcallees.iterator();
            	while( it1.hasNext() ) {
            		MethodInvocationModel indirectCallee = (MethodInvocationModel)it1.next();
            		indirectmap.put( indirectCallee.key(), invocationModel );
            	}
            	continue;
            }

        	execTime = invocationModel.getExecutionTime();
        	if( execTotal > 0 ) {
            	invocationModel.setPct( execTime / (double) execTotal * 100.00);
            } else {
            	invocationModel.setPct( (double)0 );
            }
            topNInvocationlist.add( invocationModel );
        }

    	// smallest execution time first
    	Collections.sort(topNInvocationlist, new Comparator() {
    	    public int compare(Object o1, Object o2) {
        		MethodInvocationModel lhs = (MethodInvocationModel)o1;
        		MethodInvocationModel rhs = (MethodInvocationModel)o2;

    	        long lExecTime = lhs.getExecutionTime();
    	        long rExecTime = rhs.getExecutionTime();

    	        // Same sign test as the other comparator but reversed: ascending execution time,
    	        // so the largest invocation ends up last and is read with size()-1.
    	        double result = lExecTime - rExecTime;
    	        if ( result < 0.00 ) {
    	            return -1;
    	        } else if ( result > 0 ) {
    	            return 1;
    	        } else {
    	            return 0;
    	        }
    	    }
    	} );

        // 2, stop recursion if there are no invocations to look at.
        if( topNInvocationlist.size() <= 0 ) {
        	return;
        }

        // 3, get the invocation with the largest time, the last one in the sorted list.

        MethodInvocationModel invocationModel = (MethodInvocationModel) topNInvocationlist.get( topNInvocationlist.size()-1 );

        MethodInvocationModel directinvocationModel = null;

        // if this is  indirect method invocation,
        if ( invocationModel.isIndirectCallee() ) {

        	// then get its corresponding direct invocation
        	directinvocationModel = (MethodInvocationModel)indirectmap.get( invocationModel.key() );

        	// from which it is related to, if any..
        	if( null != directinvocationModel ) {
        		// and construct our self -> call -> self call.
        		path.append(new PathItem( methodModel, directinvocationModel, invocationModel, "" ) );
        	} else {
        		// no matching direct invocation, log it.
        		log_csv_writer.startRow();
                // This row has the invocation count, an empty column and the execution time,
                // unlike the rows above that put execution time in the third column after
                // percentages.
                column(log_csv_writer, Long.toString( invocationModel.getInvocationCount() ) );
                column(log_csv_writer, "" );
                column(log_csv_writer, Long.toString( invocationModel.getExecutionTime() ) );
                column(log_csv_writer, "NULL==indirectmap.get(invocationModel.key())  )");
                column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(invocationModel.getCalleeModel()));
                column(log_csv_writer, "");
                column(log_csv_writer, "" + invocationModel.isIndirectCaller());
                column(log_csv_writer, "" + invocationModel.isIndirectCallee());
                column(log_csv_writer, "");
                for (int i = 0; i < depth; i++) {
                  column(log_csv_writer, "");
                }
                column(log_csv_writer, (String) invocationModel.key());
                log_csv_writer.endRow();

        		// and construct the direct call instead.
        		path.append( new PathItem(methodModel, invocationModel, null, "" ) );
        	}

        	// stats/debug/useful:
        	if ( true == AnalysisUtilities.isVerbose() && null != directinvocationModel ) {
            		log_csv_writer.startRow();
                    column(log_csv_writer, Long.toString( directinvocationModel.getInvocationCount() ) );
                    column(log_csv_writer, "" );
                    column(log_csv_writer, Long.toString( directinvocationModel.getExecutionTime() ) );
                    column(log_csv_writer, "");
                    column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(directinvocationModel.getCalleeModel()));
                    column(log_csv_writer, "");
                    column(log_csv_writer, "" + directinvocationModel.isIndirectCaller());
                    column(log_csv_writer, "" + directinvocationModel.isIndirectCallee());
                    column(log_csv_writer, "");
                    for (int i = 0; i < depth; i++) {
                     column(log_csv_writer, "");
                    }
                    column(log_csv_writer, (String) directinvocationModel.key() );
                    log_csv_writer.endRow();
        	}
        	depth++;

        // else a direct invocation of me from the last caller in the list.
        } else {
        	path.append( new PathItem( methodModel, invocationModel, null, "" ) );
        }

        // stats/debug/useful:
        if ( true == AnalysisUtilities.isVerbose() ) {
	            log_csv_writer.startRow();
	            column(log_csv_writer, Long.toString( invocationModel.getInvocationCount() ) );
	            column(log_csv_writer, "" );
	            column(log_csv_writer, Long.toString( invocationModel.getExecutionTime() ) );
	            column(log_csv_writer, "");
	            column(log_csv_writer, "" + AnalysisUtilities.getNodeCategory(invocationModel.getCalleeModel()));
	            column(log_csv_writer, "");
	            column(log_csv_writer, "" + invocationModel.isIndirectCaller());
	            column(log_csv_writer, "" + invocationModel.isIndirectCallee());
	            column(log_csv_writer, "");
	            for (int i = 0; i < depth; i++) {
	             column(log_csv_writer, "");
	            }
	            column(log_csv_writer, (String) invocationModel.key());
	            log_csv_writer.endRow();
        }

        // stop recursion if the callee was already visited.
        MethodModel calleemodel = invocationModel.getCalleeModel();
        // The visited check uses the callee method's key while the logged text uses the
        // invocation's key.
        if ( beenThereMap.get( calleemodel.key() ) != null ) {
        	if ( true == AnalysisUtilities.isVerbose() ) {
	                log_csv_writer.startRow();
	                for (int i = 0; i < depth + 9; i++) {
	                    column(log_csv_writer, "");
	                }
	                column(log_csv_writer, "BEEN THERE (" + invocationModel.key() + ")");
	                log_csv_writer.endRow();
        	}
            return;
        }

        beenThereMap.put( calleemodel.key(), true );

        // successor
        recordCallsCallPath( log_csv_writer, depth + 1, calleemodel, classModels, beenThereMap, path, nodelist );
    }

    /**
     * Builds a map from an invoked method's key to every invocation of it found in all classes,
     * including the indirect callees of indirect callers. Invocations with a zero count are left
     * out, so such a callee counts as never called. The verbose output goes to the static
     * log_csv_writer, which must be set first.
     */
    public static HashMap make_called_from_map(Collection classModels) throws IOException {

    	HashMap map = new HashMap(10000);
    	if ( true == isVerbose() ) {
    		log_csv_writer.startRow();
    		column(log_csv_writer, "Description" );
    		column(log_csv_writer, "Callee Count" );
    		column(log_csv_writer, "Caller Count" );
    		column(log_csv_writer, "Callee Exec Time");
    		column(log_csv_writer, "Callee Work Time");
    		column(log_csv_writer, "Callee" );
    		column(log_csv_writer, ">" );
    		column(log_csv_writer, "Caller" );
    		log_csv_writer.endRow();
    	}

    	/*
    	 * build an intermediary map to cache invocations made of each
    	 * key: method/function using its key().
    	 * value: list of the invocations of it.
    	 */
    	Iterator classModelIterator = classModels.iterator();
        while( classModelIterator.hasNext() ) {
            ClassModel classModel = (ClassModel) classModelIterator.next();
            Iterator methodModelIterator = classModel.getMethodModels().iterator();
            while( methodModelIterator.hasNext() ) {
                MethodModel methodModel = (MethodModel) methodModelIterator.next();
                Iterator invocationModelIterator = methodModel.getMethodInvocationModels().iterator();
                while(invocationModelIterator.hasNext() ) {
                	MethodInvocationModel invocationModel = (MethodInvocationModel)invocationModelIterator.next();

                	// A method whose invocation has the same key calls itself; it is reported as a
                	// CYCLE in verbose mode and still added to the map below.
                	if ( ((String)methodModel.key()).equals( ((String)invocationModel.key()) ) ) {
                		if ( true == isVerbose() ) {
                    		log_csv_writer.startRow();
                    		column(log_csv_writer, "CYCLE" );
                    		column(log_csv_writer, Long.toString( methodModel.getInvocationCount() ) );
                    		column(log_csv_writer, Long.toString( invocationModel.getInvocationCount() ) );
                    		column(log_csv_writer, Long.toString( methodModel.getExecutionTime() ) );
                    		column(log_csv_writer, Long.toString( methodModel.getWorkTime() ) );

                    		column(log_csv_writer, (String)methodModel.key() );
                    		column(log_csv_writer, ">" );
                    		column(log_csv_writer, (String)invocationModel.key() );
                    		log_csv_writer.endRow();
                		}
                    }

                	if ( 0 == invocationModel.getInvocationCount() ) {
                		continue;
                	}

                	ArrayList invocationlist = null;

                	invocationlist = (ArrayList)map.get( invocationModel.key() );
                	if ( null == invocationlist ) {
                		invocationlist = new ArrayList();
                		invocationlist.add ( invocationModel );
                		map.put( invocationModel.key(), invocationlist );
                	} else {
                		invocationlist.add ( invocationModel );
                	}

                	// if an indirect caller, do the same for my call's callee's
                	if ( invocationModel.isIndirectCaller() ) {
                		Collection indirectcalls = invocationModel.getIndirectCalleeModels();
                		Iterator calls_iterator = indirectcalls.iterator();
                		while ( calls_iterator.hasNext() ) {
                			MethodInvocationModel call = (MethodInvocationModel)calls_iterator.next();
                			invocationlist = (ArrayList)map.get( call.key() );
                        	if ( null == invocationlist ) {
                        		invocationlist = new ArrayList();
                        		invocationlist.add ( call );
                        		map.put( call.key(), invocationlist );
                        	} else {
                        		invocationlist.add ( call );
                        	}
                		}
                	}
                }
            }
        }
        return( map );
    }


    private static void getSRNodes( Collection classModels, ArrayList source ) throws IOException {

    	writeSingleRow(log_csv_writer, "");

    	Iterator classModelIterator = classModels.iterator();
        while( classModelIterator.hasNext() ) {
            ClassModel classModel = (ClassModel) classModelIterator.next();
            Iterator methodModelIterator = classModel.getMethodModels().iterator();
            while( methodModelIterator.hasNext() ) {
                MethodModel mm = (MethodModel) methodModelIterator.next();
                // Only instrumented HTTP or EJB methods that were invoked at least once become
                // source nodes.
                if ( (AnalysisUtilities.isHttp(mm) || AnalysisUtilities.isEjb(mm) ) && 0 < mm.getInvocationCount() && mm.isInstrumented() ) {
                	source.add( mm );
                }
            }
        }
        writeSingleRow(log_csv_writer, "");
    }

    private static HashMap allMethod_called_from_map = null;

    private static TabularContentWriter log_csv_writer = null;
    public static int get_number_of_callers_of_method( MethodModel methodModel ) throws IOException {

        ArrayList invocationlist = null;

        // allMethod_called_from_map must already be set, otherwise this throws a
        // NullPointerException. A method with no entry counts as having zero callers.
        invocationlist = (ArrayList)allMethod_called_from_map.get(methodModel.key() );
        if ( null == invocationlist ) {
        	return( 0 );
        }

        return( invocationlist.size() );
    }

    // look through the list of methods
    // find those who are not called from anywhere...
    public static ArrayList find_root_contexts_methods_not_calledfrom_anywhere(Collection classModels) throws IOException {

        ArrayList root_contextsMethodList = new ArrayList();

        Iterator classModelIterator = classModels.iterator();

        while (classModelIterator.hasNext()) {
            ClassModel classModel = (ClassModel) classModelIterator.next();
            Iterator methodModelIterator = classModel.getMethodModels().iterator();

            while (methodModelIterator.hasNext()) {
                MethodModel methodModel = (MethodModel) methodModelIterator.next();

                // Methods with no calls, execution time or work time are ignored, so unused
                // methods are not reported as roots.
                if (methodModel.getInvocationCount() == 0 && methodModel.getExecutionTime() == 0 && methodModel.getWorkTime() == 0) {
                    continue;
                }

		        // allMethod_called_from_map must be set before this is called. A method with no
		        // recorded caller is a root; both branches below add it, whatever the sign of its
		        // work time.
		        boolean not_called_from_anywhere = (null==allMethod_called_from_map.get(methodModel.key())) ? true : false;
		        if ( true == not_called_from_anywhere && methodModel.getWorkTime() < 0 ) {
                	root_contextsMethodList.add(methodModel);
            	} else if ( true == not_called_from_anywhere ) {
                    root_contextsMethodList.add(methodModel);
                    continue;
                }
            }
        }
        return (root_contextsMethodList);
    }


}
