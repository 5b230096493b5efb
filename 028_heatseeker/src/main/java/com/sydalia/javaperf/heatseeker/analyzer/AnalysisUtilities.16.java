package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities {
    /**
     * Shared state for the whole analysis. Every map and writer here is used without a null check,
     * so each must be assigned before any method of this class runs.
     */
    private static StringBuffer instrumenter_config = null;
    
    /**
     * Key is "callerKey+calleeKey". The value is the single CalledFrom for that call edge, so the
     * edge is kept once however often it is registered.
     */
    private static HashMap instrumentCallsFromMethodToMethodHashMap = null;
    /**
     * Caller method key to the list of CalledFrom edges to instrument from that caller. The list
     * holds the same objects as the map above.
     */
    private static HashMap instrumentCallsByMethodHashMap = null;
    
    /**
     * Class name to an inner map of method name plus signature to CalledFrom. This is the shape
     * addInstrumentMethod builds.
     */
    private static HashMap instrumentMethodHashMap = null;
    private static HashMap ignoreMethodHashMap = null;
    
    /**
     * Caller key to its list of ignored calls. writeMethodIgnoreConfig reads the caller's identity
     * from the first entry of each list.
     */
    private static HashMap ignoreCallsByMethodHashMap = null;

    private static HashMap allMethodsWithSignatureHashMap = null;
    
    /**
     * These counters only grow here. Calling writeMethodIgnoreConfig twice adds to the totals from
     * the first run.
     */
    private static long ignore_methods_count = 0;
    private static long ignore_calls_count = 0;
    
    private static TabularContentWriter log_csv_writer = null;
    public static AnalysisCSV_XMLWriter analysis_csv_xml_writer = null;
    
    public static long ignoreBudget = 0;
    public static long disableBudget = 0;

    private static long InvocationBudget = 100000;

    /**
     * The caller method mm must not be JDBC. A refusal, or a failed lookup, returns false and
     * records nothing. The result is true only when something new was registered. For an edge
     * already registered, only its message is updated.
     */
    public static boolean addInstrumentCallsFromMethodToMethod(
            MethodModel mm,
            MethodInvocationModel mim,
            MethodInvocationModel indirectmim,
            String msg,
            InvocationBudget budget,
            boolean do_caller_to_callee_conversion)
            throws ExceededBudgetException, Exception {
        // Registers the call edge mm -> mim for instrumentation; with caller-to-callee conversion
        // the invoked (or indirectly invoked) method is instrumented instead. Calls from JDBC methods are refused.
        if(mm == null || mim == null) {

            System.out.println("NPE at " + msg + " in addInstrumentCallsFromMethodToMethod");
            return false;
        }
        // The callee is resolved by keyWithoutCallee, not key(). If the invoked method is unknown,
        // the call is dropped.
        MethodModel m = (MethodModel) AnalysisUtilities.allMethodsWithSignatureHashMap.get(mim.keyWithoutCallee());
        if(m == null) {

            System.out.println("addInstrumentCallsFromMethodToMethod\tm == null allMethodsWithSignatureHashMap.get(mim); key=" + mim.keyWithoutCallee());
            return false;
        }
        // The check is on the calling class, and isAssignableTo also catches implementations of
        // these interfaces. A JDBC caller is refused even when conversion is requested.
        if(mm.getClassModel().isAssignableTo("java.sql.Connection") ||
           mm.getClassModel().isAssignableTo("java.sql.Statement")) {
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, Long.toString(mim.getInvocationCount()));
                column(log_csv_writer, Long.toString(mim.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, ">"); // arrow
                column(log_csv_writer, mim.key() + "");
                if(indirectmim != null)
                    column(log_csv_writer, indirectmim.key() + "");
                else
                    column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "REFUSING TO INSTRUMENT A CALL from a JDBC METHOD");
                log_csv_writer.endRow();
            }
            return false;
        } else {
            if(do_caller_to_callee_conversion) {
                // Both branches register the same method. They differ only in the output row: for
                // Http, Ejb and Jolt methods the work time is left out.
                if(isHttp(m) || isEjb(m) || isJolt(m)) {
                    {
                        boolean rc = false;
                        if(indirectmim != null) {
                            // The indirect method is looked up by its full key(), while the direct
                            // one uses keyWithoutCallee. The two keys are not interchangeable.
                            MethodModel indirectm = (MethodModel) AnalysisUtilities.allMethodsWithSignatureHashMap.get(indirectmim.key());
                            if(indirectm == null) {
                    
                                String err = "ERROR indirectm == null allMethodsWithSignatureHashMap.get(" + indirectmim.key() + ")";
                                System.out.println(err);
                                log_csv_writer.startRow();
                                column(log_csv_writer, err);
                                log_csv_writer.endRow();
                                return false;
                            }
                            // " (indirect)" is appended so the stored message shows the method was
                            // reached through another invocation. This also keeps the message
                            // distinct from a direct registration of the same method.
                            rc = addInstrumentMethod(indirectm,  msg + " (indirect)", budget);
                            // This row is written whatever addInstrumentMethod returned, so
                            // refused methods still appear in the output.
                            analysis_csv_xml_writer.write_instrumented_method(indirectm.key() + "",
                                    "",
                                    indirectm.getInvocationCount(),
                                    indirectm.getExecutionTime());
                        } else {
                            rc = addInstrumentMethod(m,  msg, budget);
                            analysis_csv_xml_writer.write_instrumented_method(m.key() + "",
                                    "",
                                    m.getInvocationCount(),
                                    m.getExecutionTime());
                        }
                        return rc;
                    }
                } else {
                    {
                        boolean rc = false;
                        if(indirectmim != null) {
                            MethodModel indirectm = (MethodModel) AnalysisUtilities.allMethodsWithSignatureHashMap.get(indirectmim.key());
                            if(indirectm == null) {
                    
                                String err = "ERROR indirectm == null allMethodsWithSignatureHashMap.get(" + indirectmim.key() + ")";
                                System.out.println(err);
                                writeSingleRow(log_csv_writer, err);
                                return false;
                            }
                            rc = addInstrumentMethod(indirectm,  msg + " (indirect)", budget);
                            analysis_csv_xml_writer.write_instrumented_method(indirectm.key() + "",
                                    "",
                                    indirectm.getInvocationCount(),
                                    indirectm.getExecutionTime());
                        } else {
                            rc = addInstrumentMethod(m,  msg, budget);
                            analysis_csv_xml_writer.write_instrumented_method(m.key() + "",
                                    "",
                                    m.getInvocationCount(),
                                    m.getExecutionTime(),
                                    m.getWorkTime());
                        }
                        return rc;
                    }
                }
            } else {
                // The "+" separator makes the edge key ordered: A calls B and B calls A are
                // distinct entries.
                String key = mm.key() + "+" + mim.key();
                CalledFrom cf = (CalledFrom) instrumentCallsFromMethodToMethodHashMap.get(key);
                // The first registration fixes the stored message and invocation count for the
                // edge. Later calls reuse this object.
                if(cf == null) {
                    cf = new CalledFrom(mm, mim);
                    cf.message = msg;
                    cf.invocationCount = mim.getInvocationCount();
                    instrumentCallsFromMethodToMethodHashMap.put(key, cf);
                }
        
                ArrayList cfal = (ArrayList) instrumentCallsByMethodHashMap.get(mm.key()); // calls to instrument, grouped by calling method
                if(cfal == null) {
                    cfal = new ArrayList();
                    instrumentCallsByMethodHashMap.put(mm.key(), cfal);
                }
                
                // The budget is charged only the first time an edge joins its caller's list. If
                // checkAndSetInvocationBudget throws, the edge stays in the edge map but is
                // missing from the caller list, so a later call charges again.
                if(!cfal.contains(cf)) {
                    if(budget != null) {
                        // The charge is the callee's invocation count. For example, an edge called
                        // 5000 times consumes 5000 of the remaining budget.
                        budget.checkAndSetInvocationBudget(mm.key() + " -- calls --} " + mim.key(), mim.getInvocationCount());
                    }
            
                    cfal.add(cf);
                    analysis_csv_xml_writer.write_instrumented_method(mm.key() + "",
                            mim.key() + "",
                            mim.getInvocationCount(),
                            mim.getExecutionTime(),
                            0L);
                    return true;
                } else {
                    // On a repeat registration nothing is charged and the call returns false. A
                    // new message is prepended once; the check is by substring, so a message
                    // contained in an existing one is not added.
                    if(msg != null) {
                        int idx = cfal.indexOf(cf);
                        cf = (CalledFrom) cfal.get(idx);
                        if(cf.message == null) {
                            cf.message = msg;
                        } else {
                            if(cf.message.indexOf(msg) == -1) {
                                // add the message if it's not in the existing message
                                cf.message = msg + "; " + cf.message;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Refuses methods that never end, finalize, JDBC methods and Thread/Runnable run(). Refusals
     * return false without touching the budget. Otherwise it registers under class name, then
     * method name plus signature.
     */
    public static boolean addInstrumentMethod(MethodModel mm, String msg, InvocationBudget budget)
            throws ExceededBudgetException, Exception {
        // The class name is the outer map key. The same variable is reused below for the inner
        // name+signature key.
        String key = mm.getClassName();

        boolean rc = false;
        
        // A method with negative work time and no execution time is treated as never ending
        if(mm.getWorkTime() < 0 && mm.getExecutionTime() == 0) {
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "REFUSING TO INSTRUMENT A NEVER ENDING METHOD i.e. WORKTIME < 0 and EXECTIME == 0");
                log_csv_writer.endRow();
            }
            return false;
        }

        // The check is by method name only, so any finalize overload is refused.
        if("finalize".equals(mm.getMethodName())) {
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "REFUSING TO INSTRUMENT A FINALIZE METHOD");
                log_csv_writer.endRow();
            }
            return false;
        }

        // JDBC methods and Thread/Runnable run() are not instrumented as callees
        if(mm.getClassModel().isAssignableTo("java.sql.Connection") ||
           mm.getClassModel().isAssignableTo("java.sql.Statement")) {
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "REFUSING TO INSTRUMENT A JDBC METHOD AS CALLEE");
                log_csv_writer.endRow();
            }
            return false;
        } else if(("java.lang.Thread".equals(mm.getClassName())
                || "java.lang.Runnable".equals(mm.getClassName()))
                && "run".equals(mm.getMethodName())) {
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "REFUSING TO INSTRUMENT " + mm.getClassName() + ".run() AS CALLEE");
                log_csv_writer.endRow();
            }
            return false;
        } else {
            // Instrument a method
            HashMap cfhm = (HashMap) instrumentMethodHashMap.get(key);
            if(cfhm == null) {
                cfhm = new HashMap();
                instrumentMethodHashMap.put(key, cfhm);
            }
            // Overloads differ by signature, so each gets its own entry.
            key = mm.getMethodName() + mm.getSignature();
            CalledFrom cf = (CalledFrom) cfhm.get(key);
            if(cf == null) {
                // The budget is charged before the entry is stored. A budget exception therefore
                // leaves nothing registered, and a retry charges again.
                if(budget != null)
                    budget.checkAndSetInvocationBudget((String) mm.key(), mm.getInvocationCount());

                cf = new CalledFrom(mm, (MethodInvocationModel)null);
                cf.message = msg;
                cfhm.put(key, cf);
            } else {
                if(cf.message == null) {
                    cf.message = msg;
                } else {
                    if(cf.message.indexOf(msg) == -1) {
                        // add the message if it's not in the existing message
                        cf.message = msg + "; " + cf.message;
                    }
                }
                rc = false;
            }
            // Any method that reaches here returns true, including one already registered.
            rc = true;
            if(isVerbose()) {
                log_csv_writer.startRow();
                column(log_csv_writer, Long.toString(mm.getInvocationCount()));
                column(log_csv_writer, Long.toString(mm.getExecutionTime()));
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, getNodeCategory(mm) + "");
                if(budget != null) {
                    column(log_csv_writer, Long.toString(budget.getInvocationBudgetRemaining()));
                } else {
                    column(log_csv_writer, "null");
                }
                column(log_csv_writer, "");
                column(log_csv_writer, mm.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, msg + "");
                log_csv_writer.endRow();
            }
            String methodKey = mm.key() + "";
            String indirectMethodKey = "";
            long methodKeyInvocationCount = mm.getInvocationCount();
            long methodKeyExecutionTime = mm.getExecutionTime();
            long methodKeyWorkTime = mm.getWorkTime();
            // Written on every non-refused call, so a repeated registration produces another
            // output row.
            analysis_csv_xml_writer.write_instrumented_method(methodKey,
                    indirectMethodKey,
                    methodKeyInvocationCount,
                    methodKeyExecutionTime,
                    methodKeyWorkTime);
        }
        return rc;
    }

    /**
     * Both budget setters store the value as is and return it.
     */
    public static long setIgnoreBudgetRemaining(long value) {
        ignoreBudget = value;
        return ignoreBudget;
    }

    public static long getIgnoreBudgetRemaining() {
        return ignoreBudget;
    }

    public static long setDisableBudgetRemaining(long value) {
        disableBudget = value;
        return disableBudget;
    }

    public static long getDisableBudgetRemaining() {
        return disableBudget;
    }

    /**
     * Appends the <ignore-config> block to instrumenter_config and logs one CSV row per ignored
     * call and method. Call edges are written first, then the <java-classes> tree, in this order
     * inside the block.
     */
    public static void writeMethodIgnoreConfig() throws Exception {
        
        instrumenter_config.append("\t<ignore-config>\n"); // Ignore config XML tree start
        
        
        {
            Iterator icfal = ignoreCallsByMethodHashMap.values().iterator();
            while(icfal.hasNext()) {
                ArrayList cfal = (ArrayList) icfal.next();
                // Empty lists are skipped, so no caller header is written without a matching
                // closing tag.
                if(cfal.size() == 0)
                    continue;
                // All entries in a list share the caller, so the first one supplies the caller's
                // class, method and signature.
                CalledFrom cf = (CalledFrom) cfal.get(0);
                writeCallsFromMethod(cf.classname, cf.methodname, cf.signature);
                
                Iterator icf = cfal.iterator();
                while(icf.hasNext()) {
                    cf = (CalledFrom) icf.next();
                    writeCallsFromMethodToMethod(cf.call, cf.message);
                    ++ignore_calls_count;
                    
                    log_csv_writer.startRow();
                    column(log_csv_writer, "");
                    column(log_csv_writer, "");
                    column(log_csv_writer, cf.classname + "." + cf.methodname + "(" + cf.signature + ")");
                    column(log_csv_writer, "calls");
                    column(log_csv_writer, cf.invocationCount + "");
                    column(log_csv_writer, cf.call + "");
                    column(log_csv_writer, cf.message);
                    log_csv_writer.endRow();
                }
                // This closes the relationship block started for this caller, once per non-empty
                // list.
                instrumenter_config.append("\t\t</invocation-relationship>\n");
            }
        }
        
        instrumenter_config.append("\t\t<java-classes>\n");
        Iterator iclass = ignoreMethodHashMap.keySet().iterator();
        while(iclass.hasNext()) {
            String classname = (String) iclass.next();
            instrumenter_config.append("\t\t\t<java-class>\n");
            instrumenter_config.append("\t\t\t\t<class-name>\n");
            instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
            instrumenter_config.append("\t\t\t\t</class-name>\n");
            
            HashMap cfhm = (HashMap) ignoreMethodHashMap.get(classname);
            Iterator imethod = cfhm.values().iterator();
            instrumenter_config.append("\t\t\t\t<methods>\n");
            
            while(imethod.hasNext()) {
                CalledFrom cf = (CalledFrom) imethod.next();
                ++ignore_methods_count;
                if(cf.message != null) {
                    // explain why the method is being ignored
                    instrumenter_config.append("\t\t\t\t<!-- " + cf.message + " -->\n");
                }
                
                instrumenter_config.append("\t\t\t\t\t<method>\n");

                String methodname = null;
                long cnt = 0;
                // A CalledFrom built from strings carries its own name and count; otherwise both
                // come from the invoker model.
                if(cf.isStringRepresentation) {
                    methodname = cf.methodname;
                    cnt = cf.invocationCount;
                } else {
                    methodname = cf.invokerMethod.getMethodName();
                    cnt = cf.invokerMethod.getInvocationCount();
                }
                // The callee suffix must be stripped before the constructor comparisons below, or
                // "<init>" would not match.
                methodname = MethodModel.removeCalleefromMethodName(methodname);
                // Constructor and static-initialiser names contain angle brackets, which must be
                // escaped as entities to keep the XML well formed. Other names are written
                // unescaped.
                if("<init>".equals(methodname)) {
                    instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
                } else if("<clinit>".equals(methodname)) {
                    instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
                } else {
                    instrumenter_config.append("\t\t\t\t\t<name>" + methodname + "</name>\n");
                }
                
                instrumenter_config.append("\t\t\t\t\t</method>\n");
                
                log_csv_writer.startRow();
                column(log_csv_writer, "Ignore");
                column(log_csv_writer, cnt + "");
                column(log_csv_writer, cf.key() + "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, "");
                column(log_csv_writer, cf.message);
                log_csv_writer.endRow();
            }
            
            instrumenter_config.append("\t\t\t\t</methods>\n");
            instrumenter_config.append("\t\t\t</java-class>\n");
        }
        // The closing tags mirror the two openings above; the ignore-config close must come last.
        instrumenter_config.append("\t\t</java-classes>\n");
        // Ignore config XML tree end
        instrumenter_config.append("\t</ignore-config>\n");
    }

}
