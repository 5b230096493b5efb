package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.trace.TraceLevel;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities {

    /**
     * The writers and maps below are static and are used with no null check, so they must be set
     * before any write method runs.
     */
    private static TabularContentWriter log_csv_writer = null;

    static private BufferedWriter runtimestatus_writer = null;

    // basic XML tag format
    //
    // <java-class><class-name><method><name>tag</name>
    // <signature><param>type</param></signature></method></java-class>
    private static StringBuffer instrumenter_config = null;
    /**
     * Keys are class names and each value is a map of CalledFrom entries for that class; the
     * disable map has the same shape.
     */
    private static HashMap instrumentMethodHashMap = null;
    private static HashMap disableMethodHashMap = null;
    /**
     * Values are lists of CalledFrom entries, grouped so all entries in one list share one
     * invoker.
     */
    private static HashMap disableCallsByMethodHashMap = null;
    /**
     * Maps a method key to its MethodModel; it is used to sort callees into JDBC or custom counts.
     */
    private static HashMap allMethodsWithSignatureHashMap = null;

    /**
     * These counters only grow; nothing here resets them between runs.
     */
    private static long http_method_count = 0;
    private static long ejb_methods_count = 0;
    private static long jdbc_methods_count = 0;
    private static long custom_methods_count = 0;
    private static long disabled_methods_count = 0;

    public static void writeMethodDisableConfig() throws IOException {
        instrumenter_config.append("\t<disable-config>\n");
        Iterator icfal = disableCallsByMethodHashMap.values().iterator();
        ArrayList cfal;
        CalledFrom cf;
        while (icfal.hasNext()) {
            // Each value is a list of CalledFrom entries sharing one invoker, so the first entry
            // names the invoker and the whole list becomes one invocation-relationship block.
            cfal = (ArrayList) icfal.next();
            // An empty list is skipped before the open tag is written, which keeps the close tag
            // after the inner loop matched.
            if (cfal.size() == 0)
                continue;
            cf = (CalledFrom) cfal.get(0);

            writeDisableCallsFromMethod(cf.invokerMethod);
            Iterator icf = cfal.iterator();
            while (icf.hasNext()) {
                cf = (CalledFrom) icf.next();
                writeDisableCallsFromMethodToMethod(cf.invocation, cf.message);
                // The count goes up once per disabled call pair here and once per disabled method
                // below, so it counts entries, not distinct methods.
                disabled_methods_count++;

                log_csv_writer.startRow();
                column(log_csv_writer, "disable");
                column(log_csv_writer, "" + cf.invokerMethod.getInvocationCount());
                column(log_csv_writer, "" + cf.invokerMethod.key());

                column(log_csv_writer, "calls");
                column(log_csv_writer, "" + cf.invocation.getInvocationCount());
                column(log_csv_writer, "" + cf.invocation.key());

                column(log_csv_writer, cf.message);
                log_csv_writer.endRow();
            }
            // This closes the invocation-relationship opened for the invoker above; each callee in
            // between was written as a child.
            instrumenter_config.append("\t\t</invocation-relationship>\n");
        }

        String classname;
        instrumenter_config.append("\t\t<java-classes>\n");
        Iterator iclass = disableMethodHashMap.keySet().iterator();
        while (iclass.hasNext()) {
            classname = (String) iclass.next();
            instrumenter_config.append("\t\t\t<java-class>\n");
            instrumenter_config.append("\t\t\t\t<class-name>\n");
            instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
            instrumenter_config.append("\t\t\t\t</class-name>\n");
            HashMap cfhm = (HashMap) disableMethodHashMap.get(classname);

            Iterator imethod = cfhm.values().iterator();
            instrumenter_config.append("\t\t\t\t<methods>\n");
            while (imethod.hasNext()) {
                cf = (CalledFrom) imethod.next();

                disabled_methods_count++;
                if (cf.message != null) {
                    instrumenter_config.append("\t\t\t\t<!-- " + cf.message + " -->\n");
                }
                instrumenter_config.append("\t\t\t\t\t<method>\n");
                // Constructor and static initializer names hold angle brackets, which would break
                // the XML, so they are written as entities.
                if ("<init>".equals(cf.invokerMethod.getMethodName())) {
                    instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
                } else if ("<clinit>".equals(cf.invokerMethod.getMethodName())) {
                    instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
                } else {
                    instrumenter_config.append("\t\t\t\t\t<name>" + cf.invokerMethod.getMethodName() + "</name>\n");
                }

                instrumenter_config.append("\t\t\t\t\t</method>\n");

               	log_csv_writer.startRow();
	            column(log_csv_writer, "disable");
                column(log_csv_writer, "" + cf.invokerMethod.getInvocationCount());
                column(log_csv_writer, "" + cf.invokerMethod.key());

                column(log_csv_writer, "" );
                column(log_csv_writer, "" );
                column(log_csv_writer, "" );

                column(log_csv_writer, cf.message);
                log_csv_writer.endRow();

            }
            instrumenter_config.append("\t\t\t\t</methods>\n");
            instrumenter_config.append("\t\t\t</java-class>\n");
        }
        instrumenter_config.append("\t\t</java-classes>\n");
        instrumenter_config.append("\t</disable-config>\n");
    }

    public static void writeMethodInstrumenterConfig() throws IOException {

        ArrayList http_methods = new ArrayList();
        ArrayList ejb_methods = new ArrayList();
        ArrayList custom_methods = new ArrayList();

        CalledFrom cf;
        String classname;

        Iterator iclass = instrumentMethodHashMap.keySet().iterator();
        while (iclass.hasNext()) {
            classname = (String) iclass.next();
            HashMap cfhm = (HashMap) instrumentMethodHashMap.get(classname);

            Iterator imethod = cfhm.values().iterator();
            while (imethod.hasNext()) {
                cf = (CalledFrom) imethod.next();

                log_csv_writer.startRow();

                // HTTP is checked before EJB, so a method matching both tests goes only to the
                // servlet section; anything matching neither goes to custom.
                if (isHttp(cf.invokerMethod)) {
                    http_methods.add(cf);
                    column(log_csv_writer, "HTTP");
                } else if (isEjb(cf.invokerMethod)) {
                    ejb_methods.add(cf);
                    column(log_csv_writer, "EJB");
                } else {
                    custom_methods.add(cf);
                    column(log_csv_writer, "Custom");
                }

	            // This check comes after isHttp and isEjb have already dereferenced invokerMethod,
	            // so it only guards the log columns.
	            if( cf.invokerMethod != null ) {
                    column(log_csv_writer, "" + cf.invokerMethod.getInvocationCount());
    	            column(log_csv_writer, "" + cf.invokerMethod.key());
        	    } else {
            	    column(log_csv_writer, "n/a" );
                	column(log_csv_writer, "n/a" );
            	}

                // Three empty columns fill the callee count, key and "calls" fields so these rows
                // line up with the disable rows.
                column(log_csv_writer, "" );
                column(log_csv_writer, "" );
                column(log_csv_writer, "" );

                column(log_csv_writer, cf.message);

                log_csv_writer.endRow();
            }
        }

        // Section order in the output is fixed as servlet, EJB, then custom; each writer emits
        // nothing for an empty list.
        writeHttpMethodInstrumenterConfig(http_methods);
        writeEjbMethodInstrumenterConfig(ejb_methods);
        writeCustomMethodInstrumenterConfig(custom_methods);
    }

    public static void writeEjbMethodInstrumenterConfig(ArrayList list) throws IOException {
        if (list.size() == 0)
            return;

        // Sorting by invoker key puts methods of one class next to each other, which the loop
        // below needs to emit each java-class block once; without it a class could show up in
        // several blocks.
        Collections.sort(list, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                CalledFrom lhs0 = (CalledFrom) lhs;
                CalledFrom rhs0 = (CalledFrom) rhs;
                // The key is concatenated onto "" so a null key compares as the text "null"
                // instead of throwing.
                String lname = "" + lhs0.invokerMethod.key();
                String rname = "" + rhs0.invokerMethod.key();
                return lname.compareTo(rname);
            }
        });

        CalledFrom cf;
        String classname;

        instrumenter_config.append("\t<ejb-config>\n");

        instrumenter_config.append("\t\t<java-classes>\n");

        classname = "";
        String previousclassname = "";
        // The first class opens without closing anything; each later class change first closes the
        // previous methods and java-class elements.
        boolean is_first_class = true;

        Iterator ilist = list.iterator();
        while (ilist.hasNext()) {
            cf = (CalledFrom) ilist.next();
            classname = cf.invokerMethod.getClassName();
            // previousclassname starts as "", so the first method always opens a class block; a
            // blank class name would be treated as a continuation.
            if (!classname.equals(previousclassname)) {
                if (!is_first_class) {
                    instrumenter_config.append("\t\t\t\t</methods>\n");
                    instrumenter_config.append("\t\t\t</java-class>\n");
                }

                // new class
                instrumenter_config.append("\t\t\t<java-class>\n");
                instrumenter_config.append("\t\t\t\t<class-name>\n");
                instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
                instrumenter_config.append("\t\t\t\t</class-name>\n");
                instrumenter_config.append("\t\t\t\t<methods>\n");

                is_first_class = false;
            }
            previousclassname = classname;

            ejb_methods_count++;
            if (cf.message != null) {
                instrumenter_config.append("\t\t\t\t\t<!-- " + cf.message + " -->\n");
            }
            instrumenter_config.append("\t\t\t\t\t<method>\n");
            if ("<init>".equals(cf.invokerMethod.getMethodName()))
                instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
            else if ("<clinit>".equals(cf.invokerMethod.getMethodName())) {
                instrumenter_config.append("\t\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
            } else {
                instrumenter_config.append("\t\t\t\t\t\t<name>" + cf.invokerMethod.getMethodName() + "</name>\n");
            }
            writeSignatureParams("\t\t\t\t\t\t", cf.invokerMethod.getSignature());
            instrumenter_config.append("\t\t\t\t\t</method>\n");
        }

        // These close tags finish the last class block; the early return for an empty list keeps
        // them from being written unmatched.
        instrumenter_config.append("\t\t\t\t</methods>\n");
        instrumenter_config.append("\t\t\t</java-class>\n");
        instrumenter_config.append("\t\t</java-classes>\n");
        instrumenter_config.append("\t</ejb-config>\n");
    }

    public static void writeHttpMethodInstrumenterConfig(ArrayList list) throws IOException {
        if (list.size() == 0)
            return;

        Collections.sort(list, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                CalledFrom lhs0 = (CalledFrom) lhs;
                CalledFrom rhs0 = (CalledFrom) rhs;
                String lname = "" + lhs0.invokerMethod.key();
                String rname = "" + rhs0.invokerMethod.key();
                return lname.compareTo(rname);
            }
        });

        CalledFrom cf;
        String classname;

        instrumenter_config.append("\t<servlet-config>\n");
        instrumenter_config.append("\t\t<java-classes>\n");

        classname = "";
        String previousclassname = "";
        boolean is_first_class = true;

        Iterator ilist = list.iterator();
        while (ilist.hasNext()) {
            cf = (CalledFrom) ilist.next();
            classname = cf.invokerMethod.getClassName();
            if (!classname.equals(previousclassname)) {
                if (!is_first_class) {
                    instrumenter_config.append("\t\t\t\t</methods>\n");
                    instrumenter_config.append("\t\t\t</java-class>\n");
                }
                instrumenter_config.append("\t\t\t<java-class>\n");
                instrumenter_config.append("\t\t\t\t<class-name>\n");
                instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
                instrumenter_config.append("\t\t\t\t</class-name>\n");
                instrumenter_config.append("\t\t\t\t<methods>\n");

                is_first_class = false;
            }
            previousclassname = classname;

            http_method_count++;

            if (cf.message != null) {
                instrumenter_config.append("\t\t\t\t\t<!-- " + cf.message + " -->\n");
            }
            instrumenter_config.append("\t\t\t\t\t<method>\n");
            if ("<init>".equals(cf.invokerMethod.getMethodName()))
                instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
            else if ("<clinit>".equals(cf.invokerMethod.getMethodName())) {
                instrumenter_config.append("\t\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
            } else {
                instrumenter_config.append("\t\t\t\t\t\t<name>" + cf.invokerMethod.getMethodName() + "</name>\n");
            }
            // Every servlet entry point captures parameter 0.
            instrumenter_config.append("\t\t\t\t\t\t<capture-param-index>0</capture-param-index>\n");
            writeSignatureParams("\t\t\t\t\t\t", cf.invokerMethod.getSignature());
            instrumenter_config.append("\t\t\t\t\t</method>\n");
        }

        instrumenter_config.append("\t\t\t\t</methods>\n");
        instrumenter_config.append("\t\t\t</java-class>\n");

        instrumenter_config.append("\t\t</java-classes>\n");
        instrumenter_config.append("\t</servlet-config>\n");
    }

    public static void writeCustomMethodInstrumenterConfig(ArrayList list) throws IOException {
        if (list.size() == 0)
            return;

        Collections.sort(list, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                CalledFrom lhs0 = (CalledFrom) lhs;
                CalledFrom rhs0 = (CalledFrom) rhs;
                String lname = "" + lhs0.invokerMethod.key();
                String rname = "" + rhs0.invokerMethod.key();
                return lname.compareTo(rname);
            }
        });

        CalledFrom cf;
        String classname;

        instrumenter_config.append("\t<custom-config>\n");

        instrumenter_config.append("\t\t<java-classes>\n");

        classname = "";
        String previousclassname = "";
        boolean is_first_class = true;
        boolean already_done_jolt_capture = false;

        Iterator ilist = list.iterator();
        while (ilist.hasNext()) {
            cf = (CalledFrom) ilist.next();
            classname = cf.invokerMethod.getClassName();
            if (!classname.equals(previousclassname)) {
                if (!is_first_class) {
                    instrumenter_config.append("\t\t\t\t</methods>\n");
                    instrumenter_config.append("\t\t\t</java-class>\n");
                }
                instrumenter_config.append("\t\t\t<java-class>\n");
                instrumenter_config.append("\t\t\t\t<class-name>\n");
                instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
                instrumenter_config.append("\t\t\t\t</class-name>\n");
                instrumenter_config.append("\t\t\t\t<methods>\n");

                is_first_class = false;
            }
            previousclassname = classname;

            if (cf.message != null) {
                instrumenter_config.append("\t\t\t\t\t<!-- " + cf.message + " -->\n");
            }

            custom_methods_count++;
            // All Jolt calls are written as method "call" under whatever class block is open,
            // since isJolt matches one class and one method name.
            if ( isJolt(cf.invokerMethod) ) {
                // make sure there is a very simple jolt capture method
                if( !already_done_jolt_capture ) {
                    instrumenter_config.append("\t\t\t\t\t<capture-method>\n");
                    instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
                    instrumenter_config.append("\t\t\t\t\t\t<capture-param-index>0</capture-param-index>\n");
                    instrumenter_config.append("\t\t\t\t\t</capture-method>\n");
                    already_done_jolt_capture = true;
                }

                // no need for any capture parms
                instrumenter_config.append("\t\t\t\t\t<method>\n");
                instrumenter_config.append("\t\t\t\t\t\t<name>call</name>\n");
                writeSignatureParams("\t\t\t\t\t\t", cf.invokerMethod.getSignature());
                instrumenter_config.append("\t\t\t\t\t</method>\n");
                // The continue skips the non-Jolt branch; the method element is already closed.
                continue;
            } else {
                instrumenter_config.append("\t\t\t\t\t<method>\n");

                if ("<init>".equals(cf.invokerMethod.getMethodName()))
                    instrumenter_config.append("\t\t\t\t\t\t<name>&lt;init&gt;</name>\n");
                else if ("<clinit>".equals(cf.invokerMethod.getMethodName())) {
                    instrumenter_config.append("\t\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
                } else {
                    instrumenter_config.append("\t\t\t\t\t\t<name>" + cf.invokerMethod.getMethodName() + "</name>\n");
                }

                writeSignatureParams("\t\t\t\t\t\t", cf.invokerMethod.getSignature());
                instrumenter_config.append("\t\t\t\t\t</method>\n");
            }
        }
        instrumenter_config.append("\t\t\t\t</methods>\n");
        instrumenter_config.append("\t\t\t</java-class>\n");

        instrumenter_config.append("\t\t</java-classes>\n");
        instrumenter_config.append("\t</custom-config>\n");
    }

    public static boolean isHttp(MethodModel mm) {
        ClassModel cm = mm.getClassModel();
        // Only the named request entry points count, and only on classes assignable to HttpServlet
        // or HttpJspPage; other methods of those classes go to the other sections.
        if ((cm.isAssignableTo("javax.servlet.http.HttpServlet") ||
                cm.isAssignableTo("javax.servlet.jsp.HttpJspPage")) &&
                ("doPost".equals(mm.getMethodName()) || "doGet".equals(mm.getMethodName()) ||
                        "service".equals(mm.getMethodName()) || "_jspService".equals(mm.getMethodName()))) {
            return true;
        }
        return false;
    }

    public static boolean isJolt(MethodModel mm) {
        // <java-class> <class-name>bea.jolt.JoltRemoteService</class-name>
        //   <methods> <method><name>call</name>
        // <signature><param>*</param></signature></method>

        if ("bea.jolt.JoltRemoteService".equals(mm.getClassName()) &&
                "call".equals(mm.getMethodName())) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEjb(MethodModel mm) {
        ClassModel cm = mm.getClassModel();

        // Any class assignable to EJBObject, EntityBean, SessionBean or EnterpriseBean makes every
        // one of its methods count as EJB.
        if (cm.isAssignableTo("javax.ejb.EJBObject")) {
            return true;
        }
        if (cm.isAssignableTo("javax.ejb.EntityBean") ||
                cm.isAssignableTo("javax.ejb.SessionBean")) {
            return true;
        }
        if (cm.isAssignableTo("javax.ejb.EnterpriseBean")) {
            return true;
        }

        String mname = mm.getMethodName();
        // On home interfaces only methods whose names start with create, find or remove count, so
        // other home methods fall through to false.
        if (cm.isAssignableTo("javax.ejb.EJBHome")) {
            if (mname.startsWith("create") ||
                    mname.startsWith("find") ||
                    mname.startsWith("remove")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isThread(MethodModel mm) {
        ClassModel cm = mm.getClassModel();
        if (cm.isAssignableTo("java.lang.Thread") ||
                cm.isAssignableTo("java.lang.Runnable")) {
            return true;
        }
        return false;
    }

    public static void writeCallsFromMethod(MethodModel mm) throws IOException {

        String classname = mm.getClassName();
        String methodname = mm.getMethodName();
        String signature = mm.getSignature();

        writeCallsFromMethod(classname, methodname, signature);
    }

    public static void writeCallsFromMethod(String classname, String methodname, String signature) throws IOException {
        // The invocation-relationship element is left open here; the caller adds the called
        // methods and then closes it.
        instrumenter_config.append("\t\t<invocation-relationship>\n");
        instrumenter_config.append("\t\t\t<java-class>\n");
        instrumenter_config.append("\t\t\t\t<class-name>\n");
        instrumenter_config.append("\t\t\t\t\t" + classname + "\n");
        instrumenter_config.append("\t\t\t\t</class-name>\n");
        instrumenter_config.append("\t\t\t\t<methods>\n");
        instrumenter_config.append("\t\t\t\t\t<method>\n");

        if ("<init>".equals(methodname))
            instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
        else if ("<clinit>".equals(methodname)) {
            instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
        } else {
            instrumenter_config.append("\t\t\t\t\t<name>" + methodname + "</name>\n");
        }

        writeSignatureParams("\t\t\t\t\t", signature);

        instrumenter_config.append("\t\t\t\t\t</method>\n");
        instrumenter_config.append("\t\t\t\t</methods>\n");
        instrumenter_config.append("\t\t\t</java-class>\n");
    }

    // from the key in the call stack write the ignore parms for callandadopt
    public static void writeCallsFromMethodToMethod(MethodInvocationModel mim,
                                                    String message) throws Exception {
        // The message parameter is reassigned here only for printing; the caller never sees the
        // new text.
        if (mim == null) {
            message = "NPE mim == null in writeCallsFromMethodToMethod()";
            System.out.println(message);
            return;
        }
        String name = mim.getMethodName();
        if (name == null) {
            message = "NPE name == null in writeCallsFromMethodToMethod()";
            System.out.println(message);
            return;
        }
        // Only a name ending in the bare <init> or <clinit> is escaped; the part before the marker
        // is kept and the angle brackets become entities so the config stays well-formed XML.
        if (name.endsWith("<init>")) {
            int idx = name.indexOf("<init>");
            String newname = name.substring(0, idx);
            name = newname.concat("&lt;init&gt;");
        } else if (name.endsWith("<clinit>")) {
            int idx = name.indexOf("<clinit>");
            String newname = name.substring(0, idx);
            name = newname.concat("&lt;clinit&gt;");
        }

        MethodModel mm = null;
        boolean jdbc = false;
        // The signature-keyed lookup decides JDBC versus custom counting; with no entry nothing is
        // written and neither counter moves.
        mm = (MethodModel) allMethodsWithSignatureHashMap.get(mim.key());
        if (mm == null) {
            System.out.println(message = "writeCallsFromMethodToMethod mm == null key=" + mim.key());
            return;
        }
        // Connection and Statement subtypes count as JDBC; any other callee counts as custom.
        if (mm.getClassModel().isAssignableTo("java.sql.Connection") ||
                mm.getClassModel().isAssignableTo("java.sql.Statement")) {
            jdbc = true;
        }

        if (jdbc) {
            jdbc_methods_count++;
        } else {
            custom_methods_count++;
        }

        writeCallsFromMethodToMethod(mim.getClassName(), name, mim.getSignature(), message);
    }

    public static void writeCallsFromMethodToMethod(String fullname, String message) throws Exception {
        String classnamemethodname = "";
        String classname = "";
        String methodname = "";
        String signature = "";

        try {
            // No '(' or no '.' makes indexOf or lastIndexOf return -1 and substring throw, which
            // the catch below turns into a warning so that one bad rule does not stop the rest of
            // the config.
            classnamemethodname = fullname.substring(0, fullname.indexOf('('));
            classname = classnamemethodname.substring(0, classnamemethodname.lastIndexOf('.'));
            // The method name is everything after the last dot before the first '('; for
            // "a.b.C.m(I)V" the class is "a.b.C", the method is "m" and the signature is "(I)V".
            methodname = classnamemethodname.substring(classnamemethodname.lastIndexOf('.') + 1, classnamemethodname.length());
            // The signature starts at the last '(' while the class and method part ends at the
            // first '(', so a name holding more than one '(' gives two parts that overlap.
            signature = fullname.substring(fullname.lastIndexOf('('), fullname.length());

            log_csv_writer.startRow();
            column(log_csv_writer, "Ignore Call");
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "");
            column(log_csv_writer, "");

            column(log_csv_writer, "" + classnamemethodname);
            column(log_csv_writer, "" + message);
            log_csv_writer.endRow();
        } catch (Exception ignore) {
            // report the ignore rules that don't parse correctly;
            // if we can't parse it, the call will not be ignored
            String msg = "Warning, this call is not being ignored because of a parse error in '" + fullname + "'";
            trace.log(TraceLevel.WARNING, msg, ignore);
            writeStatusMsg(runtimestatus_writer, msg);
            ArrayList localizedmsglist = beginLocalizedStatusMsg("calibration_survey_warning_1");
            endLocalizedStatusMsg(runtimestatus_writer, localizedmsglist, "'" + fullname + "'");
            return;
        }

        writeCallsFromMethodToMethod(classname, methodname, signature, message);
    }
}
