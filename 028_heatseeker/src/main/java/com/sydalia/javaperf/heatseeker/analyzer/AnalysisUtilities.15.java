package com.sydalia.javaperf.heatseeker.analyzer;
import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.io.Path;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class AnalysisUtilities {

        private static StringBuffer instrumenter_config = null;
        private static HashMap instrumentCallsByMethodHashMap = null;
        private static HashMap instrumentMethodHashMap = null;
        private static HashMap ignoreMethodHashMap = null;
        private static HashMap ignoreCallsByMethodHashMap = null;
        private static HashMap ignoreCallsFromMethodToMethodHashMap = null;
        private static HashMap disableMethodHashMap = null;
        private static HashMap disableCallsByMethodHashMap = null;
        private static HashMap disableCallsFromMethodToMethodHashMap = null;
        private static TabularContentWriter log_csv_writer = null;
        private static BufferedWriter runtimestatus_writer = null;
        public static AnalysisCSV_XMLWriter analysis_csv_xml_writer = null;

        private static ArrayList getCallersOfMethod( MethodModel method ) throws IOException {

                // given a method, return a list of its callers

                ArrayList callers = new ArrayList();

                Collection invocations = method.getCallerMethodInvocationModels();
                Iterator icall = invocations.iterator();

                while( icall.hasNext() ) {

                    MethodInvocationModel call = (MethodInvocationModel)icall.next();
                    // Call sites never invoked are left out, so a method whose callers all have
                    // zero counts gets an empty list.
                    if( call.getInvocationCount() == 0 ) {
                        continue;	// skip methods with zero invocation count
                    }

                    // get the caller model
                    MethodModel caller = call.getCallerModel();

                    CalledFrom cf = null;
                    // Indirect calls also keep the indirect caller's invocation so the CalledFrom
                    // can refer to it later.
                    if( call.isIndirectCallee() ) {
                        MethodInvocationModel indirect = call.getIndirectCallerModel();
                        cf = new CalledFrom(caller, call, indirect);
                    } else
                        cf = new CalledFrom(caller, call);

                    callers.add(cf);
                }

                return callers;
            }

        private static boolean isCyclePresent( MethodModel method ) {
                // walk this method's invocations looking for the presence of itself

                Iterator iinvocationModel = method.getMethodInvocationModels().iterator();
                while( iinvocationModel.hasNext() ) {
                    MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();
                    // Only a call with exactly the same key counts as a cycle; an overload of the
                    // same name does not.
                    if( invocationModel.key().equals(method.key()) )
                        return true;
                }

                return false;
            }

        private static boolean isLooseCyclePresent( MethodModel method ) {
                // just like isCyclePresent but looks to see if class and method
                // names are the same in any recursive call, not just call w/ exactly
                // the same signature

                Iterator iinvocationModel = method.getMethodInvocationModels().iterator();
                while( iinvocationModel.hasNext() ) {
                    MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();
                    // Matching on class and method name alone treats any overload calling another
                    // as a cycle.
                    if( invocationModel.getClassName().equals(method.getClassName()) &&
                        invocationModel.getMethodName().equals(method.getMethodName()) )
                        return true;
                }

                return false;
            }

        public static HashMap loadWorkTimeExcludeListFromFile( HashMap list ) throws Exception {
                HashMap excludeList = null;

                // A given map is filled in place and returned, so entries from several files pile
                // up in one map.
                if( list != null )
                    excludeList = list;
                else
                    excludeList = new HashMap(32);

                // With no exclude file set, the map is returned with only what it held on entry.
                if( getWorkTimeExcludeList() == null )
                    return excludeList;

                try {
                    BufferedReader in = new BufferedReader(new Path(getWorkTimeExcludeList()).createReader());
                    // ready() only says whether a read will not block, so this loop can stop
                    // before the end of some streams.
                    while( in.ready() ) {
                        String line = in.readLine();
                        line = line.trim();
                        if( line.startsWith("/") || line.length() == 0 ) {
                            continue;	// skip blank lines or comments
                        }

                        excludeList.put(line, Boolean.TRUE);
                        analysis_csv_xml_writer.write_param("FILE EXCLUDE method", line, log_csv_writer);
                    }
                    in.close();
                }
                catch( IOException e ) {
                    e.printStackTrace();
                }

                return excludeList;
            }

        public static HashMap loadListFromFile( HashMap list, String file ) throws Exception {
                HashMap aList = null;

                if( list != null )
                    aList = list;
                else
                    aList = new HashMap(32);

                if( file == null )
                    return aList;

                try {
                    BufferedReader in = new BufferedReader(new Path(file).createReader());
                    while( in.ready() ) {
                        String line = in.readLine();
                        line = line.trim();
                        if( line.startsWith("/") || line.length() == 0 ) {
                            continue;	// skip blank lines or comments
                        }

                        aList.put(line, Boolean.TRUE);
                        analysis_csv_xml_writer.write_param("FILE INCLUDE method", line, log_csv_writer);
                    }
                    in.close();
                }
                catch( IOException e ) {
                    e.printStackTrace();
                }

                return aList;
            }

        /**
         * The sum counts caller-call entries and callee method entries separately, so a method in
         * both maps counts twice.
         */
        public static int getInstrumentedMethodCount() {
                int method_count = getInstrumentedCallerMethodCount();
                method_count += getInstrumentedCalleeMethodCount();
                return method_count;
            }

        public static int getInstrumentedCalleeMethodCount() {
                int method_count = 0;

                // Each value is a per-class map of methods, so the count is the total methods
                // across all classes.
                Iterator icfhm = instrumentMethodHashMap.values().iterator();
                while ( icfhm.hasNext()) {
                    HashMap cfhm = (HashMap)icfhm.next();
                    method_count += cfhm.size();
                }

                return method_count;
            }

        public static int getInstrumentedCallerMethodCount() {
                int method_count = 0;

                Iterator icfal = instrumentCallsByMethodHashMap.values().iterator();
                while ( icfal.hasNext()) {
                    ArrayList cfal = (ArrayList)icfal.next();
                    method_count += cfal.size();
                }

                return method_count;
            }

        public static void writeInstrumenterConfig() throws Exception {

                writeSingleRow( log_csv_writer, "" );
                writeSingleRow( log_csv_writer, "" );
                writeSingleRow( log_csv_writer, "Writing Instrumenter Config contents" );
                writeSingleRow( log_csv_writer, "" );

                // print table hdr
                log_csv_writer.startRow();

                column(log_csv_writer, "Callee Type");
                column(log_csv_writer, "Callee Count");
                column(log_csv_writer, "Callee");
                column(log_csv_writer, "");	// spacer column
                column(log_csv_writer, "Caller Count");
                column(log_csv_writer, "Caller");
                column(log_csv_writer, "Message");

                log_csv_writer.endRow();

                writeSingleRow(log_csv_writer, ""); // blank separator line

                // walk the list of CalledFrom classes
                Iterator icfal = instrumentCallsByMethodHashMap.values().iterator();
                // The enclosing element is opened and closed only when at least one caller list
                // has entries; both checks must agree or the XML is left unbalanced.
                if( getInstrumentedCallerMethodCount() > 0 )
                    instrumenter_config.append("\t<calls-from-method-to-method>\n");
                while ( icfal.hasNext()) {
                    ArrayList cfal = (ArrayList)icfal.next();
                    if ( cfal.size() == 0 )
                        continue;

                    // All CalledFrom entries in one list share the same invoker, so the first
                    // entry is enough to open the element for that invoker.
                    CalledFrom cf = (CalledFrom)cfal.get(0);
                    writeCallsFromMethod(cf.invokerMethod);

                    // iterate the calls recorded for this invoker
                    Iterator icf = cfal.iterator();
                    while ( icf.hasNext()) {
                        cf = (CalledFrom)icf.next();
                        writeCallsFromMethodToMethod(cf.invocation, cf.message);

                        // print a row in the table
                        log_csv_writer.startRow();

                        column(log_csv_writer, "");

                        if( cf.invokerMethod != null ) {
                            column(log_csv_writer, "" + cf.invokerMethod.getInvocationCount());
                            column(log_csv_writer, "" + cf.invokerMethod.key());
                        } else {
                            column(log_csv_writer, "n/a");
                            column(log_csv_writer, "n/a");
                        }

                        column(log_csv_writer, "calls");

                        if( cf.invocation != null ) {
                            column(log_csv_writer, "" + cf.invocation.getInvocationCount());
                            column(log_csv_writer, "" + cf.invocation.key());
                        } else {
                            // Entries made from strings have no invocation model, so the stored
                            // count and name are printed instead.
                            column(log_csv_writer, "" + cf.invocationCount);
                            column(log_csv_writer, cf.invocationName);
                        }

                        column(log_csv_writer, cf.message);

                        // end row of table
                        log_csv_writer.endRow();
                    }

                    // Each invoker's element is closed here after all its calls are written,
                    // matching the element opened by writeCallsFromMethod above.
                    instrumenter_config.append("\t\t</invocation-relationship>\n");
                }

                if( getInstrumentedCallerMethodCount() > 0 )
                    instrumenter_config.append("\t</calls-from-method-to-method>\n");

                // The ignore, disable and instrument sections are appended after the calls-from
                // section and before the closing root tag, so this order fixes the layout of the
                // written file.
                writeMethodIgnoreConfig();
                writeMethodDisableConfig();
                writeMethodInstrumenterConfig();

                instrumenter_config.append("</instrumenter-config>\n\n");

                // With no target file the whole config goes to standard output; a failed write is
                // shown in an error dialog rather than thrown.
                if ( getInstrumenterFile() == null ) {
                    System.out.println( instrumenter_config );
                } else {
                    try {
                        System.out.println( "Writing " + getInstrumenterFile().getAbsolutePath());
                        Path outputfile = getInstrumenterFile();
                        BufferedWriter bw = new BufferedWriter(outputfile.createWriter());
                        bw.write(instrumenter_config.toString());
                        bw.close();
                        System.out.println( "Done Writing " + getInstrumenterFile().getAbsolutePath());
                    } catch ( Throwable t ) {
                        JOptionPane.showMessageDialog(null, t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

        public static boolean ignoreMethod( MethodModel mm, String msg ) throws Exception {
                return ignoreMethod( "" + mm.key(), mm.getInvocationCount(), mm.getExecutionTime(), msg );
            }
        public static boolean ignoreMethod( String key, long count, long exec_time, String msg ) throws Exception {
                String classnamemethodname = "";
                String classname = "";
                String methodname = "";
                String signature = "";

                // the key is expected to look like class.method(signature)
                try {
                    // The key must look like class.method(signature); a key with no '(' or no '.'
                    // before it makes substring throw, which lands in the catch below and leaves
                    // the method unignored.
                    classnamemethodname = key.substring(0, key.indexOf('('));
                    classname = classnamemethodname.substring(0,classnamemethodname.lastIndexOf('.'));
                    methodname = classnamemethodname.substring(classnamemethodname.lastIndexOf('.')+1,classnamemethodname.length());
                    // lastIndexOf('(') is used for the signature while indexOf('(') ends the name,
                    // so for a key with one '(' both cut at the same place, e.g. "a.B.m(I)V" gives
                    // class "a.B", method "m", signature "(I)V".
                    signature = key.substring(key.lastIndexOf('('), key.length());

                    log_csv_writer.startRow();
                    column(log_csv_writer, "ignoreMethod");
                    column(log_csv_writer, "" + key);
                    log_csv_writer.endRow();
                }
                catch( Exception ignore ) {
                    // A parse failure is reported both as a plain status line and as a localized
                    // message built from keys and the count, and then false tells the caller
                    // nothing was recorded.
                    String errmsg = "Warning, this method (invoked " + count + " times) is not being ignored because of a parse error in '" +
                                    key + "'";
                    trace.log(TraceLevel.WARNING, errmsg, ignore);
                    writeStatusMsg(runtimestatus_writer, errmsg );
                    ArrayList localizedmsglist = beginLocalizedStatusMsg("calibration_survey_warning_2");
                    localizedmsglist.add("" + count);
                    localizedmsglist.add("calibration_survey_warning_3");
                    endLocalizedStatusMsg( runtimestatus_writer, localizedmsglist, "'" + key + "'");

                    return false;
                }

                HashMap cfhm = (HashMap)ignoreMethodHashMap.get(classname);
                if ( cfhm == null ) {
                    cfhm = new HashMap();
                    ignoreMethodHashMap.put(classname, cfhm);
                }
                // Entries are grouped by class name and then keyed by method name plus signature,
                // so overloads of one method stay separate entries.
                CalledFrom cf = (CalledFrom)cfhm.get(methodname + signature);
                if ( cf == null ) {
                    cf = new CalledFrom(classname, methodname, signature);
                    cf.message = msg;
                    cf.invocationCount = count;
                    cfhm.put(methodname + signature, cf);
                }
                else if ( msg != null )
                    cf.message = msg + "; " + cf.message;

                // The ignored method is written to the analysis output on every call, including
                // repeats that added no new entry.
                analysis_csv_xml_writer.write_ignored_method("" + key, "", count, exec_time, 0 );

                return true;
            }

        public static boolean disableMethod( MethodModel mm, String msg ) throws Exception {
                // disable a method
                String key = mm.getClassName();
                HashMap cfhm = (HashMap)disableMethodHashMap.get(key);
                if ( cfhm == null ) {
                    cfhm = new HashMap();
                    disableMethodHashMap.put(key, cfhm);
                }

                key = mm.getMethodName() + mm.getSignature();
                CalledFrom cf = (CalledFrom)cfhm.get(key);
                if ( cf == null ) {
                    // The null invocation is cast so the (MethodModel, MethodInvocationModel)
                    // constructor is the one chosen.
                    cf = new CalledFrom(mm, (MethodInvocationModel)null);
                    cf.message = msg;
                    cfhm.put(key, cf);

                    // The budget grows by the method's invocation count only the first time a
                    // method is disabled, so disabling the same method twice does not count it
                    // twice.
                    setDisableBudgetRemaining(getDisableBudgetRemaining() + mm.getInvocationCount());
                }
                else if ( msg != null )
                    cf.message = msg + "; " + cf.message;

                analysis_csv_xml_writer.write_disabled_method( "" + mm.key(), "", mm.getInvocationCount(), mm.getExecutionTime(), 0 );

                return true;
            }

        public static boolean disableCallsFromMethodToMethod( MethodModel mm,
                                                              MethodInvocationModel mim,
                                                              String msg ) throws Exception {

                // A null side is reported and skipped with false rather than thrown.
                if ( mm == null || mim == null ) {

                    System.out.println("NPE at " + msg + " in disableCallsFromMethodToMethod");
                    return false;
                }

                // The pair key joins caller and callee keys with '+', so each caller/callee pair
                // gets exactly one CalledFrom in the pair map.
                String key = mm.key() + "+" + mim.key();

                // disable each call from/to
                CalledFrom cf = (CalledFrom)disableCallsFromMethodToMethodHashMap.get(key);
                if ( cf == null ) {
                    cf = new CalledFrom(mm, mim);
                    cf.message = msg;
                    disableCallsFromMethodToMethodHashMap.put(key, cf);
                }

                // subsequent mim's to the same mm may have the same msg attached!
                ArrayList cfal = (ArrayList)disableCallsByMethodHashMap.get(mm.key());
                if ( cfal == null ) {
                    cfal = new ArrayList();
                    disableCallsByMethodHashMap.put(mm.key(), cfal);
                }
                // contains and indexOf find the same CalledFrom held in the pair map, so a repeat
                // of the pair only grows its message rather than adding a second list entry.
                if ( !cfal.contains(cf) )
                    cfal.add(cf);
                else if ( msg != null ) {
                    int idx = cfal.indexOf(cf);
                    cf = (CalledFrom)cfal.get(idx);
                    cf.message = msg + "; " + cf.message;
                }

                analysis_csv_xml_writer.write_disabled_method( "" + mm.key(), "" + mim.key(), mim.getInvocationCount(), mim.getExecutionTime(), 0 );

                return true;
            }

        public static boolean ignoreCallsFromMethodToMethod( String mm,
                                                             String mim,
                                                             long count,
                                                             String msg ) throws Exception {

                if ( mm == null || mim == null ) {

                    System.out.println("NPE at " + msg + " in ignoreCallsFromMethodToMethod");
                    return false;
                }

                // if method that calls mim is already ignored...don't bother ignoring call to mim
                String classnamemethodname = "";
                String classname = "";
                String methodname = "";
                String signature = "";

                // the key is expected to look like class.method(signature)
                try {
                    classnamemethodname = mm.substring(0, mm.indexOf('('));
                    classname = classnamemethodname.substring(0,classnamemethodname.lastIndexOf('.'));
                    methodname = classnamemethodname.substring(classnamemethodname.lastIndexOf('.')+1,classnamemethodname.length());
                    signature = mm.substring(mm.lastIndexOf('('), mm.length());

                    log_csv_writer.startRow();
                    column(log_csv_writer, "ignoreMethod's Call");
                    column(log_csv_writer, "" + mm);
                    column(log_csv_writer, "calls");
                    column(log_csv_writer, "" + mim);
                    log_csv_writer.endRow();
                }
                catch( Exception ignore ) {
                    String errmsg = "Warning, this method's call (invoked " + count + " times) is not being ignored because of a parse error in '" +
                                    mm + "'";
                    trace.log(TraceLevel.WARNING, errmsg, ignore);
                    writeStatusMsg(runtimestatus_writer, errmsg );
                    ArrayList localizedmsglist = beginLocalizedStatusMsg("calibration_survey_warning_4");
                    localizedmsglist.add("" + count);
                    localizedmsglist.add("calibration_survey_warning_5");
                    endLocalizedStatusMsg( runtimestatus_writer, localizedmsglist, "'" + mm + "'");

                    return false;
                }

                // When the calling method itself is already ignored, the message is attached to
                // that method's entry instead and no call entry is made; the callee name is
                // XML-encoded because the message goes into the XML config.
                HashMap mcfhm = (HashMap)ignoreMethodHashMap.get(classname);
                if ( mcfhm != null ) {
                    CalledFrom mcf = (CalledFrom)mcfhm.get(methodname + signature);
                    if ( mcf != null ) {
                        // The callee name is XML-encoded because this message ends up inside the
                        // instrumenter XML config.
                        if ( msg != null )
                            mcf.message = "Call to " + XMLEncoder.encode(mim) + " " + msg + "; " + mcf.message;

                        return false;
                    }
                }

                String key = mm + "+" + mim;

                // ignore each call from/to
                CalledFrom cf = (CalledFrom)ignoreCallsFromMethodToMethodHashMap.get(key);
                if ( cf == null ) {
                    cf = new CalledFrom(classname, methodname, signature, mim);
                    cf.message = msg;
                    cf.invocationCount = count;
                    ignoreCallsFromMethodToMethodHashMap.put(key, cf);
                }

                // subsequent mim's to the same mm may have the same msg attached!
                ArrayList cfal = (ArrayList)ignoreCallsByMethodHashMap.get(mm);
                if ( cfal == null ) {
                    cfal = new ArrayList();
                    ignoreCallsByMethodHashMap.put(mm, cfal);
                }
                // Only a newly listed call returns true and is written to the analysis output; a
                // repeat returns false.
                if ( !cfal.contains(cf) ) {
                    cfal.add(cf);
                    analysis_csv_xml_writer.write_ignored_method_call( mm, mim, count );
                    return true;
                }
                else if ( msg != null ) {
                    int idx = cfal.indexOf(cf);
                    cf = (CalledFrom)cfal.get(idx);
                    if ( cf.message == null )
                        cf.message = msg;
                    else if ( cf.message.indexOf(msg) == -1 )
                        cf.message = msg + "; " + cf.message;
                }
                return false;
            }

    }
